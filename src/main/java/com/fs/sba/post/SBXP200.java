/*
 * Runs the XR posting steps from the command line. `post` first fills in missing post, x and
 * confirm dates. It then builds the two helpers through `setSubPost` and dispatches on the
 * postflag option. Flags 0 and 1 go to `mainpost1`, which runs whole-day `SBXP210S1` stages chosen
 * by three on/off flags. Flags 2 to 5 go to `mainpost2`, which first reconciles the txr and txrd
 * tables and then acts on every share code that shares the given share's id. Options live in the
 * inherited property map and are read back through the getters; the helpers must exist before
 * either `mainpost` method runs.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.LTXRContent;
import com.fs.dev.smart.db.LTXRDContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.sba.postlib.SBXP210S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBXP200 extends SBAPost {
	/**
	 * Helper that does the actual XR calculations. It stays null until `setSubPost` runs, and
	 * `mainpost1`/`mainpost2` call it without a null check.
	 */
	private SBXP210S1					sbxp210			= null;
	/**
	 * Second helper, created in `setSubPost` like `sbxp210`. It is used only by the postflag 5
	 * branch to generate files.
	 */
	private SBXP230						sbxp230			= null;
	/**
	 * Shared scratch buffer for the last message built before a `log` call. Only this class
	 * assigns it, so the value persists between branches until it is overwritten.
	 */
	private String						G_msg			= "";
	/**
	 * Zero used to reset the running customer totals in `mainpost2` before they are summed.
	 */
	private BigDecimal					G_zero			= BigDecimal.ZERO;

	/**
	 * Passes the program id to the superclass and sets the section names that the superclass uses
	 * for its configuration. No global section is set.
	 */
	public SBXP200() {
		super("SBXP200");
		super.setSection("SBAV");
		super.setCenterSection("REFERENCE");
		super.setGlobalSection(null);
		super.setProgram("SBXP200");
	}
	
	/**
	 * With no arguments, `main` only prints usage; otherwise it disables the connection pool
	 * setting and hands the arguments to the inherited `mainpost`. The `SQLException` catch must
	 * stay before the `Throwable` catch so the vendor error code is printed. Any failure exits
	 * with status 1.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBXP200 poster = new SBXP200();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		// The process exits with status 0 when no exception is thrown.
		System.exit(0);
	}
	
	/**
	 * Prints the generic `JPoster` usage text first, then the options specific to this program.
	 */
	public static void usage() {
		JPoster.usage(SBXP200.class);
		usageInfo();
	}
	
	/**
	 * Each option listed here is a property read by one of the getters below. `post` also accepts
	 * postflag 0, which takes the same path as 1.
	 */
	public static void usageInfo() {
		JPoster.usageInfo();
		System.out.println("\t-postflag    [1=EOD X-System,");
		System.out.println("\t              2=Post Confirm XR,");
		System.out.println("\t              3=Post Allocation XR,");
		System.out.println("\t              4=Post Forget XR,"); 
		System.out.println("\t              5=X to trade by Screen");
		System.out.println("\t-bfxdateflag Runing Before XR Date Transaction [0=No, 1=Yes]");
		System.out.println("\t-calxrflag   Calculate XR Transaction [0=No, 1=Yes]");
		System.out.println("\t-xrtradeflag XR Trade Transaction [0=No, 1=Yes]");
		System.out.println("\t-sharecode   Sharecode");
		System.out.println("\t-xdate       XDate");
		System.out.println("\t-confdate    Confirm Date");
		System.out.println("\t-eodflag     EODFlag");
		System.out.println("\t-seqno       Seqno");
	}

	/**
	 * Returns every txr row for the given x date whose share is on board 'U' in tst. The caller
	 * owns the result set and must close it.
	 */
	private ResultSet C_Sel_TXR(Connection conn,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select a.* ");
		knsql.append("  from txr a, tst b ");
		knsql.append(" where a.s_xdate     = ?s_xdate ");
		knsql.append("   and a.s_sharecode = b.s_sharecode ");
		knsql.append("   and b.s_board     = 'U' ");
		knsql.setParameter("s_xdate",_xdate);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Existence test: returns the share code when at least one txr row matches the share, the date
	 * and board 'U', and null otherwise. The finally block closes the result set even when reading
	 * fails.
	 */
	private String C_Sel_TXR2(Connection conn,String _sharecode,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select a.s_sharecode ");
		knsql.append("  from txr a, tst b ");
		knsql.append(" where a.s_sharecode = ?s_sharecode ");
		knsql.append("   and a.s_xdate     = ?s_xdate ");
		knsql.append("   and a.s_sharecode = b.s_sharecode ");
		knsql.append("   and b.s_board     = 'U' ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		ResultSet rs = knsql.executeQuery(conn);
			
		try {
			if (rs != null && rs.next()) {
				return rs.getString("s_sharecode");
			}
		} finally {
			if (rs != null) rs.close();
		}
		return null;
	}
	
	/**
	 * Same selection as `C_Sel_TXR`, but on the txrd table. The caller closes the result set.
	 */
	private ResultSet C_Sel_TXRD(Connection conn,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select a.* ");
		knsql.append("  from txrd a, tst b ");
		knsql.append(" where a.s_xdate     = ?s_xdate ");
		knsql.append("   and a.s_sharecode = b.s_sharecode ");
		knsql.append("   and b.s_board     = 'U' ");
		knsql.setParameter("s_xdate",_xdate);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Existence test against txrd, used by the txr pass of the reconciliation to find txr rows
	 * with no partner. It returns null when no txrd row exists for the share on board 'U'.
	 */
	private String C_Sel_TXRD2(Connection conn,String _sharecode,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select a.s_sharecode ");
		knsql.append("  from txrd a, tst b ");
		knsql.append(" where a.s_sharecode = ?s_sharecode ");
		knsql.append("   and a.s_xdate     = ?s_xdate ");
		knsql.append("   and a.s_sharecode = b.s_sharecode ");
		knsql.append("   and b.s_board     = 'U' ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		ResultSet rs = knsql.executeQuery(conn);
			
		try {
			if (rs != null && rs.next()) {
				return rs.getString("s_sharecode");
			}
		} finally {
			if (rs != null) rs.close();
		}
		return null;
	}
	
	/**
	 * Selects mxrd rows for the share and x date that are confirmed (flag '1'), post-dated or
	 * paid. Callers read only the first row, so any single such row is enough to block allocate or
	 * forget XR.
	 */
	private ResultSet C_SelMXRD1(Connection conn,String _sharecode,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select s_custconfirmflag,s_postdate,s_oddpostdate ");
		knsql.append("  from mxrd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and (s_custconfirmflag = '1' or s_postdate is not null or s_oddpostdate is not null) ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns the post date of one sequence number. It returns null both when the mxrd row is
	 * missing and when it has no post date, so the caller treats both as "not posted yet".
	 */
	private Date C_SelMXRD2(Connection conn,String _sharecode,Date   _xdate,int    _seqno) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select s_postdate ");
		knsql.append("  from mxrd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_seqno        = ?s_seqno ");
		knsql.append("   and s_postdate is not null ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_seqno",_seqno);

		ResultSet rs = knsql.executeQuery(conn);
			
		Date _postdate = null;
		if (rs != null && rs.next()) {
			_postdate = rs.getDate("s_postdate");
		}
		rs.close();
		return _postdate;
	}
	
	/**
	 * Looks up the share id of a share code. The caller checks whether a row came back.
	 */
	private ResultSet C_SelTST1(Connection conn,String _sharecode) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select s_shareid ");
		knsql.append("  from tst ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.setParameter("s_sharecode",_sharecode);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Lists every share code carrying the given share id. This lets `mainpost2` process all codes
	 * linked to the one passed on the command line.
	 */
	private ResultSet C_SelTST2(Connection conn,int _shareid) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select s_sharecode ");
		knsql.append("  from tst ");
		knsql.append(" where s_shareid = ?s_shareid ");
		knsql.setParameter("s_shareid",_shareid);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Counts txr rows for the share and x date, with no board filter. It returns 0 if the count
	 * query yields no row.
	 */
	private int C_SelTXR2(Connection conn,String _sharecode,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select count(*) s_count ");
		knsql.append("  from txr ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		ResultSet rs = knsql.executeQuery(conn);
			
		try {
			if (rs != null && rs.next()) {
				return rs.getInt("s_count");
			}
		} finally {
			if (rs != null) rs.close();
		}
		return 0;
	}
	
	/**
	 * Full txr rows for the share and x date. `mainpost2` keeps only the first row it reads.
	 */
	private ResultSet C_SelTXR3(Connection conn,String _sharecode,Date   _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txr ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * Sequence numbers in txrd whose post-confirm date equals the given confirm date.
	 */
	private ResultSet C_SelTXRD2(Connection conn,String _sharecode,Date   _xdate,Date   _confdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("select s_seqno ");
		knsql.append("  from txrd ");
		knsql.append(" where s_sharecode       = ?s_sharecode ");
		knsql.append("   and s_xdate           = ?s_xdate ");
		knsql.append("   and s_postconfirmdate = ?s_postconfirmdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_postconfirmdate",_confdate);

		return knsql.executeQuery(conn);
	}
	
	/**
	 * The table name is concatenated into the SQL, so callers pass only the literals "txr" and
	 * "txrd". The delete removes every row of that share and x date, not one row.
	 */
	private void deleteTable(Connection conn,String _sharecode,Date _xdate,String _tabname) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("delete from " + _tabname);
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		knsql.executeUpdate(conn);
	}
	
	/**
	 * Removes all mxr rows of the share and x date. Forget XR calls this so they can be rebuilt.
	 */
	private void Ex_DelMXR1(Connection conn,String _sharecode,Date _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("delete from mxr ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		knsql.executeUpdate(conn);
	}
	
	/**
	 * Removes all mxrd rows of the share and x date; called together with `Ex_DelMXR1` by forget
	 * XR.
	 */
	private void Ex_DelMXRD1(Connection conn,String _sharecode,Date _xdate) throws Exception {
		KnSQL	knsql = new KnSQL(this);
		knsql.append("delete from mxrd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);

		knsql.executeUpdate(conn);
	}
	
	
	/**
	 * Function for insert data to log table.
	 */
	private int insertLogTXR(Connection	conn,TXRContent	txe_rec,String	_logaction,int _logseqno,String _logoldflag) throws Exception {
		// The log row takes the txr values through `retain` and is then stamped with the time,
		// user, branch, program, edit date, action, old-flag and the sequence number the caller
		// got from `getMaxLogseqno`. The method returns `insert`'s result.
		LTXRContent	ltxr_rec = new LTXRContent();
		
		ltxr_rec.init(getGlobal());
		ltxr_rec.retain(txe_rec);

		ltxr_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ltxr_rec.setLoguserid(getUserid());
		ltxr_rec.setLoguserbranch(getUserbranch());
		ltxr_rec.setLogprogname(getProgram());
		ltxr_rec.setLogeditdate(PS.KNDATE);
		ltxr_rec.setLogaction(_logaction);
		ltxr_rec.setLogoldflag(_logoldflag);
		ltxr_rec.setLogseqno(_logseqno);
		return ltxr_rec.insert(conn);
	}
	
	/**
	 * Works like `insertLogTXR` for txrd rows. Its caller sets no remark on the record before
	 * logging.
	 */
	private int insertLogTXRD(Connection	conn,TXRDContent	txrd_rec,String	_logaction,int _logseqno,String _logoldflag) throws Exception {
		LTXRDContent ltxrd_rec = new LTXRDContent();

		ltxrd_rec.init(getGlobal());
		ltxrd_rec.retain(txrd_rec);

		ltxrd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ltxrd_rec.setLoguserid(getUserid());
		ltxrd_rec.setLogprogname(getProgram());
		ltxrd_rec.setLogeditdate(PS.KNDATE);
		ltxrd_rec.setLoguserbranch(getUserbranch());
		ltxrd_rec.setLogaction(_logaction);
		ltxrd_rec.setLogoldflag(_logoldflag);
		ltxrd_rec.setLogseqno(_logseqno);
		return ltxrd_rec.insert(conn);
	}

	private void prepareTCC2(Connection    conn) throws Exception {
	}
	
	/**
	 * Reconciles txr and txrd for `_pdate` and the date `getDimTime` returns one step later, so
	 * the outer loop normally runs twice. For each date, txr rows without a matching txrd share
	 * are logged to ltxr with action "D" and deleted. Then txrd rows without a txr share are
	 * logged to ltxrd and deleted. The txr pass runs first, so txrd rows whose txr partner was
	 * just removed are also dropped in the same run.
	 */
	private void sbxp200_check_table_relation(Connection	conn,Connection  refconn,Date _pdate) throws Exception {
		Date	_tomorrow			= dblib.getDimTime(refconn,_pdate,1);
		String	_sharecode			= null;
		String	_sharecode2			= null;
		int		ltxr_logseqno		= 0;
		int		ltxrd_logseqno		= 0;
		
		TXRContent	txr_rec	= new TXRContent();
			txr_rec.init(getGlobal());
		TXRDContent	txrd_rec = new TXRDContent();
			txrd_rec.init(getGlobal());
		ResultSet	rs_txr	= null;
		ResultSet	rs_txrd	= null;
		
		while (fsutil.le(_pdate,_tomorrow)) {
			rs_txr = C_Sel_TXR(conn,_pdate);
			
			while (rs_txr.next()) {
				txr_rec.fetchResult(rs_txr);
				_sharecode	= txr_rec.getSharecode();
				// The partner for a TXR row is looked up in txrd, as C_Sel_TXRD2's query shows.
				_sharecode2 = C_Sel_TXRD2(conn,_sharecode,_pdate);
				
				if (_sharecode2 == null) {
					G_msg = "Delete " + _sharecode + ", found in TXR but not found in TXRD ";
					log(G_msg);
					// The remark is set only on the in-memory record, so it reaches the ltxr log
					// row but not the txr table, whose row is deleted next.
					txr_rec.setRemark("Deleted by " + getProgramid() + " unmatch in txrd");
					ltxr_logseqno = dblib.getMaxLogseqno(conn,"ltxr");
					insertLogTXR(conn,txr_rec,"D",ltxr_logseqno,"1");
					deleteTable(conn,_sharecode,_pdate,"txr");
				}
			}
			rs_txr.close();
			
			rs_txrd	= C_Sel_TXRD(conn,_pdate);
			
			while (rs_txrd.next()) {
				txrd_rec.fetchResult(rs_txrd);
				_sharecode = txrd_rec.getSharecode();
				_sharecode2 = C_Sel_TXR2(conn,_sharecode,_pdate);
				
				if (_sharecode2 == null) {
					G_msg = "Delete " + _sharecode + ", found in TXRD but not found in TXR ";
					log(G_msg);
					ltxrd_logseqno = dblib.getMaxLogseqno(conn,"ltxrd");
					insertLogTXRD(conn,txrd_rec,"D",ltxrd_logseqno,"1");
					deleteTable(conn,_sharecode,_pdate,"txrd");
				}
			}
			rs_txrd.close();
			
			// Advances the local date only; reassigning the parameter does not change the caller's
			// x date.
			_pdate = dblib.getDimTime(refconn,_pdate,1);
		}
	}

	/**
	 * Builds a ten-character flag string with '1' at the position of each
	 * sequence number that has no post date yet.
	 */
	private String sbxp200_create_confirmseq(Connection    conn,String _sharecode,Date   _xdate,Date   _xconfirm) throws Exception {
		// The mask has ten positions and position n stands for sequence number n. For example, if
		// seqnos 1 and 3 have no post date and seqno 2 is posted, the result is "1010000000". A
		// repeated seqno sets the same position again. A seqno below 1 or above 10 makes
		// `substring` throw `StringIndexOutOfBoundsException`.
		int		_seqno		= 0;
		String	_result		= "0000000000";
		Date	_postdate	= null;
		
		ResultSet rs_txrd	= C_SelTXRD2(conn,_sharecode,_xdate,_xconfirm);

		while (rs_txrd.next()) {
			_seqno = rs_txrd.getInt("s_seqno");
			
			_postdate = C_SelMXRD2(conn,_sharecode,_xdate,_seqno);

			if (_postdate == null) {
				if (_seqno == 1) {
					_result = "1" + _result.substring(1,_result.length());
				} else {
					// Seqno 10 is the last position, so nothing follows the "1". For example,
					// "0000000000" becomes "0000000001".
					if (_seqno == _result.length()) {
						_result = _result.substring(0,_seqno - 1) + "1";
					} else {
						_result = _result.substring(0,_seqno - 1) + "1" +
								      _result.substring(_seqno,_result.length());
					}
				}
			} else {
				// A posted sequence keeps a '0' in the mask and is only logged.
				G_msg = "seqno[" + _seqno + "] was confirmed. Postdate[" + _postdate + "]";
				log(G_msg);
			}
		}
		rs_txrd.close();
		return _result;
	}
	/**
	 * Appends this class and its revision tag to the parent's version text.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()
				+ SBXP200.class + "=$Revision: 1.1 $\n";
	}
	/**
	 * The flag getters return the raw property string; callers treat only "1" as on, so null or
	 * any other value means off.
	 */
	public String getBfxdateflag() {
		return getProperty("bfxdateflag");
	}
	public String getCalxrflag() {
		return getProperty("calxrflag");
	}
	/**
	 * Date options come from `getDateProperty`. `post` fills in x date and confirm date when they
	 * are missing.
	 */
	public Date getConfdate() {
		return getDateProperty("confdate");
	}
	public String getEodflag() {
		return (getProperty("eodflag"));
	}
	public String getInformation() {
		return "Post of SBXP200";
	}
	public Date getPaydate() {
		return getDateProperty("paydate");
	}
	public String getSeqno() {
		return getProperty("seqno");
	}
	public String getSharecode() {
		return getProperty("sharecode");
	}
	public Date getXdate() {
		return getDateProperty("xdate");
	}
	public String getXrtradeflag() {
		return getProperty("xrtradeflag");
	}
	
	/**
	 * The three stages are checked independently, so one run can execute all of them. They always
	 * run in this order: before x date, calculate, trade. Each stage receives only the post date,
	 * not a share code.
	 */
	public void mainpost1(Connection 	conn,
						  Connection 	refconn
						 ) throws Exception {
		log("Program running XR System Transaction");
		
		if (getBfxdateflag() != null && getBfxdateflag().equals("1")) {
			log("Program running Before XR Date Transaction");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			sbxp210.main_post_xrdate(conn
									,refconn
									,getPostdate()
									);
		} 
		if (getCalxrflag() != null && getCalxrflag().equals("1")) {
			log("Program running Calculate XR Transaction");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			sbxp210.main_post_calmxrd(conn
									 ,refconn
									 ,getPostdate()
									 );
		 	
		}
		if (getXrtradeflag() != null && getXrtradeflag().equals("1")) {
			log("Program running XR Trade Transaction.");
			log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			sbxp210.main_post_xrtradedate(conn
										 ,refconn
										 ,getPostdate()
										 );
			
		}
	}
	
	/**
	 * Handles postflags 2 to 5 for one share code, its x date and its confirm date. The given code
	 * is first resolved to its share id, and every code under that id is processed in turn. Codes
	 * with no txr row on the x date are skipped with a warning.
	 */
	public void mainpost2(Connection 	conn,
						  Connection 	refconn
						 ) throws Exception {
		log("Program running XD System Transaction");
		
		TXRContent	Lr_TXR = new TXRContent();
			Lr_TXR.init(getGlobal());
		
		String	_sharecode		= getSharecode();
		Date	_xdate			= getXdate();
		Date	_xconfirm		= getConfdate();
		// The date one step before the x date according to `getDimTime`. Forget XR uses it as the
		// base date for recomputing customer outstanding.
		Date	_bfxdate		= dblib.getDimTime(refconn,_xdate,-1);
		int		_seqno			= 0;
		
		// The seqno is used only by postflag 5. It defaults to 0 when absent and throws
		// `NumberFormatException` when it is not numeric.
		if (getSeqno() != null) {
			_seqno = Integer.parseInt(getSeqno());
		}
		
		String		_confirmflag	 = null;
		Date		_confirmpostdate = null;
		Date		_oddpostdate 	 = null;
		BigDecimal	_havecust		 = G_zero;
		BigDecimal	_havecust1		 = G_zero;
		String		_transtype2		 = null;
		
		// Reconciliation runs before any share is processed, so orphan txr or txrd rows for the x
		// date and the following date are already gone when counts are taken.
		sbxp200_check_table_relation(conn,refconn,_xdate);
		
		int			_shareid		 = 0;
		ResultSet	rs_tst	= C_SelTST1(conn,_sharecode);
		
		if (rs_tst != null && rs_tst.next()) {
			_shareid = rs_tst.getInt("s_shareid");
		} else {
			G_msg = "Not Found Share [" + _sharecode + "] in Share Table.(TST)";
			log(G_msg);
			
			abort();
		}
		rs_tst.close();
		
		int		_xcount	= 0;
		String	_seq	= null;
		
		ResultSet rs_txr = null;
		ResultSet rs_mxrd = null;

		rs_tst = C_SelTST2(conn,_shareid);
		
		while (rs_tst.next()) {
			_sharecode = rs_tst.getString("s_sharecode");
			
			_xcount = C_SelTXR2(conn,_sharecode,_xdate);
			
			if (_xcount == 0) {
				G_msg = "@WARNING Not Found Xshare [" + _sharecode + "] Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "] in TXR";
				log(G_msg);
				continue;
			}
			
			// Confirm XR is refused when the x date lies after the post date. Otherwise the
			// unposted sequence numbers for the confirm date are encoded as a mask and passed to
			// `main_post_xrconfirm`.
			if (fsutil.eq(getPostflag(),"2")) {
				
				if (fsutil.gt(_xdate,getPostdate())) {
					G_msg = "*** ERROR *** Cannot run Confirm XR.";
					log(G_msg);
					
					G_msg = "Can not run confirm XR of Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
							" before Xdate.";
					log(G_msg);
					
					abort();	
				}
				
				_seq = sbxp200_create_confirmseq(conn,_sharecode,_xdate,_xconfirm);
				
				// An all-zero mask means no sequence is left to post for this confirm date, so
				// this share is skipped and the loop moves on.
				if (fsutil.eq(_seq,"0000000000")) {
					G_msg = "Not Found Share [" + _sharecode + "]" +
					        " Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
					        " CnfDate [" + bformat.formatDate(_xconfirm,"dd/MM/yyyy") + "]" +
					        " for post";
					log(G_msg);
					continue;
				}
				
				sbxp210.main_post_xrconfirm(conn
									 	   ,refconn
									 	   ,_sharecode
									 	   ,_xdate
									 	   ,getPostdate()
									 	   ,_seq
									 	   ,_xconfirm
									 	   );
			} else if (fsutil.eq(getPostflag(),"3")) {
				
				// Allocate XR: the same date check applies. It is also refused when any mxrd row
				// of the share is confirmed, post-confirmed or paid; otherwise mxrd values are
				// recalculated.
				if (fsutil.gt(_xdate,getPostdate())) {
					G_msg = "*** ERROR *** Cannot run Allocate XR.";
					log(G_msg);
					
					G_msg = "Can not run allocate XR of Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
							" before Xdate.";
					log(G_msg);
					
					abort();
				}
				
				// The reset is needed because the loop visits several share codes; without it,
				// values read for an earlier code would block this one.
				_confirmflag	 = null;
				_confirmpostdate = null;
				_oddpostdate 	 = null;

				rs_mxrd = C_SelMXRD1(conn,_sharecode,_xdate);
				
				if (rs_mxrd != null && rs_mxrd.next()) {
					_confirmflag	 = rs_mxrd.getString("s_custconfirmflag");
					_confirmpostdate = rs_mxrd.getDate("s_postdate");
					_oddpostdate	 = rs_mxrd.getDate("s_oddpostdate");
				}
				rs_mxrd.close();

				if (_confirmflag != null) {
					G_msg = "*** ERROR *** Cannot run allocate XR.";
					log(G_msg);
					
					G_msg = "Some account confirmed this Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]";
					log(G_msg);
					abort();
				} 
				if (_confirmpostdate != null) {
					G_msg = "*** ERROR *** Cannot run allocate XR.";
					log(G_msg);
					
					G_msg = "This Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
							" already post confirm on [" + bformat.formatDate(_confirmpostdate,"dd/MM/yyyy") + "].";
					log(G_msg);
					abort();
				} 
				if (_oddpostdate != null) {
					G_msg = "*** ERROR *** Cannot run allocate XR.";
					log(G_msg);
					
					G_msg = "This Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" + 
							" already paid on [" + bformat.formatDate(_oddpostdate,"dd/MM/yyyy") + "].";
					log(G_msg);
					
					abort();
				}
				
				G_msg = "Program running Recalculate XR Value Transaction";
				log(G_msg);
				
				sbxp210.main_recalmxrd(conn
									  ,refconn
									  ,_sharecode
									  ,_xdate
									  );
			} else if (fsutil.eq(getPostflag(),"4")) {
				
				// Forget XR: the same checks as allocate apply. Then mxr and mxrd are deleted and
				// rebuilt: customer outstanding is computed at the day before the x date,
				// adjustments are applied for later days, the movement update runs, and mxrd is
				// recalculated.
				if (fsutil.gt(_xdate,getPostdate())) {
					G_msg = "*** ERROR *** Cannot run forgot XR.";
					log(G_msg);
					
					G_msg = "This Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
							" will be calculated on XDate automatically.";
					log(G_msg);
					
					abort();
				} 
				_confirmflag	 = null;
				_confirmpostdate = null;
				_oddpostdate 	 = null;

				rs_mxrd = C_SelMXRD1(conn,_sharecode,_xdate);
				
				if (rs_mxrd != null && rs_mxrd.next()) {
					_confirmflag	 = rs_mxrd.getString("s_custconfirmflag");
					_confirmpostdate = rs_mxrd.getDate("s_postdate");
					_oddpostdate	 = rs_mxrd.getDate("s_oddpostdate");
				}
				rs_mxrd.close();
				
				if (_confirmflag != null) {
					G_msg = "*** ERROR *** Cannot run forgot XR.";
					log(G_msg);
					
					G_msg = "Some account confirmed this Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]";
					log(G_msg);
					abort();
				} 
				
				if (_confirmpostdate != null) {
					G_msg = "*** ERROR *** Cannot run forgot XR.";
					log(G_msg);
					
					G_msg = "This Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" +
							" already post confirm on [" + bformat.formatDate(_confirmpostdate,"dd/MM/yyyy") + "].";
					log(G_msg);
					abort();
				 	
				} 
				
				if (_oddpostdate != null) {
					G_msg = "*** ERROR *** Cannot run forgot XR.";
					log(G_msg);
					
					G_msg = "This Share [" + _sharecode + "]" +
							" Xdate [" + bformat.formatDate(_xdate,"dd/MM/yyyy") + "]" + 
							" already paid on [" + bformat.formatDate(_oddpostdate,"dd/MM/yyyy") + "].";
					log(G_msg);
					
					abort();
				}
				
				Ex_DelMXR1(conn,_sharecode,_xdate);
				Ex_DelMXRD1(conn,_sharecode,_xdate);
				
				// A row is present here because `_xcount` was positive for the same share and
				// date.
				rs_txr = C_SelTXR3(conn,_sharecode,_xdate);
				
				if (rs_txr != null && rs_txr.next()) {
					Lr_TXR.fetchResult(rs_txr);
				}
				rs_txr.close();
				
				G_msg = "Program running Recalculate Customer OutStanding.";
				log(G_msg);
				_havecust1 	= G_zero;
				 _havecust = sbxp210.post_custmxr(conn,refconn,Lr_TXR,_bfxdate,"1");
				
				// Adjustments cover days strictly after the x date and before both the post date
				// and the close date. For example, with x date D, post date D+3 and close date
				// D+10, days D+1 and D+2 are processed. After the loop, `_havecust1` holds the
				// value for the last day processed, or zero when no day qualified.
				Date _tmpdate = dblib.getDimTime(refconn,Lr_TXR.getXdate(),1);
				
				while (fsutil.lt(_tmpdate,getPostdate()) && fsutil.gt(_tmpdate,Lr_TXR.getXdate()) && fsutil.lt(_tmpdate,Lr_TXR.getClosedate())) {
					_havecust1 = sbxp210.calmxr_adjPT(conn,refconn,Lr_TXR,_tmpdate);
					_tmpdate = dblib.getDimTime(refconn,_tmpdate,1);
				}
				
				_havecust = _havecust.add(_havecust1);
				
				G_msg = "Program running Update Movment Transaction";
				log(G_msg);
				
				sbxp210.updatexrwith_movment(conn
											,refconn
											,Lr_TXR
											);
				
				G_msg = "Program running Recalculate ";
				log(G_msg);
				
				sbxp210.main_recalmxrd(conn
									  ,refconn
									  ,_sharecode
									  ,_xdate
									  );
			} else if (fsutil.eq(getPostflag(),"5")) {
				G_msg = "Program running XR Trade Transaction.";
				log(G_msg);
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				
				if (fsutil.eq(getCalxrflag(),"1")) {
					
					sbxp210.xrtrade_byscr(conn
										 ,refconn
										 ,_sharecode
										 ,_xdate
										 ,_seqno
										 ,getPostdate()
										 );
					// `_transtype2` is still null here unless an earlier share code in this loop
					// set it in the odd-lot branch below.
					sbxp230.main_genUCUPFile(conn
										 ,refconn
										 ,_sharecode
										 ,_xdate
										 ,getPostdate()
										 ,_seqno
										 ,_transtype2
										 ,"2"
										 );
				}
				
				if (fsutil.eq(getBfxdateflag(),"1")) {
					
					_transtype2 = sbxp210.xroddlot_byscr(conn
										 ,refconn
										 ,_sharecode
										 ,_xdate
										 ,_seqno
										 ,getPostdate()
										 );
					sbxp230.main_genUCUPFile(conn
										 ,refconn
										 ,_sharecode
										 ,_xdate
										 ,getPostdate()
										 ,_seqno
										 ,_transtype2
										 ,"1"
										 );
				 }
				// `G_msg` is not reassigned inside this branch, so the start message is logged a
				// second time.
				log(G_msg);
			}
		}
		rs_tst.close();
	}
	
	/**
	 * Missing post, x and confirm dates default to `PS.KNDATE`. The helpers are built before
	 * dispatch because both `mainpost` methods use them. A postflag outside 0 to 5 runs no posting
	 * step but still logs the end. The user id and branch parameters are only logged; the helpers
	 * take `getUserid()` and `getUserbranch()`. The method returns 1 whenever no exception is
	 * thrown.
	 */
	public int post(Connection 	conn,
					Connection 	refconn,
					String		userid,
					String		userbranch
				   ) throws Exception {
		log("Post with user id [" + userid + "]" + "  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp()  + "]");
		int rowinsert = 0;
	
		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}
		if (getXdate() == null) {
			setXdate(PS.KNDATE);
		}
		
		if (getConfdate()== null) {
			setConfdate(PS.KNDATE);
		}
	
		setSubPost(conn,
	 			   refconn 
				  );
	
		prepareTCC2(conn);
	
		if (butil.isInset(getPostflag(),"0,1")) {
			mainpost1(conn,
					  refconn
					 );
		} else if (butil.isInset(getPostflag(),"2,3,4,5")) {
			mainpost2(conn,
					  refconn
					 );
		}
	
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		rowinsert = rowinsert + 1;
		return rowinsert;
	}
	
	public void setBfxdateflag(String _bfxdateflag) {
		setProperty("bfxdateflag",_bfxdateflag);
	}
	public void setCalxrflag(String _calxrflag) {
		setProperty("calxrflag",_calxrflag);
	}
	/**
	 * Date setters put the `Date` directly into the property map, where `getDateProperty` reads
	 * it. The `String` overloads parse the text with `butil.parseSQLDate` first.
	 */
	public void setConfdate(Date _confdate) {
		getProperties().put("confdate",_confdate);
	}
	public void setConfdate(String _confdate) {
		setConfdate(butil.parseSQLDate(_confdate));
	}
	public void setEodflag(String _eodflag) {
		setProperty("eodflag",_eodflag);
	}
	public void setPaydate(Date _paydate) {
		getProperties().put("paydate",_paydate);
	}
	public void setPaydate(String _paydate) {
		setPaydate(butil.parseSQLDate(_paydate));
	}
	public void setSeqno(String _seqno) {
		setProperty("seqno",_seqno);
	}
	public void setSharecode(String _sharecode) {
		setProperty("sharecode",_sharecode);
	}
	
	/**
	 * Builds fresh helpers on every call and copies this poster's settings into them, all before
	 * `initial` is called. `sbxp210` receives the program name, the flags, the post date and the
	 * user. `sbxp230` receives only the program name and the user, and its `initial` takes no
	 * reference connection.
	 */
	public void setSubPost(Connection 	conn,
						   Connection 	refconn
						  ) throws Exception {
		
		sbxp210	= new SBXP210S1(getGlobal());
		sbxp210.obtain(this);
		
		sbxp210.setProgname(getProgram());
		sbxp210.setPostflag(getPostflag());
		sbxp210.setBfxdateflag(getBfxdateflag());
		sbxp210.setCalxrflag(getCalxrflag());
		sbxp210.setPostdate(getPostdate());
		sbxp210.setUserid(getUserid());
		sbxp210.setUserbranch(getUserbranch());
		sbxp210.initial(conn,
						refconn,
						PS
					   );
		
		sbxp230 = new SBXP230(getGlobal());
		sbxp230.obtain(this);
		
		sbxp230.setProgname(getProgram());
		sbxp230.setUserid(getUserid());
		sbxp230.setUserbranch(getUserbranch());
		
		sbxp230.initial(conn,PS);
	}
	
	public void setXdate(Date _xdate) {
		getProperties().put("xdate",_xdate);
	}
	public void setXdate(String _xdate) {
		setXdate(butil.parseSQLDate(_xdate));
	}
	public void setXrtradeflag(String _xrtradeflag) {
		setProperty("xrtradeflag",_xrtradeflag);
	}
}
