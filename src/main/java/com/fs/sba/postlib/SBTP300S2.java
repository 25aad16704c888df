/*
 * Builds the per-customer jtmg rows for one post date from several sources: holdings valued at
 * close price, receivable and payable balances, hco collateral amounts and hpn amounts. initial
 * must run first. It sets PS, creates and prepares the SBTP300S1 and SBTP300S3 helpers, reads the
 * TCC2 settings into the G_ fields and builds the session work tables (share list, mcsd_temp
 * holdings, jcdm_temp balances, tcas_temptable, optional mkt_pct_collat and the tmp accumulator).
 * find_arap folds jcdm_temp into tmp and then copies tmp into jtmg. Loop_HCO, Loop_HPN and
 * Loop_MCSD each either update the jtmg row matching post date, market, custacct and custcode, or
 * insert a new one. The fromaccount and toaccount properties, with getXchgmkt, narrow the rows
 * most queries touch.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HCOContent;
import com.fs.dev.smart.db.HPNContent;
import com.fs.dev.smart.db.JTMGContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit whose G_ fields are filled by initial and prepareTCC2 and then read by the public loop
 * methods. A few of them also act as one-entry lookup caches that live across calls.
 */
public class SBTP300S2 extends SBAPostUnit{

	/**
	 * Helper that supplies close prices, commission rates and pledge risk to Loop_MCSD. It stays
	 * null until initial runs, so calling Loop_MCSD first would fail.
	 */
	private SBTP300S1 sbtp300_1 = null;
	/**
	 * Helper that owns the dtmg detail writes (delete, insert, group) used by Loop_MCSD. It is
	 * created in initial and receives this unit's account range there.
	 */
	private SBTP300S3 sbtp300_3 = null;
	
	/**
	 * Set in prepareTCC2, defaulting to "1" when blank; Loop_MCSD does its market-value work only
	 * when this equals "1".
	 */
	private String G_CalMktvalCash = null;
	/**
	 * Set in prepareTCC2, defaulting to "1" when blank; find_arap counts subtype 1 / transtype2
	 * "9" rows only when this equals "1".
	 */
	private String G_CalOverdueInt = null;
	/**
	 * Set in prepareTCC2, defaulting to "0" when blank. When it equals "1", createTempTable nets
	 * incoming against outgoing units instead of taking incoming or positive units alone.
	 */
	private String G_NetMKTInOut = null;
	/**
	 * Set of transtype2 codes that find_arap leaves out of the payable total. It is null when the
	 * setting is blank.
	 */
	private String G_APEXCLUDETT = null;
	/**
	 * Text parsed as a BigDecimal to serve as the fallback collateral rate when tscv has no rate
	 * for a share. It must therefore hold numeric text; it defaults to "0".
	 */
	private String G_CENTERRATIO = null;
	
	/**
	 * Account last looked up by sbtp300_2_is_cashcredit_flagI. The starting value "xx" makes the
	 * first real account miss the cache and query tcas_temptable.
	 */
	private String G_accountI = "xx";
	/**
	 * Cached answer for G_accountI; it is only meaningful after the first lookup.
	 */
	private boolean G_resultI = false;
	/**
	 * Share code whose tscv rate is cached in G_collatrate. The starting value "xx" forces a query
	 * on first use.
	 */
	private String G_sharecodeI = "xx";
	/**
	 * Collateral percentage cached for G_sharecodeI. Loop_MCSD divides it by 100 before
	 * multiplying.
	 */
	private BigDecimal G_collatrate = BigDecimal.ZERO;
	/**
	 * Month-end bank date for the post date, computed in prepareTCC2. Loop_MCSD writes dtmg detail
	 * only when the post date equals it.
	 */
	private Date G_lastdateofmonth = null;
	/**
	 * True when a dtmg table exists on the connection. It gates the delete, insert and group calls
	 * made through sbtp300_3.
	 */
	private boolean G_DTMGExist = false;
	/**
	 * True when a tscv table exists. It decides whether mkt_pct_collat is created and whether
	 * per-share collateral rates are used at all.
	 */
	private boolean G_TSCV = false;
	
	/**
	 * Quoted, comma-separated list of cash/credit flags, or null. When set, createTempTable joins
	 * holdings to accounts whose v_cashcreditflag is in this list.
	 */
	private String G_CREDITCALMKTVAL = null;
	/**
	 * Shared zero used as the starting value and reset target for amounts; BigDecimal is
	 * immutable, so sharing it is harmless.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = ONE_HUNDRED;
	/**
	 * Scratch buffer for log lines; each use overwrites it just before dumpLog.
	 */
	private String G_msg = "";

	/**
	 *Creates a new instance of SBTP300S2
	 */
	public SBTP300S2() 
	{
		// Delegates with a null GlobalBean, so the caller must supply one later for getGlobal to
		// return a usable bean.
		this((GlobalBean)null);
	}
	
	public SBTP300S2(GlobalBean global) 
	{
		// Passes the program name to SBAPostUnit before storing the global bean.
		super("SBTP300S2");
		setGlobalBean(global);
	}	

	/**
	 * Returns the tmp accumulator rows for one account and exchange market. find_arap reads only
	 * the first row, relying on it inserting a row only when this query finds none.
	 */
	private ResultSet C_SelARAP(Connection conn,String _account,String _xchgmkt)
	throws Exception
	{
		// Resolves the physical name of the tmp work table created at the end of createTempTable.
		String tmp = getTableName(conn,"tmp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tmp+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_xchgmkt = ?s_xchgmkt ");

		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Selects the hco rows for the post date, leaving out custacct '6', narrowed by the optional
	 * account range and market. A blank or whitespace-only filter adds no condition. The market
	 * test is ">=", so a market of "1" also picks up higher market codes.
	 */
	private ResultSet C_SelHCO(Connection conn,Date _pdate)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from hco ");
		knsql.append(" where s_custacct <> '6' ");
		knsql.append("   and s_coldate   = ?s_coldate ");
		// Each optional filter appends its condition and binds its parameter together, so the SQL
		// text and the parameters stay in step.
		if ( getFromaccount() != null && !getFromaccount().trim().equals("") ){ 
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount",getFromaccount());
		}
		if ( getToaccount() != null && !getToaccount().trim().equals("") ){ 
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount",getToaccount());
		}
		if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
			knsql.append(" and s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt",getXchgmkt());
		}

		knsql.setParameter("s_coldate",_pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same shape as C_SelHCO, filtered on s_pndate instead of s_coldate. Loop_HPN consumes the
	 * rows.
	 */
	private ResultSet C_SelHPN(Connection conn,Date _pdate)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from hpn ");
		knsql.append(" where s_pndate    = ?s_pndate ");
		knsql.append("   and s_custacct <> '6' ");
		if ( getFromaccount() != null && !getFromaccount().trim().equals("") ){ 
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount",getFromaccount());
		}
		if ( getToaccount() != null && !getToaccount().trim().equals("") ){ 
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount",getToaccount());
		}
		if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
			knsql.append(" and s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt",getXchgmkt());
		}

		knsql.setParameter("s_pndate",_pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Sums the two remaining-amount columns per grouping key, so jcdm rows that share every key
	 * collapse into one row. For example, two rows of 300 and 200 due on the same date become a
	 * single 500 row.
	 */
	private ResultSet C_SelJCDM(Connection conn)
	throws Exception
	{
		String jcdm_temp = getTableName(conn,"jcdm_temp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
		knsql.append("       s_duedate,s_transtype1,s_transtype2,sum(s_dueremainamt) s_dueremainamt, ");
		knsql.append("       sum(s_chqpassremainamt) s_chqpassremainamt ");
		
		knsql.append("  from "+jcdm_temp+" ");
		knsql.append(" group by s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
		knsql.append("          s_duedate,s_transtype1,s_transtype2 ");
		// Ordering by custacct and custcode groups each customer's rows together as find_arap
		// walks them.
		knsql.append(" order by s_custacct,s_custcode ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Reads the mcsd_temp holdings that createTempTable built, applying the account range and
	 * market filters again because mcsd_temp itself is not narrowed by account.
	 */
	private ResultSet C_SelMktval(Connection conn,Connection refconn)
	throws Exception
	{
		String mcsd_temp = getTableName(conn,"mcsd_temp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode,m.s_purpose, ");
		knsql.append("       m.s_unit,m.s_amtmake,m.s_xchgmkt ");
		knsql.append("  from "+mcsd_temp+" m ");
		knsql.append(" where 1=1 ");
		if ( getFromaccount() != null && !getFromaccount().trim().equals("") ){ 
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount",getFromaccount());
		}
		if ( getToaccount() != null && !getToaccount().trim().equals("") ){ 
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount",getToaccount());
		}
		if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
			knsql.append(" and s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt",getXchgmkt());
		}
				
		// When PS.USEINDEXFUTURES equals "1", excludes every custacct for which the database
		// function fn_is_custacct returns '1' for 'FUTURES'. getDBPrefix supplies the function's
		// name prefix.
		if ( fsutil.eq(PS.USEINDEXFUTURES,"1") ){
			knsql.append(" and "+getDBPrefix()+"fn_is_custacct('FUTURES',s_custacct) != '1' ");
		}

		// This ordering places each account's rows for one market and customer side by side, which
		// lets the one-entry account cache in sbtp300_2_is_cashcredit_flagI hit on consecutive
		// rows.
		knsql.append(" order by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns the account when it appears in tcas_temptable, and null otherwise. Unlike the other
	 * lookups, this query runs on refconn.
	 */
	private String C_SelTCASI(Connection conn,Connection refconn,String _account)
	throws Exception
	{
		String tcas_temptable = getTableName(conn,"tcas_temptable");
		String result = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select distinct s_account ");
		knsql.append("  from "+tcas_temptable+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.setParameter("s_account",_account);

		ResultSet rs = knsql.executeQuery(refconn);	
		if (rs != null && rs.next())
			result = rs.getString("s_account");
		rs.close();
		return result;
	}
	
	/**
	 * Fetches the jtmg row for the four-part key (post date, market, custacct, custcode) that
	 * every update path in this class uses. Callers read only the first row.
	 */
	private ResultSet C_SelTMG(Connection conn,Date _pdate,String _xchgmkt,String _custacct,String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jtmg ");
		knsql.append(" where s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");

		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns every tmp row; the second phase of find_arap copies each one into jtmg.
	 */
	private ResultSet C_SelTmp2Upd(Connection conn)
	throws Exception
	{
		String tmp = getTableName(conn,"tmp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tmp+" ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Returns s_pctcollat for the share, or null when tscv has no row for it or the value is null.
	 * In both cases sbtp300_2_getCollatShareRate substitutes G_CENTERRATIO.
	 */
	private BigDecimal C_SelTSCV(Connection conn,String _sharecode)
	throws Exception
	{
		BigDecimal result = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_pctcollat ");
		knsql.append("  from tscv ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.setParameter("s_sharecode",_sharecode);

		ResultSet rs = knsql.executeQuery(conn);	
		if (rs != null && rs.next())
			result = rs.getBigDecimal("s_pctcollat");
		rs.close();
		return result;
	}
	
	/**
	 * Builds every session work table the later steps read. It must run after prepareTCC2 has set
	 * G_NetMKTInOut, G_CREDITCALMKTVAL and G_TSCV: G_NetMKTInOut is trimmed immediately, so it
	 * cannot be null here. The holdings source depends on three switches: the credit-flag filter,
	 * whether the post date falls before PS.KNDATE, and whether netting is on. That gives eight
	 * variants that all produce mcsd_temp with the same columns.
	 */
	private void createTempTable(Connection conn,Connection refconn,Date _pdate)
	throws Exception
	{
		G_msg = "Begin Create MCSD TEMP with NETMKT=["+G_NetMKTInOut.trim()+"] "+BeanUtility.getCurrentTimestamp();
		dumpLog(G_msg);

		/* Create tmp tmst for tscv */
		boolean informix = KN0001.isINFORMIX(conn);
		String tmst_temp1 = getTableName(conn,"tmst_temp1");
		KnSQL knsql = new KnSQL(this);
		// tmst_temp1 pairs each share code with its market, leaving out PS.FUTURES_XCHGMKT. The
		// holdings queries join it to pick up the market for each share.
		knsql.append("select b.s_sharecode,a.s_xchgmkt ");
		if ( !informix ) knsql.append("into "+tmst_temp1+" ");
		knsql.append("  from tmst a,tst b ");
		knsql.append(" where a.s_shareid  = b.s_shareid ");
		knsql.append("   and a.s_xchgmkt != '"+ PS.FUTURES_XCHGMKT +"' ");
		if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
			knsql.append(" and a.s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt",getXchgmkt());
		}
		if ( informix ) knsql.append(" into temp "+tmst_temp1+" with no log");
		knsql.executeUpdate(conn);
		// clear resets the statement so the same KnSQL object can build the next statement.
		knsql.clear();	
		knsql.append("create index tmst_tindex11 on "+tmst_temp1+"(s_sharecode,s_xchgmkt) ");
		knsql.executeUpdate(conn);
		knsql.clear();	
		
		String acc_mktval = getTableName(conn,"acc_mktval");
		String mcsd_temp = getTableName(conn,"mcsd_temp");
		String mcsd_temp0 = getTableName(conn,"mcsd_temp0");
		
		// With a flag list configured, holdings are limited to accounts in acc_mktval, built from
		// vtaccstatus. Without one, the else branch further down builds the same variants without
		// that join.
		if ( G_CREDITCALMKTVAL!=null ){	
			/* Create Temp acc_mktval ============================== */
			knsql.append("select v_account, v_xchgmkt ");
			if ( !informix ) knsql.append("into "+acc_mktval+" ");
			knsql.append("  from vtaccstatus ");
			// The flag list goes into the IN clause as literal text, already quoted by
			// getFilterQoute in prepareTCC2. It therefore has to be a valid SQL list of quoted
			// values.
			knsql.append(" where v_cashcreditflag in ("+G_CREDITCALMKTVAL.trim()+")");
			if ( getFromaccount() != null && !getFromaccount().trim().equals("") ){ 
				knsql.append(" and v_account >= ?fromaccount ");
				knsql.setParameter("fromaccount",getFromaccount());
			}
			if ( getToaccount() != null && !getToaccount().trim().equals("") ){ 
				knsql.append(" and v_account <= ?toaccount ");
				knsql.setParameter("toaccount",getToaccount());
			}
			if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
				knsql.append(" and v_xchgmkt >= ?s_xchgmkt ");
				knsql.setParameter("s_xchgmkt",getXchgmkt());
			}
			if ( informix ) knsql.append(" into temp "+acc_mktval+" with no log");
			knsql.executeUpdate(conn);
			knsql.clear();	
			knsql.append("create index acc_mktval1 on "+acc_mktval+" (v_account) "); 

			// Before PS.KNDATE, holdings are rebuilt from mcsd movements dated on or before the
			// post date whose maturity is unset or later. From PS.KNDATE on, they come straight
			// from the unit columns of mcsm.
			if ( fsutil.lt(_pdate,PS.KNDATE) ) {
				// Without netting, only incoming units and amounts are summed per account, share
				// and incoming purpose.
				if ( !fsutil.eq(G_NetMKTInOut,"1") ) {
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("       m.s_sharecode,m.s_inpurpose s_purpose, ");
					knsql.append("       sum(m.s_inunit) s_unit,sum(m.s_inamtmake) s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsd m,"+tmst_temp1+" t,"+acc_mktval+" a ");
					knsql.append(" where m.s_inrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct <> '6' ");
					knsql.append("   and m.s_sharecode = t.s_sharecode ");
					knsql.append("   and m.s_account   = a.v_account ");	
					knsql.append("   and t.s_xchgmkt   = a.v_xchgmkt ");				
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("          m.s_sharecode,m.s_inpurpose ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					
					knsql.setParameter("pdate",_pdate);
					knsql.executeUpdate(conn);
				}else{
					// With netting, incoming sums and negated outgoing sums go into mcsd_temp0
					// through union all. The second select then adds them per key.
					knsql.clear();
					/* 1.Akumulasi data in di mcsd */
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("       m.s_sharecode,m.s_inpurpose s_purpose, ");
					knsql.append("       sum(m.s_inunit) s_unit0,sum(m.s_inamtmake) s_amtmake0 ");	//tambah yg0
					if ( !informix ) knsql.append("into "+mcsd_temp0+" ");						//tambah temp0
					knsql.append("  from mcsd m,"+tmst_temp1+" t,"+acc_mktval+" a ");
					knsql.append(" where m.s_inrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct <> '6' ");
					knsql.append("   and m.s_sharecode = t.s_sharecode ");
					knsql.append("   and m.s_account   = a.v_account ");	
					knsql.append("   and t.s_xchgmkt   = a.v_xchgmkt ");				
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("          m.s_sharecode,m.s_inpurpose ");
					knsql.append(" union all ");
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("       m.s_sharecode,m.s_outpurpose s_purpose, ");
					knsql.append("       sum(m.s_outunit)*-1 s_unit0, ");
					knsql.append("       sum(m.s_outamtmake)*-1 s_amtmake0 ");
					knsql.append("  from mcsd m,"+tmst_temp1+" t,"+acc_mktval+" a ");	
					knsql.append(" where m.s_outrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					knsql.append("   and m.s_account      = a.v_account ");	
					knsql.append("   and t.s_xchgmkt      = a.v_xchgmkt ");	
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account, ");
					knsql.append("          m.s_sharecode,m.s_outpurpose ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp0+" with no log");
					
					knsql.setParameter("pdate",_pdate);
					knsql.executeUpdate(conn);

					// The having clause keeps only positive net holdings. For example, 1000 in and
					// 400 out leaves 600, while 300 in and 300 out nets to 0 and the row is
					// dropped. The net amount is summed the same way.
					knsql.clear();
					knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
					knsql.append("       sum(s_unit0) s_unit,sum(s_amtmake0) s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");	// tanpa 0
					knsql.append("  from "+mcsd_temp0+" ");					// dari temp0
					knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
					knsql.append("having sum(s_unit0) > 0 ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);
					// The intermediate table is dropped once mcsd_temp exists; mcsd_temp alone is
					// read later.
					TemporaryTable t = createTemporaryTable(mcsd_temp0);
					t.drop(conn);
					
				}
			}else{
				// From mcsm without netting, only the positive-unit column is used, and only where
				// it is above zero.
				if ( !fsutil.eq(G_NetMKTInOut,"1") ) {
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_purpose,m.s_positiveunit s_unit,m.s_fifoamt s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsm m,"+tmst_temp1+" t,"+acc_mktval+" a ");
					knsql.append(" where m.s_positiveunit > 0 ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					knsql.append("   and m.s_account      = a.v_account ");	
					knsql.append("   and t.s_xchgmkt      = a.v_xchgmkt ");				
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);				
				}else{
					// From mcsm with netting, units are positive minus negative, kept only when
					// positive exceeds negative. For example, 500 and 200 give 300, while 200 and
					// 200 give no row.
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_purpose,(m.s_positiveunit-m.s_negativeunit) s_unit, m.s_fifoamt s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsm m,"+tmst_temp1+" t,"+acc_mktval+" a ");
					knsql.append(" where m.s_positiveunit > m.s_negativeunit ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					knsql.append("   and m.s_account      = a.v_account ");	
					knsql.append("   and t.s_xchgmkt      = a.v_xchgmkt ");	
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);				
				}					
			}						
		}else{
			// Same four variants as the branch above, without the acc_mktval join, so every
			// account that passes the share and custacct tests is included.
			if ( fsutil.lt(_pdate,PS.KNDATE) ) {
				if ( !fsutil.eq(G_NetMKTInOut,"1") ) {
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_inpurpose s_purpose,sum(m.s_inunit) s_unit,sum(m.s_inamtmake) s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsd m,"+tmst_temp1+" t ");
					knsql.append(" where m.s_inrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct   <> '6' ");
					knsql.append("   and m.s_sharecode   = t.s_sharecode ");
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("          m.s_inpurpose ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.setParameter("pdate",_pdate);
					knsql.executeUpdate(conn);
					
				}else{
					knsql.clear();
					/* 1.Akumulasi data in di mcsd */
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_inpurpose s_purpose,sum(m.s_inunit) s_unit0, ");
					knsql.append("       sum(m.s_inamtmake) s_amtmake0 ");					//tambah yg0
					if ( !informix ) knsql.append("into "+mcsd_temp0+" ");						//tambah temp0
					knsql.append("  from mcsd m,"+tmst_temp1+" t ");
					knsql.append(" where m.s_inrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct   <> '6' ");
					knsql.append("   and m.s_sharecode = t.s_sharecode ");
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("          m.s_inpurpose ");
					knsql.append(" union all ");
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_outpurpose s_purpose,sum(m.s_outunit)*-1 s_unit0, ");
					knsql.append("       sum(m.s_outamtmake)*-1 s_amtmake0 ");
					knsql.append("  from mcsd m,"+tmst_temp1+" t ");
					knsql.append(" where m.s_outrealdate <= ?pdate ");
					knsql.append("   and (m.s_matdate is null or m.s_matdate > ?pdate) ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					knsql.append(" group by t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("          m.s_outpurpose ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp0+" with no log");
					knsql.setParameter("pdate",_pdate);
					knsql.executeUpdate(conn);

					knsql.clear();
					knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
					knsql.append("       sum(s_unit0) s_unit,sum(s_amtmake0) s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");	// tanpa 0
					knsql.append("  from "+mcsd_temp0+" ");					// dari temp0
					knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
					knsql.append("having sum(s_unit0) > 0 ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);
					TemporaryTable t = createTemporaryTable(mcsd_temp0);
					t.drop(conn);							
				}
			} else {
				if ( !fsutil.eq(G_NetMKTInOut,"1") ) {
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_purpose,m.s_positiveunit s_unit,m.s_fifoamt s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsm m,"+tmst_temp1+" t ");
					knsql.append(" where m.s_positiveunit > 0 ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);				
				}
				else
				{
					knsql.clear();
					knsql.append("select t.s_xchgmkt,m.s_custacct,m.s_custcode,m.s_account,m.s_sharecode, ");
					knsql.append("       m.s_purpose,(m.s_positiveunit-m.s_negativeunit) s_unit,m.s_fifoamt s_amtmake ");
					if ( !informix ) knsql.append("into "+mcsd_temp+" ");
					knsql.append("  from mcsm m,"+tmst_temp1+" t ");
					knsql.append(" where m.s_positiveunit > m.s_negativeunit ");
					knsql.append("   and m.s_custacct    <> '6' ");
					knsql.append("   and m.s_sharecode    = t.s_sharecode ");
					if ( informix ) knsql.append(" into temp "+mcsd_temp+" with no log");
					knsql.executeUpdate(conn);			
				}
			}			
		}
	
		// These indexes serve lookups by account and the five-column ordering in C_SelMktval.
		knsql.clear();	
		knsql.append("create index idx_tmp1 on "+mcsd_temp+"(s_account) ");
		knsql.executeUpdate(conn);
		knsql.clear();	
		knsql.append("create index idx_tmp2 on "+mcsd_temp+"(s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode) ");
		knsql.executeUpdate(conn);
		knsql.clear();	
		// Null units and amounts are set to zero because Loop_MCSD calls multiply and subtract on
		// these values directly. A null there would throw instead of producing zero.
		knsql.append("update "+mcsd_temp+" set s_unit = 0 ");
		knsql.append(" where s_unit is null ");
		knsql.executeUpdate(conn);
		knsql.clear();	
		knsql.append("update "+mcsd_temp+" set s_amtmake = 0 ");
		knsql.append(" where s_amtmake is null ");
		knsql.executeUpdate(conn);
		knsql.clear();	
	
		G_msg = "End Create MCSD TEMP "+BeanUtility.getCurrentTimestamp();
		dumpLog(G_msg);
	
		G_msg = "Begin Create JCDM TEMP "+BeanUtility.getCurrentTimestamp();
		dumpLog(G_msg);
		String jcdm_temp = getTableName(conn,"jcdm_temp");
		String tcas_temptable = getTableName(conn,"tcas_temptable");

		knsql.clear();		
		// jcdm_temp keeps rows whose transtype1 sorts at or below '5' as text, plus the transtype1
		// '9' with subtype '1' rows. These are the only combinations find_arap classifies.
		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype,s_duedate, ");
		knsql.append("       s_transtype1,s_transtype2,s_dueremainamt,s_chqpassremainamt ");
		if ( !informix ) knsql.append("into "+jcdm_temp+" ");
		knsql.append("  from jcdm ");
		knsql.append(" where (s_transtype1 <= '5' or (s_transtype1 = '9' and s_subtype = '1')) ");
		if ( getFromaccount() != null && !getFromaccount().trim().equals("") ){ 
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount",getFromaccount());
		}
		if ( getToaccount() != null && !getToaccount().trim().equals("") ){ 
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount",getToaccount());
		}
		if ( getXchgmkt() != null && !getXchgmkt().trim().equals("") ){ 
			knsql.append(" and s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt",getXchgmkt());
		}

		// Rows where both remaining amounts are zero or less can never add anything in find_arap,
		// so they are dropped here.
		knsql.append("   and (s_dueremainamt > 0 or s_chqpassremainamt > 0) ");
		knsql.append("   and s_custacct <> '6' ");
		knsql.append("   and s_paytype  <> '64' ");
		if ( informix ) knsql.append(" into temp "+jcdm_temp+" with no log");
		knsql.executeUpdate(conn);
		knsql.clear();	
		knsql.append("create index idx_tmp3 on "+jcdm_temp+" (s_custacct,s_custcode,s_account,s_xchgmkt, ");
		knsql.append("                                      s_subtype,s_duedate,s_transtype1,s_transtype2) ");
		knsql.executeUpdate(conn);
		knsql.clear();	
		// The two null-to-zero updates let the grouped sums in C_SelJCDM treat missing amounts as
		// zero.
		knsql.append("update "+jcdm_temp+" set s_dueremainamt = 0 ");
		knsql.append(" where s_dueremainamt is null ");
		knsql.executeUpdate(conn);
		knsql.clear();
		knsql.append("update "+jcdm_temp+" set s_chqpassremainamt = 0 ");
		knsql.append(" where s_chqpassremainamt is null ");
		knsql.executeUpdate(conn);
		
		G_msg = "End Create JCDM TEMP "+BeanUtility.getCurrentTimestamp();
		dumpLog(G_msg);

		// tcas_temptable lists market '1' accounts whose cash/credit flag is 'I' or 'T'.
		// sbtp300_2_is_cashcredit_flagI checks membership against it.
		knsql.clear();		
		knsql.append("select s_account ");
		if ( !informix ) knsql.append("into "+tcas_temptable+" ");
		knsql.append("  from taccstatus ");
		knsql.append(" where s_xchgmkt        = '1' ");
		knsql.append("   and s_cashcreditflag in ('I','T') ");
		if ( informix ) knsql.append(" into temp "+tcas_temptable+" with no log");
		knsql.executeUpdate(conn);
		knsql.clear();	
		knsql.append("create index idx_tcastemp1 on "+tcas_temptable+"(s_account) ");
		knsql.executeUpdate(refconn);
		
		// mkt_pct_collat exists only when tscv exists, which matches insertMKT being reached only
		// when G_TSCV is true.
		if ( G_TSCV ){
			String mkt_pct_collat = null;
			TemporaryTable t = null;
			
			t = createTemporaryTable("mkt_pct_collat");
			t.addSchema("s_account",1,25);
			t.addSchema("s_sharecode",1,20);
			t.addSchema("s_purpose",1,2);
			t.addSchema("s_mktval",3,20,2);
			// create returns the actual table name, and the index statement uses that name.
			mkt_pct_collat = t.create(conn);

			knsql.clear();
			knsql.append("create index mktdisidx on "+mkt_pct_collat+"(s_account) ");
			knsql.executeUpdate(conn);
		}

	
		// tmp is the accumulator find_arap works in: four key columns followed by seven amounts.
		// Their order must match the positional VALUES list in Ex_InsertTmp.
		TemporaryTable t = null;
		t = createTemporaryTable("tmp");
		t.addSchema("s_custacct",1,1);
		t.addSchema("s_custcode",1,15);
		t.addSchema("s_account",1,25);
		t.addSchema("s_xchgmkt",1,1);
		t.addSchema("s_ar_trade",3,20,2);
		t.addSchema("s_ap_trade",3,20,2);
		t.addSchema("s_ar_redeem",3,20,2);
		t.addSchema("s_ar_int",3,20,2);
		t.addSchema("s_ar_overdue",3,20,2);
		t.addSchema("s_ar_cashmarginbuy",3,20,2);
		t.addSchema("s_ar_other",3,20,2);	
		t.create(conn);				
	}
	
	/**
	 * Adds one accumulator row with no column list, so the eleven values must follow the schema
	 * order defined at the end of createTempTable.
	 */
	private void Ex_InsertTmp(Connection conn,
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
							  BigDecimal _ar_other)
	throws Exception
	{
		String tmp = getTableName(conn,"tmp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tmp+" values( ");
		knsql.append("?s_custacct, ");
		knsql.append("?s_custcode, ");
		knsql.append("?s_account, ");
		knsql.append("?s_xchgmkt, ");
		knsql.append("?s_ar_trade, ");
		knsql.append("?s_ap_trade, ");
		knsql.append("?s_ar_redeem, ");
		knsql.append("?s_ar_int, ");
		knsql.append("?s_ar_overdue, ");
		knsql.append("?s_ar_cashmarginbuy, ");
		knsql.append("?s_ar_other) ");

		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);		
		knsql.setParameter("s_ar_trade",_ar_trade);
		knsql.setParameter("s_ap_trade",_ap_trade);
		knsql.setParameter("s_ar_redeem",_ar_redeem);
		knsql.setParameter("s_ar_int",_ar_int);
		knsql.setParameter("s_ar_overdue",_ar_overdue);
		knsql.setParameter("s_ar_cashmarginbuy",_ar_cashmarginbuy);
		knsql.setParameter("s_ar_other",_ar_other);		
		knsql.executeUpdate(conn);		
	}
	
	/**
	 * Overwrites, and does not add to, the AR/AP columns of one jtmg row. The tmp total for
	 * s_ar_int is written into s_ar_moninterest.
	 */
	private void Ex_UpdARAP(Connection conn,
							BigDecimal _ar_trade,
							BigDecimal _ap_trade,
							BigDecimal _ar_redeem,
							BigDecimal _ar_moninterest,
							BigDecimal _ar_overdue,
							BigDecimal _ar_cashmarginbuy,
							BigDecimal _ar_other,
							Date _pdate,
							String _xchgmkt,
							String _custacct,
							String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_ar_trade         = ?s_ar_trade, ");
		knsql.append("       s_ap_trade         = ?s_ap_trade, ");
		knsql.append("       s_ar_redeem        = ?s_ar_redeem, ");
		knsql.append("       s_ar_moninterest   = ?s_ar_moninterest, ");
		knsql.append("       s_ar_overdue       = ?s_ar_overdue, ");
		knsql.append("       s_ar_cashmarginbuy = ?s_ar_cashmarginbuy, ");
		knsql.append("       s_ar_other         = ?s_ar_other ");
		knsql.append(" where s_postdate         = ?s_postdate ");
		knsql.append("   and s_xchgmkt          = ?s_xchgmkt ");
		knsql.append("   and s_custacct         = ?s_custacct ");
		knsql.append("   and s_custcode         = ?s_custcode ");

		knsql.setParameter("s_ar_trade",_ar_trade);
		knsql.setParameter("s_ap_trade",_ap_trade);
		knsql.setParameter("s_ar_redeem",_ar_redeem);
		knsql.setParameter("s_ar_moninterest",_ar_moninterest);
		knsql.setParameter("s_ar_overdue",_ar_overdue);
		knsql.setParameter("s_ar_cashmarginbuy",_ar_cashmarginbuy);
		knsql.setParameter("s_ar_other",_ar_other);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.executeUpdate(conn);					
	}

	/**
	 * Overwrites all seven amounts of the matching tmp row. Accumulation happens in find_arap,
	 * which passes each old value, with the new amount added to the bucket it applies to.
	 */
	private void Ex_UpdateTmp(Connection conn,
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
							  BigDecimal _ar_other)
	throws Exception
	{
		String tmp = getTableName(conn,"tmp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update "+tmp+" ");
		knsql.append("   set s_ar_trade   = ?s_ar_trade, ");
		knsql.append("       s_ap_trade   = ?s_ap_trade, ");
		knsql.append("       s_ar_redeem  = ?s_ar_redeem, ");
		knsql.append("       s_ar_int     = ?s_ar_int, ");
		knsql.append("       s_ar_overdue = ?s_ar_overdue, ");
		knsql.append("       s_ar_cashmarginbuy = ?s_ar_cashmarginbuy, ");
		knsql.append("       s_ar_other   = ?s_ar_other ");
		knsql.append(" where s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.append("   and s_account    = ?s_account ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

		knsql.setParameter("s_ar_trade",_ar_trade);
		knsql.setParameter("s_ap_trade",_ap_trade);
		knsql.setParameter("s_ar_redeem",_ar_redeem);
		knsql.setParameter("s_ar_int",_ar_int);
		knsql.setParameter("s_ar_overdue",_ar_overdue);		
		knsql.setParameter("s_ar_cashmarginbuy",_ar_cashmarginbuy);
		knsql.setParameter("s_ar_other",_ar_other);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.executeUpdate(conn);				
	}
	
	/**
	 * Overwrites s_collateral1 on the matching jtmg row. When several hco rows of coltype "1"
	 * share one key, the last one read wins.
	 */
	private void Ex_UpdTMG_coll1(Connection conn,
								 BigDecimal _collateral1,
								 Date _pdate,
								 String _xchgmkt,
								 String _custacct,
								 String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_collateral1 = ?s_collateral1 ");
		knsql.append(" where s_postdate    = ?s_postdate ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.append("   and s_custacct    = ?s_custacct ");
		knsql.append("   and s_custcode    = ?s_custcode ");

		knsql.setParameter("s_collateral1",_collateral1);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.executeUpdate(conn);					
	}
	
	/**
	 * Same as Ex_UpdTMG_coll1 for s_collateral2 and coltype "2".
	 */
	private void Ex_UpdTMG_coll2(Connection conn,
								 BigDecimal _collateral2,
								 Date _pdate,
								 String _xchgmkt,
								 String _custacct,
								 String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_collateral2 = ?s_collateral2 ");
		knsql.append(" where s_postdate    = ?s_postdate ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.append("   and s_custacct    = ?s_custacct ");
		knsql.append("   and s_custcode    = ?s_custcode ");

		knsql.setParameter("s_collateral2",_collateral2);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.executeUpdate(conn);					
	}
	
	/**
	 * Writes the eight market-value totals of one jtmg row. Loop_MCSD has already added the new
	 * row's values to the stored ones.
	 */
	private void Ex_UpdTMG_Mkt(Connection conn,
								 BigDecimal _mktval,
								 BigDecimal _mktval_bis,
							 	 BigDecimal _mkt_right,
								 BigDecimal _mkt_right_bis,
								 BigDecimal _mkt_pledgeM,
								 BigDecimal _mkt_pledgeM_bis,
								 BigDecimal _mkt_pledgeF,
								 BigDecimal _mkt_pledgeF_bis,
								 Date _pdate,
								 String _xchgmkt,
								 String _custacct,
								 String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_mktval          = ?s_mktval, ");
		knsql.append("       s_mktval_bis      = ?s_mktval_bis, ");
		knsql.append("       s_mkt_right       = ?s_mkt_right, ");
		knsql.append("       s_mkt_right_bis   = ?s_mkt_right_bis, ");
		knsql.append("       s_mkt_pledgem     = ?s_mkt_pledgem, ");
		knsql.append("       s_mkt_pledgem_bis = ?s_mkt_pledgem_bis, ");
		knsql.append("       s_mkt_pledgef     = ?s_mkt_pledgef, ");
		knsql.append("       s_mkt_pledgef_bis = ?s_mkt_pledgef_bis ");
		knsql.append(" where s_postdate        = ?s_postdate ");
		knsql.append("   and s_xchgmkt         = ?s_xchgmkt ");
		knsql.append("   and s_custacct        = ?s_custacct ");
		knsql.append("   and s_custcode        = ?s_custcode ");
		knsql.setParameter("s_mktval",_mktval);
		knsql.setParameter("s_mktval_bis",_mktval_bis);
		knsql.setParameter("s_mkt_right",_mkt_right);
		knsql.setParameter("s_mkt_right",_mkt_right);
		knsql.setParameter("s_mkt_right_bis",_mkt_right_bis);
		knsql.setParameter("s_mkt_pledgem",_mkt_pledgeM);		
		knsql.setParameter("s_mkt_pledgem_bis",_mkt_pledgeM_bis);
		knsql.setParameter("s_mkt_pledgef",_mkt_pledgeF);
		knsql.setParameter("s_mkt_pledgef_bis",_mkt_pledgeF_bis);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);

		knsql.executeUpdate(conn);		
	}
	
	/**
	 * Overwrites s_pnamt1, so among hpn rows of pntype "1" for one key the last one read is kept.
	 */
	private void Ex_UpdTMG_pnamt1(Connection conn,
								  BigDecimal _pnamt1,
								  Date _pdate,
								  String _xchgmkt,
								  String _custacct,
								  String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_pnamt1   = ?s_pnamt1 ");
		knsql.append(" where s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");

		knsql.setParameter("s_pnamt1",_pnamt1);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.executeUpdate(conn);					
	}
	
	/**
	 * Same as Ex_UpdTMG_pnamt1 for s_pnamt2 and pntype "2".
	 */
	private void Ex_UpdTMG_pnamt2(Connection conn,
								  BigDecimal _pnamt2,
								  Date _pdate,
								  String _xchgmkt,
								  String _custacct,
								  String _custcode)
	throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtmg ");
		knsql.append("   set s_pnamt2   = ?s_pnamt2 ");
		knsql.append(" where s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");

		knsql.setParameter("s_pnamt2",_pnamt2);
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.executeUpdate(conn);					
	}

	/**
	 * Records one collateral-rated holding value in mkt_pct_collat. The positional VALUES order
	 * matches the schema built in createTempTable.
	 */
	private void insertMKT(Connection conn,
			String _account,
			String _sharecode,
			String _purpose,
			BigDecimal _mktval)
	throws Exception
	{
		String mkt_pct_collat = getTableName(conn,"mkt_pct_collat");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+mkt_pct_collat+" values(?s_account,?s_sharecode,?s_purpose,?s_mktval) ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_purpose",_purpose);
		knsql.setParameter("s_mktval",_mktval);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Loads the run settings, then builds the work tables. createTempTable has to come last
	 * because it reads G_NetMKTInOut, G_CREDITCALMKTVAL and G_TSCV, all set above.
	 */
	private void prepareTCC2(Connection conn,Connection refconn)
	throws Exception
	{
		// Both existence checks run before createTempTable, which relies on G_TSCV to decide
		// whether to create mkt_pct_collat.
		G_DTMGExist = dblib.isTableExists(conn,"dtmg");
		G_TSCV = dblib.isTableExists(conn,"tscv");
		// dtmg detail is written on the month's last bank date, the month-end of the post date
		// moved back to a bank day, as SBTP017S2 does.
		G_lastdateofmonth = butil.getLastDateOfMonth(getPostdate());
		G_lastdateofmonth = butil.getBankDate(G_lastdateofmonth,0);
		
		// Each setting is read for the post date, and a null or empty result is replaced by a
		// fixed default so later equality tests never see null.
		G_CalMktvalCash = dblib.getTCC2String(conn,"CALMKTVALCASH", "CALLINEAVAIL", getPostdate());
		if ( G_CalMktvalCash == null || fsutil.eq(G_CalMktvalCash,"") ) G_CalMktvalCash = "1";

		G_NetMKTInOut = dblib.getTCC2String(conn,"NETMKTINOUT", "CASHBALANCE", getPostdate());
		if ( G_NetMKTInOut == null || fsutil.eq(G_NetMKTInOut,"")) G_NetMKTInOut = "0"; // default OFF
				
		G_CalOverdueInt = dblib.getTCC2String(conn,"CALOVERDUEINT", "CALLINEAVAIL", getPostdate());
		if ( G_CalOverdueInt == null || fsutil.eq(G_CalOverdueInt,"") ) G_CalOverdueInt = "1";

		G_APEXCLUDETT = dblib.getTCC2String(conn,"APEXCLUDETT", "TRADE", getPostdate());
		// A blank setting is normalised to null, so find_arap's isInset test receives null rather
		// than an empty string.
		if ( G_APEXCLUDETT == null || fsutil.eq(G_APEXCLUDETT,"") ) G_APEXCLUDETT = null;
	
		G_msg = "APEXCLUDETT =["+G_APEXCLUDETT+"]";
		dumpLog(G_msg);
		
		G_CENTERRATIO = dblib.getTCC2String(conn,"CENTERRATIO", "CALLINEAVAIL", getPostdate());
		// The default "0" means shares with no tscv rate get a collateral rate of zero.
		if ( G_CENTERRATIO == null || fsutil.eq(G_CENTERRATIO,"") ) G_CENTERRATIO = "0";
		
		G_CREDITCALMKTVAL = dblib.getTCC2String(conn,"CREDITCALMKTVAL", "CALLINEAVAIL", getPostdate());
		// Only a non-empty setting is quote-filtered; anything else becomes null, which switches
		// off the acc_mktval join in createTempTable.
		if ( G_CREDITCALMKTVAL != null && !fsutil.eq(G_CREDITCALMKTVAL,"") )
			G_CREDITCALMKTVAL = BeanUtility.getFilterQoute(G_CREDITCALMKTVAL);
		else
			G_CREDITCALMKTVAL = null;

		createTempTable(conn,refconn,getPostdate());
	}
	
	/**
	 * One-entry cache: the tscv query runs only when the share differs from the previous call. For
	 * example, the sequence A, A, B, A queries three times. A missing rate falls back to
	 * G_CENTERRATIO.
	 */
	private BigDecimal sbtp300_2_getCollatShareRate(Connection conn,String _sharecode)
	throws Exception
	{		
		if ( !fsutil.eq(G_sharecodeI,_sharecode) ){
			G_collatrate = C_SelTSCV(conn,_sharecode);
			// new BigDecimal throws NumberFormatException if G_CENTERRATIO is not numeric text.
			if ( G_collatrate == null ) G_collatrate = new BigDecimal(G_CENTERRATIO);
			G_sharecodeI = _sharecode;
		}
		return G_collatrate;
	}
	
	/**
	 * One-entry cache keyed on the account. The result is true when the account is in
	 * tcas_temptable, and it is reused while consecutive calls pass the same account.
	 */
	private boolean sbtp300_2_is_cashcredit_flagI(Connection conn,Connection refconn,String _account)
	throws Exception
	{
		String _tmpaccount = null;
        if ( !fsutil.eq(G_accountI,_account) ){
        	G_accountI = _account;
        	_tmpaccount = C_SelTCASI(conn,refconn,_account);
        	if ( _tmpaccount == null )
        		G_resultI = false;
        	else
        		G_resultI = true;
        }
		return G_resultI;
	}
	
	/**
	 * Turns a null amount into the shared zero so later BigDecimal arithmetic and comparisons do
	 * not see null.
	 */
	private BigDecimal sbtp300_2_resetNullToZero(BigDecimal _amount)
	{
		if ( _amount == null ) _amount = G_zero;
		return _amount;
	}
	
	/*******************************************
	 *Fetch version of this program. 
	 *@return	text description of version
	 *******************************************/
	@Override
	public String fetchVersion()
	{
		// Appends this class and its revision tag to the version text from the parent.
		return super.fetchVersion() + SBTP300S2.class+"=$Revision: FS-20131218-103040 $\n";
	}
	
	/**
	 * Phase one walks the grouped jcdm_temp rows and routes each positive amount into one tmp
	 * bucket, plus s_ar_overdue when the due date is on or before _pdate. It adds to an existing
	 * tmp row for the account and market, or inserts one. Phase two copies every tmp row into
	 * jtmg, overwriting the AR/AP columns of an existing row or inserting a new one. jcdm_temp and
	 * tmp must already exist, which means initial has run.
	 */
	public void find_arap(Connection conn,Date _pdate)
	throws Exception
	{
		String l_custacct = "";
		String l_custcode = "";
		String l_account = "";
		String l_xchgmkt = "";
		String l_subtype = "";
		Date l_duedate = null;
		String l_transtype1 = "";
		String l_transtype2 = "";
		BigDecimal l_dueremain = G_zero;
		BigDecimal l_chqpassremain = G_zero;
		BigDecimal l_ar_trade = G_zero;
		BigDecimal l_ap_trade = G_zero;
		BigDecimal l_ar_redeem = G_zero;
		BigDecimal l_ar_int = G_zero;
		BigDecimal l_ar_overdue = G_zero;
		BigDecimal l_ar_cashmarginbuy = G_zero;
		BigDecimal l_ar_other = G_zero;
		BigDecimal l_amt = G_zero;
		BigDecimal amt_ovd = G_zero;
		boolean arap_found = false;
		
		String tmp_rec_custacct = "";
		String tmp_rec_custcode = "";
		String tmp_rec_account = "";
		String tmp_rec_xchgmkt = "";
		BigDecimal tmp_rec_ar_trade = G_zero;
		BigDecimal tmp_rec_ap_trade = G_zero;
		BigDecimal tmp_rec_ar_redeem = G_zero;
		BigDecimal tmp_rec_ar_int = G_zero;
		BigDecimal tmp_rec_ar_overdue = G_zero;
		BigDecimal tmp_rec_ar_cashmarginbuy = G_zero;
		BigDecimal tmp_rec_ar_other = G_zero;

		/**********************************************
		 *Initial variable        
		 **********************************************/
		JTMGContent Lr_TMG = new JTMGContent();
		Lr_TMG.init(getGlobal());

		/**********************************************
		 *Initial Resultset object
		 **********************************************/
		ResultSet rs_arap = null;
		
		/**********************************************
		 *1. Read JCDM_temp and accumulate AR and AP
		 *   per account into tmp
		 **********************************************/
		ResultSet rs_jcdm = C_SelJCDM(conn);
		// The tmp lookup runs again for every jcdm row. An update made for an earlier row is
		// therefore seen by the next row for the same account and market.
		while ( rs_jcdm.next() ){
			l_custacct = rs_jcdm.getString("s_custacct");
			l_custcode = rs_jcdm.getString("s_custcode");
			l_account = rs_jcdm.getString("s_account");
			l_xchgmkt = rs_jcdm.getString("s_xchgmkt");
			l_subtype = rs_jcdm.getString("s_subtype");
			l_duedate = rs_jcdm.getDate("s_duedate");
			l_transtype1 = rs_jcdm.getString("s_transtype1");
			l_transtype2 = rs_jcdm.getString("s_transtype2");
			l_dueremain = rs_jcdm.getBigDecimal("s_dueremainamt");
			l_chqpassremain = rs_jcdm.getBigDecimal("s_chqpassremainamt");
			
			arap_found = false;			
			// arap_found decides between update and insert below. The tmp_rec_ values are only
			// meaningful when it is true.
			rs_arap = C_SelARAP(conn,l_account,l_xchgmkt);
			if ( rs_arap != null && rs_arap.next() ){
				tmp_rec_custacct = rs_arap.getString("s_custacct");
				tmp_rec_custcode = rs_arap.getString("s_custcode");
				tmp_rec_account = rs_arap.getString("s_account");
				tmp_rec_xchgmkt = rs_arap.getString("s_xchgmkt");
				tmp_rec_ar_trade = rs_arap.getBigDecimal("s_ar_trade");
				tmp_rec_ap_trade = rs_arap.getBigDecimal("s_ap_trade");
				tmp_rec_ar_redeem = rs_arap.getBigDecimal("s_ar_redeem");
				tmp_rec_ar_int = rs_arap.getBigDecimal("s_ar_int");
				tmp_rec_ar_overdue = rs_arap.getBigDecimal("s_ar_overdue");
				tmp_rec_ar_cashmarginbuy = rs_arap.getBigDecimal("s_ar_cashmarginbuy");
				tmp_rec_ar_other = rs_arap.getBigDecimal("s_ar_other");
				arap_found = true;				
			}
			rs_arap.close();
			
			// When PS.ARonChqpass equals "0" the due-remaining sum is used; any other value
			// selects the cheque-passed remaining sum.
			if ( fsutil.eq(PS.ARonChqpass,"0") )
				l_amt = l_dueremain;
			else
				l_amt = l_chqpassremain;			
						
			// The log line is written before the null reset, so it shows the raw amount.
			G_msg = "Account["+l_account+"] Duedate["+bformat.formatDate(l_duedate,"dd/MM/yyyy")+"] TT2["+l_transtype2+"] Amt["+bformat.formatDecimal(l_amt,0)+"]";
			dumpLog(G_msg);
			
			l_amt = sbtp300_2_resetNullToZero(l_amt);

			/**********************************************
			 *TRANSTYPE1 = 9, SUBTYPE = 1 : overdue
			 **********************************************/
			if ( fsutil.gt(l_amt,G_zero) ){
				// This case is tested first, so a transtype1 "9" / subtype "1" row always lands in
				// s_ar_other and never reaches the subtype "1" branches below. For example, 500
				// due yesterday adds 500 to s_ar_other and 500 to s_ar_overdue; 500 due tomorrow
				// adds only to s_ar_other.
				if ( fsutil.eq(l_subtype,"1") && fsutil.eq(l_transtype1,"9") ){
					if ( fsutil.le(l_duedate,_pdate) )
						amt_ovd = l_amt;
					else
						amt_ovd = G_zero;

					if ( arap_found ){						
						Ex_UpdateTmp(conn,
								 	 tmp_rec_custacct,
								 	 tmp_rec_custcode,
								 	 tmp_rec_account,
								 	 tmp_rec_xchgmkt,
								 	 tmp_rec_ar_trade,
								 	 tmp_rec_ap_trade,
								 	 tmp_rec_ar_redeem,
								 	 tmp_rec_ar_int,
								 	 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
								 	 tmp_rec_ar_cashmarginbuy,
								 	 fsutil.add(tmp_rec_ar_other,l_amt));
							G_msg = "+++ AR_OTHER +++ AR_OVERDUE +++";
							dumpLog(G_msg);
					}else{
						Ex_InsertTmp(conn,
								 	 l_custacct,
								 	 l_custcode,
								 	 l_account,
								 	 l_xchgmkt,
								 	 G_zero,
								 	 G_zero,
								 	 G_zero,
								 	 G_zero,
								 	 amt_ovd,
								 	 G_zero,
								 	 l_amt);
							G_msg = "+++ AR_OTHER +++ AR_OVERDUE +++";
							dumpLog(G_msg);
					}
				}else if ( fsutil.eq(l_subtype,"0") ){
					/**********************************************
					 *SUBTYPE = 0 : AP, TRANSTYPE2 below 'I'
					 *  and not excluded by APEXCLUDETT
					 **********************************************/
					if ( fsutil.lt(l_transtype2,"I") && !butil.isInset(l_transtype2,G_APEXCLUDETT) ){
						if ( arap_found ){														
							Ex_UpdateTmp(conn,
									 	 tmp_rec_custacct,
										 tmp_rec_custcode,
										 tmp_rec_account,
										 tmp_rec_xchgmkt,
										 tmp_rec_ar_trade,
										 fsutil.add(tmp_rec_ap_trade,l_amt),
										 tmp_rec_ar_redeem,
										 tmp_rec_ar_int,
										 tmp_rec_ar_overdue,
										 tmp_rec_ar_cashmarginbuy,
										 tmp_rec_ar_other);
						}else{							
							Ex_InsertTmp(conn,
									 	 l_custacct,
								 		 l_custcode,
								 		 l_account,
								 		 l_xchgmkt,
								 		 G_zero,
								 		 l_amt,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero);
						}
					}
				}else if ( fsutil.eq(l_subtype,"1") && (fsutil.le(l_transtype2,"2") || fsutil.eq(l_transtype1,"5")) ) {
					/**********************************************
					 *SUBTYPE = 1 and (TRANSTYPE2 <= 2 or TRANSTYPE1 = 5)
					 **********************************************/
					if ( fsutil.le(l_duedate,_pdate) )					
						amt_ovd = l_amt;
					else
						amt_ovd = G_zero;

					// transtype1 "3" with transtype2 "1" goes to s_ar_cashmarginbuy instead of
					// s_ar_trade. The overdue part is counted in both cases.
					if ( fsutil.eq(l_transtype1,"3") && fsutil.eq(l_transtype2,"1") ){
						if ( arap_found ){							
							Ex_UpdateTmp(conn,
									 	 tmp_rec_custacct,
										 tmp_rec_custcode,
										 tmp_rec_account,
										 tmp_rec_xchgmkt,
										 tmp_rec_ar_trade,
										 tmp_rec_ap_trade,
										 tmp_rec_ar_redeem,
										 tmp_rec_ar_int,
										 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
										 fsutil.add(tmp_rec_ar_cashmarginbuy,l_amt),
										 tmp_rec_ar_other);
						}else{
							Ex_InsertTmp(conn,
									 	 l_custacct,
								 		 l_custcode,
								 		 l_account,
								 		 l_xchgmkt,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero,
								 		 amt_ovd,
								 		 l_amt,
								 		 G_zero);
						}
					}else{
						if ( arap_found ){							
							Ex_UpdateTmp(conn,
									 	 tmp_rec_custacct,
										 tmp_rec_custcode,
										 tmp_rec_account,
										 tmp_rec_xchgmkt,
										 fsutil.add(tmp_rec_ar_trade,l_amt),
										 tmp_rec_ap_trade,
										 tmp_rec_ar_redeem,
										 tmp_rec_ar_int,
										 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
										 tmp_rec_ar_cashmarginbuy,
										 tmp_rec_ar_other);
						}else{							
							Ex_InsertTmp(conn,
									 	 l_custacct,
								 		 l_custcode,
								 		 l_account,
								 		 l_xchgmkt,
								 		 l_amt,
								 		 G_zero,
								 		 G_zero,
								 		 G_zero,
								 		 amt_ovd,
								 		 G_zero,
								 		 G_zero);
						}
					}
				}else if ( fsutil.eq(l_subtype,"1") && fsutil.eq(l_transtype2,"3") && !fsutil.eq(l_transtype1,"5") ) {
					/**********************************************
					 *SUBTYPE = 1 and TRANSTYPE2 = 3 and TRANSTYPE1 not 5 (bukan switching)
					 **********************************************/
					if ( fsutil.le(l_duedate,_pdate) )
						amt_ovd = l_amt;
					else
						amt_ovd = G_zero;
					if ( arap_found ){						
						Ex_UpdateTmp(conn,
								 	 tmp_rec_custacct,
									 tmp_rec_custcode,
									 tmp_rec_account,
									 tmp_rec_xchgmkt,
									 tmp_rec_ar_trade,
									 tmp_rec_ap_trade,
									 fsutil.add(tmp_rec_ar_redeem,l_amt),
									 tmp_rec_ar_int,
									 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
									 tmp_rec_ar_cashmarginbuy,
									 tmp_rec_ar_other);
					}else{
						Ex_InsertTmp(conn,
								 	 l_custacct,
							 		 l_custcode,
							 		 l_account,
							 		 l_xchgmkt,
							 		 G_zero,
							 		 G_zero,
							 		 l_amt,
							 		 G_zero,
							 		 amt_ovd,
							 		 G_zero,
							 		 G_zero);
					}						
				}else if ( fsutil.eq(l_subtype,"1") && butil.isInset(l_transtype2,"4,7") && !fsutil.eq(l_transtype1,"5") ){
					/**********************************************
					 *SUBTYPE = 1 and (TRANSTYPE2 = 4 or TRANSTYPE2 = 7)
					 **********************************************/
					if ( fsutil.le(l_duedate,_pdate) )
						amt_ovd = l_amt;
					else
						amt_ovd = G_zero;					
					if ( arap_found ){						
						Ex_UpdateTmp(conn,
								 	 tmp_rec_custacct,
									 tmp_rec_custcode,
									 tmp_rec_account,
									 tmp_rec_xchgmkt,
									 tmp_rec_ar_trade,
									 tmp_rec_ap_trade,
									 tmp_rec_ar_redeem,
									 fsutil.add(tmp_rec_ar_int,l_amt),
									 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
									 tmp_rec_ar_cashmarginbuy,
									 tmp_rec_ar_other);
					}else{
						Ex_InsertTmp(conn,
								 	 l_custacct,
							 		 l_custcode,
							 		 l_account,
							 		 l_xchgmkt,
							 		 G_zero,
							 		 G_zero,
							 		 G_zero,
							 		 l_amt,
							 		 amt_ovd,
							 		 G_zero,
							 		 G_zero);
					}						
				}else if ( fsutil.eq(l_subtype,"1") && fsutil.eq(l_transtype2,"9") && fsutil.eq(G_CalOverdueInt,"1")
					       && !fsutil.eq(l_transtype1,"5") ) {
					if ( fsutil.le(l_duedate,_pdate) )
						amt_ovd = l_amt;
					else
						amt_ovd = G_zero;
					
					if ( arap_found ){						
						Ex_UpdateTmp(conn,
								 	 tmp_rec_custacct,
									 tmp_rec_custcode,
									 tmp_rec_account,
									 tmp_rec_xchgmkt,
									 tmp_rec_ar_trade,
									 tmp_rec_ap_trade,
									 tmp_rec_ar_redeem,
									 tmp_rec_ar_int,
									 fsutil.add(tmp_rec_ar_overdue,amt_ovd),
									 tmp_rec_ar_cashmarginbuy,
									 fsutil.add(tmp_rec_ar_other,l_amt));	
						G_msg = "1%%% AR_OTHER %%% AR_OVERDUE %%%";
						dumpLog(G_msg);
					}else{
						// l_ar_redeem is not assigned anywhere in phase one, so this argument
						// carries the value it was declared with.
						Ex_InsertTmp(conn,
								 	 l_custacct,
							 		 l_custcode,
							 		 l_account,
							 		 l_xchgmkt,
							 		 G_zero,
							 		 G_zero,
							 		 l_ar_redeem,
							 		 G_zero,
							 		 amt_ovd,
							 		 G_zero,
							 		 l_amt);	
						G_msg = "2%%% AR_OTHER %%% AR_OVERDUE %%%";
						dumpLog(G_msg);
					}						
				}
			}
		}
		rs_jcdm.close();
		
		ResultSet rs_tmg = null;
		
		/**********************************************
		 *2. Move tmp into jtmg
		 **********************************************/		
		ResultSet rs_tmp = C_SelTmp2Upd(conn);
		// Phase two: every amount is null-reset before being written, so the jtmg columns receive
		// numbers even if tmp held nulls.
		while ( rs_tmp.next() ){
			l_custacct = rs_tmp.getString("s_custacct");
			l_custcode = rs_tmp.getString("s_custcode");
			l_account = rs_tmp.getString("s_account");
			l_xchgmkt = rs_tmp.getString("s_xchgmkt");
			l_ar_trade = rs_tmp.getBigDecimal("s_ar_trade");
			l_ar_trade = sbtp300_2_resetNullToZero(l_ar_trade);
			l_ap_trade = rs_tmp.getBigDecimal("s_ap_trade");
			l_ap_trade = sbtp300_2_resetNullToZero(l_ap_trade);
			l_ar_redeem = rs_tmp.getBigDecimal("s_ar_redeem");
			l_ar_redeem = sbtp300_2_resetNullToZero(l_ar_redeem);
			l_ar_int = rs_tmp.getBigDecimal("s_ar_int");
			l_ar_int = sbtp300_2_resetNullToZero(l_ar_int); 
			l_ar_overdue = rs_tmp.getBigDecimal("s_ar_overdue");
			l_ar_overdue = sbtp300_2_resetNullToZero(l_ar_overdue); 
			l_ar_cashmarginbuy = rs_tmp.getBigDecimal("s_ar_cashmarginbuy");
			l_ar_cashmarginbuy = sbtp300_2_resetNullToZero(l_ar_cashmarginbuy); 
			l_ar_other = rs_tmp.getBigDecimal("s_ar_other");
			l_ar_other = sbtp300_2_resetNullToZero(l_ar_other); 
			

			// An existing jtmg row keeps its other columns; only the AR/AP group is overwritten
			// with the tmp totals.
			rs_tmg = C_SelTMG(conn,_pdate,l_xchgmkt,l_custacct,l_custcode);
			if ( rs_tmg != null && rs_tmg.next() ){
				Lr_TMG.fetchResult(rs_tmg);
				Ex_UpdARAP(conn,
						   l_ar_trade,
						   l_ap_trade,
						   l_ar_redeem,
						   l_ar_int,
						   l_ar_overdue,
						   l_ar_cashmarginbuy,
				           l_ar_other,
						   Lr_TMG.getPostdate(),
						   Lr_TMG.getXchgmkt(),
						   Lr_TMG.getCustacct(),
						   Lr_TMG.getCustcode());
			}else{
				// A fresh content object is built so that values fetched for an earlier customer
				// do not carry over into the inserted row.
				Lr_TMG = new JTMGContent();
				Lr_TMG.init(getGlobal());
				Lr_TMG.setPostdate(_pdate);
				Lr_TMG.setAccount(l_account);
				Lr_TMG.setCustacct(l_custacct);
				Lr_TMG.setCustcode(l_custcode);
				Lr_TMG.setXchgmkt(l_xchgmkt);
				Lr_TMG.setArtrade(l_ar_trade);
				Lr_TMG.setAptrade(l_ap_trade);
				Lr_TMG.setArredeem(l_ar_redeem);
				Lr_TMG.setArmoninterest(l_ar_int);
				Lr_TMG.setAroverdue(l_ar_overdue);
				Lr_TMG.setArcashmarginbuy(l_ar_cashmarginbuy);
				Lr_TMG.setArother(l_ar_other);
				Lr_TMG.insert(conn);
			}			
			// Closing happens inside the loop, so at most one jtmg result set is open at a time.
			rs_tmg.close();
		}
		rs_tmp.close();
	}
	
	public String getFromaccount() {
		// A null or blank value means no lower account bound in every query built here.
		return getProperty("fromaccount");
	}
	
	public String getToaccount() {
		// A null or blank value means no upper account bound.
		return getProperty("toaccount");
	}	
	
	/** Initial.
	 * This class only work when successfully call initial once.
	 * @param conn JDBC connection
	 * @param refconn reference JDBC connection
	 * @param _ps Post parameter
	 * @throws Exception if initial fail
	 */
	public void initial(Connection conn,Connection refconn,PostSystemValue _ps) 
	throws Exception
	{
		PS = _ps;
		
		sbtp300_1 = new SBTP300S1(getGlobal());
		sbtp300_1.obtain(this);
		sbtp300_1.setProgname(getProgname());
		sbtp300_1.setUserid(getUserid());
		sbtp300_1.setUserbranch(getUserbranch());
		sbtp300_1.initial(conn,_ps);
		
		sbtp300_3 = new SBTP300S3(getGlobal());
		sbtp300_3.obtain(this);
		sbtp300_3.setProgname(getProgname());
		sbtp300_3.setFromaccount(getFromaccount());
		sbtp300_3.setToaccount(getToaccount());
		sbtp300_3.setUserid(getUserid());
		sbtp300_3.setUserbranch(getUserbranch());
		sbtp300_3.initial(conn,_ps);
		// The helpers' work tables (the share table, dtmgtemp) that Loop_MCSD reads.
		sbtp300_1.optimize(conn,refconn,null,getUserid(),getUserbranch());
		sbtp300_3.optimize(conn,refconn,null,getUserid(),getUserbranch());
		
		prepareTCC2(conn,refconn);
	}
	
	/**********************************************
	 *Fetch HCO and update into JTMG.
	 **********************************************/
	public void Loop_HCO(Connection conn,Date _pdate)
	throws Exception
	{	
		// For each hco row on the post date, stores the amount in s_collateral1 when coltype is
		// "1" or s_collateral2 when it is "2". Any other coltype changes nothing on an existing
		// row, but still inserts a key-only row when none exists.
		HCOContent Lr_HCO = new HCOContent();
		Lr_HCO.init(getGlobal());

		JTMGContent Lr_TMG = new JTMGContent();
		Lr_TMG.init(getGlobal());

		ResultSet rs_tmg = null;
		ResultSet rs_hco = C_SelHCO(conn,_pdate);
		while ( rs_hco.next() ){
			Lr_HCO.fetchResult(rs_hco);

			// The jtmg lookup uses the hco row's market, custacct and custcode, together with the
			// post date.
			rs_tmg = C_SelTMG(conn,_pdate,Lr_HCO.getXchgmkt(),Lr_HCO.getCustacct(),Lr_HCO.getCustcode());
			if ( rs_tmg != null && rs_tmg.next() ){
				Lr_TMG.fetchResult(rs_tmg);

				if ( fsutil.eq(Lr_HCO.getColtype(),"1") ){
					Ex_UpdTMG_coll1(conn,
							   		Lr_HCO.getAmt(),
							   		Lr_TMG.getPostdate(),
							   		Lr_TMG.getXchgmkt(),
							   		Lr_TMG.getCustacct(),
							   		Lr_TMG.getCustcode());
				}else if ( fsutil.eq(Lr_HCO.getColtype(),"2") ){
					Ex_UpdTMG_coll2(conn,
							   		Lr_HCO.getAmt(),
							   		Lr_TMG.getPostdate(),
							   		Lr_TMG.getXchgmkt(),
							   		Lr_TMG.getCustacct(),
							   		Lr_TMG.getCustcode());						
				}
			}else{
				// The new object holds only keys and the one collateral amount. All other jtmg
				// columns are left as the content class initialises them.
				Lr_TMG = new JTMGContent();
				Lr_TMG.init(getGlobal());
				Lr_TMG.setPostdate(_pdate);
				Lr_TMG.setCustacct(Lr_HCO.getCustacct());
				Lr_TMG.setCustcode(Lr_HCO.getCustcode());
				Lr_TMG.setAccount(Lr_HCO.getAccount());
				Lr_TMG.setXchgmkt(Lr_HCO.getXchgmkt());

				if ( fsutil.eq(Lr_HCO.getColtype(),"1") ){
					Lr_TMG.setCollateral1(Lr_HCO.getAmt());
				}else if ( fsutil.eq(Lr_HCO.getColtype(),"2") ){
					Lr_TMG.setCollateral2(Lr_HCO.getAmt());
				}
				Lr_TMG.insert(conn);
			}
			rs_tmg.close();
		}
		rs_hco.close();
	}
	
	/**********************************************
	 *Fetch HPN and update into JTMG.
	 **********************************************/
	public void Loop_HPN(Connection conn,Date _pdate)
	throws Exception
	{	
		// Same pattern as Loop_HCO, for hpn: pntype "1" goes to s_pnamt1, pntype "2" to s_pnamt2,
		// and other types insert a key-only row when none exists.
		HPNContent Lr_HPN = new HPNContent();
		Lr_HPN.init(getGlobal());
		
		JTMGContent Lr_TMG = new JTMGContent();
		Lr_TMG.init(getGlobal());

		ResultSet rs_tmg = null;
		ResultSet rs_hpn = C_SelHPN(conn,_pdate);
		while ( rs_hpn.next() ){
			Lr_HPN.fetchResult(rs_hpn);

			rs_tmg = C_SelTMG(conn,_pdate,Lr_HPN.getXchgmkt(),Lr_HPN.getCustacct(),Lr_HPN.getCustcode());
			if ( rs_tmg != null && rs_tmg.next() ){
				Lr_TMG.fetchResult(rs_tmg);

				if ( fsutil.eq(Lr_HPN.getPntype(),"1") ){
					Ex_UpdTMG_pnamt1(conn,
									 Lr_HPN.getPnamt(),
									 Lr_TMG.getPostdate(),
									 Lr_TMG.getXchgmkt(),
									 Lr_TMG.getCustacct(),
									 Lr_TMG.getCustcode());
				}else if ( fsutil.eq(Lr_HPN.getPntype(),"2") ){
					Ex_UpdTMG_pnamt2(conn,
									 Lr_HPN.getPnamt(),
									 Lr_TMG.getPostdate(),
									 Lr_TMG.getXchgmkt(),
									 Lr_TMG.getCustacct(),
									 Lr_TMG.getCustcode());						
				}
			}else{
				// A new object is built for each insert so that earlier fetched values are not
				// written to the new key.
				Lr_TMG = new JTMGContent();
				Lr_TMG.init(getGlobal());
				Lr_TMG.setPostdate(_pdate);
				Lr_TMG.setCustacct(Lr_HPN.getCustacct());
				Lr_TMG.setCustcode(Lr_HPN.getCustcode());
				Lr_TMG.setAccount(Lr_HPN.getAccount());
				Lr_TMG.setXchgmkt(Lr_HPN.getXchgmkt());

				if ( fsutil.eq(Lr_HPN.getPntype(),"1") ){
					Lr_TMG.setPnamt1(Lr_HPN.getPnamt());
				}else if ( fsutil.eq(Lr_HPN.getPntype(),"2") ){
					Lr_TMG.setPnamt2(Lr_HPN.getPnamt());
				}
				Lr_TMG.insert(conn);
			}
			rs_tmg.close();
		}
		rs_hpn.close();
	}
	
	/**********************************************
	 *Fetch MCSD/MCSM market values and update into JTMG.
	 **********************************************/
	public void Loop_MCSD(Connection conn,Connection refconn,Date _pdate)
	throws Exception
	{
		// Each mcsd_temp holding is valued at the close price and split by purpose into eight jtmg
		// totals. Optionally the commission rate is taken off, and optionally a dtmg detail row is
		// written at month end. Each holding's values are added to the customer's jtmg row.
		// Everything after the dtmg delete runs only when G_CalMktvalCash equals "1".
		BigDecimal l_closeprice = G_zero;
		BigDecimal l_bisfactor = G_zero;
		BigDecimal l_pledgerisk = G_zero;

		String l_xchgmkt = "";
		// l_custtype stays "1" for every row and is passed to the per-share commission lookup.
		String l_custtype = "1";
		String l_custacct = "";
		String l_custcode = "";
		String l_account = "";
		String l_sharecode = "";
		String l_purpose = "";
		BigDecimal l_unit = G_zero;
		BigDecimal l_amtmake = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal l_mktval = G_zero;
		BigDecimal l_mktval_bis = G_zero;
		BigDecimal l_mkt_right = G_zero;
		BigDecimal l_mkt_right_bis = G_zero;
		BigDecimal l_mkt_pledgeF = G_zero;
		BigDecimal l_mkt_pledgeF_bis = G_zero;
		BigDecimal l_mkt_pledgeM = G_zero;
		BigDecimal l_mkt_pledgeM_bis = G_zero;
		String M_UseNewCOMM = "0";
		String M_LMVCOMMRate = "0";
		
		ResultSet rs_tmg = null;
		JTMGContent Lr_TMG = new JTMGContent();
		Lr_TMG.init(getGlobal());
		// Existing dtmg rows for market "1" and this date are cleared through the helper before
		// any new detail rows are inserted below.
		if ( G_DTMGExist ) sbtp300_3.Ex_DelDTMG(conn,"1",_pdate);
		
		if ( fsutil.eq(G_CalMktvalCash,"1") ) {
			M_UseNewCOMM = dblib.getTCC2String(conn,"USENEWCOMM","TRADE", _pdate);
			if ( M_UseNewCOMM == null || fsutil.eq(M_UseNewCOMM,"") ) M_UseNewCOMM = "0";
			M_LMVCOMMRate = dblib.getTCC2String(conn,"LMVCOMMRATE","CB", _pdate);
			if ( M_LMVCOMMRate == null || fsutil.eq(M_LMVCOMMRate,"") ) M_LMVCOMMRate = "0";
			// With USENEWCOMM "1", the single LMVCOMMRATE value applies to every holding. With
			// "0", the rate is looked up per share on each row. With any other value, l_commrate
			// stays zero. LMVCOMMRATE must be numeric text.
			if ( fsutil.eq(M_UseNewCOMM,"1") )	l_commrate = new BigDecimal(M_LMVCOMMRate);
			
			Trace.info("Cal Mktval");
			ResultSet rs_mkval = C_SelMktval(conn,refconn);
			while ( rs_mkval.next() ){
				l_custacct = rs_mkval.getString("s_custacct");
				l_custcode = rs_mkval.getString("s_custcode");
				l_account = rs_mkval.getString("s_account");
				l_sharecode = rs_mkval.getString("s_sharecode");
				l_purpose = rs_mkval.getString("s_purpose");
				l_unit = rs_mkval.getBigDecimal("s_unit");
				l_amtmake = rs_mkval.getBigDecimal("s_amtmake");
				l_xchgmkt = rs_mkval.getString("s_xchgmkt");			
				
				l_closeprice = sbtp300_1.get_closeprice(conn,l_sharecode,_pdate);
				// The collateral rate is reset to zero for every holding. Any "_bis" value not
				// produced by the tscv path is therefore unit x price x 0 = 0.
				l_bisfactor = G_zero;
				if ( fsutil.eq(M_UseNewCOMM,"0") ) l_commrate = sbtp300_1.get_commrate(conn,l_sharecode,l_custtype,_pdate);

				l_mktval = G_zero;
				l_mktval_bis = G_zero;
				l_mkt_right = G_zero;
				l_mkt_right_bis = G_zero;
				l_mkt_pledgeM = G_zero;
				l_mkt_pledgeM_bis = G_zero;
				l_mkt_pledgeF = G_zero;
				l_mkt_pledgeF_bis = G_zero;
		
				// Worked example: 1000 units at close 250 give s_mktval 250000. For a market "1"
				// account in tcas_temptable with a tscv rate of 60, the rated value is 250000 x
				// 0.60 = 150000, and it is also recorded in mkt_pct_collat.
				if ( fsutil.eq(l_purpose,"02") ) {	// Market Value for normal position
					l_mktval = l_unit.multiply(l_closeprice);
					if ( G_TSCV && fsutil.eq(l_xchgmkt,"1") && sbtp300_2_is_cashcredit_flagI(conn,refconn,l_account) ) {
						l_bisfactor = sbtp300_2_getCollatShareRate(conn,l_sharecode);
						// Dividing by the constant 100 always ends in a finite decimal, so
						// BigDecimal.divide without a rounding mode cannot throw here.
						l_mktval_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
						insertMKT(conn,l_account,l_sharecode,l_purpose,l_mktval_bis);
					}else
						l_mktval_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else if ( fsutil.eq(l_purpose,"04") ) {	// Market Value untuk Marginal Repurchase
					// Pledge risk from the helper is used as a direct multiplier and is not
					// divided by 100, unlike the collateral rate.
					l_pledgerisk = sbtp300_1.find_pledgerisk(conn,l_sharecode,l_custacct,l_custcode,_pdate,"0");
					l_mkt_pledgeM = l_unit.multiply(l_closeprice).multiply(l_pledgerisk);
					l_mkt_pledgeM_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else if ( fsutil.eq(l_purpose,"0B") ) {	// for Repo
					l_pledgerisk = sbtp300_1.find_pledgerisk(conn,l_sharecode,l_custacct,l_custcode,_pdate,"0");
					l_mkt_pledgeM = l_unit.multiply(l_closeprice).multiply(l_pledgerisk);
					l_mkt_pledgeM_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else if ( fsutil.eq(l_purpose,"05") ) {	// Market Value Pledged untuk Repurchase
					l_pledgerisk = sbtp300_1.find_pledgerisk(conn,l_sharecode,l_custacct,l_custcode,_pdate,"0");
					l_mkt_pledgeF = l_unit.multiply(l_closeprice).multiply(l_pledgerisk);
					l_mkt_pledgeF_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else if ( fsutil.eq(l_purpose,"07") ) {	// for Corp Action
					l_mktval = l_unit.multiply(l_closeprice);
					l_mktval_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else if ( fsutil.eq(l_purpose,"09") ) {	// Market Value Hak Otomatis
					// The value above the recorded s_amtmake is floored at zero. For example, 100
					// units at 50 minus an amtmake of 6000 gives -1000, which is stored as 0.
					l_mkt_right = l_unit.multiply(l_closeprice).subtract(l_amtmake);
					l_mkt_right_bis = l_unit.multiply(l_closeprice).subtract(l_amtmake).multiply(l_bisfactor.divide(G_HUNDRED));
					if ( fsutil.lt(l_mkt_right,G_zero) ) l_mkt_right = G_zero;
					if ( fsutil.lt(l_mkt_right_bis,G_zero) ) l_mkt_right_bis = G_zero;
				}else if ( fsutil.eq(l_purpose.substring(0,1),"1") ) { // Market Value Buyback or Quota untuk Layanan Khusus
					l_mkt_right = l_unit.multiply(l_closeprice);
					if ( G_TSCV && fsutil.eq(l_xchgmkt,"1") && sbtp300_2_is_cashcredit_flagI(conn,refconn,l_account) ) {
						l_bisfactor = sbtp300_2_getCollatShareRate(conn,l_sharecode);
						l_mkt_right_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
						insertMKT(conn,l_account,l_sharecode,l_purpose,l_mkt_right_bis);
					}else
						l_mkt_right_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}else{	// Market Value lain-lain (tidak kena haircut)
					l_mkt_pledgeF = l_unit.multiply(l_closeprice);
					if ( G_TSCV && fsutil.eq(l_xchgmkt,"1") && sbtp300_2_is_cashcredit_flagI(conn,refconn,l_account) ) {
						l_bisfactor = sbtp300_2_getCollatShareRate(conn,l_sharecode);
						l_mkt_pledgeF_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
						insertMKT(conn,l_account,l_sharecode,l_purpose,l_mkt_pledgeF_bis);
					}else
						l_mkt_right_bis = l_unit.multiply(l_closeprice).multiply(l_bisfactor.divide(G_HUNDRED));
				}

				// The null reset keeps the subtraction and addition below from failing if a helper
				// returned null somewhere upstream.
				l_mktval = sbtp300_2_resetNullToZero(l_mktval);
				l_mktval_bis = sbtp300_2_resetNullToZero(l_mktval_bis);
				l_mkt_right = sbtp300_2_resetNullToZero(l_mkt_right);
				l_mkt_right_bis = sbtp300_2_resetNullToZero(l_mkt_right_bis);
				l_mkt_pledgeM = sbtp300_2_resetNullToZero(l_mkt_pledgeM);
				l_mkt_pledgeM_bis = sbtp300_2_resetNullToZero(l_mkt_pledgeM_bis);
				l_mkt_pledgeF = sbtp300_2_resetNullToZero(l_mkt_pledgeF);
				l_mkt_pledgeF_bis = sbtp300_2_resetNullToZero(l_mkt_pledgeF_bis);
				// When PS.MktPriceFlag equals "1", each value is reduced by the commission
				// percentage. For example, 150000 at a rate of 0.2 becomes 150000 - 300 = 149700.
				if ( fsutil.eq(PS.MktPriceFlag,"1") ) {
					l_mktval = l_mktval.subtract(l_mktval.multiply(l_commrate.divide(G_HUNDRED)));
					l_mktval_bis = l_mktval_bis.subtract(l_mktval_bis.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_pledgeM = l_mkt_pledgeM.subtract(l_mkt_pledgeM.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_pledgeM_bis = l_mkt_pledgeM_bis.subtract(l_mkt_pledgeM_bis.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_pledgeF = l_mkt_pledgeF.subtract(l_mkt_pledgeF.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_pledgeF_bis = l_mkt_pledgeF_bis.subtract(l_mkt_pledgeF_bis.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_right = l_mkt_right.subtract(l_mkt_right.multiply(l_commrate.divide(G_HUNDRED)));
					l_mkt_right_bis = l_mkt_right_bis.subtract(l_mkt_right_bis.multiply(l_commrate.divide(G_HUNDRED)));
				}
				
				// Detail goes to dtmg only on the month-end bank date, only when the table exists,
				// and only for market "1". The values passed are after commission and exclude the
				// "_bis" figures.
				if ( fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist && fsutil.eq(l_xchgmkt,"1") ) {
					sbtp300_3.insertDTMG(conn,_pdate,l_xchgmkt,l_custacct,l_custcode,l_account,l_sharecode,l_purpose,l_closeprice,l_unit,l_mktval,l_mkt_pledgeM,l_mkt_pledgeF,l_mkt_right);
				}
				
				// Several holdings of one customer share a jtmg row, so each one adds its values
				// to the stored totals rather than replacing them.
				rs_tmg = C_SelTMG(conn,_pdate,l_xchgmkt,l_custacct,l_custcode);	
				if ( rs_tmg != null && rs_tmg.next() ){
					Lr_TMG.fetchResult(rs_tmg);
					Lr_TMG.setMktval(fsutil.add(Lr_TMG.getMktval(),l_mktval));
					Lr_TMG.setMktvalbis(fsutil.add(Lr_TMG.getMktvalbis(),l_mktval_bis));
					Lr_TMG.setMktright(fsutil.add(Lr_TMG.getMktright(),l_mkt_right));
					Lr_TMG.setMktrightbis(fsutil.add(Lr_TMG.getMktrightbis(),l_mkt_right_bis));
					Lr_TMG.setMktpledgem(fsutil.add(Lr_TMG.getMktpledgem(),l_mkt_pledgeM));
					Lr_TMG.setMktpledgembis(fsutil.add(Lr_TMG.getMktpledgembis(),l_mkt_pledgeM_bis));
					Lr_TMG.setMktpledgef(fsutil.add(Lr_TMG.getMktpledgef(),l_mkt_pledgeF));
					Lr_TMG.setMktpledgefbis(fsutil.add(Lr_TMG.getMktpledgefbis(),l_mkt_pledgeF_bis));
	
					Ex_UpdTMG_Mkt(conn,
								  Lr_TMG.getMktval(),
								  Lr_TMG.getMktvalbis(),
								  Lr_TMG.getMktright(),
								  Lr_TMG.getMktrightbis(),
								  Lr_TMG.getMktpledgem(),
								  Lr_TMG.getMktpledgembis(),
								  Lr_TMG.getMktpledgef(),
								  Lr_TMG.getMktpledgefbis(),
								  Lr_TMG.getPostdate(),
								  Lr_TMG.getXchgmkt(),
								  Lr_TMG.getCustacct(),
								  l_custcode);	
				}else{
					// The first holding for a key creates the row with just this holding's values.
					// Later holdings for the same key take the update path.
					Lr_TMG = new JTMGContent();
					Lr_TMG.init(getGlobal());
					Lr_TMG.setPostdate(_pdate);
					Lr_TMG.setXchgmkt(l_xchgmkt);
					Lr_TMG.setCustacct(l_custacct);
					Lr_TMG.setCustcode(l_custcode);
					Lr_TMG.setAccount(l_account);
					Lr_TMG.setMktval(l_mktval);
					Lr_TMG.setMktvalbis(l_mktval_bis);
					Lr_TMG.setMktright(l_mkt_right);
					Lr_TMG.setMktrightbis(l_mkt_right_bis);
					Lr_TMG.setMktpledgem(l_mkt_pledgeM);
					Lr_TMG.setMktpledgembis(l_mkt_pledgeM_bis);
					Lr_TMG.setMktpledgef(l_mkt_pledgeF);
					Lr_TMG.setMktpledgefbis(l_mkt_pledgeF_bis);
					Lr_TMG.insert(conn);				
				}
				rs_tmg.close();
			}
			rs_mkval.close();
			
			// After every holding has been written, the helper groups the month-end dtmg detail,
			// again only on the month-end bank date.
			if ( fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist ) sbtp300_3.groupDTMG(conn);
		}
	}
	
	/**
	 * Must be set before initial for sbtp300_3 to receive it. It is read each time a query is
	 * built.
	 */
	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	}
	
	/**
	 * Same timing as setFromaccount; it sets the upper bound of the account range.
	 */
	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	}	
}
