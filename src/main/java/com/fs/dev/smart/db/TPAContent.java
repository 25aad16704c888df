/*
 * Carries one row of tpa. Every field except account and custacct can be both read and written;
 * those two only have setters, so a caller that fills them cannot read them back through this
 * class.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table tpa. */
public class TPAContent extends TableContent {
    private String account;
    private String custacct;
    private String custcode;
    /**
     * pinpassword and updpasswd are plain String fields with plain accessors; nothing in this
     * class transforms or checks what is stored in them.
     */
    private String pinpassword;
    private Date expiredate;
    private String updpasswd;

    @Override
    public String getTableName() {
        return "tpa";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public String getPinpassword() {
        return pinpassword;
    }

    public void setPinpassword(String pinpassword) {
        this.pinpassword = pinpassword;
    }

    public Date getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    public String getUpdpasswd() {
        return updpasswd;
    }

    public void setUpdpasswd(String updpasswd) {
        this.updpasswd = updpasswd;
    }
}
