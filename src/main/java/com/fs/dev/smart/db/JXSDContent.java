/*
 * Maps one jxsd row with a single sharecode column, readable but not settable here; getTableName
 * returns "jxsd".
 */
package com.fs.dev.smart.db;

/** A row of table jxsd. */
public class JXSDContent extends TableContent {
    private String sharecode;

    @Override
    public String getTableName() {
        return "jxsd";
    }

    public String getSharecode() {
        return sharecode;
    }
}
