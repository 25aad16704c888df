/*
 * Drives SBRP670 over settled trades in jrm and checks the documents it produces. These are share
 * transfer rows in jsh and jsm, payment of a credit note's cheque, receipt of a debit note with
 * its cheque match, and overdue interest. A shared seed builds a sale of 100 units paid by cheque
 * CN001 and a purchase of 200 units received against DN001. Each test adjusts those rows, calls
 * mainpost once and compares joined column text. Every run in these tests is expected to return 0.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP670Test {
    /**
     * Run date 2026-12-01, the confirm and due date of both seeded trades.
     */
    private static final String[] ARGS = {"-kndate", "20261201"};

    /** A sold share paid by cheque CN001 and a bought share received against DN001, both settled on the date. */
    @BeforeEach
    void seed() throws Exception {
        TestDB.clear("tcc2", "tcust", "jrm", "mcq", "lmcq", "jsh", "jsm", "jss", "jcm", "jcq", "jrpm", "jrpd", "jrcq",
                "ljrpd", "ljrcq", "jcdm", "jcdd", "msa", "tgenrefer");
        // AUTOGENTI, AUTOGENTO and CREATEMSA under CUSTODIAN are all 1 for every test.
        TestDB.exec("insert into tcc2 values ('CUSTODIAN', 'AUTOGENTI', '1'), ('CUSTODIAN', 'AUTOGENTO', '1'), ('CUSTODIAN', 'CREATEMSA', '1')");
        TestDB.exec("insert into tcust (s_custcode, s_custtype) values ('C1', '1')");
        // Binds side, trade number, note type, note number, units, settled units, amount and
        // settled amount. Both trades are on time (late flag 0), confirmed and due on 2026-12-01.
        String jrm = "insert into jrm (s_reftype, s_refdate, s_refno, s_seqno, s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno,"
                + " s_custacct, s_custcode, s_account, s_sharecode, s_trxbranch, s_unit, s_stunit, s_amt, s_stamt, s_lateflag,"
                + " s_confirmdate, s_duedate, s_userid) values (?, '2026-11-27', ?, 1, ?, '2026-11-28', ?, 1, 'A1', 'C1', '01', 'ABC',"
                + " '01', ?, ?, ?, ?, '0', '2026-12-01', '2026-12-01', 'U1')";
        TestDB.exec(jrm, "SE", "S0001", "CN", "CN001", 100, 100, 1000, 1000);
        TestDB.exec(jrm, "BU", "B0001", "DN", "DN001", 200, 200, 2000, 2000);
        // The cheque of CN001 starts at status 1 and pay type 01 for the whole sale amount of
        // 1000.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_account, s_custtype,"
                + " s_amt, s_adjamt, s_paytype, s_status) values ('CN', '2026-11-28', 'CN001', 1, 'A1', 'C1', '01', '1', 1000, 0, '01', '1')");
        // DN001 is open in full: every remaining amount is 2000 in jcdm and in its single jcdd
        // line.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_amt, s_remainamt,"
                + " s_dueremainamt, s_chqpassremainamt, s_duedate, s_transtype1) values ('DN', '2026-11-28', 'DN001', 'A1', 'C1', '01', 2000, 2000, 2000, 2000, '2026-12-01', 'BU')");
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_amt,"
                + " s_remainamt, s_dueremainamt, s_chqpassremainamt) values ('DN', '2026-11-28', 'DN001', 1, 'BU', '2026-11-27', 'B0001', 1, 2000, 2000, 2000, 2000)");
    }

    @Test
    void generatesTransfersPaysTheChequeAndReceivesTheDebitNote() throws Exception {
        assertEquals(0, new SBRP670().mainpost(ARGS));

        // The TI row carries the sale's 100 units and the TO row the purchase's 200; ordering by
        // reftype puts TI first.
        assertEquals(Arrays.asList("TI D 100", "TO E 200"),
                TestDB.column("select s_reftype || ' ' || s_txtype || ' ' || s_unit from jsh order by s_reftype"));
        // Each transfer points back at its trade by matched type, number and units, in the same
        // TI-then-TO order.
        assertEquals(Arrays.asList("SE S0001 100", "BU B0001 200"),
                TestDB.column("select s_matreftype || ' ' || s_matrefno || ' ' || s_matunit from jsm order by s_reftype"));
        // the cheque is printed and paid under a payment voucher
        assertEquals(List.of("3 24 2026-12-01 PV"),
                TestDB.column("select s_status || ' ' || s_paytype || ' ' || s_postdate || ' ' || s_rpreftype from mcq"));
        // the debit note is received in full with the settled amount
        assertEquals(Arrays.asList("PV 1000", "RV 2000"),
                TestDB.column("select s_rpreftype || ' ' || s_payamt from jrpm order by s_rpreftype"));
        // Both cheque rows carry pay type 24: the payment voucher at 1000 and the receipt at the
        // full 2000.
        assertEquals(Arrays.asList("PV 24 1000", "RV 24 2000"),
                TestDB.column("select s_rpreftype || ' ' || s_paytype || ' ' || s_totalamt from jcq order by s_rpreftype"));
        // The whole 2000 is matched, which brings DN001's remaining amount down to 0.
        assertEquals(List.of(new BigDecimal("2000")), TestDB.column("select s_matamt from jrcq"));
        assertEquals(List.of(BigDecimal.ZERO), TestDB.column("select s_remainamt from jcdm"));
        // Both jrm rows take the run date as post date.
        assertEquals(Arrays.asList("2026-12-01", "2026-12-01"), TestDB.column("select s_postdate::text from jrm"));
    }

    /** CN001's two sales settle under two settlement references, with CN002's in between: each cheque is printed once, whole. */
    @Test
    void printsEachChequeOnceForAllItsSettlementReferences() throws Exception {
        // The seed's sale is replaced by three sales that each carry their own ST reference.
        TestDB.exec("delete from jrm where s_cdreftype = 'CN'");
        // Binds trade number, note number, amount, settled amount and ST number.
        String jrm = "insert into jrm (s_reftype, s_refdate, s_refno, s_seqno, s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct,"
                + " s_custcode, s_account, s_sharecode, s_trxbranch, s_unit, s_stunit, s_amt, s_stamt, s_lateflag, s_confirmdate, s_duedate,"
                + " s_userid, s_streftype, s_strefdate, s_strefno) values ('SE', '2026-11-27', ?, 1, 'CN', '2026-11-28', ?, 1, 'A1', 'C1', '01',"
                + " 'ABC', '01', 10, 10, ?, ?, '0', '2026-12-01', '2026-12-01', 'U1', 'ST', '2026-12-01', ?)";
        // CN001 is settled as 600 under 00001 and 400 under 00003, and CN002's 300 sits under
        // 00002 between them.
        TestDB.exec(jrm, "S0001", "CN001", 600, 600, "00001");
        TestDB.exec(jrm, "S0002", "CN002", 300, 300, "00002");
        TestDB.exec(jrm, "S0003", "CN001", 400, 400, "00003");
        // CN002 needs a cheque row of its own, since the seed creates only CN001's.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_custacct, s_custcode, s_account, s_custtype,"
                + " s_amt, s_adjamt, s_paytype, s_status) values ('CN', '2026-11-28', 'CN002', 1, 'A1', 'C1', '01', '1', 300, 0, '01', '1')");

        assertEquals(0, new SBRP670().mainpost(ARGS));

        // Each cheque stays one row at sequence 1 with its whole amount and status 3, so CN001's
        // 1000 is not split into 600 and 400.
        assertEquals(Arrays.asList("CN001 1 1000 3", "CN002 1 300 3"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_cdseqno, s_amt, s_status) from mcq order by 1"));
    }

    @Test
    void reversesAnEarlierReceiptOfTheDebitNoteAndRebuildsIt() throws Exception {
        // Earlier receipt 00009 of 2026-11-30 took 500 of DN001; the next inserts add its cheque,
        // header, line and match rows.
        TestDB.exec("insert into jcq (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_account, s_paytype,"
                + " s_totalamt, s_useamt) values ('RV', '2026-11-30', '00009', 'DN', '2026-11-28', 'DN001', '01', '01', 500, 500)");
        TestDB.exec("insert into jrpm (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_account, s_payamt,"
                + " s_printflag) values ('RV', '2026-11-30', '00009', 'DN', '2026-11-28', 'DN001', '01', 500, '0')");
        TestDB.exec("insert into jrpd (s_rpreftype, s_rprefdate, s_rprefno, s_rpseqno, s_reftype, s_refdate, s_refno, s_seqno, s_payamt)"
                + " values ('RV', '2026-11-30', '00009', 1, 'BU', '2026-11-27', 'B0001', 1, 500)");
        TestDB.exec("insert into jrcq (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_paytype, s_reftype,"
                + " s_refdate, s_refno, s_seqno, s_matamt) values ('RV', '2026-11-30', '00009', 'DN', '2026-11-28', 'DN001', '01', 'BU',"
                + " '2026-11-27', 'B0001', 1, 500)");
        // The remaining amounts are cut to 1500 to agree with the 500 already received.
        TestDB.exec("update jcdm set s_remainamt = 1500");
        TestDB.exec("update jcdd set s_remainamt = 1500");

        assertEquals(0, new SBRP670().mainpost(ARGS));

        // the earlier receipt's line is logged as removed, then the receipt is set back to printable
        assertEquals(List.of("D 00009 500"),
                TestDB.column("select s_logaction || ' ' || s_rprefno || ' ' || s_payamt from ljrpd where s_logaction = 'D'"));
        assertEquals(List.of("0"), TestDB.column("select s_printflag from jrpm where s_rprefno = '00009'"));
        // A new payment of 2000, rather than the 1500 open before the run, shows the 500 of 00009
        // went back onto DN001 first.
        assertEquals(List.of(new BigDecimal("2000")), TestDB.column("select s_payamt from jrpm where s_rpreftype = 'RV' and s_rprefno <> '00009'"));
        // and removed with its cheque match: the new receipt took all 2000, so nothing is left to rebuild it on
        assertEquals(List.of("00001 2000"), TestDB.column("select s_rprefno || ' ' || s_payamt from jrpd"));
        // Only the new receipt's match is left in jrcq.
        assertEquals(List.of("00001 2000"), TestDB.column("select s_rprefno || ' ' || s_matamt from jrcq"));
    }

    @Test
    void raisesTheOverdueInterestOfADebitNoteReceivedAfterItsDueDate() throws Exception {
        TestDB.clear("joi", "tir", "tirpackagetype");
        // The rate package is reached through the tir row of the customer named by BASE_CUSTCODE,
        // 00000000, which gives OV1.
        TestDB.exec("insert into tcc2 values ('CUSTODIAN', 'CALCOVERDUE', '1'), ('CENTER', 'BASE_CUSTCODE', '00000000'),"
                + " ('CENTER', 'DAYINYEAR', '0')");
        TestDB.exec("insert into tir (s_custcode, s_packagetype) values ('00000000', 'OV1')");
        // OV1 covers all of 2026 at 36.5% up to day 5 and 73% up to day 30. Worked: 2000 × 36.5% ×
        // 5 / 365 = 10.00 and 2000 × 73% × 2 / 365 = 8.00.
        TestDB.exec("insert into tirpackagetype (s_packagetype, s_inttype, s_effdate, s_enddate, s_day1, s_intrate1, s_day2, s_intrate2)"
                + " values ('OV1', 'OI', '2026-01-01', '2026-12-31', 5, 36.5, 30, 73)");
        // Confirming on 12-08 makes the receipt seven days after the 12-01 due date; interest
        // counts to 12-07.
        TestDB.exec("update jrm set s_confirmdate = '2026-12-08'");

        assertEquals(0, new SBRP670().mainpost(new String[] {"-kndate", "20261208"}));

        // 2000 due on 12-01 and received on 12-08: 36.5% for the first 5 days, 73% for the next 2,
        // in a 365-day year
        assertEquals(Arrays.asList("OI 2026-12-01 2026-12-05 5 36.5 10.00 2000", "OI 2026-12-06 2026-12-07 2 73 8.00 2000"),
                TestDB.column("select s_reftype || ' ' || s_fromdate || ' ' || s_todate || ' ' || s_intdays || ' ' || s_intrate || ' '"
                        + " || s_intamt || ' ' || s_principleamt from joi order by s_fromdate"));
        // The 10.00 + 8.00 = 18.00 of interest is raised as a new debit note dated the run date,
        // with nothing of it received yet.
        assertEquals(List.of("2026-12-08 18.00 18.00"),
                TestDB.column("select s_cdrefdate || ' ' || s_amt || ' ' || s_remainamt from jcdm where s_cdrefno <> 'DN001'"));
    }
}
