/*
 * Read-only view of one hewt row: seventeen fields, each with a getter and none with a setter, so
 * nothing in the class assigns them. The reference type, date and number lead the field list,
 * followed by the market, customer, share, purpose, broker and trx fields, then the amounts.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * A warrant exercise of the history: table hewt.
 */
public class HEWTContent extends TableContent {
    /**
     * The trio reftype, refdate and refno recurs under the same names in HTRDContent, HTUContent,
     * JADVWContent and JCBLContent.
     */
    private String reftype;
    private Date refdate;
    private String refno;
    private String xchgmkt;
    private String custacct;
    private String custcode;
    private String sharecode;
    private String purpose;
    private String brokerno;
    private String trxbranch;
    private String trxmktid;
    private String trxteamid;
    /**
     * unit, price, amt, commsub and vatsub are kept as stored; nothing here computes amt from unit
     * and price or the fees from amt.
     */
    private BigDecimal unit;
    private BigDecimal price;
    private BigDecimal amt;
    private BigDecimal commsub;
    private BigDecimal vatsub;

    @Override
    public String getTableName() {
        return "hewt";
    }

    public String getReftype() {
        return reftype;
    }

    public Date getRefdate() {
        return refdate;
    }

    public String getRefno() {
        return refno;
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

    public String getSharecode() {
        return sharecode;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getBrokerno() {
        return brokerno;
    }

    public String getTrxbranch() {
        return trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public String getTrxteamid() {
        return trxteamid;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public BigDecimal getCommsub() {
        return commsub;
    }

    public BigDecimal getVatsub() {
        return vatsub;
    }
}
