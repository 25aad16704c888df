/*
 * Posts credit-balance margin status for a range of customer accounts as a batch job. initial
 * reads configuration flags and creates a shared SBTP017S2 helper, optimize loads open accounts
 * from tacc (or a saved failure file) into the data chunk, and post hands the range to
 * mainpost_CreditBalance. That method clears old tmg and ttmg rows, runs the helper's cash, market
 * value, ARAP, PN and credit-balance steps per account, then calls post_insert_tmg for each
 * account that did not fail. Price and margin-rate lookups cache their last key and result in
 * instance fields, so a repeat call for the same share or customer and date skips the query.
 */
package com.fs.sba.sub;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.post.JMultiPost;
import com.fs.dev.post.PostDataInterface;
import com.fs.dev.post.PostEvent;
import com.fs.dev.post.PostListener;
import com.fs.dev.post.PostThread;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.SBTP017S2;
import com.fs.sba.struct.TACC;
import com.fs.sba.template.JMultiPoster;
import com.fs.sba.template.SBAPost;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Most state lives in instance fields shared by every post thread, which is why the timing totals
 * and post_credit_balance are synchronized on this instance.
 */
public class SBTT017S9 extends SBAPostUnit {

	/**
	 * Replaced in initial by a StockLibrary bound to the global bean; supplies share info and CB
	 * margin rates.
	 */
	private StockLibrary slib = new StockLibrary();

	/**
	 * Last share info fetched by get_bidprice2; overwritten on each call that is not a cache hit.
	 */
	private SharecodeContent share = null;

	/**
	 * Comma-separated share types for which get_bidprice2 checks the maturity date in tnst.
	 */
	private String G_Warrent = "V,W,X,Y";

	/**
	 * Set by prepareTCC2, defaulting to "1"; with "1" get_bidprice prefers a positive bid price
	 * over the close price.
	 */
	private String G_USEBIDPRICE = null;

	/**
	 * Set by prepareTCC2, defaulting to "1"; "2" makes post_credit_balance call post_sumloanint
	 * instead of post_cal_IN.
	 */
	private String G_CALJMIMETHOD = null;

	/**
	 * These four flags come from prepareTCC2 and post passes them unchanged into every SBTP017S2
	 * step.
	 */
	int Gr_MargRateFlag = 0;

	int Gr_MargCallPN = 0;

	int Gr_MargForceSell = 0;

	int Gr_CBEEFlag = 0;

	/**
	 * Cache for get_closeprice: the last price together with the share code and date it belongs
	 * to; a call with the same pair returns it without a query.
	 */
	BigDecimal G_closeprice = null;

	String G_sharecode = null;

	Date G_closedate = null;

	/**
	 * Cache for get_bidprice, keyed by G_bidshare and G_biddate.
	 */
	BigDecimal G_bidprice = null;

	String G_bidshare = null;

	Date G_biddate = null;

	/**
	 * Cache for get_bidprice2, kept apart so its notice and maturity checks do not disturb the
	 * plain bid-price cache.
	 */
	BigDecimal G_bidprice2 = null;

	String G_bidshare2 = null;

	Date G_biddate2 = null;

	/**
	 * Cache for find_CB_MMrate, keyed by customer account, customer code and date; set only after
	 * a tml row was found and all six rates were replaced.
	 */
	TMLContent G_tmlcontent = null;

	String G_tmlcustacct = null;

	String G_tmlcustcode = null;

	Date G_tmldate = null;

	/**
	 * Shared helper created in initial; the post listeners and mainpost_CreditBalance all call
	 * through this one instance.
	 */
	SBTP017S2 sbtp017_2 = null;

	/**
	 * No-arg form used by main, leaving the global bean null.
	 */
	public SBTT017S9() {
		this(null);
	}

	public SBTT017S9(GlobalBean global) {
		// Sets the configuration sections and program id used by the SBAPost base, and turns
		// terminate-when-error off; processCreditBalanceStepByThread reads that flag to choose its
		// non-stop branch.
		super("SBTT017S1");

		setSection("SBAV");

		setCenterSection("REFERENCE");

		setGlobalSection(null);

		setProgram("SBTP017");

		// variable initialize
		setGlobalBean(global);

		setTerminateWhenError(false);
	}

	/**
	 * Command-line entry: with arguments it runs mainpost without a connection pool, and with none
	 * it prints usage. Exit status is 1 after any error, with the SQL error code printed for
	 * SQLException, and 0 otherwise.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBTT017S9 poster = new SBTT017S9();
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
		System.exit(0);
	}

	public static void usage() {
		usage(SBTT017S9.class);
		usageInfo();
	}

	/**
	 * Adds the account-range options to the base usage text; bounds left unset later default to
	 * "0000000" and "9999999".
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
		System.out.println("\t-fromaccount\tFrom Account");
		System.out.println("\t-toaccount\tTo Account");
	}

	/**
	 * Returns the newest s_closeprice from tsp dated on or before _pdate, since the descending
	 * sort puts that row first. Gives zero when no row matches.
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

		if (rs != null) {
			if (rs.next()) {
				result = rs.getBigDecimal("s_closeprice");
			}
		}

		rs.close();

		return result;
	}

	/**
	 * Reads the current close price from the table getTableName resolves for temp_share_table;
	 * there is no date filter, so the first matching row is used. Zero when nothing matches.
	 */
	private BigDecimal C_ClosePrice_TST(Connection conn, String _sharecode) throws Exception {

		String tabname = getTableName(conn, "temp_share_table");

		BigDecimal result = BigDecimal.ZERO;

		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_closeprice,s_closedate ");
		knsql.append("from " + tabname + " ");
		knsql.append(" where s_sharecode = ?s_sharecode ");

		knsql.setParameter("s_sharecode", _sharecode);

		ResultSet rs = knsql.executeQuery(conn);

		if (rs != null) {
			if (rs.next()) {
				result = rs.getBigDecimal("s_closeprice");
			}
		}

		rs.close();

		return result;
	}

	/**
	 * Counts C and SP notices in tnt whose period covers the dates: s_effdate on or before
	 * _effdate and s_enddate on or after _enddate. get_bidprice2 passes the same date twice, so a
	 * notice running from the 1st to the 10th matches a posting date of the 5th. The caller closes
	 * the result.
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
	 * All tml columns for the customer account, the newest effective date not after _effdate
	 * first, so find_CB_MMrate uses only the first row.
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
	 * Maturity date of the share from tnst; the caller reads the first row and closes the set.
	 */
	private ResultSet C_SelTNST(Connection conn, String _sharecode) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_maturitycontrdate from tnst ");
		knsql.append(" where s_sharecode = ?sharecode ");

		knsql.setParameter("sharecode", _sharecode);

		return knsql.executeQuery(conn);

	}

	/**
	 * Close date, bid price and close price from tsp, newest on or before _closedate first;
	 * get_bidprice reads only the first row.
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
	 * Fills the data chunk that processTask later walks, one TACC per account. A missing post date
	 * and missing bounds get defaults first, so the query parameters always have values.
	 */
	private void prepareData(Connection conn, Connection refconn) throws Exception {

		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}

		if (getFromaccount() == null) {
			setFromaccount("0000000");
		}

		if (getToaccount() == null) {
			setToaccount("9999999");
		}

		// clear all data
		getDataChunk().clear();

		// With no failure file the batch works on every open account in range; with one, only the
		// entries saved by an earlier run are loaded, so a rerun retries just those.
		String failfile = getFailfile();

		if (failfile == null || failfile.trim().length() <= 0) {

			int rows = 0;

			KnSQL knsql = new KnSQL(this);

			knsql.append(" select * ");
			knsql.append(" from tacc ");
			// Open accounts only: s_closedate after the posting date, or no close date at all. The
			// query runs on refconn, ordered by account.
			knsql.append(" where s_account between ?fromaccount and ?toaccount ");
			knsql.append(" and (s_closedate > ?closedate or s_closedate is null) ");
			knsql.append(" order by s_account ");

			knsql.setParameter("fromaccount", getFromaccount());
			knsql.setParameter("toaccount", getToaccount());
			knsql.setParameter("closedate", getPostdate());

			ResultSet rs = knsql.executeQuery(refconn);

			while (rs.next()) {

				TACC tacc = new TACC();
				tacc.fetchResult(rs);

				addPostData(tacc);

				rows++;
			}
			rs.close();

		} else {

			// The directory and file name are joined directly, so the failure path value has to
			// carry its own trailing separator.
			loadFailureTransactions(TACC.class, String.valueOf(getFailpath()) + getFailfile());

		}
	}

	/**
	 * Lists accounts in the range whose s_custacct is '6' and that are still open on _closedate.
	 * Equal bounds use an equality test instead of BETWEEN; the query runs on refconn.
	 */
	ResultSet C_SelTCA(Connection conn, Connection refconn, String _fromaccount, String _toaccount, Date _closedate)
			throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append(" select a.s_custacct,a.s_custcode,a.s_account ");
		knsql.append(" from tacc a ");

		if (_fromaccount.equals(_toaccount)) {
			knsql.append(" where a.s_account = ?fromaccount ");
		} else {
			knsql.append(" where a.s_account between ?fromaccount and ?toaccount ");
		}

		knsql.append(" and a.s_custacct  = '6' ");
		knsql.append(" and (a.s_closedate > ?closedate or a.s_closedate is null) ");

		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.setParameter("closedate", _closedate);

		return knsql.executeQuery(refconn);

	}

	/**
	 * Status rows with s_acctstatus 'N' for one customer account and code, giving the approved
	 * credit line and exchange market; post_credit_balance runs post_cal_status for every row
	 * returned.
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
	 * Removes tmg rows for the posting date in the account range, limited to s_custacct '6' like
	 * C_SelTCA, so the later post_insert_tmg call starts with no rows for that date and range.
	 */
	void Ex_DelTMG(Connection conn, Date _postdate, String _fromaccount, String _toaccount) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from tmg where s_postdate = ?postdate ");

		if (_fromaccount.equals(_toaccount)) {
			knsql.append(" and s_account = ?fromaccount ");
		} else {
			knsql.append(" and s_account between ?fromaccount and ?toaccount ");
		}

		knsql.append("and s_custacct='6' ");

		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);
		knsql.setParameter("postdate", _postdate);

		knsql.executeUpdate(conn);
	}

	/**
	 * Working ttmg rows for one customer account, code and exchange market.
	 */
	protected ResultSet C_SelTTMG(Connection conn, String _custacct, String _custcode, String _xchgmkt)
			throws Exception {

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

	@Override
	protected PostThread createPostThread(Class<? extends PostThread> clazz, JMultiPost poster, int index)
			throws Exception {

		// Each post thread gets its own SBTP017S2 handler, set up from this poster and sharing its
		// three connections and PS. The local variable hides the field, so the shared helper used
		// by the listeners is left as it is.
		PostThread pt = super.createPostThread(clazz, poster, index);

		SBTP017S2 sbtp017_2 = new SBTP017S2(getGlobal());

		sbtp017_2.obtain(this);
		sbtp017_2.setAlias(poster.getAlias());
		sbtp017_2.setConnection(getConnection());
		sbtp017_2.setCenterConnection(getCenterConnection());
		sbtp017_2.setGlobalConnection(getGlobalConnection());

		sbtp017_2.initial(getConnection(), PS);

		pt.setHandler(sbtp017_2);

		return pt;
	}

	/**
	 * Runs each step once over the whole account range in the calling thread, in the same order as
	 * the per-account paths, and logs each step's elapsed milliseconds. mainpost_CreditBalance
	 * uses it when both bounds are the same account.
	 */
	protected void postCreditBalance(final Connection conn, final Connection refconn, final Date _pdate,
			final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag, final int Gr_MargCallPN,
			final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday) throws Exception {
		long st2;
		long st3;
		long st4;
		long st5;
		long st6;
		long st7;

		st2 = System.currentTimeMillis();
		Trace.info(this, "****** Program Running In Step Find Cash ******");
		sbtp017_2.post_find_cash(conn, _pdate, _fromaccount, _toaccount, Gr_CBEEFlag);
		st3 = System.currentTimeMillis();
		Trace.info(this, "SBTP017 sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");
		Trace.info(this, "****** Program Running In Step Find Mktval ******");
		sbtp017_2.post_find_mktval(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN,
				Gr_MargForceSell);
		st4 = System.currentTimeMillis();
		Trace.info(this, "SBTP017 sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");
		Trace.info(this, "****** Program Running In Step Find ARAP ******");
		sbtp017_2.find_arap(conn, _pdate, _fromaccount, _toaccount);
		st5 = System.currentTimeMillis();
		Trace.info(this, "SBTP017 sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");
		Trace.info(this, "****** Program Running In Step Find PN Amount ******");
		sbtp017_2.post_find_pn(conn, _pdate, _fromaccount, _toaccount);
		st6 = System.currentTimeMillis();
		Trace.info(this, "SBTP017 sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");
		post_credit_balance(sbtp017_2, conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN,
				Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);
		st7 = System.currentTimeMillis();
		Trace.info(this, "SBTP017 post_credit_balance response time " + (st7 - st6) + " msec.");
	}

	/**
	 * Always delegates to the step-by-step path; the step-by-thread variants below take the same
	 * parameters and return the same kind of result.
	 */
	protected Collection<PostDataInterface> processCreditBalance(final Connection conn, final Connection refconn,
			final Date _pdate, final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag,
			final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday)
					throws Exception {

		return processCreditBalanceStepByStep(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag,
				Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

	}

	/**
	 * Summed milliseconds of the cash, market value, ARAP and PN steps over all accounts in one
	 * step-by-step run; reset at its start and added to under the poster's lock.
	 */
	long ts1 = 0;

	long ts2 = 0;

	long ts3 = 0;

	long ts4 = 0;

	/**
	 * Each account event runs all five steps for just that account, so when one step throws for an
	 * account, its later steps are skipped. Failed entries are saved, gathered into a sorted set,
	 * and their ttmg rows deleted; the set is returned so mainpost_CreditBalance skips those
	 * accounts when inserting tmg rows.
	 */
	protected Collection<PostDataInterface> processCreditBalanceStepByStep(final Connection conn,
			final Connection refconn, final Date _pdate, final String _fromaccount, final String _toaccount,
			final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag,
			final String _loanintyesterday) throws Exception {

		long st1 = System.currentTimeMillis();

		Trace.info(this, "****** Program Running In Step Process Credit Balance ******");

		PostThread[] pt;

		ts1 = 0;
		ts2 = 0;
		ts3 = 0;
		ts4 = 0;

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				// Each event carries one TACC, and its key is the account used as both range
				// bounds.
				account = e.getDataInterface().getKeyable();

				long st2 = System.currentTimeMillis();

				sbtp017_2.post_find_cash(conn, _pdate, account, account, Gr_CBEEFlag);

				long st3 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");

				// The listener may run on several post threads, so the shared totals are updated
				// under a lock on the poster.
				synchronized (SBTT017S9.this) { ts1 += (st3 - st2); }

				sbtp017_2.post_find_mktval(conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell);

				long st4 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");

				synchronized (SBTT017S9.this) { ts2 += (st4 - st3); }

				sbtp017_2.find_arap(conn, _pdate, account, account);

				long st5 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");

				synchronized (SBTT017S9.this) { ts3 += (st5 - st4); }

				sbtp017_2.post_find_pn(conn, _pdate, account, account);

				long st6 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");

				synchronized (SBTT017S9.this) { ts4 += (st6 - st5); }

				// post_credit_balance is synchronized on this poster, so this last step runs for
				// one account at a time even across threads.
				post_credit_balance(sbtp017_2, conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

			}
		});

		Trace.info(this, "SBTP017 sbtp017_2.post_find_cash summary response time " + (ts1) + " msec.");
		Trace.info(this, "SBTP017 sbtp017_2.post_find_mktval summary response time " + (ts2) + " msec.");
		Trace.info(this, "SBTP017 sbtp017_2.find_arap summary response time " + (ts3) + " msec.");
		Trace.info(this, "SBTP017 sbtp017_2.post_find_pn summary response time " + (ts4) + " msec.");

		// Writes out the failed entries so a later run can reload them through the failure file in
		// prepareData.
		saveFailureTransactions(pt);

		TreeSet<PostDataInterface> edataset = new TreeSet<PostDataInterface>();
		// The TreeSet keeps the failed entries ordered and drops duplicates by that ordering.
		restoreDataList(pt, edataset);

		deleteFailureAccounts(conn, edataset);

		long st2 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 Process Credit Balance response time " + (st2 - st1) + " msec.");

		return edataset;
	}

	/**
	 * Runs each step as a separate pass over all accounts, and the terminate-when-error flag picks
	 * which form. The stop-when-error form gathers no failures, so null is returned in that case.
	 */
	protected Collection<PostDataInterface> processCreditBalanceStepByThread(final Connection conn,
			final Connection refconn, final Date _pdate, final String _fromaccount, final String _toaccount,
			final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag,
			final String _loanintyesterday) throws Exception {

		Trace.info(this, "terminated when error = " + isTerminateWhenError());

		Collection<PostDataInterface> edataset = null;

		if (isTerminateWhenError()) {

			processCreditBalanceStepByThreadStopWhenError(conn, refconn, _pdate, _fromaccount, _toaccount,
					Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

		} else {

			edataset = processCreditBalanceStepByThreadWithNonStop(conn, refconn, _pdate, _fromaccount, _toaccount,
					Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

		}

		return edataset;

	}

	/**
	 * Runs the five steps as five processTask passes, each over every account.
	 */
	protected void processCreditBalanceStepByThreadStopWhenError(final Connection conn, final Connection refconn,
			final Date _pdate, final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag,
			final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday)
					throws Exception {

		long st2;
		long st3;
		long st4;
		long st5;
		long st6;
		long st7;

		// *********************************************** find_cash

		st2 = System.currentTimeMillis();

		Trace.info(this, "****** Program Running In Step Find Cash ******");

		// Copies the accounts before the first pass; each later pass re-adds them with addAll so
		// it sees the full list again.
		ArrayList<PostDataInterface> keepchunk = new ArrayList<PostDataInterface>();
		keepchunk.addAll(getDataChunk());

		// This one-argument processTask form returns nothing, so no failures are gathered here.
		processTask(new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_cash(conn, _pdate, account, account, Gr_CBEEFlag);

			}
		});

		st3 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");

		// ********************************************** find_mktval

		Trace.info(this, "****** Program Running In Step Find Mktval ******");

		addAll(keepchunk);

		processTask(new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_mktval(conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell);

			}
		});

		st4 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");

		// *********************************************** find arap

		Trace.info(this, "****** Program Running In Step Find ARAP ******");

		addAll(keepchunk);

		processTask(new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.find_arap(conn, _pdate, account, account);

			}
		});

		st5 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");

		// *********************************************** find pn amount

		Trace.info(this, "****** Program Running In Step Find PN Amount ******");

		addAll(keepchunk);

		processTask(new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_pn(conn, _pdate, account, account);

			}
		});

		st6 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");

		// *********************************************** Post Credit Balance

		addAll(keepchunk);

		processTask(new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				post_credit_balance(sbtp017_2, conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

			}
		});

		st7 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 post_credit_balance response time " + (st7 - st6) + " msec.");

	}

	/**
	 * Runs the same five passes, but merges each pass's failures into one set. Because every pass
	 * re-adds the full copy, an account that failed an early step is still sent through the later
	 * steps; it is left out only when tmg rows are inserted.
	 */
	protected Collection<PostDataInterface> processCreditBalanceStepByThreadWithNonStop(final Connection conn,
			final Connection refconn, final Date _pdate, final String _fromaccount, final String _toaccount,
			final int Gr_MargRateFlag, final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag,
			final String _loanintyesterday) throws Exception {

		long st2;
		long st3;
		long st4;
		long st5;
		long st6;
		long st7;

		// *********************************************** find_cash

		st2 = System.currentTimeMillis();

		Trace.info(this, "****** Program Running In Step Find Cash ******");

		PostThread[] pt;

		TreeSet<PostDataInterface> edataset = new TreeSet<PostDataInterface>();

		ArrayList<PostDataInterface> keepchunk = new ArrayList<PostDataInterface>();
		keepchunk.addAll(getDataChunk());

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_cash(conn, _pdate, account, account, Gr_CBEEFlag);

			}
		});

		// Merges this pass's failed entries into edataset; an account failing in several passes
		// appears once.
		restoreDataList(pt, edataset);

		st3 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_cash response time " + (st3 - st2) + " msec.");

		// ********************************************** find_mktval

		Trace.info(this, "****** Program Running In Step Find Mktval ******");

		addAll(keepchunk);

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_mktval(conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell);

			}
		});

		restoreDataList(pt, edataset);

		st4 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_mktval response time " + (st4 - st3) + " msec.");

		// *********************************************** find arap

		Trace.info(this, "****** Program Running In Step Find ARAP ******");

		addAll(keepchunk);

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.find_arap(conn, _pdate, account, account);

			}
		});

		restoreDataList(pt, edataset);

		st5 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.find_arap response time " + (st5 - st4) + " msec.");

		// *********************************************** find pn amount

		Trace.info(this, "****** Program Running In Step Find PN Amount ******");

		addAll(keepchunk);

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				sbtp017_2.post_find_pn(conn, _pdate, account, account);

			}
		});

		restoreDataList(pt, edataset);

		st6 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_find_pn response time " + (st6 - st5) + " msec.");

		// *********************************************** Post Credit Balance

		addAll(keepchunk);

		pt = processTask(false, false, new PostListener() {
			@Override
			public void notifyPost(PostEvent e) throws Exception {

				String account = null;

				account = e.getDataInterface().getKeyable();

				post_credit_balance(sbtp017_2, conn, refconn, _pdate, account, account, Gr_MargRateFlag, Gr_MargCallPN,
						Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

			}
		});

		restoreDataList(pt, edataset);

		// Failures are saved and their ttmg rows deleted only after all passes, using the merged
		// set.
		saveFailureTransactions(edataset);

		deleteFailureAccounts(conn, edataset);

		st7 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 post_credit_balance response time " + (st7 - st6) + " msec.");

		return edataset;

	}

	/**
	 * Adds this class and its revision tag to the version text from the base class.
	 */
	@Override
	public String fetchVersion() {

		StringBuilder _sb = null;

		_sb = new StringBuilder(String.valueOf(super.fetchVersion()));
		_sb.append(SBTT017S9.class);
		_sb.append("=$Revision: FS-20131218-103040 $\n");

		return _sb.toString();
	}

	/**
	 * Loads the newest tml rates for a customer account effective by _pdate and replaces each of
	 * the six with the value from StockLibrary.findCBMarginRate, passing the tml value, a selector
	 * from 1 to 6, and the flag as a String. A repeat call for the same account, code and date
	 * returns the cached object; no tml row throws.
	 */
	public TMLContent find_CB_MMrate(Connection conn, String _custacct, String _custcode, Date _pdate,
			String Gr_MargRateFlag) throws Exception {

		// if same value then no need to select data
		if (fsutil.eq(G_tmlcustacct, _custacct) && fsutil.eq(G_tmlcustcode, _custcode) && fsutil.eq(G_tmldate, _pdate)) {
			return G_tmlcontent;
		}

		TMLContent Lr_TML = new TMLContent();
		Lr_TML.init(getGlobal());

		ResultSet rs_tml = C_SelMMrate(conn, _custacct, _pdate);
		try {

		if (rs_tml.next()) {

			log("========================= Gr_MargRateFlag =======================================" + Gr_MargRateFlag);

			Lr_TML.fetchResult(rs_tml);

			log("========================= Lr_TML.getCompinitialrate() ======================================="
					+ Lr_TML.getCompinitialrate());

			// The setters for the first three rates take the intValue of the result, which drops
			// any fraction, so 1.75 would become 1; the last three keep the BigDecimal.
			Lr_TML.setCompinitialrate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompinitialrate()),
							_pdate, "1", Gr_MargRateFlag).intValue());

			Lr_TML.setCompcallrate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompcallrate()),
							_pdate, "2", Gr_MargRateFlag).intValue());

			Lr_TML.setCompforcesellrate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", new BigDecimal(Lr_TML.getCompforcesellrate()),
							_pdate, "3", Gr_MargRateFlag).intValue());

			Lr_TML.setCompsinitialrate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompsinitialrate(), _pdate, "4",
							Gr_MargRateFlag));

			Lr_TML.setCompscallrate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompscallrate(), _pdate, "5",
							Gr_MargRateFlag));

			Lr_TML.setCompsforcerate(
					slib.findCBMarginRate(conn, _custacct, _custcode, "", Lr_TML.getCompsforcerate(), _pdate, "6",
							Gr_MargRateFlag));

			rs_tml.close();

			// The cache is updated only here, after success, so a failed lookup is retried on the
			// next call.
			G_tmlcustacct = _custacct;
			G_tmlcustcode = _custcode;
			G_tmldate = _pdate;
			G_tmlcontent = Lr_TML;

			return Lr_TML;

		} else {
			throw new Exception("** Error ** Not Found Maintenance Margin Rate in TML");
		}
		} finally {
			rs_tml.close();
		}
	}

	// ----------------------------------------------------------------------------

	public BigDecimal get_bidprice(Connection conn, String _sharecode, Date _pdate) throws Exception {

		// The cached result is reused when share code and date both match the previous call.
		if (fsutil.eq(G_bidshare, _sharecode) && fsutil.eq(G_biddate, _pdate)) {
			return G_bidprice;
		}

		BigDecimal bidprice = BigDecimal.ZERO;
		BigDecimal closeprice = BigDecimal.ZERO;

		ResultSet rs = C_SelTSP(conn, _sharecode, _pdate);

		// With no tsp row on or before the date, both prices stay zero.
		if (rs.next()) {
			bidprice = rs.getBigDecimal("s_bidprice");
			closeprice = rs.getBigDecimal("s_closeprice");
		} else {
			bidprice = BigDecimal.ZERO;
			closeprice = BigDecimal.ZERO;
		}

		rs.close();

		G_bidshare = _sharecode;
		G_biddate = _pdate;

		log("==================>G_USEBIDPRICE : " + G_USEBIDPRICE);

		// G_USEBIDPRICE is set by prepareTCC2, so initial must run first. With "1", a bid of 0 and
		// a close of 12.50 returns 12.50, while a bid of 12.40 returns 12.40; any other setting
		// returns the close price.
		if (G_USEBIDPRICE.equals("1")) {
			if (bidprice != null && bidprice.compareTo(BigDecimal.ZERO) > 0) {
				G_bidprice = bidprice;
				return bidprice;
			} else {
				G_bidprice = closeprice;
				return closeprice;
			}
		} else {
			G_bidprice = closeprice;
			return closeprice;
		}

	}

	// ----------------------------------------------------------------------------

	public BigDecimal get_bidprice2(Connection conn, String _sharecode, Date _pdate) throws Exception {
		// Returns zero when a C or SP notice covers the date, or when the share type is listed in
		// G_Warrent and its tnst maturity is under 365 by butil.getBankDay; otherwise it takes the
		// price from get_bidprice. Zero results are cached like any other.
		if (fsutil.eq(G_bidshare2, _sharecode) && fsutil.eq(G_biddate2, _pdate)) {
			return G_bidprice2;
		}

		BigDecimal bidprice = BigDecimal.ZERO;

		ResultSet rs = C_IsSPshare(conn, _sharecode, _pdate, _pdate);

		try {

			// The cache keys are set before the checks so each early return caches its zero; the
			// catch clears G_bidshare2 so a failed lookup does not count as cached.
			G_bidshare2 = _sharecode;
			G_biddate2 = _pdate;

			// If the count query returns no row, bidprice stays zero and that zero is cached.
			if (rs.next()) {

				int count_SP = rs.getInt("num");

				if (count_SP > 0) {
					G_bidprice2 = BigDecimal.ZERO;
					return BigDecimal.ZERO;
				} else {

					share = slib.getSharecodeInfo(conn, _sharecode);

					String sharetype = share.getSharetype();

					if (butil.isInset(G_Warrent, sharetype)) {
						Date maturitydate = null;
						ResultSet rs_tnst = C_SelTNST(conn, _sharecode);

						if (rs_tnst.next()) {
							maturitydate = rs_tnst.getDate("s_maturitycontrdate");
						}

						rs_tnst.close();

						if (maturitydate != null) {

							// Only a share of a listed type with a maturity date reaches this
							// check; no tnst row or a null date skips it. For example, 200 gives
							// zero, while 400 falls through to the price lookup.
							int remainday = butil.getBankDay(maturitydate, _pdate, false);
							if (remainday < 365) {
								G_bidprice2 = BigDecimal.ZERO;
								return BigDecimal.ZERO;
							}
						}
					}

					// Unless isInset finds L in the board value, the share code is set to null,
					// and get_bidprice runs with null, which also becomes its cache key.
					String _board = slib.getSharecodeInfo(conn, _sharecode).getBoard();

					if (!butil.isInset(_board, "L")) {
						_sharecode = null;
					}

					bidprice = get_bidprice(conn, _sharecode, _pdate);
				}

			}
		} catch (Exception ex) {
			G_bidshare2 = null;
			throw ex;
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}

		G_bidprice2 = bidprice;

		return bidprice;
	}

	// ----------------------------------------------------------------------------

	public BigDecimal get_closeprice(Connection conn, String _sharecode, Date _pdate) throws Exception {

		// Dates before PS.KNDATE read tsp with a date filter; PS.KNDATE and later read the temp
		// share table, which has no date filter. For example, with KNDATE on the 10th, a request
		// for the 9th uses tsp and one for the 10th uses the temp table. A null price is stored as
		// zero, and the share and date are cached.
		if (fsutil.eq(G_sharecode, _sharecode) && fsutil.eq(G_closedate, _pdate)) {
			return G_closeprice;
		}

		if (fsutil.lt(_pdate, PS.KNDATE)) {
			G_closeprice = C_ClosePrice(conn, _sharecode, _pdate);
		} else {
			G_closeprice = C_ClosePrice_TST(conn, _sharecode);
		}

		if (G_closeprice == null) {
			G_closeprice = BigDecimal.ZERO;
		}

		G_sharecode = _sharecode;
		G_closedate = _pdate;

		return G_closeprice;
	}

	/**
	 * The account bounds are kept as properties, so command-line options and the setters share one
	 * store.
	 */
	public String getFromaccount() {
		return getProperty("fromaccount");
	}

	public String getToaccount() {
		return getProperty("toaccount");
	}

	/**
	 * Must run before optimize and post: it sets PS, reads the configuration flags that
	 * get_bidprice, post_credit_balance and the steps depend on, and creates the shared helper.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {

		PS = _ps;

		slib = new StockLibrary(getGlobal());

		prepareTCC2(conn);

		sbtp017_2 = new SBTP017S2(getGlobal());

		sbtp017_2.obtain(this);

		sbtp017_2.initial(conn, PS);
	}

	/**
	 * Deletes the ttmg rows of each failed account, so those accounts keep no ttmg rows from this
	 * run; a null list, null entries and null keys are skipped.
	 */
	private void deleteFailureAccounts(Connection conn, Collection<PostDataInterface> datalist) throws Exception {

		if (datalist == null) {
			return;
		}

		KnSQL knsql = new KnSQL(this);

		for (PostDataInterface d : datalist) {
			if (d != null) {
				String account = d.getKeyable();
				if (account != null) {
					knsql.clear();
					knsql.append(" delete from ttmg where s_account = ?account ");
					knsql.setParameter("account", account);
					knsql.executeUpdate(conn);
				}
			}
		}
	}

	/**
	 * Clears old rows, posts, then inserts tmg rows. With a loaded data chunk every delete and
	 * insert is done per account key; with an empty chunk the whole range is handled by single
	 * statements. Failed accounts returned by processCreditBalance are removed before inserting,
	 * so they get no tmg rows.
	 */
	public void mainpost_CreditBalance(Connection conn, Connection refconn, Date _pdate, String _fromaccount,
			String _toaccount, int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag,
			String _loanintyesterday) throws Exception {

		Trace.info(this, "****** Program Running In Step Delete Old Data ******");

		log("postdate = " + getPostdate());

		KnSQL knsql = new KnSQL(this);

		Collection<PostDataInterface> edatas = null;

		Collection<PostDataInterface> datas = new Vector<PostDataInterface>();

		// Copied before processing so the account list is still available for the inserts after
		// the passes.
		datas.addAll(getDataChunk());

		if (datas.size() > 0) {

			for (PostDataInterface d : datas) {
				if (d != null) {
					String account = d.getKeyable();
					Ex_DelTMG(conn, _pdate, account, account);
					knsql.clear();
					knsql.append(" delete from ttmg where s_account = ?account ");
					knsql.setParameter("account", account);
					knsql.executeUpdate(conn);
				}

			}

		} else {
			Ex_DelTMG(conn, _pdate, _fromaccount, _toaccount);
			knsql.append(" delete from ttmg where s_account between ?fromaccount and ?toaccount ");
			knsql.setParameter("fromaccount", _fromaccount);
			knsql.setParameter("toaccount", _toaccount);
			knsql.executeUpdate(conn);
		}

		// Different bounds go through the threaded per-account path and may return failures; equal
		// bounds run all steps inline, edatas stays null, and no account is excluded.
		if (!_fromaccount.equals(_toaccount)) {

			edatas = processCreditBalance(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag,
					Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

		} else {

			postCreditBalance(conn, refconn, _pdate, _fromaccount, _toaccount, Gr_MargRateFlag, Gr_MargCallPN,
					Gr_MargForceSell, Gr_CBEEFlag, _loanintyesterday);

		}

		long st7 = System.currentTimeMillis();

		if (datas.size() > 0) {

			if (edatas != null) {
				// Vector.removeAll checks membership with edatas.contains, so the match follows
				// the TreeSet's ordering of entries.
				datas.removeAll(edatas);
			}

			for (PostDataInterface d : datas) {
				if (d != null) {
					String account = d.getKeyable();
					sbtp017_2.post_insert_tmg(conn, _pdate, account, account);
				}
			}

		} else {
			sbtp017_2.post_insert_tmg(conn, _pdate, _fromaccount, _toaccount);
		}

		long st8 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.post_insert_tmg response time " + (st8 - st7) + " msec.");

	}

	/**
	 * Prepares the helper, then loads the accounts itself unless the parent process is a
	 * JMultiPoster, in which case the parent supplies the data.
	 */
	@Override
	public void optimize(Connection conn, Connection refconn, Map transientVar, String userid, String userbranch)
			throws Exception {

		long st1;
		long st2;

		Trace.info(this,
				"optimize conn=" + conn + ", account " + getFromaccount() + " - " + getToaccount() + ", postdate="
						+ getPostdate());

		st1 = System.currentTimeMillis();

		sbtp017_2.optimize(conn, refconn, transientVar, userid, userbranch);

		st2 = System.currentTimeMillis();

		Trace.info(this, "SBTP017 sbtp017_2.optimize response time " + (st2 - st1) + " msec.");

		if ((getParentProcess() instanceof JMultiPoster) == false) {
			prepareData(conn, refconn);
		}
	}

	/**
	 * Fills a missing post date, post flag and bounds with defaults, narrows both bounds to the
	 * entry's account when data is given, then runs mainpost_CreditBalance with the configuration
	 * flags. Always returns 0; errors surface as exceptions.
	 */
	public int post(Connection conn, Connection refconn, PostDataInterface data, String userid, String userbranch)
			throws Exception {

		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}

		if (getPostflag() == null) {
			setPostflag("1");
		}

		if (getFromaccount() == null) {
			setFromaccount("0000000");
		}

		if (getToaccount() == null) {
			setToaccount("9999999");
		}

		// With an entry each call posts one account, so mainpost_CreditBalance takes its
		// single-account path.
		if (data != null) {
			setFromaccount(data.getKeyable());
			setToaccount(data.getKeyable());
		}

		if ((getFromaccount() != null) && (getToaccount() != null)) {

			long st1, st2;

			log("Post account " + getFromaccount() + " - " + getToaccount());
			log("Program running in Step. Post Credit Balance Status ");

			st1 = System.currentTimeMillis();

			// The post flag, which defaults to "1", is what reaches the interest calculation as
			// _loanintyesterday.
			mainpost_CreditBalance(conn, refconn, getPostdate(), getFromaccount(), getToaccount(), Gr_MargRateFlag,
					Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag, getPostflag());

			st2 = System.currentTimeMillis();

			Trace.info(this, "post_creditbalance response time " + (st2 - st1) + " msecs.");

			log("End for Process.");
			log("Current Time : [" + String.valueOf(BeanUtility.getCurrentTimestamp()) + "]");
		}

		return 0;
	}

	/**
	 * For each account from C_SelTCA, runs post_cal_status once per active taccstatus row, then
	 * one interest step chosen by G_CALJMIMETHOD. Synchronized on this poster, so concurrent post
	 * threads run it one at a time. The helper comes in as a parameter, and each caller here
	 * passes the shared field.
	 */
	public synchronized void post_credit_balance(SBTP017S2 sbtp017_2, final Connection conn, Connection refconn,
			final Date _pdate, final String _fromaccount, final String _toaccount, final int Gr_MargRateFlag,
			final int Gr_MargCallPN, final int Gr_MargForceSell, final int Gr_CBEEFlag, final String _loanintyesterday)
					throws Exception {

		String custacct = null;
		String custcode = null;
		String account = null;

		ResultSet rs = C_SelTCA(conn, refconn, _fromaccount, _toaccount, _pdate);
		try {

		while (rs.next()) {
			long st1, st2, st3, st4;

			custacct = rs.getString("s_custacct");
			custcode = rs.getString("s_custcode");
			account = rs.getString("s_account");

			st1 = System.currentTimeMillis();

			ResultSet rs_tcas = C_SelTCAS(conn, refconn, custacct, custcode);
			try {

			while (rs_tcas.next()) {

				st3 = System.currentTimeMillis();

				// s_appcreditline is read as a string and parsed into a BigDecimal, so a
				// non-numeric value throws NumberFormatException.
				sbtp017_2.post_cal_status(conn, custacct, custcode, account,
						new BigDecimal(rs_tcas.getString("s_appcreditline")), rs_tcas.getString("s_xchgmkt"), _pdate,
						Gr_MargRateFlag, Gr_MargCallPN, Gr_MargForceSell, Gr_CBEEFlag);

				st4 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_cal_status response time " + (st4 - st3) + " msec.");

			}

			} finally {
				rs_tcas.close();
			}

			st2 = System.currentTimeMillis();

			Trace.info(this, "SBTP017 C_SelTCAS response time " + (st2 - st1) + " msec.");

			// "2" sums loan interest for the account; any other value runs post_cal_IN with the
			// post flag passed as _loanintyesterday.
			if (G_CALJMIMETHOD.equals("2")) {

				st1 = System.currentTimeMillis();

				sbtp017_2.post_sumloanint(conn, account);

				st2 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_sumloanint response time " + (st2 - st1) + " msec.");

			} else {

				st1 = System.currentTimeMillis();

				sbtp017_2.post_cal_IN(conn, _pdate, custacct, custcode, account, _loanintyesterday);

				st2 = System.currentTimeMillis();

				Trace.info(this, "SBTP017 sbtp017_2.post_cal_IN response time " + (st2 - st1) + " msec.");

			}

		}
		} finally {
			close(rs);
		}
	}

	/**
	 * Reads CB configuration values for PS.KNDATE through dblib.getTCC2String. A null or empty
	 * value takes the default: USEBIDPRICE and CALJMIMETHOD "1", CBMARGRATEFLAGE 1, CBMARGCALLPN
	 * and CBMARGFORCESELL 9, CBEEFLAG 1. Non-empty flag values go through Integer.parseInt, so
	 * text such as "A" or " 2" throws NumberFormatException and stops initial.
	 */
	public void prepareTCC2(Connection conn) {

		String tmp = null;

		// use bid-price
		G_USEBIDPRICE = dblib.getTCC2String(conn, "USEBIDPRICE", "CB", PS.KNDATE);
		if (G_USEBIDPRICE == null || fsutil.eq(G_USEBIDPRICE, "")) {
			G_USEBIDPRICE = "1";
		}

		// set G_CALJMIMETHOD
		G_CALJMIMETHOD = dblib.getTCC2String(conn, "CALJMIMETHOD", "CB", PS.KNDATE);
		if (G_CALJMIMETHOD == null || fsutil.eq(G_CALJMIMETHOD, "")) {
			G_CALJMIMETHOD = "1";
		}

		// -------------------------------- Flag ------------------------------------------------

		tmp = dblib.getTCC2String(conn, "CBMARGRATEFLAGE", "CB", PS.KNDATE);
		if (tmp == null || fsutil.eq(tmp, "")) {
			Gr_MargRateFlag = 1;
		} else {
			Gr_MargRateFlag = Integer.parseInt(tmp);
		}

		tmp = dblib.getTCC2String(conn, "CBMARGCALLPN", "CB", PS.KNDATE);
		if (tmp == null || fsutil.eq(tmp, "")) {
			Gr_MargCallPN = 9;
		} else {
			Gr_MargCallPN = Integer.parseInt(tmp);
		}

		tmp = dblib.getTCC2String(conn, "CBMARGFORCESELL", "CB", PS.KNDATE);
		if (tmp == null || fsutil.eq(tmp, "")) {
			Gr_MargForceSell = 9;
		} else {
			Gr_MargForceSell = Integer.parseInt(tmp);
		}

		tmp = dblib.getTCC2String(conn, "CBEEFLAG", "CB", PS.KNDATE);
		if (tmp == null || fsutil.eq(tmp, "")) {
			Gr_CBEEFlag = 1;
		} else {
			Gr_CBEEFlag = Integer.parseInt(tmp);
		}

		log("===========================Gr_MargRateFlag ==============>" + Gr_MargRateFlag);
		log("===========================Gr_MargCallPN ==============>" + Gr_MargCallPN);
		log("===========================Gr_MargForceSell ==============>" + Gr_MargForceSell);
		log("===========================Gr_CBEEFlag ==============>" + Gr_CBEEFlag);

	}

	/**
	 * Same property store as getFromaccount; post overwrites it for each entry.
	 */
	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	}

	/**
	 * Stores the post flag in the same property store as the account bounds.
	 */
	@Override
	public void setPostflag(String _postflag) {
		setProperty("postflag", _postflag);
	}

	/**
	 * Same property store as getToaccount; post overwrites it for each entry.
	 */
	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	}

}
