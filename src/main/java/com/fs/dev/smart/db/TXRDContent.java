/*
 * Carries one txrd row. Columns reach the fields through TableContent's reflection, except s_new:
 * its field is transient, so columns() skips it and fetchResult reads it by hand after the base
 * pass. Being transient also keeps it out of insert, update, logging, retain and getValue, so this
 * bean reads s_new but never writes it. The odd, rx and plain reference type, date and number
 * fields have setters for callers to fill in.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** A row of the table txrd. */
public class TXRDContent extends TableContent {
    private String stocktype;
    private String oddreftype;
    private Date oddrefdate;
    private String oddrefno;
    private String sharecode;
    private Date xdate;
    private int seqno;
    private BigDecimal oddpayrate;
    private String roundupflag;
    private BigDecimal old;
    private BigDecimal roundup;
    private BigDecimal oddunit;
    private int odddecimal;
    private String rounduptype;
    private String newsharecode;
    private Date rxrefdate;
    private String xtradepurpose;
    private BigDecimal price;
    private Date paydate;
    private Date refdate;
    private String reftype;
    private String refno;
    private Date xtradedate;
    private Date oddpaydate;
    /** The column s_new (see fetchResult). */
    private transient BigDecimal newvalue;

    @Override
    public String getTableName() {
        return "txrd";
    }

    /** Reads the row; the column s_new fills the field newvalue, since new is no Java name. */
    @Override
    public void fetchResult(ResultSet rs) throws SQLException {
        // The base pass runs first: on a result set not yet on a row, it moves to the first row,
        // so the row check below sees where that left the cursor.
        super.fetchResult(rs);
        // Row 0 here means the base pass found no row; the fields, newvalue included, then stay as
        // they were.
        if (rs.getRow() == 0) {
            return;
        }
        // Cleared before the search so that a result without an s_new column gives null rather
        // than the value of an earlier row.
        newvalue = null;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Labels are compared case-insensitively with the prefix plus new, so with the prefix
            // s_ both s_new and S_NEW match; if two labels matched, the later column would win.
            if ((getPrefix() + "new").equalsIgnoreCase(md.getColumnLabel(i))) {
                newvalue = rs.getBigDecimal(i);
            }
        }
    }

    /**
     * Named getNew because new is a keyword; getValue("new") cannot reach this value, since
     * columns() leaves out transient fields.
     */
    public BigDecimal getNew() {
        return newvalue;
    }

    public String getStocktype() {
        return stocktype;
    }

    public String getOddreftype() {
        return oddreftype;
    }

    public void setOddreftype(String oddreftype) {
        this.oddreftype = oddreftype;
    }

    public Date getOddrefdate() {
        return oddrefdate;
    }

    public void setOddrefdate(Date oddrefdate) {
        this.oddrefdate = oddrefdate;
    }

    public String getOddrefno() {
        return oddrefno;
    }

    public void setOddrefno(String oddrefno) {
        this.oddrefno = oddrefno;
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

    public BigDecimal getOddpayrate() {
        return oddpayrate;
    }

    public String getRoundupflag() {
        return roundupflag;
    }

    public BigDecimal getOld() {
        return old;
    }

    public BigDecimal getRoundup() {
        return roundup;
    }

    public BigDecimal getOddunit() {
        return oddunit;
    }

    public int getOdddecimal() {
        return odddecimal;
    }

    public String getRounduptype() {
        return rounduptype;
    }

    public String getNewsharecode() {
        return newsharecode;
    }

    public Date getRxrefdate() {
        return rxrefdate;
    }

    public void setRxrefdate(Date rxrefdate) {
        this.rxrefdate = rxrefdate;
    }

    public String getXtradepurpose() {
        return xtradepurpose;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public Date getPaydate() {
        return paydate;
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

    public Date getOddpaydate() {
        return oddpaydate;
    }
}
