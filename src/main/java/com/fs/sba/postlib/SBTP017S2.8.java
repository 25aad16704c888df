package com.fs.sba.postlib;
import com.fs.dev.smart.db.TTMGContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

public class SBTP017S2 extends SBAPostUnit {
	private int G_SEGREGATE = 0;
	private int G_SegregMonthInt = 0;
	private int G_EEIncMonthInt = 0;

	int find_cash_records = 0;

	// Reads the cash balances of the accounts in range and writes or updates the matching TTMG record.
	public synchronized void post_find_cash(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount, int _cbeeFlag) throws Exception {
	  String custacct = null;
	  String custcode = null;
	  String account = null;
	  String xchgmkt = null;
	  BigDecimal advbalance = BigDecimal.ZERO;
	  BigDecimal cashbalance = BigDecimal.ZERO;
	  BigDecimal availbalance = BigDecimal.ZERO;
	  BigDecimal margbalance = BigDecimal.ZERO;
	  BigDecimal availmargbalance = BigDecimal.ZERO;
	  BigDecimal seg_cashbalance = BigDecimal.ZERO;
	  BigDecimal seg_avail = BigDecimal.ZERO;
	
	  // Counts source rows read in this call, not rows inserted or updated.
	  find_cash_records = 0;
	  ResultSet rs_mcbl = C_SelMCBL_Temp(conn, _faccount, _taccount);
	  while (rs_mcbl.next()) {
	    find_cash_records++;
	    custacct = rs_mcbl.getString("s_custacct");
	    custcode = rs_mcbl.getString("s_custcode");
	    account = rs_mcbl.getString("s_account");
	    xchgmkt = rs_mcbl.getString("s_xchgmkt");
	    // A null or non-numeric balance column throws here and ends the whole run.
	    advbalance = new BigDecimal(rs_mcbl.getString("s_advbalance"));
	    cashbalance = new BigDecimal(rs_mcbl.getString("s_cashbalance"));
	    availbalance = new BigDecimal(rs_mcbl.getString("s_availbalance"));
	    margbalance = new BigDecimal(rs_mcbl.getString("s_margbalance"));
	    availmargbalance = new BigDecimal(rs_mcbl.getString("s_availmargbalance"));
	
	    log("RCC Cash [" + account + "][" + cashbalance + "][" + margbalance + "]");
	
	    // Segregated amounts are balance minus margin, e.g. cash 1000 and margin 300 give 700;
	    // available 800 and available margin 200 give 600.
	    seg_cashbalance = cashbalance.subtract(margbalance);
	    seg_avail = availbalance.subtract(availmargbalance);
	
	    Date _lastdate = fsutil.getLastDateOfMonth(_pdate);
	    java.sql.Date lastdate = new java.sql.Date(_lastdate.getTime());
	
	    // On the month's last bank day, take the brought-forward monthly balances
	    if (fsutil.eq(FsUtility.utilDateToSQLDate(butil.getBankDate(lastdate, 0)), _pdate)) {
	        BigDecimal _bfcashbal = BigDecimal.ZERO;
	        BigDecimal _bfmargbal = BigDecimal.ZERO;
	        BigDecimal _bfcashavail = BigDecimal.ZERO;
	        BigDecimal _bfmargavail = BigDecimal.ZERO;
	        // If no brought-forward map is found, the zero defaults stand, so month-end balances
	        // become zero wherever the flags below apply.
	        HashMap hash = find_BF_Monthly(conn, _pdate, lastdate, custacct, custcode, xchgmkt);
	        if (hash != null) {
	            _bfcashbal = (BigDecimal) hash.get("bfcashbal");
	            _bfmargbal = (BigDecimal) hash.get("bfmargbal");
	            _bfcashavail = (BigDecimal) hash.get("bfcashavail");
	            _bfmargavail = (BigDecimal) hash.get("bfmargavail");
	        }
	        if (G_SegregMonthInt == 0) {
	            seg_cashbalance = _bfcashbal.subtract(_bfmargbal);
	            seg_avail = _bfcashavail.subtract(_bfmargavail);
	        }
	        if (G_EEIncMonthInt == 0) {
	            cashbalance = _bfcashbal;
	            availbalance = _bfcashavail;
	            margbalance = _bfmargbal;
	            availmargbalance = _bfmargavail;
	        }
	    }
	
	    ResultSet rs_ttmg = C_SelTTMG(conn, custacct, custcode, xchgmkt);
	    TTMGContent Lr_ttmg = new TTMGContent();
	    Lr_ttmg.init(getGlobal());
	    // For an existing row, cash and segregated amounts are added to the stored values, so
	    // several source rows for one key accumulate, while debt is overwritten by the last row.
	    if (rs_ttmg.next()) {
	      Lr_ttmg.fetchResult(rs_ttmg);
	      // Collateral is reset to zero on both paths, discarding any stored value.
	      Lr_ttmg.setCollateral1(BigDecimal.ZERO);
	      Lr_ttmg.setCollateral2(BigDecimal.ZERO);
	      // A flag other than 1 or 2 leaves stored cash and debt unchanged here, but writes zeros
	      // on insert.
	      if (_cbeeFlag == 1) {
	        Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(cashbalance));
	        Lr_ttmg.setDebt(margbalance);
	      }
	      else if (_cbeeFlag == 2) {
	        Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(availbalance));
	        Lr_ttmg.setDebt(availmargbalance);
	      }
	      if (G_SEGREGATE == 1)
	          Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_cashbalance));
	      else if (G_SEGREGATE == 2)
	          Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_avail));
	      Lr_ttmg.update(conn);
	    }
	    else {
	      Lr_ttmg.setCollateral1(BigDecimal.ZERO);
	      Lr_ttmg.setCollateral2(BigDecimal.ZERO);
	      Lr_ttmg.setCustacct(custacct);
	      Lr_ttmg.setCustcode(custcode);
	      Lr_ttmg.setAccount(account);
	      Lr_ttmg.setXchgmkt(xchgmkt);
	      if (_cbeeFlag == 1) {
	        Lr_ttmg.setCashbalance(cashbalance);
	        Lr_ttmg.setDebt(margbalance);
	      }
	      else if (_cbeeFlag == 2) {
	        Lr_ttmg.setCashbalance(availbalance);
	        Lr_ttmg.setDebt(availmargbalance);
	      }
	      else {
	        Lr_ttmg.setCashbalance(BigDecimal.ZERO);
	        Lr_ttmg.setDebt(BigDecimal.ZERO);
	      }
	      // Advance cash is the chosen cash plus the advance, e.g. 500 + 200 = 700; it is set only
	      // for new rows.
	      Lr_ttmg.setAdvcashbalance(Lr_ttmg.getCashbalance().add(advbalance));
	      if (G_SEGREGATE == 1)
	            Lr_ttmg.setSegregamt(seg_cashbalance);
	      else if (G_SEGREGATE == 2)
	            Lr_ttmg.setSegregamt(seg_avail);
	      else
	            Lr_ttmg.setSegregamt(BigDecimal.ZERO);
	      log("RCC Segregamt[" + Lr_ttmg.getAccount() + "][" + Lr_ttmg.getSegregamt() + "]");
	      Lr_ttmg.insert(conn);
	    }
	    rs_ttmg.close();
	  }
	  rs_mcbl.close();
	}

	int find_mktval_records = 0;

}
