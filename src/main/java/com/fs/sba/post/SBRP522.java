/*
 * Runs a batch post from the command line. main builds the poster and hands its arguments to the
 * inherited mainpost; post sets the posting date, sets up two helper posters with this poster's
 * settings, then calls mainPrepare. mainPrepare fills a jcdm temp table from jcdm joined with
 * jrpm, fills a jcdd temp table with the jcdd rows that match those headers, and prepares a
 * sub-ledger lookup by customer code. brp522_post_jcdm and then brp522_post_jcdd read each temp
 * table back, look up customer type and sub-ledger per row, and pass rows of the accepted
 * reference types to the helper's check methods. Both loops share the prepared lookup, which post
 * closes when they finish.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP522S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP522 extends SBAPost {

	/**
	 * The helper built here is replaced in setSubPost; only that replacement is configured and
	 * used by the posting loops.
	 */
	private SBRP522S1 sbrp522_1 = new SBRP522S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();
	private String prg_msg1 = "";
	/**
	 * Prepared by mainPrepare, reused for every row by both posting loops, and closed by post, so
	 * it is only usable between those calls.
	 */
	private PreparedStatement pSelVTcustinfo = null;
	private final AccountLibrary alib = new AccountLibrary();

	public SBRP522() {
		super("SBRP522");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP522");
	}

	/**
	 * With no arguments only the usage text is printed. Errors are printed to stderr, and the
	 * process exits with status 1.
	 */
	public static void main(final String args[]) {
		// With any argument a poster is built with pooling turned off; with none only usage runs
		// and the process still exits with status 0.
		try {
			if (args.length > 0) {
				final SBRP522 poster = new SBRP522();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				SBRP522.usage();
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

	private void brp522_post_jcdd(final Connection conn, final Date _pdate) throws Exception {

		Trace.debug("brp522_post_jcdd.....");

		// Reads the jcdd temp table that mainPrepare filled, so mainPrepare must run on this
		// connection first.
		final ResultSet rs = C_SelJCDD(conn);
		String _custtype = "";
		String _subledger = "";
		try {

		if (rs != null) {
			while (rs.next()) {
				final JCDDContent Lr_JCDD = new JCDDContent();
				Lr_JCDD.fetchResult(rs);
				VTACCContent vtacc = new VTACCContent();
				// Customer type comes from the account info found by account and customer code of
				// the current row.
				vtacc = alib.getVTAccountInfo(conn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode());
				_custtype = vtacc.getCusttype();
				// Clears the previous row's binding before the statement is reused for this
				// customer code.
				pSelVTcustinfo.clearParameters();
				pSelVTcustinfo.setString(1, Lr_JCDD.getCustcode());
				final ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();
				// When vtcustinfo has no row for the customer code, _subledger is reset to an
				// empty string.
				if (rs_custinfo.next()) {
					_subledger = rs_custinfo.getString("v_subledger");
				}
				else {
					_subledger = "";
				}
				rs_custinfo.close();
				// Only reference types BU, SE and EW reach the helper; other rows still pay for
				// both lookups but are skipped, e.g. a row of type "BU" whose customer has no
				// vtcustinfo row is passed on with an empty sub-ledger.
				if ("BU".equals(Lr_JCDD.getReftype()) || "SE".equals(Lr_JCDD.getReftype())
					|| "EW".equals(Lr_JCDD.getReftype())) {
					sbrp522_1.brp522_1_chk_command_jcdd(conn, _pdate, _subledger, _custtype, "JCDD", Lr_JCDD);
				}

			}
		}
		} finally {
			rs.close();
		}
	}

	private void brp522_post_jcdm(final Connection conn, final Date _pdate) throws Exception {

		Trace.debug("brp522_post_jcdm.....");

		// Reads the jcdm temp table that mainPrepare filled.
		final ResultSet rs = C_SelJCDM(conn);
		String _custtype = "";
		String _subledger = "";
		try {

		if (rs != null) {
			while (rs.next()) {
				final JCDMContent Lr_JCDM = new JCDMContent();
				Lr_JCDM.fetchResult(rs);
				VTACCContent vtacc = new VTACCContent();
				vtacc = alib.getVTAccountInfo(conn, Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode());
				// Customer type is read here by column name "s_custtype" from the account info.
				_custtype = vtacc.getString("s_custtype");
				pSelVTcustinfo.clearParameters();
				pSelVTcustinfo.setString(1, Lr_JCDM.getCustcode());
				final ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();
				if (rs_custinfo.next()) {
					_subledger = rs_custinfo.getString("v_subledger");
				}
				else {
					_subledger = "";
				}
				rs_custinfo.close();
				// Only debit/credit reference types DN and CN are forwarded to the helper's jcdm
				// check.
				if ("DN".equals(Lr_JCDM.getCdreftype()) || "CN".equals(Lr_JCDM.getCdreftype())) {
					sbrp522_1.brp522_1_chk_command_jcdm(conn, _pdate, _subledger, _custtype, "JCDM", Lr_JCDM);
				}

			}
		}
		} finally {
			rs.close();
		}
	}

	private ResultSet C_SelJCDD(final Connection conn) throws Exception {
		// Resolves the same "jcdd_temptable" key as mainPrepare, so it reads the table that method
		// created.
		final String jcdd_temptable = getTableName(conn, "jcdd_temptable");
		final KnSQL sql = new KnSQL(this);
		sql.clear();
		sql.append("select * from " + jcdd_temptable + " ");
		return sql.executeQuery(conn);
	}

	private ResultSet C_SelJCDM(final Connection conn) throws Exception {
		// Resolves the same "jcdm_temptable" key as mainPrepare, so it reads the table that method
		// created.
		final String jcdm_temptable = getTableName(conn, "jcdm_temptable");
		final KnSQL sql = new KnSQL(this);
		sql.clear();
		sql.append("select a.* from " + jcdm_temptable + " a ");
		return sql.executeQuery(conn);
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBRP522.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP522";
	}

	/**
	 * Must run before either posting loop: it creates both temp tables and prepares the statement
	 * those loops use.
	 */
	public void mainPrepare(final Connection conn) throws Exception {
		final boolean informix = KN0001.isINFORMIX(conn);
		final String jcdm_temptable = getTableName(conn, "jcdm_temptable");
		final String jcdd_temptable = getTableName(conn, "jcdd_temptable");
		final KnSQL sql = new KnSQL(this);

		// Informix takes the temp table as "into temp ..." after the query, other databases as "select ... into"
		sql.append(" select jcdm.* ");
		if (!informix) sql.append("into " + jcdm_temptable);
		sql.append(" from jcdm,jrpm");
		// First branch: jrpm rows effective on the post date, or effective earlier with rprefdate
		// on the post date, joined to jcdm by reference type, date and number, keeping jcdm rows
		// with zero remaining due, a due post date set, and transtype1 other than '5'.
		sql.append(" where (jrpm.s_effdate      = ?postdate");
		sql.append(" or (jrpm.s_effdate    < ?postdate");
		sql.append(" and jrpm.s_rprefdate  = ?postdate)) ");
		sql.append(" and jrpm.s_cdreftype    = jcdm.s_cdreftype");
		sql.append(" and jrpm.s_cdrefdate    = jcdm.s_cdrefdate");
		sql.append(" and jrpm.s_cdrefno      = jcdm.s_cdrefno");
		sql.append(" and jcdm.s_dueremainamt = 0");
		sql.append(" and jrpm.s_duepostdate is not null");
		sql.append(" and jcdm.s_transtype1   != '5'");
		// Second branch adds jcdm rows due on the post date with a zero amount; a row that meets
		// both branches appears once, since UNION drops duplicate rows.
		sql.append(" union");
		sql.append(" select jcdm.*");
		sql.append(" from jcdm");
		sql.append(" where s_duedate           = ?postdate");
		sql.append(" and s_amt               = 0");
		sql.append(" and jcdm.s_transtype1   != '5'");

		if (informix) sql.append(" into temp " + jcdm_temptable + " with no log");

		// One named binding supplies the post date for all four ?postdate placeholders above.
		sql.setParameter("postdate", getPostdate());
		sql.executeUpdate(conn);

		// Indexes the jcdm temp table on reference date and type before the jcdd join below
		// matches on those columns.
		sql.clear();
		sql.append("create index jcdm_temptable_idx on " + jcdm_temptable
			+ " (s_cdrefdate,s_cdreftype)");
		sql.executeUpdate(conn);

		sql.clear();
		// Keeps only jcdd rows whose reference type, date and number match a row in the jcdm temp
		// table, so jcdd posting covers only the headers chosen above.
		sql.append(" select jcdd.* ");
		if (!informix) sql.append("into " + jcdd_temptable);
		sql.append(" from jcdd," + jcdm_temptable + " b");
		sql.append(" where jcdd.s_cdreftype = b.s_cdreftype");
		sql.append(" and jcdd.s_cdrefdate = b.s_cdrefdate");
		sql.append(" and jcdd.s_cdrefno   = b.s_cdrefno");

		if (informix) sql.append(" into temp " + jcdd_temptable + " with no log");

		sql.executeUpdate(conn);

		final StringBuffer ps_sql = new StringBuffer("select v_subledger from vtcustinfo where v_custcode=?");
		pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
	}

	public int post(final Connection conn, final Connection refconn, final String userid, final String userbranch)
		throws Exception {
		// The default date must be set before setSubPost, which copies getPostdate into both
		// helpers.
		if (getPostdate() == null) setPostdate(PS.KNDATE);

		setSubPost(conn);
		log("Program running in Step Post JCDD,JCDM for WithHolding TAX to GL");
		mainPrepare(conn);
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		// jcdm rows are posted before jcdd rows; the finally block closes the shared statement
		// even if either loop throws.
		try {
			brp522_post_jcdm(conn, getPostdate());
			brp522_post_jcdd(conn, getPostdate());
		}
		finally {
			pSelVTcustinfo.close();
		}
		log("Process OK.");
		prg_msg1 = "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
		log(prg_msg1);
		log("End of Program.");
		// Returns 0 whenever no exception is thrown; failures leave through the exception instead.
		return 0;
	}

	/**
	 * Replaces both helpers with instances built from the global settings, copies program name,
	 * user, branch and post date into each, then initialises each with the connection and PS.
	 */
	public void setSubPost(final Connection conn) throws Exception {
		sbrp522_1 = new SBRP522S1(getGlobal());
		sbrp522_1.obtain(this);
		sbrp522_1.setProgname(getProgram());
		sbrp522_1.setUserid(getUserid());
		sbrp522_1.setUserbranch(getUserbranch());
		sbrp522_1.setPostdate(getPostdate());
		sbrp522_1.initial(conn, PS);

		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgram());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}
}
