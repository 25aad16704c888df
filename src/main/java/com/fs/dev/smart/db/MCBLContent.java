/*
 * Holds one row of table mcbl: four key strings and six BigDecimal balances. Every field has both
 * a getter and a setter, and getTableName gives the table name. Each balance is an exact decimal
 * that stays null rather than zero until set, so a caller doing arithmetic on an unset one gets a
 * NullPointerException.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of table mcbl. */
public class MCBLContent extends TableContent {
    /**
     * account, custacct and custcode share their names with the mar and mcq rows.
     */
    private String account;
    /**
     * None of the six balances is computed from another here. Each is stored exactly as it was
     * set, so keeping them consistent with one another is left to the caller.
     */
    private BigDecimal advbalance;
    private BigDecimal availbalance;
    private BigDecimal availmargbalance;
    private BigDecimal cashbalance;
    private String custacct;
    private String custcode;
    private BigDecimal imgbalance;
    private BigDecimal margbalance;
    private String xchgmkt;

    /**
     * Gives the table name mcbl for the fields below.
     */
    @Override
    public String getTableName() {
        return "mcbl";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAdvbalance() {
        return advbalance;
    }

    public void setAdvbalance(BigDecimal advbalance) {
        this.advbalance = advbalance;
    }

    public BigDecimal getAvailbalance() {
        return availbalance;
    }

    public void setAvailbalance(BigDecimal availbalance) {
        this.availbalance = availbalance;
    }

    public BigDecimal getAvailmargbalance() {
        return availmargbalance;
    }

    public void setAvailmargbalance(BigDecimal availmargbalance) {
        this.availmargbalance = availmargbalance;
    }

    /**
     * Returns the stored value with no scale or rounding applied here, or null if unset.
     */
    public BigDecimal getCashbalance() {
        return cashbalance;
    }

    public void setCashbalance(BigDecimal cashbalance) {
        this.cashbalance = cashbalance;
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

    public BigDecimal getImgbalance() {
        return imgbalance;
    }

    public void setImgbalance(BigDecimal imgbalance) {
        this.imgbalance = imgbalance;
    }

    public BigDecimal getMargbalance() {
        return margbalance;
    }

    public void setMargbalance(BigDecimal margbalance) {
        this.margbalance = margbalance;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
