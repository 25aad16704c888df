package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posting step that spreads commission and VAT over the transaction rows of each order or day,
 * then writes each row's net amount, commission and VAT back through Ex_UpdJTR1.
 */
public class SBTP010S6 extends SBAPostUnit {

    private SBTP010S1 sbtp010_1 = null;
    private String G_msg = "";
    private BigDecimal G_zero = BigDecimal.ZERO;
    private BigDecimal G_HUNDRED = SBTP010S6.ONE_HUNDRED;
    private String G_text = "";
    /**
     * "Y" makes the methods below use the split-account lookups (C_SelLastR, C_SelAdj1,
     * C_SelMinSplit2/3) instead of the plain account.
     */
    private String G_Split = "N";
    private boolean G_AllTransODD = false;
    /**
     * "1" cuts computed commissions to whole numbers in cal_comm_per_ordV.
     */
    private String G_NoFraction = "0";
    private boolean G_hasTFSS = false;

    /*--------------------------
     *   cal_comm_per_ord
     *---------------------------
     */
    private HashMap cal_comm_per_ord(
            Connection conn,
            String _account, String _servicetype, int _orderno,
            BigDecimal _TotalComm, BigDecimal _TotalVat,
            BigDecimal _rate, BigDecimal _UnitxPrice,
            String _vatflag, BigDecimal _vatrate,
            String _roundup, String _OrderorDay, String _xchgmkt)
            throws Exception {
        Trace.debug("#------ cal_comm_per_ord -------#");
        BigDecimal keep_seqamt = G_zero;
        BigDecimal Calamount = G_zero;
        BigDecimal remain_comm = _TotalComm; // original total commission by order/day
        BigDecimal remain_amt = _UnitxPrice; // each order and each day
        BigDecimal remain_vat = _TotalVat;  // original total vat by order/day
        BigDecimal paid_comm = G_zero; // accumulate total commission for each order
        BigDecimal paid_vat = G_zero; // accumulate total vat for each order
        BigDecimal Origin_rate = _rate;
        BigDecimal commsub = G_zero;
        BigDecimal commission = G_zero;
        BigDecimal seq_amt = G_zero;
        BigDecimal vatsub = G_zero;
        BigDecimal vatamt = G_zero;
        BigDecimal amount = G_zero;
        String last_refno = "";
        String refno = "";
        // The row whose refno matches last_refno gets special handling in the loop, so which
        // lookup fills it decides which row absorbs the remainder.
        if (fsutil.eq(_OrderorDay, "O")) {
            if (fsutil.eq(G_Split, "Y")) {
                last_refno = C_SelLastR(conn, _account);
            } else {
                last_refno = C_SelJTR411(conn, _account, _orderno); // order refno
            }
        } else {
            last_refno = C_SelJTR421(conn, _account, _servicetype); // get last refno(Day)
        }
        ResultSet rs_jtr = C_SelJTR4(conn, _account, _orderno); // get total amount in each order
        while (rs_jtr.next() == true) {
            refno = rs_jtr.getString("s_refno");
            seq_amt = rs_jtr.getBigDecimal("s_amt");
            commsub = rs_jtr.getBigDecimal("s_commsub");
            vatsub = rs_jtr.getBigDecimal("s_vatsub");
            Calamount = rs_jtr.getBigDecimal("s_amt2");
            if (fsutil.eq(_roundup, "1")) {
                // == calc by Volume ==
                if (!fsutil.eq(remain_amt, G_zero))
                {
                    // Gives this row a share of what is still unallocated, in proportion to its
                    // amount. With remain_comm 300, remain_amt 30000 and seq_amt 10000, the row
                    // gets 100.
                    commission = remain_comm.multiply(seq_amt.divide(remain_amt));
                } else {
                    commission = G_zero;
                }
                vatamt = sbtp010_6_findvatamt(_vatflag, commission);
                // In order mode the last row takes whatever commission and VAT remain, so the rows
                // sum exactly to the order totals. In day mode it is skipped and its amount is
                // returned as keep_seqamt.
                if (fsutil.eq(refno, last_refno)) {
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        commission = remain_comm;
                        vatamt = remain_vat;
                    }
                }
            } else if (fsutil.eq(_roundup, "0")) {
                // == calc by Revenue ==
                if (!fsutil.eq(refno, last_refno)) {
                    // A commission already stored on the row is reused rather than recomputed.
                    if (fsutil.gt(commsub, G_zero)) {
                        commission = commsub;
                        vatamt = vatsub;
                    } else {
                        // use the TFSS rate of this share when the account has TFSS
                        if (G_hasTFSS) {
                            // Origin_rate is passed rather than _rate, because _rate may still
                            // hold the previous row's share rate.
                            _rate = sbtp010_6_getTFSSRate(conn, _account, rs_jtr.getString("s_sharecode"), _servicetype, Origin_rate);
                        }
                        // Rates are percentages: seq_amt 50000 at rate 0.25 gives 125. Dividing by
                        // 100 always terminates, so no scale is needed.
                        commission = seq_amt.multiply(_rate.divide(G_HUNDRED));
                        vatamt = sbtp010_6_findvatamt(_vatflag, commission);
                    }
                } else {
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        commission = remain_comm;
                        vatamt = remain_vat;
                    }
                }
            }
            remain_comm = remain_comm.subtract(commission);
            remain_amt = remain_amt.subtract(seq_amt);
            remain_vat = remain_vat.subtract(vatamt);
            // With no VAT flag or flag "0", the commission already includes VAT, so the net part
            // is commission minus VAT. Otherwise VAT sits on top of the full commission.
            if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
                vatsub = vatamt;
                commsub = commission.subtract(vatsub);
            } else {
                vatsub = vatamt;
                commsub = commission;
            }
            // For reftypes BU, BH and LB, fees are added to s_amt2; for every other reftype they
            // are deducted.
            if (butil.isInset(rs_jtr.getString("s_reftype"), "BU,BH,LB")) {
                amount = Calamount.add(commsub).add(vatsub);
            } else {
                amount = Calamount.subtract(commsub).subtract(vatsub);
            }
            Ex_UpdJTR1(conn, amount, commsub, vatsub, _rate, C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), refno, _xchgmkt);
        }
        paid_comm = paid_comm.add(commission);
        paid_vat = paid_vat.add(vatamt);
        //set the return value to HashMap
        HashMap _hash = new HashMap();
        _hash.put("paid_comm", paid_comm);
        _hash.put("paid_vat", paid_vat);
        _hash.put("keep_seqamt", keep_seqamt);
        return _hash;
    }

    /*--------------------------
     *   cal_comm_per_ordV
     *---------------------------
     */
    private HashMap cal_comm_per_ordV(
            Connection conn,
            String _account, String _servicetype, int _orderno,
            BigDecimal _TotalComm, BigDecimal _TotalVat,
            BigDecimal _UnitxPrice, String _vatflag,
            BigDecimal _LastVol, String _roundup,
            String _ratemethod, BigDecimal _calrate,
            String _OrderorDay, String _calvolmethod,
            String _ODflagJCCD, String _calcomm,
            String _commisioncode, String _xchgmkt)
            throws Exception {
        Trace.debug("#------ cal_comm_per_ordV -------#");
        BigDecimal keep_seqamt = G_zero;
        BigDecimal Calamount = G_zero;
        BigDecimal remain_comm = _TotalComm;
        BigDecimal remain_vat = _TotalVat;
        BigDecimal remain_amt = _UnitxPrice;
        //cal commission by each order
        BigDecimal paid_comm = G_zero;
        BigDecimal paid_vat = G_zero;
        // Volume already charged earlier (_LastVol) counts toward the tiers, so this order starts
        // in the band where that volume ended.
        BigDecimal prev_amt = _LastVol;
        BigDecimal l_amount = _LastVol;
        BigDecimal accum_amt = prev_amt; // initial value = last volume
        BigDecimal jccdcommamt = G_zero;
        BigDecimal jccdamt = G_zero;
        String tmpaccount = _account;
        String last_refno = "";
        int tmporderno = 0;
        String l_refno = "";
        String l_side = "";
        BigDecimal seq_amt = G_zero;
        BigDecimal l_commsub = G_zero;
        BigDecimal l_vatsub = G_zero;
        BigDecimal l_vatamt = G_zero;
        BigDecimal l_fromvol = G_zero;
        BigDecimal l_tovol = G_zero;
        BigDecimal l_commrate = G_zero;
        BigDecimal l_commission = G_zero;
        if (fsutil.eq(_OrderorDay, "O")) {
            last_refno = C_SelJTR411(conn, _account, _orderno); // order refno
        } else if (fsutil.eq(_calvolmethod, "M")) {
            last_refno = C_SelJTR17(conn, _account);
        } else {
            last_refno = C_SelJTR421(conn, _account, _servicetype); // get last refno(Day)
        }
        // Temp JCCD rows carry the order number only when _ODflagJCCD is "O"; otherwise they are
        // written under 0.
        if (fsutil.eq(_ODflagJCCD, "O")) {
            tmporderno = _orderno;
        } else {
            tmporderno = 0;
        }
        // For split accounts, rates are looked up under the account from C_SelAdj1, while updates
        // and temp rows still use _account.
        if (fsutil.eq(G_Split, "Y")) {
            tmpaccount = C_SelAdj1(conn, _account);
        }
        ResultSet rs_jtr = C_SelJTR4(conn, _account, _orderno);
        while (rs_jtr.next() == true) {
            l_refno = rs_jtr.getString("s_refno");
            l_side = rs_jtr.getString("s_reftype");
            seq_amt = rs_jtr.getBigDecimal("s_amt");
            l_commsub = rs_jtr.getBigDecimal("s_commsub");
            l_vatsub = rs_jtr.getBigDecimal("s_vatsub");
            Calamount = rs_jtr.getBigDecimal("s_amt2");
            if (fsutil.eq(_roundup, "1")) {
                // == calc by Volume ==
                if (!fsutil.eq(remain_amt, G_zero)) {
                    l_commission = remain_comm.multiply(seq_amt.divide(remain_amt));
                    if (fsutil.eq(G_NoFraction, "1")) {
                        l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                    }
                } else {
                    l_commission = G_zero;
                }
                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                if (fsutil.eq(l_refno, last_refno)) {
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        l_commission = remain_comm;
                        l_vatamt = remain_vat;
                    }
                }
            } else if (fsutil.eq(_roundup, "0")) {
                // == calc by Revenue ==
                if (fsutil.gt(l_commsub, G_zero)) {
                    l_commission = l_commsub;
                    l_vatamt = l_vatsub;
                    //compute accum_amt for TCRV and TCRM
                    accum_amt = accum_amt.add(seq_amt);
                    // write in temp for step fee.
                    if (fsutil.eq(_ratemethod, "R")) {
                        // Even when the stored commission is reused, the tier breakdown is still
                        // written for the step-fee temp table.
                        sbtp010_6_calc_stepcommission(conn, tmpaccount, _servicetype, accum_amt, prev_amt,
                                l_commission, tmporderno, _calcomm, _commisioncode);
                    }
                } else if (fsutil.eq(_ratemethod, "R")) {
                    accum_amt = accum_amt.add(seq_amt);
                    l_commission = G_zero;
                    l_vatamt = G_zero;
                    jccdamt = G_zero;
                    jccdcommamt = G_zero;
                    ResultSet rs_rate = null;
                    if (fsutil.eq(_calcomm, "M")) {
                        rs_rate = C_SelTCRM1(conn, _commisioncode, PS.KNDATE);
                    } else {
                        rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
                    }
                    // Tiered charge: each band with tovol above prev_amt charges the part from
                    // prev_amt up to the smaller of tovol and accum_amt. With _LastVol 800000,
                    // seq_amt 400000, and bands 0-1000000 at 0.2% and 1000000-5000000 at 0.15%,
                    // the first band charges 200000 for 400, the second charges 200000 for 300,
                    // for 700 in total.
                    while (rs_rate.next() == true) {
                        l_fromvol = rs_rate.getBigDecimal(1);
                        l_tovol = rs_rate.getBigDecimal(2);
                        l_commrate = rs_rate.getBigDecimal(3);
                        // A band without a rate aborts the run.
                        if (l_commrate == null) {
                            G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype["
                                    + _servicetype + "] is not found in TCRV. in Cal Comm per OrdV";
                            dumpLog(G_msg);
                            this.abort();
                        }
                        // Stopping here relies on the bands arriving in ascending from-volume
                        // order.
                        if (fsutil.gt(l_fromvol, accum_amt)) {
                            break;
                        }
                        // When a pool of policy exceed all range then l_commsub has been calculated complete.
                        if (fsutil.gt(l_tovol, prev_amt)) {
                            if (fsutil.gt(l_tovol, accum_amt)) {
                                l_commission = l_commission.add(accum_amt.subtract(prev_amt).multiply(l_commrate.divide(G_HUNDRED)));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                                }
                                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                                jccdamt = accum_amt.subtract(prev_amt);
                                jccdcommamt = jccdamt.multiply(l_commrate.divide(G_HUNDRED));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
                                }
                                // prev_amt carries over to the next row, so the next row continues
                                // in the tier where this one stopped.
                                prev_amt = accum_amt;
                            } else {
                                l_commission = l_commission.add(l_tovol.subtract(prev_amt).multiply(l_commrate.divide(G_HUNDRED)));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                                }
                                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                                jccdamt = l_tovol.subtract(prev_amt);
                                jccdcommamt = jccdamt.multiply(l_commrate.divide(G_HUNDRED));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
                                }
                                prev_amt = l_tovol;
                            }
                        }
                        // write the amount of each commission step to the temp table
                        Ex_InsTempJCCD(conn, _account, tmporderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
                        // 1 order may has many steps
                    }
                    rs_rate.close();
                } else {
                    if (fsutil.eq(_calvolmethod, "M")) {
                        l_commission = C_SelJTR18(conn, l_refno, seq_amt, _calrate);
                        // A zero from C_SelJTR18 falls back to the flat rate.
                        if (fsutil.eq(l_commission, G_zero)) {
                            l_commission = seq_amt.multiply(_calrate.divide(G_HUNDRED));
                        }
                    } else {
                        l_commission = seq_amt.multiply(_calrate.divide(G_HUNDRED));
                    }
                    if (fsutil.eq(G_NoFraction, "1")) {
                        l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                    }
                    l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                    l_commrate = _calrate;
                }
            }
            remain_comm = remain_comm.subtract(l_commission);
            remain_amt = remain_amt.subtract(seq_amt);
            remain_vat = remain_vat.subtract(l_vatamt);
            if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
                l_vatsub = l_vatamt;
                l_commsub = l_commission.subtract(l_vatsub);
            } else {
                l_vatsub = l_vatamt;
                l_commsub = l_commission;
            }
            if (butil.isInset(l_side, "BU,BH,LB")) {
                l_amount = Calamount.add(l_commsub).add(l_vatsub);
            } else {
                l_amount = Calamount.subtract(l_commsub).subtract(l_vatsub);
            }
            Ex_UpdJTR1(conn, l_amount, l_commsub, l_vatsub, l_commrate,
                    C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), l_refno, _xchgmkt);
            // The sums cover only rows that reached this point; day-mode last rows skipped above
            // are not counted.
            paid_comm = paid_comm.add(l_commission);
            paid_vat = paid_vat.add(l_vatamt);
        }
        rs_jtr.close();
        //set the return value to HashMap
        HashMap _hash = new HashMap();
        _hash.put("paid_comm", paid_comm);
        _hash.put("accum_amt", accum_amt);
        _hash.put("paid_vat", paid_vat);
        _hash.put("keep_seqamt", keep_seqamt);
        return _hash;
    }

    // commission per share
    private void cal_Comm_Share(Connection conn, String _account, String _servicetype, String _vatflag,
            BigDecimal _vatrate, String _xchgmkt)
            throws Exception {
        // Charges each order its amount times the share's rate, raised to the per-order minimum
        // unless it is an odd lot. The day total may then be raised to the per-day minimum.
        Trace.debug("#------ cal_Comm_Share -------#");
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;
        boolean alloddflag = true;
        CallableStatement c_rate = C_SelCMETHOD_SMIN(conn, _account, _servicetype, PS.KNDATE);
        // Columns 4 and 5 of the rate call are the per-order and per-day minimums; split accounts
        // may override them below.
        l_minperord = c_rate.getBigDecimal(4);
        l_minperday = c_rate.getBigDecimal(5);
        ResultSet rs_split = null;
        if (fsutil.eq(G_Split, "Y")) {
            rs_split = C_SelMinSplit2(conn, _account);
            if (rs_split != null && rs_split.next() == true) {
                l_minperord = rs_split.getBigDecimal("s_minperord");
                l_minperday = rs_split.getBigDecimal("s_minperday");
            }
        }
        // Without both minimums the run aborts.
        if (l_minperord == null || l_minperday == null) {
            G_msg = "* Error * " + G_text + " [" + _account + "] servicetype["
                    + _servicetype + "] is not found in TCPSG.";
            dumpLog(G_msg);
            this.abort();
        }
        BigDecimal total_comm = G_zero;
        BigDecimal total_amt = G_zero;
        BigDecimal total_vat = G_zero;
        int l_orderno = 0;
        BigDecimal l_openunit = G_zero;
        String l_sharecode = "";
        BigDecimal order_amt = G_zero;
        String tmpaccount = "";
        BigDecimal t_comm = G_zero;
        BigDecimal t_vat = G_zero;
        BigDecimal comm_order = G_zero;
        BigDecimal totalvatamt = G_zero;
        ResultSet rs_jtr = C_SelJTR5(conn, _account, _servicetype);
        while (rs_jtr.next() == true) {
            l_orderno = rs_jtr.getInt("s_orderno");
            l_openunit = rs_jtr.getBigDecimal("s_openunit");
            l_sharecode = rs_jtr.getString("s_sharecode");
            order_amt = rs_jtr.getBigDecimal("s_amt");
            l_commrate = C_SelCMETHOD_SRATE(conn, l_sharecode, _account, _servicetype, PS.KNDATE);
            if (fsutil.eq(G_Split, "Y")) {
                tmpaccount = C_SelMinSplit3(conn, _account);
                // Split accounts replace the rate with the one for the account from
                // C_SelMinSplit3.
                l_commrate = C_SelCMETHOD_SRATE(conn, l_sharecode, tmpaccount, _servicetype, PS.KNDATE);
            } else {
                // take the commission already stored for this order, if any
                ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
                // An order with a stored commission keeps it and only adds it to the day totals.
                // Its amount is not added to total_amt and it is not redistributed.
                if (rs_jtr44 != null && rs_jtr44.next() == true) {
                    t_comm = rs_jtr44.getBigDecimal("s_commsub");
                    t_vat = rs_jtr44.getBigDecimal("s_vatsub");
                    if (t_comm != null) {
                        comm_order = t_comm;
                        totalvatamt = t_vat;
                        total_comm = total_comm.add(comm_order);
                        total_vat = total_vat.add(totalvatamt);
                        continue;
                    }
                }
                rs_jtr44.close();
            }
            if (l_commrate == null) {
                G_msg = "*Error* [" + _account + "] sharecode [" + l_sharecode + "] is not found in TSGCR.";
                dumpLog(G_msg);
                this.abort();
            }
            comm_order = order_amt.multiply(l_commrate.divide(G_HUNDRED));
            // The per-order minimum applies only to orders that check_odd_lot (mode 1) does not
            // mark as odd lots.
            if (!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 1)) {
                if (fsutil.lt(comm_order, l_minperord)) {
                    comm_order = l_minperord;
                }
            }
            // alloddflag stays true only if every recalculated order passes check_odd_lot in mode
            // 9.
            if (alloddflag && !sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) {
                alloddflag = false;
            }
            totalvatamt = sbtp010_6_findvatamt(_vatflag, comm_order);
            // "O" makes the order's last row absorb any remainder, so the rows sum exactly to
            // comm_order.
            cal_comm_per_ord(conn, _account, _servicetype, l_orderno, comm_order,
                    totalvatamt, l_commrate, order_amt, _vatflag, _vatrate, PS.AvgCommRoundUp, "O", _xchgmkt);
            total_comm = total_comm.add(comm_order);
            total_vat = total_vat.add(totalvatamt);
            total_amt = total_amt.add(order_amt);
        }
        rs_jtr.close();
        // The daily minimum applies only to non-split accounts and only when sbtp010_6_CalMPD
        // agrees. It is then spread over the day with the rate of the last order read.
        if (fsutil.lt(total_comm, l_minperday)) {
            if (fsutil.eq(G_Split, "N") && sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) {
                totalvatamt = sbtp010_6_findvatamt(_vatflag, l_minperday);
                cal_comm_per_day(conn, _account, _servicetype, l_minperday, totalvatamt,
                        l_commrate, total_amt, _vatflag, _vatrate, PS.AvgCommRoundUp, _xchgmkt);
            }
        }
    }
}
