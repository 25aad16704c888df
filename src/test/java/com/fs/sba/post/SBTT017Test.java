/*
 * Tests SBTT017.mainpost, which posts a day's tmg row for each account between -fromaccount and
 * -toaccount using -threads worker threads. It writes its work only when -commitwork is 1. Account
 * rows come from TestDB helpers, and each test adds only the tables its case needs. The tests then
 * check cash, credit line, equity, interest, pledged values, margin ratio and payable/receivable
 * buckets. Most runs use the shared ARGS, with extra options appended by args.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTT017Test {
    /**
     * The account range 0000100 to 0000199 leaves out 0000201, so a row for that account shows
     * what an out-of-range account keeps.
     */
    private static final String[] ARGS = {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
            "-toaccount", "0000199", "-threads", "2"};

    /**
     * copyOf pads ARGS with nulls to the combined length, and arraycopy fills those slots with the
     * extra options. For example, args("-commitwork", "1") gives 12 entries ending in those two,
     * and args() returns ARGS unchanged in a new array.
     */
    private static String[] args(String... more) {
        String[] all = Arrays.copyOf(ARGS, ARGS.length + more.length);
        System.arraycopy(more, 0, all, ARGS.length, more.length);
        return all;
    }

    @Test
    void postsTheAccountsOnTwoThreadsAndCommitsWithCommitwork() throws Exception {
        // Three accounts are in range and 0000201 is outside it.
        TestDB.creditBalanceAccounts("2026-12-08", "0000101", "0000102", "0000103", "0000201");
        TestDB.marginDebts("0000101", "2026-12-01", 50000, "2026-12-04", 100000);
        // Every figure of the out-of-range row is 9, so any change by the run would show in the
        // check.
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance, s_appcreditline, s_equity, s_blockloan)"
                + " values ('2026-12-08', '0000201', '6', 9, 9, 9, 9)");

        new SBTT017().mainpost(args("-commitwork", "1"));

        // 0000201 is out of the range and keeps its row; the interest of 0000101 at 7.3 runs over
        // its debts in date order: 50000 for 3 days and 100000 for 4, 30 + 80
        assertEquals(Arrays.asList("0000101:1000:100000:1000:110", "0000102:2000:200000:2000:0", "0000103:3000:300000:3000:0",
                "0000201:9:9:9:9"), TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_appcreditline || ':' || s_equity"
                        + " || ':' || s_blockloan from tmg where s_postdate = '2026-12-08' order by s_account"));
    }

    @Test
    void rollsItsWorkBackWithoutCommitwork() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101", "0000102");
        // This existing row of cash 9 for an in-range account is the one a rolled-back run must
        // leave unchanged.
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance) values ('2026-12-08', '0000101', '6', 9)");

        new SBTT017().mainpost(args());

        // Only the existing row is expected: no row for 0000102 survives, and 0000101 keeps its 9.
        assertEquals(Collections.singletonList("0000101:9"), TestDB.column(
                "select s_account || ':' || s_cashbalance from tmg where s_postdate = '2026-12-08' order by s_account"));
    }

    @Test
    void countsAPledgedOutHoldingAtItsPledgeFactor() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        // 0000101 is given a pledged-out holding on top of its cash of 1000.
        TestDB.pledgedOutHolding("0000101");

        new SBTT017().mainpost(args("-commitwork", "1"));

        // 100 units at 40 with a factor of 75 (0.75) give 3000, which adds to the cash of 1000
        assertEquals(Arrays.asList("3000:4000:3000"), TestDB.column("select s_mkt_pledgem::bigint || ':' || s_equity::bigint || ':' "
                + "|| s_pnused::bigint from tmg where s_account = '0000101'"));
    }

    @Test
    void postsTheLastBankDayOfTheMonthOnTheBalanceBroughtForward() throws Exception {
        // 2026-12-31 is a Thursday, the last bank day of December.
        TestDB.creditBalanceAccounts("2026-12-31", "0000101");
        // The brought-forward cash of 700 is dated the day before the post date, and 700 is what
        // the test expects in tmg instead of the fixture's 1000.
        TestDB.exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values ('0000101', '6', 'C0000101', '1', 0, 700, 700,"
                + " 0, 0, 0, '2026-12-30')");
        // EEINCMONTHINT is set to '0' under CB.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CB', 'EEINCMONTHINT', '0')");
        // jcbl is emptied so no entry can move the cash of 700.
        TestDB.clear("jcbl");

        // The options are written out in full because the dates differ from those in ARGS.
        new SBTT017().mainpost(new String[] {"-kndate", "20261231", "-postdate", "20261231", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-threads", "2", "-commitwork", "1"});

        assertEquals(Arrays.asList("0000101:700"), TestDB.column("select s_account || ':' || s_cashbalance::bigint from tmg"));
    }

    @Test
    void leavesTheBroughtForwardCashAloneUnderAnEmptyCashRule() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-31", "0000101");
        TestDB.exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values ('0000101', '6', 'C0000101', '1', 0, 700, 700,"
                + " 0, 0, 0, '2026-12-30')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CB', 'EEINCMONTHINT', '0')");
        TestDB.clear("jcbl");
        // The entry of 300 is due on the post date with an empty s_cashrule and a margin rule of
        // L+1.
        TestDB.exec("insert into jcbl (s_cbreftype, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_amt, s_duedate, s_havestock,"
                + " s_cashrule, s_margrule) values ('CB', 2026123100000001, '6', 'C0000101', '0000101', '1', 300, '2026-12-31', '0', '',"
                + " 'L+1')");

        new SBTT017().mainpost(new String[] {"-kndate", "20261231", "-postdate", "20261231", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-threads", "2", "-commitwork", "1"});

        // an empty cash rule is no rule, as a null one is: the 300 of the entry leaves the cash of 700 alone
        assertEquals(Arrays.asList("0000101:700"), TestDB.column("select s_account || ':' || s_cashbalance::bigint from tmg"));
    }

    @Test
    void postsWithCustodyRowsInTheMonthAndNoFeeOffset() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        // The custody row is dated 2026-12-01, inside the month of the post date.
        TestDB.exec("insert into tsbo (s_custacct, s_custcode, s_custodyrate, s_nooflot, s_unit, s_unitdate)"
                + " values ('6', 'C0000101', 0.5, 100, 1000, '2026-12-01')");

        new SBTT017().mainpost(args("-commitwork", "1"));

        // The cash is expected to stay at the fixture's 1000.
        assertEquals(Arrays.asList("0000101:1000"), TestDB.column("select s_account || ':' || s_cashbalance from tmg"));
    }

    @Test
    void figuresTheMarginRatioOnTheCashAndThePledgedHolding() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        TestDB.pledgedOutHolding("0000101");

        new SBTT017().mainpost(args("-commitwork", "1"));

        // the equity of 4000 over the cash of 1000 and the pledged value of 3000
        assertEquals(Arrays.asList("100"), TestDB.column("select s_marginratio::bigint || '' from tmg"));
    }

    @Test
    void putsTheFirstPayableAndReceivableOfAnAccountInTheirOwnBuckets() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101", "0000102");
        // no cash rows, so that the receivables step alone makes the accounts' entries
        TestDB.clear("hmcbl");
        // ARONCHQPASS is set to '0' under CENTER.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'ARONCHQPASS', '0')");
        // Each row is account, subtype, transtype2. The accounts differ only in subtype, 0 or 1,
        // so that value alone decides which bucket the 500 lands in.
        for (Object[] row : new Object[][] {{"0000101", "0", "1"}, {"0000102", "1", "1"}}) {
            // Each entry is due on 2026-12-10, after the post date of 2026-12-08, and carries 500
            // in the remaining, due-remaining and cheque-pass-remaining amounts.
            TestDB.exec("insert into jcdm (s_custacct, s_custcode, s_account, s_xchgmkt, s_subtype, s_duedate, s_transtype1,"
                    + " s_transtype2, s_remainamt, s_dueremainamt, s_chqpassremainamt) values ('6', ?, ?, '1', ?, '2026-12-10', '1', ?,"
                    + " 500, 500, 500)", "C" + row[0], row[0], row[1], row[2]);
        }

        new SBTT017().mainpost(args("-commitwork", "1"));

        // account, AP trade, AR trade, AR overdue (none is due yet) and AR other
        assertEquals(Arrays.asList("0000101:500:0:0:0", "0000102:0:500:0:0"), TestDB.column("select s_account || ':' || s_ap_trade::bigint"
                + " || ':' || s_ar_trade::bigint || ':' || s_ar_overdue::bigint || ':' || s_ar_other::bigint from tmg order by s_account"));
    }

    @Test
    void valuesThePledgedHoldingAtItsNewestBisFactor() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        TestDB.pledgedOutHolding("0000101");
        // tbis is emptied so only the two factors below can apply.
        TestDB.clear("tbis");
        // The share's BIS type is set to 1 to match the tbis rows.
        TestDB.exec("update tmst set s_bissharetype = 1");
        // Both factors are for BIS type 1 with a blank customer type. The factor effective
        // 2026-06-01 is the newer one on the post date: 100 × 40 × 0.8 = 3200.
        TestDB.exec("insert into tbis (s_bissharetype, s_biscusttype, s_effdate, s_bisvaluefactor) values ('1', '', '2026-01-01', 50),"
                + " ('1', '', '2026-06-01', 80)");

        new SBTT017().mainpost(args("-commitwork", "1"));

        // 100 units at 40 at the factor of 80 of June, not the 50 of January
        assertEquals(Arrays.asList("3200"), TestDB.column("select s_mkt_pledgem_bis::bigint || '' from tmg"));
    }
}
