package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of the table ttmg. */
public class TTMGContent extends TableContent {
    private String xchgmkt;
    private String custacct;
    private String custcode;
    private String account;
    private BigDecimal artrade;
    private BigDecimal aptrade;
    private BigDecimal arredeem;
    private BigDecimal armoninterest;
    private BigDecimal aroverdue;
    private BigDecimal arcashmarginbuy;
    private BigDecimal arother;
    private BigDecimal appcreditline;
    private BigDecimal stdcreditline;
    private BigDecimal compcreditline;
    private BigDecimal debt;
    private BigDecimal advpnused;
    private BigDecimal cashbalance;
    private BigDecimal advcashbalance;
    private BigDecimal shortmktval;
    private BigDecimal collateral1;
    private BigDecimal collateral2;
    private BigDecimal mktval;
    private BigDecimal mktpledgesell;
    private BigDecimal mktpledgem;
    private BigDecimal mktright;
    private BigDecimal equity;
    private BigDecimal pnused;
    private BigDecimal excessequity;
    private BigDecimal amt02;
    private BigDecimal marginratio;
    private BigDecimal mktpledgef;
    private BigDecimal compforcesellbuy;
    private BigDecimal stdcallmarg;
    private BigDecimal stdpncall;
    private BigDecimal compcallmarg;
    private BigDecimal comppncall;
    private BigDecimal stdforcesellbuy;
    private BigDecimal stdforcesell;
    private BigDecimal compforcesell;
    private BigDecimal compadvcallmarg;
    private BigDecimal compadvforcesell;
    private BigDecimal stdpnwithdraw;
    private BigDecimal comppnwithdraw;
    private BigDecimal stdcallim;
    private BigDecimal compcallim;
    private BigDecimal stdlineavailable;
    private BigDecimal complineavailable;
    private BigDecimal advexcessequity;
    private BigDecimal compadvlineavail;
    private BigDecimal segregamt;
    private BigDecimal mktvalbis;
    private BigDecimal mktpledgembis;
    private BigDecimal mktpledgefbis;
    private BigDecimal mktrightbis;
    private BigDecimal salesproceed;
    private BigDecimal fifoamt;
    private BigDecimal blockloan;
    private BigDecimal compcallmm;
    private BigDecimal stdcallmm;

    @Override
    public String getTableName() {
        return "ttmg";
    }

    @Override
    public String[] getKeys() {
        return new String[] {"custacct", "custcode", "xchgmkt"};
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public BigDecimal getArtrade() {
        return artrade;
    }

    public void setArtrade(BigDecimal artrade) {
        this.artrade = artrade;
    }

    public BigDecimal getAptrade() {
        return aptrade;
    }

    public void setAptrade(BigDecimal aptrade) {
        this.aptrade = aptrade;
    }

    public void setArredeem(BigDecimal arredeem) {
        this.arredeem = arredeem;
    }

    public void setArmoninterest(BigDecimal armoninterest) {
        this.armoninterest = armoninterest;
    }

    public void setAroverdue(BigDecimal aroverdue) {
        this.aroverdue = aroverdue;
    }

    public void setArcashmarginbuy(BigDecimal arcashmarginbuy) {
        this.arcashmarginbuy = arcashmarginbuy;
    }

    public void setArother(BigDecimal arother) {
        this.arother = arother;
    }

    public BigDecimal getAppcreditline() {
        return appcreditline;
    }

    public void setAppcreditline(BigDecimal appcreditline) {
        this.appcreditline = appcreditline;
    }

    public void setStdcreditline(BigDecimal stdcreditline) {
        this.stdcreditline = stdcreditline;
    }

    public void setCompcreditline(BigDecimal compcreditline) {
        this.compcreditline = compcreditline;
    }

    public BigDecimal getDebt() {
        return debt;
    }

    public void setDebt(BigDecimal debt) {
        this.debt = debt;
    }

    public void setAdvpnused(BigDecimal advpnused) {
        this.advpnused = advpnused;
    }

    public BigDecimal getCashbalance() {
        return cashbalance;
    }

    public void setCashbalance(BigDecimal cashbalance) {
        this.cashbalance = cashbalance;
    }

    public BigDecimal getAdvcashbalance() {
        return advcashbalance;
    }

    public void setAdvcashbalance(BigDecimal advcashbalance) {
        this.advcashbalance = advcashbalance;
    }

    public BigDecimal getShortmktval() {
        return shortmktval;
    }

    public void setShortmktval(BigDecimal shortmktval) {
        this.shortmktval = shortmktval;
    }

    public BigDecimal getCollateral1() {
        return collateral1;
    }

    public void setCollateral1(BigDecimal collateral1) {
        this.collateral1 = collateral1;
    }

    public BigDecimal getCollateral2() {
        return collateral2;
    }

    public void setCollateral2(BigDecimal collateral2) {
        this.collateral2 = collateral2;
    }

    public BigDecimal getMktval() {
        return mktval;
    }

    public void setMktval(BigDecimal mktval) {
        this.mktval = mktval;
    }

    public BigDecimal getMktpledgesell() {
        return mktpledgesell;
    }

    public void setMktpledgesell(BigDecimal mktpledgesell) {
        this.mktpledgesell = mktpledgesell;
    }

    public BigDecimal getMktpledgem() {
        return mktpledgem;
    }

    public void setMktpledgem(BigDecimal mktpledgem) {
        this.mktpledgem = mktpledgem;
    }

    public BigDecimal getMktright() {
        return mktright;
    }

    public void setMktright(BigDecimal mktright) {
        this.mktright = mktright;
    }

    public BigDecimal getEquity() {
        return equity;
    }

    public void setEquity(BigDecimal equity) {
        this.equity = equity;
    }

    public BigDecimal getPnused() {
        return pnused;
    }

    public void setPnused(BigDecimal pnused) {
        this.pnused = pnused;
    }

    public BigDecimal getExcessequity() {
        return excessequity;
    }

    public void setExcessequity(BigDecimal excessequity) {
        this.excessequity = excessequity;
    }

    public BigDecimal getAmt02() {
        return amt02;
    }

    public void setAmt02(BigDecimal amt02) {
        this.amt02 = amt02;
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

    public BigDecimal getCompforcesellbuy() {
        return compforcesellbuy;
    }

    public void setCompforcesellbuy(BigDecimal compforcesellbuy) {
        this.compforcesellbuy = compforcesellbuy;
    }

    public BigDecimal getStdcallmarg() {
        return stdcallmarg;
    }

    public void setStdcallmarg(BigDecimal stdcallmarg) {
        this.stdcallmarg = stdcallmarg;
    }

    public BigDecimal getStdpncall() {
        return stdpncall;
    }

    public void setStdpncall(BigDecimal stdpncall) {
        this.stdpncall = stdpncall;
    }

    public BigDecimal getCompcallmarg() {
        return compcallmarg;
    }

    public void setCompcallmarg(BigDecimal compcallmarg) {
        this.compcallmarg = compcallmarg;
    }

    public BigDecimal getComppncall() {
        return comppncall;
    }

    public void setComppncall(BigDecimal comppncall) {
        this.comppncall = comppncall;
    }

    public BigDecimal getStdforcesellbuy() {
        return stdforcesellbuy;
    }

    public void setStdforcesellbuy(BigDecimal stdforcesellbuy) {
        this.stdforcesellbuy = stdforcesellbuy;
    }

    public BigDecimal getStdforcesell() {
        return stdforcesell;
    }

    public void setStdforcesell(BigDecimal stdforcesell) {
        this.stdforcesell = stdforcesell;
    }

    public BigDecimal getCompforcesell() {
        return compforcesell;
    }

    public void setCompforcesell(BigDecimal compforcesell) {
        this.compforcesell = compforcesell;
    }

    public void setCompadvcallmarg(BigDecimal compadvcallmarg) {
        this.compadvcallmarg = compadvcallmarg;
    }

    public void setCompadvforcesell(BigDecimal compadvforcesell) {
        this.compadvforcesell = compadvforcesell;
    }

    public BigDecimal getStdpnwithdraw() {
        return stdpnwithdraw;
    }

    public void setStdpnwithdraw(BigDecimal stdpnwithdraw) {
        this.stdpnwithdraw = stdpnwithdraw;
    }

    public BigDecimal getComppnwithdraw() {
        return comppnwithdraw;
    }

    public void setComppnwithdraw(BigDecimal comppnwithdraw) {
        this.comppnwithdraw = comppnwithdraw;
    }

    public BigDecimal getStdcallim() {
        return stdcallim;
    }

    public void setStdcallim(BigDecimal stdcallim) {
        this.stdcallim = stdcallim;
    }

    public BigDecimal getCompcallim() {
        return compcallim;
    }

    public void setCompcallim(BigDecimal compcallim) {
        this.compcallim = compcallim;
    }

    public BigDecimal getStdlineavailable() {
        return stdlineavailable;
    }

    public void setStdlineavailable(BigDecimal stdlineavailable) {
        this.stdlineavailable = stdlineavailable;
    }

    public void setComplineavailable(BigDecimal complineavailable) {
        this.complineavailable = complineavailable;
    }

    public BigDecimal getAdvexcessequity() {
        return advexcessequity;
    }

    public void setAdvexcessequity(BigDecimal advexcessequity) {
        this.advexcessequity = advexcessequity;
    }

    public BigDecimal getCompadvlineavail() {
        return compadvlineavail;
    }

    public void setCompadvlineavail(BigDecimal compadvlineavail) {
        this.compadvlineavail = compadvlineavail;
    }

    public BigDecimal getSegregamt() {
        return segregamt;
    }

    public void setSegregamt(BigDecimal segregamt) {
        this.segregamt = segregamt;
    }

    public BigDecimal getMktvalbis() {
        return mktvalbis;
    }

    public void setMktvalbis(BigDecimal mktvalbis) {
        this.mktvalbis = mktvalbis;
    }

    public BigDecimal getMktpledgembis() {
        return mktpledgembis;
    }

    public void setMktpledgembis(BigDecimal mktpledgembis) {
        this.mktpledgembis = mktpledgembis;
    }

    public BigDecimal getMktpledgefbis() {
        return mktpledgefbis;
    }

    public void setMktpledgefbis(BigDecimal mktpledgefbis) {
        this.mktpledgefbis = mktpledgefbis;
    }

    public BigDecimal getMktrightbis() {
        return mktrightbis;
    }

    public void setMktrightbis(BigDecimal mktrightbis) {
        this.mktrightbis = mktrightbis;
    }

    public BigDecimal getSalesproceed() {
        return salesproceed;
    }

    public void setSalesproceed(BigDecimal salesproceed) {
        this.salesproceed = salesproceed;
    }

    public BigDecimal getFifoamt() {
        return fifoamt;
    }

    public void setFifoamt(BigDecimal fifoamt) {
        this.fifoamt = fifoamt;
    }

    public void setBlockloan(BigDecimal blockloan) {
        this.blockloan = blockloan;
    }

    public void setCompcallmm(BigDecimal compcallmm) {
        this.compcallmm = compcallmm;
    }

    public void setStdcallmm(BigDecimal stdcallmm) {
        this.stdcallmm = stdcallmm;
    }
}
