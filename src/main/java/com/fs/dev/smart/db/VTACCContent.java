package com.fs.dev.smart.db;

import java.lang.reflect.Field;

/** A row of view vtacc. */
public class VTACCContent extends TableContent {
    private String account;
    private String custtype;

    @Override
    public String getTableName() {
        return "vtacc";
    }

    @Override
    public String getPrefix() {
        return "v_";
    }

    public String getAccount() {
        return account;
    }

    public String getCusttype() {
        return custtype;
    }

    /**
     * The value of a column as a string, by its column name; the column's prefix (s_ or v_) is
     * left out of the match, so s_custtype and v_custtype both name the field custtype.
     */
    public String getString(String column) {
        String name = column.substring(column.indexOf('_') + 1).toLowerCase();
        for (Field f : columns()) {
            if (f.getName().equals(name)) {
                try {
                    Object value = f.get(this);
                    return value == null ? null : value.toString();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
