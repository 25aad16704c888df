/*
 * Runs an XD batch post from the command line, driven by string properties such as postflag,
 * sharecode, xdate and paydate. main builds the poster and hands the arguments to the inherited
 * mainpost, or prints usage when there are none. post fills in missing xdate and paydate with
 * PS.KNDATE, builds the three helper objects in setSubPost, then dispatches on postflag. Flags 0
 * and 1 go to mainpost1, which runs up to two whole-day steps in sbxp110. Flags 2 to 6 go to
 * mainpost2, which loops over every sharecode sharing the requested share's id and confirms,
 * allocates, re-runs or reverses its TXD row through the helpers.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.SBXP110S1;
import com.fs.sba.postlib.SBXP120S1;
import com.fs.sba.postlib.SBXP130S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the three helper posters and a shared message buffer; the helpers are only usable after
 * setSubPost has run.
 */
public class SBXP100 extends SBAPost {
	/**
	 * Stays null until setSubPost assigns it, so mainpost1 and mainpost2 depend on post calling
	 * setSubPost before dispatching.
	 */
	private SBXP110S1 sbxp110 = null;
	private SBXP120S1 sbxp120 = null;
	private SBXP130S1 sbxp130 = null;
	/**
	 * Reused for each log line in mainpost2; it always holds the most recent message built.
	 */
	private String G_msg ="";
	/**
	 * Registers the program name SBXP100 with the parent, names the section and center section,
	 * and sets the global section to null.
	 */
	public SBXP100() {
		super("SBXP100");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBXP100");
	}
	/**
	 * Any argument at all starts a run with connection pooling turned off; an empty argument list
	 * only prints usage.
	 */
	public static void main(String args[]) {
		try {
			if (args.length > 0) {
				SBXP100 poster = new SBXP100();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
			// Prints the SQL error code next to the stack trace, then exits with status 1, just as
			// for any other Throwable.
			System.err.println("ERROR CODE : " + e.getErrorCode());
			System.exit(1);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			System.exit(1);
		}
		// Exit status is 0 only when no exception has reached this method.
		System.exit(0);
	}
	public static void usage() {
		usage(SBXP100.class);
		usageInfo();
	}
	/**
	 * Adds this poster's options to the shared JPoster help text; postflag 0 is not listed here,
	 * though post treats it like 1.
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag    [1=EOD X-System, ");
		System.out.println("\t              2=Post Confirm XD, ");
		System.out.println("\t              3=Post Allocate, ");
		System.out.println("\t              4=Post Forgot XD, ");
		System.out.println("\t              5=Re-run EOD, ");
		System.out.println("\t              6=Reverse confirm XD] ");
		System.out.println("\t-bfxdateflag Runing Before XD Date Transaction [0=No, 1=Yes]");
		System.out.println("\t-calxdflag   Calculate XD Transaction [0=No, 1=Yes]");
		System.out.println("\t-sharecode   Sharecode");
		System.out.println("\t-xdate       XDate");
		System.out.println("\t-eodflag     EODFlag");
		System.out.println("\t-paydate     Paydate");
	}
	/**
	 * Returns the s_postdate of the first MXD row for this share and xdate whose postdate is set,
	 * or null when there is none. A non-null result means the XD is already confirmed, which flags
	 * 2, 3 and 4 treat as a duplicate. The result set is closed in finally, so it is released even
	 * when reading throws.
	 */
	private Date C_SelMXD1(Connection conn, String _sharecode, Date _xdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_postdate ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_postdate is not null ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		ResultSet rs = knsql.executeQuery(conn);
		try {
			if (rs != null && rs.next()) {
				return rs.getDate("s_postdate");
			}
		} finally {
			if (rs != null) rs.close();
		}
		return null;
	}
	/**
	 * Returns an open result set of share ids for the sharecode; the caller must close it.
	 */
	private ResultSet C_SelTST1(Connection conn, String _sharecode) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_shareid ");
		knsql.append("  from tst ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.setParameter("s_sharecode", _sharecode);
		return knsql.executeQuery(conn);
	}
	/**
	 * Finds every sharecode with the given share id, so all of them get processed. For example, if
	 * two sharecodes both map to share id 7, mainpost2 handles each in turn. The caller owns and
	 * closes the result set.
	 */
	private ResultSet C_SelTST2(Connection conn, int _shareid) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_sharecode ");
		knsql.append("  from tst ");
		knsql.append(" where s_shareid = ?s_shareid ");
		knsql.setParameter("s_shareid", _shareid);
		return knsql.executeQuery(conn);
	}
	/**
	 * Selects every column of the TXD rows for the pair; mainpost2 reads only the first row into
	 * its TXDContent.
	 */
	private ResultSet C_SelTXD4(Connection conn, String _sharecode, Date _xdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		return knsql.executeQuery(conn);
	}
	/**
	 * Deletes every MXD row for the share and xdate, whether or not it has a postdate, so that
	 * flags 4 and 5 rebuild MXD from scratch.
	 */
	private void Ex_DelMXD(Connection conn, String _sharecode, Date _xdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from mxd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.executeUpdate(conn);
	}
	private void prepareTCC2(Connection conn) throws Exception {
		return;
	}
	/*======================================================================*/
	/**
	 *  fetchVersion.
	 *  @return java.lang.String
	 */
	/*======================================================================*/
	public String fetchVersion() {
		// Appends this class name and its revision tag to the parent's version text.
		return super.fetchVersion() +
		SBXP100.class +
		"=$Revision: 1.1 $\n";
	}
	/**
	 *  Get the bfxdateflag value.
	 *  @return The bfxdateflag property.
	 */
	/*======================================================================*/
	public String getBfxdateflag() {
		// Returns the raw string, or whatever getProperty gives when unset; mainpost1 runs its
		// step only when the value equals "1".
		return getProperty("bfxdateflag");
	}
	/*======================================================================*/
	/**
	 *  Get the calxdflag value.
	 *  @return The calxdflag property.
	 */
	/*======================================================================*/
	public String getCalxdflag() {
		return getProperty("calxdflag");
	}
	/*======================================================================*/
	/**
	 *  Get the eodflag value.
	 *  @return The eodflag property.
	 */
	/*======================================================================*/
	public String getEodflag() {
		return getProperty("eodflag");
	}
	/*======================================================================*/
	/**
	 *  getInformation.
	 *  @return java.lang.String
	 */
	/*======================================================================*/
	public String getInformation() {
		return "Post of SBXP100";
	}
	/**
	 *  Get the paydate value.
	 *  @return The paydate property.
	 */
	/*======================================================================*/
	public Date getPaydate() {
		// Read after post has had the chance to default an unset paydate to PS.KNDATE.
		return getDateProperty("paydate");
	}
	/*======================================================================*/
	/**
	 *  Get the sharecode value.
	 *  @return The sharecode property.
	 */
	/*======================================================================*/
	public String getSharecode() {
		return getProperty("sharecode");
	}
	/*======================================================================*/
	/**
	 *  Get the xdate value.
	 *  @return The xdate property.
	 */
	/*======================================================================*/
	public Date getXdate() {
		return getDateProperty("xdate");
	}
	/**
	 *  Main Post1.
	 *  @param conn java.sql.Connection
	 *  @param refconn java.sql.Connection
	 *  @exception java.lang.Exception The exception description.
	 */
	public void mainpost1(Connection conn, Connection refconn) throws Exception {
		// The two steps are gated separately, so either, both or neither may run; the
		// before-XD-date step always comes first.
		log("Program running XD System Transaction");
		if (getBfxdateflag() != null && getBfxdateflag().equals("1")) {
			log("Program running Before XD Date Transaction");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			// Both steps are given the processing date PS.KNDATE, not the xdate property.
			sbxp110.main_xddate(conn, refconn, PS.KNDATE);
		}
		if (getCalxdflag() != null && getCalxdflag().equals("1")) {
			log("Program running Calculate XD Transaction");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			sbxp110.main_calmxd(conn, refconn, PS.KNDATE);
		}
	}
	/**
	 *  Main Post2.
	 *  @param conn java.sql.Connection
	 *  @param refconn java.sql.Connection
	 *  @exception java.lang.Exception The exception description.
	 */
	public void mainpost2(Connection conn, Connection refconn) throws Exception {
		log("Program running XD System Transaction");
		// A single TXDContent is reused; fetchResult overwrites it for each sharecode in the loop
		// below.
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		String _sharecode = getSharecode();
		Date _xdate = getXdate();
		
		Date _yesterdate = null;
		Date _bfxdate = null;
		String _sdcshare = null;
		// Read once. Only "0" makes a confirm also generate the UC file.
		String _eodflag = getEodflag();
		Date _paydate = getPaydate();
		Date _postconfirmdate = null;
		String _transtype2 = null;
		int _shareid = 0;

		// Resolves the share id from the requested sharecode. When none is found it logs the
		// message and calls abort.
		ResultSet rs_tst = C_SelTST1(conn, _sharecode);
		if (rs_tst != null && rs_tst.next()) {
			_shareid = rs_tst.getInt("s_shareid");
		} else {
			G_msg = "Not Found Share [" + _sharecode + "] in Share Table.(TST)";
			log(G_msg);
			abort();
		}
		rs_tst.close();
		// Builds the run header from postflag; each value from 2 to 6 that post routes here has
		// its own wording.
		if (fsutil.eq(getPostflag(), "2")) {
			G_msg = 
				"Confirm XD Share ["
					+ _sharecode
					+ "] XDate ["
					+ bformat.formatDate(_xdate, "dd/MM/yyyy")
					+ "] PDate ["
					+ bformat.formatDate(_paydate, "dd/MM/yyyy")
					+ "]";
		} else if (fsutil.eq(getPostflag(), "3")) {
			G_msg = 
				"Re-Allocation XD Share ["
					+ _sharecode
					+ "] XDate ["
					+ bformat.formatDate(_xdate, "dd/MM/yyyy")
					+ "]";
		} else if (fsutil.eq(getPostflag(), "4")) {
			G_msg = 
				"Forget XD Share ["
					+ _sharecode
					+ "] XDate ["
					+ bformat.formatDate(_xdate, "dd/MM/yyyy")
					+ "]";
		} else if (fsutil.eq(getPostflag(), "5")) {
			G_msg = 
				"Re-run XD Share ["
					+ _sharecode
					+ "] XDate ["
					+ bformat.formatDate(_xdate, "dd/MM/yyyy")
					+ "]";
		} else if (fsutil.eq(getPostflag(), "6")) {
			G_msg = 
				"Reverse Confirm XD Share ["
					+ _sharecode
					+ "] XDate ["
					+ bformat.formatDate(_xdate, "dd/MM/yyyy")
					+ "]";
		}
		log(G_msg);
		StockLibrary stlib = new StockLibrary(getGlobal());
		SharecodeContent share = null;

		ResultSet rs_txd = null;
		// Loops over all sharecodes with the same share id. _sharecode is overwritten by each row,
		// so later calls use the current sharecode, while _xdate stays the requested one.
		rs_tst = C_SelTST2(conn, _shareid);
		while (rs_tst.next()) {
			_sharecode = rs_tst.getString("s_sharecode");
			if (_sharecode != null) {
				rs_txd = C_SelTXD4(conn, _sharecode, _xdate);
				// A sharecode with no TXD row for the xdate only gets a warning below, and the
				// loop carries on.
				if (rs_txd != null && rs_txd.next()) {
					Lr_TXD.fetchResult(rs_txd);
					rs_txd.close();
					// Confirm XD. It checks that the xdate is not after the processing date,
					// filters on paydate and checks for a duplicate. Then it recalculates, posts
					// the confirm and may generate the UC file.
					if (fsutil.eq(getPostflag(), "2")) {
						if (fsutil.gt(Lr_TXD.getXdate(), PS.KNDATE)) {
							G_msg = "*** ERROR *** Cannot run Confirm XD.";
							log(G_msg);
							G_msg = 
								"Can not run confirm XD of Share ["
									+ Lr_TXD.getSharecode()
									+ "] Xdate ["
									+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
									+ "] before Xdate.";
							log(G_msg);
							abort();
						}
						// With no paydate given, the TXD row must have its own paydate. With one
						// given, rows whose paydate differs or is null are skipped. For example,
						// requested 15/06 against a TXD paydate of 20/06 logs "Skip Share" and
						// moves on.
						if (_paydate == null) {
							if (Lr_TXD.getPaydate() == null) {
								G_msg = "Not Found paydate of this XD in TXD.";
								log(G_msg);
								abort();
							}
						} else if (!fsutil.eq(Lr_TXD.getPaydate(), _paydate) || Lr_TXD.getPaydate() == null) {
							G_msg = "Skip Share[" + Lr_TXD.getSharecode() + "]" + " Paydate = [" + bformat.formatDate(Lr_TXD.getPaydate(), "dd/MM/yyyy") + "]";
							log(G_msg);
							continue;
						}
//						--Check for duplicate posting
						_postconfirmdate = C_SelMXD1(conn, Lr_TXD.getSharecode(), Lr_TXD.getXdate());
						if (_postconfirmdate != null) {
							G_msg = "*** ERROR *** Duplicate posting.";
							log(G_msg);
							G_msg = 
								"This Share ["
									+ Lr_TXD.getSharecode()
									+ "] Xdate ["
									+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
									+ "] already posted confirm on ["
									+ bformat.formatDate(_postconfirmdate, "dd/MM/yyyy")
									+ "].";
							log(G_msg);
							abort();
						}
//						--Recalculate XD value
						G_msg = "Program running Recalculate XD Value Transaction";
						log(G_msg);
						// Recalculation must come before main_genCNXD so that the confirm posts
						// the fresh MXD values.
						sbxp110.main_recalmxd(conn, refconn, _sharecode, _xdate);
//						--Update Post
						G_msg = "Program running Post Confirm XD Transaction";
						log(G_msg);
						// The transaction type returned by the confirm is passed on to the UC file
						// generation.
						_transtype2 = sbxp110.main_genCNXD(conn, refconn, _sharecode, _xdate, PS.KNDATE);
						if (fsutil.eq(_eodflag, "0")) {
							sbxp130.main_genUCFile(conn, refconn, _sharecode, _xdate, PS.KNDATE, _transtype2);
						}
						continue;
					}
					// Allocate XD. It runs the same date and duplicate checks as confirm, but only
					// recalculates MXD and posts nothing.
					if (fsutil.eq(getPostflag(), "3")) {
//						--Check for Xdate of TXD
						if (fsutil.gt(Lr_TXD.getXdate(), PS.KNDATE)) {
							G_msg = "*** ERROR *** Cannot run Allocate XD.";
							log(G_msg);
							G_msg = 
								"Can not run allocate XD of Share ["
									+ Lr_TXD.getSharecode()
									+ "] Xdate ["
									+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
									+ "] before Xdate.";
							log(G_msg);
							abort();
						}
//						--Check for duplicate posting
						_postconfirmdate = C_SelMXD1(conn, Lr_TXD.getSharecode(), Lr_TXD.getXdate());
						if (_postconfirmdate != null) {
							G_msg = "*** Error *** Cannot run allocate XD. ";
							log(G_msg);
							G_msg = 
								"This Share ["
									+ Lr_TXD.getSharecode()
									+ "] Xdate ["
									+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
									+ "] already posted confirm on ["
									+ bformat.formatDate(_postconfirmdate, "dd/MM/yyyy")
									+ "].";
							log(G_msg);
							abort();
						}
//						--Process here
						G_msg = "Program running Recalculate XD Value Transaction";
						log(G_msg);
						sbxp110.main_recalmxd(conn, refconn, _sharecode, _xdate);
						continue;
					}
					// Flags 4 and 5 share the rebuild steps below. Only flag 4 rejects an xdate
					// that is already confirmed; flag 5 carries on, and the delete removes the
					// posted rows too.
					if (butil.isInset(getPostflag(), "4,5")) {
Trace.debug("//-- Forget XD / Re-Run EOD XD");
//						--Check for Xdate of TXD
						if (fsutil.gt(Lr_TXD.getXdate(), PS.KNDATE)) {
							G_msg = "*** ERROR *** Cannot run forgot XD.";
							log(G_msg);
							G_msg = 
								"Share ["
									+ Lr_TXD.getSharecode()
									+ "] Xdate ["
									+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
									+ "] will be calculated on XDate automatically.";
							log(G_msg);
							abort();
						}
						if (fsutil.eq(getPostflag(), "4")) {
Trace.debug(" //-- Forget XD");
//							--Check for duplicate posting
							_postconfirmdate = C_SelMXD1(conn, Lr_TXD.getSharecode(), Lr_TXD.getXdate());
Trace.debug("_postconfirmdate = "+_postconfirmdate);
							if (_postconfirmdate != null) {
								G_msg = "*** ERROR *** Cannot run forgot XD. ";
								log(G_msg);
								G_msg = 
									"This Share ["
										+ Lr_TXD.getSharecode()
										+ "] Xdate ["
										+ bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy")
										+ "] already posted confirm on ["
										+ bformat.formatDate(_postconfirmdate, "dd/MM/yyyy")
										+ "].";
								log(G_msg);
								abort();
							}
						}
						//--Delete MXD
						Ex_DelMXD(conn, _sharecode, _xdate);
						// Both dates come from getDimTime with offset -1, one counted back from
						// the processing date and one from the xdate.
						_yesterdate = dblib.getDimTime(refconn, PS.KNDATE, -1);
						_bfxdate = dblib.getDimTime(refconn, _xdate, -1);
						//--Update CMXD
						share = stlib.getSharecodeInfo(conn, _sharecode);
						_sdcshare = share.getSdcflag();
						G_msg = "Program running Recalculate Customer OutStanding.";
						log(G_msg);
						sbxp110.post_custmxd(conn, refconn, Lr_TXD, _sdcshare, _bfxdate, "1");
						//--Update XD with Movment Tab
						G_msg = "Program running Update Movment Transaction";
						log(G_msg);
						Date _tmpdate = Lr_TXD.getXdate();
						// Starting at the TXD xdate, adjusts each DimTime day that is before the
						// processing date and before the close date, stepping one day at a time.
						while (fsutil.lt(_tmpdate, PS.KNDATE) && fsutil.lt(_tmpdate, Lr_TXD.getClosedate())) {
							// For example, with xdate on the 10th, processing date on the 13th,
							// close date on the 12th and consecutive DimTime days, the 10th and
							// 11th are adjusted and the loop stops at the 12th.
							sbxp110.calmxd_adjPT(conn, refconn, Lr_TXD, _tmpdate);
							_tmpdate = dblib.getDimTime(refconn, _tmpdate, 1);
						}
						sbxp110.updatexdwith_movment(conn, refconn, Lr_TXD);
						//--Update with CMXD.
						G_msg = "Program running Recalculate Customer MXD.";
						log(G_msg);
						// Customer MXD is computed up to the close date once the processing date
						// is past it, otherwise up to the previous day. For example, close date
						// 12th and processing date 13th use the 12th.
						if (fsutil.gt(PS.KNDATE, Lr_TXD.getClosedate())) {
							sbxp110.post_calcustmxd(conn, refconn, Lr_TXD, Lr_TXD.getClosedate());
						} else {
							sbxp110.post_calcustmxd(conn, refconn, Lr_TXD, _yesterdate);
						}
						continue;
					}
					// Reverse confirm. A sharecode is skipped only when a paydate was given and
					// differs from the TXD paydate; a null paydate reverses every matching
					// sharecode.
					if (fsutil.eq(getPostflag(), "6")) {
						if (_paydate != null && !fsutil.eq(_paydate, Lr_TXD.getPaydate())) {
							G_msg = "Skip Share[" + Lr_TXD.getSharecode() + "] Paydate=[" + bformat.formatDate(Lr_TXD.getPaydate(), "dd/MM/yyyy") + "]";
						} else {
							G_msg = "Program running Reverse Confirm XD. Share [" + _sharecode + "]";
							sbxp120.main_reversemxd(conn, refconn, _sharecode, _xdate);
						}
						// Logs either the skip notice or the reverse notice, whichever branch set
						// G_msg.
						log(G_msg);
					}
				} else {
					// Closes the empty or missing TXD result before warning, so that each
					// sharecode's query is released.
					if (rs_txd != null) rs_txd.close();
					G_msg = "*** Warning ***";
					log(G_msg);
					G_msg = 
						"Not Found Share ["
							+ _sharecode
							+ "] Xdate ["
							+ bformat.formatDate(_xdate, "dd/MM/yyyy")
							+ "] of this XD in TXD.";
					log(G_msg);
				}
			}
		}
		// Closes the sharecode loop's result set after all sharecodes are handled.
		rs_tst.close();
	
	}
	/*======================================================================*/
	/**
	 *  post the batch.
	 *  @param conn java.sql.Connection
	 *  @param refconn java.sql.Connection
	 *  @param userid java.lang.String
	 *  @param userbranch java.lang.String
	 *  @return int
	 *  @exception java.lang.Exception The exception description.
	 */
	/*======================================================================*/
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
		// Defaults the dates, builds the helpers and dispatches on postflag.
		log("Post with user id [" + userid + "]" + "  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		int rowinsert = 0;
		// Missing dates fall back to the processing date PS.KNDATE before any helper reads them.
		if (getPaydate() == null) {
			setPaydate(PS.KNDATE);
		}
		if (getXdate() == null) {
			setXdate(PS.KNDATE);
		}
		// Must run before dispatch, because both mainpost methods call the helper fields it
		// assigns.
		setSubPost(conn, refconn);
		prepareTCC2(conn);
		// A postflag outside 0 to 6 runs neither method, yet still logs the end and returns 1.
		if (butil.isInset(getPostflag(), "0,1")) {
			mainpost1(conn, refconn);
		} else if (butil.isInset(getPostflag(), "2,3,4,5,6")) {
			mainpost2(conn, refconn);
		}
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// The count is raised once per call whatever work was done, so post always returns 1.
		rowinsert++;
		return rowinsert;
	}
	/**
	 *  Set the bfxdateflag value.
	 *  @param _bfxdateflag The new bfxdateflag value.
	 */
	/*======================================================================*/
	public void setBfxdateflag(String _bfxdateflag) {
		setProperty("bfxdateflag", _bfxdateflag);
	}
	/*======================================================================*/
	/**
	 *  Set the calxdflag value.
	 *  @param _calxdflag The new calxdflag value.
	 */
	/*======================================================================*/
	public void setCalxdflag(String _calxdflag) {
		setProperty("calxdflag", _calxdflag);
	}
	/*======================================================================*/
	/**
	 *  Set the eodflag value.
	 *  @param _eodflag The new eodflag value.
	 */
	/*======================================================================*/
	public void setEodflag(String _eodflag) {
		setProperty("eodflag", _eodflag);
	}
	/*======================================================================*/
	/**
	 *  Set the paydate value.
	 *  @param _paydate The new paydate value.
	 */
	/*======================================================================*/
	public void setPaydate(Date _paydate) {
		// Stores the Date object itself in the property map under "paydate".
		getProperties().put("paydate", _paydate);
	}
	/**
	 *  Set the paydate value.
	 *  @param _paydate The new paydate value.
	 */
	/*======================================================================*/
	public void setPaydate(String _paydate) {
		// Parses the text with parseSQLDate and stores the result through the Date overload.
		setPaydate(butil.parseSQLDate(_paydate));
	}
	/*======================================================================*/
	/**
	 *  Set the sharecode value.
	 *  @param _sharecode The new sharecode value.
	 */
	/*======================================================================*/
	public void setSharecode(String _sharecode) {
		setProperty("sharecode", _sharecode);
	}
	/*======================================================================*/
	/**
	 *  setSubPost.
	 *  @param conn java.sql.Connection
	 *  @param refconn java.sql.Connection
	 *  @exception java.lang.Exception The exception description.
	 */
	/*======================================================================*/
	public void setSubPost(Connection conn, Connection refconn) throws Exception {
		// Each helper gets the same setup: the global context, obtain(this), the program name,
		// user id and branch, then initial. Only sbxp110's initial also receives refconn.
		sbxp110 = new SBXP110S1(getGlobal());
		sbxp110.obtain(this);
		sbxp110.setProgname(getProgram());
		sbxp110.setUserid(getUserid());
		sbxp110.setUserbranch(getUserbranch());
		sbxp110.initial(conn, refconn, PS);
		sbxp120 = new SBXP120S1(getGlobal());
		sbxp120.obtain(this);
		sbxp120.setProgname(getProgram());
		sbxp120.setUserid(getUserid());
		sbxp120.setUserbranch(getUserbranch());
		sbxp120.initial(conn, PS);
		sbxp130 = new SBXP130S1(getGlobal());
		sbxp130.obtain(this);
		sbxp130.setProgname(getProgram());
		sbxp130.setUserid(getUserid());
		sbxp130.setUserbranch(getUserbranch());
		sbxp130.initial(conn, PS);
	}
	/**
	 *  Set the xdate value.
	 *  @param _xdate The new xdate value.
	 */
	/*======================================================================*/
	public void setXdate(Date _xdate) {
		// Stores the Date object itself under "xdate", which getXdate reads back as a date
		// property.
		getProperties().put("xdate", _xdate);
	}
	/**
	 *  Set the xdate value.
	 *  @param _xdate The new xdate value.
	 */
	/*======================================================================*/
	public void setXdate(String _xdate) {
		// Parses the text with parseSQLDate and delegates to the Date overload.
		setXdate(butil.parseSQLDate(_xdate));
	}
}
