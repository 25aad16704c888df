/*
 * Carries one row of tli: an amount that can be read and replaced, plus a bankcheqcode and a
 * duedate that are read-only through this class.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of the table tli. */
public class TLIContent extends TableContent {
    private BigDecimal amt;
    private String bankcheqcode;
    private Date duedate;

    @Override
    public String getTableName() {
        return "tli";
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public String getBankcheqcode() {
        return bankcheqcode;
    }

    public Date getDuedate() {
        return duedate;
    }
}
