package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.JCCDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP010S6 extends SBAPostUnit {
	// =============================================== Local Variable ============================================================
	private SBTP010S1 sbtp010_1 = null;

	private String G_msg = "";
	private BigDecimal G_zero = BigDecimal.ZERO;

	private BigDecimal G_HUNDRED = SBTP010S6.ONE_HUNDRED;

	private BigDecimal G_VatRate = G_zero;
	private String G_text = "";
	/**
	 * G_NoFraction "1" drops decimals from commission and VAT. G_AllOddLotNotCalMPD "0" means MPD
	 * always applies.
	 */
	private String G_Split = "N", G_NoFraction = "0", G_AllOddLotNotCalMPD = "0";
	private boolean G_ALLODD = false;
	/**
	 * Marks the account whose odd-lot result is held in G_ALLODD. It starts as "x" so that the
	 * first call always runs the query.
	 */
	private String G_Account2 = "x";
	private boolean G_hasTONM = false;
	// =----------------------------------------------------------------------------------------------------------------------=

	private boolean sbtp010_6_AllTransactionsAreOddLot(Connection conn, String _account) throws Exception {
		boolean l_allodd = false;
		String l_sharecode = "";
		BigDecimal l_openunit = G_zero;

		// The result is cached per account: a repeat call for the same account skips the query and
		// returns G_ALLODD, so G_Account2 must change whenever the account does.
		if (!fsutil.eq(G_Account2, _account)) {
			ResultSet rs_op = C_SelOpenUnit(conn, _account);
			while (true) {
				if (!rs_op.next())
					break;
				l_sharecode = rs_op.getString("s_sharecode");
				l_openunit = rs_op.getBigDecimal("s_openunit");
				// Stops at the first share that is not an odd lot. An account with no open units
				// leaves l_allodd false.
				l_allodd = sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9);
				if (!l_allodd)
					break;
			}
			rs_op.close();
			G_ALLODD = l_allodd;
			G_Account2 = _account;
		} else {
			return G_ALLODD;
		}
		return G_ALLODD;
	}

	/**
	 * Spreads an already computed _commission over the rate tiers in proportion to the amount in
	 * each tier. For example, with commission 300, accumulated amount 1000, no previous amount and
	 * tiers 0-600 and 600-5000, the tiers get 600/1000*300=180 and 400/1000*300=120.
	 */
	private void sbtp010_6_calc_stepcommission(Connection conn, String tmpaccount, String _servicetype, BigDecimal accum_amt, BigDecimal prev_amt, BigDecimal _commission,
			int tmporderno, String _calcomm, String _commissioncode) throws Exception {

		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal jccdamt = G_zero;
		BigDecimal jccdcommamt = G_zero;
		ResultSet rs_rate = null;

		// Rates come from the commission code when _calcomm is "M", otherwise from the service type
		if (fsutil.eq(_calcomm, "M")) {

			rs_rate = C_SelTCRM1(conn, _commissioncode, PS.KNDATE);
		} else {

			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
		}

		while (true) {
			if (!rs_rate.next())
				break;
			l_fromvol = rs_rate.getBigDecimal(1);
			l_tovol = rs_rate.getBigDecimal(2);
			l_commrate = rs_rate.getBigDecimal(3);

			if (l_commrate == null) {
				G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
				dumpLog(G_msg);
				abort();
			}
			// A tier that starts exactly at the accumulated amount holds nothing, so the walk ends
			// there.
			if (fsutil.eq(l_fromvol, accum_amt)) {
				break;
			}

			if (fsutil.gt(l_tovol, prev_amt)) {
				if (fsutil.gt(l_tovol, accum_amt)) {
					jccdamt = accum_amt.subtract(prev_amt);
					prev_amt = accum_amt;
				} else {
					jccdamt = l_tovol.subtract(prev_amt);
					prev_amt = l_tovol;
				}

				// The share is rounded to 10 places, HALF_UP. A zero accumulated amount gives zero
				// rather than dividing by zero.
				if (!fsutil.eq(accum_amt, G_zero))
					jccdcommamt = _commission.multiply((jccdamt.divide(accum_amt, 10, RoundingMode.HALF_UP)));
				else
					jccdcommamt = G_zero;

				if (fsutil.eq(G_NoFraction, "1")) {
					jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
				}
			}

			Ex_InsTempJCCD(conn, tmpaccount, tmporderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
		}

		rs_rate.close();
	}

	/**
	 * With setting "0" MPD always applies. Otherwise it is skipped only when the account does not
	 * pass the setting-"2" check and both the account and the whole day are odd lot.
	 */
	private boolean sbtp010_6_CalMPD(Connection conn, boolean _alloddlot, String _account, Date _pdate, boolean _allDayODD) throws Exception {
		boolean _result = false;

		if (fsutil.eq(G_AllOddLotNotCalMPD, "0")) {
			_result = true;
		} else {
			if (sbtp010_6_CheckAccountCalMPD_2(conn, _account, _pdate)) {
				_result = true;
			} else {
				if (_alloddlot && _allDayODD) {
					_result = false;
				} else {
					_result = true;
				}
			}
		}
		return _result;
	}

	/**
	 * Checks whether MPD applies to the account when the odd-lot setting is "2",
	 * using the TONM table when it is available.
	 */

	private boolean sbtp010_6_CheckAccountCalMPD_2(Connection conn, String _account, Date _pdate) throws Exception {

		boolean _result = false;

		if (fsutil.eq(G_AllOddLotNotCalMPD, "2")) {
			if (G_hasTONM) {
				boolean existInTONM = sbtp010_6_isExistInTONM(conn, _account, _pdate);
				// An account listed in TONM does not get MPD. Without the TONM table, every
				// account gets it.
				if (!existInTONM) {
					_result = true;
				} else {
					_result = false;
				}
			} else {
				_result = true;
			}
		}
		return _result;
	}

	/**
	 * @param _account
	 *            = Account Number
	 * @param _commcode
	 *            = Commission Code
	 * @param _accamt
	 *            = Accumulate Trading Amount
	 * @param _orderamt
	 *            = Order Amount
	 */
	private HashMap sbtp010_6_find_mcomm(Connection conn, String _account, String _commcode, BigDecimal _accamt, int _orderno, String _volmethod, BigDecimal _orderamt,
			String _calratemethod, String _sharecode, String _servicetype) throws Exception {

		BigDecimal l_minperord = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal m_comm = G_zero;
		// The accumulated amount is passed as both range bounds, so only the tier that contains it
		// is read. A missing tier aborts the run.
		ResultSet rs_rate = C_SelTCRM(conn, _commcode, _accamt, _accamt, PS.KNDATE);
		if (rs_rate != null && rs_rate.next()) {

			l_minperord = rs_rate.getBigDecimal("s_minperord");
			l_commrate = rs_rate.getBigDecimal("s_commrate");
			l_fromvol = rs_rate.getBigDecimal("s_fromvolume");
			l_tovol = rs_rate.getBigDecimal("s_tovolume");
		} else {

			G_msg = "* Error * Commissioncode [" + _commcode + "] is not found in TCOMMCODE.";
			dumpLog(G_msg);
			abort();
		}
		rs_rate.close();

		if (fsutil.eq(_calratemethod, "F")) {

			// Volume method "D" charges on the order amount alone, and that amount is what gets
			// recorded in the JCCD row.
			if (fsutil.eq(_volmethod, "D")) {
				// The rate is a percentage: an amount of 100000 at rate 0.25 gives 250.
				m_comm = _orderamt.multiply((l_commrate.divide(G_HUNDRED)));
				_accamt = _orderamt;
			} else {
				m_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			}

			if (fsutil.eq(G_NoFraction, "1")) {

				m_comm = new BigDecimal(bformat.formatDecimal(m_comm, "#############0"));
			}
		} else if (fsutil.eq(_calratemethod, "R")) {

			// Rate method "R" takes the commission, rate and minimum per order from out parameters
			// 6, 7 and 8 of the stored call.
			CallableStatement c_rate = C_Selprecomm_mrater(conn, _account, PS.KNDATE, _sharecode, _servicetype, _orderamt);

			m_comm = c_rate.getBigDecimal(6);
			l_commrate = c_rate.getBigDecimal(7);
			l_minperord = c_rate.getBigDecimal(8);
		}

		Ex_InsTempJCCD2(conn, _account, _orderno, l_fromvol, l_tovol, l_commrate, _accamt, m_comm, l_minperord);
		HashMap _hash = new HashMap();
		_hash.put("m_comm", m_comm);
		_hash.put("commrate", l_commrate);
		_hash.put("minperord", l_minperord);

		return _hash;
	}

	private BigDecimal sbtp010_6_find_vat_rate(Connection conn, Date _pdate) throws Exception {
		BigDecimal result = G_zero;
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_effdate, s_vatrate ");
		knsql.append("  from tvr ");
		// Uses the newest VAT rate effective on or before the date. If no rate has taken effect
		// yet, it returns zero.
		knsql.append(" where s_effdate <= ?s_effdate ");
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("s_effdate", _pdate);

		ResultSet rs = knsql.executeQuery(conn);

		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_vatrate");
		}
		rs.close();

		return result;
	}

	private HashMap sbtp010_6_find_vcomm(Connection conn, String _account, String _servicetype, BigDecimal _amt, boolean _flag, int _orderno, BigDecimal _accamt) throws Exception {
		BigDecimal v_comm = G_zero;
		int jccdorderno = _orderno;
		String tmpaccount = _account;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal last_step = G_zero;
		BigDecimal jccdamt = G_zero;
		BigDecimal jccdcommamt = G_zero;
		// For split orders the rates come from the account returned by C_SelAdj1, but the JCCD
		// rows stay under the original account.
		if (fsutil.eq(G_Split, "Y")) {
			tmpaccount = C_SelAdj1(conn, _account);
		}
		ResultSet rs_rate = null;

		if (_flag) {
			// 1. Single rate of the tier that holds the amount
			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm";
					dumpLog(G_msg);
					abort();
				}

				// Picks the first tier whose upper bound reaches the amount. If no tier reaches
				// it, the last tier read sets the rate.
				if (fsutil.le(_amt, l_tovol)) {
					break;
				}
			}
			rs_rate.close();

			// The chosen rate applies to _accamt, not to the amount that chose the tier.
			v_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			// Insert TEMP_JCCD
			Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, _accamt, v_comm);
		} else {
			// 2. Step
			last_step = G_zero;
			jccdamt = G_zero;
			jccdcommamt = G_zero;
			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm";
					dumpLog(G_msg);
					abort();
				}

				// Marginal pricing: each tier charges only the part of the amount inside it. For
				// tiers 0-1000 at 0.2 and 1000-5000 at 0.1, an amount of 3000 gives 2 + 2 = 4.
				if (fsutil.gt(l_fromvol, _amt)) {
					break;
				}

				if (fsutil.gt(l_tovol, _amt)) {
					v_comm = v_comm.add(_amt.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = _amt.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				} else {
					v_comm = v_comm.add(l_tovol.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = l_tovol.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				}
				// Per-tier JCCD rows are written only when AvgCommRoundUp is "1".
				if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
					Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
				}
				// The next tier's portion starts at this tier's upper bound.
				last_step = l_tovol;
			}
			rs_rate.close();
		}
		HashMap _hash = new HashMap();
		_hash.put("v_comm", v_comm);
		_hash.put("commrate", l_commrate);
		return _hash;
	}

	private HashMap sbtp010_6_find_vcommMonth(Connection conn, String _account, String _servicetype, BigDecimal _amtmonth, BigDecimal _amt, boolean _flag, int _orderno,
			BigDecimal _accamt) throws Exception {
		BigDecimal l_commrate = null;
		BigDecimal v_comm = G_zero;
		int jccdorderno = _orderno;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		// Rate tiers of the account and service type
		ResultSet rs_rate = C_SelCMETHOD_VRATE(conn, _account, _servicetype, PS.KNDATE);
		// The monthly amount chooses the tier or tiers, and the rates are charged on _accamt or
		// _amt.
		if (_flag) {
			// 1. Single rate of the tier that holds the monthly amount
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + _account + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
					dumpLog(G_msg);
					abort();
				}
				if (fsutil.le(_amtmonth, l_tovol)) {
					break;
				}
			}
			rs_rate.close();
			v_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			// insert into TEMP_JCCD
			Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, _amt, v_comm);
		} else {
			// 2. Step
			BigDecimal last_step = G_zero;
			BigDecimal jccdamt = G_zero;
			BigDecimal jccdcommamt = G_zero;
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + _account + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
					dumpLog(G_msg);
					abort();
				}
				// Tiers are walked by the monthly amount, but each portion is measured on _amt.
				if (fsutil.gt(l_fromvol, _amtmonth)) {
					break;
				}
				if (fsutil.gt(l_tovol, _amtmonth)) {
					v_comm = v_comm.add(_amt.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = _amt.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				} else {
					v_comm = v_comm.add(l_tovol.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = l_tovol.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				}
				if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
					Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
				}
				last_step = l_tovol;
			}
			rs_rate.close();
		}
		HashMap _hash = new HashMap();
		_hash.put("v_comm", v_comm);
		_hash.put("commrate", l_commrate);
		return _hash;
	}

	private String sbtp010_6_findcustacct(Connection conn, Connection refconn, String _account) throws Exception {
		// Look up the customer account in TACC
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct ");
		knsql.append("  from tacc ");
		knsql.append(" where s_account = ?s_account ");
		knsql.setParameter("s_account", _account);

		ResultSet rs = knsql.executeQuery(refconn);

		if (rs != null && rs.next()) {

			return rs.getString("s_custacct");
		}
		// An account missing from TACC aborts the run.
		G_msg = "* Error Account = [" + _account + "] Not Found AccountType in TCA [" + G_Split + "]";
		abort();
		return null;
	}

	private BigDecimal sbtp010_6_findvatamt(String _vatflag, BigDecimal _commission) throws Exception {
		BigDecimal vatamt = G_zero;
		// With a null or "0" flag the commission already includes VAT, so VAT is taken out as
		// rate/(100+rate): 107 at 7 gives 7. Any other flag adds VAT on top: 100 at 7 gives 7.
		if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
			vatamt = _commission.multiply((G_VatRate.divide((ONE_HUNDRED.add(G_VatRate)), 10, RoundingMode.HALF_UP)));
		} else {
			vatamt = _commission.multiply((G_VatRate.divide(ONE_HUNDRED)));
		}

		if (fsutil.eq(G_NoFraction, "1")) {
			vatamt = new BigDecimal(bformat.formatDecimal(vatamt, "#############0"));
		}
		return vatamt;
	}

	private void sbtp010_6_GenJCCD(Connection conn, String _account, String _custcode) throws Exception {
		JCCDContent jccd_rec = new JCCDContent();
		jccd_rec.init(getGlobal());

		BigDecimal l_tradevol = G_zero;

		int l_orderno = 0;
		ResultSet Lr_JCCD2 = null;

		ResultSet rs_jccd = C_SelJCCD3(conn, _account);
		// Every JCCD4 row of the account is written once for each JCCD3 record, using that
		// record's fields.
		while (rs_jccd.next()) {
			jccd_rec.fetchResult(rs_jccd);
			Lr_JCCD2 = C_SelJCCD4(conn, _account);
			while (Lr_JCCD2.next()) {
				l_orderno = Lr_JCCD2.getInt("s_orderno");

				// Volume method "O" replaces the trade volume with the traded volume of each
				// order.
				if (fsutil.eq(jccd_rec.getCalvolmethod(), "O")) {

					l_tradevol = C_SelJTR6(conn, jccd_rec.getCustcode(), l_orderno);
					jccd_rec.setTradevolume(l_tradevol);
				}

				jccd_rec.setOrderno(l_orderno);
				jccd_rec.setCommfromvol(Lr_JCCD2.getBigDecimal("s_commfromvol"));
				jccd_rec.setCommtovol(Lr_JCCD2.getBigDecimal("s_commtovol"));
				jccd_rec.setCommrate(Lr_JCCD2.getBigDecimal("s_commrate"));
				jccd_rec.setCalvolume(Lr_JCCD2.getBigDecimal("s_calvolume"));
				jccd_rec.setCommamt(Lr_JCCD2.getBigDecimal("s_commamt"));

				jccd_rec.insert(conn);
			}
			Lr_JCCD2.close();
		}
		rs_jccd.close();

		// Clears the work rows only after all of them have been copied into JCCD.
		Ex_DelJCCD2(conn);
	}

	private void sbtp010_6_CalCommSplit(Connection conn, Connection refconn, String _xchgmkt) throws Exception {
		CallableStatement c_rate = null;
		int l_orderno = 0;
		String l_method1 = "";
		BigDecimal l_commrate = G_zero;
		BigDecimal l_minperord = G_zero;
		BigDecimal l_minperday = G_zero;
		String l_calvolmethod = "";
		String l_calratemethod = "";
		String l_calcustmethod = "";

		ResultSet Lr_Sp = C_SelOrderSplit(conn);
		// First pass: refresh each split order's rates from its own method before the commission
		// is computed.
		while (Lr_Sp.next()) {
			l_orderno = Lr_Sp.getInt("s_orderno");
			l_method1 = Lr_Sp.getString("s_method1");
			l_commrate = Lr_Sp.getBigDecimal("s_commrate");
			l_minperord = Lr_Sp.getBigDecimal("s_minperord");
			l_minperday = Lr_Sp.getBigDecimal("s_minperday");
			l_calvolmethod = Lr_Sp.getString("s_calvolmethod");
			l_calratemethod = Lr_Sp.getString("s_calratemethod");
			l_calcustmethod = Lr_Sp.getString("s_calcustmethod");
			if (fsutil.eq(l_method1, "F")) {
				c_rate = C_SelCMETHOD_FRATE(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_commrate = c_rate.getBigDecimal(4);
				l_minperord = c_rate.getBigDecimal(5);
				l_minperday = c_rate.getBigDecimal(6);
			} else if (fsutil.eq(l_method1, "S")) {
				c_rate = C_SelCMETHOD_SMIN(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_minperord = c_rate.getBigDecimal(4);
				l_minperday = c_rate.getBigDecimal(5);
			} else if (fsutil.eq(l_method1, "V")) {

				c_rate = C_SelCMETHOD_V(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_calvolmethod = Lr_Sp.getString(5);
				l_calratemethod = Lr_Sp.getString(6);
				l_calcustmethod = Lr_Sp.getString(7);
				l_minperord = c_rate.getBigDecimal(8);
				l_minperday = c_rate.getBigDecimal(9);
				// For method "V", only volume method "O" keeps the split. Any other value removes
				// the order's adjustment and skips the update.
				if (l_calvolmethod == null || !fsutil.eq(l_calvolmethod, "O")) {
					Ex_DelAdj(conn, l_orderno);
					continue;
				}
			} else {
				// Split orders with an unknown method are left as they are.
				continue;
			}

			Ex_UpdSp(conn, l_commrate, l_minperord, l_minperday, l_calvolmethod, l_calratemethod, l_calcustmethod, l_orderno, Lr_Sp.getString("refno"));
		}
		Lr_Sp.close();

		// ======Execut SP Calcommssion FIX , SHARE , VOLUME
		G_Split = "N";

		String l_vatflag = "";

		ResultSet rs_return = null;
		Lr_Sp = C_SelOrderSplit1(conn);
		while (Lr_Sp.next()) {
			G_Split = "Y";
			l_orderno = Lr_Sp.getInt("s_orderno");
			l_method1 = Lr_Sp.getString("s_method1");
			// The order's JTR account is updated before its commission is computed.
			Ex_UpdJTRAccount(conn, l_orderno);
			l_vatflag = "1";

			// Commission of the split order by its method
			if (fsutil.eq(l_method1, "F")) {
				cal_Comm_Fix_rate(conn, String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			} else if (fsutil.eq(l_method1, "S")) {
				cal_Comm_Share(conn, String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			} else if (fsutil.eq(l_method1, "V")) {
				cal_Comm_Volume(conn, refconn, String.valueOf(l_orderno), String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			}

			// Update the accounts returned for this order
			rs_return = C_SelReturnAccount(conn, l_orderno);
			while (rs_return.next()) {
				Ex_UpdReturnAcount(conn, rs_return.getString("s_account"), rs_return.getString("s_custcode"), rs_return.getString("s_refno"));
			}
			rs_return.close();
		}
		Lr_Sp.close();
		G_Split = "N";
	}
}
