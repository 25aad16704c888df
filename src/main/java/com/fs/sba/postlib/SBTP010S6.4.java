package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posts commission and VAT for one account in one exchange market on PS.KNDATE, using the
 * commission package set for that account.
 */
public class SBTP010S6 extends SBAPostUnit
{
    private SBTP010S1 sbtp010_1 = null;

    private String   G_msg = "";
    private BigDecimal G_zero = BigDecimal.ZERO;
    private BigDecimal G_HUNDRED = SBTP010S6.ONE_HUNDRED ;
    private String   G_Split = "N";
    private boolean  G_AllTransODD = false;
    private boolean  G_hasTFSS = false;

    /**
     * Volume method "O" prices each order on its own amount; "D" prices the day's accumulated
     * amount and spreads it over the orders. A missing package, package row or commission code
     * logs the message and calls abort().
     */
    private void cal_Comm_Mixed( Connection conn, Connection refconn, String _account, String _custcode, String _vatflag, BigDecimal _vatrate,
		 String _xchgmkt )
	throws Exception
    {
	Trace.debug("#------ cal_Comm_Mixed -------#");
	boolean alloddflag = true;
	String l_calvolmethod = "O" ;
	String l_calratemethod = null;
	String l_calcustmethod = "A" ;
	BigDecimal l_minperord = null;
	BigDecimal l_minperday = null;
	String l_volmethod = "O";
	String l_calcomm = "M";
	String buffservicetype = " ";
	String buffshare = " ";
	BigDecimal l_accamt = G_zero ;

	BigDecimal total_order_amt=G_zero;
	String l_packagetype = C_SelMPKT(conn, _account ,_xchgmkt, PS.KNDATE);
	if (l_packagetype == null) {
	    G_msg = "* Error * ["+ _account;
	    G_msg =G_msg+"] xchgmkt ["+_xchgmkt+"] is not found in TACR.";
	    dumpLog(G_msg);
	    abort();
	}

	// get MinPerDay, CalVolMethod, CalRateMethod of the package
	ResultSet rs_tcpm = C_SelTCPM(conn, l_packagetype ,PS.KNDATE);
	if (rs_tcpm!=null&&rs_tcpm.next()) {
	    l_minperday = rs_tcpm.getBigDecimal(1);
	    l_volmethod = rs_tcpm.getString(2);
	    l_calratemethod = rs_tcpm.getString(3);
	}
	else {
	    G_msg ="* Error * Packaget [" + l_packagetype;
	    G_msg = G_msg+"] is not found in TCOMMPACKAGE." ;
	    dumpLog(G_msg);
	    abort();
	}
	rs_tcpm.close();

	///------------ SBA parameter setting ---------//
	if (l_calratemethod.length()==0) l_calratemethod = "F" ;

	l_calvolmethod = l_volmethod;
	///-----------------------------------------//

	l_accamt  = C_SelJTR19(conn, _account, _xchgmkt);
	// The day's accumulated amount is kept here because l_accamt is replaced per order in the "O"
	// loop, while the MinPerDay adjustment needs the whole day.
	total_order_amt = l_accamt;
	BigDecimal total_comm = G_zero ;
	BigDecimal total_amt  = G_zero ;
	BigDecimal total_vat  = G_zero ;
	BigDecimal totalcomm  = G_zero ;

	int l_orderno = 0;
	BigDecimal l_openunit = G_zero ;
	String l_sharecode = "";
	String l_servicetype = "";
	BigDecimal order_amt = G_zero ;
	String l_commissioncode = null;
	BigDecimal t_comm      = G_zero ;
	BigDecimal t_vat      = G_zero ;

	BigDecimal comm_order = G_zero ;
	BigDecimal totalvatamt= G_zero ;
	BigDecimal tmp_rate   = G_zero ;
	BigDecimal paid_comm  = G_zero ;
	BigDecimal last_vol1   = G_zero ;
	BigDecimal paid_vat   = G_zero ;
	BigDecimal keep_amt   = G_zero ;
	BigDecimal last_vol = G_zero ;

	sbtp010_6_insertJCCD(conn, refconn, _account, _custcode, l_servicetype, l_calvolmethod,
		l_calratemethod, l_calcustmethod, G_zero, l_minperday,  _xchgmkt);
	ResultSet rs_jtr = null;
	if (fsutil.eq(l_calvolmethod, "O")) {
	    //by OrderTime(Daily) DayVolume for DegressiveDiscounts
	    /* Fetch data cursor process */
	    rs_jtr = C_SelJTR15(conn, _account ,_xchgmkt);

	    while (rs_jtr.next())
	    {
		l_orderno     = rs_jtr.getInt("s_orderno");
		l_openunit    = rs_jtr.getBigDecimal("s_openunit");
		l_sharecode   = rs_jtr.getString("s_sharecode");
		l_servicetype = rs_jtr.getString("s_servicetype");

		order_amt     = rs_jtr.getBigDecimal("s_amt");

		//--------------- Get commission code. ---------------//
		if (!fsutil.eq(buffservicetype, l_servicetype) || !fsutil.eq(buffshare, l_sharecode))
		{
		    l_commissioncode = C_SelCommCode(conn, l_packagetype, _xchgmkt, l_sharecode, l_servicetype, PS.KNDATE);

		    if (l_commissioncode == null)
		    {
			G_msg = "* Error * Pack["+ l_packagetype.trim();
			G_msg = G_msg+"] Share[" + l_sharecode.trim();
			G_msg = G_msg+"] Service[" + l_servicetype.trim();
			G_msg = G_msg+"] xchgmkt[" + _xchgmkt.trim();
			G_msg = G_msg+"] is not in TCOMMPACKAGE.";
			dumpLog(G_msg);
			abort();
		    }
		}
		buffservicetype = l_servicetype;
		buffshare       = l_sharecode;
		//----------------------------------------------------//

		t_comm = G_zero ;
		t_vat=G_zero;

		// In this branch the volume method is "O", so each order is rated on its own amount.
		if (!fsutil.eq(l_volmethod, "D"))
		    l_accamt = order_amt ;

		// With G_Split "N", an order whose earlier record already carries a commission subtotal is
		// added to the totals as it stands and is not priced again.
		if(fsutil.eq(G_Split,"N")){
		    //previous record check
		    ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account,l_servicetype,_xchgmkt);
		    if(rs_jtr44!=null&&rs_jtr44.next()){
			t_comm = rs_jtr44.getBigDecimal("s_commsub");
			t_vat = rs_jtr44.getBigDecimal("s_vatsub");

			//only if t_comm in Previous record not null.
			if(t_comm!=null){
			    comm_order = t_comm;
			    totalvatamt = t_vat;
			    total_comm = total_comm.add(comm_order) ;
			    total_vat = total_vat.add(totalvatamt);
			    total_amt = total_amt.add(order_amt);

			    G_msg = " ********* Reuse Old commission ********* ";
			    dumpLog(G_msg);

			    continue;
			}
		    }
                    rs_jtr44.close();
		}
		//previous record check end
		//********************************* Calculate *****************************//

		HashMap hash_comm = sbtp010_6_find_mcomm(conn,_account,l_commissioncode,l_accamt,l_orderno,l_volmethod,
			order_amt,l_calratemethod,l_sharecode,l_servicetype);
		comm_order = (BigDecimal)hash_comm.get("m_comm");
		tmp_rate   = (BigDecimal)hash_comm.get("commrate");
		l_minperord= (BigDecimal)hash_comm.get("minperord");

		// apply the minimum per order unless the order is an odd lot
		if (!sbtp010_1.check_odd_lot(conn, l_openunit,l_sharecode,1))
		    if (fsutil.lt(comm_order, l_minperord))
			comm_order = l_minperord ;

		//All Odd-lot trade(ODD-lot order only) , not calculate MinPerDay
		if (alloddflag)
		    if(!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) alloddflag = false;

		totalvatamt = sbtp010_6_findvatamt(_vatflag, comm_order);

		HashMap hash_ord = cal_comm_per_ordV(
			conn, _account,l_servicetype,l_orderno,comm_order,totalvatamt,
			order_amt,_vatflag,G_zero,PS.AvgCommRoundUp,l_calratemethod,
			tmp_rate,"O",l_calvolmethod, "O",l_calcomm,l_commissioncode,_xchgmkt);


		paid_comm = (BigDecimal)hash_ord.get("paid_comm");
		last_vol1  = (BigDecimal)hash_ord.get("accum_amt");
		paid_vat =  (BigDecimal)hash_ord.get("paid_vat");
		keep_amt = (BigDecimal)hash_ord.get("keep_seqamt");

		// If an order's paid share is below the minimum per order, it is raised to that minimum
		// and its reference rows are adjusted.
		if (fsutil.lt(paid_comm, l_minperord)) {
		    paid_comm = l_minperord;
		    sbtp010_6_adj_refer(conn,  _account,l_orderno, l_minperord, order_amt, _vatflag,_xchgmkt,l_calvolmethod);
		}
		// Totals add the commission before the per-order split, not paid_comm.
		total_comm = total_comm.add(comm_order) ;
		total_vat  = total_vat.add(totalvatamt);
		total_amt  = total_amt.add(order_amt)  ;
	    }

	    rs_jtr.close();
	    //minperday
	    if (fsutil.lt(total_comm, l_minperday) && fsutil.eq(G_Split,"N"))
	    {
		if (sbtp010_6_CalMPD(conn,alloddflag,_account,PS.KNDATE,G_AllTransODD))
		{
		    total_comm = l_minperday ;
		    sbtp010_6_adj_refer(conn, _account,l_orderno, total_comm, total_order_amt, _vatflag,_xchgmkt,"D");
		}
	    }
	}
	//by CumulativeDiscounts for Volume Ladder calculation
	else if (fsutil.eq(l_calvolmethod, "D"))
	{
	    /* Fetch data cursor process */
	    rs_jtr  = C_SelJTR15(conn, _account,_xchgmkt);
	    // Each row re-prices the day's accumulated amount, then shares the result over the JTR16
	    // orders. Whatever is left after the last share goes to adj_lastrefer.
	    while (rs_jtr.next()) {
		l_orderno     = rs_jtr.getInt("s_orderno");
		l_openunit    = rs_jtr.getBigDecimal("s_openunit");
		l_sharecode   = rs_jtr.getString("s_sharecode");
		l_servicetype = rs_jtr.getString("s_servicetype");
		order_amt     = rs_jtr.getBigDecimal("s_amt");
		//--------------- Get commission code. ---------------//
		l_commissioncode = C_SelCommCode(conn, l_packagetype ,_xchgmkt,l_sharecode,l_servicetype,PS.KNDATE);

		if (l_commissioncode == null) {
		    G_msg = "* Error * Pack["+ l_packagetype;
		    G_msg = G_msg+"] Share[" + l_sharecode;
		    G_msg = G_msg+"] Service[" + l_servicetype;
		    G_msg = G_msg+"] xchgmkt[" + _xchgmkt;
		    G_msg = G_msg+"] is not in TCOMMPACKAGE.";
		    dumpLog(G_msg);
		    abort();
		}
		//-------- Store the Accumulated order amount of the day ---//
		Ex_UpdJCCD(conn, total_order_amt, _account);

		//-////-//-/-- Get commission rate ---//-///
		HashMap hash_comm = sbtp010_6_find_mcomm(conn,_account,l_commissioncode,l_accamt,l_orderno,l_volmethod,
			order_amt,l_calratemethod,l_sharecode,l_servicetype);
		comm_order = (BigDecimal)hash_comm.get("m_comm");
		tmp_rate   = (BigDecimal)hash_comm.get("commrate");
		l_minperord= (BigDecimal)hash_comm.get("minperord");

		// These three totals are remainders. Each order's paid share is taken off; keep_amt is
		// added back to the amount.
		total_amt  = l_accamt;
		total_comm = comm_order ;
		//-////-//-/-- Calculate vat subtotal ---//-///
		total_vat  = sbtp010_6_findvatamt(_vatflag, total_comm);
		last_vol = G_zero;
		ResultSet rs_jtr16 = C_SelJTR16(conn, _account ,_xchgmkt);
		while (rs_jtr16.next()) {
		    l_orderno     = rs_jtr16.getInt("s_orderno");
		    l_openunit    = rs_jtr16.getBigDecimal("s_openunit");
		    l_sharecode   = rs_jtr16.getString("s_sharecode");
		    l_servicetype = rs_jtr16.getString("s_servicetype");
		    order_amt     = rs_jtr16.getBigDecimal("s_amt");

		    //-/-////--/ Calculate commission for each order ---////-//
		    HashMap hash_ord = cal_comm_per_ordV(
			    conn, _account,l_servicetype,l_orderno,total_comm,total_vat,total_amt,
			    _vatflag,last_vol,PS.AvgCommRoundUp,l_calratemethod,tmp_rate,
			    "D","M","D", l_calcomm,l_commissioncode,_xchgmkt);
		    paid_comm = (BigDecimal)hash_ord.get("paid_comm");
		    last_vol1  = (BigDecimal)hash_ord.get("accum_amt");
		    paid_vat =  (BigDecimal)hash_ord.get("paid_vat");
		    keep_amt = (BigDecimal)hash_ord.get("keep_seqamt");

		    // Example: commission 100 over 10000; an order of 4000 paying 40 leaves 60 over 6000
		    // for the rest.
		    total_vat  = total_vat.subtract(paid_vat)   ;
		    total_comm = total_comm.subtract(paid_comm) ;
		    total_amt  = total_amt.subtract(order_amt) ;
		    total_amt  = total_amt.add(keep_amt)  ;
		    last_vol     = last_vol1  ;
		}
		rs_jtr16.close();
		//-////-//-/-- Adjust the last rounding commission --//-///
		sbtp010_6_adj_lastrefer( conn, _account,l_servicetype,total_comm,total_vat,last_vol,l_calratemethod,l_calcomm,l_commissioncode,_xchgmkt);

		// Adds up comm_order over the outer rows and becomes the day's total for the MinPerDay
		// check.
		totalcomm = totalcomm.add(comm_order) ;
		//  minperday  for getting total commission amount of each order for one's profile && > MIN then MIN
		// after cal tt_comm for Minperday...

		total_comm = totalcomm  ;  // reset total commission

		if(fsutil.lt(total_comm, l_minperday) && sbtp010_6_CalMPD(conn, G_AllTransODD,_account,PS.KNDATE, G_AllTransODD))
		{
		    total_comm = l_minperday ;
		    sbtp010_6_adj_refer(conn, _account,l_orderno, total_comm, total_order_amt, _vatflag,_xchgmkt, l_calvolmethod);
		}
	    }
	    rs_jtr.close();
	}
	sbtp010_6_GenJCCD2(conn, _account, _custcode);
    }

    /**
     * Spreads a day's total commission and VAT over the service type's orders through
     * cal_comm_per_ord in "D" mode. Whatever remains is written to the last reference from JTR42.
     */
    private void cal_comm_per_day( Connection conn, String _account,String _servicetype,
	    BigDecimal _TotalComm,BigDecimal _TotalVat,BigDecimal _rate,BigDecimal _UnitxPrice,
	    String _vatflag,BigDecimal _vatrate,String _roundup,String _xchgmkt)
    throws Exception
    {
	Trace.debug("#------ cal_comm_per_day -------#");
	BigDecimal remain_comm , remain_vat , remain_amt;
	BigDecimal paid_comm , paid_vat , keep_amt, Calamount;
	int    l_orderno ;
	String l_sharecode;
	BigDecimal order_amt ;
	String last_refno,last_reftype;
	BigDecimal Origin_rate = _rate;

	Calamount   = G_zero ;
	remain_comm = _TotalComm ;
	remain_vat  = _TotalVat ;
	remain_amt  = _UnitxPrice ;
	paid_comm = G_zero;
	paid_vat  = G_zero;
	keep_amt  = G_zero;
	l_orderno = 0;
	l_sharecode = "";
	order_amt = G_zero ;

	/* Fetch data cursor process */
	ResultSet rs_jtr = C_SelJTR3(conn, _account ,_servicetype);
	while (rs_jtr.next()) {
	    l_orderno     = rs_jtr.getInt("s_orderno");
	    l_sharecode   = rs_jtr.getString("s_sharecode");
	    order_amt     = rs_jtr.getBigDecimal("s_amt");
	    // commission rate of TFSS depends on the share
	    if (G_hasTFSS) _rate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
	    HashMap ord_hash = cal_comm_per_ord(
		    conn, _account,_servicetype,l_orderno,remain_comm,remain_vat,_rate,
		    remain_amt,_vatflag,_vatrate,_roundup,"D",_xchgmkt);
	    paid_comm = (BigDecimal)ord_hash.get("paid_comm");
	    paid_vat  = (BigDecimal)ord_hash.get("paid_vat");
	    keep_amt  = (BigDecimal)ord_hash.get("keep_seqamt");
	    remain_amt  = remain_amt.subtract(order_amt).add(keep_amt) ;
	    remain_comm = remain_comm.subtract(paid_comm) ;
	    remain_vat  = remain_vat.subtract(paid_vat)   ;
	}
	rs_jtr.close();

	last_refno = "" ;
	last_reftype = "" ;
	/* SELECT last reference data */
	rs_jtr = C_SelJTR42(conn, _account ,_servicetype);
	if ( rs_jtr != null ) {
	    if (rs_jtr.next())
	    {
		last_refno = rs_jtr.getString("s_refno");
		last_reftype = rs_jtr.getString("s_reftype");
		l_orderno     = rs_jtr.getInt("s_orderno");
		Calamount = rs_jtr.getBigDecimal("s_amt2") ;
		// For reference types BU, BH and LB, commission and VAT are added to the amount; for any
		// other type they are subtracted.
		if (butil.isInset(last_reftype, "BU,BH,LB"))
		    remain_amt = Calamount.add(remain_comm).add(remain_vat);
		else
		    remain_amt = Calamount.subtract(remain_comm).subtract(remain_vat);

		Ex_UpdJTR1(conn, remain_amt,remain_comm,remain_vat,_rate,
			C_SelCPKT(conn, _account,_servicetype,PS.KNDATE),last_refno,_xchgmkt);
	    }
	}
    }

    /**
     * Writes each reference's commission, VAT and net amount using the row's own commission rate.
     * The reference matching JTR421 takes whatever commission and VAT remain, so the rows add up
     * to the totals passed in.
     */
    private void cal_comm_per_dayF( Connection conn, String _account,String _servicetype,
	    BigDecimal _TotalComm,
	    BigDecimal _TotalVat,BigDecimal _rate,BigDecimal _UnitxPrice,String _vatflag,BigDecimal _vatrate,
	    String _roundup,String _xchgmkt)
    throws Exception
		{
	Trace.debug("#------ cal_comm_per_dayF -------#");
	BigDecimal remain_comm ,remain_amt ,remain_vat ;
	String last_refno = "";
	String l_refno = "";
	String l_reftype = "";
	BigDecimal order_amt = G_zero ;
	BigDecimal l_commission = G_zero ;
	BigDecimal l_vatorder  = G_zero ;
	BigDecimal l_commsub   = G_zero ;
	BigDecimal l_vatsub    = G_zero ;
	BigDecimal l_amount    = G_zero ;
	remain_comm = _TotalComm ;
	remain_amt  = _UnitxPrice ;
	remain_vat = _TotalVat ;

	ResultSet rs_jtr = null ;

	last_refno = C_SelJTR421(conn, _account ,_servicetype);

	rs_jtr = C_SelJTR43(conn, _account ,_servicetype);

	while (rs_jtr.next()) {
	    l_refno         = rs_jtr.getString("s_refno");
	    l_reftype       = rs_jtr.getString("s_reftype");
	    order_amt       = rs_jtr.getBigDecimal("s_amt");

	    _rate           = rs_jtr.getBigDecimal("s_commrate");

	    Trace.debug("------------- _roundup = "+_roundup);
	    // With roundup "1", commission is shared by amount. Example: 90 left over 9000; an order
	    // of 3000 gets 30, and VAT gets remain_vat × 30/90. With "0", commission is order_amt ×
	    // rate / 100, e.g. 3000 × 0.25 / 100 = 7.50. With any other roundup value, the previous
	    // row's figures are reused.
	    if (fsutil.eq(_roundup, "1")) {
		if (!fsutil.eq(l_refno, last_refno)) {
		    // When no amount remains, the share is set to zero instead of dividing by zero.
		    if (!fsutil.eq(remain_amt, G_zero)) {
			l_commission = remain_comm.multiply( order_amt.divide(remain_amt) ) ;
			l_vatorder = remain_vat.multiply( l_commission.divide(remain_comm) );
		    }
		    else
		    {
			l_commission = G_zero ;
			l_vatorder = G_zero ;
		    }
		}
		else
		{
		    l_commission = remain_comm;
		    l_vatorder = remain_vat;
		}
	    }
	    else if (fsutil.eq(_roundup, "0")) {
		Trace.debug("*** l_refno = "+l_refno+", last_refno = "+last_refno);
		Trace.debug("---*-*- order_amt = " + order_amt + ", _rate = " + _rate + ", _vatflag = " + _vatflag +   ", l_commission = " + l_commission);
		if (!fsutil.eq(l_refno, last_refno)) {
		    l_commission = order_amt.multiply(_rate.divide(G_HUNDRED)) ;
		    l_vatorder   = sbtp010_6_findvatamt(_vatflag, l_commission);
		}
		else
		{
		    l_commission = remain_comm;
		    l_vatorder = remain_vat;
		}
	    }

	    remain_comm = remain_comm.subtract(l_commission);
	    remain_amt  = remain_amt.subtract(order_amt) ;
	    remain_vat  = remain_vat.subtract(l_vatorder) ;

	    // With _vatflag null or "0", the commission includes VAT, so VAT is taken off to get the
	    // net commission. Otherwise VAT comes on top.
	    if ( _vatflag == null || fsutil.eq(_vatflag, "0") )  {
		l_vatsub    = l_vatorder;
		l_commsub   = l_commission.subtract(l_vatsub) ;
	    }
	    else
	    {
		l_vatsub  = l_vatorder;
		l_commsub = l_commission;
	    }

	    Trace.debug("--******---- l_reftype = "+l_reftype);
	    Trace.debug("---- order_amt = " + order_amt + ", l_commsub = " + l_commsub + ", l_vatsub = " + l_vatsub);

	    if (butil.isInset(l_reftype, "BU,BH,LB"))
		l_amount = order_amt.add(l_commsub).add(l_vatsub);
	    else
		l_amount = order_amt.subtract(l_commsub).subtract(l_vatsub);

	    Ex_UpdJTR1(conn, l_amount,l_commsub,l_vatsub,_rate,
		    C_SelCPKT(conn, _account,_servicetype,PS.KNDATE),l_refno,_xchgmkt);

	}
	rs_jtr.close();
		}
}
