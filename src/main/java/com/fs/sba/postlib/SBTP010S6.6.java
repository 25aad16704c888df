package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.JCCDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP010S6 extends SBAPostUnit {

// 動態變數 ---------------------------------------------
private SBTP010S1    sbtp010_1 = null;
private String       G_msg = "" ;
private BigDecimal   G_zero = BigDecimal.ZERO ;
private String       G_text = "" ;
/**
 * "Y" takes the calculation methods from the split minimum. On the per-order path it also disables
 * reuse of stored commissions and the per-day minimum.
 */
private String       G_Split = "N" ;
/**
 * Passed unchanged to sbtp010_6_CalMPD when deciding on the per-day minimum.
 */
private boolean      G_AllTransODD = false ;


  /**
   * Computes the commission and VAT for one account and service type by the TCPV volume method: O
   * per order, D on the day total, M on the month amount. It applies the per-order and per-day
   * minimums, spreads the result over the orders and ends with one JCCD master per account.
   */
  private void cal_Comm_Volume(Connection conn, Connection refconn,
                               String _account, String _custcode, String _servicetype, 
                               String _vatflag, BigDecimal _vatrate,
                               String _xchgmkt)
      throws Exception
  {
    Trace.debug("#------ cal_Comm_Volume -------#");
    boolean alloddflag    = true   ;
    String l_calcomm      = "V" ;
    String l_calvolmethod = "";
    String l_calratemethod= "";
    String l_calcustmethod= "";
    BigDecimal l_minperord= G_zero ;
    BigDecimal l_minperday= G_zero ;
    //-----------------------------------------------------------------
    // Read the calculation methods from TCPV
    //-----------------------------------------------------------------
    CallableStatement rs_rate = C_SelCMETHOD_V(conn, _account, _servicetype, PS.KNDATE );
      l_calvolmethod   = rs_rate.getString(5);
      l_calratemethod  = rs_rate.getString(6);
      l_calcustmethod  = rs_rate.getString(7);
      l_minperord      = rs_rate.getBigDecimal(8);
      l_minperday      = rs_rate.getBigDecimal(9);
    // With G_Split "Y", a row from C_SelMinSplit4 overrides all five values read from TCPV. If no
    // row is found, the TCPV values stay.
    if( fsutil.eq(G_Split,"Y") )
    {
      ResultSet rs_sp = C_SelMinSplit4(conn, _account);
      if( (rs_sp != null) && rs_sp.next() )
      {
        l_calvolmethod   = rs_sp.getString("s_calvolmethod"); 
        l_calratemethod  = rs_sp.getString("s_calvolmethod"); 
        l_calcustmethod  = rs_sp.getString("s_calvolmethod"); 
        l_minperord      = rs_sp.getBigDecimal("s_minperord");                   
        l_minperday      = rs_sp.getBigDecimal("s_minperday");                                   
      }
    }
    // A null volume method means no TCPV row was found. The error is logged and abort() is called
    // before any JCCD rows are inserted.
    if( l_calvolmethod == null )
    {
      G_msg = "* Error * " + G_text + " [" + _account + "]" +
                            " servicetype[" + _servicetype + "]" + 
                            " is not found in TCPV." ;
      dumpLog( G_msg );
      abort();
    }
    else
    {
      sbtp010_6_insertJCCD(conn, refconn, _account, _custcode, _servicetype, l_calvolmethod, 
      												  l_calratemethod, l_calcustmethod, l_minperord, l_minperday, _xchgmkt);
    }
    //-------------------------
    // Generate Commission
    //-------------------------
    BigDecimal total_comm      = G_zero ;
    BigDecimal total_amt       = G_zero ;
    BigDecimal total_vat       = G_zero ;
    int        l_orderno       = 0;
    BigDecimal l_openunit      = G_zero ;
    String     l_sharecode     = "" ;
    BigDecimal order_amt       = G_zero ;
    BigDecimal t_comm          = G_zero ;
    BigDecimal t_vat           = G_zero ;
    BigDecimal l_accamt        = G_zero ;
    BigDecimal total_order_amt = G_zero ;
    BigDecimal comm_order      = G_zero ;
    BigDecimal totalvatamt     = G_zero ;
    BigDecimal tmp_rate        = G_zero ;
    BigDecimal last_vol        = G_zero ;
    BigDecimal paid_comm       = G_zero ;
    BigDecimal last_vol1       = G_zero ;
    BigDecimal paid_vat        = G_zero ;
    BigDecimal keep_amt        = G_zero ;
    HashMap    comm_hash       = new HashMap();
    HashMap    hash_ord        = null;
    if( fsutil.eq(l_calvolmethod,"O") )
    { 
      ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next() )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        t_comm      = G_zero ;
        t_vat       = G_zero ;
        l_accamt    = order_amt ;
        // For customer-level fixed rates the tier is chosen on the customer's amount from
        // C_SelJTR6 for this order number. l_accamt keeps the account's own order amount.
        if (fsutil.eq(l_calcustmethod,"C") && fsutil.eq(l_calratemethod,"F") ) 
        	total_order_amt = C_SelJTR6(conn, _custcode, l_orderno);
        else
          total_order_amt = order_amt ;
        //------------------------------------------------------------------
        //  If split min commission, the follow calculation is unnecessary
        //------------------------------------------------------------------
        if( fsutil.eq(G_Split,"N") )
        {
          ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
          if( (rs_jtr44 != null) && rs_jtr44.next() )
          {
            t_comm  = rs_jtr44.getBigDecimal("s_commsub");
            t_vat   = rs_jtr44.getBigDecimal("s_vatsub");
            if( t_comm != null )
            {
              comm_order  = t_comm;
              totalvatamt = t_vat;
              total_comm  = total_comm.add(comm_order);
              total_vat   = total_vat.add(totalvatamt);
              total_amt   = total_amt.add(order_amt);
              continue ;
            }
          }
        }
        if( fsutil.eq(l_calratemethod,"F") )
        {
          comm_hash   = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, true , l_orderno, l_accamt);
          comm_order  = (BigDecimal)comm_hash.get("v_comm"); 
          tmp_rate    = (BigDecimal)comm_hash.get("commrate"); 
        }
        else if(fsutil.eq(l_calratemethod,"R"))
        {
          comm_hash   = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, false, l_orderno, l_accamt);
          comm_order  = (BigDecimal)comm_hash.get("v_comm"); 
          tmp_rate    = (BigDecimal)comm_hash.get("commrate"); 
        }
        // The per-order minimum is applied only when check_odd_lot mode 1 is false and the
        // computed commission is below l_minperord.
        if( (sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode,1) == false) && (fsutil.lt(comm_order,l_minperord) ) )
        {
          comm_order = l_minperord ;
        }
        // alloddflag starts true and becomes false at the first order failing check_odd_lot mode
        // 9. It is never set back to true.
        if( alloddflag )
        {
          if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
            alloddflag = false ;
        }
        totalvatamt = sbtp010_6_findvatamt( _vatflag, comm_order );
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        comm_order, totalvatamt, order_amt,
                                        _vatflag, G_zero, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "O", l_calvolmethod,
                                        "O", l_calcomm, "",  _xchgmkt);
        paid_comm   = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1   = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat    = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt    = (BigDecimal)hash_ord.get("keep_seqamt");
        // Day totals add the commission after the per-order minimum, not paid_comm.
        total_comm  = total_comm.add(comm_order );
        total_vat   = total_vat.add(totalvatamt );
        total_amt   = total_amt.add(order_amt   );
      }	
      rs_jtr.close();
      // The per-day minimum is applied only when not splitting, the day total is below l_minperday
      // and sbtp010_6_CalMPD agrees. The orders are then read again and the minimum is spread over
      // them in "D" mode.
      if( (fsutil.lt(total_comm,l_minperday)) &&  (fsutil.eq(G_Split,"N")) )
      {
        if( sbtp010_6_CalMPD(conn,alloddflag,_account,PS.KNDATE, G_AllTransODD ))  
        {      	  
          //-------------------------------------------------
          // re-calculate the minmum per-day commission
          //-------------------------------------------------
          total_comm = l_minperday ;
          total_vat  = sbtp010_6_findvatamt( _vatflag, l_minperday );
          last_vol   = G_zero ;
          if( fsutil.eq(PS.AvgCommRoundUp,"0") && // avgcommround reminder at last order
              (fsutil.eq(l_calratemethod,"R")) )   // rate = percentage
          {
            // Clears this account's TempJCCD2 rows before the second pass, only for rounding mode
            // "0" with percentage rates.
            Ex_DelTempJCCD3(conn, _account);
          }
          hash_ord  = null;
          rs_jtr = C_SelJTR3(conn, _account, _servicetype);
          while( rs_jtr.next()  )
          {
            l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
            l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
            l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
            order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
            //-------------------------------------------------
            //  distribute the minimum per-day commission over the orders
            //-------------------------------------------------
            hash_ord = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                      							 total_comm, total_vat, total_amt,
                      							 _vatflag, last_vol, PS.AvgCommRoundUp, 
                      							 l_calratemethod, tmp_rate, "D", l_calvolmethod,
                      							 "O", l_calcomm, "", _xchgmkt);
            paid_comm  = (BigDecimal)hash_ord.get("paid_comm"); 
            last_vol1  = (BigDecimal)hash_ord.get("accum_amt"); 
            paid_vat   = (BigDecimal)hash_ord.get("paid_vat");  
            keep_amt   = (BigDecimal)hash_ord.get("keep_seqamt");
            // Running remainder: each order's paid commission and VAT come off the totals, and
            // total_amt drops by the order amount with keep_seqamt added back. For example, if 100
            // is spread and three orders are paid 33.33 each, 0.01 is left for the last-order
            // adjustment below.
            total_vat  = total_vat  .subtract(paid_vat );
            total_comm = total_comm .subtract(paid_comm);
            total_amt  = total_amt  .subtract(order_amt).add(keep_amt);
            last_vol   = last_vol1;
          }
          // The remainders left in total_comm, total_vat and last_vol go to
          // sbtp010_6_adj_lastrefer, so this call must come after the loop ends.
          rs_jtr.close();
	        //--------------------------------------------------------------------------
	        // Make adjust on last order (commission, vat, avgcomm on last order)
	        //--------------------------------------------------------------------------
	        sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, last_vol, 
	        												 l_calratemethod, l_calcomm, "", _xchgmkt);		                                          
        }
      }
    }
    else if( fsutil.eq(l_calvolmethod,"D") )
    {
      // In customer-level fixed mode the rate volume is the customer total from C_SelJTR7, while
      // total_amt and l_accamt stay at the account total.
      if( fsutil.eq(l_calcustmethod,"C") && fsutil.eq(l_calratemethod,"F") )
      {
        total_order_amt = C_SelJTR7(conn, _custcode);
        total_amt       = C_SelJTR2(conn, _account, _servicetype);
        l_accamt        = total_amt ;
			} 
			else 
			{
			  total_order_amt  = C_SelJTR2(conn, _account, _servicetype); 
			  total_amt        = total_order_amt ;
			  l_accamt         = total_order_amt ;
			}
      //-------------------------
      // log the JCCD records and set their trade volume
      //-------------------------
      int     jccd_logseqno = 0;
      // Each JCCD row of the account is logged twice under one logseqno. The first entry is
      // written before the trade volume is replaced and the second after. The table itself is
      // updated afterwards by Ex_UpdJCCD.
      JCCDContent jccd_rec = new JCCDContent();
      jccd_rec.init(this.getGlobal());
      ResultSet rs_jccd = C_SelJCCD3(conn, _account);
      while (rs_jccd.next() )
      {
        jccd_rec.fetchResult(rs_jccd);
        jccd_logseqno = dblib.getMaxLogseqno(conn, "ljccd");
        insertLogJCCD(conn, jccd_rec,"U", jccd_logseqno, "1");
        jccd_rec.setTradevolume(total_order_amt);
        insertLogJCCD(conn, jccd_rec,"U", jccd_logseqno, "0");
      }
      Ex_UpdJCCD( conn, total_order_amt, _account );
      if( fsutil.eq(l_calratemethod,"F") )
      {
        // Order number 0 is passed because the commission is computed on the day total, not per
        // order.
        comm_hash  = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, true , 0, l_accamt);
        comm_order = (BigDecimal)comm_hash.get("v_comm"); 
        tmp_rate   = (BigDecimal)comm_hash.get("commrate"); 
      }
      else if( fsutil.eq(l_calratemethod,"R") )
      {
        comm_hash  = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, false, 0, l_accamt);
        comm_order = (BigDecimal)comm_hash.get("v_comm"); 
        tmp_rate   = (BigDecimal)comm_hash.get("commrate"); 
      }
      // This scan only decides alloddflag and stops at the first order that fails check_odd_lot
      // mode 9.
      ResultSet rs_jtr = C_SelJTR14(conn, _account, _servicetype);
      while( rs_jtr.next() )
      { 
        l_openunit   = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode  = rs_jtr.getString("s_sharecode"  ); // share code
        if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
        { 
          alloddflag = false ;
          break ;
        }
      }
      rs_jtr.close();
      // The per-day minimum replaces the day commission only when it is lower and sbtp010_6_CalMPD
      // agrees. Otherwise the computed commission is spread as it is.
      if( (fsutil.lt(comm_order,l_minperday)) && 
      		( sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) ) 
      {
        total_comm = l_minperday;
      }
      else
        total_comm = comm_order;
      total_vat  = sbtp010_6_findvatamt( _vatflag, total_comm );
      last_vol = G_zero ;
      hash_ord  = null;

      // Same remainder distribution as the per-order path; see the subtractions below.
      rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next() )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        total_comm, total_vat, total_amt,
                                        _vatflag, last_vol, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "D", l_calvolmethod,
                                        "D", l_calcomm, "", _xchgmkt);
        paid_comm = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1 = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat  = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt  = (BigDecimal)hash_ord.get("keep_seqamt");
        total_vat   = total_vat  .subtract(paid_vat );
        total_comm  = total_comm .subtract(paid_comm);
        total_amt   = total_amt  .subtract(order_amt).add(keep_amt);
        last_vol    = last_vol1;
      }
      rs_jtr.close();

      //--------------------------------------------------------------------------
      // Make adjust on last order (commission, vat, avgcomm on last order)
      //--------------------------------------------------------------------------
      sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, 
      												 last_vol, l_calratemethod, l_calcomm, "", _xchgmkt);
    }
    else if( fsutil.eq(l_calvolmethod,"M") )
    {
      // The month range starts at the first of the current month, is moved by getDimTime with -1
      // and is snapped back to the first of that month. l_todate is the last day of the same
      // month.
      BigDecimal month_amt = G_zero ;
      //--- Get the last month amount
      Date l_fromdate = fsutil.getFirstDateOfMonth(PS.KNDATE);
           l_fromdate = dblib.getDimTime(refconn, l_fromdate, -1);
           l_fromdate = fsutil.getFirstDateOfMonth(l_fromdate);			
      Date l_todate   = fsutil.getLastDateOfMonth(l_fromdate);      
      if( fsutil.eq(l_calcustmethod,"C") )
      {
        total_order_amt = C_SelJTR7(conn, _custcode);
        total_amt       = C_SelJTR2(conn, _account, _servicetype);
        // A null account total returns before sbtp010_6_GenJCCD, so no master record is generated
        // for this account.
        if(total_amt == null)
          return ;
	      l_accamt = total_amt ;
        month_amt = C_SelJTR8(conn, l_fromdate, l_todate, _custcode, _xchgmkt);
      }
			else 
			{
			  total_order_amt = C_SelJTR2(conn, _account, _servicetype); 
			  if(total_order_amt == null)
			   	return ;
			  total_amt = total_order_amt ;
			  l_accamt  = total_order_amt ;
        month_amt   = C_SelJTR9(conn, l_fromdate, l_todate, _account, _xchgmkt);
        if( month_amt == null )
          month_amt = G_zero ;
      }
      // In monthly mode the JCCD trade volume is set to the month amount, and no JCCD log rows are
      // written.
      Ex_UpdJCCD( conn, month_amt, _account );
      HashMap    hash_comm   = null;
      // F and R both use sbtp010_6_find_vcommMonth with true. Any other rate method leaves
      // comm_order at its current value.
      if( butil.isInset(l_calratemethod,"F,R") ) // monthly fixed or percentage commission
      {
        hash_comm    = sbtp010_6_find_vcommMonth(conn, _account,_servicetype, month_amt, total_order_amt, true, 0, l_accamt);
        comm_order   = (BigDecimal)hash_comm.get("v_comm"); 
        tmp_rate     = (BigDecimal)hash_comm.get("commrate"); 
      }
      ResultSet rs_jtr = C_SelJTR14(conn, _account, _servicetype);
      while( rs_jtr.next() )
      { 
        l_openunit   = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode  = rs_jtr.getString("s_sharecode"  ); // share code
        if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
        {
          alloddflag = false ;
          break ;
        }
      }
      rs_jtr.close();
      if( (fsutil.lt(comm_order,l_minperday) &&
      	 (sbtp010_6_CalMPD(conn,alloddflag, _account, PS.KNDATE, G_AllTransODD)) ))  
      {
        total_comm = l_minperday;
      }
      else
        total_comm = comm_order;
      last_vol = G_zero ;
      // The rate is switched to "F" after the monthly rate is found, so the distribution and the
      // last-order adjustment use fixed handling. tmp_rate still carries the monthly rate.
      if( fsutil.eq(l_calratemethod,"R") )  // rate = percentage
        l_calratemethod = "F" ;  //Monthly percentage commission treat as fixed rate
      hash_ord = null;
      total_vat = sbtp010_6_findvatamt( _vatflag, total_comm );
      rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next()  )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        total_comm, total_vat, total_amt,
                                        _vatflag, last_vol, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "D", l_calvolmethod,
                                        "D", l_calcomm, "", _xchgmkt);
        paid_comm = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1 = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat  = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt  = (BigDecimal)hash_ord.get("keep_seqamt");
        total_vat   = total_vat  .subtract(paid_vat );
        total_comm  = total_comm .subtract(paid_comm);
        total_amt   = total_amt  .subtract(order_amt).add(keep_amt);
        last_vol    = last_vol1;
      }
      rs_jtr.close();
      //--------------------------------------------------------------------------
      // Make adjust on last order (commission, vat, avgcomm on last order)
      //--------------------------------------------------------------------------
      sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, 
      												 last_vol, l_calratemethod, l_calcomm, "", _xchgmkt);
    }
    else
    {
      // Any volume method other than O, D or M is logged as a setup error and aborts.
      G_msg = "* Error * " + G_text + " [" + _account + "]" +
                            " servicetype[" + _servicetype + "]" + 
                            " in TCPV may be set wrong calvolmethod." +
                            " calvolmethod[" + l_calvolmethod + "]";
      dumpLog( G_msg );
      abort();
    }
    //-------------------------
    // one master record per one account
    //-------------------------
    sbtp010_6_GenJCCD( conn, _account, _custcode );
  } 

  /**
   * The table name is resolved at run time through getTableName. All adjustment rows of the order
   * are removed.
   */
  private void Ex_DelAdj(Connection conn, int _orderno)
      throws Exception
  {
 	  String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from " + OrdAdjMinComm2 + " ");
    knsql.append(" where s_orderno = ?s_orderno ");
    knsql.setParameter("s_orderno", _orderno );
    knsql.executeUpdate( conn );
  }

  /**
   * Removes JCCD rows of every account for the processing date PS.KNDATE.
   */
  private void Ex_DelJCCD(Connection conn)
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.setParameter("s_tradedate", PS.KNDATE );
    knsql.executeUpdate( conn );
  }

  /**
   * Only rows of the processing date whose commission rate is -1 are removed.
   */
  private void Ex_DelJCCD2(Connection conn )
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.append("   and s_commrate  = -1 ");
    knsql.setParameter("s_tradedate", PS.KNDATE );
    knsql.executeUpdate( conn );
  }

  /**
   * Removes all TempJCCD2 rows of the account, whatever the order number.
   */
  private void Ex_DelTempJCCD3(Connection conn, String _account)
      throws Exception
  {
    String TempJCCD2 = getTableName(conn,"TempJCCD2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from " + TempJCCD2 + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.setParameter("s_account", _account );
    knsql.executeUpdate( conn );
  }

  /**
   * Values are positional, so the parameter order must match the column order of TempJCCD2.
   */
  private void Ex_InsTempJCCD(Connection conn, String _account, int _orderno, 
                              BigDecimal _commfromvol, BigDecimal _commtovol, 
                              BigDecimal _commrate, BigDecimal _calvolume, 
                              BigDecimal _commamt)
      throws Exception
  {
    String TempJCCD2 = getTableName(conn,"TempJCCD2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("insert into " + TempJCCD2 + " " );
    knsql.append("values (?s_account,?s_orderno,?s_commfromvol,?s_commtovol,?s_commrate,?s_calvolume,?s_commamt) ");
    knsql.setParameter("s_account"   , _account    );
    knsql.setParameter("s_orderno"   , _orderno    );
    knsql.setParameter("s_commfromvol", _commfromvol);
    knsql.setParameter("s_commtovol" , _commtovol  );
    knsql.setParameter("s_commrate"  , _commrate   );
    knsql.setParameter("s_calvolume" , _calvolume  );
    knsql.setParameter("s_commamt"   , _commamt    );
    knsql.executeUpdate( conn );
  }

  /**
   * Same as Ex_InsTempJCCD but writes to TempJCCD3 with the per-order minimum as an extra last
   * column.
   */
  private void Ex_InsTempJCCD2(Connection conn, String _account, int _orderno, 
                               BigDecimal _commfromvol, BigDecimal _commtovol, 
                               BigDecimal _commrate, BigDecimal _calvolume, 
                               BigDecimal _commamt, BigDecimal _minperord)
      throws Exception
  {
    String TempJCCD3 = getTableName(conn,"TempJCCD3");
    KnSQL knsql = new KnSQL( this );
    knsql.append("insert into " + TempJCCD3  + " " );
    knsql.append("values (?s_account,?s_orderno,?s_commfromvol,?s_commtovol,?s_commrate,?s_calvolume,?s_commamt,?s_minperord) ");
    knsql.setParameter("s_account"   , _account    );
    knsql.setParameter("s_orderno"   , _orderno    );
    knsql.setParameter("s_commfromvol", _commfromvol);
    knsql.setParameter("s_commtovol" , _commtovol  );
    knsql.setParameter("s_commrate"  , _commrate   );
    knsql.setParameter("s_calvolume" , _calvolume  );
    knsql.setParameter("s_commamt"   , _commamt    );
    knsql.setParameter("s_minperord" , _minperord  );
    knsql.executeUpdate( conn );
  }

  /**
   * Sets the same trade volume on every JCCD row of the account for the processing date.
   */
  private void Ex_UpdJCCD(Connection conn, 
                          BigDecimal _tradevolume, String _account)
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("update jccd set s_tradevolume = ?s_tradevolume ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.append("   and s_account   = ?s_account ");  
    knsql.setParameter("s_tradevolume", _tradevolume );
    knsql.setParameter("s_tradedate" , PS.KNDATE     );
    knsql.setParameter("s_account"   , _account    );
    knsql.executeUpdate( conn );
  }

}

// End Of Program
