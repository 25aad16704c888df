/*
 * Builds and maintains per-account rows in the mxd table for share events listed in txd, then
 * prices those rows and turns them into jcdd entries. initial must run first. It binds the helper
 * libraries to the global bean, reads configuration flags into the G_ fields, and creates the
 * custodiantab1 table that the htr, htu and tempmcsm queries use to leave out custodian customers.
 * main_xddate seeds mxd from a holding snapshot, main_calmxd folds in grouped htr rows, and
 * updatexdwith_movment applies htu movements; each of these writes a detail row per purpose and a
 * summary row with purpose "00". post_calcustmxd recomputes units, income, tax, duty and net
 * amounts on every row, and main_genCNXD posts the summary rows and then runs the MCQ poster. The
 * fields share, cust and G_msg are scratch values that many methods overwrite, and G_I_ERROR only
 * ever moves from true to false.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.CustomerFullContent;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TCAXContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP110S1 extends SBAPostUnit
{
	/**
	 * The four library fields start without the global bean; initial replaces each one with an
	 * instance built from getGlobal(), so they are fully set up only after initial has run.
	 */
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary stlib = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();
	private XLibrary xlib = new XLibrary();
	/**
	 * Holds the share master from the most recent getSharecodeInfo call; most methods overwrite
	 * it, so read it only right after the call that filled it.
	 */
	private SharecodeContent share = null;
	private GenerateRefer grefer = GenerateRefer.getInstance();
	/**
	 * Created in initial only when the program name is SBXP100; main_genCNXD calls it for each
	 * posted row whose customer flag AUTOGENCNDN resolves to "1".
	 */
	private SBTP011S6 sbtp011_6 = null;
	private SBTP410S1 post_mcq = null;
	/**
	 * Holds the last customer name lookup; sbxp110_create_mxdrecord and calmxd_adjPT both
	 * overwrite it.
	 */
	private CustomerNameContent cust = null;
	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = ONE_HUNDRED;
	/**
	 * Shared log buffer; each method builds a message in it and logs it, so its content is
	 * whatever was built last.
	 */
	private String G_msg = "";
	/**
	 * Share-type set read in prepareTCC2; share types in it take the interest path in cal_custmxd
	 * and get transaction type "2" in main_genCNXD.
	 */
	private String G_XI_SHARETYPE = null;
	/**
	 * With "0", port rows (customer type "5") still get tax and PGD references in main_genCNXD;
	 * any other value skips them.
	 */
	private String G_PortTaxExempt = "0";
	/**
	 * When "1", dividends, interest, duty and fees are cut to whole numbers and tax is rounded to
	 * zero places with the mode in G_XDROUNDTAX.
	 */
	private String G_NoFraction = "0";
	/**
	 * prepareTCC2 always replaces this with one of the letters D, U or R before it is used for
	 * rounding.
	 */
	private String G_XDROUNDTAX = "2";
	private String G_XD_reftype = "XD";
	private String G_TX_reftype = "TX";
	/**
	 * Reset for each event by findX_defaultxtype; post_custmxd and updatexdwith_movment pass it to
	 * the XLibrary lookups.
	 */
	private String G_Xtype = "XD";
	/**
	 * Set to "1" on the interest path and "0" on the dividend path, right before the tax-rate
	 * procedure is called.
	 */
	private String G_TaxType = null;
	private String G_XDtype = "XD";
	/**
	 * Starts true. sbxp110_find_sharedetail sets it to false when share data is missing, and
	 * nothing sets it back. After that, a missing X name flag in sbxp110_create_mxdrecord also
	 * leads to abort() instead of a default.
	 */
	private boolean G_I_ERROR = true;

	public SBXP110S1()
	{
		// Leaves the global bean null. Every content and library object here is initialised from
		// getGlobal(), so a bean must be set before initial.
		this(null);
	}

	public SBXP110S1(GlobalBean global)
	{
		super("SBXP110S1");
		this.setGlobalBean(global);
	}

	/**
	 * Looks up the jsh rows for one reference. Types BU and SE are left out, as are rows whose
	 * close flag is '0'. get_flagfromjsh reads only the first row.
	 */
	private ResultSet C_ReSelJSH1(Connection conn,String _reftype,Date _refdate,String _refno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jsh ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.append("   and s_reftype not in ('BU','SE') ");
		knsql.append("   and s_xcloseflag <> '0' ");
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		knsql.setParameter("s_reftype",_reftype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Selects only s_account because callers only test whether a row exists for this share, X
	 * date, account and purpose.
	 */
	private ResultSet C_ReSelMXD2(Connection conn,String _sharecode,Date _xdate,String _account,String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_purpose",_purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Sums htr units per account, purpose, reference type, due day and group flag for one
	 * reference date and share. It keeps only rows whose date from fn_kd_bankdate, computed from
	 * the reference date and due day, falls on or before the event's close date. Custodian
	 * customers are dropped through custodiantab1, which must already exist.
	 */
	private ResultSet C_SelHTR1(Connection conn,Date _pdate,String _sharecode,Date _closedate) throws Exception
	{
		String custodiantab1 = getTableName(conn,"custodiantab1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
		knsql.append("       s_dueday,s_refgrpflag, sum(s_unit) s_unit ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate   = ?s_refdate ");
		knsql.append("   and s_sharecode = ?s_sharecode ");
		knsql.append("   and "+getDBPrefix()+"fn_kd_bankdate(s_refdate,s_dueday) <= ?closedate ");
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab1 + ") ");
		knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
		knsql.append("       s_dueday,s_refgrpflag ");
		knsql.append(" order by s_xchgmkt,s_account,s_sharecode,s_purpose,s_reftype,s_dueday,s_refgrpflag");
		knsql.setParameter("s_refdate",_pdate);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("closedate",_closedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns htu movements of the share from the X date through the close date, inclusive,
	 * without custodian customers. The ordering by type, date and number keeps each reference's
	 * lines together.
	 */
	private ResultSet C_SelHTU1(Connection conn,String _sharecode,Date _xdate,Date _closedate) throws Exception
	{
		String custodiantab1 = getTableName(conn,"custodiantab1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from htu ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_refdate  >= ?xdate ");
		knsql.append("   and s_refdate  <= ?closedate ");
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab1 + ") ");
		knsql.append(" order by s_reftype,s_refdate,s_refno ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("xdate",_xdate);
		knsql.setParameter("closedate",_closedate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads the account's summary row (purpose '00'); post_custmxd adds each detail line's unit
	 * increments to it.
	 */
	private ResultSet C_SelMXD1(Connection conn,String _sharecode,Date _date,String _account) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = '00' ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		knsql.setParameter("s_account",_account);
		return knsql.executeQuery(conn);
	}

	/**
	 * Covers every purpose, including the '00' summary rows, so post_calcustmxd recomputes detail
	 * and summary rows alike.
	 */
	private ResultSet C_SelMXD2(Connection conn,String _sharecode,Date _date) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns only summary rows not yet posted. Ex_UpdMXD2 sets s_postdate, so a rerun of
	 * main_genCNXD skips rows it has already handled.
	 */
	private ResultSet C_SelMXD4(Connection conn,String _sharecode,Date _date) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_postdate is null ");
		knsql.append("   and s_purpose   = '00' ");
		knsql.append(" order by s_custacct, s_custcode ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		return knsql.executeQuery(conn);
	}

	/**
	 * Keyed by customer account and code rather than trading account; post_custmxd uses it to find
	 * an existing row for a son account and purpose.
	 */
	private ResultSet C_SelMXD5(Connection conn,String _sharecode,Date _date,String _custacct,String _custcode,String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mxd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_custacct  = ?s_custacct ");
		knsql.append("   and s_custcode  = ?s_custcode ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_date);
		knsql.setParameter("s_custacct",_custacct);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_purpose",_purpose);
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs the stored procedure p_cust_taxrate and returns the executed statement so the caller
	 * can read out parameter 5, the rate. Out parameter 6 is registered but not read here. The
	 * caller closes the statement.
	 */
	private CallableStatement C_SelTax1(Connection conn,String _taxtype,String _custcode,Date _pdate,String _sharecode) throws Exception
	{
		CallableStatement cstmt = conn.prepareCall("{ call p_cust_taxrate(?,?,?,?,?,?) }");

		cstmt.setString(1,_taxtype);
		cstmt.setString(2,_custcode);
		cstmt.setDate(3,_pdate);
		cstmt.setString(4,_sharecode);
		cstmt.registerOutParameter(5,java.sql.Types.DECIMAL);	//--Taxrate
		cstmt.registerOutParameter(6,java.sql.Types.CHAR);

		cstmt.execute();
		return cstmt;
	}

	/**
	 * Returns events whose X date is exactly this date; main_xddate passes the day after the
	 * posting date.
	 */
	private ResultSet C_SelTXD1(Connection conn,Date _date) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txd ");
		knsql.append(" where s_xdate = ?s_xdate ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_xdate",_date);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns events still open on the date: X date on or before it and close date on or after it.
	 */
	private ResultSet C_SelTXD2(Connection conn,Date _date) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txd ");
		knsql.append(" where s_xdate     <= ?pdate ");
		knsql.append("   and s_closedate >= ?pdate ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("pdate",_date);
		return knsql.executeQuery(conn);
	}

	/**
	 * Finds one event by share and X date; callers read only the first row.
	 */
	private ResultSet C_SelTXD4(Connection conn,String _sharecode,Date _xdate) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from txd ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Fills custodiantab1 with customer codes that have custodian flag '1' or customer type '3'.
	 * Informix takes "into temp ... with no log" after the where clause, while other databases
	 * take "into" right after the select list, hence the two branches.
	 */
	private void createCustodianTab1(Connection conn) throws Exception
	{
		boolean informix = KN0001.isINFORMIX(conn);
		String custodiantab1 = getTableName(conn,"custodiantab1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.v_custcode s_custcode ");
		if (!informix)
			knsql.append("into " + custodiantab1 + " ");
		knsql.append("  from vtcust a, vtcustinfo b ");
		knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
		knsql.append("   and a.v_custcode = b.v_custcode ");
		if (informix)
			knsql.append(" into temp " + custodiantab1 + " with no log");
		knsql.executeUpdate(conn);
		// Clearing the builder lets the same object send the index statement; the index on
		// s_custcode serves the "not in" subqueries against this table.
		knsql.clear();
		knsql.append("create index custidx11 on " + custodiantab1 + "(s_custcode) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * Adds the four deltas to the stored values instead of setting them, so calling it twice
	 * applies a movement twice. Pass zero for any column that must stay unchanged.
	 */
	private void Ex_ReUpdMXD1(Connection conn,BigDecimal _custunitdep,BigDecimal _custunitwd,BigDecimal _compunitdep,BigDecimal _compunitwd,String _sharecode,Date _xdate,String _account,String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxd ");
		knsql.append("   set s_custunitdep  = s_custunitdep + ?s_custunitdep, ");
		knsql.append("       s_custunitwd   = s_custunitwd + ?s_custunitwd, ");
		knsql.append("       s_compunitdep  = s_compunitdep + ?s_compunitdep, ");
		knsql.append("       s_compunitwd   = s_compunitwd + ?s_compunitwd ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.setParameter("s_custunitdep",_custunitdep);
		knsql.setParameter("s_custunitwd",_custunitwd);
		knsql.setParameter("s_compunitdep",_compunitdep);
		knsql.setParameter("s_compunitwd",_compunitwd);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_purpose",_purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * The two before-X-date unit columns are increased by the given amounts; user id and edit date
	 * are overwritten.
	 */
	private void Ex_ReUpdMXD11(Connection conn,BigDecimal _custunitbfxd,BigDecimal _compunitbfxd,String _userid,Date _pdate,String _sharecode,Date _xdate,String _account,String _purpose) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxd ");
		knsql.append("   set s_custunitbfxd = s_custunitbfxd + ?s_custunitbfxd, ");
		knsql.append("       s_compunitbfxd = s_compunitbfxd + ?s_compunitbfxd, ");
		knsql.append("       s_userid       = ?s_userid, ");
		knsql.append("       s_editdate     = ?s_editdate ");
		knsql.append(" where s_sharecode    = ?s_sharecode ");
		knsql.append("   and s_xdate        = ?s_xdate ");
		knsql.append("   and s_account      = ?s_account ");
		knsql.append("   and s_purpose      = ?s_purpose ");
		knsql.setParameter("s_custunitbfxd",_custunitbfxd);
		knsql.setParameter("s_compunitbfxd",_compunitbfxd);
		knsql.setParameter("s_userid",_userid);
		knsql.setParameter("s_editdate",_pdate);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_purpose",_purpose);
		knsql.executeUpdate(conn);
	}

	/**
	 * Writes the CN/DN, PGD and tax references built in main_genCNXD and the original account, and
	 * stamps s_postdate, which removes the row from C_SelMXD4's results.
	 */
	private void Ex_UpdMXD2(Connection conn,MXDContent Lr_MXD,Date _pdate) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxd ");
		knsql.append("   set s_cdreftype  = ?s_cdreftype, ");
		knsql.append("       s_cdrefdate  = ?s_cdrefdate, ");
		knsql.append("       s_cdrefno    = ?s_cdrefno, ");
		knsql.append("       s_pgdtype    = ?s_pgdtype, ");
		knsql.append("       s_pgdseqno   = ?s_pgdseqno, ");
		knsql.append("       s_postdate   = ?s_postdate, ");
		knsql.append("       s_taxreftype = ?s_taxreftype, ");
		knsql.append("       s_taxrefdate = ?s_taxrefdate, ");
		knsql.append("       s_taxrefno   = ?s_taxrefno, ");
		knsql.append("       s_orgaccount = ?s_orgaccount ");
		knsql.append(" where s_sharecode  = ?s_sharecode ");
		knsql.append("   and s_xdate      = ?s_xdate ");
		knsql.append("   and s_account    = ?s_account ");
		knsql.append("   and s_purpose    = ?s_purpose ");
		knsql.setParameter("s_cdreftype",Lr_MXD.getCdreftype());
		knsql.setParameter("s_cdrefdate",Lr_MXD.getCdrefdate());
		knsql.setParameter("s_cdrefno",Lr_MXD.getCdrefno());
		knsql.setParameter("s_pgdtype",Lr_MXD.getPgdtype());
		knsql.setParameter("s_pgdseqno",Lr_MXD.getPgdseqno());
		knsql.setParameter("s_postdate",_pdate);
		knsql.setParameter("s_taxreftype",Lr_MXD.getTaxreftype());
		knsql.setParameter("s_taxrefdate",Lr_MXD.getTaxrefdate());
		knsql.setParameter("s_taxrefno",Lr_MXD.getTaxrefno());
		knsql.setParameter("s_orgaccount",Lr_MXD.getOrgaccount());
		knsql.setParameter("s_sharecode",Lr_MXD.getSharecode());
		knsql.setParameter("s_xdate",Lr_MXD.getXdate());
		knsql.setParameter("s_account",Lr_MXD.getAccount());
		knsql.setParameter("s_purpose",Lr_MXD.getPurpose());
		knsql.executeUpdate(conn);
	}

	/**
	 * The old reference values in the where clause locate the row, because the same statement may
	 * replace the reference columns with new values.
	 */
	private void Ex_UpdTXD1(Connection conn,String _reftype,Date _refdate,String _refno,Date _postcnfdate,String _sharecode,Date _xdate,String o_reftype,Date o_refdate,String o_refno) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("update txd ");
		knsql.append("   set s_reftype     = ?s_reftype, ");
		knsql.append("       s_refdate     = ?s_refdate, ");
		knsql.append("       s_refno       = ?s_refno, ");
		knsql.append("       s_postcnfdate = ?s_postcnfdate ");
		knsql.append(" where s_sharecode   = ?s_sharecode ");
		knsql.append("   and s_xdate       = ?s_xdate ");
		knsql.append("   and s_reftype     = ?o_reftype ");
		knsql.append("   and s_refdate     = ?o_refdate ");
		knsql.append("   and s_refno       = ?o_refno ");
		knsql.setParameter("s_reftype",_reftype);
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		knsql.setParameter("s_postcnfdate",_postcnfdate);
		knsql.setParameter("s_sharecode",_sharecode);
		knsql.setParameter("s_xdate",_xdate);
		knsql.setParameter("o_reftype",o_reftype);
		knsql.setParameter("o_refdate",o_refdate);
		knsql.setParameter("o_refno",o_refno);
		knsql.executeUpdate(conn);
	}

	private void prepareTCC2(Connection conn,Connection refconn) throws Exception
	{
		// Read as of PS.KNDATE, like every other flag here; this one has no fallback, so a missing
		// value leaves no share type on the interest path.
		G_XI_SHARETYPE = dblib.getTCC2String(conn,"SHARETYPEBOND","REFERENCE",PS.KNDATE);

		// A blank or missing value falls back to "0".
		G_PortTaxExempt	= dblib.getTCC2String(conn,"PORTTAXEXEMPT","XD",PS.KNDATE);
		if (G_PortTaxExempt == null || G_PortTaxExempt.trim().equals(""))
			G_PortTaxExempt = "0";
		G_msg = "PortTaxexempt = " + G_PortTaxExempt;
		dumpLog(G_msg);

		// A blank or missing value falls back to "0", which keeps fractions.
		G_NoFraction = dblib.getTCC2String(conn,"NOFRACTION","REFERENCE",PS.KNDATE);
		if (G_NoFraction == null || G_NoFraction.trim().equals(""))
			G_NoFraction = "0";
		G_msg = "No Fraction = " + G_NoFraction;
		dumpLog(G_msg);

		// Maps the stored code to a letter for fsutil.roundDecimal: "0" becomes D, "1" becomes U,
		// and blank, missing or any other value becomes R.
		G_XDROUNDTAX = dblib.getTCC2String(conn,"XDROUNDTAX","XSYSTEM",PS.KNDATE);
		if (G_XDROUNDTAX == null || G_XDROUNDTAX.trim().equals(""))
			G_XDROUNDTAX = "R";
		else
			if (G_XDROUNDTAX.trim().equals("0"))
				G_XDROUNDTAX = "D";
			else
				if (G_XDROUNDTAX.trim().equals("1"))
					G_XDROUNDTAX = "U";
				else
					G_XDROUNDTAX = "R";

		// Created last, so every query that runs after initial can refer to custodiantab1.
		createCustodianTab1(conn);
	}

	/**
	 * The dividend is units times the pay rate; for example, 1500 units at 0.35 give 525.00. With
	 * G_NoFraction "1", the product is reformatted to a whole number through a pattern that has no
	 * decimal places.
	 */
	private BigDecimal sbxp110_cal_dividend_xd(BigDecimal _unit,BigDecimal _payrate)
	{
		BigDecimal _dividend = _unit.multiply(_payrate);
		if (fsutil.eq(G_NoFraction,"1"))
			_dividend = new BigDecimal(bformat.formatDecimal(_dividend,"############0"));
		return _dividend;
	}

	/**
	 * With no period days, the pay rate is an amount per unit: 100 units at 2.5 give 250.
	 * Otherwise it is a percent of par, pro rata: 5% on 100 units at par 1000 for 182 of 365 days
	 * is 0.05 × 100 × 1000 × 0.4986301370 ≈ 2493.15. A last-payment flag of "1" adds par × units,
	 * here 100000. A zero year length with nonzero period days throws ArithmeticException.
	 */
	private BigDecimal sbxp110_cal_interest_xi(BigDecimal _unit,BigDecimal _payrate,BigDecimal _par,int _dayinpd,int _dayinyr,String _lastxi) throws Exception
	{
		BigDecimal _interest = G_zero;
		if (_dayinpd == 0)
			_interest = _payrate.multiply(_unit);
		else
			_interest = _payrate.divide(G_HUNDRED).multiply(_unit).multiply(_par).multiply(new BigDecimal(_dayinpd).divide(new BigDecimal(_dayinyr),10,RoundingMode.HALF_UP));
		if (fsutil.eq(_lastxi,"1"))
			_interest = _interest.add(_par.multiply(_unit));

		if (fsutil.eq(G_NoFraction,"1"))
			_interest = new BigDecimal(bformat.formatDecimal(_interest,"#############0"));

		return _interest;
	}

	/**
	 * Builds an unsaved mxd row for one holding line. Net units are positive minus negative units.
	 * They go to the customer column when _sdcshare is "1" and the X name flag is not "0", and to
	 * the company column otherwise. All movement, tax, duty, fee and amount columns start at zero.
	 */
	private MXDContent sbxp110_create_mxdrecord(Connection conn,MCSMContent Lr_MCSM,TXDContent Lr_TXD,String _sdcshare,Date _pdate,String _custacct,String _purpose,String _xdname) throws Exception
	{
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		// While G_I_ERROR is still true, a missing X name flag defaults to "0", which puts the
		// units on the company side; after an earlier share-data error, abort() is called instead.
		if (_xdname == null)
		{
			G_msg = "Not Found XDname flag of Custcode ["+Lr_MCSM.getCustcode()+"] A["+Lr_MCSM.getCustacct()+"]";
			dumpLog(G_msg);
			if (G_I_ERROR)
				_xdname = "0";
			else
				abort();
		}

		Lr_MXD.setSharecode(Lr_TXD.getSharecode());
		Lr_MXD.setXdate(Lr_TXD.getXdate());
		Lr_MXD.setClosedate(Lr_TXD.getClosedate());
		cust = custlib.getCustomerNameInfo(conn,Lr_MCSM.getCustcode());
		Lr_MXD.setCusttype(cust.getCusttype());
		Lr_MXD.setCustacct(_custacct);
		Lr_MXD.setCustcode(Lr_MCSM.getCustcode());
		VTACCContent vtacccon = alib.getVTAccountInfo(conn,Lr_MXD.getCustacct(),Lr_MXD.getCustcode());
		Lr_MXD.setAccount(vtacccon.getAccount());
		Lr_MXD.setPurpose(_purpose);
		// The condition reduces to _sdcshare equal to "1" and _xdname not equal to "0".
		if (fsutil.eq(_sdcshare,"1") && (!fsutil.eq(_sdcshare,"1") || !fsutil.eq(_xdname,"0")))
		{
			Lr_MXD.setCustunitbfxd(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
			Lr_MXD.setCompunitbfxd(G_zero);
		}
		else
		{
			Lr_MXD.setCustunitbfxd(G_zero);
			Lr_MXD.setCompunitbfxd(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
		}

		Lr_MXD.setCustunitdep(G_zero);
		Lr_MXD.setCustunitwd(G_zero);
		Lr_MXD.setCustunitconfirm(G_zero);
		Lr_MXD.setCusttax(G_zero);
		Lr_MXD.setCustduty(G_zero);
		Lr_MXD.setCustfee(G_zero);
		Lr_MXD.setCustamt(G_zero);
		Lr_MXD.setCompunitdep(G_zero);
		Lr_MXD.setCompunitwd(G_zero);
		Lr_MXD.setCompunitconfirm(G_zero);
		Lr_MXD.setComptax(G_zero);
		Lr_MXD.setCompduty(G_zero);
		Lr_MXD.setCompfee(G_zero);
		Lr_MXD.setCompamt(G_zero);
		Lr_MXD.setUserid("9999999999");
		Lr_MXD.setUserbranch("00");
		Lr_MXD.setEditdate(null);
		Lr_MXD.setEdittime(null);
		// Trading branch, market, settle and team ids come from the account's trade info for the
		// share's market on the posting date.
		share = stlib.getSharecodeInfo(conn,Lr_MXD.getSharecode());
		TRXContent edata = alib.getTrxInfo(conn,Lr_MXD.getAccount(),share.getXchgmkt(),_pdate);
		Lr_MXD.setTrxbranch(edata.getString("trxbranch"));
		Lr_MXD.setTrxmktid(edata.getString("trxmktid"));
		Lr_MXD.setTrxsettleid(edata.getString("trxsettleid"));
		Lr_MXD.setTrxteamid(edata.getString("trxteamid"));
		// The original account starts equal to the trading account; main_genCNXD may later replace
		// it with the error-port account.
		Lr_MXD.setOrgaccount(vtacccon.getAccount());
		return Lr_MXD;
	}

	/**
	 * Returns a map with sharetype, dutyflag and par, where par is the argument when given and the
	 * share master's par otherwise. Missing items are checked in combinations first, so the log
	 * names all of them together. Each such case clears G_I_ERROR and reaches abort(). A missing
	 * duty flag alone only defaults to "0" while G_I_ERROR is still true.
	 */
	private HashMap sbxp110_find_sharedetail(Connection conn,String _sharecode,BigDecimal _par) throws Exception
	{
		share = stlib.getSharecodeInfo(conn,_sharecode);
		String _sharetype = share.getSharetype();
		String _dutyflag = share.getDutyflag();
		BigDecimal l_par = G_zero;
		if (_par == null)
			l_par = new BigDecimal(share.getPar());
		else
			l_par = _par;
		if (_sharetype == null && _dutyflag == null && l_par == null)
		{
			G_msg = "Not Found Sharetype,Dutyflag,Par";
			G_I_ERROR = false;
		}
		else
			if (_sharetype == null && _dutyflag == null)
			{
				G_msg = "Not Found Sharetype,Dutyflag";
				G_I_ERROR = false;
			}
			else
				if (_sharetype == null && l_par == null)
				{
					G_msg = "Not Found Sharetype,Par";
					G_I_ERROR = false;
				}
				else
					if (_dutyflag == null && l_par == null)
					{
						G_msg = "Not Found Dutyflag,Par";
						G_I_ERROR = false;
					}
					else
						if (_sharetype == null)
						{
							G_msg = "Not Found Sharetype";
							G_I_ERROR = false;
						}
						else
							if (_dutyflag == null)
							{
								G_msg = "Not Found Dutyflag";
								if (G_I_ERROR)
									_dutyflag = "0";
							}
							else
								if (l_par == null)
								{
									G_msg = "Not Found Par";
									G_I_ERROR = false;
								}
		// Appends the share code to the message, but logs and calls abort() only when G_I_ERROR is
		// false. A tolerated default therefore leaves the message unlogged.
		if (G_msg != null)
		{
			G_msg = G_msg.trim()+" of Share Code ["+_sharecode+"] in TST & TMST.";
			if (!G_I_ERROR)
			{
				dumpLog(G_msg);
				abort();
			}
		}
		HashMap _hash = new HashMap();
		_hash.put("sharetype",_sharetype);
		_hash.put("dutyflag",_dutyflag);
		_hash.put("par",l_par);
		return _hash;
	}

	/**
	 * Takes the year of the date and lowers it by one when it is odd. 1 January of that year keys
	 * the reference generator, so each pair of years starting on an even year shares one sequence.
	 * The generated text is parsed to an int.
	 */
	private int sbxp110_gen_pgdrefer(String _type,Date _pdate) throws Exception
	{
		int _yearno = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate,"yyyyMMdd"));
		int _tmpno = _yearno%2;
		_yearno = _yearno-_tmpno;
		Date _value = fsutil.makeDate(_yearno,1,1);
		return Integer.parseInt(grefer.generateRefNo("#####",_type,_value.toString()));
	}

	/**
	 * Market "B" is looked up as "3". For share types in PS.FUND_SHARE, the result is the
	 * account's fund tax exemption only when the share's own fund flag is "1", and "0" otherwise.
	 * Other shares use the account's general tax exemption. Callers treat null or "0" as taxable.
	 */
	private String sbxp110_get_taxexempt(Connection conn,String _custacct,String _custcode,String _sharecode,String _xchgmkt,String _xtype) throws Exception
	{
		if (fsutil.eq(_xchgmkt,"B"))
			_xchgmkt = "3";
		share = stlib.getSharecodeInfo(conn,_sharecode);
		String _sharetype = share.getSharetype();
		String _board = share.getBoard();
		String _sfundtaxexempt = null;
		String _result = null;
		TCAXContent tcax = xlib.getXAccountData(conn,_custacct,_custcode,_xchgmkt,_board,_xtype);
		if (butil.isInset(_sharetype,PS.FUND_SHARE))
		{
			_sfundtaxexempt = share.getFundtaxexempt();
			if (fsutil.eq(_sfundtaxexempt,"1"))
				_result = tcax.getFundtaxexempt();
			else
				_result = "0";
		}
		else
			_result = tcax.getTaxexempt();
		return _result;
	}

	/**
	 * Copies the company-side confirmed units, amount and tax of an mxd row into a new jcdd row,
	 * inserts it and returns it. Transaction type 1 is "5", the sequence is 1 and the price is
	 * zero. The CD reference is a placeholder with a blank type and number and sequence 0.
	 */
	private JCDDContent sbxp110_mov_mxd2jcdd(Connection conn,Connection refconn,MXDContent Lr_MXD,String _subtype,String _transtype2,Date _paydate,Date _pdate,String _reftype,Date _refdate,String _refno) throws Exception
	{
		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		Lr_JCDD.setCdreftype(" ");
		Lr_JCDD.setCdrefdate(fsutil.makeDate(9999,12,31));
		Lr_JCDD.setCdrefno(" ");
		Lr_JCDD.setCdseqno(0);
		Lr_JCDD.setSubtype(_subtype);
		Lr_JCDD.setTranstype1("5");
		Lr_JCDD.setTranstype2(_transtype2);
		AccountContent adata = alib.getAccountData(conn,Lr_MXD.getAccount(),"1");
		// An account with status "N" keeps its holder. Any other status books the row to
		// PS.ERRAccount with customer type "5"; main_genCNXD notices this through the changed
		// account.
		if (fsutil.eq(adata.getAcctstatus(),"N"))
		{
			Lr_JCDD.setCusttype(Lr_MXD.getCusttype());
			Lr_JCDD.setCustacct(Lr_MXD.getCustacct());
			Lr_JCDD.setCustcode(Lr_MXD.getCustcode());
			Lr_JCDD.setAccount(Lr_MXD.getAccount());
		}
		else
		{
			Lr_JCDD.setCusttype("5");
			Lr_JCDD.setCustacct(PS.ERRAccount.Custacct);
			Lr_JCDD.setCustcode(PS.ERRAccount.Custcode);
			Lr_JCDD.setAccount(PS.ERRAccount.Account);
			G_msg = "Change MXD Closed Account [" + Lr_MXD.getAccount() + "] to Error Port.";
			dumpLog(G_msg);
		}

		Lr_JCDD.setReftype(_reftype);
		Lr_JCDD.setRefdate(_refdate);
		Lr_JCDD.setRefno(_refno);
		Lr_JCDD.setSeqno(1);
		Lr_JCDD.setSharecode(Lr_MXD.getSharecode());
		Lr_JCDD.setDuedate(_paydate);
		Lr_JCDD.setUnit(Lr_MXD.getCompunitconfirm());
		Lr_JCDD.setPrice(G_zero);
		Lr_JCDD.setAmt(Lr_MXD.getCompamt());
		Lr_JCDD.setTaxamt(Lr_MXD.getComptax());
		// Remaining, due-remaining and cheque-pass remaining amounts all start at the full amount.
		Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
		Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
		Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
		share = stlib.getSharecodeInfo(conn,Lr_MXD.getSharecode());
		Lr_JCDD.setXchgmkt(share.getXchgmkt());
		Lr_JCDD.setTrxbranch(Lr_MXD.getTrxbranch());
		Lr_JCDD.setTrxmktid(Lr_MXD.getTrxmktid());
		Lr_JCDD.setTrxsettleid(Lr_MXD.getTrxsettleid());
		Lr_JCDD.setTrxteamid(Lr_MXD.getTrxteamid());
		Lr_JCDD.setEditdate(_pdate);
		Lr_JCDD.setBuyamt(G_zero);
		Lr_JCDD.setSellamt(G_zero);
		Lr_JCDD.setCostamt(G_zero);
		Lr_JCDD.setIntamt(G_zero);
		Lr_JCDD.insert(conn);
		return Lr_JCDD;
	}

	/**
	 * Confirmed units are before-X-date units plus deposits minus withdrawals, on both the
	 * customer and company sides; for example, 1000 + 200 − 50 = 1150. Share types in
	 * G_XI_SHARETYPE take the interest path and all others the dividend path. The method changes
	 * and returns the same object, and the caller saves it.
	 */
	public MXDContent cal_custmxd(Connection conn,Connection refconn,MXDContent Lr_MXD,TXDContent Lr_TXD,String _dutyflag,BigDecimal _par,String _sharetype,Date _pdate) throws Exception
	{
		BigDecimal _closeprice = G_zero;
		BigDecimal _custdividend = G_zero;
		BigDecimal _compdividend = G_zero;
		BigDecimal _taxrate = G_zero;
		Date _bfxdate = null;
		String _caltax = null;
		String _xchgmkt = null;
		String tmp_sharecode = null;
		Lr_MXD.setCustunitconfirm(Lr_MXD.getCustunitbfxd().add(Lr_MXD.getCustunitdep()).subtract(Lr_MXD.getCustunitwd()));
		Lr_MXD.setCompunitconfirm(Lr_MXD.getCompunitbfxd().add(Lr_MXD.getCompunitdep()).subtract(Lr_MXD.getCompunitwd()));
		share = stlib.getSharecodeInfo(conn,Lr_MXD.getSharecode());
		_xchgmkt = share.getXchgmkt();
		G_msg = "When Cal MXD Values of Account No. ["+Lr_MXD.getCustacct()+"-"+Lr_MXD.getCustcode()+"] Date ["+bformat.formatDate(_pdate,"dd/MM/yyyy")+"]";
		dumpLog(G_msg);
		CallableStatement rs_tax = null;
		if (butil.isInset(_sharetype,G_XI_SHARETYPE))
		{
			_custdividend = sbxp110_cal_interest_xi(Lr_MXD.getCustunitconfirm(),Lr_TXD.getPayrate(),_par,Lr_TXD.getDayinperiod(),Lr_TXD.getDayinyear(),Lr_TXD.getLastxi());
			_compdividend = sbxp110_cal_interest_xi(Lr_MXD.getCompunitconfirm(),Lr_TXD.getPayrate(),_par,Lr_TXD.getDayinperiod(),Lr_TXD.getDayinyear(),Lr_TXD.getLastxi());
			G_TaxType = "1";
			// Gets the tax rate for this share; a null rate triggers a second call with share code
			// "000SET", and if that is also null the rate falls back to zero.
			rs_tax = C_SelTax1(conn,G_TaxType,Lr_MXD.getCustcode(),_pdate,Lr_TXD.getSharecode());
			_taxrate = rs_tax.getBigDecimal(5);
			rs_tax.close();
			if (_taxrate == null)
			{
				tmp_sharecode = "000SET";
				rs_tax = C_SelTax1(conn,G_TaxType,Lr_MXD.getCustcode(),_pdate,tmp_sharecode);
				_taxrate = rs_tax.getBigDecimal(5);
				rs_tax.close();
			}
			if (_taxrate == null)
				_taxrate = G_zero;
			_caltax = sbxp110_get_taxexempt(conn,Lr_MXD.getCustacct(),Lr_MXD.getCustcode(),Lr_MXD.getSharecode(),_xchgmkt,G_XDtype);
			G_msg = "Cal Tax ["+_caltax+"], Tax Rate ["+_taxrate+"] ";
			G_msg += BeanUtility.getCurrentTimestamp();
			dumpLog(G_msg);
			// Interest tax is interest × rate / 100; for example, 2493.15 at 15 gives 373.9725
			// before any rounding. It is zero when the exemption value is anything other than null
			// or "0".
			if (_caltax != null)
			{
				if (!fsutil.eq(_caltax,"0"))
				{
					Lr_MXD.setCusttax(G_zero);
					Lr_MXD.setComptax(G_zero);
				}
				else
				{
					Lr_MXD.setCusttax(_custdividend.multiply(_taxrate).divide(G_HUNDRED));
					Lr_MXD.setComptax(_compdividend.multiply(_taxrate).divide(G_HUNDRED));
				}
			}
			else
			{
				Lr_MXD.setCusttax(_custdividend.multiply(_taxrate).divide(G_HUNDRED));
				Lr_MXD.setComptax(_compdividend.multiply(_taxrate).divide(G_HUNDRED));
			}
			// Interest carries no duty or fee on either side.
			Lr_MXD.setCustduty(G_zero);
			Lr_MXD.setCompduty(G_zero);
			Lr_MXD.setCustfee(G_zero);
			Lr_MXD.setCompfee(G_zero);
		}
		else
		{
			_custdividend = sbxp110_cal_dividend_xd(Lr_MXD.getCustunitconfirm(),Lr_TXD.getPayrate());
			_compdividend = sbxp110_cal_dividend_xd(Lr_MXD.getCompunitconfirm(),Lr_TXD.getPayrate());
			G_TaxType = "0";
			// Same lookup and fallback as the interest path, keyed by the mxd row's share code.
			rs_tax = C_SelTax1(conn,G_TaxType,Lr_MXD.getCustcode(),_pdate,Lr_MXD.getSharecode());
			_taxrate = rs_tax.getBigDecimal(5);
			rs_tax.close();
			if (_taxrate == null)
			{
				tmp_sharecode = "000SET";
				rs_tax = C_SelTax1(conn,G_TaxType,Lr_MXD.getCustcode(),_pdate,tmp_sharecode);
				_taxrate = rs_tax.getBigDecimal(5);
				rs_tax.close();
			}
			if (_taxrate == null)
				_taxrate = G_zero;
			_caltax = sbxp110_get_taxexempt(conn,Lr_MXD.getCustacct(),Lr_MXD.getCustcode(),Lr_MXD.getSharecode(),_xchgmkt,G_XDtype);
			G_msg = "Cal Tax ["+_caltax+"], Tax Rate ["+_taxrate+"] "+BeanUtility.getCurrentTimestamp()+"]";
			dumpLog(G_msg);
			// Dividend tax is computed from units, not from the dividend: (pay rate − getBoi()) ×
			// units × rate / 100. For example, 0.35 − 0.10 on 1000 units at 10 gives 0.25 × 100 =
			// 25.
			if (_caltax != null && !fsutil.eq(_caltax,"0"))
			{
				Lr_MXD.setCusttax(G_zero);
				Lr_MXD.setComptax(G_zero);
			}
			else
			{
				G_msg = "Custunit ["+Lr_MXD.getCustunitconfirm()+"] Compunit ["+Lr_MXD.getCompunitconfirm()+"]";
				dumpLog(G_msg);
				Lr_MXD.setCusttax(Lr_TXD.getPayrate().subtract(Lr_TXD.getBoi()).multiply(Lr_MXD.getCustunitconfirm().multiply(_taxrate).divide(G_HUNDRED)));
				Lr_MXD.setComptax(Lr_TXD.getPayrate().subtract(Lr_TXD.getBoi()).multiply(Lr_MXD.getCompunitconfirm().multiply(_taxrate).divide(G_HUNDRED)));
			}
			// With duty flag "1", duty is units × the higher of par and the closing price on the
			// day before the X date, divided by 1000; a tie uses the closing price. For example,
			// 2000 units at par 10 with a close of 8.5 give 20.
			if (fsutil.eq(_dutyflag,"1"))
			{
				_bfxdate = dblib.getDimTime(refconn,Lr_TXD.getXdate(),-1);
				_closeprice = stlib.getClosePrice(conn,Lr_TXD.getSharecode(),_bfxdate);
				if (fsutil.gt(_par,_closeprice))
					Lr_MXD.setCustduty(Lr_MXD.getCustunitconfirm().multiply(_par).divide(ONE_THOUSAND));
				else
					Lr_MXD.setCustduty(Lr_MXD.getCustunitconfirm().multiply(_closeprice).divide(ONE_THOUSAND));

				if (fsutil.gt(_par,_closeprice))
					Lr_MXD.setCompduty(Lr_MXD.getCompunitconfirm().multiply(_par).divide(ONE_THOUSAND));
				else
					Lr_MXD.setCompduty(Lr_MXD.getCompunitconfirm().multiply(_closeprice).divide(ONE_THOUSAND));
			}
			else
			{
				Lr_MXD.setCustduty(G_zero);
				Lr_MXD.setCompduty(G_zero);
			}
			Lr_MXD.setCustfee(G_zero);
			Lr_MXD.setCompfee(G_zero);
		}

		// Applies only in no-fraction mode. Tax is rounded to zero places with the G_XDROUNDTAX
		// mode, and duty and fee are reformatted to whole numbers. The net amounts below are
		// computed after this, so they agree with the rounded parts.
		if (fsutil.eq(G_NoFraction,"1"))
		{
			Lr_MXD.setCusttax(fsutil.roundDecimal(Lr_MXD.getCusttax(),G_XDROUNDTAX,0));
			Lr_MXD.setComptax(fsutil.roundDecimal(Lr_MXD.getComptax(),G_XDROUNDTAX,0));
			Lr_MXD.setCustduty(new BigDecimal(bformat.formatDecimal(Lr_MXD.getCustduty(),"#############0")));
			Lr_MXD.setCompduty(new BigDecimal(bformat.formatDecimal(Lr_MXD.getCompduty(),"#############0")));

			Lr_MXD.setCustfee(new BigDecimal(bformat.formatDecimal(Lr_MXD.getCustfee(),"#############0")));
			Lr_MXD.setCompfee(new BigDecimal(bformat.formatDecimal(Lr_MXD.getCompfee(),"#############0")));
		}
		// Net amount is income minus tax, duty and fee; for example, 525 − 25 − 20 − 0 = 480.
		Lr_MXD.setCustamt(_custdividend.subtract(Lr_MXD.getCusttax()).subtract(Lr_MXD.getCustduty()).subtract(Lr_MXD.getCustfee()));
		Lr_MXD.setCompamt(_compdividend.subtract(Lr_MXD.getComptax()).subtract(Lr_MXD.getCompduty()).subtract(Lr_MXD.getCompfee()));
		return Lr_MXD;
	}

	/**
	 * Folds the htr groups from the posting date into the event's mxd before-X-date units. Rows of
	 * type SE are negated so they reduce the holding. A group may be redirected to a son account
	 * and purpose, and a group whose due date falls before PS.KNDATE is booked under purpose "47"
	 * (group flag M or P) or "02".
	 */
	public void calmxd_adjPT(Connection conn,Connection refconn,TXDContent Lr_TXD,Date _pdate) throws Exception
	{
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		String Lr_HTR_custacct	= null;
		String Lr_HTR_custcode  = null;
		String Lr_HTR_account 	= null;
		String Lr_HTR_sharecode = null;
		String Lr_HTR_purpose = null;
		String Lr_HTR_reftype = null;
		String Lr_HTR_dueday  = null;
		String Lr_HTR_refgrpflag  = null;
		BigDecimal Lr_HTR_unit = null;
		BigDecimal _tempzero = G_zero;
		String _xdname = null;
		String _custtype = null;
		boolean _foundflag = false;
		// New rows take their trade info as of the day before the X date.
		Date _tempdate = dblib.getDimTime(refconn,Lr_TXD.getXdate(),-1);
		share = stlib.getSharecodeInfo(conn,Lr_TXD.getSharecode());
		String _board = share.getBoard();
		String _xchgmkt = share.getXchgmkt();
		TRXContent trx = null;
		TXX2Content txx = null;
		ResultSet rs_htr = C_SelHTR1(conn,_pdate,Lr_TXD.getSharecode(),Lr_TXD.getClosedate());
		while (rs_htr.next())
		{
			Lr_HTR_custacct	= rs_htr.getString("s_custacct");
			Lr_HTR_custcode = rs_htr.getString("s_custcode");
			Lr_HTR_account  = rs_htr.getString("s_account");
			Lr_HTR_sharecode = rs_htr.getString("s_sharecode");
			Lr_HTR_purpose = rs_htr.getString("s_purpose");
			Lr_HTR_reftype  = rs_htr.getString("s_reftype");
			Lr_HTR_dueday  = rs_htr.getString("s_dueday");
			Lr_HTR_refgrpflag  = rs_htr.getString("s_refgrpflag");
			Lr_HTR_unit = rs_htr.getBigDecimal("s_unit");
			Lr_MXD = new MXDContent();
			Lr_MXD.init(getGlobal());
			if (fsutil.eq(Lr_HTR_reftype,"SE"))
				Lr_HTR_unit = Lr_HTR_unit.multiply(BigDecimal.ONE.negate());
			// The redirect replaces the customer account and purpose but keeps the htr trading
			// account, so the mxd key still uses the htr account.
			if (xlib.is_chgXacct(conn,"XD",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose))
			{
				txx = xlib.get_Sonpurpose(conn,"XD",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose);
				Lr_HTR_custacct = txx.getSoncustacct();
				Lr_HTR_purpose = txx.getSonpurpose();
			}
			_xdname = xlib.find_Xname(conn,refconn,Lr_HTR_custacct,Lr_HTR_custcode,_xchgmkt,_board,"XD",Lr_HTR_purpose,_pdate);
			cust = custlib.getCustomerNameInfo(conn,Lr_HTR_custcode);
			_custtype = cust.getCusttype();
			// The due day is parsed as an int; a non-numeric value throws NumberFormatException.
			if (fsutil.lt(dblib.getDimTime(refconn,_pdate,Integer.parseInt(Lr_HTR_dueday)),PS.KNDATE))
			{
				if (butil.isInset(Lr_HTR_refgrpflag,"M,P"))
					Lr_HTR_purpose = "47";
				else
					Lr_HTR_purpose = "02";
			}
			// Two passes per group. The first writes the detail row for the purpose; then the
			// purpose is reset to "00", so the second pass writes the account's summary row.
			for (int i=1;i<=2;i++)
			{
				ResultSet rs_mxd = C_ReSelMXD2(conn,Lr_HTR_sharecode,Lr_TXD.getXdate(),Lr_HTR_account,Lr_HTR_purpose);
				if (rs_mxd != null && rs_mxd.next())
					_foundflag = true;
				else
					_foundflag = false;
				rs_mxd.close();
				if (_foundflag)
				{
					// X name "1" adds the units to the customer before-X-date column, and any
					// other value adds them to the company column.
					if (fsutil.eq(_xdname,"1"))
						Ex_ReUpdMXD11(conn,Lr_HTR_unit,_tempzero,getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXD.getXdate(),Lr_HTR_account,Lr_HTR_purpose);
					else
						Ex_ReUpdMXD11(conn,_tempzero,Lr_HTR_unit,getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXD.getXdate(),Lr_HTR_account,Lr_HTR_purpose);
				}
				else
				{
					// A new row holds the units only in the before-X-date column and is stamped
					// with the current user and the posting date.
					Lr_MXD.setSharecode(Lr_TXD.getSharecode());
					Lr_MXD.setXdate(Lr_TXD.getXdate());
					Lr_MXD.setClosedate(Lr_TXD.getClosedate());
					Lr_MXD.setCusttype(_custtype);
					Lr_MXD.setCustacct(Lr_HTR_custacct);
					Lr_MXD.setCustcode(Lr_HTR_custcode);
					Lr_MXD.setAccount(Lr_HTR_account);
					Lr_MXD.setPurpose(Lr_HTR_purpose);
					if (fsutil.eq(_xdname,"1"))
					{
						Lr_MXD.setCompunitbfxd(G_zero);
						Lr_MXD.setCustunitbfxd(Lr_HTR_unit);
					}
					else
					{
						Lr_MXD.setCompunitbfxd(Lr_HTR_unit);
						Lr_MXD.setCustunitbfxd(G_zero);
					}
					Lr_MXD.setCustunitdep(G_zero);
					Lr_MXD.setCustunitwd(G_zero);
					Lr_MXD.setCustunitconfirm(G_zero);
					Lr_MXD.setCusttax(G_zero);
					Lr_MXD.setCustduty(G_zero);
					Lr_MXD.setCustduty(G_zero);
					Lr_MXD.setCustfee(G_zero);
					Lr_MXD.setCustamt(G_zero);
					Lr_MXD.setCompunitdep(G_zero);
					Lr_MXD.setCompunitwd(G_zero);
					Lr_MXD.setCompunitconfirm(G_zero);
					Lr_MXD.setComptax(G_zero);
					Lr_MXD.setCompduty(G_zero);
					Lr_MXD.setCompfee(G_zero);
					Lr_MXD.setCompamt(G_zero);
					Lr_MXD.setUserid(getUserid());
					Lr_MXD.setUserbranch("00");
					Lr_MXD.setEditdate(_pdate);
					Lr_MXD.setEdittime(null);
					trx = alib.getTrxInfo(conn,Lr_MXD.getAccount(),_xchgmkt,_tempdate);
					Lr_MXD.setTrxbranch(trx.getTrxbranch());
					Lr_MXD.setTrxmktid(trx.getTrxmktid());
					Lr_MXD.setTrxsettleid(trx.getTrxsettleid());
					Lr_MXD.setTrxteamid(trx.getTrxteamid());
					Lr_MXD.setOrgaccount(Lr_HTR_account);
					Lr_MXD.insert(conn);
				}
				Lr_HTR_purpose = "00";
			}
		}
		rs_htr.close();
	}

	@Override
	public String fetchVersion()
	{
		// Appends this class's revision tag to the parent's version text.
		return super.fetchVersion() + SBXP110S1.class + "=$Revision: FS-20131218-103040 $\n";
	}

	/* Returns "2" when the matching JSH entry's X name flag is "0", "1" for any other X name flag, otherwise "0". */
	public String get_flagfromjsh(Connection conn,Connection refconn,String _reftype,Date _refdate,String _refno,String _account,String _board,String _xchgmkt,String _xtype,String _purpose) throws Exception
	{
		String _xname = null;
		String _xcloseflag = "0";
		String l_account = null;
		String l_custacct = null;
		String l_custcode = null;
		JSHContent Lr_JSH = new JSHContent();
		Lr_JSH.init(getGlobal());
		// The in-side account is preferred, with the out-side used when it is null. The flag stays
		// "0" unless that account equals _account, even when a jsh row exists. The X name is
		// looked up with the given purpose as of the jsh reference date.
		ResultSet rs_jsh = C_ReSelJSH1(conn,_reftype,_refdate,_refno);
		if (rs_jsh != null && rs_jsh.next())
		{
			Lr_JSH.fetchResult(rs_jsh);
			l_account = Lr_JSH.getInaccount();
			l_custacct = Lr_JSH.getIncustacct();
			l_custcode = Lr_JSH.getIncustcode();
			if (l_account == null)
			{
				l_account = Lr_JSH.getOutaccount();
				l_custacct = Lr_JSH.getOutcustacct();
				l_custcode = Lr_JSH.getOutcustcode();
			}
			_xcloseflag = "1";
			if (fsutil.eq(l_account,_account))
				_xname = xlib.find_Xname(conn,refconn,l_custacct,l_custcode,_xchgmkt,_board,_xtype,_purpose,_refdate);
			else
				_xcloseflag = "0";
			if (fsutil.eq(_xname,"0"))
				_xcloseflag = "2";
		}
		// The result set is closed whether or not a row was found.
		rs_jsh.close();
		return _xcloseflag;
	}

	/**
	 * Must run before the main_ methods. It stores PS, rebinds the libraries to the global bean
	 * and prepares the helper posters with this unit's program name, user and branch. It runs
	 * prepareTCC2 last, which reads configuration as of PS.KNDATE and creates custodiantab1.
	 */
	public void initial(Connection conn,Connection refconn,PostSystemValue _ps) throws Exception
	{
		PS = _ps;
		alib = new AccountLibrary(getGlobal());
		stlib = new StockLibrary(getGlobal());
		custlib = new CustomerLibrary(getGlobal());
		xlib = new XLibrary(getGlobal());
		if (fsutil.eq(getProgname(),"SBXP100"))
		{
			sbtp011_6 = new SBTP011S6(getGlobal());
			sbtp011_6.obtain(this);
			sbtp011_6.setProgname(getProgname());
			sbtp011_6.setPostflag("1");
			sbtp011_6.setUserid(getUserid());
			sbtp011_6.setUserbranch(getUserbranch());
			sbtp011_6.initial(conn,PS);
		}

		// The MCQ poster is always prepared; main_genCNXD calls genarateMCQ after posting an
		// event.
		post_mcq = new SBTP410S1(getGlobal());
		post_mcq.obtain(this);
		post_mcq.setProgname(getProgname());
		post_mcq.setPostflag("1");
		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn,PS);
		prepareTCC2(conn,refconn);
	}

	/**
	 * For every event open on the posting date, sets the default X type, merges the htr groups
	 * into mxd and recomputes all rows of the event. Lr_TXD is one object refilled for each row
	 * through fetchResult.
	 */
	public void main_calmxd(Connection conn,Connection refconn,Date _pdate) throws Exception
	{
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		ResultSet rs_txd = C_SelTXD2(conn,_pdate);
		while (rs_txd.next())
		{
			Lr_TXD.fetchResult(rs_txd);
			G_msg = "Share ["+Lr_TXD.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXD.getXdate(),"dd/MM/yyyy")+"]";
			dumpLog(G_msg);
			G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate(),"XD",_pdate);
			calmxd_adjPT(conn,refconn,Lr_TXD,_pdate);
			post_calcustmxd(conn,refconn,Lr_TXD,_pdate);
		}
		rs_txd.close();
	}

	/**
	 * Posts one event. It gives the txd row an XD reference and post-confirm date, then posts each
	 * unposted summary row with a positive company amount: tax and PGD references, then jcdd and
	 * CN/DN when allowed. It then runs the MCQ poster. Returns "2" for interest share types, "1"
	 * for others, and null when no txd row is found.
	 */
	public String main_genCNXD(Connection conn,Connection refconn,String _sharecode,Date _xdate,Date _pdate) throws Exception
	{
		boolean _result = false;
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		String _sharetype	  	= null;
		String _subtype       	= null;
		String _transtype2    	= null;
		Date _taxdate         	= null;
		String _tt2cust = null;
		String _personcode = null;
		String _tempdate = null;
		String old_reftype = null;
		Date	old_refdate = null;
		String old_refno = null;
		String _custtype    = null;
		String _custacct    = null;
		String _custcode    = null;
		String _account     = null;
		//--Get Tax Period Date
		_tempdate = bformat.formatDate(_pdate,"yyyyMMdd");
		// TaxPeriodFlag "0" gives the first day of the posting month and "1" the first day of the
		// year; any other value keeps the posting date. The tax references of the rows are grouped
		// by this date.
		if (fsutil.eq(PS.TaxPeriodFlag,"0"))
		{
			_tempdate = _tempdate.substring(0,6)+"01";

		}
		else if (fsutil.eq(PS.TaxPeriodFlag,"1"))
		{
			_tempdate = _tempdate.substring(0,4)+"0101";
		}
		_taxdate = butil.parseSQLDate(_tempdate);
		ResultSet rs_txd = C_SelTXD4(conn,_sharecode,_xdate);
		if (rs_txd != null && rs_txd.next())
		{
			Lr_TXD.fetchResult(rs_txd);
			old_reftype = Lr_TXD.getReftype();
			old_refdate = Lr_TXD.getRefdate();
			old_refno = Lr_TXD.getRefno();
			G_msg = "Gen CN of XD share ["+Lr_TXD.getSharecode()+"] Share Type ["+_sharetype+"]";
			dumpLog(G_msg);
			share = stlib.getSharecodeInfo(conn,_sharecode);
			_sharetype = share.getSharetype();
			if (_sharetype == null)
			{
				G_msg = "Not Found Sharetype of Share Code ["+_sharecode+"] in TST or TMST.";
				dumpLog(G_msg);
				abort();
			}
			if (butil.isInset(_sharetype,G_XI_SHARETYPE))
				_tt2cust = "2";
			else
				_tt2cust = "1";
			// If any part of the reference is missing, all three are regenerated: type XD, the X
			// date as reference date, and a number from the generator keyed by that type and date.
			if (Lr_TXD.getReftype() == null || Lr_TXD.getRefdate() == null || Lr_TXD.getRefno() == null)
			{
				Lr_TXD.setReftype(G_XD_reftype);
				Lr_TXD.setRefdate(Lr_TXD.getXdate());
				Lr_TXD.setRefno(grefer.generateRefNo("#####",G_XD_reftype,String.valueOf(Lr_TXD.getXdate())));
				G_msg = "Sharecode ["+Lr_TXD.getSharecode()+"] Xdate ["+Lr_TXD.getXdate()+"] Refer ["+Lr_TXD.getReftype()+"-"+Lr_TXD.getRefdate()+"-"+Lr_TXD.getRefno()+"]";
				dumpLog(G_msg);
			}
			if (Lr_TXD.getPostcnfdate() == null)
				Lr_TXD.setPostcnfdate(_pdate);
			// The row is found by the old reference values saved before the object was updated.
			Ex_UpdTXD1(conn,Lr_TXD.getReftype(),Lr_TXD.getRefdate(),Lr_TXD.getRefno(),Lr_TXD.getPostcnfdate(),
				Lr_TXD.getSharecode(),Lr_TXD.getXdate(),old_reftype,old_refdate,old_refno);
		}
		else
		{
			_result = true;
		}
		rs_txd.close();
		ResultSet rs_mxd  = null;
		CustomerFullContent cust = null;
		if (!_result)
		{
			rs_mxd = C_SelMXD4(conn,_sharecode,_xdate);
			while (rs_mxd.next())
			{
				Lr_MXD.fetchResult(rs_mxd);
				cust = custlib.getCustomerFullInfo(conn,Lr_MXD.getCustcode());
				_personcode = cust.getPersoncode();
				// A missing person code defaults to "1" and becomes the row's PGD type.
				if (_personcode == null)
					_personcode = "1";
				// Rows with a zero or negative company amount get no post date, so C_SelMXD4
				// returns them again on later runs.
				if (fsutil.gt(Lr_MXD.getCompamt(),G_zero))
				{
					G_msg = "Read MXD Customer ["+Lr_MXD.getCustacct()+"-"+Lr_MXD.getCustcode()+"] CompAMT ["+Lr_MXD.getCompamt()+"]";
					dumpLog(G_msg);
					_transtype2 = _tt2cust;
					_subtype = "0";
					// Tax and PGD references go to every row except port rows (customer type "5")
					// when G_PortTaxExempt is not "0".
					if (!fsutil.eq(Lr_MXD.getCusttype(),"5") || (fsutil.eq(Lr_MXD.getCusttype(),"5") && fsutil.eq(G_PortTaxExempt,"0")))
					{
						Lr_MXD.setPgdtype(_personcode);
						Lr_MXD.setTaxreftype(G_TX_reftype);
						Lr_MXD.setTaxrefdate(_taxdate);
						Lr_MXD.setTaxrefno(grefer.generateRefNo("#####",G_TX_reftype,String.valueOf(_taxdate)));
						Lr_MXD.setPgdseqno(sbxp110_gen_pgdrefer(Lr_MXD.getPgdtype(),Lr_MXD.getTaxrefdate()));
					}
					// Replaces the shared custlib field with an instance bound to this customer;
					// later uses of custlib in this object go through the replaced instance.
					custlib = new CustomerLibrary(getGlobal(),Lr_MXD.getCustcode());
					String _gencndnflag = custlib.getCustomerFlagString(conn,"EQUITYTRADE","AUTOGENCNDN",null);
					// A missing AUTOGENCNDN flag defaults to "1"; any other value skips jcdd and
					// CN/DN, yet the row is still marked posted below.
					if (_gencndnflag == null)
						_gencndnflag = "1";
					if (fsutil.eq(_gencndnflag,"1"))
					{
						dumpLog("Begin Gen JCDD&JCDM");
						JCDDContent Lr_JCDD = sbxp110_mov_mxd2jcdd(conn,refconn,Lr_MXD,_subtype,_transtype2,Lr_TXD.getPaydate(),_pdate,Lr_TXD.getReftype(),Lr_TXD.getRefdate(),Lr_TXD.getRefno());
						_custtype = Lr_JCDD.getCusttype();
						_custacct = Lr_JCDD.getCustacct();
						_custcode = Lr_JCDD.getCustcode();
						_account = Lr_JCDD.getAccount();
						// The CN/DN is generated for the holder actually booked in jcdd, which is
						// the error port when mov_mxd2jcdd redirected the row, and uses the tax
						// reference set above.
						JCDMContent Lr_JCDM = sbtp011_6.maingencustcndn(conn,refconn,_pdate,_custtype,_custacct,_custcode,"3",Lr_MXD.getTaxreftype(),Lr_MXD.getTaxrefdate(),Lr_MXD.getTaxrefno());
						Lr_MXD.setCdreftype(Lr_JCDM.getCdreftype());
						Lr_MXD.setCdrefdate(Lr_JCDM.getCdrefdate());
						Lr_MXD.setCdrefno(Lr_JCDM.getCdrefno());
						dumpLog("End Gen JCDD&JCDM");
					}
					// The jcdd account differs only when the row was redirected to the error port;
					// the original account then records that account.
					if (fsutil.eq(_gencndnflag,"1") && !fsutil.eq(_account,Lr_MXD.getAccount()))
						Lr_MXD.setOrgaccount(_account);
					Ex_UpdMXD2(conn,Lr_MXD,_pdate);
				}
			}
			rs_mxd.close();
			dumpLog("Post MCQ");
			post_mcq.genarateMCQ(conn,_pdate,"1");
			dumpLog("End Post MCQ");
		}
		return _tt2cust;
	}

	/**
	 * Recomputes a single event, passing the X date wherever a processing date is needed, for
	 * example in the tax-rate lookup and the default X type.
	 */
	public void main_recalmxd(Connection conn,Connection refconn,String _sharecode,Date _xdate) throws Exception
	{
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		ResultSet rs_txdd = C_SelTXD4(conn,_sharecode,_xdate);
		if (rs_txdd != null && rs_txdd.next())
		{
			Lr_TXD.fetchResult(rs_txdd);
			G_Xtype = xlib.findX_defaultxtype(conn,_sharecode,_xdate,"XD",_xdate);
			post_calcustmxd(conn,refconn,Lr_TXD,_xdate);
		}
		rs_txdd.close();
	}

	/**
	 * Seeds events whose X date equals the day after the posting date, as returned by
	 * dblib.getDimTime. Each event first gets mxd rows from the holding snapshot (fn_flag "0"),
	 * and its values are then computed.
	 */
	public void main_xddate(Connection conn,Connection refconn,Date _pdate) throws Exception
	{
		TXDContent Lr_TXD = new TXDContent();
		Lr_TXD.init(getGlobal());
		Date tomorrowdate = dblib.getDimTime(refconn,_pdate,1);
		dumpLog("Tomorrow Date ["+bformat.formatDate(tomorrowdate,"dd/MM/yyyy")+"]");
		String _sdcshare =null;
		ResultSet rs_txd = C_SelTXD1(conn,tomorrowdate);
		while (rs_txd.next())
		{
			Lr_TXD.fetchResult(rs_txd);
			share = stlib.getSharecodeInfo(conn,Lr_TXD.getSharecode());
			_sdcshare = share.getSdcflag();
			G_msg = "Share ["+Lr_TXD.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXD.getXdate(),"dd/MM/yyyy")+"]";
			dumpLog(G_msg);
			G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate(),"XD",_pdate);
			post_custmxd(conn,refconn,Lr_TXD,_sdcshare,_pdate,"0");
			post_calcustmxd(conn,refconn,Lr_TXD,_pdate);
		}
		rs_txd.close();
	}

	/**
	 * Share details are loaded once per event and each mxd row is then recomputed and saved. Par
	 * comes from the event's own par, so the share master's par is not used here.
	 */
	public void post_calcustmxd(Connection conn,Connection refconn,TXDContent Lr_TXD,Date _pdate) throws Exception
	{
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		String _sharetype = null;
		String _dutyflag = null;
		BigDecimal _par = G_zero;
		HashMap share_hash = sbxp110_find_sharedetail(conn,Lr_TXD.getSharecode(),new BigDecimal(Lr_TXD.getPar()));
		_sharetype = share_hash.get("sharetype").toString();
		_dutyflag = share_hash.get("dutyflag").toString();
		_par = (BigDecimal)share_hash.get("par");
		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate(),"XD",_pdate);
		G_msg = "When Cal MXD Customer Values of Share code ["+Lr_TXD.getSharecode()+"]   XD date ["+bformat.formatDate(Lr_TXD.getXdate(),"dd/MM/yyyy")+"]";
		dumpLog(G_msg);
		ResultSet rs_mxd = C_SelMXD2(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate());
		while (rs_mxd.next())
		{
			Lr_MXD.fetchResult(rs_mxd);
			Lr_MXD = cal_custmxd(conn,refconn,Lr_MXD,Lr_TXD,_dutyflag,_par,_sharetype,_pdate);
			Lr_MXD.update(conn);
		}
		rs_mxd.close();
	}

	/**
	 * Seeds mxd from the snapshot that XLibrary.create_TempMCSM builds in tempmcsm, which is
	 * dropped at the end. For each nonzero net line of a non-custodian customer, a detail row is
	 * created or increased. The same customer and company increments then go to the account's "00"
	 * row, or a copy is inserted under "00".
	 */
	public void post_custmxd(Connection conn,Connection refconn,TXDContent Lr_TXD,String _sdcshare,Date _pdate,String fn_flag) throws Exception
	{
		dumpLog("Begin Create Cust MXD");
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		MXDContent Lr_MXD0 = new MXDContent();
		Lr_MXD0.init(getGlobal());
		BigDecimal _tempunit1 = null;
		BigDecimal _tempunit2 = null;
		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate(),"XD",_pdate);
		share = stlib.getSharecodeInfo(conn,Lr_TXD.getSharecode());
		String _xchgmkt = share.getXchgmkt();
		String _board = share.getBoard();
		String tmp_custacct = null;
		String tmp_purpose = null;
		String _xdname = null;
		ResultSet rs_mxd = null;

		Trace.debug("KNDATE = "+PS.KNDATE+"  ,_pdate="+_pdate+" ,fn_flag="+fn_flag);
		xlib.create_TempMCSM(conn,Lr_TXD.getSharecode(),_pdate,"XD",fn_flag,Lr_TXD.getXdonxr());

		String custodiantab1 = getTableName(conn,"custodiantab1");
		String tempmcsm = getTableName(conn,"tempmcsm");
// Writes only the tempmcsm row count to the trace.
KnSQL ss = new KnSQL(this);
ss.append("select count(*) cc from "+tempmcsm +" ");
ResultSet rss = ss.executeQuery(conn);
if (rss != null && rss.next())
{
	Trace.debug("\t\t\t\t=================="+rss.getString("cc"));
}
rss.close();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+tempmcsm+" ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		// Lines whose positive and negative units cancel out are skipped.
		knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
		knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab1 + ") ");
		knsql.append(" order by s_custacct,s_custcode,s_purpose ");
		knsql.setParameter("s_sharecode",Lr_TXD.getSharecode());
		ResultSet rs_mcsm = knsql.executeQuery(conn);
Trace.debug("\t\t\t\t\t-----DUBUG 1");
		if (rs_mcsm != null)
		{
Trace.debug("\t\t\t\t\t-----DUBUG 1.1");
			while (rs_mcsm.next())
			{
Trace.debug("\t\t\t\t\t-----DUBUG 2");
				Lr_MCSM.fetchResult(rs_mcsm);
				G_msg = "Create MXD of customer code ["+Lr_MCSM.getCustcode()+"]";
				dumpLog(G_msg);
			    Lr_MXD = new MXDContent();
				Lr_MXD.init(getGlobal());
				// Cash account types are never redirected; other accounts are redirected to the
				// son account and purpose when is_chgXacct says so.
				if (!butil.isInset(Lr_MCSM.getCustacct(),PS.CASH_ACCTYPE) && xlib.is_chgXacct(conn,G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose()))
				{
					TXX2Content txx = xlib.get_Sonpurpose(conn,G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
					tmp_custacct = txx.getSoncustacct();
					tmp_purpose = txx.getSonpurpose();
					// The first character of the son purpose is replaced by "0"; for example, "12"
					// becomes "02".
					tmp_purpose = "0"+tmp_purpose.substring(1,tmp_purpose.length());
					_xdname = xlib.find_Xname(conn,refconn,tmp_custacct,Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,tmp_purpose,_pdate);
					rs_mxd = C_SelMXD5(conn,Lr_MCSM.getSharecode(),Lr_TXD.getXdate(),tmp_custacct,Lr_MCSM.getCustcode(),tmp_purpose);
					// An existing row gets the net units added: to company units when the X name
					// is "0", otherwise to customer units. _tempunit1 and _tempunit2 carry the
					// customer and company increments for the summary row.
					if (rs_mxd != null && rs_mxd.next())
					{
						Lr_MXD.fetchResult(rs_mxd);
						_tempunit1 = Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit());
						_tempunit2 = G_zero;
						if (fsutil.eq(_xdname,"0"))
						{
							Lr_MXD.setCompunitbfxd(Lr_MXD.getCompunitbfxd().add(_tempunit1));
							_tempunit2 = _tempunit1;
							_tempunit1 = G_zero;
						}
						else
						{
							Lr_MXD.setCustunitbfxd(Lr_MXD.getCustunitbfxd().add(_tempunit1));
						}
						Lr_MXD.update(conn);
					}
					else
					{
						// A new row splits its units by the share's _sdcshare flag as well as the
						// X name, as sbxp110_create_mxdrecord does.
						Lr_MXD = sbxp110_create_mxdrecord(conn,Lr_MCSM,Lr_TXD,_sdcshare,_pdate,tmp_custacct,tmp_purpose,_xdname);
						_tempunit1 = Lr_MXD.getCustunitbfxd();
						_tempunit2 = Lr_MXD.getCompunitbfxd();
						Lr_MXD.insert(conn);
					}
					rs_mxd.close();
				}
				else
				{
					_xdname = xlib.find_Xname(conn,refconn,Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);
					Lr_MXD = sbxp110_create_mxdrecord(conn,Lr_MCSM,Lr_TXD,_sdcshare,_pdate,Lr_MCSM.getCustacct(),Lr_MCSM.getPurpose(),_xdname);
					_tempunit1 = Lr_MXD.getCustunitbfxd();
					_tempunit2 = Lr_MXD.getCompunitbfxd();
					Lr_MXD.insert(conn);
				}
				// Looks up the summary row by trading account; Lr_MXD0 is one object refilled for
				// each line.
				rs_mxd = C_SelMXD1(conn,Lr_MXD.getSharecode(),Lr_MXD.getXdate(),Lr_MXD.getAccount());
				if (rs_mxd != null && rs_mxd.next())
				{
					Lr_MXD0.fetchResult(rs_mxd);
					Lr_MXD0.setCustunitbfxd(Lr_MXD0.getCustunitbfxd().add(_tempunit1));
					Lr_MXD0.setCompunitbfxd(Lr_MXD0.getCompunitbfxd().add(_tempunit2));
					Lr_MXD0.update(conn);
				}
				else
				{
					// When the account has no summary row yet, the detail object is inserted again
					// under purpose "00" with the same units.
					Lr_MXD.setPurpose("00");
					Lr_MXD.insert(conn);
				}
				rs_mxd.close();
			}
		}
		rs_mcsm.close();
		// Drops the snapshot table once the event's lines have been processed.
		TemporaryTable t = createTemporaryTable("tempmcsm");
		t.drop(conn);
		dumpLog("End Create Cust MXD");
	}

	/**
	 * Applies htu movements between the X date and the close date to the mxd deposit and
	 * withdrawal columns. Only purposes accepted by is_Okpurpose for the event's getXdonxr value
	 * are used. The jsh flag picks the side: "0" skips the movement, "1" uses the customer columns
	 * and "2" the company columns.
	 */
	public void updatexdwith_movment(Connection conn,Connection refconn,TXDContent Lr_TXD) throws Exception
	{
		MXDContent Lr_MXD = new MXDContent();
		Lr_MXD.init(getGlobal());
		HTUContent Lr_HTU = new HTUContent();
		Lr_HTU.init(getGlobal());
		String _xcloseflag = "0";
		BigDecimal _tempunit1 = null;
		BigDecimal _tempunit2 = null;
		String _temppurpose = "00";
		BigDecimal _tempzero = G_zero;
		boolean _foundflag = false;
		share = stlib.getSharecodeInfo(conn,Lr_TXD.getSharecode());
		String _board = share.getBoard();
		String _xchgmkt = share.getXchgmkt();
		ResultSet rs_mxd = null;
		ResultSet rs_htu = C_SelHTU1(conn,Lr_TXD.getSharecode(),Lr_TXD.getXdate(),Lr_TXD.getClosedate());
		while (rs_htu.next())
		{
			Lr_HTU.fetchResult(rs_htu);
			if (xlib.is_Okpurpose(conn,G_XDtype,Lr_HTU.getPurpose(),Lr_TXD.getXdonxr()))
			{
				_xcloseflag = get_flagfromjsh(conn,refconn,Lr_HTU.getReftype(),Lr_HTU.getRefdate(),Lr_HTU.getRefno(),Lr_HTU.getAccount(),_board,_xchgmkt,G_Xtype,Lr_HTU.getPurpose());
				if (!fsutil.eq(_xcloseflag,"0"))
				{
					rs_mxd = C_ReSelMXD2(conn,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
					if (rs_mxd != null && rs_mxd.next())
						_foundflag = true;
					else
						_foundflag = false;
					rs_mxd.close();
					if (_foundflag)
					{
						// Flag "1" adds the movement to the customer deposits (inflag "1") or
						// withdrawals, other flags to the company ones. Each case updates both the
						// purpose row and the "00" row.
						if (fsutil.eq(_xcloseflag,"1"))
						{
							if (fsutil.eq(Lr_HTU.getInflag(),"1"))
							{
								_tempunit1 = Lr_HTU.getUnit();
								_tempunit2 = G_zero;
							}
							else
							{
								_tempunit1 = G_zero;
								_tempunit2 = Lr_HTU.getUnit();
							}
							Ex_ReUpdMXD1(conn,_tempunit1,_tempunit2,_tempzero,_tempzero,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
							Ex_ReUpdMXD1(conn,_tempunit1,_tempunit2,_tempzero,_tempzero,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),_temppurpose);
						}
						else
						{
							if (fsutil.eq(Lr_HTU.getInflag(),"1"))
							{
								_tempunit1 = Lr_HTU.getUnit();
								_tempunit2 = G_zero;
							}
							else
							{
								_tempunit1 = G_zero;
								_tempunit2 = Lr_HTU.getUnit();
							}
							Ex_ReUpdMXD1(conn,_tempzero,_tempzero,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
							Ex_ReUpdMXD1(conn,_tempzero,_tempzero,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),_temppurpose);
						}
					}
					else
					{
						// A new detail row takes the movement in the customer columns for flag "1"
						// and the company columns for flag "2". In-flag "1" fills the deposit
						// column and any other value fills the withdrawal column.
						Lr_MXD = new MXDContent();
						Lr_MXD.init(getGlobal());
						Lr_MXD.setSharecode(Lr_TXD.getSharecode());
						Lr_MXD.setXdate(Lr_TXD.getXdate());
						Lr_MXD.setClosedate(Lr_TXD.getClosedate());
						Lr_MXD.setCusttype(Lr_HTU.getCusttype());
						Lr_MXD.setCustacct(Lr_HTU.getCustacct());
						Lr_MXD.setCustcode(Lr_HTU.getCustcode());
						Lr_MXD.setAccount(Lr_HTU.getAccount());
						Lr_MXD.setPurpose(Lr_HTU.getPurpose());
						Lr_MXD.setCustunitdep(G_zero);
						Lr_MXD.setCompunitdep(G_zero);
						Lr_MXD.setCustunitwd(G_zero);
						Lr_MXD.setCompunitwd(G_zero);
						if (fsutil.eq(_xcloseflag,"1"))
						{
							if (fsutil.eq(Lr_HTU.getInflag(),"1"))
							{
								Lr_MXD.setCustunitdep(Lr_HTU.getUnit());
								Lr_MXD.setCustunitwd(G_zero);
							}
							else
							{
								Lr_MXD.setCustunitwd(Lr_HTU.getUnit());
								Lr_MXD.setCustunitdep(G_zero);
							}
						}
						else
							if (fsutil.eq(_xcloseflag,"2"))
							{
								if (fsutil.eq(Lr_HTU.getInflag(),"1"))
								{
									Lr_MXD.setCompunitdep(Lr_HTU.getUnit());
									Lr_MXD.setCompunitwd(G_zero);
								}
								else
								{
									Lr_MXD.setCompunitwd(Lr_HTU.getUnit());
									Lr_MXD.setCompunitdep(G_zero);
								}
							}
						Lr_MXD.setCustunitbfxd(G_zero);
						Lr_MXD.setCompunitbfxd(G_zero);
						Lr_MXD.setCustunitconfirm(G_zero);
						Lr_MXD.setCusttax(G_zero);
						Lr_MXD.setCustduty(G_zero);
						Lr_MXD.setCustfee(G_zero);
						Lr_MXD.setCustamt(G_zero);
						Lr_MXD.setCompunitconfirm(G_zero);
						Lr_MXD.setComptax(G_zero);
						Lr_MXD.setCompduty(G_zero);
						Lr_MXD.setCompfee(G_zero);
						Lr_MXD.setCompamt(G_zero);
						Lr_MXD.setUserid("9999999999");
						Lr_MXD.setUserbranch("00");
						// Trade info for the new row is taken as of the day before the X date.
						Date _tempdate = dblib.getDimTime(refconn,Lr_TXD.getXdate(),-1);
						TRXContent trx = alib.getTrxInfo(conn,Lr_MXD.getAccount(),_xchgmkt,_tempdate);
						Lr_MXD.setTrxbranch(trx.getTrxbranch());
						Lr_MXD.setTrxmktid(trx.getTrxmktid());
						Lr_MXD.setTrxsettleid(trx.getTrxsettleid());
						Lr_MXD.setTrxteamid(trx.getTrxteamid());
						Lr_MXD.setOrgaccount(Lr_HTU.getAccount());
						Lr_MXD.insert(conn);
						// The summary row gets the same deltas through the additive update; if it
						// does not exist, the detail object is inserted again under "00".
						rs_mxd = C_ReSelMXD2(conn,Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),_temppurpose);
						if (rs_mxd != null && rs_mxd.next())
							Ex_ReUpdMXD1(conn,Lr_MXD.getCustunitdep(),Lr_MXD.getCustunitwd(),Lr_MXD.getCompunitdep(),Lr_MXD.getCompunitwd(),Lr_HTU.getSharecode(),Lr_TXD.getXdate(),Lr_HTU.getAccount(),_temppurpose);
						else
						{
							Lr_MXD.setPurpose(_temppurpose);
							Lr_MXD.insert(conn);
						}
						rs_mxd.close();
					}
				}
			}
		}
		rs_htu.close();
	}
}
