/*
 * A plain holder of share attributes with a getter and setter for each field. It does not extend
 * TableContent, so it has no getTableName or getKeys of its own. Setters store values as given,
 * with no checks.
 */
package com.fs.dev.smart.db;

/**
 * A share as the stock library reads it: the columns of tst, tmst and tmst2 that the callers use.
 */
public class SharecodeContent {
    private String board;
    /**
     * A primitive int, so it reads 0 until set, and it cannot be null the way the String fields
     * can.
     */
    private int boardlot;
    /**
     * The flag fields are free strings: no allowed set of values is checked here.
     */
    private String dutyflag;
    private String dwcantrade;
    private String fundtaxexempt;
    /**
     * par is kept as a String, not a number, so any arithmetic on it needs a conversion by the
     * caller.
     */
    private String par;
    private String sdcflag;
    private String sharecode;
    private String sharetype;
    private String xchgmkt;

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public int getBoardlot() {
        return boardlot;
    }

    public void setBoardlot(int boardlot) {
        this.boardlot = boardlot;
    }

    public String getDutyflag() {
        return dutyflag;
    }

    public void setDutyflag(String dutyflag) {
        this.dutyflag = dutyflag;
    }

    public String getDwcantrade() {
        return dwcantrade;
    }

    public void setDwcantrade(String dwcantrade) {
        this.dwcantrade = dwcantrade;
    }

    public String getFundtaxexempt() {
        return fundtaxexempt;
    }

    public void setFundtaxexempt(String fundtaxexempt) {
        this.fundtaxexempt = fundtaxexempt;
    }

    public String getPar() {
        return par;
    }

    public void setPar(String par) {
        this.par = par;
    }

    public String getSdcflag() {
        return sdcflag;
    }

    public void setSdcflag(String sdcflag) {
        this.sdcflag = sdcflag;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getSharetype() {
        return sharetype;
    }

    public void setSharetype(String sharetype) {
        this.sharetype = sharetype;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
