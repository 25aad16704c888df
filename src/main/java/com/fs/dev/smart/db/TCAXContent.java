/*
 * Holds one tcax row of three strings with getters only and no setters; getTableName returns the
 * table's literal name.
 */
package com.fs.dev.smart.db;

/** A row of the table tcax. */
public class TCAXContent extends TableContent {
    private String fundtaxexempt;
    private String taxexempt;
    private String xname;

    @Override
    public String getTableName() {
        return "tcax";
    }

    public String getFundtaxexempt() {
        return fundtaxexempt;
    }

    public String getTaxexempt() {
        return taxexempt;
    }

    public String getXname() {
        return xname;
    }
}
