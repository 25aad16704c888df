package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.TMGContent;
import com.fs.sba.lib.KN0001;
import com.fs.sba.struct.CBTMG;
import com.fs.sba.struct.CBTMGRecord;
import com.fs.sba.struct.CallForce;
import com.fs.sba.struct.TMGRecord;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and fills temporary tables for the posting run, and updates
 * the TMG and call/force records.
 */
public class SBTT017S8 extends SBAPostUnit {

	/**
	 * return the TVRs effective on or before the given date, latest first
	 */
	private ResultSet selectTVR(Connection conn,java.sql.Date _pdate) throws Exception{
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("select s_effdate, s_vatrate from tvr ");
	  knsql.append("where s_effdate <= ?effdate ");	
	  // Latest first, so the first row is the rate in effect on _pdate. No row means no rate was
	  // effective by then.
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
		// A null rec is ignored and returned as is.
		if (rec!=null){
			// The map is created on first use and shared through DataManager under "cbtmgmap".
			Map<String,CBTMGRecord> cbtmgmap = (Map<String,CBTMGRecord>)DataManager.get("cbtmgmap");
			if (cbtmgmap == null){
		  	cbtmgmap = new HashMap<String,CBTMGRecord>();
		  	DataManager.put("cbtmgmap",cbtmgmap);
			}
			// A second CBTMG for the same account replaces the earlier record.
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
			// Keyed by account, so a later TMGContent for the same account replaces the earlier
			// record.
			tmgmap.put(rec.getAccount(),new com.fs.sba.struct.TMGRecord(rec.getAccount(),rec));			
		}
		return rec;
	}
	
	
	/**
	 * select hmcbl joined with temp_jcbl and insert the summed buyamt into temporary table temp_hmcbl
	 */
	public void create_temp_hmcbl_sum(Connection conn,java.sql.Date _bdate,java.sql.Date _pdate)throws Exception{
		// Fills temp_hmcbl from hmcbl. temp_jcbl must already be filled for the date range, or
		// every buyamt comes out null. Rows are inserted in postdate order within each account.
		String tabname = this.getTableName(conn,"temp_hmcbl");
		String jcbl_tabname = this.getTableName(conn,"temp_jcbl");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select a.s_account,s_postdate,s_margbalance ,sum (s_buyamt) buyamt ");
		// The Informix "outer" keeps every hmcbl row even when temp_jcbl has no buy on that
		// account, due date and market. sum(s_buyamt) is then null for that row, not 0.
		knsql.append("from hmcbl a, outer "+jcbl_tabname+" b ");
		knsql.append("where s_custacct = '6' ");
		knsql.append("and s_postdate >= ?bdate and s_postdate <= ?pdate ");
		knsql.append("and a.s_account = b.s_account ");
		knsql.append("and a.s_postdate = b.s_duedate "); 
		knsql.append("and a.s_xchgmkt  = b.s_xchgmkt ");
		// Grouping is by select position: account, postdate and margin balance. Buys on different
		// markets for the same day therefore add into one amount.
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
		knsql.append("select a.s_account,s_duedate, s_buyamt ,s_xchgmkt ");
		knsql.append("from "+jcbl1_tabname+" a,"+opt_tabname+" b ");
		knsql.append("where  a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T1'  ");
		// UNION, not UNION ALL, so a row equal in all four columns to another is kept only once.
		knsql.append("union ");
		// T2 accounts get each buy twice: once moved to the next bank day and once on its own due
		// date. T1 accounts keep only the original due date.
		knsql.append("select a.s_account,kd_bankdate(s_duedate,+1) duedate,  s_buyamt ,s_xchgmkt ");
		knsql.append("from "+jcbl1_tabname+" a,"+opt_tabname+" b ");
		knsql.append("where a.s_account = b.s_account ");	
		knsql.append("and b.s_optiontype = 'T2' ");
		knsql.append("union ");
		knsql.append("select a.s_account, s_duedate,  s_buyamt ,s_xchgmkt ");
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
	  // s_remainamt only filters rows here and is not copied into the temp table.
	  knsql.append(" and (s_remainamt > 0 or s_dueremainamt > 0 or s_chqpassremainamt > 0) ");
	  knsql.executeUpdate(conn);
	  
	  // Only SQL Server gets an index here, because it is the only database where the table is
	  // created at run time.
	  if (KN0001.isSQLSERVER(conn)){
	  knsql.clear();
    knsql.append("create index temp_jcdm_idx1 on "+tablename+" ");
    knsql.append("(s_custacct,s_custcode,s_account,s_xchgmkt,");
    knsql.append("s_subtype,s_duedate,s_transtype1,s_transtype2) ");
    knsql.executeUpdate(conn);		  
	  }  
	  
    // After this and the next update, the two remaining amounts are never null in the temp table.
    // Later sums and comparisons can then treat a missing value as 0.
    knsql.clear();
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
		String tabname = this.getTableName(conn,"temp_jxd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into "+tabname+" ");
		knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,s_xdate ");
		knsql.append("from jxd a, tmst b, tst c ");
		// Only xd rows without a post-confirm date are taken. distinct removes the duplicates that
		// the join through tst and tmst can produce.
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
		// On SQL Server the table is created for this run, and the name returned by create()
		// replaces the default. Other databases reuse an existing table, which is only emptied.
		// java.sql.Types 12 is VARCHAR and 91 is DATE.
		if (sqlserver){
      TemporaryTable t = this.createTemporaryTable("temp_jxd");
      t.addSchema("s_xchgmkt",12,1);
      t.addSchema("s_sharecode",12,30);
      t.addSchema("s_xdate",91);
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
		// Only round-up flag '2' rows with no odd reference type and a positive odd unit and pay
		// rate are taken.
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
	  String tablename = this.getTableName(conn,"temp_jxr");
	  boolean sqlserver = KN0001.isSQLSERVER(conn);
	  // The same pattern as temp_jxd: create on SQL Server, empty elsewhere.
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
	  // Two sources, chosen by whether _pdate equals PS.KNDATE. Other dates rebuild holdings from
	  // the mcsd in and out movements that are real by _pdate and not yet matured. PS.KNDATE reads
	  // the net balance straight from mcsm.
	  if (_pdate.compareTo(PS.KNDATE)!=0){
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose s_purpose, ");
	  	knsql.append("sum(s_inunit) s_unit,sum(s_inamtmake) s_amtmake ");
	  	knsql.append("from mcsd ");
	  	knsql.append("where s_inrealdate <= ?pdate ");
	  	knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
	  	knsql.append("and s_custacct = '6' ");
	  	knsql.append("and s_intype is not null ");
	  	knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose "); 
	  	// UNION ALL keeps an in group and an out group that share the same key. Out units are
	  	// negated, so a later sum per key nets them, e.g. 1000 in and 300 out give 700.
	  	knsql.append("union all ");
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose s_purpose, ");
	  	knsql.append(" (-1)*sum(s_outunit) unit,sum(s_outamt) amtmake ");
	  	knsql.append(" from mcsd ");
	  	knsql.append(" where s_outrealdate <= ?pdate ");
	  	knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
	  	knsql.append("and s_custacct = '6' ");
	  	knsql.append("and s_outtype is not null ");
	  	knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose ");
	  	knsql.setParameter("pdate",_pdate);
	  }else{
	  	knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,  ");
	  	knsql.append("s_purpose,(s_positiveunit-s_negativeunit) s_unit, s_fifoamt s_amtmake ");
	  	knsql.append("from mcsm  ");
	  	// Only holdings with more positive than negative units are copied, so the stored s_unit is
	  	// always greater than 0.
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
		// The four key columns take their types from mcsd. Only the purpose, unit and amount
		// columns are declared here, with unit and amount as DECIMAL(22,4).
		if (sqlserver){
		  TemporaryTable t = this.createTemporaryTable("temp_mcsd");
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
	  // The table is created or emptied first. temp_mcsdtab must already hold the rows added
	  // through executeInsertTempMCSDTAB, or the summary stays empty.
	  String tabname = this.create_temp_mcsdbu_table(conn);
	  String tabname1 = this.getTableName(conn,"temp_mcsdtab");
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("insert into "+tabname+" ");
	  knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
	  knsql.append("from "+tabname1+" ");
	  knsql.append("group by 1,2,3 ");
	  knsql.executeUpdate(conn);
	  
	  // This index is created on every database, not only on SQL Server.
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
		// Any existing CallForce for this account is replaced. _callmarg is stored as s_callsmv.
		CallForce cf = new CallForce();
		cf.s_account = _account;
		cf.s_calllmv = _callmv;
		cf.s_callsmv = _callmarg;
		cf.s_forcelmv = _forcelmv;
		cf.s_forcesmv = _forcesmv;
		cfmap.put(cf.s_account,cf);
	}	
	
	
	/**
	 * insert a row into temporary table temp_mcsdtab
	 */
	public void executeInsertTempMCSDTAB(Connection conn,String _custacct,
		String _custcode,String _sharecode,BigDecimal _unit) throws Exception{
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
	  // These setters replace the current AR/AP values instead of adding to them, unlike the
	  // collateral updates below.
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
		Map<String,CallForce> cfmap = (Map<String,CallForce>)DataManager.get("callforce");
		// This only changes an existing record. If the map or the account is missing, nothing is
		// added and no error is raised.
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
		// Every TMGContent of the account gets the same block loan. An unknown account is skipped.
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
		  // Adds to the current value, e.g. 100 stored plus 25 gives 125. When nothing is stored,
		  // _collateral is used alone. _collateral must not be null once a value exists.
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
			value = (tmg.getCollateral2()==null)?_collateral:_collateral.add(tmg.getCollateral2());
			tmg.setCollateral2(value);
		
			// Pnused adds up the same way, e.g. 40 stored plus 10 gives 50. _pnused must not be
			// null once a value exists.
			value = (tmg.getPnused()==null)?_pnused:_pnused.add(tmg.getPnused());
			tmg.setPnused(value);

		}			
	}	
	
  @Override
  public String fetchVersion() {
    StringBuilder sb = new StringBuilder();
    // The parent's version text comes first, then this class's revision line.
    sb.append(super.fetchVersion());
    sb.append(SBTT017S8.class).append("=$Revision: FS-20131218-103040 $\n");
    return sb.toString();
  }
  

}
