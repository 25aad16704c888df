/*
 * Carries one row of txd for a sharecode and xdate. Most fields are read-only here; only reftype,
 * refdate, refno and postcnfdate can also be written.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of the table txd. */
public class TXDContent extends TableContent {
    private String sharecode;
    private Date xdate;
    private Date closedate;
    private BigDecimal payrate;
    /**
     * dayinperiod and dayinyear are int, so an unset value reads as 0 rather than null, unlike the
     * BigDecimal fields payrate and boi.
     */
    private int dayinperiod;
    private int dayinyear;
    private String lastxi;
    private BigDecimal boi;
    /**
     * reftype, refdate and refno form the settable group here, as xtreftype, xtrefdate and xtrefno
     * do in TXEContent and reftype, refdate and refno in TXEDContent.
     */
    private String reftype;
    private Date refdate;
    private String refno;
    /**
     * postcnfdate has a setter, while paydate, declared next, only has a getter.
     */
    private Date postcnfdate;
    private Date paydate;
    private String par;
    private String xdonxr;

    @Override
    public String getTableName() {
        return "txd";
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
    }

    public Date getClosedate() {
        return closedate;
    }

    public BigDecimal getPayrate() {
        return payrate;
    }

    public int getDayinperiod() {
        return dayinperiod;
    }

    public int getDayinyear() {
        return dayinyear;
    }

    public String getLastxi() {
        return lastxi;
    }

    public BigDecimal getBoi() {
        return boi;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public Date getPostcnfdate() {
        return postcnfdate;
    }

    public void setPostcnfdate(Date postcnfdate) {
        this.postcnfdate = postcnfdate;
    }

    public Date getPaydate() {
        return paydate;
    }

    public String getPar() {
        return par;
    }

    public String getXdonxr() {
        return xdonxr;
    }
}
