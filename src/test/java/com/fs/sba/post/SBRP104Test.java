/*
 * Tests the SBRP104 posting run for 2026-12-01. For each confirmed withdraw row in jadvw, it
 * splits a cheque line of the same customer account and code. The fee plus VAT becomes a pay type
 * 09 line and the net withdraw a pay type 01 line, both dated the posting date. What is left keeps
 * the line's own pay type and settle date. The run then stamps s_postdate on the jadvw row, writes
 * ljadvw log rows and rebuilds the jcm matching from jcdd in line order. Each test clears and
 * seeds its own tables.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP104Test {
    @Test
    void splitsTheChequeLineIntoFeeWithdrawAndRemainderAndMarksTheWithdrawPosted() throws Exception {
        // Empties every table the run touches, since there is no shared setup.
        TestDB.clear("mcq", "lmcq", "jadvw", "ljadvw", "jcdd", "jcm", "tcc2");
        // Fee 28 plus VAT 2 gives a fee line of 30, and the net withdraw is 100. The due date
        // matches the cheque line's settle date.
        TestDB.exec("insert into jadvw (s_confirmflag, s_custacct, s_custcode, s_duedate, s_feeamt, s_vatamt, s_netwdamt,"
                + " s_orderdate, s_refdate, s_reftype, s_refno, s_txtype, s_xchgmkt)"
                + " values ('1', '01', 'C1', '2026-12-03', 28, 2, 100, '2026-12-01', '2026-12-01', 'AW', 'W1', 'W', '1')");
        // One line of 200, so the remainder is 200 − 30 − 100 = 70.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_amt, s_paytype,"
                + " s_settledate, s_transtype1, s_transtype2) values ('CN', '2026-12-01', 'CN1', 1, '01', 'C1', 200, '02', '2026-12-03', '1', '1')");
        // There are two debts of 150, 300 in all, which is more than the 200 cheque.
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_seqno, s_remainamt)"
                + " values ('CN', '2026-12-01', 'CN1', 'TR', '2026-11-28', 'T1', 1, 150), ('CN', '2026-12-01', 'CN1', 'TR', '2026-11-28', 'T2', 1, 150)");

        assertEquals(1, new SBRP104().mainpost(new String[] {"-kndate", "20261201"}));

        // fee with VAT 30 (09), withdraw 100 (01), the 70 left keeps pay type 02 and its settle date
        assertEquals(Arrays.asList("1 30 09 2026-12-01", "2 100 01 2026-12-01", "3 70 02 2026-12-03"),
                TestDB.column("select s_cdseqno || ' ' || s_amt || ' ' || s_paytype || ' ' || s_settledate from mcq order by s_cdseqno"));
        // The withdraw row is stamped with the posting date once its line is split.
        assertEquals(Arrays.asList(Date.valueOf("2026-12-01")), TestDB.column("select s_postdate from jadvw"));
        assertEquals(Arrays.asList("1 T1 30", "2 T1 100", "3 T1 20", "3 T2 50"),
                TestDB.column("select s_cdseqno || ' ' || s_refno || ' ' || s_payamt from jcm order by 1"));
    }

    /**
     * The 200 line settling on 2026-12-03, the jadvw due date, is split. The 50 line settling a
     * day later is left as it was.
     */
    @Test
    void keepsTheOtherLinesOfTheSamePayTypeWhenOneLineIsSplit() throws Exception {
        TestDB.clear("mcq", "lmcq", "jadvw", "ljadvw", "jcdd", "jcm", "tcc2");
        TestDB.exec("insert into jadvw (s_confirmflag, s_custacct, s_custcode, s_duedate, s_feeamt, s_vatamt, s_netwdamt,"
                + " s_orderdate, s_refdate, s_reftype, s_refno, s_txtype, s_xchgmkt)"
                + " values ('1', '01', 'C1', '2026-12-03', 10, 0, 100, '2026-12-01', '2026-12-01', 'AW', 'W1', 'W', '1')");
        // The two lines share pay type 02 and number 1 and 2.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_amt, s_paytype,"
                + " s_settledate, s_transtype1, s_transtype2) values ('CN', '2026-12-01', 'CN1', 1, '01', 'C1', 200, '02', '2026-12-03', '1', '1'),"
                + " ('CN', '2026-12-01', 'CN1', 2, '01', 'C1', 50, '02', '2026-12-04', '1', '1')");

        assertEquals(1, new SBRP104().mainpost(new String[] {"-kndate", "20261201"}));

        // the line settling later is not the one split and stays as it was
        assertEquals(Arrays.asList("1 10 09", "2 50 02", "3 100 01", "4 90 02"),
                TestDB.column("select s_cdseqno || ' ' || s_amt || ' ' || s_paytype from mcq order by s_cdseqno"));
    }

    @Test
    void givesTheRemainderANewLineNumberWhenOnlyTheFeeIsSplit() throws Exception {
        TestDB.clear("mcq", "lmcq", "jadvw", "ljadvw", "jcdd", "jcm", "tcc2");
        // With a net withdraw of 0, only a fee line of 30 is cut from the 200.
        TestDB.exec("insert into jadvw (s_confirmflag, s_custacct, s_custcode, s_duedate, s_feeamt, s_vatamt, s_netwdamt,"
                + " s_orderdate, s_refdate, s_reftype, s_refno, s_txtype, s_xchgmkt)"
                + " values ('1', '01', 'C1', '2026-12-03', 28, 2, 0, '2026-12-01', '2026-12-01', 'AW', 'W1', 'W', '1')");
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_amt, s_paytype,"
                + " s_settledate, s_transtype1, s_transtype2) values ('CN', '2026-12-01', 'CN1', 1, '01', 'C1', 200, '02', '2026-12-03', '1', '1')");

        assertEquals(1, new SBRP104().mainpost(new String[] {"-kndate", "20261201"}));

        // No withdraw line is written, and the 170 remainder takes number 2.
        assertEquals(Arrays.asList("1 30 09", "2 170 02"),
                TestDB.column("select s_cdseqno || ' ' || s_amt || ' ' || s_paytype from mcq order by s_cdseqno"));
    }

    @Test
    void marksAnAdvanceRowPostedOnlyWhenOneOfItsOwnLinesWasSplit() throws Exception {
        TestDB.clear("mcq", "lmcq", "jadvw", "ljadvw", "jcdd", "jcm", "tcc2");
        // W1 and W2 each have fee 10 and net 100. W3 has fee 30 and net 0.
        TestDB.exec("insert into jadvw (s_confirmflag, s_custacct, s_custcode, s_duedate, s_feeamt, s_vatamt, s_netwdamt,"
                + " s_orderdate, s_refdate, s_reftype, s_refno, s_txtype, s_xchgmkt) values"
                + " ('1', '01', 'C1', '2026-12-03', 10, 0, 100, '2026-12-01', '2026-12-01', 'AW', 'W1', 'W', '1'),"
                + " ('1', '01', 'C2', '2026-12-03', 10, 0, 100, '2026-12-01', '2026-12-01', 'AW', 'W2', 'W', '1'),"
                + " ('1', '01', 'C3', '2026-12-03', 30, 0, 0, '2026-12-01', '2026-12-01', 'AW', 'W3', 'W', '1')");
        // C2 has no cheque line; C3's first line is split, its second is already printed
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_amt, s_paytype,"
                + " s_settledate, s_transtype1, s_transtype2, s_printdate) values"
                + " ('CN', '2026-12-01', 'CN1', 1, '01', 'C1', 200, '02', '2026-12-03', '1', '1', null),"
                + " ('CN', '2026-12-01', 'CN3A', 1, '01', 'C3', 20, '02', '2026-12-03', '1', '1', null),"
                + " ('CN', '2026-12-01', 'CN3B', 1, '01', 'C3', 500, '02', '2026-12-03', '1', '1', '2026-11-30')");

        assertEquals(1, new SBRP104().mainpost(new String[] {"-kndate", "20261201"}));

        // The coalesce turns an unposted (null) s_postdate into "-". W2, with no cheque line,
        // stays unposted.
        assertEquals(Arrays.asList("W1 2026-12-01", "W2 -", "W3 2026-12-01"),
                TestDB.column("select s_refno || ' ' || coalesce(s_postdate::text, '-') from jadvw order by s_refno"));
        // Each posted advance row has two log rows, and W2 has none.
        assertEquals(Arrays.asList("W1", "W1", "W3", "W3"), TestDB.column("select s_refno from ljadvw order by s_refno"));
    }
}
