/*
 * Builds and maintains mxo rows, keyed by share code, xdate, account and purpose, from the txo
 * schedule. initial must run first: it binds the libraries to the global bean, prepares the
 * SBXP110S1 helper and creates custodiantab35, whose customer codes the htr, htu and tempmcsm
 * queries exclude. main_xodate creates rows from tempmcsm balances through post_custmxo.
 * main_calmxo adds htr units through calmxo_adjPT, and main_recalmxo handles one share and xdate.
 * All three finish in post_calmxo, which sets the confirm columns to bfxo plus dep minus wd and
 * rebuilds the purpose "00" rows as per-customer sums of the other purposes.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXOContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXOContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * PS, dblib, fsutil, butil, bformat, dumpLog and getTableName are inherited. The methods share the
 * scratch fields below, which each call overwrites.
 */
public class SBXP351S1 extends SBAPostUnit {
	/**
	 * These default-built libraries are replaced in initial by instances built from the global
	 * bean, so calls made before initial use the unbound ones.
	 */
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary   slib = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();
	private XLibrary		xlib  = new XLibrary();

	/**
	 * share and cust hold only the latest lookup and are overwritten in several methods. sbxp110
	 * stays null until initial runs.
	 */
	private SharecodeContent share =null;
	private SBXP110S1 sbxp110 = null;
	private CustomerNameContent cust =null;
	
	/**
	 * G_zero is the shared zero for unit columns. BigDecimal is immutable, so reusing one instance
	 * across records does not link their values.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;	
	/**
	 * G_msg is a reusable buffer for the log line passed to dumpLog.
	 */
	private String G_msg 	="";
	/**
	 * Nothing in this class assigns G_I_ERROR after this line. A missing xoname flag in
	 * sbxp351_create_mxorecord therefore falls back to "0" rather than aborting.
	 */
	private boolean G_I_ERROR = true;
	/**
	 * G_Xtype starts as "XO" and is reset by findX_defaultxtype for each txo row. post_custmxo and
	 * updatexowith_movment pass it to xlib, while calmxo_adjPT uses the literal "XO".
	 */
	private String  G_Xtype ="XO";
	
	/**
	 * Reports whether any mxo row matches share code, xdate, account and purpose. Customer account
	 * and code are not part of the key, so a row of any customer under that account counts.
	 * Callers use the answer to choose between adding units and inserting a new row.
	 */
	private boolean C_ReSelMXO1(Connection conn,String _sharecode,Date _date,String _account,String _purpose) throws Exception
   	{
		boolean result = false;
   		ResultSet rs;
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("select count(*) s_count ");
   		knsql.append("  from mxo ");
   		knsql.append(" where s_sharecode = ?s_sharecode ");
   		knsql.append("   and s_xdate     = ?s_xdate ");
   		knsql.append("   and s_account   = ?s_account ");
   		knsql.append("   and s_purpose   = ?s_purpose ");
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_date);
   		knsql.setParameter("s_account",_account);
   		knsql.setParameter("s_purpose",_purpose);
   		rs = knsql.executeQuery(conn);
   		// A count of zero leaves the result false.
   		if ((rs != null) && rs.next() && rs.getInt("s_count") > 0)
   			result = true;
   		rs.close();
   		return result;   		
   	}
      /**
       * Returns htr units posted on the processing date for one share, summed per market, customer
       * account, customer, account, purpose, reftype, dueday and refgrpflag. It keeps only groups
       * whose fn_kd_bankdate(refdate, dueday) is on or before the txo close date, and it needs
       * custodiantab35 to exist.
       */
      private ResultSet C_SelHTR1(Connection conn,Date _pdate,String _sharecode,Date _closedate ) throws Exception
      {
      	String custodiantab35 = getTableName(conn,"custodiantab35");	
      	KnSQL knsql = new KnSQL(this);
		knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
		knsql.append("       s_dueday,s_refgrpflag,sum(s_unit) s_unit ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate   = ?s_refdate ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and " + getDBPrefix() + "fn_kd_bankdate(s_refdate,s_dueday) <= ?closedate ");
		// Customers listed in custodiantab35 are dropped here, just as in the htu and tempmcsm
		// selects.
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab35 + ") ");
		knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
		knsql.append("          s_dueday,s_refgrpflag ");
		knsql.append(" order by s_xchgmkt,s_account,s_sharecode,s_purpose,s_reftype,s_dueday,s_refgrpflag ");
		knsql.setParameter("s_refdate",_pdate);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("closedate",_closedate);
		return knsql.executeQuery(conn);
      }
      /**
       * Returns every htu row for the share with refdate inside the inclusive range from xdate to
       * closedate, excluding custodiantab35 customers. updatexowith_movment reads these rows one
       * at a time.
       */
      private ResultSet C_SelHTU1(Connection conn,String _sharecode,Date _xdate,Date _closedate) throws Exception
  	{
  		String custodiantab35 = getTableName(conn,"custodiantab35");	
  		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from htu ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_refdate  >= ?xdate ");
		knsql.append("   and s_refdate  <= ?closedate ");
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab35 + ") ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("xdate",_xdate);
		knsql.setParameter("closedate",_closedate);
		return knsql.executeQuery(conn);
  	}
  	/**
  	 * Fetches the purpose "00" row for one share, xdate and account. post_custmxo adds units to
  	 * this row when it exists.
  	 */
  	private ResultSet C_SelMXO1(Connection conn,String _sharecode,Date _date,String _account) throws Exception
   	{
  		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = '00' ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		knsql.setParameter("s_account",_account);
   		return knsql.executeQuery(conn);
   	}
   	/**
   	 * Returns every mxo row of one share and xdate across all purposes, "00" included. post_calmxo
   	 * recomputes the confirm columns on each of them.
   	 */
   	private ResultSet C_SelMXO2(Connection conn,String _sharecode,Date _date) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
   		return knsql.executeQuery(conn);
   	}
   	/**
   	 * Looks up a son-account row by the full customer key plus purpose, so post_custmxo can add to
   	 * that row instead of inserting a second one.
   	 */
   	private ResultSet C_SelMXO3(Connection conn,String _sharecode,Date _date,String _custacct,String _custcode,String _purpose) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_purpose",_purpose);
   		return knsql.executeQuery(conn);
   	}
   	/**
   	 * Returns every non-"00" row ordered by customer type, account and code, so each customer's
   	 * rows arrive together. sbxp351_post_createmxo00 depends on that order to sum each customer in
   	 * a single pass.
   	 */
   	private ResultSet C_SelMXO4(Connection conn,String _sharecode,Date _date) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_purpose  <> '00' ");
		knsql.append(" order by s_custtype,s_custacct,s_custcode ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
   		return knsql.executeQuery(conn);
   	}
   	/**
   	 * Only account and purpose are read; they drive the per-row deletes in
   	 * sbxp351_post_createmxo00.
   	 */
   	private ResultSet C_SelMXO6(Connection conn,String _sharecode,Date _date) throws Exception
   	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account,s_purpose ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_purpose   = '00' ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
   		return knsql.executeQuery(conn);
   	}
      /**
       * Returns txo rows whose xdate equals the given date; main_xodate passes the day after
       * processing.
       */
      private ResultSet C_SelTXO1(Connection conn,Date _date) throws Exception
      {
      	KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txo ");
		knsql.append(" where s_xdate = ?s_xdate ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_xdate",_date);
      	return knsql.executeQuery(conn);
      }
      /**
       * Returns txo rows whose window contains the date, both ends inclusive. For example, xdate
       * on the 10th and closedate on the 20th match any date from the 10th to the 20th.
       */
      private ResultSet C_SelTXO2(Connection conn,Date _date) throws Exception
      {
      	KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txo ");
		knsql.append(" where s_xdate     <= ?pdate ");
		knsql.append("   and s_closedate >= ?pdate ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("pdate",_date);
      	return knsql.executeQuery(conn);
      }
      /**
       * Returns the txo row for one share and xdate, which main_recalmxo reads.
       */
      private ResultSet C_SelTXO4(Connection conn,String _sharecode,Date _xdate) throws Exception
      {
      	KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
      	return knsql.executeQuery(conn);
      }
  	/**
  	 * Fills custodiantab35 with customer codes whose vtcustinfo custodian flag is '1' or whose
  	 * vtcust type is '3'. It then indexes the table on s_custcode for the not-in subqueries.
  	 */
  	private void createCustodiantab35(Connection conn) throws Exception
  	{
  		boolean informix = KN0001.isINFORMIX(conn); 	
  		String custodiantab35 = getTableName(conn,"custodiantab35");
   		KnSQL knsql = new KnSQL(this);
  		knsql.append("select a.v_custcode s_custcode ");
  		// Informix takes the temp-table clause after the where clause, while other databases take
  		// "into" before "from", so the statement is assembled differently for each.
  		if (!informix)
  			knsql.append("into " + custodiantab35 + " ");
   		knsql.append("  from vtcust a, vtcustinfo b ");
   		knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
   		knsql.append("   and a.v_custcode = b.v_custcode ");
   		if (informix)
   			knsql.append(" into temp " + custodiantab35 + " with no log");
   		knsql.executeUpdate(conn);
   		
   		knsql.clear();   		
  		// The index name is a fixed literal, whereas the table name comes from getTableName.
  		knsql.append("create index custidx135 on " + custodiantab35 + "(s_custcode) ");
   		knsql.executeUpdate(conn);   		
  	}
   	/**
   	 * Removes all purpose "00" rows of a share and xdate in one statement.
   	 */
   	private void Ex_DelMXO1(Connection conn,String _sharecode,Date _xdate) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("delete from mxo ");
   		knsql.append(" where s_sharecode = ?s_sharecode ");
   		knsql.append("   and s_xdate     = ?s_xdate ");
   		knsql.append("   and s_purpose   = '00' ");
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_xdate);
   		knsql.executeUpdate(conn);
   		   		
   	}
   	/**
   	 * Removes the rows that match one account and purpose; it is called for each row read by
   	 * C_SelMXO6.
   	 */
   	private void Ex_DelMXO2(Connection conn,String _sharecode,Date _xdate,String _account,String _purpose) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("delete from mxo ");
   		knsql.append(" where s_sharecode = ?s_sharecode ");
   		knsql.append("   and s_xdate     = ?s_xdate ");
   		knsql.append("   and s_account   = ?s_account ");
   		knsql.append("   and s_purpose   = ?s_purpose ");
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_xdate);
   		knsql.setParameter("s_account",_account);
   		knsql.setParameter("s_purpose",_purpose);
   		knsql.executeUpdate(conn);
   		   		
   	}
   	/**
   	 * Adds to the customer dep and wd columns rather than overwriting them, so repeated calls
   	 * accumulate. For example, an existing dep of 100 plus 30 gives 130. Rows are matched on
   	 * account and purpose only.
   	 */
   	private void Ex_ReUpdMXO1(Connection conn,BigDecimal _custunitdep,BigDecimal _custunitwd,String _sharecode,Date _date,String _account,String _purpose) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("update mxo ");
   		knsql.append("   set s_custunitdep = s_custunitdep + ?s_custunitdep, ");
   		knsql.append("       s_custunitwd  = s_custunitwd + ?s_custunitwd ");
   		knsql.append(" where s_sharecode   = ?s_sharecode ");
   		knsql.append("   and s_xdate       = ?s_xdate ");
   		knsql.append("   and s_account     = ?s_account ");
   		knsql.append("   and s_purpose     = ?s_purpose ");
   		knsql.setParameter("s_custunitdep",_custunitdep);
   		knsql.setParameter("s_custunitwd",_custunitwd);
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_date);
   		knsql.setParameter("s_account",_account);
   		knsql.setParameter("s_purpose",_purpose);
   		knsql.executeUpdate(conn);
   		   		
   	}
   	/**
   	 * Adds to both bfxo columns and stamps the user id and processing date. calmxo_adjPT passes
   	 * zero for the side it is not changing.
   	 */
   	private void Ex_ReUpdMXO11(Connection conn,BigDecimal _custunitbfxo,BigDecimal _compunitbfxo,String _userid,Date _pdate,String _sharecode,Date _date,String _account,String _purpose) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("update mxo ");
   		knsql.append("   set s_custunitbfxo = s_custunitbfxo + ?s_custunitbfxo, ");
   		knsql.append("       s_compunitbfxo = s_compunitbfxo + ?s_compunitbfxo, ");
   		knsql.append("       s_userid       = ?s_userid, ");
   		knsql.append("       s_editdate     = ?s_editdate ");
   		knsql.append(" where s_sharecode    = ?s_sharecode ");
   		knsql.append("   and s_xdate        = ?s_xdate ");
   		knsql.append("   and s_account      = ?s_account ");
   		knsql.append("   and s_purpose      = ?s_purpose ");
   		knsql.setParameter("s_custunitbfxo",_custunitbfxo);
   		knsql.setParameter("s_compunitbfxo",_compunitbfxo);
   		knsql.setParameter("s_userid",_userid);
   		knsql.setParameter("s_editdate",_pdate);
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_date);
   		knsql.setParameter("s_account",_account);
   		knsql.setParameter("s_purpose",_purpose);
   		knsql.executeUpdate(conn);
   		   		
   	}
   	/**
   	 * Works like Ex_ReUpdMXO1 for the company side, adding to compunitdep and compunitwd.
   	 */
   	private void Ex_ReUpdMXO2(Connection conn,BigDecimal _compunitdep,BigDecimal _compunitwd,String _sharecode,Date _date,String _account,String _purpose) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("update mxo ");
   		knsql.append("   set s_compunitdep = s_compunitdep + ?s_compunitdep, ");
   		knsql.append("       s_compunitwd  = s_compunitwd + ?s_compunitwd ");
   		knsql.append(" where s_sharecode   = ?s_sharecode ");
   		knsql.append("   and s_xdate       = ?s_xdate ");
   		knsql.append("   and s_account     = ?s_account ");
   		knsql.append("   and s_purpose     = ?s_purpose ");
   		knsql.setParameter("s_compunitdep",_compunitdep);
   		knsql.setParameter("s_compunitwd",_compunitwd);
   		knsql.setParameter("s_sharecode",_sharecode);
   		knsql.setParameter("s_xdate",_date);
   		knsql.setParameter("s_account",_account);
   		knsql.setParameter("s_purpose",_purpose);
   		knsql.executeUpdate(conn);
   		   		
   	}
   	/**
   	 * Overwrites both confirm columns with values already computed on the record; post_calmxo
   	 * derives those values before calling.
   	 */
   	private void Ex_UpdMXO1(Connection conn,MXOContent Lr_MXO) throws Exception
   	{
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("update mxo ");
   		knsql.append("   set s_custunitconfirm = ?s_custunitconfirm, ");
   		knsql.append("       s_compunitconfirm = ?s_compunitconfirm ");
   		knsql.append(" where s_sharecode   = ?s_sharecode ");
   		knsql.append("   and s_xdate       = ?s_xdate ");
   		knsql.append("   and s_account     = ?s_account ");
   		knsql.append("   and s_purpose     = ?s_purpose ");
   		knsql.setParameter("s_custunitconfirm",Lr_MXO.getCustunitconfirm());
   		knsql.setParameter("s_compunitconfirm",Lr_MXO.getCompunitconfirm());
   		knsql.setParameter("s_sharecode",Lr_MXO.getSharecode());
   		knsql.setParameter("s_xdate",Lr_MXO.getXdate());
   		knsql.setParameter("s_account",Lr_MXO.getAccount());
   		knsql.setParameter("s_purpose",Lr_MXO.getPurpose());
   		knsql.executeUpdate(conn);
   	}
   	/**
   	 * Overwrites both bfxo columns. The caller must already have added the new units to the
   	 * fetched totals, as post_custmxo does.
   	 */
   	private void Ex_UpdMXO2(Connection conn,MXOContent Lr_MXO) throws Exception
   	{
		
   		KnSQL knsql = new KnSQL(this);
   		knsql.append("update mxo ");
   		knsql.append("   set s_compunitbfxo = ?s_compunitbfxo, ");
   		knsql.append("       s_custunitbfxo = ?s_custunitbfxo ");
   		knsql.append(" where s_sharecode   = ?s_sharecode ");
   		knsql.append("   and s_xdate       = ?s_xdate ");
   		knsql.append("   and s_account     = ?s_account ");
   		knsql.append("   and s_purpose     = ?s_purpose ");
   		knsql.setParameter("s_compunitbfxo",Lr_MXO.getCompunitbfxo());
   		knsql.setParameter("s_custunitbfxo",Lr_MXO.getCustunitbfxo());
   		knsql.setParameter("s_sharecode",Lr_MXO.getSharecode());
   		knsql.setParameter("s_xdate",Lr_MXO.getXdate());
   		knsql.setParameter("s_account",Lr_MXO.getAccount());
   		knsql.setParameter("s_purpose",Lr_MXO.getPurpose());
   		knsql.executeUpdate(conn);
   	}
   	/**
   	 * Runs with no global bean, so setGlobalBean receives null.
   	 */
   	public SBXP351S1()
  	{
  		this(null);	
  	} 	
	public SBXP351S1(GlobalBean global)
 	{
 		// Passes this unit's program name to SBAPostUnit.
 		super("SBXP351S1");
 		setGlobalBean(global);
 	}
	
   	//
	//	Main Post Method
	//
   	public String fetchVersion()
 	{
 		// Adds the class's toString text and this unit's revision line to the parent's version
 		// text.
 		String result = super.fetchVersion() + SBXP351S1.class;
 		String strbuff = "=$Revision: FS-20131218-103040 $\n"; 
 		return result + strbuff;
 	}
   	/**
   	 * Must run before any main_ or post_ method. It rebuilds the libraries from the global bean
   	 * and gives the SBXP110S1 helper this unit's program name, user id and branch. It also creates
   	 * custodiantab35.
   	 */
   	public void initial(Connection conn,Connection refconn,PostSystemValue _ps) throws Exception
  	{
   		// PS is set first because sbxp110.initial receives it, and later methods read PS.KNDATE
   		// and PS.CASH_ACCTYPE.
   		PS = _ps;
		alib = new AccountLibrary(getGlobal());
   		slib = new StockLibrary(getGlobal());
		custlib = new CustomerLibrary(getGlobal());
		xlib = new XLibrary(getGlobal());
		sbxp110 = new SBXP110S1(getGlobal());
		sbxp110.obtain(this);
		sbxp110.setProgname(getProgname());
		sbxp110.setUserid(getUserid());
		sbxp110.setUserbranch(getUserbranch());		
		sbxp110.initial(conn,refconn,PS);		
   		prepareTCC2(conn);
  	}
   	/**
   	 * Passes a null reference connection; later methods hand refconn to dblib.getDimTime and
   	 * find_Xname.
   	 */
   	public void initial(Connection conn,PostSystemValue _ps) throws Exception
  	{
  		initial(conn,null,_ps);
  	}
  	/**
  	 * Its only step is creating custodiantab35.
  	 */
  	private void prepareTCC2(Connection conn) throws Exception
  	{
  		createCustodiantab35(conn);
  	}
	/**
	 * Processes each txo row whose window covers the processing date. The order matters:
	 * calmxo_adjPT first changes the bfxo columns, and post_calmxo then builds confirm totals and
	 * "00" sums from the changed values.
	 */
	public void main_calmxo(Connection conn,Connection refconn,Date _pdate) throws Exception
	{
		 TXOContent Lr_TXO = new TXOContent();
		 Lr_TXO.init(getGlobal());
		 ResultSet rs_txo;
		 rs_txo = C_SelTXO2(conn,_pdate);
		 while(rs_txo.next())
		 {
			 Lr_TXO.fetchResult(rs_txo);
			 G_msg = "Share [" + Lr_TXO.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXO.getXdate(),"dd/MM/yyyy") + "]";			 
		     dumpLog(G_msg);
		     // G_Xtype is refreshed for each share before the calls that may read it.
		     G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate(),"XO",_pdate);
		     calmxo_adjPT(conn,refconn,Lr_TXO,_pdate);
		     post_calmxo(conn,refconn,Lr_TXO,_pdate);
		 }
		 rs_txo.close();
	}
	//
	//	calculate unconfirm from HTR for unconfirm that still has not confirm transaction
	//	used for (PT)
    //
	public void calmxo_adjPT(Connection conn,Connection refconn,TXOContent Lr_TXO,Date _pdate) throws Exception
	{
		// Adds htr units dated on the processing date to the bfxo columns of this share's mxo
		// rows, inserting rows where none exist. Each grouped htr row is applied twice.
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		ResultSet rs_htr;
		String Lr_HTR_custacct = null;
		String Lr_HTR_custcode = null;
		String Lr_HTR_account = null;
		String Lr_HTR_sharecode = null;
		String Lr_HTR_purpose = null;
		String Lr_HTR_reftype = null;
		String Lr_HTR_refgrpflag = null;
		java.math.BigDecimal Lr_HTR_unit = null;
		// The starting value 3 is overwritten by every htr row before it is used.
		int Lr_HTR_dueday = 3;
		BigDecimal _tempzero = G_zero;
		String _xoname = null;
		String _custtype = null;
		boolean _foundflag = false;
		// New rows take their trx details at getDimTime offset -1 from xdate, not at the
		// processing date.
		Date _tempdate = dblib.getDimTime(refconn,Lr_TXO.getXdate(),-1);
		
		share = slib.getSharecodeInfo(conn,Lr_TXO.getSharecode());
		String _board = share.getBoard();
		String _xchgmkt = share.getXchgmkt();
		TRXContent trx = null;
		TXX2Content txx = null;	
		rs_htr = C_SelHTR1(conn,_pdate,Lr_TXO.getSharecode(),Lr_TXO.getClosedate());
		while(rs_htr.next())
		{
			Lr_HTR_custacct = rs_htr.getString("s_custacct");
			Lr_HTR_custcode = rs_htr.getString("s_custcode");
			Lr_HTR_account = rs_htr.getString("s_account");
			Lr_HTR_sharecode = rs_htr.getString("s_sharecode");
			Lr_HTR_purpose = rs_htr.getString("s_purpose");
			Lr_HTR_reftype = rs_htr.getString("s_reftype");
			Lr_HTR_dueday = rs_htr.getInt("s_dueday");			
			Lr_HTR_refgrpflag = rs_htr.getString("s_refgrpflag");			
			Lr_HTR_unit = rs_htr.getBigDecimal("s_unit");			
			Lr_MXO = new MXOContent();
			Lr_MXO.init(getGlobal());
			if (fsutil.eq(Lr_HTR_reftype,"SE"))
				Lr_HTR_unit = Lr_HTR_unit.multiply(BigDecimal.ONE.negate());			
			// When xlib marks the account for change, the son account and son purpose replace the
			// htr values. Unlike post_custmxo, this path keeps the son purpose's first character.
			if (xlib.is_chgXacct(conn,"XO", Lr_HTR_custacct, Lr_HTR_sharecode, Lr_HTR_purpose))
			{
				txx = xlib.get_Sonpurpose(conn,"XO", Lr_HTR_custacct, Lr_HTR_sharecode, Lr_HTR_purpose);
				Lr_HTR_custacct = txx.getString("s_soncustacct");
				Lr_HTR_purpose  = txx.getString("s_sonpurpose");
			}
			// The xoname flag picks the column: exactly "1" sends units to custunitbfxo, and any
			// other value, null included, sends them to compunitbfxo.
			_xoname = xlib.find_Xname(conn,refconn,Lr_HTR_custacct,Lr_HTR_custcode,_xchgmkt,_board,"XO",Lr_HTR_purpose,_pdate);
			cust = custlib.getCustomerNameInfo(conn,Lr_HTR_custcode);
			_custtype = cust.getCusttype();
			// remake purpose when the due date falls before the current date
			if (fsutil.lt(dblib.getDimTime(refconn,_pdate,Lr_HTR_dueday),PS.KNDATE))
			{
				// Refgrpflag M or P gives purpose "47"; any other flag gives "02".
				if (butil.isInset(Lr_HTR_refgrpflag,"M,P"))
					Lr_HTR_purpose = "47";
				else
					Lr_HTR_purpose = "02";
			}			
			// first pass for the record's purpose, second pass for purpose "00"
			for(int i=1;i<=2;i++)
			{
				// Existence is checked on account and purpose, not on the customer, so a matching
				// row of another customer under the same account receives the units.
				_foundflag = C_ReSelMXO1(conn,Lr_HTR_sharecode,Lr_TXO.getXdate(),Lr_HTR_account,Lr_HTR_purpose);
				if (_foundflag)
				{				
					if (fsutil.eq(_xoname,"1"))
					{					
						Ex_ReUpdMXO11(conn,Lr_HTR_unit,_tempzero,getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXO.getXdate(),Lr_HTR_account,Lr_HTR_purpose);						
					} else
					{
						Ex_ReUpdMXO11(conn,_tempzero,Lr_HTR_unit,getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXO.getXdate(),Lr_HTR_account,Lr_HTR_purpose);						
					}
				} else 
				{
					// Lr_MXO is created once per htr row and refilled on both passes. An insert on
					// the second pass therefore carries the same units under purpose "00".
					Lr_MXO.setSharecode(Lr_TXO.getSharecode());
					Lr_MXO.setXdate(Lr_TXO.getXdate());
					Lr_MXO.setClosedate(Lr_TXO.getClosedate());
					Lr_MXO.setCusttype(_custtype);
					Lr_MXO.setCustacct(Lr_HTR_custacct);
					Lr_MXO.setCustcode(Lr_HTR_custcode);
					Lr_MXO.setAccount(Lr_HTR_account);
					Lr_MXO.setPurpose(Lr_HTR_purpose);
					if (fsutil.eq(_xoname,"1"))
					{					
						Lr_MXO.setCompunitbfxo(G_zero);
						Lr_MXO.setCustunitbfxo(Lr_HTR_unit);	
					} else
					{
						Lr_MXO.setCompunitbfxo(Lr_HTR_unit);
						Lr_MXO.setCustunitbfxo(G_zero);	
					}		
					Lr_MXO.setCustunitdep(G_zero);
					Lr_MXO.setCustunitwd(G_zero);
					Lr_MXO.setCustunitconfirm(G_zero);
					Lr_MXO.setCompunitdep(G_zero);
					Lr_MXO.setCompunitwd(G_zero);
					Lr_MXO.setCompunitconfirm(G_zero);
					Lr_MXO.setUserid(getUserid());
					Lr_MXO.setUserbranch("00");
					Lr_MXO.setEditdate(_pdate);
					Lr_MXO.setEdittime(null);
					// Branch, market, settle and team ids come from the account's trx record in
					// the share's market.
					trx = alib.getTrxInfo(conn,Lr_MXO.getAccount(),_xchgmkt,_tempdate);
					Lr_MXO.setTrxbranch(trx.getTrxbranch());
					Lr_MXO.setTrxmktid(trx.getTrxmktid());
					Lr_MXO.setTrxsettleid(trx.getTrxsettleid());
					Lr_MXO.setTrxteamid(trx.getTrxteamid());
					Lr_MXO.insert(conn);
				}
				// The next htr row reassigns the purpose before it is used again, so leaving "00"
				// here does no harm.
				Lr_HTR_purpose = "00";
			}
		}
		rs_htr.close();
	}
	/**
	 * Builds, but does not insert, a row for one tempmcsm entry. The net units, positiveunit minus
	 * negativeunit, go on one bfxo side, and every dep, wd and confirm column is zero. The caller
	 * inserts the row.
	 */
	private MXOContent sbxp351_create_mxorecord(Connection conn, MCSMContent Lr_MCSM,TXOContent Lr_TXO,String _sdcshare,Date _pdate,String fn_flag,String _custacct,String _purpose,String _xoname) throws Exception
	{
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		// A missing xoname is logged and replaced with "0" because G_I_ERROR is true; abort() runs
		// only when that field is false.
		if (_xoname == null)
		{
			 G_msg = "Not Found XOname flag of Custcode [" + Lr_MCSM.getCustacct() + "-" + Lr_MCSM.getCustcode() + "]";
			 dumpLog(G_msg);
			 
			 if (G_I_ERROR)
				 _xoname = "0";			 
			 else {
				 abort();
			}
		}
		Lr_MXO.setSharecode(Lr_TXO.getSharecode());
		Lr_MXO.setXdate(Lr_TXO.getXdate());
		Lr_MXO.setClosedate(Lr_TXO.getClosedate());
		
		cust = custlib.getCustomerNameInfo(conn,Lr_MCSM.getCustcode());
		
		Lr_MXO.setCusttype(cust.getCusttype());
		Lr_MXO.setCustacct(_custacct);
		
		Lr_MXO.setCustcode(Lr_MCSM.getCustcode());
		// The account comes from the vt account record for the customer account and code, not from
		// tempmcsm.
		VTACCContent vtacccon = alib.getVTAccountInfo(conn,Lr_MXO.getCustacct(),Lr_MXO.getCustcode());
		Lr_MXO.setAccount(vtacccon.getAccount());
		Lr_MXO.setPurpose(_purpose);
		// Since the first test must hold, the second reduces to xoname not being "0". Units go to
		// the customer side only when the share's sdc flag is "1" and xoname is not "0". For
		// example, sdc "1", xoname "1", positive 500 and negative 200 put 300 in custunitbfxo,
		// while sdc "0" always uses compunitbfxo.
		if (fsutil.eq(_sdcshare,"1") && (!fsutil.eq(_sdcshare,"1") || !fsutil.eq(_xoname,"0")))		
		{
			Lr_MXO.setCustunitbfxo(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())); 
			Lr_MXO.setCompunitbfxo(G_zero);
		} else
		{
			Lr_MXO.setCustunitbfxo(G_zero); 
			Lr_MXO.setCompunitbfxo(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
		}
		Lr_MXO.setCustunitdep(G_zero);
		Lr_MXO.setCustunitwd(G_zero);
		Lr_MXO.setCustunitconfirm(G_zero);
		Lr_MXO.setCompunitdep(G_zero);
		Lr_MXO.setCompunitwd(G_zero);
		Lr_MXO.setCompunitconfirm(G_zero);
		// System-created rows carry the fixed user id "9999999999", branch "00" and no edit date.
		Lr_MXO.setUserid("9999999999");
		Lr_MXO.setUserbranch("00");
		Lr_MXO.setEditdate(null);
		Lr_MXO.setEdittime(null);		
		share = slib.getSharecodeInfo(conn,Lr_MXO.getSharecode());
		// Trx details are taken at the processing date here, while the other insert paths use the
		// day before xdate.
		TRXContent txx = alib.getTrxInfo(conn,Lr_MXO.getAccount(),share.getXchgmkt(),_pdate);
		Lr_MXO.setTrxbranch(txx.getString("trxbranch"));
		Lr_MXO.setTrxmktid(txx.getString("trxmktid"));
		Lr_MXO.setTrxsettleid(txx.getString("trxsettleid"));
		Lr_MXO.setTrxteamid(txx.getString("trxteamid"));
		return Lr_MXO;
	}
	/**
	 * Rebuilds the purpose "00" rows of a share and xdate. It removes the existing ones, then sums
	 * all other purposes per customer type, customer account and customer code, and inserts one
	 * "00" row per customer.
	 */
	private void sbxp351_post_createmxo00(Connection conn,TXOContent Lr_TXO,String fn_flag) throws Exception
	{
	    MXOContent Lr_MXO = new MXOContent();
		MXOContent Lr_MXO0 = new MXOContent();
		String _account=null;
		String _purpose=null;
		ResultSet rs_mxo=null;
		// Flag "0" deletes with one statement. Any other value reads the "00" rows and deletes
		// them one account at a time, which reaches the same rows.
		if (!fsutil.eq(fn_flag,"0"))
		{
			rs_mxo = C_SelMXO6(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate());
			while(rs_mxo.next())
			{
				_account = rs_mxo.getString("s_account");
				_purpose = rs_mxo.getString("s_purpose");
				Ex_DelMXO2(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate(),_account,_purpose);
			}
			rs_mxo.close();
		} else Ex_DelMXO1(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate());
		
		rs_mxo = C_SelMXO4(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate());
		while(rs_mxo.next())
		{
			Lr_MXO.fetchResult(rs_mxo);
			// A null custcode means no group has started yet; the first row seeds the running sum
			// and is relabelled "00".
			if (Lr_MXO0.getCustcode() == null)
			{
				Lr_MXO0.fetchResult(rs_mxo);
				Lr_MXO0.setPurpose("00");
			} else		
			{
				// When the customer matches the running group, all eight unit columns are summed.
				// For example, custunitbfxo values of 100 and 40 under two purposes give 140 on
				// the "00" row.
				if (fsutil.eq(Lr_MXO0.getCusttype(),Lr_MXO.getCusttype()) && 
					fsutil.eq(Lr_MXO0.getCustacct(),Lr_MXO.getCustacct()) && 
					fsutil.eq(Lr_MXO0.getCustcode(),Lr_MXO.getCustcode()))
					{
						Lr_MXO0.setCustunitbfxo(Lr_MXO0.getCustunitbfxo().add(Lr_MXO.getCustunitbfxo()));
						Lr_MXO0.setCustunitdep(Lr_MXO0.getCustunitdep().add(Lr_MXO.getCustunitdep()));
						Lr_MXO0.setCustunitwd(Lr_MXO0.getCustunitwd().add(Lr_MXO.getCustunitwd()));
						Lr_MXO0.setCustunitconfirm(Lr_MXO0.getCustunitconfirm().add(Lr_MXO.getCustunitconfirm()));
						Lr_MXO0.setCompunitbfxo(Lr_MXO0.getCompunitbfxo().add(Lr_MXO.getCompunitbfxo()));
						Lr_MXO0.setCompunitdep(Lr_MXO0.getCompunitdep().add(Lr_MXO.getCompunitdep()));
						Lr_MXO0.setCompunitwd(Lr_MXO0.getCompunitwd().add(Lr_MXO.getCompunitwd()));
						Lr_MXO0.setCompunitconfirm(Lr_MXO0.getCompunitconfirm().add(Lr_MXO.getCompunitconfirm()));
						
					} else
					{
						// A new customer closes the group: the finished sum is inserted and the
						// current row opens the next group. The inserted row keeps the account and
						// trx fields of the row that opened its group.
						Lr_MXO0.insert(conn);						
						Lr_MXO0.fetchResult(rs_mxo);
						Lr_MXO0.setPurpose("00");
					}
			}
		}
		rs_mxo.close();
		// Inserts the final group; nothing is inserted when no rows were read.
		if (Lr_MXO0.getCustcode() != null)
			Lr_MXO0.insert(conn);		
	}
	
	/**
	 * Recalculates one share and xdate without adding htr or tempmcsm units. _xdate is also passed
	 * as the processing date, so post_calmxo compares xdate with getDimTime(xdate, 1) to pick the
	 * delete mode.
	 */
	public void main_recalmxo(Connection conn,Connection refconn,String _sharecode,Date _xdate) throws Exception
	{
		 TXOContent Lr_TXO = new TXOContent();
		 Lr_TXO.init(getGlobal());
		 ResultSet rs_txod;
		 rs_txod = C_SelTXO4(conn,_sharecode,_xdate);
		 // When no txo row matches, mxo is left unchanged.
		 if (rs_txod != null && rs_txod.next())
		 {
			 Lr_TXO.fetchResult(rs_txod);			 
			 G_Xtype = xlib.findX_defaultxtype(conn,_sharecode,_xdate,"XO",_xdate);
			 post_calmxo(conn,refconn,Lr_TXO,_xdate);
		 }
	 	rs_txod.close();
	}
	/**
	 * Handles txo rows whose xdate equals getDimTime(processing date, 1). It creates rows from
	 * tempmcsm balances, then recomputes the confirm totals and the "00" rows.
	 */
	public void main_xodate(Connection conn,Connection refconn,Date _pdate) throws Exception
	{
		 TXOContent Lr_TXO = new TXOContent();
		 Lr_TXO.init(getGlobal());
		 ResultSet rs_txo;
		 Date tomorrowdate = dblib.getDimTime(refconn,_pdate,1);
		 dumpLog("Tomorrow Date [" + bformat.formatDate(tomorrowdate,"dd/MM/yyyy") + "]");
		 String _sdcshare = null;
		 rs_txo = C_SelTXO1(conn,tomorrowdate);
		 while(rs_txo.next())
		 {
			Lr_TXO.fetchResult(rs_txo);					 
			share = slib.getSharecodeInfo(conn,Lr_TXO.getSharecode());
			// The share's sdc flag is passed on and decides which bfxo side receives the units in
			// sbxp351_create_mxorecord.
			_sdcshare = share.getSdcflag();
			G_msg = "Share [" + Lr_TXO.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXO.getXdate(),"dd/MM/yyyy") + "]"; 			 
			dumpLog(G_msg);
			G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate(),"XO",_pdate);
		    post_custmxo(conn,refconn,Lr_TXO,_sdcshare,_pdate,"0");			 			
		    post_calmxo(conn,refconn,Lr_TXO,_pdate);
		 }
		 rs_txo.close();
		 
	}	
	/**
	 * Sets each row's confirm columns to bfxo plus dep minus wd, separately for the customer and
	 * company sides. For example, custunitbfxo 1000, custunitdep 200 and custunitwd 50 give
	 * custunitconfirm 1150. The "00" rows are then rebuilt from the other purposes' updated
	 * values.
	 */
	public void post_calmxo(Connection conn,Connection refconn,TXOContent Lr_TXO,Date _pdate) throws Exception
	{
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		ResultSet rs_mxo;
		rs_mxo = C_SelMXO2(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate());
	    while(rs_mxo.next())
	    {
	    	Lr_MXO.fetchResult(rs_mxo);
	    	Lr_MXO.setCustunitconfirm(Lr_MXO.getCustunitbfxo().add(Lr_MXO.getCustunitdep()).subtract(Lr_MXO.getCustunitwd()));
	    	Lr_MXO.setCompunitconfirm(Lr_MXO.getCompunitbfxo().add(Lr_MXO.getCompunitdep()).subtract(Lr_MXO.getCompunitwd()));
	    	Ex_UpdMXO1(conn,Lr_MXO);
	    }
	    rs_mxo.close();		     
		     
	    //go rebuild the mxo records of purpose 00
	    Date _tomorrowdate = dblib.getDimTime(refconn,_pdate,1);
	    // The two branches differ only in the delete mode; both rebuild the same "00" rows.
	    if (fsutil.eq(Lr_TXO.getXdate(),_tomorrowdate))
	      	sbxp351_post_createmxo00(conn, Lr_TXO, "0");
	    else
	      	sbxp351_post_createmxo00(conn, Lr_TXO, "1");
	}
	//	create mxo
   	public void post_custmxo(Connection conn,Connection refconn,TXOContent Lr_TXO,String _sdcshare,Date _pdate,String fn_flag) throws Exception
	{		
		// Turns tempmcsm balances for one share into bfxo units per customer account, customer and
		// purpose, and adds the same units to each account's "00" row. create_TempMCSM builds
		// tempmcsm at the start and the table is dropped at the end, so every call rebuilds it.
		dumpLog("Begin Create Cust MXO");		
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		MXOContent Lr_MXO0 = new MXOContent();
		Lr_MXO0.init(getGlobal());
		BigDecimal _tempunit1=null;
		BigDecimal _tempunit2=null;
		// Setting G_Xtype here lets a direct call work without main_xodate.
		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate(),"XO",_pdate);
		share = slib.getSharecodeInfo(conn,Lr_TXO.getSharecode());
		String _xchgmkt = share.getXchgmkt();
		String _board = share.getBoard();		
		String tmp_custacct = null; 
		String tmp_purpose = null;
		String _xoname = null;
		ResultSet rs_mcsm;
		ResultSet rs_mxo=null;
		xlib.create_TempMCSM(conn,Lr_TXO.getSharecode(),_pdate,"XO",fn_flag,Lr_TXO.getXoonxr());		
		String custodiantab35 = getTableName(conn,"custodiantab35");
		String tempmcsm = getTableName(conn,"tempmcsm");
		KnSQL knsql = new KnSQL(this);
     	knsql.append("select * ");
     	knsql.append("  from " + tempmcsm + " ");
     	knsql.append(" where s_sharecode = ?s_sharecode ");
     	// Zero net balances are skipped; positive 300 with negative 300 produces no row.
     	knsql.append("   and s_positiveunit - s_negativeunit <> 0 "); 
     	knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab35 + ") ");
     	knsql.append(" order by s_custacct,s_custcode,s_purpose ");
     	knsql.setParameter("s_sharecode",Lr_TXO.getSharecode());
     	rs_mcsm = knsql.executeQuery(conn);
		while(rs_mcsm.next())
		{
			Lr_MCSM.fetchResult(rs_mcsm);
			G_msg = "Create MXO of customer code [" + Lr_MCSM.getCustcode() + "]";			 
		    dumpLog(G_msg);
		    Lr_MXO = new MXOContent();
		    Lr_MXO.init(getGlobal());
		    // Customer accounts in PS.CASH_ACCTYPE are never redirected to a son account.
		    if (!butil.isInset(Lr_MCSM.getCustacct(),PS.CASH_ACCTYPE) && xlib.is_chgXacct(conn,G_Xtype, Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose()))
		    {
		    	//change account to son account needed
		    	TXX2Content txx = xlib.get_Sonpurpose(conn,G_Xtype, Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose());
		    	tmp_custacct = txx.getString("s_soncustacct"); 
		    	tmp_purpose  = txx.getString("s_sonpurpose");
		    	// Replaces the first character of the son purpose with "0", so "15" becomes "05".
		    	// The son purpose must be non-empty.
		    	tmp_purpose = "0" + tmp_purpose.substring(1,tmp_purpose.length());
		    	 
		    	_xoname = xlib.find_Xname(conn,refconn,tmp_custacct,Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,tmp_purpose,_pdate);
		    	//find mxo for son acct
		    	rs_mxo = C_SelMXO3(conn,Lr_MCSM.getSharecode(),Lr_TXO.getXdate(),tmp_custacct,Lr_MCSM.getCustcode(),tmp_purpose);
		    	// An existing son row is added to, so several tempmcsm rows that map to one son
		    	// key accumulate in a single row.
		    	if (rs_mxo != null && rs_mxo.next())
		    	{		    		
		    		Lr_MXO.fetchResult(rs_mxo);
		    		_tempunit1 = Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit());
		    		_tempunit2 = G_zero;
		    		// _tempunit1 and _tempunit2 record this entry's customer and company units for
		    		// the "00" update below. Xoname "0" moves the whole amount to the company
		    		// side.
		    		if (fsutil.eq(_xoname,"0"))
		    		{
		    			Lr_MXO.setCompunitbfxo(Lr_MXO.getCompunitbfxo().add(_tempunit1));
		    			_tempunit2=_tempunit1;
		    			_tempunit1=G_zero;
		    		} else
		    		{
		    			Lr_MXO.setCustunitbfxo(Lr_MXO.getCustunitbfxo().add(_tempunit1));
		    		}		    			
		    	    Ex_UpdMXO2(conn,Lr_MXO);
		    	} else
		    	{	    		
		    		Lr_MXO = sbxp351_create_mxorecord(conn, Lr_MCSM,Lr_TXO,_sdcshare,_pdate,"1",tmp_custacct,tmp_purpose,_xoname);		    		
		    		_tempunit1 = Lr_MXO.getCustunitbfxo();
		    		_tempunit2 = Lr_MXO.getCompunitbfxo();
		    		Lr_MXO.insert(conn);
		    	}
		    	rs_mxo.close();
		    } else
		    {		    	
		    	_xoname = xlib.find_Xname(conn,refconn,Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);
		    	Lr_MXO = sbxp351_create_mxorecord(conn, Lr_MCSM,Lr_TXO,_sdcshare,_pdate,"0",Lr_MCSM.getCustacct(),Lr_MCSM.getPurpose(),_xoname);		    		
		    	_tempunit1 = Lr_MXO.getCustunitbfxo();
		    	_tempunit2 = Lr_MXO.getCompunitbfxo();
	    		Lr_MXO.insert(conn);		    		
		    }		    
		    //insert purpose "00" for not comparing purpose
		    rs_mxo = C_SelMXO1(conn,Lr_MXO.getSharecode(),Lr_MXO.getXdate(),Lr_MXO.getAccount());
		    // Lr_MXO0 is reused across entries and refilled by fetchResult each time.
		    if (rs_mxo != null && rs_mxo.next())
		    {
		    	Lr_MXO0.fetchResult(rs_mxo);
		    	// Only this entry's units are added, not the son row's accumulated totals.
		    	Lr_MXO0.setCustunitbfxo(Lr_MXO0.getCustunitbfxo().add(_tempunit1));
		    	Lr_MXO0.setCompunitbfxo(Lr_MXO0.getCompunitbfxo().add(_tempunit2));		    	
		    	Lr_MXO0.update(conn);
		    } else
		    {
		    	// When the account has no "00" row, the record just handled is inserted again as
		    	// "00", carrying its current bfxo values.
		    	Lr_MXO.setPurpose("00");
		    	Lr_MXO.insert(conn);		    					
		    }
		    rs_mxo.close();
		}
		rs_mcsm.close();		
		// Dropping tempmcsm here is why each call must create it again.
		TemporaryTable t = createTemporaryTable("tempmcsm");
        t.drop(conn);
		dumpLog("End Create Cust MXO");
	}
   	/**
   	 * Applies htu movements between xdate and close date to the dep and wd columns. For each entry
   	 * it asks sbxp110 whether the entry is unconfirmed or committed, and it ignores entries
   	 * flagged "0". It depends on initial having set up sbxp110 and custodiantab35.
   	 */
   	public void updatexowith_movment(Connection conn,Connection refconn,TXOContent Lr_TXO) throws Exception	
	{
		String _xcloseflag = null;
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		HTUContent Lr_HTU = new HTUContent();
		Lr_HTU.init(getGlobal());
		ResultSet rs_htu;
		BigDecimal _tempunit1 = null;
		BigDecimal _tempunit2 = null;
		String _temppurpose = "00";
		boolean _foundflag = false;		
		share = slib.getSharecodeInfo(conn,Lr_TXO.getSharecode());
		String _board = share.getBoard();
		String _xchgmkt = share.getXchgmkt();
		rs_htu = C_SelHTU1(conn,Lr_TXO.getSharecode(),Lr_TXO.getXdate(),Lr_TXO.getClosedate());
		while(rs_htu.next())
		{
			Lr_HTU.fetchResult(rs_htu);
			//'2' commit xo;'1' unconfirm;'0' none
			_xcloseflag = sbxp110.get_flagfromjsh(conn,refconn,Lr_HTU.getReftype(),Lr_HTU.getRefdate(),Lr_HTU.getRefno(),Lr_HTU.getAccount(),_board,_xchgmkt,G_Xtype,Lr_HTU.getPurpose());
			if (!fsutil.eq(_xcloseflag,"0"))
			{
				// Existence is checked only for the entry's own purpose. The "00" row is updated
				// alongside it but is never checked or created.
				_foundflag = C_ReSelMXO1(conn,Lr_HTU.getSharecode(),Lr_TXO.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
				if (_foundflag)
				{
					if (fsutil.eq(_xcloseflag,"1")) //Unconfirm
					{
						// Inflag "1" counts as a deposit; any other inflag counts as a withdrawal.
						if (fsutil.eq(Lr_HTU.getInflag(),"1"))
						{
							_tempunit1 = Lr_HTU.getUnit();
							_tempunit2 = G_zero;
						} else 
						{
							_tempunit1 = G_zero;
							_tempunit2 = Lr_HTU.getUnit();
						}
						// The same units go to the purpose row and to the account's "00" row,
						// because _temppurpose is always "00".
						Ex_ReUpdMXO1(conn,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXO.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
						Ex_ReUpdMXO1(conn,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXO.getXdate(),Lr_HTU.getAccount(),_temppurpose);
					
					} else
					{
						// Any flag other than "0" and "1" reaches this branch and is posted to the
						// company columns.
						if (fsutil.eq(Lr_HTU.getInflag(),"1"))
						{
							_tempunit1 = Lr_HTU.getUnit();
							_tempunit2 = G_zero;
						} else
						{
							_tempunit1 = G_zero;
							_tempunit2 = Lr_HTU.getUnit();
						}
						Ex_ReUpdMXO2(conn,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXO.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
						Ex_ReUpdMXO2(conn,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXO.getXdate(),Lr_HTU.getAccount(),_temppurpose);
					}
				} else
				{
					//go Create MXO
					Lr_MXO = new MXOContent();
					// No purpose "00" row is inserted or updated on this path.
					Lr_MXO.init(getGlobal());
					Lr_MXO.setSharecode(Lr_TXO.getSharecode());
					Lr_MXO.setXdate(Lr_TXO.getXdate());
					Lr_MXO.setClosedate(Lr_TXO.getClosedate());
					Lr_MXO.setCusttype(Lr_HTU.getCusttype());
					Lr_MXO.setCustacct(Lr_HTU.getCustacct());
					Lr_MXO.setCustcode(Lr_HTU.getCustcode());
					Lr_MXO.setAccount(Lr_HTU.getAccount());
					Lr_MXO.setPurpose(Lr_HTU.getPurpose());					
					
					Lr_MXO.setCustunitbfxo(G_zero);
					// Customer dep or wd is filled only for flag "1", and company dep or wd only
					// for flag "2". Any other nonzero flag inserts a row of zeros.
					if (fsutil.eq(_xcloseflag,"1"))
					{
						if (fsutil.eq(Lr_HTU.getInflag(),"1"))
						{
							Lr_MXO.setCustunitdep(Lr_HTU.getUnit());
							Lr_MXO.setCustunitwd(G_zero);						
						} else 
						{
							Lr_MXO.setCustunitdep(G_zero);
							Lr_MXO.setCustunitwd(Lr_HTU.getUnit());
						}
					} else
					{
						Lr_MXO.setCustunitdep(G_zero);
						Lr_MXO.setCustunitwd(G_zero);
					}
					Lr_MXO.setCustunitconfirm(G_zero);
					Lr_MXO.setCompunitbfxo(G_zero);
					if (fsutil.eq(_xcloseflag,"2"))
					{
						if (fsutil.eq(Lr_HTU.getInflag(),"1"))
						{
							Lr_MXO.setCompunitdep(Lr_HTU.getUnit());
							Lr_MXO.setCompunitwd(G_zero);						
						} else 
						{
							Lr_MXO.setCompunitdep(G_zero);
							Lr_MXO.setCompunitwd(Lr_HTU.getUnit());
						}	
					} else
					{
						Lr_MXO.setCompunitdep(G_zero);
						Lr_MXO.setCompunitwd(G_zero);					
					}
					Lr_MXO.setCompunitconfirm(G_zero);
					Lr_MXO.setUserid("9999999999");
					Lr_MXO.setUserbranch("00");					
					// As in calmxo_adjPT, trx details come from getDimTime offset -1 from xdate.
					Date _tempdate = dblib.getDimTime(refconn,Lr_TXO.getXdate(),-1);
					TRXContent trx = alib.getTrxInfo(conn,Lr_MXO.getAccount(),_xchgmkt,_tempdate);					
					Lr_MXO.setTrxbranch(trx.getTrxbranch());
					Lr_MXO.setTrxmktid(trx.getTrxmktid());
					Lr_MXO.setTrxsettleid(trx.getTrxsettleid());
					Lr_MXO.setTrxteamid(trx.getTrxteamid());
					Lr_MXO.insert(conn);
				}
			}
		}
		rs_htu.close();
	}		   
}
