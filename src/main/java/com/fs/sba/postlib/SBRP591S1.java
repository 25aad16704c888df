/*
 * Posts one transaction record into ledger totals and detail rows, driven by rule rows read from
 * the tglc table. sbrp591_chk_command_jcdd selects the rules for a master table and the
 * transaction's branch. It sends each rule, by its command name, to one of six posting methods.
 * Each of these checks the transaction's date, type and sometimes its reference type, then runs
 * the shared filter. If all pass, it asks the SBRP599S1 helper to update totals and insert a
 * detail row. initial must run before posting, because it rebuilds both helpers with the global
 * bean and this unit's settings.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP591S1 extends SBAPostUnit {

	/**
	 * Both helpers start as default instances and are replaced in initial; posting without calling
	 * initial first uses these unconfigured ones.
	 */
	private KN0001 kn0001 = new KN0001();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP591S1() {
		this(null);
	}

	public SBRP591S1(GlobalBean global) {
		super("SBRP591S1");
		setGlobalBean(global);
	}

	/**
	 * Returns an open ResultSet that the caller must close. Rows whose s_custbranch is the literal
	 * 'X' match every branch, so wildcard rules come back alongside the branch's own rules.
	 */
	private ResultSet C_SelTGLC1(Connection conn, String masterbl,
			String custbranch) throws Exception {
		KnSQL sql = null;
		try {
			sql = new KnSQL(this);
			sql.append("select * from tglc");
			sql.append(" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
			sql.setParameter("masterbl", masterbl);
			sql.setParameter("custbranch", custbranch);
			return sql.executeQuery(conn);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Posts only when the reference date equals the posting date and transtype1 is "1". There is
	 * no check on the reference type, so CN, DN or any other reference type passes here. The
	 * filter is tested last, so its settle-id lookup runs only after the cheaper checks succeed.
	 */
	private void post_CD_BUAMTNET_TR(Connection conn, Date _pdate, String _subledger, 
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_CD_BUAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			// The totals are updated before the detail row is inserted, both with the same amount.
			// If update_MGL throws, no detail row is written for this rule.
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02",Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * Uses the same checks and arguments as post_CD_BUAMTNET_TR, so a rule with either command
	 * posts the same amount in the same way.
	 */
	private void post_CD_SEAMTNET_TR(Connection conn, Date _pdate, String _subledger, 
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_CD_SEAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02",Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * Adds one condition to the CD checks: the reference type must be exactly "CN". A DN record
	 * with a matching date and type posts nothing under this command.
	 */
	private void post_CN_BUAMTNET_TR(Connection conn, Date _pdate, String _subledger, 
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_CN_BUAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& "CN".equals(Lr_JCDD.getCdreftype())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02",Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * Uses the same conditions and arguments as post_CN_BUAMTNET_TR, including the "CN"
	 * reference-type check.
	 */
	private void post_CN_SEAMTNET_TR(Connection conn, Date _pdate, String _subledger,
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_CN_SEAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& "CN".equals(Lr_JCDD.getCdreftype())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02",Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * Like the CN variant, but requires the reference type to be exactly "DN".
	 */
	private void post_DN_BUAMTNET_TR(Connection conn, Date _pdate, String _subledger, 
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_DN_BUAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& "DN".equals(Lr_JCDD.getCdreftype())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * Uses the same conditions and arguments as post_DN_BUAMTNET_TR, including the "DN"
	 * reference-type check.
	 */
	private void post_DN_SEAMTNET_TR(Connection conn, Date _pdate, String _subledger, 
			String _custtype, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("post_DN_SEAMTNET_TR.....");
		if (fsutil.eq(Lr_JCDD.getCdrefdate(), _pdate)
				&& "1".equals(Lr_JCDD.getTranstype1())
				&& "DN".equals(Lr_JCDD.getCdreftype())
				&& sbrp591_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate());
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0",
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(),
					Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(),
					Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct(),
					Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "",
					"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(),"02",Lr_JCDD.getXchgmkt());
		}
	}

	// each TGLC criterion must match the transaction, or be "X" to match anything
	private boolean sbrp591_chk_filter(Connection conn, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD,
			String _subledger, String _custtype)throws Exception{
		// All nine criteria must pass, and a single failing criterion makes the result false. For
		// example, a rule with custbranch "X" and a custtype containing the given _custtype passes
		// those two checks, but a market id that fails isInset rejects the whole rule. Most
		// criteria use butil.isInset with the transaction value first and the rule value second.
		// The team check instead calls sbrp599.chk_teamid with the rule value first.
		boolean result = false;
		String _settleid = "";
		// The settle id is looked up from the customer code and reference date on every call. A
		// transaction checked against several rules therefore repeats this lookup once per rule.
		_settleid = kn0001.kn_cust_settleid(conn, Lr_JCDD.getCustcode(), Lr_JCDD.getCdrefdate());
		if((butil.isInset(Lr_JCDD.getTrxbranch(), Lr_TGLC.getCustbranch()) || "X".equals(Lr_TGLC.getCustbranch()))
				&& (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC.getCusttype()))
				&& (butil.isInset(Lr_JCDD.getCustacct(), Lr_TGLC.getCustacct()) || "X".equals(Lr_TGLC.getCustacct()))
				&& (butil.isInset(Lr_JCDD.getCustcode(), Lr_TGLC.getCustcode()) || "X".equals(Lr_TGLC.getCustcode()))
				&& (butil.isInset(Lr_JCDD.getTrxmktid(), Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC.getMktid()))
				&& (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC.getSettleid()))
				&& (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDD.getTrxteamid()) || "X".equals(Lr_TGLC.getTeamid()))
				&& (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))
				&& (butil.isInset(Lr_JCDD.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X".equals(Lr_TGLC.getXchgmkt()))){
			result = true;		
		}else{
			result = false;
		}
		return result;
	}

	@Override
	public String fetchVersion() {
		// Appends this class and its revision tag, ending in a newline, to the parent's version
		// text, so each level of the hierarchy adds one line.
		return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBRP591S1.class).append(
				       "=$Revision: FS-20131218-103040 $\n").toString();
	}

	/**
	 * Stores the posting values in PS before building the helpers, because both helpers receive PS
	 * in their own initial. Each helper is created with the global bean and given this unit
	 * through obtain before its initial runs.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn, PS);
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		// The program name, user id, user branch and post date are set on the helper from this
		// unit's values at the time initial is called.
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}

	/**
	 * Rule rows are handled in the order the query returns them, and each one is evaluated on its
	 * own. A transaction that matches several rules therefore posts once per matching rule. Rows
	 * whose command is none of the six names are skipped without posting.
	 */
	public void sbrp591_chk_command_jcdd(Connection conn, Date _pdate, String _subledger, 
			String _custtype, String _mastertbl, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("sbrp591_chk_command_jcdd.....");
		// The transaction's own trxbranch selects the branch rules; rules with branch 'X' are
		// returned as well.
		ResultSet rs = C_SelTGLC1(conn, _mastertbl, Lr_JCDD.getTrxbranch());
		try {
		if(rs != null){
			while (rs.next()) {
				// A fresh content object is filled for each row, so no field values carry over
				// from the previous rule.
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs);
				if("CD_BUAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_CD_BUAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}else if("CD_SEAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_CD_SEAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}else if("DN_BUAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_DN_BUAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}else if("DN_SEAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_DN_SEAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}else if("CN_BUAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_CN_BUAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}else if("CN_SEAMTNET_TR".equals(Lr_TGLC.getCommand())){
					post_CN_SEAMTNET_TR(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}
			}
		}
		} finally {
			// Closes the result set whether posting finishes or throws partway through the rows.
			rs.close();
		}
	}

}
