package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Post unit registered under the name "SBTP017S2"; the helpers below stage receivable and payable
 * amounts in temporary tables and compute balances and market values for a posting date.
 */
public class SBTP017S2 extends SBAPostUnit {

	private StockLibrary slib = new StockLibrary();
	private String G_CALMKTRIGHT09 = null;
	private String G_CashWithDraw = null;
	private String G_PP21CALCEE = null;
	private String G_APCALCEE = null;
	private int G_Segregrate = 0;
	private int G_SEGREGATE = 0;
	private int G_MonthIntLastDate = 0;
	private int G_SegregMonthInt = 0;
	private int G_EEIncMonthInt = 0;
	private int G_WITHDRAWBC = 0;
	private int G_FIX_Margin = 0;
	private String G_CALLFORCEBYSHARE = null;
	private String G_CalOverdueInt = null;
	private String G_APEXCLUDETT = null;
	private int G_MARGINRATIOEXCAP = 0;
	private int G_INCLUCUSTOFEE = 0;
	private int G_INCLUTFFEE = 0;
	private int G_CUSTOFEEDNDATE = 0;
	private int G_LOANINTDIFFBUAMT = 0;
	private SBTP017S1 sbtp017_1 = null;
	private SBTP016S2 sbtp016_2 = null;
	private SBTP300S1 sbtp300_1 = null;
	private SBTP300S3 sbtp300_3 = null;
	private KN0001 kn0001 = null;
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	private boolean G_DTMGExist = false;
	private Date G_lastdateofmonth = null;
	private String M_LMVCOMMRate = null;
	private String M_UseNewCOMM = null;
	String G_ratetype = null;
	String G_ratecode = null;
	java.sql.Date G_ratedate = null;
	int G_rateflag = -1;
	BigDecimal G_custrate = null;
	String G_commcustcode = null;
	java.sql.Date G_commdate = null;
	String G_commissiontype = null;
	java.sql.Date G_compdate = null;
	BigDecimal G_compinitrate = null;

	public SBTP017S2() {
		// Leaves the global bean null; it must be set before any helper that calls getGlobal()
		// runs.
		this(null);
	}

	public SBTP017S2(GlobalBean global) {
		super("SBTP017S2");
		setGlobalBean(global);

	}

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
	 * Sorted newest first, so the first row is the record in effect on the given date; later rows
	 * are older.
	 */
	private ResultSet C_SelTCCT(Connection conn, String _custcode,
			java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from tcct ");
		knsql.append("where s_custcode = ?custcode ");
		knsql.append("and s_effdate <= ?effdate ");
		knsql.append("order by s_effdate desc");
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("effdate", _pdate);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelTmp2Upd(Connection conn) throws Exception {
		String tabname = getTableName(conn, "tmp_cbtmg");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from " + tabname);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Same newest-first rule: read only the first row to get the VAT rate in effect on the date.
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
	 * The insert is positional, so the value order must match the column order in Ex_Tmp_cbtmg
	 * exactly.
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
	 * The table takes its columns from hmcbl, so the select * copy in Ex_mcbl_temp lines up. It
	 * must run before that copy.
	 */
	private void Create_mcbl_temp_table(Connection conn, java.sql.Date _pdate)
			throws Exception {
		TemporaryTable t = createTemporaryTable("mcbl_temp");
		t.read(conn, "hmcbl");
		t.create(conn);
	}

	/**
	 * Copies only the posting date's rows whose s_custacct is '6'. Returns the row count, which is
	 * 0 when nothing was posted that day.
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

		int rows = knsql.executeUpdate(conn);
		return rows;
	}

	/**
	 * Must run before the insert, update and select helpers that use tmp_cbtmg. Amounts hold two
	 * decimal places.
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
	 * Overwrites every amount rather than adding to it. A row must match all four key columns, or
	 * nothing changes.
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
	 * Starts from the balance row of the previous bank day, then replays journal entries up to the
	 * month's last date.
	 */
	private HashMap find_BF_Monthly(Connection conn, java.sql.Date _pdate,
			java.sql.Date _lastdate, String _custacct, String _custcode,
			String _xchgmkt) throws Exception {
		JCBLContent Lr_JCBL = new JCBLContent();
		Lr_JCBL.init(getGlobal());
		MCBLContent Lr_MCBL = new MCBLContent();
		Lr_MCBL.init(getGlobal());
		String tseqno = null;
		Date postdate = butil.getBankDate(_pdate, -1);
		// Appending eight 9s gives the highest sequence number for _lastdate, so any entry dated
		// after it compares greater.
		tseqno = bformat.formatDate(_lastdate, "YYYYMMDD") + "99999999";
		{
			java.sql.Date sql_postdate = new java.sql.Date(postdate.getTime());
			ResultSet rs_mcbl_bf = C_SelHMCBL_BF(conn, sql_postdate, _custacct,
					_custcode, _xchgmkt);
			// With no previous-day row, the replay starts from an empty MCBLContent.
			if (rs_mcbl_bf.next()) {
				Lr_MCBL.fetchResult(rs_mcbl_bf);
			}
			ResultSet rs_jcbl = C_SelJCBL(conn, _custacct, _custcode, _xchgmkt,
					_pdate);
			while (rs_jcbl.next()) {
				Lr_JCBL.fetchResult(rs_jcbl);
				// An IN or IP entry ends the replay, and no later entry is applied.
				if (Lr_JCBL.getCbreftype().equals("IN")
						|| Lr_JCBL.getCbreftype().equals("IP")) {
					break;
				}
				if (fsutil.gt(Lr_JCBL.getSeqno(), tseqno)) {
					break;
				}
				HashMap hash_cb = sbtp016_2.sbtp016_2_post_cash_margin_balance(
						conn, Lr_JCBL, Lr_MCBL, Lr_JCBL.getHavestock());
				// Each posting returns fresh content objects, which must replace the locals before
				// the next entry is replayed.
				Lr_JCBL = (JCBLContent) hash_cb.get("Lr_JCBL");
				Lr_MCBL = (MCBLContent) hash_cb.get("Lr_MCBL");
			}
			rs_mcbl_bf.close();
			rs_jcbl.close();
		}
		HashMap _hash = new HashMap();
		_hash.put("cashbalance", Lr_MCBL.getCashbalance());
		_hash.put("margbalance", Lr_MCBL.getMargbalance());
		_hash.put("availbalance", Lr_MCBL.getAvailbalance());
		_hash.put("availmargbalance", Lr_MCBL.getAvailmargbalance());
		return _hash;
	}

	/**
	 * Sums the net market value of each share in the BU02 rows and the portion of it used by the
	 * margin rate.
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

		
		// When the market-price flag is set, the commission is either one configured rate or a
		// per-share rate looked up for each row. Otherwise it is zero.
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

			_closeprice  = sbtp017_1.get_bidprice(conn, _sharecode, _pdate);
			boolean _margflag = slib.findShareCB_Marginable(conn,
					_sharecode, _pdate, "1");
			if (_margflag) {
				_margrate = slib.findCBMarginRate(conn, _custacct,
						_custcode, _sharecode, BigDecimal.ZERO, _pdate, "1",
						"" + Gr_MargRateFlag);
			} else {
				// A share that cannot be used for margin counts at 100%, so its pnused equals its
				// full market value.
				_margrate = ONE_HUNDRED;
			}
			
			if (calcoldcomm) {
				String custtype = kn_cust_commissiontype(conn, _custcode,
						_pdate);
				commrate = sbtp300_1.get_commrate(conn, _sharecode, custtype,
						_pdate);
			}
			
			// Example: 1000 units at 10 give 10000. A 0.5% commission leaves 9950. The VAT base is
			// then 0.5% of 9950, or 49.75. At 7% VAT that is 3.4825, leaving 9946.5175.
			mktval = fsutil.multiply(_suminunit, _closeprice);

			// 扣掉手續費，再扣營業稅
			mktval  = fsutil.minus(mktval, fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED)));
			BigDecimal tmp_amt =  fsutil.multiply(mktval, fsutil.divide(commrate, ONE_HUNDRED));
			tmp_amt = fsutil.multiply(tmp_amt, fsutil.divide(G_VatRate, ONE_HUNDRED));
			mktval = fsutil.minus(mktval, tmp_amt);
			_mktvalBU02  = mktval;

			_pnused02 = fsutil
					.multiply(_mktvalBU02, fsutil.divide(_margrate, ONE_HUNDRED));
			_SummktvalBU02 = fsutil.add(_SummktvalBU02, _mktvalBU02);
			_Sumpnused02 = fsutil.add(_Sumpnused02, _pnused02);
		}
		rs_bu02.close();
		HashMap ht = new HashMap();
		ht.put("mktvalbu02", _SummktvalBU02);
		ht.put("pnused02", _Sumpnused02);
		return ht;
	}

	/**
	 * Calendar numbers the days 1 for Sunday through 7 for Saturday, using the default time zone.
	 */
	private int getWeekDay(java.sql.Date _date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(_date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Returns zero when no row exists and reads only the first row. A SQL NULL fee comes back as
	 * null, not zero.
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
	 * Returns zero when no row exists and reads only the first row. A SQL NULL fee comes back as
	 * null.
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
}
