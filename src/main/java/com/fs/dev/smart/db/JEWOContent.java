/*
 * Carries one record for the jewo table, the name getTableName returns, as private fields of
 * strings, ints, BigDecimal quantities and java.sql Date and Time values. Callers fill it through
 * setters. sharecode is the only field that also has a getter, so it is the one value this class
 * hands back out. Each setter stores its argument as given, without validation or copying.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jewo. */
public class JEWOContent extends TableContent {
    private String account;
    private String brokerno;
    /**
     * The int fields brokerorderno, dueday, orderno and orderseqno start at 0 and cannot hold
     * null, so 0 cannot be told apart from unset.
     */
    private int brokerorderno;
    private BigDecimal confirmunit;
    private String custacct;
    private String custcode;
    private int dueday;
    /**
     * editdate carries only a date as java.sql.Date and edittime only a time of day as
     * java.sql.Time, so the two are kept as separate values.
     */
    private Date editdate;
    private Time edittime;
    /**
     * BigDecimal values keep their scale, so equals treats 2.0 and 2.00 as different; use
     * compareTo to compare quantities or prices numerically.
     */
    private BigDecimal multiplier;
    private BigDecimal openunit;
    private Date orderdate;
    private int orderno;
    private int orderseqno;
    private Time ordertime;
    private BigDecimal price;
    private String putthrough;
    private String servicetype;
    private String settleflag;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private String userbranch;
    private String userid;
    private String userteamid;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jewo";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBrokerno(String brokerno) {
        this.brokerno = brokerno;
    }

    public void setBrokerorderno(int brokerorderno) {
        this.brokerorderno = brokerorderno;
    }

    public void setConfirmunit(BigDecimal confirmunit) {
        this.confirmunit = confirmunit;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public void setDueday(int dueday) {
        this.dueday = dueday;
    }

    public void setEditdate(Date editdate) {
        this.editdate = editdate;
    }

    /**
     * Stores the caller's Time object itself, and java.sql.Time is mutable, so later changes to
     * that object show through this field.
     */
    public void setEdittime(Time edittime) {
        this.edittime = edittime;
    }

    public void setMultiplier(BigDecimal multiplier) {
        this.multiplier = multiplier;
    }

    public void setOpenunit(BigDecimal openunit) {
        this.openunit = openunit;
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public void setOrderseqno(int orderseqno) {
        this.orderseqno = orderseqno;
    }

    public void setOrdertime(Time ordertime) {
        this.ordertime = ordertime;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPutthrough(String putthrough) {
        this.putthrough = putthrough;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    public void setSettleflag(String settleflag) {
        this.settleflag = settleflag;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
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

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUserteamid(String userteamid) {
        this.userteamid = userteamid;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
