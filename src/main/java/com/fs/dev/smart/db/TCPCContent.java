/*
 * Holds one tcpc row. Account, package type and effective date are readable, while custacct and
 * custcode have no accessor at all.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table tcpc. */
public class TCPCContent extends TableContent {
    private String account;
    private String packagetype;
    private Date effdate;
    private String custacct;
    private String custcode;

    @Override
    public String getTableName() {
        return "tcpc";
    }

    public String getAccount() {
        return account;
    }

    public String getPackagetype() {
        return packagetype;
    }

    public Date getEffdate() {
        return effdate;
    }
}
