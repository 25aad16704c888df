/*
 * Posts one JCDD entry into the ledger tables through SBRP599S1. chk_command_jcdd loads the TGLC
 * command rows for a master table and the entry's transaction branch, then hands each row to the
 * post method named by its command. Each post method checks the entry's due date against the
 * posting date, plus its transaction type and reference type, and most of them also run the shared
 * filter. On a match it calls update_MGL and then insert_MGLD with the entry's amount. The KN0001
 * and SBRP599S1 helpers are shared state built by initial, which must run before any posting so
 * that they carry the global bean and the posting settings.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/** 
 ** SBRP514S1 - Post sub base ledger<br>
 **
 *  1.Retrieve command set of 'TGLC' table for the master table and customer branch<br>
 *  2.If posting command matches the 'JCDD' entry then add amount to 'MGL'<br>
 *  3.If posting command matches the 'JCDD' entry then add into 'MGLD'<br>
 **
 ** The global properties are<br>
 **
 *   gldaybefore=String<br>
 **/
public class SBRP514S1 extends SBAPostUnit
{
  /**
   * These helpers are built with default constructors. initial replaces both with instances bound
   * to the global bean and the posting values, so posting before initial uses these default-built
   * helpers instead.
   */
  private KN0001 kn0001 = new KN0001();
  private SBRP599S1 sbrp599 = new SBRP599S1();
  
  //------------------------------------------------------------------------------------------
  public SBRP514S1() {this(null);} 
  /**
   * The no-argument constructor delegates here with a null global bean. The name passed to the
   * super constructor is fixed as "SBRP514S1".
   */
  public SBRP514S1(GlobalBean _global)
  {
    super("SBRP514S1");
    setGlobalBean(_global);
  }
  
  //------------------------------------------------------------------------------------------
  private ResultSet C_SelTGLC1(Connection conn, String _mastertbl, String _custbranch) throws Exception
  {
    // Selects every command row for the master table whose customer branch is either the given
    // branch or the wildcard 'X', so a row set to 'X' applies to entries from any branch. The
    // caller closes the returned result set.
    KnSQL sql = new KnSQL(this);
    sql.append("select * ");
    sql.append("  from tglc ");
    sql.append(" where s_mastertbl = ?s_mastertbl ");
    sql.append("   and (s_custbranch = ?s_custbranch or s_custbranch = 'X') ");
    sql.setParameter("s_mastertbl", _mastertbl);
    sql.setParameter("s_custbranch", _custbranch);
    return sql.executeQuery(conn);
  }
  //------------------------------------------------------------------------------------------
  private void post_CD_BUAMTNET(Connection conn, Date _pdate
                        ,String _subledger, String _custtype
                        ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    // Posts only when the entry falls due on the posting date and transtype1 is "1", and then only
    // if every filter of the command row accepts the entry. post_CD_SEAMTNET uses the same
    // conditions, so an entry that passes both command rows is posted once under each.
    Trace.debug("post_CD_BUAMTNET.....");
    if((fsutil.eq(Lr_JCDD.getDuedate(), _pdate))
      && ("1".equals(Lr_JCDD.getTranstype1())))
    {
      //chk_filter
      if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
      {
        // The ledger total is updated before the detail row is inserted, and both use the entry's
        // full amount and its CD reference date. The fixed "0" and "02" arguments are passed
        // through to SBRP599S1 as given.
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
      }
    }
   // No need posting command:if the dueDate is not current business day then exit
  }
  /**
   * Unlike the net commands, this path needs reftype "CD" and transtype1 "0" and skips the filter
   * check. Beyond the branch match made by the query, the command row's customer, market and other
   * filters do not limit what it posts.
   */
  private void post_CD_PAYAMT(Connection conn, Date _pdate
                      ,String _subledger, String _custtype
                      ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_CD_PAYAMT.....");
    if(("CD".equals(Lr_JCDD.getReftype()))
      && (fsutil.eq(Lr_JCDD.getDuedate(), _pdate))
      && ("0".equals(Lr_JCDD.getTranstype1())))
    {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
    }
  }
  private void post_CD_SEAMTNET(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_CD_SEAMTNET.....");
    // The gate is the same as in post_CD_BUAMTNET: due on the posting date, transtype1 "1", then
    // the filter.
    if(fsutil.eq(Lr_JCDD.getDuedate(), _pdate)
      && ("1".equals(Lr_JCDD.getTranstype1())))
    {
      //chk_filter
      if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
      {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
      }
    }
  }
  private void post_CN_BUAMTNET(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_CN_BUAMTNET.....");
    // The nested checks amount to one condition: due on the posting date, transtype1 "1" and
    // cdreftype "CN". An entry with any other cdreftype is skipped here.
    if(fsutil.eq(Lr_JCDD.getDuedate(), _pdate))
    {
      if(("1".equals(Lr_JCDD.getTranstype1()))
        && ("CN".equals(Lr_JCDD.getCdreftype())))
      {
        //chk_filter
        if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
        {
          sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
          sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
        }
      }
    }
  }
  private void post_CN_SEAMTNET(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_CN_SEAMTNET.....");
    // The gate is identical to post_CN_BUAMTNET, so a CN entry is posted once under each of the
    // two CN command rows when both exist and both pass the filter.
    if(fsutil.eq(Lr_JCDD.getDuedate(), _pdate)
      && ("1".equals(Lr_JCDD.getTranstype1()))
      && ("CN".equals(Lr_JCDD.getCdreftype())))
    {
      //chk_filter
      if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
      {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
      }
    }
  }
  private void post_CR_RECAMT(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_CR_RECAMT.....");
    // Mirrors post_CD_PAYAMT for reftype "CR": transtype1 must be "0", the entry must be due on
    // the posting date, and no filter check is made.
    if(("CR".equals(Lr_JCDD.getReftype()))
      && (fsutil.eq(Lr_JCDD.getDuedate(), _pdate))
      && ("0".equals(Lr_JCDD.getTranstype1())))
    {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
    }
  }
  private void post_DN_BUAMTNET(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_DN_BUAMTNET.....");
    // Example: an entry due on the posting date with transtype1 "1" and cdreftype "DN" reaches the
    // filter. With transtype1 "0" or cdreftype "CN", nothing is posted.
    if(fsutil.eq(Lr_JCDD.getDuedate(), _pdate)
      && ("1".equals(Lr_JCDD.getTranstype1()))
      && ("DN".equals(Lr_JCDD.getCdreftype())))
    {
      //chk_filter
      if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
      {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
      }
    }
  }
  private void post_DN_SEAMTNET(Connection conn, Date _pdate
                                  ,String _subledger, String _custtype
                                  ,TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("post_DN_SEAMTNET.....");
    // The gate is the same as in post_DN_BUAMTNET, so a DN entry passing both DN command rows is
    // posted twice.
    if(fsutil.eq(Lr_JCDD.getDuedate(), _pdate)
        && ("1".equals(Lr_JCDD.getTranstype1()))
        && ("DN".equals(Lr_JCDD.getCdreftype())))
    {
      // chk_filter
      if (sbrp514_chk_filter(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))
      {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0", Lr_JCDD.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getAmt(), "0"
      		                  	                    ,Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate()
      		                  	                    ,Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(), _custtype, Lr_JCDD.getCustacct()
      		                  	                    ,Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(), Lr_JCDD.getTrxteamid(), _subledger, ""
      		                  	                    ,"", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(), Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
      }
    }
  }
  /**
   * Returns true only when all nine filters of the command row accept the entry. Each filter
   * passes if the command field is "X" or the entry's value passes the isInset test against that
   * field. The team filter uses sbrp599.chk_teamid in place of isInset. Example: a row with
   * custtype "X" accepts any customer type, but every other field must still match.
   */
  private boolean sbrp514_chk_filter(Connection conn, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD
    ,String _subledger, String _custtype) throws Exception
  {
    Trace.debug("sbrp514_chk_filter.....");
    boolean result = false;
    
    String _settleid = "";
    // The settle id is looked up for the customer on the CD reference date before any filter is
    // tested. This database call therefore happens even for entries that an earlier filter, such
    // as branch or customer type, would reject.
    _settleid = kn0001.kn_cust_settleid(conn, Lr_JCDD.getCustcode(), Lr_JCDD.getCdrefdate());
    // every filter of the command must contain the entry's value or be 'X' (any)
    if((butil.isInset(Lr_JCDD.getTrxbranch(), Lr_TGLC.getCustbranch()) || "X".equals(Lr_TGLC.getCustbranch()))
      && (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC.getCusttype()))
      && (butil.isInset(Lr_JCDD.getCustacct(), Lr_TGLC.getCustacct()) || "X".equals(Lr_TGLC.getCustacct()))
      && (butil.isInset(Lr_JCDD.getCustcode(), Lr_TGLC.getCustcode()) || "X".equals(Lr_TGLC.getCustcode()))
      && (butil.isInset(Lr_JCDD.getTrxmktid(), Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC.getMktid()))
      && (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC.getSettleid()))
      && (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDD.getTrxteamid()) || "X".equals(Lr_TGLC.getTeamid()))
      && (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))
      && (butil.isInset(Lr_JCDD.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X".equals(Lr_TGLC.getXchgmkt())))
    {
      result = true;
    }
    else
    {
      result = false;
    }
    return result;
  }
  /**
   * This is the entry point for one JCDD entry. Every command row returned for the master table
   * and the entry's branch is dispatched by its command string. Rows whose command is not one of
   * the eight names are ignored, and several rows can post the same entry more than once. An
   * exception from a post method stops the loop, and postings already made by earlier rows are not
   * undone here.
   */
  public void chk_command_jcdd(Connection conn, Date _pdate
    ,String _subledger, String _custtype, String _mastertbl, JCDDContent Lr_JCDD) throws Exception
  {
    Trace.debug("chk_command_jcdd.....");
    // The entry's transaction branch is used for the query, matching the first field that the
    // filter checks later.
    ResultSet rs = C_SelTGLC1(conn, _mastertbl, Lr_JCDD.getTrxbranch());
    try {
    if(rs != null)
    {
      while(rs.next())
      {
        // A fresh content object is filled for each row, so one row's values never carry into the
        // next.
        TGLCContent Lr_TGLC = new TGLCContent();
        Lr_TGLC.fetchResult(rs);
        if("CD_BUAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_CD_BUAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("CD_SEAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_CD_SEAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("DN_BUAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_DN_BUAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("DN_SEAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_DN_SEAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("CN_BUAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_CN_BUAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("CN_SEAMTNET".equals(Lr_TGLC.getCommand()))
        {
          post_CN_SEAMTNET(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("CD_PAYAMT".equals(Lr_TGLC.getCommand()))
        {
          post_CD_PAYAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
        if("CR_RECAMT".equals(Lr_TGLC.getCommand()))
        {
          post_CR_RECAMT(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
        }
      }
    }
    } finally {
      // Closing in finally releases the result set even when a post method throws.
      rs.close();
    }
  }

  @Override
  public String fetchVersion()
  {
    // Concatenating the Class object adds its toString, which is "class " followed by the full
    // name, before the revision marker. The result is appended to the parent's version text.
    return super.fetchVersion() + SBRP514S1.class
            + "=$Revision: FS-20131218-103040 $\n";
  }
  
  /**
   * This value is read from the "gldaybefore" property. initial copies it into SBRP599S1 once, so
   * it must be set before initial for the ledger helper to see it.
   */
  public String getGLDayBefore() {return getProperty("gldaybefore");}
  public void initial(Connection conn, PostSystemValue _ps) throws Exception
  {
    // PS is stored before the helpers are built because both helpers receive it in their own
    // initial calls.
    PS = _ps;
    
    //----------* KN0001 *----------
    kn0001 = new KN0001(getGlobal());
    // obtain(this) runs before initial on each helper, so the helper is linked to this unit before
    // it initialises against the connection.
    kn0001.obtain(this);
    kn0001.initial(conn, PS);
    
    //----------* SBRP599S1 *----------
    sbrp599 = new SBRP599S1(getGlobal());
    // The program name, user, user branch, GL day before and posting date are copied into
    // SBRP599S1 at this point. Values changed on this object after initial do not reach the helper
    // unless initial runs again.
    sbrp599.obtain(this);
    sbrp599.setProgname(getProgname());
    sbrp599.setUserid(getUserid());
    sbrp599.setUserbranch(getUserbranch());
    sbrp599.setGLDayBefore(getGLDayBefore());
    sbrp599.setPostdate(getPostdate());
    sbrp599.initial(conn, PS);
  }
  /**
   * Stores the value under "gldaybefore", the same key that getGLDayBefore reads.
   */
  public void setGLDayBefore(String GLDayBefore) {setProperty("gldaybefore", GLDayBefore);}
}
