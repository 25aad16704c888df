/*
 * Turns selected JBL28 charge rows into DN documents. Each run of consecutive rows with the same
 * account and in date gets a new DN number from the TRN counter, JCDD lines for its rows and, once
 * the run ends, one JCDM header holding the run's total. post drives the flow: prepareTCC2 loads
 * the TSDCHARGE28 and TSDMINCHARGE settings, retrieveJBL28 picks the rows by the flag property,
 * and each processed row is stamped with the post date in gendndate. With TSDCHARGE28 at 1, a
 * second charge is computed from TIR rate tiers and the TSP average price. Under flag 3, the DN
 * line and header that already hold a row's refer are first moved to LJCDD and LJCDM.
 */
package com.fs.sba.post;

import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.TIRContent;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Objects;

public class SBRP780 extends SBAPost {
	/**
	 * TSDCHARGE28 setting, or "0" when missing or empty. At "0" each row gives one line at its
	 * stored chargeamt. At "1" the query joins TCT and a computed charge is added. With any other
	 * value no lines or headers are written, but rows are still stamped.
	 */
	private String G_TSDCHARGE28;
	/**
	 * Lowest computed TSD charge, kept as text and parsed to a double on each use; "0" when the
	 * setting is missing or empty.
	 */
	private String G_TSDMINCHARGE;
	/**
	 * Scratch text for log lines, overwritten by most helpers before each log call.
	 */
	private String prg_msg1;

	public SBRP780() {
		super("SBRP780");

		// Section and program names are handed to SBAPost before any posting, so they are in place
		// by the time main calls mainpost.
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBRP780");

	}

	/**
	 * Runs only when arguments are given; with none it prints usage. The exit status is 1
	 * after a failure, and errors appear on stderr.
	 */
	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				SBRP780 poster = new SBRP780();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException e) {
			e.printStackTrace(System.err);
			// Vendor codes are shown here, so a bad flag value, which retrieveJBL28 raises with
			// code -2008, prints "ERROR CODE : -2008" before exiting with status 1.
			System.err.println("ERROR CODE : " + e.getErrorCode());
			System.exit(1);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			System.exit(1);
		}
		// Reached only when nothing was thrown, so printing the usage text also ends with status
		// 0.
		System.exit(0);
	}

	public static void usage() {
		usage(SBRP780.class);
		usageInfo();
	}

	public static void usageInfo() {
		SBAPost.usageInfo();
		// The flag values listed here are the only ones retrieveJBL28 accepts; any other stops the
		// post with an SQLException.
		System.out.println("\t-postby     [0=Post by Branch, 1=Central Post]");
		System.out.println("\t-flag       [1=by date,2=by length date&account,3=by date&account]");
		System.out.println("\t-fromindate\tfrom in date");
		System.out.println("\t-toindate\tto in date");
		System.out.println("\t-fromaccount\tfrom account");
		System.out.println("\t-toaccount\tto account");
	}

	/**
	 * Loads the DN line for a refer through a fresh ExecuteData and copies the retrieved data into
	 * the content only when at least one row came back. It matches on refdate and refno only, not
	 * reftype. Callers tell that nothing was found by a null cdrefno.
	 */
	private JCDDContent C_SelJCDD1(Connection conn, Date _refdate,String _refno) throws Exception {
		JCDDContent jcdd = new JCDDContent();
		jcdd.init(this.getGlobal());
		ExecuteData edata = new ExecuteData();
		edata.setRelatable(this);
		edata.init(this.getGlobal());
		KnSQL knsql = edata.getKnSQL();

		// The same filter as Ex_delJCDD1, so the line read here is one of those that delete
		// removes.
		knsql.append(" select * from jcdd ");
		knsql.append("  where cdreftype  = 'DN' ");
		knsql.append("    and transtype1 = '1' ");
		knsql.append("    and transtype2 = 'H' ");
		knsql.append("    and refdate = ?refdate ");
		knsql.append("    and refno   = ?refno ");
		knsql.append("    and locationflag = '0' ");
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);

		log(knsql.getSQL());

		if (edata.retrieve(conn) > 0)
			jcdd.retain(edata, false);

		return jcdd;
	}

	/**
	 * Sums remainamt and amt and counts the DN headers of a refer that are partly or fully paid
	 * (remainamt below amt), found through their JCDD lines. As an aggregate it yields a single
	 * row; with no match the count is 0 and the sums are NULL. The caller reads and owns the
	 * returned ResultSet.
	 */
	private ResultSet C_SelJCDM1(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
		KnSQL knsql = getKnSQL();
		// The builder from getKnSQL is reused by many helpers, so its old text and parameters are
		// dropped before this query is built.
		knsql.clear();
		knsql.clearParameters();

		knsql.append("  select sum(a.remainamt),sum(a.amt),count(*) ");
		knsql.append("    from jcdm a,jcdd b ");
		knsql.append("   where a.cdreftype  = 'DN' ");
		knsql.append("     and a.transtype1 = '1' ");
		knsql.append("     and a.transtype2 = 'H' ");
		knsql.append("     and a.locationflag = '0' ");
		knsql.append("     and a.remainamt < a.amt ");
		knsql.append("     and b.reftype = ?reftype ");
		knsql.append("     and b.refdate = ?refdate ");
		knsql.append("     and b.refno   = ?refno ");
		knsql.append("     and a.cdreftype = b.cdreftype ");
		knsql.append("     and a.cdrefdate = b.cdrefdate ");
		knsql.append("     and a.cdrefno   = b.cdrefno ");
		knsql.setParameter("reftype", _reftype);
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);

		log(knsql.getSQL());

		return knsql.executeQuery(conn);
	}

	/**
	 * Loads the DN header that one of the refer's lines points to, whether paid or not, so
	 * sbrp781_check_ever_paid can delete it and copy it to LJCDM. The content is filled only when
	 * a row came back, and a null cdrefno marks the empty case.
	 */
	private JCDMContent C_SelJCDM2(Connection conn, Date _refdate, String _refno) throws Exception {
		JCDMContent jcdm = new JCDMContent();
		jcdm.init(this.getGlobal());
		ExecuteData edata = new ExecuteData();
		edata.setRelatable(this);
		edata.init(this.getGlobal());
		KnSQL knsql = edata.getKnSQL();

		knsql.append("  select a.* ");
		knsql.append("    from jcdm a,jcdd b ");
		knsql.append("   where a.cdreftype  = 'DN' ");
		knsql.append("     and a.transtype1 = '1' ");
		knsql.append("     and a.transtype2 = 'H' ");
		knsql.append("     and a.locationflag = '0' ");
		// every header of the refer's lines, paid or not: flag 3 moves it to LJCDM
		knsql.append("     and a.remainamt <= a.amt ");
		knsql.append("     and b.refdate = ?refdate ");
		knsql.append("     and b.refno   = ?refno ");
		knsql.append("     and a.cdreftype = b.cdreftype ");
		knsql.append("     and a.cdrefdate = b.cdrefdate ");
		knsql.append("     and a.cdrefno   = b.cdrefno ");

		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);

		log(knsql.getSQL());

		if (edata.retrieve(conn) > 0)
			jcdm.retain(edata, false);

		return jcdm;
	}

	/**
	 * Finds the rate row with inttype E and custcode 000000 whose effdate to enddate range covers
	 * the given in date. The day1 to day10 limits and intrate1 to intrate10 rates from this row
	 * feed sbrp781_cal_TSD_chargeamt. The content is filled only when a row matched.
	 */
	private TIRContent C_SelTIR(Connection sbaConn, Date _indate) throws Exception {
		TIRContent tir = new TIRContent();
		tir.init(this.getGlobal());
		ExecuteData edata = new ExecuteData();
		edata.setRelatable(this);
		edata.init(this.getGlobal());
		KnSQL knsql = edata.getKnSQL();
		knsql.append(" select * from tir ");
		knsql.append("  where inttype = 'E' ");
		knsql.append("    and custcode = '000000'");
		// Both bounds take the same in date, so a row whose effdate and enddate equal that date
		// still matches.
		knsql.append("    and effdate <= ?effdate ");
		knsql.append("    and enddate >= ?enddate ");
		knsql.setParameter("effdate", _indate);		
		knsql.setParameter("enddate", _indate);

		edata.setKnSQL(knsql);
		if(edata.retrieve(sbaConn) > 0 )
			tir.retain(edata, false);

		return tir;
	}

	/**
	 * Returns the average price of a share on a close date, or null when TSP has no such row so
	 * the caller can fall back to 0. A row whose avgprice is SQL NULL yields 0.0, because
	 * ResultSet.getDouble returns 0 for NULL.
	 */
	private Double C_SelTSP(Connection conn,String _sharecode, Date _closedate) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();

		knsql.append(" select avgprice from tsp ");
		knsql.append("  where sharecode = ?sharecode ");
		knsql.append("    and closedate = ?closedate");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("closedate", _closedate); 

		log(knsql.getSQL());

		ResultSet rs = knsql.executeQuery(conn);
		return rs.next() ? rs.getDouble("avgprice") : null;
	}

	/**
	 * Reads the current counter for runtype, effdate and branch. kn_GetRefer treats a null or empty
	 * result as no counter row yet.
	 */
	private ResultSet C_UpdateRunno1(Connection connection, String _runtype, Date _effdate,String _branch) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();

		knsql.append(" select runno from trn "); 
		knsql.append("  where runtype = ?runtype "); 
		knsql.append("    and effdate = ?effdate "); 
		knsql.append("    and branch  = ?branch ");
		log(knsql.getSQL());

		knsql.setParameter("runtype", _runtype);
		knsql.setParameter("effdate", _effdate);
		knsql.setParameter("branch",  _branch);

		return knsql.executeQuery(connection);

	}

	/**
	 * Deletes the refer's DN lines that carry locationflag 0. The filter matches C_SelJCDD1, so it
	 * runs after that read in sbrp781_check_ever_paid. The row count it returns is not used there.
	 */
	private int Ex_delJCDD1(Connection conn, Date _refdate, String _refno) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();

		knsql.append("delete from jcdd ");
		knsql.append("  where cdreftype = 'DN' ");
		knsql.append("    and transtype1 = '1' ");
		knsql.append("    and transtype2 = 'H' ");
		knsql.append("    and refdate = ?refdate ");
		knsql.append("    and refno   = ?refno ");
		knsql.append("    and locationflag = '0' ");

		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);

		log(knsql.getSQL());

		return knsql.executeUpdate(conn);

	}

	/**
	 * Deletes the DN header with the given key, limited to transtype 1/H and locationflag 0.
	 * sbrp781_check_ever_paid passes the key of the header read by C_SelJCDM2.
	 */
	private int Ex_delJCDM1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();

		knsql.append("delete from jcdm ");
		knsql.append("  where cdreftype  = ?cdreftype ");
		knsql.append("    and cdrefdate  = ?cdrefdate ");
		knsql.append("    and cdrefno    = ?cdrefno ");
		knsql.append("    and transtype1 = '1' ");
		knsql.append("    and transtype2 = 'H' ");
		knsql.append("    and locationflag = '0' ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());

		return knsql.executeUpdate(conn);

	}

	/**
	 * Copies a JCDD line into LJCDD column for column, keeping its own locationflag, editdate and
	 * edittime. It returns a new empty content that the caller does not use.
	 */
	private JCDDContent Ex_InsLJCDD1(Connection conn, JCDDContent _JCDD) throws Exception {
		KnSQL knsql = getKnSQL();
		// Only the text is cleared here, but every parameter named in the statement is set again
		// below, so none keeps a stale value.
		knsql.clear();

		knsql.append(" insert into ljcdd ");
		knsql.append(" (cdreftype,cdrefdate,cdrefno,cdseqno,subtype, ");
		knsql.append(" transtype1,transtype2,locationflag,custtype, ");
		knsql.append(" custacct,custcode,account,reftype,refdate,refno, ");
		knsql.append(" seqno,sharecode,duedate,unit,price,amt,taxamt, ");
		knsql.append(" remainamt,dueremainamt,chqpassremainamt,editdate, ");
		knsql.append(" edittime,xchgmkt,trxbranch,trxmktid,trxsettleid, ");
		knsql.append(" trxteamid,buyamt,sellamt,costamt,intamt) ");
		knsql.append(" values ");
		knsql.append(" (?cdreftype,?cdrefdate,?cdrefno,?cdseqno,?subtype, ");
		knsql.append(" ?transtype1,?transtype2,?locationflag,?custtype, ");
		knsql.append(" ?custacct,?custcode,?account,?reftype,?refdate,?refno, ");		
		knsql.append(" ?seqno,?sharecode,?duedate,?unit,?price,?amt,?taxamt, ");
		knsql.append(" ?remainamt,?dueremainamt,?chqpassremainamt,?editdate, ");
		knsql.append(" ?edittime,?xchgmkt,?trxbranch,?trxmktid,?trxsettleid, ");
		knsql.append(" ?trxteamid,?buyamt,?sellamt,?costamt,?intamt) ");					 		

		knsql.setParameter("cdreftype", _JCDD.getString("cdreftype"));
		knsql.setParameter("cdrefdate", _JCDD.getDate("cdrefdate"));
		knsql.setParameter("cdrefno", _JCDD.getString("cdrefno"));
		knsql.setParameter("cdseqno", _JCDD.getInt("cdseqno"));
		knsql.setParameter("subtype", _JCDD.getString("subtype"));
		knsql.setParameter("transtype1", _JCDD.getString("transtype1"));
		knsql.setParameter("transtype2", _JCDD.getString("transtype2"));
		knsql.setParameter("locationflag", _JCDD.getString("locationflag"));
		knsql.setParameter("custtype", _JCDD.getString("custtype"));
		knsql.setParameter("custacct", _JCDD.getString("custacct"));
		knsql.setParameter("custcode", _JCDD.getString("custcode"));
		knsql.setParameter("account", _JCDD.getString("account"));
		knsql.setParameter("reftype", _JCDD.getString("reftype"));
		knsql.setParameter("refdate", _JCDD.getDate("refdate"));		
		knsql.setParameter("refno", _JCDD.getString("refno"));
		knsql.setParameter("seqno", _JCDD.getInt("seqno"));
		knsql.setParameter("sharecode", _JCDD.getString("sharecode"));
		knsql.setParameter("duedate", _JCDD.getDate("duedate"));
		knsql.setParameter("unit", _JCDD.getDouble("unit"));
		knsql.setParameter("price", _JCDD.getDouble("price"));
		knsql.setParameter("amt", _JCDD.getDouble("amt"));
		knsql.setParameter("taxamt", _JCDD.getDouble("taxamt"));
		knsql.setParameter("remainamt", _JCDD.getDouble("remainamt"));
		knsql.setParameter("dueremainamt", _JCDD.getDouble("dueremainamt"));
		knsql.setParameter("chqpassremainamt", _JCDD.getDouble("chqpassremainamt"));
		knsql.setParameter("editdate", _JCDD.getDate("editdate"));
		knsql.setParameter("edittime", _JCDD.getDate("edittime"));
		knsql.setParameter("xchgmkt", _JCDD.getString("xchgmkt"));
		knsql.setParameter("trxbranch", _JCDD.getString("trxbranch"));
		knsql.setParameter("trxmktid", _JCDD.getString("trxmktid"));
		knsql.setParameter("trxsettleid", _JCDD.getString("trxsettleid"));
		knsql.setParameter("trxteamid", _JCDD.getString("trxteamid"));
		knsql.setParameter("buyamt", _JCDD.getDouble("buyamt"));
		knsql.setParameter("sellamt", _JCDD.getDouble("sellamt"));
		knsql.setParameter("costamt", _JCDD.getDouble("costamt"));
		knsql.setParameter("intamt", _JCDD.getDouble("intamt"));

		log(knsql.getSQL());

		knsql.executeUpdate(conn);

		prg_msg1 = "  insert LJCDD cdseqno[" + _JCDD.getInt("cdseqno") + "refer["
		+ _JCDD.getString("cdreftype") + _JCDD.getDate("cdrefdate") + "-"
		+ _JCDD.getString("cdrefno") + "] amt[" + _JCDD.getDouble("amt") + "] ";
		log(prg_msg1);

		return new JCDDContent();

	}

	/**
	 * Copies a DN header into LJCDM. locationflag is forced to "0", duedate is taken from
	 * cdrefdate, userid and userbranch come from this post, and editdate and edittime are written
	 * as empty strings. It returns a new empty content that is not used.
	 */
	private JCDMContent Ex_InsLJCDM1(Connection conn, JCDMContent _JCDM) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();

		knsql.append(" insert into ljcdm ");
		knsql.append(" (cdreftype,cdrefdate,cdrefno,transtype1,transtype2, ");
		knsql.append("  subtype,locationflag,custtype,custacct,custcode, ");
		knsql.append("  account,duedate,amt,taxamt,remainamt,dueremainamt, ");
		knsql.append("  chqpassremainamt,oldpaytype,paytype,userid,userbranch, ");
		knsql.append("  editdate,edittime,xchgmkt,trxbranch,trxmktid, ");
		knsql.append("  trxsettleid,trxteamid,buyamt,sellamt,costamt,intamt) ");
		knsql.append(" values ");
		knsql.append(" (?cdreftype,?cdrefdate,?cdrefno,?transtype1,?transtype2, ");
		knsql.append("  ?subtype,?locationflag,?custtype,?custacct,?custcode, ");
		knsql.append("  ?account,?duedate,?amt,?taxamt,?remainamt,?dueremainamt, ");
		knsql.append("  ?chqpassremainamt,?oldpaytype,?paytype,?userid,?userbranch, ");
		knsql.append("  ?editdate,?edittime,?xchgmkt,?trxbranch,?trxmktid, ");
		knsql.append("  ?trxsettleid,?trxteamid,?buyamt,?sellamt,?costamt,?intamt) ");

		knsql.setParameter("cdreftype", _JCDM.getString("cdreftype"));
		knsql.setParameter("cdrefdate", _JCDM.getDate("cdrefdate"));
		knsql.setParameter("cdrefno", _JCDM.getString("cdrefno"));
		knsql.setParameter("transtype1", _JCDM.getString("transtype1"));
		knsql.setParameter("transtype2", _JCDM.getString("transtype2"));
		knsql.setParameter("subtype", _JCDM.getString("subtype"));
		knsql.setParameter("locationflag", "0");
		knsql.setParameter("custtype", _JCDM.getString("custtype"));
		knsql.setParameter("custacct", _JCDM.getString("custacct"));
		knsql.setParameter("custcode", _JCDM.getString("custcode"));
		knsql.setParameter("account", _JCDM.getString("account"));
		knsql.setParameter("duedate", _JCDM.getDate("cdrefdate"));
		knsql.setParameter("amt", _JCDM.getDouble("amt"));
		knsql.setParameter("taxamt", _JCDM.getDouble("taxamt"));
		knsql.setParameter("remainamt", _JCDM.getDouble("remainamt"));
		knsql.setParameter("dueremainamt", _JCDM.getDouble("dueremainamt"));
		knsql.setParameter("chqpassremainamt", _JCDM.getDouble("chqpassremainamt"));
		knsql.setParameter("oldpaytype", _JCDM.getString("oldpaytype"));
		knsql.setParameter("paytype", _JCDM.getString("paytype"));		
		knsql.setParameter("userid", getUserid());
		knsql.setParameter("userbranch", getUserbranch());
		knsql.setParameter("editdate",  "");
		knsql.setParameter("edittime", "");
		knsql.setParameter("xchgmkt", _JCDM.getString("xchgmkt"));
		knsql.setParameter("trxbranch", _JCDM.getString("trxbranch"));
		knsql.setParameter("trxmktid", _JCDM.getString("trxmktid"));
		knsql.setParameter("trxsettleid", _JCDM.getString("trxsettleid"));
		knsql.setParameter("trxteamid", _JCDM.getString("trxteamid"));
		knsql.setParameter("buyamt", _JCDM.getDouble("buyamt"));
		knsql.setParameter("sellamt", _JCDM.getDouble("sellamt"));
		knsql.setParameter("costamt", _JCDM.getDouble("costamt"));
		knsql.setParameter("intamt", _JCDM.getDouble("intamt"));

		log(knsql.getSQL());

		knsql.executeUpdate(conn);

		prg_msg1 = "  insert LJCDD cdseqno[" + _JCDM.getInt("cdseqno") + "refer["
		+ _JCDM.getString("cdreftype") + _JCDM.getDate("cdrefdate") + "-"
		+ _JCDM.getString("cdrefno") + "] amt[" + _JCDM.getDouble("amt") + "] ";
		log(prg_msg1);

		return new JCDMContent();
	}

	/**
	 * Creates the counter row for a runtype, date and branch with the first number. The hash must
	 * hold runtype, branch and runno as String and effdate as Date, or the casts throw
	 * ClassCastException.
	 */
	private int Ex_InsTRN1(Connection connection, Hashtable trnHash) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();

		knsql.append(" insert into trn ");
		knsql.append(" (runtype,effdate,branch,runno) ");
		knsql.append(" values ");
		knsql.append(" (?runtype,?effdate,?branch,?runno) ");

		knsql.setParameter("runtype", (String) trnHash.get("runtype"));
		knsql.setParameter("effdate", (Date) trnHash.get("effdate"));
		knsql.setParameter("branch", (String) trnHash.get("branch"));
		knsql.setParameter("runno", (String) trnHash.get("runno"));
		log(knsql.getSQL());

		return knsql.executeUpdate(connection);

	}

	/**
	 * Stamps one JBL28 row, found by the rowid that retrieveJBL28 aliases as row_id, with the post
	 * date. Flags 1 and 2 select only rows whose gendndate is null, so a stamped row is not picked
	 * up by them again.
	 */
	private int Ex_UpdJBL28_1(Connection connection,Date _date,int _rowid) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();

		knsql.append(" update jbl28 set gendndate = ?gendndate ");
		knsql.append("  where rowid = ?rowid ");
		knsql.setParameter("gendndate", _date);
		knsql.setParameter("rowid", _rowid);

		log(knsql.getSQL());

		return knsql.executeUpdate(connection);

	}
	/**
	 * Stores the advanced number on the existing counter row. The hash has the same layout
	 * kn_GetRefer builds for Ex_InsTRN1.
	 */
	private int Ex_UpdTRN1(Connection connection, Hashtable trnHash) throws Exception {
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update trn set runno = ?runno ");
		knsql.append("   where runtype = ?runtype ");
		knsql.append("     and effdate = ?effdate ");
		knsql.append("     and branch = ?branch ");
		log(knsql.getSQL());
		knsql.setParameter("runno", (String) trnHash.get("runno"));
		knsql.setParameter("runtype", (String) trnHash.get("runtype"));
		knsql.setParameter("effdate", (Date) trnHash.get("effdate"));
		knsql.setParameter("branch", (String) trnHash.get("branch"));
		return knsql.executeUpdate(connection);
	}

	/**
	 * post and retrieveJBL28 call equals on this value without a null check, so the flag property
	 * must be set before post runs.
	 */
	public String getFlagcentralpost() {
		return this.getProperty("flag");
	}

	public String getFromaccount() {
		return this.getProperty("fromaccount");
	}

	/**
	 * Set directly or parsed from text by setFromindate(String). Under flag 1 a null here makes
	 * the query fall back to the post date.
	 */
	public Date getFromindate() {
		return getDateProperty("fromindate");
	}

	public String getPostby() {
		return this.getProperty("postby");
	}

	public String getToaccount() {
		return this.getProperty("toaccount");
	}

	public Date getToindate() {
		return getDateProperty("toindate");
	}

	/**
	 * Gives the next DN number for a date under branch "00" and returns runtype, effdate, branch
	 * and runno in a hash. The counter is read first. With no row, the number is "00001" and a
	 * counter row is inserted. Otherwise the stored number plus one is padded to five digits and
	 * written back: "00041" parses to 41, becomes "42", then "00042". At 99999 the next value
	 * 100000 is cut to its last five characters, "00000".
	 */
	private Hashtable kn_GetRefer(Connection connection, String _reftype, Date _refdate) throws Exception {
		String refno = "";
		Hashtable referHash = new Hashtable();
		referHash.put("runtype",_reftype);
		referHash.put("effdate", _refdate);
		referHash.put("branch", "00");
		ResultSet rs_refno = C_UpdateRunno1(connection, _reftype,_refdate,"00");

		if(rs_refno == null || !rs_refno.next()){
			refno = "00001";
			referHash.put("runno", refno);
			this.Ex_InsTRN1(connection, referHash);
		}else{
			// A non-numeric runno in TRN makes Integer.parseInt throw NumberFormatException, which
			// stops the post.
			refno = String.valueOf(Integer.parseInt(rs_refno.getString("runno"))+1);
			refno = refillChar(refno, "0", 5);
			referHash.put("runno", refno);

			this.Ex_UpdTRN1(connection, referHash);

		}

		return referHash;
	}

	/**
	 * Must run before retrieveJBL28 and the loop in post. Both G_ fields are used there without a
	 * null check, and the query's shape depends on G_TSDCHARGE28.
	 */
	void prepareTCC2(Connection conn) throws Exception {
		G_TSDCHARGE28 = dblib.getTCC2String(conn, "TSDCHARGE28", "SET");
		if (G_TSDCHARGE28 == null || G_TSDCHARGE28.equals(""))
			G_TSDCHARGE28 = "0";

		G_TSDMINCHARGE = dblib.getTCC2String(conn, "TSDMINCHARGE", "SET");
		if (G_TSDMINCHARGE == null || G_TSDMINCHARGE.equals(""))
			G_TSDMINCHARGE = "0";
	}

	/**
	 * Pads on the left with achar until the string reaches size, or keeps only the rightmost size
	 * characters when it is longer. For example, "42" with size 5 becomes "00042", and "123456"
	 * becomes "23456".
	 */
	private String refillChar(String astr, String achar, int size) {

		if (astr.length() > size)
			return astr.substring(astr.length() - size);

		for (; astr.length() < size; astr = achar + astr);

		return astr;
	}

	private ResultSet retrieveJBL28(Connection conn) throws Exception {

		// A builder of its own, kept apart from the getKnSQL builder that the helpers clear and
		// refill while these rows are still being read in post.
		KnSQL knsql = new KnSQL(this);

		// At "1", TCT is joined by custcode to supply custodianflag, which post reads for every
		// row under that setting.
		if (G_TSDCHARGE28.equals("1")) {
			knsql.append("select j.rowid row_id,j.*,t.custodianflag from jbl28 j,tct t ");
		} else {
			knsql.append("select rowid row_id,* from jbl28 ");
		}

		knsql.append(" where statusflag in ('C','X') ");
		knsql.append("   and printflag = '1' ");
		knsql.append("   and delflag = '0' ");
		knsql.append("   and chargeamt is not null ");

		if (G_TSDCHARGE28.equals("1")) {
			knsql.append(" and j.custcode = t.custcode ");
		}

		// Flag 1 takes the rows of one in date not yet given a DN, using the from in date or, when
		// that is absent, the post date.
		if (this.getFlagcentralpost().equals("1")) {

			if (this.getFromindate() != null) {
				knsql.append(" and indate = ?fromindate ");
				knsql.append(" and gendndate is null ");
				knsql.setParameter("fromindate", this.getFromindate());
			} else {
				knsql.append(" and indate = ?fromindate ");
				knsql.append(" and gendndate is null ");
				knsql.setParameter("fromindate", this.getPostdate());
			}

		} else if (this.getFlagcentralpost().equals("2")) {
			knsql.append(" and indate >= ?fromindate ");
			knsql.append(" and indate <= ?toindate ");
			knsql.append(" and account >= ?fromaccount ");
			knsql.append(" and account <= ?toaccount ");
			knsql.append(" and gendndate is null ");
			knsql.setParameter("fromindate", this.getFromindate());
			knsql.setParameter("toindate", this.getToindate());
			knsql.setParameter("fromaccount", this.getFromaccount());
			knsql.setParameter("toaccount", this.getToaccount());
		} else if (this.getFlagcentralpost().equals("3")) {
			knsql.append(" and indate = ?fromindate ");
			knsql.append(" and account = ?fromaccount ");
			knsql.setParameter("fromindate", this.getFromindate());
			knsql.setParameter("fromaccount", this.getFromaccount());
		} else {
			log("*** Error *** You input wrong parameter!");
			throw new SQLException("*** Error *** You input wrong parameter!", "", -2008);
		}

		// post starts a new DN whenever account or in date differs from the previous row. Without
		// this ordering, rows of one account and date would be split across several DNs.
		knsql.append(" order by account,indate,tradedate,sharecode");

		return knsql.executeQuery(conn);

	}

	/**
	 * Computes a TSD charge for one JBL28 row. chargeday picks the first TIR tier whose limit
	 * covers it, and its rate is multiplied by inunit and the TSP average price, then divided by
	 * 100. The result is raised to G_TSDMINCHARGE when below it.
	 */
	private double sbrp781_cal_TSD_chargeamt(Connection conn, ResultSet Lr_JBL28)  throws Exception {
		double chargeamt = 0;
		int baserate = 0;
		TIRContent Lr_TIR = this.C_SelTIR(conn, Lr_JBL28.getDate("indate"));

		// With day1=7 and day2=15, a chargeday of 10 is above 7 and at most 15, so intrate2
		// applies. When chargeday is above day10, no tier matches and baserate stays 0.
		if (Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day1"))
			baserate = Lr_TIR.getInt("intrate1");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day1") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day2"))
			baserate = Lr_TIR.getInt("intrate2");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day2") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day3"))
			baserate = Lr_TIR.getInt("intrate3");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day3") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day4"))
			baserate = Lr_TIR.getInt("intrate4");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day4") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day5"))
			baserate = Lr_TIR.getInt("intrate5");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day5") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day6"))
			baserate = Lr_TIR.getInt("intrate6");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day6") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day7"))
			baserate = Lr_TIR.getInt("intrate7");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day7") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day8"))
			baserate = Lr_TIR.getInt("intrate8");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day8") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day9"))
			baserate = Lr_TIR.getInt("intrate9");
		else if (Lr_JBL28.getInt("chargeday")> Lr_TIR.getInt("day9") &&
				Lr_JBL28.getInt("chargeday")<= Lr_TIR.getInt("day10"))
			baserate = Lr_TIR.getInt("intrate10");

		Double avgprice = C_SelTSP(conn,Lr_JBL28.getString("sharecode"),Lr_JBL28.getDate("tradedate"));

		if(avgprice == null)
			avgprice = 0.0;

		// With baserate 2, inunit 1000 and avgprice 15.5, the charge is 2 * 1000 * 15.5 / 100 =
		// 310. When TSDMINCHARGE is 500, the check below returns 500. A missing price or an
		// unmatched tier gives 0, which is likewise raised to the minimum.
		chargeamt = baserate * Lr_JBL28.getInt("inunit") * avgprice / 100;
		prg_msg1 = "sharecode ["+Lr_JBL28.getString("sharecode")+"] avgprice "+
		Lr_JBL28.getDate("tradedate")+" ["+avgprice+
		"late days ["+Lr_JBL28.getInt("chargeday")+"]";
		log(prg_msg1);

		if (chargeamt < Double.parseDouble(G_TSDMINCHARGE)) {
			prg_msg1 = "  chargeamt = baserate ["
			+ baserate + "] * unit ["
			+ Lr_JBL28.getDouble("unit")
			+ "] * avgprice/100, < TSDMINCHANGE ";
			chargeamt = Double.parseDouble(G_TSDMINCHARGE);
		} else {
			prg_msg1 = "  chargeamt = baserate ["
			+ baserate + "] * unit ["
			+ Lr_JBL28.getDouble("unit")
			+ "] * avgprice/100, >= TSDMINCHANGE ";
			log(prg_msg1);
		}

		return chargeamt;

	}

	/**
	 * Checks whether a refer's DN was paid, then moves its existing DN line and header from JCDD
	 * and JCDM to LJCDD and LJCDM. It always returns 1, and post ignores the result.
	 */
	private int sbrp781_check_ever_paid(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {

		ResultSet sumJCDM = null;
		int num_row = 0;

		sumJCDM = C_SelJCDM1(conn, _reftype, _refdate, _refno);

		if(sumJCDM == null) {
			num_row = 0;
		}else{
			// one row of unnamed columns: sum(remainamt), sum(amt), count(*)
			sumJCDM.next();
			num_row = sumJCDM.getInt(3);
		}

		// A paid refer is only logged as an error; the move below runs either way.
		if (num_row > 0 && sumJCDM.getDouble(1) < sumJCDM.getDouble(2)) {
			prg_msg1 = "*** Error *** refer["
			+ _reftype + "-"
			+ _refdate + "-"
			+ _refno + "] was paid.";
			log(prg_msg1);

		}

		// Both reads come before the deletes: the copies into LJCDD and LJCDM are built from what
		// was read, and the header is found through its lines. A DN's header moves with the line
		// of its first row; the rows after it find none, and what is not found is not copied.
		JCDDContent Lr_JCDD = C_SelJCDD1(conn, _refdate,_refno);
		JCDMContent Lr_JCDM = C_SelJCDM2(conn, _refdate,_refno);
		this.Ex_delJCDD1(conn, _refdate,_refno);
		if (Lr_JCDD.getCdrefno() != null)
			this.Ex_InsLJCDD1(conn, Lr_JCDD);

		// The delete uses the key read into the header content, whether or not a header was found,
		// while the copy to LJCDM happens only when one was found.
		this.Ex_delJCDM1(conn, Lr_JCDM.getString("cdreftype"),
				Lr_JCDM.getDate("cdrefdate"),
				Lr_JCDM.getString("cdrefno"));

		if (Lr_JCDM.getCdrefno() != null)
			this.Ex_InsLJCDM1(conn, Lr_JCDM);

		prg_msg1 = "delete JCDD & JCDM refer["
		+ _reftype + "-"
		+ _refdate + "-"
		+ _refno + "] was paid.";
		log(prg_msg1);

		return 1;
	}

	/**
	 * Inserts one DN line for a JBL28 row under the given DN number and line number. subtype,
	 * transtype, locationflag and seqno are fixed, duedate equals the DN date, and the remain
	 * amounts start at the full amount. The returned content carries the DN key and customer
	 * fields for sbrp781_jbl28_to_jcdm; its amount is left unset.
	 */
	private JCDDContent sbrp781_jbl28_to_jcdd(Connection conn, ResultSet Lr_JBL28,String _cdreftype, Date _cdrefdate, String _cdrefno,
			  int _cdseqno, Double _amt, String _reftype,Date _refdate, String _refno) throws Exception {

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" insert into jcdd ");
		knsql.append(" (cdreftype,cdrefdate,cdrefno,cdseqno,subtype, ");
		knsql.append(" transtype1,transtype2,locationflag,custtype, ");
		knsql.append(" custacct,custcode,account,reftype,refdate,refno, ");
		knsql.append(" seqno,sharecode,duedate,unit,price,amt,taxamt, ");
		knsql.append(" remainamt,dueremainamt,chqpassremainamt,editdate, ");
		knsql.append(" edittime,xchgmkt,trxbranch,trxmktid,trxsettleid, ");
		knsql.append(" trxteamid,buyamt,sellamt,costamt,intamt) ");
		knsql.append(" values ");
		knsql.append(" (?cdreftype,?cdrefdate,?cdrefno,?cdseqno,?subtype, ");
		knsql.append(" ?transtype1,?transtype2,?locationflag,?custtype, ");
		knsql.append(" ?custacct,?custcode,?account,?reftype,?refdate,?refno, ");		
		knsql.append(" ?seqno,?sharecode,?duedate,?unit,?price,?amt,?taxamt, ");
		knsql.append(" ?remainamt,?dueremainamt,?chqpassremainamt,?editdate, ");
		knsql.append(" ?edittime,?xchgmkt,?trxbranch,?trxmktid,?trxsettleid, ");
		knsql.append(" ?trxteamid,?buyamt,?sellamt,?costamt,?intamt) ");					 		

		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);		
		knsql.setParameter("cdseqno", _cdseqno);
		knsql.setParameter("subtype", "1");
		knsql.setParameter("transtype1", "1");
		knsql.setParameter("transtype2", "H");
		knsql.setParameter("locationflag", "0");
		knsql.setParameter("custtype", Lr_JBL28.getString("custtype"));
		knsql.setParameter("custacct", Lr_JBL28.getString("custacct"));
		knsql.setParameter("custcode", Lr_JBL28.getString("custcode"));
		knsql.setParameter("account", Lr_JBL28.getString("account"));
		knsql.setParameter("reftype", _reftype);
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);
		knsql.setParameter("seqno", 1);
		knsql.setParameter("sharecode", Lr_JBL28.getString("sharecode"));
		knsql.setParameter("duedate", _cdrefdate);
		knsql.setParameter("unit", Lr_JBL28.getDouble("unit"));
		// Unit price is cost divided by inunit, so a cost of 15000 over 1000 units gives 15.0.
		knsql.setParameter("price", Lr_JBL28.getDouble("cost")/Lr_JBL28.getDouble("inunit"));
		knsql.setParameter("amt", _amt);
		knsql.setParameter("taxamt", 0);
		knsql.setParameter("remainamt", _amt);
		knsql.setParameter("dueremainamt", _amt);
		knsql.setParameter("chqpassremainamt", _amt);
		// editdate is the post date, the same date kn_GetRefer numbered the DN with.
		knsql.setParameter("editdate", this.getPostdate());
		knsql.setParameter("edittime", "");
		knsql.setParameter("xchgmkt", Lr_JBL28.getString("xchgmkt"));
		knsql.setParameter("trxbranch", Lr_JBL28.getString("trxbranch"));
		knsql.setParameter("trxmktid", Lr_JBL28.getString("trxmktid"));
		knsql.setParameter("trxsettleid", Lr_JBL28.getString("trxsettleid"));
		knsql.setParameter("trxteamid", Lr_JBL28.getString("trxteamid"));
		knsql.setParameter("buyamt", 0);
		knsql.setParameter("sellamt", 0);
		knsql.setParameter("costamt", 0);
		knsql.setParameter("intamt", 0);

		log(knsql.getSQL());

		knsql.executeUpdate(conn);

		prg_msg1 = "  insert JCDD cdseqno[" + _cdseqno + "refer["
		+ _reftype + _refdate + "-"
		+ _refno + "] amt[" + _amt + "] ";
		log(prg_msg1);

		// the line written, with what its DN header takes from it
		JCDDContent jcdd = new JCDDContent();
		jcdd.setCdreftype(_cdreftype);
		jcdd.setCdrefdate(_cdrefdate);
		jcdd.setCdrefno(_cdrefno);
		jcdd.setCusttype(Lr_JBL28.getString("custtype"));
		jcdd.setCustacct(Lr_JBL28.getString("custacct"));
		jcdd.setCustcode(Lr_JBL28.getString("custcode"));
		jcdd.setAccount(Lr_JBL28.getString("account"));
		jcdd.setXchgmkt(Lr_JBL28.getString("xchgmkt"));
		jcdd.setTrxbranch(Lr_JBL28.getString("trxbranch"));
		jcdd.setTrxmktid(Lr_JBL28.getString("trxmktid"));
		jcdd.setTrxsettleid(Lr_JBL28.getString("trxsettleid"));
		jcdd.setTrxteamid(Lr_JBL28.getString("trxteamid"));
		return jcdd;

	}

	/**
	 * Inserts the DN header for the finished run. Key and customer fields come from the line
	 * content of the run's last row, and amt and every remain amount are the run's total. paytype
	 * and oldpaytype are both "06". It returns a new empty content that is not used.
	 */
	private JCDMContent sbrp781_jbl28_to_jcdm(Connection conn, JCDDContent _JCDD,double _amt)  throws Exception {

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" insert into jcdm ");
		knsql.append(" (cdreftype,cdrefdate,cdrefno,transtype1,transtype2, ");
		knsql.append("  subtype,locationflag,custtype,custacct,custcode, ");
		knsql.append("  account,duedate,amt,taxamt,remainamt,dueremainamt, ");
		knsql.append("  chqpassremainamt,oldpaytype,paytype,userid,userbranch, ");
		knsql.append("  editdate,edittime,xchgmkt,trxbranch,trxmktid, ");
		knsql.append("  trxsettleid,trxteamid,buyamt,sellamt,costamt,intamt) ");
		knsql.append(" values ");
		knsql.append(" (?cdreftype,?cdrefdate,?cdrefno,?transtype1,?transtype2, ");
		knsql.append("  ?subtype,?locationflag,?custtype,?custacct,?custcode, ");
		knsql.append("  ?account,?duedate,?amt,?taxamt,?remainamt,?dueremainamt, ");
		knsql.append("  ?chqpassremainamt,?oldpaytype,?paytype,?userid,?userbranch, ");
		knsql.append("  ?editdate,?edittime,?xchgmkt,?trxbranch,?trxmktid, ");
		knsql.append("  ?trxsettleid,?trxteamid,?buyamt,?sellamt,?costamt,?intamt) ");

		knsql.setParameter("cdreftype", _JCDD.getString("cdreftype"));
		knsql.setParameter("cdrefdate", _JCDD.getDate("cdrefdate"));
		knsql.setParameter("cdrefno", _JCDD.getString("cdrefno"));
		knsql.setParameter("transtype1", "1");
		knsql.setParameter("transtype2", "H");
		knsql.setParameter("subtype", "1");
		knsql.setParameter("locationflag", "0");
		knsql.setParameter("custtype", _JCDD.getString("custtype"));
		knsql.setParameter("custacct", _JCDD.getString("custacct"));
		knsql.setParameter("custcode", _JCDD.getString("custcode"));
		knsql.setParameter("account", _JCDD.getString("account"));
		knsql.setParameter("duedate", _JCDD.getDate("cdrefdate"));
		knsql.setParameter("amt", _amt);
		knsql.setParameter("taxamt", 0);
		knsql.setParameter("remainamt", _amt);
		knsql.setParameter("dueremainamt", _amt);
		knsql.setParameter("chqpassremainamt", _amt);
		knsql.setParameter("oldpaytype", "06");
		knsql.setParameter("paytype", "06");		
		knsql.setParameter("userid", getUserid());
		knsql.setParameter("userbranch", getUserbranch());
		knsql.setParameter("editdate", "");
		knsql.setParameter("edittime", "");
		knsql.setParameter("xchgmkt", _JCDD.getString("xchgmkt"));
		knsql.setParameter("trxbranch", _JCDD.getString("trxbranch"));
		knsql.setParameter("trxmktid", _JCDD.getString("trxmktid"));
		knsql.setParameter("trxsettleid", _JCDD.getString("trxsettleid"));
		knsql.setParameter("trxteamid", _JCDD.getString("trxteamid"));
		knsql.setParameter("buyamt", 0);
		knsql.setParameter("sellamt", 0);
		knsql.setParameter("costamt", 0);
		knsql.setParameter("intamt", 0);

		log(knsql.getSQL());

		knsql.executeUpdate(conn);

		prg_msg1 = "  ** insert JCDM cdrefer["
		+ _JCDD.getString("cdreftype") + "-"
		+ _JCDD.getDate("cdrefdate") + "-"
		+ _JCDD.getString("cdrefno") + "] amt[" + _amt + "]";
		log(prg_msg1);

		return new JCDMContent();

	}

	public void setFlagcentralpost(String _flag) {
		this.setProperty("flag", _flag);
	}

	public void setFromaccount(String _fromaccount) {
		this.setProperty("fromaccount", _fromaccount);
	}

	public void setFromindate(Date fromindate) {
		getProperties().put("fromindate", fromindate);
	}

	/**
	 * Parses the text with butil.parseSQLDate and stores the result through the Date overload.
	 */
	public void setFromindate(String _fromindate) {
		setFromindate(butil.parseSQLDate(_fromindate));
	}

	public void setPostby(String _postby) {
		this.setProperty("postby", _postby);
	}

	public void setToindate(Date toindate) {
		getProperties().put("toindate", toindate);
	}

	/**
	 * Parses the text with butil.parseSQLDate and stores the result through the Date overload.
	 */
	public void setToindate(String _toindate) {
		setToindate(butil.parseSQLDate(_toindate));
	}

	public void setToaccount(String _toaccount) {
		this.setProperty("toaccount", _toaccount);
	}

	@Override
	public String fetchVersion() {
		// Adds this class's revision line to the text built by SBAPost.
		return super.fetchVersion() + SBRP780.class.toString() + "=$Revision: 1.1 $" + "\n";
	}

	public String getInformation() {
		return "Post of SBRP780";
	}

	/**
	 * Reads JBL28 rows in account and in date order, keeping a running DN number, line number and
	 * total for the current run. When account or in date changes, it writes the previous run's
	 * header and starts a new DN. Each row's lines go into JCDD, and the row is stamped with the
	 * post date. The final run's header is written after the loop.
	 */
	public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {

		Trace.info("Post SEC2/8 for Gen DN.");

		// Without a post date, PS.KNDATE is used; kn_date then numbers every DN and stamps every
		// processed row.
		if(this.getPostdate()== null)
			this.setPostdate(PS.KNDATE);

		Date kn_date =this.getPostdate();
		int rowinsert = 0;
		int cdseqno = 0;
		Double sum_amt = 0.0;
		Double amt = 0.0;
		Double tsd_chargeamt=0.0;

		String keep_account =null;
		Date   keep_indate = null;

		String cdreftype = null;
		Date   cdrefdate = null;
		String cdrefno   = null;
		JCDDContent Lr_JCDD = null;

		String reftype = null;
		Date    refdate = null;
		String  refno   = null;

		// Must come before retrieveJBL28, whose select and join depend on G_TSDCHARGE28.
		prepareTCC2(conn);
		ResultSet Lr_JBL28 = this.retrieveJBL28(conn);

		// With no result set there is nothing to post, and no header is written.
		if(Lr_JBL28 == null){
			return rowinsert;
		}

		while(Lr_JBL28.next()){
			// start a new DN when the account or the in date changes
			if (keep_account == null ||
				!keep_account.equals(Lr_JBL28.getString("account")) ||
				!Objects.equals(keep_indate, Lr_JBL28.getDate("indate"))) {

				// Closes the run that just ended. On the first row cdreftype is still null, so
				// nothing is written. When the run produced no lines, Lr_JCDD is null and no
				// header is written either.
				if (cdreftype != null && Lr_JCDD != null){
					this.sbrp781_jbl28_to_jcdm(conn,Lr_JCDD,sum_amt);							
				}

				Hashtable referHash = new Hashtable();
				// Each run takes a fresh number from the TRN counter for the post date, which
				// advances the counter row.
				referHash = this.kn_GetRefer(conn,"DN",kn_date);

				cdreftype = (String)referHash.get("runtype");
				cdrefdate = (Date)referHash.get("effdate");
				cdrefno   = (String)referHash.get("runno");

				// Line numbers start again at 1 and the total at 0 for every new DN.
				cdseqno =  1;
				sum_amt =  0.0;
				keep_account = Lr_JBL28.getString("account");
				keep_indate  = Lr_JBL28.getDate("indate");
				prg_msg1 = "account["+Lr_JBL28.getString("account")+"] custtype["
				+Lr_JBL28.getString("custtype")+"] custodianflag["
				+(G_TSDCHARGE28.equals("1") ? Lr_JBL28.getString("custodianflag") : null)+"]";
				log(prg_msg1);

				prg_msg1 = "indate["+Lr_JBL28.getDate("indate")+"] cdrefer["
				+Lr_JBL28.getString("cdrefer")+"-"+Lr_JBL28.getDate("cdrefdate")+
				"-"+Lr_JBL28.getString("cdrefno")+"]";
				log(prg_msg1);

			}

			// Under flag 3 the row may already belong to a DN, so its refer's old DN line and
			// header are moved out before new lines are written.
			if(this.getFlagcentralpost().equals("3") && Lr_JBL28.getDate("indate") != null) {
				sbrp781_check_ever_paid(conn,
						Lr_JBL28.getString("reftype"),
						Lr_JBL28.getDate("refdate"),
						Lr_JBL28.getString("refno"));				
			}

			// For each row, one line at the stored chargeamt. The total grows by the same amount.
			if (G_TSDCHARGE28.equals("0")) {

				amt = Lr_JBL28.getDouble("chargeamt");
				Lr_JCDD = this.sbrp781_jbl28_to_jcdd(conn,Lr_JBL28,
						cdreftype,cdrefdate,cdrefno,
						cdseqno,amt,Lr_JBL28.getString("reftype"),
						Lr_JBL28.getDate("refdate"),
						Lr_JBL28.getString("refno"));

				sum_amt = sum_amt + amt;

			}else if (G_TSDCHARGE28.equals("1")) {

				tsd_chargeamt = this.sbrp781_cal_TSD_chargeamt(conn,Lr_JBL28);

				// Unless the customer type is "2" with custodian flag "1", the row gets two lines:
				// an HT line with the computed charge, then a line at the stored chargeamt under
				// the next line number. Both amounts go into the total.
				if (! (Lr_JBL28.getString("custtype").equals("2")) ||
						! (Lr_JBL28.getString("custodianflag").equals("1"))){

					amt = tsd_chargeamt;
					reftype = "HT";
					refdate =Lr_JBL28.getDate("refdate");
					refno   =Lr_JBL28.getString("refno");
					sum_amt = sum_amt + amt;
					Lr_JCDD = this.sbrp781_jbl28_to_jcdd(conn,Lr_JBL28,
							cdreftype,cdrefdate,cdrefno,
							cdseqno,amt,reftype,refdate,refno);

					// The extra step here plus the usual one at the end of the loop means such a
					// row uses two line numbers. For example, the first row takes 1 and 2, and the
					// next row starts at 3.
					cdseqno = cdseqno + 1;

					amt = Lr_JBL28.getDouble("chargeamt");

					sum_amt = sum_amt + amt;
					Lr_JCDD = this.sbrp781_jbl28_to_jcdd(conn,Lr_JBL28,
							cdreftype,cdrefdate,cdrefno,
							cdseqno,amt,Lr_JBL28.getString("reftype"),
							Lr_JBL28.getDate("refdate"),
							Lr_JBL28.getString("refno"));


				}else{
					// Custodian rows get a single line for the larger amount, with ties going to
					// the stored chargeamt. A computed 500 against a stored 300 gives an HT line
					// of 500.
					if (tsd_chargeamt > Lr_JBL28.getDouble("chargeamt")){
						amt = tsd_chargeamt;
						reftype = "HT";
						refdate =Lr_JBL28.getDate("refdate");
						refno   =Lr_JBL28.getString("refno");
					} else {
						amt = Lr_JBL28.getDouble("chargeamt");
						reftype = Lr_JBL28.getString("reftype");
						refdate =Lr_JBL28.getDate("refdate");
						refno   =Lr_JBL28.getString("refno");
					}

					Lr_JCDD = this.sbrp781_jbl28_to_jcdd(conn,Lr_JBL28,
							cdreftype,cdrefdate,cdrefno,
							cdseqno,amt,reftype,refdate,refno);

					sum_amt = sum_amt + amt;

				}

			}

			// Every fetched row is stamped after its lines, including under a TSDCHARGE28 value
			// that writes none.
			this.Ex_UpdJBL28_1(conn, kn_date, Lr_JBL28.getInt("row_id"));

			cdseqno = cdseqno + 1;

		}

		// The last run has no following row to close it, so its header is written here with the
		// total built up in the loop.
		if (cdreftype != null && Lr_JCDD != null)
			this.sbrp781_jbl28_to_jcdm(conn,Lr_JCDD,sum_amt);							

		return rowinsert;
	}
}
