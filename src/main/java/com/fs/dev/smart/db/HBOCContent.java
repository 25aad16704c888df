/*
 * Write-only row for table hboc: four fields with setters and no getters, so this class offers no
 * way to read them back.
 */
package com.fs.dev.smart.db;

import java.sql.Date;
import java.sql.Time;

/**
 * A cancel of an order taken from the exchange file: table hboc.
 */
public class HBOCContent extends TableContent {
    private Date orderdate;
    /**
     * orderno is an int, so an order number that was never set is 0, not null.
     */
    private int orderno;
    private String cancelid;
    /**
     * canceltime is a java.sql.Time, a time of day only; the day is kept apart in orderdate.
     */
    private Time canceltime;

    @Override
    public String getTableName() {
        return "hboc";
    }

    public void setOrderdate(Date orderdate) {
        this.orderdate = orderdate;
    }

    public void setOrderno(int orderno) {
        this.orderno = orderno;
    }

    public void setCancelid(String cancelid) {
        this.cancelid = cancelid;
    }

    public void setCanceltime(Time canceltime) {
        this.canceltime = canceltime;
    }
}
