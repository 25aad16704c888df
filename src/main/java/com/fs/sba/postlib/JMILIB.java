/*
 * Computes interest on margin position records (MCSDContent) and writes the per-period results as
 * JMI rows. Each public calculation first returns cash accounts and unsupported position types
 * untouched. Otherwise it gets interest date ranges from INTLIB and checks that base rates exist,
 * logging and calling abort when they do not. It then builds rate and amount records, copies trade
 * and market details onto a JMIContent, and inserts one row per period. The INTEREST_COUNTER and
 * INTEREST_RECORD fields are passed into each INTLIB call and replaced by what it returns, so this
 * state carries across calls on the same instance. initial must run before either calculation,
 * because it creates the INTLIB they use.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JMIContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * The PS, butil, fsutil, bformat, dblib, dumpLog and abort members used below are not declared in
 * this class, so they come from SBAPostUnit or its parents.
 */
public class JMILIB extends SBAPostUnit {

	/**
	 * The field initialisers build libraries without the global bean; initial replaces this one
	 * and alib with instances built from getGlobal().
	 */
	private StockLibrary stlib = new StockLibrary();

	private AccountLibrary alib = new AccountLibrary();

	private GenerateRefer grefer = GenerateRefer.getInstance();

	/**
	 * Stays null until initial runs, so calling either cal_ method first fails with a
	 * NullPointerException at the first intlib call.
	 */
	private INTLIB intlib = null;

	/**
	 * Holds the account and date-range text appended to the missing-rate log messages; it keeps
	 * its last value across calls until a branch below overwrites it.
	 */
	private String G_msg = "";

	/**
	 * Reference type written on monthly accrual rows that are keyed to the month-end date.
	 */
	private String G_monthlyint_reftype = "IN";

	/**
	 * Reference type written instead of the position's own out type when that out type is "SE".
	 */
	private String G_marginsell_reftype = "MS";

	/**
	 * Number of filled interest records; the loops read INTEREST_RECORD from index 1 up to and
	 * including this count, so slot 0 is never read here.
	 */
	private int INTEREST_COUNTER = 0;

	/**
	 * Receives the map returned by the latest INTLIB call, which is then unpacked into
	 * INTEREST_COUNTER and INTEREST_RECORD.
	 */
	private HashMap PS_INTEREST = new HashMap();

	/**
	 * Starts with 50 empty slots; the INTLIB calls may return a different array, which then
	 * replaces this one.
	 */
	private HashMap[] INTEREST_RECORD = new HashMap[50];

	/**
	 * Together with the other G_Keep_ fields, caches the last monthly reference handed out, so
	 * repeated postings for one customer reuse it with rising sequence numbers.
	 */
	private String G_Keep_custacct = null;

	private String G_Keep_custcode = null;

	private String G_Keep_reftype = null;

	private Date G_Keep_refdate = null;

	private String G_Keep_refno = null;

	/**
	 * Last sequence number handed out under the kept reference; it is incremented on each cache
	 * hit.
	 */
	private int G_Keep_seqno = 0;

	private BigDecimal G_zero = BigDecimal.ZERO;

	public JMILIB() {
	}

	/**
	 * Stores the global bean that initial later passes to the library constructors.
	 */
	public JMILIB(GlobalBean global) {
		this.setGlobalBean(global);
	}

	// ====================================================================================================================================
	// cursor
	// ====================================================================================================================================
	private ResultSet C_SelJMI1(Connection conn, String _reftype, Date _refdate, String _refno, String fn_flag,
			String _custacct, String _custcode) throws Exception {
		// Returns the JMI keys for one customer on one reference date and type, highest sequence
		// first, so the first row carries the latest sequence number.
		KnSQL knsql = new KnSQL();

		knsql.append("select s_reftype,s_refdate,s_refno,s_seqno ");
		knsql.append("  from jmi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = ?s_reftype ");
		// When fn_flag is "0" the right side is always true, which turns off the reference-number
		// filter and matches any reference of that type and date.
		knsql.append("   and (s_refno   = ?s_refno or '0' = ?fn_flag) ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append(" order by s_seqno desc ");

		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("fn_flag", fn_flag);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	// ********************************************************************************************************************************
	// private function
	// ********************************************************************************************************************************
	// **********************************************************************
	// Name : jmilib_getrefint
	// Reuses the kept reference of the same customer with the next sequence,
	// otherwise takes the latest one from JMI or generates a new reference
	// **********************************************************************
	private JMIContent jmilib_getrefint(Connection conn, JMIContent Lr_JMI, String _reftype, Date _refdate,
			String _refno, String _custacct, String _custcode, String fn_flag) throws Exception {
		// ------------------------------------------
		// Fetch out parameters
		// ------------------------------------------
		String r_reftype = null;
		Date r_refdate = null;
		String r_refno = null;
		int r_seqno = 0;

		// Only the customer account and code are compared, so a hit reuses the kept type, date and
		// number whatever reference type and date the caller passes.
		if ((G_Keep_custcode != null) && fsutil.eq(G_Keep_custacct, _custacct)
				&& fsutil.eq(G_Keep_custcode, _custcode)) {
			r_reftype = G_Keep_reftype;
			r_refdate = G_Keep_refdate;
			r_refno = G_Keep_refno;
			// For example, a kept sequence number of 3 yields 4 here, and 4 is stored for the next
			// hit.
			r_seqno = G_Keep_seqno + 1;
			G_Keep_seqno = r_seqno;
		}
		else {
			// Cache miss: look for an existing JMI reference and continue after its highest
			// sequence number.
			ResultSet rs_jmi = C_SelJMI1(conn, _reftype, _refdate, _refno, fn_flag, _custacct, _custcode);
			if ((rs_jmi != null) && rs_jmi.next()) {
				r_reftype = rs_jmi.getString("s_reftype");
				r_refdate = rs_jmi.getDate("s_refdate");
				r_refno = rs_jmi.getString("s_refno");
				// For example, if the highest stored sequence is 7, this row gets 8 under the same
				// reference.
				r_seqno = rs_jmi.getInt("s_seqno") + 1;
			}
			else {
				// No existing row: start a new reference with the caller's type and date at
				// sequence 1, using a number from GenerateRefer.
				r_reftype = _reftype;
				r_refdate = _refdate;
				// <call> generate reference
				r_refno = grefer.generateRefNo("#####", _reftype, _refdate.toString());
				r_seqno = 1;
			}
			rs_jmi.close();
			// Remember the result so the next call for the same account and code takes the cache
			// branch without a query.
			G_Keep_custacct = _custacct;
			G_Keep_custcode = _custcode;
			G_Keep_reftype = r_reftype;
			G_Keep_refdate = r_refdate;
			G_Keep_refno = r_refno;
			G_Keep_seqno = r_seqno;
		}
		// Writes the chosen key onto the caller's JMIContent, which is also the returned object.
		Lr_JMI.setReftype(r_reftype);
		Lr_JMI.setRefdate(r_refdate);
		Lr_JMI.setRefno(r_refno);
		Lr_JMI.setSeqno(r_seqno);

		return Lr_JMI;
	}

	private void prepareTCC2(Connection conn) throws Exception {
	}

	// ********************************************************************************************************************************
	// public function
	// ********************************************************************************************************************************
	public MCSDContent cal_monthly_interest(Connection conn, Connection refconn, MCSDContent Lr_MCSD, Date _pdate,
			String fn_flag) throws Exception {
		// ---------------------------------------
		// Internal use
		// ---------------------------------------
		JMIContent Lr_JMI = new JMIContent();
		// Initialises the row content with the global bean before any fields are filled.
		Lr_JMI.init(this.getGlobal());
		int _buyduedays = 0;
		int _sellduedays = 0;
		Date _fdate1 = null;
		Date _fdate2 = null;
		Date _tdate1 = null;
		Date _tdate2 = null;
		Date _duedate = null;
		Date _lastdate = null;
		String fn_code = "";
		int i = 0;
		// ---------------------------------------
		Date null_date = null;
		int _pmonth = 0;
		int _nmonth = 0;

		// ********************************************************************************************************************************
		// Code 2.1.1 : Case of cash account
		// ********************************************************************************************************************************
		if (butil.isInset(Lr_MCSD.getCustacct(), PS.CASH_ACCTYPE)
				|| (!butil.isInset(Lr_MCSD.getIntype(), "BU,TB,XO,BC,RX") && !(fsutil.eq(Lr_MCSD.getOuttype(), "TM") && (Lr_MCSD.getOuttype() != null)))) {
			// Returns the record unchanged for cash account types, and also when the in type is
			// outside BU, TB, XO, BC and RX and the out type is not TM.
			return Lr_MCSD;
		}

		// ********************************************************************************************************************************
		// declare function code : call int package
		// ********************************************************************************************************************************
		_pmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
		// _pmonth is the month of the posting date and _nmonth the month of the date getDimTime
		// returns for offset 1 + PS.DayCalInt; equal months mean that date stays in the same
		// month.
		_nmonth = BeanUtility
				.getMonthFromYMD(bformat.formatDate(dblib.getDimTime(refconn, _pdate, 1 + PS.DayCalInt), "yyyyMMdd"));

		// Only a daily run (fn_flag "1") with daily calculation on and no month change gets code
		// "111"; every other case ends in "21", so fn_flag "2" gives "221".
		if (fsutil.eq(PS.CalIntEveryDay, "1") && (_pmonth == _nmonth) && fsutil.eq(fn_flag, "1")) {
			fn_code = fn_flag.trim() + "11";
		}
		else {
			fn_code = fn_flag.trim() + "21";
		}

		// Buy-side due days depend on the in type, and sell-side due days on the out type; any
		// other type leaves them at 0.
		if (butil.isInset(Lr_MCSD.getIntype(), "BU,XO,BC,TB")) {
			_buyduedays = PS.NORMAL_DUEDAYS;
		}
		else if (fsutil.eq(Lr_MCSD.getIntype(), "RX")) {
			_buyduedays = PS.RIGHT_DUEDAYS;
		}
		if (fsutil.eq(Lr_MCSD.getOuttype(), "TM")) {
			_sellduedays = PS.REDEEM_DUEDAYS;
		}
		else if (fsutil.eq(Lr_MCSD.getOuttype(), "SE")) {
			_sellduedays = PS.NORMAL_DUEDAYS;
		}

		// ********************************************************************************************************************************
		// Sub Code 1.x : Cummulate interest udate
		// ********************************************************************************************************************************
		HashMap _hash = null;
		// Code 2.1.2 : Normal case
		if (butil.isInset(PS.XAvgPriceFlag, "0,2")) {
			// With XAvgPriceFlag "0" or "2" no average date is passed; with "1" the record's
			// average date is passed. Any other flag value leaves all five dates null.
			_hash = intlib.find_fromtodate(refconn, Lr_MCSD.getIndate(), Lr_MCSD.getOutdate(), _buyduedays,
					_sellduedays, null_date, Lr_MCSD.getIntfromdate(), _pdate, fn_code);
			_fdate1 = (Date) _hash.get("fdate1");
			_tdate1 = (Date) _hash.get("tdate1");
			_fdate2 = (Date) _hash.get("fdate2");
			_tdate2 = (Date) _hash.get("tdate2");
			_duedate = (Date) _hash.get("duedate");
		}
		else if (fsutil.eq(PS.XAvgPriceFlag, "1")) {
			_hash = intlib.find_fromtodate(refconn, Lr_MCSD.getIndate(), Lr_MCSD.getOutdate(), _buyduedays,
					_sellduedays, Lr_MCSD.getAvgdate(), Lr_MCSD.getIntfromdate(), _pdate, fn_code);
			_fdate1 = (Date) _hash.get("fdate1");
			_tdate1 = (Date) _hash.get("tdate1");
			_fdate2 = (Date) _hash.get("fdate2");
			_tdate2 = (Date) _hash.get("tdate2");
			_duedate = (Date) _hash.get("duedate");
		}

		// Code 2.1.5 : Case of Avg-Price and ( "Code 1.1" or "Code 1.3" )
		if ((_fdate2 != null) && (_tdate2 != null)) {

			if ((_fdate2 != null) && (_tdate2 != null)) {
				// When INTLIB returns a second range, base rates are checked over that range
				// rather than the first.
				i = intlib.find_margin_baseintrate(conn, refconn, _fdate2, _tdate2, _duedate, Lr_MCSD.getCustacct(),
						Lr_MCSD.getCustcode(), _pdate);
				// The message names the account type unless the account is a margin type and
				// MarginIntRateFlag is "1" or "2", in which case it names the account code.
				if ((fsutil.eq(PS.MarginIntRateFlag, "0") && butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE))
						|| !butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
					G_msg = "Account type [" + Lr_MCSD.getCustacct() + "] Between date ["
							+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-[" + bformat.formatDate(_tdate1, "dd/MM/yyyy")
							+ "]";
				}
				else if (butil.isInset(PS.MarginIntRateFlag, "1,2")
						&& butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
					G_msg = "Account Code [" + Lr_MCSD.getAccount() + "] Between date ["
							+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-[" + bformat.formatDate(_tdate1, "dd/MM/yyyy")
							+ "]";
				}

				// Result codes 21 to 24 mean the base rate is missing or incomplete in the TIR or
				// MCPN table, as the messages state; each logs the message and calls abort.
				if (i == 21) {
					dumpLog("Not found Base Interest Rate in Table TIR " + G_msg);
					abort();
				}
				else if (i == 22) {
					dumpLog("Not found Base Interest Rate in Table MCPN " + G_msg);
					abort();
				}
				else if (i == 23) {
					dumpLog("Not Complete Base Interest Rate in Table TIR " + G_msg);
					abort();
				}
				else if (i == 24) {
					dumpLog("Not Complete Base Interest Rate in Table MCPN " + G_msg);
					abort();
				}
				// Code 2.1.5.1.3 : Find customer interest rate
				i = intlib.find_margin_custintrate(conn, _fdate2, _tdate2, _duedate, Lr_MCSD.getCustacct(),
						Lr_MCSD.getCustcode());
			}
			// Code 2.1.6 : Case of Avg-Price and not ( "Code 1.1" or "Code 1.3" )
		}
		else {
			// Single-range case: base and customer rates are checked over the first range.
			i = intlib.find_margin_baseintrate(conn, refconn, _fdate1, _tdate1, _duedate, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode(), _pdate);
			if ((fsutil.eq(PS.MarginIntRateFlag, "0") && butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE))
					|| !butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
				G_msg = "Account type [" + Lr_MCSD.getCustacct() + "] Between date ["
						+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-[" + bformat.formatDate(_tdate1, "dd/MM/yyyy")
						+ "]";
			}
			else if (butil.isInset(PS.MarginIntRateFlag, "1,2")
					&& butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
				G_msg = "Account Code [" + Lr_MCSD.getAccount() + "] Between date ["
						+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-[" + bformat.formatDate(_tdate1, "dd/MM/yyyy")
						+ "]";
			}
			if (i == 21) {
				dumpLog("Not found Base Interest Rate in Table TIR " + G_msg);
				abort();
			}
			else if (i == 22) {
				dumpLog("Not found Base Interest Rate in Table MCPN " + G_msg);
				abort();
			}
			else if (i == 23) {
				dumpLog("Not Complete Base Interest Rate in Table TIR " + G_msg);
				abort();
			}
			else if (i == 24) {
				dumpLog("Not Complete Base Interest Rate in Table MCPN " + G_msg);
				abort();
			}
			// Code 2.1.5.2.3 : Find customer interest rate
			i = intlib.find_margin_custintrate(conn, _fdate1, _tdate1, _duedate, Lr_MCSD.getCustacct(),
					Lr_MCSD.getCustcode());
		}

		// Code 2.1.7 : Find interest rate from code 2.1.5.1 and 2.1.6.2
		PS_INTEREST = intlib.findarray_margin_intrate(refconn, INTEREST_COUNTER, INTEREST_RECORD, _fdate1, _tdate1,
				_fdate2, _tdate2);
		// Builds the period records for both ranges and takes back the updated count and array.
		INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
		INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");

		// Code 2.1.8 : Calculate daily interest
		if (fsutil.eq(fn_code.substring(0, 1), "1")) {
			// Code starting with "1" charges interest on the outstanding in amount (in amount
			// minus paid amount), with the old interest passed as is.
			PS_INTEREST = intlib.calinterest(INTEREST_COUNTER, INTEREST_RECORD,
					Lr_MCSD.getInamt().subtract(Lr_MCSD.getPaidamt()), Lr_MCSD.getIntold());
			INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
			INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");

			Lr_JMI.setUnit(Lr_MCSD.getInunit());
			// Unit price is total cost over units to 34 significant digits; for example, cost 1000
			// over 100 units gives 10.
			Lr_JMI.setPrice(Lr_MCSD.getIncost().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128));
			Lr_JMI.setAmt(Lr_MCSD.getInamt());
			Lr_JMI.setPaidamt(Lr_MCSD.getPaidamt());
		}
		else if (butil.isInset(fn_code.substring(0, 1), "2,3")) {
			// Codes starting with "2" or "3" use the matured amounts and scale old interest by
			// matured units over in units; for example, old interest 50 with 40 of 100 units gives
			// 20.
			PS_INTEREST = intlib.calinterest(INTEREST_COUNTER, INTEREST_RECORD,
					Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getMatpaidamt()),
					Lr_MCSD.getIntold().multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128)));
			INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
			INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");

			Lr_JMI.setUnit(Lr_MCSD.getMatunit());
			Lr_JMI.setPrice(Lr_MCSD.getIncost().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128));
			Lr_JMI.setAmt(Lr_MCSD.getMatinamt());
			Lr_JMI.setPaidamt(Lr_MCSD.getMatpaidamt());
		}

		// Links the row back to the buy transaction that opened the position.
		Lr_JMI.setMatreftype(Lr_MCSD.getIntype());
		Lr_JMI.setMatrefdate(Lr_MCSD.getIndate());
		Lr_JMI.setMatrefno(Lr_MCSD.getInno());
		Lr_JMI.setMatseqno(Lr_MCSD.getInseqno());

		Lr_JMI.setCustacct(Lr_MCSD.getCustacct());
		Lr_JMI.setCustcode(Lr_MCSD.getCustcode());
		Lr_JMI.setAccount(Lr_MCSD.getAccount());
		Lr_JMI.setSharecode(Lr_MCSD.getSharecode());
		// <call> Call function dbsharec_info
		SharecodeContent shcon = stlib.getSharecodeInfo(conn, Lr_JMI.getSharecode());
		// The share's exchange market is needed to look up the trading branch, marketing and team
		// ids.
		Lr_JMI.setXchgmkt(shcon.getXchgmkt());
		// <call> Call function find_trx_info
		TRXContent edata = alib.getTrxInfo(conn, Lr_JMI.getAccount(), Lr_JMI.getXchgmkt(), _pdate);
		Lr_JMI.setTrxbranch(edata.getTrxbranch());
		Lr_JMI.setTrxmktid(edata.getTrxmktid());
		Lr_JMI.setTrxteamid(edata.getTrxteamid());

		// Reset from master
		if (INTEREST_COUNTER > 0) {
			// Date range spans the first to last period record; day count and accrued interest
			// restart at zero and are rebuilt in the loop below.
			Lr_MCSD.setIntfromdate((Date) INTEREST_RECORD[1].get("INT_FROMDATE"));
			Lr_MCSD.setInttodate((Date) INTEREST_RECORD[INTEREST_COUNTER].get("INT_TODATE"));
			Lr_MCSD.setIntday(0);
			Lr_MCSD.setAccumint(this.G_zero);
		}

		// Code 2.1.9 : Create reference number and insert acrue
		for (i = 1; i <= INTEREST_COUNTER; i++) {

			// Find last date in month
			_lastdate = fsutil.getLastDateOfMonth(_pdate);

			// get reference number
			// Sub Code : Get ref_info
			if (!fsutil.eq(fn_flag, "1") && !fsutil.eq(PS.OverMonthInt, "0")) {
				// For runs other than daily, when OverMonthInt is not "0", each row is keyed to
				// the closing sell transaction, with "SE" written as the margin-sell type.
				if (fsutil.eq(Lr_MCSD.getOuttype(), "SE")) {
					Lr_JMI.setReftype(G_marginsell_reftype);
				}
				else {
					Lr_JMI.setReftype(Lr_MCSD.getOuttype());
				}

				Lr_JMI.setRefdate(Lr_MCSD.getOutdate());
				Lr_JMI.setRefno(Lr_MCSD.getOutno());
				Lr_JMI.setSeqno(Lr_MCSD.getOutseqno());
			}
			else {
				// Otherwise rows share a monthly reference on the month-end date of the posting
				// date, with flag "0" so any existing reference of that type and date is reused.
				Lr_JMI = this.jmilib_getrefint(conn, Lr_JMI, G_monthlyint_reftype, _lastdate, "00000",
						Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), "0");
			}

			Lr_JMI.setIntfromdate((Date) INTEREST_RECORD[i].get("INT_FROMDATE"));
			Lr_JMI.setInttodate((Date) INTEREST_RECORD[i].get("INT_TODATE"));
			// Adds one to getBankDay's result, so a period whose from and to dates make getBankDay
			// return 0 counts as 1 day.
			Lr_JMI.setIntday(butil.getBankDay(Lr_JMI.getInttodate(), Lr_JMI.getIntfromdate()) + 1);
			Lr_JMI.setIntamt((BigDecimal) INTEREST_RECORD[i].get("INT_AMT"));
			Lr_JMI.setIntrate((BigDecimal) INTEREST_RECORD[i].get("INT_RATE"));

			// The record's day count and accrued interest grow by every period, even those whose
			// row is not inserted.
			Lr_MCSD.setIntday(Lr_MCSD.getIntday() + Lr_JMI.getIntday());
			Lr_MCSD.setAccumint(Lr_MCSD.getAccumint().add(Lr_JMI.getIntamt()));

			// INSERT JMI
			if ((Lr_JMI.getIntamt() != null) && ((_pmonth != _nmonth) || !fsutil.eq(fn_flag, "1"))) {
				// A daily run within one month only updates the record; rows are written when the
				// month changes or when the run is not daily, and only if an amount was computed.
				Lr_JMI.insert(conn);
			}
		}
		return Lr_MCSD;
	}

	/**
	 * Same rate lookup as the monthly calculation, but the code is always flag + "11" and each row
	 * is keyed to the closing transaction of the position.
	 */
	public MCSDContent cal_stock_interest(Connection conn, Connection refconn, MCSDContent Lr_MCSD, Date _pdate,
			String fn_flag) throws Exception {
		// ---------------------------------------
		// Internal use
		// ---------------------------------------
		int _buyduedays = 0;
		int _sellduedays = 0;
		Date _fdate1 = null;
		Date _fdate2 = null;
		Date _tdate1 = null;
		Date _tdate2 = null;
		Date _duedate = null;
		String fn_code = "";
		int i = 0;
		// ---------------------------------------
		Date null_date = null;
		JMIContent Lr_JMI = new JMIContent();

		// ********************************************************************************************************************************
		// Code 2 : Calculate interest
		// ********************************************************************************************************************************
		// Code 2.1.1 : Case of cash account
		if (!(butil.isInset(Lr_MCSD.getCustacct(), PS.CASH_ACCTYPE)
				|| (!fsutil.eq(Lr_MCSD.getIntype(), "BU") && !fsutil.eq(Lr_MCSD.getIntype(), "TB")
						&& !fsutil.eq(Lr_MCSD.getIntype(), "XO") && !fsutil.eq(Lr_MCSD.getIntype(), "BC")
						&& !fsutil.eq(Lr_MCSD.getIntype(), "RX") && !(fsutil.eq(Lr_MCSD.getOuttype(), "TM") && (Lr_MCSD
						.getOuttype() != null))))) {

			// ********************************************************************************************************************************
			// Sub Code 2.1.2 : Find from_TO date * interest = 0 (Buy) ; -- do only this on this function
			// ********************************************************************************************************************************
			// <call> declare function code
			fn_code = fn_flag.trim() + "11";
			// <call> get due days
			if (butil.isInset(Lr_MCSD.getIntype(), "BU,XO,BC,TB")) {
				// Due days follow the same type rules as in cal_monthly_interest.
				_buyduedays = PS.NORMAL_DUEDAYS;
			}
			else if (fsutil.eq(Lr_MCSD.getIntype(), "RX")) {
				_buyduedays = PS.RIGHT_DUEDAYS;
			}
			if (fsutil.eq(Lr_MCSD.getOuttype(), "TM")) {
				_sellduedays = PS.REDEEM_DUEDAYS;
			}
			else if (fsutil.eq(Lr_MCSD.getOuttype(), "SE")) {
				_sellduedays = PS.NORMAL_DUEDAYS;
			}
			// Code 2.1.2.1 : Normal case
			HashMap _hash = null;
			// Date ranges come from INTLIB as in the monthly calculation, with the average date
			// passed only when XAvgPriceFlag is "1".
			if (butil.isInset(PS.XAvgPriceFlag, "0,2")) {
				_hash = intlib.find_fromtodate(refconn, Lr_MCSD.getIndate(), Lr_MCSD.getOutdate(), _buyduedays,
						_sellduedays, null_date, Lr_MCSD.getIntfromdate(), _pdate, fn_code);
				_fdate1 = (Date) _hash.get("fdate1");
				_tdate1 = (Date) _hash.get("tdate1");
				_fdate2 = (Date) _hash.get("fdate2");
				_tdate2 = (Date) _hash.get("tdate2");
				_duedate = (Date) _hash.get("duedate");

				// Code 2.1.2.2 : Case of Avg-Price
			}
			else if (fsutil.eq(PS.XAvgPriceFlag, "1")) {
				_hash = intlib.find_fromtodate(refconn, Lr_MCSD.getIndate(), Lr_MCSD.getOutdate(), _buyduedays,
						_sellduedays, Lr_MCSD.getAvgdate(), Lr_MCSD.getIntfromdate(), _pdate, fn_code);
				_fdate1 = (Date) _hash.get("fdate1");
				_tdate1 = (Date) _hash.get("tdate1");
				_fdate2 = (Date) _hash.get("fdate2");
				_tdate2 = (Date) _hash.get("tdate2");
				_duedate = (Date) _hash.get("duedate");
			}
			// ********************************************************************************************************************************
			// Sub Code 2.1.3 : Find base interest (Buy) ; -- do only this on this function
			// ********************************************************************************************************************************
			// Code 2.1.5 : Case of Avg-Price and ( "Code 1.1" or "Code 1.3" )
			if ((_fdate2 != null) && (_tdate2 != null)) {

				if ((_fdate2 != null) && (_tdate2 != null)) {
					// The second range, when present, is used for the base and customer rate
					// checks.
					i = intlib.find_margin_baseintrate(conn, refconn, _fdate2, _tdate2, _duedate,
							Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _pdate);
					if ((fsutil.eq(PS.MarginIntRateFlag, "0") && butil.isInset(Lr_MCSD.getCustacct(),
							PS.APMARGIN_ACCTYPE))
							|| !butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
						G_msg = "Account type [" + Lr_MCSD.getCustacct() + "] Between date ["
								+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-["
								+ bformat.formatDate(_tdate1, "dd/MM/yyyy") + "]";
					}
					else if (butil.isInset(PS.MarginIntRateFlag, "1,2")
							&& butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
						G_msg = "Account Code [" + Lr_MCSD.getAccount() + "] Between date ["
								+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-["
								+ bformat.formatDate(_tdate1, "dd/MM/yyyy") + "]";
					}

					if (i == 21) {
						dumpLog("Not found Base Interest Rate in Table TIR " + G_msg);
						this.abort();
					}
					else if (i == 22) {
						dumpLog("Not found Base Interest Rate in Table MCPN " + G_msg);
						this.abort();
					}
					else if (i == 23) {
						dumpLog("Not Complete Base Interest Rate in Table TIR " + G_msg);
						this.abort();
					}
					else if (i == 24) {
						dumpLog("Not Complete Base Interest Rate in Table MCPN " + G_msg);
						this.abort();
					}
				}
				// Code 2.1.5.1.3 : Find customer interest rate
				i = intlib.find_margin_custintrate(conn, _fdate2, _tdate2, _duedate, Lr_MCSD.getCustacct(),
						Lr_MCSD.getCustcode());
				// Code 2.1.6 : Case of Avg-Price and not ( "Code 1.1" or "Code 1.3" )
			}
			else {
				// Without a second range, rates are checked over the first range only.
				i = intlib.find_margin_baseintrate(conn, refconn, _fdate1, _tdate1, _duedate, Lr_MCSD.getCustacct(),
						Lr_MCSD.getCustcode(), _pdate);
				if ((fsutil.eq(PS.MarginIntRateFlag, "0") && butil.isInset(Lr_MCSD.getCustacct(),
						PS.APMARGIN_ACCTYPE))
						|| !butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
					G_msg = "Account type [" + Lr_MCSD.getCustacct() + "] Between date ["
							+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-["
							+ bformat.formatDate(_tdate1, "dd/MM/yyyy") + "]";
				}
				else if (butil.isInset(PS.MarginIntRateFlag, "1,2")
						&& butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
					G_msg = "Account Code [" + Lr_MCSD.getAccount() + "] Between date ["
							+ bformat.formatDate(_fdate1, "dd/MM/yyyy") + "]-["
							+ bformat.formatDate(_tdate1, "dd/MM/yyyy") + "]";
				}
				if (i == 21) {
					dumpLog("Not found Base Interest Rate in Table TIR " + G_msg);
					this.abort();
				}
				else if (i == 22) {
					dumpLog("Not found Base Interest Rate in Table MCPN " + G_msg);
					this.abort();
				}
				else if (i == 23) {
					dumpLog("Not Complete Base Interest Rate in Table TIR " + G_msg);
					this.abort();
				}
				else if (i == 24) {
					dumpLog("Not Complete Base Interest Rate in Table MCPN " + G_msg);
					this.abort();
				}

				// Code 2.1.5.2.3 : Find customer interest rate
				i = intlib.find_margin_custintrate(conn, _fdate1, _tdate1, _duedate, Lr_MCSD.getCustacct(),
						Lr_MCSD.getCustcode());
			}
			// ********************************************************************************************************************************
			// Sub Code 2.1.7 : Find interest rate from "Code 1.1" and "Code 1.2"
			// ********************************************************************************************************************************
			PS_INTEREST = intlib.findarray_margin_intrate(refconn, INTEREST_COUNTER, INTEREST_RECORD, _fdate1, _tdate1,
					_fdate2, _tdate2);
			// Builds the period records and stores the returned count and array in the shared
			// fields.
			INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
			INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");
			// ********************************************************************************************************************************
			// Sub Code 2.1.9 : Calculate calinterest
			// ********************************************************************************************************************************
			// <call> Calculate normal interest
			if (fsutil.eq(fn_code.substring(0, 1), "1")) {
				// Zeroes the in-side accrued interest before the loop adds each period amount.
				Lr_MCSD.setAccumint(this.G_zero);

				PS_INTEREST = intlib.calinterest(INTEREST_COUNTER, INTEREST_RECORD,
						Lr_MCSD.getInamt().subtract(Lr_MCSD.getPaidamt()), Lr_MCSD.getIntold());
				INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
				INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");

				Lr_JMI.setUnit(Lr_MCSD.getInunit());
				Lr_JMI.setPrice(Lr_MCSD.getIncost().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128));
				Lr_JMI.setAmt(Lr_MCSD.getInamt());
				Lr_JMI.setPaidamt(Lr_MCSD.getPaidamt());
			}
			// <call> Calculate Margin Sellback

			// Sub Code 1.x : Cummulate interest udate
			if (butil.isInset(fn_code.substring(0, 1), "2,3")) {
				// Zeroes the matured-side accrued interest, then charges the matured amounts with
				// old interest scaled by matured over in units.
				Lr_MCSD.setMataccumint(this.G_zero);

				PS_INTEREST = intlib.calinterest(INTEREST_COUNTER, INTEREST_RECORD,
						Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getMatpaidamt()),
						Lr_MCSD.getIntold().multiply(Lr_MCSD.getMatunit().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128)));
				INTEREST_COUNTER = ((Integer) (PS_INTEREST.get("INTEREST_COUNTER"))).intValue();
				INTEREST_RECORD = (HashMap[]) PS_INTEREST.get("INTEREST_RECORD");

				Lr_JMI.setUnit(Lr_MCSD.getMatunit());
				Lr_JMI.setPrice(Lr_MCSD.getIncost().divide(Lr_MCSD.getInunit(), MathContext.DECIMAL128));
				Lr_JMI.setAmt(Lr_MCSD.getMatinamt());
				Lr_JMI.setPaidamt(Lr_MCSD.getMatpaidamt());
			}
			// Sub Code 1.x : Globalize buy-info
			Lr_JMI.setMatreftype(Lr_MCSD.getIntype());
			Lr_JMI.setMatrefdate(Lr_MCSD.getIndate());
			Lr_JMI.setMatrefno(Lr_MCSD.getInno());
			Lr_JMI.setMatseqno(Lr_MCSD.getInseqno());
			// Sub Code 1.x : Globalize reference number
			Lr_JMI.setCustacct(Lr_MCSD.getCustacct());
			Lr_JMI.setCustcode(Lr_MCSD.getCustcode());
			Lr_JMI.setAccount(Lr_MCSD.getAccount());
			Lr_JMI.setSharecode(Lr_MCSD.getSharecode());
			// <call> Call function dbsharec_info
			SharecodeContent shcon = stlib.getSharecodeInfo(conn, Lr_JMI.getSharecode());
			Lr_JMI.setXchgmkt(shcon.getXchgmkt());
			// <call> Call function find_trx_info
			TRXContent edata = alib.getTrxInfo(conn, Lr_JMI.getAccount(), Lr_JMI.getXchgmkt());
			Lr_JMI.setTrxbranch(edata.getTrxbranch());
			Lr_JMI.setTrxmktid(edata.getTrxmktid());
			Lr_JMI.setTrxteamid(edata.getTrxteamid());
			// Reset from master
			if (INTEREST_COUNTER > 0) {
				// Range and day count cover the whole span from the first record's start to the
				// last record's end, counted in one getBankDay call plus one.
				Lr_MCSD.setIntfromdate((Date) INTEREST_RECORD[1].get("INT_FROMDATE"));
				Lr_MCSD.setInttodate((Date) INTEREST_RECORD[INTEREST_COUNTER].get("INT_TODATE"));
				Lr_MCSD.setIntday(butil.getBankDay(Lr_MCSD.getInttodate(), Lr_MCSD.getIntfromdate()) + 1);
			}
			else {
				// With no records the range and day count are cleared, and the loop below does not
				// run.
				Lr_MCSD.setIntfromdate(null);
				Lr_MCSD.setInttodate(null);
				Lr_MCSD.setIntday(0);
			}

			// ********************************************************************************************************************************
			// Code 2.6 : Create reference number and insert
			// ********************************************************************************************************************************
			for (i = 1; i <= INTEREST_COUNTER; i++) {

				// Every row uses the position's closing transaction as its key; "SE" is stored as
				// the margin-sell type.
				if (fsutil.eq(Lr_MCSD.getOuttype(), "SE")) {
					Lr_JMI.setReftype(this.G_marginsell_reftype);
				}
				else {
					Lr_JMI.setReftype(Lr_MCSD.getOuttype());
				}
				Lr_JMI.setRefdate(Lr_MCSD.getOutdate());
				Lr_JMI.setRefno(Lr_MCSD.getOutno());
				Lr_JMI.setSeqno(Lr_MCSD.getOutseqno());

				// <call> Get int record
				Lr_JMI.setIntfromdate((Date) INTEREST_RECORD[i].get("INT_FROMDATE"));
				Lr_JMI.setInttodate((Date) INTEREST_RECORD[i].get("INT_TODATE"));
				Lr_JMI.setIntday(butil.getBankDay(Lr_JMI.getInttodate(), Lr_JMI.getIntfromdate()) + 1);
				Lr_JMI.setIntamt((BigDecimal) INTEREST_RECORD[i].get("INT_AMT"));
				Lr_JMI.setIntrate((BigDecimal) INTEREST_RECORD[i].get("INT_RATE"));

				// INSERT JMI
				if (Lr_JMI.getIntamt() != null) {
					// A row is inserted only when its period amount is non-null, and each inserted
					// row reuses the same key fields.
					Lr_JMI.insert(conn);
				}
				if (fsutil.eq(fn_code.substring(0, 1), "1")) {
					// Each period amount goes to the accrued total that matches the code's first
					// character: in-side for "1", matured-side for "2" or "3".
					Lr_MCSD.setAccumint(Lr_MCSD.getAccumint().add((BigDecimal) INTEREST_RECORD[i].get("INT_AMT")));
				}
				else if (butil.isInset(fn_code.substring(0, 1), "2,3")) {
					Lr_MCSD.setMataccumint(Lr_MCSD.getMataccumint().add(
							(BigDecimal) INTEREST_RECORD[i].get("INT_AMT")));
				}
			}
		}
		// Returns the same record object, now carrying the new interest dates, days and totals.
		return Lr_MCSD;
	}

	@Override
	public String fetchVersion() {
		// Appends this class name and its revision marker to the version text of the superclass.
		return super.fetchVersion() + JMILIB.class + "=$Revision: FS-20131218-103040 $\n";
	}

	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// Stores the posting settings used by every PS lookup in the calculations.
		this.PS = _ps;

		stlib = new StockLibrary(this.getGlobal());
		alib = new AccountLibrary(this.getGlobal());
		intlib = new INTLIB(this.getGlobal());
		// Hands this unit and the user id and branch to INTLIB before its own initial call, which
		// receives the same connection and settings.
		intlib.obtain(this);
		intlib.setUserid(this.getUserid());
		intlib.setUserbranch(this.getUserbranch());
		intlib.initial(conn, PS);

		this.prepareTCC2(conn);
	}

}
