/*
 * Holds one row of table mcq in private fields, and getTableName gives the table name. Every field
 * except crosstype, holdflag, postdate and receivedate has both a getter and a setter. Its columns
 * are those of MARContent plus bankaccname, remark and transactionno. LMCQContent builds its log
 * row on top of this class. Money is BigDecimal, dates are java.sql.Date and cdseqno is an int.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table mcq. */
public class MCQContent extends TableContent {
    /**
     * account, custacct and custcode are the same names carried by the mar and mcbl rows.
     */
    private String account;
    /**
     * adjamt and amt are BigDecimal, held as exact decimals and null until set. Code that sums
     * them has to handle an unset value before calling add.
     */
    private BigDecimal adjamt;
    private BigDecimal amt;
    /**
     * bankaccname is one of three columns that mcq has and mar lacks. The other two are remark and
     * transactionno.
     */
    private String bankaccname;
    /**
     * The bbank and cbank groups each hold an account number, a branch code and a bank code.
     * Unlike in MARContent, all six can be read back here.
     */
    private String bbankaccno;
    private String bbankbranchcode;
    private String bbankcode;
    private String cbankaccno;
    private String cbankbranchcode;
    private String cbankcode;
    /**
     * The cd reference group is shared by name with mar and mbfs. Its cdseqno is an int and reads
     * 0 when never set.
     */
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private int cdseqno;
    private String clearbankcode;
    /**
     * crosstype, holdflag and receivedate can be set but have no getter in this class.
     */
    private String crosstype;
    private String custacct;
    private String custcode;
    private String custtype;
    private String holdflag;
    private String oldpaytype;
    private String paytype;
    /**
     * postdate has a getter and no setter here. printdate has both, unlike in MARContent, where it
     * has only a getter.
     */
    private Date postdate;
    private Date printdate;
    private Date receivedate;
    /**
     * remark is a free String with no length or content check here.
     */
    private String remark;
    /**
     * The rpref group is a date, a number and a type, with no sequence number, matching the same
     * group in mar.
     */
    private Date rprefdate;
    private String rprefno;
    private String rpreftype;
    private Date settledate;
    /**
     * status has a getter here, while MARContent only sets the column of the same name.
     */
    private String status;
    /**
     * transactionno is a String and is stored as given, with no format check.
     */
    private String transactionno;
    private String transtype1;
    private String transtype2;
    private String trxbranch;
    private String trxmktid;
    private String trxsettleid;
    private String trxteamid;

    /**
     * Returns mcq. LMCQContent replaces it with lmcq and inherits every field declared here.
     */
    @Override
    public String getTableName() {
        return "mcq";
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

    /**
     * Returns the stored BigDecimal with no scale or rounding applied here, or null if amt was
     * never set.
     */
    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public String getBankaccname() {
        return bankaccname;
    }

    public void setBankaccname(String bankaccname) {
        this.bankaccname = bankaccname;
    }

    public String getBbankaccno() {
        return bbankaccno;
    }

    public void setBbankaccno(String bbankaccno) {
        this.bbankaccno = bbankaccno;
    }

    public String getBbankbranchcode() {
        return bbankbranchcode;
    }

    public void setBbankbranchcode(String bbankbranchcode) {
        this.bbankbranchcode = bbankbranchcode;
    }

    public String getBbankcode() {
        return bbankcode;
    }

    public void setBbankcode(String bbankcode) {
        this.bbankcode = bbankcode;
    }

    public String getCbankaccno() {
        return cbankaccno;
    }

    public void setCbankaccno(String cbankaccno) {
        this.cbankaccno = cbankaccno;
    }

    public String getCbankbranchcode() {
        return cbankbranchcode;
    }

    public void setCbankbranchcode(String cbankbranchcode) {
        this.cbankbranchcode = cbankbranchcode;
    }

    public String getCbankcode() {
        return cbankcode;
    }

    public void setCbankcode(String cbankcode) {
        this.cbankcode = cbankcode;
    }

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
     * Returns 0 for a row whose sequence number was never set, because an int field can't hold
     * null.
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

    public String getCusttype() {
        return custtype;
    }

    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }

    public void setHoldflag(String holdflag) {
        this.holdflag = holdflag;
    }

    public String getOldpaytype() {
        return oldpaytype;
    }

    public void setOldpaytype(String oldpaytype) {
        this.oldpaytype = oldpaytype;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    /**
     * Returns null unless the field was given a value outside this class, since no setter here
     * assigns it.
     */
    public Date getPostdate() {
        return postdate;
    }

    public Date getPrintdate() {
        return printdate;
    }

    public void setPrintdate(Date printdate) {
        this.printdate = printdate;
    }

    public void setReceivedate(Date receivedate) {
        this.receivedate = receivedate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransactionno() {
        return transactionno;
    }

    public void setTransactionno(String transactionno) {
        this.transactionno = transactionno;
    }

    public String getTranstype1() {
        return transtype1;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public String getTranstype2() {
        return transtype2;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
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
}
