/*
 * Holds one row of table mcredit in 21 private fields, each with a setter; only amt, bankcode,
 * refdate, refno and reftype also have getters. getTableName gives the table name. Amounts and
 * balances are BigDecimal, the dates are java.sql.Date and edittime is a java.sql.Time, so the
 * moment of an edit is split across two columns.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table mcredit. */
public class MCREDITContent extends TableContent {
    /**
     * account stands alone here. Unlike mar and mcq, this row carries no custacct or custcode.
     */
    private String account;
    /**
     * amt, availbalance, cashbalance and lockamt are BigDecimal, exact and null until set. Nothing
     * in this class derives one from another.
     */
    private BigDecimal amt;
    private BigDecimal availbalance;
    /**
     * The single bank group has no b or c prefix, unlike the two groups in mar and mcq.
     */
    private String bankaccno;
    private String bankbranchcode;
    private String bankcode;
    private BigDecimal cashbalance;
    private Date duedate;
    /**
     * editdate keeps only the date and edittime only the time of day, so both have to be set to
     * record when the row was edited.
     */
    private Date editdate;
    private Time edittime;
    private BigDecimal lockamt;
    private String msgcode;
    private Date postdate;
    /**
     * refdate, refno and reftype are among the five columns with getters, so a caller can read
     * back the row's reference.
     */
    private Date refdate;
    private String refer;
    private String refno;
    private String reftype;
    private String statusflag;
    private Date tradedate;
    private String transtype;
    private String updflag;

    /**
     * Gives the table name mcredit for the fields below.
     */
    @Override
    public String getTableName() {
        return "mcredit";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Returns null if amt was never set.
     */
    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setAvailbalance(BigDecimal availbalance) {
        this.availbalance = availbalance;
    }

    public void setBankaccno(String bankaccno) {
        this.bankaccno = bankaccno;
    }

    public void setBankbranchcode(String bankbranchcode) {
        this.bankbranchcode = bankbranchcode;
    }

    public String getBankcode() {
        return bankcode;
    }

    public void setBankcode(String bankcode) {
        this.bankcode = bankcode;
    }

    public void setCashbalance(BigDecimal cashbalance) {
        this.cashbalance = cashbalance;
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

    public void setLockamt(BigDecimal lockamt) {
        this.lockamt = lockamt;
    }

    public void setMsgcode(String msgcode) {
        this.msgcode = msgcode;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public void setRefer(String refer) {
        this.refer = refer;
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

    public void setStatusflag(String statusflag) {
        this.statusflag = statusflag;
    }

    public void setTradedate(Date tradedate) {
        this.tradedate = tradedate;
    }

    public void setTranstype(String transtype) {
        this.transtype = transtype;
    }

    public void setUpdflag(String updflag) {
        this.updflag = updflag;
    }
}
