/*
 * Checks SBRP620, run for one date with postflag 0. It writes jrm settlement rows for trades of
 * customers flagged as a custodian's, and moves those trades' notes to pay type 24. The first test
 * covers the plain case, with the pay type switch in jcdm and mcq and its log rows. The second
 * covers per-line units of an earlier trade whose share has a jxsp row. The third covers the ETF
 * step set on in tcc2. Each test seeds cleared tables, runs mainpost once and reads results back
 * as joined column text.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP620Test {
    @Test
    void writesJrmForCustodianTradesAndTurnsTheirDocumentsToSettlementPayType() throws Exception {
        TestDB.clear("jrm", "jcdd", "jcdm", "ljcdm", "mcq", "lmcq", "tcc2", "tcust", "tcustinfo", "vtaccpayment", "tst", "tmst", "tgenrefer");
        // With AUTOGENSTREFER at 1, the jrm rows asserted below carry ST references 00001 and
        // 00002.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CUSTODIAN', 'AUTOGENSTREFER', '1')");
        // Title and names feed s_custodianname, where the title is joined to the first name
        // without a space, giving Mr.Ann Lee.
        TestDB.exec("insert into tcust (s_custcode, s_etitle, s_ename, s_esurname) values ('C1', 'Mr.', 'Ann', 'Lee'), ('C2', 'Ms.', 'Bo', 'Kim')");
        // C2 is no custodian's customer
        TestDB.exec("insert into tcustinfo (s_custcode, s_custodianflag, s_custodianid) values ('C1', '1', 'CU1'), ('C2', '0', 'CU2')");
        // Both sides P and R of A1 and A2 have pay type 24. So DN2 on A2 stays unchanged only
        // through its customer C2.
        TestDB.exec("insert into vtaccpayment (v_account, v_paytype, v_rptype, v_transtype)"
                + " values ('A1', '24', 'P', 'TRADE'), ('A1', '24', 'R', 'TRADE'), ('A2', '24', 'P', 'TRADE'), ('A2', '24', 'R', 'TRADE')");
        // ABC maps to share 1, and share 1 to market 1, the market set on each jcdd row.
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('ABC', '1')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values ('1', '1')");
        // Each row holds note type, note number, trade side, account, customer, amount and old pay
        // type. CN1 already has 24, DN1 starts at 01, and DN2 belongs to the non-custodian C2.
        Object[][] rows = {{"DN", "DN1", "BU", "A1", "C1", 1000, "01"}, {"CN", "CN1", "SE", "A1", "C1", 500, "24"}, {"DN", "DN2", "BU", "A2", "C2", 100, "01"}};
        for (Object[] r : rows) {
            // The trade number is R followed by the note number, for example RDN1, which is why
            // r[1] is bound twice.
            TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_account,"
                    + " s_custacct, s_custcode, s_sharecode, s_unit, s_price, s_amt, s_duedate, s_xchgmkt)"
                    + " values (?, '2026-12-01', ?, 1, ?, '2026-12-01', 'R' || ?, 1, ?, '01', ?, 'ABC', 10, 10, ?, '2026-12-03', '1')",
                    r[0], r[1], r[2], r[1], r[3], r[4], r[5]);
            TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_account, s_amt, s_paytype) values (?, '2026-12-01', ?, ?, ?, ?)",
                    r[0], r[1], r[3], r[5], r[6]);
        }
        // The cheque of CN1 still has pay type 01 although its jcdm row has 24; the run moves it
        // to 24 as well.
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_amt, s_paytype)"
                + " values ('CN', '2026-12-01', 'CN1', 1, 'A1', 500, '01')");

        new SBRP620().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        // one settlement reference a side of the account and share
        assertEquals(Arrays.asList("CN1 SE CU1 Mr.Ann Lee ST 2026-12-03 00002 500", "DN1 BU CU1 Mr.Ann Lee ST 2026-12-03 00001 1000"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_reftype, s_custodianid, s_custodianname, s_streftype, s_strefdate, s_strefno,"
                        + " s_stamt) from jrm order by 1"));
        // concat_ws skips nulls, so a row with no old pay type shows two words. Only DN1 was
        // switched and keeps 01 as its old pay type.
        assertEquals(Arrays.asList("CN1 24", "DN1 24 01", "DN2 01"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_paytype, s_oldpaytype) from jcdm order by 1"));
        // The jcdm change is logged as a D row of the old values (old flag 1, pay type 01)
        // followed by an A row of the new ones (flag 0, pay type 24).
        assertEquals(Arrays.asList("D 1 01", "A 0 24"), TestDB.column("select concat_ws(' ', s_logaction, s_logoldflag, s_paytype) from ljcdm order by s_logseqno"));
        // The cheque keeps 01 as its old pay type, as DN1 does in jcdm.
        assertEquals(Arrays.asList("24 01"), TestDB.column("select s_paytype || ' ' || s_oldpaytype from mcq"));
        // lmcq logs the cheque the same way; ordering the text descending puts the old-value row
        // first.
        assertEquals(Arrays.asList("1 01", "0 24"), TestDB.column("select s_logoldflag || ' ' || s_paytype from lmcq order by 1 desc"));
    }

    /** Two lines of a purchase made before the date, in a share with a split since: each line's own stock row gives its unit. */
    @Test
    void linesOfAnEarlierTradeTakeTheUnitOfTheirOwnStockRow() throws Exception {
        TestDB.clear("jrm", "jcdd", "jcdm", "ljcdm", "tcc2", "tcust", "tcustinfo", "vtaccpayment", "tst", "tmst", "tgenrefer", "jxsp", "mcsd");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CUSTODIAN', 'AUTOGENSTREFER', '1')");
        TestDB.exec("insert into tcust (s_custcode, s_etitle, s_ename, s_esurname) values ('C1', 'Mr.', 'Ann', 'Lee')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_custodianflag, s_custodianid) values ('C1', '1', 'CU1')");
        TestDB.exec("insert into vtaccpayment (v_account, v_paytype, v_rptype, v_transtype) values ('A1', '24', 'P', 'TRADE'), ('A1', '24', 'R', 'TRADE')");
        TestDB.exec("insert into tst (s_sharecode, s_shareid) values ('ABC', '1')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt) values ('1', '1')");
        // The jxsp row of ABC is dated 2026-11-30, between the trade date 2026-11-27 and the run
        // date.
        TestDB.exec("insert into jxsp (s_effdate, s_sharecode) values ('2026-11-30', 'ABC')");
        // Both lines belong to trade B0001 of 2026-11-27 and carry 10 units each, yet the asserted
        // jrm units are 15 and 25.
        String jcdd = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_account,"
                + " s_custacct, s_custcode, s_sharecode, s_unit, s_price, s_amt, s_duedate, s_xchgmkt)"
                + " values ('DN', '2026-12-01', 'DN1', ?, 'BU', '2026-11-27', 'B0001', ?, 'A1', '01', 'C1', 'ABC', 10, 10, 100, '2026-12-03', '1')";
        TestDB.exec(jcdd, 1, 1);
        TestDB.exec(jcdd, 2, 2);
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_account, s_amt, s_paytype) values ('DN', '2026-12-01', 'DN1', 'A1', 200, '01')");
        // Binds in-date, in-number, in-sequence, in-unit and matched unit; in-type BU and out-type
        // PO are fixed.
        String mcsd = "insert into mcsd (s_intype, s_indate, s_inno, s_inseqno, s_outtype, s_inunit, s_matunit) values ('BU', ?, ?, ?, 'PO', ?, ?)";
        // Row A0001 of 11-28 matches neither line's trade number nor its date.
        TestDB.exec(mcsd, java.sql.Date.valueOf("2026-11-28"), "A0001", 1, 90, 0);
        TestDB.exec(mcsd, java.sql.Date.valueOf("2026-11-27"), "B0001", 1, 20, 5);
        TestDB.exec(mcsd, java.sql.Date.valueOf("2026-11-27"), "B0001", 2, 30, 5);

        new SBRP620().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("1 15", "2 25"), TestDB.column("select s_seqno || ' ' || s_unit from jrm order by s_seqno"));
    }

    @Test
    void theEtfStepWritesJrmForAnEtfTradeOfAnEarlierDay() throws Exception {
        TestDB.clear("jrm", "jcdd", "jcdm", "ljcdm", "tcc2", "tcust", "tcustinfo", "tacc", "taccstatus", "vtaccpayment", "jetfr", "jxsp");
        // ETF at 1 is the setting this test relies on to run the ETF step.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('CUSTODIAN', 'ETF', '1'), ('CUSTODIAN', 'AUTOGENSTREFER', '0')");
        TestDB.exec("insert into tcust (s_custcode, s_ename, s_sharenetflag) values ('C1', 'Ann', '2')");
        TestDB.exec("insert into tcustinfo (s_custcode, s_custodianflag, s_custodianid) values ('C1', '1', 'CU1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode) values ('A1', '01', 'C1')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_acctnetflag) values ('A1', '01', 'C1', '1', '0')");
        TestDB.exec("insert into vtaccpayment (v_account, v_paytype, v_rptype, v_transtype) values ('A1', '24', 'P', 'TRADE'), ('A1', '24', 'R', 'TRADE')");
        // An ETF record of 100 units at 10, amount 1000, for trade FI F1 of 2026-11-30, a day
        // before the run date.
        TestDB.exec("insert into jetfr (s_etfreftype, s_etfrefdate, s_etfrefno, s_custacct, s_custcode, s_account, s_reftype, s_refdate, s_refno,"
                + " s_sharecode, s_unit, s_price, s_amt, s_xchgmkt) values ('EF', '2026-12-01', 'E1', '01', 'C1', 'A1', 'FI', '2026-11-30', 'F1',"
                + " 'ETF1', 100, 10, 1000, '1')");
        // The jcdd row holds only keys, sequence 3, account and due date. The asserted unit 100
        // can come only from jetfr, while sequence 3 and due date 2026-12-03 come from jcdd.
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_account,"
                + " s_duedate) values ('DN', '2026-12-01', 'DN3', 1, 'FI', '2026-11-30', 'F1', 3, 'A1', '2026-12-03')");
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_account, s_amt, s_paytype, s_subtype)"
                + " values ('DN', '2026-12-01', 'DN3', 'A1', 1000, '01', '1')");

        new SBRP620().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("DN3 FI F1 3 100 1000 CU1 2026-12-03"),
                TestDB.column("select concat_ws(' ', s_cdrefno, s_reftype, s_refno, s_seqno, s_unit, s_amt, s_custodianid, s_duedate) from jrm"));
    }
}
