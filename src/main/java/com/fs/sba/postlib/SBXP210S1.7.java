package com.fs.sba.postlib;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP210S1 extends SBAPostUnit {
	// SBXP210S1 -- Corporate Action : XR exec xr by code (MCSM,MCSD,MXRD)
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary slib = new StockLibrary();
	private SharecodeContent share = null;
	private GenerateRefer grefer = GenerateRefer.getInstance();
	private BigDecimal G_zero = BigDecimal.ZERO;
	private String G_msg = "";
	private String G_RX_reftype = "RX";
	private String G_CBCompNameGen09 = "0";
	private String G_CBCustNameGen09 = "0";
	private String G_GenPP1X = "1";
	private String G_XRPP2IFIS = null;

	/**
	 * Reverses the MCSM balances for the MCSD rows of one reference, then deletes those MCSD rows.
	 * It does nothing unless G_CBCompNameGen09 or G_CBCustNameGen09 is "1". A share code of "*"
	 * covers every code under the reference; any other code covers only that code and sequence.
	 */
	private void sbxp210_delete_cscmpur09(Connection conn, String _xtreftype,
			Date _xtrefdate, String _xtrefno, String _delsharecode, int _seqno)
			throws Exception {
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		String _custacct = null;
		String _custcode = null;
		String _sharecode = null;
		String _purpose = null;

		BigDecimal _sumunit09 = G_zero;
		BigDecimal _sumamt09 = G_zero;

		ResultSet rs_mcsd = null;
		ResultSet rs_mcsm = null;

		if (fsutil.eq(G_CBCompNameGen09, "1")
				|| fsutil.eq(G_CBCustNameGen09, "1")) {

			if (fsutil.eq(_delsharecode, "*")) // multi code
			{
				rs_mcsd = C_SelMCSD2(conn, _xtreftype, _xtrefdate, _xtrefno);

				while (rs_mcsd.next()) {
					_custacct = rs_mcsd.getString("s_custacct");
					_custcode = rs_mcsd.getString("s_custcode");
					_sharecode = rs_mcsd.getString("s_sharecode");
					_purpose = rs_mcsd.getString("s_purpose");
					_sumunit09 = rs_mcsd.getBigDecimal("s_inunit");
					_sumamt09 = rs_mcsd.getBigDecimal("s_inamtmake");

					rs_mcsm = C_SelMCSM2(conn, _custacct, _custcode,
							_sharecode, _purpose);
					if (rs_mcsm != null && rs_mcsm.next()) {
						Lr_MCSM.fetchResult(rs_mcsm);

						// When the row's unit reaches or exceeds the held positive unit, the whole
						// MCSM row is removed rather than left at zero or below.
						if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
							// alldel
							Ex_DelMCSM1(conn, _custacct, _custcode, _sharecode,
									_purpose);
						} else if (fsutil.lt(_sumunit09, Lr_MCSM
								.getPositiveunit())) {
							// update
							Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit()
									.subtract(_sumunit09));
							// The same amount comes off both the moving-average and FIFO amounts.
							// For example, 1000 units with mavgamt 15000, less a row of 300 units
							// and 4500, leaves 700 units and 10500, and fifoamt also drops by
							// 4500.
							Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(
									_sumamt09));
							Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(
									_sumamt09));
							Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(),
									Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(),
									_custacct, _custcode, _sharecode, _purpose);
						}
					}
					rs_mcsm.close();
				} // rs_mcsd.next()
				rs_mcsd.close();
				// MCSD rows are deleted only after every row has been read and applied, because
				// the MCSM reversal needs their units and amounts.
				Ex_DelMCSD1(conn, _xtreftype, _xtrefdate, _xtrefno);
			} else {
				rs_mcsd = C_SelMCSD11(conn, _xtreftype, _xtrefdate, _xtrefno,
						_delsharecode, _seqno);
				while (rs_mcsd.next()) {
					_custacct = rs_mcsd.getString("s_custacct");
					_custcode = rs_mcsd.getString("s_custcode");
					_sharecode = rs_mcsd.getString("s_sharecode");
					_purpose = rs_mcsd.getString("s_purpose");
					_sumunit09 = rs_mcsd.getBigDecimal("s_inunit");
					_sumamt09 = rs_mcsd.getBigDecimal("s_inamtmake");

					rs_mcsm = C_SelMCSM2(conn, _custacct, _custcode,
							_sharecode, _purpose);
					if (rs_mcsm != null && rs_mcsm.next()) {
						Lr_MCSM.fetchResult(rs_mcsm);

						if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
							// alldel
							Ex_DelMCSM1(conn, _custacct, _custcode, _sharecode,
									_purpose);
						} else if (fsutil.lt(_sumunit09, Lr_MCSM
								.getPositiveunit())) {
							// update
							Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit()
									.subtract(_sumunit09));
							Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(
									_sumamt09));
							Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(
									_sumamt09));
							Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(),
									Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(),
									_custacct, _custcode, _sharecode, _purpose);
						}
					}
					rs_mcsm.close();
				} // rs_mcsd.next()
				rs_mcsd.close();
				// Deletes only the MCSD rows for this share code and sequence, so other codes
				// under the same reference stay.
				Ex_DelMCSD2(conn, _xtreftype, _xtrefdate, _xtrefno,
						_delsharecode, _seqno);
			}
		}
	}

	/**
	 * Returns true when the TXD count for the share and date is anything other than zero.
	 */
	private boolean sbxp210_is_xa_sharecode(Connection conn,
			String _sharecode, Date _xdate) throws Exception {
		int _countrow = 0;
		boolean _result = false;

		_countrow = C_SelTXD1(conn, _sharecode, _xdate);

		if (_countrow == 0) {
			_result = false;
		} else {
			_result = true;
		}
		return _result;
	}
	
	/**
	 * Builds and inserts one JCDD row from the MXRD odd comp unit, amount and tax, with sequence 1
	 * and the cd reference fields blank, dated 9999-12-31. As a side effect it also replaces the
	 * share field.
	 */
	private JCDDContent sbxp210_mov_mxrd2jcdd(Connection conn,
			Connection refconn, MXRDContent Lr_MXRD, String _subtype,
			String _transtype2, Date _paydate, Date _pdate, String _reftype,
			Date _refdate, String _refno, String _trxbranch, String _trxmktid,
			String _trxsettleid, String _trxteamid) throws Exception {

		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		Lr_JCDD.setCdreftype(" ");
		Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
		Lr_JCDD.setCdrefno(" ");
		Lr_JCDD.setCdseqno(0);
		Lr_JCDD.setSubtype(_subtype);
		Lr_JCDD.setTranstype1("5");
		Lr_JCDD.setTranstype2(_transtype2);
		// check closed account
		AccountContent acc = alib.getAccountData(conn, Lr_MXRD.getAccount(),
				"1");
		// Any status other than "N" sends the row to the error-port account with customer type
		// "5", and the change is logged.
		if (!fsutil.eq(acc.getAcctstatus(), "N")) {
			Lr_JCDD.setCusttype("5");
			Lr_JCDD.setCustacct(PS.ERRAccount.Custacct);
			Lr_JCDD.setCustcode(PS.ERRAccount.Custcode);
			Lr_JCDD.setAccount(PS.ERRAccount.Account);
			G_msg = "Change MXRD Closed Account [" + Lr_MXRD.getAccount()
					+ "] to Error Port.";
			dumpLog(G_msg);
		} else {
			Lr_JCDD.setCusttype(Lr_MXRD.getCusttype());
			Lr_JCDD.setCustacct(Lr_MXRD.getCustacct());
			Lr_JCDD.setCustcode(Lr_MXRD.getCustcode());
			Lr_JCDD.setAccount(Lr_MXRD.getAccount());
		}
		Lr_JCDD.setReftype(_reftype);
		Lr_JCDD.setRefdate(_refdate);
		Lr_JCDD.setRefno(_refno);
		Lr_JCDD.setSeqno(1);
		Lr_JCDD.setSharecode(Lr_MXRD.getSharecode());
		Lr_JCDD.setDuedate(_paydate);
		Lr_JCDD.setUnit(Lr_MXRD.getOddcompunitconfirm());
		Lr_JCDD.setPrice(G_zero);
		Lr_JCDD.setAmt(Lr_MXRD.getOddcompamt());
		Lr_JCDD.setTaxamt(Lr_MXRD.getOddcomptax());
		// Remaining, due-remaining and cheque-pass remaining amounts all start at the full amount.
		Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
		Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
		Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());

		share = slib.getSharecodeInfo(conn, Lr_MXRD.getSharecode());
		Lr_JCDD.setXchgmkt(share.getXchgmkt());
		
		Lr_JCDD.setEditdate(_pdate);
		Lr_JCDD.setBuyamt(G_zero);
		Lr_JCDD.setSellamt(G_zero);
		Lr_JCDD.setCostamt(G_zero);
		Lr_JCDD.setIntamt(G_zero);
		Lr_JCDD.setTrxbranch(_trxbranch);
		Lr_JCDD.setTrxmktid(_trxmktid);
		Lr_JCDD.setTrxsettleid(_trxsettleid);
		Lr_JCDD.setTrxteamid(_trxteamid);
		Lr_JCDD.insert(conn);
		return Lr_JCDD;
	}
	/**
	 * Moves holdings of the new share code from 1X to 0X purposes, and runs only while G_GenPP1X
	 * is "1". Each matching holding gets its own RX reference and its own MXRD update.
	 */
	private void sbxp210_post_1Xto0X(Connection conn, Connection refconn,
			TXRDContent Lr_TXRD, Date _tdate, String _flag) throws Exception {
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		BigDecimal _sumunit = G_zero;
		BigDecimal _sumcost = G_zero;
		String _rxreftype = null;
		Date _rxrefdate = null;
		String _rxrefrno = null;
		String _mompurpose = null;
		G_msg = "*** Change 1X to 0X of Share [" + Lr_TXRD.getNewsharecode()
				+ "] ***";
		dumpLog(G_msg);
		
		if (fsutil.eq(G_GenPP1X, "1")) {
			ResultSet rs_mcsm = null;
			
			rs_mcsm = C_SelMCSM4(conn, Lr_TXRD.getNewsharecode());
			while (rs_mcsm.next()) {
				Lr_MCSM.fetchResult(rs_mcsm);
				_mompurpose = "00";
				// Stock type "U" takes every purpose except "19", and stock type "C" takes only
				// "19".
				if ((fsutil.eq(Lr_TXRD.getStocktype(), "U") && (!fsutil.eq(
						Lr_MCSM.getPurpose(), "19")))
						|| ((fsutil.eq(Lr_TXRD.getStocktype(), "C")) && (fsutil
								.eq(Lr_MCSM.getPurpose(), "19")))) {
					_rxreftype = G_RX_reftype;
					_rxrefdate = Lr_TXRD.getRxrefdate();
					_rxrefrno = grefer.generateRefNo("#####", _rxreftype,
							_rxrefdate.toString());
					
					HashMap sum_hash = sbxp210_postmcsd_1Xto0X(conn, refconn,
								Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
								Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
								Lr_MCSM.getPurpose(), 
								_rxreftype, _rxrefdate, _rxrefrno, 
								_tdate, Lr_TXRD);
					
					_sumunit = (BigDecimal) sum_hash.get("sumunit");
					_sumcost = (BigDecimal) sum_hash.get("sumcost");

					// Keeps "0" plus the second character of the purpose, so "12" becomes "02".
					// The purpose must have at least two characters.
					_mompurpose = _mompurpose.substring(0, 1)
							+ Lr_MCSM.getPurpose().substring(1, 2);

					// Purpose "11" is the exception and maps to "21".
					if (fsutil.eq(Lr_MCSM.getPurpose(), "11"))
					{
						_mompurpose = "21";
					}

					Ex_UpdMXRD7(conn, _rxreftype, _rxrefdate, _rxrefrno,
							Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(),
							Lr_MCSM.getAccount(), _mompurpose, Lr_TXRD
									.getSeqno());

					// Temp data is written only when the flag is "1" and the summed unit is
					// positive.
					if (fsutil.eq(_flag, "1") && fsutil.gt(_sumunit, G_zero)) {
						if (G_XRPP2IFIS != null
								&& butil.isInset(Lr_MCSM.getPurpose(),
										G_XRPP2IFIS)) {
							// Holdings whose purpose is in G_XRPP2IFIS post the unit as a negative
							// against the TXRD share code.
							_sumunit = _sumunit.multiply(BigDecimal.ONE
									.negate());

							// margin accounts post under purpose 12
							if (butil.isInset(Lr_MCSM.getCustacct(),
									PS.MARGIN_ACCTYPE)) {
								Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
										Lr_TXRD.getSharecode(), "12", _sumunit,
										_sumcost, _rxreftype, _rxrefdate,
										_rxrefrno);
							} else {
								Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
										Lr_TXRD.getSharecode(), Lr_MCSM
												.getPurpose(), _sumunit,
										_sumcost, _rxreftype, _rxrefdate,
										_rxrefrno);
							}
						}

						// Purposes 17 and 19 post the new share code under the XR trade purpose
						// instead of the derived one.
						if (butil.isInset(Lr_MCSM.getPurpose(), "17,19")) {
							Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
									Lr_TXRD.getNewsharecode(), Lr_TXRD
											.getXtradepurpose(), _sumunit,
									_sumcost, _rxreftype, _rxrefdate, _rxrefrno);
						} else {
							Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
									Lr_TXRD.getNewsharecode(), _mompurpose,
									_sumunit, _sumcost, _rxreftype, _rxrefdate,
									_rxrefrno);
						}
					}
				} // if

			}// rs_mcsm.next
			rs_mcsm.close();
		}// if PP1X = 1
	}

	/**
	 * Recomputes average cost by unit only for margin-account holdings of the new share code.
	 * Other holdings are skipped.
	 */
	private void sbxp210_post_avgcost_unit(Connection conn,
			Connection refconn, TXRDContent Lr_TXRD, Date _tdate,
			Date _closedate) throws Exception {
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		BigDecimal _sumunit = G_zero;
		BigDecimal _sumamtmake = G_zero;
		BigDecimal _sumcost = G_zero;
		String _rxreftype = null;
		Date _rxrefdate = null;
		String _rxrefrno = null;
		String _mompurpose = null;

		dumpLog("AVG COST By Unit.");
		ResultSet rs_mcsm = C_SelMCSM4(conn, Lr_TXRD.getNewsharecode());
		while (rs_mcsm.next()) {
			Lr_MCSM.fetchResult(rs_mcsm);

			_mompurpose = "00";
			if (butil.isInset(Lr_MCSM.getCustacct(), PS.MARGIN_ACCTYPE)) {
				G_msg = "Begin avg xr of [" + Lr_MCSM.getCustacct() + "-"
						+ Lr_MCSM.getCustcode() + "]";
				dumpLog(G_msg);

				_rxreftype = G_RX_reftype;
				_rxrefdate = Lr_TXRD.getRxrefdate();
				_rxrefrno = grefer.generateRefNo("#####", _rxreftype,
						_rxrefdate.toString());
				
				HashMap sum_hash = sbxp210_sum_avgvalues1(conn, refconn,
							Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
							Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
							Lr_MCSM.getPurpose(), Lr_TXRD.getXdate(),
							_closedate, Lr_TXRD.getSeqno(), Lr_TXRD.getXtradepurpose(),
							_rxreftype, _rxrefdate, _rxrefrno,
							_tdate, Lr_MCSM.getPositiveunit(), Lr_MCSM.getNegativeunit(),
							Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt());

				_sumunit = (BigDecimal) sum_hash.get("sumunit");
				_sumamtmake = (BigDecimal) sum_hash.get("sumamtmake");
				_sumcost = (BigDecimal) sum_hash.get("sumcost");

				// Averages are replaced only when both sums came back and the unit is positive,
				// but the MXRD row is updated either way.
				if (_sumunit != null && _sumamtmake != null) {
					if (fsutil.gt(_sumunit, G_zero)) {
						sbxp210_replace_avgvalues1(conn, refconn,
								Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
								Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
								Lr_MCSM.getPurpose(), Lr_TXRD.getXtradepurpose(),
								Lr_TXRD.getXdate(), _closedate, _rxreftype,
								_rxrefdate, _rxrefrno, _tdate, _sumunit,
								_sumamtmake, _sumcost);
					}
				}
				// Uses the same rule as the 1X-to-0X step: "0" plus the second purpose character,
				// with "11" mapped to "21".
				_mompurpose = "0" + Lr_MCSM.getPurpose().substring(1, 2);

				if (fsutil.eq(Lr_MCSM.getPurpose(), "11"))
				{
					_mompurpose = "21";
				}

				Ex_UpdMXRD7(conn, _rxreftype, _rxrefdate, _rxrefrno,
						Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_MCSM
								.getAccount(), _mompurpose, Lr_TXRD.getSeqno());

			} // if

		}// rs_mcsm.next
		rs_mcsm.close();

	}

	/**
	 * Folds the MXR rows of a share and XR date into purpose "00", or into "99" for purposes 49
	 * and 19. With fn_flag "0", the existing rows are deleted first. With any other flag, the rows
	 * C_SelMXR6 picks for the posting date are logged to TCHG_XR and deleted before the rest are
	 * read.
	 */
	private void sbxp210_post_createmxr00(Connection conn, TXRContent Lr_TXR,
			Date _pdate, String fn_flag) throws Exception {
		MXRContent Lr_MXR = new MXRContent();
		Lr_MXR.init(getGlobal());
		MXRContent Lr_MXR_TEMP = new MXRContent();
		Lr_MXR_TEMP.init(getGlobal());
		ResultSet rs_mxr = null;

		if (!fsutil.eq(fn_flag, "0")) {
			ResultSet rs_mxr6 = C_SelMXR6(conn, Lr_TXR.getSharecode(), Lr_TXR
					.getXdate(), _pdate);

			while (rs_mxr6.next()) {
				Lr_MXR.fetchResult(rs_mxr6);
				// insert TCHG_XR
				Ex_InsTCHG_XR(conn, Lr_MXR.getAccount(), Lr_MXR.getPurpose());
				// del MXR
				Ex_DelMXR2(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(),
						Lr_MXR.getAccount(), Lr_MXR.getPurpose());
			}
			rs_mxr6.close();

			rs_mxr = C_SelMXR4(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
		} else {
			// normal process -> create 00 from 01
			// del MXR
			Ex_DelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
			rs_mxr = C_SelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
		}

		while (rs_mxr.next()) {
			Lr_MXR.fetchResult(rs_mxr);

			if (butil.isInset(Lr_MXR.getPurpose(), "49,19"))
				Lr_MXR.setPurpose("99");
			else
				Lr_MXR.setPurpose("00");

			// Looks for a row with the same share, date, account and new purpose, so several
			// source purposes of one account end up in one row.
			ResultSet rs_mxr10 = C_SelMXR10(conn, Lr_MXR.getSharecode(), Lr_MXR
					.getXdate(), Lr_MXR.getAccount(), Lr_MXR.getPurpose());

			if (rs_mxr10 == null || !rs_mxr10.next()) {
				// insert MXR
				G_msg = "Ins MXR " + Lr_MXR.getPurpose() + "-"
						+ Lr_MXR.getAccount() + "-"
						+ Lr_MXR.getCompunitbfxr();
				dumpLog(G_msg);
				Lr_MXR.insert(conn);
			} else {
				Lr_MXR_TEMP.fetchResult(rs_mxr10);
				// update add MXR 0x
				Lr_MXR_TEMP.setCustunitbfxr(Lr_MXR_TEMP.getCustunitbfxr()
						.add(Lr_MXR.getCustunitbfxr()));
				Lr_MXR_TEMP.setCustunitdep(Lr_MXR_TEMP.getCustunitdep().add(
						Lr_MXR.getCustunitdep()));
				Lr_MXR_TEMP.setCustunitwd(Lr_MXR_TEMP.getCustunitwd().add(
						Lr_MXR.getCustunitwd()));
				Lr_MXR_TEMP.setCustduty(Lr_MXR_TEMP.getCustduty().add(
						Lr_MXR.getCustduty()));
				Lr_MXR_TEMP.setCustfee(Lr_MXR_TEMP.getCustfee().add(
						Lr_MXR.getCustfee()));
				Lr_MXR_TEMP.setCustamt(Lr_MXR_TEMP.getCustamt().add(
						Lr_MXR.getCustamt()));
				Lr_MXR_TEMP.setCompunitbfxr(Lr_MXR_TEMP.getCompunitbfxr().add(
						Lr_MXR.getCompunitbfxr()));
				Lr_MXR_TEMP.setCompunitdep(Lr_MXR_TEMP.getCompunitdep().add(
						Lr_MXR.getCompunitdep()));
				Lr_MXR_TEMP.setCompunitwd(Lr_MXR_TEMP.getCompunitwd().add(
						Lr_MXR.getCompunitwd()));
				Lr_MXR_TEMP.setCompduty(Lr_MXR_TEMP.getCompduty().add(
						Lr_MXR.getCompduty()));
				Lr_MXR_TEMP.setCompfee(Lr_MXR_TEMP.getCompfee().add(
						Lr_MXR.getCompfee()));
				Lr_MXR_TEMP.setCompamtconfirm(Lr_MXR_TEMP.getCompamtconfirm()
						.add(Lr_MXR.getCompamtconfirm()));
				Lr_MXR_TEMP.setCompamtnew(Lr_MXR_TEMP.getCompamtnew().add(
						Lr_MXR.getCompamtnew()));
				G_msg = "Upd MXR " + Lr_MXR.getPurpose() + "-"
						+ Lr_MXR.getAccount() + "-"
						+ Lr_MXR.getCompunitbfxr();
				dumpLog(G_msg);
				Lr_MXR_TEMP.update(conn);
			}
		}
		rs_mxr.close();
	}
}
