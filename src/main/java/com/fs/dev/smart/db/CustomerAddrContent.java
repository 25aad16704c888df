/*
 * Plain bean of three address strings, each with a getter and setter and no checks. Unlike the
 * table classes it does not extend TableContent, so it names no table.
 */
package com.fs.dev.smart.db;

/** A customer's address as the customer library reads it. */
public class CustomerAddrContent {
    private String contractmethod;
    private String faxno1;
    private String faxno2;

    public String getContractmethod() {
        return contractmethod;
    }

    public void setContractmethod(String contractmethod) {
        this.contractmethod = contractmethod;
    }

    public String getFaxno1() {
        return faxno1;
    }

    public void setFaxno1(String faxno1) {
        this.faxno1 = faxno1;
    }

    public String getFaxno2() {
        return faxno2;
    }

    public void setFaxno2(String faxno2) {
        this.faxno2 = faxno2;
    }
}
