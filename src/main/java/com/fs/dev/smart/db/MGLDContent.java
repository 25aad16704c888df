/*
 * Holds one mgld row as a mutable bean, with no validation or derived values. Its fields repeat
 * those of the mgl row (amt, datadate, debit_credit, difflag, the gl account fields, glsubtype,
 * groupno, journaltype, postdate, tradedate, useflag) and add customer, share, ref and transtype
 * columns. Only amt, the debit/credit flag and mastertbl have getters; every other field can be
 * written through this class but not read back. Only getTableName is overridden, so the key
 * columns come from the getKeys that TableContent provides.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * A row of table mgld. The debit/credit flag is column s_debit_credit, as the code's SQL names
 * it.
 */
public class MGLDContent extends TableContent {
    /**
     * amt is a BigDecimal stored as given, and no method ties it to debit_credit or sign.
     */
    private BigDecimal amt;
    private String clearbankcode;
    private String command;
    private String custacct;
    private String custbranch;
    private String custcode;
    private String custtype;
    private Date datadate;
    /**
     * As in mgl, the field is spelled debit_credit while its accessors use Debitcredit with no
     * underscore.
     */
    private String debit_credit;
    private String difflag;
    private String glaccount;
    private String glbranch;
    private String glsubacct1;
    private String glsubacct2;
    private String glsubacct3;
    private String glsubacct4;
    private String glsubacct5;
    /**
     * glsubtype is the only int field, so it reads 0 until set, while every other field reads
     * null.
     */
    private int glsubtype;
    private String groupno;
    private String journaltype;
    private String mastertbl;
    private String mktid;
    private String paytype;
    private Date postdate;
    private String purpose;
    /**
     * refdate, refno and reftype are set by three separate calls, and nothing checks that all
     * three are filled together. The same trio of names appears in mps, alongside a wd-prefixed
     * copy, and in msa with an rp prefix.
     */
    private Date refdate;
    private String refno;
    private String reftype;
    private String sharecode;
    private String sign;
    private String subledger;
    private String teamid;
    private Date tradedate;
    /**
     * transtype1 and transtype2 are two independent Strings, and setting one leaves the other
     * untouched.
     */
    private String transtype1;
    private String transtype2;
    private String useflag;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "mgld";
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setClearbankcode(String clearbankcode) {
        this.clearbankcode = clearbankcode;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustbranch(String custbranch) {
        this.custbranch = custbranch;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public void setDatadate(Date datadate) {
        this.datadate = datadate;
    }

    /**
     * The flag is held as a String, so any text, or null, can come back.
     */
    public String getDebitcredit() {
        return debit_credit;
    }

    public void setDebitcredit(String debitcredit) {
        this.debit_credit = debitcredit;
    }

    public void setDifflag(String difflag) {
        this.difflag = difflag;
    }

    public void setGlaccount(String glaccount) {
        this.glaccount = glaccount;
    }

    public void setGlbranch(String glbranch) {
        this.glbranch = glbranch;
    }

    public void setGlsubacct1(String glsubacct1) {
        this.glsubacct1 = glsubacct1;
    }

    public void setGlsubacct2(String glsubacct2) {
        this.glsubacct2 = glsubacct2;
    }

    public void setGlsubacct3(String glsubacct3) {
        this.glsubacct3 = glsubacct3;
    }

    public void setGlsubacct4(String glsubacct4) {
        this.glsubacct4 = glsubacct4;
    }

    public void setGlsubacct5(String glsubacct5) {
        this.glsubacct5 = glsubacct5;
    }

    public void setGlsubtype(int glsubtype) {
        this.glsubtype = glsubtype;
    }

    public void setGroupno(String groupno) {
        this.groupno = groupno;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    /**
     * Returns the stored String as set, or null; this is one of only three getters in this class.
     */
    public String getMastertbl() {
        return mastertbl;
    }

    public void setMastertbl(String mastertbl) {
        this.mastertbl = mastertbl;
    }

    public void setMktid(String mktid) {
        this.mktid = mktid;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSubledger(String subledger) {
        this.subledger = subledger;
    }

    public void setTeamid(String teamid) {
        this.teamid = teamid;
    }

    public void setTradedate(Date tradedate) {
        this.tradedate = tradedate;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
    }

    public void setUseflag(String useflag) {
        this.useflag = useflag;
    }

    /**
     * Like every setter here, it stores its argument without trimming or checking.
     */
    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
