/*
 * Reverses posted CD references and rebuilds their balances as a batch post started from the
 * command line. post reads the optional cdrefer value. When it is present, only that unposted jcf
 * reference is picked; otherwise every jcf row with no post date is picked. For each reference,
 * sbup020_mainpost_reverse logs and deletes its jcdm and jcdd rows, then hands off to the
 * SBTP016S4 and SBUP230S1 sub-posts, and the jcf row is stamped with PS.KNDATE so later runs skip
 * it. setSubPost and prepareTCC2 run first because they create the sub-posts and load the run
 * timestamp and interest settings that later steps read. Each query and update helper takes a
 * KnSQL from getKnSQL and clears it before building its statement, and several of them work on a
 * temporary tmp_jcbl table.
 */
package com.fs.sba.post;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCDXContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.LJCDDContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.LJCDXContent;
import com.fs.dev.smart.db.LJCQContent;
import com.fs.dev.smart.db.LJRCQContent;
import com.fs.dev.smart.db.LJRPDContent;
import com.fs.dev.smart.db.LJRPMContent;
import com.fs.dev.smart.db.LMARContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.sba.postlib.SBTP011S6;
import com.fs.sba.postlib.SBTP016S1;
import com.fs.sba.postlib.SBTP016S2;
import com.fs.sba.postlib.SBTP016S4;
import com.fs.sba.postlib.SBTP019S1;
import com.fs.sba.postlib.SBTP019S2;
import com.fs.sba.postlib.SBTP410S1;
import com.fs.sba.postlib.SBTP990S1;
import com.fs.sba.postlib.SBUP230S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Keeps run state in instance fields rather than passing it along: the parsed CD reference, the
 * run timestamp, three interest settings and the sub-post objects. post, prepareTCC2 and
 * setSubPost overwrite these fields on every run, so an instance carries the state of its latest
 * run.
 */
public class SBUP020 extends SBAPost {
	/**
	 * post and prepareTCC2 both replace this with a CustomerLibrary built from getGlobal(). This
	 * initializer only gives the field a value before post runs.
	 */
	CustomerLibrary clib = new CustomerLibrary();

	/**
	 * post builds this log message from fixed text plus G_current and writes it to the log.
	 */
	private String prg_msg1;

	/**
	 * prepareTCC2 sets this to the time it ran. post calls prepareTCC2 before building prg_msg1,
	 * so the message shows that time rather than null.
	 */
	private Timestamp G_current;
	/**
	 * Shared zero constant, also used as the starting value of Curr_CashBalance.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;

	/**
	 * These three parts of the cdrefer value are set only when post finds a non-empty value, and
	 * C_SelJCF2 reads them as its key. When cdrefer is absent they are left as they were, and post
	 * calls C_SelJCF1, which does not read them.
	 */
	private String G_cdreftype;
	private Date G_cdrefdate;
	private String G_cdrefno;

	////////  POST ///////////////////////
	private SBTP410S1 post_mcq = null;
	/**
	 * Like post_mcq above, each sub-post field stays null until setSubPost creates it.
	 * sbup020_mainpost_reverse dereferences sbtp016_4 and sbup230, so setSubPost has to run before
	 * any reversal, as post arranges.
	 */
	private SBTP011S6 sbtp011_6 = null;
	private SBTP016S1 sbtp016_1 = null;
	private SBTP016S2 sbtp016_2 = null;
	private SBTP016S4 sbtp016_4 = null;
	private SBTP019S1 sbtp019_1 = null;
	private SBTP019S2 sbtp019_2 = null;
	private SBTP990S1 sbtp990 = null;
	private SBUP230S1 sbup230 = null;
	///////////////////////////////

	//Global Integer
	int G_KN_REPOST = -1;

	/**
	 * C_SelJCDM22 and C_SelJCDM3 bind these three as s_reposttype, s_repostdate and s_repostno.
	 * All three start as null.
	 */
	String G_KN_REPOST_TYPE = null;
	java.sql.Date G_KN_REPOST_DATE = null;
	String G_KN_REPOST_NO = null;

	/**
	 * prepareTCC2 reads these from the INTEREST section of TCC2 as of PS.KNDATE. Each falls back
	 * to the text "1" when the setting is absent.
	 */
	BigDecimal G_CASHMONTHINTGENCN = null;
	BigDecimal G_INETMONTHINTGENCN = null;
	BigDecimal G_CBMONTHINTGENCN = null;

	/**
	 * Starts at G_ZERO. A field initializer may not name a field declared below it by its simple
	 * name, so this line has to stay after G_ZERO.
	 */
	BigDecimal Curr_CashBalance = G_ZERO;

	/**
	 * setProgram stores the name that the log rows read back through getProgram as their log
	 * program name. The section setters configure the base SBAPost before any post runs.
	 */
	public SBUP020() {
		super("SBUP020");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBUP020");
	}

	/**
	 * Command-line entry point. With at least one argument it builds a poster, turns the
	 * connection pool off and passes the raw arguments to the inherited mainpost; with none it
	 * prints usage. The exit status is 0 on a normal return and 1 after any SQLException or other
	 * Throwable, with the stack trace printed to standard error.
	 */
	public static void main(String args[]) {
		try {
			if (args.length > 0) {
				SBUP020 poster = new SBUP020();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			// getErrorCode is the vendor-specific code reported by the JDBC driver, printed after
			// the stack trace.
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Prints the generic usage for this class, then the option list that adds -cdrefer.
	 */
	public static void usage() {
		usage(SBUP020.class);
		usageInfo();
	}

	/**
	 * Adds the -cdrefer line after the base options; post reads that value through getCdrefer.
	 */
	public static void usageInfo() {
		SBAPost.usageInfo();
		System.out.println("\t-cdrefer  CD Refer");
	}

	/**
	 * Returns true only when the account type is one of PS.CASH_ACCTYPE and mcbl has at least one
	 * row for the account and code. Any other account type returns false without running a query.
	 */
	public boolean bup260_check_contractacct(Connection conn,
			Connection refconn, String _custacct, String _custcode)
			throws Exception {
		boolean _result = false;
		if (butil.isInset(_custacct, PS.CASH_ACCTYPE)) {
			ResultSet rs_mcbl = C_SelMCBL1(conn, _custacct, _custcode);
			if (rs_mcbl.next()) {
				_result = true;
			}
		}
		return _result;
	}

	//C_SelHMCBL1
	public ResultSet C_SelHMCBL1(Connection conn, Date _rdate,
			String _custacct, String _custcode) throws Exception {
		// Returns the customer's hmcbl rows dated strictly before _rdate, newest post date first,
		// so the first row read is the last balance before that date. Example: with rows for the
		// 1st, 5th and 9th and _rdate the 9th, the rows come back as the 5th then the 1st, and the
		// 9th is excluded.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append("  select * from hmcbl  ");
		knsql.append("   where s_postdate < ?postdate  ");
		knsql.append("     and s_custacct = ?custacct ");
		knsql.append("     and s_custcode = ?custcode ");
		knsql.append("   order by s_postdate desc ");
		knsql.setParameter("postdate", _rdate);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelHMCBL1_1
	public ResultSet C_SelHMCBL1_1(Connection conn, Date _firstdate,
			Date _lastdate, String _custacct, String _custcode) throws Exception {
		// Returns one row per distinct combination of customer account, code, account and exchange
		// market in hmcbl between the two dates, with both ends included.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append("  select unique s_custacct,s_custcode,s_account,s_xchgmkt from hmcbl  ");
		knsql.append("   where s_postdate >= ?firstdate  ");
		knsql.append("     and s_postdate <= ?lastdate ");
		knsql.append("     and s_custacct = ?custacct ");
		knsql.append("     and s_custcode = ?custcode ");
		knsql.setParameter("firstdate", _firstdate);
		knsql.setParameter("lastdate", _lastdate);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelHMCBL2
	public ResultSet C_SelHMCBL2(Connection conn, Date _rdate,
			String _custacct, String _custcode) throws Exception {
		// Counterpart of C_SelHMCBL1: returns rows on or after _rdate, that day included, with no
		// ordering set.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append("  select * from hmcbl  ");
		knsql.append("   where s_postdate >= ?postdate  ");
		knsql.append("     and s_custacct = ?custacct ");
		knsql.append("     and s_custcode = ?custcode ");
		knsql.setParameter("postdate", _rdate);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCBL2
	public BigDecimal C_SelJCBL2(Connection conn, JCDDContent jcdd_rec,
			String _TYPE, java.sql.Date _DATE, String _NO) throws Exception {
		// Looks up s_seqno of the jcbl row that matches the detail record's customer and own
		// reference plus the given repost type, date and number. It returns the first matching
		// row's value, or null when nothing matches; a null s_seqno in that row also gives null.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select s_seqno from jcbl ");
		knsql.append("  where s_custacct   = ?custacct ");
		knsql.append("    and s_custcode   = ?custcode ");
		knsql.append("    and s_reftype    = ?reftype ");
		knsql.append("    and s_refdate    = ?refdate ");
		knsql.append("    and s_refno      = ?refno ");
		knsql.append("    and s_reposttype = ?reposttype ");
		knsql.append("    and s_repostdate = ?repostdate ");
		knsql.append("    and s_repostno   = ?repostno ");
		knsql.setParameter("custacct", jcdd_rec.getCustacct());
		knsql.setParameter("custcode", jcdd_rec.getCustcode());
		knsql.setParameter("reftype", jcdd_rec.getReftype());
		knsql.setParameter("refdate", jcdd_rec.getRefdate());
		knsql.setParameter("refno", jcdd_rec.getRefno());
		knsql.setParameter("reposttype", _TYPE);
		knsql.setParameter("repostdate", _DATE);
		knsql.setParameter("repostno", _NO);
		log(knsql.getSQL());
		ResultSet rs = knsql.executeQuery(conn);
		BigDecimal result = null;
		if (rs.next()) {
			result = rs.getBigDecimal("s_seqno");
		}
		return result;
	}

	//C_SelJCBL3
	public ResultSet C_SelJCBL3(Connection conn, String _custacct,
			String _custcode, java.sql.Date _lastdate) throws Exception {
		// Returns the customer's jcbl rows whose cb reference date equals _lastdate and whose
		// transaction types are '6' and '4'.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcbl ");
		knsql.append("  where s_custacct   = ?custacct ");
		knsql.append("    and s_custcode   = ?custcode ");
		knsql.append("    and s_cbrefdate  = ?cbrefdate ");
		knsql.append("    and s_transtype1 = '6' ");
		knsql.append("    and s_transtype2 = '4' ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cbrefdate", _lastdate);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDD1
	public ResultSet C_SelJCDD1(Connection conn, String _custacct,
			String _custcode, String _cdreftype, java.sql.Date _cdrefdate,
			String _cdrefno) throws Exception {
		// Returns one customer's jcdd rows under one CD reference, limited to location flag '0'.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_locationflag = '0' ");
		knsql.append("    and s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDD2
	public ResultSet C_SelJCDD2(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno, String _custacct,
			String _custcode) throws Exception {
		// Returns one customer's jcdd rows under one CD reference with transaction types '1' and
		// '7'. The parameters come in CD-reference-first order, unlike C_SelJCDD1.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_transtype1 = '1' ");
		knsql.append("    and s_transtype2 = '7' ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDM1
	public ResultSet C_SelJCDM1(Connection conn, String _custacct,
			String _custcode, java.sql.Date _lastdate) throws Exception {
		// Returns the customer's jcdm rows dated _lastdate whose transaction type pair is '6'/'4'
		// or '1'/'7'. The outer parentheses matter: "and" binds tighter than "or", so inside them
		// the test reads as (6 and 4) or (1 and 7). Without them, the "or" would split off from
		// the customer and date filters.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * from jcdm ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and (s_transtype1 = '6' and s_transtype2 = '4' or ");
		knsql.append("        s_transtype1  = '1' and s_transtype2 = '7') ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdrefdate", _lastdate);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDM2
	public java.sql.Date C_SelJCDM2(Connection conn, String _custacct,
			String _custcode, java.sql.Date _repostdate, String _repostno)
			throws Exception {
		// Finds the earliest due date among the customer's jcdm rows for the repost date and
		// number, with location flag '0' and pay type '60'. An aggregate always returns one row,
		// so when nothing matches the result is a null date rather than an empty result set.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select min(s_duedate) minduedate from jcdm  ");
		knsql.append("  where s_custacct   = ?custacct ");
		knsql.append("    and s_custcode   = ?custcode ");
		knsql.append("    and s_repostdate = ?repostdate ");
		knsql.append("    and s_repostno   = ?repostno ");
		knsql.append("    and s_locationflag = '0' ");
		knsql.append("    and s_paytype      = '60'  ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("repostdate", _repostdate);
		knsql.setParameter("repostno", _repostno);
		log(knsql.getSQL());
		ResultSet rs = knsql.executeQuery(conn);
		java.sql.Date result = null;
		if (rs.next()) {
			result = rs.getDate("minduedate");
		}
		return result;
	}

	//C_SelJCDM22
	public ResultSet C_SelJCDM22(Connection conn, String _custacct,
			String _custcode) throws Exception {
		// Returns the customer's jcdm rows whose repost key equals G_KN_REPOST_TYPE,
		// G_KN_REPOST_DATE and G_KN_REPOST_NO. Those fields have to hold the wanted key before the
		// call.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select * from jcdm  ");
		knsql.append("  where s_custacct   = ?custacct ");
		knsql.append("    and s_custcode   = ?custcode ");
		knsql.append("    and s_reposttype = ?reposttype ");
		knsql.append("    and s_repostdate = ?repostdate ");
		knsql.append("    and s_repostno   = ?repostno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("reposttype", G_KN_REPOST_TYPE);
		knsql.setParameter("repostdate", G_KN_REPOST_DATE);
		knsql.setParameter("repostno", G_KN_REPOST_NO);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDM3
	public ResultSet C_SelJCDM3(Connection conn, String _custacct,
			String _custcode, java.sql.Date _pdate) throws Exception {
		// Uses the same filter as C_SelJCDM22 and adds due dates on or before _pdate, so a row due
		// exactly on _pdate is included.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select * from jcdm  ");
		knsql.append("  where s_custacct   = ?custacct ");
		knsql.append("    and s_custcode   = ?custcode ");
		knsql.append("    and s_reposttype = ?reposttype ");
		knsql.append("    and s_repostdate = ?repostdate ");
		knsql.append("    and s_repostno   = ?repostno ");
		knsql.append("    and s_duedate   <= ?duedate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("reposttype", G_KN_REPOST_TYPE);
		knsql.setParameter("repostdate", G_KN_REPOST_DATE);
		knsql.setParameter("repostno", G_KN_REPOST_NO);
		knsql.setParameter("duedate", _pdate);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCDM5
	public ResultSet C_SelJCDM5(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno) throws Exception {
		// Returns every jcdm row under one CD reference, for all customers.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select * ");
		knsql.append("   from jcdm ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno  ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCF1
	public ResultSet C_SelJCF1(Connection conn) throws Exception {
		// Lists the reference type, date and number of every jcf row not yet posted. post walks
		// this list when no cdrefer is given.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select s_reftype,s_refdate,s_refno ");
		knsql.append("   from jcf ");
		knsql.append("  where s_postdate is null  ");
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJCF2
	public ResultSet C_SelJCF2(Connection conn) throws Exception {
		// Picks the one unposted jcf row named by the cdrefer value, keyed by G_cdreftype,
		// G_cdrefdate and G_cdrefno, which post sets just before this call. A reference that is
		// already posted yields no rows, so the run reverses nothing.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select s_reftype,s_refdate,s_refno ");
		knsql.append("   from jcf ");
		knsql.append("  where s_reftype = ?reftype ");
		knsql.append("    and s_refdate = ?refdate ");
		knsql.append("    and s_refno   = ?refno ");
		knsql.append("    and s_postdate is null  ");
		knsql.setParameter("reftype", G_cdreftype);
		knsql.setParameter("refdate", G_cdrefdate);
		knsql.setParameter("refno", G_cdrefno);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelJRPM
	public ResultSet C_SelJRPM(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno) throws Exception {
		// Returns the jrpm rows under one CD reference, across all customers.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append("  select * from jrpm  ");
		knsql.append("   where s_cdreftype = ?cdreftype  ");
		knsql.append("     and s_cdrefdate = ?cdrefdate ");
		knsql.append("     and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelMCBL1
	public ResultSet C_SelMCBL1(Connection conn, String _custacct,
			String _custcode) throws Exception {
		// Returns the customer's mcbl rows; bup260_check_contractacct only tests whether one
		// exists.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select * ");
		knsql.append("   from mcbl ");
		knsql.append("  where s_custacct = ?custacct ");
		knsql.append("    and s_custcode = ?custcode ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//C_SelTEMPJCBL1_1
	public ResultSet C_SelTEMPJCBL1_1(Connection conn,
			java.sql.Date r_lastdate) throws Exception {
		// Returns the tmp_jcbl rows that take effect on or before r_lastdate, and labels each with
		// the date it counts from as column _duedate. The first branch takes rows whose due date
		// has passed, except 'P', 'Q' and 'Y' rows due after their cdrefdate. The second branch
		// takes exactly those excepted rows once their s_cdrefdate has passed, and uses
		// s_cdrefdate as the effective date. The two conditions exclude each other.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select s_duedate _duedate,* ");
		knsql.append(new StringBuilder("   from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_duedate <= ?r_date ");
		knsql.append("    and (s_transtype2 not in ('P','Q','Y') or ");
		knsql.append("        (s_transtype2 in ('P','Q','Y') and s_duedate <= cdrefdate)) ");
		knsql.append("  union ");
		knsql.append(" select s_cdrefdate _duedate,* ");
		knsql.append(new StringBuilder("   from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_cdrefdate <= ?r_date and s_duedate > cdrefdate ");
		knsql.append("    and s_transtype2 in ('P','Q','Y') ");
		// Order by 1,2 sorts by the effective date, then by the first column of tmp_jcbl. Example:
		// a 'P' row due on the 10th with cdrefdate the 5th and r_lastdate the 7th fails the first
		// branch, because the 10th is after the 7th. It passes the second branch if its
		// s_cdrefdate is on or before the 7th, and sorts under that date.
		knsql.append("  order by 1,2 ");
		knsql.setParameter("r_date", r_lastdate);
		log(knsql.getSQL());

		return knsql.executeQuery(conn);
	}

	//C_SelTEMPJCBL2
	public ResultSet C_SelTEMPJCBL2(Connection conn,
			java.sql.Date r_lastdate) throws Exception {
		// Complement of C_SelTEMPJCBL1_1: the same two branches, but with dates strictly later
		// than r_lastdate. For the same r_lastdate, each row with non-null dates falls into
		// exactly one of the two queries.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" select s_duedate _duedate,* ");
		knsql.append(new StringBuilder("   from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_duedate > ?r_date ");
		knsql.append("     and (s_transtype2 not in ('P','Q','Y') or ");
		knsql.append("         (s_transtype2 in ('P','Q','Y') and s_duedate <= cdrefdate))  ");
		knsql.append("  union ");
		knsql.append(" select s_cdrefdate _duedate,* ");
		knsql.append(new StringBuilder("   from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_cdrefdate > ?r_date and s_duedate > cdrefdate ");
		knsql.append("    and s_transtype2 in ('P','Q','Y') ");
		knsql.append("  order by 1,2 ");
		knsql.setParameter("r_date", r_lastdate);
		log(knsql.getSQL());

		return knsql.executeQuery(conn);
	}

	//C_SelTEMPJCBL3
	public ResultSet C_SelTEMPJCBL3(Connection conn) throws Exception {
		// Returns one row per distinct customer account, code and account found in tmp_jcbl.
		// Unlike the other selects, it does not log its SQL.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(new StringBuilder(" select unique s_custacct,s_custcode,s_account from ")
				.append(tmp_jcbl).append(" ").toString());
		return knsql.executeQuery(conn);
	}

	//C_SelTEMPJCBL4
	public java.sql.Date C_SelTEMPJCBL4(Connection conn) throws Exception {
		// Returns the earliest due date in tmp_jcbl, or null when the table is empty, because min
		// over no rows is null.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(new StringBuilder(
				" select min(s_duedate) minduedate from ").append(
				tmp_jcbl).append("  ").toString());
		ResultSet rs = knsql.executeQuery(conn);
		java.sql.Date result = null;
		if (rs.next()) {
			result = rs.getDate("minduedate");
		}
		return result;
	}

	//C_SelTEMPJCBL5
	public ResultSet C_SelTEMPJCBL5(Connection conn, JCDDContent jcdd_rec)
			throws Exception {
		// Finds the tmp_jcbl rows that match a detail record's CD reference and own reference. The
		// customer is not part of this key, unlike in Ex_DelTEMPJCBL1.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(new StringBuilder(" select * from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		knsql.setParameter("reftype", jcdd_rec.getReftype());
		knsql.setParameter("refdate", jcdd_rec.getRefdate());
		knsql.setParameter("refno", jcdd_rec.getRefno());
		log(knsql.getSQL());
		return knsql.executeQuery(conn);
	}

	//Ex_DelHMCBL1
	public int Ex_DelHMCBL1(Connection conn, String _custacct,
			String _custcode, java.util.Date _postdate) throws Exception {
		// Deletes the customer's hmcbl rows for exactly one post date, whereas Ex_DelHMCBL2
		// removes that date and all later ones.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete hmcbl ");
		knsql.append("  where s_custacct = ?custacct ");
		knsql.append("    and s_custcode = ?custcode ");
		knsql.append("    and s_postdate = ?postdate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("postdate", _postdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DelHMCBL2
	public int Ex_DelHMCBL2(Connection conn, String _custacct,
			String _custcode, java.sql.Date _pdate) throws Exception {
		// Deletes the customer's hmcbl rows from _pdate onward, _pdate included. Example: with
		// rows for the 1st, 5th and 9th and _pdate the 5th, only the 1st remains.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete hmcbl ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_postdate >= ?postdate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("postdate", _pdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DelJMI1
	public int Ex_DelJMI1(Connection conn, String _custacct,
			String _custcode, java.sql.Date _lastdate) throws Exception {
		// Deletes the customer's jmi rows whose reference date is exactly _lastdate and returns
		// the number removed.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete jmi ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("refdate", _lastdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DelJPI1
	public int Ex_DelJPI1(Connection conn, String _custacct,
			String _custcode, java.sql.Date _lastdate) throws Exception {
		// Performs the same delete as Ex_DelJMI1, on jpi.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete jpi ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("refdate", _lastdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DelMCBL1
	public int Ex_DelMCBL1(Connection conn, String _custacct,
			String _custcode) throws Exception {
		// Deletes every mcbl row for the customer. The return value is the number removed, which
		// is zero when none existed.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete mcbl ");
		knsql.append("  where s_custacct = ?custacct ");
		knsql.append("    and s_custcode = ?custcode ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DelTEMPJCBL1
	public int Ex_DelTEMPJCBL1(Connection conn, JCDDContent jcdd_rec)
			throws Exception {
		// Deletes the tmp_jcbl rows that match all eight key parts of the detail record: customer
		// account and code, own reference and CD reference.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(new StringBuilder(" delete from ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", jcdd_rec.getCustacct());
		knsql.setParameter("custcode", jcdd_rec.getCustcode());
		knsql.setParameter("reftype", jcdd_rec.getReftype());
		knsql.setParameter("refdate", jcdd_rec.getRefdate());
		knsql.setParameter("refno", jcdd_rec.getRefno());
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_DropJCBL
	public int Ex_DropJCBL(Connection conn) throws Exception {
		// createTemporaryTable gives a handle for the name tmp_jcbl, and the result of its drop is
		// returned.
		TemporaryTable t = createTemporaryTable("tmp_jcbl");
		return t.drop(conn);
	}

	//Ex_InsMBFS1
	public int Ex_InsMBFS1(Connection conn, String _action, String _rpreftype,
			java.sql.Date _rprefdate, String _rprefno, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno, int _cdseqno)
			throws Exception {
		// Inserts one mbfs row that records an action against a repost key and a CD reference with
		// its sequence number. The _rp parameters fill the s_repost columns.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(" insert into mbfs ");
		knsql
				.append("        (s_action,s_reposttype,s_repostdate,s_repostno,s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno) ");
		knsql.append("         values ");
		knsql
				.append("        (?action,?reposttype,?repostdate,?repostno,?cdreftype,?cdrefdate,?cdrefno,?cdseqno) ");
		knsql.setParameter("action", _action);
		knsql.setParameter("reposttype", _rpreftype);
		knsql.setParameter("repostdate", _rprefdate);
		knsql.setParameter("repostno", _rprefno);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		knsql.setParameter("cdseqno", _cdseqno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_InsTEMPJCBL1
	public int Ex_InsTEMPJCBL1(Connection conn, JCBLContent jcbl_rec)
			throws Exception {
		// Copies one JCBL record into tmp_jcbl column by column. The column list and the value
		// list each have 34 entries and must stay in the same order. The s_genpostdat column is
		// filled from getGenpostdate.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(new StringBuilder(" insert into ").append(tmp_jcbl).append(" ")
				.toString());
		knsql
				.append(" (s_seqno,s_custacct,s_custcode,s_account,s_cbreftype, ");
		knsql.append(" s_cbrefdate,s_cbrefno,s_reftype,s_refdate,s_refno, ");
		knsql
				.append(" s_cdreftype,s_cdrefdate,s_cdrefno,s_transtype1, ");
		knsql
				.append(" s_transtype2,s_subtype,s_duedate,s_gendate,s_amt, ");
		knsql.append(" s_matcashamt,s_matmargamt,s_postdate,s_genpostdat, ");
		knsql.append(" s_xchgmkt,s_reposttype,s_repostdate, ");
		knsql
				.append(" s_repostno,s_imgrule,s_advrule,s_cashrule,s_availrule, ");
		knsql.append(" s_margrule,s_availmargrule,s_havestock) ");
		knsql.append(" values ");
		knsql
				.append(" (?s_seqno,?s_custacct,?s_custcode,?s_account,?s_cbreftype, ");
		knsql.append(" ?s_cbrefdate,?s_cbrefno,?s_reftype,?s_refdate,?s_refno, ");
		knsql
				.append(" ?s_cdreftype,?s_cdrefdate,?s_cdrefno,?s_transtype1, ");
		knsql
				.append(" ?s_transtype2,?s_subtype,?s_duedate,?s_gendate,?s_amt, ");
		knsql
				.append(" ?s_matcashamt,?s_matmargamt,?s_postdate,?s_genpostdat, ");
		knsql.append(" ?s_xchgmkt,?s_reposttype,?s_repostdate, ");
		knsql
				.append(" ?s_repostno,?s_imgrule,?s_advrule,?s_cashrule,?s_availrule, ");
		knsql.append(" ?s_margrule,?s_availmargrule,?s_havestock) ");
		knsql.setParameter("s_seqno", jcbl_rec.getSeqno());
		knsql.setParameter("s_custacct", jcbl_rec.getCustacct());
		knsql.setParameter("s_custcode", jcbl_rec.getCustcode());
		knsql.setParameter("s_account", jcbl_rec.getAccount());
		knsql.setParameter("s_cbreftype", jcbl_rec.getCbreftype());
		knsql.setParameter("s_cbrefdate", jcbl_rec.getCbrefdate());
		knsql.setParameter("s_cbrefno", jcbl_rec.getCbrefno());
		knsql.setParameter("s_reftype", jcbl_rec.getReftype());
		knsql.setParameter("s_refdate", jcbl_rec.getRefdate());
		knsql.setParameter("s_refno", jcbl_rec.getRefno());
		knsql.setParameter("s_cdreftype", jcbl_rec.getCdreftype());
		knsql.setParameter("s_cdrefdate", jcbl_rec.getCdrefdate());
		knsql.setParameter("s_cdrefno", jcbl_rec.getCdrefno());
		knsql.setParameter("s_transtype1", jcbl_rec.getTranstype1());
		knsql.setParameter("s_transtype2", jcbl_rec.getTranstype2());
		knsql.setParameter("s_subtype", jcbl_rec.getSubtype());
		knsql.setParameter("s_duedate", jcbl_rec.getDuedate());
		knsql.setParameter("s_gendate", jcbl_rec.getGendate());
		knsql.setParameter("s_amt", jcbl_rec.getAmt());
		knsql.setParameter("s_matcashamt", jcbl_rec.getMatcashamt());
		knsql.setParameter("s_matmargamt", jcbl_rec.getMatmargamt());
		knsql.setParameter("s_postdate", jcbl_rec.getPostdate());
		knsql.setParameter("s_genpostdat", jcbl_rec.getGenpostdate());
		knsql.setParameter("s_xchgmkt", jcbl_rec.getXchgmkt());
		knsql.setParameter("s_reposttype", jcbl_rec.getReposttype());
		knsql.setParameter("s_repostdate", jcbl_rec.getRepostdate());
		knsql.setParameter("s_repostno", jcbl_rec.getRepostno());
		knsql.setParameter("s_imgrule", jcbl_rec.getImgrule());
		knsql.setParameter("s_advrule", jcbl_rec.getAdvrule());
		knsql.setParameter("s_cashrule", jcbl_rec.getCashrule());
		knsql.setParameter("s_availrule", jcbl_rec.getAvailrule());
		knsql.setParameter("s_margrule", jcbl_rec.getMargrule());
		knsql.setParameter("s_availmargrule", jcbl_rec.getAvailmargrule());
		knsql.setParameter("s_havestock", jcbl_rec.getHavestock());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_Pgd2
	public int ex_pgd2(Connection conn, String _account,
			java.sql.Date _lastdate) throws Exception {
		// Runs the stored procedure cbaccountpgd for one account and date, passing '*' as its last
		// two arguments. The return value is whatever executeUpdate reports for the procedure
		// call.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql
				.append(" execute procedure cbaccountpgd(?_account,?_lastdate,'*','*') ");
		knsql.setParameter("_account", _account);
		knsql.setParameter("_lastdate", _lastdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_SelJCBL1
	public int Ex_SelJCBL1(Connection conn, String _custacct,
			String _custcode, java.sql.Date _rdate, java.sql.Date _pdate)
			throws Exception {
		// Copies matching jcbl rows into tmp_jcbl with insert ... select *, so the two tables need
		// the same column order. A row qualifies when it is due on or after _rdate and, for a type
		// 2 of 'P', 'Q' or 'Y', also has a CD reference date on or after _pdate. Returns the
		// number of rows copied.
		String tmp_jcbl = getTableName(conn, "tmp_jcbl");
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.clearParameters();
		knsql.append(new StringBuilder(" insert into ").append(tmp_jcbl).append(" ")
				.toString());
		knsql.append(" select * from jcbl ");
		knsql.append("  where s_custacct = ?custacct ");
		knsql.append("    and s_custcode = ?custcode ");
		knsql.append("    and s_duedate >= ?duedate ");
		knsql.append("    and ((s_transtype2 not in ('P','Q','Y'))  ");
		knsql.append("     or (s_transtype2 in ('P','Q','Y') ");
		knsql.append("    and s_cdrefdate >= ?cdrefdate )) ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("duedate", _rdate);
		knsql.setParameter("cdrefdate", _pdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCBL1
	public int Ex_UpdJCBL1(Connection conn, String _type, java.sql.Date _date,
			String _no, String _custacct, String _custcode,
			java.sql.Date _rdate) throws Exception {
		// Stamps the repost type, date and number on the customer's jcbl rows due on or after
		// _rdate. For 'P', 'Q' and 'Y' rows, the CD reference date must also be on or after
		// _rdate, because the same date is bound to both parameters.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jcbl set ");
		knsql
				.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_duedate  >= ?duedate ");
		knsql
				.append("    and ((s_transtype2 not in ('P','Q','Y')) ");
		knsql
				.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");
		knsql.setParameter("reposttype", _type);
		knsql.setParameter("repostdate", _date);
		knsql.setParameter("repostno", _no);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("duedate", _rdate);
		knsql.setParameter("cdrefdate", _rdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCBL2
	public int Ex_UpdJCBL2(Connection conn, String _type, java.sql.Date _date,
			String _no, String _custacct, String _custcode,
			java.sql.Date _rdate) throws Exception {
		// Same as Ex_UpdJCBL1, except that '4' is added to the excluded list. A '4' row is not in
		// the 'P', 'Q', 'Y' branch either, so it is never stamped here. Example: a row with type 2
		// '4' due after _rdate is updated by Ex_UpdJCBL1 but left unchanged by this method.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jcbl set ");
		knsql
				.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_duedate    >= ?duedate ");
		knsql
				.append("    and ((s_transtype2 not in ('P','Q','4','Y')) ");
		knsql
				.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");
		knsql.setParameter("reposttype", _type);
		knsql.setParameter("repostdate", _date);
		knsql.setParameter("repostno", _no);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("duedate", _rdate);
		knsql.setParameter("cdrefdate", _rdate);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDD1
	public int Ex_UpdJCDD1(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno) throws Exception {
		// Removes every jcdd row of one CD reference, for all customers. It returns the delete
		// count, which equals the number of log rows written when no other writer changes jcdd
		// between the select and the delete.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_cdreftype = ?reftype ");
		knsql.append("    and s_cdrefdate = ?refdate ");
		knsql.append("    and s_cdrefno   = ?refno ");
		knsql.setParameter("reftype", _cdreftype);
		knsql.setParameter("refdate", _cdrefdate);
		knsql.setParameter("refno", _cdrefno);
		ResultSet rs_jcdd = knsql.executeQuery(conn);

		// Before the delete, each row of the reference is copied into the ljcdd log table with
		// action "U", so the log keeps the images the delete removes. This log-then-delete pattern
		// repeats in the Ex_Upd methods for jcdm, jcdx, jcq, jrcq, jrpd, jrpm, mar and mcq.
		JCDDContent jcdd_rec = new JCDDContent();
		jcdd_rec.init(getGlobal());

		LJCDDContent ljcdd_rec = new LJCDDContent();
		ljcdd_rec.init(getGlobal());

		// The same two beans are reused for every row, so each pass refills jcdd_rec and sets
		// every log field again before the insert.
		while (rs_jcdd.next()) {
			jcdd_rec.fetchResult(rs_jcdd);

			ljcdd_rec.retain(jcdd_rec);

			// The log user id is a fixed value. The log edit date is the post date PS.KNDATE,
			// while the log system date holds the clock time.
			ljcdd_rec.setLoguserid("9999999999");
			ljcdd_rec.setLoguserbranch(getUserbranch());
			ljcdd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
			ljcdd_rec.setLogprogname(getProgram());
			ljcdd_rec.setLogeditdate(PS.KNDATE);
			ljcdd_rec.setLogaction("U");

			ljcdd_rec.insert(conn);
		}

		// clear() drops the select text before the delete is built, and the three parameters are
		// set again under the same names.
		knsql.clear();
		knsql.append(" delete jcdd ");
		knsql.append("  where s_cdreftype = ?reftype ");
		knsql.append("    and s_cdrefdate = ?refdate ");
		knsql.append("    and s_cdrefno   = ?refno ");
		knsql.setParameter("reftype", _cdreftype);
		knsql.setParameter("refdate", _cdrefdate);
		knsql.setParameter("refno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDD11
	public int Ex_UpdJCDD11(Connection conn, JCDDContent jcdd_rec)
			throws Exception {
		// Zeroes the remain, due remain and cheque-pass remain amounts of the jcdd rows chosen by
		// the full eight-part key, without deleting or logging them.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jcdd set ");
		knsql
				.append("        (s_remainamt,s_dueremainamt,s_chqpassremainamt) = (0,0,0) ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		knsql.setParameter("custacct", jcdd_rec.getCustacct());
		knsql.setParameter("custcode", jcdd_rec.getCustcode());
		knsql.setParameter("reftype", jcdd_rec.getReftype());
		knsql.setParameter("refdate", jcdd_rec.getRefdate());
		knsql.setParameter("refno", jcdd_rec.getRefno());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDD12
	public int Ex_UpdJCDD12(Connection conn, String _custacct,
			String _custcode, String _cdreftype, java.sql.Date _cdrefdate,
			String _cdrefno) throws Exception {
		// Works like Ex_UpdJCDD1 but only on one customer's rows under the CD reference; other
		// customers' rows under the same reference are kept.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdd ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		ResultSet rs_jcdd = knsql.executeQuery(conn);

		JCDDContent jcdd_rec = new JCDDContent();
		jcdd_rec.init(getGlobal());

		LJCDDContent ljcdd_rec = new LJCDDContent();
		ljcdd_rec.init(getGlobal());

		while (rs_jcdd.next()) {
			jcdd_rec.fetchResult(rs_jcdd);

			ljcdd_rec.retain(jcdd_rec);

			ljcdd_rec.setLoguserid("9999999999");
			ljcdd_rec.setLoguserbranch(getUserbranch());
			ljcdd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
			ljcdd_rec.setLogprogname(getProgram());
			ljcdd_rec.setLogeditdate(PS.KNDATE);
			ljcdd_rec.setLogaction("U");

			ljcdd_rec.insert(conn);
		}

		knsql.clear();
		knsql.append(" delete jcdd ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDM1
	public int Ex_UpdJCDM1(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno) throws Exception {
		// The jcdm version of Ex_UpdJCDD1: it logs each row of the CD reference with action "U",
		// then deletes them all, across customers.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdm ");
		knsql.append("  where s_cdreftype = ?reftype ");
		knsql.append("    and s_cdrefdate = ?refdate ");
		knsql.append("    and s_cdrefno   = ?refno ");
		knsql.setParameter("reftype", _cdreftype);
		knsql.setParameter("refdate", _cdrefdate);
		knsql.setParameter("refno", _cdrefno);
		ResultSet rs_jcdm = knsql.executeQuery(conn);

		JCDMContent jcdm_rec = new JCDMContent();
		jcdm_rec.init(getGlobal());

		LJCDMContent ljcdm_rec = new LJCDMContent();
		ljcdm_rec.init(getGlobal());

		while (rs_jcdm.next()) {
			jcdm_rec.fetchResult(rs_jcdm);

			ljcdm_rec.retain(jcdm_rec);

			ljcdm_rec.setLoguserid("9999999999");
			ljcdm_rec.setLoguserbranch(getUserbranch());
			ljcdm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
			ljcdm_rec.setLogprogname(getProgram());
			ljcdm_rec.setLogeditdate(PS.KNDATE);
			ljcdm_rec.setLogaction("U");

			ljcdm_rec.insert(conn);
		}

		knsql.clear();
		knsql.append(" delete jcdm ");
		knsql.append("  where s_cdreftype = ?reftype ");
		knsql.append("    and s_cdrefdate = ?refdate ");
		knsql.append("    and s_cdrefno   = ?refno ");
		knsql.setParameter("reftype", _cdreftype);
		knsql.setParameter("refdate", _cdrefdate);
		knsql.setParameter("refno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDM11
	public int Ex_UpdJCDM11(Connection conn, JCDMContent jcdm_rec)
			throws Exception {
		// Marks the customer's jcdm rows of one CD reference as posted on PS.KNDATE, in both the
		// post date and the cheque post date, and zeroes their three remain amounts.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jcdm set ");
		knsql
				.append("        (s_postdate,s_cheqpostdate,s_remainamt,s_dueremainamt,s_chqpassremainamt) = (?postdate,?cheqpostdate,0,0,0) ");
		knsql.append("  where s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.append("    and s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.setParameter("postdate", PS.KNDATE);
		knsql.setParameter("cheqpostdate", PS.KNDATE);
		knsql.setParameter("cdreftype", jcdm_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdm_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdm_rec.getCdrefno());
		knsql.setParameter("custacct", jcdm_rec.getCustacct());
		knsql.setParameter("custcode", jcdm_rec.getCustcode());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDM12
	public int Ex_UpdJCDM12(Connection conn, String _rpreftype,
			java.sql.Date _rprefdate, String _rprefno, JCDMContent jcdm_rec)
			throws Exception {
		// Logs the caller's jcdm record without reading it back, then deletes the matching jcdm
		// rows by customer and CD reference. The repost key passed in goes only onto the log bean;
		// the caller's bean is not touched by those setters.
		LJCDMContent ljcdm_rec = new LJCDMContent();
		ljcdm_rec.init(getGlobal());

		ljcdm_rec.retain(jcdm_rec);

		ljcdm_rec.setLoguserid("9999999999");
		ljcdm_rec.setLoguserbranch(getUserbranch());
		ljcdm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljcdm_rec.setLogprogname(getProgram());
		ljcdm_rec.setLogeditdate(PS.KNDATE);
		ljcdm_rec.setLogaction("U");
		ljcdm_rec.setReposttype(_rpreftype);
		ljcdm_rec.setRepostdate(_rprefdate);
		ljcdm_rec.setRepostno(_rprefno);

		ljcdm_rec.insert(conn);

		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" delete jcdm ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", jcdm_rec.getCustacct());
		knsql.setParameter("custcode", jcdm_rec.getCustcode());
		knsql.setParameter("cdreftype", jcdm_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdm_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdm_rec.getCdrefno());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCDX1
	public int Ex_UpdJCDX1(Connection conn, String _custacct,
			String _custcode, String _cdreftype, java.sql.Date _cdrefdate,
			String _cdrefno) throws Exception {
		// Logs one jcdx image for the customer and CD reference, then deletes every matching jcdx
		// row. Unlike the jcdd and jcdm versions, there is no loop here, so one log row is written
		// whatever the delete count.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcdx ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		ResultSet rs_jcdx = knsql.executeQuery(conn);

		JCDXContent jcdx_rec = new JCDXContent();
		jcdx_rec.init(getGlobal());

		LJCDXContent ljcdx_rec = new LJCDXContent();
		ljcdx_rec.init(getGlobal());

		jcdx_rec.fetchResult(rs_jcdx);

		ljcdx_rec.retain(jcdx_rec);

		ljcdx_rec.setLoguserid("9999999999");
		ljcdx_rec.setLoguserbranch(getUserbranch());
		ljcdx_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljcdx_rec.setLogprogname(getProgram());
		ljcdx_rec.setLogeditdate(PS.KNDATE);
		ljcdx_rec.setLogaction("U");

		ljcdx_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete jcdx ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCF1
	public int Ex_UpdJCF1(Connection conn, String _cdreftype,
			java.sql.Date _cdrefdate, String _cdrefno) throws Exception {
		// Marks one jcf reference as posted on PS.KNDATE. The is-null guard means only an unposted
		// row is updated, so a second call returns 0, and a stamped row no longer appears in
		// C_SelJCF1 or C_SelJCF2.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jcf set s_postdate = ?postdate ");
		knsql.append("  where s_reftype   = ?reftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_postdate  is null ");
		knsql.setParameter("postdate", PS.KNDATE);
		knsql.setParameter("reftype", _cdreftype);
		knsql.setParameter("refdate", _cdrefdate);
		knsql.setParameter("refno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJCQ1
	public int Ex_UpdJCQ1(Connection conn, String _rpreftype,
			java.sql.Date _rprefdate, String _rprefno) throws Exception {
		// Logs one jcq image for the repost reference, then deletes every jcq row that carries it.
		// The key here is the rp reference, not a customer or a CD reference.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jcq ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		ResultSet rs_jcq = knsql.executeQuery(conn);

		JCQContent jcq_rec = new JCQContent();
		jcq_rec.init(getGlobal());

		LJCQContent ljcq_rec = new LJCQContent();
		ljcq_rec.init(getGlobal());

		jcq_rec.fetchResult(rs_jcq);

		ljcq_rec.retain(jcq_rec);

		ljcq_rec.setLoguserid("9999999999");
		ljcq_rec.setLoguserbranch(getUserbranch());
		ljcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljcq_rec.setLogprogname(getProgram());
		ljcq_rec.setLogeditdate(PS.KNDATE);
		ljcq_rec.setLogaction("U");

		ljcq_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete jcq ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJPI2
	public int Ex_UpdJPI2(Connection conn, String _custacct, String _custcode,
			String _reftype, java.sql.Date _refdate, String _refno)
			throws Exception {
		// Sets s_pntype to 'X' on the customer's jpi rows of one reference that have no type yet.
		// Rows that already have a type, including ones set to 'X' earlier, are untouched, so
		// repeating the call updates nothing.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update jpi set s_pntype = 'X' ");
		knsql.append("  where s_custacct = ?custacct ");
		knsql.append("    and s_custcode = ?custcode ");
		knsql.append("    and s_reftype  = ?reftype ");
		knsql.append("    and s_refdate  = ?refdate ");
		knsql.append("    and s_refno    = ?refno ");
		knsql.append("    and s_pntype is null ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("reftype", _reftype);
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJRCQ1
	public int Ex_UpdJRCQ1(Connection conn, String _rpreftype,
			java.sql.Date _rprefdate, String _rprefno) throws Exception {
		// Follows the same log-then-delete steps as Ex_UpdJCQ1, on jrcq and keyed by the rp
		// reference.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jrcq ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		ResultSet rs_jrcq = knsql.executeQuery(conn);

		JRCQContent jrcq_rec = new JRCQContent();
		jrcq_rec.init(getGlobal());

		LJRCQContent ljrcq_rec = new LJRCQContent();
		ljrcq_rec.init(getGlobal());

		jrcq_rec.fetchResult(rs_jrcq);

		ljrcq_rec.retain(jrcq_rec);

		ljrcq_rec.setLoguserid("9999999999");
		ljrcq_rec.setLoguserbranch(getUserbranch());
		ljrcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljrcq_rec.setLogprogname(getProgram());
		ljrcq_rec.setLogeditdate(PS.KNDATE);
		ljrcq_rec.setLogaction("U");

		ljrcq_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete jrcq ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJRPD1
	public int Ex_UpdJRPD1(Connection conn, String _rpreftype,
			java.sql.Date _rprefdate, String _rprefno) throws Exception {
		// Follows the same log-then-delete steps, on jrpd and keyed by the rp reference.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jrpd ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		ResultSet rs_jrpd = knsql.executeQuery(conn);

		JRPDContent jrpd_rec = new JRPDContent();
		jrpd_rec.init(getGlobal());

		LJRPDContent ljrpd_rec = new LJRPDContent();
		ljrpd_rec.init(getGlobal());

		jrpd_rec.fetchResult(rs_jrpd);

		ljrpd_rec.retain(jrpd_rec);

		ljrpd_rec.setLoguserid("9999999999");
		ljrpd_rec.setLoguserbranch(getUserbranch());
		ljrpd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljrpd_rec.setLogprogname(getProgram());
		ljrpd_rec.setLogeditdate(PS.KNDATE);
		ljrpd_rec.setLogaction("U");

		ljrpd_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete jrpd ");
		knsql.append("  where s_rpreftype = ?rpreftype ");
		knsql.append("    and s_rprefdate = ?rprefdate ");
		knsql.append("    and s_rprefno   = ?rprefno ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdJRPM1
	public int Ex_UpdJRPM1(Connection conn, JRPMContent jrpm_rec)
			throws Exception {
		// Takes its key from the caller's jrpm bean, then calls fetchResult on that same bean. The
		// caller's object is therefore changed by this method, and the delete key is read after
		// that call.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from jrpm ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", jrpm_rec.getCustacct());
		knsql.setParameter("custcode", jrpm_rec.getCustcode());
		knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
		ResultSet rs_jrpm = knsql.executeQuery(conn);

		jrpm_rec.fetchResult(rs_jrpm);

		LJRPMContent ljrpm_rec = new LJRPMContent();
		ljrpm_rec.init(getGlobal());

		ljrpm_rec.retain(jrpm_rec);

		ljrpm_rec.setLoguserid("9999999999");
		ljrpm_rec.setLoguserbranch(getUserbranch());
		ljrpm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljrpm_rec.setLogprogname(getProgram());
		ljrpm_rec.setLogeditdate(PS.KNDATE);
		ljrpm_rec.setLogaction("U");

		ljrpm_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete jrpm ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", jrpm_rec.getCustacct());
		knsql.setParameter("custcode", jrpm_rec.getCustcode());
		knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdMAR1
	public int Ex_UpdMAR1(Connection conn, String _custacct,
			String _custcode, String _cdreftype, java.sql.Date _cdrefdate,
			String _cdrefno) throws Exception {
		// Logs one mar image for the customer and CD reference with action "U", then deletes every
		// matching mar row.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from mar ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		ResultSet rs_mar = knsql.executeQuery(conn);

		MARContent mar_rec = new MARContent();
		mar_rec.init(getGlobal());

		LMARContent lmar_rec = new LMARContent();
		lmar_rec.init(getGlobal());

		mar_rec.fetchResult(rs_mar);

		lmar_rec.retain(mar_rec);

		lmar_rec.setLoguserid("9999999999");
		lmar_rec.setLoguserbranch(getUserbranch());
		lmar_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		lmar_rec.setLogprogname(getProgram());
		lmar_rec.setLogeditdate(PS.KNDATE);
		lmar_rec.setLogaction("U");

		lmar_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete mar ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdMCQ1
	public int Ex_UpdMCQ1(Connection conn, String _custacct,
			String _custcode, String _cdreftype, java.sql.Date _cdrefdate,
			String _cdrefno) throws Exception {
		// Follows the same steps as Ex_UpdMAR1, on mcq and keyed by customer and CD reference.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" select * ");
		knsql.append("   from mcq ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		ResultSet rs_mcq = knsql.executeQuery(conn);

		MCQContent mcq_rec = new MCQContent();
		mcq_rec.init(getGlobal());

		LMCQContent lmcq_rec = new LMCQContent();
		lmcq_rec.init(getGlobal());

		mcq_rec.fetchResult(rs_mcq);

		lmcq_rec.retain(mcq_rec);

		lmcq_rec.setLoguserid("9999999999");
		lmcq_rec.setLoguserbranch(getUserbranch());
		lmcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		lmcq_rec.setLogprogname(getProgram());
		lmcq_rec.setLogeditdate(PS.KNDATE);
		lmcq_rec.setLogaction("U");

		lmcq_rec.insert(conn);

		knsql.clear();
		knsql.append(" delete mcq ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	//Ex_UpdTEMPJCBL1
	public int Ex_UpdTEMPJCBL1(Connection conn, BigDecimal _amt,
			JCBLContent tjcbl_rec) throws Exception {
		// Adds _amt to s_amt on the tmp_jcbl rows that match the record's customer, own reference
		// and CD reference; a negative amount lowers it. Example: s_amt 100 with _amt -30 leaves
		// 70. In SQL, a null _amt makes the sum null.
		KnSQL knsql = getKnSQL();
		knsql.clear();
		knsql.append(" update tmp_jcbl set (s_amt) = (s_amt+?amt) ");
		knsql.append("  where s_custacct  = ?custacct ");
		knsql.append("    and s_custcode  = ?custcode ");
		knsql.append("    and s_reftype   = ?reftype ");
		knsql.append("    and s_refdate   = ?refdate ");
		knsql.append("    and s_refno     = ?refno ");
		knsql.append("    and s_cdreftype = ?cdreftype ");
		knsql.append("    and s_cdrefdate = ?cdrefdate ");
		knsql.append("    and s_cdrefno   = ?cdrefno ");
		knsql.setParameter("amt", _amt);
		knsql.setParameter("custacct", tjcbl_rec.getCustacct());
		knsql.setParameter("custcode", tjcbl_rec.getCustcode());
		knsql.setParameter("reftype", tjcbl_rec.getReftype());
		knsql.setParameter("refdate", tjcbl_rec.getRefdate());
		knsql.setParameter("refno", tjcbl_rec.getRefno());
		knsql.setParameter("cdreftype", tjcbl_rec.getCdreftype());
		knsql.setParameter("cdrefdate", tjcbl_rec.getCdrefdate());
		knsql.setParameter("cdrefno", tjcbl_rec.getCdrefno());
		log(knsql.getSQL());
		return knsql.executeUpdate(conn);
	}

	/**
	 * Appends this class and its revision keyword to the base class's version text, one line per
	 * class.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBUP020.class + "=$Revision$\n";
	}

	/**
	 * Reads the cdrefer value stored by setCdrefer; post treats null and empty the same way.
	 */
	public String getCdrefer() {
		return getProperty("cdrefer");
	}

	public String getInformation() {
		return "Post of SBUP020";
	}

	/**
	 * Returns after processing every selected reference. An exception from any step propagates
	 * out, which leaves the remaining references, and the jcf stamp of the failing one, undone.
	 */
	public int post(Connection conn, Connection refconn, String userid,
			String userbranch) throws Exception {
		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		// clib is replaced here and again in prepareTCC2, both times built from getGlobal().
		clib = new CustomerLibrary(getGlobal());

		// setSubPost has to come before the loop, because sbup020_mainpost_reverse calls sbtp016_4
		// and sbup230, which stay null until it runs.
		setSubPost(conn);
		// prepareTCC2 sets G_current, which the message below appends.
		prepareTCC2(conn, refconn);

		prg_msg1 = "Revese and Recal CB Interest."
				+ this.G_current;
		log(prg_msg1);

		String G_cdrefer = getCdrefer();
		Trace.debug("****************G_cdrefer " + G_cdrefer);
		ResultSet rs_jcf = null;

		// A null or empty cdrefer selects every unposted jcf row; otherwise only the named
		// reference is selected.
		if (G_cdrefer != null && !"".equals(G_cdrefer)) {
			// the CD reference is split at fixed positions into type, date and number
			G_cdreftype = G_cdrefer.substring(0, 2);
			// The reference reads as type-yyyyMMdd-number, such as DN-20261201-00001: the type
			// is indexes 0 to 1, the date 3 to 10 and the number 12 to 16. A shorter string
			// throws StringIndexOutOfBoundsException before any query runs.
			G_cdrefdate = butil.parseSQLDate(G_cdrefer.substring(3, 11));
			G_cdrefno = G_cdrefer.substring(12, 17);
			// C_SelJCF2 reads the three fields set just above.
			rs_jcf = this.C_SelJCF2(conn);
		} else {
			Trace.debug("***2");
			rs_jcf = this.C_SelJCF1(conn);
		}

		// Each reference is reversed first and only then stamped in jcf. If the reversal throws,
		// the stamp is skipped and the jcf row keeps a null post date.
		while (rs_jcf.next()) {
			String _cdreftype = rs_jcf.getString("s_reftype");
			java.sql.Date _cdrefdate = rs_jcf.getDate("s_refdate");
			String _cdrefno = rs_jcf.getString("s_refno");
			sbup020_mainpost_reverse(conn, refconn, _cdreftype, _cdrefdate,
					_cdrefno);
			Ex_UpdJCF1(conn, _cdreftype, _cdrefdate, _cdrefno);
		}

		log("End for Process.");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		// The result is 1 whenever post returns normally; failures show up only as exceptions.
		return 1;
	}

	//prepareTCC2
	public void prepareTCC2(Connection conn, Connection refconn)
			throws Exception {

		// Captures the run's start time once; prg_msg1 shows this value.
		this.G_current = BeanUtility.getCurrentTimestamp();

		// Each setting is read as of PS.KNDATE. When the setting is absent, the text falls back to
		// "1" before parsing, so a missing setting parses as 1.
		String G_CASHMONTHINTGENCN2 = dblib.getTCC2String(conn, "INTEREST",
				"CASHMONTHINTGENCN", PS.KNDATE);
		if (G_CASHMONTHINTGENCN2 == null) {
			G_CASHMONTHINTGENCN2 = "1";
		}
		this.G_CASHMONTHINTGENCN = butil.parseBigDecimal(G_CASHMONTHINTGENCN2);

		String G_INETMONTHINTGENCN2 = dblib.getTCC2String(conn, "INTEREST",
				"INETMONTHINTGENCN", PS.KNDATE);
		if (G_INETMONTHINTGENCN2 == null) {
			G_INETMONTHINTGENCN2 = "1";
		}
		this.G_INETMONTHINTGENCN = butil.parseBigDecimal(G_INETMONTHINTGENCN2);

		String G_CBMONTHINTGENCN2 = dblib.getTCC2String(conn, "INTEREST",
				"CBMONTHINTGENCN", PS.KNDATE);
		if (G_CBMONTHINTGENCN2 == null) {
			G_CBMONTHINTGENCN2 = "1";
		}
		this.G_CBMONTHINTGENCN = butil.parseBigDecimal(G_CBMONTHINTGENCN2);

		// Rebuilds clib from getGlobal(), as post also does.
		this.clib = new CustomerLibrary(getGlobal());
	}

	//sbup020_mainpost_reverse
	public void sbup020_mainpost_reverse(Connection conn, Connection refconn,
			String _cdreftype, java.sql.Date _cdrefdate, String _cdrefno)
			throws Exception {

		// Order: the jcdm rows of the reference are logged and deleted first, then the jcdd rows.
		// Only after both are gone does the method run the next-balance generation and then the
		// credit balance reversal, both for PS.KNDATE and with both connections.
		Ex_UpdJCDM1(conn, _cdreftype, _cdrefdate, _cdrefno);
		Ex_UpdJCDD1(conn, _cdreftype, _cdrefdate, _cdrefno);

		sbtp016_4.mainpost_gen_next_balance(conn, refconn, PS.KNDATE);

		sbup230.mainreverse_creditbalance2(conn, refconn, _cdreftype,
				_cdrefdate, _cdrefno, PS.KNDATE);
	}

	/**
	 * Stores the value that getCdrefer returns. post cuts it at fixed positions into type, date
	 * and number.
	 */
	public void setCdrefer(String cdrefer) {
		setProperty("cdrefer", cdrefer);
	}

	//------- Subroutines ----------------------------------
	//setSubPost
	public void setSubPost(Connection conn) throws Exception {

		////////  POST ///////////////////////
		post_mcq = new SBTP410S1(getGlobal());
		// Every sub-post is wired the same way: built with getGlobal(), given this post through
		// obtain, given the user id and branch, then initial is called with conn and PS. In each
		// block the setters run before initial, and keeping that order keeps their values in place
		// when initial runs.
		post_mcq.obtain(this);
		// Only the SBTP410S1 sub-post receives a post flag, '1', and it is set before initial.
		post_mcq.setPostflag("1");

		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn, PS);
		Trace.debug("### SBTP410");

		///////////////////////////////////////////////
		sbtp011_6 = new SBTP011S6(getGlobal());
		sbtp011_6.obtain(this);

		sbtp011_6.setUserid(getUserid());
		sbtp011_6.setUserbranch(getUserbranch());
		sbtp011_6.initial(conn, PS);
		Trace.debug("### SBTP011_6");

		///////////////////////////////////////////////
		sbtp016_1 = new SBTP016S1(getGlobal());
		sbtp016_1.obtain(this);

		sbtp016_1.setUserid(getUserid());
		sbtp016_1.setUserbranch(getUserbranch());
		sbtp016_1.initial(conn, PS);
		Trace.debug("### SBTP016_1");

		///////////////////////////////////////////////
		sbtp016_2 = new SBTP016S2(getGlobal());
		sbtp016_2.obtain(this);

		sbtp016_2.setUserid(getUserid());
		sbtp016_2.setUserbranch(getUserbranch());
		sbtp016_2.initial(conn, PS);
		Trace.debug("### SBTP016_2");

		///////////////////////////////////////////////
		sbtp019_1 = new SBTP019S1(getGlobal());
		sbtp019_1.obtain(this);

		sbtp019_1.setUserid(getUserid());
		sbtp019_1.setUserbranch(getUserbranch());
		sbtp019_1.initial(conn, PS);
		Trace.debug("### SBTP019_1");

		///////////////////////////////////////////////
		sbtp019_2 = new SBTP019S2(getGlobal());
		sbtp019_2.obtain(this);

		sbtp019_2.setUserid(getUserid());
		sbtp019_2.setUserbranch(getUserbranch());
		sbtp019_2.initial(conn, PS);
		Trace.debug("### SBTP019_2");

		///////////////////////////////////////////////
		sbtp016_4 = new SBTP016S4(getGlobal());
		// sbtp016_4 is one of the two sub-posts that sbup020_mainpost_reverse calls; its
		// mainpost_gen_next_balance runs after the jcdm and jcdd deletes.
		sbtp016_4.obtain(this);

		sbtp016_4.setUserid(getUserid());
		sbtp016_4.setUserbranch(getUserbranch());
		sbtp016_4.initial(conn, PS);
		Trace.debug("### SBTP016_4");

		///////////////////////////////////////////////
		sbtp990 = new SBTP990S1(getGlobal());
		sbtp990.obtain(this);

		sbtp990.setUserid(getUserid());
		sbtp990.setUserbranch(getUserbranch());
		sbtp990.initial(conn, PS);
		Trace.debug("### SBTP990");

		///////////////////////////////////////////////
		sbup230 = new SBUP230S1(getGlobal());
		// SBUP230S1 is built last. Its mainreverse_creditbalance2 is the final step of each
		// reversal and also receives the CD reference.
		sbup230.obtain(this);

		sbup230.setUserid(getUserid());
		sbup230.setUserbranch(getUserbranch());
		sbup230.initial(conn, PS);
		Trace.debug("### SBUP230");
	}
}
