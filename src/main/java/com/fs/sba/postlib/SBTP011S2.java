/*
 * Posts one customer stock transaction (a JTRContent) into a table of open and matched lots and
 * into a per-purpose position summary. It uses mcsd and mcsm when PS.POSTCS is 1 and mcpd2 and
 * mcpm2 when it is 2. mainpostcuststock seeds the shared Gr_TRSTATUS with the transaction's units
 * and money, then uses them up in stages: direct matches named by jtm rows, then oldest-first or
 * newest-first matching against open lots on the opposite side, then one appended open lot for
 * whatever units remain. Each matched lot is rewritten as a matched row, and any unused part of it
 * is reinserted as a new open row with the next sequence number. sbtp011_2_post_mcsm adjusts the
 * position at every step and returns the matched cost. initial must run first, because it creates
 * Gr_TRSTATUS and the HTULIB and JMILIB helpers the posting relies on.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CTRSTATUS;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JTMContent;
import com.fs.dev.smart.db.JTRContent;
import com.fs.dev.smart.db.MCPD2Content;
import com.fs.dev.smart.db.MCPM2Content;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP011S2 extends SBAPostUnit {

	/**
	 * Replaced in initial by an instance built with the global bean. It supplies the cut order and
	 * match sets read by sbtp011_2_init_trstatus.
	 */
	private StockLibrary stlib      = new StockLibrary();
	/**
	 * Also rebuilt in initial; it is used only to read the customer type in
	 * sbtp011_2_check_oextend_case.
	 */
	private CustomerLibrary custlib = new CustomerLibrary();
	/**
	 * Running state of the transaction being posted: what is still unmatched (units, amounts,
	 * cost, charges, paid amount), the next sequence number and the match rules. It is null until
	 * initial runs and is reset by each sbtp011_2_init_trstatus. Every matching step subtracts the
	 * share it consumed.
	 */
	private CTRSTATUS      Gr_TRSTATUS;

	/**
	 * Created in initial. mainpostcuststock passes it the before-posting position and the
	 * transaction figures through posttcust_ht.
	 */
	private HTULIB HTULIB           = null;
	/**
	 * Created in initial. Its interest calculations are applied to each matched lot unless the
	 * account type is in PS.CBMARGIN_ACCTYPE.
	 */
	private JMILIB JMILIB           = null;

	/**
	 * One-entry cache for sbtp011_2_get_fifosharecode: the share code and date of the last tstd
	 * lookup and the FIFOFLAG value it found, which is null when there was no row. A repeat lookup
	 * for the same share and date skips the query.
	 */
	private String G_sharecode    = null;
	private Date   G_effdate      = null;
	private String G_colval       = null;

	/**
	 * Holds "1" or "0" after prepareTCC2. "1" makes an outgoing posting also append an open in-lot
	 * for the companion JTR43 record.
	 */
	private String G_KeepSEBefDue = null;

	/**
	 * Scratch text for the log lines written before each abort() call.
	 */
	private String G_msg          = "";

	/**
	 * One shared zero used for defaults, comparisons and emptied fields. BigDecimal is immutable,
	 * so a single instance can serve every field.
	 */
	private BigDecimal G_zero     = BigDecimal.ZERO;
	/**
	 * Divisor that turns percentage rates such as margin_rate into fractions.
	 */
	private BigDecimal G_HUNDRED  = ONE_HUNDRED;

	/**
	 * Delegates with a null global bean. initial and every record init read getGlobal(), so they
	 * use whatever bean is set afterwards.
	 */
	public SBTP011S2() {

		this(null);

	} // SBTP011S2-1

	/**
	 * Registers the unit under its class name with the parent and stores the given global bean.
	 */
	public SBTP011S2(GlobalBean global) {

		super("SBTP011S2");
		setGlobalBean(global);

	} // SBTP011S2-2

	/**
	 * Finds the open lot that a jtm row names directly. Flag "1" looks for an open out-lot (no in
	 * side yet, out purpose 02) with the given out type, date and number. Any other flag looks for
	 * an open in-lot with in purpose 02. The callers read only the first row returned.
	 */
	private ResultSet C_DMatchStock(Connection conn, String _custacct,
	    String _custcode, String _sharecode, String _type, Date _date,
	    String _no, String _flag) throws Exception {

		/* ---------------------------------------------------------------- */
		/*  _flag:                                                          */
		/* 1=In case of pivot line is In-Direct                             */
		/* 2=In case of pivot line is Out-Direct                            */
		/* ---------------------------------------------------------------- */

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		if (fsutil.eq(_flag, "1")) {
			knsql.append("   and s_intype is null ");
			knsql.append("   and s_outpurpose = '02' ");
			knsql.append("   and s_outtype    = ?s_type ");
			knsql.append("   and s_outdate    = ?s_date ");
			knsql.append("   and s_outno      = ?s_no ");
		} else {
			knsql.append("   and s_outtype is null ");
			knsql.append("   and s_inpurpose  = '02' ");
			knsql.append("   and s_intype     = ?s_type ");
			knsql.append("   and s_indate     = ?s_date ");
			knsql.append("   and s_inno       = ?s_no ");
		}

		// All three placeholders appear in both branches, so binding them once here covers either
		// query.
		knsql.setParameter("s_type", _type);
		knsql.setParameter("s_date", _date);
		knsql.setParameter("s_no", _no);

		return knsql.executeQuery(conn);

	} // C_DMatchStock

	/**
	 * Open out-lots with out purpose 02 and no in side, oldest out date first. Within a date the
	 * higher cut order comes first, then the lower number. This is the incoming selection for
	 * match mode "1".
	 */
	private ResultSet C_MATCHSTOCK1(Connection conn, String _custacct,
	    String _custcode, String _sharecode) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_indate is null ");
		knsql.append("   and s_outpurpose = '02' ");
		knsql.append(" order by s_outdate, s_outcut desc, s_outno ");

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK1

	/**
	 * Open in-lots of the transaction's own purpose, ordered by in date ascending. It is used for
	 * an outgoing transaction with mode "1" when PS.DateMatchFlag is "0".
	 */
	private ResultSet C_MATCHSTOCK2(Connection conn, String _custacct,
	    String _custcode, String _sharecode, String _purpose) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_outdate is null ");
		knsql.append("   and s_inpurpose = ?s_inpurpose ");
		knsql.append(" order by s_indate, s_incut desc, s_inno ");

		knsql.setParameter("s_inpurpose", _purpose);

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK2

	/**
	 * Selects the same lots as C_MATCHSTOCK2 but orders them by due date; it is chosen when
	 * PS.DateMatchFlag is "1".
	 */
	private ResultSet C_MATCHSTOCK3(Connection conn, String _custacct,
	    String _custcode, String _sharecode, String _purpose) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_outdate is null ");
		knsql.append("   and s_inpurpose = ?s_inpurpose ");
		knsql.append(" order by s_duedate, s_incut desc, s_inno ");

		knsql.setParameter("s_inpurpose", _purpose);

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK3

	/**
	 * Mirror of C_MATCHSTOCK1 with every sort key descending, so the newest open out-lot is
	 * matched first under mode "2".
	 */
	private ResultSet C_MATCHSTOCK4(Connection conn, String _custacct,
	    String _custcode, String _sharecode) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_indate is null ");
		knsql.append("   and s_outpurpose = '02' ");
		knsql.append(" order by s_outdate desc, s_outcut desc, s_outno desc ");

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK4

	/**
	 * Newest-first open in-lots by in date for mode "2". Unlike C_MATCHSTOCK2, the in purpose is
	 * fixed at 02 rather than taken from the transaction.
	 */
	private ResultSet C_MATCHSTOCK5(Connection conn, String _custacct,
	    String _custcode, String _sharecode) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_outdate is null ");
		knsql.append("   and s_inpurpose = '02' ");
		knsql.append(" order by s_indate desc, s_incut desc, s_inno desc ");

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK5

	/**
	 * Newest-first counterpart of C_MATCHSTOCK5 ordered by due date, chosen when PS.DateMatchFlag
	 * is "1".
	 */
	private ResultSet C_MATCHSTOCK6(Connection conn, String _custacct,
	    String _custcode, String _sharecode) throws Exception {

		KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);

		knsql.append("   and s_outdate is null ");
		knsql.append("   and s_inpurpose = '02' ");
		knsql.append(" order by s_duedate desc, s_incut desc, s_inno desc ");

		return knsql.executeQuery(conn);

	} // C_MATCHSTOCK6

	/**
	 * Lists the jtm match rows recorded against one transaction reference in s_seqno order. Rows
	 * with no units to match are left out.
	 */
	private ResultSet C_SelJTM1(Connection conn, String _reftype,
	    Date _refdate, String _refno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtm ");
		knsql.append(" where s_reftype = ?s_reftype ");
		knsql.append("   and s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_matunit > 0 ");
		knsql.append(" order by s_seqno ");
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);

		return knsql.executeQuery(conn);

	} // C_SelJTM1

	/**
	 * Full position row for one account, customer, share and purpose. The table follows PS.POSTCS
	 * as in SelectStr, and sbtp011_2_post_mcsm reads at most the first row.
	 */
	private ResultSet C_SelMCSM1(Connection conn, String _custacct,
	    String _custcode, String _sharecode, String _purpose) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from ");
		if (PS.POSTCS == 1) {
			knsql.append(" mcsm ");
		} else {
			knsql.append(" mcpm2 ");
		} // if
		knsql.append(" where s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_purpose", _purpose);

		return knsql.executeQuery(conn);

	} // C_SelMCSM1

	/**
	 * Reads only the four position figures that mainpostcuststock hands to HTULIB as the
	 * before-posting snapshot.
	 */
	private ResultSet C_SelMCSM2(Connection conn, String _custacct,
	    String _custcode, String _sharecode, String _purpose) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_positiveunit,s_negativeunit,s_mavgamt,s_fifoamt ");
		knsql.append("  from ");
		if (PS.POSTCS == 1) {
			knsql.append(" mcsm ");
		} else {
			knsql.append(" mcpm2 ");
		} // if

		knsql.append(" where s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_purpose", _purpose);

		return knsql.executeQuery(conn);

	} // C_SelMCSM2

	/**
	 * Values of one tstd column for a share that took effect on or before the given date, latest
	 * first. The first row is therefore the setting in force on that date.
	 */
	private ResultSet C_SelTSTD1(Connection conn, Date _pdate, String _colname,
	    String _sharecode) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_colval, s_effdate ");
		knsql.append("  from tstd ");
		knsql.append(" where s_effdate  <= ?s_effdate ");
		knsql.append("   and s_colname   = ?s_colname ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append(" order by s_effdate desc ");

		knsql.setParameter("s_effdate", _pdate);
		knsql.setParameter("s_colname", _colname);
		knsql.setParameter("s_sharecode", _sharecode);

		return knsql.executeQuery(conn);

	} // C_SelTSTD1

	/**
	 * Inserts a lot row into the table chosen by PS.POSTCS. For 1 it inserts the record itself;
	 * for 2 it inserts a copy made by retain into an MCPD2Content. Any other POSTCS value inserts
	 * nothing.
	 */
	private void Ex_InsMCSD1(Connection conn, MCSDContent Lr_MCSD)
	    throws Exception {

		if (PS.POSTCS == 1) {

			Lr_MCSD.insert(conn);

		} else if (PS.POSTCS == 2) {
			MCPD2Content mcpd2_rec = new MCPD2Content();

			mcpd2_rec.init(getGlobal());
			mcpd2_rec.retain(Lr_MCSD);
			mcpd2_rec.insert(conn);
		}

	} // Ex_InsMCSD1

	/**
	 * Position counterpart of Ex_InsMCSD1. It inserts into mcsm for POSTCS 1, inserts a retained
	 * MCPM2Content copy for 2, and inserts nothing otherwise.
	 */
	private void Ex_InsMCSM1(Connection conn, MCSMContent Lr_MCSM)
	    throws Exception {

		if (PS.POSTCS == 1) {

			Lr_MCSM.insert(conn);

		} else if (PS.POSTCS == 2) {
			MCPM2Content mcpm2_rec = new MCPM2Content();

			mcpm2_rec.init(getGlobal());
			mcpm2_rec.retain(Lr_MCSM);
			mcpm2_rec.insert(conn);
		}

	} // Ex_InsMCSM1

	/**
	 * Replaces an open lot with its matched version by deleting the open row and inserting the
	 * given record. The delete keys on the pivot side that Lr_MCSD still carries from the fetched
	 * row, always including the sequence number. The inserted record has s_matdate set by the
	 * caller, so it no longer satisfies the open-lot selects.
	 */
	private void Ex_UpdMCSD1(Connection conn, MCSDContent Lr_MCSD, String _flag)
	    throws Exception {

		if (PS.POSTCS == 1 || PS.POSTCS == 2) {
			KnSQL knsql = new KnSQL(this);

			if (PS.POSTCS == 1) {
				knsql.append("delete from mcsd ");
			} else if (PS.POSTCS == 2) {
				knsql.append("delete from mcpd2 ");
			}
			knsql.append("where s_custacct  = ?s_custacct ");
			knsql.append("  and s_custcode  = ?s_custcode ");
			knsql.append("  and s_sharecode = ?s_sharecode ");
			knsql.append("  and s_matdate is null ");
			// Flag "in" means the stored row was an open out-lot and is found by its out fields.
			// The other side's fields on Lr_MCSD now hold the new transaction, not the stored row.
			if (fsutil.eq(_flag, "in")) {
				knsql.append("  and s_intype is null ");
				knsql.append("  and s_outpurpose = ?s_outpurpose ");
				knsql.append("  and s_outtype    = ?s_outtype ");
				knsql.append("  and s_outdate    = ?s_outdate ");
				knsql.append("  and s_outno      = ?s_outno ");
				knsql.append("  and s_outseqno   = ?s_outseqno ");
				knsql.setParameter("s_outpurpose", Lr_MCSD.getOutpurpose());
				knsql.setParameter("s_outtype", Lr_MCSD.getOuttype());
				knsql.setParameter("s_outdate", Lr_MCSD.getOutdate());
				knsql.setParameter("s_outno", Lr_MCSD.getOutno());
				knsql.setParameter("s_outseqno", Lr_MCSD.getOutseqno());
			} else {
				knsql.append("  and s_outtype is null ");
				knsql.append("  and s_inpurpose  = ?s_inpurpose ");
				knsql.append("  and s_intype     = ?s_intype ");
				knsql.append("  and s_indate     = ?s_indate ");
				knsql.append("  and s_inno       = ?s_inno ");
				knsql.append("  and s_inseqno    = ?s_inseqno ");
				knsql.setParameter("s_inpurpose", Lr_MCSD.getInpurpose());
				knsql.setParameter("s_intype", Lr_MCSD.getIntype());
				knsql.setParameter("s_indate", Lr_MCSD.getIndate());
				knsql.setParameter("s_inno", Lr_MCSD.getInno());
				knsql.setParameter("s_inseqno", Lr_MCSD.getInseqno());
			}
			knsql.setParameter("s_custacct", Lr_MCSD.getCustacct());
			knsql.setParameter("s_custcode", Lr_MCSD.getCustcode());
			knsql.setParameter("s_sharecode", Lr_MCSD.getSharecode());
			knsql.executeUpdate(conn);

			dumpLog("TEST3");

			// The insert follows the delete, so the matched row takes the place of the open one
			// instead of sitting beside it.
			Ex_InsMCSD1(conn, Lr_MCSD);
		}

	} // Ex_UpdMCSD1

	/**
	 * Writes back only the four position figures for one account, customer, share and purpose;
	 * other columns stay as stored. With a POSTCS other than 1 or 2 it writes nothing.
	 */
	private void Ex_UpdMCSM1(Connection conn, MCSMContent Lr_MCSM)
	    throws Exception {

		KnSQL knsql = new KnSQL(this);

		if (PS.POSTCS == 1 || PS.POSTCS == 2) {

			if (PS.POSTCS == 1) {
				knsql.append("update mcsm ");
			} else if (PS.POSTCS == 2) {
				knsql.append("update mcpm2 ");
			} // if

			knsql.append("set s_positiveunit = ?s_positiveunit, ");
			knsql.append("    s_negativeunit = ?s_negativeunit, ");
			knsql.append("    s_mavgamt      = ?s_mavgamt, ");
			knsql.append("    s_fifoamt      = ?s_fifoamt ");
			knsql.append(" where s_custacct  = ?s_custacct ");
			knsql.append("   and s_custcode  = ?s_custcode ");
			knsql.append("   and s_sharecode = ?s_sharecode ");
			knsql.append("   and s_purpose   = ?s_purpose ");
			knsql.setParameter("s_positiveunit", Lr_MCSM.getPositiveunit());
			knsql.setParameter("s_negativeunit", Lr_MCSM.getNegativeunit());
			knsql.setParameter("s_mavgamt", Lr_MCSM.getMavgamt());
			knsql.setParameter("s_fifoamt", Lr_MCSM.getFifoamt());
			knsql.setParameter("s_custacct", Lr_MCSM.getCustacct());
			knsql.setParameter("s_custcode", Lr_MCSM.getCustcode());
			knsql.setParameter("s_sharecode", Lr_MCSM.getSharecode());
			knsql.setParameter("s_purpose", Lr_MCSM.getPurpose());
			knsql.executeUpdate(conn);
		}

	} // Ex_UpdMCSM1

	/**
	 * Reads the KEEPSEBEFDUE setting for STOCK as of PS.KNDATE. It folds every value except "1",
	 * including null, into "0", so later checks only test for "1".
	 */
	private void prepareTCC2(Connection conn) throws Exception {

		G_KeepSEBefDue = dblib.getTCC2String(conn, "KEEPSEBEFDUE", "STOCK",
		    PS.KNDATE);

		if (G_KeepSEBefDue == null || !fsutil.eq(G_KeepSEBefDue, "1")) {
			G_KeepSEBefDue = "0";
		}

	} // prepareTCC2

	/**
	 * Decides whether an open in-lot may be matched by an outgoing trade by comparing the lot's in
	 * date with the trade date. Net mode "3" requires the two dates to be equal, and mode "2"
	 * requires it only for customers of type "3". Any other mode allows the match. Example: mode
	 * "2", customer type "1" and differing dates give true.
	 */
	private boolean sbtp011_2_check_oextend_case(Connection conn,
	    String cust_share_net, String _custcode, Date _sdate, Date _tdate)
	    throws Exception {

		boolean _result = false;

		CustomerNameContent cust = custlib.getCustomerNameInfo(conn, _custcode);

		String _custtype = cust.getCusttype();

		if (fsutil.eq(cust_share_net, "2")) {

			if (fsutil.eq(_custtype, "3")) {
				if (!fsutil.eq(_sdate, _tdate)) {
					_result = false;
				} else {
					_result = true;
				}
			} else {
				_result = true;
			}

		} else if (fsutil.eq(cust_share_net, "3")) {
			if (!fsutil.eq(_sdate, _tdate)) {
				_result = false;
			} else {
				_result = true;
			}

		} else {
			_result = true;
		}

		return _result;

	} // sbtp011_2_check_oextend_case

	/**
	 * Returns the FIFOFLAG value in force for the share on _pdate, or null when tstd has none, and
	 * caches the answer. The cache is keyed on both share and date, so the same share on another
	 * date queries again. A cached null comes back as null, because G_colval holds it.
	 */
	private String sbtp011_2_get_fifosharecode(Connection conn,
	    String _sharecode, Date _pdate) throws Exception {

		String _result = null;

		String _key = "FIFOFLAG";

		String _colval = null;

		ResultSet rs_tstd = null;

		// G_sharecode is null until the first lookup, so the first call always runs the query.
		if (G_sharecode != null && fsutil.eq(G_sharecode, _sharecode)
		    && fsutil.eq(G_effdate, _pdate)) {

			_result = G_colval;

		} else {

			rs_tstd = C_SelTSTD1(conn, _pdate, _key, _sharecode);

			if (rs_tstd != null && rs_tstd.next()) {

				_colval = rs_tstd.getString("s_colval");
				_result = _colval;
				G_colval = _colval;

			} else {
				G_colval = null;
			}

			if (rs_tstd != null) {
				rs_tstd.close();
			}

			// Recorded whether or not a row was found, so a missing setting is cached as well.
			G_sharecode = _sharecode;
			G_effdate = _pdate;
		}

		return _result;

	} // sbtp011_2_get_fifosharecode

	/**
	 * Common head of every lot select: rows for one account, customer and share that are still
	 * open (s_matdate null). Callers append the side and ordering conditions and execute it. Any
	 * POSTCS other than 1 reads mcpd2.
	 */
	private KnSQL SelectStr(String _custacct, String _custcode,
	    String _sharecode) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from ");
		if (PS.POSTCS == 1) {
			knsql.append(" mcsd ");
		} else {
			knsql.append(" mcpd2 ");
		} // if

		knsql.append(" where s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.append("   and s_sharecode  = ?s_sharecode ");
		knsql.append("   and s_matdate is null ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_sharecode", _sharecode);

		return knsql;

	} // SelectStr

	/**
	 * Appends this class's revision line to the version text built by its parents.
	 */
	public String fetchVersion() {

		return super.fetchVersion() + SBTP011S2.class +
		    "=$Revision: FS-20131218-103040 $" + "\n";

	} // fetchVersion

	/**
	 * Must run before mainpostcuststock. It stores the posting settings and rebuilds the libraries
	 * with the current global bean. It creates the shared Gr_TRSTATUS, sets up both helper
	 * libraries with this unit, the user id, branch and the same settings, and loads
	 * G_KeepSEBefDue.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {

		PS = _ps;

		stlib = new StockLibrary(getGlobal());
		custlib = new CustomerLibrary(getGlobal());

		Gr_TRSTATUS = new CTRSTATUS();

		HTULIB = new HTULIB(getGlobal());
		HTULIB.obtain(this);
		HTULIB.setUserid(getUserid());
		HTULIB.setUserbranch(getUserbranch());
		HTULIB.initial(conn, _ps);

		JMILIB = new JMILIB(getGlobal());
		JMILIB.obtain(this);
		JMILIB.setUserid(getUserid());
		JMILIB.setUserbranch(getUserbranch());
		JMILIB.initial(conn, _ps);

		prepareTCC2(conn);

	} // initial

	/**
	 * Posts one transaction. refer_inflag "1" treats it as incoming and fills the in side of lots;
	 * any other value treats it as outgoing. Units are used in stages: direct matches, then
	 * ordered matching unless acct_share_match is "0", then an appended open lot for what is left.
	 * Each stage after the direct matches runs only while Gr_TRSTATUS.trans_unit is above zero.
	 * Example: 1,000 incoming units, of which 300 go to direct matching and 500 to ordered
	 * matching, leave a 200-unit open in-lot.
	 */
	public void mainpostcuststock(Connection conn, Connection refconn,
	    JTRContent Lr_JTR, JTRContent Lr_JTR43, String cust_share_net,
	    String acct_share_match, String refer_inflag, BigDecimal margin_rate,
	    BigDecimal smargin_rate, String vat_flag, Date _pdate) throws Exception {

		Trace.info("****** Post Cust Stock ******");

		BigDecimal bfpositiveunit = null;
		BigDecimal bfnegativeunit = null;
		BigDecimal bfmavgamt      = null;
		BigDecimal bffifoamt      = null;

		// Must come first, because every later step reads and reduces the running figures it sets.
		sbtp011_2_init_trstatus(conn, cust_share_net, acct_share_match,
		    margin_rate, smargin_rate, vat_flag, Lr_JTR);

		/********************************************************************/
		/** before trans                                                   **/
		/********************************************************************/

		ResultSet rs_mcsm = C_SelMCSM2(conn, Lr_JTR.getCustacct(),
		    Lr_JTR.getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getPurpose());

		// The position is read before any matching because sbtp011_2_post_mcsm changes it during
		// matching; HTULIB later receives these before values. With no position row every before
		// value is zero.
		if (rs_mcsm != null && rs_mcsm.next()) {

			bfpositiveunit = (rs_mcsm.getBigDecimal("s_positiveunit"));
			bfnegativeunit = (rs_mcsm.getBigDecimal("s_negativeunit"));
			bfmavgamt = (rs_mcsm.getBigDecimal("s_mavgamt"));
			bffifoamt = (rs_mcsm.getBigDecimal("s_fifoamt"));

		} else {

			bfpositiveunit = G_zero;
			bfnegativeunit = G_zero;
			bfmavgamt = G_zero;
			bffifoamt = G_zero;

		}

		rs_mcsm.close();

		boolean skipTask = false;
		/********************************************************************/

		if (fsutil.eq(refer_inflag, "1")) {

			if (fsutil.eq(Lr_JTR.getDirectmatch(), "1")) {

				sbtp011_2_in_directmatch_stock(conn, refconn, Lr_JTR, _pdate);

			} // if

			// Direct matching may already have used every unit. The rest of the incoming path runs
			// only for what is left.
			if (fsutil.gt(Gr_TRSTATUS.trans_unit, G_zero)) {

				// Mode "0" skips ordered matching and books every remaining unit as an open lot.
				// This tests the raw parameter, while sbtp011_2_inmatch_stock reads
				// Gr_TRSTATUS.acct_share_match. init_trstatus forces that field to "0" for
				// direct-match transactions with remain method "1". In that case the selection
				// returns null and matching does nothing.
				if (fsutil.eq(acct_share_match, "0")) {

					sbtp011_2_append_remain_intrans(conn, refconn, Lr_JTR, _pdate);

				} else {

					sbtp011_2_inmatch_stock(conn, refconn, Lr_JTR, _pdate);

					// Checked again because ordered matching can run out of eligible lots before
					// the units are used up.
					if (fsutil.gt(Gr_TRSTATUS.trans_unit, G_zero)) {

						sbtp011_2_append_remain_intrans(conn, refconn, Lr_JTR, _pdate);

					} // if

				} // if

			} // if

		} else {

			if (fsutil.eq(Lr_JTR.getDirectmatch(), "1")) {

				sbtp011_2_out_directmatch_stock(conn, refconn, Lr_JTR, _pdate);

			} // if

			// The same staging as the incoming path, applied to open in-lots instead of open
			// out-lots.
			if (!skipTask && fsutil.gt(Gr_TRSTATUS.trans_unit, G_zero)) {

				if (fsutil.eq(acct_share_match, "0")) {

					sbtp011_2_append_remain_outtrans(conn, refconn, Lr_JTR, _pdate);

				} else {

					sbtp011_2_outmatch_stock(conn, refconn, Lr_JTR, _pdate);

					if (fsutil.gt(Gr_TRSTATUS.trans_unit, G_zero)) {

						sbtp011_2_append_remain_outtrans(conn, refconn, Lr_JTR, _pdate);

					} // if

				} // if

			} // if

		} // if

		// History is written from the original transaction figures and the before snapshot, not
		// from the reduced Gr_TRSTATUS.
		if (!skipTask) {
			HTULIB.posttcust_ht(conn, refconn, Lr_JTR.getReftype(),
			    Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getPurpose(),
			    Lr_JTR.getCustacct(), Lr_JTR.getCustcode(), Lr_JTR.getAccount(),
			    Lr_JTR.getSharecode(), Lr_JTR.getUnit(), Lr_JTR.getAmt(),
			    Lr_JTR.getPrice(), refer_inflag, bfpositiveunit, bfnegativeunit,
			    bfmavgamt, bffifoamt, _pdate);
		}

		// With KEEPSEBEFDUE on, an outgoing posting also books the companion Lr_JTR43 record as an
		// incoming open lot. Its purpose is 43 when the trade type is SE and 41 otherwise. The
		// before snapshot is re-read for that purpose, and Gr_TRSTATUS is re-initialised with
		// match mode "0", so all its units go straight to sbtp011_2_append_remain_intrans.
		if (!fsutil.eq(refer_inflag, "1") && fsutil.eq(G_KeepSEBefDue, "1")) {

			bfpositiveunit = null;
			bfnegativeunit = null;
			bfmavgamt = null;
			bffifoamt = null;

			if (fsutil.eq(Lr_JTR.getReftype(), "SE")) {
				Lr_JTR43.setPurpose("43");
			} else {
				Lr_JTR43.setPurpose("41");
			}

			rs_mcsm = C_SelMCSM2(conn, Lr_JTR43.getCustacct(), Lr_JTR43
			    .getCustcode(), Lr_JTR43.getSharecode(), Lr_JTR43.getPurpose());

			if (rs_mcsm != null && rs_mcsm.next()) {

				bfpositiveunit = (rs_mcsm.getBigDecimal("s_positiveunit"));
				bfnegativeunit = (rs_mcsm.getBigDecimal("s_negativeunit"));
				bfmavgamt = (rs_mcsm.getBigDecimal("s_mavgamt"));
				bffifoamt = (rs_mcsm.getBigDecimal("s_fifoamt"));

			} else {

				bfpositiveunit = G_zero;
				bfnegativeunit = G_zero;
				bfmavgamt = G_zero;
				bffifoamt = G_zero;

			}

			rs_mcsm.close();

			sbtp011_2_init_trstatus(conn, cust_share_net, "0", margin_rate,
			    smargin_rate, vat_flag, Lr_JTR43);

			sbtp011_2_append_remain_intrans(conn, refconn, Lr_JTR43, _pdate);

			// Posted to history as incoming ("1") whatever refer_inflag the caller passed.
			HTULIB.posttcust_ht(conn, refconn, Lr_JTR43.getReftype(), Lr_JTR43
			    .getRefdate(), Lr_JTR43.getRefno(), Lr_JTR43.getPurpose(),
			    Lr_JTR43.getCustacct(), Lr_JTR43.getCustcode(), Lr_JTR43
			        .getAccount(), Lr_JTR43.getSharecode(), Lr_JTR43.getUnit(),
			    Lr_JTR43.getAmt(), Lr_JTR43.getPrice(), "1", bfpositiveunit,
			    bfnegativeunit, bfmavgamt, bffifoamt, _pdate);

		}

	} // mainpostcuststock

	/**
	 * Books the units still unmatched on an incoming transaction as a new open in-lot. The in side
	 * comes from Gr_TRSTATUS, the out side is zero and there is no match data. Through
	 * sbtp011_2_post_mcsm it also adds the units and make amount to the positive side of the
	 * position; the zero that call returns becomes the lot's matched cost.
	 */
	public void sbtp011_2_append_remain_intrans(Connection conn,
	    Connection refconn, JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** Append Remain Intrans ******");
		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		// A BH reference whose customer account type is outside PS.CASH_ACCTYPE has its account,
		// share and purpose logged and is passed to abort().
		if (!butil.isInset(Lr_JTR.getCustacct(), PS.CASH_ACCTYPE) &&
		    fsutil.eq(Lr_JTR.getReftype(), "BH")) {

			G_msg = "Account No. [" + Lr_JTR.getAccount() + "] " +
			    "Share Code [" + Lr_JTR.getSharecode() + "] " + "Purpose [" +
			    Lr_JTR.getPurpose() + "]";
			dumpLog(G_msg);
			G_msg = "*** Error *** This Account is over buy in.";
			dumpLog(G_msg);

			abort();

		} // if

		Lr_MCSD.setCustacct(Lr_JTR.getCustacct());
		Lr_MCSD.setCustcode(Lr_JTR.getCustcode());
		Lr_MCSD.setAccount(Lr_JTR.getAccount());
		Lr_MCSD.setSharecode(Lr_JTR.getSharecode());

		Lr_MCSD.setIntype(Lr_JTR.getReftype());
		Lr_MCSD.setIndate(Lr_JTR.getRefdate());
		Lr_MCSD.setInno(Lr_JTR.getRefno());
		// This is the sequence number after the matched rows already written for this reference,
		// so each row of one reference gets its own in sequence.
		Lr_MCSD.setInseqno(Gr_TRSTATUS.trans_seqno);
		Lr_MCSD.setInpurpose(Lr_JTR.getPurpose());
		Lr_MCSD.setIncut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
		Lr_MCSD.setInrealdate(_pdate);
		Lr_MCSD.setInunit(Gr_TRSTATUS.trans_unit);
		Lr_MCSD.setInamt(Gr_TRSTATUS.trans_amt);
		Lr_MCSD.setInamtmake(Gr_TRSTATUS.trans_amtmake);
		Lr_MCSD.setIncost(Gr_TRSTATUS.trans_cost);
		Lr_MCSD.setIncommbroker(Gr_TRSTATUS.trans_commbroker);
		Lr_MCSD.setIncommsub(Gr_TRSTATUS.trans_commsub);
		Lr_MCSD.setInvatbroker(Gr_TRSTATUS.trans_vatbroker);
		Lr_MCSD.setInvatsub(Gr_TRSTATUS.trans_vatsub);
		Lr_MCSD.setInduty(Gr_TRSTATUS.trans_duty);

		Lr_MCSD.setOutunit(G_zero);
		Lr_MCSD.setOutamt(G_zero);
		Lr_MCSD.setOutamtmake(G_zero);
		Lr_MCSD.setOutcost(G_zero);
		Lr_MCSD.setOutcommbroker(G_zero);
		Lr_MCSD.setOutcommsub(G_zero);
		Lr_MCSD.setOutvatbroker(G_zero);
		Lr_MCSD.setOutvatsub(G_zero);
		Lr_MCSD.setOutduty(G_zero);

		Lr_MCSD.setPaidamt(Gr_TRSTATUS.trans_paidamt);

		// Buy-side types (BU, RX, SX, EX, XO) carry the margin rate, and every other type carries
		// the short margin rate.
		if (butil.isInset(Lr_MCSD.getIntype(), Gr_TRSTATUS.Gr_BuySide)) {

			Lr_MCSD.setMargrate(Gr_TRSTATUS.margin_rate);

		} else {

			Lr_MCSD.setMargrate(Gr_TRSTATUS.smargin_rate);

		} // if

		// Interest starts on, and the due date is set to, the date dblib.getDimTime returns for
		// the reference date and due day.
		Lr_MCSD.setIntfromdate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
		    Lr_JTR.getDueday()));
		Lr_MCSD.setInttodate(null);
		Lr_MCSD.setIntday(0);
		Lr_MCSD.setAccumint(G_zero);
		Lr_MCSD.setXrdate(null);
		Lr_MCSD.setAvgdate(null);

		Lr_MCSD.setInamtold(G_zero);
		Lr_MCSD.setPaidamtold(G_zero);
		Lr_MCSD.setIntdayold(0);
		Lr_MCSD.setIntold(G_zero);
		Lr_MCSD.setMargrateold(G_zero);

		Lr_MCSD.setMatamtold(G_zero);
		Lr_MCSD.setMatpaidamtold(G_zero);
		Lr_MCSD.setMatdate(null);
		Lr_MCSD.setMatunit(G_zero);
		Lr_MCSD.setMatpaidamt(G_zero);
		Lr_MCSD.setMataccumint(G_zero);
		// The position is updated while this record is still being filled. Arguments "0","1" mean
		// unmatched and incoming, so post_mcsm adds to the positive units and returns zero.
		Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
		    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
		    Lr_MCSD.getInpurpose(), Lr_MCSD.getInunit(), Lr_MCSD.getInamtmake(),
		    Lr_MCSD.getInvatbroker(), "0", "1"));

		Lr_MCSD.setMatinamt(G_zero);
		Lr_MCSD.setMatinamtmake(G_zero);
		Lr_MCSD.setMatincommbroker(G_zero);
		Lr_MCSD.setMatincommsub(G_zero);
		Lr_MCSD.setMatinvatbroker(G_zero);
		Lr_MCSD.setMatinvatsub(G_zero);
		Lr_MCSD.setMatinduty(G_zero);

		Lr_MCSD.setMatoutamt(G_zero);
		Lr_MCSD.setMatoutamtmake(G_zero);
		Lr_MCSD.setMatoutcommbroker(G_zero);
		Lr_MCSD.setMatoutcommsub(G_zero);
		Lr_MCSD.setMatoutvatbroker(G_zero);
		Lr_MCSD.setMatoutvatsub(G_zero);
		Lr_MCSD.setMatoutduty(G_zero);

		Lr_MCSD.setDirect("0");
		Lr_MCSD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
		    Lr_JTR.getDueday()));

		dumpLog("TEST4");

		Ex_InsMCSD1(conn, Lr_MCSD);

	} // sbtp011_2_append_remain_intrans

	/**
	 * Books the units still unmatched on an outgoing transaction as a new open out-lot and adds
	 * them to the negative units of the position.
	 */
	public void sbtp011_2_append_remain_outtrans(Connection conn,
	    Connection refconn, JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** Append Remain Outtrans ******");
		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		// For SE on a non-cash account type the details are logged. abort() is called unless
		// PS.DetectMarginShort is "9"; with "9" the method goes on and writes the open out-lot.
		if (!butil.isInset(Lr_JTR.getCustacct(), PS.CASH_ACCTYPE) &&
		    fsutil.eq(Lr_JTR.getReftype(), "SE")) {

			G_msg = "Account No. [" + Lr_JTR.getAccount() + "] " +
			    "Share Code [" + Lr_JTR.getSharecode() + "] " + "Purpose [" +
			    Lr_JTR.getPurpose() + "]";
			dumpLog(G_msg);

			if (!fsutil.eq(PS.DetectMarginShort, "9")) {

				G_msg = "*** Error *** This Account is short sell.";
				dumpLog(G_msg);

				abort();

			} // if

		} // if

		Lr_MCSD.setCustacct(Lr_JTR.getCustacct());
		Lr_MCSD.setCustcode(Lr_JTR.getCustcode());
		Lr_MCSD.setAccount(Lr_JTR.getAccount());
		Lr_MCSD.setSharecode(Lr_JTR.getSharecode());

		Lr_MCSD.setOuttype(Lr_JTR.getReftype());
		Lr_MCSD.setOutdate(Lr_JTR.getRefdate());
		Lr_MCSD.setOutno(Lr_JTR.getRefno());
		Lr_MCSD.setOutseqno(Gr_TRSTATUS.trans_seqno);
		Lr_MCSD.setOutpurpose(Lr_JTR.getPurpose());
		Lr_MCSD.setOutcut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
		Lr_MCSD.setOutrealdate(_pdate);

		Lr_MCSD.setInunit(G_zero);
		Lr_MCSD.setInamt(G_zero);
		Lr_MCSD.setInamtmake(G_zero);
		Lr_MCSD.setIncost(G_zero);
		Lr_MCSD.setIncommbroker(G_zero);
		Lr_MCSD.setIncommsub(G_zero);
		Lr_MCSD.setInvatbroker(G_zero);
		Lr_MCSD.setInvatsub(G_zero);
		Lr_MCSD.setInduty(G_zero);

		Lr_MCSD.setOutunit(Gr_TRSTATUS.trans_unit);
		Lr_MCSD.setOutamt(Gr_TRSTATUS.trans_amt);
		Lr_MCSD.setOutamtmake(Gr_TRSTATUS.trans_amtmake);
		Lr_MCSD.setOutcost(Gr_TRSTATUS.trans_cost);
		Lr_MCSD.setOutcommbroker(Gr_TRSTATUS.trans_commbroker);
		Lr_MCSD.setOutcommsub(Gr_TRSTATUS.trans_commsub);
		Lr_MCSD.setOutvatbroker(Gr_TRSTATUS.trans_vatbroker);
		Lr_MCSD.setOutvatsub(Gr_TRSTATUS.trans_vatsub);
		Lr_MCSD.setOutduty(Gr_TRSTATUS.trans_duty);

		// Out-lots get a due date but no interest-from date, unlike in-lots.
		Lr_MCSD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
		    Lr_JTR.getDueday()));

		Lr_MCSD.setPaidamt(G_zero);

		// Here the short margin rate goes with the sell-side type SH and the margin rate with
		// every other type.
		if (butil.isInset(Lr_MCSD.getOuttype(), Gr_TRSTATUS.Gr_SellSide)) {

			Lr_MCSD.setMargrate(Gr_TRSTATUS.smargin_rate);

		} else {

			Lr_MCSD.setMargrate(Gr_TRSTATUS.margin_rate);

		} // if

		Lr_MCSD.setIntfromdate(null);
		Lr_MCSD.setInttodate(null);
		Lr_MCSD.setIntday(0);
		Lr_MCSD.setAccumint(G_zero);
		Lr_MCSD.setXrdate(null);
		Lr_MCSD.setAvgdate(null);

		Lr_MCSD.setInamtold(G_zero);
		Lr_MCSD.setPaidamtold(G_zero);
		Lr_MCSD.setIntdayold(0);
		Lr_MCSD.setIntold(G_zero);
		Lr_MCSD.setMargrateold(G_zero);

		Lr_MCSD.setMatamtold(G_zero);
		Lr_MCSD.setMatpaidamtold(G_zero);
		Lr_MCSD.setMatdate(null);
		Lr_MCSD.setMatunit(G_zero);
		Lr_MCSD.setMatpaidamt(G_zero);
		Lr_MCSD.setMataccumint(G_zero);

		Lr_MCSD.setMatinamt(G_zero);
		Lr_MCSD.setMatinamtmake(G_zero);
		Lr_MCSD.setMatincommbroker(G_zero);
		Lr_MCSD.setMatincommsub(G_zero);
		Lr_MCSD.setMatinvatbroker(G_zero);
		Lr_MCSD.setMatinvatsub(G_zero);
		Lr_MCSD.setMatinduty(G_zero);

		Lr_MCSD.setMatoutamt(G_zero);
		Lr_MCSD.setMatoutamtmake(G_zero);
		Lr_MCSD.setMatoutcommbroker(G_zero);
		Lr_MCSD.setMatoutcommsub(G_zero);
		Lr_MCSD.setMatoutvatbroker(G_zero);
		Lr_MCSD.setMatoutvatsub(G_zero);
		Lr_MCSD.setMatoutduty(G_zero);

		Lr_MCSD.setDirect("0");
		// The amount and VAT passed are the in-side fields zeroed above. In this unmatched
		// outgoing path post_mcsm only adds the units to the negative side, so no amount is added
		// to the cost pools.
		Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
		    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
		    Lr_MCSD.getOutpurpose(), Lr_MCSD.getOutunit(), Lr_MCSD
		        .getInamtmake(), Lr_MCSD.getInvatbroker(), "0", "0"));

		dumpLog("TEST6");

		Ex_InsMCSD1(conn, Lr_MCSD);

	} // sbtp011_2_append_remain_outtrans

	/**
	 * Applies jtm direct-match rows for an incoming transaction. For each row it loads the named
	 * open out-lot, fills its in side from Gr_TRSTATUS and matches the smallest of the lot's out
	 * units, the remaining units and the jtm units. It replaces the open row with the matched one
	 * and reinserts any unused out units as a new open out-lot. It stops once trans_unit reaches
	 * zero; jtm rows whose lot is not found are passed over.
	 */
	public void sbtp011_2_in_directmatch_stock(Connection conn,
	    Connection refconn, JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** In Direct Match Stock ******");

		JTMContent Lr_JTM = new JTMContent();
		Lr_JTM.init(getGlobal());

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_remain = new MCSDContent();
		Lr_MCSD_remain.init(getGlobal());

		MCSDContent Lr_MCSD_temp = new MCSDContent();
		Lr_MCSD_temp.init(getGlobal());

		ResultSet rs_mcsd = null;

		ResultSet rs_jtm = C_SelJTM1(conn, Lr_JTR.getReftype(), Lr_JTR
		    .getRefdate(), Lr_JTR.getRefno());

		while (rs_jtm.next()) {

			Lr_JTM.fetchResult(rs_jtm);

			// The jtm row's match reference identifies the stored out-lot; the account, customer
			// and share come from the transaction.
			rs_mcsd = C_DMatchStock(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode(), Lr_JTM.getMatreftype(),
			    Lr_JTM.getMatrefdate(), Lr_JTM.getMatrefno(), "1");

			if (rs_mcsd != null && rs_mcsd.next()) {

				Lr_MCSD.fetchResult(rs_mcsd);

				// A second copy of the stored row becomes the leftover lot, because Lr_MCSD's in
				// side is overwritten next.
				Lr_MCSD_remain.fetchResult(rs_mcsd);

				Lr_MCSD.setIntype(Lr_JTR.getReftype());
				Lr_MCSD.setIndate(Lr_JTR.getRefdate());
				Lr_MCSD.setInno(Lr_JTR.getRefno());
				Lr_MCSD.setInseqno(Gr_TRSTATUS.trans_seqno);
				Lr_MCSD.setInpurpose(Lr_JTR.getPurpose());
				Lr_MCSD.setIncut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
				Lr_MCSD.setInrealdate(_pdate);
				Lr_MCSD.setInunit(Gr_TRSTATUS.trans_unit);
				Lr_MCSD.setInamt(Gr_TRSTATUS.trans_amt);
				Lr_MCSD.setInamtmake(Gr_TRSTATUS.trans_amtmake);
				Lr_MCSD.setIncost(Gr_TRSTATUS.trans_cost);
				Lr_MCSD.setIncommbroker(Gr_TRSTATUS.trans_commbroker);
				Lr_MCSD.setIncommsub(Gr_TRSTATUS.trans_commsub);
				Lr_MCSD.setInvatbroker(Gr_TRSTATUS.trans_vatbroker);
				Lr_MCSD.setInvatsub(Gr_TRSTATUS.trans_vatsub);
				Lr_MCSD.setInduty(Gr_TRSTATUS.trans_duty);
				Lr_MCSD.setPaidamt(Gr_TRSTATUS.trans_paidamt);

				if (butil.isInset(Lr_MCSD.getIntype(), Gr_TRSTATUS.Gr_BuySide)) {
					Lr_MCSD.setMargrate(Gr_TRSTATUS.margin_rate);
				} else {
					Lr_MCSD.setMargrate(Gr_TRSTATUS.smargin_rate);
				} // if

				Lr_MCSD.setIntfromdate(dblib.getDimTime(refconn, Lr_JTR
				    .getRefdate(), Lr_JTR.getDueday()));
				Lr_MCSD.setInttodate(null);
				Lr_MCSD.setIntday(0);
				Lr_MCSD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
				    Lr_JTR.getDueday()));
				Lr_MCSD.setAccumint(G_zero);
				Lr_MCSD.setXrdate(null);

				Lr_MCSD.setInamtold(G_zero);
				Lr_MCSD.setPaidamtold(G_zero);
				Lr_MCSD.setIntdayold(0);
				Lr_MCSD.setIntold(G_zero);
				Lr_MCSD.setMargrateold(G_zero);

				Lr_MCSD.setMatamtold(G_zero);
				Lr_MCSD.setMatpaidamtold(G_zero);
				Lr_MCSD.setMatdate(_pdate);

				// Three-way minimum. Example: a 500-unit lot, 800 units left and jtm 300 give 300
				// matched.
				Lr_MCSD.setMatunit(Lr_MCSD.getInunit().min(
				    Lr_MCSD.getOutunit().min(Lr_JTM.getMatunit())));

				// Each in-side figure is scaled by matunit/inunit at 10 decimal places, rounded
				// half up. Example: inunit 800 and matunit 300 give a ratio of 0.3750000000, so an
				// in amount of 16,000 yields 6,000.
				Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));

				Lr_MCSD.setMataccumint(G_zero);
				Lr_MCSD.setMatinamt(Lr_MCSD.getInamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinduty(Lr_MCSD.getInduty().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				// The matched in commsub is a residual: the matched amount minus the matched cost
				// share and the other matched charges, plus matched duty. With a buy-side cost of
				// amount less commissions and VAT plus duty, this reduces to the commsub share, up
				// to rounding.
				Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt().subtract(
				    Lr_MCSD.getIncost().multiply(
				        Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)))
				    .subtract(Lr_MCSD.getMatincommbroker()).subtract(
				        Lr_MCSD.getMatinvatbroker()).subtract(Lr_MCSD.getMatinvatsub())
				    .add(Lr_MCSD.getMatinduty()));

				// The out side is scaled by matunit/outunit using the stored lot's out units,
				// which this method never overwrites.
				Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));

				// A zero out amount gives a zero matched out commsub instead of the residual
				// below.
				if (fsutil.eq(Lr_MCSD.getOutamt(), G_zero)) {
					Lr_MCSD.setMatoutcommsub(G_zero);
				} else {

					// Out-side residual: the matched cost share minus the matched amount and
					// charges, plus duty. With a sell-side cost of amount plus commissions and VAT
					// less duty, it equals the commsub share.
					Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost().multiply(
					    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)).subtract(
					    Lr_MCSD.getMatoutamt()).subtract(Lr_MCSD.getMatoutcommbroker())
					    .subtract(Lr_MCSD.getMatoutvatbroker()).subtract(
					        Lr_MCSD.getMatoutvatsub()).add(Lr_MCSD.getMatoutduty()));

				} // if

				// Flags "1","1" mean a matched incoming unit. post_mcsm lowers the negative units
				// and returns the make amount, with VAT removed when vat_flag is "0", as the
				// matched cost.
				Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
				    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD
				        .getSharecode(), Lr_MCSD.getInpurpose(), Lr_MCSD.getMatunit(),
				    Lr_MCSD.getMatinamtmake(), Lr_MCSD.getMatinvatbroker(), "1", "1"));

				Lr_MCSD.setDirect("1");

				// Interest is calculated only for account types outside PS.CBMARGIN_ACCTYPE. The
				// record saved is the one cal_stock_interest returns, and that object is reused by
				// the next fetchResult.
				if (!butil.isInset(Lr_MCSD.getCustacct(), PS.CBMARGIN_ACCTYPE)) {

					Lr_MCSD_temp = JMILIB.cal_monthly_interest(conn, refconn,
					    Lr_MCSD, _pdate, "2");

					Lr_MCSD = JMILIB.cal_stock_interest(conn, refconn, Lr_MCSD,
					    _pdate, "2");

				} // if

				dumpLog("TEST10");

				// Flag "in" deletes the open out-lot by its out keys, which Lr_MCSD still holds
				// from the fetched row.
				Ex_UpdMCSD1(conn, Lr_MCSD, "in");

				// The running figures shrink by exactly what this match consumed. The cost ratio
				// divides by trans_unit before it is reduced, which is why trans_unit is updated
				// last. Example: 1,000 units with 300 matched keep 70% of the cost.
				Gr_TRSTATUS.trans_seqno = Gr_TRSTATUS.trans_seqno + 1;
				Gr_TRSTATUS.trans_amt = Gr_TRSTATUS.trans_amt.subtract(Lr_MCSD
				    .getMatinamt());
				Gr_TRSTATUS.trans_amtmake = Gr_TRSTATUS.trans_amtmake
				    .subtract(Lr_MCSD.getMatinamtmake());
				Gr_TRSTATUS.trans_cost = Gr_TRSTATUS.trans_cost
				    .subtract(Gr_TRSTATUS.trans_cost.multiply(Lr_MCSD.getMatunit()
				        .divide(Gr_TRSTATUS.trans_unit, 10, RoundingMode.HALF_UP)));
				Gr_TRSTATUS.trans_commbroker = Gr_TRSTATUS.trans_commbroker
				    .subtract(Lr_MCSD.getMatincommbroker());
				Gr_TRSTATUS.trans_commsub = Gr_TRSTATUS.trans_commsub
				    .subtract(Lr_MCSD.getMatincommsub());
				Gr_TRSTATUS.trans_vatbroker = Gr_TRSTATUS.trans_vatbroker
				    .subtract(Lr_MCSD.getMatinvatbroker());
				Gr_TRSTATUS.trans_vatsub = Gr_TRSTATUS.trans_vatsub.subtract(Lr_MCSD
				    .getMatinvatsub());
				Gr_TRSTATUS.trans_duty = Gr_TRSTATUS.trans_duty.subtract(Lr_MCSD
				    .getMatinduty());
				Gr_TRSTATUS.trans_paidamt = Gr_TRSTATUS.trans_paidamt
				    .subtract(Lr_MCSD.getMatpaidamt());
				Gr_TRSTATUS.trans_unit = Gr_TRSTATUS.trans_unit.subtract(Lr_MCSD
				    .getMatunit());

				// Only a partly used lot leaves a remainder. Its out seqno rises by one, so the
				// new open row's out key differs from that of the matched row just written.
				if (fsutil.gt(Lr_MCSD_remain.getOutunit(), Lr_MCSD.getMatunit())) {

					Lr_MCSD_remain.setOutrealdate(_pdate);
					Lr_MCSD_remain.setOutseqno(Lr_MCSD_remain.getOutseqno() + 1);

					Lr_MCSD_remain.setOutunit(Lr_MCSD_remain.getOutunit().subtract(
					    Lr_MCSD.getMatunit()));
					Lr_MCSD_remain.setOutamt(Lr_MCSD_remain.getOutamt().subtract(
					    Lr_MCSD.getMatoutamt()));
					Lr_MCSD_remain.setOutamtmake(Lr_MCSD_remain.getOutamtmake()
					    .subtract(Lr_MCSD.getMatoutamtmake()));
					Lr_MCSD_remain.setOutcost(Lr_MCSD_remain.getOutcost().subtract(
					    Lr_MCSD_remain.getOutcost().multiply(
					        Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP))));
					Lr_MCSD_remain.setOutcommbroker(Lr_MCSD_remain.getOutcommbroker()
					    .subtract(Lr_MCSD.getMatoutcommbroker()));
					Lr_MCSD_remain.setOutcommsub(Lr_MCSD_remain.getOutcommsub()
					    .subtract(Lr_MCSD.getMatoutcommsub()));
					Lr_MCSD_remain.setOutvatbroker(Lr_MCSD_remain.getOutvatbroker()
					    .subtract(Lr_MCSD.getMatoutvatbroker()));
					Lr_MCSD_remain.setOutvatsub(Lr_MCSD_remain.getOutvatsub()
					    .subtract(Lr_MCSD.getMatoutvatsub()));
					Lr_MCSD_remain.setOutduty(Lr_MCSD_remain.getOutduty().subtract(
					    Lr_MCSD.getMatoutduty()));

					dumpLog("TEST1");

					Ex_InsMCSD1(conn, Lr_MCSD_remain);

				} // if

				// Closed here because break skips the close at the bottom of the loop.
				if (fsutil.eq(Gr_TRSTATUS.trans_unit, G_zero)) {
					rs_mcsd.close();
					break;
				} // if

			} // if

			rs_mcsd.close();

		} // while

		rs_jtm.close();

	} // sbtp011_2_in_directmatch_stock

	/**
	 * Loads Gr_TRSTATUS from one transaction record and the posting settings and derives cost and
	 * paid amount by trade type. It also fixes the match set: the type-plus-purpose codes that
	 * ordered matching may pair with.
	 */
	public void sbtp011_2_init_trstatus(Connection conn, String cust_share_net,
	    String acct_share_match, BigDecimal margin_rate,
	    BigDecimal smargin_rate, String vat_flag, JTRContent Lr_JTR)
	    throws Exception {

		Trace.info("****** Init TRStatus ******");

		Gr_TRSTATUS.cust_share_net = cust_share_net;

		// A direct-match transaction whose remain method is "1" gets mode "0", so whatever direct
		// matching leaves goes to an appended open lot.
		if (fsutil.eq(Lr_JTR.getDirectmatch(), "1") &&
		    fsutil.eq(Lr_JTR.getRemainmethod(), "1")) {

			Gr_TRSTATUS.acct_share_match = "0";

		} else {

			Gr_TRSTATUS.acct_share_match = acct_share_match;

		} // if

		Gr_TRSTATUS.margin_rate = margin_rate;
		Gr_TRSTATUS.smargin_rate = smargin_rate;
		Gr_TRSTATUS.vat_flag = vat_flag;
		// Sequence numbers for rows written under this reference start at 1 and rise by one per
		// matched row.
		Gr_TRSTATUS.trans_seqno = 1;
		// Cut order for a customer ("C") posting of this type and purpose. It is stored in each
		// row's cut column, which the lot selects use as a secondary sort key.
		Gr_TRSTATUS.trans_cutorder = stlib.getCutOrder(conn, "C", Lr_JTR
		    .getReftype(), Lr_JTR.getPurpose());
		Gr_TRSTATUS.trans_unit = Lr_JTR.getUnit();
		Gr_TRSTATUS.trans_amt = Lr_JTR.getAmt();
		// The make amount starts equal to the amount; each match reduces the two separately.
		Gr_TRSTATUS.trans_amtmake = Lr_JTR.getAmt();
		Gr_TRSTATUS.Gr_BuySide = "BU,RX,SX,EX,XO";
		Gr_TRSTATUS.Gr_SellSide = "SH";

		if (butil.isInset(Lr_JTR.getReftype(), "BU,BH")) {

			// BU and BH are handled as buys, and their match set is requested with last flag "1".
			Gr_TRSTATUS.match_set = stlib.getMatchSet(conn, "C", Lr_JTR
			    .getReftype(), Lr_JTR.getPurpose(), "9", cust_share_net, "1");
			// For buys the cost is the amount less commissions and VAT plus duty. Example: amount
			// 100,000, commissions 250, VAT 17.50 and duty 0 give 99,732.50.
			Gr_TRSTATUS.trans_cost = Lr_JTR.getAmt().subtract(
			    Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub())).subtract(
			    Lr_JTR.getVatbroker().add(Lr_JTR.getVatsub())).add(
			    Lr_JTR.getDutycust());

			// A paid amount is kept only for account types in the two margin sets; every other
			// account gets zero.
			if (!butil.isInset(Lr_JTR.getCustacct(), PS.CMARGIN_ACCTYPE) &&
			    !butil.isInset(Lr_JTR.getCustacct(), PS.SMARGIN_ACCTYPE)) {

				Gr_TRSTATUS.trans_paidamt = G_zero;

			} else {

				if (fsutil.eq(PS.PaidamtMethod, "0")) {

					// Method "0" takes a share of the amount: 100,000 at rate 50 gives 50,000.
					// Division by 100 always terminates, so the unscaled divide cannot throw.
					Gr_TRSTATUS.trans_paidamt = Lr_JTR.getAmt().multiply(
					    Gr_TRSTATUS.margin_rate.divide(G_HUNDRED));

				}
				else {

	             	// Other methods use units times price at the margin rate, plus commissions and
	             	// VAT, less duty.
	             	Gr_TRSTATUS.trans_paidamt = Lr_JTR.getUnit().multiply(
	             		Lr_JTR.getPrice().multiply(Gr_TRSTATUS.margin_rate.divide(G_HUNDRED)))
	             		.add(Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub()))
	             		.add(Lr_JTR.getVatbroker().add(Lr_JTR.getVatsub()))
	             		.subtract(Lr_JTR.getDutycust());

	             } // if

			} // if

		} else {

			// Purposes 41 and 43 request the match set with last flag "1", as buys do; other
			// non-buy purposes use "0".
			if (!butil.isInset(Lr_JTR.getPurpose(), "41,43")) {

				Gr_TRSTATUS.match_set = stlib.getMatchSet(conn, "C",
				    Lr_JTR.getReftype(), Lr_JTR.getPurpose(), "9", cust_share_net,
				    "0");

			} else {

				Gr_TRSTATUS.match_set = stlib.getMatchSet(conn, "C",
				    Lr_JTR.getReftype(), Lr_JTR.getPurpose(), "9", cust_share_net,
				    "1");

			} // if

			// The non-buy cost adds commissions and VAT and subtracts duty, with signs opposite to
			// the buy formula.
			Gr_TRSTATUS.trans_cost = Lr_JTR.getAmt().add(
			    Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub())).add(
			    Lr_JTR.getVatbroker().add(Lr_JTR.getVatsub())).subtract(
			    Lr_JTR.getDutycust());
			Gr_TRSTATUS.trans_paidamt = G_zero;

		} // if

		// Charges are copied unchanged for every type; only cost and paid amount depend on the
		// trade type.
		Gr_TRSTATUS.trans_commbroker = Lr_JTR.getCommbroker();
		Gr_TRSTATUS.trans_commsub = Lr_JTR.getCommsub();
		Gr_TRSTATUS.trans_vatbroker = Lr_JTR.getVatbroker();
		Gr_TRSTATUS.trans_vatsub = Lr_JTR.getVatsub();
		Gr_TRSTATUS.trans_duty = Lr_JTR.getDutycust();

		dumpLog("YYY [" + Gr_TRSTATUS.trans_commbroker + "][" +
		    Gr_TRSTATUS.trans_vatbroker + "][" + Gr_TRSTATUS.trans_vatsub + "][" +
		    Gr_TRSTATUS.trans_duty + "]");

	} // sbtp011_2_init_trstatus

	/**
	 * Ordered matching for an incoming transaction. It walks open out-lots in the order
	 * sbtp011_2_open_matchstock_selection gives and skips those whose out type plus out purpose is
	 * not in the match set. Each remaining lot is matched as in direct matching, but without a jtm
	 * limit. It returns at once when no selection applies.
	 */
	public void sbtp011_2_inmatch_stock(Connection conn, Connection refconn,
	    JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** In Match Stock ******");
		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_remain = new MCSDContent();
		Lr_MCSD_remain.init(getGlobal());

		MCSDContent Lr_MCSD_temp = new MCSDContent();
		Lr_MCSD_temp.init(getGlobal());

		BigDecimal outcost_temp = G_zero;

		String _matching_refer = null;

		ResultSet rs_mcsd = sbtp011_2_open_matchstock_selection(conn, "1",
		    Gr_TRSTATUS.acct_share_match, Lr_JTR);

		if (rs_mcsd == null) {
			return;
		} // if

		while (rs_mcsd.next()) {

			Lr_MCSD.fetchResult(rs_mcsd);

			// The type is trimmed before the purpose is appended, so a padded type still forms the
			// same code as the match set entries.
			_matching_refer = Lr_MCSD.getOuttype().trim()
			    + Lr_MCSD.getOutpurpose();

			if (!butil.isInset(_matching_refer, Gr_TRSTATUS.match_set)) {
				continue;
			} // if

			Lr_MCSD_remain.fetchResult(rs_mcsd);

			Lr_MCSD.setIntype(Lr_JTR.getReftype());
			Lr_MCSD.setIndate(Lr_JTR.getRefdate());
			Lr_MCSD.setInno(Lr_JTR.getRefno());
			Lr_MCSD.setInseqno(Gr_TRSTATUS.trans_seqno);
			Lr_MCSD.setInpurpose(Lr_JTR.getPurpose());
			Lr_MCSD.setIncut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
			Lr_MCSD.setInrealdate(_pdate);
			Lr_MCSD.setInunit(Gr_TRSTATUS.trans_unit);
			Lr_MCSD.setInamt(Gr_TRSTATUS.trans_amt);
			Lr_MCSD.setInamtmake(Gr_TRSTATUS.trans_amtmake);
			Lr_MCSD.setIncost(Gr_TRSTATUS.trans_cost);
			Lr_MCSD.setIncommbroker(Gr_TRSTATUS.trans_commbroker);
			Lr_MCSD.setIncommsub(Gr_TRSTATUS.trans_commsub);
			Lr_MCSD.setInvatbroker(Gr_TRSTATUS.trans_vatbroker);
			Lr_MCSD.setInvatsub(Gr_TRSTATUS.trans_vatsub);
			Lr_MCSD.setInduty(Gr_TRSTATUS.trans_duty);
			Lr_MCSD.setPaidamt(Gr_TRSTATUS.trans_paidamt);

			if (butil.isInset(Lr_MCSD.getIntype(), Gr_TRSTATUS.Gr_BuySide)) {
				Lr_MCSD.setMargrate(Gr_TRSTATUS.margin_rate);
			} else {
				Lr_MCSD.setMargrate(Gr_TRSTATUS.smargin_rate);
			} // if

			Lr_MCSD.setIntfromdate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
			    Lr_JTR.getDueday()));
			Lr_MCSD.setInttodate(null);
			Lr_MCSD.setIntday(0);
			Lr_MCSD.setAccumint(G_zero);
			Lr_MCSD.setXrdate(null);
			Lr_MCSD.setAvgdate(null);

			Lr_MCSD.setInamtold(G_zero);
			Lr_MCSD.setPaidamtold(G_zero);
			Lr_MCSD.setIntdayold(0);
			Lr_MCSD.setIntold(G_zero);
			Lr_MCSD.setMargrateold(G_zero);

			Lr_MCSD.setMatamtold(G_zero);
			Lr_MCSD.setMatpaidamtold(G_zero);
			Lr_MCSD.setMatdate(_pdate);

			Lr_MCSD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(),
			    Lr_JTR.getDueday()));

			// Matched units are the smaller of the lot and the remaining units. Example: 400
			// remaining against a 250-unit lot gives 250 matched and carries 150 to the next lot.
			if (fsutil.lt(Lr_MCSD.getInunit(), Lr_MCSD.getOutunit())) {
				Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			} else {
				Lr_MCSD.setMatunit(Lr_MCSD.getOutunit());
			} // if

			Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMataccumint(G_zero);
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt().subtract(
			    Lr_MCSD.getIncost().multiply(
			        Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			            RoundingMode.HALF_UP))).subtract(Lr_MCSD.getMatincommbroker())
			    .subtract(Lr_MCSD.getMatinvatbroker()).subtract(
			        Lr_MCSD.getMatinvatsub()).add(Lr_MCSD.getMatinduty()));

			Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));

			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD
			    .setMatoutduty(Lr_MCSD.getOutduty().multiply(
			        Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			            RoundingMode.HALF_UP)));

			if (fsutil.eq(Lr_MCSD.getOutamt(), G_zero)) {
				Lr_MCSD.setMatoutcommsub(G_zero);
			} else {

				Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
				        RoundingMode.HALF_UP)).subtract(Lr_MCSD.getMatoutamt()).subtract(
				    Lr_MCSD.getMatoutcommbroker()).subtract(
				    Lr_MCSD.getMatoutvatbroker()).subtract(Lr_MCSD.getMatoutvatsub())
				    .add(Lr_MCSD.getMatoutduty()));
			} // if

			Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
			    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
			    Lr_MCSD.getInpurpose(), Lr_MCSD.getMatunit(), Lr_MCSD
			        .getMatinamtmake(), Lr_MCSD.getMatinvatbroker(), "1", "1"));

			Lr_MCSD.setDirect("0");

			if (!butil.isInset(Lr_MCSD.getCustacct(), PS.CBMARGIN_ACCTYPE)) {

				Lr_MCSD_temp = JMILIB.cal_monthly_interest(conn, refconn, Lr_MCSD,
				    _pdate, "2");
				Lr_MCSD = JMILIB
				    .cal_stock_interest(conn, refconn, Lr_MCSD, _pdate, "2");

			} // if

			dumpLog("TEST8");

			// The pivot is an open out-lot, so it is replaced through its out keys.
			Ex_UpdMCSD1(conn, Lr_MCSD, "in");

			// The same reduction as in direct matching; trans_unit goes last so the cost ratio
			// uses the units held before this match.
			Gr_TRSTATUS.trans_seqno = Gr_TRSTATUS.trans_seqno + 1;
			Gr_TRSTATUS.trans_amt = Gr_TRSTATUS.trans_amt.subtract(Lr_MCSD
			    .getMatinamt());
			Gr_TRSTATUS.trans_amtmake = Gr_TRSTATUS.trans_amtmake.subtract(Lr_MCSD
			    .getMatinamtmake());
			Gr_TRSTATUS.trans_cost = Gr_TRSTATUS.trans_cost.subtract(Gr_TRSTATUS.trans_cost
			    .multiply(Lr_MCSD.getMatunit().divide(Gr_TRSTATUS.trans_unit, 10,
			        RoundingMode.HALF_UP)));
			Gr_TRSTATUS.trans_commbroker = Gr_TRSTATUS.trans_commbroker.subtract(Lr_MCSD
			    .getMatincommbroker());
			Gr_TRSTATUS.trans_commsub = Gr_TRSTATUS.trans_commsub.subtract(Lr_MCSD
			    .getMatincommsub());
			Gr_TRSTATUS.trans_vatbroker = Gr_TRSTATUS.trans_vatbroker
			    .subtract(Lr_MCSD.getMatinvatbroker());
			Gr_TRSTATUS.trans_vatsub = Gr_TRSTATUS.trans_vatsub.subtract(Lr_MCSD
			    .getMatinvatsub());
			Gr_TRSTATUS.trans_duty = Gr_TRSTATUS.trans_duty.subtract(Lr_MCSD
			    .getMatinduty());
			Gr_TRSTATUS.trans_paidamt = Gr_TRSTATUS.trans_paidamt.subtract(Lr_MCSD
			    .getMatpaidamt());
			Gr_TRSTATUS.trans_unit = Gr_TRSTATUS.trans_unit.subtract(Lr_MCSD
			    .getMatunit());

			if (fsutil.gt(Lr_MCSD_remain.getOutunit(), Lr_MCSD.getMatunit())) {

				Lr_MCSD_remain.setOutrealdate(_pdate);
				Lr_MCSD_remain.setOutseqno(Lr_MCSD_remain.getOutseqno() + 1);
				Lr_MCSD_remain.setOutunit(Lr_MCSD_remain.getOutunit().subtract(
				    Lr_MCSD.getMatunit()));

				Lr_MCSD_remain.setOutamt(Lr_MCSD_remain.getOutamt().subtract(
				    Lr_MCSD.getMatoutamt()));
				Lr_MCSD_remain.setOutamtmake(Lr_MCSD_remain.getOutamtmake().subtract(
				    Lr_MCSD.getMatoutamtmake()));

				// The cost removed uses the stored lot's out units. Example: 250 out units with
				// 100 matched keeps 60% of the out cost.
				outcost_temp = Lr_MCSD_remain.getOutcost().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
				        RoundingMode.HALF_UP));

				Lr_MCSD_remain.setOutcost(Lr_MCSD_remain.getOutcost().subtract(
				    outcost_temp));
				Lr_MCSD_remain.setOutcommbroker(Lr_MCSD_remain.getOutcommbroker()
				    .subtract(Lr_MCSD.getMatoutcommbroker()));
				Lr_MCSD_remain.setOutcommsub(Lr_MCSD_remain.getOutcommsub().subtract(
				    Lr_MCSD.getMatoutcommsub()));
				Lr_MCSD_remain.setOutvatbroker(Lr_MCSD_remain.getOutvatbroker()
				    .subtract(Lr_MCSD.getMatoutvatbroker()));
				Lr_MCSD_remain.setOutvatsub(Lr_MCSD_remain.getOutvatsub().subtract(
				    Lr_MCSD.getMatoutvatsub()));
				Lr_MCSD_remain.setOutduty(Lr_MCSD_remain.getOutduty().subtract(
				    Lr_MCSD.getMatoutduty()));

				dumpLog("TEST5");

				Ex_InsMCSD1(conn, Lr_MCSD_remain);

			} // if

			// Stops as soon as nothing is left; otherwise the next eligible lot is tried.
			if (fsutil.eq(Gr_TRSTATUS.trans_unit, G_zero)) {
				break; // while
			} // if

		} // while

		rs_mcsd.close();

	} // sbtp011_2_inmatch_stock

	/**
	 * Chooses and opens the lot query for ordered matching: mode "1" takes oldest first and "2"
	 * newest first. For outgoing (_inflag "0"), PS.DateMatchFlag picks in date ("0") or due date
	 * ("1") as the sort. It returns null when no case applies, for example mode "0" or an outgoing
	 * DateMatchFlag other than "0" or "1".
	 */
	public ResultSet sbtp011_2_open_matchstock_selection(Connection conn,
	    String _inflag, String acct_share_match, JTRContent Lr_JTR)
	    throws Exception {

		Trace.info("****** Open Match Stock Selection ******");

		String share_match = null;

		// Any non-zero mode is replaced by the share's FIFOFLAG setting when tstd has one for the
		// reference date.
		if (!fsutil.eq(acct_share_match, "0")) {

			share_match = sbtp011_2_get_fifosharecode(conn, Lr_JTR.getSharecode(),
			    Lr_JTR.getRefdate());
			if (share_match != null) {
				acct_share_match = share_match;
			}

		} // if

		ResultSet rs_mcsd = null;

		if (fsutil.eq(_inflag, "1") && fsutil.eq(acct_share_match, "1")) {

			rs_mcsd = C_MATCHSTOCK1(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode());

		} else if (fsutil.eq(PS.DateMatchFlag, "0") && fsutil.eq(_inflag, "0") &&
		    fsutil.eq(acct_share_match, "1")) {

			rs_mcsd = C_MATCHSTOCK2(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getPurpose());

		} else if (fsutil.eq(PS.DateMatchFlag, "1") && fsutil.eq(_inflag, "0") &&
		    fsutil.eq(acct_share_match, "1")) {

			rs_mcsd = C_MATCHSTOCK3(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getPurpose());

		} else if (fsutil.eq(_inflag, "1") && fsutil.eq(acct_share_match, "2")) {

			rs_mcsd = C_MATCHSTOCK4(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode());

		} else if (fsutil.eq(PS.DateMatchFlag, "0") && fsutil.eq(_inflag, "0") &&
		    fsutil.eq(acct_share_match, "2")) {

			rs_mcsd = C_MATCHSTOCK5(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode());

		} else if (fsutil.eq(PS.DateMatchFlag, "1") && fsutil.eq(_inflag, "0") &&
		    fsutil.eq(acct_share_match, "2")) {

			rs_mcsd = C_MATCHSTOCK6(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode());

		} // if

		return rs_mcsd;

	} // sbtp011_2_open_matchstock_selection

	/**
	 * Outgoing counterpart of sbtp011_2_in_directmatch_stock: each jtm row names an open in-lot,
	 * and that lot's out side is filled from Gr_TRSTATUS and matched. Unused in units are
	 * reinserted as a new open in-lot. That lot carries the unused share of amount, paid amount,
	 * cost, interest and charges.
	 */
	public void sbtp011_2_out_directmatch_stock(Connection conn,
	    Connection refconn, JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** Out Direct Match Stock ******");
		JTMContent Lr_JTM = new JTMContent();
		Lr_JTM.init(getGlobal());

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_remain = new MCSDContent();
		Lr_MCSD_remain.init(getGlobal());

		MCSDContent Lr_MCSD_temp = new MCSDContent();
		Lr_MCSD_temp.init(getGlobal());

		ResultSet rs_jtm = null;
		ResultSet rs_mcsd = null;

		rs_jtm = C_SelJTM1(conn, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR
		    .getRefno());

		while (rs_jtm.next()) {

			Lr_JTM.fetchResult(rs_jtm);

			rs_mcsd = C_DMatchStock(conn, Lr_JTR.getCustacct(), Lr_JTR
			    .getCustcode(), Lr_JTR.getSharecode(), Lr_JTM.getMatreftype(),
			    Lr_JTM.getMatrefdate(), Lr_JTM.getMatrefno(), "2");

			if (rs_mcsd != null && rs_mcsd.next()) {

				Lr_MCSD.fetchResult(rs_mcsd);
				Lr_MCSD_remain.fetchResult(rs_mcsd);

				Lr_MCSD.setOuttype(Lr_JTR.getReftype());
				Lr_MCSD.setOutdate(Lr_JTR.getRefdate());
				Lr_MCSD.setOutno(Lr_JTR.getRefno());
				Lr_MCSD.setOutseqno(Gr_TRSTATUS.trans_seqno);
				Lr_MCSD.setOutpurpose(Lr_JTR.getPurpose());
				Lr_MCSD.setOutcut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
				Lr_MCSD.setOutrealdate(_pdate);
				Lr_MCSD.setOutunit(Gr_TRSTATUS.trans_unit);
				Lr_MCSD.setOutamt(Gr_TRSTATUS.trans_amt);
				Lr_MCSD.setOutamtmake(Gr_TRSTATUS.trans_amtmake);
				Lr_MCSD.setOutcost(Gr_TRSTATUS.trans_cost);
				Lr_MCSD.setOutcommbroker(Gr_TRSTATUS.trans_commbroker);
				Lr_MCSD.setOutcommsub(Gr_TRSTATUS.trans_commsub);
				Lr_MCSD.setOutvatbroker(Gr_TRSTATUS.trans_vatbroker);
				Lr_MCSD.setOutvatsub(Gr_TRSTATUS.trans_vatsub);
				Lr_MCSD.setOutduty(Gr_TRSTATUS.trans_duty);
				Lr_MCSD.setXrdate(null);

				// The old amount and old paid amount are also split by the matched in share, which
				// the incoming path does not do.
				Lr_MCSD.setMatunit(Lr_MCSD.getInunit().min(
				    Lr_MCSD.getOutunit().min(Lr_JTM.getMatunit())));
				Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));

				Lr_MCSD.setMatdate(_pdate);

				Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinamt(Lr_MCSD.getInamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatinduty(Lr_MCSD.getInduty().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));

				// A zero in amount gives a zero matched commsub; otherwise it is the same residual
				// as on the incoming path.
				if (fsutil.eq(Lr_MCSD.getInamt(), G_zero)) {
					Lr_MCSD.setMatincommsub(G_zero);
				}else{
					Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt().subtract(
						    Lr_MCSD.getIncost().multiply(
						        Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)))
						    .subtract(Lr_MCSD.getMatincommbroker())
						    .subtract(Lr_MCSD.getMatinvatbroker()).subtract(
						        Lr_MCSD.getMatinvatsub()).add(Lr_MCSD.getMatinduty()));
				} 
				

				Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)));
				Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost().multiply(
				    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP)).subtract(
				    Lr_MCSD.getMatoutamt()).subtract(Lr_MCSD.getMatoutcommbroker())
				    .subtract(Lr_MCSD.getMatoutvatbroker()).subtract(
				        Lr_MCSD.getMatoutvatsub()).add(Lr_MCSD.getMatoutduty()));
				// Flags "1","0" mean a matched outgoing unit. post_mcsm lowers the positive units
				// and returns the moving-average cost of the units taken.
				Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
				    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD
				        .getSharecode(), Lr_MCSD.getOutpurpose(), Lr_MCSD.getMatunit(),
				    Lr_MCSD.getMatinamtmake(), Lr_MCSD.getMatinvatbroker(), "1", "0"));

				Lr_MCSD.setDirect("1");

				if (!butil.isInset(Lr_MCSD.getCustacct(), PS.CBMARGIN_ACCTYPE)) {

					Lr_MCSD_temp = JMILIB.cal_monthly_interest(conn, refconn,
					    Lr_MCSD, _pdate, "2");
					Lr_MCSD = JMILIB
					    .cal_stock_interest(conn, refconn, Lr_MCSD, _pdate, "2");

				} // if

				dumpLog("TEST11");

				Ex_UpdMCSD1(conn, Lr_MCSD, "out");

				Gr_TRSTATUS.trans_seqno = Gr_TRSTATUS.trans_seqno + 1;
				Gr_TRSTATUS.trans_amt = Gr_TRSTATUS.trans_amt.subtract(Lr_MCSD
				    .getMatoutamt());
				Gr_TRSTATUS.trans_amtmake = Gr_TRSTATUS.trans_amtmake
				    .subtract(Lr_MCSD.getMatoutamtmake());
				// The cost ratio uses trans_unit before its reduction at the end of this block.
				Gr_TRSTATUS.trans_cost = Gr_TRSTATUS.trans_cost
				    .subtract(Gr_TRSTATUS.trans_cost.multiply(Lr_MCSD.getMatunit()
				        .divide(Gr_TRSTATUS.trans_unit, 10, RoundingMode.HALF_UP)));
				Gr_TRSTATUS.trans_commbroker = Gr_TRSTATUS.trans_commbroker
				    .subtract(Lr_MCSD.getMatoutcommbroker());
				Gr_TRSTATUS.trans_commsub = Gr_TRSTATUS.trans_commsub
				    .subtract(Lr_MCSD.getMatoutcommsub());
				Gr_TRSTATUS.trans_vatbroker = Gr_TRSTATUS.trans_vatbroker
				    .subtract(Lr_MCSD.getMatoutvatbroker());
				Gr_TRSTATUS.trans_vatsub = Gr_TRSTATUS.trans_vatsub
				    .subtract(Lr_MCSD.getMatoutvatsub());
				Gr_TRSTATUS.trans_duty = Gr_TRSTATUS.trans_duty.subtract(Lr_MCSD
				    .getMatoutduty());
				Gr_TRSTATUS.trans_paidamt = Gr_TRSTATUS.trans_paidamt
				    .subtract(Lr_MCSD.getMatpaidamt());
				Gr_TRSTATUS.trans_unit = Gr_TRSTATUS.trans_unit.subtract(Lr_MCSD
				    .getMatunit());

				// The remainder's inunit is reduced last, so the interest ratios above still
				// divide by the lot's original units. Example: 600 units, 200 matched and accrued
				// interest 90 leave 60 with the remainder.
				if (fsutil.gt(Lr_MCSD_remain.getInunit(), Lr_MCSD.getMatunit())) {

					Lr_MCSD_remain.setInrealdate(_pdate);
					Lr_MCSD_remain.setInseqno(Lr_MCSD_remain.getInseqno() + 1);
					Lr_MCSD_remain.setInamt(Lr_MCSD_remain.getInamt().subtract(
					    Lr_MCSD.getMatinamt()));
					Lr_MCSD_remain.setPaidamt(Lr_MCSD_remain.getPaidamt().subtract(
					    Lr_MCSD.getMatpaidamt()));
					Lr_MCSD_remain.setInamtmake(Lr_MCSD_remain.getInamtmake().subtract(
					    Lr_MCSD.getMatinamtmake()));
					Lr_MCSD_remain.setIncost(Lr_MCSD_remain.getIncost().subtract(
					    Lr_MCSD_remain.getIncost().multiply(
					        Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP))));

					Lr_MCSD_remain
					    .setAccumint(Lr_MCSD_remain.getAccumint().subtract(
					        Lr_MCSD_remain.getAccumint().multiply(
					            Lr_MCSD.getMatunit().divide(Lr_MCSD_remain.getInunit(), 10, RoundingMode.HALF_UP))));

					Lr_MCSD_remain.setIntold(Lr_MCSD_remain.getIntold().subtract(
					    Lr_MCSD_remain.getIntold().multiply(
					        Lr_MCSD.getMatunit().divide(Lr_MCSD_remain.getInunit(), 10, RoundingMode.HALF_UP))));

					Lr_MCSD_remain.setIncommbroker(Lr_MCSD_remain.getIncommbroker()
					    .subtract(Lr_MCSD.getMatincommbroker()));
					Lr_MCSD_remain.setIncommsub(Lr_MCSD_remain.getIncommsub().subtract(
					    Lr_MCSD.getMatincommsub()));
					Lr_MCSD_remain.setInvatbroker(Lr_MCSD_remain.getInvatbroker()
					    .subtract(Lr_MCSD.getMatinvatbroker()));
					Lr_MCSD_remain.setInvatsub(Lr_MCSD_remain.getInvatsub().subtract(
					    Lr_MCSD.getMatinvatsub()));
					Lr_MCSD_remain.setInduty(Lr_MCSD_remain.getInduty().subtract(
					    Lr_MCSD.getMatinduty()));
					Lr_MCSD_remain.setInunit(Lr_MCSD_remain.getInunit().subtract(
					    Lr_MCSD.getMatunit()));

					dumpLog("TEST2");

					Ex_InsMCSD1(conn, Lr_MCSD_remain);

				} // if

				if (fsutil.eq(Gr_TRSTATUS.trans_unit, G_zero)) {
					rs_mcsd.close();
					break; // while
				} // if

			} // if

			rs_mcsd.close();

		} // while

		rs_jtm.close();

	} // sbtp011_2_out_directmatch_stock

	/**
	 * Ordered matching for an outgoing transaction against open in-lots, with two filters. The
	 * lot's in type plus in purpose must be in the match set, and sbtp011_2_check_oextend_case
	 * must allow the lot's in date. Matched lots are rewritten, and partly used ones are
	 * reinserted as in sbtp011_2_out_directmatch_stock.
	 */
	public void sbtp011_2_outmatch_stock(Connection conn, Connection refconn,
	    JTRContent Lr_JTR, Date _pdate) throws Exception {

		Trace.info("****** Out Match Stock ******");
		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_remain = new MCSDContent();
		Lr_MCSD_remain.init(getGlobal());

		MCSDContent Lr_MCSD_temp = new MCSDContent();
		Lr_MCSD_temp.init(getGlobal());

		String _matching_refer = null;

		ResultSet rs_mcsd = sbtp011_2_open_matchstock_selection(conn, "0",
		    Gr_TRSTATUS.acct_share_match, Lr_JTR);

		if (rs_mcsd == null) {
			return;
		} // if

		while (rs_mcsd.next()) {

			Lr_MCSD.fetchResult(rs_mcsd);

			_matching_refer = Lr_MCSD.getIntype().trim()
			    + Lr_MCSD.getInpurpose();

			if (!butil.isInset(_matching_refer, Gr_TRSTATUS.match_set)) {
				continue;
			} // if

			if (!sbtp011_2_check_oextend_case(conn, Gr_TRSTATUS.cust_share_net,
			    Lr_JTR.getCustcode(), Lr_MCSD.getIndate(), Lr_JTR.getRefdate())) {
				continue;
			} // if

			// The remainder copy is taken after both filters pass and before Lr_MCSD's out side is
			// overwritten.
			Lr_MCSD_remain.fetchResult(rs_mcsd);

			Lr_MCSD.setOuttype(Lr_JTR.getReftype());
			Lr_MCSD.setOutdate(Lr_JTR.getRefdate());
			Lr_MCSD.setOutno(Lr_JTR.getRefno());
			Lr_MCSD.setOutseqno(Gr_TRSTATUS.trans_seqno);
			Lr_MCSD.setOutpurpose(Lr_JTR.getPurpose());
			Lr_MCSD.setOutcut(String.valueOf(Gr_TRSTATUS.trans_cutorder));
			Lr_MCSD.setOutrealdate(_pdate);
			Lr_MCSD.setOutunit(Gr_TRSTATUS.trans_unit);
			Lr_MCSD.setOutamt(Gr_TRSTATUS.trans_amt);
			Lr_MCSD.setOutamtmake(Gr_TRSTATUS.trans_amtmake);
			Lr_MCSD.setOutcost(Gr_TRSTATUS.trans_cost);
			Lr_MCSD.setOutcommbroker(Gr_TRSTATUS.trans_commbroker);
			Lr_MCSD.setOutcommsub(Gr_TRSTATUS.trans_commsub);
			Lr_MCSD.setOutvatbroker(Gr_TRSTATUS.trans_vatbroker);
			Lr_MCSD.setOutvatsub(Gr_TRSTATUS.trans_vatsub);
			Lr_MCSD.setOutduty(Gr_TRSTATUS.trans_duty);

			dumpLog("XXX [" + Gr_TRSTATUS.trans_commbroker + "][" +
			  Gr_TRSTATUS.trans_vatbroker+"][" + Gr_TRSTATUS.trans_vatsub + "][" +
			  Gr_TRSTATUS.trans_duty + "]");

			dumpLog("XXX [" + Lr_MCSD.getOutcommbroker() + "][" +
				Lr_MCSD.getOutvatbroker()+"][" + Lr_MCSD.getOutvatsub() + "][" + 
				Lr_MCSD.getOutduty() + "]");

			// .. Calc Matched amount
			if (fsutil.lt(Lr_MCSD.getInunit(), Lr_MCSD.getOutunit())) {
				Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			} else {
				Lr_MCSD.setMatunit(Lr_MCSD.getOutunit());
			} // if

			// The old amount and old paid amount are split by the in-unit share, as in outgoing
			// direct matching.
			Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold().multiply(Lr_MCSD.getMatunit()
			    .divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)));

			Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));

			Lr_MCSD.setMatdate(_pdate);

			Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt().multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake().multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker().multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker().multiply((Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
		        RoundingMode.HALF_UP))));
		
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub().multiply((Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP))));
			
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty().multiply((Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10,
			        RoundingMode.HALF_UP))));
			
			// Here the test is on the lot's in commsub rather than its in amount: a zero in
			// commsub gives a zero matched commsub.
			if (fsutil.eq(Lr_MCSD.getIncommsub(), G_zero)) {
				Lr_MCSD.setMatincommsub(G_zero);
			} else {
				Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getIncost()
						.multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), 10, RoundingMode.HALF_UP)))
			    .subtract(Lr_MCSD.getMatincommbroker())
			    .subtract(Lr_MCSD.getMatinvatbroker()).subtract(Lr_MCSD.getMatinvatsub())
			    .add(Lr_MCSD.getMatinduty()));
			}

			// Unlike the other shares, the amount is multiplied by matunit before dividing by
			// outunit, so it is rounded once at 10 places. Example: out amount 7,000 with 100 of
			// 300 units gives 2,333.3333333333.
			Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt().multiply(Lr_MCSD.getMatunit())
			    .divide(Lr_MCSD.getOutunit(), 10, RoundingMode.HALF_UP));
			
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			dumpLog("DDD [" + Lr_MCSD.getMatoutcommbroker() + "][" +
			    Lr_MCSD.getOutcommbroker() + "][" + Lr_MCSD.getMatunit() + "][" +
			    Lr_MCSD.getOutunit() + "]");

			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));
			
			Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)));

			Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost().multiply(
			    Lr_MCSD.getMatunit().divide(Lr_MCSD.getOutunit(), 10,
			        RoundingMode.HALF_UP)).subtract(Lr_MCSD.getMatoutamt()).subtract(
			    Lr_MCSD.getMatoutcommbroker()).subtract(Lr_MCSD.getMatoutvatbroker())
			    .subtract(Lr_MCSD.getMatoutvatsub()).add(Lr_MCSD.getMatoutduty()));

			Lr_MCSD.setMatcost(sbtp011_2_post_mcsm(conn, Lr_MCSD.getCustacct(),
			    Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(), Lr_MCSD.getSharecode(),
			    Lr_MCSD.getOutpurpose(), Lr_MCSD.getMatunit(), Lr_MCSD
			        .getMatinamtmake(), Lr_MCSD.getMatinvatbroker(), "1", "0"));

			Lr_MCSD.setDirect("0");

			if (!butil.isInset(Lr_MCSD.getCustacct(), PS.CBMARGIN_ACCTYPE)) {

				Lr_MCSD_temp = JMILIB.cal_monthly_interest(conn, refconn, Lr_MCSD,
				    _pdate, "2");
				Lr_MCSD = JMILIB
				    .cal_stock_interest(conn, refconn, Lr_MCSD, _pdate, "2");

			} // if

			dumpLog("TEST9");

			// Flag "out" deletes the open in-lot by its in keys.
			Ex_UpdMCSD1(conn, Lr_MCSD, "out");

			Gr_TRSTATUS.trans_seqno = Gr_TRSTATUS.trans_seqno + 1;
			Gr_TRSTATUS.trans_amt = Gr_TRSTATUS.trans_amt.subtract(Lr_MCSD
			    .getMatoutamt());
			Gr_TRSTATUS.trans_amtmake = Gr_TRSTATUS.trans_amtmake.subtract(Lr_MCSD
			    .getMatoutamtmake());
			// Divides by trans_unit before it is reduced at the end of this block, so the ratio
			// uses the units held before this match.
			Gr_TRSTATUS.trans_cost = Gr_TRSTATUS.trans_cost.subtract(Gr_TRSTATUS.trans_cost
			    .multiply(Lr_MCSD.getMatunit().divide(Gr_TRSTATUS.trans_unit, 10,
			        RoundingMode.HALF_UP)));

			dumpLog("ZZZ [" + Gr_TRSTATUS.trans_commbroker + "][" +
			    Lr_MCSD.getMatoutcommbroker() + "]");

			Gr_TRSTATUS.trans_commbroker = fsutil.minus(Gr_TRSTATUS.trans_commbroker,
			    Lr_MCSD.getMatoutcommbroker());
			
			Gr_TRSTATUS.trans_commsub = Gr_TRSTATUS.trans_commsub
			    .subtract(Lr_MCSD.getMatoutcommsub());
			Gr_TRSTATUS.trans_vatbroker = Gr_TRSTATUS.trans_vatbroker
			    .subtract(Lr_MCSD.getMatoutvatbroker());
			Gr_TRSTATUS.trans_vatsub = Gr_TRSTATUS.trans_vatsub
			    .subtract(Lr_MCSD.getMatoutvatsub());
			Gr_TRSTATUS.trans_duty = Gr_TRSTATUS.trans_duty.subtract(Lr_MCSD
			    .getMatoutduty());
			Gr_TRSTATUS.trans_paidamt = Gr_TRSTATUS.trans_paidamt
			    .subtract(Lr_MCSD.getMatpaidamt());
			Gr_TRSTATUS.trans_unit = Gr_TRSTATUS.trans_unit.subtract(Lr_MCSD
			    .getMatunit());

			dumpLog("XXX2 [" + Gr_TRSTATUS.trans_commbroker + "][" +
			    Gr_TRSTATUS.trans_vatbroker+ "][" + Gr_TRSTATUS.trans_vatsub + "][" + 
			    Gr_TRSTATUS.trans_duty + "]");

			// The ratios below divide by Lr_MCSD_remain's in units, which keep the original count
			// until the last update in this block.
			if (fsutil.gt(Lr_MCSD_remain.getInunit(), Lr_MCSD.getMatunit())) {

				Lr_MCSD_remain.setInrealdate(_pdate);
				Lr_MCSD_remain.setInseqno(Lr_MCSD_remain.getInseqno() + 1);
				Lr_MCSD_remain.setInamt(Lr_MCSD_remain.getInamt().subtract(
				    Lr_MCSD.getMatinamt()));
				Lr_MCSD_remain.setPaidamt(Lr_MCSD_remain.getPaidamt().subtract(
				    Lr_MCSD.getMatpaidamt()));
				Lr_MCSD_remain.setInamtmake(Lr_MCSD_remain.getInamtmake().subtract(
				    Lr_MCSD.getMatinamtmake()));

				Lr_MCSD_remain
				    .setIncost(Lr_MCSD_remain.getIncost().subtract(
				        Lr_MCSD_remain.getIncost().multiply(
				            Lr_MCSD.getMatunit().divide(Lr_MCSD_remain.getInunit(), 10,
				                RoundingMode.HALF_UP))));
				Lr_MCSD_remain.setAccumint(Lr_MCSD_remain.getAccumint().subtract(
				    Lr_MCSD_remain.getAccumint().multiply(
				        Lr_MCSD.getMatunit().divide(Lr_MCSD_remain.getInunit(), 10,
				            RoundingMode.HALF_UP))));
				Lr_MCSD_remain.setIntold(Lr_MCSD_remain.getIntold().subtract(
				    Lr_MCSD_remain.getIntold().multiply(
				        Lr_MCSD.getMatunit().divide(Lr_MCSD_remain.getInunit(), 10,
				            RoundingMode.HALF_UP))));

				Lr_MCSD_remain.setIncommbroker(Lr_MCSD_remain.getIncommbroker()
				    .subtract(Lr_MCSD.getMatincommbroker()));
				Lr_MCSD_remain.setIncommsub(Lr_MCSD_remain.getIncommsub().subtract(
				    Lr_MCSD.getMatincommsub()));
				Lr_MCSD_remain.setInvatbroker(Lr_MCSD_remain.getInvatbroker()
				    .subtract(Lr_MCSD.getMatinvatbroker()));
				Lr_MCSD_remain.setInvatsub(Lr_MCSD_remain.getInvatsub().subtract(
				    Lr_MCSD.getMatinvatsub()));
				Lr_MCSD_remain.setInduty(Lr_MCSD_remain.getInduty().subtract(
				    Lr_MCSD.getMatinduty()));
				Lr_MCSD_remain.setInunit(Lr_MCSD_remain.getInunit().subtract(
				    Lr_MCSD.getMatunit()));

				dumpLog("TEST7");

				Ex_InsMCSD1(conn, Lr_MCSD_remain);

			} // if

			if (fsutil.eq(Gr_TRSTATUS.trans_unit, G_zero)) {
				break; // while
			} // if

		} // while

		rs_mcsd.close();

	} // sbtp011_2_outmatch_stock

	/***********************************************************************************/

	public BigDecimal sbtp011_2_post_mcsm(Connection conn, String _custacct,
	    String _custcode, String _account, String _sharecode, String _purpose,
	    BigDecimal _unit, BigDecimal _amt, BigDecimal _vat, String fn_matflag,
	    String _inflag) throws Exception {

		// Applies one lot movement to the position row and returns the matched cost. _inflag "1"
		// is the in side: unmatched units (fn_matflag "0") add to the positive units and both cost
		// pools, and matched units reduce the negative units and return the amount. The out side
		// mirrors this: unmatched units add to the negative units, and matched units leave the
		// positive side at moving-average cost. Unmatched movements return zero.
		Trace.info("****** Post MCSM ******");

		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		BigDecimal matcost = G_zero;

		Lr_MCSM.setMavgamt(G_zero);
		Lr_MCSM.setFifoamt(G_zero);

		ResultSet rs_mcsm = C_SelMCSM1(conn, _custacct, _custcode, _sharecode,
		    _purpose);

		// .........................................................................................

		if (fsutil.eq(_inflag, "1")) {

			// With vat_flag "0", broker VAT is removed from the in amount before it reaches the
			// pools; the out side adds it instead.
			if (fsutil.eq(Gr_TRSTATUS.vat_flag, "0")) {

				_amt = _amt.subtract(_vat);
			} // if

			if (rs_mcsm != null && rs_mcsm.next()) {

				// update position
				Lr_MCSM.fetchResult(rs_mcsm);

				if (fsutil.eq(fn_matflag, "0")) {

					Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));

					Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_amt));
					Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_amt));

				}
				else {
					// For a matched incoming unit the matched cost is the VAT-adjusted amount
					// passed in.
					matcost = _amt;

					// Example: 500 negative units with 200 matched leave 300.
					Lr_MCSM.setNegativeunit(Lr_MCSM.getNegativeunit().subtract(_unit));

					// matched more units than the negative position holds
					if (fsutil.lt(Lr_MCSM.getNegativeunit(), G_zero))

					{

						G_msg = "Account No. [" + _custcode + "] Share Code [" +
						    _sharecode + "] Purpose [" + _purpose + "] " +
						    "Have volume of match in MCSD But No volume of match in MCSM";
						dumpLog(G_msg);

						abort();

					} // if

				} // if

				/***** IF(POSITIVEUNIT = 0) THEN MAVGAMT=FIFOAMT=0;*****/

				if (fsutil.eq(Lr_MCSM.getPositiveunit(), G_zero)) {
					// With no positive units left, neither cost pool keeps a value.
					Lr_MCSM.setMavgamt(G_zero);
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				// A pool that has gone below zero is clamped to zero before the row is written.
				if (fsutil.lt(Lr_MCSM.getFifoamt(), G_zero)) {
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				if (fsutil.lt(Lr_MCSM.getMavgamt(), G_zero)) {
					Lr_MCSM.setMavgamt(G_zero);
				} // if

				Ex_UpdMCSM1(conn, Lr_MCSM);

			} else {

				// insert position
				if (fsutil.eq(fn_matflag, "0")) {

					// With no position row yet, an unmatched movement creates one holding this
					// unit count and this amount in both pools.
					Lr_MCSM.setCustacct(_custacct);
					Lr_MCSM.setCustcode(_custcode);
					Lr_MCSM.setAccount(_account);
					Lr_MCSM.setSharecode(_sharecode);
					Lr_MCSM.setPurpose(_purpose);

					Lr_MCSM.setPositiveunit(_unit);
					Lr_MCSM.setNegativeunit(G_zero);

					Lr_MCSM.setMavgamt(_amt);
					Lr_MCSM.setFifoamt(_amt);

				}
				else {

					// A matched movement with no position row is logged and passed to abort().
					G_msg = "Account No. [" + _custacct + "-" + _custcode + "] " +
					    "Share Code [" + _sharecode + "] " + "Purpose [" + _purpose +
					    "] " +
					    "Have volume of match in MCSD But No volume of match in MCSM";
					dumpLog(G_msg);

					abort();

				} // if

				if (fsutil.lt(Lr_MCSM.getFifoamt(), G_zero)) {
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				if (fsutil.lt(Lr_MCSM.getMavgamt(), G_zero)) {
					Lr_MCSM.setMavgamt(G_zero);
				} // if

				Ex_InsMCSM1(conn, Lr_MCSM);

			} // if

		}
		else {

			if (fsutil.eq(Gr_TRSTATUS.vat_flag, "0")) {
				_amt = _amt.add(_vat);
			} // if

			if (rs_mcsm != null && rs_mcsm.next()) {

				// update position
				Lr_MCSM.fetchResult(rs_mcsm);

				if (fsutil.eq(fn_matflag, "0")) {

					// Unmatched outgoing units only grow the negative side, and the pools keep
					// their stored values.
					Lr_MCSM.setNegativeunit(Lr_MCSM.getNegativeunit().add(_unit));

				}
				else {
					/***** availabe stock unit (UNIT) MUST GE MATCHING ****/
					dumpLog("mavgamt=" + Lr_MCSM.getMavgamt() + " unit=" + _unit + "  posi=" + Lr_MCSM.getPositiveunit());
					// Matched out units take moving-average cost in proportion. Example: a 12,000
					// pool with 400 positive units and 100 matched gives a ratio of 0.25, a cost
					// of 3,000, a pool of 9,000 and 300 units. The FIFO pool is reduced by the
					// amount passed instead. A zero positive unit count makes this divide throw
					// ArithmeticException.
					matcost = Lr_MCSM.getMavgamt().multiply(
					    _unit.divide(Lr_MCSM.getPositiveunit(), 10, RoundingMode.HALF_UP));

					Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().subtract(_unit));

					Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(matcost));
					Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(_amt));

					// matched more units than the positive position holds
					if (fsutil.lt(Lr_MCSM.getPositiveunit(), G_zero))

					{

						G_msg = "Account No. [" + _custacct + "-" + _custcode + "] " +
						    "Share Code [" + _sharecode + "] " + "Purpose [" +
						    _purpose + "] " +
						    "Have volume of match in MCSD But No volume of match in MCSM";
						dumpLog(G_msg);

						abort();

					} // if

				} // if

				/***** IF(POSITIVEUNIT = 0) THEN MAVGAMT=FIFOAMT=0; ****/

				if (fsutil.eq(Lr_MCSM.getPositiveunit(), G_zero)) {
					Lr_MCSM.setMavgamt(G_zero);
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				if (fsutil.lt(Lr_MCSM.getFifoamt(), G_zero)) {
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				if (fsutil.lt(Lr_MCSM.getMavgamt(), G_zero)) {
					Lr_MCSM.setMavgamt(G_zero);
				} // if

				Ex_UpdMCSM1(conn, Lr_MCSM);

			} else {

				// insert position

				if (fsutil.eq(fn_matflag, "0")) {

					Lr_MCSM.setCustacct(_custacct);
					Lr_MCSM.setCustcode(_custcode);
					Lr_MCSM.setAccount(_account);
					Lr_MCSM.setSharecode(_sharecode);
					Lr_MCSM.setPurpose(_purpose);

					// A new row for an unmatched outgoing movement holds only negative units and
					// zero pools.
					Lr_MCSM.setPositiveunit(G_zero);
					Lr_MCSM.setNegativeunit(_unit);

					Lr_MCSM.setMavgamt(G_zero);
					Lr_MCSM.setFifoamt(G_zero);

				} else {

					G_msg = "Account No. [" + _custacct + "-" + _custcode + "] " +
					    "Share Code [" + _sharecode + "] " + "Purpose [" + _purpose +
					    "] " +
					    "Have volume of match in MCSD But No volume of match in MCSM";
					dumpLog(G_msg);
					abort();

				} // if

				if (fsutil.lt(Lr_MCSM.getFifoamt(), G_zero)) {
					Lr_MCSM.setFifoamt(G_zero);
				} // if

				if (fsutil.lt(Lr_MCSM.getMavgamt(), G_zero)) {
					Lr_MCSM.setMavgamt(G_zero);
				} // if

				Ex_InsMCSM1(conn, Lr_MCSM);

			} // if

		} // if

		// The caller stores the returned value as the lot's matched cost.
		rs_mcsm.close();

		return (matcost);

	} // sbtp011_2_post_mcsm

} // SBTP011S2
