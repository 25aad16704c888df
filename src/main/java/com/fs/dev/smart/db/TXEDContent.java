/*
 * Carries one row of txed plus one extra column. fetchResult lets TableContent read the row first,
 * then looks through the column labels for the prefix followed by new and keeps that value for
 * getNew. Only refdate, reftype, refno and exrefdate have setters.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** A row of the table txed. */
public class TXEDContent extends TableContent {
    private String sharecode;
    private Date xdate;
    private int seqno;
    private String newsharecode;
    private Date paydate;
    private BigDecimal price;
    private BigDecimal old;
    private BigDecimal roundup;
    private String roundupflag;
    private Date refdate;
    private String reftype;
    private String refno;
    private Date xtradedate;
    private Date exrefdate;
    /** The column s_new (see fetchResult). */
    private transient BigDecimal newvalue;

    @Override
    public String getTableName() {
        return "txed";
    }

    /** Reads the row; the column s_new fills the field newvalue, since new is no Java name. */
    @Override
    public void fetchResult(ResultSet rs) throws SQLException {
        // super.fetchResult runs first, so whatever it sets is already in place before newvalue is
        // handled.
        super.fetchResult(rs);
        // getRow returns 0 when the result set has no current row, such as before the first next()
        // or after the last row, and then nothing more is read.
        if (rs.getRow() == 0) {
            return;
        }
        // Cleared before the scan so that, when no column matches, getNew returns null instead of
        // a value read earlier into the same bean.
        newvalue = null;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // The match is on the column label, so a query alias counts, and case is ignored; with
            // a prefix of s_, a label S_NEW matches. If several labels match, the last one wins.
            if ((getPrefix() + "new").equalsIgnoreCase(md.getColumnLabel(i))) {
                // getBigDecimal returns null for SQL NULL, so getNew can be null even when the
                // column is present.
                newvalue = rs.getBigDecimal(i);
            }
        }
    }

    public BigDecimal getNew() {
        return newvalue;
    }

    public String getSharecode() {
        return sharecode;
    }

    public Date getXdate() {
        return xdate;
    }

    public int getSeqno() {
        return seqno;
    }

    public String getNewsharecode() {
        return newsharecode;
    }

    public Date getPaydate() {
        return paydate;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getOld() {
        return old;
    }

    public BigDecimal getRoundup() {
        return roundup;
    }

    public String getRoundupflag() {
        return roundupflag;
    }

    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public Date getXtradedate() {
        return xtradedate;
    }

    public Date getExrefdate() {
        return exrefdate;
    }

    public void setExrefdate(Date exrefdate) {
        this.exrefdate = exrefdate;
    }
}
