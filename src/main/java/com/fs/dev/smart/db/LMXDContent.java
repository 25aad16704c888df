package com.fs.dev.smart.db;

/**
 * The log of table mxd: its row with who changed it, when, how and in which program.
 */
public class LMXDContent extends MXDContent {
    private String logaction;
    private int logseqno;
    private String logoldflag;

    @Override
    public String getTableName() {
        return "lmxd";
    }

    public void setLogaction(String logaction) {
        this.logaction = logaction;
    }

    public void setLogseqno(int logseqno) {
        this.logseqno = logseqno;
    }

    public void setLogoldflag(String logoldflag) {
        this.logoldflag = logoldflag;
    }
}
