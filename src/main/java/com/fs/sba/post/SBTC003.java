/*
 * Exports one fixed-format record of trading limits per account for a single exchange market,
 * drawn from a snapshot of tmg rows for the day after the post date. post fills in the post date
 * and that next day, then hands over to the inherited mainExport. updateOut prepares statements
 * into shared fields, builds two temporary tables, loads open accounts into a map and walks the
 * snapshot, filling SBTC003Model for each match and writing it out. find_sdcaccount relies on a
 * statement that updateOut prepares, so it only works during that run. When PS.KEEPTHDVAL is "0",
 * amounts are divided by ONE_THOUSAND before they are capped and formatted.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.model.SBTC003Model;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.struct.TACC;
import com.fs.sba.struct.TACCSTATUS;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SBTC003 extends SBAExport{
	
	/**
	 * Bounds compared with amounts before they are formatted; the ones used when KEEPTHDVAL is "0"
	 * are wider because those amounts are then divided by ONE_THOUSAND.
	 */
	public static final BigDecimal BIG_8 = new BigDecimal(99999999);
	public static final BigDecimal BIG_11 = new BigDecimal(99999999999.00);
	public static final BigDecimal BIG_13 = new BigDecimal(9999999999999.99);
	public static final BigDecimal BIG_12 = new BigDecimal(-999999999999.99);
	public static final BigDecimal BIG_9 = new BigDecimal(-999999999.99);
	public static final BigDecimal BIG_40 = new BigDecimal(40);
	
	/**
	 * Holds one joined tacc/taccstatus row; both parts are filled from the same result set row in
	 * updateOut.
	 */
	public class TAC{
		public TACC  tacc=new TACC();
		public TACCSTATUS taccstatus = new TACCSTATUS();
	}

	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary  slib  = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();
	/**
	 * Prepared in updateOut and closed in its finally block; pSelArMafee is only prepared when the
	 * MAFEE flag is 1, so it can stay null.
	 */
	private PreparedStatement pget_commpkt;
	private PreparedStatement pSelTCTSubBrok;
	private PreparedStatement pSelArPort;
	private PreparedStatement pSelArMafee;
	private PreparedStatement q;
	public SBTC003(){
		super("SBTC003");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTC003");
		setServicetype("X");
		setExportfile("ocus_acc.dat");	
	}

	/**
	 * With no arguments only the usage text is printed. The exit status is 1 after an error.
	 */
	public static void main(String[] args) {
		try {
			if(args.length>0){
				SBTC003 poster = new SBTC003();
				// Runs without a connection pool; a normal return exits with status 0, and an
				// SQLException also prints the vendor error code.
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}else{
				usage();								
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}

		System.exit(0);
	}

	public static void usage() {
		usage(SBTC003.class);
		usageInfo();
	}
	
	/**
	 * Returns the first s_ctrlaccount in tjcrl for the customer code; with no row or a blank value
	 * it falls back to the first six characters of the account, e.g. "12345678" gives "123456", so
	 * an account shorter than six characters would throw.
	 */
	private String find_cust(Connection conn,String _custcode,String _account)throws Exception{
		String ctrlac="";
		KnSQL sql = new KnSQL(this);
		sql.append("select distinct s_ctrlaccount ");
		sql.append("  from tjcrl ");
		sql.append(" where s_custcode = '"+_custcode+"' ");
		ResultSet rs = sql.executeQuery(conn);
		if(rs.next()){
			ctrlac = rs.getString("s_ctrlaccount");
		}
		if (ctrlac == null || ctrlac.equals("")){
			ctrlac = _account.substring(0, 6);
		}
		return ctrlac;
	}
	
	/**
	 * Uses pSelTCTSubBrok, prepared on refconn in updateOut, to read s_dcterm through the
	 * account's customer; returns "" when no row matches.
	 */
	private String find_sdcaccount(String _account)throws Exception{
		String _fundaccno="";
		pSelTCTSubBrok.setString(1, _account);
		ResultSet rs = pSelTCTSubBrok.executeQuery();
		if(rs!=null&&rs.next()){
			_fundaccno =  rs.getString("s_dcterm");
		}
		rs.close();
		return _fundaccno;		
	}
	/**
	 * Starts from the newest tml row effective on or before effdate for the account type and
	 * market, reading the call rate when flag is 1 and the standard initial rate otherwise, both
	 * as whole numbers; then adds s_adjustinitialrate from a tcmr row whose date range covers
	 * effdate. Example: call rate 50 plus adjustment 5 gives 55; with no tml row the start is
	 * zero.
	 */
	private  BigDecimal fn_marginlevel(Connection conn, String custacct,String custcode,String xchgmkt,Date effdate,int flag)throws Exception{
		BigDecimal initialrate=BigDecimal.ZERO;
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		sql.append("  from tml ");
		sql.append(" where s_effdate <= '"+effdate+"' ");
		sql.append("   and s_xchgmkt  = '"+xchgmkt+"' ");
		sql.append("   and s_custacct = '"+custacct+"' ");
		sql.append(" order by s_effdate desc");
		ResultSet rs = sql.executeQuery(conn);
		if(rs.next()){
			if(flag==1){
				initialrate = new BigDecimal(rs.getInt("s_comp_callrate"));
			}else{
				initialrate = new BigDecimal(rs.getInt("s_std_initialrate"));
			}
		}
		sql.clear();
		
		sql.append("select * ");
		sql.append("  from tcmr ");
		sql.append(" where s_custacct = '"+custacct+"' ");
		sql.append("   and s_custcode = '"+custcode+"' ");
		sql.append("   and '"+effdate+"' between s_effdate and s_enddate");		
		rs = sql.executeQuery(conn);
		if(rs.next()){
			initialrate = initialrate.add(rs.getBigDecimal("s_adjustinitialrate"));
		}
		return initialrate;
	}
	protected int updateOut(Connection conn,Connection refconn) throws Exception{
		int i = 0;
		final String tmp_share="000SET";
		BigDecimal tmp_comp_lineavailable=BigDecimal.ZERO,_line=BigDecimal.ZERO,_mafee=BigDecimal.ZERO;
		StringBuffer sql= new StringBuffer();
		SBTC003Model model = new SBTC003Model();
		Writer writer= null;
		PreparedStatement ps = null;
		try {
			writer = createWriter(); 
			// The MAFEE setting for the next day turns on the fee deduction only when it parses to
			// 1; a missing setting counts as "0".
			String mafeeflag_tmp = dblib.getTCC2String(conn, "MAFEE", "TRADE", getTomorrow());
			if (mafeeflag_tmp == null) mafeeflag_tmp = "0";
			int mafeeflag = Integer.parseInt(mafeeflag_tmp);
			sql.setLength(0);
		  	// The batch declares two output variables, runs p_get_commpkt with account, service
		  	// type and date, and selects the outputs as columns a and b so that the per-row query
		  	// can read b.
		  	sql.append(" declare @_1 varchar(1) \n");
		  	sql.append(" declare @_2 varchar(3) \n");
		  	sql.append(" exec p_get_commpkt ?,?,?,@_1,@_2 \n");			
		  	sql.append(" select @_1 a, @_2 b ");
		  	pget_commpkt = conn.prepareStatement(sql.toString());
		  	
		  	sql.setLength(0);
		    sql.append("select a.s_dcterm ");
		    sql.append("  from tcustinfo a,tacc b ");
		    sql.append(" where b.s_account = ? ");
		    sql.append("   and a.s_custcode = b.s_custcode ");	
		    pSelTCTSubBrok = refconn.prepareStatement(sql.toString());
			
		    // Informix wants "into temp ... with no log" at the end of the select, while the other
		    // syntax puts "into" after the select list; tmpport sums type-5 DN amounts per account
		    // that fall due after KNDATE.
		    boolean informix = KN0001.isINFORMIX(conn);
		    String tmpport = getTableName(conn, "tmpport");
		    KnSQL sql2 = new KnSQL(this);
		    sql2.append("select s_account,sum(s_amt) amt ");
		    if (!informix)
			    sql2.append("into "+tmpport+" ");				
		    sql2.append("from jcdm ");
		    sql2.append("where s_cdreftype ='DN' ");
		    sql2.append("and s_duedate > '"+PS.KNDATE+"' ");
		    sql2.append("and s_custtype ='5' ");
		    sql2.append("group by s_account ");
		    
		    if (informix) {
		    	sql2.append(" into temp "+tmpport +" with no log");
		    }	
			
			sql2.executeUpdate(conn);
			
		    sql.setLength(0);
		    sql.append("select amt ");
		    sql.append("  from "+tmpport+" ");
		    sql.append(" where s_account = ? ");
		    pSelArPort  = conn.prepareStatement(sql.toString());
		    
		    // tmp_tmg copies the tmg rows for the next day and market; the main loop below reads
		    // from this copy.
		    String tmp_tmg = getTableName(conn, "tmp_tmg");
			sql2 = new KnSQL(this);
			sql2.append("select * ");
			if (!informix)
				sql2.append("into "+tmp_tmg);				
			sql2.append(" from tmg ");
			sql2.append(" where s_postdate = '"+getTomorrow()+"' ");
			sql2.append("and s_xchgmkt = '"+getXchgmkt()+"' ");
			if (informix) {
				sql2.append(" into temp "+tmp_tmg +" with no log");
			}
			sql2.executeUpdate(conn);
			
			
		    // Takes the fee row with the latest effective date not after the next day for the
		    // customer's type and subtype.
		    if(mafeeflag==1){
				sql.setLength(0);
				sql.append("select a.s_mafee ");
				sql.append("  from tmafee a, vtcustinfo b, vtcust c ");
				sql.append(" where a.s_custtype = c.v_custtype ");
				sql.append("   and a.s_subtype  = b.v_subtype ");
				sql.append("   and b.v_custcode = c.v_custcode ");
				sql.append("   and a.s_effdate  = (select max(d1.s_effdate) ");
				sql.append("                         from tmafee d1 ");
				sql.append("                        where d1.s_custtype = a.s_custtype ");
				sql.append("                          and d1.s_subtype = a.s_subtype ");
				sql.append("                          and d1.s_effdate <= '"+getTomorrow()+"' ) ");
				sql.append("   and b.v_custcode = ? ");
				pSelArMafee = conn.prepareStatement(sql.toString());
		    }
			// Keyed "custacct-custcode-account" so snapshot rows can be matched; only accounts
			// with status 'N' on this market that are not closed by the post date are loaded, and
			// a later duplicate key replaces an earlier one.
			Map<String, TAC> tacmap = new HashMap<String, TAC>();
			
			sql.setLength(0);
			sql.append("select tacc.*,taccstatus.* ");
			sql.append("from tacc,taccstatus ");
			sql.append("where tacc.s_account = taccstatus.s_account ");
			sql.append("and taccstatus.s_xchgmkt = '"+getXchgmkt()+"' ");
			sql.append("and (tacc.s_closedate is null or tacc.s_closedate > ? )");
			sql.append("and taccstatus.s_acctstatus = 'N' ");
			ps = refconn.prepareStatement(sql.toString());
			ps.setDate(1, getPostdate());
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				TAC tac = new TAC();
				tac.tacc.fetchResult(rs);
				tac.taccstatus.fetchResult(rs);
				String key = tac.tacc.custacct+"-"+
							 tac.tacc.custcode+"-"+
							 tac.tacc.account;
				tacmap.put(key, tac);
			}
			
			close(rs);
					
			sql.setLength(0);
			sql.append("select * from "+tmp_tmg+" ");					
			sql.append("order by s_account ");
			System.out.println("sql : "+sql);
			q = conn.prepareStatement(sql.toString());
			rs = q.executeQuery();
			while(rs.next()){
				TAC tac = null;
				String key = rs.getString("s_custacct")+"-"+
							 rs.getString("s_custcode")+"-"+
							 rs.getString("s_account");
				System.out.println("key="+key);						 
				tac = tacmap.get(key);
				// Snapshot rows without an open account are skipped and not counted in i, which
				// counts written records.
				if(tac==null){
					continue;
				}
					
				model.clear();
				i++;
				model.cust_id = "" + SmarteUtil.isNullToBlank(alib.getVTAccountInfo(conn,rs.getString("s_custacct"), rs.getString("s_custcode")).getAccount());
				model.acct_type = "" + SmarteUtil.isNullToBlank(alib.getFront_Acctype(rs.getString("s_custacct")));
				model.credit_limit = "9999999999.99";
				BigDecimal tmp_margrate;
				// Account type "6" takes its rate from fn_marginlevel (call rate, market "1", at
				// KNDATE); other types use findMarginRate at the post date.
				if (rs.getString("s_custacct").equals("6")){
					tmp_margrate = fn_marginlevel(conn,"6",rs.getString("s_custcode"),"1",PS.KNDATE,1);
				} else{
					tmp_margrate = slib.findMarginRate(conn,rs.getString("s_custacct"),rs.getString("s_custcode"), tmp_share, BIG_40, getPostdate(), "1");
				}										
				model.cust_mrg_code = bformat.formatDecimal(tmp_margrate, "000");
				custlib = new CustomerLibrary(getGlobal());
				model.cust_type = "" + SmarteUtil.isNullToBlank(custlib.getCustomerNameInfo(conn, rs.getString("s_custcode")).getFrontcusttype());
				model.comm_cust_type = model.cust_type;
				model.credit_type = tac.taccstatus.credittype;
				Date trxdate = null;				
				String remark1 = alib.getAccConfigString(conn, rs.getString("s_account"), getXchgmkt(), "EQUITYTRADE", "BUYCRINCAP", trxdate);
				// A BUYCRINCAP setting of "1" gives credit line "4"; anything else, including a
				// missing setting, gives "2".
				if (remark1!=null && remark1.equals("1")){
					model.credit_line = "4";
				} else{
					model.credit_line = "2";
				}
				AccountContent acon = alib.getAccountData(conn, rs.getString("s_account"), "1", PS.KNDATE, false);
				model.trader_id = acon.getMktid();
				// For customer type 5, the available line is the approved credit line minus the
				// summed DN amounts due after KNDATE from tmpport. If that account has no tmpport
				// row, or either amount is null, the snapshot's s_comp_lineavailable is used instead.
				if("5".equals(tac.tacc.custtype)){
					pSelArPort.setString(1, rs.getString("s_account"));
					ResultSet rs2 = pSelArPort.executeQuery();
					if(rs2.next()){
						_line = rs2.getBigDecimal("amt");
						if(_line!=null&&tac.taccstatus.appcreditline!=null)
							tmp_comp_lineavailable=tac.taccstatus.appcreditline.subtract(_line);
						else
							tmp_comp_lineavailable=rs.getBigDecimal("s_comp_lineavailable");
					}else{
						tmp_comp_lineavailable=rs.getBigDecimal("s_comp_lineavailable");
					}
				}else{
					tmp_comp_lineavailable=rs.getBigDecimal("s_comp_lineavailable");
				}
				// A null line counts as zero so that the subtraction below cannot fail.
				if(tmp_comp_lineavailable==null)tmp_comp_lineavailable=BigDecimal.ZERO;
				// Reset on every row so that one customer's fee never carries over to the next; it
				// stays zero when no fee row exists.
				_mafee=BigDecimal.ZERO;
				if(mafeeflag==1){
					pSelArMafee.setString(1, rs.getString("s_custcode"));
					ResultSet rs3 = pSelArMafee.executeQuery();
					if(rs3.next()){
						_mafee=rs3.getBigDecimal("s_mafee");	
					}
				}
				// Buy credit is the line minus the fee. Example with KEEPTHDVAL "0": 5,000,000
				// minus 20,000 gives 4,980,000, divided by 1000 gives "4980.00". A negative result
				// is zero for type "6", the floor string when below the bound, and otherwise the
				// formatted value.
				if(fsutil.lt(tmp_comp_lineavailable.subtract(_mafee),BigDecimal.ZERO)){
					if(rs.getString("s_custacct").equals("6")){
						model.buy_total_cr = "0000000000.00";
					}else if( (PS.KEEPTHDVAL.equals("0") && fsutil.lt(tmp_comp_lineavailable.subtract(_mafee),  BIG_12 ))
						    || (PS.KEEPTHDVAL.equals("1") && fsutil.lt(tmp_comp_lineavailable.subtract(_mafee),  BIG_9 )) ){
						model.buy_total_cr = "-999999999.99";
					}else{
						if (PS.KEEPTHDVAL.equals("0")){
							model.buy_total_cr = bformat.formatDecimal(tmp_comp_lineavailable.subtract(_mafee).divide(ONE_THOUSAND),"-000000000.00");
						} else{
							model.buy_total_cr = bformat.formatDecimal(tmp_comp_lineavailable.subtract(_mafee),"-000000000.00");
						}
					}
				}else{
					if( (PS.KEEPTHDVAL.equals("0") && fsutil.gt(tmp_comp_lineavailable.subtract(_mafee), BIG_13))
					|| (PS.KEEPTHDVAL.equals("1") && fsutil.gt(tmp_comp_lineavailable.subtract(_mafee), "9999999999.99"))){
						model.buy_total_cr = "9999999999.99";
					}else{
						if (PS.KEEPTHDVAL.equals("0")){
							model.buy_total_cr = bformat.formatDecimal(tmp_comp_lineavailable.subtract(_mafee).divide(ONE_THOUSAND),"#########0.00");
						} else{
							model.buy_total_cr = bformat.formatDecimal(tmp_comp_lineavailable.subtract(_mafee),"#########0.00");
						}
					}
				}
				// The cash balance is capped at "9999999999.99"; under KEEPTHDVAL "0" the bound is
				// checked before dividing by 1000.
				if (PS.KEEPTHDVAL.equals("0")){
					if (fsutil.lt(rs.getBigDecimal("s_cashbalance"),BIG_13))
						model.cash_bal = bformat.formatDecimal(rs.getBigDecimal("s_cashbalance").divide(ONE_THOUSAND),"0000000000.00");
					else
						model.cash_bal = "9999999999.99";	
				} else{
					if (fsutil.lt(rs.getBigDecimal("s_cashbalance"),new BigDecimal("9999999999.99")))
						model.cash_bal = bformat.formatDecimal(rs.getBigDecimal("s_cashbalance"),"0000000000.00");
					else
						model.cash_bal = "9999999999.99";
				}
				model.sell_cr = "0000000000.00";	
				model.limit_per_app = "999";
				BigDecimal max_order;
				String s_max_order = alib.getAccConfigString(conn, rs.getString("s_account"), getXchgmkt(), "TRADE", "MAXORDERSIZE", trxdate);
				if (s_max_order!=null){
					max_order=new BigDecimal(s_max_order);
				} else{
					max_order = null;
				}
				// A missing or zero MAXORDERSIZE, or one above the bound for the current
				// KEEPTHDVAL, is written as the maximum "99999999.99".
				if(max_order==null || fsutil.eq(max_order, BigDecimal.ZERO) || (PS.KEEPTHDVAL.equals("0") && fsutil.gt(max_order, BIG_11)) || (PS.KEEPTHDVAL.equals("1") && fsutil.gt(max_order, BIG_8))){
					model.limit_value = "99999999.99";
				}else if(PS.KEEPTHDVAL.equals("0")){
					model.limit_value = bformat.formatDecimal(max_order.divide(ONE_THOUSAND),"00000000.00");
				} else{
					model.limit_value = bformat.formatDecimal(max_order,"00000000.00");
				}
				model.sub_acc_code = "01";
				model.sub_broker_id = " ";
				model.sdcaccount = "" + SmarteUtil.isNullToBlank(find_sdcaccount(rs.getString("s_account")));
				model.mutual_fund_id = " ";
				model.branch_id = tac.taccstatus.branch;
				if (model.branch_id == null) {
					model.branch_id = "";
				}
				model.sub_acct_flag = "0";
				// Debt is reported only for account type "6"; all other types write zero.
				BigDecimal debt = BigDecimal.ZERO;
				if (rs.getString("s_custacct").equals("6")){
					if  (PS.KEEPTHDVAL.equals("0")){
						debt = rs.getBigDecimal("s_debt").divide(ONE_THOUSAND);
					} else{
						debt = rs.getBigDecimal("s_debt");
					}
				}
				model.debt = bformat.formatDecimal(debt,"0000000000.00");
				BigDecimal collateral1;
				// A missing collateral amount counts as zero, so a single null column still lets
				// the sum be formed.
				if(rs.getBigDecimal("s_collateral1") == null){
					collateral1 = BigDecimal.ZERO;
				} else{
					collateral1 = rs.getBigDecimal("s_collateral1");
				}
				BigDecimal collateral2;
				if(rs.getBigDecimal("s_collateral2") == null){
					collateral2 = BigDecimal.ZERO;
				} else{
					collateral2 = rs.getBigDecimal("s_collateral2");
				}
				if (PS.KEEPTHDVAL.equals("0")){
					model.collat = bformat.formatDecimal(((collateral1.add(collateral2)).divide(ONE_THOUSAND)),"0000000000.00");
				} else{
					model.collat = bformat.formatDecimal((collateral1.add(collateral2)),"0000000000.00");
				}
				// The cap is checked after formatting by parsing the formatted text again.
				if (fsutil.gt(new BigDecimal(model.collat),"9999999999.99")) model.collat = "9999999999.99";
				model.custcode = find_cust(conn,rs.getString("s_custcode"),rs.getString("s_account"));
				model.market = " ";
				// The package type comes from output b of p_get_commpkt; when there is no row or b
				// is null, the model value is left unchanged.
				pget_commpkt.setString(1, rs.getString("s_account"));
				pget_commpkt.setString(2, getServicetype());
				pget_commpkt.setDate(3, getTomorrow());
				ResultSet rs4 = pget_commpkt.executeQuery();
				if(rs4.next()){
					if (rs4.getString("b") != null){
						model.packagetype = rs4.getString("b");
					}
				}
				model.calcommmethod = "V";
				model.writeTo(writer);
			}
		}catch(Exception ex){
			// Errors are traced and rethrown; the finally block closes every statement and the
			// writer, ignoring close failures.
			Trace.error(this, ex);
			throw ex;
		}finally{
			closeStatement(ps);
			closeStatement(q);
			closeStatement(pget_commpkt);
			closeStatement(pSelTCTSubBrok);
			closeStatement(pSelArPort);
			closeStatement(pSelArMafee);
			if(writer!=null){
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
		
		return i;
	}		
	
	/**
	 * Ignores null and close errors so that a failure on one statement does not stop the others
	 * from closing.
	 */
	private void closeStatement(PreparedStatement stmt){
		if(stmt!=null){
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBTC003.class + "=$Revision: 1.1 $\n";
	}
	
	public String getInformation(){
		return "Post of SBTC003";
	}
	
	@Override
	public String getXchgmkt() {
		String xchgmkt = super.getXchgmkt();
		if (!butil.isInset(xchgmkt, "1,2")||xchgmkt==null ) {
			xchgmkt = "1";
		}
		return xchgmkt;
	}	
	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception {
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		int rowinsert = 0;
		GlobalBean fsGlobalBean = getGlobal();
		// The libraries are rebuilt with the global bean; the post date defaults to KNDATE, and
		// the next day is the date one step after it from getDimTime.
		alib = new AccountLibrary(fsGlobalBean);
		slib = new StockLibrary(fsGlobalBean);
		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}
		try {			
            setTomorrow(dblib.getDimTime(refconn, getPostdate(), 1));
			log("Start Export");						 
			mainExport(conn ,refconn );
		} catch (Exception ex) {
			Trace.error(this, ex);
			throw ex;
		}
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// Returns 1 when the export succeeded; a failure is logged and passed on.
		rowinsert++;
		return rowinsert;
	}	
}
