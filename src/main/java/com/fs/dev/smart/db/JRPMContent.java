/*
 * Holds one row of table jrpm as a mutable bean: each column has a private field, and getTableName
 * reports the table the row belongs to. The accessors store and return values exactly as given,
 * with no checks or conversions, so nulls pass straight through. getRPRefer is the one derived
 * value; it joins the three rp reference columns into one text.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jrpm. */
public class JRPMContent extends TableContent {
    /**
     * Every field here starts as null until a setter runs, including the BigDecimal, Date and Time
     * ones; no accessor replaces null with a default.
     */
    private String account;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String custacct;
    private String custcode;
    private String custtype;
    /**
     * Date and Time objects are mutable, and the setters keep the caller's reference. If the
     * caller later changes that object through setTime, the value held by this row changes too.
     */
    private Date duepostdate;
    private String duepostflag;
    private Date editdate;
    private Time edittime;
    private Date effdate;
    /**
     * payamt is a BigDecimal, and equals also compares scale: 10.0 and 10.00 are unequal under
     * equals but equal under compareTo.
     */
    private BigDecimal payamt;
    private String printflag;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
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
     * Returns the constant jrpm, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jrpm";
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

    public Date getDuepostdate() {
        return duepostdate;
    }

    public void setDuepostdate(Date duepostdate) {
        this.duepostdate = duepostdate;
    }

    public void setDuepostflag(String duepostflag) {
        this.duepostflag = duepostflag;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    /**
     * Returns the Date object the row holds, not a copy, so a caller that changes it through
     * setTime alters the row.
     */
    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    /**
     * Returns the stored BigDecimal, which is null if never set. BigDecimal is immutable, so a
     * caller cannot change the row through this value, unlike the Dates returned by getters such
     * as getEffdate.
     */
    public BigDecimal getPayamt() {
        return payamt;
    }

    public void setPayamt(BigDecimal payamt) {
        this.payamt = payamt;
    }

    public String getPrintflag() {
        return printflag;
    }

    public void setPrintflag(String printflag) {
        this.printflag = printflag;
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

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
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

    /** The RP refer as the messages show it: type-date-no. */
    public String getRPRefer() {
        // Concatenation turns any null part into the text null and formats the date through
        // java.sql.Date.toString as yyyy-mm-dd. For example, type RP and number A1 give
        // RP-yyyy-mm-dd-A1, which has four hyphens, so splitting on hyphens does not recover the
        // three parts. A null date gives RP-null-A1.
        return rpreftype + "-" + rprefdate + "-" + rprefno;
    }
}
