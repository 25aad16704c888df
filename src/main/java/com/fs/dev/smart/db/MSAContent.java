/*
 * Holds one msa row as a mutable bean with no checks. Getters exist for account, custacct,
 * custcode, overamt and the rp-prefixed fields, while remainamt, remark, returnamt and returndate
 * are set-only. Only getTableName is overridden.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table msa. */
public class MSAContent extends TableContent {
    private String account;
    private String custacct;
    private String custcode;
    /**
     * overamt, remainamt and returnamt are separate BigDecimals. Setting one never recomputes
     * another, so callers must keep any relation among them.
     */
    private BigDecimal overamt;
    private BigDecimal remainamt;
    /**
     * remark is a String stored with no length check.
     */
    private String remark;
    private BigDecimal returnamt;
    private Date returndate;
    /**
     * rprefdate, rprefno and rpreftype are set by three separate calls, and nothing checks that
     * they are filled together.
     */
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;

    @Override
    public String getTableName() {
        return "msa";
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

    public BigDecimal getOveramt() {
        return overamt;
    }

    public void setOveramt(BigDecimal overamt) {
        this.overamt = overamt;
    }

    public void setRemainamt(BigDecimal remainamt) {
        this.remainamt = remainamt;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReturnamt(BigDecimal returnamt) {
        this.returnamt = returnamt;
    }

    public void setReturndate(Date returndate) {
        this.returndate = returndate;
    }

    public Date getRprefdate() {
        return rprefdate;
    }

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
}
