/*
 * Tests how SBRP780 builds DN notes from stored jbl28 charge rows. For each account and in date of
 * the run date it expects one jcdm head under the next number from trn, plus one jcdd line per
 * charge row, and it expects the used rows to be stamped with gendndate. The -flag argument
 * selects the run: 1 posts the date, 3 rewrites one account's note after logging the old one to
 * ljcdd and ljcdm, and 2 adds a TSD charge line from the tcc2, tir, tsp and tct settings.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP780Test {
    @BeforeEach
    void clear() throws Exception {
        TestDB.clear("jbl28", "jcdd", "jcdm", "ljcdd", "ljcdm", "trn", "tcc2", "tct", "tir", "tsp");
    }

    /**
     * Every row is a BU reference of 2026-11-20 with charge day 3 and cost 2000; inunit fills both
     * unit and inunit, so it appears twice in the arguments. The cast turns the text into a date.
     */
    private static void jbl28(String account, String custcode, String custtype, String indate, String refno, String sharecode,
            int inunit, int chargeamt) throws Exception {
        TestDB.exec("insert into jbl28 (account, custacct, custcode, custtype, statusflag, printflag, delflag, chargeamt, chargeday,"
                + " indate, reftype, refdate, refno, sharecode, tradedate, unit, inunit, cost, xchgmkt, trxbranch, trxmktid,"
                + " trxsettleid, trxteamid) values (?, '01', ?, ?, 'C', '1', '0', ?, 3, cast(? as date), 'BU', '2026-11-20', ?, ?,"
                + " '2026-11-20', ?, ?, 2000, '1', '01', 'M1', 'S1', 'T1')",
                account, custcode, custtype, chargeamt, indate, refno, sharecode, inunit, inunit);
    }

    @Test
    void writesOneDnOfTheStoredChargesForEachAccountAndInDate() throws Exception {
        jbl28("A1", "C1", "1", "2026-12-01", "R1", "ABC", 100, 150);
        jbl28("A1", "C1", "1", "2026-12-01", "R2", "XYZ", 100, 50);
        jbl28("A2", "C2", "1", "2026-12-01", "R3", "ABC", 100, 70);
        // R4's in date is not the run date, so it gets no DN, and its gendndate stays null, which
        // concat_ws leaves out, giving "R4".
        jbl28("A3", "C3", "1", "2026-11-30", "R4", "ABC", 100, 90);
        // The last run number is 00041, so A1 and A2 are expected to get 00042 and 00043, and trn
        // ends at 00043.
        TestDB.exec("insert into trn (runtype, effdate, branch, runno) values ('DN', '2026-12-01', '00', '00041')");

        new SBRP780().mainpost(new String[] {"-kndate", "20261201", "-flag", "1"});

        assertEquals(Arrays.asList("00042 1 A1 BU R1 ABC 150 20 2026-12-01 1 01", "00042 2 A1 BU R2 XYZ 50 20 2026-12-01 1 01",
                "00043 1 A2 BU R3 ABC 70 20 2026-12-01 1 01"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_cdseqno, s_account, s_reftype, s_refno, s_sharecode, s_amt, s_price,"
                        + " s_duedate, s_xchgmkt, s_trxbranch) from jcdd where s_cdreftype = 'DN' and s_cdrefdate = '2026-12-01'"
                        + " order by 1"));
        // A1's head adds its two lines, 150 + 50 = 200, and its remaining amount starts equal to
        // that.
        assertEquals(Arrays.asList("00042 A1 01 C1 200 200 06 T1", "00043 A2 01 C2 70 70 06 T1"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_account, s_custacct, s_custcode, s_amt, s_remainamt, s_paytype,"
                        + " s_trxteamid) from jcdm where s_cdreftype = 'DN' and s_cdrefdate = '2026-12-01' order by 1"));
        assertEquals(Arrays.asList("R1 2026-12-01", "R2 2026-12-01", "R3 2026-12-01", "R4"),
                TestDB.column("select concat_ws(' ', refno, gendndate) from jbl28 order by refno"));
        assertEquals(Arrays.asList("00043"), TestDB.column("select runno from trn"));
    }

    @Test
    void flag3MovesTheOldDnOfTheDateAndAccountToTheLogAndWritesItAgain() throws Exception {
        // No trn row is seeded here, so numbering starts at 00001: B1 gets 00001 and B2 gets 00002
        // on the first run, and the rewrite of B1 gets 00003.
        jbl28("B1", "C1", "1", "2026-12-10", "T1", "ABC", 100, 120);
        jbl28("B1", "C1", "1", "2026-12-10", "T2", "XYZ", 100, 80);
        jbl28("B2", "C2", "1", "2026-12-10", "T3", "ABC", 100, 40);
        new SBRP780().mainpost(new String[] {"-kndate", "20261210", "-flag", "1"});

        // Only B1 is named, so B2's note 00002 stays in jcdd, while B1's old note 00001 is
        // expected only in the log tables.
        new SBRP780().mainpost(new String[] {"-kndate", "20261210", "-flag", "3", "-fromindate", "20261210", "-fromaccount", "B1"});

        assertEquals(Arrays.asList("00001 1 B1 T1 120", "00001 2 B1 T2 80"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_cdseqno, s_account, s_refno, s_amt) from ljcdd order by 1"));
        assertEquals(Arrays.asList("00001 B1 200 1 H 1"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_account, s_amt, s_transtype1, s_transtype2, s_subtype) from ljcdm"));
        assertEquals(Arrays.asList("00002 1 B2 T3", "00003 1 B1 T1", "00003 2 B1 T2"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_cdseqno, s_account, s_refno) from jcdd order by 1"));
        assertEquals(Arrays.asList("00002 B2 40", "00003 B1 200"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_account, s_amt) from jcdm order by 1"));
    }

    @Test
    void addsTheTsdChargeOfTheLateDaysTierOrTakesTheLargerForACustodiansCustomer() throws Exception {
        // The TSD charge is switched on, with a minimum charge of 100.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('SET', 'TSDCHARGE28', '1'), ('SET', 'TSDMINCHARGE', '100')");
        // 3 late days fall in the second tier: 3 percent of the units' average price
        TestDB.exec("insert into tir (inttype, custcode, effdate, enddate, s_day1, s_day2, s_intrate1, s_intrate2)"
                + " values ('E', '000000', '2026-01-01', '2026-12-31', 2, 5, 1, 3)");
        // R1's charge: 1000 units × 15.5 average price = 15500, and 3% of that is 465, written as
        // an HT line ahead of the stored BU charge of 150, so the head is 465 + 150 = 615.
        TestDB.exec("insert into tsp (sharecode, closedate, avgprice) values ('ABC', '2026-11-20', 15.5)");
        // C2 is marked as a custodian, so for R2 the test expects one HT line of 100, the larger
        // of the minimum 100 and the stored 70, instead of two lines.
        TestDB.exec("insert into tct (s_custcode, custodianflag) values ('C1', '0'), ('C2', '1')");
        jbl28("A1", "C1", "1", "2026-12-01", "R1", "ABC", 1000, 150);
        jbl28("A2", "C2", "2", "2026-12-01", "R2", "XYZ", 100, 70);

        // Flag 2 takes the in-date and account ranges, here A1 to A2 on 2026-12-01.
        new SBRP780().mainpost(new String[] {"-kndate", "20261201", "-flag", "2", "-fromindate", "20261201", "-toindate",
                "20261201", "-fromaccount", "A1", "-toaccount", "A2"});

        // XYZ has no average price, so its charge is the minimum, above the stored 70
        assertEquals(Arrays.asList("00001 1 HT R1 465", "00001 2 BU R1 150", "00002 1 HT R2 100"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_cdseqno, s_reftype, s_refno, s_amt) from jcdd order by 1"));
        assertEquals(Arrays.asList("00001 A1 615", "00002 A2 100"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_account, s_amt) from jcdm order by 1"));
    }
}
