/*
 * Carries one mcsd row as a mutable bean: each column is a private field reached through a getter
 * and setter, or for some fields only a setter, and no method checks, converts or derives a value.
 * getTableName and getKeys override TableContent, so code written against the base type can learn
 * the table name and the eight columns that together identify a row. Setters keep the very object
 * passed in and getters hand it back, so a java.sql.Date changed after it was set shows through
 * the getter. Unset fields read as null, except the int fields, which read as 0.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mcsd. */
public class MCSDContent extends TableContent {
    /**
     * Strings are stored as given, with no trimming, case change or length check. custacct and
     * custcode are the first two key columns in getKeys; account is not a key column.
     */
    private String account;
    /**
     * BigDecimal fields keep the scale they were set with, and BigDecimal.equals counts scale, so
     * 5.0 and 5.00 are unequal under equals even though compareTo returns 0. Compare amounts in
     * this class with compareTo.
     */
    private BigDecimal accumint;
    /**
     * The java.sql.Date fields are mutable objects shared with whoever set them, since no setter
     * makes a copy.
     */
    private Date avgdate;
    private String custacct;
    private String custcode;
    private String direct;
    private Date duedate;
    /**
     * The in* money fields have parallel mat-in, out and mat-out fields of the same type and
     * suffix, for example inamt, matinamt, outamt and matoutamt, or incommbroker, matincommbroker,
     * outcommbroker and matoutcommbroker. Nothing here sums or links them.
     */
    private BigDecimal inamt;
    private BigDecimal inamtmake;
    /**
     * Several fields have a twin with the suffix old: inamtold for inamt, intdayold for intday,
     * margrateold for margrate, paidamtold for paidamt, and matpaidamtold for matpaidamt. No
     * method copies one into the other, so callers must keep them in step.
     */
    private BigDecimal inamtold;
    private BigDecimal incommbroker;
    private BigDecimal incommsub;
    private BigDecimal incost;
    private String incut;
    /**
     * indate is the fifth key column and, being a reference, stays null if never set.
     */
    private Date indate;
    private BigDecimal induty;
    /**
     * inno and inpurpose are the sixth and eighth key columns; like every String here, they are
     * null until set.
     */
    private String inno;
    private String inpurpose;
    private Date inrealdate;
    /**
     * inseqno is the seventh key column and the only primitive one, so it can never be null. If
     * its setter was never called it still reports 0, and that cannot be told apart from a real
     * value of 0.
     */
    private int inseqno;
    /**
     * intday and intdayold are plain ints with no range check, so negative values are stored as
     * given.
     */
    private int intday;
    private int intdayold;
    /**
     * intfromdate and inttodate are independent fields, and neither setter checks that the from
     * date is on or before the to date.
     */
    private Date intfromdate;
    private BigDecimal intold;
    private Date inttodate;
    /**
     * intype is the fourth key column.
     */
    private String intype;
    /**
     * inunit, matunit and outunit are BigDecimal, like the money fields, and are null until set.
     */
    private BigDecimal inunit;
    private BigDecimal invatbroker;
    private BigDecimal invatsub;
    private BigDecimal margrate;
    private BigDecimal margrateold;
    private BigDecimal mataccumint;
    private BigDecimal matamtold;
    private BigDecimal matcost;
    private Date matdate;
    private BigDecimal matinamt;
    private BigDecimal matinamtmake;
    private BigDecimal matincommbroker;
    private BigDecimal matincommsub;
    private BigDecimal matinduty;
    private BigDecimal matinvatbroker;
    private BigDecimal matinvatsub;
    private BigDecimal matoutamt;
    private BigDecimal matoutamtmake;
    private BigDecimal matoutcommbroker;
    private BigDecimal matoutcommsub;
    private BigDecimal matoutduty;
    private BigDecimal matoutvatbroker;
    private BigDecimal matoutvatsub;
    private BigDecimal matpaidamt;
    private BigDecimal matpaidamtold;
    private BigDecimal matunit;
    private BigDecimal outamt;
    private BigDecimal outamtmake;
    private BigDecimal outcommbroker;
    private BigDecimal outcommsub;
    private BigDecimal outcost;
    private String outcut;
    private Date outdate;
    private BigDecimal outduty;
    private String outno;
    private String outpurpose;
    private Date outrealdate;
    /**
     * outseqno has the same type as inseqno but, unlike it, is not listed in getKeys.
     */
    private int outseqno;
    private String outtype;
    private BigDecimal outunit;
    private BigDecimal outvatbroker;
    private BigDecimal outvatsub;
    private BigDecimal paidamt;
    private BigDecimal paidamtold;
    /**
     * sharecode is the third key column, between custcode and intype in the array getKeys returns.
     */
    private String sharecode;
    private Date xrdate;

    @Override
    public String getTableName() {
        // Returns the same lowercase literal on every call, whatever the field values are.
        return "mcsd";
    }

    @Override
    public String[] getKeys() {
        // A fresh array is built on each call, so a caller that edits it does not change what
        // later calls return. The strings match the field names letter for letter, in the order
        // custacct, custcode, sharecode, intype, indate, inno, inseqno, inpurpose. Renaming one of
        // those fields, say inseqno, needs the same change in this array.
        return new String[] {"custacct", "custcode", "sharecode", "intype", "indate", "inno", "inseqno", "inpurpose"};
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAccumint() {
        return accumint;
    }

    public void setAccumint(BigDecimal accumint) {
        this.accumint = accumint;
    }

    public Date getAvgdate() {
        return avgdate;
    }

    public void setAvgdate(Date avgdate) {
        this.avgdate = avgdate;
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

    /**
     * setDirect, like setIncut, setInrealdate, setMargrate and setXrdate, has no matching getter
     * in this class. Callers can write these columns through this class but cannot read them back
     * through it.
     */
    public void setDirect(String direct) {
        this.direct = direct;
    }

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    public BigDecimal getInamt() {
        return inamt;
    }

    public void setInamt(BigDecimal inamt) {
        this.inamt = inamt;
    }

    public BigDecimal getInamtmake() {
        return inamtmake;
    }

    public void setInamtmake(BigDecimal inamtmake) {
        this.inamtmake = inamtmake;
    }

    public BigDecimal getInamtold() {
        return inamtold;
    }

    public void setInamtold(BigDecimal inamtold) {
        this.inamtold = inamtold;
    }

    public BigDecimal getIncommbroker() {
        return incommbroker;
    }

    public void setIncommbroker(BigDecimal incommbroker) {
        this.incommbroker = incommbroker;
    }

    public BigDecimal getIncommsub() {
        return incommsub;
    }

    public void setIncommsub(BigDecimal incommsub) {
        this.incommsub = incommsub;
    }

    public BigDecimal getIncost() {
        return incost;
    }

    public void setIncost(BigDecimal incost) {
        this.incost = incost;
    }

    public void setIncut(String incut) {
        this.incut = incut;
    }

    public Date getIndate() {
        return indate;
    }

    /**
     * The Date is stored by reference, so a later setTime on that object also changes what
     * getIndate returns for this key column.
     */
    public void setIndate(Date indate) {
        this.indate = indate;
    }

    public BigDecimal getInduty() {
        return induty;
    }

    public void setInduty(BigDecimal induty) {
        this.induty = induty;
    }

    public String getInno() {
        return inno;
    }

    public void setInno(String inno) {
        this.inno = inno;
    }

    public String getInpurpose() {
        return inpurpose;
    }

    public void setInpurpose(String inpurpose) {
        this.inpurpose = inpurpose;
    }

    public void setInrealdate(Date inrealdate) {
        this.inrealdate = inrealdate;
    }

    public int getInseqno() {
        return inseqno;
    }

    /**
     * Accepts any int, including 0 and negatives, and does no uniqueness check against other rows.
     */
    public void setInseqno(int inseqno) {
        this.inseqno = inseqno;
    }

    public int getIntday() {
        return intday;
    }

    public void setIntday(int intday) {
        this.intday = intday;
    }

    public void setIntdayold(int intdayold) {
        this.intdayold = intdayold;
    }

    public Date getIntfromdate() {
        return intfromdate;
    }

    public void setIntfromdate(Date intfromdate) {
        this.intfromdate = intfromdate;
    }

    public BigDecimal getIntold() {
        return intold;
    }

    public void setIntold(BigDecimal intold) {
        this.intold = intold;
    }

    public Date getInttodate() {
        return inttodate;
    }

    public void setInttodate(Date inttodate) {
        this.inttodate = inttodate;
    }

    public String getIntype() {
        return intype;
    }

    public void setIntype(String intype) {
        this.intype = intype;
    }

    public BigDecimal getInunit() {
        return inunit;
    }

    public void setInunit(BigDecimal inunit) {
        this.inunit = inunit;
    }

    public BigDecimal getInvatbroker() {
        return invatbroker;
    }

    public void setInvatbroker(BigDecimal invatbroker) {
        this.invatbroker = invatbroker;
    }

    public BigDecimal getInvatsub() {
        return invatsub;
    }

    public void setInvatsub(BigDecimal invatsub) {
        this.invatsub = invatsub;
    }

    public void setMargrate(BigDecimal margrate) {
        this.margrate = margrate;
    }

    public void setMargrateold(BigDecimal margrateold) {
        this.margrateold = margrateold;
    }

    public BigDecimal getMataccumint() {
        return mataccumint;
    }

    public void setMataccumint(BigDecimal mataccumint) {
        this.mataccumint = mataccumint;
    }

    public void setMatamtold(BigDecimal matamtold) {
        this.matamtold = matamtold;
    }

    public BigDecimal getMatcost() {
        return matcost;
    }

    public void setMatcost(BigDecimal matcost) {
        this.matcost = matcost;
    }

    public Date getMatdate() {
        return matdate;
    }

    public void setMatdate(Date matdate) {
        this.matdate = matdate;
    }

    public BigDecimal getMatinamt() {
        return matinamt;
    }

    public void setMatinamt(BigDecimal matinamt) {
        this.matinamt = matinamt;
    }

    public BigDecimal getMatinamtmake() {
        return matinamtmake;
    }

    public void setMatinamtmake(BigDecimal matinamtmake) {
        this.matinamtmake = matinamtmake;
    }

    public BigDecimal getMatincommbroker() {
        return matincommbroker;
    }

    public void setMatincommbroker(BigDecimal matincommbroker) {
        this.matincommbroker = matincommbroker;
    }

    public BigDecimal getMatincommsub() {
        return matincommsub;
    }

    public void setMatincommsub(BigDecimal matincommsub) {
        this.matincommsub = matincommsub;
    }

    public BigDecimal getMatinduty() {
        return matinduty;
    }

    public void setMatinduty(BigDecimal matinduty) {
        this.matinduty = matinduty;
    }

    public BigDecimal getMatinvatbroker() {
        return matinvatbroker;
    }

    public void setMatinvatbroker(BigDecimal matinvatbroker) {
        this.matinvatbroker = matinvatbroker;
    }

    public BigDecimal getMatinvatsub() {
        return matinvatsub;
    }

    public void setMatinvatsub(BigDecimal matinvatsub) {
        this.matinvatsub = matinvatsub;
    }

    public BigDecimal getMatoutamt() {
        return matoutamt;
    }

    public void setMatoutamt(BigDecimal matoutamt) {
        this.matoutamt = matoutamt;
    }

    public BigDecimal getMatoutamtmake() {
        return matoutamtmake;
    }

    public void setMatoutamtmake(BigDecimal matoutamtmake) {
        this.matoutamtmake = matoutamtmake;
    }

    public BigDecimal getMatoutcommbroker() {
        return matoutcommbroker;
    }

    public void setMatoutcommbroker(BigDecimal matoutcommbroker) {
        this.matoutcommbroker = matoutcommbroker;
    }

    public BigDecimal getMatoutcommsub() {
        return matoutcommsub;
    }

    public void setMatoutcommsub(BigDecimal matoutcommsub) {
        this.matoutcommsub = matoutcommsub;
    }

    public BigDecimal getMatoutduty() {
        return matoutduty;
    }

    public void setMatoutduty(BigDecimal matoutduty) {
        this.matoutduty = matoutduty;
    }

    public BigDecimal getMatoutvatbroker() {
        return matoutvatbroker;
    }

    public void setMatoutvatbroker(BigDecimal matoutvatbroker) {
        this.matoutvatbroker = matoutvatbroker;
    }

    public BigDecimal getMatoutvatsub() {
        return matoutvatsub;
    }

    public void setMatoutvatsub(BigDecimal matoutvatsub) {
        this.matoutvatsub = matoutvatsub;
    }

    public BigDecimal getMatpaidamt() {
        return matpaidamt;
    }

    public void setMatpaidamt(BigDecimal matpaidamt) {
        this.matpaidamt = matpaidamt;
    }

    public void setMatpaidamtold(BigDecimal matpaidamtold) {
        this.matpaidamtold = matpaidamtold;
    }

    public BigDecimal getMatunit() {
        return matunit;
    }

    public void setMatunit(BigDecimal matunit) {
        this.matunit = matunit;
    }

    public BigDecimal getOutamt() {
        return outamt;
    }

    public void setOutamt(BigDecimal outamt) {
        this.outamt = outamt;
    }

    public BigDecimal getOutamtmake() {
        return outamtmake;
    }

    public void setOutamtmake(BigDecimal outamtmake) {
        this.outamtmake = outamtmake;
    }

    public BigDecimal getOutcommbroker() {
        return outcommbroker;
    }

    public void setOutcommbroker(BigDecimal outcommbroker) {
        this.outcommbroker = outcommbroker;
    }

    public BigDecimal getOutcommsub() {
        return outcommsub;
    }

    public void setOutcommsub(BigDecimal outcommsub) {
        this.outcommsub = outcommsub;
    }

    public BigDecimal getOutcost() {
        return outcost;
    }

    public void setOutcost(BigDecimal outcost) {
        this.outcost = outcost;
    }

    public void setOutcut(String outcut) {
        this.outcut = outcut;
    }

    public Date getOutdate() {
        return outdate;
    }

    public void setOutdate(Date outdate) {
        this.outdate = outdate;
    }

    public BigDecimal getOutduty() {
        return outduty;
    }

    public void setOutduty(BigDecimal outduty) {
        this.outduty = outduty;
    }

    public String getOutno() {
        return outno;
    }

    public void setOutno(String outno) {
        this.outno = outno;
    }

    public String getOutpurpose() {
        return outpurpose;
    }

    public void setOutpurpose(String outpurpose) {
        this.outpurpose = outpurpose;
    }

    public void setOutrealdate(Date outrealdate) {
        this.outrealdate = outrealdate;
    }

    public int getOutseqno() {
        return outseqno;
    }

    public void setOutseqno(int outseqno) {
        this.outseqno = outseqno;
    }

    public String getOuttype() {
        return outtype;
    }

    public void setOuttype(String outtype) {
        this.outtype = outtype;
    }

    public BigDecimal getOutunit() {
        return outunit;
    }

    public void setOutunit(BigDecimal outunit) {
        this.outunit = outunit;
    }

    public BigDecimal getOutvatbroker() {
        return outvatbroker;
    }

    public void setOutvatbroker(BigDecimal outvatbroker) {
        this.outvatbroker = outvatbroker;
    }

    public BigDecimal getOutvatsub() {
        return outvatsub;
    }

    public void setOutvatsub(BigDecimal outvatsub) {
        this.outvatsub = outvatsub;
    }

    public BigDecimal getPaidamt() {
        return paidamt;
    }

    /**
     * No arithmetic happens on set, and the earlier paid amount is not moved into paidamtold; that
     * needs its own setPaidamtold call.
     */
    public void setPaidamt(BigDecimal paidamt) {
        this.paidamt = paidamt;
    }

    public BigDecimal getPaidamtold() {
        return paidamtold;
    }

    public void setPaidamtold(BigDecimal paidamtold) {
        this.paidamtold = paidamtold;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setXrdate(Date xrdate) {
        this.xrdate = xrdate;
    }
}
