/*
 * Holds one tglc row that maps transaction attributes to general-ledger postings. It covers sign,
 * debit/credit side, journal type, GL branch and account with five sub-accounts, and customer and
 * share attributes. All fields have getters. Only debitcredit also has a setter, so a caller can
 * change the side on an object it holds while every other value stays as read. getTableName is
 * overridden and getKeys is not.
 */
package com.fs.dev.smart.db;

/** A row of the table tglc. */
public class TGLCContent extends TableContent {
    /**
     * sign and debitcredit are separate strings, and the class does not keep any relation between
     * them.
     */
    private String sign;
    private String debitcredit;
    private String journaltype;
    private String glbranch;
    private String glaccount;
    /**
     * The five GL sub-accounts are independent strings with getters only. Any of them reads null
     * if the row never supplied it.
     */
    private String glsubacct1;
    private String glsubacct2;
    private String glsubacct3;
    private String glsubacct4;
    private String glsubacct5;
    /**
     * glsubtype is a primitive int, so an absent value reads as 0, not null.
     */
    private int glsubtype;
    /**
     * custbranch, custtype, custacct and custcode describe the customer side and are read-only
     * through this class.
     */
    private String custbranch;
    private String custtype;
    private String custacct;
    private String custcode;
    private String mktid;
    private String settleid;
    private String teamid;
    private String subledger;
    private String sharetype;
    private String xchgmkt;
    private String command;
    /**
     * transtype1 and transtype2 share names with fields in TDCGContent, but here they can only be
     * read.
     */
    private String transtype1;
    private String transtype2;
    private String paytype;
    private String bankcheqcode;
    private String mastertbl;

    @Override
    public String getTableName() {
        return "tglc";
    }

    public String getSign() {
        return sign;
    }

    public String getDebitcredit() {
        return debitcredit;
    }

    /**
     * This is the one setter in the class. It stores the new side as given, null included, with no
     * check against sign.
     */
    public void setDebitcredit(String debitcredit) {
        this.debitcredit = debitcredit;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public String getGlbranch() {
        return glbranch;
    }

    public String getGlaccount() {
        return glaccount;
    }

    public String getGlsubacct1() {
        return glsubacct1;
    }

    public String getGlsubacct2() {
        return glsubacct2;
    }

    public String getGlsubacct3() {
        return glsubacct3;
    }

    public String getGlsubacct4() {
        return glsubacct4;
    }

    public String getGlsubacct5() {
        return glsubacct5;
    }

    public int getGlsubtype() {
        return glsubtype;
    }

    public String getCustbranch() {
        return custbranch;
    }

    public String getCusttype() {
        return custtype;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public String getMktid() {
        return mktid;
    }

    public String getSettleid() {
        return settleid;
    }

    public String getTeamid() {
        return teamid;
    }

    public String getSubledger() {
        return subledger;
    }

    public String getSharetype() {
        return sharetype;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public String getCommand() {
        return command;
    }

    public String getTranstype1() {
        return transtype1;
    }

    public String getTranstype2() {
        return transtype2;
    }

    public String getPaytype() {
        return paytype;
    }

    public String getBankcheqcode() {
        return bankcheqcode;
    }
}
