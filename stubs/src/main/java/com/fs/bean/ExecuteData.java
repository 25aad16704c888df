/*
 * Stand-in for the maker's framework class com.fs.bean.ExecuteData, which no registry serves:
 * one row of a query, its values by column name.
 */
package com.fs.bean;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExecuteData {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** Takes the values of the current row, by lower-case column name. */
    public void fetchResult(ResultSet rs) throws SQLException {
        values.clear();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            values.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getObject(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
