/*
 * Checks SBTC121's commission package export. ocom_volpkg.dat gets one line per package in force,
 * with its method and the minimums of its highest-rate code. ocom_vol.dat gets that code's volume
 * tiers with their rates. The first test uses KEEPTHDVAL 0, so amounts are divided by a thousand;
 * the second uses 1 and checks the minimums as stored.
 */
package com.fs.sba.post;

import com.fs.bean.util.GlobalVariable;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTC121Test {
    private static final String DIR = (String) GlobalVariable.getVariable("EXPORT_PATH");

    /**
     * Package P1 holds codes A (base rate 0.25, two tiers) and B (0.15); P2 holds B alone; P3's
     * code C takes effect only in 2027. Amounts are written in thousands (KEEPTHDVAL 0).
     */
    @Test
    void exportsEachPackageWithTheTiersOfItsHighestRateCode() throws Exception {
        TestDB.clear("tcc2", "tcommcode", "tcommpackage");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '0')");
        // Code A has two tiers that meet at 5000000. Every upper bound of 99999999999999999999 is
        // too wide for the volume field once scaled.
        TestDB.exec("insert into tcommcode (s_commissioncode, s_commrate, s_effdate, s_enddate, s_fromvolume, s_tovolume, s_minperord)"
                + " values ('A', 0.25, '2026-01-01', '2099-12-31', 0, 5000000, 50000),"
                + " ('A', 0.20, '2026-01-01', '2099-12-31', 5000000.01, 99999999999999999999, 0),"
                + " ('B', 0.15, '2026-01-01', '2099-12-31', 0, 99999999999999999999, 20000),"
                + " ('C', 0.30, '2027-01-01', '2099-12-31', 0, 99999999999999999999, 1000)");
        // Package P3's only code, C, is not yet in force on the run date, so P3 appears in neither
        // file.
        TestDB.exec("insert into tcommpackage (s_packagetype, s_calvolmethod, s_commissioncode, s_effdate, s_enddate, s_minperday)"
                + " values ('P1', 'D', 'A', '2026-01-01', '2099-12-31', 100000), ('P1', 'D', 'B', '2026-01-01', '2099-12-31', 100000),"
                + " ('P2', 'O', 'B', '2026-01-01', '2099-12-31', 0), ('P3', 'O', 'C', '2026-01-01', '2099-12-31', 0)");

        new SBTC121().mainpost(new String[] {"-kndate", "20261201"});

        // P1 takes code A, whose 0.25 beats B's 0.15, and its minimum per order of 50000 becomes
        // 50.00, with 100000 per day as 100.00. P2 has only B, whose 20000 becomes 20.00.
        assertEquals(Arrays.asList("P1 DFA50.00        100.00       ", "P2 OFA20.00        0.00         "),
                Files.readAllLines(Path.of(DIR + "ocom_volpkg.dat")));
        // a volume past the field's reach is written as its largest value
        assertEquals(Arrays.asList("P1 0.00             5000.00          0.250000  ",
                "P1 5000.00          99999999999999.990.200000  ", "P2 0.00             99999999999999.990.150000  "),
                Files.readAllLines(Path.of(DIR + "ocom_vol.dat")));
    }

    /** KEEPTHDVAL 1 writes the minimums as stored. */
    @Test
    void keepThousandsWritesTheMinimumsAsStored() throws Exception {
        TestDB.clear("tcc2", "tcommcode", "tcommpackage");
        TestDB.exec("insert into tcc2 values ('REFERENCE', 'KEEPTHDVAL', '1')");
        TestDB.exec("insert into tcommcode (s_commissioncode, s_commrate, s_effdate, s_enddate, s_fromvolume, s_tovolume, s_minperord)"
                + " values ('A', 0.25, '2026-01-01', '2099-12-31', 0, 5000000, 50000)");
        TestDB.exec("insert into tcommpackage (s_packagetype, s_calvolmethod, s_commissioncode, s_effdate, s_enddate, s_minperday)"
                + " values ('P1', 'D', 'A', '2026-01-01', '2099-12-31', 100000)");

        new SBTC121().mainpost(new String[] {"-kndate", "20261201"});

        // The same rows under KEEPTHDVAL 1 give 50000.00 and 100000.00.
        assertEquals(Arrays.asList("P1 DFA50000.00     100000.00    "), Files.readAllLines(Path.of(DIR + "ocom_volpkg.dat")));
    }
}
