/*
 * Carries one record for the jdi table as private fields of strings, java.sql dates, ints and
 * BigDecimal amounts, with getTableName returning the fixed name jdi. Each accessor reads or
 * writes a single field, and nothing is derived or checked. A setter therefore accepts null for
 * any object field, and the matching getter later returns that null.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jdi. */
public class JDIContent extends TableContent {
    /**
     * BigDecimal.equals also compares scale, so an amt of 1.0 is not equal to 1.00, while
     * compareTo treats them as equal.
     */
    private BigDecimal amt;
    private String custacct;
    private String custcode;
    private BigDecimal intamt;
    private Date matrefdate;
    private String matrefno;
    private String matreftype;
    /**
     * An int field starts at 0 and cannot hold null, so an unset matseqno reads the same as a
     * stored 0.
     */
    private int matseqno;
    private Date refdate;
    private String refno;
    private String reftype;
    private int seqno;
    private BigDecimal unit;

    @Override
    public String getTableName() {
        return "jdi";
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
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

    public void setMatrefdate(Date matrefdate) {
        this.matrefdate = matrefdate;
    }

    public void setMatrefno(String matrefno) {
        this.matrefno = matrefno;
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

    public Date getRefdate() {
        return refdate;
    }

    public String getRefno() {
        return refno;
    }

    public String getReftype() {
        return reftype;
    }

    public int getSeqno() {
        return seqno;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }
}
