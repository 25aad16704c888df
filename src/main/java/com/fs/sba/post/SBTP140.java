/*
 * Runs the end-of-day trade adjustments for one exchange market, then optionally copies the day's
 * trades into history. post first builds the SBTP010S6 helper and loads two TCC2 flags. It then
 * runs four steps in order: the floating commission adjustment when USENEWCOMM is "1", the
 * fixed-rate commission adjustment every time, the recalculation of jtr s_amt with VAT on the
 * price gap when GENCUSTVATOFGAP is "1", and the copy into history when move2htr is "1". With
 * postflag "0" the jtr selection and every history statement are limited to the user's branch. The
 * history copy deletes the day's htr and htrc rows before inserting, so a rerun replaces them
 * rather than doubling them.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBTP010S6;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBTP140 extends SBAPost {

    /**
     * Created in setSubPost. Both commission steps call it, so setSubPost must run first.
     */
    private SBTP010S6 sbtp010_6 = null;    // for call post;
    /**
     * Set from TCC2 in sbtp140s_prepareTCC2, with "0" when missing or blank; only "1" turns on the
     * floating commission step.
     */
    private String G_USENEWCOMM = "";      // Use New Comm  
    /**
     * Set the same way; only "1" turns on the VAT-on-gap recalculation.
     */
    private String G_CustVatGap = "";      // Generate Customer Vat of Gap
    private BigDecimal G_zero = BigDecimal.ZERO;
    /**
     * Divisor that turns the percentage VAT rate into a fraction.
     */
    private BigDecimal G_HUNDRED = SBTP140.ONE_HUNDRED;
    private String G_msg = "";

    public SBTP140() {
        super("SBTP140");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBTP140");
    }

    /**
     * The main program for SBTP140 to be run in the command line
     * 
     * @param args
     *        the array of command-line arguments
     */
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                SBTP140 poster = new SBTP140();
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                SBTP140.usage();
            }
        } catch (SQLException e) {
            e.printStackTrace(System.err);
            System.err.println("ERROR CODE : " + e.getErrorCode());
            System.exit(1);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Display command-line usage of SBTP140
     */
    public static void usage() {
        SBAPost.usage(SBTP140.class);
        SBTP140.usageInfo();
    }

    /**
     * Recomputes s_amt for every jtr row selected by C_SelJTR, using the VAT rate for PS.KNDATE.
     * Example: price 10.50, realprice 10.00, unit 1000 and multiplier 1 give a gap of 500. A rate
     * of 7 then gives a VAT gap of 35. With commsub 20, vatsub 1.40 and no broker fees, a BU row
     * gets 10500 + 21.40 + 35 = 10556.40, while a sell row gets 10500 − 21.40 − 35 = 10443.60.
     */
    private void adjVatGapCustomer(Connection conn) throws Exception {
        BigDecimal _vatrate = dblib.getVatRate(conn, PS.KNDATE);
        String l_reftype = "";
        Date l_refdate = null;
        String l_refno = "";
        BigDecimal l_price = G_zero;
        BigDecimal l_realprice = G_zero;
        BigDecimal l_unit = G_zero;
        BigDecimal l_multiplier = G_zero;
        BigDecimal l_gap = G_zero;
        BigDecimal l_vatgap = G_zero;
        BigDecimal l_commsub = G_zero;
        BigDecimal l_vatsub = G_zero;
        BigDecimal l_commbroker = G_zero;
        BigDecimal l_vatbroker = G_zero;
        BigDecimal l_amt = G_zero;
        // for all TTF.
        ResultSet rs_jtr = C_SelJTR(conn); // Cursor cs_trade for c_sel_jtr
        try {
        while (rs_jtr.next()) {
            // begin of loop
            l_reftype = rs_jtr.getString("s_reftype");
            l_refdate = rs_jtr.getDate("s_refdate");
            l_refno = rs_jtr.getString("s_refno");
            l_price = rs_jtr.getBigDecimal("s_price");
            l_realprice = rs_jtr.getBigDecimal("s_realprice");
            l_unit = rs_jtr.getBigDecimal("s_unit");
            l_multiplier = rs_jtr.getBigDecimal("s_multiplier");
            l_commsub = rs_jtr.getBigDecimal("s_commsub");
            l_vatsub = rs_jtr.getBigDecimal("s_vatsub");
            l_commbroker = rs_jtr.getBigDecimal("s_commbroker");
            l_vatbroker = rs_jtr.getBigDecimal("s_vatbroker");
            // gap vat
            l_gap = l_price.subtract(l_realprice).multiply(l_unit).multiply(l_multiplier);
            // The gap is made non-negative, so the VAT on it is added for buys and subtracted for
            // sells whichever of the two prices is higher.
            if (fsutil.lt(l_gap, BigDecimal.ZERO)) {
                l_gap = l_gap.multiply(BigDecimal.ONE.negate());
            }
            l_vatgap = l_gap.multiply(_vatrate.divide(G_HUNDRED));
            // BU and LB rows add fees and the VAT gap to the gross value; every other reftype
            // subtracts them.
            if (butil.isInset(l_reftype, "BU,LB")) {
                l_amt = l_unit.multiply(l_price).multiply(l_multiplier).add(l_commsub.add(l_vatsub).add(l_commbroker).add(l_vatbroker)).add(l_vatgap);
            } else {
                l_amt = l_unit.multiply(l_price).multiply(l_multiplier).subtract(l_commsub.add(l_vatsub).add(l_commbroker).add(l_vatbroker))
                    .subtract(l_vatgap);
            }
            // Each row is updated by its own refdate, reftype and refno while the cursor is still
            // open.
            Ex_UpdJTR(conn, l_amt, l_reftype, l_refdate, l_refno);
        }
        // end of loop
        } finally {
            rs_jtr.close();
        }
    }

    /**
     * Deletes the market's rows for the date from both htr and htrc, even when htrc will not be
     * refilled, so history for that day is cleared before the copy.
     */
    private void Ex_DelHTR1(Connection conn, String _xchgmkt, Date _pdate) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("delete from htr ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        knsql.append("   and s_refdate = ?s_refdate ");
        // Postflag "0" is the branch post (logged as "Post By BRANCH"), which restricts the delete
        // to the user's branch; the same test appears in every statement here.
        if (fsutil.eq(this.getPostflag(), "0")) {
            knsql.append(" and s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch", this.getUserbranch());
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.setParameter("s_refdate", _pdate);
        knsql.executeUpdate(conn);

        // The same KnSQL object is cleared and rebuilt for the htrc delete, and its branch
        // parameter is set again.
        knsql.clear();
        knsql.append("delete from htrc ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        knsql.append("   and s_refdate = ?s_refdate ");
        if (fsutil.eq(this.getPostflag(), "0")) {
            knsql.append(" and s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch", this.getUserbranch());
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.setParameter("s_refdate", _pdate);
        knsql.executeUpdate(conn);
    }

    /**
     * Uses insert…select *, so htr must have the same columns in the same order as jtr.
     */
    private void Ex_InsHTR1(Connection conn, String _xchgmkt, Date _pdate) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("insert into htr ");
        knsql.append("select * ");
        knsql.append("  from jtr ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        knsql.append("   and s_refdate = ?s_refdate ");
        if (fsutil.eq(this.getPostflag(), "0")) {
            knsql.append(" and s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch", this.getUserbranch());
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.setParameter("s_refdate", _pdate);
        knsql.executeUpdate(conn);
    }

    /**
     * Copies jtrc into htrc under the same column-layout requirement. It is called only when
     * PS.KeepConfirm is "1".
     */
    private void Ex_InsHTRC1(Connection conn, String _xchgmkt, Date _pdate) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("insert into htrc ");
        knsql.append("select * ");
        knsql.append("  from jtrc ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        knsql.append("   and s_refdate = ?s_refdate ");
        if (fsutil.eq(this.getPostflag(), "0")) {
            knsql.append(" and s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch", this.getUserbranch());
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.setParameter("s_refdate", _pdate);
        knsql.executeUpdate(conn);
    }

    private void mainAdjCommDuty(Connection conn, Connection refconn) throws Exception {
        // ***** calculate adjust fee and duty comm. *****
        if (G_USENEWCOMM.equals("1")) {
            // Passes the market so the helper adjusts floating commission for that market only.
            sbtp010_6.cal_FloatingCommCust(conn, refconn, this.getXchgmkt());
        }
    }

    private void mainAdjVatOfGap(Connection conn) throws Exception {
        // ***** TTF : Generate Customer Vat on Gap Amount *****
        if (fsutil.eq(G_CustVatGap, "1")) {
            adjVatGapCustomer(conn);
        }
    }

    /**
     * The delete runs before the inserts so that rerunning the same date replaces the history
     * rows.
     */
    private void transfer2history(Connection conn) throws Exception {
        // ***** erase field in history *****
        Ex_DelHTR1(conn, this.getXchgmkt(), PS.KNDATE); // delete current date in HTR + HTRC
        Ex_InsHTR1(conn, this.getXchgmkt(), PS.KNDATE);
        if (fsutil.eq(PS.KeepConfirm, "1")) {
            Ex_InsHTRC1(conn, this.getXchgmkt(), PS.KNDATE);
        }
    }

    // Cursor
    public ResultSet C_SelJTR(Connection conn) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from jtr ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        if (fsutil.eq(this.getPostflag(), "0")) {
            knsql.append(" and s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch", this.getUserbranch());
        }
        knsql.setParameter("s_xchgmkt", this.getXchgmkt());
        return knsql.executeQuery(conn);
    }

    // Exec Statement
    public void Ex_UpdJTR(Connection conn, BigDecimal _amt, String _reftype, Date _refdate, String _refno) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("update jtr ");
        knsql.append("   set s_amt = ?s_amt ");
        knsql.append(" where s_refdate = ?s_refdate ");
        knsql.append("   and s_reftype = ?s_reftype ");
        knsql.append("   and s_refno   = ?s_refno ");
        knsql.setParameter("s_amt", _amt);
        knsql.setParameter("s_refdate", _refdate);
        knsql.setParameter("s_reftype", _reftype);
        knsql.setParameter("s_refno", _refno);
        knsql.executeUpdate(conn);
    }

    /**
     * Obtain SBTP140 class version
     * 
     * @return the string represents SBTP140 version number like returned from
     *         the static text in any form or the result reference by $Format-Date$
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + SBTP140.class + "=$Revision: 1.1 $\n";
    }

    public String getInformation() {
        return "Post of SBTP140";
    }

    public String getMove2htr() {
        return getProperty("move2htr");
    }

    /**
     * Always returns 1 when it completes; the log lines mark each step's start time.
     */
    public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
        this.log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        this.log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        int rowinsert = 0;
        // The helper and the TCC2 flags must be ready before the first step tests them.
        this.setSubPost(conn);
        sbtp140s_prepareTCC2(conn); // get parameter from TCC2
        log("Running BTP140 with parameter");

        if (fsutil.eq(this.getPostflag(), "0"))
            G_msg = "   Post By BRANCH - " + this.getUserbranch();
        else
            G_msg = "   CENTRAL POST";
        log(G_msg);

        if (fsutil.eq(this.getMove2htr(), "0"))
            G_msg = "   Don't move2HTR at the end of program";
        else
            G_msg = "   move2HTR at the end of program";
        log(G_msg);

        // ***** calculate adjust fee and duty comm. *****
        log("Program running in Step. Calculate Adjust Commission & Duty");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        mainAdjCommDuty(conn, refconn);

        // ***** calculate adjust fixed rate comm. *****
        log("Program running in Step. Calculate Adjust Fix Rate Commission");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        // Runs every time, unlike the other three steps.
        sbtp010_6.mainAdjCommFixRate(conn, this.getXchgmkt());

        // ***** TTF : Generate Customer Vat on Gap Amount *****
        log("Program running in Step. Calculate Vat of GAP for TTF");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        mainAdjVatOfGap(conn);

        // ***** erase field in history *****
        log("Program running in Step. Transfer JTR to HTR.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        // Runs after the amount steps, so htr receives the recalculated s_amt.
        if (fsutil.eq(this.getMove2htr(), "1"))
            transfer2history(conn);

        log("End for Process.");
        this.log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        rowinsert++;
        return rowinsert;
    }

    public void sbtp140s_prepareTCC2(Connection conn) throws Exception {
        // A missing or whitespace-only value becomes "0", which leaves the step switched off.
        G_USENEWCOMM = dblib.getTCC2String(conn, "USENEWCOMM", "TRADE", PS.KNDATE);
        if ((G_USENEWCOMM == null) || (G_USENEWCOMM.trim().equals("")))
            G_USENEWCOMM = "0";

        G_CustVatGap = dblib.getTCC2String(conn, "GENCUSTVATOFGAP", "TTF", PS.KNDATE);
        if ((G_CustVatGap == null) || (G_CustVatGap.trim().equals("")))
            G_CustVatGap = "0";
    }

    public void setMove2htr(String _move2htr) {
        this.setProperty("move2htr", _move2htr);
    }

    public void setSubPost(Connection conn) throws Exception {
        // The helper receives postflag, user id and branch, and is initialised last with
        // initial(conn, PS).
        sbtp010_6 = new SBTP010S6(this.getGlobal());
        sbtp010_6.obtain(this);
        sbtp010_6.setPostflag(this.getPostflag());
        sbtp010_6.setUserid(this.getUserid());
        sbtp010_6.setUserbranch(this.getUserbranch());
        sbtp010_6.initial(conn, PS);
    }
}
