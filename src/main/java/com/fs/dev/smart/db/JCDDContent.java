/*
 * Holds one row of table jcdd, with a getter and a setter for every column. getKeys names the five
 * columns that pick out the row: customer code and account, then refer type, date and number.
 * clone builds a second JCDDContent that gets this row's global bean through init before retain is
 * called with this row. The setters store values as given and do no checking or rounding.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jcdd. */
public class JCDDContent extends TableContent {
    private String account;
    /**
     * The money columns are BigDecimal, so a value such as 1234.56 keeps its exact digits. None is
     * rounded or checked when it is set, and each starts as null.
     */
    private BigDecimal amt;
    private BigDecimal buyamt;
    /**
     * The cd refer (cdreftype, cdrefdate, cdrefno) and its sequence cdseqno sit beside the main
     * refer further down. Only the main refer is named in getKeys.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * This is a primitive int, so a cdseqno that was never set reads as 0 rather than null.
     */
    private int cdseqno;
    private BigDecimal chqpassremainamt;
    private BigDecimal costamt;
    private String custacct;
    private String custcode;
    private String custtype;
    /**
     * Dates are java.sql.Date, the JDBC type for a DATE column, and hold no time of day. The edit
     * time is kept separately in edittime as java.sql.Time.
     */
    private Date duedate;
    private BigDecimal dueremainamt;
    private Date editdate;
    private Time edittime;
    private Date instdate;
    private String instflag;
    private BigDecimal intamt;
    private String locationflag;
    private BigDecimal price;
    /**
     * refdate, refno and reftype are three of the five key columns. Together with custcode and
     * custacct they make up the list that getKeys returns.
     */
    private Date refdate;
    private String refno;
    private String reftype;
    private BigDecimal remainamt;
    private BigDecimal sellamt;
    /**
     * seqno is not in the key list, and neither is cdseqno.
     */
    private int seqno;
    private String sharecode;
    private String subtype;
    private BigDecimal taxamt;
    private String transtype1;
    private String transtype2;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private BigDecimal unit;
    private String xchgmkt;

    /**
     * Returns the fixed name of the table that this row maps to.
     */
    @Override
    public String getTableName() {
        return "jcdd";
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

    public BigDecimal getBuyamt() {
        return buyamt;
    }

    public void setBuyamt(BigDecimal buyamt) {
        this.buyamt = buyamt;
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

    /**
     * Returns 0 when cdseqno was never set, because the field is a primitive int.
     */
    public int getCdseqno() {
        return cdseqno;
    }

    public void setCdseqno(int cdseqno) {
        this.cdseqno = cdseqno;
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

    public Date getEditdate() {
        return editdate;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public Time getEdittime() {
        return edittime;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public Date getInstdate() {
        return instdate;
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

    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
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

    public BigDecimal getRemainamt() {
        return remainamt;
    }

    public void setRemainamt(BigDecimal remainamt) {
        this.remainamt = remainamt;
    }

    public BigDecimal getSellamt() {
        return sellamt;
    }

    public void setSellamt(BigDecimal sellamt) {
        this.sellamt = sellamt;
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

    public String getSubtype() {
        return subtype;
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

    public BigDecimal getUnit() {
        return unit;
    }

    /**
     * unit is stored as set, and no product of unit and price is worked out in this class.
     */
    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }

    /** The row as SBTP990S1 finds it before its update: customer and refer. */
    @Override
    public String[] getKeys() {
        // A new array is built on every call, so a caller that changes it does not change any
        // other caller's keys. The customer comes first, custcode then custacct, and the refer
        // follows as type, date and number.
        return new String[] {"custcode", "custacct", "reftype", "refdate", "refno"};
    }

    /** A copy of the row, with the same global bean. */
    @Override
    public JCDDContent clone() {
        // The copy is built with new rather than super.clone, so no Cloneable check or
        // CloneNotSupportedException applies. The return type narrows to JCDDContent, so callers
        // need no cast.
        JCDDContent copy = new JCDDContent();
        // init runs first with this row's global bean, so the copy is set up before retain is
        // called with this row.
        copy.init(getGlobal());
        copy.retain(this);
        return copy;
    }
}
