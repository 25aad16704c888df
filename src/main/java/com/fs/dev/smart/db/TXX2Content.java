/*
 * Carries one txx2 row, two strings that TableContent fills by reflection from s_soncustacct and
 * s_sonpurpose; it declares no key.
 */
package com.fs.dev.smart.db;

/** A row of the table txx2. */
public class TXX2Content extends TableContent {
    private String soncustacct;
    private String sonpurpose;

    @Override
    public String getTableName() {
        return "txx2";
    }

    public String getSoncustacct() {
        return soncustacct;
    }

    public String getSonpurpose() {
        return sonpurpose;
    }
}
