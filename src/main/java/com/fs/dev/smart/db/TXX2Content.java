package com.fs.dev.smart.db;

import java.lang.reflect.Field;

/** A row of the table txx2. */
public class TXX2Content extends TableContent {
    private String soncustacct;
    private String sonpurpose;

    @Override
    public String getTableName() {
        return "txx2";
    }

    /** The value of a field, named with or without the column prefix. */
    private Object value(String name) {
        String field = name.toLowerCase().startsWith(getPrefix()) ? name.substring(getPrefix().length()) : name;
        for (Field f : columns()) {
            if (f.getName().equalsIgnoreCase(field)) {
                try {
                    return f.get(this);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(getTableName() + " has no field " + name);
    }

    public String getString(String name) {
        Object value = value(name);
        return value == null ? null : value.toString();
    }

    public String getSoncustacct() {
        return soncustacct;
    }

    public String getSonpurpose() {
        return sonpurpose;
    }
}
