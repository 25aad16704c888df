/*
 * Carries one record for the jps table, the name getTableName returns, with strings, two dates, an
 * int sheetnum and two BigDecimal quantities. Of these, only certno, unit and useunit have
 * setters; the rest are read through getters.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jps. */
public class JPSContent extends TableContent {
    private String certno;
    private Date editdate;
    private String holdername;
    private String par;
    private Date refdate;
    private String refno;
    private String reftype;
    private int sheetnum;
    /**
     * unit and useunit are stored separately with no relation between them enforced here, and
     * BigDecimal.equals compares scale as well as value.
     */
    private BigDecimal unit;
    private BigDecimal useunit;

    @Override
    public String getTableName() {
        return "jps";
    }

    public String getCertno() {
        return certno;
    }

    public void setCertno(String certno) {
        this.certno = certno;
    }

    public Date getEditdate() {
        return editdate;
    }

    public String getHoldername() {
        return holdername;
    }

    public String getPar() {
        return par;
    }

    public Date getRefdate() {
        return refdate;
    }

    public String getRefno() {
        return refno;
    }

    public String getReftype() {
        return reftype;
    }

    public int getSheetnum() {
        return sheetnum;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public void setUnit(BigDecimal unit) {
        this.unit = unit;
    }

    public BigDecimal getUseunit() {
        return useunit;
    }

    public void setUseunit(BigDecimal useunit) {
        this.useunit = useunit;
    }
}
