/*
 * Holds one jbo order row in thirty-two fields, every one with a setter. Twenty-eight also have
 * getters; appruserid, entrytrader, life and updflag are write-only, so a caller cannot read them
 * back through this class. No method checks a value or derives one field from another, so each
 * field holds what its setter was last given, or null or 0 if it was never set.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jbo. */
public class JBOContent extends TableContent {
    /**
     * account, custacct and custcode are three independent strings; setting one does not change
     * the others.
     */
    private String account;
    private String appruserid;
    private String brokerno;
    /**
     * brokerorderno, dueday, orderseqno and suborderno are ints, so an unset value reads as 0, not
     * null, and cannot be told apart from a real zero.
     */
    private int brokerorderno;
    private String chguserid;
    /**
     * condition and life are free strings; only condition has a getter.
     */
    private String condition;
    /**
     * confirmunit and openunit are kept apart; nothing here ties their sum to an order size or
     * lowers openunit when confirmunit grows.
     */
    private BigDecimal confirmunit;
    private String custacct;
    private String custcode;
    private int dueday;
    private String entrytrader;
    private String life;
    private BigDecimal openunit;
    /**
     * orderdate holds the day and ordertime, a java.sql.Time, the time of day; the two are set and
     * read separately.
     */
    private Date orderdate;
    private int orderseqno;
    private String orderstatus;
    private Time ordertime;
    private BigDecimal price;
    /**
     * putthrough and shortsale also appear on JBDContent under the same names, but there they have
     * setters only.
     */
    private String putthrough;
    private String servicetype;
    private String sharecode;
    private String shortsale;
    /**
     * side is an unchecked string, and this class does not restrict it to any set of values.
     */
    private String side;
    private int suborderno;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private String updflag;
    private String userbranch;
    private String userid;
    private String userteamid;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jbo";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Write-only: appruserid has no getter.
     */
    public void setAppruserid(String appruserid) {
        this.appruserid = appruserid;
    }

    public String getBrokerno() {
        return brokerno;
    }

    public void setBrokerno(String brokerno) {
        this.brokerno = brokerno;
    }

    public int getBrokerorderno() {
        return brokerorderno;
    }

    public void setBrokerorderno(int brokerorderno) {
        this.brokerorderno = brokerorderno;
    }

    public String getChguserid() {
        return chguserid;
    }

    public void setChguserid(String chguserid) {
        this.chguserid = chguserid;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public BigDecimal getConfirmunit() {
        return confirmunit;
    }

    public void setConfirmunit(BigDecimal confirmunit) {
        this.confirmunit = confirmunit;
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

    public int getDueday() {
        return dueday;
    }

    public void setDueday(int dueday) {
        this.dueday = dueday;
    }

    /**
     * Write-only, like setLife, setAppruserid and setUpdflag.
     */
    public void setEntrytrader(String entrytrader) {
        this.entrytrader = entrytrader;
    }

    public void setLife(String life) {
        this.life = life;
    }

    public BigDecimal getOpenunit() {
        return openunit;
    }

    public void setOpenunit(BigDecimal openunit) {
        this.openunit = openunit;
    }

    public Date getOrderdate() {
        return orderdate;
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public int getOrderseqno() {
        return orderseqno;
    }

    public void setOrderseqno(int orderseqno) {
        this.orderseqno = orderseqno;
    }

    public String getOrderstatus() {
        return orderstatus;
    }

    public void setOrderstatus(String orderstatus) {
        this.orderstatus = orderstatus;
    }

    public Time getOrdertime() {
        return ordertime;
    }

    public void setOrdertime(Time ordertime) {
        this.ordertime = ordertime;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getPutthrough() {
        return putthrough;
    }

    public void setPutthrough(String putthrough) {
        this.putthrough = putthrough;
    }

    public String getServicetype() {
        return servicetype;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getShortsale() {
        return shortsale;
    }

    public void setShortsale(String shortsale) {
        this.shortsale = shortsale;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public int getSuborderno() {
        return suborderno;
    }

    public void setSuborderno(int suborderno) {
        this.suborderno = suborderno;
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

    public String getTrxteamid() {
        return trxteamid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }

    /**
     * updflag has no getter here or in JBDContent, so it can be set but not read through either
     * class.
     */
    public void setUpdflag(String updflag) {
        this.updflag = updflag;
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

    public String getUserteamid() {
        return userteamid;
    }

    public void setUserteamid(String userteamid) {
        this.userteamid = userteamid;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    /**
     * Stores the market as given; the class does not check it against account or custacct.
     */
    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
