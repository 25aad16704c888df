/*
 * Holds one row of table jtm with matreftype, matrefno, matrefdate and matunit, all read through
 * getters only, and has getTableName return jtm.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jtm. */
public class JTMContent extends TableContent {
    private Date matrefdate;
    private String matrefno;
    private String matreftype;
    private BigDecimal matunit;

    @Override
    public String getTableName() {
        return "jtm";
    }

    public Date getMatrefdate() {
        return matrefdate;
    }

    public String getMatrefno() {
        return matrefno;
    }

    public String getMatreftype() {
        return matreftype;
    }

    public BigDecimal getMatunit() {
        return matunit;
    }
}
