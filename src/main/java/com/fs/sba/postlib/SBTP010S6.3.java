package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Posts commission for one account and service type, driven by TFCA (fixed amount) or TFCR
 * (percentage rate) settings. Rates are percentages and are divided by G_HUNDRED before use.
 */
public class SBTP010S6 extends SBAPostUnit {
    private SBTP010S1 sbtp010_1 = null;
    private String G_msg = "";
    private BigDecimal G_zero = BigDecimal.ZERO;
    private BigDecimal G_HUNDRED = SBTP010S6.ONE_HUNDRED;
    private String G_text = "";
    private String G_Split = "N";
    private boolean G_AllTransODD = false;
    private String G_AdjMaxPerDay = "0";
    private boolean G_hasTFSS = false;

    private void cal_Comm_Fix_amt(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                  String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_amt -------#");
        String TFCA_amtperiod = null;
        BigDecimal TFCA_commamt = G_zero;
        BigDecimal totalvatamt = G_zero;
        BigDecimal day_amt = G_zero;

        CallableStatement c_rate = C_SelCMETHOD_ARATE(conn, _account, _servicetype, PS.KNDATE);
        TFCA_amtperiod = c_rate.getString(4);
        TFCA_commamt = c_rate.getBigDecimal(5);

        // Both the period and the amount are required; either null ends the run through abort.
        if (TFCA_amtperiod == null || TFCA_commamt == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] ")
                    .append("servicetype[").append(_servicetype).append("] ")
                    .append("is not found in TFCA. in Cal Comm Fix Amt").toString();

            dumpLog(G_msg);
            abort();
        } else {
            totalvatamt = sbtp010_6_findvatamt(_vatflag, TFCA_commamt);
        }

        int l_orderno = 0;
        BigDecimal order_amt = G_zero;

        // "O" charges the full fixed amount on every order, "D" charges it once over the day's
        // amount, and "M" only updates JTR. Any other period aborts.
        if (fsutil.eq(TFCA_amtperiod, "O")) {
            ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
            while (rs_jtr.next()) {
                l_orderno = rs_jtr.getInt("s_orderno");
                order_amt = rs_jtr.getBigDecimal("s_amt");
                // The rate is passed as zero because the charge is a fixed amount, not a
                // percentage.
                cal_comm_per_ord(conn, _account, _servicetype, l_orderno, TFCA_commamt, totalvatamt, G_zero, order_amt,
                        _vatflag, _vatrate, "1", "O", _xchgmkt);
            }

            rs_jtr.close();

            return;
        } else if (fsutil.eq(TFCA_amtperiod, "D")) {
            day_amt = C_SelJTR2(conn, _account, _servicetype);
            cal_comm_per_day(conn, _account, _servicetype, TFCA_commamt, totalvatamt, G_zero, day_amt, _vatflag, _vatrate, "1",
                    _xchgmkt);

        } else if (fsutil.eq(TFCA_amtperiod, "M")) {
            Ex_UpdJTR2(conn, _account, _servicetype, _xchgmkt);
        } else {
            G_msg = new StringBuilder("* Error* ").append(G_text).append(" [").append(_account)
                    .append("] in TFCA may be set wrong amtperiod. ").append("amtperiod[").append(TFCA_amtperiod)
                    .append("] in Cal Fix Amt").toString();

            dumpLog(G_msg);
            abort();
        }
    }

    private void cal_Comm_Fix_DAY(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                  String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_DAY -------#");
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;

        CallableStatement c_rate = C_SelCMETHOD_FRATE(conn, _account, _servicetype, PS.KNDATE);
        l_commrate = c_rate.getBigDecimal(4);
        l_minperord = c_rate.getBigDecimal(5);
        l_minperday = c_rate.getBigDecimal(6);

        if (l_commrate == null || l_minperord == null || l_minperday == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] servicetype[")
                    .append(_servicetype).append("] is not found in TFCR.").toString();

            dumpLog(G_msg);
            abort();
        }

        BigDecimal l_commission = G_zero;
        BigDecimal totalvatamt = G_zero;
        boolean flagdat = false;
        // Kept so each share's TFSS lookup starts from the base rate, not the previous share's
        // rate.
        BigDecimal Origin_rate = l_commrate;
        String l_sharecode = "";
        BigDecimal day_amt = G_zero;
        BigDecimal tmp_min = G_zero;

        ResultSet rs_jtr = C_SelJTR2_TFSS(conn, _account, _servicetype);

        while (rs_jtr.next()) {
            l_sharecode = rs_jtr.getString("s_sharecode");
            day_amt = rs_jtr.getBigDecimal("s_amt");
            flagdat = true;
            if (G_hasTFSS) {
                l_commrate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
            }
            // The share's rate is written back before it is added to the day total.
            Ex_UpdJTR1_TFSS(conn, l_commrate, l_sharecode, _account, _servicetype, _xchgmkt);
            Trace.debug(new StringBuilder("-*-*---- l_commission = ").append(l_commission).append(", day_amt = ").append(day_amt)
                    .append(", l_commrate = ").append(l_commrate).toString());
            // Commission sums across share codes, each at its own rate. For example, 50000 at 0.25
            // adds 125.
            l_commission = l_commission.add(day_amt.multiply(l_commrate.divide(G_HUNDRED)));

        }

        rs_jtr.close();

        // An empty result set posts nothing, and the daily minimum is not applied.
        if (flagdat) {
            totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
            Trace.debug(l_commission + " --*--- totalvatamt = " + totalvatamt
                    + ", l_commrate = " + l_commrate);
            if (sbtp010_6_CalMPD(conn, G_AllTransODD, _account, PS.KNDATE, G_AllTransODD)) {
                if (fsutil.eq(G_AdjMaxPerDay, "1")) {
                    tmp_min = l_minperday.multiply(G_HUNDRED);
                    Ex_UpdJTR4(conn, tmp_min, _account, _servicetype, _xchgmkt);
                } else if (fsutil.lt(l_commission, l_minperday)) {
                    l_commission = l_minperday;
                    totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                }
            }
            Trace.debug(new StringBuilder("--*--- totalvatamt = ").append(totalvatamt).toString());
            cal_comm_per_dayF(conn, _account, _servicetype, l_commission, totalvatamt, l_commrate, day_amt, _vatflag, _vatrate,
                    PS.AvgCommRoundUp, _xchgmkt);
        }
    }

    private void cal_Comm_Fix_rate(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                   String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_rate -------#");
        boolean alloddflag = true;
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;

        CallableStatement c_rate = C_SelCMETHOD_FRATE(conn, _account, _servicetype, PS.KNDATE);
        l_commrate = c_rate.getBigDecimal(4);
        l_minperord = c_rate.getBigDecimal(5);
        l_minperday = c_rate.getBigDecimal(6);
        ResultSet rs_split = null;

        // In split mode the first C_SelMinSplit row overrides all three TFCR values. With no row,
        // the TFCR values stand.
        if (fsutil.eq(G_Split, "Y")) {
            rs_split = C_SelMinSplit(conn, _account);
            if (rs_split != null && rs_split.next()) {
                l_commrate = rs_split.getBigDecimal("s_commrate");
                l_minperord = rs_split.getBigDecimal("s_minperord");
                l_minperday = rs_split.getBigDecimal("s_minperday");
            }
        }
        if (l_commrate == null || l_minperord == null || l_minperday == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] servicetype[")
                    .append(_servicetype).append("] is not found in TFCR.").toString();

            dumpLog(G_msg);
            abort();
        }

        int l_orderno = 0;
        String l_sharecode = "";
        // Kept so each share's TFSS lookup starts from the base rate, not the previous share's
        // rate.
        BigDecimal Origin_rate = l_commrate;
        BigDecimal total_comm = G_zero;
        BigDecimal total_amt = G_zero;
        BigDecimal total_vat = G_zero;
        BigDecimal t_comm = G_zero;
        BigDecimal t_vat = G_zero;
        BigDecimal l_commission = G_zero;
        BigDecimal totalvatamt = G_zero;
        BigDecimal order_amt = G_zero;
        BigDecimal l_openunit = G_zero;
        ResultSet rs_jtr44 = null;

        ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
        while (rs_jtr.next()) {
            l_orderno = rs_jtr.getInt("s_orderno");
            l_openunit = rs_jtr.getBigDecimal("s_openunit");
            l_sharecode = rs_jtr.getString("s_sharecode");
            order_amt = rs_jtr.getBigDecimal("s_amt");
            // Reset per order so an earlier order's stored commission cannot stop this order from
            // being posted.
            t_comm = G_zero;
            t_vat = G_zero;
            if (G_hasTFSS) {
                l_commrate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
            }

            // Dividing by 100 always terminates, so BigDecimal.divide without a MathContext cannot
            // throw here. For example, 20000 at rate 0.2 gives 40.
            l_commission = order_amt.multiply(l_commrate.divide(G_HUNDRED));

            // the per-order minimum applies only to board lots
            if (!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 1)) {
                if (fsutil.lt(l_commission, l_minperord)) {
                    l_commission = l_minperord;
                }
            }

            // alloddflag starts true and is cleared by the first order failing check_odd_lot(...,
            // 9); it is never set back, so it is true only if every order passed or there were no
            // orders.
            if (alloddflag && !sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) {
                alloddflag = false;
            }

            totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);

            // In non-split mode, a JTR44 row with non-null s_commsub replaces the computed
            // commission and VAT for the order.
            if (fsutil.eq(G_Split, "N")) {
                rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
                if (rs_jtr44 != null && rs_jtr44.next()) {
                    t_comm = rs_jtr44.getBigDecimal("s_commsub");
                    t_vat = rs_jtr44.getBigDecimal("s_vatsub");

                    if (t_comm != null) {
                        l_commission = t_comm;
                        totalvatamt = t_vat;
                    } else {
                        t_comm = G_zero;
                        t_vat = G_zero;
                    }
                }

                rs_jtr44.close();
            }

            // Only orders without a stored s_commsub are posted here, yet the totals below include
            // stored amounts too, so the daily minimum is checked against everything charged.
            if (fsutil.eq(t_comm, BigDecimal.ZERO)) {
                cal_comm_per_ord(conn, _account, _servicetype, l_orderno, l_commission, totalvatamt, l_commrate, order_amt,
                        _vatflag, _vatrate, PS.AvgCommRoundUp, "O", _xchgmkt);
            }

            total_comm = total_comm.add(l_commission);
            total_vat = total_vat.add(totalvatamt);
            total_amt = total_amt.add(order_amt);

        }
        rs_jtr.close();
        BigDecimal tmp_min = G_zero;

        // Daily minimum. With G_AdjMaxPerDay "1" the minimum is passed on scaled by 100 (50
        // becomes 5000). Otherwise, in non-split mode, a day total of 30 against a minimum of 50
        // is recharged as 50 over total_amt.
        if (sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) {
            if (fsutil.eq(G_AdjMaxPerDay, "1")) {
                tmp_min = l_minperday.multiply(G_HUNDRED);
                Ex_UpdJTR4(conn, tmp_min, _account, _servicetype, _xchgmkt);
            } else if (fsutil.lt(total_comm, l_minperday) && fsutil.eq(G_Split, "N")) {
                totalvatamt = sbtp010_6_findvatamt(_vatflag, l_minperday);
                cal_comm_per_day(conn, _account, _servicetype, l_minperday, totalvatamt, l_commrate, total_amt, _vatflag,
                        _vatrate, PS.AvgCommRoundUp, _xchgmkt);
            }
        }
    }

}
