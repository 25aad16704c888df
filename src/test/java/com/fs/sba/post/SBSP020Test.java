/*
 * Tests how SBSP020 posts the share movements in jsh for 2026-12-01 with -postflag 0. movement
 * writes one jsh row for share PTT under purpose 02 from an in side and an out side. seed fills
 * the configuration, share, account, customer, matching and corporate-action tables, and it must
 * be called before any movement because it clears jsh. The tests then read the matched rows in
 * mcsd, the totals in mcsm, the history in htu, the certificates in mps, and the XS or XD rows
 * whose window spans the run date.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBSP020Test {
    private static final Date KNDATE = Date.valueOf("2026-12-01");
    /**
     * The X date is the day before the run date, and the seeded close date 2026-12-05 lies after
     * it, so every movement here falls inside the event's window.
     */
    private static final Date XDATE = Date.valueOf("2026-11-30");

    /**
     * Each side lists customer type, customer account, customer code and account, in the order
     * movement binds them into the in and out columns.
     */
    private static final String[] CUSTOMER = {"1", "CA1", "C1", "A1"};
    private static final String[] COMPANY = {"4", "CO", "9999", "A9"};

    /**
     * The amount is unit × avgprice; for example, 100 units at 10 give 1000. confirmflag fills
     * both confirm flags, and xcloseflag may be null.
     */
    private static void movement(String reftype, String refno, String txtype, String time, String xcloseflag,
            String confirmflag, String[] in, String[] out, int unit, int avgprice) throws Exception {
        TestDB.exec("insert into jsh (s_reftype, s_refdate, s_refno, s_txtype, s_incusttype, s_incustacct, s_incustcode,"
                + " s_inaccount, s_insharecode, s_inpurpose, s_indmatchflag, s_outcusttype, s_outcustacct, s_outcustcode,"
                + " s_outaccount, s_outsharecode, s_outpurpose, s_outdmatchflag, s_unit, s_amt, s_avgprice, s_userbranch,"
                + " s_userid, s_lconfirmflag, s_pconfirmflag, s_editdate, s_edittime, s_xcloseflag)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, 'PTT', '02', '0', ?, ?, ?, ?, 'PTT', '02', '0',"
                + " ?, ?, ?, '00', 'u1', ?, ?, ?, cast(? as time), ?)",
                reftype, KNDATE, refno, txtype, in[0], in[1], in[2], in[3], out[0], out[1], out[2], out[3], unit,
                unit * avgprice, avgprice, confirmflag, confirmflag, KNDATE, time, xcloseflag);
    }

    private static void seed() throws Exception {
        TestDB.clear("tcc2", "jsh", "mcsd", "mcsm", "htu", "tcustconfig", "tst", "tmst", "tacc", "taccstatus", "tcust",
                "tsm", "trefermatch", "jps", "mps", "txs", "txsd", "mxs", "mxsd", "txd", "txr", "txe", "txz", "txm", "txo");
        // AUTOAVGCOST starts at '1'; the cost test switches it to '0'.
        TestDB.exec("insert into tcc2 values ('CENTER', 'DATEMATCHFLAG', '0'), ('STOCK', 'AUTOAVGCOST', '1')");
        TestDB.exec("insert into tcustconfig (s_custcode, s_category, s_configname, s_colval)"
                + " values ('C1', 'EQUITYTRADE', 'VATFLAG', '1'), ('9999', 'EQUITYTRADE', 'VATFLAG', '1')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_board, s_sharetype) values ('PTT', 1, 'M', 'S')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt, s_par) values (1, '1', 1)");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('A1', 'CA1', 'C1'), ('A9', 'CO', '9999')");
        TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_sharematchflag, s_custacct, s_custcode)"
                + " values ('A1', '1', '1', 'CA1', 'C1'), ('A9', '1', '1', 'CO', '9999')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype, s_sharenetflag) values ('C1', '1', '0'), ('9999', '4', '0')");
        TestDB.exec("insert into tsm (s_type, s_sharecode, s_effdate, s_enddate, s_margrate)"
                + " values ('MR', '000SET', '2000-01-01', '2099-12-31', 50)");
        // a transfer out of purpose 02 cuts the deposits of purpose 02
        TestDB.exec("insert into trefermatch values ('C', 'TC', '02', '9', '0', '0', 'DE', '02')");
        TestDB.exec("insert into txs (s_sharecode, s_xdate, s_closedate, s_xsonxr) values ('PTT', ?, '2026-12-05', '0')", XDATE);
        // The XS series gives 2 new shares for 1 old, the ratio behind the expected new units.
        TestDB.exec("insert into txsd (s_sharecode, s_xdate, s_seqno, s_old, s_new, s_roundup, s_roundupflag)"
                + " values ('PTT', ?, 1, 1, 2, 0, '0')", XDATE);
        // A1 holds 100 units before the XS under both purpose 02 and 00, the two purposes the
        // transfer is expected to touch.
        for (String purpose : new String[] {"02", "00"}) {
            TestDB.exec("insert into mxs (s_account, s_custtype, s_custacct, s_custcode, s_sharecode, s_purpose, s_xdate,"
                    + " s_custunitbfxs, s_custunitdep, s_custunitwd, s_compunitbfxs, s_compunitdep, s_compunitwd)"
                    + " values ('A1', '1', 'CA1', 'C1', 'PTT', ?, ?, 100, 0, 0, 0, 0, 0)", purpose, XDATE);
        }
    }

    @Test
    void postsConfirmedMovementsIntoLotsBooksHistoryAndTheOpenXEvent() throws Exception {
        seed();
        // The rows are inserted out of time order: the 11:00 transfer comes before the 10:00
        // deposit, yet the deposit is expected to be matched first.
        movement("TC", "00002", "C", "11:00", "1", "1", COMPANY, CUSTOMER, 40, 12);
        movement("DE", "00001", "D", "10:00", null, "1", CUSTOMER, COMPANY, 100, 10);
        // This transfer's confirm flag is '0', so it stays unposted; that is why mainpost reports
        // 2 rows.
        movement("TC", "00003", "C", "12:00", "1", "0", COMPANY, CUSTOMER, 10, 12);

        int rows = new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(2, rows);
        assertEquals(Arrays.asList("00001:2026-12-01:1", "00002:2026-12-01:1", "00003::0"), TestDB.column(
                "select concat_ws(':', s_refno, coalesce(s_lpostdate::text, ''), s_lconfirmflag) from jsh order by s_refno"));
        // C1's deposit of 100 is split into a part of 40 matched by the transfer and an open part
        // of 60, while 9999 gets the 40 as a new entry.
        assertEquals(Arrays.asList("C1:DE1:100:TC:40", "C1:DE2:60::0", "9999:TC1:40::0"), TestDB.column(
                "select concat_ws(':', s_custcode, s_intype || s_inseqno, s_inunit, coalesce(s_outtype, ''), s_matunit)"
                        + " from mcsd order by s_custcode desc, s_inseqno"));
        // The averages follow the unit prices: C1 has 60 × 10 = 600 and 9999 has 40 × 12 = 480.
        assertEquals(Arrays.asList("C1:60:600", "9999:40:480"), TestDB.column(
                "select concat_ws(':', s_custcode, s_positiveunit - s_negativeunit, round(s_mavgamt)) from mcsm order by s_custcode desc"));
        assertEquals(Arrays.asList("DE:C1:1:100", "TC:C1:0:40", "TC:9999:1:40"), TestDB.column(
                "select concat_ws(':', s_reftype, s_custcode, s_inflag, s_unit) from htu order by s_seqno"));
        // the transfer lies in the XS window: out of C1's 100 units, into 9999, under its purpose and 00;
        // the new shares are two for one
        assertEquals(Arrays.asList("9999:00:40:0", "9999:02:40:0", "C1:00:0:40", "C1:02:0:40"), TestDB.column(
                "select concat_ws(':', s_custcode, s_purpose, s_custunitdep + s_compunitdep, s_custunitwd + s_compunitwd)"
                        + " from mxs order by s_custcode, s_purpose"));
        // The new shares double each side's units: 9999 has 40 × 2 = 80, and C1 has (100 − 40) × 2
        // = 120.
        assertEquals(Arrays.asList("9999:00:80", "9999:02:80", "C1:00:120", "C1:02:120"), TestDB.column(
                "select concat_ws(':', m.s_custcode, d.s_purpose, d.s_custunitnew + d.s_compunitnew) from mxsd d"
                        + " join mxs m on m.s_account = d.s_account and m.s_purpose = d.s_purpose order by 1"));
    }

    @Test
    void aTransferInTheXsWindowOfASeriesWithNoOldRatioGivesNoNewShares() throws Exception {
        seed();
        // With an old ratio of 0, every new-share total is expected to be 0 rather than the run
        // failing.
        TestDB.exec("update txsd set s_old = 0");
        movement("DE", "00001", "D", "10:00", null, "1", CUSTOMER, COMPANY, 100, 10);
        movement("TC", "00002", "C", "11:00", "1", "1", COMPANY, CUSTOMER, 40, 12);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("9999:00:0", "9999:02:0", "C1:00:0", "C1:02:0"), TestDB.column(
                "select concat_ws(':', m.s_custcode, d.s_purpose, d.s_custunitnew + d.s_compunitnew) from mxsd d"
                        + " join mxs m on m.s_account = d.s_account and m.s_purpose = d.s_purpose order by 1"));
    }

    @Test
    void aDirectMatchStopsOnceTheTransferIsMatchedAndLeavesTheNextNamedLotOpen() throws Exception {
        seed();
        movement("DE", "00001", "D", "10:00", null, "1", CUSTOMER, COMPANY, 20, 10);
        movement("DE", "00002", "D", "10:30", null, "1", CUSTOMER, COMPANY, 20, 12);
        // The transfer of 20 asks for a direct match, and jsm names both deposits of 20 in order.
        // The first is expected to take all 20 and the second to stay open.
        movement("TC", "00003", "C", "11:00", null, "1", COMPANY, CUSTOMER, 20, 12);
        TestDB.exec("update jsh set s_outdmatchflag = '1' where s_refno = '00003'");
        // the transfer names both deposits, and the first alone covers it
        TestDB.exec("insert into jsm (s_reftype, s_refdate, s_refno, s_contraflag, s_seqno, s_matreftype, s_matrefdate, s_matrefno,"
                + " s_matunit) values ('TC', ?, '00003', '1', 1, 'DE', ?, '00001', 20), ('TC', ?, '00003', '1', 2, 'DE', ?, '00002', 20)",
                KNDATE, KNDATE, KNDATE, KNDATE);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("DE00001:1:TC:20", "DE00002:1::0"), TestDB.column(
                "select concat_ws(':', s_intype || s_inno, s_inseqno, coalesce(s_outtype, ''), s_matunit) from mcsd"
                        + " where s_custcode = 'C1' order by s_inno, s_inseqno"));
    }

    @Test
    void aTransferCarryingTheCostOfItsLotsUpdatesEachMatchedLotOnce() throws Exception {
        seed();
        // With automatic average cost off, the transfer carries the cost of the lots it matches.
        TestDB.exec("update tcc2 set s_colval = '0' where s_colname = 'AUTOAVGCOST'");
        movement("DE", "00001", "D", "10:00", null, "1", CUSTOMER, COMPANY, 100, 10);
        movement("DE", "00002", "D", "10:30", null, "1", CUSTOMER, COMPANY, 50, 12);
        // The transfer amount is 120 × 12 = 1440, prorated by matched units: 1440 × 100/120 = 1200
        // for DN00001 and 1440 × 20/120 = 240 for the 20 taken from DE00002, whose other 30 stay
        // open as a second part.
        movement("TC", "00003", "C", "11:00", null, "1", COMPANY, CUSTOMER, 120, 12);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        // the out cost of a lot is its matched cost over the transfer's 120 units
        assertEquals(Arrays.asList("DE00001:1:TC1:100:1200", "DE00002:1:TC2:20:240", "DE00002:2:0:0"), TestDB.column(
                "select concat_ws(':', s_intype || s_inno, s_inseqno, s_outtype || s_outseqno, s_matunit, round(s_outcost))"
                        + " from mcsd where s_custcode = 'C1' order by s_inno, s_inseqno"));
        // 9999's amount is the cost of the lots at their deposit prices, 100 × 10 + 20 × 12 =
        // 1240, not the 1440 of the transfer.
        assertEquals(Arrays.asList("9999:120:1240"), TestDB.column(
                "select concat_ws(':', s_custcode, s_positiveunit, round(s_mavgamt)) from mcsm where s_custcode = '9999'"));
    }

    @Test
    void aTransferInTheXdWindowLeavesTheSideThatTheCustomersXNameGives() throws Exception {
        seed();
        // The XS tables are cleared, so this test runs against an XD event with the same X date
        // and close date.
        TestDB.clear("txs", "txsd", "mxs", "mxd", "tcax");
        TestDB.exec("insert into txd (s_sharecode, s_xdate, s_closedate, s_payrate, s_boi, s_xdonxr) values ('PTT', ?, '2026-12-05', 1, 0, '0')", XDATE);
        // A1 holds 100 units on both the customer side and the company side before the XD, under
        // purposes 02 and 00.
        for (String purpose : new String[] {"02", "00"}) {
            TestDB.exec("insert into mxd (s_account, s_custtype, s_custacct, s_custcode, s_sharecode, s_purpose, s_xdate,"
                    + " s_custunitbfxd, s_custunitdep, s_custunitwd, s_compunitbfxd, s_compunitdep, s_compunitwd)"
                    + " values ('A1', '1', 'CA1', 'C1', 'PTT', ?, ?, 100, 0, 0, 100, 0, 0)", purpose, XDATE);
        }
        // C1 takes its dividends in its own name, so its units leave the customer side
        TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname) values ('CA1', 'C1', '1', 'M', 'XD', '1')");
        movement("DE", "00001", "D", "10:00", null, "1", CUSTOMER, COMPANY, 100, 10);
        // Unlike the XS tests, this transfer's close flag is '2'; the 40 units are expected to
        // leave only the customer side.
        movement("TC", "00002", "C", "11:00", "2", "1", COMPANY, CUSTOMER, 40, 12);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("00:40:0", "02:40:0"), TestDB.column(
                "select concat_ws(':', s_purpose, s_custunitwd, s_compunitwd) from mxd where s_custcode = 'C1' order by s_purpose"));
    }

    @Test
    void depositsAndWithdrawsTheCertificatesOfAMovementAndDropsTheHeldStockOfAWithdrawal() throws Exception {
        seed();
        // This adds the matching rule for WD under purpose 02, so the withdrawal can draw on
        // deposits of purpose 02.
        TestDB.exec("insert into trefermatch values ('C', 'WD', '02', '9', '0', '0', 'DE', '02')");
        movement("DE", "00004", "A", "13:00", null, "1", CUSTOMER, COMPANY, 20, 10);
        movement("WD", "00005", "B", "14:00", null, "1", COMPANY, CUSTOMER, 10, 10);
        String jps = "insert into jps (s_reftype, s_refdate, s_refno, s_certno, s_unit, s_useunit, s_sheetnum)"
                + " values (?, ?, ?, 'C0100', ?, ?, ?)";
        // The deposit holds 20 units on 2 sheets starting at C0100; each sheet is expected as its
        // own certificate of 10, numbered C0100 and C0101.
        TestDB.exec(jps, "DE", KNDATE, "00004", 20, 20, 2);
        // The withdrawal uses one sheet of 10, so it is expected to close C0100 and leave C0101
        // open.
        TestDB.exec(jps, "WD", KNDATE, "00005", 10, 10, 1);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        // two sheets of 10 are deposited; the withdrawal closes the first
        assertEquals(Arrays.asList("C0100:10:WD00005", "C0101:10:"), TestDB.column(
                "select concat_ws(':', s_certno, round(s_unit), concat(s_wdreftype, s_wdrefno)) from mps order by s_certno"));
        assertEquals(Arrays.asList(KNDATE, KNDATE), TestDB.column("select s_postdate from jps"));
        // The deposit is split into 10 matched by the withdrawal and 10 still open, which is also
        // the 10 left in mcsm.
        assertEquals(Arrays.asList("DE1:20:WD:10", "DE2:10::0"), TestDB.column(
                "select concat_ws(':', s_intype || s_inseqno, s_inunit, coalesce(s_outtype, ''), s_matunit) from mcsd order by s_inseqno"));
        assertEquals(Arrays.asList("02:10"), TestDB.column("select s_purpose || ':' || s_positiveunit from mcsm"));
    }

    @Test
    void aWithdrawalOverTwoSheetsClosesBothCertificatesAndPostsItsLine() throws Exception {
        seed();
        TestDB.exec("insert into trefermatch values ('C', 'WD', '02', '9', '0', '0', 'DE', '02')");
        movement("DE", "00004", "A", "13:00", null, "1", CUSTOMER, COMPANY, 20, 10);
        movement("WD", "00005", "B", "14:00", null, "1", COMPANY, CUSTOMER, 20, 10);
        // Both rows use 20 units on 2 sheets from C0100, so the withdrawal is expected to close
        // both certificates of 10.
        String jps = "insert into jps (s_reftype, s_refdate, s_refno, s_certno, s_unit, s_useunit, s_sheetnum)"
                + " values (?, ?, ?, 'C0100', 20, 20, 2)";
        TestDB.exec(jps, "DE", KNDATE, "00004");
        TestDB.exec(jps, "WD", KNDATE, "00005");

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("C0100:10:WD00005", "C0101:10:WD00005"), TestDB.column(
                "select concat_ws(':', s_certno, round(s_wdunit), concat(s_wdreftype, s_wdrefno)) from mps order by s_certno"));
        assertEquals(Arrays.asList(KNDATE, KNDATE), TestDB.column("select s_postdate from jps"));
    }

    @Test
    void aDirectMatchOfADepositStopsOnceItIsMatchedAndLeavesTheNextNamedShortOpen() throws Exception {
        seed();
        // C1 is short 40 on two withdrawals; the deposit names both, and the first alone covers it
        for (String outno : new String[] {"00001", "00002"}) {
            // Each withdrawal is an unmatched entry of 20 units at 200 with no in side, and
            // together they make C1 short by 40.
            TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_outtype, s_outdate, s_outno, s_outseqno,"
                    + " s_outpurpose, s_outunit, s_outamt, s_outamtmake, s_outcost, s_outcommbroker, s_outcommsub, s_outvatbroker,"
                    + " s_outvatsub, s_outduty) values ('CA1', 'C1', 'A1', 'PTT', 'WD', ?, ?, 1, '02', 20, 200, 200, 200, 0, 0, 0, 0, 0)",
                    KNDATE, outno);
        }
        // The summary matches those shorts: 0 positive and 40 negative units under purpose 02.
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit, s_negativeunit,"
                + " s_mavgamt, s_fifoamt) values ('CA1', 'C1', 'A1', 'PTT', '02', 0, 40, 0, 0)");
        movement("DE", "00003", "D", "11:00", null, "1", CUSTOMER, COMPANY, 20, 10);
        TestDB.exec("update jsh set s_indmatchflag = '1' where s_refno = '00003'");
        // Contra flag '0' with the deposit as the referencing row; the expected rows show WD00001
        // matched for 20 and WD00002 with no deposit and 0 matched.
        TestDB.exec("insert into jsm (s_reftype, s_refdate, s_refno, s_contraflag, s_seqno, s_matreftype, s_matrefdate, s_matrefno,"
                + " s_matunit) values ('DE', ?, '00003', '0', 1, 'WD', ?, '00001', 20), ('DE', ?, '00003', '0', 2, 'WD', ?, '00002', 20)",
                KNDATE, KNDATE, KNDATE, KNDATE);

        new SBSP020().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("DE00003:WD00001:20", ":WD00002:0"), TestDB.column(
                "select concat_ws(':', coalesce(s_intype || s_inno, ''), s_outtype || s_outno, coalesce(s_matunit, 0)) from mcsd"
                        + " where s_custcode = 'C1' order by s_outno"));
    }
}
