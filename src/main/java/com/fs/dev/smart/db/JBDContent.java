/*
 * Holds one jbd row in twenty-two fields. Every field has a setter, but only orderseqno,
 * suborderno, postconfirmdate and unit have getters, so those four are all a caller can read back
 * from an object of this class. The other eighteen go in through setters only.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/** A row of table jbd. */
public class JBDContent extends TableContent {
    private int confirmno;
    private String confirmstatus;
    /**
     * confirmtime is a java.sql.Time, a time of day only; the day sits in the separate
     * postconfirmdate, and nothing joins the two.
     */
    private Time confirmtime;
    private String contrabrokerno;
    /**
     * contrapcflag and pcflag are two separate strings, with no check tying one to the other.
     */
    private String contrapcflag;
    private String dd;
    /**
     * orderseqno and suborderno are ints that read 0 when not set. suborderno has the same name in
     * JBOContent, JBOAContent, JBDAContent and JBOSContent, and orderseqno in JBOContent.
     */
    private int orderseqno;
    private String pcflag;
    private Date postconfirmdate;
    /**
     * price and unit are BigDecimal and stored as given; no amount is derived from them here.
     */
    private BigDecimal price;
    private String putthrough;
    private String shortsale;
    private int suborderno;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private BigDecimal unit;
    private String updflag;
    private String userbranch;
    private String userid;
    private String userteamid;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jbd";
    }

    public void setConfirmno(int confirmno) {
        this.confirmno = confirmno;
    }

    public void setConfirmstatus(String confirmstatus) {
        this.confirmstatus = confirmstatus;
    }

    public void setConfirmtime(Time confirmtime) {
        this.confirmtime = confirmtime;
    }

    public void setContrabrokerno(String contrabrokerno) {
        this.contrabrokerno = contrabrokerno;
    }

    public void setContrapcflag(String contrapcflag) {
        this.contrapcflag = contrapcflag;
    }

    public void setDd(String dd) {
        this.dd = dd;
    }

    /**
     * Returns 0 when setOrderseqno was never called.
     */
    public int getOrderseqno() {
        return orderseqno;
    }

    public void setOrderseqno(int orderseqno) {
        this.orderseqno = orderseqno;
    }

    public void setPcflag(String pcflag) {
        this.pcflag = pcflag;
    }

    public Date getPostconfirmdate() {
        return postconfirmdate;
    }

    public void setPostconfirmdate(Date postconfirmdate) {
        this.postconfirmdate = postconfirmdate;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPutthrough(String putthrough) {
        this.putthrough = putthrough;
    }

    public void setShortsale(String shortsale) {
        this.shortsale = shortsale;
    }

    public int getSuborderno() {
        return suborderno;
    }

    public void setSuborderno(int suborderno) {
        this.suborderno = suborderno;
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

    /**
     * May return null, since unit is an object field with no default.
     */
    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public void setUpdflag(String updflag) {
        this.updflag = updflag;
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
