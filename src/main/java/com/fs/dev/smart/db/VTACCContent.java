/*
 * Carries one vtacc row as AccountLibrary reads it; getPrefix returns v_, so the fields map to
 * v_account and v_custtype.
 */
package com.fs.dev.smart.db;

/** A row of view vtacc. */
public class VTACCContent extends TableContent {
    private String account;
    private String custtype;

    @Override
    public String getTableName() {
        return "vtacc";
    }

    @Override
    public String getPrefix() {
        return "v_";
    }

    public String getAccount() {
        return account;
    }

    public String getCusttype() {
        return custtype;
    }

}
