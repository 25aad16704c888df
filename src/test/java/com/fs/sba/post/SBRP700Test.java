/*
 * Checks SBRP700, which posts confirmed receipts held in mar onto their debit notes. It writes the
 * receipt header, lines, cheque and cheque match, and reduces the open amounts of jcdm and jcdd.
 * It also stamps the mar row with the post date and receipt reference. The tests cover a full run,
 * a postflag 3 run limited to one named note, refusal of a reference of the wrong length, and
 * linking of interest rows to the receipt.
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

class SBRP700Test {

    /** DN001 of two lines (600 and 700) and a confirmed receipt of 1000 for it in MAR. */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "mar", "jcdm", "jcdd", "jrpm", "jrpd", "jcq", "jrcq", "vtaccpayment", "vtbankbranch");
        // The receipt to post: 1000 for DN001 at status 3 and pay type 02, with a settle date
        // equal to the run date.
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_account, s_amt, s_adjamt,"
                + " s_status, s_paytype, s_transtype1, s_settledate) values ('DN', '2026-11-28', ?, 1, 'A1', 'C1', '01', 1000, 0, '3', '02', '1', '2026-12-01')", "DN001");
        // DN001 is open for 1300, which is 600 + 700 of its two lines.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_amt, s_remainamt, s_dueremainamt)"
                + " values ('DN', '2026-11-28', 'DN001', 'A1', 'C1', '01', 1300, 1300, 1300)");
        String jcdd = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_amt,"
                + " s_remainamt, s_dueremainamt) values ('DN', '2026-11-28', 'DN001', ?, 'BU', '2026-11-27', ?, 1, ?, ?, ?)";
        TestDB.exec(jcdd, 1, "B0001", 600, 600, 600);
        TestDB.exec(jcdd, 2, "B0002", 700, 700, 700);
        // The account's paying bank row and the company branch row below both carry clearing bank
        // 002.
        TestDB.exec("insert into vtaccpayment (v_account, v_custcode, v_rptype, v_transtype, v_clearbankcode, v_bankcode, v_bankbranchcode,"
                + " v_bankaccno) values ('01', 'C1', 'P', 'TRADE', '002', 'BK2', '0201', 'ACC-C1')");
        TestDB.exec("insert into vtbankbranch (v_bankbranchcode, v_bankcode, v_compaccno, v_clearbankcode) values ('0001', 'BK1', 'COMP-001', '002')");
    }

    @Test
    void postsTheReceiptOverTheOpenLinesOfTheDebitNote() throws Exception {
        assertEquals(0, new SBRP700().mainpost(new String[] {"-kndate", "20261201"}));

        // The receipt number is generated, so it is read back by note and amount instead of being
        // fixed in the test.
        String rprefno = (String) TestDB.column("select s_rprefno from jrpm where s_cdrefno = 'DN001' and s_payamt = 1000").get(0);
        assertEquals(List.of("2026-12-01 RV " + rprefno), TestDB.column("select s_postdate || ' ' || s_rpreftype || ' ' || s_rprefno from mar"));
        // the first line is cleared, the second keeps 300
        assertEquals(Arrays.asList(BigDecimal.ZERO, new BigDecimal("300")), TestDB.column("select s_remainamt from jcdd order by s_cdseqno"));
        assertEquals(List.of("300 300"), TestDB.column("select s_remainamt || ' ' || s_dueremainamt from jcdm"));
        assertEquals(Arrays.asList("1 B0001 600", "2 B0002 400"),
                TestDB.column("select s_rpseqno || ' ' || s_refno || ' ' || s_payamt from jrpd where s_rprefno = ? order by s_rpseqno", rprefno));
        // the cheque takes the account's paying bank and the clearing bank's company account
        assertEquals(List.of("02 1000 002 BK2 BK1 COMP-001"), TestDB.column("select s_paytype || ' ' || s_totalamt || ' ' || s_clearbankcode"
                + " || ' ' || s_cbankcode || ' ' || s_bbankcode || ' ' || s_bbankaccno from jcq where s_rprefno = ?", rprefno));
        assertEquals(Arrays.asList("B0001 600", "B0002 400"),
                TestDB.column("select s_refno || ' ' || s_matamt from jrcq where s_rprefno = ? order by s_refno", rprefno));
    }

    @Test
    void postsOnlyTheNamedDebitNoteWithPostflag3() throws Exception {
        // A second confirmed note that the filtered run must leave without a post date.
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_amt, s_status) values ('DN', '2026-11-28', 'DN002', 1, 50, '3')");

        // The refer joins type, date as yyyyMMdd and number with dashes.
        new SBRP700().mainpost(new String[] {"-kndate", "20261201", "-postflag", "3", "-cdrefer", "DN-20261128-DN001"});

        assertEquals(List.of("DN001"), TestDB.column("select s_cdrefno from mar where s_postdate is not null"));
    }

    @Test
    void refusesAReferOfTheWrongLengthWithPostflag3InsteadOfPostingEveryRow() throws Exception {
        // DN1 is two characters shorter than the five of DN001, and mainpost must throw.
        assertThrows(Exception.class,
                () -> new SBRP700().mainpost(new String[] {"-kndate", "20261201", "-postflag", "3", "-cdrefer", "DN-20261128-DN1"}));

        // Nothing is posted before the throw: neither DN001 nor DN002 gets a post date.
        assertEquals(List.of(), TestDB.column("select s_cdrefno from mar where s_postdate is not null"));
    }

    @Test
    void linksTheInterestRowsOfTheDebitNoteToTheReceiptPrintedAfterItsSettleDate() throws Exception {
        TestDB.clear("joi");
        // The print date falls one day after the settle date 2026-12-01.
        TestDB.exec("update mar set s_printdate = '2026-12-02'");
        // One interest row of 10 for DN001 with no receipt reference yet.
        TestDB.exec("insert into joi (s_cdreftype, s_cdrefdate, s_cdrefno, s_seqno, s_intamt) values ('DN', '2026-11-28', 'DN001', 1, 10)");

        new SBRP700().mainpost(new String[] {"-kndate", "20261201"});

        // joi ends up with the same receipt type and number as the jrpm row posted for DN001.
        assertEquals(TestDB.column("select s_rpreftype || s_rprefno from jrpm where s_cdrefno = 'DN001'"),
                TestDB.column("select s_rpreftype || s_rprefno from joi"));
    }
}
