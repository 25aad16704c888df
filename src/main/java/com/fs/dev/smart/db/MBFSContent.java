/*
 * Holds one row of table mbfs in eight private fields, each with a setter and none with a getter,
 * and getTableName gives the table name.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of table mbfs. */
public class MBFSContent extends TableContent {
    private String action;
    /**
     * The cd group carries the same four names as in mar and mcq. cdseqno is an int, so it reads 0
     * when never set.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private int cdseqno;
    /**
     * The repost group is a date, a number and a type, laid out like the cd group without a
     * sequence number.
     */
    private Date repostdate;
    private String repostno;
    private String reposttype;

    @Override
    public String getTableName() {
        return "mbfs";
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public void setCdseqno(int cdseqno) {
        this.cdseqno = cdseqno;
    }

    public void setRepostdate(Date repostdate) {
        this.repostdate = repostdate;
    }

    public void setRepostno(String repostno) {
        this.repostno = repostno;
    }

    public void setReposttype(String reposttype) {
        this.reposttype = reposttype;
    }
}
