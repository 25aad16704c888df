/*
 * Holds one hco row in six fields, each with a plain getter and setter and no checks. It has no
 * date field; within the class a row is described by market, customer account, customer code,
 * account and collateral type.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/**
 * A collateral amount of an account on a collateral date: table hco.
 */
public class HCOContent extends TableContent {
    private String xchgmkt;
    private String custacct;
    private String custcode;
    private String account;
    private String coltype;
    /**
     * amt is a BigDecimal, so compare amounts with compareTo: equals also weighs scale, and 2.0
     * does not equal 2.00.
     */
    private BigDecimal amt;

    @Override
    public String getTableName() {
        return "hco";
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getColtype() {
        return coltype;
    }

    public void setColtype(String coltype) {
        this.coltype = coltype;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }
}
