package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP400Test {
    /**
     * Each receipt or payment of account A1 (rp type, rp no, pay type, bank or null, transaction, cd type, cd no, amount)
     * with its jrcq, jcdd and jcdm rows of that amount, cleared on 2026-12-01; pay type 01 is cash.
     */
    private static void seed(Object[]... refs) throws Exception {
        TestDB.clear("jcq", "jrcq", "jcdd", "jcdm", "msa", "tpaytype", "tcc2");
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('01', 'R', '1')");
        for (Object[] r : refs) {
            TestDB.exec("insert into jcq (s_rpreftype, s_rprefdate, s_rprefno, s_paytype, s_cbankcode, s_cbankbranchcode, s_transactionno,"
                    + " s_clearingdate, s_effdate, s_postflag, s_useamt, s_account, s_custcode, s_cdreftype, s_cdrefdate, s_cdrefno)"
                    + " values (?, '2026-12-01', ?, ?, ?, ?, ?, '2026-12-01', '2026-12-01', '1', ?, 'A1', 'C1', ?, '2026-12-01', ?)",
                    r[0], r[1], r[2], r[3], r[3] == null ? null : "0001", r[4], r[7], r[5], r[6]);
            TestDB.exec("insert into jrcq (s_rpreftype, s_rprefdate, s_rprefno, s_paytype, s_cbankcode, s_cbankbranchcode, s_transactionno,"
                    + " s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_seqno, s_matamt)"
                    + " values (?, '2026-12-01', ?, ?, ?, ?, ?, ?, '2026-12-01', ?, 'TR', '2026-11-28', ?, 1, ?)",
                    r[0], r[1], r[2], r[3], r[3] == null ? null : "0001", r[4], r[5], r[6], "T" + r[6], r[7]);
            TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno, s_account,"
                    + " s_custtype, s_custcode, s_amt, s_chqpassremainamt) values (?, '2026-12-01', ?, 1, 'TR', '2026-11-28', ?, 1, 'A1', '1', 'C1', ?, ?)",
                    r[5], r[6], "T" + r[6], r[7], r[7]);
            TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custtype, s_custcode, s_amt, s_chqpassremainamt)"
                    + " values (?, '2026-12-01', ?, '1', 'C1', ?, ?)", r[5], r[6], r[7], r[7]);
        }
    }

    @Test
    void postsPassedChequesAndTakesThemOffThePassAmountsLeavingNonCashReceipts() throws Exception {
        // a receipt of cash pay type 01 with its bank and transaction, one of pay type 07 (not cash), a payment
        seed(new Object[] {"RV", "R1", "01", "002", "TX1", "DN", "DN1", 500}, new Object[] {"RV", "R2", "07", "002", "TX2", "DN", "DN2", 300},
                new Object[] {"PV", "P1", "01", null, "PS000001", "CN", "CN1", 1000});

        new SBRP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList("P1 2026-12-01", "R1 2026-12-01", "R2"),
                TestDB.column("select concat_ws(' ', s_rprefno, s_postdate) from jcq order by 1"));
        assertEquals(Arrays.asList("CN1 0", "DN1 0", "DN2 300"), TestDB.column("select s_cdrefno || ' ' || s_chqpassremainamt from jcdd order by 1"));
        assertEquals(Arrays.asList("CN1 0", "DN1 0", "DN2 300"), TestDB.column("select s_cdrefno || ' ' || s_chqpassremainamt from jcdm order by 1"));
    }

    @Test
    void postsEachRowOfTheAccountOnceAndTheTravellersChequeOverpaymentByAccount() throws Exception {
        // one receipt paid 200 in cash against a 500 debt, and a traveller's cheque (20) of 400
        seed(new Object[] {"RV", "R1", "01", null, "TX1", "DN", "DN1", 500}, new Object[] {"RV", "R1", "20", null, "TX2", "DN", "DN2", 400});
        TestDB.exec("update jcq set s_useamt = 200 where s_paytype = '01'");
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('20', 'R', '1')");

        new SBRP400().mainpost(new String[] {"-kndate", "20261201", "-postflag", "4", "-account", "A1"});

        // the cash row takes its 200 once, by its own pay type's rule; the cheque takes the whole line
        assertEquals(Arrays.asList("DN1 300", "DN2 0"), TestDB.column("select s_cdrefno || ' ' || s_chqpassremainamt from jcdd order by 1"));
        assertEquals(Arrays.asList("R1 400"), TestDB.column("select s_rprefno || ' ' || s_overamt from msa"));
    }
}
