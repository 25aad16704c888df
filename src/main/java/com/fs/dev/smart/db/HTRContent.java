package com.fs.dev.smart.db;

import java.math.BigDecimal;

/**
 * A trade of the history: table htr, which holds the rows of jtr once they are posted.
 */
public class HTRContent extends JTRContent {
    private String brokerno;
    private BigDecimal realprice;
    private BigDecimal multiplier;

    @Override
    public String getTableName() {
        return "htr";
    }

    public String getBrokerno() {
        return brokerno;
    }
}
