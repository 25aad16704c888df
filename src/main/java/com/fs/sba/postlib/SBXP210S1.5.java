package com.fs.sba.postlib;

import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBXP210S1 extends SBAPostUnit {

	private StockLibrary slib = new StockLibrary();
	private SharecodeContent share = null;

	private BigDecimal G_zero = BigDecimal.ZERO;
	private BigDecimal G_HUNDRED = ONE_HUNDRED;
	private String G_msg = "";
	
	/**
	 * Purpose codes, two characters each, in the order auto-confirmation tries them.
	 */
	private String G_ConfirmXR_Seq = "0242474945460421";
	private String G_OddTaxType  = null;		// Tax Type of Oddshare
	/**
	 * Passed to fsutil.roundDecimal as the rounding mode for odd-share tax.
	 */
	private String G_XRROUNDTAX = "2";
	
	
	/**
	 * For each customer, recomputes new and odd units from the customer and company totals and
	 * compares them with the stored values. Any difference is spread over that customer's accounts
	 * in the order MXRD returns them, and no account's units may go negative.
	 */
	private void sbxp210_adjustnewunit(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String temp_purpose, String _account) throws Exception {
		
		MXRDContent Lr_MXRD = new MXRDContent();
        Lr_MXRD.init(this.getGlobal());
      		
        String _diffflag     = null;
        String _diffflag_acc = null;
        String _custcode     = null;

    	BigDecimal _ccusttot      = null;
        BigDecimal _ccomptot      = null;
        BigDecimal _ccustnew1     = null;
        BigDecimal _ccompnew1     = null;
          
        BigDecimal _coddcustnew1  = null;
        BigDecimal _coddcompnew1  = null;
       
        BigDecimal _ccustnew2     = null;
        BigDecimal _ccompnew2     = null;
        BigDecimal _coddcustnew2  = null;
        BigDecimal _coddcompnew2  = null;
        
        BigDecimal _diffcust      = null;
        BigDecimal _diffcomp      = null;
        BigDecimal _diffoddcust   = null;
        BigDecimal _diffoddcomp   = null;

        BigDecimal _diffcust_acc      = null;
        BigDecimal _diffcomp_acc      = null;
        BigDecimal _diffoddcust_acc   = null;
        BigDecimal _diffoddcomp_acc   = null;
        
        BigDecimal _taxrate   = null;
        String tmp_sharecode = null;
        
        HashMap  ch_hash        	    = null;
        CallableStatement rs_tax        = null;

        ResultSet rs_mxr = C_SelMXR_C(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), temp_purpose, Lr_TXRD.getSeqno(), _account);
        
	    while (rs_mxr.next()) {
	
		    
		    _custcode    = rs_mxr.getString("s_custcode");

		    _ccusttot    = rs_mxr.getBigDecimal("s_ccusttot");
		    _ccomptot    = rs_mxr.getBigDecimal("s_ccomptot");

		    _ccustnew1     = rs_mxr.getBigDecimal("s_ccustnew1");
		    _ccompnew1     = rs_mxr.getBigDecimal("s_ccompnew1");
		    
		    _coddcustnew1  = rs_mxr.getBigDecimal("s_coddcustnew1");
		    _coddcompnew1  = rs_mxr.getBigDecimal("s_coddcompnew1");
		    
		    _diffflag = "0000";

		    _diffcust    = G_zero;
		    _diffcomp    = G_zero;
		    _diffoddcust = G_zero;
		    _diffoddcomp = G_zero;

		    // Rounding the total gives the expected whole new units and the odd remainder,
		    // returned under the keys "newunit" and "oddunit".
		    ch_hash     = sbxp210_check_roundup(conn, _ccusttot, Lr_TXRD);
        	_ccustnew2      = (BigDecimal) ch_hash.get("newunit");        	
        	_coddcustnew2   = (BigDecimal) ch_hash.get("oddunit");        	
        	
		    ch_hash     = sbxp210_check_roundup(conn, _ccomptot, Lr_TXRD);
        	_ccompnew2      = (BigDecimal) ch_hash.get("newunit");        	
        	_coddcompnew2   = (BigDecimal) ch_hash.get("oddunit");        	
        	
		    if (!fsutil.eq(_ccustnew1, _ccustnew2)) {
		    	_diffflag = "1" + _diffflag.substring(1,4);    				    		
		    	_diffcust = _ccustnew2.subtract(_ccustnew1);  
		    }
		    
		    if (!fsutil.eq(_ccompnew1, _ccompnew2)) {
		    	_diffflag = _diffflag.substring(0,1) + "1" + _diffflag.substring(2,4);    				    		
		    	_diffcomp = _ccompnew2.subtract(_ccompnew1);  
		    }

		    if (!fsutil.eq(_coddcustnew1, _coddcustnew2)) {
		    	_diffflag = _diffflag.substring(0,2) + "1" + _diffflag.substring(3,4);    				    		
		    	_diffoddcust = _coddcustnew2.subtract(_coddcustnew1);  
		    }
		    
		    if (!fsutil.eq(_coddcompnew1, _coddcompnew2)) {
		    	_diffflag = _diffflag.substring(0,3) + "1";    				    		
		    	_diffoddcomp = _coddcompnew2.subtract(_coddcompnew1);  
		    }
		    
		    if (!fsutil.eq(_diffflag, "0000")) {     // found diff, adjust unit new by Custcode +PP
 		    	
		    	G_msg = "Unit Diff custcode " + _custcode + " PP " + temp_purpose + " FLAG " + _diffflag;
		    	dumpLog(G_msg);
		    						// flag  1: adjust to custunitnew  2: adjust to compunitnew 3: adjust to oddcustunitnew 4: adjust to oddcompunitnew
		    		
		    	//Adjust to account (MXRD)
		    	
	 		    ResultSet rs_mxrd = C_SelMXRD_C(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), temp_purpose, Lr_TXRD.getSeqno(), _custcode);

			    while (rs_mxrd.next()) {
 
			    	Lr_MXRD.fetchResult(rs_mxrd);
			    	
			 		// Once every digit is cleared, the remaining accounts of this customer are
			 		// skipped, so they are not rewritten and get no detail adjustment.
			 		if (fsutil.eq(_diffflag, "0000")) {
			    		continue;
			    	}
		    	
			    	_diffcust_acc       = G_zero;
				    _diffcomp_acc       = G_zero;
				    _diffoddcust_acc    = G_zero;
				    _diffoddcomp_acc    = G_zero;
				    
				    // Keeps the flag as it stood before this account cleared any digit; the detail
				    // adjustment below receives this copy.
				    _diffflag_acc       = _diffflag;

			    	// A shortfall larger than the account holds is taken only down to zero, and
			    	// the remainder carries to the next account. Example: _diffcust -30 against
			    	// custunitnew 20 gives an adjustment of -20, leaves the account at 0 and
			    	// carries -10 forward with flag digit 1 still set. A positive difference
			    	// always fits, so it lands whole on the first account and clears the digit.
			    	if (!fsutil.eq(_diffcust, G_zero))   {
			 			if (fsutil.ge(_diffcust.add(Lr_MXRD.getCustunitnew()), G_zero))    {
			 				_diffcust_acc	= _diffcust;
			 				_diffflag      = "0" + _diffflag.substring(1,4); 
			 			}
			 			else {
			 				_diffcust_acc    = Lr_MXRD.getCustunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setCustunitnew(Lr_MXRD.getCustunitnew().add(_diffcust_acc));
			 			_diffcust         = _diffcust.add(_diffcust_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj custunitnew " + Lr_MXRD.getAccount() + " = " + _diffcust_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}

			    	if (!fsutil.eq(_diffcomp, G_zero))   {
			 			if (fsutil.ge(_diffcomp.add(Lr_MXRD.getCompunitnew()), G_zero))    {
			 				_diffcomp_acc	= _diffcomp;
			 				_diffflag      = _diffflag.substring(0,1) + "0" + _diffflag.substring(2,4); 
			 			}
			 			else {
			 				_diffcomp_acc    = Lr_MXRD.getCompunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setCompunitnew(Lr_MXRD.getCompunitnew().add(_diffcomp_acc));
			 			_diffcomp         = _diffcomp.add(_diffcomp_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj compunitnew " + Lr_MXRD.getAccount() + " = " + _diffcomp_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}
			    	
			    	if (!fsutil.eq(_diffoddcust, G_zero))   {
			 			if (fsutil.ge(_diffoddcust.add(Lr_MXRD.getOddcustunitnew()), G_zero))    {
			 				_diffoddcust_acc	= _diffoddcust;
			 				_diffflag      = _diffflag.substring(0,2) + "0" + _diffflag.substring(3,4); 
			 			}
			 			else {
			 				_diffoddcust_acc    = Lr_MXRD.getOddcustunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setOddcustunitnew(Lr_MXRD.getOddcustunitnew().add(_diffoddcust_acc));
			 			_diffoddcust       = _diffoddcust.add(_diffoddcust_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj oddcustunitnew " + Lr_MXRD.getAccount() + " = " + _diffoddcust_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}

			    	if (!fsutil.eq(_diffoddcomp, G_zero))   {
			 			if (fsutil.ge(_diffoddcomp.add(Lr_MXRD.getOddcompunitnew()), G_zero))    {
			 				_diffoddcomp_acc	= _diffoddcomp;
			 				_diffflag      = _diffflag.substring(0,3) + "0"; 
			 			}
			 			else {
			 				_diffoddcomp_acc    = Lr_MXRD.getOddcompunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setOddcompunitnew(Lr_MXRD.getOddcompunitnew().add(_diffoddcomp_acc));
			 			_diffoddcomp   = _diffoddcomp.add(_diffoddcomp_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj oddcompunitnew " + Lr_MXRD.getAccount() + " = " + _diffoddcomp_acc.toString();
			 			dumpLog(G_msg);
			    	}
			 		 					
						// Confirmed units are reset to the adjusted new units before the odd
						// amounts are priced from them.
						Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
						Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());
						Lr_MXRD.setOddcustunitconfirm(Lr_MXRD.getOddcustunitnew());
						Lr_MXRD.setOddcompunitconfirm(Lr_MXRD.getOddcompunitnew());
												
						// Odd amounts are confirmed odd units times the odd pay rate, formatted to
						// a whole number. Without a rate, both amounts are zero and no tax is
						// looked up.
						if (Lr_TXRD.getOddpayrate() != null) {
							Lr_MXRD.setOddcustamt
								(new BigDecimal(bformat.formatDecimal(Lr_MXRD.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate()), "#############0")));
							Lr_MXRD.setOddcompamt
								(new BigDecimal(bformat.formatDecimal(Lr_MXRD.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate()), "#############0")));
							
							G_OddTaxType = "3";
				            //no rate for the sharecode --> retry with sharecode "000SET"
			                rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD.getCustcode(), Lr_TXR.getClosedate(), Lr_TXR.getSharecode());
			                _taxrate = rs_tax.getBigDecimal(5);
		                    // A missing rate for the share falls back to the "000SET" rate, and
		                    // then to zero.
		                    if (_taxrate == null) {
		         	            tmp_sharecode = "000SET";
			                    rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD.getCustcode(), Lr_TXR.getClosedate(), tmp_sharecode);
			                    _taxrate = rs_tax.getBigDecimal(5);
		                    }
		                    if (_taxrate == null) {
		                    	_taxrate = G_zero;
		                    }		
		                    // Dividing by 100 always terminates, so BigDecimal.divide cannot throw
		                    // here. Example: amount 1234 at rate 10 gives tax 123.4 before
		                    // rounding with G_XRROUNDTAX to 0 places; the net amount is the gross
		                    // minus that tax.
		                    Lr_MXRD.setOddcusttax(fsutil.roundDecimal(Lr_MXRD.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED)), G_XRROUNDTAX, 0));
		                    Lr_MXRD.setOddcomptax(fsutil.roundDecimal(Lr_MXRD.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED)), G_XRROUNDTAX, 0));
		                    		                    
		                    Lr_MXRD.setOddcustamt(Lr_MXRD.getOddcustamt().subtract(Lr_MXRD.getOddcusttax()));
		                    Lr_MXRD.setOddcompamt(Lr_MXRD.getOddcompamt().subtract(Lr_MXRD.getOddcomptax()));
		                    
						} 
						else {
							Lr_MXRD.setOddcustamt(G_zero);
							Lr_MXRD.setOddcompamt(G_zero);
						}
						
				    	Ex_UpdMXRD3(conn, Lr_MXRD);
				    	
					    sbxp210_adjust_detailpp(conn, Lr_TXR, Lr_TXRD, Lr_MXRD.getAccount(), _diffflag_acc, 
			 					_diffcust_acc, _diffcomp_acc, _diffoddcust_acc, _diffoddcomp_acc);	
 		 		 					 
			    } //  	account loop
			    
			    rs_mxrd.close();
		    	
		    } // diffflag != "0000"
		    
       }

	   rs_mxr.close();
  		   	    	    		
	} 
	
	private void sbxp210_auto_xrconfirm_cust(Connection conn, TXRDContent Lr_TXRD, Date _pdate) throws Exception {
		
		MXRDContent Lr_MXRD10 = new MXRDContent();
        Lr_MXRD10.init(this.getGlobal());		
      		
		MXRDContent Lr_MXRD11 = new MXRDContent();
        Lr_MXRD11.init(this.getGlobal());		
      		
		String _workpurpose = null;
		BigDecimal _confirmunit = G_zero;
		
        ResultSet rs_mxrd10 = C_SelMXRD10(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
         
        while (rs_mxrd10.next()) {
                    	
        	Lr_MXRD10.fetchResult(rs_mxrd10);
        	
        	_confirmunit = Lr_MXRD10.getCompunitconfirm();

        	dumpLog(" ");
          	G_msg = "Before ConfirmXR Cust " + Lr_MXRD10.getCustacct() + "-" + Lr_MXRD10.getCustcode() + " Pur [" + Lr_MXRD10.getPurpose() + "]";
        	dumpLog(G_msg);
            
        	//Start Auto Confirm
            
            for (int i = 1; i <= G_ConfirmXR_Seq.length()-1; i += 2) {
            	
            	// The pool is checked only between purposes. Within one purpose, rows after the
            	// pool reaches zero get min(0, compunitnew), which is 0 when compunitnew is not
            	// negative.
            	if (fsutil.le(_confirmunit, G_zero)) {
            		G_msg = "*** Sum Confirmunit <= 0 ***";
                	dumpLog(G_msg);
            		break;
            	}
               	_workpurpose = G_ConfirmXR_Seq.substring(i-1,i+1);

            	// The message restarts for each purpose and grows with each row logged below.
            	G_msg = "Auto confirm to Pur [" + _workpurpose + "]"; 
        		
        		ResultSet rs_mxrd11 = C_SelMXRD11(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_MXRD10.getAccount(), _workpurpose, Lr_MXRD10.getSeqno());

        		while (rs_mxrd11.next()) {

		        	Lr_MXRD11.fetchResult(rs_mxrd11);
        			
        			// Each row takes what it can from the pool. Example: pool 150 with rows of
        			// compunitnew 100 then 80 confirms 100, then 50, leaving 0.
        			Lr_MXRD11.setCompunitconfirm(_confirmunit.min(Lr_MXRD11.getCompunitnew()));   		    
		    		_confirmunit = _confirmunit.subtract(Lr_MXRD11.getCompunitconfirm());
		    		
		    		G_msg = G_msg.trim() + " Compunitconfirm [" + Lr_MXRD11.getCompunitconfirm() + "]";		    		
	            	dumpLog(G_msg);
        			
		    		Ex_UpdMXRD4(conn, Lr_MXRD11.getCompunitconfirm(), Lr_MXRD11.getSharecode(), Lr_MXRD11.getXdate(), Lr_MXRD11.getAccount(), Lr_MXRD11.getPurpose(), Lr_MXRD11.getSeqno());

        		}
        		
        		rs_mxrd11.close();
		    		
            }
        }
        
        rs_mxrd10.close();     		
	}
	
	/**
	 * Duty applies only when the share is not an XA share on _xdate and its duty flag is "1";
	 * otherwise it is zero. Example: 5000 units, close 12.50, par 10 gives 5000 × 12.50 / 1000 =
	 * 62.5.
	 */
	private BigDecimal sbxp210_cal_xrduty(Connection conn, Connection refconn, String _sharecode, Date _xdate, BigDecimal _unit)	throws Exception
	{
		BigDecimal _result = G_zero;
		String _dutyflag = null;
		BigDecimal _par = G_zero;
		BigDecimal _closeprice = G_zero;
		Date _bfxdate = null;
		BigDecimal _tempduty = G_zero;
		
		//Get Duty flag
		share = slib.getSharecodeInfo(conn,_sharecode);
		_dutyflag = share.getDutyflag();
		
		//Check if Duty flag is '1'
		if (!sbxp210_is_xa_sharecode(conn, _sharecode, _xdate)) {
			if (fsutil.eq(_dutyflag, "1")) {
				//Get Par and Before Xdate Close Price
				_bfxdate = dblib.getDimTime(refconn, _xdate, -1);
				_closeprice = slib.getClosePrice(conn, _sharecode, _bfxdate);
				_par = new BigDecimal(share.getPar());

				//Check Close Price with Par
				//Duty = xrunit x Max (ClosePr,Par)/1000
				
				if (fsutil.gt(_closeprice, _par)) {
					// Dividing by 1000 always terminates, so no MathContext is needed.
					_result = _unit.multiply(_closeprice.divide(ONE_THOUSAND));
				} else {
					_result = _unit.multiply(_par.divide(ONE_THOUSAND));
				}
			}
		}
		
		    _tempduty = _result;
            
            if (fsutil.lt(_tempduty, _result)) {
            	_result = _tempduty.add(BigDecimal.ONE);
            }
		
		return _result;
	}
	
	private BigDecimal sbxp210_cal_xrfee(Connection conn, String _sharecode, Date _xdate, BigDecimal _unit)	
	{
		BigDecimal _result = G_zero;
		
		return _result;
	}

	
}
