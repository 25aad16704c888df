package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.sba.template.SBAPostUnit;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

public class SBTP017S2 extends SBAPostUnit {

	public ResultSet C_SelLOANINT(Connection conn, String _account) throws Exception {
		KnSQL knsql = new KnSQL(this);

		// Returns one row. sumamt is null when no row matches. Only interest not yet tied to a
		// reference (all three s_cdref fields null) is summed.
		knsql.append("select sum(s_intremainamt) sumamt ");
		knsql.append("  from loanint ");
		knsql.append(" where s_account = ?account ");
		knsql.append("   and s_cdreftype is null ");
		knsql.append("   and s_cdrefdate is null ");
		knsql.append("   and s_cdrefno is null ");
		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelMCBL
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelMCBL(Connection conn, String _fromaccount,String _toaccount) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
		knsql.append("s_cashbalance,s_margbalance ");
		knsql.append("from mcbl ");
		knsql.append("where s_custacct = '6' ");
		// Equal bounds use an equality test. Both parameters are set either way, and toaccount is
		// simply unused in that case. Between includes both ends. A null _fromaccount throws here.
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" and s_account = ?fromaccount ");
		} else {
			knsql.append(" and s_account between ?fromaccount and ?toaccount ");
		}
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelMCBL_Temp
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelMCBL_Temp(Connection conn, String _fromaccount, String _toaccount) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "mcbl_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
		knsql.append("s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
		knsql.append("from " + tabname + " ");
		// Same range rule as C_SelMCBL, applied to the temporary copy.
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" where s_account = ?fromaccount ");
		} else {
			knsql.append(" where s_account between ?fromaccount and ?toaccount ");
		}
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelMCSD(Connection conn, String _fromaccount, String _toaccount) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "mcsd_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,");
		knsql.append("sum(s_unit) sum_unit,sum(s_amtmake) sum_amtmake ");
		knsql.append("from " + tabname + " ");
		// Same range rule as C_SelMCBL. The sums net the signed unit rows loaded by
		// Create_mcsd_temp.
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" where s_account = ?fromaccount ");
		} else {
			knsql.append(" where s_account between ?fromaccount and ?toaccount ");
		}
		knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
		knsql.append("order by s_custacct,s_custcode,s_sharecode,s_purpose ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelMCSD1(Connection conn, java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_intype,s_indate,s_inno,s_custacct,s_custcode,s_sharecode,s_inunit ");
		knsql.append("  from mcsd ");
		knsql.append(" where s_intype      = 'BC' ");
		// A lot counts on _pdate once realised on or before it and while it has no maturity date
		// or matures after it.
		knsql.append("   and s_inrealdate <= ?pdate and (s_matdate is null or s_matdate > ?pdate) ");
		knsql.append("   and s_custacct    = '6' ");
		knsql.append("   and s_inpurpose   = '02' ");
		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTCMST(Connection conn, String _sharecode, java.sql.Date _effdate, java.sql.Date _enddate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_candeposit,s_canbuy,s_effdate ");
		knsql.append("from tcmst ");
		knsql.append("where tcmst.s_type = 'MC' ");
		knsql.append("and tcmst.s_sharecode = ?sharecode ");
		knsql.append("and tcmst.s_effdate <= ?effdate ");
		knsql.append("and tcmst.s_enddate >= ?enddate ");
		// Newest effective date first, so the first row is the latest record in force.
		knsql.append("order by tcmst.s_effdate desc ");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("effdate", _effdate);
		knsql.setParameter("enddate", _enddate);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTemp_hmcbl(Connection conn, String _account) throws Exception {
		String tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from " + tabname + "  ");
		knsql.append(" where s_account = ?account ");

		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTemp_hmcbl1(Connection conn, String _account) throws Exception {
		String tabname = getTableName(conn, "temp_hmcbl1");
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from " + tabname + "  ");
		knsql.append(" where s_account = ?account ");

		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	/**
	 * Same query as C_SelTTMG, but the market is the first argument here. Keep callers' argument
	 * order straight.
	 */
	public ResultSet C_SelTMG(Connection conn, String _xchgmkt, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from ttmg ");
		knsql.append("where s_xchgmkt = ?xchgmkt ");
		knsql.append("and s_custacct = ?custacct ");
		knsql.append("and s_custcode = ?custcode ");
		knsql.setParameter("xchgmkt", _xchgmkt);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTML(Connection conn, java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_comp_initialrate,s_effdate ");
		knsql.append("  from tml ");
		knsql.append(" where s_xchgmkt  = '1' ");
		knsql.append("   and s_custacct = '6' ");
		knsql.append("   and s_effdate <= ?pdate ");
		// Newest rate effective on or before _pdate comes first.
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTSA(Connection conn, String _custcode) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tsa_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_transferringfee ");
		knsql.append("  from " + tabname + " ");
		knsql.append(" where s_custcode = ?custcode ");
		knsql.append(" order by s_custcode ");
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTSBO(Connection conn, String _custcode) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tsbo_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_custodyfee ");
		knsql.append("  from " + tabname + " ");
		knsql.append(" where s_custcode = ?custcode ");
		knsql.append(" order by s_custcode ");
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTTMG(Connection conn, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from ttmg ");
		knsql.append("where s_custacct = ?custacct ");
		knsql.append("and s_custcode = ?custcode ");
		knsql.append("and s_xchgmkt = ?xchgmkt ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelTTMG2
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelTTMG2(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tcastemp");

		KnSQL knsql = new KnSQL(this);
		// An account that appears more than once in tcastemp repeats its ttmg rows.
		knsql.append("select a.* from ttmg a, " + tabname + " b ");
		knsql.append("where a.s_account = b.s_account ");
		return knsql.executeQuery(conn);
	}


	//define temporary table jxd_temp.
	public void Create_jxd_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("jxd_temp");

		// table schema of temporary table
		t.addSchema("s_xchgmkt"   , Types.VARCHAR,1);
		t.addSchema("s_sharecode" , Types.VARCHAR,30);
		t.addSchema("s_xdate"     , Types.DATE);

		// check if sqlserver and set collate
		boolean mssql = KN0001.isSQLSERVER(conn);
		// Only on SQL Server the columns get a fixed case-insensitive, accent-sensitive collation
		// for comparisons against them.
		if (mssql) t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

		//create temporary table
		t.create(conn);
	}

	//create temporary table jxd_temp.
	public void Create_jxd_temp(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "jxd_temp");
		KnSQL knsql = new KnSQL(this);

	    knsql.append("insert into " + tabname + " ");
	    // Distinct keeps one row per market, share and date. Only jxd rows not yet post-confirmed
	    // are taken, and the market is reached through tst's share id into tmst.
	    knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,s_xdate ");
	    knsql.append("from jxd a, tmst b, tst c ");
	    knsql.append("where a.s_postcnfdate is null ");
	    knsql.append("and a.s_sharecode = c.s_sharecode  ");
	    knsql.append("and b.s_shareid = c.s_shareid ");

	    knsql.executeUpdate(conn);
	}

	//define temporary table jxr_temp.
	public void Create_jxr_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("jxr_temp");

		// table schema of temporary table
		t.addSchema("s_xchgmkt"    , Types.VARCHAR, 1);
		t.addSchema("s_sharecode"  , Types.VARCHAR, 30);
		t.addSchema("s_xdate"      , Types.DATE);
		t.addSchema("s_seqno"      , Types.INTEGER);

		// check if sqlserver and set collate
		boolean mssql = KN0001.isSQLSERVER(conn);
		if (mssql) t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

		//create temporary table
		t.create(conn);
	}

	//create temporary table jxr_temp.
	public void Create_jxr_temp(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "jxr_temp");
		KnSQL knsql = new KnSQL(this);

		knsql.append("insert into " + tabname + " ");
		knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,a.s_xdate, a.s_seqno ");
		knsql.append(" from jxrd a, tmst b, tst c  ");
		// Only round-up flag 2 rows with no odd-lot reference yet and with positive odd units and
		// pay rate are taken.
		knsql.append("where a.s_roundupflag = '2' ");
		knsql.append("and a.s_oddreftype is null ");
		knsql.append("and a.s_oddunit > 0 ");
		knsql.append("and a.s_oddpayrate > 0 ");
		knsql.append("and a.s_sharecode = c.s_sharecode ");
		knsql.append("and b.s_shareid = c.s_shareid ");

		knsql.executeUpdate(conn);
	}

	/**
	 * definition temporary table mcsd_temp.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_mcsd_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("mcsd_temp");

		// table schema of temporary table
		t.read(conn, "mcsd", "s_custacct,s_custcode,s_account,s_sharecode");
		// The first four columns copy their definitions from mcsd. These three are added here to
		// hold the per-purpose totals filled by Create_mcsd_temp.
		t.addSchema("s_purpose", Types.VARCHAR,3);
		t.addSchema("s_unit"   , Types.DECIMAL,22,4);
		t.addSchema("s_amtmake", Types.DECIMAL,22,4);

		//create temporary table
		String tabname = t.create(conn);

		KnSQL knsql = new KnSQL(this);
		// The index covers the leading columns of the ordering used by C_SelMCSD.
		knsql.append("create index tmp_idx2");
		knsql.append(" on " + tabname + " (s_custacct,s_custcode,s_sharecode) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * create temporary table mcsd_temp.
	 * @param conn  Connection
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_mcsd_temp(Connection conn, java.sql.Date _pdate) throws Exception {
	    // table name of temporary table
	    String tabname = getTableName(conn, "mcsd_temp");
		KnSQL knsql = new KnSQL(this);
	    knsql.append("insert into " + tabname + " ");
      	// _pdate must not be null. When it equals PS.KNDATE, the current holdings come straight
      	// from mcsm; otherwise holdings as of _pdate are rebuilt from the mcsd movements.
      	if (_pdate.compareTo(PS.KNDATE) != 0){
          knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose s_purpose, ");
          knsql.append("sum(s_inunit) s_unit,sum(s_inamtmake) s_amtmake ");
          knsql.append ("from mcsd ");
          knsql.append("where s_inrealdate <= ?pdate ");
          knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
          knsql.append("and s_custacct = '6' ");
          knsql.append("and s_intype is not null ");
          knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose ");
          // "union all" keeps an in row and an out row even when they look alike. Inserts go by
          // position, so the unit and amtmake aliases below still land in s_unit and s_amtmake.
          knsql.append("union all ");
          knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose s_purpose, ");
          // Outgoing units are negated so a later sum nets them, e.g. 1000 in and 300 out give
          // rows of 1000 and -300, which C_SelMCSD sums to 700.
          knsql.append(" (-1)*sum(s_outunit) unit,sum(s_outamt) amtmake ");
          knsql.append(" from mcsd ");
          knsql.append(" where s_outrealdate <= ?pdate ");
          knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
          knsql.append("and s_custacct = '6' ");
          knsql.append("and s_outtype is not null ");
          knsql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose ");
          knsql.setParameter("pdate", _pdate);
      	}
      	else {
		  knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,  ");
		  knsql.append("s_purpose,(s_positiveunit-s_negativeunit) s_unit, s_fifoamt s_amtmake ");
		  knsql.append("from mcsm  ");
		  // Only long positions are copied, e.g. 500 positive and 200 negative insert 300; rows
		  // that net to zero or below are skipped.
		  knsql.append("where s_positiveunit > s_negativeunit\t");
		  knsql.append("and s_custacct = '6' ");
      	}
	    knsql.executeUpdate(conn);
	}

	public void Create_temp_bu02idx1(Connection conn) throws Exception {
	    boolean informix = KN0001.isINFORMIX(conn);

	    String tabname = getTableName(conn, "temp_mcsdbu02");
	    String tabname1 = getTableName(conn, "temptab1");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
	    // temptab1 must already exist. Informix puts the target in a trailing "into temp" clause,
	    // other databases put it right after the select list.
	    if(!informix) knsql.append("into " +tabname+" ");
		knsql.append("from " +tabname1 + " ");
		knsql.append("group by 1,2,3 ");
		if(informix) knsql.append(" into temp " + tabname + " with no log");
		knsql.executeUpdate(conn);

		knsql.clear();
		// The index can only be built once the select above has created the table.
		knsql.append("create index temp_bu02idx1 on " +tabname+"(s_custacct,s_custcode) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * create temporary table temp_hmcbl.
	 * @param conn  Connection
	 * @param _bdate  Date
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_temp_hmcbl(Connection conn, java.sql.Date _bdate, java.sql.Date _pdate) throws Exception {
		int rows;
		boolean informix = KN0001.isINFORMIX(conn);

		// table name of temporary table
		String tabname = getTableName(conn, "temp_hmcbl");
		// On Informix the target goes in a trailing "into temp ... with no log" clause; elsewhere
		// "into" must follow the select list. Both branches create temp_hmcbl, so it must not
		// already exist, and this and Create_temp_hmcbl_1_table are alternatives for the same
		// table.
		String jcbl_tabname = getTableName(conn, "temp_jcbl");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.s_account,s_postdate,s_margbalance ,sum (s_buyamt) buyamt ");
		if(!informix) knsql.append("into " +tabname+" ");
		// The Informix "outer" keeps every hmcbl row even when temp_jcbl has no match for its
		// account, due date and market, so buyamt comes out null for such days.
		knsql.append("from hmcbl a, outer " + jcbl_tabname + " b ");
		knsql.append("where s_custacct = '6' ");
		knsql.append("and s_postdate >= ?bdate and s_postdate <= ?pdate ");
		knsql.append("and a.s_account = b.s_account ");
		knsql.append("and a.s_postdate = b.s_duedate ");
		knsql.append("and a.s_xchgmkt  = b.s_xchgmkt ");
		// Each account, post date and margin balance gets one row, with all matching buy amounts
		// summed.
		knsql.append("group by 1,2,3 ");
		knsql.append("order by 1,2 ");
		if(informix) knsql.append(" into temp "+ tabname +" with no log");
		knsql.setParameter("pdate", _pdate);
		knsql.setParameter("bdate", _bdate);

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl effected " + rows + " records.");
	}

	/**
	 * definition temporary table temp_hmcbl.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_temp_hmcbl_1_table(Connection conn) throws Exception {
	    // table name of temporary table
	    TemporaryTable t = createTemporaryTable("temp_hmcbl");

		// table schema of temporary table
		t.addSchema("s_account"     , Types.VARCHAR,30);
		t.addSchema("s_postdate"    , Types.DATE);
		t.addSchema("s_margbalance" , Types.DECIMAL,20,4);
		t.addSchema("buyamt"        , Types.DECIMAL,20,4);

		//create temporary table
		t.create(conn);
	}

	/**
	 * insert hmcbl data into temporary table temp_hmcbl.
	 * @param conn Connection
	 * @param _bdate  Date
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_temp_hmcbl_1(Connection conn, java.sql.Date _bdate, java.sql.Date _pdate) throws Exception {
	    int rows;
	    // table name of temporary table
	    String tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);

		// Read hmcbl data
		knsql.append("insert into " + tabname + " ");
		// buyamt is fixed at 0 because no buy amounts are joined in this path. The table must
		// first be defined by Create_temp_hmcbl_1_table.
		knsql.append("select s_account,s_postdate,s_margbalance ,0 buyamt ");
		knsql.append("from hmcbl ");
		knsql.append("where s_custacct = '6' ");
		knsql.append("and s_postdate >= ?bdate ");
		knsql.append("and s_postdate <= ?pdate ");
		knsql.append("order by 1,2 ");

		knsql.setParameter("pdate", _pdate);
		knsql.setParameter("bdate", _bdate);

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl_1 effected " + rows + " records.");
	}

	/**
	 * create empty temporary table temp_hmcbl1 with the layout of temp_hmcbl.
	 * @param conn  Connection
	 * @exception Exception
	 */
	public void Create_temp_hmcbl1(Connection conn) throws Exception {
		int rows;
		boolean informix = KN0001.isINFORMIX(conn);

		// table name of temporary table
		String tabname = getTableName(conn, "temp_hmcbl1");
		String hmcbl_tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
	    if(!informix) knsql.append("into "+tabname+" ");
		knsql.append("from " + hmcbl_tabname + " ");
		// 1 = 2 matches no row, so only the layout of temp_hmcbl is copied and the logged count is
		// 0. temp_hmcbl must already exist.
		knsql.append("where 1 = 2 ");
		if(informix) knsql.append(" into temp "+ tabname+" with no log");

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl1 effected " + rows + " records.");
	}

	/**
	 * create temporary table temp_jcbl.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_temp_jcbl(Connection conn) throws Exception {
	    boolean informix = KN0001.isINFORMIX(conn);

	    // table name of temporary table
	    String tabname = getTableName(conn, "temp_jcbl");
	    // temp_jcbl1 and tmp_opt must already exist. T1 accounts give one row on the due date. T2
	    // accounts give two rows: one on the due date and one a bank day later via kd_bankdate.
	    String jcbl1_tabname = getTableName(conn, "temp_jcbl1");
		String opt_tabname = getTableName(conn, "tmp_opt");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.s_account,s_duedate, s_buyamt ,s_xchgmkt ");
		if (!informix) knsql.append("into "+tabname+" ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where  a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T1'  ");

		// "union" rather than "union all" drops identical rows, so the same account, date, amount
		// and market is counted once in Create_temp_hmcbl.
		knsql.append("union ");
		knsql.append("select a.s_account,kd_bankdate(s_duedate,+1) duedate,  s_buyamt ,s_xchgmkt ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where   a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T2' ");

		knsql.append("union ");
		knsql.append("select a.s_account, s_duedate,  s_buyamt ,s_xchgmkt ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where   a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T2' ");
		// Appended after the last branch because Informix takes the "into temp" clause once, at
		// the end of the whole union.
		if (informix) {
            knsql.append(" into temp " + tabname + " with no log");
        }

		knsql.executeUpdate(conn);
	}
}
