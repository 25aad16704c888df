/*
 * Runs the SBRP560 posting for one date over a receipt with five matched lines, then checks the
 * ledger rows it writes. There is one mgld detail row per line whose command has a tglc mapping,
 * and one mgl summary row per journal type, account and side. The seeded jrpm and jrcq rows share
 * the receipt key RV, KNDATE and R1.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP560Test {
    /**
     * Receipt date and posting date. mainpost gets the same day as the text 20261201 in -kndate,
     * and the mgl query filters s_postdate on it.
     */
    private static final Date KNDATE = Date.valueOf("2026-12-01");

    /**
     * Adds one jrcq line under receipt R1, matched against debit note D1 of the day before. As the
     * expected rows show, the line posts under the command DN_ plus its reftype plus AMT.
     */
    private static void receipt(String reftype, String refno, int matamt) throws Exception {
        TestDB.exec("insert into jrcq (s_rpreftype, s_rprefdate, s_rprefno, s_reftype, s_refdate, s_refno, s_cdreftype,"
                + " s_cdrefdate, s_cdrefno, s_matamt, s_paytype) values ('RV', ?, 'R1', ?, ?, ?, 'DN', ?, 'D1', ?, '01')",
                KNDATE, reftype, KNDATE, refno, Date.valueOf("2026-11-30"), matamt);
    }

    @Test
    void postsTheMatchedAmountOfEachReceiptLineUnderItsCommand() throws Exception {
        TestDB.clear("jrpm", "jrcq", "tglc", "mgl", "mgld");
        TestDB.customer("C1", "K1", "A1", "01", "M1", "1", "SL", "S1", "0101000000");
        TestDB.exec("insert into jrpm (s_rpreftype, s_rprefdate, s_rprefno, s_custacct, s_custcode, s_transtype1, s_transtype2,"
                + " s_trxbranch, s_trxmktid, s_trxteamid, s_xchgmkt, s_effdate) values ('RV', ?, 'R1', 'C1', 'K1', '1', '2', '01',"
                + " 'M1', '0101000000', '1', ?)", KNDATE, KNDATE);
        receipt("OT", "O1", 150);
        receipt("OI", "O2", 40);
        receipt("OI", "O3", 5);
        // No DN_XXAMT mapping is seeded, so this line's 70 appears in neither table.
        receipt("XX", "O4", 70);
        receipt("OT", "O5", 30);
        // Maps DN_OTAMT to a debit on account 1100 and DN_OIAMT to a credit on 2100, both under
        // journal type J1.
        TestDB.tglc("JRCQ", "DN_OTAMT", "D", "J1", "1100");
        TestDB.tglc("JRCQ", "DN_OIAMT", "C", "J1", "2100");
        // a command of another customer type posts nothing
        TestDB.tglc("JRCQ", "DN_OIAMT", "C", "J3", "2200");
        TestDB.exec("update tglc set s_custtype = '2' where s_journaltype = 'J3'");

        new SBRP560().mainpost(new String[] {"-kndate", "20261201"});

        // Detail rows keep each line's own amount. Ordering by the joined text puts the OI rows
        // before the OT rows.
        assertEquals(Arrays.asList("DN_OIAMT C 2100 R1 40 1 SL", "DN_OIAMT C 2100 R1 5 1 SL", "DN_OTAMT D 1100 R1 150 1 SL",
                "DN_OTAMT D 1100 R1 30 1 SL"),
                TestDB.column("select s_command || ' ' || s_debit_credit || ' ' || s_glaccount || ' ' || s_refno || ' '"
                        + " || s_amt || ' ' || s_custtype || ' ' || s_subledger from mgld order by 1"));
        // Summary rows add up per journal, account and side: 150 + 30 = 180 debit on 1100 and 40 +
        // 5 = 45 credit on 2100. The J3 mapping adds no row.
        assertEquals(Arrays.asList("J1 1100 D 180", "J1 2100 C 45"), TestDB.column("select s_journaltype || ' ' || s_glaccount"
                + " || ' ' || s_debit_credit || ' ' || s_amt from mgl where s_postdate = ? order by 1", KNDATE));
    }
}
