/*
 * Checks SBRP508.mainpost, which is expected to post gain or loss, interest and net gain lines for
 * each note whose earliest jrpm effective date is the run date. It uses the note's jcdm amounts
 * and the CD_ commands of tglc. The debit note D1 yields a loss and interest, and the credit note
 * C1 yields a gain, interest and a net gain.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP508Test {
    @Test
    void postsGainLossAndInterestOfTheNotesFirstRepaidOnTheDate() throws Exception {
        TestDB.clear("jcdm", "jrpm", "tacc", "tcust", "tcustinfo", "taccstatus", "vtaccpayment", "tus", "tglc", "mgl", "mgld");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger, s_settleid) values ('C001', 'L1', 'S')");
        TestDB.exec("insert into taccstatus (s_account, s_custcode) values ('C001A', 'C001')");
        TestDB.exec("insert into vtaccpayment (v_custcode) values ('C001')");
        TestDB.exec("insert into tus (s_userid) values ('M1')");
        // D0 was first repaid the day before, so it stays out; D1 has no team
        TestDB.exec("insert into jrpm (s_cdreftype, s_cdrefdate, s_cdrefno, s_effdate) values"
                + " ('DN', '2026-11-27', 'D1', '2026-12-01'), ('CN', '2026-11-27', 'C1', '2026-12-01'),"
                + " ('CN', '2026-11-27', 'C1', '2026-12-02'), ('DN', '2026-11-26', 'D0', '2026-11-30'),"
                + " ('DN', '2026-11-26', 'D0', '2026-12-01')");
        // D1 has amount 150 and interest 100, and C1 has amount 100 and interest 150; C1's second
        // jrpm row of 2026-12-02 must not keep it out, and D0's 999 must appear nowhere.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_intamt, s_transtype1, s_transtype2, s_xchgmkt,"
                + " s_custacct, s_custcode, s_trxbranch, s_trxmktid, s_trxteamid) values"
                + " ('DN', '2026-11-27', 'D1', 150, 100, '2', '2', '1', 'A', 'C001', '01', 'M1', null),"
                + " ('CN', '2026-11-27', 'C1', 100, 150, '3', '2', '1', 'A', 'C001', '01', 'M1', '0101000000'),"
                + " ('DN', '2026-11-26', 'D0', 999, 0, '2', '2', '1', 'A', 'C001', '01', 'M1', '0101000000')");
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_glaccount, s_journaltype, s_custtype, s_sign,"
                + " s_glbranch, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custbranch,"
                + " s_custacct, s_custcode, s_mktid, s_settleid, s_teamid, s_subledger, s_sharetype, s_xchgmkt, s_transtype1,"
                + " s_transtype2) values ('JCDM', ?, ?, ?, ?, ?, '+', '00', ' ', ' ', ' ', ' ', ' ', 0, 'X', 'X', 'X', 'X', 'X',"
                + " 'X', 'X', 'X', 'X', 'X', 'X')";
        TestDB.exec(tglc, "CD_SELOSSRP", "D", "5100", "JV", "X");
        // The customer's custtype is I, so the 4101 row for F must not match and both interest
        // lines go to 4100.
        TestDB.exec(tglc, "CD_SEINTRP", "C", "4100", "JV", "I");
        TestDB.exec(tglc, "CD_SEINTRP", "C", "4101", "JV", "F");
        TestDB.exec(tglc, "CD_SEGAINRP", "C", "4200", "JV", "X");
        // Every command uses journal type JV, so mgl holds one total per account, and 4100 gets
        // 100 + 150 = 250.
        TestDB.exec(tglc, "CD_SENETGAINRP", "C", "4300", "JV", "X");

        // The run is for 2026-12-01, the first effective date of both D1 and C1.
        new SBRP508().mainpost(new String[] {"-kndate", "20261201"});

        // DN: loss 150 - 100 and interest 100; CN: gain 150 + 100, interest 150 and net gain 100
        assertEquals(Arrays.asList("CD_SEGAINRP|C|250|C1", "CD_SEINTRP|C|100|D1", "CD_SEINTRP|C|150|C1",
                "CD_SELOSSRP|D|50|D1", "CD_SENETGAINRP|C|100|C1"), TestDB.column("select s_command || '|' || s_debit_credit"
                + " || '|' || s_amt || '|' || s_refno from mgld order by s_command, s_amt"));
        // one journal type, one total for each account
        assertEquals(Arrays.asList("4100|C|250", "4200|C|250", "4300|C|100", "5100|D|50"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by s_glaccount"));
    }
}
