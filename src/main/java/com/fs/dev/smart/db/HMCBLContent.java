package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * The cash and margin balance of an account as it stood on a post date: table hmcbl, the
 * history of mcbl.
 */
public class HMCBLContent extends TableContent {
    private Date postdate;
    private String xchgmkt;
    private String custacct;
    private String custcode;
    private String account;
    private BigDecimal cashbalance;
    private BigDecimal imgbalance;
    private BigDecimal advbalance;
    private BigDecimal availbalance;
    private BigDecimal margbalance;
    private BigDecimal availmargbalance;

    @Override
    public String getTableName() {
        return "hmcbl";
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getAccount() {
        return account;
    }

    public BigDecimal getCashbalance() {
        return cashbalance;
    }

    public void setCashbalance(BigDecimal cashbalance) {
        this.cashbalance = cashbalance;
    }

    public BigDecimal getImgbalance() {
        return imgbalance;
    }

    public void setImgbalance(BigDecimal imgbalance) {
        this.imgbalance = imgbalance;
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

    public BigDecimal getMargbalance() {
        return margbalance;
    }

    public void setMargbalance(BigDecimal margbalance) {
        this.margbalance = margbalance;
    }

    public BigDecimal getAvailmargbalance() {
        return availmargbalance;
    }

    public void setAvailmargbalance(BigDecimal availmargbalance) {
        this.availmargbalance = availmargbalance;
    }
}
