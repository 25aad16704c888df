/*
 * Holds one row of table jtrc. Its columns cover order identity (orderno, orderseqno,
 * brokerorderno, ordertime), confirmation (confirmno, confirmtime), price and unit values,
 * commission, duty and vat amounts, and account, customer and share fields. The accessors only
 * store and return values; nothing derives amt from price and unit or checks any field.
 * getTableName names the table.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jtrc. */
public class JTRCContent extends TableContent {
    private String account;
    private BigDecimal amt;
    private String brokerno;
    /**
     * brokerorderno, dueday, orderno and orderseqno are primitive int. They read 0 until set, and
     * no value of theirs can mark a missing column.
     */
    private int brokerorderno;
    private String buysellsorter;
    /**
     * commbroker, commrate, commsub, dutybroker, dutycust, vatbroker and vatsub are kept
     * independently; nothing here computes one from another or from amt.
     */
    private BigDecimal commbroker;
    private BigDecimal commrate;
    private BigDecimal commsub;
    /**
     * confirmno and groupno are BigDecimal rather than int like orderno, so they start null rather
     * than 0. Also, equals tells 5 from 5.0, while compareTo treats them as equal.
     */
    private BigDecimal confirmno;
    /**
     * confirmtime and ordertime are java.sql.Time objects stored by reference, so a Time changed
     * later through setTime changes the row too.
     */
    private Time confirmtime;
    private String contrabroker;
    private String custacct;
    private String custcode;
    private String directmatch;
    private int dueday;
    private BigDecimal dutybroker;
    private BigDecimal dutycust;
    private BigDecimal groupno;
    /**
     * multiplier, price, realprice and unit are separate fields that no method combines, so amt
     * holds only what setAmt was given.
     */
    private BigDecimal multiplier;
    private BigDecimal openunit;
    private int orderno;
    private int orderseqno;
    private Time ordertime;
    private BigDecimal price;
    private String purpose;
    private BigDecimal realprice;
    private Date refdate;
    private String refgrpflag;
    private String refno;
    private String reftype;
    private String remainmethod;
    private String servicetype;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private BigDecimal unit;
    private String userbranch;
    private String userid;
    private String userteamid;
    private BigDecimal vatbroker;
    private BigDecimal vatsub;
    private String xchgmkt;

    /**
     * Returns the constant jtrc, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jtrc";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setBrokerno(String brokerno) {
        this.brokerno = brokerno;
    }

    public void setBrokerorderno(int brokerorderno) {
        this.brokerorderno = brokerorderno;
    }

    public void setBuysellsorter(String buysellsorter) {
        this.buysellsorter = buysellsorter;
    }

    public void setCommbroker(BigDecimal commbroker) {
        this.commbroker = commbroker;
    }

    public void setCommrate(BigDecimal commrate) {
        this.commrate = commrate;
    }

    public void setCommsub(BigDecimal commsub) {
        this.commsub = commsub;
    }

    public BigDecimal getConfirmno() {
        return confirmno;
    }

    public void setConfirmno(BigDecimal confirmno) {
        this.confirmno = confirmno;
    }

    public Time getConfirmtime() {
        return confirmtime;
    }

    public void setConfirmtime(Time confirmtime) {
        this.confirmtime = confirmtime;
    }

    public void setContrabroker(String contrabroker) {
        this.contrabroker = contrabroker;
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

    public void setDirectmatch(String directmatch) {
        this.directmatch = directmatch;
    }

    public void setDueday(int dueday) {
        this.dueday = dueday;
    }

    public BigDecimal getDutybroker() {
        return dutybroker;
    }

    public void setDutybroker(BigDecimal dutybroker) {
        this.dutybroker = dutybroker;
    }

    public BigDecimal getDutycust() {
        return dutycust;
    }

    public void setDutycust(BigDecimal dutycust) {
        this.dutycust = dutycust;
    }

    public BigDecimal getGroupno() {
        return groupno;
    }

    public void setGroupno(BigDecimal groupno) {
        this.groupno = groupno;
    }

    public BigDecimal getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(BigDecimal multiplier) {
        this.multiplier = multiplier;
    }

    public void setOpenunit(BigDecimal openunit) {
        this.openunit = openunit;
    }

    public int getOrderno() {
        return orderno;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public int getOrderseqno() {
        return orderseqno;
    }

    public void setOrderseqno(int orderseqno) {
        this.orderseqno = orderseqno;
    }

    public Time getOrdertime() {
        return ordertime;
    }

    public void setOrdertime(Time ordertime) {
        this.ordertime = ordertime;
    }

    /**
     * Returns the stored BigDecimal, which can be null. Because BigDecimal is immutable, a caller
     * cannot alter the row through this value.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setRealprice(BigDecimal realprice) {
        this.realprice = realprice;
    }

    /**
     * Returns the held Date itself, not a copy, so changes made through setTime reach the row.
     */
    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public void setRefgrpflag(String refgrpflag) {
        this.refgrpflag = refgrpflag;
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

    public void setRemainmethod(String remainmethod) {
        this.remainmethod = remainmethod;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    /**
     * Returns the sharecode text as stored; no trimming or case change is applied to it.
     */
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

    public String getTrxteamid() {
        return trxteamid;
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

    public void setVatbroker(BigDecimal vatbroker) {
        this.vatbroker = vatbroker;
    }

    public void setVatsub(BigDecimal vatsub) {
        this.vatsub = vatsub;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
