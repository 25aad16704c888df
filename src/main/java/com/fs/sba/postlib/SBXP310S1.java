package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXMContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXMContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

//========================================================//
/**
 * Calculate and Create Stock Out/In Movement (MXM)
 */
public class SBXP310S1 extends SBAPostUnit {

  /**
   * These libraries are built without the global bean; initial replaces them.
   */
  private AccountLibrary alib = new AccountLibrary();
  private StockLibrary slib = new StockLibrary();
  private CustomerLibrary custlib = new CustomerLibrary();
  private XLibrary xlib = new XLibrary();

  //......... Share code information
  private SharecodeContent share = null;

  /**
   * Supplies the close flag read in updatexmwith_movment; it is set up only in initial.
   */
  private SBXP110S1 sbxp110 = null;

  //......... Customer name information
  private CustomerNameContent cust = null;

  //......... global variable ( general )
  private BigDecimal G_zero = BigDecimal.ZERO;
  private String G_msg = "";
  private boolean G_I_ERROR = true; // Default a missing XM name flag instead of aborting
  //......... global variable ( action specific )
  private String G_Xtype = "XM"; // Default exchange type for the current stock
  //====================== Constructor ========================================
  /**
   * Constructor
   */
  public SBXP310S1() {
    // The unit is built with a null GlobalBean.
    this(null);
  }

  /**
   * Constructor
   * @param GB GlobalBean
   */
  public SBXP310S1(GlobalBean GB) {
    super("SBXP310S1");
    setGlobalBean(GB);
  }

  //====================== Internal Routine ====================================

  /**
   * check whether an MXM record exists for the purpose.
   * @param conn A Xecured Connection Object
   * @param _sharecode String
   * @param _date Java SQL Date
   * @param _account String
   * @param _purpose String
   * @return boolean
   * @throws Exception
   */
  private boolean C_ReSelMXM1(Connection conn, String _sharecode, java.sql.Date _date, String _account, String _purpose) throws Exception {

    boolean Lo_result = false;

    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("select count(*) s_count ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_account   = ?s_account ");
    Lo_knsql.append("   and s_purpose   = ?s_purpose ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_account", _account);
    Lo_knsql.setParameter("s_purpose", _purpose);
    ResultSet Lr_mxmd = Lo_knsql.executeQuery(conn);

    // count(*) always returns a row, so the count itself decides
    if (Lr_mxmd != null && Lr_mxmd.next() && Lr_mxmd.getInt("s_count") > 0)
      Lo_result = true;

    Lr_mxmd.close();

    return Lo_result;
  }

  /**
   * select and load from HTR.
   * @param conn used for SQL
   * @param _pdate For Reference Date
   * @param _sharecode Current Share code
   * @param _closedate Cut Off date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelHTR1(Connection conn, java.sql.Date _pdate, String _sharecode, java.sql.Date _closedate) throws Exception {

    String custodiantab3 = getTableName(conn, "custodiantab3");
    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
    Lo_knsql.append("       s_dueday,s_refgrpflag,sum(s_unit) s_unit ");
    Lo_knsql.append("  from htr ");
    Lo_knsql.append(" where s_refdate   = ?s_refdate ");
    Lo_knsql.append("   and s_sharecode = ?s_sharecode ");
    // The bank-date function name carries the database prefix from getDBPrefix.
    Lo_knsql.append("   and " + getDBPrefix() + "fn_kd_bankdate(s_refdate,s_dueday) <= ?closedate ");
    // custodiantab3 must already exist; initial creates it through prepareTCC2.
    Lo_knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab3 + ") ");
    Lo_knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_reftype, ");
    Lo_knsql.append("          s_dueday,s_refgrpflag ");
    Lo_knsql.append(" order by s_xchgmkt,s_account,s_sharecode,s_purpose,s_reftype,s_dueday,s_refgrpflag ");
    Lo_knsql.setParameter("s_refdate", _pdate);
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("closedate", _closedate);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select and load from HTU.
   * @param conn used for SQL
   * @param _sharecode String
   * @param _xdate java SQL date
   * @param _closedate java SQL date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelHTU1(Connection conn, String _sharecode, java.sql.Date _xdate, java.sql.Date _closedate) throws Exception {

    String custodiantab3 = getTableName(conn, "custodiantab3");
    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from htu ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_refdate  >= ?xdate ");
    Lo_knsql.append("   and s_refdate  <= ?closedate ");
    Lo_knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab3 + ") ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("xdate", _xdate);
    Lo_knsql.setParameter("closedate", _closedate);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from stock movement
   * @param conn used for SQL
   * @param _sharecode Current Share code
   * @param _date Movement date
   * @param _account Stock Trading account
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelMXM1(Connection conn, String _sharecode, java.sql.Date _date, String _account) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_account   = ?s_account ");
    Lo_knsql.append("   and s_purpose   = '00' ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_account", _account);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from stock movement
   * @param conn used for SQL
   * @param _sharecode String
   * @param _date java SQL date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelMXM2(Connection conn, String _sharecode, java.sql.Date _date) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode    = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate        = ?s_xdate ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from stock movement
   * @param conn used for SQL
   * @param _sharecode String
   * @param _date java SQL date
   * @param _custacct Customer Type with Account number joint
   * @param _custcode Global Customer Code
   * @param _purpose String
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelMXM3(Connection conn, String _sharecode, java.sql.Date _date, String _custacct, String _custcode, String _purpose)
      throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_custacct  = ?s_custacct ");
    Lo_knsql.append("   and s_custcode  = ?s_custcode ");
    Lo_knsql.append("   and s_purpose   = ?s_purpose ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_custacct", _custacct);
    Lo_knsql.setParameter("s_custcode", _custcode);
    Lo_knsql.setParameter("s_purpose", _purpose);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from stock movement
   * @param conn used for SQL
   * @param _sharecode String
   * @param _date java SQL date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelMXM4(Connection conn, String _sharecode, java.sql.Date _date) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_purpose  <> '00' ");
    // The control break in sbxp310_post_createmxm00 depends on this ordering. Without it, one
    // customer's rows could be split into several '00' records.
    Lo_knsql.append(" order by s_custtype,s_custacct,s_custcode ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from stock movement
   * @param conn used for SQL
   * @param _sharecode String
   * @param _date java SQL date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelMXM6(Connection conn, String _sharecode, java.sql.Date _date) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select s_account,s_purpose ");
    Lo_knsql.append("  from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_purpose   = '00' ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from TXM1.
   * @param conn used for SQL
   * @param _date XM date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelTXM1(Connection conn, java.sql.Date _date) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from txm ");
    Lo_knsql.append(" where s_xdate = ?s_xdate ");
    Lo_knsql.append(" order by s_sharecode ");
    Lo_knsql.setParameter("s_xdate", _date);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from TXM the records open on the given date
   * @param conn used for SQL
   * @param _date java SQL date date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelTXM2(Connection conn, java.sql.Date _date) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from txm ");
    Lo_knsql.append(" where s_xdate     <= ?pdate ");
    Lo_knsql.append("   and s_closedate >= ?pdate ");
    Lo_knsql.append(" order by s_sharecode ");
    Lo_knsql.setParameter("pdate", _date);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * select from txm4
   * @param conn used for SQL
   * @param _sharecode
   * @param _xdate java SQL date date
   * @return ResultSet
   * @throws Exception
   */
  private ResultSet C_SelTXM4(Connection conn, String _sharecode, java.sql.Date _xdate) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("select * ");
    Lo_knsql.append("  from txm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _xdate);
    return Lo_knsql.executeQuery(conn);
  }

  /**
   * create custodiantab3 temporary table of custodian customers.
   * @param conn used for SQL
   * @throws Exception
   */
  private void createCustodianTab3(Connection conn) throws Exception {

    // Informix needs "into temp ... with no log" after the where clause; the other syntax puts
    // "into" before from. The index is created only after the table is filled.
    boolean informix = KN0001.isINFORMIX(conn);
    String custodiantab3 = getTableName(conn, "custodiantab3");
    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("select a.v_custcode s_custcode ");
    if (!informix)
      Lo_knsql.append("into " + custodiantab3 + " ");
    Lo_knsql.append("  from vtcust a, vtcustinfo b ");
    // Customers count as custodian when their custodian flag is '1' or their customer type is '3'.
    Lo_knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
    Lo_knsql.append("   and a.v_custcode = b.v_custcode ");
    if (informix)
      Lo_knsql.append(" into temp " + custodiantab3 + " with no log");

    Lo_knsql.executeUpdate(conn);

    Lo_knsql.clear();
    Lo_knsql.append("create index custidx13 on " + custodiantab3 + "(s_custcode) ");
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * excute Delete from MXM Table for remove the '00' records
   * by Share code and Movement date
   * @param conn used for SQL
   * @param _sharecode String
   * @param _xdate java sql date
   * @throws Exception
   */
  private void Ex_DelMXM1(Connection conn, String _sharecode, java.sql.Date _xdate) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("delete from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_purpose   = '00' ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _xdate);
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * delete from mxm2
   * @param conn used for SQL
   * @param _sharecode String
   * @param _xdate java SQL date
   * @param _account String
   * @param _purpose String
   * @throws Exception
   */
  private void Ex_DelMXM2(Connection conn, String _sharecode, java.sql.Date _xdate, String _account, String _purpose) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);

    Lo_knsql.append("delete from mxm ");
    Lo_knsql.append(" where s_sharecode = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate     = ?s_xdate ");
    Lo_knsql.append("   and s_account   = ?s_account ");
    Lo_knsql.append("   and s_purpose   = ?s_purpose ");
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _xdate);
    Lo_knsql.setParameter("s_account", _account);
    Lo_knsql.setParameter("s_purpose", _purpose);
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * recalculate update MXM Table for recalculate-movement
   * @param conn used for SQL
   * @param _custunitdep BigDecimal
   * @param _custunitwd BigDecimal
   * @param _sharecode String
   * @param _date Java SQL date
   * @param _account String
   * @param _purpose String
   * @throws Exception
   */
  private void Ex_ReUpdMXM1(
      Connection conn,
      BigDecimal _custunitdep,
      BigDecimal _custunitwd,
      String _sharecode,
      java.sql.Date _date,
      String _account,
      String _purpose) throws Exception {

    // This adds to the stored customer deposit and withdrawal instead of replacing them, so
    // applying one HTU row twice doubles its effect.
    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("update mxm ");
    Lo_knsql.append("   set s_custunitdep = s_custunitdep + ?s_custunitdep, ");
    Lo_knsql.append("       s_custunitwd  = s_custunitwd + ?s_custunitwd ");
    Lo_knsql.append(" where s_sharecode   = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate       = ?s_xdate ");
    Lo_knsql.append("   and s_account     = ?s_account ");
    Lo_knsql.append("   and s_purpose     = ?s_purpose ");
    Lo_knsql.setParameter("s_custunitdep", _custunitdep);
    Lo_knsql.setParameter("s_custunitwd", _custunitwd);
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_account", _account);
    Lo_knsql.setParameter("s_purpose", _purpose);
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * excute Update MXM Table to add brought-forward units
   * @param conn used for SQL
   * @param _custunitbfxm BigDecimal
   * @param _compunitbfxm BigDecimal
   * @param _userid String
   * @param _pdate Java SQL date
   * @param _sharecode String
   * @param _date Java SQL date
   * @param _account String
   * @param _purpose String
   * @throws Exception
   */
  private void Ex_ReUpdMXM11(
      Connection conn,
      BigDecimal _custunitbfxm,
      BigDecimal _compunitbfxm,
      String _userid,
      java.sql.Date _pdate,
      String _sharecode,
      java.sql.Date _date,
      String _account,
      String _purpose) throws Exception {

    // This adds to both brought-forward sides and stamps the user and edit date with the posting
    // date.
    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("update mxm ");
    Lo_knsql.append("   set s_custunitbfxm = s_custunitbfxm + ?s_custunitbfxm, ");
    Lo_knsql.append("       s_compunitbfxm = s_compunitbfxm + ?s_compunitbfxm, ");
    Lo_knsql.append("       s_userid       = ?s_userid, ");
    Lo_knsql.append("       s_editdate     = ?s_editdate ");
    Lo_knsql.append(" where s_sharecode    = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate        = ?s_xdate ");
    Lo_knsql.append("   and s_account      = ?s_account ");
    Lo_knsql.append("   and s_purpose      = ?s_purpose ");
    Lo_knsql.setParameter("s_custunitbfxm", _custunitbfxm);
    Lo_knsql.setParameter("s_compunitbfxm", _compunitbfxm);
    Lo_knsql.setParameter("s_userid", _userid);
    Lo_knsql.setParameter("s_editdate", _pdate);
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_account", _account);
    Lo_knsql.setParameter("s_purpose", _purpose);
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * excute Update MXM Table for recalculate-movement
   * @param conn used for SQL
   * @param _compunitdep BigDecimal
   * @param _compunitwd BigDecimal
   * @param _sharecode String
   * @param _date Java SQL date
   * @param _account String
   * @param _purpose String
   * @throws Exception
   */
  private void Ex_ReUpdMXM2(
      Connection conn,
      BigDecimal _compunitdep,
      BigDecimal _compunitwd,
      String _sharecode,
      java.sql.Date _date,
      String _account,
      String _purpose) throws Exception {

    // This adds to the stored company deposit and withdrawal; repeated calls accumulate.
    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("update mxm ");
    Lo_knsql.append("   set s_compunitdep = s_compunitdep + ?s_compunitdep, ");
    Lo_knsql.append("       s_compunitwd  = s_compunitwd + ?s_compunitwd ");
    Lo_knsql.append(" where s_sharecode   = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate       = ?s_xdate ");
    Lo_knsql.append("   and s_account     = ?s_account ");
    Lo_knsql.append("   and s_purpose     = ?s_purpose ");
    Lo_knsql.setParameter("s_compunitdep", _compunitdep);
    Lo_knsql.setParameter("s_compunitwd", _compunitwd);
    Lo_knsql.setParameter("s_sharecode", _sharecode);
    Lo_knsql.setParameter("s_xdate", _date);
    Lo_knsql.setParameter("s_account", _account);
    Lo_knsql.setParameter("s_purpose", _purpose);
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * Update MXM1
   * @param conn used for SQL
   * @param Lr_MXM MXMContent.getContent()
   * @throws Exception
   */
  private void Ex_UpdMXM1(Connection conn, MXMContent Lr_MXM) throws Exception {

    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("update mxm ");
    Lo_knsql.append("   set s_custunitconfirm = ?s_custunitconfirm, ");
    Lo_knsql.append("       s_compunitconfirm = ?s_compunitconfirm ");
    Lo_knsql.append(" where s_sharecode   = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate       = ?s_xdate ");
    Lo_knsql.append("   and s_account     = ?s_account ");
    Lo_knsql.append("   and s_purpose     = ?s_purpose ");
    Lo_knsql.setParameter("s_custunitconfirm", Lr_MXM.getCustunitconfirm());
    Lo_knsql.setParameter("s_compunitconfirm", Lr_MXM.getCompunitconfirm());
    Lo_knsql.setParameter("s_sharecode", Lr_MXM.getSharecode());
    Lo_knsql.setParameter("s_xdate", Lr_MXM.getXdate());
    Lo_knsql.setParameter("s_account", Lr_MXM.getAccount());
    Lo_knsql.setParameter("s_purpose", Lr_MXM.getPurpose());
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * Update MXM2
   * @param conn used for SQL
   * @param Lr_MXM MXMContent.getContent()
   * @throws Exception
   */
  private void Ex_UpdMXM2(Connection conn, MXMContent Lr_MXM) throws Exception {

    // Unlike the Ex_ReUpd methods, this replaces the brought-forward values with those held in
    // Lr_MXM.
    KnSQL Lo_knsql = new KnSQL(this);
    Lo_knsql.append("update mxm ");
    Lo_knsql.append("   set s_compunitbfxm = ?s_compunitbfxm, ");
    Lo_knsql.append("       s_custunitbfxm = ?s_custunitbfxm ");
    Lo_knsql.append(" where s_sharecode   = ?s_sharecode ");
    Lo_knsql.append("   and s_xdate       = ?s_xdate ");
    Lo_knsql.append("   and s_account     = ?s_account ");
    Lo_knsql.append("   and s_purpose     = ?s_purpose ");
    Lo_knsql.setParameter("s_compunitbfxm", Lr_MXM.getCompunitbfxm());
    Lo_knsql.setParameter("s_custunitbfxm", Lr_MXM.getCustunitbfxm());
    Lo_knsql.setParameter("s_sharecode", Lr_MXM.getSharecode());
    Lo_knsql.setParameter("s_xdate", Lr_MXM.getXdate());
    Lo_knsql.setParameter("s_account", Lr_MXM.getAccount());
    Lo_knsql.setParameter("s_purpose", Lr_MXM.getPurpose());
    Lo_knsql.executeUpdate(conn);
  }

  /**
   * prepare the custodian temporary table.
   * @param conn used for SQL
   * @throws Exception
   */
  private void prepareTCC2(Connection conn) throws Exception {
    createCustodianTab3(conn);
  }

  /**
   * build an MXM record from a holding record.<br>
   * @param conn used for SQL
   * @param Lr_MCSM MCSMContent.getContent()
   * @param Lr_TXM TXMContent.getContent()
   * @param _sdcshare String
   * @param _pdate XDate Date
   * @param fn_flag String
   * @param _custacct String
   * @param _purpose String
   * @param _xmname String
   * @return MXMContent.getContent() object
   * @throws Exception
   */
  private MXMContent sbxp310_create_mxmrecord(
      Connection conn,
      MCSMContent Lr_MCSM,
      TXMContent Lr_TXM,
      String _sdcshare,
      java.sql.Date _pdate,
      String fn_flag,
      String _custacct,
      String _purpose,
      String _xmname) throws Exception {

    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());

    // A missing XM name flag is logged. While G_I_ERROR is true it is treated as "0", which books
    // the units to the company side; otherwise abort() is called.
    if (_xmname == null) {
      G_msg = "Not Found XMname flag of Custcode [" + Lr_MCSM.getCustacct() + "-" + Lr_MCSM.getCustcode() + "]";
      dumpLog(G_msg);
      if (G_I_ERROR == true) {
        _xmname = "0";
      } else
        abort();
    }

    Lr_MXM.setSharecode(Lr_TXM.getSharecode());
    Lr_MXM.setXdate(Lr_TXM.getXdate());
    Lr_MXM.setClosedate(Lr_TXM.getClosedate());

    // This overwrites the shared field cust, and the share lookup below overwrites share. Both
    // hold the last customer and share read.
    cust = custlib.getCustomerNameInfo(conn, Lr_MCSM.getCustcode());
    Lr_MXM.setCusttype(cust.getCusttype());
    Lr_MXM.setCustacct(_custacct);
    Lr_MXM.setCustcode(Lr_MCSM.getCustcode());

    VTACCContent vtacccon = alib.getVTAccountInfo(conn, Lr_MXM.getCustacct(), Lr_MXM.getCustcode());

    Lr_MXM.setAccount(vtacccon.getAccount());
    Lr_MXM.setPurpose(_purpose);
    // The net holding (positive minus negative, for example 500 - 200 = 300) goes to the customer
    // side only when _sdcshare is "1" and the XM name flag is not "0". Otherwise it goes to the
    // company side.
    if (!fsutil.eq(_sdcshare, "1") || (fsutil.eq(_sdcshare, "1") == true && fsutil.eq(_xmname, "0") == true)) {
      Lr_MXM.setCustunitbfxm(G_zero);
      Lr_MXM.setCompunitbfxm((Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
    } else {
      Lr_MXM.setCustunitbfxm((Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
      Lr_MXM.setCompunitbfxm(G_zero);
    }

    // Deposits, withdrawals and confirms start at zero; post_calmxm fills the confirms later.
    Lr_MXM.setCustunitdep(G_zero);
    Lr_MXM.setCustunitwd(G_zero);
    Lr_MXM.setCustunitconfirm(G_zero);
    Lr_MXM.setCompunitdep(G_zero);
    Lr_MXM.setCompunitwd(G_zero);
    Lr_MXM.setCompunitconfirm(G_zero);
    Lr_MXM.setUserid("9999999999");
    Lr_MXM.setUserbranch("00");
    Lr_MXM.setEditdate(null);
    Lr_MXM.setEdittime(null);

    // Get trading information of the account
    share = slib.getSharecodeInfo(conn, Lr_MXM.getSharecode());
    // Trading information here is read as of the posting date; the other insert paths use the date
    // before the XM date.
    TRXContent txx = alib.getTrxInfo(conn, Lr_MXM.getAccount(), share.getXchgmkt(), _pdate);

    Lr_MXM.setTrxbranch(txx.getString("trxbranch"));
    Lr_MXM.setTrxmktid(txx.getString("trxmktid"));
    Lr_MXM.setTrxsettleid(txx.getString("trxsettleid"));
    Lr_MXM.setTrxteamid(txx.getString("trxteamid"));

    return Lr_MXM;
  }

  /**
   * create mxm00
   * @param conn used for SQL
   * @param Lr_TXM TXMContent
   * @param fn_flag "0" deletes the '00' records by share and date, otherwise by account
   * @throws Exception
   */
  private void sbxp310_post_createmxm00(Connection conn, TXMContent Lr_TXM, String fn_flag) throws Exception {

    MXMContent Lr_MXM = new MXMContent();
    MXMContent Lr_MXM0 = new MXMContent();

    String _account = null;
    String _purpose = null;

    ResultSet rs_mxm = null; // General Purpose Result Set Object

    // Old '00' records are removed first so the rebuild below does not add onto previous totals.
    // With fn_flag "0" a single delete by share and date is used. Otherwise each '00' row is read
    // and deleted by account and purpose, which removes the same set of rows.
    if (!fsutil.eq(fn_flag, "0")) {
      rs_mxm = C_SelMXM6(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate());
      while (rs_mxm.next()) {
        _account = rs_mxm.getString("s_account");
        _purpose = rs_mxm.getString("s_purpose");
        Ex_DelMXM2(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate(), _account, _purpose);
      }
      rs_mxm.close();
    } else
      Ex_DelMXM1(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate());

    // This is a control break. Rows arrive ordered by custtype, custacct and custcode, and
    // consecutive rows of one customer are summed into Lr_MXM0. A change of customer inserts the
    // finished total and starts the next one from the current row. The result is one '00' record
    // per customer, carrying the account of that customer's first row. For example, purpose 01
    // with confirm 300 and purpose 02 with confirm 200 give one '00' record with confirm 500.
    rs_mxm = C_SelMXM4(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate());
    while (rs_mxm.next()) {
      Lr_MXM.fetchResult(rs_mxm);

      // A fresh MXMContent, not initialised, is relied on to return a null custcode; that marks
      // that no customer group has been started yet.
      if (Lr_MXM0.getCustcode() == null) {
        Lr_MXM0.fetchResult(rs_mxm);
        Lr_MXM0.setPurpose("00");

      } else if (
          fsutil.eq(Lr_MXM0.getCusttype(), Lr_MXM.getCusttype())
              && fsutil.eq(Lr_MXM0.getCustacct(), Lr_MXM.getCustacct())
              && fsutil.eq(Lr_MXM0.getCustcode(), Lr_MXM.getCustcode())) {

        // Sum this customer's purposes into the '00' record

        Lr_MXM0.setCustunitbfxm(Lr_MXM0.getCustunitbfxm().add(Lr_MXM.getCustunitbfxm()));
        Lr_MXM0.setCustunitdep(Lr_MXM0.getCustunitdep().add(Lr_MXM.getCustunitdep()));
        Lr_MXM0.setCustunitwd(Lr_MXM0.getCustunitwd().add(Lr_MXM.getCustunitwd()));
        Lr_MXM0.setCustunitconfirm(Lr_MXM0.getCustunitconfirm().add(Lr_MXM.getCustunitconfirm()));
        Lr_MXM0.setCompunitbfxm(Lr_MXM0.getCompunitbfxm().add(Lr_MXM.getCompunitbfxm()));
        Lr_MXM0.setCompunitdep(Lr_MXM0.getCompunitdep().add(Lr_MXM.getCompunitdep()));
        Lr_MXM0.setCompunitwd(Lr_MXM0.getCompunitwd().add(Lr_MXM.getCompunitwd()));
        Lr_MXM0.setCompunitconfirm(Lr_MXM0.getCompunitconfirm().add(Lr_MXM.getCompunitconfirm()));
      } else {
        Lr_MXM0.insert(conn);
        Lr_MXM0.fetchResult(rs_mxm);
        Lr_MXM0.setPurpose("00");
      }
    }

    rs_mxm.close();

    // This inserts the last customer group. With no non-'00' rows nothing is inserted, and the
    // share and date are left without '00' records after the delete above.
    if (Lr_MXM0.getCustcode() != null)
      Lr_MXM0.insert(conn);

  }

  /**
   * Calculate from open date ( for adjust PT ).
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param Lr_TXM TXMContent.getContent() object. Transaction Exchange
   * @param _pdate XDate Calculate movement Date
   * @throws Exception
   */
  public void calmxm_adjPT(Connection conn, Connection refconn, TXMContent Lr_TXM, java.sql.Date _pdate) throws Exception {

    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());

    // variables for HTR
    String Lr_HTR_custacct = null;
    String Lr_HTR_custcode = null;
    String Lr_HTR_account = null;
    String Lr_HTR_sharecode = null;
    String Lr_HTR_purpose = null;
    String Lr_HTR_reftype = null;
    String Lr_HTR_refgrpflag = null;
    BigDecimal Lr_HTR_unit = null;
    int Lr_HTR_dueday = 3;

    BigDecimal _tempzero = G_zero;

    String _xmname = null; // XM name flag
    String _custtype = null; // Customer Group
    boolean _foundflag = false;

    String _xchgmkt = null;
    String _board = null; // Stock Board
    java.sql.Date _tempdate = null; // Temporary Date
    TRXContent trx = null; // getTrxInfo
    TXX2Content txx = null; // Changed X account

    // This is the date before the XM date, used to read trading information for any record
    // inserted below.
    _tempdate = dblib.getDimTime(refconn, Lr_TXM.getXdate(), -1);

    share = slib.getSharecodeInfo(conn, Lr_TXM.getSharecode());
    _board = share.getBoard();
    _xchgmkt = share.getXchgmkt();

    // These are HTR rows of this share with reference date equal to the posting date, summed per
    // customer, account, purpose, reftype, due days and group flag. Rows whose bank due date
    // passes the TXM close date are left out.
    ResultSet rs_htr = C_SelHTR1(conn, _pdate, Lr_TXM.getSharecode(), Lr_TXM.getClosedate());
    while (rs_htr.next()) {
      Lr_HTR_custacct = rs_htr.getString("s_custacct");
      Lr_HTR_custcode = rs_htr.getString("s_custcode");
      Lr_HTR_account = rs_htr.getString("s_account");
      Lr_HTR_sharecode = rs_htr.getString("s_sharecode");
      Lr_HTR_purpose = rs_htr.getString("s_purpose");
      Lr_HTR_reftype = rs_htr.getString("s_reftype");
      Lr_HTR_dueday = rs_htr.getInt("s_dueday");
      Lr_HTR_refgrpflag = rs_htr.getString("s_refgrpflag");
      Lr_HTR_unit = rs_htr.getBigDecimal("s_unit");
      Lr_MXM = new MXMContent();
      Lr_MXM.init(getGlobal());

      // Units of reftype SE are posted negative, so a summed 100 becomes -100 and lowers the
      // brought-forward balance it is added to.
      if (fsutil.eq(Lr_HTR_reftype, "SE"))
        Lr_HTR_unit = Lr_HTR_unit.multiply(BigDecimal.ONE.negate());

      // Change account and purpose if a changed X account applies
      if (xlib.is_chgXacct(conn, "XM", Lr_HTR_custacct, Lr_HTR_sharecode, Lr_HTR_purpose)) {
        txx = xlib.get_Sonpurpose(conn, "XM", Lr_HTR_custacct, Lr_HTR_sharecode, Lr_HTR_purpose);
        Lr_HTR_custacct = txx.getSoncustacct();
        Lr_HTR_purpose = txx.getSonpurpose();
      }

      _xmname = xlib.find_Xname(conn, refconn, Lr_HTR_custacct, Lr_HTR_custcode, _xchgmkt, _board, "XM", Lr_HTR_purpose, _pdate);
      cust = custlib.getCustomerNameInfo(conn, Lr_HTR_custcode);
      _custtype = cust.getCusttype();

      // Change Purpose, if the due date is before the system date
      if (fsutil.lt(dblib.getDimTime(refconn, _pdate, Lr_HTR_dueday), PS.KNDATE))
        if (butil.isInset(Lr_HTR_refgrpflag, "M,P"))
          Lr_HTR_purpose = "47";
        else
          Lr_HTR_purpose = "02";

      // Each HTR row goes through this loop exactly twice. The first pass posts the unit under the
      // row's purpose. The purpose is then switched to '00', so the second pass posts the same
      // unit into the account's '00' total record. In each pass the record is either added to or
      // inserted.
      for (int i = 1; i <= 2; i++) {
        _foundflag = C_ReSelMXM1(conn, Lr_HTR_sharecode, Lr_TXM.getXdate(), Lr_HTR_account, Lr_HTR_purpose);
        if (_foundflag == true) {
          // An XM name flag of "1" books the units to the customer brought-forward side; any other
          // value books them to the company side.
          if (fsutil.eq(_xmname, "1"))
            Ex_ReUpdMXM11(conn, Lr_HTR_unit, _tempzero, getUserid(), _pdate, Lr_HTR_sharecode, Lr_TXM.getXdate(), Lr_HTR_account, Lr_HTR_purpose);
          else
            Ex_ReUpdMXM11(conn, _tempzero, Lr_HTR_unit, getUserid(), _pdate, Lr_HTR_sharecode, Lr_TXM.getXdate(), Lr_HTR_account, Lr_HTR_purpose);

        } else {

          Lr_MXM.setSharecode(Lr_TXM.getSharecode());
          Lr_MXM.setXdate(Lr_TXM.getXdate());
          Lr_MXM.setClosedate(Lr_TXM.getClosedate());
          Lr_MXM.setCusttype(_custtype);
          Lr_MXM.setCustacct(Lr_HTR_custacct);
          Lr_MXM.setCustcode(Lr_HTR_custcode);
          Lr_MXM.setAccount(Lr_HTR_account);
          Lr_MXM.setPurpose(Lr_HTR_purpose);
          if (fsutil.eq(_xmname, "1")) {
            Lr_MXM.setCompunitbfxm(G_zero);
            Lr_MXM.setCustunitbfxm(Lr_HTR_unit);
          } else {
            Lr_MXM.setCompunitbfxm(Lr_HTR_unit);
            Lr_MXM.setCustunitbfxm(G_zero);
          }
          Lr_MXM.setCustunitdep(G_zero);
          Lr_MXM.setCustunitwd(G_zero);
          Lr_MXM.setCustunitconfirm(G_zero);
          Lr_MXM.setCompunitdep(G_zero);
          Lr_MXM.setCompunitwd(G_zero);
          Lr_MXM.setCompunitconfirm(G_zero);
          Lr_MXM.setUserid(getUserid());
          Lr_MXM.setUserbranch("00");
          Lr_MXM.setEditdate(_pdate);
          Lr_MXM.setEdittime(null);

          trx = alib.getTrxInfo(conn, Lr_MXM.getAccount(), _xchgmkt, _tempdate);

          Lr_MXM.setTrxbranch(trx.getTrxbranch());
          Lr_MXM.setTrxmktid(trx.getTrxmktid());
          Lr_MXM.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXM.setTrxteamid(trx.getTrxteamid());

          Lr_MXM.insert(conn);
        }
        // This must come after the posting above; moving it up would post both passes to '00'.
        Lr_HTR_purpose = "00";
      }
    }
    rs_htr.close();
  }

  /**
   * Version string of this program.
   * @return String
   */
  @Override
  public String fetchVersion() {
    return super.fetchVersion() + SBXP310S1.class + "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * initialize libraries and the custodian temporary table
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param _ps PostSystemValue (PostSystemValue)
   * @throws Exception
   */
  public void initial(Connection conn, Connection refconn, PostSystemValue _ps) throws Exception {
    // initial must run before any main_ method. It sets PS, which is read for KNDATE and
    // CASH_ACCTYPE, rebuilds the libraries with the global bean, prepares sbxp110 and creates the
    // custodian table.
    PS = _ps;

    alib = new AccountLibrary(getGlobal());
    slib = new StockLibrary(getGlobal());
    custlib = new CustomerLibrary(getGlobal());
    xlib = new XLibrary(getGlobal());
    sbxp110 = new SBXP110S1(getGlobal());
    // sbxp110 takes this unit and its program name, user and branch before its own initial runs.
    sbxp110.obtain(this);
    sbxp110.setProgname(getProgname());
    sbxp110.setUserid(getUserid());
    sbxp110.setUserbranch(getUserbranch());
    sbxp110.initial(conn, refconn, PS);

    prepareTCC2(conn);

  }

  /**
   * This main program for calculate and Create Stock movement Counter.
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param _pdate Java SQL date posting date
   * @throws Exception
   */
  public void main_calmxm(Connection conn, Connection refconn, java.sql.Date _pdate) throws Exception {

    // work variable.
    TXMContent Lr_TXM = new TXMContent();
    Lr_TXM.init(getGlobal());

    // CASE 001 POSTING
    // Calculate and Create Stock Out/In Movement (MXM)
    ResultSet rs_txm = C_SelTXM2(conn, _pdate);
    while (rs_txm.next()) {
      Lr_TXM.fetchResult(rs_txm);

      G_msg = "Share [" + Lr_TXM.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXM.getXdate(), "dd/MM/yyyy") + "]";
      dumpLog(G_msg);

      // Find Default Exchange Tool
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate(), "XM", _pdate);

      // CASE 001.01
      // Calculate from open date ( for adjust PT )
      calmxm_adjPT(conn, refconn, Lr_TXM, _pdate);

      // CASE 001.02
      // Post calm xm - calculate movement file
      post_calmxm(conn, refconn, Lr_TXM, _pdate);
    }
    rs_txm.close();
  }

  /**
   * recalculate the movement of one share and XM date.
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param _sharecode String
   * @param _xdate java SQL date date
   * @throws Exception
   */
  public void main_recalmxm(Connection conn, Connection refconn, String _sharecode, java.sql.Date _xdate) throws Exception {

    // work variable.
    TXMContent Lr_TXM = new TXMContent();
    Lr_TXM.init(getGlobal());

    ResultSet rs_txmd = C_SelTXM4(conn, _sharecode, _xdate);
    if (rs_txmd != null && rs_txmd.next()) {
      Lr_TXM.fetchResult(rs_txmd);

      // Default 'XM' = Stock Out/In Movement
      G_Xtype = xlib.findX_defaultxtype(conn, _sharecode, _xdate, "XM", _xdate);

      // The XM date is passed as the posting date, so post_calmxm compares the XM date with the
      // date after itself.
      post_calmxm(conn, refconn, Lr_TXM, _xdate);

    }
    rs_txmd.close();
  }

  /**
   * This main program for calculate and Create Stock movement Counte
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param _pdate java SQL date date
   * @throws Exception
   */
  public void main_xmdate(Connection conn, Connection refconn, java.sql.Date _pdate) throws Exception {

    // work variable.
    TXMContent Lr_TXM = new TXMContent();
    Lr_TXM.init(getGlobal());

    java.sql.Date tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);

    dumpLog("Tomorrow Date [" + bformat.formatDate(tomorrowdate, "dd/MM/yyyy") + "]");

    String _sdcshare = null;

    // CASE 001 POSTING
    // Calculate and Create Stock Out/In Movement (MXM)
    ResultSet rs_txm = C_SelTXM1(conn, tomorrowdate);
    while (rs_txm.next()) {
      Lr_TXM.fetchResult(rs_txm);

      // The share's SDC flag decides the customer or company side in new records.
      share = slib.getSharecodeInfo(conn, Lr_TXM.getSharecode());
      _sdcshare = share.getSdcflag();

      G_msg = "Share [" + Lr_TXM.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXM.getXdate(), "dd/MM/yyyy") + "]";
      dumpLog(G_msg);

      // Find Default Exchange Tool
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate(), "XM", _pdate);

      // CASE 001.01
      // Cust MXM - Create Customer Movement - Xdate=Tomorrow
      post_custmxm(conn, refconn, Lr_TXM, _sdcshare, _pdate, "0");

      // CASE 001.02
      // Post calm xm - calculate movement file
      post_calmxm(conn, refconn, Lr_TXM, _pdate);
    }
    rs_txm.close();

  }

  /**
   * Post calm xm( calculate movement file ).
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param Lr_TXM TXMContent.getContent() object
   * @param _pdate java SQL date Calculate Xdate
   * @throws Exception
   */
  public void post_calmxm(Connection conn, Connection refconn, TXMContent Lr_TXM, java.sql.Date _pdate) throws Exception {

    // work variable.
    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());

    ResultSet rs_mxm = C_SelMXM2(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate());
    while (rs_mxm.next()) {
      Lr_MXM.fetchResult(rs_mxm);
      // Confirmed units are recomputed from scratch for every record of the share and date, on
      // both the customer and the company side. For example, brought-forward 1000 plus deposits
      // 200 minus withdrawals 300 gives 900.
      Lr_MXM.setCustunitconfirm((Lr_MXM.getCustunitbfxm()
          .add(Lr_MXM.getCustunitdep()))
          .subtract(Lr_MXM.getCustunitwd()));
      Lr_MXM.setCompunitconfirm((Lr_MXM.getCompunitbfxm()
          .add(Lr_MXM.getCompunitdep()))
          .subtract(Lr_MXM.getCompunitwd()));
      Ex_UpdMXM1(conn, Lr_MXM);
    }
    rs_mxm.close();

    // When the XM date equals the date after the posting date, the '00' records are deleted by
    // share and date. Otherwise they are deleted account by account.
    java.sql.Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);

    // Post Create MXM00 [ Total summation ]
    // ........ if the XM date is tomorrow, the '00' records are rebuilt by share and date
    if (fsutil.eq(Lr_TXM.getXdate(), _tomorrowdate))
      sbxp310_post_createmxm00(conn, Lr_TXM, "0");
    else
      sbxp310_post_createmxm00(conn, Lr_TXM, "1");
  }

  /**
   * Cust MXM ( Create Customer Movement ).
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param Lr_TXM TXMContent.getContent() object
   * @param _sdcshare String
   * @param _pdate java SQL date Marketing date
   * @param fn_flag String
   * @throws Exception
   */
  public void post_custmxm(Connection conn, Connection refconn, TXMContent Lr_TXM, String _sdcshare, java.sql.Date _pdate, String fn_flag)
      throws Exception {
    dumpLog("Begin Create Cust MXM");

    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());
    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());
    MXMContent Lr_MXM0 = new MXMContent();
    Lr_MXM0.init(getGlobal());

    // Variables
    BigDecimal _tempunit1 = null;
    BigDecimal _tempunit2 = null;
    String _xchgmkt = null; // Exchange Market
    String _board = null; // Stock Board

    String tmp_custacct = null; // Temporary Customer Account
    String tmp_purpose = null; // Temporary Purpose
    String _xmname = null; // XM name flag

    G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate(), "XM", _pdate);

    share = slib.getSharecodeInfo(conn, Lr_TXM.getSharecode());
    _xchgmkt = share.getXchgmkt();
    _board = share.getBoard();

    //......... Result Set Object
    ResultSet rs_mxm = null; // General Purpose Result Set Object
    ResultSet rs_mcsm = null; // MCSM ResultSet -> LOOP to OWN Processing

    // Create Temporary file
    xlib.create_TempMCSM(conn, Lr_TXM.getSharecode(), _pdate, "XM", fn_flag, Lr_TXM.getXmonxr());
    String custodiantab3 = getTableName(conn, "custodiantab3");
    String tempmcsm = getTableName(conn, "tempmcsm");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from " + tempmcsm + " ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    // Only holdings with a non-zero net (positive minus negative) are read, and custodian
    // customers are excluded.
    knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab3 + ") ");
    knsql.append(" order by s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", Lr_TXM.getSharecode());
    rs_mcsm = knsql.executeQuery(conn);

    while (rs_mcsm.next()) {
      Lr_MCSM.fetchResult(rs_mcsm);

      G_msg = "Create MXM of customer code [" + Lr_MCSM.getCustcode() + "]";
      dumpLog(G_msg);
      Lr_MXM = new MXMContent();
      Lr_MXM.init(getGlobal());

      // Accounts whose type is in PS.CASH_ACCTYPE skip the changed-account mapping and always get
      // a new record.
      if (!butil.isInset(Lr_MCSM.getCustacct(), PS.CASH_ACCTYPE)) {
        if (xlib.is_chgXacct(conn, G_Xtype, Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose())) {
          TXX2Content txx = xlib.get_Sonpurpose(conn, G_Xtype, Lr_MCSM.getCustacct(), Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose());
          tmp_custacct = txx.getSoncustacct();
          tmp_purpose = txx.getSonpurpose();
          // The first character of the son purpose is replaced by "0", so "15" becomes "05". The
          // son purpose must be at least one character long.
          tmp_purpose = "0" + tmp_purpose.substring(1, tmp_purpose.length());

          _xmname = xlib.find_Xname(conn, refconn, tmp_custacct, Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype, tmp_purpose, _pdate);

          //............Search and select data files
          rs_mxm = C_SelMXM3(conn, Lr_MCSM.getSharecode(), Lr_TXM.getXdate(), tmp_custacct, Lr_MCSM.getCustcode(), tmp_purpose);

          if (rs_mxm != null && rs_mxm.next()) {

            Lr_MXM.fetchResult(rs_mxm);

            // Add the holding units to the existing record
            _tempunit1 = (Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
            _tempunit2 = G_zero;

            // XM name flag '0' books the units to the company side
            if (fsutil.eq(_xmname, "0")) {
              Lr_MXM.setCompunitbfxm(Lr_MXM.getCompunitbfxm().add(_tempunit1));
              _tempunit2 = _tempunit1;
              _tempunit1 = G_zero;
            } else
              Lr_MXM.setCustunitbfxm(Lr_MXM.getCustunitbfxm().add(_tempunit1));

            // Ex_UpdMXM2 writes absolute values, so Lr_MXM must already hold the fetched figures
            // plus the addition.
            Ex_UpdMXM2(conn, Lr_MXM);
          } else {
            Lr_MXM = sbxp310_create_mxmrecord(conn, Lr_MCSM, Lr_TXM, _sdcshare, _pdate, "1", tmp_custacct, tmp_purpose, _xmname);
            _tempunit1 = Lr_MXM.getCustunitbfxm();
            _tempunit2 = Lr_MXM.getCompunitbfxm();

            Lr_MXM.insert(conn);
          }
          rs_mxm.close();
        } else {
          _xmname = xlib.find_Xname(conn, refconn, Lr_MCSM.getCustacct(),
              Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype, Lr_MCSM.getPurpose(), _pdate);

          Lr_MXM = sbxp310_create_mxmrecord(
              conn, Lr_MCSM, Lr_TXM, _sdcshare, _pdate, "0",
              Lr_MCSM.getCustacct(), Lr_MCSM.getPurpose(), _xmname);
          _tempunit1 = Lr_MXM.getCustunitbfxm();
          _tempunit2 = Lr_MXM.getCompunitbfxm();

          Lr_MXM.insert(conn);
        }
        // Add the units to the '00' total record of the account
        rs_mxm = C_SelMXM1(conn, Lr_MXM.getSharecode(), Lr_MXM.getXdate(), Lr_MXM.getAccount());
        if (rs_mxm != null && rs_mxm.next()) {
          Lr_MXM0.fetchResult(rs_mxm);
          Lr_MXM0.setCustunitbfxm(Lr_MXM0.getCustunitbfxm().add(_tempunit1));
          Lr_MXM0.setCompunitbfxm(Lr_MXM0.getCompunitbfxm().add(_tempunit2));
          Lr_MXM0.update(conn);
        } else {
          // Lr_MXM has already been stored under its own purpose above, so changing the purpose
          // here does not alter that stored row.
          Lr_MXM.setPurpose("00");
          Lr_MXM.insert(conn);
        }
        rs_mxm.close();

      } else {
        // Create MXM for cash account
        _xmname = xlib.find_Xname(conn, refconn, Lr_MCSM.getCustacct(),
            Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype, Lr_MCSM.getPurpose(), _pdate);

        Lr_MXM = sbxp310_create_mxmrecord(
            conn, Lr_MCSM, Lr_TXM, _sdcshare, _pdate, "0",
            Lr_MCSM.getCustacct(), Lr_MCSM.getPurpose(), _xmname);
        _tempunit1 = Lr_MXM.getCustunitbfxm();
        _tempunit2 = Lr_MXM.getCompunitbfxm();

        Lr_MXM.insert(conn);

        // Add the units to the '00' total record of the account
        rs_mxm = C_SelMXM1(conn, Lr_MXM.getSharecode(), Lr_MXM.getXdate(), Lr_MXM.getAccount());
        if (rs_mxm != null && rs_mxm.next()) {
          Lr_MXM0.fetchResult(rs_mxm);
          Lr_MXM0.setCustunitbfxm(Lr_MXM0.getCustunitbfxm().add(_tempunit1));
          Lr_MXM0.setCompunitbfxm(Lr_MXM0.getCompunitbfxm().add(_tempunit2));
          Lr_MXM0.update(conn);
        } else {
          Lr_MXM.setPurpose("00");
          Lr_MXM.insert(conn);
        }
        rs_mxm.close();
      }
    }
    rs_mcsm.close();

    TemporaryTable t = createTemporaryTable("tempmcsm");
    t.drop(conn);

    dumpLog("End Create Cust MXM");
  }

  /**
   * update xm with movment
   * @param conn used for SQL
   * @param refconn used for SQL Reference data
   * @param Lr_TXM TXMContent.getContent() object
   * @throws Exception
   */
  public void updatexmwith_movment(Connection conn, Connection refconn, TXMContent Lr_TXM) throws Exception {
    // work variable.
    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());

    HTUContent Lr_HTU = new HTUContent();
    Lr_HTU.init(getGlobal());

    //......... variables ( analyze field )
    String _xcloseflag = null; // Closing Flag

    //......... variables ( for calculate )
    BigDecimal _tempunit1 = null; // Temporary Unit 1
    BigDecimal _tempunit2 = null; // Temporary Unit 2

    String _temppurpose = "00";
    boolean _foundflag = false;

    String _board = null; // Stock Board
    String _xchgmkt = null; // Exchange Market

    //......... Temporary Date
    java.sql.Date _tempdate = null;

    TRXContent trx = null; // getTrxInfo

    share = slib.getSharecodeInfo(conn, Lr_TXM.getSharecode());
    _board = share.getBoard();
    _xchgmkt = share.getXchgmkt();

    // These are HTU rows of this share with reference date from the XM date to the close date
    // inclusive, excluding custodian customers.
    ResultSet rs_htu = C_SelHTU1(conn, Lr_TXM.getSharecode(), Lr_TXM.getXdate(), Lr_TXM.getClosedate());
    while (rs_htu.next()) {
      Lr_HTU.fetchResult(rs_htu);

      // Purposes that is_Okpurpose rejects for XM under the TXM Xmonxr value are skipped.
      if (xlib.is_Okpurpose(conn, "XM", Lr_HTU.getPurpose(), Lr_TXM.getXmonxr())) {
        _xcloseflag = sbxp110.get_flagfromjsh(conn, refconn, Lr_HTU.getReftype(), Lr_HTU.getRefdate(),
            Lr_HTU.getRefno(), Lr_HTU.getAccount(), _board, _xchgmkt, G_Xtype, Lr_HTU.getPurpose());
        // A close flag of "0" ignores the HTU row. For an existing record, "1" posts to the
        // customer side and any other value posts to the company side.
        if (!fsutil.eq(_xcloseflag, "0")) {
          _foundflag = C_ReSelMXM1(conn, Lr_HTU.getSharecode(), Lr_TXM.getXdate(), Lr_HTU.getAccount(), Lr_HTU.getPurpose());
          if (_foundflag == true) {
            if (fsutil.eq(_xcloseflag, "1")) {
              // An inflag of "1" counts as a deposit; any other value counts as a withdrawal.
              if (fsutil.eq(Lr_HTU.getInflag(), "1")) {
                _tempunit1 = Lr_HTU.getUnit();
                _tempunit2 = G_zero;
              } else {
                _tempunit1 = G_zero;
                _tempunit2 = Lr_HTU.getUnit();
              }
              // The same increments go to the purpose record and to the account's '00' record. If
              // no '00' record exists, the second update changes no rows.
              Ex_ReUpdMXM1(conn, _tempunit1, _tempunit2, Lr_HTU.getSharecode(), Lr_TXM.getXdate(), Lr_HTU.getAccount(), Lr_HTU.getPurpose());
              Ex_ReUpdMXM1(conn, _tempunit1, _tempunit2, Lr_HTU.getSharecode(), Lr_TXM.getXdate(), Lr_HTU.getAccount(), _temppurpose);
            } else {
              if (fsutil.eq(Lr_HTU.getInflag(), "1")) {
                _tempunit1 = Lr_HTU.getUnit();
                _tempunit2 = G_zero;
              } else {
                _tempunit1 = G_zero;
                _tempunit2 = Lr_HTU.getUnit();
              }
              Ex_ReUpdMXM2(conn, _tempunit1, _tempunit2, Lr_HTU.getSharecode(), Lr_TXM.getXdate(), Lr_HTU.getAccount(), Lr_HTU.getPurpose());
              Ex_ReUpdMXM2(conn, _tempunit1, _tempunit2, Lr_HTU.getSharecode(), Lr_TXM.getXdate(), Lr_HTU.getAccount(), _temppurpose);
            }
          } else {
            // Only the purpose record is inserted here. In a new record only flag "1" fills the
            // customer side and only flag "2" fills the company side; other values leave deposits
            // and withdrawals at zero.
            Lr_MXM = new MXMContent();
            Lr_MXM.init(getGlobal());

            Lr_MXM.setSharecode(Lr_TXM.getSharecode());
            Lr_MXM.setXdate(Lr_TXM.getXdate());
            Lr_MXM.setClosedate(Lr_TXM.getClosedate());
            Lr_MXM.setCusttype(Lr_HTU.getCusttype());
            Lr_MXM.setCustacct(Lr_HTU.getCustacct());
            Lr_MXM.setCustcode(Lr_HTU.getCustcode());
            Lr_MXM.setAccount(Lr_HTU.getAccount());
            Lr_MXM.setPurpose(Lr_HTU.getPurpose());
            Lr_MXM.setCustunitbfxm(G_zero);
            if (fsutil.eq(_xcloseflag, "1")) {
              if (fsutil.eq(Lr_HTU.getInflag(), "1")) {
                Lr_MXM.setCustunitdep(Lr_HTU.getUnit());
                Lr_MXM.setCustunitwd(G_zero);
              } else {
                Lr_MXM.setCustunitdep(G_zero);
                Lr_MXM.setCustunitwd(Lr_HTU.getUnit());
              }
            } else {
              Lr_MXM.setCustunitdep(G_zero);
              Lr_MXM.setCustunitwd(G_zero);
            }
            Lr_MXM.setCustunitconfirm(G_zero);
            Lr_MXM.setCompunitbfxm(G_zero);
            if (fsutil.eq(_xcloseflag, "2")) {
              if (fsutil.eq(Lr_HTU.getInflag(), "1")) {
                Lr_MXM.setCompunitdep(Lr_HTU.getUnit());
                Lr_MXM.setCompunitwd(G_zero);
              } else {
                Lr_MXM.setCompunitdep(G_zero);
                Lr_MXM.setCompunitwd(Lr_HTU.getUnit());
              }
            } else {
              Lr_MXM.setCompunitdep(G_zero);
              Lr_MXM.setCompunitwd(G_zero);
            }
            Lr_MXM.setCompunitconfirm(G_zero);
            Lr_MXM.setUserid("9999999999");
            Lr_MXM.setUserbranch("00");

            //......... Get trading information of the account
            _tempdate = dblib.getDimTime(refconn, Lr_TXM.getXdate(), -1);
            trx = alib.getTrxInfo(conn, Lr_MXM.getAccount(), _xchgmkt, _tempdate);
            Lr_MXM.setTrxbranch(trx.getTrxbranch());
            Lr_MXM.setTrxmktid(trx.getTrxmktid());
            Lr_MXM.setTrxsettleid(trx.getTrxsettleid());
            Lr_MXM.setTrxteamid(trx.getTrxteamid());

            Lr_MXM.insert(conn);
          }
        }
      }
    }
    rs_htu.close();
  }
}
