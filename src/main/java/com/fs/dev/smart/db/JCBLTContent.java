package com.fs.dev.smart.db;

/** A row of table jcblt: the copy of a jcbl row that SBTP016S1 keeps for some transaction types. */
public class JCBLTContent extends JCBLContent {
    @Override
    public String getTableName() {
        return "jcblt";
    }
}
