package com.fs.sba.postlib;

import com.fs.bean.EntityData;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXEContent;
import com.fs.dev.smart.db.MXEDContent;
import com.fs.dev.smart.db.TXEContent;
import com.fs.dev.smart.db.TXEDContent;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP410S1 extends SBAPostUnit {
    private XLibrary xlib = new XLibrary();
    private GenerateRefer grefer = GenerateRefer.getInstance();
	private HTULIB  htulib = null;
	private BigDecimal G_zero = BigDecimal.ZERO;
	private String  G_msg = "";
	private String  G_XE_reftype = "XE";
	private String  G_EX_reftype = "EX";
	/**
	 * Read from index 1 in sbxp410_post_avgcost_unit, so index 0 is not read there and at most
	 * four seq numbers fit.
	 */
	private int[]   Ga_TXED_seqno = new int[5];

	/**
	 * Post Average Cost Unit
	 */
	@SuppressWarnings("rawtypes")
	private void sbxp410_post_avgcost_unit(Connection _In_conn, Connection _In_Refconn,
										   String Lr_KeepTXED_sharecode, Date Lr_KeepTXED_xdate,
										   Date Lr_KeepTXED_closedate, String Lr_KeepTXED_newsharecode,
										   Date Lr_KeepTXED_exrefdate, int Lr_KeepTXED_Seqcount, Date _tdate) throws Exception {

		ResultSet rs_mcsm;
		MCSMContent Lr_MCSM = new MCSMContent();

		Lr_MCSM.init(getGlobal());

		BigDecimal _sumunit = G_zero;
		BigDecimal _sumamtmake = G_zero;
		BigDecimal _sumcost = G_zero;

		String _exreftype = null;
		Date   _exrefdate = null;
		String _exrefno   = null;

		String _mompurpose = null; // Find Mom Purpose
		HashMap sum_hash;
		int i;

		dumpLog("AVG COST By Unit. (TCC2.CENTER.XAVGPRICEFLAG = 2)");

		rs_mcsm = C_SelMCSM4(_In_conn, Lr_KeepTXED_newsharecode);
		while (rs_mcsm.next()) {
			Lr_MCSM.fetchResult(rs_mcsm);
			// Only margin account types are averaged. Other MCSM rows pass without any change.
			if (butil.isInset(Lr_MCSM.getCustacct(),PS.MARGIN_ACCTYPE)) {
				G_msg = "Begin avg xr of ["+Lr_MCSM.getCustacct()+"-"+Lr_MCSM.getCustcode()+"]";
				dumpLog(G_msg);

				_exreftype = G_EX_reftype;
				_exrefdate = Lr_KeepTXED_exrefdate;

				// Each customer row gets its own EX reference, dated at the ex reference date.
				// That reference ties the holding moves to the MXED updates below.
				_exrefno   = grefer.generateRefNo("#####",_exreftype,_exrefdate.toString());
				sum_hash = sbxp410_sum_avgvalues1(_In_conn, _In_Refconn, Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
												  Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose(),
												  Lr_KeepTXED_xdate, Lr_KeepTXED_closedate,
												  _exreftype, _exrefdate, _exrefno, _tdate,
												  Lr_MCSM.getPositiveunit(),Lr_MCSM.getNegativeunit(),Lr_MCSM.getMavgamt(),Lr_MCSM.getFifoamt());
				_sumunit = (BigDecimal)sum_hash.get("sumunit");
				_sumamtmake = (BigDecimal)sum_hash.get("sumamtmake");
				_sumcost = (BigDecimal)sum_hash.get("sumcost");
				// Values are replaced only when both sums are present and the unit sum is above
				// zero. MXED is restamped either way.
				if ((_sumunit != null && _sumamtmake != null) &&
					(fsutil.gt(_sumunit,G_zero))) {
					sbxp410_replace_avgvalues1(_In_conn, _In_Refconn, Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
											   Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose(),
											   Lr_KeepTXED_xdate, Lr_KeepTXED_closedate, _tdate,
											   _sumunit, _sumamtmake,_sumcost);
				}

				_mompurpose = sbxp410_find_mompurpose(Lr_MCSM.getPurpose());

				// Update MXED - set xereftype, xerefdate and xerefno to the EX reference
				for (i=1;i<=Lr_KeepTXED_Seqcount;i++) {
					// Runs once per seq number from 1 to Lr_KeepTXED_Seqcount. A count above 4
					// overruns Ga_TXED_seqno.
					Ex_UpdMXED7(_In_conn, _exreftype, _exrefdate, _exrefno,
								Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate,
								Lr_MCSM.getAccount(), _mompurpose, Ga_TXED_seqno[i]);
				}

			}
		}
		rs_mcsm.close();
	}

    /**
	 * Post Create MXE (Purpose = 00)
	 */
	private void sbxp410_post_createmxe00(Connection _In_conn, TXEContent Lr_TXE, Date _pdate, String fn_flag) throws Exception {
		ResultSet rs_mxe,rs_mxe6;

		MXEContent Lr_MXE = new MXEContent();
		Lr_MXE.init(getGlobal());

		MXEContent Lr_MXE0 = new MXEContent();
		Lr_MXE0.init(getGlobal());

	    // Any flag other than "0" deletes only the MXE and MXED rows that C_SelMXE6 finds for the
	    // posting date. "0" deletes every MXE row for the share and xdate.
	    if (! fsutil.eq(fn_flag,"0")) {
			rs_mxe6 = C_SelMXE6(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate(), _pdate);
			while (rs_mxe6.next()) {
				Lr_MXE.fetchResult(rs_mxe6);

				Ex_DelMXE2(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate(),
						   Lr_MXE.getAccount(), Lr_MXE.getPurpose());
				Ex_DelMXED2(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate(), Lr_MXE.getAccount());
			}
			rs_mxe6.close();
			rs_mxe = C_SelMXE4(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate(), _pdate);
		}
		else {
			Ex_DelMXE1(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate());
			rs_mxe = C_SelMXE1(_In_conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate());
		}
		while (rs_mxe.next()) {
			Lr_MXE.fetchResult(rs_mxe);
			// Lr_MXE0 holds the running "00" total. A null custcode means no group is open yet, so
			// that row only opens one.
			if (Lr_MXE0.getCustcode() == null) {
				Lr_MXE0.fetchResult(rs_mxe);
				Lr_MXE0.setPurpose("00");
				continue;
			}
			// Rows are merged only while type, account and code match the open group, so the query
			// must return them ordered by those keys. Otherwise one customer gets several "00"
			// rows. Fields not summed here keep the values of the group's first row.
			if ((fsutil.eq(Lr_MXE0.getCusttype(),Lr_MXE.getCusttype())) &&
				(fsutil.eq(Lr_MXE0.getCustacct(),Lr_MXE.getCustacct())) &&
				(fsutil.eq(Lr_MXE0.getCustcode(),Lr_MXE.getCustcode()))) {
				//EQUAL
				Lr_MXE0.setCustunitbfxe(Lr_MXE0.getCustunitbfxe().add(Lr_MXE.getCustunitbfxe()));
				Lr_MXE0.setCustunitdep(Lr_MXE0.getCustunitdep().add(Lr_MXE.getCustunitdep()));	/* Custodian Unit Deposit */
				Lr_MXE0.setCustunitwd(Lr_MXE0.getCustunitwd().add(Lr_MXE.getCustunitwd()));		/* Custodian Unit Withdraw */
				Lr_MXE0.setCustduty(Lr_MXE0.getCustduty().add(Lr_MXE.getCustduty()));            /* Custodian Duty */
				Lr_MXE0.setCustfee(Lr_MXE0.getCustfee().add(Lr_MXE.getCustfee()));                /* Custodian Fee */
				Lr_MXE0.setCustamt(Lr_MXE0.getCustamt().add(Lr_MXE.getCustamt()));                /* Custodian Amount */
				Lr_MXE0.setCompunitbfxe(Lr_MXE0.getCompunitbfxe().add(Lr_MXE.getCompunitbfxe()));
				Lr_MXE0.setCompunitdep(Lr_MXE0.getCompunitdep().add(Lr_MXE.getCompunitdep()));  /* Company Unit Deposit */
				Lr_MXE0.setCompunitwd(Lr_MXE0.getCompunitwd().add(Lr_MXE.getCompunitwd()));		/* Company Unit Withdaw */
				Lr_MXE0.setCompduty(Lr_MXE0.getCompduty().add(Lr_MXE.getCompduty()));            /* Company Duty */
				Lr_MXE0.setCompfee(Lr_MXE0.getCompfee().add(Lr_MXE.getCompfee()));                /* Company Fee */
				Lr_MXE0.setCompamtconfirm(Lr_MXE0.getCompamtconfirm().add(Lr_MXE.getCompamtconfirm())); /* Company Amount Confirm */
				Lr_MXE0.setCompamtnew(Lr_MXE0.getCompamtnew().add(Lr_MXE.getCompamtnew()));      /* Company Amount new */
			}
			else {
				// A new customer closes the running group: the group is inserted and this row
				// starts the next one.
				Lr_MXE0.insert(_In_conn);
				Lr_MXE0.fetchResult(rs_mxe);
				Lr_MXE0.setPurpose("00");
			}
		}
		rs_mxe.close();
		// Inserts the last group. An empty result inserts nothing.
		if (Lr_MXE0.getCustcode() != null) {
			Lr_MXE0.insert(_In_conn);
		}
    }

	/**
	 * Post XE Confirm
	 */
	private void sbxp410_post_xrconfirm(Connection _In_conn, Connection _In_refconn, TXEDContent Lr_TXED, Date _pdate) throws Exception {

		ResultSet rs_mxed;

		MXEDContent Lr_MXED = new MXEDContent();
		Lr_MXED.init(getGlobal());

		String _workpurpose = null;

		G_msg = "Function Post XE Confirm share ["+Lr_TXED.getSharecode()+"] "+
			    "xdate ["+Lr_TXED.getXdate()+"]";
		dumpLog(G_msg);

		rs_mxed = C_SelMXED5(_In_conn, Lr_TXED.getSharecode(), Lr_TXED.getXdate(), Lr_TXED.getSeqno());
		while (rs_mxed.next()) {
			Lr_MXED.fetchResult(rs_mxed);
			G_msg = "Post Confirm["+Lr_MXED.getCustacct()+"-"+Lr_MXED.getCustcode()+"]  "+
				    "purpose["+Lr_MXED.getPurpose()+"] Unit["+Lr_MXED.getCompunitconfirm()+"]";
			dumpLog(G_msg);

			// Purpose "00" rows get no customer XE, but every row still goes through Ex_UpdMXED2.
			if (! fsutil.eq(Lr_MXED.getPurpose(),"00")) {
				// Create the customer XE under the 1X purpose
				_workpurpose = Lr_MXED.getPurpose();
				// The first character of the purpose becomes "1", so "02" becomes "12". An empty
				// purpose throws StringIndexOutOfBoundsException.
				_workpurpose = "1"+_workpurpose.substring(1,_workpurpose.length());
				Lr_MXED.setXereftype(G_XE_reftype);
				Lr_MXED.setXerefdate(Lr_MXED.getXdate());
				// Each row gets its own XE number dated at its xdate. The reference fields are set
				// on Lr_MXED before it reaches Ex_UpdMXED2.
				Lr_MXED.setXerefno(grefer.generateRefNo("#####",G_XE_reftype,Lr_MXED.getXdate().toString()));
				// The amount is confirmed units times the TXED price: 100 units at 5.50 gives
				// 550.00.
				sbxp410_create_custXE(_In_conn, _In_refconn, Lr_MXED.getCustacct(), Lr_MXED.getCustcode(), Lr_MXED.getAccount(),
									  Lr_TXED.getNewsharecode(), _workpurpose, Lr_TXED.getSeqno(),
									  Lr_MXED.getXereftype(), Lr_MXED.getXerefdate(), Lr_MXED.getXerefno(), _pdate, Lr_TXED.getPaydate(),
									  Lr_MXED.getCompunitconfirm(), Lr_MXED.getCompunitconfirm().multiply(Lr_TXED.getPrice()));
			}
			Ex_UpdMXED2(_In_conn, _pdate, Lr_MXED);
		}
		rs_mxed.close();
	}

    /**
	 * Move the customer's 1X purpose holding to the mother purpose and
	 * return the summed unit, make amount and cost.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private HashMap sbxp410_postmcsd_1Xto0X(Connection _In_conn, Connection _In_Refconn, String _custacct, String _custcode,
										    String _sharecode, String _purpose, Date _xdate,
										    String _exreftype, Date _exrefdate, String _exrefno, Date _tdate, String _mompurpose) throws Exception {
		BigDecimal _positiveunit = G_zero;
        BigDecimal _negativeunit = G_zero;
        BigDecimal _mavgamt      = G_zero;
        BigDecimal _fifoamt      = G_zero;

        Date   _btdate = dblib.getDimTime(_In_Refconn,_tdate,-1);
		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_OLD = new MCSDContent();
		Lr_MCSD_OLD.init(getGlobal());

		int i=1;
		ResultSet rs_mcsd;
		BigDecimal _sumunit,_sumamtmake,_sumcost;
		BigDecimal _sumunit2,_sumamtmake2,_sumcost2;

		boolean  _foundmcsd;
		EntityData edata;

		_sumunit = G_zero; _sumamtmake = G_zero; _sumcost = G_zero;
		_sumunit2 = G_zero; _sumamtmake2 = G_zero; _sumcost2 = G_zero;

		// Totals for this customer, share and purpose are read first. They set how much each lot
		// reports as moved out.
		rs_mcsd = C_SelMCSD4(_In_conn, _custacct, _custcode, _sharecode, _purpose, _xdate);
		if (rs_mcsd != null) {
			if (rs_mcsd.next()) {
				// Null totals become zero so the running subtractions below always have values.
				_sumunit    = rs_mcsd.getBigDecimal("s_inunit");
				_sumamtmake = rs_mcsd.getBigDecimal("s_inamtmake");
				_sumcost    = rs_mcsd.getBigDecimal("s_incost");

				if (_sumunit == null) _sumunit            = G_zero;
				if (_sumamtmake == null) _sumamtmake = G_zero;
				if (_sumcost == null) _sumcost = G_zero;
			}
		}
		rs_mcsd.close();

		G_msg = "Change 1X to 0X of customer ["+_custacct+"-"+_custcode+"] "+
			    "PP["+_purpose+"] Unit["+_sumunit+"]";
		dumpLog(G_msg);

		rs_mcsd = C_SelMCSD6(_In_conn, _custacct, _custcode, _sharecode, _purpose, _xdate);
		while (rs_mcsd.next()) {
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.fetchResult(rs_mcsd);

			Lr_MCSD_OLD.setOuttype(_exreftype);
			Lr_MCSD_OLD.setOutdate(_exrefdate);
			Lr_MCSD_OLD.setOutno(_exrefno);
			// Lots are numbered from 1 in query order within one EX reference.
			Lr_MCSD_OLD.setOutseqno(i);
			Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose());

			// When RXRealToday is "0" the move is dated _tdate. Any other value uses the date
			// getDimTime gives one step before _tdate.
			if (fsutil.eq(PS.RXRealToday,"0")) {
				Lr_MCSD_OLD.setOutrealdate(_tdate);
			}
			else {
				Lr_MCSD_OLD.setOutrealdate(_btdate);
			}

			//Make 0X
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

			Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());	    /* Maturity Unit */
			Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());	/* Maturity Courier amount */
			Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());	/* Maturity Paid Accr Amount */
			if (fsutil.eq(PS.RXRealToday,"0")) {
				Lr_MCSD_OLD.setMatdate(_tdate);	    /* Maturity Date */
			}
			else {
				Lr_MCSD_OLD.setMatdate(_btdate);	    /* Maturity Date */
			}
			Lr_MCSD_OLD.setMatpaidamt(Lr_MCSD_OLD.getPaidamt());	    /* Maturity Paid Amount */
			Lr_MCSD_OLD.setMatinamt(Lr_MCSD_OLD.getInamt());	        /* Maturity In Amount */
			Lr_MCSD_OLD.setMatinamtmake(Lr_MCSD_OLD.getInamtmake());	/* Maturity In Amount Make */
			Lr_MCSD_OLD.setMatincommbroker(Lr_MCSD_OLD.getIncommbroker()); /* Maturity In Broker Commission Fee */
			Lr_MCSD_OLD.setMatinvatbroker(Lr_MCSD_OLD.getInvatbroker());   /* Maturity In Broker Vat */
			Lr_MCSD_OLD.setMatinvatsub(Lr_MCSD_OLD.getInvatsub());	/* Maturity In Sub Broker Vat */
			Lr_MCSD_OLD.setMatinduty(Lr_MCSD_OLD.getInduty());	    /* Maturity In Duty    */
			Lr_MCSD_OLD.setMatincommsub(Lr_MCSD_OLD.getIncommsub());	/* Maturity In Commission Sub Fee */
			Lr_MCSD_OLD.setMatoutamt(Lr_MCSD_OLD.getOutamt());	        /* Maturity Amount */
			Lr_MCSD_OLD.setMatoutamtmake(Lr_MCSD_OLD.getOutamtmake());	/* Maturity Make Amount */
			Lr_MCSD_OLD.setMatoutcommbroker(Lr_MCSD_OLD.getOutcommbroker()); /* Maturity Broker Commission */
			Lr_MCSD_OLD.setMatoutvatbroker(Lr_MCSD_OLD.getOutvatbroker());    /* Maturity Broker Vat */
			Lr_MCSD_OLD.setMatoutvatsub(Lr_MCSD_OLD.getOutvatsub());	/* Maturity Sub Broker Vat */
			Lr_MCSD_OLD.setMatoutduty(Lr_MCSD_OLD.getOutduty());	    /* Maturity Duty	 */
			Lr_MCSD_OLD.setMatoutcommsub(Lr_MCSD_OLD.getOutcommsub());	/* Maturity Commission Sub Fee */
			Lr_MCSD_OLD.setMatcost(G_zero);	    /* Maturity Cost */

			Lr_MCSD_OLD.setDirect("0");

			Lr_MCSD_OLD.update(_In_conn);

			// Only the first lot posts to MCSM and creates the mother-purpose lot. Its out values
			// equal the full totals, so the whole 1X holding moves across as one lot with in
			// sequence 1.
			if (i==1) {
				// Take the units out of the old purpose in MCSM
				edata = xlib.updateMcsm(_In_conn, Lr_MCSD_OLD.getCustacct(), Lr_MCSD_OLD.getCustcode(), Lr_MCSD_OLD.getAccount(),
									    Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutpurpose(),
									    Lr_MCSD_OLD.getOutunit().multiply(BigDecimal.ONE.negate()),G_zero,
									    Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()),
									    Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()));

                // These balances come back from updateMcsm and go into the history row. That row
                // also gets make amount over units at scale 10, half up: 550 over 100 gives
                // 5.5000000000. A zero out unit throws ArithmeticException.
                _positiveunit  = (BigDecimal)edata.getBigDecimal("posunit");
                _negativeunit  = (BigDecimal)edata.getBigDecimal("negunit");
                _mavgamt       = (BigDecimal)edata.getBigDecimal("mavgamt");
                _fifoamt       = (BigDecimal)edata.getBigDecimal("fifoamt");

                // Insert MCSD_HT
                htulib.postscust_ht(_In_conn, _In_Refconn, Lr_MCSD_OLD.getOuttype(),
                                    Lr_MCSD_OLD.getOutdate(),Lr_MCSD_OLD.getOutno(),Lr_MCSD_OLD.getOutpurpose(),
                                    Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),
                                    Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutunit(),Lr_MCSD_OLD.getOutamtmake(),
                                    Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10, RoundingMode.HALF_UP),"0",
                                    _positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);

				// Put the units into the mother purpose
				Lr_MCSD.setIntype(_exreftype);
				Lr_MCSD.setIndate(_exrefdate);
				Lr_MCSD.setInno(_exrefno);
				Lr_MCSD.setInseqno(1);
				Lr_MCSD.setInpurpose(_mompurpose);

				if (fsutil.eq(PS.RXRealToday,"0")) {
					Lr_MCSD.setInrealdate(_tdate);
				}
				else {
					Lr_MCSD.setInrealdate(_btdate);
				}

				Lr_MCSD.setInunit(Lr_MCSD_OLD.getOutunit());
				Lr_MCSD.setInamtmake(Lr_MCSD_OLD.getOutamtmake());
				// The new lot's cost is taken from the make amount, not from the summed cost.
				Lr_MCSD.setIncost(Lr_MCSD_OLD.getOutamtmake());
				Lr_MCSD.setAvgdate(_tdate);

				// A lot with the same EX reference and mother purpose is updated rather than
				// inserted, so posting the same reference again leaves one lot.
				_foundmcsd = C_SelMCSD7(_In_conn, Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(),
									    Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(), Lr_MCSD.getInpurpose());
				if (_foundmcsd) {
					Ex_UpdMCSD4(_In_conn, Lr_MCSD);
				}
				else {
					Lr_MCSD.insert(_In_conn);
				}

				edata = xlib.updateMcsm(_In_conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),
									    Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose(),Lr_MCSD.getInunit(),G_zero,
									    Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());

                _positiveunit  = (BigDecimal)edata.getBigDecimal("posunit");
                _negativeunit  = (BigDecimal)edata.getBigDecimal("negunit");
                _mavgamt       = (BigDecimal)edata.getBigDecimal("mavgamt");
                _fifoamt       = (BigDecimal)edata.getBigDecimal("fifoamt");

                // Insert MCSD_HT
                htulib.postscust_ht(_In_conn, _In_Refconn, Lr_MCSD.getIntype(),
                                    Lr_MCSD.getIndate(), Lr_MCSD.getInno(),Lr_MCSD.getInpurpose(),
                                    Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),
                                    Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(), Lr_MCSD.getInamtmake(),
                                    Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP),"1",
					                _positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate);
			}
			i++;
		}
		rs_mcsd.close();
		if (_sumunit == null) {
			_sumunit = G_zero; _sumamtmake = G_zero; _sumcost = G_zero;
		}
		HashMap _hash = new HashMap();
		_hash.put("sumunit",_sumunit);
		_hash.put("sumamtmake",_sumamtmake);
		_hash.put("sumcost",_sumcost);
		return _hash;
	}
}
