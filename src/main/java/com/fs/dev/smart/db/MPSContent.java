/*
 * Holds one mps row as a mutable bean. Beside the main columns it keeps a parallel wd-prefixed set
 * (wdaccount, wdcustacct, wdcustcode, wdcusttype, wdrefdate, wdrefno, wdreftype, wdunit) plus
 * wddate, all with getters and setters. account, branch, custacct, custcode, custtype, editdate,
 * effdate, holdername and par have setters only. No method copies values between the two sets or
 * checks them, and only getTableName is overridden.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mps. */
public class MPSContent extends TableContent {
    private String account;
    private String branch;
    private String certno;
    private String custacct;
    private String custcode;
    private String custtype;
    private Date editdate;
    private Date effdate;
    private String holdername;
    /**
     * par is held as a String, not a number, so no arithmetic or scale applies to it.
     */
    private String par;
    private Date refdate;
    private String refno;
    private String reftype;
    /**
     * seqno is an int and reads 0 until set; no uniqueness or range check is done.
     */
    private int seqno;
    private String sharecode;
    /**
     * unit and useunit are independent BigDecimals, and no method compares either of them with the
     * other or with wdunit.
     */
    private BigDecimal unit;
    private BigDecimal useunit;
    private String wdaccount;
    private String wdcustacct;
    private String wdcustcode;
    private String wdcusttype;
    /**
     * wddate is the one wd-prefixed field with no unprefixed twin.
     */
    private Date wddate;
    private Date wdrefdate;
    private String wdrefno;
    private String wdreftype;
    private BigDecimal wdunit;

    @Override
    public String getTableName() {
        // Fixed literal returned on every call.
        return "mps";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCertno() {
        return certno;
    }

    public void setCertno(String certno) {
        this.certno = certno;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public void setHoldername(String holdername) {
        this.holdername = holdername;
    }

    public void setPar(String par) {
        this.par = par;
    }

    /**
     * Returns the stored java.sql.Date itself, so a caller that modifies it changes this row's
     * value too.
     */
    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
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

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    /**
     * Keeps the caller's BigDecimal with its scale: 10 and 10.000 are both kept as given, and
     * equals treats them as different.
     */
    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public BigDecimal getUseunit() {
        return useunit;
    }

    public void setUseunit(BigDecimal useunit) {
        this.useunit = useunit;
    }

    public String getWdaccount() {
        return wdaccount;
    }

    public void setWdaccount(String wdaccount) {
        this.wdaccount = wdaccount;
    }

    public String getWdcustacct() {
        return wdcustacct;
    }

    public void setWdcustacct(String wdcustacct) {
        this.wdcustacct = wdcustacct;
    }

    public String getWdcustcode() {
        return wdcustcode;
    }

    public void setWdcustcode(String wdcustcode) {
        this.wdcustcode = wdcustcode;
    }

    public String getWdcusttype() {
        return wdcusttype;
    }

    public void setWdcusttype(String wdcusttype) {
        this.wdcusttype = wdcusttype;
    }

    public Date getWddate() {
        return wddate;
    }

    public void setWddate(Date wddate) {
        this.wddate = wddate;
    }

    public Date getWdrefdate() {
        return wdrefdate;
    }

    public void setWdrefdate(Date wdrefdate) {
        this.wdrefdate = wdrefdate;
    }

    public String getWdrefno() {
        return wdrefno;
    }

    public void setWdrefno(String wdrefno) {
        this.wdrefno = wdrefno;
    }

    public String getWdreftype() {
        return wdreftype;
    }

    public void setWdreftype(String wdreftype) {
        this.wdreftype = wdreftype;
    }

    public BigDecimal getWdunit() {
        return wdunit;
    }

    public void setWdunit(BigDecimal wdunit) {
        this.wdunit = wdunit;
    }
}
