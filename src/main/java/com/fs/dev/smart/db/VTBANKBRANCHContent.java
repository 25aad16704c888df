/*
 * Carries one vtbankbranch row, which AccountLibrary.getVTBankBranch finds from a clearing bank
 * code; fields map to v_ columns through getPrefix, and an empty bean means no row matched.
 */
package com.fs.dev.smart.db;

/** A row of table vtbankbranch. */
public class VTBANKBRANCHContent extends TableContent {
    private String bankbranchcode;
    private String bankcode;
    private String compaccno;

    @Override
    public String getTableName() {
        return "vtbankbranch";
    }

    @Override
    public String getPrefix() {
        return "v_";
    }

    public String getBankbranchcode() {
        return bankbranchcode;
    }

    public String getBankcode() {
        return bankcode;
    }

    public String getCompaccno() {
        return compaccno;
    }
}
