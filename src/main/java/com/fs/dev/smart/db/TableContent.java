package com.fs.dev.smart.db;

import com.fs.bean.ExecuteData;
import com.fs.bean.util.GlobalBean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What every table bean shares. A bean names its table and key and declares one field a
 * column: the field <code>amt</code> stands for the column <code>s_amt</code> (or
 * <code>v_amt</code> in the vt* beans, see {@link #getPrefix()}). Fields are String,
 * BigDecimal, java.sql.Date, Timestamp, Time, Integer or int.
 */
public abstract class TableContent implements java.io.Serializable {
    private transient GlobalBean global;

    /** The table the bean reads and writes. */
    public abstract String getTableName();

    /** The key fields, which update matches on. */
    public String[] getKeys() {
        return new String[0];
    }

    /** The column prefix: s_, or v_ for the vt* beans. */
    public String getPrefix() {
        return "s_";
    }

    /** Binds the bean to the run's global bean; the values it holds stay (see reset). */
    public void init(GlobalBean global) {
        this.global = global;
    }

    public GlobalBean getGlobal() {
        return global;
    }

    /** The column fields, from the base class down. */
    protected List<Field> columns() {
        List<Field> fields = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = getClass(); c != TableContent.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private Object get(Field f) {
        try {
            return f.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(Field f, Object value) {
        try {
            Class<?> t = f.getType();
            if (value == null) {
                f.set(this, t == int.class ? 0 : null);
            } else if (t == BigDecimal.class && !(value instanceof BigDecimal)) {
                f.set(this, new BigDecimal(value.toString().trim()));
            } else if ((t == int.class || t == Integer.class) && !(value instanceof Integer)) {
                f.set(this, value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim()));
            } else if (t == String.class && !(value instanceof String)) {
                f.set(this, value.toString());
            } else if (t == java.sql.Date.class && value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
                f.set(this, new java.sql.Date(((java.util.Date) value).getTime()));
            } else if (t == Timestamp.class && value instanceof java.util.Date && !(value instanceof Timestamp)) {
                f.set(this, new Timestamp(((java.util.Date) value).getTime()));
            } else {
                f.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value of the column field of a name, given with or without its prefix (s_custtype,
     * v_custtype and custtype name the same field), or null when the bean has no such field.
     */
    public Object getValue(String name) {
        String field = name.toLowerCase();
        if (field.startsWith("s_") || field.startsWith("v_")) {
            field = field.substring(2);
        }
        for (Field f : columns()) {
            if (f.getName().equalsIgnoreCase(field)) {
                return get(f);
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    public java.sql.Date getDate(String name) {
        Object v = getValue(name);
        return v == null || v instanceof java.sql.Date ? (java.sql.Date) v : new java.sql.Date(((java.util.Date) v).getTime());
    }

    public int getInt(String name) {
        Object v = getValue(name);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(String name) {
        Object v = getValue(name);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    /** Sets every column field to null (0 for int). */
    public void reset() {
        for (Field f : columns()) {
            set(f, null);
        }
    }

    /**
     * Takes the columns of the current row that the bean has fields for; a result set not yet on
     * a row is first moved to its first row (SBUP020 reads the one row of a key so), and with no
     * row the fields stay as they are.
     */
    public void fetchResult(ResultSet rs) throws SQLException {
        if (rs.getRow() == 0 && !rs.next()) {
            return;
        }
        ResultSetMetaData md = rs.getMetaData();
        Set<String> names = new HashSet<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(md.getColumnLabel(i).toLowerCase());
        }
        for (Field f : columns()) {
            String column = getPrefix() + f.getName().toLowerCase();
            if (names.contains(column)) {
                Class<?> t = f.getType();
                Object value;
                if (t == BigDecimal.class) value = rs.getBigDecimal(column);
                else if (t == java.sql.Date.class) value = rs.getDate(column);
                else if (t == Timestamp.class) value = rs.getTimestamp(column);
                else if (t == Time.class) value = rs.getTime(column);
                else if (t == String.class) value = rs.getString(column);
                else value = rs.getObject(column);
                set(f, value);
            }
        }
    }

    /**
     * Copies the fields of the same name from another bean; underscores do not count, so the
     * debitcredit of tglc fills the debit_credit of mgl and mgld.
     */
    public void retain(TableContent other) {
        if (other == null) {
            return;
        }
        List<Field> theirs = other.columns();
        for (Field f : columns()) {
            for (Field o : theirs) {
                if (o.getName().replace("_", "").equals(f.getName().replace("_", ""))) {
                    set(f, other.get(o));
                }
            }
        }
    }

    /**
     * Copies the row's values into the fields whose columns it holds; with nullable false a
     * null value of the row leaves the field as it is.
     */
    public void retain(ExecuteData data, boolean nullable) {
        for (Field f : columns()) {
            String column = getPrefix() + f.getName().toLowerCase();
            if (data.getValues().containsKey(column)) {
                Object value = data.getValues().get(column);
                if (value != null || nullable) {
                    set(f, value);
                }
            }
        }
    }

    protected void bind(PreparedStatement ps, int index, Field f) throws SQLException {
        Object value = get(f);
        if (value == null) {
            ps.setNull(index, java.sql.Types.NULL);
        } else {
            ps.setObject(index, value);
        }
    }

    /** Inserts the bean as one row of its table. */
    public int insert(Connection conn) throws SQLException {
        return insertInto(conn, getTableName(), columns());
    }

    protected int insertInto(Connection conn, String table, List<Field> fields) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            cols.append(cols.length() == 0 ? "" : ", ").append(getPrefix()).append(f.getName().toLowerCase());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into " + table + " (" + cols + ") values (" + marks + ")")) {
            for (int i = 0; i < fields.size(); i++) {
                bind(ps, i + 1, fields.get(i));
            }
            return ps.executeUpdate();
        }
    }

    /** Updates the row of the bean's key with the other fields. */
    public int update(Connection conn) throws SQLException {
        List<Field> keys = new ArrayList<>();
        List<Field> values = new ArrayList<>();
        Set<String> keyNames = new HashSet<>();
        for (String k : getKeys()) {
            keyNames.add(k.toLowerCase());
        }
        for (Field f : columns()) {
            (keyNames.contains(f.getName().toLowerCase()) ? keys : values).add(f);
        }
        if (keys.isEmpty()) {
            throw new SQLException(getTableName() + " has no key to update by");
        }
        StringBuilder sql = new StringBuilder("update " + getTableName() + " set ");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(getPrefix()).append(values.get(i).getName().toLowerCase()).append(" = ?");
        }
        sql.append(" where ");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "" : " and ").append(getPrefix()).append(keys.get(i).getName().toLowerCase()).append(" = ?");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int n = 1;
            for (Field f : values) {
                bind(ps, n++, f);
            }
            for (Field f : keys) {
                bind(ps, n++, f);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Writes the bean to its log table (l + table) with the log columns: the user, branch and
     * program of the global bean, the time, the action and the next log sequence number.
     */
    public int logging(Connection conn, String action) throws SQLException {
        String log = "l" + getTableName();
        int seqno = 1;
        try (PreparedStatement ps = conn.prepareStatement("select max(s_logseqno) from " + log);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                seqno = rs.getInt(1) + 1;
            }
        }
        List<Field> fields = columns();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            cols.append(getPrefix()).append(f.getName().toLowerCase()).append(", ");
            marks.append("?, ");
        }
        cols.append("s_loguserid, s_loguserbranch, s_logprogname, s_logsysdate, s_logaction, s_logseqno");
        marks.append("?, ?, ?, ?, ?, ?");
        try (PreparedStatement ps = conn.prepareStatement("insert into " + log + " (" + cols + ") values (" + marks + ")")) {
            int n = 1;
            for (Field f : fields) {
                bind(ps, n++, f);
            }
            ps.setString(n++, global == null ? null : global.getFsUser());
            ps.setString(n++, global == null ? null : global.getFsBranch());
            ps.setString(n++, global == null ? null : global.getFsProg());
            ps.setTimestamp(n++, new Timestamp(System.currentTimeMillis()));
            ps.setString(n++, action);
            ps.setInt(n, seqno);
            return ps.executeUpdate();
        }
    }
}
