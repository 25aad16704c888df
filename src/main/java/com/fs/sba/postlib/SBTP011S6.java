package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP011S6 extends SBAPostUnit {

	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary stlib  = new StockLibrary();

	private GenerateRefer grefer = GenerateRefer.getInstance();

	



	/**
	 * The queries and checks in this class write the "CN" and "DN" codes as literals instead of
	 * using these fields. Changing a field here does not change those queries.
	 */
	private String G_credit_reftype = "CN";
	private String G_debit_reftype  = "DN";
	private String G_tax_reftype  = "TY";
	private String G_Monthtax_reftype = "TZ";



	/**
	 * A bean-less instance. setGlobalBean receives null.
	 */
	public SBTP011S6() {
		this(null);
	}

	public SBTP011S6(GlobalBean gb) {
		// The unit's own name is passed to the base class before the global bean is set.
		super("SBTP011S6");


		setGlobalBean(gb);

	}


	private String G_fair_contractnote_isCN = "1";

	private String G_port_custtype = "5";

	private String G_subbroke_custtype = "3";


	private String G_SDC_loctype = "5";

	private String G_Brok_loctype = "1";



	private String G_CBNETOFFCASHINT = "1";


	private String G_NETAMTFIFO = "0";

	private String G_TAXREFERBRANCH = "0";

	/**
	 * Starts as null rather than a flag value. Code that reads it has to handle null.
	 */
	private String G_XMODE_FLAG = null;



	private String  G_paytype4closeaccX = "06";
    private boolean G_Accisclosed = false;

	/**
	 * Starts as "xxxx", so nothing read from the database can match it until it is assigned.
	 */
	private String G_account = "xxxx";
	private String G_msg = "";
	private BigDecimal G_zero = BigDecimal.ZERO;


	/**
	 * Returns true when the customer has no DN row of type 1/0 in jcdm on the comparison date, and
	 * false as soon as the count is non-zero.
	 */
	private boolean beforedaynoDN(Connection conn, Connection refconn, 
		       String _custacct, String _custcode, Date _pdate, int _day) throws Exception {
		boolean _result = true;
		int _count = 0;
		
		// The comparison date is derived from _pdate and _day through dblib. Only that single date
		// is checked, not a range.
		Date _bfdate = dblib.getDimTime(refconn, _pdate, _day);
		_count = C_SelJCDM2(conn, _custacct, _custcode, _bfdate);
		
		if(_count != 0) {
			_result = false;
		}
		
		return _result;
		
	}

	/**
	 * The lookup goes through mcsd: the outgoing document key leads to its incoming document, and
	 * that document's s_cdreftype in jcdd is checked. The result is false when there is no mcsd
	 * row or when the jcdd reference type is missing or anything other than "CN".
	 */
	private boolean BU_Yesterday_is_CN(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
		boolean _result = false;

		String _intype = "";
		Date _indate = null;
		String _inno = "";
		String _cdreftype = null;

		ResultSet rs_mcsd = C_SelMCSD(conn, _reftype, _refdate, _refno, _seqno);
		// Only the first mcsd row is used, even if the outgoing line maps to several incoming
		// documents.
		if(rs_mcsd != null && rs_mcsd.next()) {
		   _intype = rs_mcsd.getString("s_intype");
		   _indate = rs_mcsd.getDate("s_indate");
		   _inno = rs_mcsd.getString("s_inno");

		   _cdreftype = C_SelJCDD_Chk(conn, _intype, _indate, _inno);

		   if(_cdreftype != null && fsutil.eq(_cdreftype, "CN")) {
			  _result = true;
		   }
		}

		return _result;
	}

	private ResultSet C_CSelJCDD1(Connection conn, Date _pdate, String _custtype, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		
		// There are three scopes. Repost mode narrows to one customer by type, account and code.
		// Otherwise a post flag of "0" narrows to the user's branch. Any other flag reads every
		// branch.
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

		// Rows arrive grouped by branch, then by market when NetBSDCwithSET is "0", then by
		// transaction types, customer, due date and document keys. Adding or moving a key changes
		// that grouping.
		knsql.append(" order by s_trxbranch, ");
		
		if(fsutil.eq(PS.NetBSDCwithSET, "0")) {
		  knsql.append(" s_xchgmkt, ");
		}
		
		knsql.append(" s_transtype1,s_transtype2, s_custcode, s_custacct,s_duedate, ");
	    knsql.append(" s_reftype,s_instflag,s_sharecode,s_refdate,s_refno,s_seqno ");
	    knsql.setParameter("s_editdate", _pdate);
	    return knsql.executeQuery(conn);
	}

	/**
	 * The C_CSelJCDDnn queries below differ only in which s_transtype2 values they accept. All of
	 * them read open rows (s_cdrefdate still 99991231) of transtype1 '1' for one customer on the
	 * edit date. Where a market parameter exists, it is applied only when NetBSDCwithSET is "0"
	 * and is ignored otherwise.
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

	private ResultSet C_CSelJCDD14(Connection conn, Date _pdate, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from jcdd ");
		knsql.append(" where s_cdrefdate  = '99991231' ");
		knsql.append("   and s_editdate   = ?s_editdate ");
		knsql.append("   and s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '4' ");
		// The customer filter applies only when PS.KN_REPOST is non-zero. Otherwise _custacct and
		// _custcode are ignored and every customer with type 1/4 rows on the edit date is
		// returned, sorted by market (when NetBSDCwithSET is "0") and then s_custcode.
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
	 * Returns the reference type of the first jcdd row for the document, or null when the document
	 * has no row.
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
	 * Unlike the open-item queries, there is no s_cdrefdate filter here. Customers are listed
	 * whether their type 4/5/6 rows are settled or not, and each account/code pair appears once.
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
	 * Same as C_SelJCDD10 but for transtype2 '2' or '4'. It returns one row per account/code pair
	 * and applies no s_cdrefdate filter.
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
	 * Counts DN reference rows of type 1/0 for the customer dated exactly _bfdate. Zero means none
	 * were found.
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
	 * Maps an outgoing document line to its incoming document. The caller reads only the first
	 * row.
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
	 * This runs against refconn; conn is not used. It returns a close date on or before _pdate, or
	 * null if the account has no such row. With no order by, the database chooses which row is
	 * read first when several match.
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
 	 * The physical table name is resolved at run time through getTableName and then placed into
 	 * the SQL text rather than bound as a parameter.
 	 */
 	private ResultSet C_SelTEMPJCDD1(Connection conn) throws Exception {
 	    String tempjcdd = getTableName(conn, "tempjcdd"); 

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from " + tempjcdd + " ");

		// Documents come newest reference first, but s_seqno sorts ascending, so the lines inside
		// each document still come in their natural order.
		knsql.append(" order by s_reftype desc, s_refdate desc, s_refno desc, s_seqno ");

        return knsql.executeQuery(conn);
	}

	/**
	 * Despite the name, this only reads s_runno and never writes to ttrn. It returns null when no
	 * row matches the run type, effective date and branch.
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
}
