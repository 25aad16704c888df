/*
 * Adds eight log columns to the jbd row inherited from JBDContent and returns "ljbd" as the table
 * name. The parent's columns plus these map to the log table. Each log column can be set but not
 * read back through this class.
 */
package com.fs.dev.smart.db;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * The log of table jbd: its row with who changed it, when, how and in which program.
 */
public class LJBDContent extends JBDContent {
    private String loguserid;
    private String loguserbranch;
    /**
     * logsysdate is a Timestamp with time of day; logeditdate is a java.sql.Date.
     */
    private Timestamp logsysdate;
    private String logprogname;
    private Date logeditdate;
    private String logaction;
    /**
     * An int, so logseqno is 0 rather than null until set.
     */
    private int logseqno;
    private String logoldflag;

    @Override
    public String getTableName() {
        return "ljbd";
    }

    public void setLoguserid(String loguserid) {
        this.loguserid = loguserid;
    }

    public void setLoguserbranch(String loguserbranch) {
        this.loguserbranch = loguserbranch;
    }

    public void setLogsysdate(Timestamp logsysdate) {
        this.logsysdate = logsysdate;
    }

    public void setLogprogname(String logprogname) {
        this.logprogname = logprogname;
    }

    public void setLogeditdate(Date logeditdate) {
        this.logeditdate = logeditdate;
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
