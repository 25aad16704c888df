package com.fs.sba.postlib;

import com.fs.dev.smart.db.HCOContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.db.TTMGContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

public class SBTP017S2 extends SBAPostUnit {

    private StockLibrary slib = new StockLibrary();

    private String G_CALMKTRIGHT09 = null;
    private String G_PP21CALCEE = null;
    private String G_CALLFORCEBYSHARE = null;
    private SBTP017S1 sbtp017_1 = null;
    private SBTP300S1 sbtp300_1 = null;
    private SBTP300S3 sbtp300_3 = null;
    private KN0001 kn0001 = null;
    /**
     * Stays zero unless set, so no VAT is deducted by default.
     */
    private BigDecimal G_VatRate = BigDecimal.ZERO;
    private boolean G_DTMGExist = false;
    private Date G_lastdateofmonth = null;
    private String M_LMVCOMMRate = null;
    private String M_UseNewCOMM = null;

    int find_mktval_records = 0;

    /**
     * Values each holding that C_SelMCSD returns for the account range and adds the results into
     * TTMG. sbtp017_1, sbtp300_1, sbtp300_3, kn0001, G_CALMKTRIGHT09, G_PP21CALCEE,
     * G_CALLFORCEBYSHARE and M_UseNewCOMM start as null and are used without a null check, so they
     * must be set before the call.
     */
    public synchronized void post_find_mktval(final Connection conn,
            final Connection refconn, final java.sql.Date _pdate,
            final String _faccount, final String _taccount,
            final int Gr_MargRateFlag, final int Gr_MargCallPN,
            final int Gr_MargForceSell) throws Exception {
        String custacct = null;
        String custcode = null;
        String account = null;
        String sharecode = null;
        String purpose = null;
        BigDecimal unit = BigDecimal.ZERO;
        BigDecimal amtmake = BigDecimal.ZERO;
        // cycle find shareholder and calculate
        find_mktval_records = 0;
        final ResultSet rs_mcsd = C_SelMCSD(conn, _faccount, _taccount);
        while (rs_mcsd.next()) {
            find_mktval_records++;
            custacct = rs_mcsd.getString("s_custacct");
            custcode = rs_mcsd.getString("s_custcode");
            account = rs_mcsd.getString("s_account");
            sharecode = rs_mcsd.getString("s_sharecode");
            purpose = rs_mcsd.getString("s_purpose");
            // A null sum column throws NullPointerException here and a non-numeric one throws
            // NumberFormatException, which ends the whole run.
            unit = new BigDecimal(rs_mcsd.getString("sum_unit"));
            amtmake = new BigDecimal(rs_mcsd.getString("sum_amtmake"));
            final BigDecimal closeprice =
                    sbtp017_1.get_closeprice(conn, sharecode, _pdate);
            final BigDecimal bisfactor =
                    sbtp300_1.find_bis_rate(conn, refconn, sharecode, custcode,
                            _pdate);
            final TMLContent Lr_TML =
                    sbtp017_1.find_CB_MMrate(conn, custacct, custcode, _pdate,
                            Gr_MargRateFlag + "");
            // A non-marginable share uses ONE_HUNDRED as its margin rate.
            BigDecimal margrate = BigDecimal.ZERO;
            boolean margflag =
                    slib.findShareCB_Marginable(conn, sharecode, _pdate, "1");
            if (margflag) {
                margrate =
                        slib.findCBMarginRate(conn, custacct, custcode,
                                sharecode, null, _pdate, "1", Gr_MargRateFlag
                                        + "");
            } else
                margrate = ONE_HUNDRED;
            // get parameter value
            String xchgmkt = kn0001.kn_share_xchgmkt(conn, sharecode);
            BigDecimal mktval = BigDecimal.ZERO;
            BigDecimal pledgerisk = BigDecimal.ZERO;
            BigDecimal mktval_w = BigDecimal.ZERO;
            BigDecimal mktval_bis = BigDecimal.ZERO;
            BigDecimal fifoamt = BigDecimal.ZERO;
            BigDecimal amt02 = BigDecimal.ZERO;
            BigDecimal mkt_pledgeM = BigDecimal.ZERO;
            BigDecimal mkt_pledgeM_bis = BigDecimal.ZERO;
            BigDecimal mkt_right = BigDecimal.ZERO;
            BigDecimal mkt_right_bis = BigDecimal.ZERO;
            BigDecimal pnused_w = BigDecimal.ZERO;
            BigDecimal pnused = BigDecimal.ZERO;
            BigDecimal mkt_pledgeF = BigDecimal.ZERO;
            BigDecimal mkt_pledgeF_bis = BigDecimal.ZERO;
            BigDecimal mkt_pledgesell = BigDecimal.ZERO;
            BigDecimal shortmktval = BigDecimal.ZERO;
            BigDecimal saleproceed = BigDecimal.ZERO;
            BigDecimal mkt_pledgef = BigDecimal.ZERO;
            BigDecimal mkt_pledgem = BigDecimal.ZERO;
            BigDecimal shortmargrate = BigDecimal.ZERO;
            log("check unit > 0 ================" + String.valueOf(unit));
            // A positive unit is valued as a long holding. Zero or a negative unit takes the short
            // branch below.
            if (fsutil.gt(unit, BigDecimal.ZERO)) {
                String chkcalmktval =
                        dblib.getTCC2String(conn, "02CALPLEDGE", "CB", _pdate);
                // A missing setting is read as "", so the equals checks cannot fail on null. Only
                // "1" applies the pledge risk.
                if (chkcalmktval == null) {
                    chkcalmktval = "";
                }
                if (purpose.equals("02") || purpose.equals("42")
                        || purpose.equals("04") || purpose.equals("49")) {
                    // Gross value is unit times close price, for example 1,000 units at 12.50 give
                    // 12,500.
                    mktval = unit.multiply(closeprice);
                    if (chkcalmktval.equals("1")) {
                        pledgerisk =
                                sbtp300_1.find_pledgerisk(conn, sharecode,
                                        custacct, custcode, _pdate, "1");
                        mktval = mktval.multiply(pledgerisk);
                    }
                    log("RCC [" + custcode + "][" + sharecode + "][" + mktval
                            + "][" + unit + "][" + closeprice + "]");
                    mktval_w = mktval;
                    mktval_bis = unit.multiply(closeprice);
                    mktval_bis = mktval_bis.multiply(bisfactor);
                    mktval_bis = mktval_bis.divide(ONE_HUNDRED);
                    fifoamt = amtmake;
                    // fifoamt is taken for all four purposes, but amt02 only for 02 and 42.
                    if (purpose.equals("02") || purpose.equals("42")) {
                        amt02 = amtmake;
                    }
                } else if (purpose.equals("21")) {
                    // Purpose 21 is always booked under market "1". This overrides the share's own
                    // market for both the TTMG key and the DTMG filter below.
                    xchgmkt = "1";
                    // A marginable purpose-21 share counts at full market value only when
                    // G_PP21CALCEE is "1". Otherwise it counts as pledged margin value using
                    // pledge risk type "0".
                    if (margflag && G_PP21CALCEE.equals("1")) {
                        mktval = unit.multiply(closeprice);
                    } else {
                        pledgerisk =
                                sbtp300_1.find_pledgerisk(conn, sharecode,
                                        custacct, custcode, _pdate, "0");
                        log("[ ",
                                "sharecode=" + sharecode + " account ="
                                        + account + " % pledge =" + pledgerisk
                                        + "]");
                        mkt_pledgeM = unit.multiply(closeprice);
                        mkt_pledgeM = mkt_pledgeM.multiply(pledgerisk);
                        mkt_pledgeM = mkt_pledgeM.divide(ONE_HUNDRED);
                        mkt_pledgeM_bis = unit.multiply(closeprice);
                        mkt_pledgeM_bis = mkt_pledgeM_bis.multiply(bisfactor);
                        mkt_pledgeM_bis = mkt_pledgeM_bis.divide(ONE_HUNDRED);
                    }
                    fifoamt = amtmake;
                } else if (purpose.substring(0, 1).equals("1")) {
                    mkt_right = unit.multiply(closeprice);
                    mkt_right_bis = unit.multiply(closeprice);
                    mkt_right_bis = mkt_right_bis.multiply(bisfactor);
                    mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);
                    fifoamt = amtmake;
                } else if (purpose.equals("09") || purpose.equals("99")) {
                    mkt_right_bis = unit.multiply(closeprice);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, amtmake);
                    mkt_right_bis = mkt_right_bis.multiply(bisfactor);
                    mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);
                    if (fsutil.lt(mkt_right_bis, BigDecimal.ZERO)) {
                        mkt_right_bis = BigDecimal.ZERO;
                    }
                    // mkt_right is the gross value only for purpose 99 when G_CALMKTRIGHT09 is not
                    // "0". Purpose 09 is always netted against amtmake.
                    if (!G_CALMKTRIGHT09.equals("0")
                            && !purpose.equals("09")) {
                        mkt_right = unit.multiply(closeprice);
                    } else {
                        mkt_right = unit.multiply(closeprice);
                        mkt_right = mkt_right.subtract(amtmake);
                    }
                    if (fsutil.lt(mkt_right, BigDecimal.ZERO)
                            || mkt_right == null) {
                        mkt_right = BigDecimal.ZERO;
                    }
                }
                // market values net of commission and VAT
                if (PS.MktPriceFlag.equals("1")) {
                    BigDecimal commrate = BigDecimal.ZERO;
                    String custtype = null;
                    // With M_UseNewCOMM "1", one rate from M_LMVCOMMRate applies to all customers
                    // and shares, and it must parse as a number. Otherwise the rate depends on the
                    // customer's commission type and the share.
                    if (M_UseNewCOMM.equals("1")) {
                        commrate = new BigDecimal(M_LMVCOMMRate);
                    } else {
                        custtype = kn_cust_commissiontype(conn, custcode,
                                _pdate);
                        commrate =
                                sbtp300_1.get_commrate(conn, sharecode,
                                        custtype, _pdate);
                    }
                    BigDecimal mkt_tmp = BigDecimal.ZERO;
                    // mktval
                    mkt_tmp = mktval.multiply(commrate).divide(ONE_HUNDRED);
                    mktval = fsutil.minus(mktval, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval = fsutil.minus(mktval, mkt_tmp);
                    // mktval_bis
                    mkt_tmp = mktval_bis.multiply(commrate).divide(ONE_HUNDRED);
                    mktval_bis = fsutil.minus(mktval_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval_bis = fsutil.minus(mktval_bis, mkt_tmp);
                    // mkt_pledgeM
                    mkt_tmp =
                            mkt_pledgeM.multiply(commrate).divide(ONE_HUNDRED);

                    mkt_pledgeM = fsutil.minus(mkt_pledgeM, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeM = fsutil.minus(mkt_pledgeM, mkt_tmp);
                    // mkt_pledgeM_bis
                    mkt_tmp =
                            mkt_pledgeM_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis, mkt_tmp);

                    // mkt_pledgeF
                    mkt_tmp =
                            mkt_pledgeF.multiply(commrate).multiply(
                                    ONE_HUNDRED);
                    mkt_pledgeF = fsutil.minus(mkt_pledgeF, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeF = fsutil.minus(mkt_pledgeF, mkt_tmp);
                    // mkt_pledgeF_bis
                    mkt_tmp =
                            mkt_pledgeF_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis, mkt_tmp);

                    // mkt_right
                    mkt_tmp =
                            mkt_right.multiply(commrate).divide(ONE_HUNDRED);
                    mkt_right = fsutil.minus(mkt_right, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_right = fsutil.minus(mkt_right, mkt_tmp);
                    // mkt_right_bis
                    mkt_tmp =
                            mkt_right_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, mkt_tmp);
                    // mktval_w
                    mkt_tmp =
                            mktval_w.multiply(commrate).divide(ONE_HUNDRED);
                    mktval_w = fsutil.minus(mktval_w, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval_w = fsutil.minus(mktval_w, mkt_tmp);
                }
                // pnused by purpose
                if (purpose.equals("02") || purpose.equals("42")
                        || purpose.equals("04") || purpose.equals("49")) {
                    pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
                    pnused_w = mktval_w.multiply(margrate).divide(ONE_HUNDRED);
                } else if (purpose.substring(0, 1).equals("1")) {
                    pnused = mkt_right.multiply(margrate).divide(ONE_HUNDRED);
                } else if (purpose.equals("21")) {
                    if (margflag && G_PP21CALCEE.equals("1")) {
                        pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
                    } else {
                        pnused = mkt_pledgeM;
                    }
                } else if (purpose.equals("09")) {
                    pnused = mkt_right;
                }
            } else { // unit is zero or negative
                // Short holdings check marginability and rate with type "4" rather than "1".
                final boolean smargflag =
                        slib.findShareCB_Marginable(conn, sharecode, _pdate,
                                "4");
                if (smargflag) {
                    shortmargrate =
                            slib.findCBMarginRate(conn, custacct, custcode,
                                    sharecode, null, _pdate, "4", Gr_MargRateFlag
                                            + "");
                } else {
                    shortmargrate = ONE_HUNDRED;
                }
                // Here unit is zero or negative, so multiplying by minus one gives a non-negative
                // value. For example, -500 units at 20 give a shortmktval of 10,000.
                shortmktval =
                        unit.multiply(closeprice).multiply(BigDecimal.ONE
                                .negate());
                pnused =
                        unit.multiply(closeprice).multiply(
                                shortmargrate.divide(ONE_HUNDRED));
                // The sign is flipped so pnused for a short holding is stored as a non-negative
                // amount, like the long branch.
                pnused = pnused.multiply(BigDecimal.ONE.negate());
                saleproceed = amtmake;
            }
            // insert to dtmg
            if (fsutil.eq(G_lastdateofmonth, _pdate) && G_DTMGExist
                    && xchgmkt.equals("1")) {
                sbtp300_3.insertDTMG(conn, _pdate, xchgmkt, custacct,
                        custcode, account, sharecode, purpose, closeprice,
                        unit, mktval, mkt_pledgem, mkt_pledgef, mkt_right);
            }
            // TTMG keeps one row per custacct, custcode and xchgmkt. Every MCSD row with the same
            // key adds its figures to that row, so running this again over the same range adds
            // them a second time unless the rows are cleared first.
            final TTMGContent ttmg_rec = new TTMGContent();
            ttmg_rec.init(getGlobal());
            final ResultSet rs_ttmg = C_SelTTMG(conn, custacct, custcode, xchgmkt);
            if (rs_ttmg.next()) {
                ttmg_rec.fetchResult(rs_ttmg);
                ttmg_rec.setMktval(ttmg_rec.getMktval().add(mktval));
                ttmg_rec.setMktvalbis(ttmg_rec.getMktvalbis().add(mktval_bis));
                ttmg_rec.setMktpledgem(ttmg_rec.getMktpledgem().add(
                        mkt_pledgeM));
                ttmg_rec.setMktpledgembis(ttmg_rec.getMktpledgembis().add(
                        mkt_pledgeM_bis));
                ttmg_rec.setMktpledgef(ttmg_rec.getMktpledgef().add(
                        mkt_pledgeF));
                ttmg_rec.setMktpledgefbis(ttmg_rec.getMktpledgefbis().add(
                        mkt_pledgeF_bis));
                ttmg_rec.setMktpledgesell(ttmg_rec.getMktpledgesell().add(
                        mkt_pledgesell));
                ttmg_rec.setMktright(ttmg_rec.getMktright().add(mkt_right));
                ttmg_rec.setMktrightbis(ttmg_rec.getMktrightbis().add(
                        mkt_right_bis));
                ttmg_rec.setShortmktval(ttmg_rec.getShortmktval().add(
                        shortmktval));
                ttmg_rec.setSalesproceed(ttmg_rec.getSalesproceed().add(
                        saleproceed));
                ttmg_rec.setPnused(ttmg_rec.getPnused().add(pnused));
                ttmg_rec.setFifoamt(ttmg_rec.getFifoamt().add(fifoamt));
                ttmg_rec.setAmt02(ttmg_rec.getAmt02().add(amt02));
                ttmg_rec.setStdpnwithdraw(ttmg_rec.getStdpnwithdraw().add(
                        mktval_w));
                ttmg_rec.setComppnwithdraw(ttmg_rec.getComppnwithdraw().add(
                        pnused_w));
                ttmg_rec.update(conn);
            } else {
                ttmg_rec.setCustacct(custacct);
                ttmg_rec.setCustcode(custcode);
                ttmg_rec.setAccount(account);
                ttmg_rec.setXchgmkt(xchgmkt);
                ttmg_rec.setMktval(mktval);
                ttmg_rec.setMktvalbis(mktval_bis);
                ttmg_rec.setMktpledgem(mkt_pledgeM);
                ttmg_rec.setMktpledgembis(mkt_pledgeM_bis);
                ttmg_rec.setMktpledgef(mkt_pledgeF);
                ttmg_rec.setMktpledgefbis(mkt_pledgeF_bis);
                ttmg_rec.setMktpledgesell(mkt_pledgesell);
                ttmg_rec.setMktright(mkt_right);
                ttmg_rec.setMktrightbis(mkt_right_bis);
                ttmg_rec.setShortmktval(shortmktval);
                ttmg_rec.setSalesproceed(saleproceed);
                ttmg_rec.setPnused(pnused);
                ttmg_rec.setDebt(BigDecimal.ZERO);
                ttmg_rec.setEquity(BigDecimal.ZERO);
                ttmg_rec.setCashbalance(BigDecimal.ZERO);
                ttmg_rec.setFifoamt(fifoamt);
                ttmg_rec.setAmt02(amt02);
                ttmg_rec.setStdpnwithdraw(mktval_w);
                ttmg_rec.setComppnwithdraw(pnused_w);
                ttmg_rec.insert(conn);
            }
            rs_ttmg.close();
            ttmg_rec.setCollateral1(BigDecimal.ZERO);
            ttmg_rec.setCollateral2(BigDecimal.ZERO);
            // Compute Force sale
            if (G_CALLFORCEBYSHARE.equals("1")) {
                sbtp017_2_find_CallForce(conn, account, purpose, unit, closeprice, margrate,
                        Lr_TML, Gr_MargCallPN, Gr_MargForceSell);
            }
        }
        rs_mcsd.close();
        // end cycle find shareholder and calculate
        if (fsutil.eq(G_lastdateofmonth, _pdate) && G_DTMGExist) {
            sbtp300_3.groupDTMG(conn);
        }
    }

    int find_pn_records = 0;

    /**
     * Applies each HCO collateral row to its TTMG row, keyed by custacct, custcode and xchgmkt.
     * Existing rows are changed through Ex_UpdTTMG_coll1 or Ex_UpdTTMG_coll2, and missing rows are
     * inserted.
     */
    public synchronized void post_find_pn(final Connection conn,
            final java.sql.Date _pdate, final String _faccount,
            final String _taccount) throws Exception {
        // One HCO object is reused for every row. Each field is overwritten before use, so nothing
        // carries over from the previous row.
        final HCOContent Lr_HCO = new HCOContent();
        Lr_HCO.init(getGlobal());
        find_pn_records = 0;
        final ResultSet rs_hco = C_SelHCO(conn, _pdate, _faccount, _taccount);
        while (rs_hco.next()) {
            find_pn_records++;
            Lr_HCO.setColtype(rs_hco.getString("s_coltype"));
            Lr_HCO.setCustacct(rs_hco.getString("s_custacct"));
            Lr_HCO.setCustcode(rs_hco.getString("s_custcode"));
            Lr_HCO.setXchgmkt(rs_hco.getString("s_xchgmkt"));
            Lr_HCO.setAmt(new BigDecimal(rs_hco.getString("s_amt")));
            Lr_HCO.setAccount(rs_hco.getString("s_account"));
            final ResultSet rs_ttmg =
                    C_SelTTMG(conn, Lr_HCO.getCustacct(), Lr_HCO.getCustcode(),
                            Lr_HCO.getXchgmkt());
            final TTMGContent ttmg_rec = new TTMGContent();
            ttmg_rec.init(getGlobal());
            if (rs_ttmg.next()) {
                ttmg_rec.fetchResult(rs_ttmg);
                // A coltype other than "1" or "2" leaves an existing row unchanged.
                if (Lr_HCO.getColtype().equals("1")) {
                    Ex_UpdTTMG_coll1(conn, Lr_HCO.getAmt(), Lr_HCO.getCustacct(),
                            Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
                } else if (Lr_HCO.getColtype().equals("2")) {
                    Ex_UpdTTMG_coll2(conn, Lr_HCO.getAmt(), Lr_HCO.getAmt(),
                            Lr_HCO.getCustacct(), Lr_HCO.getCustcode(),
                            Lr_HCO.getXchgmkt());
                }
            } else {
                ttmg_rec.setCustacct(Lr_HCO.getCustacct());
                ttmg_rec.setCustcode(Lr_HCO.getCustcode());
                ttmg_rec.setAccount(Lr_HCO.getAccount());
                ttmg_rec.setXchgmkt(Lr_HCO.getXchgmkt());
                // A new row gets collateral1 for coltype "1". For coltype "2" it gets collateral2,
                // and the same amount is added to pnused. Any other coltype inserts a row with
                // only its keys set.
                if (Lr_HCO.getColtype().equals("1")) {
                    ttmg_rec.setCollateral1(Lr_HCO.getAmt());
                } else if (Lr_HCO.getColtype().equals("2")) {
                    ttmg_rec.setCollateral2(Lr_HCO.getAmt());
                    ttmg_rec.setPnused(ttmg_rec.getPnused().add(Lr_HCO.getAmt()));
                }
                ttmg_rec.insert(conn);
            }
            rs_ttmg.close();
        }
        rs_hco.close();
    }

    public void post_insert_tmg(final Connection conn, final java.sql.Date _pdate,
            final String _faccount, final String _taccount) throws Exception {
        Ex_InsTMG2(conn, _pdate, _faccount, _taccount);
    }
}
