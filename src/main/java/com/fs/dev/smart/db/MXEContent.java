/*
 * Holds one record of the mxe table as plain mutable fields, and through two overrides gives the
 * TableContent base the table name and four key column names. Every setter stores its argument as
 * given, with no check, copy, rounding or null test, and every getter hands back that same
 * reference. java.sql.Date and Time objects are mutable, so a caller that changes one after
 * passing it in also changes this record. All fields are reference types and start null until set.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table mxe. */
public class MXEContent extends TableContent {
    /**
     * Key column, one of the four named by getKeys; any String, empty or null included, is stored
     * without a length or format check.
     */
    private String account;
    private Date closedate;
    /**
     * Money and unit values use BigDecimal, so sums keep exact decimal digits: 0.10 plus 0.20
     * gives exactly 0.30, which double arithmetic would not.
     */
    private BigDecimal compamtconfirm;
    private BigDecimal compamtnew;
    private BigDecimal compduty;
    private BigDecimal compfee;
    private BigDecimal compunitbfxe;
    private BigDecimal compunitdep;
    private BigDecimal compunitwd;
    private String custacct;
    private BigDecimal custamt;
    private String custcode;
    private String custconfirmflag;
    private BigDecimal custduty;
    private BigDecimal custfee;
    private String custtype;
    private BigDecimal custunitbfxe;
    private BigDecimal custunitdep;
    private BigDecimal custunitwd;
    private Date editdate;
    /**
     * The time of day is held apart from editdate, so reading one edit moment takes both fields
     * together.
     */
    private Time edittime;
    private String purpose;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String userbranch;
    private String userid;
    /**
     * Key column of type java.sql.Date, whose equals compares the full millisecond value, so two
     * objects for the same day but with different time parts are not equal.
     */
    private Date xdate;

    /**
     * Returns a constant lower-case name that does not depend on any field, so the result is the
     * same before and after any setter call.
     */
    @Override
    public String getTableName() {
        return "mxe";
    }

    /**
     * Builds a fresh array on every call, so a caller that edits the returned array does not
     * change what the next call returns. The order is sharecode, xdate, account, purpose, and each
     * string equals a field name declared above, so renaming one of those fields without changing
     * its string leaves the two out of step.
     */
    @Override
    public String[] getKeys() {
        return new String[] {"sharecode", "xdate", "account", "purpose"};
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setClosedate(Date closedate) {
        this.closedate = closedate;
    }

    public BigDecimal getCompamtconfirm() {
        return compamtconfirm;
    }

    public void setCompamtconfirm(BigDecimal compamtconfirm) {
        this.compamtconfirm = compamtconfirm;
    }

    public BigDecimal getCompamtnew() {
        return compamtnew;
    }

    public void setCompamtnew(BigDecimal compamtnew) {
        this.compamtnew = compamtnew;
    }

    public BigDecimal getCompduty() {
        return compduty;
    }

    public void setCompduty(BigDecimal compduty) {
        this.compduty = compduty;
    }

    public BigDecimal getCompfee() {
        return compfee;
    }

    public void setCompfee(BigDecimal compfee) {
        this.compfee = compfee;
    }

    public BigDecimal getCompunitbfxe() {
        return compunitbfxe;
    }

    public void setCompunitbfxe(BigDecimal compunitbfxe) {
        this.compunitbfxe = compunitbfxe;
    }

    public BigDecimal getCompunitdep() {
        return compunitdep;
    }

    public void setCompunitdep(BigDecimal compunitdep) {
        this.compunitdep = compunitdep;
    }

    public BigDecimal getCompunitwd() {
        return compunitwd;
    }

    public void setCompunitwd(BigDecimal compunitwd) {
        this.compunitwd = compunitwd;
    }

    public String getCustacct() {
        return custacct;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public BigDecimal getCustamt() {
        return custamt;
    }

    /**
     * Any BigDecimal is accepted, negative or null included, and its scale is kept, so 5 and 5.00
     * stored here differ under equals but match under compareTo.
     */
    public void setCustamt(BigDecimal custamt) {
        this.custamt = custamt;
    }

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    /**
     * The flag is free text, and no allowed set of values is enforced here.
     */
    public void setCustconfirmflag(String custconfirmflag) {
        this.custconfirmflag = custconfirmflag;
    }

    public BigDecimal getCustduty() {
        return custduty;
    }

    public void setCustduty(BigDecimal custduty) {
        this.custduty = custduty;
    }

    public BigDecimal getCustfee() {
        return custfee;
    }

    public void setCustfee(BigDecimal custfee) {
        this.custfee = custfee;
    }

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public BigDecimal getCustunitbfxe() {
        return custunitbfxe;
    }

    public void setCustunitbfxe(BigDecimal custunitbfxe) {
        this.custunitbfxe = custunitbfxe;
    }

    public BigDecimal getCustunitdep() {
        return custunitdep;
    }

    public void setCustunitdep(BigDecimal custunitdep) {
        this.custunitdep = custunitdep;
    }

    public BigDecimal getCustunitwd() {
        return custunitwd;
    }

    public void setCustunitwd(BigDecimal custunitwd) {
        this.custunitwd = custunitwd;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public void setTrxsettleid(String trxsettleid) {
        this.trxsettleid = trxsettleid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Date getXdate() {
        return xdate;
    }

    /**
     * Overwrites a key column and keeps no record of the earlier value; a null argument is stored
     * as is.
     */
    public void setXdate(Date xdate) {
        this.xdate = xdate;
    }
}
