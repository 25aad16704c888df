/*
 * Carries one row of ttfg, whose only column here is gaprate, a BigDecimal that can be read and
 * replaced.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of the table ttfg. */
public class TTFGContent extends TableContent {
    private BigDecimal gaprate;

    @Override
    public String getTableName() {
        return "ttfg";
    }

    public BigDecimal getGaprate() {
        return gaprate;
    }

    public void setGaprate(BigDecimal gaprate) {
        this.gaprate = gaprate;
    }
}
