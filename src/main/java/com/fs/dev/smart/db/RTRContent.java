/*
 * Represents one rtr row as fourteen private fields, each exposed only through a getter. No setter
 * is declared, so outside code can read the values but cannot change them through this class. It
 * overrides getTableName and, unlike MXSContent, not getKeys.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table rtr. */
public class RTRContent extends TableContent {
    private String brokerno;
    private String custacct;
    private String custcode;
    /**
     * price and unit are BigDecimal and read null when unset. The class does not derive any amount
     * from them.
     */
    private BigDecimal price;
    private String purpose;
    /**
     * refdate and repostdate are java.sql.Date values, and the class places no ordering rule
     * between them.
     */
    private Date refdate;
    /**
     * refno, reftype and refdate use the same names as the reference fields in SubJSHContent.
     */
    private String refno;
    private String reftype;
    private String remainmethod;
    private Date repostdate;
    private String repostst;
    private String sharecode;
    private BigDecimal unit;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "rtr";
    }

    public String getBrokerno() {
        return brokerno;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPurpose() {
        return purpose;
    }

    public Date getRefdate() {
        return refdate;
    }

    public String getRefno() {
        return refno;
    }

    public String getReftype() {
        return reftype;
    }

    public String getRemainmethod() {
        return remainmethod;
    }

    public Date getRepostdate() {
        return repostdate;
    }

    public String getRepostst() {
        return repostst;
    }

    public String getSharecode() {
        return sharecode;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
