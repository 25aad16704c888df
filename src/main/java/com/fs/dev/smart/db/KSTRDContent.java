/*
 * Maps one kstrd row into fields, with the numeric columns as BigDecimal and the rest as Strings.
 * Every column has a getter and none has a setter, so the object cannot be changed through this
 * class's own methods. getTableName names the table.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of table kstrd. */
public class KSTRDContent extends TableContent {
    /**
     * buyordlimit and sellordlimit are BigDecimal, so comparisons against them need compareTo.
     * BigDecimal.equals also compares scale, and 2.0 does not equal 2.00.
     */
    private BigDecimal buyordlimit;
    /**
     * canapproveall and the other similar columns are Strings, not booleans. Any test of them
     * compares text, and an unset column stays null rather than false.
     */
    private String canapproveall;
    private String cancelconfirm;
    private String cancovershort;
    private String canshort;
    private BigDecimal dayauth;
    private String flagauth;
    private String flagchange;
    private String frontbranch;
    private String keyorderzone;
    private BigDecimal orderauth;
    private String orderentryseq;
    private String orderentrystyle;
    /**
     * pctapprov has no scale set in this class, so any rounding is left to the code that reads it.
     */
    private BigDecimal pctapprov;
    private BigDecimal sellordlimit;
    private String setid;
    private BigDecimal shortsellap;
    private String supervisorgrp;
    private String tradergrp;
    private String tradertype;
    private String typeapprove;
    private String vieworderseq;
    private String vieworderzone;

    @Override
    public String getTableName() {
        return "kstrd";
    }

    public BigDecimal getBuyordlimit() {
        return buyordlimit;
    }

    public String getCanapproveall() {
        return canapproveall;
    }

    public String getCancelconfirm() {
        return cancelconfirm;
    }

    public String getCancovershort() {
        return cancovershort;
    }

    public String getCanshort() {
        return canshort;
    }

    public BigDecimal getDayauth() {
        return dayauth;
    }

    public String getFlagauth() {
        return flagauth;
    }

    public String getFlagchange() {
        return flagchange;
    }

    public String getFrontbranch() {
        return frontbranch;
    }

    public String getKeyorderzone() {
        return keyorderzone;
    }

    public BigDecimal getOrderauth() {
        return orderauth;
    }

    public String getOrderentryseq() {
        return orderentryseq;
    }

    public String getOrderentrystyle() {
        return orderentrystyle;
    }

    public BigDecimal getPctapprov() {
        return pctapprov;
    }

    public BigDecimal getSellordlimit() {
        return sellordlimit;
    }

    public String getSetid() {
        return setid;
    }

    public BigDecimal getShortsellap() {
        // Returns null when the column was never filled, so arithmetic on the result needs a null
        // check first.
        return shortsellap;
    }

    public String getSupervisorgrp() {
        return supervisorgrp;
    }

    public String getTradergrp() {
        return tradergrp;
    }

    public String getTradertype() {
        return tradertype;
    }

    public String getTypeapprove() {
        return typeapprove;
    }

    public String getVieworderseq() {
        return vieworderseq;
    }

    public String getVieworderzone() {
        return vieworderzone;
    }
}
