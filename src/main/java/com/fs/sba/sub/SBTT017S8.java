/*
 * Prepares the day's working data for a margin posting run and then works out each custacct '6'
 * account's margin figures in memory. initial builds the helper units and loads the TCC2 settings
 * into fields, and optimize runs after it: it fills temporary tables, the HCO data file and the
 * TSBO, TSA and LOANINT maps that the post methods read. post_find_cash, post_find_mktval,
 * post_find_pn, find_arap, post_cal_in and post_sumloanint each add their part to TMGContent
 * records kept per account in the shared DataManager map "tmgmap". post_cal_status then turns
 * those totals into equity, margin ratio, call, force-sell, withdrawal and line figures. Per-share
 * call and force amounts live in the "callforce" map, and AR/AP running totals in "cbtmgmap".
 */
package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.struct.CBTMG;
import com.fs.sba.struct.HMCBL;
import com.fs.sba.struct.HMCBLRecord;
import com.fs.sba.struct.TSA;
import com.fs.sba.struct.TSBO;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.sba.struct.CallForce;
import com.fs.dev.smart.db.TMGContent;
import com.fs.sba.struct.CBTMGRecord;
import com.fs.sba.struct.TMGRecord;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.dev.smart.db.HCOContent;
import com.fs.sba.struct.LOANINT;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Calendar;
import java.util.Date;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * TCC2 parameters loaded by prepareTCC2 live in instance fields, so every calculation here uses
 * the values from the last load.
 *
 * Builds and fills temporary tables for the posting run, and updates
 * the TMG and call/force records.
 *
 * Post-processing unit that adds each customer's remaining amounts into AR and AP buckets per
 * account and market, then writes the totals to TMG content.
 *
 * Recalculates an account's margin status: credit lines, equity, excess
 * equity, margin ratio, call and force-sell amounts, withdrawable cash and
 * segregation amounts.
 */
public class SBTT017S8 extends SBAPostUnit{
	/**
	 * Replaced in initial by a library built with this unit's global bean; this default instance
	 * only serves until initial has run.
	 */
	private StockLibrary slib = new StockLibrary(); 
	/* GlobalVariable when initialize */
	private String	G_CALMKTRIGHT09	= null;
	// CashWithDraw : 現金可提
	private String 	G_CashWithDraw	= null;
	/**
	 * PP21CALCEE setting, default "0". With "1", a marginable purpose-21 holding is valued at full
	 * market value with pnused from the margin rate; otherwise post_find_mktval values it through
	 * the pledge-risk factor as mktpledgem.
	 */
	private String	G_PP21CALCEE	= null;
	// APCALCEE : 客戶可用淨值
	private String  G_APCALCEE		= null;
	// Segregrate : 有無重要交割 差額分離
	private int		G_Segregrate 	= 0;
	/**
	 * USEBALANCE setting under SEGREGATE, default 2. With 1, post_find_cash adds cash balance
	 * minus margin balance to segregamt; with 2, available balance minus available margin balance.
	 * Any other value adds nothing to an existing record and sets zero on a new one.
	 */
	private int		G_SEGREGATE		= 0;
	/**
	 * MONTHINTLASTDATE, default 1. With 1, optimization fills temp_mcbl from the hmcbl rows of the
	 * calendar month end when the run date is the month's last bank day, and falls back to the run
	 * date's rows when there are none.
	 */
	private int		G_MonthIntLastDate		= 0;
	/**
	 * SEGMONTHINT under SEGREGATE, default 1. With 0, post_find_cash takes the segregation amounts
	 * on the month's last bank day from the balances rebuilt by find_BF_Monthly.
	 */
	private int		G_SegregMonthInt 		= 0;
	/**
	 * EEINCMONTHINT, default 1. With 0, the cash, available, margin and available margin balances
	 * are themselves replaced by the rebuilt brought-forward ones on that day.
	 */
	private int		G_EEIncMonthInt			= 0;
	/**
	 * WITHDRAWBC, default 0. With 1, and only when CASHWITHDRAW is "3", optimization also follows
	 * BC movement chains through find_BC02 and adds their units to temp_mcsdtab.
	 */
	private int		G_WITHDRAWBC			= 0;
	/**
	 * FIXMARGIN, default 0. find_CallForce divides the margin rate by (1 - G_FIX_Margin), so with
	 * the default 0 the rate is used as it is.
	 */
	private int		G_FIX_Margin			= 0;
	// G_CALLFORCEBYSHARE : 計算Call-Force 依照股別或是股別加總
    private String G_CALLFORCEBYSHARE = null; // 0=Calculate overall, 1=Calculate by share
	private String	 			G_CalOverdueInt				= null; //"1": 計入超額利息之過期餘額
	/**
	 * Read from the TRADE group; an empty value becomes null. find_arap passes it to butil.isInset
	 * so that AP rows whose transtype2 is in this set are not added.
	 */
	private String				G_APEXCLUDETT				= null; //不轉列 AP 之交易類別
	// G_MARGINRATIOEXCAP : 融資成數計算是否包含Unused AP
	private int		G_MARGINRATIOEXCAP		= 0;
	/**
	 * INCLUCUSTOFEE under CASH; 1 makes post_cal_in add the custody fee from post_sumcustody,
	 * rounded to whole units, to the interest total.
	 */
	private int		G_INCLUCUSTOFEE			= 0;
	/**
	 * INCLUTFFEE under CASH; 1 makes post_cal_in add the transfer fee from post_sumtransferfee the
	 * same way.
	 */
	private int		G_INCLUTFFEE			= 0;
	/**
	 * CUSTOFEEDNDATE under CASH: the day offset for the custody fee window. Only values up to 30
	 * other than "0" are kept, so "15" stays 15 while "45" and "0" become 0; a negative value is
	 * kept but fails the > 0 test in optimization and so acts as no offset.
	 */
	private int		G_CUSTOFEEDNDATE		= 0;
  /**
   * Read from CALINTMETHOD. Only 3 changes behaviour: optimization then collects buy amounts per
   * due date, and post_cal_in subtracts them from each day's margin balance, with a floor of zero.
   */
  private int     G_LOANINTDIFFBUAMT     = 0; //利息計算是否扣除 buyamt (3 = 扣除)
	
	/* Library */
	private SBTT017S3 sbtp017_3 = null;
	/**
	 * Helper units. initial builds each one, links it with obtain(this) and initialises it, and
	 * optimize calls their optimize after this unit's own optimization.
	 */
	private SBTT016S2 sbtp016_2 = null;
	private SBTT300S1 sbtp300_1 = null;
	private SBTT300S3 sbtp300_3 = null;
	private KN0001 kn0001 = null;
	
	/**
	 * VAT percentage from the newest tvr row effective on or before the post date. It stays zero
	 * when there is no such row, and it scales the VAT taken off the commission in the market
	 * value sums.
	 */
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	/**
	 * True when a dtmg table exists. Together with G_lastdateofmonth it enables the DTMG inserts
	 * and grouping in post_find_mktval.
	 */
	private boolean G_DTMGExist = false;
	/**
	 * The month's last bank day as computed in prepareTCC2; post_find_mktval compares it with the
	 * run date to decide the month-end DTMG work.
	 */
	private java.util.Date G_lastdateofmonth = null;
	/**
	 * LMVCOMMRATE, default "0": the commission percentage used for every share when USENEWCOMM is
	 * "1" and the market price flag is "1".
	 */
	private String M_LMVCOMMRate = null;
	/**
	 * USENEWCOMM, default "0"; any value other than "1" makes the market value code look up a
	 * commission rate per share and customer commission type.
	 */
	private String M_UseNewCOMM = null;
	/**
	 * When false, TSBO custody fees are summed into the DataManager map "temptsbo" and
	 * post_sumcustody reads that map; when true, the temp_tsbo table is used instead.
	 */
	private boolean usingTSBOTempTable = false;
	/**
	 * Same switch for TSA transfer fees, choosing between the "temptsa" map and the temp_tsa
	 * table.
	 */
	private boolean usingTSATempTable = false;

	String G_ratetype = null;
	String G_ratecode = null;
	java.sql.Date G_ratedate = null;
	int G_rateflag = -1;
	BigDecimal G_custrate = null;
	String G_commcustcode = null;
	java.sql.Date G_commdate = null;
	String G_commissiontype = null;
	/**
	 * Post date for which G_compinitrate was read. getCompInitialRate reuses the cached rate while
	 * this equals the current post date.
	 */
	java.sql.Date G_compdate = null;
	BigDecimal G_compinitrate = null;
	/**
	 * Milliseconds spent loading HCO rows; post_find_pn resets it and then adds the load time.
	 */
	long hcotime = 0L;
	/**
	 * Milliseconds spent in post_cal_status and in its margin rate and BU02 market value lookups,
	 * which SBTT017S1 resets and reports; cust_rate_times is reset and reported beside them.
	 */
	long post_cal_status_times = 0L;
	long find_mmrate_times = 0L;
	long find_mktval_bu02_times = 0L;
	long cust_rate_times = 0L;

	public SBTT017S8() {
		this(null);
	}
	public SBTT017S8(GlobalBean global) {
		super("SBTP017S2");
		setGlobalBean(global);
	}		

	/**
	 * Forgets the company initial rate last looked up, so that the next lookup reads the tables
	 * again.
	 */
	public void clearCache() {
		G_compdate = null;
		G_compinitrate = null;
	}
	
	/**
	 * Wraps one day's margin balance and buy amount in an HMCBL and adds it to hmcblrec, whose
	 * collection the second pass of post_cal_in walks; callers ignore the returned value.
	 */
	private HMCBL addHMCBL(HMCBLRecord hmcbl,String _account,java.sql.Date _postdate,BigDecimal _margbalance,BigDecimal _buyamt) throws Exception {
		HMCBL h = new HMCBL();
		h.s_account = _account;
		h.s_postdate = _postdate;
		h.s_margbalance = _margbalance;
		h.buyamt = _buyamt;
		return hmcbl.addHMCBL(h);
	}
	/**
	 * Copies the month-to-date margin balances of custacct '6' accounts into temp_hmcbl with
	 * buyamt 0. optimization uses it when CALINTMETHOD is not 3, so post_cal_in charges interest
	 * on the full balance.
	 */
	private void create_temp_hmcbl(Connection conn,java.sql.Date _bdate,java.sql.Date _pdate) throws Exception {
		String tabname = getTableName(conn, "temp_hmcbl");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_account,s_postdate,s_margbalance,0 buyamt ");
		knsql.append("from hmcbl ");
		knsql.append("where s_custacct = '6' ");
		knsql.append("and s_postdate >= ?bdate ");
		knsql.append("and s_postdate <= ?pdate ");
		knsql.setParameter("pdate",_pdate);
		knsql.setParameter("bdate",_bdate);
		int rows = knsql.executeUpdate(conn);
		Trace.debug(this, "create_temp_hmcbl effected "+rows+" records.");
	}
	/**
	 * Creates temp_hmcbl on SQL Server. On other databases the table named by getTableName must
	 * already exist and is emptied, so each run starts without the previous run's rows.
	 */
	private void create_temp_hmcbl_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_hmcbl");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_hmcbl");
			t.addSchema("s_account", Types.VARCHAR, 30);
			t.addSchema("s_postdate", Types.DATE);
			t.addSchema("s_margbalance", Types.DECIMAL, 20, 4);
			t.addSchema("buyamt", Types.DECIMAL, 20, 4);
			tablename = t.create(conn);
		}
		// The Informix test and its else branch issue the same delete statement.
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
	}
	/**
	 * Holds buy amounts per account, due date and market, which create_temp_hmcbl_sum joins to the
	 * daily balances; created on SQL Server and emptied on other databases.
	 */
	private void create_temp_jcbl_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_jcbl");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_jcbl");
			t.addSchema("s_account", Types.VARCHAR, 30);
			t.addSchema("s_duedate", Types.DATE);
			t.addSchema("s_buyamt", Types.DECIMAL, 20, 4);
			t.addSchema("s_xchgmkt", Types.VARCHAR, 1);
			tablename = t.create(conn);
		}
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
	}
	/**
	 * Unlike the other builders this creates temp_jcbl1 through createTemporaryTable on every
	 * database, with no delete step, and returns the name for create_temp_jcbl1 to insert into.
	 */
	private String create_temp_jcbl1_table(Connection conn) throws Exception {		 
		TemporaryTable t = createTemporaryTable("temp_jcbl1");
		t.addSchema("s_account", Types.VARCHAR, 30);
		t.addSchema("s_duedate", Types.DATE);
		t.addSchema("buyamt", Types.DECIMAL, 20, 4);
		t.addSchema("s_xchgmkt", Types.VARCHAR, 1);
		return t.create(conn);
	}
	/**
	 * Prepares temp_jcdm for create_temp_jcdm and returns the name to insert into. Its amount
	 * columns have two decimals where the other temp amount columns have four.
	 */
	private String create_temp_jcdm_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_jcdm");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_jcdm");
			t.addSchema("s_custacct", Types.VARCHAR, 1);
			t.addSchema("s_custcode", Types.VARCHAR, 15);
			t.addSchema("s_account", Types.VARCHAR, 30);
			t.addSchema("s_xchgmkt", Types.VARCHAR, 1);
			t.addSchema("s_subtype", Types.VARCHAR, 1);
			t.addSchema("s_duedate", Types.DATE);
			t.addSchema("s_transtype1", Types.VARCHAR, 1);
			t.addSchema("s_transtype2", Types.VARCHAR, 1);
			t.addSchema("s_dueremainamt", Types.DECIMAL, 20, 2);
			t.addSchema("s_chqpassremainamt", Types.DECIMAL, 20, 2);
			tablename = t.create(conn);
		}
		KnSQL knsql = new KnSQL(this);
		if (!sqlserver) {
			if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
			else knsql.append("delete from "+tablename);
			knsql.executeUpdate(conn);
		}
		return tablename;
	}
	/**
	 * Copies every hmcbl column of the custacct '6' rows posted on _pdate into temp_mcbl and
	 * returns the row count. optimization checks that count for zero to fall back to another date.
	 */
	private int create_temp_mcbl(Connection conn,java.sql.Date _pdate) throws Exception {
		String tabname = getTableName(conn, "temp_mcbl");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select *  ");
		knsql.append("from hmcbl where s_postdate = ?_pdate ");
		knsql.append("and s_custacct = '6' ");
		knsql.setParameter("_pdate",_pdate);
		return knsql.executeUpdate(conn);
	}
	/**
	 * On SQL Server, t.read gives temp_mcbl the column layout of hmcbl, which is what lets
	 * create_temp_mcbl fill it with select *.
	 */
	private void create_temp_mcbl_table(Connection conn,java.sql.Date _pdate) throws Exception {
		String tablename = getTableName(conn, "temp_mcbl");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_mcbl");
			t.read(conn, "hmcbl");
			tablename = t.create(conn);
		}
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
	}
	/**
	 * Prepares temp_mcsdbu. create_temp_mcsdbu fills it from temp_mcsdtab, and selectBU02 reads it
	 * per customer.
	 */
	private String create_temp_mcsdbu_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_mcsdbu");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_mcsdbu");
			t.addSchema("s_custacct", Types.VARCHAR, 1);
			t.addSchema("s_custcode", Types.VARCHAR, 15);
			t.addSchema("s_sharecode", Types.VARCHAR, 30);
			t.addSchema("s_inunit", Types.DECIMAL, 20, 4);
			tablename = t.create(conn);
		}
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
			if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
			else knsql.append("delete from "+tablename);
			knsql.executeUpdate(conn);
		}
		return tablename;
	}
	/**
	 * Sums BU units with purpose 02 per customer and share that have come in by _pdate and have no
	 * maturity date or one after _pdate. find_BC02 may add rows to this table later, and
	 * create_temp_mcsdbu then groups it again. The index on custacct and custcode is built after
	 * the insert.
	 */
	private void create_temp_mcsdtab(Connection conn,java.sql.Date _pdate) throws Exception {
		String tabname = create_temp_mcsdtab_table(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
		knsql.append("from mcsd ");
		knsql.append("where s_intype = 'BU' ");
		knsql.append("and s_inrealdate <= ?pdate ");
		knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
		knsql.append("and s_custacct = '6' ");
		knsql.append("and s_inpurpose = '02' ");
		knsql.append("group by 1,2,3 ");
		knsql.setParameter("pdate",_pdate);
		knsql.executeUpdate(conn);
		knsql.clear();
		knsql.append("create index temp_mcsdtab_idx1 on "+tabname+"(s_custacct,s_custcode) ");
		knsql.executeUpdate(conn);	
	}
	private String create_temp_mcsdtab_table(Connection conn) throws Exception{
		TemporaryTable t = createTemporaryTable("temp_mcsdtab");
		t.addSchema("s_custacct", Types.VARCHAR, 1);
		t.addSchema("s_custcode", Types.VARCHAR, 15);
		t.addSchema("s_sharecode", Types.VARCHAR, 30);
		t.addSchema("s_inunit", Types.DECIMAL, 20, 4);
		return t.create(conn);
	}
	/**
	 * Stores each account's loan option type in force on _pdate (s_effdate <= _pdate <=
	 * s_enddate). create_temp_jcbl uses it to choose the due date that buy amounts are charged on.
	 */
	private void create_temp_opt(Connection conn,java.sql.Date _pdate) throws Exception{
		String tabname = create_temp_opt_table(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_account,s_optiontype ");
		knsql.append("from tloanopt ");
		knsql.append("where s_effdate <= ?pdate ");
		knsql.append("and s_enddate >= ?pdate ");
		knsql.setParameter("pdate",_pdate);		
		knsql.executeUpdate(conn);
	}
	private String create_temp_opt_table(Connection conn) throws Exception{
		TemporaryTable t = createTemporaryTable("temp_opt");
		t.addSchema("s_account", Types.VARCHAR, 30);
		t.addSchema("s_optiontype", Types.VARCHAR, 5);				
		return t.create(conn);
	}
	/**
	 * Sums rights units per customer, account, share, confirm flag and price from jxrd/mxrd rows
	 * of purpose 00 or 99 that are not yet posted and have location flag 0. unit3 is new units
	 * minus confirmed units: 1000 new with 600 confirmed gives unit1 1000, unit2 600 and unit3
	 * 400.
	 */
	private void create_temp_right(Connection conn) throws Exception{
		String tabname = create_temp_right_table(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select b.s_custacct,b.s_custcode,b.s_account,b.s_sharecode,a.s_confirmflag,a.s_price, ");
		knsql.append("sum(b.s_compunitnew) unit1,sum(b.s_compunitconfirm) unit2, ");
		knsql.append("sum(b.s_compunitnew-b.s_compunitconfirm) unit3 ");
		knsql.append("from jxrd a,mxrd b ");
		knsql.append("where a.s_sharecode = b.s_sharecode ");
		knsql.append("and a.s_xdate = b.s_xdate "); 
		knsql.append("and b.s_purpose in ('00','99') ");
		knsql.append("and a.s_seqno = b.s_seqno "); 
		knsql.append("and b.s_custacct = '6' ");
		knsql.append("and b.s_postdate is null ");
		knsql.append("and b.s_locationflag = '0' ");
		knsql.append("group by s_custacct,s_custcode,s_account,b.s_sharecode,a.s_confirmflag,s_price ");		
		knsql.executeUpdate(conn);
	}
	private String create_temp_right_table(Connection conn) throws Exception {
		TemporaryTable t = createTemporaryTable("temp_right");
		t.addSchema("s_custacct", Types.VARCHAR, 1);
		t.addSchema("s_custcode", Types.VARCHAR, 15);
		t.addSchema("s_account", Types.VARCHAR, 30);
		t.addSchema("s_sharecode", Types.VARCHAR, 30);
		t.addSchema("s_confirmflag", Types.VARCHAR, 1);
		t.addSchema("s_price", Types.DECIMAL, 20, 4);
		t.addSchema("unit1", Types.DECIMAL, 20, 4);
		t.addSchema("unit2", Types.DECIMAL, 20, 4);
		t.addSchema("unit3", Types.DECIMAL, 20, 4);
		return t.create(conn);
	}
	/**
	 * Computes each customer's transfer fee as the sum over tsa rows in the date window of (unit /
	 * totaldate / nooflot) × transferringrate. Example: unit 10000, totaldate 20, nooflot 1000 and
	 * rate 5 give 10000 / 20 = 500, 500 / 1000 = 0.5, and 0.5 × 5 = 2.5 for that row.
	 */
	private void create_temp_tsa(Connection conn,java.sql.Date _fromdate,java.sql.Date _todate,BigDecimal _totaldate) throws Exception {
		if (!usingTSATempTable) {
			Map<String,TSA> tsamap = (Map<String, TSA>) DataManager.get("temptsa");
			if (tsamap == null) {
				tsamap = new HashMap<String, TSA>();
				DataManager.put("temptsa",tsamap);
			}
			// The map is shared through DataManager, so it is cleared before it is filled again. A
			// customer with no tsa rows then has no entry, and post_sumtransferfee returns zero
			// for them.
			tsamap.clear();
			KnSQL knsql = new KnSQL(this);
			knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_transferringrate) s_transferringfee ");
			knsql.append("from tsa ");
			knsql.append("where s_jshrefdate >= ?fromdate ");
			knsql.append("and s_jshrefdate <= ?todate ");
			knsql.append("and s_custacct = '6' ");
			knsql.append("group by s_custacct,s_custcode ");
			knsql.setParameter("fromdate", _fromdate);
			knsql.setParameter("todate", _todate);
			knsql.setParameter("totaldate", _totaldate);
			ResultSet rs = knsql.executeQuery(conn);
			while (rs.next()) {
				TSA t = new TSA();
				t.fetchResult(rs);
				// Keyed by custcode alone; only custacct '6' rows are selected, so each custcode
				// appears once in the grouped result.
				tsamap.put(t.s_custcode, t);
			}
			close(rs);
			// Returns here, so the temporary-table path below runs only when usingTSATempTable is
			// true.
			return;
		}
		String tabname = create_temp_tsa_table(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_transferringrate) s_transferringfee ");
		knsql.append("from tsa ");
		knsql.append("where s_jshrefdate >= ?fromdate ");
		knsql.append("and s_jshrefdate <= ?todate ");
		knsql.append("and s_custacct = '6' ");
		knsql.append("group by s_custacct,s_custcode ");
		knsql.setParameter("fromdate", _fromdate);
		knsql.setParameter("todate", _todate);
		knsql.setParameter("totaldate", _totaldate);
		knsql.executeUpdate(conn);
	}
	private String create_temp_tsa_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_tsa");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_tsa");
			t.addSchema("s_custacct", Types.VARCHAR, 1);
			t.addSchema("s_custcode", Types.VARCHAR, 15);
			t.addSchema("s_transferringfee", Types.DECIMAL, 20, 4);
			tablename = t.create(conn);
		}
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
		return tablename;
	}
	/**
	 * Computes each customer's custody fee in the window as the sum over tsbo rows of (unit /
	 * totaldate / nooflot) × custodyrate; rows are selected by s_unitdate. Example: unit 5000,
	 * totaldate 25, nooflot 100 and rate 2 give 5000 / 25 = 200, 200 / 100 = 2, and 2 × 2 = 4.
	 */
	private void create_temp_tsbo(Connection conn,java.sql.Date _fromdate,java.sql.Date _todate,int _totaldate) throws Exception {
		if (!usingTSBOTempTable) {
			Map<String, TSBO> tsbomap = (Map<String,TSBO>) DataManager.get("temptsbo");
			if (tsbomap == null) {
				tsbomap = new HashMap<String, TSBO>();
				DataManager.put("temptsbo",tsbomap);
			}
			// Cleared for the same reason as the TSA map, so fees from an earlier window do not
			// remain for customers who have no rows now.
			tsbomap.clear();
			KnSQL knsql = new KnSQL(this);
			knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_custodyrate) s_custodyfee ");
			knsql.append("from tsbo ");
			knsql.append("where s_unitdate >= ?fromdate ");
			knsql.append("and s_unitdate <= ?todate ");
			knsql.append("and s_custacct = '6' ");
			knsql.append("group by s_custacct,s_custcode ");
			knsql.setParameter("totaldate", _totaldate);
			knsql.setParameter("fromdate", _fromdate);
			knsql.setParameter("todate", _todate);
			ResultSet rs = knsql.executeQuery(conn);
			while (rs.next()) {
				TSBO t = new TSBO();
				t.fetchResult(rs);
				tsbomap.put(t.s_custcode, t);
			}
			close(rs);
			return;
		}
		// Temporary-table path: the same sums are inserted into temp_tsbo, and post_sumcustody
		// then reads them through selectTSBO.
		String tabname = create_temp_tsbo_table(conn);			
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_custodyrate) s_custodyfee ");
		knsql.append("from tsbo ");
		knsql.append("where s_unitdate >= ?fromdate ");
		knsql.append("and s_unitdate <= ?todate ");
		knsql.append("and s_custacct = '6' ");
		knsql.append("group by s_custacct,s_custcode ");		
		knsql.setParameter("totaldate", _totaldate);
		knsql.setParameter("fromdate", _fromdate);
		knsql.setParameter("todate", _todate);
		knsql.executeUpdate(conn);	
	}
	private String create_temp_tsbo_table(Connection conn) throws Exception {
		String tablename = getTableName(conn, "temp_tsbo");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver) {
			TemporaryTable t = createTemporaryTable("temp_tsbo");
			t.addSchema("s_custacct", Types.VARCHAR, 1);
			t.addSchema("s_custcode", Types.VARCHAR, 15);			
			t.addSchema("s_custodyfee", Types.DECIMAL, 20, 4);
			tablename = t.create(conn);
		}
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
		return tablename;
	}
	/**
	 * Builds a CBTMG holding the given AR/AP amounts and registers it through addCBTMG, which keys
	 * the shared map by account. find_arap calls it for the first row of an account and market.
	 */
	private CBTMG executeInsertTempCBTMG(Connection conn,
										String _custacct,
										String _custcode,
										String _account,
										String _xchgmkt,
										BigDecimal _ar_trade,
										BigDecimal _ap_trade,
										BigDecimal _ar_redeem,
										BigDecimal _ar_int,
										BigDecimal _ar_overdue,
										BigDecimal _ar_cashmarginbuy,
										BigDecimal _ar_other) throws Exception {
		CBTMG rec = new CBTMG();
		rec.s_custacct = _custacct;
		rec.s_custcode = _custcode;
		rec.s_account = _account;
		rec.s_xchgmkt = _xchgmkt;
		rec.s_ar_trade = _ar_trade;
		rec.s_ar_redeem = _ar_redeem;
		rec.s_ar_int = _ar_int;
		rec.s_ar_overdue = _ar_overdue;
		rec.s_ar_cashmarginbuy = _ar_cashmarginbuy;
		rec.s_ar_other = _ar_other; 
		rec.s_ap_trade = _ap_trade;			
		return addCBTMG(rec);
	}




    /**
     * Overwrites the seven amount fields of rec in place. rec stays in cbtmgmap, so the next
     * getCBTMG lookup in find_arap sees the new totals; the account and market fields keep their
     * values.
     */
    private void executeUpdateTempCBTMG(Connection conn, CBTMG rec, String _custacct, String _custcode,
        String _account, String _xchgmkt, BigDecimal _ar_trade, BigDecimal _ap_trade, BigDecimal _ar_redeem,
        BigDecimal _ar_int, BigDecimal _ar_overdue, BigDecimal _ar_cashmarginbuy, BigDecimal _ar_other)
        throws Exception {
        rec.s_ap_trade = _ap_trade;
        rec.s_ar_trade = _ar_trade;
        rec.s_ar_redeem = _ar_redeem;
        rec.s_ar_int = _ar_int;
        rec.s_ar_overdue = _ar_overdue;
        rec.s_ar_cashmarginbuy = _ar_cashmarginbuy;
        rec.s_ar_other = _ar_other;
    }

    /**
     * Follows a chain of BC movements: it finds the mcsd row whose out reference equals Lr_MCSD's
     * in reference, moves Lr_MCSD onto that row's in reference, and continues until the chain
     * reaches a BU entry or has no further link.
     */
    private void find_BC02(Connection conn, MCSDContent Lr_MCSD, MCSDContent Lr_MCSDo) throws Exception {
        ResultSet rs_bc02 = selectBC02(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno());
        // Only the first matching row is followed; with no match the chain ends and nothing is
        // inserted.
        if (rs_bc02.next()) {
            Lr_MCSD.setIntype(rs_bc02.getString("s_intype"));
            Lr_MCSD.setIndate(rs_bc02.getDate("s_indate"));
            Lr_MCSD.setInno(rs_bc02.getString("s_inno"));
            if (Lr_MCSD.getIntype().equalsIgnoreCase("BU")) {
                // The customer, share and units come from Lr_MCSDo, the row the chain started
                // from, so a chain ending in BU adds the starting BC row's units to temp_mcsdtab.
                executeInsertTempMCSDTAB(conn, Lr_MCSDo.getCustacct(), Lr_MCSDo.getCustcode(), Lr_MCSDo
                    .getSharecode(), Lr_MCSDo.getInunit());
            } else if (Lr_MCSD.getIntype().equalsIgnoreCase("BC")) {
                // A BC link recurses one level deeper with the moved reference; any other type
                // ends the chain without an insert.
                find_BC02(conn, Lr_MCSD, Lr_MCSDo);
            }
        }
        // Closed only after any deeper call returns, so each level of the chain keeps its result
        // set open until the levels below it finish.
        rs_bc02.close();
    }

    /**
     * Rebuilds the cash/margin balances brought forward up to the given last date.
     */
    private HashMap find_BF_Monthly(Connection conn, java.sql.Date _pdate, java.sql.Date _lastdate,
            String _custacct, String _custcode, String _xchgmkt) throws Exception {
        JCBLContent Lr_JCBL = new JCBLContent();
        Lr_JCBL.init(getGlobal());
        MCBLContent Lr_MCBL = new MCBLContent();
        Lr_MCBL.init(getGlobal());

        // The starting balance is the hmcbl row dated butil.getBankDate(_pdate, -1); tseqno below
        // marks the highest sequence number allowed on _lastdate.
        Date postdate = butil.getBankDate(_pdate, -1);
        // highest sequence number on the last date
        String tseqno = bformat.formatDate(_lastdate, "YYYYMMDD") + "99999999";

        java.sql.Date sql_postdate = new java.sql.Date(postdate.getTime());
        ResultSet rs_mcbl_bf = selectHMCBL_BF(conn, sql_postdate, _custacct, _custcode, _xchgmkt);
        // Without such a row, Lr_MCBL keeps the values it got from init and the replay starts from
        // them.
        if (rs_mcbl_bf.next()) {
            Lr_MCBL.fetchResult(rs_mcbl_bf);
        }

        // Finding JCBL
        ResultSet rs_jcbl = selectJCBL(conn, _custacct, _custcode, _xchgmkt, _pdate);
        // Rows come ordered by s_seqno from due date _pdate onward. Each one is fed to
        // post_cash_margin_balance, which returns the updated JCBL and MCBL that the next row
        // builds on.
        while (rs_jcbl.next()) {
            Lr_JCBL.fetchResult(rs_jcbl);
            // The replay stops at the first IN or IP row, or at the first sequence number that
            // fsutil.gt finds greater than tseqno; rows after that point do not reach the
            // balances.
            if ((Lr_JCBL.getCbreftype().equals("IN")) || (Lr_JCBL.getCbreftype().equals("IP"))
                    || fsutil.gt(Lr_JCBL.getSeqno(), tseqno)) {
                break;
            }
            HashMap hash_cb = sbtp016_2.post_cash_margin_balance(conn, Lr_JCBL, Lr_MCBL, Lr_JCBL.getHavestock());
            Lr_JCBL = (JCBLContent) hash_cb.get("Lr_JCBL");
            Lr_MCBL = (MCBLContent) hash_cb.get("Lr_MCBL");

        }


        rs_mcbl_bf.close();
        rs_jcbl.close();

        // post_find_cash reads the four balances back by these key names.
        HashMap _hash = new HashMap();
        _hash.put("cashbalance", Lr_MCBL.getCashbalance());
        _hash.put("margbalance", Lr_MCBL.getMargbalance());
        _hash.put("availbalance", Lr_MCBL.getAvailbalance());
        _hash.put("availmargbalance", Lr_MCBL.getAvailmargbalance());
        return _hash;
    }

    /**
     * Computes one share holding's call and force values and stores them in the "callforce" map
     * under the account. Gr_MargCallPN selects the call rate and Gr_MargForceSell the force rate
     * from the TML rates.
     */
    private void find_CallForce(Connection conn, String _account, String _purpose, BigDecimal _unit,
            BigDecimal _closeprice, BigDecimal _margrate, TMLContent Lr_TML, int Gr_MargCallPN,
            int Gr_MargForceSell) throws Exception {
        BigDecimal callrate = BigDecimal.ZERO;
        BigDecimal forcerate = BigDecimal.ZERO;
        boolean foundflag = true;
        // Call rate choice: 0 company initial, 1 standard initial, 8 company call, 9 standard
        // call. Any other value leaves the rate at zero.
        if (Gr_MargCallPN == 0) {
            callrate = new BigDecimal(Lr_TML.getCompinitialrate());
        } else if (Gr_MargCallPN == 1) {
            callrate = new BigDecimal(Lr_TML.getStdinitialrate());
        } else if (Gr_MargCallPN == 8) {
            callrate = new BigDecimal(Lr_TML.getCompcallrate());
        } else if (Gr_MargCallPN == 9) {
            callrate = new BigDecimal(Lr_TML.getStdcallrate());
        }

        // Force rate choice: 0 company call, 1 standard call, 2 company initial, 3 standard
        // initial, 8 company force-sell, 9 standard force-sell. Any other value leaves the rate at
        // zero.
        if (Gr_MargForceSell == 0) {
            forcerate = new BigDecimal(Lr_TML.getCompcallrate());
        } else if (Gr_MargForceSell == 1) {
            forcerate = new BigDecimal(Lr_TML.getStdcallrate());
        } else if (Gr_MargForceSell == 2) {
            forcerate = new BigDecimal(Lr_TML.getCompinitialrate());
        } else if (Gr_MargForceSell == 3) {
            forcerate = new BigDecimal(Lr_TML.getStdinitialrate());
        } else if (Gr_MargForceSell == 8) {
            forcerate = new BigDecimal(Lr_TML.getCompforcesellrate());
        } else if (Gr_MargForceSell == 9) {
            forcerate = new BigDecimal(Lr_TML.getStdforcesellrate());
        }


        BigDecimal CallLMV = BigDecimal.ZERO;
        BigDecimal CallSMV = BigDecimal.ZERO;
        BigDecimal ForceLMV = BigDecimal.ZERO;
        BigDecimal ForceSMV = BigDecimal.ZERO;

        // The stored values are read only to learn whether a record exists; all four are computed
        // again below and overwrite them.
        CallForce cf = getCallForce(_account);
        if (cf != null) {
            CallLMV = cf.s_calllmv == null ? BigDecimal.ZERO : cf.s_calllmv;
            CallSMV = cf.s_callsmv == null ? BigDecimal.ZERO : cf.s_callsmv;
            ForceLMV = cf.s_forcelmv == null ? BigDecimal.ZERO : cf.s_forcelmv;
            ForceSMV = cf.s_forcesmv == null ? BigDecimal.ZERO : cf.s_forcesmv;
        } else {
            foundflag = false;
        }

        /*
         * Call_MV = (1 - (1 - callrate / 100) * (1 - (_margrate / 100) / (1 - G_FIX_Margin))) *
         * (unit * price)
         */
        BigDecimal hundred = ONE_HUNDRED;
        BigDecimal one = new BigDecimal(1);
        // Example with margrate 60, G_FIX_Margin 0, callrate 30, 1000 units at price 10: 1 − 0.6 =
        // 0.4, (1 − 0.3) × 0.4 = 0.28, 1 − 0.28 = 0.72, and 0.72 × 10000 gives CallLMV 7200.
        CallLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        CallLMV = one.subtract(one.subtract(callrate.divide(hundred)).multiply(CallLMV));
        CallLMV = CallLMV.multiply(_unit.multiply(_closeprice));
        /*
         * Force_MV = (forcerate / 100) * (1 - (_margrate / 100) / (1 - G_FIX_Margin)) *
         * (unit * price)
         */

        ForceLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        ForceLMV = one.subtract(forcerate.divide(hundred).multiply(ForceLMV));
        ForceLMV = one.subtract(ForceLMV).multiply(_unit.multiply(_closeprice));

        // Short-side values are always stored as zero by this method.
        CallSMV = BigDecimal.ZERO;
        ForceSMV = BigDecimal.ZERO;
        // An existing record is updated in place; otherwise a new one is put into the map.
        if (foundflag) {
            executeUpdateCallForce(conn, CallLMV, CallSMV, ForceLMV, ForceSMV, _account);
        } else {
            executeInsertCallForce(conn, _account, CallLMV, CallSMV, ForceLMV, ForceSMV);
        }
    }

    /**
     * Sums, per customer, the market value of the BU units in temp_mcsdbu net of commission and
     * VAT, and the margin used on them. post_cal_status uses the result when CASHWITHDRAW is "3".
     */
    private HashMap find_mktvalBU02(Connection conn, String _custacct, String _custcode, java.sql.Date _pdate,
            int Gr_MargRateFlag) throws Exception {
        BigDecimal _SummktvalBU02 = BigDecimal.ZERO;
        BigDecimal _Sumpnused02 = BigDecimal.ZERO;
        boolean calcoldcomm = false;
        BigDecimal commrate = BigDecimal.ZERO;
        BigDecimal _mktvalBU02 = BigDecimal.ZERO;
        BigDecimal _pnused02 = BigDecimal.ZERO;
        BigDecimal _closeprice = BigDecimal.ZERO;


        // With the market price flag "1", commission is either the fixed LMVCOMMRATE or, when
        // USENEWCOMM is not "1", a per-share rate looked up inside the loop; with any other flag
        // no commission is taken off.
        if (PS.MktPriceFlag.equals("1")) {
            if (M_UseNewCOMM.equals("1")) {
                commrate = new BigDecimal(M_LMVCOMMRate);
            } else {
                calcoldcomm = true;
            }
        } else {
            commrate = BigDecimal.ZERO;
        }

        String _sharecode = null;
        BigDecimal _suminunit = BigDecimal.ZERO;
        BigDecimal _margrate = BigDecimal.ZERO;
        BigDecimal mktval = BigDecimal.ZERO;
        ResultSet rs_bu02 = selectBU02(conn, _custacct, _custcode);
        // One row per share; each share is priced at the bid price from sbtp017_3 for _pdate.
        while (rs_bu02.next()) {
            _sharecode = rs_bu02.getString("s_sharecode");
            _suminunit = new BigDecimal(rs_bu02.getString("s_inunit"));

            _mktvalBU02 = BigDecimal.ZERO;
            _pnused02 = BigDecimal.ZERO;
            _closeprice = sbtp017_3.get_bidprice(conn, _sharecode, _pdate);
            boolean _margflag = slib.findShareCB_Marginable(conn, _sharecode, _pdate, "1");
            // A share that is not marginable counts at margin rate 100, so all of its value counts
            // as margin used.
            if (_margflag) {
                _margrate = slib.findCBMarginRate(conn, _custacct, _custcode, _sharecode, BigDecimal.ZERO,
                        _pdate, "1", Gr_MargRateFlag + "");
            } else {
                _margrate = ONE_HUNDRED;
            }

            // The customer's commission type and the share's rate are looked up again for every
            // share.
            if (calcoldcomm) {
                String custtype = kn0001.kn_cust_commissiontype(conn, _custcode, _pdate);
                commrate = sbtp300_1.get_commrate(conn, _sharecode, custtype, _pdate);
            }

            // Market value net of commission and VAT on commission
            mktval = fsutil.multiply(_suminunit, _closeprice);
            mktval = fsutil.minus(mktval, fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED)));

            // Example: 1000 units at 10 with commission 0.25 and VAT 7: 10000 − 25 = 9975, then
            // 9975 × 0.0025 = 24.9375 and × 0.07 = 1.745625, leaving 9973.254375. The VAT is
            // worked out from the already reduced value.
            BigDecimal tmp_amt = fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED));
            tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(G_VatRate, ONE_HUNDRED));
            mktval = fsutil.minus(mktval, tmp_amt);


            _mktvalBU02 = mktval;
            // Margin used for the share is the net value × margrate / 100; at margrate 60 the
            // example above gives about 5983.95.
            _pnused02 = fsutil.multiply(_mktvalBU02, fsutil.divide(_margrate, ONE_HUNDRED));
            _SummktvalBU02 = fsutil.add(_SummktvalBU02, _mktvalBU02);
            _Sumpnused02 = fsutil.add(_Sumpnused02, _pnused02);
        }
        rs_bu02.close();
        HashMap ht = new HashMap();
        ht.put("mktvalbu02", _SummktvalBU02);
        ht.put("pnused02", _Sumpnused02);
        return ht;
    }

    /**
     * Returns the Calendar DAY_OF_WEEK value, where Sunday is 1 and Friday is Calendar.FRIDAY, 6.
     */
    private int getWeekDay(java.sql.Date _date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(_date);
        return (cal.get(java.util.Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns the customer's custody fee from whichever store the optimization step filled; a
     * customer with no entry in the map gives zero.
     */
    private BigDecimal post_sumcustody(Connection conn, String _custcode) throws Exception {
        BigDecimal totalcustodee = BigDecimal.ZERO;
        if (usingTSBOTempTable) {
            ResultSet rs = selectTSBO(conn, _custcode);
            if (rs.next()) {
                totalcustodee = rs.getBigDecimal("s_custodyfee");
            }
            close(rs);
        } else {
            Map<String, TSBO> tsbomap = (Map<String, TSBO>) DataManager.get("temptsbo");
            if (tsbomap != null) {
                TSBO t = tsbomap.get(_custcode);
                if (t != null) {
                    return t.s_custodyfee == null ? BigDecimal.ZERO : t.s_custodyfee;
                }
            }
        }
        return totalcustodee;
    }

    /**
     * Returns the customer's transfer fee from temp_tsa or the "temptsa" map in the same way; a
     * missing map entry gives zero.
     */
    private BigDecimal post_sumtransferfee(Connection conn, String _custcode) throws Exception {
        BigDecimal totaltransfer = BigDecimal.ZERO;
        if (usingTSATempTable) {
            ResultSet rs = selectTSA(conn, _custcode);
            if (rs.next()) {
                totaltransfer = rs.getBigDecimal("s_transferringfee");
            }
            close(rs);
        } else {
            Map<String, TSA> tsamap = (Map<String, TSA>) DataManager.get("temptsa");
            if (tsamap != null) {
                TSA t = tsamap.get(_custcode);
                if (t != null) {
                    return t.s_transferringfee == null ? BigDecimal.ZERO : t.s_transferringfee;
                }
            }
        }
        return totaltransfer;
    }




    // Prepare user parameter
    private void prepareTCC2(Connection conn) throws Exception {
        // Every setting is read from TCC2 by name and group as of PS.KNDATE and falls back to a
        // default when missing. Numeric settings go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException and stops initial.
        G_CALMKTRIGHT09 = dblib.getTCC2String(conn, "CALMKTRIGHT09", "CB", PS.KNDATE);
        if (G_CALMKTRIGHT09 == null) {
            G_CALMKTRIGHT09 = "0";
        }

        G_CashWithDraw = dblib.getTCC2String(conn, "CASHWITHDRAW", "CB", PS.KNDATE);
        if (G_CashWithDraw == null) {
            G_CashWithDraw = "0";
        }
        G_PP21CALCEE = dblib.getTCC2String(conn, "PP21CALCEE", "CB", PS.KNDATE);
        if (G_PP21CALCEE == null) {
            G_PP21CALCEE = "0";
        }
        G_APCALCEE = dblib.getTCC2String(conn, "APCALCEE", "CB", PS.KNDATE);
        if (G_APCALCEE == null) {
            G_APCALCEE = "0";
        }

        String colval = dblib.getTCC2String(conn, "SEGREGRATE", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_Segregrate = Integer.parseInt(colval);
        } else {
            // SEGREGRATE defaults to 1; post_cal_status raises a negative segregamt to zero only
            // when this is 0.
            G_Segregrate = 1;
        }
        colval = dblib.getTCC2String(conn, "USEBALANCE", "SEGREGATE", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_SEGREGATE = Integer.parseInt(colval);
        } else {
            G_SEGREGATE = 2;
        }

        colval = dblib.getTCC2String(conn, "MONTHINTLASTDATE", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_MonthIntLastDate = Integer.parseInt(colval);
        } else {
            G_MonthIntLastDate = 1;
        }
        colval = dblib.getTCC2String(conn, "SEGMONTHINT", "SEGREGATE", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_SegregMonthInt = Integer.parseInt(colval);
        } else {
            G_SegregMonthInt = 1;
        }

        colval = dblib.getTCC2String(conn, "EEINCMONTHINT", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_EEIncMonthInt = Integer.parseInt(colval);
        } else {
            G_EEIncMonthInt = 1;
        }
        colval = dblib.getTCC2String(conn, "WITHDRAWBC", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_WITHDRAWBC = Integer.parseInt(colval);
        } else {
            G_WITHDRAWBC = 0;
        }
        colval = dblib.getTCC2String(conn, "FIXMARGIN", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_FIX_Margin = Integer.parseInt(colval);
        } else {
            G_FIX_Margin = 0;
        }

        // calculate margin call/force sell by share
        G_CALLFORCEBYSHARE = dblib.getTCC2String(conn, "CALLFORCEBYSHARE", "CB", PS.KNDATE);
        // Any value other than "1" is set to "0", so later code only has to compare with "0" or
        // "1".
        if (G_CALLFORCEBYSHARE == null || G_CALLFORCEBYSHARE.equals("")
                || !fsutil.eq(G_CALLFORCEBYSHARE, "1")) {
            G_CALLFORCEBYSHARE = "0";
        }

        G_CalOverdueInt = dblib.getTCC2String(conn, "CALOVERDUEINT", "CALLINEAVAIL", PS.KNDATE);
        if (G_CalOverdueInt == null || G_CalOverdueInt.equals("")) {
            G_CalOverdueInt = "1";
        }

        G_APEXCLUDETT = dblib.getTCC2String(conn, "APEXCLUDETT", "TRADE", PS.KNDATE);
        if (G_APEXCLUDETT == null || G_APEXCLUDETT.equals("")) {
            G_APEXCLUDETT = null;
        }

        colval = dblib.getTCC2String(conn, "MARGINRATIOEXCAP", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_MARGINRATIOEXCAP = Integer.parseInt(colval);
        } else {
            G_MARGINRATIOEXCAP = 0;
        }

        colval = dblib.getTCC2String(conn, "INCLUCUSTOFEE", "CASH", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_INCLUCUSTOFEE = Integer.parseInt(colval);
        } else {
            G_INCLUCUSTOFEE = 0;
        }

        colval = dblib.getTCC2String(conn, "INCLUTFFEE", "CASH", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_INCLUTFFEE = Integer.parseInt(colval);
        } else {
            G_INCLUTFFEE = 0;
        }
        colval = dblib.getTCC2String(conn, "CUSTOFEEDNDATE", "CASH", PS.KNDATE);
        // Example: "15" is kept as 15, while "45" and "0" both give 0.
        if (colval != null && !colval.equals("") && !fsutil.eq(colval, "0")
                && Integer.parseInt(colval) <= 30) {
            G_CUSTOFEEDNDATE = Integer.parseInt(colval);
        } else {
            G_CUSTOFEEDNDATE = 0;
        }
        colval = dblib.getTCC2String(conn, "CALINTMETHOD", "CB", PS.KNDATE);
        if (colval != null && !colval.equals("")) {
            G_LOANINTDIFFBUAMT = Integer.parseInt(colval);
        } else {
            G_LOANINTDIFFBUAMT = 0;
        }

        // Prepare Vat Rate
        ResultSet rs_tvr = selectTVR(conn, getPostdate());
        // tvr rows come newest first, so only the first row, the rate in force on the post date,
        // is read.
        if (rs_tvr.next()) {
            G_VatRate = new BigDecimal(rs_tvr.getString("s_vatrate"));
        }
        rs_tvr.close();

        // Checked once here, so the month-end DTMG work in post_find_mktval does not test for the
        // table on every row.
        G_DTMGExist = dblib.isTableExists(conn, "dtmg");

        // last bank date of the month
        G_lastdateofmonth = butil.getLastDateOfMonth(getPostdate());
        // The month end from getLastDateOfMonth goes through getBankDate with offset 0 before it
        // is kept for the month-end test.
        G_lastdateofmonth = butil.getBankDate(G_lastdateofmonth, 0);

        M_UseNewCOMM = dblib.getTCC2String(conn, "USENEWCOMM", "TRADE", PS.KNDATE);
        if (M_UseNewCOMM == null || M_UseNewCOMM.equals("")) {
            M_UseNewCOMM = "0";
        }

        M_LMVCOMMRate = dblib.getTCC2String(conn, "LMVCOMMRATE", "CB", PS.KNDATE);
        if (M_LMVCOMMRate == null || M_LMVCOMMRate.equals("")) {
            M_LMVCOMMRate = "0";
        }
    }


	/**
	 * return the TVRs effective on or before the given date, latest first
	 */
	private ResultSet selectTVR(Connection conn,java.sql.Date _pdate) throws Exception{
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("select s_effdate, s_vatrate from tvr ");
	  knsql.append("where s_effdate <= ?effdate ");	
	  knsql.append("order by s_effdate desc");
	  knsql.setParameter("effdate",_pdate);
	  return knsql.executeQuery(conn); 
	}

	
	/**
	 * add a CBTMG into the data manager
	 * @param rec -- CBTMG instance
	 * @return CBTMG
	 */
	public CBTMG addCBTMG(CBTMG rec){
		if (rec!=null){
			Map<String,CBTMGRecord> cbtmgmap = (Map<String,CBTMGRecord>)DataManager.get("cbtmgmap");
			if (cbtmgmap == null){
		  	cbtmgmap = new HashMap<String,CBTMGRecord>();
		  	DataManager.put("cbtmgmap",cbtmgmap);
			}
			// One CBTMGRecord per account: put replaces any earlier record stored under the same
			// account, and getCBTMG then finds the market inside that record.
			cbtmgmap.put(rec.s_account,new com.fs.sba.struct.CBTMGRecord(rec.s_account,rec));			
		}
		return rec;
	}

	
	
	/**
	 * add a TMGContent instance to the data manager
	 * @param rec -- TMGContent instance
	 * @return TMGContent instace
	 */
	public TMGContent addTMGContent(TMGContent rec){
		if (rec!=null){
			Map<String,TMGRecord> tmgmap = (Map<String,TMGRecord>)DataManager.get("tmgmap");
			if (tmgmap == null){
		  	tmgmap = new HashMap<String,TMGRecord>();
		  	DataManager.put("tmgmap",tmgmap);
			}
			// One TMGRecord per account in the same way; getTMGContent then finds the custacct,
			// custcode and market inside it.
			tmgmap.put(rec.getAccount(),new com.fs.sba.struct.TMGRecord(rec.getAccount(),rec));			
		}
		return rec;
	}
	
	
	/**
	 * select hmcbl joined with temp_jcbl and insert the summed buyamt into temporary table temp_hmcbl
	 */
	public void create_temp_hmcbl_sum(Connection conn,java.sql.Date _bdate,java.sql.Date _pdate)throws Exception{
		// Reads temp_jcbl, so one of the create_temp_jcbl methods must have filled it earlier in
		// the same run.
		String tabname = this.getTableName(conn,"temp_hmcbl");
		String jcbl_tabname = this.getTableName(conn,"temp_jcbl");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select a.s_account,s_postdate,s_margbalance ,sum (s_buyamt) buyamt ");
		// The left outer join keeps every hmcbl row even when temp_jcbl has no buy on that
		// account, due date and market. sum(s_buyamt) is then null for that row, not 0.
		knsql.append("from hmcbl a left outer join "+jcbl_tabname+" b ");
		knsql.append("on a.s_account = b.s_account ");
		knsql.append("and a.s_postdate = b.s_duedate "); 
		knsql.append("and a.s_xchgmkt  = b.s_xchgmkt ");
		knsql.append("where a.s_custacct = '6' ");
		knsql.append("and a.s_postdate >= ?bdate and a.s_postdate <= ?pdate ");
		// Grouping by account, date and balance collapses the matching buy rows into one summed
		// buyamt per hmcbl row. post_cal_in turns a null sum into zero through resetNullToZero.
		knsql.append("group by 1,2,3 ");
		knsql.append("order by 1,2 ");
		knsql.setParameter("pdate",_pdate);
	  knsql.setParameter("bdate",_bdate);
		int rows = knsql.executeUpdate(conn);
		
		Trace.debug(this,"create_temp_hmcbl_sum effected "+rows+" records.");	
	}


	
	/**
	 * select temp_jcbl1 joined with temp_opt by option type and insert to temporary table temp_jcbl
	 */
	public void create_temp_jcbl(Connection conn)throws Exception{
		String tabname = this.getTableName(conn,"temp_jcbl");
		String jcbl1_tabname = this.getTableName(conn,"temp_jcbl1");
		String opt_tabname = this.getTableName(conn,"temp_opt");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		// T1 accounts are charged the buy on its own due date.
		knsql.append("select a.s_account,s_duedate, buyamt ,s_xchgmkt ");
		// These are inner joins, so an account with no T1 or T2 option in temp_opt gets no rows in
		// temp_jcbl at all.
		knsql.append("from "+jcbl1_tabname+" a,"+opt_tabname+" b ");
		knsql.append("where  a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T1'  ");
		knsql.append("union ");
		// T2 accounts get the buy on the next bank day through the kd_bankdate database function,
		// and the third select adds it on the due date as well; union drops rows that are exact
		// duplicates.
		knsql.append("select a.s_account,kd_bankdate(s_duedate,+1) duedate,  buyamt ,s_xchgmkt ");
		knsql.append("from "+jcbl1_tabname+" a,"+opt_tabname+" b ");
		knsql.append("where a.s_account = b.s_account ");	
		knsql.append("and b.s_optiontype = 'T2' ");
		knsql.append("union ");
		knsql.append("select a.s_account, s_duedate,  buyamt ,s_xchgmkt ");
		knsql.append("from "+jcbl1_tabname+" a,"+opt_tabname+" b ");
		knsql.append("where a.s_account = b.s_account ");	
		knsql.append("and b.s_optiontype = 'T2' ");
		knsql.executeUpdate(conn);
	}
	
	
	/**
	 * select jcbl buy amounts due in the date range and insert to temporary table temp_jcbl
	 */
	public void create_temp_jcbl(Connection conn,java.sql.Date _bdate,java.sql.Date _pdate)throws Exception{
		String tabname = this.getTableName(conn,"temp_jcbl");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_account,s_duedate,sum(s_amt) buyamt,s_xchgmkt ");
		knsql.append("from jcbl ");
		// Used when there is no tloanopt table: BU amounts are summed per account, due date and
		// market for custacct '6' and charged on their own due dates.
		knsql.append("where s_cbreftype = 'BU' ");
		knsql.append("and s_duedate >= ?bdate ");
		knsql.append("and s_duedate <= ?pdate ");
		knsql.append("and s_custacct = '6' ");
		knsql.append("group by 1,2,4 ");
		knsql.setParameter("pdate",_pdate);
	  knsql.setParameter("bdate",_bdate);
		knsql.executeUpdate(conn);
	}
	
	
	/**
	 * select jcbl buy amounts due in the date range and insert to temporary table temp_jcbl1
	 */
	public void create_temp_jcbl1(Connection conn,java.sql.Date _pdate,java.sql.Date _bdate)throws Exception{
		// Same query as the three-argument create_temp_jcbl, but into temp_jcbl1 so the option
		// join can move the dates afterwards. The date arguments come in the order (_pdate,
		// _bdate) here.
		String tabname = this.create_temp_jcbl1_table(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select s_account,s_duedate,sum(s_amt) buyamt,s_xchgmkt ");
		knsql.append("from jcbl ");
		knsql.append("where s_cbreftype = 'BU' ");
		knsql.append("and s_duedate >= ?bdate  ");
		knsql.append("and s_duedate <= ?pdate ");
		knsql.append("and s_custacct = '6' ");
		knsql.append("group by 1,2,4 ");
		knsql.setParameter("pdate",_pdate);
	  knsql.setParameter("bdate",_bdate);
		knsql.executeUpdate(conn);
	}	
	
	
	/**
	 * select jcdm table and insert to temporary table
	 */
	public void create_temp_jcdm(Connection conn) throws Exception{
	  String tablename = create_temp_jcdm_table(conn);
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("insert into "+tablename+" ");
	  knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, "); 
	  knsql.append("s_duedate,s_transtype1,s_transtype2,");
	  knsql.append("s_dueremainamt,s_chqpassremainamt ");
	  knsql.append("from jcdm ");
	  knsql.append("where s_custacct = '6' ");
	  // Keeps only rows with some positive remaining, due-remaining or cheque-pass-remaining
	  // amount.
	  knsql.append(" and (s_remainamt > 0 or s_dueremainamt > 0 or s_chqpassremainamt > 0) ");
	  knsql.executeUpdate(conn);
	  
	  // The index is built only on SQL Server.
	  if (KN0001.isSQLSERVER(conn)){
	  knsql.clear();
    knsql.append("create index temp_jcdm_idx1 on "+tablename+" ");
    knsql.append("(s_custacct,s_custcode,s_account,s_xchgmkt,");
    knsql.append("s_subtype,s_duedate,s_transtype1,s_transtype2) ");
    knsql.executeUpdate(conn);		  
	  }  
	  
    knsql.clear();
    // Nulls become 0 so the sums in selectJCDM are numbers; find_arap builds BigDecimals from
    // their text and would fail on null.
    knsql.append("update "+tablename+" set s_dueremainamt = 0 where s_dueremainamt is null "); 
    knsql.executeUpdate(conn);
    
    knsql.clear();
    knsql.append("update "+tablename+" set s_chqpassremainamt = 0 where s_chqpassremainamt is null "); 
    knsql.executeUpdate(conn);    
	}
	
	
	/**
	 * select unconfirmed jxd rows and insert to temporary table temp_jxd
	 */
	public void create_temp_jxd(Connection conn) throws Exception{   
		// Lists the market, share and ex date of each jxd entry with no post-confirm date, using
		// tst and tmst to find the share's market; distinct removes repeats. prepareHCO joins this
		// table with mxd.
		String tabname = this.getTableName(conn,"temp_jxd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,s_xdate ");
		knsql.append("from jxd a, tmst b, tst c ");
		knsql.append("where a.s_postcnfdate is null ");
		knsql.append("and a.s_sharecode = c.s_sharecode  ");
		knsql.append("and b.s_shareid = c.s_shareid ");
		knsql.executeUpdate(conn);
	}
	
	
	/**
	 * temp table temp_jxd
	 */
	public void create_temp_jxd_table(Connection conn) throws Exception{
	  String tablename = this.getTableName(conn,"temp_jxd");
		boolean sqlserver = KN0001.isSQLSERVER(conn);	
		if (sqlserver){
      TemporaryTable t = this.createTemporaryTable("temp_jxd");
      // 12 and 91 are the java.sql.Types codes for VARCHAR and DATE.
      t.addSchema("s_xchgmkt",12,1);
      t.addSchema("s_sharecode",12,30);
      t.addSchema("s_xdate",91);
      // Applies the collation from getCollate to the new table.
      t.setCollate(getCollate());
     tablename = t.create(conn); 	
		}		
		if (!sqlserver){
      KnSQL knsql = new KnSQL(this);
      if (KN0001.isINFORMIX(conn)){
        knsql.append("delete from "+tablename);        	
      }else{
      	knsql.append("delete from "+tablename);
      }
      knsql.executeUpdate(conn);	 	
		}
	}
	
	
	/**
	 * Insert Roundup Date to temp table
	 * 查出需作進位之調整日期存入 temp table temp_jxr
	 */
	public void create_temp_jxr(Connection conn) throws Exception{
		String tabname = this.getTableName(conn,"temp_jxr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,a.s_xdate, a.s_seqno ");
		knsql.append("from jxrd a, tmst b, tst c  ");
		// Selects jxrd rows with roundup flag '2', no odd reference type yet, and positive odd
		// units and odd pay rate; prepareHCO joins them with mxrd by share, ex date and sequence
		// number.
		knsql.append("where a.s_roundupflag = '2' ");
		knsql.append("and a.s_oddreftype is null ");
		knsql.append("and a.s_oddunit > 0 ");
		knsql.append("and a.s_oddpayrate > 0 ");
		knsql.append("and a.s_sharecode = c.s_sharecode ");
		knsql.append("and b.s_shareid = c.s_shareid ");
		knsql.executeUpdate(conn);
	}
	
	
	/**
	 * temp table temp_jxr
	 */
	public void create_temp_jxr_table(Connection conn) throws Exception{
	  // Same create-or-empty pattern for temp_jxr, which keeps s_seqno so prepareHCO can match
	  // mxrd rows exactly.
	  String tablename = this.getTableName(conn,"temp_jxr");
	  boolean sqlserver = KN0001.isSQLSERVER(conn);
	  if (sqlserver){
      TemporaryTable t = this.createTemporaryTable("temp_jxr");
      t.addSchema("s_xchgmkt",Types.VARCHAR,1);
      t.addSchema("s_sharecode",Types.VARCHAR,30);
      t.addSchema("s_xdate",Types.DATE);
      t.addSchema("s_seqno",Types.INTEGER);
      t.setCollate(getCollate());
      tablename = t.create(conn);			  
	  }
	  if (!sqlserver){
	    KnSQL knsql = new KnSQL(this);
	    if (KN0001.isINFORMIX(conn)){
	      knsql.append("delete from "+tablename);          	
	    }else{
	    	knsql.append("delete from "+tablename);
	    }
	    knsql.executeUpdate(conn);
	  }
	}
	
	
	/**
	 * temp table
	 */
	public void create_temp_mcsd(Connection conn,java.sql.Date _pdate) throws Exception{
	  String tabname = this.getTableName(conn,"temp_mcsd");
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("insert into "+tabname+" ");
	  // For a date other than PS.KNDATE, holdings are rebuilt from mcsd movements: in-units are
	  // summed as positive and out-units as negative rows, both limited to movements that are not
	  // matured by _pdate. Example: 1000 in and 300 out give two rows that selectMCSDSum later
	  // nets to 700.
	  if (_pdate.compareTo(PS.KNDATE)!=0){
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose s_purpose, ");
	  	knsql.append("sum(s_inunit) s_unit,sum(s_inamtmake) s_amtmake ");
	  	knsql.append("from mcsd ");
	  	knsql.append("where s_inrealdate <= ?pdate ");
	  	knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
	  	knsql.append("and s_custacct = '6' ");
	  	knsql.append("and s_intype is not null ");
	  	knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose "); 
	  	knsql.append("union all ");
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose s_purpose, ");
	  	// Out amounts are kept positive while out units are negated, so amtmake adds up in and out
	  	// amounts.
	  	knsql.append(" (-1)*sum(s_outunit) unit,sum(s_outamt) amtmake ");
	  	knsql.append(" from mcsd ");
	  	knsql.append(" where s_outrealdate <= ?pdate ");
	  	knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
	  	knsql.append("and s_custacct = '6' ");
	  	knsql.append("and s_outtype is not null ");
	  	knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose ");
	  	knsql.setParameter("pdate",_pdate);
	  }else{
	  	// On PS.KNDATE itself the current mcsm positions are used instead, keeping only shares
	  	// where positive units exceed negative ones.
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,  ");
	  	knsql.append("s_purpose,(s_positiveunit-s_negativeunit) s_unit, s_fifoamt s_amtmake ");
	  	knsql.append("from mcsm  ");
	  	knsql.append("where s_positiveunit > s_negativeunit\t");         
	  	knsql.append("and s_custacct = '6' ");
	  }  
	  knsql.executeUpdate(conn);  
	}
	
	
	/**
	 * temp table
	 */
	public String create_temp_mcsd_table(Connection conn) throws Exception{
		String tablename = this.getTableName(conn,"temp_mcsd");
		boolean sqlserver = KN0001.isSQLSERVER(conn);
		if (sqlserver){
		  TemporaryTable t = this.createTemporaryTable("temp_mcsd");
		  // t.read copies the four key columns from mcsd's own definition; purpose, unit and
		  // amount are added with fixed types.
		  t.read(conn,"mcsd","s_custacct,s_custcode,s_account,s_sharecode");
		  t.addSchema("s_purpose",Types.VARCHAR,3);
		  t.addSchema("s_unit",Types.DECIMAL,22,4);
		  t.addSchema("s_amtmake",Types.DECIMAL,22,4);
		  tablename = t.create(conn);		
		  
		  KnSQL knsql = new KnSQL(this);
	    knsql.append("create index temp_mcsd_idx1 on "+tablename+" ");
	    knsql.append("(s_custacct,s_custcode,s_sharecode) ");
	    knsql.executeUpdate(conn); 
		}
		if (!sqlserver){
	    KnSQL knsql = new KnSQL(this);
	    if (KN0001.isINFORMIX(conn)){
	      knsql.append("delete from "+tablename);
	    }else{
	    	knsql.append("delete from "+tablename);
	    }
	    knsql.executeUpdate(conn);				
		}
		return tablename;
	}
	
	
	/**
	 * temp table
	 * 可購買額度
	 */
	public void create_temp_mcsdbu(Connection conn) throws Exception{
	  // Groups temp_mcsdtab again, because find_BC02 may have added rows for a customer and share
	  // that already had one, then indexes the result by customer for selectBU02.
	  String tabname = this.create_temp_mcsdbu_table(conn);
	  String tabname1 = this.getTableName(conn,"temp_mcsdtab");
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("insert into "+tabname+" ");
	  knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
	  knsql.append("from "+tabname1+" ");
	  knsql.append("group by 1,2,3 ");
	  knsql.executeUpdate(conn);
	  
	  knsql.clear();
	  knsql.append("create index temp_mcsdbu_idx1 on "+tabname);
	  knsql.append("(s_custacct,s_custcode) ");
	  knsql.executeUpdate(conn);
	}
	
	
	/**
	 * put a CallForce record into the data manager
	 */
	public void executeInsertCallForce(Connection conn,String _account,
		BigDecimal _callmv,BigDecimal _callmarg,BigDecimal _forcelmv,BigDecimal _forcesmv) throws Exception{
		Map<String,CallForce> cfmap = (Map<String,CallForce>)DataManager.get("callforce");
		if (cfmap == null){
			cfmap = new HashMap<String,CallForce>();
			DataManager.put("callforce",cfmap);
		}
		CallForce cf = new CallForce();
		cf.s_account = _account;
		cf.s_calllmv = _callmv;
		cf.s_callsmv = _callmarg;
		cf.s_forcelmv = _forcelmv;
		cf.s_forcesmv = _forcesmv;
		// Keyed by account; put replaces any earlier record for the same account.
		cfmap.put(cf.s_account,cf);
	}	
	
	
	/**
	 * insert a row into temporary table temp_mcsdtab
	 */
	public void executeInsertTempMCSDTAB(Connection conn,String _custacct,
		String _custcode,String _sharecode,BigDecimal _unit) throws Exception{
	  // Called by find_BC02 once create_temp_mcsdtab has created and filled the table.
	  String tabname = this.getTableName(conn,"temp_mcsdtab");
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("insert into "+tabname+" ");
	  knsql.append("values(?custacct,?custcode,?sharecode,?inunit) ");
	  knsql.setParameter("custacct",_custacct);
	  knsql.setParameter("custcode",_custcode);
	  knsql.setParameter("sharecode",_sharecode);
	  knsql.setParameter("inunit",_unit);
	  knsql.executeUpdate(conn);
	}
	
	/**
	 * set the AR/AP amounts of a TMGContent
	 */
	public void executeUpdateARAP(TMGContent tmg,BigDecimal _ar_trade,BigDecimal _ap_trade,
		BigDecimal _ar_redeem,BigDecimal _ar_moninterest,BigDecimal _ar_overdue,
		BigDecimal _ar_cashmargin,BigDecimal _ar_other,String _xchgmkt,String _custacct,
		String _custcode) throws Exception{
	  // Replaces rather than adds: the values passed in are the running totals from cbtmgmap, so
	  // setting them again gives the same result.
	  tmg.setArtrade(_ar_trade);
	  tmg.setAptrade(_ap_trade);
	  tmg.setArredeem(_ar_redeem);
	  tmg.setArmoninterest(_ar_moninterest);
	  tmg.setAroverdue(_ar_overdue);
	  tmg.setArcashmarginbuy(_ar_cashmargin);
	  tmg.setArother(_ar_other);
	}
	
	
	/**
	 * update the CallForce record of an account in the data manager
	 */
	public void executeUpdateCallForce(Connection conn,BigDecimal _callmv,BigDecimal _callsmv,
		BigDecimal _forcelmv,BigDecimal _forcesmv,String _account) throws Exception{
		// Does nothing when the map or the account's record is missing; find_CallForce calls it
		// only after getCallForce has found a record.
		Map<String,CallForce> cfmap = (Map<String,CallForce>)DataManager.get("callforce");
		if (cfmap!=null){
			CallForce cf = cfmap.get(_account);
			if (cf!=null){
		    cf.s_calllmv = _callmv;
		    cf.s_callsmv = _callsmv;
		    cf.s_forcelmv = _forcelmv;
		    cf.s_forcesmv = _forcesmv;
			}         
		}
	}
	
	
	/**
	 * set the block loan on every TMGContent of an account
	 */
	public void executeUpdateTMG(Connection conn,BigDecimal _blockloan,String _account) throws Exception{
		// Sets, not adds, blockloan on each market's TMGContent of the account. post_cal_in passes
		// interest plus fees and post_sumloanint the LOANINT total, so the later of the two calls
		// decides the value.
		TMGRecord rec = this.getTMGRecord(_account);	
		if (rec != null){
			Collection<TMGContent> tmglist = rec.getTMGContents();
			if (tmglist!=null){
				java.util.Iterator<TMGContent> iter = tmglist.iterator();
				while (iter.hasNext()){
					TMGContent tmg = iter.next();
					if (tmg!=null){
						tmg.setBlockloan(_blockloan);	
					}
				}
		  }	
		}
	}
	
	
	/**
	 * update TMG Collateral1
	 * @param Connection
	 * @param TMGContent
	 * @param BigDecimal
	 * @param String
	 * @param String
	 * @param String
	 */
	public void executeUpdateTMGCollateral1(Connection conn,TMGContent tmg,
		BigDecimal _collateral,String _custacct,String _custcode,
		String _xchgmkt)throws Exception{
		if (tmg!=null){
			BigDecimal value = null;
		  // Adds to the existing collateral; when the current value is null the amount is used as
		  // it is, so 300 on top of 700 gives 1000 and 300 on top of null gives 300.
		  value = (tmg.getCollateral1()==null)?_collateral:_collateral.add(tmg.getCollateral1());
	    tmg.setCollateral1(value);
		}			
	}
	
	
	/**
	 * update TMG Collateral2
	 * @param Connection
	 * @param TMGContent
	 * @param BigDecimal
	 * @param BigDecimal
	 * @param String
	 * @param String
	 * @param String
	 */
	public void executeUpdateTMGCollateral2(Connection conn,TMGContent tmg,
	  BigDecimal _collateral,BigDecimal _pnused,String _custacct,String _custcode,
	  String _xchgmkt) throws Exception{
		
		if (tmg!=null){
			BigDecimal value = null;
			// Collateral2 and pnused both grow by their amounts, with the same null rule as
			// collateral1.
			value = (tmg.getCollateral2()==null)?_collateral:_collateral.add(tmg.getCollateral2());
			tmg.setCollateral2(value);
		
			value = (tmg.getPnused()==null)?_pnused:_pnused.add(tmg.getPnused());
			tmg.setPnused(value);

		}			
	}	
	
  @Override
  public String fetchVersion() {
    // Appends this class's revision line to the parent's version text.
    StringBuilder sb = new StringBuilder();
    sb.append(super.fetchVersion());
    sb.append(SBTT017S8.class).append("=$Revision: FS-20131218-103040 $\n");
    return sb.toString();
  }


	
	
	/**
	 * 計算出客戶屬於AR科目及AP科目之餘額與各科目過期餘額
	 * 
	 */
	public void find_arap(Connection conn,java.sql.Date _pdate,String _faccount,String _taccount) throws Exception {
		BigDecimal		 			amt_ovd										= BigDecimal.ZERO;
		BigDecimal		 			amt											= BigDecimal.ZERO;
		String						transtype									= null;	
		String						custacct									= null;	
		String						custcode									= null;	
		String						account										= null;
		String						xchgmkt										= null;
		String						subtype										= null;
		java.sql.Date				duedate										= null;
		// Collects every CBTMG touched, with repeats, so the second loop can copy the final totals
		// into the TMG records.
		List<CBTMG> cblist = new Vector<CBTMG>();
		ResultSet 					rs_jcdm										= selectJCDM(conn, _faccount, _taccount);
		while (rs_jcdm.next()){
			custacct								= 	rs_jcdm.getString("s_custacct");
			custcode								= 	rs_jcdm.getString("s_custcode");			
			account									= 	rs_jcdm.getString("s_account");
			xchgmkt									=   rs_jcdm.getString("s_xchgmkt");
			subtype									= 	rs_jcdm.getString("s_subtype");
			duedate									=	rs_jcdm.getDate("s_duedate");
			String transtype1						= 	rs_jcdm.getString("s_transtype1");
			String transtype2						=   rs_jcdm.getString("s_transtype2");
			// selectJCDM returns these as group sums; create_temp_jcdm set their nulls to zero
			// first, so the BigDecimal conversions get numbers.
			BigDecimal dueremain					= 	new BigDecimal(rs_jcdm.getString("s_dueremain"));
			BigDecimal chqpassremain				= 	new BigDecimal(rs_jcdm.getString("s_chqpassremain"));
			// With ARonChqpass "0" the due-remaining amount is used; any other value uses the
			// cheque-pass remaining amount.
			if (PS.ARonChqpass.equals("0")) {
				amt = dueremain;
			} else {
				amt = chqpassremain;
			}
			amt = resetNullToZero(amt);
			// Rows with a zero or negative amount add nothing to any bucket.
			if (fsutil.gt(amt, BigDecimal.ZERO))
			{
				//------------------------------------------------------------AR OTHER----------------------------------------------
				if (subtype.equals("1") && transtype1.equals("9"))
				{
					// A row due on or before _pdate also counts in full as overdue; a later due
					// date adds zero overdue.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					// An existing record for this account and market gets the amount added to its
					// current totals; nulls count as zero.
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						// Example: ar_other 1000 plus a 500 row due on or before _pdate gives
						// ar_other 1500, and ar_overdue grows by 500.
						r_ar_other=r_ar_other.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						// The first row for the account and market starts a record with only
						// ar_other and ar_overdue set.
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					// Added on every row, so the same record can appear many times; the second
					// loop just writes the same totals again.
					cblist.add(cb);
				}
				//------------------------------------------------------------AP----------------------------------------------
				else if (subtype.equals("0"))
				{
					// AP takes subtype 0 rows whose transtype2 sorts below "I" as text and is not
					// in the APEXCLUDETT set; AP amounts never add to overdue.
					if (fsutil.lt(transtype2, "I")  && ! butil.isInset(G_APEXCLUDETT, transtype2) )
					{
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							// Only ap_trade grows; the other buckets are written back unchanged.
							r_ap_trade=r_ap_trade.add(amt);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							// A new record starts with the amount as ap_trade and every other
							// bucket zero.
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									zero_val,amt,zero_val,
									zero_val,zero_val,zero_val,
									zero_val);
						}
						cblist.add(cb);
					}
				}
				//------------------------------------------------------------AR TRADE / CASH MARGIN BUY----------------------------------------------
				else if (subtype.equals("1") && (fsutil.le(transtype2, "2") || transtype1.equals("5")))
				{
					// This branch takes subtype 1 rows with transtype2 up to "2" as text, or
					// transtype1 "5"; rows with transtype1 "9" were already caught by the first
					// branch.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					// transtype1 "3" with transtype2 "1" goes to the cash margin buy bucket; all
					// other rows of this branch go to AR trade.
					if(transtype1.equals("3") && transtype2.equals("1") )
					{
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							// Cash margin buy and overdue grow together, as in the other AR
							// branches.
							r_ar_cashmarginbuy=r_ar_cashmarginbuy.add(amt);
							r_ar_overdue=r_ar_overdue.add(amt_ovd);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							// A new record starts with only overdue and cash margin buy set.
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									zero_val,zero_val,zero_val,
									zero_val,amt_ovd,amt,
									zero_val);
						}
						cblist.add(cb);
					}
					else
					{						
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							// Example: ar_trade 2000 plus a 3000 row not yet due gives ar_trade
							// 5000 and leaves ar_overdue as it was.
							r_ar_trade=r_ar_trade.add(amt);
							r_ar_overdue=r_ar_overdue.add(amt_ovd);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							// A new record starts with only AR trade and overdue set.
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									amt,zero_val,zero_val,
									zero_val,amt_ovd,zero_val,
									zero_val);
						}
						cblist.add(cb);
					}
				}
				//------------------------------------------------------------AR REDEEM----------------------------------------------
				else if (subtype.equals("1") && transtype2.equals("3") && ! transtype1.equals("5"))
				{
					// Redemption rows are subtype 1 with transtype2 "3"; transtype1 "5" rows were
					// already taken by the previous branch.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						// Only the redeem and overdue buckets change.
						r_ar_redeem=r_ar_redeem.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,amt,
								zero_val,amt_ovd,zero_val,
								zero_val);
					}
					cblist.add(cb);
				}
				//------------------------------------------------------------AR MON INTEREST----------------------------------------------
				else if (subtype.equals("1") && (transtype2.equals("4") || transtype2.equals("7")) && ! "5".equals(transtype))
				{
					// Monthly interest rows are subtype 1 with transtype2 "4" or "7"; the amount
					// goes to ar_int and, when due, to overdue.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						r_ar_int=r_ar_int.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						// A new record starts with only interest and overdue set.
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								amt,amt_ovd,zero_val,
								zero_val);
					}
					cblist.add(cb);
				}
				//------------------------------------------------------------AR OVERDUE INTEREST----------------------------------------------
				else if (subtype.equals("1") && transtype2.equals("9") && G_CalOverdueInt.equals("1") && ! "5".equals(transtype))
				{
					// Overdue-interest rows (transtype2 "9") count only while CALOVERDUEINT is
					// "1", its default; otherwise they fall through and add nothing.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						// The amount adds to ar_other, as on the insert below, and to the overdue
						// total when past due.
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						r_ar_other=r_ar_other.add(amt);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					cblist.add(cb);
				}
			}
		}
		// The result set is fully read before any TMG record is written.
		rs_jcdm.close();

		// Copies each collected record's totals into the TMGContent for the same account,
		// custacct, custcode and market.
		for(CBTMG cb:cblist){

			if (cb==null) continue;
			custacct=cb.s_custacct;
			custcode=cb.s_custcode;
			account=cb.s_account;
			xchgmkt=cb.s_xchgmkt;
			BigDecimal ar_trade = cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
			BigDecimal ap_trade = cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
			BigDecimal ar_redeem = cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
			BigDecimal ar_int = cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
			BigDecimal ar_overdue = cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
			BigDecimal ar_cashmarginbuy = cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO	: cb.s_ar_cashmarginbuy;
			BigDecimal ar_other = cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
			//------------------------------------------------------------
			TMGContent Lr_TMG = getTMGContent(account, custacct, custcode, xchgmkt);
			if (Lr_TMG != null) {
				// Only the AR/AP fields are replaced; cash, market values and collateral already
				// on the record are kept.
				executeUpdateARAP(Lr_TMG, ar_trade, ap_trade, ar_redeem, ar_int,
						ar_overdue, ar_cashmarginbuy, ar_other,
						Lr_TMG.getXchgmkt(),Lr_TMG.getCustacct(),Lr_TMG.getCustcode());
			}
			else{
				// A new record carries only its keys and the AR/AP amounts; every other field
				// keeps the TMGContent default.
				Lr_TMG=new TMGContent();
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
				addTMGContent(Lr_TMG);
			}			
		}
	}
	
	/**
	 * 查詢CallForce 專案紀錄
	 * @param _account
	 * @throws Exception 
	 */
	public CallForce getCallForce(String _account) throws Exception {
		Map<String, CallForce> cfmap = (Map<String, CallForce>)DataManager.get("callforce");
		if(cfmap != null)
			return cfmap.get(_account);
		return null;
	}
	
	/**
	 * Returns null when the account has no record, or when its record holds nothing for the
	 * market.
	 */
	public CBTMG getCBTMG(String _account, String _xchgmkt) throws Exception{
		 CBTMGRecord rec = getCBTMGRecord(_account);
		 if (rec!=null) return rec.getCBTMGByXchgmkt(_xchgmkt);
		 else return null;
	}
	
	/**
	 * Matches custacct and custcode as well as the market within the account's record.
	 */
	public CBTMG getCBTMG(String _account, String _custacct, 
			String _custcode, String _xchgmkt) throws Exception {
		CBTMGRecord rec = getCBTMGRecord(_account);
		if (rec!=null) return rec.getCBTMG(_custacct, _custcode, _xchgmkt);
		else return null;
	}
	
	 /**
	  * A null account returns null before the map is read.
	  */
	 public CBTMGRecord getCBTMGRecord(String _account) throws Exception {
			if(_account == null) return null;
		    Map<String, CBTMGRecord> cbtmgmap = (Map<String, CBTMGRecord>)DataManager.get("cbtmgmap");
		    if(cbtmgmap != null)
			 return cbtmgmap.get(_account);
			return null;
	}
	
	public BigDecimal getCompInitialRate(Connection conn) throws Exception
	{
		// The cached rate is reused while the post date stays the same; clearCache forces a new
		// read.
		if(fsutil.eq(G_compdate,getPostdate())) 
		{
			return G_compinitrate;
		}
		else
		{
			BigDecimal initrate = BigDecimal.ZERO;
			// tml rows for market '1' and custacct '6' come newest first, so the first row is the
			// rate in force on the post date. With no row the rate is zero, and that zero is
			// cached too.
			ResultSet rs     = selectTML(conn,getPostdate());
			if(rs.next()) 
			{
				initrate = rs.getBigDecimal("s_comp_initialrate");
			}
			rs.close();
			G_compdate     = getPostdate();
			G_compinitrate = initrate;
			return initrate;
		}
	}
	
	public String getFromaccount() 
	{
		return this.getProperty("fromaccount");
	}
	
	public TMGContent getTMGContent(
			String _account,
			String _custacct, 
	        String _custcode, 
	        String _xchgmkt
	) throws Exception  { 
		// Returns null when the account has no TMGRecord; otherwise the record selects the entry
		// by custacct, custcode and market.
		TMGRecord rec = getTMGRecord(_account);
		if(rec != null) 
		{
			return rec.getTMGContent(_custacct, _custcode, _xchgmkt);
		}
		else
		{
			return null;
		}
	}
	
	public TMGRecord getTMGRecord(String _account) throws Exception 
	{
		// A null account returns null before the map is read.
		if(_account == null) return null;
		Map<String,TMGRecord> tmgmap = (Map<String,TMGRecord>)DataManager.get("tmgmap");
		if(tmgmap != null) 
		{
			return tmgmap.get(_account);
		}
		return null;
	}
	
	public String getToaccount() {
		return this.getProperty("toaccount");
	}
	
	public void initial(Connection conn,PostSystemValue _ps) throws Exception {
		// PS must be set first, because the helpers receive it and prepareTCC2 reads PS.KNDATE.
		PS       = _ps;
		slib     = new StockLibrary(getGlobal());
		/*
		 * Start Init Repository 
		 */
		sbtp017_3  = new SBTT017S3(getGlobal()); 
		// obtain(this) links each helper to this unit before it is initialised with the same
		// connection and settings.
		sbtp017_3.obtain(this);
		sbtp017_3.initial(conn,PS);
		sbtp016_2  = new SBTT016S2(getGlobal()); 
		sbtp016_2.obtain(this);
		sbtp016_2.initial(conn,PS);
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn,PS);
		sbtp300_1  = new SBTT300S1(getGlobal()); 
		sbtp300_1.obtain(this);
		sbtp300_1.initial(conn,PS);
		sbtp300_3  = new SBTT300S3(getGlobal()); 
		sbtp300_3.obtain(this);
		sbtp300_3.initial(conn,PS);
		/*
		 * End Init Repository 
		 */
		prepareTCC2(conn);
	}

	public BigDecimal intlib_dayinyear(java.sql.Date _pdate) throws Exception
	{
		int _yearvar = 0;
		int _yearmod = 0;
		int _result  = 0;
		
		// DayInYear "0" gives 365 and "2" gives 360; any other value counts the days of _pdate's
		// year.
		if(fsutil.eq(PS.DayInYear,"0")) {
			_result = 365;
		} else if(fsutil.eq(PS.DayInYear,"2")) {
			_result = 360;
		} else {
			// Uses the divisible-by-4 rule alone: a year divisible by 4 gives 366 and any other
			// gives 365.
			_yearvar = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate,"yyyyMMdd"));
			_yearmod = _yearvar % 4;
			if (_yearmod == 0) {
				_result = 366;
			} else {
				_result = 365;
			}
		}
		return new BigDecimal(_result);
	}    

	public void optimization(Connection conn,Connection refconn,java.sql.Date _pdate)
			throws Exception
	{
		log("#- Program Running in Step Create TEMP");
		// The month of _pdate, from its 1st to its calendar last day, is the window for the
		// balance, buy and fee temp data.
		java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate);
		java.sql.Date lastdate = fsutil.getLastDateOfMonth(_pdate);
		
		int result; 
			
		// temp_mcbl is created or emptied before either of the fills below.
		create_temp_mcbl_table(conn,_pdate); 
			
	    /*IF _pdate  = 月未最後營業日 且 月末計息為內含:
	    *    將當日計息利息併入月未最後營業日的MCBL  **/
		if (fsutil.eq(butil.getBankDate(lastdate,0) , _pdate)
				&& G_MonthIntLastDate == 1) 
		{
			// Example: when the run date is the month's last bank day but the calendar month end
			// has no hmcbl rows, the insert returns 0 and the run date's rows are copied instead.
			result = create_temp_mcbl(conn,lastdate);
			if(result == 0) create_temp_mcbl(conn,_pdate);
				
		}else{
			log("RCC Date ["+_pdate+"]");
			create_temp_mcbl(conn,_pdate);
		}
				
		// These tables must exist before create_temp_mcsd, the rights insert below,
		// create_temp_jxd and create_temp_jxr fill them.
		create_temp_mcsd_table(conn);
		create_temp_jxd_table(conn);
		create_temp_jxr_table(conn);
		create_temp_hmcbl_table(conn);
		create_temp_mcsd(conn,_pdate);
		// temp_right must be filled before its rows are copied into temp_mcsd below.
		create_temp_right(conn);
		
		String tabname  = getTableName(conn,"temp_mcsd");
		String right_tabname = getTableName(conn,"temp_right");
	
		KnSQL knsql            = new KnSQL(this);		
		/*
		 * 將temp_right放至temp_mcsd
		 */
		if (G_CALMKTRIGHT09.equals("0")) {
			// With CALMKTRIGHT09 "0", all rights go into temp_mcsd as purpose 09 with their new
			// units and cost unit1 × price.
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn); 
		} else {		
			// Otherwise unconfirmed rights (flag '0') become purpose 09 with their new units.
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '0' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			
			knsql.clear();
	
			// Confirmed rights (flag '1') become purpose 99 with the confirmed units.
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'99', ");
			knsql.append("sum(unit2),sum(unit2*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '1' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			
			knsql.clear();
			
			// The unconfirmed rest of confirmed rights, unit3, is added as purpose 09; for 1000
			// new and 600 confirmed that is 600 under 99 and 400 under 09.
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit3),sum(unit3*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '1' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		}
		
		// Filled only after the three inserts above; prepareHCO reads temp_jxd and temp_jxr at the
		// end of this method.
		create_temp_jxd(conn);
		create_temp_jxr(conn);
		create_temp_jcbl_table(conn);
		log("=======================================G_LOANINTDIFFBUAMT========================="
				+G_LOANINTDIFFBUAMT);

		// Only CALINTMETHOD 3 gathers buy amounts, so post_cal_in can subtract them from the
		// balances.
		if(G_LOANINTDIFFBUAMT == 3) 
		{
			// With a tloanopt table the buy dates are moved by each account's option type; without
			// it buys are charged on their due dates.
			if(dblib.isTableExists(conn,"tloanopt")) 
			{
				create_temp_opt(conn,_pdate);
				create_temp_jcbl1(conn,_pdate,_bdate);
				create_temp_jcbl(conn);
			} 
			else 
			{
				create_temp_jcbl(conn,_bdate, _pdate);
			}
			// Joins the balances with the gathered buys in place of the plain copy.
			create_temp_hmcbl_sum(conn,_bdate,_pdate);
		}
		else 
		{
			// Plain copy of the balances with buyamt 0.
			create_temp_hmcbl(conn, _bdate,_pdate);
		}
		
		// *3.計算待交割款的參數為3時, 申購者才要計算扣款

		if (G_CashWithDraw.equals("3")) 
		{ 
		    // Only CASHWITHDRAW "3" needs the BU holdings used by find_mktvalBU02.
		    create_temp_mcsdtab(conn,_pdate);  ///建待扣款MCSD資料
		         			
		    if (G_WITHDRAWBC == 1) 
		    { 
		        
		         // find_BC02 moves Lr_MCSD along the chain while Lr_MCSDo keeps the starting row;
		         // both objects are reused for every row.
		         MCSDContent Lr_MCSD = new MCSDContent(); 
		         Lr_MCSD.init(getGlobal()); 
		         MCSDContent Lr_MCSDo = new MCSDContent();
		         Lr_MCSDo.init(getGlobal());
		         ResultSet rs_mcsd = selectMCSD(conn,_pdate);
		         while(rs_mcsd.next()) {
		        	Lr_MCSD.setIntype(rs_mcsd.getString("s_intype"));
		            Lr_MCSD.setIndate(rs_mcsd.getDate("s_indate"));
		    		Lr_MCSD.setInno(rs_mcsd.getString("s_inno"));
		    		Lr_MCSD.setCustacct(rs_mcsd.getString("s_custacct"));
		    		Lr_MCSD.setCustcode(rs_mcsd.getString("s_custcode"));
		    		Lr_MCSD.setSharecode(rs_mcsd.getString("s_sharecode"));
		    		Lr_MCSD.setInunit(new BigDecimal(rs_mcsd.getString("s_inunit")));
		    		
		        	Lr_MCSDo.setIntype(rs_mcsd.getString("s_intype"));
		            Lr_MCSDo.setIndate(rs_mcsd.getDate("s_indate"));
		    		Lr_MCSDo.setInno(rs_mcsd.getString("s_inno"));
		    		Lr_MCSDo.setCustacct(rs_mcsd.getString("s_custacct"));
		    		Lr_MCSDo.setCustcode(rs_mcsd.getString("s_custcode"));
		    		Lr_MCSDo.setSharecode(rs_mcsd.getString("s_sharecode"));
		    		Lr_MCSDo.setInunit(new BigDecimal(rs_mcsd.getString("s_inunit")));
		    			
		    		find_BC02(conn,Lr_MCSD,Lr_MCSDo);
		            
		         }
		         rs_mcsd.close();        
		    }
	     
		    // Runs after the BC chain inserts, so the regrouped table includes them.
		    create_temp_mcsdbu(conn);
		   		     
		} ///  END IF :  Cashwithdraw
		
		// Built on every run, since find_arap reads temp_jcdm whatever the settings.
		create_temp_jcdm(conn);
		
		java.sql.Date _pdate2                = null;
		Date _bdate2                         = null;
		int _totaldate                       = 0; 
		    
		// With an offset of N days the custody window runs from the 1st of the month of (_pdate −
		// N) to (_pdate − N), while _totaldate still counts bank days from that 1st up to _pdate.
		if(G_CUSTOFEEDNDATE > 0) {
			_pdate2   = fsutil.minus(_pdate,G_CUSTOFEEDNDATE); 
			_bdate2   = fsutil.getFirstDateOfMonth(_pdate2);
			_totaldate = butil.getBankDay(_pdate,_bdate2, false) + 1;
			log("Begin Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
			create_temp_tsbo(conn,new java.sql.Date(_bdate2.getTime()),_pdate2,_totaldate);
			log("END Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
		} else {
			log("Begin Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
			// Without an offset, the window is the current month and _totaldate counts its bank
			// days from the 1st to _pdate, both ends included, for both TSBO and TSA.
			_totaldate = butil.getBankDay(_pdate,_bdate, false) + 1;
			create_temp_tsbo(conn,_bdate,_pdate,_totaldate);
			log("END Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
		}
		
		log("Begin Create TSA TEMP "+BeanUtility.getCurrentTimestamp());
		// Transfer fees always use the current month window up to _pdate, divided by the same
		// _totaldate as the custody fees.
		create_temp_tsa(conn,_bdate,_pdate,new BigDecimal(_totaldate));
		log("END Create TSATEMP "+BeanUtility.getCurrentTimestamp());
		
		// Fills the company initial rate cache for the post date.
		getCompInitialRate(conn);
		// Loads every account's unsettled interest into the "loanint" map for post_sumloanint.
		prepareLOANINT(conn);
		// Writes the HCO data file that post_find_pn reads through selectHCO; it joins temp_jxd
		// and temp_jxr, which were filled above.
		prepareHCO(conn,this.getPostdate(),this.getFromaccount(),this.getToaccount());
	}
	
	@Override
	public void optimize(Connection conn,Connection refconn, 
			Map transientVar, String userid, String userbranch) throws Exception
	{
		// This unit's temp data is built before the helper units run their own optimize steps.
		this.optimization(conn, refconn, getPostdate()); 
		sbtp017_3.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp016_2.optimize(conn,refconn,transientVar,userid,userbranch);
		kn0001.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp300_1.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp300_3.optimize(conn,refconn,transientVar,userid,userbranch);
	}


 /**
  * Computes an account's loan interest for the month up to _pdate from the daily margin balances
  * in temp_hmcbl, adds custody and transfer fees when enabled, and stores the total as blockloan
  * on the account's TMG records. A first pass builds a list of balance rows, adding weekend rows
  * where the rate changes; a second pass charges balance × rate / 100 × days / days-in-year for
  * each interval.
  */
 public void post_cal_in(Connection conn,java.sql.Date _pdate,String _custacct,String _custcode,String _account, String _loanintyesterday) throws Exception {

   java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate); // _pdate 本月1日
   int firstrec = 0;
   BigDecimal sumInt = BigDecimal.ZERO;
   // The brought-forward balance is looked up only for market "1".
   String _xchgmkt ="1";
   Date firstdate = fsutil.getFirstDateOfMonth(_pdate); //每月 1 日
   // lastdate is the calendar month end of the month before _pdate, where the prior month's
   // closing balance is read.
   Date lastdate  = butil.getBankDate(firstdate, -1); //上月份最後工作日
   lastdate = butil.getLastDateOfMonth(lastdate); //上月月底

   // firstdate becomes getBankDate(the 1st − 1 day, 1); the second pass compares it with the 1st
   // to decide whether to start from last month's closing balance.
   firstdate = fsutil.minus(firstdate,1);
   firstdate = butil.getBankDate(firstdate,1);//取營業日

   java.sql.Date begindate = fsutil.getFirstDateOfMonth(_pdate); //_pdate 所屬月份 ,1日
   HMCBLRecord hmcblrec = new HMCBLRecord(_account);
   String Lr_HMCBL_account = null;
   java.sql.Date         Lr_HMCBL_postdate  = null;
   BigDecimal Lr_HMCBL_margbalance   = BigDecimal.ZERO;
   BigDecimal Lr_HMCBL_buyamt        = BigDecimal.ZERO;

   int i = 0; //資料筆數序號
   BigDecimal rate_change = BigDecimal.ZERO; //利率是否變更
   BigDecimal keeprate = BigDecimal.ZERO; //原始利率
   // First pass: builds hmcblrec from the temp rows and weekend extras, which it keeps by date;
   // the second pass walks them in date order.
   ResultSet rs_hmcbl = selectTempHMCBL(conn,_account);
   while( rs_hmcbl.next() ){
     Lr_HMCBL_account = rs_hmcbl.getString( "s_account" );
     Lr_HMCBL_postdate = rs_hmcbl.getDate( "s_postdate" );
     // The margin balance is built from the column's text, and a null buyamt from the left join
     // becomes zero.
     Lr_HMCBL_margbalance = this.resetNullToZero(new BigDecimal(rs_hmcbl.getString( "s_margbalance" ))); //融資餘額
     Lr_HMCBL_buyamt = this.resetNullToZero(rs_hmcbl.getBigDecimal( "buyamt" ));

     // With CALINTMETHOD 3, each stored balance is reduced by that day's buy amount, with a floor
     // of zero.
     if (G_LOANINTDIFFBUAMT== 3) {
        // 餘額扣除 buyamt 後寫入，不足則為 0
         Lr_HMCBL_buyamt = this.resetNullToZero( Lr_HMCBL_buyamt);
         //第一筆資料
         if (i == 0 ){
            // Only the first row read gets the month rate-change check; i counts the rows read.
            java.sql.Date t_postdate = Lr_HMCBL_postdate;
            // keeprate is the customer's rate on the first row's date; each day from the 1st up to
            // that date is compared with it.
            keeprate = kn0001.kd_cust_rate(conn,_custacct, _custcode, Lr_HMCBL_postdate,5);
            //判斷本月份是否有利率變更
            while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
              BigDecimal t_rate = kn0001.kd_cust_rate(conn,_custacct, _custcode, begindate,5);
              if (!fsutil.eq(keeprate,t_rate)) {
                    // Any day with a different rate marks the month as changed.
                    rate_change = new BigDecimal(1);
              }
              begindate = fsutil.add(begindate, 1);
            }
            // 利率有變更
            if (fsutil.eq(rate_change,1)) {
                // The loop walks from the 1st to the row's date but adds a row only on the row's
                // own date, so the first row is stored once under its own date either way.
                begindate = fsutil.getFirstDateOfMonth( _pdate); //_pdate 所屬月份 ,1日
                while (fsutil.ge(t_postdate,  begindate)){
                  Lr_HMCBL_postdate = begindate;
                  if (fsutil.eq(t_postdate, begindate)) {
                      // Example: balance 500 with buyamt 200 is stored as 300, and balance 150
                      // with buyamt 200 is stored as 0.
                      if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                           Lr_HMCBL_margbalance = BigDecimal.ZERO;
                      } else {
                           Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
                      }
                      addHMCBL( hmcblrec,
                         Lr_HMCBL_account,
                         Lr_HMCBL_postdate,
                         Lr_HMCBL_margbalance,
                         Lr_HMCBL_buyamt
                       );
                  }
                  begindate = fsutil.add(begindate,1);
                }
                // 利率未有變更
              } else {
                 if ( fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                      Lr_HMCBL_margbalance = BigDecimal.ZERO;
                 } else {
                      Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                 }

                 addHMCBL( hmcblrec,
                          Lr_HMCBL_account,
                          Lr_HMCBL_postdate,
                          Lr_HMCBL_margbalance,
                          Lr_HMCBL_buyamt
                  );

              }

            } else {       //非第1筆
               // Later rows are netted and stored the same way.
               if ( fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                      Lr_HMCBL_margbalance = BigDecimal.ZERO;
               } else {
                      Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
               }
                 addHMCBL( hmcblrec,
                          Lr_HMCBL_account,
                          Lr_HMCBL_postdate,
                          Lr_HMCBL_margbalance,
                          Lr_HMCBL_buyamt
                  );
          }

         //星期五且週末利率不同時，補寫週六、週日資料
         if( getWeekDay(Lr_HMCBL_postdate) == Calendar.FRIDAY ) {
                 // getWeekDay value Calendar.FRIDAY marks Friday. Saturday and Sunday rows are added
                 // with Friday's balance only if either weekend rate differs from Friday's.
                 // Otherwise the Friday interval already spans the weekend at one rate.
                 keeprate = kn0001.kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate,5);

                 // The weekend days after the Friday row.
                 java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate, 1);
                 java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate, 2);

                 BigDecimal _rate1 = kn0001.kd_cust_rate(conn,_custacct, _custcode, satdate,5);
                 BigDecimal _rate2 = kn0001.kd_cust_rate(conn,_custacct, _custcode, sundate,5);

                 //判斷週末利率是否與星期五相同
                 if ((!fsutil.eq(keeprate,_rate1)) || (!fsutil.eq(keeprate, _rate2))) {
                       // Weekend rows are added only for days before _pdate.
                       if (fsutil.lt(satdate, _pdate)) {
                              Lr_HMCBL_postdate = satdate;
                              if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                                  Lr_HMCBL_margbalance = BigDecimal.ZERO;
                              } else {
                                  Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                              }
                              addHMCBL( hmcblrec,
                                        Lr_HMCBL_account,
                                        Lr_HMCBL_postdate,
                                        Lr_HMCBL_margbalance,
                                        Lr_HMCBL_buyamt
                                  );


                       }

                       if (fsutil.lt(sundate, _pdate)) {
                          Lr_HMCBL_postdate = sundate;
                          if (fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt)) {
                             Lr_HMCBL_margbalance = BigDecimal.ZERO;
                          } else {
                            Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt);
                          }
                           addHMCBL( hmcblrec,
                           Lr_HMCBL_account,
                           Lr_HMCBL_postdate,
                           Lr_HMCBL_margbalance,
                           Lr_HMCBL_buyamt
                           );
                       }
                 }

          }
      } else {
        // 餘額不扣除 buyamt
        if (i == 0 ){
          // Same first-row rate check as the netting branch, but balances are stored as read.
          java.sql.Date t_postdate = Lr_HMCBL_postdate;
          keeprate = kn0001.kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate,5);
          //判斷本月份是否有利率變更
          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
              BigDecimal t_rate = kn0001.kd_cust_rate(conn, _custacct, _custcode, begindate,5);
              if (!fsutil.eq(keeprate,t_rate)) {
                  rate_change = new BigDecimal(1);
              }
              begindate = fsutil.add(begindate, 1);
          }
          //利率有變更
          if (fsutil.eq(rate_change, new BigDecimal(1))) {
              begindate = fsutil.getFirstDateOfMonth( _pdate); //_pdate 所屬月份 ,1日
              while(fsutil.ge(t_postdate,  begindate)){
                  Lr_HMCBL_postdate = begindate;
                  if (fsutil.eq(t_postdate, begindate) ){
                    addHMCBL( hmcblrec,
                     Lr_HMCBL_account,
                     Lr_HMCBL_postdate,
                     Lr_HMCBL_margbalance,
                     Lr_HMCBL_buyamt
                    );
                  }
                  begindate = fsutil.add(begindate, 1);
              }
          } else {
            //利率未有變更
            addHMCBL( hmcblrec,
                        Lr_HMCBL_account,
                        Lr_HMCBL_postdate,
                        Lr_HMCBL_margbalance,
                        Lr_HMCBL_buyamt
            );
          }
        } else{
          addHMCBL( hmcblrec,
                      Lr_HMCBL_account,
                      Lr_HMCBL_postdate,
                      Lr_HMCBL_margbalance,
                      Lr_HMCBL_buyamt
          );
        }

        //星期五且週末利率不同時，補寫週六、週日資料
        if( getWeekDay(Lr_HMCBL_postdate) == Calendar.FRIDAY ) {
            // Friday rows get weekend rows only when Saturday's or Sunday's rate differs from
            // Friday's.
            keeprate = kn0001.kd_cust_rate(conn,_custacct, _custcode, Lr_HMCBL_postdate,5);

            java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
            java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);

            BigDecimal _rate1 = kn0001.kd_cust_rate(conn,_custacct, _custcode,  satdate,5);
            BigDecimal _rate2 = kn0001.kd_cust_rate(conn,_custacct, _custcode,  sundate,5);
            //判斷週末利率是否與星期五相同
            if ( (!fsutil.eq(keeprate,_rate1)) || (!fsutil.eq(keeprate,_rate2)) ) {
                   // Each weekend day before _pdate is stored with Friday's balance.
                   if (fsutil.lt(satdate, _pdate)){
                          Lr_HMCBL_postdate = satdate;
                          addHMCBL( hmcblrec,
                                    Lr_HMCBL_account,
                                    Lr_HMCBL_postdate,
                                    Lr_HMCBL_margbalance,
                                    Lr_HMCBL_buyamt
                          );


                   }
                   if (fsutil.lt(sundate, _pdate)){
                     Lr_HMCBL_postdate = sundate;
                     addHMCBL( hmcblrec,
                              Lr_HMCBL_account,
                              Lr_HMCBL_postdate,
                              Lr_HMCBL_margbalance,
                              Lr_HMCBL_buyamt
                     );
                   }
            }
        }

      }
     // i counts the temp rows read; weekend rows added above do not count.
     i++;
   }//end while
   rs_hmcbl.close();


   Lr_HMCBL_postdate  = null;
   Lr_HMCBL_margbalance   = BigDecimal.ZERO;
   BigDecimal r_keeprate = BigDecimal.ZERO;
   BigDecimal marg_1  = BigDecimal.ZERO;
   BigDecimal marg_2  = BigDecimal.ZERO;
   firstrec  = 0;
   BigDecimal c_day   = BigDecimal.ZERO;
   java.sql.Date date_1 = null;
   java.sql.Date date_2 = null;
   BigDecimal intamt = BigDecimal.ZERO;
   // The second pass walks the stored rows in the order HMCBLRecord returns them.
   Collection<HMCBL> hmcbllist = hmcblrec.getHMCBLs() ;
   if( hmcbllist != null) {
      for (HMCBL hmcbl : hmcbllist) {
         if (hmcbl == null) {
             continue;
         }
         Lr_HMCBL_postdate = hmcbl.s_postdate;
         Lr_HMCBL_margbalance = resetNullToZero(hmcbl.s_margbalance);
         firstrec ++;
         // r_custrate is the rate on this row's own date; r_keeprate is the rate in force since
         // the last charged date.
         BigDecimal r_custrate = kn0001.kd_cust_rate(conn, _custacct ,_custcode ,Lr_HMCBL_postdate,5);
         // The first row only sets the starting point unless the month's first bank day is later
         // than the 1st.
         if (firstrec == 1){
             r_keeprate = r_custrate;
             //本月第一個營業日不為1日
             if( ! fsutil.eq(firstdate, _bdate ) ) {
                  ResultSet rs_hmcbl_bf2 = selectHMCBL_BF2(conn,new java.sql.Date(lastdate.getTime()),
                                                                      _custacct, _custcode, _xchgmkt);

                  if (rs_hmcbl_bf2.next()){
                      //取上月底餘額，自1日起計息
                      marg_1 = new BigDecimal(rs_hmcbl_bf2.getString( "s_margbalance" ));
                      // The first row's balance becomes the next starting balance.
                      marg_2 = Lr_HMCBL_margbalance;
                      date_1 = _bdate;
                      date_2 = Lr_HMCBL_postdate;

                      // An unchanged balance is skipped unless the row is _pdate itself.
                      if (fsutil.eq(marg_1,marg_2))
                      {
                          if(fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
                            //_pdate 當日仍需計算
                          } else {
                            continue;
                          }
                      }
                      // Example: closing balance 200000 at 5 percent with the first row on the 3rd
                      // gives c_day 2 and 200000 × 0.05 × 2 / 365 ≈ 54.79. This interval uses the
                      // first row's own rate.
                      c_day = new BigDecimal(fsutil.minus(date_2 , date_1));
                      intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate,ONE_HUNDRED));
                      intamt = fsutil.multiply(intamt,fsutil.divide(c_day, intlib_dayinyear(_pdate)));
                      marg_1 = marg_2;
                      date_1 = date_2;
                      sumInt = fsutil.add(sumInt,intamt);
                      continue;
                 }
                 // Without a closing-balance row, interest starts from the first row's date.
                 date_1 = Lr_HMCBL_postdate;
                 marg_1 = Lr_HMCBL_margbalance;
                 continue;
             }

             // When the 1st is itself the first bank day, interest starts from the first row's
             // date and balance.
             date_1 = Lr_HMCBL_postdate;
             marg_1 = Lr_HMCBL_margbalance;
             continue;
         }

         // Each later row closes the interval that began at date_1.
         marg_2 = Lr_HMCBL_margbalance;
         date_2 = Lr_HMCBL_postdate;
          //餘額與利率皆未變動則跳過，除非為 _pdate 當日
         if (fsutil.eq(marg_1, marg_2)) {
            // The row for _pdate is always charged, even with no change in balance.
            if (fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
              // _pdate 當日仍需計算
            } else{
              // A row with the same balance and the same rate is skipped, so one interval spans
              // several unchanged days.
              if (fsutil.eq(r_custrate, r_keeprate)) {
                  continue;
              }
            }
         }

         // Example: 100000 held from the 5th to the 8th at 7 percent in a 365-day year gives
         // 100000 × 0.07 × 3 / 365 ≈ 57.53, using the rate in force since date_1.
         c_day = new BigDecimal(fsutil.minus(date_2 , date_1));
         intamt = fsutil.multiply(marg_1, fsutil.divide(r_keeprate,ONE_HUNDRED));
         intamt = fsutil.multiply(intamt,fsutil.divide(c_day, intlib_dayinyear(_pdate)));
         marg_1 = marg_2;
         date_1 = date_2;
         sumInt = fsutil.add(sumInt, intamt);

         // The new rate applies from this row onward.
         if (!fsutil.eq(r_custrate, r_keeprate)) {
            r_keeprate = r_custrate; //換利率
         }
         // With _loanintyesterday "1", the _pdate row adds one more day at that day's rate: 100000
         // at 7 percent adds about 19.18.
         if (fsutil.eq(Lr_HMCBL_postdate, _pdate) && _loanintyesterday.equals("1")) {
           //當日多計一天利息
           c_day = new BigDecimal(1);
           intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
           intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
           sumInt = fsutil.add(sumInt, intamt);
         }
      }
   }

   // The per-account list is dropped once the interest is summed.
   hmcblrec.clear();
   hmcblrec = null;
   // The interest total is rounded to whole units with mode "D" before the fees are added.
   sumInt = fsutil.roundDecimal(sumInt,"D",0);
   log("Day in year [ "+_account+"] [ "+String.valueOf(intlib_dayinyear(_pdate))+"]");
   log("Loan Interest [ "+_account+"] [ "+String.valueOf(sumInt)+"]");


   //加計保管費
   BigDecimal sumcustofee = BigDecimal.ZERO;
   // Fees are rounded on their own before they are added to the interest.
   if (G_INCLUCUSTOFEE == 1) {
   sumcustofee = fsutil.roundDecimal(post_sumcustody(conn,_custcode), "D", 0);
   sumInt = fsutil.add(sumInt,sumcustofee);

   log("Custody Fee [ "+_account+"] [ "+String.valueOf(sumcustofee)+"]");
   }

   //加計轉帳費
   sumcustofee = BigDecimal.ZERO;
   if (G_INCLUTFFEE == 1) {
    sumcustofee = fsutil.roundDecimal(post_sumtransferfee(conn,_custcode), "D", 0);
    sumInt = fsutil.add(sumInt,sumcustofee);
    log("Transferring Fee [ "+_account+"] [ "+String.valueOf(sumcustofee)+"]");
   }
   log("Loan & Custody & Transferring [ "+_account+"] [ "+String.valueOf(sumInt)+"]");

   //Update TMG
    executeUpdateTMG(conn,sumInt,_account);

 }
	
	/**
	 * Works out an account's margin status from the amounts already collected on its TMGContent.
	 * It creates a zeroed record when none exists, sets the credit lines from _appcredit, and
	 * derives equity, excess equity, margin ratio, call and force amounts, withdrawable cash,
	 * call-to-initial amounts, line availability and the segregation amount. Time spent is added
	 * to the shared counters.
	 */
	public void post_cal_status(Connection conn, String _custacct, String _custcode, String _account, BigDecimal _appcredit, String _xchgmkt, java.sql.Date _pdate
   , int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag) throws Exception {
		// The elapsed time is added to post_cal_status_times at the end of the method.
		long cal_status_start = System.currentTimeMillis();
		BigDecimal tmp_amt=null;
		TMGContent ttmg_rec = getTMGContent(_account, _custacct, _custcode, _xchgmkt);
		// A new record starts with the credit lines, keys and zero balances, and is put into the
		// map at once.
		if(ttmg_rec == null){
			ttmg_rec = new TMGContent();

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

			addTMGContent(ttmg_rec);
		}
		
		// The three credit lines are set from _appcredit on every call, whether the record was new
		// or not.
		ttmg_rec.setAppcreditline(_appcredit);

		ttmg_rec.setStdcreditline(_appcredit);
		
		ttmg_rec.setCompcreditline(_appcredit);
		
		/* Equity */
		tmp_amt = fsutil.add(ttmg_rec.getCashbalance().add(ttmg_rec.getMktval()),ttmg_rec.getMktpledgesell().add(ttmg_rec.getCollateral2()));
		// Example: cash 50000, mktval 200000, other assets zero, debt 120000, artrade 10000 and
		// aptrade 5000 give equity 50000 + 200000 − 120000 − 10000 + 5000 = 125000.
		tmp_amt = fsutil.add(tmp_amt,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
		tmp_amt = fsutil.minus(tmp_amt,ttmg_rec.getDebt().add(ttmg_rec.getShortmktval()));
		tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
		tmp_amt = fsutil.add(tmp_amt,ttmg_rec.getAptrade());
		ttmg_rec.setEquity(tmp_amt);
		
		/* 客戶淨值 已使用 淨值   G_APCALCEE : 客戶可用淨值 */
		if(G_APCALCEE.equals("1"))
			ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()));
		else
			ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()).subtract(ttmg_rec.getAptrade()));

		// Advance excess equity adds the difference between the advance cash balance and the cash
		// balance: excess 100000 with advance cash 60000 and cash 50000 gives 110000.
		ttmg_rec.setAdvexcessequity(ttmg_rec.getExcessequity().add(ttmg_rec.getAdvcashbalance().subtract(ttmg_rec.getCashbalance())));

		// Long-side market value: holdings, pledged-sell and pledged-margin values, and rights.
		BigDecimal all_mktval = ttmg_rec.getMktval().add(ttmg_rec.getMktpledgesell());

		all_mktval = all_mktval.add(ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));

		BigDecimal tmp_mktval = BigDecimal.ZERO;
		// G_MARGINRATIOEXCAP : 融資成數計算是否包含Unused AP
		if(G_MARGINRATIOEXCAP==1){

			// The test value is cash − artrade + aptrade in both settings.
			tmp_amt=fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade());
			tmp_amt=fsutil.add(tmp_amt,ttmg_rec.getAptrade());
			
		    /* Margin Ratio */
			if ( fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO) && (fsutil.gt(tmp_amt, ttmg_rec.getDebt())) ) {
				// With no purpose 02/42 cost and the test value above the debt, the denominator is
				// cash − debt + artrade plus all long values and collateral2; otherwise it is cash
				// − artrade plus the same values. aptrade stays out of the denominator with this
				// setting.
				tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getDebt().subtract(ttmg_rec.getArtrade()));
				tmp_mktval = fsutil.add(tmp_mktval,all_mktval.add(ttmg_rec.getCollateral2()));
			} else {
				tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(tmp_mktval,all_mktval.add(ttmg_rec.getCollateral2()));
			}
		}
		else{
			tmp_amt=fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade());
			tmp_amt=fsutil.add(tmp_amt,ttmg_rec.getAptrade());

			// Default setting: the same two cases, but both denominators also add aptrade.
			if ( fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO) && (fsutil.gt(tmp_amt,ttmg_rec.getDebt())) ) {
				tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getDebt());
				tmp_mktval = tmp_mktval.subtract(ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(tmp_mktval, fsutil.add(ttmg_rec.getAptrade() ,all_mktval.add(ttmg_rec.getCollateral2())));
			}else{
				tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getArtrade());
				tmp_mktval = fsutil.add(tmp_mktval, fsutil.add(ttmg_rec.getAptrade() ,all_mktval.add(ttmg_rec.getCollateral2())));
			}
		}

		// Example: equity 125000 over a denominator of 250000 gives a margin ratio of 50.
		if (tmp_mktval != null && !fsutil.eq(tmp_mktval, BigDecimal.ZERO)) {
			ttmg_rec.setMarginratio(fsutil.divide(ttmg_rec.getEquity().multiply(ONE_HUNDRED), tmp_mktval));
		} else {
			// A zero denominator gives 100 when equity is zero or more and −100 when it is
			// negative.
			if (fsutil.ge(ttmg_rec.getEquity(), BigDecimal.ZERO))
				ttmg_rec.setMarginratio(ONE_HUNDRED);
			else
				ttmg_rec.setMarginratio(new BigDecimal(-100));
		}
		// 取Call來的fsctl_mmrate資料，
		long mmrate_start = System.currentTimeMillis();
		// The maintenance rates for the customer on _pdate; the lookup time is added to
		// find_mmrate_times.
		TMLContent Lr_TML =sbtp017_3.find_CB_MMrate(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate,""+Gr_MargRateFlag);
		synchronized (this) { find_mmrate_times += System.currentTimeMillis() - mmrate_start; }

		// LMV is holdings plus rights; the call and force sums below add pledged-margin and
		// pledged-F values to it.
		BigDecimal LMV = ttmg_rec.getMktval().add(ttmg_rec.getMktright());
		// StdCallMarg = (LMV + Pledge) * Std_CallRate + SMV * Std_SCallRate
		tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));

		// The standard call margin is that long sum at the standard call rate plus the short value
		// at the standard short call rate, rounded to 2 places with mode "D".
		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));

		tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED)));

		ttmg_rec.setStdcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
		// When call/force is worked out per account, Gr_MargCallPN picks the rates for
		// compcallmarg: 0 company initial, 1 standard initial, 8 company call, 9 standard call.
		// Any other value leaves compcallmarg as it was.
		if(G_CALLFORCEBYSHARE.equals("0")) { 
			switch(Gr_MargCallPN) {
				case 0:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getCompsinitialrate(),ONE_HUNDRED)));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 1:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getStdsinitialrate(),ONE_HUNDRED)));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 8:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getCompscallrate(),ONE_HUNDRED)));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 9:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED)));
					ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
			}
		}

		// The standard force-sell base uses the standard force-sell rates for both sides.
		tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
		tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getStdsforcerate(),ONE_HUNDRED)));
		ttmg_rec.setStdforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));

		if(G_CALLFORCEBYSHARE.equals("0")) {  
			// Gr_MargForceSell picks the company force-sell base. Case 0 mirrors the call formula;
			// case 1 adds the short value and then applies the standard short call rate; cases 2,
			// 3, 8 and 9 apply their rate to the long sum and again to that result plus the short
			// value. Any other value leaves compforcesellbuy as it was.
			switch(Gr_MargForceSell) {
				case 0:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(), fsutil.divide(Lr_TML.getCompscallrate(),ONE_HUNDRED)));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 1:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(Lr_TML.getStdscallrate(),ONE_HUNDRED));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;   
				case 2:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 3:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 8:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
				case 9:
					tmp_amt = fsutil.add(LMV,ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
					tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
					tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate()/100));
					ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
					break;
			}
		}
		BigDecimal _mktvalbu02 = BigDecimal.ZERO;
		BigDecimal _pnusedbu02 = BigDecimal.ZERO;
		// In per-share mode the company call and force amounts are the sums stored by
		// find_CallForce; the call sum is rounded and the force sum is kept unrounded.
		if(G_CALLFORCEBYSHARE.equals("1")){
			BigDecimal CallLMV = BigDecimal.ZERO;
			BigDecimal CallSMV = BigDecimal.ZERO;
			BigDecimal ForceLMV = BigDecimal.ZERO;
			BigDecimal ForceSMV = BigDecimal.ZERO;
			CallForce cf = getCallForce(_account);
			if (cf != null) {
				CallLMV = (cf.s_calllmv == null) ? BigDecimal.ZERO : cf.s_calllmv;
				CallSMV = (cf.s_callsmv == null) ? BigDecimal.ZERO : cf.s_callsmv;
				ForceLMV = (cf.s_forcelmv == null) ? BigDecimal.ZERO : cf.s_forcelmv;
				ForceSMV = (cf.s_forcesmv == null) ? BigDecimal.ZERO : cf.s_forcesmv;
			}
			ttmg_rec.setCompcallmarg(fsutil.roundDecimal(fsutil.add(CallLMV,CallSMV),"D",2));

			ttmg_rec.setCompforcesellbuy(ForceLMV.add(ForceSMV));
		}

		// Each shortfall is the requirement minus equity, never below zero: 150000 − 125000 gives
		// 25000, while equity 160000 gives 0.
		ttmg_rec.setStdpncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdcallmarg() , ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getStdpncall(),BigDecimal.ZERO)) ttmg_rec.setStdpncall( BigDecimal.ZERO);

		ttmg_rec.setComppncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompcallmarg(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getComppncall(),BigDecimal.ZERO)) 
			ttmg_rec.setComppncall(BigDecimal.ZERO);

		ttmg_rec.setStdforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdforcesellbuy(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getStdforcesell(),BigDecimal.ZERO)) ttmg_rec.setStdforcesell( BigDecimal.ZERO);

		ttmg_rec.setCompforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompforcesellbuy(), ttmg_rec.getEquity()),"D",2));
		if (fsutil.lt(ttmg_rec.getCompforcesell(),BigDecimal.ZERO)) ttmg_rec.setCompforcesell( BigDecimal.ZERO);

		// The advance call and force amounts are always reset to zero here.
		ttmg_rec.setCompadvcallmarg(BigDecimal.ZERO);
		ttmg_rec.setCompadvforcesell(BigDecimal.ZERO);
		//CashWithDraw : 現金可提
		switch( Integer.parseInt(G_CashWithDraw) ) {
			// Case 0: withdrawable cash is the smaller of excess equity and cash − artrade; excess
			// 30000 with cash − artrade of 40000 gives 30000. The company figure copies it.
			case 0:
				if(fsutil.gt(ttmg_rec.getExcessequity(),fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade())))
					ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(),ttmg_rec.getArtrade()));
				else
					ttmg_rec.setStdpnwithdraw(ttmg_rec.getExcessequity());
				ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
				break;
			// Case 1 sets only the standard figure to cash − (debt − artrade); the company figure
			// keeps the value post_find_mktval added up.
			case 1:
				ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), fsutil.minus(ttmg_rec.getDebt(), ttmg_rec.getArtrade())));
				break;
			// Case 2 builds on the withdrawal values that post_find_mktval added up, then takes 75
			// percent of the smaller of that result and excess equity: a result of 80000 with
			// excess 60000 gives 45000.
			case 2:
				tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.add(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getMktpledgesell()));
				tmp_amt = fsutil.add(tmp_amt, fsutil.add(ttmg_rec.getCollateral2(), ttmg_rec.getMktpledgem()));
				tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktright());
				tmp_amt = fsutil.minus(tmp_amt, fsutil.add(ttmg_rec.getDebt(), ttmg_rec.getShortmktval()));
				tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(ttmg_rec.getComppnwithdraw(), ttmg_rec.getCollateral2()));
				tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
				ttmg_rec.setStdpnwithdraw(tmp_amt  );
				if (fsutil.gt(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getExcessequity()))
					ttmg_rec.setStdpnwithdraw( fsutil.multiply(ttmg_rec.getExcessequity(), new BigDecimal(0.75)) );
				else
					ttmg_rec.setStdpnwithdraw( fsutil.multiply(ttmg_rec.getStdpnwithdraw(), new BigDecimal(0.75)) );
				ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());				
				break;
			// Case 3 uses the BU holdings: cash + BU value − debt − (BU margin used − artrade).
			// Example: cash 10000, BU value 50000, debt 20000, BU margin used 30000 and artrade 0
			// give 10000.
			case 3:
				long bu02_start = System.currentTimeMillis();
				HashMap ht = find_mktvalBU02(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate,Gr_MargRateFlag);
				synchronized (this) { find_mktval_bu02_times += System.currentTimeMillis() - bu02_start; }
				_mktvalbu02 = (BigDecimal)ht.get("mktvalbu02");
				_pnusedbu02 = (BigDecimal)ht.get("pnused02");
				tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.minus(_mktvalbu02, ttmg_rec.getDebt()));
				tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(_pnusedbu02, ttmg_rec.getArtrade()));
				ttmg_rec.setStdpnwithdraw(tmp_amt  );
				ttmg_rec.setComppnwithdraw( ttmg_rec.getStdpnwithdraw() );				
				break;
		}
		
		// Negative withdrawal figures are raised to zero.
		if(fsutil.lt(ttmg_rec.getStdpnwithdraw(),BigDecimal.ZERO)) ttmg_rec.setStdpnwithdraw(BigDecimal.ZERO);
		if(fsutil.lt(ttmg_rec.getComppnwithdraw(),BigDecimal.ZERO)) ttmg_rec.setComppnwithdraw(BigDecimal.ZERO);

		// Standard call-to-initial: the long plus pledged-margin value at the standard initial
		// rate, plus the short value at its initial rate, minus equity, rounded and never below
		// zero.
		tmp_amt = fsutil.multiply( fsutil.add(LMV,ttmg_rec.getMktpledgem()), new BigDecimal(Lr_TML.getStdinitialrate()/100));
		tmp_amt = fsutil.add(tmp_amt,fsutil.multiply(ttmg_rec.getShortmktval(),fsutil.divide(Lr_TML.getStdsinitialrate(),ONE_HUNDRED)));
		tmp_amt = fsutil.minus(tmp_amt,ttmg_rec.getEquity());
		ttmg_rec.setStdcallim(fsutil.roundDecimal(tmp_amt, "D", 2));
		if (fsutil.lt(ttmg_rec.getStdcallim(),BigDecimal.ZERO)) 
			ttmg_rec.setStdcallim( BigDecimal.ZERO );

		// The standard call-to-maintenance equals the standard shortfall worked out above.
		ttmg_rec.setStdcallmm(ttmg_rec.getStdpncall()); // Standard
		tmp_amt = fsutil.multiply( fsutil.add(LMV,ttmg_rec.getMktpledgem()), new BigDecimal(Lr_TML.getCompinitialrate()/100));
		tmp_amt = fsutil.add(tmp_amt, fsutil.multiply(ttmg_rec.getShortmktval(),fsutil.divide(Lr_TML.getCompsinitialrate(),ONE_HUNDRED)));
		tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
		// The company call-to-initial is the same sum at company rates, kept unrounded and never
		// below zero.
		ttmg_rec.setCompcallim(tmp_amt);
		if (fsutil.lt(ttmg_rec.getCompcallim(),BigDecimal.ZERO)) ttmg_rec.setCompcallim(BigDecimal.ZERO);
		// CompCallMM = CompPnCall
		ttmg_rec.setCompcallmm(fsutil.roundDecimal(ttmg_rec.getComppncall(), "D", 2));
		// StdLineAvailable = (ExcessEquity/100) * Std initial rate.
		tmp_amt = fsutil.divide(ttmg_rec.getExcessequity(),ONE_HUNDRED);
		tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate()));
		// The standard available line is never above the approved credit line.
		ttmg_rec.setStdlineavailable( fsutil.roundDecimal(tmp_amt, "D", 2));
		// Stdlineavailable <= credit line
		if (fsutil.gt(ttmg_rec.getStdlineavailable(),ttmg_rec.getAppcreditline()))
			ttmg_rec.setStdlineavailable(ttmg_rec.getAppcreditline());
		log("=========================excessequity=============="+ttmg_rec.getExcessequity());
		log("=========================Lr_TML.COMP_InitialRate=============="+Lr_TML.getCompinitialrate());
		//CompLineAvailable = ExcessEquity / (Initial Rate/100).
		if(Lr_TML.getCompinitialrate() != 0) {
			// Example: excess equity 60000 with a company initial rate of 50 gives 60000 × 100 /
			// 50 = 120000; a zero rate gives a zero line instead of dividing.
			ttmg_rec.setComplineavailable(fsutil.divide(fsutil.multiply(ttmg_rec.getExcessequity(),ONE_HUNDRED),new BigDecimal(Lr_TML.getCompinitialrate())));
		}
		else
			ttmg_rec.setComplineavailable(BigDecimal.ZERO);
		//CompAdvLineAvail = AdvExcessEquity / (Initial Rate/100).
		if(Lr_TML.getCompinitialrate() != 0) {
			// Same division for advance excess equity, after which the result is capped at the
			// approved credit line.
			ttmg_rec.setCompadvlineavail(fsutil.divide(fsutil.multiply(ttmg_rec.getAdvexcessequity(),ONE_HUNDRED),new BigDecimal(Lr_TML.getCompinitialrate())));
		}
		else
			ttmg_rec.setCompadvlineavail(BigDecimal.ZERO);
		//AdvLineAvailable <= credit line
		if (fsutil.gt(ttmg_rec.getCompadvlineavail(),ttmg_rec.getAppcreditline()))
			ttmg_rec.setCompadvlineavail(ttmg_rec.getAppcreditline());
		//SegregAmt = SegregAmt - SMV * 1.05
		ttmg_rec.setSegregamt( fsutil.roundDecimal(fsutil.minus(ttmg_rec.getSegregamt(), fsutil.multiply(ttmg_rec.getShortmktval() , new BigDecimal(1.05))),"D",2));
		// G_Segregrate : 有無重要交割 差額分離
		if ((G_Segregrate==0) && fsutil.lt(ttmg_rec.getSegregamt(),BigDecimal.ZERO)) ttmg_rec.setSegregamt(BigDecimal.ZERO);
		// Synchronized so that concurrent calls on this unit add up their times without losing
		// updates.
		synchronized (this) { post_cal_status_times += System.currentTimeMillis() - cal_status_start; }
	}
    
    /**
     * Loads each account's cash position from temp_mcbl into its TMGContent. _cbeeFlag chooses
     * between the actual and the available balances, and the segregation amount is added per
     * G_SEGREGATE. On the month's last bank day it can use balances rebuilt by find_BF_Monthly
     * instead.
     */
    public void post_find_cash(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount, int _cbeeFlag) throws Exception {
        String                  custacct = null, custcode = null, account = null, xchgmkt = null;
        BigDecimal              advbalance = BigDecimal.ZERO, cashbalance = BigDecimal.ZERO, availbalance = BigDecimal.ZERO,
                                margbalance = BigDecimal.ZERO, availmargbalance = BigDecimal.ZERO, 
                                seg_cashbalance = BigDecimal.ZERO, seg_avail = BigDecimal.ZERO;
        ResultSet               rs_mcbl;
        TMGContent              Lr_ttmg;
        
        //
        // RCC Cash
        //
        
        rs_mcbl = selectTempMCBL(conn, _faccount, _taccount);
        
        // One temp_mcbl row per account and market; the balances are built from their text.
        while (rs_mcbl.next()) {
            custacct = rs_mcbl.getString("s_custacct");
            custcode = rs_mcbl.getString("s_custcode");
            account = rs_mcbl.getString("s_account");
            xchgmkt = rs_mcbl.getString("s_xchgmkt");
            advbalance = new BigDecimal(rs_mcbl.getString("s_advbalance"));
            cashbalance = new BigDecimal(rs_mcbl.getString("s_cashbalance"));
            availbalance = new BigDecimal(rs_mcbl.getString("s_availbalance"));
            margbalance = new BigDecimal(rs_mcbl.getString("s_margbalance"));
            availmargbalance = new BigDecimal(rs_mcbl.getString("s_availmargbalance"));
            log("RCC Cash [" + account + "][" + cashbalance + "][" + margbalance + "]");
            
            // The segregation amounts are worked out before any month-end replacement, and
            // SEGMONTHINT decides whether they change.
            seg_cashbalance = cashbalance.subtract(margbalance);
            seg_avail = availbalance.subtract(availmargbalance);
            
            Date            _lastdate = fsutil.getLastDateOfMonth(_pdate);
            java.sql.Date   lastdate = new java.sql.Date(_lastdate.getTime());
            
            // On the last bank day of the month, use the monthly brought-forward balances
            if ((fsutil.eq(FsUtility.utilDateToSQLDate(butil.getBankDate(lastdate, 0)), _pdate))) {
                // On the month's last bank day find_BF_Monthly replays jcbl rows for each
                // temp_mcbl row, so this path runs database work per account.
                BigDecimal  _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO, 
                            _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
                HashMap     hash = find_BF_Monthly(conn, _pdate, lastdate, custacct, custcode, xchgmkt);
                
                if (hash != null) {
                    _bfcashbal = (BigDecimal) hash.get("cashbalance");
                    _bfmargbal = (BigDecimal) hash.get("margbalance");
                    _bfcashavail = (BigDecimal) hash.get("availbalance");
                    _bfmargavail = (BigDecimal) hash.get("availmargbalance");
                }
                
                // With SEGMONTHINT 0 the segregation amounts come from the rebuilt balances.
                if (G_SegregMonthInt == 0) {    
                    seg_cashbalance = _bfcashbal.subtract(_bfmargbal);
                    seg_avail = _bfcashavail.subtract(_bfmargavail);
                }
                // With EEINCMONTHINT 0 the balances used below come from the rebuilt ones as well.
                if (G_EEIncMonthInt == 0) {    
                    cashbalance = _bfcashbal;
                    availbalance = _bfcashavail;
                    margbalance = _bfmargbal;
                    availmargbalance = _bfmargavail;
                }
            }
            
            Lr_ttmg = getTMGContent(account, custacct, custcode, xchgmkt);
            
            if (Lr_ttmg != null) {
                // Collateral on an existing record is reset to zero, so collateral added before
                // this call is cleared.
                Lr_ttmg.setCollateral1(BigDecimal.ZERO);
                Lr_ttmg.setCollateral2(BigDecimal.ZERO);
                
                // Flag 1 uses actual balances and flag 2 available ones. Cash is added to the
                // existing cash, while debt is replaced; any other flag leaves both as they were.
                if (_cbeeFlag == 1) {
                    Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(cashbalance));
                    Lr_ttmg.setDebt(margbalance);
                }
                else if (_cbeeFlag == 2) {
                    Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(availbalance));
                    Lr_ttmg.setDebt(availmargbalance);
                }
                
                // Segregate
                if (G_SEGREGATE == 1)  {
                    // The segregation amount grows by this row's difference.
                    Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_cashbalance));
                }
                else if (G_SEGREGATE == 2) {
                    Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_avail));
                }
            }
            else {
                // A new record gets its keys, the chosen cash and debt (zero for other flags), and
                // zero collateral.
                Lr_ttmg = new TMGContent();
                
                Lr_ttmg.setCollateral1(BigDecimal.ZERO);
                Lr_ttmg.setCollateral2(BigDecimal.ZERO);
                
                Lr_ttmg.setCustacct(custacct);
                Lr_ttmg.setCustcode(custcode);
                Lr_ttmg.setAccount(account);
                Lr_ttmg.setXchgmkt(xchgmkt);
                
                if (_cbeeFlag == 1) {
                    Lr_ttmg.setCashbalance(cashbalance);
                    Lr_ttmg.setDebt(margbalance);
                }
                else if (_cbeeFlag == 2) {
                    Lr_ttmg.setCashbalance(availbalance);
                    Lr_ttmg.setDebt(availmargbalance);
                }
                else {
                    Lr_ttmg.setCashbalance(BigDecimal.ZERO);
                    Lr_ttmg.setDebt(BigDecimal.ZERO);
                }
                // The advance cash balance is cash plus the advance balance; it is set only on new
                // records.
                Lr_ttmg.setAdvcashbalance(Lr_ttmg.getCashbalance().add(advbalance));
                
                // Segregate
                if (G_SEGREGATE == 1) 
                    Lr_ttmg.setSegregamt(seg_cashbalance);
                else if (G_SEGREGATE == 2) 
                    Lr_ttmg.setSegregamt(seg_avail);
                else
                    Lr_ttmg.setSegregamt(BigDecimal.ZERO);
                
                log("RCC Segregamt[" + Lr_ttmg.getAccount() + "][" + Lr_ttmg.getSegregamt() + "]");
                
                // Registered so that later steps find it by account and market.
                addTMGContent(Lr_ttmg);
            }
        }    // While
        
        rs_mcbl.close();
    }

	// MCSD find
	public void post_find_mktval(Connection conn, Connection refconn,
			java.sql.Date _pdate, String _faccount, String _taccount,
			int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell)
			throws Exception {

		// Values every holding row in temp_mcsd and adds the results to the account's TMGContent.
		// The purpose code decides the bucket: 02/42/04/49 go to mktval, 21 to mktval or
		// mktpledgem, codes starting with 1 to rights, 09/99 to rights net of cost, and
		// non-positive units to the short side. Market values can be reduced by commission and
		// VAT. On the month's last bank day DTMG rows are written as well.
		String custacct = null;
		String custcode = null;
		String account = null;
		String sharecode = null;
		String purpose = null;
		BigDecimal unit = BigDecimal.ZERO;
		BigDecimal amtmake = BigDecimal.ZERO;

		long st1 = System.currentTimeMillis();

		// Rows are grouped per account, share and purpose, so the in, out and rights rows from
		// optimization are netted here.
		ResultSet rs_mcsd = selectMCSDSum(conn,_faccount, _taccount);

		long st2 = System.currentTimeMillis();
		Trace.info(this, "sbtp017_2.post_find_mktval select MCSD response time "+ (st2-st1) +" msec.");

		while (rs_mcsd.next()) {
			// Find necessary information
			custacct = rs_mcsd.getString("s_custacct");
			custcode = rs_mcsd.getString("s_custcode");
			account = rs_mcsd.getString("s_account");
			sharecode = rs_mcsd.getString("s_sharecode");
			purpose = rs_mcsd.getString("s_purpose");
			// A positive sum is a long holding; zero or negative is handled as a short position.
			unit = new BigDecimal(rs_mcsd.getString("sum_unit"));
			amtmake = new BigDecimal(rs_mcsd.getString("sum_amtmake"));

			//--------------------------------------
			// Find necessary value
			//--------------------------------------

			// Find CloseP
			BigDecimal closeprice = sbtp017_3.get_closeprice(conn, sharecode,
					_pdate);

			// find bis rate per customer
			BigDecimal bisfactor = sbtp300_1.find_bis_rate(conn, refconn, sharecode,custcode,_pdate);

			// find cash balance maintenance rate
			TMLContent Lr_TML = sbtp017_3.find_CB_MMrate(conn, custacct,
					custcode, _pdate, Gr_MargRateFlag + "");

			// The margin rate applies to marginable shares; other shares count at 100 percent.
			BigDecimal margrate = BigDecimal.ZERO;

			// find marginable
			boolean margflag = slib.findShareCB_Marginable(conn, sharecode,_pdate, "1");

			if (margflag) {
				// find marginable rate
				margrate = slib.findCBMarginRate(conn, custacct, custcode,
						sharecode, null, _pdate, "1",
						Gr_MargRateFlag + "");

			} else {
				// not marginable share
				margrate = ONE_HUNDRED;
			}

			// The market comes from the share itself, except for purpose 21 below.
			String xchgmkt = kn0001.kn_share_xchgmkt(conn, sharecode);

			BigDecimal mktval = BigDecimal.ZERO;
			BigDecimal pledgerisk = BigDecimal.ZERO;
			// market value for withdraw
			BigDecimal mktval_w = BigDecimal.ZERO;

			BigDecimal mktval_bis = BigDecimal.ZERO;
			BigDecimal fifoamt = BigDecimal.ZERO;
			BigDecimal amt02 = BigDecimal.ZERO;

			BigDecimal mkt_pledgeM = BigDecimal.ZERO;
			BigDecimal mkt_pledgeM_bis = BigDecimal.ZERO;

			BigDecimal mkt_right = BigDecimal.ZERO;
			BigDecimal mkt_right_bis = BigDecimal.ZERO;
			BigDecimal pnused_w = BigDecimal.ZERO;

			BigDecimal pnused = BigDecimal.ZERO;
			BigDecimal mkt_pledgeF = BigDecimal.ZERO;
			BigDecimal mkt_pledgeF_bis = BigDecimal.ZERO;
			BigDecimal mkt_pledgesell = BigDecimal.ZERO;

			BigDecimal shortmktval = BigDecimal.ZERO;
			BigDecimal saleproceed = BigDecimal.ZERO;

			BigDecimal mkt_pledgef = BigDecimal.ZERO;
			BigDecimal mkt_pledgem = BigDecimal.ZERO;
			BigDecimal shortmargrate = BigDecimal.ZERO;

			log("check unit > 0 ================" + String.valueOf(unit));

			// Long holdings are valued by purpose; other holdings are valued as short positions in
			// the else branch.
			if (fsutil.gt(unit,BigDecimal.ZERO)) {

				// 02CALPLEDGE is read from TCC2 for each row; only "1" applies the pledge-risk
				// factor to pledged holdings.
				String chkcalmktval = dblib.getTCC2String(conn,"02CALPLEDGE", "CB", _pdate);
				if (chkcalmktval == null)
					chkcalmktval = "";

				// Pledged holdings count in mktval, the withdrawal value copies that, and the BIS
				// value is unit × price × bisfactor / 100.
				if (purpose.equals("02") || purpose.equals("42") || purpose.equals("04") || purpose.equals("49")) {
					// pledge out
					mktval = unit.multiply(closeprice);

					if (chkcalmktval.equals("1")) {
						pledgerisk = sbtp300_1.find_pledgerisk(conn,sharecode, custacct, custcode, _pdate, "1");
						mktval = mktval.multiply(pledgerisk);
					}

					log("RCC ["+ custcode+ "]["+ sharecode+ "]["+ mktval+ "]["+ unit+ "]["+ closeprice+ "]");

					// copy for calculate IMR
					mktval_w = mktval;

					// for multiply factor
					mktval_bis = unit.multiply(closeprice);
					// Example: 1000 units at 10 with bisfactor 80 give a BIS value of 10000 × 80 /
					// 100 = 8000.
					mktval_bis = mktval_bis.multiply(bisfactor);
					mktval_bis = mktval_bis.divide(ONE_HUNDRED);

					fifoamt = amtmake;

					// Only purposes 02 and 42 put their cost into amt02, which post_cal_status
					// tests when picking the margin ratio denominator.
					if (purpose.equals("02") || purpose.equals("42") ){
						amt02 = amtmake;
					}
				}else if (purpose.equals("21")) {
					// --------------------------------------
					// Pledge Out , COLLTYPE = 21
					// --------------------------------------
					// purpose 21 is always posted to xchgmkt 1
					xchgmkt = "1";
					// A marginable share with PP21CALCEE "1" counts at full market value;
					// otherwise it counts as pledged margin at unit × price × pledge risk.
					if (margflag &&  G_PP21CALCEE.equals("1")){
						mktval = unit.multiply(closeprice);
					}else{
						// compute market value for fo side
						pledgerisk = sbtp300_1.find_pledgerisk(conn,sharecode,custacct, custcode, _pdate, "0");

						log("[ ", "sharecode="
								+ sharecode
								+ " account =" + account
								+ " % pledge =" + pledgerisk + "]");

						mkt_pledgeM = unit.multiply(closeprice);
						mkt_pledgeM = mkt_pledgeM.multiply(pledgerisk);

						// bis for multiply
						mkt_pledgeM_bis = unit.multiply(closeprice);
						mkt_pledgeM_bis = mkt_pledgeM_bis.multiply(bisfactor);
						mkt_pledgeM_bis = mkt_pledgeM_bis.divide(ONE_HUNDRED);
					}

					// The cost is kept in fifoamt for the TMG total.
					fifoamt = amtmake;
				} else if (purpose.substring(0, 1).equals("1")) {
					//======================================
					// 10-19 (Rights Offering)
					//======================================

					// compute market value for fo side - normal
					mkt_right = unit.multiply(closeprice);

					// Rights are valued at unit × price, with a BIS value as for holdings.
					mkt_right_bis = unit.multiply(closeprice);
					mkt_right_bis = mkt_right_bis.multiply(bisfactor);
					mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);

					fifoamt = amtmake;

				} else if (purpose.equals("09")  || purpose.equals("99")) {
					// --------------------------------------
					// withdraw , COLLTYPE = 09
					// --------------------------------------
					mkt_right_bis = unit.multiply(closeprice);
					// The BIS value of 09/99 rights is value minus cost, scaled by bisfactor and
					// floored at zero: 1000 × 10 − 4000 = 6000, × 80 / 100 = 4800.
					mkt_right_bis = fsutil.minus(mkt_right_bis,amtmake);
					mkt_right_bis = mkt_right_bis.multiply(bisfactor);
					mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);

					if (fsutil.lt(mkt_right_bis,BigDecimal.ZERO))
						mkt_right_bis = BigDecimal.ZERO;

					// Purpose 99 with CALMKTRIGHT09 other than "0" counts at full value;
					// everything else here counts value minus cost, floored at zero below.
					if ( !G_CALMKTRIGHT09.equals("0") && !purpose.equals("09")) {
						mkt_right = unit.multiply(closeprice);
					} else{
						// cut amtmake from mkt_right
						mkt_right = unit.multiply(closeprice);
						mkt_right = mkt_right.subtract(amtmake);
					}

					if (fsutil.lt(mkt_right,BigDecimal.ZERO) || mkt_right==null)
						mkt_right = BigDecimal.ZERO;

				}

				// With the market price flag "1" every value bucket of the row loses commission
				// and then VAT on that commission.
				if (PS.MktPriceFlag.equals("1")){

					BigDecimal commrate = BigDecimal.ZERO;
					String custtype = null;

					if (M_UseNewCOMM.equals("1")){
						commrate = new BigDecimal(M_LMVCOMMRate);
					} else {
						custtype = kn0001.kn_cust_commissiontype(conn,
								custcode,_pdate);
						commrate = sbtp300_1.get_commrate(conn,sharecode, custtype, _pdate);
					}

					// deduct commission, then VAT on the commission
					BigDecimal mkt_tmp = BigDecimal.ZERO;
					// Example: mktval 10000 at commission 0.25 loses 25, then 25 × 7 / 100 = 1.75
					// VAT, leaving 9973.25.
					mkt_tmp = mktval.multiply(commrate).divide(ONE_HUNDRED);
					mktval = fsutil.minus(mktval,mkt_tmp);

					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval = fsutil.minus(mktval,mkt_tmp);

					//-----------------------------
					// bis
					//-----------------------------
					mkt_tmp = mktval_bis.multiply(commrate).divide(ONE_HUNDRED);
					mktval_bis = fsutil.minus(mktval_bis,mkt_tmp);

					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval_bis = fsutil.minus(mktval_bis,mkt_tmp);

					mkt_tmp = mkt_pledgeM.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeM = fsutil.minus(mkt_pledgeM,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeM = fsutil.minus(mkt_pledgeM,mkt_tmp);

					// bis
					mkt_tmp = mkt_pledgeM_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis,mkt_tmp);

					mkt_tmp = mkt_pledgeF.multiply(commrate).multiply(ONE_HUNDRED);
					mkt_pledgeF = fsutil.minus(mkt_pledgeF,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeF = fsutil.minus(mkt_pledgeF,mkt_tmp);

					// bis
					mkt_tmp = mkt_pledgeF_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis,mkt_tmp);

					// right
					mkt_tmp = mkt_right.multiply(commrate).divide(ONE_HUNDRED);
					mkt_right = fsutil.minus(mkt_right,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_right = fsutil.minus(mkt_right,mkt_tmp);

					//bis
					mkt_tmp = mkt_right_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_right_bis = fsutil.minus(mkt_right_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_right_bis = fsutil.minus(mkt_right_bis,mkt_tmp);

					// withdraw
					mkt_tmp = mktval_w.multiply(commrate).divide(ONE_HUNDRED);
					mktval_w = fsutil.minus(mktval_w,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval_w = fsutil.minus(mktval_w,mkt_tmp);

				}

				// Find margin_used
				if (purpose.equals("02") || purpose.equals("42") || purpose.equals("04") || purpose.equals("49")) {
					// Margin used on pledged holdings is value × margrate / 100, and the
					// withdrawal version uses the withdrawal value.
					pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);

					// W = (sum_stock * (margin / 100 ) ), sum_stock = mktval
					pnused_w = mktval_w.multiply(margrate).divide(ONE_HUNDRED);

				} else {
					// Rights use their own net value at the margin rate.
					if (purpose.substring(0, 1).equals("1")) {
						// 1X is a Right offering
						pnused = mkt_right.multiply(margrate).divide(ONE_HUNDRED);
					} else if (purpose.equals("21")) {
						// Purpose 21 uses the margin rate only in the full-value case; otherwise
						// the whole pledged-margin value counts as used.
						if (margflag && G_PP21CALCEE.equals("1")){
							pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
						}else{
							pnused = mkt_pledgeM;
						}
					} else if (purpose.equals("09") ) {
						// margin per withdraw
						pnused = mkt_right;
					}

				}

			}else{

				// find marginable
				boolean smargflag = slib.findShareCB_Marginable(conn,sharecode,_pdate,"4");
				// Short positions use the type "4" marginable check and margin rate.
				if (smargflag) {
					shortmargrate = slib.findCBMarginRate(conn, custacct, custcode,
							sharecode, null, _pdate,"4",
							Gr_MargRateFlag + "");

				}else{
					shortmargrate = ONE_HUNDRED;
				}

				// short position: market value is negative
				shortmktval = unit.multiply(closeprice).multiply(BigDecimal.ONE.negate());
				// Margin used on a short position is kept negative: 100 units short at 10 with
				// short rate 50 give −500.
				pnused = unit.multiply(closeprice).multiply(shortmargrate.divide(ONE_HUNDRED));
				pnused = pnused.multiply(BigDecimal.ONE.negate());

				// The short position's cost is kept as sale proceeds.
				saleproceed = amtmake;
			}

			// last date of month
			if (fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist){

				// <DTMG>
				if (xchgmkt.equals("1")){
					// Only market "1" rows are written to DTMG, on the month's last bank day and
					// only when dtmg exists.
					sbtp300_3.insertDTMG(conn, _pdate, xchgmkt, custacct, custcode,
							account, sharecode, purpose, closeprice,
							unit, mktval, mkt_pledgem, mkt_pledgef, mkt_right);
				}
				// </DTMG>
			}

			// HashKey = account, custacct, custcode, xchgmkt;
			TMGContent ttmg_rec = getTMGContent(account,custacct, custcode, xchgmkt);

			// Every bucket is added to the account's running totals.
			if (ttmg_rec != null) {
				ttmg_rec.setMktval(ttmg_rec.getMktval().add(mktval));
				ttmg_rec.setMktvalbis(ttmg_rec.getMktvalbis().add(mktval_bis));
				ttmg_rec.setMktpledgem(ttmg_rec.getMktpledgem().add(mkt_pledgeM));
				ttmg_rec.setMktpledgembis(ttmg_rec.getMktpledgembis().add(mkt_pledgeM_bis));
				ttmg_rec.setMktpledgef(ttmg_rec.getMktpledgef().add(mkt_pledgeF));
				ttmg_rec.setMktpledgefbis(ttmg_rec.getMktpledgefbis().add(mkt_pledgeF_bis));
				ttmg_rec.setMktpledgesell(ttmg_rec.getMktpledgesell().add(mkt_pledgesell));
				ttmg_rec.setMktright(ttmg_rec.getMktright().add(mkt_right));
				ttmg_rec.setMktrightbis(ttmg_rec.getMktrightbis().add(mkt_right_bis));

				ttmg_rec.setShortmktval(ttmg_rec.getShortmktval().add(shortmktval));
				ttmg_rec.setSalesproceed(ttmg_rec.getSalesproceed().add(saleproceed));
				ttmg_rec.setPnused(ttmg_rec.getPnused().add(pnused));

				ttmg_rec.setFifoamt(ttmg_rec.getFifoamt().add(fifoamt));

				ttmg_rec.setAmt02(ttmg_rec.getAmt02().add(amt02));

				// The withdrawal fields hold running sums of the withdrawal value and its margin
				// used here; post_cal_status case 2 builds on them.
				ttmg_rec.setStdpnwithdraw(ttmg_rec.getStdpnwithdraw().add(mktval_w));
				ttmg_rec.setComppnwithdraw(ttmg_rec.getComppnwithdraw().add(pnused_w));
			} else {
				// new map record
				ttmg_rec = new TMGContent();
				// A new record gets its keys, this row's amounts, and zero debt, equity, cash and
				// collateral.
				ttmg_rec.setCustacct(custacct);
				ttmg_rec.setCustcode(custcode);
				ttmg_rec.setAccount(account);
				ttmg_rec.setXchgmkt(xchgmkt);

				//pass value
				ttmg_rec.setMktval(mktval);
				ttmg_rec.setMktvalbis(mktval_bis);
				ttmg_rec.setMktpledgem(mkt_pledgeM);
				ttmg_rec.setMktpledgembis(mkt_pledgeM_bis);
				ttmg_rec.setMktpledgef(mkt_pledgeF);
				ttmg_rec.setMktpledgefbis(mkt_pledgeF_bis);
				ttmg_rec.setMktpledgesell(mkt_pledgesell);
				ttmg_rec.setMktright(mkt_right);
				ttmg_rec.setMktrightbis(mkt_right_bis);

				ttmg_rec.setShortmktval(shortmktval);
				ttmg_rec.setSalesproceed(saleproceed);
				ttmg_rec.setPnused(pnused);

				// zero
				ttmg_rec.setDebt(BigDecimal.ZERO);
				ttmg_rec.setEquity(BigDecimal.ZERO);
				ttmg_rec.setCashbalance(BigDecimal.ZERO);

				ttmg_rec.setFifoamt(fifoamt);

				ttmg_rec.setAmt02(amt02);

				ttmg_rec.setStdpnwithdraw(mktval_w);
				ttmg_rec.setComppnwithdraw(pnused_w);

				ttmg_rec.setCollateral1(BigDecimal.ZERO);
				ttmg_rec.setCollateral2(BigDecimal.ZERO);

				addTMGContent(ttmg_rec);
			}

			// cal force by share
			if (G_CALLFORCEBYSHARE.equals("1")){
				// In per-share mode each holding row writes its own call/force values to the
				// account's entry, so the entry holds the last row processed.
				find_CallForce(conn, account , purpose, unit, closeprice, margrate, Lr_TML , Gr_MargCallPN, Gr_MargForceSell );
			}
		}
		// loop mcsd
		rs_mcsd.close();

		// DTMG rows are grouped once after the loop, under the same month-end conditions.
		if (fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist){
			// round DTMG
			sbtp300_3.groupDTMG(conn);
		}
	}

	// COLL find
	public void post_find_pn(Connection conn,java.sql.Date _pdate, String _faccount,
			String _taccount) throws Exception {

		// Adds each collateral row from the HCO data file to the account's TMGContent: type '1' to
		// collateral1, type '2' to collateral2 and pnused. Rows come from prepareHCO, so
		// optimization must have run first.
		HCOContent Lr_HCO  = new HCOContent();
		Lr_HCO.init(getGlobal());

		// Reset on each call, so it holds only this call's load time.
		hcotime = 0;

		// Select
		long st1 = System.currentTimeMillis();

		// Reads the data file, not the database.
		ResultSet rs_hco = selectHCO(conn, _pdate,_faccount, _taccount);

		long st2 = System.currentTimeMillis();
		Trace.info(this, "sbtp017_2.post_find_pn select HCO response time "+ (st2-st1) +" msec.");

		hcotime += (st2-st1);

		while (rs_hco.next()) {
			Lr_HCO.setColtype(rs_hco.getString("s_coltype"));
			Lr_HCO.setCustacct(rs_hco.getString("s_custacct"));
			Lr_HCO.setCustcode(rs_hco.getString("s_custcode"));
			Lr_HCO.setXchgmkt(rs_hco.getString("s_xchgmkt"));

			Lr_HCO.setAmt(new BigDecimal(rs_hco.getString("s_amt")));
			Lr_HCO.setAccount(rs_hco.getString("s_account"));

			// HashKey = account, custacct, custcode, xchgmkt;
			TMGContent ttmg_rec = getTMGContent(Lr_HCO.getAccount(),Lr_HCO.getCustacct(), Lr_HCO
					.getCustcode(), Lr_HCO.getXchgmkt());

			if (ttmg_rec != null) {
				// Recollateral
				if ("1".equals(Lr_HCO.getColtype())){
					executeUpdateTMGCollateral1(conn, ttmg_rec, Lr_HCO.getAmt(), Lr_HCO
							.getCustacct(), Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
				}else if ("2".equals(Lr_HCO.getColtype())){
					// Type '2' adds the same amount to collateral2 and to pnused, so it counts as
					// fully used.
					executeUpdateTMGCollateral2(conn, ttmg_rec, Lr_HCO.getAmt(), Lr_HCO.getAmt(), Lr_HCO
							.getCustacct(), Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
				}
			} else {
				// new map record
				ttmg_rec = new TMGContent();
				ttmg_rec.setCustacct(Lr_HCO.getCustacct());
				ttmg_rec.setCustcode(Lr_HCO.getCustcode());
				ttmg_rec.setAccount(Lr_HCO.getAccount());

				ttmg_rec.setXchgmkt(Lr_HCO.getXchgmkt());

				// A new record gets the keys and the collateral of its type.
				if ("1".equals(Lr_HCO.getColtype())){
					// new record for collateral
					ttmg_rec.setCollateral1(Lr_HCO.getAmt());
				}else if ("2".equals(Lr_HCO.getColtype())){
					ttmg_rec.setCollateral2(Lr_HCO.getAmt());
					ttmg_rec.setPnused(ttmg_rec.getPnused().add(Lr_HCO.getAmt()));
				}

				addTMGContent(ttmg_rec);
			}

		} // ResultQuery

		// close resultquery
		rs_hco.close();
	}

    public void post_insert_tmg(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount) throws Exception
    {
    }

    /**
     * Takes the account's unsettled interest from the "loanint" map, or zero when there is none,
     * and sets it as blockloan on every market of the account.
     */
    public void post_sumloanint(Connection conn, String _account) throws Exception
    {
        BigDecimal sumint = BigDecimal.ZERO;
        Map<String, LOANINT> map = (Map) DataManager.get("loanint");
        if (map != null) {
            LOANINT t = map.get(_account);
            if (t != null) {
                sumint = t.sumamt;
            }
        }
        executeUpdateTMG(conn, sumint, _account);
    }

    /**
     * Finds mcsd rows whose out reference matches the given type, date and number, giving the next
     * in reference in a BC chain.
     */
    public ResultSet selectBC02(Connection conn, String _reftype, java.sql.Date _refdate, String _refno) throws Exception
    {
        KnSQL knsql = new KnSQL(this);

        knsql.append("select s_intype,s_indate,s_inno ");
        knsql.append("from mcsd ");
        knsql.append("where s_outtype = ?reftype ");
        knsql.append("and s_outdate = ?refdate ");
        knsql.append("and s_outno = ?refno ");
        knsql.setParameter("reftype", _reftype);
        knsql.setParameter("refdate", _refdate);
        knsql.setParameter("refno", _refno);

        return knsql.executeQuery(conn);
    }

    /**
     * Returns the BU units per share for one customer from temp_mcsdbu.
     */
    public ResultSet selectBU02(Connection conn, String _custacct, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_mcsdbu");

        knsql = new KnSQL(this);

        knsql.append("select s_sharecode,s_inunit ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    public ResultSet selectHCO(Connection conn, java.sql.Date _coldate, String _fromaccount, String _toaccount) throws Exception
    {
        // Rows are read from the data file written by prepareHCO
        Map<String, Object> param = new HashMap<String, Object>();
        // Only the from account is passed as a filter; prepareHCO already applied the date and
        // account range when it wrote the file.
        param.put("s_account", _fromaccount);
        return loadDataSet(getDataFileName("temp_hco.dat"), param);
    }

    private void prepareHCO(Connection conn, java.sql.Date _coldate, String _fromaccount, String _toaccount) throws Exception
    {
        String jxd_tabname, jxr_tabname;

        // Prepare table name
        // ---------------------------------------------------------
        jxd_tabname = getTableName(conn, "temp_jxd");
        jxr_tabname = getTableName(conn, "temp_jxr");

        // Prepare & Execute SQL
        // ---------------------------------------------------------
        KnSQL knsql = new KnSQL(this);

        // Part one: collateral rows from hco for the date and accounts.
        knsql.append("select s_coltype,s_custacct,s_custcode,s_xchgmkt,s_amt,s_account ");
        knsql.append("from hco ");
        knsql.append("where s_coldate = ?coldate ");
        knsql.append("and s_custacct = '6' ");
        // A single account uses equality; otherwise the range is inclusive through between.
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and s_account = ?fromaccount ");
        } else {
            knsql.append("and s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("union all ");
        // Part two: compensation amounts from mxd for unconfirmed entries in temp_jxd, purpose 00
        // or 99, with no reference date yet and a positive amount, all as type '2'.
        knsql.append("select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,s_compamt amt,b.s_account ");
        knsql.append("from " + jxd_tabname + " a, mxd b ");
        knsql.append("where a.s_sharecode = b.s_sharecode ");
        knsql.append("and a.s_xdate = b.s_xdate ");
        knsql.append("and b.s_custacct = '6' ");
        knsql.append("and b.s_purpose in ('00', '99') ");
        knsql.append("and b.s_cdrefdate is null ");
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and b.s_account = ?fromaccount ");
        } else {
            knsql.append("and b.s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("and b.s_compamt > 0 ");
        knsql.append("union all ");
        // Part three: odd compensation amounts from mxrd matched to temp_jxr by share, ex date and
        // sequence number, also as type '2'.
        knsql.append("select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,b.s_oddcompamt amt,b.s_account ");
        knsql.append("from " + jxr_tabname + " a, mxrd  b ");
        knsql.append("where a.s_sharecode = b.s_sharecode ");
        knsql.append("and a.s_xdate = b.s_xdate ");
        knsql.append("and b.s_purpose in ('00', '99') ");
        knsql.append("and b.s_seqno = a.s_seqno ");
        knsql.append("and b.s_custacct = '6' ");
        knsql.append("and b.s_oddcdreftype is null ");
        if (_fromaccount.equals(_toaccount)) {
            knsql.append("and b.s_account = ?fromaccount ");
        } else {
            knsql.append("and b.s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("and b.s_oddcompamt > 0 ");
        knsql.setParameter("coldate", _coldate);
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        // The result is written to temp_hco.dat for post_find_pn.
        writeDataSet(knsql.executeQuery(conn), getDataFileName("temp_hco.dat"));
    }

    /**
     * Reads the full hmcbl row for one customer and market on a date; find_BF_Monthly uses it as
     * the starting balance.
     */
    public ResultSet selectHMCBL_BF(Connection conn, java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select * from hmcbl ");
        knsql.append("where s_postdate = ?postdate ");
        knsql.append("and s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt  ");
        knsql.setParameter("postdate", _postdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);

        return knsql.executeQuery(conn);
    }

    /**
     * Reads only the date and margin balance; post_cal_in uses it for the previous month's closing
     * balance.
     */
    public ResultSet selectHMCBL_BF2(Connection conn, java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_postdate,s_margbalance ");
        knsql.append("from hmcbl ");
        knsql.append("where s_postdate = ?postdate ");
        knsql.append("and s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt  ");
        knsql.setParameter("postdate", _postdate);
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);

        return knsql.executeQuery(conn);
    }

    /**
     * jcbl rows due on or after the date, in sequence order, as the replay in find_BF_Monthly
     * requires.
     */
    public ResultSet selectJCBL(Connection conn, String _custacct, String _custcode, String _xchgmkt, java.sql.Date _duedate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select * from jcbl ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_xchgmkt = ?xchgmkt ");
        knsql.append("and s_duedate >= ?duedate ");
        knsql.append("order by s_seqno ");
        knsql.setParameter("custacct", _custacct);
        knsql.setParameter("custcode", _custcode);
        knsql.setParameter("xchgmkt", _xchgmkt);
        knsql.setParameter("duedate", _duedate);

        return knsql.executeQuery(conn);
    }

    /**
     * With both bounds given the accounts are limited to that range; otherwise every row is read.
     * Amounts are summed per group after the null-to-zero updates.
     */
    public ResultSet selectJCDM(Connection conn, String _faccount, String _taccount) throws Exception
    {
        String tabname;

        tabname = getTableName(conn, "temp_jcdm");

        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
        knsql.append("s_duedate,s_transtype1,s_transtype2,sum(s_dueremainamt) s_dueremain,sum(s_chqpassremainamt) s_chqpassremain ");
        knsql.append("from " + tabname + " ");
        if (_faccount != null && _taccount != null) {
            knsql.append("where s_account between ?faccount and ?taccount ");
            knsql.setParameter("faccount", _faccount);
            knsql.setParameter("taccount", _taccount);
        }
        knsql.append("group by  s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype,s_duedate,s_transtype1,s_transtype2 ");
        knsql.append("order by 1,2 ");

        return knsql.executeQuery(conn);
    }

    /**
     * Per-account version of the query that prepareLOANINT runs for all accounts.
     */
    public ResultSet selectLOANINT(Connection conn, String _account) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select sum(s_intremainamt) sumamt ");
        knsql.append("from loanint ");
        knsql.append("where s_account = ?account ");
        knsql.append("and s_cdreftype is null ");
        knsql.append("and s_cdrefdate is null ");
        knsql.append("and s_cdrefno is null ");
        knsql.setParameter("account", _account);

        return knsql.executeQuery(conn);
    }

    /**
     * Sums the unsettled interest per account into the shared "loanint" map; the map is cleared
     * first, so accounts with nothing outstanding have no entry.
     */
    private void prepareLOANINT(Connection conn) throws Exception
    {
        Map<String, LOANINT> map = (Map) DataManager.get("loanint");
        if (map == null) {
            map = new HashMap<String, LOANINT>();
            DataManager.put("loanint", map);
        }
        map.clear();

        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_account,sum(s_intremainamt) sumamt ");
        knsql.append("from loanint ");
        knsql.append("where s_cdreftype is null ");
        knsql.append("and s_cdrefdate is null ");
        knsql.append("and s_cdrefno is null ");
        knsql.append("group by s_account ");

        ResultSet rs = knsql.executeQuery(conn);

        while (rs.next()) {
            LOANINT t = new LOANINT();
            t.fetchResult(rs);

            map.put(t.s_account, t);
        }

        close(rs);
    }

    /**
     * Reads the live mcbl table, not temp_mcbl.
     */
    public ResultSet selectMCBL(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_cashbalance,s_margbalance ");
        knsql.append("from mcbl ");
        knsql.append("where s_custacct = '6' ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("and s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("and s_account between ?fromaccount and ?toaccount ");
        }
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    /**
     * BC rows with purpose 02 in force on _pdate, where the chains followed by find_BC02 start.
     */
    public ResultSet selectMCSD(Connection conn, java.sql.Date _pdate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_intype,s_indate,s_inno,s_custacct,s_custcode,s_sharecode,s_inunit ");
        knsql.append("from mcsd ");
        knsql.append("where s_intype = 'BC' ");
        knsql.append("and s_inrealdate <= ?pdate and (s_matdate is null or s_matdate > ?pdate) ");
        knsql.append("and s_custacct = '6' ");
        knsql.append("and s_inpurpose = '02' ");
        knsql.setParameter("pdate", _pdate);

        return knsql.executeQuery(conn);
    }

    /**
     * Sums again because temp_mcsd can hold several rows for one key from the in, out and rights
     * inserts.
     */
    public ResultSet selectMCSDSum(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_mcsd");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,");
        knsql.append("sum(s_unit) sum_unit,sum(s_amtmake) sum_amtmake ");
        knsql.append("from " + tabname + " ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("where s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("where s_account between ?fromaccount and ?toaccount ");
        }
        knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
        knsql.append("order by s_custacct,s_custcode,s_sharecode,s_purpose ");
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    /**
     * Newest effective row first, so callers need only read the first row.
     */
    public ResultSet selectTCMST(Connection conn, String _sharecode, java.sql.Date _effdate, java.sql.Date _enddate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_candeposit,s_canbuy,s_effdate ");
        knsql.append("from tcmst ");
        knsql.append("where tcmst.s_type = 'MC' ");
        knsql.append("and tcmst.s_sharecode = ?sharecode ");
        knsql.append("and tcmst.s_effdate <= ?effdate ");
        knsql.append("and tcmst.s_enddate >= ?enddate ");
        knsql.append("order by tcmst.s_effdate desc ");
        knsql.setParameter("sharecode", _sharecode);
        knsql.setParameter("effdate", _effdate);
        knsql.setParameter("enddate", _enddate);

        return knsql.executeQuery(conn);
    }

    /**
     * No order by; post_cal_in relies on HMCBLRecord for the date order.
     */
    public ResultSet selectTempHMCBL(Connection conn, String _account) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_hmcbl");

        knsql = new KnSQL(this);

        knsql.append("select * ");
        knsql.append("from " + tabname + "  ");
        knsql.append("where s_account = ?account ");
        knsql.setParameter("account", _account);

        return knsql.executeQuery(conn);
    }

    /**
     * Reads the copy made in optimization, so the balances come from the date it chose.
     */
    public ResultSet selectTempMCBL(Connection conn, String _fromaccount, String _toaccount) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_mcbl");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
        knsql.append("s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
        knsql.append("from " + tabname + " ");

        if (_fromaccount.equals(_toaccount))
        {
            knsql.append("where s_account = ?fromaccount ");
        }
        else
        {
            knsql.append("where s_account between ?fromaccount and ?toaccount ");
        }
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);

        return knsql.executeQuery(conn);
    }

    /**
     * Newest first, so getCompInitialRate reads the rate in force from the first row.
     */
    public ResultSet selectTML(Connection conn, java.sql.Date _pdate) throws Exception
    {
        KnSQL knsql;

        knsql = new KnSQL(this);

        knsql.append("select s_comp_initialrate,s_effdate ");
        knsql.append("from tml ");
        knsql.append("where s_xchgmkt = '1' ");
        knsql.append("and s_custacct = '6' ");
        knsql.append("and s_effdate <= ?pdate ");
        knsql.append("order by s_effdate desc ");
        knsql.setParameter("pdate", _pdate);

        return knsql.executeQuery(conn);
    }

    /**
     * One row per customer, as grouped when temp_tsa was filled.
     */
    public ResultSet selectTSA(Connection conn, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_tsa");

        knsql = new KnSQL(this);

        knsql.append("select s_custacct,s_custcode,s_transferringfee ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custcode = ?custcode ");
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    /**
     * One row per customer, as grouped when temp_tsbo was filled.
     */
    public ResultSet selectTSBO(Connection conn, String _custcode) throws Exception
    {
        KnSQL knsql;
        String tabname;

        tabname = getTableName(conn, "temp_tsbo");

        knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_custodyfee ");
        knsql.append("from " + tabname + " ");
        knsql.append("where s_custcode = ?custcode ");
        knsql.setParameter("custcode", _custcode);

        return knsql.executeQuery(conn);
    }

    /**
     * Stored as a property that getFromaccount returns; optimize passes it to prepareHCO.
     */
    public void setFromaccount(String _fromaccount)
    {
        setProperty("fromaccount", _fromaccount);
    }

    @Override
    public void setPostflag(String _postflag)
    {
        setProperty("postflag", _postflag);
    }

    /**
     * Upper account bound used together with the from account.
     */
    public void setToaccount(String _toaccount)
    {
        setProperty("toaccount", _toaccount);
    }
}
