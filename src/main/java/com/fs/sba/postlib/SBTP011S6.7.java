package com.fs.sba.postlib;

import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posting helpers that build payment headers, set remaining amounts on detail rows and net detail
 * amounts by in-flag sign.
 */
public class SBTP011S6 extends SBAPostUnit
{
   private AccountLibrary alib = new AccountLibrary();
   private StockLibrary stlib = new StockLibrary();

   /**********Variable**********/
   private String G_credit_reftype = "CN";
   private String G_debit_reftype = "DN";
   private String G_port_custtype = "5";
   private String G_subbroke_custtype = "3";
   private String G_XMODE_FLAG = null;
   private String G_msg = "";
   private BigDecimal G_zero = BigDecimal.ZERO;

   /**
    * Flags "0" and "1" both set the old and the current pay type to "06". Any other flag returns
    * the header unchanged. The same object that was passed in is returned.
    */
   public JCDMContent sbtp011_6_location_payment(JCDMContent Lr_JCDM, String fn_flag) throws Exception
   {
            if (fsutil.eq(fn_flag,"0"))
            {
               Lr_JCDM.setOldpaytype("06");
               Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
            }
            else if (fsutil.eq(fn_flag,"1"))
            {
               Lr_JCDM.setOldpaytype("06");
               Lr_JCDM.setPaytype(Lr_JCDM.getOldpaytype());
            }

            return Lr_JCDM;
	 }

   /**
    * Builds a new header from one detail row. Identity fields are copied, every amount starts at
    * zero, and the branch, market, team and settle ids come from the account's transaction info.
    */
   public JCDMContent sbtp011_6_setvalue_jcdm(Connection conn, JCDDContent Lr_JCDD,Date _pdate) throws Exception
   {
         JCDMContent Lr_JCDM = new JCDMContent();
         Lr_JCDM.init(getGlobal());

         Lr_JCDM.setTranstype1(Lr_JCDD.getTranstype1());
         Lr_JCDM.setTranstype2(Lr_JCDD.getTranstype2());
         Lr_JCDM.setCusttype(Lr_JCDD.getCusttype());
         Lr_JCDM.setCustacct(Lr_JCDD.getCustacct());
         Lr_JCDM.setCustcode(Lr_JCDD.getCustcode());
         Lr_JCDM.setAccount(Lr_JCDD.getAccount());

         // The exchange market is copied only when PS.NetBSDCwithSET is "0"; otherwise the header
         // has none.
         if (fsutil.eq(PS.NetBSDCwithSET,"0"))
            Lr_JCDM.setXchgmkt(Lr_JCDD.getXchgmkt());
         else
            Lr_JCDM.setXchgmkt(null);

         Lr_JCDM.setDuedate(Lr_JCDD.getDuedate());
         
         Lr_JCDM.setAmt(G_zero);
         Lr_JCDM.setTaxamt(G_zero);
         Lr_JCDM.setRemainamt(G_zero);
         Lr_JCDM.setDueremainamt(G_zero);
         Lr_JCDM.setChqpassremainamt(G_zero);
         Lr_JCDM.setUserid(getUserid());
         Lr_JCDM.setUserbranch(getUserbranch());
         Lr_JCDM.setBuyamt(G_zero);
         Lr_JCDM.setSellamt(G_zero);
         Lr_JCDM.setCostamt(G_zero);
         Lr_JCDM.setIntamt(G_zero);
         
         // The transaction info is looked up with the detail's own market, even when the header's
         // market was cleared above.
         TRXContent edata = alib.getTrxInfo(conn,Lr_JCDD.getAccount(),Lr_JCDD.getXchgmkt());
         Lr_JCDM.setTrxbranch(edata.getTrxbranch());
         Lr_JCDM.setTrxmktid(edata.getTrxmktid());
         Lr_JCDM.setTrxteamid(edata.getTrxteamid());
         Lr_JCDM.setTrxsettleid(edata.getTrxsettleid());
         
         return Lr_JCDM;

   }

   /**
    * Sets the remaining amounts on the one detail row held in Lr_JCDD, then hands the row to an
    * update routine chosen by its team id. Lr_JCDD is changed in place. Its "amt" entry must hold
    * a BigDecimal or the cast fails.
    */
   public HashMap sbtp011_6_update_jcdd(Connection conn, String _fn_flag,String _reftype,Date _refdate,String _refno,int _seqno,
                                        String _custtype,BigDecimal _amt,String _trxbranch,String _trxmktid,String _trxsettleid,String _trxteamid,
                                        Date _duedate,HashMap Lr_JCDD) throws Exception
   {
         String _inflag = null;
         String temp_transtype = null;
         String setto = null;
         BigDecimal jcdd_amt = (BigDecimal)Lr_JCDD.get("amt");

         G_msg = "Amount ["+jcdd_amt+"]";
         dumpLog(G_msg);

         // G_XMODE_FLAG is private and is only ever null, so customer type "3" always takes
         // in-flag "1" without the lookup.
         if ((fsutil.eq(_custtype,G_subbroke_custtype))&&(!fsutil.eq(G_XMODE_FLAG,"1")))
         {
            _inflag = "1";
         }
         else
         {
            _inflag = stlib.getInFlag(conn, "A", (String)Lr_JCDD.get("reftype"), (String)Lr_JCDD.get("subtype"), "9");
         }

         // The amount is applied to this detail only when the in-flag matches the reference type:
         // in-flag "1" with a debit note, or "0" with a credit note. The opposite pairing zeroes
         // the remaining amounts instead. Any other in-flag or reference type leaves the remaining
         // fields and _amt untouched.
         if ((fsutil.eq(_inflag,"1"))&&(fsutil.eq(_reftype,G_debit_reftype)))
            if (fsutil.lt(_amt,jcdd_amt))
            {
               // Partial cover: the whole of _amt becomes the remaining amount and _amt drops to
               // zero. For _amt 100 against a detail of 300, remainamt is 100 and the returned amt
               // is 0.
               Lr_JCDD.put("remainamt",_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
            else
            {
               // Full cover, equal amounts included: the detail amount becomes the remaining
               // amount and the rest carries forward. For _amt 500 against 300, remainamt is 300
               // and the returned amt is 200.
               Lr_JCDD.put("remainamt",jcdd_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
         else if ((fsutil.eq(_inflag,"0"))&&(fsutil.eq(_reftype,G_debit_reftype)))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }
         else if ((fsutil.eq(_inflag,"0"))&&(fsutil.eq(_reftype,G_credit_reftype)))
            if (fsutil.lt(_amt,jcdd_amt))
            {
               Lr_JCDD.put("remainamt",_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));
            }
            else
            {
               Lr_JCDD.put("remainamt",jcdd_amt);
               Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
               _amt = _amt.subtract((BigDecimal)Lr_JCDD.get("remainamt"));

            }

         else if ((fsutil.eq(_inflag,"1"))&&(fsutil.eq(_reftype,G_credit_reftype)))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }

         // This runs after the in-flag branches, so port customers always end with all three
         // remaining amounts at zero. _amt keeps whatever was subtracted above.
         if (fsutil.eq(_custtype,G_port_custtype))
         {
            Lr_JCDD.put("remainamt",G_zero);
            Lr_JCDD.put("dueremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
            Lr_JCDD.put("chqpassremainamt",(BigDecimal)Lr_JCDD.get("remainamt"));
         }

         // Only remainamt is cleared here. dueremainamt and chqpassremainamt keep the values set
         // above, so afterwards they can differ from remainamt.
         if ((fsutil.eq(_fn_flag,"4"))&&(fsutil.eq(_reftype,G_debit_reftype)))
            Lr_JCDD.put("remainamt",G_zero);

         // Each listed team id picks a transaction type for Ex_UpdJCDD3. QQQQQQQQQQ, and any
         // unlisted or null id, go through Ex_UpdJCDD1, the only path that passes _duedate. setto
         // stays null for ids that do not set it.
         String jcdd_trxteamid = (String)Lr_JCDD.get("trxteamid");

         if (fsutil.eq(jcdd_trxteamid,"WWWWWWWWWW"))
         {
            temp_transtype = "2";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"XXXXXXXXXX"))
         {
            setto = "2";
            temp_transtype = "2";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"YYYYYYYYYY"))
         {
            setto = "4";
            temp_transtype = "4";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"ZZZZZZZZZZ"))
         {
            temp_transtype = "4";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"VVVVVVVVVV"))
         {
            setto = "5";
            temp_transtype = "5";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"UUUUUUUUUU"))
         {
            temp_transtype = "5";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"TTTTTTTTTT"))
         {
            setto = "6";
            temp_transtype = "6";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"SSSSSSSSSS"))
         {
            temp_transtype = "6";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"PPPPPPPPPP"))
         {
            temp_transtype = "0";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"RRRRRRRRRR"))
         {
            setto = "0";
            temp_transtype = "0";
            Ex_UpdJCDD3(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,temp_transtype,_trxbranch,_trxmktid,_trxsettleid,_trxteamid);
         }
         else if (fsutil.eq((String)jcdd_trxteamid,"QQQQQQQQQQ"))
         {
            setto = "0";
            Ex_UpdJCDD1(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,_trxbranch,_trxmktid,_trxsettleid,_trxteamid,_duedate);
         }
         else
         {
            Ex_UpdJCDD1(conn,_reftype,_refdate, _refno,_seqno,Lr_JCDD,_trxbranch,_trxmktid,_trxsettleid,_trxteamid,_duedate);
         }

         // The caller gets the amount still left to apply under "amt", plus the setto value, which
         // may be null.
         HashMap _hash = new HashMap();
         _hash.put("amt",_amt);
         _hash.put("setto",setto);
         return _hash;
   }

   /**
    * Nets all detail amounts returned by C_CSelJCDD12 for the customer and market. The
    * sumofnet_jcdd variants below differ only in the query they run.
    */
   public BigDecimal sumofnet_jcdd(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD12(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         // The same content object is reused for every row; each fetch overwrites the previous
         // one.
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         // Rows with in-flag "1" lower the net; every other in-flag, null included, raises it.
         // Amounts of 100 with in-flag "1" and 40 with "0" give -60. No rows give zero.
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd1(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD13(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }

      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd1new(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD13(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         // Unlike sumofnet_jcdd1, rows whose team id is ZZZZZZZZZZ or YYYYYYYYYY are left out of
         // the net.
         if (!butil.isInset(Lr_JCDD.getTrxteamid(),"ZZZZZZZZZZ,YYYYYYYYYY"))
         {
           _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
           if (fsutil.eq(_inflag,"1"))
           {
             _result = _result.subtract(Lr_JCDD.getAmt());
           }
           else
           {
             _result = _result.add(Lr_JCDD.getAmt());
           }
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd2(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD15(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd4(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD19(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd5(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD29(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd6(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD39(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

   public BigDecimal sumofnet_jcdd7(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _pdate) throws Exception
   {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(getGlobal());
      BigDecimal _result = G_zero;
      String _inflag = null;

      ResultSet rs_jcdd = C_CSelJCDD49(conn,_pdate,_custacct,_custcode,_xchgmkt);

      while (rs_jcdd.next())
      {
         Lr_JCDD.fetchResult(rs_jcdd);
         _inflag = stlib.getInFlag(conn,"A",Lr_JCDD.getReftype(),Lr_JCDD.getSubtype(),"9");
         if (fsutil.eq(_inflag,"1"))
         {
            _result = _result.subtract(Lr_JCDD.getAmt());
         }
         else
         {
            _result = _result.add(Lr_JCDD.getAmt());
         }
      }
      rs_jcdd.close();
      return _result;
   }

}
