package com.fs.sba.postlib;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCCDContent;
import com.fs.dev.smart.db.LJCCDContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;

/**
 * Holds the fields and the query helpers that run stored procedures and SQL
 * for commission and order-adjustment calculations.
 */
public class SBTP010S6
    extends SBAPostUnit
{
  //***************************************************************************
  //Data Block ( Table Object, TableAdapter, PK )
  //***************************************************************************
  private SBTP010S1 sbtp010_1 = null;

  //***************************************************************************
  //Global Variable
  //***************************************************************************
  private String G_msg = "";
  /**
   * Default for amounts throughout; BigDecimal values are immutable, so one shared instance serves
   * every method.
   */
  private BigDecimal G_zero = BigDecimal.ZERO;
  /**
   * Divisor that turns percentage rates into fractions, so a rate of 0.25 becomes 0.0025 before it
   * multiplies an amount. Dividing by 100 always gives an exact decimal, which is why the unscaled
   * BigDecimal.divide calls that use it do not throw.
   */
  private BigDecimal G_HUNDRED = ONE_HUNDRED;
  /**
   * VAT percentage read from tvr at the start of cal_FloatingCommCust and used by
   * sbtp010_6_findvatamt; it stays zero until that call.
   */
  private BigDecimal G_VatRate = G_zero;
  /**
   * VAT flag of the customer being processed; cal_FloatingCommCust and sbtp010_6_AdjCommFixRate
   * refresh it only when the customer code changes.
   */
  private String G_Vatflag = "";
  /**
   * Label placed at the start of error messages; cal_FloatingCommCust sets it to "Account".
   */
  private String G_text = "";
  /**
   * "Y" only during the second phase of sbtp010_6_CalCommSplit. In that mode the _account argument
   * carries an order number, rates and minimums come from OrdAdjMinComm2, and the reuse of
   * commission already stored in jtr is skipped.
   */
  private String G_Split = "N";
  /**
   * Result of sbtp010_6_AllTransactionsAreOddLot for the current account; it is set before each
   * account is dispatched and passed to sbtp010_6_CalMPD.
   */
  private boolean G_AllTransODD = false;
  /**
   * TCC2 setting ADJFIXCOMM. "0" enables split-order processing and cal_Comm_Fix_rate; any other
   * value routes fixed-rate accounts to cal_Comm_Fix_DAY and makes sbtp010_6_AdjCommFixRate spread
   * VAT in proportion.
   */
  private String G_ADJFIXCOMM = "0";
  /**
   * TCC2 setting MAXMINPERDAY. With "1" the fixed-rate routines flag rows for the later
   * minimum-per-day pass instead of raising the commission at once.
   */
  private String G_AdjMaxPerDay = "0";
  /**
   * When "1", commissions and VAT are reformatted with the pattern "#############0", which drops
   * the fraction digits.
   */
  private String G_NoFraction = "0";
  /**
   * TCC2 setting ALLODDNOTCALMINDAY read by sbtp010_6_CalMPD. "0" always applies the minimum per
   * day. Other values skip it only when both odd-lot flags are true, except that with "2" an
   * account missing from TONM, or any account when TONM does not exist, still gets it.
   */
  private String G_AllOddLotNotCalMPD = "0";
  /**
   * Cached answer of sbtp010_6_AllTransactionsAreOddLot for the account held in G_Account2.
   */
  private boolean G_ALLODD = false;

  /**
   * Key of the cached TONM lookup, paired with G_Date; G_Result holds the answer for that pair.
   */
  private String G_Account = "x";
  /**
   * Key of the cached odd-lot answer in G_ALLODD; a different account forces a fresh scan of
   * tmp_jtr.
   */
  private String G_Account2 = "x";

  private java.sql.Date G_Date = null;

  /**
   * Cached TONM answer for G_Account and G_Date, returned as long as both keys match.
   */
  private boolean G_Result = false;
  /**
   * Set by sbtp010_6_optimization_ODDLOT from table existence. While it is false, the routines
   * never query tfss and use the account rate unchanged.
   */
  private boolean G_hasTFSS = false;
  /**
   * While this is false, sbtp010_6_CheckAccountCalMPD_2 treats every account as not listed and
   * never queries tonm.
   */
  private boolean G_hasTONM = false;

  /**
   * Delegates to the other constructor with a null global bean.
   */
  public SBTP010S6()
  {
    this(null);
  }

  /**
   * Passes the name "SBTP010S6" to SBAPostUnit and keeps the given global bean, which the JCCD
   * records and log rows later read through getGlobal().
   */
  public SBTP010S6(GlobalBean global)
  {
    super("SBTP010S6");
    this.setGlobalBean(global);
  }

  //*******************************************************************************************************
  //***** Cursors
  //*******************************************************************************************************
  private java.lang.String C_SelAdj1(Connection _conn, java.lang.String _orderno) throws Exception
  {
    // Resolves the account behind a split order. It returns s_account of the first OrdAdjMinComm2
    // row for the order, or the order number text itself when no row matches. _orderno must be
    // numeric, since Integer.parseInt throws NumberFormatException otherwise.
    String OrdAdjMinComm2 = getTableName(_conn, "OrdAdjMinComm2");
    String result = _orderno;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_account ");
    knsql.append("  from " + OrdAdjMinComm2 + " ");
    knsql.append(" where s_orderno = ?s_orderno ");
    knsql.setParameter("s_orderno", Integer.parseInt(_orderno));
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next())
      {
        result = rs.getString("s_account");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Runs p_cmethod_arate for the account, service type and date, and returns the executed
   * statement. cal_Comm_Fix_amt reads out-parameter 4 as the amount period ("O", "D" or "M") and
   * out-parameter 5 as the fixed amount, then closes the statement.
   */
  private CallableStatement C_SelCMETHOD_ARATE(Connection _conn, java.lang.String _account,
                                                java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_arate(?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _servicetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.CHAR);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  /**
   * Runs p_cmethod_frate and returns the statement still open. Callers read out-parameters 4, 5
   * and 6 as the rate, the minimum per order and the minimum per day, then close it.
   */
  private CallableStatement C_SelCMETHOD_FRATE(Connection _conn, java.lang.String _account,
                                           java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_frate(?,?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _servicetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.DECIMAL);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.registerOutParameter(6, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  /**
   * Runs p_cmethod_smin; callers read out-parameters 4 and 5 as the minimum per order and the
   * minimum per day, then close the statement.
   */
  private CallableStatement C_SelCMETHOD_SMIN(Connection _conn, java.lang.String _account,
                                           java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_smin(?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _servicetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.DECIMAL);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  /**
   * Unlike the other procedure helpers, this one reads its single out-parameter and closes the
   * statement itself. A null rate from p_cmethod_srate becomes zero, so an unknown share yields
   * zero commission rather than null.
   */
  private BigDecimal C_SelCMETHOD_SRATE(Connection _conn, java.lang.String _sharecode,
                                     java.lang.String _account, java.lang.String _servicetype,
                                     java.sql.Date _pdate) throws Exception
  {
    BigDecimal r_commrate = G_zero;
    CallableStatement cstmt = _conn.prepareCall("{ call p_cmethod_srate(?,?,?,?,?) }");
    cstmt.setString(1, _sharecode);
    cstmt.setString(2, _account);
    cstmt.setString(3, _servicetype);
    cstmt.setDate(4, _pdate);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    r_commrate = cstmt.getBigDecimal(5);
    if (r_commrate == null)
      r_commrate = G_zero;
    cstmt.close();
    return r_commrate;
  }

  /**
   * Runs p_cmethod_v with null as its first input. Callers read out-parameters 5 to 9 as the
   * volume, rate and customer methods, the minimum per order and the minimum per day, then close
   * the statement.
   */
  private CallableStatement C_SelCMETHOD_V(Connection _conn, java.lang.String _account,
                                        java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_v(?,?,?,?,?,?,?,?,?) }");
    cstmt.setString(1, null);
    cstmt.setString(2, _account);
    cstmt.setString(3, _servicetype);
    cstmt.setDate(4, _pdate);
    cstmt.registerOutParameter(5, Types.CHAR);
    cstmt.registerOutParameter(6, Types.CHAR);
    cstmt.registerOutParameter(7, Types.CHAR);
    cstmt.registerOutParameter(8, Types.DECIMAL);
    cstmt.registerOutParameter(9, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  /**
   * Returns the procedure's rows of rate tiers. Callers read columns 1, 2 and 3 by position as
   * from-volume, to-volume and rate. Their early breaks rely on the rows arriving in ascending
   * volume order.
   */
  private ResultSet C_SelCMETHOD_VRATE(Connection _conn, java.lang.String _account,
                                          java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_vrate(?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _servicetype);
    cstmt.setDate(3, _pdate);
    return cstmt.executeQuery();
  }

  /**
   * Finds the tcommpackage commission code for a package, market, service type and the share's
   * commission group on the date; the effective and end dates are inclusive. Only the first
   * matching row is used, and null means none. The subquery must give at most one group per share
   * code, or the database rejects the comparison.
   */
  private java.lang.String C_SelCommCode(Connection _conn, java.lang.String _packagetype,
                                         java.lang.String _xchgmkt,java.lang.String _sharecode,
                                         java.lang.String _servicetype,java.sql.Date _pdate) throws Exception
  {
    String result = null;

    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_commissioncode ");
    knsql.append("  from tcommpackage ");
    knsql.append(" where s_packagetype    = ?s_packagetype ");
    knsql.append("   and s_effdate       <= ?pdate ");
    knsql.append("   and s_enddate       >= ?pdate ");
    knsql.append("   and s_xchgmkt        = ?s_xchgmkt ");
    knsql.append("   and s_sharecommgroup = ");
    knsql.append("      (select s_sharecommgroup from tst,tmst ");
    knsql.append("        where tst.s_sharecode = ?s_sharecode ");
    knsql.append("          and tst.s_shareid   = tmst.s_shareid) ");
    knsql.append("   and s_servicetype    = ?s_servicetype ");
    knsql.setParameter("s_packagetype",_packagetype);
    knsql.setParameter("s_xchgmkt",_xchgmkt);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_servicetype",_servicetype);
    knsql.setParameter("pdate", _pdate);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null) {
      if (rs.next()) {
        result = rs.getString("s_commissioncode");
      }
    }
    rs.close();

    return result;
  }

  /**
   * Runs p_get_cpkt to get the package type that Ex_UpdJTR1 and the jccd master rows store.
   */
  private java.lang.String C_SelCPKT(Connection _conn, java.lang.String _account,
                                     java.lang.String _servicetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_get_cpkt(?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _servicetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.CHAR);
    cstmt.execute();
    // The CHAR out-parameter is returned as the driver gives it, so it may carry trailing padding.
    // The statement is closed once the value has been read.
    String result = cstmt.getString(4);
    cstmt.close();
    return result;
  }

  /**
   * Split-mode counterpart of C_SelCPKT: reads s_package of the order from OrdAdjMinComm2, or
   * returns null when the order has no row.
   */
  private java.lang.String C_SelCPKT2(Connection _conn, int _orderno) throws Exception
  {
    String OrdAdjMinComm2 = getTableName(_conn, "OrdAdjMinComm2");
    String result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_package ");
    knsql.append("  from " + OrdAdjMinComm2 + " ");
    knsql.append(" where s_orderno = ?s_orderno ");
    knsql.setParameter("s_orderno", _orderno);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next())
        result = rs.getString("s_package");
    }
    rs.close();
    return result;
  }

  /**
   * With a null account it selects every jccd row of the trade date; cal_FloatingCommCust uses
   * that form to log all rows before deleting them.
   */
  private ResultSet C_SelJCCD3(Connection _conn, java.lang.String _account) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    if (_account != null) {
      knsql.append(" and s_account = ?s_account ");
      knsql.setParameter("s_account", _account);
    }
    knsql.setParameter("s_tradedate", this.PS.KNDATE);
    return knsql.executeQuery(_conn);
  }

  /**
   * Sums the step rows that TempJCCD2 holds for the account, per order and tier. Several inserts
   * for one tier, one per reference, come back as a single row with totals, ordered by order and
   * lower bound for sbtp010_6_GenJCCD.
   */
  private ResultSet C_SelJCCD4(Connection _conn, java.lang.String _account) throws Exception
  {
    String TempJCCD2 = getTableName(_conn, "TempJCCD2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_commfromvol,s_commtovol,s_commrate, ");
    knsql.append("       sum(s_calvolume) s_calvolume,sum(s_commamt) s_commamt ");
    knsql.append("  from " + TempJCCD2 + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append(" group by s_orderno,s_commfromvol,s_commtovol,s_commrate ");
    knsql.append(" order by s_orderno,s_commfromvol,s_commtovol ");
    knsql.setParameter("s_account", _account);
    return knsql.executeQuery(_conn);
  }

  /**
   * Same grouping over TempJCCD3, which also carries the minimum per order that
   * sbtp010_6_find_mcomm writes.
   */
  private ResultSet C_SelJCCD5(Connection _conn, java.lang.String _account) throws Exception
  {
    String TempJCCD3 = getTableName(_conn, "TempJCCD3");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_commfromvol,s_commtovol,s_commrate, ");
    knsql.append("       s_minperord,sum(s_calvolume) s_calvolume,sum(s_commamt) s_commamt ");
    knsql.append("  from " + TempJCCD3 + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append(" group by s_orderno,s_commfromvol,s_commtovol,s_commrate,s_minperord ");
    knsql.append(" order by s_orderno,s_commfromvol,s_commtovol ");
    knsql.setParameter("s_account", _account);
    return knsql.executeQuery(_conn);
  }

  /**
   * Drives cal_FloatingCommCust with one row per account, customer and service type, plus the
   * method code from fn_get_cmethod for the date. Sorting by customer first lets the caller fetch
   * the VAT flag only when the customer changes. With post flag "0", only the user's branch is
   * processed.
   */
  private ResultSet C_SelJTR1(Connection _conn, java.lang.String _xchgmkt,
                              java.sql.Date _pdate) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select distinct s_account,s_custcode,s_servicetype, ");
    knsql.append("       "+getDBPrefix()+"fn_get_cmethod(s_account,s_servicetype,?pdate) s_calcomm ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_xchgmkt     = ?s_xchgmkt ");
    if (fsutil.eq(getPostflag(),"0")) {
      knsql.append(" and s_trxbranch = ?s_trxbranch ");
      knsql.setParameter("s_trxbranch", getUserbranch());
    }
    knsql.append(" order by s_custcode,s_account,s_calcomm ");
    knsql.setParameter("pdate", _pdate);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * Per-account totals of the rows that Ex_UpdJTR4 flagged 'F'. s_groupno holds the minimum per
   * day times 100, so max() recovers it: a minimum of 50.00 is stored as 5000 and the caller
   * divides it back to 50.
   */
  private ResultSet C_SelJTR10(Connection _conn, java.lang.String _xchgmkt) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custcode, s_account, sum(s_commsub) s_commsub, sum(s_vatsub) s_vatsub, max(s_groupno) s_groupno, ");
    knsql.append("       sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from jtr ");
    knsql.append(" where s_refgrpflag = 'F' ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.append(" group by s_custcode, s_account ");
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * Highest reference number of the account in jtr for the market; sbtp010_6_AdjCommFixRate gives
   * that reference the remainder of the minimum per day.
   */
  private java.lang.String C_SelJTR11(Connection _conn, java.lang.String _account,
                                      java.lang.String _xchgmkt) throws Exception
  {
    String result = null;

    KnSQL knsql = new KnSQL(this);
    knsql.append("select max(s_refno) s_refno ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);

    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getString("s_refno");
      }
    }
    rs.close();
    return result;

  }

  /**
   * Flagged references of one account in refno order. s_amt is valued at s_realprice and drives
   * the proportional split. s_amt2 is valued at s_price and is the base that commission and VAT
   * are added to or taken from.
   */
  private ResultSet C_SelJTR12(Connection _conn, java.lang.String _account,
                               java.lang.String _xchgmkt) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
    knsql.append("       s_commsub,s_vatsub,s_unit*s_price*s_multiplier s_amt2,s_sharecode,s_servicetype ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account    = ?s_account ");
    knsql.append("   and s_refgrpflag = 'F' ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.append(" order by s_refno ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * Stored commission rate of one flagged reference, or zero when no row matches; the fixed-rate
   * adjustment multiplies it by the reference amount.
   */
  private java.math.BigDecimal C_SelJTR13(Connection _conn, java.lang.String _account,
                                          java.lang.String _refno, java.lang.String _xchgmkt)
    throws Exception
  {
    BigDecimal result = BigDecimal.ZERO;

    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_commrate ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account    = ?s_account ");
    knsql.append("   and s_refno      = ?s_refno ");
    knsql.append("   and s_refgrpflag = 'F' ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);

    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getBigDecimal("s_commrate");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Largest open unit per share for the account and service type, largest first. cal_Comm_Volume
   * stops at the first share that is not all odd lot, so one such share clears the all-odd flag.
   */
  private ResultSet C_SelJTR14(Connection _conn, java.lang.String _account,
                               java.lang.String _servicetype) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select max(s_openunit) s_openunit, s_sharecode ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account     = ?s_account ");
    knsql.append("   and s_servicetype = ?s_servicetype ");
    knsql.append(" group by s_sharecode ");
    knsql.append(" order by 1 desc ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_servicetype", _servicetype);
    return knsql.executeQuery(_conn);
  }

  /**
   * One row per order, share and service type with its summed amount. The sort by share and then
   * service type lets cal_Comm_Mixed keep the same commission code across consecutive rows.
   */
  private ResultSet C_SelJTR15(Connection _conn, java.lang.String _account,
                               java.lang.String _xchgmkt) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_openunit,s_sharecode,s_servicetype,sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.append(" group by s_orderno,s_openunit,s_sharecode,s_servicetype ");
    knsql.append(" order by s_sharecode,s_servicetype ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * Same rows as C_SelJTR15 but in order-number order; cal_Comm_Mixed uses it to distribute a day
   * total across orders.
   */
  private ResultSet C_SelJTR16(Connection _conn, java.lang.String _account,
                               java.lang.String _xchgmkt) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_openunit,s_sharecode,s_servicetype,sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.append(" group by s_orderno,s_openunit,s_sharecode,s_servicetype ");
    knsql.append(" order by s_orderno ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * Last reference of the account in tmp_jtr for any service type; cal_comm_per_ordV uses it as
   * the remainder holder under the monthly volume method.
   */
  private java.lang.String C_SelJTR17(Connection _conn, java.lang.String _account) throws
      Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    String result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select max(s_refno) s_refno ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account     = ?s_account ");
    knsql.setParameter("s_account", _account);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getString("s_refno");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Commission for one reference under the monthly method. The amount times rate/100 is only a
   * default; the summed s_commsub stored in jtr for that refno replaces it whenever the query
   * returns a row.
   */
  private java.math.BigDecimal C_SelJTR18(Connection _conn, java.lang.String _refno,
                                          java.math.BigDecimal _amt, java.math.BigDecimal _rate) throws
      Exception
  {
    BigDecimal result = _amt.multiply(_rate.divide(G_HUNDRED));
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_commsub) s_commsub ");
    knsql.append("  from jtr ");
    knsql.append(" where s_refno = ?s_refno ");
    knsql.setParameter("s_refno", _refno);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getBigDecimal("s_commsub");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Account total for the market in jtr. SQL SUM over no rows yields null, so the result can be
   * null.
   */
  private java.math.BigDecimal C_SelJTR19(Connection _conn, java.lang.String _account,
                                          java.lang.String _xchgmkt) throws Exception
  {
    BigDecimal result = BigDecimal.ZERO;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getBigDecimal("s_amt");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Account total per service type in tmp_jtr, or null when nothing matches; cal_Comm_Volume's
   * monthly branch returns early on null.
   */
  private java.math.BigDecimal C_SelJTR2(Connection _conn, java.lang.String _account,
                                         java.lang.String _servicetype) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    BigDecimal result = BigDecimal.ZERO;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account     = ?s_account ");
    knsql.append("   and s_servicetype = ?s_servicetype ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_servicetype", _servicetype);
    ResultSet rs = knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getBigDecimal("s_amt");
      }
    }
    rs.close();
    return result;
  }

  /**
   * Amounts per share, so cal_Comm_Fix_DAY can apply a TFSS rate share by share.
   */
  private ResultSet C_SelJTR2_TFSS(Connection _conn, java.lang.String _account,
                                   java.lang.String _servicetype) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_sharecode,sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account     = ?s_account ");
    knsql.append("   and s_servicetype = ?s_servicetype ");
    knsql.append(" group by s_sharecode ");
    knsql.append(" order by s_sharecode ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_servicetype", _servicetype);
    return knsql.executeQuery(_conn);
  }

  /**
   * References of one order with amounts valued at s_realprice (s_amt) and at s_price (s_amt2),
   * read by sbtp010_6_adj_refer.
   */
  private ResultSet C_SelJTR20(Connection _conn, java.lang.String _account,
                               int _orderno, java.lang.String _xchgmkt) throws  Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_reftype,s_refdate,s_refno,s_unit*s_realprice*s_multiplier s_amt, ");
    knsql.append("       s_unit*s_price*s_multiplier s_amt2 ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_orderno = ?s_orderno ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_orderno", _orderno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  /**
   * All references of the account in the market, used when sbtp010_6_adj_refer spreads a day
   * minimum across the whole account.
   */
  private ResultSet C_SelJTR21(Connection _conn, java.lang.String _account,
                               java.lang.String _xchgmkt) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_reftype,s_refdate,s_refno,s_unit*s_realprice*s_multiplier s_amt, ");
    knsql.append("       s_unit*s_price*s_multiplier s_amt2 ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

	/**
	 * Orders of one account and service type with their open unit and summed amount, in
	 * order-number order. It is the main per-order cursor of the fixed-amount, fixed-rate and
	 * volume routines.
	 */
	private ResultSet C_SelJTR3(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,s_openunit,s_sharecode,sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append(" group by s_orderno,s_openunit,s_sharecode ");
		knsql.append(" order by s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * References of one order with the commission and VAT already stored, read by cal_comm_per_ord
	 * and cal_comm_per_ordV. s_reftype decides whether fees are added to or taken from the amount.
	 */
	private ResultSet C_SelJTR4(Connection conn,String _account,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_commsub,s_vatsub,s_unit*s_price*s_multiplier s_amt2,s_sharecode ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_orderno",_orderno);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Highest reference of the order. In "O" mode this reference absorbs the rounding remainder;
	 * in "D" mode it is skipped and its amount kept back.
	 */
	private String C_SelJTR411(Connection conn,String _account,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_orderno",_orderno);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * The query has no order by; cal_comm_per_day reads only the first row returned and gives it
	 * whatever commission and VAT remain.
	 */
	private ResultSet C_SelJTR42(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_orderno,s_unit*s_price*s_multiplier s_amt2 ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Highest reference for the account and service type, which holds the remainder when
	 * commission is spread by day.
	 */
	private String C_SelJTR421(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * The descending refno puts the highest reference first. sbtp010_6_adj_lastrefer adds the
	 * leftovers to that row's stored s_amt, commission and VAT.
	 */
	private ResultSet C_SelJTR422(Connection conn,String _account,String _servicetype,String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_amt,s_commsub,s_vatsub ");
		knsql.append("  from jtr ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.append(" order by s_refno desc ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Every reference with its own s_commrate. cal_Comm_Fix_DAY sets that rate per share through
	 * Ex_UpdJTR1_TFSS before cal_comm_per_dayF reads it here.
	 */
	private ResultSet C_SelJTR43(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
		knsql.append("       s_unit*s_price*s_multiplier s_amt2,s_sharecode,s_commrate ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Commission and VAT already stored for an order, counting only rows with positive commission.
	 * With no such row both sums are null, which callers treat as not yet computed. A non-null sum
	 * makes them reuse the stored figures.
	 */
	private ResultSet C_SelJTR44(Connection conn,int _orderno,String _account,String _servicetype,String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_commsub) s_commsub,sum(s_vatsub) s_vatsub ");
		knsql.append("  from jtr ");
		knsql.append(" where s_orderno     = ?s_orderno ");
		knsql.append("   and s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_commsub     > 0 ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");
		knsql.setParameter("s_orderno",_orderno);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Same rows as C_SelJTR3 but sorted by share code, for cal_Comm_Share.
	 */
	private ResultSet C_SelJTR5(Connection conn,String _account,String _servicetype) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,s_openunit,s_sharecode, ");
		knsql.append("       sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append(" group by s_orderno,s_openunit,s_sharecode ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_servicetype",_servicetype);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Customer total for one order across all its accounts. It selects the tier when the customer
	 * method is "C", and it fills the trade volume of "O" jccd rows.
	 */
	private BigDecimal C_SelJTR6(Connection conn,String _custcode,int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_orderno  = ?s_orderno ");
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_orderno",_orderno);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Customer total for the day, or null when the customer has no rows; the day and monthly
	 * volume branches use it when the customer method is "C".
	 */
	private BigDecimal C_SelJTR7(Connection conn,String _custcode) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		BigDecimal result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.setParameter("s_custcode",_custcode);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Customer total from htr over a date range, both ends inclusive, used as the monthly volume.
	 */
	private BigDecimal C_SelJTR8(Connection conn,Date _fromdate,Date _todate,String _custcode,String _xchgmkt) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate >= ?fdate ");
		knsql.append("   and s_refdate <= ?tdate ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("fdate",_fromdate);
		knsql.setParameter("tdate",_todate);
		knsql.setParameter("s_custcode",_custcode);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Account counterpart of C_SelJTR8, used when the customer method is not "C".
	 */
	private BigDecimal C_SelJTR9(Connection conn,Date _fromdate,Date _todate,String _account,String _xchgmkt) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select sum(s_unit*s_realprice*s_multiplier) s_amt ");
		knsql.append("  from htr ");
		knsql.append(" where s_refdate >= ?fdate ");
		knsql.append("   and s_refdate <= ?tdate ");
		knsql.append("   and s_account  = ?s_account ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("fdate",_fromdate);
		knsql.setParameter("tdate",_todate);
		knsql.setParameter("s_account",_account);
		knsql.setParameter("s_xchgmkt",_xchgmkt);
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_amt");
		}
		rs.close();
		
		return result;
	}
	
	/**
	 * Highest reference of a split order. In split mode the _account passed to cal_comm_per_ord is
	 * the order number, so it arrives here as text and is parsed to int.
	 */
	private String C_SelLastR(Connection conn,String _orderno) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		String result = null;
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select max(s_refno) s_refno ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_orderno));
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_refno");
		}
		rs.close();
		return result;
	}
	
	/**
	 * The parameter is named _account but holds the order number used in split mode, parsed with
	 * Integer.parseInt. It returns the rate and minimums that Ex_UpdSp wrote.
	 */
	private ResultSet C_SelMinSplit(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_commrate,s_minperord,s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Minimums of a split order for cal_Comm_Share; the parameter is again an order number as
	 * text.
	 */
	private ResultSet C_SelMinSplit2(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperord, s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Real account of a split order, or an empty string when the order has no row; cal_Comm_Share
	 * uses it to look up the share rate.
	 */
	private String C_SelMinSplit3(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		String result = "";

		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_account ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next()) {
			result = rs.getString("s_account");
		}
		rs.close();
		return result;
	}
	
	/**
	 * Volume, rate and customer methods plus minimums of a split order, which override the
	 * p_cmethod_v values in cal_Comm_Volume.
	 */
	private ResultSet C_SelMinSplit4(Connection conn,String _account) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_calvolmethod,s_calratemethod,s_calcustmethod,s_minperord,s_minperday ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",Integer.parseInt(_account));
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs p_get_mpkt to get the package of the account for the market; null means none, and
	 * cal_Comm_Mixed reports that as missing from TACR.
	 */
	private String C_SelMPKT(Connection conn,String _account,String _xchgmkt,Date _pdate) throws Exception {
		CallableStatement cstmt = conn.prepareCall("{ call p_get_mpkt(?,?,?,?) }");
		cstmt.setString(1,_account);
		cstmt.setString(2,_xchgmkt);
		cstmt.setDate(3,_pdate);
		cstmt.registerOutParameter(4,java.sql.Types.CHAR);
		cstmt.execute();
		String result = cstmt.getString(4);
		cstmt.close();
		return result;
	}
	
	/**
	 * Share and open unit of every row of the account, scanned by
	 * sbtp010_6_AllTransactionsAreOddLot.
	 */
	private ResultSet C_SelOpenUnit(Connection conn,String _account) throws Exception {
		String tmp_jtr = getTableName(conn,"tmp_jtr");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_sharecode,s_openunit ");
		knsql.append("  from "+tmp_jtr+" ");
		knsql.append(" where s_account = ?s_account ");
		knsql.append(" order by s_sharecode ");
		knsql.setParameter("s_account",_account);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Every row of OrdAdjMinComm2 in refno order, for the first phase of sbtp010_6_CalCommSplit.
	 */
	private ResultSet C_SelOrderSplit(Connection conn) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		 
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" order by s_refno ");
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Builds Temp2 with the count of distinct minimums per order. On Informix the "into temp ...
	 * with no log" clause goes at the end; otherwise "into" goes before "from". Only orders whose
	 * rows all carry one minimum per order are returned for split calculation.
	 */
	private ResultSet C_SelOrderSplit1(Connection conn) throws Exception {
		String Temp2 = getTableName(conn,"Temp2");
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		boolean informix = KN0001.isINFORMIX(conn);
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_orderno,count(distinct s_minperord) s_mincount "); 
		if (!informix) {
    		knsql.append("into "+Temp2+" ");
		}
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" group by s_orderno ");
		if (informix) {
			knsql.append(" into temp "+Temp2+" with no log");
		}
		knsql.executeUpdate(conn);

		knsql.clear();
		knsql.append("select distinct s_orderno, s_method1, s_servicetype ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno in (select s_orderno from "+Temp2+" where s_mincount = 1) ");
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs p_mcalcomm_r for an order amount. sbtp010_6_find_mcomm reads out-parameters 6, 7 and 8
	 * as commission, rate and minimum per order, then closes the statement.
	 */
	private CallableStatement C_Selprecomm_mrater(Connection conn,String _account,Date _pdate,String _sharecode,String _servicetype,BigDecimal _orderamt) throws Exception {
		CallableStatement cstmt = conn.prepareCall("{ call p_mcalcomm_r(?,?,?,?,?,?,?,?) }");
		cstmt.setString(1,_account);
		cstmt.setDate(2,_pdate);
		cstmt.setString(3,_sharecode);
		cstmt.setString(4,_servicetype);
		cstmt.setBigDecimal(5,_orderamt);
		cstmt.registerOutParameter(6,java.sql.Types.DECIMAL);
		cstmt.registerOutParameter(7,java.sql.Types.DECIMAL);
		cstmt.registerOutParameter(8,java.sql.Types.DECIMAL);
		cstmt.execute();
		return cstmt;
	}
	
	/**
	 * References of a split order with their real account and customer, used to put tmp_jtr back
	 * after the order was priced under its number.
	 */
	private ResultSet C_SelReturnAccount(Connection conn,int _orderno) throws Exception {
		String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_refno,s_account,s_custcode ");
		knsql.append("  from "+OrdAdjMinComm2+" ");
		knsql.append(" where s_orderno = ?s_orderno ");
		knsql.setParameter("s_orderno",_orderno);
		return knsql.executeQuery(conn);
	}

	/**
	 * The first row gives the package's minimum per day, volume method and rate method on the
	 * date; cal_Comm_Mixed reads them by position.
	 */
	private ResultSet C_SelTCPM(Connection conn,String _packagetype,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperday,s_calvolmethod,s_calmethod ");
		knsql.append("  from tcommpackage ");
		knsql.append(" where s_packagetype = ?s_packagetype ");
		knsql.append("   and s_effdate    <= ?pdate ");
		knsql.append("   and s_enddate    >= ?pdate ");
		knsql.setParameter("s_packagetype",_packagetype);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Passing the same amount as both bounds selects the tier whose range contains it, that is
	 * from_volume ≤ amount ≤ to_volume.
	 */
	private ResultSet C_SelTCRM(Connection conn,String _commissioncode,BigDecimal _fromvol,BigDecimal _tovol,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_minperord,s_commrate,s_fromvolume,s_tovolume ");
		knsql.append("  from tcommcode ");
		knsql.append(" where s_commissioncode = ?s_commissioncode ");
		knsql.append("   and s_fromvolume    <= ?s_fromvolume ");
		knsql.append("   and s_tovolume      >= ?s_tovolume ");
		knsql.append("   and s_effdate       <= ?pdate ");
		knsql.append("   and s_enddate       >= ?pdate ");
		knsql.setParameter("s_commissioncode",_commissioncode);
		knsql.setParameter("s_fromvolume",_fromvol);
		knsql.setParameter("s_tovolume",_tovol);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Every tier of a commission code valid on the date, read by position as from-volume,
	 * to-volume and rate.
	 */
	private ResultSet C_SelTCRM1(Connection conn,String _commissioncode,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_fromvolume, s_tovolume, s_commrate ");
		knsql.append("  from tcommcode ");
		knsql.append(" where s_commissioncode = ?s_commissioncode ");
		knsql.append("   and s_effdate       <= ?pdate ");
		knsql.append("   and s_enddate       >= ?pdate ");
		knsql.setParameter("s_commissioncode",_commissioncode);
		knsql.setParameter("pdate",_pdate);
		return knsql.executeQuery(conn);
	}

    /**
     * Charges the fixed amount from TFCA. Its period code decides whether the amount applies per
     * order, once per day, or not at all.
     */
    private void cal_Comm_Fix_amt(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                  String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_amt -------#");
        String TFCA_amtperiod = null;
        BigDecimal TFCA_commamt = G_zero;
        BigDecimal totalvatamt = G_zero;
        BigDecimal day_amt = G_zero;

        // Out-parameter 4 is the period code and 5 the fixed amount; the statement is closed once
        // both are read.
        CallableStatement c_rate = C_SelCMETHOD_ARATE(conn, _account, _servicetype, PS.KNDATE);
        TFCA_amtperiod = c_rate.getString(4);
        TFCA_commamt = c_rate.getBigDecimal(5);
        c_rate.close();

        // A missing period or amount is logged and aborts the run; otherwise the VAT on the fixed
        // amount is computed once here and reused for every order.
        if (TFCA_amtperiod == null || TFCA_commamt == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] ")
                    .append("servicetype[").append(_servicetype).append("] ")
                    .append("is not found in TFCA. in Cal Comm Fix Amt").toString();

            dumpLog(G_msg);
            abort();
        } else {
            totalvatamt = sbtp010_6_findvatamt(_vatflag, TFCA_commamt);
        }

        int l_orderno = 0;
        BigDecimal order_amt = G_zero;

        // Period "O": every order carries the whole fixed amount. Rate zero and rounding mode "1"
        // make cal_comm_per_ord split it by reference amount: 50 over references of 600 and 400
        // gives 30, and the last reference takes the remaining 20.
        if (fsutil.eq(TFCA_amtperiod, "O")) {
            ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
            while (rs_jtr.next()) {
                l_orderno = rs_jtr.getInt("s_orderno");
                order_amt = rs_jtr.getBigDecimal("s_amt");
                cal_comm_per_ord(conn, _account, _servicetype, l_orderno, TFCA_commamt, totalvatamt, G_zero, order_amt,
                        _vatflag, _vatrate, "1", "O", _xchgmkt);
            }

            rs_jtr.close();

            return;
        } else if (fsutil.eq(TFCA_amtperiod, "D")) {
            // Period "D": one fixed amount for the day. cal_comm_per_day spreads it over all
            // orders, measured against day_amt, the account's total in tmp_jtr.
            day_amt = C_SelJTR2(conn, _account, _servicetype);
            cal_comm_per_day(conn, _account, _servicetype, TFCA_commamt, totalvatamt, G_zero, day_amt, _vatflag, _vatrate, "1",
                    _xchgmkt);

        } else if (fsutil.eq(TFCA_amtperiod, "M")) {
            // Period "M": no commission is charged now; only s_amt is reset to unit × price ×
            // multiplier.
            Ex_UpdJTR2(conn, _account, _servicetype, _xchgmkt);
        } else {
            // Any other period code is logged as a setup error and aborts the run.
            G_msg = new StringBuilder("* Error* ").append(G_text).append(" [").append(_account)
                    .append("] in TFCA may be set wrong amtperiod. ").append("amtperiod[").append(TFCA_amtperiod)
                    .append("] in Cal Fix Amt").toString();

            dumpLog(G_msg);
            abort();
        }
    }

    /**
     * Fixed-rate commission for the whole day, used when ADJFIXCOMM is not "0". It sums commission
     * share by share, applies the minimum per day, and spreads the day figure over the references
     * through cal_comm_per_dayF.
     */
    private void cal_Comm_Fix_DAY(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                  String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_DAY -------#");
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;

        // Only the rate and the minimum per day from p_cmethod_frate are used here; the minimum
        // per order is read only for the null check.
        CallableStatement c_rate = C_SelCMETHOD_FRATE(conn, _account, _servicetype, PS.KNDATE);
        l_commrate = c_rate.getBigDecimal(4);
        l_minperord = c_rate.getBigDecimal(5);
        l_minperday = c_rate.getBigDecimal(6);
        c_rate.close();

        if (l_commrate == null || l_minperord == null || l_minperday == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] servicetype[")
                    .append(_servicetype).append("] is not found in TFCR.").toString();

            dumpLog(G_msg);
            abort();
        }

        BigDecimal l_commission = G_zero;
        BigDecimal totalvatamt = G_zero;
        boolean flagdat = false;
        BigDecimal Origin_rate = l_commrate;
        String l_sharecode = "";
        BigDecimal day_amt = G_zero;
        BigDecimal tmp_min = G_zero;

        // One row per share, so a TFSS rate can replace the account rate share by share.
        ResultSet rs_jtr = C_SelJTR2_TFSS(conn, _account, _servicetype);

        while (rs_jtr.next()) {
            l_sharecode = rs_jtr.getString("s_sharecode");
            day_amt = rs_jtr.getBigDecimal("s_amt");
            flagdat = true;
            if (G_hasTFSS) {
                // Origin_rate keeps the account rate, so each share starts from it rather than
                // from the previous share's TFSS rate.
                l_commrate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
            }
            // Stores the share's rate on its jtr rows; cal_comm_per_dayF later reads the rate from
            // each row instead of from its argument.
            Ex_UpdJTR1_TFSS(conn, l_commrate, l_sharecode, _account, _servicetype, _xchgmkt);
            Trace.debug(new StringBuilder("-*-*---- l_commission = ").append(l_commission).append(", day_amt = ").append(day_amt)
                    .append(", l_commrate = ").append(l_commrate).toString());
            // Adds amount × rate/100; shares of 100,000 at 0.25 and 50,000 at 0.25 sum to 250 +
            // 125 = 375.
            l_commission = l_commission.add(day_amt.multiply(l_commrate.divide(G_HUNDRED)));

        }

        rs_jtr.close();

        // flagdat stays false when the account has no rows for the service type, and then nothing
        // is written.
        if (flagdat) {
            totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
            Trace.debug(l_commission + " --*--- totalvatamt = " + totalvatamt
                    + ", l_commrate = " + l_commrate);
            // The account-wide all-odd flag is passed for both odd-lot arguments, since this
            // routine does not check orders one by one.
            if (sbtp010_6_CalMPD(conn, G_AllTransODD, _account, PS.KNDATE, G_AllTransODD)) {
                // With MAXMINPERDAY "1", the minimum times 100 goes into s_groupno and the rows
                // are flagged 'F'. The commission is not raised here; sbtp010_6_AdjCommFixRate
                // does it later in mainAdjCommFixRate.
                if (fsutil.eq(G_AdjMaxPerDay, "1")) {
                    tmp_min = l_minperday.multiply(G_HUNDRED);
                    Ex_UpdJTR4(conn, tmp_min, _account, _servicetype, _xchgmkt);
                } else if (fsutil.lt(l_commission, l_minperday)) {
                    l_commission = l_minperday;
                    totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                }
            }
            Trace.debug(new StringBuilder("--*--- totalvatamt = ").append(totalvatamt).toString());
            // The amount base is re-read with C_SelJTR2 so the split uses the account's day total.
            // The rate passed belongs to the last share, but cal_comm_per_dayF replaces it with
            // each row's stored s_commrate.
            cal_comm_per_dayF(conn, _account, _servicetype, l_commission, totalvatamt, l_commrate, C_SelJTR2(conn, _account, _servicetype), _vatflag, _vatrate,
                    PS.AvgCommRoundUp, _xchgmkt);
        }
    }

    /**
     * Fixed-rate commission per order, with a minimum per order for board lots and a minimum per
     * day for the account. Orders that already carry stored commission are reused, and new figures
     * are spread over the order's references by cal_comm_per_ord.
     */
    private void cal_Comm_Fix_rate(Connection conn, String _account, String _servicetype, String _vatflag, BigDecimal _vatrate,
                                   String _xchgmkt) throws Exception {
        Trace.debug("#------ cal_Comm_Fix_rate -------#");
        boolean alloddflag = true;
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;

        CallableStatement c_rate = C_SelCMETHOD_FRATE(conn, _account, _servicetype, PS.KNDATE);
        l_commrate = c_rate.getBigDecimal(4);
        l_minperord = c_rate.getBigDecimal(5);
        l_minperday = c_rate.getBigDecimal(6);
        c_rate.close();
        ResultSet rs_split = null;

        // In split mode the rate and minimums written to OrdAdjMinComm2 by Ex_UpdSp replace the
        // procedure's values; _account then holds the order number.
        if (fsutil.eq(G_Split, "Y")) {
            rs_split = C_SelMinSplit(conn, _account);
            if (rs_split != null && rs_split.next()) {
                l_commrate = rs_split.getBigDecimal("s_commrate");
                l_minperord = rs_split.getBigDecimal("s_minperord");
                l_minperday = rs_split.getBigDecimal("s_minperday");
            }
        }
        // Any missing value is logged as absent from TFCR and aborts the run.
        if (l_commrate == null || l_minperord == null || l_minperday == null) {
            G_msg = new StringBuilder("* Error * ").append(G_text).append(" [").append(_account).append("] servicetype[")
                    .append(_servicetype).append("] is not found in TFCR.").toString();

            dumpLog(G_msg);
            abort();
        }

        int l_orderno = 0;
        String l_sharecode = "";
        BigDecimal Origin_rate = l_commrate;
        BigDecimal total_comm = G_zero;
        BigDecimal total_amt = G_zero;
        BigDecimal total_vat = G_zero;
        BigDecimal t_comm = G_zero;
        BigDecimal t_vat = G_zero;
        BigDecimal l_commission = G_zero;
        BigDecimal totalvatamt = G_zero;
        BigDecimal order_amt = G_zero;
        BigDecimal l_openunit = G_zero;
        ResultSet rs_jtr44 = null;

        // Walks the orders in number order; total_comm, total_vat and total_amt collect the
        // figures for the minimum-per-day check after the loop.
        ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
        while (rs_jtr.next()) {
            l_orderno = rs_jtr.getInt("s_orderno");
            l_openunit = rs_jtr.getBigDecimal("s_openunit");
            l_sharecode = rs_jtr.getString("s_sharecode");
            order_amt = rs_jtr.getBigDecimal("s_amt");
            t_comm = G_zero;
            t_vat = G_zero;
            if (G_hasTFSS) {
                // TFSS replaces the rate per share, always starting from the account's original
                // rate.
                l_commrate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
            }

            // Example: an order of 20,000 at 0.15 gives 30; with a minimum per order of 50 a
            // board-lot order is raised to 50, and an odd-lot order stays at 30.
            l_commission = order_amt.multiply(l_commrate.divide(G_HUNDRED));

            // the per-order minimum applies only to board lots
            if (!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 1)) {
                if (fsutil.lt(l_commission, l_minperord)) {
                    l_commission = l_minperord;
                }
            }

            // check_odd_lot with 9 decides the all-odd flag; one order that fails it keeps the
            // minimum per day in play through sbtp010_6_CalMPD.
            if (alloddflag && !sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) {
                alloddflag = false;
            }

            // VAT is computed on the candidate commission before any stored value replaces it.
            totalvatamt = sbtp010_6_findvatamt(_vatflag, l_commission);

            // Outside split mode, a non-null stored sum from jtr wins over the new figure, and
            // t_comm then stays non-zero so the order is not written again.
            if (fsutil.eq(G_Split, "N")) {
                rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
                if (rs_jtr44 != null && rs_jtr44.next()) {
                    t_comm = rs_jtr44.getBigDecimal("s_commsub");
                    t_vat = rs_jtr44.getBigDecimal("s_vatsub");

                    if (t_comm != null) {
                        l_commission = t_comm;
                        totalvatamt = t_vat;
                    } else {
                        t_comm = G_zero;
                        t_vat = G_zero;
                    }
                }

                rs_jtr44.close();
            }

            // Only orders with no stored commission are written, split by amount over their
            // references with the configured rounding mode.
            if (fsutil.eq(t_comm, BigDecimal.ZERO)) {
                cal_comm_per_ord(conn, _account, _servicetype, l_orderno, l_commission, totalvatamt, l_commrate, order_amt,
                        _vatflag, _vatrate, PS.AvgCommRoundUp, "O", _xchgmkt);
            }

            total_comm = total_comm.add(l_commission);
            total_vat = total_vat.add(totalvatamt);
            total_amt = total_amt.add(order_amt);

        }
        rs_jtr.close();
        BigDecimal tmp_min = G_zero;

        // The account total is compared with the minimum per day only when sbtp010_6_CalMPD allows
        // it.
        if (sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) {
            if (fsutil.eq(G_AdjMaxPerDay, "1")) {
                // With MAXMINPERDAY "1", the rows are flagged with the minimum × 100 for the later
                // adjustment pass instead of being raised now.
                tmp_min = l_minperday.multiply(G_HUNDRED);
                Ex_UpdJTR4(conn, tmp_min, _account, _servicetype, _xchgmkt);
            } else if (fsutil.lt(total_comm, l_minperday) && fsutil.eq(G_Split, "N")) {
                totalvatamt = sbtp010_6_findvatamt(_vatflag, l_minperday);
                cal_comm_per_day(conn, _account, _servicetype, l_minperday, totalvatamt, l_commrate, total_amt, _vatflag,
                        _vatrate, PS.AvgCommRoundUp, _xchgmkt);
            }
        }
    }

    /**
     * Commission from the account's market package, the "mixed" method. Each order's share and
     * service type pick a commission code, and tcommcode tiers or p_mcalcomm_r give the rate. The
     * account's orders for every service type are handled in one call, and the tiers used are
     * written to jccd through TempJCCD3.
     */
    private void cal_Comm_Mixed( Connection conn, Connection refconn, String _account, String _custcode, String _vatflag, BigDecimal _vatrate,
		 String _xchgmkt )
	throws Exception
    {
	Trace.debug("#------ cal_Comm_Mixed -------#");
	boolean alloddflag = true;
	String l_calvolmethod = "O" ;
	String l_calratemethod = null;
	String l_calcustmethod = "A" ;
	BigDecimal l_minperord = null;
	BigDecimal l_minperday = null;
	String l_volmethod = "O";
	String l_calcomm = "M";
	String buffservicetype = " ";
	String buffshare = " ";
	BigDecimal l_accamt = G_zero ;

	BigDecimal total_order_amt=G_zero;
	// A missing package is logged as absent from TACR and aborts the run.
	String l_packagetype = C_SelMPKT(conn, _account ,_xchgmkt, PS.KNDATE);
	if (l_packagetype == null) {
	    G_msg = "* Error * ["+ _account;
	    G_msg =G_msg+"] xchgmkt ["+_xchgmkt+"] is not found in TACR.";
	    dumpLog(G_msg);
	    abort();
	}

	// get MinPerDay, CalVolMethod, CalRateMethod of the package
	ResultSet rs_tcpm = C_SelTCPM(conn, l_packagetype ,PS.KNDATE);
	// Column 1 is the minimum per day, 2 the volume method and 3 the rate method of the package.
	if (rs_tcpm!=null&&rs_tcpm.next()) {
	    l_minperday = rs_tcpm.getBigDecimal(1);
	    l_volmethod = rs_tcpm.getString(2);
	    l_calratemethod = rs_tcpm.getString(3);
	}
	else {
	    G_msg ="* Error * Packaget [" + l_packagetype;
	    G_msg = G_msg+"] is not found in TCOMMPACKAGE." ;
	    dumpLog(G_msg);
	    abort();
	}
	rs_tcpm.close();

	///------------ SBA parameter setting ---------//
	if (l_calratemethod.length()==0) l_calratemethod = "F" ;

	// The package's volume method decides the branch below: "O" per order, "D" cumulative over the
	// day.
	l_calvolmethod = l_volmethod;
	///-----------------------------------------//

	l_accamt  = C_SelJTR19(conn, _account, _xchgmkt);
	// The account's market total is kept apart, because the minimum-per-day adjustment spreads
	// over the whole account.
	total_order_amt = l_accamt;
	BigDecimal total_comm = G_zero ;
	BigDecimal total_amt  = G_zero ;
	BigDecimal total_vat  = G_zero ;
	BigDecimal totalcomm  = G_zero ;

	int l_orderno = 0;
	BigDecimal l_openunit = G_zero ;
	String l_sharecode = "";
	String l_servicetype = "";
	BigDecimal order_amt = G_zero ;
	String l_commissioncode = null;
	BigDecimal t_comm      = G_zero ;
	BigDecimal t_vat      = G_zero ;

	BigDecimal comm_order = G_zero ;
	BigDecimal totalvatamt= G_zero ;
	BigDecimal tmp_rate   = G_zero ;
	BigDecimal paid_comm  = G_zero ;
	BigDecimal last_vol1   = G_zero ;
	BigDecimal paid_vat   = G_zero ;
	BigDecimal keep_amt   = G_zero ;
	BigDecimal last_vol = G_zero ;

	// Writes the master jccd row first, with an empty service type and a zero minimum per order.
	// sbtp010_6_GenJCCD2 copies it into tier rows at the end and then removes it.
	sbtp010_6_insertJCCD(conn, refconn, _account, _custcode, l_servicetype, l_calvolmethod,
		l_calratemethod, l_calcustmethod, G_zero, l_minperday,  _xchgmkt);
	ResultSet rs_jtr = null;
	// Per-order pricing: each order's own amount selects the tier unless the package volume method
	// is "D".
	if (fsutil.eq(l_calvolmethod, "O")) {
	    //by OrderTime(Daily) DayVolume for DegressiveDiscounts
	    /* Fetch data cursor process */
	    rs_jtr = C_SelJTR15(conn, _account ,_xchgmkt);

	    while (rs_jtr.next())
	    {
		l_orderno     = rs_jtr.getInt("s_orderno");
		l_openunit    = rs_jtr.getBigDecimal("s_openunit");
		l_sharecode   = rs_jtr.getString("s_sharecode");
		l_servicetype = rs_jtr.getString("s_servicetype");

		order_amt     = rs_jtr.getBigDecimal("s_amt");

		//--------------- Get commission code. ---------------//
		if (!fsutil.eq(buffservicetype, l_servicetype) || !fsutil.eq(buffshare, l_sharecode))
		{
		    // The commission code is looked up again only when the share or service type changes;
		    // C_SelJTR15's sort makes equal pairs adjacent.
		    l_commissioncode = C_SelCommCode(conn, l_packagetype, _xchgmkt, l_sharecode, l_servicetype, PS.KNDATE);

		    if (l_commissioncode == null)
		    {
			G_msg = "* Error * Pack["+ l_packagetype.trim();
			G_msg = G_msg+"] Share[" + l_sharecode.trim();
			G_msg = G_msg+"] Service[" + l_servicetype.trim();
			G_msg = G_msg+"] xchgmkt[" + _xchgmkt.trim();
			G_msg = G_msg+"] is not in TCOMMPACKAGE.";
			dumpLog(G_msg);
			abort();
		    }
		}
		buffservicetype = l_servicetype;
		buffshare       = l_sharecode;
		//----------------------------------------------------//

		t_comm = G_zero ;
		t_vat=G_zero;

		// l_accamt starts as the account's market total and stays there when the volume method is
		// "D"; otherwise each order's own amount is used for the tier.
		if (!fsutil.eq(l_volmethod, "D"))
		    l_accamt = order_amt ;

		// Outside split mode, an order whose commission is already stored in jtr is counted with
		// the stored figures and skipped.
		if(fsutil.eq(G_Split,"N")){
		    //previous record check
		    ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account,l_servicetype,_xchgmkt);
		    if(rs_jtr44!=null&&rs_jtr44.next()){
			t_comm = rs_jtr44.getBigDecimal("s_commsub");
			t_vat = rs_jtr44.getBigDecimal("s_vatsub");

			//only if t_comm in Previous record not null.
			if(t_comm!=null){
			    comm_order = t_comm;
			    totalvatamt = t_vat;
			    total_comm = total_comm.add(comm_order) ;
			    total_vat = total_vat.add(totalvatamt);
			    total_amt = total_amt.add(order_amt);

			    G_msg = " ********* Reuse Old commission ********* ";
			    dumpLog(G_msg);

			    rs_jtr44.close();
			    continue;
			}
		    }
                    rs_jtr44.close();
		}
		//previous record check end
		//********************************* Calculate *****************************//

		HashMap hash_comm = sbtp010_6_find_mcomm(conn,_account,l_commissioncode,l_accamt,l_orderno,l_volmethod,
			order_amt,l_calratemethod,l_sharecode,l_servicetype);
		// The map carries the computed commission, the rate used and the tier's minimum per order.
		comm_order = (BigDecimal)hash_comm.get("m_comm");
		tmp_rate   = (BigDecimal)hash_comm.get("commrate");
		l_minperord= (BigDecimal)hash_comm.get("minperord");

		// apply the minimum per order unless the order is an odd lot
		if (!sbtp010_1.check_odd_lot(conn, l_openunit,l_sharecode,1))
		    if (fsutil.lt(comm_order, l_minperord))
			comm_order = l_minperord ;

		//All Odd-lot trade(ODD-lot order only) , not calculate MinPerDay
		if (alloddflag)
		    if(!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) alloddflag = false;

		// VAT is computed on the order commission after the minimum per order has been applied.
		totalvatamt = sbtp010_6_findvatamt(_vatflag, comm_order);

		// Writes the order's references in "O" mode, so the order's highest reference takes the
		// rounding remainder.
		HashMap hash_ord = cal_comm_per_ordV(
			conn, _account,l_servicetype,l_orderno,comm_order,totalvatamt,
			order_amt,_vatflag,G_zero,PS.AvgCommRoundUp,l_calratemethod,
			tmp_rate,"O",l_calvolmethod, "O",l_calcomm,l_commissioncode,_xchgmkt);


		paid_comm = (BigDecimal)hash_ord.get("paid_comm");
		last_vol1  = (BigDecimal)hash_ord.get("accum_amt");
		paid_vat =  (BigDecimal)hash_ord.get("paid_vat");
		keep_amt = (BigDecimal)hash_ord.get("keep_seqamt");

		// If the written commission is below the minimum per order, sbtp010_6_adj_refer re-spreads
		// the minimum over the order's references.
		if (fsutil.lt(paid_comm, l_minperord)) {
		    paid_comm = l_minperord;
		    sbtp010_6_adj_refer(conn,  _account,l_orderno, l_minperord, order_amt, _vatflag,_xchgmkt,l_calvolmethod);
		}
		// Totals include the minimum-adjusted order commission, which the minimum-per-day test
		// below uses.
		total_comm = total_comm.add(comm_order) ;
		total_vat  = total_vat.add(totalvatamt);
		total_amt  = total_amt.add(order_amt)  ;
	    }

	    rs_jtr.close();
	    //minperday
	    if (fsutil.lt(total_comm, l_minperday) && fsutil.eq(G_Split,"N"))
	    {
		// Spreads the minimum per day over every reference of the account in the market ("D" mode
		// of sbtp010_6_adj_refer), measured against the market total taken before the loop.
		if (sbtp010_6_CalMPD(conn,alloddflag,_account,PS.KNDATE,G_AllTransODD))
		{
		    total_comm = l_minperday ;
		    sbtp010_6_adj_refer(conn, _account,l_orderno, total_comm, total_order_amt, _vatflag,_xchgmkt,"D");
		}
	    }
	}
	//by CumulativeDiscounts for Volume Ladder calculation
	else if (fsutil.eq(l_calvolmethod, "D"))
	{
	    /* Fetch data cursor process */
	    rs_jtr  = C_SelJTR15(conn, _account,_xchgmkt);
	    // Cumulative branch: for each order row, the commission is computed on l_accamt, which
	    // holds the account's market total, and distributed over all orders.
	    while (rs_jtr.next()) {
		l_orderno     = rs_jtr.getInt("s_orderno");
		l_openunit    = rs_jtr.getBigDecimal("s_openunit");
		l_sharecode   = rs_jtr.getString("s_sharecode");
		l_servicetype = rs_jtr.getString("s_servicetype");
		// After a missing commission code is logged, the day volume is stored on the account's
		// jccd rows.
		order_amt     = rs_jtr.getBigDecimal("s_amt");
		//--------------- Get commission code. ---------------//
		l_commissioncode = C_SelCommCode(conn, l_packagetype ,_xchgmkt,l_sharecode,l_servicetype,PS.KNDATE);

		if (l_commissioncode == null) {
		    G_msg = "* Error * Pack["+ l_packagetype;
		    G_msg = G_msg+"] Share[" + l_sharecode;
		    G_msg = G_msg+"] Service[" + l_servicetype;
		    G_msg = G_msg+"] xchgmkt[" + _xchgmkt;
		    G_msg = G_msg+"] is not in TCOMMPACKAGE.";
		    dumpLog(G_msg);
		    abort();
		}
		//-------- Store the Accumulated order amount of the day ---//
		Ex_UpdJCCD(conn, total_order_amt, _account);

		//-////-//-/-- Get commission rate ---//-///
		HashMap hash_comm = sbtp010_6_find_mcomm(conn,_account,l_commissioncode,l_accamt,l_orderno,l_volmethod,
			order_amt,l_calratemethod,l_sharecode,l_servicetype);
		// With the "D" volume method, sbtp010_6_find_mcomm prices the order amount at the tier
		// found for the cumulative amount.
		comm_order = (BigDecimal)hash_comm.get("m_comm");
		tmp_rate   = (BigDecimal)hash_comm.get("commrate");
		l_minperord= (BigDecimal)hash_comm.get("minperord");

		// total_amt, total_comm and total_vat are the pools that the inner loop draws down order
		// by order.
		total_amt  = l_accamt;
		total_comm = comm_order ;
		//-////-//-/-- Calculate vat subtotal ---//-///
		total_vat  = sbtp010_6_findvatamt(_vatflag, total_comm);
		last_vol = G_zero;
		// Each order takes its share through cal_comm_per_ordV in "D" mode. The pools shrink by
		// what was paid, the skipped last reference's amount is added back, and last_vol carries
		// the running volume into the next order.
		ResultSet rs_jtr16 = C_SelJTR16(conn, _account ,_xchgmkt);
		while (rs_jtr16.next()) {
		    l_orderno     = rs_jtr16.getInt("s_orderno");
		    l_openunit    = rs_jtr16.getBigDecimal("s_openunit");
		    l_sharecode   = rs_jtr16.getString("s_sharecode");
		    l_servicetype = rs_jtr16.getString("s_servicetype");
		    order_amt     = rs_jtr16.getBigDecimal("s_amt");

		    //-/-////--/ Calculate commission for each order ---////-//
		    HashMap hash_ord = cal_comm_per_ordV(
			    conn, _account,l_servicetype,l_orderno,total_comm,total_vat,total_amt,
			    _vatflag,last_vol,PS.AvgCommRoundUp,l_calratemethod,tmp_rate,
			    "D","M","D", l_calcomm,l_commissioncode,_xchgmkt);
		    paid_comm = (BigDecimal)hash_ord.get("paid_comm");
		    last_vol1  = (BigDecimal)hash_ord.get("accum_amt");
		    paid_vat =  (BigDecimal)hash_ord.get("paid_vat");
		    keep_amt = (BigDecimal)hash_ord.get("keep_seqamt");

		    total_vat  = total_vat.subtract(paid_vat)   ;
		    total_comm = total_comm.subtract(paid_comm) ;
		    total_amt  = total_amt.subtract(order_amt) ;
		    total_amt  = total_amt.add(keep_amt)  ;
		    last_vol     = last_vol1  ;
		}
		rs_jtr16.close();
		//-////-//-/-- Adjust the last rounding commission --//-///
		sbtp010_6_adj_lastrefer( conn, _account,l_servicetype,total_comm,total_vat,last_vol,l_calratemethod,l_calcomm,l_commissioncode,_xchgmkt);

		// totalcomm sums the commission of every outer row and feeds the minimum-per-day test.
		totalcomm = totalcomm.add(comm_order) ;
		//  minperday  for getting total commission amount of each order for one's profile && > MIN then MIN
		// after cal tt_comm for Minperday...

		total_comm = totalcomm  ;  // reset total commission

		// If the running total is below the minimum per day, the minimum is spread over all
		// references of the account, using the package volume method as the mode.
		if(fsutil.lt(total_comm, l_minperday) && sbtp010_6_CalMPD(conn, G_AllTransODD,_account,PS.KNDATE, G_AllTransODD))
		{
		    total_comm = l_minperday ;
		    sbtp010_6_adj_refer(conn, _account,l_orderno, total_comm, total_order_amt, _vatflag,_xchgmkt, l_calvolmethod);
		}
	    }
	    rs_jtr.close();
	}
	// Expands the master jccd row into one row per order and tier from TempJCCD3, then removes the
	// master.
	sbtp010_6_GenJCCD2(conn, _account, _custcode);
    }

    /**
     * Spreads one day figure, _TotalComm with its VAT, across the account's orders for a service
     * type. Each order takes a share through cal_comm_per_ord in "D" mode, and a final step puts
     * whatever remains on one reference.
     */
    private void cal_comm_per_day( Connection conn, String _account,String _servicetype,
	    BigDecimal _TotalComm,BigDecimal _TotalVat,BigDecimal _rate,BigDecimal _UnitxPrice,
	    String _vatflag,BigDecimal _vatrate,String _roundup,String _xchgmkt)
    throws Exception
    {
	Trace.debug("#------ cal_comm_per_day -------#");
	BigDecimal remain_comm , remain_vat , remain_amt;
	BigDecimal paid_comm , paid_vat , keep_amt, Calamount;
	int    l_orderno ;
	String l_sharecode;
	BigDecimal order_amt ;
	String last_refno,last_reftype;
	BigDecimal Origin_rate = _rate;

	// remain_comm, remain_vat and remain_amt start as the day pools and shrink by what each order
	// took.
	Calamount   = G_zero ;
	remain_comm = _TotalComm ;
	remain_vat  = _TotalVat ;
	remain_amt  = _UnitxPrice ;
	paid_comm = G_zero;
	paid_vat  = G_zero;
	keep_amt  = G_zero;
	l_orderno = 0;
	l_sharecode = "";
	order_amt = G_zero ;

	/* Fetch data cursor process */
	ResultSet rs_jtr = C_SelJTR3(conn, _account ,_servicetype);
	// Example with rounding "1", total 100 and amount 1000: order A has references 300 and 200 and
	// takes 30 and 20. Order B has 400 plus the day's last reference of 100; it takes 40, and the
	// last reference is skipped and kept back.
	while (rs_jtr.next()) {
	    l_orderno     = rs_jtr.getInt("s_orderno");
	    l_sharecode   = rs_jtr.getString("s_sharecode");
	    order_amt     = rs_jtr.getBigDecimal("s_amt");
	    // commission rate of TFSS depends on the share
	    if (G_hasTFSS) _rate = sbtp010_6_getTFSSRate(conn, _account, l_sharecode, _servicetype, Origin_rate);
	    // remain_amt is passed as the base, so each reference's share is measured against what is
	    // still unallocated.
	    HashMap ord_hash = cal_comm_per_ord(
		    conn, _account,_servicetype,l_orderno,remain_comm,remain_vat,_rate,
		    remain_amt,_vatflag,_vatrate,_roundup,"D",_xchgmkt);
	    paid_comm = (BigDecimal)ord_hash.get("paid_comm");
	    paid_vat  = (BigDecimal)ord_hash.get("paid_vat");
	    keep_amt  = (BigDecimal)ord_hash.get("keep_seqamt");
	    // In the example, remain_amt becomes 1000 − 500 + 0 = 500 after A, then 500 − 500 + 100 =
	    // 100 after B, and remain_comm becomes 10. That 10 lands on the kept-back reference.
	    remain_amt  = remain_amt.subtract(order_amt).add(keep_amt) ;
	    remain_comm = remain_comm.subtract(paid_comm) ;
	    remain_vat  = remain_vat.subtract(paid_vat)   ;
	}
	rs_jtr.close();

	last_refno = "" ;
	last_reftype = "" ;
	/* SELECT last reference data */
	rs_jtr = C_SelJTR42(conn, _account ,_servicetype);
	// The first row returned gets whatever commission and VAT remain, written over its s_amt2
	// base.
	if ( rs_jtr != null ) {
	    if (rs_jtr.next())
	    {
		last_refno = rs_jtr.getString("s_refno");
		last_reftype = rs_jtr.getString("s_reftype");
		l_orderno     = rs_jtr.getInt("s_orderno");
		Calamount = rs_jtr.getBigDecimal("s_amt2") ;
		// For reference types BU, BH and LB the fees are added to the base amount; for every other
		// type they are taken from it.
		if (butil.isInset(last_reftype, "BU,BH,LB"))
		    remain_amt = Calamount.add(remain_comm).add(remain_vat);
		else
		    remain_amt = Calamount.subtract(remain_comm).subtract(remain_vat);

		Ex_UpdJTR1(conn, remain_amt,remain_comm,remain_vat,_rate,
			C_SelCPKT(conn, _account,_servicetype,PS.KNDATE),last_refno,_xchgmkt);
	    }
	}
    }

    /**
     * Spreads a day figure over every reference of the account and service type, one reference at
     * a time. Each reference uses its own stored s_commrate, and the highest reference for the
     * service type takes what remains.
     */
    private void cal_comm_per_dayF( Connection conn, String _account,String _servicetype,
	    BigDecimal _TotalComm,
	    BigDecimal _TotalVat,BigDecimal _rate,BigDecimal _UnitxPrice,String _vatflag,BigDecimal _vatrate,
	    String _roundup,String _xchgmkt)
    throws Exception
		{
	Trace.debug("#------ cal_comm_per_dayF -------#");
	BigDecimal remain_comm ,remain_amt ,remain_vat ;
	String last_refno = "";
	String l_refno = "";
	String l_reftype = "";
	BigDecimal order_amt = G_zero ;
	BigDecimal l_commission = G_zero ;
	BigDecimal l_vatorder  = G_zero ;
	BigDecimal l_commsub   = G_zero ;
	BigDecimal l_vatsub    = G_zero ;
	BigDecimal l_amount    = G_zero ;
	remain_comm = _TotalComm ;
	remain_amt  = _UnitxPrice ;
	remain_vat = _TotalVat ;

	ResultSet rs_jtr = null ;

	// The remainder holder is fixed before the loop, so its position in the cursor does not
	// matter.
	last_refno = C_SelJTR421(conn, _account ,_servicetype);

	rs_jtr = C_SelJTR43(conn, _account ,_servicetype);

	while (rs_jtr.next()) {
	    l_refno         = rs_jtr.getString("s_refno");
	    l_reftype       = rs_jtr.getString("s_reftype");
	    order_amt       = rs_jtr.getBigDecimal("s_amt");

	    // The rate argument is replaced by each row's stored rate, which cal_Comm_Fix_DAY may have
	    // set per share.
	    _rate           = rs_jtr.getBigDecimal("s_commrate");

	    Trace.debug("------------- _roundup = "+_roundup);
	    // Mode "1": the share is proportional to the remaining amount; with 300 of 1000 left and
	    // 100 to spread, the reference takes 30.
	    if (fsutil.eq(_roundup, "1")) {
		if (!fsutil.eq(l_refno, last_refno)) {
		    if (!fsutil.eq(remain_amt, G_zero)) {
			l_commission = remain_comm.multiply( order_amt.divide(remain_amt, 10, RoundingMode.HALF_UP) ) ;
			// VAT follows the same proportion as commission; remain_comm must be non-zero here,
			// since BigDecimal division by zero throws ArithmeticException.
			l_vatorder = remain_vat.multiply( l_commission.divide(remain_comm, 10, RoundingMode.HALF_UP) );
		    }
		    else
		    {
			l_commission = G_zero ;
			l_vatorder = G_zero ;
		    }
		}
		else
		{
		    // The remainder holder takes whatever commission and VAT are left, so the pieces add
		    // up to the day totals.
		    l_commission = remain_comm;
		    l_vatorder = remain_vat;
		}
	    }
	    else if (fsutil.eq(_roundup, "0")) {
		Trace.debug("*** l_refno = "+l_refno+", last_refno = "+last_refno);
		Trace.debug("---*-*- order_amt = " + order_amt + ", _rate = " + _rate + ", _vatflag = " + _vatflag +   ", l_commission = " + l_commission);
		if (!fsutil.eq(l_refno, last_refno)) {
		    // Mode "0": each reference pays its own amount × rate/100, and the last reference
		    // absorbs the difference from the day total.
		    l_commission = order_amt.multiply(_rate.divide(G_HUNDRED)) ;
		    l_vatorder   = sbtp010_6_findvatamt(_vatflag, l_commission);
		}
		else
		{
		    l_commission = remain_comm;
		    l_vatorder = remain_vat;
		}
	    }

	    remain_comm = remain_comm.subtract(l_commission);
	    remain_amt  = remain_amt.subtract(order_amt) ;
	    remain_vat  = remain_vat.subtract(l_vatorder) ;

	    // With a null or "0" VAT flag the commission already includes VAT, so VAT is taken out of
	    // it. For 107 at a rate of 7, about 7 is VAT and 100 is stored as commission.
	    if ( _vatflag == null || fsutil.eq(_vatflag, "0") )  {
		l_vatsub    = l_vatorder;
		l_commsub   = l_commission.subtract(l_vatsub) ;
	    }
	    else
	    {
		l_vatsub  = l_vatorder;
		l_commsub = l_commission;
	    }

	    Trace.debug("--******---- l_reftype = "+l_reftype);
	    Trace.debug("---- order_amt = " + order_amt + ", l_commsub = " + l_commsub + ", l_vatsub = " + l_vatsub);

	    if (butil.isInset(l_reftype, "BU,BH,LB"))
		l_amount = order_amt.add(l_commsub).add(l_vatsub);
	    else
		l_amount = order_amt.subtract(l_commsub).subtract(l_vatsub);

	    // Writes amount, commission, VAT, rate and package onto the reference, keyed by refno and
	    // market.
	    Ex_UpdJTR1(conn, l_amount,l_commsub,l_vatsub,_rate,
		    C_SelCPKT(conn, _account,_servicetype,PS.KNDATE),l_refno,_xchgmkt);

	}
	rs_jtr.close();
		}

    /*--------------------------
     *   cal_comm_per_ord
     *---------------------------
     */
    private HashMap cal_comm_per_ord(
            Connection conn,
            String _account, String _servicetype, int _orderno,
            BigDecimal _TotalComm, BigDecimal _TotalVat,
            BigDecimal _rate, BigDecimal _UnitxPrice,
            String _vatflag, BigDecimal _vatrate,
            String _roundup, String _OrderorDay, String _xchgmkt)
            throws Exception {
        // Splits an order or day total over the references of one order and writes each one. The
        // returned map holds what was paid, the VAT paid, and in day mode the amount of the
        // kept-back last reference, so that cal_comm_per_day can shrink its pools.
        Trace.debug("#------ cal_comm_per_ord -------#");
        BigDecimal keep_seqamt = G_zero;
        BigDecimal Calamount = G_zero;
        BigDecimal remain_comm = _TotalComm; // original total commission by order/day
        BigDecimal remain_amt = _UnitxPrice; // each order and each day
        BigDecimal remain_vat = _TotalVat;  // original total vat by order/day
        BigDecimal paid_comm = G_zero; // accumulate total commission for each order
        BigDecimal paid_vat = G_zero; // accumulate total vat for each order
        BigDecimal Origin_rate = _rate;
        BigDecimal commsub = G_zero;
        BigDecimal commission = G_zero;
        BigDecimal seq_amt = G_zero;
        BigDecimal vatsub = G_zero;
        BigDecimal vatamt = G_zero;
        BigDecimal amount = G_zero;
        String last_refno = "";
        String refno = "";
        // The remainder holder depends on the mode. In order mode it is the order's highest
        // reference, found in OrdAdjMinComm2 in split mode; in day mode it is the highest
        // reference for the service type.
        if (fsutil.eq(_OrderorDay, "O")) {
            if (fsutil.eq(G_Split, "Y")) {
                last_refno = C_SelLastR(conn, _account);
            } else {
                last_refno = C_SelJTR411(conn, _account, _orderno); // order refno
            }
        } else {
            last_refno = C_SelJTR421(conn, _account, _servicetype); // get last refno(Day)
        }
        // remain_comm, remain_amt and remain_vat start from the arguments and shrink per
        // reference.
        ResultSet rs_jtr = C_SelJTR4(conn, _account, _orderno); // get total amount in each order
        while (rs_jtr.next() == true) {
            refno = rs_jtr.getString("s_refno");
            seq_amt = rs_jtr.getBigDecimal("s_amt");
            commsub = rs_jtr.getBigDecimal("s_commsub");
            vatsub = rs_jtr.getBigDecimal("s_vatsub");
            Calamount = rs_jtr.getBigDecimal("s_amt2");
            // Mode "1": commission = remain_comm × seq_amt / remain_amt, with the ratio rounded
            // HALF_UP to 10 places. A zero remaining amount gives zero instead of dividing.
            if (fsutil.eq(_roundup, "1")) {
                // == calc by Volume ==
                if (!fsutil.eq(remain_amt, G_zero))
                {
                    commission = remain_comm.multiply(seq_amt.divide(remain_amt, 10, RoundingMode.HALF_UP));
                } else {
                    commission = G_zero;
                }
                vatamt = sbtp010_6_findvatamt(_vatflag, commission);
                // The remainder holder in day mode is skipped and its amount returned as
                // keep_seqamt, because the day caller settles it last; in order mode it takes all
                // that remains.
                if (fsutil.eq(refno, last_refno)) {
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        commission = remain_comm;
                        vatamt = remain_vat;
                    }
                }
            } else if (fsutil.eq(_roundup, "0")) {
                // == calc by Revenue ==
                if (!fsutil.eq(refno, last_refno)) {
                    // Mode "0": a positive commission already stored on the reference is kept;
                    // otherwise amount × rate/100 is charged, with the TFSS rate of the row's
                    // share when present.
                    if (fsutil.gt(commsub, G_zero)) {
                        commission = commsub;
                        vatamt = vatsub;
                    } else {
                        // use the TFSS rate of this share when the account has TFSS
                        if (G_hasTFSS) {
                            _rate = sbtp010_6_getTFSSRate(conn, _account, rs_jtr.getString("s_sharecode"), _servicetype, Origin_rate);
                        }
                        commission = seq_amt.multiply(_rate.divide(G_HUNDRED));
                        vatamt = sbtp010_6_findvatamt(_vatflag, commission);
                    }
                } else {
                    // Same handling of the remainder holder as in mode "1".
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        commission = remain_comm;
                        vatamt = remain_vat;
                    }
                }
            }
            // Pools shrink by the reference's gross commission and VAT before the VAT-inclusive
            // split below.
            remain_comm = remain_comm.subtract(commission);
            remain_amt = remain_amt.subtract(seq_amt);
            remain_vat = remain_vat.subtract(vatamt);
            // With VAT included (flag null or "0"), the stored commission is net of VAT; otherwise
            // commission and VAT are stored as computed.
            if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
                vatsub = vatamt;
                commsub = commission.subtract(vatsub);
            } else {
                vatsub = vatamt;
                commsub = commission;
            }
            if (butil.isInset(rs_jtr.getString("s_reftype"), "BU,BH,LB")) {
                amount = Calamount.add(commsub).add(vatsub);
            } else {
                amount = Calamount.subtract(commsub).subtract(vatsub);
            }
            // The package type is fetched again for every reference; the rate written is the one
            // in effect, which may be a TFSS rate.
            Ex_UpdJTR1(conn, amount, commsub, vatsub, _rate, C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), refno, _xchgmkt);
            paid_comm = paid_comm.add(commission);
            paid_vat = paid_vat.add(vatamt);
        }
        //set the return value to HashMap
        HashMap _hash = new HashMap();
        // paid_comm and paid_vat include VAT-inclusive gross figures, matching what was taken from
        // the pools.
        _hash.put("paid_comm", paid_comm);
        _hash.put("paid_vat", paid_vat);
        _hash.put("keep_seqamt", keep_seqamt);
        return _hash;
    }

    /*--------------------------
     *   cal_comm_per_ordV
     *---------------------------
     */
    private HashMap cal_comm_per_ordV(
            Connection conn,
            String _account, String _servicetype, int _orderno,
            BigDecimal _TotalComm, BigDecimal _TotalVat,
            BigDecimal _UnitxPrice, String _vatflag,
            BigDecimal _LastVol, String _roundup,
            String _ratemethod, BigDecimal _calrate,
            String _OrderorDay, String _calvolmethod,
            String _ODflagJCCD, String _calcomm,
            String _commissioncode, String _xchgmkt)
            throws Exception {
        // Volume-method counterpart of cal_comm_per_ord. It also tracks the running volume
        // (accum_amt) from _LastVol, prices stepped rates tier by tier, records each tier in
        // TempJCCD2, and can round to whole units. The returned map adds accum_amt, so the caller
        // can pass it as _LastVol for the next order.
        Trace.debug("#------ cal_comm_per_ordV -------#");
        BigDecimal keep_seqamt = G_zero;
        BigDecimal Calamount = G_zero;
        BigDecimal remain_comm = _TotalComm;
        BigDecimal remain_vat = _TotalVat;
        BigDecimal remain_amt = _UnitxPrice;
        //cal commission by each order
        BigDecimal paid_comm = G_zero;
        BigDecimal paid_vat = G_zero;
        // prev_amt marks where the previous reference's volume ended; accum_amt moves past it as
        // references are added.
        BigDecimal prev_amt = _LastVol;
        BigDecimal l_amount = _LastVol;
        BigDecimal accum_amt = prev_amt; // initial value = last volume
        BigDecimal jccdcommamt = G_zero;
        BigDecimal jccdamt = G_zero;
        String tmpaccount = _account;
        String last_refno = "";
        int tmporderno = 0;
        String l_refno = "";
        String l_side = "";
        BigDecimal seq_amt = G_zero;
        BigDecimal l_commsub = G_zero;
        BigDecimal l_vatsub = G_zero;
        BigDecimal l_vatamt = G_zero;
        BigDecimal l_fromvol = G_zero;
        BigDecimal l_tovol = G_zero;
        BigDecimal l_commrate = G_zero;
        BigDecimal l_commission = G_zero;
        // The remainder holder: the order's highest reference in order mode, the account's highest
        // reference under the monthly method, or the highest reference for the service type
        // otherwise.
        if (fsutil.eq(_OrderorDay, "O")) {
            last_refno = C_SelJTR411(conn, _account, _orderno); // order refno
        } else if (fsutil.eq(_calvolmethod, "M")) {
            last_refno = C_SelJTR17(conn, _account);
        } else {
            last_refno = C_SelJTR421(conn, _account, _servicetype); // get last refno(Day)
        }
        // Tier rows are tagged with the order number only when the jccd flag is "O"; day and month
        // rows carry order 0.
        if (fsutil.eq(_ODflagJCCD, "O")) {
            tmporderno = _orderno;
        } else {
            tmporderno = 0;
        }
        // In split mode the rate tiers come from the real account behind the order.
        if (fsutil.eq(G_Split, "Y")) {
            tmpaccount = C_SelAdj1(conn, _account);
        }
        ResultSet rs_jtr = C_SelJTR4(conn, _account, _orderno);
        while (rs_jtr.next() == true) {
            l_refno = rs_jtr.getString("s_refno");
            l_side = rs_jtr.getString("s_reftype");
            seq_amt = rs_jtr.getBigDecimal("s_amt");
            l_commsub = rs_jtr.getBigDecimal("s_commsub");
            l_vatsub = rs_jtr.getBigDecimal("s_vatsub");
            Calamount = rs_jtr.getBigDecimal("s_amt2");
            if (fsutil.eq(_roundup, "1")) {
                // == calc by Volume ==
                if (!fsutil.eq(remain_amt, G_zero)) {
                    // Mode "1": proportional share of the remaining commission, as in
                    // cal_comm_per_ord.
                    l_commission = remain_comm.multiply(seq_amt.divide(remain_amt, 10, RoundingMode.HALF_UP));
                    if (fsutil.eq(G_NoFraction, "1")) {
                        // With G_NoFraction "1" the share is reformatted with no fraction digits,
                        // so the remainder holder absorbs the rounding.
                        l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                    }
                } else {
                    l_commission = G_zero;
                }
                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                if (fsutil.eq(l_refno, last_refno)) {
                    if (!fsutil.eq(_OrderorDay, "O")) {
                        keep_seqamt = seq_amt;
                        continue;
                    } // recal for Day Trans
                    else {
                        l_commission = remain_comm;
                        l_vatamt = remain_vat;
                    }
                }
            } else if (fsutil.eq(_roundup, "0")) {
                // == calc by Revenue ==
                if (fsutil.gt(l_commsub, G_zero)) {
                    // A stored positive commission is kept. The volume still advances, so later
                    // references land in the right tiers, and for stepped rates the kept amount is
                    // spread over tiers for the jccd detail.
                    l_commission = l_commsub;
                    l_vatamt = l_vatsub;
                    //compute accum_amt for TCRV and TCRM
                    accum_amt = accum_amt.add(seq_amt);
                    // write in temp for step fee.
                    if (fsutil.eq(_ratemethod, "R")) {
                        sbtp010_6_calc_stepcommission(conn, tmpaccount, _servicetype, accum_amt, prev_amt,
                                l_commission, tmporderno, _calcomm, _commissioncode);
                    }
                } else if (fsutil.eq(_ratemethod, "R")) {
                    // Stepped rate: the reference's volume runs from prev_amt to accum_amt, and
                    // each tier overlapping that span charges its own rate on the overlapping
                    // part.
                    accum_amt = accum_amt.add(seq_amt);
                    l_commission = G_zero;
                    l_vatamt = G_zero;
                    jccdamt = G_zero;
                    jccdcommamt = G_zero;
                    ResultSet rs_rate = null;
                    // "M" takes tiers from the commission code; other callers take them from
                    // p_cmethod_vrate for the account.
                    if (fsutil.eq(_calcomm, "M")) {
                        rs_rate = C_SelTCRM1(conn, _commissioncode, PS.KNDATE);
                    } else {
                        rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
                    }
                    while (rs_rate.next() == true) {
                        l_fromvol = rs_rate.getBigDecimal(1);
                        l_tovol = rs_rate.getBigDecimal(2);
                        l_commrate = rs_rate.getBigDecimal(3);
                        if (l_commrate == null) {
                            G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype["
                                    + _servicetype + "] is not found in TCRV. in Cal Comm per OrdV";
                            dumpLog(G_msg);
                            this.abort();
                        }
                        // Tiers starting above the running volume cannot apply, so the loop stops
                        // there.
                        if (fsutil.gt(l_fromvol, accum_amt)) {
                            break;
                        }
                        // When a pool of policy exceed all range then l_commsub has been calculated complete.
                        if (fsutil.gt(l_tovol, prev_amt)) {
                            // Example with tiers 0–1,000,000 at 0.25 and 1,000,000–5,000,000 at
                            // 0.20, prev_amt 800,000 and a reference of 400,000: the first tier
                            // adds 200,000 × 0.0025 = 500. The second tier then adds 200,000 ×
                            // 0.002 = 400, for 900 in total.
                            if (fsutil.gt(l_tovol, accum_amt)) {
                                l_commission = l_commission.add(accum_amt.subtract(prev_amt).multiply(l_commrate.divide(G_HUNDRED)));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                                }
                                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                                jccdamt = accum_amt.subtract(prev_amt);
                                jccdcommamt = jccdamt.multiply(l_commrate.divide(G_HUNDRED));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
                                }
                                // prev_amt moves to the end of the part just priced, so the next
                                // tier starts where this one stopped.
                                prev_amt = accum_amt;
                            } else {
                                l_commission = l_commission.add(l_tovol.subtract(prev_amt).multiply(l_commrate.divide(G_HUNDRED)));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                                }
                                l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                                jccdamt = l_tovol.subtract(prev_amt);
                                jccdcommamt = jccdamt.multiply(l_commrate.divide(G_HUNDRED));
                                if (fsutil.eq(G_NoFraction, "1")) {
                                    jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
                                }
                                prev_amt = l_tovol;
                            }
                        }
                        // write the amount of each commission step to the temp table
                        Ex_InsTempJCCD(conn, _account, tmporderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
                        // 1 order may has many steps
                    }
                    // The rows end either at the break or after the last tier.
                    rs_rate.close();
                } else {
                    // Flat rate: under the monthly method the commission stored for the reference
                    // wins when it is non-zero; otherwise amount × rate/100 is charged, and the
                    // rate written is the given one.
                    if (fsutil.eq(_calvolmethod, "M")) {
                        l_commission = C_SelJTR18(conn, l_refno, seq_amt, _calrate);
                        if (fsutil.eq(l_commission, G_zero)) {
                            l_commission = seq_amt.multiply(_calrate.divide(G_HUNDRED));
                        }
                    } else {
                        l_commission = seq_amt.multiply(_calrate.divide(G_HUNDRED));
                    }
                    if (fsutil.eq(G_NoFraction, "1")) {
                        l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
                    }
                    l_vatamt = sbtp010_6_findvatamt(_vatflag, l_commission);
                    l_commrate = _calrate;
                }
            }
            // Pools shrink and the VAT-inclusive split follows, as in cal_comm_per_ord.
            remain_comm = remain_comm.subtract(l_commission);
            remain_amt = remain_amt.subtract(seq_amt);
            remain_vat = remain_vat.subtract(l_vatamt);
            if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
                l_vatsub = l_vatamt;
                l_commsub = l_commission.subtract(l_vatsub);
            } else {
                l_vatsub = l_vatamt;
                l_commsub = l_commission;
            }
            if (butil.isInset(l_side, "BU,BH,LB")) {
                l_amount = Calamount.add(l_commsub).add(l_vatsub);
            } else {
                l_amount = Calamount.subtract(l_commsub).subtract(l_vatsub);
            }
            // l_commrate is the last tier's rate for stepped pricing, or the flat rate otherwise.
            Ex_UpdJTR1(conn, l_amount, l_commsub, l_vatsub, l_commrate,
                    C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), l_refno, _xchgmkt);
            paid_comm = paid_comm.add(l_commission);
            paid_vat = paid_vat.add(l_vatamt);
        }
        rs_jtr.close();
        //set the return value to HashMap
        HashMap _hash = new HashMap();
        // accum_amt is the volume reached after this order; callers pass it back as _LastVol.
        _hash.put("paid_comm", paid_comm);
        _hash.put("accum_amt", accum_amt);
        _hash.put("paid_vat", paid_vat);
        _hash.put("keep_seqamt", keep_seqamt);
        return _hash;
    }

    // commission per share
    private void cal_Comm_Share(Connection conn, String _account, String _servicetype, String _vatflag,
            BigDecimal _vatrate, String _xchgmkt)
            throws Exception {
        // Commission per share: the rate comes from p_cmethod_srate for each share, and minimums
        // per order and per day from p_cmethod_smin or, in split mode, from OrdAdjMinComm2.
        Trace.debug("#------ cal_Comm_Share -------#");
        BigDecimal l_commrate = G_zero;
        BigDecimal l_minperord = G_zero;
        BigDecimal l_minperday = G_zero;
        boolean alloddflag = true;
        // Only the minimums come from this procedure; the rate is looked up order by order below.
        CallableStatement c_rate = C_SelCMETHOD_SMIN(conn, _account, _servicetype, PS.KNDATE);
        l_minperord = c_rate.getBigDecimal(4);
        l_minperday = c_rate.getBigDecimal(5);
        c_rate.close();
        ResultSet rs_split = null;
        if (fsutil.eq(G_Split, "Y")) {
            rs_split = C_SelMinSplit2(conn, _account);
            if (rs_split != null && rs_split.next() == true) {
                l_minperord = rs_split.getBigDecimal("s_minperord");
                l_minperday = rs_split.getBigDecimal("s_minperday");
            }
        }
        // A missing minimum is logged as absent from TCPSG and aborts the run.
        if (l_minperord == null || l_minperday == null) {
            G_msg = "* Error * " + G_text + " [" + _account + "] servicetype["
                    + _servicetype + "] is not found in TCPSG.";
            dumpLog(G_msg);
            this.abort();
        }
        BigDecimal total_comm = G_zero;
        BigDecimal total_amt = G_zero;
        BigDecimal total_vat = G_zero;
        int l_orderno = 0;
        BigDecimal l_openunit = G_zero;
        String l_sharecode = "";
        BigDecimal order_amt = G_zero;
        String tmpaccount = "";
        BigDecimal t_comm = G_zero;
        BigDecimal t_vat = G_zero;
        BigDecimal comm_order = G_zero;
        BigDecimal totalvatamt = G_zero;
        ResultSet rs_jtr = C_SelJTR5(conn, _account, _servicetype);
        while (rs_jtr.next() == true) {
            l_orderno = rs_jtr.getInt("s_orderno");
            l_openunit = rs_jtr.getBigDecimal("s_openunit");
            l_sharecode = rs_jtr.getString("s_sharecode");
            order_amt = rs_jtr.getBigDecimal("s_amt");
            // Rate for the order's share under this account and service type.
            l_commrate = C_SelCMETHOD_SRATE(conn, l_sharecode, _account, _servicetype, PS.KNDATE);
            // In split mode the rate is looked up again under the real account behind the order,
            // and stored commission is not reused.
            if (fsutil.eq(G_Split, "Y")) {
                tmpaccount = C_SelMinSplit3(conn, _account);
                l_commrate = C_SelCMETHOD_SRATE(conn, l_sharecode, tmpaccount, _servicetype, PS.KNDATE);
            } else {
                // take the commission already stored for this order, if any
                ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
                // Outside split mode, a stored commission is counted and the order is skipped. In
                // that case total_amt is not increased, so the later minimum split measures only
                // freshly priced orders.
                if (rs_jtr44 != null && rs_jtr44.next() == true) {
                    t_comm = rs_jtr44.getBigDecimal("s_commsub");
                    t_vat = rs_jtr44.getBigDecimal("s_vatsub");
                    if (t_comm != null) {
                        comm_order = t_comm;
                        totalvatamt = t_vat;
                        total_comm = total_comm.add(comm_order);
                        total_vat = total_vat.add(totalvatamt);
                        continue;
                    }
                }
                rs_jtr44.close();
            }
            if (l_commrate == null) {
                G_msg = "*Error* [" + _account + "] sharecode [" + l_sharecode + "] is not found in TSGCR.";
                dumpLog(G_msg);
                this.abort();
            }
            // Example: 40,000 at 0.20 gives 80; a minimum per order of 100 raises board lots to
            // 100.
            comm_order = order_amt.multiply(l_commrate.divide(G_HUNDRED));
            if (!sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 1)) {
                if (fsutil.lt(comm_order, l_minperord)) {
                    comm_order = l_minperord;
                }
            }
            // One order that fails the "9" odd-lot check clears the all-odd flag used by the
            // minimum-per-day test.
            if (alloddflag && !sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9)) {
                alloddflag = false;
            }
            totalvatamt = sbtp010_6_findvatamt(_vatflag, comm_order);
            // Writes the order's references in order mode with the configured rounding.
            cal_comm_per_ord(conn, _account, _servicetype, l_orderno, comm_order,
                    totalvatamt, l_commrate, order_amt, _vatflag, _vatrate, PS.AvgCommRoundUp, "O", _xchgmkt);
            total_comm = total_comm.add(comm_order);
            total_vat = total_vat.add(totalvatamt);
            total_amt = total_amt.add(order_amt);
        }
        rs_jtr.close();
        // Outside split mode, a total below the minimum per day is replaced by the minimum and
        // spread across the orders by cal_comm_per_day.
        if (fsutil.lt(total_comm, l_minperday)) {
            if (fsutil.eq(G_Split, "N") && sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) {
                totalvatamt = sbtp010_6_findvatamt(_vatflag, l_minperday);
                cal_comm_per_day(conn, _account, _servicetype, l_minperday, totalvatamt,
                        l_commrate, total_amt, _vatflag, _vatrate, PS.AvgCommRoundUp, _xchgmkt);
            }
        }
    }


  /**
   * Volume-based commission. The volume method picks per-order ("O"), whole-day ("D") or
   * previous-period ("M") volume, and the rate method picks one rate for the tier reached ("F") or
   * stepped pricing ("R"). Every path writes a jccd master row first and expands it into tier rows
   * through sbtp010_6_GenJCCD at the end.
   */
  private void cal_Comm_Volume(Connection conn, Connection refconn,
                               String _account, String _custcode, String _servicetype, 
                               String _vatflag, BigDecimal _vatrate,
                               String _xchgmkt)
      throws Exception
  {
    Trace.debug("#------ cal_Comm_Volume -------#");
    boolean alloddflag    = true   ;
    String l_calcomm      = "V" ;
    String l_calvolmethod = "";
    String l_calratemethod= "";
    String l_calcustmethod= "";
    BigDecimal l_minperord= G_zero ;
    BigDecimal l_minperday= G_zero ;
    //-----------------------------------------------------------------
    // Read the calculation methods from TCPV
    //-----------------------------------------------------------------
    CallableStatement rs_rate = C_SelCMETHOD_V(conn, _account, _servicetype, PS.KNDATE );
      // Out-parameters 5 to 9 are the volume, rate and customer methods and the two minimums.
      l_calvolmethod   = rs_rate.getString(5);
      l_calratemethod  = rs_rate.getString(6);
      l_calcustmethod  = rs_rate.getString(7);
      l_minperord      = rs_rate.getBigDecimal(8);
      l_minperday      = rs_rate.getBigDecimal(9);
      rs_rate.close();
    // In split mode the values stored for the order in OrdAdjMinComm2 replace the procedure's
    // results when a row exists.
    if( fsutil.eq(G_Split,"Y") )
    {
      ResultSet rs_sp = C_SelMinSplit4(conn, _account);
      if( (rs_sp != null) && rs_sp.next() )
      {
        l_calvolmethod   = rs_sp.getString("s_calvolmethod"); 
        l_calratemethod  = rs_sp.getString("s_calratemethod"); 
        l_calcustmethod  = rs_sp.getString("s_calcustmethod"); 
        l_minperord      = rs_sp.getBigDecimal("s_minperord");                   
        l_minperday      = rs_sp.getBigDecimal("s_minperday");                                   
      }
    }
    // A null volume method means the account has no TCPV setup; otherwise the master jccd row is
    // written with the methods and minimums.
    if( l_calvolmethod == null )
    {
      G_msg = "* Error * " + G_text + " [" + _account + "]" +
                            " servicetype[" + _servicetype + "]" + 
                            " is not found in TCPV." ;
      dumpLog( G_msg );
      abort();
    }
    else
    {
      sbtp010_6_insertJCCD(conn, refconn, _account, _custcode, _servicetype, l_calvolmethod, 
      												  l_calratemethod, l_calcustmethod, l_minperord, l_minperday, _xchgmkt);
    }
    //-------------------------
    // Generate Commission
    //-------------------------
    BigDecimal total_comm      = G_zero ;
    BigDecimal total_amt       = G_zero ;
    BigDecimal total_vat       = G_zero ;
    int        l_orderno       = 0;
    BigDecimal l_openunit      = G_zero ;
    String     l_sharecode     = "" ;
    BigDecimal order_amt       = G_zero ;
    BigDecimal t_comm          = G_zero ;
    BigDecimal t_vat           = G_zero ;
    BigDecimal l_accamt        = G_zero ;
    BigDecimal total_order_amt = G_zero ;
    BigDecimal comm_order      = G_zero ;
    BigDecimal totalvatamt     = G_zero ;
    BigDecimal tmp_rate        = G_zero ;
    BigDecimal last_vol        = G_zero ;
    BigDecimal paid_comm       = G_zero ;
    BigDecimal last_vol1       = G_zero ;
    BigDecimal paid_vat        = G_zero ;
    BigDecimal keep_amt        = G_zero ;
    HashMap    comm_hash       = new HashMap();
    HashMap    hash_ord        = null;
    // Per-order volume: each order is priced on its own amount.
    if( fsutil.eq(l_calvolmethod,"O") )
    { 
      ResultSet rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next() )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        t_comm      = G_zero ;
        t_vat       = G_zero ;
        l_accamt    = order_amt ;
        // With customer method "C" and flat rate "F", the tier is chosen by the customer's total
        // for the order across accounts, while l_accamt, the account's amount, is what pays the
        // rate.
        if (fsutil.eq(l_calcustmethod,"C") && fsutil.eq(l_calratemethod,"F") ) 
        	total_order_amt = C_SelJTR6(conn, _custcode, l_orderno);
        else
          total_order_amt = order_amt ;
        //------------------------------------------------------------------
        //  If split min commission, the follow calculation is unnecessary
        //------------------------------------------------------------------
        if( fsutil.eq(G_Split,"N") )
        {
          // Outside split mode, a stored commission is reused and the order skipped.
          ResultSet rs_jtr44 = C_SelJTR44(conn, l_orderno, _account, _servicetype, _xchgmkt);
          if( (rs_jtr44 != null) && rs_jtr44.next() )
          {
            t_comm  = rs_jtr44.getBigDecimal("s_commsub");
            t_vat   = rs_jtr44.getBigDecimal("s_vatsub");
            if( t_comm != null )
            {
              comm_order  = t_comm;
              totalvatamt = t_vat;
              total_comm  = total_comm.add(comm_order);
              total_vat   = total_vat.add(totalvatamt);
              total_amt   = total_amt.add(order_amt);
              rs_jtr44.close();
              continue ;
            }
          }
          rs_jtr44.close();
        }
        if( fsutil.eq(l_calratemethod,"F") )
        {
          // "F" charges one rate for the tier reached; "R" charges tier by tier. Both return the
          // commission and the rate under the keys v_comm and commrate.
          comm_hash   = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, true , l_orderno, l_accamt);
          comm_order  = (BigDecimal)comm_hash.get("v_comm"); 
          tmp_rate    = (BigDecimal)comm_hash.get("commrate"); 
        }
        else if(fsutil.eq(l_calratemethod,"R"))
        {
          comm_hash   = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, false, l_orderno, l_accamt);
          comm_order  = (BigDecimal)comm_hash.get("v_comm"); 
          tmp_rate    = (BigDecimal)comm_hash.get("commrate"); 
        }
        // The minimum per order applies only when the order is not an odd lot under check 1.
        if( (sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode,1) == false) && (fsutil.lt(comm_order,l_minperord) ) )
        {
          comm_order = l_minperord ;
        }
        if( alloddflag )
        {
          if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
            alloddflag = false ;
        }
        totalvatamt = sbtp010_6_findvatamt( _vatflag, comm_order );
        // Writes the order's references in order mode, starting the running volume at zero for
        // each order.
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        comm_order, totalvatamt, order_amt,
                                        _vatflag, G_zero, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "O", l_calvolmethod,
                                        "O", l_calcomm, "",  _xchgmkt);
        paid_comm   = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1   = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat    = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt    = (BigDecimal)hash_ord.get("keep_seqamt");
        total_comm  = total_comm.add(comm_order );
        total_vat   = total_vat.add(totalvatamt );
        total_amt   = total_amt.add(order_amt   );
      }	
      rs_jtr.close();
      // A total below the minimum per day replaces all per-order figures. The minimum is spread
      // again over every order, and the leftovers go onto the last reference.
      if( (fsutil.lt(total_comm,l_minperday)) &&  (fsutil.eq(G_Split,"N")) )
      {
        if( sbtp010_6_CalMPD(conn,alloddflag,_account,PS.KNDATE, G_AllTransODD ))  
        {      	  
          //-------------------------------------------------
          // re-calculate the minmum per-day commission
          //-------------------------------------------------
          total_comm = l_minperday ;
          total_vat  = sbtp010_6_findvatamt( _vatflag, l_minperday );
          last_vol   = G_zero ;
          // With rounding "0" and stepped rates, the account's TempJCCD2 rows are cleared first,
          // so the redistribution writes fresh tier rows instead of adding to the per-order ones.
          if( fsutil.eq(PS.AvgCommRoundUp,"0") && // avgcommround reminder at last order
              (fsutil.eq(l_calratemethod,"R")) )   // rate = percentage
          {
            Ex_DelTempJCCD3(conn, _account);
          }
          hash_ord  = null;
          // The same cursor is re-read; each pass draws down total_comm, total_vat and total_amt
          // and carries the running volume forward.
          rs_jtr = C_SelJTR3(conn, _account, _servicetype);
          while( rs_jtr.next()  )
          {
            l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
            l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
            l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
            order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
            //-------------------------------------------------
            //  distribute the minimum per-day commission over the orders
            //-------------------------------------------------
            hash_ord = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                      							 total_comm, total_vat, total_amt,
                      							 _vatflag, last_vol, PS.AvgCommRoundUp, 
                      							 l_calratemethod, tmp_rate, "D", l_calvolmethod,
                      							 "O", l_calcomm, "", _xchgmkt);
            paid_comm  = (BigDecimal)hash_ord.get("paid_comm"); 
            last_vol1  = (BigDecimal)hash_ord.get("accum_amt"); 
            paid_vat   = (BigDecimal)hash_ord.get("paid_vat");  
            keep_amt   = (BigDecimal)hash_ord.get("keep_seqamt");
            total_vat  = total_vat  .subtract(paid_vat );
            total_comm = total_comm .subtract(paid_comm);
            total_amt  = total_amt  .subtract(order_amt).add(keep_amt);
            last_vol   = last_vol1;
          }
          rs_jtr.close();
	        //--------------------------------------------------------------------------
	        // Make adjust on last order (commission, vat, avgcomm on last order)
	        //--------------------------------------------------------------------------
	        sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, last_vol, 
	        												 l_calratemethod, l_calcomm, "", _xchgmkt);		                                          
        }
      }
    }
    else if( fsutil.eq(l_calvolmethod,"D") )
    {
      // Whole-day volume. With customer method "C" and rate "F", the tier is found from the
      // customer's day total and applied to the account's day total; otherwise the account total
      // serves both roles.
      if( fsutil.eq(l_calcustmethod,"C") && fsutil.eq(l_calratemethod,"F") )
      {
        total_order_amt = C_SelJTR7(conn, _custcode);
        total_amt       = C_SelJTR2(conn, _account, _servicetype);
        l_accamt        = total_amt ;
			} 
			else 
			{
			  total_order_amt  = C_SelJTR2(conn, _account, _servicetype); 
			  total_amt        = total_order_amt ;
			  l_accamt         = total_order_amt ;
			}
      //-------------------------
      // log the JCCD records and set their trade volume
      //-------------------------
      int     jccd_logseqno = 0;
      // Each of the account's jccd rows is logged twice under one sequence number: once as the old
      // image (flag "1") and once with the new trade volume (flag "0").
      JCCDContent jccd_rec = new JCCDContent();
      jccd_rec.init(this.getGlobal());
      ResultSet rs_jccd = C_SelJCCD3(conn, _account);
      while (rs_jccd.next() )
      {
        jccd_rec.fetchResult(rs_jccd);
        jccd_logseqno = dblib.getMaxLogseqno(conn, "ljccd");
        insertLogJCCD(conn, jccd_rec,"U", jccd_logseqno, "1");
        jccd_rec.setTradevolume(total_order_amt);
        insertLogJCCD(conn, jccd_rec,"U", jccd_logseqno, "0");
      }
      // The day volume is then stored on the jccd rows themselves.
      Ex_UpdJCCD( conn, total_order_amt, _account );
      if( fsutil.eq(l_calratemethod,"F") )
      {
        // Order number 0 marks the tier rows as day-level.
        comm_hash  = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, true , 0, l_accamt);
        comm_order = (BigDecimal)comm_hash.get("v_comm"); 
        tmp_rate   = (BigDecimal)comm_hash.get("commrate"); 
      }
      else if( fsutil.eq(l_calratemethod,"R") )
      {
        comm_hash  = sbtp010_6_find_vcomm(conn, _account, _servicetype, total_order_amt, false, 0, l_accamt);
        comm_order = (BigDecimal)comm_hash.get("v_comm"); 
        tmp_rate   = (BigDecimal)comm_hash.get("commrate"); 
      }
      // All-odd test for the day: one share whose largest open unit is not an odd lot clears the
      // flag.
      ResultSet rs_jtr = C_SelJTR14(conn, _account, _servicetype);
      while( rs_jtr.next() )
      { 
        l_openunit   = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode  = rs_jtr.getString("s_sharecode"  ); // share code
        if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
        { 
          alloddflag = false ;
          break ;
        }
      }
      rs_jtr.close();
      // The day commission is raised to the minimum per day when it falls short and
      // sbtp010_6_CalMPD allows it.
      if( (fsutil.lt(comm_order,l_minperday)) && 
      		( sbtp010_6_CalMPD(conn, alloddflag, _account, PS.KNDATE, G_AllTransODD)) ) 
      {
        total_comm = l_minperday;
      }
      else
        total_comm = comm_order;
      total_vat  = sbtp010_6_findvatamt( _vatflag, total_comm );
      last_vol = G_zero ;
      hash_ord  = null;

      // Spreads the day figure over every order in "D" mode. Pools shrink per order, and the last
      // reference's amount is added back because it is settled after the loop.
      rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next() )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        total_comm, total_vat, total_amt,
                                        _vatflag, last_vol, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "D", l_calvolmethod,
                                        "D", l_calcomm, "", _xchgmkt);
        paid_comm = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1 = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat  = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt  = (BigDecimal)hash_ord.get("keep_seqamt");
        total_vat   = total_vat  .subtract(paid_vat );
        total_comm  = total_comm .subtract(paid_comm);
        total_amt   = total_amt  .subtract(order_amt).add(keep_amt);
        last_vol    = last_vol1;
      }
      rs_jtr.close();

      //--------------------------------------------------------------------------
      // Make adjust on last order (commission, vat, avgcomm on last order)
      //--------------------------------------------------------------------------
      sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, 
      												 last_vol, l_calratemethod, l_calcomm, "", _xchgmkt);
    }
    else if( fsutil.eq(l_calvolmethod,"M") )
    {
      // Monthly volume: the tier is chosen from the traded total of a past calendar month in htr.
      BigDecimal month_amt = G_zero ;
      //--- Get the last month amount
      Date l_fromdate = fsutil.getFirstDateOfMonth(PS.KNDATE);
           // The first of the current month is stepped with dblib.getDimTime(refconn, ..., -1) and
           // snapped back to the first of its month; l_todate is the last day of that month.
           l_fromdate = dblib.getDimTime(refconn, l_fromdate, -1);
           l_fromdate = fsutil.getFirstDateOfMonth(l_fromdate);			
      Date l_todate   = fsutil.getLastDateOfMonth(l_fromdate);      
      // With customer method "C", the month total is the customer's; otherwise it is the
      // account's, and a null month total becomes zero.
      if( fsutil.eq(l_calcustmethod,"C") )
      {
        total_order_amt = C_SelJTR7(conn, _custcode);
        total_amt       = C_SelJTR2(conn, _account, _servicetype);
        if(total_amt == null)
          return ;
	      l_accamt = total_amt ;
        month_amt = C_SelJTR8(conn, l_fromdate, l_todate, _custcode, _xchgmkt);
      }
			else 
			{
			  total_order_amt = C_SelJTR2(conn, _account, _servicetype); 
			  if(total_order_amt == null)
			   	return ;
			  total_amt = total_order_amt ;
			  l_accamt  = total_order_amt ;
        month_amt   = C_SelJTR9(conn, l_fromdate, l_todate, _account, _xchgmkt);
        if( month_amt == null )
          month_amt = G_zero ;
      }
      // The month total is stored as the trade volume on the jccd rows.
      Ex_UpdJCCD( conn, month_amt, _account );
      HashMap    hash_comm   = null;
      // Both "F" and "R" use the single-rate lookup here: the month total picks the tier, and
      // l_accamt, the account's day amount, pays its rate.
      if( butil.isInset(l_calratemethod,"F,R") ) // monthly fixed or percentage commission
      {
        hash_comm    = sbtp010_6_find_vcommMonth(conn, _account,_servicetype, month_amt, total_order_amt, true, 0, l_accamt);
        comm_order   = (BigDecimal)hash_comm.get("v_comm"); 
        tmp_rate     = (BigDecimal)hash_comm.get("commrate"); 
      }
      // All-odd test as in the day branch.
      ResultSet rs_jtr = C_SelJTR14(conn, _account, _servicetype);
      while( rs_jtr.next() )
      { 
        l_openunit   = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode  = rs_jtr.getString("s_sharecode"  ); // share code
        if( !sbtp010_1.check_odd_lot(conn,l_openunit,l_sharecode,9) )
        {
          alloddflag = false ;
          break ;
        }
      }
      rs_jtr.close();
      if( (fsutil.lt(comm_order,l_minperday) &&
      	 (sbtp010_6_CalMPD(conn,alloddflag, _account, PS.KNDATE, G_AllTransODD)) ))  
      {
        total_comm = l_minperday;
      }
      else
        total_comm = comm_order;
      // Monthly percentage pricing is then spread like a flat rate, so no stepped pricing happens
      // per reference.
      last_vol = G_zero ;
      if( fsutil.eq(l_calratemethod,"R") )  // rate = percentage
        l_calratemethod = "F" ;  //Monthly percentage commission treat as fixed rate
      hash_ord = null;
      total_vat = sbtp010_6_findvatamt( _vatflag, total_comm );
      // Spreads the commission over the orders in "D" mode and settles the leftovers on the last
      // reference.
      rs_jtr = C_SelJTR3(conn, _account, _servicetype);
      while( rs_jtr.next()  )
      {
        l_orderno   = rs_jtr.getInt("s_orderno"       ); // order number
        l_openunit  = rs_jtr.getBigDecimal("s_openunit"); // unit
        l_sharecode = rs_jtr.getString("s_sharecode"  ); // share code
        order_amt   = rs_jtr.getBigDecimal("s_amt"    ); // amt
        hash_ord    = cal_comm_per_ordV(conn, _account, _servicetype, l_orderno,
                                        total_comm, total_vat, total_amt,
                                        _vatflag, last_vol, PS.AvgCommRoundUp,
                                        l_calratemethod, tmp_rate, "D", l_calvolmethod,
                                        "D", l_calcomm, "", _xchgmkt);
        paid_comm = (BigDecimal)hash_ord.get("paid_comm" );
        last_vol1 = (BigDecimal)hash_ord.get("accum_amt" );
        paid_vat  = (BigDecimal)hash_ord.get("paid_vat"  );
        keep_amt  = (BigDecimal)hash_ord.get("keep_seqamt");
        total_vat   = total_vat  .subtract(paid_vat );
        total_comm  = total_comm .subtract(paid_comm);
        total_amt   = total_amt  .subtract(order_amt).add(keep_amt);
        last_vol    = last_vol1;
      }
      rs_jtr.close();
      //--------------------------------------------------------------------------
      // Make adjust on last order (commission, vat, avgcomm on last order)
      //--------------------------------------------------------------------------
      sbtp010_6_adj_lastrefer( conn, _account, _servicetype, total_comm, total_vat, 
      												 last_vol, l_calratemethod, l_calcomm, "", _xchgmkt);
    }
    else
    {
      // Any other volume method is logged as a TCPV setup error and aborts the run.
      G_msg = "* Error * " + G_text + " [" + _account + "]" +
                            " servicetype[" + _servicetype + "]" + 
                            " in TCPV may be set wrong calvolmethod." +
                            " calvolmethod[" + l_calvolmethod + "]";
      dumpLog( G_msg );
      abort();
    }
    //-------------------------
    // one master record per one account
    //-------------------------
    sbtp010_6_GenJCCD( conn, _account, _custcode );
  } 

  /**
   * Drops a split order from OrdAdjMinComm2, so the split phase no longer prices it.
   */
  private void Ex_DelAdj(Connection conn, int _orderno)
      throws Exception
  {
 	  String OrdAdjMinComm2 = getTableName(conn,"OrdAdjMinComm2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from " + OrdAdjMinComm2 + " ");
    knsql.append(" where s_orderno = ?s_orderno ");
    knsql.setParameter("s_orderno", _orderno );
    knsql.executeUpdate( conn );
  }

  /**
   * Clears every jccd row of the trade date, after cal_FloatingCommCust has logged them.
   */
  private void Ex_DelJCCD(Connection conn)
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.setParameter("s_tradedate", PS.KNDATE );
    knsql.executeUpdate( conn );
  }

  /**
   * Removes the master rows of the trade date, which sbtp010_6_insertJCCD marks with commission
   * rate -1, once their tier rows exist. It does so for every account of the date.
   */
  private void Ex_DelJCCD2(Connection conn )
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.append("   and s_commrate  = -1 ");
    knsql.setParameter("s_tradedate", PS.KNDATE );
    knsql.executeUpdate( conn );
  }

  /**
   * Clears the stepped tier rows of one account from TempJCCD2.
   */
  private void Ex_DelTempJCCD3(Connection conn, String _account)
      throws Exception
  {
    String TempJCCD2 = getTableName(conn,"TempJCCD2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("delete from " + TempJCCD2 + " ");
    knsql.append(" where s_account = ?s_account ");
    knsql.setParameter("s_account", _account );
    knsql.executeUpdate( conn );
  }

  /**
   * The positional insert depends on the column order that sbtp010_6_optimization gives TempJCCD2:
   * account, order, from, to, rate, volume, amount.
   */
  private void Ex_InsTempJCCD(Connection conn, String _account, int _orderno, 
                              BigDecimal _commfromvol, BigDecimal _commtovol, 
                              BigDecimal _commrate, BigDecimal _calvolume, 
                              BigDecimal _commamt)
      throws Exception
  {
    String TempJCCD2 = getTableName(conn,"TempJCCD2");
    KnSQL knsql = new KnSQL( this );
    knsql.append("insert into " + TempJCCD2 + " " );
    knsql.append("values (?s_account,?s_orderno,?s_commfromvol,?s_commtovol,?s_commrate,?s_calvolume,?s_commamt) ");
    knsql.setParameter("s_account"   , _account    );
    knsql.setParameter("s_orderno"   , _orderno    );
    knsql.setParameter("s_commfromvol", _commfromvol);
    knsql.setParameter("s_commtovol" , _commtovol  );
    knsql.setParameter("s_commrate"  , _commrate   );
    knsql.setParameter("s_calvolume" , _calvolume  );
    knsql.setParameter("s_commamt"   , _commamt    );
    knsql.executeUpdate( conn );
  }

  /**
   * Same as Ex_InsTempJCCD for TempJCCD3, with the minimum per order as the last column.
   */
  private void Ex_InsTempJCCD2(Connection conn, String _account, int _orderno, 
                               BigDecimal _commfromvol, BigDecimal _commtovol, 
                               BigDecimal _commrate, BigDecimal _calvolume, 
                               BigDecimal _commamt, BigDecimal _minperord)
      throws Exception
  {
    String TempJCCD3 = getTableName(conn,"TempJCCD3");
    KnSQL knsql = new KnSQL( this );
    knsql.append("insert into " + TempJCCD3  + " " );
    knsql.append("values (?s_account,?s_orderno,?s_commfromvol,?s_commtovol,?s_commrate,?s_calvolume,?s_commamt,?s_minperord) ");
    knsql.setParameter("s_account"   , _account    );
    knsql.setParameter("s_orderno"   , _orderno    );
    knsql.setParameter("s_commfromvol", _commfromvol);
    knsql.setParameter("s_commtovol" , _commtovol  );
    knsql.setParameter("s_commrate"  , _commrate   );
    knsql.setParameter("s_calvolume" , _calvolume  );
    knsql.setParameter("s_commamt"   , _commamt    );
    knsql.setParameter("s_minperord" , _minperord  );
    knsql.executeUpdate( conn );
  }

  /**
   * Sets the trade volume on every jccd row of the account and trade date.
   */
  private void Ex_UpdJCCD(Connection conn, 
                          BigDecimal _tradevolume, String _account)
      throws Exception
  {
    KnSQL knsql = new KnSQL( this );
    knsql.append("update jccd set s_tradevolume = ?s_tradevolume ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    knsql.append("   and s_account   = ?s_account ");  
    knsql.setParameter("s_tradevolume", _tradevolume );
    knsql.setParameter("s_tradedate" , PS.KNDATE     );
    knsql.setParameter("s_account"   , _account    );
    knsql.executeUpdate( conn );
  }

	//*******************************************************************
	// DATABASE FUNCTION
	//*******************************************************************

	private void Ex_UpdJTR1(Connection conn, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub, BigDecimal _commrate, String _packagetype, String _refno, String _xchgmkt) throws Exception {
		// Writes one reference's amount, commission, VAT, rate and package; refno and market
		// identify the row.
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt         = ?s_amt, ");
		knsql.append("       s_commsub     = ?s_commsub, ");
		knsql.append("       s_vatsub      = ?s_vatsub, ");
		knsql.append("       s_commrate    = ?s_commrate, ");
		knsql.append("       s_packagetype = ?s_packagetype ");
		knsql.append(" where s_refno       = ?s_refno ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_packagetype", _packagetype);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Stamps one rate on every jtr row of a share for the account, service type and market.
	 */
	private void Ex_UpdJTR1_TFSS(Connection conn, BigDecimal _commrate, String _sharecode, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_commrate    = ?s_commrate ");
		knsql.append(" where s_sharecode   = ?s_sharecode ");
		knsql.append("   and s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Resets s_amt to unit × price × multiplier with no fees, for fixed-amount period "M".
	 */
	private void Ex_UpdJTR2(Connection conn, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt = s_unit*s_price*s_multiplier ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Flags the account's rows 'F' and stores the minimum per day × 100 in s_groupno, for
	 * sbtp010_6_AdjCommFixRate.
	 */
	private void Ex_UpdJTR4(Connection conn, BigDecimal _groupno, String _account, String _servicetype, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_refgrpflag  = 'F', ");
		knsql.append("       s_groupno     = ?s_groupno ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_servicetype = ?s_servicetype ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_groupno", _groupno);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_servicetype", _servicetype);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Clears the flags, the stored minimums and the rates on all flagged rows of the market once
	 * the adjustment pass is done.
	 */
	private void Ex_UpdJTR5(Connection conn, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_refgrpflag = '0', ");
		knsql.append("       s_groupno    = 0, ");
		knsql.append("       s_commrate   = 0 ");
		knsql.append(" where s_refgrpflag = 'F' ");
		knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Writes commission results onto a flagged reference of the account; unflagged rows are left
	 * alone.
	 */
	private void Ex_UpdJTR6(Connection conn, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub, String _packagetype, String _account, String _refno, String _xchgmkt) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt         = ?s_amt, ");
		knsql.append("       s_commsub     = ?s_commsub, ");
		knsql.append("       s_vatsub      = ?s_vatsub, ");
		knsql.append("       s_packagetype = ?s_packagetype ");
		knsql.append(" where s_account     = ?s_account ");
		knsql.append("   and s_refno       = ?s_refno ");
		knsql.append("   and s_refgrpflag  = 'F' ");
		knsql.append("   and s_xchgmkt     = ?s_xchgmkt ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_packagetype", _packagetype);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_xchgmkt", _xchgmkt);

		knsql.executeUpdate(conn);
	}

	/**
	 * Writes amount and fees onto the reference identified by type, date and number, as
	 * sbtp010_6_adj_refer reads them.
	 */
	private void Ex_UpdJTR7(Connection conn, String _reftype, Date _refdate, String _refno, BigDecimal _amt, BigDecimal _commsub, BigDecimal _vatsub) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jtr ");
		knsql.append("   set s_amt        = ?s_amt, ");
		knsql.append("       s_commsub    = ?s_commsub, ");
		knsql.append("       s_vatsub     = ?s_vatsub ");
		knsql.append(" where s_reftype    = ?s_reftype ");
		knsql.append("   and s_refdate    = ?s_refdate ");
		knsql.append("   and s_refno      = ?s_refno ");

		knsql.setParameter("s_amt", _amt);
		knsql.setParameter("s_commsub", _commsub);
		knsql.setParameter("s_vatsub", _vatsub);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Rewrites the account and customer of a split order's tmp_jtr rows to the order number as
	 * text, so the per-account routines price the order as if it were an account.
	 */
	private void Ex_UpdJTRAccount(Connection conn, int _orderno) throws Exception {
		String tmp_jtr = getTableName(conn, "tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + tmp_jtr + " ");
		knsql.append("   set s_account  = ?s_account, ");
		knsql.append("       s_custcode = ?s_custcode ");
		knsql.append(" where s_orderno  = ?s_orderno ");

		knsql.setParameter("s_account", String.valueOf(_orderno));
		knsql.setParameter("s_custcode", String.valueOf(_orderno));
		knsql.setParameter("s_orderno", _orderno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Puts the real account and customer back on one tmp_jtr reference after its split order was
	 * priced.
	 */
	private void Ex_UpdReturnAccount(Connection conn, String _account, String _custcode, String _refno) throws Exception {
		String tmp_jtr = getTableName(conn, "tmp_jtr");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + tmp_jtr + " ");
		knsql.append("   set s_account  = ?s_account, ");
		knsql.append("       s_custcode = ?s_custcode ");
		knsql.append(" where s_refno  = ?s_refno ");

		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Fills in the method values and minimums for every OrdAdjMinComm2 row of an order, replacing
	 * the placeholders written at creation.
	 */
	private void Ex_UpdSp(Connection conn, BigDecimal _commrate, BigDecimal _minperord, BigDecimal _minperday, String _calvolmethod, String _calratemethod, String _calcustmethod, int _orderno, String _refno) throws Exception {
		// Update Column Method each Commission Setup Table (OrdAdjMincomm...)
		String OrdAdjMincomm2 = getTableName(conn, "OrdAdjMincomm2");
		KnSQL knsql = new KnSQL(this);
		knsql.append("update " + OrdAdjMincomm2 + " ");
		knsql.append("   set s_commrate      = ?s_commrate ,");
		knsql.append("       s_minperord     = ?s_minperord, ");
		knsql.append("       s_minperday     = ?s_minperday, ");
		knsql.append("       s_calvolmethod  = ?s_calvolmethod, ");
		knsql.append("       s_calratemethod = ?s_calratemethod, ");
		knsql.append("       s_calcustmethod = ?s_calcustmethod ");
		knsql.append(" where s_orderno       = ?s_orderno ");

		knsql.setParameter("s_commrate", _commrate);
		knsql.setParameter("s_minperord", _minperord);
		knsql.setParameter("s_minperday", _minperday);
		knsql.setParameter("s_calvolmethod", _calvolmethod);
		knsql.setParameter("s_calratemethod", _calratemethod);
		knsql.setParameter("s_calcustmethod", _calcustmethod);
		knsql.setParameter("s_orderno", _orderno);
		knsql.setParameter("s_refno", _refno);

		knsql.executeUpdate(conn);
	}

	//******************** Insert log record of JCCD **************** //
	private int insertLogJCCD(Connection conn, JCCDContent jccd_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception {
		// Builds a log record from a jccd record, adds user, branch, program, edit date, action,
		// old-image flag and sequence number, and inserts it into ljccd.
		LJCCDContent ljccd_rec = new LJCCDContent();
		ljccd_rec.init(getGlobal());
		ljccd_rec.retain(jccd_rec);
		ljccd_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
		ljccd_rec.setLoguserid(getGlobal().getFsUser());
		ljccd_rec.setLoguserbranch(getGlobal().getFsBranch());
		ljccd_rec.setLogprogname(getProgname());
		ljccd_rec.setLogeditdate(PS.KNDATE);
		ljccd_rec.setLogaction(_logaction);
		ljccd_rec.setLogoldflag(_logoldflag);
		ljccd_rec.setLogseqno(_logseqno);

		return ljccd_rec.insert(conn);
	}

	//*******************************************************************
	// 	CURSOR FUNCTION
	//*******************************************************************
	private void prepareTCC2(Connection conn) {
	}

	/**
	 * Puts the commission and VAT left after a distribution onto the account's last reference for
	 * the service type. For stepped rates it also records tier rows for those leftovers.
	 */
	private void sbtp010_6_adj_lastrefer(Connection conn, String _account, String _servicetype, BigDecimal _total_comm, BigDecimal _total_vat, BigDecimal _last_vol, String _ratemethod, String _calcomm, String _commissioncode, String _xchgmkt) throws Exception {
		BigDecimal Calamount = G_zero;		// amount
		String last_refno = "";			// refno
		String last_reftype = "";		// reftype
		BigDecimal last_amt = G_zero; 		// amount
		BigDecimal total_amt = G_zero; 		// amount

		BigDecimal last_comm = G_zero;
		BigDecimal last_vat = G_zero;
		BigDecimal total_comm = G_zero;
		BigDecimal total_vat = G_zero;

		BigDecimal all_amt = G_zero;			// keep qty all in group refer .

		// last refer of this customer
		ResultSet rs_jtr = C_SelJTR422(conn, _account, _servicetype, _xchgmkt);
		// With no row, last_refno stays empty and the amounts stay zero.
		if (rs_jtr != null && rs_jtr.next()) {
			last_refno = rs_jtr.getString("s_refno");
			last_reftype = rs_jtr.getString("s_reftype");
			last_amt = rs_jtr.getBigDecimal("s_amt");
			last_comm = rs_jtr.getBigDecimal("s_commsub");
			last_vat = rs_jtr.getBigDecimal("s_vatsub");
		}

		// For BU, BH and LB the leftovers raise the amount; otherwise they lower it. Commission
		// and VAT always grow by the leftovers.
		if (butil.isInset(last_reftype, "BU,BH,LB")) {
			total_amt = last_amt.add(_total_comm).add(_total_vat);
			total_comm = last_comm.add(_total_comm);
			total_vat = last_vat.add(_total_vat);
		} else {
			total_amt = last_amt.subtract(_total_comm).subtract(_total_vat);
			total_comm = last_comm.add(_total_comm);
			total_vat = last_vat.add(_total_vat);
		}

		// The rate on this reference is set to zero.
		Ex_UpdJTR1(conn,
				total_amt, //,REC.s_amt
				total_comm, //,REC.s_commsub
				total_vat, //,REC.s_vatsub
				G_zero, //,REC.s_commrate
				C_SelCPKT(conn, _account, _servicetype, PS.KNDATE), //,REC.s_packagetype
				last_refno, //,REC.s_refno
				_xchgmkt);

		// Stepped rates write tier rows through sbtp010_6_calc_stepcommission, with both volume
		// bounds at _last_vol.
		if (fsutil.eq(_ratemethod, "R")) {
			all_amt = _last_vol;
			sbtp010_6_calc_stepcommission(conn, _account, _servicetype, all_amt, _last_vol, _total_comm, 0, _calcomm, _commissioncode);
		}
	}

	/**
	 * Re-spreads a commission over references by volume, either one order's ("O") or the whole
	 * account's in the market. Each reference takes its share of what is still unallocated, so the
	 * last one absorbs rounding.
	 */
	private void sbtp010_6_adj_refer(Connection conn, String _account, int _orderno, BigDecimal total_comm, BigDecimal total_volume, String _vatflag, String _xchgmkt, String _calvolmethod) throws Exception {
		String l_reftype = null;
		Date l_refdate = null; 			// refdate
		String l_refno = null; 			// refno
		String l_side = null; 			// side
		BigDecimal l_calvol = G_zero; 		// totalvol
		BigDecimal Calamount = G_zero; 	// amount
		BigDecimal _commission = G_zero;
		BigDecimal _volume = G_zero;
		BigDecimal _vat = G_zero;
		BigDecimal _amount = G_zero; 		// amount

		ResultSet rs_jtr = null;
		// Order mode reads only the order's references; any other mode reads all references of the
		// account.
		if (fsutil.eq(_calvolmethod, "O")) {
			// refers of the order
			rs_jtr = C_SelJTR20(conn, _account, _orderno, _xchgmkt);
			while (rs_jtr.next()) {
				l_reftype = rs_jtr.getString("s_reftype");
				l_refdate = rs_jtr.getDate("s_refdate");
				l_refno = rs_jtr.getString("s_refno");
				l_side = rs_jtr.getString("s_reftype");
				l_calvol = rs_jtr.getBigDecimal("s_amt");
				Calamount = rs_jtr.getBigDecimal("s_amt2");

				// Running totals: the previous reference's commission and volume are removed
				// before this reference's share is taken.
				total_comm = total_comm.subtract(_commission);
				total_volume = total_volume.subtract(_volume);

				// Example: 100 over references of 600 and 400 (total 1000) gives 100 × 0.6 = 60,
				// then 40 × 400/400 = 40. total_volume must stay non-zero, since BigDecimal
				// division by zero throws ArithmeticException.
				_commission = total_comm.multiply(l_calvol.divide(total_volume, 10, RoundingMode.HALF_UP));
				if (fsutil.eq(G_NoFraction, "1"))
					_commission = new BigDecimal(bformat.formatDecimal(_commission, "#############0"));

				_volume = l_calvol;
				_vat = sbtp010_6_findvatamt(_vatflag, _commission);
				// VAT is computed on the gross share, and the stored commission is net of it when
				// VAT is included.
				if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
					_commission = _commission.subtract(_vat);
				}
				if (butil.isInset(l_side, "BU,BH,LB")) {
					_amount = Calamount.add(_commission).add(_vat);
				} else {
					_amount = Calamount.subtract(_commission).subtract(_vat);
				}

				Ex_UpdJTR7(conn,
						l_reftype, //,REC.s_reftype
						l_refdate, //,REC.s_refdate
						l_refno, //,REC.s_refno
						_amount, //,REC.s_amt
						_commission, //,REC.s_commsub
						_vat); //,REC.s_vatsub
			}
			rs_jtr.close();
		} else {
			// refers of the account
			rs_jtr = C_SelJTR21(conn, _account, _xchgmkt);
			// Same running-share loop as the order branch, over every reference of the account.
			while (rs_jtr.next()) {
				l_reftype = rs_jtr.getString("s_reftype");
				l_refdate = rs_jtr.getDate("s_refdate");
				l_refno = rs_jtr.getString("s_refno");
				l_side = rs_jtr.getString("s_reftype");
				l_calvol = rs_jtr.getBigDecimal("s_amt");
				Calamount = rs_jtr.getBigDecimal("s_amt2");

				total_comm = total_comm.subtract(_commission);
				total_volume = total_volume.subtract(_volume);

				_commission = total_comm.multiply(l_calvol.divide(total_volume, 10, RoundingMode.HALF_UP));
				if (fsutil.eq(G_NoFraction, "1"))
					_commission = new BigDecimal(bformat.formatDecimal(_commission, "#############0"));

				_volume = l_calvol;
				_vat = sbtp010_6_findvatamt(_vatflag, _commission);
				if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
					_commission = _commission.subtract(_vat);
				}
				if (butil.isInset(l_side, "BU,BH,LB")) {
					_amount = Calamount.add(_commission).add(_vat);
				} else {
					_amount = Calamount.subtract(_commission).subtract(_vat);
				}

				Ex_UpdJTR7(conn,
						l_reftype, //,REC.s_reftype
						l_refdate, //,REC.s_refdate
						l_refno, //,REC.s_refno
						_amount, //,REC.s_amt
						_commission, //,REC.s_commsub
						_vat); //,REC.s_vatsub
			}
			rs_jtr.close();
		}
	}

	// Calculate Much Commision to amtust Custommer Fix Per Day Rate
	private void sbtp010_6_AdjCommFixRate(Connection conn, String _xchgmkt) throws Exception {
		// Second pass for rows flagged by the fixed-rate routines. An account whose stored
		// commission is below its minimum per day has that minimum spread over its flagged
		// references. The customer's VAT flag decides whether VAT counts toward the comparison.
		String buffcustcode = "xxxxx";
		String l_custcode = "";
		String l_account = ""; 		// account
		BigDecimal l_comm = G_zero;
		BigDecimal l_vat = G_zero;
		BigDecimal l_minperday = G_zero;
		BigDecimal l_amt = G_zero; 		// amount
		BigDecimal MinPerDay = G_zero;
		BigDecimal total_remain_comm = G_zero;
		BigDecimal total_remain_vat = G_zero;

		String l_vatflag = "";
		String last_refno = ""; 							// refno
		String l_refno = ""; 								// refno
		String l_side = ""; 									// side
		BigDecimal seq_amt = G_zero; 							// amount
		BigDecimal Calamount = G_zero; 						// amount
		String l_sharecode = "";
		String l_servicetype = "";
		BigDecimal l_commission = G_zero;
		BigDecimal l_vatamt = G_zero;
		BigDecimal l_commrate = G_zero; 						//comm
		BigDecimal l_amount = G_zero; 						// amount

		//=> sum by Account
		ResultSet rs_jtr = C_SelJTR10(conn, _xchgmkt);
		// Account totals of flagged rows; s_groupno brings back the minimum × 100.
		while (rs_jtr.next()) {
			l_custcode = rs_jtr.getString("s_custcode");
			l_account = rs_jtr.getString("s_account");
			l_comm = rs_jtr.getBigDecimal("s_commsub");
			l_vat = rs_jtr.getBigDecimal("s_vatsub");
			l_minperday = rs_jtr.getBigDecimal("s_groupno");
			l_amt = rs_jtr.getBigDecimal("s_amt");

			// 5000 in s_groupno gives a minimum per day of 50.
			MinPerDay = l_minperday.divide(G_HUNDRED);

			CustomerLibrary custlib = new CustomerLibrary(getGlobal(), l_custcode);
			// The VAT flag is fetched only when the customer code changes, so accounts of one
			// customer reuse it.
			if (!fsutil.eq(buffcustcode, l_custcode)) {
				l_vatflag = custlib.getCustomerFlagString(conn, "EQUITYTRADE", "VATFLAG", null);
				G_Vatflag = l_vatflag;
				buffcustcode = l_custcode;
			}
			// With VAT added on top, only the commission counts; with VAT included, commission
			// plus VAT is compared, e.g. 30 + 2.1 = 32.1 against 50.
			if (G_Vatflag != null && !fsutil.eq(G_Vatflag, "0")) {
				total_remain_comm = l_comm;
			} else {
				total_remain_comm = l_comm.add(l_vat);
			}

			// Only accounts short of the minimum are rewritten; the highest reference takes the
			// remainder.
			if (fsutil.gt(MinPerDay, total_remain_comm)) {
				//=> Seek Last Refer
				last_refno = C_SelJTR11(conn, l_account, _xchgmkt);
				total_remain_vat = sbtp010_6_findvatamt(G_Vatflag, MinPerDay);

				ResultSet rs_jtr12 = C_SelJTR12(conn, l_account, _xchgmkt);
				while (rs_jtr12.next()) {
					l_refno = rs_jtr12.getString("s_refno");
					l_side = rs_jtr12.getString("s_reftype");
					seq_amt = rs_jtr12.getBigDecimal("s_amt");
					Calamount = rs_jtr12.getBigDecimal("s_amt2");

					l_sharecode = rs_jtr12.getString("s_sharecode");
					l_servicetype = rs_jtr12.getString("s_servicetype");

					// Mode "1": for references of 600 and 400 out of 1000 and a minimum of 50, the
					// first takes 30, and the remaining 20 and the remaining VAT go to the last
					// reference.
					if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
						if (fsutil.eq(last_refno, l_refno)) {
							l_commission = MinPerDay;
							l_vatamt = total_remain_vat;
						} else {
							if (!fsutil.eq(l_amt, G_zero)) {
								l_commission = MinPerDay.multiply(seq_amt.divide(l_amt, 10, RoundingMode.HALF_UP));
								if (fsutil.eq(G_NoFraction, "1"))
									l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));
							} else
								l_commission = G_zero;

							// ADJFIXCOMM "0" computes VAT directly on each share; other values
							// give VAT the same proportion of the remaining VAT as the commission
							// has of the remaining minimum.
							if (fsutil.eq(G_ADJFIXCOMM, "0")) {
								l_vatamt = sbtp010_6_findvatamt(G_Vatflag, l_commission);
							} else if (!fsutil.eq(MinPerDay, 0)) {
								l_vatamt = total_remain_vat.multiply(l_commission.divide(MinPerDay, 10, RoundingMode.HALF_UP));
								if (fsutil.eq(G_NoFraction, "1"))
									l_vatamt = new BigDecimal(bformat.formatDecimal(l_vatamt, "#############0"));
							} else
								l_vatamt = G_zero;
						}
					} else if (fsutil.eq(PS.AvgCommRoundUp, "0")) {
						// Mode "0": every reference but the last pays amount × its stored rate (or
						// its share's TFSS rate), and the last takes what is left of the minimum.
						if (fsutil.eq(last_refno, l_refno)) {
							l_commission = MinPerDay;
							l_vatamt = total_remain_vat;
						} else {
							l_commrate = C_SelJTR13(conn, l_account, l_refno, _xchgmkt);
							if (G_hasTFSS) {
								l_commrate = sbtp010_6_getTFSSRate(conn, l_account, l_sharecode, l_servicetype, l_commrate);
							}
							l_commission = seq_amt.multiply(l_commrate.divide(G_HUNDRED));
							if (fsutil.eq(G_NoFraction, "1"))
								l_commission = new BigDecimal(bformat.formatDecimal(l_commission, "#############0"));

							l_vatamt = sbtp010_6_findvatamt(G_Vatflag, l_commission);
						}
					}

					// The minimum, remaining VAT and remaining amount shrink by what this
					// reference took, so later shares measure against what is left.
					MinPerDay = MinPerDay.subtract(l_commission);
					total_remain_vat = total_remain_vat.subtract(l_vatamt);
					l_amt = l_amt.subtract(seq_amt);

					// With VAT included, the stored commission is net of VAT.
					if (G_Vatflag == null || fsutil.eq(G_Vatflag, "0")) {
						l_commission = l_commission.subtract(l_vatamt);
					}

					if (butil.isInset(l_side, "BU,BH,LB")) {
						l_amount = Calamount.add(l_commission).add(l_vatamt);
					} else {
						l_amount = Calamount.subtract(l_commission).subtract(l_vatamt);
					}

					// Writes only rows still flagged 'F' for the account.
					Ex_UpdJTR6(conn,
							l_amount, //,REC.s_amt
							l_commission, //,REC.s_commsub
							l_vatamt, //,REC.s_vatsub
							C_SelCPKT(conn, l_account, l_servicetype, PS.KNDATE), //,REC.s_packagetype
							l_account, //,REC.s_account
							l_refno, //,REC.s_refno
							_xchgmkt);
				}
				rs_jtr12.close();
			}
		}
		rs_jtr.close();
	}

	// =----------------------------------------------------------------------------------------------------------------------=

	private boolean sbtp010_6_AllTransactionsAreOddLot(Connection conn, String _account) throws Exception {
		// Returns whether every row of the account is an odd lot under check 9, caching the answer
		// per account. An account with no rows gives false.
		boolean l_allodd = false;
		String l_sharecode = "";
		BigDecimal l_openunit = G_zero;

		// Only a new account triggers a scan; a repeated account returns the cached value.
		if (!fsutil.eq(G_Account2, _account)) {
			ResultSet rs_op = C_SelOpenUnit(conn, _account);
			while (true) {
				if (!rs_op.next())
					break;
				l_sharecode = rs_op.getString("s_sharecode");
				l_openunit = rs_op.getBigDecimal("s_openunit");
				// The scan stops at the first row that is not an odd lot.
				l_allodd = sbtp010_1.check_odd_lot(conn, l_openunit, l_sharecode, 9);
				if (!l_allodd)
					break;
			}
			rs_op.close();
			G_ALLODD = l_allodd;
			G_Account2 = _account;
		} else {
			return G_ALLODD;
		}
		return G_ALLODD;
	}

	/**
	 * Splits a commission that is already known over the rate tiers that the span from prev_amt to
	 * accum_amt crosses, in proportion to the volume in each tier, and records each tier in
	 * TempJCCD2. Example: 900 over 1,200,000, with 200,000 in a tier, gives 900 ×
	 * 200,000/1,200,000 = 150 for that tier.
	 */
	private void sbtp010_6_calc_stepcommission(Connection conn, String tmpaccount, String _servicetype, BigDecimal accum_amt, BigDecimal prev_amt, BigDecimal _commission,
			int tmporderno, String _calcomm, String _commissioncode) throws Exception {

		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal jccdamt = G_zero;
		BigDecimal jccdcommamt = G_zero;
		ResultSet rs_rate = null;

		// Rates come from the commission code when _calcomm is "M", otherwise from the service type
		if (fsutil.eq(_calcomm, "M")) {

			rs_rate = C_SelTCRM1(conn, _commissioncode, PS.KNDATE);
		} else {

			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
		}

		while (true) {
			if (!rs_rate.next())
				break;
			l_fromvol = rs_rate.getBigDecimal(1);
			l_tovol = rs_rate.getBigDecimal(2);
			l_commrate = rs_rate.getBigDecimal(3);

			// A tier without a rate is logged as missing from TCRV and aborts the run.
			if (l_commrate == null) {
				G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
				dumpLog(G_msg);
				abort();
			}
			if (fsutil.eq(l_fromvol, accum_amt)) {
				break;
			}

			// Tiers ending at or below prev_amt are already covered; the part beyond it up to
			// accum_amt or the tier end is this tier's volume.
			if (fsutil.gt(l_tovol, prev_amt)) {
				if (fsutil.gt(l_tovol, accum_amt)) {
					jccdamt = accum_amt.subtract(prev_amt);
					prev_amt = accum_amt;
				} else {
					jccdamt = l_tovol.subtract(prev_amt);
					prev_amt = l_tovol;
				}

				// A zero accumulated amount gives zero instead of dividing.
				if (!fsutil.eq(accum_amt, G_zero))
					jccdcommamt = _commission.multiply((jccdamt.divide(accum_amt, 10, RoundingMode.HALF_UP)));
				else
					jccdcommamt = G_zero;

				if (fsutil.eq(G_NoFraction, "1")) {
					jccdcommamt = new BigDecimal(bformat.formatDecimal(jccdcommamt, "#############0"));
				}
			}

			// Each tier read is inserted, including ones already covered, which carry the values
			// left from the last computed tier.
			Ex_InsTempJCCD(conn, tmpaccount, tmporderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
		}

		rs_rate.close();
	}

	/**
	 * Decides whether the minimum per day applies, following ALLODDNOTCALMINDAY as described on
	 * G_AllOddLotNotCalMPD. Both odd-lot flags must be true for it to be skipped.
	 */
	private boolean sbtp010_6_CalMPD(Connection conn, boolean _alloddlot, String _account, Date _pdate, boolean _allDayODD) throws Exception {
		boolean _result = false;

		if (fsutil.eq(G_AllOddLotNotCalMPD, "0")) {
			_result = true;
		} else {
			if (sbtp010_6_CheckAccountCalMPD_2(conn, _account, _pdate)) {
				_result = true;
			} else {
				if (_alloddlot && _allDayODD) {
					_result = false;
				} else {
					_result = true;
				}
			}
		}
		return _result;
	}

	/**
	 * Checks whether MPD applies to the account when the odd-lot setting is "2",
	 * using the TONM table when it is available.
	 */

	private boolean sbtp010_6_CheckAccountCalMPD_2(Connection conn, String _account, Date _pdate) throws Exception {

		// Values other than "2" give false, which leaves the decision to the odd-lot test in
		// sbtp010_6_CalMPD.
		boolean _result = false;

		if (fsutil.eq(G_AllOddLotNotCalMPD, "2")) {
			if (G_hasTONM) {
				boolean existInTONM = sbtp010_6_isExistInTONM(conn, _account, _pdate);
				if (!existInTONM) {
					_result = true;
				} else {
					_result = false;
				}
			} else {
				_result = true;
			}
		}
		return _result;
	}

	/**
	 * @param _account
	 *            = Account Number
	 * @param _commcode
	 *            = Commission Code
	 * @param _accamt
	 *            = Accumulate Trading Amount
	 * @param _orderamt
	 *            = Order Amount
	 */
	private HashMap sbtp010_6_find_mcomm(Connection conn, String _account, String _commcode, BigDecimal _accamt, int _orderno, String _volmethod, BigDecimal _orderamt,
			String _calratemethod, String _sharecode, String _servicetype) throws Exception {

		// Prices one order from tcommcode. The tier is the one containing _accamt; with rate
		// method "F" the commission is the tier rate on an amount, and with "R" p_mcalcomm_r
		// supplies commission, rate and minimum. The tier used is recorded in TempJCCD3, and the
		// map returns m_comm, commrate and minperord.
		BigDecimal l_minperord = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal m_comm = G_zero;
		// Only the first tier returned is used; no tier is logged as missing from TCOMMCODE and
		// aborts the run.
		ResultSet rs_rate = C_SelTCRM(conn, _commcode, _accamt, _accamt, PS.KNDATE);
		if (rs_rate != null && rs_rate.next()) {

			l_minperord = rs_rate.getBigDecimal("s_minperord");
			l_commrate = rs_rate.getBigDecimal("s_commrate");
			l_fromvol = rs_rate.getBigDecimal("s_fromvolume");
			l_tovol = rs_rate.getBigDecimal("s_tovolume");
		} else {

			G_msg = "* Error * Commissioncode [" + _commcode + "] is not found in TCOMMCODE.";
			dumpLog(G_msg);
			abort();
		}
		rs_rate.close();

		if (fsutil.eq(_calratemethod, "F")) {

			// With volume method "D" the order amount pays the rate, and it also replaces _accamt
			// in the recorded row. Otherwise the accumulated amount pays, e.g. 200,000 at 0.2
			// gives 400.
			if (fsutil.eq(_volmethod, "D")) {
				m_comm = _orderamt.multiply((l_commrate.divide(G_HUNDRED)));
				_accamt = _orderamt;
			} else {
				m_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			}

			if (fsutil.eq(G_NoFraction, "1")) {

				m_comm = new BigDecimal(bformat.formatDecimal(m_comm, "#############0"));
			}
		} else if (fsutil.eq(_calratemethod, "R")) {

			// Stepped pricing comes from the procedure for the order amount, and its rate and
			// minimum replace the tier's.
			CallableStatement c_rate = C_Selprecomm_mrater(conn, _account, PS.KNDATE, _sharecode, _servicetype, _orderamt);

			m_comm = c_rate.getBigDecimal(6);
			l_commrate = c_rate.getBigDecimal(7);
			l_minperord = c_rate.getBigDecimal(8);
			c_rate.close();
		}

		// The recorded volume is _accamt after any replacement above.
		Ex_InsTempJCCD2(conn, _account, _orderno, l_fromvol, l_tovol, l_commrate, _accamt, m_comm, l_minperord);
		HashMap _hash = new HashMap();
		_hash.put("m_comm", m_comm);
		_hash.put("commrate", l_commrate);
		_hash.put("minperord", l_minperord);

		return _hash;
	}

	/**
	 * Latest VAT rate effective on or before the date, or zero when tvr has none.
	 */
	private BigDecimal sbtp010_6_find_vat_rate(Connection conn, Date _pdate) throws Exception {
		BigDecimal result = G_zero;
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_effdate, s_vatrate ");
		knsql.append("  from tvr ");
		knsql.append(" where s_effdate <= ?s_effdate ");
		knsql.append(" order by s_effdate desc ");
		knsql.setParameter("s_effdate", _pdate);

		ResultSet rs = knsql.executeQuery(conn);

		if (rs != null && rs.next()) {
			result = rs.getBigDecimal("s_vatrate");
		}
		rs.close();

		return result;
	}

	/**
	 * Prices a volume from the account's p_cmethod_vrate tiers. With _flag true, one rate applies:
	 * that of the first tier whose upper bound reaches _amt, or the last tier if none does. With
	 * _flag false, each tier up to _amt is charged its own rate. The map returns v_comm and the
	 * last rate read.
	 */
	private HashMap sbtp010_6_find_vcomm(Connection conn, String _account, String _servicetype, BigDecimal _amt, boolean _flag, int _orderno, BigDecimal _accamt) throws Exception {
		BigDecimal v_comm = G_zero;
		int jccdorderno = _orderno;
		String tmpaccount = _account;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		BigDecimal l_commrate = G_zero;
		BigDecimal last_step = G_zero;
		BigDecimal jccdamt = G_zero;
		BigDecimal jccdcommamt = G_zero;
		// In split mode the tiers come from the real account behind the order.
		if (fsutil.eq(G_Split, "Y")) {
			tmpaccount = C_SelAdj1(conn, _account);
		}
		ResultSet rs_rate = null;

		if (_flag) {
			// 1. Single rate of the tier that holds the amount
			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm";
					dumpLog(G_msg);
					abort();
				}

				// The loop stops at the tier holding the amount; if no tier does, the last tier's
				// rate is kept, and with no tiers the rate stays zero.
				if (fsutil.le(_amt, l_tovol)) {
					break;
				}
			}
			rs_rate.close();

			// The rate found from _amt is charged on _accamt, so a customer total can pick the
			// tier while the account's own amount pays it.
			v_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			// Insert TEMP_JCCD
			Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, _accamt, v_comm);
		} else {
			// 2. Step
			last_step = G_zero;
			// Stepped pricing: last_step is where the previous tier ended.
			jccdamt = G_zero;
			jccdcommamt = G_zero;
			rs_rate = C_SelCMETHOD_VRATE(conn, tmpaccount, _servicetype, PS.KNDATE);
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + tmpaccount + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm";
					dumpLog(G_msg);
					abort();
				}

				// Tiers starting above the amount are not reached.
				if (fsutil.gt(l_fromvol, _amt)) {
					break;
				}

				// Example with tiers 0–500,000 at 0.3 and 500,000–2,000,000 at 0.2 and an amount
				// of 800,000: 500,000 × 0.003 = 1,500, then 300,000 × 0.002 = 600, for 2,100.
				if (fsutil.gt(l_tovol, _amt)) {
					v_comm = v_comm.add(_amt.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = _amt.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				} else {
					v_comm = v_comm.add(l_tovol.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = l_tovol.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				}
				// Tier rows are recorded only with rounding "1"; otherwise cal_comm_per_ordV
				// records them as it prices each reference.
				if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
					Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
				}
				last_step = l_tovol;
			}
			rs_rate.close();
		}
		HashMap _hash = new HashMap();
		_hash.put("v_comm", v_comm);
		_hash.put("commrate", l_commrate);
		return _hash;
	}

	/**
	 * Monthly counterpart of sbtp010_6_find_vcomm: _amtmonth chooses the tier and _accamt pays the
	 * rate, so a past month's volume sets today's rate.
	 */
	private HashMap sbtp010_6_find_vcommMonth(Connection conn, String _account, String _servicetype, BigDecimal _amtmonth, BigDecimal _amt, boolean _flag, int _orderno,
			BigDecimal _accamt) throws Exception {
		BigDecimal l_commrate = null;
		BigDecimal v_comm = G_zero;
		int jccdorderno = _orderno;
		BigDecimal l_fromvol = G_zero;
		BigDecimal l_tovol = G_zero;
		// Rate tiers of the account and service type
		ResultSet rs_rate = C_SelCMETHOD_VRATE(conn, _account, _servicetype, PS.KNDATE);
		// cal_Comm_Volume always passes true, so the single-rate path runs.
		if (_flag) {
			// 1. Single rate of the tier that holds the monthly amount
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + _account + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
					dumpLog(G_msg);
					abort();
				}
				// Stops at the first tier whose upper bound reaches the month total; the recorded
				// volume is _amt.
				if (fsutil.le(_amtmonth, l_tovol)) {
					break;
				}
			}
			rs_rate.close();
			v_comm = _accamt.multiply((l_commrate.divide(G_HUNDRED)));
			// insert into TEMP_JCCD
			Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, _amt, v_comm);
		} else {
			// 2. Step
			BigDecimal last_step = G_zero;
			BigDecimal jccdamt = G_zero;
			BigDecimal jccdcommamt = G_zero;
			// Stepped path: tier bounds are compared with _amtmonth, while the volume charged in
			// each tier is measured from _amt.
			while (rs_rate.next()) {
				l_fromvol = rs_rate.getBigDecimal(1);
				l_tovol = rs_rate.getBigDecimal(2);
				l_commrate = rs_rate.getBigDecimal(3);
				if (l_commrate == null) {
					G_msg = "* Error * " + G_text + " [" + _account + "] servicetype[" + _servicetype + "] is not found in TCRV. in Find Vcomm Month";
					dumpLog(G_msg);
					abort();
				}
				if (fsutil.gt(l_fromvol, _amtmonth)) {
					break;
				}
				if (fsutil.gt(l_tovol, _amtmonth)) {
					v_comm = v_comm.add(_amt.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = _amt.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				} else {
					v_comm = v_comm.add(l_tovol.subtract(last_step).multiply((l_commrate.divide(G_HUNDRED))));
					jccdamt = l_tovol.subtract(last_step);
					jccdcommamt = jccdamt.multiply((l_commrate.divide(G_HUNDRED)));
				}
				if (fsutil.eq(PS.AvgCommRoundUp, "1")) {
					Ex_InsTempJCCD(conn, _account, jccdorderno, l_fromvol, l_tovol, l_commrate, jccdamt, jccdcommamt);
				}
				last_step = l_tovol;
			}
			rs_rate.close();
		}
		HashMap _hash = new HashMap();
		_hash.put("v_comm", v_comm);
		_hash.put("commrate", l_commrate);
		return _hash;
	}

	/**
	 * Reads the customer account from tacc through the reference connection. A missing account
	 * sets the error text and aborts the run.
	 */
	private String sbtp010_6_findcustacct(Connection conn, Connection refconn, String _account) throws Exception {
		// Look up the customer account in TACC
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct ");
		knsql.append("  from tacc ");
		knsql.append(" where s_account = ?s_account ");
		knsql.setParameter("s_account", _account);

		ResultSet rs = knsql.executeQuery(refconn);

		if (rs != null && rs.next()) {

			return rs.getString("s_custacct");
		}
		G_msg = "* Error Account = [" + _account + "] Not Found AccountType in TCA [" + G_Split + "]";
		abort();
		return null;
	}

	/**
	 * VAT on a commission at G_VatRate. With flag null or "0" the commission includes VAT, so VAT
	 * = commission × rate/(100 + rate), the ratio rounded to 10 places; 107 at 7 gives about 7.
	 * Otherwise VAT is added on top: 100 at 7 gives 7.
	 */
	private BigDecimal sbtp010_6_findvatamt(String _vatflag, BigDecimal _commission) throws Exception {
		BigDecimal vatamt = G_zero;
		if (_vatflag == null || fsutil.eq(_vatflag, "0")) {
			vatamt = _commission.multiply((G_VatRate.divide((ONE_HUNDRED.add(G_VatRate)), 10, RoundingMode.HALF_UP)));
		} else {
			vatamt = _commission.multiply((G_VatRate.divide(ONE_HUNDRED)));
		}

		// With G_NoFraction "1" the VAT is reformatted without fraction digits.
		if (fsutil.eq(G_NoFraction, "1")) {
			vatamt = new BigDecimal(bformat.formatDecimal(vatamt, "#############0"));
		}
		return vatamt;
	}

	/**
	 * Expands each jccd master row of the account into one row per order and tier from TempJCCD2.
	 * Each copy keeps the master's fields and adds the tier values; the masters are then deleted.
	 */
	private void sbtp010_6_GenJCCD(Connection conn, String _account, String _custcode) throws Exception {
		JCCDContent jccd_rec = new JCCDContent();
		jccd_rec.init(getGlobal());

		BigDecimal l_tradevol = G_zero;

		int l_orderno = 0;
		ResultSet Lr_JCCD2 = null;

		// The record is reused: each inserted row starts from the master fetched here plus the
		// previous row's settings.
		ResultSet rs_jccd = C_SelJCCD3(conn, _account);
		while (rs_jccd.next()) {
			jccd_rec.fetchResult(rs_jccd);
			Lr_JCCD2 = C_SelJCCD4(conn, _account);
			while (Lr_JCCD2.next()) {
				l_orderno = Lr_JCCD2.getInt("s_orderno");

				// Under volume method "O" the trade volume becomes the customer's total for that
				// order.
				if (fsutil.eq(jccd_rec.getCalvolmethod(), "O")) {

					l_tradevol = C_SelJTR6(conn, jccd_rec.getCustcode(), l_orderno);
					jccd_rec.setTradevolume(l_tradevol);
				}

				jccd_rec.setOrderno(l_orderno);
				jccd_rec.setCommfromvol(Lr_JCCD2.getBigDecimal("s_commfromvol"));
				jccd_rec.setCommtovol(Lr_JCCD2.getBigDecimal("s_commtovol"));
				jccd_rec.setCommrate(Lr_JCCD2.getBigDecimal("s_commrate"));
				jccd_rec.setCalvolume(Lr_JCCD2.getBigDecimal("s_calvolume"));
				jccd_rec.setCommamt(Lr_JCCD2.getBigDecimal("s_commamt"));

				jccd_rec.insert(conn);
			}
			Lr_JCCD2.close();
		}
		rs_jccd.close();

		// Deletes every master row of the date, marked by rate -1; the tier rows inserted above
		// carry their own rates.
		Ex_DelJCCD2(conn);
	}

	/**
	 * Prices orders shared by several accounts as single units. The first phase fills each
	 * OrdAdjMinComm2 order with its method's rate and minimums, dropping volume orders that are
	 * not per-order. The second phase takes orders whose rows agree on one minimum, renames their
	 * tmp_jtr rows to the order number, prices them, and restores the real accounts.
	 */
	private void sbtp010_6_CalCommSplit(Connection conn, Connection refconn, String _xchgmkt) throws Exception {
		CallableStatement c_rate = null;
		int l_orderno = 0;
		String l_method1 = "";
		BigDecimal l_commrate = G_zero;
		BigDecimal l_minperord = G_zero;
		BigDecimal l_minperday = G_zero;
		String l_calvolmethod = "";
		String l_calratemethod = "";
		String l_calcustmethod = "";

		// First phase: every reference of every candidate order.
		ResultSet Lr_Sp = C_SelOrderSplit(conn);
		while (Lr_Sp.next()) {
			l_orderno = Lr_Sp.getInt("s_orderno");
			l_method1 = Lr_Sp.getString("s_method1");
			l_commrate = Lr_Sp.getBigDecimal("s_commrate");
			l_minperord = Lr_Sp.getBigDecimal("s_minperord");
			l_minperday = Lr_Sp.getBigDecimal("s_minperday");
			l_calvolmethod = Lr_Sp.getString("s_calvolmethod");
			l_calratemethod = Lr_Sp.getString("s_calratemethod");
			l_calcustmethod = Lr_Sp.getString("s_calcustmethod");
			// The procedure is called with the row's real account; "F" reads rate and both
			// minimums, "S" reads only the minimums.
			if (fsutil.eq(l_method1, "F")) {
				c_rate = C_SelCMETHOD_FRATE(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_commrate = c_rate.getBigDecimal(4);
				l_minperord = c_rate.getBigDecimal(5);
				l_minperday = c_rate.getBigDecimal(6);
				c_rate.close();
			} else if (fsutil.eq(l_method1, "S")) {
				c_rate = C_SelCMETHOD_SMIN(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_minperord = c_rate.getBigDecimal(4);
				l_minperday = c_rate.getBigDecimal(5);
				c_rate.close();
			} else if (fsutil.eq(l_method1, "V")) {

				c_rate = C_SelCMETHOD_V(conn, Lr_Sp.getString("s_account"), Lr_Sp.getString("s_servicetype"), PS.KNDATE);
				l_calvolmethod = c_rate.getString(5);
				l_calratemethod = c_rate.getString(6);
				l_calcustmethod = c_rate.getString(7);
				l_minperord = c_rate.getBigDecimal(8);
				l_minperday = c_rate.getBigDecimal(9);
				c_rate.close();
				// A volume order is split-priced only under per-order volume; any other method
				// removes it from OrdAdjMinComm2.
				if (l_calvolmethod == null || !fsutil.eq(l_calvolmethod, "O")) {
					Ex_DelAdj(conn, l_orderno);
					continue;
				}
			} else {
				// Other method codes are left with their placeholders.
				continue;
			}

			// The update covers every row of the order, so for an order with several rows the
			// values of the last row processed remain.
			Ex_UpdSp(conn, l_commrate, l_minperord, l_minperday, l_calvolmethod, l_calratemethod, l_calcustmethod, l_orderno, Lr_Sp.getString("s_refno"));
		}
		Lr_Sp.close();

		// ======Execut SP Calcommssion FIX , SHARE , VOLUME
		G_Split = "N";

		// G_Split is "N" before the second phase and switches to "Y" only when an order qualifies.
		String l_vatflag = "";

		ResultSet rs_return = null;
		Lr_Sp = C_SelOrderSplit1(conn);
		while (Lr_Sp.next()) {
			// From here the routines treat the order number as the account.
			G_Split = "Y";
			l_orderno = Lr_Sp.getInt("s_orderno");
			l_method1 = Lr_Sp.getString("s_method1");
			// tmp_jtr rows of the order take the order number as account and customer before
			// pricing.
			Ex_UpdJTRAccount(conn, l_orderno);
			// Split orders are priced with VAT flag "1", so VAT is added on top of the commission.
			l_vatflag = "1";

			// Commission of the split order by its method
			if (fsutil.eq(l_method1, "F")) {
				cal_Comm_Fix_rate(conn, String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			} else if (fsutil.eq(l_method1, "S")) {
				cal_Comm_Share(conn, String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			} else if (fsutil.eq(l_method1, "V")) {
				cal_Comm_Volume(conn, refconn, String.valueOf(l_orderno), String.valueOf(l_orderno), Lr_Sp.getString("s_servicetype"), l_vatflag, G_VatRate, _xchgmkt);
			}

			// Update the accounts returned for this order
			rs_return = C_SelReturnAccount(conn, l_orderno);
			// Restores each reference's real account and customer. The normal pass that follows
			// can then find the order's stored commission in jtr and reuse it.
			while (rs_return.next()) {
				Ex_UpdReturnAccount(conn, rs_return.getString("s_account"), rs_return.getString("s_custcode"), rs_return.getString("s_refno"));
			}
			rs_return.close();
		}
		Lr_Sp.close();
		// Split mode ends, so the normal account pass reads rates from the procedures again.
		G_Split = "N";
	}

    //==================================================================================================================
    // sbtp010_6_GenJCCD2()
    private void sbtp010_6_GenJCCD2 ( Connection conn, String _account, String _custcode ) throws Exception {
        // Same expansion as sbtp010_6_GenJCCD but from TempJCCD3, which also fills the minimum per
        // order on each tier row.
        JCCDContent jccd_rec = new JCCDContent();
        jccd_rec.init(getGlobal());
        BigDecimal l_tradevol = G_zero;
        int l_orderno = 0;
        ResultSet Lr_JCCD2 = null;

        ResultSet rs_jccd = C_SelJCCD3(conn,_account);
        while(rs_jccd.next()){
            jccd_rec.fetchResult(rs_jccd);
            Lr_JCCD2 = C_SelJCCD5(conn,_account);
            while( Lr_JCCD2.next()){
                l_orderno = Lr_JCCD2.getInt("s_orderno");
                if ( fsutil.eq(jccd_rec.getCalvolmethod(),"O")){
                    l_tradevol = C_SelJTR6(conn,jccd_rec.getCustcode(),l_orderno);
                    jccd_rec.setTradevolume(l_tradevol);
                }
                jccd_rec.setOrderno(l_orderno);
                jccd_rec.setCommfromvol(Lr_JCCD2.getBigDecimal("s_commfromvol"));
                jccd_rec.setCommtovol(Lr_JCCD2.getBigDecimal("s_commtovol"));
                jccd_rec.setCommrate(Lr_JCCD2.getBigDecimal("s_commrate"));
                jccd_rec.setCalvolume(Lr_JCCD2.getBigDecimal("s_calvolume"));
                jccd_rec.setCommamt(Lr_JCCD2.getBigDecimal("s_commamt"));
                jccd_rec.setMinperord(Lr_JCCD2.getBigDecimal("s_minperord"));
                jccd_rec.insert(conn);
            }
            Lr_JCCD2.close();
        }
        rs_jccd.close();
        Ex_DelJCCD2(conn);
    }

    //==================================================================================================================
    // sbtp010_6_getTFSSRate()
    private BigDecimal sbtp010_6_getTFSSRate ( Connection conn, String _account, String _sharecode
            , String _servicetype, BigDecimal _shcommrate ) throws Exception {
        // The rate passed in is returned when no TFSS row covers the posting date for this share
        // and service type.
        BigDecimal result = _shcommrate;
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_commrate ");
        knsql.append("  from tfss ");
        knsql.append(" where s_sharecode   = ?s_sharecode ");
        knsql.append("   and s_servicetype = ?s_servicetype ");
        knsql.append("   and s_effdate    <= ?s_effdate ");
        knsql.append("   and s_enddate    >= ?s_enddate ");
        knsql.setParameter("s_sharecode", _sharecode);
        knsql.setParameter("s_servicetype", _servicetype);
        knsql.setParameter("s_effdate", PS.KNDATE);
        knsql.setParameter("s_enddate", PS.KNDATE);

        ResultSet rs = knsql.executeQuery(conn);
        // Only the first tfss row matching the share, service type and date is used.
        if(rs != null && rs.next() ){
            result = rs.getBigDecimal("s_commrate");
        } //if rs != null
        rs.close();
        return result;
    }

    //==================================================================================================================
    // sbtp010_6_isExistInTONM()
    // The result is cached for the last account and date asked for.
    private boolean sbtp010_6_isExistInTONM ( Connection conn, String _account, java.sql.Date _pdate ) throws Exception {
        int cntdata = 0;
        // A query runs only when the account or date differs from the last lookup; otherwise the
        // cached answer returns.
        if (!fsutil.eq(G_Account,_account) || !fsutil.eq(G_Date,_pdate)) {
            KnSQL knsql = new KnSQL(this);
            knsql.append("select count(s_account) cnt ");
            knsql.append("  from tonm ");
            knsql.append(" where s_effdate <= ?pdate ");
            knsql.append("   and s_enddate >= ?pdate ");
            knsql.append("   and s_account  = ?s_account ");
            knsql.setParameter("pdate", _pdate);
            knsql.setParameter("s_account", _account);
            ResultSet rs = knsql.executeQuery(conn);
            if (rs != null && rs.next()) {
                cntdata = rs.getInt("cnt");
            }
            // Any row of tonm valid on the date for the account makes the answer true.
            if (cntdata == 0) {
                G_Result = false;
            } else {
                G_Result = true;
            }
            G_Account = _account;
            G_Date = _pdate;
        }
        return G_Result;
    }

    //==================================================================================================================
    // sbtp010_6_optimization()
    private void sbtp010_6_optimization ( Connection conn, Connection refconn, String _xchgmkt ) throws Exception {

        // Create tables
        String tmp_jtr = getTableName(conn,"tmp_jtr");
        // Builds the per-run work tables. Names come from getTableName per connection. Informix
        // gets "into temp ... with no log" at the end of each select, and other databases get
        // "into" before "from".
        String splitaccount = getTableName(conn,"splitaccount");
        String temptable2 = getTableName(conn,"temptable2");
        String CountOrder = getTableName(conn,"CountOrder");
        String OrdAdjMinComm = getTableName(conn,"OrdAdjMinComm");

        boolean informix = KN0001.isINFORMIX(conn);
        KnSQL knsql = new KnSQL(this);

        // tmp_jtr is a copy of the market's jtr rows; the pricing cursors read it while results
        // are written to jtr.
        knsql.append("select * ");
        if (!informix) {
            knsql.append("into " + tmp_jtr + " ");
        }
        knsql.append("  from jtr ");
        knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
        if(informix){
            knsql.append(" into temp " + tmp_jtr + " with no log");
        }
        knsql.setParameter("s_xchgmkt", _xchgmkt);
        knsql.executeUpdate(conn);
        knsql.clear();

        // Indexes on account and order match the filters of the tmp_jtr cursors.
        knsql.append("create index iindx1 on " + tmp_jtr + "(s_account, s_servicetype) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx2 on " + tmp_jtr + "(s_brokerno,s_servicetype) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx3 on " + tmp_jtr + "(s_account, s_orderno) ");
        knsql.executeUpdate(conn);
        knsql.clear();
        knsql.append("create index iindx4 on " + tmp_jtr + "(s_brokerno, s_orderno) ");
        knsql.executeUpdate(conn);
        knsql.clear();

        // splitaccount lists each order with every account, customer and service type trading in
        // it, plus the account's method and package on the date; with post flag "0" only the
        // user's branch is included.
        knsql.append("select distinct a.s_orderno,b.v_custtype,a.s_account,a.s_custcode, ");
        knsql.append("       a.s_servicetype, " + getDBPrefix() + "fn_get_cmethod(a.s_account,s_servicetype,?pdate) s_method1, ");
        knsql.append("       " + getDBPrefix() + "fn_get_cpkt(a.s_account,s_servicetype,?pdate) s_package ");
        if (!informix) {
            knsql.append("  into " + splitaccount + " ");
        }
        knsql.append("  from " + tmp_jtr + " a, vtcust b ");
        knsql.append(" where a.s_custcode = b.v_custcode ");
        if (fsutil.eq(getPostflag(),"0")){
            knsql.append(" and a.s_trxbranch = ?s_trxbranch ");
            knsql.setParameter("s_trxbranch",getUserbranch());
        }
        if(informix){
            knsql.append(" into temp " + splitaccount + " with no log");
        }
        knsql.setParameter("pdate", PS.KNDATE);
        knsql.executeUpdate(conn);
        knsql.clear();

        // CountOrder counts splitaccount rows per order.
        knsql.append("select s_orderno,count(*) s_recno ");
        if (!informix) {
            knsql.append("into " + CountOrder + " ");
        }
        knsql.append("  from " + splitaccount + " ");
        knsql.append(" group by s_orderno ");
        if(informix){
            knsql.append(" into temp " + CountOrder + " with no log");
        }
        knsql.executeUpdate(conn);
        knsql.clear();

        // temptable2 keeps orders whose rows for one method and package number more than one,
        // excluding methods A, C and M, with the count of distinct accounts.
        knsql.append("select s_orderno,s_method1,s_package,count(distinct s_account) s_acctnum ");
        if (!informix) {
            knsql.append("into " + temptable2 + " ");
        }
        knsql.append(" from " + splitaccount + " ");
        knsql.append(" where s_method1 not in ('A','C','M') ");
        knsql.append(" group by s_orderno,s_method1,s_package ");
        knsql.append("having (count(*) > 1) ");
        if(informix){
            knsql.append(" into temp " + temptable2 + " with no log");
        }
        knsql.executeUpdate(conn);
        knsql.clear();

        // OrdAdjMinComm keeps orders where every row shares one method and package. The order
        // number is joined as text with the account count and compared with the same joining of
        // the CountOrder row count; order 123 with two accounts and two rows gives "1232" on both
        // sides.
        knsql.append("select distinct s_orderno,s_method1,s_package ");
        if (!informix) {
            knsql.append("into " + OrdAdjMinComm + " ");
        }
        knsql.append("  from " + splitaccount + " ");
        knsql.append(" where s_orderno in ");
        knsql.append("      (select s_orderno from " + temptable2 + " ");
        knsql.append("        where rtrim(s_orderno) + ltrim(s_acctnum) in ");
        knsql.append("             (select rtrim(s_orderno) + ltrim(cast(s_recno as varchar)) ");
        knsql.append("                from " + CountOrder + ")) ");
        if(informix){
            knsql.append("  into temp " + OrdAdjMinComm + " with no log");
        }
        knsql.executeUpdate(conn);

        // OrdAdjMinComm2 holds one row per tmp_jtr reference of each kept order; the zero and 'z'
        // placeholders are filled later by Ex_UpdSp.
        TemporaryTable t = createTemporaryTable("OrdAdjMinComm2");
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_refno", Types.CHAR, 5);
        t.addSchema("s_account", Types.CHAR, 15);
        t.addSchema("s_custcode", Types.CHAR, 8);
        t.addSchema("s_servicetype", Types.CHAR, 1);
        t.addSchema("s_method1", Types.CHAR, 1);
        t.addSchema("s_package", Types.CHAR, 3);
        t.addSchema("s_minperord", Types.DECIMAL, 20, 2);
        t.addSchema("s_minperday", Types.DECIMAL, 20, 2);
        t.addSchema("s_commrate", Types.DECIMAL, 9, 6);
        t.addSchema("s_calvolmethod", Types.CHAR, 1);
        t.addSchema("s_calratemethod", Types.CHAR, 1);
        t.addSchema("s_calcustmethod", Types.CHAR, 1);
        String OrdAdjMinComm2 = t.create(conn);

        knsql.clear();
        knsql.append("insert into " + OrdAdjMinComm2 + " ");
        knsql.append("select a.s_orderno,b.s_refno,b.s_account,b.s_custcode, ");
        knsql.append("       b.s_servicetype,a.s_method1,a.s_package, ");
        knsql.append("       0 s_minperord,0 s_minperday,0 s_commrate, ");
        knsql.append("       'z' s_calvolmethod,'z' s_calratemethod, ");
        knsql.append("       'z' s_calcustmethod ");
        knsql.append("  from " + OrdAdjMinComm + " a," + tmp_jtr + " b ");
        knsql.append(" where a.s_orderno = b.s_orderno ");
        knsql.executeUpdate(conn);

        // TempJCCD2 receives stepped tier rows in the column order that Ex_InsTempJCCD inserts
        // positionally.
        t = createTemporaryTable("TempJCCD2");
        t.addSchema("s_account", Types.CHAR,25);
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_commfromvol", Types.DECIMAL,20,2);
        t.addSchema("s_commtovol", Types.DECIMAL,20,2);
        t.addSchema("s_commrate", Types.DECIMAL,9,6);
        t.addSchema("s_calvolume", Types.DECIMAL,20,2);
        t.addSchema("s_commamt", Types.DECIMAL,20,2);
        t.create(conn);

        // TempJCCD3 adds the minimum per order, for Ex_InsTempJCCD2.
        t = createTemporaryTable("TempJCCD3");
        t.addSchema("s_account", Types.CHAR,25);
        t.addSchema("s_orderno", Types.INTEGER);
        t.addSchema("s_commfromvol", Types.DECIMAL,20,2);
        t.addSchema("s_commtovol", Types.DECIMAL,20,2);
        t.addSchema("s_commrate", Types.DECIMAL,9,6);
        t.addSchema("s_calvolume", Types.DECIMAL,20,2);
        t.addSchema("s_commamt", Types.DECIMAL,20,2);
        t.addSchema("s_minperord", Types.DECIMAL,20,2);
        t.create(conn);
    }

    //==================================================================================================================
    // sbtp010_6_optimization_ODDLOT()
    private void sbtp010_6_optimization_ODDLOT ( Connection conn ) {

        // Table-existence flags decide whether TFSS rates and TONM checks are used at all.
        G_hasTFSS = dblib.isTableExists(conn, "tfss");
        G_hasTONM = dblib.isTableExists(conn, "tonm");

        // Each TCC2 setting read for the date falls back to "0" when null or empty.
        G_ADJFIXCOMM = dblib.getTCC2String( conn, "ADJFIXCOMM", "TRADE", PS.KNDATE );
        if ( G_ADJFIXCOMM == null || fsutil.eq(G_ADJFIXCOMM,"") ) {
            G_ADJFIXCOMM = "0";
        } //if ADJFIXCOMM is null

        G_AdjMaxPerDay = dblib.getTCC2String( conn, "MAXMINPERDAY", "TRADE", PS.KNDATE );
        if ( G_AdjMaxPerDay == null || fsutil.eq(G_AdjMaxPerDay,"") ) {
            G_AdjMaxPerDay = "0";
        } //if AdjMaxPerDay is null

        G_AllOddLotNotCalMPD = dblib.getTCC2String ( conn, "ALLODDNOTCALMINDAY", "TRADE", PS.KNDATE);
        if ((G_AllOddLotNotCalMPD == null) || (fsutil.eq(G_AllOddLotNotCalMPD,""))) {
            G_AllOddLotNotCalMPD = "0";
        } //if AllOddLotNotCalMPD is null
    }

    //==================================================================================================================
    // cal_FloatingCommCust()
    public void cal_FloatingCommCust ( Connection conn, Connection refconn, String _xchgmkt ) throws Exception {

        // Main entry for one market. It resets the VAT rate and run state, builds the work tables,
        // logs and deletes the date's jccd rows, prices split orders when ADJFIXCOMM is "0", then
        // prices each account by its method code. initial must have run first.
        BigDecimal l_vatrate = G_VatRate;
        String     l_vatflag = "";
        String     l_account = "";
        String     l_custcode = "";
        String     l_servicetype = "";
        String     l_calcomm = "";
        // The VAT rate is read once per run, before any commission is priced.
        G_VatRate = sbtp010_6_find_vat_rate(conn, PS.KNDATE);
        G_text = "Account";
        G_Split = "N";
        String bufcustcode = " ";
        String bufaccount = " ";
        String bufcalcomm = " ";
        l_vatrate = G_VatRate;
        G_AllTransODD = false;

        // Create optimization tables
        sbtp010_6_optimization(conn, refconn, _xchgmkt);

        // Get Last log id
        int jccd_logseqno = dblib.getMaxLogseqno(conn,"ljccd");
        ResultSet rs_jccd = C_SelJCCD3(conn,null);
        while (rs_jccd.next()){
            JCCDContent jccd_rec = new JCCDContent();
            jccd_rec.init(getGlobal());
            jccd_rec.fetchResult(rs_jccd);
            // Each row is logged with action "D" and old-image flag "1" before the whole date is
            // deleted.
            insertLogJCCD(conn, jccd_rec, "D", jccd_logseqno, "1");
        }
        rs_jccd.close();
        Ex_DelJCCD(conn);

        // Split orders are priced first, so the account pass can reuse their stored commission.
        if (fsutil.eq(G_ADJFIXCOMM,"0")){
            sbtp010_6_CalCommSplit(conn,refconn,_xchgmkt);
        } //if G_ADJFIXCOMM is 0
        ResultSet rs_jtr = C_SelJTR1(conn,_xchgmkt,PS.KNDATE);
        while (rs_jtr.next()){
            l_account = rs_jtr.getString("s_account");
            l_custcode = rs_jtr.getString("s_custcode");
            l_servicetype = rs_jtr.getString("s_servicetype");
            l_calcomm = rs_jtr.getString("s_calcomm");
            CustomerLibrary custlib = new CustomerLibrary(getGlobal(),l_custcode);
            // The VAT flag is fetched only when the customer changes, relying on the cursor's
            // customer-first sort.
            if ( !fsutil.eq(bufcustcode,l_custcode) ){
                l_vatflag = custlib.getCustomerFlagString(conn,"EQUITYTRADE","VATFLAG",null);
                G_Vatflag = l_vatflag;
                bufcustcode = l_custcode;
            }
            // cal_Comm_Mixed prices all service types of an account at once, so further "M" rows
            // for the same account are skipped.
            if ( fsutil.eq(bufaccount,l_account) && fsutil.eq(bufcalcomm,"M") && fsutil.eq(l_calcomm,"M") ) {
                continue;
            }
            bufaccount = l_account;
            bufcalcomm = l_calcomm;
            // The all-odd answer is cached per account, so repeated rows of one account scan
            // tmp_jtr once.
            G_AllTransODD = sbtp010_6_AllTransactionsAreOddLot( conn, l_account );
            if ( fsutil.eq(l_calcomm,"M") ) { // Mixed
                cal_Comm_Mixed(conn,refconn,l_account,l_custcode,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"A") ) { // Fix Amount per order
                cal_Comm_Fix_amt(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"F") ) { // Fix rate
                // ADJFIXCOMM "0" prices fixed rates per order; other values price per day with the
                // flag-based adjustment.
                if (fsutil.eq(G_ADJFIXCOMM,"0")){ // Normal Case
                    cal_Comm_Fix_rate(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
                } else { // Adjust Fix Comm Case
                    cal_Comm_Fix_DAY(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
                }
            } else
            if ( fsutil.eq(l_calcomm,"S") ) { // Share
                cal_Comm_Share(conn,l_account,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else
            if ( fsutil.eq(l_calcomm,"V") ) { // Volume
                cal_Comm_Volume(conn,refconn,l_account,l_custcode,l_servicetype,l_vatflag,l_vatrate,_xchgmkt);
            } else if ( l_calcomm == null ){
                // A null method code is logged as missing from TACR and aborts the run; other
                // unknown codes pass with no pricing.
                G_msg = "* Error * "+G_text+" ["+l_account+"]"
                        +" servicetype ["+l_servicetype+"] is not found in TACR.";
                dumpLog(G_msg);
                abort();
            }
        }
        rs_jtr.close();
    }

    /**
     * Appends this class and its revision marker to the parent's version text.
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion() + SBTP010S6.class + "=$Revision: FS-20131218-103040 $\n";
    }

    /**
     * Must run before the pricing entries. It stores the posting values, builds the SBTP010S1
     * helper with this unit's program, post flag, user and branch for the odd-lot checks, and
     * loads the TCC2 settings.
     */
    public void initial( Connection conn, PostSystemValue _ps ) throws Exception {
        PS = _ps;
        sbtp010_1 = new SBTP010S1(getGlobal());
        sbtp010_1.obtain(this);
        sbtp010_1.setProgname(getProgname());
        sbtp010_1.setPostflag(getPostflag());
        sbtp010_1.setUserid(getUserid());
        sbtp010_1.setUserbranch(getUserbranch());
        sbtp010_1.initial(conn, _ps);
        sbtp010_6_optimization_ODDLOT(conn);
        prepareTCC2(conn);
    }

    //==================================================================================================================
    // mainAdjCommFixRate()
    public void mainAdjCommFixRate( Connection conn, String _xchgmkt ) throws Exception {
        // Runs after cal_FloatingCommCust. The adjustment happens only with MAXMINPERDAY "1", but
        // the flags are cleared in either case.
        if ( fsutil.eq(G_AdjMaxPerDay, "1") ){
            sbtp010_6_AdjCommFixRate( conn, _xchgmkt );
        } //if ( G_AdjMaxPerDay )
        Ex_UpdJTR5( conn, _xchgmkt );
    }

    //==================================================================================================================
    // sbtp010_6_insertJCCD ()
    public void sbtp010_6_insertJCCD ( Connection conn, Connection refconn
            , String _account, String _custcode, String _servicetype, String _calvolmethod
            , String _calratemethod, String _calcustmethod, BigDecimal _minperord
            , BigDecimal _minperday, String _xchgmkt ) throws Exception {

        // Writes the master jccd row of an account: order 0, zero volumes and amounts, and
        // commission rate -1. Rate -1 marks it for sbtp010_6_GenJCCD to copy into tier rows and
        // for Ex_DelJCCD2 to delete.
        JCCDContent jccd_rec = new JCCDContent();
        jccd_rec.init(getGlobal());
        jccd_rec.setTradedate(PS.KNDATE);
        // The market stored on the row is "1"; _xchgmkt is used only for the transaction lookup
        // below.
        jccd_rec.setXchgmkt("1");
        jccd_rec.setAccount(_account);
        jccd_rec.setCustcode(_custcode);
        // In split mode _account is an order number, so the customer account is "0" and the
        // package comes from OrdAdjMinComm2.
        if ( fsutil.eq(G_Split,"N") ) {
            jccd_rec.setCustacct(sbtp010_6_findcustacct(conn,refconn,_account));
            jccd_rec.setPackagetype(C_SelCPKT(conn,_account,_servicetype,PS.KNDATE));
        } else {
            jccd_rec.setCustacct("0");
            jccd_rec.setPackagetype(C_SelCPKT2(conn,Integer.parseInt(_account)));
        } //if G_Split is N
        jccd_rec.setOrderno(0);
        jccd_rec.setCalvolmethod(_calvolmethod);
        jccd_rec.setCalratemethod(_calratemethod);
        jccd_rec.setCalcustmethod(_calcustmethod);
        jccd_rec.setMinperord(_minperord);
        jccd_rec.setMinperday(_minperday);
        jccd_rec.setCommfromvol(G_zero);
        jccd_rec.setCommtovol(G_zero);
        jccd_rec.setTradevolume(G_zero);
        jccd_rec.setCalvolume(G_zero);
        jccd_rec.setCommrate(BigDecimal.ONE.negate());
        jccd_rec.setCommamt(G_zero);
        // Transaction branch, market, team and settlement ids come from the account; split orders
        // get the head office branch and "-1" for the rest.
        if ( fsutil.eq(G_Split, "N") ) {
            AccountLibrary alib = new AccountLibrary(getGlobal());
            TRXContent edata = alib.getTrxInfo(conn,_account,_xchgmkt);
            jccd_rec.setTrxbranch( edata.getTrxbranch() );
            jccd_rec.setTrxmktid( edata.getTrxmktid() );
            jccd_rec.setTrxteamid( edata.getTrxteamid() );
            jccd_rec.setTrxsettleid( edata.getTrxsettleid() );
        } else {
            jccd_rec.setTrxbranch(CompanyLibrary.getHeadOffice(conn));
            jccd_rec.setTrxmktid("-1"); //N/A
            jccd_rec.setTrxteamid("-1"); //N/A
            jccd_rec.setTrxsettleid("-1"); //N/A
        }
        // The row is inserted and then logged with action "A".
        jccd_rec.insert(conn);
        jccd_rec.logging(conn,"A"); //Add
    }

}
