package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.TMLContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

/**
 * Post unit that reads its settings through prepareTCC2 and provides the queries and the
 * call/force level calculation used while posting.
 */
public class SBTP017S2 extends SBAPostUnit
{
	private String       G_CALMKTRIGHT09 = null;
	private String       G_CashWithDraw  = null;
	private String       G_PP21CALCEE    = null;
	private String       G_APCALCEE      = null;
	/**
	 * G_Segregrate comes from SEGREGRATE in group CB, and G_SEGREGATE comes from USEBALANCE in
	 * group SEGREGATE. These are separate settings with defaults 1 and 2.
	 */
	private int          G_Segregrate    = 0;
	private int          G_SEGREGATE     = 0;
	private int          G_MonthIntLastDate = 0;
	private int          G_SegregMonthInt   = 0;
	private int          G_EEIncMonthInt    = 0;
	private int          G_WITHDRAWBC    = 0;
	private int          G_FIX_Margin    = 0;
	private String       G_CALLFORCEBYSHARE = null;   // 1: Calculate Call/Force level by share (default is 0)
	private String       G_CalOverdueInt       = null;   // Call/Force line availability setting (default is 1)
	private String       G_APEXCLUDETT       = null;   // Exclude tt from AP
	private int          G_MARGINRATIOEXCAP  = 0;
	private int          G_INCLUCUSTOFEE     = 0;
	private int          G_INCLUTFFEE        = 0;
	private int          G_CUSTOFEEDNDATE    = 0;
	private int		     G_LOANINTDIFFBUAMT  = 0;
    private BigDecimal   G_VatRate     		= BigDecimal.ZERO;
    private boolean 	 G_DTMGExist            = false;
    private Date 		 G_lastdateofmonth      = null;
    // Commission rate settings of stock and derivatives
    private String       M_LMVCOMMRate        =    null;
    private String       M_UseNewCOMM         =    null;
    
	// Loads the TCC2 settings, falling back to defaults when a setting is not defined
	private void prepareTCC2( Connection conn ) throws Exception {
        G_CALMKTRIGHT09 = dblib.getTCC2String( conn ,"CALMKTRIGHT09","CB",PS.KNDATE);
        if ( G_CALMKTRIGHT09 == null )
           G_CALMKTRIGHT09 = "0";
        G_CashWithDraw = dblib.getTCC2String( conn,"CASHWITHDRAW","CB",PS.KNDATE);
        if ( G_CashWithDraw == null )
        	G_CashWithDraw = "0";
        G_PP21CALCEE   = dblib.getTCC2String(conn, "PP21CALCEE", "CB", PS.KNDATE);
        if ( G_PP21CALCEE == null )
           G_PP21CALCEE = "0";
        G_APCALCEE = dblib.getTCC2String(conn, "APCALCEE", "CB", PS.KNDATE);
        if ( G_APCALCEE == null )
           G_APCALCEE = "0";
        //0 Not Segregrate, 1 Segregrate (Default:1)
        String colval = dblib.getTCC2String( conn, "SEGREGRATE","CB",PS.KNDATE);
        // A non-empty value that is not numeric throws NumberFormatException and is not replaced
        // by the default. The same holds for every parseInt setting below.
        if (colval != null && !colval.equals(""))
            G_Segregrate = Integer.parseInt(colval);
        else
            G_Segregrate = 1 ;
		// This setting belongs to group SEGREGATE, not CB.
		colval = dblib.getTCC2String( conn,  "USEBALANCE","SEGREGATE",PS.KNDATE);
        if (colval != null && !colval.equals(""))
        	              G_SEGREGATE = Integer.parseInt(colval);
          else
        	              G_SEGREGATE = 2;
        colval = dblib.getTCC2String( conn,"MONTHINTLASTDATE","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_MonthIntLastDate = Integer.parseInt(colval);
        else
            G_MonthIntLastDate = 1 ;
        colval = dblib.getTCC2String( conn,"SEGMONTHINT","SEGREGATE",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_SegregMonthInt = Integer.parseInt(colval);
        else
            G_SegregMonthInt = 1 ;
        colval = dblib.getTCC2String( conn,"EEINCMONTHINT","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_EEIncMonthInt = Integer.parseInt(colval);
        else
            G_EEIncMonthInt = 1 ;
        colval = dblib.getTCC2String( conn,"WITHDRAWBC","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_WITHDRAWBC = Integer.parseInt(colval);
        else
            G_WITHDRAWBC = 0 ;
        //Call and Force Margin on fixed basis
		colval = dblib.getTCC2String( conn, "FIXMARGIN","CB" ,PS.KNDATE );
        if ( colval != null && !colval.equals("") )
        	G_FIX_Margin =  Integer.parseInt( colval );
        else
        	G_FIX_Margin = 0;
        //Calculate CallForce line by share
        G_CALLFORCEBYSHARE = dblib.getTCC2String( conn, "CALLFORCEBYSHARE","CB" ,PS.KNDATE );        
        // Any value other than "1" is normalised to "0", so later code only needs to compare with
        // "1".
        if (G_CALLFORCEBYSHARE == null || G_CALLFORCEBYSHARE.equals(""))
        	G_CALLFORCEBYSHARE = "0";
        else if (!fsutil.eq(G_CALLFORCEBYSHARE,"1")) {
        	G_CALLFORCEBYSHARE = "0";
        }
        // Group CALLINEAVAIL. Only a null or empty value is defaulted, and other values are kept
        // as they are.
        G_CalOverdueInt = dblib.getTCC2String( conn, "CALOVERDUEINT","CALLINEAVAIL" ,PS.KNDATE );
        if ( G_CalOverdueInt == null || G_CalOverdueInt.equals("") )
        	G_CalOverdueInt = "1"; //default is 1
        //Exclude tt from AP
        G_APEXCLUDETT = dblib.getTCC2String( conn, "APEXCLUDETT","TRADE" ,PS.KNDATE );
        // An empty setting is turned into null, so later code only has to test for null.
        if ( G_APEXCLUDETT == null || G_APEXCLUDETT.equals("") )
        	G_APEXCLUDETT = null; 
        //MarginRatioExcAP=0 --> Exchange rate based on day rate
        //MarginRatioExcAP=1 --> Exchange rate based on average rate
        //NOTE:IF NOT EXISTS,DAILY RATE IS USED
        colval = dblib.getTCC2String( conn, "MARGINRATIOEXCAP","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_MARGINRATIOEXCAP = Integer.parseInt(colval);
        else
        	G_MARGINRATIOEXCAP = 0 ;
        //0 --> not include(Default)
        colval = dblib.getTCC2String( conn, "INCLUCUSTOFEE","CASH",PS.KNDATE);
        if (colval != null && !colval.equals(""))
            G_INCLUCUSTOFEE = Integer.parseInt(colval);
        else
        	G_INCLUCUSTOFEE = 0 ;
        //0 --> not include(Default)
        colval = dblib.getTCC2String( conn, "INCLUTFFEE","CASH",PS.KNDATE);
        if (colval != null && !colval.equals(""))
        	G_INCLUTFFEE = Integer.parseInt(colval);
        else
        	G_INCLUTFFEE = 0 ;
        //Used only when non-zero and at most 30, otherwise 0
        colval = dblib.getTCC2String( conn, "CUSTOFEEDNDATE","CASH",PS.KNDATE);
        // The empty check comes before parseInt, so a blank setting falls back to 0 instead of
        // throwing. Any value above 30 or equal to "0" also gives 0, and a non-numeric value
        // throws NumberFormatException.
        if (colval != null && !colval.equals("") && !fsutil.eq(colval,"0") && Integer.parseInt(colval)<=30)
        	G_CUSTOFEEDNDATE = Integer.parseInt(colval);
        else
        	G_CUSTOFEEDNDATE  = 0 ;
        // CALINTMETHOD is stored in G_LOANINTDIFFBUAMT, with 0 when it is not set.
        colval = dblib.getTCC2String( conn, "CALINTMETHOD","CB",PS.KNDATE);
        if (colval != null && !colval.equals(""))
    	   G_LOANINTDIFFBUAMT = Integer.parseInt(colval);
        else
    	   G_LOANINTDIFFBUAMT = 0 ;
        //Get VAT Rate from Table Maintenance
        ResultSet rs_tvr = C_SelTVR( conn, getPostdate() );
        // Only the first row is used. When no VAT rate exists for the post date, G_VatRate keeps
        // its current value, which is zero at first.
        if ( rs_tvr.next() )
		   G_VatRate = new BigDecimal(rs_tvr.getString("s_vatrate"));
        rs_tvr.close();
        // Records whether a dtmg table is present, so later steps can check it before use.
        G_DTMGExist = dblib.isTableExists( conn,"dtmg" );
        // The month-end of the post date is passed through getBankDate before it is stored.
        G_lastdateofmonth = butil.getLastDateOfMonth(getPostdate());
        G_lastdateofmonth = butil.getBankDate(G_lastdateofmonth,0);
        // USENEWCOMM and LMVCOMMRATE are kept as strings and default to "0".
        M_UseNewCOMM = dblib.getTCC2String( conn, "USENEWCOMM","TRADE",PS.KNDATE);
        if ( M_UseNewCOMM == null || M_UseNewCOMM.equals("") )
	 	    M_UseNewCOMM = "0";
        M_LMVCOMMRate = dblib.getTCC2String( conn, "LMVCOMMRATE","CB",PS.KNDATE);
        if ( M_LMVCOMMRate == null || M_LMVCOMMRate.equals("") )
	 	    M_LMVCOMMRate = "0";
	}

    /**
     * Follows the chain of "BC" references through mcsd until it reaches a "BU" reference, which
     * is recorded using the unit data of the original record Lr_MCSDo. Lr_MCSD is overwritten in
     * place at each step, so the caller's object ends up holding the last reference found. The
     * walk stops when no row matches or the type is neither BU nor BC.
     */
    private void sbtp017_2_find_BC02(Connection conn,MCSDContent Lr_MCSD, MCSDContent Lr_MCSDo) throws Exception{
        ResultSet rs_bc02 = this.C_SelBC02(conn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno());
        if (rs_bc02.next()) {
	 		Lr_MCSD.setIntype(rs_bc02.getString("s_intype"));
	 		Lr_MCSD.setIndate(rs_bc02.getDate  ("s_indate"));
	 		Lr_MCSD.setInno(rs_bc02.getString("s_inno"));
	 		if (Lr_MCSD.getIntype().equalsIgnoreCase("BU")){
	 		    this.Ex_InsTMPTAB1(conn,Lr_MCSDo.getCustacct(),
	 		    		Lr_MCSDo.getCustcode(),
	 		    		Lr_MCSDo.getSharecode(),
	 		    		Lr_MCSDo.getInunit());
	 		} else if (Lr_MCSD.getIntype().equalsIgnoreCase("BC")) {
	 			sbtp017_2_find_BC02(conn,Lr_MCSD,Lr_MCSDo);
	 		}
	    }//end if (rs_bc02.next())
        rs_bc02.close();
	}
	
	/**
	 * Computes the call and force long market values for one position and writes them to
	 * tmp_callforce. Gr_MargForceSell selects the margin ratio the force level refers to.
	 */
	private void sbtp017_2_find_CallForce(Connection conn, String _account, String _purpose,
                                          BigDecimal _unit, BigDecimal _closeprice, BigDecimal _margrate,
                                          TMLContent Lr_TML ,int Gr_MargCallPN ,int Gr_MargForceSell)
                                                  throws Exception {
		//Gr_MargCallPN selects the margin ratio the call level refers to
		BigDecimal callrate  = BigDecimal.ZERO;
        BigDecimal forcerate = BigDecimal.ZERO;
        boolean foundflag = true;
        // Codes other than 0, 1, 8 and 9 leave callrate at zero, so the call level becomes the
        // full market value times the margin term.
        if (Gr_MargCallPN == 0){
        	callrate = new BigDecimal( Lr_TML.getCompinitialrate() );
        } else if (Gr_MargCallPN == 1) {
        	callrate = new BigDecimal( Lr_TML.getStdinitialrate() );
        } else if (Gr_MargCallPN == 8) {
        	callrate = new BigDecimal( Lr_TML.getCompcallrate() );
        } else if (Gr_MargCallPN == 9) {
        	callrate = new BigDecimal( Lr_TML.getStdcallrate() );
        }
        // section of margin force sell
        if (Gr_MargForceSell == 0){
            forcerate = new BigDecimal(Lr_TML.getCompcallrate()); //All positions use Compulsory call margin ratio
        } else if (Gr_MargForceSell == 1) {
        	forcerate = new BigDecimal(Lr_TML.getStdcallrate());  //All positions use Standard call margin ratio
        } else if (Gr_MargForceSell == 2) {
        	forcerate = new BigDecimal(Lr_TML.getCompinitialrate());  //All positions use Compulsory initial margin ratio
        } else if (Gr_MargForceSell == 3) {
        	forcerate = new BigDecimal(Lr_TML.getStdinitialrate()); //All positions use Standard initial margin ratio
        } else if (Gr_MargForceSell == 8) {
        	forcerate = new BigDecimal(Lr_TML.getCompforcesellrate()); //Use Compulsory Force Sell
        } else if (Gr_MargForceSell == 9) {
        	forcerate = new BigDecimal(Lr_TML.getStdforcesellrate()); //Use Standard Force Sell
        }
        ResultSet rs = C_SelCallForce(conn, _account);
        // The values read from the existing row are overwritten below. The read only decides,
        // through foundflag, whether the account's row is updated or inserted.
        BigDecimal CallLMV = BigDecimal.ZERO;
        BigDecimal CallSMV = BigDecimal.ZERO;
        BigDecimal ForceLMV = BigDecimal.ZERO;
        BigDecimal ForceSMV = BigDecimal.ZERO;
        if (rs.next()) {
           CallLMV  = rs.getBigDecimal("s_calllmv");
           CallSMV  = rs.getBigDecimal("s_callsmv");
           ForceLMV = rs.getBigDecimal("s_forcelmv");
           ForceSMV = rs.getBigDecimal("s_forcesmv");
        } else
          foundflag = false;
        rs.close();
        BigDecimal hundred = ONE_HUNDRED;
        BigDecimal one     = new BigDecimal(1);
        // Worked example with G_FIX_Margin 0, _margrate 50, callrate 35, 1000 units at close 10: 1
        // - 0.5/1 = 0.5, then 1 - (1 - 0.35) * 0.5 = 0.675, times 10000 gives a call LMV of 6750.
        // G_FIX_Margin is subtracted from one and the result is used as a divisor, so it changes
        // the scale of both the call and force levels.
        CallLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));
        CallLMV = one.subtract(one.subtract(callrate.divide(hundred)).multiply(CallLMV));
        CallLMV = CallLMV.multiply(_unit.multiply(_closeprice));
        // Same example for force with forcerate 30: 1 - 0.5 = 0.5, then 1 - 0.3 * 0.5 = 0.85, then
        // (1 - 0.85) * 10000 gives a force LMV of 1500. Unlike the call level, forcerate is used
        // directly rather than as one minus the rate.
        ForceLMV = one.subtract(_margrate.divide(hundred).divide(one.subtract(new BigDecimal(G_FIX_Margin))));        
        ForceLMV = one.subtract(forcerate.divide(hundred).multiply(ForceLMV));
        ForceLMV = one.subtract(ForceLMV).multiply(_unit.multiply(_closeprice));

        // Short market values are always written as zero by this method.
        CallSMV  = BigDecimal.ZERO;
        ForceSMV = BigDecimal.ZERO;
        // Keeps one tmp_callforce row per account: an existing row is updated, otherwise a new one
        // is inserted.
        if (foundflag)
            Ex_UpdCallForce(conn, CallLMV, CallSMV, ForceLMV, ForceSMV, _account);
        else
            Ex_InsCallForce(conn, _account, CallLMV, CallSMV, ForceLMV, ForceSMV);
    } 

    /**
     * Verify valid Big Decimal. If "null" then assign to zero
     * @param BigDecimal _amount -- input amount to verify as valid
     * @return BigDecimal _amount -- the valid result
     */
    private BigDecimal sbtp017_2_resetNullToZero( BigDecimal _amount ) {
        if ( _amount == null )
            _amount = BigDecimal.ZERO;
        return _amount;
    }
    
    /**
     * select the MCSD in-reference whose out-reference matches the given type, date and number
     */
    public ResultSet C_SelBC02(Connection conn,String _reftype, java.sql.Date _refdate,String _refno) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_intype,s_indate,s_inno ");
    	knsql.append("  from mcsd ");
    	knsql.append(" where s_outtype = ?reftype ");
    	knsql.append("   and s_outdate = ?refdate ");
    	knsql.append("   and s_outno   = ?refno ");
    	knsql.setParameter("reftype", _reftype);
    	knsql.setParameter("refdate", _refdate);
    	knsql.setParameter("refno", _refno);
    	return knsql.executeQuery(conn);
	}
    
    /**
    * select 'BU02' data from temp_mcsdbu02
    */
    public ResultSet C_SelBU02(Connection conn,String _custacct, String _custcode) throws Exception {
    	String tabname = getTableName(conn ,"temp_mcsdbu02");
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_sharecode,s_inunit ");
    	knsql.append("  from " + tabname +" "  );
    	knsql.append(" where s_custacct = ?custacct ");
    	knsql.append("   and s_custcode = ?custcode ");
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	return knsql.executeQuery(conn);
	}

    public ResultSet C_SelCallForce (Connection conn, String _account) throws Exception {
       String tabname = getTableName(conn,"tmp_callforce");
       KnSQL knsql = new KnSQL(this);
	   knsql.append("select s_calllmv,s_callsmv,s_forcelmv,s_forcesmv ");
	   knsql.append("  from " + tabname + " ");
	   knsql.append(" where s_account = ?account ");
	   knsql.setParameter("account", _account);
	   return knsql.executeQuery(conn);
	}
   
    /**
     * Select received collateral detail which are to be booked to PL on coldate
     * @param Connection conn -- connection to database
     * @param java.sql.Date _coldate  -- booked date for collateral collected
     * @param String _fromaccount   -- from this account
     * @param String _toaccount   -- to this account 
     * @return ResultSet -- the data
    */
    public ResultSet C_SelHCO( Connection conn,java.sql.Date _coldate,String _fromaccount,String _toaccount) throws Exception {
    	String jxd_tabname = getTableName(conn,"jxd_temp");
        String jxr_tabname = getTableName(conn,"jxr_temp");
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_coltype,s_custacct,s_custcode,s_xchgmkt,s_amt,s_account ");
        knsql.append("from hco");
        // The coldate filter applies only to the hco part. The other two parts select rows that
        // have no reference yet instead.
        knsql.append(" where s_coldate = ?coldate ");
        knsql.append(" and s_custacct = '6' ");
        // A single account uses equality and otherwise a range. Both parameters are set below in
        // either case.
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and s_account = ?fromaccount ");
        else
        	knsql.append(" and s_account between ?fromaccount and ?toaccount ");
        // union all keeps duplicate rows, so identical amounts from different sources are all
        // counted.
        knsql.append(" union all ");
        
        // Collateral from mxd rows is reported with coltype '2'. In a union the result columns
        // take their names from the first select, so this amount is read as s_amt, not amt.
        knsql.append(" select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,s_compamt amt,b.s_account");
        knsql.append(" from " + jxd_tabname + " a, mxd b"            );
        knsql.append(" where a.s_sharecode = b.s_sharecode"          );
        knsql.append(" and a.s_xdate = b.s_xdate"                    );
        knsql.append(" and b.s_custacct = '6'"                       );
        knsql.append(" and b.s_purpose in ('00', '99')"              );
        knsql.append(" and b.s_cdrefdate is null"                    );
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and b.s_account = ?fromaccount ");
        else
        	knsql.append(" and b.s_account between ?fromaccount and ?toaccount ");
        knsql.append(" and b.s_compamt > 0");
        knsql.append(" union all");
        knsql.append(" select  '2' s_coltype,b.s_custacct,b.s_custcode,a.s_xchgmkt,b.s_oddcompamt amt,b.s_account");
        knsql.append(" from " + jxr_tabname + " a, mxrd  b"          );
        knsql.append(" where a.s_sharecode = b.s_sharecode"          );
        knsql.append(" and a.s_xdate = b.s_xdate"                    );
        knsql.append(" and b.s_purpose in ('00', '99')"              );
        knsql.append(" and b.s_seqno = a.s_seqno"                    );
        knsql.append(" and b.s_custacct = '6' "                      );
        knsql.append(" and b.s_oddcdreftype is null "                );
        if (_fromaccount.equals(_toaccount) )
        	knsql.append(" and b.s_account = ?fromaccount ");
        else
         knsql.append(" and b.s_account between ?fromaccount and ?toaccount ");
        knsql.append(" and b.s_oddcompamt > 0 ");
        knsql.setParameter("coldate", _coldate);
        knsql.setParameter("fromaccount", _fromaccount);
        knsql.setParameter("toaccount", _toaccount);
        return knsql.executeQuery(conn);
	}

    public ResultSet C_SelHMCBL_BF( Connection conn,java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select * from hmcbl ");
    	knsql.append("where s_postdate = ?postdate ");
    	knsql.append("and s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt  ");
    	knsql.setParameter("postdate", _postdate);
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	return knsql.executeQuery( conn );
	}

    //Query only s_postdate,s_margbalance items from hmcbl
    public ResultSet C_SelHMCBL_BF2( Connection conn,java.sql.Date _postdate, String _custacct, String _custcode, String _xchgmkt) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_postdate,s_margbalance ");
    	knsql.append("from hmcbl ");
    	knsql.append("where s_postdate = ?postdate ");
    	knsql.append("and s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt  ");
    	knsql.setParameter("postdate", _postdate);
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	return knsql.executeQuery( conn );
	}

    public ResultSet C_SelJCBL(Connection conn,String _custacct, String _custcode, String _xchgmkt, java.sql.Date _duedate) throws Exception {
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select * from jcbl ");
    	knsql.append("where s_custacct = ?custacct ");
    	knsql.append("and s_custcode = ?custcode ");
    	knsql.append("and s_xchgmkt = ?xchgmkt ");
    	// Includes entries that are due on _duedate itself, returned in s_seqno order.
    	knsql.append("and s_duedate >= ?duedate ");
    	knsql.append("order by s_seqno ");
    	knsql.setParameter("custacct", _custacct);
    	knsql.setParameter("custcode", _custcode);
    	knsql.setParameter("xchgmkt", _xchgmkt);
    	knsql.setParameter("duedate", _duedate);
    	return knsql.executeQuery( conn );
	}

    public ResultSet C_SelJCDM( Connection conn,String _faccount, String _taccount) throws Exception {
    	String tabname = getTableName( conn,"jcdm_temp");
    	KnSQL knsql = new KnSQL(this);
    	knsql.append("select s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype, ");
    	knsql.append("s_duedate,s_transtype1,s_transtype2,sum(s_dueremainamt) s_dueremain,sum(s_chqpassremainamt) s_chqpassremain ");
    	knsql.append("from " + tabname + " ");
    	// The account range applies only when both bounds are given. Otherwise every row of the
    	// temp table is grouped.
    	if (_faccount != null && _taccount != null) {
    		knsql.append("where s_account between ?faccount and ?taccount ");
    		knsql.setParameter("faccount", _faccount);
    		knsql.setParameter("taccount", _taccount);
    	}
    	knsql.append("group by  s_custacct,s_custcode,s_account,s_xchgmkt,s_subtype,s_duedate,s_transtype1,s_transtype2 ");
    	// Orders by the first two selected columns, s_custacct then s_custcode.
    	knsql.append("order by 1,2 ");
    	return knsql.executeQuery(conn);
	}

	
}
