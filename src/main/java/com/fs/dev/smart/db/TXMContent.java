/*
 * Carries one txm row; with no setters here, TableContent's reflection (fetchResult, retain) fills
 * the private fields from the columns named s_ plus each field's name.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table txm. */
public class TXMContent extends TableContent {
    private String sharecode;
    private Date xdate;
    private Date closedate;
    private String xmonxr;

    @Override
    public String getTableName() {
        return "txm";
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

    public String getXmonxr() {
        return xmonxr;
    }
}
