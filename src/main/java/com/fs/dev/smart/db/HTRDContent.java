/*
 * Holds one htrd row: the reference trio has both getters and setters, account can only be set,
 * and accumint can only be read.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * The accrued interest of a traded bond, by trade reference: table htrd.
 */
public class HTRDContent extends TableContent {
    private String reftype;
    private Date refdate;
    private String refno;
    /**
     * Set-only: no method here reads account back.
     */
    private String account;
    /**
     * No setter exists for accumint, so an object filled only through these setters keeps it null.
     */
    private BigDecimal accumint;

    @Override
    public String getTableName() {
        return "htrd";
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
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

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAccumint() {
        return accumint;
    }
}
