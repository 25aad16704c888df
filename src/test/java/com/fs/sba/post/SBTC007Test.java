/*
 * Checks SBTC007, which builds four files: share control, margin table, can-trade and commission.
 * The one test clears every source table and leaves KEEPTHDVAL at 0 with BLOCKSHORTBFX unset. It
 * seeds three shares whose rates and limits all share one validity period, runs mainpost for one
 * business date and compares each file with fixed-width text. The margin file is cut into
 * 6-character records, and its middle records are sorted before comparing.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC007Test {
    private static final Path DIR = Paths.get((String) GlobalVariable.getVariable("EXPORT_PATH"));

    /**
     * Returns the whole file as one string, so records written without separators compare as one
     * concatenation.
     */
    private static String read(String file) throws Exception {
        return Files.readString(DIR.resolve(file));
    }

    @Test
    void writesTheShareControlMarginCanTradeAndCommissionFiles() throws Exception {
        TestDB.clear("tst", "tmst", "tcmst", "tsm", "tml", "tcmr", "jcc2", "tpsv", "stvol", "stloan", "tlsl", "jxr", "jxd", "tsc");
        // Both settings are deleted and only KEEPTHDVAL is put back, so BLOCKSHORTBFX is absent
        // during the run.
        TestDB.exec("delete from tcc2 where s_colname in ('KEEPTHDVAL', 'BLOCKSHORTBFX')");
        TestDB.exec("insert into tcc2 (s_category, s_colname, s_colval) values ('REFERENCE', 'KEEPTHDVAL', '0')");
        // ABC, the only share on board R, has a margin row yet appears in neither osec_ctrl.dat
        // nor osec_can.dat.
        TestDB.exec("insert into tst (s_sharecode, s_shareid, s_board, s_sharetype) values ('PTT', 1, 'M', 'S'),"
                + " ('KBANK', 2, 'M', 'S'), ('ABC', 3, 'R', 'S')");
        TestDB.exec("insert into tmst (s_shareid, s_xchgmkt, s_capital) values (1, '1', 1000000), (2, '1', 2000000), (3, '1', 100)");
        String period = "'2026-01-01', '2026-12-31'";
        // PTT's own rate of 50 gives the 050 in its control record. KBANK's null rate becomes 100
        // there, and its can-buy 1 with can-sell 0 is seeded here.
        TestDB.exec("insert into tcmst (s_sharecode, s_type, s_effdate, s_enddate, s_margrate, s_canbuy, s_cansell) values"
                + " ('PTT', 'MC', " + period + ", 50, '1', '1'), ('KBANK', 'MC', " + period + ", null, '1', '0'),"
                + " ('ABC', 'MC', " + period + ", 50, '1', '1')");
        TestDB.exec("insert into tsm (s_sharecode, s_type, s_effdate, s_enddate, s_margrate) values ('000SET', 'MR', "
                + period + ", 50), ('PTT', 'MR', " + period + ", 60), ('KBANK', 'MR', " + period + ", 150)");
        TestDB.exec("insert into tml (s_custacct, s_xchgmkt, s_effdate, s_comp_initialrate) values ('6', '1', '2026-01-01', 35),"
                + " ('2', '1', '2026-01-01', 40)");
        TestDB.exec("insert into tcmr (s_custacct, s_custcode, s_effdate, s_enddate, s_adjustinitialrate) values"
                + " ('2', 'C002', " + period + ", 5)");
        // PTT has no stvol row, so its volume limit is its capital of 1000000 times
        // STOCKLIMITVOLUMN 0.05, the 50000 in its record; KBANK uses its own 123456. KBANK has no
        // stloan row, and its loan field is 0.00.
        TestDB.exec("insert into jcc2 (s_category, s_colname, s_colval, s_effdate) values ('CB', 'CAPITALMARGFUND', '5000000',"
                + " '2026-01-01'), ('CB', 'STOCKLOANLIMIT', '10', '2026-01-01'), ('CB', 'STOCKLIMITVOLUMN', '0.05', '2026-01-01')");
        // PTT's factor 80 is written as 080. KBANK has no row of its own and shows 070, the 000SET
        // factor.
        TestDB.exec("insert into tpsv (s_sharecode, s_effdate, s_enddate, s_valuefactor) values ('000SET', " + period
                + ", 70), ('PTT', " + period + ", 80)");
        TestDB.exec("insert into stvol (s_sharecode, s_effdate, s_enddate, s_stvol) values ('KBANK', " + period + ", 123456)");
        TestDB.exec("insert into stloan (s_sharecode, s_effdate, s_enddate, s_stloan) values ('PTT', " + period + ", 20)");
        TestDB.exec("insert into tlsl (s_sharecode, s_effdate, s_enddate, s_enableflag) values ('PTT', " + period + ", 'E'),"
                + " ('KBANK', " + period + ", 'E')");
        TestDB.exec("insert into jxr (s_sharecode, s_xdate) values ('KBANK', '2026-12-03')");
        // Customer type 1 has two rates, and only the later one is written, as 00.2000 with
        // minimum 40.00. Type 2 keeps 00.1500 with a zero minimum.
        TestDB.exec("insert into tsc (s_custcommtype, s_sharecommtype, s_effdate, s_commrate, s_mincomm) values"
                + " ('1', 'S', '2026-01-01', 0.25, 50), ('1', 'S', '2026-06-01', 0.20, 40), ('2', 'S', '2026-01-01', 0.15, 0)");

        new SBTC007().mainpost(new String[] {"-kndate", "20261201"});

        // ABC is on board R; KBANK has no margin rate of its own (code 100) and a volume limit of
        // its own; PTT's loan limit is 20% of the fund of 5000 (thousandths)
        assertEquals("KBANK   100NS070Y         A100   000NKBANK               " + "0.00             " + "123456      "
                + "PTT     050NS080Y         A100   000NPTT                 " + "1000.00          " + "50000       ",
                read("osec_ctrl.dat"));
        // the SET rate first, then each margin rate in force (the union's order), the customer
        // type 2's adjusted initial rate (40 + 5) and the closing 000
        String margins = read("omrg_tbl.dat");
        List<String> records = new ArrayList<>();
        // This assumes the length is a multiple of six; otherwise the last substring call throws.
        for (int i = 0; i < margins.length(); i += 6) {
            records.add(margins.substring(i, i + 6));
        }
        assertEquals("050050", records.get(0));
        assertEquals(Arrays.asList("045045", "000100"), records.subList(records.size() - 2, records.size()));
        // The records between the first one and the last two come in no fixed order, so they are
        // sorted before the compare.
        List<String> rates = new ArrayList<>(records.subList(1, records.size() - 2));
        Collections.sort(rates);
        assertEquals(Arrays.asList("000000", "035035", "050050", "060060", "100150"), rates);
        // a B and a C record for each share that may be lent; KBANK's x-date in the next four bank
        // days stops its lending
        assertEquals("KBANK   BYNNNKBANK               KBANK   CYYYNKBANK               "
                + "PTT     BYYNNPTT                 PTT     CYYYYPTT                 ", read("osec_can.dat"));
        assertEquals("1S00.200040.00" + "2S00.150000.00", read("ocom_tbl.dat"));
    }
}
