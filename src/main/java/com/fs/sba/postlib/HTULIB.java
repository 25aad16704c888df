/*
 * Inserts one HTUContent row per call, recording a unit movement for a customer, account, share
 * and purpose along with its before and carried-forward unit balances. postscust_ht and
 * posttcust_ht differ only in how they pick the sequence number. Both read and update the instance
 * fields G_FIRST_TIME and G_MAX_SEQNO, so calls on one instance share a sequence base. initial
 * must set PS first, since PS.POSTCS picks the htu/mcsm or hcp/mcpm2 tables and PS.KN_REPOST
 * steers the numbering.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class HTULIB extends SBAPostUnit
{
	/**
	 * Set to 1 until the first sequence lookup against the database; both post methods clear it
	 * after that lookup.
	 */
	private int  G_FIRST_TIME                  = 1;
	/**
	 * Sequence base: postscust_ht stores the last number it used, and posttcust_ht the base read
	 * on its first call.
	 */
	private BigDecimal G_MAX_SEQNO               = BigDecimal.ZERO;
	private BigDecimal G_zero = BigDecimal.ZERO;
	
	public HTULIB(){
	}
	public HTULIB(GlobalBean global) {
		setGlobalBean(global);
	}

	/**
	 * The aggregate always returns one row; with no entry for the date the count is 0 and the
	 * maximum is null, which the callers treat as a new day.
	 */
	private ResultSet C_SelHTU1(Connection conn, Date _pdate) throws Exception
	{
		KnSQL sql = new KnSQL();
		sql.append("select max(s_seqno) s_seqno, count(*) s_cnt ");
		if (PS.POSTCS == 1)
		  sql.append(" from htu ");
		else if (PS.POSTCS == 2)
		  sql.append(" from hcp ");
		sql.append(" where s_postdate = ?s_postdate ");
		sql.setParameter("s_postdate", _pdate);
		return sql.executeQuery(conn);
	}

	/**
	 * Current balances of one customer, share and purpose from mcsm or mcpm2; the caller closes
	 * the result.
	 */
	private ResultSet C_SelMCSM1(Connection conn,
		String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception
	{
		KnSQL sql = new KnSQL();
  	    sql.append("select s_positiveunit,s_negativeunit,s_mavgamt,s_fifoamt ");
  	    if (PS.POSTCS == 1)
  	      sql.append(" from mcsm ");
  	    else if (PS.POSTCS == 2)
  	      sql.append(" from mcpm2 ");
  	  	       
  	    sql.append(" where s_custacct  = ?s_custacct ");
  	    sql.append("   and s_custcode  = ?s_custcode ");
  	    sql.append("   and s_sharecode = ?s_sharecode ");
  	    sql.append("   and s_purpose   = ?s_purpose ");

		sql.setParameter("s_custacct", _custacct);
		sql.setParameter("s_custcode", _custcode);
		sql.setParameter("s_sharecode", _sharecode);
		sql.setParameter("s_purpose", _purpose);
		return sql.executeQuery(conn);
	}
	
private void prepareTCC2(Connection conn) throws Exception
{
	// nothing to prepare for this library
}

   /**
    * Same kind of lookup for a location, always from mlsm; the caller owns and closes the returned
    * ResultSet.
    */
   ResultSet C_SelMLSM1(Connection conn,
                 	 	 String _loctype, String _loccode, String _sharecode, String _purpose) throws Exception
         
{
	KnSQL sql = new KnSQL();
	sql.append("select s_positiveunit,s_negativeunit ");
	sql.append(" from mlsm ");          		       
	sql.append(" where s_loctype  = ?s_loctype ");
	sql.append("   and s_loccode  = ?s_loccode ");
	sql.append("   and s_sharecode = ?s_sharecode ");
	sql.append("   and s_purpose   = ?s_purpose ");
		
	sql.setParameter("s_loctype", _loctype);
	sql.setParameter("s_loccode", _loccode);
	sql.setParameter("s_sharecode", _sharecode);
	sql.setParameter("s_purpose", _purpose);
	return sql.executeQuery(conn);
}
  @Override
  public String fetchVersion()
	{
		return super.fetchVersion() + 
		com.fs.sba.postlib.HTULIB.class + "=$Revision: FS-20131218-103040 $\n";
	}
  
  /**
   * Stores the system values that every query and numbering rule reads, so it must run before any
   * post call.
   */
  public void initial(Connection conn, PostSystemValue _ps)
	throws Exception
{
  PS = _ps;
  prepareTCC2(conn);
}

/**
 * Sequence choice: a PS.KN_REPOST other than 0 or 1 is used as the number itself. When KN_REPOST
 * is 0 and this is not the first call, the last number plus ONE_THOUSAND is used. Otherwise, on
 * the first call or on every call when KN_REPOST is 1, the stored maximum for the date plus
 * ONE_THOUSAND is used. Each number chosen becomes G_MAX_SEQNO for the next call.
 */
public void postscust_ht(Connection conn, Connection refconn,
	String _reftype, Date _refdate, String _refno, String _purpose,
	String _custacct, String _custcode, String _account, String _sharecode,
	BigDecimal _unit, BigDecimal _amt, BigDecimal _price, String _inflag, 
	BigDecimal _bfpositiveunit, BigDecimal _bfnegativeunit,
	BigDecimal _bfmavgamt, BigDecimal _bffifoamt, Date _pdate) throws Exception
{
  int _counter=0;
  BigDecimal _seqno=G_zero;
  String _sseqno="";
  
  HTUContent Lr_HTU = new HTUContent();
  ResultSet rs_htu = null;
  if (PS.KN_REPOST != 0 && PS.KN_REPOST != 1) 
  	{
  	   _seqno = new BigDecimal(PS.KN_REPOST);
  	}
  else if(G_FIRST_TIME != 1 && PS.KN_REPOST != 1)
	{
  	  _seqno = G_MAX_SEQNO.add(ONE_THOUSAND);	
	}
  else
	{
	  rs_htu = C_SelHTU1(conn, _pdate);
	  if ( rs_htu != null && rs_htu.next() )
	     { 
		   _seqno = rs_htu.getBigDecimal("s_seqno");	 
		   _counter = rs_htu.getInt("s_cnt");
		   // first entry of the post date starts the sequence from the date
		   if (_counter == 0)
		      {
		       // The number is the post date as yyyyMMdd followed by ONE_THOUSAND padded to at
		       // least eight digits.
		       _sseqno = bformat.formatDate(_pdate, "yyyyMMdd") + bformat.formatDecimal(ONE_THOUSAND, "00000000");
		       _seqno = new BigDecimal(_sseqno);	
		      }
		   else
		      {     
		    	_seqno = _seqno.add(ONE_THOUSAND);
		      }
	     } 
	  rs_htu.close();	
	  G_FIRST_TIME = 0;
	  G_MAX_SEQNO = _seqno;
	}
  G_MAX_SEQNO = _seqno;
  	  
  CustomerLibrary custlib = new CustomerLibrary(this.getGlobal());
  // Only the customer type is taken from this record.
  CustomerNameContent cust = custlib.getCustomerNameInfo(conn, _custcode);

  Lr_HTU.setSeqno(_seqno);
  Lr_HTU.setReftype(_reftype);
  Lr_HTU.setRefdate(_refdate);
  Lr_HTU.setRefno(_refno);
  Lr_HTU.setPurpose(_purpose);
  Lr_HTU.setCusttype(cust.getCusttype());
  Lr_HTU.setCustacct(_custacct);
  Lr_HTU.setCustcode(_custcode);
  Lr_HTU.setAccount(_account);

  Lr_HTU.setSharecode(_sharecode);
  Lr_HTU.setUnit(_unit);
  Lr_HTU.setAmt(_amt);
  Lr_HTU.setPrice(_price);
  Lr_HTU.setInflag(_inflag);

  Lr_HTU.setBfpositiveunit(_bfpositiveunit);
  Lr_HTU.setBfnegativeunit(_bfnegativeunit);
  
  // Carried-forward units are the summary's current positive and negative units, or zero when no
  // summary row exists.
  ResultSet rs_mcsm = C_SelMCSM1(conn, _custacct, _custcode, _sharecode, _purpose);
  if ( rs_mcsm != null && rs_mcsm.next() )
	{
	  Lr_HTU.setCfpositiveunit(rs_mcsm.getBigDecimal("s_positiveunit"));
	  Lr_HTU.setCfnegativeunit(rs_mcsm.getBigDecimal("s_negativeunit"));
	}
  else               
    {
	  Lr_HTU.setCfpositiveunit(G_zero);
	  Lr_HTU.setCfnegativeunit(G_zero);
	}
 
  rs_mcsm.close();

  Lr_HTU.setPostdate(_pdate);
  Lr_HTU.setCanceldate(null);
  Lr_HTU.setBfmavgamt(_bfmavgamt);
  Lr_HTU.setBffifoamt(_bffifoamt);
  // A repost stamps PS.REPOST_DATE, while a normal post leaves the repost date null.
  if (PS.KN_REPOST != 0)
     Lr_HTU.setRepostdate(PS.REPOST_DATE);
  else 
     Lr_HTU.setRepostdate(null);
   
  Lr_HTU.insert(conn);
    
}

/**
 * Unlike postscust_ht, this reads the base once per instance and does not advance it. Each number
 * is the base plus the numeric _refno times ONE_THOUSAND, so a _refno of 12 gives base + 12 ×
 * ONE_THOUSAND, and distinct reference numbers give distinct sequence numbers. _refno must parse
 * as a decimal number, or new BigDecimal throws NumberFormatException. If postscust_ht ran first
 * on this instance, its last number serves as the base.
 */
public void posttcust_ht(Connection conn, Connection refconn,
	String _reftype, Date _refdate, String _refno, String _purpose,
	String _custacct, String _custcode, String _account, String _sharecode,
	BigDecimal _unit, BigDecimal _amt, BigDecimal _price, String _inflag, 
	BigDecimal _bfpositiveunit, BigDecimal _bfnegativeunit,
	BigDecimal _bfmavgamt, BigDecimal _bffifoamt, Date _pdate) throws Exception
{
   int _counter=0;
   BigDecimal _seqno=G_zero;
   String _sseqno="";
   
   HTUContent Lr_HTU = new HTUContent();
   ResultSet rs_htu = null;


   if (G_FIRST_TIME == 1)
   {
	   rs_htu = C_SelHTU1(conn, _pdate);
		if ( rs_htu != null && rs_htu.next() )
		    { 
		      G_MAX_SEQNO = rs_htu.getBigDecimal("s_seqno");	 
		      _counter = rs_htu.getInt("s_cnt");
		      // no entry yet for the post date: base the sequence on the date
		      if (_counter == 0)
		         {
			      // With no entry for the date, the base is the post date as yyyyMMdd followed by
			      // eight zeros.
			      _sseqno = bformat.formatDate(_pdate, "yyyyMMdd") + "00000000";
			      G_MAX_SEQNO = new BigDecimal(_sseqno);	
		         }
		    } 
		   rs_htu.close();	
		   G_FIRST_TIME = 0;
   }
   // As in postscust_ht, a PS.KN_REPOST other than 0 or 1 is used directly as the sequence.
   if(PS.KN_REPOST != 0 && PS.KN_REPOST != 1)
   	{
   	 _seqno = new BigDecimal(PS.KN_REPOST);
   	}
   else
   	{
   	 _seqno = G_MAX_SEQNO.add(new BigDecimal(_refno).multiply(ONE_THOUSAND));
   	}

  CustomerLibrary custlib = new CustomerLibrary(this.getGlobal());
  CustomerNameContent cust = custlib.getCustomerNameInfo(conn, _custcode);

  Lr_HTU.setSeqno(_seqno);
  Lr_HTU.setReftype(_reftype);
  Lr_HTU.setRefdate(_refdate);
  Lr_HTU.setRefno(_refno);
  Lr_HTU.setPurpose(_purpose);
  Lr_HTU.setCusttype(cust.getCusttype());
  Lr_HTU.setCustacct(_custacct);
  Lr_HTU.setCustcode(_custcode);
  Lr_HTU.setAccount(_account);

  Lr_HTU.setSharecode(_sharecode);
  Lr_HTU.setUnit(_unit);
  Lr_HTU.setAmt(_amt);
  Lr_HTU.setPrice(_price);
  Lr_HTU.setInflag(_inflag);

  Lr_HTU.setBfpositiveunit(_bfpositiveunit);
  Lr_HTU.setBfnegativeunit(_bfnegativeunit);
  
  ResultSet rs_mcsm = C_SelMCSM1(conn, _custacct, _custcode, _sharecode, _purpose);
  if ( rs_mcsm != null && rs_mcsm.next() )
	{
	  Lr_HTU.setCfpositiveunit(rs_mcsm.getBigDecimal("s_positiveunit"));
	  Lr_HTU.setCfnegativeunit(rs_mcsm.getBigDecimal("s_negativeunit"));
	}
  else               
    {
	  Lr_HTU.setCfpositiveunit(G_zero);
	  Lr_HTU.setCfnegativeunit(G_zero);
	}
 
  rs_mcsm.close();

  Lr_HTU.setPostdate(_pdate);
  Lr_HTU.setCanceldate(null);
  Lr_HTU.setBfmavgamt(_bfmavgamt);
  Lr_HTU.setBffifoamt(_bffifoamt);
  if (PS.KN_REPOST != 0)
     Lr_HTU.setRepostdate(PS.REPOST_DATE);
  else 
     Lr_HTU.setRepostdate(null);

  // Inserted on conn, the same connection used for the sequence and balance lookups.
  Lr_HTU.insert(conn);

}

}
