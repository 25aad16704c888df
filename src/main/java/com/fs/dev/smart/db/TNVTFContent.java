/*
 * Carries one row of tnvtf: two read-only strings, localshare and trusteeid, and the table name.
 */
package com.fs.dev.smart.db;

/** A row of the table tnvtf. */
public class TNVTFContent extends TableContent {
    private String localshare;
    private String trusteeid;

    @Override
    public String getTableName() {
        return "tnvtf";
    }

    public String getLocalshare() {
        return localshare;
    }

    public String getTrusteeid() {
        return trusteeid;
    }
}
