/*
 * Checks SBRP735, which posts credit and debit notes paid on the run date into cash balances. It
 * writes one jcbl row per note's trade line, applies the tcbr rules of the trade side to mcbl,
 * keeps a dated copy in hmcbl and stamps the receive date on mcq and mar. The seed gives sale
 * CN001 of 1000 and purchase DN001 of 400 on balances of 100. The tests vary jcdm, jcm, the rules
 * and a second mar row.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP735Test {
    private static final String[] ARGS = {"-kndate", "20261201"};
    /**
     * Binds note type, note number, trade side, trade number and amount. Transaction types 1 and 1
     * with subtype 0 match the keys of the tcbr rows.
     */
    private static final String JCDD = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno,"
            + " s_custacct, s_custcode, s_account, s_amt, s_transtype1, s_transtype2, s_subtype, s_xchgmkt)"
            + " values (?, '2026-11-28', ?, 1, ?, '2026-11-27', ?, 1, 'A1', 'C1', '01', ?, '1', '1', '0', '1')";

    /** CN001 (a sale of 1000) and DN001 (a purchase of 400), both paid by transfer and posted on the date. */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "mcq", "mar", "jcdm", "jcdd", "jcm", "tcbr", "mcbl", "hmcbl", "jcbl");
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_amt, s_status, s_paytype, s_postdate)"
                + " values ('CN', '2026-11-28', 'CN001', 1, '01', 1000, '3', '02', '2026-12-01')");
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_account, s_amt, s_status, s_paytype, s_postdate)"
                + " values ('DN', '2026-11-28', 'DN001', 1, 'A1', '01', 400, '3', '02', '2026-12-01')");
        TestDB.exec(JCDD, "CN", "CN001", "SE", "S0001", 1000);
        TestDB.exec(JCDD, "DN", "DN001", "BU", "B0001", 400);
        // SE rules add and BU rules subtract in the image, cash and available balances: 100 + 1000
        // - 400 = 700.
        TestDB.exec("insert into tcbr (s_cbreftype, s_transtype1, s_transtype2, s_subtype, s_reverseflag, s_imgrule, s_cashrule, s_availrule)"
                + " values ('SE', '1', '1', '0', '0', 'F+1', 'F+1', 'F+1'), ('BU', '1', '1', '0', '0', 'F-1', 'F-1', 'F-1')");
        // Only the image, cash and available balances start at 100; the advance and margin
        // balances start at 0 and no rule names them.
        TestDB.exec("insert into mcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance) values ('01', 'A1', 'C1', '1', 100, 0, 100, 100, 0, 0)");
    }

    @Test
    void postsCreditThenDebitNoteIntoTheCashBalance() throws Exception {
        // The jcdm amount equals CN001's detail amount, so the whole sale is posted.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', '2026-11-28', 'CN001', 1000)");

        assertEquals(0, new SBRP735().mainpost(ARGS));

        // The SE row sorts before the BU row in s_seqno, so the credit note posts first.
        assertEquals(Arrays.asList("SE 1000 2026120100001000", "BU 400 2026120100002000"),
                TestDB.column("select s_cbreftype || ' ' || s_amt || ' ' || s_seqno from jcbl order by s_seqno"));
        // 100 + 1000 - 400 in each balance the rules name
        assertEquals(List.of("700 700 700"), TestDB.column("select s_imgbalance || ' ' || s_cashbalance || ' ' || s_availbalance from mcbl"));
        // hmcbl keeps the balance after the run under the run date.
        assertEquals(List.of("2026-12-01 700"), TestDB.column("select s_postdate || ' ' || s_cashbalance from hmcbl"));
        // The cheque and the receipt row both get the run date as receive date.
        assertEquals(Arrays.asList("2026-12-01", "2026-12-01"),
                TestDB.column("select s_receivedate::text from mcq union all select s_receivedate::text from mar"));
    }

    @Test
    void aDebitNoteReceivedInTwoPartsPostsItsLinesOnce() throws Exception {
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', '2026-11-28', 'CN001', 1000)");
        // A second mar row of DN001, at sequence 2 for 100, so the note is paid in two parts.
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_account, s_amt, s_status, s_paytype, s_postdate)"
                + " values ('DN', '2026-11-28', 'DN001', 2, 'A1', '01', 100, '3', '02', '2026-12-01')");

        new SBRP735().mainpost(ARGS);

        // There is still one BU row of 400: the detail is posted once per note, not once per mar
        // row.
        assertEquals(List.of("BU 400"), TestDB.column("select s_cbreftype || ' ' || s_amt from jcbl where s_cbreftype = 'BU'"));
        // Both mar rows of the note are stamped.
        assertEquals(Arrays.asList("2026-12-01", "2026-12-01"), TestDB.column("select s_receivedate::text from mar"));
    }

    @Test
    void aTwoCharacterImageRuleAddsTheAmount() throws Exception {
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', '2026-11-28', 'CN001', 1000)");
        // F1 with no sign still adds, so the image balance ends at 100 + 1000 - 400 = 700, as with
        // F+1.
        TestDB.exec("update tcbr set s_imgrule = 'F1' where s_cbreftype = 'SE'");

        assertEquals(0, new SBRP735().mainpost(ARGS));

        assertEquals(List.of("700"), TestDB.column("select s_imgbalance || '' from mcbl"));
    }

    @Test
    void anEmptyCashRuleLeavesTheCashBalanceAlone() throws Exception {
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', '2026-11-28', 'CN001', 1000)");
        // With no where clause, both sides lose their cash rule.
        TestDB.exec("update tcbr set s_cashrule = ''");

        assertEquals(0, new SBRP735().mainpost(ARGS));

        // an empty cash rule is no rule, as a null one is: the image and available balances still move
        assertEquals(List.of("700 100 700"), TestDB.column("select s_imgbalance || ' ' || s_cashbalance || ' ' || s_availbalance from mcbl"));
    }

    @Test
    void aSplitCreditNotePostsOnlyThePartPaidUnderItsSequence() throws Exception {
        // jcdm shows 1600, while jcm pays only 250 of trade S0001 under sequence 1.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt) values ('CN', '2026-11-28', 'CN001', 1600)");
        TestDB.exec("insert into jcm (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_payamt)"
                + " values ('CN', '2026-11-28', 'CN001', 1, 'SE', '2026-11-27', 'S0001', 1, 250)");

        new SBRP735().mainpost(ARGS);

        // The SE line posts the 250 paid under the sequence, not the 1000 detail amount.
        assertEquals(List.of("SE 250"), TestDB.column("select s_cbreftype || ' ' || s_amt from jcbl where s_cbreftype = 'SE'"));
    }

    @Test
    void aCreditNoteWithoutAJcdmRowPostsItsFullDetailAmount() throws Exception {
        // The seed adds no jcdm row for CN001, so the jcdd amount of 1000 is what gets posted.
        assertEquals(0, new SBRP735().mainpost(ARGS));

        assertEquals(List.of("SE 1000"), TestDB.column("select s_cbreftype || ' ' || s_amt from jcbl where s_cbreftype = 'SE'"));
    }
}
