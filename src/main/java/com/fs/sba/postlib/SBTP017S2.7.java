package com.fs.sba.postlib;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.db.TTMGContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * A post unit that recomputes one customer's margin status for an exchange market and writes it
 * back to TTMG.
 */
public class SBTP017S2 extends SBAPostUnit {

    /**
     * These settings are read with equals and parseInt, so they must be set before post_cal_status
     * runs. A null throws.
     */
    private String G_CashWithDraw = null;
    private String G_APCALCEE = null;
    private int G_Segregrate = 0;
    private String G_CALLFORCEBYSHARE = null;
    private int G_MARGINRATIOEXCAP = 0;

    /**
     * This must be assigned before post_cal_status, which calls find_CB_MMrate on it.
     */
    private SBTP017S1 sbtp017_1 = null;

    /**
     * Computes equity, margin ratio, call, force-sell, withdraw and line-available amounts from
     * the stored balances and the customer's rate row. Every shortfall and withdraw amount is
     * floored at zero.
     */
    public void post_cal_status(Connection conn, String _custacct, String _custcode, String _account,
            BigDecimal _appcredit, String _xchgmkt, java.sql.Date _pdate,
            int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag) throws Exception {
        boolean foundflag = true;

        BigDecimal tmp_amt, all_mktval;

        // If no row exists, the record is seeded with zero balances. foundflag then selects insert
        // over update at the end.
        TTMGContent ttmg_rec = new TTMGContent();
        ttmg_rec.init(getGlobal());
        ResultSet rs_ttmg = C_SelTTMG(conn, _custacct, _custcode, _xchgmkt);
        if (rs_ttmg.next()) {
            ttmg_rec.fetchResult(rs_ttmg);
        } else {
            foundflag = false;
            ttmg_rec.setAppcreditline(_appcredit);
            ttmg_rec.setStdcreditline(_appcredit);
            ttmg_rec.setCompcreditline(_appcredit);
            ttmg_rec.setCustacct(_custacct);
            ttmg_rec.setCustcode(_custcode);
            ttmg_rec.setAccount(_account);
            ttmg_rec.setXchgmkt(_xchgmkt);
            ttmg_rec.setDebt(BigDecimal.ZERO);
            ttmg_rec.setAdvpnused(BigDecimal.ZERO);
            ttmg_rec.setCashbalance(BigDecimal.ZERO);
            ttmg_rec.setAdvcashbalance(BigDecimal.ZERO);
            ttmg_rec.setShortmktval(BigDecimal.ZERO);
            ttmg_rec.setCollateral1(BigDecimal.ZERO);
            ttmg_rec.setCollateral2(BigDecimal.ZERO);
            ttmg_rec.setMktval(BigDecimal.ZERO);
            ttmg_rec.setMktpledgesell(BigDecimal.ZERO);
            ttmg_rec.setMktpledgem(BigDecimal.ZERO);
            ttmg_rec.setMktright(BigDecimal.ZERO);

        }
        rs_ttmg.close();
        // The credit lines are overwritten with _appcredit even for a loaded row.
        ttmg_rec.setAppcreditline(_appcredit);
        ttmg_rec.setStdcreditline(_appcredit);
        ttmg_rec.setCompcreditline(_appcredit);
        // Equity = cash + market value + pledged-sell + collateral2 + pledged-m + rights − debt −
        // short market value − artrade + aptrade. For example, cash 1000, mktval 5000 and debt
        // 2000, with the rest zero, gives 4000.
        tmp_amt = fsutil.add(ttmg_rec.getCashbalance().add(ttmg_rec.getMktval()), ttmg_rec.getMktpledgesell().add(ttmg_rec.getCollateral2()));
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getDebt().add(ttmg_rec.getShortmktval()));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
        ttmg_rec.setEquity(tmp_amt);
        // When G_APCALCEE is "1", aptrade stays inside excess equity. Otherwise it is subtracted
        // again. A null flag throws here.
        if (G_APCALCEE.equals("1")) {
            ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()));
        } else {
            ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()).subtract(ttmg_rec.getAptrade()));
        }
        // Advance excess equity swaps cash balance for advance cash balance. For example, excess
        // 3000, cash 1000 and adv cash 1500 give 3500.
        ttmg_rec.setAdvexcessequity(ttmg_rec.getExcessequity().add(ttmg_rec.getAdvcashbalance().subtract(ttmg_rec.getCashbalance())));

        // Collateral2 and pledged-f are left out of this total. Collateral2 is added separately to
        // the ratio denominator below.
        all_mktval = ttmg_rec.getMktval().add(ttmg_rec.getMktpledgesell());
        all_mktval = all_mktval.add(ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
        BigDecimal LMV;
        BigDecimal tmp_mktval = BigDecimal.ZERO;
        // The denominator starts from cash less artrade. When amt02 is zero and net cash after
        // trades exceeds debt, debt is also netted in.
        if (G_MARGINRATIOEXCAP == 1) {
            tmp_amt = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
            tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
            if (fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO)
                    && fsutil.gt(tmp_amt, ttmg_rec.getDebt())) {
                tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getDebt().subtract(ttmg_rec.getArtrade()));
                tmp_mktval = fsutil.add(tmp_mktval, all_mktval.add(ttmg_rec.getCollateral2()));
            }
            else {
                tmp_mktval = (fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()));
                tmp_mktval = fsutil.add(tmp_mktval, all_mktval.add(ttmg_rec.getCollateral2()));
            }
        } else {
            tmp_amt = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
            tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
            if (fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO)
                    && fsutil.gt(
                            tmp_amt, ttmg_rec.getDebt())) {
                tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getDebt());
                tmp_mktval = tmp_mktval.subtract(ttmg_rec.getArtrade());
                tmp_mktval = fsutil.add(ttmg_rec.getAptrade(), all_mktval.add(ttmg_rec.getCollateral2()));
            }
            else {
                tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getArtrade());
                tmp_mktval = fsutil.add(ttmg_rec.getAptrade(), all_mktval.add(ttmg_rec.getCollateral2()));
            }
        }
        // Margin ratio = equity × 100 / denominator. For example, equity 4000 over 5000 gives 80.
        // A null or zero denominator gives 100 when equity is not negative, else −100.
        if (!(tmp_mktval == null
                || fsutil.eq(tmp_mktval, BigDecimal.ZERO))) {
            ttmg_rec.setMarginratio(fsutil.divide(ttmg_rec.getEquity().multiply(ONE_HUNDRED), tmp_mktval));
        } else {
            if (fsutil.ge(ttmg_rec.getEquity(), BigDecimal.ZERO)) {
                ttmg_rec.setMarginratio(ONE_HUNDRED);
            } else {
                ttmg_rec.setMarginratio(new BigDecimal(-100));
            }
        }
        // The rate row is keyed by the margin rate flag passed as a string.
        TMLContent Lr_TML = sbtp017_1.find_CB_MMrate(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate, "" + Gr_MargRateFlag);
        LMV = ttmg_rec.getMktval().add(ttmg_rec.getMktright());
        tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
        tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)))));
        // Standard call margin = (LMV + pledged-m + pledged-f) × call rate% + short value × short
        // call rate%. For example, 10000 at 50 plus 1000 at 150 gives 6500.
        ttmg_rec.setStdcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
        // The company call margin is computed here only in per-account mode, picked by
        // Gr_MargCallPN. Any other value keeps the loaded figure. Case 0 applies the short rate to
        // short value alone. Cases 1, 8 and 9 add short value first and apply the short rate to
        // the whole sum.
        if (G_CALLFORCEBYSHARE.equals("0")) {
            switch (Gr_MargCallPN) {
                case 0:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompsinitialrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 1:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (ttmg_rec.getShortmktval()));
                    tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdsinitialrate(), ONE_HUNDRED)));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 8:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getCompscallrate(), ONE_HUNDRED)));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 9:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
            }
        }
        tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
        tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
        tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdsforcerate(), ONE_HUNDRED)));
        ttmg_rec.setStdforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
        // Gr_MargForceSell picks the rate. Every case except 1 applies the same long rate twice,
        // once before and once after short value is added. Unlisted values keep the loaded figure.
        if (G_CALLFORCEBYSHARE.equals("0")) {
            switch (Gr_MargForceSell) {
                case 0:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 1:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 2:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 3:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 8:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));

                    break;

                case 9:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
            }
        }
        BigDecimal _mktvalbu02 = BigDecimal.ZERO;
        BigDecimal _pnusedbu02 = BigDecimal.ZERO;
        // In by-share mode the call and force-sell totals come from C_SelCallForce and replace the
        // switch results. With no row, both become zero. A null or non-numeric column throws from
        // the BigDecimal constructor.
        if (G_CALLFORCEBYSHARE.equals("1")) {
            BigDecimal CallLMV = BigDecimal.ZERO;
            BigDecimal CallSMV = BigDecimal.ZERO;
            BigDecimal ForceLMV = BigDecimal.ZERO;
            BigDecimal ForceSMV = BigDecimal.ZERO;
            // Get the calllimit,forceselllimit values  
            ResultSet rs_call = C_SelCallForce(conn, _account);
            if (rs_call.next()) {
                CallLMV = new BigDecimal(rs_call.getString("s_calllmv"));
                CallSMV = new BigDecimal(rs_call.getString("s_callsmv"));
                ForceLMV = new BigDecimal(rs_call.getString("s_forcelmv"));
                ForceSMV = new BigDecimal(rs_call.getString("s_forcesmv"));
            }
            rs_call.close();
            ttmg_rec.setCompcallmarg(fsutil.roundDecimal(fsutil.add(CallLMV, CallSMV),"D",2));
            ttmg_rec.setCompforcesellbuy(ForceLMV.add(ForceSMV));
        }
        // Each shortfall is the target minus equity, floored at zero. For example, 6500 − 4000
        // gives 2500, and 6500 − 7000 gives 0.
        ttmg_rec.setStdpncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdcallmarg(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getStdpncall(), BigDecimal.ZERO)) {
            ttmg_rec.setStdpncall(BigDecimal.ZERO);
        }
        ttmg_rec.setComppncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompcallmarg(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getComppncall(), BigDecimal.ZERO)) {
            ttmg_rec.setComppncall(BigDecimal.ZERO);
        }

        ttmg_rec.setStdforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdforcesellbuy(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getStdforcesell(), BigDecimal.ZERO)) {
            ttmg_rec.setStdforcesell(BigDecimal.ZERO);
        }
        ttmg_rec.setCompforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompforcesellbuy(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getCompforcesell(), BigDecimal.ZERO)) {
            ttmg_rec.setCompforcesell(BigDecimal.ZERO);
        }

        // The advance call and force figures are reset to zero on every run.
        ttmg_rec.setCompadvcallmarg(BigDecimal.ZERO);
        ttmg_rec.setCompadvforcesell(BigDecimal.ZERO);
        // parseInt throws on a null or non-numeric G_CashWithDraw. Any value outside 0 to 3 leaves
        // both withdraw amounts as loaded. Case 1 sets only the standard amount, so the company
        // amount keeps its loaded value.
        switch (Integer.parseInt(G_CashWithDraw)) {
            case 0:
                if (fsutil.gt(ttmg_rec.getExcessequity(), fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()))) {
                    ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()));
                } else {
                    ttmg_rec.setStdpnwithdraw(ttmg_rec.getExcessequity());
                }
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
            case 1:
                ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), fsutil.minus(ttmg_rec.getDebt(), ttmg_rec.getArtrade())));
                break;
            case 2:
                // This reads the loaded stdpnwithdraw and comppnwithdraw before overwriting them,
                // so this step must stay ahead of both setters.
                tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.add(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getMktpledgesell()));
                tmp_amt = fsutil.add(tmp_amt, fsutil.add(ttmg_rec.getCollateral2(), ttmg_rec.getMktpledgem()));
                tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktright());
                tmp_amt = fsutil.minus(tmp_amt, fsutil.add(ttmg_rec.getDebt(), ttmg_rec.getShortmktval()));
                tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(ttmg_rec.getComppnwithdraw(), ttmg_rec.getCollateral2()));
                tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
                ttmg_rec.setStdpnwithdraw(tmp_amt);
                if (fsutil.gt(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getExcessequity())) {
                    // 0.75 is exact as a double, so this is exactly 75% of the smaller of the
                    // computed amount and excess equity.
                    ttmg_rec.setStdpnwithdraw(fsutil.multiply(ttmg_rec.getExcessequity(), new BigDecimal(0.75)));
                } else {
                    ttmg_rec.setStdpnwithdraw(fsutil.multiply(ttmg_rec.getStdpnwithdraw(), new BigDecimal(0.75)));
                }
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
            case 3:
                // Missing keys in the returned map give null amounts here. The result is cash +
                // mktvalbu02 − debt − pnused02 + artrade.
                HashMap ht = find_mktvalBU02(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate, Gr_MargRateFlag);
                _mktvalbu02 = (BigDecimal) ht.get("mktvalbu02");
                _pnusedbu02 = (BigDecimal) ht.get("pnused02");
                tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.minus(_mktvalbu02, ttmg_rec.getDebt()));
                tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(_pnusedbu02, ttmg_rec.getArtrade()));
                ttmg_rec.setStdpnwithdraw(tmp_amt);
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
        }
        if (fsutil.lt(ttmg_rec.getStdpnwithdraw(), BigDecimal.ZERO)) {
            ttmg_rec.setStdpnwithdraw(BigDecimal.ZERO);
        }
        if (fsutil.lt(ttmg_rec.getComppnwithdraw(), BigDecimal.ZERO)) {
            ttmg_rec.setComppnwithdraw(BigDecimal.ZERO);
        }
        // The initial-margin call uses LMV + pledged-m without pledged-f, unlike the call and
        // force-sell figures above.
        tmp_amt = fsutil.multiply(fsutil.add(LMV, ttmg_rec.getMktpledgem()), 
                new BigDecimal(Lr_TML.getStdinitialrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdsinitialrate(), ONE_HUNDRED)))));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
        ttmg_rec.setStdcallim(fsutil.roundDecimal(tmp_amt, "D", 2));
        if (fsutil.lt(ttmg_rec.getStdcallim(), BigDecimal.ZERO)) {
            ttmg_rec.setStdcallim(BigDecimal.ZERO);
        }
        ttmg_rec.setStdcallmm(ttmg_rec.getStdpncall());
        tmp_amt = fsutil.multiply(fsutil.add(LMV, ttmg_rec.getMktpledgem()), 
                new BigDecimal(Lr_TML.getCompinitialrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompsinitialrate(), ONE_HUNDRED)))));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
        // Unlike the standard figure, this one is not rounded before the zero floor.
        ttmg_rec.setCompcallim(tmp_amt);
        if (fsutil.lt(ttmg_rec.getCompcallim(), BigDecimal.ZERO)) {
            ttmg_rec.setCompcallim(BigDecimal.ZERO);
        }
        ttmg_rec.setCompcallmm(fsutil.roundDecimal(ttmg_rec.getComppncall(),"D",2));

        // Standard line = excess equity / 100 × standard initial rate, capped at the approved
        // credit line. For example, 4000 at 50 gives 2000.
        ttmg_rec.setStdlineavailable(fsutil.roundDecimal(fsutil.multiply(fsutil.divide(ttmg_rec.getExcessequity(), ONE_HUNDRED), 
                new BigDecimal(Lr_TML.getStdinitialrate())), "D", 2));
        if (fsutil.gt(ttmg_rec.getStdlineavailable(), ttmg_rec.getAppcreditline())) {
            ttmg_rec.setStdlineavailable(ttmg_rec.getAppcreditline());
        }
        log("=========================excessequity==============" + ttmg_rec.getExcessequity());
        log("=========================Lr_TML.COMP_InitialRate==============" + Lr_TML.getCompinitialrate());
        // A zero company initial rate gives zero instead of dividing by zero. For example, excess
        // 4000 at rate 50 gives 8000.
        if (Lr_TML.getCompinitialrate() != 0) {
            ttmg_rec.setComplineavailable(fsutil.divide(fsutil.multiply(ttmg_rec.getExcessequity(), ONE_HUNDRED), 
                    new BigDecimal(Lr_TML.getCompinitialrate())));
        } else {
            ttmg_rec.setComplineavailable(BigDecimal.ZERO);
        }
        if (Lr_TML.getCompinitialrate() != 0) {
            ttmg_rec.setCompadvlineavail(fsutil.divide(fsutil.multiply(ttmg_rec.getAdvexcessequity(), ONE_HUNDRED), 
                    new BigDecimal(Lr_TML.getCompinitialrate())));
        } else {
            ttmg_rec.setCompadvlineavail(BigDecimal.ZERO);
        }
        // Only the advance line is capped by the approved credit line here.
        if (fsutil.gt(ttmg_rec.getCompadvlineavail(), ttmg_rec.getAppcreditline())) {
            ttmg_rec.setCompadvlineavail(ttmg_rec.getAppcreditline());
        }
        // 1.05 goes in as a double, so the factor carries its binary expansion until the 2-place
        // rounding. For example, segregamt 2000 and short value 1000 give 950.
        ttmg_rec.setSegregamt(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getSegregamt(),
                fsutil.multiply(ttmg_rec.getShortmktval(),
                new BigDecimal(1.05))),"D",2));
        // A negative result is floored to zero only when G_Segregrate is 0. Any other setting
        // keeps the negative amount.
        if (G_Segregrate == 0 && fsutil.lt(ttmg_rec.getSegregamt(), BigDecimal.ZERO)) {
            ttmg_rec.setSegregamt(BigDecimal.ZERO);
        }

        // A loaded row is updated and a new one inserted, so foundflag must not change between the
        // load and this step.
        if (foundflag) {
            ttmg_rec.update(conn);
        } else {
            ttmg_rec.insert(conn);
        }


    }
}
