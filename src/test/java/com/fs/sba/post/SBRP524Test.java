/*
 * Checks that SBRP524 posts the par value of shares that move in or out for the -kndate date.
 * Trades in htr due on that date and transfers in jsh posted on it become STOCKIN and STOCKOUT
 * rows in mgld, valued at units times par. mgl then nets those rows per journal type and account.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP524Test {
    /**
     * Every trade row is for C1/K1/A1 on share PTT with a due day of 2. Rows that share a
     * reference are expected to be summed into one posting.
     */
    private static void trade(String reftype, String refdate, String refno, int unit) throws Exception {
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_custacct, s_custcode, s_account, s_trxmktid, s_trxteamid,"
                + " s_trxbranch, s_sharecode, s_xchgmkt, s_purpose, s_unit, s_dueday) values (?, ?, ?, 'C1', 'K1', 'A1', 'M1',"
                + " '0101000000', '01', 'PTT', '1', '01', ?, 2)", reftype, Date.valueOf(refdate), refno, unit);
    }

    @Test
    void postsTheParValueOfSharesThatComeInOrGoOutOnTheDate() throws Exception {
        TestDB.clear("tmst", "tst", "tmst2", "htr", "jsh", "mxrd", "mxr", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // Par 10 prices each unit: B1 is (600 + 400) × 10 = 10000, T1 is 300 × 10 = 3000, and S1
        // is 200 × 10 = 2000.
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 10, '1')");
        TestDB.exec("insert into tst (s_shareid, s_sharecode, s_sharetype) values (1, 'PTT', 'S')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values (1, 'T1')");
        // the units of one trade are summed; the trades of Friday 4 December are due on Tuesday the 8th,
        // that of Monday the 7th on the 9th
        trade("BU", "2026-12-04", "B1", 600);
        trade("BU", "2026-12-04", "B1", 400);
        trade("SE", "2026-12-04", "S1", 200);
        trade("BU", "2026-12-07", "B2", 100);
        // A transfer in whose post date is the run date, so it is expected among the STOCKIN rows.
        TestDB.exec("insert into jsh (s_reftype, s_refdate, s_refno, s_ppostdate, s_incustacct, s_incustcode, s_inaccount,"
                + " s_insharecode, s_inpurpose, s_outpurpose, s_trxbranch, s_unit) values ('TI', ?, 'T1', ?, 'C1', 'K1', 'A1', 'PTT',"
                + " '01', '01', '01', 300)", Date.valueOf("2026-12-08"), Date.valueOf("2026-12-08"));
        TestDB.tglc("HTJS", "STOCKIN", "D", "J1", "1500");
        TestDB.tglc("HTJS", "STOCKOUT", "C", "J1", "1600");

        new SBRP524().mainpost(new String[] {"-kndate", "20261208"});

        assertEquals(Arrays.asList("STOCKIN D 10000 B1", "STOCKIN D 3000 T1", "STOCKOUT C 2000 S1"),
                TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno from mgld"
                        + " where s_sharecode = 'PTT' and s_custtype = '1' and s_teamid = '0101000000' order by 1"));
        // The 1500 debit adds the two incoming amounts, 10000 + 3000. B2 falls due on the 9th and
        // is absent from both lists.
        assertEquals(Arrays.asList("J1 1500 D 13000", "J1 1600 C 2000"), TestDB.column(
                "select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt from mgl order by 1"));
    }
}
