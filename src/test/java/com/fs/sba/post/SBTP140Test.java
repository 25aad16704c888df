/*
 * Runs SBTP140 to post the day's trades and checks amounts, commissions and the copy to history.
 * Each test clears the tables it uses and sets tcc2 switches and a 7% VAT rate in tvr. It seeds
 * commission settings by account (tacr plus method tables) and jtr trades of the same shape, then
 * runs mainpost for the date and market 1. The assertions read s_amt, s_commsub + s_vatsub and
 * jccd as fixed-format strings, so the traced amounts can be checked exactly.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP140Test {

    /**
     * Both commission columns are seeded as 0, so the amount changes only through the VAT on the
     * price gap.
     */
    @Test
    void addsTheVatOfThePriceGapToTheAmountAndCopiesTheTradesToHistory() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "htr", "htrc");
        // GENCUSTVATOFGAP '1' turns on the gap VAT. KEEPCONFIRM '1' is set alongside it for the
        // run.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TTF', 'GENCUSTVATOFGAP', '1'), "
                + "('CENTER', 'KEEPCONFIRM', '1')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_unit, s_price, s_realprice, s_multiplier, "
                + "s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag) values ('1', '2026-12-01', ?, ?, ?, ?, ?, 1, 0, 0, 0, 0, '0')";
        // The buy is 60 x 30 = 1800 with a gap of 60 x (30 - 29) = 60, whose 7% is 4.20, giving
        // 1804.20. The sell is 50 x 31 = 1550 with a gap of 50 x (32 - 31) = 50, whose 7% is 3.50,
        // giving 1550 - 3.50 = 1546.50.
        TestDB.exec(trade, "BU", "00001", 60, 30, 29);
        TestDB.exec(trade, "SE", "00002", 50, 31, 32);
        TestDB.exec("insert into jtrc (s_xchgmkt, s_refdate, s_refno) values ('1', '2026-12-01', '00001'), ('1', '2026-12-01', '00002')");
        // htr already holds trade 00009 for the same date and market. The htr assertion lists only
        // 00001 and 00002, so the copy replaces that day's history instead of adding to it.
        TestDB.exec("insert into htr (s_xchgmkt, s_refdate, s_refno) values ('1', '2026-12-01', '00009')");

        // -move2htr 1 turns on the copy to htr and htrc. The other tests pass 0.
        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "1"});

        // a buy adds 7% of the gap (60 x 1), a sell takes off 7% of its gap (50 x 1)
        assertEquals(Arrays.asList("1804.20", "1546.50"), TestDB.column("select to_char(s_amt, 'FM99990.00') from jtr order by s_refno"));
        assertEquals(Arrays.asList("00001:1804.20", "00002:1546.50"),
                TestDB.column("select s_refno || ':' || to_char(s_amt, 'FM99990.00') from htr order by s_refno"));
        // Both jtrc rows reach htrc.
        assertEquals(Arrays.asList(2L), TestDB.column("select count(*) from htrc"));
    }

    /**
     * Each of the four accounts uses one method code: F, A, S or V.
     */
    @Test
    void chargesEachAccountTheCommissionOfItsMethodWithTheNewCommission() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "jccd", "ljccd", "tacr", "tfcr", "tfca", "tcpsg", "tsgcr", "tcpv", "tcrv", "tfss", "tst",
                "tmst");
        TestDB.customer("C1", "K1", "A4", "01", "M1", "1", "SL", "S1", "0101000000");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'USENEWCOMM', '1'), ('CENTER', 'AVGCOMMROUNDUP', '0')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        // Each account's tacr row names its method and package, and s_packagetype is written to
        // the trade as P01 to P04.
        TestDB.exec("insert into tacr (s_account, s_servicetype, s_xchgmkt, s_effdate, s_calcommmethod, s_packagetype) values"
                + " ('A1', '1', '1', '2026-01-01', 'F', 'P01'), ('A2', '1', '1', '2026-01-01', 'A', 'P02'),"
                + " ('A3', '1', '1', '2026-01-01', 'S', 'P03'), ('A4', '1', '1', '2026-01-01', 'V', 'P04')");
        // For A1, 100 units at 100 give 10000 x 0.25% = 25, which is raised to the 50 minimum.
        // 1000 units give 100000 x 0.25% = 250, which is above it.
        TestDB.exec("insert into tfcr (s_account, s_servicetype, s_effdate, s_commrate, s_minperord, s_minperday)"
                + " values ('A1', '1', '2026-01-01', 0.25, 50, 0)");
        TestDB.exec("insert into tfca (s_account, s_servicetype, s_effdate, s_amtperiod, s_commamt) values ('A2', '1', '2026-01-01', 'O', 30)");
        TestDB.exec("insert into tcpsg (s_account, s_servicetype, s_effdate, s_minperord, s_minperday) values ('A3', '1', '2026-01-01', 0, 0)");
        // Share S1 maps through tst and tmst to commission group G1, which is the group tsgcr
        // prices for A3: 10000 x 0.1% = 10.
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('S1', 1)");
        TestDB.exec("insert into tmst (s_shareid, s_sharecommgroup) values (1, 'G1')");
        TestDB.exec("insert into tsgcr (s_account, s_servicetype, s_sharecommgroup, s_effdate, s_commrate) values ('A3', '1', 'G1', '2026-01-01', 0.1)");
        TestDB.exec("insert into tcpv (s_account, s_servicetype, s_effdate, s_calvolmethod, s_calratemethod, s_calcustmethod, s_minperord,"
                + " s_minperday) values ('A4', '1', '2026-01-01', 'O', 'F', 'A', 0, 0)");
        // The order of 100000 falls in the 50000 to 999999999 tier, so the whole order is charged
        // at 0.1%, giving 100, and not split across tiers.
        TestDB.exec("insert into tcrv (s_account, s_servicetype, s_effdate, s_fromvolume, s_tovolume, s_commrate) values"
                + " ('A4', '1', '2026-01-01', 0, 50000, 0.2), ('A4', '1', '2026-01-01', 50000, 999999999, 0.1)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_account, s_custcode, s_servicetype, s_orderno, s_sharecode,"
                + " s_unit, s_openunit, s_price, s_realprice, s_multiplier, s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag)"
                + " values ('1', '2026-12-01', 'BU', ?, ?, 'K1', '1', ?, 'S1', ?, ?, 100, 100, 1, 0, 0, 0, 0, '0')";
        // The trades of A1 are two orders, 1 and 2, so each meets the per-order minimum on its
        // own.
        TestDB.exec(trade, "00001", "A1", 1, 100, 100);
        TestDB.exec(trade, "00002", "A1", 2, 1000, 1000);
        TestDB.exec(trade, "00003", "A2", 3, 100, 100);
        TestDB.exec(trade, "00004", "A3", 4, 100, 100);
        TestDB.exec(trade, "00005", "A4", 5, 1000, 1000);

        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "0"});

        // F: 0.25% with 50 at least an order; A: 30 an order; S: the share group's 0.1%; V: the
        // rate of the tier that holds the order, 0.1% above 50000. The commission holds its VAT.
        assertEquals(Arrays.asList("00001 P01 50.00 10050.00", "00002 P01 250.00 100250.00", "00003 P02 30.00 10030.00",
                "00004 P03 10.00 10010.00", "00005 P04 100.00 100100.00"),
                TestDB.column("select s_refno || ' ' || s_packagetype || ' ' || to_char(s_commsub + s_vatsub, 'FM999990.00') || ' '"
                        + " || to_char(s_amt, 'FM9999990.00') from jtr order by s_refno"));
    }

    /**
     * The same tier rates are charged differently here than under method V above: the order is
     * split across the tiers.
     */
    @Test
    void chargesAMixedPackageOfRateMethodRTheRateOfTheTierThatHoldsTheOrder() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "jccd", "ljccd", "tacr", "tcommpackage", "tcommcode", "tfss", "tst", "tmst");
        TestDB.customer("C1", "K1", "A5", "01", "M1", "1", "SL", "S1", "0101000000");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'USENEWCOMM', '1'), ('CENTER', 'AVGCOMMROUNDUP', '0')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        TestDB.exec("insert into tacr (s_account, s_servicetype, s_xchgmkt, s_effdate, s_calcommmethod, s_packagetype)"
                + " values ('A5', '1', '1', '2026-01-01', 'M', 'P05')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('S1', 1)");
        TestDB.exec("insert into tmst (s_shareid, s_sharecommgroup) values (1, 'G1')");
        // Package P05 of group G1, with s_calmethod 'R' and commission code K05, applies to the
        // whole year 2026.
        TestDB.exec("insert into tcommpackage (s_packagetype, s_xchgmkt, s_sharecommgroup, s_servicetype, s_effdate, s_enddate,"
                + " s_commissioncode, s_calmethod, s_calvolmethod, s_minperday) values ('P05', '1', 'G1', '1', '2026-01-01',"
                + " '2026-12-31', 'K05', 'R', 'O', 0)");
        // The second tier starts at 50000.01, so an amount of exactly 50000 stays in the first
        // tier.
        TestDB.exec("insert into tcommcode (s_commissioncode, s_effdate, s_enddate, s_fromvolume, s_tovolume, s_commrate, s_minperord)"
                + " values ('K05', '2026-01-01', '2026-12-31', 0, 50000, 0.2, 15),"
                + " ('K05', '2026-01-01', '2026-12-31', 50000.01, 999999999, 0.15, 15)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_account, s_custcode, s_servicetype, s_orderno, s_sharecode,"
                + " s_unit, s_openunit, s_price, s_realprice, s_multiplier, s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag)"
                + " values ('1', '2026-12-01', 'BU', ?, 'A5', 'K1', '1', ?, 'S1', ?, ?, 100, 100, 1, 0, 0, 0, 0, '0')";
        // The first order is 100 x 100 = 10000, and the second is 1000 x 100 = 100000, which
        // reaches the second tier.
        TestDB.exec(trade, "00001", 1, 100, 100);
        TestDB.exec(trade, "00002", 2, 1000, 1000);

        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "0"});

        // the order of 10000 lies in the first tier: 0.2%; the order of 100000 pays 0.2% on its
        // first 50000 and 0.15% on the rest, 100 + 75, at the rate and minimum of the second tier
        assertEquals(Arrays.asList("1 20.00 0.200000 15.00", "2 175.00 0.150000 15.00"),
                TestDB.column("select s_orderno || ' ' || s_commamt || ' ' || s_commrate || ' ' || s_minperord from jccd order by s_orderno"));
        // Each amount is the trade value plus the jccd commission: 10000 + 20 and 100000 + 175.
        assertEquals(Arrays.asList("00001 20.00 10020.00", "00002 175.00 100175.00"),
                TestDB.column("select s_refno || ' ' || to_char(s_commsub + s_vatsub, 'FM999990.00') || ' '"
                        + " || to_char(s_amt, 'FM9999990.00') from jtr order by s_refno"));
    }

    @Test
    void sharesTheDaysFixedRateCommissionOverTheDaysSharesByAmount() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "jccd", "ljccd", "tacr", "tfcr", "tfss");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // ADJFIXCOMM '1' shares the day's fixed-rate commission over the trades, and
        // AVGCOMMROUNDUP '1' sets the rounding of each share.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'USENEWCOMM', '1'), ('TRADE', 'ADJFIXCOMM', '1'),"
                + " ('CENTER', 'AVGCOMMROUNDUP', '1')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        TestDB.exec("insert into tacr (s_account, s_servicetype, s_xchgmkt, s_effdate, s_calcommmethod, s_packagetype)"
                + " values ('A1', '1', '1', '2026-01-01', 'F', 'P01')");
        TestDB.exec("insert into tfcr (s_account, s_servicetype, s_effdate, s_commrate, s_minperord, s_minperday)"
                + " values ('A1', '1', '2026-01-01', 0.25, 0, 0)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_account, s_custcode, s_servicetype, s_orderno, s_sharecode,"
                + " s_unit, s_openunit, s_price, s_realprice, s_multiplier, s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag)"
                + " values ('1', '2026-12-01', 'BU', ?, 'A1', 'K1', '1', ?, ?, 100, 100, 100, 100, 1, 0, 0, 0, 0, '0')";
        // Each trade is 100 x 100 = 10000 in its own order and share, so the day totals 30000.
        TestDB.exec(trade, "00001", 1, "S1");
        TestDB.exec(trade, "00002", 2, "S2");
        TestDB.exec(trade, "00003", 3, "S3");

        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "0"});

        // 0.25% of the day's 30000 is 75, shared by amount over the three shares: a third each
        assertEquals(Arrays.asList("00001 25.00 10025.00", "00002 25.00 10025.00", "00003 25.00 10025.00"),
                TestDB.column("select s_refno || ' ' || to_char(s_commsub + s_vatsub, 'FM999990.00') || ' '"
                        + " || to_char(s_amt, 'FM9999990.00') from jtr order by s_refno"));
    }

    @Test
    void chargesTheMinimumPerOrderOnceOverAnOrderSplitAcrossAccounts() throws Exception {
        TestDB.clear("tcc2", "tvr", "jtr", "jtrc", "jccd", "ljccd", "tacr", "tfcr", "tfss");
        TestDB.customer("C1", "K1", "B1", "01", "M1", "1", "SL", "S1", "0101000000");
        // B2 belongs to the same custacct and custcode as B1, so order 7 is split across two
        // accounts of one customer.
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('B2', 'C1', 'K1', '1')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'USENEWCOMM', '1'), ('CENTER', 'AVGCOMMROUNDUP', '0')");
        TestDB.exec("insert into tvr (s_effdate, s_vatrate) values ('2026-01-01', 7)");
        TestDB.exec("insert into tacr (s_account, s_servicetype, s_xchgmkt, s_effdate, s_calcommmethod, s_packagetype)"
                + " values ('B1', '1', '1', '2026-01-01', 'F', 'P01'), ('B2', '1', '1', '2026-01-01', 'F', 'P01')");
        TestDB.exec("insert into tfcr (s_account, s_servicetype, s_effdate, s_commrate, s_minperord, s_minperday)"
                + " values ('B1', '1', '2026-01-01', 0.25, 50, 0), ('B2', '1', '2026-01-01', 0.25, 50, 0)");
        String trade = "insert into jtr (s_xchgmkt, s_refdate, s_reftype, s_refno, s_account, s_custcode, s_servicetype, s_orderno, s_sharecode,"
                + " s_unit, s_openunit, s_price, s_realprice, s_multiplier, s_commsub, s_vatsub, s_commbroker, s_vatbroker, s_refgrpflag)"
                + " values ('1', '2026-12-01', 'BU', ?, ?, 'K1', '1', 7, 'S1', 100, 100, 100, 100, 1, 0, 0, 0, 0, '0')";
        // Both trades carry order 7 at 100 x 100, so the order totals 20000.
        TestDB.exec(trade, "00001", "B1");
        TestDB.exec(trade, "00002", "B2");

        // 20000 x 0.25% = 50, which meets the 50 minimum once. Each account takes 25 and 7% VAT of
        // 1.75, giving 26.75 and an amount of 10026.75.
        new SBTP140().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xchgmkt", "1", "-move2htr", "0"});

        // the order of 20000 pays 0.25%, 50, which meets its minimum once; each account takes half,
        // VAT on top
        assertEquals(Arrays.asList("00001 B1 26.75 10026.75", "00002 B2 26.75 10026.75"),
                TestDB.column("select s_refno || ' ' || s_account || ' ' || to_char(s_commsub + s_vatsub, 'FM999990.00') || ' '"
                        + " || to_char(s_amt, 'FM9999990.00') from jtr order by s_refno"));
    }
}
