/*
 * Runs the XO posting batch, either as an end-of-day pass or for one share code and ex-date. post
 * defaults the xdate to PS.KNDATE, builds the SBXP351S1 helper with setSubPost, then dispatches on
 * postflag: 0 or 1 to mainpost1, and 2, 3 or 4 to mainpost2. mainpost2 resolves the share id and
 * walks every code that shares it. For each code found in txo at the ex-date, it re-allocates, or
 * it deletes mxo rows and rebuilds outstanding, movement and customer XO. Options are held in the
 * inherited property map.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXOContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.SBXP351S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Prepare for run X-System
 * 
 */
public class SBXP350 extends SBAPost {
    /**
     * XO calculation helper. It is null until setSubPost creates it, so both main methods rely on
     * post calling setSubPost first.
     */
    private SBXP351S1 sbxp351 = null;
    /**
     * Message buffer reused by every log step. It keeps its last text, so logging it without a
     * fresh assignment prints the earlier value.
     */
    private String G_msg = "";

    /**
     * Create for SBXP350 Use for run x system
     */
    public SBXP350() {
        // The same name is set as the program name and later passed to the helper through
        // setProgname.
        super("SBXP350");
        setSection("SBAV");
        setCenterSection("REFERENCE");
        setGlobalSection(null);
        setProgram("SBXP350");
    }

    /**
     * Main program for run
     * 
     * @param args
     *            : arguments
     */
    public static void main(String[] args) {
        try {
            // Without arguments only the usage text is printed, and the process falls through to
            // exit status 0.
            if (args.length > 0) {
                SBXP350 poster = new SBXP350();
                // Pooling is turned off before mainpost is given the raw arguments.
                poster.setConnectionPool(false);
                poster.mainpost(args);
            } else {
                SBXP350.usage();
            }
        } catch (SQLException ex) {
            ex.printStackTrace(System.err);
            // SQL errors add the vendor error code on stderr before exiting with status 1.
            System.err.println("ERROR CODE : " + ex.getErrorCode());
            System.exit(1);
        } catch (Throwable ex) {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
        // This runs only after success; a caught error exits above with status 1 after printing
        // to stderr.
        System.exit(0);

    }

    /**
     * Print help for the user
     * 
     */
    public static void usage() {
        // Prints the generic usage for this class first, then this poster's own options.
        SBXP350.usage(SBXP350.class);
        SBXP350.usageInfo();
    }

    /**
     * Print help infomation
     * 
     */
    public static void usageInfo() {
        // Lists the shared poster options, then postflag 1, 3 and 4 and the option keys that the
        // getters read.
        JPoster.usageInfo();
        System.out.println("	-postflag    [1=EOD X-System,");
        System.out.println("	              3=Post Allocation XO,");
        System.out.println("	              4=Post Forget XO,");
        System.out.println("	-bfxdateflag Runing Before XO Date Transaction [0=No, 1=Yes]");
        System.out.println("	-calxoflag   Calculate XO Transaction [0=No, 1=Yes]");
        System.out.println("	-sharecode   Sharecode");
        System.out.println("	-xdate       XDate");
    }

    /**
     * prepare some data for runing
     * 
     * @param conn
     *            : an operating connection
     * @throws Exception
     *             : occurred error
     */
    private void prepareTCC2(Connection conn) throws Exception {
    }

    /**
     * Version of this class
     * 
     * @return String version
     */
    @Override
    public String fetchVersion() {
        // String.valueOf yields "null" for a null parent version. The class name and revision tag
        // follow, ending in a newline.
        StringBuilder sb = new StringBuilder(String.valueOf(super.fetchVersion()));
        sb.append(SBXP350.class).append("=" + "$Revision: 1.1 $\n");
        return sb.toString();
    }

    public String getBfxdateflag() {
        // Each option getter returns whatever is stored in the inherited property map under its
        // key.
        return this.getProperty("bfxdateflag");
    }

    public String getCalxoflag() {
        return this.getProperty("calxoflag");
    }

    public String getSharecode() {
        return this.getProperty("sharecode");
    }

    public Date getXdate() {
        // Read as a date; both setXdate overloads store under this key.
        return this.getDateProperty("xdate");
    }

    private ResultSet C_SelTST1(Connection conn, String _sharecode) throws Exception {
        // Looks up the share id of one code. mainpost2 uses only the first row.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_shareid ");
        knsql.append("  from tst ");
        knsql.append(" where s_sharecode = ?s_sharecode ");
        knsql.setParameter("s_sharecode", _sharecode);
        return knsql.executeQuery(conn);
    }

    private ResultSet C_SelTST2(Connection conn, int _shareid) throws Exception {
        // Returns every share code with the given id, so the option code and all its related codes
        // are processed.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_sharecode ");
        knsql.append("  from tst ");
        knsql.append(" where s_shareid = ?s_shareid ");
        knsql.setParameter("s_shareid", _shareid);
        return knsql.executeQuery(conn);
    }

    private ResultSet C_SelTXO4(Connection conn, String _sharecode, Date _xdate) throws Exception {
        // Loads the full txo row for one code and ex-date; the first row fills the TXOContent.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
        knsql.append("  from txo ");
        knsql.append(" where s_sharecode = ?s_sharecode ");
        knsql.append("   and s_xdate     = ?s_xdate ");
        knsql.setParameter("s_sharecode", _sharecode);
        knsql.setParameter("s_xdate", _xdate);
        return knsql.executeQuery(conn);
    }

    private void Ex_DelMXO1(Connection conn, String _sharecode, Date _xdate) throws Exception {
        KnSQL knsql = new KnSQL(this);
        // Deletes all mxo rows of the code and ex-date. The forget case does this before customer
        // outstanding is rebuilt.
        knsql.append("delete from mxo ");
        knsql.append(" where s_sharecode = ?s_sharecode ");
        knsql.append("   and s_xdate     = ?s_xdate ");
        knsql.setParameter("s_sharecode", _sharecode);
        knsql.setParameter("s_xdate", _xdate);
        knsql.executeUpdate(conn);
    }

    /**
     * Main function for run X-system
     * 
     * @param conn
     *            : an operating conneption
     * @param refconn
     *            : refference conn
     * @throws Exception
     *             : occurred error
     */
    public void mainpost1(Connection conn, Connection refconn) throws Exception {
        // Print Caption
        log("Program running XO System Transaction");

        // Program running Before xo date Transaction.
        if (getBfxdateflag() != null && getBfxdateflag().equals("1")) {
            // Runs only when the flag equals "1" exactly; null or other values skip it. This step
            // precedes the calculate step, and both work on PS.KNDATE.
            log("Program running Before XO date Transaction.");
            log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
            sbxp351.main_xodate(conn, refconn, PS.KNDATE);
        }

        // Program running Calculate xo Transaction
        if (getCalxoflag() != null && getCalxoflag().equals("1")) {
            log("Program running Calculate XO Transaction.");
            log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
            // Checked separately from the previous flag, so either or both steps may run.
            sbxp351.main_calmxo(conn, refconn, PS.KNDATE);
        }
    }

    /**
     * Main function for run X-system For specific
     * 
     * @param conn
     *            : an operating connection
     * @param refconn
     *            : refference conn
     * @throws Exception
     *             : occurred error
     */
    public void mainpost2(Connection conn, Connection refconn) throws Exception {
        // Print Caption
        log("Program running XO System Transaction");

        // The option code is used for the lookup and the SDC flag. The loop later reassigns this
        // variable to each related code.
        String _sharecode = this.getSharecode();
        Date _xdate = this.getXdate();
        // _yesterdate is one getDimTime step before PS.KNDATE, and _bfxdate one step before the
        // ex-date. Both are computed once for the whole loop.
        Date _yesterdate = dblib.getDimTime(refconn, PS.KNDATE, -1);
        Date _bfxdate = dblib.getDimTime(refconn, _xdate, -1);
        StockLibrary slib = new StockLibrary(getGlobal());
        SharecodeContent share = slib.getSharecodeInfo(conn, _sharecode);
        // Taken from the option code only and reused for every related code in post_custmxo.
        String _sdcshare = share.getSdcflag();

        // Flags 3 and 4 set a caption. Flag 2 also reaches this method, sets none, and so logs
        // G_msg unchanged.
        if (fsutil.eq(getPostflag(), "3")) {
            G_msg = "Re-Allocation XO Share [" + _sharecode + "] XDate ["
                    + bformat.formatDate(_xdate, "dd/MM/yyyy") + "]";
        } else if (fsutil.eq(getPostflag(), "4")) {
            G_msg = "Forget XO Share [" + _sharecode + "] XDate ["
                    + bformat.formatDate(_xdate, "dd/MM/yyyy") + "]";
        }
        log(G_msg);

        // data
        TXOContent Lr_TXO = new TXOContent();
        // One object is refilled by fetchResult for each txo row found.
        Lr_TXO.init(getGlobal());
        int _shareid = 0;

        ResultSet rs_tst = C_SelTST1(conn, _sharecode);
        // If the code is missing from tst, the message is logged and abort is called. Otherwise
        // the id comes from the first row.
        if ((rs_tst != null) && (rs_tst.next())) {
            _shareid = rs_tst.getInt("s_shareid");
        } else {
            G_msg = "Not Found Share [" + _sharecode + "] in Share Table.(TST)";
            log(G_msg);
            abort();
        }
        rs_tst.close();

        Date _tmpdate = null;

        rs_tst = C_SelTST2(conn, _shareid);
        while (rs_tst.next()) {
            _sharecode = rs_tst.getString("s_sharecode");
            ResultSet rs_txo = C_SelTXO4(conn, _sharecode, _xdate);
            // A code without a txo row at this ex-date gets a warning and is skipped.
            if ((rs_txo != null) && (rs_txo.next())) {
                // fecth result
                Lr_TXO.fetchResult(rs_txo);
                G_msg = "Post Share[" + Lr_TXO.getSharecode() + "]";
                log(G_msg);

                // The cursor is closed as soon as the row is copied, before any helper call runs.
                rs_txo.close();

                // ==============================================
                // CASE 3 Re-Allocate XO
                // ==============================================
                if (fsutil.eq(getPostflag(), "3")) {
                    // Check Xdate
                    if (fsutil.gt(_xdate, PS.KNDATE)) {
                        // An ex-date strictly later than PS.KNDATE is logged and aborted, e.g.
                        // xdate 10/05 with KNDATE 08/05. An equal date passes.
                        G_msg = "*** ERROR *** Cannot run Allocate XO.";
                        log(G_msg);
                        G_msg = "Can not run allocate XO of Share [" + _sharecode + "] Xdate ["
                                + bformat.formatDate(_xdate, "dd/MM/yyyy") + "] before Xdate.";
                        log(G_msg);
                        abort();
                    }

                    G_msg = "Program running Recalculate XO Value Transaction";
                    log(G_msg);
                    // Re-allocation for this code and ex-date is done entirely by the helper.
                    sbxp351.main_recalmxo(conn, refconn, _sharecode, _xdate);

                }
                // ==============================================
                // CASE 4 Forget XO
                // ==============================================
                else if (fsutil.eq(getPostflag(), "4")) {
                    // Check Xdate
                    if (fsutil.gt(_xdate, PS.KNDATE)) {
                        // Uses the same strictly-later test against PS.KNDATE as the re-allocate
                        // case.
                        G_msg = "*** ERROR *** Cannot run forgot XO.";
                        log(G_msg);
                        G_msg = "This Share [" + _sharecode + "] Xdate ["
                                + bformat.formatDate(_xdate, "dd/MM/yyyy") + "] will be calculated on XDate automatically.";
                        log(G_msg);
                        abort();
                    }

                    // delete mxo
                    Ex_DelMXO1(conn, _sharecode, _xdate);

                    // Re-calculate customer xo
                    G_msg = "Program running Recalculate Customer OutStanding.";
                    log(G_msg);
                    // Rebuilds customer outstanding with the SDC flag and the step before the
                    // ex-date, after the mxo rows were deleted.
                    sbxp351.post_custmxo(conn, refconn, Lr_TXO, _sdcshare, _bfxdate, "1");

                    // Update Movment
                    G_msg = "Program running Update Movment Transaction";
                    log(G_msg);
                    // The walk starts at the ex-date stored in the txo row, not at the option
                    // date.
                    _tmpdate = Lr_TXO.getXdate();
                    Trace.debug("----- _tmpdate = " + _tmpdate + ", Closedate = "
                            + Lr_TXO.getClosedate());
                    // Adjusts each date that is before both PS.KNDATE and the close date. With
                    // daily steps, xdate 01/05, KNDATE 04/05 and close 03/05 adjust 01/05 and
                    // 02/05. An ex-date at KNDATE adjusts none.
                    while (((fsutil.lt(_tmpdate, PS.KNDATE)) && (fsutil.lt(_tmpdate,
                            Lr_TXO.getClosedate()))))
                    {
                        sbxp351.calmxo_adjPT(conn, refconn, Lr_TXO, _tmpdate);
                        // Advances by one getDimTime step after each adjustment; the debug trace
                        // shows each date reached.
                        _tmpdate = dblib.getDimTime(refconn, _tmpdate, 1);
                        Trace.debug("----- _tmpdate = " + _tmpdate);
                    }
                    sbxp351.updatexowith_movment(conn, refconn, Lr_TXO);

                    // Re-calculate customer XO
                    G_msg = "Program running Recalculate Customer MXO.";
                    log(G_msg);
                    // The close date is used once KNDATE is past it, and _yesterdate otherwise.
                    // For example, close 03/05 with KNDATE 05/05 uses 03/05, while close 06/05
                    // uses the step before 05/05.
                    if (fsutil.gt(PS.KNDATE, Lr_TXO.getClosedate())) {
                        sbxp351.post_calmxo(conn, refconn, Lr_TXO, Lr_TXO.getClosedate());
                    } else {
                        sbxp351.post_calmxo(conn, refconn, Lr_TXO, _yesterdate);
                    }

                }
            } else {
                G_msg = "*** Warning ***";
                log(G_msg);
                G_msg = "Not Found Share [" + _sharecode + "] Xdate ["
                        + bformat.formatDate(_xdate, "dd/MM/yyyy") + "] of this XO";
                log(G_msg);
                // The not-found branch closes its own cursor, since the found branch closed
                // earlier.
                if (rs_txo != null) rs_txo.close();
            }
        }
        rs_tst.close();
    }

    /**
     * Main function for X-system
     * 
     * @param conn
     *            : an operating connection
     * @param refconn
     *            : refference conn
     */
    public int post(Connection conn, Connection refconn, String userid, String userbranch)
            throws Exception {
        // The xdate option defaults to PS.KNDATE when absent. The helper is then built from conn
        // alone, before dispatch.
        log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
        int rowinsert = 0;

        // Setup Xdate
        if (this.getXdate() == null)
            this.setXdate(PS.KNDATE);

        // setup console beans
        this.setSubPost(conn);
        this.prepareTCC2(conn);

        // Program running X system
        if (butil.isInset(this.getPostflag(), "0,1")) {
            // Main posting for EOD-System
            this.mainpost1(conn, refconn);
        } else if (butil.isInset(this.getPostflag(), "2,3,4")) {
            // Main posting for Specific
            this.mainpost2(conn, refconn);
        }

        // A postflag outside 0,1 and 2,3,4 skips both main methods and still reaches this log.
        log("End for Process.");
        log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

        // Every path that reaches the end returns 1; failures propagate as exceptions.
        rowinsert = 1;
        // Return of this process
        return rowinsert;
    }

    /**
     * Set up the sub post bean
     * 
     * @param conn
     * @throws Exception
     */
    public void setSubPost(Connection conn) throws Exception {
        // setup console beans
        sbxp351 = new SBXP351S1(getGlobal());
        // The helper copies state from this poster through obtain, then takes the program, user
        // and branch.
        sbxp351.obtain(this);
        sbxp351.setProgname(this.getProgram());
        sbxp351.setUserid(this.getUserid());
        sbxp351.setUserbranch(this.getUserbranch());
        // Initialised with the operating connection and PS only; no reference connection is passed
        // here.
        sbxp351.initial(conn, PS);
    }

    public void setBfxdateflag(String _bfxdateflag) {
        this.setProperty("bfxdateflag", _bfxdateflag);
    }

    public void setCalxoflag(String _calxoflag) {
        this.setProperty("calxoflag", _calxoflag);
    }

    public void setSharecode(String _sharecode) {
        this.setProperty("sharecode", _sharecode);
    }

    public void setXdate(Date _xdate) {
        // Stored directly in the property map under the key getXdate reads, rather than through
        // setProperty.
        this.getProperties().put("xdate", _xdate);
    }

    public void setXdate(String _xdate) {
        // The text is parsed by parseSQLDate and then stored through the Date overload.
        this.setXdate(butil.parseSQLDate(_xdate));
    }

}
