package com.fs.dev.smart.db;

import java.sql.Date;

/**
 * The cash and margin balance of an account as it stood on a post date: table hmcbl, the
 * history of mcbl.
 */
public class HMCBLContent extends MCBLContent {
    private Date postdate;

    @Override
    public String getTableName() {
        return "hmcbl";
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }
}
