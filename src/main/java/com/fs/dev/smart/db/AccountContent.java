/*
 * Carries one account row in eighteen private fields, each exposed through a plain getter. The
 * class declares no setter, so nothing in it assigns the fields. Its two overrides give the
 * TableContent base a table name and a column prefix, and they are its only behaviour beyond the
 * getters.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/**
 * An account as KN0001 reads it: one row of vtcust, vtacc and vtaccstatus joined, by their
 * v_ columns. It is read, never written.
 */
public class AccountContent extends TableContent {
    /**
     * account, custacct and custcode are three separate strings, and no getter derives one from
     * another.
     */
    private String account;
    private String acctnetflag;
    private String acctstatus;
    private String branch;
    /**
     * closedate is the one java.sql.Date field; every other field is a String, flags and day
     * fields included.
     */
    private Date closedate;
    private String credittype;
    private String custacct;
    private String custcode;
    private String custtype;
    private String mktid;
    private String sameday;
    private String sharematchflag;
    private String sharenetflag;
    private String shortsell;
    private String threedaybef;
    private String twodaybef;
    private String xchgmkt;
    private String yesterday;

    @Override
    public String getTableName() {
        return "vtacc";
    }

    @Override
    public String getPrefix() {
        // Among the classes shown, only this one overrides getPrefix; the rest keep whatever
        // TableContent supplies.
        return "v_";
    }

    public String getAccount() {
        return account;
    }

    public String getAcctnetflag() {
        return acctnetflag;
    }

    public String getAcctstatus() {
        return acctstatus;
    }

    public String getBranch() {
        return branch;
    }

    public Date getClosedate() {
        return closedate;
    }

    public String getCredittype() {
        return credittype;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getCusttype() {
        return custtype;
    }

    public String getMktid() {
        return mktid;
    }

    public String getSameday() {
        return sameday;
    }

    public String getSharematchflag() {
        return sharematchflag;
    }

    public String getSharenetflag() {
        return sharenetflag;
    }

    public String getShortsell() {
        return shortsell;
    }

    public String getThreedaybef() {
        return threedaybef;
    }

    public String getTwodaybef() {
        return twodaybef;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public String getYesterday() {
        return yesterday;
    }
}
