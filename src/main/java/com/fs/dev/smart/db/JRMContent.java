/*
 * Carries one record for the jrm table, the name getTableName returns. It holds custacct,
 * custcode, custodian and user strings, many java.sql dates, an edit time, and BigDecimal amounts,
 * units and price. It also has three reference groups, the plain ref, cd and st, each with a type,
 * date, number and int sequence number. Most accessors only read or write one field. getRefer and
 * getCDRefer are the only derived values, each joining a reference's type, date and number into
 * one dash-separated string. The st group has no such joining method, so it is read part by part.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jrm. */
public class JRMContent extends TableContent {
    private String account;
    private BigDecimal amt;
    private Date canceldate;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * cdseqno, lateday, seqno and stseqno are primitive ints, so each defaults to 0 and cannot
     * hold null.
     */
    private int cdseqno;
    private Date confirmdate;
    private String custacct;
    private String custcode;
    private String custodianid;
    private String custodianname;
    private Date duedate;
    private Date editdate;
    /**
     * edittime is a java.sql.Time holding the time of day only, kept apart from the java.sql.Date
     * editdate.
     */
    private Time edittime;
    /**
     * lateamt, lateday and lateflag are stored independently, and this class does not set the flag
     * from the day count or the amount.
     */
    private BigDecimal lateamt;
    private int lateday;
    private String lateflag;
    private Date postdate;
    private BigDecimal price;
    private String reasonlate;
    private Date refdate;
    private String refno;
    private String reftype;
    private Date sdcconfirmdate;
    private Date senddate;
    private int seqno;
    private String sharecode;
    /**
     * The st amounts stamt and stunit are separate from amt and unit, and no value here is
     * computed from another.
     */
    private BigDecimal stamt;
    private Date strefdate;
    private String strefno;
    private String streftype;
    private int stseqno;
    private BigDecimal stunit;
    private Date tradedate;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private BigDecimal unit;
    private String userbranch;
    private String userid;
    private String userteamid;

    @Override
    public String getTableName() {
        return "jrm";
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
     * Like the other dates, canceldate may be left null, and nothing here checks it against
     * refdate or any other date.
     */
    public void setCanceldate(Date canceldate) {
        this.canceldate = canceldate;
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

    public int getCdseqno() {
        return cdseqno;
    }

    public void setCdseqno(int cdseqno) {
        this.cdseqno = cdseqno;
    }

    public void setConfirmdate(Date confirmdate) {
        this.confirmdate = confirmdate;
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

    public void setCustodianid(String custodianid) {
        this.custodianid = custodianid;
    }

    public void setCustodianname(String custodianname) {
        this.custodianname = custodianname;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public void setLateamt(BigDecimal lateamt) {
        this.lateamt = lateamt;
    }

    /**
     * With no range check, a negative lateday is stored as given.
     */
    public void setLateday(int lateday) {
        this.lateday = lateday;
    }

    public String getLateflag() {
        return lateflag;
    }

    /**
     * Any string is accepted, null included, since nothing limits lateflag to a fixed set of
     * values.
     */
    public void setLateflag(String lateflag) {
        this.lateflag = lateflag;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setReasonlate(String reasonlate) {
        this.reasonlate = reasonlate;
    }

    public Date getRefdate() {
        return refdate;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so later changes to that object also
     * change what getRefer prints.
     */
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

    public void setSdcconfirmdate(Date sdcconfirmdate) {
        this.sdcconfirmdate = sdcconfirmdate;
    }

    public void setSenddate(Date senddate) {
        this.senddate = senddate;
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

    public BigDecimal getStamt() {
        return stamt;
    }

    public void setStamt(BigDecimal stamt) {
        this.stamt = stamt;
    }

    public Date getStrefdate() {
        return strefdate;
    }

    public void setStrefdate(Date strefdate) {
        this.strefdate = strefdate;
    }

    public String getStrefno() {
        return strefno;
    }

    public void setStrefno(String strefno) {
        this.strefno = strefno;
    }

    public String getStreftype() {
        return streftype;
    }

    public void setStreftype(String streftype) {
        this.streftype = streftype;
    }

    public void setStseqno(int stseqno) {
        this.stseqno = stseqno;
    }

    public BigDecimal getStunit() {
        return stunit;
    }

    public void setStunit(BigDecimal stunit) {
        this.stunit = stunit;
    }

    public void setTradedate(Date tradedate) {
        this.tradedate = tradedate;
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

    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUserteamid(String userteamid) {
        this.userteamid = userteamid;
    }

    /** The CD refer as the messages show it: type-date-no. */
    public String getCDRefer() {
        // String concatenation turns each null part into the text null and renders cdrefdate
        // through Date.toString as year-month-day with dashes. For example, cdreftype X, cdrefno 7
        // and a null date give X-null-7. Because the date text itself contains dashes, splitting
        // the result on dashes gives more than three pieces.
        return cdreftype + "-" + cdrefdate + "-" + cdrefno;
    }

    /** The refer as the messages show it: type-date-no. */
    public String getRefer() {
        // Built the same way as getCDRefer but from reftype, refdate and refno; with all three
        // unset it returns null-null-null rather than throwing.
        return reftype + "-" + refdate + "-" + refno;
    }
}
