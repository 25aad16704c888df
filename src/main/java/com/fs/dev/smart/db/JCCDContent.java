/*
 * Holds one row of table jccd as plain fields. getTableName gives the base class the table name,
 * and callers fill the row through the setters. Only calvolmethod and custcode can be read back
 * through this class; every other column has a setter only.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jccd. */
public class JCCDContent extends TableContent {
    /**
     * Each String starts as null and is stored exactly as its setter receives it, with no trimming
     * or checks.
     */
    private String account;
    private String calcustmethod;
    private String calratemethod;
    private String calvolmethod;
    /**
     * The volumes, rates and amounts are BigDecimal, so a rate such as 0.0015 keeps its exact
     * decimal digits instead of drifting as a double would.
     */
    private BigDecimal calvolume;
    private BigDecimal commamt;
    private BigDecimal commfromvol;
    private BigDecimal commrate;
    private BigDecimal commtovol;
    private String custacct;
    private String custcode;
    private BigDecimal minperday;
    private BigDecimal minperord;
    /**
     * This is a primitive int, so an order number that was never set reads as 0, never as null.
     */
    private int orderno;
    private String packagetype;
    /**
     * java.sql.Date is the JDBC type for a DATE column, so the trade day carries no time of day.
     */
    private Date tradedate;
    private BigDecimal tradevolume;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String xchgmkt;

    /**
     * Returns the fixed name of the table that this row maps to.
     */
    @Override
    public String getTableName() {
        return "jccd";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCalcustmethod(String calcustmethod) {
        this.calcustmethod = calcustmethod;
    }

    public void setCalratemethod(String calratemethod) {
        this.calratemethod = calratemethod;
    }

    public String getCalvolmethod() {
        return calvolmethod;
    }

    public void setCalvolmethod(String calvolmethod) {
        this.calvolmethod = calvolmethod;
    }

    public void setCalvolume(BigDecimal calvolume) {
        this.calvolume = calvolume;
    }

    public void setCommamt(BigDecimal commamt) {
        this.commamt = commamt;
    }

    public void setCommfromvol(BigDecimal commfromvol) {
        this.commfromvol = commfromvol;
    }

    public void setCommrate(BigDecimal commrate) {
        this.commrate = commrate;
    }

    public void setCommtovol(BigDecimal commtovol) {
        this.commtovol = commtovol;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    /**
     * This is one of only two getters in the class, so a caller that fills the row can read back
     * the customer code but not most other columns.
     */
    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public void setMinperday(BigDecimal minperday) {
        this.minperday = minperday;
    }

    public void setMinperord(BigDecimal minperord) {
        this.minperord = minperord;
    }

    /**
     * There is no range check, so zero or negative order numbers are stored as given.
     */
    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public void setPackagetype(String packagetype) {
        this.packagetype = packagetype;
    }

    public void setTradedate(Date tradedate) {
        this.tradedate = tradedate;
    }

    public void setTradevolume(BigDecimal tradevolume) {
        this.tradevolume = tradevolume;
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

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
