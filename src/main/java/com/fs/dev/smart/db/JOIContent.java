/*
 * Carries one record for the joi table, the name getTableName returns. It has three reference
 * groups (plain, cd and rp), a fromdate and todate span, intamt, intrate, intdays and
 * principleamt. Accessors only store or return single fields. Nothing here computes intamt from
 * principleamt, intrate or intdays, so any agreement between them is left to the code that sets
 * them.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table joi. */
public class JOIContent extends TableContent {
    private String account;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String custacct;
    private String custcode;
    private Date fromdate;
    private BigDecimal intamt;
    /**
     * Unlike the int seqno, intdays is an Integer, so it can be null, and unboxing a null intdays
     * into an int throws NullPointerException.
     */
    private Integer intdays;
    private BigDecimal intrate;
    /**
     * BigDecimal amounts compare by value only through compareTo, because equals also checks
     * scale, so 100.0 and 100.00 differ.
     */
    private BigDecimal principleamt;
    private Date refdate;
    private String refno;
    private String reftype;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    /**
     * seqno is a primitive int that starts at 0, so an unset value reads as 0 rather than null.
     */
    private int seqno;
    private Date todate;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;

    @Override
    public String getTableName() {
        return "joi";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public Date getFromdate() {
        return fromdate;
    }

    /**
     * The Date object is stored as passed, not copied, so a caller that later mutates it also
     * changes fromdate here; no check orders fromdate before todate.
     */
    public void setFromdate(Date fromdate) {
        this.fromdate = fromdate;
    }

    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public Integer getIntdays() {
        return intdays;
    }

    /**
     * Accepts null and stores it unchanged, after which getIntdays returns null rather than 0.
     */
    public void setIntdays(Integer intdays) {
        this.intdays = intdays;
    }

    public BigDecimal getIntrate() {
        return intrate;
    }

    public void setIntrate(BigDecimal intrate) {
        this.intrate = intrate;
    }

    public BigDecimal getPrincipleamt() {
        return principleamt;
    }

    public void setPrincipleamt(BigDecimal principleamt) {
        this.principleamt = principleamt;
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

    public void setRprefdate(Date rprefdate) {
        this.rprefdate = rprefdate;
    }

    public void setRprefno(String rprefno) {
        this.rprefno = rprefno;
    }

    public void setRpreftype(String rpreftype) {
        this.rpreftype = rpreftype;
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public Date getTodate() {
        return todate;
    }

    public void setTodate(Date todate) {
        this.todate = todate;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }
}
