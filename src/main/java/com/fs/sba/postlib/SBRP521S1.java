/*
 * Posts accrued bond interest for one date to the general ledger. sbrp521_1_selectHTRD reads each
 * transaction detail row joined with its header and builds a map of the customer's account
 * attributes. It then hands the row to sbrp521_1_chk_command_htrd, which loads the matching TGLC
 * rules, filters them and has sbrp599 post the interest. initial must run first: it sets the
 * shared G_xchgmkt and rebuilds both helpers with the connection and system values.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HTRContent;
import com.fs.dev.smart.db.HTRDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 
 * SBRP521S1.class
 * 
 * Description         : Bond interest posting
 * 
 * Post Procedure Name : sbrp521
 * 
 * Module              : SBA
 * 
 */

public class SBRP521S1 extends SBAPostUnit
{
	/**
	 * These default helpers are replaced in initial. kn0001 supplies the customer and share
	 * lookups, and sbrp599 writes the ledger postings.
	 */
	private KN0001 			kn0001 = new KN0001();
	private SBRP599S1 		sbrp599 = new SBRP599S1();
	
	/**
	 * Compared against each rule's exchange-market set and written into every detail posting; it
	 * stays empty until initial assigns it.
	 */
	private String			G_xchgmkt = "";
	
	/**
	 * Constructor.
	 */
	
	public SBRP521S1()
	{
		// Passes a null global bean; initial later builds both helpers from getGlobal().
		this(null);
	}
	
	/**
	 * Constructor.
	 */

	public SBRP521S1(GlobalBean _g)
	{
		super("SBRP521S1");
		setGlobalBean(_g);
	}
	
	/**
	 * Select data from htrd joined with htr for the given date. 
	 */
	
	private ResultSet C_SelHTRD(Connection conn, java.sql.Date _pdate) throws Exception
	{
		KnSQL sql = new KnSQL(this);
		sql.append(" select a.*,b.* ");
		sql.append(" from htrd a,htr b ");
		sql.append(" where a.s_refdate = ?pdate ");
		// Joining on date, type and number pairs each detail row with its own header, so one
		// result row feeds both content objects.
		sql.append(" and a.s_refdate = b.s_refdate ");
		sql.append(" and a.s_reftype = b.s_reftype ");
		sql.append(" and a.s_refno   = b.s_refno ");
		sql.append(" order by a.s_account,a.s_reftype ");
		sql.setParameter("pdate", _pdate);

		return sql.executeQuery(conn);	
	}
	
	/*
	 * Select commands from TGLC for the given master table and branch.
	 */
	
	private ResultSet C_SelTGLC1(Connection conn,String masterbl,String custbranch) throws Exception
	{
		KnSQL sql = new KnSQL(this);
	
		sql.append("select * from tglc");
		// Rules whose branch is the literal 'X' are returned for any branch, the same wildcard the
		// filter accepts.
		sql.append(" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
		sql.setParameter("masterbl", masterbl );
		sql.setParameter("custbranch", custbranch );	
	
		return sql.executeQuery(conn);
	}
	
	/**
	 * Filter data which are not accept in specific criteria from TGLC.
	 */
	
	private boolean sbrp521_1_chk_filter(Connection conn,TGLCContent Lr_TGLC,HashMap Lr_Accno,HTRDContent Lr_HTRD,Date _pdate) throws Exception
	{		
		Trace.debug("sbrp521_1_chk_filter.....");
		
		boolean result=false;
		
		// A rule field of "X" matches any value; otherwise the account's value must be in the
		// rule's set. The exchange market is checked the same way, using G_xchgmkt.
		if(    (butil.isInset((String)Lr_Accno.get("branch"    ),Lr_TGLC.getCustbranch())||"X".equals(Lr_TGLC.getCustbranch()))
			&& (butil.isInset((String)Lr_Accno.get("custtype"  ),Lr_TGLC.getCusttype  ())||"X".equals(Lr_TGLC.getCusttype  ()))
			&& (butil.isInset((String)Lr_Accno.get("custacct"  ),Lr_TGLC.getCustacct  ())||"X".equals(Lr_TGLC.getCustacct  ()))
			&& (butil.isInset((String)Lr_Accno.get("custcode"  ),Lr_TGLC.getCustcode  ())||"X".equals(Lr_TGLC.getCustcode  ()))
			&& (butil.isInset((String)Lr_Accno.get("mktid"     ),Lr_TGLC.getMktid     ())||"X".equals(Lr_TGLC.getMktid     ()))
			&& (butil.isInset((String)Lr_Accno.get("settleid"  ),Lr_TGLC.getSettleid  ())||"X".equals(Lr_TGLC.getSettleid  ()))
			&& (sbrp599.chk_teamid (Lr_TGLC.getTeamid(),(String)Lr_Accno.get("teamid"))||"X".equals(Lr_TGLC.getTeamid())) 
			&& (butil.isInset((String)Lr_Accno.get("subledger" ),Lr_TGLC.getSubledger ())||"X".equals(Lr_TGLC.getSubledger ()))
			&& (butil.isInset((String)Lr_Accno.get("sharetype" ),Lr_TGLC.getSharetype ())||"X".equals(Lr_TGLC.getSharetype ()))
			&& (butil.isInset(G_xchgmkt,Lr_TGLC.getXchgmkt())||"X".equals(Lr_TGLC.getXchgmkt()))
		)
		{
			// Reached only when all ten checks pass; the team id check calls sbrp599.chk_teamid
			// with the rule's value first and the account's second.
			result=true;
		}
		else if("X".equals(Lr_TGLC.getXchgmkt()))
		{
			result=false;
		}
		else
		{
			result=false;
		}
		
		return result;
	}
	
	/**
	 * Call sbrp599 to post the accrued interest of BU transactions.
	 */
	
	private void sbrp521_1_post_BUBONDINT(Connection conn,Date _pdate,HTRDContent Lr_HTRD,TGLCContent Lr_TGLC,HashMap Lr_Accno) throws Exception
	{
		Trace.debug("sbrp521_1_post_BUBONDINT.....");

		BigDecimal _amt = BigDecimal.ZERO;
		
		// Rules are dispatched by command, not by row type, so a BUBONDINT rule reached for an SE
		// row posts nothing here.
		if("BU".equals(Lr_HTRD.getReftype()))  
		{
			_amt  = Lr_HTRD.getAccumint();
			
			if(sbrp521_1_chk_filter(conn, Lr_TGLC, Lr_Accno, Lr_HTRD,_pdate))
			{
				// The balance update and the detail insert are paired. The detail carries the
				// reference, account attributes, share code and G_xchgmkt, with _pdate passed in
				// both date positions.
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0",_pdate);
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0",  _pdate , 
									Lr_HTRD.getReftype(), Lr_HTRD.getRefdate(), Lr_HTRD.getRefno(), 
									(String)Lr_Accno.get("branch"), (String)Lr_Accno.get("custtype"), (String)Lr_Accno.get("custacct"), (String)Lr_Accno.get("custcode"), 
									(String)Lr_Accno.get("mktid"), (String)Lr_Accno.get("teamid"),   (String)Lr_Accno.get("subledger"),
									"","","","",
									(String)Lr_Accno.get("sharecode"),
									"02",
									G_xchgmkt  
					               );
			}
		}	

	}
	
	/**
	 * Call sbrp599 to post the accrued interest of SE transactions.
	 */
	
	private void sbrp521_1_post_SEBONDINT(Connection conn,Date _pdate,HTRDContent Lr_HTRD,TGLCContent Lr_TGLC,HashMap Lr_Accno) throws Exception
	{
		Trace.debug("brp521_1_post_SEBONDINT.....");
		
		BigDecimal _amt = BigDecimal.ZERO;
		
		// Mirrors the BU method, posting only rows whose reference type is SE.
		if("SE".equals(Lr_HTRD.getReftype()))  
		{
			_amt  = Lr_HTRD.getAccumint();
			
			if(sbrp521_1_chk_filter(conn, Lr_TGLC, Lr_Accno, Lr_HTRD,_pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0",_pdate);
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0",  _pdate , 
									Lr_HTRD.getReftype(), Lr_HTRD.getRefdate(), Lr_HTRD.getRefno(), 
									(String)Lr_Accno.get("branch"), (String)Lr_Accno.get("custtype"), (String)Lr_Accno.get("custacct"), (String)Lr_Accno.get("custcode"), 
									(String)Lr_Accno.get("mktid"), (String)Lr_Accno.get("teamid"),   (String)Lr_Accno.get("subledger"),
									"","","","",
									(String)Lr_Accno.get("sharecode"),
									"02",
									G_xchgmkt  
					               );
			}
		}	

	}
	
	/**
	 * Transfer to the post procedure for data from htrd (transaction).
	 */
	
	protected void sbrp521_1_selectHTRD(Connection conn,Date _pdate) throws Exception
	{
		Trace.debug("post_htrd.....");
		
		dumpLog("Select HTRD data today."+_pdate);
		
		ResultSet rs = C_SelHTRD(conn,_pdate);
		
		// A null result set posts nothing for the date.
		if(rs!=null)
		{
			try
			{
			while(rs.next())
			{
				HTRDContent Lr_HTRD = new HTRDContent();
				HTRContent  Lr_HTR  = new HTRContent();
				
				// Both objects read the same joined row, which holds columns from both tables.
				Lr_HTRD.fetchResult(rs);
				Lr_HTR.fetchResult(rs);

				HashMap Lr_Accno = new HashMap();

				// The custacct slot briefly holds the customer type returned for the header's
				// customer code.
				Lr_Accno.put("custacct",   kn0001.kn_cust_custtype(conn,Lr_HTR.getCustcode())); 
				
				// Only customers whose type is "5" are posted; every other row is skipped without
				// a lookup of the remaining attributes.
				if("5".equals(Lr_Accno.get("custacct")))	
				{				
					// The type is moved to custtype before custacct is overwritten with the real
					// account from the header.
					Lr_Accno.put("custtype",   Lr_Accno.get("custacct"));
					Lr_Accno.put("custacct",   Lr_HTR.getCustacct());
					Lr_Accno.put("custcode",   Lr_HTR.getCustcode());
					Lr_Accno.put("sharecode",  Lr_HTR.getSharecode());
					Lr_Accno.put("branch",     Lr_HTR.getTrxbranch());
					Lr_Accno.put("subledger",  kn0001.kn_cust_sublg(conn,Lr_HTR.getCustcode())); 
					Lr_Accno.put("sharetype",  kn0001.kn_share_sharetype(conn,Lr_HTR.getSharecode())); 
					// Settlement id is looked up as of the posting date, not the transaction date.
					Lr_Accno.put("settleid",   kn0001.kn_cust_settleid(conn,Lr_HTR.getCustcode(),_pdate));
					Lr_Accno.put("mktid",      Lr_HTR.getTrxmktid());
					Lr_Accno.put("teamid",     Lr_HTR.getTrxteamid());
					
					// The table prefix "HTR" is combined with the reference type to choose the
					// rule set.
					sbrp521_1_chk_command_htrd(conn,_pdate,Lr_Accno,"HTR",Lr_HTRD);
				}
			}
			}
			finally
			{
				// Closing in finally releases the cursor even when a posting throws.
				rs.close();
			}
		}
	}
	
	/**
	 * Fetch Version.
	 */
	
	@Override
	public String fetchVersion()
	{
		return super.fetchVersion()+SBRP521S1.class +"=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * To initial SBRP521 setting.
	 */

	public void initial(Connection conn, PostSystemValue _ps) throws Exception
	{
		PS = _ps;
		
		// Every posting made by this run uses this exchange market.
		G_xchgmkt = "3";
		
		kn0001 = new KN0001(getGlobal());
		// Each helper obtains this unit's context before its own initial runs. sbrp599 also
		// receives the program name, user, branch and post date so its postings carry them.
		kn0001.obtain(this);
		kn0001.initial(conn,PS);
		
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn,PS);	
	}
	
	/**
	 * Check the command valid or not.
	 */
	
	public void sbrp521_1_chk_command_htrd(Connection conn,Date _pdate,HashMap Lr_Accno,String _tab,HTRDContent Lr_HTRD) throws Exception
	{
		Trace.debug("sbrp521_1_chk_command_htrd.....");
		String _mastertbl="";
		
		// For example, type BU gives "HTRB", while SE or any other type gives "HTRS".
		if("BU".equals(Lr_HTRD.getReftype()))  
		{
			_mastertbl = _tab+"B";
		}
		else
		{
			_mastertbl = _tab+"S";			
		}

		// The branch is the header's transaction branch, so rules for that branch and the 'X'
		// rules both apply.
		ResultSet rs = C_SelTGLC1(conn,_mastertbl,(String)Lr_Accno.get("branch"));
		
		if(rs!=null)
		{
			try
			{
			while(rs.next())
			{
				TGLCContent Lr_TGLC = new TGLCContent();
				
				Lr_TGLC.fetchResult(rs);			
				
				// Rules with any other command are read and ignored.
				if("BUBONDINT".equals(Lr_TGLC.getCommand()))
				{
					sbrp521_1_post_BUBONDINT(conn,_pdate,Lr_HTRD,Lr_TGLC,Lr_Accno);
				}
				else if("SEBONDINT".equals(Lr_TGLC.getCommand()))
				{
					sbrp521_1_post_SEBONDINT(conn,_pdate,Lr_HTRD,Lr_TGLC,Lr_Accno);
				}
				
			}
			}
			finally
			{
				// Closed in finally so a failed posting still releases the rule cursor.
				rs.close();
			}
		}
	}
}
