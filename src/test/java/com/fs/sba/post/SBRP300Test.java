/*
 * Tests SBRP300 with postflag 0. It confirms the vouchers of payments, and of receipts whose pay
 * type has print flag 0, by setting duepostflag and postflag to 1 with the posting date. It then
 * takes their amounts off the due-remaining amounts of jcdd and jcdm. R2, whose pay type has flag
 * 1, stays unconfirmed with its debt untouched.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP300Test {
    @Test
    void confirmsPaymentsAndUncheckedReceiptsThenTakesTheDueChequesOffTheDebts() throws Exception {
        TestDB.clear("jrpm", "jrpd", "jcq", "jcdd", "jcdm", "tpaytype", "tcc2");
        TestDB.exec("insert into tpaytype (s_paytype, s_rptype, s_chkprintflag) values ('02', 'R', '0'), ('03', 'R', '1')");
        // a payment P1, a receipt R1 whose pay type needs no cheque print and a receipt R2 whose does
        Object[][] refs = {{"PV", "P1", "CN", "T1", 1000, "01"}, {"RV", "R1", "DN", "T2", 500, "02"}, {"RV", "R2", "DN", "T3", 300, "03"}};
        // Each voucher gets one row in jrpm, jcq, jrpd, jcdd and jcdm, all for the same amount and
        // account A1.
        for (Object[] r : refs) {
            // Builds refer numbers such as "CN-P1" and "DN-R2", which the last two assertions sort
            // by.
            String cdrefno = r[2] + "-" + r[1];
            TestDB.exec("insert into jrpm (s_rpreftype, s_rprefdate, s_rprefno, s_effdate, s_duepostflag, s_cdreftype, s_cdrefdate,"
                    + " s_cdrefno, s_account, s_payamt) values (?, '2026-12-01', ?, '2026-12-01', '0', ?, '2026-12-01', ?, 'A1', ?)",
                    r[0], r[1], r[2], cdrefno, r[4]);
            // P1's pay type 01 has no tpaytype row. R1's 02 has flag 0, and R2's 03 has flag 1.
            TestDB.exec("insert into jcq (s_rpreftype, s_rprefdate, s_rprefno, s_effdate, s_postflag, s_paytype, s_account)"
                    + " values (?, '2026-12-01', ?, '2026-12-01', '0', ?, 'A1')", r[0], r[1], r[5]);
            TestDB.exec("insert into jrpd (s_rpreftype, s_rprefdate, s_rprefno, s_rpseqno, s_reftype, s_refdate, s_refno, s_seqno, s_payamt)"
                    + " values (?, '2026-12-01', ?, 1, 'TR', '2026-11-28', ?, 1, ?)", r[0], r[1], r[3], r[4]);
            // The due-remaining amount starts at the full amount, so a confirmed voucher brings it
            // to 0.
            TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_cdseqno, s_reftype, s_refdate, s_refno, s_seqno,"
                    + " s_account, s_amt, s_dueremainamt) values (?, '2026-12-01', ?, 1, 'TR', '2026-11-28', ?, 1, 'A1', ?, ?)",
                    r[2], cdrefno, r[3], r[4], r[4]);
            TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_amt, s_dueremainamt) values (?, '2026-12-01', ?, ?, ?)",
                    r[2], cdrefno, r[4], r[4]);
        }

        new SBRP300().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        // R2 keeps flag 0 and no due post date, which concat_ws leaves out.
        assertEquals(Arrays.asList("P1 1 2026-12-01", "R1 1 2026-12-01", "R2 0"),
                TestDB.column("select concat_ws(' ', s_rprefno, s_duepostflag, s_duepostdate) from jrpm order by 1"));
        assertEquals(Arrays.asList("P1 1", "R1 1", "R2 0"), TestDB.column("select s_rprefno || ' ' || s_postflag from jcq order by 1"));
        assertEquals(Arrays.asList("CN-P1 0", "DN-R1 0", "DN-R2 300"),
                TestDB.column("select s_cdrefno || ' ' || s_dueremainamt from jcdd order by 1"));
        assertEquals(Arrays.asList("CN-P1 0", "DN-R1 0", "DN-R2 300"),
                TestDB.column("select s_cdrefno || ' ' || s_dueremainamt from jcdm order by 1"));
    }
}
