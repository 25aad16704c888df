/*
 * Tests SBTP400.mainpost with -postflag 1, which turns the day's jcdm notes into mcq cheque rows
 * or mar receivable rows. Each row takes the note's amount and paytype, uses the due date as the
 * settle date, and uses the branch's company account as s_bbankaccno. Each posted note gets
 * s_cheqpostdate set to kndate, and ljcdm gets a before and after image of it. The second test
 * checks the choice of paytype and which notes get no cheque at all. Both tests build their
 * accounts, payment instructions and bank branch from scratch after clearing every table they read
 * or check.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP400Test {

    @Test
    void turnsTheDaysCreditNoteIntoAChequeAndTheAutoDebitNoteIntoAReceivable() throws Exception {
        // The log tables ljcdm, lmcq and lmar are cleared too, so the count of four ljcdm images
        // below is exact.
        TestDB.clear("tcc2", "tacc", "taccstatus", "vtaccpayment", "vtbankbranch", "jcah", "jcdm", "ljcdm", "mcq", "lmcq", "mar", "lmar");
        // Both CASH and ALLCASH map to account type '1', the type of both accounts.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('ACCTYPE', 'ALLCASH', '1')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('1000011', '1', '10001', '2026-01-01'), "
                + "('1000021', '1', '10002', '2026-01-01')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_branch, s_mktid) values "
                + "('1000011', '1', '10001', '1', '01', 'M01'), ('1000021', '1', '10002', '1', '01', 'M01')");
        // Each account has a pay (P) row and a receive (R) row for TRADE. 1000011 uses paytype 01
        // and 1000021 uses 02, matching the paytypes on their notes.
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_paytype, v_clearbankcode, v_bankaccno, v_holdpayment, "
                + "v_bankaccname) values ('1000011', 'P', 'TRADE', '01', 'BK1', '111', '0', 'One'), ('1000011', 'R', 'TRADE', '01', 'BK1', '111', '0', 'One'), "
                + "('1000021', 'P', 'TRADE', '02', 'BK1', '222', '0', 'Two'), ('1000021', 'R', 'TRADE', '02', 'BK1', '222', '0', 'Two')");
        // The one bank branch for BK1 supplies the company account 999 expected in s_bbankaccno on
        // both the cheque and the receivable.
        TestDB.exec("insert into vtbankbranch (v_clearbankcode, v_bankcode, v_bankbranchcode, v_compaccno) values ('BK1', '002', '0001', '999')");
        // The two notes share a date of 2026-12-01 and a due date of 2026-12-04, and each has a
        // remaining amount equal to its amount.
        String note = "insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custtype, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_transtype1, s_transtype2, s_paytype, s_oldpaytype, s_duedate, s_amt, s_remainamt, s_trxbranch) values "
                + "(?, '2026-12-01', ?, '1', '1', ?, ?, ?, '1', '1', ?, ?, '2026-12-04', ?, ?, '01')";
        // SBTP011 leaves the market of a note empty unless NETBSDCWITHSET is set
        TestDB.exec(note, "CN", "00001", "10001", "1000011", null, "01", "01", 1550, 1550);
        // The DN note carries market '1'; the CN note above has a null market.
        TestDB.exec(note, "DN", "00002", "10002", "1000021", "1", "02", "02", 1470, 1470);

        new SBTP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        assertEquals(Arrays.asList("CN00001:1000011:1550:01:2026-12-04:999"), TestDB.column(
                "select s_cdreftype || s_cdrefno || ':' || s_account || ':' || s_amt || ':' || s_paytype || ':' || s_settledate || ':' || s_bbankaccno from mcq"));
        assertEquals(Arrays.asList("DN00002:1000021:1470:02:2026-12-04:999"), TestDB.column(
                "select s_cdreftype || s_cdrefno || ':' || s_account || ':' || s_amt || ':' || s_paytype || ':' || s_settledate || ':' || s_bbankaccno from mar"));
        // Both notes are expected to have s_cheqpostdate set to 2026-12-01, the kndate of the run.
        assertEquals(Arrays.asList("00001:2026-12-01", "00002:2026-12-01"),
                TestDB.column("select s_cdrefno || ':' || s_cheqpostdate from jcdm order by s_cdrefno"));
        // a before and an after image of each note
        assertEquals(Arrays.asList("00001:1", "00001:0", "00002:1", "00002:0"),
                TestDB.column("select s_cdrefno || ':' || s_logoldflag from ljcdm order by s_cdrefno, s_logoldflag desc"));
    }

    @Test
    void paysALoanNoteByItsInterestPaytypeAndNoChequeForANettedMarginNote() throws Exception {
        TestDB.clear("tcc2", "tacc", "taccstatus", "vtaccpayment", "vtbankbranch", "jcah", "jcdm", "ljcdm", "mcq", "lmcq", "mar", "lmar");
        // This test uses account type '5' for MARGIN; account 1000055 has that type.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('ACCTYPE', 'CASH', '1'), ('ACCTYPE', 'MARGIN', '5')");
        TestDB.exec("insert into tacc (s_account, s_custacct, s_custcode, s_opendate) values ('1000011', '1', '10001', '2026-01-01'), "
                + "('1000055', '5', '10005', '2026-01-01')");
        TestDB.exec("insert into taccstatus (s_account, s_custacct, s_custcode, s_xchgmkt, s_branch, s_mktid) values "
                + "('1000011', '1', '10001', '1', '01', 'M01'), ('1000055', '5', '10005', '1', '01', 'M01')");
        String pay = "insert into vtaccpayment (v_account, v_rptype, v_transtype, v_paytype, v_clearbankcode, v_bankaccno, v_holdpayment, "
                + "v_bankaccname) values (?, 'P', ?, ?, 'BK1', '111', '0', 'One')";
        // Each account gets a TRADE row with paytype 01 and an INT row with paytype 03, so the
        // chosen paytype shows which row was used.
        TestDB.exec(pay, "1000011", "TRADE", "01");
        TestDB.exec(pay, "1000011", "INT", "03");
        TestDB.exec(pay, "1000055", "TRADE", "01");
        TestDB.exec(pay, "1000055", "INT", "03");
        TestDB.exec("insert into vtbankbranch (v_clearbankcode, v_bankcode, v_bankbranchcode, v_compaccno) values ('BK1', '002', '0001', '999')");
        String note = "insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custtype, s_custacct, s_custcode, s_account, s_xchgmkt, "
                + "s_transtype1, s_transtype2, s_paytype, s_oldpaytype, s_duedate, s_amt, s_remainamt, s_trxbranch) values "
                + "('CN', '2026-12-01', ?, '1', ?, ?, ?, '1', ?, ?, '03', '03', '2026-12-04', 100, 100, '01')";
        // Note 00001 is on cash account 1000011 with transtypes L and 1.
        TestDB.exec(note, "00001", "1", "10001", "1000011", "L", "1");
        // Note 00002 is on margin account 1000055 with transtypes 2 and 4.
        TestDB.exec(note, "00002", "5", "10005", "1000055", "2", "4");

        new SBTP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        // the loan note takes the interest paytype; with PAYCHQFORNETOFF 0 the margin account's
        // note of transtype 2-4 is netted off, not paid by cheque
        assertEquals(Arrays.asList("CN00001:1000011:03"), TestDB.column("select s_cdreftype || s_cdrefno || ':' || s_account || ':' || s_paytype from mcq"));
        // The empty string after 00002 comes from coalesce: that note is expected to keep a null
        // s_cheqpostdate.
        assertEquals(Arrays.asList("00001:2026-12-01", "00002:"),
                TestDB.column("select s_cdrefno || ':' || coalesce(s_cheqpostdate::text, '') from jcdm order by s_cdrefno"));
    }
}
