/*
 * Holds one row of table jss. Its columns are its own reference and seqno; matreftype, matrefno
 * and matrefdate; an old reference with oldseqno; a repost reference; and account, customer,
 * share, user and shortunit columns. Most columns have only setters here; the getters cover
 * refdate, refno, reftype and seqno. getTableName names the table.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jss. */
public class JSSContent extends TableContent {
    private String account;
    private String custacct;
    private String custcode;
    private String custtype;
    private Date matrefdate;
    private String matrefno;
    private String matreftype;
    /**
     * oldreftype, oldrefno, oldrefdate and oldseqno are separate fields with separate setters, and
     * nothing here checks that they are set together.
     */
    private Date oldrefdate;
    private String oldrefno;
    private String oldreftype;
    /**
     * oldseqno and seqno are int, so they read 0 when never set, and a zero cannot be told apart
     * from an unset column.
     */
    private int oldseqno;
    private Date refdate;
    private String refno;
    private String reftype;
    /**
     * reposttype, repostno and repostdate follow the same pattern as the other reference groups:
     * type, number and date, each set on its own.
     */
    private Date repostdate;
    private String repostno;
    private String reposttype;
    private int seqno;
    private String sharecode;
    /**
     * shortunit holds an exact decimal and starts null until setShortunit runs.
     */
    private BigDecimal shortunit;
    private String userbranch;
    private String userid;

    /**
     * Returns the constant jss, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jss";
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public void setMatrefdate(Date matrefdate) {
        this.matrefdate = matrefdate;
    }

    public void setMatrefno(String matrefno) {
        this.matrefno = matrefno;
    }

    public void setMatreftype(String matreftype) {
        this.matreftype = matreftype;
    }

    public void setOldrefdate(Date oldrefdate) {
        this.oldrefdate = oldrefdate;
    }

    public void setOldrefno(String oldrefno) {
        this.oldrefno = oldrefno;
    }

    public void setOldreftype(String oldreftype) {
        this.oldreftype = oldreftype;
    }

    public void setOldseqno(int oldseqno) {
        this.oldseqno = oldseqno;
    }

    /**
     * Returns the held Date itself, not a copy, so changes made through setTime reach the row.
     */
    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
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

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public void setShortunit(BigDecimal shortunit) {
        this.shortunit = shortunit;
    }

    public void setUserbranch(String userbranch) {
        this.userbranch = userbranch;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
