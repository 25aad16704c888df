/*
 * Stand-in for the maker's framework class com.fs.bean.EntityData, which no registry serves:
 * the values of one row by column name (in any letter case), and the rows under it.
 */
package com.fs.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EntityData {
    protected final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected final List<EntityData> children = new ArrayList<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getObject(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String column) {
        Object value = getObject(column);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The rows under this one, in the order they were read. */
    public Enumeration<EntityData> childs() {
        return Collections.enumeration(children);
    }

    /** True when the entity holds neither values nor rows. */
    public boolean isEmpty() {
        return values.isEmpty() && children.isEmpty();
    }

    public String toString() {
        return values + (children.isEmpty() ? "" : " + " + children.size() + " rows");
    }
}
