/*
 * Carries one row of ttmg: the custacct, custcode, xchgmkt and account strings and a long list of
 * BigDecimal amounts. The constructor sets every amount to BigDecimal.ZERO by reflection, so a
 * fresh row can be added into without null checks, and getKeys names custacct, custcode and
 * xchgmkt as the keys. TMGContent extends this class and inherits the zeroing and the keys while
 * changing the table name. Many amounts have both accessors; others, such as ar_redeem,
 * marginratio and blockloan, only setters.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;

/** A row of the table ttmg. */
public class TTMGContent extends TableContent {
    /**
     * The four strings are not zeroed and start null, so the key fields named by getKeys read null
     * until their setters are called.
     */
    private String xchgmkt;
    private String custacct;
    private String custcode;
    /**
     * account is not among the keys returned by getKeys, so two rows differing only in account
     * have the same key values.
     */
    private String account;
    /**
     * From here to the end of the list every field is a BigDecimal, which is what zeroAmounts
     * tests for, so each starts as BigDecimal.ZERO; a field of another type, such as int or
     * Double, would be left out of the zeroing.
     */
    private BigDecimal ar_trade;
    private BigDecimal ap_trade;
    /**
     * ar_redeem, ar_moninterest, ar_overdue, ar_cashmarginbuy and ar_other have setters but no
     * getters, so their values cannot be read back through this class; they still start at zero.
     */
    private BigDecimal ar_redeem;
    private BigDecimal ar_moninterest;
    private BigDecimal ar_overdue;
    private BigDecimal ar_cashmarginbuy;
    private BigDecimal ar_other;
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
    /**
     * Names such as mkt_pledgem keep an underscore that the accessors drop (getMktpledgem,
     * setMktpledgem); zeroAmounts matches on type alone, so the names do not matter to it.
     */
    private BigDecimal mkt_pledgem;
    private BigDecimal mkt_right;
    private BigDecimal equity;
    private BigDecimal pnused;
    private BigDecimal excessequity;
    private BigDecimal amt02;
    /**
     * marginratio only has a setter; like the other amounts it starts at zero, so a row that never
     * sets it holds 0 rather than null.
     */
    private BigDecimal marginratio;
    private BigDecimal mkt_pledgef;
    private BigDecimal comp_forcesellbuy;
    private BigDecimal stdcallmarg;
    private BigDecimal stdpncall;
    private BigDecimal comp_callmarg;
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
    private BigDecimal comp_lineavailable;
    private BigDecimal advexcessequity;
    private BigDecimal compadvlineavail;
    private BigDecimal segregamt;
    private BigDecimal mktval_bis;
    private BigDecimal mkt_pledgem_bis;
    private BigDecimal mkt_pledgef_bis;
    private BigDecimal mkt_right_bis;
    private BigDecimal salesproceed;
    private BigDecimal fifoamt;
    private BigDecimal blockloan;
    private BigDecimal compcallmm;
    private BigDecimal stdcallmm;

    /**
     * Every amount starts at zero: SBTP017S2 and SBTT017S8 add into the amounts of the rows they
     * make.
     */
    public TTMGContent() {
        // Zeroing runs here, before any subclass constructor body, so the constructor of
        // TMGContent and any later setter calls see zeros, and a setter replaces the zero.
        // Example: on a new row getDebt() returns 0, and setDebt(getDebt().add(new
        // BigDecimal("150.25"))) leaves debt at 150.25.
        zeroAmounts();
    }

    /**
     * Walks the fields declared in TTMGContent itself, not those of getClass(), so on a TMGContent
     * it zeroes exactly the fields listed here and never touches postdate or table from the
     * subclass. BigDecimal.ZERO is immutable, so one instance can be shared by all fields: add
     * returns a new object and leaves ZERO unchanged.
     */
    private void zeroAmounts() {
        for (java.lang.reflect.Field f : TTMGContent.class.getDeclaredFields()) {
            // Only fields whose declared type is exactly BigDecimal match; the four String fields
            // are left null.
            if (f.getType() == BigDecimal.class) {
                try {
                    // The field is private, but the call comes from TTMGContent itself, so the
                    // reflective access check passes without setAccessible.
                    f.set(this, BigDecimal.ZERO);
                } catch (IllegalAccessException e) {
                    // IllegalAccessException is checked, so it is rethrown wrapped in the
                    // unchecked IllegalStateException; the constructor then fails instead of
                    // returning a row with some amounts still null.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * TMGContent overrides this to return tmg or its own table, so the bean's own getTableName
     * should be asked rather than ttmg assumed.
     */
    @Override
    public String getTableName() {
        return "ttmg";
    }

    /**
     * A new array is built on each call, so a caller may change it without affecting later calls;
     * the names are fields in the order custacct, custcode, xchgmkt, and TMGContent inherits them
     * unchanged.
     */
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
        return ar_trade;
    }

    /**
     * Setters store what they are given, including null, which undoes the zero from the
     * constructor; a later getArtrade().add(...) on such a row throws NullPointerException.
     */
    public void setArtrade(BigDecimal artrade) {
        this.ar_trade = artrade;
    }

    public BigDecimal getAptrade() {
        return ap_trade;
    }

    public void setAptrade(BigDecimal aptrade) {
        this.ap_trade = aptrade;
    }

    public void setArredeem(BigDecimal arredeem) {
        this.ar_redeem = arredeem;
    }

    public void setArmoninterest(BigDecimal armoninterest) {
        this.ar_moninterest = armoninterest;
    }

    public void setAroverdue(BigDecimal aroverdue) {
        this.ar_overdue = aroverdue;
    }

    public void setArcashmarginbuy(BigDecimal arcashmarginbuy) {
        this.ar_cashmarginbuy = arcashmarginbuy;
    }

    public void setArother(BigDecimal arother) {
        this.ar_other = arother;
    }

    public BigDecimal getAppcreditline() {
        return appcreditline;
    }

    public void setAppcreditline(BigDecimal appcreditline) {
        this.appcreditline = appcreditline;
    }

    /**
     * stdcreditline and compcreditline can be set but not read here, unlike appcreditline, which
     * has both accessors.
     */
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
        return mkt_pledgem;
    }

    public void setMktpledgem(BigDecimal mktpledgem) {
        this.mkt_pledgem = mktpledgem;
    }

    public BigDecimal getMktright() {
        return mkt_right;
    }

    public void setMktright(BigDecimal mktright) {
        this.mkt_right = mktright;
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
        return mkt_pledgef;
    }

    public void setMktpledgef(BigDecimal mktpledgef) {
        this.mkt_pledgef = mktpledgef;
    }

    public BigDecimal getCompforcesellbuy() {
        return comp_forcesellbuy;
    }

    public void setCompforcesellbuy(BigDecimal compforcesellbuy) {
        this.comp_forcesellbuy = compforcesellbuy;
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
        return comp_callmarg;
    }

    public void setCompcallmarg(BigDecimal compcallmarg) {
        this.comp_callmarg = compcallmarg;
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

    /**
     * compadvcallmarg and compadvforcesell only have setters, while compadvlineavail below has
     * both.
     */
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

    /**
     * comp_lineavailable only has a setter, whereas stdlineavailable has both accessors.
     */
    public void setComplineavailable(BigDecimal complineavailable) {
        this.comp_lineavailable = complineavailable;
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

    /**
     * The _bis fields pair by name with mktval, mkt_pledgem, mkt_pledgef and mkt_right, but each
     * has its own accessors and nothing here keeps a pair in step.
     */
    public BigDecimal getMktvalbis() {
        return mktval_bis;
    }

    public void setMktvalbis(BigDecimal mktvalbis) {
        this.mktval_bis = mktvalbis;
    }

    public BigDecimal getMktpledgembis() {
        return mkt_pledgem_bis;
    }

    public void setMktpledgembis(BigDecimal mktpledgembis) {
        this.mkt_pledgem_bis = mktpledgembis;
    }

    public BigDecimal getMktpledgefbis() {
        return mkt_pledgef_bis;
    }

    public void setMktpledgefbis(BigDecimal mktpledgefbis) {
        this.mkt_pledgef_bis = mktpledgefbis;
    }

    public BigDecimal getMktrightbis() {
        return mkt_right_bis;
    }

    public void setMktrightbis(BigDecimal mktrightbis) {
        this.mkt_right_bis = mktrightbis;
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

    /**
     * blockloan, compcallmm and stdcallmm, the last three amounts, only have setters.
     */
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
