/*
 * Batch job that clears unconfirmed JSH rows for the post date. For each selected JSH row, it
 * writes a "D" log copy, deletes the row, then logs and deletes the JPS rows that share its
 * reftype, refdate and refno. main creates the poster and passes the arguments to mainpost, and
 * post does the work on the given connection. insertLogJSH and insertLogJPS build each log row
 * from the source record, stamped with user, branch, program, action, flag and sequence number.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JPSContent;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.LJPSContent;
import com.fs.dev.smart.db.LJSHContent;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBSP160 extends SBAPost {

	/**
	 * Holds only the most recent deletion message and is overwritten for each JSH row processed.
	 */
	private String G_msg = "";

	public SBSP160() {
		super("SBSP160");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBSP160");
	}

	/*
	 * main
	 */
	public static void main(String args[]) {
		try {
			// With no arguments only the usage text is printed, and the process still exits with
			// status 0.
			if (args.length > 0) {
				SBSP160 poster = new SBSP160();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else {
				usage();
			}
		}
		catch (SQLException t) {
			t.printStackTrace(System.err);
			// SQL failures also report the vendor error code before exiting with status 1.
			System.err.println("ERROR CODE : " + t.getErrorCode());
			System.exit(1);
		}
		catch (Throwable t) {
			t.printStackTrace(System.err);
			System.exit(1);
		}

		// Exit status is 0 only when no exception has been printed.
		System.exit(0);
	}

	/*
	 * usage
	 */
	public static void usage() {
		usage(SBSP160.class);
		usageInfo();
	}

	/*
	 * insertLogJPS
	 */
	private int insertLogJPS(Connection conn, JPSContent jps_rec, String _logaction, int _logseqno, String _logoldflag)
			throws Exception {

		LJPSContent ljps_rec = new LJPSContent();
		ljps_rec.init(getGlobal());

		// The log-specific fields below are set after retain, so they take their values from this
		// method's arguments and the poster's context.
		ljps_rec.retain(jps_rec);

		ljps_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljps_rec.setLoguserid(getUserid());
		ljps_rec.setLoguserbranch(getUserbranch());

		ljps_rec.setLogprogname(getProgram());
		// The edit date comes from PS.KNDATE, while logsysdate holds the current timestamp.
		ljps_rec.setLogeditdate(PS.KNDATE);
		ljps_rec.setLogaction(_logaction);
		ljps_rec.setLogoldflag(_logoldflag);
		ljps_rec.setLogseqno(_logseqno);

		return ljps_rec.insert(conn);
	}

	/*
	 * insertLogJSH
	 */
	private int insertLogJSH(Connection conn, JSHContent jsh_rec, String _logaction, int _logseqno, String _logoldflag)
			throws Exception {

		LJSHContent ljsh_rec = new LJSHContent();
		ljsh_rec.init(getGlobal());

		ljsh_rec.retain(jsh_rec);

		ljsh_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljsh_rec.setLoguserid(getUserid());
		ljsh_rec.setLoguserbranch(getUserbranch());

		ljsh_rec.setLogprogname(getProgram());
		ljsh_rec.setLogeditdate(PS.KNDATE);
		ljsh_rec.setLogaction(_logaction);
		ljsh_rec.setLogoldflag(_logoldflag);
		ljsh_rec.setLogseqno(_logseqno);

		return ljsh_rec.insert(conn);
	}

	/**
	 * Returns every JPS row matching the reftype, refdate and refno key; the caller must close the
	 * ResultSet.
	 */
	public ResultSet C_SelJPS(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jps ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");

		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_reftype", _reftype);

		return knsql.executeQuery(conn);
	}

	/**
	 * Returns only rows for the given date whose reftype is not 'NT' and whose s_pconfirmflag and
	 * s_lconfirmflag are both '0'.
	 */
	public ResultSet C_SelJSH(Connection conn, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jsh ");
		knsql.append(" where s_reftype <> 'NT' ");
		knsql.append("   and s_refdate = ?s_refdate ");
		knsql.append("   and s_pconfirmflag = '0' ");
		knsql.append("   and s_lconfirmflag = '0' ");

		knsql.setParameter("s_refdate", _pdate);

		return knsql.executeQuery(conn);
	}

	/**
	 * Deletes the JPS rows for the key and returns the number of rows removed.
	 */
	public int Ex_UpdJPS(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from jps ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");

		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_reftype", _reftype);

		return knsql.executeUpdate(conn);

	}

	/**
	 * Deletes the JSH rows for the key and returns the number of rows removed.
	 */
	public int Ex_UpdJSH(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from jsh ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");

		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_reftype", _reftype);

		return knsql.executeUpdate(conn);

	}

	@Override
	public String fetchVersion() {
		// Appends this class's revision tag to the parent's version text.
		return super.fetchVersion() + SBSP160.class + "=$Revision: 1.1 $\n";
	}

	/*
	 * getInformation
	 */
	public String getInformation() {
		return "Post of SBSP160";
	}

	/*
	 * post
	 */
	public int post(Connection conn // Connection
			, Connection refconn // RefConn
			, String userid // User ID
			, String userbranch) throws Exception // User Branch
	{
		dumpLog("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		dumpLog("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		int rowinsert = 0;

		JSHContent Lr_JSH = new JSHContent();
		Lr_JSH.init(getGlobal());

		JPSContent Lr_JPS = new JPSContent();
		Lr_JPS.init(getGlobal());

		int ljsh_logseqno = 0;
		int ljps_logseqno = 0;

		// An unset post date falls back to PS.KNDATE before the selection uses it.
		if (getPostdate() == null) {
			setPostdate(PS.KNDATE);
		}

		ResultSet rs_jps = null;

		// Log and delete every unconfirmed JSH of the post date together with its JPS rows
		ResultSet rs_jsh = C_SelJSH(conn, getPostdate());

		try {
		while (rs_jsh.next()) {
			Lr_JSH.fetchResult(rs_jsh);
			// The sequence number is read again before every log insert, not once per run.
			ljsh_logseqno = dblib.getMaxLogseqno(conn, "ljsh");
			// Logging comes before the delete so the log keeps the row's values, with action "D"
			// and old flag "1".
			insertLogJSH(conn, Lr_JSH, "D", ljsh_logseqno, "1");

			// Lr_JSH still holds the fetched values after the delete, so its key is reused for the
			// JPS lookup and delete.
			Ex_UpdJSH(conn, Lr_JSH.getReftype(), Lr_JSH.getRefdate(), Lr_JSH.getRefno());

			rs_jps = C_SelJPS(conn, Lr_JSH.getReftype(), Lr_JSH.getRefdate(), Lr_JSH.getRefno());
			while (rs_jps.next()) {
				Lr_JPS.fetchResult(rs_jps);
				ljps_logseqno = dblib.getMaxLogseqno(conn, "ljps");
				insertLogJPS(conn, Lr_JPS, "D", ljps_logseqno, "1");
			}// end while
			rs_jps.close();

			// JPS rows are deleted only after all of them have been logged.
			Ex_UpdJPS(conn, Lr_JSH.getReftype(), Lr_JSH.getRefdate(), Lr_JSH.getRefno());

			// Message shape is "<reftype>-<refdate as yyyyMMdd>-<refno> unit = <unit>".
			G_msg = "Delete " + Lr_JSH.getReftype() + "-"
					+ bformat.formatDate(Lr_JSH.getRefdate(), "yyyyMMdd") + "-"
					+ Lr_JSH.getRefno() + " unit = " + Lr_JSH.getUnit();

			dumpLog(G_msg);

		}// end while
		} finally {
			// The finally block closes both cursors even when a log insert or delete throws
			// partway through.
			if (rs_jps != null) rs_jps.close();
			rs_jsh.close();
		}

		dumpLog("End for Process.");
		dumpLog("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// Incremented once after the loop, so post returns 1 on completion whatever number of rows
		// was deleted.
		rowinsert++;

		return rowinsert;
	}// end post

}// end class
