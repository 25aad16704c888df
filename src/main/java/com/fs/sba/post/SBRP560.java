/*
 * Runs a batch post from the command line. post sets the posting date, rebuilds the account
 * library and helpers, then mainPrepare fills a gl_jrpm temp table with selected jrpm columns and
 * a gl_jrcq temp table that joins jrcq rows to those columns. post_jrcq reads gl_jrcq back,
 * rebuilds a JRPMContent from the copied jrpm columns, looks up customer type and sub-ledger, and
 * forwards RV and RR rows to sbrp561's chk_command_jrcq. The sub-ledger statement prepared in
 * mainPrepare is closed and cleared in post's finally block.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP561S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP560 extends SBAPost {

	/**
	 * Replaced in post with an instance built from the global settings before any lookup runs.
	 */
	private AccountLibrary alib = new AccountLibrary();
	private String prg_msg1 = "";
	private PreparedStatement pSelVTcustinfo = null;
	private SBRP561S1 sbrp561 = new SBRP561S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP560() {
		super("SBRP560");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP560");
	}

	public static void main(final String args[]) {
		try {
			if (args.length > 0) {
				final SBRP560 poster = new SBRP560();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				SBRP560.usage();
			}
		}
		catch (final SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		}
		catch (final java.lang.Throwable ex1) {
			ex1.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage() {
		SBAPost.usage(SBRP560.class);
		SBAPost.usageInfo();
	}

	/**
	 * Resolves the same "gl_jrcq" key as mainPrepare, so it reads the table that method filled.
	 */
	private ResultSet C_SelJRCQ1(final Connection conn) throws Exception {
		final String gl_jrcq = getTableName(conn, "gl_jrcq");
		final KnSQL sql = new KnSQL(this);
		sql.append("select * from " + gl_jrcq + " ");
		return sql.executeQuery(conn);
	}

	/**
	 * Creates both temp tables and the lookup statement; post_jrcq depends on all three.
	 */
	private void mainPrepare(final Connection conn, final Date _pdate) throws Exception {
		final boolean informix = KN0001.isINFORMIX(conn);
		final String gl_jrpm = getTableName(conn, "gl_jrpm");
		final String gl_jrcq = getTableName(conn, "gl_jrcq");
		final KnSQL sql = new KnSQL(this);

		// Informix takes the temp table as "into temp ..." after the query, other databases as "select ... into"
		sql.append(" select s_rpreftype,s_rprefdate,s_rprefno,s_custacct,s_custcode,");
		sql.append(" s_transtype1,s_transtype2,");
		sql.append(" s_trxbranch,s_trxmktid,s_trxteamid,s_xchgmkt");
		if (!informix) sql.append(" into " + gl_jrpm);
		sql.append(" from jrpm");
		// Keeps jrpm rows effective on the given date, or effective earlier with rprefdate on that
		// date; one binding of pdate supplies all three placeholders.
		sql.append(" where s_effdate = ?pdate or");
		sql.append(" (s_rprefdate = ?pdate and s_effdate < ?pdate)");

		if (informix) sql.append(" into temp " + gl_jrpm + " with no log");

		sql.setParameter("pdate", _pdate);
		sql.executeUpdate(conn);

		sql.clear();
		// Each jrcq row gets its jrpm parent's transaction types, customer and branch/market/team
		// columns, so post_jrcq can rebuild the parent from one row.
		sql.append(" select a.*,b.s_transtype1,b.s_transtype2,b.s_custacct,b.s_custcode,");
		sql.append("    b.s_trxbranch,b.s_trxmktid,b.s_trxteamid,s_xchgmkt");
		if (!informix) sql.append(" into " + gl_jrcq);
		sql.append(" from jrcq a, " + gl_jrpm + " b");
		sql.append(" where a.s_rpreftype = b.s_rpreftype");
		sql.append(" and a.s_rprefdate = b.s_rprefdate");
		sql.append(" and a.s_rprefno   = b.s_rprefno");
		// Only jrcq rows of reference types OT, VT, OI and OC are copied; others never reach the
		// posting loop.
		sql.append(" and a.s_reftype in ('OT','VT','OI','OC')");

		if (informix) sql.append(" into temp " + gl_jrcq + " with no log");

		sql.executeUpdate(conn);

		final StringBuffer ps_sql = new StringBuffer("select v_subledger from vtcustinfo where v_custcode=?");
		pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
	}

	private void post_jrcq(final Connection conn, final Date _pdate)
		throws Exception {
		// Reads the gl_jrcq temp table, so mainPrepare must have run on this connection first.
		final ResultSet rs = C_SelJRCQ1(conn);
		String _subledger = "";
		String _custtype = "";
		try {

		if (rs != null) {
			while (rs.next()) {
				final JRCQContent Lr_JRCQ = new JRCQContent();
				final JRPMContent Lr_JRPM = new JRPMContent();
				Lr_JRCQ.fetchResult(rs);

				// The parent record is rebuilt from the jrpm columns that mainPrepare copied into
				// each gl_jrcq row, with no further query.
				Lr_JRPM.setRpreftype(rs.getString("s_rpreftype"));
				Lr_JRPM.setRprefdate(rs.getDate("s_rprefdate"));
				Lr_JRPM.setRprefno(rs.getString("s_rprefno"));
				Lr_JRPM.setCustacct(rs.getString("s_custacct"));
				Lr_JRPM.setCustcode(rs.getString("s_custcode"));
				Lr_JRPM.setTrxbranch(rs.getString("s_trxbranch"));
				Lr_JRPM.setTrxmktid(rs.getString("s_trxmktid"));
				Lr_JRPM.setTrxteamid(rs.getString("s_trxteamid"));
				Lr_JRPM.setXchgmkt(rs.getString("s_xchgmkt"));
				Lr_JRPM.setTranstype1(rs.getString("s_transtype1"));
				Lr_JRPM.setTranstype2(rs.getString("s_transtype2"));

				VTACCContent vtacc = new VTACCContent();
				// Customer type comes from the account info found by the parent's account and
				// customer code.
				vtacc = alib.getVTAccountInfo(conn, Lr_JRPM.getCustacct(), Lr_JRPM.getCustcode());
				_custtype = vtacc.getCusttype();

				pSelVTcustinfo.clearParameters();
				pSelVTcustinfo.setString(1, Lr_JRPM.getCustcode());
				final ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();
				// Reset per row so a customer missing from vtcustinfo gets an empty sub-ledger,
				// not the previous row's value.
				_subledger = "";
				if (rs_custinfo.next()) _subledger = rs_custinfo.getString("v_subledger");

				// Only RV and RR rows are forwarded, e.g. an RV row for customer code C1 goes on
				// with C1's account type and sub-ledger; other types are read but skipped.
				if ("RV".equals(Lr_JRCQ.getRpreftype()) || "RR".equals(Lr_JRCQ.getRpreftype())) {
					sbrp561.chk_command_jrcq(conn, _pdate, _subledger, _custtype, "JRCQ", Lr_JRCQ, Lr_JRPM);
				}
				rs_custinfo.close();
			}
		}
		} finally {
			rs.close();
		}
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBRP560.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP560";
	}

	/**
	 * Logs the start time before the post date is defaulted.
	 */
	public int post(final Connection conn, final Connection refconn, final String userid, final String userbranch)
		throws Exception {
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		if (getPostdate() == null) setPostdate(PS.KNDATE);
		// Rebuilt with the global settings before setSubPost and the posting loop use it.
		alib = new AccountLibrary(getGlobal());
		setSubPost(conn);
		log("Program running in Step Post JRCQ to GL");
		// mainPrepare sits inside the try, so a failure there still reaches the cleanup; the null
		// check covers a failure before the statement was prepared.
		try {
			mainPrepare(conn, getPostdate());
			post_jrcq(conn, getPostdate());
		}
		finally {
			if (pSelVTcustinfo != null) pSelVTcustinfo.close();
			// Cleared so a later post call on this object does not see a closed statement.
			pSelVTcustinfo = null;
		}
		log("Process OK.");
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		log("End of Program.");
		return 0;
	}

	/**
	 * Replaces both helpers with instances built from the global settings, gives each the program
	 * name, user, branch and post date, then initialises each with the connection and PS.
	 */
	public void setSubPost(final Connection conn) throws Exception {
		sbrp561 = new SBRP561S1(getGlobal());
		sbrp561.obtain(this);
		sbrp561.setProgname(getProgram());
		sbrp561.setUserid(getUserid());
		sbrp561.setUserbranch(getUserbranch());
		sbrp561.setPostdate(getPostdate());
		sbrp561.initial(conn, PS);

		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgram());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}

}
