/*
 * Computes a sales tax on 'SE' and 'SH' trades of configured customer groups in listed shares, and
 * writes the tax (s_dutycust) and the net amount (s_amt) back into jtr and htr. post runs the
 * steps in a fixed order. prepareTCC2 loads the settings. createTempTCT builds the customer temp
 * table from them. createTempTMST2 builds the share temp table. createTempJTR joins both with jtr,
 * so it must run last. Each account's trades are then taxed one by one, either each on its own
 * amount or by sharing out one account-wide tax.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBTP260 extends SBAPost {

  /**
   * Comma-separated subtype lists for customer types 1 to 5, loaded by prepareTCC2; a null or
   * blank list leaves that type out of tmp_tct.
   */
  private String G_CUSTTYPE1 = "";
  private String G_CUSTTYPE2 = "";
  private String G_CUSTTYPE3 = "";
  private String G_CUSTTYPE4 = "";
  private String G_CUSTTYPE5 = "";
  /**
   * Either "1" (tax each trade on its own amount) or "2" (share out an account-wide tax);
   * prepareTCC2 falls back to "1".
   */
  private String G_METHODCALTAX = "";
  /**
   * "1" rounds each trade's tax to a whole number; prepareTCC2 sets "0" when the setting is
   * missing.
   */
  private String G_NoFraction = "";
  private BigDecimal G_ZERO = BigDecimal.ZERO;
  /**
   * Divisor that turns the stored percentage rate into a fraction.
   */
  private BigDecimal G_HUNDRED = ONE_HUNDRED;

  /**
   * Registers the program name and the config sections the base poster reads.
   */
  public SBTP260() {
    super("SBTP260");
    this.setSection("SBAV");
    this.setCenterSection("REFERENCE");
    this.setGlobalSection(null);
    this.setProgram("SBTP260");
  }

  /**
   * Posts only when arguments are given, otherwise prints usage; exits with 1 on any failure and 0
   * otherwise.
   */
  public static void main(String[] args) {
    try {
      if(args.length > 0) {
        SBTP260 poster = new SBTP260();
        poster.setConnectionPool(false);
        poster.mainpost(args);
      }else {
        SBTP260.usage();
      }
    }catch(SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println("ERROR CODE : " + ex.getErrorCode());
      System.exit(1);
    }catch(Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    System.exit(0);
  }

  public static void usage() {
    usage(SBTP260.class);
    usageInfo();
  }

  /**
   * Builds temp_jtr from SE and SH jtr rows whose customer is in tmp_tct and whose share is in
   * temp_tmst2, so both tables must already exist. Informix takes the "into temp ... with no log"
   * clause after the where clause; other databases take "into table" after the select list.
   */
  public void createTempJTR(Connection conn)
  throws Exception {
    boolean informix = KN0001.isINFORMIX(conn);
    String temp_jtr  = getTableName(conn, "temp_jtr");
    String tmp_tct   = getTableName(conn, "tmp_tct");
    String temp_tmst2 = getTableName(conn, "temp_tmst2");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.s_reftype, a.s_refdate, a.s_refno, s_account, ");
    knsql.append("       a.s_unit, a.s_price, a.s_commsub ");
    if(!informix) {
      knsql.append("into " + temp_jtr + " ");
    }
    knsql.append("  from jtr a, " + tmp_tct + " b, " + temp_tmst2 + " c ");
    knsql.append(" where a.s_reftype in ('SE','SH') ");
    knsql.append("   and a.s_custcode  = b.s_custcode ");
    knsql.append("   and a.s_sharecode = c.s_sharecode ");
    if(informix) {
      knsql.append(" into temp " + temp_jtr + " with no log");
    }

    knsql.executeUpdate(conn);
  }

  /**
   * Joins one select per configured customer type with "union all". Returns 0 without running SQL
   * when no type is configured, and 1 after creating tmp_tct.
   */
  public int createTempTCT(Connection conn,Connection refconn)
  throws Exception {
    boolean informix = KN0001.isINFORMIX(conn);
    String tmp_tct   = getTableName(conn, "tmp_tct");
    String SelStr1 = "";
    String SelStr2 = "";
    KnSQL knsql = new KnSQL(this);

    // Only the first select that is added may carry the "into" clause, so each branch below clears
    // TempStr once used. For example, with types 1 and 3 set, the query becomes "select ... into
    // tmp_tct ... custtype '1' ... union all select ... custtype '3' ...".
    String TempStr = " into " + tmp_tct + " ";

    if (G_CUSTTYPE1 != null && G_CUSTTYPE1.trim().length() != 0) {
       SelStr1 = "select a.v_custcode s_custcode " + (informix ? "" : TempStr.trim()) +
                 "  from vtcust a, vtcustinfo b " +
                 " where a.v_custtype = '1' " +
                 "   and b.v_subtype in (" + BeanUtility.getFilterQoute(G_CUSTTYPE1).trim() + ") " +
                 "   and a.v_custcode = b.v_custcode ";
       TempStr = "";
    }
    if (G_CUSTTYPE2 != null && G_CUSTTYPE2.trim().length() != 0) {
       SelStr2 = "select a.v_custcode s_custcode  " + (informix ? "" : TempStr.trim()) +
                 "  from vtcust a, vtcustinfo b " +
                 " where a.v_custtype = '2' " +
                 "   and b.v_subtype in (" + BeanUtility.getFilterQoute(G_CUSTTYPE2).trim() + ") " +
                 "   and a.v_custcode = b.v_custcode ";
       if (SelStr1.trim().length() != 0)
          SelStr1 = SelStr1.trim() + " union all " + SelStr2;
       else
          SelStr1 = SelStr2;
       TempStr = "";
    }
    if (G_CUSTTYPE3 != null && G_CUSTTYPE3.trim().length() != 0) {
       SelStr2 = "select a.v_custcode s_custcode  " + (informix ? "" : TempStr.trim()) +
                 "  from vtcust a, vtcustinfo b " +
                 " where a.v_custtype = '3' " +
                 "   and b.v_subtype in (" + BeanUtility.getFilterQoute(G_CUSTTYPE3).trim() + ") " +
                 "   and a.v_custcode = b.v_custcode ";
       if (SelStr1.trim().length() != 0)
          SelStr1 = SelStr1.trim() + " union all " + SelStr2;
       else
          SelStr1 = SelStr2;
       TempStr = "";
    }
    if (G_CUSTTYPE4 != null && G_CUSTTYPE4.trim().length() != 0) {
       SelStr2 = "select a.v_custcode s_custcode  " + (informix ? "" : TempStr.trim()) +
                 "  from vtcust a, vtcustinfo b " +
                 " where a.v_custtype = '4' " +
                 "   and b.v_subtype in (" + BeanUtility.getFilterQoute(G_CUSTTYPE4).trim() + ") " +
                 "   and a.v_custcode = b.v_custcode ";
       if (SelStr1.trim().length() != 0)
          SelStr1 = SelStr1.trim() + " union all " + SelStr2;
       else
          SelStr1 = SelStr2;
       TempStr = "";
    }
    if (G_CUSTTYPE5 != null && G_CUSTTYPE5.trim().length() != 0) {
       SelStr2 = "select a.v_custcode s_custcode  " + (informix ? "" : TempStr.trim()) +
                 "  from vtcust a, vtcustinfo b " +
                 " where a.v_custtype = '5' " +
                 "   and b.v_subtype in (" + BeanUtility.getFilterQoute(G_CUSTTYPE5).trim() + ") " +
                 "   and a.v_custcode = b.v_custcode ";
       if (SelStr1.trim().length() != 0)
          SelStr1 = SelStr1.trim() + " union all " + SelStr2;
       else
          SelStr1 = SelStr2;
       TempStr = "";
    }

    // Returning 0 here tells post to stop before any temp table or update is made.
    if(SelStr1 == null || SelStr1.trim().length() == 0) {
      Trace.debug("Not Found Foreign Customer");
      return 0;
    }

    knsql.append(SelStr1);
    // On Informix the into-temp clause goes once after the whole union.
    if(informix) {
      knsql.append(" into temp " + tmp_tct + " with no log");
    }
    knsql.executeUpdate(conn);
    return 1;
  }

  /**
   * Collects share codes whose tmst2 row has s_selltax '1'; these are the only shares taxed.
   */
  public void createTempTMST2(Connection conn)
  throws Exception {
    boolean informix  = KN0001.isINFORMIX(conn);
    String temp_tmst2 = getTableName(conn, "temp_tmst2");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select b.s_sharecode ");
    if(!informix) {
      knsql.append("into " + temp_tmst2 + " ");
    }
    knsql.append("  from tmst2 a, tst b ");
    knsql.append(" where a.s_selltax = '1' ");
    knsql.append("   and a.s_shareid = b.s_shareid ");
    if(informix) {
      knsql.append(" into temp " + temp_tmst2 + " with no log");
    }

    knsql.executeUpdate(conn);
  }

  @Override
  public String fetchVersion() {
    return super.fetchVersion() +
           SBTP260.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation() {
    return "Post of SBTP260";
  }

  /**
   * Returns the rate with the latest effective date on or before PS.KNDATE. The descending order
   * makes that the first row. Returns zero when no rate is effective yet.
   */
  public BigDecimal getTaxrate(Connection conn)
  throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_effdate, s_taxrate ");
    knsql.append("  from tfst ");
    knsql.append(" where s_effdate <= ?s_effdate ");
    knsql.append(" order by s_effdate desc ");

    knsql.setParameter("s_effdate", PS.KNDATE);
    ResultSet rs = knsql.executeQuery(conn);
    try {
      if(rs != null && rs.next()) {
        return rs.getBigDecimal("s_taxrate");
      }
    } finally {
      closeResult(rs);
    }
    return BigDecimal.ZERO;
  }

  /**
   * Takes the Statement before closing the ResultSet, because JDBC throws when getStatement is
   * called on a closed result set; both are then released.
   */
  private static void closeResult(ResultSet rs) throws SQLException {
    if(rs == null) return;
    Statement st = rs.getStatement();
    rs.close();
    if(st != null) st.close();
  }

  /**
   * Sums unit times price over the account's temp_jtr rows; post uses this as the base for method
   * "2".
   */
  public BigDecimal getTotalAmt(Connection conn, String _account)
  throws Exception {
    String temp_jtr = getTableName(conn, "temp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_unit*s_price) total_amt ");
    knsql.append("  from " + temp_jtr + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.setParameter("s_account", _account);

    ResultSet rs = knsql.executeQuery(conn);
    try {
      if(rs != null && rs.next()) {
        return rs.getBigDecimal("total_amt");
      }
    } finally {
      closeResult(rs);
    }

    return BigDecimal.ZERO;
  }

  /**
   * Returns the total number of rows updated across jtr and htr. It returns 0 early when no
   * customer type is configured.
   */
  public int post(Connection conn, Connection refconn, String userid, String userbranch)
  throws Exception {

    int rowinsert  = 0;
    String l_account = "";
    String jtr_reftype = "";
    Date jtr_refdate = null;
    String jtr_refno = "";

    BigDecimal total_amt = G_ZERO;
    BigDecimal l_taxall = G_ZERO;
    BigDecimal l_amt = G_ZERO;
    BigDecimal l_tax = G_ZERO;
    BigDecimal jtr_unit = G_ZERO;
    BigDecimal jtr_price = G_ZERO;
    BigDecimal jtr_commsub = G_ZERO;
    BigDecimal jtr_amt = G_ZERO;

    log("Begin Process Calculating .....");
    prepareTCC2(conn);

    int ctemp = createTempTCT(conn,refconn);
    if (ctemp == 0)
       return 0;

    createTempTMST2(conn);
    createTempJTR(conn);

    BigDecimal tmp_taxrate = getTaxrate(conn);
    ResultSet rs_jtr = null;

    ResultSet rs_acct = retrieveAccount(conn);
    if(rs_acct == null) {
      return rowinsert;
    }
    while(rs_acct.next()) {
      l_account = rs_acct.getString("s_account");
      total_amt = G_ZERO;
      if (G_METHODCALTAX.equals("2")) {
         total_amt = getTotalAmt(conn, l_account);
         // Dividing by 100 is exact, so divide needs no scale here. With a rate of 10 and a total
         // of 1000, l_taxall is 100.
         l_taxall = total_amt.multiply(tmp_taxrate.divide(G_HUNDRED));
      }
      l_amt = G_ZERO;
      l_tax = G_ZERO;

      // Each account's trade result set is opened here and closed after its loop, before the next
      // account.
      rs_jtr = retrieveJTR(conn, l_account);
      while(rs_jtr.next()) {
        jtr_reftype = rs_jtr.getString("s_reftype");
        jtr_refdate = rs_jtr.getDate("s_refdate");
        jtr_refno = rs_jtr.getString("s_refno");
        jtr_unit = rs_jtr.getBigDecimal("s_unit");
        jtr_price = rs_jtr.getBigDecimal("s_price");
        jtr_commsub = rs_jtr.getBigDecimal("s_commsub");

        l_amt = jtr_unit.multiply(jtr_price);
        if (G_METHODCALTAX.equals("2")) {
           // A zero account total leaves the trade untaxed and unupdated.
           if (total_amt.compareTo(G_ZERO) == 0) {
              continue;
           }
           // Once this trade's amount equals what is left of the total, it takes the whole
           // remaining tax, so the shares add up to l_taxall. In the example, trades of 300 and
           // 700 get 100 × 0.3 = 30, then the remaining 70.
           if (l_amt.compareTo(total_amt) == 0)
              l_tax = l_taxall;
           else
              l_tax = l_taxall.multiply(l_amt.divide(total_amt,10,RoundingMode.HALF_UP));

           // The pool and the remaining total shrink by this trade's share. Rounding at 315 comes
           // later, so the pool is reduced by the unrounded tax.
           l_taxall = l_taxall.subtract(l_tax);
           total_amt = total_amt.subtract(l_amt);

        }else{
           // Method "1": each trade's tax is its own amount times the rate, e.g. 300 at rate 10
           // gives 30.
           l_tax = l_amt.multiply(tmp_taxrate.divide(G_HUNDRED));
        }
        if (G_NoFraction.equals("1")) {
            // Half-up to whole units, e.g. 12.5 becomes 13 and 12.4 becomes 12.
            l_tax = l_tax.setScale(0,BigDecimal.ROUND_HALF_UP);
        }
        // Net amount is gross minus s_commsub minus tax, e.g. 1000 − 15 − 100 = 885.
        jtr_amt = (jtr_unit.multiply(jtr_price)).subtract(jtr_commsub).subtract(l_tax);
        // The same reference key is updated in both jtr and htr; rowinsert counts the rows changed
        // in each.
        rowinsert += updateTax(conn, "jtr", jtr_reftype, jtr_refdate, jtr_refno, jtr_amt, l_tax);
        rowinsert += updateTax(conn, "htr", jtr_reftype, jtr_refdate, jtr_refno, jtr_amt, l_tax);
        log("Account = "+l_account.trim()+" Refer = "+jtr_reftype+"-"+jtr_refdate+"-"+jtr_refno+
            " DutyCust = "+l_tax+" Amt = "+jtr_amt);
      }
      closeResult(rs_jtr);
    }
    log("End for Process Calculating .....");
    return rowinsert;
  }

  /**
   * Reads all settings effective at PS.KNDATE; createTempTCT and post depend on these fields being
   * set first.
   */
  public void prepareTCC2(Connection conn) throws Exception {
    G_CUSTTYPE1 = dblib.getTCC2String(conn, "CUSTTYPE1","FOREIGNSUBTYPE",PS.KNDATE);
    G_CUSTTYPE2 = dblib.getTCC2String(conn, "CUSTTYPE2","FOREIGNSUBTYPE",PS.KNDATE);
    G_CUSTTYPE3 = dblib.getTCC2String(conn, "CUSTTYPE3","FOREIGNSUBTYPE",PS.KNDATE);
    G_CUSTTYPE4 = dblib.getTCC2String(conn, "CUSTTYPE4","FOREIGNSUBTYPE",PS.KNDATE);
    G_CUSTTYPE5 = dblib.getTCC2String(conn, "CUSTTYPE5","FOREIGNSUBTYPE",PS.KNDATE);

    G_METHODCALTAX = dblib.getTCC2String(conn, "METHODCALTAX","TRADE",PS.KNDATE);
    // Any value other than "1" or "2" falls back to per-trade tax.
    if (!butil.isInset(G_METHODCALTAX, "1,2")) G_METHODCALTAX = "1";

    G_NoFraction = dblib.getTCC2String(conn,"NOFRACTION","REFERENCE",PS.KNDATE);
    if(G_NoFraction == null || G_NoFraction.equals("")) G_NoFraction = "0";
  }

  /**
   * Returns an open result set of distinct accounts in temp_jtr; the caller walks and closes it.
   */
  public ResultSet retrieveAccount(Connection conn)
  throws Exception {
    String temp_jtr = getTableName(conn, "temp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select distinct s_account ");
    knsql.append("  from " + temp_jtr + " ");

    return knsql.executeQuery(conn);
  }

  /**
   * Returns every temp_jtr column for one account; post reads the reference key, unit, price and
   * s_commsub.
   */
  public ResultSet retrieveJTR(Connection conn, String _account)
  throws Exception {
    String temp_jtr = getTableName(conn, "temp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from " + temp_jtr + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.setParameter("s_account", _account);

    return knsql.executeQuery(conn);
  }

  /**
   * The table name is joined straight into the SQL, and the other values are bound as parameters.
   * It matches on s_reftype, s_refdate and s_refno and returns the number of rows changed, which
   * is 0 when the table has no such row.
   */
  public int updateTax(Connection conn, String _table, String _reftype,
                       Date _refdate, String _refno, BigDecimal _amt, BigDecimal _tax)
  throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update ");
    knsql.append(_table);
    knsql.append("   set s_amt = ?s_amt, s_dutycust = ?s_dutycust ");
    knsql.append(" where s_reftype = ?s_reftype ");
    knsql.append("   and s_refdate = ?s_refdate ");
    knsql.append("   and s_refno   = ?s_refno ");
    knsql.setParameter("s_amt", _amt);
    knsql.setParameter("s_dutycust", _tax);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    return knsql.executeUpdate(conn);
  }
}
