/*
 * Holds one record of the mxm table as plain mutable fields, and through two overrides of
 * TableContent names the table and the same four key columns as the mxe, mxo and mxr classes.
 * Setters store each argument unchanged and unchecked, and getters return the stored reference, so
 * a java.sql.Date changed by its caller after being set changes this record too. Every field is a
 * reference type and is null until set.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table mxm. */
public class MXMContent extends TableContent {
    /**
     * Key column, stored with no check, so null or empty values pass through.
     */
    private String account;
    private Date closedate;
    /**
     * Unit values are BigDecimal, so 1.5 plus 2.25 gives exactly 3.75 and keeps the larger scale
     * of the two operands.
     */
    private BigDecimal compunitbfxm;
    private BigDecimal compunitconfirm;
    private BigDecimal compunitdep;
    private BigDecimal compunitwd;
    private String custacct;
    private String custcode;
    private String custtype;
    private BigDecimal custunitbfxm;
    private BigDecimal custunitconfirm;
    private BigDecimal custunitdep;
    private BigDecimal custunitwd;
    /**
     * The edit date and edit time are separate java.sql.Date and java.sql.Time fields, so one edit
     * moment needs both.
     */
    private Date editdate;
    private Time edittime;
    /**
     * A date field beside closedate, editdate and xdate; none of these four is set from or checked
     * against another here.
     */
    private Date postdate;
    private String purpose;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String userbranch;
    private String userid;
    private Date xdate;

    /**
     * Returns a constant name that no setter changes.
     */
    @Override
    public String getTableName() {
        return "mxm";
    }

    /**
     * Makes a new array on every call, so a caller's edits to the result never reach the next
     * call; the strings equal field names declared above, in the order sharecode, xdate, account,
     * purpose.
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

    public BigDecimal getCompunitbfxm() {
        return compunitbfxm;
    }

    public void setCompunitbfxm(BigDecimal compunitbfxm) {
        this.compunitbfxm = compunitbfxm;
    }

    public BigDecimal getCompunitconfirm() {
        return compunitconfirm;
    }

    public void setCompunitconfirm(BigDecimal compunitconfirm) {
        this.compunitconfirm = compunitconfirm;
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

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public BigDecimal getCustunitbfxm() {
        return custunitbfxm;
    }

    public void setCustunitbfxm(BigDecimal custunitbfxm) {
        this.custunitbfxm = custunitbfxm;
    }

    public BigDecimal getCustunitconfirm() {
        return custunitconfirm;
    }

    public void setCustunitconfirm(BigDecimal custunitconfirm) {
        this.custunitconfirm = custunitconfirm;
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

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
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
     * Overwrites a key column; a null argument is accepted and stored, and the earlier value is
     * not kept.
     */
    public void setXdate(Date xdate) {
        this.xdate = xdate;
    }
}
