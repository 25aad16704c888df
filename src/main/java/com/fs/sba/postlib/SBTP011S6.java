/*
 * Builds CN/DN note rows in jcdm from the day's open jcdd detail rows, then stamps each detail row
 * with the note it was netted into. maingencustcndn drives the work: for fn_flag "1" it first
 * calls check_netyesterday, which, per PS.NetYesterDay mode, rewrites transtype2 and sets a
 * ten-letter trxteamid marker on today's transtype 1 rows using signed net sums from the
 * sumofnet_jcdd family. It then walks C_CSelJCDD1's ordered rows and builds a signed net per group
 * until sbtp011_6_checkchange reports a break. For each group it sets paytype and due date,
 * spreads the amount back onto the rows through sbtp011_6_update_jcdd (which turns markers into
 * transtype2 values), may re-net through a temporary table and draw tax reference numbers from
 * ttrn, then inserts the note. initial must run first because it sets PS, the libraries and the
 * temporary table, and fields such as G_XMODE_FLAG, G_NETAMTFIFO, G_account and G_Accisclosed
 * carry state across calls on the same instance.
 */
package com.fs.sba.postlib;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MBFSContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TTRNContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Inherits from SBAPostUnit the helpers used unqualified throughout (dblib, fsutil, butil,
 * bformat, dumpLog, abort, getTableName, createTemporaryTable, getGlobal) and the PS field that
 * initial assigns.
 */
public class SBTP011S6 extends SBAPostUnit {

	/**
	 * Placeholder instances; initial replaces both with ones built from getGlobal(), so any call
	 * made before initial runs against these defaults.
	 */
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary stlib  = new StockLibrary();

	/**
	 * Shared GenerateRefer instance; maingencustcndn asks it for each new cdrefno with the pattern
	 * "#####", the chosen CN or DN type and the note date as a string.
	 */
	private GenerateRefer grefer = GenerateRefer.getInstance();

	



	/**
	 * G_credit_reftype and G_debit_reftype are the only two values written to jcdm.s_cdreftype: a
	 * positive group net gives G_credit_reftype, a zero or negative net gives G_debit_reftype.
	 * They also decide which rows absorb the amount in sbtp011_6_update_jcdd and
	 * sbtp011_6_renetamt.
	 */
	private String G_credit_reftype = "CN";
	private String G_debit_reftype  = "DN";
	/**
	 * Run types for tax reference counters in ttrn: G_tax_reftype serves fn_flag "1" and
	 * G_Monthtax_reftype serves fn_flag "2" or "11".
	 */
	private String G_tax_reftype  = "TY";
	private String G_Monthtax_reftype = "TZ";



	/**
	 * Delegates with a null GlobalBean, so setGlobalBean receives null.
	 */
	public SBTP011S6() {
		this(null);
	}

	/**
	 * Registers the unit name "SBTP011S6" with SBAPostUnit before attaching the bean.
	 */
	public SBTP011S6(GlobalBean gb) {
		super("SBTP011S6");


		setGlobalBean(gb);

	}


	/**
	 * Read only by is_DN: "1" makes a zero net count as not DN, any other value makes zero count
	 * as DN. maingencustcndn does not consult it and writes a zero group as G_debit_reftype either
	 * way.
	 */
	private String G_fair_contractnote_isCN = "1";

	/**
	 * Customer type whose jcdm and jcdd remaining amounts are forced to zero, and which gets a
	 * fn_flag "1" tax reference only when PS.GenPortTaxInvoice is "1".
	 */
	private String G_port_custtype = "5";

	/**
	 * Customer type whose rows are treated as inflag "1" (subtracted from the net) whenever
	 * G_XMODE_FLAG is not "1", instead of asking stlib.getInFlag.
	 */
	private String G_subbroke_custtype = "3";


	/**
	 * Compared with the note's customer type when deciding tax numbering: custtype "5" qualifies
	 * under PS.GenSDCTaxInvoice and custtype "1" under PS.GenBrokTaxInvoice. G_SDC_loctype equals
	 * G_port_custtype, so a port customer needs both GenPortTaxInvoice and GenSDCTaxInvoice set to
	 * "1".
	 */
	private String G_SDC_loctype = "5";

	private String G_Brok_loctype = "1";



	/**
	 * Default kept when the CB setting CBNETOFFCASHINT is missing; maingencustcndn reloads it each
	 * call, and "0" makes sbtp011_6_checkchange break transtype 6/4 groups on every reftype
	 * change.
	 */
	private String G_CBNETOFFCASHINT = "1";


	/**
	 * Reloaded from the POST setting NETAMTFIFO on every maingencustcndn call; only "1" turns on
	 * the temporary-table re-netting in sbtp011_6_init_renetamt, sbtp011_6_keep_renetamt and
	 * sbtp011_6_renetamt.
	 */
	private String G_NETAMTFIFO = "0";

	/**
	 * Loaded by prepareTCC2: "1" keeps tax counters per branch, "0" uses the head office counter
	 * with no branch prefix, and any other value reads the head office counter but still prefixes
	 * the branch in sbtp011_6_gettaxreferbranch.
	 */
	private String G_TAXREFERBRANCH = "0";

	/**
	 * Set at the start of every maingencustcndn call, "1" for fn_flag "3" and "0" otherwise; null
	 * until the first call.
	 */
	private String G_XMODE_FLAG = null;



	/**
	 * Paytype forced onto transtype 5/1 notes whose account sbtp011_6_isClosed reports closed.
	 */
	private String  G_paytype4closeaccX = "06";
    /**
     * Cached closed flag for the account held in G_account; it is only meaningful while
     * sbtp011_6_isClosed keeps receiving that same account.
     */
    private boolean G_Accisclosed = false;

	private String G_account = "xxxx";
	/**
	 * Scratch text for log lines; it is overwritten before each dumpLog, so its value means
	 * nothing between calls.
	 */
	private String G_msg = "";
	/**
	 * Shared zero; BigDecimal is immutable, so the accumulators reassigned from it never change
	 * it.
	 */
	private BigDecimal G_zero = BigDecimal.ZERO;


	/**
	 * Returns true when no jcdm DN row of transtype 1/0 exists for the customer on the date
	 * dblib.getDimTime derives from _pdate and _day (callers pass -1, -2 or -3); one or more such
	 * rows give false. check_netyesterday uses true to pick the branch it logs as yesterday being
	 * CN.
	 */
	private boolean beforedaynoDN(Connection conn, Connection refconn, 
		       String _custacct, String _custcode, Date _pdate, int _day) throws Exception {
		boolean _result = true;
		int _count = 0;
		
		// The date shift runs on refconn while the jcdm count runs on conn, so both connections
		// must be open.
		Date _bfdate = dblib.getDimTime(refconn, _pdate, _day);
		_count = C_SelJCDM2(conn, _custacct, _custcode, _bfdate);
		
		if(_count != 0) {
			_result = false;
		}
		
		return _result;
		
	}

	/**
	 * Follows mcsd from the given out-side key (type, date, number, seqno) to its in-side document
	 * and returns true only when that document's first jcdd row carries s_cdreftype "CN". With no
	 * mcsd row, or a null or other cdreftype, it returns false; only the first mcsd row is
	 * examined.
	 */
	private boolean BU_Yesterday_is_CN(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
		boolean _result = false;

		String _intype = "";
		Date _indate = null;
		String _inno = "";
		String _cdreftype = null;

		ResultSet rs_mcsd = C_SelMCSD(conn, _reftype, _refdate, _refno, _seqno);
		if(rs_mcsd != null && rs_mcsd.next()) {
		   _intype = rs_mcsd.getString("s_intype");
		   _indate = rs_mcsd.getDate("s_indate");
		   _inno = rs_mcsd.getString("s_inno");

		   _cdreftype = C_SelJCDD_Chk(conn, _intype, _indate, _inno);

		   if(_cdreftype != null && fsutil.eq(_cdreftype, "CN")) {
			  _result = true;
		   }
		}
		// Closed here whether or not a row matched, because C_SelMCSD leaves closing to its
		// caller.
		if(rs_mcsd != null) {
		   rs_mcsd.close();
		}

		return _result;
	}

	/**
	 * Main cursor for maingencustcndn over open rows edited on _pdate. sbtp011_6_checkchange only
	 * compares consecutive rows, so this ORDER BY decides which rows can fall into one note;
	 * changing it changes how notes are split.
	 */
	private ResultSet C_CSelJCDD1(Connection conn, Date _pdate, String _custtype, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		// The fixed s_cdrefdate literal marks rows not yet stamped; Ex_UpdJCDD1 and Ex_UpdJCDD3
		// replace it with the note date, so stamped rows drop out of this and every other open-row
		// query.
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		
		// In repost mode the cursor is limited to the one customer given; otherwise postflag "0"
		// limits it to the user's transaction branch, and any other postflag takes every branch.
		if(PS.KN_REPOST != 0) {
		   knsql.append(" and s_custtype     = ?s_custtype ");
		   knsql.append(" and s_custacct     = ?s_custacct ");
		   knsql.append(" and s_custcode     = ?s_custcode ");

		   knsql.setParameter("s_custtype", _custtype);
		   knsql.setParameter("s_custacct", _custacct);
		   knsql.setParameter("s_custcode", _custcode);
	    }
	    else if(fsutil.eq(getPostflag(), "0")) {
		    knsql.append(" and s_trxbranch = ?s_trxbranch ");
		    knsql.setParameter("s_trxbranch", getUserbranch());
	    }

		knsql.append(" order by s_trxbranch, ");
		
		// Market joins the sort only when netting is per market (NetBSDCwithSET "0"), matching the
		// market break in sbtp011_6_checkchange.
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		  knsql.append(" s_xchgmkt, ");
		}
		
		knsql.append(" s_transtype1,s_transtype2, s_custcode, s_custacct,s_duedate, ");
	    knsql.append(" s_reftype,s_instflag,s_sharecode,s_refdate,s_refno,s_seqno ");
	    knsql.setParameter("s_editdate", _pdate);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Open transtype 1 rows with transtype2 0 or 4 for one customer, feeding sumofnet_jcdd. The
	 * market filter is added only when NetBSDCwithSET is "0"; otherwise _xchgmkt is ignored.
	 */
	private ResultSet C_CSelJCDD12(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('0','4') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
		}
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * As C_CSelJCDD12 but transtype2 0 only; feeds sumofnet_jcdd1 and sumofnet_jcdd1new.
	 */
	private ResultSet C_CSelJCDD13(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '0' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
	    }
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Open transtype 1/4 rows for _pdate, walked by check_netyesterday modes 1, 2, 3, 6 and 7. The
	 * customer filter applies only in repost mode, so otherwise the cursor returns every
	 * customer's transtype 1/4 rows for the date; ordering by market and custcode keeps each
	 * customer's rows together for the Keep_JCDD cache.
	 */
	private ResultSet C_CSelJCDD14(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '4' ");
		if(PS.KN_REPOST != 0) {
		    knsql.append(" and s_custacct = ?s_custacct ");
		    knsql.append(" and s_custcode = ?s_custcode ");
		    knsql.setParameter("s_custacct", _custacct);
			knsql.setParameter("s_custcode", _custcode);
		}
		knsql.append(" order by ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		    knsql.append(" s_xchgmkt, ");
		}
		knsql.append(" s_custcode"); 
	    knsql.setParameter("s_editdate", _pdate);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Open transtype 1 rows with transtype2 0 or 2 for one customer, market-filtered as in
	 * C_CSelJCDD12; feeds sumofnet_jcdd2.
	 */
	private ResultSet C_CSelJCDD15(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('0','2') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
		}
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 4 rows for one customer with no market filter; modes 4, 5 and 8 rewrite every row
	 * it returns.
	 */
	private ResultSet C_CSelJCDD16(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '4' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");

	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 2 or 4 rows; the first pass of modes 4 and 8 walks these.
	 */
	private ResultSet C_CSelJCDD17(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('2','4') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");

	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 2 rows only; the second pass of modes 4 and 8 reads it after the first pass, so
	 * it sees only transtype2 2 rows that pass left unchanged.
	 */
	private ResultSet C_CSelJCDD18(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '2' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");

	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 0, 2 or 4, market-filtered; feeds sumofnet_jcdd4.
	 */
	private ResultSet C_CSelJCDD19(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('0','2','4') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
	    }
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 4, 5 or 6 with no market filter; the first pass of mode 5 walks these.
	 */
	private ResultSet C_CSelJCDD27(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('4','5','6') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");

	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 0, 4 or 5, market-filtered; feeds sumofnet_jcdd5.
	 */
	private ResultSet C_CSelJCDD29(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('0','4','5') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
		}
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 4 or 5; mode 5 walks it only when its first pass found no row.
	 */
	private ResultSet C_CSelJCDD37(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('4','5') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");

	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 0, 4, 5 or 6, market-filtered; feeds sumofnet_jcdd6.
	 */
	private ResultSet C_CSelJCDD39(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('0','4','5','6') ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
	    }
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Transtype2 5 only, market-filtered; feeds sumofnet_jcdd7.
	 */
	private ResultSet C_CSelJCDD49(Connection conn, Date _pdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '5' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		   knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
		   knsql.setParameter("s_xchgmkt", _xchgmkt);
		}
	    knsql.setParameter("s_editdate", _pdate);
	    knsql.setParameter("s_custacct", _custacct);
	    knsql.setParameter("s_custcode", _custcode);
	    return knsql.executeQuery(conn);
	}

	/**
	 * Returns s_cdreftype of the first jcdd row for the document key, or null when none; the query
	 * does not filter on s_cdrefdate, so a stamped row is read just as an open one.
	 */
	private String C_SelJCDD_Chk(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
		String result = null;

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cdreftype ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_reftype = ?s_reftype ");
		knsql.append("   and s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");

		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);

		ResultSet rs = knsql.executeQuery(conn);
		if(rs != null && rs.next()) {
		   result = rs.getString("s_cdreftype");
		}

		rs.close();

		return result;
	}

	/**
	 * Distinct customers with transtype 1 rows of transtype2 4, 5 or 6 edited on _pdate; drives
	 * the mode 5 pre-pass when no customer was given. It does not require the rows to be open.
	 */
	private ResultSet C_SelJCDD10(Connection conn, Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select distinct s_custacct, s_custcode ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('4','5','6') ");


        knsql.setParameter("s_editdate", _pdate);

        return knsql.executeQuery(conn);
	}

	/**
	 * Distinct customers with transtype 1 rows of transtype2 2 or 4 edited on _pdate; drives the
	 * mode 4 and 8 pre-pass.
	 */
	private ResultSet C_SelJCDD9(Connection conn, Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select distinct s_custacct, s_custcode ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 in ('2','4') ");

        knsql.setParameter("s_editdate", _pdate);

        return knsql.executeQuery(conn);
	}

	/**
	 * Counts jcdm DN rows of transtype 1/0 for the customer dated _bfdate; returns 0 when the
	 * query yields no row.
	 */
	private int C_SelJCDM2(Connection conn, String _custacct, String _custcode, Date _bfdate) throws Exception {
		int result = 0;

		KnSQL knsql = new KnSQL(this);
		knsql.append("select count(s_account) cnt ");
		knsql.append("  from jcdm ");
		knsql.append(" where s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.append("   and s_cdrefdate  = ?s_cdrefdate ");
		knsql.append("   and s_cdreftype  = 'DN' ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '0' ");

		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_cdrefdate", _bfdate);

		ResultSet rs = knsql.executeQuery(conn);
		if(rs != null && rs.next()) {
		   result = rs.getInt("cnt");
		}

		rs.close();

		return result;

	}

	/**
	 * Returns the open cursor of mcsd links whose out side matches the key; the caller owns it and
	 * must close it.
	 */
	private ResultSet C_SelMCSD(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_intype,s_indate,s_inno ");
		knsql.append("  from mcsd ");
		knsql.append(" where s_outtype  = ?s_outtype ");
		knsql.append("   and s_outdate  = ?s_outdate");
		knsql.append("   and s_outno    = ?s_outno ");
		knsql.append("   and s_outseqno = ?s_outseqno ");

	    knsql.setParameter("s_outtype", _reftype);
	    knsql.setParameter("s_outdate", _refdate);
	    knsql.setParameter("s_outno", _refno);
	    knsql.setParameter("s_outseqno", _seqno);

	return knsql.executeQuery(conn);

	}

	/**
	 * Returns the first s_closedate on or before _pdate for the account, read from tacc through
	 * refconn, or null when the account has none in that range.
	 */
	private Date C_SelTCAClose(Connection conn, Connection refconn
	                         , String _account, Date _pdate) throws Exception {

		 Date result = null;

		 KnSQL knsql = new KnSQL(this);
		 knsql.append("select s_closedate from tacc ");
		 knsql.append(" where s_account    = ?s_account ");
		 knsql.append("   and s_closedate <= ?s_closedate ");
		 knsql.setParameter("s_account", _account);
		 knsql.setParameter("s_closedate", _pdate);

		 ResultSet rs = knsql.executeQuery(refconn);
		 if (rs != null && rs.next())
		    result = rs.getDate("s_closedate");

		 rs.close();

		 return result;
	 }

 	/**
 	 * Reads the kept rows in the order sbtp011_6_renetamt consumes the note amount: newest
 	 * reference first by type, date and number descending, then seqno ascending. The table name is
 	 * resolved per connection through getTableName.
 	 */
 	private ResultSet C_SelTEMPJCDD1(Connection conn) throws Exception {
 	    String tempjcdd = getTableName(conn, "tempjcdd"); 

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from " + tempjcdd + " ");

		knsql.append(" order by s_reftype desc, s_refdate desc, s_refno desc, s_seqno ");

        return knsql.executeQuery(conn);
	}

	/**
	 * Only reads: it returns the stored s_runno text for the run type, date and branch, or null
	 * when no counter row exists, and leaves incrementing and writing to the caller.
	 */
	private String C_UpdateRunno1(Connection conn	
								, String _runtype
								, Date _effdate
								, String _branch
								) throws Exception {
		String result = null;
							
        KnSQL knsql = new KnSQL(this);
		knsql.append("select s_runno ");
		knsql.append("  from ttrn ");
		knsql.append(" where s_runtype = ?s_runtype ");
		knsql.append("   and s_effdate = ?s_effdate ");
		knsql.append("   and s_branch  = ?s_branch ");
		knsql.setParameter("s_runtype", _runtype);
		knsql.setParameter("s_effdate", _effdate);
		knsql.setParameter("s_branch", _branch);

		ResultSet rs = knsql.executeQuery(conn);
		if(rs != null && rs.next()) {
		   result = rs.getString("s_runno");
		}

		rs.close();

		return result;
	}
	
	/**
	 * Writes one mbfs row tying the repost key to the new note key; maingencustcndn calls it with
	 * action "A" and seqno 0 in repost runs.
	 */
	private void Ex_InsMBFS1(Connection conn,String _action,String _reposttype,Date _repostdate,String _repostno,String _cdreftype,Date _cdrefdate,String _cdrefno,int _cdseqno) throws Exception{
		MBFSContent Lr_MBFS = new MBFSContent();
		Lr_MBFS.init(getGlobal());
		Lr_MBFS.setAction                (_action);
		Lr_MBFS.setReposttype            (_reposttype);
		Lr_MBFS.setRepostdate            (_repostdate);
		Lr_MBFS.setRepostno              (_repostno);
		Lr_MBFS.setCdreftype             (_cdreftype);
		Lr_MBFS.setCdrefdate             (_cdrefdate);
		Lr_MBFS.setCdrefno               (_cdrefno);
		Lr_MBFS.setCdseqno               (_cdseqno);
		Lr_MBFS.insert                   (conn);
	}

	/**
	 * Creates the ttrn counter row with its first run number; used when C_UpdateRunno1 finds none.
	 */
	private void Ex_InsTTRN1(Connection conn,String _runtype,Date _effdate,String _branch,String _runno) throws Exception{
		TTRNContent Lr_TTRN = new TTRNContent();

		
		Lr_TTRN.init(getGlobal());
		Lr_TTRN.setRuntype               (_runtype);
		Lr_TTRN.setEffdate               (_effdate);
		Lr_TTRN.setBranch                (_branch);
		Lr_TTRN.setRunno                 (_runno);
		Lr_TTRN.insert                   (conn);
	}

	/**
	 * Stamps one detail row with its note key, remaining amounts, trx fields and due date, leaving
	 * transtype2 as it is. The row to update is picked by the reftype, refdate, refno and seqno
	 * held in the map.
	 */
	private void Ex_UpdJCDD1(Connection conn,String _reftype,Date _refdate,String _refno,int _seqno,HashMap Lr_JCDD,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid,Date _duedate) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_cdreftype        = ?s_cdreftype, ");
		knsql.append("    s_cdrefdate        = ?s_cdrefdate, ");
		knsql.append("    s_cdrefno          = ?s_cdrefno, ");
		knsql.append("    s_cdseqno          = ?s_cdseqno, ");
		knsql.append("    s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt, ");
		knsql.append("    s_trxbranch        = ?s_trxbranch, ");
		knsql.append("    s_trxmktid         = ?s_trxmktid, ");
		knsql.append("    s_trxsettleid      = ?s_trxsettleid, ");
		knsql.append("    s_trxteamid        = ?s_trxteamid, ");
		knsql.append("    s_duedate          = ?s_duedate ");
		knsql.append(" where s_reftype       = ?s_reftype ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_seqno         = ?s_seqno ");
		// The note's key fills the s_cd* columns; _seqno is the row's index within its group as
		// passed by maingencustcndn, not the row's own seqno.
		knsql.setParameter("s_cdreftype", _reftype);
		knsql.setParameter("s_cdrefdate", _refdate);
		knsql.setParameter("s_cdrefno", _refno);
		knsql.setParameter("s_cdseqno", _seqno);
		knsql.setParameter("s_remainamt"       , (BigDecimal)Lr_JCDD    .get("remainamt")   );
		knsql.setParameter("s_dueremainamt"    , (BigDecimal)Lr_JCDD    .get("dueremainamt"));
		knsql.setParameter("s_chqpassremainamt", (BigDecimal)Lr_JCDD    .get("chqpassremainamt"));
		knsql.setParameter("s_trxbranch"       , _trxbranch        );
		knsql.setParameter("s_trxmktid"        , _trxmktid         );
		knsql.setParameter("s_trxsettleid"     , _trxsettleid      );
		knsql.setParameter("s_trxteamid"       , _trxteamid        );
		knsql.setParameter("s_duedate"         , _duedate              );
		knsql.setParameter("s_reftype"         , (String)Lr_JCDD .get("reftype")          );
		knsql.setParameter("s_refdate"         , (Date)Lr_JCDD   .get("refdate")            );
		knsql.setParameter("s_refno"           , (String)Lr_JCDD .get("refno")            );
		knsql.setParameter("s_seqno"           , (Integer)Lr_JCDD.get("seqno")            );
		knsql.executeUpdate(conn);
	}

	/**
	 * Update Jcdd
	 * @param conn
	 * @param _transtype
	 */
	private void Ex_UpdJCDD2(Connection conn,String _transtype,String _trxteamid,String _reftype,Date _refdate,String _refno,int _seqno) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_transtype2   = ?s_transtype2, ");
		knsql.append("    s_trxteamid    = ?s_trxteamid ");
		knsql.append(" where s_seqno     = ?s_seqno ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.setParameter("s_transtype2", _transtype);
		knsql.setParameter("s_trxteamid" , _trxteamid );
		knsql.setParameter("s_reftype" , _reftype );
		knsql.setParameter("s_refdate" , _refdate );
		knsql.setParameter("s_refno" , _refno );
		knsql.setParameter("s_seqno" , _seqno );
		knsql.executeUpdate(conn);
	}

	/**
	 * Like Ex_UpdJCDD1 but also sets transtype2 and leaves the due date untouched;
	 * sbtp011_6_update_jcdd uses it for rows carrying a known marker.
	 */
	private void Ex_UpdJCDD3(Connection conn,String _reftype,Date _refdate,String _refno,int _seqno,HashMap Lr_JCDD,String _transtype2,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_cdreftype        = ?s_cdreftype, ");
		knsql.append("    s_cdrefdate        = ?s_cdrefdate, ");
		knsql.append("    s_cdrefno          = ?s_cdrefno, ");
		knsql.append("    s_cdseqno          = ?s_cdseqno, ");
		knsql.append("    s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt, ");
		knsql.append("    s_transtype2       = ?s_transtype2, ");
		knsql.append("    s_trxbranch        = ?s_trxbranch, ");
		knsql.append("    s_trxmktid         = ?s_trxmktid, ");
		knsql.append("    s_trxsettleid      = ?s_trxsettleid, ");
		knsql.append("    s_trxteamid        = ?s_trxteamid ");
		knsql.append(" where s_seqno         = ?s_seqno ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_reftype       = ?s_reftype ");
		knsql.setParameter("s_cdreftype", _reftype);
		knsql.setParameter("s_cdrefdate", _refdate);
		knsql.setParameter("s_cdrefno", _refno);
		knsql.setParameter("s_cdseqno", _seqno);
		knsql.setParameter("s_remainamt"       , (BigDecimal)Lr_JCDD    .get("remainamt")   );
		knsql.setParameter("s_dueremainamt"    , (BigDecimal)Lr_JCDD    .get("dueremainamt"));
		knsql.setParameter("s_chqpassremainamt", (BigDecimal)Lr_JCDD    .get("chqpassremainamt"));
		knsql.setParameter("s_transtype2"      , _transtype2        );
		knsql.setParameter("s_trxbranch"       , _trxbranch        );
		knsql.setParameter("s_trxmktid"        , _trxmktid         );
		knsql.setParameter("s_trxsettleid"     , _trxsettleid      );
		knsql.setParameter("s_trxteamid"       , _trxteamid        );
		knsql.setParameter("s_reftype"         , (String)Lr_JCDD .get("reftype")          );
		knsql.setParameter("s_refdate"         , (Date)Lr_JCDD   .get("refdate")            );
		knsql.setParameter("s_refno"           , (String)Lr_JCDD .get("refno")            );
		knsql.setParameter("s_seqno"           , (Integer)Lr_JCDD.get("seqno")            );
		knsql.executeUpdate(conn);
	}	

	/**
	 * Overwrites only the three remaining amounts of one row; sbtp011_6_renetamt uses it to
	 * replace what sbtp011_6_update_jcdd wrote.
	 */
	private void Ex_UpdJCDD4(Connection conn,BigDecimal _remainamt,BigDecimal _dueremainamt,BigDecimal _chqpassremainamt,String _reftype,Date _refdate,String _refno,int _seqno) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_remainamt        = ?s_remainamt, ");
		knsql.append("    s_dueremainamt     = ?s_dueremainamt, ");
		knsql.append("    s_chqpassremainamt = ?s_chqpassremainamt ");
		knsql.append(" where s_seqno         = ?s_seqno ");
		knsql.append("   and s_refdate       = ?s_refdate ");
		knsql.append("   and s_refno         = ?s_refno ");
		knsql.append("   and s_reftype       = ?s_reftype ");
		knsql.setParameter("s_remainamt"          ,_remainamt          );
		knsql.setParameter("s_dueremainamt"       ,_dueremainamt       );
		knsql.setParameter("s_chqpassremainamt"   ,_chqpassremainamt   );
		knsql.setParameter("s_reftype"            ,_reftype            );
		knsql.setParameter("s_refdate"            ,_refdate            );
		knsql.setParameter("s_refno"              ,_refno              );
		knsql.setParameter("s_seqno"              ,_seqno              );
		knsql.executeUpdate(conn);
	}

	/**
	 * Update JCDD
	 * @param conn
	 * @param _transtype
	 */
	private void Ex_UpdJCDD5(Connection conn,String _transtype,String _trxteamid,Date _pdate,String _custacct,String _custcode) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcdd ");
		knsql.append("set s_transtype2    = ?s_transtype2, ");
		knsql.append("    s_trxteamid     = ?s_trxteamid ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '0' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.setParameter("s_transtype2", _transtype);
		knsql.setParameter("s_trxteamid" , _trxteamid);
		knsql.setParameter("s_editdate"  , _pdate    );
		knsql.setParameter("s_custacct"  , _custacct );
		knsql.setParameter("s_custcode"  , _custcode );
		knsql.executeUpdate(conn);
	}
	
	/**
	 * Stores the new run number text on the counter row keyed by run type, date and branch.
	 */
	private void Ex_UpdTTRN1(Connection conn,String _runno,String _runtype,Date _effdate,String _branch) throws Exception{
		KnSQL knsql = new KnSQL(this);

		knsql.append("update ttrn set s_runno = ?s_runno ");
		knsql.append(" where s_runtype = ?s_runtype ");
		knsql.append("   and s_effdate = ?s_effdate ");
		knsql.append("   and s_branch  = ?s_branch ");
		knsql.setParameter("s_runno", _runno);
		knsql.setParameter("s_runtype", _runtype);
		knsql.setParameter("s_effdate", _effdate);
		knsql.setParameter("s_branch", _branch);
		knsql.executeUpdate(conn);
	}
	
	// a zero amount counts as a debit note only when zero is not treated as a credit note
	private boolean is_DN(BigDecimal _amt) throws Exception{
		boolean _result = false;
		// For example, with the default "1" a net of -0.01 is DN and 0 is not; with any other
		// value both are DN. A positive net is never DN.
		if(fsutil.eq(G_fair_contractnote_isCN, "1")){
			if(fsutil.lt(_amt, G_zero) ){
				_result = true;
			}
		}else if(fsutil.le(_amt, G_zero) ){
			_result = true;
		}
		return _result;
	}

	/**
	 * Get parameter .
	 * @param conn
	 * @throws Exception 
	 */
	private void prepareTCC2(Connection conn) throws Exception{
		// Creates the temporary table once only to learn its connection-specific name, drops it,
		// then rebuilds it below from jcdd's column layout.
		TemporaryTable t1 = createTemporaryTable("tempjcdd");
		String jcdd_temptable = t1.create(conn, false);
		t1.drop(conn);
		// tax reference numbering by branch
		G_TAXREFERBRANCH = dblib.getTCC2String(conn,"TAXREFERBYBRANCH", "TRADE" , PS.KNDATE);
		// A missing or empty TAXREFERBYBRANCH setting falls back to "0", head office numbering.
		if(G_TAXREFERBRANCH == null || fsutil.eq(G_TAXREFERBRANCH, "")){
			G_TAXREFERBRANCH = "0";
		}
		// The two SQL dialects place the into clause differently: the Informix form appends "into
		// temp ... with no log" after WHERE, the other puts SELECT ... INTO before FROM.
		boolean informix = KN0001.isINFORMIX(conn);
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype, s_refdate, s_refno, s_seqno, s_subtype, s_amt, ");
		knsql.append("       s_remainamt, s_dueremainamt, s_chqpassremainamt ");
		if(!informix){
			knsql.append("into "+jcdd_temptable+" ");
		}
		knsql.append("  from jcdd ");
		// The always-false condition copies only the nine columns' structure, so the table starts
		// empty.
		knsql.append(" where 1 = 2 ");
		if(informix){
			knsql.append(" into temp "+jcdd_temptable+" with no log");
		}
		knsql.executeUpdate(conn);
	}
					
	/**
	 * Get next refean number in system .
	 * @param conn
	 * @param _reftype
	 * @param _refdate
	 * @return reftype, refdate and refno of the new number
	 * @throws Exception 
	 */
	private HashMap sbtp011_6_gettaxrefer(Connection conn,String _reftype,Date _refdate) throws Exception{
		String _buffrefno = null;
		int _runno = 0;
		String _refno = C_UpdateRunno1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		if(_refno == null){
			_refno = "00000001";
			_runno = 1;
			Ex_InsTTRN1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn),_refno);
		}else{
			_runno = Integer.parseInt(_refno) + 1;
			_refno = bformat.formatDecimal(_runno,"00000000");
			Ex_UpdTTRN1(conn,_refno,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		}
		_buffrefno = bformat.formatDecimal(_runno,"0000000#");
		
		HashMap _hash = new HashMap();
		_hash.put("reftype",_reftype);
		_hash.put("refdate",_refdate);
		_hash.put("refno",_buffrefno);
		
		return _hash;
	}
	
	/**
	 * Get next refean number in system, prefixed by the branch unless numbering is by head office.
	 * @param conn
	 * @param _reftype
	 * @param _refdate
	 * @param _branch
	 * @return reftype, refdate and refno of the new number
	 * @throws Exception 
	 */
	private HashMap sbtp011_6_gettaxreferbranch(Connection conn,String _reftype,Date _refdate,String _branch) throws Exception{
		String _refno = null;
		String _buffrefno = null;
		int _runno = 0;
		// Only "1" reads the branch's own counter; "0" and any other value read the head office
		// counter.
		if(fsutil.eq(G_TAXREFERBRANCH, "1")){
			_refno = C_UpdateRunno1(conn,_reftype,_refdate,_branch);
		}else{
			_refno = C_UpdateRunno1(conn,_reftype,_refdate,CompanyLibrary.getHeadOffice(conn));
		}
		// With no counter row the sequence starts at "00000001", and the new row is inserted under
		// _branch.
		if(_refno == null){
			_refno = "00000001";
			Ex_InsTTRN1(conn,_reftype,_refdate,_branch,_refno);
		}else{
			_runno = Integer.parseInt(_refno) + 1;
			_refno = bformat.formatDecimal(_runno,"00000000");
			Ex_UpdTTRN1(conn,_refno,_reftype,_refdate,fsutil.eq(G_TAXREFERBRANCH, "1") ? _branch : CompanyLibrary.getHeadOffice(conn));
		}
		// Any flag value other than "0" puts the trimmed branch in front of the 8-digit number and
		// reparses it as a long, e.g. branch "01" and "00000042" give 100000042, and branch "25"
		// gives 2500000042.
		if(!fsutil.eq(G_TAXREFERBRANCH, "0")){
			_refno = _branch.trim() + _refno;
			_buffrefno = String.format("%08d", Long.parseLong(_refno));
		}else{
			_buffrefno = bformat.formatDecimal(_runno,"0000000#");
		}
		
		HashMap _hash = new HashMap();
		_hash.put("reftype",_reftype);
		_hash.put("refdate",_refdate);
		_hash.put("refno",_buffrefno);
		
		return _hash;
	}
	
	/**
	 * Initial ReNetAmt FIFO.
	 * @param conn
	 * @throws Exception 
	 */
	private void sbtp011_6_init_renetamt(Connection conn) throws Exception{
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			Ex_DelTEMPJCDD1(conn);
		}	
	}

	/**
	 * Get account is closed ? .
	 * @param conn
	 * @param refconn
	 * @param _account
	 * @param _pdate
	 * @return closed flag, looked up again only when the account changes
	 */
	private boolean sbtp011_6_isClosed(Connection conn,Connection refconn,String _account,Date _pdate) throws Exception{
		Date _closedate = null;
		// The close date is looked up again only when the account differs from the last one seen,
		// so "xxxx" makes the first call always look up. A missing close date counts as open.
		if(!fsutil.eq(_account,G_account)){
			// The cache ignores _pdate: a later call for the same account with another date
			// returns the first result.
			_closedate = C_SelTCAClose(conn,refconn,_account,_pdate);
			if(_closedate != null){
				G_Accisclosed   = true;
			}else{
				G_Accisclosed   = false;
			}
			G_account       = _account;
		}
		return G_Accisclosed;
	}

	/**
	 * keeping docinfo to run ReNetAmt.
	 * @param conn
	 * @param Lr_ArrayJCDD
	 * @throws Exception 
	 */
	private void sbtp011_6_keep_renetamt(Connection conn,HashMap Lr_ArrayJCDD) throws Exception{
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			Ex_InsTEMPJCDD1(conn,Lr_ArrayJCDD);
		}	
	}

	/**
	 * Update Remain by ReNetAmt on TEMPJCDD 
	 * @param conn
	 * @param _fn_flag
	 * @param _custtype 
	 * @param _amt
	 * @throws Exception
	 */
	private void sbtp011_6_renetamt(Connection conn,String _fn_flag,String _cdreftype,String _custtype,BigDecimal _amt) throws Exception{
		String _inflag = null;
		String l_reftype = null;
		String l_subtype = null;
		Date   l_refdate = null;
		String l_refno   = null;
		int    l_seqno   = 0;
		BigDecimal l_amt = G_zero;
		BigDecimal l_remainamt = G_zero;
		BigDecimal l_dueremainamt = G_zero;
		BigDecimal l_chqpassremainamt = G_zero;
		if(fsutil.eq(G_NETAMTFIFO, "1")){
			dumpLog("--- Run ReNetAmt ---");
			ResultSet rs_jcdd = C_SelTEMPJCDD1(conn);
			while(rs_jcdd.next()){
				l_reftype = rs_jcdd .getString("s_reftype");
				l_refdate = rs_jcdd .getDate("s_refdate");
				l_refno   = rs_jcdd .getString("s_refno");
				l_seqno   = rs_jcdd .getInt("s_seqno");
				l_subtype = rs_jcdd .getString("s_subtype");
				l_amt     = rs_jcdd .getBigDecimal("s_amt");
				
				// Subbroker rows outside X mode count as inflag "1" without asking stlib.
				if(fsutil.eq(_custtype, G_subbroke_custtype) && !fsutil.eq(G_XMODE_FLAG, "1")){
					_inflag = "1";
				}else{
					_inflag = stlib.getInFlag(conn, "A", l_reftype, l_subtype, "9");
				}
				
				// Same-side rows (inflag "1" under a DN, inflag "0" under a CN) take the smaller
				// of what is left and the row amount and reduce what is left; opposite-side rows
				// get zero.
				if ( fsutil.eq(_inflag,"1") && fsutil.eq(_cdreftype,G_debit_reftype) ) {
					if ( fsutil.lt(_amt,l_amt) ) {
						l_remainamt = _amt;
					} else {
						l_remainamt = l_amt;
					}
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
					_amt = _amt.subtract(l_remainamt);
				} else if(fsutil.eq(_inflag,"0") && fsutil.eq(_cdreftype, G_debit_reftype)){
					l_remainamt = G_zero;			
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				} else if(fsutil.eq(_inflag,"0") && fsutil.eq(_cdreftype, G_credit_reftype)){
					if ( fsutil.lt(_amt,l_amt) ) {
						l_remainamt = _amt;
					} else {
						l_remainamt = l_amt;
					}
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
					_amt = _amt.subtract(l_remainamt);
				} else if(fsutil.eq(_inflag,"1") && fsutil.eq(_cdreftype,G_credit_reftype)){
					l_remainamt = G_zero;
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				}
				// no remain for the port customer type
				if ( fsutil.eq(_custtype,G_port_custtype) ) {
					l_remainamt = G_zero;
					l_dueremainamt = l_remainamt;
					l_chqpassremainamt = l_remainamt;
				}
				// no remain for debit notes with fn_flag 4
				if ( fsutil.eq(_fn_flag,"4") && fsutil.eq(_cdreftype,G_debit_reftype) ) {
					l_remainamt = G_zero;
				}
				
				G_msg = "Refer ["+l_reftype+"-"+rs_jcdd.getDate("s_refdate")+"-"+rs_jcdd.getString("s_refno")+"]"+
						" Amt ["+l_remainamt+"]";
				dumpLog(G_msg);
				
				Ex_UpdJCDD4(conn, l_remainamt,l_dueremainamt,l_chqpassremainamt,l_reftype,l_refdate,l_refno,l_seqno);
			}
			rs_jcdd.close();
		}
	}

  /**
   * For one customer and date, reclassifies open transtype 1 rows ahead of grouping according to
   * PS.NetYesterDay "1" to "8"; other values do nothing. Each mode computes signed nets over
   * subsets of transtype2 values, tests them with is_DN and, for chosen rows, writes transtype2
   * and a ten-letter trxteamid marker through Ex_UpdJCDD2 or Ex_UpdJCDD5. sbtp011_6_update_jcdd
   * later turns each marker into the transtype2 stored with the note stamp and overwrites it with
   * the note's team id.
   */
  public void check_netyesterday(Connection conn, Connection refconn, java.sql.Date _pdate, String _custacct, String _custcode) throws Exception
  {
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());

    // Holds the customer and market for which the sums were last computed; created once per call,
    // so the cache carries across a mode's first and second passes.
    JCDDContent Keep_JCDD = new JCDDContent();
    Keep_JCDD.init(getGlobal());
    
    // Each holds one sumofnet result: sumofnet1014 nets transtype2 0 and 4, sumofnet1012 0 and 2,
    // sumofnet10 0, sumofnet101214 0, 2 and 4, sumofnet15 5, sumofnet101415 0, 4 and 5, and
    // sumofnet10141516 0, 4, 5 and 6.
    BigDecimal sumofnet1014		= null;
    BigDecimal sumofnet1012		= null;
    BigDecimal sumofnet10		= null;
    BigDecimal sumofnet101214	= null;
    BigDecimal sumofnet15		= null;
    BigDecimal sumofnet101415	= null;
    BigDecimal sumofnet10141516	= null;
    // Set once any row is seen in a first pass; modes 4 and 8 use it to run the second pass, mode
    // 5 to skip its fallback passes.
    boolean do_at_before = false;
    
    G_msg = "#Net Account [" + _custacct + "-" + _custcode + "]";
    dumpLog(G_msg);
    
    // The net sums are recomputed only when the account, the code or (when netting per market) the market changes
    ResultSet rs_jcdd = null;
    // Mode "1": each transtype2 4 row whose customer's net over transtype2 0 and 4 is DN moves to
    // transtype2 0 with marker ZZZZZZZZZZ; sbtp011_6_update_jcdd writes transtype2 4 back for that
    // marker when stamping.
    if (fsutil.eq(PS.NetYesterDay, "1"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        // Keep_JCDD starts with null fields, so the first row always computes the sum.
        if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
            Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
            (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
            (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
        {
          // The sum uses the row's own customer and market rather than the method arguments, which
          // matters when the cursor returns other customers outside repost mode.
          sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);

          Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
          Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
          Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
        }
        
        G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
        dumpLog(G_msg);

        G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1014 + "]";
        dumpLog(G_msg);

        // E.g. a net of -500 is DN and the row is moved; a net of +500 leaves it at transtype2 4.
        if (is_DN(sumofnet1014))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay,"2"))
    {
      // Mode "2": as mode "1", but the net covers transtype2 0 only, through sumofnet_jcdd1.
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
            Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
            (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
            (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
        {
          sumofnet10 = sumofnet_jcdd1(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);

          Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
          Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
          Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
        }

        G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
        dumpLog(G_msg);

        G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet10 + "]";
        dumpLog(G_msg);

        if (is_DN(sumofnet10))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "3"))
    {
      // Mode "3": no net is computed; a row moves to 0 with ZZZZZZZZZZ only when
      // BU_Yesterday_is_CN finds its mcsd-linked source document carrying "CN".
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);

    	if(BU_Yesterday_is_CN(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno())) 
    	{
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
    	}
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "4"))
    {
      // Mode "4" works per customer: beforedaynoDN with -1 picks the branch, then the transtype2 0
      // net decides whether anything changes. The market argument "1" matters only when netting is
      // per market.
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
 	  
      if(beforedaynoDN(conn, refconn, _custacct, _custcode,_pdate, -1)) 
      {
    	G_msg = "** Yesterday is CN **";
        dumpLog(G_msg);
        // With none of today's rows at transtype2 0 this net is zero, which is DN only when
        // G_fair_contractnote_isCN is not "1".
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if(is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          // First pass over transtype2 2 and 4 rows: under a DN 0+2 net, transtype2 4 rows get
          // ZZZZZZZZZZ (restored to 4 at stamping) and transtype2 2 rows WWWWWWWWWW (restored to 2
          // with no setto), all moving to transtype2 0 for now.
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                    (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              // Computed once per customer before any of its rows is moved, then reused by later
              // rows and by the second pass below, because Keep_JCDD still holds that customer.
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);

              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }

            G_msg = "** Today have 14 **";
            dumpLog(G_msg);

            do_at_before = true;

            if (is_DN(sumofnet1012)) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }

              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if (is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2"))
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          // Second pass over transtype2 2 rows; the first pass already moved every row it marked
          // to transtype2 0, so this sees only rows it left. They get WWWWWWWWWW under a DN 0+2
          // net, otherwise XXXXXXXXXX, which stamping maps to transtype2 2 with setto "2".
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
                dumpLog(G_msg);

                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
        else  
        {
          // Today's transtype2 0 net is not DN: every transtype2 4 row of the customer moves to 0
          // with ZZZZZZZZZZ, whatever its own net.
          rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            Lr_JCDD.setTranstype2("0");
            Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
            Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
          }
          rs_jcdd.close();
        }
      }
      else 
      {
        // Prior-date DN branch: if today's transtype2 0 net is not DN nothing changes. Otherwise
        // the first pass also computes the 0+2+4 net, and transtype2 4 rows under a DN 0+2 net get
        // ZZZZZZZZZZ while that wider net is still DN, else YYYYYYYYYY (restored to 4 with setto
        // "4").
        G_msg = "** Yesterday is DN **";
        dumpLog(G_msg);
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              // The wider net adds transtype2 4 to the 0+2 net and only decides between ZZZZZZZZZZ
              // and YYYYYYYYYY.
              sumofnet101214 = sumofnet_jcdd4(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              G_msg = "Sumofnet101214 [" + sumofnet101214 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
            dumpLog(G_msg);
            G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1012 + "]";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              G_msg = "It is DN.";
              dumpLog(G_msg);
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                if(is_DN(sumofnet101214)) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              G_msg = "Transtype2 [" + Lr_JCDD.getTranstype2() + "] Trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else  if (!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              // Non-DN transtype2 2 rows are marked XXXXXXXXXX already in this first pass.
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else  {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
    else if (fsutil.eq(PS.NetYesterDay, "5"))
    {
      // Mode "5" acts only when today's transtype2 0 net is DN. Its first pass walks transtype2 4,
      // 5 and 6 rows, recomputing three sums per customer: transtype2 5 alone, 0+4+5+6 and 0+4+5.
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
      {
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10))
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD27(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet15 = sumofnet_jcdd7(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet10141516 = sumofnet_jcdd6(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet101415 = sumofnet_jcdd5(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet101415 [" + sumofnet101415 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "** Today have 16 **";
            dumpLog(G_msg);
            do_at_before = true;
            // Under a DN 0+4+5 net: 4 rows get ZZZZZZZZZZ, 5 rows UUUUUUUUUU, and 6 rows
            // SSSSSSSSSS when the 0+4+5+6 net is DN or beforedaynoDN with -3 holds, else
            // TTTTTTTTTT. All move to transtype2 0; stamping restores U to 5 and S and T to 6, T
            // also with setto "6".
            if (is_DN(sumofnet101415)) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
                {
                  Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                }
                else 
                {
                  if(fsutil.eq(Lr_JCDD.getTranstype2(),"6")) 
                  {
                    // Each transtype2 looks back a different number of getDimTime steps: -3 here,
                    // -2 for 5 rows and -1 for 4 rows.
                    if(is_DN(sumofnet10141516) || beforedaynoDN(conn,refconn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -3 )) 
                    {
                      Lr_JCDD.setTrxteamid("SSSSSSSSSS");
                    }
                    else  
                    {
                      Lr_JCDD.setTrxteamid("TTTTTTTTTT");
                    }
                  }
                }
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#1 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if (!is_DN(sumofnet101415) && !fsutil.eq(sumofnet15,G_zero) && butil.isInset(Lr_JCDD.getTranstype2(), "4,5")) 
            {
              // Non-DN 0+4+5 net with a non-zero transtype2 5 net: 4 rows get ZZZZZZZZZZ; 5 rows
              // get UUUUUUUUUU when beforedaynoDN with -2 holds, else VVVVVVVVVV (restored to 5
              // with setto "5"). Transtype2 6 rows are left alone.
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                dumpLog("XXX");
              }
              else if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
              {
                if(beforedaynoDN(conn,refconn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -2 )) 
                {
                  Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                  dumpLog("XXX");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("VVVVVVVVVV");
                  dumpLog("ZZZ");
                }
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#2 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet101415) && fsutil.eq(sumofnet15,G_zero) && fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
            {
              // Non-DN 0+4+5 net with a zero transtype2 5 net: only 4 rows change, to ZZZZZZZZZZ
              // when no DN existed on the prior step, else YYYYYYYYYY.
              if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                Lr_JCDD.setTrxteamid("YYYYYYYYYY");
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#3 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          // Fallback passes run only when the first pass saw no row.
          if (!do_at_before)
          {
            rs_jcdd = C_CSelJCDD37(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                // Fallback rows are tested against the 0+4 net instead of the 0+4+5 net.
                sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1014 [" + sumofnet1014 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              G_msg = "** Today have 15 **";
              dumpLog(G_msg);
              do_at_before = true;
              if (is_DN(sumofnet1014)) 
              {
                if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
                {
                  if(is_DN(sumofnet101415) || beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -2 )) 
                  {
                    Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                  }
                  else  
                  {
                    Lr_JCDD.setTrxteamid("VVVVVVVVVV");
                  }
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1014) && fsutil.eq(Lr_JCDD.getTranstype2(),"4"))
              {
                if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
          if (!do_at_before)
          {
            rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1014 [" + sumofnet1014 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              G_msg = "** Today have 14 **";
              dumpLog(G_msg);
              do_at_before = true;
              if (is_DN(sumofnet1014)) 
              {
                // Under a DN 0+4 net, transtype2 4 rows get ZZZZZZZZZZ when no DN existed on the
                // prior step, else YYYYYYYYYY.
                if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
    else if (fsutil.eq(PS.NetYesterDay, "6"))
    {
      // Mode "6": the 0+4 net is recomputed for every row, without the Keep_JCDD cache. A DN net,
      // or no DN on the prior step, moves the row to 0 with ZZZZZZZZZZ. Otherwise all the
      // customer's open transtype2 0 rows move to 4 with marker PPPPPPPPPP (restored to 0 at
      // stamping) and this row stays at 4 with YYYYYYYYYY.
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
        if (is_DN(sumofnet1014))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else if (beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else
        {
          Lr_JCDD.setTranstype2("4");
          Lr_JCDD.setTrxteamid("PPPPPPPPPP");
          // Keyed by the row's edit date, which equals _pdate because C_CSelJCDD14 filtered on it.
          Ex_UpdJCDD5(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getEditdate(),Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode());
          Lr_JCDD.setTrxteamid("YYYYYYYYYY");		  
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "7"))
    {
      // Mode "7": rows whose source document carries "CN" go to 0 with ZZZZZZZZZZ as in mode "3".
      // Others are tested against the transtype2 0 net that leaves out rows marked ZZZZZZZZZZ or
      // YYYYYYYYYY; when that is DN the row moves to 0 with ZZZZZZZZZZ if the 0+4 net is DN, else
      // YYYYYYYYYY. Non-DN rows stay unchanged.
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        if(BU_Yesterday_is_CN(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno())) 
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else 
        {
          // Recomputed for each row, so rows moved earlier in this loop are left out of later
          // rows' test.
          sumofnet10 = sumofnet_jcdd1new(conn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getXchgmkt(), _pdate);
          if(is_DN(sumofnet10)) 
          {
            sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
            if (is_DN(sumofnet1014))
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("YYYYYYYYYY");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "8"))
    {
      // Mode "8" follows mode "4", with one extra case in the branch taken when beforedaynoDN
      // holds: a transtype2 4 row under a non-DN 0+2 net keeps transtype2 4 and is marked
      // QQQQQQQQQQ, which stamping handles through Ex_UpdJCDD1 with setto "0".
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
      if(beforedaynoDN(conn, refconn, _custacct, _custcode,_pdate, -1)) 
      {
    	G_msg = "** Yesterday is CN **";
  	    dumpLog(G_msg);
  	    sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
  	    if(is_DN(sumofnet10)) 
  	    {
  	      G_msg = "** Today have DN **";
  	      dumpLog(G_msg);
  	      rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
  	      while (rs_jcdd.next())
  	      {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                    (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "** Today have 14 **";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
            {
              // The row keeps transtype2 4 and only its marker changes, so the second pass over
              // transtype2 2 rows never sees it.
              Lr_JCDD.setTrxteamid("QQQQQQQQQQ");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
  	      }
  	      rs_jcdd.close();
  	      if (do_at_before)
  	      {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1012)) 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
  	      }
  	    }
  	    else  
  	    {
          // As in mode "4": with today's transtype2 0 net not DN, all transtype2 4 rows go to 0
          // with ZZZZZZZZZZ.
          rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            Lr_JCDD.setTranstype2("0");
            Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
            Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
          }
          rs_jcdd.close();
  	    }
      }
      else 
      {
        G_msg = "** Yesterday is DN **";
        dumpLog(G_msg);
        // From here mode "8" repeats mode "4"'s prior-date DN branch.
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet101214 = sumofnet_jcdd4(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              G_msg = "Sumofnet101214 [" + sumofnet101214 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
            dumpLog(G_msg);
            G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1012 + "]";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              G_msg = "It is DN.";
              dumpLog(G_msg);
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                if(is_DN(sumofnet101214)) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              G_msg = "Transtype2 [" + Lr_JCDD.getTranstype2() + "] Trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else  if (!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1012)) 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
  }

    /**
     * Empties the temporary table named for this connection.
     */
    public void Ex_DelTEMPJCDD1(Connection Lr_Conn) throws Exception {
        String Lr_TempJCDD = getTableName(Lr_Conn, "tempjcdd");
        KnSQL Lr_SQL = new KnSQL(this);
        Lr_SQL.append("delete from " + Lr_TempJCDD + " ");
        Lr_SQL.executeUpdate(Lr_Conn);
    }

    /**
     * Inserts one kept row; the map must hold reftype, refdate, refno, seqno as an Integer,
     * subtype, amt and the three remaining amounts with the cast types used here, or a
     * ClassCastException is thrown.
     */
    public void Ex_InsTEMPJCDD1(Connection Lr_Conn, HashMap Lr_ArrayJCDD) throws Exception {
        String Lr_TempJCDD = getTableName(Lr_Conn, "tempjcdd");
        KnSQL Lr_SQL = new KnSQL(this);
        Lr_SQL.append("insert into " + Lr_TempJCDD + "(s_reftype, s_refdate, s_refno, s_seqno, ");
        Lr_SQL.append("       s_subtype, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) ");
        Lr_SQL.append("values(?s_reftype, ?s_refdate, ?s_refno, ?s_seqno,  ");
        Lr_SQL.append("       ?s_subtype, ?s_amt, ?s_remainamt, ?s_dueremainamt, ?s_chqpassremainamt) ");
        Lr_SQL.setParameter("s_reftype", (String) Lr_ArrayJCDD.get("reftype"));
        Lr_SQL.setParameter("s_refdate", (Date) Lr_ArrayJCDD.get("refdate"));
        Lr_SQL.setParameter("s_refno", (String) Lr_ArrayJCDD.get("refno"));
        Lr_SQL.setParameter("s_seqno", (Integer) Lr_ArrayJCDD.get("seqno"));
        Lr_SQL.setParameter("s_subtype", (String) Lr_ArrayJCDD.get("subtype"));
        Lr_SQL.setParameter("s_amt", (BigDecimal) Lr_ArrayJCDD.get("amt"));
        Lr_SQL.setParameter("s_remainamt", (BigDecimal) Lr_ArrayJCDD.get("remainamt"));
        Lr_SQL.setParameter("s_dueremainamt", (BigDecimal) Lr_ArrayJCDD.get("dueremainamt"));
        Lr_SQL.setParameter("s_chqpassremainamt", (BigDecimal) Lr_ArrayJCDD.get("chqpassremainamt"));
        Lr_SQL.executeUpdate(Lr_Conn);
    }

    /**
     * Appends this class's name and revision tag to the superclass's version text, one entry per
     * line; concatenating the Class object inserts its toString form.
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + SBTP011S6.class + "=$Revision: FS-20131218-103040 $" + "\n";
    }

    /**
     * Must run before maingencustcndn: it sets PS, rebuilds both libraries with the global bean
     * and, through prepareTCC2, creates the temporary table and loads G_TAXREFERBRANCH.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        PS = _ps;
        alib = new AccountLibrary(getGlobal());
        stlib = new StockLibrary(getGlobal());
        prepareTCC2(conn);
    }

  /**
   * fn_flag picks the transtype pairs sbtp011_6_checkmode accepts and how tax references are set;
   * _custtype, _custacct and _custcode narrow the main cursor only in repost mode; the _taxref*
   * arguments are used only for fn_flag "3". Returns the last note built, or an initialised empty
   * one when no group was written.
   */
  public JCDMContent maingencustcndn(Connection conn, Connection refconn, java.sql.Date _pdate, String _custtype, String _custacct,
                                     String _custcode,  String fn_flag,
                                     String _taxreftype, java.sql.Date _taxrefdate, String _taxrefno
                      ) throws Exception {
    Trace.info("****** Gen Cust CN/DN ******");
    JCDMContent Lr_JCDM = new JCDMContent();
    Lr_JCDM.init(getGlobal());
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    JCDDContent Keep_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    HashMap JCDD_hash   = new HashMap();
    // Row maps of the current group, indexed by seqno_counter. The Vector is never cleared, but
    // each row is inserted at its counter index, so the current group always occupies indexes 0 to
    // seqno_counter-1 and older maps shift behind. E.g. group one adds a and b giving [a,b]; group
    // two adds c at 0 and d at 1 giving [c,d,a,b].
    Vector <HashMap> KeepLr_JCDD   = new Vector();
    // Passed to sbtp011_6_checkchange as its fn_flag; "1" turns on every break test there.
    String break_type         = "1";
    String _inflag            = null;
    int seqno_counter         = 0;
    int i                       = 0;
    // Signed running net of the current group; its sign at the break picks CN or DN.
    BigDecimal cndnamt        = G_zero;
    BigDecimal t_taxamt       = G_zero;
    BigDecimal t_buyamt       = G_zero;
    BigDecimal t_sellamt      = G_zero;
    BigDecimal t_costamt      = G_zero;
    BigDecimal t_intamt       = G_zero;
    BigDecimal tempamt        = G_zero;
    BigDecimal tempamt2       = G_zero;
    java.sql.Date tempdate    = null;
    String setto = "";

    // Settled before any inflag decision, since subbroker handling here, in sbtp011_6_update_jcdd
    // and in sbtp011_6_renetamt reads it.
    if (fsutil.eq(fn_flag,"3")) {
      G_XMODE_FLAG = "1";
    } else {
      G_XMODE_FLAG = "0";
    }
    // Per-call settings read from TCC2 for _pdate; a missing or empty value falls back to the
    // default shown, "0" for NETAMTFIFO and "1" for the rest.
    G_NETAMTFIFO = dblib.getTCC2String(conn, "NETAMTFIFO","POST", _pdate);
    if (G_NETAMTFIFO == null || fsutil.eq(G_NETAMTFIFO, "")) {
      G_NETAMTFIFO = "0";
    }
    G_CBNETOFFCASHINT = dblib.getTCC2String(conn, "CBNETOFFCASHINT","CB", _pdate);
    if (G_CBNETOFFCASHINT == null || fsutil.eq(G_CBNETOFFCASHINT, "")) {
      G_CBNETOFFCASHINT = "1";
    }
    // The CB month settings steer CB due dates: the *Due and *CNDue values give a day or offset,
    // the *Status values pick the rule, and the *60 variants apply to paytype "60".
    String CB_MonthIntDue = dblib.getTCC2String(conn, "CBMONTHINTDUE","CB", _pdate);
    if (CB_MonthIntDue == null || fsutil.eq(CB_MonthIntDue,"")) {
      CB_MonthIntDue = "1";
    }
    String CB_MonthIntCNDue = dblib.getTCC2String(conn, "CBMONTHINTCNDUE","CB", _pdate);
    if (CB_MonthIntCNDue == null || fsutil.eq(CB_MonthIntCNDue,"")) {
      CB_MonthIntCNDue = "1";
    }
    String CB_MonthDueStatus = dblib.getTCC2String(conn, "CBMONTHDUESTATUS","CB", _pdate);
    if (CB_MonthDueStatus == null || fsutil.eq(CB_MonthDueStatus,"")) {
      CB_MonthDueStatus = "1";
    }
    String CB_MonthIntDue60 = dblib.getTCC2String(conn, "CBMONTHINTDUE60","CB", _pdate);
    if (CB_MonthIntDue60 == null || fsutil.eq(CB_MonthIntDue60,"")) {
      CB_MonthIntDue60 = "1";
    }
    String CB_MonthIntCNDue60 = dblib.getTCC2String(conn, "CBMONTHINTCNDUE60","CB", _pdate);
    if (CB_MonthIntCNDue60 == null || fsutil.eq(CB_MonthIntCNDue60,"")) {
      CB_MonthIntCNDue60 = "1";
    }
    String CB_MonthDueStatus60 = dblib.getTCC2String(conn, "CBMONTHDUESTATUS60","CB", _pdate);
    if (CB_MonthDueStatus60 == null || fsutil.eq(CB_MonthDueStatus60,"")) {
      CB_MonthDueStatus60 = "1";
    }

    ResultSet rs_jcdd = null;
    // fn_flag "1" runs the netting pre-pass first. With no customer given, modes "4"/"8" and "5"
    // loop over the customers C_SelJCDD9 or C_SelJCDD10 list; otherwise one call uses the given
    // values. Accounts in PS.OPTION_ACCTYPE are skipped.
    if (fsutil.eq(fn_flag,"1")) {
      if (_custacct == null && _custcode == null && butil.isInset(PS.NetYesterDay,"4,8")) {
        rs_jcdd = C_SelJCDD9(conn, _pdate);
        while (rs_jcdd.next()) {
          // The loop reuses the parameters, so afterwards _custacct and _custcode hold the last
          // pair read, and that pair reaches C_CSelJCDD1.
          _custacct = rs_jcdd.getString("s_custacct");
          _custcode = rs_jcdd.getString("s_custcode");
          if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
          } else {
            check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
          }
        }
        rs_jcdd.close();
      } else if (_custacct == null && _custcode == null && fsutil.eq(PS.NetYesterDay,"5")) {
        rs_jcdd = C_SelJCDD10(conn, _pdate);
        while (rs_jcdd.next()) {
          _custacct = rs_jcdd.getString("s_custacct");
          _custcode = rs_jcdd.getString("s_custcode");
          if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
          } else {
            check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
          }
        }
        rs_jcdd.close();
      } else {
        if (butil.isInset(_custacct, PS.OPTION_ACCTYPE)) {
        } else {
          check_netyesterday(conn, refconn, _pdate, _custacct, _custcode);
        }
      }
    }

    // Opened after the pre-pass so its rows carry, and are ordered by, the transtype2 values
    // check_netyesterday just wrote.
    rs_jcdd = C_CSelJCDD1(conn, _pdate, _custtype, _custacct, _custcode);
    
    while (rs_jcdd.next()) {
      Lr_JCDD.fetchResult(rs_jcdd);

      // Rows failing the fn_flag filter are skipped entirely: they add nothing and cannot cause a
      // break.
      if (sbtp011_6_checkmode(Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), fn_flag)) {

        // on a group break, write the CN/DN accumulated for the previous group
        if (sbtp011_6_checkchange(conn, refconn, Keep_JCDD, Lr_JCDD, break_type, _pdate)) {
          // On the first accepted row Keep_JCDD is still empty, so that break only starts the
          // first group.
          if (Keep_JCDD.getCustcode() != null) {
            Lr_JCDM.setCdrefdate(_pdate);
            // The sign picks the type: e.g. -250 becomes a DN of 250 with subtype "1"; 0 becomes a
            // DN of 0; 400 becomes a CN with subtype "0".
            if (fsutil.lt(cndnamt, G_zero)) {
              Lr_JCDM.setCdreftype(G_debit_reftype);
              cndnamt       = cndnamt.multiply(BigDecimal.ONE.negate());
              Lr_JCDM.setSubtype("1");
            } else if (fsutil.eq(cndnamt, G_zero)) {
              Lr_JCDM.setCdreftype(G_debit_reftype);
              Lr_JCDM.setSubtype("1");
            } else {
              Lr_JCDM.setCdreftype(G_credit_reftype);
              Lr_JCDM.setSubtype("0");
            }
            // The type is settled first because the generator is keyed by it.
            Lr_JCDM.setCdrefno(grefer.generateRefNo("#####", Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate().toString()));
            Lr_JCDM.setAmt(cndnamt);
            Lr_JCDM.setTaxamt(t_taxamt);
            Lr_JCDM.setBuyamt(t_buyamt);
            Lr_JCDM.setSellamt(t_sellamt);
            Lr_JCDM.setCostamt(t_costamt);
            Lr_JCDM.setIntamt(t_intamt);
            // Port customers get zero remaining amounts; others start with all three remaining
            // amounts equal to the note amount.
            if (fsutil.eq(Lr_JCDM.getCusttype(), G_port_custtype)) {
              Lr_JCDM.setRemainamt(G_zero);
              Lr_JCDM.setDueremainamt(G_zero);
              Lr_JCDM.setChqpassremainamt(G_zero);
            } else {
              Lr_JCDM.setRemainamt(Lr_JCDM.getAmt());
              Lr_JCDM.setDueremainamt(Lr_JCDM.getRemainamt());
              Lr_JCDM.setChqpassremainamt(Lr_JCDM.getRemainamt());
            }
            // tempamt is consumed by the stamping loop below; tempamt2 keeps the full amount for
            // re-netting.
            tempamt         = Lr_JCDM.getAmt();
            tempamt2        = Lr_JCDM.getAmt();
            // For fn_flag "2" or "11", a CN outside the CB account types takes its due date from
            // PS.MonthIntCNDue: "0" gives the month end of _pdate, any other value is an offset
            // through dblib.getDimTime. A non-numeric value makes Integer.parseInt throw.
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE) && PS.MonthIntCNDue != null) {
              if (!fsutil.eq(PS.MonthIntCNDue,"0")) {
                Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, Integer.parseInt(PS.MonthIntCNDue)));
              } else {
                Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
              }
            }

            // Paytype must be set before the CB due-date rules below, which branch on paytype
            // "60".
            Lr_JCDM = sbtp011_6_get_paymentflag(conn, refconn, Lr_JCDM);

            // CB DN due date for fn_flag "2"/"11" on CB margin or cash accounts. With a non-zero
            // day N, status "0" takes day N of the month of the date one getDimTime step after
            // _pdate; "1"/"3" then step -1 and +1, "2"/"4" step +1 and -1; "5" offsets N from the
            // month end. With N "0" the base is the month end or _pdate instead. Other statuses
            // give the month end.
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntDue != null) {
              if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
                if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  // E.g. if the stepped date falls in month 3 of year Y and N is "15", the due
                  // date becomes makeDate(Y, 3, 15).
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              } else {
                // Paytype "60" uses the same rule table with CB_MonthIntDue60 and
                // CB_MonthDueStatus60.
                if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              }
            }
            // CB CN due date: the same rule table, with the day or offset from CB_MonthIntCNDue
            // (CB_MonthIntCNDue60 for paytype "60") but the status from CB_MonthDueStatus or
            // CB_MonthDueStatus60, shared with DNs.
            if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntCNDue != null) {
              if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
                if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
                } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              } else {
                if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
                  int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
                  Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
                  Lr_JCDM.setDuedate(_pdate);
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
                } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                  Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
                } else {
                  Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
                }
              }
            }
            // The FIFO temp table is cleared before this group's rows are kept.
            sbtp011_6_init_renetamt(conn);
            // Rows are stamped from the last kept index down to 0, so the amount reaches later
            // rows of the group first. E.g. a DN of 100 over inflag "1" rows of 50 at index 0 and
            // 70 at index 1 leaves index 1 with 70 and index 0 with 30.
            for (i = (seqno_counter -  1);i >= 0;i--) {
              HashMap hash_upd = sbtp011_6_update_jcdd(conn, fn_flag,
                                                  Lr_JCDM.getCdreftype(),
                                                  Lr_JCDM.getCdrefdate(),
                                                  Lr_JCDM.getCdrefno(),
                                                  i, Lr_JCDM.getCusttype(), tempamt,
                                                  Lr_JCDM.getTrxbranch(),
                                                  Lr_JCDM.getTrxmktid(),
                                                  Lr_JCDM.getTrxsettleid(),
                                                  Lr_JCDM.getTrxteamid(),
                                                  Lr_JCDM.getDuedate(),
                                                  KeepLr_JCDD.get(i)
                                                 );
              tempamt = (BigDecimal)hash_upd.get("amt");
              setto = (String)hash_upd.get("setto");
              // A null setto leaves the note's transtype2 as it is; since the loop runs downward,
              // the last non-null setto comes from the lowest index that returned one, and that
              // value wins.
              if (fsutil.eq(setto,"0")) {
                Lr_JCDM.setTranstype2("0");
              } else if (fsutil.eq(setto,"2")) {
                Lr_JCDM.setTranstype2("2");
              } else if (fsutil.eq(setto,"4")) {
                Lr_JCDM.setTranstype2("4");
              } else if (fsutil.eq(setto,"5")) {
                Lr_JCDM.setTranstype2("5");
              } else if (fsutil.eq(setto,"6")) {
                Lr_JCDM.setTranstype2("6");
              }

              // Kept after the update so the temp copy carries the amounts just put into the same
              // map.
              sbtp011_6_keep_renetamt(conn, KeepLr_JCDD.get(i));

            }
            // In FIFO mode the whole amount is then re-spread in the temp table's order,
            // overwriting what the loop wrote to jcdd.
            sbtp011_6_renetamt(conn, fn_flag, Lr_JCDM.getCdreftype(), Lr_JCDM.getCusttype(), tempamt2);

            // Month and year of _pdate, used for the tax period start.
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
            HashMap hash_tax = null;
            // For fn_flag "1" a tax reference is drawn unless the customer is a port type without
            // PS.GenPortTaxInvoice "1". The counter date is the period start from
            // PS.TaxPeriodFlag: "0" the first of _pdate's month, "1" the first of its year, else
            // _pdate; e.g. a _pdate in month 5 of year Y gives makeDate(Y, 5, 1) under "0".
            if (fsutil.eq(fn_flag,"1")) {
              if ( !fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) || (fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) && fsutil.eq(PS.GenPortTaxInvoice,"1")) ) {
                if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
                  tempdate = fsutil.makeDate(jyear, jmonth, 1);
                } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
                  tempdate = fsutil.makeDate(jyear, 1, 1);
                } else {
                  tempdate = _pdate;
                }
                // Branch counters apply only when G_TAXREFERBRANCH is "1"; otherwise the head
                // office counter is used. Either way only custtype "5" under PS.GenSDCTaxInvoice
                // "1" or custtype "1" under PS.GenBrokTaxInvoice "1" receives a number.
                if (fsutil.eq(G_TAXREFERBRANCH, "1")) {
                  if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
                    hash_tax = sbtp011_6_gettaxreferbranch(conn,G_tax_reftype, tempdate, Lr_JCDM.getTrxbranch());
                    Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                    Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                    Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
                  }
                } else {
                  if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
                    hash_tax = sbtp011_6_gettaxrefer(conn,G_tax_reftype, tempdate);
                    Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                    Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                    Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
                  }
                }
              }
            } else if (butil.isInset(fn_flag,"2,11")) {
              // fn_flag "2" or "11" draws a G_Monthtax_reftype number from the head office counter
              // when the note's tax is above zero on a CB margin or cash account. Here a
              // TaxPeriodFlag other than "0" or "1" still uses the first of the month.
              if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
                tempdate = fsutil.makeDate(jyear, jmonth,  1);
              } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
                tempdate = fsutil.makeDate(jyear, 1, 1);
              } else {
                tempdate = fsutil.makeDate(jyear, jmonth,  1);
              }
              if (fsutil.gt(Lr_JCDM.getTaxamt(),G_zero) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) ) {
                hash_tax = sbtp011_6_gettaxrefer(conn,G_Monthtax_reftype, tempdate);
                Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
                Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
                Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
              }
            } else if (fsutil.eq(fn_flag,"3")) {
              // fn_flag "3" copies the caller's tax reference as given.
              Lr_JCDM.setTaxreftype(_taxreftype);
              Lr_JCDM.setTaxrefdate(_taxrefdate);
              Lr_JCDM.setTaxrefno(_taxrefno);
            } else if (fsutil.eq(fn_flag,"4")) {
              // fn_flag "4" zeroes only remainamt of a DN; dueremainamt and chqpassremainamt keep
              // the note amount.
              if (fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype)) {
                Lr_JCDM.setRemainamt(G_zero);
              }
            }
            // Repost runs copy the repost key onto the note and record it in mbfs; other runs
            // clear the three repost fields.
            if (PS.KN_REPOST != 0) {
              Lr_JCDM.setReposttype(PS.REPOST_TYPE);
              Lr_JCDM.setRepostdate(PS.REPOST_DATE);
              Lr_JCDM.setRepostno(PS.REPOST_NO);
              Ex_InsMBFS1(conn, "A", Lr_JCDM.getReposttype(),Lr_JCDM.getRepostdate(),
                                  Lr_JCDM.getRepostno(),  Lr_JCDM.getCdreftype(),
                                  Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
                                  0);
            } else {
              Lr_JCDM.setReposttype(null);
              Lr_JCDM.setRepostdate(null);
              Lr_JCDM.setRepostno(null);
            }
            // The note is inserted and then logged with action "A".
            Lr_JCDM.insert(conn);
            Lr_JCDM.logging(conn, "A");
          }

          // Group accumulators restart; resetting seqno_counter sends the next group's maps to the
          // front of KeepLr_JCDD.
          seqno_counter       = 0;
          cndnamt             = G_zero;
          t_taxamt            = G_zero;
          t_buyamt            = G_zero;
          t_sellamt           = G_zero;
          t_costamt           = G_zero;
          t_intamt            = G_zero;

          // The new note is seeded from the row that caused the break, and Keep_JCDD rereads the
          // same current cursor row to become the comparison base.
          Lr_JCDM = sbtp011_6_setvalue_jcdm(conn, Lr_JCDD, _pdate);
          Keep_JCDD.fetchResult(rs_jcdd);
        }

        // Copied from every row, so the note ends with the last row's instflag, which
        // sbtp011_6_get_paymentflag tests for "P" and "L".
        Lr_JCDM.setInstflag(Lr_JCDD.getInstflag());

        // A fresh map per row; sbtp011_6_update_jcdd later changes its remaining amounts in place
        // and reads its trxteamid marker.
        JCDD_hash = new HashMap();
    	JCDD_hash.put("reftype", Lr_JCDD.getReftype());
    	JCDD_hash.put("subtype", Lr_JCDD.getSubtype());
    	JCDD_hash.put("refdate", Lr_JCDD.getRefdate());
    	JCDD_hash.put("refno", Lr_JCDD.getRefno());
    	JCDD_hash.put("seqno", Lr_JCDD.getSeqno());

        JCDD_hash.put("amt", Lr_JCDD.getAmt());
    	JCDD_hash.put("taxamt", Lr_JCDD.getTaxamt());
    	JCDD_hash.put("remainamt", Lr_JCDD.getRemainamt());
    	JCDD_hash.put("dueremainamt", Lr_JCDD.getDueremainamt());
    	JCDD_hash.put("chqpassremainamt", Lr_JCDD.getChqpassremainamt());

    	JCDD_hash.put("trxteamid", Lr_JCDD.getTrxteamid());

    	// Writes a trace line to standard output for every accepted row, apart from dumpLog.
    	System.out.println("JNK2 : "+seqno_counter+" : "+JCDD_hash.get("reftype")+"-"+JCDD_hash.get("refdate")+"-"+JCDD_hash.get("refno"));

    	KeepLr_JCDD.add(seqno_counter, JCDD_hash);

        // inflag "1" subtracts the row amount from the group net; any other value adds it.
        _inflag = stlib.getInFlag(conn, "A", Lr_JCDD.getReftype(), Lr_JCDD.getSubtype(), "9");

        G_msg = "INflag ["+_inflag+"]";
        dumpLog(G_msg);

        // Subbroker rows outside X mode are always subtracted, since G_XMODE_FLAG is only "0" or
        // "1" here. E.g. a subtracted row of 1000 and an added row of 300 give -700, written as a
        // DN of 700.
        if (fsutil.eq(Lr_JCDD.getCusttype(), G_subbroke_custtype) && !fsutil.eq(G_XMODE_FLAG, "1") ) {
          if (fsutil.eq(Lr_JCDD.getCusttype(), G_subbroke_custtype) && fsutil.eq(G_XMODE_FLAG, "0")) {
            cndnamt = cndnamt.subtract(Lr_JCDD.getAmt());
          }
        } else if ( fsutil.eq(_inflag, "1") ) {
          cndnamt           = cndnamt.subtract(Lr_JCDD.getAmt());
        } else {
          cndnamt           = cndnamt.add(Lr_JCDD.getAmt());
        }
        // Tax, buy, sell, cost and interest totals are plain sums, whatever the inflag.
        t_taxamt            = t_taxamt.add(Lr_JCDD.getTaxamt());
        t_buyamt            = t_buyamt.add(Lr_JCDD.getBuyamt());
        t_sellamt           = t_sellamt.add(Lr_JCDD.getSellamt());
        t_costamt           = t_costamt.add(Lr_JCDD.getCostamt());
        t_intamt            = t_intamt.add(Lr_JCDD.getIntamt());

        dumpLog(G_msg);
        G_msg = "CNDNamt ["+cndnamt+"]";
        dumpLog(G_msg);

        // A group of more than 10000 accepted rows aborts the run.
        if (++seqno_counter > 10000) {
          G_msg = "***ERROR*** Array of JCDD is overflow.";
          dumpLog(G_msg);
          abort();
        }
      }
    }
    rs_jcdd.close();

    // write the CN/DN for the last group
    if (Keep_JCDD.getCustcode() != null) {
      Lr_JCDM.setCdrefdate(_pdate);
      if (fsutil.lt(cndnamt, G_zero)) {
        Lr_JCDM.setCdreftype(G_debit_reftype);
        cndnamt       = cndnamt.multiply(BigDecimal.ONE.negate());
        Lr_JCDM.setSubtype("1");
      } else if (fsutil.eq(cndnamt, G_zero)) {
        Lr_JCDM.setCdreftype(G_debit_reftype);
        Lr_JCDM.setSubtype("1");
      } else {
        Lr_JCDM.setCdreftype(G_credit_reftype);
        Lr_JCDM.setSubtype("0");
      }
      Lr_JCDM.setCdrefno(grefer.generateRefNo("#####", Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate().toString()));
      Lr_JCDM.setAmt(cndnamt);
      Lr_JCDM.setTaxamt(t_taxamt);
      Lr_JCDM.setBuyamt(t_buyamt);
      Lr_JCDM.setSellamt(t_sellamt);
      Lr_JCDM.setCostamt(t_costamt);
      Lr_JCDM.setIntamt(t_intamt);
      if (fsutil.eq(Lr_JCDM.getCusttype(), G_port_custtype)) {
        Lr_JCDM.setRemainamt(G_zero);
        Lr_JCDM.setDueremainamt(G_zero);
        Lr_JCDM.setChqpassremainamt(G_zero);
      } else {
        Lr_JCDM.setRemainamt(Lr_JCDM.getAmt());
        Lr_JCDM.setDueremainamt(Lr_JCDM.getRemainamt());
        Lr_JCDM.setChqpassremainamt(Lr_JCDM.getRemainamt());
      }
      // The last-group write repeats the in-loop steps: type, amounts, due dates, paytype,
      // stamping, re-netting, tax reference and insert.
      if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) && !butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE) && PS.MonthIntCNDue != null) {
        if (!fsutil.eq(PS.MonthIntCNDue,"0")) {
          Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, Integer.parseInt(PS.MonthIntCNDue)));
        } else {
          Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
        }
      }
      Lr_JCDM = sbtp011_6_get_paymentflag(conn, refconn, Lr_JCDM);
      // Same CB DN due-date table as inside the loop.
      if (butil.isInset(fn_flag,"11,2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntDue != null) {
        if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
          if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        } else {
          if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntDue60)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        }
      }
      // Same CB CN due-date table as inside the loop.
      if (butil.isInset(fn_flag,"11, 2") && fsutil.eq(Lr_JCDM.getCdreftype(), G_credit_reftype) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) && CB_MonthIntCNDue != null) {
        if (!fsutil.eq(Lr_JCDM.getPaytype(),"60")) {
          if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && butil.isInset(CB_MonthDueStatus,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntCNDue,"0") && fsutil.eq(CB_MonthDueStatus,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        } else {
          if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDM.getDuedate(), "yyyyMMdd"));
            Lr_JCDM.setDuedate(fsutil.makeDate(jyear,jmonth,Integer.parseInt(CB_MonthIntCNDue60)));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (!fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"0")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"1,3")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && butil.isInset(CB_MonthDueStatus60,"2,4")) {
            Lr_JCDM.setDuedate(_pdate);
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), 1));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), -1));
          } else if (fsutil.eq(CB_MonthIntCNDue60,"0") && fsutil.eq(CB_MonthDueStatus60,"5")) {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
            Lr_JCDM.setDuedate(dblib.getDimTime(refconn, Lr_JCDM.getDuedate(), Integer.parseInt(CB_MonthIntCNDue60)));
          } else {
            Lr_JCDM.setDuedate(fsutil.getLastDateOfMonth(_pdate));
          }
        }
      }
      // Here tempamt and tempamt2 are taken after the due dates; nothing in between changes the
      // amount, so they match the in-loop values.
      tempamt         = Lr_JCDM.getAmt();
      tempamt2        = Lr_JCDM.getAmt();
      sbtp011_6_init_renetamt(conn);
      for (i = (seqno_counter -  1);i >= 0;i--) {
        HashMap hash_upd = sbtp011_6_update_jcdd(conn, fn_flag,
                                            Lr_JCDM.getCdreftype(),
                                            Lr_JCDM.getCdrefdate(),
                                            Lr_JCDM.getCdrefno(),
                                            i, Lr_JCDM.getCusttype(), tempamt,
                                            Lr_JCDM.getTrxbranch(),
                                            Lr_JCDM.getTrxmktid(),
                                            Lr_JCDM.getTrxsettleid(),
                                            Lr_JCDM.getTrxteamid(),
                                            Lr_JCDM.getDuedate(),
                                            KeepLr_JCDD.get(i)
                                            );
        tempamt = (BigDecimal)hash_upd.get("amt");
        setto = (String)hash_upd.get("setto");
        if (fsutil.eq(setto,"0")) {
          Lr_JCDM.setTranstype2("0");
        } else if (fsutil.eq(setto,"2")) {
          Lr_JCDM.setTranstype2("2");
        } else if (fsutil.eq(setto,"4")) {
          Lr_JCDM.setTranstype2("4");
        } else if (fsutil.eq(setto,"5")) {
          Lr_JCDM.setTranstype2("5");
        } else if (fsutil.eq(setto,"6")) {
          Lr_JCDM.setTranstype2("6");
        }

        sbtp011_6_keep_renetamt(conn, KeepLr_JCDD.get(i));

      }
      sbtp011_6_renetamt(conn, fn_flag, Lr_JCDM.getCdreftype(), Lr_JCDM.getCusttype(), tempamt2);

      int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
      int jyear  = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
      HashMap hash_tax = null;
      if (fsutil.eq(fn_flag,"1")) {
        if ( !fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) || (fsutil.eq(Lr_JCDM.getCusttype(),G_port_custtype) && fsutil.eq(PS.GenPortTaxInvoice,"1")) ) {
          if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
            tempdate = fsutil.makeDate(jyear, jmonth, 1);
          } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
            tempdate = fsutil.makeDate(jyear, 1, 1);
          } else {
            tempdate = _pdate;
          }
          if (fsutil.eq(G_TAXREFERBRANCH, "1")) {
            if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
              hash_tax = sbtp011_6_gettaxreferbranch(conn,G_tax_reftype, tempdate, Lr_JCDM.getTrxbranch());
              Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
              Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
              Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
            }
          } else {
            if ( (fsutil.eq(PS.GenSDCTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_SDC_loctype)) || (fsutil.eq(PS.GenBrokTaxInvoice,"1") && fsutil.eq(Lr_JCDM.getCusttype(), G_Brok_loctype)) ) {
              hash_tax = sbtp011_6_gettaxrefer(conn,G_tax_reftype, tempdate);
              Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
              Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
              Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
            }
          }
        }
      } else if (butil.isInset(fn_flag,"2,11")) {
        if (fsutil.eq(PS.TaxPeriodFlag,"0")) {
          tempdate = fsutil.makeDate(jyear, jmonth,  1);
        } else if (fsutil.eq(PS.TaxPeriodFlag,"1")) {
          tempdate = fsutil.makeDate(jyear, 1, 1);
        } else {
          tempdate = fsutil.makeDate(jyear, jmonth,  1);
        }
        if (fsutil.gt(Lr_JCDM.getTaxamt(),G_zero) && (butil.isInset(Lr_JCDM.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDM.getCustacct(), PS.CASH_ACCTYPE)) ) {
          hash_tax = sbtp011_6_gettaxrefer(conn,G_Monthtax_reftype, tempdate);
          Lr_JCDM.setTaxreftype(((String)hash_tax.get("reftype")));
          Lr_JCDM.setTaxrefdate(((java.sql.Date)hash_tax.get("refdate")));
          Lr_JCDM.setTaxrefno(((String)hash_tax.get("refno")));
        }
      } else if (fsutil.eq(fn_flag,"3")) {
        Lr_JCDM.setTaxreftype(_taxreftype);
        Lr_JCDM.setTaxrefdate(_taxrefdate);
        Lr_JCDM.setTaxrefno(_taxrefno);
      } else if (fsutil.eq(fn_flag,"4")) {
        if (fsutil.eq(Lr_JCDM.getCdreftype(), G_debit_reftype)) {
          Lr_JCDM.setRemainamt(G_zero);
        }
      }

      if (PS.KN_REPOST != 0) {
        Lr_JCDM.setReposttype(PS.REPOST_TYPE);
        Lr_JCDM.setRepostdate(PS.REPOST_DATE);
        Lr_JCDM.setRepostno(PS.REPOST_NO);
        Ex_InsMBFS1(conn, "A", Lr_JCDM.getReposttype(),Lr_JCDM.getRepostdate(),
                            Lr_JCDM.getRepostno(),  Lr_JCDM.getCdreftype(),
                            Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), 0);
      } else {
        Lr_JCDM.setReposttype(null);
        Lr_JCDM.setRepostdate(null);
        Lr_JCDM.setRepostno(null);
      }

      Lr_JCDM.insert(conn);
      Lr_JCDM.logging(conn, "A");
    }

    return Lr_JCDM;
  }

  /**
   * Reports whether Lr_JCDD starts a new group after Keep_JCDD, testing in order and returning
   * true at the first difference: instflag, custtype, custacct, custcode, due date, market when
   * per market, transtype1, transtype2, then reference and share code rules that depend on the
   * account's net flag. A null Keep_JCDD field counts as a change. For any fn_flag other than "1"
   * it returns false.
   */
  public boolean sbtp011_6_checkchange(Connection conn,Connection refconn,JCDDContent Keep_JCDD,JCDDContent Lr_JCDD,
                                      String fn_flag,Date _pdate)  throws Exception
  {
  String cust_net_acct=null;
  boolean result=false;

    alib.setSbaConnection(conn);
    // Account data is read for Keep_JCDD's account on every call, before the fn_flag test.
    AccountContent adata = alib.getAccountData(conn,Keep_JCDD.getAccount(),Keep_JCDD.getXchgmkt(),_pdate,true);
    if (fsutil.eq(fn_flag,"1")) {
        // CHECK CHANGE JCDM
        if ((Keep_JCDD.getInstflag() == null) && (fsutil.eq(Lr_JCDD.getInstflag(),"P")) ||
            (fsutil.eq(Keep_JCDD.getInstflag(),"P")) && (Lr_JCDD.getInstflag() == null)) {
            // Reached only when instflag moves between null and "P"; other pairs, such as "L" and
            // null, do not break here.
            return true;
        }
        // CHECK CHANGE JCDD
        if  ((Keep_JCDD.getCusttype() == null) || (!fsutil.eq(Keep_JCDD.getCusttype(),Lr_JCDD.getCusttype()))) {
            return true;
        }
        if  ((Keep_JCDD.getCustacct() == null) || (!fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()))) {
            return true;
        }
        if  ((Keep_JCDD.getCustcode() == null) || (!fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()))) {
            return true;
        }
        if  ((Keep_JCDD.getDuedate() == null) || (!fsutil.eq(Keep_JCDD.getDuedate(),Lr_JCDD.getDuedate()))) {
            return true;
        }
        // Market differences break only when netting is per market.
        if ((fsutil.eq(PS.NetBSDCwithSET,"0")) && ((Keep_JCDD.getXchgmkt() == null) || (!fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt())))) {
            return true;
        }
        if (fsutil.eq(Lr_JCDD.getCusttype(),G_subbroke_custtype)) {
            result = false;
        }
        // Transtype changes always break, so rows moved by check_netyesterday land in separate
        // notes.
        if  ((Keep_JCDD.getTranstype1() == null) || (!fsutil.eq(Keep_JCDD.getTranstype1(),Lr_JCDD.getTranstype1()))) {
            return true;
        }
        if  ((Keep_JCDD.getTranstype2() == null) || (!fsutil.eq(Keep_JCDD.getTranstype2(),Lr_JCDD.getTranstype2()))) {
            return true;
        }
        // Transtype 1/1 groups also break on each reftype change.
        if ((fsutil.eq(Keep_JCDD.getTranstype1(),"1")) && (fsutil.eq(Keep_JCDD.getTranstype2(),"1"))) {
            if  (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
                return true;
            }
        }
        // A missing net flag aborts the run, logging the new row's customer code.
        cust_net_acct = adata.getAcctnetflag();
        if (cust_net_acct == null) {
            G_msg = "Not Found Customer NO. ["+Lr_JCDD.getCustcode()+"]";
            dumpLog(G_msg);
            abort();
        }
        // Net flag "3" on custacct "6" is treated as "0", skipping the per-document break below.
        if ((fsutil.eq(cust_net_acct,"3")) && (fsutil.eq(Keep_JCDD.getCustacct(),"6"))) {
          cust_net_acct = "0";
        }
        // By operator precedence this reads: GenShortContract "1" and transtype1 "1" and either
        // net flag "2" or transtype2 "2"; then each share code change breaks.
        if ((fsutil.eq(PS.GenShortContract,"1")) && ((fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(cust_net_acct,"2")) || (fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(Keep_JCDD.getTranstype2(),"2")))) {
          if (!fsutil.eq(Keep_JCDD.getSharecode(),Lr_JCDD.getSharecode())) {
             return true;
          }
        }
        if ((fsutil.eq(PS.GenShortContract,"0")) && (fsutil.eq(Keep_JCDD.getTranstype1(),"1")) &&
            (fsutil.eq(cust_net_acct,"2"))) {
            if  (!fsutil.eq(Keep_JCDD.getSharecode(),Lr_JCDD.getSharecode())) {
                return true;
            }
        }
        // Net flag "3" breaks only when reftype, refdate and refno all differ; a change in just
        // one or two keeps the row in the group. E.g. the same reftype and date with a new refno
        // does not break.
        if  (fsutil.eq(cust_net_acct,"3")) {
            if  (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
                if  (!fsutil.eq(Keep_JCDD.getRefdate(),Lr_JCDD.getRefdate())) {
                    if  (!fsutil.eq(Keep_JCDD.getRefno(),Lr_JCDD.getRefno())) {
                      return true;
                    }
                }
            }
        }
        // With G_CBNETOFFCASHINT "0", transtype 6/4 groups break on each reftype change.
        if ((fsutil.eq(Keep_JCDD.getTranstype1(),"6")) &&
              (fsutil.eq(Keep_JCDD.getTranstype2(),"4")) &&
              (fsutil.eq(G_CBNETOFFCASHINT,"0"))) {
              if (!fsutil.eq(Keep_JCDD.getReftype(),Lr_JCDD.getReftype())) {
              return true;
              }
        }
    }
    return result;
 }

 /**
  * Filters rows by fn_flag: "1" accepts transtype 1 with 0 to 6, transtypes 2, 3 and 4 with 1 or
  * 2, 6 with 0 to 3 or A to D, and 0 with 1, 3 or 4; "2" accepts 2, 3, 6 or 7 with 4 and 1 or 8
  * with 7; "3" 5 with 1, 2, 4 or 5; "4" 5 with 3 or 6; "5" 2, 3, 4, 6 or 7 with 3; "7" 3/5; "8"
  * 2/6; "9" 5/8; "10" 5/C; "11" C/4. Other values accept nothing.
  */
 public boolean sbtp011_6_checkmode(String _transtype1,String _transtype2,String fn_flag)  throws Exception 
 {
    boolean _result = false;

    if (fsutil.eq(fn_flag,"1")) {
        if  ((fsutil.eq(_transtype1,"1") && butil.isInset(_transtype2,"0,1,2,3,4,5,6"))
            || (fsutil.eq(_transtype1,"2") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"3") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"4") && butil.isInset(_transtype2,"1,2"))
            || (fsutil.eq(_transtype1,"6") && butil.isInset(_transtype2,"0,1,2,3"))
            || (fsutil.eq(_transtype1,"6") && butil.isInset(_transtype2,"A,B,C,D"))
            || (fsutil.eq(_transtype1,"0") && butil.isInset(_transtype2,"1,3,4"))) {
            _result = true;
        }
    } else if (fsutil.eq(fn_flag,"2")) {
	      if  ((butil.isInset(_transtype1,"2,3,6,7") && fsutil.eq(_transtype2,"4"))
	          || (butil.isInset(_transtype1,"1,8") && (fsutil.eq(_transtype2,"7")))) {
		        _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"3")) {
	      if (fsutil.eq(_transtype1,"5") && (butil.isInset(_transtype2,"1,2,4,5"))) {
		      _result = true;    // 5,1,2,4,5 NVDR
	      }
     } else if (fsutil.eq(fn_flag,"4")) {
	        if  ((fsutil.eq(_transtype1,"5") && butil.isInset(_transtype2,"3,6"))) {
		        _result = true;      // Non NVDR 5,3,6
	      }
     } else if (fsutil.eq(fn_flag,"5")) {
	      if  ( (butil.isInset(_transtype1,"2,3,4,6,7") && (fsutil.eq(_transtype2,"3")))) {
	      _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"7")) {
	      if  ((fsutil.eq(_transtype1,"3")) && (fsutil.eq(_transtype2,"5"))) {
            _result = true;
	      }
     } else if (fsutil.eq(fn_flag,"8")) {
	      if  ((fsutil.eq(_transtype1,"2")) && (fsutil.eq(_transtype2,"6"))) {
              _result = true;
         }
     }else if (fsutil.eq(fn_flag,"9")) {
	      if  ((fsutil.eq(_transtype1,"5")) && (fsutil.eq(_transtype2,"8"))) {
              _result = true;
	      }
     }else if (fsutil.eq(fn_flag,"10")) {
	      if  ((fsutil.eq(_transtype1,"5")) && (fsutil.eq(_transtype2,"C"))) {
              _result = true;
	      }
     }else if (fsutil.eq(fn_flag,"11")) {
	      if  ((fsutil.eq(_transtype1,"C")) && (fsutil.eq(_transtype2,"4"))) {
              _result = true;
	      }
     }
     return _result;
 }

 /**
  * After alib.loadRecPayInfo, sets oldpaytype from the account's payment info for a CN or receive
  * info otherwise, using category "TRADE" for fn_flag "0" and "1", "X" for "2" and "INT" for "3";
  * a null paytype aborts. Paytype copies oldpaytype except under "1", where it is forced to "06".
  * Other fn_flag values change nothing.
  */
 public JCDMContent sbtp011_6_customer_payment(Connection conn,JCDMContent Lr_JCDM,String fn_flag) throws Exception
 {
    // Get RecPay Info
    alib.loadRecPayInfo(conn,Lr_JCDM.getAccount());

    if (fsutil.eq(fn_flag,"0")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	       Lr_JCDM.setOldpaytype(alib.getPaymentInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	           dumpLog(G_msg);
	           abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	       dumpLog(G_msg);
	           abort();
	       }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
	  } else if (fsutil.eq(fn_flag,"1")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
 	     Lr_JCDM.setOldpaytype(alib.getPaymentInfo("TRADE").getPaytype());
	     if (Lr_JCDM.getOldpaytype() == null) {
        G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	           dumpLog(G_msg);
	           abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("TRADE").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
	           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
             dumpLog(G_msg);
	           abort();
	       }
	    }
      Lr_JCDM.setPaytype("06");
	  } else if (fsutil.eq(fn_flag,"2")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	       Lr_JCDM.setOldpaytype(alib.getPaymentInfo("X").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
           G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	         abort();
	       }
	     } else {
	       Lr_JCDM.setOldpaytype(alib.getReceiveInfo("X").getPaytype());
	       if (Lr_JCDM.getOldpaytype() == null) {
           G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	         abort();
	       }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
  } else if (fsutil.eq(fn_flag,"3")) {
	    if (fsutil.eq(Lr_JCDM.getCdreftype(),G_credit_reftype)) {
	      Lr_JCDM.setOldpaytype(alib.getPaymentInfo("INT").getPaytype());
	      if (Lr_JCDM.getOldpaytype() == null) {
	          G_msg = "Not found Paymentflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	          abort();
	      }
      } else {
	      Lr_JCDM.setOldpaytype(alib.getReceiveInfo("INT").getPaytype());
	      if (Lr_JCDM.getOldpaytype() == null) {
	          G_msg = "Not found Receiveflag of Account Code ["+Lr_JCDM.getAccount()+"]";
	         dumpLog(G_msg);
	          abort();
	      }
	    }
      Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
	  }
     return Lr_JCDM;
 }

 /**
  * Picks the note's payment method from its transtype pair through sbtp011_6_customer_payment or
  * sbtp011_6_location_payment; pairs not listed keep whatever paytype the note had. A repost run
  * may then remap the paytype, and instflag "P" or "L" finally sets both paytype and oldpaytype to
  * "30" or "64".
  */
 public  JCDMContent sbtp011_6_get_paymentflag(Connection conn,Connection refconn,JCDMContent Lr_JCDM) throws Exception
 {
    if (fsutil.eq(Lr_JCDM.getTranstype1(),"0")) {   // OTHERS
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // DEPOSIT
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
	    } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) { // DEPOSIT COLL
        // Both location modes set "06", so HoldShortSell makes no difference for this pair.
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
            Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
        } else {
            Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"1");
        }
	    } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) { // BAIL-IN
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
     }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"1")) {     // T STATEMENT
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"0")) {         // For Buy
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {   // For Sell
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {   // For Short Sell
        // HoldShortSell other than "0" uses customer mode "1", which keeps the TRADE oldpaytype
        // but forces paytype "06".
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) {   // SWITCH
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
           Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
           Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {   // CLOSE POSITION
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"5")) {   // WARRANT EXERCISE
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"6")) {   // REDEEM
        if  (fsutil.eq(PS.HoldShortSell,"0")) {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        } else {
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"1");
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"7")) {   // BUY INFINITE UNDERLYING
          // Customer mode "3" reads the INT payment or receive info.
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {   // SUBSCRIBE
            Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
        }
    } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"2")) {  // RO
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // RO-PAYMENT
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // RO-COLLATERAL
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {  // CASH DIVIDEND
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // RO-SUBSCRIBE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
     }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"3")) {  // REBATE
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // REBATE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // QUOTA
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {  // CASH DIVIDEND
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // SUBSCRIBE
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
       }
   } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"4")) {  // FEE
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {        // FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {  // IRS FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  // AIPP FEE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
     }
	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"5")) {
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"1")) {   // Corporate Action
        // Check close account
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"2");
        // A closed account replaces paytype with G_paytype4closeaccX, while oldpaytype keeps the
        // value read from the X category.
        if (sbtp011_6_isClosed(conn,refconn,Lr_JCDM.getAccount(),Lr_JCDM.getCdrefdate()))  { 
           Lr_JCDM.setPaytype(G_paytype4closeaccX);
        }
	    } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"2")) {   // NVDR
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"2");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"3")) {   // ADVISE
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {   // CLOSE RIGHTS
        // Transtype 5 rights events (4, 5, 6, 8 and C) all take "06" from
        // sbtp011_6_location_payment.
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"5")) { // MATURNG RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"6")) {  //EXPIRE RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  //EXERCISE RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"C")) {  //HOLD RIGHTS
        Lr_JCDM = sbtp011_6_location_payment(Lr_JCDM,"0");
      }
	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"6")) {     // PURCHASE
      G_msg = "Set Paytype of ["+Lr_JCDM.getCustacct()+"-"+Lr_JCDM.getCustcode()+"]";
      dumpLog(G_msg);

      if (butil.isInset(Lr_JCDM.getTranstype2(),"0,A")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else  if (butil.isInset(Lr_JCDM.getTranstype2(),"1,B")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (butil.isInset(Lr_JCDM.getTranstype2(),"2,C")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else  if (butil.isInset(Lr_JCDM.getTranstype2(),"3,D")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      } else if (fsutil.eq(Lr_JCDM.getTranstype2(),"4")) {
        Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
      } else  if (fsutil.eq(Lr_JCDM.getTranstype2(),"8")) {  //SUBSCRIBE
          Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
      }
      G_msg = "Paytype is ["+Lr_JCDM.getPaytype()+"]";
      dumpLog(G_msg);

	 } else if (fsutil.eq(Lr_JCDM.getTranstype1(),"8")) {  // DER
	    // Transtype 8 uses INT for transtype2 7 and TRADE for every other transtype2.
	    if (fsutil.eq(Lr_JCDM.getTranstype2(),"7")) {  // BUY INFINITE
		    Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"3");
	    } else {
		      Lr_JCDM = sbtp011_6_customer_payment(conn,Lr_JCDM,"0");
       }
      G_msg = "TFEX Paytype is ["+Lr_JCDM.getPaytype()+"]";
      dumpLog(G_msg);
    }

    // In repost runs the paytype is remapped for the note date, after the transtype rules and
    // before the instflag override.
    if (PS.KN_REPOST != 0) {
      Lr_JCDM.setPaytype(PS.get_repostpaytype(conn,Lr_JCDM.getPaytype(),Lr_JCDM.getCdrefdate()));
    }

    // The instflag override comes last, so it wins over repost remapping and the closed-account
    // paytype.
    if  (fsutil.eq(Lr_JCDM.getInstflag(),"P")) {
        Lr_JCDM.setPaytype("30");
        Lr_JCDM.setOldpaytype("30");
    } else   if (fsutil.eq(Lr_JCDM.getInstflag(),"L")) {
        Lr_JCDM.setPaytype("64");
        Lr_JCDM.setOldpaytype("64");
   }

    return Lr_JCDM;
 }

   /**
    * Modes "0" and "1" both set oldpaytype and paytype to "06"; any other mode returns the note
    * unchanged.
    */
   public JCDMContent sbtp011_6_location_payment(JCDMContent Lr_JCDM, String fn_flag) throws Exception
   {
            if (fsutil.eq(fn_flag,"0"))
            {
               Lr_JCDM.setOldpaytype("06");
               Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
            }
            else if (fsutil.eq(fn_flag,"1"))
            {
               Lr_JCDM.setOldpaytype("06");
               Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
            }

            return Lr_JCDM;
	 }

   /**
    * Seeds a new note from the first row of a group: transtype pair, customer, account and due
    * date are copied, all amounts start at zero, user fields come from the unit, and trx branch,
    * market id, team id and settle id come from alib.getTrxInfo.
    */
   public JCDMContent sbtp011_6_setvalue_jcdm(Connection conn, JCDDContent Lr_JCDD,Date _pdate) throws Exception
   {
         JCDMContent Lr_JCDM = new JCDMContent();
         Lr_JCDM.init(getGlobal());

         Lr_JCDM.setTranstype1(Lr_JCDD.getTranstype1());
         Lr_JCDM.setTranstype2(Lr_JCDD.getTranstype2());
         Lr_JCDM.setCusttype(Lr_JCDD.getCusttype());
         Lr_JCDM.setCustacct(Lr_JCDD.getCustacct());
         Lr_JCDM.setCustcode(Lr_JCDD.getCustcode());
         Lr_JCDM.setAccount(Lr_JCDD.getAccount());

         if (fsutil.eq(PS.NetBSDCwithSET,"0"))
            Lr_JCDM.setXchgmkt(Lr_JCDD.getXchgmkt());
         else
            Lr_JCDM.setXchgmkt(null);

         Lr_JCDM.setDuedate(Lr_JCDD.getDuedate());
         
         Lr_JCDM.setAmt(G_zero);
         Lr_JCDM.setTaxamt(G_zero);
         Lr_JCDM.setRemainamt(G_zero);
         Lr_JCDM.setDueremainamt(G_zero);
         Lr_JCDM.setChqpassremainamt(G_zero);
         Lr_JCDM.setUserid(getUserid());
         Lr_JCDM.setUserbranch(getUserbranch());
         Lr_JCDM.setBuyamt(G_zero);
         Lr_JCDM.setSellamt(G_zero);
         Lr_JCDM.setCostamt(G_zero);
         Lr_JCDM.setIntamt(G_zero);
         
         // Uses the row's market even when netting is not per market, where the note's own market
         // is null.
         TRXContent edata = alib.getTrxInfo(conn,Lr_JCDD.getAccount(),Lr_JCDD.getXchgmkt());
         Lr_JCDM.setTrxbranch(edata.getTrxbranch());
         Lr_JCDM.setTrxmktid(edata.getTrxmktid());
         Lr_JCDM.setTrxteamid(edata.getTrxteamid());
         Lr_JCDM.setTrxsettleid(edata.getTrxsettleid());
         
         return Lr_JCDM;

   }

   /**
    * Stamps one kept row with its note and returns a map of the amount still unallocated ("amt")
    * and a transtype2 to copy onto the note ("setto", often null). It first sets the row's
    * remaining amounts in the map, then picks the update by the row's trxteamid marker.
    */
   public HashMap sbtp011_6_update_jcdd(Connection conn, String _fn_flag,String _reftype,Date _refdate,String _refno,int _seqno,
                                        String _custtype,BigDecimal _amt,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid,
                                        Date _duedate,HashMap Lr_JCDD) throws Exception
   {
         String _inflag = null;
         String temp_transtype = null;
         String setto = null;
         BigDecimal jcdd_amt = (BigDecimal)Lr_JCDD.get("amt");

         G_msg = "Amount ["+jcdd_amt+"]";
         dumpLog(G_msg);

         // Subbroker rows outside X mode are treated as inflag "1", so under a DN they absorb the
         // amount and under a CN they get zero.
         if ((fsutil.eq(_custtype,G_subbroke_custtype))&&(!fsutil.eq(G_XMODE_FLAG,"1")))
         {
            _inflag = "1";
         }
         else
         {
            _inflag = stlib.getInFlag(conn, "A", (String)Lr_JCDD.get("reftype"), (String)Lr_JCDD.get("subtype"), "9");
         }

         // The unbraced chain pairs each inner else with its amount test, so at most one of the
         // four inflag and type cases applies; an inflag other than "0" or "1" leaves the map's
         // amounts as read. Same-side rows take the smaller of _amt and the row amount: e.g. _amt
         // 100 and a row of 70 leave 70 and _amt 30, the next row of 50 takes 30, and every later
         // row gets 0.
         if ((fsutil.eq(_inflag,"1"))&&(fsutil.eq(_reftype,G_debit_reftype)))
            if (fsutil.lt(_amt,jcdd_amt))
            {
               Lr_JCDD.put("remainamt",_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
            else
            {
               Lr_JCDD.put("remainamt",jcdd_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
         else if ((fsutil.eq(_inflag,"0"))&&(fsutil.eq(_reftype,G_debit_reftype)))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }
         else if ((fsutil.eq(_inflag,"0"))&&(fsutil.eq(_reftype,G_credit_reftype)))
            if (fsutil.lt(_amt,jcdd_amt))
            {
               Lr_JCDD.put("remainamt",_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
            else
            {
               Lr_JCDD.put("remainamt",jcdd_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));

            }

         else if ((fsutil.eq(_inflag,"1"))&&(fsutil.eq(_reftype,G_credit_reftype)))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }

         // Port customers and fn_flag "4" DNs override the allocation afterwards; the fn_flag "4"
         // case zeroes remainamt only.
         if (fsutil.eq(_custtype,G_port_custtype))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }

         if ((fsutil.eq(_fn_flag,"4"))&&(fsutil.eq(_reftype,G_debit_reftype)))
            Lr_JCDD.put("remainamt",G_zero);

         // Markers map as follows: WWWWWWWWWW and XXXXXXXXXX to transtype2 2, YYYYYYYYYY and
         // ZZZZZZZZZZ to 4, UUUUUUUUUU and VVVVVVVVVV to 5, SSSSSSSSSS and TTTTTTTTTT to 6,
         // PPPPPPPPPP and RRRRRRRRRR to 0, each through Ex_UpdJCDD3 with no due date; X, Y, V, T
         // and R also return that value as setto. QQQQQQQQQQ and any other marker go through
         // Ex_UpdJCDD1, keeping transtype2 and writing the due date, QQQQQQQQQQ with setto "0".
         // Both updates replace the marker with the note's team id.
         String jcdd_trxteamid = (String)Lr_JCDD.get("trxteamid");

         if (fsutil.eq(jcdd_trxteamid,"WWWWWWWWWW"))
         {
            temp_transtype = "2";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"XXXXXXXXXX"))
         {
            setto = "2";
            temp_transtype = "2";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"YYYYYYYYYY"))
         {
            setto = "4";
            temp_transtype = "4";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"ZZZZZZZZZZ"))
         {
            temp_transtype = "4";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"VVVVVVVVVV"))
         {
            setto = "5";
            temp_transtype = "5";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"UUUUUUUUUU"))
         {
            temp_transtype = "5";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"TTTTTTTTTT"))
         {
            setto = "6";
            temp_transtype = "6";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"SSSSSSSSSS"))
         {
            temp_transtype = "6";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"PPPPPPPPPP"))
         {
            temp_transtype = "0";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"RRRRRRRRRR"))
         {
            setto = "0";
            temp_transtype = "0";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq(jcdd_trxteamid,"QQQQQQQQQQ"))
         {
            setto = "0";
            Ex_UpdJCDD1(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,_trxbranch,_trxmktid,_trxsettleid,_trxteamid,_duedate);
         }
         else
         {
            Ex_UpdJCDD1(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,_trxbranch,_trxmktid,_trxsettleid,_trxteamid,_duedate);
         }

         HashMap _hash = new HashMap();
         _hash.put("amt",_amt);
         _hash.put("setto",setto);
         return _hash;
   }

   /**
    * Signed net of the customer's open transtype 1 rows with transtype2 0 or 4: inflag "1" rows
    * are subtracted, others added. E.g. rows of 1000 with inflag "1" and 300 with inflag "0" give
    * -700, which is_DN counts as DN. With no rows the result is zero.
    */
   public BigDecimal sumofnet_jcdd(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD12(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 0 only.
    */
   public BigDecimal sumofnet_jcdd1(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD13(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }

      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * As sumofnet_jcdd1, but rows marked ZZZZZZZZZZ or YYYYYYYYYY are left out, so rows mode "7"
    * has already moved to transtype2 0 do not count again.
    */
   public BigDecimal sumofnet_jcdd1new(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD13(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         if (!butil.isInset(Lr_JCDD.getTrxteamid(),"ZZZZZZZZZZ,YYYYYYYYYY"))
         {
           _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
           if (fsutil.eq(_inflag,"1"))
           {
             _result = _result.subtract(Lr_JCDD.getAmt());
           }
           else
           {
             _result = _result.add(Lr_JCDD.getAmt());
           }
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 0 and 2.
    */
   public BigDecimal sumofnet_jcdd2(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD15(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 0, 2 and 4.
    */
   public BigDecimal sumofnet_jcdd4(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD19(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 0, 4 and 5.
    */
   public BigDecimal sumofnet_jcdd5(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD29(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 0, 4, 5 and 6.
    */
   public BigDecimal sumofnet_jcdd6(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD39(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   /**
    * Same signed net over transtype2 5 only; mode "5" compares it with zero.
    */
   public BigDecimal sumofnet_jcdd7(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD49(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }
}
