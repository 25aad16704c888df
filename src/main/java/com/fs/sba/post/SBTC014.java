/*
 * Exports a credit line per customer code to ocus_credit2.dat. post must call sbtp014s_prepareTCC2
 * before mainExport, because updateOut reads g_keepthdval. updateOut runs a two-part query and
 * scales or caps each credit amount by g_keepthdval. conString lays out each fixed-width record in
 * the shared buffer, and updateOut writes the buffer to the file after each row.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.template.SBAExport;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBTC014 extends SBAExport {
  public SBTC014() {
    super("SBTC014");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBTC014");
    setExportfile("ocus_credit2.dat");
  }

  public static void main(String[] args) {
    try {
      if (args.length > 0) {
        SBTC014 poster = new SBTC014();
        poster.setConnectionPool(false); // config disable pool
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

    System.exit(0);
  }

  public static void usage() {
    usage(SBTC014.class);
    usageInfo();
  }

  /**
   * Record layout: code (10), one space for market, credit (13), then a constant zero buy total.
   * Each call replaces the buffer's previous contents.
   */
  private void conString(String custcode, String credit_limit) {
    String market = " ";
    String buy_total_cr = "0000000000.00";

    custcode = chkLength(custcode, 10);
    credit_limit = chkLength(credit_limit, 13);

    buffer.setLength(0);
    buffer.append(custcode);
    buffer.append(market);
    buffer.append(credit_limit);
    buffer.append(buy_total_cr);
    buffer.append("\n");
  }

  public int post(Connection conn, Connection rconn, String logname,
                  String userbranch) throws Exception {
    log("Post with user id [" + logname + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

    int rowinsert = 0;
    try {
      sbtp014s_prepareTCC2(conn);

      String msg = "Export Customer Credit2 File Start..";
      Trace.debug(msg);
      log(msg);

      mainExport (conn, rconn);

    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    }

    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    rowinsert++;
    return rowinsert;
  }

  protected int updateOut(Connection conn, Connection rconn) throws Exception {
    int count = 0;
    KnSQL sql = new KnSQL(this);

    Writer writer = null;
    ResultSet rs = null;
    try {
      writer = createWriter();
      if (buffer == null) {
        buffer = new StringBuffer();
      }

      // The first branch takes customers from tcustcredit that have no tjcrl entry. The second
      // takes control accounts from tjcrl, renamed to s_custcode. Both require an open account
      // with status effective by the run date, exchange market '1' and cash-credit flag not 'A'.
      sql.append(" select distinct a.s_custcode,a.s_appcreditline ");
      sql.append("   from tcustcredit a,tacc b,taccstatus c ");
      sql.append(
          "      where a.s_custcode not in (select s_custcode from tjcrl) ");

      sql.append("        and a.s_xchgmkt = '1' ");
      sql.append("        and c.s_xchgmkt = '1' ");
      sql.append("        and (b.s_closedate is null or b.s_closedate > ?date ) ");
      sql.append("        and c.s_effdate <= ?date \n ");
      sql.append("        and c.s_cashcreditflag <> 'A' ");
      sql.append("        and a.s_custcode = b.s_custcode ");
      sql.append("        and b.s_custacct = c.s_custacct ");
      sql.append("        and b.s_custcode = c.s_custcode ");
      // union all keeps rows that appear in both branches, and the final order by sorts the
      // combined rows by code.
      sql.append("      union all ");

      sql.append(
          "     select distinct a.s_ctrlaccount as s_custcode,a.s_ctrlappcredit as s_appcreditline");
      sql.append("       from tjcrl a,tacc b,taccstatus c ");
      sql.append("      where a.s_xchgmkt = '1' ");
      sql.append("        and c.s_xchgmkt = '1' ");
      sql.append("        and (b.s_closedate is null or b.s_closedate > ?date ) ");
      sql.append("        and c.s_effdate <= ?date \n ");
      sql.append("        and c.s_cashcreditflag <> 'A' ");
      sql.append("        and a.s_custcode = b.s_custcode ");
      sql.append("        and b.s_custacct = c.s_custacct ");
      sql.append("        and b.s_custcode = c.s_custcode ");
      sql.append("      order by a.s_custcode ");

      sql.setParameter("date", PS.KNDATE);

      // Unlike SBTC010, this query runs on conn.
      rs = sql.executeQuery(conn);

      String custcode = null;
      BigDecimal appcredit = null;

      while (rs.next()) {
        count++;
        custcode = rs.getString("s_custcode");
        appcredit = rs.getBigDecimal("s_appcreditline");
        String credit_limit;

        // With "0", amounts below BIG_13 are divided by ONE_THOUSAND; for example, 5000000 becomes
        // 5000. With "1", amounts below BIG_10 are formatted unscaled. Amounts at or above the
        // threshold are written as 9999999999.99. Negative amounts go through the same unsigned
        // pattern.
        if (g_keepthdval.equals("0")) {
          if (fsutil.lt(appcredit,BIG_13)) {
            credit_limit = bformat.formatDecimal(appcredit.divide(SBAExport.ONE_THOUSAND),"0000000000.00");
          } else {
            credit_limit = "9999999999.99";
          }
        } else if (fsutil.lt(appcredit,BIG_10)) {
          credit_limit = bformat.formatDecimal(appcredit,"0000000000.00");
        } else {
          credit_limit = "9999999999.99";
        }

        conString(custcode, credit_limit);
        writer.write(buffer.toString());
      }
      String msg = "Export " + count + " OK.";
      if (count > 0) {
        msg += ("\nPlease look in " + getExportpath() + getExportfile());
      }
      Trace.debug(msg);

    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;

    } finally {
      // The statement is taken from the result set and closed along with it. Errors while closing
      // are ignored so that the writer is still closed.
      if (rs != null) {
        try {
          Statement st = rs.getStatement();
          rs.close();
          if (st != null) {
            st.close();
          }
        } catch (Exception x) {
        }
      }
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception x) {
        }
      }
    }
    return count;

  }

  public String fetchVersion() {
    String retn = super.fetchVersion();
    retn += SBTC014.class + "=$Revision: 1.1 $\n";
    return retn;
  }

  public String getInformation() {
    return "Export of SBTC014";
  }

  /**
   * Must run before mainExport, because updateOut reads g_keepthdval. "0" and "1" are kept as
   * read; any other value, or none, becomes "0".
   */
  public void sbtp014s_prepareTCC2(Connection conn) throws Exception {
    g_keepthdval = dblib.getTCC2String(conn, "KEEPTHDVAL", "REFERENCE", PS.KNDATE);
    if (!butil.isInset(g_keepthdval, "0,1", ",")) {
      g_keepthdval = "0";
    }
  }
  /**
   * Both thresholds are built from double literals, so each holds that double's exact binary
   * value, close to 9999999999.99 and 9999999999999.99.
   */
  public static final BigDecimal BIG_10 = new BigDecimal(9.99999999999E09);
  public static final BigDecimal BIG_13 = new BigDecimal(9.99999999999999E12);
  private String g_keepthdval;

}
