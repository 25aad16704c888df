package com.fs.dev.smart.db;

/** A row of table mcpm2: the columns of mcsm, which the posts copy into it whole. */
public class MCPM2Content extends MCSMContent {
    @Override
    public String getTableName() {
        return "mcpm2";
    }
}
