/*
 * Holds one tdcg row that callers fill through setters alone: status flag, two transaction types,
 * reference type, date and number, a second reference type, edit stamp, remark, program, file name
 * and user. No getter is declared, so values cannot be read back through this class. getTableName
 * is overridden and getKeys is not.
 */
package com.fs.dev.smart.db;

import java.sql.Date;
import java.sql.Time;

/** A row of the table tdcg. */
public class TDCGContent extends TableContent {
    private String cgstatusflag;
    private String transtype1;
    private String transtype2;
    private String reftype;
    /**
     * refdate is a java.sql.Date held by reference, so changes the caller makes to that object
     * later appear here.
     */
    private Date refdate;
    private String refno;
    private String cdreftype;
    /**
     * The stamp is split into a java.sql.Date day and a java.sql.Time of day, so a complete stamp
     * needs both setters.
     */
    private Date editdate;
    private Time edittime;
    /**
     * remark, programid, filename and userid are free strings with no length or format check in
     * this class.
     */
    private String remark;
    private String programid;
    private String filename;
    private String userid;

    @Override
    public String getTableName() {
        return "tdcg";
    }

    public void setCgstatusflag(String cgstatusflag) {
        this.cgstatusflag = cgstatusflag;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setProgramid(String programid) {
        this.programid = programid;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
