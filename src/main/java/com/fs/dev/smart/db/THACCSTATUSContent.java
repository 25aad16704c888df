/*
 * Holds one row of thaccstatus as typed fields and gives the table name through getTableName. The
 * credit line amount, lineexpire, apprdate and remark can be read and replaced. account, product,
 * xchgmkt and accounttype only have getters, and lineeffective only has a setter.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of the table thaccstatus. */
public class THACCSTATUSContent extends TableContent {
    private BigDecimal appcreditline;
    private Date lineexpire;
    private Date apprdate;
    private String remark;
    /**
     * account, product, xchgmkt and accounttype have getters but no setters, so code outside the
     * class cannot change them through this type; lineeffective, below, is the reverse and cannot
     * be read back.
     */
    private String account;
    private String product;
    private String xchgmkt;
    private String accounttype;
    private Date lineeffective;

    @Override
    public String getTableName() {
        return "thaccstatus";
    }

    public BigDecimal getAppcreditline() {
        return appcreditline;
    }

    public void setAppcreditline(BigDecimal appcreditline) {
        this.appcreditline = appcreditline;
    }

    public Date getLineexpire() {
        return lineexpire;
    }

    public void setLineexpire(Date lineexpire) {
        this.lineexpire = lineexpire;
    }

    public Date getApprdate() {
        return apprdate;
    }

    public void setApprdate(Date apprdate) {
        this.apprdate = apprdate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAccount() {
        return account;
    }

    public String getProduct() {
        return product;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public void setLineeffective(Date lineeffective) {
        this.lineeffective = lineeffective;
    }
}
