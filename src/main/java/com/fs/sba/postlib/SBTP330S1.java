/*
 * Computes one account's margin and credit-line figures into a JTMGContent. cal_credit_MM loads
 * cash and segregated balances from the long and short balance tables and applies month-end
 * interest. It then derives credit lines and line-available amounts from the account's cash/credit
 * flag (H, I, N or T), and can add an advance-withdrawal amount built from mcq rows. Its switches
 * are instance fields that initial fills from configuration through prepareTCC2, so initial must
 * run before cal_credit_MM. For flag I, a collateral-based line that differs from the approved
 * line is written back to taccstatus and thaccstatus, with log rows.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JTMGContent;
import com.fs.dev.smart.db.LTHACCSTATUSContent;
import com.fs.dev.smart.db.THACCSTATUSContent;
import com.fs.dev.smart.db.VTACCSTATUSContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP330S1 extends SBAPostUnit {
	/**
	 * Replaced in initial by an instance built with the global bean; this default only serves
	 * until initial runs.
	 */
	private AccountLibrary alib = new AccountLibrary();
	/**
	 * prepareTCC2 overwrites this; a value other than "1" or "2" leaves the cash balance untouched
	 * in sbtp330std_find_balance.
	 */
	private String G_CASHEEFlag = "1";				//1:GetCashBalance,2:GetAvailBalance
	/**
	 * Same choice, used only for accounts whose cash/credit flag is "6"; when unconfigured,
	 * prepareTCC2 copies G_CASHEEFlag into it.
	 */
	private String G_CASHEEFlagCASH = "1";				//1:GetCashBalance,2:GetAvailBalance
	/**
	 * Chooses which hmcbl/hmccbl column feeds the segregated amount: "1" the cash balance, "2" the
	 * available balance, anything else leaves it unchanged.
	 */
	private String G_SEGREGATE = "2";				//1:GetCashBalance,2:GetAvailBalance
	/**
	 * Only consulted on month-end runs where the last date of the month is a holiday; together
	 * with the two flags below it decides whether month interest is added or subtracted.
	 */
	private String G_MonthIntLastDate = "1";   //1:IncludeInDayTrade,0:NotIncludeInDayTrade
	private String G_SegregMonthInt = "1";		//1:InsertMonthInt To Segreg,0:NotInsertMonthInt To Segreg
	private String G_EEIncMonthInt = "1";		//1:InsertMonthInt To EE,0:NotInsertMonthInt To EE
	/**
	 * "0" floors a negative standard line available to zero at the end of cal_credit_MM; any other
	 * value keeps the negative amount.
	 */
	private String G_KeepOverSTDLine = "1";			  //1:ARWith!=0ShortFall,0:ARWith!=0NoShortFall
	/**
	 * "0" floors a negative company line available to zero; any other value keeps it.
	 */
	private String G_KeepOverCOMPLine = "1";			  //1:ARWithShortFall,0:ARWithNoShortFall
	/**
	 * Only the value "4" changes the intermediate over_under amount in cal_credit_MM.
	 */
	private String G_ComplineAvail = "1";
	/**
	 * For flag N, "0" adds the overdue AR back into the line available; other values leave it
	 * subtracted.
	 */
	private String G_ARINCOVERN = "1";			// check if AR. includeover line => [ArOver]
	private String G_ARINCOVERH = "1";			// check if AR. includeover line => [ArOver]
	/**
	 * prepareTCC2 forces anything but "1" to "0"; "1" makes the N branch also subtract other AR.
	 */
	private String G_ARINCAROTHN = "0";			// check if AR. includeOtherAR line => [ArOther]
	private String G_ARINCAROTHH = "0";			// check if AR. includeOtherAR line => [ArOther]
	private String G_HCALNEWMETHOD = "0"; // TCC2:INFOTYPE=CALLINEAVAIL, TCOLMNNAME=HCALNEWMETHOD
	private boolean G_TSCV = false;
	/**
	 * Spliced into the SQL text of C_SelMKTCollat as the s_purpose in-list, after prepareTCC2
	 * passes it through getFilterQoute.
	 */
	private String G_IPPCALLINE = "02";
	/**
	 * "1" subtracts the tloc loan amount from the line available, but only together with G_TLOC
	 * and exchange market "1".
	 */
	private String G_CALLOANTLOC = "0";
	/**
	 * Set from whether the tloc table exists.
	 */
	private boolean G_TLOC = false;
	/**
	 * Raw PAYTYPENOTALLOW setting; G_paytype is this value after getFilterQoute.
	 */
	private String G_unusepaytype = ""; // TCC2: ADVWD / PAYTYPENOTALLOW
	/**
	 * Spliced into the not-in list of C_SelMCQ.
	 */
	private String G_paytype = "";
	/**
	 * Refreshed on every sbtp330std_findadvwdamt call from jcc2; a computed fee at or below this
	 * is raised to it.
	 */
	private BigDecimal G_MINFEE = BigDecimal.ZERO;
	/**
	 * Percentage rate per bank day, refreshed on every sbtp330std_findadvwdamt call.
	 */
	private BigDecimal G_FEERATE = BigDecimal.ZERO;
	/**
	 * "0" grosses the available amount down by fee and VAT; "1" takes fee and VAT off the
	 * available amount directly; other values are reset to "0".
	 */
	private String G_CALFEEONSELLAMT = "0";
	/**
	 * VAT percentage; zero when FEEVATRATE is blank or missing.
	 */
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = ONE_HUNDRED;
	/**
	*  SBTP330S1 : SBA Base Module
	*/
	public SBTP330S1() {
		// Delegates with a null global bean; setGlobalBean is still called with that null.
		this(null);
	} // constructor

	/**
	 *  SBTP330S1 with specified global bean
	 */
	public SBTP330S1(GlobalBean global) {
		// Registers this unit under its program name with the base class.
		super("SBTP330S1");
		setGlobalBean(global);
	} // constructor

	/**
	 * Reads the interest-type package rate for the account whose package is effective on p_pdate.
	 * Only the first row is read, and zero is returned when there is none, which
	 * sbtp330std_find_feerate treats as "not found".
	 */
	private BigDecimal C_SelFEERATE(Connection conn, String p_account, Date p_pdate) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select b.s_intrate1 s_intrate ");
		knsql.append("  from tir a, tirpackagetype b ");
		knsql.append(" where a.s_custacct    > '' ");
		knsql.append("   and a.s_custcode    > '' ");
		knsql.append("   and a.s_account     = ?s_account ");
		knsql.append("   and b.s_inttype     = 'I' ");
		knsql.append("   and b.s_effdate    <= ?pdate ");
		knsql.append("   and b.s_enddate    >= ?pdate ");
		knsql.append("   and a.s_packagetype = b.s_packagetype ");
		knsql.setParameter("s_account", p_account);
		knsql.setParameter("pdate", p_pdate);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_intrate");
		} // if
		rs.close();
		return result;
	} // C_SelFEERATE

	/**
	 * Returns the open thaccstatus row set for the four-part key; the caller must close it.
	 */
	private ResultSet C_SelHCAS(Connection conn, String p_account, String p_product, String p_xchgmkt, String p_accounttype) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from thaccstatus");
		knsql.append(" where s_account       = ?s_account ");
		knsql.append("   and s_product       = ?s_product ");
		knsql.append("   and s_xchgmkt       = ?s_xchgmkt ");
		knsql.append("   and s_accounttype   = ?s_accounttype ");
		knsql.setParameter("s_account", p_account);
		knsql.setParameter("s_product", p_product);
		knsql.setParameter("s_xchgmkt", p_xchgmkt);
		knsql.setParameter("s_accounttype", p_accounttype);
		return knsql.executeQuery(conn);
	} // C_SelHCAS

	/**
	 * Long balance row for the account, post date and market, as an open result set the caller
	 * closes.
	 */
	private ResultSet C_SelHMCBL1(Connection conn, String p_account, Date p_pdate, String p_xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cashbalance,s_availbalance ");
		knsql.append("  from hmcbl ");
		knsql.append(" where s_account  = ?s_account ");
		knsql.append("   and s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("s_account", p_account);
		knsql.setParameter("s_postdate", p_pdate);
		knsql.setParameter("s_xchgmkt", p_xchgmkt);
		return knsql.executeQuery(conn);
	} // C_SelHMCBL1

	/**
	 * Short balance row from hmccbl with the same key as C_SelHMCBL1; the caller closes the result
	 * set.
	 */
	private ResultSet C_SelHMCCBL1(Connection conn, String p_account, Date p_pdate, String p_xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cashbalance,s_availbalance ");
		knsql.append("  from hmccbl ");
		knsql.append(" where s_account  = ?s_account ");
		knsql.append("   and s_postdate = ?s_postdate ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("s_account", p_account);
		knsql.setParameter("s_postdate", p_pdate);
		knsql.setParameter("s_xchgmkt", p_xchgmkt);
		return knsql.executeQuery(conn);
	} // C_SelHMCCBL1

	/**
	 * Returns null rather than zero when the account has no market-"1" row, which lets callers
	 * fall back to the customer-code level.
	 */
	private BigDecimal C_SelMaxCollat(Connection conn, String p_account) throws Exception {
		BigDecimal result = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_maxcollat ");
		knsql.append("  from tmcol ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_xchgmkt = '1' ");
		knsql.setParameter("s_account", p_account);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_maxcollat");
		} // if
		rs.close();
		return result;
	} // C_SelMaxCollat
	
	/**
	 * Customer-code-level cap for a given cash/credit flag; zero when no row exists.
	 */
	private BigDecimal C_SelMaxCollat1(Connection conn, String p_custcode, String p_cashcreditflag) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_maxcollat ");
		knsql.append("  from tmcol ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_xchgmkt  = '1' ");
		knsql.append("   and s_cashcreditflag = ?s_cashcreditflag ");
		knsql.setParameter("s_custcode", p_custcode);
		knsql.setParameter("s_cashcreditflag", p_cashcreditflag);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_maxcollat");
		} // if
		rs.close();
		return result;
	} // C_SelMaxCollat1
	
	/**
	 * Sums the mcq amounts of unprinted rows per (cdrefdate, settledate) group, in date order,
	 * restricted to transaction-type pairs 1/≤6 and 6/≤4. Each group becomes one fee calculation
	 * in sbtp330std_findadvwdamt.
	 */
	private ResultSet C_SelMCQ(Connection conn, String p_custacct, String p_custcode, Date p_pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cdrefdate,s_settledate,sum(s_amt) s_amt ");
		knsql.append("  from mcq ");
		knsql.append("  where s_custacct = ?s_custacct  ");
		knsql.append("    and s_custcode = ?s_custcode ");
		knsql.append("    and ((s_transtype1 = '1' and s_transtype2 <= '6') or ");
		knsql.append("         (s_transtype1 = '6' and s_transtype2 <= '4')) ");
		// The excluded pay types are inserted as text, not bound, so prepareTCC2 must have filled
		// G_paytype first.
		knsql.append("    and s_paytype not in ("+ G_paytype.trim() +") ");
		knsql.append("    and s_printdate is null ");
		knsql.append("  group by s_cdrefdate,s_settledate ");
		knsql.append("  order by s_cdrefdate,s_settledate ");
		knsql.setParameter("s_custacct", p_custacct);
		knsql.setParameter("s_custcode", p_custcode);
		return knsql.executeQuery(conn);
	} // C_SelMCQ
	
	/**
	 * Sums the account's market value over the purposes in G_IPPCALLINE; SQL SUM yields null when
	 * no rows match.
	 */
	private BigDecimal C_SelMKTCollat(Connection conn, String p_account) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_mktval) s_mktval ");
		knsql.append("  from mkt_pct_collat ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_purpose in ("+ G_IPPCALLINE.trim() +") ");
		knsql.setParameter("s_account", p_account);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) {
				result = rs.getBigDecimal("s_mktval");
			} // if
		} // if
		rs.close();
		return result;
	} // C_SelMKTCollat
	
	/**
	 * First loan amount for the account, zero when there is no row; the column itself may be null,
	 * which the caller replaces with zero.
	 */
	private BigDecimal C_SelTLOC(Connection conn, String p_account) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_loanamt ");
		knsql.append("  from tloc ");
		knsql.append(" where s_account = ?s_account ");
		knsql.setParameter("s_account", p_account);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_loanamt");
		} // if
		rs.close();
		return result;
	} // C_SelTLOC
	
	/**
	 * Writes only the credit line, expiry, approval date and remark of the given record, matched
	 * on account, product, market and account type.
	 */
	private void Ex_UpdHCAS(Connection conn, THACCSTATUSContent Lr_HCAS) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update thaccstatus ");
		knsql.append("   set s_appcreditline = ?s_appcreditline , ");
		knsql.append("       s_lineexpire    = ?s_lineexpire , ");
		knsql.append("       s_apprdate      = ?s_apprdate , ");
		knsql.append("       s_remark        = ?s_remark ");
		knsql.append(" where s_account       = ?s_account ");
		knsql.append("   and s_product       = ?s_product ");
		knsql.append("   and s_xchgmkt       = ?s_xchgmkt ");
		knsql.append("   and s_accounttype   = ?s_accounttype ");
		knsql.setParameter("s_appcreditline", Lr_HCAS.getAppcreditline());
		knsql.setParameter("s_lineexpire", Lr_HCAS.getLineexpire());
		knsql.setParameter("s_apprdate", Lr_HCAS.getApprdate());
		knsql.setParameter("s_remark", Lr_HCAS.getRemark());

		knsql.setParameter("s_account", Lr_HCAS.getAccount());
		knsql.setParameter("s_product", Lr_HCAS.getProduct());
		knsql.setParameter("s_xchgmkt", Lr_HCAS.getXchgmkt());
		knsql.setParameter("s_accounttype", Lr_HCAS.getAccounttype());
		knsql.executeUpdate(conn);
	} // Ex_UpdHCAS

	/**
	 * Sets the approved line and stamps effective, expiry and approval dates all with PS.KNDATE.
	 */
	private void Ex_UpdTCAS(Connection conn, BigDecimal p_appcreditline, String p_account, String p_product, String p_xchgmkt, String p_accounttype) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update taccstatus ");
		knsql.append("   set s_appcreditline = ?s_appcreditline , ");
		knsql.append("       s_lineeffective = ?pdate , ");
		knsql.append("       s_lineexpire    = ?pdate , ");
		knsql.append("       s_apprdate      = ?pdate ");

		knsql.append(" where s_account       = ?s_account ");
		knsql.append("   and s_product       = ?s_product ");
		knsql.append("   and s_xchgmkt       = ?s_xchgmkt ");
		knsql.append("   and s_accounttype   = ?s_accounttype ");
		knsql.setParameter("s_appcreditline", p_appcreditline);
		knsql.setParameter("pdate", PS.KNDATE);

		knsql.setParameter("s_account", p_account);
		knsql.setParameter("s_product", p_product);
		knsql.setParameter("s_xchgmkt", p_xchgmkt);
		knsql.setParameter("s_accounttype", p_accounttype);
		knsql.executeUpdate(conn);
	} // Ex_UpdTCAS

	/**
	 * Copies the history record into a log row, stamps the current timestamp, user, branch,
	 * program and PS.KNDATE, and inserts it. Callers pass old-flag "1" before an update and "0"
	 * after it.
	 */
	private int insertLogTHACCSTATUS(Connection refconn, THACCSTATUSContent hcas_rec, String p_logaction, int p_logseqno, String p_logoldflag) throws Exception {
		LTHACCSTATUSContent lhcas_rec = new LTHACCSTATUSContent();
		lhcas_rec.init(getGlobal());
		lhcas_rec.retain(hcas_rec);
		lhcas_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		lhcas_rec.setLoguserid(getUserid());
		lhcas_rec.setLoguserbranch(getUserbranch());
		lhcas_rec.setLogprogname(getProgname());
		lhcas_rec.setLogeditdate(PS.KNDATE);
		lhcas_rec.setLogaction(p_logaction);
		lhcas_rec.setLogoldflag(p_logoldflag);
		lhcas_rec.setLogseqno(p_logseqno);
		return lhcas_rec.insert(refconn);
	} // insertLogTHACCSTATUS

	/**
	 * Loads every switch for the post date; each null or blank value falls back to the field's
	 * default. Also records whether the tloc and tscv tables exist, which later gates queries
	 * against them.
	 */
	private void prepareTCC2(Connection conn) throws Exception {
		G_TLOC = dblib.isTableExists(conn, "tloc");
		G_TSCV = dblib.isTableExists(conn, "tscv");
		
		G_KeepOverCOMPLine= dblib.getTCC2String(conn,"KEEPOVERCOMPLINE","CALLINEAVAIL",getPostdate());
		if (G_KeepOverCOMPLine == null || fsutil.eq(G_KeepOverCOMPLine,"")) G_KeepOverCOMPLine = "1";
		G_KeepOverSTDLine= dblib.getTCC2String(conn,"KEEPOVERSTDLINE","CALLINEAVAIL",getPostdate());
		if (G_KeepOverSTDLine == null || fsutil.eq(G_KeepOverSTDLine,"")) G_KeepOverSTDLine = "1";
		// Never changes the value, because the previous line has already replaced null or blank
		// with "1".
		if (G_KeepOverSTDLine == null || fsutil.eq(G_KeepOverSTDLine,"")) G_KeepOverSTDLine = "";
		G_CASHEEFlag = dblib.getTCC2String(conn,"CASHEEFLAG","CASHBALANCE",getPostdate());
		if (G_CASHEEFlag == null || fsutil.eq(G_CASHEEFlag,"")) G_CASHEEFlag = "1";
		G_CASHEEFlagCASH = dblib.getTCC2String(conn,"CASHEEFLAG","CASH",getPostdate());
		if (G_CASHEEFlagCASH == null || fsutil.eq(G_CASHEEFlagCASH,"")) G_CASHEEFlagCASH = G_CASHEEFlag;
		G_SEGREGATE = dblib.getTCC2String(conn,"USEBALANCE","SEGREGATE",getPostdate());
		if (G_SEGREGATE == null || fsutil.eq(G_SEGREGATE,"")) G_SEGREGATE = "2";
		G_MonthIntLastDate = dblib.getTCC2String(conn,"MONTHINTLASTDATE","CASHBALANCE",getPostdate());
		if (G_MonthIntLastDate == null || fsutil.eq(G_MonthIntLastDate,"")) G_MonthIntLastDate = "1";
		G_SegregMonthInt = dblib.getTCC2String(conn,"SEGMONTHINT","SEGREGATE",getPostdate());
		if (G_SegregMonthInt == null || fsutil.eq(G_SegregMonthInt,"")) G_SegregMonthInt = "1";
		G_EEIncMonthInt = dblib.getTCC2String(conn,"EEINCMONTHINT","CASHBALANCE",getPostdate());
		if (G_EEIncMonthInt == null || fsutil.eq(G_EEIncMonthInt,"")) G_EEIncMonthInt = "1";
		G_ComplineAvail = dblib.getTCC2String(conn,"COMPLINEAVAIL","CB",getPostdate());
		if (G_ComplineAvail == null || fsutil.eq(G_ComplineAvail,"")) G_ComplineAvail = "1";
		G_ARINCOVERN = dblib.getTCC2String(conn,"ARINCOVERN","CALLINEAVAIL",getPostdate());
		if (G_ARINCOVERN == null || fsutil.eq(G_ARINCOVERN,"")) G_ARINCOVERN = "1";
		G_ARINCOVERH = dblib.getTCC2String(conn,"ARINCOVERH","CALLINEAVAIL",getPostdate());
		if (G_ARINCOVERH == null || fsutil.eq(G_ARINCOVERH,"")) G_ARINCOVERH = "1";
		G_ARINCAROTHN= dblib.getTCC2String(conn,"ARINCAROTHN","CALLINEAVAIL",getPostdate());
		// Only "1" survives; every other value, including null and blank, becomes "0".
		if (G_ARINCAROTHN == null || fsutil.eq(G_ARINCAROTHN,"") || !fsutil.eq(G_ARINCAROTHN,"1")) G_ARINCAROTHN = "0";
		G_ARINCAROTHH= dblib.getTCC2String(conn,"ARINCAROTHH","CALLINEAVAIL",getPostdate());
		if (G_ARINCAROTHH == null || fsutil.eq(G_ARINCAROTHH,"") || !fsutil.eq(G_ARINCAROTHH,"1")) G_ARINCAROTHH = "0";
		G_HCALNEWMETHOD= dblib.getTCC2String(conn,"HCALNEWMETHOD","CALLINEAVAIL",getPostdate());
		if (G_HCALNEWMETHOD == null || fsutil.eq(G_HCALNEWMETHOD,"") || !fsutil.eq(G_HCALNEWMETHOD,"1")) G_HCALNEWMETHOD = "0";
		G_IPPCALLINE = dblib.getTCC2String(conn,"IPPCALLINE","CALLINEAVAIL",getPostdate());
		if (G_IPPCALLINE == null || fsutil.eq(G_IPPCALLINE,"")) G_IPPCALLINE = "02";
		// The filtered value is later placed straight into SQL text by C_SelMKTCollat.
		G_IPPCALLINE = BeanUtility.getFilterQoute(G_IPPCALLINE);
		
		G_CALLOANTLOC= dblib.getTCC2String(conn,"CALLOANTLOC","CALLINEAVAIL",getPostdate());
		if (G_CALLOANTLOC == null || fsutil.eq(G_CALLOANTLOC,"")) G_CALLOANTLOC = "0"; 
		
		G_unusepaytype = dblib.getTCC2String(conn, "PAYTYPENOTALLOW", "ADVWD", getPostdate());
		G_paytype = BeanUtility.getFilterQoute(G_unusepaytype);
		
		// Not defaulted here; sbtp330std_findadvwdamt normalises it to "0" or "1".
		G_CALFEEONSELLAMT = dblib.getTCC2String(conn, "CALFEEONSELLAMT", "ADVWD", getPostdate());
		String L_FEEVATRATE = dblib.getTCC2String(conn, "FEEVATRATE", "ADVWD", getPostdate());
		// new BigDecimal throws NumberFormatException when the configured text is not numeric,
		// aborting initial.
		if (L_FEEVATRATE != null && ! L_FEEVATRATE.trim().equals("")) G_VatRate = new BigDecimal(L_FEEVATRATE);
		else G_VatRate = G_zero;
	} // prepareTCC2

	/**
	 * Net cash balance is the long-side figure minus the short-side figure, and the segregated
	 * amount likewise. Example with G_CASHEEFlag "1": long cash 1000 and short cash 200 give 800.
	 */
	private JTMGContent sbtp330std_find_balance(Connection conn, JTMGContent Lr_TMG, Date p_pdate) throws Exception {
		// check long balance
		BigDecimal _amount1 = G_zero;
		BigDecimal _amount2 = G_zero;
		ResultSet rs_hmcbl = C_SelHMCBL1(conn, Lr_TMG.getAccount(), p_pdate, Lr_TMG.getXchgmkt());
		if (rs_hmcbl!=null) {
			if (rs_hmcbl.next()) {
				_amount1 = rs_hmcbl.getBigDecimal("s_cashbalance");
				_amount2 = rs_hmcbl.getBigDecimal("s_availbalance");
				// Without a long row, both fields keep whatever values Lr_TMG already held, and
				// the short amounts are subtracted from those values.
				if (fsutil.eq(G_CASHEEFlag,"1")) Lr_TMG.setCashbalance(_amount1);
				else if (fsutil.eq(G_CASHEEFlag,"2")) Lr_TMG.setCashbalance(_amount2);
				if (fsutil.eq(G_SEGREGATE,"1")) Lr_TMG.setSegregamt(_amount1);
				else if (fsutil.eq(G_SEGREGATE,"2")) Lr_TMG.setSegregamt(_amount2);
			} // if
		} // if
		rs_hmcbl.close();
		// check short balance
		BigDecimal _amount3 = G_zero;
		BigDecimal _amount4 = G_zero;
		ResultSet rs_hmccbl = C_SelHMCCBL1(conn, Lr_TMG.getAccount(), p_pdate, Lr_TMG.getXchgmkt());
		if (rs_hmccbl!=null) {
			if (rs_hmccbl.next()) {
				_amount3 = rs_hmccbl.getBigDecimal("s_cashbalance");
				_amount4 = rs_hmccbl.getBigDecimal("s_availbalance");
				// The short-side subtraction uses the same flag as the long side, so both legs
				// always come from the same column.
				if (fsutil.eq(G_CASHEEFlag,"1")) {
					Lr_TMG.setCashbalance( Lr_TMG.getCashbalance().subtract(_amount3) );
				} else if (fsutil.eq(G_CASHEEFlag,"2")) {
					Lr_TMG.setCashbalance( Lr_TMG.getCashbalance().subtract(_amount4) );
				} // if-else
				if (fsutil.eq(G_SEGREGATE,"1")) {
					Lr_TMG.setSegregamt( Lr_TMG.getSegregamt().subtract(_amount3) );
				} else if (fsutil.eq(G_SEGREGATE,"2")) {
					Lr_TMG.setSegregamt( Lr_TMG.getSegregamt().subtract(_amount4) );
				} // if-else
			} // if
		} // if
		rs_hmccbl.close();
		return Lr_TMG;
	} // sbtp330std_find_balance

	/**
	 * Long side only; used for flag "6" accounts, with G_CASHEEFlagCASH choosing the cash column.
	 */
	private JTMGContent sbtp330std_find_balanceCASH(Connection conn, JTMGContent Lr_TMG, Date p_pdate) throws Exception {
		// check long balance
		BigDecimal _amount1 = G_zero;
		BigDecimal _amount2 = G_zero;
		ResultSet rs_hmcbl = C_SelHMCBL1(conn, Lr_TMG.getAccount(), p_pdate, Lr_TMG.getXchgmkt());
		if (rs_hmcbl!=null) {
			if (rs_hmcbl.next()) {
				_amount1 = rs_hmcbl.getBigDecimal("s_cashbalance");
				_amount2 = rs_hmcbl.getBigDecimal("s_availbalance");
				if (fsutil.eq(G_CASHEEFlagCASH,"1")) Lr_TMG.setCashbalance(_amount1);
				else if (fsutil.eq(G_CASHEEFlagCASH,"2")) Lr_TMG.setCashbalance(_amount2);
				if (fsutil.eq(G_SEGREGATE,"1")) Lr_TMG.setSegregamt(_amount1);
				else if (fsutil.eq(G_SEGREGATE,"2")) Lr_TMG.setSegregamt(_amount2);
			} // if
		} // if
		rs_hmcbl.close();
		return Lr_TMG;
	} // sbtp330std_find_balanceCASH
	
	/**
	 * If the account has no effective rate (zero), retries once with a fixed account code and
	 * returns that result, which may also be zero.
	 */
	private BigDecimal sbtp330std_find_feerate(Connection conn, String p_account) throws Exception {
		BigDecimal _feerate = C_SelFEERATE(conn, p_account, PS.KNDATE);
		if (fsutil.eq(_feerate,G_zero)) {
			p_account = "0000000";
			_feerate =  C_SelFEERATE(conn, p_account, PS.KNDATE);
		} // if
		return _feerate;
	} // sbtp330std_find_feerate

	/**
	 * Takes MINTXFEEAMT from the jcc2 row with the latest effective date on or before p_pdate;
	 * zero when none.
	 */
	private BigDecimal sbtp330std_find_minfeeamt(Connection conn, Date p_pdate) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_colval s_minequity ");
		knsql.append("  from jcc2 ");
		knsql.append(" where s_category = 'ADVWD' ");
		knsql.append("   and s_colname  = 'MINTXFEEAMT' ");
		knsql.append("   and s_effdate = (select max(s_effdate) s_effdate ");
		knsql.append("                      from jcc2 ");
		knsql.append("                     where s_category = 'ADVWD' ");
		knsql.append("                       and s_colname  = 'MINTXFEEAMT' ");
		knsql.append("                       and s_effdate <= ?s_effdate) ");
		knsql.setParameter("s_effdate", p_pdate);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_minequity");
		} // if
		rs.close();
		return result;
	} // sbtp330std_find_minfeeamt

	/**
	 * Sums month-interest rows (types 1/7) for the cdrefdate, each amount multiplied by characters
	 * two to four of s_cashrule. SUM gives null when there are no rows; the caller turns that into
	 * zero.
	 */
	private BigDecimal sbtp330std_find_monthint(Connection conn, String p_custacct,String p_custcode,String p_xchgmkt,Date p_cdrefdate) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_amt* SUBSTRING(s_cashrule,2,3)) s_amt ");
		knsql.append("  from jcbl ");
		knsql.append(" where s_transtype1 = '1' ");
		knsql.append("   and s_transtype2 = '7' ");
		knsql.append("   and s_custacct   = ?s_custacct ");
		knsql.append("   and s_custcode   = ?s_custcode ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
		knsql.append("   and s_cdrefdate  = ?s_cdrefdate ");
		knsql.setParameter("s_custacct", p_custacct);
		knsql.setParameter("s_custcode", p_custcode);
		knsql.setParameter("s_xchgmkt", p_xchgmkt);
		knsql.setParameter("s_cdrefdate", p_cdrefdate);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs!=null) {
			if (rs.next()) result = rs.getBigDecimal("s_amt");
		} // if
		rs.close();
		return result;
	} // sbtp330std_find_monthint

	/**
	 * Fee rate and minimum fee are reloaded into the shared fields on every call. The result is
	 * the sum over C_SelMCQ groups of the whole-unit advance amount each group allows.
	 */
	private BigDecimal sbtp330std_findadvwdamt(Connection conn, String p_custacct, String p_custcode, String p_account,Date p_pdate) throws Exception {
		G_FEERATE = sbtp330std_find_feerate(conn, p_account);
		G_MINFEE = sbtp330std_find_minfeeamt(conn, PS.KNDATE);
		// Normalises the mode so that only "0" or "1" reaches the branch below.
		if(G_CALFEEONSELLAMT == null) G_CALFEEONSELLAMT ="0";
			else if(! butil.isInset(G_CALFEEONSELLAMT, "0,1")) G_CALFEEONSELLAMT ="0";
		BigDecimal _amt = G_zero;
		BigDecimal AvailAmt = G_zero;
		BigDecimal MaxAdvwdAmt = G_zero;
		BigDecimal AdvwdFee = G_zero;
		BigDecimal Vat = G_zero;
		BigDecimal AdvwdAmt = G_zero;
		BigDecimal TotalAdvawdAmt = G_zero;
		int feedays = 0;
		ResultSet rs_mcq = C_SelMCQ(conn, p_custacct, p_custcode, p_pdate);
		while (rs_mcq.next()) {
				Date _settledate = rs_mcq.getDate("s_settledate");
				_amt = rs_mcq.getBigDecimal("s_amt");
				AvailAmt = _amt;
				// Bank days from the group's settle date to PS.KNDATE multiply the per-day rate.
				feedays = butil.getBankDay(_settledate,PS.KNDATE);
				if(fsutil.eq(G_CALFEEONSELLAMT,"0")){
					// Mode 0 example: amount 10000, rate 0.02, 2 days, VAT 7 gives a divisor of
					// 1.0004 × 1.07 = 1.070428. Max is about 9342.06 and the fee about 3.74.
					MaxAdvwdAmt = AvailAmt.divide( (BigDecimal.ONE.add(G_FEERATE.divide(G_HUNDRED).multiply(new BigDecimal(feedays)))).multiply(
							(BigDecimal.ONE.add(G_VatRate.divide(G_HUNDRED))) ), MathContext.DECIMAL128 );
					AdvwdFee = MaxAdvwdAmt.multiply( G_FEERATE.divide(G_HUNDRED).multiply( new BigDecimal(feedays) ) );
				}
				else {
					// Mode 1 with the same numbers: fee = 10000 × 0.0004 = 4, VAT = 0.28, max =
					// 9995.72.
					AdvwdFee = AvailAmt.multiply(G_FEERATE.divide(G_HUNDRED).multiply(new BigDecimal(feedays)));
					Vat = AdvwdFee.multiply(G_VatRate.divide(G_HUNDRED));
					MaxAdvwdAmt = (AvailAmt.subtract(AdvwdFee)).subtract(Vat);
				}
				// With a minimum fee of 50, the fee becomes 50 and VAT 3.5, and the amount is
				// computed from AvailAmt rather than MaxAdvwdAmt: 10000 − 50 − 3.5 = 9946.5.
				if (fsutil.le(AdvwdFee,G_MINFEE)) {
					AdvwdFee = G_MINFEE;
					Vat = AdvwdFee.multiply(G_VatRate.divide(G_HUNDRED));
					AdvwdAmt = (AvailAmt.subtract(AdvwdFee)).subtract(Vat);
				} // if
				else AdvwdAmt = MaxAdvwdAmt;
				// A group whose advance would be smaller than its fee contributes nothing.
				if (fsutil.lt(AdvwdAmt,AdvwdFee)) AdvwdAmt = G_zero;
				// Rounded to whole units with mode "U" before it is added to the total.
				AdvwdAmt = fsutil.roundDecimal(AdvwdAmt,"U",0);
				TotalAdvawdAmt = TotalAdvawdAmt.add(AdvwdAmt);
				Trace.info("MaxAdvwdAmt : "+MaxAdvwdAmt);
				Trace.info("AdvwdFee : "+AdvwdFee);
				Trace.info("TotalAdvawdAmt : "+TotalAdvawdAmt);
		} // while
	rs_mcq.close();
	return TotalAdvawdAmt;
} // sbtp330std_findadvwdamt

	/**
	 * Upserts the thaccstatus row with the new standard line. One log sequence number, read before
	 * any write, is shared by the log rows of this call.
	 */
	private void sbtp330std_InsHCAS(Connection refconn, VTACCSTATUSContent Lr_TCAS, JTMGContent Lr_TMG) throws Exception {
		THACCSTATUSContent Lr_HCAS = new THACCSTATUSContent();
		Lr_HCAS.init(getGlobal());
		boolean _found = false;
		int lhcas_logseqno = dblib.getMaxLogseqno(refconn, "lthaccstatus");
		ResultSet rs_hcas = C_SelHCAS(refconn, Lr_TCAS.getAccount(), Lr_TCAS.getProduct(), Lr_TCAS.getXchgmkt(), Lr_TCAS.getAccounttype());
		if (rs_hcas!=null) {
			if (rs_hcas.next()) {
				_found = true;
				Lr_HCAS.fetchResult(rs_hcas);
				// The before-image is logged from the fetched row before any field is changed.
				insertLogTHACCSTATUS(refconn, Lr_HCAS, "U", lhcas_logseqno, "1");
				Lr_HCAS.setAppcreditline(Lr_TMG.getStdcreditline());
				Lr_HCAS.setLineexpire(PS.KNDATE);
				Lr_HCAS.setApprdate(PS.KNDATE);
				Lr_HCAS.setRemark("Calculate Credit Line From Mkt Value");
				Ex_UpdHCAS(refconn, Lr_HCAS);
				insertLogTHACCSTATUS(refconn, Lr_HCAS, "U", lhcas_logseqno, "0");
			} // if
		} // if
		rs_hcas.close();
		// When no history row exists, the new row is built from the account-status record, and one
		// "A" log row is written after the insert.
		if (!_found) {
			Lr_HCAS.retain(Lr_TCAS);
			Lr_HCAS.setAppcreditline(Lr_TMG.getStdcreditline());
			Lr_HCAS.setLineeffective(PS.KNDATE);
			Lr_HCAS.setLineexpire(PS.KNDATE);
			Lr_HCAS.setApprdate(PS.KNDATE);
			Lr_HCAS.setRemark("Calculate Credit Line From Mkt Value");
			Lr_HCAS.insert(refconn);
			insertLogTHACCSTATUS(refconn, Lr_HCAS, "A", lhcas_logseqno, "0");
		} // if
	} // sbtp330std_InsHCAS

	public JTMGContent cal_credit_MM(Connection conn, Connection refconn, VTACCSTATUSContent Lr_TCAS, JTMGContent Lr_TMG, Date p_pdate) throws Exception {
		// Set temporary credit line to be appcreditline
		Lr_TMG.setAppcreditline(Lr_TCAS.getAppcreditline());
			// Flag "6" reads only the long balance; every other flag nets long against short.
			if (fsutil.eq(Lr_TCAS.getCashcreditflag(),"6")) {
				Lr_TMG = sbtp330std_find_balanceCASH(conn, Lr_TMG,p_pdate);
			}
			else {
				Lr_TMG = sbtp330std_find_balance(conn, Lr_TMG,p_pdate);
			}
		// calculate month interest from last time in month
		BigDecimal _monthint = G_zero;
		// Month interest is applied only when p_pdate equals the date dblib.getDimTime returns for
		// the month's last calendar date with offset 0.
		if (fsutil.eq(dblib.getDimTime(refconn, fsutil.getLastDateOfMonth(p_pdate),0), p_pdate)) {
			_monthint = sbtp330std_find_monthint(conn, Lr_TMG.getCustacct(), Lr_TMG.getCustcode(), Lr_TMG.getXchgmkt(),fsutil.getLastDateOfMonth(p_pdate));
			if (_monthint == null) _monthint = G_zero;
		    // If the last date is a holiday and MonthIntLastDate is "1", the interest is added to
		    // whichever amounts are enabled. Otherwise it is subtracted from the amounts whose
		    // flags are "0".
		    if (butil.isHoliday(fsutil.getLastDateOfMonth(p_pdate)) && fsutil.eq(G_MonthIntLastDate,"1")) {
			    if (fsutil.eq(G_SegregMonthInt,"1")) Lr_TMG.setSegregamt( Lr_TMG.getSegregamt().add(_monthint) );
			    if (fsutil.eq(G_EEIncMonthInt,"1")) Lr_TMG.setCashbalance( Lr_TMG.getCashbalance().add(_monthint) );
			} else {
			    if (fsutil.eq(G_SegregMonthInt,"0")) Lr_TMG.setSegregamt( Lr_TMG.getSegregamt().subtract(_monthint) );
			    if (fsutil.eq(G_EEIncMonthInt,"0")) Lr_TMG.setCashbalance( Lr_TMG.getCashbalance().subtract(_monthint) );
			}
		} // if
		Lr_TMG.setMarginratio(G_zero);
		Lr_TMG.setUsedcreditline(Lr_TMG.getArtrade());
		BigDecimal total_mktval = Lr_TMG.getMktval().add(Lr_TMG.getMktright()).add(Lr_TMG.getMktpledgem());
		Lr_TMG.setStdcreditline(Lr_TMG.getAppcreditline());
		Lr_TMG.setCompcreditline(Lr_TMG.getAppcreditline());
		Lr_TMG.setStdmaxcreditline(Lr_TMG.getAppcreditline());
		Lr_TMG.setCompmaxcreditline(Lr_TMG.getAppcreditline());
		total_mktval = Lr_TMG.getMktval().add(Lr_TMG.getMktright());
		BigDecimal over_under = total_mktval;
		if (fsutil.eq(G_ComplineAvail,"4")) {
			over_under = total_mktval.subtract(Lr_TMG.getAmt02());
			if (fsutil.gt(over_under,G_zero)) over_under = G_zero;
		} // if
		if (fsutil.gt(over_under,G_zero)) over_under = G_zero;
		BigDecimal _loan = G_zero;
		// Loan is deducted only when configured, the tloc table exists and the market is "1".
		if (fsutil.eq(G_CALLOANTLOC,"1") && G_TLOC == true && fsutil.eq(Lr_TCAS.getXchgmkt(),"1")) {
			_loan = C_SelTLOC(conn, Lr_TMG.getAccount());
			if (_loan==null) _loan = G_zero;
		} // if
		BigDecimal l_mktcollat = G_zero;
		BigDecimal _maxcollat = G_zero;
		if (fsutil.eq(Lr_TCAS.getCashcreditflag(),"H")) {
			 if (fsutil.eq(G_HCALNEWMETHOD, "1")) {
				 Lr_TMG.setComplineavailable(fsutil.minus(fsutil.minus(fsutil.add(Lr_TMG.getCashbalance(),Lr_TMG.getCompcreditline()),Lr_TMG.getArtrade()),_loan));
			 }
			 else {
				Lr_TMG.setComplineavailable(fsutil.minus(fsutil.minus(Lr_TMG.getCompcreditline(),Lr_TMG.getArtrade()),_loan));
			 }
			 if (fsutil.eq(G_ARINCAROTHH,"1")) Lr_TMG.setComplineavailable( fsutil.minus(Lr_TMG.getComplineavailable(),Lr_TMG.getArother()) );
			 if (fsutil.eq(G_ARINCOVERH,"0")) Lr_TMG.setComplineavailable( fsutil.add(Lr_TMG.getComplineavailable(),Lr_TMG.getAroverdue()) );
			 // The standard line available always mirrors the company figure.
			 Lr_TMG.setStdlineavailable(Lr_TMG.getComplineavailable());
		} else if (fsutil.eq(Lr_TCAS.getCashcreditflag(),"I")) {
			 // use collateral
			 if (G_TSCV == true && fsutil.eq(Lr_TCAS.getXchgmkt(),"1")) {
			 // Market collateral is read only when tscv exists and the market is "1"; otherwise it
			 // is zero.
			 l_mktcollat = C_SelMKTCollat(conn, Lr_TMG.getAccount());
			 } else l_mktcollat = G_zero;
			 Lr_TMG.setCollateral1(l_mktcollat);
			 _maxcollat = C_SelMaxCollat(conn, Lr_TMG.getAccount());
			 // if not found max collat from account, pick from custcode level instead
			 if(_maxcollat==null) _maxcollat = C_SelMaxCollat1(conn, PS.BASE_CUSTCODE, Lr_TCAS.getCashcreditflag());
			 Lr_TMG.setCollateral2(_maxcollat);
			 // The cap applies only when it is non-zero and the collateral exceeds it. Example:
			 // collateral 800000 and cap 500000 give 500000; a zero cap leaves the 800000.
			 if (!fsutil.eq(_maxcollat,G_zero) && _maxcollat!=null && fsutil.gt(l_mktcollat,_maxcollat)) {
				 l_mktcollat = _maxcollat;
				 }

			 Lr_TMG.setPnamt1(l_mktcollat);
			 // For this flag the capped collateral becomes the approved, standard, company and
			 // both maximum lines.
			 Lr_TMG.setAppcreditline(l_mktcollat);
			 Lr_TMG.setStdmaxcreditline(l_mktcollat);
			 Lr_TMG.setCompmaxcreditline(l_mktcollat);
			 Lr_TMG.setStdcreditline(l_mktcollat);
			 Lr_TMG.setCompcreditline(l_mktcollat);
			 if (fsutil.eq(G_HCALNEWMETHOD, "1")) {
					 Lr_TMG.setComplineavailable(fsutil.minus(fsutil.minus(fsutil.add(Lr_TMG.getCashbalance(),Lr_TMG.getCompcreditline()),Lr_TMG.getArtrade()),_loan));
			 }
			 else {
				 Lr_TMG.setComplineavailable(fsutil.minus(fsutil.minus(Lr_TMG.getCompcreditline(),Lr_TMG.getArtrade()),_loan));
			 }
			 if (fsutil.eq(G_ARINCAROTHH,"1")) Lr_TMG.setComplineavailable( fsutil.minus(Lr_TMG.getComplineavailable(),Lr_TMG.getArother()) );
			 // As in the other branches, the overdue amount is added back when ARINCOVERH is "0".
			 if (fsutil.eq(G_ARINCOVERH,"0")) Lr_TMG.setComplineavailable( fsutil.add(Lr_TMG.getComplineavailable(),Lr_TMG.getAroverdue()) );
			 Lr_TMG.setStdlineavailable(Lr_TMG.getComplineavailable());
			 // Database writes happen only when the collateral-based line differs from the stored
			 // approved line, avoiding an update and log rows on unchanged accounts.
			 if (!fsutil.eq(Lr_TCAS.getAppcreditline(),Lr_TMG.getStdcreditline())) {
				 Ex_UpdTCAS(refconn, Lr_TMG.getStdcreditline(), Lr_TCAS.getAccount(), Lr_TCAS.getProduct(), Lr_TCAS.getXchgmkt(), Lr_TCAS.getAccounttype());
				 sbtp330std_InsHCAS(refconn, Lr_TCAS, Lr_TMG);
			 } // if
		 } else if (fsutil.eq(Lr_TCAS.getCashcreditflag(),"N")) {
			 // Cash-only accounts: cash 500, AR trade 300 and loan 100 leave 100 available before
			 // the AR adjustments.
			 Lr_TMG.setComplineavailable( fsutil.minus(fsutil.minus(Lr_TMG.getCashbalance(),Lr_TMG.getArtrade()),_loan) );
			 if (fsutil.eq(G_ARINCAROTHN,"1")) Lr_TMG.setComplineavailable( fsutil.minus(Lr_TMG.getComplineavailable(),Lr_TMG.getArother()) );
			 if (fsutil.eq(G_ARINCOVERN,"0")) Lr_TMG.setComplineavailable( fsutil.add(Lr_TMG.getComplineavailable(),Lr_TMG.getAroverdue()) );
			 Lr_TMG.setStdlineavailable(Lr_TMG.getComplineavailable());
		 } else if (fsutil.eq(Lr_TCAS.getCashcreditflag(),"T")) {
			 if (G_TSCV == true && fsutil.eq(Lr_TCAS.getXchgmkt(),"1")) l_mktcollat = C_SelMKTCollat(conn, Lr_TMG.getAccount());
					else l_mktcollat = G_zero;
			 Lr_TMG.setCollateral1(l_mktcollat);
			 _maxcollat = C_SelMaxCollat(conn, Lr_TMG.getAccount());
			 // if not found max collat from account, pick from custcode level instead
			 if(_maxcollat==null) _maxcollat = C_SelMaxCollat1(conn, PS.BASE_CUSTCODE, Lr_TCAS.getCashcreditflag());
			 Lr_TMG.setCollateral2(_maxcollat);
			 if (!fsutil.eq(_maxcollat,G_zero) && _maxcollat!=null && fsutil.gt(l_mktcollat,_maxcollat)) {
				 l_mktcollat = _maxcollat;
			 }

			Lr_TMG.setPnamt1(l_mktcollat);
			if (fsutil.eq(G_HCALNEWMETHOD, "1")) {
				 // With the new method, cash, capped collateral and the company line are added,
				 // then AR trade and loan are subtracted.
				 Lr_TMG.setComplineavailable(fsutil.minus(fsutil.add(fsutil.minus(fsutil.add(Lr_TMG.getCashbalance(),l_mktcollat),Lr_TMG.getArtrade()),Lr_TMG.getCompcreditline()),_loan));
			 }
			 else {
				 // Old method: collateral plus company line, minus AR trade and loan.
				 Lr_TMG.setComplineavailable(fsutil.minus(fsutil.minus(fsutil.add(l_mktcollat,Lr_TMG.getCompcreditline()),Lr_TMG.getArtrade()),_loan));
			 }
			 if (fsutil.eq(G_ARINCAROTHH,"1")) Lr_TMG.setComplineavailable( fsutil.minus(Lr_TMG.getComplineavailable(),Lr_TMG.getArother()) );
			 if (fsutil.eq(G_ARINCOVERH,"0")) Lr_TMG.setComplineavailable( fsutil.add(Lr_TMG.getComplineavailable(),Lr_TMG.getAroverdue()) );
			 Lr_TMG.setStdlineavailable(Lr_TMG.getComplineavailable());
		 } // if
		// include auto advance payment amount in the line available when configured
		String _AutoAP = alib.getAccConfigString(conn,Lr_TCAS.getAccount(),Lr_TCAS.getXchgmkt(),"EQUITYTRADE","BUYCRINCAP", null);
		if(_AutoAP== null || _AutoAP.trim().equals("")) _AutoAP = "0"; //if config not exists then default no AutoAP in AR
		BigDecimal _APAmt = G_zero;
		if(fsutil.eq(_AutoAP, "1")){
			_APAmt = sbtp330std_findadvwdamt(conn, Lr_TCAS.getCustacct(), Lr_TCAS.getCustcode(), Lr_TCAS.getAccount(),p_pdate);
			// The advance amount raises both line-available figures and is also recorded as the AP
			// trade amount.
			Lr_TMG.setComplineavailable(fsutil.add(Lr_TMG.getComplineavailable(),_APAmt));
			Lr_TMG.setStdlineavailable(Lr_TMG.getComplineavailable());
			Lr_TMG.setAptrade(_APAmt);
		}
		// Floors are applied after the advance amount, so a negative line that the advance brings
		// above zero keeps that positive value.
		if (fsutil.eq(G_KeepOverCOMPLine,"0") && fsutil.lt(Lr_TMG.getComplineavailable(),G_zero)) Lr_TMG.setComplineavailable(G_zero);
		if (fsutil.eq(G_KeepOverSTDLine,"0") && fsutil.lt(Lr_TMG.getStdlineavailable(),G_zero)) Lr_TMG.setStdlineavailable(G_zero);
		// A negative standard credit line is always floored at zero, whatever the keep-over
		// settings.
		if (fsutil.lt(Lr_TMG.getStdcreditline(),G_zero)) Lr_TMG.setStdcreditline(G_zero);
		total_mktval = Lr_TMG.getMktval().add(Lr_TMG.getMktright());
	  // reset call, force sell and withdraw amounts
	  Lr_TMG.setStdpncall(G_zero);
	  Lr_TMG.setComppncall(G_zero);
	  Lr_TMG.setStdforcesell(G_zero);
	  Lr_TMG.setCompforcesell(G_zero);
	  Lr_TMG.setStdpnwithdraw(G_zero);
	  Lr_TMG.setComppnwithdraw(G_zero);
	  return Lr_TMG;
	 } // cal_credit_MM


	 /**
	 *  Get Version of SBTP330S1
	 */
	 @Override
	 public String fetchVersion() {
		 // Appends this class and its revision tag to the base class's version text.
		 return super.fetchVersion()+SBTP330S1.class+"=$Revision: FS-20131218-103040 $\n";
	 }

	 /**
	 *  Get 'fromaccount' property.
	 */
	 public String getFromaccount() {
		 // Read from the bean's property store, so it stays null until setFromaccount or a caller
		 // sets it.
		 return getProperty("fromaccount");
	 }


	 /**
	 *  Get 'toaccount' property.
	 */
	 public String getToaccount() {
		 // Same property-store read as getFromaccount, for the upper account.
		 return getProperty("toaccount");
	 }

	 /**
	 *  Initial with PostSystemValue
	 */
	 public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		 // Must run before cal_credit_MM, which reads PS.KNDATE and PS.BASE_CUSTCODE and relies on
		 // the switches loaded by prepareTCC2.
		 PS = _ps;
		 alib = new AccountLibrary(getGlobal());
		 prepareTCC2(conn);
	 }

	 /**
	 *  Set 'fromaccount' property.
	 */
	 public void setFromaccount(String _fromaccount) {
		 // Stored under the same key that getFromaccount reads.
		 setProperty("fromaccount", _fromaccount);
	 }


	 /**
	 *  Set 'toaccount' property.
	 */
	 public void setToaccount(String _toaccount) {
		 // Stored under the key read by getToaccount.
		 setProperty("toaccount", _toaccount);
	 }

}
