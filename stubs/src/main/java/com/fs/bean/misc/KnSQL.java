/*
 * Stand-in for the maker's framework class com.fs.bean.misc.KnSQL, which no registry serves:
 * a small working replacement with only the members this project calls. The SQL text is built
 * with append; each ?name marker is bound as a JDBC parameter by name.
 */
package com.fs.bean.misc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class KnSQL {
    private final StringBuilder sql = new StringBuilder();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Integer> types = new HashMap<>();
    private PreparedStatement statement;
    private static final Pattern SELECT_INTO = Pattern.compile("(?is)^(\\s*select\\b.*?\\binto\\s+)(?!temp(?:orary)?\\s)");

    public KnSQL() {
    }

    public KnSQL(Object owner) {
    }

    /** A query that starts with the text. */
    public KnSQL(String text) {
        sql.append(text);
    }

    public KnSQL append(String text) {
        sql.append(text);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public void clear() {
        sql.setLength(0);
        clearParameters();
    }

    public void clearParameters() {
        values.clear();
        types.clear();
    }

    private void put(String name, Object value, int type) {
        values.put(name, value);
        types.put(name, type);
    }

    public void setParameter(String name, String value) { put(name, value, Types.VARCHAR); }
    public void setParameter(String name, BigDecimal value) { put(name, value, Types.NUMERIC); }
    public void setParameter(String name, java.sql.Date value) { put(name, value, Types.DATE); }
    public void setParameter(String name, java.util.Date value) {
        put(name, value == null ? null : new java.sql.Timestamp(value.getTime()), Types.TIMESTAMP);
    }
    public void setParameter(String name, Time value) { put(name, value, Types.TIME); }
    public void setParameter(String name, Integer value) { put(name, value, Types.INTEGER); }
    public void setParameter(String name, int value) { put(name, value, Types.INTEGER); }
    public void setParameter(String name, Double value) { put(name, value, Types.DOUBLE); }
    public void setParameter(String name, double value) { put(name, value, Types.DOUBLE); }

    /**
     * Turns each ?name marker outside quotes into ? and gives the names in order; && becomes
     * and; #name, name; delete t, delete from t.
     */
    private String parse(List<String> names) {
        String text = sql.toString();
        StringBuilder out = new StringBuilder(text.length());
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '&' && !quoted && i + 1 < text.length() && text.charAt(i + 1) == '&') {
                // some of the programs' SQL joins conditions with &&, which PostgreSQL reads as an array operator
                out.append("and");
                i++;
            } else if (c == '#' && !quoted && i + 1 < text.length() && (text.charAt(i + 1) == '#'
                    || Character.isJavaIdentifierStart(text.charAt(i + 1)))) {
                // some of the programs' SQL names a work table as SQL Server does (#name, ##name); PostgreSQL
                // finds the session's temporary table by its plain name
                continue;
            } else if (c == '?' && !quoted && i + 1 < text.length() && Character.isJavaIdentifierStart(text.charAt(i + 1))) {
                int j = i + 1;
                while (j < text.length() && Character.isJavaIdentifierPart(text.charAt(j))) {
                    j++;
                }
                names.add(text.substring(i + 1, j));
                out.append('?');
                i = j - 1;
            } else {
                out.append(c);
            }
        }
        // some of the programs' SQL deletes with no from (delete jcm where ...), which PostgreSQL requires
        return unqualifyUnionOrder(out.toString().replaceFirst("(?i)^(\\s*delete)\\s+(?!from\\b)", "$1 from "));
    }

    /**
     * Some of the programs' SQL orders a union by a column of one branch's table (order by a.s_custcode);
     * PostgreSQL orders a union only by its result columns, so the qualifiers are dropped there.
     */
    private static String unqualifyUnionOrder(String text) {
        String lower = text.toLowerCase();
        int order = lower.lastIndexOf("order by");
        int union = lower.lastIndexOf(" union ");
        if (union < 0 || order < union || text.indexOf('(', order) >= 0) {
            return text;
        }
        return text.substring(0, order) + text.substring(order).replaceAll("\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])", "");
    }

    private PreparedStatement prepare(Connection conn) throws SQLException {
        List<String> names = new ArrayList<>();
        String text = parse(names);
        // select ... into a name makes a table of the session, as Informix's into temp and SQL
        // Server's #table do, also where the schema holds a work table of that name that other
        // units fill for threads on other connections to read
        text = SELECT_INTO.matcher(text).replaceFirst("$1temporary ");
        Trace.debug(text);
        PreparedStatement ps = conn.prepareStatement(text);
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (!types.containsKey(name)) {
                throw new SQLException("No value for parameter ?" + name + " in " + text);
            }
            Object value = values.get(name);
            int type = types.get(name);
            if (value == null) {
                ps.setNull(i + 1, type == Types.OTHER ? Types.VARCHAR : type);
            } else if (type == Types.OTHER) {
                ps.setObject(i + 1, value);
            } else {
                ps.setObject(i + 1, value, type);
            }
        }
        return ps;
    }

    /**
     * The statement closes itself when the result set is closed. Some given SQL runs an update
     * through executeQuery: it gives no result set, and null comes back.
     */
    public ResultSet executeQuery(Connection conn) throws SQLException {
        statement = prepare(conn);
        statement.closeOnCompletion();
        if (!statement.execute()) {
            statement.close();
            return null;
        }
        return statement.getResultSet();
    }

    public int executeUpdate(Connection conn) throws SQLException {
        try (PreparedStatement ps = prepare(conn)) {
            return ps.executeUpdate();
        }
    }

    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }

    public void printSQL() {
        System.out.println(sql);
    }

    public void printParameter() {
        System.out.println(values);
    }
}
