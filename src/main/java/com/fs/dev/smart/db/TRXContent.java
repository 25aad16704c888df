package com.fs.dev.smart.db;

import java.lang.reflect.Field;

/** The transaction branch, market, settlement and team of an account, as AccountLibrary.getTrxInfo hands them back;
 * not a row of a table of its own. */
public class TRXContent extends TableContent {
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;

    @Override
    public String getTableName() {
        return "trx";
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

    public String getTrxbranch() {
        return trxbranch;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public String getTrxsettleid() {
        return trxsettleid;
    }

    public void setTrxsettleid(String trxsettleid) {
        this.trxsettleid = trxsettleid;
    }

    public String getTrxteamid() {
        return trxteamid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }
}
