/*
 * Plain bean of three customer strings, each with an unchecked getter and setter; it extends
 * nothing and names no table.
 */
package com.fs.dev.smart.db;

/** A customer's details as the customer library reads them. */
public class CustomerFullContent {
    /**
     * custodianflag and custodianid are set apart, and nothing here keeps one consistent with the
     * other.
     */
    private String custodianflag;
    private String custodianid;
    private String personcode;

    public String getCustodianflag() {
        return custodianflag;
    }

    public void setCustodianflag(String custodianflag) {
        this.custodianflag = custodianflag;
    }

    public String getCustodianid() {
        return custodianid;
    }

    public void setCustodianid(String custodianid) {
        this.custodianid = custodianid;
    }

    public String getPersoncode() {
        return personcode;
    }

    public void setPersoncode(String personcode) {
        this.personcode = personcode;
    }
}
