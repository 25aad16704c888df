/*
 * Checks SBRP501.mainpost, which is expected to turn the htr trades of one date into mgld lines,
 * one line for each tglc command that matches the trade's master table, and then sum those lines
 * into mgl by account and side. Both tests use the same seed, and its suffix is appended to every
 * command, so with -glday 1 the test confirms that the commands ending in 3 are the ones used on
 * the date the trades fall due.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP501Test {
    /** A buy and a sell of 2026-12-01 (due in 2 bank days) and a buy of the day before; tglc rows with the command. */
    private static void seed(String suffix) throws Exception {
        // Every table the post reads or writes is cleared, so the results hold only the rows
        // seeded here.
        TestDB.clear("htr", "tacc", "tcust", "tcustinfo", "tst", "tmst", "tmst2", "tglc", "tcsh", "mgl", "mgld");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('C001A', 'A', 'C001', 'I')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C001', 'I')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_subledger, s_settleid) values ('C001', 'L1', 'S')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype) values ('PTT', '1', 'S')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values ('1', '1')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values ('1', 'T')");
        String htr = "insert into htr (s_refdate, s_reftype, s_refno, s_account, s_custacct, s_custcode, s_sharecode,"
                + " s_unit, s_price, s_amt, s_commsub, s_commbroker, s_vatsub, s_vatbroker, s_trxbranch, s_trxmktid,"
                + " s_trxteamid, s_xchgmkt, s_dueday) values (?, ?, ?, 'C001A', 'A', 'C001', 'PTT', ?, 5, ?, 4, 1, 0.28, 0.07,"
                + " '01', 'M1', '0101000000', '1', 2)";
        // The buy amount 505.35 and the sell amount 195 are what the 1100 lines carry, while
        // commission 4 + 1 = 5 is what each trade's COM line carries, with the vat left out.
        TestDB.exec(htr, Date.valueOf("2026-12-01"), "BU", "R1", 100, 505.35);
        TestDB.exec(htr, Date.valueOf("2026-12-01"), "SE", "R2", 40, 195.0);
        // Dated the day before, so the expectations of both tests leave it out.
        TestDB.exec(htr, Date.valueOf("2026-11-30"), "BU", "R0", 10, 50);
        String tglc = "insert into tglc (s_mastertbl, s_command, s_debitcredit, s_glaccount, s_custbranch, s_settleid,"
                + " s_journaltype, s_sign, s_glbranch, s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5,"
                + " s_glsubtype, s_custtype, s_custacct, s_custcode, s_mktid, s_teamid, s_subledger, s_sharetype, s_xchgmkt)"
                + " values (?, ?, ?, ?, ?, ?, ?, '+', '00', ' ', ' ', ' ', ' ', ' ', 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X')";
        // An 'X' in a match column lets the row apply to any trade: BUAMT posts for branch 01 this
        // way, while SECOM and BUCOMVAT name a branch outright.
        TestDB.exec(tglc, "HTRB", "BUAMT" + suffix, "D", "1100", "X", "X", "JV");
        TestDB.exec(tglc, "HTRB", "BUCOMVAT" + suffix, "C", "2100", "02", "T", "JB");
        TestDB.exec(tglc, "HTRS", "SEAMT" + suffix, "C", "1100", "X", "X", "JV");
        TestDB.exec(tglc, "HTRB", "BUCOM" + suffix, "C", "4100", "X", "X", "JV");
        TestDB.exec(tglc, "HTRS", "SECOM" + suffix, "C", "4100", "01", "T", "JV");
    }

    @Test
    void postsTheDatesTradesByTheirCommandsIntoMglAndMgld() throws Exception {
        seed("");

        new SBRP501().mainpost(new String[] {"-kndate", "20261201"});

        // the sell offsets the buy on 1100, each trade adds its commission to 4100 of the same journal type;
        // BUCOMVAT is for branch 02 only
        assertEquals(Arrays.asList("1100|D|310.35", "4100|C|10"), TestDB.column(
                "select s_glaccount || '|' || s_debit_credit || '|' || s_amt from mgl order by s_glaccount"));
        // mgld keeps one line per trade and command, carrying the trade's refno and HTRB or HTRS,
        // the master table of its side.
        assertEquals(Arrays.asList("BUAMT|1100|D|505.35|R1|HTRB", "BUCOM|4100|C|5|R1|HTRB", "SEAMT|1100|C|195|R2|HTRS", "SECOM|4100|C|5|R2|HTRS"),
                TestDB.column("select s_command || '|' || s_glaccount || '|' || s_debit_credit || '|' || s_amt || '|'"
                        + " || s_refno || '|' || s_mastertbl from mgld order by s_command"));
    }

    @Test
    void gldayPostsTheTradesDueOnTheDateByTheCommandsEndingIn3() throws Exception {
        seed("3");

        // 2026-12-03 is 2 days after the trades of 2026-12-01, which matches their s_dueday of 2;
        // the s_datadate expected below is this run date, not the trade date.
        new SBRP501().mainpost(new String[] {"-kndate", "20261203", "-glday", "1"});

        assertEquals(Arrays.asList("BUAMT3|R1|2026-12-03", "BUCOM3|R1|2026-12-03", "SEAMT3|R2|2026-12-03", "SECOM3|R2|2026-12-03"),
                TestDB.column("select s_command || '|' || s_refno || '|' || s_datadate from mgld order by s_command"));
    }
}
