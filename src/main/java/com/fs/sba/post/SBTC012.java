/*
 * Builds two export files for one run date: a customer control file with one line per open account
 * on exchange market '1', and a restrict file with one line per tkscres row. post drives the run
 * in a required order: sbtp012s_prepareTCC2 loads the g_ configuration fields, create_temp builds
 * per-run temporary tables, update_out1 writes the control file and update_out2 writes the
 * restrict file. For each account, update_out1 gathers trading flags, tax rate, margin rate and
 * loan limit into a map. It can lock or unlock the buy flag from an overdue-debt or equity check
 * and write that change back to account config, then conString1 fills the shared buffer that is
 * written as the line. Most lookup helpers log a failure and return a default, so one failed
 * lookup changes a field rather than stopping the run.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.ConfigLibrary;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The buffer, writers, export paths, log and the dblib, butil, bformat and fsutil helpers used
 * below are not declared in this class; they come from the SBAExport hierarchy.
 */
public class SBTC012 extends SBAExport {

  /**
   * Default loan limit returned by c_SelAcLoan when an account has no group row; its 13 integer
   * digits and two decimals fit the 17-character maxloan field formatted with "#############0.00".
   */
  public static final BigDecimal BIG_13 = new BigDecimal("9999999999999.99");
  /**
   * Replaced in post by an instance built from getGlobal(), so lookups during a run go through
   * that one.
   */
  private AccountLibrary alib = new AccountLibrary();
  /**
   * Either "0" or "1" after sbtp012s_prepareTCC2; with "0" the capital fund and the per-account
   * max loan are divided by ONE_THOUSAND before export.
   */
  private String g_keepthdval; 
  private String g_account;
  /**
   * Whether table tsbla exists; when true, temp_tsbla is built and overrides canshort_lending per
   * account.
   */
  private Boolean g_tsblaexist; 
  /**
   * Subtype sets for customer types 1, 2, 4 and 5; a row whose s_subtype is in the set for its
   * type receives the run's TFST tax rate. Empty string when not configured.
   */
  private String g_custtype1,g_custtype2,g_custtype4,g_custtype5;
  /**
   * Buy-lock modes for custacct "1" and "6": "0" skips the check, "3" also unlocks, and "2" or "3"
   * write the result back to account config.
   */
  private String g_lockcanbuy1,g_lockcanbuy6;
  /**
   * Day count from NEXTDUECALOVER, 1 when absent; combined with the run date to derive
   * overduedate.
   */
  private int g_nextduecalover;
  /**
   * With "1", an account failing the equity check keeps buy rights when its newest ltaccstatus log
   * entry came from program BTC012.
   */
  private String g_equitylockcanbuy;
  /**
   * "1" when PCTDEFMRV is configured, else "0"; decides whether mrvrate comes from tadjmrv or is
   * ONE_HUNDRED for every account.
   */
  private String g_pctbefmrv; 
  /**
   * Configured PCTDEFMRV value used as the mrvrate fallback; set only when g_pctbefmrv is "1",
   * which is the only case that reads it.
   */
  private BigDecimal g_mrvrate;
  /**
   * "1" when the per-account max loan comes from gracloan groups; otherwise every account gets the
   * computed capital-fund limit.
   */
  private String g_maxacloan;
  /**
   * With "1", and tloc present, the tloc loan amount is added to debt in the overdue check and
   * subtracted from equity in compare_equity.
   */
  private String g_calloantloc;
  /**
   * Derived in post from the run date and g_nextduecalover, then written to the log.
   */
  private Date overduedate;
  /**
   * Whether table tloc exists; c_SelTLOC is queried only when this is true.
   */
  private boolean g_tloc; 
  /**
   * MINEQUITY value in force on the run date, compared with each custacct "6" account's net
   * equity.
   */
  private BigDecimal g_minequity;

  /**
   * Names the program and config sections and sets the two output names: ocus_ctrl.dat for the
   * control file and ocus_res.dat, kept as property file2, for the restrict file.
   */
  public SBTC012() {
    super("SBTC012");  
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBTC012");
    setExportfile("ocus_ctrl.dat");
    setExportfile2("ocus_res.dat");
  }

  /**
   * Command-line entry: with arguments it runs mainpost without a connection pool, otherwise it
   * prints usage; any Throwable ends the process with status 1, and an SQLException also prints
   * its vendor error code.
   */
  public static void main(String args[]) {
    try {
      if (args.length > 0) {
        SBTC012 poster = new SBTC012();
        poster.setConnectionPool(false); // force not use connection pool
        poster.mainpost(args);
      } else {
        usage();
      }
    } catch (SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println("ERROR CODE : " + ex.getErrorCode());
      System.exit(1);
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    // Exit status 0 is reached only when nothing escaped, since both catch blocks exit first.
    System.exit(0);
  }

  public static void usage() {
    usage(SBTC012.class);
    usageInfo();
  }

  /**
   * Returns a map with "canbuy" ("1" or "0") and "equity", the account's tmp_tmg equity minus its
   * tloc loan when CALLOANTLOC is on. Example: equity 500000 and loan 100000 give 400000; with
   * MINEQUITY 450000, fsutil.gt(450000, 400000) holds, so canbuy becomes "0" unless
   * EQUITYLOCKCANBUY is "1" and the newest status log program is BTC012. conn2 must be the
   * connection that holds tmp_ltcas.
   */
  private HashMap compare_equity(Connection conn, Connection conn2,String r_account) {
    HashMap r = new HashMap();
    String canbuy = "1";
    BigDecimal equity = BigDecimal.ZERO;
    BigDecimal _loan  = BigDecimal.ZERO;
    r.put("canbuy",canbuy);
    r.put("equity",equity);
    equity = c_SelTMG(conn,r_account);
    if (g_calloantloc.equals("1") && g_tloc == true) {
      _loan  = c_SelTLOC(conn,r_account);
    }
    equity=equity.subtract(_loan);
    String _logprogname = "";
    // No tmp_tmg row leaves equity at ZERO before the loan is subtracted, and that value is what
    // fsutil.gt compares with g_minequity.
    if (fsutil.gt(g_minequity,equity)) {
      if (g_equitylockcanbuy.equals("1")) {
        _logprogname = c_SelTCAS(conn2,r_account);
        if (_logprogname.equals("BTC012")) {
          canbuy = "1";
        } else {
          canbuy = "0";
        }
      } else {
        canbuy = "0";
      }
    }
    r.put("canbuy",canbuy);
    r.put("equity",equity);
    return r;
  }

  /**
   * Lays out one control-file line in the append order below, each value passed through chkLength
   * with its field width, giving 52 characters before the newline. toString is called on every
   * key, so each must be present and non-null; update_out1 fills each of them before calling this.
   */
  private void conString1(HashMap out_rec) {
    String account = out_rec.get("account").toString();
    String acct_type=out_rec.get("acct_type").toString();
    String canbuy = out_rec.get("canbuy").toString();
    String cansell = out_rec.get("cansell").toString();
    String canshort_vol = out_rec.get("canshort_vol").toString();
    String canshort_lending = out_rec.get("canshort_lending").toString();
    String canbuy_ds = out_rec.get("canbuy_ds").toString();
    String can_overcredit = out_rec.get("can_overcredit").toString();
    String can_mtm = out_rec.get("can_mtm").toString();
    String scroll_msg_zone = out_rec.get("scroll_msg_zone").toString();
    String canentry = out_rec.get("canentry").toString();
    String accesslevel = out_rec.get("accesslevel").toString();
    String can_change = out_rec.get("can_change").toString();
    String cg_taxrate = out_rec.get("cg_taxrate").toString();
    String mrvrate = out_rec.get("mrvrate").toString();
    String maxloan = out_rec.get("maxloan").toString();
    String approvesbl = out_rec.get("approvesbl").toString();
    
    account = chkLength(account, 10);
    acct_type = chkLength(acct_type, 1);
    canbuy = chkLength(canbuy, 1);
    cansell = chkLength(cansell, 1);
    canshort_vol = chkLength(canshort_vol, 1);
    canshort_lending = chkLength(canshort_lending, 1);
    canbuy_ds = chkLength(canbuy_ds, 1);
    can_overcredit = chkLength(can_overcredit, 1);
    can_mtm = chkLength(can_mtm, 1);
    scroll_msg_zone = chkLength(scroll_msg_zone, 1);
    canentry = chkLength(canentry, 1);
    accesslevel = chkLength(accesslevel, 1);
    can_change = chkLength(can_change, 1);
    cg_taxrate = chkLength(cg_taxrate, 6);
    mrvrate = chkLength(mrvrate, 6);
    maxloan = chkLength(maxloan, 17);
    approvesbl = chkLength(approvesbl, 1);
    // Reset the shared buffer; the caller writes it out right after, before the next record reuses
    // it.
    buffer.setLength(0);
    buffer.append(account);
    buffer.append(acct_type);
    buffer.append(canbuy);
    buffer.append(cansell);
    buffer.append(canshort_vol);
    buffer.append(canshort_lending);
    buffer.append(canbuy_ds);
    buffer.append(can_overcredit);
    buffer.append(can_mtm);
    buffer.append(scroll_msg_zone);
    buffer.append(canentry);
    buffer.append(accesslevel);
    buffer.append(can_change);
    buffer.append(cg_taxrate);
    buffer.append(mrvrate);
    buffer.append(maxloan);
    buffer.append(approvesbl);
    buffer.append("\n");
  }

  /**
   * Builds one restrict-file line in the shared buffer: the account at width 10 followed by the
   * trader id at width 4.
   */
  private void conString2(String acc, String traderid) {
    acc = chkLength(acc, 10);
    traderid = chkLength(traderid, 4);
    buffer.setLength(0);
    buffer.append(acc);
    buffer.append(traderid);
    buffer.append("\n");
  }

  /**
   * Finds the latest CAPITALMARGFUND effective date not after the run date, so
   * find_capitalmargfund reads the setting in force that day; null when no row matches or the
   * query fails.
   */
  private Date getMaxeffdate1(Connection conn) {
    Date max = null;
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select max(s_effdate) maxdate");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'CAPITALMARGFUND' ");
      sql.append("    and s_effdate <= ?date ");
      sql.setParameter("date", PS.KNDATE);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next())
        max = rs.getDate("maxdate");
      rs.close();

    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return max;
  }
 
  /**
   * Same lookup as getMaxeffdate1, for CUSLOANLIMIT; used by find_cusloanlimit.
   */
  private Date getMaxeffdate11(Connection conn) {
    Date max = null;
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select max(s_effdate) maxdate");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'CUSLOANLIMIT' ");
      sql.append("    and s_effdate <= ?date ");
      sql.setParameter("date", PS.KNDATE);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next())
        max = rs.getDate("maxdate");
      rs.close();

    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return max;
  }

  /**
   * Same lookup as getMaxeffdate1, for MINEQUITY; used by find_minequity.
   */
  private Date getMaxeffdate2(Connection conn) {
    Date max = null;
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select max(s_effdate) maxdate");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'MINEQUITY' ");
      sql.append("    and s_effdate <= ?date ");
      sql.setParameter("date", PS.KNDATE);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next())
        max = rs.getDate("maxdate");
      rs.close();

    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return max;
  }
  /**
   * Writes the control file through createWriter, one line per row of the
   * tacc/taccstatus/tcust/tcustinfo query run on conn2, while most per-account lookups use conn.
   * It needs sbtp012s_prepareTCC2 and create_temp to have run first, since it reads the g_ fields
   * and the tmp_ tables; it builds temp_gracloan and temp_tsbla itself. Any exception stops the
   * loop and is logged, and the finally block closes the writer, so lines already written stay in
   * the file.
   */
  private void update_out1(Connection conn,Connection conn2) {
    int i = 0;
    String r_canentry = " ";
    Writer writer = null;
    ResultSet q = null;
    try {
      writer = createWriter();
      if (buffer == null) {
        buffer = new StringBuffer();
      }
      KnSQL sql = new KnSQL(this);      
      String r_account = "";
      String r_canshortl = "";
      String r_mrvrate = null;
      String r_maxloan = null;
      
      String msg = "Export Customer Control File Start..";
      Trace.debug(msg);
      log(msg);
      
      // Each row's account is compared with this value to choose between a fresh lookup and the
      // value kept from the previous row.
      g_account = "-";
      
      // Both table checks come first because they decide whether the temp tables below are built
      // and whether c_SelTSBlA and c_SelTLOC are called per row.
      g_tsblaexist = dblib.isTableExists(conn, "tsbla"); 
      g_tloc =  dblib.isTableExists(conn, "tloc");
      if (g_maxacloan.equals("1")) {
        temp_gracloan(conn);
      } 
      
      if (g_tsblaexist == true) {
        temp_tsbla(conn);
      }
      
      BigDecimal cg_taxrate   = BigDecimal.ZERO; 
      BigDecimal pctacloan    = BigDecimal.ZERO;
      BigDecimal capitalmargfund = BigDecimal.ZERO;
      BigDecimal comp_maxloan = BigDecimal.ZERO;
      
      // Run-wide values computed once: capital gains tax rate, customer loan percentage, capital
      // fund and minimum equity.
      cg_taxrate   = TFST_cur(conn);
      pctacloan = find_cusloanlimit(conn);
      if (g_keepthdval.equals("0")) {
        capitalmargfund = find_capitalmargfund(conn).divide(ONE_THOUSAND);
      } else {
        capitalmargfund = find_capitalmargfund(conn);
      }
      // Shared max loan used when GRMAXACLOAN is off. Example with KEEPTHDVAL "1": fund 2000000
      // times limit 0.15 gives 300000 for every account.
      comp_maxloan = capitalmargfund.multiply(pctacloan);
      g_minequity = find_minequity(conn);
      
      
      
      sql.clear();
      // Selects status 'N' accounts on market '1' whose close date is empty or after the run date,
      // joined to customer data; ordered by custcode and account so rows of one account are
      // adjacent.
      sql.append(" select c.s_frontcusttype,a.s_custtype,a.s_custacct,a.s_custcode,a.s_account, ");
      sql.append("        b.s_cashcreditflag,d.s_subtype,d.s_custodianflag ");
      sql.append("   from tacc a,taccstatus b,tcust c, tcustinfo d ");
      sql.append("  where b.s_xchgmkt  = '1' ");
      sql.append("    and (a.s_closedate is null or a.s_closedate > ?date ) ");
      sql.append("    and b.s_acctstatus = 'N' ");
      sql.append("    and a.s_custcode = b.s_custcode ");
      sql.append("    and a.s_custacct = b.s_custacct ");
      sql.append("    and a.s_custcode = c.s_custcode ");
      sql.append("    and b.s_custcode = c.s_custcode ");
      sql.append("    and c.s_custcode = d.s_custcode ");
      sql.append("  order by a.s_custcode,a.s_account");
      sql.setParameter("date",PS.KNDATE);
      
      q = sql.executeQuery(conn2);

      while (q.next()) {
        HashMap out_rec = new HashMap();
        i++;
        
  
// in    XMLField name="account"       size="10"/> 
        if (!q.getString("s_account").equals(g_account)) {
          VTACCContent adata = alib.getVTAccountInfo(conn, q.getString("s_custacct"),q.getString("s_custcode"));
          out_rec.put("account", SmarteUtil.isNullToBlank(adata.getAccount()));
        } else {
          out_rec.put("account", r_account);
        }
        // account is the raw tacc value used for tables keyed by s_account, while r_account is the
        // exported value used for config lookups and compare_equity.
        String account = q.getString("s_account");
        r_account = out_rec.get("account").toString();
//      XMLField name="acct_type"      size="1"/>  
        out_rec.put("acct_type", SmarteUtil.isNullToBlank(alib.getFront_Acctype(q.getString("s_custacct"))));
        String r_lockflag = "0";  
  // check canbuy,cansell
        String enablesell = alib.getAccConfigString(conn, r_account, "1", "TRADE", "CANSELL", PS.KNDATE);
        out_rec.put("cansell", enablesell); 
        // A missing CANSELL or CANBUY config leaves null in the map, which is replaced by "N".
        if (out_rec.get("cansell") == null) {
          out_rec.put("cansell","N");
        }
// in          XMLField name="canbuy"         size="1"/>   
        String enablebuy  = alib.getAccConfigString(conn, r_account, "1", "TRADE", "CANBUY", PS.KNDATE);
        out_rec.put("canbuy", enablebuy);
        if (out_rec.get("canbuy") == null) {
           out_rec.put("canbuy","N");
        }
        // The tloc loan is fetched once per row and later added to the overdue debt.
        BigDecimal _loan = BigDecimal.ZERO;
        if (g_calloantloc.equals("1") && g_tloc == true) {
          _loan  = c_SelTLOC(conn,account);
        }
        
        // Overdue check for custacct "1": tmp_jcdm gives the count and remaining sum of DN items
        // due before the run date. Example: 2 overdue with 80000 remaining plus loan 20000 is
        // 100000; cash 50000 plus today's CN total 30000 is 80000, and fsutil.lt(80000, 100000)
        // holds, so a "Y" buy flag becomes "N".
        if (q.getString("s_custacct").equals("1") && !g_lockcanbuy1.equals("0")) {
          r_lockflag = g_lockcanbuy1;
          int r_overdue = 0;
          BigDecimal r_remainamt = BigDecimal.ZERO;
          ResultSet jcdm1 = c_SelJCDM1(conn,q.getString("s_custcode"));
          if (jcdm1.next()) {
            // Null aggregates are read as 0 and ZERO; a customer absent from tmp_jcdm counts as
            // having no overdue debt.
            if (jcdm1.getString("cnt") != null) {
               r_overdue  = jcdm1.getInt("cnt");
            } else {
              r_overdue  = 0;
            }
            if (jcdm1.getString("sumremain") != null) {
              r_remainamt = jcdm1.getBigDecimal("sumremain");
            } else {
              r_remainamt = BigDecimal.ZERO;
            }
          } else {
            r_overdue = 0;
            r_remainamt = BigDecimal.ZERO;
          }

          jcdm1.close();
          r_remainamt = r_remainamt.add(_loan);
          BigDecimal ap3 = c_SelMCQ1(conn,account);
          BigDecimal r_cashbalance = r_cashbal_cur(conn,account);
          r_cashbalance = r_cashbalance.add(ap3);
          // Locking only turns a configured "Y" into "N"; a configured "N" is left as it is and
          // nothing is logged.
          if (r_overdue > 0 && fsutil.lt(r_cashbalance,r_remainamt)) {
            if ("Y".equals(enablebuy)) {
              out_rec.put("canbuy","N");
              msg = "Lock buy iFIS Account[" + account.trim() + "]\n"
                   +"Cash[" + r_cashbalance + "]"
                   +" RemainAmt[" + r_remainamt + "]"
                   + " Overdue[" + r_overdue + "]"; 
              log(msg);
            }
          } else { // unlock flag = '3'
            // Unlocking happens only in mode "3", and only when the configured flag is "N" and the
            // debt check passed.
            if (g_lockcanbuy1.equals("3")) {
              if ("N".equals(enablebuy)) {
                out_rec.put("canbuy","Y");
                msg = "UnLock buy iFIS Account[" + account.trim() + "]"; 
                log(msg);
              }
            }
          }
                  
          
        } 
         
        // Equity check for custacct "6" through compare_equity: its canbuy "0" locks and, in mode
        // "3", its "1" unlocks, in the same pattern as the custacct "1" branch.
        if (q.getString("s_custacct").equals("6") && !g_lockcanbuy6.equals("0")) {
          r_lockflag = g_lockcanbuy6;
          HashMap r = compare_equity(conn,conn2,r_account);
          String r_canbuy = r.get("canbuy").toString();
          // equity travels through the map as an Object and is rebuilt as a BigDecimal from its
          // string form for the log message.
          BigDecimal r_equity = new BigDecimal(r.get("equity").toString());  
          if (r_canbuy.equals("0")) {
            if ("Y".equals(enablebuy)) {
              out_rec.put("canbuy","N");
              msg = "Lock buy iFIS Account[" + account.trim() + "] Equity [" + r_equity + "]";
              log(msg);
            }
          } else {
            if (g_lockcanbuy6.equals("3")) {
              if ("N".equals(enablebuy)) {
                out_rec.put("canbuy","Y");
                msg = "Unlock buy iFIS Account[" + account.trim() + "] Equity [" + r_equity + "]";
                log(msg);
              }
            } 
          }
        } 
        
        // Only modes "2" and "3" persist a lock to account config on conn2, and only mode "3"
        // persists an unlock; with any other non-"0" mode the change reaches only the exported
        // line. Both tests compare against the configured enablebuy, so an unchanged flag is not
        // rewritten.
        if ((r_lockflag.equals("2") || r_lockflag.equals("3")) && "Y".equals(enablebuy) && out_rec.get("canbuy").equals("N") ) {
          ConfigLibrary clib = new ConfigLibrary();
          clib.updateTAccStatusConfig(conn2, account, "1", "TRADE", "CANBUY", "N", PS.KNDATE);
        }
        if (r_lockflag.equals("3") && "N".equals(enablebuy) && out_rec.get("canbuy").equals("Y") ) {
          ConfigLibrary clib = new ConfigLibrary();
          clib.updateTAccStatusConfig(conn2, account, "1", "TRADE", "CANBUY", "Y", PS.KNDATE);
        }
        
  //   XMLField name="canentry"       size="1"/> 
        out_rec.put("canentry"," ");
        // canentry is "Y" only when portal_tpa has a row in force on the run date with
        // s_itradeflag "1"; no row, another flag or a failed lookup all give "N".
        if (!account.equals(g_account)) { 
          out_rec.put("canentry", tpa_cur(conn,account,PS.KNDATE,PS.KNDATE));
          if (out_rec.get("canentry").equals("Y")) {
            out_rec.put("canentry","Y");
          } else {
            out_rec.put("canentry","N");
          }
        } else {
          out_rec.put("canentry",r_canentry);
        }
        r_canentry = out_rec.get("canentry").toString();
        
 //     XMLField name="cg_taxrate"     size="6"/>
        out_rec.put("cg_taxrate", bformat.formatDecimal(BigDecimal.ZERO,2));
        // The tax rate defaults to zero with two decimals and is replaced by the run's TFST rate
        // when the customer type is 1, 2, 4 or 5 and s_subtype is in that type's configured set;
        // other types always get zero.
        if (q.getString("s_custtype").equals("1") && g_custtype1 != null) {
          if ( butil.isInset(q.getString("s_subtype"), g_custtype1)) { 
            out_rec.put("cg_taxrate", bformat.formatDecimal(cg_taxrate,2));
          }
        }
        if (q.getString("s_custtype").equals("2") && g_custtype2 != null) {
          if ( butil.isInset(q.getString("s_subtype"), g_custtype2)) { 
            out_rec.put("cg_taxrate", bformat.formatDecimal(cg_taxrate,2));
          }
        }
        if (q.getString("s_custtype").equals("4") && g_custtype4 != null) {
          if ( butil.isInset(q.getString("s_subtype"), g_custtype4)) { 
            out_rec.put("cg_taxrate", bformat.formatDecimal(cg_taxrate,2));
          }
        }
        if (q.getString("s_custtype").equals("5") && g_custtype5 != null) {
          if ( butil.isInset(q.getString("s_subtype"), g_custtype5)) { 
            out_rec.put("cg_taxrate", bformat.formatDecimal(cg_taxrate,2));
          }
        }
   
 //     XMLField name="canshort_vol"   size="1"/> 
 //     XMLField name="canshort_lending" size="1"/>   
 //     XMLField name="canbuy_ds"      size="1"/>   
 //     XMLField name="can_overcredit" size="1"/>   
 //     XMLField name="can_mtm"        size="1"/>   
 //     XMLField name="scroll_msg_zone"  size="1"/> 
 //     XMLField name="accesslevel"    size="1"/>   
 //     XMLField name="can_change"     size="1"/>   

        ResultSet tcvf = c_SelTCVF(conn,q.getString("s_custcode"),q.getString("s_custacct")
                                       ,q.getString("s_cashcreditflag"),q.getString("s_frontcusttype")
                                       ,q.getString("s_custodianflag"));
        // tcvf flags are looked up for the customer's own custcode first, then for
        // PS.BASE_CUSTCODE with the same account type, cash/credit, front type and custodian keys;
        // a row counts only when s_canshort_vol is non-null.
        if (tcvf.next() && tcvf.getString("s_canshort_vol") != null) {
          out_rec.put("canshort_vol"     , tcvf.getString("s_canshort_vol")     );  
          out_rec.put("canshort_lending" , tcvf.getString("s_canshort_lending") );
          out_rec.put("canbuy_ds"        , tcvf.getString("s_canbuy_ds")        );
          out_rec.put("can_overcredit"   , tcvf.getString("s_can_overcredit")   );
          out_rec.put("can_mtm"          , tcvf.getString("s_can_mtm")          );
          out_rec.put("scroll_msg_zone"  , tcvf.getString("s_scroll_msg_zone")  );
          out_rec.put("accesslevel"      , tcvf.getString("s_accesslevel")      );
          out_rec.put("can_change"       , tcvf.getString("s_can_change")       ); 
          out_rec.put("approvesbl"       , tcvf.getString("s_approvesbl")       );
        } else {
          tcvf.close();
          tcvf = c_SelTCVF(conn,PS.BASE_CUSTCODE,q.getString("s_custacct")
                   ,q.getString("s_cashcreditflag"),q.getString("s_frontcusttype")
                   ,q.getString("s_custodianflag"));
          if (tcvf.next() && tcvf.getString("s_canshort_vol") != null) {
            out_rec.put("canshort_vol"     , tcvf.getString("s_canshort_vol")     );  
            out_rec.put("canshort_lending" , tcvf.getString("s_canshort_lending") );
            out_rec.put("canbuy_ds"        , tcvf.getString("s_canbuy_ds")        );
            out_rec.put("can_overcredit"   , tcvf.getString("s_can_overcredit")   );
            out_rec.put("can_mtm"          , tcvf.getString("s_can_mtm")          );
            out_rec.put("scroll_msg_zone"  , tcvf.getString("s_scroll_msg_zone")  );
            out_rec.put("accesslevel"      , tcvf.getString("s_accesslevel")      );
            out_rec.put("can_change"       , tcvf.getString("s_can_change")       ); 
            out_rec.put("approvesbl"       , tcvf.getString("s_approvesbl")       );            
          } else {
            // Neither row exists: the error is logged and every flag is a blank, so the line is
            // still written.
            msg = "Error : No data in TCVF for account[" + account + "]";
            Trace.debug(msg);
            log(msg);
            out_rec.put("canshort_vol"     , " ");  
            out_rec.put("canshort_lending" , " ");
            out_rec.put("canbuy_ds"        , " ");
            out_rec.put("can_overcredit"   , " ");
            out_rec.put("can_mtm"          , " ");
            out_rec.put("scroll_msg_zone"  , " ");
            out_rec.put("accesslevel"      , " ");
            out_rec.put("can_change"       , " "); 
            out_rec.put("approvesbl"       , " ");
          }
        }
        // Closes whichever ResultSet was used last; the first one was already closed before the
        // fallback query replaced it.
        tcvf.close();
        // When tsbla exists, canshort_lending from tcvf is overridden by the account's s_enablesbl
        // in temp_tsbla, or "N" when the account has no row there.
        if (g_tsblaexist == true) {
          if (!account.equals(g_account)) {
            out_rec.put("canshort_lending",c_SelTSBlA(conn,account));
          } else {
            out_rec.put("canshort_lending",r_canshortl);
          }
          r_canshortl = c_SelTSBlA(conn,account);
        }

        // check has mrvrate on table TADJMRV or not
        if (g_pctbefmrv.equals("1")) {
          // With PCTDEFMRV configured, the rate comes from the account's latest tadjmrv row on or
          // before the run date, and g_mrvrate is used when the stored value is null; without it
          // every account gets ONE_HUNDRED.
          if (!account.equals(g_account)) {
            out_rec.put("mrvrate", bformat.formatDecimal(c_SelTADJMRV(conn,q.getString("s_custacct")
                                                              ,q.getString("s_custcode"),account),2));
            if (out_rec.get("mrvrate") == null) {
              out_rec.put("mrvrate", bformat.formatDecimal(g_mrvrate,2));
            }
          } else {
            // The reuse branch parses the previous row's formatted string back into a BigDecimal.
            out_rec.put("mrvrate", bformat.formatDecimal(new BigDecimal(r_mrvrate),2));
          }
          r_mrvrate = out_rec.get("mrvrate").toString();
        } else {
          out_rec.put("mrvrate", bformat.formatDecimal(ONE_HUNDRED,2));
        }
        
        // find maxloan
        if (g_maxacloan.equals("1")) {
          // With GRMAXACLOAN on, the limit is the account group's s_maxloan from temp_gracloan, or
          // BIG_13 when there is none, divided by ONE_THOUSAND when KEEPTHDVAL is "0"; otherwise
          // the shared comp_maxloan is used.
          if (!account.equals(g_account)) {
            out_rec.put("maxloan",c_SelAcLoan(conn,account));
          } else {
            out_rec.put("maxloan",r_maxloan);
          }
          // Fetched again to keep a value for the next row's reuse branch.
          r_maxloan = c_SelAcLoan(conn,account).toString();
          if (g_keepthdval.equals("0")) {
            out_rec.put("maxloan", bformat.formatDecimal(new BigDecimal(out_rec.get("maxloan").toString()).divide(ONE_THOUSAND),"#############0.00"));
          } else {
            out_rec.put("maxloan", bformat.formatDecimal(new BigDecimal(out_rec.get("maxloan").toString()),"#############0.00"));
          }
        } else {
          out_rec.put("maxloan", bformat.formatDecimal(comp_maxloan,"#############0.00"));
        }
        // Build the line in the shared buffer and write it at once, before the next iteration
        // resets the buffer.
        conString1(out_rec); 
  
        writer.write(buffer.toString());
      } // for each record 

      // Reached only when the loop finishes, so i is then the number of lines written.
      msg = " Export Customer Control " + i + " OK.";
      if (i > 0) {
        msg += "\nPlease look in " + getExportpath() + getExportfile();
      }
      Trace.debug(msg);
    } catch (Exception ex) {
      Trace.error(this, ex);
    } finally {
      if (q != null) {
        try {
          q.close();
        } catch (Exception e) {
        }
      }
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
        }
      }
    }
  }
  
  /**
   * Writes the restrict file named by property file2 under the export path, one line per tkscres
   * row: the exported account number from getVTAccountInfo and s_traderid. Errors are logged and
   * the writer is still closed in finally.
   */
  private void update_out2(Connection conn) {
    Writer writer = null;
    ResultSet rs = null;
    try {
      writer = createWriter(getExportpath() + getExportfile2());
      if (buffer == null) {
        buffer = new StringBuffer();
      }
      int i = 0;
      String msg = "";
      KnSQL sql = new KnSQL(this);      
      sql.append(" select * from tkscres ");
      rs = sql.executeQuery(conn);
      while (rs.next()) { 
        i++;
//      XMLField name="account"        size="10"/>
        VTACCContent adata = alib.getVTAccountInfo(conn,rs.getString("s_custacct")
                                                       ,rs.getString("s_custcode"));
        String acc = SmarteUtil.isNullToBlank(adata.getAccount()).toString();
//      XMLField name="traderid"       size="4"/>
        conString2(acc,rs.getString("s_traderid"));
        writer.write(buffer.toString());
      }
      msg = " Export Restrict File " + i + " OK.";
      if (i > 0) {
        msg += "\nPlease look in " + getExportpath() + getExportfile2();
      }
      Trace.debug(msg);
      log(msg);
      
    } catch (Exception ex) {
      Trace.error(this, ex);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Returns the s_maxloan of the group named by the account's GROUPMARGINMAXLOAN config on market
   * '1', searched in temp_gracloan, which must already exist; BIG_13 when no row matches, and a
   * failed query also leaves BIG_13.
   */
  public BigDecimal c_SelAcLoan(Connection conn ,String _account) {
    BigDecimal maxloan = BIG_13;
    try {
      String temp_gracloan = getTableName(conn,"temp_gracloan");
      KnSQL sql = new KnSQL(this);
      sql.append(" select  s_maxloan ");
      sql.append("   from " + temp_gracloan + " ");
      sql.append("  where s_group = (select v_colval from vtaccconfig ");
      sql.append("                    where v_account = ?account ");
      sql.append("                      and v_xchgmkt = '1' ");
      sql.append("                      and v_category = 'EQUITYTRADE' ");
      sql.append("                      and v_configname = 'GROUPMARGINMAXLOAN')");
      sql.setParameter("account",_account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        maxloan = rs.getBigDecimal("s_maxloan") ;
      } else {
        maxloan = BIG_13;
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return maxloan;
    
  } 
  
  /**
   * Returns the open ResultSet over tmp_jcdm for one customer; the caller reads it and closes it.
   * On a failed query the error is logged and null is returned.
   */
  public ResultSet c_SelJCDM1(Connection conn ,String custcode) {
    ResultSet rs = null;
    try {
      String tmp_jcdm = getTableName(conn,"tmp_jcdm");
      KnSQL sql = new KnSQL(this);
      sql.append(" select cnt,sumremain ");
      sql.append("   from " + tmp_jcdm + " ");
      sql.append("  where s_custcode = ?custcode ");
      sql.setParameter("custcode",custcode);
      rs = sql.executeQuery(conn);
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return rs;
    
  } 
  
  /**
   * Returns the account's summed CN amounts settling on the run date from tmp_mcq, or ZERO when
   * the account has none.
   */
  public BigDecimal c_SelMCQ1(Connection conn,String account) {
    BigDecimal sumamt = BigDecimal.ZERO;
    try {
      String tmp_mcq = getTableName(conn,"tmp_mcq");
      KnSQL sql = new KnSQL(this);
      sql.append(" select sumamt ");
      sql.append("  from "+ tmp_mcq +" ");
      sql.append(" where s_account = ?account ");
      sql.setParameter("account", account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        sumamt = rs.getBigDecimal("sumamt");
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return sumamt;
  }
  
  /**
   * Joins tadjmrv with tmp_tadjmrv, which holds each account's latest effective date not after the
   * run date, so the rate returned is the one in force; null when there is none or the query
   * fails.
   */
  public BigDecimal c_SelTADJMRV(Connection conn ,String _custacct, String _custcode, String _account) {
    BigDecimal mrvrate = null;
    try {
      String tmp_tadjmrv = getTableName(conn,"tmp_tadjmrv");
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_mrvrate ");
      sql.append("   from tadjmrv a, " + tmp_tadjmrv + " b ");
      sql.append("  where a.s_custacct = ?custacct ");
      sql.append("    and a.s_custcode = ?custcode ");
      sql.append("    and a.s_account  = ?account ");
      sql.append("    and a.s_account  = b.s_account ");
      sql.append("    and a.s_effdate  = b.s_effdate");
      sql.setParameter("custacct",_custacct);
      sql.setParameter("custcode",_custcode);
      sql.setParameter("account",_account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        mrvrate = rs.getBigDecimal("s_mrvrate") ;
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return mrvrate;
  }
  
  /**
   * Returns the logprogname of the account's newest ltaccstatus entry, matched through the max
   * logsysdate in tmp_ltcas; empty string when none. Must run on the connection tmp_ltcas was
   * built on.
   */
  public String c_SelTCAS(Connection conn,String account) {
    String lprogname="";
    KnSQL sql = new KnSQL(this);
    try {
      String tmp_ltcas = getTableName(conn,"tmp_ltcas");
      sql.append(" select a.logprogname ");
      sql.append("   from ltaccstatus a," + tmp_ltcas + " b ");
      sql.append("  where a.s_account    = ?account ");
      sql.append("    and a.s_account    = b.s_account ");
      sql.append("    and a.logsysdate = b.maxlogsysdate");
      sql.setParameter("account",account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        lprogname = rs.getString("logprogname");
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return lprogname;
  }
  /**
   * Returns an open ResultSet of tcvf trading flags for the five keys, or null on error;
   * s_approvesbl is always the literal 'N' here. The caller closes it.
   */
  public ResultSet c_SelTCVF(Connection conn ,String custcode, String custacct, String cashcredit
                               ,String frontcusttype,String custodian) {
    ResultSet rs = null;
    KnSQL sql = new KnSQL(this);
    try {
      
      sql.clear();
      sql.append(" select s_canshort_vol,s_canshort_lending, ");
      sql.append("        s_canbuy_ds,s_can_overcredit,s_can_mtm, ");
      sql.append("        s_scroll_msg_zone,s_accesslevel,s_can_change, 'N' s_approvesbl ");
      sql.append("   from tcvf ");
      sql.append("  where s_custcode = ?custcode ");
      sql.append("    and s_custacct = ?custacct ");
      sql.append("    and s_cashcreditflag = ?cashcredit ");
      sql.append("    and s_frontcusttype  = ?frontcusttype ");
      sql.append("    and s_custodianflag = ?custodian ");
      sql.setParameter("custcode",custcode);
      sql.setParameter("custacct",custacct);
      sql.setParameter("cashcredit",cashcredit);
      sql.setParameter("frontcusttype",frontcusttype);
      sql.setParameter("custodian",custodian);
      rs = sql.executeQuery(conn);
   
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return rs;
  }  
  /**
   * Reads tloc directly, so callers check g_tloc first; ZERO when the account has no row. Only
   * SQLException is caught here.
   */
  public BigDecimal c_SelTLOC(Connection conn,String account) {
    BigDecimal loanamt = BigDecimal.ZERO;
    try {
      KnSQL sql = new KnSQL(this);
      sql.append(" select s_loanamt ");
      sql.append("   from tloc ");
      sql.append("  where s_account = ?account ");
      sql.setParameter("account",account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        loanamt = rs.getBigDecimal("s_loanamt");
      }
      rs.close();
    } catch (SQLException ex) {
      Trace.error(this, ex);
    }
    return loanamt;
  } 
  /**
   * Reads the account's equity from tmp_tmg, which holds only custacct '6' rows of market '1'
   * posted on the run date; ZERO for any other account.
   */
  public BigDecimal c_SelTMG(Connection conn ,String _account) {
    BigDecimal equity = BigDecimal.ZERO;
    try {
      String tmp_tmg = getTableName(conn,"tmp_tmg");
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_equity ");
      sql.append("   from "+ tmp_tmg +" ");
      sql.append("  where  s_account = ?account ");
      sql.setParameter("account",_account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        equity = rs.getBigDecimal("s_equity") ;
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return equity;
  }
  /**
   * Returns "N" unless the account has a row in temp_tsbla, in which case its s_enablesbl is
   * returned as stored.
   */
  public String c_SelTSBlA(Connection conn,String account) {
    String enablesbl = "N";
    try {
      String temp_tsbla = getTableName(conn,"temp_tsbla");
      KnSQL sql = new KnSQL(this);
      sql.append(" select s_enablesbl from " + temp_tsbla + " where s_account = ?account ");
      sql.setParameter("account",account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        enablesbl = rs.getString("s_enablesbl");
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return enablesbl;
  }
  
  /**
   * Builds five per-run tables named through getTableName, four on conn and tmp_ltcas on conn2,
   * each from one select. Informix takes 'into temp ... with no log' after the query, while other
   * databases take 'into' right after the select list, hence the paired informix checks. A failing
   * statement is logged and the tables after it are not built.
   */
  public void create_temp(Connection conn,Connection conn2) {
    try {
      boolean informix = KN0001.isINFORMIX(conn);
      String tmp_tmg = getTableName(conn,"tmp_tmg");
      String tmp_tadjmrv = getTableName(conn,"tmp_tadjmrv");
      String tmp_jcdm = getTableName(conn,"tmp_jcdm");
      String tmp_ltcas = getTableName(conn,"tmp_ltcas");
      String tmp_mcq = getTableName(conn,"tmp_mcq");
      
      KnSQL sql = new KnSQL(this);
      sql.clear();
      // tmp_tmg: equity of custacct '6' accounts on market '1' posted on the run date, read by
      // c_SelTMG.
      sql.append(" select s_account, s_equity ");
      if (!informix) {
        sql.append("into " + tmp_tmg);
      }
      sql.append("   from tmg ");
      sql.append("  where s_postdate = ?date ");
      sql.append("    and s_xchgmkt = '1' ");
      sql.append("    and s_custacct = '6' ");
      if (informix) {
        sql.append(" into temp " + tmp_tmg  + " with no log");
      }
      sql.setParameter("date", PS.KNDATE);
      sql.executeUpdate(conn);
      
      sql.clear();
      sql.clearParameters();
      // tmp_tadjmrv: each account's latest tadjmrv effective date on or before the run date.
      sql.append(" select s_account,max(s_effdate) s_effdate ");
      if (!informix) {
        sql.append("into " + tmp_tadjmrv);
      }
      sql.append("   from tadjmrv ");
      sql.append("  where s_effdate <= ?date ");
      sql.append("  group by s_account ");
      if (informix) {
        sql.append(" into temp " + tmp_tadjmrv  + " with no log");
      }
      sql.setParameter("date", PS.KNDATE);
      sql.executeUpdate(conn);
      
      sql.clear();
      sql.clearParameters();
      // tmp_jcdm: per customer, the count and remaining sum of custacct '1' DN items with
      // s_transtype2 up to '6' that are due before the run date and still have a positive
      // remainder.
      sql.append(" select s_custcode,count(*) cnt,sum(s_remainamt) sumremain ");
      if (!informix) {
        sql.append("into " + tmp_jcdm);
      }
      sql.append("   from jcdm ");
      sql.append("  where s_custacct     = '1' ");
      sql.append("    and s_cdreftype    = 'DN' ");
      sql.append("    and s_transtype2  <= '6' ");
      sql.append("    and s_duedate      < ?date ");
      sql.append("    and s_remainamt    > 0 ");
      sql.append("   group by s_custcode ");
      if (informix) {
        sql.append(" into temp " + tmp_jcdm  + " with no log");
      }
      sql.setParameter("date", PS.KNDATE);
      sql.executeUpdate(conn);
      
      sql.clear();
      sql.clearParameters();
      // tmp_ltcas: each account's newest status log time, built on conn2 because c_SelTCAS queries
      // it there; this one has no date filter.
      sql.append(" select s_account,max(logsysdate) maxlogsysdate ");
      if (!informix) {
        sql.append("into " + tmp_ltcas);
      }
      sql.append("   from ltaccstatus ");
      sql.append("  group by s_account ");
      if (informix) {
        sql.append(" into temp " + tmp_ltcas  + " with no log");
      }
      sql.executeUpdate(conn2);
      
      sql.clear();
      sql.clearParameters();
      // tmp_mcq: per account, the sum of CN amounts with s_transtype1 '1' and s_transtype2 below
      // '6' settling on the run date.
      sql.append(" select s_account,sum(s_amt) sumamt ");
      if (!informix) {
        sql.append("into " + tmp_mcq);
      }
      sql.append("   from mcq ");
      sql.append("  where s_cdreftype    = 'CN' ");
      sql.append("    and s_settledate   = ?date ");
      sql.append("    and s_transtype1   = '1' ");
      sql.append("    and s_transtype2   < '6' ");
      sql.append(" group by s_account ");
      if (informix) {
        sql.append(" into temp " + tmp_mcq  + " with no log");
      }
      sql.setParameter("date", PS.KNDATE);
      sql.executeUpdate(conn);
     
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
  }



  /**
   * Adds this class and its revision tag to the version text built by the superclass.
   */
  @Override
  public String fetchVersion() {
    return super.fetchVersion() + SBTC012.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation() {
    return "Export of SBTC012";
  }

  /**
   * Reads the CAPITALMARGFUND value at the date from getMaxeffdate1 and parses it as BigDecimal;
   * ZERO when no row matches, and a non-numeric value is logged and also leaves ZERO.
   */
  public BigDecimal find_capitalmargfund(Connection conn) {
    BigDecimal capital = BigDecimal.ZERO;
    Date _max = getMaxeffdate1(conn);
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_colval capitalmargfund ");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'CAPITALMARGFUND' ");
      sql.append("    and s_effdate  = ?date ");
      sql.setParameter("date", _max);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        capital =  new BigDecimal(rs.getString("capitalmargfund"));
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    } 
    return capital;
  }
  
  /**
   * Same pattern as find_capitalmargfund for CUSLOANLIMIT, using getMaxeffdate11.
   */
  public BigDecimal find_cusloanlimit(Connection conn) {
    BigDecimal cusloanlimit = BigDecimal.ZERO;
    Date _max = getMaxeffdate11(conn);
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_colval cusloanlimit ");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'CUSLOANLIMIT' ");
      sql.append("    and s_effdate  = ?date ");
      sql.setParameter("date", _max);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        cusloanlimit =  new BigDecimal(rs.getString("cusloanlimit"));
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    } 
    return cusloanlimit;
  }
  
  /**
   * Same pattern as find_capitalmargfund for MINEQUITY, using getMaxeffdate2.
   */
  public BigDecimal find_minequity(Connection conn) {
    BigDecimal minequity = BigDecimal.ZERO;
    Date _max = getMaxeffdate2(conn);
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_colval minequity ");
      sql.append("   from jcc2 ");
      sql.append("  where s_category = 'CB' ");
      sql.append("    and s_colname  = 'MINEQUITY' ");
      sql.append("    and s_effdate  = ?date ");
      sql.setParameter("date", _max);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        minequity =  new BigDecimal(rs.getString("minequity"));
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    } 
    return minequity;
  }

  /**
   * Reads back the name stored by setExportfile2 under property file2.
   */
  public String getExportfile2() {
    return getProperty("file2");
  }

  /**
   * Runs the export in dependency order: configuration, temp tables, control file, restrict file.
   * refconn is passed as conn2, so the account query, the status log and the config write-backs
   * use it. An exception from these steps is logged and rethrown; most helpers catch and log their
   * own failures, so those do not reach here.
   */
  public int post(Connection conn, Connection refconn, String userid
                                 , String userbranch) throws Exception {
    log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    int rowinsert = 0;
    alib = new AccountLibrary(getGlobal());
    try {
         // init parameter 
         sbtp012s_prepareTCC2(conn);
         // Must follow sbtp012s_prepareTCC2, which sets g_nextduecalover.
         overduedate = dblib.getDimTime(refconn, PS.KNDATE, g_nextduecalover);
         String msg = "LOCKCANBUY1 "     +"[" + g_lockcanbuy1.trim() + "], ";
         msg += "LOCKCANBUY6 "     +"[" + g_lockcanbuy6.trim()  + "], " ;
         Trace.debug(msg);
         log(msg);
         msg = "NEXTDUECALOVER "   +"[" + g_nextduecalover     + "], ";
         msg += "OVERDUEDATE "      +"[" + overduedate + "] ";
         Trace.debug(msg);
         log(msg);
         create_temp(conn,refconn);
         update_out1(conn,refconn); // customer control
         update_out2(conn); // restrict
    } catch (Exception ex) {
        Trace.error(this, ex);
        throw ex;
    }
    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    // The return value is 1 when no failure reached post; such a failure is logged and passed on.
    rowinsert++;
    return rowinsert;
  }  

  /**
   * Cash balance from mcbl for market '1'; ZERO when the account has no row.
   */
  public BigDecimal r_cashbal_cur(Connection conn ,String _account) {
    BigDecimal cashbalance = BigDecimal.ZERO;
    KnSQL sql = new KnSQL(this);

    try {
      sql.append(" select s_cashbalance,s_account ");
      sql.append("   from mcbl ");
      sql.append("  where s_account = ?account ");
      sql.append("    and s_xchgmkt = '1'");
      sql.setParameter("account",_account);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        cashbalance = rs.getBigDecimal("s_cashbalance") ;
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
  
    return cashbalance;
  }
  
  /**
   * Loads each TCC2 setting in force on the run date into the g_ fields and replaces missing
   * values with defaults: "0" for the switches and lock modes, an empty string for the subtype
   * sets and 1 for NEXTDUECALOVER. A non-numeric NEXTDUECALOVER throws NumberFormatException out
   * to post.
   */
  public void sbtp012s_prepareTCC2(Connection conn) throws Exception {
    // KEEP Thousand of Value 0 := not keep 1 := keep 
    g_keepthdval   = dblib.getTCC2String(conn,"KEEPTHDVAL","REFERENCE",PS.KNDATE);
    if (!butil.isInset(g_keepthdval,"0,1",",")) {
      g_keepthdval = "0"; // not keep thousand for value 
    }
    g_custtype1    = dblib.getTCC2String(conn,"CUSTTYPE1","FOREIGNSUBTYPE",PS.KNDATE);
    if (g_custtype1 == null) {
      g_custtype1 = "";
    }
    g_custtype2    = dblib.getTCC2String(conn,"CUSTTYPE2","FOREIGNSUBTYPE",PS.KNDATE);
    if (g_custtype2 == null) {
      g_custtype2 = "";
    }
    g_custtype4    = dblib.getTCC2String(conn,"CUSTTYPE4","FOREIGNSUBTYPE",PS.KNDATE);
    if (g_custtype4 == null) {
      g_custtype4 = "";
    }
    g_custtype5    = dblib.getTCC2String(conn,"CUSTTYPE5","FOREIGNSUBTYPE",PS.KNDATE); 
    if (g_custtype5 == null) {
      g_custtype5 = "";
    }
    g_lockcanbuy1  = dblib.getTCC2String(conn,"LOCKCANBUY1","TRADE",PS.KNDATE);
    if (g_lockcanbuy1 == null) {
      g_lockcanbuy1 = "0"; // no lock
    }
    g_lockcanbuy6  = dblib.getTCC2String(conn,"LOCKCANBUY6","TRADE",PS.KNDATE);
    if (g_lockcanbuy6 == null) {
      g_lockcanbuy6 = "0"; // no lock
    }
    String tmpnext = dblib.getTCC2String(conn,"NEXTDUECALOVER","TRADE",PS.KNDATE);
    if (tmpnext == null) {
      g_nextduecalover   = 1; // : next over due begin if remain over this days
    } else {
      g_nextduecalover = Integer.parseInt(tmpnext);
    }
    g_equitylockcanbuy  = dblib.getTCC2String(conn,"EQUITYLOCKCANBUY","TRADE",PS.KNDATE);
    if (g_equitylockcanbuy == null || g_equitylockcanbuy.length() == 0) {
      g_equitylockcanbuy = "0"; // no lock
    }
    
    // PCTDEFMRV serves as both switch and value: when present its value becomes g_mrvrate and the
    // field is rewritten to "1"; a non-numeric value makes new BigDecimal throw.
    g_pctbefmrv = dblib.getTCC2String(conn,"PCTDEFMRV","CB",PS.KNDATE);
    if (g_pctbefmrv == null) {
      g_pctbefmrv = "0";
    } else {
      g_mrvrate = new BigDecimal(g_pctbefmrv);
      g_pctbefmrv = "1";
    }
    
    g_maxacloan = dblib.getTCC2String(conn,"GRMAXACLOAN","CB",PS.KNDATE);
    if (g_maxacloan == null) {
      g_maxacloan = "0";
    }
    
    g_calloantloc = dblib.getTCC2String(conn,"CALLOANTLOC","CALLINEAVAIL",PS.KNDATE);
    if (g_calloantloc == null || g_calloantloc.length() == 0) {
      g_calloantloc = "0";
    }  
  }

  public void setExportfile2(String file2) {
    setProperty("file2", file2);
  }
  /**
   * Copies the gracloan groups whose effective range covers the run date into temp_gracloan for
   * c_SelAcLoan.
   */
  public void temp_gracloan(Connection conn) {
    try {
      boolean informix = KN0001.isINFORMIX(conn);
      String temp_gracloan = getTableName(conn,"temp_gracloan");
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_group,s_maxloan ");
      if (!informix) {
        sql.append("into " + temp_gracloan); 
      }
      sql.append("   from gracloan ");
      sql.append("  where ?effdate >= s_effdate and ?enddate <= s_enddate ");
      if (informix) {
        sql.append(" into temp " + temp_gracloan  + " with no log");
      }
      sql.setParameter("effdate", PS.KNDATE);
      sql.setParameter("enddate", PS.KNDATE);
      sql.executeUpdate(conn);
    } catch (Exception ex) {
      Trace.error(this,ex);
    }
  }
  /**
   * Copies accounts with a status 'N', side 'B' tsbla row covering the run date into temp_tsbla,
   * read by c_SelTSBlA.
   */
  public void temp_tsbla(Connection conn) {
    try {
      boolean informix = KN0001.isINFORMIX(conn);
      String temp_tsbla = getTableName(conn,"temp_tsbla");
      KnSQL sql = new KnSQL(this);
      sql.append(" select s_account,s_enablesbl ");
      if (!informix) {
        sql.append("into " + temp_tsbla); 
      }
      sql.append("   from tsbla ");
      sql.append("  where s_effdate <= ?date1 and s_enddate>= ?date2 ");
      sql.append("    and s_acctstatus = 'N' ");
      sql.append("    and s_sblside = 'B' ");
      if (informix) {
        sql.append(" into temp " + temp_tsbla  + " with no log");
      }
      sql.setParameter("date1", PS.KNDATE);
      sql.setParameter("date2", PS.KNDATE);
      sql.executeUpdate(conn);
    } catch (Exception ex) {
      Trace.error(this,ex);
    }
  }
  
  /**
   * Returns the tax rate of the newest tfst row not after the run date, ordering descending and
   * taking the first row; ZERO when there is none.
   */
  public BigDecimal TFST_cur(Connection conn) {
    ResultSet rs = null;
    BigDecimal taxrate = BigDecimal.ZERO;
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_effdate,s_taxrate ");
      sql.append("   from tfst ");
      sql.append("  where s_effdate <= ?date ");
      sql.append("  order by s_effdate desc");
      sql.setParameter("date", PS.KNDATE);
      rs = sql.executeQuery(conn);
      if (rs.next()) {
        taxrate = rs.getBigDecimal("s_taxrate");
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this,ex);
    }
    return taxrate;
  }
  
  /**
   * Maps the first matching portal_tpa row to "Y" for s_itradeflag "1" and to "N" for any other
   * flag or no row; a row matches when s_effdate is on or before _effdate and s_enddate is after
   * _enddate. A failed query returns the empty string.
   */
  public String tpa_cur(Connection conn,String _account,Date _effdate, Date _enddate) {
    String itradeflag = "";
    try {
      KnSQL sql = new KnSQL(this);
      sql.clear();
      sql.append(" select s_itradeflag ");
      sql.append("   from portal_tpa ");
      sql.append("    where s_account = ?account ");
      sql.append("      and s_effdate <= ?effdate ");
      sql.append("       and s_enddate > ?enddate ");
      sql.setParameter("account", _account);
      sql.setParameter("effdate", _effdate);
      sql.setParameter("enddate", _enddate);
      ResultSet rs = sql.executeQuery(conn);
      if (rs.next()) {
        if (rs.getString("s_itradeflag").equals("1")) {
          itradeflag = "Y";
        } else {
          itradeflag = "N";
        }
      } else {
        itradeflag = "N";
      }
      rs.close();
    } catch (Exception ex) {
      Trace.error(this, ex);
    }
    return itradeflag;
  }
}
