/*
 * Holds one row of table jcdx: customer code and account, and a cd refer type, date and number,
 * with only getTableName exposed.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of table jcdx. */
public class JCDXContent extends TableContent {
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String custacct;
    private String custcode;

    @Override
    public String getTableName() {
        return "jcdx";
    }
}
