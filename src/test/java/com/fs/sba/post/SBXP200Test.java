/*
 * Covers SBXP200.mainpost for a rights issue of one ABC-W for every four ABC held, at 5.00. It
 * tests the before-x-date build of mxr and mxrd, trades inside the window, and a rerun that takes
 * back earlier lots. It also tests the confirm posting and the post flag 5 run over txr. The
 * @BeforeEach seed sets up C1 with 1000 units in its own name and C2 with 500 positive and 100
 * negative on the company side. The seed then runs the day-before build, so every test starts with
 * mxr and mxrd already filled.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBXP200Test {
    /** Share ABC goes XR on 2026-12-02: one new ABC-W for four old at 5.00. */
    @BeforeEach
    void seed() throws Exception {
        // ltxr and ltxrd are not in this list, so the last test clears them itself.
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "txrd", "tst", "tmst", "mcsm", "mcsd", "htu", "htr", "mxr", "mxrd",
                "tcust", "tacc", "taccstatus", "tcax", "tcc2");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        TestDB.exec("insert into txr (s_sharecode, s_xdate, s_closedate, s_xronxr) values ('ABC', '2026-12-02', '2026-12-04', '0')");
        // Gives 1 new ABC-W for every 4 old ABC at price 5. The entitlement figures below divide
        // units by 4.
        TestDB.exec("insert into txrd (s_sharecode, s_xdate, s_seqno, s_stocktype, s_old, s_new, s_price, s_roundupflag,"
                + " s_odddecimal, s_newsharecode, s_paydate, s_postconfirmdate) values ('ABC', '2026-12-02', 1, 'U', 4, 1, 5, '0', 0,"
                + " 'ABC-W', '2026-12-20', '2026-12-04')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag, s_dutyflag) values (1, 10, '1', '1', '0')");
        for (int i = 1; i <= 2; i++) {
            String account = "010000" + i;
            TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                    + " s_negativeunit) values ('01', ?, ?, 'ABC', '01', ?, ?)", "C" + i, account, i == 1 ? 1000 : 500, i == 1 ? 0 : 100);
            TestDB.exec("insert into tcust (s_custcode, s_custtype) values (?, '1')", "C" + i);
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '01', ?)", account, "C" + i);
            TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_acctstatus, s_branch) values (?, '1', 'N', '01')", account);
            // C1 takes the rights in its own name, C2's go to the company side
            TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('01', ?, '1', 'M', 'XR', ?)",
                    "C" + i, i == 1 ? "1" : "0");
        }
        // Runs before each test. The day-before-x-date build with -calxrflag fills the mxr and
        // mxrd rows that every test asserts on or builds upon.
        new SBXP200().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1", "-calxrflag", "1"});
    }

    @Test
    void dayBeforeXdateGivesOneNewShareForFourHeld() throws Exception {
        // Units before the XR are C1's 1000 on its own side and C2's 500 - 100 = 400 on the
        // company side. Each account has a purpose 00 and a purpose 01 row.
        assertEquals(Arrays.asList("0100001|00|1000|0", "0100001|01|1000|0", "0100002|00|0|400", "0100002|01|0|400"),
                TestDB.column("select concat_ws('|', s_account, s_purpose, s_custunitbfxr, s_compunitbfxr) from mxr order by 1"));
        // New shares are units divided by the ratio: 1000 / 4 = 250 for C1 and 400 / 4 = 100 for
        // C2.
        assertEquals(Arrays.asList("0100001|00|250|0", "0100001|01|250|0", "0100002|00|0|100", "0100002|01|0|100"),
                TestDB.column("select concat_ws('|', s_account, s_purpose, s_custunitnew, s_compunitnew) from mxrd order by 1"));
    }

    @Test
    void aBuyInsideTheWindowLandsOnTheSideThatTheBoardsXNameGives() throws Exception {
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_xchgmkt, s_custacct, s_custcode, s_account, s_sharecode,"
                + " s_purpose, s_dueday, s_unit) values ('BU', '2026-12-02', '00001', '1', '01', 'C1', '0100001', 'ABC', '01', 2, 100)");

        // Reruns on the x-date itself without -bfxdateflag. C1's buy of 100 goes to the customer
        // side, since its tcax row has s_xname '1', giving 1000 + 100 = 1100.
        new SBXP200().mainpost(new String[] {"-kndate", "20261202", "-postflag", "1", "-calxrflag", "1"});

        assertEquals(Arrays.asList("0100001|00|1100|0", "0100001|01|1100|0"), TestDB.column("select concat_ws('|', s_account,"
                + " s_purpose, s_custunitbfxr, s_compunitbfxr) from mxr where s_account = '0100001' order by 1"));
    }

    @Test
    void aBuyUnderAPurposeWithNoRowYetGetsItsOwnRow() throws Exception {
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_xchgmkt, s_custacct, s_custcode, s_account, s_sharecode,"
                + " s_purpose, s_dueday, s_unit) values ('BU', '2026-12-02', '00001', '1', '01', 'C1', '0100001', 'ABC', '03', 2, 100)");

        // The buy is under purpose 03, which has no mxr row yet. The run adds one with 100, raises
        // the purpose 00 total to 1100 and leaves purpose 01 at 1000.
        new SBXP200().mainpost(new String[] {"-kndate", "20261202", "-postflag", "1", "-calxrflag", "1"});

        assertEquals(Arrays.asList("0100001|00|1100|0", "0100001|01|1000|0", "0100001|03|100|0"), TestDB.column("select concat_ws('|',"
                + " s_account, s_purpose, s_custunitbfxr, s_compunitbfxr) from mxr where s_account = '0100001' order by 1"));
    }

    @Test
    void aRecalculationWithNamedLotsTakesBackTheLotsOfTheEarlierRun() throws Exception {
        // Adds the tcc2 setting this case runs under. The mcsd lot below takes its reference from
        // the XT fields of ABC's txr row instead of naming it.
        TestDB.exec("insert into tcc2 values ('XSYSTEM', 'CBCUSTNAMEGEN09', '1')");
        // the earlier run put C1's 250 new shares in a purpose 09 lot under the XT reference
        TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_indate, s_inno, s_inpurpose,"
                + " s_inunit, s_inamtmake) select '01', 'C1', '0100001', 'ABC-W', s_xtreftype, s_xtrefdate, s_xtrefno, '09', 250, 1250"
                + " from txr where s_sharecode = 'ABC'");
        // mcsm holds 300 units at an amount of 1500. Of that, the 250-unit lot with amount 1250
        // belongs to the earlier run.
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit,"
                + " s_mavgamt, s_fifoamt) values ('01', 'C1', '0100001', 'ABC-W', '09', 300, 0, 1500, 1500)");

        // The rerun takes the lot back. That leaves 300 - 250 = 50 units and 1500 - 1250 = 250 of
        // amount, and the lot row is gone from mcsd.
        new SBXP200().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-calxrflag", "1"});

        assertEquals(Arrays.asList(), TestDB.column("select s_inno from mcsd where s_sharecode = 'ABC-W'"));
        assertEquals(Arrays.asList("50|250"), TestDB.column("select concat_ws('|', s_positiveunit, s_mavgamt) from mcsm"
                + " where s_sharecode = 'ABC-W'"));
    }

    @Test
    void confirmPostsTheSubscribedSharesOfConfirmedAccountsOnly() throws Exception {
        // Only C2 confirms, so only its rights are posted and C1's 250 stay unposted.
        TestDB.exec("update mxrd set s_custconfirmflag = '1' where s_account = '0100002'");

        new SBXP200().mainpost(new String[] {"-kndate", "20261204", "-postflag", "2", "-sharecode", "ABC", "-xdate", "20261202",
                "-confdate", "20261204"});

        // C2's 100 new shares are posted under purpose 11 with amount 100 x 5.00 = 500. One
        // incoming XR movement of 100 is written to htu.
        assertEquals(Arrays.asList("0100002|11|100|500"), TestDB.column("select concat_ws('|', s_account, s_purpose,"
                + " s_positiveunit, s_mavgamt) from mcsm where s_sharecode = 'ABC-W'"));
        assertEquals(Arrays.asList("0100002|XR|100|1"), TestDB.column("select concat_ws('|', s_account, s_reftype, s_unit,"
                + " s_inflag) from htu"));
        // Both of C2's mxrd rows take the -confdate, 2026-12-04, as their post date.
        assertEquals(Arrays.asList("0100002|00", "0100002|01"), TestDB.column("select s_account || '|' || s_purpose from mxrd"
                + " where s_postdate = '2026-12-04' order by 1"));
    }

    @Test
    void aRunKeepsTheRightsWhoseSeriesStandInTxrdAndDropsThoseWithout() throws Exception {
        // The seed does not clear these, and this test reads ltxr.
        TestDB.clear("ltxr", "ltxrd");
        // XYZ gets a txrd series below and QRS gets none; ABC already has one from the seed.
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('XYZ', 2, 'S', 'U'), ('QRS', 3, 'S', 'U')");
        TestDB.exec("insert into txr (s_sharecode, s_xdate) values ('XYZ', '2026-12-02'), ('QRS', '2026-12-02')");
        TestDB.exec("insert into txrd (s_sharecode, s_xdate, s_seqno) values ('XYZ', '2026-12-02', 1)");

        // Post flag 5 run on the x-date. Afterwards ABC and XYZ stay in txr, and QRS, the only one
        // without txrd rows, ends up in ltxr.
        new SBXP200().mainpost(new String[] {"-kndate", "20261202", "-postflag", "5", "-sharecode", "ABC", "-xdate", "20261202"});

        assertEquals(Arrays.asList("ABC", "XYZ"), TestDB.column("select s_sharecode from txr order by 1"));
        assertEquals(Arrays.asList("QRS"), TestDB.column("select s_sharecode from ltxr"));
    }
}
