/*
 * A plain holder for one share-movement leg, with no table name or key list because it does not
 * extend TableContent. Callers fill it through setters, and every field is an object reference, so
 * unset values read as null. Amount, average price and unit are stored independently; none is
 * recomputed when another changes. init accepts a GlobalBean and has an empty body, so calling it
 * changes no field.
 */
package com.fs.dev.smart.db;

import com.fs.bean.util.GlobalBean;

import java.math.BigDecimal;
import java.sql.Date;

/** One side of a jsh share movement, as SBSP020S1 copies it for one posting leg. */
public class SubJSHContent {
    private String account;
    /**
     * amt, avgprice and unit are BigDecimal. Setting unit does not update amt and setting amt does
     * not update avgprice, so a caller that changes one must set the others itself.
     */
    private BigDecimal amt;
    private BigDecimal avgprice;
    private String branchcode;
    /**
     * contraflag, dmatchflag, inflag and xcloseflag are strings stored as given, with no check on
     * their values.
     */
    private String contraflag;
    private String custacct;
    private String custcode;
    private String custtype;
    private String dmatchflag;
    /**
     * effdate has a setter but no getter in this class, so once set it cannot be read back through
     * this type.
     */
    private Date effdate;
    private String inflag;
    private String purpose;
    /**
     * redeemdate can be read back, but redeemno has a setter only.
     */
    private Date redeemdate;
    private String redeemno;
    /**
     * refdate, refno and reftype are the reference trio also seen in RTRContent, stored here with
     * both getters and setters.
     */
    private Date refdate;
    private String refno;
    private String reftype;
    /**
     * remainmethod, like effdate and redeemno, can be set here but not read back through this
     * class.
     */
    private String remainmethod;
    private String sharecode;
    private BigDecimal unit;
    private String xcloseflag;
    /**
     * java.sql.Date, so only the day is held. The object is stored by reference and later changes
     * the caller makes to it show through.
     */
    private Date xdate;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAvgprice() {
        return avgprice;
    }

    public void setAvgprice(BigDecimal avgprice) {
        this.avgprice = avgprice;
    }

    public String getBranchcode() {
        return branchcode;
    }

    public void setBranchcode(String branchcode) {
        this.branchcode = branchcode;
    }

    public String getContraflag() {
        return contraflag;
    }

    public void setContraflag(String contraflag) {
        this.contraflag = contraflag;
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

    public String getDmatchflag() {
        return dmatchflag;
    }

    public void setDmatchflag(String dmatchflag) {
        this.dmatchflag = dmatchflag;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public String getInflag() {
        return inflag;
    }

    public void setInflag(String inflag) {
        this.inflag = inflag;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public Date getRedeemdate() {
        return redeemdate;
    }

    public void setRedeemdate(Date redeemdate) {
        this.redeemdate = redeemdate;
    }

    public void setRedeemno(String redeemno) {
        this.redeemno = redeemno;
    }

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

    public void setRemainmethod(String remainmethod) {
        this.remainmethod = remainmethod;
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

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public String getXcloseflag() {
        return xcloseflag;
    }

    public void setXcloseflag(String xcloseflag) {
        this.xcloseflag = xcloseflag;
    }

    public Date getXdate() {
        return xdate;
    }

    public void setXdate(Date xdate) {
        this.xdate = xdate;
    }

    /** Takes the run's global bean, of which the record keeps nothing. */
    public void init(GlobalBean global) {
    }
}
