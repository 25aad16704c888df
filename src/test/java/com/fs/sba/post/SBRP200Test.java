/*
 * Tests SBRP200, which posts due cheque lines of mcq into receipt or payment vouchers. Each posted
 * line gets a jrpm header and jrpd details taken from its jcm matching. It also gets jrcq rows
 * carrying bank data from vtaccpayment and vtbankbranch, and a jcq total. The matched amounts come
 * off jcdd and jcdm, and the mcq line is stamped with post date, status 3, print date, transaction
 * number and voucher type. Further tests cover a negative adjustment and a refer cut-off.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP200Test {
    @Test
    void postsUncheckedPrintAndStatus3ChequesIntoVouchersAndLeavesTheOthers() throws Exception {
        // tgenrefer is cleared along with the data tables. Each test that expects a transaction
        // number expects the first one, PS000001.
        TestDB.clear("mcq", "jcm", "jcdd", "jcdm", "jrpm", "jrpd", "jrcq", "jcq", "msa", "tpaytype", "vtaccpayment",
                "vtbankbranch", "tcc2", "tgenrefer");
        // Pay type 01 has print flag 0 and 05 has flag 1. The flag decides which lines post
        // without status 3.
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('01', 'P', '0'), ('05', 'P', '1')");
        // Every line belongs to account A1, settles on the posting date, is not held and has no
        // adjustment. Only number, amount, pay type and status vary.
        String mcq = "insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_custacct, s_custcode, s_amt,"
                + " s_adjamt, s_paytype, s_settledate, s_holdflag, s_transtype1, s_status)"
                + " values ('CN', '2026-12-01', ?, 1, 'A1', '01', 'C1', ?, 0, ?, '2026-12-01', '0', '1', ?)";
        // CN1 has flag-0 pay type 01, CN2 has flag-1 pay type 05 with no status, and CN3 has pay
        // type 05 with status 3.
        TestDB.exec(mcq, "CN1", 1000, "01", null);
        TestDB.exec(mcq, "CN2", 300, "05", null);
        TestDB.exec(mcq, "CN3", 200, "05", "3");
        // CN1 is matched 600 to T1 and 400 to T2, its full 1000. CN3 has no jcm rows.
        TestDB.exec("insert into jcm (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_payamt)"
                + " values ('CN', '2026-12-01', 'CN1', 1, 'TR', '2026-11-28', 'T1', 1, 600), ('CN', '2026-12-01', 'CN1', 1, 'TR', '2026-11-28', 'T2', 1, 400)");
        // CN1's debts come to 600 + 500. CN3's single debt of 200 equals its amount.
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_seqno, s_amt, s_remainamt)"
                + " values ('CN', '2026-12-01', 'CN1', 'TR', '2026-11-28', 'T1', 1, 600, 600), ('CN', '2026-12-01', 'CN1', 'TR', '2026-11-28', 'T2', 1, 500, 500),"
                + " ('CN', '2026-12-01', 'CN3', 'TR', '2026-11-28', 'T3', 1, 200, 200)");
        // The header totals are 1100 for CN1 (600+500) and 200 for CN3. The run should leave 100
        // and 0.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_remainamt, s_xchgmkt)"
                + " values ('CN', '2026-12-01', 'CN1', 1100, 1100, '1'), ('CN', '2026-12-01', 'CN3', 200, 200, '1')");
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_clearbankcode, v_bankcode, v_bankaccno)"
                + " values ('A1', 'P', 'TRADE', 'BK1', '002', '123')");
        // This row supplies the company account 999 that jrcq is expected to carry, not the 123 in
        // vtaccpayment.
        TestDB.exec("insert into vtbankbranch (v_clearbankcode, v_bankcode, v_compaccno) values ('BK1', '002', '999')");

        new SBRP200().mainpost(new String[] {"-kndate", "20261201"});

        // CN1 (unchecked print) gets a transaction number and a print date; CN2 stays; CN3 (status 3) keeps its print date
        assertEquals(Arrays.asList("CN1 2026-12-01 3 2026-12-01 PS000001 PV", "CN2", "CN3 2026-12-01 3 PV"), TestDB.column(
                "select concat_ws(' ', s_cdrefno, s_postdate, s_status, s_printdate, s_transactionno, s_rpreftype) from mcq order by 1"));
        // Only CN1 and CN3 get vouchers, each linked to its mcq line through s_rprefno and
        // carrying the line's amount.
        assertEquals(Arrays.asList("CN1 1000 CN1", "CN3 200 CN3"),
                TestDB.column("select concat_ws(' ', m.s_cdrefno, m.s_payamt, q.s_cdrefno) from jrpm m join mcq q on q.s_rprefno = m.s_rprefno order by 1"));
        // Detail numbers restart at 1 for each voucher. CN3's single detail is taken from its
        // debt, since it has no matching.
        assertEquals(Arrays.asList("1 T1 600", "2 T2 400", "1 T3 200"),
                TestDB.column("select concat_ws(' ', s_rpseqno, s_refno, s_payamt) from jrpd order by s_rprefno, s_rpseqno"));
        assertEquals(Arrays.asList("T1 600 BK1 999", "T2 400 BK1 999", "T3 200 BK1 999"),
                TestDB.column("select concat_ws(' ', s_refno, s_matamt, s_clearbankcode, s_bbankaccno) from jrcq order by s_refno"));
        assertEquals(Arrays.asList("CN1 1000", "CN3 200"), TestDB.column("select s_cdrefno || ' ' || s_totalamt from jcq order by 1"));
        // the matched amounts come off the debts of CN1; CN3, with no matching, is cleared
        assertEquals(Arrays.asList("CN1 T1 0", "CN1 T2 100", "CN3 T3 0"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_refno, s_remainamt) from jcdd order by 1"));
        // CN1 has 1100 − 600 − 400 = 100 left.
        assertEquals(Arrays.asList("CN1 100", "CN3 0"), TestDB.column("select s_cdrefno || ' ' || s_remainamt from jcdm order by 1"));
    }

    @Test
    void writesTheMatchOfANegativeAdjustmentAsItsOwnRowWithoutTheBank() throws Exception {
        TestDB.clear("mcq", "jcm", "jcdd", "jcdm", "jrpm", "jrpd", "jrcq", "jcq", "msa", "tpaytype", "vtaccpayment", "vtbankbranch",
                "tcc2", "tgenrefer", "tcust", "tcustinfo");
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('01', 'P', '0')");
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_custacct, s_custcode, s_amt, s_adjamt,"
                + " s_paytype, s_settledate, s_holdflag, s_transtype1) values ('CN', '2026-12-01', 'CN1', 1, 'A1', '01', 'C1', 1000, -50, '01',"
                + " '2026-12-01', '0', '1')");
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_seqno, s_amt, s_remainamt)"
                + " values ('CN', '2026-12-01', 'CN1', 'TR', '2026-11-28', 'T1', 1, 1000, 1000)");
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_clearbankcode, v_bankcode, v_bankaccno)"
                + " values ('A1', 'P', 'TRADE', 'BK1', '002', '123')");

        new SBRP200().mainpost(new String[] {"-kndate", "20261201"});

        // concat_ws drops nulls, so "09 50" means the adjustment row has no bank and no
        // transaction number.
        assertEquals(Arrays.asList("01 1000 BK1 PS000001", "09 50"), TestDB.column(
                "select concat_ws(' ', s_paytype, s_matamt, s_clearbankcode, s_transactionno) from jrcq order by s_paytype"));
    }

    @Test
    void postsByReferOnlyUpToThePostingDateWhenTheCutOffIsTheReferDate() throws Exception {
        TestDB.clear("mcq", "jrpm", "jrpd", "jrcq", "jcq", "tpaytype", "vtaccpayment", "tcc2");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('RECPAY', 'AUTOPAYONDUEDATE', '0')");
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('01', 'P', '0')");
        // The refer date is 2026-12-05, four days after the posting date.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_amt, s_adjamt, s_paytype, s_settledate,"
                + " s_holdflag) values ('CN', '2026-12-05', 'CN009', 1, 'A1', 100, 0, '01', '2026-12-01', '0')");

        // The refer is given as type, date and number joined by hyphens, naming the one mcq line.
        new SBRP200().mainpost(new String[] {"-kndate", "20261201", "-postflag", "3", "-cdrefer", "CN-20261205-CN009"});

        // the refer is dated after the posting date
        assertEquals(Arrays.asList((Object) null), TestDB.column("select s_postdate from mcq"));
    }
}
