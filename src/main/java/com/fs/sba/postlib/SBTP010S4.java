/*
 * Builds summed rows from the jtrc table for one exchange market and inserts them through
 * JTRContent. initial must run first, because it creates the two helper units and hands them this
 * unit's context. mainGenTradeRefer then has SBTP010S5 run three grouping steps. It reads jtrc
 * sorted by group, order and order sequence, and gets per-row duty from SBTP010S1. Rows sharing
 * that key are summed into one kept record, which is inserted when the key changes and once more
 * after the loop. Finally SBTP010S5 generates the real references.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JTRCContent;
import com.fs.dev.smart.db.JTRContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * @File name : SBTP010S4.java
 */

public class SBTP010S4 extends SBAPostUnit {

	//-- Component --
	private StockLibrary stlib = new StockLibrary();
	//-- Working Field --
	private SharecodeContent share = null;
	/**
	 * Both helpers stay null until initial runs, so mainGenTradeRefer cannot be called before it.
	 */
	private SBTP010S1 sbtp010_1 = null;
	private SBTP010S5 sbtp010_5 = null;

	public SBTP010S4() {
		this(null);
	}
	public SBTP010S4(GlobalBean global) {
		super("SBTP010S4");
		setGlobalBean(global);
	}
	/**
	 * Returns every jtrc row for the market, filtered to the user's branch only when postflag is
	 * "0". The sort order is what lets mainGenTradeRefer find group boundaries by comparing each
	 * row with a single kept record. The caller must close the ResultSet.
	 */
	private ResultSet C_SelGenSum(Connection conn,
								  String _xchgmkt) 
	throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
				knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.append(" order by s_groupno,s_orderno,s_orderseqno ");
	
		knsql.setParameter("s_xchgmkt", _xchgmkt);
		
			return knsql.executeQuery(conn);
	}
	/**
	 * Codes -1 and -2 are logged and abort the run, and any other value passes. mainGenTradeRefer
	 * passes the customer duty value here as the code, so a duty of exactly -1 or -2 stops
	 * processing.
	 */
	private void check_error_point2(BigDecimal _fn_returncode,
								    JTRCContent _jtr) 
	throws Exception {        
		if (fsutil.eq(_fn_returncode, BigDecimal.ONE.negate())) { 
			dumpLog("Error Customer ["+_jtr.getAccount()+"] vat flag"+ 
			  " not found in TCUSTCONFIG.");
			abort();
		} else if (fsutil.eq(_fn_returncode,new BigDecimal(-2))) { // not found share code
			dumpLog("Error Sharecode ["+_jtr.getSharecode()+"] not found in TST.");
			abort();
		}                 
	}
	private void prepareTCC2(Connection conn) {
	}
	@Override
	public String fetchVersion() {
		return super.fetchVersion()+
			SBTP010S4.class+"=$Revision: FS-20131218-103040 $\n";
	}
	/**
	 * Each helper copies this unit's state through obtain and gets the same program name, post
	 * flag, user and branch. It is then initialized on the same connection and PostSystemValue.
	 */
	public void initial(Connection conn, 
		                PostSystemValue _ps) 
	throws Exception {					 
		PS = _ps;
		
		stlib = new StockLibrary(getGlobal());		              
		                                 
		sbtp010_1 = new SBTP010S1(getGlobal());   
		sbtp010_1.obtain(this);              
		sbtp010_1.setProgname(getProgname());
		sbtp010_1.setPostflag(getPostflag());
		sbtp010_1.setUserid(getUserid());   
		sbtp010_1.setUserbranch(getUserbranch());
		sbtp010_1.initial(conn,_ps);
		
		sbtp010_5 = new SBTP010S5(getGlobal());
		sbtp010_5.obtain(this);              
		sbtp010_5.setProgname(getProgname());
		sbtp010_5.setPostflag(getPostflag());
		sbtp010_5.setUserid(getUserid());   
		sbtp010_5.setUserbranch(getUserbranch());
		sbtp010_5.initial(conn,_ps);

        prepareTCC2(conn);
	}
	public void mainGenTradeRefer(Connection conn, 
		                      	  String _xchgmkt,                 
		                      	  String _preconfirm) 
	throws Exception {		                      
		
		JTRCContent Lr_JTRC = new JTRCContent();
		Lr_JTRC.init(getGlobal());
		JTRContent  Lr_JTR = new JTRContent();
		Lr_JTR.init(getGlobal());
		
		JTRContent Keep_JTR = new JTRContent();
		Keep_JTR.init(getGlobal());
		Keep_JTR.setCustacct("x");
		Keep_JTR.setCustcode("x");
		Keep_JTR.setAccount("x");
		Keep_JTR.setSharecode("x");
		Keep_JTR.setOrderno(-1);
		Keep_JTR.setOrderseqno(-1);
		Keep_JTR.setPrice(BigDecimal.ZERO);

		BigDecimal Sumunit = BigDecimal.ZERO;
		BigDecimal Sumduty = BigDecimal.ZERO;
		BigDecimal Sumdutybroker = BigDecimal.ZERO;
		BigDecimal Sumcost = BigDecimal.ZERO;
		
		BigDecimal mul = BigDecimal.ZERO;
		
		BigDecimal _amt = BigDecimal.ZERO;
		String minrefno = null;
		
		// gen group no, step 1
		dumpLog("Start GenGroupno1 ["+BeanUtility.getCurrentTimestamp()+"]");
		// The three steps run in this order and finish before jtrc is read, whose query sorts by
		// s_groupno.
		sbtp010_5.genGroupNo1(conn, _xchgmkt);
		
		// gen group no, step 2
		dumpLog("Start GenGroupno2 ["+BeanUtility.getCurrentTimestamp()+"]");
		sbtp010_5.genGroupNo2(conn, _xchgmkt);		

		// gen group no, step 3
		dumpLog("Start GenGroupno3 ["+BeanUtility.getCurrentTimestamp()+"]");
		sbtp010_5.genGroupNo3(conn, _xchgmkt);
		

		HashMap 	_tcustconf = new HashMap();
		
		// A sentinel group of -999999, with order and sequence of -1, makes the first fetched row
		// count as a break unless it matches all three. Because Sumunit is still zero at that
		// point, the placeholder record is never inserted.
		Keep_JTR.setGroupno(new BigDecimal(-999999));
		
		// == Loop for JTRC ==
		
		ResultSet rs_jtr = C_SelGenSum(conn, _xchgmkt);
		try {
		while (rs_jtr.next()) {
			
			// Each row is loaded, then compared with Keep_JTR on group, order number and order
			// sequence. Any difference flushes the previous group.
			Lr_JTRC.fetchResult(rs_jtr);
			
			// check break.
			if (!fsutil.eq(Keep_JTR.getGroupno(), Lr_JTRC.getGroupno()) ||
				Keep_JTR.getOrderno() != Lr_JTRC.getOrderno() ||
				Keep_JTR.getOrderseqno() != Lr_JTRC.getOrderseqno()) {
			
				// insert old record.
				if (!fsutil.eq(Sumunit, BigDecimal.ZERO)) {
					
					// A group whose units sum to zero is dropped rather than inserted.
					Keep_JTR.setUnit(Sumunit);
					Keep_JTR.setDutycust(Sumduty);
					Keep_JTR.setDutybroker(Sumdutybroker);

					share = stlib.getSharecodeInfo(conn,
						     		               Keep_JTR.getSharecode());
					// On board "U" the price becomes total cost divided by units times multiplier:
					// cost 1000, units 100 and multiplier 1 give 10. Other boards keep the price
					// fetched with the group's first row.
					if (fsutil.eq(share.getBoard(), "U")) {
					    //get multiplier.
					    mul = stlib.getMultiplier(conn,Keep_JTR.getSharecode());
					    if (mul == null) {
							dumpLog("Not found Multiplier for ["+Keep_JTR.getSharecode()+
							        "] Press check table TNST.");
							abort();
					    }
					    else {
							Keep_JTR.setPrice((Sumcost.divide((Sumunit.multiply(mul))))); 
						}	   
				    }	
					Keep_JTR.insert(conn);
					
					minrefno = null; // reset
				}	
				
				// create new.
				Keep_JTR.init(getGlobal());
				
				// initial value
				Keep_JTR.fetchResult(rs_jtr);
				
				// Totals reset after Keep_JTR is refilled from the current row, so the new group's
				// sums start with this row, added below.
				Sumunit = BigDecimal.ZERO;
				Sumduty = BigDecimal.ZERO;
				Sumdutybroker = BigDecimal.ZERO;
				Sumcost = BigDecimal.ZERO;
			}
			
			// find min refno
			if (minrefno == null) {
				minrefno = Keep_JTR.getRefno();
			}
			else if (Integer.parseInt(minrefno) > Integer.parseInt(Keep_JTR.getRefno())) {
				minrefno = Keep_JTR.getRefno();
			}
			
			// cal. duty.
			_amt = Lr_JTRC.getPrice().
				   multiply((Lr_JTRC.getUnit().
				   multiply(Lr_JTRC.getMultiplier())));		
			// The amount is price times unit times multiplier, for example 5 × 200 × 1 = 1000. Of
			// the returned map, result1 fills the customer duty and result2 the broker duty, and a
			// missing value is treated as zero.
			_tcustconf = sbtp010_1.cal_duty(conn,
						   		            Lr_JTRC.getReftype(),
						     		        Lr_JTRC.getSharecode(),
						     		        Lr_JTRC.getCustcode(),
						     		        _amt,
						     		        Lr_JTRC.getUnit(),						     		        
						     		        "1");
			Lr_JTRC.setDutycust((BigDecimal)_tcustconf.get("result1")); 
			if (Lr_JTRC.getDutycust() == null) {
				Lr_JTRC.setDutycust(BigDecimal.ZERO);
			}
			Lr_JTRC.setDutybroker((BigDecimal)_tcustconf.get("result2")); 
			if (Lr_JTRC.getDutybroker() == null) {
				Lr_JTRC.setDutybroker(BigDecimal.ZERO);
			}
			
			// The check runs after the null-to-zero defaults, so a missing duty never aborts.
			check_error_point2(Lr_JTRC.getDutycust(), Lr_JTRC);  
			
			// calculate summary by group.
			
			Sumunit = Sumunit.add(Lr_JTRC.getUnit());
			// Sumcost adds the same product used for _amt, so it totals each row's amount over the
			// group.
			Sumduty = Sumduty.add(Lr_JTRC.getDutycust());
			Sumdutybroker = Sumdutybroker.add(Lr_JTRC.getDutybroker());
			Sumcost = Sumcost.add(Lr_JTRC.getPrice().
				                  multiply((Lr_JTRC.getUnit().
				                  multiply(Lr_JTRC.getMultiplier()))));
		}
		} finally {
			// Closing happens in finally, so the cursor is released even when abort or a duty
			// calculation throws.
			rs_jtr.close();
		}
		
		// insert remaining info 
		if (!fsutil.eq(Sumunit, BigDecimal.ZERO)) {
				
				// Flushes the last group, which the loop never reaches because no later row
				// triggers its break. The same zero-unit and board "U" rules apply.
				Keep_JTR.setUnit(Sumunit);
				Keep_JTR.setDutycust(Sumduty);
				Keep_JTR.setDutybroker(Sumdutybroker);
                
                share = stlib.getSharecodeInfo(conn,
					     		               Keep_JTR.getSharecode());
				if (fsutil.eq(share.getBoard(), "U")) {
				    //get multiplier.
				    mul = stlib.getMultiplier(conn,Keep_JTR.getSharecode());
				    if (mul == null) {
						dumpLog("Not found Multiplier for ["+Keep_JTR.getSharecode()+
						        "] Press check table TNST.");
						abort();
				    }
				    else {
						Keep_JTR.setPrice((Sumcost.divide((Sumunit.multiply(mul))))); 
					}	   
			    }	
				Keep_JTR.insert(conn);
				
				minrefno = null; // reset
		}
        
        // generate real.
        dumpLog("Start GenReal Refer ["+BeanUtility.getCurrentTimestamp()+"]");
        // Real references are generated only after every summed row has been inserted. The
        // preconfirm value is passed through unchanged.
        sbtp010_5.MainGenRealRefer(conn, _xchgmkt, _preconfirm);
        dumpLog("End GenReal Refer ["+BeanUtility.getCurrentTimestamp()+"]");
	}
}
