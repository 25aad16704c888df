package com.fs.sba.sub;

import com.fs.dev.smart.db.TMGContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

public class SBTT017S8 extends SBAPostUnit {
    private int     G_SEGREGATE;
    private int     G_SegregMonthInt;
    private int     G_EEIncMonthInt;
    
    /**
     * For each cash row in the account range, merges RCC cash into the TMG entry keyed by account,
     * customer and market, creating the entry if absent.
     */
    public void post_find_cash(Connection conn, java.sql.Date _pdate, String _faccount, String _taccount, int _cbeeFlag) throws Exception {
        String                  custacct = null, custcode = null, account = null, xchgmkt = null;
        BigDecimal              advbalance = BigDecimal.ZERO, cashbalance = BigDecimal.ZERO, availbalance = BigDecimal.ZERO,
                                margbalance = BigDecimal.ZERO, availmargbalance = BigDecimal.ZERO, 
                                seg_cashbalance = BigDecimal.ZERO, seg_avail = BigDecimal.ZERO;
        ResultSet               rs_mcbl;
        TMGContent              Lr_ttmg;
        
        //
        // RCC Cash
        //
        
        rs_mcbl = selectTempMCBL(conn, _faccount, _taccount);
        
        while (rs_mcbl.next()) {
            custacct = rs_mcbl.getString("s_custacct");
            custcode = rs_mcbl.getString("s_custcode");
            account = rs_mcbl.getString("s_account");
            xchgmkt = rs_mcbl.getString("s_xchgmkt");
            // A null or non-numeric column makes the BigDecimal constructor throw and stops the
            // loop.
            advbalance = new BigDecimal(rs_mcbl.getString("s_advbalance"));
            cashbalance = new BigDecimal(rs_mcbl.getString("s_cashbalance"));
            availbalance = new BigDecimal(rs_mcbl.getString("s_availbalance"));
            margbalance = new BigDecimal(rs_mcbl.getString("s_margbalance"));
            availmargbalance = new BigDecimal(rs_mcbl.getString("s_availmargbalance"));
            log("RCC Cash [" + account + "][" + cashbalance + "][" + margbalance + "]");
            
            // Segregated amount is cash net of margin, e.g. cash 1000 minus margin 300 gives 700;
            // seg_avail does the same with the available figures.
            seg_cashbalance = cashbalance.subtract(margbalance);
            seg_avail = availbalance.subtract(availmargbalance);
            
            Date            _lastdate = fsutil.getLastDateOfMonth(_pdate);
            java.sql.Date   lastdate = new java.sql.Date(_lastdate.getTime());
            
            // On the last bank day of the month, use the monthly brought-forward balances
            if ((fsutil.eq(FsUtility.utilDateToSQLDate(butil.getBankDate(lastdate, 0)), _pdate))) {
                // These stay zero when no monthly record is found, so the overrides below then set
                // the figures to zero.
                BigDecimal  _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO, 
                            _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
                HashMap     hash = find_BF_Monthly(conn, _pdate, lastdate, custacct, custcode, xchgmkt);
                
                if (hash != null) {
                    _bfcashbal = (BigDecimal) hash.get("bfcashbal");
                    _bfmargbal = (BigDecimal) hash.get("bfmargbal");
                    _bfcashavail = (BigDecimal) hash.get("bfcashavail");
                    _bfmargavail = (BigDecimal) hash.get("bfmargavail");
                }
                
                // The two flags work independently: 0 replaces the segregated amounts or the
                // balances with the brought-forward values, and any other value keeps the row's
                // own figures.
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
            
            Lr_ttmg = getTMGContent(account, custacct, custcode, xchgmkt);
            
            // For an existing entry, cash and the segregated amount add to the stored value, but
            // debt is replaced by this row's value. Advance cash is left as it is.
            if (Lr_ttmg != null) {
                Lr_ttmg.setCollateral1(BigDecimal.ZERO);
                Lr_ttmg.setCollateral2(BigDecimal.ZERO);
                
                // Flag 1 uses ledger cash and margin, 2 uses available cash and margin; other
                // values leave cash and debt unchanged here.
                if (_cbeeFlag == 1) {
                    Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(cashbalance));
                    Lr_ttmg.setDebt(margbalance);
                }
                else if (_cbeeFlag == 2) {
                    Lr_ttmg.setCashbalance(Lr_ttmg.getCashbalance().add(availbalance));
                    Lr_ttmg.setDebt(availmargbalance);
                }
                
                // Segregate
                if (G_SEGREGATE == 1)  {
                    Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_cashbalance));
                }
                else if (G_SEGREGATE == 2) {
                    Lr_ttmg.setSegregamt(Lr_ttmg.getSegregamt().add(seg_avail));
                }
            }
            else {
                Lr_ttmg = new TMGContent();
                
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
                // Must follow the cash assignment, since it reads the chosen cash, e.g. cash 700
                // plus advance 200 gives 900.
                Lr_ttmg.setAdvcashbalance(Lr_ttmg.getCashbalance().add(advbalance));
                
                // Segregate
                if (G_SEGREGATE == 1) 
                    Lr_ttmg.setSegregamt(seg_cashbalance);
                else if (G_SEGREGATE == 2) 
                    Lr_ttmg.setSegregamt(seg_avail);
                else
                    Lr_ttmg.setSegregamt(BigDecimal.ZERO);
                
                log("RCC Segregamt[" + Lr_ttmg.getAccount() + "][" + Lr_ttmg.getSegregamt() + "]");
                
                // Once registered, later rows with the same key take the existing-entry branch and
                // accumulate.
                addTMGContent(Lr_ttmg);
            }
        }    // While
        
        rs_mcbl.close();
    }
}
