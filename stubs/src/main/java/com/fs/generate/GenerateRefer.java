/*
 * Stand-in for the maker's framework class com.fs.generate.GenerateRefer, which no registry
 * serves: hands out reference numbers, one series for each reference type and date. The last
 * number of each series is kept in the table tgenrefer (db/40_refer.sql) of the posting database
 * (settings section SBAV), through a connection of its own that commits each number at once,
 * so that no number is handed out twice, across runs too, even when a run is rolled back.
 */
package com.fs.generate;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GenerateRefer {
    private static final String SECTION = "SBAV";
    private static GenerateRefer instance;
    private Connection connection;

    public static synchronized GenerateRefer getInstance() {
        if (instance == null) {
            instance = new GenerateRefer();
        }
        return instance;
    }

    private Connection getConnection() throws IOException, SQLException {
        if (connection == null || connection.isClosed()) {
            connection = GlobalConfig.getConnection(SECTION);
            connection.setAutoCommit(true);
        }
        return connection;
    }

    /**
     * The next number of the series of the type and date (yyyy-mm-dd or yyyyMMdd), starting at 1, written
     * in the pattern: its run of # is replaced by the number padded with zeros to that many
     * digits, for example ##### gives 00001.
     */
    public synchronized String generateRefNo(String pattern, String reftype, String refdate) throws IOException, SQLException {
        KnSQL sql = new KnSQL(this);
        sql.append("insert into tgenrefer (s_reftype, s_refdate, s_lastno) values (?reftype, ?refdate, 1) ");
        sql.append("on conflict (s_reftype, s_refdate) do update set s_lastno = tgenrefer.s_lastno + 1 ");
        sql.append("returning s_lastno");
        sql.setParameter("reftype", reftype);
        String date = refdate.trim();
        if (date.length() == 8) {
            date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
        }
        sql.setParameter("refdate", Date.valueOf(date));
        int number;
        try (ResultSet rs = sql.executeQuery(getConnection())) {
            rs.next();
            number = rs.getInt(1);
        }
        int width = pattern.length() - pattern.replace("#", "").length();
        return pattern.replaceFirst("#+", String.format("%0" + Math.max(width, 1) + "d", number));
    }
}
