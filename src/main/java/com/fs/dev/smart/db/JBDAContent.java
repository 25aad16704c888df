/*
 * Write-only row for table jbda: seven fields with setters and no getters, so the class gives no
 * way to read them back.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of table jbda. */
public class JBDAContent extends TableContent {
    /**
     * confirmno, dueday and suborderno are ints, so an unset value is 0 rather than null.
     */
    private int confirmno;
    private int dueday;
    /**
     * mktconfirmno and mktorderno are strings, unlike the int confirmno.
     */
    private String mktconfirmno;
    private String mktorderno;
    private Date orderdate;
    private String originalaccno;
    private int suborderno;

    @Override
    public String getTableName() {
        return "jbda";
    }

    public void setConfirmno(int confirmno) {
        this.confirmno = confirmno;
    }

    public void setDueday(int dueday) {
        this.dueday = dueday;
    }

    public void setMktconfirmno(String mktconfirmno) {
        this.mktconfirmno = mktconfirmno;
    }

    public void setMktorderno(String mktorderno) {
        this.mktorderno = mktorderno;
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
