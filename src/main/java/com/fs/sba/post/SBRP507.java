/*
 * Selects jcdd detail rows for references that fall due on a working date and passes the
 * qualifying ones to SBRP517S1.chk_command_jcdd2. The working date is the kndate property, which
 * defaults to PS.KNDATE and can be set from a string. mainPrepare builds three session tables in
 * dependency order: zero-amount jcdm rows due that day, the reference keys to process, and the
 * jcdd rows matching those keys. post_jcdd2 reads the last table, looks up each customer's
 * subledger and type through KN0001, and filters the rows by reference type before passing them
 * on.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP517S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBRP507 extends SBAPost {

	/**
	 * This is the customer lookup helper. setSubPost replaces it with one built from the global
	 * settings and initialised on the post connection.
	 */
	private KN0001 kn0001 = new KN0001();
	private SBRP599S1 sbrp599 = new SBRP599S1();
	private SBRP517S1 sbrp517 = new SBRP517S1();

	public SBRP507() {
		super("SBRP507");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null); // explict
		setProgram("SBRP507");
	}

	public static void main(String args[]) {

		try {

			if (args.length > 0) {
				SBRP507 poster = new SBRP507();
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
		usage(SBRP507.class);
		SBRP507.usageInfo();
	}

	/**
	 * Add other usage info
	 */
	public static void usageInfo() {
		// Adds the -kndate option to the common usage text.
		SBAPost.usageInfo();
		System.out.println("\t-kndate         yyyymmdd");
	}

	// Function For Select MASTER RECORD

	private ResultSet C_SelJCDD1(Connection conn) throws Exception {

		String tabname = getTableName(conn, "gl_jcdd");

		KnSQL knsql = new KnSQL(this);
		// No filter is applied here, because mainPrepare already limited gl_jcdd to the keys in
		// gl_jrpm.
		knsql.append("select * from " + tabname + " ");

		return knsql.executeQuery(conn);

	}

	// Common Post Module
	private void post_jcdd2(Connection conn, Date _pdate) throws Exception {

		// One record object is refilled for every row instead of being created per row.
		JCDDContent Lr_JCDD = new JCDDContent();
		String _subledger = "";
		String _custtype = "";

		ResultSet rs_SelJCDD1 = this.C_SelJCDD1(conn);
		try {

		if (rs_SelJCDD1 != null) {
			while ((rs_SelJCDD1.next())) {
				Lr_JCDD.fetchResult(rs_SelJCDD1);

				// Select get Security Subledger
				_subledger = this.kn0001.kn_cust_sublg(conn,
						Lr_JCDD.getCustcode());
				Trace.debug("_subledger ..." + _subledger);

				// Select get Security Type
				_custtype = this.kn0001.kn_cust_custtype(conn,
						Lr_JCDD.getCustcode());
				Trace.debug("_custtype ..." + _custtype);

				// && binds tighter than ||, so a row qualifies when it is DN with reftype SE, or
				// CN with reftype BU or EW. CN with SE, for example, is skipped.
				if ("DN".equals(Lr_JCDD.getCdreftype())
						&& "SE".equals(Lr_JCDD.getReftype())
						|| "CN".equals(Lr_JCDD.getCdreftype())
						&& ("BU".equals(Lr_JCDD.getReftype()) || "EW"
								.equals(Lr_JCDD.getReftype()))) {

					this.sbrp517.chk_command_jcdd2(conn, _pdate, _subledger,
							_custtype, "JCDD", Lr_JCDD);
				}

			}
		}
		} finally {
			rs_SelJCDD1.close();
		}
	}

	public String fetchVersion() {
		return super.fetchVersion() + SBRP507.class + "=$Revision$\n";
	}

	public String getInformation() {
		return "Post of SBRP507";
	}

	public Date getKndate() {
		return this.getDateProperty("kndate");
	}

	public void mainPrepare(Connection conn) throws Exception {

		boolean is_informix = KN0001.isINFORMIX(conn);

		String jcdm_temptable = getTableName(conn, "jcdm_temptable");
		String gl_jrpm = getTableName(conn, "gl_jrpm");
		String gl_jcdd = getTableName(conn, "gl_jcdd");

		// Create JCDM Temp for Select Flag
		KnSQL sql = new KnSQL(this);

		sql.append(" select * ");
		if (!is_informix) {
			sql.append("into " + jcdm_temptable);
		}
		sql.append(" from jcdm   ");
		// These are zero-amount jcdm rows due on kndate. Their keys join the key set built below
		// even without a matching jrpm row.
		sql.append("  where s_duedate = ?KN_DATE and s_amt = 0  ");

		if (is_informix) {
			sql.append(" into temp " + jcdm_temptable + " with no log");
		}

		sql.setParameter("KN_DATE", getKndate());
		sql.executeUpdate(conn);

		// Create JRPM TEMP
		sql.clear();

		// This takes the keys of flagged jrpm groups whose earliest s_effdate is kndate. A
		// reference effective on the 10th and the 15th is excluded when kndate is the 15th,
		// because its minimum is the 10th. UNION merges in keys from jcdm_temptable, so that table
		// must already exist.
		sql.append(" select s_cdreftype,s_cdrefdate,s_cdrefno ");
		if (!is_informix) {
			sql.append("into " + gl_jrpm);
		}
		sql.append(" from jrpm  ");
		sql.append("  where s_duepostflag = '1'  ");
		sql.append("  group by s_cdreftype,s_cdrefdate,s_cdrefno  ");
		sql.append("  having min(s_effdate) = ?KN_DATE  ");
		sql.append("  union  ");
		sql.append("  select s_cdreftype,s_cdrefdate,s_cdrefno from "
				+ jcdm_temptable + "  ");
		// On Informix the INTO TEMP clause follows the whole union, not its first part.
		if (is_informix) {
			sql.append(" into temp " + gl_jrpm + " with no log");
		}

		sql.setParameter("KN_DATE", getKndate());
		sql.executeUpdate(conn);

		sql.clear();
		sql.append(" create index gl_jrpm_idx on " + gl_jrpm
				+ " (s_cdreftype,s_cdrefdate,s_cdrefno) ");
		sql.executeUpdate(conn);
		// Create JRPM TEMP SUCCESS

		// Create READ JCDD TEMP

		sql.clear();
		sql.append(" select jcdd.*  ");
		if (!is_informix) {
			sql.append("into " + gl_jcdd);
		}
		// Copies every jcdd row whose full reference key appears in gl_jrpm, so gl_jrpm must be
		// built first.
		sql.append(" from jcdd, " + gl_jrpm + " j  ");
		sql.append(" where jcdd.s_cdreftype = j.s_cdreftype  ");
		sql.append("   and jcdd.s_cdrefdate = j.s_cdrefdate  ");
		sql.append("   and jcdd.s_cdrefno   = j.s_cdrefno  ");

		if (is_informix) {
			sql.append(" into temp " + gl_jcdd + " with no log");
		}
		sql.executeUpdate(conn);

		// Create Index JCDD
		sql.clear();
		sql.append(" create index gl_jcdd_idx on " + gl_jcdd + " (s_custcode) ");
		sql.executeUpdate(conn);

	}

	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		// The default is stored before mainPrepare and post_jcdd2, which both read kndate.
		if (getKndate() == null)
			setKndate(PS.KNDATE);

		setSubPost(conn);

		// Create Temporary Table
		mainPrepare(conn);

		Trace.debug(this, "post : SBRP507");

		log("Program running in Step Post JCDD to G");

		post_jcdd2(conn, getKndate());

		log("End for Process.");

		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		return 0;
	}

	public void setKndate(Date postdate) {

		getProperties().put("kndate", postdate);
	}

	public void setKndate(String kndate) {
		// Parses the text with butil.parseSQLDate and stores the result through the Date overload.
		setKndate(butil.parseSQLDate(kndate));
	}

	public void setSubPost(Connection privateConnection) throws Exception {
		// kn0001 is initialised first because post_jcdd2 uses it for two lookups on every row. The
		// two posting helpers get the program, user and branch, but no post date.
		this.kn0001 = new KN0001(this.getGlobal());
		this.kn0001.obtain(this);
		this.kn0001.initial(privateConnection, this.PS);

		this.sbrp599 = new SBRP599S1(this.getGlobal());
		this.sbrp599.obtain(this);
		this.sbrp599.setProgname(this.getProgram());
		this.sbrp599.setUserid(this.getUserid());
		this.sbrp599.setUserbranch(this.getUserbranch());
		this.sbrp599.initial(privateConnection, this.PS);

		this.sbrp517 = new SBRP517S1(this.getGlobal());
		this.sbrp517.obtain(this);
		this.sbrp517.setProgname(this.getProgram());
		this.sbrp517.setUserid(this.getUserid());
		this.sbrp517.setUserbranch(this.getUserbranch());
		this.sbrp517.initial(privateConnection, this.PS);

	}

}
