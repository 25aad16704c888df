/*
 * Carries one mcsm row as a mutable bean, with a getter and setter for every field and no checks
 * between them. Only getTableName is overridden, so getKeys is whatever TableContent supplies.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of table mcsm. */
public class MCSMContent extends TableContent {
    private String account;
    private String custacct;
    private String custcode;
    /**
     * fifoamt and mavgamt are separate BigDecimal values, and setting one never recomputes the
     * other.
     */
    private BigDecimal fifoamt;
    private BigDecimal mavgamt;
    /**
     * negativeunit and positiveunit are kept apart, and neither setter checks the sign of what it
     * stores.
     */
    private BigDecimal negativeunit;
    private BigDecimal positiveunit;
    /**
     * purpose is a single field here, whereas the mcsd row carries separate inpurpose and
     * outpurpose.
     */
    private String purpose;
    private String sharecode;

    @Override
    public String getTableName() {
        // Fixed literal, the same on every call.
        return "mcsm";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public BigDecimal getFifoamt() {
        return fifoamt;
    }

    public void setFifoamt(BigDecimal fifoamt) {
        this.fifoamt = fifoamt;
    }

    public BigDecimal getMavgamt() {
        return mavgamt;
    }

    public void setMavgamt(BigDecimal mavgamt) {
        this.mavgamt = mavgamt;
    }

    public BigDecimal getNegativeunit() {
        return negativeunit;
    }

    public void setNegativeunit(BigDecimal negativeunit) {
        this.negativeunit = negativeunit;
    }

    public BigDecimal getPositiveunit() {
        return positiveunit;
    }

    public void setPositiveunit(BigDecimal positiveunit) {
        this.positiveunit = positiveunit;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }
}
