/*
 * Holds one mxd row as a mutable bean with no validation or arithmetic. Its amounts come in comp
 * and cust groups with matching suffixes (amt, duty, fee, tax, unitbfxd, unitconfirm, unitdep,
 * unitwd), next to cdref and taxref triples of date, no and type. getTableName and getKeys
 * override TableContent; the four key columns are sharecode, xdate, account and purpose, so the
 * customer fields and orgaccount sit outside the key. Setters keep the objects they receive,
 * including mutable Date and Time values.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table mxd. */
public class MXDContent extends TableContent {
    private String account;
    /**
     * cdrefdate, cdrefno and cdreftype have independent setters, and nothing checks that all three
     * are filled together; the taxref triple works the same way.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private Date closedate;
    /**
     * Each comp field has a cust twin of the same type, for example compfee and custfee. No method
     * sums, compares or copies values between the two groups.
     */
    private BigDecimal compamt;
    private BigDecimal compduty;
    private BigDecimal compfee;
    private BigDecimal comptax;
    /**
     * The four unit fields on each side are stored separately, and no method derives one from the
     * others.
     */
    private BigDecimal compunitbfxd;
    private BigDecimal compunitconfirm;
    private BigDecimal compunitdep;
    private BigDecimal compunitwd;
    private String custacct;
    /**
     * custamt has a setter but no getter, unlike compamt, so it can be written through this class
     * but not read.
     */
    private BigDecimal custamt;
    private String custcode;
    private BigDecimal custduty;
    private BigDecimal custfee;
    private BigDecimal custtax;
    private String custtype;
    private BigDecimal custunitbfxd;
    private BigDecimal custunitconfirm;
    private BigDecimal custunitdep;
    private BigDecimal custunitwd;
    /**
     * editdate and edittime are separate java.sql.Date and java.sql.Time fields, and setting one
     * leaves the other unchanged.
     */
    private Date editdate;
    private Time edittime;
    /**
     * orgaccount is stored apart from account and is not a key column, so changing it leaves the
     * row's key values as they were.
     */
    private String orgaccount;
    /**
     * pgdseqno is an int, so it reads 0 until set, while pgdtype reads null.
     */
    private int pgdseqno;
    private String pgdtype;
    private Date postdate;
    private String purpose;
    private String sharecode;
    private Date taxrefdate;
    private String taxrefno;
    private String taxreftype;
    /**
     * The trx fields are plain Strings with getters and setters; userbranch and userid have
     * setters only.
     */
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String userbranch;
    private String userid;
    /**
     * xdate is the second key column and, being a reference type, stays null if never set.
     */
    private Date xdate;

    @Override
    public String getTableName() {
        // Fixed literal returned on every call.
        return "mxd";
    }

    @Override
    public String[] getKeys() {
        // A new array is built per call, in the order sharecode, xdate, account, purpose. The
        // strings match the field names exactly, so renaming any of those four fields needs the
        // same change here. custacct, custcode and orgaccount are not listed, so two mxd rows that
        // differ only in those fields have the same key values.
        return new String[] {"sharecode", "xdate", "account", "purpose"};
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Date getCdrefdate() {
        return cdrefdate;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public void setClosedate(Date closedate) {
        this.closedate = closedate;
    }

    public BigDecimal getCompamt() {
        return compamt;
    }

    public void setCompamt(BigDecimal compamt) {
        this.compamt = compamt;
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

    public BigDecimal getComptax() {
        return comptax;
    }

    public void setComptax(BigDecimal comptax) {
        this.comptax = comptax;
    }

    public BigDecimal getCompunitbfxd() {
        return compunitbfxd;
    }

    public void setCompunitbfxd(BigDecimal compunitbfxd) {
        this.compunitbfxd = compunitbfxd;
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

    public void setCustamt(BigDecimal custamt) {
        this.custamt = custamt;
    }

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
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

    public BigDecimal getCusttax() {
        return custtax;
    }

    public void setCusttax(BigDecimal custtax) {
        this.custtax = custtax;
    }

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public BigDecimal getCustunitbfxd() {
        return custunitbfxd;
    }

    public void setCustunitbfxd(BigDecimal custunitbfxd) {
        this.custunitbfxd = custunitbfxd;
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

    /**
     * Stores the java.sql.Time reference as passed, so later changes to that object show in this
     * row.
     */
    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public String getOrgaccount() {
        return orgaccount;
    }

    public void setOrgaccount(String orgaccount) {
        this.orgaccount = orgaccount;
    }

    public int getPgdseqno() {
        return pgdseqno;
    }

    public void setPgdseqno(int pgdseqno) {
        this.pgdseqno = pgdseqno;
    }

    public String getPgdtype() {
        return pgdtype;
    }

    public void setPgdtype(String pgdtype) {
        this.pgdtype = pgdtype;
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

    public Date getTaxrefdate() {
        return taxrefdate;
    }

    public void setTaxrefdate(Date taxrefdate) {
        this.taxrefdate = taxrefdate;
    }

    public String getTaxrefno() {
        return taxrefno;
    }

    public void setTaxrefno(String taxrefno) {
        this.taxrefno = taxrefno;
    }

    public String getTaxreftype() {
        return taxreftype;
    }

    public void setTaxreftype(String taxreftype) {
        this.taxreftype = taxreftype;
    }

    public String getTrxbranch() {
        return trxbranch;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public String getTrxsettleid() {
        return trxsettleid;
    }

    public void setTrxsettleid(String trxsettleid) {
        this.trxsettleid = trxsettleid;
    }

    public String getTrxteamid() {
        return trxteamid;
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
     * This changes a key value. The Date object is kept, not copied, so a later setTime on it
     * changes the key too.
     */
    public void setXdate(Date xdate) {
        this.xdate = xdate;
    }
}
