/*
 * Checks that getDimTime counts business days, skipping Saturday, Sunday and the one holiday put
 * in tholiday, the Monday after the Friday used.
 */
package com.fs.dev.smart.lib;

import com.fs.bean.util.GlobalConfig;
import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DBLibraryTest {
    @Test
    void bankDatesSkipWeekendsAndHolidays() throws Exception {
        TestDB.clear("tholiday");
        TestDB.exec("insert into tholiday (s_holiday) values (?)", Date.valueOf("2026-12-07"));
        DBLibrary dblib = new DBLibrary();
        try (Connection conn = GlobalConfig.getConnection("SBAV")) {
            Date friday = Date.valueOf("2026-12-04");
            // One day on from Friday passes the weekend and the Monday holiday to reach Tuesday;
            // two days reach Wednesday.
            assertEquals(Date.valueOf("2026-12-08"), dblib.getDimTime(conn, friday, 1));
            assertEquals(Date.valueOf("2026-12-09"), dblib.getDimTime(conn, friday, 2));
            assertEquals(friday, dblib.getDimTime(conn, Date.valueOf("2026-12-08"), -1));
            // A step of zero from a Sunday is expected to fall back to the Friday before.
            assertEquals(friday, dblib.getDimTime(conn, Date.valueOf("2026-12-06"), 0));
        }
    }
}
