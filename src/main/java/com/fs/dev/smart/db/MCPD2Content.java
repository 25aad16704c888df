package com.fs.dev.smart.db;

/** A row of table mcpd2: the columns of mcsd, which the posts copy into it whole. */
public class MCPD2Content extends MCSDContent {
    @Override
    public String getTableName() {
        return "mcpd2";
    }
}
