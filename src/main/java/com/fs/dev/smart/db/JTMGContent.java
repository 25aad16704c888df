/*
 * Holds one row of table jtmg: account and customer keys, xchgmkt, a postdate, and many BigDecimal
 * amounts such as the ar_ group, the comp and std credit line sets, mktval and the mkt_ pledge and
 * right values. Several field names contain underscores that their accessors drop; for example,
 * setAptrade writes ap_trade and getMktpledgefbis reads mkt_pledgef_bis. The accessors only store
 * and return values, and no amount is computed from another.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jtmg. */
public class JTMGContent extends TableContent {
    private String account;
    /**
     * Every BigDecimal field starts null, and a getter returns null for a column never set. Sums
     * over these values therefore need a null check or a zero default chosen by the caller.
     */
    private BigDecimal amt02;
    /**
     * Field names with underscores differ from their accessors: ap_trade is reached through
     * setAptrade, and ar_other through getArother and setArother. A search for the field name
     * alone misses the accessor.
     */
    private BigDecimal ap_trade;
    private BigDecimal appcreditline;
    private BigDecimal ar_cashmarginbuy;
    private BigDecimal ar_moninterest;
    private BigDecimal ar_other;
    private BigDecimal ar_overdue;
    private BigDecimal ar_redeem;
    private BigDecimal ar_trade;
    private BigDecimal cashbalance;
    private BigDecimal collateral1;
    private BigDecimal collateral2;
    /**
     * The comp and std fields come in matching sets: creditline, forcesell, lineavailable,
     * maxcreditline, pncall and pnwithdraw. Each is stored separately, with no link between the
     * two sets.
     */
    private BigDecimal compcreditline;
    private BigDecimal compforcesell;
    private BigDecimal complineavailable;
    private BigDecimal compmaxcreditline;
    private BigDecimal comppncall;
    private BigDecimal comppnwithdraw;
    private String custacct;
    private String custcode;
    private BigDecimal debt;
    /**
     * marginratio is kept exactly as given. No method here keeps it in step with debt, mktval or
     * any other amount.
     */
    private BigDecimal marginratio;
    private BigDecimal mkt_pledgef;
    /**
     * Each mkt_ value has a _bis twin held in its own field, with its own getter and setter. The
     * two are never linked, so updating one leaves the other as it was.
     */
    private BigDecimal mkt_pledgef_bis;
    private BigDecimal mkt_pledgem;
    private BigDecimal mkt_pledgem_bis;
    private BigDecimal mkt_right;
    private BigDecimal mkt_right_bis;
    private BigDecimal mktval;
    private BigDecimal mktval_bis;
    private BigDecimal pnamt1;
    private BigDecimal pnamt2;
    private BigDecimal pnused;
    /**
     * postdate keeps the Date reference passed to setPostdate, so changing that object later
     * changes the row.
     */
    private Date postdate;
    private BigDecimal segregamt;
    private BigDecimal stdcreditline;
    private BigDecimal stdforcesell;
    private BigDecimal stdlineavailable;
    private BigDecimal stdmaxcreditline;
    private BigDecimal stdpncall;
    private BigDecimal stdpnwithdraw;
    private BigDecimal usedcreditline;
    private String xchgmkt;

    /**
     * Returns the constant jtmg, naming the table this class models, in place of the TableContent
     * method.
     */
    @Override
    public String getTableName() {
        return "jtmg";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getAmt02() {
        return amt02;
    }

    public BigDecimal getAppcreditline() {
        return appcreditline;
    }

    public void setAppcreditline(BigDecimal appcreditline) {
        this.appcreditline = appcreditline;
    }

    public void setAptrade(BigDecimal aptrade) {
        this.ap_trade = aptrade;
    }

    public void setArcashmarginbuy(BigDecimal arcashmarginbuy) {
        this.ar_cashmarginbuy = arcashmarginbuy;
    }

    public void setArmoninterest(BigDecimal armoninterest) {
        this.ar_moninterest = armoninterest;
    }

    public BigDecimal getArother() {
        return ar_other;
    }

    public void setArother(BigDecimal arother) {
        this.ar_other = arother;
    }

    public BigDecimal getAroverdue() {
        return ar_overdue;
    }

    public void setAroverdue(BigDecimal aroverdue) {
        this.ar_overdue = aroverdue;
    }

    public void setArredeem(BigDecimal arredeem) {
        this.ar_redeem = arredeem;
    }

    public BigDecimal getArtrade() {
        return ar_trade;
    }

    public void setArtrade(BigDecimal artrade) {
        this.ar_trade = artrade;
    }

    /**
     * Returns the stored cashbalance. To compare it with another amount, use compareTo, because
     * equals treats 100.0 and 100.00 as different values.
     */
    public BigDecimal getCashbalance() {
        return cashbalance;
    }

    public void setCashbalance(BigDecimal cashbalance) {
        this.cashbalance = cashbalance;
    }

    public void setCollateral1(BigDecimal collateral1) {
        this.collateral1 = collateral1;
    }

    public void setCollateral2(BigDecimal collateral2) {
        this.collateral2 = collateral2;
    }

    public BigDecimal getCompcreditline() {
        return compcreditline;
    }

    public void setCompcreditline(BigDecimal compcreditline) {
        this.compcreditline = compcreditline;
    }

    public void setCompforcesell(BigDecimal compforcesell) {
        this.compforcesell = compforcesell;
    }

    public BigDecimal getComplineavailable() {
        return complineavailable;
    }

    public void setComplineavailable(BigDecimal complineavailable) {
        this.complineavailable = complineavailable;
    }

    public void setCompmaxcreditline(BigDecimal compmaxcreditline) {
        this.compmaxcreditline = compmaxcreditline;
    }

    public void setComppncall(BigDecimal comppncall) {
        this.comppncall = comppncall;
    }

    public void setComppnwithdraw(BigDecimal comppnwithdraw) {
        this.comppnwithdraw = comppnwithdraw;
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

    public void setDebt(BigDecimal debt) {
        this.debt = debt;
    }

    public void setMarginratio(BigDecimal marginratio) {
        this.marginratio = marginratio;
    }

    public BigDecimal getMktpledgef() {
        return mkt_pledgef;
    }

    public void setMktpledgef(BigDecimal mktpledgef) {
        this.mkt_pledgef = mktpledgef;
    }

    public BigDecimal getMktpledgefbis() {
        return mkt_pledgef_bis;
    }

    public void setMktpledgefbis(BigDecimal mktpledgefbis) {
        this.mkt_pledgef_bis = mktpledgefbis;
    }

    public BigDecimal getMktpledgem() {
        return mkt_pledgem;
    }

    public void setMktpledgem(BigDecimal mktpledgem) {
        this.mkt_pledgem = mktpledgem;
    }

    public BigDecimal getMktpledgembis() {
        return mkt_pledgem_bis;
    }

    public void setMktpledgembis(BigDecimal mktpledgembis) {
        this.mkt_pledgem_bis = mktpledgembis;
    }

    public BigDecimal getMktright() {
        return mkt_right;
    }

    public void setMktright(BigDecimal mktright) {
        this.mkt_right = mktright;
    }

    public BigDecimal getMktrightbis() {
        return mkt_right_bis;
    }

    public void setMktrightbis(BigDecimal mktrightbis) {
        this.mkt_right_bis = mktrightbis;
    }

    public BigDecimal getMktval() {
        return mktval;
    }

    public void setMktval(BigDecimal mktval) {
        this.mktval = mktval;
    }

    public BigDecimal getMktvalbis() {
        return mktval_bis;
    }

    public void setMktvalbis(BigDecimal mktvalbis) {
        this.mktval_bis = mktvalbis;
    }

    public void setPnamt1(BigDecimal pnamt1) {
        this.pnamt1 = pnamt1;
    }

    public void setPnamt2(BigDecimal pnamt2) {
        this.pnamt2 = pnamt2;
    }

    public void setPnused(BigDecimal pnused) {
        this.pnused = pnused;
    }

    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public BigDecimal getSegregamt() {
        return segregamt;
    }

    public void setSegregamt(BigDecimal segregamt) {
        this.segregamt = segregamt;
    }

    public BigDecimal getStdcreditline() {
        return stdcreditline;
    }

    public void setStdcreditline(BigDecimal stdcreditline) {
        this.stdcreditline = stdcreditline;
    }

    public void setStdforcesell(BigDecimal stdforcesell) {
        this.stdforcesell = stdforcesell;
    }

    /**
     * Returns stdlineavailable as stored. It is not worked out from stdcreditline or
     * usedcreditline here.
     */
    public BigDecimal getStdlineavailable() {
        return stdlineavailable;
    }

    public void setStdlineavailable(BigDecimal stdlineavailable) {
        this.stdlineavailable = stdlineavailable;
    }

    public void setStdmaxcreditline(BigDecimal stdmaxcreditline) {
        this.stdmaxcreditline = stdmaxcreditline;
    }

    public void setStdpncall(BigDecimal stdpncall) {
        this.stdpncall = stdpncall;
    }

    public void setStdpnwithdraw(BigDecimal stdpnwithdraw) {
        this.stdpnwithdraw = stdpnwithdraw;
    }

    public void setUsedcreditline(BigDecimal usedcreditline) {
        this.usedcreditline = usedcreditline;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
