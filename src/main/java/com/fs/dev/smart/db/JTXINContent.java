/*
 * Maps one jtxin row to fields and names the table through getTableName. effdate is the only
 * column with a setter. Every other column can only be read through this class.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jtxin. */
public class JTXINContent extends TableContent {
    /**
     * The cd and rp groups each pair a reference type and a number with a date. The rr group
     * carries only its type here.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private BigDecimal comm;
    private Date effdate;
    private String paytype;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    private String rrreftype;
    /**
     * comm and vat are BigDecimal with no setter, so they read null until something outside this
     * class's methods fills them.
     */
    private BigDecimal vat;

    @Override
    public String getTableName() {
        return "jtxin";
    }

    public Date getCdrefdate() {
        return cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public BigDecimal getComm() {
        return comm;
    }

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public String getPaytype() {
        return paytype;
    }

    public Date getRprefdate() {
        return rprefdate;
    }

    public String getRprefno() {
        return rprefno;
    }

    public String getRpreftype() {
        return rpreftype;
    }

    public String getRrreftype() {
        return rrreftype;
    }

    public BigDecimal getVat() {
        return vat;
    }
}
