/*
 * Carries one record for the jea table, whose name getTableName returns, with an amount, string
 * references, a date and an int sequence number, each exposed only through a getter.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jea. */
public class JEAContent extends TableContent {
    private BigDecimal amt;
    private String cbankaccno;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * As an int, cdseqno is 0 until assigned and is never null.
     */
    private int cdseqno;
    private String exportno;
    private String transactionno;

    @Override
    public String getTableName() {
        return "jea";
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public String getCbankaccno() {
        return cbankaccno;
    }

    public Date getCdrefdate() {
        return cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public int getCdseqno() {
        return cdseqno;
    }

    public String getExportno() {
        return exportno;
    }

    public String getTransactionno() {
        return transactionno;
    }
}
