package com.fs.dev.smart.db;

public class MCPM2Content extends TableContent {
    @Override
    public String getTableName() {
        return "mcpm2";
    }
}
