/*
 * Builds the day's margin records in TMG for the run's post date. post() first clears this run's
 * slice of TMG and the whole JTMG work table. It then lets the SBTP300S2 helper run its four
 * passes, and walks every account open on that date and each of its status rows, creating or
 * recomputing one JTMG row per exchange market through SBTP330S1. The finished JTMG rows are
 * copied into TMG and JTMG is emptied again. The account range and market filters come from
 * properties and are applied the same way in the account query and in the TMG delete.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JTMGContent;
import com.fs.dev.smart.db.VTACCSTATUSContent;
import com.fs.sba.postlib.SBTP300S2;
import com.fs.sba.postlib.SBTP330S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBTP300 extends SBAPost
{
	/**
	 * Both helpers are created by setSubPost with this poster's post date, user and filters, and
	 * stay null until then, so post() must call setSubPost before any helper loop.
	 */
	private SBTP300S2 sbtp300_2	= null;
	private SBTP330S1 sbtp330std = null;
	/**
	 * Holds the latest progress message; each step overwrites it just before logging it.
	 */
	private String G_msg="";
	
	
	public SBTP300()
	{
		super("SBTP300");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
	    setProgram("SBTP300");
	}
	
	/**
	 * Any argument runs the post through mainpost with pooling off, and no arguments prints usage;
	 * the exit status is 1 when the post threw, else 0.
	 */
	public static void main(String args[])
	{
		try
		{
			if (args.length>0)
			{
				SBTP300 poster = new SBTP300();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else
				usage();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage()
	{
		usage(SBTP300.class);
		usageInfo();
	}
	
	public static void usageInfo()
	{
		SBAPost.usageInfo();
		System.out.println("\t-fromaccount  From Account");
		System.out.println("\t-toaccount    To Account");
	}

	/**
	 * Selects accounts open on the post date: opened on or before it, and closed after it or never
	 * closed, skipping customer account type '6'. A blank or null range property adds no bound, so
	 * with fromaccount "A100" and toaccount empty only s_account >= 'A100' is kept. The query runs
	 * on refconn, not conn.
	 */
	private ResultSet C_SelTACC(Connection conn,Connection refconn,java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_custacct,s_custcode,s_account ");
		knsql.append("  from tacc ");
		knsql.append(" where (s_closedate > ?pdate or s_closedate is null) ");
		knsql.append("   and s_custacct <> '6' ");
		knsql.append("   and s_opendate <= ?pdate ");
		if (getFromaccount() != null && !getFromaccount().trim().equals("") ) {
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount", getFromaccount());	
		}
		if (getToaccount() != null && !getToaccount().trim().equals("") ) {
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount", getToaccount());
		}
		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(refconn);
	}
	
	/**
	 * Reads one customer account's rows from vtaccstatus on conn. A nonblank xchgmkt property is a
	 * lower bound (>=), not an exact match, so it keeps that market and every market sorting after
	 * it.
	 */
	private ResultSet C_SelTACCSTATUS(Connection conn,Connection refconn,String _custacct,String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from vtaccstatus ");
		knsql.append(" where v_custacct = ?v_custacct ");
		knsql.append("   and v_custcode = ?v_custcode ");
		if (getXchgmkt() != null && !getXchgmkt().trim().equals("") ) {
			knsql.append(" and v_xchgmkt >= ?v_xchgmkt ");
			knsql.setParameter("v_xchgmkt", getXchgmkt());	
		}
		knsql.setParameter("v_custacct", _custacct);
		knsql.setParameter("v_custcode", _custcode);
		
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Looks up the JTMG row already built for one market and customer account; post() uses the
	 * result to choose between recomputing and creating.
	 */
	private ResultSet C_SelTMG(Connection conn,String _xchgmkt, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtmg ");
		knsql.append(" where s_xchgmkt  = ?s_xchgmkt ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.setParameter("s_xchgmkt", _xchgmkt);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Removes the JTMG row for that post date, market and account so the recomputed record can be
	 * inserted in its place without leaving two rows.
	 */
	private void Ex_DelForUpdTMG(Connection conn,String _xchgmkt, String _custacct, String _custcode, Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from jtmg ");
		knsql.append(" where s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.setParameter("s_postdate", _pdate);
		knsql.setParameter("s_xchgmkt",  _xchgmkt);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		
		knsql.executeUpdate(conn);
	}	

	/**
	 * Empties the whole JTMG work table, with no filter.
	 */
	private void Ex_DelJTMG(Connection conn) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from jtmg");
		knsql.executeUpdate(conn);
	}
	/**
	 * Deletes the TMG rows this run will rebuild, using the same post date, account range and
	 * market lower bound as the selects. It leaves out customer account type '6' and any row that
	 * the database function fn_is_custacct flags for 'FUTURES', so those rows survive a rerun.
	 */
	private void Ex_DelTMG(Connection conn,java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from tmg ");
		knsql.append(" where s_postdate  = ?s_postdate ");
		knsql.append("   and s_custacct <> '6' ");
		knsql.append("   and "+getDBPrefix()+"fn_is_custacct('FUTURES',s_custacct) != '1' ");
		if (getFromaccount() != null && !getFromaccount().trim().equals("") ) {
			knsql.append(" and s_account >= ?fromaccount ");
			knsql.setParameter("fromaccount", getFromaccount());	
		}
		if (getToaccount() != null && !getToaccount().trim().equals("") ) {
			knsql.append(" and s_account <= ?toaccount ");
			knsql.setParameter("toaccount", getToaccount());
		}
		if (getXchgmkt() != null && !getXchgmkt().trim().equals("") ) {
			knsql.append(" and s_xchgmkt >= ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt", getXchgmkt());
		}
		knsql.setParameter("s_postdate", _pdate);
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Copies every JTMG row into TMG with select *, which relies on the two tables having the same
	 * columns in the same order.
	 */
	private void Ex_InsTMG(Connection conn) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("insert into tmg ");
		knsql.append("select * from jtmg ");
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Appends this class and its revision tag to the parent's version text.
	 */
	public String fetchVersion() {
		return super.fetchVersion()+ SBTP300.class +"=$Revision: 1.1 $\n";
	}
	
	/**
	 * The range bounds live in properties, so each query reads their current value when it is
	 * built.
	 */
	public String getFromaccount()
	{
		return getProperty("fromaccount");
	}
	
	public String getInformation()
	{
		return "Post of SBTP300";
	}
	
	public String getToaccount()
	{
		return getProperty("toaccount");
	}

	/**
	 * Returns the number of status rows processed, which is one for each JTMG row inserted in the
	 * account loop.
	 */
	public int post(Connection conn,Connection refconn,String userid,String userbranch) throws Exception
	{
		log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		int rowinsert = 0;

		// Without an explicit post date the run uses PS.KNDATE. This must happen before
		// setSubPost, which copies the date into both helpers.
		if (getPostdate() == null)
			setPostdate(PS.KNDATE);

		setSubPost(conn, refconn);
		
		// prepareTCC2 has an empty body in this class. Clearing TMG first keeps a rerun for the
		// same date from duplicating rows, and clearing JTMG drops anything an earlier run left
		// there.
		sbtp300s_prepareTCC2(conn);
		
		/** 1. Delete other in TMG (.FOR THIS PROCESS) **/
		Ex_DelTMG(conn,getPostdate());

		/** 2. Delete all JTMG **/
		Ex_DelJTMG(conn);

		G_msg="Begin Calculate Debt,Pnused and Marketvalue ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		// The helper passes run in this order before the account loop, so any JTMG rows they write
		// after the clear are visible to the lookups below.
		sbtp300_2.Loop_MCSD(conn,refconn,getPostdate());

		G_msg="Begin Find P/N ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		sbtp300_2.Loop_HPN(conn,getPostdate());

		G_msg="Begin Find Other Collateral ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		sbtp300_2.Loop_HCO(conn,getPostdate());

		G_msg="Begin Loop AR/AP ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		sbtp300_2.find_arap(conn,getPostdate());

		ResultSet rs_taccstatus = null;
		ResultSet rs_tacc = null;
		ResultSet rs_tmg = null;
		/** JTMG  **/
		String _custacct = null;
		String _custcode = null;
		String _account = null;

		G_msg="Begin Loop Account ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		// Lr_TMG is reused across iterations: the found branch refills it from the result set,
		// while the other branch replaces it with a fresh record.
		JTMGContent Lr_TMG  = new JTMGContent();
		Lr_TMG.init(getGlobal());

		VTACCSTATUSContent Lr_TCAS = new VTACCSTATUSContent();
		rs_tacc = C_SelTACC(conn,refconn,getPostdate());
		while (rs_tacc.next()){
			_custacct = rs_tacc.getString("s_custacct");
			_custcode = rs_tacc.getString("s_custcode");
			_account = rs_tacc.getString("s_account");

			// This is one query per account and then one JTMG lookup per status row, so the number
			// of round trips grows with the status rows found.
			rs_taccstatus = C_SelTACCSTATUS(conn,refconn,_custacct,_custcode);
			while (rs_taccstatus.next()){
				Lr_TCAS.fetchResult(rs_taccstatus);
				G_msg="TACCSTATUS Account ["+Lr_TCAS.getCustacct()+"-"+Lr_TCAS.getCustcode()+"] "+BeanUtility.getCurrentTimestamp();
				log(G_msg);

				rs_tmg = C_SelTMG(conn,Lr_TCAS.getXchgmkt(),Lr_TCAS.getCustacct(),Lr_TCAS.getCustcode());
				// An existing row is recomputed by cal_credit_MM, its old copy is deleted by that
				// record's own post date, and the result is inserted, so each market and account
				// keeps a single JTMG row.
				if (rs_tmg != null && rs_tmg.next())
				{
					Lr_TMG.fetchResult(rs_tmg);
					Lr_TMG = sbtp330std.cal_credit_MM(conn,refconn,Lr_TCAS,Lr_TMG, getPostdate());
					Ex_DelForUpdTMG(conn,Lr_TCAS.getXchgmkt(),Lr_TCAS.getCustacct(),Lr_TCAS.getCustcode(),Lr_TMG.getPostdate());
					Lr_TMG.insert(conn);
				}
				else
				{
					// With no prior row, a new record gets the post date, the account keys and the
					// market, and every amount starts at zero before cal_credit_MM computes from
					// it.
					Lr_TMG = new JTMGContent();
					Lr_TMG.init(getGlobal());
					Lr_TMG.setPostdate(getPostdate());
					Lr_TMG.setAccount(_account);
					Lr_TMG.setCustacct(Lr_TCAS.getCustacct());
					Lr_TMG.setCustcode(Lr_TCAS.getCustcode());
					Lr_TMG.setXchgmkt(Lr_TCAS.getXchgmkt());
					Lr_TMG.setDebt(BigDecimal.ZERO);
					Lr_TMG.setPnused(BigDecimal.ZERO);
					Lr_TMG.setMktval(BigDecimal.ZERO);
					Lr_TMG.setMktvalbis(BigDecimal.ZERO);
					Lr_TMG.setMktright(BigDecimal.ZERO);
					Lr_TMG.setMktrightbis(BigDecimal.ZERO);
					Lr_TMG.setMktpledgef(BigDecimal.ZERO);
					Lr_TMG.setMktpledgefbis(BigDecimal.ZERO);
					Lr_TMG.setMktpledgem(BigDecimal.ZERO);
					Lr_TMG.setMktpledgembis(BigDecimal.ZERO);
					Lr_TMG.setArtrade(BigDecimal.ZERO);
					Lr_TMG.setAptrade(BigDecimal.ZERO);
					Lr_TMG.setArredeem(BigDecimal.ZERO);
					Lr_TMG.setArmoninterest(BigDecimal.ZERO);
					Lr_TMG.setAroverdue(BigDecimal.ZERO);
					Lr_TMG.setPnamt1(BigDecimal.ZERO);
					Lr_TMG.setPnamt2(BigDecimal.ZERO);
					Lr_TMG.setCollateral1(BigDecimal.ZERO);
					Lr_TMG.setCollateral2(BigDecimal.ZERO);
					Lr_TMG.setCashbalance(BigDecimal.ZERO);
					Lr_TMG = sbtp330std.cal_credit_MM(conn,refconn,Lr_TCAS,Lr_TMG, getPostdate());
					Lr_TMG.insert(conn);
				}
				rs_tmg.close();
				// Counts every status row, whether its record was recomputed or created.
				rowinsert++;
			}
			rs_taccstatus.close();
		}
		rs_tacc.close();
		G_msg="End Loop Account ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);

		// JTMG now holds the finished rows. Copying them to TMG and then clearing JTMG leaves the
		// work table empty for the next run.
		Ex_InsTMG(conn);
		G_msg="End insert TMG today ["+BeanUtility.getCurrentTimestamp()+"]";
		log(G_msg);
		/** clean up JTMG after copying into TMG **/
		Ex_DelJTMG(conn);

		log("End for Process.");
		log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
		return rowinsert;
	}
	
	
	 public void sbtp300s_prepareTCC2(Connection conn) throws Exception{
	 }
	/**
	 * Sets the Fromaccount
	 * @param fromaccount The fromaccount to set
	 */
	public void setFromaccount(String fromaccount)
	{
		this.setProperty("fromaccount",fromaccount);
	}
	
	/**
	 * Builds both helpers from the shared global and this poster, copying the post date, range
	 * filters, user and branch. Only SBTP300S2 receives the market filter and refconn. Calling
	 * this again replaces both helpers.
	 */
	public void setSubPost(Connection conn,Connection refconn) throws Exception
	{
		sbtp300_2 = new SBTP300S2(getGlobal());
		sbtp300_2.obtain(this);
		sbtp300_2.setPostdate(this.getPostdate());
		sbtp300_2.setFromaccount(getFromaccount());
		sbtp300_2.setToaccount(getToaccount());
		sbtp300_2.setXchgmkt(getXchgmkt());
		sbtp300_2.setUserid(this.getUserid());
		sbtp300_2.setUserbranch(this.getUserbranch());
		sbtp300_2.initial(conn,refconn,PS);
		
		sbtp330std = new SBTP330S1(getGlobal());
		sbtp330std.obtain(this);
		sbtp330std.setPostdate(this.getPostdate());
		sbtp330std.setFromaccount(getFromaccount());
		sbtp330std.setToaccount(getToaccount());
		sbtp330std.setUserid(this.getUserid());
		sbtp330std.setUserbranch(this.getUserbranch());
		sbtp330std.initial(conn,PS);
	}
	
	/**
	 * Sets the Toaccount
	 * @param toaccount The toaccount to set
	 */
	public void setToaccount(String toaccount)
	{
		this.setProperty("toaccount",toaccount);
	}
	
}
