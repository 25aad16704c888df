package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.lib.KN0001;
import com.fs.sba.struct.CBTMG;
import com.fs.sba.struct.HMCBL;
import com.fs.sba.struct.HMCBLRecord;
import com.fs.sba.struct.TSA;
import com.fs.sba.struct.TSBO;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class SBTT017S8 extends SBAPostUnit{
	private StockLibrary slib = new StockLibrary(); 
	/* GlobalVariable when initialize */
	private String	G_CALMKTRIGHT09	= null;
	private String 	G_CashWithDraw	= null;
	private String	G_PP21CALCEE	= null;
	private String  G_APCALCEE		= null;
	private int		G_Segregrate 	= 0;
	private int		G_SEGREGATE		= 0;
	private int		G_MonthIntLastDate		= 0;
	private int		G_SegregMonthInt 		= 0;
	private int		G_EEIncMonthInt			= 0;
	private int		G_WITHDRAWBC			= 0;
	private int		G_FIX_Margin			= 0;
	private String	G_CALLFORCEBYSHARE		= null;
	private String	G_CalOverdueInt			= null;
	private String	G_APEXCLUDETT			= null;
	private int		G_MARGINRATIOEXCAP		= 0;
	private int		G_INCLUCUSTOFEE			= 0;
	private int		G_INCLUTFFEE			= 0;
	private int		G_CUSTOFEEDNDATE		= 0;
	private int		G_LOANINTDIFFBUAMT		= 0;
	
	/* Library */
	private SBTT017S3 sbtp017_3 = null;
	private SBTT016S2 sbtp016_2 = null;
	private SBTT300S1 sbtp300_1 = null;
	private SBTT300S3 sbtp300_3 = null;
	private KN0001 kn0001 = null;
	
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	private boolean G_DTMGExist = false;
	private java.util.Date G_lastdateofmonth = null;
	private String M_LMVCOMMRate = null;
	private String M_UseNewCOMM = null;
	/**
	 * Both flags start false, so create_temp_tsbo and create_temp_tsa fill the shared maps instead
	 * of temp tables unless these are set.
	 */
	private boolean usingTSBOTempTable = false;
	private boolean usingTSATempTable = false;

	String G_ratetype = null;
	String G_ratecode = null;
	java.sql.Date G_ratedate = null;
	int G_rateflag = -1;
	BigDecimal G_custrate = null;
	String G_commcustcode = null;
	java.sql.Date G_commdate = null;
	String G_commissiontype = null;
	java.sql.Date G_compdate = null;
	BigDecimal G_compinitrate = null;
	long hcotime = 0L;

	/**
	 * Runs without a GlobalBean, since setGlobalBean receives null.
	 */
	public SBTT017S8() {
		this(null);
	}
	public SBTT017S8(GlobalBean global) {
		super("SBTP017S2");
		setGlobalBean(global);
	}		
	
	/**
	 * Builds an HMCBL from the arguments and returns the result of hmcbl.addHMCBL.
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
	 * Takes hmcbl rows from _bdate through _pdate inclusive and sets buyamt to 0 on every one.
	 * create_temp_hmcbl_table must run first.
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
		if (!sqlserver) {
			KnSQL knsql = new KnSQL(this);
	    	if (KN0001.isINFORMIX(conn)) knsql.append("delete from "+tablename);
	    	else knsql.append("delete from "+tablename);
	    	knsql.executeUpdate(conn);
		}
	}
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
	 * Unlike the other table helpers, this one always creates a temporary table, whatever the
	 * database, and never deletes rows.
	 */
	private String create_temp_jcbl1_table(Connection conn) throws Exception {		 
		TemporaryTable t = createTemporaryTable("temp_jcbl1");
		t.addSchema("s_account", Types.VARCHAR, 30);
		t.addSchema("s_duedate", Types.DATE);
		t.addSchema("buyamt", Types.DECIMAL, 20, 4);
		t.addSchema("s_xchgmkt", Types.VARCHAR, 1);
		String tablename = t.create(conn);
		return tablename;
	}
	/**
	 * On SQL Server a new temporary table is created and its name replaces the one from
	 * getTableName. Callers must use the returned name. Elsewhere the existing table is only
	 * cleared with delete.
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
	 * Copies a single day of hmcbl for s_custacct '6' and returns the number of rows inserted. The
	 * table must already exist and be empty, so create_temp_mcbl_table has to run first.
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
	 * On SQL Server the temporary table copies the column layout of hmcbl. The "select *" insert
	 * in create_temp_mcbl depends on the two tables matching column for column. On other databases
	 * the existing table is emptied instead.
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
	 * Keeps only 'BU' holdings already in place on _pdate and not yet matured by it. A null
	 * s_matdate counts as not matured. Units are summed per account, customer and share.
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
		// Positional grouping on the first three selected columns: s_custacct, s_custcode and
		// s_sharecode.
		knsql.append("group by 1,2,3 ");
		knsql.setParameter("pdate",_pdate);
		knsql.executeUpdate(conn);
		knsql.clear();
		// The index is built after the rows are inserted, so the insert does not maintain it row
		// by row.
		knsql.append("create index temp_mcsdtab_idx1 on "+tabname+"(s_custacct,s_custcode) ");
		knsql.executeUpdate(conn);	
	}
	private String create_temp_mcsdtab_table(Connection conn) throws Exception{
		TemporaryTable t = createTemporaryTable("temp_mcsdtab");
		t.addSchema("s_custacct", Types.VARCHAR, 1);
		t.addSchema("s_custcode", Types.VARCHAR, 15);
		t.addSchema("s_sharecode", Types.VARCHAR, 30);
		t.addSchema("s_inunit", Types.DECIMAL, 20, 4);
		String tablename = t.create(conn);
		return tablename;
	}
	/**
	 * Keeps options in force on _pdate, with s_effdate and s_enddate both inclusive.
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
		String tablename = t.create(conn);
		return tablename;
	}
	/**
	 * Only mxrd rows with no s_postdate and s_locationflag '0' are counted. unit3 is new units
	 * minus confirmed ones, so 500 new and 200 confirmed gives 300.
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
		// The grouping must list every non-aggregated column selected above. Otherwise the insert
		// query is rejected.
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
		String tablename = t.create(conn);
		return tablename;
	}
	/**
	 * Computes each customer's transferring fee from tsa rows whose s_jshrefdate falls between
	 * _fromdate and _todate, both ends inclusive. With usingTSATempTable false (its initial
	 * value), the result goes into the shared "temptsa" map and the method returns early;
	 * otherwise the same query fills the temp_tsa table.
	 */
	private void create_temp_tsa(Connection conn,java.sql.Date _fromdate,java.sql.Date _todate,BigDecimal _totaldate) throws Exception {
		if (!usingTSATempTable) {
			Map<String,TSA> tsamap = (Map<String, TSA>) DataManager.get("temptsa");
			if (tsamap == null) {
				tsamap = new HashMap<String, TSA>();
				DataManager.put("temptsa",tsamap);
			}
			// The map registered in DataManager is emptied in place rather than replaced, so code
			// already holding that instance sees only this call's rows.
			tsamap.clear();
			KnSQL knsql = new KnSQL(this);
			// Each row contributes ((s_unit / totaldate) / s_nooflot) * s_transferringrate. For
			// example, 1000 units, totaldate 30, 100 per lot and rate 0.5 give about 0.1667. A
			// zero totaldate or s_nooflot makes the database division fail.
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
				// Keyed by s_custcode alone. The filter on s_custacct = '6' plus the group by
				// leaves one row per s_custcode, so no entry is overwritten.
				tsamap.put(t.s_custcode, t);
			}
			close(rs);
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
	 * Same two paths as create_temp_tsa, driven by usingTSBOTempTable and using tsbo, s_unitdate
	 * and s_custodyrate. _totaldate here is an int, not a BigDecimal.
	 */
	private void create_temp_tsbo(Connection conn,java.sql.Date _fromdate,java.sql.Date _todate,int _totaldate) throws Exception {
		if (!usingTSBOTempTable) {
			Map<String, TSBO> tsbomap = (Map<String,TSBO>) DataManager.get("temptsbo");
			if (tsbomap == null) {
				tsbomap = new HashMap<String, TSBO>();
				DataManager.put("temptsbo",tsbomap);
			}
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
	 * Builds a CBTMG in memory and hands it to addCBTMG, returning what that call returns. Among
	 * the amounts, _ap_trade comes second, right after _ar_trade, so positional callers must
	 * follow this order.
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

}
