package com.fs.dev.smart.db;

/**
 * A trade of the history: table htr, which holds the rows of jtr once they are posted.
 */
public class HTRContent extends JTRContent {
    private String brokerno;

    @Override
    public String getTableName() {
        return "htr";
    }

    public String getBrokerno() {
        return brokerno;
    }
}
