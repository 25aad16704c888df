/*
 * Drives SBXP100.mainpost through its post flags for a dividend on share ABC. It checks the
 * entitlement rows written to mxd and the jcdm, mcq and post-date rows of the confirm run. The
 * @BeforeEach seed clears every table the runs touch and builds two accounts. C1 holds 1000 units,
 * takes the XD in its own name and is taxed at the rate of 10 from ttaxrate. C2 holds 500 positive
 * and 100 negative units and is on the company side, tax exempt. Tests add trades, history or
 * settings on top of that seed before calling run.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SBXP100Test {
    /** Share ABC goes XD on 2026-12-02 (1.50 a unit, 0.50 of it BOI-exempt), paid on 2026-12-20. */
    @BeforeEach
    void seed() throws Exception {
        // Every test sees only this seed. A table left out of this list would carry rows over from
        // an earlier test.
        TestDB.clear("txd", "txm", "txo", "txr", "txs", "txe", "txz", "tst", "tmst", "mcsm", "mxd", "tcust", "tcustinfo", "tacc", "taccstatus", "tcax",
                "ttaxrate", "tcc2", "vtaccpayment", "vtbankbranch", "jcdd", "jcdm", "ljcdm", "mcq", "htr", "htu");
        TestDB.exec("insert into tcc2 values ('CENTER', 'NETBSDCWITHSET', '0')");
        // Pay rate is 1.5, with 0.5 of it in s_boi, and the tests compute tax on the difference of
        // 1.00 a unit.
        TestDB.exec("insert into txd (s_sharecode, s_xdate, s_closedate, s_payrate, s_dayinperiod, s_dayinyear, s_boi,"
                + " s_par, s_paydate, s_xdonxr) values ('ABC', '2026-12-02', '2026-12-04', 1.5, 0, 365, 0.5, 10, '2026-12-20', '0')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_sharetype, s_board) values ('ABC', 1, 'S', 'M')");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt, s_sdcflag, s_dutyflag) values (1, 10, '1', '1', '0')");
        TestDB.exec("insert into ttaxrate values ('0', '000SET', null, '2020-01-01', 10)");
        for (int i = 1; i <= 2; i++) {
            String account = "010000" + i;
            // C1 holds 1000 positive units. C2 holds 500 positive and 100 negative, which the runs
            // count as 400.
            TestDB.exec("insert into mcsm (s_custacct, s_custcode, s_account, s_sharecode, s_purpose, s_positiveunit,"
                    + " s_negativeunit) values ('01', ?, ?, 'ABC', '01', ?, ?)", "C" + i, account, i == 1 ? 1000 : 500, i == 1 ? 0 : 100);
            TestDB.exec("insert into tcust (s_custcode, s_custtype) values (?, '1')", "C" + i);
            TestDB.exec("insert into tcustinfo (s_custcode, s_personcode, s_custodianflag) values (?, '1', '0')", "C" + i);
            TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, '01', ?)", account, "C" + i);
            TestDB.exec("insert into taccstatus (s_account, s_xchgmkt, s_acctstatus, s_branch, s_mktid) values (?, '1', 'N', '01', 'M1')", account);
            // C1 takes the XD in its own name and is taxed; C2's units go to the company side, tax exempt
            TestDB.exec("insert into tcax (s_custacct, s_custcode, s_xchgmkt, s_board, s_xtype, s_xname, s_taxexempt)"
                    + " values ('01', ?, '1', 'M', 'XD', ?, ?)", "C" + i, i == 1 ? "1" : "0", i == 1 ? "0" : "1");
            TestDB.exec("insert into vtaccpayment (v_account, v_custcode, v_rptype, v_transtype, v_paytype, v_effdate,"
                    + " v_holdpayment, v_clearbankcode, v_bankaccname) values (?, ?, 'P', 'X', '02', '2020-01-01', '0', '002', 'N')", account, "C" + i);
        }
        TestDB.exec("insert into vtbankbranch values ('0009', '002', '999', '002')");
    }

    /**
     * Builds a new SBXP100 for each call and returns the int from mainpost, which the tests
     * ignore.
     */
    private static int run(String... args) throws Exception {
        return new SBXP100().mainpost(args);
    }

    @Test
    void dayBeforeXdateBuildsEntitlementsFromHoldings() throws Exception {
        run("-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1");

        // The numeric(10,2) casts fix two decimals so amounts compare as text. Each account gets a
        // purpose 00 row repeating its purpose 01 figures. C1's amount is 1000 x 1.50 = 1500 less
        // tax of 100, giving 1400. C2's amount is 400 x 1.50 = 600 on the company side.
        List<Object> rows = TestDB.column("select concat_ws('|', s_account, s_purpose, s_custunitconfirm, s_compunitconfirm,"
                + " s_custtax::numeric(10,2), s_comptax::numeric(10,2), s_custamt::numeric(10,2), s_compamt::numeric(10,2))"
                + " from mxd order by s_account, s_purpose");
        // C1: 1000 units, tax (1.50 - 0.50) x 1000 x 10% = 100; C2: 400 units on the company side, exempt
        assertEquals(Arrays.asList("0100001|00|1000|0|100.00|0.00|1400.00|0.00", "0100001|01|1000|0|100.00|0.00|1400.00|0.00",
                "0100002|00|0|400|0.00|0.00|0.00|600.00", "0100002|01|0|400|0.00|0.00|0.00|600.00"), rows);
    }

    @Test
    void theLastInterestOfABondRepaysTheParOfEveryUnitHeld() throws Exception {
        // Sets ABC's share type to the value this tcc2 row gives for SHARETYPEBOND, and flags the
        // dividend as the last interest.
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'SHARETYPEBOND', 'B')");
        TestDB.exec("update tst set s_sharetype = 'B'");
        TestDB.exec("update txd set s_lastxi = '1'");

        run("-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1");

        // 1.50 on each of C1's 1000 units, and its par of 10 on each of them
        assertEquals(Arrays.asList("11500.00"), TestDB.column("select s_custamt::numeric(10,2)::text from mxd where s_account = '0100001'"
                + " and s_purpose = '00'"));
    }

    @Test
    void forgottenXdCountsTheTradesMadeInsideTheWindow() throws Exception {
        // C1 sells 200 on the x-date, due on the close date
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_xchgmkt, s_custacct, s_custcode, s_account, s_sharecode,"
                + " s_purpose, s_dueday, s_unit) values ('SE', '2026-12-02', '00001', '1', '01', 'C1', '0100001', 'ABC', '01', 2, 200)");

        // Runs on the close date with post flag 4, naming ABC and its x-date. C1's sale of 200,
        // dated the x-date with due day 2, comes off its 1000 units and leaves 800. C2 keeps 400.
        run("-kndate", "20261204", "-postflag", "4", "-sharecode", "ABC", "-xdate", "20261202");

        assertEquals(Arrays.asList("0100001|00|800|0", "0100001|01|800|0", "0100002|00|0|400", "0100002|01|0|400"),
                TestDB.column("select concat_ws('|', s_account, s_purpose, s_custunitconfirm, s_compunitconfirm)"
                        + " from mxd order by s_account, s_purpose"));
    }

    @Test
    void aCustomersWithdrawalsInsideTheWindowComeOffItsEntitlement() throws Exception {
        // The seed does not clear jsh, so this test clears it before adding its own rows.
        TestDB.clear("jsh");
        // The current holding is set to 700, the amount left after the two withdrawals. htu
        // records the path down from 1000.
        TestDB.exec("update mcsm set s_positiveunit = 700 where s_custcode = 'C1'");
        String htu = "insert into htu (s_seqno, s_postdate, s_reftype, s_refdate, s_refno, s_purpose, s_custtype, s_custacct, s_custcode,"
                + " s_account, s_sharecode, s_unit, s_inflag, s_cfpositiveunit, s_cfnegativeunit) values (?, ?, ?, ?, ?, '01', '1', '01', 'C1',"
                + " '0100001', 'ABC', ?, ?, ?, 0)";
        // A deposit of 1000 on 2026-11-02 with in flag 1, carrying a positive of 1000 into the
        // x-date.
        TestDB.exec(htu, 1, java.sql.Date.valueOf("2026-11-02"), "DE", java.sql.Date.valueOf("2026-11-02"), "00001", 1000, "1", 1000);
        // C1 withdraws 200 and then 100 between the x-date and the close date
        for (int i = 2; i <= 3; i++) {
            java.sql.Date day = java.sql.Date.valueOf("2026-12-03");
            // Sequence 2 withdraws 200 leaving 800, and sequence 3 withdraws 100 leaving 700. Each
            // withdrawal also gets a jsh row with the same reference.
            TestDB.exec(htu, i, day, "WD", day, "0000" + i, i == 2 ? 200 : 100, "0", i == 2 ? 800 : 700);
            TestDB.exec("insert into jsh (s_reftype, s_refdate, s_refno, s_outaccount, s_outcustacct, s_outcustcode, s_xcloseflag)"
                    + " values ('WD', ?, ?, '0100001', '01', 'C1', '1')", day, "0000" + i);
        }

        run("-kndate", "20261204", "-postflag", "4", "-sharecode", "ABC", "-xdate", "20261202");

        // Units before the XD stay 1000 and the withdrawals add up to 300. Confirmed units are
        // 1000 - 300 = 700 on both purpose rows.
        assertEquals(Arrays.asList("0100001|00|1000|300|700", "0100001|01|1000|300|700"), TestDB.column("select concat_ws('|', s_account,"
                + " s_purpose, s_custunitbfxd, s_custunitwd, s_custunitconfirm) from mxd where s_account = '0100001' order by s_purpose"));
    }

    @Test
    void confirmPaysCompanySideAmountsOnceOnly() throws Exception {
        // Entitlements must exist before the confirm run, so the day-before-x-date run comes
        // first.
        run("-kndate", "20261201", "-postflag", "1", "-bfxdateflag", "1");
        // The same argument array is used twice: the first call posts, and the second must fail.
        String[] confirm = {"-kndate", "20261204", "-postflag", "2", "-sharecode", "ABC", "-xdate", "20261202",
                "-paydate", "20261220", "-eodflag", "1"};
        run(confirm);

        // The single CN in jcdm belongs to C2 on the company side, and the first mcq row holds
        // 600, which is C2's 400 x 1.50.
        assertEquals(Arrays.asList("0100002"), TestDB.column("select s_account from jcdm where s_cdreftype = 'CN'"));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) TestDB.column("select s_amt from mcq").get(0)));
        // Exactly one mxd row, for 0100002, carries a post date, and that date is the -kndate of
        // the confirm run.
        assertEquals(Arrays.asList("0100002|2026-12-04"), TestDB.column("select s_account || '|' || s_postdate from mxd"
                + " where s_postdate is not null"));
        // A second confirm with the same arguments must throw, which keeps the company-side amount
        // from being paid twice.
        assertThrows(Exception.class, () -> run(confirm));
    }
}
