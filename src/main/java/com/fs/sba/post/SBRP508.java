/*
 * Selects jcdm records whose references first became effective on the post date and hands each one
 * to SBRP518S1.chk_command_jcdm2, tagged "JCDM". post sets a default post date and configures the
 * SBRP518S1 and SBRP599S1 helpers. mainPrepare then builds a session table of reference keys from
 * jrpm, a session table of the jcdm rows matching those keys, and a prepared subledger lookup.
 * post_jcdm2 reads every row of that jcdm table and works out the customer's type and subledger
 * before passing the row on. post closes the shared lookup statement afterwards, even when posting
 * throws.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP518S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP508 extends SBAPost {

	// Class local field
	private AccountLibrary alib = new AccountLibrary();
	private String prg_msg1 = "";
	/**
	 * Created in mainPrepare, then closed and set back to null by post once post_jcdm2 finishes.
	 */
	private PreparedStatement pSelVTcustinfo = null;
	private SBRP518S1 sbrp518 = new SBRP518S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP508() {
		super("SBRP508");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP508");
	}

	public static void main(String args[]) {

		try {

			if (args.length > 0) {
				SBRP508 poster = new SBRP508();
				// --- Mark use PrivateConnection ---
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + sqle.getErrorCode());
			System.exit(1);
		} catch (Throwable th) {
			th.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage() {
		usage(SBRP508.class);
		SBRP508.usageInfo();
	}

	/**
	 * Returns every row, because mainPrepare applied the date restriction when it filled gl_jcdm.
	 */
	private ResultSet C_SelJCDM1(Connection conn) throws Exception {
		Trace.debug("C_SelJCDM1.....");
		String gl_jcdm = getTableName(conn, "gl_jcdm");
		KnSQL sql = new KnSQL(this);
		sql.append("select * from " + gl_jcdm + " ");
		return sql.executeQuery(conn);
	}

	private void mainPrepare(Connection conn) throws Exception {

		boolean is_informix = KN0001.isINFORMIX(conn);

		String gl_jcdm = getTableName(conn, "gl_jcdm");
		String gl_jrpm = getTableName(conn, "gl_jrpm");

		KnSQL sql = new KnSQL(this);
		sql.append(" select s_cdreftype,s_cdrefdate,s_cdrefno ");
		if (!is_informix) {
			sql.append("into " + gl_jrpm);
		}
		sql.append(" from jrpm ");
		sql.append(" group by s_cdreftype,s_cdrefdate,s_cdrefno ");
		// A key qualifies when the earliest s_effdate across its jrpm rows equals the post date,
		// with no s_duepostflag filter. Rows effective on the 3rd and the 9th qualify only for a
		// post date of the 3rd.
		sql.append(" having min(s_effdate) = ?postdate ");

		if (is_informix) {
			sql.append(" into temp " + gl_jrpm + " with no log");
		}
		sql.setParameter("postdate", getPostdate());
		sql.executeUpdate(conn);

		sql.clear();
		// Only s_cdrefdate is indexed, ahead of the join on the full key below.
		sql.append("create index gl_jrpm_idx on " + gl_jrpm + " (s_cdrefdate)");
		sql.executeUpdate(conn);

		sql.clear();
		sql.append(" select jcdm.* ");
		if (!is_informix) {
			sql.append("into " + gl_jcdm);
		}

		// This join needs gl_jrpm to exist. It copies each jcdm row whose whole reference key
		// gl_jrpm contains.
		sql.append("  from jcdm, " + gl_jrpm + " j ");
		sql.append(" where ");
		sql.append(" jcdm.s_cdreftype = j.s_cdreftype");
		sql.append(" and jcdm.s_cdrefdate = j.s_cdrefdate");
		sql.append(" and jcdm.s_cdrefno   = j.s_cdrefno");

		if (is_informix) {
			sql.append(" into temp " + gl_jcdm + " with no log");
		}
		sql.executeUpdate(conn);

		StringBuffer ps_sql = new StringBuffer(
				"select v_subledger from vtcustinfo where v_custcode=?");
		// Prepared once here and then run for every row in post_jcdm2.
		this.pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
	}

	// Common Post Module
	private void post_jcdm2(Connection conn, Date _pdate) throws Exception {

		JCDMContent Lr_JCDM = new JCDMContent();

		ResultSet rs = C_SelJCDM1(conn);
		String _subledger = "";
		String _custtype = "";
		try {

		if (rs != null) {
			while (rs.next()) {
				Lr_JCDM = new JCDMContent();
				Lr_JCDM.fetchResult(rs);

				VTACCContent vtacc = new VTACCContent();
				// The customer type comes from the account record for the row's account and
				// customer code.
				vtacc = alib.getVTAccountInfo(conn, Lr_JCDM.getCustacct(),
						Lr_JCDM.getCustcode());
				_custtype = vtacc.getCusttype();

				pSelVTcustinfo.clearParameters();
				pSelVTcustinfo.setString(1, Lr_JCDM.getCustcode());
				ResultSet rs_custinfo = pSelVTcustinfo.executeQuery();

				// A customer without a vtcustinfo row gets an empty subledger, set in the else
				// branch, instead of the previous row's value.
				if (rs_custinfo.next()) {
					_subledger = rs_custinfo.getString("v_subledger");
				} else {
					_subledger = "";
				}
				Trace.debug("custcode=" + Lr_JCDM.getCustcode() + "_custtype="
						+ _custtype + ",_subledger=" + _subledger);
				rs_custinfo.close();

				this.sbrp518.chk_command_jcdm2(conn, _pdate, _subledger,
						_custtype, "JCDM", Lr_JCDM);
			}
		}
		} finally {
			// Only the row cursor is closed here, because post closes the lookup statement.
			rs.close();
		}

	}

	public String fetchVersion() {
		return super.fetchVersion() + SBRP508.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP508";
	}

	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception {

		// The default is set before setSubPost, which passes the post date to both helpers.
		if (getPostdate() == null)
			setPostdate(PS.KNDATE);

		setSubPost(conn);

		log("Program running in Step Post JCDM to GL");
		mainPrepare(conn);

		prg_msg1 = ("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		log(prg_msg1);
		try {
			post_jcdm2(conn, this.getPostdate());
		} finally {
			// This runs even if post_jcdm2 throws. Setting the field to null marks the statement
			// as closed, so it is not closed twice.
			if (pSelVTcustinfo != null) {
				pSelVTcustinfo.close();
				pSelVTcustinfo = null;
			}
		}
		log("Process OK.");

		prg_msg1 = ("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		log(prg_msg1);
		log("End of Program.");
		return 0;
	}

	public void setSubPost(Connection conn) throws Exception {
		this.sbrp518 = new SBRP518S1(this.getGlobal());
		this.sbrp518.obtain(this);
		this.sbrp518.setProgname(this.getProgram());
		this.sbrp518.setUserid(this.getUserid());
		this.sbrp518.setUserbranch(this.getUserbranch());
		this.sbrp518.setPostdate(this.getPostdate());
		this.sbrp518.initial(conn, this.PS);

		this.sbrp599 = new SBRP599S1(this.getGlobal());
		this.sbrp599.obtain(this);
		this.sbrp599.setProgname(this.getProgram());
		this.sbrp599.setUserid(this.getUserid());
		this.sbrp599.setUserbranch(this.getUserbranch());
		this.sbrp599.setPostdate(this.getPostdate());
		this.sbrp599.initial(conn, this.PS);
	}

}
