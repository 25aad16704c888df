/*
 * Carries one row of tirpackagetype, read-only through this class: an effdate and an enddate, plus
 * ten numbered pairs of an int day and a BigDecimal intrate that share a suffix from 1 to 10.
 * Every field has a getter and none has a setter.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of the table tirpackagetype. */
public class TIRPACKAGETYPEContent extends TableContent {
    /**
     * effdate and enddate are java.sql.Date values and are null unless assigned.
     */
    private Date effdate;
    private Date enddate;
    /**
     * The day fields here are int, unlike the BigDecimal day fields of TIRContent, so an unset day
     * reads as 0 rather than null, while an unset intrate reads as null.
     */
    private int day1;
    private BigDecimal intrate1;
    private int day2;
    private BigDecimal intrate2;
    private int day3;
    private BigDecimal intrate3;
    private int day4;
    private BigDecimal intrate4;
    private int day5;
    private BigDecimal intrate5;
    private int day6;
    private BigDecimal intrate6;
    private int day7;
    private BigDecimal intrate7;
    private int day8;
    private BigDecimal intrate8;
    private int day9;
    private BigDecimal intrate9;
    private int day10;
    private BigDecimal intrate10;

    @Override
    public String getTableName() {
        return "tirpackagetype";
    }

    public Date getEffdate() {
        return effdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    /**
     * The getters follow the same suffix pairing, so getDay3 and getIntrate3 read the third pair
     * and getDay10 and getIntrate10 read the last.
     */
    public int getDay1() {
        return day1;
    }

    public BigDecimal getIntrate1() {
        return intrate1;
    }

    public int getDay2() {
        return day2;
    }

    public BigDecimal getIntrate2() {
        return intrate2;
    }

    public int getDay3() {
        return day3;
    }

    public BigDecimal getIntrate3() {
        return intrate3;
    }

    public int getDay4() {
        return day4;
    }

    public BigDecimal getIntrate4() {
        return intrate4;
    }

    public int getDay5() {
        return day5;
    }

    public BigDecimal getIntrate5() {
        return intrate5;
    }

    public int getDay6() {
        return day6;
    }

    public BigDecimal getIntrate6() {
        return intrate6;
    }

    public int getDay7() {
        return day7;
    }

    public BigDecimal getIntrate7() {
        return intrate7;
    }

    public int getDay8() {
        return day8;
    }

    public BigDecimal getIntrate8() {
        return intrate8;
    }

    public int getDay9() {
        return day9;
    }

    public BigDecimal getIntrate9() {
        return intrate9;
    }

    public int getDay10() {
        return day10;
    }

    public BigDecimal getIntrate10() {
        return intrate10;
    }
}
