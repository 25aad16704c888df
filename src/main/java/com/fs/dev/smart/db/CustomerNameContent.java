/*
 * Plain bean of five name strings with getters and setters, plus isEmpty, which tells an unfilled
 * result from a filled one.
 */
package com.fs.dev.smart.db;

/** A customer's name as the customer library reads it. */
public class CustomerNameContent {
    /**
     * custtype and frontcusttype are separate fields, and neither setter touches the other.
     */
    private String custtype;
    private String ename;
    private String esurname;
    private String etitle;
    private String frontcusttype;

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getEsurname() {
        return esurname;
    }

    public void setEsurname(String esurname) {
        this.esurname = esurname;
    }

    public String getEtitle() {
        return etitle;
    }

    public void setEtitle(String etitle) {
        this.etitle = etitle;
    }

    public String getFrontcusttype() {
        return frontcusttype;
    }

    public void setFrontcusttype(String frontcusttype) {
        this.frontcusttype = frontcusttype;
    }

    /** True when the library found no name: none of the fields is set. */
    public boolean isEmpty() {
        // Tests only for null, so an empty or blank string counts as set: with ename set to "" and
        // the rest null, the result is false.
        return custtype == null && ename == null && esurname == null && etitle == null && frontcusttype == null;
    }
}
