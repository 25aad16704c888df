package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of tmg: a ttmg row as of a post date. */
public class TMGContent extends TTMGContent {
    private Date postdate;
    /** The table the bean is written to, when not tmg (a work table of the same layout). */
    private transient String table;

    @Override
    public String getTableName() {
        return table == null ? "tmg" : table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }
}
