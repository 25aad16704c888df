/*
 * Holds one row of table jcm, with a getter and a setter for each column except xchgmkt, which has
 * a setter only. The row pairs a refer (reftype, refdate, refno, seqno) with a cd refer
 * (cdreftype, cdrefdate, cdrefno, cdseqno) and a payamt.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jcm. */
public class JCMContent extends TableContent {
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * Both sequence fields are primitive int, so an unset one reads as 0.
     */
    private int cdseqno;
    /**
     * payamt is a BigDecimal, so an amount such as 10.05 keeps its exact digits. It starts as null
     * until set.
     */
    private BigDecimal payamt;
    private Date refdate;
    private String refno;
    private String reftype;
    private int seqno;
    private String xchgmkt;

    /**
     * Returns the fixed table name to the base class.
     */
    @Override
    public String getTableName() {
        return "jcm";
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

    public int getCdseqno() {
        return cdseqno;
    }

    public void setCdseqno(int cdseqno) {
        this.cdseqno = cdseqno;
    }

    public BigDecimal getPayamt() {
        return payamt;
    }

    public void setPayamt(BigDecimal payamt) {
        this.payamt = payamt;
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

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
