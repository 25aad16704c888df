/*
 * Carries one txs row, with the same fields as txm under other names; with no setters, only
 * TableContent's reflection fills them, from s_xsonxr, s_xdate, s_sharecode and s_closedate.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table txs. */
public class TXSContent extends TableContent {
    private String xsonxr;
    private Date xdate;
    private String sharecode;
    private Date closedate;

    @Override
    public String getTableName() {
        return "txs";
    }

    public String getXsonxr() {
        return xsonxr;
    }

    public Date getXdate() {
        return xdate;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getClosedate() {
        return closedate;
    }
}
