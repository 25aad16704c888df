package com.fs.sba.postlib;
import com.fs.dev.smart.db.TTMGContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

/**
 * Post unit that gathers outstanding A/R and A/P per account and exchange market into a temporary
 * table, then writes the totals to the TMG records. initial must run before find_arap or optimize,
 * because both depend on the helpers and the PS it sets.
 */
public class SBTP017S2 extends SBAPostUnit {
    private StockLibrary slib = new StockLibrary();
    private String G_CalOverdueInt = null;
    private String G_APEXCLUDETT = null;
    private SBTP017S1 sbtp017_1 = null;
    private SBTP016S2 sbtp016_2 = null;
    private SBTP300S1 sbtp300_1 = null;
    private SBTP300S3 sbtp300_3 = null;
    private KN0001 kn0001 = null;

    /**
     * Counts every row read from C_SelJCDM in the last find_arap call, including rows skipped for
     * a non-positive amount. It is reset to zero at the start of each call.
     */
    int find_arap_records = 0;

    /**
     * Accumulates the outstanding A/R and A/P amounts per account and market
     * into the temporary table, then inserts or updates the TMG records.
     */
    public synchronized void find_arap(
            Connection conn, java.sql.Date _pdate, String _faccount, String _taccount)
            throws Exception {

        BigDecimal amt_ovd = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        String transtype = null;
        String custacct = null;
        String custcode = null;
        String account = null;
        String xchgmkt = null;
        String subtype = null;
        java.sql.Date duedate = null;
        // Reset here so the count covers only this run.
        find_arap_records = 0;
        ResultSet rs_jcdm = C_SelJCDM(conn, _faccount, _taccount);
        while (rs_jcdm.next()) {
            find_arap_records++;
            custacct = rs_jcdm.getString("s_custacct");
            custcode = rs_jcdm.getString("s_custcode");
            account = rs_jcdm.getString("s_account");
            xchgmkt = rs_jcdm.getString("s_xchgmkt");
            subtype = rs_jcdm.getString("s_subtype");
            duedate = rs_jcdm.getDate("s_duedate");
            String transtype1 = rs_jcdm.getString("s_transtype1");
            String transtype2 = rs_jcdm.getString("s_transtype2");
            BigDecimal dueremain = new BigDecimal(rs_jcdm.getString("s_dueremain"));
            BigDecimal chqpassremain = new BigDecimal(rs_jcdm.getString("s_chqpassremain"));
            // With ARonChqpass equal to "0" the due remain is used. Any other value uses the
            // remain after cheque pass.
            if (this.PS.ARonChqpass.equals("0")) {
                amt = dueremain;
            } else {
                amt = chqpassremain;
            }
            // Treat a null amount as zero
            amt = this.sbtp017_2_resetNullToZero(amt);
            // Only positive amounts are posted. Zero or negative remains create no temporary row
            // and reduce no total.
            if (fsutil.gt(amt, BigDecimal.ZERO)) {
                // Other A/R
                if (subtype.equals("1") && transtype1.equals("9")) {
                    // An amount counts as overdue when its due date is on or before the posting
                    // date, so a due date equal to _pdate is already overdue.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    // At most one temporary row per account and market is read; only the first row
                    // returned is used. The amount is added to it, or a new row is started.
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));

                        // Example: an existing row with ar_other 100 and ar_overdue 40, plus a
                        // past-due record of 25, gives ar_other 125 and ar_overdue 65. If the
                        // record is not yet due, ar_overdue stays 40.
                        r_ar_other = r_ar_other.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        // The first record for this account and market starts the row with amt_ovd
                        // and amt in the positions the update uses for ar_overdue and ar_other.
                        // All other buckets start at zero.
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }

                } // end of ar_other
                else if (subtype.equals("0")) {
                    // A/P trade, excluding the configured transaction types
                    if (fsutil.lt(transtype2, "I")
                    && !butil.isInset(this.G_APEXCLUDETT, transtype2)) {
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            // A/P adds only to ap_trade. The overdue total is left unchanged for
                            // payables.
                            r_ap_trade = r_ap_trade.add(amt);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, zero_val,
                                    zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                        }
                        rs_arap.close();
                    } // end of ap_trade
                }
                // A/R trade, split into cash margin buy and other trades
                else if (subtype.equals("1") && (fsutil.le(transtype2, "2") || transtype1.equals("5"))) {
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    // Cash margin buy
                    if (transtype1.equals("3") && transtype2.equals("1")) {
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            // The cash margin buy amount also adds to the overdue total when it is
                            // past due, the same as the other A/R buckets.
                            r_ar_cashmarginbuy = r_ar_cashmarginbuy.add(amt);
                            r_ar_overdue = r_ar_overdue.add(amt_ovd);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, zero_val,
                                    zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                        }
                        rs_arap.close();
                    } else {
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            r_ar_trade = r_ar_trade.add(amt);
                            r_ar_overdue = r_ar_overdue.add(amt_ovd);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, zero_val,
                                    zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                        }
                        rs_arap.close();
                    }
                } // end of ar_trade
                else if (subtype.equals("1") && transtype2.equals("3")
                        && !transtype1.equals("5")) {
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        r_ar_redeem = r_ar_redeem.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }
                } // end of receive_redeem
                else if (subtype.equals("1")
                        && (transtype2.equals("4") || transtype2.equals("7"))
                        && !"5".equals(transtype)) {
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        // Interest rows with transtype2 "4" or "7" add to ar_int, and to
                        // ar_overdue when past due.
                        r_ar_int = r_ar_int.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }
                    rs_arap.close();
                } // end of interest
                else if (subtype.equals("1") && transtype2.equals("9")
                        && this.G_CalOverdueInt.equals("1")
                        && !"5".equals(transtype)) {
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        // Only the overdue total grows here. No amount bucket is increased for
                        // overdue interest.
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }
                    rs_arap.close();
                } // end of overdue interest
            } // endif
        } // endwhile
        // All A/R and A/P rows must be folded into the temporary table before the second pass
        // reads it. Otherwise TMG would receive partial totals.
        rs_jcdm.close();

        // One TTMGContent instance is reused for every temporary row in the loop below.
        TTMGContent Lr_TMG = new TTMGContent();
        Lr_TMG.init(this.getGlobal());
        ResultSet rs = C_SelTmp2Upd(conn);
        while (rs.next()) {
            custacct = rs.getString("s_custacct");
            custcode = rs.getString("s_custcode");
            account = rs.getString("s_account");
            xchgmkt = rs.getString("s_xchgmkt");

            BigDecimal ar_trade = rs.getBigDecimal("s_ar_trade");
            BigDecimal ap_trade = rs.getBigDecimal("s_ap_trade");
            BigDecimal ar_redeem = rs.getBigDecimal("s_ar_redeem");
            BigDecimal ar_int = rs.getBigDecimal("s_ar_int");
            BigDecimal ar_overdue = rs.getBigDecimal("s_ar_overdue");
            BigDecimal ar_cashmarginbuy = rs.getBigDecimal("s_ar_cashmarginbuy");
            BigDecimal ar_other = rs.getBigDecimal("s_ar_other");

            // Buckets never touched for this account and market may come back null. They are
            // written to TMG as zero.
            ar_trade = this.sbtp017_2_resetNullToZero(ar_trade);
            ap_trade = this.sbtp017_2_resetNullToZero(ap_trade);
            ar_redeem = this.sbtp017_2_resetNullToZero(ar_redeem);
            ar_int = this.sbtp017_2_resetNullToZero(ar_int);
            ar_overdue = this.sbtp017_2_resetNullToZero(ar_overdue);
            ar_other = this.sbtp017_2_resetNullToZero(ar_other);
            ar_cashmarginbuy = this.sbtp017_2_resetNullToZero(ar_cashmarginbuy);

            // Update the existing TMG record, or insert a new one
            ResultSet rs_tmg = this.C_SelTMG(conn, xchgmkt, custacct, custcode);
            if (rs_tmg.next()) {
                Lr_TMG.fetchResult(rs_tmg);
                this.Ex_UpdARAP(
                        conn,
                        ar_trade, ap_trade, ar_redeem, ar_int, ar_overdue,
                        ar_cashmarginbuy, ar_other,
                        Lr_TMG.getXchgmkt(),
                        Lr_TMG.getCustacct(),
                        Lr_TMG.getCustcode());
            } else {
                // No TMG record exists yet. A new one is filled with the account and all seven
                // totals, then inserted.
                Lr_TMG.setAccount(account);
                Lr_TMG.setCustacct(custacct);
                Lr_TMG.setCustcode(custcode);
                Lr_TMG.setXchgmkt(xchgmkt);
                Lr_TMG.setArtrade(ar_trade);
                Lr_TMG.setAptrade(ap_trade);
                Lr_TMG.setArredeem(ar_redeem);
                Lr_TMG.setArmoninterest(ar_int);
                Lr_TMG.setAroverdue(ar_overdue);
                Lr_TMG.setArcashmarginbuy(ar_cashmarginbuy);
                Lr_TMG.setArother(ar_other);
                Lr_TMG.insert(conn);
            }
        }
        rs.close();

    } // end of find_arap

    public void initial(Connection conn, PostSystemValue _ps)
            throws Exception {
        // PS must be set before the helpers are created, since each helper's initial receives it.
        this.PS = _ps;
        // Replaces the default-constructed library with one bound to this unit's global context.
        this.slib = new StockLibrary(this.getGlobal());

        // When this unit runs under an SBTP017S1, that parent is shared rather than duplicated.
        // Otherwise a separate instance is built and initialised with the same connection and PS.
        if (this.getParentProcess() instanceof SBTP017S1) {
            this.sbtp017_1 = (SBTP017S1) this.getParentProcess();
        } else {
            this.sbtp017_1 = new SBTP017S1(this.getGlobal());
            this.sbtp017_1.obtain(this);
            this.sbtp017_1.initial(conn, this.PS);
        }

        // Each helper is attached to this unit through obtain before its own initial runs.
        this.sbtp016_2 = new SBTP016S2(this.getGlobal());
        this.sbtp016_2.obtain(this);
        this.sbtp016_2.initial(conn, this.PS);

        this.kn0001 = new KN0001(this.getGlobal());
        this.kn0001.obtain(this);
        this.kn0001.initial(conn, this.PS);

        this.sbtp300_1 = new SBTP300S1(this.getGlobal());
        this.sbtp300_1.obtain(this);
        this.sbtp300_1.initial(conn, this.PS);

        this.sbtp300_3 = new SBTP300S3(this.getGlobal());
        this.sbtp300_3.obtain(this);
        this.sbtp300_3.initial(conn, this.PS);

        // Runs last, after all helpers are initialised.
        this.prepareTCC2(conn);
    }

    /**
     * This unit's own optimisation runs first, using the posting date. The helpers follow in the
     * same order they were created in initial.
     */
    @Override
    public void optimize(
            Connection conn, Connection refconn,
            Map transientVar, String userid,
            String userbranch) throws Exception {
        this.sbtp017_2_optimization(
                conn, refconn, this.getPostdate());
        this.sbtp016_2.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.kn0001.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.sbtp300_1.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.sbtp300_3.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
    }
}
