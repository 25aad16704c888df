/*
 * Tests the SBRP060 posting run for 2026-12-01. Each receipt line in mcq is checked against the
 * tli loan totals of its account and due date. The part covered by a total takes that total's
 * bank, and the rest takes the account's TRADE pay type from vtaccpayment. Each test starts from
 * the same seed, written by seed before it runs. The tests then check the split lines, the lmcq
 * log rows and the jcm matching that is rebuilt from the jcdd debts.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP060Test {
    /**
     * Posts for 2026-12-01, the s_cdrefdate of every seeded receipt.
     */
    private static final String[] ARGS = {"-kndate", "20261201"};

    @BeforeEach
    void seed() throws Exception {
        // Emptying every table the run reads or writes means each test sees only the rows below
        // plus its own.
        TestDB.clear("mcq", "lmcq", "tli", "vtaccpayment", "jcdd", "jcm", "tcc2", "rtr", "jcdm");
        // Every receipt starts with pay type 30, bank BK1 and settle date 2026-12-03, the due date
        // of the tli row. Only the refer number, account and amount vary.
        String mcq = "insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_amt, s_paytype,"
                + " s_clearbankcode, s_settledate, s_remark) values ('CN', '2026-12-01', ?, 1, ?, ?, '30', 'BK1', '2026-12-03', 'r')";
        // A1 gets two receipts, 1000 and 200. Their refer numbers sort CN001, CN002, CN003, and
        // CN002 belongs to B1.
        TestDB.exec(mcq, "CN001", "A1", 1000);
        TestDB.exec(mcq, "CN003", "A1", 200);
        TestDB.exec(mcq, "CN002", "B1", 500);
        // This is the only loan total: 600 for A1 on bank BK2, due on the receipts' settle date.
        TestDB.exec("insert into tli (s_effdate, s_account, s_loanamt, s_intamt, s_amt, s_bankcheqcode, s_duedate)"
                + " values ('2026-12-01', 'A1', 600, 0, 600, 'BK2', '2026-12-03')");
        // These rows give the pay types that the uncovered amounts take: 01 for A1 and 02 for B1.
        TestDB.exec("insert into vtaccpayment (v_account, v_paytype, v_rptype, v_transtype)"
                + " values ('A1', '01', 'P', 'TRADE'), ('B1', '02', 'P', 'TRADE')");
        // Only CN001 has a debt, 700, so only its lines get jcm rows.
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_seqno, s_remainamt)"
                + " values ('CN', '2026-12-01', 'CN001', 'TR', '2026-11-28', 'T1', 1, 700)");
    }

    @Test
    void splitsReceiptsOverTheLoanTotalsAndRebuildsTheMatching() throws Exception {
        assertEquals(1, new SBRP060().mainpost(ARGS));

        // CN001 takes the 600 of BK2 and the rest goes to the TRADE pay type; CN003 of the same
        // account and due date finds the total used up; B1 has no TLI and takes its TRADE pay type
        assertEquals(Arrays.asList("CN001 1 600 30 BK2", "CN001 2 400 01 BK2", "CN002 1 500 02 BK1", "CN003 1 200 01 BK1"),
                TestDB.column("select s_cdrefno || ' ' || s_cdseqno || ' ' || s_amt || ' ' || s_paytype || ' ' || s_clearbankcode"
                        + " from mcq order by 1"));
        // Three rows have flag 1, matching the three receipts before the run. Four have flag 0,
        // matching the four lines after it.
        assertEquals(Arrays.asList("1 3", "0 4"), TestDB.column(
                "select s_logoldflag || ' ' || count(*) from lmcq where s_logprogname = 'SBRP060' group by s_logoldflag order by 1 desc"));
        // the second record of CN001 pays only what the first left of the 700 due
        assertEquals(Arrays.asList("CN001 1 600", "CN001 2 100"),
                TestDB.column("select s_cdrefno || ' ' || s_cdseqno || ' ' || s_payamt from jcm order by 1"));
    }

    /**
     * The running use of a loan total must carry over for its account and due date even when lines
     * of another due date come between them in refer order.
     */
    @Test
    void keepsWhatAReceiptTookFromTheLoanTotalsOfItsDueDateWhenAnotherDueDateSortsBetween() throws Exception {
        // CN002A of A1 falls due a day later and sorts between CN001 and CN003
        TestDB.exec("insert into mcq (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_account, s_amt, s_paytype, s_clearbankcode,"
                + " s_settledate, s_remark) values ('CN', '2026-12-01', 'CN002A', 1, 'A1', 100, '30', 'BK1', '2026-12-04', 'r')");

        new SBRP060().mainpost(ARGS);

        // CN001 used up the 600 of BK2, so CN003 still takes the TRADE pay type
        assertEquals(Arrays.asList("CN003 1 200 01 BK1"), TestDB.column("select s_cdrefno || ' ' || s_cdseqno || ' ' || s_amt || ' '"
                + " || s_paytype || ' ' || s_clearbankcode from mcq where s_cdrefno = 'CN003'"));
    }

    /**
     * This zero total has the same account and due date as the 600 on BK2. The result must show no
     * zero-amount line and no BK0 line.
     */
    @Test
    void skipsALoanTotalOfZeroWithoutARecordForIt() throws Exception {
        TestDB.exec("insert into tli (s_effdate, s_account, s_loanamt, s_intamt, s_amt, s_bankcheqcode, s_duedate)"
                + " values ('2026-12-01', 'A1', 0.00, 0, 0.00, 'BK0', '2026-12-03')");

        new SBRP060().mainpost(ARGS);

        assertEquals(Arrays.asList("1 600 BK2", "2 400 BK2"), TestDB.column("select s_cdseqno || ' ' || s_amt || ' ' || s_clearbankcode"
                + " from mcq where s_cdrefno = 'CN001' order by 1"));
    }

    /**
     * The repost names only account A1, with receipts of 2026-12-01, and the run is dated
     * 2026-12-05.
     */
    @Test
    void repostSplitsTheReceiptsOfTheRepostedAccountOnTheirOwnDate() throws Exception {
        TestDB.exec("insert into rtr (s_repostdate, s_repostno, s_reposttype) values ('2026-12-05', '1', 'RP')");
        TestDB.exec("insert into jcdm (s_repostdate, s_repostno, s_reposttype, s_cdreftype, s_transtype2, s_cdrefdate, s_account)"
                + " values ('2026-12-05', '1', 'RP', 'CN', '1', '2026-12-01', 'A1')");

        new SBRP060().mainpost(new String[] {"-kndate", "20261205", "-repostflag", "1"});

        // A1 splits as in the first test, but B1's CN002 keeps pay type 30 because its account is
        // not reposted.
        assertEquals(Arrays.asList("CN001 1 600 30 BK2", "CN001 2 400 01 BK2", "CN002 1 500 30 BK1", "CN003 1 200 01 BK1"),
                TestDB.column("select s_cdrefno || ' ' || s_cdseqno || ' ' || s_amt || ' ' || s_paytype || ' ' || s_clearbankcode"
                        + " from mcq order by 1"));
    }

    @Test
    void keepsPayType30WithoutTliWhenTheSettingBlocksIt() throws Exception {
        // With this setting, B1, which has no tli row, is expected not to move to its TRADE pay
        // type.
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('RECPAY', 'BLOCKSELL47NOTLI', '1')");

        new SBRP060().mainpost(ARGS);

        assertEquals(Arrays.asList("30"), TestDB.column("select s_paytype from mcq where s_account = 'B1'"));
    }
}
