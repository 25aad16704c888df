package com.fs.dev.smart.db;

/** A row of the table tml. */
public class TMLContent extends TableContent {
    private int comp_initialrate;
    private int comp_callrate;
    private int comp_forcesellrate;
    private int comp_sinitialrate;
    private int comp_scallrate;
    private int comp_sforcerate;
    private int std_initialrate;
    private int std_callrate;
    private int std_forcesellrate;
    private int std_scallrate;
    private int std_sinitialrate;
    private int std_sforcerate;
    private String custacct;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "tml";
    }

    public int getCompinitialrate() {
        return comp_initialrate;
    }

    public void setCompinitialrate(int compinitialrate) {
        this.comp_initialrate = compinitialrate;
    }

    public int getCompcallrate() {
        return comp_callrate;
    }

    public void setCompcallrate(int compcallrate) {
        this.comp_callrate = compcallrate;
    }

    public int getCompforcesellrate() {
        return comp_forcesellrate;
    }

    public void setCompforcesellrate(int compforcesellrate) {
        this.comp_forcesellrate = compforcesellrate;
    }

    public int getCompsinitialrate() {
        return comp_sinitialrate;
    }

    public void setCompsinitialrate(int compsinitialrate) {
        this.comp_sinitialrate = compsinitialrate;
    }

    public int getCompscallrate() {
        return comp_scallrate;
    }

    public void setCompscallrate(int compscallrate) {
        this.comp_scallrate = compscallrate;
    }

    public int getCompsforcerate() {
        return comp_sforcerate;
    }

    public void setCompsforcerate(int compsforcerate) {
        this.comp_sforcerate = compsforcerate;
    }

    public int getStdinitialrate() {
        return std_initialrate;
    }

    public int getStdcallrate() {
        return std_callrate;
    }

    public int getStdforcesellrate() {
        return std_forcesellrate;
    }

    public int getStdscallrate() {
        return std_scallrate;
    }

    public int getStdsinitialrate() {
        return std_sinitialrate;
    }

    public int getStdsforcerate() {
        return std_sforcerate;
    }

    public String getCustacct() {
        return custacct;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }
}
