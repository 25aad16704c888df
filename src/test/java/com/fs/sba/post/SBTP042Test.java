/*
 * Runs SBTP042 to copy an order's s_life into s_refgrpflag on the trade rows of the business date,
 * in htr, htrl, jtr and jtrl alike. The test seeds three jbo orders and gives each table a row for
 * every order on the date, plus one earlier row of order 7. It then checks the count mainpost
 * returns and each table's flags.
 */
package com.fs.sba.post;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SBTP042Test {
    private static final Date KNDATE = Date.valueOf("2026-12-01");
    /**
     * The four tables are seeded and checked in the same loop, so each gets identical rows.
     */
    private static final String[] TABLES = {"htr", "htrl", "jtr", "jtrl"};

    @Test
    void copiesLifeOfConfirmedOrdersIntoRefgrpflagForTheBusinessDate() throws Exception {
        TestDB.clear("jbo", "htr", "htrl", "jtr", "jtrl");
        // Order 7 has life 'M' and a confirmed unit, which is the only case that gets copied.
        TestDB.exec("insert into jbo (s_life, s_suborderno, s_confirmunit) values ('M', 7, 100)");
        // Order 8 has life 'P' but 0 confirmed units.
        TestDB.exec("insert into jbo (s_life, s_suborderno, s_confirmunit) values ('P', 8, 0)");
        // Order 9 has confirmed units, but its life 'X' is neither M nor P.
        TestDB.exec("insert into jbo (s_life, s_suborderno, s_confirmunit) values ('X', 9, 100)");
        for (String table : TABLES) {
            for (int orderno = 7; orderno <= 9; orderno++) {
                TestDB.exec("insert into " + table + " (s_refdate, s_orderno) values (?, ?)", KNDATE, orderno);
            }
            // This order 7 row is dated the day before the business date, so it must keep its null
            // flag.
            TestDB.exec("insert into " + table + " (s_refdate, s_orderno) values (?, 7)", Date.valueOf("2026-11-30"));
        }

        int updated = new SBTP042().mainpost(new String[] {"-kndate", "20261201", "-postflag", "0"});

        // The count is one row in each of the four tables, order 7 of the business date.
        assertEquals(4, updated);
        for (String table : TABLES) {
            List<Object> flags = TestDB.column("select s_refgrpflag from " + table + " order by s_refdate, s_orderno");
            // 2026-11-30 order 7 stays; order 7 of the date takes 'M'; 8 has no confirmed unit; 9 is not M or P
            assertEquals(java.util.Arrays.asList(null, "M", null, null), flags, table);
        }
    }
}
