/*
 * Writes two fixed-width export files for every account open on the post date. The first file gets
 * one line of cash due amounts per account. The second gets lines of buy and sell share volumes
 * for each share the account traded. post runs sbtp191s_prepareTCC2, then create_temp, then
 * updateOut, and that order matters: the first sets g_keepthdval, which c_SelTMG and updateOut
 * read, and the second builds the temp tables and sets _bef3day, which the lookup helpers query.
 * When g_keepthdval is "0", money amounts are written divided by ONE_THOUSAND. conString1 and
 * conString2 turn each field map into a line in the shared buffers, which updateOut then writes.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * SBTC191 cash due and stock due export.<br>
 * <br>
 * -Create temp table : temp_main,temp_jcdm,temp_jcdm_sbl,temp_htr,temp_tmg<br>
 * -Sql table : TACC,JCDM,MCSM,HTR,TMG,MCCBL,TSBLA<br>
 * ==> outfile1 (ocus_cash_due.dat)<br>
 * ==> outfile2 (ocus_stock_due.dat)<br>
 */
public class SBTC191 extends SBAExport {

  /**
   * BIG_10 and BIG_9 are the values written when a cash due amount is capped. Under g_keepthdval
   * "0", the unscaled difference is tested against BIG_13 and BIG_12. Under "1", BIG_10 and BIG_9
   * serve as both the bound and the cap.
   */
  public static final BigDecimal BIG_10 = new BigDecimal(9999999999.99);
  public static final BigDecimal BIG_13 = new BigDecimal(9999999999999.99);
  public static final BigDecimal BIG_9 = new BigDecimal(-999999999.99);
  public static final BigDecimal BIG_12 = new BigDecimal(-999999999999.99);
  
  /**
   * Replaced in post by an instance built from getGlobal(); updateOut uses it to turn custacct and
   * custcode into the accid field.
   */
  private AccountLibrary  alib = new AccountLibrary();
  
  /**
   * Holds "0" or "1" once sbtp191s_prepareTCC2 has run, and is null before that, so that method
   * must run before c_SelTMG or updateOut compare it with equals.
   */
  private String g_keepthdval;
  /**
   * Reused line buffers: conString1 fills buffer1 and conString2 fills buffer2, each cleared
   * first, and updateOut writes their contents right after each call.
   */
  private StringBuffer buffer1;
  private StringBuffer buffer2;
  
  /**
   * Lower date bound that create_temp sets from the post date with offset -3 via dblib.getDimTime.
   * It limits which jcdm and htr rows are copied into the temp tables, and which shares
   * c_SelHTR_share lists.
   */
  private Date _bef3day;

  /**
   * Registers the program name, the config sections and the two export file names; the second name
   * is stored as the property "file2" through setExportfile2.
   */
  public SBTC191() {
    super("SBTC191");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
	setProgram("SBTC191");
	setExportfile("ocus_cash_due.dat");
	setExportfile2("ocus_stock_due.dat");
  }

  /**
   * With no arguments, only prints usage. The process exits with status 0 after a run and 1 on any
   * exception, and prints the SQL error code when the exception is an SQLException.
   */
  public static void main(String[] args) {
    try {
      if (args.length > 0) {
        SBTC191 poster = new SBTC191();
        poster.setConnectionPool(false);
        poster.mainpost(args);
      } else {
        SBTC191.usage();
      }
    } catch (SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println("ERROR CODE : "+ex.getErrorCode());
      System.exit(1);
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    System.exit(0);
  }
  
  public static void usage() {
    usage(SBTC191.class);
    usageInfo();
  }
  
  /**
   * Reads KEEPTHDVAL from the REFERENCE section as of PS.KNDATE; any value not in the set 0,1 is
   * replaced by "0".
   */
  public void sbtp191s_prepareTCC2(Connection conn) throws Exception {
    g_keepthdval         = dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
    if (!butil.isInset(g_keepthdval,"0,1",",")) g_keepthdval = "0";
  }

  /**
   * Reads the property that the constructor set through setExportfile2.
   */
  public String getExportfile2() {
    return getProperty("file2");
  }

  public void setExportfile2(String file2) {
    setProperty("file2", file2);
  }

  public String fetchVersion() {
    return super.fetchVersion() + SBTC191.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation() {
    return "Export of SBTC191";
  }

  protected int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
    log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    // post returns 1 whatever updateOut exported; exceptions are logged and rethrown.
    int rowinsert = 0;
    // The library is rebuilt from getGlobal() before any lookup. A missing post date falls back to
    // PS.KNDATE, since the temp tables and all due dates derive from it.
    alib = new AccountLibrary(getGlobal());
    if (getPostdate() == null) setPostdate(PS.KNDATE);

    try {
      // create_temp must run before updateOut, because the temp tables and _bef3day that it sets
      // are what updateOut queries.
      sbtp191s_prepareTCC2( conn);
      create_temp(conn,refconn);
      updateOut(conn,refconn);         // update output files
    } catch (Exception ex) {
      Trace.error(this,ex);
      throw ex;
    }
    
    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    rowinsert++;
    return rowinsert;
  }
  
  /**
   * Builds five per-run temp tables on conn. Errors are logged and rethrown, so updateOut does
   * not run against missing tables.
   */
  private void create_temp(Connection conn,Connection conn2) {
    // Temp table names come from getTableName on conn, and each helper below calls getTableName
    // again with the same base names to reach these tables.
    try {
      String G_dbprefix = getDBPrefix();
      String temp_main = this.getTableName(conn,"temp_main");
      String temp_jcdm = this.getTableName(conn,"temp_jcdm");
      String temp_jcdm_sbl = this.getTableName(conn,"temp_jcdm_sbl");
      String temp_htr = this.getTableName(conn,"temp_htr");
      String temp_tmg = this.getTableName(conn,"temp_tmg");
      
      _bef3day = dblib.getDimTime(conn2,getPostdate(),-3);
      
      dumpLog("RCC1");

      String msg = "";
      // Informix takes "into temp name with no log" after the where clause, while other databases
      // take "into name" right after the select list, so each statement appends one form or the
      // other.
      boolean informix = KN0001.isINFORMIX(conn);
      KnSQL sql = new KnSQL(this);

      //========================
      // prepare data temp_main
      //========================
      msg = "Start Create Temp JCDM ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      // temp_main keeps jcdm rows with transtype1 of 1, 6 or L, transtype2 up to '6' as a string
      // comparison, a reference date on or after _bef3day, and a positive remaining amount.
      sql.append(" select * ");
      if (!informix) sql.append("into "+temp_main);
      sql.append("   from jcdm ");
      sql.append("  where (s_transtype1 in ('1','6','L') and s_transtype2 <= '6') ");
      sql.append("    and s_cdrefdate >= ?date ");
      sql.append("    and s_remainamt > 0 ");
      if (informix) sql.append(" into temp "+temp_main+" with no log");
      sql.setParameter("date",_bef3day);
      sql.executeUpdate(conn);
      
      msg = "Finish Create Temp MAIN ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      //========================
      // prepare temp_jcdm && temp_jcdm_sbl
      //========================
      // temp_jcdm : paytype <> '64' 
      sql.clear();
      sql.clearParameters();
      
      sql.append(" select * ");
      // temp_main is split by s_paytype, so a row lands in at most one table. Rows other than '64'
      // go to temp_jcdm, which find_remainamt reads, and rows equal to '64' go to temp_jcdm_sbl,
      // which find_remainamt_sbl reads.
      if (!informix) sql.append("into "+temp_jcdm);
      sql.append("   from "+temp_main+" ");
      sql.append("  where s_paytype <> '64' ");
      if (informix) sql.append(" into temp "+temp_jcdm+" with no log");
      sql.executeUpdate(conn);
      
      msg = "Finish Create Temp JCDM ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      // temp_jcdm_sbl
      msg = "Start Create Temp JCDM SBL ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      sql.clear();
      
      sql.append(" select * ");
      if (!informix) sql.append("into "+temp_jcdm_sbl);
      sql.append("   from "+temp_main+" ");
      sql.append("  where s_paytype = '64' ");
      if (informix) sql.append(" into temp "+temp_jcdm_sbl+" with no log");
      sql.executeUpdate(conn);
      
      msg = "Finish Create Temp JCDM SBL ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      //========================
      // prepare temp_htr
      //========================
      sql.clear();
      
      // Besides all htr columns, temp_htr gets an s_duedate computed by fn_kd_bankdate from
      // s_refdate and s_dueday; find_sumunit matches this column against the T1 to T3 dates.
      sql.append(" select *,"+G_dbprefix+"fn_kd_bankdate(s_refdate,s_dueday) s_duedate ");
      if (!informix) sql.append("into "+temp_htr);
      sql.append("   from htr ");
      sql.append("  where s_refdate >= ?date ");
      if (informix) sql.append(" into temp "+temp_htr+" with no log");
      sql.setParameter("date",_bef3day);
      sql.executeUpdate(conn);
      
      msg = "Finish Create Temp HTR ["+fsutil.getCurrentTimestamp()+"]";
      Trace.debug(msg);
      
      //========================
      // prepare temp_tmg
      //========================
      sql.clear();
      // Parameters are cleared because this statement binds the post date rather than _bef3day.
      sql.clearParameters();
      
      // temp_tmg holds tmg rows for exchange market '1' whose s_postdate equals fn_kd_bankdate of
      // the post date and 1; c_SelTMG reads one account's overdue and trade amounts from it.
      sql.append(" select * ");
      if (!informix) sql.append("into "+temp_tmg);
      sql.append("   from tmg ");
      sql.append("  where s_postdate = "+G_dbprefix+"fn_kd_bankdate(?date,1) ");
      sql.append("    and s_xchgmkt = '1' ");
      if (informix) sql.append(" into temp "+temp_tmg+" with no log");
      sql.setParameter("date",getPostdate());
      sql.executeUpdate(conn);
      dumpLog("RCC2");
    } catch (Exception ex) {
      Trace.error(this,ex);
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Returns an open ResultSet that the caller must close. With g_keepthdval "0", both columns are
   * divided by 1000 in the SQL itself.
   */
  public ResultSet c_SelTMG(Connection conn,String account) throws Exception {
    String temp_tmg = this.getTableName(conn,"temp_tmg");
    
    KnSQL sql = new KnSQL(this);
    
    if (g_keepthdval.equals("0")) {
      sql.append(" select s_ar_overdue/1000 s_ar_overdue, s_ap_trade/1000 s_ap_trade ");
    } else {
      sql.append(" select s_ar_overdue, s_ap_trade ");
    }
    sql.append("   from "+temp_tmg+" ");
    sql.append("  where s_account = ?account ");
    sql.setParameter("account",account);
    return sql.executeQuery(conn);
  }
  
  /**
   * For each open account, writes one cash line to the first file and, for each share the account
   * traded in the window, stock lines to the second; returns the number of cash lines.
   */
  protected int updateOut(Connection conn, Connection conn2) throws Exception {
    String shareFlag = dblib.getTCC2String(conn,"SELLDUEONT","TRADE",getPostdate());
    String overDueVal = dblib.getTCC2String(conn,"BTC191OVERDUEVAL","TRADE",getPostdate());
    int row1 = 0;
    int row2 = 0;
  
    KnSQL sql = new KnSQL(this);
    
    Writer writer1 = null;
    Writer writer2 = null;
    ResultSet d = null;
    try {
      writer1 = createWriter(getExportpath() + getExportfile());
      writer2 = createWriter(getExportpath() + getExportfile2());
        buffer1 = new StringBuffer();
        buffer2 = new StringBuffer();
        
        // due_t1 to due_t3 are the dates dblib.getDimTime gives for the post date with offsets 1,
        // 2 and 3; every T1 to T3 field is matched on one of them.
        Date due_t1 = dblib.getDimTime(conn2,getPostdate(),1);
        Date due_t2 = dblib.getDimTime(conn2,getPostdate(),2);
        Date due_t3 = dblib.getDimTime(conn2,getPostdate(),3);
        
        // A null or "4" SELLDUEONT acts as "0". The flag later zeroes buy volumes: "1" zeroes T1
        // to T3, "2" zeroes T1 and T2, "3" zeroes only T1, and any other value zeroes none.
        if (shareFlag == null || shareFlag.equals("4")) shareFlag = "0";
        // A value outside 0 and 1 becomes "0", so the overdue adjustment below runs only when the
        // setting is "1".
        if (!butil.isInset(overDueVal,"0,1")) overDueVal = "0";
        
        //========================
        // MAIN          
        //========================
        
        sql.append(" select s_custcode, s_account,s_custacct ");
        sql.append("   from tacc ");
        sql.append("  where (s_closedate is null or s_closedate > ?date ) ");
        sql.append("    and s_opendate <= ?date ");
        sql.append("  order by s_custcode ");
        sql.setParameter("date",getPostdate());
        
        // Accounts come from tacc on conn2: open on the post date, meaning no close date or one
        // after it, and opened on or before it. They are ordered by custcode, while every
        // per-account lookup runs on conn.
        d = sql.executeQuery(conn2);
        while (d.next()) { 
          
          HashMap out_rec = new HashMap();
          // A new field map per account; conString1 expects every key it reads to be present.
          BigDecimal remainamt_DN,remainamt_CN,amt_T,amt_AP,sbl_cash,sumunit;
          
          String account = d.getString("s_account");
          String custcode = d.getString("s_custcode");
          String custacct = d.getString("s_custacct");
          
          // accid is the account getVTAccountInfo returns for custacct and custcode, and it starts
          // both the cash line and each stock line.
          out_rec.put("accid",alib.getVTAccountInfo(conn,custacct,custcode).getAccount());        
          ResultSet selTMG = c_SelTMG(conn,account);
          BigDecimal ar_overdue, ap_trade;

          // Only the first temp_tmg row for the account is used; when there is no row, or a column
          // is null, the amount is zero.
          if (selTMG.next()) {
            ar_overdue = selTMG.getBigDecimal("s_ar_overdue");
            ap_trade = selTMG.getBigDecimal("s_ap_trade");
            
            if (ar_overdue == null) ar_overdue = BigDecimal.ZERO;
            if (ap_trade == null) ap_trade = BigDecimal.ZERO;
          } else {
            ar_overdue = BigDecimal.ZERO;
            ap_trade = BigDecimal.ZERO;
          }
          selTMG.close();
          
          // overdue is set here from the tmg amount and may be replaced below when overDueVal is
          // "1".
          BigDecimal _tempshow = this.mod_2dec(ar_overdue);
          out_rec.put("overdue",bformat.formatDecimal(_tempshow,2));
          //overdue
          
          remainamt_DN = this.find_remainamt(conn,"DN",account,due_t1);
          // The DN and CN sums come from non-'64' rows whose due date is due_t1, and each is zero
          // when nothing matches.
          remainamt_CN = this.find_remainamt(conn,"CN",account,due_t1);
          
          // Net due is debit minus credit. Under "0", the unscaled difference is capped against
          // BIG_13 and BIG_12 and otherwise divided by ONE_THOUSAND. Under "1", it is capped at
          // BIG_10 and BIG_9 directly, so 12000000000.00 is written as BIG_10 and -5.00 stays
          // -5.00.
          if (g_keepthdval.equals("0")) {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_13)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_12)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND);
            }
          } else {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_10)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_9)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN);
            }
          }
          out_rec.put("amt_T1",bformat.formatDecimal(amt_T,2));
          
          // When overDueVal is "1" and the T1 debit is positive, that debit is taken off the tmg
          // overdue, scaled by ONE_THOUSAND under "0". Under "1", an overdue of 500.00 and a debit
          // of 120.00 give 380.00 after mod_2dec.
          if (overDueVal.equals("1") && fsutil.gt(remainamt_DN,BigDecimal.ZERO)) {
            if (g_keepthdval.equals("0")) {
              remainamt_DN = remainamt_DN.divide(ONE_THOUSAND);
            }
            ar_overdue = ar_overdue.subtract(remainamt_DN);
            _tempshow = this.mod_2dec(ar_overdue);
            out_rec.put("overdue",bformat.formatDecimal(_tempshow,2));
            Trace.debug("Today DN["+remainamt_DN+"] New Overdue["+out_rec.get("overdue")+"]");
          }
          
          // The same sum and capping repeat for T2 here and for T3 below, each on fresh DN and CN
          // sums.
          remainamt_DN = this.find_remainamt(conn,"DN",account,due_t2);
          remainamt_CN = this.find_remainamt(conn,"CN",account,due_t2);
          
          if (g_keepthdval.equals("0")) {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_13)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_12)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND);
            }
          } else {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_10)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_9)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN);
            }
          }
          out_rec.put("amt_T2",bformat.formatDecimal(amt_T,2));
          
          remainamt_DN = this.find_remainamt(conn,"DN",account,due_t3);
          remainamt_CN = this.find_remainamt(conn,"CN",account,due_t3);
          
          if (g_keepthdval.equals("0")) {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_13)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_12)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND);
            }
          } else {
            if (fsutil.ge(remainamt_DN.subtract(remainamt_CN),BIG_10)) {
              amt_T = BIG_10;
            } else if (fsutil.le(remainamt_DN.subtract(remainamt_CN),BIG_9)) {
              amt_T = BIG_9;
            } else {
              amt_T = remainamt_DN.subtract(remainamt_CN);
            }
          }
          out_rec.put("amt_T3",bformat.formatDecimal(amt_T,2));
          // The tmg trade amount already came back scaled from c_SelTMG, so it is only truncated
          // to two decimals here.
          amt_AP = mod_2dec(ap_trade);
          out_rec.put("amt_AP",bformat.formatDecimal(amt_AP,2));
          // The mccbl cash balance for the account is scaled by ONE_THOUSAND under "0" and
          // truncated to two decimals.
          sbl_cash = this.find_sblcash(conn,account);
          
          if (g_keepthdval.equals("0")) {
            sbl_cash = mod_2dec(sbl_cash.divide(ONE_THOUSAND));
          } else {
            sbl_cash = mod_2dec(sbl_cash);
          }
          out_rec.put("sbl_cash",bformat.formatDecimal(sbl_cash,2));
          
          // SBL due amounts come from the '64' paytype rows; unlike the cash due fields, they are
          // truncated by mod_2dec and have no caps.
          remainamt_DN = this.find_remainamt_sbl(conn,"DN",account,due_t1);
          remainamt_CN = this.find_remainamt_sbl(conn,"CN",account,due_t1);
          
          if (g_keepthdval.equals("0")) {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND));
          } else {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN));
          }
          out_rec.put("sbl_T1",bformat.formatDecimal(amt_T,2));
          
          remainamt_DN = this.find_remainamt_sbl(conn,"DN",account,due_t2);
          remainamt_CN = this.find_remainamt_sbl(conn,"CN",account,due_t2);
          
          if (g_keepthdval.equals("0")) {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND));
          } else {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN));
          }
          out_rec.put("sbl_T2",bformat.formatDecimal(amt_T,2));
          
          remainamt_DN = this.find_remainamt_sbl(conn,"DN",account,due_t3);
          remainamt_CN = this.find_remainamt_sbl(conn,"CN",account,due_t3);
          
          if (g_keepthdval.equals("0")) {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN).divide(ONE_THOUSAND));
          } else {
            amt_T = mod_2dec(remainamt_DN.subtract(remainamt_CN));
          }
          out_rec.put("sbl_T3",bformat.formatDecimal(amt_T,2));
          // row1 counts cash lines, one per account read from tacc.
          row1++;
          
          // The cash line is written before the stock loop, so an account with no traded shares
          // still gets its line in the first file.
          conString1(out_rec);
          writer1.write(buffer1.toString());
          //========================
          // HTR,MCSM,TMG,TSBLA
          //========================
          
          ResultSet selHTR_share = c_SelHTR_share(conn,custacct,custcode);
          // One distinct share code per iteration, taken from htr rows whose reference date lies
          // between _bef3day and the post date.
          while (selHTR_share.next()) {
            out_rec = new HashMap();
            String sharecode = selHTR_share.getString("s_sharecode");
            out_rec.put("accid",alib.getVTAccountInfo(conn,custacct,custcode).getAccount());
            out_rec.put("stock",sharecode);
            out_rec.put("fullsymbol",sharecode);
            
            BigDecimal _positiveunit = null;
            BigDecimal _fifoamt = null;
            ResultSet selMCSM = c_SelMCSM(conn,custacct,custcode,sharecode);
            BigDecimal tmp_cost;
            if (selMCSM.next()) {
              _positiveunit = selMCSM.getBigDecimal("s_positiveunit");
              _fifoamt = selMCSM.getBigDecimal("s_fifoamt");
            }
            selMCSM.close();
            
            // Cost per share is the FIFO amount over positive units from the mcsm purpose '42'
            // row. No row, null or zero units, or a zero FIFO amount give a start price of zero.
            if (_positiveunit == null || fsutil.eq(_positiveunit,BigDecimal.ZERO) || fsutil.eq(_fifoamt,BigDecimal.ZERO)) {
              tmp_cost = BigDecimal.ZERO;
            } else {
              tmp_cost = fsutil.divide(_fifoamt,_positiveunit);
            }
            
            // The per-share cost is written divided by ONE_THOUSAND whatever g_keepthdval is, in
            // the 0000000000.00 pattern.
            out_rec.put("start_price",bformat.formatDecimal(tmp_cost.divide(ONE_THOUSAND),"0000000000.00"));
            
            // Buy volumes for T1 are zeroed when shareFlag is 1, 2 or 3; sell volumes below are
            // always looked up.
            if (shareFlag.equals("3") || shareFlag.equals("2") || shareFlag.equals("1")) {
              sumunit = BigDecimal.ZERO;
            } else {
              sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t1);
            }
            out_rec.put("wtd_vol_T1",bformat.formatDecimal(sumunit,"         0"));
            
            // wts fields use the "SE" sums negated, so a stored sum of -300 is written as 300.
            sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t1);
            out_rec.put("wts_vol_T1",bformat.formatDecimal(sumunit.negate(),"         0"));
            
            if (shareFlag.equals("2") || shareFlag.equals("1")) {
              sumunit = BigDecimal.ZERO;
            } else {
              sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t2);
            }
            out_rec.put("wtd_vol_T2",bformat.formatDecimal(sumunit,"         0"));
            
            sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t2);
            out_rec.put("wts_vol_T2",bformat.formatDecimal(sumunit.negate(),"         0"));
            
            if (shareFlag.equals("1")) {
              sumunit = BigDecimal.ZERO;
            } else {
              sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t3);
            }
            out_rec.put("wtd_vol_T3",bformat.formatDecimal(sumunit,"         0"));
            
            sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t3);
            out_rec.put("wts_vol_T3",bformat.formatDecimal(sumunit.negate(),"         0"));
            
            // Every share gets an "N" line; the block below adds an "S" line for the same share
            // when custcode has a tsbla row.
            out_rec.put("sblflag","N");
            row2++;
            
            conString2(out_rec);
            writer2.write(buffer2.toString());

            // The "S" line runs the same lookups with the same arguments as the "N" line, so its
            // fields match apart from sblflag. c_ACTSBLA is queried once per share, not once per
            // account.
            if (c_ACTSBLA(conn,custcode)) {
              
              out_rec = new HashMap();
              sharecode = selHTR_share.getString("s_sharecode");
              out_rec.put("accid",alib.getVTAccountInfo(conn,custacct,custcode).getAccount());
              out_rec.put("stock",sharecode);
              out_rec.put("fullsymbol",sharecode);
              
              _positiveunit = null;
              _fifoamt = null;
              
              selMCSM = c_SelMCSM(conn,custacct,custcode,sharecode);
              if (selMCSM.next()) {
                _positiveunit = selMCSM.getBigDecimal("s_positiveunit");
                _fifoamt = selMCSM.getBigDecimal("s_fifoamt");
              }
              selMCSM.close();
              
              if (_positiveunit == null || fsutil.eq(_positiveunit,BigDecimal.ZERO) || fsutil.eq(_fifoamt,BigDecimal.ZERO)) {
                tmp_cost = BigDecimal.ZERO;
              } else {
                tmp_cost = fsutil.divide(_fifoamt,_positiveunit);
              }
              
              out_rec.put("start_price",bformat.formatDecimal(tmp_cost.divide(ONE_THOUSAND),"0000000000.00"));
              
              if (shareFlag.equals("3") || shareFlag.equals("2") || shareFlag.equals("1")) {
                sumunit = BigDecimal.ZERO;
              } else {
                sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t1);
              }
              out_rec.put("wtd_vol_T1",bformat.formatDecimal(sumunit,"         0"));
              
              sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t1);
              out_rec.put("wts_vol_T1",bformat.formatDecimal(sumunit.negate(),"         0"));
              
              if (shareFlag.equals("2") || shareFlag.equals("1")) {
                sumunit = BigDecimal.ZERO;
              } else {
                sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t2);
              }
              out_rec.put("wtd_vol_T2",bformat.formatDecimal(sumunit,"         0"));
              
              sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t2);
              out_rec.put("wts_vol_T2",bformat.formatDecimal(sumunit.negate(),"         0"));
              
              if (shareFlag.equals("1")) {
                sumunit = BigDecimal.ZERO;
              } else {
                sumunit = this.find_sumunit(conn,"BU",account,sharecode,due_t3);
              }
              out_rec.put("wtd_vol_T3",bformat.formatDecimal(sumunit,"         0"));
              
              sumunit = this.find_sumunit(conn,"SE",account,sharecode,due_t3);
              out_rec.put("wts_vol_T3",bformat.formatDecimal(sumunit.negate(),"         0"));
              
              out_rec.put("sblflag","S");
              row2++;
              
              conString2(out_rec);

              writer2.write(buffer2.toString());
            }
          }
          selHTR_share.close();
        }
        // Writers are closed here, before the row message is built; the finally block also closes
        // them, ignoring errors, and closes the account ResultSet.
        writer1.close();
        writer2.close();
        // Counts go only to the debug trace; a file path is added only for a file that received at
        // least one row.
        String msg = "Export " + getExportfile() +" "+row1+ " rows OK." + "\n"
                   + "Export " + getExportfile2()+" "+row2+ " rows OK." + "\n";
        if (row1 > 0) {
          msg += "Please look in "+getExportpath() + getExportfile() + "\n";
        }
        if (row2 > 0) {
          msg += "Please look in "+getExportpath() + getExportfile2();
        }
        Trace.debug(msg);
    } catch (Exception ex) {
      Trace.error(this,ex);
      throw ex;
    } finally {
      if (writer1 != null) {
        try { writer1.close(); } catch (Exception ig) {}
      }
      if (writer2 != null) {
        try { writer2.close(); } catch (Exception ig) {}
      }
      if (d != null) {
        try { d.close(); } catch (Exception ig) {}
      }
    }
    // Only the cash line count is returned; row2 feeds the message alone.
    return row1;
  }
  
  /**
   * Truncates toward zero to two decimals, with no rounding: 7.899 becomes 789.9, then 789, then
   * 7.89, and -1.239 becomes -1.23. Digits past the fourth decimal (an amount in thousands can
   * have more) drop toward zero too.
   */
  private BigDecimal mod_2dec(BigDecimal a_dec20) {
    BigDecimal my_dec20 = a_dec20.setScale(4, RoundingMode.DOWN);
    
    my_dec20 = new BigDecimal(my_dec20.multiply(ONE_HUNDRED).longValue()).divide(ONE_HUNDRED).setScale(4);
    
    // setScale(2) has no rounding mode here, so it relies on the previous step leaving the third
    // and fourth decimals at zero; otherwise it would throw ArithmeticException.
    return my_dec20.setScale(2);
  }
  
  /**
   * Sums remaining amounts in temp_jcdm for one account, reference type ("DN" or "CN") and due
   * date, giving zero when no rows match. If the lookup throws before the sum is read, the error
   * is only logged and null is returned.
   */
  private BigDecimal find_remainamt(Connection conn,String type,String account,Date due_t) {
    BigDecimal reminamt = null;
    KnSQL sql = new KnSQL(this);
    try {
        String temp_jcdm = this.getTableName(conn,"temp_jcdm");
        sql.append(" select sum(s_remainamt) sum_remainamt ");
        sql.append("   from "+temp_jcdm+" ");
        sql.append("  where s_cdreftype = ?type ");
        sql.append("    and s_account   = ?account ");
        sql.append("    and s_duedate   = ?date ");
        sql.setParameter("type",type);
        sql.setParameter("account",account);
        sql.setParameter("date",due_t);
        
        ResultSet rs = sql.executeQuery(conn);
        if (rs.next()) {
          reminamt = rs.getBigDecimal("sum_remainamt");
        }
        if (reminamt == null) reminamt = BigDecimal.ZERO;
        rs.close();
    } catch (Exception ex) {
        Trace.error(this,ex);
    }
    return reminamt;
  }
  
  /**
   * Returns the first mccbl row's cash balance for the account, or zero when there is no row or
   * the value is null. If the lookup throws before the read, it logs the error and returns null.
   */
  private BigDecimal find_sblcash(Connection conn,String account) {
    BigDecimal cashbalance = null;
    KnSQL sql = new KnSQL(this);
    try {
      sql.append(" select s_cashbalance ");
      sql.append("   from mccbl ");
      sql.append("  where s_account = ?account ");
      sql.setParameter("account",account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        cashbalance = rs.getBigDecimal("s_cashbalance");
      }
      if (cashbalance == null) cashbalance = BigDecimal.ZERO;
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    }
    return cashbalance;
  }
  
  /**
   * Same sum as find_remainamt but over temp_jcdm_sbl, the paytype '64' rows, with the same zero
   * and null results.
   */
  private BigDecimal find_remainamt_sbl(Connection conn,String type,String account,Date due_t) {
    BigDecimal reminamt = null;
    KnSQL sql = new KnSQL(this);
    try {
        String temp_jcdm_sbl = this.getTableName(conn,"temp_jcdm_sbl");
        sql.append(" select sum(s_remainamt) sum_remainamt ");
        sql.append("   from "+temp_jcdm_sbl+" ");
        sql.append("  where s_cdreftype = ?type ");
        sql.append("    and s_account   = ?account ");
        sql.append("    and s_duedate   = ?date ");
        sql.setParameter("type",type);
        sql.setParameter("account",account);
        sql.setParameter("date",due_t);
        
        ResultSet rs = sql.executeQuery(conn);
        if (rs.next()) {
          reminamt = rs.getBigDecimal("sum_remainamt");
        }
        if (reminamt == null) reminamt = BigDecimal.ZERO;
        rs.close();
    } catch (Exception ex) {
        Trace.error(this,ex);
    }
    return reminamt;
  }
  
  /**
   * Returns an open, sorted ResultSet of distinct share codes from the customer's htr rows between
   * _bef3day and the post date; the caller closes it. It needs create_temp to have built temp_htr
   * and set _bef3day.
   */
  public ResultSet c_SelHTR_share(Connection conn,String custacct,String custcode) throws Exception {
    KnSQL sql = new KnSQL(this);
    String temp_htr = this.getTableName(conn,"temp_htr");
    sql.append(" select distinct s_sharecode ");
    sql.append("   from  "+temp_htr+" ");
    sql.append("  where  s_custacct = ?custacct ");
    sql.append("    and  s_custcode = ?custcode ");
    sql.append("    and  s_refdate >= ?date1 ");
    sql.append("    and  s_refdate <= ?date2 ");
    sql.append("  order  by s_sharecode");
    sql.setParameter("custacct",custacct);
    sql.setParameter("custcode",custcode);
    sql.setParameter("date1",_bef3day);
    sql.setParameter("date2",getPostdate());
    return sql.executeQuery(conn);
  }
  
  /**
   * Reads the mcsm row with purpose '42' for a customer and share; the caller reads at most the
   * first row and closes the set.
   */
  private ResultSet c_SelMCSM(Connection conn,String custacct,String custcode,String sharecode) throws Exception {
    KnSQL sql = new KnSQL(this);
    sql.append(" select  s_positiveunit,s_fifoamt ");
    sql.append("   from  mcsm ");
    sql.append("  where  s_custacct = ?custacct ");
    sql.append("    and  s_custcode = ?custcode ");
    sql.append(" and  s_sharecode = ?sharecode ");
    sql.append("    and  s_purpose = '42' ");
    sql.setParameter("custacct",custacct);
    sql.setParameter("custcode",custcode);
    sql.setParameter("sharecode",sharecode);
    return sql.executeQuery(conn);
  }
  
  /**
   * Sums s_unit in temp_htr for an account, share, reference type ("BU" or "SE") and computed due
   * date, giving zero when nothing matches. If the lookup throws before the read, it returns null.
   */
  private BigDecimal find_sumunit(Connection conn,String type,String account,String sharecode,Date due_t) {
    BigDecimal sumunit = null;
    
    KnSQL sql = new KnSQL(this);
    try {
        String temp_htr = this.getTableName(conn,"temp_htr");
        sql.append(" select sum(s_unit) sumunit");
        sql.append("   from "+temp_htr+" ");
        sql.append("  where s_duedate   = ?date ");
        sql.append("    and s_sharecode = ?sharecode ");
        sql.append("    and s_account   = ?account ");
        sql.append("    and s_reftype   = ?type  ");
        sql.setParameter("type",type);
        sql.setParameter("account",account);
        sql.setParameter("date",due_t);
        sql.setParameter("sharecode",sharecode);
        
        ResultSet rs = sql.executeQuery(conn);
        if (rs.next()) {
          sumunit = rs.getBigDecimal("sumunit");
        }
        if (sumunit == null) sumunit = BigDecimal.ZERO;
        rs.close();
    } catch (Exception ex) {
        Trace.error(this,ex);
    }
    return sumunit;
  }
  
  /**
   * True only if tsbla has a row for custcode; a failed query also gives false.
   */
  private boolean c_ACTSBLA(Connection conn,String custcode) {
    ResultSet rs = null;
    boolean haveTsblacustcode = false; // When not exists, return false. 
    KnSQL sql = new KnSQL(this);
    try {
      sql.append(" select  s_custcode ");
      sql.append("   from  tsbla ");
      sql.append("  where  s_custcode = ?custcode ");
      sql.setParameter("custcode",custcode);
      rs = sql.executeQuery(conn);
      if (rs.next()) {
        haveTsblacustcode = true;
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    }
    return haveTsblacustcode;
  }
  
  /**
   * Builds one cash line: each field goes through chkLength with the width noted beside it, giving
   * 10 plus nine times 13 characters, concatenated without separators and ended by a newline.
   * Every key read here must be in out_rec, since toString on a missing one throws
   * NullPointerException.
   */
  private void conString1(HashMap out_rec) {
	  
	  String accid = out_rec.get("accid").toString(); //10
	  String overdue = out_rec.get("overdue").toString(); //13
	  String amt_T1 = out_rec.get("amt_T1").toString(); //13
	  String amt_T2 = out_rec.get("amt_T2").toString(); //13
	  String amt_T3 = out_rec.get("amt_T3").toString(); //13
	  String amt_AP = out_rec.get("amt_AP").toString(); //13
	  String sbl_cash = out_rec.get("sbl_cash").toString(); //13
	  String sbl_T1 = out_rec.get("sbl_T1").toString(); //13
	  String sbl_T2 = out_rec.get("sbl_T2").toString(); //13
	  String sbl_T3 = out_rec.get("sbl_T3").toString(); //13
	  
	  accid = chkLength(accid,10);
	  overdue = chkLength(overdue,13);
	  amt_T1 = chkLength(amt_T1,13);
	  amt_T2 = chkLength(amt_T2,13);
	  amt_T3 = chkLength(amt_T3,13);
	  amt_AP = chkLength(amt_AP,13);
	  sbl_cash = chkLength(sbl_cash,13);
	  sbl_T1 = chkLength(sbl_T1,13);
	  sbl_T2 = chkLength(sbl_T2,13);
	  sbl_T3 = chkLength(sbl_T3,13);
	  
	  // Clearing first lets the same buffer serve every account.
	  buffer1.setLength(0);
	  buffer1.append(accid);
	  buffer1.append(overdue);
	  buffer1.append(amt_T1);
	  buffer1.append(amt_T2);
	  buffer1.append(amt_T3);
	  buffer1.append(amt_AP);
	  buffer1.append(sbl_cash);
	  buffer1.append(sbl_T1);
	  buffer1.append(sbl_T2);
	  buffer1.append(sbl_T3);
	  buffer1.append("\n");
  }
  
  /**
   * Builds one stock line the same way: account 10, stock 8, six volumes of 10 each, symbol 20,
   * price 13 and flag 1, in that order. stock and fullsymbol both hold the share code, at widths 8
   * and 20.
   */
  private void conString2(HashMap out_rec) {
	  String accid = out_rec.get("accid").toString(); //10
	  String stock = out_rec.get("stock").toString(); //8
	  String wtd_vol_T1 = out_rec.get("wtd_vol_T1").toString(); //10
	  String wts_vol_T1 = out_rec.get("wts_vol_T1").toString(); //10
	  String wtd_vol_T2 = out_rec.get("wtd_vol_T2").toString(); //10
	  String wts_vol_T2 = out_rec.get("wts_vol_T2").toString(); //10
	  String wtd_vol_T3 = out_rec.get("wtd_vol_T3").toString(); //10
	  String wts_vol_T3 = out_rec.get("wts_vol_T3").toString(); //10
	  String fullsymbol = out_rec.get("fullsymbol").toString(); //20
	  String start_price = out_rec.get("start_price").toString(); //13
	  String sblflag = out_rec.get("sblflag").toString(); //1

	  
	  accid = chkLength(accid,10);
	  stock = chkLength(stock,8);
	  wtd_vol_T1 = chkLength(wtd_vol_T1,10);
	  wts_vol_T1 = chkLength(wts_vol_T1,10);
	  wtd_vol_T2 = chkLength(wtd_vol_T2,10);
	  wts_vol_T2 = chkLength(wts_vol_T2,10);
	  wtd_vol_T3 = chkLength(wtd_vol_T3,10);
	  wts_vol_T3 = chkLength(wts_vol_T3,10);
	  fullsymbol = chkLength(fullsymbol,20);
	  start_price = chkLength(start_price,13);
	  sblflag = chkLength(sblflag,1);
	  
	  // Clearing first lets the same buffer serve the "N" and "S" lines of every share.
	  buffer2.setLength(0);
	  buffer2.append(accid);
	  buffer2.append(stock);
	  buffer2.append(wtd_vol_T1);
	  buffer2.append(wts_vol_T1);
	  buffer2.append(wtd_vol_T2);
	  buffer2.append(wts_vol_T2);
	  buffer2.append(wtd_vol_T3);
	  buffer2.append(wts_vol_T3);
	  buffer2.append(fullsymbol);
	  buffer2.append(start_price);
	  buffer2.append(sblflag);
	  buffer2.append("\n");
  }
}
