/*
 * Posts interest-related general-ledger entries for single JCBL or JCDD records. Each public
 * chk_command_* method reads the TGLC rows for a master table and branch and checks each row's
 * command string. When a row fits the record's reference type, it calls a post_* method. That
 * method tests the row's filter fields against the record through one of the sbrp520_chk_filter*
 * methods and, on a match, sends one amount to SBRP599S1's update_MGL and then insert_MGLD.
 * Amounts come from the record, from the caller, or from lookups in jcdd, jcdm, mxd and mxrd.
 * initial must run first: it computes the month-end date and rebuilds the KN0001 and SBRP599S1
 * helpers that every dispatcher relies on.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * 功能：進行利息相關結轉
 * 
 */
public class SBRP520S1 extends SBAPostUnit {

	/**
	 * Zero used when a lookup finds no row, and passed as the placeholder amount into the CBINT*
	 * posters, which take their amount from the record or from jcdd instead.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Lookup helper for share type, share settlement id and customer settle id; this default
	 * instance is replaced in initial by one built from the global bean and initialised with PS.
	 */
	private KN0001 kn0001 = new KN0001();
	/**
	 * Ledger writer behind every posting in this class; initial replaces it with an instance that
	 * carries this unit's program name, user, user branch and post date.
	 */
	private SBRP599S1 sbrp599 = new SBRP599S1();
	/**
	 * Last day of the month of the bank date derived from the post date; null until initial calls
	 * prepareTCC2, and compared with JCBL refdate in chk_command_jcblmthlydue.
	 */
	private java.sql.Date G_LastDateofMonth = null;

	/**
	 * Builds the unit without a global bean, leaving it null until setGlobalBean is called again
	 * or getGlobal is otherwise supplied.
	 */
	public SBRP520S1() {
		this(null);
	}

	/**
	 * Registers the unit name with the superclass and stores the global bean, which initial later
	 * hands to both helper objects through getGlobal().
	 */
	public SBRP520S1(GlobalBean globalBean) {
		super("SBRP520S1");
		setGlobalBean(globalBean);
	}

	/**
	 * Returns the interest amount including tax (s_amt + s_taxamt, aliased amt) for the jcdd
	 * detail with the given reference type, date and number; callers read only the first row and
	 * close the result.
	 */
	private ResultSet C_SelJCDD_INT(Connection conn, String reftype, java.sql.Date refdate, String refno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_amt+s_taxamt amt from jcdd");
		sql.append(" where s_reftype = ?reftype and s_refdate = ?refdate and s_refno = ?refno ");
		sql.setParameter("reftype", reftype);
		sql.setParameter("refdate", refdate);
		sql.setParameter("refno", refno);
		return sql.executeQuery(conn);
	}

	/**
	 * Same jcdd key as C_SelJCDD_INT, but returns only the tax column, so with s_amt 100 and
	 * s_taxamt 10 this yields 10 where C_SelJCDD_INT yields 110.
	 */
	private ResultSet C_SelJCDD_TAX(Connection conn, String reftype, java.sql.Date refdate, String refno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_taxamt from jcdd");
		sql.append(" where s_reftype = ?reftype and s_refdate = ?refdate and s_refno = ?refno ");
		sql.setParameter("reftype", reftype);
		sql.setParameter("refdate", refdate);
		sql.setParameter("refno", refno);
		return sql.executeQuery(conn);
	}

	/**
	 * Returns the share code of the jcdd detail keyed by reference; chk_command_jcbl uses it for
	 * BU and SE records.
	 */
	private ResultSet C_SelJCDD1(Connection conn, String reftype, java.sql.Date refdate, String refno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_sharecode from jcdd ");
		sql.append(" where s_reftype = ?reftype and s_refdate = ?refdate and s_refno = ?refno ");
		sql.setParameter("reftype", reftype);
		sql.setParameter("refdate", refdate);
		sql.setParameter("refno", refno);
		return sql.executeQuery(conn);
	}

	/**
	 * Reads jcdm by the cd reference (cdreftype, cdrefdate, cdrefno) rather than the plain
	 * reference key; the first row's s_amt becomes the posted amount for DN and CN transfers.
	 */
	private ResultSet C_SelJCDM(Connection conn, String cdreftype, java.sql.Date cdrefdate, String cdrefno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_amt from jcdm");
		sql.append(" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno ");
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		return sql.executeQuery(conn);
	}

	/**
	 * Returns mxd rows for a cd reference limited to purposes 00 and 99, giving amount with tax,
	 * amount, tax, share code and purpose; only the first row is used, so with several matching
	 * rows the database order decides which one.
	 */
	private ResultSet C_SelMXD1(Connection conn, String cdreftype, java.sql.Date cdrefdate, String cdrefno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_compamt+s_comptax compamttax,s_compamt,s_comptax,s_sharecode,s_purpose from mxd");
		sql.append(" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno ");
		sql.append(" and s_purpose in ('00','99')");
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		return sql.executeQuery(conn);
	}

	/**
	 * Odd-lot counterpart of C_SelMXD1 on mxrd, also dropping rows whose s_oddcompamt is not above
	 * zero; the alias s_oddcompamttax must match the column name chk_command_jcbl reads.
	 */
	private ResultSet C_SelMXRD1(Connection conn, String cdreftype, java.sql.Date cdrefdate, String cdrefno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select s_oddcompamt+s_oddcomptax s_oddcompamttax,s_oddcompamt,s_oddcomptax,s_sharecode,s_purpose from mxrd ");
		sql.append(" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno ");
		sql.append(" and s_purpose in ('00','99')  and s_oddcompamt > 0");
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		return sql.executeQuery(conn);
	}

	/**
	 * Selects TGLC rows for the master table whose custbranch equals the branch or is the wildcard
	 * X; only branch is filtered in SQL, every other field is tested later in the filter methods,
	 * and no ORDER BY is given, so posting order follows the database.
	 */
	private ResultSet C_SelTGLC1(Connection conn, String mastertbl, String custbranch) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select * from tglc");
		sql.append(" where s_mastertbl = ?mastertbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
		sql.setParameter("custbranch", custbranch);
		sql.setParameter("mastertbl", mastertbl);
		return sql.executeQuery(conn);
	}

	/**
	 * 客戶結清帳戶時之分錄
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @throws Exception
	 */
	private void post_CBINTCLR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL) throws Exception {
		// Posts the JCBL amount unchanged when the TGLC row's filters match the record; nothing is
		// written otherwise.
		Trace.debug("post_CBINTCLR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid)) {
			_amt = Lr_JCBL.getAmt();
			// The balance update and the detail insert receive the same amount and date, and the
			// detail is keyed by the JCBL cb reference, so both ledger rows describe one posting.
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), "", "",
					Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 利息支付時之分錄（應付利息）
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	private void post_CBINTPAY(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Whatever amount the caller passes is replaced: the posted value is re-read from jcdd by
		// the JCBL cb reference as amount plus tax.
		Trace.debug("post_CBINTPAY.....");
		if (sbrp520_chk_filter(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid)) {
			ResultSet rs = C_SelJCDD_INT(conn, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno());
			// With no matching jcdd row the amount falls back to zero and a zero entry is still
			// posted.
			if (rs != null && rs.next()) {
				_amt = rs.getBigDecimal("amt");
			} else {
				_amt = G_ZERO;
			}
			rs.close();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), "", "",
					Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 利息收取時之分錄（應收利息）
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	private void post_CBINTREC(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Posts Lr_JCBL.getAmt() directly to both ledger calls; no lookup is made and the passed
		// amount plays no part.
		Trace.debug("post_CBINTREC.....");
		if (sbrp520_chk_filter(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCBL.getAmt(), "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCBL.getAmt(), "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch,
					_custtype, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), "",
					"", Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 應付稅金
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	private void post_CBINTTAX(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Posts only the tax portion, read from jcdd by the JCBL cb reference; for a jcdd row with
		// amount 100 and tax 10 this posts 10.
		Trace.debug("post_CBINTTAX.....");
		if (sbrp520_chk_filter(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid)) {
			ResultSet rs = C_SelJCDD_TAX(conn, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno());
			// No jcdd row means a zero tax entry is posted rather than skipped.
			if (rs != null && rs.next()) {
				_amt = rs.getBigDecimal("s_taxamt");
			} else {
				_amt = G_ZERO;
			}
			rs.close();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), "", "",
					Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 應付稅金
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	private void post_CBINTTAX_TR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Posts the JCDD tax amount, keyed by the JCDD plain reference; filter2 also tests the
		// customer settle id looked up for this record.
		Trace.debug("post_CBINTTAX_TR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			// Tax is taken from the record itself, unlike post_CBINTTAX which queries jcdd.
			_amt = Lr_JCDD.getTaxamt();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * 融資自備款
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @param _sharecode
	 * @param _sharetype
	 * @param _settleid
	 * @throws Exception
	 */
	private void post_CBMATCASH(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt, String _sharecode, String _sharetype, String _settleid) throws Exception {
		// Posts the caller-chosen amount, filtered by filter3, which also tests share type and
		// settle id; the share code is written into the detail row.
		Trace.debug("post_CBMATCASH.....");
		if (sbrp520_chk_filter3(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid, _sharecode, _sharetype, _settleid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), _sharecode,
					"", Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 融資維持率
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @param _sharecode
	 * @param _sharetype
	 * @param _settleid
	 * @throws Exception
	 */
	private void post_CBMATMARG(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt, String _sharecode, String _sharetype, String _settleid) throws Exception {
		// Same steps as post_CBMATCASH; the two differ only in which TGLC command row calls them
		// and which amount the dispatcher passes.
		Trace.debug("post_CBMATMARG.....");
		if (sbrp520_chk_filter3(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid, _sharecode, _sharetype, _settleid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), _sharecode,
					"", Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * 應付結清帳戶利息
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	private void post_CNCBINTAMT_TR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Posts the jcdm amount found by the JCDD cd reference; the detail row is keyed by that cd
		// reference, not by the JCDD plain reference.
		Trace.debug("post_CNCBINTAMT_TR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			ResultSet rs = C_SelJCDM(conn, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno());
			// A missing jcdm row gives a zero posting rather than skipping the entry.
			if (rs != null && rs.next()) {
				_amt = rs.getBigDecimal("s_amt");
			} else {
				_amt = G_ZERO;
			}
			rs.close();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * 應收結清帳戶利息
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	private void post_DNCBINTAMT_TR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Same steps as post_CNCBINTAMT_TR; the dispatcher sends DN cd references with IN
		// reference type here, and CN with IP to the other method.
		Trace.debug("post_DNCBINTAMT_TR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			ResultSet rs = C_SelJCDM(conn, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno());
			if (rs != null && rs.next()) {
				_amt = rs.getBigDecimal("s_amt");
			} else {
				_amt = G_ZERO;
			}
			rs.close();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * 應收內含利息
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	private void post_INCBINTAMT_TR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Posts the JCDD amount without tax, keyed by the JCDD plain reference.
		Trace.debug("post_INCBINTAMT_TR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			_amt = Lr_JCDD.getAmt();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	// 貸:應付利息 ＋ 應付稅金
	private void post_IPCBINTAMT_TR(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Posts amount plus tax from the record; with amt 100 and taxamt 10 fsutil.add gives 110.
		Trace.debug("post_IPCBINTAMT_TR.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			_amt = fsutil.add(Lr_JCDD.getAmt(), Lr_JCDD.getTaxamt());
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	// 應付利息（不含稅金）
	private void post_IPCBINTAMTXTAX_DUE(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		// Posts the JCDD amount alone; with amt 100 and taxamt 10 it posts 100, and when the TGLC
		// set also has a CBINTTAX_DUE row that row posts the other 10 for IP records.
		Trace.debug("post_IPCBINTAMTXTAX_DUE.....");
		BigDecimal _amt = BigDecimal.ZERO;
		if (sbrp520_chk_filter2(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype, _branch, _mktid, _teamid)) {
			_amt = Lr_JCDD.getAmt();
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), _branch, _custtype,
					Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), "", "",
					Lr_JCDD.getXchgmkt());
		}
	}

	/**
	 * 依傳入金額產生股票相關分錄（含股票代號及用途）
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 * @param _amt
	 * @param _sharecode
	 * @param _sharetype
	 * @param _settleid
	 * @param _purpose
	 * @throws Exception
	 */
	private void post_XDAMT(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, BigDecimal _amt, String _sharecode, String _sharetype, String _settleid, String _purpose) throws Exception {
		// Posts whichever amount the dispatcher chose (tax only, amount without tax, or amount
		// with tax) and writes both share code and purpose into the detail row.
		Trace.debug("post_XDAMT.....");
		if (sbrp520_chk_filter3(conn, Lr_TGLC, Lr_JCBL, _subledger, _custtype, _branch, _mktid, _teamid, _sharecode, _sharetype, _settleid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(), Lr_JCBL.getCbrefno(), _branch, _custtype,
					Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), _mktid, _teamid, _subledger, "", "", Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(), _sharecode,
					_purpose, Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * Computes the month-end date compared with JCBL refdate in the monthly-due dispatcher.
	 */
	private void prepareTCC2(Connection conn) {
		Trace.debug(new StringBuilder("postdate: ").append(getPostdate()).toString());
		// Takes the bank date butil.getBankDate returns for the post date with offset 1, converted
		// to java.sql.Date.
		G_LastDateofMonth = FsUtility.utilDateToSQLDate(butil.getBankDate(getPostdate(), 1));
		// Moves that date to the last day of its month, so any day inside a month maps to the same
		// month end.
		G_LastDateofMonth = fsutil.getLastDateOfMonth(G_LastDateofMonth);
	}

	/**
	 * 依SBRP520S1借貸科目主檔設定檔進行分錄帳務處理---逐筆交易處理時
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param _matcashamt
	 * @param _matmargamt
	 * @param _mastertbl
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	public void chk_command_jcbl(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			BigDecimal _matcashamt, BigDecimal _matmargamt, String _mastertbl, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Handles per-transaction postings: gathers share data and component amounts for the JCBL
		// record, then runs every matching TGLC command, so one record can post several entries.
		Trace.debug("chk_command_jcbl.....");
		String _sharecode = "";
		String _sharetype = "";
		String _settleid = "";
		String _purpose = "";
		BigDecimal _compamttax = BigDecimal.ZERO;
		BigDecimal _compamtxtax = BigDecimal.ZERO;
		BigDecimal _comptax = BigDecimal.ZERO;
		// For transtype1 5 with cd reference type CN, share code, purpose and the three amounts
		// come from the first mxrd row when transtype2 is 3, else from the first mxd row. With
		// compamt 100 and comptax 10 this gives 110 with tax, 100 without and 10 tax.
		if ("5".equals(Lr_JCBL.getTranstype1()) && "CN".equals(Lr_JCBL.getCdreftype())) {
			if ("3".equals(Lr_JCBL.getTranstype2())) {
				ResultSet rs_SelMXRD1 = C_SelMXRD1(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
				if (rs_SelMXRD1 != null && rs_SelMXRD1.next()) {
					_compamttax = rs_SelMXRD1.getBigDecimal("s_oddcompamttax");
					_compamtxtax = rs_SelMXRD1.getBigDecimal("s_oddcompamt");
					_comptax = rs_SelMXRD1.getBigDecimal("s_oddcomptax");
					_sharecode = rs_SelMXRD1.getString("s_sharecode");
					_purpose = rs_SelMXRD1.getString("s_purpose");
				}
				// When no row is found the amounts stay zero and share code and purpose stay
				// empty.
				rs_SelMXRD1.close();
			} else {
				ResultSet rs_SelMXD1 = C_SelMXD1(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
				if (rs_SelMXD1 != null && rs_SelMXD1.next()) {
					_compamttax = rs_SelMXD1.getBigDecimal("compamttax");
					_compamtxtax = rs_SelMXD1.getBigDecimal("s_compamt");
					_comptax = rs_SelMXD1.getBigDecimal("s_comptax");
					_sharecode = rs_SelMXD1.getString("s_sharecode");
					_purpose = rs_SelMXD1.getString("s_purpose");
				}
				rs_SelMXD1.close();
			}
		}
		// For BU and SE records the jcdd share code, keyed by the plain reference rather than the
		// cb reference, overrides any share code from mxd or mxrd because this step runs later.
		if ("BU".equals(Lr_JCBL.getReftype()) || "SE".equals(Lr_JCBL.getReftype())) {
			ResultSet rs_JCDD1 = C_SelJCDD1(conn, Lr_JCBL.getReftype(), Lr_JCBL.getRefdate(), Lr_JCBL.getRefno());
			if (rs_JCDD1 != null && rs_JCDD1.next()) {
				_sharecode = rs_JCDD1.getString("s_sharecode");
			}
			rs_JCDD1.close();
		}
		// Share type and settle id are looked up only when a share code is known; otherwise both
		// stay empty strings and filter3 tests those empty values against the row.
		if (_sharecode != null && !"".equals(_sharecode)) {
			_sharetype = kn0001.kn_share_sharetype(conn, _sharecode);
			_settleid = kn0001.kn_share_stc(conn, _sharecode);
		}
		// Each TGLC row is matched against the record independently; several rows with the same or
		// different commands can all post.
		ResultSet rs_TGLC = C_SelTGLC1(conn, _mastertbl, _branch);
		if (rs_TGLC != null) {
			while (rs_TGLC.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs_TGLC);
				String command = Lr_TGLC.getCommand();
				// Plain CBMATCASH and CBMATMARG rows apply to cb reference types other than BU,
				// SE, IN and IP. The -BU variants cover BU and BH, and the -SE variants cover SE
				// and SH. IN and IP are handled by chk_command_jcblmthlydue.
				if ("CBMATCASH".equals(command)) {
					if (!"BU".equals(Lr_JCBL.getCbreftype()) && !"SE".equals(Lr_JCBL.getCbreftype()) && !"IN".equals(Lr_JCBL.getCbreftype())
							&& !"IP".equals(Lr_JCBL.getCbreftype())) {
						// Reassigning _amt changes only this method's parameter copy; the caller's
						// value is not affected.
						_amt = _matcashamt;
						post_CBMATCASH(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _amt, _sharecode, _sharetype, _settleid);
					}
				} else if ("CBMATMARG".equals(command)) {
					if (!"BU".equals(Lr_JCBL.getCbreftype()) && !"SE".equals(Lr_JCBL.getCbreftype()) && !"IN".equals(Lr_JCBL.getCbreftype())
							&& !"IP".equals(Lr_JCBL.getCbreftype())) {
						_amt = _matmargamt;
						post_CBMATMARG(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _amt, _sharecode, _sharetype, _settleid);
					}
				} else if ("CBMATCASH-BU".equals(command)) {
					if ("BU".equals(Lr_JCBL.getCbreftype()) || "BH".equals(Lr_JCBL.getCbreftype()))
						post_CBMATCASH(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matcashamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATMARG-BU".equals(command)) {
					if ("BU".equals(Lr_JCBL.getCbreftype()) || "BH".equals(Lr_JCBL.getCbreftype()))
						post_CBMATMARG(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matmargamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATCASH-SE".equals(command)) {
					if ("SE".equals(Lr_JCBL.getCbreftype()) || "SH".equals(Lr_JCBL.getCbreftype()))
						post_CBMATCASH(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matcashamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATMARG-SE".equals(command)) {
					if ("SE".equals(Lr_JCBL.getCbreftype()) || "SH".equals(Lr_JCBL.getCbreftype()))
						post_CBMATMARG(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matmargamt, _sharecode, _sharetype, _settleid);
				} else if ("XDTAXAMT".equals(command)) {
					if ("5".equals(Lr_JCBL.getTranstype1()))
						post_XDAMT(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _comptax, _sharecode, _sharetype, _settleid,
								_purpose);
				} else if ("XDAMTXTAX".equals(command)) {
					if ("5".equals(Lr_JCBL.getTranstype1()))
						post_XDAMT(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _compamtxtax, _sharecode, _sharetype, _settleid,
								_purpose);
				} else if ("XDAMT".equals(command)) {
					if ("5".equals(Lr_JCBL.getTranstype1()))
						post_XDAMT(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _compamttax, _sharecode, _sharetype, _settleid,
								_purpose);
				}
			}
		}
		rs_TGLC.close();
	}

	/**
	 * 依SBRP520S1借貸科目主檔設定檔進行分錄帳務處理---逐筆交易進行帳戶結清
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param _mastertbl
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	public void chk_command_jcblcloseaccount(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _mastertbl, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Handles account closing: only TGLC rows with command CBINTCLR_IP post, and only for
		// records whose cb reference type is IP; the posted amount is the JCBL amount.
		Trace.debug("chk_command_jcblcloseaccount.....");
		ResultSet rs_TGLC1 = C_SelTGLC1(conn, _mastertbl, _branch);
		if (rs_TGLC1 != null) {
			while (rs_TGLC1.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs_TGLC1);
				if ("CBINTCLR_IP".equals(Lr_TGLC.getCommand()) && "IP".equals(Lr_JCBL.getCbreftype()))
					post_CBINTCLR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL);
			}
		}
		rs_TGLC1.close();
	}

	/**
	 * 依SBRP520S1借貸科目主檔設定檔進行分錄帳務處理---月底應收/應付時
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param _matcashamt
	 * @param _matmargamt
	 * @param _mastertbl
	 * @param Lr_JCBL
	 * @param _amt
	 * @throws Exception
	 */
	public void chk_command_jcblmthlydue(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			BigDecimal _matcashamt, BigDecimal _matmargamt, String _mastertbl, JCBLContent Lr_JCBL, BigDecimal _amt) throws Exception {
		// Handles month-end receivable and payable postings for JCBL records; share code, share
		// type and settle id stay empty here, so filter3 tests empty strings for them.
		Trace.debug("chk_command_jcblmthlydue.....");
		String _sharecode = "";
		String _sharetype = "";
		String _settleid = "";
		String command = "";
		ResultSet rs_TGLC1 = C_SelTGLC1(conn, _mastertbl, _branch);
		if (rs_TGLC1 != null) {
			while (rs_TGLC1.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs_TGLC1);
				command = Lr_TGLC.getCommand();
				if ("CBMATCASH-IN".equals(command)) { // 月底應收
					// IN and IP month-end cash and margin entries post only when the record's
					// refdate equals G_LastDateofMonth, which stays null unless initial ran first.
					if ("IN".equals(Lr_JCBL.getCbreftype()) && fsutil.eq(Lr_JCBL.getRefdate(), G_LastDateofMonth))
						post_CBMATCASH(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matcashamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATMARG-IN".equals(command)) { // 月底應收
					if ("IN".equals(Lr_JCBL.getCbreftype()) && fsutil.eq(Lr_JCBL.getRefdate(), G_LastDateofMonth))
						post_CBMATMARG(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matmargamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATCASH-IP".equals(command)) { // 月底應付
					if ("IP".equals(Lr_JCBL.getCbreftype()) && fsutil.eq(Lr_JCBL.getRefdate(), G_LastDateofMonth))
						post_CBMATCASH(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matcashamt, _sharecode, _sharetype, _settleid);
				} else if ("CBMATMARG-IP".equals(command)) { // 月底應付
					if ("IP".equals(Lr_JCBL.getCbreftype()) && fsutil.eq(Lr_JCBL.getRefdate(), G_LastDateofMonth))
						post_CBMATMARG(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, _matmargamt, _sharecode, _sharetype, _settleid);
				} else if ("CBINTREC".equals(command)) { // 應收內含利息
					if ("IN".equals(Lr_JCBL.getCbreftype()))
						post_CBINTREC(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, G_ZERO);
				} else if ("CBINTPAY".equals(command)) { // 應付內含利息
					if ("IP".equals(Lr_JCBL.getCbreftype()))
						post_CBINTPAY(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, G_ZERO);
				} else if ("CBINTTAX".equals(command)) { // 應付稅金
					post_CBINTTAX(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCBL, G_ZERO);
				}
			}
		}
		rs_TGLC1.close();
	}

	/**
	 * 依SBRP520S1借貸科目主檔設定檔進行分錄帳務處理---月底到期應收、應付時
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param _mastertbl
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	public void chk_command_jcddmthlydue(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			String _mastertbl, JCDDContent Lr_JCDD) throws Exception {
		// Handles month-end due postings for one JCDD record, choosing a poster by command and the
		// record's reference type, IN or IP.
		Trace.debug("chk_command_jcddmthlydue.....");
		String command = "";
		ResultSet rs_TGLC1 = C_SelTGLC1(conn, _mastertbl, _branch);
		if (rs_TGLC1 != null) {
			while (rs_TGLC1.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs_TGLC1);
				command = Lr_TGLC.getCommand();
				if ("IN_CBINTAMT_DUE".equals(command)) {
					if ("IN".equals(Lr_JCDD.getReftype()))
						post_INCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("IP_CBINTAMT_DUE".equals(command)) {
					// For an IP record the TGLC set can hold IP_CBINTAMT_DUE (amount plus tax),
					// IP_CBINTAMTXTAX_DUE (amount only) and CBINTTAX_DUE (tax only); each present
					// row posts its own entry.
					if ("IP".equals(Lr_JCDD.getReftype()))
						post_IPCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("IP_CBINTAMTXTAX_DUE".equals(command)) {
					if ("IP".equals(Lr_JCDD.getReftype()))
						post_IPCBINTAMTXTAX_DUE(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("CBINTTAX_DUE".equals(command) && "IP".equals(Lr_JCDD.getReftype())) {
					post_CBINTTAX_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				}
			}
		}
		rs_TGLC1.close();
	}

	/**
	 * 依SBRP520S1借貸科目主檔設定檔進行分錄帳務處理---月底到期應收、應付整批交易時
	 * 
	 * @param conn
	 * @param _pdate
	 * @param _subledger
	 * @param _custtype
	 * @param _branch
	 * @param _mktid
	 * @param _teamid
	 * @param _mastertbl
	 * @param Lr_JCDD
	 * @throws Exception
	 */
	public void chk_command_jcddmthlytran(Connection conn, java.sql.Date _pdate, String _subledger, String _custtype, String _branch, String _mktid, String _teamid,
			String _mastertbl, JCDDContent Lr_JCDD) throws Exception {
		// Handles month-end batch transfers for one JCDD record: DN and CN commands check the cd
		// reference type and post jcdm amounts, while IN and IP commands reuse the same posters as
		// the due dispatcher.
		Trace.debug("chk_command_jcddmthlytran.....");
		String command = "";
		ResultSet rs_SelTGLC1 = C_SelTGLC1(conn, _mastertbl, _branch);
		if (rs_SelTGLC1 != null) {
			while (rs_SelTGLC1.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs_SelTGLC1);
				command = Lr_TGLC.getCommand();
				if ("DN_CBINTAMT_TR".equals(command)) {
					// DN needs cd reference type DN with reference type IN; CN needs cd reference
					// type CN with reference type IP. Other pairings post nothing for these rows.
					if ("DN".equals(Lr_JCDD.getCdreftype()) && "IN".equals(Lr_JCDD.getReftype()))
						post_DNCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("CN_CBINTAMT_TR".equals(command)) {
					if ("CN".equals(Lr_JCDD.getCdreftype()) && "IP".equals(Lr_JCDD.getReftype()))
						post_CNCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("IN_CBINTAMT_TR".equals(command)) {
					if ("IN".equals(Lr_JCDD.getReftype()))
						post_INCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("IP_CBINTAMT_TR".equals(command)) {
					if ("IP".equals(Lr_JCDD.getReftype()))
						post_IPCBINTAMT_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				} else if ("CBINTTAX_TR".equals(command) && "IP".equals(Lr_JCDD.getReftype())) {
					post_CBINTTAX_TR(conn, _pdate, _subledger, _custtype, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCDD);
				}
			}
		}
		rs_SelTGLC1.close();
	}

	/**
	 * Appends this class and a fixed revision marker to the superclass version string;
	 * StringBuilder.append(Object) writes the class through its toString.
	 */
	@Override
	public String fetchVersion() {
		return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBRP520S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
	}

	/**
	 * Must run before any chk_command method: it stores PS, fixes the month-end date, then
	 * rebuilds both helpers from the global bean.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		prepareTCC2(conn);

		// The new KN0001 takes this unit's settings through obtain and is initialised with the
		// same PS.
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn, PS);
		// SBRP599S1 receives this unit's program name, user id, user branch and post date before
		// its own initial, so it runs with the same values as this unit.
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}

	/**
	 * 檢查TGLC 各欄位參數是否符合傳入的參數(SBRP520S1)
	 * 
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 */
	public boolean sbrp520_chk_filter(Connection conn, TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid) throws Exception {
		// Returns true only when every tested TGLC field matches the JCBL record or caller
		// context. Since && binds tighter than ||, each pair means "isInset finds no match and the
		// field is not X", and any such pair rejects. For example, custtype X with a custbranch
		// set lacking the branch is still rejected.
		Trace.debug("brp520_chk_filter.....");
		boolean result = false;
		// Fields tested in order: branch, customer type, account, customer code, market id, team
		// id through sbrp599.chk_teamid with the TGLC value first, subledger, both transaction
		// types and exchange market.
		if (!butil.isInset(_branch, Lr_TGLC.getCustbranch()) && !"X".equals(Lr_TGLC.getCustbranch()) || !butil.isInset(_custtype, Lr_TGLC.getCusttype())
				&& !"X".equals(Lr_TGLC.getCusttype()) || !butil.isInset(Lr_JCBL.getCustacct(), Lr_TGLC.getCustacct()) && !"X".equals(Lr_TGLC.getCustacct())
				|| !butil.isInset(Lr_JCBL.getCustcode(), Lr_TGLC.getCustcode()) && !"X".equals(Lr_TGLC.getCustcode()) || !butil.isInset(_mktid, Lr_TGLC.getMktid())
				&& !"X".equals(Lr_TGLC.getMktid()) || !sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) && !"X".equals(Lr_TGLC.getTeamid())
				|| !butil.isInset(_subledger, Lr_TGLC.getSubledger()) && !"X".equals(Lr_TGLC.getSubledger())
				|| !butil.isInset(Lr_JCBL.getTranstype1(), Lr_TGLC.getTranstype1()) && !"X".equals(Lr_TGLC.getTranstype1())
				|| !butil.isInset(Lr_JCBL.getTranstype2(), Lr_TGLC.getTranstype2()) && !"X".equals(Lr_TGLC.getTranstype2())
				|| !butil.isInset(Lr_JCBL.getXchgmkt(), Lr_TGLC.getXchgmkt()) && !"X".equals(Lr_TGLC.getXchgmkt())) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 檢查TGLC 各欄位參數是否符合傳入的參數(SBRP520S1)
	 * 
	 * @param Lr_TGLC
	 * @param Lr_JCDD
	 */
	public boolean sbrp520_chk_filter2(Connection conn, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD, String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid) throws Exception {
		// Same test as sbrp520_chk_filter but for JCDD records, with customer settle id added.
		Trace.debug("brp520_chk_filter2.....");
		String _settleid = "";
		// The settle id is looked up by customer code and cd reference date before any field is
		// compared, so each TGLC row checked costs one lookup even when an earlier field would
		// reject it.
		_settleid = kn0001.kn_cust_settleid(conn, Lr_JCDD.getCustcode(), Lr_JCDD.getCdrefdate());
		boolean result = false;
		if (!butil.isInset(_branch, Lr_TGLC.getCustbranch()) && !"X".equals(Lr_TGLC.getCustbranch()) || !butil.isInset(_custtype, Lr_TGLC.getCusttype())
				&& !"X".equals(Lr_TGLC.getCusttype()) || !butil.isInset(Lr_JCDD.getCustacct(), Lr_TGLC.getCustacct()) && !"X".equals(Lr_TGLC.getCustacct())
				|| !butil.isInset(Lr_JCDD.getCustcode(), Lr_TGLC.getCustcode()) && !"X".equals(Lr_TGLC.getCustcode()) || !butil.isInset(_mktid, Lr_TGLC.getMktid())
				&& !"X".equals(Lr_TGLC.getMktid()) || !butil.isInset(_settleid, Lr_TGLC.getSettleid()) && !"X".equals(Lr_TGLC.getSettleid())
				|| !sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) && !"X".equals(Lr_TGLC.getTeamid())
				|| !butil.isInset(_subledger, Lr_TGLC.getSubledger()) && !"X".equals(Lr_TGLC.getSubledger())
				|| !butil.isInset(Lr_JCDD.getTranstype1(), Lr_TGLC.getTranstype1()) && !"X".equals(Lr_TGLC.getTranstype1())
				|| !butil.isInset(Lr_JCDD.getTranstype2(), Lr_TGLC.getTranstype2()) && !"X".equals(Lr_TGLC.getTranstype2())
				|| !butil.isInset(Lr_JCDD.getXchgmkt(), Lr_TGLC.getXchgmkt()) && !"X".equals(Lr_TGLC.getXchgmkt())) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 檢查TGLC 各欄位參數是否符合傳入的參數(SBRP520S1)
	 * 
	 * @param Lr_TGLC
	 * @param Lr_JCBL
	 */
	public boolean sbrp520_chk_filter3(Connection conn, TGLCContent Lr_TGLC, JCBLContent Lr_JCBL, String _subledger, String _custtype, String _branch, String _mktid,
			String _teamid, String _sharecode, String _sharetype, String _settleid) throws Exception {
		// Variant of sbrp520_chk_filter that also tests settle id and share type from the caller;
		// a null value for either counts as a mismatch unless the matching TGLC field is X.
		Trace.debug("brp520_chk_filter3.....");
		boolean result = false;
		// The share type test sits between transtype2 and exchange market; as in the other
		// filters, any single failing pair makes the result false.
		if (!butil.isInset(_branch, Lr_TGLC.getCustbranch()) && !"X".equals(Lr_TGLC.getCustbranch()) || !butil.isInset(_custtype, Lr_TGLC.getCusttype())
				&& !"X".equals(Lr_TGLC.getCusttype()) || !butil.isInset(Lr_JCBL.getCustacct(), Lr_TGLC.getCustacct()) && !"X".equals(Lr_TGLC.getCustacct())
				|| !butil.isInset(Lr_JCBL.getCustcode(), Lr_TGLC.getCustcode()) && !"X".equals(Lr_TGLC.getCustcode()) || !butil.isInset(_mktid, Lr_TGLC.getMktid())
				&& !"X".equals(Lr_TGLC.getMktid()) || (_settleid == null || !butil.isInset(_settleid, Lr_TGLC.getSettleid())) && !"X".equals(Lr_TGLC.getSettleid())
				|| !sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) && !"X".equals(Lr_TGLC.getTeamid())
				|| !butil.isInset(_subledger, Lr_TGLC.getSubledger()) && !"X".equals(Lr_TGLC.getSubledger())
				|| !butil.isInset(Lr_JCBL.getTranstype1(), Lr_TGLC.getTranstype1()) && !"X".equals(Lr_TGLC.getTranstype1())
				|| !butil.isInset(Lr_JCBL.getTranstype2(), Lr_TGLC.getTranstype2()) && !"X".equals(Lr_TGLC.getTranstype2()) || (_sharetype == null
				|| !butil.isInset(_sharetype, Lr_TGLC.getSharetype())) && !"X".equals(Lr_TGLC.getSharetype())
				|| !butil.isInset(Lr_JCBL.getXchgmkt(), Lr_TGLC.getXchgmkt()) && !"X".equals(Lr_TGLC.getXchgmkt())) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}
}
