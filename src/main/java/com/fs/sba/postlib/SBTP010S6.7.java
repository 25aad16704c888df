package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCCDContent;
import com.fs.dev.smart.db.LJCCDContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit that rewrites commission, VAT and net amount on jtr rows so that per-order or
 * per-account totals, and per-day minimum commission, are spread across the individual refers.
 */
public class SBTP010S6 extends SBAPostUnit {

	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = ONE_HUNDRED;
	private String G_Vatflag = ""; 						// vat flag
	/**
	 * With "0" the VAT share of each refer is recomputed from its commission; otherwise the refer
	 * takes a slice of the remaining VAT in proportion to its commission.
	 */
	private String G_ADJFIXCOMM = "0"; // ปรับเศษอัตราคอมเป็น 0=fix vat, 1=fix commission
	/**
	 * "1" rounds each allocated commission and VAT to a whole number with the pattern
	 * "#############0".
	 */
	private String G_NoFraction = "0"; // ลบค่าทศนิยม
	private boolean G_hasTFSS = false; // check Custommer Model TFSS and OTC Not Branch.

	//*******************************************************************
	// DATABASE FUNCTION
	//*******************************************************************

	private void Ex_UpdJTR1(Connection conn, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub, BigDecimal _commrate, String _packagetype, String _refno, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt         = ?s_amt, ");
		knsql.append("       s_commsub     = ?s_commsub, ");
		knsql.append("       s_vatsub      = ?s_vatsub, ");
		knsql.append("       s_commrate    = ?s_commrate, ");
		knsql.append("       s_packagetype = ?s_packagetype ");
		knsql.append(" where s_refno       = ?s_refno ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_packagetype", _packagetype);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR1_TFSS(Connection conn, BigDecimal _commrate, String _sharecode, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_commrate    = ?s_commrate ");
		knsql.append(" where s_sharecode   = ?s_sharecode ");
		knsql.append("   and s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR2(Connection conn, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		// Resets s_amt to gross value for every row of the account, service type and market,
		// before any commission or VAT is added or taken off.
		knsql.append("   set s_amt = s_unit*s_price*s_multiplier ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR4(Connection conn, BigDecimal _groupno, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		// The 'F' flag and group number mark the rows that later updates select on; they stay
		// marked until the flags are cleared for the market.
		knsql.append("   set s_refgrpflag  = 'F', ");
		knsql.append("       s_groupno     = ?s_groupno ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_groupno", _groupno);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR5(Connection conn, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		// Clears every 'F' row of the market, not only one account, back to flag '0' with group
		// number and rate zero.
		knsql.append("   set s_refgrpflag = '0', ");
		knsql.append("       s_groupno    = 0, ");
		knsql.append("       s_commrate   = 0 ");
		knsql.append(" where s_refgrpflag = 'F' ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR6(Connection conn, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub, String _packagetype, String _account, String _refno, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt         = ?s_amt, ");
		knsql.append("       s_commsub     = ?s_commsub, ");
		knsql.append("       s_vatsub      = ?s_vatsub, ");
		knsql.append("       s_packagetype = ?s_packagetype ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_refno       = ?s_refno ");
		// Only refers still flagged 'F' are written, so rows outside the current grouping keep
		// their amounts.
		knsql.append("   and s_refgrpflag  = 'F' ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_packagetype", _packagetype);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTR7(Connection conn, String _reftype, Date _refdate, String _refno, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt        = ?s_amt, ");
		knsql.append("       s_commsub    = ?s_commsub, ");
		knsql.append("       s_vatsub     = ?s_vatsub ");
		knsql.append(" where s_reftype    = ?s_reftype ");
		knsql.append("   and s_refdate    = ?s_refdate ");
		knsql.append("   and s_refno      = ?s_refno ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdJTRAccount(Connection conn, int _orderno) throws Exception {
		// The temporary table name is resolved through the connection on each call.
		String tmp_jtr = getTableName(conn, "tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + tmp_jtr + " ");
		knsql.append("   set s_account  = ?s_account, ");
		knsql.append("       s_custcode = ?s_custcode ");
		knsql.append(" where s_orderno  = ?s_orderno ");

		// Both account and customer code become the order number as text, e.g. order 123 gives
		// "123", so each order is grouped on its own.
		knsql.setParameter("s_account", String.valueOf(_orderno));
		knsql.setParameter("s_custcode", String.valueOf(_orderno));
		knsql.setParameter("s_orderno", _orderno);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdReturnAcount(Connection conn, String _account, String _custcode, String _refno) throws Exception {
		String tmp_jtr = getTableName(conn, "tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + tmp_jtr + " ");
		knsql.append("   set s_account  = ?s_account, ");
		knsql.append("       s_custcode = ?s_custcode ");
		knsql.append(" where s_refno  = ?s_refno ");

		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}
	private void Ex_UpdSp(Connection conn, BigDecimal _commrate, BigDecimal _minperord, BigDecimal _minperday, String _calvolmethod, String _calratemethod, String _calcustmethod, int _orderno, String _refno) throws Exception {
		// Update Column Method each Commission Setup Table (OrdAdjMincomm...)
		String OrdAdjMincomm2 = getTableName(conn, "OrdAdjMincomm2");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + OrdAdjMincomm2 + " ");
		knsql.append("   set s_commrate      = ?s_commrate ,");
		knsql.append("       s_minperord     = ?s_minperord, ");
		knsql.append("       s_minperday     = ?s_minperday, ");
		knsql.append("       s_calvolmethod  = ?s_calvolmethod, ");
		knsql.append("       s_calratemethod = ?s_calratemethod, ");
		knsql.append("       s_calcustmethod = ?s_calcustmethod ");
		knsql.append(" where s_orderno       = ?s_orderno ");

		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_minperord", _minperord);
		knsql.setParameter("s_minperday", _minperday);
		knsql.setParameter("s_calvolmethod", _calvolmethod);
		knsql.setParameter("s_calratemethod", _calratemethod);
		knsql.setParameter("s_calcustmethod", _calcustmethod);
		knsql.setParameter("s_orderno", _orderno);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}

	//******************** Insert log record of JCCD **************** //
	private int insertLogJCCD(Connection conn, JCCDContent jccd_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception {
		LJCCDContent ljccd_rec = new LJCCDContent();
		ljccd_rec.init(getGlobal());
		ljccd_rec.retain(jccd_rec);
		ljccd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljccd_rec.setLoguserid(getGlobal().getFsUser());
		ljccd_rec.setLoguserbranch(getGlobal().getFsBranch());
		ljccd_rec.setLogprogname(getProgname());
		ljccd_rec.setLogeditdate(PS.KNDATE);
		ljccd_rec.setLogaction(_logaction);
		ljccd_rec.setLogoldflag(_logoldflag);
		ljccd_rec.setLogseqno(_logseqno);

		return ljccd_rec.insert(conn);
	}

	//*******************************************************************
	// 	CURSOR FUNCTION
	//*******************************************************************
	private void prepareTCC2(Connection conn) {
	}

	/**
	 * Puts the remaining commission and VAT onto the last refer of the account, then recomputes
	 * step commission when the rate method is "R".
	 */
	private void sbtp010_6_adj_lastrefer(Connection conn, String _account, String _servicetype, BigDecimal _total_comm, BigDecimal _total_vat, BigDecimal _last_vol, String _ratemethod, String _calcomm, String _commisioncode, String _xchgmkt) throws Exception {
		BigDecimal Calamount = G_zero;		// amount
		String last_refno = "";			// refno
		String last_reftype = "";		// reftype
		BigDecimal last_amt = G_zero; 		// amount
		BigDecimal total_amt = G_zero; 		// amount

		BigDecimal last_comm = G_zero;
		BigDecimal last_vat = G_zero;
		BigDecimal total_comm = G_zero;
		BigDecimal total_vat = G_zero;

		BigDecimal all_amt = G_zero;			// keep qty all in group refer .

		// last refer of this customer
		ResultSet rs_jtr = C_SelJTR422(conn, _account, _servicetype, _xchgmkt);
		// With no row found, reference type stays "" and falls to the non-BU/BH/LB branch.
		if (rs_jtr != null && rs_jtr.next()) {
			last_refno = rs_jtr.getString("s_refno");
			last_reftype = rs_jtr.getString("s_reftype");
			last_amt = rs_jtr.getBigDecimal("s_amt");
			last_comm = rs_jtr.getBigDecimal("s_commsub");
			last_vat = rs_jtr.getBigDecimal("s_vatsub");
		}

		// For BU, BH and LB the commission and VAT are added to the amount and to the refer's
		// existing commission and VAT. Other types have them taken off.
		if (butil.isInset(last_reftype, "BU,BH,LB")) {
			total_amt = last_amt.add(_total_comm).add(_total_vat);
			total_comm = last_comm.add(_total_comm);
			total_vat = last_vat.add(_total_vat);
		} else {
			total_amt = Calamount.subtract(_total_comm).subtract(_total_vat);
		}

		Ex_UpdJTR1(conn,
				total_amt, //,REC.s_amt
				total_comm, //,REC.s_commsub
				total_vat, //,REC.s_vatsub
				G_zero, //,REC.s_commrate
				C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), //,REC.s_packagetype
				last_refno, //,REC.s_refno
				_xchgmkt);

		if (fsutil.eq(_ratemethod, "R")) {
			all_amt = _last_vol;
			// Order number 0 is passed because this runs per account, not per order.
			sbtp010_6_calc_stepcommission(conn, _account, _servicetype, all_amt, _last_vol, _total_comm, 0, _calcomm, _commisioncode);
		}
	}

	/**
	 * Splits a commission total across refers by volume share, using the order's refers for method
	 * "O" and the account's refers otherwise.
	 */
	private void sbtp010_6_adj_refer(Connection conn, String _account, int _orderno, BigDecimal total_comm, BigDecimal total_volume, String _vatflag, String _xchgmkt, String _calvolmethod) throws Exception {
		String l_reftype = null;
		Date l_refdate = null; 			// refdate
		String l_refno = null; 			// refno
		String l_side = null; 			// side
		BigDecimal l_calvol = G_zero; 		// totalvol
		BigDecimal Calamount = G_zero; 	// amount
		BigDecimal _commission = G_zero;
		BigDecimal _volume = G_zero;
		BigDecimal _vat = G_zero;
		BigDecimal _amount = G_zero; 		// amount

		ResultSet rs_jtr = null;
		if (fsutil.eq(_calvolmethod, "O")) {
			// refers of the order
			rs_jtr = C_SelJTR20(conn, _account, _orderno, _xchgmkt);
			while (rs_jtr.next()) {
				l_reftype = rs_jtr.getString("s_reftype");
				l_refdate = rs_jtr.getDate("s_refdate");
				l_refno = rs_jtr.getString("s_refno");
				l_side = rs_jtr.getString("s_reftype");
				l_calvol = rs_jtr.getBigDecimal("s_amt");
				Calamount = rs_jtr.getBigDecimal("s_amt2");

				// Takes off what the previous refer received before sharing out the rest. The last
				// refer therefore takes whatever remains, rounding included. Example: commission
				// 100 over volume 1000; a 400 refer gets 100*400/1000 = 40, then a 600 refer gets
				// 60*600/600 = 60.
				total_comm = total_comm.subtract(_commission);
				total_volume = total_volume.subtract(_volume);

				_commission = total_comm.multiply(l_calvol.divide(total_volume));
				if (fsutil.eq(G_NoFraction, "1"))
					_commission = new BigDecimal(bformat.formatDecimal(_commission, "#############0"));

				_volume = l_calvol;
				_vat = sbtp010_6_findvatamt(_vatflag, _commission);
				// A null or "0" VAT flag means the allocated figure includes VAT, so VAT is taken
				// out of it to leave net commission.
				if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
					_commission = _commission.subtract(_vat);
				}
				if (butil.isInset(l_side, "BU,BH,LB")) {
					_amount = Calamount.add(_commission).add(_vat);
				} else {
					_amount = Calamount.subtract(_commission).subtract(_vat);
				}

				Ex_UpdJTR7(conn,
						l_reftype, //,REC.s_reftype
						l_refdate, //,REC.s_refdate
						l_refno, //,REC.s_refno
						_amount, //,REC.s_amt
						_commission, //,REC.s_commsub
						_vat); //,REC.s_vatsub
			}
			rs_jtr.close();
		} else {
			// refers of the account
			rs_jtr = C_SelJTR21(conn, _account, _xchgmkt);
			while (rs_jtr.next()) {
				l_reftype = rs_jtr.getString("s_reftype");
				l_refdate = rs_jtr.getDate("s_refdate");
				l_refno = rs_jtr.getString("s_refno");
				l_side = rs_jtr.getString("s_reftype");
				l_calvol = rs_jtr.getBigDecimal("s_amt");
				Calamount = rs_jtr.getBigDecimal("s_amt2");

				total_comm = total_comm.subtract(_commission);
				total_volume = total_volume.subtract(_volume);

				_commission = total_comm.multiply(l_calvol.divide(total_volume));
				if (fsutil.eq(G_NoFraction, "1"))
					_commission = new BigDecimal(bformat.formatDecimal(_commission, "#############0"));

				_volume = l_calvol;
				_vat = sbtp010_6_findvatamt(_vatflag, _commission);
				if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
					_commission = _commission.subtract(_vat);
				}
				if (butil.isInset(l_side, "BU,BH,LB")) {
					_amount = Calamount.add(_commission).add(_vat);
				} else {
					_amount = Calamount.subtract(_commission).subtract(_vat);
				}

				Ex_UpdJTR7(conn,
						l_reftype, //,REC.s_reftype
						l_refdate, //,REC.s_refdate
						l_refno, //,REC.s_refno
						_amount, //,REC.s_amt
						_commission, //,REC.s_commsub
						_vat); //,REC.s_vatsub
			}
			rs_jtr.close();
		}
	}

	// Calculate Much Commision to amtust Custommer Fix Per Day Rate
	private void sbtp010_6_AdjCommFixRate(Connection conn, String _xchgmkt) throws Exception {
		// Starting value is expected to differ from the first customer code, so the VAT flag
		// lookup runs on the first row. After that it runs only when the code changes, which
		// relies on rows of one customer arriving together.
		String buffcustcode = "xxxxx";
		String l_custcode = "";
		String l_account = ""; 		// account
		BigDecimal l_comm = G_zero;
		BigDecimal l_vat = G_zero;
		BigDecimal l_minperday = G_zero;
		BigDecimal l_amt = G_zero; 		// amount
		BigDecimal MinPerDay = G_zero;
		BigDecimal total_remain_comm = G_zero;
		BigDecimal total_remain_vat = G_zero;

		String l_vatflag = "";
		String last_refno = ""; 							// refno
		String l_refno = ""; 								// refno
		String l_side = ""; 									// side
		BigDecimal seq_amt = G_zero; 							// amount
		BigDecimal Calamount = G_zero; 						// amount
		String l_sharecode = "";
		String l_servicetype = "";
		BigDecimal l_commission = G_zero;
		BigDecimal l_vatamt = G_zero;
		BigDecimal l_commrate = G_zero; 						//comm
		BigDecimal l_amount = G_zero; 						// amount

		//=> sum by Account
		ResultSet rs_jtr = C_SelJTR10(conn, _xchgmkt);
		while (rs_jtr.next()) {
			l_custcode = rs_jtr.getString("s_custcode");
			l_account = rs_jtr.getString("s_account");
			l_comm = rs_jtr.getBigDecimal("s_commsub");
			l_vat = rs_jtr.getBigDecimal("s_vatsub");
			l_minperday = rs_jtr.getBigDecimal("s_groupno");
			l_amt = rs_jtr.getBigDecimal("s_amt");

			// The minimum per day is carried in s_groupno scaled by 100, e.g. 5000 gives 50.00.
			MinPerDay = l_minperday.divide(G_HUNDRED);

			CustomerLibrary custlib = new CustomerLibrary(getGlobal(), l_custcode);
			if (!fsutil.eq(buffcustcode, l_custcode)) {
				l_vatflag = custlib.getCustomerFlagString(conn, "EQUITYTRADE", "VATFLAG", null);
				G_Vatflag = l_vatflag;
				buffcustcode = l_custcode;
			}
			// When VAT is charged on top, only commission is compared with the minimum. Otherwise
			// commission plus VAT is compared.
			if (G_Vatflag != null && !fsutil.eq(G_Vatflag, "0")) {
				total_remain_comm = l_comm;
			} else {
				total_remain_comm = l_comm.add(l_vat);
			}

			if (fsutil.gt(MinPerDay, total_remain_comm)) {
				//=> Seek Last Refer
				last_refno = C_SelJTR11(conn, l_account, _xchgmkt);
				// VAT on the whole minimum is worked out once; later refers draw it down and the
				// last refer takes the rest.
				total_remain_vat = sbtp010_6_findvatamt(G_Vatflag, MinPerDay);

				ResultSet rs_jtr12 = C_SelJTR12(conn, l_account, _xchgmkt);
				while (rs_jtr12.next()) {
					l_refno = rs_jtr12.getString("s_refno");
					l_side = rs_jtr12.getString("s_reftype");
					seq_amt = rs_jtr12.getBigDecimal("s_amt");
					Calamount = rs_jtr12.getBigDecimal("s_amt2");

					l_sharecode = rs_jtr12.getString("s_sharecode");
					l_servicetype = rs_jtr12.getString("s_servicetype");

					// "1" shares the minimum by amount. Example: minimum 100, account amount 1000;
					// a 250 refer gets 25, leaving 75 over 750.
					if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
						if (fsutil.eq(last_refno, l_refno)) {
							l_commission = MinPerDay;
							l_vatamt = total_remain_vat;
						} else {
							// A zero remaining amount gives zero commission instead of a division
							// by zero.
							if (!fsutil.eq(l_amt, G_zero)) {
								l_commission = MinPerDay.multiply(seq_amt.divide(l_amt));
								if (fsutil.eq(G_NoFraction, "1"))
									l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
							} else
								l_commission = G_zero;

							if (fsutil.eq(G_ADJFIXCOMM, "0")) {
								l_vatamt = sbtp010_6_findvatamt(G_Vatflag, l_commission);
							} else if (!fsutil.eq(MinPerDay, 0)) {
								l_vatamt = total_remain_vat.multiply(l_commission.divide(MinPerDay));
								if (fsutil.eq(G_NoFraction, "1"))
									l_vatamt = new BigDecimal(bformat.formatDecimal(l_vatamt, "#############0"));
							} else
								l_vatamt = G_zero;
						}
					} else if (fsutil.eq(PS.AvgCommRoundUp, "0")) {
						// "0" charges each earlier refer at its own rate, replaced by the TFSS
						// rate when that customer model applies. The last refer absorbs what is
						// left of the minimum, even if that is negative.
						if (fsutil.eq(last_refno, l_refno)) {
							l_commission = MinPerDay;
							l_vatamt = total_remain_vat;
						} else {
							l_commrate = C_SelJTR13(conn, l_account, l_refno, _xchgmkt);
							if (G_hasTFSS) {
								l_commrate = sbtp010_6_getTFSSRate(conn, l_account, l_sharecode, l_servicetype, l_commrate);
							}
							l_commission = seq_amt.multiply(l_commrate.divide(G_HUNDRED));
							if (fsutil.eq(G_NoFraction, "1"))
								l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));

							l_vatamt = sbtp010_6_findvatamt(G_Vatflag, l_commission);
						}
					}

					// Balances are reduced by the gross commission and VAT before the net-of-VAT
					// step below. The next refer therefore shares the true remainder.
					MinPerDay = MinPerDay.subtract(l_commission);
					total_remain_vat = total_remain_vat.subtract(l_vatamt);
					l_amt = l_amt.subtract(seq_amt);

					if (G_Vatflag == null || fsutil.eq(G_Vatflag, "0")) {
						l_commission = l_commission.subtract(l_vatamt);
					}

					if (butil.isInset(l_side, "BU,BH,LB")) {
						l_amount = Calamount.add(l_commission).add(l_vatamt);
					} else {
						l_amount = Calamount.subtract(l_commission).subtract(l_vatamt);
					}

					Ex_UpdJTR6(conn,
							l_amount, //,REC.s_amt
							l_commission, //,REC.s_commsub
							l_vatamt, //,REC.s_vatsub
							C_SelCPKT(conn, l_account, l_servicetype, PS.KNDATE), //,REC.s_packagetype
							l_account, //,REC.s_account
							l_refno, //,REC.s_refno
							_xchgmkt);
				}
				rs_jtr12.close();
			}
		}
		rs_jtr.close();
	}

}
