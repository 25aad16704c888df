package com.fs.dev.smart.db;

/**
 * The log of table txe: its row with who changed it, when, how and in which program, and a
 * remark on why.
 */
public class LTXEContent extends TXEContent {
    private String logaction;
    private int logseqno;
    private String logoldflag;
    private String remark;

    @Override
    public String getTableName() {
        return "ltxe";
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

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
