/*
 * Tests SBTP300.mainpost, which writes one tmg row per open account and market for a post date.
 * The tests also cover dtmg holding detail, collateral credit lines, and the valuing of an earlier
 * date's holdings. Each test clears the tables it relies on, so rows left by other tests cannot
 * leak in. marginAccountHolding builds the shared fixture: one margin account holding 100 PTT with
 * 5000 of cash. marginAccountHoldingOn adds movement history and an older close price to it. The
 * run is driven by -kndate and may also take -postdate and -xchgmkt.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP300Test {

    @Test
    void writesOneMarginRowPerOpenAccountAndMarketWithItsMarketValue() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "tst", "tmst", "tsm", "mcsm", "mcsd", "mcbl", "jcdm", "tmg", "jtmg", "tpsv");
        // Account types CASH '1' and MARGIN '2' are mapped; no row names '6', the type of account
        // 6000011.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('ACCTYPE', 'MARGIN', '2')");
        // The three accounts share customer 10001 and differ only in s_custacct, so the rows
        // written show which account types the run takes.
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('2000011', '2', '10001', '2026-01-01'), "
                + "('1000011', '1', '10001', '2026-01-01'), ('6000011', '6', '10001', '2026-01-01')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_appcreditline) values "
                + "('2000011', '2', '10001', '1', 'A', 100000), ('1000011', '1', '10001', '1', 'A', 0), ('6000011', '6', '10001', '1', 'A', 0)");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board, s_closeprice, s_closedate) values "
                + "('PTT', 1, 'S', 'M', 35, '2026-12-01')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 1, '1')");
        // The margin-rate row for '000SET' is effective from the start of 2026 with an end date in
        // 2099, so it covers the post date.
        TestDB.exec("insert into tsm (s_type, s_sharecode, s_effdate, s_enddate, s_margrate) values ('MR', '000SET', '2026-01-01', '2099-12-31', 50)");
        // Four holding rows, one per purpose. Purpose 02 has 100 units, which give the market
        // value: 100 × 35 = 3500. Purposes 04 and 0B hold 110 units between them, and purpose 05
        // holds 1 unit; these are counted as pledged.
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit, s_fifoamt) "
                + "values ('2', '10001', '2000011', 'PTT', '02', 100, 0, 3000), ('2', '10001', '2000011', 'PTT', '04', 100, 0, 0), "
                + "('2', '10001', '2000011', 'PTT', '0B', 10, 0, 0), ('2', '10001', '2000011', 'PTT', '05', 1, 0, 0)");
        // The value factor of 80 gives the pledged figures: 110 × 35 × 0.8 = 3080 and 1 × 35 × 0.8
        // = 28.
        TestDB.exec("insert into tpsv (s_sharecode, s_custacct, s_custcode, s_effdate, s_enddate, s_valuefactor) values "
                + "('PTT', '2', '10001', '2026-01-01', '2099-12-31', 80)");

        // The test expects mainpost to return 2 for this run.
        assertEquals(2, new SBTP300().mainpost(new String[] {"-kndate", "20261201"}));

        // 100 shares at today's close of 35; the credit-balance account 6 takes no row
        assertEquals(Arrays.asList("1000011:0:0", "2000011:3500:100000"), TestDB.column(
                "select s_account || ':' || s_mktval || ':' || s_appcreditline from tmg where s_postdate = '2026-12-01' order by s_account"));
        // pledged units count at 80 percent of the close: 110 (purposes 04 and 0B) and 1 (purpose 05) at 35
        assertEquals(Arrays.asList("3080.0:28.0"), TestDB.column(
                "select s_mkt_pledgem || ':' || s_mkt_pledgef from tmg where s_account = '2000011'"));
        // No jtmg row is expected to be written by this run.
        assertEquals(Arrays.asList(0L), TestDB.column("select count(*) from jtmg"));
    }

    @Test
    void aRunForTheMarketsFromTwoOnKeepsTheRowsOfMarketOne() throws Exception {
        // tacc and taccstatus are emptied, so the run has no account to post and any change to tmg
        // could only come from deleting rows.
        TestDB.clear("tcc2", "tacc", "taccstatus", "tmg", "jtmg");
        // Only the key columns are filled; the row for market 1 must survive a run restricted to
        // market 2.
        TestDB.exec("insert into tmg (s_postdate, s_xchgmkt, s_custacct, s_custcode, s_account) values ('2026-12-01', '1', '2', '10001', '2000011')");

        new SBTP300().mainpost(new String[] {"-kndate", "20261201", "-xchgmkt", "2"});

        assertEquals(Arrays.asList("1"), TestDB.column("select s_xchgmkt from tmg"));
    }

    @Test
    void keepsTheBalancesOnTheLastBankDayOfAMonthThatEndsOnAHoliday() throws Exception {
        // 2026-10-30 is a Friday, the last weekday of October, and both the close and the hmcbl
        // cash are dated on it.
        marginAccountHolding("2026-10-30");

        new SBTP300().mainpost(new String[] {"-kndate", "20261030"});

        // 2026-10-31 is a Saturday; the account has no month's interest to add
        assertEquals(Arrays.asList("5000:5000"), TestDB.column("select s_cashbalance || ':' || s_segregamt from tmg where s_account = '2000011'"));
    }

    @Test
    void givesACollateralAccountTheCreditLineOfItsHoldings() throws Exception {
        marginAccountHolding("2026-12-01");
        // tscv is not cleared by the helper, so it is emptied here before its single row is added.
        TestDB.clear("tscv");
        // The account is given the 'I' cash-credit flag, which this test and the CREDITCALMKTVAL
        // test rely on.
        TestDB.exec("update taccstatus set s_cashcreditflag = 'I'");
        TestDB.exec("insert into tscv (s_sharecode, s_pctcollat) values ('PTT', 60)");

        new SBTP300().mainpost(new String[] {"-kndate", "20261201"});

        // 100 shares at 35, of which 60 percent counts as collateral
        assertEquals(Arrays.asList("2100.00:2100.00"), TestDB.column("select s_collateral1 || ':' || s_appcreditline from tmg where s_account = '2000011'"));
    }

    @Test
    void valuesTheHoldingsOfAnEarlierDateForTheAccountsOfCreditCalMktVal() throws Exception {
        // The holding is built with no units going out (out = 0).
        marginAccountHoldingOn("2026-11-27", 0);
        TestDB.exec("update taccstatus set s_cashcreditflag = 'I'");
        // The CREDITCALMKTVAL list 'I,N' includes the account's 'I' flag set on the line above.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CALLINEAVAIL', 'CREDITCALMKTVAL', 'I,N')");

        // The post date 2026-11-27 is earlier than kndate, so the expected value uses the tsp
        // close of 30 dated the day before, not the tst close of 35.
        new SBTP300().mainpost(new String[] {"-kndate", "20261130", "-postdate", "20261127"});

        // 100 shares bought on 2026-11-20 at the close of 2026-11-26, 30
        assertEquals(Arrays.asList("3000"), TestDB.column("select s_mktval || '' from tmg where s_account = '2000011'"));
    }

    @Test
    void netsTheMovementsInAndOutOfAnEarlierDate() throws Exception {
        // Here 40 of the 100 units leave on 2026-11-25, before the post date.
        marginAccountHoldingOn("2026-11-27", 40);
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CASHBALANCE', 'NETMKTINOUT', '1')");

        new SBTP300().mainpost(new String[] {"-kndate", "20261130", "-postdate", "20261127"});

        // 100 shares in less 40 out, at 30
        assertEquals(Arrays.asList("1800"), TestDB.column("select s_mktval || '' from tmg where s_account = '2000011'"));
    }

    @Test
    void writesTheHoldingDetailOnTheLastBankDayOfTheMonth() throws Exception {
        marginAccountHolding("2026-11-30");
        // dtmg is not cleared by the helper, so it is emptied here to leave only the row this run
        // writes.
        TestDB.clear("dtmg");

        new SBTP300().mainpost(new String[] {"-kndate", "20261130"});

        // the month ends on Monday 2026-11-30: 100 PTT at 35 go into dtmg under purpose 00
        assertEquals(Arrays.asList("2026-11-30:2000011:PTT:00:100:3500"), TestDB.column("select s_postdate || ':' || s_account || ':'"
                + " || s_sharecode || ':' || s_purpose || ':' || s_unit || ':' || s_mktval from dtmg"));
    }

    /** Margin account 2000011 with 100 PTT (close 35 on the date) in mcsm and a cash of 5000 in hmcbl on the date. */
    private static void marginAccountHolding(String date) throws Exception {
        // Besides the tables it fills, the helper also clears mcsd, mcbl, jcdm, tmg, jtmg and
        // tpsv, so that no movements, notes, earlier results or value factors remain.
        TestDB.clear("tcc2", "tacc", "taccstatus", "tst", "tmst", "tsm", "mcsm", "mcsd", "mcbl", "hmcbl", "jcdm", "tmg", "jtmg", "tpsv");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('ACCTYPE', 'MARGIN', '2')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('2000011', '2', '10001', '2026-01-01')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_appcreditline) values "
                + "('2000011', '2', '10001', '1', 'A', 100000)");
        // The close date takes the date argument, so the close of 35 is dated on the day the
        // caller posts.
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board, s_closeprice, s_closedate) values "
                + "('PTT', 1, 'S', 'M', 35, ?)", java.sql.Date.valueOf(date));
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 1, '1')");
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit, s_fifoamt) "
                + "values ('2', '10001', '2000011', 'PTT', '02', 100, 0, 3000)");
        // The cash row has the same date, with 5000 in both the cash and the available balance and
        // zero in every other balance.
        TestDB.exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_advbalance, s_cashbalance, s_availbalance, "
                + "s_margbalance, s_availmargbalance, s_imgbalance, s_postdate) values ('2000011', '2', '10001', '1', 0, 5000, 5000, 0, 0, 0, ?)",
                java.sql.Date.valueOf(date));
    }

    /** As marginAccountHolding, with the 100 PTT bought on 2026-11-20 in mcsd, the units out on 2026-11-25, and a close of 30 on 2026-11-26 in tsp. */
    private static void marginAccountHoldingOn(String date, int out) throws Exception {
        // The base fixture is built on the post date, and its tst close of 35 carries that date
        // rather than 2026-11-26.
        marginAccountHolding(date);
        // tsp is cleared so the single close inserted below is the only history price.
        TestDB.clear("tsp");
        // The out argument is bound as s_outunit. 0 means all 100 units stay; 40 leaves 60.
        TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_inpurpose, s_inunit, s_inamtmake, "
                + "s_inrealdate, s_outpurpose, s_outunit, s_outamtmake, s_outrealdate) values ('2', '10001', '2000011', 'PTT', 'BU', '02', "
                + "100, 3000, '2026-11-20', '02', ?, 0, '2026-11-25')", out);
        // This close of 30 on 2026-11-26 is the price the earlier-date tests expect the holding to
        // be valued at.
        TestDB.exec("insert into tsp (s_sharecode, s_closedate, s_closeprice) values ('PTT', '2026-11-26', 30)");
    }
}
