package com.fs.sba.postlib;

import com.fs.bean.EntityData;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP210S1 extends SBAPostUnit{

	private XLibrary      xlib            = new XLibrary();
	private HTULIB        htulib          = null;
	private BigDecimal    G_zero          = BigDecimal.ZERO;
	private String        G_XO_reftype    = "XO";
	

	/*------------------------------------------------------------------*/
	/***
	 * Replace average value ต้นทุน โดยยิง fifo สำหรับ account เดิม เข้ามาใหม่
	 */
	private void sbxp210_replace_avgvalues1(Connection conn,Connection refconn,String _custacct,String _custcode,String _account,String _sharecode,String _purpose,String _xtradepp,
			                                Date _xdate,Date _closedate,String _rxreftype,Date _rxrefdate,String _rxrefno,
			                                Date _tdate,BigDecimal _sumunit,BigDecimal _sumamtmake,BigDecimal _sumcost)throws Exception{
		// Closes every MCSD row of the old account for this share and purpose between _xdate and
		// _closedate, then inserts each row again with a share of _sumunit, _sumamtmake and
		// _sumcost added.
		MCSDContent      Lr_MCSD            = new MCSDContent();Lr_MCSD.init(getGlobal());
		MCSDContent      Lr_MCSD_OLD        = new MCSDContent();Lr_MCSD_OLD.init(getGlobal());
		BigDecimal       _summom            = G_zero;//ยอดซื้อสะสม
		BigDecimal       _summom2           = G_zero;
		BigDecimal       _newunit           = G_zero,_tmpunit = G_zero;
		BigDecimal       _newamtmake        = G_zero;
		BigDecimal       _newcost           = G_zero;
		BigDecimal       _positiveunit      = G_zero;
		BigDecimal       _negativeunit      = G_zero;
		BigDecimal       _mavgamt           = G_zero;
		BigDecimal       _fifoamt           = G_zero;
		
		//ดึงยอดคงเหลือจาก MCSM
		ResultSet rs_mcsm  = C_SelMCSM2(conn,_custacct,_custcode,_sharecode,_xtradepp); 
		if ((rs_mcsm!=null)&&(rs_mcsm.next())){
			_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
			_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
			_mavgamt      = rs_mcsm.getBigDecimal("s_mavgamt");
			_fifoamt      = rs_mcsm.getBigDecimal("s_fifoamt");
		}//if
		rs_mcsm.close();
		
		//ยอดซื้อ สะสมของบัญชีเดิม
		ResultSet rs_mcsd = C_SelMCSD5(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
		if ((rs_mcsd!=null)&&(rs_mcsd.next())){
			_summom = rs_mcsd.getBigDecimal("s_inunit");
			if (_summom==null) _summom = G_zero;
		}//if
		rs_mcsd.close();
		
		//กลับเอา ตัดยอด MCSD ทั้งหมดของ "บัญชีเดิม" นั้น แล้ว ดูดข้อมูลมา ตัดมาก่อน
		if (fsutil.gt(_summom,G_zero)){
			rs_mcsd = C_SelMCSD8(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
			while(rs_mcsd.next()){
				Lr_MCSD.fetchResult(rs_mcsd);
				// Both records load the same row: the old one is updated as closed, the other is
				// inserted as the new row.
				Lr_MCSD_OLD.fetchResult(rs_mcsd);
							
				//ตัด avg store mcsd old
				Lr_MCSD_OLD.setOuttype(G_XO_reftype);                  	
				// The out reference mirrors the row's own in reference with type XO, so the row is
				// closed against itself.
				Lr_MCSD_OLD.setOutdate(Lr_MCSD_OLD.getIndate());       	
				Lr_MCSD_OLD.setOutno(Lr_MCSD_OLD.getInno());           	
				Lr_MCSD_OLD.setOutseqno(1);     
				Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose()); 

				// The real date is _tdate when RXRealToday is "0"; otherwise it comes from
				// getDimTime with an offset of -1. The same rule is used at lines 94 and 166.
				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD_OLD.setOutrealdate(_tdate);               
				}//if
				else {
					Lr_MCSD_OLD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1));                   
				}//else                                                                                          
				Lr_MCSD_OLD.setOutunit(Lr_MCSD_OLD.getInunit());                           	
				Lr_MCSD_OLD.setOutamt(Lr_MCSD_OLD.getInamt());                             	
				Lr_MCSD_OLD.setOutamtmake(Lr_MCSD_OLD.getInamtmake());               	
				Lr_MCSD_OLD.setOutcost(Lr_MCSD_OLD.getInamt());            	
				Lr_MCSD_OLD.setOutcommbroker(G_zero);                           	
				Lr_MCSD_OLD.setOutvatbroker(G_zero);                                	
				Lr_MCSD_OLD.setOutcommsub(G_zero);                                  	
				Lr_MCSD_OLD.setOutvatsub(G_zero);                                   	
				Lr_MCSD_OLD.setOutduty(G_zero);	  

				//mature
				Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());           	
				Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());             	
				Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());             	
				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD_OLD.setMatdate(_tdate);              	
				}//if
				else {
					Lr_MCSD_OLD.setMatdate(dblib.getDimTime(refconn,_tdate,-1));                   
				}//else                                                                               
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
					
				//*** เร่ิมยิง fifo avg ก่อน ****
				EntityData edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getInunit().multiply(BigDecimal.ONE.negate()),
						G_zero,Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()));
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt      = edata.getBigDecimal("mavgamt");
				_fifoamt      = edata.getBigDecimal("fifoamt");
				
				//Hold total share and average 
				htulib.postscust_ht( conn,refconn,Lr_MCSD_OLD.getOuttype(), Lr_MCSD_OLD.getOutdate(),Lr_MCSD_OLD.getOutno(),Lr_MCSD_OLD.getOutpurpose(),
						 Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutunit(),
						 Lr_MCSD_OLD.getOutamtmake(),Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10,RoundingMode.HALF_UP),"0",_positiveunit,_negativeunit
						 ,_mavgamt,_fifoamt,_tdate);//ขายที่ cost ตามเดิม
			
				//**** เอาเข้า choking avg ใหม่ ยกเป็น total share , trans
				Lr_MCSD.setIntype(Lr_MCSD_OLD.getOuttype());
				// The new row takes the XO type, date and number of the close-out, so both
				// postings share one reference.
				Lr_MCSD.setIndate(Lr_MCSD_OLD.getOutdate());
				Lr_MCSD.setInno(Lr_MCSD_OLD.getOutno());
						
				//** ลบ avg ของ record นี้ออกไป ด้วย distribute share(ตามสัดส่วน ยอด ของ sumunit)
				//_ssummom สำหรับ หารตามสัดส่วน
				BigDecimal _ssummom = _summom.subtract(_summom2);
				//กรณีความสัมพันธ์ record เดียว ให้ fixed 
				if (fsutil.eq(Lr_MCSD.getInunit(),_ssummom)){
					_newunit    = _sumunit;
					_newamtmake = _sumamtmake;
					_newcost    = _sumcost;
				}//if
				//กำหนดให้เป็นสัดส่วน sumamt ของ _ssummom ตามค่า mcsd/_ssummom
				else {
					// Each row gets a share of what is left in proportion to its in-unit over the
					// in-units not yet handled. Example: rows of 100 and 200 with _sumunit 30 give
					// 30*100/300 = 10 to the first; the second then matches _ssummom and takes the
					// remaining 20.
					_tmpunit        = _sumunit.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
					_newunit        = _tmpunit;
					_newamtmake     = _sumamtmake.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
					_newcost        = _sumcost.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);					
				}//else
				
				//set ค่าที่สะสม ไว้
				_sumunit    = _sumunit.subtract(_newunit);
				_sumamtmake = _sumamtmake.subtract(_newamtmake);
				_sumcost    = _sumcost.subtract(_newcost);
				_summom2    = _summom2.add(Lr_MCSD.getInunit());//ยอดที่ใช้โดยเอาไป distribute แล้ว
				
				// The share is added on top of the row's own in-values, not put in their place.
				Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_newunit));
				Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_newamtmake));
				Lr_MCSD.setIncost(Lr_MCSD.getIncost().add(_newcost));
												
				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD.setInrealdate(_tdate);               
				}//if
				else {
					Lr_MCSD.setInrealdate(dblib.getDimTime(refconn,_tdate,-1));
				}//else                         
				Lr_MCSD.setInseqno(1);
				Lr_MCSD.setAvgdate(_tdate);
				
				Lr_MCSD.insert(conn);
				
				edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose(),Lr_MCSD.getInunit(),
							G_zero,Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());
			
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt      = edata.getBigDecimal("mavgamt");
				_fifoamt      = edata.getBigDecimal("fifoamt");
				
				//เอาเข้า choking avg ใหม่ ยิง hold stock
				htulib.postscust_ht( conn,refconn,Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose(),
						 Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getInunit(),
						 Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP),"1",_positiveunit,_negativeunit
						 ,_mavgamt,_fifoamt,_tdate);
							
			}//while
			rs_mcsd.close();	
		}
	}
}
