/*
 * Checks that posting SBSP150 for a date moves each buy lot falling due that day out of its
 * purpose and into another, and carries its linked books with it. Each test empties the tables
 * through clear, seeds lots through lot and a few related rows, and runs mainpost with -kndate. It
 * then reads the tables back as joined strings, so one assertEquals checks every row in order. The
 * STOCK and SBL settings passed to clear change which lots move and where they go.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBSP150Test {
    /**
     * KNDATE is both the date handed to mainpost and every lot's due date, so all seeded lots fall
     * due on the run; INDATE, a few days earlier, is their buy date and the date of their trade
     * rows.
     */
    private static final Date KNDATE = Date.valueOf("2026-12-01");
    private static final Date INDATE = Date.valueOf("2026-11-27");

    /**
     * Empties every table the posting reads or writes and puts back the CENTER POSTCS row. It then
     * adds the settings as category, name, value triples; a count that is not a multiple of three
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void clear(String... settings) throws Exception {
        TestDB.clear("tcc2", "mcsd", "mcsm", "htu", "htr", "txd", "mxd", "txm", "txo", "txr");
        TestDB.exec("insert into tcc2 values ('CENTER', 'POSTCS', '1')");
        for (int i = 0; i < settings.length; i += 3) {
            TestDB.exec("insert into tcc2 values (?, ?, ?)", settings[i], settings[i + 1], settings[i + 2]);
        }
    }

    /**
     * Adds one buy lot of sequence 1 under fixed customer, account and share keys, with its
     * amount, cost and made amount all equal to amt; lot("00002", "01", 50, 600) is thus 50 units
     * worth 600.
     */
    private static void lot(String inno, String purpose, int unit, int amt) throws Exception {
        TestDB.exec("insert into mcsd (s_custacct, s_custcode, s_account, s_sharecode, s_intype, s_indate, s_inno,"
                + " s_inseqno, s_inpurpose, s_duedate, s_inunit, s_inamt, s_incost, s_inamtmake)"
                + " values ('CA1', 'C1', 'A1', 'PTT', 'BU', ?, ?, 1, ?, ?, ?, ?, ?, ?)",
                INDATE, inno, purpose, KNDATE, unit, amt, amt, amt);
    }

    @Test
    void movesBuyLotsDueToTheSettledPurposeWithTheirBooksHistoryAndXUnits() throws Exception {
        clear("STOCK", "PPBUY", "01");
        lot("00001", "01", 100, 1000);
        lot("00002", "01", 50, 600);
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                + " s_negativeunit, s_mavgamt, s_fifoamt) values ('CA1', 'C1', 'A1', 'PTT', '01', 150, 0, 1600, 1600)");
        // the group flag M of the trade sends its lot to purpose 47
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_refgrpflag) values ('BU', ?, '00002', 'M')", INDATE);
        // This history row of lot 00001 has no post date, so the s_postdate filter of the history
        // check below leaves it out and sees only rows the run writes.
        TestDB.exec("insert into htu (s_reftype, s_refdate, s_refno, s_price) values ('BU', ?, '00001', 10)", INDATE);
        Date xdate = Date.valueOf("2026-11-30");
        // The x-date falls before the posting date and its close date after it, so the x-date row
        // of purpose 01 has to follow the lots.
        TestDB.exec("insert into txd (s_sharecode, s_xdate, s_closedate) values ('PTT', ?, ?)", xdate, Date.valueOf("2026-12-05"));
        TestDB.exec("insert into mxd (s_account, s_sharecode, s_xdate, s_purpose, s_custunitbfxd, s_custunitconfirm,"
                + " s_compunitbfxd, s_compunitconfirm) values ('A1', 'PTT', ?, '01', 150, 150, 0, 0)", xdate);

        new SBSP150().mainpost(new String[] {"-kndate", "20261201"});

        // concat_ws skips nulls, so coalesce keeps empty fields in place. Each closed lot keeps
        // its purpose, gets the posting date as maturity, type BD and out purpose 01, and its new
        // row carries only number and purpose, as in "00002:47::::".
        assertEquals(Arrays.asList("00001:01:2026-12-01:BD:01:100", "00001:02::::", "00002:01:2026-12-01:BD:01:50", "00002:47::::"),
                TestDB.column("select concat_ws(':', s_inno, s_inpurpose, coalesce(s_matdate::text, ''), coalesce(s_outtype, ''),"
                        + " coalesce(s_outpurpose, ''), coalesce(s_outunit::text, '')) from mcsd order by s_inno, s_inpurpose"));
        // The book of purpose 01 falls from 150 units worth 1600 to nothing, while 02 takes lot
        // 00001's 100 units worth 1000 and 47 takes lot 00002's 50 units worth 600.
        assertEquals(Arrays.asList("01:0:0", "02:100:1000", "47:50:600"),
                TestDB.column("select concat_ws(':', s_purpose, s_positiveunit, round(s_mavgamt)) from mcsm order by s_purpose"));
        // Lot by lot in sequence order, an out row BD01 with inflag 0 comes before the in row BU
        // of the new purpose with inflag 1, each for the lot's full units.
        assertEquals(Arrays.asList("BD01:0:100", "BU02:1:100", "BD01:0:50", "BU47:1:50"),
                TestDB.column("select concat(s_reftype, s_purpose, ':', s_inflag, ':', s_unit) from htu where s_postdate = ? order by s_seqno", KNDATE));
        // The 150 confirmed customer units of the x-date split the same way: 0 stay in 01, 100 go
        // to 02 and 50 to 47.
        assertEquals(Arrays.asList("01:0", "02:100", "47:50"),
                TestDB.column("select s_purpose || ':' || s_custunitconfirm from mxd order by s_purpose"));
    }

    @Test
    void aLotOpeningTheBookOfItsNewPurposeRecordsThatBookAsEmptyBefore() throws Exception {
        clear("STOCK", "PPBUY", "01");
        lot("00001", "01", 100, 1000);
        TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                + " s_negativeunit, s_mavgamt, s_fifoamt) values ('CA1', 'C1', 'A1', 'PTT', '01', 100, 0, 1000, 1000)");

        new SBSP150().mainpost(new String[] {"-kndate", "20261201"});

        // The before-values read 100 units and 1000 for the book of 01 that the lot leaves, but 0
        // and 0 for the book of 02, which had no row until this lot opened it.
        assertEquals(Arrays.asList("BD01:100:1000", "BU02:0:0"), TestDB.column("select concat(s_reftype, s_purpose, ':',"
                + " s_bfpositiveunit, ':', round(s_bfmavgamt)) from htu where s_postdate = ? order by s_seqno", KNDATE));
    }

    @Test
    void clearsSaleLotsOnlyWhenKeptBeforeDueAndCoverLotsOnlyWithSecuritiesLending() throws Exception {
        // With KEEPSEBEFDUE 1, USESBL 0 and no PPBUY row, the purpose 43 lot closes with type SD
        // and no new row, while the purpose 40 lot stays open with no out type.
        clear("STOCK", "KEEPSEBEFDUE", "1", "SBL", "USESBL", "0");
        lot("00011", "43", 10, 100);
        lot("00012", "40", 20, 200);

        new SBSP150().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("00011:43:SD", "00012:40:"), TestDB.column(
                "select concat_ws(':', s_inno, s_inpurpose, coalesce(s_outtype, '')) from mcsd order by s_inno"));
    }

    @Test
    void closesCoverLotsUnderTheirOwnPurposeWithSecuritiesLending() throws Exception {
        clear("SBL", "USESBL", "1");
        lot("00021", "40", 20, 200);
        lot("00022", "38", 30, 300);

        new SBSP150().mainpost(new String[] {"-kndate", "20261201"});

        // PostgreSQL sorts nulls last in ascending order, so each lot's BD row comes before its
        // new row: the purpose 40 lot closes into 40 and reopens as 22, and the purpose 38 lot
        // closes into 38 and reopens as 25.
        assertEquals(Arrays.asList("00021:40:BD:40", "00021:22::", "00022:38:BD:38", "00022:25::"), TestDB.column(
                "select concat_ws(':', s_inno, s_inpurpose, coalesce(s_outtype, ''), coalesce(s_outpurpose, ''))"
                        + " from mcsd order by s_inno, s_outtype"));
    }
}
