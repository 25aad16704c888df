/*
 * Stand-in for the maker's framework class com.fs.bean.ctrl.TemporaryTable, which no registry
 * serves: a work table of the session, described column by column and created on demand as a
 * PostgreSQL temporary table, which goes with the connection. Its name on the session is
 * pg_temp.<name>, so that a select ... into that name makes a temporary table too.
 */
package com.fs.bean.ctrl;

import com.fs.bean.misc.KnSQL;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class TemporaryTable {
    private final String name;
    private final List<String> columns = new ArrayList<>();
    private String collate;

    public TemporaryTable(String name) {
        this.name = name;
    }

    /** The table's name on this session: the name without schema, in the temporary schema. */
    public String getSessionName() {
        return "pg_temp." + name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** A clause put after each text column when the table is created, such as a collation. */
    public void setCollate(String collate) {
        this.collate = collate;
    }

    public void addSchema(String column, int sqlType) {
        addSchema(column, sqlType, 0, 0);
    }

    public void addSchema(String column, int sqlType, int length) {
        addSchema(column, sqlType, length, 0);
    }

    /** Adds a column of a java.sql.Types type; length and scale count where the type takes them. */
    public void addSchema(String column, int sqlType, int length, int scale) {
        String type;
        switch (sqlType) {
            // Text is kept as varchar, so that values read back carry no padding blanks.
            case Types.CHAR: case Types.VARCHAR:
                type = length > 0 ? "varchar(" + length + ")" : "text";
                break;
            case Types.DECIMAL:
                type = length > 0 ? "numeric(" + length + "," + scale + ")" : "numeric";
                break;
            case Types.INTEGER: case Types.SMALLINT:
                type = "integer";
                break;
            case Types.DATE: type = "date"; break;
            default: throw new IllegalArgumentException("column " + column + ": no type for java.sql.Types " + sqlType);
        }
        columns.add(column + " " + type);
    }

    /** Adds every column of a table of the database, with its type. */
    public void read(Connection conn, String table) throws SQLException {
        read(conn, table, null);
    }

    /** Adds the named columns (comma separated, in that order) of a table, with their types. */
    public void read(Connection conn, String table, String names) throws SQLException {
        KnSQL sql = new KnSQL(this);
        sql.append("select a.attname, format_type(a.atttypid, a.atttypmod) from pg_attribute a ");
        sql.append(" where a.attrelid = cast(?table as regclass) and a.attnum > 0 and not a.attisdropped ");
        sql.append(" order by a.attnum");
        sql.setParameter("table", table);
        List<String> found = new ArrayList<>();
        List<String> types = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery(conn)) {
            while (rs.next()) {
                found.add(rs.getString(1));
                types.add(rs.getString(2));
            }
        }
        if (names == null) {
            for (int i = 0; i < found.size(); i++) {
                columns.add(found.get(i) + " " + types.get(i));
            }
            return;
        }
        for (String column : names.split(",")) {
            int i = found.indexOf(column.trim().toLowerCase());
            if (i < 0) {
                throw new SQLException("table " + table + " has no column " + column.trim());
            }
            columns.add(found.get(i) + " " + types.get(i));
        }
    }

    public String create(Connection conn) throws SQLException {
        return create(conn, true);
    }

    /**
     * Removes a table of this name left on the session and, with build, creates it with the
     * columns added; gives the name to use in SQL. Without build a select ... into the name
     * creates it.
     */
    public String create(Connection conn, boolean build) throws SQLException {
        String table = getSessionName();
        new KnSQL(this).append("drop table if exists " + table).executeUpdate(conn);
        if (build) {
            List<String> defs = new ArrayList<>();
            for (String column : columns) {
                boolean text = column.matches("\\S+ (varchar|text|character).*");
                defs.add(column + (text && collate != null ? " " + collate : ""));
            }
            new KnSQL(this).append("create temporary table " + table + " (" + String.join(", ", defs) + ")")
                    .executeUpdate(conn);
        }
        return table;
    }

    /**
     * Drops the session's temporary table of this name. Where the name stands for a work table
     * of the schema instead, which serves for the session's table on this database, its rows are
     * deleted and the table stays. Gives the number of rows deleted.
     */
    public int drop(Connection conn) throws SQLException {
        String bare = getSessionName().substring("pg_temp.".length());
        KnSQL sql = new KnSQL(this);
        sql.append("select c.relnamespace = pg_my_temp_schema() from pg_class c ");
        sql.append(" where c.oid = to_regclass(?table)");
        sql.setParameter("table", bare);
        Boolean temporary = null;
        try (ResultSet rs = sql.executeQuery(conn)) {
            if (rs.next()) {
                temporary = rs.getBoolean(1);
            }
        }
        if (temporary == null) {
            return 0;
        }
        if (temporary) {
            new KnSQL(this).append("drop table " + getSessionName()).executeUpdate(conn);
            return 0;
        }
        return new KnSQL(this).append("delete from " + bare).executeUpdate(conn);
    }
}
