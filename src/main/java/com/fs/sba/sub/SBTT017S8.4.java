package com.fs.sba.sub;
import com.fs.dev.smart.db.TMGContent;
import com.fs.sba.struct.CBTMG;
import com.fs.sba.struct.CBTMGRecord;
import com.fs.sba.struct.CallForce;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Post-processing unit that adds each customer's remaining amounts into AR and AP buckets per
 * account and market, then writes the totals to TMG content.
 */
public class SBTT017S8 extends SBAPostUnit{

	/**
	 * "1" turns on counting of overdue interest rows, where transtype2 is "9", into the overdue
	 * total.
	 */
	private String	 			G_CalOverdueInt				= null; //"1": 計入超額利息之過期餘額
	/**
	 * Set of transtype2 codes checked with butil.isInset; a row whose code is in the set is left
	 * out of AP.
	 */
	private String				G_APEXCLUDETT				= null; //不轉列 AP 之交易類別


	
	
	/**
	 * 計算出客戶屬於AR科目及AP科目之餘額與各科目過期餘額
	 * 
	 */
	public void find_arap(Connection conn,java.sql.Date _pdate,String _faccount,String _taccount) throws Exception {
		// amt_ovd is only assigned inside the AR branches, so every AR branch must set it before
		// adding it to the overdue bucket.
		BigDecimal		 			amt_ovd										= BigDecimal.ZERO;
		BigDecimal		 			amt											= BigDecimal.ZERO;
		String						transtype									= null;	
		String						custacct									= null;	
		String						custcode									= null;	
		String						account										= null;
		String						xchgmkt										= null;
		String						subtype										= null;
		java.sql.Date				duedate										= null;
		List<CBTMG> cblist = new Vector<CBTMG>();
		ResultSet 					rs_jcdm										= selectJCDM(conn, _faccount, _taccount);
		while (rs_jcdm.next()){
			custacct								= 	rs_jcdm.getString("s_custacct");
			custcode								= 	rs_jcdm.getString("s_custcode");			
			account									= 	rs_jcdm.getString("s_account");
			xchgmkt									=   rs_jcdm.getString("s_xchgmkt");
			subtype									= 	rs_jcdm.getString("s_subtype");
			duedate									=	rs_jcdm.getDate("s_duedate");
			String transtype1						= 	rs_jcdm.getString("s_transtype1");
			String transtype2						=   rs_jcdm.getString("s_transtype2");
			BigDecimal dueremain					= 	new BigDecimal(rs_jcdm.getString("s_dueremain"));
			BigDecimal chqpassremain				= 	new BigDecimal(rs_jcdm.getString("s_chqpassremain"));
			// A PS.ARonChqpass value of "0" takes the due remainder; any other value takes the
			// remainder after cheque clearance.
			if (PS.ARonChqpass.equals("0")) {
				amt = dueremain;
			} else {
				amt = chqpassremain;
			}
			amt = resetNullToZero(amt);
			// Only positive remainders are counted; rows with zero or negative amounts add nothing
			// and create no entry.
			if (fsutil.gt(amt, BigDecimal.ZERO))
			{
				//------------------------------------------------------------AR OTHER----------------------------------------------
				if (subtype.equals("1") && transtype1.equals("9"))
				{
					// A row whose due date is on or before _pdate counts its whole amount as
					// overdue; a later due date adds nothing. For example, a due date equal to
					// _pdate and an amount of 500 add 500 to the overdue total.
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						// Empty buckets on an existing CBTMG are read as zero, so adding to them
						// never meets a null.
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						r_ar_other=r_ar_other.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					// An entry is added for every counted row, not once per key, so the same
					// account and market can appear here several times.
					cblist.add(cb);
				}
				//------------------------------------------------------------AP----------------------------------------------
				else if (subtype.equals("0"))
				{
					// transtype2 is compared as text, so only codes that sort before "I" and are
					// not listed in G_APEXCLUDETT count toward AP.
					if (fsutil.lt(transtype2, "I")  && ! butil.isInset(G_APEXCLUDETT, transtype2) )
					{
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							r_ap_trade=r_ap_trade.add(amt);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									zero_val,zero_val,zero_val,
									zero_val,amt_ovd,zero_val,
									amt);
						}
						cblist.add(cb);
					}
				}
				//------------------------------------------------------------AR TRADE / CASH MARGIN BUY----------------------------------------------
				else if (subtype.equals("1") && (fsutil.le(transtype2, "2") || transtype1.equals("5")))
				{
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					// Within the trade group, only transtype1 "3" with transtype2 "1" goes to cash
					// margin buy; every other matching row goes to AR trade.
					if(transtype1.equals("3") && transtype2.equals("1") )
					{
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							r_ar_cashmarginbuy=r_ar_cashmarginbuy.add(amt);
							r_ar_overdue=r_ar_overdue.add(amt_ovd);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									zero_val,zero_val,zero_val,
									zero_val,amt_ovd,zero_val,
									amt);
						}
						cblist.add(cb);
					}
					else
					{						
						//------------------------------------------------------------
						CBTMG cb=getCBTMG(account, xchgmkt);
						if (cb!=null){
							String r_custacct=cb.s_custacct;
							String r_custcode=cb.s_custcode;
							String r_account=cb.s_account;
							String r_xchgmkt=cb.s_xchgmkt;
							BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
							BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
							BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
							BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
							BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
							BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
							BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
							r_ar_trade=r_ar_trade.add(amt);
							r_ar_overdue=r_ar_overdue.add(amt_ovd);
							executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
									r_ar_trade,r_ap_trade,r_ar_redeem,
									r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
									r_ar_other);
						} else {
							BigDecimal zero_val=BigDecimal.ZERO;
							cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
									zero_val,zero_val,zero_val,
									zero_val,amt_ovd,zero_val,
									amt);
						}
						cblist.add(cb);
					}
				}
				//------------------------------------------------------------AR REDEEM----------------------------------------------
				else if (subtype.equals("1") && transtype2.equals("3") && ! transtype1.equals("5"))
				{
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						r_ar_redeem=r_ar_redeem.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					cblist.add(cb);
				}
				//------------------------------------------------------------AR MON INTEREST----------------------------------------------
				else if (subtype.equals("1") && (transtype2.equals("4") || transtype2.equals("7")) && ! "5".equals(transtype))
				{
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						r_ar_int=r_ar_int.add(amt);
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					cblist.add(cb);
				}
				//------------------------------------------------------------AR OVERDUE INTEREST----------------------------------------------
				else if (subtype.equals("1") && transtype2.equals("9") && G_CalOverdueInt.equals("1") && ! "5".equals(transtype))
				{
					if (fsutil.le(duedate, _pdate))  amt_ovd = amt;
					else amt_ovd = BigDecimal.ZERO;
					//------------------------------------------------------------
					CBTMG cb=getCBTMG(account, xchgmkt);
					if (cb!=null){
						String r_custacct=cb.s_custacct;
						String r_custcode=cb.s_custcode;
						String r_account=cb.s_account;
						String r_xchgmkt=cb.s_xchgmkt;
						BigDecimal r_ar_trade=cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
						BigDecimal r_ap_trade=cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
						BigDecimal r_ar_redeem=cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
						BigDecimal r_ar_int=cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
						BigDecimal r_ar_overdue=cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
						BigDecimal r_ar_cashmarginbuy=cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO : cb.s_ar_cashmarginbuy;
						BigDecimal r_ar_other=cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
						// For an existing entry, this branch adds only to the overdue bucket and
						// leaves the other AR and AP buckets unchanged.
						r_ar_overdue=r_ar_overdue.add(amt_ovd);
						executeUpdateTempCBTMG(conn,cb,r_custacct,r_custcode,r_account,r_xchgmkt,
								r_ar_trade,r_ap_trade,r_ar_redeem,
								r_ar_int,r_ar_overdue,r_ar_cashmarginbuy,
								r_ar_other);
					} else {
						BigDecimal zero_val=BigDecimal.ZERO;
						cb=executeInsertTempCBTMG(conn,custacct,custcode,account,xchgmkt,
								zero_val,zero_val,zero_val,
								zero_val,amt_ovd,zero_val,
								amt);
					}
					cblist.add(cb);
				}
			}
		}
		rs_jcdm.close();

		// Each list entry is written to the TMG content from the CBTMG's fields as they stand
		// after all rows have been read.
		for(CBTMG cb:cblist){

			// Null entries in the list are skipped.
			if (cb==null) continue;
			custacct=cb.s_custacct;
			custcode=cb.s_custcode;
			account=cb.s_account;
			xchgmkt=cb.s_xchgmkt;
			// Null buckets are written as zero, so the TMG content never receives a null amount.
			BigDecimal ar_trade = cb.s_ar_trade == null ? BigDecimal.ZERO : cb.s_ar_trade;
			BigDecimal ap_trade = cb.s_ap_trade == null ? BigDecimal.ZERO : cb.s_ap_trade;
			BigDecimal ar_redeem = cb.s_ar_redeem == null ? BigDecimal.ZERO : cb.s_ar_redeem;
			BigDecimal ar_int = cb.s_ar_int == null ? BigDecimal.ZERO : cb.s_ar_int;
			BigDecimal ar_overdue = cb.s_ar_overdue == null ? BigDecimal.ZERO : cb.s_ar_overdue;
			BigDecimal ar_cashmarginbuy = cb.s_ar_cashmarginbuy == null ? BigDecimal.ZERO	: cb.s_ar_cashmarginbuy;
			BigDecimal ar_other = cb.s_ar_other == null ? BigDecimal.ZERO : cb.s_ar_other;
			//------------------------------------------------------------
			TMGContent Lr_TMG = getTMGContent(account, custacct, custcode, xchgmkt);
			if (Lr_TMG != null) {
				// On update, the market, customer account and customer code are taken from the
				// found TMG content, not from the CBTMG.
				executeUpdateARAP(Lr_TMG, ar_trade, ap_trade, ar_redeem, ar_int,
						ar_overdue, ar_cashmarginbuy, ar_other,
						Lr_TMG.getXchgmkt(),Lr_TMG.getCustacct(),Lr_TMG.getCustcode());
			}
			else{
				// With no TMG content for the key, a new one is built with the accumulated totals
				// and handed to addTMGContent.
				Lr_TMG=new TMGContent();
				Lr_TMG.setAccount(account);
				Lr_TMG.setCustacct(custacct);
				Lr_TMG.setCustcode(custcode);
				Lr_TMG.setXchgmkt(xchgmkt);
				Lr_TMG.setArtrade(ar_trade);
				Lr_TMG.setAptrade(ap_trade);
				Lr_TMG.setArredeem(ar_redeem);
				Lr_TMG.setArmoninterest(ar_int);
				Lr_TMG.setAroverdue(ar_overdue);
				Lr_TMG.setArcashmarginbuy(ar_cashmarginbuy);
				Lr_TMG.setArother(ar_other);
				addTMGContent(Lr_TMG);
			}			
		}
	}
	
	/**
	 * 查詢CallForce 專案紀錄
	 * @param _account
	 * @throws Exception 
	 */
	public CallForce getCallForce(String _account) throws Exception {
		// Returns null when no "callforce" map is loaded or when the account has no entry.
		Map<String, CallForce> cfmap = (Map<String, CallForce>)DataManager.get("callforce");
		if(cfmap != null)
			return cfmap.get(_account);
		return null;
	}
	
	/**
	 * Keyed by account and market only, so rows for different customer accounts or codes under the
	 * same account and market add into one CBTMG.
	 */
	public CBTMG getCBTMG(String _account, String _xchgmkt) throws Exception{
		 CBTMGRecord rec = getCBTMGRecord(_account);
		 if (rec!=null) return rec.getCBTMGByXchgmkt(_xchgmkt);
		 else return null;
	}
	
	/**
	 * Narrower lookup that also matches customer account and customer code within the account's
	 * record.
	 */
	public CBTMG getCBTMG(String _account, String _custacct, 
			String _custcode, String _xchgmkt) throws Exception {
		CBTMGRecord rec = getCBTMGRecord(_account);
		if (rec!=null) return rec.getCBTMG(_custacct, _custcode, _xchgmkt);
		else return null;
	}
	
	 public CBTMGRecord getCBTMGRecord(String _account) throws Exception {
			// A null account gives null without reading the shared map.
			if(_account == null) return null;
		    // The "cbtmgmap" map in DataManager holds one CBTMGRecord per account. Returns null if
		    // the map is not loaded.
		    Map<String, CBTMGRecord> cbtmgmap = (Map<String, CBTMGRecord>)DataManager.get("cbtmgmap");
		    if(cbtmgmap != null)
			 return cbtmgmap.get(_account);
			return null;
	}
}
