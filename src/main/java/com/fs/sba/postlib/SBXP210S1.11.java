package com.fs.sba.postlib;

import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP210S1 extends SBAPostUnit {
	private AccountLibrary alib = new AccountLibrary();
	private StockLibrary slib = new StockLibrary();
	private CustomerLibrary custlib = new CustomerLibrary();
	private XLibrary xlib = new XLibrary();
	private SBTP011S6 sbtp011_6 = null;
	private SBTP410S1 post_mcq = null;
	private SBXP110S1 sbxp110 = null;
	private HTULIB htulib = null;

	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = SBXP210S1.ONE_HUNDRED;
	private String G_msg = "";
	private String G_OddTaxType = null;

	public void create_mxrd(Connection conn, TXRDContent Lr_TXRD, MXRContent Lr_MXR) throws Exception {
		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		BigDecimal _custtotunit = G_zero;
		BigDecimal _comptotunit = G_zero;
		HashMap ch_hash = null;

		//Calculate total unit
		_custtotunit = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep())
				.subtract(Lr_MXR.getCustunitwd());

		_comptotunit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep())
				.subtract(Lr_MXR.getCompunitwd());

		ResultSet rs_mxrd = C_SelMXRD1(conn, Lr_MXR.getSharecode(), Lr_MXR.getXdate()							, Lr_MXR.getAccount(), Lr_MXR.getPurpose()
									, Lr_TXRD.getSeqno());

		if (rs_mxrd!=null && rs_mxrd.next()) {
			Lr_MXRD.fetchResult(rs_mxrd);
			// When old is zero, no roundup is applied and an existing row gets zero new units.
			if (!(fsutil.eq(Lr_TXRD.getOld(), G_zero)) ) {  //Sale old

				ch_hash = sbxp210_check_roundup(conn, _custtotunit, Lr_TXRD);
				Lr_MXRD.setCustunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcustunitnew((BigDecimal) ch_hash.get("oddunit"));

				ch_hash = sbxp210_check_roundup(conn, _comptotunit, Lr_TXRD);
				Lr_MXRD.setCompunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcompunitnew((BigDecimal) ch_hash.get("oddunit"));

			} else {
				Lr_MXRD.setCustunitnew(G_zero);
				Lr_MXRD.setOddcustunitnew(G_zero);

				Lr_MXRD.setCompunitnew(G_zero);
				Lr_MXRD.setOddcompunitnew(G_zero);
			}

			// The confirmed units start equal to the new units.
			Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
			Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());

			// This row always keeps zero odd units, odd amounts and odd tax, whatever the roundup
			// returned.
			Lr_MXRD.setOddcustunitnew(G_zero);
			Lr_MXRD.setOddcustunitconfirm(G_zero);
			Lr_MXRD.setOddcustamt(G_zero);
			Lr_MXRD.setOddcompunitnew(G_zero);
			Lr_MXRD.setOddcompunitconfirm(G_zero);
			Lr_MXRD.setOddcompamt(G_zero);
			Lr_MXRD.setOddcusttax(G_zero);
			Lr_MXRD.setOddcomptax(G_zero);

			Ex_UpdMXRD3(conn, Lr_MXRD);
		} else {
			// With no existing row, the new row takes its key fields from the MXR record and its
			// sequence from the TXRD.
			Lr_MXRD.retain(Lr_MXR);
			Lr_MXRD.setSeqno(Lr_TXRD.getSeqno());

			ch_hash = sbxp210_check_roundup(conn, _custtotunit, Lr_TXRD);
			Lr_MXRD.setCustunitnew((BigDecimal) ch_hash.get("newunit"));
			Lr_MXRD.setOddcustunitnew((BigDecimal) ch_hash.get("oddunit"));

			ch_hash = sbxp210_check_roundup(conn, _comptotunit, Lr_TXRD);
			Lr_MXRD.setCompunitnew((BigDecimal) ch_hash.get("newunit"));
			Lr_MXRD.setOddcompunitnew((BigDecimal) ch_hash.get("oddunit"));

			Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
			Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());

			Lr_MXRD.setOddcustunitnew(G_zero);
			Lr_MXRD.setOddcustunitconfirm(G_zero);
			Lr_MXRD.setOddcustamt(G_zero);
			Lr_MXRD.setOddcompunitnew(G_zero);
			Lr_MXRD.setOddcompunitconfirm(G_zero);
			Lr_MXRD.setOddcompamt(G_zero);
			Lr_MXRD.setOddcusttax(G_zero);
			Lr_MXRD.setOddcomptax(G_zero);

			Lr_MXRD.insert(conn);
		}
		rs_mxrd.close();
	}

	//Groups the MXRD rows per customer into the 00/99 purpose;
	//  when _runXTflag is 1, non-cash accounts are posted to XT
	public void create_mxrd00XT(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String _runXTflag
		, String _account) throws Exception {

		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		MXRDContent Lr_MXRD0 = new MXRDContent();
		Lr_MXRD0.init(getGlobal());

		MXRDContent Lr_MXRD_TEMP = new MXRDContent();
		Lr_MXRD_TEMP.init(getGlobal());

		MXRContent Lr_MXR0 = new MXRContent();
		Lr_MXR0.init(getGlobal());

		String temp_purpose = null;
		BigDecimal _taxrate = null;
		String tmp_sharecode = null;

		dumpLog("Create MXRD 00.");

		G_msg = new StringBuilder("Sharecode [").append(Lr_TXR.getSharecode())
			.append("] Xdate [").append(bformat.formatDate(Lr_TXR.getXdate(), "dd/MM/yyyy"))
			.append("] Seq [").append(Lr_TXRD.getSeqno())
			.append("]").toString();
		dumpLog(G_msg);

		// Stock type "U" groups into purpose 00 and every other type into 99, so unit and non-unit
		// rows never share a group row.
		if (fsutil.eq(Lr_TXRD.getStocktype(), "U")) { //Unit
			temp_purpose = "00";
		} else {
			temp_purpose = "99";
		}

		CallableStatement rs_tax = null;
		ResultSet rs_mxrd1 = null;

		ResultSet rs_mxrd2 = C_SelMXRD2(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate()
									, Lr_TXRD.getSeqno(), _account);

		// Rows are grouped by comparing each row only with the previous group, so all rows of one
		// customer (custtype, custacct, custcode) must arrive next to each other.
		while (rs_mxrd2.next()) {
			Lr_MXRD.fetchResult(rs_mxrd2);

			Lr_MXRD.setPurpose(temp_purpose);

			//the first row starts the first customer group
			if (Lr_MXRD0.getCustcode() == null) {
				Lr_MXRD0.fetchResult(rs_mxrd2);
				Lr_MXRD0.setPurpose(temp_purpose);
			} else if (fsutil.eq(Lr_MXRD0.getCusttype(), Lr_MXRD.getCusttype()) &&
					fsutil.eq(Lr_MXRD0.getCustacct(), Lr_MXRD.getCustacct()) &&
					fsutil.eq(Lr_MXRD0.getCustcode(), Lr_MXRD.getCustcode())) {

				Lr_MXRD0.setCustunitconfirm(Lr_MXRD0.getCustunitconfirm()
					.add(Lr_MXRD.getCustunitconfirm()));

				Lr_MXRD0.setCompunitconfirm(Lr_MXRD0.getCompunitconfirm()
					.add(Lr_MXRD.getCompunitconfirm()));

				Lr_MXRD0.setCustunitnew(Lr_MXRD0.getCustunitnew()
					.add(Lr_MXRD.getCustunitnew()));

				Lr_MXRD0.setCompunitnew(Lr_MXRD0.getCompunitnew()
					.add(Lr_MXRD.getCompunitnew()));

				Lr_MXRD0.setOddcustunitconfirm(Lr_MXRD0.getOddcustunitconfirm()
					.add(Lr_MXRD.getOddcustunitconfirm()));

				Lr_MXRD0.setOddcompunitconfirm(Lr_MXRD0.getOddcompunitconfirm()
					.add(Lr_MXRD.getOddcompunitconfirm()));

				Lr_MXRD0.setOddcustunitnew(Lr_MXRD0.getOddcustunitnew()
					.add(Lr_MXRD.getOddcustunitnew()));

				Lr_MXRD0.setOddcompunitnew(Lr_MXRD0.getOddcompunitnew()
					.add(Lr_MXRD.getOddcompunitnew()));
			} else {

				if (Lr_TXRD.getOddpayrate()!=null) {  //if we are pay money

					// The odd amount is rounded to a whole number, e.g. 37 odd units at a pay rate
					// of 12.50 give 462.50 before rounding.
					Lr_MXRD0.setOddcustamt(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate())
							, "#############0")));

					Lr_MXRD0.setOddcompamt(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate())
							, "#############0")));

					G_OddTaxType = "3"; // Oddlot Tax

					rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, Lr_TXR.getSharecode());

					_taxrate = rs_tax.getBigDecimal(5);

					// When no oddlot tax rate exists for this share, the rate stored under share
					// code "000SET" is tried next; if that is also missing, the tax is zero.
					if (_taxrate==null) {
						tmp_sharecode = "000SET";

						rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, tmp_sharecode);

						_taxrate = rs_tax.getBigDecimal(5);
					}

					if (_taxrate==null) {
						_taxrate = G_zero;
					}

					// The rate is a percent, e.g. amount 1000 at rate 10 gives tax 100 and a net
					// odd amount of 900. Dividing by 100 always ends, so divide needs no scale
					// here.
					Lr_MXRD0.setOddcusttax(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED))
							, "#############0")));

					Lr_MXRD0.setOddcomptax(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED))
							, "#############0")));

					Lr_MXRD0.setOddcustamt(Lr_MXRD0.getOddcustamt().subtract(Lr_MXRD0.getOddcusttax()));

					Lr_MXRD0.setOddcompamt(Lr_MXRD0.getOddcompamt().subtract(Lr_MXRD0.getOddcomptax()));
				} else {
					Lr_MXRD0.setOddcustamt(G_zero);
					Lr_MXRD0.setOddcompamt(G_zero);
				}

				rs_mxrd1 = C_SelMXRD1(conn, Lr_MXRD0.getSharecode(), Lr_MXRD0.getXdate()
									, Lr_MXRD0.getAccount(), Lr_MXRD0.getPurpose()
									, Lr_MXRD0.getSeqno());

				// An existing group row for this key is updated; otherwise a new one is inserted,
				// so running again does not add duplicates.
				if (rs_mxrd1!=null && rs_mxrd1.next()) {
					Lr_MXRD_TEMP.fetchResult(rs_mxrd1);

					G_msg = new StringBuilder("Upd MXRD ").append(Lr_MXRD0.getPurpose()).append("-")
						.append(Lr_MXRD0.getAccount()).append("-")
						.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
						.toString();
					dumpLog(G_msg);

					Ex_UpdMXRD3(conn, Lr_MXRD0);
				} else {
					G_msg = new StringBuilder("Insert MXRD ").append(Lr_MXRD0.getPurpose()).append(" -")
						.append(Lr_MXRD0.getAccount()).append("-")
						.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
						.toString();
					dumpLog(G_msg);

					Lr_MXRD0.insert(conn);
				}

				// XT posting runs only when the flag is "1" and the customer account type is not
				// in the cash account set.
				if (fsutil.eq(_runXTflag, "1") &&
					!(butil.isInset(Lr_MXRD0.getCustacct(), PS.CASH_ACCTYPE))) {

					sbxp210_post_updXT(conn, Lr_TXR, Lr_TXRD, Lr_MXRD0);
				}

				// fetchResult overwrites the purpose read from the row, so it has to be set again
				// for the new group.
				Lr_MXRD0.fetchResult(rs_mxrd2);
				Lr_MXRD0.setPurpose(temp_purpose);
			}
			Lr_MXRD_TEMP.retain(Lr_MXRD);
		}
		rs_mxrd2.close();

		//write the last customer group
		if (Lr_MXRD0.getCustcode() != null) {
			if (Lr_TXRD.getOddpayrate()!=null) { //if pay money

				Lr_MXRD0.setOddcustamt(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate())
						, "#############0")));

				Lr_MXRD0.setOddcompamt(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate())
						, "#############0")));

				G_OddTaxType = "3"; // Oddlot Tax

				rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
									, Lr_TXR.getSharecode());

				_taxrate = rs_tax.getBigDecimal(5);

				if (_taxrate==null) {
					tmp_sharecode = "000SET";

					rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, tmp_sharecode);

					_taxrate = rs_tax.getBigDecimal(5);
				}//endif

				if (_taxrate==null) {
					_taxrate = G_zero;
				}//endif

				Lr_MXRD0.setOddcusttax(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED))
						, "#############0")));

				Lr_MXRD0.setOddcomptax(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED))
						, "#############0")));

				Lr_MXRD0.setOddcustamt(Lr_MXRD0.getOddcustamt().subtract(Lr_MXRD0.getOddcusttax()));

				Lr_MXRD0.setOddcompamt(Lr_MXRD0.getOddcompamt().subtract(Lr_MXRD0.getOddcomptax()));

			} else {  //ifnot pay money
				Lr_MXRD0.setOddcustamt(G_zero);
				Lr_MXRD0.setOddcompamt(G_zero);
			}//endif

			rs_mxrd1 = C_SelMXRD1(conn, Lr_MXRD0.getSharecode(), Lr_MXRD0.getXdate()
							, Lr_MXRD0.getAccount(), Lr_MXRD0.getPurpose()
							, Lr_MXRD0.getSeqno());

			if (rs_mxrd1 != null && rs_mxrd1.next() ) {
				Lr_MXRD_TEMP.fetchResult(rs_mxrd1);
				G_msg = new StringBuilder("Upd MXRD ")
					.append(Lr_MXRD0.getPurpose()).append("-")
					.append(Lr_MXRD0.getAccount()).append("-")
					.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
					.toString();

				dumpLog(G_msg);

				Ex_UpdMXRD3(conn, Lr_MXRD0);
			} else {
				G_msg = new StringBuilder("Insert MXRD ").append(Lr_MXRD0.getPurpose()).append(" -")
					.append(Lr_MXRD0.getAccount()).append("-")
					.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
					.toString();

				dumpLog(G_msg);
				Lr_MXRD0.insert(conn);
			}//endif

			if (fsutil.eq(_runXTflag, "1") &&
				!(butil.isInset(Lr_MXRD0.getCustacct(), PS.CASH_ACCTYPE)) ) {
				sbxp210_post_updXT(conn, Lr_TXR, Lr_TXRD, Lr_MXRD0);
			}//endif
		}//endif

		// New units are adjusted only after every group row for this share, date and sequence has
		// been written.
		sbxp210_adjustnewunit(conn, Lr_TXR, Lr_TXRD, temp_purpose, _account);
	}

	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBXP210S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	public String getBfxdateflag() {
		return getProperty("bfxdateflag");
	}

	public String getCalxrflag() {
		return getProperty("calxrflag");
	}

	/**
	 * The helpers are built in this order and each takes this unit's program, user and branch
	 * before its own initial is run; prepareTCC2 runs only after all of them are ready.
	 */
	public void initial(Connection conn, Connection refconn, PostSystemValue _ps) throws Exception {

		PS = _ps;

		alib = new AccountLibrary(getGlobal());

		slib = new StockLibrary(getGlobal());

		custlib = new CustomerLibrary(getGlobal());

		xlib = new XLibrary(getGlobal());

		sbtp011_6 = new SBTP011S6(getGlobal());
		sbtp011_6.obtain(this);
		sbtp011_6.setProgname(getProgname());
		sbtp011_6.setPostflag("1");
		sbtp011_6.setUserid(getUserid());
		sbtp011_6.setUserbranch(getUserbranch());
		sbtp011_6.initial(conn, PS);

		sbxp110 = new SBXP110S1(getGlobal());
		sbxp110.obtain(this);
		sbxp110.setProgname(getProgname());
		sbxp110.setUserid(getUserid());
		sbxp110.setUserbranch(getUserbranch());
		sbxp110.initial(conn, refconn, PS);

		post_mcq = new SBTP410S1(getGlobal());
		post_mcq.obtain(this);
		post_mcq.setProgname(getProgname());
		post_mcq.setPostflag("1");
		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn, PS);

		htulib = new HTULIB(getGlobal());
		htulib.obtain(this);
		htulib.setUserid(getUserid());
		htulib.setUserbranch(getUserbranch());
		htulib.initial(conn, PS);

		prepareTCC2(conn, refconn);
	}

}
