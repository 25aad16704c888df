/*
 * Exports trader reference data to two text files built from fixed-length fields. mainExport first
 * runs update_out1, which reads joined tus and kstrd rows valid on PS.KNDATE, maps each row into a
 * HashMap of named string fields, and lets conString1 run them through chkLength into the shared
 * buffer, which is written once per row. It then runs update_out2, which reads trader group and
 * supervisor pairs from kstrdg and writes them through conString2 into the second file. The shared
 * buffer holds only the current record, so each record must be written before the next conString
 * call. A failure in the first export is rethrown and stops the run, but a failure in the second
 * is only logged.
 */
package com.fs.sba.post;

import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.KSTRDContent;
import com.fs.dev.smart.db.TUSContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class SBTC005 extends SBAExport {
  /**
   * Cap used when KEEPTHDVAL is not "0": an amount that fsutil.lt does not report as below it is
   * written as the fixed string "9999999999.99" instead of being formatted.
   */
  public static final BigDecimal BIG_10 = new BigDecimal(9999999999.990D);
  /**
   * Cap used when KEEPTHDVAL is "0". It is compared against the raw amount before that amount is
   * divided by ONE_THOUSAND.
   */
  public static final BigDecimal BIG_13 = new BigDecimal(9999999999999.99D);
  
  /**
   * Builds one trader record in the shared buffer from the 27 entries of out_rec, appended in a
   * fixed order that sets the column order of the file. Every key must be present with a non-null
   * value, because toString is called on each one. A missing key throws NullPointerException,
   * which update_out1 wraps and rethrows.
   */
  private void conString1(HashMap out_rec) {
    String trad_id = out_rec.get("trad_id").toString();
    String userename = out_rec.get("userename").toString();
    String password = out_rec.get("password").toString();
    String trad_type = out_rec.get("trad_type").toString();
    String sup_id = out_rec.get("sup_id").toString();
    String trad_grp = out_rec.get("trad_grp").toString();
    String buy_auth_cr = out_rec.get("buy_auth_cr").toString();
    String sell_auth_cr = out_rec.get("sell_auth_cr").toString();
    String day_auth = out_rec.get("day_auth").toString();
    String set_id = out_rec.get("set_id").toString();
    String bsdc_id = out_rec.get("bsdc_id").toString();
    String percent_app = out_rec.get("percent_app").toString();
    String branch_id = out_rec.get("branch_id").toString();
    String chg_ord_zone = out_rec.get("chg_ord_zone").toString();
    String expire_date = out_rec.get("expire_date").toString();
    String key_ord_zone = out_rec.get("key_ord_zone").toString();
    String view_ord_zone = out_rec.get("view_ord_zone").toString();
    String can_appr_all = out_rec.get("can_appr_all").toString();
    String type_appr = out_rec.get("type_appr").toString();
    String can_short = out_rec.get("can_short").toString();
    String can_cover_short = out_rec.get("can_cover_short").toString();
    String ord_entry_style = out_rec.get("ord_entry_style").toString();
    String ord_entry_seq = out_rec.get("ord_entry_seq").toString();
    String view_ord_seq = out_rec.get("view_ord_seq").toString();
    String cancel_confirm = out_rec.get("cancel_confirm").toString();
    String buyordlimit = out_rec.get("buyordlimit").toString();
    String sellordlimit = out_rec.get("sellordlimit").toString();

    // Each length matches its formatted source. For example, the 13 used for amounts equals the
    // length of the pattern "0000000000.00", and the 10 for expire_date equals "yyyy/MM/dd".
    trad_id = chkLength(trad_id, 4, 0);
    userename = chkLength(userename, 50, 0);
    password = chkLength(password, 16, 0);
    trad_type = chkLength(trad_type, 1, 0);
    sup_id = chkLength(sup_id, 4, 0);
    trad_grp = chkLength(trad_grp, 4, 0);
    buy_auth_cr = chkLength(buy_auth_cr, 13, 0);
    sell_auth_cr = chkLength(sell_auth_cr, 13, 0);
    day_auth = chkLength(day_auth, 13, 0);
    set_id = chkLength(set_id, 4, 0);
    bsdc_id = chkLength(bsdc_id, 4, 0);
    percent_app = chkLength(percent_app, 3, 0);
    branch_id = chkLength(branch_id, 2, 0);
    chg_ord_zone = chkLength(chg_ord_zone, 1, 0);
    expire_date = chkLength(expire_date, 10, 0);
    key_ord_zone = chkLength(key_ord_zone, 1, 0);
    view_ord_zone = chkLength(view_ord_zone, 1, 0);
    can_appr_all = chkLength(can_appr_all, 1, 0);
    type_appr = chkLength(type_appr, 1, 0);
    can_short = chkLength(can_short, 1, 0);
    can_cover_short = chkLength(can_cover_short, 1, 0);
    ord_entry_style = chkLength(ord_entry_style, 1, 0);
    ord_entry_seq = chkLength(ord_entry_seq, 1, 0);
    view_ord_seq = chkLength(view_ord_seq, 1, 0);
    cancel_confirm = chkLength(cancel_confirm, 1, 0);
    buyordlimit =  chkLength(buyordlimit, 13, 0);
    sellordlimit =  chkLength(sellordlimit, 13, 0);

    // Clearing the buffer first keeps the previous row's text out of this record. No separator is
    // appended between records here.
    buffer.setLength(0);
    buffer.append(trad_id);
    buffer.append(userename);
    buffer.append(password);
    buffer.append(trad_type);
    buffer.append(sup_id);
    buffer.append(trad_grp);
    buffer.append(buy_auth_cr);
    buffer.append(sell_auth_cr);
    buffer.append(day_auth);
    buffer.append(set_id);
    buffer.append(bsdc_id);
    buffer.append(percent_app);
    buffer.append(branch_id);
    buffer.append(chg_ord_zone);
    buffer.append(expire_date);
    buffer.append(key_ord_zone);
    buffer.append(view_ord_zone);
    buffer.append(can_appr_all);
    buffer.append(type_appr);
    buffer.append(can_short);
    buffer.append(can_cover_short);
    buffer.append(ord_entry_style);
    buffer.append(ord_entry_seq);
    buffer.append(view_ord_seq);
    buffer.append(cancel_confirm);
    buffer.append(buyordlimit);
    buffer.append(sellordlimit);
    buffer.append("");
  }

  /**
   * Builds one group record from the trader group and supervisor values, each passed to chkLength
   * with length 4, and replaces any earlier contents of the buffer.
   */
  private void conString2(String trader_grp, String sup_grp) {

    trader_grp = chkLength(trader_grp, 4, 0);
    sup_grp = chkLength(sup_grp, 4, 0);

    buffer.setLength(0);
    buffer.append(trader_grp);
    buffer.append(sup_grp);
    buffer.append("");
  }

  /**
   * The statement is fetched before the result set is closed, because JDBC methods called on a
   * closed ResultSet throw. Close errors are swallowed so this cleanup inside finally blocks
   * cannot hide the exception being handled. A null rs does nothing.
   */
  private void closeResult(ResultSet rs) {
    if (rs == null)
      return;
    try {
      Statement st = rs.getStatement();
      rs.close();
      if (st != null)
        st.close();
    } catch (Exception e) {
    }
  }
  /**
   * Writes the trader file through createWriter() with no arguments, and counts rows in i for the
   * trace message. Any exception is logged and rethrown as a RuntimeException, so mainExport never
   * reaches update_out2. The result set and writer are closed on every path.
   */
  private void update_out1(Connection conn) {
    int i = 0;
    Writer writer = null;
    ResultSet rs = null;
    try {
      writer = createWriter();

      // Created lazily because conString1 writes into this shared field.
      if (buffer == null)
        buffer = new StringBuffer();

      KnSQL sql = new KnSQL(this);
      sql.append(" select x.*, y.* ");
      sql.append("   from tus x, kstrd y ");
      sql.append("  where x.s_userid = y.s_userid ");
      // The same kn_date value is bound to both placeholders. A trader is exported when its
      // effective date is on or before the run date and its kstrd close date is null or later.
      sql.append("    and x.s_effdate <= ?kn_date ");
      sql.append("    and (y.s_closedate is null or y.s_closedate > ?kn_date ) ");
      // Sorting by user id gives a repeatable record order in the file.
      sql.append("  order by x.s_userid");
      sql.setParameter("kn_date", PS.KNDATE);
      rs = sql.executeQuery(conn);

      while (rs.next()) {
        TUSContent Lr_TUS = new TUSContent();
        KSTRDContent Lr_KSTRD = new KSTRDContent();
        
        ExecuteData edata = new ExecuteData();
        // Both content beans retain from the same fetched row, so the tus and kstrd values always
        // describe the same joined trader.
        edata.fetchResult(rs);
        Lr_TUS.retain(edata,false);
        Lr_KSTRD.retain(edata,false);
        i++;

        HashMap out_rec = new HashMap();
        out_rec.put("trad_id",Lr_TUS.getUserid());
        // The English name is read directly from the result set column rather than through a
        // content bean.
        out_rec.put("userename",rs.getString("s_eusername"));
        // suspended traders are exported with a placeholder password
        if(Lr_KSTRD.getFlagauth().equals("S")) {
          out_rec.put("password","HE_WAS_SUSPENDED");
        } else {
          out_rec.put("password",Lr_TUS.getUserpassword());
        }
        out_rec.put("trad_type",Lr_KSTRD.getTradertype());
        out_rec.put("sup_id",Lr_KSTRD.getSupervisorgrp());
        // A null or empty trader group becomes "0000". Otherwise the value is parsed as a
        // BigDecimal and formatted to four digits, so "12" becomes "0012". A non-numeric group
        // throws, and that aborts the whole export.
        if(Lr_KSTRD.getTradergrp() == null || Lr_KSTRD.getTradergrp().equals(""))
          out_rec.put("trad_grp","0000");
        else
          out_rec.put("trad_grp",bformat.formatDecimal(new BigDecimal(Lr_KSTRD.getTradergrp()),"0000"));
        // KEEPTHDVAL "0": amounts are exported in thousands
        if(Lr_KSTRD.getOrderauth() == null) {
          // A null order authority is exported as zero formatted with the 13-character amount
          // pattern.
          out_rec.put("buy_auth_cr",bformat.formatDecimal(0,"0000000000.00"));
        } else {
          if(PS.KEEPTHDVAL.equals("0")) {
            // Amounts under BIG_13 are divided and formatted. Any larger amount is written as
            // "9999999999.99" regardless of its size, so it never exceeds the 13-character field.
            if(fsutil.lt(Lr_KSTRD.getOrderauth(),BIG_13)) {
              out_rec.put("buy_auth_cr",bformat.formatDecimal(Lr_KSTRD.getOrderauth().divide(ONE_THOUSAND),"0000000000.00"));
            } else {
              out_rec.put("buy_auth_cr","9999999999.99");
            }
          } else {
            if(fsutil.lt(Lr_KSTRD.getOrderauth(),BIG_10)) {
              out_rec.put("buy_auth_cr",bformat.formatDecimal(Lr_KSTRD.getOrderauth(),"0000000000.00"));
            } else {
              out_rec.put("buy_auth_cr","9999999999.99");
            }
          }
        }
        // The short-sell authority follows the same null, scaling and cap rules as the order
        // authority above.
        if(Lr_KSTRD.getShortsellap() == null) {
          out_rec.put("sell_auth_cr",bformat.formatDecimal(0,"0000000000.00"));
        } else {
          if(PS.KEEPTHDVAL.equals("0")) {
            if(fsutil.lt(Lr_KSTRD.getShortsellap(),BIG_13)) {
              out_rec.put("sell_auth_cr",bformat.formatDecimal(Lr_KSTRD.getShortsellap().divide(ONE_THOUSAND),"0000000000.00"));
            } else {
              out_rec.put("sell_auth_cr","9999999999.99");
            }
          } else {
            if(fsutil.lt(Lr_KSTRD.getShortsellap(),BIG_10)) {
              out_rec.put("sell_auth_cr",bformat.formatDecimal(Lr_KSTRD.getShortsellap(),"0000000000.00"));
            } else {
              out_rec.put("sell_auth_cr","9999999999.99");
            }
          }
        }
        // The day authority follows the same null, scaling and cap rules as well.
        if(Lr_KSTRD.getDayauth() == null) {
          out_rec.put("day_auth",bformat.formatDecimal(0,"0000000000.00"));
        } else {
          if(PS.KEEPTHDVAL.equals("0")) {
            if(fsutil.lt(Lr_KSTRD.getDayauth(),BIG_13)) {
              out_rec.put("day_auth",bformat.formatDecimal(Lr_KSTRD.getDayauth().divide(ONE_THOUSAND),"0000000000.00"));
            } else {
              out_rec.put("day_auth","9999999999.99");
            }
          } else {
            if(fsutil.lt(Lr_KSTRD.getDayauth(),BIG_10)) {
              out_rec.put("day_auth",bformat.formatDecimal(Lr_KSTRD.getDayauth(),"0000000000.00"));
            } else {
              out_rec.put("day_auth","9999999999.99");
            }
          }
        }
        out_rec.put("set_id",Lr_KSTRD.getSetid());
        // The bsdc column is always the constant "0000" and does not depend on the row.
        out_rec.put("bsdc_id","0000");
        if(Lr_KSTRD.getPctapprov() == null) {
          // A null approval percentage becomes zero formatted with the three-digit pattern "000".
          out_rec.put("percent_app",bformat.formatDecimal(0,"000"));
        } else {
          out_rec.put("percent_app",bformat.formatDecimal(Lr_KSTRD.getPctapprov(),"000"));
        }
        out_rec.put("branch_id",Lr_KSTRD.getFrontbranch());
        out_rec.put("chg_ord_zone",Lr_KSTRD.getFlagchange());
        // A password expiry date earlier than the fixed floor date is clamped to that floor, which
        // is written in the same yyyy/MM/dd form. Later dates are formatted as they are.
        if(fsutil.lt(Lr_TUS.getPasswordexpiredate(),FsUtility.strToDate("20040101","yyyymmdd"))) {
          out_rec.put("expire_date","2004/01/01");
        } else {
          out_rec.put("expire_date",bformat.formatDate(Lr_TUS.getPasswordexpiredate(),"yyyy/MM/dd"));
        }
        out_rec.put("key_ord_zone",Lr_KSTRD.getKeyorderzone());
        out_rec.put("view_ord_zone",Lr_KSTRD.getVieworderzone());
        out_rec.put("can_appr_all",Lr_KSTRD.getCanapproveall());
        out_rec.put("type_appr",Lr_KSTRD.getTypeapprove());
        out_rec.put("can_short",Lr_KSTRD.getCanshort());
        out_rec.put("can_cover_short",Lr_KSTRD.getCancovershort());
        out_rec.put("ord_entry_style",Lr_KSTRD.getOrderentrystyle());
        out_rec.put("ord_entry_seq",Lr_KSTRD.getOrderentryseq());
        out_rec.put("view_ord_seq",Lr_KSTRD.getVieworderseq());
        out_rec.put("cancel_confirm",Lr_KSTRD.getCancelconfirm());
        // The buy and sell order limits use the same KEEPTHDVAL scaling and the same caps as the
        // authorities. These two fields have no null branch.
        if(PS.KEEPTHDVAL.equals("0")) {
          if(fsutil.lt(Lr_KSTRD.getBuyordlimit(),BIG_13)) {
            out_rec.put("buyordlimit",bformat.formatDecimal(Lr_KSTRD.getBuyordlimit().divide(ONE_THOUSAND),"0000000000.00"));
          } else {
            out_rec.put("buyordlimit","9999999999.99");
          }
        } else {
          if(fsutil.lt(Lr_KSTRD.getBuyordlimit(),BIG_10)) {
            out_rec.put("buyordlimit",bformat.formatDecimal(Lr_KSTRD.getBuyordlimit(),"0000000000.00"));
          } else {
            out_rec.put("buyordlimit","9999999999.99");
          }
        }
        if(PS.KEEPTHDVAL.equals("0")) {
          if(fsutil.lt(Lr_KSTRD.getSellordlimit(),BIG_13)) {
            out_rec.put("sellordlimit",bformat.formatDecimal(Lr_KSTRD.getSellordlimit().divide(ONE_THOUSAND),"0000000000.00"));
          } else {
            out_rec.put("sellordlimit","9999999999.99");
          }
        } else {
          if(fsutil.lt(Lr_KSTRD.getSellordlimit(),BIG_10)) {
            out_rec.put("sellordlimit",bformat.formatDecimal(Lr_KSTRD.getSellordlimit(),"0000000000.00"));
          } else {
            out_rec.put("sellordlimit","9999999999.99");
          }
        }
        // conString1 overwrites the buffer, so the record must be written on the next line, before
        // the following row is processed.
        conString1(out_rec);

        writer.write(buffer.toString());
      }
      // i counts only rows fully mapped and written. An exception skips this message.
      Trace.debug("Export : " + getExportpath() + getExportfile() + " " + i + " rows");
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw new RuntimeException(ex);
    } finally {
      closeResult(rs);
      if (writer != null)
        try {
          writer.close();
        } catch (Exception e) {
        }
    }
  }
  
  /**
   * Writes the group file to getExportpath() plus getExportfile2(). Exceptions are logged but not
   * rethrown, so post still returns 1 when this part fails.
   */
  private void update_out2(Connection conn) {
    int i = 0;
    Writer writer = null;
    ResultSet rs = null;
    try {
      writer = createWriter(getExportpath() + getExportfile2());

      if (buffer == null)
        buffer = new StringBuffer();

      KnSQL sql = new KnSQL(this);
      sql.append(" select s_tradergrp, s_supervisor ");
      sql.append("  from kstrdg ");
      // Orders by the first and second selected columns, that is by trader group and then by
      // supervisor.
      sql.append("  order by 1, 2");
      rs = sql.executeQuery(conn);

      while (rs.next()) {
        i++;
        
        String trader_grp = rs.getString("s_tradergrp");
        String sup_grp = rs.getString("s_supervisor");
        
        conString2(trader_grp, sup_grp);
        writer.write(buffer.toString());
      }
      Trace.debug("Export " + i + " row");
      Trace.debug("Export file : " + getExportpath() + getExportfile2());
    } catch (Exception ex) {
      Trace.error(this, ex);
    } finally {
      closeResult(rs);
      if (writer != null)
        try {
          writer.close();
        } catch (Exception e) {
        }
    }
  }

  /**
   * The trader file is exported before the group file, and both use conn.
   */
  @Override
  protected void mainExport(Connection conn, Connection refconn) throws Exception {
    String msg = "Export Trader File Start..(" + getExportfile() + ")";
    Trace.debug(msg);
    update_out1(conn);
    
    msg = "Export Trader group File Start..(" + getExportfile2() + ")";
    Trace.debug(msg);
    update_out2(conn);
  }

  /**
   * rowinsert is 1 when the export completes. Exceptions from mainExport are logged and passed on
   * to the caller.
   */
  public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
    log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    int rowinsert = 0;

    try {
      log("Start Export");
      // An exception is logged here and also inside update_out1, so a failure of the trader file
      // shows up twice in the trace.
      mainExport(conn, refconn);
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    }

    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    // This line is reached only when mainExport returns normally, so the method returns 1 or
    // throws.
    rowinsert++;
    return rowinsert;
  }

  /**
   * Registers the program and section names and the default output names. The second file name is
   * stored under the property key "file2", which getExportfile2 reads back.
   */
  public SBTC005() {
    super("SBTC005");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBTC005");
    setExportfile("otrader.dat");
    setExportfile2("otrd_grp.dat");
  }

  /**
   * With no arguments this only prints usage. The process exits with status 1 after an error, else
   * 0.
   */
  public static void main(String[] args) {
    try {
      if (args.length > 0) {
        SBTC005 poster = new SBTC005();
        // Runs this export once from the command-line arguments, with the connection pool switched
        // off.
        poster.setConnectionPool(false);
        poster.mainpost(args);
      } else
        usage();
    } catch (SQLException ex) {
      ex.printStackTrace(System.err);
      // For SQL failures the vendor error code is also printed, then the process exits with status
      // 1.
      System.err.println("ERROR CODE : " + ex.getErrorCode());
      System.exit(1);
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    // Also reached after usage is printed, so a run with no arguments exits with status 0.
    System.exit(0);
  }

  public static void usage() {
    usage(SBTC005.class);
    usageInfo();
  }

  @Override
  public String fetchVersion() {
    // Adds this class's revision line to the parent's version text.
    return super.fetchVersion() + SBTC005.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation() {
    return "Export of SBTC005";
  }

  public String getExportfile2() {
    // Reads the same property that setExportfile2 stores, so it returns null until that setter or
    // the constructor has run.
    return getProperty("file2");
  }
  public void setExportfile2(String file2) {
    setProperty("file2", file2);
  }

}
