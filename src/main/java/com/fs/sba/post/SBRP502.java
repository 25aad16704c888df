/*
 * Runs as a command-line posting job for one date, the kndate property, which falls back to
 * PS.KNDATE when unset. It copies the day's mcsd movements and the htr rows referenced that day
 * into two work tables and indexes them. It then walks each movement and collects the customer's
 * subledger and type, the share's exchange market and the htr row's branch, marketing and team
 * ids. Each movement goes to sbrp512.chk_command_mcsd with those values. post fixes the order: set
 * the date, run setSubPost, then mainPrepare, then ebarp512_optimization, then post_mcsd.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP512S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBRP502 extends SBAPost 
{
	/**
	 * Helper objects used while posting; setSubPost replaces kn0001 with one built from
	 * getGlobal() and initialises all three against the posting connection.
	 */
	private KN0001 kn0001 = new KN0001();
	private SBRP599S1 sbrp599 = new SBRP599S1();
	private SBRP512S1 sbrp512 = new SBRP512S1();
	public SBRP502()
	{
		super("SBRP502");
	    setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP502");
	}
	
	/**
	 * Exits with status 1 after a logged SQLException or other Throwable, else 0.
	 */
	public static void main(String[] args) 
	{
		try {
			if (args.length > 0) {
				SBRP502 poster = new SBRP502();
				// Pooling is switched off before mainpost receives the raw arguments.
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
		usage(SBRP502.class);
		usageInfo();
	}
	
	public static void usageInfo()
	{
		SBAPost.usageInfo();
		// Adds the -kndate option, given as yyyymmdd, to the base usage text.
		System.out.println("\t-kndate         yyyymmdd");
	}
	
	public String fetchVersion() 
	{
		return super.fetchVersion() + SBRP502.class + "=$Revision$\n";
	}
	
	public String getInformation()
	{
		return "Post of SBRP502";
	}
	
	public Date getKndate()
	{
		return getDateProperty("kndate");
	}
	
	public void setKndate(Date postdate)
	{
		// Stored in the property map, where getKndate reads it back through getDateProperty.
		this.getProperties().put("kndate", postdate);
	}
	
	public void setKndate(String postdate)
	{
		setKndate(butil.parseSQLDate(postdate));
	}
	
	public void mainPrepare(Connection conn) throws Exception
	{
		// Informix takes the target after the query as "into temp ... with no log"; other
		// databases take "into table" right after the select list, so the clause is appended in
		// one of two places.
		boolean informix = KN0001.isINFORMIX(conn);
		String gl_mcsd = getTableName(conn, "gl_mcsd");
		String gl_htr = getTableName(conn, "gl_htr");		
        KnSQL sql = new KnSQL(this);
        sql.append(" select * ");
        if (!informix)
            sql.append("into " + gl_mcsd);
        
        sql.append(" from mcsd  ");
        // The first branch takes BU in-moves and SE out-moves on the date for every customer. The
        // second takes only TI/TO moves whose vtacc customer type is '5', matched on both account
        // and code. The union drops rows present in both.
        sql.append("  where ((s_intype = 'BU' and s_indate = ?KN_DATE) or ");
        sql.append("        (s_outtype= 'SE' and s_outdate = ?KN_DATE)) ");
        sql.append("  union ");
        sql.append(" select a.* from mcsd a,vtacc b ");
        sql.append("  where ((a.s_intype = 'TI' and a.s_indate = ?KN_DATE) or ");
        sql.append("        (a.s_outtype= 'TO' and a.s_outdate = ?KN_DATE))  ");
        sql.append("        and b.v_custtype = '5'  ");        
        sql.append("        and a.s_custacct = b.v_custacct ");
        sql.append("        and a.s_custcode = b.v_custcode ");
        
        if (informix)
            sql.append(" into temp " + gl_mcsd + " with no log");

        // The single ?KN_DATE name appears four times in the query, and this one binding serves
        // all four.
        sql.setParameter("KN_DATE", getKndate());
        sql.executeUpdate(conn);
        sql.clear();
        // The index covers the two date columns that post_mcsd compares against the post date.
        sql.append(" create index gl_mcsd_idx on " + gl_mcsd + " (s_indate,s_outdate) ");
        sql.executeUpdate(conn);

        sql.clear();        
        sql.append(" select * ");
      
        if (!informix)
            sql.append("into " + gl_htr);
        sql.append(" from htr  ");    
        // Only htr rows referenced on the post date are copied. The index that follows matches the
        // reftype/refdate/refno lookup in C_SelHTR1.
        sql.append("  where s_refdate=?KN_DATE ");
        
        if (informix)
            sql.append(" into temp " + gl_htr + " with no log");

        sql.setParameter("KN_DATE", getKndate());
        sql.executeUpdate(conn);
        sql.clear();

        sql.append(" create index gl_htr_idx2 on " + gl_htr + " (s_reftype,s_refdate,s_refno) ");
        sql.executeUpdate(conn);	
	}
	
	/**
	 * Returns every row of the mcsd work table built by mainPrepare, so mainPrepare must have run
	 * first.
	 */
	private ResultSet C_SelMCSD1(Connection conn) throws Exception
	{
		String gl_mcsd = getTableName(conn, "gl_mcsd");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from " + gl_mcsd + " ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Looks up the branch, marketing and team ids for one htr reference; callers read only the
	 * first matching row.
	 */
	private ResultSet C_SelHTR1(Connection conn,String _reftype,Date _refdate,String _refno) throws Exception
	{
		String gl_htr = getTableName(conn, "gl_htr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_trxbranch,s_trxmktid,s_trxteamid from " + gl_htr + " ");
		knsql.append(" where s_reftype = ?s_reftype ");
		knsql.append("   and s_refdate = ?s_refdate ");
		knsql.append("   and s_refno = ?s_refno  ");
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Closes the result set and then its statement; the finally closes the statement even when
	 * rs.close throws. A null argument is a no-op.
	 */
	private static void closeResult(ResultSet rs) throws SQLException
	{
		if (rs == null) return;
		Statement st = rs.getStatement();
		try {
			rs.close();
		} finally {
			if (st != null) st.close();
		}
	}
	
	private void post_mcsd(Connection conn, Date _pdate) throws Exception
	{ 
		// A single content object is refilled by fetchResult for each row instead of being created
		// per row.
		MCSDContent Lr_MCSD = new MCSDContent();
		String _mktid = "";
        String _teamid = "";
        String _subledger = "";
        String _custtype = "";
        String _xchgmkt = "";
        
        ResultSet rs_SelMCSD1 = C_SelMCSD1(conn);
        try {
	    if(rs_SelMCSD1 != null)
	    {
	    	while(rs_SelMCSD1.next())
	    	{
	    		Lr_MCSD.fetchResult(rs_SelMCSD1);	    		
	    		// Branch, marketing and team are reset for each row. A movement with no matching
	    		// htr row passes empty strings, not the previous row's values.
	    		String _branch = "";
	    		_mktid = "";
                _teamid = "";
                _subledger = kn0001.kn_cust_sublg(conn,Lr_MCSD.getCustcode());
                Trace.debug("_subledger ..." + _subledger );
                _custtype = kn0001.kn_cust_custtype(conn,Lr_MCSD.getCustcode());
                Trace.debug("_custtype ..." + _custtype );
                _xchgmkt = kn0001.kn_share_xchgmkt(conn,Lr_MCSD.getSharecode());
                
                if(fsutil.eq(Lr_MCSD.getIndate(), _pdate))
                {
                	ResultSet rs_SelHTR1 = C_SelHTR1(conn,Lr_MCSD.getIntype(),Lr_MCSD.getIndate(),Lr_MCSD.getInno());
                	try {
                	if(rs_SelHTR1 != null)
                	{
                		if(rs_SelHTR1.next())
                		{
                			_branch = rs_SelHTR1.getString("s_trxbranch");
                			_mktid = rs_SelHTR1.getString("s_trxmktid");
                			_teamid = rs_SelHTR1.getString("s_trxteamid");
                		}
                	}
                	} finally {
                		closeResult(rs_SelHTR1);
                	}
                }
                
                // The out side is checked after the in side. If both dates equal the post date and
                // both lookups find a row, the out-side htr values overwrite the in-side ones.
                if(fsutil.eq(Lr_MCSD.getOutdate(), _pdate))
                {
                	ResultSet rs_SelHTR1 = C_SelHTR1(conn,Lr_MCSD.getOuttype(),Lr_MCSD.getOutdate(),Lr_MCSD.getOutno());
                	try {
                	if(rs_SelHTR1 != null)
                	{
                		if(rs_SelHTR1.next())
                		{
                			_branch = rs_SelHTR1.getString("s_trxbranch");
                			_mktid = rs_SelHTR1.getString("s_trxmktid");
                			_teamid = rs_SelHTR1.getString("s_trxteamid");
                		}
                	}
                	} finally {
                		closeResult(rs_SelHTR1);
                	}
                }
	    		
                // Every work-table row is forwarded, tagged "MCSD" with a zero amount, whether or
                // not an htr match was found.
                sbrp512.chk_command_mcsd(conn,_pdate,_subledger,_custtype,
                		_branch,_mktid,_teamid,_xchgmkt,"MCSD",Lr_MCSD,BigDecimal.ZERO);
	    	}
	    }
	    } finally {
	    	closeResult(rs_SelMCSD1);
	    }
	}
	
	public int post(Connection conn, Connection refconn,
			String userid, String userbranch) throws Exception 
	{
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// Defaulting the date must come before setSubPost and mainPrepare, because both read
		// getKndate or pass it on.
		if (getKndate() == null)
			setKndate(PS.KNDATE);		
		setSubPost(conn);					
		mainPrepare(conn);
		Trace.debug(this, "post : SBRP502S");
		log("Program running in Step Post MCSD to GL");
		sbrp512.ebarp512_optimization(conn,getKndate());
		post_mcsd(conn,getKndate());
		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		
		return 0;
	}
	
	/**
	 * Each helper takes its settings from this poster, plus the program name, user id and branch,
	 * then is initialised with the connection and PS. post_mcsd depends on kn0001 and sbrp512
	 * being ready, so this runs first.
	 */
	public void setSubPost(Connection privateConnection) throws Exception
	{
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(privateConnection,PS);
		
		
		sbrp599.setProgname(getProgram());
		sbrp599.obtain(this);
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.initial(privateConnection,PS);
        	
		sbrp512.setProgname(getProgram());
		sbrp512.obtain(this);
		sbrp512.setUserid(getUserid());
		sbrp512.setUserbranch(getUserbranch());
		sbrp512.initial(privateConnection,PS);

	}
}
