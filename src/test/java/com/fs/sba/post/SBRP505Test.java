/*
 * Checks SBRP505.mainpost, which is expected to post the jcq receipts and payments of the run date
 * into mgld through the JCQR and JCQP commands of tglc, and to net them into mgl by account. The
 * first test checks which jcq rows are picked and which tglc rows match the customer. The second
 * checks that a debit note receipt is split between interest and ledger by the s_intamt of its
 * jcdm row, and that a receipt with no such row is posted whole.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP505Test {
    @Test
    void postsTheDatesReceiptsAndPaymentsOfJcqByTheirCommands() throws Exception {
        TestDB.clear("jcq", "jcdm", "tacc", "tcustinfo", "tglc", "tcc2", "mgl", "mgld");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger) values ('C001', 'L1')");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_transtype1, s_transtype2, s_xchgmkt) values"
                + " ('DN', '2026-11-25', 'D1', '1', '1', '1'), ('CN', '2026-11-25', 'C1', '1', '1', '1')");
        String jcq = "insert into jcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_rpreftype, s_rprefdate, s_rprefno, s_effdate,"
                + " s_clearingdate, s_useamt, s_postflag, s_custacct, s_custcode, s_trxbranch, s_trxmktid, s_paytype,"
                + " s_clearbankcode) values (?, '2026-11-25', ?, ?, ?, ?, ?, ?, ?, ?, 'A', 'C001', '01', 'M1', '01', '002')";
        Date day = Date.valueOf("2026-12-01");
        Date before = Date.valueOf("2026-11-20");
        TestDB.exec(jcq, "DN", "D1", "RV", day, "RV1", day, day, 500, "0");
        TestDB.exec(jcq, "CN", "C1", "PV", day, "PV1", day, day, 300, "0");
        TestDB.exec(jcq, "CN", "C1", "PV", day, "PV2", day, day, 70, "2");
        TestDB.exec(jcq, "DN", "D1", "RV", before, "RV0", before, before, 40, "0");
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_custtype, s_sign, s_journaltype, s_glbranch,"
                + " s_glaccount, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_custbranch,"
                + " s_custacct, s_custcode, s_mktid, s_settleid, s_teamid, s_subledger, s_sharetype, s_xchgmkt, s_transtype1,"
                + " s_transtype2, s_paytype, s_bankcheqcode) values (?, ?, ?, ?, '+', 'JV', '00', ?, ' ', ' ', ' ', ' ', ' ',"
                + " 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X')";
        // Both accounts get a RECAMT row for custtype X and a PAYAMT row for custtype I, so the
        // receipt and the payment both post on each account.
        for (String glaccount : new String[] {"1010", "1020"}) {
            TestDB.exec(tglc, "JCQR", "RECAMT", "D", "X", glaccount);
            TestDB.exec(tglc, "JCQP", "PAYAMT", "C", "I", glaccount);
        }
        // This PAYAMT row is for custtype F and exists on 1010 only; the customer is of type I, so
        // 1010 must still show a single payment of 300.
        TestDB.exec(tglc, "JCQP", "PAYAMT", "C", "F", "1010");

        new SBRP505().mainpost(new String[] {"-kndate", "20261201"});

        // on each account the receipt of 500 less the payment of 300; the row of postflag 2 and that of an
        // earlier date stay out
        assertEquals(Arrays.asList("1010|D|200", "1020|D|200"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by 1"));
        // Each line takes the rprefno of its jcq row as its s_refno.
        assertEquals(Arrays.asList("PAYAMT|C|300|PV1", "RECAMT|D|500|RV1"), TestDB.column(
                "select s_command || '|' || s_debit_credit || '|' || s_amt || '|' || s_refno from mgld where s_glaccount = '1010'"
                        + " order by s_command"));
    }

    @Test
    void splitsADebitNoteReceiptIntoInterestAndLedgerAndCarriesNothingToTheNextRow() throws Exception {
        TestDB.clear("jcq", "jcdm", "tacc", "tcustinfo", "tglc", "tcc2", "mgl", "mgld");
        // C002 has an account but no tcustinfo row, so its line must come out with no subledger.
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I'),"
                + " ('C002A', 'A', 'C002', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger) values ('C001', 'L1')");
        // Only D2 has a jcdm row, and its s_intamt of 100 is what the receipt pays first.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_transtype1, s_transtype2, s_xchgmkt, s_intamt)"
                + " values ('DN', '2026-11-25', 'D2', '2', '2', '1', 100)");
        String jcq = "insert into jcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_rpreftype, s_rprefdate, s_rprefno, s_effdate,"
                + " s_clearingdate, s_useamt, s_postflag, s_custacct, s_custcode, s_trxbranch, s_trxmktid, s_paytype,"
                + " s_clearbankcode) values ('DN', '2026-11-25', ?, 'RV', '2026-12-01', ?, '2026-12-01', '2026-12-01', ?, '0',"
                + " 'A', ?, '01', 'M1', '01', '002')";
        // The 150 paid against the interest of 100 on D2 leaves 50, which is the split asserted
        // below.
        TestDB.exec(jcq, "D2", "RV1", 150, "C001");
        // a customer without a subledger paying a debit note that has no jcdm row
        TestDB.exec(jcq, "D9", "RV2", 70, "C002");
        TestDB.tglc("JCQR", "RECAMT", "D", "JV", "1010");
        TestDB.tglc("JCQR", "RECMGINT", "C", "JV", "4020");
        TestDB.tglc("JCQR", "RECMGGL", "C", "JV", "1030");
        // Every tglc row gets s_bankcheqcode 'X', the same value the rows of the first test get in
        // their insert.
        TestDB.exec("update tglc set s_bankcheqcode = 'X'");

        new SBRP505().mainpost(new String[] {"-kndate", "20261201"});

        // the 150 pays the interest of 100 first, the rest goes to the ledger
        assertEquals(Arrays.asList("RECAMT|150|RV1|L1", "RECAMT|70|RV2|", "RECMGGL|50|RV1|L1", "RECMGINT|100|RV1|L1"),
                TestDB.column("select s_command || '|' || s_amt || '|' || s_refno || '|' || coalesce(s_subledger, '') from mgld"
                        + " order by s_command, s_refno"));
    }
}
