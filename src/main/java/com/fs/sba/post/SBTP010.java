/*
 * Posts one day's market-1 stock orders (jbo, with their confirmation detail in jbd) into the
 * trade tables jtr/jtrc and then into history tables. post first loads TRADE, TRADEOPTIONS and
 * STOCK options from TCC2 and checks that the error-port customer and account exist. It then scans
 * repeatedly for short-sell and buy-in shortfalls, handing a shortfall to the SBTP010S3 helper and
 * rescanning from the customer where the last scan stopped. Once a pass finds nothing, createJTR
 * builds jtrc rows from the confirmed orders, moving orders with a bad account status or missing
 * market/team ids to the error account. Later steps run the trade refer step and copy jtr, jtrc
 * and the order tables into their h-prefixed history tables. Fields carry the loaded options and
 * the resume keys that the scans share between passes.
 */
package com.fs.sba.post;

import com.fs.bean.EntityData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.HTRCContent;
import com.fs.dev.smart.db.HTRContent;
import com.fs.dev.smart.db.JTRCContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TTFGContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.postlib.SBTP010S2;
import com.fs.sba.postlib.SBTP010S3;
import com.fs.sba.postlib.SBTP010S4;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Relies on members inherited from SBAPost: PS (KNDATE, the cash account type set, the error
 * accounts and detection settings), the fsutil, butil and dblib helpers, and log and abort.
 */
public class SBTP010 extends SBAPost {
	/**
	 * Shared generator used by createJTR to produce the sequence number that links the change logs
	 * written before and after an order is moved.
	 */
	private GenerateRefer grefer = GenerateRefer.getInstance();

	/**
	 * Helpers built by setSubPost; they stay null until post calls it, so the checks and createJTR
	 * must not run before that.
	 */
	private SBTP010S2 sbtp010_2 = null;
	private SBTP010S3 sbtp010_3 = null;
	private SBTP010S4 sbtp010_4 = null;
	/**
	 * Resume keys for the short-sell scan: checkShort stores each checked row's customer here, and
	 * C_ChkShort uses them as its upper custacct bound and lower custcode bound; post resets them
	 * to "9" and "00000" before the first pass.
	 */
	private String Curr_custacct = "9";
	private String Curr_custcode = "00000";
	/**
	 * Resume keys for the buy-in scan, written by checkBuyin and read by C_ChkBuyin in the same
	 * way, and reset by post to the same starting values.
	 */
	private String Curr_custacct1 = "9";
	private String Curr_custcode1 = "00000";
	/**
	 * Options read by prepareTCC2; each keeps the default shown here whenever the stored value is
	 * null or empty.
	 */
	private String G_DetectAccount = "0";
	private String G_DetectTeamMKT = "0";
	/**
	 * G_DetectTradeDW and G_DummyMKTID have no default and stay null when unset, and createJTR
	 * tests for null directly.
	 */
	private String G_DetectTradeDW = null;
	private String G_UseIndexOptions = "0";
	private String G_DummyMKTID = null;
	/**
	 * Quoted list of account types built from CASHCANNOTSHORT and spliced into the C_ChkShort SQL;
	 * null when that option is empty.
	 */
	private String Checkshort_custacct = null;
	private String G_CASHCANNOTSHORT = "0";
	private String G_DETECTCASHSHORT = "0";
	private String G_MOVEALLCONFIRMCASH = "0";
	private String G_USENEWCOMM = "0";
	/**
	 * Purposes given to BU trades (G_PPBUY) and BH trades (G_PPBH); both fall back to "02".
	 */
	private String G_PPBUY = "02";
	private String G_PPBH = "02";
	/**
	 * Shared message buffer: each check overwrites it before logging, and createJTR also passes it
	 * to the change logs.
	 */
	private String G_msg = "";

	public SBTP010() {
		// Registers the program name and the sections for the SBAPost base; the global section is
		// left null.
		super("SBTP010");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBTP010");
	}

	public static void main(String[] args) {
		try {
			// With any argument, one poster runs through mainpost without a connection pool; with
			// no argument, only the usage text is printed.
			if (args.length > 0) {
				SBTP010 poster = new SBTP010();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			} else {
				SBTP010.usage();
			}
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : " + ex.getErrorCode());
			System.exit(1);
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}

	public static void usage() {
		// Prints this class's usage line, then the shared option text.
		usage(SBTP010.class);
		usageInfo();
	}

	
	/**
	 * Short-flagged rows (1 or 3) of market 1, in descending customer and ascending share and
	 * confirmation order, starting from the buy-in resume keys.
	 */
	private ResultSet C_ChkBuyin(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
			.append(
				"select o.s_custacct,o.s_custcode,o.s_account,o.s_sharecode, ");
		knsql.append("       o.s_suborderno,o.s_orderseqno,o.s_shortsale, ");
		knsql.append(
			"       d.s_confirmno,d.s_confirmtime,o.s_xchgmkt, ");
		knsql.append("       o.s_trxteamid,o.s_side,d.s_unit ");
		knsql.append("  from jbo o,jbd d ");
		knsql.append(" where o.s_shortsale in ('1','3') ");
		knsql.append("   and o.s_xchgmkt    = '1' ");
		// Bounds come from Curr_custacct1/Curr_custcode1. After checkBuyin returns true, the next
		// pass starts at the customer it stopped on and does not recheck the rows before it in the
		// descending custacct order.
		knsql.append("   and o.s_custacct  <= ?s_custacct ");
		knsql.append("   and o.s_custcode  >= ?s_custcode ");
		knsql.append("   and o.s_suborderno = d.s_suborderno ");
		knsql.append("   and o.s_orderseqno = d.s_orderseqno ");

		// Post flag "0" limits the scan to the user's branch. The same rule recurs in most of the
		// statements below.
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and o.s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}

		knsql.append(
			" order by o.s_custacct desc, o.s_custcode, o.s_sharecode, ");
		knsql.append(
			"          d.s_confirmtime, d.s_confirmno, o.s_suborderno, o.s_orderseqno ");
		knsql.setParameter("s_custacct", Curr_custacct1);
		knsql.setParameter("s_custcode", Curr_custcode1);

		return knsql.executeQuery(conn);
	}

	
	/**
	 * Returns market-1 confirmations whose shortsale flag is neither 1 nor 3, for the short-sell
	 * check. They are sorted like C_ChkBuyin, so one customer's rows for one share arrive together
	 * in confirmation-time order.
	 */
	private ResultSet C_ChkShort(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
			.append(
				"select o.s_custacct,o.s_custcode,o.s_account,o.s_sharecode, ");
		knsql.append("       o.s_suborderno,o.s_orderseqno,o.s_shortsale, ");
		knsql.append(
			"       d.s_confirmno,d.s_confirmtime,o.s_xchgmkt, ");
		knsql.append("       o.s_trxteamid,o.s_side,d.s_unit ");
		knsql.append("  from jbo o,jbd d ");
		knsql.append(" where o.s_shortsale <> '1' ");
		knsql.append("   and o.s_shortsale <> '3' ");
		knsql.append("   and o.s_xchgmkt    = '1' ");
		knsql.append("   and o.s_suborderno = d.s_suborderno ");
		knsql.append("   and o.s_orderseqno = d.s_orderseqno ");
		// Unlike C_ChkBuyin, this join also requires the market of the order and of the
		// confirmation to match.
		knsql.append("   and o.s_xchgmkt    = d.s_xchgmkt ");
		// Account types listed in Checkshort_custacct are included even when they fall outside the
		// resume bound, so those cash types stay in every pass; the list text is placed into the
		// SQL as it stands.
		if (Checkshort_custacct == null) {
			knsql.append(" and o.s_custacct <= ?s_custacct ");
		} else {
			knsql.append(" and (o.s_custacct <= ?s_custacct ");
			knsql.append(
				"  or  o.s_custacct in ("
					+ Checkshort_custacct.trim()
					+ ")) ");
		}
		knsql.append("   and o.s_custcode   >= ?s_custcode ");

		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and o.s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}

		knsql.append(
			" order by o.s_custacct desc, o.s_custcode, o.s_sharecode, ");
		knsql.append(
			"          d.s_confirmtime, d.s_confirmno, o.s_suborderno, o.s_orderseqno ");
		knsql.setParameter("s_custacct", Curr_custacct);
		knsql.setParameter("s_custcode", Curr_custcode);

		return knsql.executeQuery(conn);
	}

	
	/**
	 * Counts tacc rows for one account on the reference connection; conn is not used.
	 * validateErrorPort reads the cnt column.
	 */
	private ResultSet C_CountTACC(
		Connection conn,
		Connection refconn,
		String _account)
		throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(s_account) cnt ");
		knsql.append("  from tacc ");
		knsql.append(" where s_account = ?s_account ");
		knsql.setParameter("s_account", _account);

		return knsql.executeQuery(refconn);
	}

	
	/**
	 * Counts tcust rows for one customer code on the reference connection; conn is not used.
	 */
	private ResultSet C_CountTCUST(
		Connection conn,
		Connection refconn,
		String _custcode)
		throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(s_custcode) cnt ");
		knsql.append("  from tcust ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.setParameter("s_custcode", _custcode);

		return knsql.executeQuery(refconn);
	}

	
	/**
	 * Removes the hbd copy of market-1 confirmations posted on KNDATE for all branches, so
	 * transfer2hbo_hbd can copy them again without adding a second set.
	 */
	private void Ex_DelHBD1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hbd ");
		knsql.append(" where s_xchgmkt   = '1' ");
		knsql.append(
			"   and s_postconfirmdate = ?s_confirmdate ");
		knsql.setParameter("s_confirmdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Removes KNDATE's hbda rows for every market and branch, matching the range that Ex_InsHBDA1
	 * copies.
	 */
	private void Ex_DelHBDA1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hbda ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Removes KNDATE's market-1 hbo rows, limited to the user's branch under post flag "0", which
	 * is the same range Ex_InsHBO1 copies.
	 */
	private void Ex_DelHBO1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hbo ");
		knsql.append(" where s_xchgmkt   = '1' ");
		knsql.append("   and s_orderdate = ?s_orderdate ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Removes KNDATE's hboa rows, matching Ex_InsHBOA1.
	 */
	private void Ex_DelHBOA1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hboa ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Removes KNDATE's hbos rows, matching Ex_InsHBOS1.
	 */
	private void Ex_DelHBOS1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from hbos ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Clears KNDATE's market-1 htr rows and then htrc rows, using the same branch rule for both.
	 * One KnSQL is reused after clear(), and its parameters are set again.
	 */
	private void Ex_DelHTR1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from htr ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.setParameter("s_refdate", PS.KNDATE);
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("delete from htrc ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.setParameter("s_refdate", PS.KNDATE);
		knsql.executeUpdate(conn);

	}

	
	/**
	 * Empties jtr and jtrc for market 1 with no date filter, so after this they hold no market-1
	 * rows until createJTR inserts new ones.
	 */
	private void Ex_DelJTR1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("delete from jtr ");
		knsql.append(" where s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("delete from jtrc ");
		knsql.append(" where s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.executeUpdate(conn);

	}

	
	/**
	 * Copies KNDATE's posted market-1 confirmations from jbd to hbd using select *, so both tables
	 * must keep the same columns in the same order.
	 */
	private void Ex_InsHBD1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into hbd ");
		knsql.append("select * ");
		knsql.append("  from jbd ");
		knsql.append(" where s_xchgmkt     = '1' ");
		knsql.append(
			"   and s_postconfirmdate = ?s_confirmdate ");
		knsql.setParameter("s_confirmdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Copies KNDATE's jbda rows into hbda column for column.
	 */
	private void Ex_InsHBDA1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into hbda ");
		knsql.append("select * ");
		knsql.append("  from jbda ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Copies KNDATE's market-1 jbo orders into hbo, with the same branch rule as the matching
	 * delete.
	 */
	private void Ex_InsHBO1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into hbo ");
		knsql.append("select * ");
		knsql.append("  from jbo ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.append("   and s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Copies KNDATE's jboa rows into hboa column for column.
	 */
	private void Ex_InsHBOA1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into hboa ");
		knsql.append("select * ");
		knsql.append("  from jboa ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Copies KNDATE's jbos rows into hbos column for column.
	 */
	private void Ex_InsHBOS1(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into hbos ");
		knsql.append("select * ");
		knsql.append("  from jbos ");
		knsql.append(" where s_orderdate = ?s_orderdate ");
		knsql.setParameter("s_orderdate", PS.KNDATE);
		knsql.executeUpdate(conn);
	}

	
	/**
	 * Reads the customer's mcsm unit for purpose "02" through getUnit. fn_flag "0" picks the
	 * positive unit; any other value picks the negative unit.
	 */
	private BigDecimal getAccStock(
		Connection conn,
		String _custacct,
		String _custcode,
		String _sharecode,
		String fn_flag)
		throws Exception {

		String Keeppurpose = "02";
		return getUnit(
			conn,
			_custacct,
			_custcode,
			_sharecode,
			Keeppurpose,
			fn_flag);
	}

	
	/**
	 * Fills _ttfg with the gap-rate row for a share and returns it; createJTR uses the rate to
	 * widen board-U prices.
	 */
	private TTFGContent getTTFG(
		Connection conn,
		TTFGContent _ttfg,
		Date _pdate,
		String _sharecode)
		throws Exception {

		String tboard = null;

		// A null sharecode falls back to the "000SET" row.
		if (_sharecode == null)
			_sharecode = "000SET";

		// Rows come newest effective date first, so the first row is the one in force on _pdate.
		ResultSet rs = selectTTFG(conn, _pdate, _sharecode);

		if (rs != null && rs.next()) {
			_ttfg.fetchResult(rs);
		} else {
			StockLibrary stlib = new StockLibrary(getGlobal());
			SharecodeContent share = stlib.getSharecodeInfo(conn, _sharecode);
			tboard = share.getBoard();
			if (tboard != null && fsutil.eq(tboard, "U")) {
				_sharecode = "000SET";
				_ttfg = getTTFG(conn, _ttfg, _pdate, _sharecode);
			}

		}
		if (rs != null)
			rs.close();

		// A null or negative gap rate becomes zero, so callers can multiply by it without a null
		// check. This also runs on the result of the recursive call.
		if (_ttfg.getGaprate() == null
			|| fsutil.lt(_ttfg.getGaprate(), BigDecimal.ZERO)) {
			_ttfg.setGaprate(BigDecimal.ZERO);
		}

		return _ttfg;
	}

	
	/**
	 * Reads one unit column from mcsm for a customer, share and purpose.
	 */
	private BigDecimal getUnit(
		Connection conn,
		String _custacct,
		String _custcode,
		String _sharecode,
		String _purpose,
		String fn_flag)
		throws Exception {

		KnSQL knsql = new KnSQL(this);

		// fn_flag "0" selects s_positiveunit; any other value selects s_negativeunit.
		if (fsutil.eq(fn_flag, "0"))
			knsql.append("select s_positiveunit ");
		else
			knsql.append("select s_negativeunit ");

		knsql.append("  from mcsm ");
		knsql.append(" where s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_purpose", _purpose);

		ResultSet rs = knsql.executeQuery(conn);

		// The result is zero when mcsm has no row for the four keys. A SQL NULL in the column
		// gives null, as JDBC getBigDecimal does.
		BigDecimal result = BigDecimal.ZERO;
		if (rs != null && rs.next()) {
			// the single selected column is either s_positiveunit or s_negativeunit
			result = rs.getBigDecimal(1);

		}
		if (rs != null)
			rs.close();
		return result;

	}

	/** re-load SetTCC */
	private void prepareTCC2(Connection conn) throws Exception {
		/* Check is Stock value defined.  */
		G_PPBUY = dblib.getTCC2String(conn, "PPBUY", "STOCK", PS.KNDATE);
		// Every option is read for PS.KNDATE, and null or empty values fall back to the field
		// defaults. post calls this before validateErrorPort and the scans, which read these
		// fields.
		if (G_PPBUY == null || fsutil.eq(G_PPBUY, ""))
			G_PPBUY = "02";

		/* Check is TRADE value defined.  */
		G_DetectAccount =
			dblib.getTCC2String(conn, "DETECTACCOUNT", "TRADE", PS.KNDATE);
		if (G_DetectAccount == null || fsutil.eq(G_DetectAccount, ""))
			G_DetectAccount = "0";

		G_DetectTeamMKT =
			dblib.getTCC2String(conn, "DETECTTEAMMKT", "TRADE", PS.KNDATE);
		if (G_DetectTeamMKT == null || fsutil.eq(G_DetectTeamMKT, ""))
			G_DetectTeamMKT = "0";

		// DUMMYMKTID and DETECTTRADEDW keep null when unset, and createJTR handles null as its own
		// case.
		G_DummyMKTID = dblib.getTCC2String(conn, "DUMMYMKTID", "TRADE", PS.KNDATE);

		G_DetectTradeDW = dblib.getTCC2String(conn, "DETECTTRADEDW", "TRADE", PS.KNDATE);

		G_CASHCANNOTSHORT =
			dblib.getTCC2String(
				conn,
				"CASHCANNOTSHORT",
				"TRADE",
				PS.KNDATE);
		// A non-empty CASHCANNOTSHORT serves two purposes: it is a set of account types for
		// isInset tests, and getFilterQoute turns it into the list that C_ChkShort places in its
		// SQL. When empty, the option becomes "0" and the list becomes null.
		if (G_CASHCANNOTSHORT != null && !fsutil.eq(G_CASHCANNOTSHORT, "")) {
			Checkshort_custacct = BeanUtility.getFilterQoute(G_CASHCANNOTSHORT);
		} else {
			G_CASHCANNOTSHORT = "0";
			Checkshort_custacct = null;
		}

		G_DETECTCASHSHORT =
			dblib.getTCC2String(conn, "DETECTCASHSHORT", "TRADE", PS.KNDATE);
		if (G_DETECTCASHSHORT == null || fsutil.eq(G_DETECTCASHSHORT, ""))
			G_DETECTCASHSHORT = "0";

		G_MOVEALLCONFIRMCASH =
			dblib.getTCC2String(
				conn,
				"MOVEALLCONFIRMCASH",
				"TRADE",
				PS.KNDATE);
		if (G_MOVEALLCONFIRMCASH == null
			|| fsutil.eq(G_MOVEALLCONFIRMCASH, ""))
			G_MOVEALLCONFIRMCASH = "0";

		G_USENEWCOMM =
			dblib.getTCC2String(conn, "USENEWCOMM", "TRADE", PS.KNDATE);
		if (G_USENEWCOMM == null || fsutil.eq(G_USENEWCOMM, ""))
			G_USENEWCOMM = "0";

		/* Check is TRADEOPTIONS value defined.  */
		G_UseIndexOptions = dblib.getTCC2String(conn,"USEINDEXOPTIONS","TRADEOPTIONS",PS.KNDATE);
		if (G_UseIndexOptions == null || fsutil.eq(G_UseIndexOptions, ""))
			G_UseIndexOptions = "0";

		G_PPBH = dblib.getTCC2String(conn, "PPBH", "STOCK", PS.KNDATE);
		if (G_PPBH == null || fsutil.eq(G_PPBH, ""))
			G_PPBH = "02";
	}

	/**
	 * Loads KNDATE's market-1 confirmations whose order still has open units, joined to their
	 * orders and sorted by account, share and order keys, as input to createJTR.
	 */
	private ResultSet selectJTR(Connection conn) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select o.s_userid, o.s_userbranch, o.s_userteamid, ");
		knsql.append("       o.s_trxbranch, o.s_trxmktid, o.s_trxteamid, ");
		knsql.append("       o.s_suborderno, o.s_orderseqno, o.s_side, o.s_shortsale, ");
		knsql.append("       o.s_brokerno, d.s_contrabrokerno, o.s_brokerorderno, ");
		knsql.append("       o.s_custacct, o.s_custcode, o.s_account, o.s_sharecode, ");
		knsql.append("       o.s_openunit, d.s_unit, d.s_price, o.s_ordertime, ");
		knsql.append("       d.s_confirmno, d.s_confirmtime, o.s_dueday, ");
		knsql.append("       o.s_xchgmkt, o.s_servicetype, o.s_life ");
		knsql.append("  from jbo o, jbd d ");
		knsql.append(" where o.s_orderdate  = ?s_orderdate ");
		knsql.append("   and o.s_xchgmkt    = '1' ");
		knsql.append("   and o.s_openunit   > 0 ");
		knsql.append("   and o.s_suborderno = d.s_suborderno ");
		knsql.append("   and o.s_orderseqno = d.s_orderseqno ");
		knsql.append("   and o.s_xchgmkt    = d.s_xchgmkt ");

		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and o.s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}

		knsql.append(" order by o.s_account, o.s_sharecode, o.s_suborderno, o.s_orderseqno ");
		knsql.setParameter("s_orderdate", PS.KNDATE);

		return knsql.executeQuery(conn);
	}

	/**
	 * TTFG rows for a share effective on or before the date, newest first; getTTFG reads only the
	 * first row.
	 */
	private ResultSet selectTTFG(
		Connection conn,
		Date _pdate,
		String _sharecode)
		throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from ttfg ");
		knsql.append(" where s_effdate  <= ?s_effdate ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("s_effdate", _pdate);
		knsql.setParameter("s_sharecode", _sharecode);

		return knsql.executeQuery(conn);
	}

	
	/**
	 * Copies the day's order tables into history in this order. createJTR has already deleted the
	 * matching history rows, so rerunning does not add the copies twice.
	 */
	private void transfer2hbo_hbd(Connection conn) throws Exception {

		Ex_InsHBO1(conn);
		Ex_InsHBD1(conn);
		Ex_InsHBOA1(conn);
		Ex_InsHBDA1(conn);
		Ex_InsHBOS1(conn);

	}

	
	/**
	 * Copies every market-1 jtrc row to htrc and every jtr row to htr, limited to the user's
	 * branch under post flag "0".
	 */
	private void transfer2htr(Connection conn) throws Exception {

		KnSQL knsql = new KnSQL(this);

		/* JTRC */
		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}

		ResultSet rs = knsql.executeQuery(conn);
		while (rs.next()) {
			// With KeepConfirm other than "1", the rows are still read but nothing is inserted.
			if (fsutil.eq(PS.KeepConfirm, "1")) {
				HTRCContent htrc_rec = new HTRCContent();
				htrc_rec.init(getGlobal());
				htrc_rec.fetchResult(rs);
				htrc_rec.insert(conn);
			}

		}
		rs.close();

		/* JTR */
		knsql.clear();
		knsql.append("select * ");
		knsql.append("  from jtr ");
		knsql.append(" where s_xchgmkt = '1' ");
		if (fsutil.eq(getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", getUserbranch());
		}

		rs = knsql.executeQuery(conn);
		while (rs.next()) {
			if (fsutil.eq(PS.KeepConfirm, "1")) {
				HTRContent htr_rec = new HTRContent();
				htr_rec.init(getGlobal());
				htr_rec.fetchResult(rs);
				htr_rec.insert(conn);
			}
		}
		rs.close();
	}

	
	/**
	 * Despite its name, this sets s_trxmktid and s_trxteamid on the jbo row for the order,
	 * sequence and market. createJTR calls it right after updateJBO with the same ids.
	 */
	private void updateJBD(
		Connection conn,
		String _trxmktid,
		String _trxteamid,
		int _suborderno,
		int _orderseqno,
		String _xchgmkt)
		throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("update jbo set ");
		knsql.append("   s_trxmktid  = ?s_trxmktid, ");
		knsql.append("   s_trxteamid = ?s_trxteamid ");
		knsql.append(" where s_suborderno = ?s_suborderno ");
		knsql.append("   and s_orderseqno = ?s_orderseqno ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

		knsql.setParameter("s_trxmktid", _trxmktid);
		knsql.setParameter("s_trxteamid", _trxteamid);
		knsql.setParameter("s_suborderno", _suborderno);
		knsql.setParameter("s_orderseqno", _orderseqno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);

	}

	
	/**
	 * Moves one jbo row, keyed by sub-order number, sequence and market, to another customer
	 * account and gives it new market and team ids.
	 */
	private void updateJBO(
		Connection conn,
		String _custacct,
		String _custcode,
		String _account,
		String _trxmktid,
		String _trxteamid,
		int _suborderno,
		int _orderseqno,
		String _xchgmkt)
		throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql.append("update jbo set ");
		knsql.append("   s_custacct  = ?s_custacct, ");
		knsql.append("   s_custcode  = ?s_custcode, ");
		knsql.append("   s_account   = ?s_account, ");
		knsql.append("   s_trxmktid  = ?s_trxmktid, ");
		knsql.append("   s_trxteamid = ?s_trxteamid ");
		knsql.append(" where s_suborderno = ?s_suborderno ");
		knsql.append("   and s_orderseqno = ?s_orderseqno ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_trxmktid", _trxmktid);
		knsql.setParameter("s_trxteamid", _trxteamid);
		knsql.setParameter("s_suborderno", _suborderno);
		knsql.setParameter("s_orderseqno", _orderseqno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);

	}

	
	/**
	 * Confirms that the error-port customer and account exist in the reference data, and also the
	 * options error port when USEINDEXOPTIONS is "1". A missing entry is logged and aborts the
	 * post.
	 */
	private void validateErrorPort(Connection conn, Connection refconn)
		throws Exception {

		Trace.info("****** validateErrorPort ******");

		int _mycount = 0;
		// A zero count logs and calls abort. An empty result set skips the test.
		ResultSet rs_tab = C_CountTCUST(conn, refconn, PS.ERRAccount.Custcode);
		if (rs_tab != null && rs_tab.next()) {
			_mycount = rs_tab.getInt("cnt");
			if (_mycount == 0) {
				log("*** Error *** Error custcode ["
						+ PS.ERRAccount.Custcode
						+ "]");
				abort();
			}
		}
		rs_tab.close();

		// Loads PS.ERROption before its customer and account are read below.
		PS.getErrorOption();

		if (fsutil.eq(G_UseIndexOptions,"1")){
		 /* VALIDATE PS.ERROPTION.CUSTCODE */
			rs_tab = C_CountTCUST(conn, refconn, PS.ERROption.Custcode);
			if (rs_tab != null	&& rs_tab.next())	{
				_mycount = rs_tab.getInt("cnt");
				if (_mycount == 0){
					log("*** Error *** Error Options custcode ["+ PS.ERROption.Custcode+ "]");
					abort();
				}
			}
			rs_tab.close();
		}
		

		rs_tab = C_CountTACC(conn, refconn, PS.ERRAccount.Account);
		if (rs_tab != null && rs_tab.next()) {
			_mycount = rs_tab.getInt("cnt");
			if (_mycount == 0) {
				log("*** Error *** Error account ["
						+ PS.ERRAccount.Account
						+ "]");
				abort();
			}
		}
		rs_tab.close();

		if (fsutil.eq(G_UseIndexOptions,"1")){
		 /* VALIDATE PS.ERROPTION.ACCOUNT */
			rs_tab = C_CountTACC(conn, refconn, PS.ERROption.Account);
			if (rs_tab != null	&& rs_tab.next())	{
				_mycount = rs_tab.getInt("cnt");
				if (_mycount == 0){
					log("*** Error *** Error Options account ["+ PS.ERROption.Account+ "]");
					abort();
				}
			}
			rs_tab.close();
		}

	}

	/*
		ตรวจสอบ บริษัทหลักทรัพย์ สามารถ ... ได้หรือไม่
		param _rs : ResultSet ของ JBO + JBD ที่มีอยู่ 
			  _account : Account 
			  _xchgmkt : XchgMkt ของรายการ
			  _sharetype : Sharetype ของรายการ  
			  _dwcantrade : ตัวแปรสำหรับระบุว่า หลักทรัพย์นี้ เป็น DW ที่เป็น 
							ตัวแทนเอกสารสิทธิของหลักทรัพย์อ้างอิง
 						    ใช้ในการสั่งซื้อ/ขายของข้อมูลชุด ค :
							1 = แทนเอกสารสิทธิของหลักทรัพย์อ้างอิง , 0 = False , Null = False 
			 Return Value :
				True   ลูกค้า ไม่ได้ รับอนุญาติ ให้ .... 
				False ลูกค้า ได้ รับอนุญาติ ให้ ....
	*/

	
	public boolean cannot_tradeDW(
		Connection conn,
		ResultSet _rs,
		String _account,
		String _xchgmkt,
		String _sharetype,
		String _dwcantrade)
		throws Exception {

		Trace.info("****** cannotTradeDW ******");

		return false;
	}

	/* 
		ตรวจสอบการ ซื้อ
	    	  ผลการตรวจสอบจะ เป็น true หรือ false ถ้า เป็น false เความซื้อนั้น ไม่ติดลบ
		  ถ้าเป็น True ความติดลบของการซื้อถูกเก็บที่ตัวแปร buyin_unit 
		param chk_rec : ผลการ Query ข้อมูลที่ยังไม่ Post จาก JBO
			  _totval : มูลค่าการซื้อ 
	*/
	
	public boolean checkBuyin(
		Connection conn,
		ResultSet chk_rec,
		BigDecimal _totval)
		throws Exception {

		Trace.info("****** checkBuyin ******");

		boolean loopretry = false;
		// Stores the row's customer as the resume point for the next buy-in pass, whether or not
		// this row is short.
		Curr_custacct1 = chk_rec.getString("s_custacct");
		Curr_custcode1 = chk_rec.getString("s_custcode");
		BigDecimal buyin_unit = BigDecimal.ZERO;
		String l_account = chk_rec.getString("s_account");
		String l_xchgmkt = chk_rec.getString("s_xchgmkt");
		String l_teamid = chk_rec.getString("s_trxteamid");
		int l_orderseqno = chk_rec.getInt("s_orderseqno");
		int l_confirmno = chk_rec.getInt("s_confirmno");
		int l_suborderno = chk_rec.getInt("s_suborderno");

		// A negative running total is a shortfall, and its size is the buy-in unit: a total of -20
		// gives 20. The method then returns true unless DetectMarginShort is "9".
		if (fsutil.lt(_totval, BigDecimal.ZERO)) {
			buyin_unit = _totval.multiply(new BigDecimal(-1));
			loopretry = true;
			G_msg =
				"Error Account ["
					+ l_account
					+ "] orderno: "
					+ l_suborderno
					+ " Buy in Unit ["
					+ buyin_unit
					+ "]";
			log(G_msg);
			// DetectMarginShort "1" or "2" passes the confirmation to changeConfirmno with that
			// same mode and PS.MoveAllConfirm. "9" only logs and lets the scan go on. Null or "0"
			// logs and aborts.
			if (PS.DetectMarginShort != null
				&& !fsutil.eq(PS.DetectMarginShort, "0")) {

				if (fsutil.eq(PS.DetectMarginShort, "1")) {
					sbtp010_3.changeConfirmno(
						conn,
						l_xchgmkt,
						l_suborderno,
						l_orderseqno,
						l_confirmno,
						l_teamid,
						PS.MoveAllConfirm,
						buyin_unit,
						"1");
				} else if (fsutil.eq(PS.DetectMarginShort, "2")) {
					sbtp010_3.changeConfirmno(
						conn,
						l_xchgmkt,
						l_suborderno,
						l_orderseqno,
						l_confirmno,
						l_teamid,
						PS.MoveAllConfirm,
						buyin_unit,
						"2");
				} else if (fsutil.eq(PS.DetectMarginShort, "9")) {
					log(G_msg);
					loopretry = false;
				}
			} else {
				log(G_msg);
				abort();
			}
		}

		return loopretry;
	}

	/* 
		ตรวจสอบการ ขายชอร์ต
			 ผลการตรวจสอบจะ เป็น true หรือ false ถ้า เป็น false เความซื้อนั้น ไม่ติดลบ
		  ถ้าเป็น True ความติดลบของการซื้อถูกเก็บที่ตัวแปร short_unit 
		param chk_rec : ผลการ Query ข้อมูลที่ยังไม่ Post จาก JBO
		      _totval : มูลค่าการซื้อ 
	*/
	
	public boolean checkShort(
		Connection conn,
		ResultSet chk_rec,
		BigDecimal _totval)
		throws Exception {

		Trace.info("****** checkShort ******");

		BigDecimal short_unit = BigDecimal.ZERO;

		String l_custacct = chk_rec.getString("s_custacct");
		String l_custcode = chk_rec.getString("s_custcode");
		String l_account = chk_rec.getString("s_account");
		String l_xchgmkt = chk_rec.getString("s_xchgmkt");
		String l_teamid = chk_rec.getString("s_trxteamid");
		int l_orderseqno = chk_rec.getInt("s_orderseqno");
		int l_confirmno = chk_rec.getInt("s_confirmno");
		int l_suborderno = chk_rec.getInt("s_suborderno");

		boolean loopretry = false;
		// Stores the row's customer as the resume point for the next short-sell pass, before the
		// total is tested.
		Curr_custacct = l_custacct;
		Curr_custcode = l_custcode;

		// A negative total means sells exceeded the holding: a total of -10 gives short_unit 10,
		// and the method returns true.
		if (fsutil.lt(_totval, BigDecimal.ZERO)) {

			short_unit = _totval.multiply(new BigDecimal(-1));
			loopretry = true;

			// The message names a margin or a cash-balance account depending on whether custacct
			// is in PS.CASH_ACCTYPE.
			if (!butil.isInset(l_custacct, PS.CASH_ACCTYPE)) {
				G_msg = "Error Margin Account [" + l_account + "] orderno: " + l_suborderno;
			} else
				G_msg = "Error Cash Balance Account [" + l_account + "] orderno: " + l_suborderno;
			log(G_msg);
			log(" Short Sell Unit ["+ short_unit+ "]");
			// Cash account types, and types in the CASHCANNOTSHORT set, follow G_DETECTCASHSHORT
			// and G_MOVEALLCONFIRMCASH. Other accounts follow PS.DetectMarginShort and
			// PS.MoveAllConfirm, as checkBuyin does.
			if (butil.isInset(l_custacct, PS.CASH_ACCTYPE)
				|| butil.isInset(l_custacct, G_CASHCANNOTSHORT)) {
				if (G_DETECTCASHSHORT != null
					&& !fsutil.eq(G_DETECTCASHSHORT, "0")) {

					if (fsutil.eq(G_DETECTCASHSHORT, "1")) {
						sbtp010_3.changeConfirmno(
							conn,
							l_xchgmkt,
							l_suborderno,
							l_orderseqno,
							l_confirmno,
							l_teamid,
							G_MOVEALLCONFIRMCASH,
							short_unit,
							"1");

					} else if (fsutil.eq(G_DETECTCASHSHORT, "2")) {
						// Cash setting "2" passes mode "3" to changeConfirmno, not "2".
						sbtp010_3.changeConfirmno(
							conn,
							l_xchgmkt,
							l_suborderno,
							l_orderseqno,
							l_confirmno,
							l_teamid,
							G_MOVEALLCONFIRMCASH,
							short_unit,
							"3");	
						}
				
				} else {
					log(G_msg);
					abort();
				}
			} else {
				// For margin accounts, "9" clears loopretry so the scan goes on past this row;
				// null or "0" aborts.
				if (PS.DetectMarginShort != null
					&& !fsutil.eq(PS.DetectMarginShort, "0")) {

					if (fsutil.eq(PS.DetectMarginShort, "1")) {
						sbtp010_3.changeConfirmno(
							conn,
							l_xchgmkt,
							l_suborderno,
							l_orderseqno,
							l_confirmno,
							l_teamid,
							PS.MoveAllConfirm,
							short_unit,
							"1");
					} else if (fsutil.eq(PS.DetectMarginShort, "2")) {
						sbtp010_3.changeConfirmno(
							conn,
							l_xchgmkt,
							l_suborderno,
							l_orderseqno,
							l_confirmno,
							l_teamid,
							PS.MoveAllConfirm,
							short_unit,
							"2");
					} else if (fsutil.eq(PS.DetectMarginShort, "9")) {
						log(G_msg);															
						loopretry=false;
					}
				} else {
					log(G_msg);
					abort();
				}
			}
		}

		return loopretry;
	}

	/* 
		สร้าง JTR และ JTRC
	    	param conn =  เปิดเข้าสู่ฐานข้อมูล KNI	
	    	param refconn = เปิดเข้าสู่ฐานข้อมูล Reference
	*/
	
	public void createJTR(Connection conn, Connection refconn)
		throws Exception {

		Trace.info("****** createJTR ******");

		/* declare variables used in this method */
		String l_custacct = "";
		String l_custcode = "";
		String l_account = "";
		String l_sharecode = "";
		String l_board = "";
		String l_sharetype = "";
		String l_dwcantrade = null;
		String lseqno = "";
		String l_xchgmkt = "1";
		String l_trxteamid = "";
		String l_acctstatus = "";
		String l_trxmktid = "";
		String l_side = "";
		String l_shortsale = "";
		String l_canbuy = "";
		String l_cansell = "";
		String l_sharenetflag = "";
		int l_suborderno = 0;
		int l_orderseqno = 0;
		boolean firsttime = true;
		Time l_confirmtime = null;
		int l_confirmno = 0;
		BigDecimal l_unit = BigDecimal.ZERO;
		BigDecimal l_price = BigDecimal.ZERO;
		Timestamp logtime = null;
		// Holds the custacct, custcode and account returned by changeAccountCode when an order is
		// moved to the error account.
		HashMap acchash = new HashMap();

		// One record object is reused for every row. Each row sets its fields and inserts it, so a
		// field that a row does not set keeps the value from the row before.
		JTRCContent jtrc_rec = new JTRCContent();
		jtrc_rec.init(getGlobal());

		/* Delete existing data of this mode from JTR and HTR */
		Ex_DelJTR1(conn);
		Ex_DelHTR1(conn);
		Ex_DelHBO1(conn);
		Ex_DelHBD1(conn);
		Ex_DelHBOA1(conn);
		Ex_DelHBDA1(conn);
		Ex_DelHBOS1(conn);

		/* initial Stock library for get Share info */
		StockLibrary stlib = new StockLibrary(getGlobal());

		/* initial Account library for get Account info */
		AccountLibrary alib = new AccountLibrary(getGlobal());

		/* prepare other objects used in this method */
		SharecodeContent share = null;
		AccountContent accdata;
		TRXContent trxdata;
		EntityData taccconfig;
		// Points the account library at the SBA connection before any account lookups.
		alib.setSbaConnection(conn);

		//		C_JBO
		ResultSet rs_jbo = selectJTR(conn);
		while (rs_jbo.next()) {
			l_sharecode = rs_jbo.getString("s_sharecode");

			/* get share data from sharecode */
			share = stlib.getSharecodeInfo(conn, l_sharecode);
			l_board = share.getBoard();
			l_sharetype = share.getSharetype();
			l_dwcantrade = share.getDwcantrade();

			/* get data from JBO & some data from JBD */
			l_custacct = rs_jbo.getString("s_custacct");
			l_custcode = rs_jbo.getString("s_custcode");
			l_account = rs_jbo.getString("s_account");
			l_confirmno = rs_jbo.getInt("s_confirmno");
			l_confirmtime = rs_jbo.getTime("s_confirmtime");
			l_unit = rs_jbo.getBigDecimal("s_unit");
			l_suborderno = rs_jbo.getInt("s_suborderno");
			l_orderseqno = rs_jbo.getInt("s_orderseqno");
			l_trxteamid = rs_jbo.getString("s_trxteamid");
			l_trxmktid = rs_jbo.getString("s_trxmktid");
			l_side = rs_jbo.getString("s_side");
			l_shortsale = rs_jbo.getString("s_shortsale");
			l_price = rs_jbo.getBigDecimal("s_price");

			G_msg =
				"RCC Account ["
					+ l_account
					+ "]["
					+ l_suborderno
					+ "]["
					+ l_unit
					+ "]["
					+ l_price
					+ "]";
			log(G_msg);

			// Account, transaction and status-config data are fetched for every row, including
			// repeated accounts. CANBUY and CANSELL feed check_Enable_BuySell below.
			accdata = alib.getAccountData(conn, l_account, l_xchgmkt, null,true);

			trxdata = alib.getTrxInfo(conn,l_account,l_xchgmkt);

			l_acctstatus = accdata.getAcctstatus();

			taccconfig =
				alib.getAccStatusConfigData(
					conn,
					l_account,
					"EQ",
					l_xchgmkt,
					"TRADE",
					null,
					PS.KNDATE);
			l_canbuy = taccconfig.getString("CANBUY");
			l_cansell = taccconfig.getString("CANSELL");

			l_sharenetflag = accdata.getSharenetflag();

			// Rows without a confirmation number, time or unit are skipped entirely and do not
			// clear firsttime.
			if (l_confirmno != 0
				&& l_confirmtime != null
				&& l_unit != null) {
				/* Check flexible in case of using Trade DW feature*/
				if (G_DetectTradeDW != null){
					if (cannot_tradeDW(
								conn,
								rs_jbo,
								l_account,
								l_xchgmkt,
								l_sharetype,
								l_dwcantrade)){
						if (G_DetectTradeDW != null
							&& !fsutil.eq(G_DetectTradeDW, "0")) {
							
							if (fsutil.eq(G_DetectTradeDW, "1")) {
								/* move pointer to real AccountCode */
								G_msg = "Account Status not OK";
								logtime = BeanUtility.getCurrentTimestamp();
								// The change logs with flag "2", written before the update, and
								// those with flag "0", written after it, share this lseqno and
								// logtime.
								lseqno = grefer.generateRefNo("#####", "OD", String.valueOf(PS.KNDATE));
								sbtp010_3.log_changejbo(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);						
								sbtp010_3.log_changejbd(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);
								acchash = sbtp010_3.changeAccountCode(conn,l_custacct,l_custcode,l_account,l_trxteamid,"1");
								l_custacct = (String) acchash.get("custacct");
								l_custcode = (String) acchash.get("custcode");
								l_account = (String) acchash.get("account");
								/* move pointer to error accountcode */
								l_acctstatus = "N";
								/* Get transaction data again */
								accdata = alib.getAccountData(conn, l_account, l_xchgmkt, null, true);
								trxdata = alib.getTrxInfo(conn, l_account, l_xchgmkt);
								l_trxmktid = accdata.getMktid();
								l_trxteamid = trxdata.getTrxteamid();
							
								// If the error account still has no team id, both ids are set to
								// the fixed value "9999999999".
								if (l_trxteamid == null) {
									l_trxmktid = "9999999999";
									l_trxteamid = "9999999999";
								}	
	
								// The moved order is rewritten in jbo before its confirmation
								// becomes a jtrc row, so jbo and jtrc name the same account.
								updateJBO(conn,l_custacct,l_custcode,l_account,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);			
								updateJBD(conn,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);				
								sbtp010_3.log_changejbo(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);							
								sbtp010_3.log_changejbd(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);
							}else if (fsutil.eq(G_DetectTradeDW, "9")) {
								G_msg = "Order no ["+l_suborderno+"] Order seqno ["+l_orderseqno+"] Account can not Trade DW.";
								log(G_msg);
							}										
						} else {
							G_msg = "Account [" + l_custacct+"-"+l_custcode+"] can not trade DW.("+l_sharecode+")";
							log(G_msg);
							abort();
						}
					}
				}
				// Missing market or team id with a known account: DETECTTRADEDW "0" aborts, "1"
				// (or "2" with no DUMMYMKTID) moves the order to the error account, and "2" with
				// DUMMYMKTID keeps the customer but uses the dummy market id.
				if (l_acctstatus != null && l_account != null) {
					if (l_trxmktid == null || l_trxteamid == null){
						if (fsutil.eq(G_DetectTradeDW, "0")) {
							G_msg = "Not found Market id/team of Customer ["+ l_account+"] Order no [" +l_suborderno +"] Order seqno ["+l_orderseqno+"]";
							log(G_msg);
							abort();
						}else if (fsutil.eq(G_DetectTradeDW, "1")||(fsutil.eq(G_DetectTradeDW, "2")&& G_DummyMKTID==null)) {		
							/* move pointer to real AccountCode */
							G_msg = "MarketingID or TeamID not OK";
							logtime = BeanUtility.getCurrentTimestamp();
							lseqno = grefer.generateRefNo("#####", "OD", String.valueOf(PS.KNDATE));
							sbtp010_3.log_changejbo(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);						
							sbtp010_3.log_changejbd(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);
							acchash = sbtp010_3.changeAccountCode(conn,l_custacct,l_custcode,l_account,l_trxteamid,"1");
							l_custacct = (String) acchash.get("custacct");
							l_custcode = (String) acchash.get("custcode");
							l_account = (String) acchash.get("account");
							/* move pointer to error accountcode */
							l_acctstatus = "N";
							/* Get transaction data again */
							accdata = alib.getAccountData(conn, l_account, l_xchgmkt, null, true);
							trxdata = alib.getTrxInfo(conn, l_account, l_xchgmkt);
							l_trxmktid = accdata.getMktid();
							l_trxteamid = trxdata.getTrxteamid();
						
							if (l_trxteamid == null) {
								l_trxmktid = "9999999999";
								l_trxteamid = "9999999999";
							}	
							updateJBO(conn, l_custacct,l_custcode,l_account,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);			
							updateJBD(conn, l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);				
							sbtp010_3.log_changejbo(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);							
							sbtp010_3.log_changejbd(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);		
						}else if(fsutil.eq(G_DetectTradeDW, "2")&& G_DummyMKTID!=null) {
							G_msg = "MarketingID or TeamID not OK";
							logtime = BeanUtility.getCurrentTimestamp();
							lseqno = grefer.generateRefNo("#####", "OD", String.valueOf(PS.KNDATE));
							sbtp010_3.log_changejbo(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);						
							sbtp010_3.log_changejbd(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);
							l_trxmktid = G_DummyMKTID;
							l_trxteamid = trxdata.getTrxteamid();
							
							if (l_trxteamid == null) {
								acchash = sbtp010_3.changeAccountCode(conn,l_custacct,l_custcode,l_account,l_trxteamid,"1");
								l_custacct = (String) acchash.get("custacct");
								l_custcode = (String) acchash.get("custcode");
								l_account = (String) acchash.get("account");
								/* move pointer to error accountcode */
								l_acctstatus = "N";
							log("============l_account : "+l_account);
								accdata = alib.getAccountData(conn,l_account,l_xchgmkt,null,true);

								trxdata = alib.getTrxInfo(conn,l_account,l_xchgmkt);
							log("===========accdata.getAccount ======="+accdata.getAccount());
								l_trxmktid = accdata.getMktid();
								l_trxteamid = trxdata.getTrxteamid();
								
								if (l_trxteamid == null) {
									l_trxmktid = "9999999999";
									l_trxteamid = "9999999999";
								}
							}		
							updateJBO(conn,l_custacct,l_custcode,l_account,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);			
							updateJBD(conn,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);				
							sbtp010_3.log_changejbo(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);							
							sbtp010_3.log_changejbd(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);					
						}
					}
				} else {
					// Missing status or account: "0" logs and aborts, and "1" moves the order to
					// the error account. Any other value leaves the order where it is.
					if (fsutil.eq(G_DetectTradeDW, "0")) {
						if (l_acctstatus == null)
							G_msg = "Not found OK Account";
						G_msg += "Account code [" + l_account + "] Order no [" + l_suborderno + "] Order seqno [" + l_orderseqno + "]";
						log(G_msg);
						abort();
					} else if (fsutil.eq(G_DetectTradeDW, "1")) {
						/* move pointer to real AccountCode */
						G_msg = "Account Status not OK";
						logtime = BeanUtility.getCurrentTimestamp();
						lseqno = grefer.generateRefNo("#####", "OD", String.valueOf(PS.KNDATE));
						sbtp010_3.log_changejbo(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);						
						sbtp010_3.log_changejbd(conn, l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"2",G_msg,logtime);
						acchash = sbtp010_3.changeAccountCode(conn,l_custacct,l_custcode,l_account,l_trxteamid,"1");
						l_custacct = (String) acchash.get("custacct");
						l_custcode = (String) acchash.get("custcode");
						l_account = (String) acchash.get("account");
						/* move pointer to error accountcode */
						l_acctstatus = "N";
						/* Get transaction data again */
						accdata = alib.getAccountData(conn, l_account, l_xchgmkt, null, true);
						trxdata = alib.getTrxInfo(conn, l_account, l_xchgmkt);
						l_trxmktid = accdata.getMktid();
						l_trxteamid = trxdata.getTrxteamid();
					
						if (l_trxteamid == null) {
							l_trxmktid = "9999999999";
							l_trxteamid = "9999999999";
						}	
						updateJBO(conn,l_custacct,l_custcode,l_account,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);			
						updateJBD(conn,l_trxmktid,l_trxteamid,l_suborderno,l_orderseqno,l_xchgmkt);				
						sbtp010_3.log_changejbo(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);							
						sbtp010_3.log_changejbd(conn,l_xchgmkt,l_suborderno,l_orderseqno,lseqno,"0",G_msg,logtime);
					}
				}

				/* check 1st jtr record has been generated */
				firsttime = false;

				/* Set JTR data */
				if (fsutil.eq(l_side, "B")) {
					// Buys with shortsale 1 or 3 become BH and other buys become BU; sells become
					// SH or SE by the same test.
					if (butil.isInset(l_shortsale, "1,3"))
						jtrc_rec.setReftype("BH");
					else
						jtrc_rec.setReftype("BU");
				} else if (butil.isInset(l_shortsale, "1,3"))
					jtrc_rec.setReftype("SH");
				else
					jtrc_rec.setReftype("SE");

				jtrc_rec.setUserid(rs_jbo.getString("s_userid"));
				jtrc_rec.setUserbranch(rs_jbo.getString("s_userbranch"));
				jtrc_rec.setUserteamid(rs_jbo.getString("s_userteamid"));
				jtrc_rec.setTrxbranch(rs_jbo.getString("s_trxbranch"));
				jtrc_rec.setTrxmktid(l_trxmktid);
				jtrc_rec.setTrxteamid(l_trxteamid);
				jtrc_rec.setRefdate(PS.KNDATE);
				jtrc_rec.setRefno("00000");

				// BU and BH take the configured G_PPBUY and G_PPBH. SE takes "47" for life P, "52"
				// for life L and "02" otherwise. SH always takes "22".
				if (fsutil.eq(l_side, "B")) {
					if (fsutil.eq(jtrc_rec.getReftype(), "BU"))
						jtrc_rec.setPurpose(G_PPBUY);
					else
						jtrc_rec.setPurpose(G_PPBH);
				} else {

					if (fsutil.eq(jtrc_rec.getReftype(), "SE")) {
						if (fsutil.eq(rs_jbo.getString("s_life"), "P"))
							jtrc_rec.setPurpose("47");
						else if (fsutil.eq(rs_jbo.getString("s_life"), "L"))
							jtrc_rec.setPurpose("52");
						else
							jtrc_rec.setPurpose("02");
					} else
						jtrc_rec.setPurpose("22");
				}
				
				jtrc_rec.setOrderno(l_suborderno);
				jtrc_rec.setOrderseqno(l_orderseqno);
				jtrc_rec.setBrokerno(rs_jbo.getString("s_brokerno"));
				jtrc_rec.setBrokerorderno(rs_jbo.getInt("s_brokerorderno"));
				jtrc_rec.setCustacct(l_custacct);
				jtrc_rec.setCustcode(l_custcode);
				// The sort key comes from the account's customer type. The account comes from
				// accdata, which holds the error account after any move.
				jtrc_rec.setBuysellsorter(accdata.getCusttype());
				/* Set account value from accdata */
				jtrc_rec.setAccount(accdata.getAccount());	
				// A jtrc row is never inserted without an account; a null aborts the post.
				if (jtrc_rec.getAccount() == null){
					log("**Error** Not Found Account  ["+l_account+"] in TACC");
					abort();
				}
				jtrc_rec.setOpenunit(rs_jbo.getBigDecimal("s_openunit"));
				jtrc_rec.setUnit(l_unit);



				// Board "U" prices move by the gap rate divided by ONE_HUNDRED: buys (BU, BH) go
				// up by that share of the price, and sells go down by it. For example, a rate r
				// gives a buy price of price*(1+r/ONE_HUNDRED).
				if (fsutil.eq(l_board, "U")) { 
					TTFGContent _ttfg = new TTFGContent();
					_ttfg.init(getGlobal());
					
					/*try get right GAPRATE from TTFG*/
					_ttfg = getTTFG(conn,_ttfg,PS.KNDATE,l_sharecode);
					
					BigDecimal _gaprate = _ttfg.getGaprate();
				
					if (butil.isInset(jtrc_rec.getReftype(), "BU,BH"))
						jtrc_rec.setPrice(l_price.add(l_price.multiply(_gaprate.divide(ONE_HUNDRED))));
					else
						jtrc_rec.setPrice(l_price.subtract(l_price.multiply(_gaprate.divide(ONE_HUNDRED))));
				} else {
					jtrc_rec.setPrice(l_price);
				}
				
				
				// The real price always keeps the traded price, whatever adjustment price
				// received.
				jtrc_rec.setRealprice(l_price);
				
				jtrc_rec.setSharecode(l_sharecode);
				jtrc_rec.setXchgmkt(l_xchgmkt);

				/* ตรวจสอบสถานะของลูกค้าโดยขอบเขตของ Function นี้ จะจำกัดวงเฉพาะสถานะ ที่ Post ได้ และไม่ได้ */

				jtrc_rec =
					sbtp010_2.check_acctStatus(conn, jtrc_rec, l_acctstatus);

				// As with check_acctStatus, each sbtp010_2 check returns the record to use next.
				// Each result replaces jtrc_rec before the following check runs.
				jtrc_rec =
					sbtp010_2.check_isNBaccount_nottrade(
						conn,
						jtrc_rec);

				jtrc_rec =
					sbtp010_2.check_Enable_BuySell(
						conn,
						jtrc_rec,
						l_canbuy,
						l_cansell);

				jtrc_rec =
					sbtp010_2.check_Credit_Balance_cantrade(
						conn,
						jtrc_rec,
						PS.KNDATE);

				jtrc_rec =
					sbtp010_2.check_option(
						conn,
						jtrc_rec,
						l_sharetype,
						PS.KNDATE);

				// Commission, VAT, duty and amount are set to zero on every row, and commrate is
				// too just before the insert.
				jtrc_rec.setCommbroker(BigDecimal.ZERO);
				jtrc_rec.setCommsub(BigDecimal.ZERO);

				jtrc_rec.setVatbroker(BigDecimal.ZERO);
				jtrc_rec.setVatsub(BigDecimal.ZERO);

				jtrc_rec.setDutycust(BigDecimal.ZERO);
				jtrc_rec.setDutybroker(BigDecimal.ZERO);
				jtrc_rec.setAmt(BigDecimal.ZERO);

				jtrc_rec.setOrdertime(rs_jbo.getTime("s_ordertime"));
				jtrc_rec.setConfirmno(rs_jbo.getBigDecimal("s_confirmno"));
				jtrc_rec.setConfirmtime(rs_jbo.getTime("s_confirmtime"));

				jtrc_rec.setContrabroker(rs_jbo.getString("s_contrabrokerno"));
				jtrc_rec.setDueday(rs_jbo.getInt("s_dueday"));
				jtrc_rec.setDirectmatch("0");
				jtrc_rec.setRemainmethod("0");
				// Share-net flag "2" marks the row for grouping with group number zero; any other
				// flag leaves grouping off.
				if (!fsutil.eq(l_sharenetflag, "2")) {
					jtrc_rec.setRefgrpflag("0");
				} else {
					jtrc_rec.setRefgrpflag("1");
					jtrc_rec.setGroupno(BigDecimal.ZERO);
				}

				jtrc_rec.setServicetype(rs_jbo.getString("s_servicetype"));

				// Only share type "I" looks up a multiplier; all others use one.
				if (fsutil.eq(l_sharetype, "I")) {
					jtrc_rec.setMultiplier(stlib.getMultiplier(conn, l_sharecode));
				} else {
					jtrc_rec.setMultiplier(BigDecimal.ONE);
				}

				// The DS-share check runs only for non-cash account types.
				if (!butil.isInset(jtrc_rec.getCustacct(), PS.CASH_ACCTYPE)) {
					jtrc_rec = sbtp010_2.check_DS_share(conn, jtrc_rec);
				}
				jtrc_rec.setCommrate(BigDecimal.ZERO);
				jtrc_rec.insert(conn);
			}
		}
		rs_jbo.close();

		// If no row passed the confirmation test, there is nothing to post and the run aborts.
		if (firsttime) {
			log("No Data for Posting. Press check order date in JBO table is KN_DATE.");
			abort();
		}
	}

	
	@Override
	public String fetchVersion() {
		// Appends this class and its revision tag to the base version text.
		return new StringBuilder(String.valueOf(super.fetchVersion()))
		.append(SBTP010.class).append("=$Revision: 1.1 $\n").toString();
	}

	
	public String getInformation() {
		return "Post of SBTP010";
	}

	
	public boolean mainCheckBuyin(Connection conn) throws Exception {

		Trace.info("****** Check Margin Buy In ******");

		boolean loopretry = false;
		String l_account = null;
		String l_custacct = null;
		String l_custcode = null;
		String l_sharecode = null;
		// Keep* hold the current customer/share group; "x" makes the first row start a new group.
		String Keepcustacct = "x";
		String Keepcustcode = "x";
		String Keepsharecode = "x";
		BigDecimal l_totvol = BigDecimal.ZERO;

		log("Program running in Step. Check Margin Buy In");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		ResultSet chk_rec = C_ChkBuyin(conn);
		while (chk_rec.next()) {
			l_account = chk_rec.getString("s_account");
			l_custacct = chk_rec.getString("s_custacct");
			l_custcode = chk_rec.getString("s_custcode");
			l_sharecode = chk_rec.getString("s_sharecode");
			log("Account ["
					+ l_account
					+ "] Time : "
					+ BeanUtility.getCurrentTimestamp());

			// Rows come in descending custacct order, so the scan stops at the first cash account
			// type, and no later row is checked for buy-in.
			if (butil.isInset(l_custacct, PS.CASH_ACCTYPE))
				break;

			// On a new customer or share, the total restarts from the stored negative unit. Rows
			// of one group are next to each other because of the query order.
			if (!fsutil.eq(l_custacct, Keepcustacct)
				|| !fsutil.eq(l_custcode, Keepcustcode)
				|| !fsutil.eq(l_sharecode, Keepsharecode)) {

				Keepcustacct = l_custacct;
				Keepcustcode = l_custcode;
				Keepsharecode = l_sharecode;

				l_totvol =
					getAccStock(
						conn,
						l_custacct,
						l_custcode,
						l_sharecode,
						"1");
			}

			// Short-flagged buys subtract their unit and short-flagged sells add it. For example,
			// a negative unit of 100 and a buy of 120 give -20, which checkBuyin reports as a
			// buy-in of 20.
			if (fsutil.eq(chk_rec.getString("s_side"), "B"))
				if (butil.isInset(chk_rec.getString("s_shortsale"), "1,3"))
					l_totvol =
						l_totvol.subtract(chk_rec.getBigDecimal("s_unit"));

			if (fsutil.eq(chk_rec.getString("s_side"), "S"))
				if (butil.isInset(chk_rec.getString("s_shortsale"), "1,3"))
					l_totvol = l_totvol.add(chk_rec.getBigDecimal("s_unit"));

			// Testing after each row finds the first confirmation that takes the total below zero.
			// A true result stops the scan so post can run another pass.
			loopretry = checkBuyin(conn, chk_rec, l_totvol);
			if (loopretry)
				break;

		}
		chk_rec.close();
		return loopretry;
	}

	
	public boolean mainCheckShort(Connection conn) throws Exception {

		Trace.info("****** Check Margin Short sale ******");

		String l_account = null;
		String l_custacct = null;
		String l_custcode = null;
		String l_sharecode = null;
		String Keepcustacct = "x";
		String Keepcustcode = "x";
		String Keepsharecode = "x";
		BigDecimal l_totvol = BigDecimal.ZERO;
		boolean loopretry = false;

		log("Program running in Step. Check Margin and CashBalance Short Sell");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
		ResultSet chk_rec = C_ChkShort(conn);
		while (chk_rec.next()) {
			l_account = chk_rec.getString("s_account");
			l_custacct = chk_rec.getString("s_custacct");
			l_custcode = chk_rec.getString("s_custcode");
			l_sharecode = chk_rec.getString("s_sharecode");
			log("Account ["
					+ l_account
					+ "] Time :"
					+ BeanUtility.getCurrentTimestamp());

			// The scan stops at the first cash account type not listed in CASHCANNOTSHORT. Since
			// custacct is descending, later rows are not checked.
			if (butil.isInset(l_custacct, PS.CASH_ACCTYPE)
				&& (!butil.isInset(l_custacct, G_CASHCANNOTSHORT)))
				break;

			if (!fsutil.eq(l_custacct, Keepcustacct)
				|| !fsutil.eq(l_custcode, Keepcustcode)
				|| !fsutil.eq(l_sharecode, Keepsharecode)) {

				Keepcustacct = l_custacct;
				Keepcustcode = l_custcode;
				Keepsharecode = l_sharecode;

				// On a new customer or share, the total restarts from the stored positive unit.
				l_totvol =
					getAccStock(
						conn,
						l_custacct,
						l_custcode,
						l_sharecode,
						"0");
			}

			// Ordinary buys add their unit and ordinary sells subtract it. For example, a holding
			// of 100 with sells of 60 and 50 gives 40, then -10, and checkShort reports a short of
			// 10 on the second sell.
			if (fsutil.eq(chk_rec.getString("s_side"), "B"))
				if (!butil.isInset(chk_rec.getString("s_shortsale"), "1,3")) {
					Trace.debug(l_totvol+"--------- s_side = B, "+chk_rec.getBigDecimal("s_unit"));
					l_totvol =
						l_totvol.add(chk_rec.getBigDecimal("s_unit"));
				}

			if (fsutil.eq(chk_rec.getString("s_side"), "S"))
				if (!butil.isInset(chk_rec.getString("s_shortsale"), "1,3")) {
					Trace.debug(l_totvol + "--------- s_side = S, " + chk_rec.getBigDecimal("s_unit"));
					l_totvol =
						l_totvol.subtract(chk_rec.getBigDecimal("s_unit"));

				}

			// A true result stops this scan and makes post run another pass that starts at this
			// customer.
			loopretry = checkShort(conn, chk_rec, l_totvol);
			if (loopretry)
				break;

		}
		chk_rec.close();
		return loopretry;
	}

	
	public int post(
		Connection conn,
		Connection refconn,
		String userid,
		String userbranch)
		throws Exception {

		log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
		log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

		int rowinsert = 0;
		// The helpers must exist before any check, because checkShort, checkBuyin and createJTR
		// all call them.
		setSubPost(conn);

		/* For check looping in case of analized bug */
		boolean loopretry = true;
		boolean loop_buyin = true;
		// The resume keys restart, so the first pass of each post starts from the full range.
		Curr_custacct = "9";
		Curr_custcode = "00000";
		Curr_custacct1 = "9";
		Curr_custcode1 = "00000";
		// Options load before validateErrorPort, which reads USEINDEXOPTIONS, and before the
		// scans, which read the short-sell options.
		prepareTCC2(conn);
		validateErrorPort(conn, refconn);

		// Passes repeat while either scan returns true. A pass where both return false runs the
		// posting steps once, and the loop then ends with rowinsert at 1.
		while (loopretry || loop_buyin) {

			loopretry = false;
			loop_buyin = false;

			if (!loopretry)
				loopretry = mainCheckShort(conn);
			if (!loop_buyin)
				loop_buyin = mainCheckBuyin(conn);

			Trace.debug("--**-- loopretry = "+loopretry+
					", loop_buyin = "+
					loop_buyin);
			if (!loopretry && !loop_buyin) {
				//Begin Posting JBO-JBD to RCC.
				log("Program running in Step. Create Trade Transactions");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				createJTR(conn, refconn);

				// After createJTR, the steps run in a fixed order: the sub-broker change, the
				// trade refer step for market "1", the jtr/jtrc history copy, then the order
				// history copy.
				sbtp010_3.change_subbroker_code(conn);

				log("Program running in Step. Gen Trade Refer Number");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				sbtp010_4.mainGenTradeRefer(conn, "1", "0");

				log("Program running in Step. Transfer JTR to HTR.");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				transfer2htr(conn);
	
				log("Program running in Step. Transfer JBO,JBD to HBO,HBD.");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				transfer2hbo_hbd(conn);
	
				log("Process OK");
				log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
				rowinsert++;
			}
		}
		//End of Posting

		return rowinsert;
	}

	
	/**
	 * Builds the three helpers the same way: each gets this poster's state through obtain, copies
	 * the post flag, user id and branch, and is then initialised with the connection and PS.
	 */
	public void setSubPost(Connection conn) throws Exception {

		sbtp010_2 = new SBTP010S2(getGlobal());
		sbtp010_2.obtain(this);
		sbtp010_2.setPostflag(getPostflag());
		sbtp010_2.setUserid(getUserid());
		sbtp010_2.setUserbranch(getUserbranch());
		sbtp010_2.initial(conn, PS);

		sbtp010_3 = new SBTP010S3(getGlobal());
		sbtp010_3.obtain(this);
		sbtp010_3.setPostflag(getPostflag());
		sbtp010_3.setUserid(getUserid());
		sbtp010_3.setUserbranch(getUserbranch());
		sbtp010_3.initial(conn, PS);

		sbtp010_4 = new SBTP010S4(getGlobal());
		sbtp010_4.obtain(this);
		sbtp010_4.setPostflag(getPostflag());
		sbtp010_4.setUserid(getUserid());
		sbtp010_4.setUserbranch(getUserbranch());
		sbtp010_4.initial(conn, PS);

	}


}
