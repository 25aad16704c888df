/*
 * Recomputes credit-balance margin status for a range of accounts on a posting date. post() fills
 * in defaults for date, flag and account range, then hands off to mainpost_CreditBalance. That
 * method drives an SBTP017S2 instance through fixed stages: optimize, clear old rows, find cash,
 * market value, ARAP and PN, then per-account status and interest, and finally insert tmg rows.
 * initial() must run first, because it sets PS, rebuilds slib and loads the configuration fields
 * that the price and rate helpers read. Each of those helpers caches its last key and result in
 * instance fields.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPost;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBTP017S1 extends SBAPostUnit {
	private StockLibrary slib = new StockLibrary();
	private SharecodeContent share = null;

	/**
	 * Comma-separated share types checked with isInset in get_bidprice2; a share of these types
	 * whose maturity is under 365 days away prices at zero.
	 */
	private String G_Warrent = "V,W,X,Y";

	/**
	 * Filled by prepareTCC2, defaulting to "1" when blank. G_USEBIDPRICE "1" makes get_bidprice
	 * prefer a positive bid price; G_CALJMIMETHOD "2" selects post_sumloanint per account, and any
	 * other value selects post_cal_IN.
	 */
	private String G_USEBIDPRICE = null;
	private String G_CALJMIMETHOD = null;
	/**
	 * Configuration flags set by prepareTCC2, with defaults 1, 9, 9 and 1 in declaration order;
	 * post() passes them on to mainpost_CreditBalance.
	 */
	int Gr_MargRateFlag = 0;
	int Gr_MargCallPN = 0;
	int Gr_MargForceSell = 0;
	int Gr_CBEEFlag = 0;

	/**
	 * One-entry cache for get_closeprice, keyed by share code and date.
	 */
	BigDecimal G_closeprice = null;
	String G_sharecode = null;
	Date G_closedate = null;

	/**
	 * One-entry cache for get_bidprice, keyed by share code and date.
	 */
	BigDecimal G_bidprice = null;
	String G_bidshare = null;
	Date G_biddate = null;

	/**
	 * One-entry cache for get_bidprice2, keyed by share code and date.
	 */
	BigDecimal G_bidprice2 = null;
	String G_bidshare2 = null;
	Date G_biddate2 = null;

	/**
	 * One-entry cache for find_CB_MMrate, keyed by account, customer, date and margin rate flag;
	 * it is written only on success.
	 */
	TMLContent G_tmlcontent = null;
	String G_tmlcustacct = null;
	String G_tmlcustcode = null;
	Date G_tmldate = null;
	String G_tmlmargflag = null;
	
	/**
	 * <b>Constructor.</b>
	 */
	public SBTP017S1() {
		// Builds the unit with no global bean.
		this(null);
	}
	/**
	 * Fixes the unit name, sections and program code that the SBAPostUnit base works with.
	 */
	public SBTP017S1(GlobalBean global) {
		super("SBTP017S1");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP017");
		setGlobalBean(global);
	}

	/**
	 * With arguments, posts without a connection pool and exits 0; with none, prints usage. Any
	 * failure prints its stack trace and exits 1, and an SQLException also prints its vendor error
	 * code.
	 */
	public static void main(String args[]) {
		try {
			if (args.length > 0) {
				SBTP017S1 poster = new SBTP017S1();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} //
			else {
				usage();
			} //
		} // try
		catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} // catch
		catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		} // catch
		System.exit(0);
	} // main

	public static void usage() {
		usage(SBTP017S1.class);
		usageInfo();
	} // usage

	/**
	 * Adds the two account-range options to the base usage text.
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
		System.out.println("\t-fromaccount\tFrom Account");
		System.out.println("\t-toaccount\tTo Account");
	} // usageInfo

	
	/**
	 * Returns the close price from the newest tsp row dated on or before _pdate, or ZERO when no
	 * row matches. A SQL NULL close price comes back as null, which get_closeprice turns into
	 * ZERO.
	 */
	private BigDecimal C_ClosePrice(Connection conn, String _sharecode, Date _pdate) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_closeprice,s_closedate ");
		knsql.append("from tsp ");
		knsql.append(" where s_sharecode  = ?s_sharecode ");
		knsql.append("   and s_closedate <= ?s_closedate ");
		knsql.append(" order by s_closedate desc ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_closedate", _pdate);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_closeprice");
		} // if
		rs.close();
		return result;
	} // C_ClosePrice

	/**
	 * Reads the close price from the table that getTableName resolves for "share_table", with no
	 * date filter, taking the first row or ZERO.
	 */
	private BigDecimal C_ClosePrice_TST(Connection conn, String _sharecode) throws Exception {
		String tabname = getTableName(conn, "share_table");
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_closeprice,s_closedate ");
		knsql.append("from " + tabname + " ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		
		knsql.setParameter("s_sharecode", _sharecode);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_closeprice");
		} // if
		rs.close();
		return result;
	} // C_ClosePrice_TST

	/**
	 * Counts tnt notices of type C or SP for the share whose window covers the given dates. The
	 * caller owns and must close the result set.
	 */
	private ResultSet C_IsSPshare(Connection conn, String _sharecode, Date _effdate, Date _enddate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(*) num from tnt ");
		knsql.append(" where s_noticetype in ('C','SP')  ");
		knsql.append(" and s_sharecode = ?sharecode ");
		knsql.append(" and (s_effdate <= ?effdate and s_enddate >= ?enddate) ");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("effdate", _effdate);
		knsql.setParameter("enddate", _enddate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Lists TML rows for the account effective on or before the date, newest first, so the first
	 * row is the rate in force.
	 */
	private ResultSet C_SelMMrate(Connection conn, String _custacct, Date _effdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from tml ");
		knsql.append(" where s_custacct = ?custacct ");
		knsql.append(" and s_effdate <= ?effdate ");
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("effdate", _effdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns the share's maturity contract date rows from tnst; the caller closes the result set.
	 */
	private ResultSet C_SelTNST(Connection conn, String _sharecode) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_maturitycontrdate from tnst ");
		knsql.append(" where s_sharecode = ?sharecode ");
		knsql.setParameter("sharecode", _sharecode);
		return knsql.executeQuery(conn);
	}

	/**
	 * Lists tsp prices on or before the date, newest first; get_bidprice reads only the first row.
	 */
	private ResultSet C_SelTSP(Connection conn, String _sharecode, Date _closedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_closedate,s_bidprice,s_closeprice from tsp ");
		knsql.append(" where s_sharecode = ?sharecode ");
		knsql.append(" and s_closedate <= ?closedate ");
		knsql.append(" order by s_closedate desc ");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("closedate", _closedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs on refconn only, not conn. It selects accounts in the range with custacct '6' that are
	 * still open, or that close after the date.
	 */
	ResultSet C_SelTCA(Connection conn, Connection refconn, String _fromaccount, String _toaccount, Date _closedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append(" select a.s_custacct,a.s_custcode,a.s_account ");
		knsql.append(" from tacc a ");
		knsql.append(" where a.s_account between ?fromaccount and ?toaccount ");
		knsql.append(" and a.s_custacct  = '6' ");
		knsql.append(" and (a.s_closedate > ?closedate or a.s_closedate is null) ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.setParameter("closedate", _closedate);
		return knsql.executeQuery(refconn);
	}

	/**
	 * Returns the account's status rows with status 'N', one per exchange market, each carrying
	 * its approved credit line.
	 */
	ResultSet C_SelTCAS(Connection conn, Connection refconn, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_appcreditline,s_xchgmkt ");
		knsql.append("  from taccstatus ");
		knsql.append(" where s_custacct   = ?custacct ");
		knsql.append("   and s_custcode   = ?custcode ");
		knsql.append("   and s_acctstatus = 'N' ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		return knsql.executeQuery(refconn);
	}

	/**
	 * Clears tmg rows for the posting date, the account range and custacct '6', so post_insert_tmg
	 * can write them again.
	 */
	void Ex_DelTMG(Connection conn, Date _postdate, String _fromaccount, String _toaccount) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from tmg where s_postdate = ?postdate ");
		knsql.append("and s_account between ?fromaccount and ?toaccount ");
		knsql.append("and s_custacct='6' ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.setParameter("postdate", _postdate);
		knsql.executeUpdate(conn);
	}

	/**
	 * Selects ttmg rows for one account, customer and exchange market; the caller owns and must
	 * close the result set.
	 */
	protected ResultSet C_SelTTMG(Connection conn, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from ttmg ");
		knsql.append(" where s_custacct = ?custacct ");
		knsql.append(" and s_custcode = ?custcode ");
		knsql.append(" and s_xchgmkt = ?xchgmkt ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("xchgmkt", _xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Process
	 */
	protected int post(Connection conn,Connection refconn, PostDataInterface data, String userid, String userbranch) throws Exception{
		// initial process
		initial(conn,PS);
		// check parameter
		if (getPostdate() == null) {
			// Missing parameters fall back to the system date PS.KNDATE, flag "1" and the full
			// account range "0000000" to "9999999".
			setPostdate(PS.KNDATE);
		} // if
		if (getPostflag()==null){
				setPostflag("1");
		}//if
		if (getFromaccount() == null) {
			setFromaccount("0000000");
		} // if
		if (getToaccount() == null) {
			setToaccount("9999999");
		} // if
		// A non-null data entry narrows the run to the single account given by its key, overriding
		// any range.
		if (data != null) {
			setFromaccount(data.getKeyable());
			setToaccount(data.getKeyable());
		} // if
		if (getFromaccount() == null) {
		} else {
			if (getToaccount() == null) {
			} else {
				// ************************************************************
				//		Main process
				// ************************************************************
				// post for each account
				log("Post account " + getFromaccount() + " - " + getToaccount());
				log("Program running in Step. Post Credit Balance Status ");

				long st1 = System.currentTimeMillis();
				
				// The postflag value is passed as the last argument, _loanintyesterday, which
				// reaches post_cal_IN.
				mainpost_CreditBalance(conn,refconn, getPostdate(), getFromaccount(), getToaccount(), Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag,getPostflag());
				long st2 = System.currentTimeMillis();
				Trace.info(this,"SBTP017 Process Credit Balance response time " + (st2 - st1) + " msec.");
				log("End for Process.");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
			} // if
		} // if
		return 0;
	}
	
	@Override
	public String fetchVersion() {
		// Appends this class's entry to the version text of the parent.
		return super.fetchVersion() + SBTP017S1.class + "=$Revision: FS-20131218-103040 $\n";
	} // fetchVersion
	
	/**
	 * The result is cached for the last account, customer, date and margin rate flag, so repeated
	 * calls for the same key skip the query and the six rate lookups. Throws when TML has no rate
	 * effective on or before the date.
	 */
	public TMLContent find_CB_MMrate(Connection conn, String _custacct, String _custcode, Date _pdate, String Gr_MargRateFlag ) throws Exception {
		// A full key match returns the cached content without querying. The String parameter
		// Gr_MargRateFlag shadows the int field of the same name.
		if (fsutil.eq(G_tmlcustacct, _custacct) && fsutil.eq(G_tmlcustcode, _custcode) && fsutil.eq(G_tmldate, _pdate) && fsutil.eq(G_tmlmargflag, Gr_MargRateFlag)) {
			return G_tmlcontent;
		} // if
		TMLContent Lr_TML = new TMLContent();
		Lr_TML.init(getGlobal());
		ResultSet rs_tml = C_SelMMrate(conn, _custacct, _pdate);
		try {
		if (rs_tml.next()) {
			log("aaaaa=============================comp initialrate================"+rs_tml.getString("s_comp_initialrate"));
			log("========================= Gr_MargRateFlag =======================================" + Gr_MargRateFlag);
			Lr_TML.fetchResult(rs_tml);
			log("========================= Lr_TML.getCompinitialrate() =======================================" + Lr_TML.getCompinitialrate());
			// Rate kinds "1" to "6" adjust each TML rate through findCBMarginRate. The first three
			// results are stored via intValue, which drops any fraction (35.7 becomes 35); the
			// last three stay BigDecimal.
			Lr_TML.setCompinitialrate(slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompinitialrate()), _pdate, "1", Gr_MargRateFlag).intValue());
			log("aaaaa=============================after calculate comp initialrate================"+Lr_TML.getCompinitialrate());
			Lr_TML.setCompcallrate(slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompcallrate()), _pdate, "2", Gr_MargRateFlag).intValue());
			Lr_TML.setCompforcesellrate(slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompforcesellrate()), _pdate, "3", Gr_MargRateFlag).intValue());
			Lr_TML.setCompsinitialrate(slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompsinitialrate(), _pdate, "4", Gr_MargRateFlag));
			Lr_TML.setCompscallrate(slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompscallrate(), _pdate, "5", Gr_MargRateFlag));
			Lr_TML.setCompsforcerate(slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompsforcerate(), _pdate, "6", Gr_MargRateFlag));
			// The cache is updated only after all six lookups succeed, so a thrown exception
			// leaves the previous entry in place.
			G_tmlcustacct = _custacct;
			G_tmlcustcode = _custcode;
			G_tmldate = _pdate;
			G_tmlmargflag = Gr_MargRateFlag;
			G_tmlcontent = Lr_TML;
			return Lr_TML;
		}else {
			
			throw new Exception("** Error ** Not Found Maintenance Margin Rate in TML");
		} // if
		} finally {
			// Closes the result set both on the normal return and when the missing-rate exception
			// is thrown.
			close(rs_tml);
		}
	}
	
	/**
	 * Reads the newest tsp row on or before the date; if there is none, both bid and close are
	 * zero.
	 */
	public BigDecimal get_bidprice(Connection conn, String _sharecode, Date _pdate) throws Exception {
		if (fsutil.eq(G_bidshare, _sharecode) && fsutil.eq(G_biddate, _pdate)) {
			return G_bidprice;
		} // if
		BigDecimal bidprice = BigDecimal.ZERO;
		BigDecimal closeprice = BigDecimal.ZERO;
		ResultSet rs = C_SelTSP(conn, _sharecode, _pdate);
		if (rs.next()) {
			bidprice = rs.getBigDecimal("s_bidprice");
			closeprice = rs.getBigDecimal("s_closeprice");
		} else {
			bidprice = BigDecimal.ZERO;
			closeprice = BigDecimal.ZERO;
		}
		rs.close();
		// The cache key is recorded before the price is chosen; every path below sets G_bidprice
		// to match it.
		G_bidshare = _sharecode;
		G_biddate = _pdate;
		log("==================>G_USEBIDPRICE : "+G_USEBIDPRICE);
		// With USEBIDPRICE "1", bid 12.4 and close 12.5 return 12.4; bid 0 or null with close 12.5
		// returns 12.5. Any other setting always returns the close price.
		if (G_USEBIDPRICE.equals("1")) {
			if (bidprice != null && bidprice.compareTo(BigDecimal.ZERO) > 0) {
				G_bidprice = bidprice;
				return G_bidprice;
			} // if
			else {
				G_bidprice = closeprice;
				return G_bidprice;
			} // if
		} // if
		else {
			G_bidprice = closeprice;
			return G_bidprice;
		} // if
	}

	/**
	 * Returns zero for shares under a C or SP notice on the date, and for warrant-type shares
	 * whose remaining days are under 365; otherwise it uses get_bidprice.
	 */
	public BigDecimal get_bidprice2(Connection conn, String _sharecode, Date _pdate) throws Exception {
		if (fsutil.eq(G_bidshare2, _sharecode) && fsutil.eq(G_biddate2, _pdate)) {
			return G_bidprice2;
		} // if
		BigDecimal bidprice = BigDecimal.ZERO;
		ResultSet rs = C_IsSPshare(conn, _sharecode, _pdate, _pdate);
		try {
			G_bidshare2 = _sharecode;
			G_biddate2 = _pdate;
			// If the count query returns no row, the method caches and returns ZERO.
			if (rs.next()) {
				int count_SP = rs.getInt("num");
				if (count_SP > 0) {
					G_bidprice2 = BigDecimal.ZERO;
					return G_bidprice2;
				} // if

				share = slib.getSharecodeInfo(conn, _sharecode);
				String sharetype = share.getSharetype();
				// The maturity check runs only for types listed in G_Warrent and only when tnst
				// gives a maturity date.
				if (butil.isInset(G_Warrent, sharetype)) {
					Date maturitydate = null;
					ResultSet rs_tnst = C_SelTNST(conn, _sharecode);
					if (rs_tnst.next()) {
						maturitydate = rs_tnst.getDate("s_maturitycontrdate");
					} // if
					rs_tnst.close();
					if (!(maturitydate == null)) {
						int remainday = butil.getBankDay(maturitydate, _pdate, false);
						if (remainday < 365) {
							G_bidprice2 = BigDecimal.ZERO;
							return G_bidprice2;
						} // if
					} // if
				} // if

				String _board = slib.getSharecodeInfo(conn, _sharecode).getBoard();
				// When the board is not "L", the share code is set to null, so get_bidprice is
				// called, and caches, with a null share code.
				if (!(butil.isInset(_board, "L"))) {
					_sharecode = null;
				}
				bidprice = get_bidprice(conn, _sharecode, _pdate);
			} //
		} //
		catch (Exception ex) {
			// Clearing the cached share code on failure makes the next call recompute rather than
			// return a stale G_bidprice2.
			G_bidshare2 = null;
			throw ex;
		} //
		finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
		} //
		// Reached only when no early zero return happened.
		G_bidprice2 = bidprice;
		return bidprice;
	}

	public BigDecimal get_closeprice(Connection conn, String _sharecode, Date _pdate) throws Exception {
		if (fsutil.eq(G_sharecode, _sharecode) && fsutil.eq(G_closedate, _pdate)) {
			return G_closeprice;
		} // if
		// Dates before PS.KNDATE read history from tsp; the system date or later reads the current
		// share table instead.
		if (fsutil.lt(_pdate, PS.KNDATE)) {
			G_closeprice = C_ClosePrice(conn, _sharecode, _pdate);
		} else {
			G_closeprice = C_ClosePrice_TST(conn, _sharecode);
		} // if
		// A null price from either query is stored as ZERO, so callers never receive null.
		if (G_closeprice == null) {
			G_closeprice = BigDecimal.ZERO;
		} // if
		G_sharecode = _sharecode;
		G_closedate = _pdate;
		return G_closeprice;
	} // get_closeprice

	/**
	 * Account range values live in the unit's properties, so command-line options and the setters
	 * share one store.
	 */
	public String getFromaccount() {
		return getProperty("fromaccount");
	} // getFromaccount

	public String getToaccount() {
		return getProperty("toaccount");
	} // getToaccount

	/**
	 * Sets PS, rebuilds slib with the global bean and loads configuration. It must precede the
	 * price and rate helpers, since get_bidprice and prepareTCC2 depend on what it sets.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		slib = new StockLibrary(getGlobal());
		prepareTCC2(conn);
	} // initial

	public void mainpost_CreditBalance(Connection conn,Connection refconn,Date _pdate, String _fromaccount, String _toaccount, 
			                int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag, String _loanintyesterday) throws Exception {
		// The int parameters shadow the fields of the same names; this method uses only the values
		// passed in.
		final SBTP017S2 sbtp017_2;
		
		Trace.info(this, "****** Program Running In Step Delete Old Data ******" );
		sbtp017_2 = new SBTP017S2(getGlobal());
		// The helper takes state from this unit through obtain() and needs initial() before any
		// stage runs.
		sbtp017_2.obtain(this);
		sbtp017_2.initial(conn, PS);
		long st1 = System.currentTimeMillis();
		sbtp017_2.optimize(conn,refconn,getTransient(),getUserid(),getUserbranch());
		long st2 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.optimize response time " + (st2 - st1) + " msec.");
	
		log("postdate = " + getPostdate());
	
		// tmg is cleared by date, range and custacct '6', while ttmg is cleared by account range
		// alone, regardless of date.
		Ex_DelTMG(conn, _pdate, _fromaccount, _toaccount);
		KnSQL knsql = new KnSQL(this);
		knsql.append(" delete from ttmg where s_account between ?fromaccount and ?toaccount ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.executeUpdate(conn);
		
		Trace.info(this, "****** Program Running In Step Find Cash ******");
		// Stage order is fixed, and each stage logs the time elapsed since the previous one,
		// together with the record count the helper keeps.
		sbtp017_2.post_find_cash(conn, _pdate, _fromaccount, _toaccount, Gr_CBEEFlag);
		long st3 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec. " + sbtp017_2.find_cash_records + " records.");

		Trace.info(this,"****** Program Running In Step Find Mktval ******");
		sbtp017_2.post_find_mktval(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell);
		long st4 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec. " + sbtp017_2.find_mktval_records + " records.");

		Trace.info(this,"****** Program Running In Step Find ARAP ******");
		sbtp017_2.find_arap(conn, _pdate, _fromaccount, _toaccount);
		long st5 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.find_arap response time " + (st5 - st4) + " msec. " + sbtp017_2.find_arap_records + " records.");

		Trace.info(this,"****** Program Running In Step Find PN Amount ******");
		sbtp017_2.post_find_pn(conn, _pdate, _fromaccount, _toaccount);
		long st6 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec. " + sbtp017_2.find_pn_records + " records.");
		String custacct = null;
		String custcode = null;
		String account = null;
		int records = 0;
		int tcas_records = 0;
		
		// For each account, every active status row gets post_cal_status, followed by one interest
		// step per account; a null credit line makes the BigDecimal constructor throw.
		ResultSet rs = C_SelTCA(conn, refconn, _fromaccount, _toaccount, _pdate);
		try {
		while (rs.next()) {
			records++;
			custacct = rs.getString("s_custacct");
			custcode = rs.getString("s_custcode");
			account = rs.getString("s_account");
			st1 = System.currentTimeMillis();
			ResultSet rs_tcas = C_SelTCAS(conn,refconn, custacct, custcode);
			try {
			while (rs_tcas.next()) {
				tcas_records++;
				st3 = System.currentTimeMillis();
				sbtp017_2.post_cal_status(conn, custacct, custcode, account, new BigDecimal(rs_tcas.getString("s_appcreditline")), rs_tcas.getString("s_xchgmkt"),
						_pdate, Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag);
				st4 = System.currentTimeMillis();
				Trace.info(this,"SBTP017 sbtp017_2.post_cal_status response time " + (st4 - st3) + " msec.");
			}
			} finally {
				// Inner and outer result sets are closed in finally blocks, so a failing account
				// does not leak a cursor.
				rs_tcas.close();
			}

			st2 = System.currentTimeMillis();
			Trace.info(this,"SBTP017 C_SelTCAS response time " + (st2 - st1) + " msec.");
			// An unset G_CALJMIMETHOD here throws a NullPointerException, which is why initial()
			// must have run first.
			if (G_CALJMIMETHOD.equals("2")) {				
				st1 = System.currentTimeMillis();
				sbtp017_2.post_sumloanint(conn, account);
				st2 = System.currentTimeMillis();
				Trace.info(this,"SBTP017 sbtp017_2.post_sumloanint response time " + (st2 - st1) + " msec.");
			} else {				
				st1 = System.currentTimeMillis();
				sbtp017_2.post_cal_IN(conn,_pdate, custacct, custcode, account, _loanintyesterday);
				st2 = System.currentTimeMillis();
				Trace.info(this,"SBTP017 sbtp017_2.post_cal_IN response time " + (st2 - st1) + " msec.");
			}
		}
		} finally {
			close(rs);
		}
		long st7 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 C_SelTCA response time " + (st7 - st6) + " msec. " + records + " records. tcas " + tcas_records + " records.");  

		Trace.info(this,"sbtp017_2.find_cash_records = " + sbtp017_2.find_cash_records + ", find_mktval_records = " + sbtp017_2.find_mktval_records + ", find_arap_records = " + 
			sbtp017_2.find_arap_records + ", find_pn_records = " + sbtp017_2.find_pn_records);

		// tmg rows are inserted once, after every account in the range has been processed.
		sbtp017_2.post_insert_tmg(conn, _pdate, _fromaccount, _toaccount);

		long st8 = System.currentTimeMillis();
		Trace.info(this,"SBTP017 sbtp017_2.post_insert_tmg response time " + (st8 - st7) + " msec.");
	} // mainpost_CreditBalance
			    

		
	/**
	 * Each value is read for group "CB" on PS.KNDATE; a null or empty value uses the default.
	 * Non-numeric values for the int flags make Integer.parseInt throw NumberFormatException.
	 */
	public void prepareTCC2(Connection conn) {
		G_USEBIDPRICE = dblib.getTCC2String(conn,"USEBIDPRICE","CB",PS.KNDATE);
		if (G_USEBIDPRICE == null || fsutil.eq(G_USEBIDPRICE, "")){
			G_USEBIDPRICE = "1";
		} //
		G_CALJMIMETHOD = dblib.getTCC2String(conn,"CALJMIMETHOD","CB",PS.KNDATE);
		if (G_CALJMIMETHOD == null || fsutil.eq(G_CALJMIMETHOD, "")){
			G_CALJMIMETHOD = "1";
		} //
		String tmp = dblib.getTCC2String(conn,"CBMARGRATEFLAGE","CB",PS.KNDATE);
		if (tmp!=null && !fsutil.eq(tmp, "")){
			Gr_MargRateFlag = Integer.parseInt(tmp);
		}else {
			Gr_MargRateFlag = 1;
		} // if
		tmp = dblib.getTCC2String(conn,"CBMARGCALLPN","CB",PS.KNDATE); 
		if (tmp!=null && !fsutil.eq(tmp, "")){
			Gr_MargCallPN = Integer.parseInt(tmp);
		}else {
			Gr_MargCallPN = 9;
		} // if
		tmp = dblib.getTCC2String(conn,"CBMARGFORCESELL","CB",PS.KNDATE); 
		if (tmp!=null && !fsutil.eq(tmp, "")){
			Gr_MargForceSell = Integer.parseInt(tmp);	 
		}else {
			Gr_MargForceSell = 9;
		} // if
		tmp = dblib.getTCC2String(conn,"CBEEFLAG","CB",PS.KNDATE);
		if (tmp!=null && !fsutil.eq(tmp, "")){
			Gr_CBEEFlag = Integer.parseInt(tmp);
		}else{
			Gr_CBEEFlag = 1;
		} // if 
		log("===========================Gr_MargRateFlag ==============>"+Gr_MargRateFlag);
		log("===========================Gr_MargCallPN ==============>"+Gr_MargCallPN);
		log("===========================Gr_MargForceSell ==============>"+Gr_MargForceSell);
		log("===========================Gr_CBEEFlag ==============>"+Gr_CBEEFlag);
	} // prepareTCC2

	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	} // setFromaccount

	/**
	 * Stores the flag in properties under "postflag", the same store used for the account range.
	 */
	@Override
	public void setPostflag(String _postflag) {
		setProperty("postflag",_postflag);
	}//
	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	} // setToaccount
} //
