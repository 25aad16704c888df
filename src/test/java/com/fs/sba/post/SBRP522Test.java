/*
 * Checks that SBRP522 posts the withholding tax of credit and debit notes (jcdm) and of their
 * lines (jcdd) for the date given by -kndate. Each test empties the tables it uses and seeds one
 * customer, one share and the GL rules in tglc. It then runs mainpost and reads back mgld detail
 * rows and mgl totals as concatenated strings. The expected lists therefore depend on the ORDER BY
 * in each query.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP522Test {
    /**
     * Shared note date. line() writes it as both the note date and the reference date, so every
     * line keys onto its note by type, this date and number.
     */
    private static final Date CDREFDATE = Date.valueOf("2026-11-27");
    /**
     * The post date that the tests pass as 20261201; note() also makes it every note's due date.
     */
    private static final Date KNDATE = Date.valueOf("2026-12-01");

    /**
     * Writes a note header with a zero remaining due amount. Only amt and taxamt vary between
     * notes; customer, account, branch, officer and team are fixed.
     */
    private static void note(String cdreftype, String cdrefno, int amt, int taxamt) throws Exception {
        TestDB.exec("insert into jcdm (s_cdreftype, s_cdrefdate, s_cdrefno, s_custacct, s_custcode, s_account, s_amt, s_taxamt,"
                + " s_dueremainamt, s_transtype1, s_transtype2, s_trxbranch, s_trxmktid, s_trxteamid, s_xchgmkt, s_duedate)"
                + " values (?, ?, ?, 'C1', 'K1', 'A1', ?, ?, 0, '1', '2', '01', 'M1', '0101000000', '1', ?)",
                cdreftype, CDREFDATE, cdrefno, amt, taxamt, KNDATE);
    }

    /**
     * Writes one line on share PTT that carries only a tax amount. The reftype (SE, EW) decides
     * which line rule the expected rows come from.
     */
    private static void line(String cdreftype, String cdrefno, String reftype, int taxamt) throws Exception {
        TestDB.exec("insert into jcdd (s_cdreftype, s_cdrefdate, s_cdrefno, s_reftype, s_refdate, s_refno, s_custacct, s_custcode,"
                + " s_account, s_sharecode, s_taxamt, s_transtype1, s_transtype2, s_trxbranch, s_trxmktid, s_trxteamid, s_xchgmkt)"
                + " values (?, ?, ?, ?, ?, 'L1', 'C1', 'K1', 'A1', 'PTT', ?, '1', '2', '01', 'M1', '0101000000', '1')",
                cdreftype, CDREFDATE, cdrefno, reftype, CDREFDATE, taxamt);
    }

    @Test
    void postsTheWithholdingTaxOfNotesSettledOnTheDateAndOfTheirLines() throws Exception {
        TestDB.clear("jcdm", "jcdd", "jrpm", "tglc", "mgl", "mgld", "tmst", "tst", "tmst2");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        // Par 10, share code PTT of type S and settlement T1 make up the share that the
        // CN_SENETTAX rule below is narrowed to.
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 10, '1')");
        TestDB.exec("insert into tst (s_shareid, s_sharecode, s_sharetype) values (1, 'PTT', 'S')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values (1, 'T1')");
        // N1 is paid by a receipt that takes effect on the date; N2 is a zero note due on it;
        // N3 is paid by a receipt of another day
        note("CN", "N1", 1000, 15);
        note("DN", "N2", 0, 4);
        note("CN", "N3", 500, 9);
        TestDB.exec("insert into jrpm (s_rpreftype, s_rprefdate, s_rprefno, s_cdreftype, s_cdrefdate, s_cdrefno, s_effdate,"
                + " s_duepostdate) values ('RV', ?, 'R1', 'CN', ?, 'N1', ?, ?), ('RV', ?, 'R2', 'CN', ?, 'N3', ?, ?)",
                KNDATE, CDREFDATE, KNDATE, KNDATE, KNDATE, CDREFDATE, Date.valueOf("2026-12-02"), KNDATE);
        // N3 is moved off the post date, and its receipt R2 is effective on 2 December, so N3
        // falls outside the run and neither its 9 nor its 2 is expected.
        TestDB.exec("update jcdm set s_duedate = ? where s_cdrefno = 'N3'", Date.valueOf("2026-12-02"));
        line("CN", "N1", "SE", 3);
        // An EW line of a debit note; the expected rows post it under DN_BUNETTAX.
        line("DN", "N2", "EW", 4);
        line("CN", "N3", "SE", 2);
        TestDB.tglc("JCDM", "CNNETTAX", "C", "J1", "2400");
        TestDB.tglc("JCDM", "DNNETTAX", "D", "J1", "2400");
        TestDB.tglc("JCDD", "CN_SENETTAX", "C", "J1", "2410");
        // Only CN_SENETTAX is narrowed to settlement T1 and share type S, and the PTT share
        // matches both.
        TestDB.exec("update tglc set s_settleid = 'T1', s_sharetype = 'S' where s_command = 'CN_SENETTAX'");
        TestDB.tglc("JCDD", "DN_BUNETTAX", "D", "J1", "2410");

        new SBRP522().mainpost(new String[] {"-kndate", "20261201"});

        // Rows are ordered by account, then side: header rows of 2400 with no share code (hence
        // the trailing blank), then line rows of 2410 with PTT.
        assertEquals(Arrays.asList("CNNETTAX C 15 N1 ", "DNNETTAX D 4 N2 ", "CN_SENETTAX C 3 N1 PTT", "DN_BUNETTAX D 4 N2 PTT"),
                TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno || ' ' || s_sharecode"
                        + " from mgld where s_purpose = '02' and s_custtype = '1' and s_subledger = 'SL' order by s_glaccount, s_debit_credit"));
        // one journal type: 15 - 4 on 2400, 3 - 4 on 2410
        assertEquals(Arrays.asList("J1 2400 C 11", "J1 2410 D 1"), TestDB.column(
                "select s_journaltype || ' ' || s_glaccount || ' ' || s_debit_credit || ' ' || s_amt from mgl order by 1"));
    }

    @Test
    void postsTheWithholdingTaxOfASaleLineOfADebitNoteWithItsShare() throws Exception {
        TestDB.clear("jcdm", "jcdd", "jrpm", "tglc", "mgl", "mgld", "tmst", "tst", "tmst2");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        TestDB.exec("insert into tmst (s_shareid, s_par, s_xchgmkt) values (1, 10, '1')");
        TestDB.exec("insert into tst (s_shareid, s_sharecode, s_sharetype) values (1, 'PTT', 'S')");
        TestDB.exec("insert into tmst2 (s_shareid, s_stc) values (1, 'T1')");
        // The header has zero amount and zero tax and there is no header rule, so the line's tax
        // of 5 is the only posting.
        note("DN", "N4", 0, 0);
        line("DN", "N4", "SE", 5);
        TestDB.tglc("JCDD", "DN_SENETTAX", "D", "J1", "2410");

        new SBRP522().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("DN_SENETTAX D 5 N4 PTT"), TestDB.column(
                "select s_command || ' ' || s_debit_credit || ' ' || s_amt || ' ' || s_refno || ' ' || s_sharecode from mgld"));
    }
}
