/*
 * Carries one vtaccstatus row, one account in one market; the v_ prefix from getPrefix maps each
 * field to its v_ column, and fetchResult reads appcreditline with getBigDecimal and every other
 * field as a string.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of view vtaccstatus. */
public class VTACCSTATUSContent extends TableContent {
    private String account;
    private String accounttype;
    private BigDecimal appcreditline;
    private String cashcreditflag;
    private String custacct;
    private String custcode;
    private String product;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "vtaccstatus";
    }

    /**
     * Without this override the base prefix s_ would apply, no column of the view would match, and
     * fetchResult would fill nothing.
     */
    @Override
    public String getPrefix() {
        return "v_";
    }

    public String getAccount() {
        return account;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public BigDecimal getAppcreditline() {
        return appcreditline;
    }

    public String getCashcreditflag() {
        return cashcreditflag;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getProduct() {
        return product;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
