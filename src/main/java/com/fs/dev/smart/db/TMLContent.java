package com.fs.dev.smart.db;

/** A row of the table tml. */
public class TMLContent extends TableContent {
    private int compinitialrate;
    private int compcallrate;
    private int compforcesellrate;
    private int compsinitialrate;
    private int compscallrate;
    private int compsforcerate;
    private int stdinitialrate;
    private int stdcallrate;
    private int stdforcesellrate;
    private int stdscallrate;
    private int stdsinitialrate;
    private int stdsforcerate;
    private String custacct;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "tml";
    }

    public int getCompinitialrate() {
        return compinitialrate;
    }

    public void setCompinitialrate(int compinitialrate) {
        this.compinitialrate = compinitialrate;
    }

    public int getCompcallrate() {
        return compcallrate;
    }

    public void setCompcallrate(int compcallrate) {
        this.compcallrate = compcallrate;
    }

    public int getCompforcesellrate() {
        return compforcesellrate;
    }

    public void setCompforcesellrate(int compforcesellrate) {
        this.compforcesellrate = compforcesellrate;
    }

    public int getCompsinitialrate() {
        return compsinitialrate;
    }

    public void setCompsinitialrate(int compsinitialrate) {
        this.compsinitialrate = compsinitialrate;
    }

    public int getCompscallrate() {
        return compscallrate;
    }

    public void setCompscallrate(int compscallrate) {
        this.compscallrate = compscallrate;
    }

    public int getCompsforcerate() {
        return compsforcerate;
    }

    public void setCompsforcerate(int compsforcerate) {
        this.compsforcerate = compsforcerate;
    }

    public int getStdinitialrate() {
        return stdinitialrate;
    }

    public int getStdcallrate() {
        return stdcallrate;
    }

    public int getStdforcesellrate() {
        return stdforcesellrate;
    }

    public int getStdscallrate() {
        return stdscallrate;
    }

    public int getStdsinitialrate() {
        return stdsinitialrate;
    }

    public int getStdsforcerate() {
        return stdsforcerate;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
