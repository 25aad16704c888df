package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * A row of table mgl. The debit/credit flag is column s_debit_credit, as the code's SQL names
 * it.
 */
public class MGLContent extends TableContent {
    private BigDecimal amt;
    private Date datadate;
    private String debit_credit;
    private String difflag;
    private String glaccount;
    private String glbranch;
    private String glsubacct1;
    private String glsubacct2;
    private String glsubacct3;
    private String glsubacct4;
    private String glsubacct5;
    private int glsubtype;
    private String groupno;
    private String journaltype;
    private Date postdate;
    private Date tradedate;
    private String useflag;

    @Override
    public String getTableName() {
        return "mgl";
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public void setDatadate(Date datadate) {
        this.datadate = datadate;
    }

    public String getDebitcredit() {
        return debit_credit;
    }

    public void setDebitcredit(String debitcredit) {
        this.debit_credit = debitcredit;
    }

    public void setDifflag(String difflag) {
        this.difflag = difflag;
    }

    public void setGroupno(String groupno) {
        this.groupno = groupno;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public void setTradedate(Date tradedate) {
        this.tradedate = tradedate;
    }

    public void setUseflag(String useflag) {
        this.useflag = useflag;
    }
}
