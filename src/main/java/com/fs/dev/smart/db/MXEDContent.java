/*
 * Holds one record of the mxed table. Unlike the mxe, mxm, mxo and mxr classes, it overrides only
 * getTableName, so getKeys comes from TableContent unchanged. Setters store their arguments as
 * given, reference fields start null, and seqno, an int, starts at 0.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mxed. */
public class MXEDContent extends TableContent {
    private String account;
    /**
     * Confirmed and new unit counts are separate BigDecimal fields, and nothing in this class
     * derives one from the other.
     */
    private BigDecimal compunitconfirm;
    private BigDecimal compunitnew;
    private String custacct;
    private String custcode;
    private String custtype;
    private BigDecimal custunitconfirm;
    private BigDecimal custunitnew;
    private String purpose;
    /**
     * A primitive int, so it cannot hold a database null and reads 0 until set; the largest value
     * it can hold is 2147483647.
     */
    private int seqno;
    private String sharecode;
    private Date xdate;
    /**
     * The reference date, number and type are three separate fields with no link enforced among
     * them, so setting one leaves the others as they were.
     */
    private Date xerefdate;
    private String xerefno;
    private String xereftype;

    /**
     * Returns a constant name that does not depend on any field.
     */
    @Override
    public String getTableName() {
        return "mxed";
    }

    public String getAccount() {
        return account;
    }

    public BigDecimal getCompunitconfirm() {
        return compunitconfirm;
    }

    public void setCompunitconfirm(BigDecimal compunitconfirm) {
        this.compunitconfirm = compunitconfirm;
    }

    public BigDecimal getCompunitnew() {
        return compunitnew;
    }

    public void setCompunitnew(BigDecimal compunitnew) {
        this.compunitnew = compunitnew;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getCusttype() {
        return custtype;
    }

    public BigDecimal getCustunitconfirm() {
        return custunitconfirm;
    }

    public void setCustunitconfirm(BigDecimal custunitconfirm) {
        this.custunitconfirm = custunitconfirm;
    }

    public BigDecimal getCustunitnew() {
        return custunitnew;
    }

    public void setCustunitnew(BigDecimal custunitnew) {
        this.custunitnew = custunitnew;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
    }

    public Date getXerefdate() {
        return xerefdate;
    }

    public void setXerefdate(Date xerefdate) {
        this.xerefdate = xerefdate;
    }

    public String getXerefno() {
        return xerefno;
    }

    public void setXerefno(String xerefno) {
        this.xerefno = xerefno;
    }

    public String getXereftype() {
        return xereftype;
    }

    public void setXereftype(String xereftype) {
        this.xereftype = xereftype;
    }
}
