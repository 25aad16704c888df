/*
 * Reverses and rebuilds one customer's month-end interest postings. When the last date falls in
 * another month or year than the posting date, maincb_calinterest finds the customer's HMCBL
 * account for that month. It then has the helper units post JMI and JPI into JCDD, generate
 * customer conditions and MCQ, and, for CB margin accounts, post the credit balance. When the
 * revision date falls in another month than today, maincb_revinterest deletes that month's JMI and
 * JPI rows, and sbup240_reverse_jcdd_m_x logs and deletes the JCDM, JCDD, JCDX, MCQ, MAR, JRPM,
 * JRPD, JCQ and JRCQ rows tied to it. initial must run before either entry point, because it sets
 * PS, builds the helper units and loads the three TCC2 settings that decide whether JPI rows are
 * marked 'X'.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.LJCDDContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.LJCDXContent;
import com.fs.dev.smart.db.LJCQContent;
import com.fs.dev.smart.db.LJRCQContent;
import com.fs.dev.smart.db.LJRPDContent;
import com.fs.dev.smart.db.LJRPMContent;
import com.fs.dev.smart.db.LMARContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBUP240S1 extends SBAPostUnit
{
  /**
   * Replaced in initial by a library built with the global bean; the instance made here is only a
   * placeholder until then.
   */
  private CustomerLibrary       custlib                    = new CustomerLibrary();
  /**
   * Either the parent process, when that parent is an SBUP260S1, or one built in initial; used to
   * check contract accounts during reversal.
   */
  private SBUP260S1             sbup260                   = null;    
  private SBTP990S1           sbtp990                   = null;    
  private SBTP011S6           sbtp011_6                 = null;    
  private SBTP016S1           sbtp016_1                 = null;    
  /**
   * Generates MCQ rows in maincb_calinterest; its post flag is set to "1" before its own initial
   * runs.
   */
  private SBTP410S1             post_mcq                   = null;
 
  /**
   * Threshold for the three month settings: a setting triggers JPI marking only when it is
   * strictly greater than this value.
   */
  private BigDecimal G_ONE                = BigDecimal.ONE;
  /**
   * Filled by prepareTCC2 from the CASHMONTHINTGENCN setting; it stays null until initial has run.
   */
  private BigDecimal G_CASHMONTHINTGENCN  = null;
  /**
   * Filled by prepareTCC2 from the INETMONTHINTGENCN setting and compared against G_ONE for
   * internet accounts.
   */
  BigDecimal G_INETMONTHINTGENCN = null;
  /**
   * Filled by prepareTCC2 from the CBMONTHINTGENCN setting and compared against G_ONE for cash
   * balance accounts.
   */
  BigDecimal G_CBMONTHINTGENCN = null;
    
  /**
   * Shared message buffer: each step overwrites it just before passing it to dumpLog.
   */
  private String G_msg = null;

  
  public SBUP240S1()
  {
    // Delegates with a null global bean, which leaves the global bean to be supplied later.
    this(null);
  }

  public SBUP240S1(GlobalBean global)
  {
    // The name passed to the superclass identifies this posting unit.
    super("SBUP240S1");
    
    setGlobalBean(global);
  }

  /**
   * Returns the distinct customer, account and exchange market rows of HMCBL posted from
   * _firstdate to _lastdate, both ends included, for one customer; the caller must close the
   * result set.
   */
  private ResultSet C_SelHMCBL1_1(Connection conn,Date _firstdate ,Date _lastdate ,String _custacct ,String _custcode )
    throws Exception                
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("  select unique s_custacct,s_custcode,s_account,s_xchgmkt from hmcbl  ");
    knsql.append("   where s_postdate >= ?firstdate  ");
    knsql.append("     and s_postdate <= ?lastdate ");
    knsql.append("     and s_custacct = ?custacct ");
    knsql.append("     and s_custcode = ?custcode ");
    
    knsql.setParameter("firstdate",_firstdate);
    knsql.setParameter("lastdate",_lastdate);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    
    return knsql.executeQuery(conn);
    
  }

  /**
   * Returns only the JCDD rows of one CD reference and customer whose transaction types are '1'
   * and '7'; these rows carry the JPI references that the reversal marks.
   */
  private ResultSet C_SelJCDD2(Connection conn,String _cdreftype ,Date _cdrefdate ,String _cdrefno ,String _custacct ,String _custcode) 
    throws Exception                                                                                             
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcdd ");
    knsql.append("  where s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    knsql.append("    and s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_transtype1 = '1' ");
    knsql.append("    and s_transtype2 = '7' ");

    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);

    return knsql.executeQuery(conn);
    
  }
  
  /**
   * Selects the customer's JCDM rows dated on _lastdate whose type pair is (6,4) or (1,7); because
   * SQL binds 'and' tighter than 'or', the condition reads as exactly those two pairs.
   */
  private ResultSet C_SelJCDM1(Connection conn,String _custacct ,String _custcode , Date _lastdate ) 
    throws Exception                                                                                             
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * from jcdm ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and (s_transtype1 = '6' and s_transtype2 = '4' or ");
    knsql.append("        s_transtype1  = '1' and s_transtype2 = '7') ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("cdrefdate",_lastdate);
    
    return knsql.executeQuery(conn);
    
  }

  /**
   * Returns the earliest due date among the customer's JCDM rows of the given repost date and
   * number that have location flag '0' and pay type '60'; when no row matches, the aggregate
   * yields one row holding null, so the result is null.
   */
  private Date C_SelJCDM2(Connection conn,String _custacct ,String _custcode ,Date _repostdate ,String _repostno ) 
    throws Exception                                                                                             
  {

    Date _result = null;
    
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select min(s_duedate) minduedate from jcdm  ");
    knsql.append("  where s_custacct   = ?custacct ");
    knsql.append("    and s_custcode   = ?custcode ");
    knsql.append("    and s_repostdate = ?repostdate ");
    knsql.append("    and s_repostno   = ?repostno ");
    knsql.append("    and s_locationflag = '0' ");
    knsql.append("    and s_paytype      = '60'  ");

    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("repostdate",_repostdate);
    knsql.setParameter("repostno",_repostno);
    
    ResultSet rs = knsql.executeQuery(conn);

    // The aggregate query returns a single row, so one next() call is enough.
    if (rs != null && rs.next())
    {
      _result = rs.getDate("minduedate");
    }

    rs.close();
    
    return _result;
    
  }

  /**
   * Looks up JRPM by CD reference alone, with no customer filter.
   */
  private ResultSet C_SelJRPM(Connection conn,String _cdreftype ,Date _cdrefdate ,String _cdrefno ) 
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("  select * from jrpm  ");
    knsql.append("   where s_cdreftype = ?cdreftype  ");
    knsql.append("     and s_cdrefdate = ?cdrefdate ");
    knsql.append("     and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno );
    
    return knsql.executeQuery(conn);
    
  }

  /**
   * Deletes every JMI row of the customer whose reference date equals _lastdate and returns the
   * count; no log copy is written first.
   */
  private int Ex_DelJMI1(Connection conn,String _custacct ,String _custcode ,Date _lastdate )
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" delete jmi ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_refdate   = ?refdate ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("refdate",_lastdate);
    
    return knsql.executeUpdate(conn);
    
  }
  
  /**
   * Deletes every JPI row of the customer whose reference date equals _lastdate and returns the
   * count, writing no log copy.
   */
  private int Ex_DelJPI1(Connection conn,String _custacct ,String _custcode ,Date _lastdate )
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" delete jpi ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_refdate   = ?refdate ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("refdate",_lastdate);
    
    return knsql.executeUpdate(conn);
    
  }
 
  /**
   * Inserts one MBFS row linking the repost reference to a CD reference under the given action;
   * the reversal passes action "D" and sequence number 0.
   */
  private int Ex_InsMBFS1(Connection conn,String _action ,String _rpreftype ,Date _rprefdate ,String _rprefno ,String _cdreftype ,Date _cdrefdate ,String _cdrefno ,int _cdseqno )
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" insert into mbfs ");
    knsql.append("        (s_action,s_reposttype,s_repostdate,s_repostno,s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno) ");
    knsql.append("         values ");
    knsql.append("        (?action,?reposttype,?repostdate,?repostno,?cdreftype,?cdrefdate,?cdrefno,?cdseqno) ");

    knsql.setParameter("action",_action);
    knsql.setParameter("reposttype",_rpreftype);
    knsql.setParameter("repostdate",_rprefdate);
    knsql.setParameter("repostno",_rprefno);
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    knsql.setParameter("cdseqno",_cdseqno);
    
    return knsql.executeUpdate(conn);

  }
  
  /**
   * Writes a log image with action "U" of each JCDD row of this reference, then deletes every
   * JCDD row of that reference. The log insert must come first, or the image would
   * be lost; the return value is the delete count.
   */
  private int Ex_UpdJCDD12(Connection conn,String _custacct ,String _custcode ,String _cdreftype ,Date _cdrefdate ,String _cdrefno )
          throws Exception                                                                                           
  {
    // The select and the later delete use the same five keys, so the log copies match exactly the
    // rows removed.
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcdd ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    LJCDDContent ljcdd_rec = new LJCDDContent();
    ljcdd_rec.init(getGlobal());
    
    ResultSet rs_jcdd = knsql.executeQuery(conn);
    
    // The single log record is reused: fetchResult overwrites it with each row before the log
    // fields are set and the row is inserted.
    while ( rs_jcdd != null && rs_jcdd.next()) 
    {
      ljcdd_rec.fetchResult(rs_jcdd);
      ljcdd_rec.setLoguserid("9999999999");
      ljcdd_rec.setLoguserbranch(getUserbranch());
      ljcdd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljcdd_rec.setLogprogname(getProgname());
      ljcdd_rec.setLogeditdate(PS.KNDATE);       
      ljcdd_rec.setLogaction("U");
      // The log sequence number is fetched from dblib again for each row, so every inserted log
      // row gets its own value.
      ljcdd_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jcdd"));
      ljcdd_rec.setLogoldflag("1");
      ljcdd_rec.insert(conn); 
    
    };
         
    rs_jcdd.close();
    
    // Clearing the builder drops both the text and the parameters, so all five parameters must be
    // bound again for the delete.
    knsql.clear();
    knsql.append(" delete jcdd ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    return knsql.executeUpdate(conn);
             
  }
  
  private int Ex_UpdJCDM12(Connection conn,String _rpreftype ,Date _rprefdate ,String _rprefno ,JCDMContent jcdm_rec )
          throws Exception                                                                                           
  {
    // Unlike the other log-and-delete helpers, this one logs the record the caller already fetched
    // rather than re-reading it from the table.
    LJCDMContent ljcdm_rec = new LJCDMContent();
    ljcdm_rec.init(getGlobal());
    
    ljcdm_rec.retain(jcdm_rec);
    ljcdm_rec.setLoguserid("9999999999");
    ljcdm_rec.setLoguserbranch(getUserbranch());
    ljcdm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
    ljcdm_rec.setLogprogname(getProgname());
    ljcdm_rec.setLogeditdate(PS.KNDATE);  
    ljcdm_rec.setLogaction("U");
    // The repost type, date and number tie the JCDM log image to the reversal reference that
    // removed it.
    ljcdm_rec.setReposttype(_rpreftype);
    ljcdm_rec.setRepostdate(_rprefdate);
    ljcdm_rec.setRepostno(_rprefno);
    ljcdm_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jcdm"));
    ljcdm_rec.setLogoldflag("1");
    ljcdm_rec.insert(conn);
    
    // The delete keys come from the logged record itself, so every JCDM row sharing its customer
    // and CD reference is removed.
    KnSQL knsql = new KnSQL(this);
    knsql.append(" delete jcdm ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct",jcdm_rec.getCustacct());
    knsql.setParameter("custcode",jcdm_rec.getCustcode());
   
    knsql.setParameter("cdreftype",jcdm_rec.getCdreftype());
    knsql.setParameter("cdrefdate",jcdm_rec.getCdrefdate());
    knsql.setParameter("cdrefno",jcdm_rec.getCdrefno());
    
    return knsql.executeUpdate(conn);
             
  }
  
  private int Ex_UpdJCDX1(Connection conn,String _custacct ,String _custcode ,String _cdreftype ,Date _cdrefdate ,String _cdrefno )
          throws Exception                                                                                           
  {         
    // Same log-then-delete pattern as for JCDD, except that only the first row returned gets a log
    // copy, while the delete removes every matching row.
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcdx ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    LJCDXContent ljcdx_rec = new LJCDXContent();
    ljcdx_rec.init(getGlobal());
    
    ResultSet rs_jcdx = knsql.executeQuery(conn);
    
    if ( rs_jcdx != null && rs_jcdx.next()) 
    {
      ljcdx_rec.fetchResult(rs_jcdx);
      ljcdx_rec.setLoguserid("9999999999");
      ljcdx_rec.setLoguserbranch(getUserbranch());
      ljcdx_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljcdx_rec.setLogprogname(getProgname());
      ljcdx_rec.setLogeditdate(PS.KNDATE);       
      ljcdx_rec.setLogaction("U");
      ljcdx_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jcdx"));
      ljcdx_rec.setLogoldflag("1");
      ljcdx_rec.insert(conn);     
    
    };
         
    rs_jcdx.close();
    
    knsql.clear();
    knsql.append(" delete jcdx ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
  
    return knsql.executeUpdate(conn);
             
  }
 
  /**
   * Marks with 'X' only the JPI rows whose pntype is still null, so rows marked earlier are left
   * as they are; the return value counts the rows newly marked.
   */
  private int Ex_UpdJPI2(Connection conn,String _custacct ,String _custcode ,String _reftype ,Date _refdate ,String _refno )
          throws Exception                                                                                           
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" update jpi set s_pntype = 'X' ");
    knsql.append("  where s_custacct = ?custacct ");
    knsql.append("    and s_custcode = ?custcode ");
    knsql.append("    and s_reftype  = ?reftype ");
    knsql.append("    and s_refdate  = ?refdate ");
    knsql.append("    and s_refno    = ?refno ");
    knsql.append("    and s_pntype is null ");
 
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
    knsql.setParameter("reftype",_reftype);
    knsql.setParameter("refdate",_refdate);
    knsql.setParameter("refno",_refno);
    
   return knsql.executeUpdate(conn); 
    
  }
  
  /**
   * Keyed by the RP reference, not by the customer; the first matching JRPD row is logged before
   * all matching rows are deleted.
   */
  private int Ex_UpdJRPD1(Connection conn,String _rpreftype ,Date _rprefdate ,String _rprefno )
          throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jrpd ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");  
    
    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno);  
    
    LJRPDContent ljrpd_rec = new LJRPDContent();
    ljrpd_rec.init(getGlobal());
    
    ResultSet rs_jrpd = knsql.executeQuery(conn);
    
    if ( rs_jrpd != null && rs_jrpd.next()) 
    {
      ljrpd_rec.fetchResult(rs_jrpd);
      ljrpd_rec.setLoguserid("9999999999");
      ljrpd_rec.setLoguserbranch(getUserbranch());
      ljrpd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljrpd_rec.setLogprogname(getProgname());
      ljrpd_rec.setLogeditdate(PS.KNDATE);       
      ljrpd_rec.setLogaction("U");
      ljrpd_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jrpd"));
      ljrpd_rec.setLogoldflag("1");
      ljrpd_rec.insert(conn);     
    
    };
         
    rs_jrpd.close();
    
    knsql.clear();
    knsql.append(" delete jrpd ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");
    
    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno );
  
    return  knsql.executeUpdate(conn);
    
  }

  /**
   * Takes its keys from a JRPM row fetched by the caller, re-reads JRPM by customer and CD
   * reference, logs the first row returned, then deletes all rows with those keys.
   */
  private int Ex_UpdJRPM1(Connection conn,JRPMContent jrpm_rec)
          throws Exception
  {   
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jrpm ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");

    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct",jrpm_rec.getCustacct());
    knsql.setParameter("custcode",jrpm_rec.getCustcode());

    knsql.setParameter("cdreftype",jrpm_rec.getCdreftype());
    knsql.setParameter("cdrefdate",jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno",jrpm_rec.getCdrefno()); 
    
    LJRPMContent ljrpm_rec = new LJRPMContent();
    ljrpm_rec.init(getGlobal());
        
    ResultSet rs_jrpm = knsql.executeQuery(conn);
    
    if ( rs_jrpm != null && rs_jrpm.next()) 
    {
      ljrpm_rec.fetchResult(rs_jrpm);
      ljrpm_rec.setLoguserid("9999999999");
      ljrpm_rec.setLoguserbranch(getUserbranch());
      ljrpm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljrpm_rec.setLogprogname(getProgname());
      ljrpm_rec.setLogeditdate(PS.KNDATE);       
      ljrpm_rec.setLogaction("U");
      ljrpm_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jrpm"));
      ljrpm_rec.setLogoldflag("1");
      ljrpm_rec.insert(conn);    
    };
         
    rs_jrpm.close();
    
    knsql.clear();
    knsql.append(" delete jrpm ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
 
    knsql.setParameter("custacct",jrpm_rec.getCustacct());
    knsql.setParameter("custcode",jrpm_rec.getCustcode());
    
    knsql.setParameter("cdreftype",jrpm_rec.getCdreftype());
    knsql.setParameter("cdrefdate",jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno",jrpm_rec.getCdrefno());
    
    return  knsql.executeUpdate(conn);
    
  }
 
  /**
   * Logs the first MAR row of this customer and CD reference with action "U", then deletes every
   * MAR row with those keys.
   */
  private int Ex_UpdMAR1(Connection conn,String _custacct ,String _custcode ,String _cdreftype ,Date _cdrefdate ,String _cdrefno )
          throws Exception                                                                                           
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from mar ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    LMARContent lmar_rec = new LMARContent();
    lmar_rec.init(getGlobal());
    
    ResultSet rs_mar = knsql.executeQuery(conn);
    
    if ( rs_mar != null && rs_mar.next()) 
    {
      lmar_rec.fetchResult(rs_mar);
      lmar_rec.setLoguserid("9999999999");
      lmar_rec.setLoguserbranch(getUserbranch());
      lmar_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      lmar_rec.setLogprogname(getProgname());
      lmar_rec.setLogeditdate(PS.KNDATE);       
      lmar_rec.setLogaction("U");
      lmar_rec.setLogseqno(dblib.getMaxLogseqno(conn,"mar"));
      lmar_rec.setLogoldflag("1");
      lmar_rec.insert(conn);     
    
    };
         
    rs_mar.close();
    
    knsql.clear();
    knsql.append(" delete mar ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    return knsql.executeUpdate(conn);
             
  }

  /**
   * Logs the first MCQ row of this customer and CD reference, then deletes every matching MCQ row;
   * returns the delete count.
   */
  private int Ex_UpdMCQ1(Connection conn,String _custacct ,String _custcode ,String _cdreftype ,Date _cdrefdate ,String _cdrefno )
          throws Exception                                                                                           
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from mcq ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);
    
    LMCQContent lmcq_rec = new LMCQContent();
    lmcq_rec.init(getGlobal());
    
    ResultSet rs_mcq = knsql.executeQuery(conn);
    
    if ( rs_mcq != null && rs_mcq.next()) 
    {
      lmcq_rec.fetchResult(rs_mcq);
      lmcq_rec.setLoguserid("9999999999");
      lmcq_rec.setLoguserbranch(getUserbranch());
      lmcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      lmcq_rec.setLogprogname(getProgname());
      lmcq_rec.setLogeditdate(PS.KNDATE);       
      lmcq_rec.setLogaction("U");
      lmcq_rec.setLogseqno(dblib.getMaxLogseqno(conn,"mcq"));
      lmcq_rec.setLogoldflag("1");
      lmcq_rec.insert(conn);     
    
    };
         
    rs_mcq.close();
    
    knsql.clear();
    knsql.append(" delete mcq ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    
    knsql.setParameter("custacct",_custacct);
    knsql.setParameter("custcode",_custcode);
   
    knsql.setParameter("cdreftype",_cdreftype);
    knsql.setParameter("cdrefdate",_cdrefdate);
    knsql.setParameter("cdrefno",_cdrefno);

    return knsql.executeUpdate(conn);
           
  }
  
  /**
   * Loads the three INTEREST month settings in force at PS.KNDATE; a setting that is missing
   * defaults to "1", which does not exceed G_ONE, so for that account type no JPI rows are marked
   * 'X'. For example, a setting of "2" parses to 2, which is greater than 1, so marking is turned
   * on.
   */
  private void prepareTCC2(Connection conn)
    throws Exception
  {
    String G_CASHMONTHINTGENCN2 = dblib.getTCC2String(conn,"INTEREST","CASHMONTHINTGENCN",PS.KNDATE);
    
    if(G_CASHMONTHINTGENCN2 == null)
    {
      G_CASHMONTHINTGENCN2 = "1";
    }
    
    G_CASHMONTHINTGENCN = butil.parseBigDecimal(G_CASHMONTHINTGENCN2);
    
    String G_INETMONTHINTGENCN2 = dblib.getTCC2String(conn,"INTEREST","INETMONTHINTGENCN",PS.KNDATE);
    if(G_INETMONTHINTGENCN2 == null)
    {
      G_INETMONTHINTGENCN2 = "1";
    }
    G_INETMONTHINTGENCN = butil.parseBigDecimal(G_INETMONTHINTGENCN2);
    
    String G_CBMONTHINTGENCN2 = dblib.getTCC2String(conn,"INTEREST","CBMONTHINTGENCN",PS.KNDATE);
    if(G_CBMONTHINTGENCN2 == null)
    {
      G_CBMONTHINTGENCN2 = "1";
    }
    G_CBMONTHINTGENCN = butil.parseBigDecimal(G_CBMONTHINTGENCN2);
    
    // Logs the setting strings as read, or as defaulted to "1", for the three account types.
    G_msg = new StringBuilder().append("CASHMONTHINTGENCN=").append(G_CASHMONTHINTGENCN2.trim()).append(", ").append("INETMONTHINTGENCN=")
                               .append(G_INETMONTHINTGENCN2.trim()).append(", ").append("CBMONTHINTGENCN=").append(G_CBMONTHINTGENCN2).toString();
    dumpLog(G_msg);
  }
  
  /**
   * Logs the first JCQ row of the RP reference with action "U", then deletes every JCQ row of that
   * reference.
   */
  public int Ex_UpdJCQ1(Connection conn,String _rpreftype ,Date _rprefdate ,String _rprefno )
    throws Exception                                                                                           
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcq ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");
    
    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno);
    
    LJCQContent ljcq_rec = new LJCQContent();
    ljcq_rec.init(getGlobal());
  
    
    ResultSet rs_jcq = knsql.executeQuery(conn);
    
    if ( rs_jcq != null && rs_jcq.next()) 
    {
      ljcq_rec.fetchResult(rs_jcq);
      ljcq_rec.setLoguserid("9999999999");
      ljcq_rec.setLoguserbranch(getUserbranch());
      ljcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljcq_rec.setLogprogname(getProgname());
      ljcq_rec.setLogeditdate(PS.KNDATE);       
      ljcq_rec.setLogaction("U");
      ljcq_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jcq"));
      ljcq_rec.setLogoldflag("1");
      ljcq_rec.insert(conn);     
      
    } ;
    rs_jcq.close();
 
    knsql.clear();
    knsql.append(" delete jcq ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");
  
    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno);

    return knsql.executeUpdate(conn);
    
  }
  
  /**
   * Logs the first JRCQ row of the RP reference, then deletes all JRCQ rows of that reference.
   */
  public int Ex_UpdJRCQ1(Connection conn,String _rpreftype ,Date _rprefdate ,String _rprefno )
    throws Exception                                                                                           
  {      
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jrcq ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");
    
    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno);

    LJRCQContent ljrcq_rec = new LJRCQContent();
    ljrcq_rec.init(getGlobal());
 
    ResultSet rs_jrcq = knsql.executeQuery(conn);
    
    if ( rs_jrcq != null && rs_jrcq.next()) 
    {

      ljrcq_rec.fetchResult(rs_jrcq);
      ljrcq_rec.setLoguserid("9999999999");
      ljrcq_rec.setLoguserbranch(getUserbranch());
      ljrcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljrcq_rec.setLogprogname(getProgname());
      ljrcq_rec.setLogeditdate(PS.KNDATE);       
      ljrcq_rec.setLogaction("U");
      ljrcq_rec.setLogseqno(dblib.getMaxLogseqno(conn,"jrcq"));
      ljrcq_rec.setLogoldflag("1");
      ljrcq_rec.insert(conn);
        
    }
 
    rs_jrcq.close();
    
    knsql.clear();
    knsql.append(" delete jrcq ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");

    knsql.setParameter("rpreftype",_rpreftype);
    knsql.setParameter("rprefdate",_rprefdate);
    knsql.setParameter("rprefno",_rprefno);
    // Writes the delete statement text to the log before it runs.
    dumpLog(knsql.getSQL());
    
    return knsql.executeUpdate(conn);
    
  }
  
  @Override
  public String fetchVersion()
  {
  // Appends this class and its revision string to the version text of the superclass.
  return super.fetchVersion()
  + SBUP240S1.class + "=$Revision: FS-20131218-103040 $\n";
  };

  public void initial(Connection conn,PostSystemValue _ps)
    throws Exception
  {
    // PS must be set first, because every helper unit below receives it in its own initial call.
    PS = _ps;

    // Initial Customer Library
    custlib = new CustomerLibrary(getGlobal());
        
    // SBUP260S1 builds an SBUP240S1 in its own initial: the one it builds hands its work back to
    // it, so that neither builds the other without end.
    if (getParentProcess() instanceof SBUP260S1) {
      sbup260 = (SBUP260S1) getParentProcess();
    } else {
      sbup260 = new SBUP260S1(getGlobal());
      sbup260.obtain(this);
      sbup260.setProgname(getProgname());
      sbup260.setUserid(getUserid());
      sbup260.setUserbranch(getUserbranch());
      sbup260.initial(conn,PS);
    }
    
    // Each helper unit follows the same order: obtain this unit, copy program name, user id and
    // user branch, and only then call initial with the same connection and PS.
    sbtp990 = new SBTP990S1(getGlobal());
    sbtp990.obtain(this);
    sbtp990.setProgname(getProgname());
    sbtp990.setUserid(getUserid());
    sbtp990.setUserbranch(getUserbranch());
    sbtp990.initial(conn,PS);
  
    sbtp011_6 = new SBTP011S6(getGlobal());
    sbtp011_6.obtain(this);
    sbtp011_6.setProgname(getProgname());
    sbtp011_6.setUserid(getUserid());
    sbtp011_6.setUserbranch(getUserbranch());
    sbtp011_6.initial(conn,PS);
    
    sbtp016_1 = new SBTP016S1(getGlobal());
    sbtp016_1.obtain(this);
    sbtp016_1.setProgname(getProgname());
    sbtp016_1.setUserid(getUserid());
    sbtp016_1.setUserbranch(getUserbranch());
    sbtp016_1.initial(conn,PS);   
    
    post_mcq = new SBTP410S1(getGlobal());
    post_mcq.obtain(this);
    post_mcq.setProgname(getProgname());
    // The post flag is set before initial so that the MCQ unit starts up with it in place.
    post_mcq.setPostflag("1");
    post_mcq.setUserid(getUserid());
    post_mcq.setUserbranch(getUserbranch());
    post_mcq.initial(conn,PS);
    
    // Runs last; it depends on PS.KNDATE being set, and it fills the thresholds that
    // sbup240_reverse_jcdd_m_x reads.
    prepareTCC2(conn);
    
  }
  
  /**
   * Builds month-end interest for one customer when the month of _lastdate differs from the month
   * of _pdate, or the year does.
   */
  public void maincb_calinterest(Connection conn , Connection refconn ,String _custacct ,String _custcode ,
                                 Date _lastdate ,String _rpreftype ,Date _rprefdate ,String _rprefno ,Date _pdate )
    throws Exception
  {   
    // The ISO format puts the year and month in the first eight characters.
    String tmp = bformat.formatDate(_lastdate,"yyyy-MM-dd");
    
    // Keeps the "yyyy-MM-" prefix and appends "01": for a last date in March, the result is the
    // first of March of the same year.
    Date firstdate = butil.parseSQLDate(tmp.substring(0,8) + "01");
    
    int lmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_lastdate,"yyyyMMdd"));
    int pmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate,"yyyyMMdd"));
    
    // The year test covers the case where both dates have the same month number but fall in
    // different years.
    if (lmonth != pmonth || !bformat.formatDate(_lastdate,"yyyy").equals(bformat.formatDate(_pdate,"yyyy"))) 
    {

      String curr_custacct = null;
      String curr_custcode = null;
      String curr_account  = null;

      // The loop keeps the values of the last row read; if the customer has no HMCBL rows in the
      // month, all three stay null and are passed on as null.
      ResultSet rs_hmcbl = C_SelHMCBL1_1(conn,firstdate,_lastdate,_custacct,_custcode);

      // keep the account of the last HMCBL row of the month
      while (rs_hmcbl.next()) 
      {
        curr_custacct = rs_hmcbl.getString("s_custacct");
        curr_custcode = rs_hmcbl.getString("s_custcode");
        curr_account = rs_hmcbl.getString("s_account");
       
      }

      rs_hmcbl.close();
      
      // JMI is posted into JCDD before JPI, using the account found above.
      sbtp990.post_jmi2jcdd(conn,refconn,_lastdate,curr_custacct,curr_custcode,curr_account);
      sbtp990.post_jpi2jcdd(conn,refconn,_lastdate,curr_custacct,curr_custcode,curr_account);

      // The customer type, taken from the customer name record, selects how maingencustcndn
      // generates conditions.
      String _custtype = custlib.getCustomerNameInfo(conn,_custcode).getCusttype();
      
      sbtp011_6.maingencustcndn(conn,refconn,_lastdate,_custtype,_custacct,_custcode,"2",null,null,null);
       
      // MCQ is generated for the last date only after the conditions above have been generated.
      post_mcq.genarateMCQ(conn,_lastdate,"3"); 
      
      /*
      ** Normal Balance Only
      */
      int keepkn_repost = PS.KN_REPOST;
      // The credit balance post runs with the repost flag at 0, so only the normal balance is
      // posted; the saved value is written back afterwards.
      PS.KN_REPOST = 0;

      // The credit balance is posted only for account types listed in PS.CBMARGIN_ACCTYPE.
      if (butil.isInset(_custacct,PS.CBMARGIN_ACCTYPE)) 
      {                     
        sbtp016_1.mainpost_CreditBalance(conn,refconn,_lastdate,"1");
      }

      PS.KN_REPOST = keepkn_repost;
    
   } 
   else 
   {
     // When both dates fall in the same month of the same year, nothing is posted and only a
     // message is logged.
     G_msg = "I think this case don't need me. Program's AI.";
     dumpLog(G_msg);      
   }
   
  }
  
  public void maincb_revinterest(Connection conn , Connection refconn , String _custacct ,
                                 String _custcode ,String _account ,String _xchgmkt ,Date _today ,Date _revdate,
                                 String _rpreftype ,Date _rprefdate ,String _rprefno )
    throws Exception
  {

    Date _lastdate = null;
    Date _tdate    = null;

    G_msg = "### Main Recalculate Monthly Interest of CB Part ###";
    dumpLog(G_msg);

    // Both values are month numbers from 1 to 12, taken from the revision date and from today.
    int rmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_revdate,"yyyyMMdd"));
    int pmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_today,"yyyyMMdd"));

    if (rmonth == pmonth) 
    {     
      G_msg = "I think this case don't need me.";
      dumpLog(G_msg);
      
    } 
    else 
    {  

      // If CashBalance
      if (butil.isInset(_custacct,PS.CBMARGIN_ACCTYPE) || 
         (butil.isInset(_custacct,PS.CASH_ACCTYPE)
       && sbup260.check_contractacct(conn,refconn,_custacct,_custcode))) 
      {

        // The reversal works on the last date of the month that contains the revision date.
        _lastdate = fsutil.getLastDateOfMonth(_revdate); 

        // Finds the earliest due date of the current repost reference held in PS.
        _tdate = C_SelJCDM2(conn,_custacct,_custcode,PS.REPOST_DATE, PS.REPOST_NO);
       
        int lmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_lastdate,"yyyyMMdd"));  
        int tmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_tdate,"yyyyMMdd")); 
        
        // Rows are reversed only when that due date falls in the same month as the month-end last
        // date.
        if (lmonth == tmonth) 
        {
          // The JMI and JPI rows for the last date are deleted first, then the JCDM-linked chain
          // is undone.
          sbup240_reverse_jmi(conn,refconn,_custacct,_custcode,_lastdate);
          sbup240_reverse_jpi(conn,refconn,_custacct,_custcode,_lastdate);
          
          sbup240_reverse_jcdd_m_x(conn,refconn,_custacct,
                                   _custcode,_lastdate,
                                   _rpreftype,_rprefdate,_rprefno);
        }
      }
    }
  }
  
  public void sbup240_reverse_jcdd_m_x(Connection conn , Connection refconn , String _custacct ,String _custcode ,
                                       Date _lastdate ,String _rpreftype ,Date _rprefdate ,String _rprefno )
    throws Exception
  {
    
    boolean iscash = false;
    boolean isinternet = false;
    boolean iscashbalance = false;
    boolean isupdate = false;
    
    // The checks run in turn: internet is tested only when the account is not cash, and cash
    // balance only when it is neither, so at most one flag ends up true.
    iscash = sbtp990.is_cash(conn,_custacct);
    if (!iscash) 
    {
      isinternet = sbtp990.is_internet(conn,_custacct);
      if (!isinternet) 
      {
        iscashbalance = sbtp990.is_cashbalance(conn,_custacct);
      }
    }
    
    // Marking is turned on only for the one detected account type, and only when that type's month
    // setting is greater than 1.
    if (   (   iscash    && fsutil.gt(G_CASHMONTHINTGENCN,G_ONE)) 
        || (isinternet && fsutil.gt(G_INETMONTHINTGENCN,  G_ONE)) 
        || (iscashbalance  && fsutil.gt(G_CBMONTHINTGENCN,G_ONE))) 
    {
      isupdate = true;
    }
    
    // Both records are reused for every row; fetchResult overwrites them on each pass.
    JCDMContent jcdm_rec = new JCDMContent(); 
    jcdm_rec.init(getGlobal());
    
    JCDDContent jcdd_rec = new JCDDContent();
    jcdd_rec.init(getGlobal());
    
    // Each JCDM row dated on the last date with type pair (6,4) or (1,7) is undone in full.
    ResultSet rs_jcdm = C_SelJCDM1(conn,_custacct,_custcode,_lastdate);   
    
    while (rs_jcdm.next()) 
    {
      jcdm_rec.fetchResult(rs_jcdm);

      if (isupdate) 
      {  
        // The JPI marking must run before Ex_UpdJCDD12, because that call deletes the JCDD rows
        // from which the JPI references are read.
        ResultSet rs_jcdd =C_SelJCDD2(conn,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno(),_custacct,_custcode);
         
        while (rs_jcdd.next())
        {
          
          jcdd_rec.fetchResult(rs_jcdd);
          
          G_msg = new StringBuilder().append("Update JPI pntype='X' for ").append(jcdm_rec.getCdreftype()).append(jcdm_rec.getCdrefdate())
                                     .append(jcdm_rec.getCdrefno()).toString();
          dumpLog(G_msg);
          // Each JCDD row identifies one JPI reference whose pntype is set to 'X'.
          Ex_UpdJPI2(conn,_custacct,_custcode,jcdd_rec.getReftype(),jcdd_rec.getRefdate(),jcdd_rec.getRefno()); 
        }
        
        rs_jcdd.close();
      }
      
      /*
      ** Update/Delete Table : JCDD,JCDX,JCDM
      */
      Ex_UpdJCDD12(conn,_custacct,_custcode,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno());
      // JCDX is logged and deleted after JCDD, using the same CD reference.
      Ex_UpdJCDX1(conn,_custacct,_custcode,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno());      
      
      // Records the deletion of this CD reference in MBFS against the repost reference before JCDM
      // itself is removed.
      Ex_InsMBFS1(conn,"D",_rpreftype,_rprefdate,_rprefno,jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(),
                  jcdm_rec.getCdrefno(),0);  
      
      // jcdm_rec still holds the row from the outer loop, so its log image is written with the
      // repost reference before its JCDM rows are deleted.
      Ex_UpdJCDM12(conn,_rpreftype,_rprefdate,_rprefno,jcdm_rec);
      
      // MCQ and then MAR rows of the same CD reference are logged and deleted.
      Ex_UpdMCQ1(conn,_custacct,_custcode,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno());
      
      Ex_UpdMAR1(conn,_custacct,_custcode,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno());
      
      /*
      ** Undo JRPM,JRPD,JRCQ,JCQ
      */
      JRPMContent jrpm_rec = new JRPMContent();
      jrpm_rec.init(getGlobal());
            
      // Each JRPM row of this CD reference leads to its own RP reference, whose JRPD, JCQ and JRCQ
      // rows are logged and deleted right after that JRPM row.
      ResultSet rs_jrpm = C_SelJRPM(conn,jcdm_rec.getCdreftype(),jcdm_rec.getCdrefdate(),jcdm_rec.getCdrefno());
      
      while (rs_jrpm.next()) 
      {
        jrpm_rec.fetchResult(rs_jrpm);
        
        // Re-reads and deletes the JRPM rows by customer and CD reference before the RP-keyed
        // tables are handled.
        Ex_UpdJRPM1(conn,jrpm_rec);
        Ex_UpdJRPD1(conn,jrpm_rec.getRpreftype(),jrpm_rec.getRprefdate(),jrpm_rec.getRprefno());
        Ex_UpdJCQ1(conn,jrpm_rec.getRpreftype(),jrpm_rec.getRprefdate(),jrpm_rec.getRprefno());
        Ex_UpdJRCQ1(conn,jrpm_rec.getRpreftype(),jrpm_rec.getRprefdate(),jrpm_rec.getRprefno());
        
      }
      rs_jrpm.close();
      
    }    
    rs_jcdm.close();
    
  }
  
  /**
   * Removes the customer's JMI rows for the month-end date by delegating to Ex_DelJMI1, with no
   * log copy.
   */
  public void sbup240_reverse_jmi(Connection conn , Connection refconn , String _custacct , 
                                  String _custcode ,Date _lastdate )
    throws Exception
  {      
    Ex_DelJMI1(conn,_custacct,_custcode,_lastdate);
  }

  /**
   * Removes the customer's JPI rows for the month-end date by delegating to Ex_DelJPI1, without
   * logging them.
   */
  public void sbup240_reverse_jpi(Connection conn , Connection refconn , String _custacct ,
                                  String _custcode ,Date _lastdate )
    throws Exception
  {              
    Ex_DelJPI1(conn,_custacct,_custcode,_lastdate);
    
  }

}
