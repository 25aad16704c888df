/*
 * Checks SBRP506.mainpost, which is expected to post the jcdm notes of the run date, together with
 * those falling due on it, into mgld through the JCDM commands of tglc, and to net them into mgl
 * by account and side. The first test checks which notes and which tglc rows match. The second
 * checks that a customer with no tcustinfo row is posted with no subledger.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP506Test {
    @Test
    void postsTheJcdmRowsOfTheDateAndThoseDueOnItByTheirCommands() throws Exception {
        TestDB.clear("jcdm", "tacc", "tcust", "tcustinfo", "taccstatus", "vtaccpayment", "tus", "tglc", "mgl", "mgld");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger, s_settleid) values ('C001', 'L1', 'S')");
        TestDB.exec("insert into taccstatus (s_account, s_custcode, s_custacct) values ('C001A', 'C001', 'A')");
        TestDB.exec("insert into vtaccpayment (v_custcode, v_account) values ('C001', 'C001A')");
        TestDB.exec("insert into tus (s_userid) values ('M1')");
        // D1 and C1 are dated 2026-12-01, D0 is dated earlier but due on 2026-12-01, and D9 is
        // neither, so its 999 must appear nowhere.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_duedate, s_amt, s_taxamt, s_transtype1, s_transtype2,"
                + " s_xchgmkt, s_custacct, s_custcode, s_trxbranch, s_trxmktid) values"
                + " ('DN', '2026-12-01', 'D1', '2026-12-03', 1000, 70, '1', '1', '1', 'A', 'C001', '01', 'M1'),"
                + " ('CN', '2026-12-01', 'C1', '2026-12-03', 400, 0, '1', '1', '1', 'A', 'C001', '01', 'M1'),"
                + " ('DN', '2026-11-27', 'D0', '2026-12-01', 250, 0, '1', '1', '1', 'A', 'C001', '01', 'M1'),"
                + " ('DN', '2026-11-20', 'D9', '2026-11-24', 999, 0, '1', '1', '1', 'A', 'C001', '01', 'M1')");
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_glaccount, s_settleid, s_sign, s_journaltype,"
                + " s_glbranch, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custbranch,"
                + " s_custtype, s_custacct, s_custcode, s_mktid, s_teamid, s_subledger, s_sharetype, s_xchgmkt, s_transtype1,"
                + " s_transtype2) values ('JCDM', ?, ?, ?, ?, '+', 'JV', '00', ' ', ' ', ' ', ' ', ' ', 0, 'X', 'X', 'X', 'X',"
                + " 'X', 'X', 'X', 'X', 'X', 'X', 'X')";
        // DNAMT and CNAMT both use account 1100, so the note and the credit note net on one
        // account.
        TestDB.exec(tglc, "DNAMT", "D", "1100", "X");
        TestDB.exec(tglc, "CNAMT", "C", "1100", "X");
        // These two tax rows differ only in settle id and account, and the customer's tcustinfo
        // row gives settle id S.
        TestDB.exec(tglc, "DNTAXAMT", "C", "2300", "S");
        TestDB.exec(tglc, "DNTAXAMT", "C", "2301", "T");
        // As the expectation below shows, DNAMT3 posts only D0, the note due on the date, while
        // DNAMT posts only the notes dated on it.
        TestDB.exec(tglc, "DNAMT3", "D", "2300", "X");

        new SBRP506().mainpost(new String[] {"-kndate", "20261201"});

        // the tax row of settle id T does not match the customer's S; DNAMT3 takes the row due on the date
        assertEquals(Arrays.asList("CNAMT|1100|C|400|C1", "DNAMT|1100|D|1000|D1", "DNAMT3|2300|D|250|D0", "DNTAXAMT|2300|C|70|D1"),
                TestDB.column("select s_command || '|' || s_glaccount || '|' || s_debit_credit || '|' || s_amt || '|' || s_refno"
                        + " from mgld order by s_command"));
        // one journal type: 1000 - 400 on 1100, 250 - 70 on 2300
        assertEquals(Arrays.asList("1100|D|600", "2300|D|180"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by 1"));
    }

    @Test
    void postsARowOfACustomerWithoutSubledgerWithNone() throws Exception {
        TestDB.clear("jcdm", "tacc", "tcust", "tcustinfo", "taccstatus", "vtaccpayment", "tus", "tglc", "mgl", "mgld");
        // Both customers have accounts, but only C001 has a tcustinfo row with a subledger.
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I'),"
                + " ('C002A', 'A', 'C002', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger) values ('C001', 'L1')");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_duedate, s_amt, s_transtype1, s_transtype2,"
                + " s_xchgmkt, s_custacct, s_custcode, s_trxbranch, s_trxmktid) values"
                + " ('DN', '2026-12-01', 'D1', '2026-12-03', 1000, '1', '1', '1', 'A', 'C001', '01', 'M1'),"
                + " ('DN', '2026-12-01', 'D2', '2026-12-03', 300, '1', '1', '1', 'A', 'C002', '01', 'M1')");
        // A single DNAMT rule covers both notes, so their lines differ only by customer.
        TestDB.tglc("JCDM", "DNAMT", "D", "JV", "1100");

        new SBRP506().mainpost(new String[] {"-kndate", "20261201"});

        // coalesce stands in for a null s_subledger, so D2 is expected to carry no subledger.
        assertEquals(Arrays.asList("D1|L1", "D2|"), TestDB.column(
                "select s_refno || '|' || coalesce(s_subledger, '') from mgld order by s_refno"));
    }
}
