/*
 * Checks that SBRP525 posts cash advances from jadvw for the -kndate date. An advance taken on the
 * date posts its amount, fee, VAT and net through ADVAMT, ADVFEE, ADVVAT and ADVAMTXFEE. An
 * advance due on it posts its repayment through ADVAMT3 and ADVAMTXFEE3, and mgl nets all of these
 * per journal type and account.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP525Test {
    private static void advance(String refno, String refdate, String duedate, int wdamt, int feeamt, String vatamt, String netwdamt)
            throws Exception {
        // The reference date also serves as order date and post date. VAT and net come in as
        // decimal strings so values such as 978.6 stay exact; net is amount minus fee minus VAT,
        // 1000 − 20 − 1.4.
        TestDB.exec("insert into jadvw (s_account, s_custacct, s_custcode, s_reftype, s_refno, s_refdate, s_duedate, s_orderdate,"
                + " s_postdate, s_wdamt, s_feeamt, s_vatamt, s_netwdamt, s_xchgmkt, s_userbranch) values ('A1', 'C1', 'K1', 'AW', ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, '1', '01')", refno, Date.valueOf(refdate), Date.valueOf(duedate), Date.valueOf(refdate),
                Date.valueOf(refdate), wdamt, feeamt, new java.math.BigDecimal(vatamt), new java.math.BigDecimal(netwdamt));
    }

    @Test
    void postsAdvancesTakenOnTheDateAndThoseDueOnIt() throws Exception {
        TestDB.clear("jadvw", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        advance("W1", "2026-12-01", "2026-12-03", 1000, 20, "1.4", "978.6");
        // W0 was taken on 27 November and falls due on the run date, so only the repayment rules
        // are expected for it.
        advance("W0", "2026-11-27", "2026-12-01", 500, 10, "0.7", "489.3");
        // not posted yet: left out
        advance("W2", "2026-12-01", "2026-12-01", 300, 3, "0.21", "296.79");
        TestDB.exec("update jadvw set s_postdate = null where s_refno = 'W2'");
        TestDB.tglc("JADV", "ADVAMT", "D", "J1", "1100");
        TestDB.tglc("JADV", "ADVFEE", "C", "J2", "4100");
        TestDB.tglc("JADV", "ADVVAT", "C", "J3", "2300");
        TestDB.tglc("JADV", "ADVAMTXFEE", "C", "J1", "2100");
        TestDB.tglc("JADV", "ADVAMT3", "C", "J1", "1100");
        TestDB.tglc("JADV", "ADVAMTXFEE3", "D", "J1", "2100");

        // Expected mgl netting in J1: 1100 is 1000 debit less 500 credit, giving 500 debit; 2100
        // is 978.6 credit less 489.3 debit, giving 489.3 credit.
        new SBRP525().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("ADVAMT D 1000 W1", "ADVAMT3 C 500 W0", "ADVAMTXFEE C 978.6 W1", "ADVAMTXFEE3 D 489.3 W0",
                "ADVFEE C 20 W1", "ADVVAT C 1.4 W1"), TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt"
                        + " || ' ' || s_refno from mgld where s_custtype = '1' and s_subledger = 'SL' and s_glbranch = '01' order by 1"));
        // J1 nets the advance and its repayment on 1100 and on 2100 apart
        assertEquals(Arrays.asList("J1 1100 D 500", "J1 2100 C 489.3", "J2 4100 C 20", "J3 2300 C 1.4"), TestDB.column("select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt"
                        + " from mgl order by 1"));
    }
}
