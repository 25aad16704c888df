/*
 * Tests how SBRP777's mainpost posts notes paid on 2026-12-01 into jcbl and the cash balances. mcq
 * rows select CN notes and mar rows select DN notes, jcdd gives their lines, and tcbr gives, for
 * each line type, the rule for each balance. Every line belongs to customer A1/C1 account 01, so
 * all amounts land in one mcbl row that starts at 100. Each test edits the seeded rows before it
 * calls mainpost.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SBRP777Test {
    /**
     * ARGS passes only the run date; the flag test adds -postflag 3 and -cdreferno.
     */
    private static final String[] ARGS = {"-kndate", "20261201"};
    private static final String JCDD = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno,"
            + " s_seqno, s_custacct, s_custcode, s_account, s_amt, s_transtype1, s_transtype2, s_subtype, s_xchgmkt)"
            + " values (?, '2026-11-28', ?, 1, ?, '2026-11-27', ?, 1, 'A1', 'C1', '01', ?, '1', '1', '0', '1')";

    /** CN001 (a sale of 1000) and DN001 (a purchase of 400) paid by transfer on the date; cash 100. */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("mcq", "mar", "jcdd", "tcbr", "mcbl", "hmcbl", "jcbl");
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_status, s_paytype, s_postdate)"
                + " values ('CN', '2026-11-28', 'CN001', 1, '3', '02', '2026-12-01')");
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_status, s_paytype, s_postdate)"
                + " values ('DN', '2026-11-28', 'DN001', 1, '3', '02', '2026-12-01')");
        TestDB.exec(JCDD, "CN", "CN001", "SE", "S0001", 1000);
        TestDB.exec(JCDD, "DN", "DN001", "BU", "B0001", 400);
        // The SE and BU rules carry the same transaction types as the jcdd lines; the advance rule
        // is empty for both.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_imgrule, s_advrule, s_cashrule,"
                + " s_availrule, s_availmargrule) values ('SE', '1', '1', '0', '0', 'F+1', '', 'F+1', 'F+1', 'F+1'),"
                + " ('BU', '1', '1', '0', '0', 'F-1', '', 'F-1', 'F-1', 'F-1')");
        TestDB.exec("insert into mcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance) values ('01', 'A1', 'C1', '1', 100, 0, 100, 100, 0, 0)");
    }

    @Test
    void postsCreditThenDebitItemsIntoTheCashBalance() throws Exception {
        // Here mainpost returns 1 when it posts both notes.
        assertEquals(1, new SBRP777().mainpost(ARGS));

        // The expected sequence numbers begin with the date 20261201, and the SE entry sorts
        // before the BU entry, so credits are posted ahead of debits.
        assertEquals(Arrays.asList("SE 1000 202612011000", "BU 400 202612012000"),
                TestDB.column("select s_cbreftype || ' ' || s_amt || ' ' || s_seqno from jcbl order by s_seqno"));
        // 100 + 1000 - 400 in each balance the rules name, and the day's snapshot of it
        assertEquals(List.of("700 700 700 0"),
                TestDB.column("select s_imgbalance || ' ' || s_cashbalance || ' ' || s_availbalance || ' ' || s_availmargbalance from mcbl"));
        assertEquals(List.of("2026-12-01 01 700"), TestDB.column("select s_postdate || ' ' || s_account || ' ' || s_cashbalance from hmcbl"));
    }

    @Test
    void anEmptyCashRuleLeavesTheCashBalanceAlone() throws Exception {
        TestDB.exec("update tcbr set s_cashrule = '' where s_cbreftype = 'SE'");

        assertEquals(1, new SBRP777().mainpost(ARGS));

        // the sale adds nothing to cash, so the purchase takes the 100 there; the other balances move as before
        assertEquals(List.of("700 0 700"), TestDB.column("select s_imgbalance || ' ' || s_cashbalance || ' ' || s_availbalance from mcbl"));
    }

    @Test
    void flag3PostsEachLineOfTheNamedReferOnce() throws Exception {
        // CN001 gets a second line of 500, and a separate CN002 gets a line of 50. Only CN001 is
        // named, so the expected cash is 100 + 1000 + 500 = 1600: CN002 and the DN001 purchase are
        // left out.
        TestDB.exec(JCDD, "CN", "CN001", "SE", "S0002", 500);
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_status, s_paytype, s_postdate)"
                + " values ('CN', '2026-11-28', 'CN002', 1, '3', '02', '2026-12-01')");
        TestDB.exec(JCDD, "CN", "CN002", "SE", "S0003", 50);

        new SBRP777().mainpost(new String[] {"-kndate", "20261201", "-postflag", "3", "-cdreferno", "CN-20261128-CN001"});

        assertEquals(Arrays.asList("S0001 1000", "S0002 500"), TestDB.column("select s_refno || ' ' || s_amt from jcbl order by s_seqno"));
        assertEquals(List.of("1600"), TestDB.column("select s_cashbalance || '' from mcbl"));
    }

    @Test
    void aCreditNotePaidInTwoPartsPostsItsLinesOnce() throws Exception {
        // A second payment row (seq 2) for CN001 must not post its lines twice: cash stays 100 +
        // 1000 - 400 = 700, not 1700.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_status, s_paytype, s_postdate)"
                + " values ('CN', '2026-11-28', 'CN001', 2, '3', '02', '2026-12-01')");

        new SBRP777().mainpost(ARGS);

        assertEquals(Arrays.asList("SE 1000", "BU 400"), TestDB.column("select s_cbreftype || ' ' || s_amt from jcbl order by s_seqno"));
        assertEquals(List.of("700"), TestDB.column("select s_cashbalance || '' from mcbl"));
    }

    @Test
    void aDateWithoutCreditItemsPostsNothing() throws Exception {
        TestDB.clear("mcq");

        // With no credit items selected, mainpost is expected to throw, and jcbl must stay empty.
        assertThrows(Exception.class, () -> new SBRP777().mainpost(ARGS));

        assertEquals(List.of(), TestDB.column("select s_seqno from jcbl"));
    }
}
