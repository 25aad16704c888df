package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SBTC365Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * The first line of init_osyscfg.dat is the header; the margin rate and the four call and
     * force-sell rates come from the TML rates of type 6 in force on the post date, the fund and
     * loan limits from the CB settings of jcc2's latest date up to it.
     */
    @Test
    void exportsTheInitialSettingsWithTheRatesAndLimitsInForce() throws Exception {
        TestDB.clear("tcc2", "tml", "jcc2");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '1')");
        TestDB.exec("insert into tml (s_custacct, s_effdate, s_comp_initialrate, s_comp_callrate, s_comp_scallrate, s_comp_forcesellrate,"
                + " s_comp_sforcerate) values ('6', '2026-11-01', 60, 40, 140, 30, 130), ('6', '2026-11-20', 65, 45, 145, 35, 135),"
                + " ('6', '2026-12-05', 99, 99, 199, 99, 199)");
        TestDB.exec("insert into jcc2 values ('CB', 'CAPITALMARGFUND', '150000000.5', '2026-11-20'), ('CB', 'CUSLOANLIMIT', '25.5', '2026-11-20'),"
                + " ('CB', 'STOCKLOANLIMIT', '30', '2026-11-20'), ('CB', 'TOTALLOANLIMIT', '60', '2026-11-20'),"
                + " ('CB', 'CUSLOANLIMIT', '26', '2026-11-01'), ('CB', 'CAPITALMARGFUND', '1', '2026-12-10')");
        // rule, commission, minimum, order volume and value, margin rate, flag, VAT, four brk rates, ...
        String header = "1" + "000250" + "000050" + "01000000" + "0050000000" + "050" + "1" + "007" + "0035" + "0130" + "0030" + "0120"
                + "Y100000NN102" + "0000100000000" + "0102003004" + "5" + "9999999999";
        Files.createDirectories(Path.of(DIR));
        Files.write(Path.of(DIR + "init_osyscfg.dat"), Arrays.asList(header, "not read"));
        Files.deleteIfExists(Path.of(DIR + "osyscfg.dat"));

        new SBTC365().mainpost(new String[] {"-kndate", "20261201"});

        assertEquals(Arrays.asList("1" + "000250" + "000050" + "01000000" + "0050000000" + "065" + "1" + "007" + "0.45" + "1.45" + "0.35"
                + "1.35" + "Y100000NN102" + "0000100000000" + "0102003004" + "5" + "9999999999" + "00000150000000.50" + "025.50" + "030.00"
                + "060"),
                Files.readAllLines(Path.of(DIR + "osyscfg.dat")));

        // with its input file missing it writes nothing
        Files.delete(Path.of(DIR + "osyscfg.dat"));
        new SBTC365().mainpost(new String[] {"-kndate", "20261201", "-infile", "missing_osyscfg.dat"});
        assertFalse(Files.exists(Path.of(DIR + "osyscfg.dat")));
    }
}
