/*
 * Holds one jadvw row in fourteen fields, all readable. Only feeamt, netwdamt and postdate have
 * setters, so those three are the only fields this class lets a caller change.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jadvw. */
public class JADVWContent extends TableContent {
    private String custacct;
    private String custcode;
    private Date duedate;
    /**
     * Setting feeamt leaves netwdamt as it was; nothing here recomputes one from wdamt, feeamt and
     * vatamt, so keeping them in step falls to the caller.
     */
    private BigDecimal feeamt;
    private BigDecimal netwdamt;
    private Date orderdate;
    /**
     * postdate is the only settable date; duedate, orderdate and refdate can be read but not
     * changed here.
     */
    private Date postdate;
    private Date refdate;
    private String refno;
    private String reftype;
    private String txtype;
    private BigDecimal vatamt;
    private BigDecimal wdamt;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jadvw";
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public Date getDuedate() {
        return duedate;
    }

    public BigDecimal getFeeamt() {
        return feeamt;
    }

    public void setFeeamt(BigDecimal feeamt) {
        this.feeamt = feeamt;
    }

    public BigDecimal getNetwdamt() {
        return netwdamt;
    }

    public void setNetwdamt(BigDecimal netwdamt) {
        this.netwdamt = netwdamt;
    }

    public Date getOrderdate() {
        return orderdate;
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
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

    public String getTxtype() {
        return txtype;
    }

    public BigDecimal getVatamt() {
        return vatamt;
    }

    public BigDecimal getWdamt() {
        return wdamt;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
