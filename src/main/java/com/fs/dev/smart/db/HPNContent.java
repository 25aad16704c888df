/*
 * Read-only view of one hpn row: six fields with getters only, so the class never assigns them
 * itself.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/**
 * A promissory note amount of an account on a note date: table hpn.
 */
public class HPNContent extends TableContent {
    private String xchgmkt;
    private String custacct;
    private String custcode;
    private String account;
    private String pntype;
    /**
     * pnamt is the only numeric field; as a BigDecimal it keeps decimal amounts exact, and equal
     * amounts of different scale need compareTo rather than equals.
     */
    private BigDecimal pnamt;

    @Override
    public String getTableName() {
        return "hpn";
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getAccount() {
        return account;
    }

    public String getPntype() {
        return pntype;
    }

    public BigDecimal getPnamt() {
        return pnamt;
    }
}
