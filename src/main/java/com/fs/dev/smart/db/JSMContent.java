/*
 * Holds one row of table jsm with three groups of columns: reftype, refno, refdate and seqno;
 * sreftype, srefno, srefdate and sseqno; and matreftype, matrefno and matrefdate, plus matunit,
 * matprice and negativeunit. The accessors only store and return values, and getTableName names
 * the table.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jsm. */
public class JSMContent extends TableContent {
    /**
     * contraflag is plain text, and nothing here limits which values it may hold.
     */
    private String contraflag;
    private BigDecimal matprice;
    private Date matrefdate;
    private String matrefno;
    private String matreftype;
    /**
     * matunit, matprice and negativeunit are BigDecimal and start null. Because equals on
     * BigDecimal compares scale, use compareTo to compare amounts.
     */
    private BigDecimal matunit;
    private BigDecimal negativeunit;
    /**
     * The Date fields keep the caller's reference, so changing that Date object later changes the
     * row.
     */
    private Date refdate;
    private String refno;
    private String reftype;
    /**
     * seqno and sseqno are primitive int, so an unset value reads 0 rather than null and cannot
     * mark a missing column. Their values are bounded by the int range.
     */
    private int seqno;
    private Date srefdate;
    private String srefno;
    private String sreftype;
    private int sseqno;

    /**
     * Returns the constant jsm, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jsm";
    }

    public String getContraflag() {
        return contraflag;
    }

    public void setContraflag(String contraflag) {
        this.contraflag = contraflag;
    }

    public void setMatprice(BigDecimal matprice) {
        this.matprice = matprice;
    }

    public Date getMatrefdate() {
        return matrefdate;
    }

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

    public BigDecimal getMatunit() {
        return matunit;
    }

    public void setMatunit(BigDecimal matunit) {
        this.matunit = matunit;
    }

    public BigDecimal getNegativeunit() {
        return negativeunit;
    }

    public void setNegativeunit(BigDecimal negativeunit) {
        this.negativeunit = negativeunit;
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

    public Date getSrefdate() {
        return srefdate;
    }

    public void setSrefdate(Date srefdate) {
        this.srefdate = srefdate;
    }

    public String getSrefno() {
        return srefno;
    }

    public void setSrefno(String srefno) {
        this.srefno = srefno;
    }

    public String getSreftype() {
        return sreftype;
    }

    public void setSreftype(String sreftype) {
        this.sreftype = sreftype;
    }

    public int getSseqno() {
        return sseqno;
    }

    public void setSseqno(int sseqno) {
        this.sseqno = sseqno;
    }
}
