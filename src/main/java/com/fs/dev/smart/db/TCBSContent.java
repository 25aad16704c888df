/*
 * Holds one tcbs row of target reference type, two transaction types, subtype and a day count,
 * each readable through a getter and none settable. getTableName is overridden.
 */
package com.fs.dev.smart.db;

/** A row of the table tcbs. */
public class TCBSContent extends TableContent {
    private String tocbreftype;
    private String totranstype1;
    private String totranstype2;
    private String tosubtype;
    /**
     * A primitive int, so it reads 0 when not filled and never null.
     */
    private int genday;

    @Override
    public String getTableName() {
        return "tcbs";
    }

    public String getTocbreftype() {
        return tocbreftype;
    }

    public String getTotranstype1() {
        return totranstype1;
    }

    public String getTotranstype2() {
        return totranstype2;
    }

    public String getTosubtype() {
        return tosubtype;
    }

    public int getGenday() {
        return genday;
    }
}
