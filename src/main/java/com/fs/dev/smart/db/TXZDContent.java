/*
 * Carries one txzd row, read like txrd. The base fetch fills the plain fields by reflection, then
 * an extra pass copies s_new into the transient newvalue field. Because that field is transient,
 * s_new is left out of insert, update, logging and retain, and getNew is the only way to read it.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** A row of the table txzd. */
public class TXZDContent extends TableContent {
    private String newsharecode;
    private BigDecimal price;
    private String sharecode;
    private Date xdate;
    private int seqno;
    private BigDecimal old;
    private BigDecimal roundup;
    private String roundupflag;
    /** The column s_new (see fetchResult). */
    private transient BigDecimal newvalue;

    @Override
    public String getTableName() {
        return "txzd";
    }

    /** Reads the row; the column s_new fills the field newvalue, since new is no Java name. */
    @Override
    public void fetchResult(ResultSet rs) throws SQLException {
        super.fetchResult(rs);
        if (rs.getRow() == 0) {
            return;
        }
        // Reset for each row so that a result without s_new gives null, not the value of an
        // earlier row.
        newvalue = null;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if ((getPrefix() + "new").equalsIgnoreCase(md.getColumnLabel(i))) {
                newvalue = rs.getBigDecimal(i);
            }
        }
    }

    /**
     * Null until a row with an s_new column has been fetched.
     */
    public BigDecimal getNew() {
        return newvalue;
    }

    public String getNewsharecode() {
        return newsharecode;
    }

    public BigDecimal getPrice() {
        return price;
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

    public BigDecimal getOld() {
        return old;
    }

    public BigDecimal getRoundup() {
        return roundup;
    }

    public String getRoundupflag() {
        return roundupflag;
    }
}
