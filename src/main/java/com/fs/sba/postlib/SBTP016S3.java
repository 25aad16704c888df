/*
 * Posts pending cash journal rows from jcbl into customer balance rows in mcbl, and snapshots
 * balances into hmcbl for a post date. Its behaviour follows the program name, SBTP016 or SBTP019.
 * initial must run first: it sets PS, builds the SBTP016S2 and SBTP019S2 helpers with this unit's
 * program name, user id and branch, and reads the SmartLink setting. mainpost_mcbl hands each
 * unposted journal row to the helper that matches the program name, then stamps the row with the
 * post date. mainpost_Gen_HMCBL rebuilds that date's hmcbl rows from mcbl and skips accounts that
 * sbtp016_3_chknonclosedate rejects.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP016S3 extends SBAPostUnit
{
	/**
	 * <pre>
	 * ====================================================================================
	 *  1.建構子
	 * ====================================================================================
	 * </pre>
	 */
	private AccountLibrary alib;
	/**
	 * Helpers that stay null until initial runs; sbtp016_2 serves program SBTP016 and sbtp019_2
	 * serves SBTP019.
	 */
	private SBTP016S2      sbtp016_2;
	private SBTP019S2      sbtp019_2;
	/**
	 * One-entry cache for sbtp016_3_chknonclosedate, holding the last account looked up and
	 * whether it passed; only the constructor clears it.
	 */
	private String         G_account;
	private boolean        G_status;
	/**
	 * SmartLink flag read from the TCC2 setting; "0" means mainpost_mcbl posts balances itself,
	 * and it stays "0" until prepareTCC2 runs.
	 */
	private String         G_UseSmartLink;

	public SBTP016S3()
	{
		// Delegates with a null GlobalBean; initial later builds the library and helpers from
		// getGlobal().
		this ( null );
	}

	public SBTP016S3( GlobalBean global )
	{
		super ( "SBTP016S3" );
		G_account = null;
		G_status = false;
		G_UseSmartLink = "0";

		setGlobalBean ( global );
		// Built without a GlobalBean; initial replaces it with one built from getGlobal().
		alib      = new AccountLibrary();
		sbtp016_2 = null;
		sbtp019_2 = null;
	}

	/**
	 * <pre>
	 * ====================================================================================
	 *  2.內部函數
	 * ====================================================================================
	 * </pre>
	 */

	private ResultSet C_SelJCBL( Connection conn,
			                         String _account  ) throws Exception
  {
	  // Returns only journal rows with no post date yet, in s_seqno order so balance changes apply
	  // in sequence; order matters because SBTP019S2 caps deductions at the running balance. A
	  // null account selects unposted rows of every account.
	  KnSQL knsql = new KnSQL(this);
	  knsql.append("select * ");
	  knsql.append("  from jcbl ");
	  knsql.append(" where s_postdate is null ");
	  if ( _account != null )
	  {
  	  knsql.append(" and s_account = ?s_account ");
  	  knsql.setParameter("s_account", _account);
	  }
    knsql.append(" order by s_seqno ");
    return knsql.executeQuery(conn);
  }

	private ResultSet C_SelMCBL(Connection conn) throws Exception
  {
     // SBTP016 source: every mcbl row for which fn_is_custacct('CBMARGIN', s_custacct) returns
     // '1', with no account filter.
     KnSQL knsql = new KnSQL(this);
     knsql.append("select * ");
     knsql.append("  from mcbl ");
     knsql.append( " where "+getDBPrefix()+"fn_is_custacct('CBMARGIN',s_custacct) = '1' ");
     return knsql.executeQuery(conn);
  }

  private ResultSet C_SelMCBL( Connection conn, String _account) throws Exception
  {
    // SBTP019 source: rows for which fn_is_custacct with 'ALLCASH' returns '1', narrowed to one
    // account when _account is not null.
    KnSQL knsql = new KnSQL ( this );

    knsql.append ( "select * " );
    knsql.append ( "  from mcbl " );
    knsql.append ( " where "+getDBPrefix()+"fn_is_custacct('ALLCASH',s_custacct) = '1' "  );
    if ( _account != null )
    {
      knsql.append(" and s_account = ?s_account " );
      knsql.setParameter("s_account", _account);
    }
    return knsql.executeQuery ( conn );
  }

	private void Ex_DelHMCBL( Connection conn, Date _pdate) throws Exception
  {
    // Clears the post date's CBMARGIN snapshot rows so a rerun for the same date replaces them
    // instead of adding duplicates; the filter matches C_SelMCBL(conn).
    KnSQL knsql = new KnSQL ( this );
           knsql.append( "delete from hmcbl " );
           knsql.append( " where s_postdate = ?s_postdate " );
           knsql.append( "   and "+getDBPrefix()+"fn_is_custacct('CBMARGIN',s_custacct) = '1' " );
           knsql.setParameter("s_postdate",_pdate);
           knsql.executeUpdate ( conn );
  }

  private void Ex_DelHMCBL( Connection conn, Date _pdate,
                             String _account) throws Exception
  {
    // ALLCASH counterpart, limited to _account when given, so the deleted set lines up with what
    // C_SelMCBL(conn, _account) reinserts.
    KnSQL knsql = new KnSQL ( this );
           knsql.append( "delete from hmcbl " );
           knsql.append( " where s_postdate = ?s_postdate " );
           knsql.append( "   and "+getDBPrefix()+"fn_is_custacct('ALLCASH',s_custacct) = '1' " );
           if ( _account != null )
           {

             knsql.append( " and s_account = ?s_account " );
             knsql.setParameter("s_account",_account);
           }
           knsql.setParameter("s_postdate",_pdate);
           knsql.executeUpdate ( conn );
  }

  private void Ex_UpdJCBL( Connection conn, Date _pdate,
		  					String _cbreftype, Date _cbrefdate, String _cbrefno,
		  					String _account) throws Exception
  {
    // Stamps every jcbl row sharing this reference type, date, number and account with the post
    // date, which drops them from C_SelJCBL's "s_postdate is null" set on later runs.
    KnSQL knsql = new KnSQL ( this );
           knsql.append("update jcbl set s_postdate = ?s_postdate ");
           knsql.append(" where s_cbrefdate = ?s_cbrefdate ");
           knsql.append("   and s_cbrefno   = ?s_cbrefno ");
           knsql.append("   and s_cbreftype = ?s_cbreftype ");
           knsql.append("   and s_account   = ?s_account ");
           knsql.setParameter("s_postdate",_pdate);
           knsql.setParameter("s_cbrefdate",_cbrefdate);
           knsql.setParameter("s_cbrefno",_cbrefno);
           knsql.setParameter("s_cbreftype",_cbreftype);
           knsql.setParameter("s_account",_account);
           knsql.executeUpdate ( conn );
  }

  private void prepareTCC2( Connection conn ) throws Exception
  {
	      // Reads the CASHMOVEMENT/SMARTLINK setting for PS.KNDATE, so PS must be set before this
	      // runs; a null or empty value falls back to "0".
	      G_UseSmartLink = dblib.getTCC2String ( conn, "CASHMOVEMENT", "SMARTLINK", PS.KNDATE);
	      if ( G_UseSmartLink == null ) G_UseSmartLink = "0";
	      if ( fsutil.eq ( G_UseSmartLink,"" ) ) G_UseSmartLink = "0";
  }

  // the result for the last checked account is cached in G_account / G_status
  private boolean sbtp016_3_chknonclosedate( Connection conn,
		  									 String _account, String _xchgmkt, Date _pdate) throws Exception
  {
    // Passes when there is no close date or fsutil.ge(closedate, pdate) holds. A hit on G_account
    // returns the stored status without a lookup, and that stored answer does not depend on
    // _xchgmkt or _pdate. The mcbl select has no ordering, so only back-to-back rows for one
    // account save a query.
    boolean _result;
    Date    _closedate;
    AccountContent adata;

    _closedate = null;
    _result    = false;

    if ( ( G_account != null ) && fsutil.eq ( G_account,_account) )
    {
      _result = G_status;
    }
    else
    {
      adata = alib.getAccountData ( conn,_account,_xchgmkt );
      _closedate = adata.getClosedate();

      if ( ( _closedate == null ) || fsutil.ge ( _closedate,_pdate) ) _result = true;

      G_account = _account;
      G_status  = _result;
    }

    return _result;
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
    return super.fetchVersion() + SBTP016S3.class + "=$Revision: FS-20131218-103040 $\n" ;
  }

  public String getAccount()
  {
    // Account filter for the selects and deletes; null when never set, which widens SBTP019
    // snapshots to all ALLCASH accounts and mainpost_mcbl to all accounts.
    return getProperty ( "account" );
  }

  public void initial(Connection conn, PostSystemValue _ps) throws Exception
  {
    // Must run before either mainpost method: it sets PS, rebuilds alib with the GlobalBean and
    // creates both helpers.
    PS = _ps;
    alib = new AccountLibrary(this.getGlobal());

    sbtp016_2 = new SBTP016S2(this.getGlobal());
    // Each helper takes this unit's settings through obtain and gets the same program name, user
    // and branch, then runs its own initial on the same connection and PostSystemValue.
    sbtp016_2.obtain ( this );
    sbtp016_2.setProgname ( getProgname() );
    sbtp016_2.setUserid ( getUserid() );
    sbtp016_2.setUserbranch ( getUserbranch() );
    sbtp016_2.initial ( conn, _ps );

    sbtp019_2 = new SBTP019S2(this.getGlobal());
    sbtp019_2.obtain ( this );
    sbtp019_2.setProgname ( getProgname() );
    sbtp019_2.setUserid ( getUserid() );
    sbtp019_2.setUserbranch ( getUserbranch() );
    sbtp019_2.initial ( conn, _ps );

    // Runs last because prepareTCC2 reads PS.KNDATE, which is set only at the top of this method.
    prepareTCC2(conn);
  }

  public void mainpost_Gen_HMCBL(Connection conn, Connection refconn, Date _pdate) throws Exception
  {
	  ResultSet rs_mcbl;
    MCBLContent Lr_MCBL = new MCBLContent();
    Lr_MCBL.init(this.getGlobal());
    rs_mcbl = null;
    
    // SBTP016 rebuilds the CBMARGIN snapshot for all accounts, and SBTP019 rebuilds the ALLCASH
    // snapshot for getAccount(). In both cases the delete runs before the select so the date's
    // rows are replaced, not doubled.
    if(fsutil.eq( getProgname(), "SBTP016" ) )
	{
	    Ex_DelHMCBL(conn, _pdate);
	    rs_mcbl = C_SelMCBL(conn);
	}
	else if(fsutil.eq( getProgname(), "SBTP019" ) )
	{
	    Ex_DelHMCBL(conn, _pdate, getAccount() );
	    rs_mcbl = C_SelMCBL(conn, getAccount() );
	}
    
    try
    {
    while(rs_mcbl.next())
    {
    	Lr_MCBL.fetchResult(rs_mcbl);
    	// Rows whose account fails the close-date check get no snapshot row.
    	if ( sbtp016_3_chknonclosedate(conn, Lr_MCBL.getAccount(), Lr_MCBL.getXchgmkt(), _pdate) )
    	{
	      // A new HMCBLContent per row, filled from the current mcbl row by retain and stamped
	      // with the post date before insert.
	      HMCBLContent Lr_HMCBL = new HMCBLContent();
	      Lr_HMCBL.init(this.getGlobal());
	      Lr_HMCBL.retain(Lr_MCBL);
	      Lr_HMCBL.setPostdate(_pdate);
	      Lr_HMCBL.insert(conn);
	      dumpLog( "RCC ["+Lr_HMCBL.getAccount()+"]["+Lr_HMCBL.getCashbalance()+"]["+Lr_HMCBL.getMargbalance()+"][" + Lr_HMCBL.getAvailmargbalance() +"]");
	      dumpLog( "RCC M["+Lr_MCBL.getAccount()+"]["+Lr_MCBL.getCashbalance()+"]["+Lr_MCBL.getMargbalance()+"][" + Lr_MCBL.getAvailmargbalance() +"]");
	
    	}
    }

    }
    finally
    {
      // Closes the cursor even when an insert throws.
      rs_mcbl.close();
    }
  }

  public void mainpost_mcbl(Connection conn, Date _pdate) throws Exception
  {
	  ResultSet rs_jcbl;
    // One JCBLContent is reused; fetchResult overwrites it for each row.
    JCBLContent Lr_JCBL = new JCBLContent();
    Lr_JCBL.init(this.getGlobal());

    rs_jcbl = C_SelJCBL( conn, getAccount() );
    try
    {
    while(rs_jcbl.next())
    {
    	Lr_JCBL.fetchResult(rs_jcbl);
        // balances are only posted here when SmartLink is not in use
        if(fsutil.eq(G_UseSmartLink,"0"))
   	    {
    	   HashMap upd_hash=null;
    	   // The helper updates or inserts the matching mcbl row and returns have_stock, which is
    	   // copied onto the journal object.
    	   if(fsutil.eq( getProgname(), "SBTP016" ) )
    	   {
    		 upd_hash = sbtp016_2.post_update_MCBL(conn, Lr_JCBL, _pdate);
	         Lr_JCBL.setHavestock(( String ) upd_hash.get("have_stock"));
    	   }
    	   else if(fsutil.eq( getProgname(), "SBTP019" ) )
    	   {
    		 upd_hash = sbtp019_2.post_update_MCBL_cashbal(conn, Lr_JCBL, _pdate);
		     Lr_JCBL.setHavestock(( String ) upd_hash.get("have_stock"));
    	   }
           // Stamping happens only inside the SmartLink "0" branch, so with SmartLink on the rows
           // keep a null post date and are selected again on the next run.
           Ex_UpdJCBL( conn, _pdate, Lr_JCBL.getCbreftype(), Lr_JCBL.getCbrefdate(),Lr_JCBL.getCbrefno(), Lr_JCBL.getAccount());	
   	    }

    }
    
    }
    finally
    {
      rs_jcbl.close();
    }
  }

  public void setAccount( String account)
  {
    // Set before posting; each select and delete reads it back through getAccount().
    setProperty ( "account", account );
  }
}
