package com.fs.sba.postlib;

import com.fs.bean.EntityData;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP210S1 extends SBAPostUnit
{
	private String G_msg = "";

	private String G_CBCompNameGen09 = "0";
	private String G_CBCustNameGen09 = "0";
	private String G_GenPP1X = "1";
	private String G_XR_reftype = "XR";

	private GenerateRefer grefer = GenerateRefer.getInstance();
	private BigDecimal G_zero = BigDecimal.ZERO;

	private XLibrary xlib = new XLibrary();

	private HTULIB htulib = null;

	/**
	 * Adds the new units of a margin account to its XT lot and MCSM, or creates a lot when none
	 * exists.
	 */
	private void sbxp210_post_updXT(Connection conn,TXRContent Lr_TXR,TXRDContent Lr_TXRD,MXRDContent Lr_MXRD) throws Exception
	{
		ResultSet rs_mcsm = null, rs_mcsd = null;
		BigDecimal _unit = G_zero;

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		// _unit stays zero unless the matching flag is "1" and the account type is in the margin
		// set. With both flags "0", nothing is added.
		if(fsutil.eq(G_CBCustNameGen09,"1") && butil.isInset(Lr_MXRD.getCustacct(),PS.CBMARGIN_ACCTYPE)) _unit = _unit.add(Lr_MXRD.getCustunitnew());
		if(fsutil.eq(G_CBCompNameGen09,"1") && butil.isInset(Lr_MXRD.getCustacct(),PS.CBMARGIN_ACCTYPE)) _unit = _unit.add(Lr_MXRD.getCompunitnew());

		rs_mcsd = C_SelMCSD1(conn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_TXRD.getNewsharecode(),Lr_TXR.getXtreftype(),
							 Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),Lr_TXRD.getSeqno());
		if(rs_mcsd != null && rs_mcsd.next())
		{
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_unit));
			// The added cost is unit times price, e.g. 100 units at 2.5 add 250. MCSM averages
			// below add the same figure.
			Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_unit.multiply(Lr_TXRD.getPrice()))); // cost
			Ex_UpdMCSD1(conn,Lr_MCSD);

			rs_mcsm = C_SelMCSM2(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose());
			if(rs_mcsm != null && rs_mcsm.next())
			{
				Lr_MCSM.fetchResult(rs_mcsm);
				Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));
				Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_unit.multiply(Lr_TXRD.getPrice())));
				Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_unit.multiply(Lr_TXRD.getPrice())));

				Ex_UpdMCSM1(conn,Lr_MCSM.getPositiveunit(),Lr_MCSM.getMavgamt(),Lr_MCSM.getFifoamt(),
							Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
			}
			rs_mcsm.close();
		}
		else
		{
			// A new XT lot is created only for a positive unit. An existing MCSD is updated even
			// when _unit is zero.
			if(fsutil.gt(_unit,G_zero))
			{
				sbxp210_create_newXT(conn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_MXRD.getAccount(),
									 Lr_TXRD.getNewsharecode(),Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),
									 _unit,_unit.multiply(Lr_TXRD.getPrice()),Lr_TXRD.getSeqno());
			}
		}
		rs_mcsd.close();
	}

	/**
	 * Posts XR confirmation for one share and xdate, creating 1X entries per customer row when
	 * enabled.
	 */
	private void sbxp210_post_xrconfirm(Connection conn,Connection refconn,TXRDContent Lr_TXRD,Date _pdate) throws Exception
	{
		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		String _workpurpose = null,_xtreftype = null,_xtrefno = null;
		Date _xtrefdate = null;
		ResultSet rs_txr = null, rs_mxrd = null;
		G_msg = "Function Del09 XR Confirm share ["+Lr_TXRD.getSharecode()+"] xdate ["+Lr_TXRD.getXdate()+"]";
		dumpLog(G_msg);

		rs_txr = C_SelTXR4(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate());
		// The delete step uses only the first TXR row found; with no row it is skipped.
		if(rs_txr != null && rs_txr.next())
		{
			_xtreftype = rs_txr.getString("s_xtreftype");
			_xtrefdate = rs_txr.getDate("s_xtrefdate");
			_xtrefno = rs_txr.getString("s_xtrefno");
			sbxp210_delete_cscmpur09(conn,_xtreftype,_xtrefdate,_xtrefno,Lr_TXRD.getNewsharecode(),Lr_TXRD.getSeqno());
		}
		rs_txr.close();

		// XR Confirm
		G_msg = "Function Post XR Confirm share ["+Lr_TXRD.getSharecode()+"] xdate ["+Lr_TXRD.getXdate()+"]";
		dumpLog(G_msg);

		rs_mxrd = C_SelMXRD5(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		while(rs_mxrd.next() == true)
		{
			Lr_MXRD.fetchResult(rs_mxrd);
			G_msg = "Post Confirm["+Lr_MXRD.getCustacct()+"-"+Lr_MXRD.getCustcode()+"]  purpose["+Lr_MXRD.getPurpose()+"] Unit["+Lr_MXRD.getCompunitconfirm()+"]";
			dumpLog(G_msg);

			if(fsutil.eq(G_GenPP1X,"1"))
			{
				// PP 00 99 not generate 1X
				if(butil.isInset(Lr_MXRD.getPurpose(),"00,99") == false)
				{
					_workpurpose = Lr_MXRD.getPurpose();
					// Forms the 1X purpose by replacing the first character, e.g. "05" gives "15".
					// Purposes 00 and 99 never reach here.
					_workpurpose = "1" + _workpurpose.substring(1,_workpurpose.length());

					// Generate xrrefno
					Lr_MXRD.setXrreftype(G_XR_reftype);
					Lr_MXRD.setXrrefdate(Lr_MXRD.getXdate());
					// Each MXRD row gets its own reference number, generated from the XR type and
					// its xdate.
					Lr_MXRD.setXrrefno(grefer.generateRefNo("#####",G_XR_reftype,Lr_MXRD.getXdate().toString()));

					sbxp210_create_custXR(conn,refconn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_MXRD.getAccount(),
										  Lr_TXRD.getNewsharecode(),_workpurpose,Lr_TXRD.getSeqno(),
										  Lr_MXRD.getXrreftype(),Lr_MXRD.getXrrefdate(),Lr_MXRD.getXrrefno(),_pdate,Lr_TXRD.getPaydate(),
										  Lr_MXRD.getCompunitconfirm(),Lr_MXRD.getCompunitconfirm().multiply(Lr_TXRD.getPrice()));
				}

				Ex_UpdMXRD2(conn,_pdate,Lr_MXRD);
			}
			else
			{
				// When 1X generation is off, the XR reference is cleared before the row is
				// updated.
				Lr_MXRD.setXrreftype(null);
				Lr_MXRD.setXrrefdate(null);
				Lr_MXRD.setXrrefno(null);
			}
			Ex_UpdMXRD2(conn,_pdate,Lr_MXRD);
		}
		rs_mxrd.close();

		// After the per-row updates, one update covers the whole share, xdate and seqno.
		Ex_UpdMXRD10(conn,_pdate,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
	}

	/**
	 * Moves a customer's 1X lots for one purpose to the derived purpose and returns the totals
	 * moved.
	 */
	private HashMap sbxp210_postmcsd_1Xto0X(Connection conn, Connection refconn,
											String _custacct, String _custcode, String _account, String _sharecode, String _purpose,
											String _rxreftype, Date _rxrefdate, String _rxrefno, Date _tdate,
											TXRDContent Lr_TXRD) throws Exception
	{
		BigDecimal _positiveunit = G_zero, _negativeunit = G_zero;
		BigDecimal _mavgamt = G_zero, _fifoamt = G_zero;
		// The day before _tdate is used for real and maturity dates when RXRealToday is not "0".
		Date _btdate = dblib.getDimTime(refconn,_tdate,-1);

		ResultSet rs_mcsd = null;
		boolean _foundmcsd = false;

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_OLD = new MCSDContent();
		Lr_MCSD_OLD.init(getGlobal());

		int i = 1;
		BigDecimal _sumunit = G_zero, _sumamtmake = G_zero,_sumcost = G_zero;
		BigDecimal _sumunit2 = G_zero, _sumamtmake2 = G_zero,_sumcost2 = G_zero;

		rs_mcsd = C_SelMCSD4(conn,_custacct,_custcode,_sharecode,_purpose,Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		if(rs_mcsd != null && rs_mcsd.next())
		{
			_sumunit = rs_mcsd.getBigDecimal("s_inunit");
			_sumamtmake = rs_mcsd.getBigDecimal("s_inamtmake");
			_sumcost = rs_mcsd.getBigDecimal("s_incost");
			// A null sum is replaced by zero so the subtractions in the loop below do not fail.
			if(_sumunit == null) _sumunit = G_zero;
			if(_sumamtmake == null) _sumamtmake = G_zero;
			if(_sumcost == null) _sumcost = G_zero;
		}
		rs_mcsd.close();

		G_msg = "Change 1X to 0X of customer ["+_custacct+"-"+_custcode+"] PP["+_purpose+"] Unit["+_sumunit+"]";
		dumpLog(G_msg);

		rs_mcsd = C_SelMCSD6(conn,_custacct,_custcode,_sharecode,_purpose,Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		while(rs_mcsd.next())
		{
			Lr_MCSD.fetchResult(rs_mcsd);
			// The same row is read into both records. Lr_MCSD keeps the original values as the
			// base of the new in-lot, while Lr_MCSD_OLD is closed out.
			Lr_MCSD_OLD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.setOuttype(_rxreftype);
			Lr_MCSD_OLD.setOutdate(_rxrefdate);
			Lr_MCSD_OLD.setOutno(_rxrefno);
			Lr_MCSD_OLD.setOutseqno(i);
			Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose());

			if(fsutil.eq(PS.RXRealToday,"0"))
			{
				Lr_MCSD_OLD.setOutrealdate(_tdate);
			}
			else
			{
				Lr_MCSD_OLD.setOutrealdate(_btdate);
			}

			// The first row's out unit is the whole sum, and each later row's is what remains
			// after the in units of the rows before it. With in units 100 and 50 (sum 150), row 1
			// gets 150 and row 2 gets 50. The amount and cost columns follow the same pattern.
			Lr_MCSD_OLD.setOutunit(_sumunit.subtract(_sumunit2));
			_sumunit2 = _sumunit2.add(Lr_MCSD_OLD.getInunit());

			Lr_MCSD_OLD.setOutamt(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setOutamtmake(_sumamtmake.subtract(_sumamtmake2));
			_sumamtmake2 = _sumamtmake2.add(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setOutcost(_sumcost.subtract(_sumcost2));
			_sumcost2 = _sumcost2.add(Lr_MCSD_OLD.getIncost());

			Lr_MCSD_OLD.setOutcommbroker(Lr_MCSD_OLD.getIncommbroker());
			Lr_MCSD_OLD.setOutvatbroker(Lr_MCSD_OLD.getInvatbroker());
			Lr_MCSD_OLD.setOutcommsub(Lr_MCSD_OLD.getIncommsub());
			Lr_MCSD_OLD.setOutvatsub(Lr_MCSD_OLD.getInvatsub());
			Lr_MCSD_OLD.setOutduty(Lr_MCSD_OLD.getInduty());

			Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());
			Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());
			Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());

			if(fsutil.eq(PS.RXRealToday,"0"))
			{
				Lr_MCSD_OLD.setMatdate(_tdate);
			}
			else
			{
				Lr_MCSD_OLD.setMatdate(_btdate);
			}
			Lr_MCSD_OLD.setMatpaidamt(Lr_MCSD_OLD.getPaidamt());

			Lr_MCSD_OLD.setMatinamt(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setMatinamtmake(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setMatincommbroker(Lr_MCSD_OLD.getIncommbroker());
			Lr_MCSD_OLD.setMatinvatbroker(Lr_MCSD_OLD.getInvatbroker());
			Lr_MCSD_OLD.setMatinvatsub(Lr_MCSD_OLD.getInvatsub());
			Lr_MCSD_OLD.setMatinduty(Lr_MCSD_OLD.getInduty());
			Lr_MCSD_OLD.setMatincommsub(Lr_MCSD_OLD.getIncommsub());

			Lr_MCSD_OLD.setMatoutamt(Lr_MCSD_OLD.getOutamt());
			Lr_MCSD_OLD.setMatoutamtmake(Lr_MCSD_OLD.getOutamtmake());
			Lr_MCSD_OLD.setMatoutcommbroker(Lr_MCSD_OLD.getOutcommbroker());
			Lr_MCSD_OLD.setMatoutvatbroker(Lr_MCSD_OLD.getOutvatbroker());
			Lr_MCSD_OLD.setMatoutvatsub(Lr_MCSD_OLD.getOutvatsub());
			Lr_MCSD_OLD.setMatoutduty(Lr_MCSD_OLD.getOutduty());
			Lr_MCSD_OLD.setMatoutcommsub(Lr_MCSD_OLD.getOutcommsub());
			Lr_MCSD_OLD.setMatcost(G_zero);

			Lr_MCSD_OLD.setDirect("0"); // rx send
			Lr_MCSD_OLD.update(conn);

			// Only the first row moves the position: its out unit and amount hold the full totals,
			// so the MCSM move, HTU posts and new MCSD are done once for the whole balance. Later
			// rows are only closed out.
			if(i == 1)
			{
				// update mcsm moving 1X out
				EntityData edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),
						Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutpurpose(),
						Lr_MCSD_OLD.getOutunit().multiply(BigDecimal.ONE.negate()),G_zero,
						Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()),
						Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()));
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt = edata.getBigDecimal("mavgamt");
				_fifoamt = edata.getBigDecimal("fifoamt");
				// update htu
				htulib.postscust_ht(conn, refconn, Lr_MCSD_OLD.getOuttype(), Lr_MCSD_OLD.getOutdate(), Lr_MCSD_OLD.getOutno(),
						Lr_MCSD_OLD.getOutpurpose(), Lr_MCSD_OLD.getCustacct(), Lr_MCSD_OLD.getCustcode(), Lr_MCSD_OLD.getAccount(),
						Lr_MCSD_OLD.getSharecode(), Lr_MCSD_OLD.getOutunit(), Lr_MCSD_OLD.getOutamtmake(),
						Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10,RoundingMode.HALF_UP), "0", _positiveunit,
						_negativeunit, _mavgamt, _fifoamt, _tdate);

				// insert or update the new MCSD
				Lr_MCSD.setIntype(_rxreftype);
				Lr_MCSD.setIndate(_rxrefdate);
				Lr_MCSD.setInno(_rxrefno);
				Lr_MCSD.setInseqno(1);
				if(butil.isInset(_purpose,"17,19"))
				{
					// Purposes 17 and 19 take the target purpose from the TXRD trade purpose
					// instead of deriving it.
					Lr_MCSD.setInpurpose(Lr_TXRD.getXtradepurpose());
				}
				else if(fsutil.eq(_purpose,"11"))
				{
					// Purpose 11 maps to 21. Other purposes map to 0 plus their second character,
					// e.g. "13" gives "03". substring(1,2) needs a purpose of at least two
					// characters.
					Lr_MCSD.setInpurpose("2"+Lr_MCSD.getInpurpose().substring(1,2));
				}
				else
				{
					Lr_MCSD.setInpurpose("0"+Lr_MCSD.getInpurpose().substring(1,2));
				}

				if(fsutil.eq(PS.RXRealToday,"0"))
				{
					Lr_MCSD.setInrealdate(_tdate);
				}
				else
				{
					Lr_MCSD.setInrealdate(_btdate);
				}

				Lr_MCSD.setInunit(Lr_MCSD_OLD.getOutunit());
				Lr_MCSD.setInamtmake(Lr_MCSD_OLD.getOutamtmake());
				Lr_MCSD.setIncost(Lr_MCSD_OLD.getOutamtmake());
				Lr_MCSD.setAvgdate(_tdate);

				// An existing MCSD with the same in-reference and purpose is updated; otherwise
				// one is inserted.
				_foundmcsd = C_SelMCSD7(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getIntype(),
										Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose());
				if(_foundmcsd == true)
				{
					Ex_UpdMCSD4(conn,Lr_MCSD);
				}
				else
				{
					Lr_MCSD.insert(conn);
				}

				// update mcsm moving into the new purpose
				edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
						Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),
						Lr_MCSD.getInpurpose(),Lr_MCSD.getInunit(),G_zero,Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt = edata.getBigDecimal("mavgamt");
				_fifoamt = edata.getBigDecimal("fifoamt");

				// update htu
				htulib.postscust_ht(conn, refconn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
						Lr_MCSD.getInpurpose(), Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
						Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(), Lr_MCSD.getInamtmake(),
						Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP), "1", _positiveunit,
						_negativeunit, _mavgamt, _fifoamt, _tdate);
			}

			i = i + 1;
		}
		rs_mcsd.close();

		if(_sumunit == null)
		{
			_sumunit = G_zero;
			_sumamtmake = G_zero;
			_sumcost = G_zero;
		}

		// Returns the sums read before the loop under keys sumunit, sumamtmake and sumcost.
		HashMap _hash = new HashMap();
		_hash.put("sumunit",_sumunit);
		_hash.put("sumamtmake",_sumamtmake);
		_hash.put("sumcost",_sumcost);

		return _hash;
	}

}
