/*
 * Holds one record of the mxrd table as plain mutable fields. Like the mxed class, it overrides
 * only getTableName, so getKeys comes unchanged from TableContent. Setters store each argument as
 * passed, with no check, copy or rounding, and getters return the stored value. Reference fields
 * start null, and seqno, an int, starts at 0.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mxrd. */
public class MXRDContent extends TableContent {
    /**
     * account and orgaccount are two separate String fields; setting one never changes the other.
     */
    private String account;
    private BigDecimal compunitconfirm;
    private BigDecimal compunitnew;
    private String custacct;
    private String custcode;
    private String custtype;
    private BigDecimal custunitconfirm;
    private BigDecimal custunitnew;
    /**
     * This reference group, like the oddtaxref and xrref groups below, is a date, a number and a
     * type held as three independent fields; no link among them is enforced, so setting one leaves
     * the other two as they were.
     */
    private Date oddcdrefdate;
    private String oddcdrefno;
    private String oddcdreftype;
    /**
     * The odd amount, tax and unit values are BigDecimal fields kept apart from compunitconfirm
     * and the other unit fields above; none is computed from another in this class, so each must
     * be set on its own.
     */
    private BigDecimal oddcompamt;
    private BigDecimal oddcomptax;
    private BigDecimal oddcompunitconfirm;
    private BigDecimal oddcompunitnew;
    private BigDecimal oddcustamt;
    private BigDecimal oddcusttax;
    private BigDecimal oddcustunitconfirm;
    private BigDecimal oddcustunitnew;
    private Date oddpostdate;
    private Date oddtaxrefdate;
    private String oddtaxrefno;
    private String oddtaxreftype;
    private String orgaccount;
    private String purpose;
    /**
     * Primitive int, so it reads 0 until set and cannot express a database null; its largest value
     * is 2147483647.
     */
    private int seqno;
    private String sharecode;
    private Date xdate;
    private Date xrrefdate;
    private String xrrefno;
    private String xrreftype;

    /**
     * Returns a constant name that no setter affects.
     */
    @Override
    public String getTableName() {
        return "mxrd";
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

    public Date getOddcdrefdate() {
        return oddcdrefdate;
    }

    public void setOddcdrefdate(Date oddcdrefdate) {
        this.oddcdrefdate = oddcdrefdate;
    }

    public String getOddcdrefno() {
        return oddcdrefno;
    }

    public void setOddcdrefno(String oddcdrefno) {
        this.oddcdrefno = oddcdrefno;
    }

    public String getOddcdreftype() {
        return oddcdreftype;
    }

    public void setOddcdreftype(String oddcdreftype) {
        this.oddcdreftype = oddcdreftype;
    }

    public BigDecimal getOddcompamt() {
        return oddcompamt;
    }

    /**
     * Keeps the given BigDecimal with its scale, so 7 and 7.000 stored here differ under equals
     * yet match under compareTo.
     */
    public void setOddcompamt(BigDecimal oddcompamt) {
        this.oddcompamt = oddcompamt;
    }

    public BigDecimal getOddcomptax() {
        return oddcomptax;
    }

    public void setOddcomptax(BigDecimal oddcomptax) {
        this.oddcomptax = oddcomptax;
    }

    public BigDecimal getOddcompunitconfirm() {
        return oddcompunitconfirm;
    }

    public void setOddcompunitconfirm(BigDecimal oddcompunitconfirm) {
        this.oddcompunitconfirm = oddcompunitconfirm;
    }

    public BigDecimal getOddcompunitnew() {
        return oddcompunitnew;
    }

    public void setOddcompunitnew(BigDecimal oddcompunitnew) {
        this.oddcompunitnew = oddcompunitnew;
    }

    public BigDecimal getOddcustamt() {
        return oddcustamt;
    }

    public void setOddcustamt(BigDecimal oddcustamt) {
        this.oddcustamt = oddcustamt;
    }

    public BigDecimal getOddcusttax() {
        return oddcusttax;
    }

    public void setOddcusttax(BigDecimal oddcusttax) {
        this.oddcusttax = oddcusttax;
    }

    public BigDecimal getOddcustunitconfirm() {
        return oddcustunitconfirm;
    }

    public void setOddcustunitconfirm(BigDecimal oddcustunitconfirm) {
        this.oddcustunitconfirm = oddcustunitconfirm;
    }

    public BigDecimal getOddcustunitnew() {
        return oddcustunitnew;
    }

    public void setOddcustunitnew(BigDecimal oddcustunitnew) {
        this.oddcustunitnew = oddcustunitnew;
    }

    public Date getOddtaxrefdate() {
        return oddtaxrefdate;
    }

    /**
     * Stores the caller's java.sql.Date itself, so a later change to that object also changes this
     * field.
     */
    public void setOddtaxrefdate(Date oddtaxrefdate) {
        this.oddtaxrefdate = oddtaxrefdate;
    }

    public String getOddtaxrefno() {
        return oddtaxrefno;
    }

    public void setOddtaxrefno(String oddtaxrefno) {
        this.oddtaxrefno = oddtaxrefno;
    }

    public String getOddtaxreftype() {
        return oddtaxreftype;
    }

    public void setOddtaxreftype(String oddtaxreftype) {
        this.oddtaxreftype = oddtaxreftype;
    }

    public String getOrgaccount() {
        return orgaccount;
    }

    public void setOrgaccount(String orgaccount) {
        this.orgaccount = orgaccount;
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

    /**
     * Any int is accepted, including negative values and zero.
     */
    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
    }

    public Date getXrrefdate() {
        return xrrefdate;
    }

    public void setXrrefdate(Date xrrefdate) {
        this.xrrefdate = xrrefdate;
    }

    public String getXrrefno() {
        return xrrefno;
    }

    public void setXrrefno(String xrrefno) {
        this.xrrefno = xrrefno;
    }

    public String getXrreftype() {
        return xrreftype;
    }

    /**
     * The type is free text, and no allowed values are checked.
     */
    public void setXrreftype(String xrreftype) {
        this.xrreftype = xrreftype;
    }
}
