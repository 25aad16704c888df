package com.fs.sba.sub;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.HCOContent;
import com.fs.dev.smart.db.TMGContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.lib.KN0001;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

public class SBTT017S8 extends SBAPostUnit {

	private StockLibrary slib = new StockLibrary();

	/**
	 * These flags, M_UseNewCOMM and the collaborator fields must be set before post_find_mktval
	 * runs; the flags are compared with equals and a null one throws.
	 */
	private String G_CALMKTRIGHT09 = null;
	private String G_PP21CALCEE = null;
	private String G_CALLFORCEBYSHARE = null;

	private SBTT017S3 sbtp017_3 = null;
	private SBTT300S1 sbtp300_1 = null;
	private SBTT300S3 sbtp300_3 = null;
	private KN0001 kn0001 = null;
	private BigDecimal G_VatRate = BigDecimal.ZERO;
	private boolean G_DTMGExist = false;
	private Date G_lastdateofmonth = null;

	private String M_LMVCOMMRate = null;
	private String M_UseNewCOMM = null;

	long hcotime = 0;

	// MCSD find
	public void post_find_mktval(Connection conn, Connection refconn,
			java.sql.Date _pdate, String _faccount, String _taccount,
			int Gr_MargRateFlag, int Gr_MargCallPN, int Gr_MargForceSell)
			throws Exception {

		String custacct = null;
		String custcode = null;
		String account = null;
		String sharecode = null;
		String purpose = null;
		BigDecimal unit = BigDecimal.ZERO;
		BigDecimal amtmake = BigDecimal.ZERO;

		long st1 = System.currentTimeMillis();

		ResultSet rs_mcsd = selectMCSDSum(conn,_faccount, _taccount);

		long st2 = System.currentTimeMillis();
		Trace.info(this, "sbtp017_2.post_find_mktval select MCSD response time "+ (st2-st1) +" msec.");

		while (rs_mcsd.next()) {
			// Find necessary information
			custacct = rs_mcsd.getString("s_custacct");
			custcode = rs_mcsd.getString("s_custcode");
			account = rs_mcsd.getString("s_account");
			sharecode = rs_mcsd.getString("s_sharecode");
			purpose = rs_mcsd.getString("s_purpose");
			// A null sum column throws in the BigDecimal constructor and stops the whole run.
			unit = new BigDecimal(rs_mcsd.getString("sum_unit"));
			amtmake = new BigDecimal(rs_mcsd.getString("sum_amtmake"));

			//--------------------------------------
			// Find necessary value
			//--------------------------------------

			// Find CloseP
			BigDecimal closeprice = sbtp017_3.get_closeprice(conn, sharecode,
					_pdate);

			// find bis rate per customer
			BigDecimal bisfactor = sbtp300_1.find_bis_rate(conn, refconn, sharecode,custcode,_pdate);

			// find cash balance maintenance rate
			TMLContent Lr_TML = sbtp017_3.find_CB_MMrate(conn, custacct,
					custcode, _pdate, Gr_MargRateFlag + "");

			BigDecimal margrate = BigDecimal.ZERO;

			// find marginable
			boolean margflag = slib.findShareCB_Marginable(conn, sharecode,_pdate, "1");

			// A non-marginable share uses rate 100, so its margin used equals its full value.
			if (margflag) {
				// find marginable rate
				margrate = slib.findCBMarginRate(conn, custacct, custcode,
						sharecode, null, _pdate, "1",
						Gr_MargRateFlag + "");

			} else {
				// not marginable share
				margrate = ONE_HUNDRED;
			}

			// The exchange market comes from the share and decides which record the row adds into.
			String xchgmkt = kn0001.kn_share_xchgmkt(conn, sharecode);

			BigDecimal mktval = BigDecimal.ZERO;
			BigDecimal pledgerisk = BigDecimal.ZERO;
			// market value for withdraw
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

			// Only a positive unit takes the long-side branch; zero or negative units go to the
			// short-side calculation. Purpose must be non-null, and an empty purpose throws at
			// substring(0, 1).
			if (fsutil.gt(unit,BigDecimal.ZERO)) {

				String chkcalmktval = dblib.getTCC2String(conn,"02CALPLEDGE", "CB", _pdate);
				if (chkcalmktval == null)
					chkcalmktval = "";

				if (purpose.equals("02") || purpose.equals("42") || purpose.equals("04") || purpose.equals("49")) {
					// pledge out
					mktval = unit.multiply(closeprice);

					if (chkcalmktval.equals("1")) {
						pledgerisk = sbtp300_1.find_pledgerisk(conn,sharecode, custacct, custcode, _pdate, "1");
						mktval = mktval.multiply(pledgerisk);
					}

					log("RCC ["+ custcode+ "]["+ sharecode+ "]["+ mktval+ "]["+ unit+ "]["+ closeprice+ "]");

					// copy for calculate IMR
					mktval_w = mktval;

					// for multiply factor
					mktval_bis = unit.multiply(closeprice);
					// Bis value ignores the pledge risk: 1000 units at 5.00 with bisfactor 80
					// gives 4000.
					mktval_bis = mktval_bis.multiply(bisfactor);
					mktval_bis = mktval_bis.divide(ONE_HUNDRED);

					fifoamt = amtmake;

					if (purpose.equals("02") || purpose.equals("42") ){
						amt02 = amtmake;
					}
				}else if (purpose.equals("21")) {
					// --------------------------------------
					// Pledge Out , COLLTYPE = 21
					// --------------------------------------
					// purpose 21 is always posted to xchgmkt 1
					xchgmkt = "1";
					// Purpose 21 keeps its full value in mktval only when the share is marginable
					// and G_PP21CALCEE is "1"; otherwise it goes to mkt_pledgeM scaled by the
					// pledge percentage. The pnused branch below tests the same condition, so
					// change both together.
					if (margflag &&  G_PP21CALCEE.equals("1")){
						mktval = unit.multiply(closeprice);
					}else{
						// compute market value for fo side
						pledgerisk = sbtp300_1.find_pledgerisk(conn,sharecode,custacct, custcode, _pdate, "0");

						log("[ ", "sharecode="
								+ sharecode
								+ " account =" + account
								+ " % pledge =" + pledgerisk + "]");

						mkt_pledgeM = unit.multiply(closeprice);
						mkt_pledgeM = mkt_pledgeM.multiply(pledgerisk);
						mkt_pledgeM = mkt_pledgeM.divide(ONE_HUNDRED);

						// bis for multiply
						mkt_pledgeM_bis = unit.multiply(closeprice);
						mkt_pledgeM_bis = mkt_pledgeM_bis.multiply(bisfactor);
						mkt_pledgeM_bis = mkt_pledgeM_bis.divide(ONE_HUNDRED);
					}

					fifoamt = amtmake;
				} else if (purpose.substring(0, 1).equals("1")) {
					//======================================
					// 10-19 (Rights Offering)
					//======================================

					// compute market value for fo side - normal
					mkt_right = unit.multiply(closeprice);

					mkt_right_bis = unit.multiply(closeprice);
					mkt_right_bis = mkt_right_bis.multiply(bisfactor);
					mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);

					fifoamt = amtmake;

				} else if (purpose.equals("09")  || purpose.equals("99")) {
					// --------------------------------------
					// withdraw , COLLTYPE = 09
					// --------------------------------------
					mkt_right_bis = unit.multiply(closeprice);
					// Withdraw bis value is (unit * close - amtmake) * bisfactor / 100, floored at
					// zero: 1000 units at 5.00 with amtmake 3000 and bisfactor 80 gives 1600.
					mkt_right_bis = fsutil.minus(mkt_right_bis,amtmake);
					mkt_right_bis = mkt_right_bis.multiply(bisfactor);
					mkt_right_bis = mkt_right_bis.divide(ONE_HUNDRED);

					if (fsutil.lt(mkt_right_bis,BigDecimal.ZERO))
						mkt_right_bis = BigDecimal.ZERO;

					// Purpose 09 always has amtmake taken off mkt_right; purpose 99 keeps the full
					// value unless G_CALMKTRIGHT09 is "0".
					if ( !G_CALMKTRIGHT09.equals("0") && !purpose.equals("09")) {
						mkt_right = unit.multiply(closeprice);
					} else{
						// cut amtmake from mkt_right
						mkt_right = unit.multiply(closeprice);
						mkt_right = mkt_right.subtract(amtmake);
					}

					if (fsutil.lt(mkt_right,BigDecimal.ZERO) || mkt_right==null)
						mkt_right = BigDecimal.ZERO;

				}

				// With the market-price flag on, every value has commission taken off and then VAT
				// on that commission, reusing mkt_tmp as the commission before it is overwritten.
				// With mktval 10000, commrate 0.25 and VAT 7: commission 25, VAT 1.75, result
				// 9973.25.
				if (PS.MktPriceFlag.equals("1")){

					BigDecimal commrate = BigDecimal.ZERO;
					String custtype = null;

					if (M_UseNewCOMM.equals("1")){
						// When the new commission flag is "1", M_LMVCOMMRate must parse as a
						// decimal or every row fails.
						commrate = new BigDecimal(M_LMVCOMMRate);
					} else {
						custtype = kn0001.kn_cust_commissiontype(conn,
								custcode,_pdate);
						commrate = sbtp300_1.get_commrate(conn,sharecode, custtype, _pdate);
					}

					// deduct commission, then VAT on the commission
					BigDecimal mkt_tmp = BigDecimal.ZERO;
					// BigDecimal.divide with no scale throws ArithmeticException on a
					// non-terminating quotient; dividing by ONE_HUNDRED always terminates, so any
					// other divisor needs a scale and rounding mode.
					mkt_tmp = mktval.multiply(commrate).divide(ONE_HUNDRED);
					mktval = fsutil.minus(mktval,mkt_tmp);

					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval = fsutil.minus(mktval,mkt_tmp);

					//-----------------------------
					// bis
					//-----------------------------
					mkt_tmp = mktval_bis.multiply(commrate).divide(ONE_HUNDRED);
					mktval_bis = fsutil.minus(mktval_bis,mkt_tmp);

					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval_bis = fsutil.minus(mktval_bis,mkt_tmp);

					mkt_tmp = mkt_pledgeM.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeM = fsutil.minus(mkt_pledgeM,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeM = fsutil.minus(mkt_pledgeM,mkt_tmp);

					// bis
					mkt_tmp = mkt_pledgeM_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeM_bis = fsutil.minus(mkt_pledgeM_bis,mkt_tmp);

					mkt_tmp = mkt_pledgeF.multiply(commrate).multiply(ONE_HUNDRED);
					mkt_pledgeF = fsutil.minus(mkt_pledgeF,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeF = fsutil.minus(mkt_pledgeF,mkt_tmp);

					// bis
					mkt_tmp = mkt_pledgeF_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_pledgeF_bis = fsutil.minus(mkt_pledgeF_bis,mkt_tmp);

					// right
					mkt_tmp = mkt_right.multiply(commrate).divide(ONE_HUNDRED);
					mkt_right = fsutil.minus(mkt_right,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_right = fsutil.minus(mkt_right,mkt_tmp);

					//bis
					mkt_tmp = mkt_right_bis.multiply(commrate).divide(ONE_HUNDRED);
					mkt_right_bis = fsutil.minus(mkt_right_bis,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mkt_right_bis = fsutil.minus(mkt_right_bis,mkt_tmp);

					// withdraw
					mkt_tmp = mktval_w.multiply(commrate).divide(ONE_HUNDRED);
					mktval_w = fsutil.minus(mktval_w,mkt_tmp);
					mkt_tmp = mkt_tmp.multiply(G_VatRate).divide(ONE_HUNDRED);
					mktval_w = fsutil.minus(mktval_w,mkt_tmp);

				}

				// Find margin_used
				if (purpose.equals("02") || purpose.equals("42") || purpose.equals("04") || purpose.equals("49")) {
					pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);

					// W = (sum_stock * (margin / 100 ) ), sum_stock = mktval
					pnused_w = mktval_w.multiply(margrate).divide(ONE_HUNDRED);

				} else {
					if (purpose.substring(0, 1).equals("1")) {
						// 1X is a Right offering
						pnused = mkt_right.multiply(margrate).divide(ONE_HUNDRED);
					} else if (purpose.equals("21")) {
						if (margflag && G_PP21CALCEE.equals("1")){
							pnused = mktval.multiply(margrate).divide(ONE_HUNDRED);
						}else{
							pnused = mkt_pledgeM;
						}
					} else if (purpose.equals("09") ) {
						// margin per withdraw
						pnused = mkt_right;
					}

				}

			}else{

				// find marginable
				boolean smargflag = slib.findShareCB_Marginable(conn,sharecode,_pdate,"4");
				if (smargflag) {
					shortmargrate = slib.findCBMarginRate(conn, custacct, custcode,
							sharecode, null, _pdate,"4",
							Gr_MargRateFlag + "");

				}else{
					shortmargrate = ONE_HUNDRED;
				}

				// short position: market value is negative
				shortmktval = unit.multiply(closeprice).multiply(BigDecimal.ONE.negate());
				// Both values flip the sign of unit * close: unit -100 at 5.00 with a short rate
				// of 50 gives shortmktval 500 and pnused 250.
				pnused = unit.multiply(closeprice).multiply(shortmargrate.divide(ONE_HUNDRED));
				pnused = pnused.multiply(BigDecimal.ONE.negate());

				saleproceed = amtmake;
			}

			// last date of month
			if (fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist){

				// <DTMG>
				if (xchgmkt.equals("1")){
					sbtp300_3.insertDTMG(conn, _pdate, xchgmkt, custacct, custcode,
							account, sharecode, purpose, closeprice,
							unit, mktval, mkt_pledgem, mkt_pledgef, mkt_right);
				}
				// </DTMG>
			}

			// HashKey = account, custacct, custcode, xchgmkt;
			TMGContent ttmg_rec = getTMGContent(account,custacct, custcode, xchgmkt);

			if (ttmg_rec != null) {
				ttmg_rec.setMktval(ttmg_rec.getMktval().add(mktval));
				ttmg_rec.setMktvalbis(ttmg_rec.getMktvalbis().add(mktval_bis));
				ttmg_rec.setMktpledgem(ttmg_rec.getMktpledgem().add(mkt_pledgeM));
				ttmg_rec.setMktpledgembis(ttmg_rec.getMktpledgembis().add(mkt_pledgeM_bis));
				ttmg_rec.setMktpledgef(ttmg_rec.getMktpledgef().add(mkt_pledgeF));
				ttmg_rec.setMktpledgefbis(ttmg_rec.getMktpledgefbis().add(mkt_pledgeF_bis));
				ttmg_rec.setMktpledgesell(ttmg_rec.getMktpledgesell().add(mkt_pledgesell));
				ttmg_rec.setMktright(ttmg_rec.getMktright().add(mkt_right));
				ttmg_rec.setMktrightbis(ttmg_rec.getMktrightbis().add(mkt_right_bis));

				ttmg_rec.setShortmktval(ttmg_rec.getShortmktval().add(shortmktval));
				ttmg_rec.setSalesproceed(ttmg_rec.getSalesproceed().add(saleproceed));
				ttmg_rec.setPnused(ttmg_rec.getPnused().add(pnused));

				ttmg_rec.setFifoamt(ttmg_rec.getFifoamt().add(fifoamt));

				ttmg_rec.setAmt02(ttmg_rec.getAmt02().add(amt02));

				ttmg_rec.setStdpnwithdraw(ttmg_rec.getStdpnwithdraw().add(mktval_w));
				ttmg_rec.setComppnwithdraw(ttmg_rec.getComppnwithdraw().add(pnused_w));
			} else {
				// new map record
				ttmg_rec = new TMGContent();
				ttmg_rec.setCustacct(custacct);
				ttmg_rec.setCustcode(custcode);
				ttmg_rec.setAccount(account);
				ttmg_rec.setXchgmkt(xchgmkt);

				//pass value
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

				// zero
				ttmg_rec.setDebt(BigDecimal.ZERO);
				ttmg_rec.setEquity(BigDecimal.ZERO);
				ttmg_rec.setCashbalance(BigDecimal.ZERO);

				ttmg_rec.setFifoamt(fifoamt);

				ttmg_rec.setAmt02(amt02);

				ttmg_rec.setStdpnwithdraw(mktval_w);
				ttmg_rec.setComppnwithdraw(pnused_w);

				ttmg_rec.setCollateral1(BigDecimal.ZERO);
				ttmg_rec.setCollateral2(BigDecimal.ZERO);

				addTMGContent(ttmg_rec);
			}

			// cal force by share
			if (G_CALLFORCEBYSHARE.equals("1")){
				find_CallForce(conn, account , purpose, unit, closeprice, margrate, Lr_TML , Gr_MargCallPN, Gr_MargForceSell );
			}
		}
		// loop mcsd
		rs_mcsd.close();

		if (fsutil.eq(G_lastdateofmonth,_pdate) && G_DTMGExist){
			// round DTMG
			sbtp300_3.groupDTMG(conn);
		}
	}

	// COLL find
	public void post_find_pn(Connection conn,java.sql.Date _pdate, String _faccount,
			String _taccount) throws Exception {

		// One HCOContent is reused for every row; each field is overwritten before use.
		HCOContent Lr_HCO  = new HCOContent();
		Lr_HCO.init(getGlobal());

		// Reset per call, so it holds only this call's HCO select time.
		hcotime = 0;

		// Select
		long st1 = System.currentTimeMillis();

		ResultSet rs_hco = selectHCO(conn, _pdate,_faccount, _taccount);

		long st2 = System.currentTimeMillis();
		Trace.info(this, "sbtp017_2.post_find_pn select HCO response time "+ (st2-st1) +" msec.");

		hcotime += (st2-st1);

		while (rs_hco.next()) {
			Lr_HCO.setColtype(rs_hco.getString("s_coltype"));
			Lr_HCO.setCustacct(rs_hco.getString("s_custacct"));
			Lr_HCO.setCustcode(rs_hco.getString("s_custcode"));
			Lr_HCO.setXchgmkt(rs_hco.getString("s_xchgmkt"));

			Lr_HCO.setAmt(new BigDecimal(rs_hco.getString("s_amt")));
			Lr_HCO.setAccount(rs_hco.getString("s_account"));

			// HashKey = account, custacct, custcode, xchgmkt;
			TMGContent ttmg_rec = getTMGContent(Lr_HCO.getAccount(),Lr_HCO.getCustacct(), Lr_HCO
					.getCustcode(), Lr_HCO.getXchgmkt());

			// Only coltype 1 and 2 change an existing record; other coltypes are ignored here but
			// still create an empty keyed record below.
			if (ttmg_rec != null) {
				// Recollateral
				if ("1".equals(Lr_HCO.getColtype())){
					executeUpdateTMGCollateral1(conn, ttmg_rec, Lr_HCO.getAmt(), Lr_HCO
							.getCustacct(), Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
				}else if ("2".equals(Lr_HCO.getColtype())){
					executeUpdateTMGCollateral2(conn, ttmg_rec, Lr_HCO.getAmt(), Lr_HCO.getAmt(), Lr_HCO
							.getCustacct(), Lr_HCO.getCustcode(), Lr_HCO.getXchgmkt());
				}
			} else {
				// new map record
				ttmg_rec = new TMGContent();
				ttmg_rec.setCustacct(Lr_HCO.getCustacct());
				ttmg_rec.setCustcode(Lr_HCO.getCustcode());
				ttmg_rec.setAccount(Lr_HCO.getAccount());

				ttmg_rec.setXchgmkt(Lr_HCO.getXchgmkt());

				if ("1".equals(Lr_HCO.getColtype())){
					// new record for collateral
					ttmg_rec.setCollateral1(Lr_HCO.getAmt());
				}else if ("2".equals(Lr_HCO.getColtype())){
					ttmg_rec.setCollateral2(Lr_HCO.getAmt());
					// Coltype 2 also counts toward margin used on a new record.
					ttmg_rec.setPnused(ttmg_rec.getPnused().add(Lr_HCO.getAmt()));
				}

				addTMGContent(ttmg_rec);
			}

		} // ResultQuery

		// close resultquery
		rs_hco.close();
	}
}
