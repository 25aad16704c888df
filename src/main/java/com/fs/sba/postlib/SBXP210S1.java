package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP210S1 extends SBAPostUnit {

  // Data
  private AccountLibrary alib = new AccountLibrary();
  private StockLibrary slib = new StockLibrary();
  private CustomerLibrary custlib = new CustomerLibrary();
  private XLibrary xlib = new XLibrary();
  private SharecodeContent share = null;
  private GenerateRefer grefer = GenerateRefer.getInstance();
  private SBTP011S6 sbtp011_6 = null;
  private SBTP410S1 post_mcq = null;
  private SBXP110S1 sbxp110 = null;
  private HTULIB htulib = null;
  private CustomerNameContent cust = null;
  // Variable
  private BigDecimal G_zero = BigDecimal.ZERO;
  private BigDecimal G_HUNDRED= ONE_HUNDRED;
  private String G_msg = "";
  private String G_XT_reftype = "XI";
  private String G_XR_reftype = "XR";
  private String G_RX_reftype = "RX";
  private String G_XO_reftype = "XO";
  private String G_TAX_reftype = "TX";
  private boolean G_I_ERROR = true;
  private String G_ConfirmXR_Seq = "0242474945460421";
  private String G_Xtype = "XR";

  private String G_CBCompNameGen09 = "0";
  private String G_CBCustNameGen09 = "0";
  private String G_GenPP1X = "1";
  private String G_XRPP2IFIS = null;
  private String GenStock = "1";
  private String GenCN = "1";
  private String G_XI_SHARETYPE = null;
  private String G_OddTaxType = null;
  private String G_XRPortTaxExempt = "0";

  private String G_XRROUNDTAX = "2";

  /**
   * The no-argument form hands a null global bean to the other constructor.
   */
  public SBXP210S1() {
    this(null);
  }

  public SBXP210S1(GlobalBean global) {
    // The unit name given to the base class is the class name itself.
    super("SBXP210S1");
    setGlobalBean(global);
  }

  // 檢查 mxr 是否有該帳號與用途的資料
  private boolean C_ReSelMXR1(Connection conn, String s_sharecode, Date s_xdate, String _account,
          String _purpose) throws Exception {
    boolean flag = false;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(s_sharecode) s_count ");
    knsql.append("  from mxr ");
    knsql.append("where s_sharecode = ?s_sharecode ");
    knsql.append("  and s_xdate     = ?s_xdate ");
    knsql.append("  and s_account   = ?s_account ");
    knsql.append("  and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_sharecode", s_sharecode);
    knsql.setParameter("s_xdate", s_xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null) {
      if (rs.next())
        flag = true;
    }
    rs.close();
    return flag;
  }

  /**
   * Units are summed per account, purpose, reftype, dueday and group flag for one refdate and
   * share. The result set is returned open, so the caller must close it.
   */
  private ResultSet C_SelHTR1(Connection conn, String _sharecode, Date _pdate,
          Date _closedate) throws Exception {
    ResultSet rs = null;
    String custodiantab2 = getTableName(conn, "custodiantab2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("       s_reftype,s_dueday,s_refgrpflag,sum(s_unit) s_unit ");
    knsql.append("  from htr ");
    knsql.append(" where s_refdate   = ?s_refdate ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    // Only rows whose due date, turned into a bank date by the database function from refdate and
    // dueday, falls on or before closedate are summed. The function name carries this connection's
    // schema prefix.
    knsql.append("   and " + getDBPrefix() + "fn_kd_bankdate(s_refdate, s_dueday) <= ?closedate ");
    // Customers listed in the custodian table are left out. Its name is looked up for this
    // connection and spliced into the text, since a table name cannot be a bound parameter.
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab2 + ") ");
    knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("          s_reftype,s_dueday,s_refgrpflag ");
    knsql.append(" order by s_xchgmkt,s_account,s_sharecode,s_purpose, ");
    knsql.append("          s_reftype,s_dueday,s_refgrpflag ");
    knsql.setParameter("s_refdate", _pdate);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("closedate", _closedate);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  private ResultSet C_SelHTU1(Connection conn, String _sharecode, Date _xdate,
          Date _closedate) throws Exception {
    ResultSet rs = null;
    String custodiantab2 = getTableName(conn, "custodiantab2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from htu ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    // Both ends of the refdate range are inclusive, so rows dated on xdate and on closedate are
    // both read.
    knsql.append("   and s_refdate  >= ?xdate ");
    knsql.append("   and s_refdate  <= ?closedate ");
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab2 + ") ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("xdate", _xdate);
    knsql.setParameter("closedate", _closedate);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 取投資人權利申請
  private ResultSet C_SelMCSD1(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, int _intday)
          throws Exception {
    // Only purpose '09' rows that have no maturity date yet are picked, and intday must match
    // exactly.
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_inpurpose = '09' ");
    knsql.append("   and s_matdate is null  ");
    knsql.append("   and s_intday    = ?s_intday ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_intday", _intday);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 依權利申請方式群組
  private ResultSet C_SelMCSD11(Connection conn, String _intype, Date _indate, String _inno,
          String _sharecode, int _seqno) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_sharecode,s_inpurpose, ");
    knsql.append("       sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = '09' ");
    knsql.append("   and s_matdate is null ");
    knsql.append("   and s_intday    = ?s_intday ");
    knsql.append(" group by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.append(" order by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_sharecode", _sharecode);
    // The seqno argument is what filters s_intday here.
    knsql.setParameter("s_intday", _seqno);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 依權利申請方式群組
  private ResultSet C_SelMCSD2(Connection conn, String _xtreftype, Date _xtrefdate,
          String _xtrefno) throws Exception {
    // Unlike C_SelMCSD11 there is no intday filter, so all intday values of the reference are
    // summed together.
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_sharecode,s_inpurpose, ");
    knsql.append("       sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_inpurpose = '09' ");
    knsql.append("   and s_matdate is null ");
    knsql.append(" group by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.append(" order by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.setParameter("s_intype", _xtreftype);
    knsql.setParameter("s_indate", _xtrefdate);
    knsql.setParameter("s_inno", _xtrefno);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 依權利申請方式明細
  private ResultSet C_SelMCSD3(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, String _inpurpose)
          throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_inpurpose", _inpurpose);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 取現在申請資料
  private ResultSet C_SelMCSD4(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, int _seqno) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    // With no group by this always yields one row. When nothing matches, the sums come back as SQL
    // nulls rather than zero.
    knsql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake,sum(s_incost) s_incost ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_xrdate    = ?s_xrdate ");
    knsql.append("   and s_outtype is null ");
    // Rows with intday 0 match every seqno, so they are added in on each call. C_SelMCSD6 below
    // takes only the exact intday.
    knsql.append("   and (s_intday = ?s_intday or s_intday = 0) ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("s_xrdate", _xdate);
    knsql.setParameter("s_intday", _seqno);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 取以前申請資料
  private ResultSet C_SelMCSD5(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, Date _closedate) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    // This always yields one row, holding nulls when no application matches.
    knsql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_outtype is null ");
    // Rows of the first listed in-types count only when entered strictly before xdate. Rows whose
    // in-type is outside the second list count up to and including closedate. Rows with an out
    // type are skipped.
    knsql.append("   and ((s_intype in ('BU','RX','XO','EX','EW','ZX') ");
    knsql.append("   and s_indate < ?xdate) ");
    knsql.append("    or (s_intype not in ('BU','RX','XO','EX','EW','XZ') ");
    knsql.append("   and s_indate <= ?closedate)) ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("xdate", (_xdate));
    knsql.setParameter("closedate", (_closedate));
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 取現在申請資料
  private ResultSet C_SelMCSD6(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, int _seqno) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_xrdate    = ?s_xrdate ");
    knsql.append("   and s_outtype is null ");
    // Only the exact intday is taken, so rows with intday 0 are not picked here, unlike
    // C_SelMCSD4.
    knsql.append("   and s_intday    = ?s_intday ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("s_xrdate", _xdate);
    knsql.setParameter("s_intday", _seqno);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 檢查申請是否存在
  private boolean C_SelMCSD7(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, String _inpurpose)
          throws Exception {
    boolean flag = false;
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) s_count ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    // Unlike C_SelMCSD3, rows that already have an out date are ignored here.
    knsql.append("   and s_outdate is null ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_inpurpose", _inpurpose);
    rs = knsql.executeQuery(conn);
    if (rs != null) {
      if (rs.next())
        flag = true;
    }
    rs.close();
    return flag;
  }

  // 以前各項申請資料
  private ResultSet C_SelMCSD8(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, Date _closedate) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_outtype is null ");
    // These are the same date rules as C_SelMCSD5, returned row by row in in-type, date and number
    // order.
    knsql.append("   and ((s_intype in ('BU','RX','XO','EX','EW','ZX') ");
    knsql.append("   and s_indate < ?xdate) ");
    knsql.append("    or (s_intype not in ('BU','RX','XO','EX','EW','XZ') ");
    knsql.append("   and s_indate <= ?closedate)) ");
    knsql.append(" order by s_intype,s_indate,s_inno ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("xdate", _xdate);
    knsql.setParameter("closedate", (_closedate));
    rs = knsql.executeQuery(conn);
    return rs;
  }


  /**
   * All mcsm rows of one account, customer, share and purpose are returned. The caller closes the
   * result set.
   */
  private ResultSet C_SelMCSM2(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsm ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // purposes starting with '1' that still hold positive units
  private ResultSet C_SelMCSM4(Connection conn, String _sharecode) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsm ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    // SUBSTRING counts from 1, so this tests the first character of the purpose.
    knsql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
    knsql.append("   and s_positiveunit > 0 ");
    knsql.append(" order by s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    rs = knsql.executeQuery(conn);
    return rs;
  }


  // minimum branch / market / settle / team ids of the account
  private ResultSet C_SelMinMXR(Connection conn, String _sharecode, Date _xdate, String _account)
          throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    // Each minimum is taken on its own column, so the four ids may come from different mxr rows of
    // the account. With no match, the single row holds nulls.
    knsql.append("select min(s_trxbranch) s_trxbranch,min(s_trxmktid) s_trxmktid, ");
    knsql.append("       min(s_trxsettleid) s_trxsettleid,min(s_trxteamid) s_trxteamid ");
    knsql.append("  from mxr ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  // 依戶別群組
  private ResultSet C_SelMXR_C(Connection conn, String _sharecode, Date _xdate, String _purpose,
          int _seqno, String _account) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    // Holdings are units before the right plus deposits minus withdrawals, e.g. 1000 + 200 - 50 =
    // 1150. If any of the three is null, that row's term is null and sum skips it.
    knsql.append("select a.s_custcode, sum(a.s_custunitbfxr+a.s_custunitdep-a.s_custunitwd) s_ccusttot, ");
    knsql.append("       sum(a.s_compunitbfxr+a.s_compunitdep-a.s_compunitwd) s_ccomptot, ");
    knsql.append("       sum(b.s_custunitnew) s_ccustnew1,sum(b.s_compunitnew) s_ccompnew1, ");
    knsql.append("       sum(b.s_oddcustunitnew) s_coddcustnew1,sum(b.s_oddcompunitnew) s_coddcompnew1 ");
    knsql.append("  from mxr a, mxrd b ");
    knsql.append(" where a.s_sharecode = ?s_sharecode ");
    knsql.append("   and a.s_xdate     = ?s_xdate ");
    // account "x" means all accounts
    if(!fsutil.eq(_account, "x")){
      // The placeholder and its binding are added together, so nothing is left bound when the
      // account filter is dropped.
      knsql.append(" and a.s_account = ?s_account ");
      knsql.setParameter("s_account", _account);
    }
    knsql.append("   and a.s_purpose   = ?s_purpose ");
    // Only mxrd rows of this seqno are joined, matched on the four key columns below.
    knsql.append("   and b.s_seqno     = ?s_seqno ");
    knsql.append("   and a.s_sharecode = b.s_sharecode ");
    knsql.append("   and a.s_xdate     = b.s_xdate ");
    knsql.append("   and a.s_account   = b.s_account ");
    knsql.append("   and a.s_purpose   = b.s_purpose ");
    knsql.append(" group by a.s_custcode ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_seqno", _seqno);
    rs = knsql.executeQuery(conn);
    return rs;
  }

  private ResultSet C_SelMXR1(Connection conn, String _sharecode, Date sdate) throws Exception {
    ResultSet rs = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxr ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    // Purposes '00' and '99' are never returned. Customer type leads the ordering, so rows of one
    // type come together before account order applies.
    knsql.append("   and s_purpose     <> '00' ");
    knsql.append("   and s_purpose     <> '99' ");
    knsql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", sdate);
    rs = knsql.executeQuery(conn);
    return rs;
  }
}
