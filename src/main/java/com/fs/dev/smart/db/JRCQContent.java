/*
 * Carries one record for the jrcq table, the name getTableName returns. It has two bank groups,
 * bbank and cbank, each with an accno, branchcode and code, plus a clearbankcode, a paytype and a
 * BigDecimal matamt. It also has three reference groups, the plain ref, cd and rp, each with a
 * type, date and number. Accessors read or write a single field, and nothing is validated or
 * derived. Unlike JRMContent and JRPDContent, this class builds no combined reference string, so
 * callers read the parts separately.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jrcq. */
public class JRCQContent extends TableContent {
    private String bbankaccno;
    private String bbankbranchcode;
    private String bbankcode;
    private String cbankaccno;
    private String cbankbranchcode;
    private String cbankcode;
    /**
     * Like refdate and rprefdate, cdrefdate is a java.sql.Date held by reference, so mutating the
     * passed object later changes it here too.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String clearbankcode;
    /**
     * matamt is a BigDecimal, so equals treats 10.0 and 10.00 as different, while compareTo
     * compares the values alone.
     */
    private BigDecimal matamt;
    private String paytype;
    private Date refdate;
    private String refno;
    private String reftype;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    /**
     * seqno is the one int here; it starts at 0 and cannot be null, unlike the String and Date
     * fields.
     */
    private int seqno;
    private String sharecode;
    private String transactionno;

    @Override
    public String getTableName() {
        return "jrcq";
    }

    public void setBbankaccno(String bbankaccno) {
        this.bbankaccno = bbankaccno;
    }

    public void setBbankbranchcode(String bbankbranchcode) {
        this.bbankbranchcode = bbankbranchcode;
    }

    public void setBbankcode(String bbankcode) {
        this.bbankcode = bbankcode;
    }

    public void setCbankaccno(String cbankaccno) {
        this.cbankaccno = cbankaccno;
    }

    public String getCbankbranchcode() {
        return cbankbranchcode;
    }

    public void setCbankbranchcode(String cbankbranchcode) {
        this.cbankbranchcode = cbankbranchcode;
    }

    public String getCbankcode() {
        return cbankcode;
    }

    public void setCbankcode(String cbankcode) {
        this.cbankcode = cbankcode;
    }

    public Date getCdrefdate() {
        return cdrefdate;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public String getClearbankcode() {
        return clearbankcode;
    }

    public void setClearbankcode(String clearbankcode) {
        this.clearbankcode = clearbankcode;
    }

    public BigDecimal getMatamt() {
        return matamt;
    }

    public void setMatamt(BigDecimal matamt) {
        this.matamt = matamt;
    }

    public String getPaytype() {
        return paytype;
    }

    /**
     * Any string, including null or empty, is stored as the pay type, since no set of allowed
     * values is checked.
     */
    public void setPaytype(String paytype) {
        this.paytype = paytype;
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

    public Date getRprefdate() {
        return rprefdate;
    }

    /**
     * Stores the given Date as is, so a null rprefdate stays null and is returned by getRprefdate.
     */
    public void setRprefdate(Date rprefdate) {
        this.rprefdate = rprefdate;
    }

    public String getRprefno() {
        return rprefno;
    }

    public void setRprefno(String rprefno) {
        this.rprefno = rprefno;
    }

    public String getRpreftype() {
        return rpreftype;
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

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getTransactionno() {
        return transactionno;
    }

    public void setTransactionno(String transactionno) {
        this.transactionno = transactionno;
    }
}
