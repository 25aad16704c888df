/*
 * Carries one record for the jpi table, the name getTableName returns. It holds account, custacct
 * and custcode strings, a reference type, date and number, an int seqno and three BigDecimal
 * amounts. Each accessor reads or writes one field directly, with no checks or derived values.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jpi. */
public class JPIContent extends TableContent {
    private String account;
    private String custacct;
    private String custcode;
    private BigDecimal intamt;
    /**
     * inttax, intamt and pnamt are independent BigDecimal fields; no net amount is computed here,
     * and equals on BigDecimal also compares scale.
     */
    private BigDecimal inttax;
    private BigDecimal pnamt;
    private Date refdate;
    private String refno;
    private String reftype;
    /**
     * As an int field, seqno defaults to 0 and cannot be null.
     */
    private int seqno;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jpi";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCustacct() {
        return custacct;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public BigDecimal getIntamt() {
        return intamt;
    }

    public void setIntamt(BigDecimal intamt) {
        this.intamt = intamt;
    }

    public BigDecimal getInttax() {
        return inttax;
    }

    public void setInttax(BigDecimal inttax) {
        this.inttax = inttax;
    }

    public BigDecimal getPnamt() {
        return pnamt;
    }

    public void setPnamt(BigDecimal pnamt) {
        this.pnamt = pnamt;
    }

    public Date getRefdate() {
        return refdate;
    }

    /**
     * The given Date is kept by reference, so later changes to that object show through
     * getRefdate.
     */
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

    public int getSeqno() {
        return seqno;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
