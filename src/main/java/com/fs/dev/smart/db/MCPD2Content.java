package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mcpd2. */
public class MCPD2Content extends TableContent {
    private String custacct;
    private String custcode;
    private BigDecimal inamtmake;
    private Date indate;
    private String inno;
    private String inpurpose;
    private String intype;
    private BigDecimal matcost;
    private BigDecimal matinamtmake;
    private BigDecimal matoutamtmake;
    private BigDecimal outamtmake;
    private Date outdate;
    private String outno;
    private String outtype;
    private String sharecode;

    @Override
    public String getTableName() {
        return "mcpd2";
    }

    public String getCustacct() {
        return custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public BigDecimal getInamtmake() {
        return inamtmake;
    }

    public Date getIndate() {
        return indate;
    }

    public String getInno() {
        return inno;
    }

    public String getInpurpose() {
        return inpurpose;
    }

    public String getIntype() {
        return intype;
    }

    public BigDecimal getMatcost() {
        return matcost;
    }

    public BigDecimal getMatinamtmake() {
        return matinamtmake;
    }

    public BigDecimal getMatoutamtmake() {
        return matoutamtmake;
    }

    public BigDecimal getOutamtmake() {
        return outamtmake;
    }

    public Date getOutdate() {
        return outdate;
    }

    public String getOutno() {
        return outno;
    }

    public String getOuttype() {
        return outtype;
    }

    public String getSharecode() {
        return sharecode;
    }
}
