/*
 * Carries one row of ttrn that is only written through this class: runtype, effdate, branch and
 * runno each have a setter, and none has a getter.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table ttrn. */
public class TTRNContent extends TableContent {
    private String runtype;
    private Date effdate;
    private String branch;
    private String runno;

    @Override
    public String getTableName() {
        return "ttrn";
    }

    public void setRuntype(String runtype) {
        this.runtype = runtype;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setRunno(String runno) {
        this.runno = runno;
    }
}
