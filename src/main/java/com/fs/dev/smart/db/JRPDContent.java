/*
 * Carries one record for the jrpd table, the name getTableName returns. It holds payamt, paidamt
 * and returnamt, the trxbranch, trxmktid, trxsettleid and trxteamid strings, and two references,
 * the plain ref and the rp one, each with a type, date, number and int sequence number. Accessors
 * touch one field each. getRefer and getRPRefer join a reference's type, date and number into one
 * dash-separated string.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jrpd. */
public class JRPDContent extends TableContent {
    private BigDecimal paidamt;
    /**
     * payamt, paidamt and returnamt are independent BigDecimal fields, and no amount here is
     * computed from the others; BigDecimal.equals also compares scale.
     */
    private BigDecimal payamt;
    private Date refdate;
    private String refno;
    private String reftype;
    private BigDecimal returnamt;
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    /**
     * rpseqno and seqno are ints, so both start at 0 and neither can be null.
     */
    private int rpseqno;
    private int seqno;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jrpd";
    }

    public void setPaidamt(BigDecimal paidamt) {
        this.paidamt = paidamt;
    }

    public BigDecimal getPayamt() {
        return payamt;
    }

    public void setPayamt(BigDecimal payamt) {
        this.payamt = payamt;
    }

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

    public void setReturnamt(BigDecimal returnamt) {
        this.returnamt = returnamt;
    }

    public Date getRprefdate() {
        return rprefdate;
    }

    public void setRprefdate(Date rprefdate) {
        this.rprefdate = rprefdate;
    }

    public String getRprefno() {
        return rprefno;
    }

    public void setRprefno(String rprefno) {
        this.rprefno = rprefno;
    }

    public String getRpreftype() {
        return rpreftype;
    }

    public void setRpreftype(String rpreftype) {
        this.rpreftype = rpreftype;
    }

    public int getRpseqno() {
        return rpseqno;
    }

    public void setRpseqno(int rpseqno) {
        this.rpseqno = rpseqno;
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }

    public String getTrxbranch() {
        return trxbranch;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public String getTrxmktid() {
        return trxmktid;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public String getTrxsettleid() {
        return trxsettleid;
    }

    public void setTrxsettleid(String trxsettleid) {
        this.trxsettleid = trxsettleid;
    }

    public String getTrxteamid() {
        return trxteamid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }

    /** The RP refer as the messages show it: type-date-no. */
    public String getRPRefer() {
        // Concatenation prints a null part as null and renders rprefdate through Date.toString in
        // year-month-day form. With rpreftype Y, rprefno 3 and no date set, it yields Y-null-3.
        // rpseqno is not part of the result, so two rows differing only in rpseqno give the same
        // text.
        return rpreftype + "-" + rprefdate + "-" + rprefno;
    }

    /** The refer as the messages show it: type-date-no. */
    public String getRefer() {
        // Works like getRPRefer on reftype, refdate and refno, and seqno is likewise left out.
        return reftype + "-" + refdate + "-" + refno;
    }
}
