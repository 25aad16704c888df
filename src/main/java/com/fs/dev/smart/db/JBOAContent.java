/*
 * Holds one jboa row in six fields; all have setters, but only dueday and oddlot can be read back.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of table jboa. */
public class JBOAContent extends TableContent {
    /**
     * dueday and suborderno are ints, so when unset they read as 0.
     */
    private int dueday;
    private String mktorderno;
    private String oddlot;
    private Date orderdate;
    private String originalaccno;
    private int suborderno;

    @Override
    public String getTableName() {
        return "jboa";
    }

    public int getDueday() {
        return dueday;
    }

    public void setDueday(int dueday) {
        this.dueday = dueday;
    }

    public void setMktorderno(String mktorderno) {
        this.mktorderno = mktorderno;
    }

    /**
     * Returns the oddlot string as set; no value is checked or normalised.
     */
    public String getOddlot() {
        return oddlot;
    }

    public void setOddlot(String oddlot) {
        this.oddlot = oddlot;
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public void setOriginalaccno(String originalaccno) {
        this.originalaccno = originalaccno;
    }

    public void setSuborderno(int suborderno) {
        this.suborderno = suborderno;
    }
}
