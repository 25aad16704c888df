/*
 * Tests SBTP010, which posts the day's jbo orders and jbd confirmations as trades in jtr and jtrc
 * and copies them into the htr, htrc, hbo and hbd history. The seed sets error account 9999991 of
 * customer 99999, which tup also makes the account of team T01, reached through marketing user
 * M01. It also adds two accounts of customer 10001, 1000011 with custacct 1 and 1000012 with
 * custacct 2, and share PTT with its duty flag on. Each test adds orders through order and
 * confirm, runs mainpost with -postflag 1 and queries where the units end up.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class SBTP010Test {

    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "tcust", "tacc", "taccstatus", "tus", "tup", "tst", "tmst", "tmst2", "tcustconfig", "mcsm",
                "jbo", "jbd", "ljbo", "ljbd", "jtr", "jtrc", "htr", "htrc", "hbo", "hbd", "tgenrefer");
        // KEEPCONFIRM and DETECTMARGINSHORT are on and MOVEALLCONFIRM is off; the ERRACCOUNT rows
        // name the account that moved units go to.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ERRACCOUNT', 'CUSTACCT', '1'), "
                + "('ERRACCOUNT', 'CUSTCODE', '99999'), ('ERRACCOUNT', 'ACCOUNT', '9999991'), ('ACCTYPE', 'CASH', '1'), "
                + "('CENTER', 'KEEPCONFIRM', '1'), ('CENTER', 'DETECTMARGINSHORT', '1'), ('CENTER', 'MOVEALLCONFIRM', '0')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('99999', 'I'), ('10001', 'I')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('9999991', '1', '99999'), "
                + "('1000011', '1', '10001'), ('1000012', '2', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctstatus, s_branch, s_mktid) "
                + "values ('9999991', '1', '99999', '1', 'A', '01', 'M01'), ('1000011', '1', '10001', '1', 'A', '01', 'M01'), "
                + "('1000012', '2', '10001', '1', 'A', '01', 'M01')");
        TestDB.exec("insert into tus (s_userid, s_teamid) values ('M01', 'T01')");
        TestDB.exec("insert into tup (s_teamid, s_custacct, s_custcode, s_account) values ('T01', '1', '99999', '9999991')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('PTT', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_dutyflag) values (1, 10, '1')");
        // Customer 10001 has DUTYFLAG 1 and customer 99999 has DUTYFLAG 0.
        TestDB.exec("insert into tcustconfig (s_custcode, s_category, s_configname, s_colval) values "
                + "('10001', 'EQUITYTRADE', 'DUTYFLAG', '1'), ('99999', 'EQUITYTRADE', 'DUTYFLAG', '0')");
    }

    /**
     * Every order is dated 2026-12-01 for customer 10001 and share PTT, with open and confirmed
     * units both equal to unit. The placeholders take the arguments in the order given.
     */
    private static void order(int orderno, String custacct, String account, String side, int unit) throws Exception {
        TestDB.exec("insert into jbo (s_suborderno, s_orderseqno, s_xchgmkt, s_orderdate, s_custacct, s_custcode, s_account, "
                + "s_sharecode, s_side, s_shortsale, s_openunit, s_confirmunit, s_trxbranch, s_trxmktid, s_trxteamid, "
                + "s_ordertime, s_life) values (?, 1, '1', '2026-12-01', ?, '10001', ?, 'PTT', ?, '0', ?, ?, '01', 'M01', "
                + "'T01', '10:00', 'N')", orderno, custacct, account, side, unit, unit);
    }

    /**
     * The time string is cast to time in SQL, and the price goes in as a BigDecimal built from a
     * string so that 30.5 is stored exactly.
     */
    private static void confirm(int orderno, int confirmno, String time, int unit, String price) throws Exception {
        TestDB.exec("insert into jbd (s_suborderno, s_orderseqno, s_xchgmkt, s_confirmno, s_confirmtime, s_unit, s_price, "
                + "s_postconfirmdate, s_trxbranch) values (?, 1, '1', ?, cast(? as time), ?, ?, '2026-12-01', '01')",
                orderno, confirmno, time, unit, new BigDecimal(price));
    }

    @Test
    void postsEachConfirmationAsATradeWithItsDutyAndKeepsTheHistory() throws Exception {
        order(1, "1", "1000011", "B", 100);
        confirm(1, 11, "10:01", 60, "30");
        confirm(1, 12, "10:02", 40, "30.5");
        order(2, "1", "1000011", "S", 50);
        confirm(2, 13, "10:06", 50, "31");

        assertEquals(1, new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // Buys and sells share one reference sequence, numbered in confirmation order.
        assertEquals(Arrays.asList("BU00001", "BU00002", "SE00003"),
                TestDB.column("select s_reftype || s_refno from jtrc order by s_confirmno"));
        // one percent of each amount, negative: 60 x 30, 40 x 30.5, 50 x 31
        List<Object> duty = TestDB.column("select s_dutycust from jtr order by s_refno");
        // stripTrailingZeros makes the comparison independent of the column's scale.
        assertEquals(Arrays.asList("-18", "-12.2", "-15.5"), duty.stream().map(d -> ((BigDecimal) d).stripTrailingZeros().toPlainString()).toList());
        // the trade rows carry the exchange price and multiplier of their confirmations
        assertEquals(Arrays.asList("30.00:1", "30.50:1", "31.00:1"),
                TestDB.column("select to_char(s_realprice, 'FM990.00') || ':' || s_multiplier from jtr order by s_refno"));
        // The three trades with their confirmation rows, both orders and all three confirmations
        // reach history; count(*) comes back as Long.
        assertEquals(Arrays.asList(3L, 3L, 2L, 3L), Arrays.asList(TestDB.column("select count(*) from htr").get(0),
                TestDB.column("select count(*) from htrc").get(0), TestDB.column("select count(*) from hbo").get(0),
                TestDB.column("select count(*) from hbd").get(0)));
    }

    @Test
    void movesTheShortPartOfAMarginSellToTheTeamsAccount() throws Exception {
        // Margin account 1000012 holds 30 PTT, so its sell of 50 is short by 20.
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_sharecode, s_purpose, s_positiveunit) values ('2', '10001', 'PTT', '02', 30)");
        order(2, "2", "1000012", "S", 50);
        confirm(2, 13, "10:06", 50, "31");

        new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        // The 30 held stay on the seller's account and the 20 short go to 9999991.
        assertEquals(Arrays.asList("1000012:30", "9999991:20"),
                TestDB.column("select s_account || ':' || s_unit from jtr order by s_orderseqno"));
        // ljbd logs the original confirmation of 50 with flag 1, and its two parts of 30 and 20
        // with flag 0.
        assertEquals(Arrays.asList("1:50", "0:30", "0:20"),
                TestDB.column("select s_logoldflag || ':' || s_unit from ljbd order by s_logoldflag desc, s_orderseqno"));
    }

    @Test
    void checksTheMarginBuyInsBeforeTheScanStopsAtTheFirstCashAccount() throws Exception {
        // Margin account 1000012 is short 50 PTT before it buys 80.
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_sharecode, s_purpose, s_negativeunit) values ('2', '10001', 'PTT', '02', 50)");
        order(1, "2", "1000012", "B", 80);
        confirm(1, 11, "10:01", 80, "30");
        // The cash buy of 10 comes after the margin buy and is expected on its own account,
        // unchanged.
        order(2, "1", "1000011", "B", 10);
        confirm(2, 12, "10:02", 10, "30");
        // This update marks every seeded order as a short sale.
        TestDB.exec("update jbo set s_shortsale = '1'");

        new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        // the margin buy covers 80 of a short of 50: the 30 bought in go to the team's account
        assertEquals(Arrays.asList("1000012:50", "9999991:30", "1000011:10"),
                TestDB.column("select s_account || ':' || s_unit from jtr order by s_orderno, s_orderseqno"));
    }

    @Test
    void aBuyInInReportOnlyModeIsLoggedAndPostedOnce() throws Exception {
        // DETECTMARGINSHORT becomes 9 for this test only; the seed resets it to 1 before the next
        // test.
        TestDB.exec("update tcc2 set s_colval = '9' where s_colname = 'DETECTMARGINSHORT'");
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_sharecode, s_purpose, s_negativeunit) values ('2', '10001', 'PTT', '02', 50)");
        order(1, "2", "1000012", "B", 80);
        confirm(1, 11, "10:01", 80, "30");
        TestDB.exec("update jbo set s_shortsale = '1'");

        // If the run takes over 30 seconds the test fails instead of blocking the suite. JUnit
        // runs the call in another thread and abandons it at the limit.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"}));

        // The whole buy of 80 is posted once on its own account, with no part moved.
        assertEquals(Arrays.asList("1000012:80"), TestDB.column("select s_account || ':' || s_unit from jtr"));
    }

    @Test
    void anOrderMovedForAMissingAccountStatusIsPostedWhollyOnTheTeamsAccount() throws Exception {
        // With DETECTTRADEDW 1, the missing status of 1000011 causes its order to be moved.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('TRADE', 'DETECTTRADEDW', '1')");
        TestDB.exec("update taccstatus set s_acctstatus = null where s_account = '1000011'");
        order(1, "1", "1000011", "B", 100);
        confirm(1, 11, "10:01", 100, "30");

        new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        // Both the account and the customer code become those of the error account.
        assertEquals(Arrays.asList("9999991:99999"), TestDB.column("select s_account || ':' || s_custcode from jtr"));
    }

    @Test
    void anOrderMovedForAClosedAccountKeepsTheNewAccountInItsHistory() throws Exception {
        // With DETECTACCTSTATUS 1, status C causes the closed account's order to be moved.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'DETECTACCTSTATUS', '1')");
        TestDB.exec("update taccstatus set s_acctstatus = 'C' where s_account = '1000011'");
        order(1, "1", "1000011", "B", 100);
        confirm(1, 11, "10:01", 100, "30");

        new SBTP010().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        // The trade and its order history both carry 9999991; with one row in each table, the
        // cross join yields a single line.
        assertEquals(Arrays.asList("9999991:9999991"), TestDB.column("select j.s_account || ':' || h.s_account from jtr j, hbo h"));
    }
}
