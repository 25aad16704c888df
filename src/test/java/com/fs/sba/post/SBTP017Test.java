/*
 * Runs SBTP017 to build the tmg margin rows of a post date for an account range and checks the
 * computed columns. Each test seeds accounts through TestDB helpers and sometimes adds tcc2
 * switches, debts, holdings, fees or earlier balances. It then runs mainpost with the same date as
 * kndate and postdate and the range 0000100 to 0000199. The assertions cover cash, credit line,
 * equity, interest (s_blockloan), pledged value, receivables and payables, and the margin ratio.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP017Test {

    /**
     * Only accounts inside the range get rows, and a row already in tmg for the date is replaced.
     */
    @Test
    void replacesTheMarginRowsOfTheDateForTheAccountsOfTheRange() throws Exception {
        // 0000201 lies above -toaccount 0000199, so it gets no tmg row.
        TestDB.creditBalanceAccounts("2026-12-08", "0000101", "0000102", "0000103", "0000201");
        // The debt of 50000 runs from 2026-12-01 to 2026-12-04 and the debt of 100000 from
        // 2026-12-04 to the post date 2026-12-08. At 7.3%, 50000 gives 3650 a year, x 3/365 = 30,
        // and 100000 gives 7300, x 4/365 = 80.
        TestDB.marginDebts("0000101", "2026-12-01", 50000, "2026-12-04", 100000);
        // This tmg row for 0000101 already holds a cash of 9 for the date. The expected cash of
        // 1000 shows the run replaces the row instead of keeping it.
        TestDB.exec("insert into tmg (s_postdate, s_account, s_custacct, s_cashbalance) values ('2026-12-08', '0000101', '6', 9)");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // the cash of hmcbl is the equity; 0000201 is out of the range; the interest of 0000101 at
        // 7.3 is 50000 for 3 days and 100000 for 4, 30 + 80 (the quotients 3/365 and 4/365 are cut)
        assertEquals(Arrays.asList("0000101:1000:100000:1000:110", "0000102:2000:200000:2000:0", "0000103:3000:300000:3000:0"),
                TestDB.column("select s_account || ':' || s_cashbalance || ':' || s_appcreditline || ':' || s_equity || ':' || s_blockloan"
                        + " from tmg where s_postdate = '2026-12-08' order by s_account"));
    }

    @Test
    void countsAPledgedOutHoldingAtItsPledgeFactor() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        TestDB.pledgedOutHolding("0000101");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // 100 units at 40 with a factor of 75 (0.75) give 3000, which adds to the cash of 1000
        assertEquals(Arrays.asList("3000:4000:3000"), TestDB.column("select s_mkt_pledgem::bigint || ':' || s_equity::bigint || ':' "
                + "|| s_pnused::bigint from tmg where s_account = '0000101'"));
    }

    @Test
    void takesTheInterestOfTheDaysLessTheirBuysWithInterestMethodThree() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        TestDB.marginDebts("0000101", "2026-12-01", 50000, "2026-12-04", 100000);
        // Clearing jcbl and tloanopt leaves only the buy and loan option seeded below.
        TestDB.clear("tloanopt", "jcbl");
        // CB CALINTMETHOD set to '3' selects the interest method this test checks.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CB', 'CALINTMETHOD', '3')");
        // The option's range from 2026-01-01 to 2099-12-31 covers the post date.
        TestDB.exec("insert into tloanopt (s_account, s_effdate, s_enddate, s_optiontype) values ('0000101', '2026-01-01', '2099-12-31', 'T1')");
        // The buy of 100000 falls due on 2026-12-04, the same day the second debt of 100000
        // starts, so the 80 of that debt drops out and 30 remains.
        TestDB.exec("insert into jcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_cbreftype, s_duedate, s_amt)"
                + " values ('0000101', '6', 'C0000101', '1', 'BU', '2026-12-04', 100000)");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // the buy of 100000 due on 2026-12-04 takes that day's debt to nothing: 30 for 50000 over 3 days
        assertEquals(Arrays.asList("30"), TestDB.column("select s_blockloan::bigint || '' from tmg where s_account = '0000101'"));
    }

    @Test
    void takesTheBalanceBroughtForwardOnTheLastBankDayOfTheMonth() throws Exception {
        // 2026-11-30 is a Monday and the last day of the month, and the hmcbl row for the Friday
        // before, 2026-11-27, is the bank day before it.
        TestDB.creditBalanceAccounts("2026-11-30", "0000101");
        TestDB.exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values ('0000101', '6', 'C0000101', '1', 0, 800, 800,"
                + " 0, 0, 0, '2026-11-27')");
        // With EEINCMONTHINT at '0', the run takes the cash of 800 from 2026-11-27 instead of the
        // balance of the post date.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CB', 'EEINCMONTHINT', '0')");

        new SBTP017().mainpost(new String[] {"-kndate", "20261130", "-postdate", "20261130", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // the month's interest is left out: the cash of the bank day before, 800, not that of 2026-11-30
        assertEquals(Arrays.asList("800"), TestDB.column("select s_cashbalance::bigint || '' from tmg where s_account = '0000101'"));
    }

    @Test
    void putsTheFirstReceivableAndPayableOfAnAccountInTheirOwnColumns() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101", "0000102");
        // CENTER ARONCHQPASS is '0' for this test.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'ARONCHQPASS', '0')");
        // Account 0000101 has a transtype1 '1' row of 400 and 0000102 a transtype1 '2' row of 300.
        // Both are due 2026-12-10, after the post date 2026-12-08, so neither counts as overdue.
        TestDB.exec("insert into jcdm (s_custacct, s_custcode, s_account, s_xchgmkt, s_subtype, s_duedate, s_transtype1, s_transtype2,"
                + " s_dueremainamt, s_chqpassremainamt) values ('6', 'C0000101', '0000101', '1', '1', '2026-12-10', '1', '1', 400, 400),"
                + " ('6', 'C0000102', '0000102', '1', '0', '2026-12-10', '2', '1', 300, 300)");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // a buy not yet due is a receivable of trade, a sale a payable of trade; neither is overdue
        assertEquals(Arrays.asList("0000101:400:0:0:0", "0000102:0:300:0:0"), TestDB.column("select s_account || ':' || s_ar_trade::bigint"
                + " || ':' || s_ap_trade::bigint || ':' || s_ar_other::bigint || ':' || s_ar_overdue::bigint from tmg order by s_account"));
    }

    @Test
    void dividesTheEquityByTheCashAndTheHoldingsForTheMarginRatio() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        TestDB.pledgedOutHolding("0000101");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // equity 4000 over cash 1000 and pledged holding 3000
        assertEquals(Arrays.asList("100"), TestDB.column("select s_marginratio::bigint || '' from tmg where s_account = '0000101'"));
    }

    @Test
    void addsTheCustodyFeeOfTheMonthToTheInterest() throws Exception {
        TestDB.creditBalanceAccounts("2026-12-08", "0000101");
        // CASH INCLUCUSTOFEE '1' turns on adding the custody fee to the interest column.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CASH', 'INCLUCUSTOFEE', '1')");
        // With the assertion's reading of 1000 units over 8 days in lots of 100 at 5: 1000 / 8 =
        // 125, 125 / 100 = 1.25 lots, and 1.25 x 5 = 6.25, of which only the whole 6 shows.
        TestDB.exec("insert into tsbo (s_custacct, s_custcode, s_unitdate, s_unit, s_nooflot, s_custodyrate)"
                + " values ('6', 'C0000101', '2026-12-02', 1000, 100, 5)");

        new SBTP017().mainpost(new String[] {"-kndate", "20261208", "-postdate", "20261208", "-fromaccount", "0000100",
                "-toaccount", "0000199", "-postflag", "0"});

        // 1000 units spread over the 8 days from the 1st, in lots of 100 at 5: 6.25, cut to 6
        assertEquals(Arrays.asList("6"), TestDB.column("select s_blockloan::bigint || '' from tmg where s_account = '0000101'"));
    }
}
