/*
 * Runs as a command-line posting job for jcq rows on a post date, which defaults to PS.KNDATE.
 * mainPrepare reads the POSTCHEQRETURN setting and copies recent, not-yet-flagged jcq rows into an
 * indexed work table. It also prepares a vtcustinfo subledger query. post_jcq selects the rows due
 * on the post date and gathers the customer type, subledger and jcdm transaction data for each. It
 * hands each row to sbrp515.chk_command_jcq. post closes the prepared statement in a finally block
 * after posting.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP515S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP505 extends SBAPost 
{
	private SBRP515S1 sbrp515 = new SBRP515S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();
	
	/**
	 * Holds the POSTCHEQRETURN setting read in mainPrepare. It becomes "1" when the setting is
	 * absent, and "1" widens the jcq selection to returned and cleared rows.
	 */
	private String G_PostChequeReturn = "";
	private String prg_msg1 = "";
	/**
	 * Created in mainPrepare, reused for every row in post_jcq, and closed by post.
	 */
	private PreparedStatement pSelVTcustinfo = null;
	private AccountLibrary alib = new AccountLibrary();
	
	public SBRP505()
	{
		super("SBRP505");
	    setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP505");
	}
	
	public static void main(String[] args) 
	{
		try {
			if (args.length > 0) {
				SBRP505 poster = new SBRP505();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else
				usage();

		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}
	
	public static void usage()
	{
		usage(SBRP505.class);
		usageInfo();
	}
	
	/**
	 * Fetches the jcdm row for a jcq row's cdref type/date/number triple; the caller reads only
	 * the first row.
	 */
	private ResultSet C_SelJCDM1(Connection conn,String cdreftype,Date cdrefdate,String cdrefno) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append("select s_transtype1,s_transtype2,s_xchgmkt, s_trxbranch," );
		sql.append(" s_trxmktid,s_trxteamid,s_costamt,s_intamt from jcdm ");
		sql.append(" where s_cdreftype =?cdreftype and s_cdrefdate =?cdrefdate and s_cdrefno =?cdrefno ");
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		return sql.executeQuery(conn);
	}
	
	/**
	 * date5 and date6 are bound only in "1" mode, the only mode whose SQL names them. Otherwise
	 * AND binds tighter than OR, so the null-return and clearing-equals-effective filters apply
	 * only to the second date condition.
	 */
	private ResultSet C_SelJCQ1(Connection conn,Date date1,Date date2,Date date3,Date date4,Date date5,Date date6) throws Exception
	{
		String gl_jcq = getTableName(conn, "gl_jcq");
		KnSQL sql = new KnSQL(this);
		sql.append("select * from " + gl_jcq + " ");
		sql.append(" where ((s_effdate between ?date1 and ?date2) ");
		sql.append(" or (s_effdate < ?date3 and s_rprefdate = ?date4))");
		
		if ("1".equals(G_PostChequeReturn)) 
		{
			sql.append(" or (s_returndate = ?date5)");
			sql.append(" or (s_clearingdate = ?date6)");
			sql.setParameter("date5", date5);
			sql.setParameter("date6", date6);
		}
		else
		{
			sql.append("  and s_returndate is null ");
			sql.append(" and s_clearingdate = s_effdate");
		}
		sql.setParameter("date1", date1);
		sql.setParameter("date2", date2);
		sql.setParameter("date3", date3);
		sql.setParameter("date4", date4);
		return sql.executeQuery(conn);
	}
	
	private void post_jcq(Connection conn, Date _pdate) throws Exception
	{
		JCQContent Lr_JCQ = new JCQContent();
		ResultSet rs = null;
		
		String _subledger= "";
		String _custtype = "";
		String _branch = "";
		String _mktid = "";
		String _teamid = "";
		String _transtype1 = "";
		String _transtype2 = "";
		String _xchgmkt = "";
		BigDecimal _cost = BigDecimal.ZERO;
		BigDecimal _int = BigDecimal.ZERO;
		
		// Every date argument is the post date; in the other mode date5 and date6 are passed as
		// null and never bound.
		if ("1".equals(G_PostChequeReturn))		
			rs = C_SelJCQ1(conn,_pdate,_pdate,_pdate,_pdate,_pdate,_pdate);
		else
			rs = C_SelJCQ1(conn,_pdate,_pdate,_pdate,_pdate,null,null);
		
		if(rs != null)
		{
			try {
			while(rs.next())
			{
				// A fresh content object per row.
				Lr_JCQ = new JCQContent();
				Lr_JCQ.fetchResult(rs);
				VTACCContent vtacc = new VTACCContent();
				vtacc = alib.getVTAccountInfo(conn,Lr_JCQ.getCustacct(),Lr_JCQ.getCustcode());
				
				// Customer type comes from the account library lookup by account and customer
				// code.
				_custtype = vtacc.getCusttype();
				//Get Subledger by Custcode
				pSelVTcustinfo.clearParameters();
				pSelVTcustinfo.setString(1, Lr_JCQ.getCustcode());
				ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();
				// With no vtcustinfo row the subledger is an empty string; extra rows are ignored.
				if (rs_custinfo.next()) 
					_subledger =rs_custinfo.getString("v_subledger");
				else
					_subledger = "";
				rs_custinfo.close();
				
				// Resetting these per row means a jcq row with no jcdm match posts empty types and
				// market and zero cost and interest, not the previous row's values.
				_transtype1 = "";
				_transtype2 = "";
				_xchgmkt = "";
				_cost = BigDecimal.ZERO;
				_int = BigDecimal.ZERO;
				ResultSet rs_jcdm = C_SelJCDM1(conn,Lr_JCQ.getCdreftype(),Lr_JCQ.getCdrefdate(),Lr_JCQ.getCdrefno());
				if(rs_jcdm != null)
				{
					if(rs_jcdm.next())
					{
						_transtype1 = rs_jcdm.getString("s_transtype1");
						_transtype2 = rs_jcdm.getString("s_transtype2");
						_xchgmkt = rs_jcdm.getString("s_xchgmkt");						
						_branch = rs_jcdm.getString("s_trxbranch");					
						_mktid = rs_jcdm.getString("s_trxmktid");
						_teamid = rs_jcdm.getString("s_trxteamid");	
						_cost = rs_jcdm.getBigDecimal("s_costamt");
						_int = rs_jcdm.getBigDecimal("s_intamt");
					}
				}
				rs_jcdm.close();
				// Branch, marketing and team always come from the jcq row, replacing anything read
				// from jcdm just above.
				_branch = Lr_JCQ.getTrxbranch();					
				_mktid = Lr_JCQ.getTrxmktid();
				_teamid = Lr_JCQ.getTrxteamid();			

				// Each selected row is forwarded tagged "JCQ".
				sbrp515.chk_command_jcq(conn,_pdate,_subledger,_custtype,_transtype1,_transtype2,
						_xchgmkt,_branch,_mktid,_teamid,_cost,_int,"JCQ",Lr_JCQ);
			}
			} finally {
				rs.close();
			}
		}
	}
	
	public String fetchVersion() 
	{
		return super.fetchVersion() + SBRP505.class + "=$Revision$\n";
	}
	
	public String getInformation()
	{
		return "Post of SBRP505";
	}
	
	public void mainPrepare(Connection conn) throws Exception
	{
		// Reads the GL group's POSTCHEQRETURN value effective at PS.KNDATE.
		G_PostChequeReturn = dblib.getTCC2String(conn, "POSTCHEQRETURN", "GL", PS.KNDATE);
		if (G_PostChequeReturn == null)
			G_PostChequeReturn = "1";
		String gl_jcq = getTableName(conn, "gl_jcq");
		boolean informix = KN0001.isINFORMIX(conn);
		
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		if (!informix)
	            sql.append("into " + gl_jcq);
		sql.append(" from jcq");
		// The work table holds rows with effective dates from fn_kd_bankdate(postdate,-7) up to
		// the post date. getDBPrefix qualifies the function name, and one ?postdate binding fills
		// both uses.
		sql.append(" where s_effdate between " + getDBPrefix() + "fn_kd_bankdate(?postdate,-7) and ?postdate");
		// Rows whose postflag is '2' are left out of the work table.
		sql.append(" and s_postflag!='2' ");
		if (informix)
			sql.append(" into temp " + gl_jcq + " with no log");

		sql.setParameter("postdate", getPostdate());
		sql.executeUpdate(conn);
		sql.clear();
		
		// The index covers effective date and customer code, the first column used by C_SelJCQ1's
		// date filters.
		sql.append("create index gl_jcq_idx on " + gl_jcq + " (s_effdate,s_custcode)");
		sql.executeUpdate(conn);
		
		// Prepared once here, so mainPrepare must run before post_jcq or the per-row lookup has no
		// statement.
		StringBuffer ps_sql = new StringBuffer("select v_subledger from vtcustinfo where v_custcode=?");
		pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
	}
	
	/**
	 * Defaults the post date, initialises helpers, builds the work table, then posts. The finally
	 * closes the prepared statement even when posting throws.
	 */
	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception 
	{
		if (getPostdate() == null)
			setPostdate(PS.KNDATE);
		setSubPost(conn);
		log("Program running in Step Post JCQ to GL");
		mainPrepare(conn);
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";		
		log(prg_msg1);
		
		try {
			post_jcq(conn,getPostdate());
		} finally {
			if (pSelVTcustinfo != null)
				pSelVTcustinfo.close();
		}
		log("Process OK.");
		
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";		
		log(prg_msg1);
		log("End of Program.");
		
		return 0;
	}
	
	/**
	 * Both helpers receive the post date, so this must run after post has defaulted it; each is
	 * rebuilt from getGlobal() on every call.
	 */
	public void setSubPost(Connection conn) throws Exception 
	{
		sbrp515 = new SBRP515S1(getGlobal());
		sbrp515.obtain(this);
		sbrp515.setProgname(getProgram());
		sbrp515.setUserid(getUserid());
		sbrp515.setUserbranch(getUserbranch());
		sbrp515.setPostdate(getPostdate());
		sbrp515.initial(conn,PS);
		
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgram());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn,PS);
	}
}
