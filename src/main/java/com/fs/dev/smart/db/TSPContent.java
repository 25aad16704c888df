/*
 * Carries one row of tsp for one sharecode: close date and prices, the day's unit and amount,
 * average, bid and offer prices, and several string flags. Most fields have both accessors, but
 * lastcloseprice, bidprice, offerprice, complienceflag, sectorial_number and lastclosedate can
 * only be set here.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Timestamp;

/** A row of the table tsp. */
public class TSPContent extends TableContent {
    private String sharecode;
    /**
     * closedate and lastclosedate are java.sql.Timestamp rather than java.sql.Date as in the other
     * row classes, so they carry a time of day as well as a date.
     */
    private Timestamp closedate;
    private BigDecimal closeprice;
    private BigDecimal lastcloseprice;
    /**
     * today_unit is reached through getTodayunit and setTodayunit; the accessors drop the
     * underscore of the field name, as setSectorialnumber does for sectorial_number.
     */
    private BigDecimal today_unit;
    private String designed;
    private String suspension;
    private String notice;
    private BigDecimal todayamt;
    private BigDecimal avgprice;
    private BigDecimal bidprice;
    private BigDecimal offerprice;
    private String complienceflag;
    private String sectorial_number;
    private Timestamp lastclosedate;

    @Override
    public String getTableName() {
        return "tsp";
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public Timestamp getClosedate() {
        return closedate;
    }

    public void setClosedate(Timestamp closedate) {
        this.closedate = closedate;
    }

    public BigDecimal getCloseprice() {
        return closeprice;
    }

    public void setCloseprice(BigDecimal closeprice) {
        this.closeprice = closeprice;
    }

    /**
     * This setter has no matching getter, so a value stored here goes into the bean but cannot be
     * read back through this class.
     */
    public void setLastcloseprice(BigDecimal lastcloseprice) {
        this.lastcloseprice = lastcloseprice;
    }

    public BigDecimal getTodayunit() {
        return today_unit;
    }

    public void setTodayunit(BigDecimal todayunit) {
        this.today_unit = todayunit;
    }

    public String getDesigned() {
        return designed;
    }

    public void setDesigned(String designed) {
        this.designed = designed;
    }

    public String getSuspension() {
        return suspension;
    }

    public void setSuspension(String suspension) {
        this.suspension = suspension;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public BigDecimal getTodayamt() {
        return todayamt;
    }

    public void setTodayamt(BigDecimal todayamt) {
        this.todayamt = todayamt;
    }

    public BigDecimal getAvgprice() {
        return avgprice;
    }

    public void setAvgprice(BigDecimal avgprice) {
        this.avgprice = avgprice;
    }

    public void setBidprice(BigDecimal bidprice) {
        this.bidprice = bidprice;
    }

    public void setOfferprice(BigDecimal offerprice) {
        this.offerprice = offerprice;
    }

    public void setComplienceflag(String complienceflag) {
        this.complienceflag = complienceflag;
    }

    public void setSectorialnumber(String sectorialnumber) {
        this.sectorial_number = sectorialnumber;
    }

    public void setLastclosedate(Timestamp lastclosedate) {
        this.lastclosedate = lastclosedate;
    }
}
