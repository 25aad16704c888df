/*
 * Carries one txz row in the layout of txr without a remark. fetchResult fills the fields by
 * reflection from their s_ columns, and only the xtref type, date and number have setters, so
 * callers can stamp a reference before writing the bean through insert or logging.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table txz. */
public class TXZContent extends TableContent {
    private String xzonxr;
    private Date xdate;
    private String sharecode;
    private Date closedate;
    private String xtreftype;
    private Date xtrefdate;
    private String xtrefno;

    @Override
    public String getTableName() {
        return "txz";
    }

    public String getXzonxr() {
        return xzonxr;
    }

    public Date getXdate() {
        return xdate;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getClosedate() {
        return closedate;
    }

    public String getXtreftype() {
        return xtreftype;
    }

    public void setXtreftype(String xtreftype) {
        this.xtreftype = xtreftype;
    }

    public Date getXtrefdate() {
        return xtrefdate;
    }

    public void setXtrefdate(Date xtrefdate) {
        this.xtrefdate = xtrefdate;
    }

    public String getXtrefno() {
        return xtrefno;
    }

    public void setXtrefno(String xtrefno) {
        this.xtrefno = xtrefno;
    }
}
