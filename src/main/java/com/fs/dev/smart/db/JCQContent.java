/*
 * Holds one row of table jcq as one plain field per column, with setters for all columns and
 * getters for most. A four-argument insert hands off to the one-argument insert. Values pass
 * through unchanged, so each column holds exactly what a caller last set, or null, or 0 for
 * retrycur. Four refer groups share the same shape of type, date and number: cd, payin, rp and rr.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/** A row of table jcq. */
public class JCQContent extends TableContent {
    private String account;
    /**
     * There are two sets of bank details, the b group and the c group. Each is a bank code, a
     * branch code and an account number, stored as separate Strings with no check between them.
     */
    private String bbankaccno;
    private String bbankbranchcode;
    private String bbankcode;
    private String cbankaccno;
    private String cbankbranchcode;
    private String cbankcode;
    /**
     * The cd refer columns here match those of the jcdm and jcdd rows in name and type: type as
     * String, date as java.sql.Date and number as String.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String clearbankcode;
    /**
     * Dates are java.sql.Date, the JDBC type for a DATE column, and carry no time of day. The edit
     * time is kept separately in edittime as java.sql.Time.
     */
    private Date clearingdate;
    private String custacct;
    private String custcode;
    private String custtype;
    private Date editdate;
    private Time edittime;
    private Date effdate;
    /**
     * failcond, the payin refer, custtype, editdate, retrycur, sxrdate, sxrsharecode, userbranch
     * and userid have setters but no getters here. This class can store them but cannot hand them
     * back.
     */
    private String failcond;
    private Date payinrefdate;
    private String payinrefno;
    private String payinreftype;
    private String paytype;
    private Date postdate;
    private String postflag;
    /**
     * retrycur is a primitive int, so it reads as 0 when never set, and its setter enforces no
     * upper bound.
     */
    private int retrycur;
    private Date returndate;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    /**
     * The rp and rr refers each have full getters and setters, unlike the payin refer, so they can
     * be read back through this class.
     */
    private Date rrrefdate;
    private String rrrefno;
    private String rrreftype;
    private Date settledate;
    private Date sxrdate;
    private String sxrsharecode;
    /**
     * totalamt and useamt are independent BigDecimal columns, and neither is derived from the
     * other.
     */
    private BigDecimal totalamt;
    /**
     * transactionno is kept as a String, so any leading zeros or letters survive exactly as given.
     */
    private String transactionno;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private BigDecimal useamt;
    private String userbranch;
    private String userid;

    /**
     * Returns the fixed table name to the base class.
     */
    @Override
    public String getTableName() {
        return "jcq";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBbankaccno() {
        return bbankaccno;
    }

    public void setBbankaccno(String bbankaccno) {
        this.bbankaccno = bbankaccno;
    }

    public String getBbankbranchcode() {
        return bbankbranchcode;
    }

    public void setBbankbranchcode(String bbankbranchcode) {
        this.bbankbranchcode = bbankbranchcode;
    }

    public String getBbankcode() {
        return bbankcode;
    }

    public void setBbankcode(String bbankcode) {
        this.bbankcode = bbankcode;
    }

    public String getCbankaccno() {
        return cbankaccno;
    }

    public void setCbankaccno(String cbankaccno) {
        this.cbankaccno = cbankaccno;
    }

    public String getCbankbranchcode() {
        return cbankbranchcode;
    }

    public void setCbankbranchcode(String cbankbranchcode) {
        this.cbankbranchcode = cbankbranchcode;
    }

    public String getCbankcode() {
        return cbankcode;
    }

    public void setCbankcode(String cbankcode) {
        this.cbankcode = cbankcode;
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

    public String getClearbankcode() {
        return clearbankcode;
    }

    public void setClearbankcode(String clearbankcode) {
        this.clearbankcode = clearbankcode;
    }

    public Date getClearingdate() {
        return clearingdate;
    }

    public void setClearingdate(Date clearingdate) {
        this.clearingdate = clearingdate;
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

    public void setCusttype(String custtype) {
        this.custtype = custtype;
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

    /**
     * Returns the stored Date object itself. java.sql.Date is mutable, so changing the returned
     * object changes this row.
     */
    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public void setFailcond(String failcond) {
        this.failcond = failcond;
    }

    public void setPayinrefdate(Date payinrefdate) {
        this.payinrefdate = payinrefdate;
    }

    public void setPayinrefno(String payinrefno) {
        this.payinrefno = payinrefno;
    }

    public void setPayinreftype(String payinreftype) {
        this.payinreftype = payinreftype;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public String getPostflag() {
        return postflag;
    }

    public void setPostflag(String postflag) {
        this.postflag = postflag;
    }

    /**
     * There is no range check, so negative values are stored as given.
     */
    public void setRetrycur(int retrycur) {
        this.retrycur = retrycur;
    }

    public Date getReturndate() {
        return returndate;
    }

    public void setReturndate(Date returndate) {
        this.returndate = returndate;
    }

    public Date getRprefdate() {
        return rprefdate;
    }

    public void setRprefdate(Date rprefdate) {
        this.rprefdate = rprefdate;
    }

    public String getRprefno() {
        return rprefno;
    }

    public void setRprefno(String rprefno) {
        this.rprefno = rprefno;
    }

    public String getRpreftype() {
        return rpreftype;
    }

    public void setRpreftype(String rpreftype) {
        this.rpreftype = rpreftype;
    }

    public Date getRrrefdate() {
        return rrrefdate;
    }

    public void setRrrefdate(Date rrrefdate) {
        this.rrrefdate = rrrefdate;
    }

    public String getRrrefno() {
        return rrrefno;
    }

    public void setRrrefno(String rrrefno) {
        this.rrrefno = rrrefno;
    }

    public String getRrreftype() {
        return rrreftype;
    }

    public void setRrreftype(String rrreftype) {
        this.rrreftype = rrreftype;
    }

    public Date getSettledate() {
        return settledate;
    }

    public void setSettledate(Date settledate) {
        this.settledate = settledate;
    }

    public void setSxrdate(Date sxrdate) {
        this.sxrdate = sxrdate;
    }

    public void setSxrsharecode(String sxrsharecode) {
        this.sxrsharecode = sxrsharecode;
    }

    public BigDecimal getTotalamt() {
        return totalamt;
    }

    public void setTotalamt(BigDecimal totalamt) {
        this.totalamt = totalamt;
    }

    public String getTransactionno() {
        return transactionno;
    }

    public void setTransactionno(String transactionno) {
        this.transactionno = transactionno;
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

    public BigDecimal getUseamt() {
        return useamt;
    }

    public void setUseamt(BigDecimal useamt) {
        this.useamt = useamt;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * The insert that the cheque posts call with the reference connection and two more values;
     * every caller passes null for the last two, so the row goes in as {@link #insert(Connection)}.
     */
    public int insert(Connection conn, Connection refconn, Object value1, Object value2) throws SQLException {
        // refconn, value1 and value2 are not read here. The row, the connection and any
        // SQLException all come from insert(conn), and the int returned by that call is passed
        // back unchanged.
        return insert(conn);
    }
}
