/*
 * Checks SBRP510.mainpost over the jcdd interest lines, jcdm notes and jcbl balance entries of one
 * customer, which seed sets up before each test. Each test passes its own -duetransflag and adds
 * only the rows and tglc commands it checks. The interest tests read the result through entries,
 * which keeps only this customer's mgld lines. The jcbl tests seed hmcbl balances and check how
 * the entries, taken in order of s_seqno, are split between the cash and the margin commands.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP510Test {
    /**
     * Inserts one jcdd line for customer K1 with s_refdate fixed at 2026-11-30. amt, taxamt and
     * remainamt are the figures the assertions add up, and duedate together with remainamt decides
     * whether a line posts as due on the run date.
     */
    private static void interest(String cdreftype, String cdrefdate, String cdrefno, String reftype, String refno, int amt, int taxamt,
            int remainamt, String duedate, String transtype1, String transtype2) throws Exception {
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_custacct, s_custcode,"
                + " s_custtype, s_account, s_amt, s_taxamt, s_remainamt, s_duedate, s_transtype1, s_transtype2, s_trxbranch, s_trxmktid,"
                + " s_trxteamid, s_xchgmkt) values (?, ?, ?, ?, ?, ?, 'C1', 'K1', '1', 'A1', ?, ?, ?, ?, ?, ?, '01', 'M1', '0101000000', '1')",
                cdreftype, Date.valueOf(cdrefdate), cdrefno, reftype, Date.valueOf("2026-11-30"), refno, amt, taxamt, remainamt,
                Date.valueOf(duedate), transtype1, transtype2);
    }

    @BeforeEach
    void seed() throws Exception {
        // mgl and mgld are cleared along with the sources, so every assertion sees only this
        // test's run.
        TestDB.clear("jcdd", "jcdm", "jcbl", "tglc", "mgl", "mgld");
        // Removes the tcc2 rows of categories GL and CB, whatever earlier tests left there.
        TestDB.exec("delete from tcc2 where s_category in ('GL', 'CB')");
        // The "1" and "SL" passed here are the values that entries filters on.
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // Each command gets its own journal type and account; accounts 2300 and 2310 of J3 each
        // take one _TR line and one _DUE line, so J3 nets them per account.
        TestDB.tglc("JCDD", "IN_CBINTAMT_TR", "D", "J1", "1300");
        TestDB.tglc("JCDD", "DN_CBINTAMT_TR", "C", "J2", "4300");
        TestDB.tglc("JCDD", "IP_CBINTAMT_TR", "C", "J3", "2300");
        TestDB.tglc("JCDD", "CBINTTAX_TR", "C", "J3", "2310");
        TestDB.tglc("JCDD", "IP_CBINTAMTXTAX_DUE", "D", "J3", "2300");
        TestDB.tglc("JCDD", "CBINTTAX_DUE", "D", "J3", "2310");
    }

    /**
     * Ordering by journal type, account and side fixes the order of the expected lists below.
     */
    private static java.util.List<Object> entries() throws Exception {
        return TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno from mgld"
                + " where s_custtype = '1' and s_subledger = 'SL' order by s_journaltype, s_glaccount, s_debit_credit");
    }

    @Test
    void postsTheMonthsInterestNotesOfTheDateAndThoseSettledAndDueOnIt() throws Exception {
        // N1's jcdm amount of 55 is what DN_CBINTAMT_TR posts, while the IN line's own 50 goes to
        // IN_CBINTAMT_TR.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('DN', ?, 'N1', 55)", Date.valueOf("2026-12-15"));
        interest("DN", "2026-12-15", "N1", "IN", "I1", 50, 0, 5, "2026-12-20", "1", "7");
        // N2 is dated and due on the run date with nothing left, so both its _TR and its _DUE
        // lines post: 30 + 3 = 33 on IP_CBINTAMT_TR, and 30 without tax on IP_CBINTAMTXTAX_DUE.
        interest("CN", "2026-12-15", "N2", "IP", "P1", 30, 3, 0, "2026-12-15", "6", "4");
        // of another day, and due on it with an amount left: neither posts
        interest("CN", "2026-12-14", "N3", "IP", "P2", 70, 7, 0, "2026-12-14", "6", "4");
        interest("CN", "2026-12-14", "N4", "IP", "P3", 20, 2, 1, "2026-12-15", "6", "4");

        // With flag 110 the run is expected to post the IN and DN lines as well as the IP ones.
        new SBRP510().mainpost(new String[] {"-kndate", "20261215", "-duetransflag", "110"});

        assertEquals(Arrays.asList("IN_CBINTAMT_TR D 50 I1", "DN_CBINTAMT_TR C 55 N1", "IP_CBINTAMT_TR C 33 P1",
                "IP_CBINTAMTXTAX_DUE D 30 P1", "CBINTTAX_TR C 3 P1", "CBINTTAX_DUE D 3 P1"), entries());
        // J3 nets each of its two accounts apart: 33 - 30 on 2300, 3 - 3 on 2310
        assertEquals(Arrays.asList("J1 1300 D 50", "J2 4300 C 55", "J3 2300 C 3", "J3 2310 D 0"), TestDB.column(
                "select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt from mgl order by 1"));
    }

    @Test
    void postsTheMarginSideOfASaleUnderTheSaleCommand() throws Exception {
        // Each side of a sale gets its own command, account and journal type, so the single line
        // below shows which side took the 800.
        TestDB.tglc("JCBL", "CBMATCASH-SE", "C", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG-SE", "C", "J2", "1200");
        // the note of a sale, whose rules take the margin side first
        Date due = Date.valueOf("2026-12-01");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', ?, 'N1', 800)", due);
        // The cbrefno S1 differs from the note N1, and the expected line carries S1 as its refno.
        TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_cbreftype, s_cbrefdate, s_cbrefno, s_reftype,"
                + " s_cdreftype, s_cdrefdate, s_cdrefno, s_transtype1, s_transtype2, s_amt, s_duedate, s_seqno, s_cashrule, s_margrule,"
                + " s_havestock) values ('C1', 'K1', 'A1', '1', 'SE', ?, 'S1', 'SE', 'CN', ?, 'N1', '1', '7', 800, ?, 1, 'L+1', 'L+1', '0')",
                Date.valueOf("2026-11-27"), due, due);

        new SBRP510().mainpost(new String[] {"-kndate", "20261201", "-duetransflag", "001"});

        assertEquals(Arrays.asList("CBMATMARG-SE C 800 S1"),
                TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno from mgld"));
    }

    @Test
    void onTheLastBankDateOfTheMonthTakesTheNotesOfTheMonthsLastDayToo() throws Exception {
        // 29 January 2027 is a Friday, the 31st a Sunday
        interest("CN", "2027-01-31", "N5", "IP", "P5", 40, 4, 0, "2027-02-10", "6", "4");
        // N6 is dated the 30th, a Saturday by the calendar noted above, so it is not the month's
        // last day and must not post.
        interest("CN", "2027-01-30", "N6", "IP", "P6", 60, 6, 0, "2027-02-10", "6", "4");

        // 2027-01-29 is the month's last bank date by the calendar above, so N5 of the 31st is
        // taken: 40 + 4 = 44, and tax 4.
        new SBRP510().mainpost(new String[] {"-kndate", "20270129", "-duetransflag", "010"});
        assertEquals(Arrays.asList("IP_CBINTAMT_TR C 44 P5", "CBINTTAX_TR C 4 P5"), entries());

        // Clears the output so the second run is judged on its own.
        TestDB.clear("mgl", "mgld");
        // A day earlier is not the last bank date, so no note of the 31st may post.
        new SBRP510().mainpost(new String[] {"-kndate", "20270128", "-duetransflag", "010"});
        assertEquals(Collections.emptyList(), entries());
    }

    @Test
    void matchesTheDaysBalanceEntriesAgainstTheBalanceBroughtForward() throws Exception {
        // hmcbl and tcbr start empty, so the two snapshots below are the only balances.
        TestDB.clear("hmcbl", "tcbr");
        TestDB.tglc("JCBL", "CBMATCASH", "D", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG", "D", "J2", "1200");
        // the last snapshot before the date is the balance brought forward
        for (Object[] bf : new Object[][] {{Date.valueOf("2026-11-27"), 900}, {Date.valueOf("2026-11-30"), 300}}) {
            // The snapshots are 900 on 2026-11-27 and 300 on 2026-11-30, so 300 is what the
            // entries can draw as cash.
            TestDB.exec("insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance, s_margbalance,"
                    + " s_availbalance, s_availmargbalance) values ('C1', 'K1', 'A1', '1', ?, ?, 0, 0, 0)", bf);
        }
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('DN', ?, 'N1', 600)", Date.valueOf("2026-12-01"));
        for (int seqno = 1; seqno <= 2; seqno++) {
            // Entry 1 is 500 and entry 2 is 100, both with s_cashrule F-1 and s_margrule L-1.
            TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_cbreftype, s_cbrefdate, s_cbrefno, s_reftype,"
                    + " s_cdreftype, s_cdrefdate, s_cdrefno, s_transtype1, s_transtype2, s_amt, s_duedate, s_seqno, s_cashrule, s_margrule,"
                    + " s_havestock) values ('C1', 'K1', 'A1', '1', 'DN', ?, 'N1', 'DN', 'DN', ?, 'N1', '1', '7', ?, ?, ?, 'F-1', 'L-1', '0')",
                    Date.valueOf("2026-12-01"), Date.valueOf("2026-12-01"), seqno == 1 ? 500 : 100, Date.valueOf("2026-12-01"), seqno);
        }

        new SBRP510().mainpost(new String[] {"-kndate", "20261201", "-duetransflag", "001"});

        // cash covers 300 of the first entry and the margin side the rest; the second finds no cash left
        assertEquals(Arrays.asList("CBMATCASH D 300 N1", "CBMATMARG D 200 N1", "CBMATMARG D 100 N1"),
                TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno from mgld"
                        + " order by s_command, s_amt desc"));
    }

    @Test
    void matchesTheInterestDueInTheMonthAgainstWhatTheEarlierEntriesOfItsDueDateLeft() throws Exception {
        // The only balance is the single snapshot below.
        TestDB.clear("hmcbl", "tcbr");
        TestDB.tglc("JCBL", "CBMATCASH-IN", "D", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG-IN", "D", "J2", "1200");
        // 300 of cash on 2026-12-14, the day before the run.
        TestDB.exec("insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance, s_margbalance,"
                + " s_availbalance, s_availmargbalance) values ('C1', 'K1', 'A1', '1', ?, 300, 0, 0, 0)", Date.valueOf("2026-12-14"));
        // N1's jcdm row carries branch 02, which the E2 line must take; N2 has no jcdm row.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_trxbranch, s_amt) values ('DN', ?, 'N1', '02', 600)",
                Date.valueOf("2026-12-01"));
        // a DN entry of 500 due on the 15th, then two interest entries of the month due with it, the
        // second on a note that has no jcdm row
        Object[][] rows = {{1, "DN", "E1", "N1", 500}, {2, "IN", "E2", "N1", 100}, {3, "IN", "E3", "N2", 50}};
        for (Object[] row : rows) {
            // Every entry is due on 2026-12-15 and has s_refdate 2026-12-31, in the same month as
            // the run date.
            TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_seqno, s_cbreftype, s_cbrefdate, s_cbrefno,"
                    + " s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_refdate, s_duedate, s_transtype1, s_transtype2, s_cashrule, s_margrule,"
                    + " s_availrule, s_availmargrule, s_havestock) values ('C1', 'K1', 'A1', '1', ?, ?, ?, ?, 'DN', ?, ?, ?, ?, ?, '1', '7',"
                    + " 'F-1', 'L-1', 'F-1', 'L-1', '0')",
                    row[0], row[1], Date.valueOf("2026-12-01"), row[2], Date.valueOf("2026-12-01"), row[3], row[4],
                    Date.valueOf("2026-12-31"), Date.valueOf("2026-12-15"));
        }

        // Only -IN commands are seeded, so E1 posts no line of its own, but its 500, met first,
        // still counts against the cash.
        new SBRP510().mainpost(new String[] {"-kndate", "20261215", "-duetransflag", "100"});

        // the DN entry took the 300 of cash, so both fall on the margin side; the second keeps no branch
        assertEquals(Arrays.asList("CBMATMARG-IN 100 E2 02", "CBMATMARG-IN 50 E3 "),
                TestDB.column("select s_command || ' ' || s_amt || ' ' || s_refno || ' ' || s_glbranch from mgld order by s_refno"));
    }

    @Test
    void anEarlierEntryOfTheDueDateWithAnEmptyCashRuleLeavesTheCashToTheInterest() throws Exception {
        TestDB.clear("hmcbl", "tcbr");
        TestDB.tglc("JCBL", "CBMATCASH-IN", "D", "J1", "1100");
        TestDB.tglc("JCBL", "CBMATMARG-IN", "D", "J2", "1200");
        // The same 300 of cash as in the previous test.
        TestDB.exec("insert into hmcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_postdate, s_cashbalance, s_margbalance,"
                + " s_availbalance, s_availmargbalance) values ('C1', 'K1', 'A1', '1', ?, 300, 0, 0, 0)", Date.valueOf("2026-12-14"));
        // a DN entry of 500 without a cash rule, then an interest entry of the month due with it
        Object[][] rows = {{1, "DN", "E1", ""}, {2, "IN", "E2", "F-1"}};
        // E1 is seeded with no cash rule and E2 with F-1, the rule the previous test's entries
        // had.
        for (Object[] row : rows) {
            TestDB.exec("insert into jcbl (s_custacct, s_custcode, s_account, s_xchgmkt, s_seqno, s_cbreftype, s_cbrefdate, s_cbrefno,"
                    + " s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_refdate, s_duedate, s_transtype1, s_transtype2, s_cashrule, s_margrule,"
                    + " s_availrule, s_availmargrule, s_havestock) values ('C1', 'K1', 'A1', '1', ?, ?, ?, ?, 'DN', ?, 'N1', ?, ?, ?, '1', '7',"
                    + " ?, 'L-1', 'F-1', 'L-1', '0')",
                    row[0], row[1], Date.valueOf("2026-12-01"), row[2], Date.valueOf("2026-12-01"), (int) row[0] == 1 ? 500 : 100,
                    Date.valueOf("2026-12-31"), Date.valueOf("2026-12-15"), row[3]);
        }

        // Same run date and flag as the previous test.
        new SBRP510().mainpost(new String[] {"-kndate", "20261215", "-duetransflag", "100"});

        // the DN entry moves no cash, so the 300 still covers the interest
        assertEquals(Arrays.asList("CBMATCASH-IN 100 E2"),
                TestDB.column("select s_command || ' ' || s_amt || ' ' || s_refno from mgld order by s_refno"));
    }
}
