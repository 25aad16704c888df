package com.fs.dev.smart.lib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Database look-ups shared by the programs (dblib): settings, calendar, log sequences. */
public class DBLibrary {
    public DBLibrary() {
    }

    /** The look-ups need nothing of the user's run, so the global bean is not kept. */
    public DBLibrary(GlobalBean global) {
    }

    /**
     * The value of a setting: the s_colval of the tcc2 row of the category and column name, or
     * null when there is none. Table tcc2 keeps one value a setting, with no effective date, so
     * the date of the caller does not choose among rows.
     */
    public String getTCC2String(Connection conn, String colname, String category, java.util.Date date) {
        return getTCC2String(conn, colname, category);
    }

    /** The callers read settings where no SQLException may pass, so a failure comes as IllegalStateException. */
    public String getTCC2String(Connection conn, String colname, String category) {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_colval from tcc2 where s_category = ?category and s_colname = ?colname");
        knsql.setParameter("category", category);
        knsql.setParameter("colname", colname);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            return rs.next() ? rs.getString("s_colval") : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bank day the number of bank days after (or, when negative, before) the date; with 0 the
     * date itself when it is a bank day, else the bank day before it. The database function
     * fn_kd_bankdate keeps the calendar: weekends and the holidays of tholiday.
     */
    public Date getDimTime(Connection conn, java.util.Date date, int days) throws SQLException {
        if (date == null) {
            return null;
        }
        KnSQL knsql = new KnSQL(this);
        knsql.append("select fn_kd_bankdate(?date, ?days) s_bankdate");
        knsql.setParameter("date", new Date(date.getTime()));
        knsql.setParameter("days", days);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            rs.next();
            return rs.getDate("s_bankdate");
        }
    }

    /**
     * The sequence number for the next row of a log table: one more than its greatest s_logseqno
     * (1 for an empty table). The callers write the row with the number they get.
     */
    public int getMaxLogseqno(Connection conn, String logtable) throws SQLException {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select coalesce(max(s_logseqno), 0) + 1 s_logseqno from " + logtable);
        try (ResultSet rs = knsql.executeQuery(conn)) {
            rs.next();
            return rs.getInt("s_logseqno");
        }
    }

    /** True when a table (or view, or temporary table) of the name is reachable on the connection. */
    public boolean isTableExists(Connection conn, String table) {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select to_regclass(cast(?table as text)) is not null s_exists");
        knsql.setParameter("table", table.toLowerCase());
        try (ResultSet rs = knsql.executeQuery(conn)) {
            rs.next();
            return rs.getBoolean("s_exists");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The VAT rate (percent) of table tvr in force on the date: the newest one from then or before; zero when none. */
    public BigDecimal getVatRate(Connection conn, java.util.Date date) throws SQLException {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_vatrate from tvr where s_effdate <= ?effdate order by s_effdate desc");
        knsql.setParameter("effdate", new Date(date.getTime()));
        try (ResultSet rs = knsql.executeQuery(conn)) {
            return rs.next() ? rs.getBigDecimal("s_vatrate") : BigDecimal.ZERO;
        }
    }
}
