package com.fs.sba;

import com.fs.bean.util.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The tests' one helper: runs SQL with parameters on the posting database (section SBAV). */
public final class TestDB {
    private TestDB() {
    }

    /** Runs each statement, with ? markers bound to the values, and commits. */
    public static void exec(String sql, Object... values) throws Exception {
        try (Connection conn = GlobalConfig.getConnection("SBAV"); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            conn.commit();
        }
    }

    /** Empties the tables. */
    public static void clear(String... tables) throws Exception {
        for (String table : tables) {
            exec("delete from " + table);
        }
    }

    /** The first column of each row of the query. */
    public static List<Object> column(String sql, Object... values) throws Exception {
        List<Object> rows = new ArrayList<>();
        try (Connection conn = GlobalConfig.getConnection("SBAV"); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getObject(1));
                }
            }
        }
        return rows;
    }
}
