/*
 * Checks SBRP500.mainpost on one seeded date: with postflag 0 it must delete that date's mgl and
 * mgld rows of difflag 0 and keep the rest, and with postflag 1 it must move each negative mgl
 * amount to the other side as a positive amount and leave mgld as it was. Each test calls seed
 * first, so neither depends on what the other left behind.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBRP500Test {
    private static final Date KNDATE = Date.valueOf("2026-12-01");

    private static void seed() throws Exception {
        TestDB.clear("mgl", "mgld");
        String mgl = "insert into mgl (s_postdate, s_datadate, s_difflag, s_amt, s_debit_credit) values (?, ?, ?, ?, ?)";
        // This row matches the date and difflag 0, so postflag 0 deletes it and postflag 1 turns
        // it into D150.
        TestDB.exec(mgl, KNDATE, KNDATE, "0", -150, "C");
        TestDB.exec(mgl, KNDATE, KNDATE, "1", -20, "D");
        TestDB.exec(mgl, KNDATE, KNDATE, "1", 30, "C");
        // This row is dated the day before KNDATE, so the delete in the first test must leave it.
        TestDB.exec(mgl, Date.valueOf("2026-11-30"), Date.valueOf("2026-11-30"), "0", 5, "C");
        String mgld = "insert into mgld (s_postdate, s_datadate, s_difflag, s_amt) values (?, ?, ?, ?)";
        TestDB.exec(mgld, KNDATE, KNDATE, "0", 1);
        TestDB.exec(mgld, KNDATE, KNDATE, "1", 2);
    }

    @Test
    void deletesTheDatesGlRowsOfDifflagZero() throws Exception {
        seed();

        new SBRP500().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        assertEquals(Arrays.asList(new BigDecimal(-20), new BigDecimal(30), new BigDecimal(5)),
                TestDB.column("select s_amt from mgl order by s_postdate desc, s_amt"));
        assertEquals(Arrays.asList(new BigDecimal(2)), TestDB.column("select s_amt from mgld"));
    }

    @Test
    void repostTurnsNegativeAmountsToTheOtherSide() throws Exception {
        seed();

        new SBRP500().mainpost(new String[] {"-kndate", "20261201", "-postflag", "1"});

        assertEquals(Arrays.asList("C20", "C30", "C5", "D150"),
                TestDB.column("select s_debit_credit || s_amt from mgl order by 1"));
        assertEquals(2L, TestDB.column("select count(*) from mgld").get(0));
    }
}
