/*
 * Exports one fixed-width line per active account to ocus_mas.dat. post first reads the KEEPTHDVAL
 * reference setting into g_keepthdval and then calls the inherited mainExport. updateOut uses
 * g_keepthdval to scale and cap each credit line. For each row of its customer/account query,
 * updateOut fills a field map. conString then rewrites the shared buffer with the padded fields,
 * and updateOut writes the buffer to the file.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAExport;
import com.fs.smarte.SmarteUtil;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SBTC010 extends SBAExport {
  public SBTC010() {
    super("SBTC010");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBTC010");
    setExportfile("ocus_mas.dat");
  }

  /**
   * Runs only when arguments are given; with none it prints usage and exits with status 0.
   */
  public static void main(String[] args) {
    try {
      if (args.length > 0) {
        SBTC010 poster = new SBTC010();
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

    // The exit status is 0 only when no exception was caught.
    System.exit(0);
  }

  public static void usage() {
    usage(SBTC010.class);
    usageInfo();
  }

  /**
   * Rebuilds the inherited buffer as one record: account 10, name 50, password 16, credit 13 and
   * expiry date 10, each passed through chkLength in that order. setLength(0) discards the
   * previous row's record, so the caller must write the buffer before the next call.
   */
  private void conString(HashMap out_rec) {
    String cust_code = out_rec.get("cust_code").toString();
    String name = out_rec.get("name").toString();
    String password = out_rec.get("password").toString();
    String total_credit = out_rec.get("total_credit").toString();
    String expiredate = out_rec.get("expiredate").toString();

    cust_code = chkLength(cust_code, 10);
    name = chkLength(name, 50);
    password = chkLength(password, 16);
    total_credit = chkLength(total_credit, 13);
    expiredate = chkLength(expiredate, 10);

    buffer.setLength(0);
    buffer.append(cust_code);
    buffer.append(name);
    buffer.append(password);
    buffer.append(total_credit);
    buffer.append(expiredate);
    buffer.append("\n");
  }

  public int post(Connection conn, Connection rconn, String logname,
                  String userbranch) throws Exception {
    log("Post with user id [" + logname + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

    int rowinsert = 0;
    try {
      // The value is looked up for PS.KNDATE and must be set before mainExport, because updateOut
      // reads it for every row.
      g_keepthdval = dblib.getTCC2String (conn,"KEEPTHDVAL", "REFERENCE", PS.KNDATE);
      // "0" and "1" are kept as read; any other value falls back to "0".
      if (!butil.isInset(g_keepthdval, "0,1", ",")) { g_keepthdval = "0"; }
      mainExport (conn, rconn);

    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    }

    log("End for Process.");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
    // Failures inside the export are logged and rethrown; a normal return gives 1.
    rowinsert++;
    return rowinsert;
  }

  /**
   * Returns the number of rows written. An exception ends the loop early and is rethrown; rows
   * already written stay in the file and the writer is still closed.
   */
  protected int updateOut(Connection conn, Connection rconn) throws Exception {
    int count = 0;
    String custname = "";

    KnSQL sql = null;
    Writer writer = null;
    try {
      writer = createWriter();
      if (buffer == null) {
        buffer = new StringBuffer();
      }

      // Selects accounts on exchange market '1' with status 'N' that are still open on the run
      // date, joined to customer and password data and sorted by account number.
      sql = new KnSQL(this);
      sql.append(" select a.s_custtype,c.s_custacct,a.s_custcode,c.s_account, ");
      sql.append("        a.s_ename,a.s_esurname,a.s_etitle,b.s_appcreditline, ");
      sql.append("        b.s_mktid,b.s_lineeffective,d.s_passwordexpire,d.s_custpassword \n");
      sql.append("   from tcust a,taccstatus b,tacc c ,tcustinfo2 d");
      sql.append("  where (c.s_closedate is null or c.s_closedate > ?kndate ) ");
      sql.append("    and b.s_xchgmkt    = '1' ");
      sql.append("    and b.s_acctstatus = 'N' ");
      sql.append("    and a.s_custcode   = b.s_custcode ");
      sql.append("    and b.s_custacct = c.s_custacct ");
      sql.append("    and a.s_custcode = c.s_custcode ");
      sql.append("    and a.s_custcode = d.s_custcode ");
      sql.append("  order by s_account");

      sql.setParameter("kndate", PS.KNDATE);

      // The query runs on rconn, not on conn.
      ResultSet rs = sql.executeQuery(rconn);

      HashMap out_rec = null;

      while (rs.next()) {
        count++;
        out_rec = new HashMap();
        out_rec.put("cust_code", rs.getString("s_account"));
        // Null name parts become blank before trimming, and the outer trim drops the spaces left
        // by an empty title or surname.
        custname  = SmarteUtil.isNullToBlank(rs.getString("s_etitle")).toString().trim() +
                    " " + SmarteUtil.isNullToBlank(rs.getString("s_ename")).toString().trim() +
                    " " + SmarteUtil.isNullToBlank(rs.getString("s_esurname")).toString().trim();
        custname = custname.trim();
        // Forces the name to exactly 43 characters so the market id suffix starts at a fixed
        // column. For example, "MR JOHN DOE" (11 chars) gets 32 spaces, then "(" + s_mktid + ")"
        // is appended.
        if (custname.length() < 43) {
         for (int lencu = custname.length(); lencu < 43; lencu++) {
            custname = custname + " ";
          }
        } else if (custname.length() > 43) {
          custname = custname.substring(0,43);
        }
        custname += "(" + rs.getString("s_mktid").trim()+ ")";
        out_rec.put("name", custname);

        // A missing password is written as a single space rather than null, because conString
        // calls toString on every field.
        if (rs.getString("s_custpassword") != null) {
            out_rec.put("password", rs.getString("s_custpassword"));
        } else {
            out_rec.put("password", " ");
        }

        // Zero and positive credit lines take the first branch and use the unsigned pattern.
        // Negative lines take the second branch and use a pattern with a leading minus.
        if (fsutil.ge(rs.getBigDecimal("s_appcreditline"),BigDecimal.ZERO)) {

          // When g_keepthdval is "0", the amount is later divided by ONE_THOUSAND, so the
          // threshold is 1000 times larger than for "1". Amounts above it are written as the cap
          // 9999999999.99.
          if ((g_keepthdval.equals("0") && fsutil.gt(rs.getBigDecimal("s_appcreditline"), "9999999999999.99"))||
              (g_keepthdval.equals("1") && fsutil.gt(rs.getBigDecimal("s_appcreditline"), "9999999999.99"))) {
            out_rec.put("total_credit", "9999999999.99");
          } else if (g_keepthdval.equals("0")) {
            // With "0", for example, 2500000 is divided to 2500 before being formatted with the
            // pattern.
            out_rec.put("total_credit", bformat.formatDecimal(rs.getBigDecimal("s_appcreditline").divide(SBAExport.ONE_THOUSAND),"0000000000.00"));
          } else {
            out_rec.put("total_credit", bformat.formatDecimal(rs.getBigDecimal("s_appcreditline"), "0000000000.00"));
          }
        } else {
          // The negative side mirrors the positive one: below -999999999999.99 for "0", or below
          // -999999999.99 for "1", the floor -999999999.99 is written.
          if ((g_keepthdval.equals("0") && fsutil.lt(rs.getBigDecimal("s_appcreditline"), "-999999999999.99"))||
              (g_keepthdval.equals("1") && fsutil.lt(rs.getBigDecimal("s_appcreditline"), "-999999999.99"))) {
            out_rec.put("total_credit", "-999999999.99");
          } else if (g_keepthdval.equals("0")) {
            out_rec.put("total_credit", bformat.formatDecimal(rs.getBigDecimal("s_appcreditline").divide(SBAExport.ONE_THOUSAND),"-000000000.00"));
          } else {
            out_rec.put("total_credit", bformat.formatDecimal(rs.getBigDecimal("s_appcreditline"), "-000000000.00"));
          }
        }
        // -- password expire
        if (fsutil.ne(rs.getDate("s_passwordexpire"),FsUtility.strToDate("99991231","yyyymmdd"))) {
          out_rec.put("expiredate", "2000/01/01");
        } else {
          out_rec.put("expiredate", "9999/12/31");
        }
        conString(out_rec);
        writer.write(buffer.toString());
      }
      Trace.debug("Export : " + getExportpath() + getExportfile() + " " + count + " row");
    } catch (Exception ex) {
      Trace.error(this, ex);
      throw ex;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception x) {}
      }
    }
    return count;
  }

  public String fetchVersion() {
    String retn = super.fetchVersion();
    retn += SBTC010.class + "=$Revision: 1.1 $\n";
    return retn;
  }

  public String getInformation() {
    return "Export of SBTC010";
  }

  private String g_keepthdval;
}
