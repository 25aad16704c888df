package com.fs.sba.postlib;

import com.fs.bean.EntityData;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posting unit that rewrites lots in MCSD and keeps the MCSM position totals and holding history
 * in step with each change.
 */
public class SBXP410S1 extends SBAPostUnit {
	
	private XLibrary xlib = new XLibrary();
	private GenerateRefer grefer = GenerateRefer.getInstance();
	private HTULIB htulib = null;

	private BigDecimal G_zero = BigDecimal.ZERO;
	
	private String G_msg = "";

	/**
	 * Reference type stamped on lots closed and reopened by the replacement.
	 */
	private String G_XO_reftype = "XO";

	/**
	 * Closes every lot between the rate date and close date and reopens it with a share of the
	 * given unit, amount and cost sums, in proportion to its unit.
	 */
	private void sbxp410_replace_avgvalues1(Connection conn,Connection refconn,String _custacct,String _custcode,String _sharecode,String _purpose,
											java.sql.Date _xdate,java.sql.Date _closedate,java.sql.Date _tdate,BigDecimal _sumunit,
											BigDecimal _sumamtmake,BigDecimal _sumcost) throws Exception {
		
		MCSDContent Lr_MCSD = new MCSDContent(); Lr_MCSD.init(getGlobal());
		MCSDContent Lr_MCSD_OLD = new MCSDContent(); Lr_MCSD_OLD.init(getGlobal());

		BigDecimal _summom = G_zero;
		BigDecimal _summom2 = G_zero;
		BigDecimal _newunit = G_zero;
		BigDecimal _tmpunit = G_zero;
		BigDecimal _newamtmake = G_zero;
		BigDecimal _newcost = G_zero;

		BigDecimal _positiveunit = G_zero;
		BigDecimal _negativeunit = G_zero;
		BigDecimal _mavgamt = G_zero;
		BigDecimal _fifoamt = G_zero;
		BigDecimal _ssummom;

		ResultSet rs_mcsm = C_SelMCSM2(conn,_custacct,_custcode,_sharecode,_purpose);
		if (rs_mcsm != null && rs_mcsm.next() ) {
			_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
			_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
			_mavgamt = rs_mcsm.getBigDecimal("s_mavgamt");
			_fifoamt = rs_mcsm.getBigDecimal("s_fifoamt");
		}
		rs_mcsm.close();

		ResultSet rs_mcsd = C_SelMCSD5(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
		if (rs_mcsd != null && rs_mcsd.next() ) {
			_summom = rs_mcsd.getBigDecimal("s_inunit");
			if (_summom == null) _summom = G_zero;
		}
		rs_mcsd.close();

		// Nothing is rewritten unless the lots in range hold a positive unit total. This also
		// keeps the first division below from dividing by zero.
		if (!fsutil.gt(_summom,G_zero)) return;
		
		rs_mcsd = C_SelMCSD8(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.fetchResult(rs_mcsd);
			
			// Each lot is first closed in full under a newly generated XO reference dated at its
			// in date. It is then re-entered under that same reference with its share added.
			Lr_MCSD_OLD.setOuttype(G_XO_reftype);
			Lr_MCSD_OLD.setOutdate(Lr_MCSD_OLD.getIndate());
			Lr_MCSD_OLD.setOutno(grefer.generateRefNo("#####",G_XO_reftype,Lr_MCSD_OLD.getIndate().toString()));
			Lr_MCSD_OLD.setOutseqno(1);
			Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose());
			
			// When RXRealToday is "0" the real date is _tdate. Any other value uses
			// dblib.getDimTime with offset -1 on the reference connection. All real and maturity
			// dates in this class follow the same rule.
			if (fsutil.eq(PS.RXRealToday,"0"))
				Lr_MCSD_OLD.setOutrealdate(_tdate);
			else
				Lr_MCSD_OLD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1));
			
			Lr_MCSD_OLD.setOutunit(Lr_MCSD_OLD.getInunit());
			Lr_MCSD_OLD.setOutamt(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setOutamtmake(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setOutcost(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setOutcommbroker(G_zero);
			Lr_MCSD_OLD.setOutvatbroker(G_zero);
			Lr_MCSD_OLD.setOutcommsub(G_zero);
			Lr_MCSD_OLD.setOutvatsub(G_zero);
			Lr_MCSD_OLD.setOutduty(G_zero);
			Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());
			Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());
			Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());
			
			if (fsutil.eq(PS.RXRealToday,"0"))
				Lr_MCSD_OLD.setMatdate(_tdate);
			else 
				Lr_MCSD_OLD.setMatdate(dblib.getDimTime(refconn,_tdate,-1));
			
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
			Lr_MCSD_OLD.setMatcost(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setDirect("0");
			Lr_MCSD_OLD.update(conn);

			// Removes the closed lot's unit and amount from the position totals. The totals
			// returned go to the history posting below.
			EntityData edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),
															Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getInunit().multiply(BigDecimal.ONE.negate()),G_zero,
															Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()));
			_positiveunit = edata.getBigDecimal("posunit");
			_negativeunit = edata.getBigDecimal("negunit");
			_mavgamt = edata.getBigDecimal("mavgamt");
			_fifoamt = edata.getBigDecimal("fifoamt");
			
			// The history price is amount over unit at ten places, so a lot with zero unit throws
			// ArithmeticException.
			htulib.postscust_ht(conn,refconn,Lr_MCSD_OLD.getOuttype(),Lr_MCSD_OLD.getOutdate(),Lr_MCSD_OLD.getOutno(),Lr_MCSD_OLD.getOutpurpose(),
								Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),
								Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutunit(),Lr_MCSD_OLD.getOutamtmake(),
								Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10,RoundingMode.HALF_UP),"0",
								_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);

			// Adjust cost of Old stock | Replacement SBPOST
			Lr_MCSD.setIntype(Lr_MCSD_OLD.getOuttype());
			Lr_MCSD.setIndate(Lr_MCSD_OLD.getOutdate());
			Lr_MCSD.setInno(Lr_MCSD_OLD.getOutno());
			// Units of lots already handled are left out, so each share is taken against what
			// remains to be spread.
			_ssummom = _summom.subtract(_summom2);
			
			// The row whose unit equals the units still to be spread takes the whole remainder.
			// Rounding residue from the ten-place divisions lands there, so the three sums end at
			// exactly zero. Example: lots of 100 and 200 units, 30 units to spread. The first lot
			// gets 30*100/300 = 10, leaving 20. The second matches the remaining 200 and takes
			// those 20.
			if (fsutil.eq(Lr_MCSD.getInunit(),_ssummom)) {
				_newunit = _sumunit;
				_newamtmake = _sumamtmake;
				_newcost = _sumcost;
			} else {
				_tmpunit = _sumunit.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
				_newunit = _tmpunit;
				_newamtmake = _sumamtmake.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
				_newcost = _sumcost.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
			}
			
			_sumunit = _sumunit.subtract(_newunit);
			_sumamtmake = _sumamtmake.subtract(_newamtmake);
			_sumcost = _sumcost.subtract(_newcost);
			_summom2 = _summom2.add(Lr_MCSD.getInunit());
			
			// The re-entered lot keeps its own unit, amount and cost and adds its share of the
			// sums on top.
			Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_newunit));
			Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_newamtmake));
			Lr_MCSD.setIncost(Lr_MCSD.getIncost().add(_newcost));
			
			if (fsutil.eq(PS.RXRealToday,"0"))
				Lr_MCSD.setInrealdate(_tdate);
			else
				Lr_MCSD.setInrealdate(dblib.getDimTime(refconn,_tdate,-1));
			
			Lr_MCSD.setInseqno(1);
			Lr_MCSD.setAvgdate(_tdate);
			Lr_MCSD.insert(conn);

			// Adds the re-entered lot in full back to the position totals, after the closed lot
			// was removed above.
			edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose(),
										Lr_MCSD.getInunit(),G_zero,Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());
			_positiveunit = edata.getBigDecimal("posunit");
			_negativeunit = edata.getBigDecimal("negunit");
			_mavgamt = edata.getBigDecimal("mavgamt");
			_fifoamt = edata.getBigDecimal("fifoamt");
			
			htulib.postscust_ht(conn,refconn,Lr_MCSD.getIntype(),Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose(),
								Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),
								Lr_MCSD.getInunit(),Lr_MCSD.getInamtmake(),
								Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP),"1",
								_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);
		}

		rs_mcsd.close();
	}

	/**
	 * Closes the lots for the purpose at the rate date against an external reference, and may add
	 * an RX lot under the "0"-prefixed purpose.
	 */
	private HashMap sbxp410_sum_avgvalues1(Connection conn,Connection refconn, String _custacct,String _custcode,String _sharecode,String _purpose,java.sql.Date _xdate,
									java.sql.Date _closedate,String _exreftype,java.sql.Date _exrefdate,String _exrefno,java.sql.Date _tdate,
									BigDecimal _positiveunit,BigDecimal _negativeunit,BigDecimal _mavgamt,BigDecimal _fifoamt) throws Exception {

		MCSDContent Lr_MCSD = new MCSDContent(); Lr_MCSD.init(getGlobal());
		MCSDContent Lr_MCSD_OLD = new MCSDContent(); Lr_MCSD_OLD.init(getGlobal());

		BigDecimal _sumunit = G_zero;
		BigDecimal _sumamtmake = G_zero;
		BigDecimal _sumcost = G_zero;
		BigDecimal _sumunit2 = G_zero;
		BigDecimal _sumamtmake2 = G_zero;
		BigDecimal _summom = G_zero;
		String _tpurpose = _purpose;
		int i = 1;
		
		ResultSet rs_mcsd = C_SelMCSD4(conn,_custacct,_custcode,_sharecode,_purpose,_xdate);
		if (rs_mcsd != null && rs_mcsd.next() ) {
			_sumunit = rs_mcsd.getBigDecimal("s_inunit");
			_sumamtmake = rs_mcsd.getBigDecimal("s_inamtmake");
			_sumcost = rs_mcsd.getBigDecimal("s_incost");
			if (_sumunit == null) _sumunit = G_zero;
			if (_sumamtmake == null) _sumamtmake = G_zero;
		}
		rs_mcsd.close();
		G_msg = "Sum of MCSD Customer ["+_custacct+"-"+_custcode+"] Share ["+_sharecode+"]"; dumpLog(G_msg);
		G_msg = "Purpose ["+_purpose+"] Xrdate ["+_xdate+"]"; dumpLog(G_msg);
		G_msg = "Unit ["+_sumunit+"] Amtmake ["+_sumamtmake+"]"; dumpLog(G_msg);

		// Replaces the first character of the purpose with "0". An empty or null purpose throws
		// here.
		_tpurpose = "0"+_purpose.substring(1,_purpose.length());
		rs_mcsd = C_SelMCSD5(conn,_custacct,_custcode,_sharecode,_tpurpose,_xdate,_closedate);
		
		if (rs_mcsd != null && rs_mcsd.next()) {
			_summom = rs_mcsd.getBigDecimal("s_inunit");
			if (_summom == null) _summom = G_zero;
		}
		rs_mcsd.close();

		rs_mcsd = C_SelMCSD6(conn,_custacct,_custcode,_sharecode,_purpose,_xdate);
		
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.fetchResult(rs_mcsd);
			
			Lr_MCSD.setOuttype(_exreftype);
			Lr_MCSD.setOutdate(_exrefdate);
			Lr_MCSD.setOutno(_exrefno);
			Lr_MCSD.setOutseqno(i);
			Lr_MCSD.setOutpurpose(Lr_MCSD.getInpurpose());

			if (fsutil.eq(PS.RXRealToday,"0"))
				Lr_MCSD.setOutrealdate(_tdate);
			else
				Lr_MCSD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1));
			
			// The out unit is the running remainder, not this row's own unit. With lots of 100 and
			// 50, the first row records 150 out and the second 50.
			Lr_MCSD.setOutunit(_sumunit.subtract(_sumunit2));//sumunit - sumunit2
			_sumunit2 = _sumunit2.add(Lr_MCSD.getInunit());
			
			Lr_MCSD.setOutamt(Lr_MCSD.getInamt());
			Lr_MCSD.setOutamtmake(_sumamtmake.subtract(_sumamtmake2));
			_sumamtmake2 = _sumamtmake2.add(Lr_MCSD.getInamtmake());
			
			Lr_MCSD.setOutcost(Lr_MCSD.getIncost());
			
			Lr_MCSD.setOutcommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setOutvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setOutcommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setOutvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setOutduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatunit(Lr_MCSD.getInunit());
			Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold());
			Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold());
			
			if (fsutil.eq(PS.RXRealToday,"0"))
				Lr_MCSD.setMatdate(_tdate);
			else
				Lr_MCSD.setMatdate(dblib.getDimTime(refconn,_tdate,-1));
			
			Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt());
			Lr_MCSD.setMatinamt(Lr_MCSD.getInamt());
			Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake());			
			Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker());
			Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker());
			Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub());
			Lr_MCSD.setMatinduty(Lr_MCSD.getInduty());
			Lr_MCSD.setMatincommsub(Lr_MCSD.getIncommsub());
			Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt());
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake());
			Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker());
			Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker());
			Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub());
			Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty());
			Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcommsub());
			Lr_MCSD.setMatcost(G_zero);	
			Lr_MCSD.setDirect("0");
			Lr_MCSD.update(conn);
			
			// Position totals and history change once, on the first row, by the full summed unit
			// and amount. Later rows are only rewritten in MCSD.
			if (i == 1) {	
				EntityData edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getOutpurpose(),
							Lr_MCSD.getOutunit().multiply(BigDecimal.ONE.negate()),G_zero,
							Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate()));
				
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt = edata.getBigDecimal("mavgamt");
				_fifoamt = edata.getBigDecimal("fifoamt");
				
				htulib.postscust_ht(conn,refconn,Lr_MCSD.getOuttype(),Lr_MCSD.getOutdate(),Lr_MCSD.getOutno(),Lr_MCSD.getOutpurpose(),
								Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),
								Lr_MCSD.getOutunit(),Lr_MCSD.getOutamtmake(),
								Lr_MCSD.getOutamtmake().divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP),"0",
								_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);
				//======================================== ADD RX ====================================================
				if (fsutil.eq(_summom,G_zero)) {
					G_msg = "Add RX"; dumpLog(G_msg);
					Lr_MCSD_OLD.setIntype(_exreftype);
					Lr_MCSD_OLD.setIndate(_exrefdate);
					Lr_MCSD_OLD.setInno(_exrefno);
					Lr_MCSD_OLD.setInseqno(1);
					Lr_MCSD_OLD.setInpurpose("0"+Lr_MCSD_OLD.getInpurpose().substring(1,Lr_MCSD_OLD.getInpurpose().length()));
					
					if (fsutil.eq(PS.RXRealToday,"0"))
						Lr_MCSD_OLD.setInrealdate(_tdate);
					else
						Lr_MCSD_OLD.setInrealdate(dblib.getDimTime(refconn,_tdate,-1));
					
					Lr_MCSD_OLD.setAvgdate(_tdate);
					boolean _foundmcsd = C_SelMCSD7(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getIntype(),
											Lr_MCSD_OLD.getIndate(),Lr_MCSD_OLD.getInno(),Lr_MCSD_OLD.getInpurpose());
					
					if (_foundmcsd)
						Ex_UpdMCSD4(conn,Lr_MCSD_OLD);
					else
						Lr_MCSD_OLD.insert(conn);

					edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),
										Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getInunit(),G_zero,Lr_MCSD_OLD.getInamtmake(),Lr_MCSD_OLD.getInamtmake());

					_positiveunit = edata.getBigDecimal("posunit");
					_negativeunit = edata.getBigDecimal("negunit");
					_mavgamt = edata.getBigDecimal("mavgamt");
					_fifoamt = edata.getBigDecimal("fifoamt");
					
					htulib.postscust_ht(conn,refconn,Lr_MCSD_OLD.getIntype(),Lr_MCSD_OLD.getIndate(),Lr_MCSD_OLD.getInno(),Lr_MCSD_OLD.getInpurpose(),
								Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),
								Lr_MCSD_OLD.getInunit(),Lr_MCSD_OLD.getInamtmake(),
								Lr_MCSD_OLD.getInamtmake().divide(Lr_MCSD_OLD.getInunit(),10,RoundingMode.HALF_UP),"1",
								_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);
				}				
				//====================================== END ADD RX ===================================================			
			}			
			i++;
		}

		rs_mcsd.close();
		// Returns the unit, amount and cost totals of the lots at the rate date as read before the
		// loop.
		HashMap _hash = new HashMap();
		_hash.put("sumunit", _sumunit); 
		_hash.put("sumamtmake", _sumamtmake); 
		_hash.put("sumcost", _sumcost);

		return _hash;
	}
}
