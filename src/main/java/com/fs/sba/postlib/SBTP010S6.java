package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;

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
  private BigDecimal G_zero = BigDecimal.ZERO;
  /**
   * Divisor used to turn a percentage rate into a fraction in C_SelJTR18.
   */
  private BigDecimal G_HUNDRED = ONE_HUNDRED;
  private BigDecimal G_VatRate = G_zero;
  private String G_Vatflag = "";
  private String G_text = "";
  private String G_Split = "N";
  private boolean G_AllTransODD = false;
  private String G_ADJFIXCOMM = "0";
  private String G_AdjMaxPerDay = "0";
  private String G_NoFraction = "0";
  private String G_AllOddLotNotCalMPD = "0";
  private boolean G_ALLODD = false;

  private String G_Account = "x";
  private String G_Account2 = "x";

  private java.sql.Date G_Date = null;

  private boolean G_Result = false;
  private boolean G_hasTFSS = false;
  private boolean G_hasTONM = false;

  public SBTP010S6()
  {
    // This builds the unit with a null global bean.
    this(null);
  }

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
    String OrdAdjMinComm2 = getTableName(_conn, "OrdAdjMinComm2");
    // If no row matches the order, the order number itself comes back as the account. Callers
    // cannot tell a miss from a hit by the value alone.
    String result = _orderno;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_account ");
    knsql.append("  from " + OrdAdjMinComm2 + " ");
    knsql.append(" where s_orderno = ?s_orderno ");
    // The order number arrives as text but is bound as an int. Text that is not an integer throws
    // NumberFormatException before any query runs.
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

  private CallableStatement C_SelCMETHOD_ARATE(Connection _conn, java.lang.String _account,
                                                java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_arate(?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _sercivetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.CHAR);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    // The statement comes back already executed, so the caller reads out-parameters 4 and 5 from
    // it. Closing it is the caller's job.
    return cstmt;
  }

  private CallableStatement C_SelCMETHOD_FRATE(Connection _conn, java.lang.String _account,
                                           java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_frate(?,?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _sercivetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.DECIMAL);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.registerOutParameter(6, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  private CallableStatement C_SelCMETHOD_SMIN(Connection _conn, java.lang.String _account,
                                           java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_smin(?,?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _sercivetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.DECIMAL);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  private BigDecimal C_SelCMETHOD_SRATE(Connection _conn, java.lang.String _sharecode,
                                     java.lang.String _account, java.lang.String _sercivetype,
                                     java.sql.Date _pdate) throws Exception
  {
    BigDecimal r_commrate = G_zero;
    CallableStatement cstmt = _conn.prepareCall("{ call p_cmethod_srate(?,?,?,?,?) }");
    cstmt.setString(1, _sharecode);
    cstmt.setString(2, _account);
    cstmt.setString(3, _sercivetype);
    cstmt.setDate(4, _pdate);
    cstmt.registerOutParameter(5, Types.DECIMAL);
    cstmt.execute();
    r_commrate = cstmt.getBigDecimal(5);
    // A null out-parameter becomes zero, so a caller never gets null from this method. Unlike the
    // sibling helpers, this one closes its own statement.
    if (r_commrate == null)
      r_commrate = G_zero;
    cstmt.close();
    return r_commrate;
  }

  private CallableStatement C_SelCMETHOD_V(Connection _conn, java.lang.String _account,
                                        java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_v(?,?,?,?,?,?,?,?,?) }");
    // The first input is always bound as SQL null. The account goes in the second position here,
    // not the first as in the other p_cmethod calls.
    cstmt.setString(1, null);
    cstmt.setString(2, _account);
    cstmt.setString(3, _sercivetype);
    cstmt.setDate(4, _pdate);
    cstmt.registerOutParameter(5, Types.CHAR);
    cstmt.registerOutParameter(6, Types.CHAR);
    cstmt.registerOutParameter(7, Types.CHAR);
    cstmt.registerOutParameter(8, Types.DECIMAL);
    cstmt.registerOutParameter(9, Types.DECIMAL);
    cstmt.execute();
    return cstmt;
  }

  private ResultSet C_SelCMETHOD_VRATE(Connection _conn, java.lang.String _account,
                                          java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_cmethod_vrate(?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _sercivetype);
    cstmt.setDate(3, _pdate);
    // Only the result set is handed back. The statement behind it stays open and can be reached
    // through getStatement().
    return cstmt.executeQuery();
  }

  private java.lang.String C_SelCommCode(Connection _conn, java.lang.String _packagetype,
                                         java.lang.String _xchgmkt,java.lang.String _sharecode,
                                         java.lang.String _servicetype,java.sql.Date _pdate) throws Exception
  {
    String result = null;

    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_commissioncode ");
    knsql.append("  from tcommpackage ");
    knsql.append(" where s_packagetype    = ?s_packagetype ");
    // The date window is inclusive at both ends, and the same pdate value fills both placeholders.
    // The subquery must yield at most one share group, or the database raises an error.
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

    // This is null when no package matches the type, market, share group and service type on that
    // date.
    return result;
  }

  private java.lang.String C_SelCPKT(Connection _conn, java.lang.String _account,
                                     java.lang.String _sercivetype, java.sql.Date _pdate) throws Exception
  {
    CallableStatement cstmt = null;
    cstmt = _conn.prepareCall("{ call p_get_cpkt(?,?,?,?) }");
    cstmt.setString(1, _account);
    cstmt.setString(2, _sercivetype);
    cstmt.setDate(3, _pdate);
    cstmt.registerOutParameter(4, Types.CHAR);
    cstmt.execute();
    // The CHAR out-parameter is returned as the driver gives it, so it may carry trailing padding.
    // The statement is not closed here.
    return cstmt.getString(4);
  }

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

  private ResultSet C_SelJCCD3(Connection _conn, java.lang.String _account) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jccd ");
    knsql.append(" where s_tradedate = ?s_tradedate ");
    // With a null account, every account for the trade date in PS.KNDATE is returned.
    if (_account != null) {
      knsql.append(" and s_account = ?s_account ");
      knsql.setParameter("s_account", _account);
    }
    knsql.setParameter("s_tradedate", this.PS.KNDATE);
    return knsql.executeQuery(_conn);
  }

  private ResultSet C_SelJCCD4(Connection _conn, java.lang.String _account) throws Exception
  {
    String TempJCCD2 = getTableName(_conn, "TempJCCD2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_commfromvol,s_commtovol,s_commrate, ");
    knsql.append("       sum(s_calvolume) s_calvolume,sum(s_commamt) s_commamt ");
    knsql.append("  from " + TempJCCD2 + " ");
    knsql.append(" where s_account = ?s_account ");
    // Rows are summed per order and per volume tier. They are ordered so each order's tiers come
    // in ascending from/to volume.
    knsql.append(" group by s_orderno,s_commfromvol,s_commtovol,s_commrate ");
    knsql.append(" order by s_orderno,s_commfromvol,s_commtovol ");
    knsql.setParameter("s_account", _account);
    return (ResultSet)knsql.executeQuery(_conn);
  }

  private ResultSet C_SelJCCD5(Connection _conn, java.lang.String _account) throws Exception
  {
    String TempJCCD3 = getTableName(_conn, "TempJCCD3");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno,s_commfromvol,s_commtovol,s_commrate, ");
    knsql.append("       s_minperord,sum(s_calvolume) s_calvolume,sum(s_commamt) s_commamt ");
    knsql.append("  from " + TempJCCD3 + " ");
    knsql.append(" where s_account = ?s_account ");
    // This is the same tiered grouping as C_SelJCCD4, but rows with a different s_minperord are
    // kept apart.
    knsql.append(" group by s_orderno,s_commfromvol,s_commtovol,s_commrate,s_minperord ");
    knsql.append(" order by s_orderno,s_commfromvol,s_commtovol ");
    knsql.setParameter("s_account", _account);
    return (ResultSet)knsql.executeQuery(_conn);
  }

  private ResultSet C_SelJTR1(Connection _conn, java.lang.String _xchgmkt,
                              java.sql.Date _pdate) throws Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select distinct s_account,s_custcode,s_servicetype, ");
    // The function from getDBPrefix is evaluated for each row with the given date. Because
    // distinct applies to this computed column too, one account and service type can appear once
    // per distinct result.
    knsql.append("       "+getDBPrefix()+"fn_get_cmethod(s_account,s_servicetype,?pdate) s_calcomm ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_xchgmkt     = ?s_xchgmkt ");
    // The branch filter applies only when the post flag is "0". Any other value takes every
    // transaction branch.
    if (fsutil.eq(getPostflag(),"0")) {
      knsql.append(" and s_trxbranch = ?s_trxbranch ");
      knsql.setParameter("s_trxbranch", getUserbranch());
    }
    knsql.append(" order by s_custcode,s_account,s_calcomm ");
    knsql.setParameter("pdate", _pdate);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return knsql.executeQuery(_conn);
  }

  private ResultSet C_SelJTR10(Connection _conn, java.lang.String _xchgmkt) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // Only rows flagged 'F' are grouped. s_amt is priced with s_realprice, not s_price, and
    // s_groupno is the largest within the group.
    knsql.append("select s_custcode, s_account, sum(s_commsub) s_commsub, sum(s_vatsub) s_vatsub, max(s_groupno) s_groupno, ");
    knsql.append("       sum(s_unit*s_realprice*s_multiplier) s_amt ");
    knsql.append("  from jtr ");
    knsql.append(" where s_refgrpflag = 'F' ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.append(" group by s_custcode, s_account ");
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return (ResultSet)knsql.executeQuery(_conn);
  }

  private java.lang.String C_SelJTR11(Connection _conn, java.lang.String _account,
                                      java.lang.String _xchgmkt) throws Exception
  {
    String result = null;

    KnSQL knsql = new KnSQL(this);
    // max yields one row even when nothing matches, so the result is null when the account has no
    // rows in the market.
    knsql.append("select max(s_refno) s_refno ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);

    ResultSet rs = (ResultSet)knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getString("s_refno");
      }
    }
    rs.close();
    return result;

  }

  private ResultSet C_SelJTR12(Connection _conn, java.lang.String _account,
                               java.lang.String _xchgmkt) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    // s_amt uses s_realprice and s_amt2 uses s_price, so the two amounts can differ for the same
    // row. Rows come in s_refno order.
    knsql.append("select s_refno,s_reftype,s_unit*s_realprice*s_multiplier s_amt, ");
    knsql.append("       s_commsub,s_vatsub,s_unit*s_price*s_multiplier s_amt2,s_sharecode,s_servicetype ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account    = ?s_account ");
    knsql.append("   and s_refgrpflag = 'F' ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");
    knsql.append(" order by s_refno ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return (ResultSet)knsql.executeQuery(_conn);
  }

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

    ResultSet rs = (ResultSet)knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        // Only the first matching row is read. A null s_commrate passes through as null, while no
        // row at all leaves zero.
        result = rs.getBigDecimal("s_commrate");
      }
    }
    rs.close();
    return result;
  }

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
    // Ordering by the first column descending puts the share with the largest open unit first.
    knsql.append(" order by 1 desc ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_servicetype", _servicetype);
    return (ResultSet)knsql.executeQuery(_conn);
  }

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
    // This matches C_SelJTR16 except that rows are ordered by share and service type instead of by
    // order number.
    knsql.append(" order by s_sharecode,s_servicetype ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return (ResultSet)knsql.executeQuery(_conn);
  }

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
    // Ordered by order number so that rows of one order arrive together.
    knsql.append(" order by s_orderno ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return (ResultSet)knsql.executeQuery(_conn);
  }

  private java.lang.String C_SelJTR17(Connection _conn, java.lang.String _account) throws
      Exception
  {
    String tmp_jtr = getTableName(_conn, "tmp_jtr");
    // This is null when the account has no rows in the temporary table, because max over no rows
    // is null.
    String result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select max(s_refno) s_refno ");
    knsql.append("  from " + tmp_jtr + " ");
    knsql.append(" where s_account     = ?s_account ");
    knsql.setParameter("s_account", _account);
    ResultSet rs = (ResultSet)knsql.executeQuery(_conn);
    if (rs != null)
    {
      if (rs.next()) {
        result = rs.getString("s_refno");
      }
    }
    rs.close();
    return result;
  }

  private java.math.BigDecimal C_SelJTR18(Connection _conn, java.lang.String _refno,
                                          java.math.BigDecimal _amt, java.math.BigDecimal _rate) throws
      Exception
  {
    // The rate-based product is only a fallback for when the query returns no row. When a row
    // comes back, its sum replaces it, and a sum over no matching refno is SQL null. Example: amt
    // 50000 at rate 0.25 gives 50000 * 0.0025 = 125. Dividing by one hundred always terminates, so
    // divide without a MathContext cannot throw here.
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
        // Same as the helper above: with no matching rows the sum is null, not zero. This total
        // takes every row of the account in the market, whatever its s_refgrpflag.
        result = rs.getBigDecimal("s_amt");
      }
    }
    rs.close();
    return result;
  }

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
        // A sum over no matching rows is SQL null. So this can return null even though result
        // starts at zero.
        result = rs.getBigDecimal("s_amt");
      }
    }
    rs.close();
    return result;
  }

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
    return (ResultSet)knsql.executeQuery(_conn);
  }

  private ResultSet C_SelJTR20(Connection _conn, java.lang.String _account,
                               int _orderno, java.lang.String _xchgmkt) throws  Exception
  {
    KnSQL knsql = new KnSQL(this);
    // s_amt uses s_realprice and s_amt2 uses s_price. This is limited to one order, while
    // C_SelJTR21 takes all orders of the account.
    knsql.append("select s_reftype,s_refdate,s_refno,s_unit*s_realprice*s_multiplier s_amt, ");
    knsql.append("       s_unit*s_price*s_multiplier s_amt2 ");
    knsql.append("  from jtr ");
    knsql.append(" where s_account = ?s_account ");
    knsql.append("   and s_orderno = ?s_orderno ");
    knsql.append("   and s_xchgmkt = ?s_xchgmkt ");
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_orderno", _orderno);
    knsql.setParameter("s_xchgmkt", _xchgmkt);
    return (ResultSet)knsql.executeQuery(_conn);
  }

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
    return (ResultSet)knsql.executeQuery(_conn);
  }

}
