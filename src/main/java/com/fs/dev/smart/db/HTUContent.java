/*
 * Holds one htu movement in twenty-three fields with uneven accessors. The reference trio,
 * purpose, the customer fields, account, sharecode, unit and inflag have both getters and setters.
 * seqno, amt, price, the bf and cf unit pairs, the two bf amounts and the three trailing dates
 * have setters only. A caller building a row therefore sets every write-only field it needs
 * itself, since this class derives none of them and cannot read them back.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * One movement of a customer's share units, with the units before and after it: table htu.
 */
public class HTUContent extends TableContent {
    /**
     * seqno is a BigDecimal, not an int, so it is not bound by int range; like the other set-only
     * fields it is never read back here.
     */
    private BigDecimal seqno;
    private String reftype;
    private Date refdate;
    private String refno;
    private String purpose;
    private String custtype;
    private String custacct;
    private String custcode;
    private String account;
    private String sharecode;
    /**
     * unit is the only amount-like field with a getter; amt and price can be set but not read
     * through this class.
     */
    private BigDecimal unit;
    private BigDecimal amt;
    private BigDecimal price;
    private String inflag;
    /**
     * The bf and cf fields come as positive and negative unit pairs. No method checks the cf pair
     * against the bf pair moved by unit, so any such rule is left to the caller.
     */
    private BigDecimal bfpositiveunit;
    private BigDecimal bfnegativeunit;
    private BigDecimal cfpositiveunit;
    private BigDecimal cfnegativeunit;
    private BigDecimal bfmavgamt;
    private BigDecimal bffifoamt;
    /**
     * postdate, canceldate and repostdate are java.sql.Date values, a day with no time of day, and
     * each stays null when its setter is not called.
     */
    private Date postdate;
    private Date canceldate;
    private Date repostdate;

    @Override
    public String getTableName() {
        return "htu";
    }

    public void setSeqno(BigDecimal seqno) {
        this.seqno = seqno;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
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

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getInflag() {
        return inflag;
    }

    public void setInflag(String inflag) {
        this.inflag = inflag;
    }

    public void setBfpositiveunit(BigDecimal bfpositiveunit) {
        this.bfpositiveunit = bfpositiveunit;
    }

    public void setBfnegativeunit(BigDecimal bfnegativeunit) {
        this.bfnegativeunit = bfnegativeunit;
    }

    public void setCfpositiveunit(BigDecimal cfpositiveunit) {
        this.cfpositiveunit = cfpositiveunit;
    }

    public void setCfnegativeunit(BigDecimal cfnegativeunit) {
        this.cfnegativeunit = cfnegativeunit;
    }

    public void setBfmavgamt(BigDecimal bfmavgamt) {
        this.bfmavgamt = bfmavgamt;
    }

    public void setBffifoamt(BigDecimal bffifoamt) {
        this.bffifoamt = bffifoamt;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public void setCanceldate(Date canceldate) {
        this.canceldate = canceldate;
    }

    public void setRepostdate(Date repostdate) {
        this.repostdate = repostdate;
    }
}
