/*
 * Maps one jxsp row with a single effdate column, readable but not settable here; getTableName
 * returns "jxsp".
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of table jxsp. */
public class JXSPContent extends TableContent {
    private Date effdate;

    @Override
    public String getTableName() {
        return "jxsp";
    }

    public Date getEffdate() {
        return effdate;
    }
}
