/*
 * Runs SBTP019 to pay due notes of an ALLCASH account and checks the balances, receipts and
 * overdue interest it writes. seedNote clears the shared tables and seeds one account with cash, a
 * 'DN' note with its detail line, a BU rule and a next-state entry. Each test may then adjust a
 * column or add interest settings before running mainpost for a business date. The assertions read
 * jcbl, mcbl, jcdm, jrpm, jcq, hmcbl and joi back as joined strings.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP019Test {

    /** An ALLCASH account with the cash and a DN note (paytype 60) of the amount for a buy, due on the date. */
    private static void seedNote(String duedate, int amt, int cash) throws Exception {
        // joi, tir and tirpackagetype are cleared so that no interest package or interest row from
        // another test counts for this account.
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "mcq", "mcsd", "jcdm", "jcdd", "jcbl", "mcbl", "hmcbl", "tcbr", "tcbs",
                "jrpm", "jrpd", "jrcq", "jcq", "joi", "tir", "tirpackagetype");
        // '1' is the s_custacct of the account seeded below, which puts it under ACCTYPE ALLCASH.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'ALLCASH', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('1000011', '1', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt) values ('1000011', '1', '10001', '1')");
        // The two placeholders set cash and available balance to the same starting amount.
        TestDB.exec("insert into mcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, "
                + "s_availbalance, s_margbalance, s_availmargbalance) values ('1', '10001', '1000011', '1', 0, 0, ?, ?, 0, 0)", cash, cash);
        // The due date fills s_duedate, and the amount fills s_amt and the three remaining
        // columns, so the whole note is open.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custtype, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_transtype1, s_transtype2, s_paytype, s_duedate, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values "
                + "('DN', '2026-11-26', '00001', '1', '1', '10001', '1000011', '1', '9', '1', '60', ?, ?, ?, ?, ?)",
                Date.valueOf(duedate), amt, amt, amt, amt);
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_subtype, s_transtype1, s_transtype2, s_custtype, "
                + "s_custacct, s_custcode, s_account, s_reftype, s_refdate, s_refno, s_seqno, s_duedate, s_amt, s_remainamt, s_xchgmkt) "
                + "values ('DN', '2026-11-26', '00001', 1, '1', '9', '1', '1', '1', '10001', '1000011', 'BU', '2026-11-26', '00010', 1, "
                + "?, ?, ?, '1')", Date.valueOf(duedate), amt, amt);
        // The BU rule takes from cash and available with F-1 and from the two margin balances with
        // L-1.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_cashrule, s_margrule, "
                + "s_availrule, s_availmargrule) values ('BU', '9', '1', '1', '0', 'F-1', 'L-1', 'F-1', 'L-1')");
        // With genday 2 and no holidays, a note due 2026-12-01 gives a jcbl gendate of 2026-12-03.
        TestDB.exec("insert into tcbs (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_genday) values ('BU', '9', '1', '1', 2)");
    }

    @Test
    void paysADueCashNoteFromTheCashBalanceWithAReceipt() throws Exception {
        seedNote("2026-12-01", 1470, 2000);

        new SBTP019().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        assertEquals(Arrays.asList("BU00010:1470:2026-12-03"),
                TestDB.column("select s_cbreftype || s_cbrefno || ':' || s_amt || ':' || s_gendate from jcbl"));
        // 2000 - 1470 = 530.
        assertEquals(Arrays.asList("530"), TestDB.column("select s_cashbalance::text from mcbl"));
        assertEquals(Arrays.asList("0:2026-12-01"), TestDB.column("select s_remainamt || ':' || s_postdate from jcdm"));
        // The payment is recorded as a jrpm receipt of type RV for the full 1470.
        assertEquals(Arrays.asList("RV:1470"), TestDB.column("select s_rpreftype || ':' || s_payamt from jrpm"));
        // One jcq row gets an s_editdate when the note is paid.
        assertEquals(Arrays.asList(1L), TestDB.column("select count(*) from jcq where s_editdate is not null"));
        assertEquals(Arrays.asList("1000011:530"), TestDB.column("select s_account || ':' || s_cashbalance from hmcbl"));
    }

    @Test
    void takesANullAvailableMarginBalanceAsZero() throws Exception {
        seedNote("2026-12-01", 1470, 2000);
        // The null in s_availmargbalance is what this test checks.
        TestDB.exec("update mcbl set s_availmargbalance = null");

        new SBTP019().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // F-1 takes the 1470 from the available balance; L-1 takes the nothing left from a zero
        assertEquals(Arrays.asList("530:0"), TestDB.column("select s_availbalance || ':' || s_availmargbalance from mcbl"));
    }

    @Test
    void leavesTheCashBalanceAloneUnderAnEmptyCashRule() throws Exception {
        seedNote("2026-12-01", 1470, 2000);
        // The empty string is set on every tcbr row, and seedNote creates only the BU rule.
        TestDB.exec("update tcbr set s_cashrule = ''");

        new SBTP019().mainpost(new String[] {"-kndate", "20261201", "-postintonly", "0"});

        // an empty cash rule is no rule, as a null one is: only the available balance pays
        assertEquals(Arrays.asList("2000:530"), TestDB.column("select s_cashbalance || ':' || s_availbalance from mcbl"));
        // The note is still fully paid even though cash was not touched.
        assertEquals(Arrays.asList("0"), TestDB.column("select s_remainamt::text from jcdm"));
    }

    @Test
    void raisesTheOverdueInterestOfANotePaidAfterItsDueDateAsANewDebitNote() throws Exception {
        // The note fell due 2026-11-20 and is paid on the 2026-12-08 run, so it is overdue for
        // 2026-11-20 to 2026-12-07.
        seedNote("2026-11-20", 36500, 40000);
        // The base custcode '00000000' matches the tir row below, which gives the account the
        // package OV1.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'BASE_CUSTCODE', '00000000'),"
                + " ('CENTER', 'DAYINYEAR', '0')");
        TestDB.exec("insert into tir (s_custcode, s_packagetype) values ('00000000', 'OV1')");
        // In OV1 for interest type OI, s_day1 15 goes with 10% and s_day2 30 with 20%. So the
        // first 15 overdue days, 11 in November and 4 in December, run at 10%, and the 3 days
        // after them at 20%.
        TestDB.exec("insert into tirpackagetype (s_packagetype, s_inttype, s_effdate, s_enddate, s_day1, s_intrate1, s_day2, s_intrate2)"
                + " values ('OV1', 'OI', '2026-01-01', '2026-12-31', 15, 10, 30, 20)");

        new SBTP019().mainpost(new String[] {"-kndate", "20261208", "-postintonly", "0"});

        // 36500 overdue from 11-20 to 12-07: 10% for the first 15 days, 20% after, split by month,
        // in a 365-day year: 36500 x 10% x 11 / 365, x 4 / 365, and 36500 x 20% x 3 / 365
        assertEquals(Arrays.asList("2026-11-20 2026-11-30 11 10 110", "2026-12-01 2026-12-04 4 10 40",
                "2026-12-05 2026-12-07 3 20 60"), TestDB.column("select s_fromdate || ' ' || s_todate || ' ' || s_intdays || ' '"
                        + " || s_intrate || ' ' || s_intamt from joi where s_reftype = 'OI' and s_principleamt = 36500 order by s_fromdate"));
        // The paid note drops to 0, and a new note carries the 110 + 40 + 60 = 210 of interest.
        assertEquals(Arrays.asList("0 36500", "210 210"), TestDB.column("select s_remainamt || ' ' || s_amt from jcdm order by s_cdrefdate"));
        // The new note has one OI line per joi period, 3 in all.
        assertEquals(Arrays.asList(3L), TestDB.column("select count(*) from jcdd where s_reftype = 'OI' and s_transtype2 = '9'"));
    }
}
