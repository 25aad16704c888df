/*
 * Runs SBMP900 through mainpost at a run date with one step flag per test (-deleteflag,
 * -postnetflag or -calinstflag) and checks what that step leaves in the database. Each test
 * empties the tables involved, seeds them through TestDB and the private account helper, and
 * expects the run to return 1. The net-interest tests put interest rows of jmi or jpi under one
 * reference and check the note lines of jcdd and the notes of jcdm; the month-end test derives
 * interest from dated cash balances and stacked rates.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBMP900Test {

    @Test
    void theDeleteStepEmptiesTheDaysOrderAndTradeTablesAndKeepsTheHistory() throws Exception {
        // tcc2 is emptied with the day's tables so that no setting seeded by another test here
        // reaches this run; htr is seeded to check that it survives.
        TestDB.clear("tcc2", "jbo", "jbd", "jtr", "jboa", "htr");
        TestDB.exec("insert into jbo (s_suborderno, s_orderseqno) values (1, 1)");
        TestDB.exec("insert into jbd (s_suborderno, s_orderseqno) values (1, 1)");
        TestDB.exec("insert into jtr (s_refno) values ('00001')");
        TestDB.exec("insert into jboa (s_orderdate) values ('2026-12-01')");
        TestDB.exec("insert into htr (s_refno) values ('00001')");

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261201", "-deleteflag", "1"}));

        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 1L), Arrays.asList(TestDB.column("select count(*) from jbo").get(0),
                TestDB.column("select count(*) from jbd").get(0), TestDB.column("select count(*) from jtr").get(0),
                TestDB.column("select count(*) from jboa").get(0), TestDB.column("select count(*) from htr").get(0)));
    }

    @Test
    void theNetInterestStepAddsEveryInterestRowOfAReferenceIntoOneNote() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tacc", "taccstatus", "tcust", "tcustconfig", "trefer", "vtaccpayment", "jmi", "jpi",
                "jcdd", "jcdm", "ljcdm", "mcq", "lmcq");
        // The account seeded below has custacct 2, the value put under ACCTYPE APMARGIN here.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'APMARGIN', '2')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('10001', 'I')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('2000011', '2', '10001')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_branch) values ('2000011', '2', '10001', '1', '01')");
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_paytype, v_clearbankcode, v_bankaccno, v_holdpayment, "
                + "v_bankaccname) values ('2000011', 'P', 'TRADE', '01', 'BK1', '111', '0', 'One'), ('2000011', 'P', 'INT', '01', 'BK1', '111', '0', 'One')");
        String interest = "insert into jmi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_matreftype, s_matrefdate, s_matrefno, s_matseqno, s_amt, s_paidamt, s_intamt) values "
                + "('IN', '2026-12-31', '00001', ?, '2', '10001', '2000011', '1', 'BU', '2026-12-01', ?, 1, ?, ?, ?)";
        // Both rows share reference 00001 but mature from different buys, 00010 and 00011, so each
        // adds its own unpaid principal: 50000 less 0, and 30000 less 10000.
        TestDB.exec(interest, 1, "00010", 50000, 0, 120);
        TestDB.exec(interest, 2, "00011", 30000, 10000, 80);

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-postnetflag", "1"}));

        // the second row adds its interest and its unpaid 20000 to the row the first one wrote
        assertEquals(Arrays.asList("200:70000"), TestDB.column("select s_amt || ':' || s_costamt from jcdd"));
        // The note in jcdm is of type CN for the whole 200 of interest, one note for the
        // reference.
        assertEquals(Arrays.asList("CN:200"), TestDB.column("select s_cdreftype || ':' || s_amt from jcdm"));
    }

    @Test
    void theNetInterestStepPostingRowByRowAddsEveryInterestRowOfAReference() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tcustconfig", "trefer", "jmi", "jpi", "jcdd", "jcdm", "ljcdm", "mcq", "lmcq");
        // Unlike the other net-interest tests, this one also sets NETOFFPN under CENTER to 1,
        // which the test's name ties to posting row by row.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'APMARGIN', '2'), ('CENTER', 'NETOFFPN', '1')");
        account("2", "2000011");
        String interest = "insert into jpi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_intamt, "
                + "s_inttax, s_pnamt, s_pntype) values ('IP', '2026-12-31', '00001', ?, '2', '10001', '2000011', '1', ?, ?, ?, 'P')";
        // Each row nets its interest less tax, 65 - 15 = 50 and 35 - 5 = 30; the pnamt values 4
        // and 6 add up to the costamt of 10 expected below.
        TestDB.exec(interest, 1, 65, 15, 4);
        TestDB.exec(interest, 2, 35, 5, 6);

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-postnetflag", "1"}));

        // the second row adds its 30 net of tax to the 50 of the first, as the summed post would
        assertEquals(Arrays.asList("80:80:10"), TestDB.column("select s_amt || ':' || s_intamt || ':' || s_costamt from jcdd"));
        assertEquals(Arrays.asList("CN:80:80"), TestDB.column("select s_cdreftype || ':' || s_amt || ':' || s_intamt from jcdm"));
    }

    @Test
    void theNetInterestStepSettlesTheLinesOfAnOpenNoteWithNoMoreThanTheInterestLeft() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tcustconfig", "trefer", "jmi", "jpi", "jcdd", "jcdm", "ljcdm", "mcq", "lmcq", "jcq", "jrpm", "jrpd");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'APMARGIN', '2')");
        account("2", "2000011");
        // interest 65 less tax 15 leaves 50 for the note of 60 opened on 11-30, with lines of 40 and 20
        TestDB.exec("insert into jpi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_intamt, "
                + "s_inttax, s_pnamt, s_pntype) values ('IP', '2026-12-31', '00001', 1, '2', '10001', '2000011', '1', 65, 15, 0, 'P')");
        // An open debit note of 60 on the account, with its remaining, due-remaining and
        // cheque-pass-remaining amounts all still at 60.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_xchgmkt, s_transtype2, "
                + "s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values ('DN', '2026-11-30', 'D1', '2', '10001', '2000011', '1', '4', "
                + "60, 60, 60, 60)");
        // Its two lines, of 40 and 20, are settled in sequence order, and each of the three
        // remaining columns falls by what the line is paid.
        String line = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_custacct, "
                + "s_custcode, s_account, s_xchgmkt, s_transtype2, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) values "
                + "('DN', '2026-11-30', 'D1', ?, 'BU', '2026-11-27', ?, 1, '2', '10001', '2000011', '1', '4', ?, ?, ?, ?)";
        TestDB.exec(line, 1, "T1", 40, 40, 40, 40);
        TestDB.exec(line, 2, "T2", 20, 20, 20, 20);

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-postnetflag", "1"}));

        // the first line takes 40 and the second the 10 left; the receipt's lines add up to its 50
        assertEquals(Arrays.asList("T1:0:0:0", "T2:10:10:10"), TestDB.column("select s_refno || ':' || s_remainamt || ':' || s_dueremainamt "
                + "|| ':' || s_chqpassremainamt from jcdd where s_cdrefno = 'D1' order by s_cdseqno"));
        // jrpm holds one receipt on note D1 for the 50 paid, and jrpd holds one line for each
        // settled line.
        assertEquals(Arrays.asList("D1:50", "T1:40", "T2:10"), TestDB.column("select s_cdrefno || ':' || s_payamt from jrpm union all "
                + "select s_refno || ':' || s_payamt from jrpd order by 1"));
    }

    @Test
    void theNetInterestStepAddsTheUnpaidPrincipalOfAMaturedReferenceOnce() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tcustconfig", "trefer", "jmi", "jpi", "jcdd", "jcdm", "ljcdm", "mcq", "lmcq");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'APMARGIN', '2')");
        account("2", "2000011");
        // Unlike the rows of the first net-interest test, both rows here mature from the same buy
        // 00010, so its unpaid 1000 - 400 = 600 is counted once, not 1200.
        String interest = "insert into jmi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_matreftype, s_matrefdate, s_matrefno, s_matseqno, s_amt, s_paidamt, s_intamt) values "
                + "('IN', '2026-12-31', '00001', ?, '2', '10001', '2000011', '1', 'BU', '2026-12-01', '00010', 1, 1000, 400, ?)";
        TestDB.exec(interest, 1, 120);
        TestDB.exec(interest, 2, 80);

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-postnetflag", "1"}));

        // both rows are interest on the one matured buy, which still owes 600
        assertEquals(Arrays.asList("200:600"), TestDB.column("select s_amt || ':' || s_costamt from jcdd"));
    }

    @Test
    void theNetInterestStepPostsEveryGroupWhoseInterestPeriodEndsThatMonth() throws Exception {
        TestDB.clear("tcc2", "tholiday", "tcustconfig", "trefer", "jmi", "jpi", "jcdd", "jcdm", "ljcdm", "mcq", "lmcq");
        // cash accounts are paid their interest every 3 months, internet accounts every month
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('INTEREST', 'CASHMONTHINTGENCN', '3')");
        // custacct 1 is the value put under ACCTYPE CASH above.
        account("1", "1000011");
        TestDB.exec("insert into jpi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_intamt, "
                + "s_inttax, s_pnamt, s_pntype) values ('IP', '2026-12-31', '00001', 1, '1', '10001', '1000011', '1', 50, 0, 0, 'P')");

        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-postnetflag", "1"}));

        // the quarter of the cash group ends in December: its interest comes in under the customer's type
        assertEquals(Arrays.asList("00001:I:50:0"), TestDB.column("select s_refno || ':' || s_custtype || ':' || s_amt || ':' || s_taxamt "
                + "from jcdd where s_reftype = 'IP'"));
        // The jpi row went in with pntype P; after the run no jpi row with a pntype is left.
        assertEquals(Arrays.asList(0L), TestDB.column("select count(*) from jpi where s_pntype is not null"));
    }

    @Test
    void theMonthEndInterestStepChargesTheDebitDaysAndPaysTheCreditDaysOfTheCashBalance() throws Exception {
        TestDB.clear("tcc2", "tacc", "mcsd", "hmcbl", "tir", "tirpackagetype", "jmi", "jpi");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CENTER', 'DAYINYEAR', '0')");
        // A balance holds from its post date to the day before the next one: the 11-30 row covers
        // 12-01 to 12-10 in credit, the debit row 12-11 to 12-20, and the last row 12-21 to 12-31.
        String balance = "insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance) values ('6', 'C1', 'A1', '1', ?, ?)";
        TestDB.exec(balance, java.sql.Date.valueOf("2026-11-30"), 36500);
        TestDB.exec(balance, java.sql.Date.valueOf("2026-12-11"), -73000);
        TestDB.exec(balance, java.sql.Date.valueOf("2026-12-21"), 36500);
        // the base rate rises from 10% to 20% on Saturday 12-19; the customer adds 5%
        TestDB.exec("insert into tir (s_custacct, s_custcode, s_packagetype, s_effdate, s_enddate) values ('', '00000000', 'B5', '2026-01-01',"
                + " '2026-12-31'), ('6', 'C1', 'C5', '2026-01-01', '2026-12-31')");
        TestDB.exec("insert into tirpackagetype (s_packagetype, s_inttype, s_effdate, s_enddate, s_intrate1) values ('B5', '5', '2026-01-01',"
                + " '2026-12-18', 10), ('B5', '5', '2026-12-19', '2026-12-31', 20), ('C5', '5', '2026-01-01', '2026-12-31', 5)");

        // -calinstflag 1 selects the month-end interest step for the month of the run date.
        assertEquals(1, new SBMP900().mainpost(new String[] {"-kndate", "20261231", "-calinstflag", "1"}));

        // owed: 73000 x 15% x 8 / 365 (12-11 to 12-18) + 73000 x 25% x 2 / 365 (the weekend) = 240 + 100
        assertEquals(Arrays.asList("IN 2026-12-31 A1 C1 340 10"),
                TestDB.column("select s_reftype || ' ' || s_refdate || ' ' || s_account || ' ' || s_custcode || ' ' || s_intamt || ' ' || s_intday from jmi"));
        // earned: 36500 x 15% x 10 / 365 (12-01 to 12-10) + 36500 x 25% x 11 / 365 (12-21 to 12-31) = 150 + 275
        assertEquals(Arrays.asList("IP 2026-12-31 A1 C1 425"),
                TestDB.column("select s_reftype || ' ' || s_refdate || ' ' || s_account || ' ' || s_custcode || ' ' || s_intamt from jpi where s_pntype is not null"));
    }

    /** Customer 10001 (type I) with the account in market 1, paid to and received from bank BK1. */
    private static void account(String custacct, String account) throws Exception {
        // The four tables are emptied so that the helper leaves exactly one customer, one account
        // and that account's payment rows.
        TestDB.clear("tacc", "taccstatus", "tcust", "vtaccpayment");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('10001', 'I')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values (?, ?, '10001')", account, custacct);
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_branch) values (?, ?, '10001', '1', '01')",
                account, custacct);
        // Crossing P and R with TRADE and INT makes four vtaccpayment rows, one for each pairing,
        // all to the same bank account.
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_paytype, v_clearbankcode, v_bankaccno, v_holdpayment, "
                + "v_bankaccname) select ?, r, t, '01', 'BK1', '111', '0', 'One' from (values ('P'), ('R')) r (r), (values ('TRADE'), ('INT')) t (t)",
                account);
    }
}
