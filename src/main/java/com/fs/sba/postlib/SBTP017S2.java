/*
 * Builds a margin-trading status for customer account '6' on one posting date. optimize stages
 * per-run temporary tables from balances, holdings, rights, dues and fees. The post_* and find_*
 * steps then read those tables and add cash, market value, collateral, A/R and A/P, loan interest
 * and call/force levels into TTMG rows keyed by customer and exchange market. initial must run
 * first, because it binds PS, the helper post units and the TCC2 settings that later steps read.
 * TTMG rows grow by select-then-update-or-insert, so figures from earlier steps feed
 * post_cal_status, which derives equity, margin ratio, call/force and withdrawal amounts from
 * them.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.TTMGContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.dev.smart.db.HCOContent;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.sql.PreparedStatement;
import java.util.Map;

/**
 * Post unit registered under the name "SBTP017S2"; the helpers below stage receivable and payable
 * amounts in temporary tables and compute balances and market values for a posting date.
 *
 * Post unit that reads its settings through prepareTCC2 and provides the queries and the
 * call/force level calculation used while posting.
 *
 * Posting unit that builds the per-run temp tables for customer account '6' and updates ttmg from
 * values computed by callers.
 *
 * Post unit that gathers outstanding A/R and A/P per account and exchange market into a temporary
 * table, then writes the totals to the TMG records. initial must run before find_arap or optimize,
 * because both depend on the helpers and the PS it sets.
 *
 * Posts loan interest for one account. It writes balance rows through Ex_INSTMPHMCBL, then reads
 * rows from C_SelTemp_hmcbl1 and accrues interest over spans of equal balance and rate. Optional
 * fees are added, and the total goes to Ex_UpdTMG.
 *
 * A post unit that recomputes one customer's margin status for an exchange market and writes it
 * back to TTMG.
 */
public class SBTP017S2 extends SBAPostUnit {

	/**
	 * Replaced in initial by an instance bound to the global bean; the instance created here
	 * serves only until then.
	 */
	private StockLibrary slib = new StockLibrary();
	/** Market Right09 */
	private String G_CALMKTRIGHT09 = null;
	/** Cash WithDraw */
	private String G_CashWithDraw = null;
	/**
	 * When "1", a marginable purpose-21 holding counts in market value and takes its pnused from
	 * the margin rate; otherwise it is valued as pledged, by pledge risk. Default "0".
	 */
	private String G_PP21CALCEE = null;
	/**
	 * When "1", excess equity is equity less pnused; otherwise AP trade is subtracted as well.
	 * Default "0".
	 */
	private String G_APCALCEE = null;
	/**
	 * SEGREGRATE setting, default 1; in post_cal_status a value of 0 floors a negative segregated
	 * amount at zero.
	 */
	private int G_Segregrate = 0;
	/**
	 * USEBALANCE setting, default 2. A value of 1 makes post_find_cash add cash less margin
	 * balance to the segregated amount, and 2 adds available less available margin. Any other
	 * value adds nothing to an existing row and sets zero on a new one.
	 */
	private int G_SEGREGATE = 0;
	/** Loan Interest Check Monthly Last Date 1:Yes 0:No */
	private int G_MonthIntLastDate = 0;
	/**
	 * SEGMONTHINT, default 1; 0 makes the month-end segregated figures in post_find_cash come from
	 * the brought-forward balances of find_BF_Monthly.
	 */
	private int G_SegregMonthInt = 0;
	/**
	 * EEINCMONTHINT, default 1; 0 makes all four month-end balances in post_find_cash come from
	 * the brought-forward figures.
	 */
	private int G_EEIncMonthInt = 0;
	/** WithDraw BC02 1 : Yes 0 : No */
	private int G_WITHDRAWBC = 0;
	/**
	 * FIXMARGIN, default 0; it enters the call and force formulas of sbtp017_2_find_CallForce as
	 * the divisor 1 - G_FIX_Margin.
	 */
	private int G_FIX_Margin = 0;
	private String       G_CALLFORCEBYSHARE = null;   // 1: Calculate Call/Force level by share (default is 0)
	private String       G_CalOverdueInt       = null;   // Call/Force line availability setting (default is 1)
	private String       G_APEXCLUDETT       = null;   // Exclude tt from AP
	/**
	 * MARGINRATIOEXCAP, default 0; 1 leaves AP trade out of the margin-ratio denominator in
	 * post_cal_status.
	 */
	private int G_MARGINRATIOEXCAP = 0;
	/**
	 * INCLUCUSTOFEE, default 0; 1 adds the custody fee from tsbo_temp to the loan interest in
	 * post_cal_IN.
	 */
	private int G_INCLUCUSTOFEE = 0;
	/**
	 * INCLUTFFEE, default 0; 1 adds the transferring fee from tsa_temp to the loan interest in
	 * post_cal_IN.
	 */
	private int G_INCLUTFFEE = 0;
	/** Customer Fee End Date Setting */
	private int G_CUSTOFEEDNDATE = 0;
	/** Loan Interest Diff Buy Amount option */
	private int G_LOANINTDIFFBUAMT = 0;
	/**
	 * Helper post units, each set in initial; sbtp017_1 is taken from the parent process when that
	 * is an SBTP017S1 and supplies prices and the margin rate table.
	 */
	private SBTP017S1 sbtp017_1 = null;
	/**
	 * Replays journal rows onto balance records for find_BF_Monthly.
	 */
	private SBTP016S2 sbtp016_2 = null;
	/**
	 * Supplies commission rates, BIS factors and pledge risk to the valuation steps.
	 */
	private SBTP300S1 sbtp300_1 = null;
	/**
	 * Writes and groups the month-end DTMG detail in post_find_mktval.
	 */
	private SBTP300S3 sbtp300_3 = null;
	/**
	 * Supplies customer rates, commission types and a share's exchange market; the static KN0001
	 * checks pick the SQL dialect.
	 */
	private KN0001 kn0001 = null;
	/**
	 * Percent VAT rate in force on the post date, read from tvr in prepareTCC2; it stays zero when
	 * tvr has no row on or before that date.
	 */
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	/**
	 * Whether table dtmg exists, checked once in prepareTCC2; DTMG rows are written only when it
	 * does.
	 */
	private boolean G_DTMGExist = false;
	/**
	 * Last calendar date of the post month passed through butil.getBankDate with offset 0; the
	 * month-end steps compare the post date with it.
	 */
	private Date G_lastdateofmonth = null;
    // Commission rate settings of stock and derivatives
	private String M_LMVCOMMRate = null;
	/**
	 * USENEWCOMM, default "0"; "1" uses M_LMVCOMMRate for every share instead of a per-share rate
	 * from sbtp300_1.
	 */
	private String M_UseNewCOMM = null;
	// --[Compensation Record] ----------
	/** Compensation Date */
	java.sql.Date G_compdate = null; // Compensation Date
	/** Compensation Initial Rate */
	BigDecimal G_compinitrate = null; // Compensation Initial Rate

	/**
	 * Builds the unit with no global bean; setGlobalBean receives null.
	 */
	public SBTP017S2() {
		this(null);
	}

	/**
	 * Registers the unit under the name "SBTP017S2" and binds the given global bean.
	 */
	public SBTP017S2(GlobalBean global) {
		super("SBTP017S2");
		setGlobalBean(global);

	}

	/**
	 * Looks up the staged A/R-A/P row of an account and market; find_arap uses at most the first
	 * row as the one to add into.
	 */
	private ResultSet C_SelARAP(Connection conn, String _account,
			String _xchgmkt) throws Exception {
		String tabname = getTableName(conn, "tmp_cbtmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append(" from " + tabname);
		knsql.append(" where s_account = ?account ");
		knsql.append(" and s_xchgmkt = ?xchgmkt ");

		knsql.setParameter("account", _account);
		knsql.setParameter("xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * Reads every staged row so find_arap can carry the totals into TTMG.
	 */
	private ResultSet C_SelTmp2Upd(Connection conn) throws Exception {
		String tabname = getTableName(conn, "tmp_cbtmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from " + tabname);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Effective dates on or before the post date, newest first, so the first row holds the rate in
	 * force.
	 */
	private ResultSet C_SelTVR(Connection conn, java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_effdate, s_vatrate from tvr ");
		knsql.append("where s_effdate <= ?effdate ");
		knsql.append("order by s_effdate desc");
		knsql.setParameter("effdate", _pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * The insert is positional, so the values must follow the column order declared in
	 * Ex_Tmp_cbtmg: keys, then ar_trade, ap_trade, ar_redeem, ar_int, ar_overdue, ar_cashmarginbuy
	 * and ar_other.
	 */
	private void Ex_InsertTmp_cbtmg(Connection conn, String _custacct,
			String _custcode, String _account, String _xchgmkt,
			java.math.BigDecimal _ar_trade, java.math.BigDecimal _ap_trade,
			java.math.BigDecimal _ar_redeem, java.math.BigDecimal _ar_int,
			java.math.BigDecimal _ar_overdue,
			java.math.BigDecimal _ar_cashmarginbuy,
			java.math.BigDecimal _ar_other) throws Exception {
		String tabname = getTableName(conn, "tmp_cbtmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into " + tabname + " values(?custacct,?custcode,");
		knsql
				.append("?account,?xchgmkt,?ar_trade,?ap_trade,?ar_redeem,");

		knsql
				.append("?ar_int,?ar_overdue,?ar_cashmarginbuy,?ar_other) ");

		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("account", _account);
		knsql.setParameter("xchgmkt", _xchgmkt);
		knsql.setParameter("ar_trade", _ar_trade);
		knsql.setParameter("ar_redeem", _ar_redeem);
		knsql.setParameter("ar_int", _ar_int);
		knsql.setParameter("ar_overdue", _ar_overdue);
		knsql.setParameter("ar_cashmarginbuy", _ar_cashmarginbuy);
		knsql.setParameter("ar_other", _ar_other);
		knsql.setParameter("ap_trade", _ap_trade);

		knsql.executeUpdate(conn);
	}

	/**
	 * Creates mcbl_temp with the column layout of hmcbl, to be filled by Ex_mcbl_temp.
	 */
	private void Create_mcbl_temp_table(Connection conn, java.sql.Date _pdate)
			throws Exception {
		TemporaryTable t = createTemporaryTable("mcbl_temp");
		t.read(conn, "hmcbl");
		t.create(conn);
	}

	/**
	 * Copies the hmcbl rows of customer account '6' dated _pdate into mcbl_temp and returns the
	 * row count; the optimization falls back to another date when the count is zero.
	 */
	private int Ex_mcbl_temp(Connection conn, java.sql.Date _pdate)
			throws Exception {
		String tabname = getTableName(conn, "mcbl_temp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("insert into " + tabname + " ");
		knsql.append("select *  ");
		knsql.append("from hmcbl where s_postdate = ?_pdate ");
		knsql.append("and s_custacct = '6' ");
		knsql.setParameter("_pdate", _pdate);

		return knsql.executeUpdate(conn);
	}

	/**
	 * Staging table for A/R and A/P totals per customer, account and market, with two-decimal
	 * amounts; positional inserts follow this column order.
	 */
	public void Ex_Tmp_cbtmg(Connection conn) throws Exception {
		TemporaryTable t = createTemporaryTable("tmp_cbtmg");
		t.addSchema("s_custacct", Types.VARCHAR, 1);
		t.addSchema("s_custcode", Types.VARCHAR, 8);
		t.addSchema("s_account", Types.VARCHAR, 15);
		t.addSchema("s_xchgmkt", Types.VARCHAR, 1);
		t.addSchema("s_ar_trade", Types.DECIMAL, 20, 2);
		t.addSchema("s_ap_trade", Types.DECIMAL, 20, 2);
		t.addSchema("s_ar_redeem", Types.DECIMAL, 20, 2);
		t.addSchema("s_ar_int", Types.DECIMAL, 20, 2);
		t.addSchema("s_ar_overdue", Types.DECIMAL, 20, 2);
		t.addSchema("s_ar_cashmarginbuy", Types.DECIMAL, 20, 2);
		t.addSchema("s_ar_other", Types.DECIMAL, 20, 2);

		t.create(conn);
	}	

	/**
	 * Overwrites all seven amounts of one staged row; callers pass the values read from that row
	 * with the new amount added, so each call acts as an accumulation.
	 */
	private void Ex_UpdateTmp_cbtmg(Connection conn, String _custacct,
			String _custcode, String _account, String _xchgmkt,
			java.math.BigDecimal _ar_trade, java.math.BigDecimal _ap_trade,
			java.math.BigDecimal _ar_redeem, java.math.BigDecimal _ar_int,
			java.math.BigDecimal _ar_overdue,
			java.math.BigDecimal _ar_cashmarginbuy,
			java.math.BigDecimal _ar_other) throws Exception {
		String tabname = getTableName(conn, "tmp_cbtmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + tabname + " ");
		knsql.append(" set s_ar_trade = ?ar_trade ");
		knsql.append(" ,s_ap_trade = ?ap_trade ");
		knsql.append(" ,s_ar_redeem = ?ar_redeem ");
		knsql.append(" ,s_ar_int = ?ar_int ");
		knsql.append(" ,s_ar_overdue = ?ar_overdue ");
		knsql.append(" ,s_ar_cashmarginbuy = ?ar_cashmarginbuy ");
		knsql.append(" ,s_ar_other = ?ar_other ");
		knsql.append(" where s_custacct= ?custacct  ");
		knsql.append(" and s_custcode = ?custcode");
		knsql.append(" and s_account = ?account ");
		knsql.append(" and s_xchgmkt = ?xchgmkt");

		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("account", _account);
		knsql.setParameter("xchgmkt", _xchgmkt);
		knsql.setParameter("ap_trade", _ap_trade);
		knsql.setParameter("ar_trade", _ar_trade);
		knsql.setParameter("ar_redeem", _ar_redeem);
		knsql.setParameter("ar_int", _ar_int);
		knsql.setParameter("ar_overdue", _ar_overdue);
		knsql.setParameter("ar_cashmarginbuy", _ar_cashmarginbuy);
		knsql.setParameter("ar_other", _ar_other);

		knsql.executeUpdate(conn);
	}

	/**
	 * Rebuilds month-end brought-forward balances. It starts from the hmcbl row of the date before
	 * _pdate, then replays, in sequence order, the journal rows due on or after _pdate through
	 * sbtp016_2 until a stop condition is met.
	 */
	private HashMap find_BF_Monthly(Connection conn, java.sql.Date _pdate,
			java.sql.Date _lastdate, String _custacct, String _custcode,
			String _xchgmkt) throws Exception {
		JCBLContent Lr_JCBL = new JCBLContent();
		Lr_JCBL.init(getGlobal());
		MCBLContent Lr_MCBL = new MCBLContent();
		Lr_MCBL.init(getGlobal());
		String tseqno = null;
		// Date that butil.getBankDate returns for one step back from _pdate; its hmcbl row is the
		// starting balance.
		Date postdate = butil.getBankDate(_pdate, -1);
		// Upper bound on the sequence number: the last date as formatted by bformat followed by
		// eight nines, compared through fsutil.gt.
		tseqno = bformat.formatDate(_lastdate, "YYYYMMDD") + "99999999";
		{
			java.sql.Date sql_postdate = new java.sql.Date(postdate.getTime());
			ResultSet rs_mcbl_bf = C_SelHMCBL_BF(conn, sql_postdate, _custacct,
					_custcode, _xchgmkt);
			// With no starting row, Lr_MCBL keeps the values init gave it.
			if (rs_mcbl_bf.next()) {
				Lr_MCBL.fetchResult(rs_mcbl_bf);
			}
			ResultSet rs_jcbl = C_SelJCBL(conn, _custacct, _custcode, _xchgmkt,
					_pdate);
			while (rs_jcbl.next()) {
				Lr_JCBL.fetchResult(rs_jcbl);
				// The first IN or IP row ends the replay, and no later row is applied.
				if (Lr_JCBL.getCbreftype().equals("IN")
						|| Lr_JCBL.getCbreftype().equals("IP")) {
					break;
				}
				// Rows arrive sorted by sequence number, so the first one above the bound ends the
				// replay.
				if (fsutil.gt(Lr_JCBL.getSeqno(), tseqno)) {
					break;
				}
				// The helper returns both updated records in a map; the loop keeps them so each
				// replay builds on the previous state.
				HashMap hash_cb = sbtp016_2.sbtp016_2_post_cash_margin_balance(
						conn, Lr_JCBL, Lr_MCBL, Lr_JCBL.getHavestock());
				Lr_JCBL = (JCBLContent) hash_cb.get("Lr_JCBL");
				Lr_MCBL = (MCBLContent) hash_cb.get("Lr_MCBL");
			}
			rs_mcbl_bf.close();
			rs_jcbl.close();
		}
		// Returns the four balances of the last replayed state under the keys post_find_cash
		// reads.
		HashMap _hash = new HashMap();
		_hash.put("cashbalance", Lr_MCBL.getCashbalance());
		_hash.put("margbalance", Lr_MCBL.getMargbalance());
		_hash.put("availbalance", Lr_MCBL.getAvailbalance());
		_hash.put("availmargbalance", Lr_MCBL.getAvailmargbalance());
		return _hash;
	}

	/**
	 * Values the purpose-02 BU holdings staged in temp_mcsdbu02 for one customer, net of
	 * commission and VAT, together with the pnused share of that value; withdraw mode 3 of
	 * post_cal_status uses both sums.
	 */
	private HashMap find_mktvalBU02(Connection conn, String _custacct,
			String _custcode, java.sql.Date _pdate, int Gr_MargRateFlag)
			throws Exception {
		BigDecimal _SummktvalBU02 = BigDecimal.ZERO;
		BigDecimal _Sumpnused02 = BigDecimal.ZERO;
		boolean calcoldcomm = false;
		BigDecimal commrate = BigDecimal.ZERO;
		BigDecimal _mktvalBU02 = BigDecimal.ZERO;
		BigDecimal _pnused02 = BigDecimal.ZERO;
		BigDecimal _closeprice = BigDecimal.ZERO;

		
		// With MktPriceFlag "1", commission comes from the fixed LMVCOMMRATE when USENEWCOMM is
		// "1", or else per share from the customer's commission type; any other flag deducts no
		// commission.
		if (PS.MktPriceFlag.equals("1")) {
			if (M_UseNewCOMM.equals("1")) {
				commrate = new BigDecimal(M_LMVCOMMRate);
			} else {
				calcoldcomm = true;
			}
		} else {
			commrate = BigDecimal.ZERO; //closing price排除手續費
		}

		String _sharecode = null;
		BigDecimal _suminunit = BigDecimal.ZERO;
		BigDecimal _margrate = BigDecimal.ZERO;
		BigDecimal mktval = BigDecimal.ZERO;

		ResultSet rs_bu02 = C_SelBU02(conn, _custacct, _custcode);
		while (rs_bu02.next()) {
			_sharecode = rs_bu02.getString("s_sharecode");
			_suminunit = new BigDecimal(rs_bu02.getString("s_inunit"));
			_mktvalBU02 = BigDecimal.ZERO;
			_pnused02 = BigDecimal.ZERO;

			// Prices each share at the bid price from sbtp017_1 for the post date.
			_closeprice  = sbtp017_1.get_bidprice(conn, _sharecode, _pdate);
			boolean _margflag = slib.findShareCB_Marginable(conn,
					_sharecode, _pdate, "1");
			// A share that is not marginable on the post date gets a 100 percent rate, so its
			// whole value counts as pnused.
			if (_margflag) {
				_margrate = slib.findCBMarginRate(conn, _custacct,
						_custcode, _sharecode, BigDecimal.ZERO, _pdate, "1",
						"" + Gr_MargRateFlag);
			} else {
				_margrate = ONE_HUNDRED;
			}
			
			if (calcoldcomm) {
				String custtype = kn_cust_commissiontype(conn, _custcode,
						_pdate);
				commrate = sbtp300_1.get_commrate(conn, _sharecode, custtype,
						_pdate);
			}
			
			mktval = fsutil.multiply(_suminunit, _closeprice);

			// 扣掉手續費，再扣營業稅
			mktval  = fsutil.minus(mktval, fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED)));
			// The VAT base is the commission on the value after the first deduction, and the VAT
			// part is then taken off that value as well.
			BigDecimal tmp_amt =  fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED));
			tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(G_VatRate, ONE_HUNDRED));
			mktval = fsutil.minus(mktval, tmp_amt);
			_mktvalBU02  = mktval;

			// pnused is value times margin rate: 10,000 at a 60 percent rate gives 6,000, and a
			// non-marginable share gives the full 10,000.
			_pnused02 = fsutil
					.multiply(_mktvalBU02, fsutil.divide(_margrate, ONE_HUNDRED));
			_SummktvalBU02 = fsutil.add(_SummktvalBU02, _mktvalBU02);
			_Sumpnused02 = fsutil.add(_Sumpnused02, _pnused02);
		}
		// Sums over all the customer's shares go out under mktvalbu02 and pnused02; both stay zero
		// when nothing is staged.
		rs_bu02.close();
		HashMap ht = new HashMap();
		ht.put("mktvalbu02", _SummktvalBU02);
		ht.put("pnused02", _Sumpnused02);
		return ht;
	}

	/**
	 * Returns Calendar's day-of-week number, where SUNDAY is 1 and SATURDAY is 7, in the default
	 * time zone.
	 */
	private int getWeekDay(java.sql.Date _date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(_date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Custody fee of a customer from tsbo_temp, which holds one row per customer; zero when the
	 * customer has none.
	 */
	private BigDecimal post_sumcustody(Connection conn, String _custcode) throws Exception {
		BigDecimal totalcustodee = BigDecimal.ZERO;
		ResultSet rs = C_SelTSBO(conn, _custcode);
		if (rs.next()) {
			totalcustodee = rs.getBigDecimal("s_custodyfee");
		}
		rs.close();
		
		return totalcustodee;
	}
	
	/**
	 * Transferring fee of a customer from tsa_temp, one row per customer; zero when the customer
	 * has none.
	 */
	private BigDecimal post_sumtransferfee(Connection conn, String _custcode) throws Exception {
		BigDecimal totaltransfer = BigDecimal.ZERO;
		ResultSet rs = C_SelTSA(conn, _custcode);
		if (rs.next()) {
			totaltransfer = rs.getBigDecimal("s_transferringfee");
		}
		rs.close();
		
		return totaltransfer;
	}
    
	// Loads the TCC2 settings, falling back to defaults when a setting is not defined
	private void prepareTCC2( Connection conn ) throws Exception {
        // Every lookup is dated PS.KNDATE, so initial must assign PS first. CALMKTRIGHT09 "0"
        // makes the optimization turn every unposted right into purpose 09.
        G_CALMKTRIGHT09 = dblib.getTCC2String( conn ,"CALMKTRIGHT09","CB",PS.KNDATE);
        if ( G_CALMKTRIGHT09 == null )
           G_CALMKTRIGHT09 = "0";
        // CASHWITHDRAW picks the withdraw formula in post_cal_status (0 to 3) and is parsed there
        // with Integer.parseInt; "3" also makes the optimization build the BU02 tables.
        G_CashWithDraw = dblib.getTCC2String( conn,"CASHWITHDRAW","CB",PS.KNDATE);
        if ( G_CashWithDraw == null )
        	G_CashWithDraw = "0";
        G_PP21CALCEE   = dblib.getTCC2String(conn, "PP21CALCEE", "CB", PS.KNDATE);
        if ( G_PP21CALCEE == null )
           G_PP21CALCEE = "0";
        G_APCALCEE = dblib.getTCC2String(conn, "APCALCEE", "CB", PS.KNDATE);
        if ( G_APCALCEE == null )
           G_APCALCEE = "0";
        //0 Not Segregrate, 1 Segregrate (Default:1)
        String colval = dblib.getTCC2String( conn, "SEGREGRATE","CB",PS.KNDATE);
        // Numeric settings go through Integer.parseInt, so non-numeric text throws
        // NumberFormatException; a missing or empty value takes the default.
        if (colval != null && !colval.equals(""))
            G_Segregrate = Integer.parseInt(colval);
        else
            G_Segregrate = 1 ;
		colval = dblib.getTCC2String( conn,  "USEBALANCE","SEGREGATE",PS.KNDATE);
        if (colval != null && !colval.equals(""))
        	              G_SEGREGATE = Integer.parseInt(colval);
          else
        	              G_SEGREGATE = 2;
        // MONTHINTLASTDATE 1 makes a month-end run take mcbl rows from the calendar last date when
        // any exist.
        colval = dblib.getTCC2String( conn,"MONTHINTLASTDATE","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_MonthIntLastDate = Integer.parseInt(colval);
        else
            G_MonthIntLastDate = 1 ;
        colval = dblib.getTCC2String( conn,"SEGMONTHINT","SEGREGATE",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_SegregMonthInt = Integer.parseInt(colval);
        else
            G_SegregMonthInt = 1 ;
        colval = dblib.getTCC2String( conn,"EEINCMONTHINT","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_EEIncMonthInt = Integer.parseInt(colval);
        else
            G_EEIncMonthInt = 1 ;
        // WITHDRAWBC 1 follows BC transfers back to BU purchases when the withdraw tables are
        // built.
        colval = dblib.getTCC2String( conn,"WITHDRAWBC","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_WITHDRAWBC = Integer.parseInt(colval);
        else
            G_WITHDRAWBC = 0 ;
        //Call and Force Margin on fixed basis
		colval = dblib.getTCC2String( conn, "FIXMARGIN","CB" ,PS.KNDATE );
        if ( colval != null && !colval.equals("") )
        	G_FIX_Margin =  Integer.parseInt( colval );
        else
        	G_FIX_Margin = 0;
        //Calculate CallForce line by share
        G_CALLFORCEBYSHARE = dblib.getTCC2String( conn, "CALLFORCEBYSHARE","CB" ,PS.KNDATE );        
        // Any value other than "1", including null and empty, becomes "0", so later code compares
        // only against these two.
        if (G_CALLFORCEBYSHARE == null || G_CALLFORCEBYSHARE.equals(""))
        	G_CALLFORCEBYSHARE = "0";
        else if (!fsutil.eq(G_CALLFORCEBYSHARE,"1")) {
        	G_CALLFORCEBYSHARE = "0";
        }
        // Read from group CALLINEAVAIL; "1" lets find_arap count overdue-interest dues as other
        // A/R.
        G_CalOverdueInt = dblib.getTCC2String( conn, "CALOVERDUEINT","CALLINEAVAIL" ,PS.KNDATE );
        if ( G_CalOverdueInt == null || G_CalOverdueInt.equals("") )
        	G_CalOverdueInt = "1"; //default is 1
        //Exclude tt from AP
        G_APEXCLUDETT = dblib.getTCC2String( conn, "APEXCLUDETT","TRADE" ,PS.KNDATE );
        // An empty value is stored as null as well; find_arap checks AP transaction types against
        // this set through butil.isInset.
        if ( G_APEXCLUDETT == null || G_APEXCLUDETT.equals("") )
        	G_APEXCLUDETT = null; 
        //MarginRatioExcAP=0 --> Exchange rate based on day rate
        //MarginRatioExcAP=1 --> Exchange rate based on average rate
        //NOTE:IF NOT EXISTS,DAILY RATE IS USED
        colval = dblib.getTCC2String( conn, "MARGINRATIOEXCAP","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_MARGINRATIOEXCAP = Integer.parseInt(colval);
        else
        	G_MARGINRATIOEXCAP = 0 ;
        //0 --> not include(Default)
        colval = dblib.getTCC2String( conn, "INCLUCUSTOFEE","CASH",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_INCLUCUSTOFEE = Integer.parseInt(colval);
        else
        	G_INCLUCUSTOFEE = 0 ;
        //0 --> not include(Default)
        colval = dblib.getTCC2String( conn, "INCLUTFFEE","CASH",PS.KNDATE);
        if (colval != null && !colval.equals(""))
        	G_INCLUTFFEE = Integer.parseInt(colval);
        else
        	G_INCLUTFFEE = 0 ;
        //Used only when non-zero and at most 30, otherwise 0
        colval = dblib.getTCC2String( conn, "CUSTOFEEDNDATE","CASH",PS.KNDATE);
        // Because of short-circuit order, the parse runs only on non-empty text other than "0". A
        // value such as "-5" passes the test and is kept, but the optimization acts on it only
        // when it is above zero.
        if (colval != null && !colval.equals("") && !fsutil.eq(colval,"0") && Integer.parseInt(colval)<=30)
        	G_CUSTOFEEDNDATE = Integer.parseInt(colval);
        else
        	G_CUSTOFEEDNDATE  = 0 ;
        // CALINTMETHOD 3 selects the buy-amount variant of the loan interest tables and of
        // post_cal_IN.
        colval = dblib.getTCC2String( conn, "CALINTMETHOD","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
    	   G_LOANINTDIFFBUAMT = Integer.parseInt(colval);
        else
    	   G_LOANINTDIFFBUAMT = 0 ;
        //Get VAT Rate from Table Maintenance
        ResultSet rs_tvr = C_SelTVR( conn, getPostdate() );
        if ( rs_tvr.next() )
		   G_VatRate = new BigDecimal(rs_tvr.getString("s_vatrate"));
        rs_tvr.close();
        G_DTMGExist = dblib.isTableExists( conn,"dtmg" );
        G_lastdateofmonth = butil.getLastDateOfMonth(getPostdate());
        G_lastdateofmonth = butil.getBankDate(G_lastdateofmonth,0);
        M_UseNewCOMM = dblib.getTCC2String( conn, "USENEWCOMM","TRADE",PS.KNDATE);
        if ( M_UseNewCOMM == null || M_UseNewCOMM.equals("") )
	 	    M_UseNewCOMM = "0";
        M_LMVCOMMRate = dblib.getTCC2String( conn, "LMVCOMMRATE","CB",PS.KNDATE);
        if ( M_LMVCOMMRate == null || M_LMVCOMMRate.equals("") )
	 	    M_LMVCOMMRate = "0";
	}

    /**
     * Follows a BC receipt back through mcsd. It finds the row whose out-reference equals the
     * current in-reference and moves to that row's in-reference. A BU there sends the original
     * row's units (Lr_MCSDo) to temptab1, a BC repeats the step, and any other type or a missing
     * row ends the walk. Lr_MCSD changes in place while Lr_MCSDo stays fixed.
     */
    private void sbtp017_2_find_BC02(Connection conn,MCSDContent Lr_MCSD, MCSDContent Lr_MCSDo) throws Exception{
        ResultSet rs_bc02 = this.C_SelBC02(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno());
        if (rs_bc02.next()) {
	 		Lr_MCSD.setIntype(rs_bc02.getString("s_intype"));
	 		Lr_MCSD.setIndate(rs_bc02.getDate  ("s_indate"));
	 		Lr_MCSD.setInno(rs_bc02.getString("s_inno"));
	 		// The type is compared ignoring case.
	 		if (Lr_MCSD.getIntype().equalsIgnoreCase("BU")){
	 		    this.Ex_InsTMPTAB1(conn,Lr_MCSDo.getCustacct(),
	 		    		Lr_MCSDo.getCustcode(),
	 		    		Lr_MCSDo.getSharecode(),
	 		    		Lr_MCSDo.getInunit());
	 		} else if (Lr_MCSD.getIntype().equalsIgnoreCase("BC")) {
	 			sbtp017_2_find_BC02(conn,Lr_MCSD,Lr_MCSDo);
	 		}
	    }//end if (rs_bc02.next())
        rs_bc02.close();
	}
	
	/**
	 * Adds one long position's call and force amounts to the account's row in tmp_callforce.
	 * callrate is picked by Gr_MargCallPN (0, 1, 8, 9) and forcerate by Gr_MargForceSell (0 to 3,
	 * 8, 9); any other code leaves the rate at zero. Short amounts are written as zero.
	 */
	private void sbtp017_2_find_CallForce(Connection conn, String _account, String _purpose,
                                          BigDecimal _unit, BigDecimal _closeprice, BigDecimal _margrate,
                                          TMLContent Lr_TML ,int Gr_MargCallPN ,int Gr_MargForceSell)
                                                  throws Exception {
		//Gr_MargCallPN selects the margin ratio the call level refers to
		BigDecimal callrate  = BigDecimal.ZERO;
        BigDecimal forcerate = BigDecimal.ZERO;
        boolean foundflag = true;
        if (Gr_MargCallPN == 0){
        	callrate = new BigDecimal( Lr_TML.getCompinitialrate() );
        } else if (Gr_MargCallPN == 1) {
        	callrate = new BigDecimal( Lr_TML.getStdinitialrate() );
        } else if (Gr_MargCallPN == 8) {
        	callrate = new BigDecimal( Lr_TML.getCompcallrate() );
        } else if (Gr_MargCallPN == 9) {
        	callrate = new BigDecimal( Lr_TML.getStdcallrate() );
        }
        // section of margin force sell
        if (Gr_MargForceSell == 0){
            forcerate = new BigDecimal(Lr_TML.getCompcallrate()); //All positions use Compulsory call margin ratio
        } else if (Gr_MargForceSell == 1) {
        	forcerate = new BigDecimal(Lr_TML.getStdcallrate());  //All positions use Standard call margin ratio
        } else if (Gr_MargForceSell == 2) {
        	forcerate = new BigDecimal(Lr_TML.getCompinitialrate());  //All positions use Compulsory initial margin ratio
        } else if (Gr_MargForceSell == 3) {
        	forcerate = new BigDecimal(Lr_TML.getStdinitialrate()); //All positions use Standard initial margin ratio
        } else if (Gr_MargForceSell == 8) {
        	forcerate = new BigDecimal(Lr_TML.getCompforcesellrate()); //Use Compulsory Force Sell
        } else if (Gr_MargForceSell == 9) {
        	forcerate = new BigDecimal(Lr_TML.getStdforcesellrate()); //Use Standard Force Sell
        }
        // Whether the account already has a row decides at the end between adding to it and
        // inserting one.
        ResultSet rs = C_SelCallForce(conn, _account);
        BigDecimal CallLMV = BigDecimal.ZERO;
        BigDecimal CallSMV = BigDecimal.ZERO;
        BigDecimal ForceLMV = BigDecimal.ZERO;
        BigDecimal ForceSMV = BigDecimal.ZERO;
        if (rs.next()) {
           CallLMV  = rs.getBigDecimal("s_calllmv");
           CallSMV  = rs.getBigDecimal("s_callsmv");
           ForceLMV = rs.getBigDecimal("s_forcelmv");
           ForceSMV = rs.getBigDecimal("s_forcesmv");
        } else
          foundflag = false;
        rs.close();
        BigDecimal hundred = ONE_HUNDRED;
        BigDecimal one     = new BigDecimal(1);
        // With G_FIX_Margin 0 the factor is 1 - margrate/100, so margrate 50 gives 0.5. Call = (1
        // - (1 - callrate/100) x factor) x units x price; callrate 30 with 1,000 units at 10 gives
        // (1 - 0.7 x 0.5) x 10,000 = 6,500.
        CallLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        CallLMV = one.subtract(one.subtract(callrate.divide(hundred)).multiply(CallLMV));
        CallLMV = CallLMV.multiply(_unit.multiply(_closeprice));
        // Force works out to forcerate/100 x factor x units x price: forcerate 20 with factor 0.5
        // gives 0.9 after the next line and 0.1 x 10,000 = 1,000 after the one after.
        ForceLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));        
        ForceLMV = one.subtract(forcerate.divide(hundred).multiply(ForceLMV));
        ForceLMV = one.subtract(ForceLMV).multiply(_unit.multiply(_closeprice));

        CallSMV  = BigDecimal.ZERO;
        ForceSMV = BigDecimal.ZERO;
        // Ex_UpdCallForce adds to the stored totals, so the account's row sums all its positions.
        if (foundflag)
            Ex_UpdCallForce(conn, CallLMV, CallSMV, ForceLMV, ForceSMV, _account);
        else
            Ex_InsCallForce(conn, _account, CallLMV, CallSMV, ForceLMV, ForceSMV);
    } 

    /**
     * Verify valid Big Decimal. If "null" then assign to zero
     * @param BigDecimal _amount -- input amount to verify as valid
     * @return BigDecimal _amount -- the valid result
     */
    private BigDecimal sbtp017_2_resetNullToZero( BigDecimal _amount ) {
        if ( _amount == null )
            _amount = BigDecimal.ZERO;
        return _amount;
    }
    
    /**
     * select the MCSD in-reference whose out-reference matches the given type, date and number
     */
    public ResultSet C_SelBC02(Connection conn,String _reftype, java.sql.Date _refdate,String _refno) throws Exception {
    	// Returns the mcsd row whose out-reference (type, date, number) equals the given
    	// reference, which gives the in-reference one step back in a transfer chain.
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_intype,s_indate,s_inno ");
    	knsql.append("  from mcsd ");
    	knsql.append(" where s_outtype = ?reftype ");
    	knsql.append("   and s_outdate = ?refdate ");
    	knsql.append("   and s_outno   = ?refno ");
    	knsql.setParameter("reftype", _reftype);
    	knsql.setParameter("refdate", _refdate);
    	knsql.setParameter("refno", _refno);
    	return knsql.executeQuery(conn);
	}
    
    /**
    * select 'BU02' data from temp_mcsdbu02
    */
    public ResultSet C_SelBU02(Connection conn,String _custacct, String _custcode) throws Exception {
    	// temp_mcsdbu02 exists only after Create_temp_bu02idx1, which the optimization runs when
    	// CASHWITHDRAW is "3".
    	String tabname = getTableName(conn ,"temp_mcsdbu02");
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_sharecode,s_inunit ");
    	knsql.append("  from " + tabname +" "  );
    	knsql.append(" where s_custacct = ?custacct ");
    	knsql.append("   and s_custcode = ?custcode ");
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	return knsql.executeQuery(conn);
	}

    /**
     * tmp_callforce holds one row per account, filled by sbtp017_2_find_CallForce; post_cal_status
     * reads it when CALLFORCEBYSHARE is "1".
     */
    public ResultSet C_SelCallForce (Connection conn, String _account) throws Exception {
       String tabname = getTableName(conn,"tmp_callforce");
       KnSQL knsql = new KnSQL(this);
	   knsql.append("select s_calllmv,s_callsmv,s_forcelmv,s_forcesmv ");
	   knsql.append("  from " + tabname + " ");
	   knsql.append(" where s_account = ?account ");
	   knsql.setParameter("account", _account);
	   return knsql.executeQuery(conn);
	}
   
    /**
     * Select received collateral detail which are to be booked to PL on coldate
     * @param Connection conn -- connection to database
     * @param java.sql.Date _coldate  -- booked date for collateral collected
     * @param String _fromaccount   -- from this account
     * @param String _toaccount   -- to this account 
     * @return ResultSet -- the data
    */
    public ResultSet C_SelHCO( Connection conn,java.sql.Date _coldate,String _fromaccount,String _toaccount) throws Exception {
    	// Three parts are joined with union all: hco collateral booked on the date, XD
    	// compensation from jxd_temp and mxd, and XR odd-lot compensation from jxr_temp and mxrd.
    	// The last two carry coltype '2' and keep only rows with purpose 00 or 99, no cd reference
    	// and a positive amount. A single account is matched by equality and a range by between.
    	String jxd_tabname = getTableName(conn,"jxd_temp");
        String jxr_tabname = getTableName(conn,"jxr_temp");
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_coltype,s_custacct,s_custcode,s_xchgmkt,s_amt,s_account ");
        knsql.append("from hco");
        knsql.append(" where s_coldate = ?coldate ");
        knsql.append(" and s_custacct = '6' ");
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and s_account = ?fromaccount ");
        else
        	knsql.append(" and s_account between ?fromaccount and ?toaccount ");
        knsql.append(" union all ");
        
        knsql.append(" select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,s_compamt amt,b.s_account");
        knsql.append(" from " + jxd_tabname + " a, mxd b"            );
        knsql.append(" where a.s_sharecode = b.s_sharecode"          );
        knsql.append(" and a.s_xdate = b.s_xdate"                    );
        knsql.append(" and b.s_custacct = '6'"                       );
        knsql.append(" and b.s_purpose in ('00', '99')"              );
        knsql.append(" and b.s_cdrefdate is null"                    );
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and b.s_account = ?fromaccount ");
        else
        	knsql.append(" and b.s_account between ?fromaccount and ?toaccount ");
        knsql.append(" and b.s_compamt > 0");
        knsql.append(" union all");
        knsql.append(" select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,b.s_oddcompamt amt,b.s_account");
        knsql.append(" from " + jxr_tabname + " a, mxrd  b"          );
        knsql.append(" where a.s_sharecode = b.s_sharecode"          );
        knsql.append(" and a.s_xdate = b.s_xdate"                    );
        knsql.append(" and b.s_purpose in ('00', '99')"              );
        knsql.append(" and b.s_seqno = a.s_seqno"                    );
        knsql.append(" and b.s_custacct = '6' "                      );
        knsql.append(" and b.s_oddcdreftype is null "                );
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and b.s_account = ?fromaccount ");
        else
         knsql.append(" and b.s_account between ?fromaccount and ?toaccount ");
        knsql.append(" and b.s_oddcompamt > 0 ");
        // Both account parameters are set even when only fromaccount appears in the text.
        knsql.setParameter("coldate", _coldate);
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);
        return knsql.executeQuery(conn);
	}

    /**
     * Full hmcbl row for one customer and market on one date; find_BF_Monthly takes its first row
     * as the starting balance.
     */
    public ResultSet C_SelHMCBL_BF( Connection conn,java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select * from hmcbl ");
    	knsql.append("where s_postdate = ?postdate ");
    	knsql.append("and s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt  ");
    	knsql.setParameter("postdate", _postdate);
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	return knsql.executeQuery( conn );
	}

    //Query only s_postdate,s_margbalance items from hmcbl
    public ResultSet C_SelHMCBL_BF2( Connection conn,java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
    	// post_cal_IN calls this with market "1" to seed the month's accrual with the previous
    	// month-end margin balance.
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_postdate,s_margbalance ");
    	knsql.append("from hmcbl ");
    	knsql.append("where s_postdate = ?postdate ");
    	knsql.append("and s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt  ");
    	knsql.setParameter("postdate", _postdate);
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	return knsql.executeQuery( conn );
	}

    /**
     * Journal rows due on or after the date, in sequence order, which find_BF_Monthly relies on to
     * stop at its sequence bound.
     */
    public ResultSet C_SelJCBL(Connection conn,String _custacct, String _custcode, String _xchgmkt, java.sql.Date _duedate) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select * from jcbl ");
    	knsql.append("where s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt ");
    	knsql.append("and s_duedate >= ?duedate ");
    	knsql.append("order by s_seqno ");
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	knsql.setParameter("duedate", _duedate);
    	return knsql.executeQuery( conn );
	}

    /**
     * Sums the remaining amounts of jcdm_temp by customer, account, market, subtype, due date and
     * both transaction types. When either bound is null, every account is read.
     */
    public ResultSet C_SelJCDM( Connection conn,String _faccount, String _taccount) throws Exception {
    	String tabname = getTableName( conn,"jcdm_temp");
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
    	knsql.append("s_duedate,s_transtype1,s_transtype2,sum(s_dueremainamt) s_dueremain,sum(s_chqpassremainamt) s_chqpassremain ");
    	knsql.append("from " + tabname + " ");
    	if (_faccount != null && _taccount != null) {
    		knsql.append("where s_account between ?faccount and ?taccount ");
    		knsql.setParameter("faccount", _faccount);
    		knsql.setParameter("taccount", _taccount);
    	}
    	knsql.append("group by  s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype,s_duedate,s_transtype1,s_transtype2 ");
    	knsql.append("order by 1,2 ");
    	return knsql.executeQuery(conn);
	}


	/**
	 * Remaining interest on loanint rows with no cd reference; the aggregate returns one row, and
	 * its sum is null when nothing matches.
	 */
	public ResultSet C_SelLOANINT(Connection conn, String _account) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select sum(s_intremainamt) sumamt ");
		knsql.append("  from loanint ");
		knsql.append(" where s_account = ?account ");
		knsql.append("   and s_cdreftype is null ");
		knsql.append("   and s_cdrefdate is null ");
		knsql.append("   and s_cdrefno is null ");
		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelMCBL
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelMCBL(Connection conn, String _fromaccount,String _toaccount) throws Exception {
		// Reads the live mcbl table, not the mcbl_temp copy.
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
		knsql.append("s_cashbalance,s_margbalance ");
		knsql.append("from mcbl ");
		knsql.append("where s_custacct = '6' ");
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" and s_account = ?fromaccount ");
		} else {
			knsql.append(" and s_account between ?fromaccount and ?toaccount ");
		}
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelMCBL_Temp
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelMCBL_Temp(Connection conn, String _fromaccount, String _toaccount) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "mcbl_temp");

		// mcbl_temp holds the balance rows the optimization chose for the post date;
		// post_find_cash walks them.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,");
		knsql.append("s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
		knsql.append("from " + tabname + " ");
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" where s_account = ?fromaccount ");
		} else {
			knsql.append(" where s_account between ?fromaccount and ?toaccount ");
		}
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelMCSD(Connection conn, String _fromaccount, String _toaccount) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "mcsd_temp");

		// Grouping by holder, share and purpose nets the positive and negative lines of the
		// history branch into one unit total per purpose.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_purpose,");
		knsql.append("sum(s_unit) sum_unit,sum(s_amtmake) sum_amtmake ");
		knsql.append("from " + tabname + " ");
		if (_fromaccount.equals(_toaccount)){
			knsql.append(" where s_account = ?fromaccount ");
		} else {
			knsql.append(" where s_account between ?fromaccount and ?toaccount ");
		}
		knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_purpose ");
		knsql.append("order by s_custacct,s_custcode,s_sharecode,s_purpose ");
		knsql.setParameter("fromaccount", _fromaccount);
		knsql.setParameter("toaccount", _toaccount);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelMCSD1(Connection conn, java.sql.Date _pdate) throws Exception {
		// Open BC receipts of purpose 02 for account '6' on the date: received on or before it and
		// not matured by it.
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_intype,s_indate,s_inno,s_custacct,s_custcode,s_sharecode,s_inunit ");
		knsql.append("  from mcsd ");
		knsql.append(" where s_intype      = 'BC' ");
		knsql.append("   and s_inrealdate <= ?pdate and (s_matdate is null or s_matdate > ?pdate) ");
		knsql.append("   and s_custacct    = '6' ");
		knsql.append("   and s_inpurpose   = '02' ");
		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTCMST(Connection conn, String _sharecode, java.sql.Date _effdate, java.sql.Date _enddate) throws Exception {
		// Newest effective entry first.
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_candeposit,s_canbuy,s_effdate ");
		knsql.append("from tcmst ");
		knsql.append("where tcmst.s_type = 'MC' ");
		knsql.append("and tcmst.s_sharecode = ?sharecode ");
		knsql.append("and tcmst.s_effdate <= ?effdate ");
		knsql.append("and tcmst.s_enddate >= ?enddate ");
		knsql.append("order by tcmst.s_effdate desc ");
		knsql.setParameter("sharecode", _sharecode);
		knsql.setParameter("effdate", _effdate);
		knsql.setParameter("enddate", _enddate);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTemp_hmcbl(Connection conn, String _account) throws Exception {
		// Feeds the first pass of post_cal_IN.
		String tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from " + tabname + "  ");
		knsql.append(" where s_account = ?account ");

		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTemp_hmcbl1(Connection conn, String _account) throws Exception {
		// Feeds the second pass of post_cal_IN, which accrues interest between consecutive rows.
		String tabname = getTableName(conn, "temp_hmcbl1");
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from " + tabname + "  ");
		knsql.append(" where s_account = ?account ");

		knsql.setParameter("account", _account);

		return knsql.executeQuery(conn);
	}

	/**
	 * Same filter as C_SelTTMG with a different parameter order; find_arap uses this one.
	 */
	public ResultSet C_SelTMG(Connection conn, String _xchgmkt, String _custacct, String _custcode) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from ttmg ");
		knsql.append("where s_xchgmkt = ?xchgmkt ");
		knsql.append("and s_custacct = ?custacct ");
		knsql.append("and s_custcode = ?custcode ");
		knsql.setParameter("xchgmkt", _xchgmkt);
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTML(Connection conn, java.sql.Date _pdate) throws Exception {
		// Only the compensation initial rate for market '1' and account '6', newest effective
		// first.
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_comp_initialrate,s_effdate ");
		knsql.append("  from tml ");
		knsql.append(" where s_xchgmkt  = '1' ");
		knsql.append("   and s_custacct = '6' ");
		knsql.append("   and s_effdate <= ?pdate ");
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(conn);
	}

	/**
	 * tsa_temp is grouped by customer within account '6', so at most one row matches.
	 */
	public ResultSet C_SelTSA(Connection conn, String _custcode) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tsa_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_transferringfee ");
		knsql.append("  from " + tabname + " ");
		knsql.append(" where s_custcode = ?custcode ");
		knsql.append(" order by s_custcode ");
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	/**
	 * tsbo_temp is grouped the same way, so at most one row matches.
	 */
	public ResultSet C_SelTSBO(Connection conn, String _custcode) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tsbo_temp");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_custodyfee ");
		knsql.append("  from " + tabname + " ");
		knsql.append(" where s_custcode = ?custcode ");
		knsql.append(" order by s_custcode ");
		knsql.setParameter("custcode", _custcode);

		return knsql.executeQuery(conn);
	}

	public ResultSet C_SelTTMG(Connection conn, String _custacct, String _custcode, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("select * from ttmg ");
		knsql.append("where s_custacct = ?custacct ");
		knsql.append("and s_custcode = ?custcode ");
		knsql.append("and s_xchgmkt = ?xchgmkt ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * C_SelTTMG2
	 * @param conn Connection
	 * @return ResultSet
	 * @throws Exception
	 */
	public ResultSet C_SelTTMG2(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "tcastemp");

		// Restricts ttmg to accounts listed in tcastemp, the active accounts copied from the
		// reference connection.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.* from ttmg a, " + tabname + " b ");
		knsql.append("where a.s_account = b.s_account ");
		return knsql.executeQuery(conn);
	}


	//define temporary table jxd_temp.
	public void Create_jxd_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("jxd_temp");

		// table schema of temporary table
		t.addSchema("s_xchgmkt"   , Types.VARCHAR,1);
		// Lists market, share and XD date of XD entries not yet post-confirmed; C_SelHCO joins it
		// to mxd.
		t.addSchema("s_sharecode" , Types.VARCHAR,30);
		t.addSchema("s_xdate"     , Types.DATE);

		// check if sqlserver and set collate
		boolean mssql = KN0001.isSQLSERVER(conn);
		if (mssql) t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

		//create temporary table
		t.create(conn);
	}

	//create temporary table jxd_temp.
	public void Create_jxd_temp(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "jxd_temp");
		// Fills jxd_temp with each share's market, found in tmst through tst, for jxd rows with no
		// post-confirm date; distinct drops repeats.
		KnSQL knsql = new KnSQL(this);

	    knsql.append("insert into " + tabname + " ");
	    knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,s_xdate ");
	    knsql.append("from jxd a, tmst b, tst c ");
	    knsql.append("where a.s_postcnfdate is null ");
	    knsql.append("and a.s_sharecode = c.s_sharecode  ");
	    knsql.append("and b.s_shareid = c.s_shareid ");

	    knsql.executeUpdate(conn);
	}

	//define temporary table jxr_temp.
	public void Create_jxr_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("jxr_temp");

		// table schema of temporary table
		t.addSchema("s_xchgmkt"    , Types.VARCHAR, 1);
		// The XR sequence number is kept so C_SelHCO can match it against mxrd.
		t.addSchema("s_sharecode"  , Types.VARCHAR, 30);
		t.addSchema("s_xdate"      , Types.DATE);
		t.addSchema("s_seqno"      , Types.INTEGER);

		// check if sqlserver and set collate
		boolean mssql = KN0001.isSQLSERVER(conn);
		if (mssql) t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

		//create temporary table
		t.create(conn);
	}

	//create temporary table jxr_temp.
	public void Create_jxr_temp(Connection conn) throws Exception {
		// table name of temporary table
		String tabname = getTableName(conn, "jxr_temp");
		// Keeps XR rows with round-up flag '2', no odd reference, and positive odd units and odd
		// pay rate.
		KnSQL knsql = new KnSQL(this);

		knsql.append("insert into " + tabname + " ");
		knsql.append("select distinct b.s_xchgmkt, a.s_sharecode ,a.s_xdate, a.s_seqno ");
		knsql.append(" from jxrd a, tmst b, tst c  ");
		knsql.append("where a.s_roundupflag = '2' ");
		knsql.append("and a.s_oddreftype is null ");
		knsql.append("and a.s_oddunit > 0 ");
		knsql.append("and a.s_oddpayrate > 0 ");
		knsql.append("and a.s_sharecode = c.s_sharecode ");
		knsql.append("and b.s_shareid = c.s_shareid ");

		knsql.executeUpdate(conn);
	}

	/**
	 * definition temporary table mcsd_temp.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_mcsd_temp_table(Connection conn) throws Exception {
		// table name of temporary table
		TemporaryTable t = createTemporaryTable("mcsd_temp");

		// table schema of temporary table
		t.read(conn, "mcsd", "s_custacct,s_custcode,s_account,s_sharecode");
		// Takes the four key columns' types from mcsd and adds purpose, unit and amount columns
		// sized for summed values.
		t.addSchema("s_purpose", Types.VARCHAR,3);
		t.addSchema("s_unit"   , Types.DECIMAL,22,4);
		t.addSchema("s_amtmake", Types.DECIMAL,22,4);

		//create temporary table
		String tabname = t.create(conn);

		// Index on the keys that C_SelMCSD groups and sorts by.
		KnSQL knsql = new KnSQL(this);
		knsql.append("create index tmp_idx2");
		knsql.append(" on " + tabname + " (s_custacct,s_custcode,s_sharecode) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * create temporary table mcsd_temp.
	 * @param conn  Connection
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_mcsd_temp(Connection conn, java.sql.Date _pdate) throws Exception {
	    // table name of temporary table
	    String tabname = getTableName(conn, "mcsd_temp");
		// For a date other than PS.KNDATE, holdings are rebuilt from mcsd history: receipts in
		// force on the date add their units and deliveries in force subtract theirs. On PS.KNDATE
		// the current mcsm positions with more positive than negative units are copied as they
		// are.
		KnSQL knsql = new KnSQL(this);
	    knsql.append("insert into " + tabname + " ");
      	if (_pdate.compareTo(PS.KNDATE) != 0){
          knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose s_purpose, ");
          knsql.append("sum(s_inunit) s_unit,sum(s_inamtmake) s_amtmake ");
          knsql.append ("from mcsd ");
          knsql.append("where s_inrealdate <= ?pdate ");
          knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
          knsql.append("and s_custacct = '6' ");
          knsql.append("and s_intype is not null ");
          knsql.append("group by s_custacct,s_custcode,s_account,s_sharecode,s_inpurpose ");
          knsql.append("union all ");
          knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose s_purpose, ");
          // Delivered units are negated so the sum in C_SelMCSD nets them: 1,000 received and 300
          // delivered give 700.
          knsql.append(" (-1)*sum(s_outunit) unit,sum(s_outamt) amtmake ");
          knsql.append(" from mcsd ");
          knsql.append(" where s_outrealdate <= ?pdate ");
          knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
          knsql.append("and s_custacct = '6' ");
          knsql.append("and s_outtype is not null ");
          knsql.append(" group by s_custacct,s_custcode,s_account,s_sharecode,s_outpurpose ");
          knsql.setParameter("pdate", _pdate);
      	}
      	else {
		  knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,  ");
		  knsql.append("s_purpose,(s_positiveunit-s_negativeunit) s_unit, s_fifoamt s_amtmake ");
		  knsql.append("from mcsm  ");
		  knsql.append("where s_positiveunit > s_negativeunit\t");
		  knsql.append("and s_custacct = '6' ");
      	}
	    knsql.executeUpdate(conn);
	}

	public void Create_temp_bu02idx1(Connection conn) throws Exception {
	    // Sums temptab1 units per customer and share into temp_mcsdbu02, which the select itself
	    // creates; temptab1 must already hold any BC-traced rows.
	    boolean informix = KN0001.isINFORMIX(conn);

	    String tabname = getTableName(conn, "temp_mcsdbu02");
	    String tabname1 = getTableName(conn, "temptab1");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
	    if(!informix) knsql.append("into " +tabname+" ");
		knsql.append("from " +tabname1 + " ");
		knsql.append("group by 1,2,3 ");
		if(informix) knsql.append(" into temp " + tabname + " with no log");
		knsql.executeUpdate(conn);

		knsql.clear();
		// Index on the two columns C_SelBU02 filters by.
		knsql.append("create index temp_bu02idx1 on " +tabname+"(s_custacct,s_custcode) ");
		knsql.executeUpdate(conn);
	}

	/**
	 * create temporary table temp_hmcbl.
	 * @param conn  Connection
	 * @param _bdate  Date
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_temp_hmcbl(Connection conn, java.sql.Date _bdate, java.sql.Date _pdate) throws Exception {
		// Builds temp_hmcbl for the buy-amount mode: each account's daily margin balance from
		// _bdate to _pdate, with the buy amounts due that day summed from temp_jcbl.
		int rows;
		boolean informix = KN0001.isINFORMIX(conn);

		// table name of temporary table
		String tabname = getTableName(conn, "temp_hmcbl");
		String jcbl_tabname = getTableName(conn, "temp_jcbl");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.s_account,s_postdate,s_margbalance ,sum (buyamt) buyamt ");
		if(!informix) knsql.append("into " +tabname+" ");
		// The left outer join keeps every hmcbl row even when temp_jcbl has no match for its
		// account, due date and market, so buyamt comes out null for such days.
		knsql.append("from hmcbl a left outer join " + jcbl_tabname + " b ");
		knsql.append("on a.s_account = b.s_account ");
		knsql.append("and a.s_postdate = b.s_duedate ");
		knsql.append("and a.s_xchgmkt  = b.s_xchgmkt ");
		knsql.append("where a.s_custacct = '6' ");
		knsql.append("and a.s_postdate >= ?bdate and a.s_postdate <= ?pdate ");
		// Grouping yields one row per account, date and balance.
		knsql.append("group by 1,2,3 ");
		knsql.append("order by 1,2 ");
		if(informix) knsql.append(" into temp "+ tabname +" with no log");
		knsql.setParameter("pdate", _pdate);
		knsql.setParameter("bdate", _bdate);

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl effected " + rows + " records.");
	}

	/**
	 * definition temporary table temp_hmcbl.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_temp_hmcbl_1_table(Connection conn) throws Exception {
	    // table name of temporary table
	    TemporaryTable t = createTemporaryTable("temp_hmcbl");

		// table schema of temporary table
		t.addSchema("s_account"     , Types.VARCHAR,30);
		// Same columns as the select-into form of Create_temp_hmcbl, so Create_temp_hmcbl1 copies
		// one layout in either mode.
		t.addSchema("s_postdate"    , Types.DATE);
		t.addSchema("s_margbalance" , Types.DECIMAL,20,4);
		t.addSchema("buyamt"        , Types.DECIMAL,20,4);

		//create temporary table
		t.create(conn);
	}

	/**
	 * insert hmcbl data into temporary table temp_hmcbl.
	 * @param conn Connection
	 * @param _bdate  Date
	 * @param _pdate  Date
	 * @exception Exception
	 */
	public void Create_temp_hmcbl_1(Connection conn, java.sql.Date _bdate, java.sql.Date _pdate) throws Exception {
	    int rows;
	    // table name of temporary table
	    String tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);

		// Read hmcbl data
		knsql.append("insert into " + tabname + " ");
		// The buy amount is fixed at zero in this mode.
		knsql.append("select s_account,s_postdate,s_margbalance ,0 buyamt ");
		knsql.append("from hmcbl ");
		knsql.append("where s_custacct = '6' ");
		knsql.append("and s_postdate >= ?bdate ");
		knsql.append("and s_postdate <= ?pdate ");
		knsql.append("order by 1,2 ");

		knsql.setParameter("pdate", _pdate);
		knsql.setParameter("bdate", _bdate);

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl_1 effected " + rows + " records.");
	}

	/**
	 * create empty temporary table temp_hmcbl1 with the layout of temp_hmcbl.
	 * @param conn  Connection
	 * @exception Exception
	 */
	public void Create_temp_hmcbl1(Connection conn) throws Exception {
		// The always-false filter copies temp_hmcbl's columns with no rows; post_cal_IN then fills
		// the table through Ex_INSTMPHMCBL.
		int rows;
		boolean informix = KN0001.isINFORMIX(conn);

		// table name of temporary table
		String tabname = getTableName(conn, "temp_hmcbl1");
		String hmcbl_tabname = getTableName(conn, "temp_hmcbl");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
	    if(!informix) knsql.append("into "+tabname+" ");
		knsql.append("from " + hmcbl_tabname + " ");
		knsql.append("where 1 = 2 ");
		if(informix) knsql.append(" into temp "+ tabname+" with no log");

		rows = knsql.executeUpdate(conn);
		Trace.debug(this, "Create_temp_hmcbl1 effected " + rows + " records.");
	}

	/**
	 * create temporary table temp_jcbl.
	 * @param conn Connection
	 * @exception Exception
	 */
	public void Create_temp_jcbl(Connection conn) throws Exception {
	    // Loan-option form. Accounts with option T1 keep each buy amount on its due date, while T2
	    // accounts get it on the due date and again on the next bank day from the database
	    // function kd_bankdate. union drops identical rows.
	    boolean informix = KN0001.isINFORMIX(conn);

	    // table name of temporary table
	    String tabname = getTableName(conn, "temp_jcbl");
	    String jcbl1_tabname = getTableName(conn, "temp_jcbl1");
		String opt_tabname = getTableName(conn, "tmp_opt");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select a.s_account,s_duedate, buyamt ,s_xchgmkt ");
		if (!informix) knsql.append("into "+tabname+" ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where  a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T1'  ");

		knsql.append("union ");
		// Column names of a union come from the first select, so this duedate alias lands in
		// s_duedate.
		knsql.append("select a.s_account,kd_bankdate(s_duedate,+1) duedate,  buyamt ,s_xchgmkt ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where   a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T2' ");

		knsql.append("union ");
		knsql.append("select a.s_account, s_duedate,  buyamt ,s_xchgmkt ");
		knsql.append("from " + jcbl1_tabname + " a," + opt_tabname + " b ");
		knsql.append("where   a.s_account = b.s_account ");
		knsql.append("and b.s_optiontype = 'T2' ");
		if (informix) {
            knsql.append(" into temp " + tabname + " with no log");
        }

		knsql.executeUpdate(conn);
	}

	/**
	 * Plain form, used when tloanopt does not exist: BU buy amounts of account '6' summed per
	 * account, due date and market.
	 */
	public void Create_temp_jcbl(Connection conn,
								                	java.sql.Date _bdate,
								                	java.sql.Date _pdate) throws Exception
	{
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temp_jcbl");
		
    KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account,s_duedate, sum(s_amt) buyamt ,s_xchgmkt ");
    // Informix creates the temp table with a trailing INTO TEMP, other databases with SELECT ... INTO
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jcbl ");
    knsql.append("where s_cbreftype = 'BU' ");
    knsql.append("and s_duedate >= ?bdate ");
    knsql.append("and s_duedate <= ?pdate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by 1,2,4 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.setParameter("bdate",_bdate);
    knsql.executeUpdate(conn);
  }

	/**
	 * Same query as the plain form, stored as temp_jcbl1 for the option form; the date parameters
	 * come in as (_pdate, _bdate).
	 */
	public void Create_temp_jcbl1(Connection conn,
								                	java.sql.Date _pdate,
								                	java.sql.Date _bdate) throws Exception
	{
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temp_jcbl1");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account,s_duedate, sum(s_amt) buyamt ,s_xchgmkt ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jcbl ");
    knsql.append("where s_cbreftype = 'BU' ");
    knsql.append("and s_duedate >= ?bdate  ");
    knsql.append("and s_duedate <= ?pdate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by 1,2,4 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.setParameter("bdate",_bdate);
    knsql.executeUpdate(conn);
  }

	/**
	 * Count of jcdm_temp groups read by the last find_arap run.
	 */
	int find_arap_records = 0;

	public void Create_temptab1idx1(Connection conn,
                                  java.sql.Date _pdate) throws Exception
  {
    // Purpose-02 BU receipts of account '6' in force on the date, summed per customer and share
    // into temptab1; Ex_InsTMPTAB1 adds BC-traced rows to it afterwards.
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"temptab1");

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,s_sharecode,sum(s_inunit) s_inunit ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from mcsd ");
    knsql.append("where s_intype = 'BU' ");
    knsql.append("and s_inrealdate <= ?pdate ");
    knsql.append("and (s_matdate is null or s_matdate > ?pdate) ");
    knsql.append("and s_custacct = '6' ");
		knsql.append("and s_inpurpose = '02' ");
    knsql.append("group by 1,2,3 ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("create index temptab1idx1 on "+tabname+"(s_custacct,s_custcode) ");
    knsql.executeUpdate(conn);
	}

  public void Create_tmp_callforce(Connection conn) throws Exception
  {
    // Creates an empty tmp_callforce whose four amount columns take their types from ttmg; the
    // always-false filter copies no rows.
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_callforce");
		KnSQL knsql = new KnSQL(this);
    knsql.append("select s_account,s_comp_callmarg s_calllmv,s_comp_callmarg s_callsmv, ");
    knsql.append("s_comp_forcesellbuy s_forcelmv,s_comp_forcesellbuy s_forcesmv ");
    if (!informix)
    	knsql.append("into "+tabname+"  ");
   
    knsql.append("from ttmg ");
    knsql.append("where 1<>1 ");
   
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");

    knsql.executeUpdate(conn);
  }

  public void Create_tmp_opt(Connection conn,java.sql.Date _pdate) throws Exception
  {
    // Loan options in force on the date, feeding the option form of Create_temp_jcbl.
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_opt");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select  s_account,  s_optiontype ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from tloanopt ");
    knsql.append("where s_effdate  <= ?pdate ");
    knsql.append("and s_enddate  >=  ?pdate ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("pdate",_pdate);
    knsql.executeUpdate(conn);
  }

	public void Create_tmp_right(Connection conn) throws Exception
  {
    // Rights not yet posted, at location flag '0', for account '6', summed per holder, share,
    // confirm flag and price: unit1 new units, unit2 confirmed units, unit3 their difference. The
    // optimization turns these into purpose 09 and 99 holdings.
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tmp_right");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select b.s_custacct,b.s_custcode,b.s_account,b.s_sharecode,a.s_confirmflag,a.s_price, ");
    knsql.append("sum(b.s_compunitnew) unit1,sum(b.s_compunitconfirm) unit2, ");
    knsql.append("sum(b.s_compunitnew-b.s_compunitconfirm) unit3 ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from jxrd a,mxrd b ");
    knsql.append("where a.s_sharecode = b.s_sharecode ");
    knsql.append("and a.s_xdate = b.s_xdate ");
    knsql.append("and b.s_purpose in ('00','99') ");
    knsql.append("and a.s_seqno = b.s_seqno ");
    knsql.append("and b.s_custacct = '6' ");
    knsql.append("and b.s_postdate is null ");
    knsql.append("and b.s_locationflag = '0' ");
    knsql.append("group by s_custacct,s_custcode,s_account,b.s_sharecode,a.s_confirmflag,s_price ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.executeUpdate(conn);
  }

	public void Create_tsa_temp(Connection conn,java.sql.Date _fromdate,
                              java.sql.Date _todate,
                              java.math.BigDecimal _totaldate ) throws Exception
  {
    // Transferring fee per customer: units divided by the day count and by lot size, times the
    // rate, summed over tsa rows in the range. 20,000 units over 20 days, lots of 100 and rate 0.5
    // give 5.
    boolean informix = KN0001.isINFORMIX(conn);
    String tabname = getTableName(conn,"tsa_temp");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_transferringrate) s_transferringfee ");
    if (!informix)
    	knsql.append("into "+tabname+" ");
    knsql.append("from tsa ");
    knsql.append("where s_jshrefdate >= ?fromdate ");
    knsql.append("and s_jshrefdate <= ?todate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by s_custacct,s_custcode ");
    if (informix)
    	knsql.append(" into temp "+tabname+" with no log");
    knsql.setParameter("fromdate",_fromdate);
    knsql.setParameter("todate",_todate);
    knsql.setParameter("totaldate",_totaldate);
    knsql.executeUpdate(conn);
  }

  public void Create_tsbo_temp(Connection  conn,
                              java.sql.Date _fromdate,
                              java.sql.Date _todate,
                              int _totaldate ) throws Exception
  {
	// Custody fee by the same formula from tsbo, in a table declared with four decimals.
	TemporaryTable t = createTemporaryTable("tsbo_temp");
  	t.addSchema("s_custacct",java.sql.Types.VARCHAR,1);
  	t.addSchema("s_custcode",java.sql.Types.VARCHAR,15);
  	t.addSchema("s_custodyfee",java.sql.Types.DECIMAL,20,4);
  	String tabname = t.create(conn);

  	KnSQL knsql = new KnSQL(this);
    knsql.append("insert into "+tabname+" ");
    knsql.append("select s_custacct,s_custcode,sum(((s_unit/?totaldate)/s_nooflot)*s_custodyrate) s_custodyfee ");
    knsql.append("from tsbo  ");
    knsql.append("where s_unitdate >= ?fromdate ");
    knsql.append("and s_unitdate <= ?todate ");
    knsql.append("and s_custacct = '6' ");
    knsql.append("group by s_custacct,s_custcode ");
    
    knsql.setParameter("totaldate",_totaldate);
    knsql.setParameter("fromdate",_fromdate);
    knsql.setParameter("todate",_todate);
    knsql.executeUpdate(conn);
  }

  public void ex_createtmp(Connection conn) throws Exception
  {
    // Copies the jcdm rows of account '6' with any positive remaining amount into jcdm_temp.
    boolean informix = KN0001.isINFORMIX(conn);
    String jcdm_temp = getTableName(conn,"jcdm_temp");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
    knsql.append("s_duedate,s_transtype1,s_transtype2," );
    knsql.append("s_dueremainamt,s_chqpassremainamt ");
    if (!informix)
    	knsql.append("into  "+jcdm_temp);
    knsql.append(" from jcdm ");
    knsql.append("where s_custacct = '6' ");
    knsql.append(" and (s_remainamt > 0 or s_dueremainamt > 0 or s_chqpassremainamt > 0) ");
    if (informix)
      knsql.append(" into temp "+jcdm_temp+" with no log");
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("create index idx_tmp3 on "+jcdm_temp+" (s_custacct,s_custcode,s_account,s_xchgmkt," );
    knsql.append("s_subtype,s_duedate,s_transtype1,s_transtype2) ");
    knsql.executeUpdate(conn);

    // Null remaining amounts become zero, so the sums in C_SelJCDM come back as numbers that
    // find_arap can parse with new BigDecimal.
    knsql.clear();
    knsql.append("update " + jcdm_temp+" set s_dueremainamt = 0 where s_dueremainamt is null ");
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("update " + jcdm_temp+" set s_chqpassremainamt = 0 where s_chqpassremainamt is null ");
    knsql.executeUpdate(conn);
  }

  public void Ex_InsCallForce(Connection conn,
                                  String _account,
                                  java.math.BigDecimal _callmv,
                                  java.math.BigDecimal _callmarg,
                                  java.math.BigDecimal _forcelmv,
									    						  java.math.BigDecimal _forcesmv) throws Exception
  {
    // Positional insert of account, call long, call short, force long and force short, as laid out
    // by Create_tmp_callforce.
    String tabname = getTableName(conn,"tmp_callforce");
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into "+tabname+" values(?account,?callmv,?callmarg,?forcelmv,?forcesmv) ");

    knsql.setParameter("account",_account);
    knsql.setParameter("callmv",_callmv);
    knsql.setParameter("callmarg",_callmarg);
    knsql.setParameter("forcelmv",_forcelmv);
    knsql.setParameter("forcesmv",_forcesmv);
    knsql.executeUpdate(conn);
  }

  public void Ex_InsTMG2(Connection conn,
                       java.sql.Date _pdate,
                       String _faccount,
                       String _taccount) throws Exception
  {
    // Copies each ttmg row of an active account in the range into tmg, with the post date first.
    // The date enters the text in quotes in the java.sql.Date form yyyy-mm-dd, so tmg's first
    // column must accept it, and the remaining columns must follow ttmg's order.
    String tabname = getTableName(conn,"tcastemp");
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into tmg select '"+_pdate+"',a.* from ttmg a,"+tabname+" b ");

    if (!_faccount.equals(_taccount))
    {
      knsql.append(" where a.s_account between ?faccount and ?taccount ");
      knsql.setParameter("faccount",_faccount);
      knsql.setParameter("taccount",_taccount);
    }
    else
    {
      knsql.append(" where a.s_account = ?faccount ");
      knsql.setParameter("faccount",_faccount);
    }

    knsql.append(" and a.s_account = b.s_account ");
    knsql.append(" and a.s_xchgmkt = b.s_xchgmkt ");
    knsql.executeUpdate(conn);
  }

  public void Ex_INSTMPHMCBL(Connection conn,
                               String _account,
                               java.sql.Date _postdate,
                               java.math.BigDecimal _margbalance,
                               java.math.BigDecimal _buyamt) throws Exception
  {
    // Positional insert into temp_hmcbl1 of account, post date, margin balance and buy amount.
    String tabname = getTableName(conn,"temp_hmcbl1");
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into "+tabname+" values(?account,?postdate,?margbalance,?buyamt) ");

    knsql.setParameter("account",_account);
    knsql.setParameter("postdate",_postdate);
    knsql.setParameter("margbalance",_margbalance);
    knsql.setParameter("buyamt",_buyamt);
    knsql.executeUpdate(conn);
}

public void Ex_InsTMPTAB1(Connection conn,
                          String _custacct,
                          String _custcode,
                          String _sharecode,
                          java.math.BigDecimal _unit ) throws Exception
{
  // Positional insert into temptab1, which Create_temptab1idx1 creates with customer account,
  // customer code, share and units.
  String tabname = getTableName(conn,"temptab1");
  KnSQL knsql = new KnSQL(this);
  knsql.append("insert into "+tabname+" values(?custacct,?custcode,?sharecode,?inunit) ");

  knsql.setParameter("custacct",_custacct);
  knsql.setParameter("custcode",_custcode);
  knsql.setParameter("sharecode",_sharecode);
  knsql.setParameter("inunit",_unit);
  knsql.executeUpdate(conn);
}

public void Ex_tcastemp(Connection conn,Connection refconn) throws Exception
{
	// Lists the active accounts: distinct account and market pairs of account '6' with status 'N'.
	// They are read through refconn and written one row at a time into a temp table on conn, so
	// the read and the write can use different connections.
	boolean mssql = KN0001.isSQLSERVER(conn);
	TemporaryTable t = createTemporaryTable("tcastemp");
	t.addSchema("s_account",java.sql.Types.VARCHAR,30);
	t.addSchema("s_xchgmkt",java.sql.Types.VARCHAR,1);
	if (mssql)
		t.setCollate("collate SQL_Latin1_General_CP1_CI_AS");

	String tabname = t.create(conn);

	KnSQL knsql = new KnSQL(this);
	knsql.append("create index tcastempidx1 on "+tabname+"(s_account) ");
	knsql.executeUpdate(conn);

  StringBuilder sql = new StringBuilder();
  sql.append("insert into "+tabname+"(s_account,s_xchgmkt) values(?,?)");
  // The prepared statement is closed in finally even when the copy fails.
  PreparedStatement ps = conn.prepareStatement(sql.toString());
  try {
  
  // copy the active accounts from the reference connection into the temp table
  knsql.clear();
  knsql.append("select distinct s_account,s_xchgmkt ");
  knsql.append("from taccstatus ");
  knsql.append("where s_custacct = '6' ");
  knsql.append("and s_acctstatus = 'N' ");
  ResultSet rs = knsql.executeQuery(refconn);
  while (rs.next()){
  	ps.setString(1,rs.getString("s_account"));
  	ps.setString(2,rs.getString("s_xchgmkt"));
  	ps.executeUpdate();
  }
  
  close(rs);
  } finally {
  	ps.close();
  }
  
}

  /**
   * Writes the A/R and A/P totals to the customer's ttmg row for the market; the interest total
   * goes to s_ar_moninterest.
   */
  public void Ex_UpdARAP(Connection conn,
							           java.math.BigDecimal _ar_trade,
                         java.math.BigDecimal _ap_trade,
                         java.math.BigDecimal _ar_redeem,
                         java.math.BigDecimal _ar_moninterest,
                         java.math.BigDecimal _ar_overdue,
                         java.math.BigDecimal _ar_cashmargin,
                         java.math.BigDecimal _ar_other,
                         String _xchgmkt,
                         String _custacct,
                         String _custcode) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update ttmg set s_ar_trade = ?ar_trade, ");
    knsql.append(" s_ap_trade = ?ap_trade, ");
    knsql.append(" s_ar_redeem = ?ar_redeem , ");
    knsql.append(" s_ar_moninterest = ?ar_moninterest, ");
    knsql.append(" s_ar_overdue = ?ar_overdue, ");
    knsql.append(" s_ar_cashmarginbuy = ?ar_cashmargin , ");
    knsql.append(" s_ar_other = ?ar_other  ");
    knsql.append("  where s_xchgmkt  = ?xchgmkt ");
    knsql.append("  and s_custacct = ?custacct ");
    knsql.append("  and s_custcode = ?custcode ");

    knsql.setParameter("ar_trade",_ar_trade);
    knsql.setParameter("ap_trade",_ap_trade);
    knsql.setParameter("ar_redeem",_ar_redeem);
    knsql.setParameter("ar_moninterest",_ar_moninterest);
    knsql.setParameter("ar_overdue",_ar_overdue);
    knsql.setParameter("ar_cashmargin",_ar_cashmargin);
    knsql.setParameter("ar_other",_ar_other);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.executeUpdate(conn);
  }

  /**
   * Adds to the stored amounts instead of replacing them, so an account's row sums all its
   * positions.
   */
  public void Ex_UpdCallForce(Connection conn,
                           java.math.BigDecimal _callmv,
                           java.math.BigDecimal _callsmv,
                           java.math.BigDecimal _forcelmv,
                           java.math.BigDecimal _forcesmv,
                           String _account ) throws Exception
  {
    String tabname = getTableName(conn,"tmp_callforce");
    KnSQL knsql = new KnSQL(this);
    knsql.append("update "+tabname+" ");
    knsql.append("set s_calllmv=s_calllmv + ?callmv, ");
    knsql.append("s_callsmv=s_callsmv + ?callsmv, ");
    knsql.append("s_forcelmv=s_forcelmv + ?forcelmv, ");
    knsql.append("s_forcesmv=s_forcesmv + ?forcesmv ");
    knsql.append(" where s_account = ?account ");

    knsql.setParameter("callmv",_callmv);
    knsql.setParameter("callsmv",_callsmv);
    knsql.setParameter("forcelmv",_forcelmv);
    knsql.setParameter("forcesmv",_forcesmv);
    knsql.setParameter("account",_account);
    knsql.executeUpdate(conn);
  }

  /**
   * Sets cash balance and debt on the customer's ttmg row for the market.
   */
  public void Ex_UpdTEMP1(Connection conn,
                          java.math.BigDecimal _cashbalance,
                          java.math.BigDecimal _debt,
                          String _custacct,
                          String _custcode,
                          String _xchgmkt) throws Exception
  {
  	KnSQL knsql = new KnSQL(this);
    knsql.append("update ttmg set s_cashbalance = ?cashbalance, s_debt = ?debt ");
    knsql.append("where s_custacct = ?custacct ");
    knsql.append("and s_custcode = ?custcode ");
    knsql.append("and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("cashbalance",_cashbalance);
    knsql.setParameter("debt",_debt);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * Writes the amount into s_blockloan of every ttmg row of the account, whatever its market.
   */
  public void Ex_UpdTMG(Connection conn,
                        java.math.BigDecimal _blockloan,
                        String _account) throws Exception
	{
		KnSQL knsql = new KnSQL(this);
    knsql.append("update ttmg set s_blockloan = ?blockloan ");
    knsql.append("  where s_account = ?account ");

    knsql.setParameter("blockloan",_blockloan);
    knsql.setParameter("account",_account);
    knsql.executeUpdate(conn);
  }

	public void Ex_UpdTTMG(Connection conn,String _account,String _custcode,String _xchgmkt) throws Exception
	{

  }

  /**
   * Adds the amount to s_collateral1 in place.
   */
  public void Ex_UpdTTMG_coll1(Connection conn,
                                java.math.BigDecimal  _collateral,
                                String _custacct,
                                String _custcode,
                                String _xchgmkt) throws Exception
 {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update ttmg set s_collateral1  = s_collateral1 + ?collateral ");
    knsql.append(" where s_custacct = ?custacct ");
    knsql.append("and s_custcode = ?custcode ");
    knsql.append("and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("collateral",_collateral);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  /**
   * Adds to s_collateral2 and s_pnused in one update; post_find_pn passes the collateral amount
   * for both.
   */
  public void Ex_UpdTTMG_coll2(Connection conn,
                                 java.math.BigDecimal _collateral,
									    						 java.math.BigDecimal _pnused,
									    						 String _custacct,
                                 String _custcode,
                                 String _xchgmkt) throws Exception
	{
	 KnSQL knsql = new KnSQL(this);
	 knsql.append("update ttmg set s_collateral2  = s_collateral2 + ?collateral , ");
    knsql.append(" s_pnused = s_pnused + ?pnused ");
    knsql.append(" where s_custacct = ?custacct ");
    knsql.append(" and s_custcode = ?custcode ");
    knsql.append(" and s_xchgmkt = ?xchgmkt ");

    knsql.setParameter("collateral",_collateral);
	 knsql.setParameter("pnused",_pnused);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("xchgmkt",_xchgmkt);
    knsql.executeUpdate(conn);
  }

  @Override
  public String fetchVersion()
  {
    // Appends this class and its revision tag to the parent's version text.
    StringBuilder rcsid = new StringBuilder(String.valueOf(super.fetchVersion()));
    rcsid.append(SBTP017S2.class+"=$Revision: FS-20131218-103040 $\n");
    return rcsid.toString();
  }

    /**
     * Accumulates the outstanding A/R and A/P amounts per account and market
     * into the temporary table, then inserts or updates the TMG records.
     */
    public synchronized void find_arap(
            Connection conn, java.sql.Date _pdate, String _faccount, String _taccount)
            throws Exception {

        // Runs in two phases. First, each jcdm_temp group with a positive remaining amount is
        // classified and added into tmp_cbtmg, one row per account and market. Then every
        // tmp_cbtmg row is written to TTMG. tmp_cbtmg must exist already, as created by
        // Ex_Tmp_cbtmg in the optimization.
        BigDecimal amt_ovd = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        String transtype = null;
        String custacct = null;
        String custcode = null;
        String account = null;
        String xchgmkt = null;
        String subtype = null;
        java.sql.Date duedate = null;
        // The counter restarts on each call and counts every group read, skipped ones included.
        find_arap_records = 0;
        ResultSet rs_jcdm = C_SelJCDM(conn, _faccount, _taccount);
        while (rs_jcdm.next()) {
            find_arap_records++;
            custacct = rs_jcdm.getString("s_custacct");
            custcode = rs_jcdm.getString("s_custcode");
            account = rs_jcdm.getString("s_account");
            xchgmkt = rs_jcdm.getString("s_xchgmkt");
            subtype = rs_jcdm.getString("s_subtype");
            duedate = rs_jcdm.getDate("s_duedate");
            String transtype1 = rs_jcdm.getString("s_transtype1");
            String transtype2 = rs_jcdm.getString("s_transtype2");
            BigDecimal dueremain = new BigDecimal(rs_jcdm.getString("s_dueremain"));
            BigDecimal chqpassremain = new BigDecimal(rs_jcdm.getString("s_chqpassremain"));
            // ARonChqpass "0" uses the due remainder; any other value uses the cheque-pass
            // remainder.
            if (this.PS.ARonChqpass.equals("0")) {
                amt = dueremain;
            } else {
                amt = chqpassremain;
            }
            // Treat a null amount as zero
            amt = this.sbtp017_2_resetNullToZero(amt);
            // Zero and negative amounts are skipped. Branches are tried in order and the first
            // match wins, so subtype 1 with transtype1 9 is always other A/R, even when its
            // transtype2 fits a later branch.
            if (fsutil.gt(amt, BigDecimal.ZERO)) {
                // Other A/R
                if (subtype.equals("1") && transtype1.equals("9")) {
                    // A due date on or before the post date also counts as overdue: 5,000 due
                    // yesterday adds 5,000 to both ar_other and ar_overdue, while 5,000 due
                    // tomorrow adds 0 to overdue.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    // An existing staged row for the account and market gets the amount added;
                    // otherwise a new row starts with only this amount.
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));

                        r_ar_other = r_ar_other.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }
                    rs_arap.close();

                } // end of ar_other
                else if (subtype.equals("0")) {
                    // A/P trade, excluding the configured transaction types
                    if (fsutil.lt(transtype2, "I")
                    && !butil.isInset(this.G_APEXCLUDETT, transtype2)) {
                        // AP amounts have no overdue part; a match adds the full amount to
                        // ap_trade.
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            r_ap_trade = r_ap_trade.add(amt);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, zero_val,
                                    amt, zero_val, zero_val, zero_val, zero_val, zero_val);
                        }
                        rs_arap.close();
                    } // end of ap_trade
                }
                // A/R trade, split into cash margin buy and other trades
                else if (subtype.equals("1") && (fsutil.le(transtype2, "2") || transtype1.equals("5"))) {
                    // Trade A/R covers transtype2 up to "2" or transtype1 "5". transtype1 3 with
                    // transtype2 1 goes to cash margin buy and every other match goes to ar_trade,
                    // both with the overdue split.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    // Cash margin buy
                    if (transtype1.equals("3") && transtype2.equals("1")) {
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            r_ar_cashmarginbuy = r_ar_cashmarginbuy.add(amt);
                            r_ar_overdue = r_ar_overdue.add(amt_ovd);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, zero_val,
                                    zero_val, zero_val, zero_val, amt_ovd, amt, zero_val);
                        }
                        rs_arap.close();
                    } else {
                        ResultSet rs_arap =
                                this.C_SelARAP(conn, account, xchgmkt);
                        if (rs_arap.next()) {
                            String r_custacct = rs_arap.getString("s_custacct");
                            String r_custcode = rs_arap.getString("s_custcode");
                            String r_account = rs_arap.getString("s_account");
                            String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                            BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                            BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                            BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                            BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                            BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                            BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                            BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                            r_ar_trade = r_ar_trade.add(amt);
                            r_ar_overdue = r_ar_overdue.add(amt_ovd);

                            this.Ex_UpdateTmp_cbtmg(
                                    conn,
                                    r_custacct, r_custcode, r_account, r_xchgmkt,
                                    r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                    r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                        } else {
                            BigDecimal zero_val = BigDecimal.ZERO;
                            this.Ex_InsertTmp_cbtmg(
                                    conn, custacct, custcode, account, xchgmkt, amt,
                                    zero_val, zero_val, zero_val, amt_ovd, zero_val, zero_val);
                        }
                        rs_arap.close();
                    }
                } // end of ar_trade
                else if (subtype.equals("1") && transtype2.equals("3")
                        && !transtype1.equals("5")) {
                    // Redemption A/R takes transtype2 "3"; transtype1 "5" cases were already taken
                    // by the trade branch above.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        r_ar_redeem = r_ar_redeem.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, amt, zero_val, amt_ovd, zero_val, zero_val);
                    }
                    rs_arap.close();
                } // end of receive_redeem
                else if (subtype.equals("1")
                        && (transtype2.equals("4") || transtype2.equals("7"))
                        && !"5".equals(transtype)) {
                    // Interest A/R takes transtype2 "4" or "7" and adds to ar_int, with the
                    // overdue split.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        r_ar_int = r_ar_int.add(amt);
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, amt, amt_ovd, zero_val, zero_val);
                    }
                    rs_arap.close();
                } // end of interest
                else if (subtype.equals("1") && transtype2.equals("9")
                        && this.G_CalOverdueInt.equals("1")
                        && !"5".equals(transtype)) {
                    // Overdue interest, transtype2 "9", counts only when CALOVERDUEINT is "1";
                    // amounts that match no branch are not staged.
                    if (fsutil.le(duedate, _pdate)) {
                        amt_ovd = amt;
                    } else {
                        amt_ovd = BigDecimal.ZERO;
                    }
                    ResultSet rs_arap = C_SelARAP(conn, account, xchgmkt);
                    if (rs_arap.next()) {
                        String r_custacct = rs_arap.getString("s_custacct");
                        String r_custcode = rs_arap.getString("s_custcode");
                        String r_account = rs_arap.getString("s_account");
                        String r_xchgmkt = rs_arap.getString("s_xchgmkt");
                        BigDecimal r_ar_trade = new BigDecimal(rs_arap.getString("s_ar_trade"));
                        BigDecimal r_ap_trade = new BigDecimal(rs_arap.getString("s_ap_trade"));
                        BigDecimal r_ar_redeem = new BigDecimal(rs_arap.getString("s_ar_redeem"));
                        BigDecimal r_ar_int = new BigDecimal(rs_arap.getString("s_ar_int"));
                        BigDecimal r_ar_overdue = new BigDecimal(rs_arap.getString("s_ar_overdue"));
                        BigDecimal r_ar_cashmarginbuy = new BigDecimal(rs_arap.getString("s_ar_cashmarginbuy"));
                        BigDecimal r_ar_other = new BigDecimal(rs_arap.getString("s_ar_other"));
                        // The amount adds to ar_other, as on the insert below, and to the overdue
                        // total when past due.
                        r_ar_overdue = r_ar_overdue.add(amt_ovd);
                        r_ar_other = r_ar_other.add(amt);

                        this.Ex_UpdateTmp_cbtmg(
                                conn,
                                r_custacct, r_custcode, r_account, r_xchgmkt,
                                r_ar_trade, r_ap_trade, r_ar_redeem, r_ar_int,
                                r_ar_overdue, r_ar_cashmarginbuy, r_ar_other);
                    } else {
                        BigDecimal zero_val = BigDecimal.ZERO;
                        this.Ex_InsertTmp_cbtmg(
                                conn, custacct, custcode, account, xchgmkt, zero_val,
                                zero_val, zero_val, zero_val, amt_ovd, zero_val, amt);
                    }
                    rs_arap.close();
                } // end of overdue interest
            } // endif
        } // endwhile
        rs_jcdm.close();

        TTMGContent Lr_TMG = new TTMGContent();
        Lr_TMG.init(this.getGlobal());
        ResultSet rs = C_SelTmp2Upd(conn);
        while (rs.next()) {
            custacct = rs.getString("s_custacct");
            custcode = rs.getString("s_custcode");
            account = rs.getString("s_account");
            xchgmkt = rs.getString("s_xchgmkt");

            BigDecimal ar_trade = rs.getBigDecimal("s_ar_trade");
            BigDecimal ap_trade = rs.getBigDecimal("s_ap_trade");
            BigDecimal ar_redeem = rs.getBigDecimal("s_ar_redeem");
            BigDecimal ar_int = rs.getBigDecimal("s_ar_int");
            BigDecimal ar_overdue = rs.getBigDecimal("s_ar_overdue");
            BigDecimal ar_cashmarginbuy = rs.getBigDecimal("s_ar_cashmarginbuy");
            BigDecimal ar_other = rs.getBigDecimal("s_ar_other");

            // Null staged amounts are read as zero before they are written to TTMG.
            ar_trade = this.sbtp017_2_resetNullToZero(ar_trade);
            ap_trade = this.sbtp017_2_resetNullToZero(ap_trade);
            ar_redeem = this.sbtp017_2_resetNullToZero(ar_redeem);
            ar_int = this.sbtp017_2_resetNullToZero(ar_int);
            ar_overdue = this.sbtp017_2_resetNullToZero(ar_overdue);
            ar_other = this.sbtp017_2_resetNullToZero(ar_other);
            ar_cashmarginbuy = this.sbtp017_2_resetNullToZero(ar_cashmarginbuy);

            // Update the existing TMG record, or insert a new one
            ResultSet rs_tmg = this.C_SelTMG(conn, xchgmkt, custacct, custcode);
            if (rs_tmg.next()) {
                Lr_TMG.fetchResult(rs_tmg);
                // On an existing row only the seven A/R-A/P fields change, with ar_int going to
                // the monthly-interest column.
                this.Ex_UpdARAP(
                        conn,
                        ar_trade, ap_trade, ar_redeem, ar_int, ar_overdue,
                        ar_cashmarginbuy, ar_other,
                        Lr_TMG.getXchgmkt(),
                        Lr_TMG.getCustacct(),
                        Lr_TMG.getCustcode());
            } else {
                // A new row gets the keys and the seven amounts.
                Lr_TMG.setAccount(account);
                Lr_TMG.setCustacct(custacct);
                Lr_TMG.setCustcode(custcode);
                Lr_TMG.setXchgmkt(xchgmkt);
                Lr_TMG.setArtrade(ar_trade);
                Lr_TMG.setAptrade(ap_trade);
                Lr_TMG.setArredeem(ar_redeem);
                Lr_TMG.setArmoninterest(ar_int);
                Lr_TMG.setAroverdue(ar_overdue);
                Lr_TMG.setArcashmarginbuy(ar_cashmarginbuy);
                Lr_TMG.setArother(ar_other);
                Lr_TMG.insert(conn);
            }
            rs_tmg.close();
        }
        rs.close();

    } // end of find_arap

    public void initial(Connection conn, PostSystemValue _ps)
            throws Exception {
        // PS must be set first, because prepareTCC2 and the helpers read it.
        this.PS = _ps;
        this.slib = new StockLibrary(this.getGlobal());

        // A parent SBTP017S1 is shared instead of building and initialising a second one.
        if (this.getParentProcess() instanceof SBTP017S1) {
            this.sbtp017_1 = (SBTP017S1) this.getParentProcess();
        } else {
            this.sbtp017_1 = new SBTP017S1(this.getGlobal());
            this.sbtp017_1.obtain(this);
            this.sbtp017_1.initial(conn, this.PS);
        }

        // Each helper is bound to this unit through obtain and initialised with the same PS.
        this.sbtp016_2 = new SBTP016S2(this.getGlobal());
        this.sbtp016_2.obtain(this);
        this.sbtp016_2.initial(conn, this.PS);

        this.kn0001 = new KN0001(this.getGlobal());
        this.kn0001.obtain(this);
        this.kn0001.initial(conn, this.PS);

        this.sbtp300_1 = new SBTP300S1(this.getGlobal());
        this.sbtp300_1.obtain(this);
        this.sbtp300_1.initial(conn, this.PS);

        this.sbtp300_3 = new SBTP300S3(this.getGlobal());
        this.sbtp300_3.obtain(this);
        this.sbtp300_3.initial(conn, this.PS);

        // Settings load last, once PS and the helpers are in place.
        this.prepareTCC2(conn);
    }

    @Override
    public void optimize(
            Connection conn, Connection refconn,
            Map transientVar, String userid,
            String userbranch) throws Exception {
        // This unit's temp tables are built first, then each helper's optimize runs in the order
        // the helpers were created in initial.
        this.sbtp017_2_optimization(
                conn, refconn, this.getPostdate());
        this.sbtp016_2.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.kn0001.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.sbtp300_1.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
        this.sbtp300_3.optimize(
                conn, refconn,
                transientVar, userid, userbranch);
    }

	/**
	 * DayInYear "0" gives 365 and "2" gives 360. Any other value uses the post year: a year
	 * divisible by 4 gives 366, as 2024 does, and any other year gives 365, as 2023 does.
	 */
	public BigDecimal intlib_dayinyear(java.sql.Date _pdate) throws Exception {
		int _yearvar = 0;
		int _yearmod = 0;
		int _result = 0;
		if (fsutil.eq(PS.DayInYear, "0")) {
			_result = 365;
		} else if (fsutil.eq(PS.DayInYear, "2")) {
			 _result = 360;
		} else {
				_yearvar = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
				_yearmod = _yearvar % 4;
				if (_yearmod == 0) {
					_result = 366;
				} else {
					_result = 365;
				}
		}
		return new BigDecimal(_result);
	}

	/**
	 * Delegates to kn0001; post_cal_IN passes flag 5 to get the loan interest rate.
	 */
	public BigDecimal kd_cust_rate(Connection conn, String _ptype, String _pcode, java.sql.Date _pdate, int _flag) throws Exception {
		return kn0001.kd_cust_rate(conn, _ptype, _pcode, _pdate, _flag);
	}

	public String kn_cust_commissiontype(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception {
		return kn0001.kn_cust_commissiontype(conn, _custcode, _pdate);
	}

	/**
	 * Makes two passes over the account's loan balances for the month. The first copies temp_hmcbl
	 * rows into temp_hmcbl1, netting buy amounts in CALINTMETHOD 3 and adding weekend rows where
	 * the rate changes over a weekend. The second walks temp_hmcbl1 and accrues balance x rate/100
	 * x days/days-in-year for each span of equal balance and rate. The rounded total plus optional
	 * fees goes to the account's s_blockloan.
	 */
	public void post_cal_IN(Connection conn, java.sql.Date _pdate, String _custacct, String _custcode, String _account, String _loanintyesterday) throws Exception {
		  BigDecimal sumint = BigDecimal.ZERO;
	      // _bdate, the first calendar day of the post month, is where the accrual starts.
	      java.sql.Date _bdate = fsutil.getFirstDateOfMonth(_pdate);
	      int firstrec = 0;

	      Date firstdate = fsutil.getFirstDateOfMonth(_pdate);
	      // lastdate is the month-end of the date butil.getBankDate gives for one step back from
	      // the month start; its balance can seed the accrual.
	      Date lastdate = butil.getBankDate(firstdate, -1);lastdate = butil.getLastDateOfMonth(lastdate);
	      // firstdate is the day before the month start moved one step by butil.getBankDate; when
	      // it differs from _bdate, the second pass seeds the accrual from the previous month-end
	      // balance.
	      firstdate = fsutil.minus(firstdate, 1);firstdate = butil.getBankDate(firstdate, 1);

	      java.sql.Date begindate=fsutil.getFirstDateOfMonth(_pdate);
	      int i = 0;
	      BigDecimal rate_change = BigDecimal.ZERO;

	    {
	      String Lr_HMCBL_account = null;
	      java.sql.Date Lr_HMCBL_postdate = null;
	      BigDecimal Lr_HMCBL_margbalance = BigDecimal.ZERO;
	      BigDecimal Lr_HMCBL_buyamt = BigDecimal.ZERO;

	      ResultSet rs_hmcbl = C_SelTemp_hmcbl(conn, _account);
	      while (rs_hmcbl.next()) {
	        Lr_HMCBL_account = rs_hmcbl.getString("s_account");
	        Lr_HMCBL_postdate = rs_hmcbl.getDate("s_postdate");
	        Lr_HMCBL_margbalance = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl.getString("s_margbalance")));
	        Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(rs_hmcbl.getBigDecimal("buyamt"));
	        // In mode 3 the buy amounts due that day come off the margin balance, floored at zero:
	        // 50,000 less 20,000 leaves 30,000, and 15,000 less 20,000 leaves 0.
	        if(G_LOANINTDIFFBUAMT == 3 ){
	        	Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(Lr_HMCBL_buyamt);

		        // For the account's first row, rate_change records whether the customer rate on
		        // any day from the month start up to that row's date differs from the rate on that
		        // date.
		        if(i == 0){
		          java.sql.Date t_postdate = Lr_HMCBL_postdate;
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
		            BigDecimal t_rate = kd_cust_rate(conn, _custacct, _custcode, begindate, 5);
		            if(!fsutil.eq(keeprate,t_rate))
		              rate_change = new BigDecimal(1);
		            begindate = fsutil.add(begindate, 1);
		          }
		          if(fsutil.eq(rate_change, 1)){
		            begindate = fsutil.getFirstDateOfMonth(_pdate);
		            while(fsutil.ge(t_postdate, begindate)){
		              Lr_HMCBL_postdate = begindate;
		              if(fsutil.eq(t_postdate, begindate)){
		                if(fsutil.le(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt))
		                  Lr_HMCBL_margbalance = BigDecimal.ZERO;
		                else
		                  Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          
		                Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              }
		              begindate = fsutil.add(begindate, 1);
		            }
		          } else {
		            if(fsutil.le(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt))
		              Lr_HMCBL_margbalance = BigDecimal.ZERO;
		            else
		              Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		    
		            Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          }
		        } else {
		          if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		            Lr_HMCBL_margbalance = BigDecimal.ZERO;
		          else
		            Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		        }
		        // on a Friday, add the weekend days when the rate changes over the weekend
		        if(this.getWeekDay(Lr_HMCBL_postdate)==Calendar.FRIDAY){ 
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
		          java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);
		          BigDecimal _rate1 = kd_cust_rate(conn, _custacct, _custcode, satdate, 5);
		          BigDecimal _rate2 = kd_cust_rate(conn, _custacct, _custcode, sundate, 5);
		          // Weekend rows are added only for days before the post date, so the second pass
		          // can close a span where the rate changes.
		          if(!fsutil.eq(keeprate,_rate1) || !fsutil.eq(keeprate,_rate2)){
		            if(fsutil.lt(satdate,_pdate)){
		              Lr_HMCBL_postdate = satdate;
		              if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		                Lr_HMCBL_margbalance = BigDecimal.ZERO;
		              else
		                Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		            if(fsutil.lt(sundate,_pdate)){
		              Lr_HMCBL_postdate = sundate;
		              if(fsutil.le(Lr_HMCBL_margbalance,Lr_HMCBL_buyamt))
		                Lr_HMCBL_margbalance = BigDecimal.ZERO;
		              else
		                Lr_HMCBL_margbalance = fsutil.minus(Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		          }
		        }
	      	} else {
		        // Other modes copy balances unchanged; the first-row rate check and the weekend
		        // rows follow the same scheme as mode 3.
		        if(i == 0){
		          java.sql.Date t_postdate = Lr_HMCBL_postdate;
		          BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		          while(fsutil.gt(Lr_HMCBL_postdate, begindate)){
		            BigDecimal t_rate = kd_cust_rate(conn, _custacct, _custcode, begindate, 5);
		            if(!fsutil.eq(keeprate,t_rate))
		              rate_change = new BigDecimal(1);
		            begindate = fsutil.add(begindate, 1);
		          }
		          if(fsutil.eq(rate_change, new BigDecimal(1))){
		            begindate = fsutil.getFirstDateOfMonth(_pdate);
		            while(fsutil.ge(t_postdate, begindate)){
		              Lr_HMCBL_postdate = begindate;
		              if(fsutil.eq(t_postdate, begindate)){
		                Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		              }
		              begindate = fsutil.add(begindate, 1);
		            }
		          } else {
		            Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		          }
		        } else {
		          Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		        }
		        if(this.getWeekDay( Lr_HMCBL_postdate)==5){ 
		        	BigDecimal keeprate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
		        	java.sql.Date satdate = fsutil.add(Lr_HMCBL_postdate,1);
		        	java.sql.Date sundate = fsutil.add(Lr_HMCBL_postdate,2);
		        	BigDecimal _rate1 = kd_cust_rate(conn, _custacct, _custcode, satdate, 5);
		        	BigDecimal _rate2 = kd_cust_rate(conn, _custacct, _custcode, sundate, 5);
		          if(!fsutil.eq(keeprate,_rate1) || !fsutil.eq(keeprate,_rate2)){
		            if(fsutil.lt(satdate,_pdate)){
		              Lr_HMCBL_postdate = satdate;
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		            if(fsutil.lt(sundate,_pdate)){
		              Lr_HMCBL_postdate = sundate;
		              Ex_INSTMPHMCBL(conn, Lr_HMCBL_account, Lr_HMCBL_postdate, Lr_HMCBL_margbalance, Lr_HMCBL_buyamt);
		            }
		          }
		        }
	      	}
	        // i counts rows read, so the first-row handling runs only once.
	        i++;
	      }
	      rs_hmcbl.close();
	    }

	    {
	      String Lr_HMCBL_account = null;
	      java.sql.Date Lr_HMCBL_postdate = null;
	      BigDecimal Lr_HMCBL_margbalance = BigDecimal.ZERO;
	      BigDecimal Lr_HMCBL_buyamt = BigDecimal.ZERO;
	      BigDecimal r_keeprate = BigDecimal.ZERO;
	      BigDecimal marg_1 = BigDecimal.ZERO;
	      BigDecimal marg_2 = BigDecimal.ZERO;
	      // In the second pass, marg_1 and date_1 hold the open span's balance and start, and
	      // r_keeprate holds its rate.
	      firstrec = 0;
	      BigDecimal c_day = BigDecimal.ZERO;
	      java.sql.Date date_1 = null;
	      java.sql.Date date_2 = null;
	      BigDecimal intamt = BigDecimal.ZERO;

	      ResultSet rs_hmcbl1 = C_SelTemp_hmcbl1(conn, _account);
	      while (rs_hmcbl1.next()) {
	        Lr_HMCBL_account = rs_hmcbl1.getString("s_account");
	        Lr_HMCBL_postdate = rs_hmcbl1.getDate("s_postdate");
	        Lr_HMCBL_margbalance = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl1.getString("s_margbalance"))); 
	        Lr_HMCBL_buyamt = sbtp017_2_resetNullToZero(new BigDecimal(rs_hmcbl1.getString("buyamt")));

	        firstrec++;
	        BigDecimal r_custrate = kd_cust_rate(conn, _custacct, _custcode, Lr_HMCBL_postdate, 5);
	        // The first row fixes the starting rate. When firstdate differs from _bdate and a
	        // market "1" balance exists at lastdate, the span opens at _bdate with that balance.
	        // It closes at this row when the balance changed or this row is the post date.
	        if(firstrec == 1 ){
	          r_keeprate = r_custrate;
	          if(!fsutil.eq(firstdate,_bdate)) {
	            ResultSet rs_hmcbl_bf2 = C_SelHMCBL_BF2(conn, new java.sql.Date(lastdate.getTime()), _custacct, _custcode, "1");
	            if(rs_hmcbl_bf2.next()){
	              marg_1 = new BigDecimal(rs_hmcbl_bf2.getString("s_margbalance"));
	              marg_2 = Lr_HMCBL_margbalance;
	              date_1 = _bdate;
	              date_2 = Lr_HMCBL_postdate;
	              if (!fsutil.eq(marg_1, marg_2) || fsutil.eq(Lr_HMCBL_postdate, _pdate)) {
		              c_day = new BigDecimal(fsutil.minus(date_2, date_1));
		              // Interest = balance x rate/100 x days/days-in-year, so 1,000,000 at 7.3
		              // over 5 days of a 365-day year gives 1,000.
		              intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
		              intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
		              marg_1 = marg_2;
		              date_1 = date_2;
		              sumint = fsutil.add(sumint, intamt);
	              }
	            } else {
	              // With no previous balance, the span opens at the first row itself.
	              date_1 = Lr_HMCBL_postdate;
	              marg_1 = Lr_HMCBL_margbalance;
	            }
	          } else {
	            date_1 = Lr_HMCBL_postdate;
	            marg_1 = Lr_HMCBL_margbalance;
	          }
	        } else {
	          marg_2 = Lr_HMCBL_margbalance;
	          date_2 = Lr_HMCBL_postdate;
	          // A span closes when the balance changes, the post date is reached or the rate
	          // differs from the span's rate. Interest is charged at the span's rate, then the new
	          // balance, date and rate open the next span. Rows with the same balance and rate
	          // only extend the span.
	          if (!fsutil.eq(marg_1, marg_2) || fsutil.eq(Lr_HMCBL_postdate, _pdate) || !fsutil.eq(r_custrate,r_keeprate)) {
	            c_day = new BigDecimal(fsutil.minus(date_2, date_1));
	            intamt = fsutil.multiply(marg_1, fsutil.divide(r_keeprate, ONE_HUNDRED));
	            intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
	            marg_1 = marg_2;
	            date_1 = date_2;
	            sumint = fsutil.add(sumint, intamt);
	            if(!fsutil.eq(r_custrate,r_keeprate))
	              r_keeprate = r_custrate;
	            // With _loanintyesterday "1", one more day is charged at the post date's rate, so
	            // 1,000,000 at 7.3 adds 200.
	            if(fsutil.eq(Lr_HMCBL_postdate, _pdate) && _loanintyesterday.equals("1")) {
	              c_day = new BigDecimal(1);
	              intamt = fsutil.multiply(marg_1, fsutil.divide(r_custrate, ONE_HUNDRED));
	              intamt = fsutil.multiply(intamt, fsutil.divide(c_day, intlib_dayinyear(_pdate)));
	              sumint = fsutil.add(sumint, intamt);
	            }
	          }
	        }
	      }
	      rs_hmcbl1.close();
	    }
	    // Rounded to zero decimals with mode "D" of fsutil.roundDecimal, before any fees are
	    // added.
	    sumint = fsutil.roundDecimal(sumint, "D", 0);

	    log("Day in year [ "+  _account +"] [ "+ String.valueOf(intlib_dayinyear(_pdate))+"]");  
	    log("Loan Interest [ "+  _account +"] [ "+ String.valueOf(sumint)+"]");
	    
	    BigDecimal sumcustofee = BigDecimal.ZERO;
	    // Each fee is rounded the same way and added only when its setting is 1.
	    if(G_INCLUCUSTOFEE == 1){
	 	    sumcustofee =  fsutil.roundDecimal(this.post_sumcustody(conn, _custcode), "D", 0); 
	         sumint = fsutil.add(sumint, sumcustofee);
		     log("Custody Fee [ "+_account +"] [ "+ String.valueOf(sumcustofee)+"]");
	    }
	    
	    sumcustofee = BigDecimal.ZERO;
	    if(G_INCLUTFFEE == 1){
	 	    sumcustofee =  fsutil.roundDecimal(this.post_sumtransferfee(conn, _custcode), "D", 0); 
	         sumint = fsutil.add(sumint, sumcustofee);
	         log("Transferring Fee [ "+_account +"] [ "+ String.valueOf(sumcustofee)+"]");
	    }

	    log("Loan & Custody & Transferring [ "+  _account +"] [ "+ String.valueOf(sumint)+"]");

	    // The total replaces s_blockloan on every ttmg row of the account.
	    this.Ex_UpdTMG(conn,sumint, _account);
	}

    /**
     * Works on the TTMG row built by earlier steps, or on a zeroed new one, for one customer and
     * market. It derives equity, excess equity, margin ratio, call and force amounts, withdrawable
     * amounts, line available and segregated amount, then updates or inserts the row. The credit
     * lines are set to _appcredit in both cases.
     */
    public void post_cal_status(Connection conn, String _custacct, String _custcode, String _account,
            BigDecimal _appcredit, String _xchgmkt, java.sql.Date _pdate,
            int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell, int Gr_CBEEFlag) throws Exception {
        boolean foundflag = true;

        BigDecimal tmp_amt, all_mktval;

        TTMGContent ttmg_rec = new TTMGContent();
        ttmg_rec.init(getGlobal());
        ResultSet rs_ttmg = C_SelTTMG(conn, _custacct, _custcode, _xchgmkt);
        if (rs_ttmg.next()) {
            ttmg_rec.fetchResult(rs_ttmg);
        } else {
            foundflag = false;
            ttmg_rec.setAppcreditline(_appcredit);
            ttmg_rec.setStdcreditline(_appcredit);
            ttmg_rec.setCompcreditline(_appcredit);
            ttmg_rec.setCustacct(_custacct);
            ttmg_rec.setCustcode(_custcode);
            ttmg_rec.setAccount(_account);
            ttmg_rec.setXchgmkt(_xchgmkt);
            ttmg_rec.setDebt(BigDecimal.ZERO);
            ttmg_rec.setAdvpnused(BigDecimal.ZERO);
            ttmg_rec.setCashbalance(BigDecimal.ZERO);
            ttmg_rec.setAdvcashbalance(BigDecimal.ZERO);
            ttmg_rec.setShortmktval(BigDecimal.ZERO);
            ttmg_rec.setCollateral1(BigDecimal.ZERO);
            ttmg_rec.setCollateral2(BigDecimal.ZERO);
            ttmg_rec.setMktval(BigDecimal.ZERO);
            ttmg_rec.setMktpledgesell(BigDecimal.ZERO);
            ttmg_rec.setMktpledgem(BigDecimal.ZERO);
            ttmg_rec.setMktright(BigDecimal.ZERO);

        }
        rs_ttmg.close();
        ttmg_rec.setAppcreditline(_appcredit);
        ttmg_rec.setStdcreditline(_appcredit);
        ttmg_rec.setCompcreditline(_appcredit);
        // Equity = cash + market value + pledge-sell + collateral2 + pledge M + rights - debt -
        // short value - AR trade + AP trade. Cash 100,000, market value 500,000, debt 300,000, AR
        // 50,000 and AP 20,000 give 270,000.
        tmp_amt = fsutil.add(ttmg_rec.getCashbalance().add(ttmg_rec.getMktval()), ttmg_rec.getMktpledgesell().add(ttmg_rec.getCollateral2()));
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getDebt().add(ttmg_rec.getShortmktval()));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
        ttmg_rec.setEquity(tmp_amt);
        // With APCALCEE "1" excess is equity less pnused; otherwise AP trade is also taken off, so
        // pnused 250,000 against the equity above leaves 20,000 or 0.
        if (G_APCALCEE.equals("1")) {
            ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()));
        } else {
            ttmg_rec.setExcessequity(ttmg_rec.getEquity().subtract(ttmg_rec.getPnused()).subtract(ttmg_rec.getAptrade()));
        }
        // Advance excess adds the gap between advance cash and cash.
        ttmg_rec.setAdvexcessequity(ttmg_rec.getExcessequity().add(ttmg_rec.getAdvcashbalance().subtract(ttmg_rec.getCashbalance())));

        all_mktval = ttmg_rec.getMktval().add(ttmg_rec.getMktpledgesell());
        all_mktval = all_mktval.add(ttmg_rec.getMktpledgem().add(ttmg_rec.getMktright()));
        BigDecimal LMV;
        BigDecimal tmp_mktval = BigDecimal.ZERO;
        // In mode 0 the denominator is cash - AR trade + AP trade + all market values +
        // collateral2, less debt when amt02 is zero and cash - AR + AP exceeds debt. Mode 1 has no
        // AP term.
        if (G_MARGINRATIOEXCAP == 1) {
            tmp_amt = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
            tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
            if (fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO)
                    && fsutil.gt(tmp_amt, ttmg_rec.getDebt())) {
                tmp_mktval = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getDebt().subtract(ttmg_rec.getArtrade()));
                tmp_mktval = fsutil.add(tmp_mktval, all_mktval.add(ttmg_rec.getCollateral2()));
            }
            else {
                tmp_mktval = (fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()));
                tmp_mktval = fsutil.add(tmp_mktval, all_mktval.add(ttmg_rec.getCollateral2()));
            }
        } else {
            tmp_amt = fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade());
            tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getAptrade());
            if (fsutil.eq(ttmg_rec.getAmt02(), BigDecimal.ZERO)
                    && fsutil.gt(
                            tmp_amt, ttmg_rec.getDebt())) {
                tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getDebt());
                tmp_mktval = tmp_mktval.subtract(ttmg_rec.getArtrade());
                tmp_mktval = fsutil.add(tmp_mktval, ttmg_rec.getAptrade().add(all_mktval.add(ttmg_rec.getCollateral2())));
            }
            else {
                tmp_mktval = ttmg_rec.getCashbalance().subtract(ttmg_rec.getArtrade());
                tmp_mktval = fsutil.add(tmp_mktval, ttmg_rec.getAptrade().add(all_mktval.add(ttmg_rec.getCollateral2())));
            }
        }
        // Ratio = equity x 100 / denominator, so 270,000 over 570,000 gives about 47.37. A zero
        // denominator gives 100 for non-negative equity and -100 otherwise.
        if (!(tmp_mktval == null
                || fsutil.eq(tmp_mktval, BigDecimal.ZERO))) {
            ttmg_rec.setMarginratio(fsutil.divide(ttmg_rec.getEquity().multiply(ONE_HUNDRED), tmp_mktval));
        } else {
            if (fsutil.ge(ttmg_rec.getEquity(), BigDecimal.ZERO)) {
                ttmg_rec.setMarginratio(ONE_HUNDRED);
            } else {
                ttmg_rec.setMarginratio(new BigDecimal(-100));
            }
        }
        // Rate table for the customer and date from sbtp017_1; every call, force and line figure
        // below uses it.
        TMLContent Lr_TML = sbtp017_1.find_CB_MMrate(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate, "" + Gr_MargRateFlag);
        // LMV is market value plus rights; the long base for call and force adds pledge M and
        // pledge F to it.
        LMV = ttmg_rec.getMktval().add(ttmg_rec.getMktright());
        tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
        // Standard call margin is long base x call rate/100 plus short value x short call
        // rate/100, rounded to two decimals.
        tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)))));
        ttmg_rec.setStdcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
        // The company call margin is computed here only in per-account mode, picked by
        // Gr_MargCallPN. Any other value keeps the loaded figure. Each case applies its short rate
        // to short value alone, as the standard call margin does.
        if (G_CALLFORCEBYSHARE.equals("0")) {
            switch (Gr_MargCallPN) {
                case 0:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompsinitialrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 1:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdsinitialrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 8:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompscallrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 9:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompcallmarg(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
            }
        }
        tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
        // Standard force level is (long base x force-sell rate/100 + short value) x short force
        // rate/100.
        tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
        tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdsforcerate(), ONE_HUNDRED)));
        ttmg_rec.setStdforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
        // Gr_MargForceSell picks the rate. Case 0 applies the short call rate to short value
        // alone; cases 2, 3, 8 and 9 apply the same long rate twice, once before and once after
        // short value is added. Unlisted values keep the loaded figure.
        if (G_CALLFORCEBYSHARE.equals("0")) {
            switch (Gr_MargForceSell) {
                case 0:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompscallrate(), ONE_HUNDRED)))));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 1:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdcallrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, (fsutil.divide(Lr_TML.getStdscallrate(), ONE_HUNDRED)));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 2:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompinitialrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 3:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdinitialrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
                case 8:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getCompforcesellrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));

                    break;

                case 9:
                    tmp_amt = fsutil.add(LMV, ttmg_rec.getMktpledgem().add(ttmg_rec.getMktpledgef()));
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
                    tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getShortmktval());
                    tmp_amt = fsutil.multiply(tmp_amt, new BigDecimal(Lr_TML.getStdforcesellrate() / 100));
                    ttmg_rec.setCompforcesellbuy(fsutil.roundDecimal(tmp_amt, "D", 2));
                    break;
            }
        }
        BigDecimal _mktvalbu02 = BigDecimal.ZERO;
        BigDecimal _pnusedbu02 = BigDecimal.ZERO;
        // Per-share mode takes the company call and force amounts from tmp_callforce, summed
        // during post_find_mktval; with no row both are zero.
        if (G_CALLFORCEBYSHARE.equals("1")) {
            BigDecimal CallLMV = BigDecimal.ZERO;
            BigDecimal CallSMV = BigDecimal.ZERO;
            BigDecimal ForceLMV = BigDecimal.ZERO;
            BigDecimal ForceSMV = BigDecimal.ZERO;
            // Get the calllimit,forceselllimit values  
            ResultSet rs_call = C_SelCallForce(conn, _account);
            if (rs_call.next()) {
                CallLMV = new BigDecimal(rs_call.getString("s_calllmv"));
                CallSMV = new BigDecimal(rs_call.getString("s_callsmv"));
                ForceLMV = new BigDecimal(rs_call.getString("s_forcelmv"));
                ForceSMV = new BigDecimal(rs_call.getString("s_forcesmv"));
            }
            rs_call.close();
            ttmg_rec.setCompcallmarg(fsutil.roundDecimal(fsutil.add(CallLMV, CallSMV),"D",2));
            ttmg_rec.setCompforcesellbuy(ForceLMV.add(ForceSMV));
        }
        // Each shortfall is the level minus equity, rounded to two decimals and floored at zero: a
        // call margin of 300,000 against equity of 270,000 gives 30,000.
        ttmg_rec.setStdpncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdcallmarg(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getStdpncall(), BigDecimal.ZERO)) {
            ttmg_rec.setStdpncall(BigDecimal.ZERO);
        }
        ttmg_rec.setComppncall(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompcallmarg(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getComppncall(), BigDecimal.ZERO)) {
            ttmg_rec.setComppncall(BigDecimal.ZERO);
        }

        ttmg_rec.setStdforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getStdforcesellbuy(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getStdforcesell(), BigDecimal.ZERO)) {
            ttmg_rec.setStdforcesell(BigDecimal.ZERO);
        }
        ttmg_rec.setCompforcesell(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getCompforcesellbuy(), ttmg_rec.getEquity()),"D",2));
        if (fsutil.lt(ttmg_rec.getCompforcesell(), BigDecimal.ZERO)) {
            ttmg_rec.setCompforcesell(BigDecimal.ZERO);
        }

        // Advance call and force are always reset to zero.
        ttmg_rec.setCompadvcallmarg(BigDecimal.ZERO);
        ttmg_rec.setCompadvforcesell(BigDecimal.ZERO);
        // CASHWITHDRAW is parsed here, so it must be numeric; values other than 0 to 3 leave both
        // withdraw amounts as loaded.
        switch (Integer.parseInt(G_CashWithDraw)) {
            case 0:
                // Mode 0 takes the smaller of excess equity and cash less AR trade, and the
                // company figure copies it.
                if (fsutil.gt(ttmg_rec.getExcessequity(), fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()))) {
                    ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), ttmg_rec.getArtrade()));
                } else {
                    ttmg_rec.setStdpnwithdraw(ttmg_rec.getExcessequity());
                }
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
            case 1:
                // Mode 1 sets cash - (debt - AR trade) on the standard figure only.
                ttmg_rec.setStdpnwithdraw(fsutil.minus(ttmg_rec.getCashbalance(), fsutil.minus(ttmg_rec.getDebt(), ttmg_rec.getArtrade())));
                break;
            case 2:
                // Mode 2 starts from the stdpnwithdraw and comppnwithdraw totals added in
                // post_find_mktval, caps the result at excess equity and keeps 75 percent.
                tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.add(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getMktpledgesell()));
                tmp_amt = fsutil.add(tmp_amt, fsutil.add(ttmg_rec.getCollateral2(), ttmg_rec.getMktpledgem()));
                tmp_amt = fsutil.add(tmp_amt, ttmg_rec.getMktright());
                tmp_amt = fsutil.minus(tmp_amt, fsutil.add(ttmg_rec.getDebt(), ttmg_rec.getShortmktval()));
                tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(ttmg_rec.getComppnwithdraw(), ttmg_rec.getCollateral2()));
                tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getArtrade());
                ttmg_rec.setStdpnwithdraw(tmp_amt);
                if (fsutil.gt(ttmg_rec.getStdpnwithdraw(), ttmg_rec.getExcessequity())) {
                    ttmg_rec.setStdpnwithdraw(fsutil.multiply(ttmg_rec.getExcessequity(), new BigDecimal(0.75)));
                } else {
                    ttmg_rec.setStdpnwithdraw(fsutil.multiply(ttmg_rec.getStdpnwithdraw(), new BigDecimal(0.75)));
                }
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
            case 3:
                // Mode 3 is cash + (BU02 value - debt) - (BU02 pnused - AR trade): value 200,000,
                // debt 150,000, pnused 120,000 and AR 10,000 with cash 100,000 give 100,000 +
                // 50,000 - 110,000 = 40,000.
                HashMap ht = find_mktvalBU02(conn, ttmg_rec.getCustacct(), ttmg_rec.getCustcode(), _pdate, Gr_MargRateFlag);
                _mktvalbu02 = (BigDecimal) ht.get("mktvalbu02");
                _pnusedbu02 = (BigDecimal) ht.get("pnused02");
                tmp_amt = fsutil.add(ttmg_rec.getCashbalance(), fsutil.minus(_mktvalbu02, ttmg_rec.getDebt()));
                tmp_amt = fsutil.minus(tmp_amt, fsutil.minus(_pnusedbu02, ttmg_rec.getArtrade()));
                ttmg_rec.setStdpnwithdraw(tmp_amt);
                ttmg_rec.setComppnwithdraw(ttmg_rec.getStdpnwithdraw());
                break;
        }
        // Negative withdraw amounts are floored at zero.
        if (fsutil.lt(ttmg_rec.getStdpnwithdraw(), BigDecimal.ZERO)) {
            ttmg_rec.setStdpnwithdraw(BigDecimal.ZERO);
        }
        if (fsutil.lt(ttmg_rec.getComppnwithdraw(), BigDecimal.ZERO)) {
            ttmg_rec.setComppnwithdraw(BigDecimal.ZERO);
        }
        // Standard initial-margin call is (LMV + pledge M) x initial rate/100 plus short value x
        // short initial rate/100, less equity, floored at zero; pledge F is not in this base.
        tmp_amt = fsutil.multiply(fsutil.add(LMV, ttmg_rec.getMktpledgem()), 
                new BigDecimal(Lr_TML.getStdinitialrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getStdsinitialrate(), ONE_HUNDRED)))));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
        ttmg_rec.setStdcallim(fsutil.roundDecimal(tmp_amt, "D", 2));
        if (fsutil.lt(ttmg_rec.getStdcallim(), BigDecimal.ZERO)) {
            ttmg_rec.setStdcallim(BigDecimal.ZERO);
        }
        ttmg_rec.setStdcallmm(ttmg_rec.getStdpncall());
        tmp_amt = fsutil.multiply(fsutil.add(LMV, ttmg_rec.getMktpledgem()), 
                new BigDecimal(Lr_TML.getCompinitialrate() / 100));
        tmp_amt = fsutil.add(tmp_amt, (fsutil.multiply(ttmg_rec.getShortmktval(), (fsutil.divide(Lr_TML.getCompsinitialrate(), ONE_HUNDRED)))));
        tmp_amt = fsutil.minus(tmp_amt, ttmg_rec.getEquity());
        ttmg_rec.setCompcallim(tmp_amt);
        if (fsutil.lt(ttmg_rec.getCompcallim(), BigDecimal.ZERO)) {
            ttmg_rec.setCompcallim(BigDecimal.ZERO);
        }
        ttmg_rec.setCompcallmm(fsutil.roundDecimal(ttmg_rec.getComppncall(),"D",2));

        // Standard line available is excess equity / 100 x standard initial rate, rounded and
        // capped at the approved credit line.
        ttmg_rec.setStdlineavailable(fsutil.roundDecimal(fsutil.multiply(fsutil.divide(ttmg_rec.getExcessequity(), ONE_HUNDRED), 
                new BigDecimal(Lr_TML.getStdinitialrate())), "D", 2));
        if (fsutil.gt(ttmg_rec.getStdlineavailable(), ttmg_rec.getAppcreditline())) {
            ttmg_rec.setStdlineavailable(ttmg_rec.getAppcreditline());
        }
        log("=========================excessequity==============" + ttmg_rec.getExcessequity());
        log("=========================Lr_TML.COMP_InitialRate==============" + Lr_TML.getCompinitialrate());
        // Company line available is excess equity x 100 / company initial rate, so excess 20,000
        // at rate 50 gives 40,000; a zero rate gives zero instead of a division.
        if (Lr_TML.getCompinitialrate() != 0) {
            ttmg_rec.setComplineavailable(fsutil.divide(fsutil.multiply(ttmg_rec.getExcessequity(), ONE_HUNDRED), 
                    new BigDecimal(Lr_TML.getCompinitialrate())));
        } else {
            ttmg_rec.setComplineavailable(BigDecimal.ZERO);
        }
        if (Lr_TML.getCompinitialrate() != 0) {
            ttmg_rec.setCompadvlineavail(fsutil.divide(fsutil.multiply(ttmg_rec.getAdvexcessequity(), ONE_HUNDRED), 
                    new BigDecimal(Lr_TML.getCompinitialrate())));
        } else {
            ttmg_rec.setCompadvlineavail(BigDecimal.ZERO);
        }
        // Only the advance line is capped at the credit line here.
        if (fsutil.gt(ttmg_rec.getCompadvlineavail(), ttmg_rec.getAppcreditline())) {
            ttmg_rec.setCompadvlineavail(ttmg_rec.getAppcreditline());
        }
        // 105 percent of short value comes off the segregated amount, so short 10,000 takes off
        // 10,500. A negative result is kept unless SEGREGRATE is 0.
        ttmg_rec.setSegregamt(fsutil.roundDecimal(fsutil.minus(ttmg_rec.getSegregamt(),
                fsutil.multiply(ttmg_rec.getShortmktval(),
                new BigDecimal(1.05))),"D",2));
        if (G_Segregrate == 0 && fsutil.lt(ttmg_rec.getSegregamt(), BigDecimal.ZERO)) {
            ttmg_rec.setSegregamt(BigDecimal.ZERO);
        }

        // foundflag from the first lookup picks update or insert.
        if (foundflag) {
            ttmg_rec.update(conn);
        } else {
            ttmg_rec.insert(conn);
        }


    }

	/**
	 * Count of mcbl_temp rows read by the last post_find_cash run.
	 */
	int find_cash_records = 0;

	// Reads the cash balances of the accounts in range and writes or updates the matching TTMG record.
	public synchronized void post_find_cash(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount, int _cbeeFlag) throws Exception {
	  // _cbeeFlag 1 uses cash and margin balances, and 2 uses the available ones. Any other value
	  // leaves an existing row's cash and debt alone and sets them to zero on a new row.
	  String custacct = null;
	  String custcode = null;
	  String account = null;
	  String xchgmkt = null;
	  BigDecimal advbalance = BigDecimal.ZERO;
	  BigDecimal cashbalance = BigDecimal.ZERO;
	  BigDecimal availbalance = BigDecimal.ZERO;
	  BigDecimal margbalance = BigDecimal.ZERO;
	  BigDecimal availmargbalance = BigDecimal.ZERO;
	  BigDecimal seg_cashbalance = BigDecimal.ZERO;
	  BigDecimal seg_avail = BigDecimal.ZERO;
	
	  find_cash_records = 0;
	  ResultSet rs_mcbl = C_SelMCBL_Temp(conn, _faccount, _taccount);
	  while (rs_mcbl.next()) {
	    find_cash_records++;
	    custacct = rs_mcbl.getString("s_custacct");
	    custcode = rs_mcbl.getString("s_custcode");
	    account = rs_mcbl.getString("s_account");
	    xchgmkt = rs_mcbl.getString("s_xchgmkt");
	    // Amounts are parsed from text with new BigDecimal, so the mcbl_temp columns must not be
	    // null.
	    advbalance = new BigDecimal(rs_mcbl.getString("s_advbalance"));
	    cashbalance = new BigDecimal(rs_mcbl.getString("s_cashbalance"));
	    availbalance = new BigDecimal(rs_mcbl.getString("s_availbalance"));
	    margbalance = new BigDecimal(rs_mcbl.getString("s_margbalance"));
	    availmargbalance = new BigDecimal(rs_mcbl.getString("s_availmargbalance"));
	
	    log("RCC Cash [" + account + "][" + cashbalance + "][" + margbalance + "]");
	
	    // Segregated amounts are cash less margin balance, and available less available margin.
	    seg_cashbalance = cashbalance.subtract(margbalance);
	    seg_avail = availbalance.subtract(availmargbalance);
	
	    Date _lastdate = fsutil.getLastDateOfMonth(_pdate);
	    java.sql.Date lastdate = new java.sql.Date(_lastdate.getTime());
	
	    // On the month's last bank day, take the brought-forward monthly balances
	    if (fsutil.eq(FsUtility.utilDateToSQLDate(butil.getBankDate(lastdate, 0)), _pdate)) {
	        BigDecimal _bfcashbal = BigDecimal.ZERO;
	        BigDecimal _bfmargbal = BigDecimal.ZERO;
	        BigDecimal _bfcashavail = BigDecimal.ZERO;
	        BigDecimal _bfmargavail = BigDecimal.ZERO;
	        // SEGMONTHINT 0 replaces the segregated figures with the brought-forward ones, and
	        // EEINCMONTHINT 0 replaces the four balances.
	        HashMap hash = find_BF_Monthly(conn, _pdate, lastdate, custacct, custcode, xchgmkt);
	        if (hash != null) {
	            _bfcashbal = (BigDecimal) hash.get("cashbalance");
	            _bfmargbal = (BigDecimal) hash.get("margbalance");
	            _bfcashavail = (BigDecimal) hash.get("availbalance");
	            _bfmargavail = (BigDecimal) hash.get("availmargbalance");
	        }
	        if (G_SegregMonthInt == 0) {
	            seg_cashbalance = _bfcashbal.subtract(_bfmargbal);
	            seg_avail = _bfcashavail.subtract(_bfmargavail);
	        }
	        if (G_EEIncMonthInt == 0) {
	            cashbalance = _bfcashbal;
	            availbalance = _bfcashavail;
	            margbalance = _bfmargbal;
	            availmargbalance = _bfmargavail;
	        }
	    }
	
	    ResultSet rs_ttmg = C_SelTTMG(conn, custacct, custcode, xchgmkt);
	    TTMGContent Lr_ttmg = new TTMGContent();
	    Lr_ttmg.init(getGlobal());
	    if (rs_ttmg.next()) {
	      Lr_ttmg.fetchResult(rs_ttmg);
	      // Collateral is zeroed on existing rows, so collateral from post_find_pn survives only
	      // if that step runs after this one.
	      Lr_ttmg.setCollateral1(BigDecimal.ZERO);
	      Lr_ttmg.setCollateral2(BigDecimal.ZERO);
	      if (_cbeeFlag == 1) {
	        // Cash is added to the stored cash, while debt replaces the stored debt.
	        Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(cashbalance));
	        Lr_ttmg.setDebt(margbalance);
	      }
	      else if (_cbeeFlag == 2) {
	        Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(availbalance));
	        Lr_ttmg.setDebt(availmargbalance);
	      }
	      if (G_SEGREGATE == 1)
	          Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_cashbalance));
	      else if (G_SEGREGATE == 2)
	          Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_avail));
	      Lr_ttmg.update(conn);
	    }
	    else {
	      Lr_ttmg.setCollateral1(BigDecimal.ZERO);
	      Lr_ttmg.setCollateral2(BigDecimal.ZERO);
	      Lr_ttmg.setCustacct(custacct);
	      Lr_ttmg.setCustcode(custcode);
	      Lr_ttmg.setAccount(account);
	      Lr_ttmg.setXchgmkt(xchgmkt);
	      if (_cbeeFlag == 1) {
	        Lr_ttmg.setCashbalance(cashbalance);
	        Lr_ttmg.setDebt(margbalance);
	      }
	      else if (_cbeeFlag == 2) {
	        Lr_ttmg.setCashbalance(availbalance);
	        Lr_ttmg.setDebt(availmargbalance);
	      }
	      else {
	        Lr_ttmg.setCashbalance(BigDecimal.ZERO);
	        Lr_ttmg.setDebt(BigDecimal.ZERO);
	      }
	      // Advance cash of a new row is its cash plus the advance balance; existing rows keep
	      // theirs.
	      Lr_ttmg.setAdvcashbalance(Lr_ttmg.getCashbalance().add(advbalance));
	      if (G_SEGREGATE == 1)
	            Lr_ttmg.setSegregamt(seg_cashbalance);
	      else if (G_SEGREGATE == 2)
	            Lr_ttmg.setSegregamt(seg_avail);
	      else
	            Lr_ttmg.setSegregamt(BigDecimal.ZERO);
	      log("RCC Segregamt[" + Lr_ttmg.getAccount() + "][" + Lr_ttmg.getSegregamt() + "]");
	      Lr_ttmg.insert(conn);
	    }
	    rs_ttmg.close();
	  }
	  rs_mcbl.close();
	}

	/**
	 * Count of mcsd_temp groups read by the last post_find_mktval run.
	 */
	int find_mktval_records = 0;

    /**
     * Values each holding in mcsd_temp for the accounts and adds its figures to the TTMG row of
     * the customer and the share's market. Each holding is sorted by purpose into market value,
     * pledge, rights or short, optionally netted of commission and VAT, and given its pnused.
     * Month-end runs also write DTMG detail, and per-share mode feeds tmp_callforce.
     */
    public synchronized void post_find_mktval(final Connection conn,
            final Connection refconn, final java.sql.Date _pdate,
            final String _faccount, final String _taccount,
            final int Gr_MargRateFlag, final int Gr_MargCallPN,
            final int Gr_MargForceSell) throws Exception {
        String custacct = null;
        String custcode = null;
        String account = null;
        String sharecode = null;
        String purpose = null;
        BigDecimal unit = BigDecimal.ZERO;
        BigDecimal amtmake = BigDecimal.ZERO;
        // cycle find shareholder and calculate
        find_mktval_records = 0;
        final ResultSet rs_mcsd = C_SelMCSD(conn, _faccount, _taccount);
        while (rs_mcsd.next()) {
            find_mktval_records++;
            custacct = rs_mcsd.getString("s_custacct");
            custcode = rs_mcsd.getString("s_custcode");
            account = rs_mcsd.getString("s_account");
            sharecode = rs_mcsd.getString("s_sharecode");
            purpose = rs_mcsd.getString("s_purpose");
            unit = new BigDecimal(rs_mcsd.getString("sum_unit"));
            amtmake = new BigDecimal(rs_mcsd.getString("sum_amtmake"));
            // Close price, BIS factor and margin rate table come from the helpers for the post
            // date.
            final BigDecimal closeprice =
                    sbtp017_1.get_closeprice(conn, sharecode, _pdate);
            final BigDecimal bisfactor =
                    sbtp300_1.find_bis_rate(conn, refconn, sharecode, custcode,
                            _pdate);
            final TMLContent Lr_TML =
                    sbtp017_1.find_CB_MMrate(conn, custacct, custcode, _pdate,
                            Gr_MargRateFlag + "");
            BigDecimal margrate = BigDecimal.ZERO;
            boolean margflag =
                    slib.findShareCB_Marginable(conn, sharecode, _pdate, "1");
            // A non-marginable share gets a 100 percent margin rate.
            if (margflag) {
                margrate =
                        slib.findCBMarginRate(conn, custacct, custcode,
                                sharecode, null, _pdate, "1", Gr_MargRateFlag
                                        + "");
            } else
                margrate = ONE_HUNDRED;
            // get parameter value
            String xchgmkt = kn0001.kn_share_xchgmkt(conn, sharecode);
            BigDecimal mktval = BigDecimal.ZERO;
            BigDecimal pledgerisk = BigDecimal.ZERO;
            BigDecimal mktval_w = BigDecimal.ZERO;
            BigDecimal mktval_bis = BigDecimal.ZERO;
            BigDecimal fifoamt = BigDecimal.ZERO;
            BigDecimal amt02 = BigDecimal.ZERO;
            BigDecimal mkt_pledgeM = BigDecimal.ZERO;
            BigDecimal mkt_pledgeM_bis = BigDecimal.ZERO;
            BigDecimal mkt_right = BigDecimal.ZERO;
            BigDecimal mkt_right_bis = BigDecimal.ZERO;
            BigDecimal pnused_w = BigDecimal.ZERO;
            BigDecimal pnused = BigDecimal.ZERO;
            BigDecimal mkt_pledgeF = BigDecimal.ZERO;
            BigDecimal mkt_pledgeF_bis = BigDecimal.ZERO;
            BigDecimal mkt_pledgesell = BigDecimal.ZERO;
            BigDecimal shortmktval = BigDecimal.ZERO;
            BigDecimal saleproceed = BigDecimal.ZERO;
            BigDecimal mkt_pledgef = BigDecimal.ZERO;
            BigDecimal mkt_pledgem = BigDecimal.ZERO;
            BigDecimal shortmargrate = BigDecimal.ZERO;
            log("check unit > 0 ================" + String.valueOf(unit));
            if (fsutil.gt(unit, BigDecimal.ZERO)) {
                // 02CALPLEDGE is read for each holding; "1" scales the value of purposes 02, 42,
                // 04 and 49 by pledge risk.
                String chkcalmktval =
                        dblib.getTCC2String(conn, "02CALPLEDGE", "CB", _pdate);
                if (chkcalmktval == null) {
                    chkcalmktval = "";
                }
                if (purpose.equals("02") || purpose.equals("42")
                        || purpose.equals("04") || purpose.equals("49")) {
                    // Owned stock: 1,000 units at 10 give 10,000. mktval_w keeps this value for
                    // the withdraw sums, and mktval_bis is value x BIS factor / 100. Purposes 02
                    // and 42 also record their amount as amt02.
                    mktval = unit.multiply(closeprice);
                    if (chkcalmktval.equals("1")) {
                        pledgerisk =
                                sbtp300_1.find_pledgerisk(conn, sharecode,
                                        custacct, custcode, _pdate, "1");
                        mktval = mktval.multiply(pledgerisk);
                    }
                    log("RCC [" + custcode + "][" + sharecode + "][" + mktval
                            + "][" + unit + "][" + closeprice + "]");
                    mktval_w = mktval;
                    mktval_bis = unit.multiply(closeprice);
                    mktval_bis = mktval_bis.multiply(bisfactor);
                    mktval_bis = mktval_bis.divide(ONE_HUNDRED);
                    fifoamt = amtmake;
                    if (purpose.equals("02") || purpose.equals("42")) {
                        amt02 = amtmake;
                    }
                } else if (purpose.equals("21")) {
                    // Purpose 21 is always booked to market "1".
                    xchgmkt = "1";
                    if (margflag && G_PP21CALCEE.equals("1")) {
                        mktval = unit.multiply(closeprice);
                    } else {
                        pledgerisk =
                                sbtp300_1.find_pledgerisk(conn, sharecode,
                                        custacct, custcode, _pdate, "0");
                        log("[ ",
                                "sharecode=" + sharecode + " account ="
                                        + account + " % pledge =" + pledgerisk
                                        + "]");
                        mkt_pledgeM = unit.multiply(closeprice);
                        mkt_pledgeM = mkt_pledgeM.multiply(pledgerisk);
                        mkt_pledgeM_bis = unit.multiply(closeprice);
                        mkt_pledgeM_bis = mkt_pledgeM_bis.multiply(bisfactor);
                        mkt_pledgeM_bis = mkt_pledgeM_bis.divide(ONE_HUNDRED);
                    }
                    fifoamt = amtmake;
                } else if (purpose.substring(0, 1).equals("1")) {
                    // Purposes starting with "1" are rights valued in full.
                    mkt_right = unit.multiply(closeprice);
                    mkt_right_bis = unit.multiply(closeprice);
                    mkt_right_bis = mkt_right_bis.multiply(bisfactor);
                    mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);
                    fifoamt = amtmake;
                } else if (purpose.equals("09") || purpose.equals("99")) {
                    // Purposes 09 and 99 are valued net of amtmake and floored at zero, so 1,000
                    // units at 10 with 7,000 made give 3,000. With CALMKTRIGHT09 not "0", purpose
                    // 99 counts in full.
                    mkt_right_bis = unit.multiply(closeprice);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, amtmake);
                    mkt_right_bis = mkt_right_bis.multiply(bisfactor);
                    mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);
                    if (fsutil.lt(mkt_right_bis, BigDecimal.ZERO)) {
                        mkt_right_bis = BigDecimal.ZERO;
                    }
                    if (!G_CALMKTRIGHT09.equals("0")
                            && !purpose.equals("09")) {
                        mkt_right = unit.multiply(closeprice);
                    } else {
                        mkt_right = unit.multiply(closeprice);
                        mkt_right = mkt_right.subtract(amtmake);
                    }
                    if (fsutil.lt(mkt_right, BigDecimal.ZERO)
                            || mkt_right == null) {
                        mkt_right = BigDecimal.ZERO;
                    }
                }
                // market values net of commission and VAT
                if (PS.MktPriceFlag.equals("1")) {
                    // Each figure loses commission = value x rate/100, then VAT on that
                    // commission: 10,000 at 0.1 percent commission and 5 percent VAT loses 10 and
                    // 0.5, leaving 9,989.50.
                    BigDecimal commrate = BigDecimal.ZERO;
                    String custtype = null;
                    if (M_UseNewCOMM.equals("1")) {
                        commrate = new BigDecimal(M_LMVCOMMRate);
                    } else {
                        custtype = kn_cust_commissiontype(conn, custcode,
                                _pdate);
                        commrate =
                                sbtp300_1.get_commrate(conn, sharecode,
                                        custtype, _pdate);
                    }
                    BigDecimal mkt_tmp = BigDecimal.ZERO;
                    // mktval
                    mkt_tmp = mktval.multiply(commrate).divide(ONE_HUNDRED);
                    mktval = fsutil.minus(mktval, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval = fsutil.minus(mktval, mkt_tmp);
                    // mktval_bis
                    mkt_tmp = mktval_bis.multiply(commrate).divide(ONE_HUNDRED);
                    mktval_bis = fsutil.minus(mktval_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval_bis = fsutil.minus(mktval_bis, mkt_tmp);
                    // mkt_pledgeM
                    mkt_tmp =
                            mkt_pledgeM.multiply(commrate).divide(ONE_HUNDRED);

                    mkt_pledgeM = fsutil.minus(mkt_pledgeM, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeM = fsutil.minus(mkt_pledgeM, mkt_tmp);
                    // mkt_pledgeM_bis
                    mkt_tmp =
                            mkt_pledgeM_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis, mkt_tmp);

                    // mkt_pledgeF
                    mkt_tmp =
                            mkt_pledgeF.multiply(commrate).multiply(
                                    ONE_HUNDRED);
                    mkt_pledgeF = fsutil.minus(mkt_pledgeF, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeF = fsutil.minus(mkt_pledgeF, mkt_tmp);
                    // mkt_pledgeF_bis
                    mkt_tmp =
                            mkt_pledgeF_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis, mkt_tmp);

                    // mkt_right
                    mkt_tmp =
                            mkt_right.multiply(commrate).divide(ONE_HUNDRED);
                    mkt_right = fsutil.minus(mkt_right, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_right = fsutil.minus(mkt_right, mkt_tmp);
                    // mkt_right_bis
                    mkt_tmp =
                            mkt_right_bis.multiply(commrate).divide(
                                    ONE_HUNDRED);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mkt_right_bis = fsutil.minus(mkt_right_bis, mkt_tmp);
                    // mktval_w
                    mkt_tmp =
                            mktval_w.multiply(commrate).divide(ONE_HUNDRED);
                    mktval_w = fsutil.minus(mktval_w, mkt_tmp);
                    mkt_tmp =
                            mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
                    mktval_w = fsutil.minus(mktval_w, mkt_tmp);
                }
                // pnused by purpose
                if (purpose.equals("02") || purpose.equals("42")
                        || purpose.equals("04") || purpose.equals("49")) {
                    // Owned stock uses value x margin rate/100, rights starting with "1" use
                    // rights value, and purpose 21 uses the rate or the pledge value. Purpose 09
                    // counts its full right value and 99 counts none.
                    pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
                    pnused_w = mktval_w.multiply(margrate).divide(ONE_HUNDRED);
                } else if (purpose.substring(0, 1).equals("1")) {
                    pnused = mkt_right.multiply(margrate).divide(ONE_HUNDRED);
                } else if (purpose.equals("21")) {
                    if (margflag && G_PP21CALCEE.equals("1")) {
                        pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
                    } else {
                        pnused = mkt_pledgeM;
                    }
                } else if (purpose.equals("09")) {
                    pnused = mkt_right;
                }
            } else { // unit is zero or negative
                // Zero and negative unit totals take this branch. Short value is the positive
                // value, so -1,000 units at 10 give 10,000, and a short rate of 150 gives pnused
                // of 15,000.
                final boolean smargflag =
                        slib.findShareCB_Marginable(conn, sharecode, _pdate,
                                "4");
                if (smargflag) {
                    shortmargrate =
                            slib.findCBMarginRate(conn, custacct, custcode,
                                    sharecode, null, _pdate, "4", Gr_MargRateFlag
                                            + "");
                } else {
                    shortmargrate = ONE_HUNDRED;
                }
                shortmktval =
                        unit.multiply(closeprice).multiply(BigDecimal.ONE
                                .negate());
                pnused =
                        unit.multiply(closeprice).multiply(
                                shortmargrate.divide(ONE_HUNDRED));
                pnused = pnused.multiply(BigDecimal.ONE.negate());
                // The sale proceeds are the net amount made.
                saleproceed = amtmake;
            }
            // insert to dtmg
            if (fsutil.eq(G_lastdateofmonth, _pdate) && G_DTMGExist
                    && xchgmkt.equals("1")) {
                sbtp300_3.insertDTMG(conn, _pdate, xchgmkt, custacct,
                        custcode, account, sharecode, purpose, closeprice,
                        unit, mktval, mkt_pledgem, mkt_pledgef, mkt_right);
            }
            final TTMGContent ttmg_rec = new TTMGContent();
            ttmg_rec.init(getGlobal());
            final ResultSet rs_ttmg = C_SelTTMG(conn, custacct, custcode, xchgmkt);
            // Figures add onto the row built by earlier holdings and steps; the withdraw totals
            // collect mktval_w and pnused_w for mode 2 of post_cal_status.
            if (rs_ttmg.next()) {
                ttmg_rec.fetchResult(rs_ttmg);
                ttmg_rec.setMktval(ttmg_rec.getMktval().add(mktval));
                ttmg_rec.setMktvalbis(ttmg_rec.getMktvalbis().add(mktval_bis));
                ttmg_rec.setMktpledgem(ttmg_rec.getMktpledgem().add(
                        mkt_pledgeM));
                ttmg_rec.setMktpledgembis(ttmg_rec.getMktpledgembis().add(
                        mkt_pledgeM_bis));
                ttmg_rec.setMktpledgef(ttmg_rec.getMktpledgef().add(
                        mkt_pledgeF));
                ttmg_rec.setMktpledgefbis(ttmg_rec.getMktpledgefbis().add(
                        mkt_pledgeF_bis));
                ttmg_rec.setMktpledgesell(ttmg_rec.getMktpledgesell().add(
                        mkt_pledgesell));
                ttmg_rec.setMktright(ttmg_rec.getMktright().add(mkt_right));
                ttmg_rec.setMktrightbis(ttmg_rec.getMktrightbis().add(
                        mkt_right_bis));
                ttmg_rec.setShortmktval(ttmg_rec.getShortmktval().add(
                        shortmktval));
                ttmg_rec.setSalesproceed(ttmg_rec.getSalesproceed().add(
                        saleproceed));
                ttmg_rec.setPnused(ttmg_rec.getPnused().add(pnused));
                ttmg_rec.setFifoamt(ttmg_rec.getFifoamt().add(fifoamt));
                ttmg_rec.setAmt02(ttmg_rec.getAmt02().add(amt02));
                ttmg_rec.setStdpnwithdraw(ttmg_rec.getStdpnwithdraw().add(
                        mktval_w));
                ttmg_rec.setComppnwithdraw(ttmg_rec.getComppnwithdraw().add(
                        pnused_w));
                ttmg_rec.update(conn);
            } else {
                // A new row starts with these figures and zero debt, equity and cash.
                ttmg_rec.setCustacct(custacct);
                ttmg_rec.setCustcode(custcode);
                ttmg_rec.setAccount(account);
                ttmg_rec.setXchgmkt(xchgmkt);
                ttmg_rec.setMktval(mktval);
                ttmg_rec.setMktvalbis(mktval_bis);
                ttmg_rec.setMktpledgem(mkt_pledgeM);
                ttmg_rec.setMktpledgembis(mkt_pledgeM_bis);
                ttmg_rec.setMktpledgef(mkt_pledgeF);
                ttmg_rec.setMktpledgefbis(mkt_pledgeF_bis);
                ttmg_rec.setMktpledgesell(mkt_pledgesell);
                ttmg_rec.setMktright(mkt_right);
                ttmg_rec.setMktrightbis(mkt_right_bis);
                ttmg_rec.setShortmktval(shortmktval);
                ttmg_rec.setSalesproceed(saleproceed);
                ttmg_rec.setPnused(pnused);
                ttmg_rec.setDebt(BigDecimal.ZERO);
                ttmg_rec.setEquity(BigDecimal.ZERO);
                ttmg_rec.setCashbalance(BigDecimal.ZERO);
                ttmg_rec.setFifoamt(fifoamt);
                ttmg_rec.setAmt02(amt02);
                ttmg_rec.setStdpnwithdraw(mktval_w);
                ttmg_rec.setComppnwithdraw(pnused_w);
                ttmg_rec.insert(conn);
            }
            rs_ttmg.close();
            ttmg_rec.setCollateral1(BigDecimal.ZERO);
            ttmg_rec.setCollateral2(BigDecimal.ZERO);
            // Compute Force sale
            if (G_CALLFORCEBYSHARE.equals("1")) {
                sbtp017_2_find_CallForce(conn, account, purpose, unit, closeprice, margrate,
                        Lr_TML, Gr_MargCallPN, Gr_MargForceSell);
            }
        }
        rs_mcsd.close();
        // end cycle find shareholder and calculate
        if (fsutil.eq(G_lastdateofmonth, _pdate) && G_DTMGExist) {
            sbtp300_3.groupDTMG(conn);
        }
    }

    /**
     * Count of collateral rows read by the last post_find_pn run.
     */
    int find_pn_records = 0;

    public synchronized void post_find_pn(final Connection conn,
            final java.sql.Date _pdate, final String _faccount,
            final String _taccount) throws Exception {
        // Adds collateral from C_SelHCO to TTMG: coltype 1 goes to collateral1, and coltype 2 goes
        // to both collateral2 and pnused. Existing rows change through in-place SQL increments.
        final HCOContent Lr_HCO = new HCOContent();
        Lr_HCO.init(getGlobal());
        find_pn_records = 0;
        final ResultSet rs_hco = C_SelHCO(conn, _pdate, _faccount, _taccount);
        while (rs_hco.next()) {
            find_pn_records++;
            Lr_HCO.setColtype(rs_hco.getString("s_coltype"));
            Lr_HCO.setCustacct(rs_hco.getString("s_custacct"));
            Lr_HCO.setCustcode(rs_hco.getString("s_custcode"));
            Lr_HCO.setXchgmkt(rs_hco.getString("s_xchgmkt"));
            // The compensation parts of C_SelHCO return only positive amounts.
            Lr_HCO.setAmt(new BigDecimal(rs_hco.getString("s_amt")));
            Lr_HCO.setAccount(rs_hco.getString("s_account"));
            final ResultSet rs_ttmg =
                    C_SelTTMG(conn, Lr_HCO.getCustacct(), Lr_HCO.getCustcode(),
                            Lr_HCO.getXchgmkt());
            final TTMGContent ttmg_rec = new TTMGContent();
            ttmg_rec.init(getGlobal());
            if (rs_ttmg.next()) {
                ttmg_rec.fetchResult(rs_ttmg);
                if (Lr_HCO.getColtype().equals("1")) {
                    Ex_UpdTTMG_coll1(conn, Lr_HCO.getAmt(), Lr_HCO.getCustacct(),
                            Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
                } else if (Lr_HCO.getColtype().equals("2")) {
                    Ex_UpdTTMG_coll2(conn, Lr_HCO.getAmt(), Lr_HCO.getAmt(),
                            Lr_HCO.getCustacct(), Lr_HCO.getCustcode(),
                            Lr_HCO.getXchgmkt());
                }
            } else {
                ttmg_rec.setCustacct(Lr_HCO.getCustacct());
                ttmg_rec.setCustcode(Lr_HCO.getCustcode());
                ttmg_rec.setAccount(Lr_HCO.getAccount());
                ttmg_rec.setXchgmkt(Lr_HCO.getXchgmkt());
                if (Lr_HCO.getColtype().equals("1")) {
                    ttmg_rec.setCollateral1(Lr_HCO.getAmt());
                } else if (Lr_HCO.getColtype().equals("2")) {
                    ttmg_rec.setCollateral2(Lr_HCO.getAmt());
                    // On a new row, pnused is the record's starting value plus the amount.
                    ttmg_rec.setPnused(ttmg_rec.getPnused().add(Lr_HCO.getAmt()));
                }
                ttmg_rec.insert(conn);
            }
            rs_ttmg.close();
        }
        rs_hco.close();
    }

    public void post_insert_tmg(final Connection conn, final java.sql.Date _pdate,
            final String _faccount, final String _taccount) throws Exception {
        // Snapshot of TTMG into tmg for the post date, done by Ex_InsTMG2.
        Ex_InsTMG2(conn, _pdate, _faccount, _taccount);
    }

	//////////////////////////////////////////////////////////////////////
	/**
	 * update tmg's blockloan from accrual amount
	 * 
	 * @param conn
	 * @param _account
	 *            custodian account
	 * @exception Exception
	 */
	public void post_sumloanint(Connection conn, String _account)
			throws Exception {
		// Takes the loan interest already accrued in loanint instead of computing it as
		// post_cal_IN does. With no matching rows the SQL sum is null, and that value reaches
		// Ex_UpdTMG.
		BigDecimal sumint = BigDecimal.ZERO;
		ResultSet rs;
		rs = C_SelLOANINT(conn, _account);
		if (rs.next()) {
			sumint = rs.getBigDecimal("sumamt");
		}
		rs.close();
		Ex_UpdTMG(conn, sumint, _account);
	}

	/**
	 * compensation initial rate of the post date, cached per post date
	 * @param conn
	 * @return compensation initial rate
	 * @exception Exception
	 */
	public BigDecimal sbtp017_2_getCompInitRate(Connection conn)
			throws Exception {

		// The cache is keyed by post date, and a new date rereads tml. Without a tml row the rate
		// is zero, and that zero is cached too.
		if (fsutil.eq(G_compdate, getPostdate())) {
			return G_compinitrate;
		} else {
			BigDecimal initrate = BigDecimal.ZERO;
			ResultSet rs;
			rs = C_SelTML(conn, getPostdate());
			if (rs.next()) {
				initrate = rs.getBigDecimal("s_comp_initialrate");
			}
			rs.close();
			G_compdate = getPostdate();
			G_compinitrate = initrate;
			return initrate;
		}
	}

	/**
	 * Stored as the unit property fromaccount.
	 */
	public void setFromaccount(String _fromaccount) {
		setProperty("fromaccount", _fromaccount);
	}

	@Override
	public void setPostflag(String _postflag) {
		setProperty("postflag", _postflag);
	}

	public void setToaccount(String _toaccount) {
		setProperty("toaccount", _toaccount);
	}

	/**
	 * builds the temporary tables used by the posting steps
	 * 
	 * @param conn
	 * @param refconn
	 * @param _pdate
	 * @exception Exception
	 */
	public void sbtp017_2_optimization(Connection conn, Connection refconn,
			java.sql.Date _pdate) throws Exception {
		// Temp tables are created in dependency order: staging and account lists, balances,
		// holdings and rights, XD/XR lists, loan interest tables, withdraw tables, call/force,
		// dues, then fees. The settings from prepareTCC2 must already be loaded.
		java.sql.Date _bdate;
		java.sql.Date lastdate;
		log("#- Program Running in Step Create TEMP");
		// _bdate and lastdate bound the post month.
		_bdate = fsutil.getFirstDateOfMonth(_pdate);
		lastdate = fsutil.getLastDateOfMonth(_pdate);
		Ex_Tmp_cbtmg(conn);
		Ex_tcastemp(conn, refconn);
		Create_mcbl_temp_table(conn, _pdate); // create temp table for mcbl
		// On the bank-day month end with MONTHINTLASTDATE 1, balances are copied from the calendar
		// last date; when that copies nothing, the post date is used.
		if (fsutil.eq(butil.getBankDate(lastdate, 0), _pdate)
				&& G_MonthIntLastDate == 1) {
			int result = Ex_mcbl_temp(conn, lastdate); // monthly process last
														// date criteria for mcbl
			if (result == 0)
				Ex_mcbl_temp(conn, _pdate);
		} else {
			log("RCC Date [" + _pdate + "]");
			Ex_mcbl_temp(conn, _pdate); // criteria for mcbl
		}
		// Loan Key 종목의 기준일 Right Case
		Create_mcsd_temp_table(conn); // create temp table for LOAN
		Create_jxd_temp_table(conn);
		Create_jxr_temp_table(conn);
		// Loan Interest Key 종목의 계좌, 종목 By Right Case
		Create_mcsd_temp(conn, _pdate); // LOAN case insert temp table
		Create_tmp_right(conn);
		String tabname = getTableName(conn, "mcsd_temp");
		String right_tabname = getTableName(conn, "tmp_right");
		KnSQL knsql = new KnSQL(this);
		if (G_CALMKTRIGHT09.equals("0")) { // ALL : 모든 09가능분을 계산한다.(기본)
			// ALL 09 가까지 다 데이터 만들기.
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			// Every right becomes purpose 09, valued as unit1 x price, whatever its confirm flag.
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		} else {
			// 09 가능일자에는 09, 99 가능일 때에는 99 가능분까지만 데이터 만들기
			// 09
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			// Unconfirmed rights, flag '0', become purpose 09 with all their new units.
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit1), sum(unit1*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '0' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			knsql.clear();

			// 99
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			// Confirmed rights, flag '1', split into confirmed units as 99 and the rest as 09, so
			// 1,000 new with 600 confirmed give 600 as 99 and 400 as 09.
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'99', ");
			knsql.append("sum(unit2),sum(unit2*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '1' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
			knsql.clear();

			// 99 이후에만
			knsql
					.append("insert into "
							+ tabname
							+ " (s_custacct,s_custcode,s_account,s_sharecode, s_purpose, s_unit,  s_amtmake) ");
			knsql.append("select s_custacct,s_custcode,s_account,s_sharecode,'09', ");
			knsql.append("sum(unit3),sum(unit3*s_price) ");
			knsql.append("from " + right_tabname + " ");
			knsql.append("where s_confirmflag = '1' ");
			knsql
					.append("group by s_custacct,s_custcode,s_account,s_sharecode ");
			knsql.executeUpdate(conn);
		}
		// The XD and XR lists are filled after their tables exist; post_find_pn reads them through
		// C_SelHCO.
		Create_jxd_temp(conn);
		Create_jxr_temp(conn);
		log("=======================================G_LOANINTDIFFBUAMT========================="
				+ G_LOANINTDIFFBUAMT);
		// Mode 3 builds buy amounts per account and due date, through the loan option table when
		// it exists, and joins them to hmcbl; other modes copy hmcbl with zero buy amounts.
		if (G_LOANINTDIFFBUAMT == 3) {
			if (dblib.isTableExists(conn, "tloanopt")) // Loan Optimization
			{
				Create_tmp_opt(conn, _pdate);
				Create_temp_jcbl1(conn, _pdate, _bdate);
				Create_temp_jcbl(conn);
			} else {
				Create_temp_jcbl(conn, _bdate, _pdate);
			}
			Create_temp_hmcbl(conn, _bdate, _pdate);
		}
		else {
			Create_temp_hmcbl_1_table(conn);
			Create_temp_hmcbl_1(conn, _bdate, _pdate);
		}
		// temp_hmcbl1 is created empty in both modes, for post_cal_IN to fill.
		Create_temp_hmcbl1(conn);
		// Withdraw mode 3 needs temptab1 and temp_mcsdbu02; BC-traced rows go into temptab1 before
		// the summary is built from it.
		if (G_CashWithDraw.equals("3")) {
			Create_temptab1idx1(conn, _pdate);
			if (G_WITHDRAWBC == 1) // 인출BC02 옵션
			{
				// Lr_MCSD is walked back by sbtp017_2_find_BC02, while Lr_MCSDo keeps the row's
				// own units.
				MCSDContent Lr_MCSD = new MCSDContent(); // build content
				// MCSD
				Lr_MCSD.init(getGlobal());
				MCSDContent Lr_MCSDo = new MCSDContent(); // build content
				// MCSD outside
				Lr_MCSDo.init(getGlobal());
				ResultSet rs_mcsd = C_SelMCSD1(conn, _pdate); // select mcsd
				while (rs_mcsd.next()) {
					Lr_MCSD.setIntype(rs_mcsd.getString("s_intype"));
					Lr_MCSD.setIndate(rs_mcsd.getDate("s_indate"));
					Lr_MCSD.setInno(rs_mcsd.getString("s_inno"));
					Lr_MCSD.setCustacct(rs_mcsd.getString("s_custacct"));
					Lr_MCSD.setCustcode(rs_mcsd.getString("s_custcode"));
					Lr_MCSD.setSharecode(rs_mcsd.getString("s_sharecode"));
					Lr_MCSD.setInunit(new BigDecimal(rs_mcsd
							.getString("s_inunit")));
					Lr_MCSDo.setIntype(rs_mcsd.getString("s_intype"));
					Lr_MCSDo.setIndate(rs_mcsd.getDate("s_indate"));
					Lr_MCSDo.setInno(rs_mcsd.getString("s_inno"));
					Lr_MCSDo.setCustacct(rs_mcsd.getString("s_custacct"));
					Lr_MCSDo.setCustcode(rs_mcsd.getString("s_custcode"));
					Lr_MCSDo.setSharecode(rs_mcsd.getString("s_sharecode"));
					Lr_MCSDo.setInunit(new BigDecimal(rs_mcsd
							.getString("s_inunit")));
					sbtp017_2_find_BC02(conn, Lr_MCSD, Lr_MCSDo); // find BC02
				}
				rs_mcsd.close();
			}
			Create_temp_bu02idx1(conn);
		}
		// tmp_callforce starts empty on each run.
		Create_tmp_callforce(conn);
		ex_createtmp(conn);
		java.sql.Date _pdate2 = null;
		Date _bdate2 = null;
		int _totaldate = 0;
		// With CUSTOFEEDNDATE N, the custody window ends N days before the post date and starts at
		// that date's month start. The day count from butil.getBankDay runs to the post date, and
		// Create_tsa_temp below receives it as well.
		if (G_CUSTOFEEDNDATE > 0) {
			_pdate2 = fsutil.minus(_pdate, G_CUSTOFEEDNDATE);
			_bdate2 = fsutil.getFirstDateOfMonth(_pdate2);
			_totaldate = butil.getBankDay(_pdate, _bdate2, false) + 1;
			log("Begin Create TSBO TEMP "
					+ BeanUtility.getCurrentTimestamp());
			Create_tsbo_temp(conn, new java.sql.Date(_bdate2.getTime()),
					_pdate2, _totaldate);
			log("END Create TSBO TEMP " + BeanUtility.getCurrentTimestamp());
		} else {
			log("Begin Create TSBO TEMP "
					+ BeanUtility.getCurrentTimestamp());
			// Without the option, the day count is the bank days of the month up to the post date,
			// both ends included, for the TSA temp too.
			_totaldate = butil.getBankDay(_pdate, _bdate, false) + 1;
			Create_tsbo_temp(conn, _bdate, _pdate, _totaldate);
			log("END Create TSBO TEMP " + BeanUtility.getCurrentTimestamp());
		}
		log("Begin Create TSA TEMP " + BeanUtility.getCurrentTimestamp());
		Create_tsa_temp(conn, _bdate, _pdate, new BigDecimal(_totaldate));
		log("END Create TSATEMP " + BeanUtility.getCurrentTimestamp());
		// Primes the compensation rate cache for the post date.
		sbtp017_2_getCompInitRate(conn);
	}
}
