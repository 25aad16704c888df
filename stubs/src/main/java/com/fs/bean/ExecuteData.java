/*
 * Stand-in for the maker's framework class com.fs.bean.ExecuteData, which no registry serves:
 * runs the query of its KnSQL and holds the row it retrieves (its own values) or the rows it
 * collects (its children, one ExecuteData each).
 */
package com.fs.bean;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ExecuteData extends EntityData {
    private Object relatable;
    private KnSQL knsql;

    /** Takes the values of the current row, by column name. */
    public void fetchResult(ResultSet rs) throws SQLException {
        values.clear();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
        }
    }

    /** The object that the data works for; its queries are made on its behalf. */
    public void setRelatable(Object relatable) {
        this.relatable = relatable;
    }

    /** Forgets any row held. */
    public void init(GlobalBean global) {
        values.clear();
        children.clear();
    }

    public void setKnSQL(KnSQL knsql) {
        this.knsql = knsql;
    }

    /** The query to run, a new empty one when none was set. */
    public KnSQL getKnSQL() {
        if (knsql == null) {
            knsql = new KnSQL(relatable);
        }
        return knsql;
    }

    /** Runs the query and takes its first row as this entity's values; gives 1, or 0 for no row. */
    public int retrieve(Connection conn) throws SQLException {
        values.clear();
        children.clear();
        try (ResultSet rs = getKnSQL().executeQuery(conn)) {
            if (!rs.next()) {
                return 0;
            }
            fetchResult(rs);
            return 1;
        }
    }

    /** Runs the query and keeps each row as a child; gives the number of rows. */
    public int collect(Connection conn) throws SQLException {
        values.clear();
        children.clear();
        try (ResultSet rs = getKnSQL().executeQuery(conn)) {
            while (rs.next()) {
                ExecuteData row = new ExecuteData();
                row.setRelatable(relatable);
                row.fetchResult(rs);
                children.add(row);
            }
        }
        return children.size();
    }
}
