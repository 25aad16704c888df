/*
 * Holds one row of the jtr table as plain fields in a TableContent subclass, and getTableName
 * names that table. Values go in through setters and come out through getters. Fields that have
 * only a getter have no way in through this class. No method reads or changes any other field, so
 * calls can come in any order.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jtr. */
public class JTRContent extends TableContent {
    private String account;
    private BigDecimal amt;
    private BigDecimal commbroker;
    private BigDecimal commsub;
    private String custacct;
    private String custcode;
    private String directmatch;
    /**
     * dueday is an int, unlike the BigDecimal amount columns, so it starts at 0 rather than null.
     * An unset dueday reads the same as a stored zero.
     */
    private int dueday;
    private BigDecimal dutybroker;
    private BigDecimal dutycust;
    private BigDecimal groupno;
    /**
     * orderno and orderseqno are ints that default to 0, so code reading them through this object
     * cannot tell an unassigned order number from a zero.
     */
    private int orderno;
    private int orderseqno;
    private BigDecimal price;
    private String purpose;
    private Date refdate;
    private String refgrpflag;
    private String refno;
    private String reftype;
    private String remainmethod;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private BigDecimal unit;
    private BigDecimal vatbroker;
    private BigDecimal vatsub;
    private String xchgmkt;
    /** Columns that SBTP010S4 copies over from jtrc and that the commission and stock posts read by SQL. */
    private BigDecimal commrate;
    /**
     * None of commrate, multiplier, realprice or servicetype has a getter or setter in this class,
     * so no method here reads or writes them.
     */
    private BigDecimal multiplier;
    private BigDecimal realprice;
    private String servicetype;

    @Override
    public String getTableName() {
        return "jtr";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * amt, like commbroker, commsub and the other getter-only columns, has no setter here. It
     * reads null until it is filled by something other than this class's methods.
     */
    public BigDecimal getAmt() {
        return amt;
    }

    public BigDecimal getCommbroker() {
        return commbroker;
    }

    public BigDecimal getCommsub() {
        return commsub;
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

    public String getDirectmatch() {
        return directmatch;
    }

    public int getDueday() {
        return dueday;
    }

    /**
     * dutybroker is the one field with a setter but no getter. A value set here cannot be read
     * back through any method of this class.
     */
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

    public int getOrderno() {
        return orderno;
    }

    /**
     * No range is checked, so a negative or zero order number is stored unchanged.
     */
    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public int getOrderseqno() {
        return orderseqno;
    }

    public void setOrderseqno(int orderseqno) {
        this.orderseqno = orderseqno;
    }

    /**
     * BigDecimal is immutable, so a caller holding the returned price cannot change the row's
     * value through it.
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

    public Date getRefdate() {
        return refdate;
    }

    public String getRefgrpflag() {
        return refgrpflag;
    }

    public String getRefno() {
        return refno;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public String getRemainmethod() {
        return remainmethod;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getTrxbranch() {
        return trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public String getTrxteamid() {
        return trxteamid;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public BigDecimal getVatbroker() {
        return vatbroker;
    }

    public BigDecimal getVatsub() {
        return vatsub;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
