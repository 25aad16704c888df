package com.fs.dev.smart.db;

/**
 * The log of table txed: its row with who changed it, when, how and in which program.
 */
public class LTXEDContent extends TXEDContent {
    private String logaction;
    private int logseqno;
    private String logoldflag;

    @Override
    public String getTableName() {
        return "ltxed";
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
