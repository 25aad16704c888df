/*
 * Holds one row of table jsh as a mutable bean whose fields mirror columns, and reports its table
 * through getTableName. Many columns come in in and out pairs, such as account, the customer
 * fields, purpose, share code, dmatch flag and other refer number, and each side has its own
 * field. The accessors only store and return values; nothing checks, converts or links one field
 * to another. As a result, amt, unit and avgprice are held independently of each other.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jsh. */
public class JSHContent extends TableContent {
    /**
     * amt, avgprice, unit and the other BigDecimal fields keep exact decimal values and start
     * null. Compare them with compareTo, since equals treats 1.0 and 1.00 as different.
     */
    private BigDecimal amt;
    private BigDecimal avgprice;
    private String confirmuser;
    /**
     * The Date and Time fields hold the references callers pass in. A Date changed afterwards
     * through setTime therefore changes this row too.
     */
    private Date editdate;
    private Time edittime;
    private Date effdate;
    private String genflag;
    /**
     * The in fields and the out fields below are independent: setting one side never fills or
     * clears the matching field on the other side.
     */
    private String inaccount;
    private String incustacct;
    private String incustcode;
    private String incusttype;
    private String indmatchflag;
    private String inotherreferno;
    private String inpurpose;
    private String insharecode;
    private String lconfirmflag;
    private Date lpostdate;
    private String lpostflag;
    private String outaccount;
    private String outcustacct;
    private String outcustcode;
    private String outcusttype;
    private String outdmatchflag;
    private String outotherreferno;
    private String outpurpose;
    private String outsharecode;
    private BigDecimal overunit;
    private String pconfirmflag;
    private String peditflag;
    private Date ppostdate;
    private String ppostflag;
    private String printflag;
    private Date redeemdate;
    private String redeemno;
    /**
     * reftype, refno and refdate are stored and read separately; unlike JRPMContent, this class
     * has no method that joins them into one text.
     */
    private Date refdate;
    private String referid;
    private String refno;
    private String reftype;
    private String remainmethod;
    private BigDecimal remainpostunit;
    private String remark;
    private String trxbranch;
    private String txtype;
    private BigDecimal unit;
    private BigDecimal unpaidunit;
    private String userbranch;
    private String userid;
    private String xcloseflag;
    private Date xdate;

    /**
     * Returns the constant jsh, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jsh";
    }

    /**
     * Returns the stored BigDecimal, which is null for a row whose amt was never set, so
     * arithmetic on the result must handle that case first.
     */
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

    public void setConfirmuser(String confirmuser) {
        this.confirmuser = confirmuser;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    /**
     * Returns the Date object held by the row, not a copy, so changing it through setTime alters
     * the row.
     */
    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public void setGenflag(String genflag) {
        this.genflag = genflag;
    }

    /**
     * Reads only the in side. The out account is held separately and is read through
     * getOutaccount.
     */
    public String getInaccount() {
        return inaccount;
    }

    public void setInaccount(String inaccount) {
        this.inaccount = inaccount;
    }

    public String getIncustacct() {
        return incustacct;
    }

    public void setIncustacct(String incustacct) {
        this.incustacct = incustacct;
    }

    public String getIncustcode() {
        return incustcode;
    }

    public void setIncustcode(String incustcode) {
        this.incustcode = incustcode;
    }

    public String getIncusttype() {
        return incusttype;
    }

    public void setIncusttype(String incusttype) {
        this.incusttype = incusttype;
    }

    public String getIndmatchflag() {
        return indmatchflag;
    }

    public void setIndmatchflag(String indmatchflag) {
        this.indmatchflag = indmatchflag;
    }

    public String getInotherreferno() {
        return inotherreferno;
    }

    public void setInotherreferno(String inotherreferno) {
        this.inotherreferno = inotherreferno;
    }

    public String getInpurpose() {
        return inpurpose;
    }

    public void setInpurpose(String inpurpose) {
        this.inpurpose = inpurpose;
    }

    public String getInsharecode() {
        return insharecode;
    }

    public void setInsharecode(String insharecode) {
        this.insharecode = insharecode;
    }

    public void setLconfirmflag(String lconfirmflag) {
        this.lconfirmflag = lconfirmflag;
    }

    public Date getLpostdate() {
        return lpostdate;
    }

    public void setLpostdate(Date lpostdate) {
        this.lpostdate = lpostdate;
    }

    public void setLpostflag(String lpostflag) {
        this.lpostflag = lpostflag;
    }

    public String getOutaccount() {
        return outaccount;
    }

    public void setOutaccount(String outaccount) {
        this.outaccount = outaccount;
    }

    public String getOutcustacct() {
        return outcustacct;
    }

    public void setOutcustacct(String outcustacct) {
        this.outcustacct = outcustacct;
    }

    public String getOutcustcode() {
        return outcustcode;
    }

    public void setOutcustcode(String outcustcode) {
        this.outcustcode = outcustcode;
    }

    public String getOutcusttype() {
        return outcusttype;
    }

    public void setOutcusttype(String outcusttype) {
        this.outcusttype = outcusttype;
    }

    public String getOutdmatchflag() {
        return outdmatchflag;
    }

    public void setOutdmatchflag(String outdmatchflag) {
        this.outdmatchflag = outdmatchflag;
    }

    public String getOutotherreferno() {
        return outotherreferno;
    }

    public String getOutpurpose() {
        return outpurpose;
    }

    public void setOutpurpose(String outpurpose) {
        this.outpurpose = outpurpose;
    }

    public String getOutsharecode() {
        return outsharecode;
    }

    public void setOutsharecode(String outsharecode) {
        this.outsharecode = outsharecode;
    }

    public void setOverunit(BigDecimal overunit) {
        this.overunit = overunit;
    }

    public void setPconfirmflag(String pconfirmflag) {
        this.pconfirmflag = pconfirmflag;
    }

    public void setPeditflag(String peditflag) {
        this.peditflag = peditflag;
    }

    public Date getPpostdate() {
        return ppostdate;
    }

    public void setPpostdate(Date ppostdate) {
        this.ppostdate = ppostdate;
    }

    public void setPpostflag(String ppostflag) {
        this.ppostflag = ppostflag;
    }

    public void setPrintflag(String printflag) {
        this.printflag = printflag;
    }

    public Date getRedeemdate() {
        return redeemdate;
    }

    public void setRedeemdate(Date redeemdate) {
        this.redeemdate = redeemdate;
    }

    public String getRedeemno() {
        return redeemno;
    }

    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public void setReferid(String referid) {
        this.referid = referid;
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

    /**
     * remainmethod is held as plain text; nothing here restricts it to a set of values.
     */
    public String getRemainmethod() {
        return remainmethod;
    }

    public void setRemainmethod(String remainmethod) {
        this.remainmethod = remainmethod;
    }

    public void setRemainpostunit(BigDecimal remainpostunit) {
        this.remainpostunit = remainpostunit;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public String getTxtype() {
        return txtype;
    }

    public void setTxtype(String txtype) {
        this.txtype = txtype;
    }

    /**
     * Returns unit as stored. It is not derived from amt or avgprice, and a row whose unit was
     * never set gives null.
     */
    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public void setUnpaidunit(BigDecimal unpaidunit) {
        this.unpaidunit = unpaidunit;
    }

    public String getUserbranch() {
        return userbranch;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getXcloseflag() {
        return xcloseflag;
    }

    public void setXcloseflag(String xcloseflag) {
        this.xcloseflag = xcloseflag;
    }

    /**
     * Returns the held Date reference. A caller that changes it changes the row.
     */
    public Date getXdate() {
        return xdate;
    }

    public void setXdate(Date xdate) {
        this.xdate = xdate;
    }
}
