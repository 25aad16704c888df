package com.fs.dev.smart.db;

/** A row of table jcdx. */
public class JCDXContent extends TableContent {

    @Override
    public String getTableName() {
        return "jcdx";
    }
}
