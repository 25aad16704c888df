/*
 * Carries one record for the jmi table, the name getTableName returns. It holds account, custacct
 * and custcode strings, two reference type-date-number groups, and intamt, intday, intrate,
 * intfromdate and inttodate, plus BigDecimal amounts. Every field has a setter and most have
 * getters. The accessors only read or write one field with no calculation, so values such as
 * intamt, intday and the two dates are stored as given and never recomputed from each other here.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jmi. */
public class JMIContent extends TableContent {
    private String account;
    private BigDecimal amt;
    private String custacct;
    private String custcode;
    private BigDecimal intamt;
    /**
     * intday is an int, so it defaults to 0 and cannot be null; nothing in this class ties it to
     * intfromdate and inttodate.
     */
    private int intday;
    private Date intfromdate;
    private BigDecimal intrate;
    private Date inttodate;
    /**
     * The mat fields form a second reference alongside refdate, refno, reftype and seqno, held in
     * the same type, date, number and sequence shape.
     */
    private Date matrefdate;
    private String matrefno;
    private String matreftype;
    private int matseqno;
    /**
     * paidamt and amt are separate BigDecimal values that this class neither subtracts nor
     * compares, and BigDecimal.equals would treat 5.0 and 5.00 as unequal.
     */
    private BigDecimal paidamt;
    private BigDecimal price;
    private Date refdate;
    private String refno;
    private String reftype;
    private int seqno;
    private String sharecode;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    private BigDecimal unit;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jmi";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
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

    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public int getIntday() {
        return intday;
    }

    /**
     * Stores the given int directly; a negative or zero day count is accepted because no range is
     * checked.
     */
    public void setIntday(int intday) {
        this.intday = intday;
    }

    public Date getIntfromdate() {
        return intfromdate;
    }

    public void setIntfromdate(Date intfromdate) {
        this.intfromdate = intfromdate;
    }

    public void setIntrate(BigDecimal intrate) {
        this.intrate = intrate;
    }

    public Date getInttodate() {
        return inttodate;
    }

    public void setInttodate(Date inttodate) {
        this.inttodate = inttodate;
    }

    public Date getMatrefdate() {
        return matrefdate;
    }

    /**
     * Keeps the caller's java.sql.Date instance rather than a copy, so mutating that object
     * afterwards also changes this row.
     */
    public void setMatrefdate(Date matrefdate) {
        this.matrefdate = matrefdate;
    }

    public String getMatrefno() {
        return matrefno;
    }

    public void setMatrefno(String matrefno) {
        this.matrefno = matrefno;
    }

    public String getMatreftype() {
        return matreftype;
    }

    public void setMatreftype(String matreftype) {
        this.matreftype = matreftype;
    }

    public int getMatseqno() {
        return matseqno;
    }

    public void setMatseqno(int matseqno) {
        this.matseqno = matseqno;
    }

    public BigDecimal getPaidamt() {
        return paidamt;
    }

    public void setPaidamt(BigDecimal paidamt) {
        this.paidamt = paidamt;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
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

    public int getSeqno() {
        return seqno;
    }

    /**
     * seqno has no range check; 0 is both its default and a value that can be stored.
     */
    public void setSeqno(int seqno) {
        this.seqno = seqno;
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

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
