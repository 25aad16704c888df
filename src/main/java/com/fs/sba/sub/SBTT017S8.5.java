package com.fs.sba.sub;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TMGContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.lib.KN0001;
import com.fs.sba.struct.TMGRecord;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

public class SBTT017S8 extends SBAPostUnit{

	private StockLibrary 	slib 						= new StockLibrary();

	private String G_CALMKTRIGHT09       = null;
	private String G_CashWithDraw        = null;
	private int    G_MonthIntLastDate    = 0;
	private int    G_WITHDRAWBC          = 0;  
	private int    G_CUSTOFEEDNDATE      = 0;
	private int    G_LOANINTDIFFBUAMT    = 0;

	private SBTT017S3 sbtp017_3 = null;
	private SBTT016S2 sbtp016_2 = null;
	private SBTT300S1 sbtp300_1 = null;
	private SBTT300S3 sbtp300_3 = null;
	private KN0001    kn0001 = null;

	java.sql.Date G_compdate   = null;
	BigDecimal    G_compinitrate = null;
	
	public BigDecimal getCompInitialRate(Connection conn) throws Exception
	{
		// The rate is cached per post date, so only the first call for a given date queries the
		// table; a new post date reloads it.
		if(fsutil.eq(G_compdate,getPostdate())) 
		{
			return G_compinitrate;
		}
		else
		{
			// Stays zero when no row exists for the post date; only the first row is read.
			BigDecimal initrate = BigDecimal.ZERO;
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
		// A null account, or no "tmgmap" in DataManager, gives null rather than an error.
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
	
	/**
	 * Each sub-unit gets obtain(this) before its own initial. prepareTCC2 runs only after all of
	 * them are set up.
	 */
	public void initial(Connection conn,PostSystemValue _ps) throws Exception {
		PS       = _ps;
		// Replaces the default library with one bound to the global context.
		slib     = new StockLibrary(getGlobal());
		/*
		 * Start Init Repository 
		 */
		sbtp017_3  = new SBTT017S3(getGlobal()); 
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
		
		// "0" gives 365 and "2" gives 360; any other value counts 366 for years divisible by 4
		// (2024 gives 366, 2023 gives 365).
		if(fsutil.eq(PS.DayInYear,"0")) {
			_result = 365;
		} else if(fsutil.eq(PS.DayInYear,"2")) {
			_result = 360;
		} else {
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
		java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate);
		java.sql.Date lastdate = fsutil.getLastDateOfMonth(_pdate);
		
		int result; 
			
		create_temp_mcbl_table(conn,_pdate); 
			
	    /*IF _pdate  = 月未最後營業日 且 月末計息為內含:
	    *    將當日計息利息併入月未最後營業日的MCBL  **/
		if (fsutil.eq((Date)butil.getBankDate(lastdate,0) , _pdate)
				&& G_MonthIntLastDate == 1) 
		{
			// The build for _pdate runs only when the month-end build returns 0, so a non-zero
			// result leaves _pdate without its own rows.
			result = create_temp_mcbl(conn,lastdate);
			if(result == 0) create_temp_mcbl(conn,_pdate);
				
		}else{
			log("RCC Date ["+_pdate+"]");
			create_temp_mcbl(conn,_pdate);
		}
				
		create_temp_mcsd_table(conn);
		create_temp_jxd_table(conn);
		create_temp_jxr_table(conn);
		create_temp_hmcbl_table(conn);
		create_temp_mcsd(conn,_pdate);
		create_temp_right(conn);
		
		String tabname  = getTableName(conn,"temp_mcsd");
		String right_tabname = getTableName(conn,"temp_right");
	
		KnSQL knsql            = new KnSQL(this);		
		/*
		 * 將temp_right放至temp_mcsd
		 */
		if (G_CALMKTRIGHT09.equals("0")) {
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn); 
		} else {		
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '0' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			
			knsql.clear();
	
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'99', ");
			knsql.append("sum(unit2),sum(unit2*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '1' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			
			knsql.clear();
			
			knsql.append("insert into "+tabname+" "); 
			knsql.append("(s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit3),sum(unit3*s_price) ");
			knsql.append("from "+right_tabname+" ");
			knsql.append("where s_confirmflag = '1' ");
			knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		}
		
		create_temp_jxd(conn);
		create_temp_jxr(conn);
		create_temp_jcbl_table(conn);
		log("=======================================G_LOANINTDIFFBUAMT========================="
				+G_LOANINTDIFFBUAMT);

		// Mode 3 builds loan balances from tloanopt when that table exists, otherwise straight
		// from the month range; the other modes use create_temp_hmcbl alone.
		if(G_LOANINTDIFFBUAMT == 3) 
		{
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
			create_temp_hmcbl_sum(conn,_bdate,_pdate);
		}
		else 
		{
			create_temp_hmcbl(conn, _bdate,_pdate);
		}
		
		// *3.計算待交割款的參數為3時, 申購者才要計算扣款

		if (G_CashWithDraw.equals("3")) 
		{ 
		    create_temp_mcsdtab(conn,_pdate);  ///建待扣款MCSD資料
		         			
		    if (G_WITHDRAWBC == 1) 
		    { 
		        
		         // Both records are reused across rows and refilled with identical values before
		         // each find_BC02 call.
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
		    		// s_inunit is read as a string and parsed, so it must hold a plain decimal
		    		// number.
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
	     
		    // Built whenever cash withdraw is "3", whether or not the BC02 pass ran.
		    create_temp_mcsdbu(conn);
		   		     
		} ///  END IF :  Cashwithdraw
		
		create_temp_jcdm(conn);
		
		java.sql.Date _pdate2                = null;
		Date _bdate2                         = null;
		int _totaldate                       = 0; 
		    
		// A positive offset moves the fee window back: it starts on the first day of the month of
		// the shifted date. _totaldate is the bank days from that start to _pdate plus one,
		// counting both ends.
		if(G_CUSTOFEEDNDATE > 0) {
			_pdate2   = fsutil.minus(_pdate,G_CUSTOFEEDNDATE); 
			_bdate2   = fsutil.getFirstDateOfMonth(_pdate2);
			_totaldate = butil.getBankDay(_pdate,_bdate2, false) + 1;
			log("Begin Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
			create_temp_tsbo(conn,new java.sql.Date(_bdate2.getTime()),_pdate2,_totaldate);
			log("END Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
		} else {
			log("Begin Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
			// Without an offset, _totaldate stays 0 and is passed as 0 to both TSBO and TSA.
			create_temp_tsbo(conn,_bdate,_pdate,_totaldate);
			log("END Create TSBO TEMP "+BeanUtility.getCurrentTimestamp());
		}
		
		log("Begin Create TSA TEMP "+BeanUtility.getCurrentTimestamp());
		// TSA always covers the current month range, but it takes the day count from the offset
		// window when one was set.
		create_temp_tsa(conn,_bdate,_pdate,new BigDecimal(_totaldate));
		log("END Create TSATEMP "+BeanUtility.getCurrentTimestamp());
		
		// The return value is ignored; this call fills the rate cache for the post date.
		getCompInitialRate(conn);
		prepareLOANINT(conn);
		prepareHCO(conn,this.getPostdate(),this.getFromaccount(),this.getToaccount());
	}
	
	@Override
	public void optimize(Connection conn,Connection refconn, 
			Map transientVar, String userid, String userbranch) throws Exception
	{
		// This unit's temp tables are built before the sub-units run their own optimize, in the
		// order they were initialised.
		this.optimization(conn, refconn, getPostdate()); 
		sbtp017_3.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp016_2.optimize(conn,refconn,transientVar,userid,userbranch);
		kn0001.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp300_1.optimize(conn,refconn,transientVar,userid,userbranch);
		sbtp300_3.optimize(conn,refconn,transientVar,userid,userbranch);
	}
	
}
