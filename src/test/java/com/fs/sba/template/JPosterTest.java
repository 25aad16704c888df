/*
 * Checks that mainpost commits what post wrote when post succeeds and rolls it back when post
 * aborts. It uses a Writer that inserts one tvr row dated by -kndate.
 */
package com.fs.sba.template;

import com.fs.sba.TestDB;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Date;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JPosterTest {
    /** A program that writes one row, stamped with PS.KNDATE, then fails when asked to. */
    static class Writer extends SBAPost {
        Writer() {
            super("TEST");
            setSection("SBAV");
            setCenterSection("REFERENCE");
        }

        @Override
        public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
            try (var ps = conn.prepareStatement("insert into tvr (s_effdate, s_vatrate) values (?, 7)")) {
                ps.setDate(1, PS.KNDATE);
                ps.executeUpdate();
            }
            // The -fail option reaches the program as property fail. abort comes after the insert,
            // so the rollback has a row to undo.
            if ("1".equals(getProperty("fail"))) {
                abort();
            }
            return 1;
        }
    }

    @Test
    void commitsWhatPostWroteAndRollsItBackWhenPostFails() throws Exception {
        TestDB.clear("tvr");
        // mainpost is expected to give back 1, the value this post returns.
        assertEquals(1, new Writer().mainpost(new String[] {"-kndate", "20261201", "-userid", "u1"}));
        assertThrows(Exception.class, () -> new Writer().mainpost(new String[] {"-kndate", "20261202", "-fail", "1"}));
        // Only the first run's date remains, so the second run's insert was undone when abort
        // threw.
        assertEquals(Arrays.asList(Date.valueOf("2026-12-01")), TestDB.column("select s_effdate from tvr"));
    }
}
