/*
 * Carries one txo row, shaped like txm but with xoonxr; TableContent's reflection fills the
 * private fields from their s_ columns, as no setters are declared here.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table txo. */
public class TXOContent extends TableContent {
    private String sharecode;
    private Date xdate;
    private Date closedate;
    private String xoonxr;

    @Override
    public String getTableName() {
        return "txo";
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
    }

    public Date getClosedate() {
        return closedate;
    }

    public String getXoonxr() {
        return xoonxr;
    }
}
