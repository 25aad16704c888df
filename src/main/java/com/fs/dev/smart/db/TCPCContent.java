package com.fs.dev.smart.db;

import java.lang.reflect.Field;
import java.sql.Date;

/** A row of the table tcpc. */
public class TCPCContent extends TableContent {
    private String account;
    private String packagetype;
    private Date effdate;

    @Override
    public String getTableName() {
        return "tcpc";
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

    public Date getDate(String name) {
        return (Date) value(name);
    }

    public String getAccount() {
        return account;
    }

    public String getPackagetype() {
        return packagetype;
    }

    public Date getEffdate() {
        return effdate;
    }
}
