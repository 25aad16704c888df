/*
 * Holds one row of table mar in private fields, most of them with a setter and some with a getter,
 * and getTableName gives the table name. Money columns are BigDecimal, dates are java.sql.Date and
 * cdseqno is an int. The four-argument insert forwards to insert(Connection), so both overloads
 * write the row in the same way. LMARContent extends this class, so every field here is also a
 * column of its log row.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

/** A row of table mar. */
public class MARContent extends TableContent {
    /**
     * account, custacct and custcode appear under the same names in the mcq and mcbl rows.
     */
    private String account;
    /**
     * Both amounts are BigDecimal, so they are held as exact decimals and stay null, not zero,
     * until set. Arithmetic on an unset one, such as getAmt().add(x), throws a
     * NullPointerException.
     */
    private BigDecimal adjamt;
    private BigDecimal amt;
    /**
     * The bbank and cbank groups each hold an account number, a branch code and a bank code. This
     * class only sets them and offers no getter for them.
     */
    private String bbankaccno;
    private String bbankbranchcode;
    private String bbankcode;
    private String cbankaccno;
    private String cbankbranchcode;
    private String cbankcode;
    /**
     * cdrefdate, cdrefno, cdreftype and cdseqno form one reference group, and mbfs and mcq carry
     * it under the same four names.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    /**
     * An int column, so a row that never gets setCdseqno carries 0, because an int can't be null
     * the way the object fields can.
     */
    private int cdseqno;
    private String clearbankcode;
    private String crosstype;
    private String custacct;
    private String custcode;
    private String custtype;
    private String holdflag;
    private String oldpaytype;
    private String paytype;
    /**
     * postdate and printdate have getters but no setter in this class, so nothing here assigns
     * them.
     */
    private Date postdate;
    private Date printdate;
    private Date receivedate;
    private Date rprefdate;
    /**
     * The rpref group pairs a date, a number and a type like the cd group, but it has no sequence
     * number.
     */
    private String rprefno;
    private String rpreftype;
    private Date settledate;
    /**
     * status can be set here but not read back through this class. MCQContent has a getter for the
     * same column.
     */
    private String status;
    private String transtype1;
    private String transtype2;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;

    /**
     * Returns mar. LMARContent overrides it with lmar and keeps every column declared here.
     */
    @Override
    public String getTableName() {
        return "mar";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAdjamt() {
        return adjamt;
    }

    public void setAdjamt(BigDecimal adjamt) {
        this.adjamt = adjamt;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setBbankaccno(String bbankaccno) {
        this.bbankaccno = bbankaccno;
    }

    public void setBbankbranchcode(String bbankbranchcode) {
        this.bbankbranchcode = bbankbranchcode;
    }

    public void setBbankcode(String bbankcode) {
        this.bbankcode = bbankcode;
    }

    public void setCbankaccno(String cbankaccno) {
        this.cbankaccno = cbankaccno;
    }

    public void setCbankbranchcode(String cbankbranchcode) {
        this.cbankbranchcode = cbankbranchcode;
    }

    public void setCbankcode(String cbankcode) {
        this.cbankcode = cbankcode;
    }

    /**
     * Returns null if the date was never set. java.sql.Date carries no time of day.
     */
    public Date getCdrefdate() {
        return cdrefdate;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    /**
     * Returns 0 for a row whose sequence number was never set.
     */
    public int getCdseqno() {
        return cdseqno;
    }

    public void setCdseqno(int cdseqno) {
        this.cdseqno = cdseqno;
    }

    public String getClearbankcode() {
        return clearbankcode;
    }

    public void setClearbankcode(String clearbankcode) {
        this.clearbankcode = clearbankcode;
    }

    public void setCrosstype(String crosstype) {
        this.crosstype = crosstype;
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

    public void setHoldflag(String holdflag) {
        this.holdflag = holdflag;
    }

    public void setOldpaytype(String oldpaytype) {
        this.oldpaytype = oldpaytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public Date getPostdate() {
        return postdate;
    }

    public Date getPrintdate() {
        return printdate;
    }

    public void setReceivedate(Date receivedate) {
        this.receivedate = receivedate;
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

    public Date getSettledate() {
        return settledate;
    }

    public void setSettledate(Date settledate) {
        this.settledate = settledate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTranstype1() {
        return transtype1;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
    }

    public void setTrxbranch(String trxbranch) {
        this.trxbranch = trxbranch;
    }

    public void setTrxmktid(String trxmktid) {
        this.trxmktid = trxmktid;
    }

    public void setTrxsettleid(String trxsettleid) {
        this.trxsettleid = trxsettleid;
    }

    public void setTrxteamid(String trxteamid) {
        this.trxteamid = trxteamid;
    }

    /**
     * The insert that the payable post calls with three more values; the caller passes null for
     * each, so the row goes in as {@link #insert(Connection)}.
     */
    public int insert(Connection conn, Connection refconn, Object value1, Object value2) throws SQLException {
        // refconn, value1 and value2 are not read, so whatever they hold, the returned count and
        // any SQLException are those of insert(conn).
        return insert(conn);
    }
}
