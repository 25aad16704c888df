/*
 * Creates commission-package rows in tacr for the post date (`getPostdate()`, defaulted to
 * `PS.KNDATE` in `post`) and logs each insert to ltacr. `post` runs two passes in a fixed order.
 * The first pass inserts a tacr row for each account opened on that date that has none. The second
 * pass applies pending tcpc package changes effective that date: it updates the account config,
 * then either inserts tacr and stamps the tcpc row as posted, or overwrites the package type of
 * the existing tacr row. Because the first pass runs first, an account opened that day with a
 * pending tcpc row gets its tacr row inserted, then updated.
 */
package com.fs.sba.post;

import com.fs.bean.EntityData;
import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.LTACRContent;
import com.fs.dev.smart.db.TACRContent;
import com.fs.dev.smart.db.TCPCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.ConfigLibrary;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Enumeration;

public class SBFP220 extends SBAPost
{ // [PROGRAM_DEF]
   /**
    * The program name set here is also what `insertLogTACR` writes as the log program name through
    * `getProgram()`.
    */
   public SBFP220()
   {
      super("SBFP220");
      setSection("SBAV"); //configuration section of class (for library container)
      setCenterSection("REFERENCE");
      setGlobalSection(null);  //use in library container
      setProgram("SBFP220"); //used for logging
   } // END [PROGRAM_DEF]
   
   /**
    * Runs only when given arguments; with none it prints usage. Errors go to stderr and the
    * process exits with status 1.
    */
   public static void main(String args[])
   {
      try
      {
         if(args.length > 0)
         {
            SBFP220 poster = new SBFP220();
            poster.setConnectionPool(false);
            poster.mainpost(args); //post data base on arguments and info in container
         }
         else
         {
            usage();
         }
      }
      catch(SQLException _ex)
      {
         // An SQLException also prints its vendor error code; any other throwable prints only its
         // stack trace.
         _ex.printStackTrace(System.err);
         System.err.println("ERROR CODE : "+_ex.getErrorCode());
         System.exit(1);
      }
      catch(Throwable _thr)
      {
         _thr.printStackTrace(System.err);
         System.exit(1);
      }
      // Reached after a normal run and after printing usage, so both end with status 0.
      System.exit(0);
   }
   public static void usage()
   {
      usage(SBFP220.class);
      usageInfo();
   }
   
   /**
    * Selects account, customer account and customer code from vtacc for accounts whose open date
    * equals `_postdate`; the rows come back as children of the result and are read through
    * `childs()`.
    */
   private ExecuteData collectAccountToday(Connection conn,Date _postdate)throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      ExecuteData edata = new ExecuteData();
      edata.setRelatable( this );
      edata.init(getGlobal());
      knsql.append(" Select a.v_account,a.v_custacct,a.v_custcode "); 
      knsql.append("  From vtacc a ");
      knsql.append(" Where a.v_opendate = ?v_opendate ");         
      knsql.setParameter("v_opendate",_postdate);                                        
      edata.setKnSQL(knsql);
      edata.collect(conn);
      return edata;
   }
   
   /**
    * Selects tcpc rows effective on the post date whose `s_postdate` is still null; rows stamped
    * by `updateTCPC` are skipped when the post is rerun for the same date.
    */
   private ExecuteData collectTCPC(Connection conn) throws Exception
   {
      KnSQL knsql = new KnSQL(this);
      ExecuteData edata = new ExecuteData();
      edata.setRelatable( this );
      edata.init(getGlobal());
      
      knsql.append(" Select * ");
      knsql.append("  from tcpc ");  
      knsql.append(" where s_effdate = ?s_effdate "); 
      knsql.append("   and s_postdate is null "); 
      knsql.setParameter("s_effdate",getPostdate());                                               
   
      edata.setKnSQL(knsql);
      edata.collect(conn);
      return edata;
   }
   
   /**
    * Builds a tacr row from the tcpc row's account, customer fields and package type, effective on
    * the post date with the same fixed market, method, service type, product and end date as the
    * first pass, then writes an ltacr log row with action "A" and old flag "0"; only the tacr
    * insert count is returned.
    */
   private int insertTACR(Connection conn,TCPCContent tcpc)throws Exception
   {
      TACRContent tacrcontent = new TACRContent();
      tacrcontent.init(getGlobal());
      
      tacrcontent.setAccount(tcpc.getString("s_account"));
      tacrcontent.setEffdate(getPostdate());
      tacrcontent.setCustacct(tcpc.getString("s_custacct"));
      tacrcontent.setCustcode(tcpc.getString("s_custcode"));
      tacrcontent.setXchgmkt("1");
      tacrcontent.setCalcommmethod("M");
      tacrcontent.setPackagetype(tcpc.getString("s_packagetype"));
      
      //Note : Fix value
      tacrcontent.setServicetype("X");
      tacrcontent.setEnddate(PS.KNDATE);
      tacrcontent.setProduct("EQ");
      
      int rows = tacrcontent.insert(conn);
      
      //INSERT LOG 
      int logseqno = dblib.getMaxLogseqno(conn, "ltacr");
      insertLogTACR(conn,tacrcontent,"A",logseqno,"0");
      
      return rows;
   }
	
	/**
	 * First pass: for each vtacc account opened on the post date, looks up tacr by account and
	 * post date and inserts a row only when none exists, taking the package type from the
	 * account's configuration; returns the number of tacr rows inserted.
	 */
	private int postInsertAndUpdateTACR(Connection conn,Connection refconn) throws Exception{
		int rowinsert = 0;
		int logseqno = 0;
		TACRContent tacrcontent = new TACRContent();
		String msg = "...Start Update and Insert TACR  at '"+BeanUtility.getCurrentTimestamp()+"'...";
			Trace.debug(this,msg);
			log(msg);
		AccountLibrary alib = new AccountLibrary(getGlobal());
		EntityData eAccount = collectAccountToday(conn,getPostdate());
		if(eAccount!=null){
		  ExecuteData arow = null;	
		  Enumeration it = eAccount.childs();
	      while(it!=null && it.hasMoreElements()){
	      	arow = (ExecuteData)it.nextElement();
	      	Trace.debug(">>>arow =="+arow);
	      	AccountContent rowAccount = new AccountContent();
	      	rowAccount.retain(arow,false);
				//Check TACR if not exist then create new value for record
				EntityData tacr = retrieveTACR(conn,rowAccount.getAccount(),getPostdate());
			   Trace.debug("account - "+tacr.getString("s_account"));
			   // An existing tacr row is left as it is, so rerunning for the same date inserts
			   // nothing new here.
			   if(tacr.isEmpty()){
			   	    Trace.debug("\ttacr.isEmpty()");
				      //Case Insert Record 
				      tacrcontent.setAccount(rowAccount.getAccount());
				      tacrcontent.setCustacct(rowAccount.getCustacct());
				      tacrcontent.setCustcode(rowAccount.getCustcode());
				      tacrcontent.setEffdate(getPostdate());
				      tacrcontent.setXchgmkt("1");
				      tacrcontent.setCalcommmethod("M");
				      // Package type is the account's TRADE/COMMISSIONPACKAGE config value for
				      // market "1" as of the post date, matching the key the second pass updates.
				      String packagetype = alib.getAccConfigString(conn,tacrcontent.getAccount(),tacrcontent.getXchgmkt(),"TRADE","COMMISSIONPACKAGE",getPostdate());
				      tacrcontent.setPackagetype(packagetype);
				      
				      //Note : Fix value
				      tacrcontent.setServicetype("X");
				      tacrcontent.setEnddate(PS.KNDATE);
				      tacrcontent.setProduct("EQ");
				      
				      rowinsert += tacrcontent.insert(conn);
				      
				      //INSERT LOG 
				      logseqno = dblib.getMaxLogseqno(conn, "ltacr");
				      insertLogTACR(conn,tacrcontent,"A",logseqno,"0");
				      Trace.debug("----->End postInsertAndUpdateTACR");
			   }
	        }
		}
		msg = "Stop Update and Insert TACR  at '"+BeanUtility.getCurrentTimestamp()+"'...";
		Trace.debug(this,msg);
		log(msg);
		return rowinsert;
	}
	
	/**
	 * Second pass: for each pending tcpc row, writes its package type into the account config and
	 * then inserts or updates tacr; returns only the tacr insert count.
	 */
	private int postInsertTACRAndUpdadeTCPC(Connection conn)throws Exception
   {
		int rowinsert = 0;
		int rowupdtcas2 = 0;
		int rowupdtacr  = 0;
		int rowupdtcpc = 0;
		String msg;
		msg = "Start Update TCPC and Insert TACR  at '"+BeanUtility.getCurrentTimestamp()+"'...";
		Trace.debug(this,msg);
		log(msg);
		EntityData etcpc = collectTCPC(conn);
		ConfigLibrary conflib = new ConfigLibrary(getGlobal());
		if(!etcpc.isEmpty()){
			 Enumeration it = etcpc.childs();
		      while(it!=null && it.hasMoreElements()){
		      	ExecuteData arow = (ExecuteData)it.nextElement();
		      	TCPCContent tcpc = new TCPCContent();
	  				tcpc.init(getGlobal());
	  				tcpc.retain(arow,false);
	  				//1.update T_ACCCONFIG(Account Config)
	  				rowupdtcas2 += conflib.updateTAccConfig(conn,tcpc.getAccount(), "1", "TRADE", "COMMISSIONPACKAGE",tcpc.getPackagetype(),PS.KNDATE);
	  				//2.update TACR or insert TACR
	  				//Check Old TACR
	  				EntityData old_tacr = retrieveTACR(conn,tcpc.getAccount(),tcpc.getEffdate());
	  				// With no tacr row for the account and effective date, the code inserts one
	  				// and stamps this tcpc row as posted. With a row present, for example one the
	  				// first pass just created for a new account, it only replaces that row's
	  				// package type.
	  				if(old_tacr==null||old_tacr.isEmpty()){
	  					rowinsert += insertTACR(conn,tcpc);
	  					//3.update TCPC
	  			    	rowupdtcpc += updateTCPC(conn, tcpc.getDate("s_effdate"), tcpc.getString("s_account"));
		  			}else{
		  				rowupdtacr += updateTACR(conn,tcpc);
		  			}
		      }
		}
   	return rowinsert;
	}

   /**
    * Callers test the result with `isEmpty()` to choose between insert and update; the row count
    * is only traced.
    */
   private ExecuteData retrieveTACR(Connection conn,String _acct,Date _effdate ) throws Exception{
		KnSQL knsql = new KnSQL(this);
		ExecuteData edata = new ExecuteData();
		edata.setRelatable( this );
		edata.init(getGlobal());
		knsql.append(" Select * ");
		knsql.append("  from tacr ");  
		knsql.append(" Where s_account = ?s_account ");
		knsql.append("   and s_effdate = ?s_effdate "); 
		knsql.setParameter("s_account",_acct);
		knsql.setParameter("s_effdate",_effdate);
		edata.setKnSQL(knsql);
		int rows = edata.retrieve(conn);
		Trace.debug("retrieveTACR --"+(rows)+" rows");
		return edata;
	}

	/**
	 * Changes only the package type of the tacr row keyed by account and post date; the post date
	 * equals the tcpc effective date, because `collectTCPC` filters on it.
	 */
	private int updateTACR(Connection conn,TCPCContent tcpc)throws Exception{
		KnSQL knsql = new KnSQL(this);
		knsql.append("Update tacr set s_packagetype = ?s_packagetype ");
		knsql.append(" where s_account = ?s_account ");  
		knsql.append("   and s_effdate = ?s_effdate ");
		knsql.setParameter("s_packagetype",tcpc.getPackagetype());
		knsql.setParameter("s_account",tcpc.getAccount());
		knsql.setParameter("s_effdate",getPostdate());
		return knsql.executeUpdate(conn);
	}
	
	/**
	 * Stamps `s_postdate` with `PS.KNDATE` on the account's tcpc row for `_date`, only while it is
	 * still null, so `collectTCPC` no longer returns it.
	 */
	private int updateTCPC(Connection conn, Date _date, String _acct)throws Exception{
	   KnSQL knsql = new KnSQL(this);
	   knsql.append("Update tcpc set s_postdate = '"+PS.KNDATE+"' ");
	   knsql.append(" where s_effdate  = ?s_effdate "); 
	   knsql.append("   and s_postdate  is null ");
	   knsql.append("   and s_account  = ?s_account  ");
	   knsql.setParameter("s_effdate",_date);
	   knsql.setParameter("s_account",_acct);
	   return knsql.executeUpdate(conn);
   }
   /**
    * Appends this class's revision line to the base class's version text.
    */
   @Override
   public String fetchVersion()
   {
      return super.fetchVersion() +
             SBFP220.class+"=$Revision: 1.1 $\n";
   }      
   public String getInformation()
   {
      return "Post of SBFP220";
   }
   
   /**
    * Copies the tacr row's fields into a new ltacr row through `retain`, then adds the user,
    * branch, timestamp, program, edit date, action, sequence and old-flag audit columns before
    * inserting it.
    */
   public void insertLogTACR(Connection conn,TACRContent tacr_rec,String _logaction,int _logseqno,String _logoldflag)throws Exception
   {
			LTACRContent ltacr_rec = new LTACRContent();
		  ltacr_rec.init(getGlobal());
      ltacr_rec.retain(tacr_rec);
      
      ltacr_rec.setLoguserid(getUserid());
      ltacr_rec.setLoguserbranch(getUserbranch());
      ltacr_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ltacr_rec.setLogprogname(getProgram());
      ltacr_rec.setLogeditdate(PS.KNDATE);
      ltacr_rec.setLogaction(_logaction);
      ltacr_rec.setLogseqno(_logseqno);
      ltacr_rec.setLogoldflag(_logoldflag);
      
      //Non-Keyed Column
      ltacr_rec.setEnddate(tacr_rec.getEnddate());
      ltacr_rec.setProduct(tacr_rec.getProduct());
      ltacr_rec.insert(conn);
   }
   
   
   /**
    * Defaults the post date to `PS.KNDATE` when none was given, then runs the two passes in order;
    * the result is the total of tacr rows inserted by both.
    */
   public int post(Connection conn,Connection refconn,String userid,String userbranch)throws Exception 
   {
		int rowinsert = 0;
		if(getPostdate()==null){
			setPostdate(PS.KNDATE);
		}
		//---To insert tacr & tcpc
		rowinsert	= rowinsert + postInsertAndUpdateTACR(conn,refconn);
		rowinsert	= rowinsert + postInsertTACRAndUpdadeTCPC(conn);
		return rowinsert;
   }
 
}
