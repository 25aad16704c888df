/*
 * Drives SBXP400 through its post flags on the test database. Each test clears the tables it uses,
 * inserts rows with TestDB.exec and reads results back as pipe-joined strings with TestDB.column.
 * The first test runs calculation (flag 1), confirmation (flag 2) and then a refused flag 3 on the
 * same data, so each step sees what the one before wrote. The trade-date tests (flag 1 with
 * -xetradeflag) start from holdings already placed under purpose 11, and the last test checks how
 * flag 5 drops unpaired exercise rows.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SBXP400Test {
    @Test
    void exerciseOfConfirmedAccountsIsPostedOnceAndThenLocked() throws Exception {
        // Later assertions read whole tables such as mxed and htu with no filter, so rows left by
        // other tests must be wiped first or they would be counted.
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "txed", "tst", "tmst", "mcsm", "mcsd", "htu", "mxe", "mxed", "tcust",
                "tacc", "taccstatus", "tcax", "tcc2");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        // ABC warrants are exercised on 2026-12-02 into ABC-F, one for one at 5.00
        TestDB.exec("insert into txe (s_sharecode, s_xdate, s_closedate) values ('ABC', '2026-12-02', '2026-12-04')");
        TestDB.exec("insert into txed (s_sharecode, s_xdate, s_seqno, s_old, s_new, s_price, s_roundupflag, s_newsharecode,"
                + " s_paydate, s_postconfirmdate) values ('ABC', '2026-12-02', 1, 1, 1, 5, '0', 'ABC-F', '2026-12-20', '2026-12-04')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'W', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag) values (1, 1, '1', '1')");
        // Two accounts hold the ABC warrant. 0100001 holds 1000 with nothing negative, and 0100002
        // holds 500 less 100, a net of 400. Their tcax rows differ only in s_xname: 1 for C1 and 0
        // for C2.
        for (int i = 1; i <= 2; i++) {
            String account = "010000" + i;
            TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                    + " s_negativeunit) values ('01', ?, ?, 'ABC', '01', ?, ?)", "C" + i, account, i == 1 ? 1000 : 500, i == 1 ? 0 : 100);
            TestDB.exec("insert into tcust (s_custcode, s_custtype) values (?, '1')", "C" + i);
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '01', ?)", account, "C" + i);
            TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_branch) values (?, '1', '01')", account);
            TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('01', ?, '1', 'M', 'XE', ?)",
                    "C" + i, i == 1 ? "1" : "0");
        }

        // Flag 1 with -calxeflag computes entitlements. The expected mxed rows put 0100001's 1000
        // in s_custunitnew and 0100002's net 400 (500 − 100) in s_compunitnew, once under purpose
        // 00 and once under 01.
        new SBXP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1", "-calxeflag", "1"});
        assertEquals(Arrays.asList("0100001|00|1000|0", "0100001|01|1000|0", "0100002|00|0|400", "0100002|01|0|400"),
                TestDB.column("select concat_ws('|', s_account, s_purpose, s_custunitnew, s_compunitnew) from mxed order by 1"));

        // Only 0100002 is marked confirmed, so the flag 2 run below is expected to post for it
        // alone, and 0100001 gets no ABC-F holding.
        TestDB.exec("update mxed set s_custconfirmflag = '1' where s_account = '0100002'");
        new SBXP400().mainpost(new String[] {"-kndate", "20261204", "-postflag", "2", "-sharecode", "ABC", "-xdate", "20261202",
                "-confdate", "20261204"});
        assertEquals(Arrays.asList("0100002|11|400"), TestDB.column("select concat_ws('|', s_account, s_purpose, s_positiveunit)"
                + " from mcsm where s_sharecode = 'ABC-F'"));
        // The htu row carries type XE, 400 units and an amount of 2000, which is 400 units times
        // the txed price of 5.
        assertEquals(Arrays.asList("0100002|XE|400|2000"), TestDB.column("select concat_ws('|', s_account, s_reftype, s_unit, s_amt)"
                + " from htu"));
        // once confirmed, the entitlements may no longer be reallocated
        assertThrows(Exception.class, () -> new SBXP400().mainpost(new String[] {"-kndate", "20261204", "-postflag", "3",
                "-sharecode", "ABC", "-xdate", "20261202"}));
    }

    /**
     * Two sequences of one series share a single ABC-F holding of 400. The expected result shows
     * it moved once: 400 under purpose 21, not 800, with the purpose 11 row left at zero units and
     * zero amount.
     */
    @Test
    void onTheTradeDateTheNewSharesMoveToTheMotherPurposeForEachSequenceOfTheSeries() throws Exception {
        TestDB.clear("txe", "txed", "mcsm", "mcsd", "htu", "mxed", "tcc2");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        TestDB.exec("insert into txe (s_sharecode, s_xdate, s_closedate) values ('ABC', '2026-12-02', '2026-12-04')");
        for (int seqno = 1; seqno <= 2; seqno++) {
            TestDB.exec("insert into txed (s_sharecode, s_xdate, s_seqno, s_newsharecode, s_xtradedate) values ('ABC', '2026-12-02', ?,"
                    + " 'ABC-F', '2026-12-02')", seqno);
            TestDB.exec("insert into mxed (s_sharecode, s_xdate, s_seqno, s_account, s_purpose) values ('ABC', '2026-12-02', ?,"
                    + " '0100002', '21')", seqno);
        }
        // 400 ABC-F got by exercise under purpose 11
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit,"
                + " s_mavgamt, s_fifoamt) values ('01', 'C2', '0100002', 'ABC-F', '11', 400, 0, 2000, 2000)");
        // The holding's single lot, 400 units at 2000 under purpose 11, matches the mcsm totals
        // exactly, so nothing extra is left to clear.
        TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_indate, s_inno, s_inseqno,"
                + " s_inpurpose, s_inunit, s_inamt, s_inamtmake, s_incost, s_xrdate) values ('01', 'C2', '0100002', 'ABC-F', 'XE',"
                + " '2026-12-02', '00001', 1, '11', 400, 2000, 2000, 2000, '2026-12-02')");

        new SBXP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xetradeflag", "1"});

        assertEquals(Arrays.asList("11|0|0", "21|400|2000"), TestDB.column("select concat_ws('|', s_purpose, s_positiveunit,"
                + " round(s_mavgamt)) from mcsm order by 1"));
        // Every mxed sequence row is expected to be stamped EX in s_exreftype, not only the first.
        assertEquals(Arrays.asList("1|EX", "2|EX"), TestDB.column("select concat_ws('|', s_seqno, s_exreftype) from mxed order by 1"));
    }

    /**
     * Two series, ABC and XYZ, each have their own purpose 11 holding. This shows that each series
     * clears its own leftover amounts.
     */
    @Test
    void onTheTradeDateEachSeriesClearsTheAmountsLeftOnItsOwnEmptiedHoldings() throws Exception {
        TestDB.clear("txe", "txed", "mcsm", "mcsd", "htu", "mxed", "tcc2");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        for (String share : new String[] {"ABC", "XYZ"}) {
            TestDB.exec("insert into txe (s_sharecode, s_xdate, s_closedate) values (?, '2026-12-02', '2026-12-04')", share);
            TestDB.exec("insert into txed (s_sharecode, s_xdate, s_seqno, s_newsharecode, s_xtradedate) values (?, '2026-12-02', 1, ?,"
                    + " '2026-12-02')", share, share + "-F");
            TestDB.exec("insert into mxed (s_sharecode, s_xdate, s_seqno, s_account, s_purpose) values (?, '2026-12-02', 1, '0100002',"
                    + " '21')", share);
            // the holding carries 50 and 60 more than its one lot of 400 at 2000
            TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit,"
                    + " s_mavgamt, s_fifoamt) values ('01', 'C2', '0100002', ?, '11', 400, 0, 2050, 2060)", share + "-F");
            // The lot records only 2000. After the move, purpose 21 is expected to hold 2000 in
            // both the average and the fifo amount, and purpose 11 is expected to drop to zero, so
            // the extra 50 and 60 are gone.
            TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_indate, s_inno, s_inseqno,"
                    + " s_inpurpose, s_inunit, s_inamt, s_inamtmake, s_incost, s_xrdate) values ('01', 'C2', '0100002', ?, 'XE',"
                    + " '2026-12-02', ?, 1, '11', 400, 2000, 2000, 2000, '2026-12-02')", share + "-F", share);
        }

        new SBXP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1", "-xetradeflag", "1"});

        assertEquals(Arrays.asList("ABC-F|11|0|0|0", "ABC-F|21|400|2000|2000", "XYZ-F|11|0|0|0", "XYZ-F|21|400|2000|2000"),
                TestDB.column("select concat_ws('|', s_sharecode, s_purpose, s_positiveunit, round(s_mavgamt), round(s_fifoamt))"
                        + " from mcsm order by 1"));
    }

    /**
     * Flag 5 is expected to delete txe and txed rows that have no partner in the other table. ABC
     * has both and stays. XYZ's two rows fall on different dates, so both go, even though the run
     * names only ABC.
     */
    @Test
    void aRunDropsTheExerciseRowsOfTheDateAndTheNextThatLackTheirOtherHalf() throws Exception {
        TestDB.clear("txe", "txed", "ltxe", "ltxed", "tst", "tcc2");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'W', 'U'), ('XYZ', 2, 'W', 'U')");
        // ABC stands in both tables; XYZ has a txe row on the 2nd and a txed row on the 3rd only
        TestDB.exec("insert into txe (s_sharecode, s_xdate) values ('ABC', '2026-12-02'), ('XYZ', '2026-12-02')");
        TestDB.exec("insert into txed (s_sharecode, s_xdate, s_seqno) values ('ABC', '2026-12-02', 1), ('XYZ', '2026-12-03', 1)");

        new SBXP400().mainpost(new String[] {"-kndate", "20261202", "-postflag", "5", "-sharecode", "ABC", "-xdate", "20261202"});

        assertEquals(Arrays.asList("ABC"), TestDB.column("select s_sharecode from txe"));
        assertEquals(Arrays.asList("ABC"), TestDB.column("select s_sharecode from txed"));
    }
}
