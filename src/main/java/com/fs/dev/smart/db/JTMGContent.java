package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jtmg. */
public class JTMGContent extends TableContent {
    private String account;
    private BigDecimal amt02;
    private BigDecimal appcreditline;
    private BigDecimal aptrade;
    private BigDecimal arcashmarginbuy;
    private BigDecimal armoninterest;
    private BigDecimal arother;
    private BigDecimal aroverdue;
    private BigDecimal arredeem;
    private BigDecimal artrade;
    private BigDecimal cashbalance;
    private BigDecimal collateral1;
    private BigDecimal collateral2;
    private BigDecimal compcreditline;
    private BigDecimal compforcesell;
    private BigDecimal complineavailable;
    private BigDecimal compmaxcreditline;
    private BigDecimal comppncall;
    private BigDecimal comppnwithdraw;
    private String custacct;
    private String custcode;
    private BigDecimal debt;
    private BigDecimal marginratio;
    private BigDecimal mktpledgef;
    private BigDecimal mktpledgefbis;
    private BigDecimal mktpledgem;
    private BigDecimal mktpledgembis;
    private BigDecimal mktright;
    private BigDecimal mktrightbis;
    private BigDecimal mktval;
    private BigDecimal mktvalbis;
    private BigDecimal pnamt1;
    private BigDecimal pnamt2;
    private BigDecimal pnused;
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
        this.aptrade = aptrade;
    }

    public void setArcashmarginbuy(BigDecimal arcashmarginbuy) {
        this.arcashmarginbuy = arcashmarginbuy;
    }

    public void setArmoninterest(BigDecimal armoninterest) {
        this.armoninterest = armoninterest;
    }

    public BigDecimal getArother() {
        return arother;
    }

    public void setArother(BigDecimal arother) {
        this.arother = arother;
    }

    public BigDecimal getAroverdue() {
        return aroverdue;
    }

    public void setAroverdue(BigDecimal aroverdue) {
        this.aroverdue = aroverdue;
    }

    public void setArredeem(BigDecimal arredeem) {
        this.arredeem = arredeem;
    }

    public BigDecimal getArtrade() {
        return artrade;
    }

    public void setArtrade(BigDecimal artrade) {
        this.artrade = artrade;
    }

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
        return mktpledgef;
    }

    public void setMktpledgef(BigDecimal mktpledgef) {
        this.mktpledgef = mktpledgef;
    }

    public BigDecimal getMktpledgefbis() {
        return mktpledgefbis;
    }

    public void setMktpledgefbis(BigDecimal mktpledgefbis) {
        this.mktpledgefbis = mktpledgefbis;
    }

    public BigDecimal getMktpledgem() {
        return mktpledgem;
    }

    public void setMktpledgem(BigDecimal mktpledgem) {
        this.mktpledgem = mktpledgem;
    }

    public BigDecimal getMktpledgembis() {
        return mktpledgembis;
    }

    public void setMktpledgembis(BigDecimal mktpledgembis) {
        this.mktpledgembis = mktpledgembis;
    }

    public BigDecimal getMktright() {
        return mktright;
    }

    public void setMktright(BigDecimal mktright) {
        this.mktright = mktright;
    }

    public BigDecimal getMktrightbis() {
        return mktrightbis;
    }

    public void setMktrightbis(BigDecimal mktrightbis) {
        this.mktrightbis = mktrightbis;
    }

    public BigDecimal getMktval() {
        return mktval;
    }

    public void setMktval(BigDecimal mktval) {
        this.mktval = mktval;
    }

    public BigDecimal getMktvalbis() {
        return mktvalbis;
    }

    public void setMktvalbis(BigDecimal mktvalbis) {
        this.mktvalbis = mktvalbis;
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
