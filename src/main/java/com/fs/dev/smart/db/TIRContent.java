/*
 * Carries one row of tir: ten numbered day fields and ten numbered intrate fields, all BigDecimal
 * and so able to be null. No accessors are declared, so the table name is the only public
 * behaviour added here.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of the table tir. */
public class TIRContent extends TableContent {
    private BigDecimal day1;
    private BigDecimal day2;
    private BigDecimal day3;
    private BigDecimal day4;
    private BigDecimal day5;
    private BigDecimal day6;
    private BigDecimal day7;
    private BigDecimal day8;
    private BigDecimal day9;
    private BigDecimal day10;
    private BigDecimal intrate1;
    private BigDecimal intrate2;
    private BigDecimal intrate3;
    private BigDecimal intrate4;
    private BigDecimal intrate5;
    private BigDecimal intrate6;
    private BigDecimal intrate7;
    private BigDecimal intrate8;
    private BigDecimal intrate9;
    private BigDecimal intrate10;

    @Override
    public String getTableName() {
        return "tir";
    }

}
