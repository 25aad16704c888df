/*
 * Applies one cash journal row from jcbl to its customer balance row in mcbl for SBTP019 posting.
 * post_update_MCBL_cashbal looks up the mcbl row by customer account, customer code, account and
 * exchange market, or else starts a zero-balance row with those keys. It passes that row to
 * sbtp019_2_cash_margin_balance, then updates the found row or inserts the new one. Rule codes on
 * the journal row pick which balances move and with what sign. Cash and available deductions are
 * capped at the balance, and the rest goes to a margin part.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP019S2
extends SBAPostUnit
{
	/**
	 * <pre>
	 * ====================================================================================
	 *  1.建構子
	 * ====================================================================================
	 * </pre>
	 */
	private BigDecimal G_zero;

	/**
	 * Allowed codes for the image and advance rules, tested with butil.isInset; the cash and
	 * available rules are not tested against it.
	 */
	private String Gr_Set_Rule;

	public SBTP019S2()
	{
		this ( null );
	}

	public SBTP019S2( GlobalBean global )
	{
		super ( "SBTP019S2" );

		// A rule code is F or L, then an optional sign, then 1. For "F+1", substring(1) is "+1",
		// which gives multiplier 1. For "L-1" it gives -1, for "F1" 1.
		Gr_Set_Rule = "F1,F+1,F-1,L1,L+1,L-1";
		// Start value for every share and for the balances of a newly built row.
		G_zero      = BigDecimal.ZERO;

		setGlobalBean ( global );
	}

	/**
	 * <pre>
	 * ====================================================================================
	 *  2.內部函數
	 * ====================================================================================
	 * </pre>
	 */

	private ResultSet C_SelMCBL( Connection conn,
			                                 String _custacct, String _custcode,
			                                 String _account,  String _xchgmkt)  throws Exception
  {
	  // Matches all four key columns; the caller reads only the first row returned.
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("select * ");
	  knsql.append("  from mcbl ");
	  knsql.append(" where s_custacct = ?s_custacct ");
	  knsql.append("   and s_custcode = ?s_custcode ");
	  knsql.append("   and s_account  = ?s_account ");
	  knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
	  knsql.setParameter("s_custacct", _custacct);
	  knsql.setParameter("s_custcode", _custcode);
	  knsql.setParameter("s_account", _account);
	  knsql.setParameter("s_xchgmkt", _xchgmkt);
  	  return knsql.executeQuery(conn);
  }

	private void Ex_UpdMCBL( Connection conn, 
		  						BigDecimal _imgbalance, BigDecimal _advbalance,
		  						BigDecimal _cashbalance, BigDecimal _availbalance,
		  						BigDecimal _availmargbalance, String _custacct, String  _custcode,
		  						String _account, String _xchgmkt) throws Exception
  {
      // Writes only the five balances the rule step can change; s_margbalance is not part of this
      // update.
      KnSQL knsql = new KnSQL ( this );

      knsql.append ( "update mcbl " );
      knsql.append ( "   set s_imgbalance       = ?s_imgbalance, " );
      knsql.append ( "       s_advbalance       = ?s_advbalance, " );
      knsql.append ( "       s_cashbalance      = ?s_cashbalance, " );
      knsql.append ( "       s_availbalance     = ?s_availbalance, " );
      knsql.append ( "       s_availmargbalance = ?s_availmargbalance " );
      knsql.append ( " where s_custacct = ?s_custacct " );
      knsql.append ( "   and s_custcode = ?s_custcode " );
      knsql.append ( "   and s_account  = ?s_account " );
      knsql.append ( "   and s_xchgmkt  = ?s_xchgmkt " );

      knsql.setParameter("s_imgbalance",_imgbalance);
      knsql.setParameter("s_advbalance",_advbalance);
      knsql.setParameter("s_cashbalance",_cashbalance);
      knsql.setParameter("s_availbalance",_availbalance);
      knsql.setParameter("s_availmargbalance",_availmargbalance);
      knsql.setParameter("s_custacct",_custacct);
      knsql.setParameter("s_custcode",_custcode);
      knsql.setParameter("s_account",_account);
      knsql.setParameter("s_xchgmkt",_xchgmkt);
      knsql.executeUpdate ( conn );
  }

	private void prepareTCC2( Connection conn ) throws Exception
  {

  }
	
  private HashMap sbtp019_2_cash_margin_balance( Connection conn, JCBLContent Lr_JCBL,MCBLContent Lr_MCBL,
                                                 String have_stock ) throws Exception
  {
    BigDecimal _matcashamt,_matmargamt,_matavailamt,_matavailmargamt ;

    // A share stays zero when its rule is missing, so the caller always gets non-null amounts.
    _matcashamt     = G_zero;
    _matmargamt     = G_zero;
    _matavailamt    = G_zero;
    _matavailmargamt= G_zero;
    
  // clear rule for exempt QR (DC)
    if ( fsutil.eq ( Lr_JCBL.getCbreftype(),"QR" ) && fsutil.eq ( Lr_JCBL.getReftype(),"DC") )
    {
      // Clearing both rules on the journal object itself skips the available and available-margin
      // steps below, and the caller sees the nulls too.
      Lr_JCBL.setAvailrule(null);
      Lr_JCBL.setAvailmargrule(null);
    }

    if ( Lr_JCBL.getImgrule() != null && Lr_JCBL.getImgrule().length() != 0 )
    {
      // Image balance moves by amount times the rule's signed multiplier; amount 100 with "L-1"
      // lowers it by 100.
      if (butil.isInset ( Lr_JCBL.getImgrule(),Gr_Set_Rule) )
         Lr_MCBL.setImgbalance(Lr_MCBL.getImgbalance().add((Lr_JCBL.getAmt().multiply( new BigDecimal (Lr_JCBL.getImgrule().substring(1))))));
    }

    if ( Lr_JCBL.getAdvrule() != null && Lr_JCBL.getAdvrule().length() != 0 )
    {
      if (butil.isInset ( Lr_JCBL.getAdvrule(),Gr_Set_Rule) )
      {      
         // The advance result also sets the cash share (100 with "F-1" gives -100), but the
         // cash-rule step below replaces that share whenever a cash rule is present.
         Lr_MCBL.setAdvbalance(Lr_MCBL.getAdvbalance().add((Lr_JCBL.getAmt().multiply( new BigDecimal (Lr_JCBL.getAdvrule().substring(1))))));
         _matcashamt = Lr_JCBL.getAmt().multiply( new BigDecimal (Lr_JCBL.getAdvrule().substring(1)));
      }
    }

    if ( Lr_JCBL.getCashrule() != null && Lr_JCBL.getCashrule().length() != 0 )
    {
      // With "+" or no sign ("F1"), the full amount is added. With "-" the deduction is capped at
      // the cash balance.
      // For amt 100, balance 60 and "F-1", matcashamt is 60, the balance goes to 0 and matmargamt
      // is 40.
      if ( !fsutil.eq ( Lr_JCBL.getCashrule().substring(1,2),"-") )
      {
        _matcashamt = Lr_JCBL.getAmt();
      }
      else
      {
    	_matcashamt = Lr_JCBL.getAmt();  // 預設為要扣除的金額
        if (fsutil.gt ( _matcashamt, Lr_MCBL.getCashbalance() ))
        	_matcashamt = Lr_MCBL.getCashbalance();
      }
     
      // The balance changes by the cash rule's signed multiplier times the capped share;
      // substring(1,2) above needs a cash rule of at least two characters.
      Lr_MCBL.setCashbalance(Lr_MCBL.getCashbalance().add(( new BigDecimal(Lr_JCBL.getCashrule().substring(1))).multiply(_matcashamt)));
      // 剩餘金額為融資部分
      _matmargamt = Lr_JCBL.getAmt().subtract(_matcashamt);      
    }

    // The available-margin arithmetic below needs a non-null balance.
    if(Lr_MCBL.getAvailmargbalance() == null ) Lr_MCBL.setAvailmargbalance(G_zero);

    if ( Lr_JCBL.getAvailrule() != null && Lr_JCBL.getAvailrule().length() != 0 )
    {
      // An F available rule fills the available balance first and sends any remainder to the
      // available margin balance. Any other first letter, such as L, fills the available margin
      // balance first and sends the remainder to the available balance.
      if ( fsutil.eq ( (Lr_JCBL.getAvailrule().substring(0,1)),"F") )
      {
        if ( !fsutil.eq ( (Lr_JCBL.getAvailrule().substring(1,2)),"-") ) 
        {
        	_matavailamt = Lr_JCBL.getAmt();  // 預設為要增加的金額
        } else {
    		_matavailamt = Lr_JCBL.getAmt();  // 預設為要扣除的金額
            // Capped at the available balance: amount 100, available balance 30 and "F-1" give
            // share 30, balance 0 and 70 left over.
            if (fsutil.gt ( _matavailamt, Lr_MCBL.getAvailbalance() ))
            	_matavailamt = Lr_MCBL.getAvailbalance();
        }
        Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(( new BigDecimal(Lr_JCBL.getAvailrule().substring(1))).multiply(_matavailamt)));
        // 剩餘金額歸入 available margin balance
        _matavailmargamt = Lr_JCBL.getAmt().subtract(_matavailamt);

        // The remainder is applied only when an available-margin rule exists; with "F-1" there,
        // the 70 above lowers the available margin balance by 70.
        if ( Lr_JCBL.getAvailmargrule() != null && Lr_JCBL.getAvailmargrule().length() != 0 )
    	  Lr_MCBL.setAvailmargbalance(Lr_MCBL.getAvailmargbalance().add(( new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1))).multiply(_matavailmargamt)));
      }
      else      
      {
    	 // This branch reads the available-margin rule without a null check, so an available rule
    	 // not starting with F needs a margin rule of at least two characters.
    	 if ( !fsutil.eq ( (Lr_JCBL.getAvailmargrule().substring(1,2)),"-" ) )
	     {
	        _matavailmargamt = Lr_JCBL.getAmt();
	     } else {
    		 // Capped at the available margin balance: amount 100, margin balance 40 and "L-1"
    		 // give share 40 and take the balance to 0.
    		 _matavailmargamt = Lr_MCBL.getAvailmargbalance();
    		 if(fsutil.gt(_matavailmargamt, Lr_JCBL.getAmt()))
    			 _matavailmargamt = Lr_JCBL.getAmt();
	     }

	     Lr_MCBL.setAvailmargbalance(Lr_MCBL.getAvailmargbalance().add(( new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1))).multiply(_matavailmargamt)));
         // The other 60 goes to the available balance with the available rule's multiplier; with a
         // non-minus margin rule the whole amount went to margin and this share is 0.
         _matavailamt = Lr_JCBL.getAmt().subtract(_matavailmargamt);

         Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(( new BigDecimal(Lr_JCBL.getAvailrule().substring(1))).multiply(_matavailamt)));
      }
    }

    // Leaves both margin fields non-null before the row is written back.
    if(Lr_MCBL.getMargbalance() == null ) Lr_MCBL.setMargbalance(G_zero);
    if(Lr_MCBL.getAvailmargbalance() == null ) Lr_MCBL.setAvailmargbalance(G_zero);
    
    HashMap _hash = new HashMap();
    _hash.put("Lr_JCBL", Lr_JCBL);
    _hash.put("Lr_MCBL", Lr_MCBL);
    _hash.put("matcashamt", _matcashamt);
    _hash.put("matmargamt", _matmargamt);
    return _hash;
  }
  
  /**
   * <pre>
   * ====================================================================================
   *  3.公開函數
   * ====================================================================================
   * </pre>
   */
  @Override
  public String fetchVersion()
  {
    // Appends this class and its revision tag to the parent's version text.
    return super.fetchVersion() + SBTP019S2.class + "=$Revision: FS-20131218-103040 $\n" ;
  }

  public void initial ( Connection conn, PostSystemValue _ps ) throws Exception
  {
    // Stores the PostSystemValue; no database work happens here.
    PS = _ps;
    prepareTCC2(conn);
  }

  public HashMap post_update_MCBL_cashbal(Connection conn, JCBLContent Lr_JCBL, Date _pdate) throws Exception
  {
	MCBLContent Lr_MCBL = new MCBLContent();
    Lr_MCBL.init(this.getGlobal());
    ResultSet rs_mcbl;
    boolean found_mcbl;
    String have_stock;
    BigDecimal _matcashamt,_matmargamt;

    // have_stock is never changed below, so every call returns "0".
    have_stock = "0";
    found_mcbl = true;
    _matcashamt= G_zero;
    _matmargamt= G_zero;
    
    rs_mcbl = C_SelMCBL(conn,Lr_JCBL.getCustacct(),
                         Lr_JCBL.getCustcode(),
                         Lr_JCBL.getAccount(),
                         Lr_JCBL.getXchgmkt());

    // Only the first matching row is used. When none is found, a row is built from the journal's
    // four keys with all six balances at zero, and the rule step then adjusts it from zero.
    if ( rs_mcbl != null && rs_mcbl.next())
    {
    	Lr_MCBL.fetchResult(rs_mcbl);
    }
    else
    {
      found_mcbl = false;

      Lr_MCBL.setCustacct(Lr_JCBL.getCustacct());
      Lr_MCBL.setCustcode(Lr_JCBL.getCustcode());
      Lr_MCBL.setAccount(Lr_JCBL.getAccount());
      Lr_MCBL.setXchgmkt(Lr_JCBL.getXchgmkt());
      Lr_MCBL.setImgbalance(G_zero);
      Lr_MCBL.setAdvbalance(G_zero);
      Lr_MCBL.setCashbalance(G_zero);
      Lr_MCBL.setAvailbalance(G_zero);
      Lr_MCBL.setMargbalance(G_zero);
      Lr_MCBL.setAvailmargbalance(G_zero);
    }

    rs_mcbl.close();

    HashMap hash_bal = sbtp019_2_cash_margin_balance ( conn,Lr_JCBL, Lr_MCBL, have_stock );
    Lr_JCBL = (JCBLContent)hash_bal.get("Lr_JCBL");
    // The map holds the same objects the rule step changed, so these reads return them with the
    // balances applied.
    Lr_MCBL = (MCBLContent)hash_bal.get("Lr_MCBL");
    
    _matcashamt = ( BigDecimal ) hash_bal.get("matcashamt");
    _matmargamt = ( BigDecimal ) hash_bal.get("matmargamt");

    // A found row gets its five balances updated by key; a new row is inserted whole, including
    // its zero margin balance.
    if ( found_mcbl )
    {
      Ex_UpdMCBL ( conn,
                   Lr_MCBL.getImgbalance(),
                   Lr_MCBL.getAdvbalance(),
                   Lr_MCBL.getCashbalance(),
                   Lr_MCBL.getAvailbalance(),
                   Lr_MCBL.getAvailmargbalance(),
                   Lr_MCBL.getCustacct(),
                   Lr_MCBL.getCustcode(),
                   Lr_MCBL.getAccount(),
                   Lr_MCBL.getXchgmkt() );
    }
    else
    {
        Lr_MCBL.insert(conn);
    }

    // SBTP016S3.mainpost_mcbl copies have_stock from this map onto the journal row.
    HashMap _hash = new HashMap();
    _hash.put("have_stock", have_stock);
    _hash.put("matcashamt", _matcashamt);
    _hash.put("matmargamt", _matmargamt);
    return _hash;
  }
}
