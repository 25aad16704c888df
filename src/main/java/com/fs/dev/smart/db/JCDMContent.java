/*
 * Holds one row of table jcdm, with a setter for every column and getters for most of them.
 * getCDRefer builds a one-line text of the cd refer. Values pass through unchanged, because no
 * setter checks, trims or rounds anything. getCDRefer reads cdreftype, cdrefdate and cdrefno at
 * the moment it is called, so it shows the final refer only after all three have been set.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jcdm. */
public class JCDMContent extends TableContent {
    /**
     * Each String starts as null until its setter is called.
     */
    private String account;
    /**
     * The amounts are BigDecimal and keep exact decimal digits. amt, buyamt, sellamt, costamt,
     * intamt, taxamt and the remain amounts are each stored as given, and no sum is taken between
     * them.
     */
    private BigDecimal amt;
    private BigDecimal buyamt;
    /**
     * Four refer groups share one shape of type, date and number: captax, cd, tax, and the repost
     * group further down. Only the cd group feeds getCDRefer.
     */
    private Date captaxrefdate;
    private String captaxrefno;
    private String captaxreftype;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * Dates use java.sql.Date, the JDBC type for a DATE column, and carry no time of day. The edit
     * time is held separately in edittime as java.sql.Time.
     */
    private Date cheqpostdate;
    private BigDecimal chqpassremainamt;
    private BigDecimal costamt;
    private String custacct;
    private String custcode;
    private String custtype;
    private Date duedate;
    private BigDecimal dueremainamt;
    private Date editdate;
    private Time edittime;
    private Date instdate;
    private String instflag;
    private BigDecimal intamt;
    /**
     * oldpaytype and paytype each have their own getter and setter, so a caller can store both
     * values and compare them.
     */
    private String oldpaytype;
    private String paytype;
    private Date postdate;
    private BigDecimal remainamt;
    private String remark;
    private Date repostdate;
    private String repostno;
    private String reposttype;
    private BigDecimal sellamt;
    private String subtype;
    private BigDecimal taxamt;
    private Date taxrefdate;
    private String taxrefno;
    private String taxreftype;
    private String taxtype;
    private String transtype1;
    private String transtype2;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String userbranch;
    private String userid;
    private String xchgmkt;

    /**
     * Returns the fixed name of the table that this row maps to.
     */
    @Override
    public String getTableName() {
        return "jcdm";
    }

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

    /**
     * buyamt is one of several columns that have a setter but no getter here. Such columns can be
     * filled but not read back through this class.
     */
    public void setBuyamt(BigDecimal buyamt) {
        this.buyamt = buyamt;
    }

    public void setCaptaxrefdate(Date captaxrefdate) {
        this.captaxrefdate = captaxrefdate;
    }

    public void setCaptaxrefno(String captaxrefno) {
        this.captaxrefno = captaxrefno;
    }

    public void setCaptaxreftype(String captaxreftype) {
        this.captaxreftype = captaxreftype;
    }

    /**
     * The getter returns the same Date object that was set. java.sql.Date is mutable, so a caller
     * that changes the returned object changes the row.
     */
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

    public void setCheqpostdate(Date cheqpostdate) {
        this.cheqpostdate = cheqpostdate;
    }

    public BigDecimal getChqpassremainamt() {
        return chqpassremainamt;
    }

    public void setChqpassremainamt(BigDecimal chqpassremainamt) {
        this.chqpassremainamt = chqpassremainamt;
    }

    public BigDecimal getCostamt() {
        return costamt;
    }

    public void setCostamt(BigDecimal costamt) {
        this.costamt = costamt;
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

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    public BigDecimal getDueremainamt() {
        return dueremainamt;
    }

    public void setDueremainamt(BigDecimal dueremainamt) {
        this.dueremainamt = dueremainamt;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public void setInstdate(Date instdate) {
        this.instdate = instdate;
    }

    public String getInstflag() {
        return instflag;
    }

    public void setInstflag(String instflag) {
        this.instflag = instflag;
    }

    /**
     * remainamt, dueremainamt and chqpassremainamt are independent BigDecimal columns, so setting
     * one leaves the others as they were.
     */
    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public String getOldpaytype() {
        return oldpaytype;
    }

    public void setOldpaytype(String oldpaytype) {
        this.oldpaytype = oldpaytype;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public BigDecimal getRemainamt() {
        return remainamt;
    }

    public void setRemainamt(BigDecimal remainamt) {
        this.remainamt = remainamt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getRepostdate() {
        return repostdate;
    }

    public void setRepostdate(Date repostdate) {
        this.repostdate = repostdate;
    }

    public String getRepostno() {
        return repostno;
    }

    public void setRepostno(String repostno) {
        this.repostno = repostno;
    }

    public String getReposttype() {
        return reposttype;
    }

    public void setReposttype(String reposttype) {
        this.reposttype = reposttype;
    }

    public BigDecimal getSellamt() {
        return sellamt;
    }

    public void setSellamt(BigDecimal sellamt) {
        this.sellamt = sellamt;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public BigDecimal getTaxamt() {
        return taxamt;
    }

    public void setTaxamt(BigDecimal taxamt) {
        this.taxamt = taxamt;
    }

    public void setTaxrefdate(Date taxrefdate) {
        this.taxrefdate = taxrefdate;
    }

    public void setTaxrefno(String taxrefno) {
        this.taxrefno = taxrefno;
    }

    public void setTaxreftype(String taxreftype) {
        this.taxreftype = taxreftype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getTranstype1() {
        return transtype1;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public String getTranstype2() {
        return transtype2;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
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

    public String getUserbranch() {
        return userbranch;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }

    /** The CD refer as the messages show it: type-date-no. */
    public String getCDRefer() {
        // Example: with cdreftype "X", cdrefno "7" and cdrefdate set, the result is "X-", then the
        // date in the yyyy-mm-dd form written by java.sql.Date.toString, then "-7", giving five
        // dash-separated parts. A null field appears as the text "null", because string
        // concatenation writes null that way, so nothing here throws on a null field.
        return cdreftype + "-" + cdrefdate + "-" + cdrefno;
    }
}
