package com.fs.sba.postlib;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit that, for one account and code on a processing date, rewrites Transtype2 and Trxteamid
 * of JCDD rows by the netting mode set in PS.NetYesterDay.
 */
public class SBTP011S6 extends SBAPostUnit
{
  /**
   * G_msg is one field reused as the text for each dumpLog call; nothing else reads it.
   */
  private String       G_msg  = "";
  /**
   * G_zero is compared with sumofnet15 through fsutil.eq in mode "5".
   */
  private BigDecimal   G_zero = BigDecimal.ZERO;

  /**
   * Applies the netting rules to the JCDD rows of one account and code. conn serves every query
   * and update; refconn is only passed on to beforedaynoDN. Each row is updated as soon as it is
   * fetched, and no commit is issued here.
   */
  public void check_netyesterday(Connection conn, Connection refconn, java.sql.Date _pdate, String _custacct, String _custcode) throws Exception
  {
    // Lr_JCDD is reused as the buffer for every fetched row; each update reads its keys back from
    // it.
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());

    // Keep_JCDD holds the account, code and market the current sums were computed for. It is
    // shared by every loop in this call, so a later query can reuse sums from an earlier one.
    JCDDContent Keep_JCDD = new JCDDContent();
    Keep_JCDD.init(getGlobal());
    
    // The sums stay null until a branch computes them, and the log lines print "null" for any that
    // were not.
    BigDecimal sumofnet1014		= null;
    BigDecimal sumofnet1012		= null;
    BigDecimal sumofnet10		= null;
    BigDecimal sumofnet101214	= null;
    BigDecimal sumofnet15		= null;
    BigDecimal sumofnet101415	= null;
    BigDecimal sumofnet10141516	= null;
    boolean do_at_before = false;
    
    G_msg = "#Net Account [" + _custacct + "-" + _custcode + "]";
    dumpLog(G_msg);
    
    // The net sums are recomputed only when the account, the code or (when netting per market) the market changes
    ResultSet rs_jcdd = null;
    // PS.NetYesterDay picks one of the modes "1" to "8". Any other value leaves the rows untouched
    // and only logs the heading.
    if (fsutil.eq(PS.NetYesterDay, "1"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        // Keep_JCDD starts with null fields, so the first row always takes this branch and
        // sumofnet1014 is never tested before it is set.
        if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
            Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
            (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
            (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
        {
          // When NetBSDCwithSET is not "0" the market is left out of the key. The sum is then
          // computed with the market of the first row of each account and code, and reused for
          // that account's rows in other markets.
          sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);

          Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
          Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
          Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
        }
        
        G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
        dumpLog(G_msg);

        G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1014 + "]";
        dumpLog(G_msg);

        // In mode "1" a row whose sum is not is_DN is left as it was.
        if (is_DN(sumofnet1014))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay,"2"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
            Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
            (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
            (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
        {
          // Same flow as mode "1", but the cached sum comes from sumofnet_jcdd1 with the row's
          // market.
          sumofnet10 = sumofnet_jcdd1(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);

          Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
          Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
          Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
        }

        G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
        dumpLog(G_msg);

        G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet10 + "]";
        dumpLog(G_msg);

        if (is_DN(sumofnet10))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "3"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);

    	// Mode "3" decides row by row from BU_Yesterday_is_CN alone. No net sum is computed, and
    	// rows failing the test are left as they are.
    	if(BU_Yesterday_is_CN(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno())) 
    	{
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
    	}
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "4"))
    {
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
 	  
      // refconn is used only here and in the other beforedaynoDN calls. Here it is passed -1 with
      // the processing date, for the whole account.
      if(beforedaynoDN(conn, refconn, _custacct, _custcode,_pdate, -1)) 
      {
    	G_msg = "** Yesterday is CN **";
        dumpLog(G_msg);
        // The account-wide sum uses market "1" rather than each row's market, and it decides which
        // of the per-row queries run at all.
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if(is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                    (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);

              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }

            G_msg = "** Today have 14 **";
            dumpLog(G_msg);

            do_at_before = true;

            if (is_DN(sumofnet1012)) 
            {
              // The team id depends on the fetched Transtype2, so it has to be read before the
              // type is reset to "0" below.
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }

              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if (is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2"))
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          // Each result set is closed before rs_jcdd is reassigned, so on normal completion at
          // most one is open at a time.
          rs_jcdd.close();
          // do_at_before turns true on the first fetched row whatever the sums are. C_CSelJCDD18
          // therefore runs exactly when C_CSelJCDD17 returned at least one row.
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              // Keep_JCDD still holds the key of the last C_CSelJCDD17 row, so a first row with
              // the same key reuses that sumofnet1012 without recomputing. Both loops fill it from
              // sumofnet_jcdd2, so the reused value matches.
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
                dumpLog(G_msg);

                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              // Every row of C_CSelJCDD18 is written back with type "0"; is_DN only picks the team
              // id.
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
        else  
        {
          // When today's account sum is not is_DN, every row of C_CSelJCDD16 gets type "0" and
          // ZZZZZZZZZZ with no further test.
          rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            Lr_JCDD.setTranstype2("0");
            Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
            Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
          }
          rs_jcdd.close();
        }
      }
      else 
      {
        G_msg = "** Yesterday is DN **";
        dumpLog(G_msg);
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              // In this branch a second sum, sumofnet101214, is cached under the same key. It is
              // only read for rows whose fetched type is "4".
              sumofnet101214 = sumofnet_jcdd4(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              G_msg = "Sumofnet101214 [" + sumofnet101214 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
            dumpLog(G_msg);
            G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1012 + "]";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              G_msg = "It is DN.";
              dumpLog(G_msg);
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                if(is_DN(sumofnet101214)) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              G_msg = "Transtype2 [" + Lr_JCDD.getTranstype2() + "] Trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              // The log line above shows the fetched type. The reset comes after it so that the
              // logged value is the one that chose the team id.
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else  if (!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                // Only sumofnet1012 is refreshed here, since sumofnet101214 is not read in this
                // loop.
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else  {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
    else if (fsutil.eq(PS.NetYesterDay, "5"))
    {
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
      {
        // Unlike modes "4" and "8", mode "5" makes no account-level beforedaynoDN check. The
        // account-wide sum alone gates all three queries.
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10))
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD27(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              // Three sums are cached per key: sumofnet15 is compared with zero, and the other two
              // choose between team ids.
              sumofnet15 = sumofnet_jcdd7(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet10141516 = sumofnet_jcdd6(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet101415 = sumofnet_jcdd5(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet101415 [" + sumofnet101415 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "** Today have 16 **";
            dumpLog(G_msg);
            do_at_before = true;
            // The branches are tried in order. A row whose sumofnet101415 is not is_DN is written
            // only if its type is "4" or "5" with a non-zero sumofnet15, or "4" with a zero
            // sumofnet15; any other such row is left untouched.
            if (is_DN(sumofnet101415)) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
                {
                  Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                }
                else 
                {
                  if(fsutil.eq(Lr_JCDD.getTranstype2(),"6")) 
                  {
                    // Because of the short-circuit, beforedaynoDN with -3 is queried only when
                    // sumofnet10141516 is not is_DN.
                    if(is_DN(sumofnet10141516) || beforedaynoDN(conn,refconn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -3 )) 
                    {
                      Lr_JCDD.setTrxteamid("SSSSSSSSSS");
                    }
                    else  
                    {
                      Lr_JCDD.setTrxteamid("TTTTTTTTTT");
                    }
                  }
                }
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#1 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if (!is_DN(sumofnet101415) && !fsutil.eq(sumofnet15,G_zero) && butil.isInset(Lr_JCDD.getTranstype2(), "4,5")) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                dumpLog("XXX");
              }
              else if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
              {
                // Here beforedaynoDN is passed -2, unlike the -1 used for type "4" rows.
                if(beforedaynoDN(conn,refconn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -2 )) 
                {
                  Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                  dumpLog("XXX");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("VVVVVVVVVV");
                  dumpLog("ZZZ");
                }
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#2 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet101415) && fsutil.eq(sumofnet15,G_zero) && fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
            {
              if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else 
              {
                Lr_JCDD.setTrxteamid("YYYYYYYYYY");
              }
              Lr_JCDD.setTranstype2("0");
              G_msg = "#3 trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          // do_at_before is set on every row of the C_CSelJCDD27 loop, so this query runs only
          // when that query returned no rows. For the same reason Keep_JCDD is still empty here,
          // and the first row always recomputes.
          if (!do_at_before)
          {
            rs_jcdd = C_CSelJCDD37(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1014 [" + sumofnet1014 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              G_msg = "** Today have 15 **";
              dumpLog(G_msg);
              do_at_before = true;
              if (is_DN(sumofnet1014)) 
              {
                if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else if(fsutil.eq(Lr_JCDD.getTranstype2(),"5")) 
                {
                  // beforedaynoDN with -2 is queried only when sumofnet101415 is not is_DN.
                  if(is_DN(sumofnet101415) || beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -2 )) 
                  {
                    Lr_JCDD.setTrxteamid("UUUUUUUUUU");
                  }
                  else  
                  {
                    Lr_JCDD.setTrxteamid("VVVVVVVVVV");
                  }
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1014) && fsutil.eq(Lr_JCDD.getTranstype2(),"4"))
              {
                // For type "4" rows whose sum is not is_DN, beforedaynoDN with -1 chooses between
                // ZZZZZZZZZZ and YYYYYYYYYY.
                if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
          // Runs only when neither C_CSelJCDD27 nor C_CSelJCDD37 returned a row, because each of
          // those loops sets do_at_before on its first row.
          if (!do_at_before)
          {
            rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1014 [" + sumofnet1014 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              G_msg = "** Today have 14 **";
              dumpLog(G_msg);
              do_at_before = true;
              if (is_DN(sumofnet1014)) 
              {
                if(beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
                Lr_JCDD.setTranstype2("0");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
    else if (fsutil.eq(PS.NetYesterDay, "6"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        // Mode "6" keeps no key cache, so sumofnet_jcdd is called again for every row, even within
        // one account.
        sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
        if (is_DN(sumofnet1014))
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else if (beforedaynoDN(conn,refconn, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), _pdate, -1 )) 
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else
        {
          // This is the only outcome in mode "6" that leaves Transtype2 at "4" instead of "0".
          Lr_JCDD.setTranstype2("4");
          Lr_JCDD.setTrxteamid("PPPPPPPPPP");
          // Ex_UpdJCDD5 is given the edit date, account and code rather than this row's reference
          // keys. The row-level update runs after it, so whatever it wrote, this row ends with
          // type "4" and YYYYYYYYYY.
          Ex_UpdJCDD5(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getEditdate(),Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode());
          Lr_JCDD.setTrxteamid("YYYYYYYYYY");		  
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "7"))
    {
      rs_jcdd = C_CSelJCDD14(conn, _pdate, _custacct, _custcode);
      while (rs_jcdd.next())
      {
        Lr_JCDD.fetchResult(rs_jcdd);
        // The cheaper row test comes first. Only rows failing it compute sumofnet_jcdd1new, and
        // only those with an is_DN result go on to compute sumofnet_jcdd. Rows whose sumofnet10 is
        // not is_DN are left untouched.
        if(BU_Yesterday_is_CN(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno())) 
        {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
          Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
        }
        else 
        {
          sumofnet10 = sumofnet_jcdd1new(conn,Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getXchgmkt(), _pdate);
          if(is_DN(sumofnet10)) 
          {
            sumofnet1014 = sumofnet_jcdd(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
            if (is_DN(sumofnet1014))
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("YYYYYYYYYY");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
        }
      }
      rs_jcdd.close();
    }
    else if (fsutil.eq(PS.NetYesterDay, "8"))
    {
      // Mode "8" follows mode "4", except that when beforedaynoDN is true it also rewrites type
      // "4" rows whose sumofnet1012 is not is_DN.
      G_msg = "Net Account [" + _custacct + "-" + _custcode + "]";
      dumpLog(G_msg);
      do_at_before = false;
      if(beforedaynoDN(conn, refconn, _custacct, _custcode,_pdate, -1)) 
      {
    	G_msg = "** Yesterday is CN **";
  	    dumpLog(G_msg);
  	    sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
  	    if(is_DN(sumofnet10)) 
  	    {
  	      G_msg = "** Today have DN **";
  	      dumpLog(G_msg);
  	      rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
  	      while (rs_jcdd.next())
  	      {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                    (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "** Today have 14 **";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else if(!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
            {
              // Transtype2 is not reset here, so the row is written back with the type it was
              // fetched with ("4") and only the team id changes.
              Lr_JCDD.setTrxteamid("QQQQQQQQQQ");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
  	      }
  	      rs_jcdd.close();
  	      if (do_at_before)
  	      {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
                dumpLog(G_msg);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1012)) 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
  	      }
  	    }
  	    else  
  	    {
          rs_jcdd = C_CSelJCDD16(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            Lr_JCDD.setTranstype2("0");
            Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
            Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
          }
          rs_jcdd.close();
  	    }
      }
      else 
      {
        G_msg = "** Yesterday is DN **";
        dumpLog(G_msg);
        sumofnet10 = sumofnet_jcdd1(conn,_custacct,_custcode,"1",_pdate);
        if (is_DN(sumofnet10)) 
        {
          G_msg = "** Today have DN **";
          dumpLog(G_msg);
          rs_jcdd = C_CSelJCDD17(conn, _pdate, _custacct, _custcode);
          while (rs_jcdd.next())
          {
            Lr_JCDD.fetchResult(rs_jcdd);
            if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
            {
              sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              sumofnet101214 = sumofnet_jcdd4(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
              G_msg = "Sumofnet1012 [" + sumofnet1012 + "]";
              dumpLog(G_msg);
              G_msg = "Sumofnet101214 [" + sumofnet101214 + "]";
              dumpLog(G_msg);
              Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
              Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
              Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
            }
            G_msg = "Transtype1 [" + Lr_JCDD.getTranstype1() + "] Transtype2 [" + Lr_JCDD.getTranstype2() + "]";
            dumpLog(G_msg);
            G_msg = "Customer [" + Lr_JCDD.getAccount() + "] Sumofnet [" + sumofnet1012 + "]";
            dumpLog(G_msg);
            do_at_before = true;
            if (is_DN(sumofnet1012)) 
            {
              G_msg = "It is DN.";
              dumpLog(G_msg);
              if (fsutil.eq(Lr_JCDD.getTranstype2(),"4")) 
              {
                if(is_DN(sumofnet101214)) 
                {
                  Lr_JCDD.setTrxteamid("ZZZZZZZZZZ");
                }
                else  
                {
                  Lr_JCDD.setTrxteamid("YYYYYYYYYY");
                }
              }
              else  
              {
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
              }
              G_msg = "Transtype2 [" + Lr_JCDD.getTranstype2() + "] Trxteamid [" + Lr_JCDD.getTrxteamid() + "]";
              dumpLog(G_msg);
              Lr_JCDD.setTranstype2("0");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
            else  if (!is_DN(sumofnet1012) && fsutil.eq(Lr_JCDD.getTranstype2(),"2")) 
            {
              Lr_JCDD.setTranstype2("0");
              Lr_JCDD.setTrxteamid("XXXXXXXXXX");
              Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
            }
          }
          rs_jcdd.close();
          if (do_at_before)
          {
            rs_jcdd = C_CSelJCDD18(conn, _pdate, _custacct, _custcode);
            while (rs_jcdd.next())
            {
              Lr_JCDD.fetchResult(rs_jcdd);
              if (Keep_JCDD.getCustacct()==null || !fsutil.eq(Keep_JCDD.getCustacct(),Lr_JCDD.getCustacct()) ||
                  Keep_JCDD.getCustcode()==null || !fsutil.eq(Keep_JCDD.getCustcode(),Lr_JCDD.getCustcode()) ||
                  (fsutil.eq(PS.NetBSDCwithSET, "0")   &&
                      (Keep_JCDD.getXchgmkt()==null || !fsutil.eq(Keep_JCDD.getXchgmkt(),Lr_JCDD.getXchgmkt()))))
              {
                sumofnet1012 = sumofnet_jcdd2(conn,Lr_JCDD.getCustacct(),Lr_JCDD.getCustcode(),Lr_JCDD.getXchgmkt(),_pdate);
                Keep_JCDD.setCustacct(Lr_JCDD.getCustacct());
                Keep_JCDD.setCustcode(Lr_JCDD.getCustcode());
                Keep_JCDD.setXchgmkt(Lr_JCDD.getXchgmkt());
              }
              if (is_DN(sumofnet1012))
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("WWWWWWWWWW");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
              else if (!is_DN(sumofnet1012)) 
              {
                Lr_JCDD.setTranstype2("0");
                Lr_JCDD.setTrxteamid("XXXXXXXXXX");
                Ex_UpdJCDD2(conn, Lr_JCDD.getTranstype2(),Lr_JCDD.getTrxteamid(),Lr_JCDD.getReftype(),Lr_JCDD.getRefdate(),Lr_JCDD.getRefno(),Lr_JCDD.getSeqno());
              }
            }
            rs_jcdd.close();
          }
        }
      }
    }
  }
}
