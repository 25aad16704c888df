/*
 * Carries one txr row. fetchResult fills every field by reflection from its s_ column, and callers
 * can change only the xtref type, date and number and the remark; insert and logging then write
 * all fields, logging into ltxr. The class names no key fields, so TableContent.update throws an
 * SQLException for it.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table txr. */
public class TXRContent extends TableContent {
    private String xronxr;
    private Date closedate;
    private String sharecode;
    private Date xdate;
    private String xtreftype;
    private Date xtrefdate;
    private String xtrefno;
    private String remark;

    @Override
    public String getTableName() {
        return "txr";
    }

    public String getXronxr() {
        return xronxr;
    }

    public Date getClosedate() {
        return closedate;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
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

    /**
     * No getter pairs with this setter; getValue("remark") or getString("remark") reads the value
     * back.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
