/*
 * Closes open stock lots that fall due on one date and keeps the lot rows, the on-hand books, the
 * history and the MX tables in step. Each public clear method selects MCSD rows for one in-purpose
 * that are still unmatured. It stamps them as matured under one shared out reference, takes their
 * units and cost off that purpose's MCSM book and posts history through HTULIB. The buy variants
 * then insert a copy of each lot under a new purpose and add it to that purpose's book; clearBU
 * also moves units across MXD, MXM, MXO and MXR. initial sets PS, the libraries and the configured
 * purposes before any clear method runs.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXDContent;
import com.fs.dev.smart.db.MXMContent;
import com.fs.dev.smart.db.MXOContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TCAXContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.db.TXMContent;
import com.fs.dev.smart.db.TXOContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Relies on inherited members used throughout: PS, dblib, fsutil, butil, bformat, dumpLog,
 * getGlobal, getUserid and getTableName.
 */
public class SBSP150S1 extends SBAPostUnit {
	/**
	 * Created without a global bean here; initial replaces it with one built from getGlobal().
	 */
	private StockLibrary slib = new StockLibrary();
	private XLibrary xlib = new XLibrary();
	/**
	 * Overwritten by each MX posting pass with the share's info, so it only holds the most
	 * recently looked-up share code.
	 */
	private SharecodeContent share = new SharecodeContent();
	/**
	 * One generator instance supplies the out reference number that each clear method takes once
	 * per run.
	 */
	private GenerateRefer grefer = GenerateRefer.getInstance();
	/**
	 * Replaced in initial by an instance that is bound to this unit, given the user id and branch,
	 * and initialised with PS.
	 */
	private HTULIB htulib = new HTULIB();

	/**
	 * Shared zero used both as a starting value and as the reset value whenever a book column
	 * comes back null.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;
	/**
	 * Scratch log buffer: each step overwrites it and then passes it to dumpLog, so it never
	 * carries data between steps.
	 */
	private String G_msg = "";

	/**
	 * Defaults for the buy, buy-cover and buy-cover-loan purposes; prepareTCC2 replaces them with
	 * configured values when they exist.
	 */
	private String G_PPBUY = "02";
	private String G_PPBH = "40";
	private String G_PPBHL = "38";

	/**
	 * Delegates with a null global bean; the global is expected to be supplied later, before
	 * getGlobal() is used.
	 */
	public SBSP150S1() {
		this(null);
	}

	/**
	 * Registers the unit under the program id "SBSP150S1" and stores the global bean that the
	 * content objects are initialised from.
	 */
	public SBSP150S1(GlobalBean global) {
		super("SBSP150S1");
		setGlobalBean(global);
	}

	/**
	 * Returns the open HTR cursor for one in-reference (type, date, number); the caller reads
	 * s_refgrpflag and must close the cursor.
	 */
	private ResultSet C_SelHTR(Connection conn, String _reftype, Date _refdate,
			String _refno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refgrpflag ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_reftype", _reftype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Looks up the price on the HTU history row of a lot's in-reference, skipping cancelled rows
	 * (s_canceldate set); returns zero when no row matches.
	 */
	private BigDecimal C_SelHTU(Connection conn, String _reftype,
			Date _refdate, String _refno) throws Exception {
		BigDecimal result = G_zero;
		ResultSet rs;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_price ");
		knsql.append("  from htu ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.append("   and s_canceldate is null ");
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_reftype", _reftype);
		rs = knsql.executeQuery(conn);
		// Only the first matching row is read; if its s_price column is null the method returns
		// null rather than zero.
		if (rs != null) {
			if (rs.next())
				result = rs.getBigDecimal("s_price");
		}
		rs.close();
		return result;
	}

	/**
	 * Selects open lots (no matdate) that fall due on the given date under one in-purpose; these
	 * drive every clear method's loop.
	 */
	private ResultSet C_SelMCSD(Connection conn, Date _duedate, String _purpose,
			String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mcsd ");
		knsql.append(" where s_duedate   = ?s_duedate ");
		knsql.append("   and s_inpurpose = ?s_inpurpose ");
		// Once a clear method stamps matdate on a lot, that lot drops out of this query, so a
		// second run on the same date does not pick it up again.
		knsql.append("   and s_matdate is null ");
		// With repost off, every customer's lots for the date and purpose are selected and the
		// customer arguments are ignored; with repost on, only the given account and code are
		// selected.
		if (PS.KN_REPOST != 0) {
			knsql.append(" and s_custacct = ?s_custacct ");
			knsql.append(" and s_custcode = ?s_custcode ");
			knsql.setParameter("s_custacct", _custacct);
			knsql.setParameter("s_custcode", _custcode);
		}
		knsql.setParameter("s_duedate", _duedate);
		knsql.setParameter("s_inpurpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads the on-hand book for one customer, share and purpose; the callers treat a missing row
	 * as all zeros.
	 */
	private ResultSet C_SelMCSM(Connection conn, String _custacct,
			String _custcode, String _sharecode, String _purpose)
			throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_positiveunit,s_negativeunit,s_mavgamt,s_fifoamt ");
		knsql.append("  from mcsm ");
		knsql.append(" where s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_purpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Fetches the MXD row keyed by share, x-date, account and purpose; the posting pass uses it
	 * once with the old purpose and once with the new one.
	 */
	private ResultSet C_SelMXD(Connection conn, String _sharecode,
			Date _xdate, String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same four-part key as the MXD lookup, applied to MXM.
	 */
	private ResultSet C_SelMXM(Connection conn, String _sharecode,
			Date _xdate, String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxm ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same four-part key as the MXD lookup, applied to MXO.
	 */
	private ResultSet C_SelMXO(Connection conn, String _sharecode,
			Date _xdate, String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same four-part key as the MXD lookup, applied to MXR.
	 */
	private ResultSet C_SelMXR(Connection conn, String _sharecode,
			Date _xdate, String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxr ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Picks the TXD rows whose window covers the due date: x-date on or before it and close date
	 * strictly after it. For example, x-date 1st and close date 10th match due dates from 1st to
	 * 9th, but not the 10th.
	 */
	private ResultSet C_SelTXD(Connection conn, String _sharecode,
			Date _duedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate    <= ?date ");
		knsql.append("   and s_closedate > ?date ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("date", _duedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same window test as the TXD query, applied to TXM.
	 */
	private ResultSet C_SelTXM(Connection conn, String _sharecode,
			Date _duedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txm ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate    <= ?date ");
		knsql.append("   and s_closedate > ?date ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("date", _duedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same window test as the TXD query, applied to TXO.
	 */
	private ResultSet C_SelTXO(Connection conn, String _sharecode,
			Date _duedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txo ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate    <= ?date ");
		knsql.append("   and s_closedate > ?date ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("date", _duedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Same window test as the TXD query, applied to TXR.
	 */
	private ResultSet C_SelTXR(Connection conn, String _sharecode,
			Date _duedate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txr ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate    <= ?date ");
		knsql.append("   and s_closedate > ?date ");
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("date", _duedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Appends one detail row to the tempjsh work table; the callers pass the lot's incost as the
	 * amount, and rows accumulate until C_Seltempjsh sums them.
	 */
	private void Ex_InsTempjsh(Connection conn, String _reftype,
			String _sharecode, BigDecimal _unit, BigDecimal _amt,
			String _custcode, String _account) throws Exception {
		// The physical table name is resolved per connection through getTableName, so the SQL is
		// built by concatenation instead of binding a parameter.
		String tempjsh = getTableName(conn, "tempjsh");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into " + tempjsh
				+ "(s_reftype,s_sharecode,s_unit,s_amt,s_custcode,s_account) ");
		knsql.append("values (?s_reftype,?s_sharecode,?s_unit,?s_amt,?s_custcode,?s_account) ");
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_unit", _unit);
		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_account", _account);
		knsql.executeUpdate(conn);
	}

	/**
	 * Rewrites positive units and both cost figures of one book row; s_negativeunit is left as
	 * stored, and when no row matches the key nothing is changed.
	 */
	private void Ex_UpdMCSM(Connection conn, BigDecimal _positiveunit,
			BigDecimal _mavgamt, BigDecimal _fifoamt, String _custacct,
			String _custcode, String _sharecode, String _purpose)
			throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mcsm ");
		knsql.append("   set s_positiveunit = ?s_positiveunit, ");
		knsql.append("       s_mavgamt      = ?s_mavgamt, ");
		knsql.append("       s_fifoamt      = ?s_fifoamt ");
		knsql.append(" where s_custcode     = ?s_custcode ");
		knsql.append("   and s_custacct     = ?s_custacct ");
		knsql.append("   and s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.setParameter("s_positiveunit", _positiveunit);
		knsql.setParameter("s_mavgamt", _mavgamt);
		knsql.setParameter("s_fifoamt", _fifoamt);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * Writes back both unit pairs of one MXD row, so the caller must pass the full current values,
	 * not just the delta.
	 */
	private void Ex_UpdMXD(Connection conn, BigDecimal _custunitbfxd,
			BigDecimal _custunitconfirm, BigDecimal _compunitbfxd,
			BigDecimal _compunitconfirm, String _sharecode, Date _xdate,
			String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxd ");
		knsql.append("   set s_custunitbfxd    = ?s_custunitbfxd, ");
		knsql.append("       s_custunitconfirm = ?s_custunitconfirm, ");
		knsql.append("       s_compunitbfxd    = ?s_compunitbfxd, ");
		knsql.append("       s_compunitconfirm = ?s_compunitconfirm ");
		knsql.append(" where s_sharecode       = ?s_sharecode ");
		knsql.append("   and s_xdate           = ?s_xdate ");
		knsql.append("   and s_account         = ?s_account ");
		knsql.append("   and s_purpose         = ?s_purpose ");
		knsql.setParameter("s_custunitbfxd", _custunitbfxd);
		knsql.setParameter("s_custunitconfirm", _custunitconfirm);
		knsql.setParameter("s_compunitbfxd", _compunitbfxd);
		knsql.setParameter("s_compunitconfirm", _compunitconfirm);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * MXM counterpart of Ex_UpdMXD, using the bfxm unit columns.
	 */
	private void Ex_UpdMXM(Connection conn, BigDecimal _custunitbfxm,
			BigDecimal _custunitconfirm, BigDecimal _compunitbfxm,
			BigDecimal _compunitconfirm, String _sharecode, Date _xdate,
			String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxm ");
		knsql.append("   set s_custunitbfxm    = ?s_custunitbfxm, ");
		knsql.append("       s_custunitconfirm = ?s_custunitconfirm, ");
		knsql.append("       s_compunitbfxm    = ?s_compunitbfxm, ");
		knsql.append("       s_compunitconfirm = ?s_compunitconfirm ");
		knsql.append(" where s_sharecode       = ?s_sharecode ");
		knsql.append("   and s_xdate           = ?s_xdate ");
		knsql.append("   and s_account         = ?s_account ");
		knsql.append("   and s_purpose         = ?s_purpose ");
		knsql.setParameter("s_custunitbfxm", _custunitbfxm);
		knsql.setParameter("s_custunitconfirm", _custunitconfirm);
		knsql.setParameter("s_compunitbfxm", _compunitbfxm);
		knsql.setParameter("s_compunitconfirm", _compunitconfirm);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * MXO counterpart of Ex_UpdMXD, using the bfxo unit columns.
	 */
	private void Ex_UpdMXO(Connection conn, BigDecimal _custunitbfxo,
			BigDecimal _custunitconfirm, BigDecimal _compunitbfxo,
			BigDecimal _compunitconfirm, String _sharecode, Date _xdate,
			String _account, String _purpose) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxo ");
		knsql.append("   set s_custunitbfxo    = ?s_custunitbfxo, ");
		knsql.append("       s_custunitconfirm = ?s_custunitconfirm, ");
		knsql.append("       s_compunitbfxo    = ?s_compunitbfxo, ");
		knsql.append("       s_compunitconfirm = ?s_compunitconfirm ");
		knsql.append(" where s_sharecode       = ?s_sharecode ");
		knsql.append("   and s_xdate           = ?s_xdate ");
		knsql.append("   and s_account         = ?s_account ");
		knsql.append("   and s_purpose         = ?s_purpose ");
		knsql.setParameter("s_custunitbfxo", _custunitbfxo);
		knsql.setParameter("s_custunitconfirm", _custunitconfirm);
		knsql.setParameter("s_compunitbfxo", _compunitbfxo);
		knsql.setParameter("s_compunitconfirm", _compunitconfirm);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * MXR keeps only the before-x units (no confirm pair), plus the editing user and edit date.
	 */
	private void Ex_UpdMXR(Connection conn, BigDecimal _custunitbfxr,
			BigDecimal _compunitbfxr, String _userid, Date _editdate,
			String _sharecode, Date _xdate, String _account, String _purpose)
			throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxr ");
		knsql.append("   set s_custunitbfxr = ?s_custunitbfxr, ");
		knsql.append("       s_compunitbfxr = ?s_compunitbfxr, ");
		knsql.append("       s_userid       = ?s_userid, ");
		knsql.append("       s_editdate     = ?s_editdate ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.setParameter("s_custunitbfxr", _custunitbfxr);
		knsql.setParameter("s_compunitbfxr", _compunitbfxr);
		knsql.setParameter("s_userid", _userid);
		knsql.setParameter("s_editdate", _editdate);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate", _xdate);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_purpose", _purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * Reads the three purpose codes from TCC2 for the posting date PS.KNDATE, so PS must already
	 * be set.
	 */
	private void prepareTCC2(Connection conn) throws Exception {
		// Prepare Parameter
		G_PPBUY = dblib.getTCC2String(conn, "PPBUY", "STOCK", PS.KNDATE);
		// A null or blank configured value falls back to the same default as the field's initial
		// value.
		if (G_PPBUY == null || G_PPBUY.trim().equals(""))
			G_PPBUY = "02"; // Purpose Buy

		G_PPBH = dblib.getTCC2String(conn, "PPBH", "STOCK", PS.KNDATE);
		if (G_PPBH == null || G_PPBH.trim().equals(""))
			G_PPBH = "40"; // Purpose Buy COVER

		G_PPBHL = dblib.getTCC2String(conn, "PPBHL", "STOCK", PS.KNDATE);
		if (G_PPBHL == null || G_PPBHL.trim().equals(""))
			G_PPBHL = "38"; // Purpose Buy COVER LOAN

	}

	// Update MXD
	private void sbsp150_1_post_mxd(Connection conn, Date _duedate,
			String _account, String _custacct, String _custcode,
			String _sharecode, String _purpose, BigDecimal _unit, String _newpp)
			throws Exception {
		// --- Joint Account
		String _xchgmkt = null;
		// Moves _unit on each MXD row covering the due date from purpose _purpose to _newpp. It
		// first subtracts from the row under the old purpose, then adds to the row under the new
		// purpose, or inserts one if that row is missing.
		String _board = null;
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		MXDContent Lr_MXD2 = new MXDContent();
		Lr_MXD2.init(getGlobal());
		String _xname = null;

		// One pass per TXD window that contains the due date; each x-date found is then used to
		// look up the MXD rows.
		ResultSet rs_txd = C_SelTXD(conn, _sharecode, _duedate);
		while (rs_txd.next()) {
			Lr_TXD.fetchResult(rs_txd);
			// Re-initialised on every pass so no column from the previous x-date's rows remains in
			// the objects.
			Lr_MXD.init(getGlobal());
			Lr_MXD2.init(getGlobal());
			ResultSet rs_mxd = C_SelMXD(conn, _sharecode, Lr_TXD.getXdate(),
					_account, _purpose);
			// When the account has no MXD row under the old purpose for this x-date, the pass
			// skips it and posts nothing for that x-date.
			if (rs_mxd != null && rs_mxd.next()) {
				Lr_MXD.fetchResult(rs_mxd);
				// ++ find Joint Account ++
				share = slib.getSharecodeInfo(conn, _sharecode);
				// Market and board of the share select which x-account record applies to the
				// customer in the following lookup.
				_xchgmkt = share.getXchgmkt();
				_board = share.getBoard();
				// The "XD" argument asks for the x-account data of the MXD side; the returned
				// xname decides whether company or customer columns move.
				TCAXContent tcax = xlib.getXAccountData(conn, _custacct,
						_custcode, _xchgmkt, _board, "XD");
				_xname = tcax.getXname();
				// With xname "0" only the company pair changes: compunitbfxd 500 and
				// compunitconfirm 500 with a 200-unit lot become 300 and 300, and the customer
				// pair stays as it was.
				if (fsutil.eq(_xname, "0")) { // Company
					Lr_MXD.setCompunitbfxd(
							Lr_MXD.getCompunitbfxd().subtract(_unit));
					Lr_MXD.setCompunitconfirm(
							Lr_MXD.getCompunitconfirm().subtract(_unit));
				} else {
					Lr_MXD.setCustunitbfxd(
							Lr_MXD.getCustunitbfxd().subtract(_unit));
					Lr_MXD.setCustunitconfirm(
							Lr_MXD.getCustunitconfirm().subtract(_unit));
				}
				// The update is keyed by the row's own purpose, which is still the old one, so it
				// runs before setPurpose switches Lr_MXD to the new purpose.
				Ex_UpdMXD(conn, Lr_MXD.getCustunitbfxd(),
						Lr_MXD.getCustunitconfirm(), Lr_MXD.getCompunitbfxd(),
						Lr_MXD.getCompunitconfirm(), Lr_MXD.getSharecode(),
						Lr_MXD.getXdate(), Lr_MXD.getAccount(),
						Lr_MXD.getPurpose());
				G_msg = "Update MXD Account [" + Lr_MXD.getAccount()
						+ "] Sharecode [" + Lr_MXD.getSharecode() + "] "
						+ "xdate ["
						+ bformat.formatDate(Lr_MXD.getXdate(), "yyyyMMdd")
						+ "] Purpose [" + Lr_MXD.getPurpose() + "]";
				dumpLog(G_msg);
				// ++ Find MXD NEW Purpose
				Lr_MXD.setPurpose(_newpp);
				// The new-purpose row is read after the old row was updated. If _newpp equals
				// _purpose, this finds the same row and adds the units back, so that row ends
				// unchanged.
				ResultSet rs_mxd2 = C_SelMXD(conn, _sharecode,
						Lr_TXD.getXdate(), _account, Lr_MXD.getPurpose());
				// Existing new-purpose row: the same column pair chosen by xname receives _unit,
				// so the units leave one purpose and arrive in the other.
				if (rs_mxd2 != null && rs_mxd2.next()) {
					Lr_MXD2.fetchResult(rs_mxd2);
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXD2.setCompunitbfxd(
								Lr_MXD2.getCompunitbfxd().add(_unit));
						Lr_MXD2.setCompunitconfirm(
								Lr_MXD2.getCompunitconfirm().add(_unit));
					} else {
						Lr_MXD2.setCustunitbfxd(
								Lr_MXD2.getCustunitbfxd().add(_unit));
						Lr_MXD2.setCustunitconfirm(
								Lr_MXD2.getCustunitconfirm().add(_unit));
					}
					Ex_UpdMXD(conn, Lr_MXD2.getCustunitbfxd(),
							Lr_MXD2.getCustunitconfirm(),
							Lr_MXD2.getCompunitbfxd(),
							Lr_MXD2.getCompunitconfirm(), Lr_MXD2.getSharecode(),
							Lr_MXD2.getXdate(), Lr_MXD2.getAccount(),
							Lr_MXD2.getPurpose());
					G_msg = "Update MXD Account [" + Lr_MXD2.getAccount()
							+ "] Sharecode [" + Lr_MXD2.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXD2.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXD2.getPurpose() + "]";
					dumpLog(G_msg);
				} else {
					// No new-purpose row: Lr_MXD is reused as the template, keeping the old row's
					// other columns but now carrying _newpp, and only the chosen side gets _unit.
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXD.setCompunitbfxd(_unit);
						Lr_MXD.setCompunitconfirm(_unit);
						Lr_MXD.setCustunitbfxd(G_zero);
						Lr_MXD.setCustunitconfirm(G_zero);
					} else {
						Lr_MXD.setCompunitbfxd(G_zero);
						Lr_MXD.setCompunitconfirm(G_zero);
						Lr_MXD.setCustunitbfxd(_unit);
						Lr_MXD.setCustunitconfirm(_unit);
					}
					// Deposit, withdrawal, tax, duty, fee and amount columns start at zero on the
					// inserted row instead of copying the old purpose's figures.
					Lr_MXD.setCustunitdep(G_zero);
					Lr_MXD.setCustunitwd(G_zero);
					Lr_MXD.setCusttax(G_zero);
					Lr_MXD.setCustduty(G_zero);
					Lr_MXD.setCustfee(G_zero);
					Lr_MXD.setCustamt(G_zero);
					Lr_MXD.setCompunitdep(G_zero);
					Lr_MXD.setCompunitwd(G_zero);
					Lr_MXD.setComptax(G_zero);
					Lr_MXD.setCompduty(G_zero);
					Lr_MXD.setCompfee(G_zero);
					Lr_MXD.setCompamt(G_zero);
					Lr_MXD.insert(conn);
					G_msg = "Insert MXD Account [" + Lr_MXD.getAccount()
							+ "] Sharecode [" + Lr_MXD.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXD.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXD.getPurpose() + "]";
					dumpLog(G_msg);
				}
				// Closed inside the found branch because rs_mxd2 only exists when the old-purpose
				// row was found.
				rs_mxd2.close();
			}
			rs_mxd.close();
		}
		rs_txd.close();
	}

	// Update MXM
	private void sbsp150_1_post_mxm(Connection conn, Date _duedate,
			String _account, String _custacct, String _custcode,
			String _sharecode, String _purpose, BigDecimal _unit, String _newpp)
			throws Exception {
		// --- Joint Account
		String _xchgmkt = null;
		// Same flow as the MXD pass on TXM and MXM, with the bfxm columns and "XM" passed to the
		// x-account lookup.
		String _board = null;
		TXMContent Lr_TXM = new TXMContent();
		Lr_TXM.init(getGlobal());
		MXMContent Lr_MXM = new MXMContent();
		Lr_MXM.init(getGlobal());
		MXMContent Lr_MXM2 = new MXMContent();
		Lr_MXM2.init(getGlobal());
		String _xname = null;
		ResultSet rs_txm = C_SelTXM(conn, _sharecode, _duedate);
		// Each TXM window containing the due date yields one x-date for the MXM lookups.
		while (rs_txm.next()) {
			Lr_TXM.fetchResult(rs_txm);
			Lr_MXM.init(getGlobal());
			Lr_MXM2.init(getGlobal());
			ResultSet rs_mxm = C_SelMXM(conn, _sharecode, Lr_TXM.getXdate(),
					_account, _purpose);
			if (rs_mxm != null && rs_mxm.next()) {
				Lr_MXM.fetchResult(rs_mxm);
				// ++ find Joint Account ++
				share = slib.getSharecodeInfo(conn, _sharecode);
				_xchgmkt = share.getXchgmkt();
				_board = share.getBoard();
				// "XM" selects the MXM-side x-account record, whose xname picks the company or
				// customer columns.
				TCAXContent tcax = xlib.getXAccountData(conn, _custacct,
						_custcode, _xchgmkt, _board, "XM");
				_xname = tcax.getXname();
				if (fsutil.eq(_xname, "0")) { // Company
					Lr_MXM.setCompunitbfxm(
							Lr_MXM.getCompunitbfxm().subtract(_unit));
					Lr_MXM.setCompunitconfirm(
							Lr_MXM.getCompunitconfirm().subtract(_unit));
				} else {
					Lr_MXM.setCustunitbfxm(
							Lr_MXM.getCustunitbfxm().subtract(_unit));
					Lr_MXM.setCustunitconfirm(
							Lr_MXM.getCustunitconfirm().subtract(_unit));
				}
				Ex_UpdMXM(conn, Lr_MXM.getCustunitbfxm(),
						Lr_MXM.getCustunitconfirm(), Lr_MXM.getCompunitbfxm(),
						Lr_MXM.getCompunitconfirm(), Lr_MXM.getSharecode(),
						Lr_MXM.getXdate(), Lr_MXM.getAccount(),
						Lr_MXM.getPurpose());
				G_msg = "Update MXM Account [" + Lr_MXM.getAccount()
						+ "] Sharecode [" + Lr_MXM.getSharecode() + "] "
						+ "xdate ["
						+ bformat.formatDate(Lr_MXM.getXdate(), "yyyyMMdd")
						+ "] Purpose [" + Lr_MXM.getPurpose() + "]";
				dumpLog(G_msg);
				// ++ Find MXM NEW Purpose
				Lr_MXM.setPurpose(_newpp);
				ResultSet rs_mxm2 = C_SelMXM(conn, _sharecode,
						Lr_TXM.getXdate(), _account, Lr_MXM.getPurpose());
				// Existing new-purpose MXM row: the units are added to the same side that was
				// reduced on the old row.
				if (rs_mxm2 != null && rs_mxm2.next()) {
					Lr_MXM2.fetchResult(rs_mxm2);
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXM2.setCompunitbfxm(
								Lr_MXM2.getCompunitbfxm().add(_unit));
						Lr_MXM2.setCompunitconfirm(
								Lr_MXM2.getCompunitconfirm().add(_unit));
					} else {
						Lr_MXM2.setCustunitbfxm(
								Lr_MXM2.getCustunitbfxm().add(_unit));
						Lr_MXM2.setCustunitconfirm(
								Lr_MXM2.getCustunitconfirm().add(_unit));
					}
					Ex_UpdMXM(conn, Lr_MXM2.getCustunitbfxm(),
							Lr_MXM2.getCustunitconfirm(),
							Lr_MXM2.getCompunitbfxm(),
							Lr_MXM2.getCompunitconfirm(), Lr_MXM2.getSharecode(),
							Lr_MXM2.getXdate(), Lr_MXM2.getAccount(),
							Lr_MXM2.getPurpose());
					G_msg = "Update MXM Account [" + Lr_MXM.getAccount()
							+ "] Sharecode [" + Lr_MXM.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXM.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXM.getPurpose() + "]";
					dumpLog(G_msg);
				} else {
					// Missing new-purpose MXM row: it is built from Lr_MXM, which already carries
					// _newpp, with _unit on the side chosen by xname.
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXM.setCompunitbfxm(_unit);
						Lr_MXM.setCompunitconfirm(_unit);
						Lr_MXM.setCustunitbfxm(G_zero);
						Lr_MXM.setCustunitconfirm(G_zero);
					} else {
						Lr_MXM.setCompunitbfxm(G_zero);
						Lr_MXM.setCompunitconfirm(G_zero);
						Lr_MXM.setCustunitbfxm(_unit);
						Lr_MXM.setCustunitconfirm(_unit);
					}
					// Only the deposit and withdrawal unit columns are reset here; the MXM insert
					// has no tax, fee or amount columns to clear.
					Lr_MXM.setCustunitdep(G_zero);
					Lr_MXM.setCustunitwd(G_zero);
					Lr_MXM.setCompunitdep(G_zero);
					Lr_MXM.setCompunitwd(G_zero);
					Lr_MXM.insert(conn);
					G_msg = "Insert MXM Account [" + Lr_MXM.getAccount()
							+ "] Sharecode [" + Lr_MXM.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXM.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXM.getPurpose() + "]";
					dumpLog(G_msg);
				}
				rs_mxm2.close();
			}
			rs_mxm.close();
		}
		rs_txm.close();
	}

	// Update MXO
	private void sbsp150_1_post_mxo(Connection conn, Date _duedate,
			String _account, String _custacct, String _custcode,
			String _sharecode, String _purpose, BigDecimal _unit, String _newpp)
			throws Exception {
		// --- Joint Account
		String _xchgmkt = null;
		// Same flow as the MXD pass on TXO and MXO, with the bfxo columns and "XO" passed to the
		// x-account lookup.
		String _board = null;
		TXOContent Lr_TXO = new TXOContent();
		Lr_TXO.init(getGlobal());
		MXOContent Lr_MXO = new MXOContent();
		Lr_MXO.init(getGlobal());
		MXOContent Lr_MXO2 = new MXOContent();
		Lr_MXO2.init(getGlobal());
		String _xname = null;
		ResultSet rs_txo = C_SelTXO(conn, _sharecode, _duedate);
		while (rs_txo.next()) {
			Lr_TXO.fetchResult(rs_txo);
			Lr_MXO.init(getGlobal());
			Lr_MXO2.init(getGlobal());
			ResultSet rs_mxo = C_SelMXO(conn, _sharecode, Lr_TXO.getXdate(),
					_account, _purpose);
			if (rs_mxo != null && rs_mxo.next()) {
				Lr_MXO.fetchResult(rs_mxo);
				// ++ find Joint Account ++
				share = slib.getSharecodeInfo(conn, _sharecode);
				_xchgmkt = share.getXchgmkt();
				_board = share.getBoard();
				// "XO" selects the MXO-side x-account record for this customer, market and board.
				TCAXContent tcax = xlib.getXAccountData(conn, _custacct,
						_custcode, _xchgmkt, _board, "XO");
				_xname = tcax.getXname();
				if (fsutil.eq(_xname, "0")) { // Company
					Lr_MXO.setCompunitbfxo(
							Lr_MXO.getCompunitbfxo().subtract(_unit));
					Lr_MXO.setCompunitconfirm(
							Lr_MXO.getCompunitconfirm().subtract(_unit));
				} else {
					Lr_MXO.setCustunitbfxo(
							Lr_MXO.getCustunitbfxo().subtract(_unit));
					Lr_MXO.setCustunitconfirm(
							Lr_MXO.getCustunitconfirm().subtract(_unit));
				}
				Ex_UpdMXO(conn, Lr_MXO.getCustunitbfxo(),
						Lr_MXO.getCustunitconfirm(), Lr_MXO.getCompunitbfxo(),
						Lr_MXO.getCompunitconfirm(), Lr_MXO.getSharecode(),
						Lr_MXO.getXdate(), Lr_MXO.getAccount(),
						Lr_MXO.getPurpose());
				G_msg = "Update MXO Account [" + Lr_MXO.getAccount()
						+ "] Sharecode [" + Lr_MXO.getSharecode() + "] "
						+ "xdate ["
						+ bformat.formatDate(Lr_MXO.getXdate(), "yyyyMMdd")
						+ "] Purpose [" + Lr_MXO.getPurpose() + "]";
				dumpLog(G_msg);
				// ++ Find MXO NEW Purpose
				Lr_MXO.setPurpose(_newpp);
				ResultSet rs_mxo2 = C_SelMXO(conn, _sharecode,
						Lr_TXO.getXdate(), _account, Lr_MXO.getPurpose());
				if (rs_mxo2 != null && rs_mxo2.next()) {
					Lr_MXO2.fetchResult(rs_mxo2);
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXO2.setCompunitbfxo(
								Lr_MXO2.getCompunitbfxo().add(_unit));
						Lr_MXO2.setCompunitconfirm(
								Lr_MXO2.getCompunitconfirm().add(_unit));
					} else {
						Lr_MXO2.setCustunitbfxo(
								Lr_MXO2.getCustunitbfxo().add(_unit));
						Lr_MXO2.setCustunitconfirm(
								Lr_MXO2.getCustunitconfirm().add(_unit));
					}
					Ex_UpdMXO(conn, Lr_MXO2.getCustunitbfxo(),
							Lr_MXO2.getCustunitconfirm(),
							Lr_MXO2.getCompunitbfxo(),
							Lr_MXO2.getCompunitconfirm(), Lr_MXO2.getSharecode(),
							Lr_MXO2.getXdate(), Lr_MXO2.getAccount(),
							Lr_MXO2.getPurpose());
					G_msg = "Update MXO Account [" + Lr_MXO.getAccount()
							+ "] Sharecode [" + Lr_MXO.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXO.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXO.getPurpose() + "]";
					dumpLog(G_msg);
				} else {
					// Missing new-purpose MXO row: built from Lr_MXO with _newpp, unit columns
					// split by xname, other columns kept from the old row.
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXO.setCompunitbfxo(_unit);
						Lr_MXO.setCompunitconfirm(_unit);
						Lr_MXO.setCustunitbfxo(G_zero);
						Lr_MXO.setCustunitconfirm(G_zero);
					} else {
						Lr_MXO.setCompunitbfxo(G_zero);
						Lr_MXO.setCompunitconfirm(G_zero);
						Lr_MXO.setCustunitbfxo(_unit);
						Lr_MXO.setCustunitconfirm(_unit);
					}
					Lr_MXO.setCustunitdep(G_zero);
					Lr_MXO.setCustunitwd(G_zero);
					Lr_MXO.setCompunitdep(G_zero);
					Lr_MXO.setCompunitwd(G_zero);
					Lr_MXO.insert(conn);
					G_msg = "Insert MXO Account [" + Lr_MXO.getAccount()
							+ "] Sharecode [" + Lr_MXO.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXO.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXO.getPurpose() + "]";
					dumpLog(G_msg);
				}
				rs_mxo2.close();
			}
			rs_mxo.close();
		}
		rs_txo.close();
	}

	// Update MXR
	private void sbsp150_1_post_mxr(Connection conn, Date _duedate,
			String _account, String _custacct, String _custcode,
			String _sharecode, String _purpose, BigDecimal _unit, String _newpp)
			throws Exception {
		// --- Joint Account
		String _xchgmkt = null;
		// Same flow as the other MX passes on TXR and MXR, but only the before-x unit column
		// moves, and the user id and edit date are stamped.
		String _board = null;
		TXRContent Lr_TXR = new TXRContent();
		Lr_TXR.init(getGlobal());
		MXRContent Lr_MXR = new MXRContent();
		Lr_MXR.init(getGlobal());
		MXRContent Lr_MXR2 = new MXRContent();
		Lr_MXR2.init(getGlobal());
		String _xname = null;

		ResultSet rs_txr = C_SelTXR(conn, _sharecode, _duedate);
		while (rs_txr.next()) {
			Lr_TXR.fetchResult(rs_txr);
			Lr_MXR.init(getGlobal());
			Lr_MXR2.init(getGlobal());
			ResultSet rs_mxr = C_SelMXR(conn, _sharecode, Lr_TXR.getXdate(),
					_account, _purpose);
			if (rs_mxr != null && rs_mxr.next()) {
				Lr_MXR.fetchResult(rs_mxr);
				// ++ find Joint Account ++
				share = slib.getSharecodeInfo(conn, _sharecode);
				_xchgmkt = share.getXchgmkt();
				_board = share.getBoard();
				TCAXContent tcax = xlib.getXAccountData(conn, _custacct,
						_custcode, _xchgmkt, _board, "XR");
				_xname = tcax.getXname();
				// MXR has no confirm column, so xname "0" moves only compunitbfxr and any other
				// value moves custunitbfxr.
				if (fsutil.eq(_xname, "0")) { // Company
					Lr_MXR.setCompunitbfxr(
							Lr_MXR.getCompunitbfxr().subtract(_unit));
				} else {
					Lr_MXR.setCustunitbfxr(
							Lr_MXR.getCustunitbfxr().subtract(_unit));
				}
				// Set on Lr_MXR before the first update, so the update, the later new-purpose
				// update and an inserted row all carry this user and PS.KNDATE.
				Lr_MXR.setUserid(getUserid());
				Lr_MXR.setEditdate(PS.KNDATE);
				Ex_UpdMXR(conn, Lr_MXR.getCustunitbfxr(),
						Lr_MXR.getCompunitbfxr(), Lr_MXR.getUserid(),
						Lr_MXR.getEditdate(), Lr_MXR.getSharecode(),
						Lr_MXR.getXdate(), Lr_MXR.getAccount(),
						Lr_MXR.getPurpose());
				G_msg = "Update MXR Account [" + Lr_MXR.getAccount()
						+ "] Sharecode [" + Lr_MXR.getSharecode() + "] "
						+ "xrate ["
						+ bformat.formatDate(Lr_MXR.getXdate(), "yyyyMMdd")
						+ "] Purpose [" + Lr_MXR.getPurpose() + "]";
				dumpLog(G_msg);
				// ++ Find MXR NEW Purpose
				Lr_MXR.setPurpose(_newpp);
				ResultSet rs_mxr2 = C_SelMXR(conn, _sharecode,
						Lr_TXR.getXdate(), _account, Lr_MXR.getPurpose());
				if (rs_mxr2 != null && rs_mxr2.next()) {
					Lr_MXR2.fetchResult(rs_mxr2);
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXR2.setCompunitbfxr(
								Lr_MXR2.getCompunitbfxr().add(_unit));
					} else {
						Lr_MXR2.setCustunitbfxr(
								Lr_MXR2.getCustunitbfxr().add(_unit));
					}
					// Keys come from Lr_MXR, whose purpose is already _newpp and whose share,
					// x-date and account match Lr_MXR2, so this still targets the new-purpose row.
					Ex_UpdMXR(conn, Lr_MXR2.getCustunitbfxr(),
							Lr_MXR2.getCompunitbfxr(), Lr_MXR.getUserid(),
							Lr_MXR.getEditdate(), Lr_MXR.getSharecode(),
							Lr_MXR.getXdate(), Lr_MXR.getAccount(),
							Lr_MXR.getPurpose());
					G_msg = "Update MXR Account [" + Lr_MXR2.getAccount()
							+ "] Sharecode [" + Lr_MXR2.getSharecode() + "] "
							+ "xrate ["
							+ bformat.formatDate(Lr_MXR2.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXR2.getPurpose() + "]";
					dumpLog(G_msg);
				} else {
					// Missing new-purpose MXR row: Lr_MXR becomes the new row with _newpp, the
					// moved units on one side and zero on the other.
					if (fsutil.eq(_xname, "0")) { // Company
						Lr_MXR.setCompunitbfxr(_unit);
						Lr_MXR.setCustunitbfxr(G_zero);
					} else {
						Lr_MXR.setCompunitbfxr(G_zero);
						Lr_MXR.setCustunitbfxr(_unit);
					}
					// Unit, duty, fee and amount columns of both sides start at zero, including
					// the company confirm and new amounts.
					Lr_MXR.setCustunitdep(G_zero);
					Lr_MXR.setCustunitwd(G_zero);
					Lr_MXR.setCustduty(G_zero);
					Lr_MXR.setCustfee(G_zero);
					Lr_MXR.setCustamt(G_zero);
					Lr_MXR.setCompunitdep(G_zero);
					Lr_MXR.setCompunitwd(G_zero);
					Lr_MXR.setCompduty(G_zero);
					Lr_MXR.setCompfee(G_zero);
					Lr_MXR.setCompamtconfirm(G_zero);
					Lr_MXR.setCompamtnew(G_zero);
					Lr_MXR.insert(conn);
					G_msg = "Insert MXR Account [" + Lr_MXR.getAccount()
							+ "] Sharecode [" + Lr_MXR.getSharecode() + "] "
							+ "xdate ["
							+ bformat.formatDate(Lr_MXR.getXdate(), "yyyyMMdd")
							+ "] Purpose [" + Lr_MXR.getPurpose() + "]";
					dumpLog(G_msg);
				}
				rs_mxr2.close();
			}
			rs_mxr.close();
		}
		rs_txr.close();
	}

	/**
	 * Sums tempjsh detail rows into one row per reference type, customer code, account and share
	 * code, totalling units and amounts.
	 */
	protected ResultSet C_Seltempjsh(Connection conn) throws Exception {
		String tempjsh = getTableName(conn, "tempjsh");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype,s_custcode,s_account,s_sharecode, ");
		knsql.append("       sum(s_unit) s_unit,sum(s_amt) s_amt ");
		knsql.append("  from " + tempjsh + " ");
		knsql.append(" group by s_reftype,s_custcode,s_account,s_sharecode  ");
		return knsql.executeQuery(conn);
	}

	/**
	 * ClearBuy SBSE Account to H
	 */
	public void clearBH(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {

		// Closes open buy-cover lots (G_PPBH) due on _duedate and reopens each under purpose "22".
		// Lr_MCSDo becomes the closed original and Lr_MCSD the new lot.
		MCSDContent Lr_MCSDo = new MCSDContent(); // MCSD
		Lr_MCSDo.init(getGlobal());
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "BD"; // BUY STOCK POST TYPE
		// Every lot cleared in this run shares one out reference: type "BD", the due date and a
		// single number generated below.
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;

		// Generated once, before the loop, so all lots get the same outno with outseqno 1 rather
		// than one number each.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Change Status of Buy Cover " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// The repost flag is saved here and written back after the loop; when it is zero at the
		// start it is neither saved nor restored.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, G_PPBH, _custacct, _custcode);
		// Each open buy-cover lot is handled fully (lot rows, both books, history) before the next
		// one is read.
		while (rs_mcsd.next()) {
			// Both objects load the same row: Lr_MCSDo is stamped as matured and updated, while
			// Lr_MCSD keeps the in-side figures and is inserted as the new lot.
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSDo.fetchResult(rs_mcsd);

			// Only the in-purpose differs from the original, so the new lot keeps the same
			// in-reference, units and amounts.
			Lr_MCSD.setInpurpose("22");

			// ---UPDATE MCSD of OLD record---
			Lr_MCSDo.setOuttype(tmp_reftype);
			Lr_MCSDo.setOutdate(tmp_refdate);
			Lr_MCSDo.setOutno(tmp_refno);
			Lr_MCSDo.setOutseqno(1);
			Lr_MCSDo.setOutpurpose(G_PPBH);
			// The cut order is looked up for a "C" entry with the out type and purpose just set,
			// so both setters must run before this line.
			Lr_MCSDo.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSDo.getOuttype(), Lr_MCSDo.getOutpurpose())));
			Lr_MCSDo.setOutrealdate(_duedate);
			// Setting matdate closes the lot: C_SelMCSD only returns rows with a null matdate.
			Lr_MCSDo.setMatdate(_duedate);
			// Out and matured figures copy the in figures one for one, so the lot is closed in
			// full with no partial remainder.
			Lr_MCSDo.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatoutduty(Lr_MCSD.getInduty());
			Lr_MCSDo.update(conn);

			G_msg = "Update MCSD [" + Lr_MCSDo.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSDo.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSDo.getOutno() + "] " + Lr_MCSDo.getInpurpose();
			dumpLog(G_msg);

			// The real in-date of the new lot is the due date, while its in-type, date and number
			// stay those of the original purchase.
			Lr_MCSD.setInrealdate(_duedate);
			Lr_MCSD.insert(conn);
			G_msg = "Insert MCSD [" + Lr_MCSD.getIntype() + "-"
					+ bformat.formatDate(Lr_MCSD.getIndate(), "yyyyMMdd") + "-"
					+ Lr_MCSD.getInno() + "]" + Lr_MCSD.getInpurpose();
			dumpLog(G_msg);

			// take the units off the on-hand book of the old purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// Reads the old purpose's book so the lot can be taken off it; with no row the four
			// values stay zero.
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), G_PPBH);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			// A null positive or negative unit resets all four values, so a partly null row is
			// treated as an empty book.
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			// Snapshot of the book before this lot changes it; HTULIB receives these before-values
			// with the movement.
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Moving-average cost leaves in proportion to units: with 1000 units costing 50000 and
			// a 300-unit lot, 300/1000 = 0.3000000000 and matcost = 15000. With 3 units and 90 the
			// ratio rounds to 0.3333333333 and matcost = 29.9999999970.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			// Units and average cost drop by the lot's share, while the FIFO cost drops by the
			// lot's own in-amount; in the example the book becomes 700 units and 35000.
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			// Written back under the old purpose; when the book row did not exist, the update
			// changes nothing and only the history records the movement.
			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), G_PPBH);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose "
							+ "[" + G_PPBH + "]";
			dumpLog(G_msg);
			// history of the old purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// Old-side history uses this run's out reference and flag "0", with the before-values
			// of the old book and the HTU price of the original purchase.
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, G_PPBH, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ G_PPBH + "]";
			dumpLog(G_msg);

			// add the units to the on-hand book of the new purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// The second book read uses the lot's new purpose, so units and cost arrive where the
			// new lot row now lives.
			rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose());
			// Here the null check sits inside the found branch, because the missing-row case below
			// sets its own before-values.
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
				if (tmp_positiveunit == null || tmp_negativeunit == null) {
					tmp_positiveunit = G_zero;
					tmp_negativeunit = G_zero;
					tmp_mavgamt = G_zero;
					tmp_fifoamt = G_zero;
				}
				bf_positiveunit = tmp_positiveunit;
				bf_negativeunit = tmp_negativeunit;
				bf_mavgamt = tmp_mavgamt;
				bf_fifoamt = tmp_fifoamt;

				// Arriving units add at the lot's in-amount for both cost measures, for example
				// 500 units and 20000 plus a 300-unit lot at 15750 give 800 units and 35750.
				tmp_positiveunit = tmp_positiveunit.add(Lr_MCSD.getInunit());
				tmp_mavgamt = tmp_mavgamt.add(Lr_MCSD.getInamt());
				tmp_fifoamt = tmp_fifoamt.add(Lr_MCSD.getInamt());

				Ex_UpdMCSM(conn, tmp_positiveunit, tmp_mavgamt, tmp_fifoamt,
						Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
						Lr_MCSD.getSharecode(), Lr_MCSD.getInpurpose());
				G_msg = "150:: Update MCSM Account ["
						+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSD.getSharecode() + "] Purpose ["
						+ Lr_MCSD.getInpurpose() + "]";
				dumpLog(G_msg);
			} else {
				// No book yet under the new purpose: before-values are zero and a book row is
				// created holding exactly this lot.
				bf_positiveunit = G_zero;
				bf_negativeunit = G_zero;
				bf_mavgamt = G_zero;
				bf_fifoamt = G_zero;
				Lr_MCSM.setCustacct(Lr_MCSD.getCustacct());
				Lr_MCSM.setCustcode(Lr_MCSD.getCustcode());
				Lr_MCSM.setAccount(Lr_MCSD.getAccount());
				Lr_MCSM.setSharecode(Lr_MCSD.getSharecode());
				Lr_MCSM.setPurpose(Lr_MCSD.getInpurpose());
				Lr_MCSM.setPositiveunit(Lr_MCSD.getInunit());
				Lr_MCSM.setNegativeunit(G_zero);
				Lr_MCSM.setMavgamt(Lr_MCSD.getInamt());
				Lr_MCSM.setFifoamt(Lr_MCSD.getInamt());
				// Lr_MCSM is reused across lots, but every column it inserts is set again just
				// above, so no value carries over from an earlier lot.
				Lr_MCSM.insert(conn);
				G_msg = "150:: Insert MCSM Account ["
						+ Lr_MCSM.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSM.getSharecode() + "] Purpose ["
						+ Lr_MCSM.getPurpose() + "]";
				dumpLog(G_msg);
			}
			rs_mcsm.close();

			// New-side history uses the lot's own in-reference and new purpose with flag "1", and
			// the same HTU price read for the old side.
			htulib.postscust_ht(conn, refconn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno(), Lr_MCSD.getInpurpose(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInamt(), htu_price, "1",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());

			G_msg = "150:: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose [22]";
			dumpLog(G_msg);
		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Writes back the repost value saved before the loop, so PS ends this method with the
			// same value it started with.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Change Status of Buy Cover " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * ClearBuy SBSE Account From SBL to H
	 */
	public void clearBHL(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {

		// Same flow as clearBH, but it selects lots under G_PPBHL and reopens them under purpose
		// "25". The out purpose written on the closed row is G_PPBHL.
		MCSDContent Lr_MCSDo = new MCSDContent(); // MCSD
		// Both objects are loaded from the same MCSD row inside the loop; Lr_MCSDo is closed out
		// and Lr_MCSD is inserted as the reopened lot.
		Lr_MCSDo.init(getGlobal());
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "BD";
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;

		// One out reference per run, shared by every buy-cover-loan lot closed below with outseqno
		// 1.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Change Status of Buy Cover " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// Saved here and written back after the loop only when it is non-zero at the start.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, G_PPBHL, _custacct, _custcode);
		// Only lots still open under G_PPBHL for this due date are returned; with repost on, they
		// are limited to the given customer.
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSDo.fetchResult(rs_mcsd);

			// The reopened lot differs from the original only in this purpose; the log lines below
			// name "25" to match.
			Lr_MCSD.setInpurpose("25");

			// ---UPDATE MCSD of OLD record---
			Lr_MCSDo.setOuttype(tmp_reftype);
			Lr_MCSDo.setOutdate(tmp_refdate);
			Lr_MCSDo.setOutno(tmp_refno);
			Lr_MCSDo.setOutseqno(1);
			Lr_MCSDo.setOutpurpose(G_PPBHL);
			// The cut order depends on the out type and out purpose just set on the closed row.
			Lr_MCSDo.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSDo.getOuttype(), Lr_MCSDo.getOutpurpose())));
			Lr_MCSDo.setOutrealdate(_duedate);
			// Matdate marks the original lot as closed so the next selection skips it.
			Lr_MCSDo.setMatdate(_duedate);
			Lr_MCSDo.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatoutduty(Lr_MCSD.getInduty());
			Lr_MCSDo.update(conn);

			G_msg = "Update MCSD [" + Lr_MCSDo.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSDo.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSDo.getOutno() + "] " + Lr_MCSDo.getInpurpose();
			dumpLog(G_msg);

			Lr_MCSD.setInrealdate(_duedate);
			Lr_MCSD.insert(conn);
			G_msg = "Insert MCSD [" + Lr_MCSD.getIntype() + "-"
					+ bformat.formatDate(Lr_MCSD.getIndate(), "yyyyMMdd") + "-"
					+ Lr_MCSD.getInno() + "]" + Lr_MCSD.getInpurpose();
			dumpLog(G_msg);

			// take the units off the on-hand book of the old purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), G_PPBHL);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			// A book with null unit columns is treated as empty, which makes matcost zero below.
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Same proportional cost release as clearBH: lot units over book units at scale 10,
			// half-up, times the book's average cost.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			// Written under G_PPBHL; the negative unit column is not part of this update.
			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), G_PPBHL);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose " 
							+ "[" + G_PPBHL + "]";
			dumpLog(G_msg);
			// history of the old purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// Old-side history for G_PPBHL uses this run's out reference and flag "0".
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, G_PPBHL, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ G_PPBHL + "]";
			dumpLog(G_msg);

			// add the units to the on-hand book of the new purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose());
			// Adds the lot to the "25" book when it exists; otherwise a new book row holding just
			// this lot is inserted below.
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
				if (tmp_positiveunit == null || tmp_negativeunit == null) {
					tmp_positiveunit = G_zero;
					tmp_negativeunit = G_zero;
					tmp_mavgamt = G_zero;
					tmp_fifoamt = G_zero;
				}
				bf_positiveunit = tmp_positiveunit;
				bf_negativeunit = tmp_negativeunit;
				bf_mavgamt = tmp_mavgamt;
				bf_fifoamt = tmp_fifoamt;

				tmp_positiveunit = tmp_positiveunit.add(Lr_MCSD.getInunit());
				tmp_mavgamt = tmp_mavgamt.add(Lr_MCSD.getInamt());
				tmp_fifoamt = tmp_fifoamt.add(Lr_MCSD.getInamt());

				Ex_UpdMCSM(conn, tmp_positiveunit, tmp_mavgamt, tmp_fifoamt,
						Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
						Lr_MCSD.getSharecode(), Lr_MCSD.getInpurpose());
				G_msg = "150:: Update MCSM Account ["
						+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSD.getSharecode() + "] Purpose ["
						+ Lr_MCSD.getInpurpose() + "]";
				dumpLog(G_msg);
			} else {
				bf_positiveunit = G_zero;
				bf_negativeunit = G_zero;
				bf_mavgamt = G_zero;
				bf_fifoamt = G_zero;
				Lr_MCSM.setCustacct(Lr_MCSD.getCustacct());
				Lr_MCSM.setCustcode(Lr_MCSD.getCustcode());
				Lr_MCSM.setAccount(Lr_MCSD.getAccount());
				Lr_MCSM.setSharecode(Lr_MCSD.getSharecode());
				Lr_MCSM.setPurpose(Lr_MCSD.getInpurpose());
				Lr_MCSM.setPositiveunit(Lr_MCSD.getInunit());
				Lr_MCSM.setNegativeunit(G_zero);
				Lr_MCSM.setMavgamt(Lr_MCSD.getInamt());
				Lr_MCSM.setFifoamt(Lr_MCSD.getInamt());
				Lr_MCSM.insert(conn);
				G_msg = "150:: Insert MCSM Account ["
						+ Lr_MCSM.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSM.getSharecode() + "] Purpose ["
						+ Lr_MCSM.getPurpose() + "]";
				dumpLog(G_msg);
			}
			rs_mcsm.close();

			// New-side history for purpose "25" uses the lot's own in-reference and flag "1", with
			// the before-values of the "25" book.
			htulib.postscust_ht(conn, refconn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno(), Lr_MCSD.getInpurpose(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInamt(), htu_price, "1",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());

			G_msg = "150:: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose [25]";
			dumpLog(G_msg);
		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Leaves PS.KN_REPOST as it was when the method started.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Change Status of Buy Cover " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * Change status of buy stock to the new purpose
	 */
	public void clearBU(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {

		// Closes open buy lots (G_PPBUY) and reopens them under "02", or "47" when the purchase
		// reference is flagged "M". The units also move across the four MX tables before the lot
		// rows and books are written.
		MCSDContent Lr_MCSDo = new MCSDContent(); // MCSD
		Lr_MCSDo.init(getGlobal());
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "BD";
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;
		// Keeps the last flag read; it is only tested right after being read from HTR.
		String L_refgrpflag = "";

		// A single out reference, generated once, is shared by every buy lot closed in this run.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Change Status of Buy Stock " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// The saved repost value is written back after the loop only when it is non-zero at the
		// start.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, G_PPBUY, _custacct, _custcode);
		// Each lot is fully posted (MX tables, lot rows, both books, history) before the next one
		// is read.
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSDo.fetchResult(rs_mcsd);

			// Default new purpose; the HTR check below can replace it before anything is written.
			Lr_MCSD.setInpurpose("02");
			// group flag "M" moves the record to purpose 47
			ResultSet rs_htr = C_SelHTR(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// The group flag comes from the HTR row of the lot's own in-reference; with no HTR row
			// the purpose stays "02".
			if (rs_htr != null && rs_htr.next()) {
				L_refgrpflag = rs_htr.getString("s_refgrpflag");
				// Flag "M" sends the lot to purpose "47" and also records it in tempjsh, with the
				// lot's incost as the amount.
				if (fsutil.eq(L_refgrpflag, "M")) {
					Lr_MCSD.setInpurpose("47");
					Ex_InsTempjsh(conn, Lr_MCSD.getIntype(), Lr_MCSD.getSharecode(),
							Lr_MCSD.getInunit(), Lr_MCSD.getIncost(),
							Lr_MCSD.getCustcode(), Lr_MCSD.getAccount());
				}
			}
			// The four MX passes after this close take the old purpose from Lr_MCSDo, which the
			// overrides above never touch, and the new purpose from Lr_MCSD.
			rs_htr.close();

			// ---POST ENTRY----
			// MXD
			sbsp150_1_post_mxd(conn, _duedate, Lr_MCSD.getAccount(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), Lr_MCSDo.getInpurpose(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInpurpose());
			// MXM
			sbsp150_1_post_mxm(conn, _duedate, Lr_MCSD.getAccount(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), Lr_MCSDo.getInpurpose(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInpurpose());
			// MXO
			sbsp150_1_post_mxo(conn, _duedate, Lr_MCSD.getAccount(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), Lr_MCSDo.getInpurpose(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInpurpose());
			// MXR
			sbsp150_1_post_mxr(conn, _duedate, Lr_MCSD.getAccount(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), Lr_MCSDo.getInpurpose(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInpurpose());

			// ---UPDATE MCSD of OLD record---
			Lr_MCSDo.setOuttype(tmp_reftype);
			// All out fields share the run's reference; outseqno 1 marks each lot as closed by a
			// single out entry.
			Lr_MCSDo.setOutdate(tmp_refdate);
			Lr_MCSDo.setOutno(tmp_refno);
			Lr_MCSDo.setOutseqno(1);
			// The out purpose is G_PPBUY, the purpose used to select the lot, not the new purpose
			// of the reopened lot.
			Lr_MCSDo.setOutpurpose(G_PPBUY);
			Lr_MCSDo.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSDo.getOuttype(), Lr_MCSDo.getOutpurpose())));
			Lr_MCSDo.setOutrealdate(_duedate);
			// The matdate stamp takes the lot out of later C_SelMCSD results.
			Lr_MCSDo.setMatdate(_duedate);
			Lr_MCSDo.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSDo.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSDo.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSDo.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSDo.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSDo.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSDo.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSDo.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSDo.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSDo.setMatoutduty(Lr_MCSD.getInduty());

			G_msg = "Update MCSD [" + Lr_MCSDo.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSDo.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSDo.getOutno() + "] " + Lr_MCSDo.getInpurpose();
			dumpLog(G_msg);

			// Here the log line comes before the update, so a failure in the update still leaves
			// the "Update MCSD" message in the log.
			Lr_MCSDo.update(conn);

			Lr_MCSD.setInrealdate(_duedate);
			// The inserted lot keeps the original in-reference with the new purpose and the due
			// date as its real in-date.
			Lr_MCSD.insert(conn);
			G_msg = "Insert MCSD [" + Lr_MCSD.getIntype() + "-"
					+ bformat.formatDate(Lr_MCSD.getIndate(), "yyyyMMdd") + "-"
					+ Lr_MCSD.getInno() + "] " + Lr_MCSD.getInpurpose();
			dumpLog(G_msg);

			// take the units off the on-hand book of the old purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// The old G_PPBUY book loses the lot; this read finds its current units and costs.
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), G_PPBUY);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			// Nulls in either unit column reset the whole book to zero before the cost release is
			// computed.
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Proportional release: 200 of 800 units against an average cost of 40000 gives
			// 0.2500000000 and matcost 10000; with an empty book matcost is zero.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			// FIFO cost falls by the lot's full in-amount, while average cost falls only by the
			// proportional matcost.
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), G_PPBUY);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose " 
							+ "[" + G_PPBUY + "]";
			dumpLog(G_msg);
			// history of the old purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// History of the G_PPBUY side uses this run's reference, flag "0" and the
			// before-values of that book.
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, G_PPBUY, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ G_PPBUY + "]";
			dumpLog(G_msg);

			// add the units to the on-hand book of the new purpose
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInpurpose());
			// The new book is keyed by the lot's new purpose, "02" or "47", as decided by the HTR
			// check.
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
				if (tmp_positiveunit == null || tmp_negativeunit == null) {
					tmp_positiveunit = G_zero;
					tmp_negativeunit = G_zero;
					tmp_mavgamt = G_zero;
					tmp_fifoamt = G_zero;
				}
				bf_positiveunit = tmp_positiveunit;
				bf_negativeunit = tmp_negativeunit;
				bf_mavgamt = tmp_mavgamt;
				bf_fifoamt = tmp_fifoamt;
				// Arriving units raise average and FIFO cost by the same in-amount.
				tmp_positiveunit = tmp_positiveunit.add(Lr_MCSD.getInunit());
				tmp_mavgamt = tmp_mavgamt.add(Lr_MCSD.getInamt());
				tmp_fifoamt = tmp_fifoamt.add(Lr_MCSD.getInamt());

				Ex_UpdMCSM(conn, tmp_positiveunit, tmp_mavgamt, tmp_fifoamt,
						Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
						Lr_MCSD.getSharecode(), Lr_MCSD.getInpurpose());
				G_msg = "150:: Update MCSM Account ["
						+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSD.getSharecode() + "] Purpose ["
						+ Lr_MCSD.getInpurpose() + "]";
				dumpLog(G_msg);
			} else {
				bf_positiveunit = G_zero;
				bf_negativeunit = G_zero;
				bf_mavgamt = G_zero;
				bf_fifoamt = G_zero;
				// First lot under this purpose for the customer and share: the new book starts
				// with this lot's units and amount and no negative units.
				Lr_MCSM.setCustacct(Lr_MCSD.getCustacct());
				Lr_MCSM.setCustcode(Lr_MCSD.getCustcode());
				Lr_MCSM.setAccount(Lr_MCSD.getAccount());
				Lr_MCSM.setSharecode(Lr_MCSD.getSharecode());
				Lr_MCSM.setPurpose(Lr_MCSD.getInpurpose());
				Lr_MCSM.setPositiveunit(Lr_MCSD.getInunit());
				Lr_MCSM.setNegativeunit(G_zero);
				Lr_MCSM.setMavgamt(Lr_MCSD.getInamt());
				Lr_MCSM.setFifoamt(Lr_MCSD.getInamt());
				Lr_MCSM.insert(conn);
				G_msg = "150:: Insert MCSM Account ["
						+ Lr_MCSM.getAccount() + "] " + "Sharecode ["
						+ Lr_MCSM.getSharecode() + "] Purpose ["
						+ Lr_MCSM.getPurpose() + "]";
				dumpLog(G_msg);
			}
			rs_mcsm.close();

			// New-side history keyed by the lot's own in-reference and new purpose with flag "1".
			htulib.postscust_ht(conn, refconn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno(), Lr_MCSD.getInpurpose(),
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
					Lr_MCSD.getInunit(), Lr_MCSD.getInamt(), htu_price, "1",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());

			// The log text names purpose "02" even when the HTR flag moved the lot to "47".
			G_msg = "150:: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose [02]";
			dumpLog(G_msg);
		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Restores the repost value saved before the loop.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Change Status of Buy Stock " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * Clear Sale All Sector
	 */
	public void clearSE(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {
		// Closes open sell lots under purpose "43" in place: the lot row itself is matured and
		// taken off its book, and no lot is reopened under another purpose.
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "SD"; // SELL STOCK POST TYPE
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;
		// Group flag of the current lot's purchase reference, read from HTR inside the loop.
		String L_refgrpflag = "";

		// Generated once, so every sell lot closed in this run shares type "SD", the due date and
		// this number.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Clear Sell Stock " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// Prepare Parameter
		String _PPSell = "43"; // Purpose Sell
		// The sell purpose is fixed at "43" in this method rather than read from TCC2 like the buy
		// purposes.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, _PPSell, _custacct, _custcode);
		// Each open sell lot due on the date is closed and taken off the "43" book before the next
		// is read.
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);

			// group flag "P" or "L" is recorded in tempjsh
			ResultSet rs_htr = C_SelHTR(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			if (rs_htr != null && rs_htr.next()) {
				L_refgrpflag = rs_htr.getString("s_refgrpflag");
				// Flags "P" and "L" put the lot into tempjsh; any other flag, or no HTR row, skips
				// it.
				if (butil.isInset(L_refgrpflag, "P,L")) {
					Ex_InsTempjsh(conn, Lr_MCSD.getIntype(), Lr_MCSD.getSharecode(),
							Lr_MCSD.getInunit(), Lr_MCSD.getIncost(),
							Lr_MCSD.getCustcode(), Lr_MCSD.getAccount());
				}
			}
			rs_htr.close();

			// ---UPDATE MCSD---
			Lr_MCSD.setOuttype(tmp_reftype);
			// The out fields are written onto the same object that holds the in fields, so the in
			// figures read below are still the original values.
			Lr_MCSD.setOutdate(tmp_refdate);
			Lr_MCSD.setOutno(tmp_refno);
			Lr_MCSD.setOutseqno(1);
			Lr_MCSD.setOutpurpose(_PPSell);
			Lr_MCSD.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSD.getOuttype(), Lr_MCSD.getOutpurpose())));
			Lr_MCSD.setOutrealdate(_duedate);
			// Matdate marks the sell lot as matured, which removes it from future C_SelMCSD
			// results.
			Lr_MCSD.setMatdate(_duedate);
			Lr_MCSD.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSD.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSD.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSD.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatoutduty(Lr_MCSD.getInduty());
			// One update per lot; no second row is inserted, unlike the buy variants.
			Lr_MCSD.update(conn);
			G_msg = "Update MCSD [" + Lr_MCSD.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSD.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSD.getOutno() + "]";
			dumpLog(G_msg);

			// take the units off the on-hand book
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// Current "43" book for the customer and share; a missing row leaves all four values
			// at zero.
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), _PPSell);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			// Null units reset the whole book, so matcost becomes zero and the subtraction starts
			// from zero.
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Worked case: a book of 400 units costing 8000 and a 100-unit lot give 0.2500000000
			// and matcost 2000, leaving 300 units and 6000.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			// Written back under "43"; negative units stay as stored.
			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), _PPSell);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose " 
							+ "[" + _PPSell + "]";
			dumpLog(G_msg);
			// history of the cleared purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// Only old-side history ("0") is posted, since the sold units do not reappear under
			// any other purpose.
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, _PPSell, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ _PPSell + "]";
			dumpLog(G_msg);
		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Writes back the repost value that was in PS before the loop.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Clear Sell Stock " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * Clear Short Sell All Sector
	 */
	public void clearSH(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {
		// Closes open short-sell lots under purpose "41" in place, takes them off the "41" book
		// and posts old-side history, with no tempjsh or MX step.
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "SD"; // SELL STOCK POST TYPE
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;

		// One out reference shared by all short-sell lots closed in this run.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Clear Short Sell SBL " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// Prepare Parameter
		String _PPSH = "41"; // Purpose Short Sell
		// The purpose "41" is fixed here; only a non-zero repost value is saved and restored.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, _PPSH, _custacct, _custcode);
		// Every unmatured "41" lot due on the date, limited to the given customer only when repost
		// is on.
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			// ---UPDATE MCSD---
			Lr_MCSD.setOuttype(tmp_reftype);
			Lr_MCSD.setOutdate(tmp_refdate);
			Lr_MCSD.setOutno(tmp_refno);
			Lr_MCSD.setOutseqno(1);
			Lr_MCSD.setOutpurpose(_PPSH);
			Lr_MCSD.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSD.getOuttype(), Lr_MCSD.getOutpurpose())));
			Lr_MCSD.setOutrealdate(_duedate);
			// Matdate is set to the due date so this lot is not selected again.
			Lr_MCSD.setMatdate(_duedate);
			Lr_MCSD.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSD.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSD.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSD.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatoutduty(Lr_MCSD.getInduty());
			// The lot row is updated in place with its full in figures copied to the out and
			// matured figures.
			Lr_MCSD.update(conn);

			G_msg = "Update MCSD [" + Lr_MCSD.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSD.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSD.getOutno() + "]";
			dumpLog(G_msg);

			// take the units off the on-hand book
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// Reads the "41" book; a missing or null row makes all four before-values zero.
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), _PPSH);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Release cost in proportion to units, for example 50 of 200 units on an average cost
			// of 1000 gives 0.2500000000 and 250.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), _PPSH);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose " 
							+ "[" + _PPSH + "]";
			dumpLog(G_msg);
			// history of the cleared purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// Old-side history for "41" with this run's reference and flag "0".
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, _PPSH, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ _PPSH + "]";
			dumpLog(G_msg);

		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Restores the repost value saved before the loop.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Clear Short Sell SBL " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * Clear ShortSell SBSE Account From SBL
	 */
	public void clearSHL(Connection conn, Connection refconn, Date _duedate,
			String _custacct, String _custcode) throws Exception {
		// Same in-place close as clearSH, applied to lots under purpose "39" and its book.
		MCSDContent Lr_MCSD = new MCSDContent(); // MCSD
		Lr_MCSD.init(getGlobal());

		// --- ON-HAND BOOK
		BigDecimal tmp_positiveunit = G_zero;
		BigDecimal tmp_negativeunit = G_zero;
		BigDecimal tmp_mavgamt = G_zero;
		BigDecimal tmp_fifoamt = G_zero;

		// --- MCSD
		BigDecimal bf_positiveunit = G_zero;
		BigDecimal bf_negativeunit = G_zero;
		BigDecimal bf_mavgamt = G_zero;
		BigDecimal bf_fifoamt = G_zero;
		BigDecimal _matcost = G_zero;
		BigDecimal htu_price = G_zero;

		// --- NEW BOOK
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// Local variable
		String tmp_reftype = "SD"; // SELL STOCK POST TYPE
		Date tmp_refdate = _duedate;
		String tmp_refno = "";
		int buff_KN_REPOST = 0;
		boolean isrepost = false;

		// One out reference for the whole run, shared by every "39" lot with outseqno 1.
		tmp_refno = grefer.generateRefNo("#####", tmp_reftype,
				bformat.formatDate(_duedate, "yyyyMMdd"));

		G_msg = "Start Clear Short Sell SBL "
				+ BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);

		// Prepare Parameter
		String _PPSHL = "39"; // Purpose Short Sell SBL
		// The purpose "39" is fixed here; a non-zero repost value is kept and written back at the
		// end.
		if (PS.KN_REPOST != 0) {
			buff_KN_REPOST = PS.KN_REPOST;
			G_msg = "KN_REPOST : " + PS.KN_REPOST;
			dumpLog(G_msg);
			isrepost = true;
		}

		// Select from MCSD -------------------------
		ResultSet rs_mcsd = C_SelMCSD(conn, _duedate, _PPSHL, _custacct, _custcode);
		// Each unmatured "39" lot due on the date is closed and taken off its book in turn.
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			// ---UPDATE MCSD---
			Lr_MCSD.setOuttype(tmp_reftype);
			Lr_MCSD.setOutdate(tmp_refdate);
			Lr_MCSD.setOutno(tmp_refno);
			Lr_MCSD.setOutseqno(1);
			Lr_MCSD.setOutpurpose(_PPSHL);
			Lr_MCSD.setOutcut(String.valueOf(
					slib.getCutOrder(conn, "C", Lr_MCSD.getOuttype(), Lr_MCSD.getOutpurpose())));
			Lr_MCSD.setOutrealdate(_duedate);
			Lr_MCSD.setMatdate(_duedate);
			Lr_MCSD.setOutunit(Lr_MCSD.getInunit());
			Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSD.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatoutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setOutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getInamtmake());
			Lr_MCSD.setOutcost(Lr_MCSD.getIncost());
			Lr_MCSD.setMatcost(Lr_MCSD.getIncost());
			Lr_MCSD.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatoutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatoutduty(Lr_MCSD.getInduty());
			// In-place update: out and matured figures equal the in figures, and matdate closes
			// the lot.
			Lr_MCSD.update(conn);

			G_msg = "Update MCSD [" + Lr_MCSD.getOuttype() + "-"
					+ bformat.formatDate(Lr_MCSD.getOutdate(), "yyyyMMdd") + "-" 
					+ Lr_MCSD.getOutno() + "]";
			dumpLog(G_msg);

			// take the units off the on-hand book
			// check latest unit.
			tmp_positiveunit = G_zero;
			tmp_negativeunit = G_zero;
			tmp_mavgamt = G_zero;
			tmp_fifoamt = G_zero;
			// Book read for "39"; the before-values taken from it go into the history call below.
			ResultSet rs_mcsm = C_SelMCSM(conn, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), _PPSHL);
			if (rs_mcsm != null && rs_mcsm.next()) {
				tmp_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
				tmp_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
				tmp_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
				tmp_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
			}
			rs_mcsm.close();
			if (tmp_positiveunit == null || tmp_negativeunit == null) {
				tmp_positiveunit = G_zero;
				tmp_negativeunit = G_zero;
				tmp_mavgamt = G_zero;
				tmp_fifoamt = G_zero;
			}
			bf_positiveunit = tmp_positiveunit;
			bf_negativeunit = tmp_negativeunit;
			bf_mavgamt = tmp_mavgamt;
			bf_fifoamt = tmp_fifoamt;

			// Proportional cost release at scale 10, half-up; an empty or non-positive book
			// releases nothing.
			if (fsutil.gt(tmp_positiveunit, G_zero)) {
				_matcost = tmp_mavgamt.multiply(
						(Lr_MCSD.getInunit().divide(tmp_positiveunit, 10, RoundingMode.HALF_UP)));
			} else {
				_matcost = G_zero;
			}
			// Units and average cost fall by the lot's share; FIFO cost falls by the lot's
			// in-amount.
			tmp_positiveunit = tmp_positiveunit.subtract(Lr_MCSD.getInunit());
			tmp_mavgamt = tmp_mavgamt.subtract(_matcost);
			tmp_fifoamt = tmp_fifoamt.subtract(Lr_MCSD.getInamt());

			Ex_UpdMCSM(conn, tmp_positiveunit,
					tmp_mavgamt, tmp_fifoamt,
					Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(),
					Lr_MCSD.getSharecode(), _PPSHL);
			G_msg = "150: Update MCSM Account ["
					+ Lr_MCSD.getAccount() + "] " + "Sharecode ["
					+ Lr_MCSD.getSharecode() + "] " + "Purpose " 
							+ "[" + _PPSHL + "]";
			dumpLog(G_msg);
			// history of the cleared purpose
			htu_price = C_SelHTU(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),
					Lr_MCSD.getInno());
			// Old-side history for "39" uses this run's reference and flag "0".
			htulib.postscust_ht(conn, refconn, tmp_reftype, tmp_refdate,
					tmp_refno, _PPSHL, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
					Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(),
					Lr_MCSD.getInamt(), htu_price, "0",
					bf_positiveunit, bf_negativeunit, bf_mavgamt,
					bf_fifoamt, Lr_MCSD.getDuedate());
			G_msg = "150: Insert HTU Account ["
					+ Lr_MCSD.getAccount() + "] Sharecode ["
					+ Lr_MCSD.getSharecode() + "] Purpose ["
					+ _PPSHL + "]";
			dumpLog(G_msg);

		}
		rs_mcsd.close();
		// Recovery KN_REPOST
		if (isrepost) {
			// Writes back the saved repost value when one was saved.
			PS.KN_REPOST = buff_KN_REPOST;
		}
		G_msg = "Finished Clear Short Sell SBL " + BeanUtility.getCurrentTimestamp() + "...";
		dumpLog(G_msg);
	}

	/**
	 * Adds this class and its revision tag to the version text built by the parent classes.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion()
				+ SBSP150S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * initialize ContentBean and Library relative to PS
	 * 
	 * @throws Exception
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS is assigned first because the library setup and prepareTCC2 below read it, and the
		// clear methods later read PS.KN_REPOST through C_SelMCSD.
		PS = _ps;
		// Replaces the field-initialised library with one built on the current global bean.
		slib = new StockLibrary(getGlobal());
		htulib = new HTULIB(getGlobal());
		// The history library is bound to this unit and given its user and branch before its own
		// initial runs with the same PS.
		htulib.obtain(this);
		htulib.setUserid(getUserid());
		htulib.setUserbranch(getUserbranch());
		htulib.initial(conn, PS);
		// Runs last so the configured buy purposes are read for PS.KNDATE; until then the field
		// defaults apply.
		prepareTCC2(conn);
	}
}
