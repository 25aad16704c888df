package com.fs.dev.smart.db;

/** A row of table jcblt. */
public class JCBLTContent extends TableContent {

    @Override
    public String getTableName() {
        return "jcblt";
    }
}
