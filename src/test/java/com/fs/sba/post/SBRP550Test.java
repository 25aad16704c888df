/*
 * Checks SBRP550, which reworks the ledger for the -kndate date. It writes back, on the other
 * side, the entries of receipts reversed on that date. It reposts trades listed in rtr as
 * difference rows (s_difflag '1') that keep each trade's own data date. It also matches settlement
 * entries in jcbl against the cash balance in hmcbl, producing s_useflag '0' detail rows under
 * branch, officer and team. Every test clears its tables, seeds customer C1/K1/A1 and compares
 * query results as concatenated strings.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP550Test {
    /**
     * The receipt's effective date in the reversal test, the original posting date fed to
     * posted(), and the balance date in the correction matching test.
     */
    private static final Date EFFDATE = Date.valueOf("2026-11-27");

    /** An entry posted on its date, as the GL programs leave it. */
    private static void posted(Date date, String command, String mastertbl, String journaltype, String glaccount,
            String debitcredit, int amt, String reftype, String refno) throws Exception {
        // Writes the row with useflag '1' and difflag '0'. Post, data and reference dates all take
        // the given date, and the trade date is set far ahead.
        TestDB.exec("insert into mgld (s_postdate, s_datadate, s_useflag, s_difflag, s_groupno, s_journaltype, s_glbranch, s_glaccount,"
                + " s_glsubacct1, s_glsubacct2, s_glsubacct3, s_glsubacct4, s_glsubacct5, s_glsubtype, s_command, s_mastertbl,"
                + " s_debit_credit, s_amt, s_reftype, s_refdate, s_refno, s_custbranch, s_custtype, s_custacct, s_custcode, s_tradedate)"
                + " values (?, ?, '1', '0', '0', ?, '01', ?, '', '', '', '', '', 0, ?, ?, ?, ?, ?, ?, ?, 'X', '1', 'C1', 'K1', ?)",
                date, date, journaltype, glaccount, command, mastertbl, debitcredit, amt, reftype, date, refno, Date.valueOf("9999-12-31"));
    }

    /**
     * A reversal with no repost: both entries R1 left should come back on the opposite side.
     */
    @Test
    void reversesTheLedgerEntriesOfAReceiptReversedOnTheDate() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // Receipt R1, effective 27 November, pays debit note D1 of the 26th.
        TestDB.exec("insert into jcq (s_rpreftype, s_rprefdate, s_rprefno, s_effdate, s_custacct, s_custcode, s_account, s_cdreftype,"
                + " s_cdrefdate, s_cdrefno, s_trxbranch) values ('RV', ?, 'R1', ?, 'C1', 'K1', 'A1', 'DN', ?, 'D1', '01')",
                EFFDATE, EFFDATE, Date.valueOf("2026-11-26"));
        // jrrp marks R1 as reversed on 1 December, the run date.
        TestDB.exec("insert into jrrp (s_rpreftype, s_rprefdate, s_rprefno, s_custacct, s_custcode, s_reversedate)"
                + " values ('RV', ?, 'R1', 'C1', 'K1', ?)", EFFDATE, Date.valueOf("2026-12-01"));
        // The two entries R1 left on its effective date, a debit in J1 and a credit in J2, both of
        // 100.
        posted(EFFDATE, "CQAMT", "JCQ", "J1", "1100", "D", 100, "RV", "R1");
        posted(EFFDATE, "CQAMT", "JCQ", "J2", "2100", "C", 100, "RV", "R1");

        new SBRP550().mainpost(new String[] {"-kndate", "20261201"});

        // the entries of the receipt's effective date are netted against nothing reposted:
        // each is written back on the other side under the post date
        assertEquals(Arrays.asList("J1 1100 C 100 2026-11-27", "J2 2100 D 100 2026-11-27"),
                TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_datadate"
                        + " from mgl where s_postdate = '2026-12-01' and s_useflag = '1' and s_difflag = '1' order by 1"));
        assertEquals(Arrays.asList("J1 C 100 R1 CQAMT", "J2 D 100 R1 CQAMT"),
                TestDB.column("select s_journaltype || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno || ' ' || s_command"
                        + " from mgld where s_postdate = '2026-12-01' and s_difflag = '1' order by 1"));
    }

    @Test
    void repostsTheBondInterestOfATradeUnderTheRuleForTheCustomersType() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "htr", "htrd", "tglc", "mgl", "mgld");
        // Customer type 5, which matches only the J5 rule set up below.
        TestDB.customer("C1", "K1", "A1", "01", "M1", "5", "SL", "S1", "0101000000");
        Date monday = Date.valueOf("2026-12-07");
        // rtr lists buy B7 of Monday for reposting on the 10th, with status '1'.
        TestDB.exec("insert into rtr (s_reftype, s_refdate, s_refno, s_custacct, s_custcode, s_repostdate, s_repostst)"
                + " values ('BU', ?, 'B7', 'C1', 'K1', ?, '1')", monday, Date.valueOf("2026-12-10"));
        // A bond buy of amount 1000 on market '3'. No BUAMT rule exists in this test, so only its
        // interest is expected.
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_account, s_custacct, s_custcode, s_sharecode, s_amt, s_trxbranch,"
                + " s_trxmktid, s_trxteamid, s_xchgmkt, s_dueday) values ('BU', ?, 'B7', 'A1', 'C1', 'K1', 'LB27', 1000, '01', 'M1',"
                + " '0101000000', '3', 2)", monday);
        // Accumulated interest of 25 is the amount that BUBONDINT is expected to repost.
        TestDB.exec("insert into htrd (s_reftype, s_refdate, s_refno, s_account, s_accumint) values ('BU', ?, 'B7', 'A1', 25)", monday);
        // one rule for the customer's type and one for another type
        TestDB.tglc("HTRB", "BUBONDINT", "D", "J5", "1500");
        TestDB.tglc("HTRB", "BUBONDINT", "D", "J6", "1600");
        // J5 gets customer type '5' and J6 type '1', so the customer's type alone selects J5.
        TestDB.exec("update tglc set s_custtype = case s_journaltype when 'J5' then '5' else '1' end");

        new SBRP550().mainpost(new String[] {"-kndate", "20261210"});

        // The difference is dated Monday, the trade's date, while its post date is the 10th.
        assertEquals(Arrays.asList("J5 1500 D 25 2026-12-07"),
                TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_datadate"
                        + " from mgl where s_postdate = '2026-12-10' and s_difflag = '1'"));
    }

    @Test
    void repostsTheTradesOfEachBankDateFromTheEarliestRepostedOneToThePostDate() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "htr", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        Date monday = Date.valueOf("2026-12-07");
        // the buy B7 of Monday the 7th, posted at 900, is reposted on Thursday the 10th at 1000
        TestDB.exec("insert into rtr (s_reftype, s_refdate, s_refno, s_custacct, s_custcode, s_repostdate, s_repostst)"
                + " values ('BU', ?, 'B7', 'C1', 'K1', ?, '1')", monday, Date.valueOf("2026-12-10"));
        TestDB.exec("insert into htr (s_reftype, s_refdate, s_refno, s_account, s_custacct, s_custcode, s_sharecode, s_amt, s_trxbranch,"
                + " s_trxmktid, s_trxteamid, s_xchgmkt, s_dueday) values ('BU', ?, 'B7', 'A1', 'C1', 'K1', 'PTT', 1000, '01', 'M1',"
                + " '0101000000', '1', 2)", monday);
        // B7 was already posted at 900 on Monday, and the repost values it at its htr amount of
        // 1000.
        posted(monday, "BUAMT", "HTRB", "J1", "1100", "D", 900, "BU", "B7");
        TestDB.tglc("HTRB", "BUAMT", "D", "J1", "1100");

        // Expected difference: 1000 now less 900 already posted gives an extra debit of 100, dated
        // Monday.
        new SBRP550().mainpost(new String[] {"-kndate", "20261210"});

        assertEquals(Arrays.asList("J1 1100 D 100 2026-12-07"),
                TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_datadate"
                        + " from mgl where s_postdate = '2026-12-10' and s_difflag = '1'"));
    }

    @Test
    void postsEachCorrectionUnderTheBranchMarketAndTeamItsCustomerHadOnTheDueDate() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "jcdm", "jcvb", "hmcbl", "tcbr", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "T1");
        // a second customer, of another marketing officer and team
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_custtype) values ('A2', 'C1', 'K2', '1')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_branch, s_mktid, s_xchgmkt)"
                + " values ('A2', 'C1', 'K2', '01', 'M2', '1')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('K2', '1')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_settleid, s_subledger) values ('K2', 'S1', 'SL')");
        TestDB.exec("insert into tus (s_userid, s_teamid) values ('M2', 'T2')");
        TestDB.exec("insert into vtaccpayment (v_account, v_custcode) values ('A2', 'K2')");
        // K1 moved from branch 09, officer M9 and team T9 on the post date
        Date due = Date.valueOf("2026-11-30");
        Date today = Date.valueOf("2026-12-01");
        // jcvb holds K1's branch, officer and team from before a change effective on the run date.
        TestDB.exec("insert into jcvb (s_custcode, s_effdate, s_postdate, s_oldbranch, s_oldmktid, s_oldteamid)"
                + " values ('K1', ?, ?, '09', 'M9', 'T9')", today, today);
        // tcbr lists EC as the error correction reference type.
        TestDB.exec("insert into tcbr (s_errcbreftype) values ('EC')");
        TestDB.tglc("JCBL", "MATMARG-EC", "D", "J4", "1400");
        // corrections made today of entries due on the 30th, two of K1 and one of K2
        Object[][] rows = {{"K1", 1, "Q1"}, {"K1", 2, "Q2"}, {"K2", 1, "Q3"}};
        for (Object[] row : rows) {
            TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_cbreftype, s_cbrefdate, s_cbrefno, s_reftype,"
                    + " s_transtype1, s_transtype2, s_amt, s_duedate, s_seqno, s_cashrule, s_margrule, s_availrule, s_availmargrule,"
                    + " s_havestock) values ('C1', ?, 'A1', '1', 'EC', ?, ?, 'EC', '1', '7', 100, ?, ?, 'F-1', 'L-1', 'F-1', 'L-1', '0')",
                    row[0], today, row[2], due, row[1]);
        }

        // K1's entries fall due before its change took effect, so they are expected under
        // 09/M9/T9. K2 has no jcvb row and keeps its current 01/M2/T2.
        new SBRP550().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("Q1 09 M9 T9", "Q2 09 M9 T9", "Q3 01 M2 T2"), TestDB.column(
                "select s_refno || ' ' || s_glbranch || ' ' || s_mktid || ' ' || s_teamid from mgld where s_useflag = '0' order by 1"));
    }

    @Test
    void matchesAnErrorCorrectionEntryAgainstTheBalanceItsDaysEntriesLeft() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "jcdm", "hmcbl", "tcbr", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // Two plain match rules and two EC rules, each pair split into a cash side and a margin
        // side.
        TestDB.tglc("JCBL", "CBMATCASH", "D", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG", "D", "J2", "1200");
        TestDB.tglc("JCBL", "MATCASH-EC", "D", "J3", "1300");
        TestDB.tglc("JCBL", "MATMARG-EC", "D", "J4", "1400");
        TestDB.exec("insert into tcbr (s_errcbreftype) values ('EC')");
        // K1 has 300 of cash and nothing else on 27 November.
        TestDB.exec("insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance, s_margbalance,"
                + " s_availbalance, s_availmargbalance) values ('C1', 'K1', 'A1', '1', ?, 300, 0, 0, 0)", EFFDATE);
        Date due = Date.valueOf("2026-11-30");
        // Debit note N1, dated the 30th, which both jcbl rows below refer to.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('DN', ?, 'N1', 600)", due);
        // a DN entry due on the 30th, and an error correction of it made on the post date
        TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_cbreftype, s_cbrefdate, s_cbrefno, s_reftype,"
                + " s_cdreftype, s_cdrefdate, s_cdrefno, s_transtype1, s_transtype2, s_amt, s_duedate, s_seqno, s_cashrule, s_margrule,"
                + " s_havestock) values ('C1', 'K1', 'A1', '1', 'DN', ?, 'N1', 'DN', 'DN', ?, 'N1', '1', '7', 500, ?, 1, 'F-1', 'L-1', '0'),"
                + " ('C1', 'K1', 'A1', '1', 'EC', ?, 'Q1', 'EC', 'DN', ?, 'N1', '1', '7', 100, ?, 2, 'F-1', 'L-1', '0')",
                due, due, due, Date.valueOf("2026-12-01"), due, due);

        // Entries are matched in seqno order. N1's 500 takes the whole 300 of cash and puts its
        // other 200 on margin, so Q1's 100 goes to the margin rule.
        new SBRP550().mainpost(new String[] {"-kndate", "20261201"});

        // the DN entry takes the 300 of cash, so the correction falls on the margin side
        assertEquals(Arrays.asList("CBMATCASH 300 N1", "CBMATMARG 200 N1", "MATMARG-EC 100 Q1"),
                TestDB.column("select s_command || ' ' || s_amt || ' ' || s_refno from mgld where s_useflag = '0' order by 1"));
    }

    @Test
    void repostsTheCostOfACusttype5BuyThatCoversAnEarlierSale() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "htr", "mcsd", "mcpd2", "tglc", "mgl", "mgld");
        // Customer type 5, as the test name requires for the covering buy.
        TestDB.customer("C1", "K1", "A1", "01", "M1", "5", "SL", "S1", "0101000000");
        Date monday = Date.valueOf("2026-12-07");
        // rtr lists buy B7 of Monday for reposting on the 10th.
        TestDB.exec("insert into rtr (s_reftype, s_refdate, s_refno, s_custacct, s_custcode, s_repostdate, s_repostst)"
                + " values ('BU', ?, 'B7', 'C1', 'K1', ?, '1')", monday, Date.valueOf("2026-12-10"));
        // the buy B7 of Monday covers the sale S4 of the 4th
        TestDB.exec("insert into mcpd2 (s_account, s_custacct, s_custcode, s_sharecode, s_intype, s_indate, s_inno, s_outtype,"
                + " s_outdate, s_outno, s_matinamtmake, s_matoutamtmake, s_matcost) values ('A1', 'C1', 'K1', 'PTT', 'BU', ?, 'B7',"
                + " 'SE', ?, 'S4', 500, 530, 490)", monday, Date.valueOf("2026-12-04"));
        // mcpd2 carries three amounts, 500, 530 and 490, and the expected row credits 530, the
        // s_matoutamtmake value.
        TestDB.tglc("MCSD", "BUPORTCOST", "C", "J1", "1510");

        new SBRP550().mainpost(new String[] {"-kndate", "20261210"});

        assertEquals(Arrays.asList("J1 1510 C 530 2026-12-07"),
                TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_datadate"
                        + " from mgl where s_postdate = '2026-12-10' and s_difflag = '1'"));
    }

    @Test
    void repostsAWarrantExerciseUnderTheRuleForItsAccount() throws Exception {
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "hewt", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        Date monday = Date.valueOf("2026-12-07");
        TestDB.exec("insert into rtr (s_reftype, s_refdate, s_refno, s_custacct, s_custcode, s_repostdate, s_repostst)"
                + " values ('EW', ?, 'W1', 'C1', 'K1', ?, '1')", monday, Date.valueOf("2026-12-10"));
        // A warrant exercise of 300 by C1/K1 on Monday through broker 12.
        TestDB.exec("insert into hewt (s_reftype, s_refdate, s_refno, s_xchgmkt, s_custacct, s_custcode, s_brokerno, s_trxbranch,"
                + " s_trxmktid, s_trxteamid, s_amt) values ('EW', ?, 'W1', '1', 'C1', 'K1', '12', '01', 'M1', '0101000000', 300)", monday);
        TestDB.tglc("HEWT", "EWAMT", "D", "J7", "1700");
        // Every rule is tied to customer account C1, which the exercise carries.
        TestDB.exec("update tglc set s_custacct = 'C1'");

        new SBRP550().mainpost(new String[] {"-kndate", "20261210"});

        assertEquals(Arrays.asList("J7 1700 D 300 2026-12-07"),
                TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_datadate"
                        + " from mgl where s_postdate = '2026-12-10' and s_difflag = '1'"));
    }

    /**
     * Due on the 25th: a DN entry of 500 under the cash rule given, the month's interest, and a
     * correction made today that reposts the date.
     */
    private static void dueEntries(String dnCashRule) throws Exception {
        // Shared setup: cash and margin -IN rules, EC as the error type, and a balance and three
        // entries for K1.
        TestDB.clear("jrrp", "jcq", "rtr", "jcbl", "jcdm", "hmcbl", "tcbr", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        TestDB.tglc("JCBL", "CBMATCASH-IN", "D", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG-IN", "D", "J2", "1200");
        TestDB.exec("insert into tcbr (s_errcbreftype) values ('EC')");
        // A cash balance of 300 on the 24th, the day before the entries fall due.
        TestDB.exec("insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance, s_margbalance,"
                + " s_availbalance, s_availmargbalance) values ('C1', 'K1', 'A1', '1', ?, 300, 0, 0, 0)", Date.valueOf("2026-11-24"));
        // Each row gives seqno, type and amount; the reference numbers become E1, E2 and E3.
        Object[][] rows = {{1, "DN", 500}, {2, "IN", 100}, {3, "EC", 10}};
        for (Object[] row : rows) {
            // All three rows are made on 1 December, dated the 31st and due on the 25th. Only E1
            // takes the cash rule under test; the others use F-1.
            TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_seqno, s_cbreftype, s_cbrefdate, s_cbrefno,"
                    + " s_amt, s_refdate, s_duedate, s_transtype1, s_transtype2, s_cashrule, s_margrule, s_availrule, s_availmargrule,"
                    + " s_havestock) values ('C1', 'K1', 'A1', '1', ?, ?, ?, ?, ?, ?, ?, '1', '7', ?, 'L-1', 'F-1', 'L-1', '0')",
                    row[0], row[1], Date.valueOf("2026-12-01"), "E" + row[0], row[2], Date.valueOf("2026-12-31"),
                    Date.valueOf("2026-11-25"), row[0].equals(1) ? dnCashRule : "F-1");
        }
    }

    @Test
    void matchesTheInterestDueOnADateAgainstWhatTheEarlierEntriesOfThatDateLeft() throws Exception {
        // E1 keeps the same cash rule as E2 and E3.
        dueEntries("F-1");

        // The run adds -dueflag 1. Only the -IN rules exist, and a single row for E2 is expected.
        new SBRP550().mainpost(new String[] {"-kndate", "20261201", "-dueflag", "1"});

        // the DN entry took the 300 of cash, so the interest falls on the margin side
        assertEquals(Arrays.asList("CBMATMARG-IN 100 E2"),
                TestDB.column("select s_command || ' ' || s_amt || ' ' || s_refno from mgld where s_useflag = '0'"));
    }

    @Test
    void takesAnEmptyCashRuleOfAnEarlierEntryOfTheDateAsNoRule() throws Exception {
        // E1 is given a blank cash rule instead of F-1.
        dueEntries("");

        // Same run as the test above; only E1's cash rule differs, and the expected row moves from
        // the margin side to the cash side.
        new SBRP550().mainpost(new String[] {"-kndate", "20261201", "-dueflag", "1"});

        // the DN entry moves no cash, so the 300 still covers the interest
        assertEquals(Arrays.asList("CBMATCASH-IN 100 E2"),
                TestDB.column("select s_command || ' ' || s_amt || ' ' || s_refno from mgld where s_useflag = '0'"));
    }
}
