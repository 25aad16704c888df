/*
 * Write-only row for table jbos: seven fields with setters and no getters, so none of them can be
 * read back through this class.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jbos. */
public class JBOSContent extends TableContent {
    /**
     * baccount and laccount are two separate account strings, and neither setter touches the
     * other.
     */
    private String baccount;
    /**
     * confirmunit is a BigDecimal with the same name as in JBOContent; nothing here copies it from
     * there.
     */
    private BigDecimal confirmunit;
    private String laccount;
    private Date orderdate;
    private String sharecode;
    private String side;
    private int suborderno;

    @Override
    public String getTableName() {
        return "jbos";
    }

    public void setBaccount(String baccount) {
        this.baccount = baccount;
    }

    public void setConfirmunit(BigDecimal confirmunit) {
        this.confirmunit = confirmunit;
    }

    public void setLaccount(String laccount) {
        this.laccount = laccount;
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setSuborderno(int suborderno) {
        this.suborderno = suborderno;
    }
}
