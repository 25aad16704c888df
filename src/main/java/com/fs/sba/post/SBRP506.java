/*
 * Selects jcdm records tied to the post date and hands each one to SBRP516S1.chk_command_jcdm,
 * tagged "JCDM". post first sets a default post date and configures the SBRP516S1 and SBRP599S1
 * helpers with it. mainPrepare then copies the matching jcdm rows into a session table and
 * prepares a subledger lookup. post_jcdm reads that table and works out each customer's type and
 * subledger. The lookup statement is shared state: mainPrepare creates it and post_jcdm closes it,
 * so the three steps must run in that order.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP516S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP506 extends SBAPost {

	// Class local field
	private AccountLibrary alib = new AccountLibrary();
	private String prg_msg1 = "";
	/**
	 * Looks up a customer's v_subledger. It is valid only between mainPrepare, which prepares it,
	 * and the end of post_jcdm, which closes it.
	 */
	private PreparedStatement pSelVTcustinfo = null;
	private SBRP516S1 sbrp516 = new SBRP516S1();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	public SBRP506() {
		super("SBRP506");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP506");
	}

	/**
	 * Any argument runs the post on a private, non-pooled connection, and no arguments prints
	 * usage. A thrown SQLException or other Throwable exits with status 1 before the final exit(0)
	 * is reached.
	 */
	public static void main(String args[]) {

		try {

			if (args.length > 0) {
				SBRP506 poster = new SBRP506();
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
		usage(SBRP506.class);
		SBRP506.usageInfo();
	}

	/**
	 * The session table holds rows whose s_cdrefdate or s_duedate equals the post date, and this
	 * filter drops those referenced later. With cdrefdate on the 15th, a row due on the 15th but
	 * referenced on the 20th is skipped.
	 */
	private ResultSet C_SelJCDM1(Connection conn, Date cdrefdate)
			throws Exception {
		String gl_jcdm = getTableName(conn, "gl_jcdm");
		KnSQL sql = new KnSQL(this);
		sql.append("select * from " + gl_jcdm
				+ " where s_cdrefdate <= ?cdrefdate ");
		sql.setParameter("cdrefdate", cdrefdate);
		return sql.executeQuery(conn);
	}

	private void mainPrepare(Connection conn) throws Exception {

		// --- Create temp table ---
		boolean is_informix = KN0001.isINFORMIX(conn);
		String gl_jcdm = getTableName(conn, "gl_jcdm");
		// Informix puts INTO TEMP ... WITH NO LOG after the WHERE clause, while other databases
		// put SELECT ... INTO before FROM, so the INTO part is appended in one of two places.
		KnSQL sql = new KnSQL(this);
		sql.append("select * ");
		if (!is_informix) {
			sql.append("into " + gl_jcdm);
		}
		sql.append(" from jcdm");
		sql.append(" where (s_cdrefdate=?postdate or s_duedate=?postdate) ");
		if (is_informix) {
			sql.append(" into temp " + gl_jcdm + " with no log");
		}
		sql.setParameter("postdate", getPostdate());
		sql.executeUpdate(conn);
		sql.clear();
		sql.append("create index gl_jcdm_idx on " + gl_jcdm
				+ " (s_cdrefdate,s_custcode)");
		sql.executeUpdate(conn);

		StringBuffer ps_sql = new StringBuffer(
				"select v_subledger from vtcustinfo where v_custcode=?");
		this.pSelVTcustinfo = conn.prepareStatement(ps_sql.toString());
	}

	// Common Post Module
	private void post_jcdm(Connection conn, Date _pdate) throws Exception {

		JCDMContent Lr_JCDM = new JCDMContent();

		ResultSet rs = C_SelJCDM1(conn, this.getPostdate());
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
				// Resetting this for each row gives a customer with no vtcustinfo row an empty
				// subledger instead of the previous row's value.
				_subledger = "";

				if (rs_custinfo.next()) {
					_subledger = rs_custinfo.getString("v_subledger");
				}

				rs_custinfo.close();

				this.sbrp516.chk_command_jcdm(conn, _pdate, _subledger,
						_custtype, "JCDM", Lr_JCDM);

			}

		} // end rs

		} finally {
			rs.close();
			// Because the shared statement is closed here, post_jcdm can run only once after each
			// mainPrepare.
			pSelVTcustinfo.close();
		}

	}

	public String fetchVersion() {
		return super.fetchVersion() + SBRP506.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP506";
	}

	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception {

		// The default must be set before setSubPost, which copies the post date into both helpers.
		if (getPostdate() == null)
			setPostdate(PS.KNDATE);

		setSubPost(conn);

		log("Program running in Step Post JCDM to GL");

		mainPrepare(conn);

		prg_msg1 = ("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		log(prg_msg1);
		post_jcdm(conn, this.getPostdate());
		log("Process OK.");

		prg_msg1 = ("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		log(prg_msg1);
		log("End of Program.");
		return 0;
	}

	public void setSubPost(Connection conn) throws Exception {

		// Each helper starts from the global settings, takes this poster's state through obtain,
		// and then gets the program, user, branch and post date before initial prepares it on the
		// same connection.
		this.sbrp516 = new SBRP516S1(this.getGlobal());
		this.sbrp516.obtain(this);
		this.sbrp516.setProgname(this.getProgram());
		this.sbrp516.setUserid(this.getUserid());
		this.sbrp516.setUserbranch(this.getUserbranch());
		this.sbrp516.setPostdate(this.getPostdate());
		this.sbrp516.initial(conn, this.PS);

		this.sbrp599 = new SBRP599S1(this.getGlobal());
		this.sbrp599.obtain(this);
		this.sbrp599.setProgname(this.getProgram());
		this.sbrp599.setUserid(this.getUserid());
		this.sbrp599.setUserbranch(this.getUserbranch());
		this.sbrp599.setPostdate(this.getPostdate());
		this.sbrp599.initial(conn, this.PS);

	}

}
