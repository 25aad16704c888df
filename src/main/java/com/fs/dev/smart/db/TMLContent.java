/*
 * Carries one row of tml: three int rates and three BigDecimal rates under each of the comp_ and
 * std_ prefixes, plus custacct and xchgmkt. The comp_ rates can be read and written, while the
 * std_ rates, custacct and xchgmkt only have getters.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of the table tml. */
public class TMLContent extends TableContent {
    /**
     * The field names keep the underscore but the accessors drop it, so comp_initialrate is
     * reached through getCompinitialrate and setCompinitialrate; renaming a field does not rename
     * its accessors.
     */
    private int comp_initialrate;
    private int comp_callrate;
    private int comp_forcesellrate;
    /**
     * The s-named rates are BigDecimal and may be null, while the int rates read 0 when unset.
     */
    private BigDecimal comp_sinitialrate;
    private BigDecimal comp_scallrate;
    private BigDecimal comp_sforcerate;
    /**
     * The std_ fields mirror the comp_ ones in type, but only the comp_ fields have setters, so
     * std_ values cannot be changed through this class.
     */
    private int std_initialrate;
    private int std_callrate;
    private int std_forcesellrate;
    private BigDecimal std_scallrate;
    private BigDecimal std_sinitialrate;
    private BigDecimal std_sforcerate;
    private String custacct;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "tml";
    }

    public int getCompinitialrate() {
        return comp_initialrate;
    }

    public void setCompinitialrate(int compinitialrate) {
        this.comp_initialrate = compinitialrate;
    }

    public int getCompcallrate() {
        return comp_callrate;
    }

    public void setCompcallrate(int compcallrate) {
        this.comp_callrate = compcallrate;
    }

    public int getCompforcesellrate() {
        return comp_forcesellrate;
    }

    public void setCompforcesellrate(int compforcesellrate) {
        this.comp_forcesellrate = compforcesellrate;
    }

    public BigDecimal getCompsinitialrate() {
        return comp_sinitialrate;
    }

    public void setCompsinitialrate(BigDecimal compsinitialrate) {
        this.comp_sinitialrate = compsinitialrate;
    }

    public BigDecimal getCompscallrate() {
        return comp_scallrate;
    }

    public void setCompscallrate(BigDecimal compscallrate) {
        this.comp_scallrate = compscallrate;
    }

    public BigDecimal getCompsforcerate() {
        return comp_sforcerate;
    }

    public void setCompsforcerate(BigDecimal compsforcerate) {
        this.comp_sforcerate = compsforcerate;
    }

    public int getStdinitialrate() {
        return std_initialrate;
    }

    public int getStdcallrate() {
        return std_callrate;
    }

    public int getStdforcesellrate() {
        return std_forcesellrate;
    }

    public BigDecimal getStdscallrate() {
        return std_scallrate;
    }

    public BigDecimal getStdsinitialrate() {
        return std_sinitialrate;
    }

    public BigDecimal getStdsforcerate() {
        return std_sforcerate;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
