/*
 * Tests how SBRP740 imports a bank's file of collection results for 2026-12-01. seed puts one
 * posted receipt of 1000 for DN001 into jea, mar, jrpm, jcq, jrcq, jcdd, jcdm, jcbl, mcbl and
 * hmcbl. run writes the file, calls mainpost and removes the file, and the tests then read the
 * tables back through TestDB. JUnit runs seed before each test, so every test sees the same
 * starting rows, and each test may change them before it calls run.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP740Test {

    /**
     * Bank 05 reports that collecting DN001 (1000, received and posted on the date) failed and
     * that DN002 went through: the failed receipt is undone in MAR, JCQ, JCDD, JCDM and the cash balance.
     */
    @BeforeEach
    void seed() throws Exception {
        // mcredit, lmar and the other listed tables are emptied but not filled, because the tests
        // read back what mainpost writes into them. Starting from empty tables keeps counts such
        // as "two CG122 rows" exact.
        TestDB.clear("tcc2", "vtaccpayment", "mcredit", "jea", "mar", "lmar", "jrpm", "jcq", "jrcq", "jcdd", "jcdm", "tbankcode",
                "jcbl", "mcbl", "hmcbl");
        TestDB.exec("insert into tcc2 values ('CGSYSTEM', 'BANKCODE05', '1')");
        // Account 01 is tied to bank account ACC-C1 for a period that covers the run date; ACC-C1
        // is the file's DebitAcctNo, and the expected mcredit rows carry account 01.
        TestDB.exec("insert into vtaccpayment (v_account, v_rptype, v_transtype, v_bankbranchcode, v_bankaccno, v_effdate, v_enddate)"
                + " values ('01', 'R', 'TRADE', '0501', 'ACC-C1', '2026-01-01', '2099-12-31')");
        // DN001's export row starts at status '1'; after the FAIL result the first test expects
        // status 9, error code 99 and the run date as return date.
        TestDB.exec("insert into jea (s_amt, s_cbankaccno, s_cbankcode, s_cdrefdate, s_cdrefno, s_cdreftype, s_cdseqno, s_exportdate,"
                + " s_exportno, s_status, s_transactionno) values (1000, 'ACC-C1', '05', '2026-11-28', 'DN001', 'DN', 1, '2026-12-01', 'E1', '1', 'T1')");
        // This row links DN001 to transaction T1 and to receipt RV-20261201-00016; the first test
        // expects the post date, transaction and receipt number to become null and the status to
        // become '0'.
        TestDB.exec("insert into mar (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_amt, s_status, s_postdate, s_receivedate, s_transactionno,"
                + " s_rpreftype, s_rprefdate, s_rprefno) values ('DN', '2026-11-28', 'DN001', 1, 1000, '3', '2026-12-01', '2026-12-01', 'T1', 'RV', '2026-12-01', '00016')");
        TestDB.exec("insert into jrpm (s_rpreftype, s_rprefdate, s_rprefno, s_payamt, s_duepostflag, s_duepostdate) values ('RV', '2026-12-01', '00016', 1000, '1', '2026-12-01')");
        TestDB.exec("insert into jcq (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_useamt, s_postflag, s_postdate)"
                + " values ('RV', '2026-12-01', '00016', 'DN', '2026-11-28', 'DN001', 1000, '1', '2026-12-01')");
        // The receipt's 1000 was matched as 600 against B0001 and 400 against B0002, and these are
        // the amounts the undo puts back into jcdd.
        String jrcq = "insert into jrcq (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno,"
                + " s_seqno, s_matamt, s_transactionno) values ('RV', '2026-12-01', '00016', 'DN', '2026-11-28', 'DN001', 'BU', '2026-11-27', ?, 1, ?, 'T1')";
        TestDB.exec(jrcq, "B0001", 600);
        TestDB.exec(jrcq, "B0002", 400);
        // The note head is 1300 with 300 left after the 1000 receipt, so 300 + 1000 = 1300 is
        // expected afterwards in all three remaining amounts.
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt)"
                + " values ('DN', '2026-11-28', 'DN001', 1300, 300, 300, 300)");
        String jcdd = "insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_amt, s_remainamt,"
                + " s_dueremainamt, s_chqpassremainamt) values ('DN', '2026-11-28', 'DN001', ?, 'BU', '2026-11-27', ?, 1, ?, ?, ?, ?)";
        // B0001 was matched in full (600 of 600, nothing left), so the undo takes it from 0 back
        // to 600.
        TestDB.exec(jcdd, 1, "B0001", 600, 0, 0, 0);
        // B0002 had 300 of 700 left, and 300 + 400 = 700 is expected after the undo.
        TestDB.exec(jcdd, 2, "B0002", 700, 300, 300, 300);
        TestDB.exec("insert into tbankcode (s_bankcode, s_mobiviflag) values ('05', '1')");
        // The balance entry posted for DN001 is 1000 on the run date; undoing it takes account
        // 01's balances from 700 to 1700.
        TestDB.exec("insert into jcbl (s_cdreftype, s_cdrefdate, s_cdrefno, s_cbreftype, s_reftype, s_custacct, s_custcode, s_account, s_xchgmkt,"
                + " s_amt, s_postdate, s_imgrule, s_cashrule, s_availrule, s_availmargrule) values ('DN', '2026-11-28', 'DN001', 'BU', 'BU', 'A1', 'C1',"
                + " '01', '1', 1000, '2026-12-01', 'F-1', 'F-1', 'F-1', 'F-1')");
        // mcbl and hmcbl share one values clause, so both start at 700 in image, cash and
        // available balance.
        String balance = " (s_account, s_custacct, s_custcode, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, s_availbalance, s_margbalance,"
                + " s_availmargbalance) values ('01', 'A1', 'C1', '1', 700, 0, 700, 700, 0, 0)";
        TestDB.exec("insert into mcbl" + balance);
        TestDB.exec("insert into hmcbl" + balance);
        // Only hmcbl gets a post date, set to the run date, because its rows are the day's
        // snapshot; a test that adds account 02 gives that row the same date.
        TestDB.exec("update hmcbl set s_postdate = '2026-12-01'");
    }

    private static void run() throws Exception {
        run("SUCCESS");
    }

    /** Imports the bank's file, whose second line reports on DN002 with the given result. */
    private static void run(String dn002) throws Exception {
        // The file goes into the poster's own import path under the same name that -filename
        // passes. createDirectories makes that path exist before the write.
        SBRP740 poster = new SBRP740();
        Path file = Path.of(poster.getImportpath() + "EOD1_20261201.xls");
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The content is pipe-separated text even though the name ends in .xls. BrokerRefer joins
        // type, date and number with dashes, so DN-20261128-DN001 names note DN001 dated
        // 2026-11-28, which matches the seeded rows.
        Files.write(file, List.of("No|SettlementDate|DebitAcctNo|DebitAcctName|CreditAcctNo|CreditAcctName|Currency|TransAmount|TradingDate|Remark|BrokerRefer|ResultStatus",
                "1|2026-12-01|ACC-C1|C1|COMP-001|Broker|THB|1000.00|2026-11-27|receipt|DN-20261128-DN001|FAIL",
                "2|2026-12-01|ACC-C1|C1|COMP-001|Broker|THB|500.00|2026-11-27|receipt|DN-20261128-DN002|" + dn002));

        // -kndate equals the file's SettlementDate and the seeded post dates, and -bankcode 05
        // matches the seeded jea and tbankcode rows.
        poster.mainpost(new String[] {"-kndate", "20261201", "-recflag", "1", "-bankcode", "05", "-filename", "EOD1_20261201.xls"});
        Files.delete(file);
    }

    @Test
    void importsTheBankResultsAndUndoesTheFailedReceipt() throws Exception {
        run();

        // DN001 (FAIL) and DN002 (SUCCESS) each get one CG122 message on account 01, and only the
        // failed one has its update flag set.
        assertEquals(Arrays.asList("DN001 F 1 01", "DN002 P 0 01"),
                TestDB.column("select s_refno || ' ' || s_statusflag || ' ' || s_updflag || ' ' || s_account from mcredit where s_msgcode = 'CG122' order by s_refno"));
        assertEquals(List.of("9 99 2026-12-01"), TestDB.column("select s_status || ' ' || s_errcode || ' ' || s_returndate from jea"));
        assertEquals(List.of("0"), TestDB.column("select s_status from mar where s_postdate is null and s_transactionno is null and s_rprefno is null"));
        // the image before the undo is logged as the old one, the one after as the new one
        assertEquals(Arrays.asList("0 0", "1 3"), TestDB.column("select s_logoldflag || ' ' || s_status from lmar order by s_logoldflag"));
        // The cheque row of the failed receipt is expected to get type RR, condition 99 and the
        // run date.
        assertEquals(List.of("RR 99 2026-12-01"), TestDB.column("select s_rrreftype || ' ' || s_failcond || ' ' || s_returndate from jcq"));
        // the matched 600 and 400 go back into the lines' remaining, due and cheque-pass amounts
        assertEquals(Arrays.asList("600 600 600", "700 700 700"),
                TestDB.column("select s_remainamt || ' ' || s_dueremainamt || ' ' || s_chqpassremainamt from jcdd order by s_cdseqno"));
        assertEquals(List.of("1300 1300 1300"), TestDB.column("select s_remainamt || ' ' || s_dueremainamt || ' ' || s_chqpassremainamt from jcdm"));
        // the debit of 1000 is given back to the cash balance, today's and the day's snapshot
        assertEquals(List.of("1700 1700"), TestDB.column("select s_cashbalance || ' ' || s_imgbalance from mcbl"));
        assertEquals(List.of("1700"), TestDB.column("select s_cashbalance::text from hmcbl"));
    }

    /** The balance entry was posted under an empty cash rule, which is no rule: the undo leaves the cash balance alone. */
    @Test
    void anEmptyCashRuleIsUndoneAsNoRule() throws Exception {
        // The image rule stays 'F-1', so in this test image reaches 1700 while cash keeps its 700.
        TestDB.exec("update jcbl set s_cashrule = ''");

        run();

        assertEquals(List.of("700 1700"), TestDB.column("select s_cashbalance || ' ' || s_imgbalance from mcbl"));
    }

    /** DN002 failed too, but its receipt is not found: nothing of DN001's receipt is undone again, nor DN002's balance entry. */
    @Test
    void aSecondFailedNoteWithoutItsReceiptUndoesNothing() throws Exception {
        // DN002 gets its own export row of 500 under transaction T2, but no mar row, so the failed
        // DN002 has no receipt to find.
        TestDB.exec("insert into jea (s_amt, s_cbankaccno, s_cbankcode, s_cdrefdate, s_cdrefno, s_cdreftype, s_cdseqno, s_exportdate,"
                + " s_exportno, s_status, s_transactionno) values (500, 'ACC-C1', '05', '2026-11-28', 'DN002', 'DN', 1, '2026-12-01', 'E2', '1', 'T2')");
        // If DN002's 500 entry were undone as well, cash would reach 2200; the expected 1700 holds
        // only DN001's 1000.
        TestDB.exec("insert into jcbl (s_cdreftype, s_cdrefdate, s_cdrefno, s_cbreftype, s_reftype, s_custacct, s_custcode, s_account, s_xchgmkt,"
                + " s_amt, s_postdate, s_imgrule, s_cashrule, s_availrule, s_availmargrule) values ('DN', '2026-11-28', 'DN002', 'BU', 'BU', 'A1', 'C1',"
                + " '01', '1', 500, '2026-12-01', 'F-1', 'F-1', 'F-1', 'F-1')");

        run("FAIL");

        assertEquals(List.of("1700"), TestDB.column("select s_cashbalance::text from mcbl"));
    }

    /** The customer's other account in the market keeps its day's snapshot. */
    @Test
    void theUndoLeavesTheSnapshotOfTheCustomersOtherAccount() throws Exception {
        // This is a second snapshot for the same customer, market and date under account 02; the
        // expected 500 shows that the undo only touches account 01.
        TestDB.exec("insert into hmcbl (s_account, s_custacct, s_custcode, s_xchgmkt, s_imgbalance, s_advbalance, s_cashbalance, s_availbalance,"
                + " s_margbalance, s_availmargbalance, s_postdate) values ('02', 'A1', 'C1', '1', 500, 0, 500, 500, 0, 0, '2026-12-01')");

        run();

        assertEquals(Arrays.asList("01 1700", "02 500"), TestDB.column("select s_account || ' ' || s_cashbalance from hmcbl order by s_account"));
    }
}
