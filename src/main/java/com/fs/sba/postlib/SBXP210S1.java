/*
 * Posts a corporate action in which holders at a record date receive new units in a new-to-old
 * ratio, working stage by stage on one TXR event and its TXRD sequence rows. Holdings from MCSM,
 * HTR and HTU become per-account MXR rows, rolled up under purpose 00 or 99. These become MXRD
 * entitlement rows through sbxp210_check_roundup, with sbxp210_adjustnewunit reconciling
 * account-level and customer-level rounding. Confirmation posts entitlements into the MCSD lot,
 * MCSM summary and HTU ledgers; trade-date and odd-lot stages move 1X purposes to 0X and pay odd
 * lots through JCDD rows. initial must run first, because it binds the libraries, loads the G_
 * settings and creates the work tables that later queries name.
 */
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
import com.fs.bean.EntityData;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.PostSystemValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.util.HashMap;

/**
 * SBAPostUnit supplies the helpers used here without qualification (dblib, fsutil, butil, bformat,
 * dumpLog, getTableName, getPostdate, getProperty, abort and the ONE_HUNDRED and ONE_THOUSAND
 * constants). Every statement is built with KnSQL bound to this unit and runs on the connection
 * passed in. No method in this class commits, so all changes land in whatever transaction the
 * caller holds on that connection.
 */
public class SBXP210S1 extends SBAPostUnit {

  // Data
  private AccountLibrary alib = new AccountLibrary();
  private StockLibrary slib = new StockLibrary();
  private CustomerLibrary custlib = new CustomerLibrary();
  private XLibrary xlib = new XLibrary();
  /**
   * Scratch holder for the last getSharecodeInfo result. Each method refills it before reading,
   * and nested calls such as sbxp210_cal_xrduty overwrite it, so its fields must be read right
   * after the fetch that filled them.
   */
  private SharecodeContent share = null;
  /**
   * Shared generator of reference numbers; every XI, XR, RX, XO-linked and TX number here comes
   * from generateRefNo, given a mask, the reference type and the reference date as text.
   */
  private GenerateRefer grefer = GenerateRefer.getInstance();
  /**
   * Null until initial builds it. The odd-lot payment paths call maingencustcndn on it and copy
   * the returned JCDM reference back onto the MXRD row.
   */
  private SBTP011S6 sbtp011_6 = null;
  /**
   * Null until initial builds it. genarateMCQ is called with "1" after odd-lot payments and with
   * "2" at the end of confirmation when GenCN is "1".
   */
  private SBTP410S1 post_mcq = null;
  /**
   * Null until initial builds it. Only updatexrwith_movment uses it, through get_flagfromjsh, to
   * decide which side of an MXR row a custody movement belongs to.
   */
  private SBXP110S1 sbxp110 = null;
  /**
   * Null until initial builds it. Each change to MCSD and MCSM units is mirrored into HTU through
   * postscust_ht, with flag "1" for units coming in and "0" for units going out.
   */
  private HTULIB htulib = null;
  /**
   * Scratch holder for the customer-name row; filled by getCustomerNameInfo just before its
   * custtype is read.
   */
  private CustomerNameContent cust = null;
  // Variable
  private BigDecimal G_zero = BigDecimal.ZERO;
  /**
   * Divisor that turns the percentage returned by ex_SelTax1 into a fraction; a rate of 7 becomes
   * 0.07 before it multiplies the odd-lot amount.
   */
  private BigDecimal G_HUNDRED= ONE_HUNDRED;
  /**
   * Shared log buffer: each step writes its message here and passes it to dumpLog, so its content
   * only means something right after it is assigned.
   */
  private String G_msg = "";
  /**
   * Reference type written on TXR as the XT reference when the event has none; purpose-09 MCSD
   * rows are keyed by that reference.
   */
  private String G_XT_reftype = "XI";
  /**
   * Reference type for XR numbers generated on TXRD rows, on confirmed MXRD rows and on the 1X
   * lots that sbxp210_create_custXR writes.
   */
  private String G_XR_reftype = "XR";
  /**
   * Reference type of the lots created when units move out of 1X purposes at trade date, in
   * sbxp210_post_1Xto0X and sbxp210_post_avgcost_unit.
   */
  private String G_RX_reftype = "RX";
  /**
   * Out type that sbxp210_replace_avgvalues1 stamps on each lot it closes; the reopened lot takes
   * the same value as its in type.
   */
  private String G_XO_reftype = "XO";
  /**
   * Reference type of the tax reference stored on MXRD rows whose odd-lot tax is above zero.
   */
  private String G_TAX_reftype = "TX";
  /**
   * While true, a missing name flag in sbxp210_create_custmxrrecord is logged and treated as "1"
   * (units on the customer side); when false, the run calls abort.
   */
  private boolean G_I_ERROR = true;
  /**
   * Confirmation order, replaced from configuration key XRCNFSEQ when set.
   * sbxp210_auto_xrconfirm_cust reads it as consecutive two-character purposes; with an odd
   * length, the last character is never read.
   */
  private String G_ConfirmXR_Seq = "0242474945460421";
  /**
   * Passed to find_Xname and is_chgXacct; the main methods and post_custmxr overwrite it for each
   * TXR with xlib.findX_defaultxtype before it is used.
   */
  private String G_Xtype = "XR";

  /**
   * When this or G_CBCustNameGen09 is "1", sbxp210_delete_cscmpur09 reverses earlier purpose-09
   * postings. Each flag also lets sbxp210_post_updXT add its own side's new units to purpose 09.
   */
  private String G_CBCompNameGen09 = "0";
  private String G_CBCustNameGen09 = "0";
  /**
   * "1", the default, turns on the 1X postings made at confirmation and the 1X-to-0X move at trade
   * date; any other value skips both.
   */
  private String G_GenPP1X = "1";
  /**
   * Loaded only when the post flag is "5" and left null otherwise, which turns off the negative
   * table_dataUP rows in sbxp210_post_1Xto0X.
   */
  private String G_XRPP2IFIS = null;
  /**
   * Filled from the bfxdateflag property in prepareTCC2; "1" makes main_post_xrconfirm post
   * confirmed rows into the ledgers.
   */
  private String GenStock = "1";
  /**
   * Filled from the calxrflag property; "1" creates and fills table_seqno and triggers genarateMCQ
   * after confirmation.
   */
  private String GenCN = "1";
  /* share type process for corporate */
  private String G_XI_SHARETYPE = null;
  // Tax Type of Oddshare
  private String G_OddTaxType = null;
  /* 0=ForceCalOddlot, 1=NotForceCalOddlot */
  private String G_XRPortTaxExempt = "0";

  /**
   * Rounding mode that sbxp210_adjustnewunit passes to fsutil.roundDecimal for odd-lot tax;
   * replaced from XRROUNDTAX when that key is set.
   */
  private String G_XRROUNDTAX = "2";

  public SBXP210S1() {
    // Delegates with a null global bean. setGlobalBean can supply one later, but initial must
    // still run before any posting method.
    this(null);
  }

  public SBXP210S1(GlobalBean global) {
    // Passes the program name to the parent, then stores the bean that initial later uses to bind
    // every library.
    super("SBXP210S1");
    setGlobalBean(global);
  }

  // 檢查 mxr 是否有該帳號與用途的資料
  private boolean C_ReSelMXR1(Connection conn, String s_sharecode, Date s_xdate, String _account,
          String _purpose) throws Exception {
    // Counts MXR rows for the share, xdate, account and purpose key, and returns true when there
    // is at least one. calmxr_adjPT and updatexrwith_movment use the answer to choose between an
    // additive update and a fresh insert.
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
        flag = rs.getInt("s_count") > 0;
    }
    rs.close();
    return flag;
  }

  private ResultSet C_SelHTR1(Connection conn, String _sharecode, Date _pdate,
          Date _closedate) throws Exception {
    // Sums HTR units on one refdate per market, account, purpose, reftype, dueday and group flag.
    // Customers listed in custodiantab2 are dropped; prepareTCC2 creates that table, so initial
    // must already have run.
    String custodiantab2 = getTableName(conn, "custodiantab2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("       s_reftype,s_dueday,s_refgrpflag,sum(s_unit) s_unit ");
    knsql.append("  from htr ");
    knsql.append(" where s_refdate   = ?s_refdate ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    // getDBPrefix() qualifies the database function fn_kd_bankdate, which derives a date from
    // refdate and dueday; a group is kept only when that derived date is on or before the close
    // date.
    knsql.append("   and " + getDBPrefix() + "fn_kd_bankdate(s_refdate, s_dueday) <= ?closedate ");
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab2 + ") ");
    knsql.append(" group by s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("          s_reftype,s_dueday,s_refgrpflag ");
    // The ordering keeps the rows of one account together for calmxr_adjPT; the grouped sum is
    // what that method posts as one unit figure.
    knsql.append(" order by s_xchgmkt,s_account,s_sharecode,s_purpose, ");
    knsql.append("          s_reftype,s_dueday,s_refgrpflag ");
    knsql.setParameter("s_refdate", _pdate);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("closedate", _closedate);
    return knsql.executeQuery(conn);
  }

  private ResultSet C_SelHTU1(Connection conn, String _sharecode, Date _xdate,
          Date _closedate) throws Exception {
    // Returns HTU movements of the share with refdate from xdate to the close date inclusive,
    // skipping custodian customers; updatexrwith_movment applies each one to MXR.
    String custodiantab2 = getTableName(conn, "custodiantab2");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from htu ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_refdate  >= ?xdate ");
    knsql.append("   and s_refdate  <= ?closedate ");
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab2 + ") ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("xdate", _xdate);
    knsql.setParameter("closedate", _closedate);
    return knsql.executeQuery(conn);
  }

  // 取投資人權利申請
  private ResultSet C_SelMCSD1(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, int _intday)
          throws Exception {
    // Finds the open purpose-09 lot (no matdate) for one customer, share and XT reference.
    // s_intday carries the TXRD sequence number, the value sbxp210_create_newXT stores there.
    // sbxp210_post_updXT adds units to the first row returned.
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
    return knsql.executeQuery(conn);
  }

  // 依權利申請方式群組
  private ResultSet C_SelMCSD11(Connection conn, String _intype, Date _indate, String _inno,
          String _sharecode, int _seqno) throws Exception {
    // Returns per-customer sums of open purpose-09 units and amounts for one XT reference, share
    // and sequence. sbxp210_delete_cscmpur09 subtracts these sums from MCSM before Ex_DelMCSD2
    // removes the matching lots.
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
    knsql.setParameter("s_intday", _seqno);
    return knsql.executeQuery(conn);
  }

  // 依權利申請方式群組
  private ResultSet C_SelMCSD2(Connection conn, String _xtreftype, Date _xtrefdate,
          String _xtrefno) throws Exception {
    // Same per-customer sums as C_SelMCSD11 but over every share and sequence of the XT reference;
    // used when sbxp210_delete_cscmpur09 receives "*", before Ex_DelMCSD1 deletes the lots.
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
    return knsql.executeQuery(conn);
  }

  // 依權利申請方式明細
  private ResultSet C_SelMCSD3(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, String _inpurpose)
          throws Exception {
    // Returns every lot of the customer, share, reference and purpose regardless of matdate;
    // sbxp210_create_custXR adds to the first one when any exists and inserts otherwise.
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
    return knsql.executeQuery(conn);
  }

  // 取現在申請資料
  private ResultSet C_SelMCSD4(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, int _seqno) throws Exception {
    // Totals units, amounts and cost of lots still held (no outtype) for the xrdate. Lots of this
    // sequence count, and so do lots stored with sequence 0. The aggregate returns one row even
    // when nothing matches, with null sums, which is why callers replace nulls with zero.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake,sum(s_incost) s_incost ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_xrdate    = ?s_xrdate ");
    knsql.append("   and s_outtype is null ");
    knsql.append("   and (s_intday = ?s_intday or s_intday = 0) ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("s_xrdate", _xdate);
    knsql.setParameter("s_intday", _seqno);
    return knsql.executeQuery(conn);
  }

  // 取以前申請資料
  private ResultSet C_SelMCSD5(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, Date _closedate) throws Exception {
    // Totals units still held in a purpose under two date rules. Lots whose in type is in the
    // first list count only when dated before xdate. Lots whose in type is outside the second list
    // count when dated on or before the close date.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select sum(s_inunit) s_inunit,sum(s_inamtmake) s_inamtmake ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_outtype is null ");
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
    return knsql.executeQuery(conn);
  }

  // 取現在申請資料
  private ResultSet C_SelMCSD6(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, int _seqno) throws Exception {
    // Returns the held lots for the xrdate that carry exactly this sequence; unlike C_SelMCSD4 it
    // leaves out sequence 0. postmcsd_1Xto0X and sum_avgvalues1 walk these rows to post them out.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_xrdate    = ?s_xrdate ");
    knsql.append("   and s_outtype is null ");
    knsql.append("   and s_intday    = ?s_intday ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_inpurpose", _purpose);
    knsql.setParameter("s_xrdate", _xdate);
    knsql.setParameter("s_intday", _seqno);
    return knsql.executeQuery(conn);
  }

  // 檢查申請是否存在
  private boolean C_SelMCSD7(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _intype, Date _indate, String _inno, String _inpurpose)
          throws Exception {
    // Returns true when an unclosed lot (no outdate) exists with the full reference key and
    // purpose. Callers then rewrite it with Ex_UpdMCSD4 instead of inserting a second row with the
    // same key.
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
        flag = rs.getInt("s_count") > 0;
    }
    rs.close();
    return flag;
  }

  // 以前各項申請資料
  private ResultSet C_SelMCSD8(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose, Date _xdate, Date _closedate) throws Exception {
    // Returns the lots counted by C_SelMCSD5, one per row, ordered by in type, date and number.
    // sbxp210_replace_avgvalues1 spreads amounts over them in that order, and their units add up
    // to the C_SelMCSD5 total it divides by.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_inpurpose = ?s_inpurpose ");
    knsql.append("   and s_outtype is null ");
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
    return knsql.executeQuery(conn);
  }


  /**
   * Returns the MCSM summary of one customer, share and purpose; every caller reads only the first
   * row and treats an empty result as "create a new summary".
   */
  private ResultSet C_SelMCSM2(Connection conn, String _custacct, String _custcode,
          String _sharecode, String _purpose) throws Exception {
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
    return knsql.executeQuery(conn);
  }

  // purposes starting with '1' that still hold positive units
  private ResultSet C_SelMCSM4(Connection conn, String _sharecode) throws Exception {
    // Drives both sbxp210_post_1Xto0X and sbxp210_post_avgcost_unit over the new share code; the
    // ordering handles one customer's purposes together.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsm ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
    knsql.append("   and s_positiveunit > 0 ");
    knsql.append(" order by s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    return knsql.executeQuery(conn);
  }


  // minimum branch / market / settle / team ids of the account
  private ResultSet C_SelMinMXR(Connection conn, String _sharecode, Date _xdate, String _account)
          throws Exception {
    // Being an aggregate without grouping, it always yields one row, with nulls when the account
    // has no MXR rows. The odd-lot loops stamp these ids on every JCDD line of that account.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select min(s_trxbranch) s_trxbranch,min(s_trxmktid) s_trxmktid, ");
    knsql.append("       min(s_trxsettleid) s_trxsettleid,min(s_trxteamid) s_trxteamid ");
    knsql.append("  from mxr ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    return knsql.executeQuery(conn);
  }

  // 依戶別群組
  private ResultSet C_SelMXR_C(Connection conn, String _sharecode, Date _xdate, String _purpose,
          int _seqno, String _account) throws Exception {
    // For each custcode, totals units before the event plus deposits minus withdrawals on both
    // sides, and sums the new and odd units of the matching MXRD rows for one sequence. An MXR row
    // with no MXRD row for that sequence drops out of the join. sbxp210_adjustnewunit compares
    // these sums with a fresh rounding of the totals.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.s_custcode, sum(a.s_custunitbfxr+a.s_custunitdep-a.s_custunitwd) s_ccusttot, ");
    knsql.append("       sum(a.s_compunitbfxr+a.s_compunitdep-a.s_compunitwd) s_ccomptot, ");
    knsql.append("       sum(b.s_custunitnew) s_ccustnew1,sum(b.s_compunitnew) s_ccompnew1, ");
    knsql.append("       sum(b.s_oddcustunitnew) s_coddcustnew1,sum(b.s_oddcompunitnew) s_coddcompnew1 ");
    knsql.append("  from mxr a, mxrd b ");
    knsql.append(" where a.s_sharecode = ?s_sharecode ");
    knsql.append("   and a.s_xdate     = ?s_xdate ");
    // account "x" means all accounts
    if(!fsutil.eq(_account, "x")){
      knsql.append(" and a.s_account = ?s_account ");
      knsql.setParameter("s_account", _account);
    }
    knsql.append("   and a.s_purpose   = ?s_purpose ");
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
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the detail MXR rows of one share and xdate, leaving out the roll-up purposes 00 and
   * 99. The ordering by custtype, custacct and custcode keeps each customer's rows adjacent.
   */
  private ResultSet C_SelMXR1(Connection conn, String _sharecode, Date sdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxr ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_purpose     <> '00' ");
    knsql.append("   and s_purpose     <> '99' ");
    knsql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", sdate);
    return knsql.executeQuery(conn);
  }

 /**
  * Single-row lookup by full key; sbxp210_post_createmxr00 uses it to decide whether a roll-up row
  * must be inserted or added to.
  */
 private ResultSet C_SelMXR10(Connection cnn, 
                                     String sharecode,
                                     Date xdate,
                                     String account,
                                     String purpose
                                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_account   = ?s_account ");
  ps.append("   and s_purpose   = ?s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);

  return ps.executeQuery(cnn);
 } 

 /**
  * Looks up by custacct and custcode instead of account; post_custmxr uses it to find a row
  * already written under a remapped custacct and purpose.
  */
 private ResultSet C_SelMXR2(Connection cnn, 
                     String sharecode,
                     Date xdate,
                     String custacct,
                     String custcode,
                     String purpose
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
      
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_custacct     = ?s_custacct ");
  ps.append("   and s_custcode     = ?s_custcode ");
  ps.append("   and s_purpose      = ?s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_custacct",custacct);
  ps.setParameter("s_custcode",custcode);
  ps.setParameter("s_purpose",purpose);
  return ps.executeQuery(cnn);
 } 

 /**
  * Selects detail rows whose roll-up was deleted and logged in tchg_xr. Ordinary purposes match a
  * logged 00 entry for the account; purposes 49 and 19 match a logged 99 entry.
  * sbxp210_post_createmxr00 can then rebuild only those roll-ups.
  */
 private ResultSet C_SelMXR4(Connection cnn, 
                 String sharecode,
                 Date date
                 ) throws Exception {
  String tchg_xr = getTableName(cnn,"tchg_xr");
  KnSQL ps = new KnSQL(this);
  
  ps.append("select a.* ");
  ps.append(new StringBuilder("  from mxr a, ").append(tchg_xr).append(" b ").toString());
  ps.append(" where a.s_sharecode = ?s_sharecode ");
  ps.append("   and a.s_xdate     = ?s_xdate ");
  ps.append("   and ((a.s_purpose not in ('00','99','49','19') and b.s_purpose = '00') ");
  ps.append("    or (a.s_purpose in ('49','19') and b.s_purpose = '99')) ");
  ps.append("   and a.s_account = b.s_account ");
  ps.append(" order by a.s_custtype,a.s_custacct,a.s_custcode ");
  
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",date);
  
  return ps.executeQuery(cnn);
 }

 /**
  * Returns detail rows edited on pdate whose userid is not the literal that
  * sbxp210_create_custmxrrecord and updatexrwith_movment stamp. calmxr_adjPT stamps pdate and the
  * running user, so this picks up the rows it touched.
  */
 private ResultSet C_SelMXR5(Connection cnn,
                     String sharecode,
                     Date xdate,
                     Date pdate
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_editdate     = ?s_editdate ");
  ps.append("   and s_userid      <> '9999999999' ");
  ps.append("   and s_purpose     <> '00' ");
  ps.append("   and s_purpose     <> '99' ");
  ps.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_editdate",pdate);
  return ps.executeQuery(cnn);
 }

 /**
  * Applies the same edit-date and userid filter as C_SelMXR5 but to roll-up purposes only;
  * sbxp210_post_createmxr00 deletes these rows and logs them in tchg_xr.
  */
 private ResultSet C_SelMXR6(Connection cnn,
                     String sharecode,
                     Date xdate,
                     Date pdate
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxr ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_editdate     = ?s_editdate ");
  ps.append("   and s_userid      <> '9999999999' ");
  ps.append("   and s_purpose in ('00', '99') ");
  ps.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_editdate",pdate);
  
  return ps.executeQuery(cnn);
 }

 /**
  * Returns one account's detail MXRD rows for a sequence, in purpose order;
  * sbxp210_adjust_detailpp pushes a leftover difference through them in that order.
  */
 private ResultSet C_SelMXRD_A(Connection cnn,
                            String sharecode,
                            Date xdate,
                            String account,
                            int seqno
                                 ) throws Exception {
  KnSQL ps = new KnSQL(this);
      
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_account   = ?s_account ");
  ps.append("   and s_purpose  <> '00' and s_purpose <> '99' ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append(" order by s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Returns the rows of one custcode in one purpose across all its accounts. sbxp210_adjustnewunit
  * uses it to spread a customer-level difference over that customer's roll-up rows.
  */
 private ResultSet C_SelMXRD_C(Connection cnn,
                            String sharecode,
                            Date xdate,
                            String purpose,
                            int seqno,
                            String custcode
                            ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_custcode  = ?s_custcode ");
  ps.append("   and s_purpose   = ?s_purpose ");
  ps.append("   and s_seqno     = ?s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_custcode",custcode);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 /**
  * Exact key lookup; create_mxrd and create_mxrd00XT use it to choose between Ex_UpdMXRD3 and
  * insert.
  */
 private ResultSet C_SelMXRD1(Connection cnn,
                       String sharecode,
                       Date xdate,
                       String account,
                       String purpose,
                       int seqno
                       ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_account      = ?s_account ");
  ps.append("   and s_purpose      = ?s_purpose ");
  ps.append("   and s_seqno        = ?s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);
    
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns confirmed (flag '1') but unposted roll-up rows of a sequence;
  * sbxp210_auto_xrconfirm_cust shares out each row's confirmed company units over detail purposes.
  */
 private ResultSet C_SelMXRD10(Connection cnn,
                               String sharecode,
                               Date xdate,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode       = ?s_sharecode ");
  ps.append("   and s_xdate           = ?s_xdate ");
  ps.append("   and s_seqno           = ?s_seqno ");
  ps.append("   and s_custconfirmflag = '1' ");
  ps.append("   and s_postdate is null ");
  ps.append("   and s_purpose in ('00', '99') ");
  ps.append(" order by s_custacct,s_custcode,s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns the unposted detail row for an account, purpose and sequence; an already posted row is
  * never confirmed again.
  */
 private ResultSet C_SelMXRD11(Connection cnn,
                               String sharecode,
                               Date xdate,
                               String account,
                               String purpose,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode    = ?s_sharecode ");
  ps.append("   and s_xdate        = ?s_xdate ");
  ps.append("   and s_account      = ?s_account ");
  ps.append("   and s_purpose      = ?s_purpose ");
  ps.append("   and s_seqno        = ?s_seqno ");
  ps.append("   and s_postdate is null ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_account",account);
  ps.setParameter("s_purpose",purpose);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Returns detail rows of a sequence for one account, or for every account when the account is
  * "x". create_mxrd00XT needs the rows of one customer to be adjacent, and the custtype, custcode,
  * custacct order gives that.
  */
 private ResultSet C_SelMXRD2(Connection cnn,
                     String sharecode,
                     Date xdate,
                     int seqno,
                     String account
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_purpose  <> '00' ");
  ps.append("   and s_purpose  <> '99' ");
  // an account of "x" means all accounts
  if (!fsutil.eq(account,"x")) {
   ps.append(" and s_account = ?s_account ");
   ps.setParameter("s_account",account);
  }
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append(" order by s_custtype,s_custcode,s_custacct,s_purpose desc ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Returns confirmed, unposted rows with positive confirmed company units; sbxp210_post_xrconfirm
  * posts each one, so its unit division never meets zero.
  */
 private ResultSet C_SelMXRD5(Connection cnn,
                              String sharecode,
                              Date xdate,
                              int seqno
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode       = ?s_sharecode ");
  ps.append("   and s_xdate           = ?s_xdate ");
  ps.append("   and s_seqno           = ?s_seqno ");
  ps.append("   and s_custconfirmflag = '1' ");
  ps.append("   and s_postdate is null ");
  ps.append("   and s_compunitconfirm > 0 ");
  ps.append(" order by s_custcode,s_custacct,s_purpose ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);

  return ps.executeQuery(cnn);
 } 

 /**
  * Returns roll-up rows whose odd lot is not yet paid (no oddpostdate), ordered by custacct and
  * custcode. Callers refresh their cached trx ids whenever the account differs from the previous
  * row.
  */
 private ResultSet C_SelMXRDodd1(Connection cnn,
                                 String sharecode,
                                 Date xdate,
                                 int seqno
                                 ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from mxrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append("   and s_purpose in ('00','99') ");
  ps.append("   and s_oddpostdate is null ");
  ps.append(" order by s_custacct,s_custcode ");
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  
  return ps.executeQuery(cnn);
 } 

 /**
  * Counts TXD rows for the share and xdate; any count above zero makes sbxp210_is_xa_sharecode
  * return true.
  */
 private int C_SelTXD1(Connection cnn,
                    String sharecode,
                    Date date
                    ) throws Exception {
  int result = 0;
  KnSQL ps = new KnSQL(this);
  
  ps.append("select count(*) s_count ");
  ps.append("  from txd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",date);
  ResultSet rs = ps.executeQuery(cnn);
  if ((rs != null) && rs.next()) {
   result = rs.getInt("s_count");
  }
  rs.close();
  return result;
 }

 /**
  * Returns the events whose xdate equals the given date; main_post_xrdate passes tomorrow.
  */
 private ResultSet C_SelTXR1(Connection cnn,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txr ");
  ps.append(" where s_xdate = ?s_xdate ");
  ps.append(" order by s_sharecode ");
  
  ps.setParameter("s_xdate",xdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * SQL gives AND precedence over OR, so this returns events with xdate tomorrow plus events
  * already open on pdate (xdate on or before pdate and close date on or after it).
  */
 private ResultSet C_SelTXR2(Connection cnn,
                             Date tomorrow,
                             Date pdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txr ");
  ps.append(" where (s_xdate = ?tomorrow or s_xdate <= ?pdate and s_closedate >= ?pdate) ");
  ps.append(" order by s_sharecode ");
    
  ps.setParameter("tomorrow",tomorrow);
  ps.setParameter("pdate",pdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns the event's close date, or null when no TXR row matches.
  */
 private Date C_SelTXR3(Connection cnn,
                    String sharecode,
                    Date xdate
                    ) throws Exception {
  Date result = null;
  KnSQL ps = new KnSQL(this);
  
  ps.append("select s_closedate ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ResultSet rs = ps.executeQuery(cnn);
  if ((rs != null) && rs.next()) {
   result = rs.getDate("s_closedate");
  }
  rs.close();
  return result;
 }

 /**
  * Returns only the XT reference triple of the event; a null type means no XT reference has been
  * generated yet.
  */
 private ResultSet C_SelTXR4(Connection cnn,
                             String sharecode,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_xtreftype,s_xtrefdate,s_xtrefno ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
    
  return ps.executeQuery(cnn);
 } 

 /**
  * Full TXR row for one share and xdate; main_recalmxrd passes pdate as the xdate.
  */
 private ResultSet C_SelTXR5(Connection cnn,
                             String sharecode,
                             Date xdate
                             ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txr ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);

  return ps.executeQuery(cnn);
 } 

 /**
  * Returns every sequence row of an event, with no ordering.
  */
 private ResultSet C_SelTXRD1(Connection cnn,
                              String sharecode,
                              Date xdate
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns the sequences whose post-confirm date equals the confirm date given to
  * main_post_xrconfirm.
  */
 private ResultSet C_SelTXRD11(Connection cnn,
                        String sharecode,
                        Date xdate,
                        Date confdate
                        ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode   = ?s_sharecode ");
  ps.append("   and s_xdate       = ?s_xdate ");
  ps.append("   and s_postconfirmdate = ?s_postconfirmdate ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_postconfirmdate",confdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns sequences whose trade date or odd-lot pay date is tdate; main_post_xrtradedate then
  * checks which of the two dates matched.
  */
 private ResultSet C_SelTXRD2(Connection cnn,
                              Date tdate
                              ) throws Exception {
  KnSQL ps = new KnSQL(this);
    
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where (s_xtradedate = ?tdate or s_oddpaydate = ?tdate) ");
  ps.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    
  ps.setParameter("tdate",tdate);
  return ps.executeQuery(cnn);
 } 

 /**
  * Returns one sequence row; both by-screen methods use it to work on a single sequence.
  */
 private ResultSet C_SelTXRD21(Connection cnn,
                               String sharecode,
                               Date xdate,
                               int seqno
                               ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("select * ");
  ps.append("  from txrd ");
  ps.append(" where s_sharecode = ?s_sharecode ");
  ps.append("   and s_xdate     = ?s_xdate ");
  ps.append("   and s_seqno     = ?s_seqno ");
  ps.append(" order by s_sharecode,s_newsharecode,s_seqno ");
    
  ps.setParameter("s_sharecode",sharecode);
  ps.setParameter("s_xdate",xdate);
  ps.setParameter("s_seqno",seqno);
  return ps.executeQuery(cnn);
 } 

 // Informix puts "into temp ... with no log" after the query; other databases use "select ... into".
 private void createCustodianTab2(Connection cnn) throws Exception {
  // Collects customers flagged as custodians, or with custtype '3', into the work table and then
  // indexes s_custcode. The index serves the NOT IN subqueries in C_SelHTR1, C_SelHTU1 and
  // post_custmxr.
  boolean informix = KN0001.isINFORMIX(cnn);
  String custodiantab2 = this.getTableName(cnn,"custodiantab2");
  KnSQL ps = new KnSQL(this);
  
  ps.append("select a.v_custcode s_custcode ");
  if (!informix) ps.append(new StringBuilder("into ").append(custodiantab2).append(" ").toString());
  ps.append("  from vtcust a, vtcustinfo b ");
  ps.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
  ps.append("   and a.v_custcode = b.v_custcode ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(custodiantab2).append(" with no log").toString());
  ps.executeUpdate(cnn);
  // Clears the first statement so the same KnSQL object can build the index statement.
  ps.clear();
    
  ps.append(new StringBuilder("create index custidx12 on ").append(custodiantab2).append("(s_custcode) ").toString());
  ps.executeUpdate(cnn);
 }

 // "where 1=2" creates an empty work table with the selected columns.
 private void createTable_dataUP(Connection cnn) throws Exception {
  // The selected column order (account, share, purpose, unit, cost, RX type, date, number) must
  // match the value order in Ex_InsTempdataUP, which inserts by position.
  boolean informix = KN0001.isINFORMIX(cnn);
  String table_dataUP = this.getTableName(cnn,"table_dataUP");
  KnSQL ps = new KnSQL(this);
  
  ps.append("select a.s_account,a.s_sharecode,a.s_inpurpose s_purpose, ");
  ps.append("       a.s_inunit s_unit,a.s_incost s_cost, b.s_rxreftype, ");
  ps.append("       b.s_rxrefdate, b.s_rxrefno ");
  if (!informix) ps.append(new StringBuilder("into ").append(table_dataUP).append(" ").toString());
  ps.append("  from mcsd a, txrd b ");
  ps.append(" where 1=2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(table_dataUP).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Creates an empty work table with the TXRD key columns; main_post_xrconfirm clears it and
  * records each confirmed sequence in it.
  */
 private void createTableSeqno(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String table_seqno = getTableName(cnn,"table_seqno");
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_sharecode,s_xdate,s_seqno ");
  if (!informix) ps.append(new StringBuilder("into ").append(table_seqno).append(" ").toString());
  ps.append("  from txrd ");
  ps.append(" where 1 = 2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(table_seqno).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Creates an empty work table of account and purpose. sbxp210_post_createmxr00 logs deleted
  * roll-ups into it, and C_SelMXR4 joins it to find the detail rows to re-sum.
  */
 private void createtChg_XR(Connection cnn) throws Exception {
  boolean informix = KN0001.isINFORMIX(cnn);
  String tchg_xr = getTableName(cnn,"tchg_xr");
  KnSQL ps = new KnSQL(this);
    
  ps.append("select s_account,s_purpose ");
  if (!informix) ps.append(new StringBuilder("into ").append(tchg_xr).append(" ").toString());
  ps.append("  from mxr ");
  ps.append(" where 1 = 2 ");
  if (informix)
   ps.append(new StringBuilder(" into temp ").append(tchg_xr).append(" with no log").toString());
  ps.executeUpdate(cnn);
 }

 /**
  * Deletes every unmatured lot of the reference across all shares and sequences; this pairs with
  * C_SelMCSD2 in the "*" path of sbxp210_delete_cscmpur09.
  */
 private void Ex_DelMCSD1(Connection cnn,
                     String intype,
                     Date indate,
                     String inno
                     ) throws Exception {
  KnSQL ps = new KnSQL(this);
  
  ps.append("delete from mcsd ");
  ps.append(" where s_intype = ?s_intype ");
  ps.append("   and s_indate = ?s_indate ");
  ps.append("   and s_inno   = ?s_inno ");
  ps.append("   and s_matdate is null ");
    
  ps.setParameter("s_intype",intype);
  ps.setParameter("s_indate",indate);
  ps.setParameter("s_inno",inno);
    
  ps.executeUpdate(cnn);
 }
/**
 * Private helpers that run database statements (deletes, inserts, updates and one stored procedure call)
 * against the mcsd, mcsm, mxr and mxrd tables and temporary tables.
 */
   /**
    * 刪除Mcsd 單筆資料
    * 
    * @param conn ;
    * @param _intype String input;
    * @param _indate Date input;
    * @param _inno String input;
    * @param _sharecode String input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_DelMCSD2(Connection conn, String _intype, Date _indate, String _inno, String _sharecode, 
                            int _seqno) throws Exception
   {
      // Narrows the deletion to one share and sequence, matching the rows that C_SelMCSD11 summed
      // before the MCSM reversal.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mcsd ");
      
      knsql.append(" where s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_matdate is null ");            // 未買回之承銷股數
      knsql.append("   and s_intday    = ?s_intday ");
      
      knsql.setParameter("s_intype"   , _intype);
      knsql.setParameter("s_indate"   , _indate);
      knsql.setParameter("s_inno"     , _inno);
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_intday"   , _seqno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mcsm 單筆資料
    * 
    * @param conn ;
    * @param _custacct String input;
    * @param _custcode String input;
    * @param _sharecode String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_DelMCSM1(Connection conn, String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception
   {
      // Called when a reversal would use up all positive units, so the summary row is removed
      // instead of left at zero or below.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mcsm ");
      
      knsql.append(" where s_custacct     = ?s_custacct ");
      knsql.append("   and s_custcode     = ?s_custcode ");
      knsql.append("   and s_sharecode    = ?s_sharecode ");
      knsql.append("   and s_purpose      = ?s_purpose ");

      knsql.setParameter("s_custacct"      , _custacct);
      knsql.setParameter("s_custcode"      , _custcode);
      knsql.setParameter("s_sharecode"     , _sharecode);
      knsql.setParameter("s_purpose"       , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxr 資料(僅處理 purpose 00, 99)
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * 
    * @throws Exception
    */
   private void Ex_DelMXR1(Connection conn, String _sharecode, Date _xdate) throws Exception
   {
      // Removes roll-up rows before sbxp210_post_createmxr00 rebuilds them from detail rows; if
      // they stayed, the rebuild would add its sums on top of the old totals.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxr ");
      
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_purpose in ('00', '99') ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxr 單筆資料
    * 
    * @param conn ;
    * @param _sharecode ;
    * @param _xdate Date input;
    * @param _account ;
    * @param _purpose ;
    * 
    * @throws Exception
    */
   private void Ex_DelMXR2(Connection conn, String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      // Deletes one roll-up row whose key was just logged in tchg_xr, so C_SelMXR4 can rebuild it.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxr ");
      
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      knsql.setParameter("s_account"   , _account);
      knsql.setParameter("s_purpose"   , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除Mxrd 資料
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * 
    * @throws Exception
    */
   private void Ex_DelMXRD1(Connection conn, String _sharecode, Date _xdate) throws Exception
   {
      // Removes every MXRD row of the event, roll-ups and every sequence included, so create_mxrd
      // starts from nothing on the full rebuild paths.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("delete from mxrd ");
      
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");

      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 刪除暫存檔
    * 
    * @param conn ;
    * 
    * @throws Exception
    */
   private void Ex_DelTempSeqno(Connection conn) throws Exception
   {
      // Clears table_seqno from any earlier confirmation in the same session before this run
      // records its sequences.
      String table_seqno = getTableName(conn, "table_seqno");
      
      KnSQL knsql = new KnSQL(this);
      knsql.append("delete from " + table_seqno + " ");
      
      knsql.executeUpdate(conn);
   }
   /**
    * 異動交易檔
    * 
    * @param conn ;
    * @param String _account;
    * @param String _purpose;
    * 
    * @throws Exception
    */
   private void Ex_InsTCHG_XR(Connection conn, String _account, String _purpose) throws Exception
   {
      // Logs the account and purpose of a deleted roll-up; the row stays in the table and
      // C_SelMXR4 joins against it.
      String tchg_xr = getTableName(conn, "tchg_xr");
      
      KnSQL knsql = new KnSQL(this);
      knsql.append("insert into " + tchg_xr + " values(?s_account, ?s_purpose) ");
      knsql.setParameter("s_account", _account);
      knsql.setParameter("s_purpose", _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 異動暫存檔table_dataUP
    * 
    * @param conn ;
    * @param String _account;
    * @param String _sharecode;
    * @param String _purpose;
    * @param BigDecimal _unit;
    * @param BigDecimal _cost;
    * @param String _rxreftype;
    * @param Date _rxrefdate;
    * @param String _rxrefno;
    * 
    * @throws Exception
    */
   private void Ex_InsTempdataUP(Connection conn, String _account, String _sharecode, String _purpose,
	   					  		 BigDecimal _unit, BigDecimal _cost, String _rxreftype, 
	   					  		 Date _rxrefdate, String _rxrefno) throws Exception
   {
      // Inserts by position into the table built by createTable_dataUP, so the value list must
      // keep that column order.
      String table_dataUP = getTableName(conn, "table_dataUP");
      
      KnSQL knsql = new KnSQL(this);
      knsql.append("insert into " + table_dataUP + " ");
      knsql.append("values (?s_account,?s_sharecode,?s_purpose,?s_unit,?s_cost, ");
      knsql.append("        ?s_rxreftype,?s_rxrefdate,?s_rxrefno) ");
      
      knsql.setParameter("s_account"   , _account);
      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_purpose"   , _purpose);
      knsql.setParameter("s_unit"      , _unit);
      knsql.setParameter("s_cost"      , _cost);
      knsql.setParameter("s_rxreftype" , _rxreftype);
      knsql.setParameter("s_rxrefdate" , _rxrefdate);
      knsql.setParameter("s_rxrefno"   , _rxrefno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 新增暫存檔
    * 
    * @param conn ;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_InsTempSeqno(Connection conn, String _sharecode, Date _xdate, int _seqno) throws Exception
   {
      // Records one confirmed sequence; main_post_xrconfirm only calls it when GenCN is "1", the
      // same condition under which prepareTCC2 created the table.
      String table_seqno = getTableName(conn, "table_seqno");
      
      KnSQL knsql = new KnSQL(this);
      knsql.append("insert into " + table_seqno + " values(?s_sharecode,?s_xdate,?s_seqno) ");            
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_seqno"    , _seqno);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數買進/賣出
    * 
    * @param conn ;
    * @param _custunitdep BigDecimal input;
    * @param _custunitwd BigDecimal input;
    * @param _compunitdep BigDecimal input;
    * @param _compunitwd BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_ReUpdMXR1(Connection conn, BigDecimal _custunitdep, BigDecimal _custunitwd,
                             BigDecimal _compunitdep, BigDecimal _compunitwd,
                             String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      // Adds, rather than replaces, deposit and withdrawal amounts on both sides. Passing zeros
      // leaves a side unchanged: a customer-side deposit of 100 is sent as 100, 0, 0, 0.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr ");
      knsql.append("   set s_custunitdep = s_custunitdep + ?s_custunitdep, ");
      knsql.append("       s_custunitwd  = s_custunitwd + ?s_custunitwd, ");
      knsql.append("       s_compunitdep = s_compunitdep + ?s_compunitdep, ");
      knsql.append("       s_compunitwd  = s_compunitwd + ?s_compunitwd ");
      knsql.append("where s_sharecode = ?s_sharecode ");
      knsql.append("  and s_xdate     = ?s_xdate ");
      knsql.append("  and s_account   = ?s_account ");
      knsql.append("  and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custunitdep", _custunitdep);
      knsql.setParameter("s_custunitwd" , _custunitwd);
      knsql.setParameter("s_compunitdep", _compunitdep);
      knsql.setParameter("s_compunitwd" , _compunitwd);
      
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_account"  , _account);
      knsql.setParameter("s_purpose"  , _purpose);

      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期間變動
    * 
    * @param conn ;
    * @param _custunitbfxr BigDecimal input;
    * @param _compunitbfxr BigDecimal input;
    * @param _userid String input;
    * @param _editdate Date input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_ReUpdMXR11(Connection conn, BigDecimal _custunitbfxr, BigDecimal _compunitbfxr,
                              String _userid, Date _editdate,
                              String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      // Adds to both before-event totals and stamps user and edit date; the stamp is what makes
      // the row appear in C_SelMXR5 for that pdate.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr ");
      knsql.append("   set s_custunitbfxr = s_custunitbfxr + ?s_custunitbfxr, ");
      knsql.append("       s_compunitbfxr = s_compunitbfxr + ?s_compunitbfxr, ");

      knsql.append("       s_userid       = ?s_userid, ");
      knsql.append("       s_editdate     = ?s_editdate ");
      knsql.append("where s_sharecode = ?s_sharecode ");
      knsql.append("  and s_xdate     = ?s_xdate ");
      knsql.append("  and s_account   = ?s_account ");
      knsql.append("  and s_purpose   = ?s_purpose ");

      knsql.setParameter("s_custunitbfxr", _custunitbfxr);
      knsql.setParameter("s_compunitbfxr", _compunitbfxr);
      knsql.setParameter("s_userid", _userid);
      knsql.setParameter("s_editdate", _editdate);
      
      knsql.setParameter("s_sharecode", _sharecode);
      knsql.setParameter("s_xdate"    , _xdate);
      knsql.setParameter("s_account"  , _account);
      knsql.setParameter("s_purpose"  , _purpose);

      knsql.executeUpdate(conn);
   }
   /**
    * 查詢稅率檔 
    * 
    * @param conn ;
    * @param _taxtype String input;
    * @param _custcode String input;
    * @param _closedate Date input;
    * @param _sharecode String input;
    * 
    * @return     - CallableStatement
    * @throws Exception
    */
   private CallableStatement ex_SelTax1(Connection conn, String _taxtype, String _custcode, 
                                        Date _closedate, String _sharecode) throws Exception
   {
      // Calls the stored procedure with tax type, customer, close date and share. It registers
      // parameter 5 as DECIMAL (the rate callers read) and 6 as CHAR. Callers close the statement,
      // and treat a null rate as "no rate for this share".
      CallableStatement cstmt;
      cstmt = conn.prepareCall("{ call p_cust_taxrate(?,?,?,?,?,?) }");
      cstmt.setString(1, _taxtype);
      cstmt.setString(2, _custcode);
      cstmt.setDate(3, _closedate);
      cstmt.setString(4, _sharecode);
      cstmt.registerOutParameter(5,java.sql.Types.DECIMAL);
      cstmt.registerOutParameter(6,java.sql.Types.CHAR);
      
      cstmt.execute();
      
      return cstmt;
   }
   /**
    * 更新Mcsd(s_inunit, s_inamtmake, s_incost)
    * 
    * @param conn ;
    * @param Lr_MCSD MCSDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSD1(Connection conn, MCSDContent Lr_MCSD) throws Exception
   {
      // The key includes inseqno and inpurpose, so only the one lot fetched by the caller changes;
      // units, amount and cost are overwritten with the caller's new totals.
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsd ");
      knsql.append("   set s_inunit    = ?s_inunit, ");
      knsql.append("       s_inamtmake = ?s_inamtmake, ");
      knsql.append("       s_incost    = ?s_incost ");
      
      knsql.append(" where s_custacct  = ?s_custacct ");
      knsql.append("   and s_custcode  = ?s_custcode ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_inseqno   = ?s_inseqno ");
      knsql.append("   and s_inpurpose = ?s_inpurpose ");
      
      knsql.setParameter("s_inunit"    , Lr_MCSD.getInunit());
      knsql.setParameter("s_inamtmake" , Lr_MCSD.getInamtmake());
      knsql.setParameter("s_incost"    , Lr_MCSD.getIncost());
      
      knsql.setParameter("s_custacct"  , Lr_MCSD.getCustacct());
      knsql.setParameter("s_custcode"  , Lr_MCSD.getCustcode());
      knsql.setParameter("s_sharecode" , Lr_MCSD.getSharecode());
      knsql.setParameter("s_intype"    , Lr_MCSD.getIntype());
      knsql.setParameter("s_indate"    , Lr_MCSD.getIndate());
      knsql.setParameter("s_inno"      , Lr_MCSD.getInno());
      
      knsql.setParameter("s_inseqno"   , Lr_MCSD.getInseqno());
      knsql.setParameter("s_inpurpose" , Lr_MCSD.getInpurpose());
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsd(s_inunit, s_inamt, s_inamtmake)
    * 
    * @param conn ;
    * @param Lr_MCSD MCSDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSD4(Connection conn, MCSDContent Lr_MCSD) throws Exception
   {
      // Same key as Ex_UpdMCSD1, but writes inamt instead of incost; callers use it when an RX lot
      // with the same reference already exists.
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsd ");
      knsql.append("   set s_inunit    = ?s_inunit, ");
      knsql.append("       s_inamt     = ?s_inamt, ");
      knsql.append("       s_inamtmake = ?s_inamtmake ");
      
      knsql.append(" where s_custacct  = ?s_custacct ");
      knsql.append("   and s_custcode  = ?s_custcode ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_intype    = ?s_intype ");
      knsql.append("   and s_indate    = ?s_indate ");
      knsql.append("   and s_inno      = ?s_inno ");
      knsql.append("   and s_inseqno   = ?s_inseqno ");
      knsql.append("   and s_inpurpose = ?s_inpurpose ");

      knsql.setParameter("s_inunit"    , Lr_MCSD.getInunit());
      knsql.setParameter("s_inamt"     , Lr_MCSD.getInamt());
      knsql.setParameter("s_inamtmake" , Lr_MCSD.getInamtmake());
      
      knsql.setParameter("s_custacct"  , Lr_MCSD.getCustacct());
      knsql.setParameter("s_custcode"  , Lr_MCSD.getCustcode());
      knsql.setParameter("s_sharecode" , Lr_MCSD.getSharecode());
      knsql.setParameter("s_intype"    , Lr_MCSD.getIntype());
      knsql.setParameter("s_indate"    , Lr_MCSD.getIndate());
      knsql.setParameter("s_inno"      , Lr_MCSD.getInno());
      
      knsql.setParameter("s_inseqno"   , Lr_MCSD.getInseqno());
      knsql.setParameter("s_inpurpose" , Lr_MCSD.getInpurpose());
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsm(庫存股數, 均價成本, 先進先出成本)
    * 
    * @param conn ;
    * @param _positiveunit BigDecimal input;
    * @param _mavgamt BigDecimal input;
    * @param _fifoamt BigDecimal input;
    * @param _custacct String input;
    * @param _custcode String input;
    * @param _sharecode String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSM1(Connection conn, BigDecimal _positiveunit, BigDecimal _mavgamt, BigDecimal _fifoamt,
                            String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception
   {
      // Overwrites the three totals with absolute values, so callers fetch the row, compute the
      // new totals and pass them in.
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsm ");
      knsql.append("   set s_positiveunit = ?s_positiveunit, ");
      knsql.append("       s_mavgamt      = ?s_mavgamt, ");
      knsql.append("       s_fifoamt      = ?s_fifoamt ");
      
      knsql.append(" where s_custacct     = ?s_custacct ");
      knsql.append("   and s_custcode     = ?s_custcode ");
      knsql.append("   and s_sharecode    = ?s_sharecode ");
      knsql.append("   and s_purpose      = ?s_purpose ");

      knsql.setParameter("s_positiveunit", _positiveunit);
      knsql.setParameter("s_mavgamt"     , _mavgamt);
      knsql.setParameter("s_fifoamt"     , _fifoamt);
      
      knsql.setParameter("s_custacct"    , _custacct);
      knsql.setParameter("s_custcode"    , _custcode);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mcsm(清除 purpose 開頭為 1 且庫存股數小於等於零之成本)
    * 
    * @param conn ;
    * @param _sharecode String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMCSM2(Connection conn, String _sharecode) throws Exception
   {
      // After units move out of 1X purposes, clears average and FIFO cost on '1x' summaries left
      // with no positive units, so no cost stays behind without stock.
      KnSQL knsql = new KnSQL(this);
      
      knsql.append("update mcsm ");
      knsql.append("   set s_mavgamt       = 0, ");
      knsql.append("       s_fifoamt       = 0 ");
      
      knsql.append(" where s_sharecode     = ?s_sharecode ");
      knsql.append("   and SUBSTRING(s_purpose, 1, 1) = '1' ");
      knsql.append("   and s_positiveunit <= 0 ");
      
      knsql.setParameter("s_sharecode"      , _sharecode);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期初
    * 
    * @param conn ;
    * @param _custunitbfxr BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXR1(Connection conn, BigDecimal _custunitbfxr,
                           String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      // Sets the customer before-event total to an absolute value; post_custmxr passes the sum it
      // has already accumulated.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr set s_custunitbfxr = ?s_custunitbfxr ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      
      knsql.setParameter("s_custunitbfxr", _custunitbfxr);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_xdate"       , _xdate);
      knsql.setParameter("s_account"     , _account);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxr 庫存單位數期初
    * 
    * @param conn ;
    * @param _compunitbfxr BigDecimal input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _account String input;
    * @param _purpose String input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXR2(Connection conn, BigDecimal _compunitbfxr,
                           String _sharecode, Date _xdate, String _account, String _purpose) throws Exception
   {
      // Company-side counterpart of Ex_UpdMXR1, also taking the accumulated absolute value.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxr set s_compunitbfxr = ?s_compunitbfxr ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      
      knsql.setParameter("s_compunitbfxr", _compunitbfxr);
      knsql.setParameter("s_sharecode"   , _sharecode);
      knsql.setParameter("s_xdate"       , _xdate);
      knsql.setParameter("s_account"     , _account);
      knsql.setParameter("s_purpose"     , _purpose);
      
      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxrd 庫存異動處理日
    * 
    * @param conn ;
    * @param _pdate Date input;
    * @param _sharecode String input;
    * @param _xdate Date input;
    * @param _seqno int input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXRD10(Connection conn, Date _pdate, String _sharecode, Date _xdate, int _seqno) throws Exception
   {
      // After confirmation, stamps pdate on rows still unconfirmed (flag '0') and unposted, so
      // C_SelMXRD5 and C_SelMXRD11 never select them again.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxrd set s_postdate = ?s_postdate ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_seqno     = ?s_seqno ");
      knsql.append("   and s_postdate is null ");
      knsql.append("   and s_custconfirmflag = '0' ");
      
      knsql.setParameter("s_postdate"  , _pdate);
      knsql.setParameter("s_sharecode" , _sharecode);
      knsql.setParameter("s_xdate"     , _xdate);
      knsql.setParameter("s_seqno"     , _seqno);

      knsql.executeUpdate(conn);
   }
   /**
    * 更新Mxrd 庫存異動
    * 
    * @param conn ;
    * @param _pdate Date input;
    * @param Lr_MXRD MXRDContent input;
    * 
    * @throws Exception
    */
   private void Ex_UpdMXRD2(Connection conn, Date _pdate, MXRDContent Lr_MXRD) throws Exception
   {
      // Marks one row posted on pdate and stores the XR reference it carries, which is null when
      // 1X generation is off.
      KnSQL knsql = new KnSQL(this); 
      
      knsql.append("update mxrd ");
      knsql.append("   set s_postdate  = ?s_postdate, ");
      knsql.append("       s_xrreftype = ?s_xrreftype, ");
      knsql.append("       s_xrrefdate = ?s_xrrefdate, ");
      knsql.append("       s_xrrefno   = ?s_xrrefno ");
      
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_xdate     = ?s_xdate ");
      knsql.append("   and s_account   = ?s_account ");
      knsql.append("   and s_purpose   = ?s_purpose ");
      knsql.append("   and s_seqno     = ?s_seqno ");
      
      knsql.setParameter("s_postdate" , _pdate);
      
      knsql.setParameter("s_xrreftype", Lr_MXRD.getXrreftype());
      knsql.setParameter("s_xrrefdate", Lr_MXRD.getXrrefdate());
      knsql.setParameter("s_xrrefno"  , Lr_MXRD.getXrrefno());
      
      knsql.setParameter("s_sharecode", Lr_MXRD.getSharecode());
      knsql.setParameter("s_xdate"    , Lr_MXRD.getXdate());
      knsql.setParameter("s_account"  , Lr_MXRD.getAccount());
      knsql.setParameter("s_purpose"  , Lr_MXRD.getPurpose());
      knsql.setParameter("s_seqno"    , Lr_MXRD.getSeqno());
      
      knsql.executeUpdate(conn);
   }

  /**
   * Writes all four unit pairs and the four odd-lot amount and tax fields by full key;
   * create_mxrd, create_mxrd00XT and both rounding adjusters share it.
   */
  private void Ex_UpdMXRD3(Connection conn, MXRDContent Lr_MXRD) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxrd ");
    knsql.append("   set s_custunitconfirm    = ?s_custunitconfirm, ");
    knsql.append("       s_custunitnew        = ?s_custunitnew, ");
    knsql.append("       s_compunitconfirm    = ?s_compunitconfirm, ");
    knsql.append("       s_compunitnew        = ?s_compunitnew, ");
    knsql.append("       s_oddcustunitconfirm = ?s_oddcustunitconfirm, ");
    knsql.append("       s_oddcustunitnew     = ?s_oddcustunitnew, ");
    knsql.append("       s_oddcompunitconfirm = ?s_oddcompunitconfirm, ");
    knsql.append("       s_oddcompunitnew     = ?s_oddcompunitnew, ");
    knsql.append("       s_oddcustamt         = ?s_oddcustamt, ");
    knsql.append("       s_oddcompamt         = ?s_oddcompamt, ");
    knsql.append("       s_oddcusttax         = ?s_oddcusttax, ");
    knsql.append("       s_oddcomptax         = ?s_oddcomptax ");
    knsql.append(" where s_sharecode          = ?s_sharecode ");
    knsql.append("   and s_xdate              = ?s_xdate ");
    knsql.append("   and s_account            = ?s_account ");
    knsql.append("   and s_purpose            = ?s_purpose ");
    knsql.append("   and s_seqno              = ?s_seqno ");
    knsql.setParameter("s_custunitconfirm", Lr_MXRD.getCustunitconfirm());
    knsql.setParameter("s_custunitnew", Lr_MXRD.getCustunitnew());
    knsql.setParameter("s_compunitconfirm", Lr_MXRD.getCompunitconfirm());
    knsql.setParameter("s_compunitnew", Lr_MXRD.getCompunitnew());
    knsql.setParameter("s_oddcustunitconfirm", Lr_MXRD.getOddcustunitconfirm());
    knsql.setParameter("s_oddcustunitnew", Lr_MXRD.getOddcustunitnew());
    knsql.setParameter("s_oddcompunitconfirm", Lr_MXRD.getOddcompunitconfirm());
    knsql.setParameter("s_oddcompunitnew", Lr_MXRD.getOddcompunitnew());
    knsql.setParameter("s_oddcustamt", Lr_MXRD.getOddcustamt());
    knsql.setParameter("s_oddcompamt", Lr_MXRD.getOddcompamt());
    knsql.setParameter("s_oddcusttax", Lr_MXRD.getOddcusttax());
    knsql.setParameter("s_oddcomptax", Lr_MXRD.getOddcomptax());
    knsql.setParameter("s_sharecode", Lr_MXRD.getSharecode());
    knsql.setParameter("s_xdate", Lr_MXRD.getXdate());
    knsql.setParameter("s_account", Lr_MXRD.getAccount());
    knsql.setParameter("s_purpose", Lr_MXRD.getPurpose());
    knsql.setParameter("s_seqno", Lr_MXRD.getSeqno());
    knsql.executeUpdate(conn);
  }
  /**
   * Sets the confirmed company units and flags the row confirmed; rows that receive zero are still
   * flagged.
   */
  private void Ex_UpdMXRD4(Connection conn, BigDecimal _compunitconfirm, String _sharecode, Date _xdate, String _account, String _purpose, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxrd ");
    knsql.append("   set s_compunitconfirm = ?s_compunitconfirm, ");
    knsql.append("       s_custconfirmflag = '1' ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.setParameter("s_compunitconfirm", _compunitconfirm);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_seqno", _seqno);
    knsql.executeUpdate(conn);
  }
  /**
   * Stores the RX reference on the MXRD row of the target purpose, linking the event sequence to
   * the lot created at trade date.
   */
  private void Ex_UpdMXRD7(Connection conn, String _rxreftype, Date _rxrefdate, String _rxrefno, String _sharecode, Date _xdate, String _account, String _purpose, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxrd ");
    knsql.append("   set s_rxreftype = ?s_rxreftype, ");
    knsql.append("       s_rxrefdate = ?s_rxrefdate, ");
    knsql.append("       s_rxrefno   = ?s_rxrefno ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.setParameter("s_rxreftype", _rxreftype);
    knsql.setParameter("s_rxrefdate", _rxrefdate);
    knsql.setParameter("s_rxrefno", _rxrefno);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_seqno", _seqno);
    knsql.executeUpdate(conn);
  }
  /**
   * Stores the odd reference, tax reference and original account taken from Lr_MXRD, and the
   * post date as the odd post date.
   */
  private void Ex_UpdMXRD9(Connection conn, MXRDContent Lr_MXRD, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxrd ");
    knsql.append("   set s_oddcdreftype  = ?s_oddcdreftype, ");
    knsql.append("       s_oddcdrefdate  = ?s_oddcdrefdate, ");
    knsql.append("       s_oddcdrefno    = ?s_oddcdrefno, ");
    knsql.append("       s_orgaccount    = ?s_orgaccount, ");
    knsql.append("       s_oddtaxreftype = ?s_oddtaxreftype, ");
    knsql.append("       s_oddtaxrefdate = ?s_oddtaxrefdate, ");
    knsql.append("       s_oddtaxrefno   = ?s_oddtaxrefno, ");
    knsql.append("       s_oddpostdate   = ?s_oddpostdate ");
    knsql.append(" where s_sharecode     = ?s_sharecode ");
    knsql.append("   and s_xdate         = ?s_xdate ");
    knsql.append("   and s_account       = ?s_account ");
    knsql.append("   and s_purpose       = ?s_purpose ");
    knsql.append("   and s_seqno         = ?s_seqno ");
    knsql.setParameter("s_oddcdreftype", Lr_MXRD.getOddcdreftype());
    knsql.setParameter("s_oddcdrefdate", Lr_MXRD.getOddcdrefdate());
    knsql.setParameter("s_oddcdrefno", Lr_MXRD.getOddcdrefno());
    knsql.setParameter("s_orgaccount", Lr_MXRD.getOrgaccount());
    knsql.setParameter("s_oddtaxreftype", Lr_MXRD.getOddtaxreftype());
    knsql.setParameter("s_oddtaxrefdate", Lr_MXRD.getOddtaxrefdate());
    knsql.setParameter("s_oddtaxrefno", Lr_MXRD.getOddtaxrefno());
    knsql.setParameter("s_oddpostdate", _pdate);
    knsql.setParameter("s_sharecode", Lr_MXRD.getSharecode());
    knsql.setParameter("s_xdate", Lr_MXRD.getXdate());
    knsql.setParameter("s_account", Lr_MXRD.getAccount());
    knsql.setParameter("s_purpose", Lr_MXRD.getPurpose());
    knsql.setParameter("s_seqno", Lr_MXRD.getSeqno());
    knsql.executeUpdate(conn);
  }
  /**
   * Saves a newly generated XT reference on the event, so later runs take the reversal path
   * instead of generating another one.
   */
  private void Ex_UpdTXR1(Connection conn, String _xtreftype, Date _xtrefdate, String _xtrefno, String _sharecode, Date _xdate) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append("update txr ");
    knsql.append("   set s_xtreftype = ?s_xtreftype, ");
    knsql.append("       s_xtrefdate = ?s_xtrefdate, ");
    knsql.append("       s_xtrefno   = ?s_xtrefno ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_xtreftype", _xtreftype);
    knsql.setParameter("s_xtrefdate", _xtrefdate);
    knsql.setParameter("s_xtrefno", _xtrefno);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.executeUpdate(conn);
  }
  /**
   * Saves the XR reference generated at confirmation on the sequence row.
   */
  private void Ex_UpdTXRD1(Connection conn, String _reftype, Date _refdate, String _refno, String _sharecode, Date _xdate, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update txrd ");
    knsql.append("   set s_reftype   = ?s_reftype, ");
    knsql.append("       s_refdate   = ?s_refdate, ");
    knsql.append("       s_refno     = ?s_refno ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_seqno", _seqno);
    knsql.executeUpdate(conn);
  }
  /**
   * Saves the odd-lot reference; a non-null odd ref date on the TXRD row is what stops a second
   * odd-lot payment run.
   */
  private void Ex_UpdTXRD3(Connection conn, TXRDContent Lr_TXRD) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update txrd ");
    knsql.append("   set s_oddreftype = ?s_oddreftype, ");
    knsql.append("       s_oddrefdate = ?s_oddrefdate, ");
    knsql.append("       s_oddrefno   = ?s_oddrefno ");
    knsql.append(" where s_sharecode  = ?s_sharecode ");
    knsql.append("   and s_xdate      = ?s_xdate ");
    knsql.append("   and s_seqno      = ?s_seqno ");
    knsql.setParameter("s_oddreftype", Lr_TXRD.getOddreftype());
    knsql.setParameter("s_oddrefdate", Lr_TXRD.getOddrefdate());
    knsql.setParameter("s_oddrefno", Lr_TXRD.getOddrefno());
    knsql.setParameter("s_sharecode", Lr_TXRD.getSharecode());
    knsql.setParameter("s_xdate", Lr_TXRD.getXdate());
    knsql.setParameter("s_seqno", Lr_TXRD.getSeqno());
    knsql.executeUpdate(conn);
  }
  /**
   * Reads each setting with getTCC2String by key, group and post date, falling back to defaults
   * when a value is missing or blank, then creates the work tables. Every later query that names
   * custodiantab2 or tchg_xr needs this to have run.
   */
  private void prepareTCC2(Connection conn, Connection refconn) throws Exception {
    // No default here; a null set is handed as is to butil.isInset in the odd-lot paths.
    G_XI_SHARETYPE = dblib.getTCC2String(conn, "SHARETYPEBOND", "REFERENCE", getPostdate());

    G_GenPP1X = dblib.getTCC2String(conn, "GENPP1X", "XSYSTEM", getPostdate());
    if (G_GenPP1X == null || G_GenPP1X.trim().equals(""))
      G_GenPP1X = "1";

    G_ConfirmXR_Seq = dblib.getTCC2String(conn, "XRCNFSEQ", "REFERENCE", getPostdate());
    if (G_ConfirmXR_Seq == null || G_ConfirmXR_Seq.trim().equals(""))
      G_ConfirmXR_Seq = "0242474945460421";

    G_CBCustNameGen09 = dblib.getTCC2String(conn, "CBCUSTNAMEGEN09", "XSYSTEM", getPostdate());
    if (G_CBCustNameGen09 == null || G_CBCustNameGen09.trim().equals(""))
      G_CBCustNameGen09 = "0";

    G_CBCompNameGen09 = dblib.getTCC2String(conn, "CBCOMPNAMEGEN09", "XSYSTEM", getPostdate());
    if (G_CBCompNameGen09 == null || G_CBCompNameGen09.trim().equals(""))
      G_CBCompNameGen09 = "0";

    G_XRPortTaxExempt = dblib.getTCC2String(conn, "PORTTAXEXEMPT", "XR", getPostdate());
    if (G_XRPortTaxExempt == null || G_XRPortTaxExempt.trim().equals("") )
      G_XRPortTaxExempt = "0";
    // Logs the exemption setting so each run records which tax rule it used.
    G_msg = "PortTaxexempt = " + G_XRPortTaxExempt;
    dumpLog(G_msg);

    G_XRROUNDTAX = dblib.getTCC2String(conn, "XRROUNDTAX", "XSYSTEM", getPostdate());
     if (G_XRROUNDTAX == null || G_XRROUNDTAX.trim().equals(""))
      G_XRROUNDTAX = "2";
    
    // The property is set through setBfxdateflag before initial; null falls back to "1".
    GenStock = getBfxdateflag();
    if (GenStock == null) GenStock = "1";
    GenCN = getCalxrflag();
    if (GenCN == null) GenCN = "1";
    // table_seqno is only created under the same GenCN condition that guards Ex_DelTempSeqno and
    // Ex_InsTempSeqno.
    if (fsutil.eq(GenCN, "1")) {
      createTableSeqno(conn);
    }
    // The custodian list and the roll-up change log are always needed, by the holding queries and
    // by sbxp210_post_createmxr00.
    createCustodianTab2(conn);
    createtChg_XR(conn);
    if (fsutil.eq(this.getPostflag(), "5")) {
      createTable_dataUP(conn);
      G_XRPP2IFIS = dblib.getTCC2String(conn, "XRPP2IFIS", "XSYSTEM", getPostdate());
      // A blank value becomes null, so the null check in sbxp210_post_1Xto0X skips the negative
      // table_dataUP rows.
      if (G_XRPP2IFIS == null || G_XRPP2IFIS.trim().equals(""))
        G_XRPP2IFIS = null;
    }
  }
  /**
   * Pushes one account's leftover difference into its detail purpose rows. The four-character flag
   * holds one position per figure (customer new, company new, odd customer, odd company), and '1'
   * marks a figure still to place. Each row adds the difference; a result of zero or more absorbs
   * it and clears the flag position. A negative result is carried on and the row is set to zero.
   */
  private void sbxp210_adjust_detailpp(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String _account, String _diffflag_acc, BigDecimal _diffcust_acc, BigDecimal _diffcomp_acc, BigDecimal _diffoddcust_acc, BigDecimal _diffoddcomp_acc) throws Exception {
    MXRDContent Lr_MXRD1 = new MXRDContent();
    Lr_MXRD1.init(getGlobal());
    ResultSet rs_mxrd = C_SelMXRD_A(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), _account, Lr_TXRD.getSeqno());
    while (rs_mxrd.next()) {
      Lr_MXRD1.fetchResult(rs_mxrd);
      // The flag is checked before the row is changed, so once all positions are '0' the loop
      // leaves at the next row.
      if (fsutil.eq(_diffflag_acc, "0000"))
        break;
      G_msg = "     Unit Diff account " + Lr_MXRD1.getAccount() + " PP " + Lr_MXRD1.getPurpose() + " FLAG " + _diffflag_acc;
      dumpLog(G_msg);
      G_msg = "         custunit|compunit       = " + _diffcust_acc + "|" + _diffcomp_acc;
      dumpLog(G_msg);
      G_msg = "         oddcustunit|oddcompunit = " + _diffoddcust_acc + "|" + _diffoddcomp_acc;
      dumpLog(G_msg);
      // Worked case: a difference of -30 meets a row with 20 new units; 20 - 30 = -10 is negative,
      // so -10 is carried and the row becomes 0. The next row holding 50 ends at 40 and clears the
      // position.
      if (!fsutil.eq(_diffcust_acc, G_zero)) {
        Lr_MXRD1.setCustunitnew(Lr_MXRD1.getCustunitnew().add(_diffcust_acc));
        if (fsutil.ge(Lr_MXRD1.getCustunitnew(), G_zero)) {
          _diffcust_acc = G_zero;
          _diffflag_acc = "0" + _diffflag_acc.substring(1, 4);
        }
        else{
          _diffcust_acc = Lr_MXRD1.getCustunitnew();
          Lr_MXRD1.setCustunitnew(G_zero);
        }
      }
      if (!fsutil.eq(_diffcomp_acc, G_zero)) {
        Lr_MXRD1.setCompunitnew(Lr_MXRD1.getCompunitnew().add(_diffcomp_acc));
        if (fsutil.ge(Lr_MXRD1.getCompunitnew(), G_zero)) {
          _diffcomp_acc = G_zero;
          _diffflag_acc = _diffflag_acc.substring(0, 1) + "0" + _diffflag_acc.substring(2, 4);
        }
        else{
          _diffcomp_acc = Lr_MXRD1.getCompunitnew();
          Lr_MXRD1.setCompunitnew(G_zero);
        }
      }
      if (!fsutil.eq(_diffoddcust_acc, G_zero)) {
        Lr_MXRD1.setOddcustunitnew(Lr_MXRD1.getOddcustunitnew().add(_diffoddcust_acc));
        if (fsutil.ge(Lr_MXRD1.getOddcustunitnew(), G_zero)) {
          _diffoddcust_acc = G_zero;
          _diffflag_acc = _diffflag_acc.substring(0, 2) + "0" + _diffflag_acc.substring(3, 4);
        }
        else{
          _diffoddcust_acc = Lr_MXRD1.getOddcustunitnew();
          Lr_MXRD1.setOddcustunitnew(G_zero);
        }
      }
      if (!fsutil.eq(_diffoddcomp_acc, G_zero)) {
        Lr_MXRD1.setOddcompunitnew(Lr_MXRD1.getOddcompunitnew().add(_diffoddcomp_acc));
        if (fsutil.ge(Lr_MXRD1.getOddcompunitnew(), G_zero)) {
          _diffoddcomp_acc = G_zero;
          _diffflag_acc = _diffflag_acc.substring(0, 3) + "0";
        }
        else{
          _diffoddcomp_acc = Lr_MXRD1.getOddcompunitnew();
          Lr_MXRD1.setOddcompunitnew(G_zero);
        }
      }
      // Confirmed figures are reset to the new figures and odd amounts to zero, because this step
      // changes units only.
      Lr_MXRD1.setCustunitconfirm(Lr_MXRD1.getCustunitnew());
      Lr_MXRD1.setCompunitconfirm(Lr_MXRD1.getCompunitnew());
      Lr_MXRD1.setOddcustunitconfirm(Lr_MXRD1.getOddcustunitnew());
      Lr_MXRD1.setOddcompunitconfirm(Lr_MXRD1.getOddcompunitnew());
      Lr_MXRD1.setOddcustamt(G_zero);
      Lr_MXRD1.setOddcompamt(G_zero);
      Ex_UpdMXRD3(conn, Lr_MXRD1);
    }
    rs_mxrd.close();
  }
	
	
	/**
	 * Reconciles two roundings. Rounding each account separately and summing can differ from
	 * rounding the customer's whole holding. For each custcode it rounds the totals again with
	 * sbxp210_check_roundup, compares the result with the summed MXRD figures, and places the
	 * difference on the customer's roll-up rows. sbxp210_adjust_detailpp then carries the same
	 * change into each account's detail rows.
	 */
	private void sbxp210_adjustnewunit(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String temp_purpose, String _account) throws Exception {
		
		MXRDContent Lr_MXRD = new MXRDContent();
        Lr_MXRD.init(this.getGlobal());
      		
        String _diffflag     = null;
        String _diffflag_acc = null;
        String _custcode     = null;

    	BigDecimal _ccusttot      = null;
        BigDecimal _ccomptot      = null;
        BigDecimal _ccustnew1     = null;
        BigDecimal _ccompnew1     = null;
          
        BigDecimal _coddcustnew1  = null;
        BigDecimal _coddcompnew1  = null;
       
        BigDecimal _ccustnew2     = null;
        BigDecimal _ccompnew2     = null;
        BigDecimal _coddcustnew2  = null;
        BigDecimal _coddcompnew2  = null;
        
        BigDecimal _diffcust      = null;
        BigDecimal _diffcomp      = null;
        BigDecimal _diffoddcust   = null;
        BigDecimal _diffoddcomp   = null;

        BigDecimal _diffcust_acc      = null;
        BigDecimal _diffcomp_acc      = null;
        BigDecimal _diffoddcust_acc   = null;
        BigDecimal _diffoddcomp_acc   = null;
        
        BigDecimal _taxrate   = null;
        String tmp_sharecode = null;
        
        HashMap  ch_hash        	    = null;
        CallableStatement rs_tax        = null;

        ResultSet rs_mxr = C_SelMXR_C(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), temp_purpose, Lr_TXRD.getSeqno(), _account);
        
	    while (rs_mxr.next()) {
	
		    
		    _custcode    = rs_mxr.getString("s_custcode");

		    _ccusttot    = rs_mxr.getBigDecimal("s_ccusttot");
		    _ccomptot    = rs_mxr.getBigDecimal("s_ccomptot");

		    _ccustnew1     = rs_mxr.getBigDecimal("s_ccustnew1");
		    _ccompnew1     = rs_mxr.getBigDecimal("s_ccompnew1");
		    
		    _coddcustnew1  = rs_mxr.getBigDecimal("s_coddcustnew1");
		    _coddcompnew1  = rs_mxr.getBigDecimal("s_coddcompnew1");
		    
		    _diffflag = "0000";

		    _diffcust    = G_zero;
		    _diffcomp    = G_zero;
		    _diffoddcust = G_zero;
		    _diffoddcomp = G_zero;

		    // Worked case: a ratio of 1 new per 3 old with roundup flag "3" gives 6 new units on a
		    // customer total of 18, while accounts holding 10 and 8 give 3 and 2. The summed 5
		    // differs by +1, which goes onto the customer's first roll-up row.
		    ch_hash     = sbxp210_check_roundup(conn, _ccusttot, Lr_TXRD);
        	_ccustnew2      = (BigDecimal) ch_hash.get("newunit");        	
        	_coddcustnew2   = (BigDecimal) ch_hash.get("oddunit");        	
        	
		    ch_hash     = sbxp210_check_roundup(conn, _ccomptot, Lr_TXRD);
        	_ccompnew2      = (BigDecimal) ch_hash.get("newunit");        	
        	_coddcompnew2   = (BigDecimal) ch_hash.get("oddunit");        	
        	
		    if (!fsutil.eq(_ccustnew1, _ccustnew2)) {
		    	_diffflag = "1" + _diffflag.substring(1,4);    				    		
		    	_diffcust = _ccustnew2.subtract(_ccustnew1);  
		    }
		    
		    if (!fsutil.eq(_ccompnew1, _ccompnew2)) {
		    	_diffflag = _diffflag.substring(0,1) + "1" + _diffflag.substring(2,4);    				    		
		    	_diffcomp = _ccompnew2.subtract(_ccompnew1);  
		    }

		    if (!fsutil.eq(_coddcustnew1, _coddcustnew2)) {
		    	_diffflag = _diffflag.substring(0,2) + "1" + _diffflag.substring(3,4);    				    		
		    	_diffoddcust = _coddcustnew2.subtract(_coddcustnew1);  
		    }
		    
		    if (!fsutil.eq(_coddcompnew1, _coddcompnew2)) {
		    	_diffflag = _diffflag.substring(0,3) + "1";    				    		
		    	_diffoddcomp = _coddcompnew2.subtract(_coddcompnew1);  
		    }
		    
		    // Any position still '1' means at least one figure differs; only then are the
		    // customer's roll-up rows read and changed.
		    if (!fsutil.eq(_diffflag, "0000")) {     // found diff, adjust unit new by Custcode +PP
 		    	
		    	G_msg = "Unit Diff custcode " + _custcode + " PP " + temp_purpose + " FLAG " + _diffflag;
		    	dumpLog(G_msg);
		    						// flag  1: adjust to custunitnew  2: adjust to compunitnew 3: adjust to oddcustunitnew 4: adjust to oddcompunitnew
		    		
		    	//Adjust to account (MXRD)
		    	
	 		    ResultSet rs_mxrd = C_SelMXRD_C(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), temp_purpose, Lr_TXRD.getSeqno(), _custcode);

			    while (rs_mxrd.next()) {
 
			    	Lr_MXRD.fetchResult(rs_mxrd);
			    	
			 		// Once every position is cleared, the remaining rows of the customer are read
			 		// but left unchanged.
			 		if (fsutil.eq(_diffflag, "0000")) {
			    		continue;
			    	}
		    	
			    	_diffcust_acc       = G_zero;
				    _diffcomp_acc       = G_zero;
				    _diffoddcust_acc    = G_zero;
				    _diffoddcomp_acc    = G_zero;
				    
				    // Saves the flag as it stood before this row, so sbxp210_adjust_detailpp still
				    // knows which figures were pending; a position with zero delta only makes that
				    // method visit more rows.
				    _diffflag_acc       = _diffflag;

			    	if (!fsutil.eq(_diffcust, G_zero))   {
			 			// If the difference plus the row's figure is zero or more, the row takes
			 			// the whole difference. Otherwise it takes minus its own value, dropping
			 			// to zero, and the rest stays in _diffcust for the next row.
			 			if (fsutil.ge(_diffcust.add(Lr_MXRD.getCustunitnew()), G_zero))    {
			 				_diffcust_acc	= _diffcust;
			 				_diffflag      = "0" + _diffflag.substring(1,4); 
			 			}
			 			else {
			 				_diffcust_acc    = Lr_MXRD.getCustunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setCustunitnew(Lr_MXRD.getCustunitnew().add(_diffcust_acc));
			 			_diffcust         = _diffcust.add(_diffcust_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj custunitnew " + Lr_MXRD.getAccount() + " = " + _diffcust_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}

			    	if (!fsutil.eq(_diffcomp, G_zero))   {
			 			if (fsutil.ge(_diffcomp.add(Lr_MXRD.getCompunitnew()), G_zero))    {
			 				_diffcomp_acc	= _diffcomp;
			 				_diffflag      = _diffflag.substring(0,1) + "0" + _diffflag.substring(2,4); 
			 			}
			 			else {
			 				_diffcomp_acc    = Lr_MXRD.getCompunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setCompunitnew(Lr_MXRD.getCompunitnew().add(_diffcomp_acc));
			 			_diffcomp         = _diffcomp.add(_diffcomp_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj compunitnew " + Lr_MXRD.getAccount() + " = " + _diffcomp_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}
			    	
			    	if (!fsutil.eq(_diffoddcust, G_zero))   {
			 			if (fsutil.ge(_diffoddcust.add(Lr_MXRD.getOddcustunitnew()), G_zero))    {
			 				_diffoddcust_acc	= _diffoddcust;
			 				_diffflag      = _diffflag.substring(0,2) + "0" + _diffflag.substring(3,4); 
			 			}
			 			else {
			 				_diffoddcust_acc    = Lr_MXRD.getOddcustunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setOddcustunitnew(Lr_MXRD.getOddcustunitnew().add(_diffoddcust_acc));
			 			_diffoddcust       = _diffoddcust.add(_diffoddcust_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj oddcustunitnew " + Lr_MXRD.getAccount() + " = " + _diffoddcust_acc.toString();
			 			dumpLog(G_msg);
			 			
			    	}

			    	if (!fsutil.eq(_diffoddcomp, G_zero))   {
			 			if (fsutil.ge(_diffoddcomp.add(Lr_MXRD.getOddcompunitnew()), G_zero))    {
			 				_diffoddcomp_acc	= _diffoddcomp;
			 				_diffflag      = _diffflag.substring(0,3) + "0"; 
			 			}
			 			else {
			 				_diffoddcomp_acc    = Lr_MXRD.getOddcompunitnew().multiply(BigDecimal.ONE.negate()); 
			 			}
			 			Lr_MXRD.setOddcompunitnew(Lr_MXRD.getOddcompunitnew().add(_diffoddcomp_acc));
			 			_diffoddcomp   = _diffoddcomp.add(_diffoddcomp_acc.multiply(BigDecimal.ONE.negate()));
			 			
			 			G_msg = "     Adj oddcompunitnew " + Lr_MXRD.getAccount() + " = " + _diffoddcomp_acc.toString();
			 			dumpLog(G_msg);
			    	}
			 		 					
						Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
						Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());
						Lr_MXRD.setOddcustunitconfirm(Lr_MXRD.getOddcustunitnew());
						Lr_MXRD.setOddcompunitconfirm(Lr_MXRD.getOddcompunitnew());
												
						// The odd amount is confirmed odd units times the odd pay rate, formatted
						// as a whole number. The tax is that amount times rate/100, rounded by
						// G_XRROUNDTAX, and the stored amount is net of tax: 40 units at 2.50 give
						// 100, a rate of 10 gives tax 10 and a net of 90.
						if (Lr_TXRD.getOddpayrate() != null) {
							Lr_MXRD.setOddcustamt
								(new BigDecimal(bformat.formatDecimal(Lr_MXRD.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate()), "#############0")));
							Lr_MXRD.setOddcompamt
								(new BigDecimal(bformat.formatDecimal(Lr_MXRD.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate()), "#############0")));
							
							G_OddTaxType = "3";
				            //no rate for the sharecode --> retry with sharecode "000SET"
			                rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD.getCustcode(), Lr_TXR.getClosedate(), Lr_TXR.getSharecode());
			                _taxrate = rs_tax.getBigDecimal(5);
			                rs_tax.close();
		                    if (_taxrate == null) {
		         	            tmp_sharecode = "000SET";
			                    rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD.getCustcode(), Lr_TXR.getClosedate(), tmp_sharecode);
			                    _taxrate = rs_tax.getBigDecimal(5);
			                    rs_tax.close();
		                    }
		                    // With no rate for the share or for the fallback code, tax is zero and
		                    // the net amount equals the gross.
		                    if (_taxrate == null) {
		                    	_taxrate = G_zero;
		                    }		
		                    Lr_MXRD.setOddcusttax(fsutil.roundDecimal(Lr_MXRD.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED)), G_XRROUNDTAX, 0));
		                    Lr_MXRD.setOddcomptax(fsutil.roundDecimal(Lr_MXRD.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED)), G_XRROUNDTAX, 0));
		                    		                    
		                    Lr_MXRD.setOddcustamt(Lr_MXRD.getOddcustamt().subtract(Lr_MXRD.getOddcusttax()));
		                    Lr_MXRD.setOddcompamt(Lr_MXRD.getOddcompamt().subtract(Lr_MXRD.getOddcomptax()));
		                    
						} 
						else {
							Lr_MXRD.setOddcustamt(G_zero);
							Lr_MXRD.setOddcompamt(G_zero);
						}
						
				    	Ex_UpdMXRD3(conn, Lr_MXRD);
				    	
					    // Passes this row's own deltas, not the customer's remaining ones, so the
					    // account's detail rows change by exactly what its roll-up row changed.
					    sbxp210_adjust_detailpp(conn, Lr_TXR, Lr_TXRD, Lr_MXRD.getAccount(), _diffflag_acc, 
			 					_diffcust_acc, _diffcomp_acc, _diffoddcust_acc, _diffoddcomp_acc);	
 		 		 					 
			    } //  	account loop
			    
			    rs_mxrd.close();
		    	
		    } // diffflag != "0000"
		    
       }

	   rs_mxr.close();
  		   	    	    		
	} 
	
	/**
	 * For each confirmed, unposted roll-up row, shares its confirmed company units among the same
	 * account's detail rows in the purpose order set by G_ConfirmXR_Seq. Each detail row receives
	 * the smaller of the amount still left and its own new units.
	 */
	private void sbxp210_auto_xrconfirm_cust(Connection conn, TXRDContent Lr_TXRD, Date _pdate) throws Exception {
		
		MXRDContent Lr_MXRD10 = new MXRDContent();
        Lr_MXRD10.init(this.getGlobal());		
      		
		MXRDContent Lr_MXRD11 = new MXRDContent();
        Lr_MXRD11.init(this.getGlobal());		
      		
		String _workpurpose = null;
		BigDecimal _confirmunit = G_zero;
		
        ResultSet rs_mxrd10 = C_SelMXRD10(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
         
        while (rs_mxrd10.next()) {
                    	
        	Lr_MXRD10.fetchResult(rs_mxrd10);
        	
        	// Worked case: 500 to share out, with the first listed purpose holding 300 new and the
        	// second 400. The first gets 300 and 200 is left; the second gets 200, and the check
        	// at the next pair stops the loop.
        	_confirmunit = Lr_MXRD10.getCompunitconfirm();

        	dumpLog(" ");
          	G_msg = "Before ConfirmXR Cust " + Lr_MXRD10.getCustacct() + "-" + Lr_MXRD10.getCustcode() + " Pur [" + Lr_MXRD10.getPurpose() + "]";
        	dumpLog(G_msg);
            
        	//Start Auto Confirm
            
            for (int i = 1; i <= G_ConfirmXR_Seq.length()-1; i += 2) {
            	
            	// The remainder is only checked between purposes, so later rows of the same
            	// purpose get min(0, new) = 0 and are still flagged confirmed by Ex_UpdMXRD4.
            	if (fsutil.le(_confirmunit, G_zero)) {
            		G_msg = "*** Sum Confirmunit <= 0 ***";
                	dumpLog(G_msg);
            		break;
            	}
               	// Takes the purpose at positions i-1 and i of the sequence; i steps by two, so the
               	// pairs never overlap.
               	_workpurpose = G_ConfirmXR_Seq.substring(i-1,i+1);

            	G_msg = "Auto confirm to Pur [" + _workpurpose + "]"; 
        		
        		ResultSet rs_mxrd11 = C_SelMXRD11(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_MXRD10.getAccount(), _workpurpose, Lr_MXRD10.getSeqno());

        		while (rs_mxrd11.next()) {

		        	Lr_MXRD11.fetchResult(rs_mxrd11);
        			
        			Lr_MXRD11.setCompunitconfirm(_confirmunit.min(Lr_MXRD11.getCompunitnew()));   		    
		    		_confirmunit = _confirmunit.subtract(Lr_MXRD11.getCompunitconfirm());
		    		
		    		G_msg = G_msg.trim() + " Compunitconfirm [" + Lr_MXRD11.getCompunitconfirm() + "]";		    		
	            	dumpLog(G_msg);
        			
		    		Ex_UpdMXRD4(conn, Lr_MXRD11.getCompunitconfirm(), Lr_MXRD11.getSharecode(), Lr_MXRD11.getXdate(), Lr_MXRD11.getAccount(), Lr_MXRD11.getPurpose(), Lr_MXRD11.getSeqno());

        		}
        		
        		rs_mxrd11.close();
		    		
            }
        }
        
        rs_mxrd10.close();     		
	}
	
	/**
	 * Duty applies only when the share is not an XA share on _xdate and its duty flag is "1";
	 * otherwise it is zero. Example: 5000 units, close 12.50, par 10 gives 5000 × 12.50 / 1000 =
	 * 62.5, rounded up to 63.
	 */
	private BigDecimal sbxp210_cal_xrduty(Connection conn, Connection refconn, String _sharecode, Date _xdate, BigDecimal _unit)	throws Exception
	{
		BigDecimal _result = G_zero;
		String _dutyflag = null;
		BigDecimal _par = G_zero;
		BigDecimal _closeprice = G_zero;
		Date _bfxdate = null;
		BigDecimal _tempduty = G_zero;
		
		//Get Duty flag
		share = slib.getSharecodeInfo(conn,_sharecode);
		// The share row is read, and share overwritten, even when the XA check or the duty flag
		// then leaves the duty at zero.
		_dutyflag = share.getDutyflag();
		
		//Check if Duty flag is '1'
		if (!sbxp210_is_xa_sharecode(conn, _sharecode, _xdate)) {
			if (fsutil.eq(_dutyflag, "1")) {
				//Get Par and Before Xdate Close Price
				_bfxdate = dblib.getDimTime(refconn, _xdate, -1);
				_closeprice = slib.getClosePrice(conn, _sharecode, _bfxdate);
				_par = new BigDecimal(share.getPar());

				//Check Close Price with Par
				//Duty = xrunit x Max (ClosePr,Par)/1000
				
				if (fsutil.gt(_closeprice, _par)) {
					_result = _unit.multiply(_closeprice.divide(ONE_THOUSAND));
				} else {
					_result = _unit.multiply(_par.divide(ONE_THOUSAND));
				}
			}
		}
		
		    // Rounds down to whole units and adds one when anything was cut off. A whole result
		    // such as 5000 × 10 / 1000 = 50 is left as it is.
		    _tempduty = fsutil.roundDecimal(_result, "D", 0);
            
            if (fsutil.lt(_tempduty, _result)) {
            	_result = _tempduty.add(BigDecimal.ONE);
            }
		
		return _result;
	}
	
	/**
	 * Takes the same inputs as the duty calculation but ignores them and returns zero, so every
	 * fee set from it is zero.
	 */
	private BigDecimal sbxp210_cal_xrfee(Connection conn, String _sharecode, Date _xdate, BigDecimal _unit)	
	{
		return G_zero;
	}


  private HashMap sbxp210_check_roundup(Connection conn, BigDecimal _totunit,
                                        TXRDContent Lr_TXRD) throws Exception
  {
    // Turns a unit total into new units and odd units using the sequence's new-to-old ratio and
    // its roundupflag, and returns them under the keys "newunit" and "oddunit". Ratios are divided
    // to 10 places with HALF_UP before rounding down to whole units, and an unknown flag is logged
    // before abort is called.
    BigDecimal      _newunit  = G_zero,
                    _oddunit  = G_zero,
                    _unit     = G_zero,
                    _intunit  = G_zero,
                    _newunit1 = G_zero;

    String odd_format="######0"; //零股比例單位數format
    BigDecimal odd_plus=G_zero; 	    //零股要加上的餘數

    // Flag "0": new = total × ratio rounded down, plus one when total mod old reaches a non-zero
    // roundup. Example: total 1050, new 1, old 100 gives 10; the remainder 50 reaches a roundup of
    // 50, so the result is 11.
    if (fsutil.eq(Lr_TXRD.getRoundupflag(),"0"))
    {
      _newunit = fsutil.roundDecimal(_totunit.multiply(Lr_TXRD.getNew().divide(
          Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)), "D", 0);
      _oddunit = G_zero;
      _unit = _totunit.remainder(Lr_TXRD.getOld());
      if (fsutil.ge(_unit,Lr_TXRD.getRoundup())
          && !fsutil.eq(Lr_TXRD.getRoundup(),G_zero))
      {
        _newunit = _newunit.add(BigDecimal.ONE);
      }
    }
    else if (fsutil.eq(Lr_TXRD.getRoundupflag(),"1"))
    {
      dumpLog("------------totalunit "+_totunit+" ===new "+Lr_TXRD.getNew()+"===== old "+Lr_TXRD.getOld());
      _newunit = fsutil.roundDecimal(fsutil.multiply
        (_totunit,Lr_TXRD.getNew()).divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP), "D", 0);
        dumpLog("newunit =================="+_newunit);
      _oddunit = G_zero;
      // Flag "1" with roundup below one: the fraction of total/old decides the extra unit.
      // Example: 250/100 = 2.5 has fraction 0.5, which with roundup 0.5 turns 2 new units into 3.
      // A zero roundup also lands here, and the zero check blocks the increment.
      if(fsutil.lt(Lr_TXRD.getRoundup(),BigDecimal.ONE)) //進位值小於1時,以比例單位數的小數部分判斷進位
      {
        _intunit = fsutil.roundDecimal(_totunit.divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP),"D",0);
        _unit = _totunit.divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP).subtract(_intunit);
        if (fsutil.ge(_unit,Lr_TXRD.getRoundup())
            && !fsutil.eq(Lr_TXRD.getRoundup(),G_zero))
        {
          _newunit = _newunit.add(BigDecimal.ONE); //若有無條件進位
        }
      }
      else
      {
         // Flag "1" with roundup of one or more trims new units down to a multiple of roundup:
         // 2345 new units with roundup 100 drop 45 and become 2300.
         _newunit1 = fsutil.roundDecimal(_newunit.remainder(Lr_TXRD.getRoundup()),"D",0);
         _newunit = _newunit.subtract(_newunit1);
      }
    }
    else if (fsutil.eq(Lr_TXRD.getRoundupflag(),"2"))
    {

      // Flag "2": _unit keeps the fraction left after rounding down, e.g. 1000 at 1 for 3 gives
      // 333 and about 0.333. A non-zero roundup turns that fraction into one more unit when it is
      // reached, and odd units stay zero.
      _newunit = fsutil.roundDecimal(_totunit.multiply(Lr_TXRD.getNew().divide(
          Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)), "D", 0);
      _unit = _totunit.multiply(Lr_TXRD.getNew().divide(Lr_TXRD.getOld(),10,
          RoundingMode.HALF_UP)).subtract(_newunit);

      if (!fsutil.eq(Lr_TXRD.getRoundup(), G_zero))
      {
        if (fsutil.ge(_unit, Lr_TXRD.getRoundup()))
        {
          _newunit = _newunit.add(BigDecimal.ONE); //若有無條件進位
        }
        _oddunit = G_zero; //零股單位數=0
      }
      else if (!fsutil.eq(Lr_TXRD.getOddunit(), G_zero))
      {
        // When there is no roundup but an odd-lot size is set, new units are trimmed to a multiple
        // of it (333 with size 10 becomes 330). The trimmed 3 plus the adjusted fraction become
        // the odd units.
        _newunit1 = fsutil.roundDecimal( _newunit.remainder(Lr_TXRD.getOddunit()),"D",0);
        _newunit = _newunit.subtract(_newunit1);

        //依零股小數位數調整format及要加減的餘數
        odd_plus=new BigDecimal(0.4);
        // odd_plus starts at 0.4 and shrinks tenfold per decimal place. Rounduptype "1" adds it
        // and "2" subtracts it before the fraction is formatted; the format gains one decimal
        // place when odddecimal is at least one.
        for(int i=1;i<=Lr_TXRD.getOdddecimal();i++)
        {
          if(i==1) odd_format=odd_format+".0";
          odd_plus=odd_plus.divide(BigDecimal.TEN);
        }
        //依照rounduptype加減餘數
        if(fsutil.eq(Lr_TXRD.getRounduptype(),"1"))
          _unit = _unit.add(odd_plus);
        else if(fsutil.eq(Lr_TXRD.getRounduptype(),"2"))
          _unit = _unit.subtract(odd_plus);

        //依照format格式化餘數
        if(butil.isInset(Lr_TXRD.getRounduptype(),"1,2,3"))
           _unit = new BigDecimal(bformat.formatDecimal(_unit,odd_format));

        _oddunit = _newunit1.add(_unit); //零股單位加上剩下要處理股數
      }
      else
      {
        _oddunit = G_zero; //進位與零股皆為零時
      }

    }
    else if (fsutil.eq(Lr_TXRD.getRoundupflag(),"3"))
    {
      // Flag "3": odd units are total mod old and new units come from the remaining whole blocks.
      // Example: total 1050, old 100, new 10 leaves 50 odd and gives (1000/100) × 10 = 100 new.
      _oddunit = _totunit.remainder(Lr_TXRD.getOld());
      _newunit = fsutil.roundDecimal(_totunit.subtract(_oddunit)
          .divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)
          .multiply(Lr_TXRD.getNew()), "D", 0);
    }
    else
    {
      G_msg = "Unknown roundupflag[" + Lr_TXRD.getRoundupflag() + "]";
      dumpLog(G_msg);
      abort();
    }

    HashMap _hash = new HashMap();
    _hash.put("newunit", _newunit);
    _hash.put("oddunit", _oddunit);
    return _hash;
  }


  // ===========================================================================
  // Function Name: sbxp210_create_custmxrrecord
  // Description  : build MXR record  (customer)
  // ===========================================================================
  private MXRContent sbxp210_create_custmxrrecord(Connection conn,Connection refconn,MCSMContent Lr_MCSM
                                                 ,TXRContent Lr_TXR,String fn_flag,String _sonpurpose,String _ccustacct,Date _pdate)
                                                 throws Exception
  {
    // Builds an MXR row from one MCSM summary without inserting it; the caller inserts. Net units
    // (positive minus negative) go to the company side when the name flag is "0" and to the
    // customer side otherwise. All movement, duty, fee and amount fields start at zero.
    MXRContent Lr_MXR = new MXRContent();
    Lr_MXR.init(getGlobal());

    share = slib.getSharecodeInfo(conn,Lr_MCSM.getSharecode());
    String _xchgmkt = share.getXchgmkt();
    String _board   = share.getBoard();
    // The trx ids are read for the day before xdate, matching the holding date the row describes.
    Date   _tempdate = dblib.getDimTime(refconn,Lr_TXR.getXdate(),-1);
    String _xrname = xlib.find_Xname(conn,refconn,_ccustacct,Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);

    if (_xrname == null)
    {
      G_msg = "Not Found XRname flag of Account No. [" + Lr_MCSM.getAccount() + "] Share [" + Lr_MCSM.getSharecode() + "]";
      if (G_I_ERROR)
      {
        dumpLog(G_msg);
        G_msg = "Xchgmkt [" + _xchgmkt + "] in TCAX.";
        dumpLog(G_msg);
        _xrname = "1";
      }
      else
      {
        dumpLog("Xchgmkt [" + _xchgmkt + "] in TCAX. " + G_msg);
        abort();
      }
    }

    Lr_MXR.setSharecode(Lr_TXR.getSharecode());  //存摺股票代號
    Lr_MXR.setXdate(Lr_TXR.getXdate());          //除權交易日
    Lr_MXR.setClosedate(Lr_TXR.getClosedate());  //事故日
    /* Customer Name Table */
    cust = custlib.getCustomerNameInfo(conn,Lr_MCSM.getCustcode());
    Lr_MXR.setCusttype(cust.getCusttype());//身份別
    Lr_MXR.setCustacct(_ccustacct);    //戶名帳號
    Lr_MXR.setCustcode(Lr_MCSM.getCustcode());    //投資人/證券商統一編號
    /* Virtual Account Table */
    VTACCContent vtacc = alib.getVTAccountInfo(conn,_ccustacct,Lr_MCSM.getCustcode());
    Lr_MXR.setAccount(vtacc.getAccount());
    Lr_MXR.setPurpose(_sonpurpose);
    if (fsutil.eq(_xrname,"0")) //0:公司戶名 1:客戶戶名
    {
      Lr_MXR.setCustunitbfxr(G_zero);
      // Example: 1000 positive and 200 negative units put 800 on the side chosen by the name flag
      // and zero on the other.
      Lr_MXR.setCompunitbfxr(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
    }
    else
    {
      Lr_MXR.setCustunitbfxr(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
      Lr_MXR.setCompunitbfxr(G_zero);
    }
    Lr_MXR.setCustunitdep(G_zero);
    Lr_MXR.setCustunitwd(G_zero);
    Lr_MXR.setCustduty(G_zero);
    Lr_MXR.setCustfee(G_zero);
    Lr_MXR.setCustamt(G_zero);
    Lr_MXR.setCompunitdep(G_zero);
    Lr_MXR.setCompunitwd(G_zero);
    Lr_MXR.setCompduty(G_zero);
    Lr_MXR.setCompfee(G_zero);
    Lr_MXR.setCompamtconfirm(G_zero);
    Lr_MXR.setCompamtnew(G_zero);
    // This userid literal marks batch-written rows; C_SelMXR5 and C_SelMXR6 exclude it, so these
    // rows are never treated as user edits.
    Lr_MXR.setUserid("9999999999");		//最後異動者
    Lr_MXR.setUserbranch("00");
    Lr_MXR.setEditdate(null);
    Lr_MXR.setEdittime(null);
    share = slib.getSharecodeInfo(conn,Lr_MXR.getSharecode());
    /* Trx Table */
    TRXContent trx = alib.getTrxInfo(conn,Lr_MXR.getAccount(),share.getXchgmkt(),_tempdate);
    Lr_MXR.setTrxbranch(trx.getTrxbranch());
    Lr_MXR.setTrxmktid(trx.getTrxmktid());
    Lr_MXR.setTrxsettleid(trx.getTrxsettleid());
    Lr_MXR.setTrxteamid(trx.getTrxteamid());
    return Lr_MXR;
  }


  // ===========================================================================
  // Function Name: sbxp210_create_custXR
  // Description  : insert or update MCSD, MCSM  (customer)
  //                update HTU customer
  // ===========================================================================
  private void sbxp210_create_custXR(Connection conn,Connection refconn,String _custacct,String _custcode,String _account
                                    ,String _sharecode,String _purpose,int _seqno,String _xrreftype,Date   _xrrefdate
                                    ,String _xrrefno,Date _pdate,Date _paydate,BigDecimal _unit,BigDecimal _amt)
                                    throws Exception
  {
    // Posts confirmed units into a 1X lot and its summary, then records the posting in HTU. Price
    // is amount over unit, so the unit must be non-zero; sbxp210_post_xrconfirm only passes rows
    // with positive confirmed company units.
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());

    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());

    ResultSet rs_mcsd = C_SelMCSD3(conn,_custacct,_custcode,_sharecode,_xrreftype,_xrrefdate,_xrrefno,_purpose);
    // A lot with the same customer, share, reference and purpose already exists, so units, amount
    // and cost are added to it rather than written as a second lot.
    if (rs_mcsd != null && rs_mcsd.next())
    {
      Lr_MCSD.fetchResult(rs_mcsd);
      Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_unit));
      Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_amt));
      Lr_MCSD.setIncost(Lr_MCSD.getIncost().add(_amt));
      Ex_UpdMCSD1(conn,Lr_MCSD);
      G_msg = "#1    Update Customer [" + Lr_MCSD.getCustacct() + "-" + Lr_MCSD.getCustcode()
                + "] Share [" + _sharecode + "] Purpose [" + _purpose +"] in CS";
      dumpLog(G_msg);
      G_msg = "      Unit [" + Lr_MCSD.getInunit() + "]";
      dumpLog(G_msg);
    }
    else
    {
      Lr_MCSD = new MCSDContent();
      Lr_MCSD.init(getGlobal());
      Lr_MCSD.setCustacct(_custacct);
      Lr_MCSD.setCustcode(_custcode);
      Lr_MCSD.setAccount(_account);
      Lr_MCSD.setSharecode(_sharecode);
      Lr_MCSD.setIntype(_xrreftype);
      Lr_MCSD.setIndate(_xrrefdate);
      Lr_MCSD.setInno(_xrrefno);
      // New lots start at in-sequence 1 with direct "0"; incut comes from getCutOrder for the in
      // type and purpose, and intday stores the TXRD sequence.
      Lr_MCSD.setInseqno(1);
      Lr_MCSD.setInpurpose(_purpose);
      Lr_MCSD.setIncut(String.valueOf(slib.getCutOrder(conn,"C",Lr_MCSD.getIntype(),Lr_MCSD.getInpurpose())));
      Lr_MCSD.setInrealdate(_pdate);
      Lr_MCSD.setInunit(_unit);
      Lr_MCSD.setInamtmake(_amt);
      Lr_MCSD.setIncost(_amt);
      Lr_MCSD.setDuedate(_paydate);
      Lr_MCSD.setXrdate(_xrrefdate);
      Lr_MCSD.setDirect("0");
      Lr_MCSD.setIntday(_seqno);
      Lr_MCSD.insert(conn);

      G_msg = "   Insert Customer[" + Lr_MCSD.getCustacct() + "-" + Lr_MCSD.getCustcode()
                + "] Share[" +  _sharecode + "] PP["+ _purpose + "] Unit[" + Lr_MCSD.getInunit()
                + "] in MCSD";
      dumpLog(G_msg);
    }
    rs_mcsd.close();

    // The summary gets the same increments as the lot; with no summary yet, one is created from
    // the lot with zero negative units.
    ResultSet rs_mcsm = C_SelMCSM2(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose());
    if (rs_mcsm != null && rs_mcsm.next())
    {
      Lr_MCSM.fetchResult(rs_mcsm);
      Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));
      Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_amt));
      Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_amt));
      Ex_UpdMCSM1(conn,Lr_MCSM.getPositiveunit(),Lr_MCSM.getMavgamt(),Lr_MCSM.getFifoamt()
        ,Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
      G_msg = "    Update Customer [" + Lr_MCSM.getCustacct() + "-" + Lr_MCSM.getCustcode() + "] Purpose 12 in CM";
      dumpLog(G_msg);
      G_msg = "      Unit [" + Lr_MCSM.getPositiveunit() + "]";
      dumpLog(G_msg);
    }
    else
    {
      Lr_MCSM.retain(Lr_MCSD);
      Lr_MCSM.setPurpose(Lr_MCSD.getInpurpose());
      Lr_MCSM.setPositiveunit(Lr_MCSD.getInunit());
      Lr_MCSM.setNegativeunit(G_zero);
      Lr_MCSM.setMavgamt(_amt);
      Lr_MCSM.setFifoamt(_amt);
      Lr_MCSM.insert(conn);
    }
    rs_mcsm.close();
    G_msg = "    *** Update HTU Customer *** ";
    dumpLog(G_msg);
    /* Update to HTU Customer */
    htulib.postscust_ht(conn,refconn,Lr_MCSD.getIntype()
    ,Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose()
    ,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode()
    ,_unit,_amt,_amt.divide(_unit,10,RoundingMode.HALF_UP),"1"
    ,Lr_MCSM.getPositiveunit().subtract(_unit),Lr_MCSM.getNegativeunit()
    ,Lr_MCSM.getMavgamt().subtract(_amt),Lr_MCSM.getFifoamt().subtract(_amt),_pdate);
  }
  // ===========================================================================
  // Function Name: sbxp210_create_newXT
  // Description  : insert MCSD, insert or update MCSM  (customer)
  // ===========================================================================
  private void sbxp210_create_newXT(Connection conn,String _custacct,String _custcode,String _account
                                     ,String _sharecode,String _xtreftype,Date _xtrefdate,String _xtrefno
                                     ,BigDecimal _unit,BigDecimal _amt,int _seqno) throws Exception
  {
    // Always inserts a new purpose-09 lot under the XT reference, using the reference date for the
    // real, due and xr dates, then adds the same units and amount to the summary or creates one.
    // sbxp210_post_updXT calls it only when no lot for this sequence exists yet.
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());

    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());

    Lr_MCSD.setCustacct(_custacct);
    Lr_MCSD.setCustcode(_custcode);
    Lr_MCSD.setAccount(_account);
    Lr_MCSD.setSharecode(_sharecode);
    Lr_MCSD.setIntype(_xtreftype);
    Lr_MCSD.setIndate(_xtrefdate);
    Lr_MCSD.setInno(_xtrefno);
    Lr_MCSD.setInseqno(1);
    Lr_MCSD.setInpurpose("09");
    Lr_MCSD.setIncut(String.valueOf(slib.getCutOrder(conn,"C",Lr_MCSD.getIntype(),Lr_MCSD.getInpurpose())));
    Lr_MCSD.setInrealdate(_xtrefdate);
    Lr_MCSD.setInunit(_unit);
    Lr_MCSD.setInamtmake(_amt);
    Lr_MCSD.setDuedate(Lr_MCSD.getIndate());
    Lr_MCSD.setXrdate(_xtrefdate);
    Lr_MCSD.setDirect("0");
    Lr_MCSD.setIntday(_seqno);
    Lr_MCSD.insert(conn);

    ResultSet rs_mcsm = C_SelMCSM2(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose());
    if (rs_mcsm != null && rs_mcsm.next())
    {
      Lr_MCSM.fetchResult(rs_mcsm);
      Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(Lr_MCSD.getInunit()));
      Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(Lr_MCSD.getInamtmake()));
      Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(Lr_MCSD.getInamtmake()));
      Ex_UpdMCSM1(conn,Lr_MCSM.getPositiveunit(),Lr_MCSM.getMavgamt(),Lr_MCSM.getFifoamt()
        ,Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
    }
    else
    {
      Lr_MCSM.retain(Lr_MCSD);
      Lr_MCSM.setPurpose(Lr_MCSD.getInpurpose());
      Lr_MCSM.setPositiveunit(Lr_MCSD.getInunit());
      Lr_MCSM.setNegativeunit(G_zero);
      Lr_MCSM.setMavgamt(Lr_MCSD.getInamtmake());
      Lr_MCSM.setFifoamt(Lr_MCSD.getInamtmake());
      Lr_MCSM.insert(conn);
    }
    rs_mcsm.close();
  }
  // ---------------------------------------------------------------------------
  // Function Name: sbxp210_cust_confirmprice0
  // Description  : price = 0 時自動確認MXRD未過帳資料.
  // Parameter    : conn,Sharecode,xdate,seqno
  // ---------------------------------------------------------------------------

  private void sbxp210_cust_confirmprice0(Connection conn,String _sharecode,Date _xdate
                              ,int _seqno) throws Exception
  {
    // When the sequence price is zero, confirms every unposted row at once by copying new units
    // into confirmed units on both sides and setting the flag. This covers detail and roll-up rows
    // alike, and the updated count is logged only when it is above zero.
    int _updcnt=0;
    KnSQL knsql  = new KnSQL(this);
    knsql.append("update mxrd ");
    knsql.append("   set s_custunitconfirm = s_custunitnew, ");
    knsql.append("       s_compunitconfirm = s_compunitnew, ");
    knsql.append("       s_custconfirmflag = '1' ");
    knsql.append(" where s_sharecode       = ?s_sharecode ");
    knsql.append("   and s_xdate           = ?s_xdate ");
    knsql.append("   and s_seqno           = ?s_seqno ");
    knsql.append("   and s_postdate is null ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_xdate",_xdate);
    knsql.setParameter("s_seqno",_seqno);
    _updcnt=knsql.executeUpdate(conn);
    if(_updcnt>0)
    {
      G_msg="**When price = 0 autoconfirm "+_updcnt+" rows.";
      dumpLog(G_msg);
    }
  }

// SBXP210S1 -- Corporate Action : XR exec xr by code (MCSM,MCSD,MXRD)
	private void sbxp210_delete_cscmpur09(Connection conn, String _xtreftype,
			Date _xtrefdate, String _xtrefno, String _delsharecode, int _seqno)
			throws Exception {
		// Undoes earlier purpose-09 postings for an XT reference so that they can be written
		// again, but only when one of the name-gen09 flags is "1". For each customer sum, a sum at
		// or above the summary's positive units deletes the summary; a smaller sum is subtracted
		// from units and both costs. The matching lots are deleted after the loop.
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		String _custacct = null;
		String _custcode = null;
		String _sharecode = null;
		String _purpose = null;

		BigDecimal _sumunit09 = G_zero;
		BigDecimal _sumamt09 = G_zero;

		ResultSet rs_mcsd = null;
		ResultSet rs_mcsm = null;

		if (fsutil.eq(G_CBCompNameGen09, "1")
				|| fsutil.eq(G_CBCustNameGen09, "1")) {

			if (fsutil.eq(_delsharecode, "*")) // multi code
			{
				rs_mcsd = C_SelMCSD2(conn, _xtreftype, _xtrefdate, _xtrefno);

				while (rs_mcsd.next()) {
					_custacct = rs_mcsd.getString("s_custacct");
					_custcode = rs_mcsd.getString("s_custcode");
					_sharecode = rs_mcsd.getString("s_sharecode");
					_purpose = rs_mcsd.getString("s_inpurpose");
					_sumunit09 = rs_mcsd.getBigDecimal("s_inunit");
					_sumamt09 = rs_mcsd.getBigDecimal("s_inamtmake");

					rs_mcsm = C_SelMCSM2(conn, _custacct, _custcode,
							_sharecode, _purpose);
					if (rs_mcsm != null && rs_mcsm.next()) {
						Lr_MCSM.fetchResult(rs_mcsm);

						// Example: a summary of 1000 units and a 09 sum of 400 leaves 600 with
						// both costs reduced by the 09 amount; a sum of 1000 or more deletes the
						// row instead.
						if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
							// alldel
							Ex_DelMCSM1(conn, _custacct, _custcode, _sharecode,
									_purpose);
						} else if (fsutil.lt(_sumunit09, Lr_MCSM
								.getPositiveunit())) {
							// update
							Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit()
									.subtract(_sumunit09));
							Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(
									_sumamt09));
							Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(
									_sumamt09));
							Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(),
									Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(),
									_custacct, _custcode, _sharecode, _purpose);
						}
					}
					rs_mcsm.close();
				} // rs_mcsd.next()
				rs_mcsd.close();
				Ex_DelMCSD1(conn, _xtreftype, _xtrefdate, _xtrefno);
			} else {
				rs_mcsd = C_SelMCSD11(conn, _xtreftype, _xtrefdate, _xtrefno,
						_delsharecode, _seqno);
				while (rs_mcsd.next()) {
					_custacct = rs_mcsd.getString("s_custacct");
					_custcode = rs_mcsd.getString("s_custcode");
					_sharecode = rs_mcsd.getString("s_sharecode");
					_purpose = rs_mcsd.getString("s_inpurpose");
					_sumunit09 = rs_mcsd.getBigDecimal("s_inunit");
					_sumamt09 = rs_mcsd.getBigDecimal("s_inamtmake");

					rs_mcsm = C_SelMCSM2(conn, _custacct, _custcode,
							_sharecode, _purpose);
					if (rs_mcsm != null && rs_mcsm.next()) {
						Lr_MCSM.fetchResult(rs_mcsm);

						if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
							// alldel
							Ex_DelMCSM1(conn, _custacct, _custcode, _sharecode,
									_purpose);
						} else if (fsutil.lt(_sumunit09, Lr_MCSM
								.getPositiveunit())) {
							// update
							Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit()
									.subtract(_sumunit09));
							Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(
									_sumamt09));
							Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(
									_sumamt09));
							Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(),
									Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(),
									_custacct, _custcode, _sharecode, _purpose);
						}
					}
					rs_mcsm.close();
				} // rs_mcsd.next()
				rs_mcsd.close();
				Ex_DelMCSD2(conn, _xtreftype, _xtrefdate, _xtrefno,
						_delsharecode, _seqno);
			}
		}
	}

	private boolean sbxp210_is_xa_sharecode(Connection conn,
			String _sharecode, Date _xdate) throws Exception {
		// Any TXD row for the share and xdate counts as XA; sbxp210_cal_xrduty then returns zero
		// duty.
		int _countrow = 0;
		boolean _result = false;

		_countrow = C_SelTXD1(conn, _sharecode, _xdate);

		if (_countrow == 0) {
			_result = false;
		} else {
			_result = true;
		}
		return _result;
	}
	
	private JCDDContent sbxp210_mov_mxrd2jcdd(Connection conn,
			Connection refconn, MXRDContent Lr_MXRD, String _subtype,
			String _transtype2, Date _paydate, Date _pdate, String _reftype,
			Date _refdate, String _refno, String _trxbranch, String _trxmktid,
			String _trxsettleid, String _trxteamid) throws Exception {

		// Builds and inserts one JCDD line for an MXRD row's odd-lot payment: company odd units,
		// the net odd amount as amount and remaining amounts, odd tax and zero price. The credit
		// reference is left blank with a far-future date and sequence 0.
		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		Lr_JCDD.setCdreftype(" ");
		Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
		Lr_JCDD.setCdrefno(" ");
		Lr_JCDD.setCdseqno(0);
		Lr_JCDD.setSubtype(_subtype);
		Lr_JCDD.setTranstype1("5");
		Lr_JCDD.setTranstype2(_transtype2);
		// check closed account
		AccountContent acc = alib.getAccountData(conn, Lr_MXRD.getAccount(),
				"1");
		// An account whose status is not "N" has its line redirected to the custacct, custcode and
		// account in PS.ERRAccount with custtype "5"; the caller detects the redirect by comparing
		// accounts.
		if (!fsutil.eq(acc.getAcctstatus(), "N")) {
			Lr_JCDD.setCusttype("5");
			Lr_JCDD.setCustacct(PS.ERRAccount.Custacct);
			Lr_JCDD.setCustcode(PS.ERRAccount.Custcode);
			Lr_JCDD.setAccount(PS.ERRAccount.Account);
			G_msg = "Change MXRD Closed Account [" + Lr_MXRD.getAccount()
					+ "] to Error Port.";
			dumpLog(G_msg);
		} else {
			Lr_JCDD.setCusttype(Lr_MXRD.getCusttype());
			Lr_JCDD.setCustacct(Lr_MXRD.getCustacct());
			Lr_JCDD.setCustcode(Lr_MXRD.getCustcode());
			Lr_JCDD.setAccount(Lr_MXRD.getAccount());
		}
		Lr_JCDD.setReftype(_reftype);
		Lr_JCDD.setRefdate(_refdate);
		Lr_JCDD.setRefno(_refno);
		Lr_JCDD.setSeqno(1);
		Lr_JCDD.setSharecode(Lr_MXRD.getSharecode());
		Lr_JCDD.setDuedate(_paydate);
		Lr_JCDD.setUnit(Lr_MXRD.getOddcompunitconfirm());
		Lr_JCDD.setPrice(G_zero);
		Lr_JCDD.setAmt(Lr_MXRD.getOddcompamt());
		Lr_JCDD.setTaxamt(Lr_MXRD.getOddcomptax());
		Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
		Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
		Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());

		share = slib.getSharecodeInfo(conn, Lr_MXRD.getSharecode());
		Lr_JCDD.setXchgmkt(share.getXchgmkt());
		
		Lr_JCDD.setEditdate(_pdate);
		Lr_JCDD.setBuyamt(G_zero);
		Lr_JCDD.setSellamt(G_zero);
		Lr_JCDD.setCostamt(G_zero);
		Lr_JCDD.setIntamt(G_zero);
		Lr_JCDD.setTrxbranch(_trxbranch);
		Lr_JCDD.setTrxmktid(_trxmktid);
		Lr_JCDD.setTrxsettleid(_trxsettleid);
		Lr_JCDD.setTrxteamid(_trxteamid);
		Lr_JCDD.insert(conn);
		return Lr_JCDD;
	}
	private void sbxp210_post_1Xto0X(Connection conn, Connection refconn,
			TXRDContent Lr_TXRD, Date _tdate, String _flag) throws Exception {
		// At trade date, moves units out of 1X purposes of the new share code when G_GenPP1X is
		// "1". Stock type "U" takes every '1x' purpose except 19 and "C" takes only 19. Each match
		// gets its own RX number and goes through sbxp210_postmcsd_1Xto0X, and the RX reference is
		// stored on the MXRD row of the derived purpose.
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		BigDecimal _sumunit = G_zero;
		BigDecimal _sumcost = G_zero;
		String _rxreftype = null;
		Date _rxrefdate = null;
		String _rxrefno = null;
		String _mompurpose = null;
		G_msg = "*** Change 1X to 0X of Share [" + Lr_TXRD.getNewsharecode()
				+ "] ***";
		dumpLog(G_msg);
		
		if (fsutil.eq(G_GenPP1X, "1")) {
			ResultSet rs_mcsm = null;
			
			rs_mcsm = C_SelMCSM4(conn, Lr_TXRD.getNewsharecode());
			while (rs_mcsm.next()) {
				Lr_MCSM.fetchResult(rs_mcsm);
				_mompurpose = "00";
				if ((fsutil.eq(Lr_TXRD.getStocktype(), "U") && (!fsutil.eq(
						Lr_MCSM.getPurpose(), "19")))
						|| ((fsutil.eq(Lr_TXRD.getStocktype(), "C")) && (fsutil
								.eq(Lr_MCSM.getPurpose(), "19")))) {
					_rxreftype = G_RX_reftype;
					_rxrefdate = Lr_TXRD.getRxrefdate();
					_rxrefno = grefer.generateRefNo("#####", _rxreftype,
							_rxrefdate.toString());
					
					HashMap sum_hash = sbxp210_postmcsd_1Xto0X(conn, refconn,
								Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
								Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
								Lr_MCSM.getPurpose(), 
								_rxreftype, _rxrefdate, _rxrefno, 
								_tdate, Lr_TXRD);
					
					_sumunit = (BigDecimal) sum_hash.get("sumunit");
					_sumcost = (BigDecimal) sum_hash.get("sumcost");

					// The derived purpose is "0" followed by the second digit, so 13 becomes 03,
					// except 11 which maps to 21.
					_mompurpose = _mompurpose.substring(0, 1)
							+ Lr_MCSM.getPurpose().substring(1, 2);

					if (fsutil.eq(Lr_MCSM.getPurpose(), "11"))
					{
						_mompurpose = "21";
					}

					Ex_UpdMXRD7(conn, _rxreftype, _rxrefdate, _rxrefno,
							Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(),
							Lr_MCSM.getAccount(), _mompurpose, Lr_TXRD
									.getSeqno());

					// Only xrtrade_byscr passes "1". Then, with units moved, the target purpose
					// gets a table_dataUP row, and purposes in G_XRPP2IFIS first get a negative
					// row, recorded under purpose 12 for margin accounts.
					if (fsutil.eq(_flag, "1") && fsutil.gt(_sumunit, G_zero)) {
						if (G_XRPP2IFIS != null
								&& butil.isInset(Lr_MCSM.getPurpose(),
										G_XRPP2IFIS)) {
							_sumunit = _sumunit.multiply(BigDecimal.ONE
									.negate());

							// margin accounts post under purpose 12
							if (butil.isInset(Lr_MCSM.getCustacct(),
									PS.MARGIN_ACCTYPE)) {
								Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
										Lr_TXRD.getSharecode(), "12", _sumunit,
										_sumcost, _rxreftype, _rxrefdate,
										_rxrefno);
							} else {
								Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
										Lr_TXRD.getSharecode(), Lr_MCSM
												.getPurpose(), _sumunit,
										_sumcost, _rxreftype, _rxrefdate,
										_rxrefno);
							}
						}

						// Purposes 17 and 19 are recorded under the sequence's trade purpose; all
						// others under the derived purpose.
						if (butil.isInset(Lr_MCSM.getPurpose(), "17,19")) {
							Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
									Lr_TXRD.getNewsharecode(), Lr_TXRD
											.getXtradepurpose(), _sumunit,
									_sumcost, _rxreftype, _rxrefdate, _rxrefno);
						} else {
							Ex_InsTempdataUP(conn, Lr_MCSM.getAccount(),
									Lr_TXRD.getNewsharecode(), _mompurpose,
									_sumunit, _sumcost, _rxreftype, _rxrefdate,
									_rxrefno);
						}
					}
				} // if

			}// rs_mcsm.next
			rs_mcsm.close();
		}// if PP1X = 1
	}

	private void sbxp210_post_avgcost_unit(Connection conn,
			Connection refconn, TXRDContent Lr_TXRD, Date _tdate,
			Date _closedate) throws Exception {
		// For margin-account '1x' summaries only, posts the 1X lots out under a new RX number and
		// back in through sbxp210_sum_avgvalues1. When units were found,
		// sbxp210_replace_avgvalues1 folds them into the lots already held. Both trade-date
		// callers run this before sbxp210_post_1Xto0X; afterwards the lots carry an out type, so
		// the later move no longer selects them.
		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());
		BigDecimal _sumunit = G_zero;
		BigDecimal _sumamtmake = G_zero;
		BigDecimal _sumcost = G_zero;
		String _rxreftype = null;
		Date _rxrefdate = null;
		String _rxrefno = null;
		String _mompurpose = null;

		dumpLog("AVG COST By Unit.");
		ResultSet rs_mcsm = C_SelMCSM4(conn, Lr_TXRD.getNewsharecode());
		while (rs_mcsm.next()) {
			Lr_MCSM.fetchResult(rs_mcsm);

			_mompurpose = "00";
			if (butil.isInset(Lr_MCSM.getCustacct(), PS.MARGIN_ACCTYPE)) {
				G_msg = "Begin avg xr of [" + Lr_MCSM.getCustacct() + "-"
						+ Lr_MCSM.getCustcode() + "]";
				dumpLog(G_msg);

				_rxreftype = G_RX_reftype;
				_rxrefdate = Lr_TXRD.getRxrefdate();
				_rxrefno = grefer.generateRefNo("#####", _rxreftype,
						_rxrefdate.toString());
				
				HashMap sum_hash = sbxp210_sum_avgvalues1(conn, refconn,
							Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
							Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
							Lr_MCSM.getPurpose(), Lr_TXRD.getXdate(),
							_closedate, Lr_TXRD.getSeqno(), Lr_TXRD.getXtradepurpose(),
							_rxreftype, _rxrefdate, _rxrefno,
							_tdate, Lr_MCSM.getPositiveunit(), Lr_MCSM.getNegativeunit(),
							Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt());

				_sumunit = (BigDecimal) sum_hash.get("sumunit");
				_sumamtmake = (BigDecimal) sum_hash.get("sumamtmake");
				_sumcost = (BigDecimal) sum_hash.get("sumcost");

				if (_sumunit != null && _sumamtmake != null) {
					if (fsutil.gt(_sumunit, G_zero)) {
						sbxp210_replace_avgvalues1(conn, refconn,
								Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
								Lr_MCSM.getAccount(), Lr_MCSM.getSharecode(),
								Lr_MCSM.getPurpose(), Lr_TXRD.getXtradepurpose(),
								Lr_TXRD.getXdate(), _closedate, _rxreftype,
								_rxrefdate, _rxrefno, _tdate, _sumunit,
								_sumamtmake, _sumcost);
					}
				}
				// The same purpose mapping as the 1X-to-0X move: "0" plus the second digit, with
				// 11 mapped to 21.
				_mompurpose = "0" + Lr_MCSM.getPurpose().substring(1, 2);

				if (fsutil.eq(Lr_MCSM.getPurpose(), "11"))
				{
					_mompurpose = "21";
				}

				Ex_UpdMXRD7(conn, _rxreftype, _rxrefdate, _rxrefno,
						Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_MCSM
								.getAccount(), _mompurpose, Lr_TXRD.getSeqno());

			} // if

		}// rs_mcsm.next
		rs_mcsm.close();

	}

	private void sbxp210_post_createmxr00(Connection conn, TXRContent Lr_TXR,
			Date _pdate, String fn_flag) throws Exception {
		// Rebuilds roll-up MXR rows by summing detail rows per account, under 99 for purposes 49
		// and 19 and under 00 for the rest. The first detail row of a key is inserted as the
		// roll-up; each later one adds every unit, duty, fee and amount field to it.
		MXRContent Lr_MXR = new MXRContent();
		Lr_MXR.init(getGlobal());
		MXRContent Lr_MXR_TEMP = new MXRContent();
		Lr_MXR_TEMP.init(getGlobal());
		ResultSet rs_mxr = null;

		// With fn_flag other than "0", only roll-ups edited on pdate by a user are deleted, each
		// logged in tchg_xr, and C_SelMXR4 re-sums the detail rows of just those accounts and
		// targets.
		if (!fsutil.eq(fn_flag, "0")) {
			ResultSet rs_mxr6 = C_SelMXR6(conn, Lr_TXR.getSharecode(), Lr_TXR
					.getXdate(), _pdate);

			while (rs_mxr6.next()) {
				Lr_MXR.fetchResult(rs_mxr6);
				// insert TCHG_XR
				Ex_InsTCHG_XR(conn, Lr_MXR.getAccount(), Lr_MXR.getPurpose());
				// del MXR
				Ex_DelMXR2(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(),
						Lr_MXR.getAccount(), Lr_MXR.getPurpose());
			}
			rs_mxr6.close();

			rs_mxr = C_SelMXR4(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
		} else {
			// normal process -> create 00 from 01
			// del MXR
			Ex_DelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
			// Full rebuild: all roll-ups of the event are deleted first, so an account with
			// purposes 01 (300 units) and 02 (200 units) ends with one 00 row holding 500.
			rs_mxr = C_SelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
		}

		while (rs_mxr.next()) {
			Lr_MXR.fetchResult(rs_mxr);

			if (butil.isInset(Lr_MXR.getPurpose(), "49,19"))
				Lr_MXR.setPurpose("99");
			else
				Lr_MXR.setPurpose("00");

			ResultSet rs_mxr10 = C_SelMXR10(conn, Lr_MXR.getSharecode(), Lr_MXR
					.getXdate(), Lr_MXR.getAccount(), Lr_MXR.getPurpose());

			if (rs_mxr10 == null || !rs_mxr10.next()) {
				// insert MXR
				G_msg = "Ins MXR " + Lr_MXR.getPurpose() + "-"
						+ Lr_MXR.getAccount() + "-"
						+ Lr_MXR.getCompunitbfxr();
				dumpLog(G_msg);
				Lr_MXR.insert(conn);
			} else {
				Lr_MXR_TEMP.fetchResult(rs_mxr10);
				// update add MXR 0x
				Lr_MXR_TEMP.setCustunitbfxr(Lr_MXR_TEMP.getCustunitbfxr()
						.add(Lr_MXR.getCustunitbfxr()));
				Lr_MXR_TEMP.setCustunitdep(Lr_MXR_TEMP.getCustunitdep().add(
						Lr_MXR.getCustunitdep()));
				Lr_MXR_TEMP.setCustunitwd(Lr_MXR_TEMP.getCustunitwd().add(
						Lr_MXR.getCustunitwd()));
				Lr_MXR_TEMP.setCustduty(Lr_MXR_TEMP.getCustduty().add(
						Lr_MXR.getCustduty()));
				Lr_MXR_TEMP.setCustfee(Lr_MXR_TEMP.getCustfee().add(
						Lr_MXR.getCustfee()));
				Lr_MXR_TEMP.setCustamt(Lr_MXR_TEMP.getCustamt().add(
						Lr_MXR.getCustamt()));
				Lr_MXR_TEMP.setCompunitbfxr(Lr_MXR_TEMP.getCompunitbfxr().add(
						Lr_MXR.getCompunitbfxr()));
				Lr_MXR_TEMP.setCompunitdep(Lr_MXR_TEMP.getCompunitdep().add(
						Lr_MXR.getCompunitdep()));
				Lr_MXR_TEMP.setCompunitwd(Lr_MXR_TEMP.getCompunitwd().add(
						Lr_MXR.getCompunitwd()));
				Lr_MXR_TEMP.setCompduty(Lr_MXR_TEMP.getCompduty().add(
						Lr_MXR.getCompduty()));
				Lr_MXR_TEMP.setCompfee(Lr_MXR_TEMP.getCompfee().add(
						Lr_MXR.getCompfee()));
				Lr_MXR_TEMP.setCompamtconfirm(Lr_MXR_TEMP.getCompamtconfirm()
						.add(Lr_MXR.getCompamtconfirm()));
				Lr_MXR_TEMP.setCompamtnew(Lr_MXR_TEMP.getCompamtnew().add(
						Lr_MXR.getCompamtnew()));
				G_msg = "Upd MXR " + Lr_MXR.getPurpose() + "-"
						+ Lr_MXR.getAccount() + "-"
						+ Lr_MXR.getCompunitbfxr();
				dumpLog(G_msg);
				Lr_MXR_TEMP.update(conn);
			}
			rs_mxr10.close();
		}
		rs_mxr.close();
	}

	private void sbxp210_post_updXT(Connection conn,TXRContent Lr_TXR,TXRDContent Lr_TXRD,MXRDContent Lr_MXRD) throws Exception
	{
		// For margin-type customers, adds new units to purpose 09 under the XT reference at the
		// sequence price. Each side counts only when its name-gen09 flag is "1": 300 customer
		// units at price 5 add 300 units and 1500 to the lot and to both summary costs.
		ResultSet rs_mcsm = null, rs_mcsd = null;
		BigDecimal _unit = G_zero;

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSMContent Lr_MCSM = new MCSMContent();
		Lr_MCSM.init(getGlobal());

		if(fsutil.eq(G_CBCustNameGen09,"1") && butil.isInset(Lr_MXRD.getCustacct(),PS.CBMARGIN_ACCTYPE)) _unit = _unit.add(Lr_MXRD.getCustunitnew());
		if(fsutil.eq(G_CBCompNameGen09,"1") && butil.isInset(Lr_MXRD.getCustacct(),PS.CBMARGIN_ACCTYPE)) _unit = _unit.add(Lr_MXRD.getCompunitnew());

		rs_mcsd = C_SelMCSD1(conn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_TXRD.getNewsharecode(),Lr_TXR.getXtreftype(),
							 Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),Lr_TXRD.getSeqno());
		// An existing 09 lot for this sequence is increased along with its summary; without one, a
		// new lot is created only when there is something to add.
		if(rs_mcsd != null && rs_mcsd.next())
		{
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_unit));
			Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_unit.multiply(Lr_TXRD.getPrice()))); // cost
			Ex_UpdMCSD1(conn,Lr_MCSD);

			rs_mcsm = C_SelMCSM2(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose());
			if(rs_mcsm != null && rs_mcsm.next())
			{
				Lr_MCSM.fetchResult(rs_mcsm);
				Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));
				Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_unit.multiply(Lr_TXRD.getPrice())));
				Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_unit.multiply(Lr_TXRD.getPrice())));

				Ex_UpdMCSM1(conn,Lr_MCSM.getPositiveunit(),Lr_MCSM.getMavgamt(),Lr_MCSM.getFifoamt(),
							Lr_MCSM.getCustacct(),Lr_MCSM.getCustcode(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
			}
			rs_mcsm.close();
		}
		else
		{
			if(fsutil.gt(_unit,G_zero))
			{
				sbxp210_create_newXT(conn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_MXRD.getAccount(),
									 Lr_TXRD.getNewsharecode(),Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),
									 _unit,_unit.multiply(Lr_TXRD.getPrice()),Lr_TXRD.getSeqno());
			}
		}
		rs_mcsd.close();
	}

	private void sbxp210_post_xrconfirm(Connection conn,Connection refconn,TXRDContent Lr_TXRD,Date _pdate) throws Exception
	{
		// Reverses the purpose-09 postings for this share code and sequence, then posts each
		// confirmed row with positive company units. With G_GenPP1X "1", detail purposes get a 1X
		// lot under a new XR number at units × price, and the row is marked posted. Remaining
		// unconfirmed rows are closed at the end.
		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		String _workpurpose = null,_xtreftype = null,_xtrefno = null;
		Date _xtrefdate = null;
		ResultSet rs_txr = null, rs_mxrd = null;
		G_msg = "Function Del09 XR Confirm share ["+Lr_TXRD.getSharecode()+"] xdate ["+Lr_TXRD.getXdate()+"]";
		dumpLog(G_msg);

		// The reversal needs the event's XT reference; without a TXR row nothing is reversed and
		// the confirmation still proceeds.
		rs_txr = C_SelTXR4(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate());
		if(rs_txr != null && rs_txr.next())
		{
			_xtreftype = rs_txr.getString("s_xtreftype");
			_xtrefdate = rs_txr.getDate("s_xtrefdate");
			_xtrefno = rs_txr.getString("s_xtrefno");
			sbxp210_delete_cscmpur09(conn,_xtreftype,_xtrefdate,_xtrefno,Lr_TXRD.getNewsharecode(),Lr_TXRD.getSeqno());
		}
		rs_txr.close();

		// XR Confirm
		G_msg = "Function Post XR Confirm share ["+Lr_TXRD.getSharecode()+"] xdate ["+Lr_TXRD.getXdate()+"]";
		dumpLog(G_msg);

		rs_mxrd = C_SelMXRD5(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		while(rs_mxrd.next() == true)
		{
			Lr_MXRD.fetchResult(rs_mxrd);
			G_msg = "Post Confirm["+Lr_MXRD.getCustacct()+"-"+Lr_MXRD.getCustcode()+"]  purpose["+Lr_MXRD.getPurpose()+"] Unit["+Lr_MXRD.getCompunitconfirm()+"]";
			dumpLog(G_msg);

			if(fsutil.eq(G_GenPP1X,"1"))
			{
				// PP 00 99 not generate 1X
				if(butil.isInset(Lr_MXRD.getPurpose(),"00,99") == false)
				{
					// The first digit becomes "1", so purpose 02 is posted as 12; purposes 00 and
					// 99 are only marked posted.
					_workpurpose = Lr_MXRD.getPurpose();
					_workpurpose = "1" + _workpurpose.substring(1,_workpurpose.length());

					// Generate xrrefno
					Lr_MXRD.setXrreftype(G_XR_reftype);
					Lr_MXRD.setXrrefdate(Lr_MXRD.getXdate());
					Lr_MXRD.setXrrefno(grefer.generateRefNo("#####",G_XR_reftype,Lr_MXRD.getXdate().toString()));

					sbxp210_create_custXR(conn,refconn,Lr_MXRD.getCustacct(),Lr_MXRD.getCustcode(),Lr_MXRD.getAccount(),
										  Lr_TXRD.getNewsharecode(),_workpurpose,Lr_TXRD.getSeqno(),
										  Lr_MXRD.getXrreftype(),Lr_MXRD.getXrrefdate(),Lr_MXRD.getXrrefno(),_pdate,Lr_TXRD.getPaydate(),
										  Lr_MXRD.getCompunitconfirm(),Lr_MXRD.getCompunitconfirm().multiply(Lr_TXRD.getPrice()));
				}

				Ex_UpdMXRD2(conn,_pdate,Lr_MXRD);
			}
			else
			{
				// With 1X generation off, the XR reference is cleared so the posted row carries
				// none.
				Lr_MXRD.setXrreftype(null);
				Lr_MXRD.setXrrefdate(null);
				Lr_MXRD.setXrrefno(null);
			}
			Ex_UpdMXRD2(conn,_pdate,Lr_MXRD);
		}
		rs_mxrd.close();

		Ex_UpdMXRD10(conn,_pdate,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
	}

	private HashMap sbxp210_postmcsd_1Xto0X(Connection conn, Connection refconn,
											String _custacct, String _custcode, String _account, String _sharecode, String _purpose,
											String _rxreftype, Date _rxrefdate, String _rxrefno, Date _tdate,
											TXRDContent Lr_TXRD) throws Exception
	{
		// Moves a customer's held 1X lots for the xrdate out under the RX reference and into a 0X
		// lot. It returns the totals under "sumunit", "sumamtmake" and "sumcost". Lots are marked
		// out and matured on the event date, or on the day before when PS.RXRealToday is not "0".
		BigDecimal _positiveunit = G_zero, _negativeunit = G_zero;
		BigDecimal _mavgamt = G_zero, _fifoamt = G_zero;
		Date _btdate = dblib.getDimTime(refconn,_tdate,-1);

		ResultSet rs_mcsd = null;
		boolean _foundmcsd = false;

		MCSDContent Lr_MCSD = new MCSDContent();
		Lr_MCSD.init(getGlobal());

		MCSDContent Lr_MCSD_OLD = new MCSDContent();
		Lr_MCSD_OLD.init(getGlobal());

		int i = 1;
		BigDecimal _sumunit = G_zero, _sumamtmake = G_zero,_sumcost = G_zero;
		BigDecimal _sumunit2 = G_zero, _sumamtmake2 = G_zero,_sumcost2 = G_zero;

		// Totals include lots stored with sequence 0, while the loop below walks only this
		// sequence's lots, so the first lot carries the whole total out.
		rs_mcsd = C_SelMCSD4(conn,_custacct,_custcode,_sharecode,_purpose,Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		if(rs_mcsd != null && rs_mcsd.next())
		{
			_sumunit = rs_mcsd.getBigDecimal("s_inunit");
			_sumamtmake = rs_mcsd.getBigDecimal("s_inamtmake");
			_sumcost = rs_mcsd.getBigDecimal("s_incost");
			if(_sumunit == null) _sumunit = G_zero;
			if(_sumamtmake == null) _sumamtmake = G_zero;
			if(_sumcost == null) _sumcost = G_zero;
		}
		rs_mcsd.close();

		G_msg = "Change 1X to 0X of customer ["+_custacct+"-"+_custcode+"] PP["+_purpose+"] Unit["+_sumunit+"]";
		dumpLog(G_msg);

		rs_mcsd = C_SelMCSD6(conn,_custacct,_custcode,_sharecode,_purpose,Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
		while(rs_mcsd.next())
		{
			Lr_MCSD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.fetchResult(rs_mcsd);
			Lr_MCSD_OLD.setOuttype(_rxreftype);
			Lr_MCSD_OLD.setOutdate(_rxrefdate);
			Lr_MCSD_OLD.setOutno(_rxrefno);
			Lr_MCSD_OLD.setOutseqno(i);
			Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose());

			if(fsutil.eq(PS.RXRealToday,"0"))
			{
				Lr_MCSD_OLD.setOutrealdate(_tdate);
			}
			else
			{
				Lr_MCSD_OLD.setOutrealdate(_btdate);
			}

			// Out units are the total minus the in units of earlier lots: lots of 100 and 50 with
			// total 150 get 150 and 50. The out amount follows the same rule.
			Lr_MCSD_OLD.setOutunit(_sumunit.subtract(_sumunit2));
			_sumunit2 = _sumunit2.add(Lr_MCSD_OLD.getInunit());

			Lr_MCSD_OLD.setOutamt(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setOutamtmake(_sumamtmake.subtract(_sumamtmake2));
			_sumamtmake2 = _sumamtmake2.add(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setOutcost(_sumcost.subtract(_sumcost2));
			_sumcost2 = _sumcost2.add(Lr_MCSD_OLD.getIncost());

			Lr_MCSD_OLD.setOutcommbroker(Lr_MCSD_OLD.getIncommbroker());
			Lr_MCSD_OLD.setOutvatbroker(Lr_MCSD_OLD.getInvatbroker());
			Lr_MCSD_OLD.setOutcommsub(Lr_MCSD_OLD.getIncommsub());
			Lr_MCSD_OLD.setOutvatsub(Lr_MCSD_OLD.getInvatsub());
			Lr_MCSD_OLD.setOutduty(Lr_MCSD_OLD.getInduty());

			Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());
			Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());
			Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());

			if(fsutil.eq(PS.RXRealToday,"0"))
			{
				Lr_MCSD_OLD.setMatdate(_tdate);
			}
			else
			{
				Lr_MCSD_OLD.setMatdate(_btdate);
			}
			Lr_MCSD_OLD.setMatpaidamt(Lr_MCSD_OLD.getPaidamt());

			Lr_MCSD_OLD.setMatinamt(Lr_MCSD_OLD.getInamt());
			Lr_MCSD_OLD.setMatinamtmake(Lr_MCSD_OLD.getInamtmake());
			Lr_MCSD_OLD.setMatincommbroker(Lr_MCSD_OLD.getIncommbroker());
			Lr_MCSD_OLD.setMatinvatbroker(Lr_MCSD_OLD.getInvatbroker());
			Lr_MCSD_OLD.setMatinvatsub(Lr_MCSD_OLD.getInvatsub());
			Lr_MCSD_OLD.setMatinduty(Lr_MCSD_OLD.getInduty());
			Lr_MCSD_OLD.setMatincommsub(Lr_MCSD_OLD.getIncommsub());

			Lr_MCSD_OLD.setMatoutamt(Lr_MCSD_OLD.getOutamt());
			Lr_MCSD_OLD.setMatoutamtmake(Lr_MCSD_OLD.getOutamtmake());
			Lr_MCSD_OLD.setMatoutcommbroker(Lr_MCSD_OLD.getOutcommbroker());
			Lr_MCSD_OLD.setMatoutvatbroker(Lr_MCSD_OLD.getOutvatbroker());
			Lr_MCSD_OLD.setMatoutvatsub(Lr_MCSD_OLD.getOutvatsub());
			Lr_MCSD_OLD.setMatoutduty(Lr_MCSD_OLD.getOutduty());
			Lr_MCSD_OLD.setMatoutcommsub(Lr_MCSD_OLD.getOutcommsub());
			Lr_MCSD_OLD.setMatcost(G_zero);

			Lr_MCSD_OLD.setDirect("0"); // rx send
			Lr_MCSD_OLD.update(conn);

			// Summary, HTU and the new lot are handled once, on the first lot, using its out
			// figures, which already cover the whole total.
			if(i == 1)
			{
				// update mcsm moving 1X out
				EntityData edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),
						Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutpurpose(),
						Lr_MCSD_OLD.getOutunit().multiply(BigDecimal.ONE.negate()),G_zero,
						Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()),
						Lr_MCSD_OLD.getOutamtmake().multiply(BigDecimal.ONE.negate()));
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt = edata.getBigDecimal("mavgamt");
				_fifoamt = edata.getBigDecimal("fifoamt");
				// update htu
				htulib.postscust_ht(conn, refconn, Lr_MCSD_OLD.getOuttype(), Lr_MCSD_OLD.getOutdate(), Lr_MCSD_OLD.getOutno(),
						Lr_MCSD_OLD.getOutpurpose(), Lr_MCSD_OLD.getCustacct(), Lr_MCSD_OLD.getCustcode(), Lr_MCSD_OLD.getAccount(),
						Lr_MCSD_OLD.getSharecode(), Lr_MCSD_OLD.getOutunit(), Lr_MCSD_OLD.getOutamtmake(),
						Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10,RoundingMode.HALF_UP), "0", _positiveunit,
						_negativeunit, _mavgamt, _fifoamt, _tdate);

				// insert or update the new MCSD
				Lr_MCSD.setIntype(_rxreftype);
				Lr_MCSD.setIndate(_rxrefdate);
				Lr_MCSD.setInno(_rxrefno);
				Lr_MCSD.setInseqno(1);
				// Purposes 17 and 19 take the sequence's trade purpose; 11 becomes "2" plus its
				// second digit (21); others become "0" plus the second digit.
				if(butil.isInset(_purpose,"17,19"))
				{
					Lr_MCSD.setInpurpose(Lr_TXRD.getXtradepurpose());
				}
				else if(fsutil.eq(_purpose,"11"))
				{
					Lr_MCSD.setInpurpose("2"+Lr_MCSD.getInpurpose().substring(1,2));
				}
				else
				{
					Lr_MCSD.setInpurpose("0"+Lr_MCSD.getInpurpose().substring(1,2));
				}

				if(fsutil.eq(PS.RXRealToday,"0"))
				{
					Lr_MCSD.setInrealdate(_tdate);
				}
				else
				{
					Lr_MCSD.setInrealdate(_btdate);
				}

				Lr_MCSD.setInunit(Lr_MCSD_OLD.getOutunit());
				Lr_MCSD.setInamtmake(Lr_MCSD_OLD.getOutamtmake());
				Lr_MCSD.setIncost(Lr_MCSD_OLD.getOutamtmake());
				Lr_MCSD.setAvgdate(_tdate);

				_foundmcsd = C_SelMCSD7(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getSharecode(),Lr_MCSD.getIntype(),
										Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose());
				// An unclosed lot with the same RX key is rewritten; otherwise a new one is
				// inserted, so rerunning with the same reference keeps a single row.
				if(_foundmcsd == true)
				{
					Ex_UpdMCSD4(conn,Lr_MCSD);
				}
				else
				{
					Lr_MCSD.insert(conn);
				}

				// update mcsm moving into the new purpose
				edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
						Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),
						Lr_MCSD.getInpurpose(),Lr_MCSD.getInunit(),G_zero,Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt = edata.getBigDecimal("mavgamt");
				_fifoamt = edata.getBigDecimal("fifoamt");

				// update htu
				htulib.postscust_ht(conn, refconn, Lr_MCSD.getIntype(), Lr_MCSD.getIndate(), Lr_MCSD.getInno(),
						Lr_MCSD.getInpurpose(), Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), Lr_MCSD.getAccount(),
						Lr_MCSD.getSharecode(), Lr_MCSD.getInunit(), Lr_MCSD.getInamtmake(),
						Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP), "1", _positiveunit,
						_negativeunit, _mavgamt, _fifoamt, _tdate);
			}

			i = i + 1;
		}
		rs_mcsd.close();

		if(_sumunit == null)
		{
			_sumunit = G_zero;
			_sumamtmake = G_zero;
			_sumcost = G_zero;
		}

		HashMap _hash = new HashMap();
		_hash.put("sumunit",_sumunit);
		_hash.put("sumamtmake",_sumamtmake);
		_hash.put("sumcost",_sumcost);

		return _hash;
	}
	

	/*------------------------------------------------------------------*/
	/***
	 * Replace average value ต้นทุน โดยยิง fifo สำหรับ account เดิม เข้ามาใหม่
	 */
	private void sbxp210_replace_avgvalues1(Connection conn,Connection refconn,String _custacct,String _custcode,String _account,String _sharecode,String _purpose,String _xtradepp,
			                                Date _xdate,Date _closedate,String _rxreftype,Date _rxrefdate,String _rxrefno,
			                                Date _tdate,BigDecimal _sumunit,BigDecimal _sumamtmake,BigDecimal _sumcost)throws Exception{
		// Closes each held lot counted by C_SelMCSD5 under the XO type at its own values, then
		// reopens it with the same date and number. The reopened lot adds a share of the moved
		// units, amount and cost proportional to its units. The lot that matches the remaining
		// base takes whatever is left, so rounding never loses anything.
		MCSDContent      Lr_MCSD            = new MCSDContent();Lr_MCSD.init(getGlobal());
		MCSDContent      Lr_MCSD_OLD        = new MCSDContent();Lr_MCSD_OLD.init(getGlobal());
		BigDecimal       _summom            = G_zero;//ยอดซื้อสะสม
		BigDecimal       _summom2           = G_zero;
		BigDecimal       _newunit           = G_zero,_tmpunit = G_zero;
		BigDecimal       _newamtmake        = G_zero;
		BigDecimal       _newcost           = G_zero;
		BigDecimal       _positiveunit      = G_zero;
		BigDecimal       _negativeunit      = G_zero;
		BigDecimal       _mavgamt           = G_zero;
		BigDecimal       _fifoamt           = G_zero;
		
		//ดึงยอดคงเหลือจาก MCSM
		ResultSet rs_mcsm  = C_SelMCSM2(conn,_custacct,_custcode,_sharecode,_xtradepp); 
		// The summary values read here are overwritten by the results of updateMcsm before they
		// are used anywhere.
		if ((rs_mcsm!=null)&&(rs_mcsm.next())){
			_positiveunit = rs_mcsm.getBigDecimal("s_positiveunit");
			_negativeunit = rs_mcsm.getBigDecimal("s_negativeunit");
			_mavgamt      = rs_mcsm.getBigDecimal("s_mavgamt");
			_fifoamt      = rs_mcsm.getBigDecimal("s_fifoamt");
		}//if
		rs_mcsm.close();
		
		//ยอดซื้อ สะสมของบัญชีเดิม
		ResultSet rs_mcsd = C_SelMCSD5(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
		if ((rs_mcsd!=null)&&(rs_mcsd.next())){
			_summom = rs_mcsd.getBigDecimal("s_inunit");
			if (_summom==null) _summom = G_zero;
		}//if
		rs_mcsd.close();
		
		//กลับเอา ตัดยอด MCSD ทั้งหมดของ "บัญชีเดิม" นั้น แล้ว ดูดข้อมูลมา ตัดมาก่อน
		if (fsutil.gt(_summom,G_zero)){
			rs_mcsd = C_SelMCSD8(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_closedate);
			while(rs_mcsd.next()){
				Lr_MCSD.fetchResult(rs_mcsd);
				Lr_MCSD_OLD.fetchResult(rs_mcsd);
							
				//ตัด avg store mcsd old
				Lr_MCSD_OLD.setOuttype(G_XO_reftype);                  	
				Lr_MCSD_OLD.setOutdate(Lr_MCSD_OLD.getIndate());       	
				Lr_MCSD_OLD.setOutno(Lr_MCSD_OLD.getInno());           	
				Lr_MCSD_OLD.setOutseqno(1);     
				Lr_MCSD_OLD.setOutpurpose(Lr_MCSD_OLD.getInpurpose()); 

				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD_OLD.setOutrealdate(_tdate);               
				}//if
				else {
					Lr_MCSD_OLD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1));                   
				}//else                                                                                          
				Lr_MCSD_OLD.setOutunit(Lr_MCSD_OLD.getInunit());                           	
				Lr_MCSD_OLD.setOutamt(Lr_MCSD_OLD.getInamt());                             	
				Lr_MCSD_OLD.setOutamtmake(Lr_MCSD_OLD.getInamtmake());               	
				Lr_MCSD_OLD.setOutcost(Lr_MCSD_OLD.getInamt());            	
				Lr_MCSD_OLD.setOutcommbroker(G_zero);                           	
				Lr_MCSD_OLD.setOutvatbroker(G_zero);                                	
				Lr_MCSD_OLD.setOutcommsub(G_zero);                                  	
				Lr_MCSD_OLD.setOutvatsub(G_zero);                                   	
				Lr_MCSD_OLD.setOutduty(G_zero);	  

				//mature
				Lr_MCSD_OLD.setMatunit(Lr_MCSD_OLD.getInunit());           	
				Lr_MCSD_OLD.setMatamtold(Lr_MCSD_OLD.getInamtold());             	
				Lr_MCSD_OLD.setMatpaidamtold(Lr_MCSD_OLD.getPaidamtold());             	
				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD_OLD.setMatdate(_tdate);              	
				}//if
				else {
					Lr_MCSD_OLD.setMatdate(dblib.getDimTime(refconn,_tdate,-1));                   
				}//else                                                                               
				Lr_MCSD_OLD.setMatpaidamt(Lr_MCSD_OLD.getPaidamt());            	
				Lr_MCSD_OLD.setMatinamt(Lr_MCSD_OLD.getInamt());              	
				Lr_MCSD_OLD.setMatinamtmake(Lr_MCSD_OLD.getInamtmake());        	
				Lr_MCSD_OLD.setMatincommbroker(Lr_MCSD_OLD.getIncommbroker());
				Lr_MCSD_OLD.setMatinvatbroker(Lr_MCSD_OLD.getInvatbroker());  	
				Lr_MCSD_OLD.setMatinvatsub(Lr_MCSD_OLD.getInvatsub());          	
				Lr_MCSD_OLD.setMatinduty(Lr_MCSD_OLD.getInduty());           	
				Lr_MCSD_OLD.setMatincommsub(Lr_MCSD_OLD.getIncommsub());        	
				Lr_MCSD_OLD.setMatoutamt(Lr_MCSD_OLD.getOutamt());             	
				Lr_MCSD_OLD.setMatoutamtmake(Lr_MCSD_OLD.getOutamtmake());       	
				Lr_MCSD_OLD.setMatoutcommbroker(Lr_MCSD_OLD.getOutcommbroker()); 	
				Lr_MCSD_OLD.setMatoutvatbroker(Lr_MCSD_OLD.getOutvatbroker());   	
				Lr_MCSD_OLD.setMatoutvatsub(Lr_MCSD_OLD.getOutvatsub());         	
				Lr_MCSD_OLD.setMatoutduty(Lr_MCSD_OLD.getOutduty());            	
				Lr_MCSD_OLD.setMatoutcommsub(Lr_MCSD_OLD.getOutcommsub());       	
				Lr_MCSD_OLD.setMatcost(Lr_MCSD_OLD.getInamtmake());                   
				Lr_MCSD_OLD.setDirect("0");

				Lr_MCSD_OLD.update(conn); 
					
				//*** เร่ิมยิง fifo avg ก่อน ****
				EntityData edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getInunit().multiply(BigDecimal.ONE.negate()),
						G_zero,Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD_OLD.getInamtmake().multiply(BigDecimal.ONE.negate()));
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt      = edata.getBigDecimal("mavgamt");
				_fifoamt      = edata.getBigDecimal("fifoamt");
				
				//Hold total share and average 
				htulib.postscust_ht( conn,refconn,Lr_MCSD_OLD.getOuttype(), Lr_MCSD_OLD.getOutdate(),Lr_MCSD_OLD.getOutno(),Lr_MCSD_OLD.getOutpurpose(),
						 Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount(),Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getOutunit(),
						 Lr_MCSD_OLD.getOutamtmake(),Lr_MCSD_OLD.getOutamtmake().divide(Lr_MCSD_OLD.getOutunit(),10,RoundingMode.HALF_UP),"0",_positiveunit,_negativeunit
						 ,_mavgamt,_fifoamt,_tdate);//ขายที่ cost ตามเดิม
			
				//**** เอาเข้า choking avg ใหม่ ยกเป็น total share , trans
				Lr_MCSD.setIntype(Lr_MCSD_OLD.getOuttype());
				Lr_MCSD.setIndate(Lr_MCSD_OLD.getOutdate());
				Lr_MCSD.setInno(Lr_MCSD_OLD.getOutno());
						
				//** ลบ avg ของ record นี้ออกไป ด้วย distribute share(ตามสัดส่วน ยอด ของ sumunit)
				//_ssummom สำหรับ หารตามสัดส่วน
				BigDecimal _ssummom = _summom.subtract(_summom2);
				//กรณีความสัมพันธ์ record เดียว ให้ fixed 
				if (fsutil.eq(Lr_MCSD.getInunit(),_ssummom)){
					_newunit    = _sumunit;
					_newamtmake = _sumamtmake;
					_newcost    = _sumcost;
				}//if
				//กำหนดให้เป็นสัดส่วน sumamt ของ _ssummom ตามค่า mcsd/_ssummom
				else {
					_tmpunit        = _sumunit.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
					_newunit        = _tmpunit;
					_newamtmake     = _sumamtmake.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);
					_newcost        = _sumcost.multiply(Lr_MCSD.getInunit()).divide(_ssummom,10,RoundingMode.HALF_UP);					
				}//else
				
				//set ค่าที่สะสม ไว้
				_sumunit    = _sumunit.subtract(_newunit);
				_sumamtmake = _sumamtmake.subtract(_newamtmake);
				_sumcost    = _sumcost.subtract(_newcost);
				// The base shrinks by each lot's original units, so the next proportion is taken
				// against what is still undistributed.
				_summom2    = _summom2.add(Lr_MCSD.getInunit());//ยอดที่ใช้โดยเอาไป distribute แล้ว
				
				Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_newunit));
				Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_newamtmake));
				Lr_MCSD.setIncost(Lr_MCSD.getIncost().add(_newcost));
												
				if (fsutil.eq(PS.RXRealToday,"0")==true){
					Lr_MCSD.setInrealdate(_tdate);               
				}//if
				else {
					Lr_MCSD.setInrealdate(dblib.getDimTime(refconn,_tdate,-1));
				}//else                         
				Lr_MCSD.setInseqno(1);
				Lr_MCSD.setAvgdate(_tdate);
				
				Lr_MCSD.insert(conn);
				
				edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose(),Lr_MCSD.getInunit(),
							G_zero,Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake());
			
				_positiveunit = edata.getBigDecimal("posunit");
				_negativeunit = edata.getBigDecimal("negunit");
				_mavgamt      = edata.getBigDecimal("mavgamt");
				_fifoamt      = edata.getBigDecimal("fifoamt");
				
				//เอาเข้า choking avg ใหม่ ยิง hold stock
				htulib.postscust_ht( conn,refconn,Lr_MCSD.getIntype(), Lr_MCSD.getIndate(),Lr_MCSD.getInno(),Lr_MCSD.getInpurpose(),
						 Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount(),Lr_MCSD.getSharecode(),Lr_MCSD.getInunit(),
						 Lr_MCSD.getInamtmake(),Lr_MCSD.getInamtmake().divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP),"1",_positiveunit,_negativeunit
						 ,_mavgamt,_fifoamt,_tdate);
							
			}//while
			rs_mcsd.close();	
		}
	}

  /** Sums the MCSD in-values of one customer, share and purpose, posts them out and returns the sums. */
  private HashMap sbxp210_sum_avgvalues1(Connection conn,Connection refconn, String _custacct ,String _custcode ,String _account,String _sharecode
      , String _purpose,Date _xdate, Date _closedate ,int _seqno , String _xtradepp
      , String _rxreftype, Date _rxrefdate, String _rxrefno,Date _tdate, BigDecimal _positiveunit
      ,BigDecimal _negativeunit, BigDecimal _mavgamt, BigDecimal _fifoamt) throws Exception  {
    MCSDContent Lr_MCSD = new MCSDContent() ;
    Lr_MCSD.init(this.getGlobal());
    MCSDContent Lr_MCSD_OLD = new MCSDContent() ;
    Lr_MCSD_OLD.init(this.getGlobal());
    BigDecimal _sumunit = G_zero ;
    BigDecimal _sumamtmake = G_zero ;
    BigDecimal _sumcost = G_zero ;
    BigDecimal _sumunit2 = G_zero ;
    BigDecimal _sumamtmake2 = G_zero ;
    BigDecimal _summom = G_zero ;
    String _tpurpose = null ;
    int i = 1 ;
    EntityData edata = null ;
    boolean _foundmcsd = false ;

    HashMap _hash = null ;
    ResultSet rs_mcsd = C_SelMCSD4(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_seqno) ;
    if (rs_mcsd != null){
      if (rs_mcsd.next()){
        _sumunit = rs_mcsd.getBigDecimal("s_inunit") ;
        _sumamtmake = rs_mcsd.getBigDecimal("s_inamtmake") ;
        _sumcost = rs_mcsd.getBigDecimal("s_incost") ;
        if (_sumunit == null)
          _sumunit = G_zero ;
        if (_sumamtmake == null)
          _sumamtmake = G_zero ;
      }
    }
    rs_mcsd.close();
    G_msg = "Sum of MCSD Customer ["+_custacct+"-"+_custcode+"] Share ["+_sharecode+"]" ;
    this.dumpLog(G_msg);
    G_msg = "Purpose ["+_purpose+"] Xrdate ["+_xdate+"]" ;
    this.dumpLog(G_msg);
    G_msg = "Unit ["+_sumunit+"] Amtmake ["+_sumamtmake+"]" ;
    this.dumpLog(G_msg);
    // The target purpose is "0" plus the rest, so 12 looks at 02; _summom is the units already
    // held there under the C_SelMCSD5 rules.
    _tpurpose = "0"+_purpose.substring(1,_purpose.length()-0) ;
    rs_mcsd = C_SelMCSD5(conn,_custacct,_custcode,_sharecode,_tpurpose,_xdate,_closedate) ;
    if (rs_mcsd != null)
      if (rs_mcsd.next()){
        _summom = rs_mcsd.getBigDecimal("s_inunit") ;
        if (_summom == null)
          _summom = G_zero ;
      }
    rs_mcsd.close();
    rs_mcsd = C_SelMCSD6(conn,_custacct,_custcode,_sharecode,_purpose,_xdate,_seqno) ;
    while (rs_mcsd.next()) {
      Lr_MCSD.fetchResult(rs_mcsd) ;
      Lr_MCSD_OLD.fetchResult(rs_mcsd) ;
      Lr_MCSD.setOuttype(_rxreftype) ;
      Lr_MCSD.setOutdate(_rxrefdate) ;
      Lr_MCSD.setOutno(_rxrefno) ;
      Lr_MCSD.setOutseqno(i) ;
      Lr_MCSD.setOutpurpose(Lr_MCSD.getInpurpose()) ;
      if (fsutil.eq(PS.RXRealToday,"0"))
        Lr_MCSD.setOutrealdate(_tdate) ;
      else
        Lr_MCSD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1)) ;
      // Out units use the same running rule as the 1X-to-0X move: the first lot carries the whole
      // total and each later one the total minus earlier in units.
      Lr_MCSD.setOutunit(_sumunit.subtract(_sumunit2)) ;
      _sumunit2 = _sumunit2.add(Lr_MCSD.getInunit()) ;
      Lr_MCSD.setOutamt(Lr_MCSD.getInamt()) ;
      Lr_MCSD.setOutamtmake(_sumamtmake.subtract(_sumamtmake2)) ;
      _sumamtmake2 = _sumamtmake2.add(Lr_MCSD.getInamtmake()) ;
      // Out cost copies each lot's own cost, whereas the out amount follows the running total.
      Lr_MCSD.setOutcost(Lr_MCSD.getIncost()) ;
      Lr_MCSD.setOutcommbroker(Lr_MCSD.getIncommbroker()) ;
      Lr_MCSD.setOutvatbroker(Lr_MCSD.getInvatbroker()) ;
      Lr_MCSD.setOutcommsub(Lr_MCSD.getIncommsub()) ;
      Lr_MCSD.setOutvatsub(Lr_MCSD.getInvatsub()) ;
      Lr_MCSD.setOutduty(Lr_MCSD.getInduty()) ;
      Lr_MCSD.setMatunit(Lr_MCSD.getInunit()) ;
      Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold()) ;
      Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold()) ;
      if (fsutil.eq(PS.RXRealToday,"0"))
        Lr_MCSD.setMatdate(_tdate) ;
      else
        Lr_MCSD.setMatdate(dblib.getDimTime(refconn,_tdate,-1)) ;
      Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt()) ;
      Lr_MCSD.setMatinamt(Lr_MCSD.getInamt()) ;
      Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake()) ;
      Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker()) ;
      Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker()) ;
      Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub()) ;
      Lr_MCSD.setMatinduty(Lr_MCSD.getInduty()) ;
      Lr_MCSD.setMatincommsub(Lr_MCSD.getIncommsub()) ;
      Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt()) ;
      Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake()) ;
      Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker()) ;
      Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker()) ;
      Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub()) ;
      Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty()) ;
      Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcommsub()) ;
      Lr_MCSD.setMatcost(G_zero) ;
      Lr_MCSD.setDirect("0") ;
      Lr_MCSD.update(conn) ;
      if (i == 1) {
        edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount()
            ,Lr_MCSD.getSharecode(),Lr_MCSD.getOutpurpose(), Lr_MCSD.getOutunit().multiply(BigDecimal.ONE.negate())
            ,G_zero,Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate())) ;
        _positiveunit = edata.getBigDecimal("posunit") ;
        _negativeunit = edata.getBigDecimal("negunit") ;
        _mavgamt = edata.getBigDecimal("mavgamt") ;
        _fifoamt = edata.getBigDecimal("fifoamt") ;
        htulib.postscust_ht(conn,refconn,Lr_MCSD.getOuttype(),Lr_MCSD.getOutdate(),Lr_MCSD.getOutno()
            ,Lr_MCSD.getOutpurpose(),Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount()
            ,Lr_MCSD.getSharecode(),Lr_MCSD.getOutunit(),Lr_MCSD.getOutamtmake(),Lr_MCSD.getOutamtmake().divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
            ,"0",_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate) ;
        // Only when nothing is held in the target purpose is the RX lot added here. Otherwise the
        // caller's sbxp210_replace_avgvalues1 folds the units into the existing lots.
        if (fsutil.eq(_summom,G_zero)) {
          G_msg = "Add RX" ;
          this.dumpLog(G_msg);
          Lr_MCSD_OLD.setIntype(_rxreftype) ;
          Lr_MCSD_OLD.setIndate(_rxrefdate) ;
          Lr_MCSD_OLD.setInno(_rxrefno) ;
          Lr_MCSD_OLD.setInseqno(1) ;
          // Same purpose mapping as elsewhere: 17 and 19 take the trade purpose, 11 becomes 21,
          // others become "0" plus the second digit.
          if (butil.isInset(_purpose,"17,19"))
            Lr_MCSD_OLD.setInpurpose(_xtradepp) ;
          else if (fsutil.eq(_purpose,"11"))
            Lr_MCSD_OLD.setInpurpose("2"+Lr_MCSD_OLD.getInpurpose().substring(1,Lr_MCSD_OLD.getInpurpose().length()-0)) ;
          else
            Lr_MCSD_OLD.setInpurpose("0"+Lr_MCSD_OLD.getInpurpose().substring(1,Lr_MCSD_OLD.getInpurpose().length()-0)) ;
          if (fsutil.eq(PS.RXRealToday,"0"))
            Lr_MCSD_OLD.setInrealdate(_tdate) ;
          else
            Lr_MCSD_OLD.setInrealdate(dblib.getDimTime(refconn,_tdate,-1)) ;
          Lr_MCSD_OLD.setAvgdate(_tdate) ;
          _foundmcsd = C_SelMCSD7(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getSharecode()
              ,Lr_MCSD_OLD.getIntype(),Lr_MCSD_OLD.getIndate(),Lr_MCSD_OLD.getInno(),Lr_MCSD_OLD.getInpurpose()) ;
          if (_foundmcsd)
            Ex_UpdMCSD4(conn,Lr_MCSD_OLD) ;
          else
            Lr_MCSD_OLD.insert(conn) ;
          edata = xlib.updateMcsm(conn,Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount()
              ,Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getInunit(),G_zero
              ,Lr_MCSD_OLD.getInamtmake(),Lr_MCSD_OLD.getInamtmake()) ;
          _positiveunit = edata.getBigDecimal("posunit") ;
          _negativeunit = edata.getBigDecimal("negunit") ;
          _mavgamt = edata.getBigDecimal("mavgamt") ;
          _fifoamt = edata.getBigDecimal("fifoamt") ;
          htulib.postscust_ht(conn,refconn,Lr_MCSD_OLD.getIntype(),Lr_MCSD_OLD.getIndate(),Lr_MCSD_OLD.getInno()
              ,Lr_MCSD_OLD.getInpurpose(),Lr_MCSD_OLD.getCustacct(),Lr_MCSD_OLD.getCustcode(),Lr_MCSD_OLD.getAccount()
              ,Lr_MCSD_OLD.getSharecode(),Lr_MCSD_OLD.getInunit(),Lr_MCSD_OLD.getInamtmake(),Lr_MCSD_OLD.getInamtmake().divide(Lr_MCSD_OLD.getInunit(),10, RoundingMode.HALF_UP)
              ,"1",_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate) ;
        }
      }
      i++ ;
    }
    rs_mcsd.close();
    _hash = new HashMap() ;
    _hash.put("sumunit", _sumunit)  ;
    _hash.put("sumamtmake", _sumamtmake)  ;
    _hash.put("sumcost", _sumcost)  ;
    return _hash;
  }

  /**
   * Counts rows of the named table for a share and xdate; the table name is put straight into the
   * SQL text, so it must be a plain table name.
   */
  int sbxp210_countTX(Connection conn,String _sharecode ,Date _xdate ,String _tabname) throws Exception {
    int result = 0 ;
    KnSQL knsql = new KnSQL(this) ;
    knsql.append("select count(*) s_count ");
    knsql.append("  from "+_tabname+" ") ;
    knsql.append(" where s_sharecode = ?s_sharecode ") ;
    knsql.append("   and s_xdate     = ?s_xdate ") ;
    knsql.setParameter("s_sharecode", _sharecode) ;
    knsql.setParameter("s_xdate", _xdate) ;
    ResultSet rs = knsql.executeQuery(conn) ;
    if (rs != null)
      if (rs.next()) {
        result = rs.getInt("s_count") ;
      }
    rs.close();
    return result ;
  }

  /** Inserts or updates MXR rows from the HTR holdings of one TXR; returns one if any holding was found, else zero. */
  public BigDecimal calmxr_adjPT(Connection conn,Connection refconn,TXRContent Lr_TXR ,Date _pdate) throws Exception {
    // _havecust1 becomes one on the first HTR group and stays there, whatever later groups do.
    MXRContent Lr_MXR = new MXRContent() ;
    Lr_MXR.init(this.getGlobal());
    BigDecimal _tempzero = G_zero ;
    boolean _foundflag = false ;
    Date _tempdate = dblib.getDimTime(refconn,Lr_TXR.getXdate(),-1) ;
    String Lr_HTR_custacct = null;
    String Lr_HTR_custcode = null;
    String Lr_HTR_account = null;
    String Lr_HTR_sharecode = null;
    String Lr_HTR_purpose = null;
    String Lr_HTR_reftype = null;
    String Lr_HTR_refgrpflag = null;
    BigDecimal Lr_HTR_unit = G_zero ;
    int Lr_HTR_dueday = 3 ;
    share = slib.getSharecodeInfo(conn,Lr_TXR.getSharecode()) ;
    String _board = share.getBoard() ;
    String _xchgmkt = share.getXchgmkt() ;
    String _custtype = null ;
    String _xrname = null ;
    int i = 0 ;
    BigDecimal _havecust1 = G_zero ;
    TXX2Content txx = null ;
    ResultSet rs_htr = C_SelHTR1(conn,Lr_TXR.getSharecode(),_pdate,Lr_TXR.getClosedate()) ;
    while (rs_htr.next()) {
      Lr_HTR_custacct = rs_htr.getString("s_custacct") ;
      Lr_HTR_custcode = rs_htr.getString("s_custcode") ;
      Lr_HTR_account = rs_htr.getString("s_account") ;
      Lr_HTR_sharecode = rs_htr.getString("s_sharecode") ;
      Lr_HTR_purpose = rs_htr.getString("s_purpose") ;
      Lr_HTR_reftype = rs_htr.getString("s_reftype") ;
      Lr_HTR_dueday = rs_htr.getInt("s_dueday") ;
      Lr_HTR_refgrpflag = rs_htr.getString("s_refgrpflag") ;
      Lr_HTR_unit = rs_htr.getBigDecimal("s_unit") ;
      Lr_MXR = new MXRContent() ;
      Lr_MXR.init(this.getGlobal());
      // Groups with reftype "SE" are negated, so they lower the before-event total instead of
      // raising it.
      if (fsutil.eq(Lr_HTR_reftype,"SE"))
        Lr_HTR_unit = Lr_HTR_unit.multiply(BigDecimal.ONE.negate()) ;
      // When the account and purpose are remapped for XR, the group is posted under the son
      // custacct and son purpose.
      if (xlib.is_chgXacct(conn,"XR",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose)){
        txx = xlib.get_Sonpurpose(conn,"XR",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose) ;
        Lr_HTR_custacct = txx.getSoncustacct() ;
        Lr_HTR_purpose = txx.getSonpurpose() ;
      }
      _xrname = xlib.find_Xname(conn,refconn,Lr_HTR_custacct,Lr_HTR_custcode,_xchgmkt,_board,"XR",Lr_HTR_purpose,_pdate) ;
      cust  = custlib.getCustomerNameInfo(conn,Lr_HTR_custcode) ;
      _custtype = cust.getCusttype() ;
      // When the date dueday bank days after pdate falls before PS.KNDATE, the purpose is forced
      // to 47 for group flags M and P, and to 02 otherwise.
      if (fsutil.lt(dblib.getDimTime(refconn,_pdate,Lr_HTR_dueday),PS.KNDATE)) {
        if (butil.isInset(Lr_HTR_refgrpflag,"M,P"))
          Lr_HTR_purpose = "47" ;
        else
          Lr_HTR_purpose = "02" ;
      }
      // the second pass posts the same unit under purpose "00"
      for (i = 1;i<=2;i++) {
        _foundflag = C_ReSelMXR1(conn,Lr_HTR_sharecode,Lr_TXR.getXdate(),Lr_HTR_account,Lr_HTR_purpose) ;
        // An existing row gets the unit added on the side chosen by the name flag; Ex_ReUpdMXR11
        // also stamps pdate and the user, which later lets C_SelMXR5 pick the row up.
        if (_foundflag) { // <= found mxr
          if (fsutil.eq(_xrname,"1"))
            Ex_ReUpdMXR11(conn,Lr_HTR_unit,_tempzero,this.getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXR.getXdate(),Lr_HTR_account,Lr_HTR_purpose) ;
          else
            Ex_ReUpdMXR11(conn,_tempzero,Lr_HTR_unit,this.getUserid(),_pdate,Lr_HTR_sharecode,Lr_TXR.getXdate(),Lr_HTR_account,Lr_HTR_purpose) ;
        } else {
          Lr_MXR.setSharecode(Lr_TXR.getSharecode()) ;
          Lr_MXR.setXdate(Lr_TXR.getXdate()) ;
          Lr_MXR.setClosedate(Lr_TXR.getClosedate()) ;
          Lr_MXR.setCusttype(_custtype) ;
          Lr_MXR.setCustacct(Lr_HTR_custacct) ;
          Lr_MXR.setCustcode(Lr_HTR_custcode) ;
          Lr_MXR.setAccount(Lr_HTR_account) ;
          Lr_MXR.setPurpose(Lr_HTR_purpose) ;
          // Name flag "1" puts the unit on the customer side; any other value puts it on the
          // company side.
          if (fsutil.eq(_xrname,"1")) {
            Lr_MXR.setCompunitbfxr(G_zero) ;
            Lr_MXR.setCustunitbfxr(Lr_HTR_unit) ;
          } else {
            Lr_MXR.setCompunitbfxr(Lr_HTR_unit) ;
            Lr_MXR.setCustunitbfxr(G_zero) ;
          }
          Lr_MXR.setCustunitdep(G_zero) ;
          Lr_MXR.setCustunitwd(G_zero) ;
          Lr_MXR.setCustduty(G_zero) ;
          Lr_MXR.setCustfee(G_zero) ;
          Lr_MXR.setCustamt(G_zero) ;
          Lr_MXR.setCompunitdep(G_zero) ;
          Lr_MXR.setCompunitwd(G_zero) ;
          Lr_MXR.setCompduty(G_zero) ;
          Lr_MXR.setCompfee(G_zero) ;
          Lr_MXR.setCompamtconfirm(G_zero) ;
          Lr_MXR.setCompamtnew(G_zero) ;
          Lr_MXR.setCustconfirmflag(null) ;
          Lr_MXR.setUserid(this.getUserid()) ;
          Lr_MXR.setUserbranch("00") ;
          Lr_MXR.setEditdate(_pdate) ;
          Lr_MXR.setEdittime(null) ;
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXR.getAccount(),_xchgmkt,_tempdate) ;
          Lr_MXR.setTrxbranch(trx.getTrxbranch()) ;
          Lr_MXR.setTrxmktid(trx.getTrxmktid()) ;
          Lr_MXR.setTrxsettleid(trx.getTrxsettleid()) ;
          Lr_MXR.setTrxteamid(trx.getTrxteamid()) ;
          Lr_MXR.insert(conn) ;
        }
        // After the first pass the purpose becomes "00" for every group, including purposes that
        // roll up under 99 elsewhere.
        Lr_HTR_purpose = "00" ;
      }
      _havecust1 = BigDecimal.ONE ;
    }
    rs_htr.close();
    return _havecust1;
  }

	public void create_mxrd(Connection conn, TXRDContent Lr_TXRD, MXRContent Lr_MXR) throws Exception {
		// Builds or refreshes one MXRD row for an MXR row and sequence. Totals are before-event
		// units plus deposits minus withdrawals on each side: 1000 + 200 - 50 = 1150. A sequence
		// whose old figure is zero gives zero new units, so the ratio is never divided by zero.
		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		BigDecimal _custtotunit = G_zero;
		BigDecimal _comptotunit = G_zero;
		HashMap ch_hash = null;

		//Calculate total unit
		_custtotunit = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep())
				.subtract(Lr_MXR.getCustunitwd());

		_comptotunit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep())
				.subtract(Lr_MXR.getCompunitwd());

		ResultSet rs_mxrd = C_SelMXRD1(conn, Lr_MXR.getSharecode(), Lr_MXR.getXdate()							, Lr_MXR.getAccount(), Lr_MXR.getPurpose()
									, Lr_TXRD.getSeqno());

		if (rs_mxrd!=null && rs_mxrd.next()) {
			Lr_MXRD.fetchResult(rs_mxrd);
			if (!(fsutil.eq(Lr_TXRD.getOld(), G_zero)) ) {  //Sale old

				ch_hash = sbxp210_check_roundup(conn, _custtotunit, Lr_TXRD);
				Lr_MXRD.setCustunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcustunitnew((BigDecimal) ch_hash.get("oddunit"));

				ch_hash = sbxp210_check_roundup(conn, _comptotunit, Lr_TXRD);
				Lr_MXRD.setCompunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcompunitnew((BigDecimal) ch_hash.get("oddunit"));

			} else {
				Lr_MXRD.setCustunitnew(G_zero);
				Lr_MXRD.setOddcustunitnew(G_zero);

				Lr_MXRD.setCompunitnew(G_zero);
				Lr_MXRD.setOddcompunitnew(G_zero);
			}

			// Confirmed units start equal to new units, so an unadjusted row is already complete
			// for confirmation.
			Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
			Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());

			// The odd units returned by sbxp210_check_roundup are replaced with zero here, along
			// with every odd amount and tax, so this step stores whole new units only.
			Lr_MXRD.setOddcustunitnew(G_zero);
			Lr_MXRD.setOddcustunitconfirm(G_zero);
			Lr_MXRD.setOddcustamt(G_zero);
			Lr_MXRD.setOddcompunitnew(G_zero);
			Lr_MXRD.setOddcompunitconfirm(G_zero);
			Lr_MXRD.setOddcompamt(G_zero);
			Lr_MXRD.setOddcusttax(G_zero);
			Lr_MXRD.setOddcomptax(G_zero);

			Ex_UpdMXRD3(conn, Lr_MXRD);
		} else {
			// A new row copies the matching MXR fields through retain and takes the sequence
			// number from the TXRD row.
			Lr_MXRD.retain(Lr_MXR);
			Lr_MXRD.setSeqno(Lr_TXRD.getSeqno());

			if (!(fsutil.eq(Lr_TXRD.getOld(), G_zero)) ) {
				ch_hash = sbxp210_check_roundup(conn, _custtotunit, Lr_TXRD);
				Lr_MXRD.setCustunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcustunitnew((BigDecimal) ch_hash.get("oddunit"));

				ch_hash = sbxp210_check_roundup(conn, _comptotunit, Lr_TXRD);
				Lr_MXRD.setCompunitnew((BigDecimal) ch_hash.get("newunit"));
				Lr_MXRD.setOddcompunitnew((BigDecimal) ch_hash.get("oddunit"));
			} else {
				Lr_MXRD.setCustunitnew(G_zero);
				Lr_MXRD.setOddcustunitnew(G_zero);

				Lr_MXRD.setCompunitnew(G_zero);
				Lr_MXRD.setOddcompunitnew(G_zero);
			}

			Lr_MXRD.setCustunitconfirm(Lr_MXRD.getCustunitnew());
			Lr_MXRD.setCompunitconfirm(Lr_MXRD.getCompunitnew());

			Lr_MXRD.setOddcustunitnew(G_zero);
			Lr_MXRD.setOddcustunitconfirm(G_zero);
			Lr_MXRD.setOddcustamt(G_zero);
			Lr_MXRD.setOddcompunitnew(G_zero);
			Lr_MXRD.setOddcompunitconfirm(G_zero);
			Lr_MXRD.setOddcompamt(G_zero);
			Lr_MXRD.setOddcusttax(G_zero);
			Lr_MXRD.setOddcomptax(G_zero);

			Lr_MXRD.insert(conn);
		}
		rs_mxrd.close();
	}

	//Groups the MXRD rows per customer into the 00/99 purpose;
	//  when _runXTflag is 1, non-cash accounts are posted to XT
	public void create_mxrd00XT(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String _runXTflag
		, String _account) throws Exception {

		// Lr_MXRD0 holds the group being summed; a null custcode means no group has started.
		MXRDContent Lr_MXRD = new MXRDContent();
		Lr_MXRD.init(getGlobal());

		MXRDContent Lr_MXRD0 = new MXRDContent();
		Lr_MXRD0.init(getGlobal());

		MXRDContent Lr_MXRD_TEMP = new MXRDContent();
		Lr_MXRD_TEMP.init(getGlobal());

		MXRContent Lr_MXR0 = new MXRContent();
		Lr_MXR0.init(getGlobal());

		String temp_purpose = null;
		BigDecimal _taxrate = null;
		String tmp_sharecode = null;

		dumpLog("Create MXRD 00.");

		G_msg = new StringBuilder("Sharecode [").append(Lr_TXR.getSharecode())
			.append("] Xdate [").append(bformat.formatDate(Lr_TXR.getXdate(), "dd/MM/yyyy"))
			.append("] Seq [").append(Lr_TXRD.getSeqno())
			.append("]").toString();
		dumpLog(G_msg);

		// Stock type "U" rolls up into 00 and any other type into 99, matching the roll-up
		// purposes on MXR.
		if (fsutil.eq(Lr_TXRD.getStocktype(), "U")) { //Unit
			temp_purpose = "00";
		} else {
			temp_purpose = "99";
		}

		CallableStatement rs_tax = null;
		ResultSet rs_mxrd1 = null;

		ResultSet rs_mxrd2 = C_SelMXRD2(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate()
									, Lr_TXRD.getSeqno(), _account);

		while (rs_mxrd2.next()) {
			Lr_MXRD.fetchResult(rs_mxrd2);

			Lr_MXRD.setPurpose(temp_purpose);

			//the first row starts the first customer group
			if (Lr_MXRD0.getCustcode() == null) {
				Lr_MXRD0.fetchResult(rs_mxrd2);
				Lr_MXRD0.setPurpose(temp_purpose);
			} else if (fsutil.eq(Lr_MXRD0.getCusttype(), Lr_MXRD.getCusttype()) &&
					fsutil.eq(Lr_MXRD0.getCustacct(), Lr_MXRD.getCustacct()) &&
					fsutil.eq(Lr_MXRD0.getCustcode(), Lr_MXRD.getCustcode())) {

				// Rows of the same custtype, custacct and custcode add all eight unit figures into
				// the group; the group keeps the account of its first row.
				Lr_MXRD0.setCustunitconfirm(Lr_MXRD0.getCustunitconfirm()
					.add(Lr_MXRD.getCustunitconfirm()));

				Lr_MXRD0.setCompunitconfirm(Lr_MXRD0.getCompunitconfirm()
					.add(Lr_MXRD.getCompunitconfirm()));

				Lr_MXRD0.setCustunitnew(Lr_MXRD0.getCustunitnew()
					.add(Lr_MXRD.getCustunitnew()));

				Lr_MXRD0.setCompunitnew(Lr_MXRD0.getCompunitnew()
					.add(Lr_MXRD.getCompunitnew()));

				Lr_MXRD0.setOddcustunitconfirm(Lr_MXRD0.getOddcustunitconfirm()
					.add(Lr_MXRD.getOddcustunitconfirm()));

				Lr_MXRD0.setOddcompunitconfirm(Lr_MXRD0.getOddcompunitconfirm()
					.add(Lr_MXRD.getOddcompunitconfirm()));

				Lr_MXRD0.setOddcustunitnew(Lr_MXRD0.getOddcustunitnew()
					.add(Lr_MXRD.getOddcustunitnew()));

				Lr_MXRD0.setOddcompunitnew(Lr_MXRD0.getOddcompunitnew()
					.add(Lr_MXRD.getOddcompunitnew()));
			} else {

				if (Lr_TXRD.getOddpayrate()!=null) {  //if we are pay money

					// Closing a group: the odd amount is confirmed odd units times the pay rate as
					// a whole number, the tax is amount times rate/100 formatted the same way, and
					// the amount is stored net of tax.
					Lr_MXRD0.setOddcustamt(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate())
							, "#############0")));

					Lr_MXRD0.setOddcompamt(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate())
							, "#############0")));

					G_OddTaxType = "3"; // Oddlot Tax

					rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, Lr_TXR.getSharecode());

					_taxrate = rs_tax.getBigDecimal(5);
					rs_tax.close();

					if (_taxrate==null) {
						tmp_sharecode = "000SET";

						rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, tmp_sharecode);

						_taxrate = rs_tax.getBigDecimal(5);
						rs_tax.close();
					}

					if (_taxrate==null) {
						_taxrate = G_zero;
					}

					Lr_MXRD0.setOddcusttax(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED))
							, "#############0")));

					Lr_MXRD0.setOddcomptax(new BigDecimal(bformat.formatDecimal(
						Lr_MXRD0.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED))
							, "#############0")));

					Lr_MXRD0.setOddcustamt(Lr_MXRD0.getOddcustamt().subtract(Lr_MXRD0.getOddcusttax()));

					Lr_MXRD0.setOddcompamt(Lr_MXRD0.getOddcompamt().subtract(Lr_MXRD0.getOddcomptax()));
				} else {
					Lr_MXRD0.setOddcustamt(G_zero);
					Lr_MXRD0.setOddcompamt(G_zero);
				}

				rs_mxrd1 = C_SelMXRD1(conn, Lr_MXRD0.getSharecode(), Lr_MXRD0.getXdate()
									, Lr_MXRD0.getAccount(), Lr_MXRD0.getPurpose()
									, Lr_MXRD0.getSeqno());

				// An existing roll-up row for the group's key is rewritten; otherwise the group is
				// inserted.
				if (rs_mxrd1!=null && rs_mxrd1.next()) {
					Lr_MXRD_TEMP.fetchResult(rs_mxrd1);

					G_msg = new StringBuilder("Upd MXRD ").append(Lr_MXRD0.getPurpose()).append("-")
						.append(Lr_MXRD0.getAccount()).append("-")
						.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
						.toString();
					dumpLog(G_msg);

					Ex_UpdMXRD3(conn, Lr_MXRD0);
				} else {
					G_msg = new StringBuilder("Insert MXRD ").append(Lr_MXRD0.getPurpose()).append(" -")
						.append(Lr_MXRD0.getAccount()).append("-")
						.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
						.toString();
					dumpLog(G_msg);

					Lr_MXRD0.insert(conn);
				}
				rs_mxrd1.close();

				// With _runXTflag "1", accounts outside PS.CASH_ACCTYPE also receive their
				// purpose-09 postings.
				if (fsutil.eq(_runXTflag, "1") &&
					!(butil.isInset(Lr_MXRD0.getCustacct(), PS.CASH_ACCTYPE))) {

					sbxp210_post_updXT(conn, Lr_TXR, Lr_TXRD, Lr_MXRD0);
				}

				// The current row becomes the start of the next group and takes the roll-up
				// purpose as well.
				Lr_MXRD0.fetchResult(rs_mxrd2);
				Lr_MXRD0.setPurpose(temp_purpose);
			}
			Lr_MXRD_TEMP.retain(Lr_MXRD);
		}
		rs_mxrd2.close();

		//write the last customer group
		if (Lr_MXRD0.getCustcode() != null) {
			// The last group is never closed inside the loop, so it is finished here with the same
			// amount, tax, write and XT steps.
			if (Lr_TXRD.getOddpayrate()!=null) { //if pay money

				Lr_MXRD0.setOddcustamt(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcustunitconfirm().multiply(Lr_TXRD.getOddpayrate())
						, "#############0")));

				Lr_MXRD0.setOddcompamt(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcompunitconfirm().multiply(Lr_TXRD.getOddpayrate())
						, "#############0")));

				G_OddTaxType = "3"; // Oddlot Tax

				rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
									, Lr_TXR.getSharecode());

				_taxrate = rs_tax.getBigDecimal(5);
				rs_tax.close();

				if (_taxrate==null) {
					tmp_sharecode = "000SET";

					rs_tax = ex_SelTax1(conn, G_OddTaxType, Lr_MXRD0.getCustcode(), Lr_TXR.getClosedate()
										, tmp_sharecode);

					_taxrate = rs_tax.getBigDecimal(5);
					rs_tax.close();
				}//endif

				if (_taxrate==null) {
					_taxrate = G_zero;
				}//endif

				Lr_MXRD0.setOddcusttax(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcustamt().multiply(_taxrate.divide(G_HUNDRED))
						, "#############0")));

				Lr_MXRD0.setOddcomptax(new BigDecimal(bformat.formatDecimal(
					Lr_MXRD0.getOddcompamt().multiply(_taxrate.divide(G_HUNDRED))
						, "#############0")));

				Lr_MXRD0.setOddcustamt(Lr_MXRD0.getOddcustamt().subtract(Lr_MXRD0.getOddcusttax()));

				Lr_MXRD0.setOddcompamt(Lr_MXRD0.getOddcompamt().subtract(Lr_MXRD0.getOddcomptax()));

			} else {  //ifnot pay money
				Lr_MXRD0.setOddcustamt(G_zero);
				Lr_MXRD0.setOddcompamt(G_zero);
			}//endif

			rs_mxrd1 = C_SelMXRD1(conn, Lr_MXRD0.getSharecode(), Lr_MXRD0.getXdate()
							, Lr_MXRD0.getAccount(), Lr_MXRD0.getPurpose()
							, Lr_MXRD0.getSeqno());

			if (rs_mxrd1 != null && rs_mxrd1.next() ) {
				Lr_MXRD_TEMP.fetchResult(rs_mxrd1);
				G_msg = new StringBuilder("Upd MXRD ")
					.append(Lr_MXRD0.getPurpose()).append("-")
					.append(Lr_MXRD0.getAccount()).append("-")
					.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
					.toString();

				dumpLog(G_msg);

				Ex_UpdMXRD3(conn, Lr_MXRD0);
			} else {
				G_msg = new StringBuilder("Insert MXRD ").append(Lr_MXRD0.getPurpose()).append(" -")
					.append(Lr_MXRD0.getAccount()).append("-")
					.append(Lr_MXRD0.getCompunitnew()).append(Lr_MXRD0.getOddcompunitnew())
					.toString();

				dumpLog(G_msg);
				Lr_MXRD0.insert(conn);
			}//endif
			rs_mxrd1.close();

			if (fsutil.eq(_runXTflag, "1") &&
				!(butil.isInset(Lr_MXRD0.getCustacct(), PS.CASH_ACCTYPE)) ) {
				sbxp210_post_updXT(conn, Lr_TXR, Lr_TXRD, Lr_MXRD0);
			}//endif
		}//endif

		// Reconciliation runs after every roll-up row is written, because it reads them back by
		// custcode.
		sbxp210_adjustnewunit(conn, Lr_TXR, Lr_TXRD, temp_purpose, _account);
	}

	/**
	 * Appends this class name and its revision marker to the parent's version text.
	 */
	@Override
	public String fetchVersion() {
		return super.fetchVersion() + SBXP210S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Read by prepareTCC2 to fill GenStock; null there means "1".
	 */
	public String getBfxdateflag() {
		return getProperty("bfxdateflag");
	}

	/**
	 * Read by prepareTCC2 to fill GenCN; null there means "1".
	 */
	public String getCalxrflag() {
		return getProperty("calxrflag");
	}

	public void initial(Connection conn, Connection refconn, PostSystemValue _ps) throws Exception {

		// Stores the settings object, binds the four libraries to the global bean, and builds the
		// helper posting units. Each helper shares this unit's context through obtain and is
		// initialised on the same connection. Only then does prepareTCC2 load settings and create
		// work tables, so every other public method depends on this call.
		PS = _ps;

		alib = new AccountLibrary(getGlobal());

		slib = new StockLibrary(getGlobal());

		custlib = new CustomerLibrary(getGlobal());

		xlib = new XLibrary(getGlobal());

		sbtp011_6 = new SBTP011S6(getGlobal());
		sbtp011_6.obtain(this);
		sbtp011_6.setProgname(getProgname());
		sbtp011_6.setPostflag("1");
		sbtp011_6.setUserid(getUserid());
		sbtp011_6.setUserbranch(getUserbranch());
		sbtp011_6.initial(conn, PS);

		sbxp110 = new SBXP110S1(getGlobal());
		sbxp110.obtain(this);
		sbxp110.setProgname(getProgname());
		sbxp110.setUserid(getUserid());
		sbxp110.setUserbranch(getUserbranch());
		sbxp110.initial(conn, refconn, PS);

		post_mcq = new SBTP410S1(getGlobal());
		post_mcq.obtain(this);
		post_mcq.setProgname(getProgname());
		post_mcq.setPostflag("1");
		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn, PS);

		htulib = new HTULIB(getGlobal());
		htulib.obtain(this);
		htulib.setUserid(getUserid());
		htulib.setUserbranch(getUserbranch());
		htulib.initial(conn, PS);

		prepareTCC2(conn, refconn);
	}

  public void main_post_calmxrd(Connection conn, Connection refconn, Date _pdate) throws
      Exception {
    // Recomputes entitlements for events whose xdate is tomorrow or that are open on pdate. An
    // event with no XT reference gets one; otherwise its earlier 09 postings are reversed first.
    TXRContent Lr_TXR = new TXRContent();
    Lr_TXR.init(getGlobal());
    TXRDContent Lr_TXRD = new TXRDContent();
    Lr_TXRD.init(getGlobal());
    MXRContent Lr_MXR = new MXRContent();
    Lr_MXR.init(getGlobal());
    Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);
    BigDecimal _custtotunit = G_zero;
    BigDecimal _comptotunit = G_zero;

    ResultSet rs_txr = C_SelTXR2(conn, _tomorrowdate, _pdate);
    while (rs_txr.next()) {
      Lr_TXR.fetchResult(rs_txr);
      G_msg = "Recalculate Share ["+Lr_TXR.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXR.getXdate(),"dd/MM/yyyy")+"]";
      dumpLog(G_msg);
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), "XR", _pdate);

      if(Lr_TXR.getXtreftype()==null)      {
         Lr_TXR.setXtreftype(G_XT_reftype);
         Lr_TXR.setXtrefdate(Lr_TXR.getXdate());
         Lr_TXR.setXtrefno(grefer.generateRefNo("#####",G_XT_reftype,Lr_TXR.getXdate().toString()));
         Ex_UpdTXR1(conn, Lr_TXR.getXtreftype(), Lr_TXR.getXtrefdate(), Lr_TXR.getXtrefno(), Lr_TXR.getSharecode(), Lr_TXR.getXdate());
       }
       else {
         sbxp210_delete_cscmpur09(conn, Lr_TXR.getXtreftype(), Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(), "*",0);
       }


       // An event starting tomorrow is rebuilt in full: all roll-ups from detail rows, and all
       // MXRD deleted. An event already open first takes the day's HTR holdings through
       // calmxr_adjPT and rebuilds only the roll-ups changed today.
       if(fsutil.eq(Lr_TXR.getXdate(),_tomorrowdate)){
         sbxp210_post_createmxr00(conn, Lr_TXR, _pdate, "0");
         Ex_DelMXRD1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());
       } else  {
         calmxr_adjPT(conn, refconn, Lr_TXR, _pdate);
         sbxp210_post_createmxr00(conn, Lr_TXR, _pdate, "1");
       }


       ResultSet rs_txrd = C_SelTXRD1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
       while (rs_txrd.next()) {
         Lr_TXRD.fetchResult(rs_txrd);
         G_msg = "### Sharecode ["+Lr_TXRD.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXRD.getXdate(),"dd/MM/yyyy")+"] Seq ["+Lr_TXRD.getSeqno()+"] ###";
         dumpLog(G_msg);

         ResultSet rs_mxr=null;
         // The tomorrow event reads all its detail rows; the open event reads only the rows edited
         // today by a user.
         if(fsutil.eq(Lr_TXR.getXdate(),_tomorrowdate))  rs_mxr = C_SelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
         else
           rs_mxr = C_SelMXR5(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(),_pdate);

         while (rs_mxr.next()) {
           Lr_MXR.fetchResult(rs_mxr);
           // Duty and fee are worked out only for the first sequence, from each row's net units on
           // both sides.
           if(Lr_TXRD.getSeqno()==1){
            _custtotunit = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep()).subtract(Lr_MXR.getCustunitwd());
            _comptotunit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep()).subtract(Lr_MXR.getCompunitwd());
            //Calculate Duty ของ customer
            Lr_MXR.setCustduty(sbxp210_cal_xrduty(conn,refconn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), _custtotunit));
            //Calculate Duty ของ Comp
            Lr_MXR.setCompduty(sbxp210_cal_xrduty(conn,refconn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), _comptotunit));

            //Calculate ค่าธรรมเนียมของ customer
            Lr_MXR.setCustfee(sbxp210_cal_xrfee(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), _custtotunit));
            //Calculate ค่าธรรมเนียมของ Comp
            Lr_MXR.setCompfee(sbxp210_cal_xrfee(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), _comptotunit));
           }

           // Stock type "U" takes every purpose except 49 and 19; stock type "C" takes only 49 and
           // 19.
           if ( ( fsutil.eq(Lr_TXRD.getStocktype(),"U")&&
               (!fsutil.eq(Lr_MXR.getPurpose(),"49"))&&
               (!fsutil.eq(Lr_MXR.getPurpose(),"19") )) ||
              fsutil.eq(Lr_TXRD.getStocktype(),"C")&& butil.isInset(Lr_MXR.getPurpose(),"49,19"))
             create_mxrd(conn, Lr_TXRD, Lr_MXR);
         }
         rs_mxr.close();

         // The tomorrow event does no purpose-09 postings ("0"); an open event does ("1"), for
         // every account ("x").
         if(fsutil.eq(Lr_TXR.getXdate(),_tomorrowdate))
            create_mxrd00XT(conn,Lr_TXR,Lr_TXRD,"0","x");
         else  create_mxrd00XT(conn,Lr_TXR,Lr_TXRD,"1","x");


       }
       rs_txrd.close();

     }
     rs_txr.close();

  }

  public void main_post_xrconfirm(Connection conn, Connection refconn,
                                  String _sharecode,
                                  Date _xdate, Date _pdate, String _confirmflag,
                                  Date _confirmdate) throws
      Exception {

    TXRDContent Lr_TXRD = new TXRDContent();
    Lr_TXRD.init(getGlobal());
    int _tempindex = 0;

    // Clears table_seqno first, so only sequences confirmed in this run are left for genarateMCQ.
    if (fsutil.eq(GenCN, "1")) Ex_DelTempSeqno(conn);

    G_msg = "Conf XR ["+_sharecode+"] Xdate ["+bformat.formatDate(_xdate,"dd/MM/yyyy")+"] confirmdate=["+_confirmdate+"]";
    ResultSet rs_txrd = C_SelTXRD11(conn, _sharecode, _xdate, _confirmdate);
    while (rs_txrd.next()) {
      Lr_TXRD.fetchResult(rs_txrd);
      G_msg = "Seq ["+Lr_TXRD.getSeqno()+"]  NewSharecode["+Lr_TXRD.getNewsharecode()+"]";
      dumpLog(G_msg);
      // The confirm flag holds one character per sequence, starting at position one: "101"
      // confirms sequences 1 and 3. It must be at least as long as the highest sequence, or
      // substring throws.
      _tempindex = Lr_TXRD.getSeqno();
      Trace.debug("--***---- _tempindex = "+_tempindex+", _confirmflag = "+_confirmflag);

      //****** CheckFlag Confirm ********
        if (fsutil.eq(_confirmflag.substring(_tempindex - 1, _tempindex), "1")) {


          // A sequence without an XR reference gets one on its first confirmation, and it is saved
          // so reruns reuse it.
          if (Lr_TXRD.getRefdate()==null) {
            Lr_TXRD.setReftype(G_XR_reftype);
            Lr_TXRD.setRefdate(Lr_TXRD.getXdate());
            Lr_TXRD.setRefno( grefer.generateRefNo("#####",G_XR_reftype,Lr_TXRD.getXdate().toString()));

            Ex_UpdTXRD1(conn, Lr_TXRD.getReftype(), Lr_TXRD.getRefdate(),
                        Lr_TXRD.getRefno(),
                        Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
          }

          // A zero price confirms every unposted row at once, before the share-out by purpose
          // runs.
          if (fsutil.eq(Lr_TXRD.getPrice(), G_zero))
          //ProcessของXI
            sbxp210_cust_confirmprice0(conn, Lr_TXRD.getSharecode(),
                                       Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());

          G_msg = "Auto Confirm Customer.";
          dumpLog(G_msg);
            sbxp210_auto_xrconfirm_cust(conn, Lr_TXRD, _pdate);

            if (fsutil.eq(GenStock, "1")) {
              //Check Stock CF
              G_msg = "Check Confirm Customer";
              dumpLog(G_msg);
              sbxp210_post_xrconfirm(conn, refconn, Lr_TXRD, _pdate);
            }

            if (fsutil.eq(GenCN, "1")) {
              G_msg = ">>>> Process#1 Check Data to Generate JCDD .. <<<<";
              dumpLog(G_msg);
              Ex_InsTempSeqno(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(),
                              Lr_TXRD.getSeqno());
            }

        }
      }

      rs_txrd.close();



      if (fsutil.eq(GenCN, "1")) {
        G_msg = ">>>> Process#2 Check Data to Generate Credit Note .. <<<<";
        dumpLog(G_msg);
        // Runs once after all sequences, with "2", when GenCN is "1".
        post_mcq.genarateMCQ(conn, _pdate,"2");
      }

  }

  public void main_post_xrdate(Connection conn, Connection refconn, Date _pdate) throws
      Exception {

    // For each event whose xdate is tomorrow, builds MXR rows from the current MCSM holdings; the
    // return value of post_custmxr is not used further.
    TXRContent Lr_TXR = new TXRContent();
    Lr_TXR.init(getGlobal());
    BigDecimal _havecust = G_zero;

    Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);

    G_msg = "Tomorrow Date ["+bformat.formatDate(_tomorrowdate,"dd/MM/yyyy")+"]";
    dumpLog(G_msg);

    ResultSet rs_txr = C_SelTXR1(conn, _tomorrowdate);
    while (rs_txr.next()) {
      Lr_TXR.fetchResult(rs_txr);
      G_msg = "Xrdate of Sharecode ["+Lr_TXR.getSharecode()+"] Xdate ["+Lr_TXR.getXdate()+"]";
      dumpLog(G_msg);

      // FIND XTYPE
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXR.getSharecode() ,Lr_TXR.getXdate(),"XR",_pdate);

      _havecust = post_custmxr(conn, refconn, Lr_TXR, _pdate,"0");

      if (fsutil.eq(_havecust, G_zero)) {
      }
    }
    rs_txr.close();
  }

  public void main_post_xrtradedate(Connection conn,
                                    Connection refconn, Date _pdate) throws Exception {

    // Runs the trade-date move and the odd-lot payment for sequences whose dates fall on tomorrow,
    // over every event.
    Date _tomorrowdate = dblib.getDimTime(refconn,_pdate, 1);
    String _tempdate = null;
    Date _taxdate = null;

    TXRDContent Lr_TXRD =new TXRDContent();
    Lr_TXRD.init(getGlobal());

    MXRDContent Lr_MXRD =new MXRDContent();
    Lr_MXRD.init(getGlobal());

    Date _closedate = null;
    String _oldaccount=null;
    String _trxbranch=null;
    String _trxmktid=null;
    String _trxsettleid=null;
    String _trxteamid=null;
    String _sharetype=null;
    String _tt2cust=null;
    String _gencndnflag=null;

    String _custtype=null;
    String _custacct=null;
    String _custcode=null;
    String _account=null;
    String _transtype2=null;

    String _subtype=null;

    //Tax Date
    _tempdate = bformat.formatDate(_pdate, "yyyyMMdd");
    // TaxPeriodFlag "0" keeps the year and month of the yyyyMMdd text and appends 01; "1" keeps
    // the year and appends 0101; other values leave pdate itself as the tax date.
    if (fsutil.eq(PS.TaxPeriodFlag, "0")) {
      _tempdate = _tempdate.substring(0, 6) + "01";
    } else if (fsutil.eq(PS.TaxPeriodFlag, "1")) {
      _tempdate = _tempdate.substring(0, 4) + "0101";
    }
    _taxdate = fsutil.getSQLDate(_tempdate);

    ResultSet rs_mxrd =null;

    ResultSet rs_txrd = C_SelTXRD2(conn, _tomorrowdate);
    while (rs_txrd.next()) {
      Lr_TXRD.fetchResult(rs_txrd);

      //check xtradedate
      if (fsutil.eq(Lr_TXRD.getXtradedate(),_tomorrowdate)) {
        _closedate = C_SelTXR3(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate());
        // XShareDateFlag "0" dates the RX lots by the trade date; any other value dates them by
        // xdate.
        if (fsutil.eq(PS.XShareDateFlag, "0")) {
          Lr_TXRD.setRxrefdate(Lr_TXRD.getXtradedate());
        }
        else {
          Lr_TXRD.setRxrefdate(Lr_TXRD.getXdate());
        }
        //***** CALCULATE AVG COST PRICE***
        if ( fsutil.eq(Lr_TXRD.getNewsharecode(),Lr_TXRD.getSharecode())&&
            fsutil.eq(PS.XAvgPriceFlag,"2"))
          sbxp210_post_avgcost_unit(conn, refconn,Lr_TXRD,_tomorrowdate,_closedate);

        // Passing "0" leaves table_dataUP untouched; only xrtrade_byscr records those rows.
        sbxp210_post_1Xto0X(conn, refconn,Lr_TXRD,_tomorrowdate, "0") ;

        // Cost is cleared on emptied 1X summaries only after both moves have run.
        Ex_UpdMCSM2(conn,Lr_TXRD.getNewsharecode());

      }

      //Odd Lot Transation
      if (fsutil.eq(Lr_TXRD.getOddpaydate(),_tomorrowdate)) {
        G_msg = "Program running Post Confirm Odd Lot Transaction";
        dumpLog(G_msg);
        // A sequence with an odd reference date was already paid, so only unpaid sequences go on
        // to pay odd lots.
        if (Lr_TXRD.getOddrefdate()==null) {
          _oldaccount=null;
          _trxbranch=null;
          _trxmktid=null;
          _trxsettleid=null;
          _trxteamid=null;
          _tt2cust=null;
          share = slib.getSharecodeInfo(conn,Lr_TXRD.getSharecode());
          _sharetype = share.getSharetype();
          if(butil.isInset(_sharetype,G_XI_SHARETYPE)) _tt2cust="2";
          else _tt2cust="1";
          Lr_TXRD.setOddreftype("XR");
          Lr_TXRD.setOddrefdate(Lr_TXRD.getXdate());
          Lr_TXRD.setOddrefno(grefer.generateRefNo("#####",  "XR", Lr_TXRD.getXdate().toString()));
          Ex_UpdTXRD3(conn,Lr_TXRD);

          rs_mxrd = C_SelMXRDodd1(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
          while (rs_mxrd.next()) {
           Lr_MXRD.fetchResult(rs_mxrd);
           // The trx ids are read again only when the account changes from the previous row, and
           // reused otherwise.
           if (_oldaccount == null||!fsutil.eq(_oldaccount,Lr_MXRD.getAccount())) {
             ResultSet rs_min = C_SelMinMXR(conn, Lr_MXRD.getSharecode(), Lr_MXRD.getXdate(),Lr_MXRD.getAccount());
             if (rs_min != null && rs_min.next()) {
               _trxbranch=rs_min.getString("s_trxbranch");
               _trxmktid = rs_min.getString("s_trxmktid");
               _trxsettleid = rs_min.getString("s_trxsettleid");
               _trxteamid=rs_min.getString("s_trxteamid");
             }
             rs_min.close();
             _oldaccount = Lr_MXRD.getAccount();
           }

           //gen Payment
           if(fsutil.gt(Lr_MXRD.getOddcompamt(),G_zero)){
             G_msg ="Read MXRD Account ["+Lr_MXRD.getAccount()+"] OddCompAMT ["+Lr_MXRD.getOddcompamt()+"]";
             dumpLog(G_msg);
             _transtype2=_tt2cust;
             _subtype="0";
             // Replaces the custlib field with a library bound to this customer, so later uses of
             // custlib see this customer.
             custlib = new CustomerLibrary(getGlobal(), Lr_MXRD.getCustcode());
             _gencndnflag=custlib.getCustomerFlagString(conn,"EQUITYTRADE","AUTOGENCNDN",null);
             if(_gencndnflag==null) _gencndnflag="1";
             // AUTOGENCNDN missing counts as "1"; then a JCDD line is built, and the JCDM produced
             // for the customer is linked on the MXRD row.
             if(fsutil.eq(_gencndnflag,"1")) {
                dumpLog("Begin Gen JCDD&JCDM");
                JCDDContent Lr_JCDD = sbxp210_mov_mxrd2jcdd(conn,refconn ,Lr_MXRD,_subtype,_transtype2, Lr_TXRD.getOddpaydate(),_pdate, Lr_TXRD.getOddreftype(), Lr_TXRD.getOddrefdate(), Lr_TXRD.getOddrefno(), _trxbranch, _trxmktid, _trxsettleid, _trxteamid);

                _custtype =Lr_JCDD.getCusttype();
                _custacct =Lr_JCDD.getCustacct();
                _custcode =Lr_JCDD.getCustcode();
                _account =Lr_JCDD.getAccount();

                JCDMContent Lr_JCDM = sbtp011_6.maingencustcndn(conn, refconn,_pdate,_custtype,_custacct,_custcode,"3",null,null,null);
                Lr_MXRD.setOddcdreftype(Lr_JCDM.getCdreftype());
                Lr_MXRD.setOddcdrefdate(Lr_JCDM.getCdrefdate());
                Lr_MXRD.setOddcdrefno(Lr_JCDM.getCdrefno());
                dumpLog("End Gen JCDD&JCDM");
             }

             // When the JCDD line went to a different account, as with a closed account, that
             // account is stored as s_orgaccount.
             if(fsutil.eq(_gencndnflag,"1") && !fsutil.eq(_account,Lr_MXRD.getAccount())) Lr_MXRD.setOrgaccount(_account);

            //Tax
            if(!fsutil.eq(Lr_MXRD.getCusttype(),"5")||
                fsutil.eq(Lr_MXRD.getCusttype(),"5")&& fsutil.eq(G_XRPortTaxExempt,"0"))
              { if(fsutil.gt(Lr_MXRD.getOddcomptax(),G_zero)){
               Lr_MXRD.setOddtaxreftype(G_TAX_reftype);
               Lr_MXRD.setOddtaxrefdate(_taxdate);
               Lr_MXRD.setOddtaxrefno(grefer.generateRefNo("#####",  G_TAX_reftype, _taxdate.toString()));
              }
            }
             // Saving the odd post date removes the row from C_SelMXRDodd1, so it is never paid
             // twice.
             Ex_UpdMXRD9(conn,Lr_MXRD,_pdate);
           }
          }
          rs_mxrd.close();

          //Start MCQ
          dumpLog("Post MCQ");
          post_mcq.genarateMCQ(conn, _pdate,"1");
          dumpLog("End Post MCQ");

        }
      }

    }
    rs_txrd.close();
  }

    public void main_recalmxrd(Connection conn,Connection refconn,String _sharecode,Date _pdate)
      throws Exception{
      // Full rebuild for one share whose xdate is pdate: roll-ups and MXRD are recreated from
      // detail rows for every sequence, and purpose-09 postings run for all accounts.
      TXRContent Lr_TXR = new TXRContent(); Lr_TXR.init(getGlobal());
      TXRDContent Lr_TXRD = new TXRDContent(); Lr_TXRD.init(getGlobal());
      MXRContent Lr_MXR = new MXRContent(); Lr_MXR.init(getGlobal());
      BigDecimal _custtotunit = G_zero;
      BigDecimal _comptotunit = G_zero;

      ResultSet rs_txr = C_SelTXR5(conn,_sharecode,_pdate);

      while(rs_txr.next()){
        Lr_TXR.fetchResult(rs_txr);
        G_msg = "Recalculate Share [" + Lr_TXR.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXR.getXdate(),"dd/MM/yyyy") + "]" ;
                this.dumpLog(G_msg); // Show Recalculate MXRD Log

                G_Xtype  = xlib.findX_defaultxtype(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),"XR",_pdate);

                if(Lr_TXR.getXtreftype() == null){

                        Lr_TXR.setXtreftype(G_XT_reftype);
                        Lr_TXR.setXtrefdate(Lr_TXR.getXdate());
                        Lr_TXR.setXtrefno(grefer.generateRefNo("#####",G_XT_reftype,
                                                                                        Lr_TXR.getXdate().toString()));
                        // Update Back
                        Ex_UpdTXR1(conn,Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),Lr_TXR.getSharecode(),Lr_TXR.getXdate());

                }else{

                        sbxp210_delete_cscmpur09(conn,Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),"*",0);
                }

                sbxp210_post_createmxr00(conn,Lr_TXR,_pdate,"0");
        Ex_DelMXRD1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());

        ResultSet rs_txrd = C_SelTXRD1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());
        while(rs_txrd.next()){
          Lr_TXRD.fetchResult(rs_txrd);

          G_msg = "### Sharecode ["+ Lr_TXRD.getSharecode() + "] Xdate ["+ bformat.formatDate(Lr_TXRD.getXdate(),"dd/MM/yyyy") + "] Seq ["+ Lr_TXRD.getSeqno() + "] ###";
          this.dumpLog(G_msg); // Show TXRD Log

          ResultSet rs_mxr = C_SelMXR1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());
          while(rs_mxr.next()){
            Lr_MXR.fetchResult(rs_mxr);
            if(Lr_TXRD.getSeqno() == 1){ // สิทธิลำดับแรก

                                _custtotunit  = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep()).subtract(Lr_MXR.getCustunitwd());// = mxr_custunitbfxr + mxr_custunitdep - mxr_custunitwd;
                                _comptotunit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep()).subtract(Lr_MXR.getCompunitwd());// = mxr_compunitbfxr + mxr_compunitdep - mxr_compunitwd;

                                Lr_MXR.setCustduty(sbxp210_cal_xrduty(conn,refconn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_custtotunit)); // = custtotunit, comptotunit (Cal by flag)
                                Lr_MXR.setCompduty(sbxp210_cal_xrduty(conn,refconn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_comptotunit));
                                Lr_MXR.setCustfee(sbxp210_cal_xrfee(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_custtotunit));
                                Lr_MXR.setCompfee(sbxp210_cal_xrfee(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_comptotunit));

                        }

            if(  (fsutil.eq(Lr_TXRD.getStocktype(),"U") && !fsutil.eq(Lr_MXR.getPurpose(),"49") && !fsutil.eq(Lr_MXR.getPurpose(),"19")) || // นอกจาก DR + cp
              (fsutil.eq(Lr_TXRD.getStocktype(),"C") && butil.isInset(Lr_MXR.getPurpose(),"49,19"))
        ){

              create_mxrd(conn,Lr_TXRD,Lr_MXR); // Calculate every MXRD

            }

          }
          rs_mxr.close();

        create_mxrd00XT(conn,Lr_TXR,Lr_TXRD,"1","x");

      }
        rs_txrd.close();
    }
    rs_txr.close();

    }

    public BigDecimal post_custmxr(Connection conn,Connection refconn,TXRContent Lr_TXR,Date _pdate ,String fn_flag)
        throws Exception{
            // Builds MXR rows for one event from a temporary MCSM snapshot. Only rows with
            // non-zero net units outside the custodian list are kept, and the temporary table is
            // dropped at the end. Returns one when any row was read and zero otherwise.
            MCSMContent Lr_MCSM = new MCSMContent(); Lr_MCSM.init(getGlobal());
            MXRContent Lr_MXR = new MXRContent(); Lr_MXR.init(getGlobal());

            String _ccustacct = null;
            String _temppurpose = null;
            String _xrname = null;
            String _xchgmkt = null;
            String _board = null;
            BigDecimal _result = G_zero;

            // ================== CHANGE XTYPE ===================

            G_Xtype  = xlib.findX_defaultxtype(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),"XR",_pdate);
            // create_TempMCSM fills the work table named "tempmcsm" that the query below reads and
            // that is dropped before returning.
            xlib.create_TempMCSM(conn,Lr_TXR.getSharecode(),_pdate,"XR",fn_flag,Lr_TXR.getXronxr());

            String custodiantab2 = getTableName(conn,"custodiantab2");
            String tempmcsm = getTableName(conn,"tempmcsm");

            TXX2Content txx= null;

            KnSQL knsql = new KnSQL(this);
            knsql.append("select * ");
                knsql.append("  from " + tempmcsm + " ");
            knsql.append(" where s_sharecode = ?s_sharecode ");
                knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
                knsql.append("   and s_custcode not in (select s_custcode from "+custodiantab2+") ");
                knsql.append(" order by s_custacct,s_custcode,s_purpose ");// เพื่ออ่านข้อมูลที่ ค่ายกมา = 0 ก่อน
            knsql.setParameter("s_sharecode",Lr_TXR.getSharecode());

                ResultSet rs_mcsm = knsql.executeQuery(conn);
            while(rs_mcsm.next()){
                Lr_MCSM.fetchResult(rs_mcsm);

                _result = BigDecimal.ONE;

                // An account without a remap is written directly; a remapped one is merged into
                // the row already held under its son custacct and purpose.
                if(!xlib.is_chgXacct(conn,this.G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose())){

                        Lr_MXR = sbxp210_create_custmxrrecord(conn,refconn,Lr_MCSM,Lr_TXR,"0",Lr_MCSM.getPurpose(),Lr_MCSM.getCustacct(),_pdate);
                        Lr_MXR.insert(conn);

                }else{

                                txx = xlib.get_Sonpurpose(conn,this.G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());

                    _ccustacct = txx.getSoncustacct();
                    _temppurpose = txx.getSonpurpose();

                    ResultSet rs_mxr = C_SelMXR2(conn,Lr_MCSM.getSharecode(),Lr_TXR.getXdate(),_ccustacct,Lr_MCSM.getCustcode(),_temppurpose);

                    if(rs_mxr != null && rs_mxr.next()){
                        Lr_MXR.fetchResult(rs_mxr); // Fetch Value

                                                // ของเก่าไม่ใส่ board ให้หา board AOL ก่อน
                                                share = slib.getSharecodeInfo(conn,Lr_MCSM.getSharecode());
                                                _xchgmkt = share.getXchgmkt();
                                                _board = share.getBoard();

                        _xrname = xlib.find_Xname(conn,refconn,_ccustacct,Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);
                                // Name flag "0" adds the net units to the company before-event
                                // total; other values add them to the customer total. Each total
                                // is written back as an absolute value.
                                if(fsutil.eq(_xrname,"0")){
                                        Lr_MXR.setCompunitbfxr(Lr_MXR.getCompunitbfxr().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
                                        Ex_UpdMXR2(conn,Lr_MXR.getCompunitbfxr(),Lr_MXR.getSharecode(),Lr_MXR.getXdate(),Lr_MXR.getAccount(),Lr_MXR.getPurpose());
                                }else{
                                        Lr_MXR.setCustunitbfxr(Lr_MXR.getCustunitbfxr().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
                                        Ex_UpdMXR1(conn,Lr_MXR.getCustunitbfxr(),Lr_MXR.getSharecode(),Lr_MXR.getXdate(),Lr_MXR.getAccount(),Lr_MXR.getPurpose());
                                }

                    }else{

                        Lr_MXR = sbxp210_create_custmxrrecord(conn,refconn,Lr_MCSM,Lr_TXR,"0",_temppurpose,_ccustacct,_pdate);
                        Lr_MXR.insert(conn);

                    }

            rs_mxr.close();

                }

            }
            rs_mcsm.close();

        TemporaryTable t = this.createTemporaryTable("tempmcsm");
        t.drop(conn);

            return _result;

        }

    public void setBfxdateflag(String _bfxdateflag){
          setProperty("bfxdateflag",_bfxdateflag);
    }

    public void setCalxrflag(String _calxrflag){
          setProperty("calxrflag",_calxrflag);
    }

    public void updatexrwith_movment(Connection conn,Connection refconn,TXRContent Lr_TXR)
        throws Exception{
            // Applies custody movements dated between xdate and the close date to MXR.
            // get_flagfromjsh picks the side: "1" for the customer, "2" for the company, and "0"
            // skips the movement. Each movement is added to the detail purpose and to its roll-up,
            // 99 for 49 and 19 or 00 otherwise.
            MXRContent Lr_MXR = new MXRContent(); Lr_MXR.init(getGlobal());
            HTUContent Lr_HTU = new HTUContent(); Lr_HTU.init(getGlobal());
            String _xcloseflag = null;
            BigDecimal _tempunit1 = G_zero;
            BigDecimal _tempunit2 = G_zero;
            BigDecimal _tempzero = G_zero;
            String _temppurpose = null;
            boolean _foundflag = false;
            Date _tempdate = dblib.getDimTime(refconn,Lr_TXR.getXdate(),-1);
            share = slib.getSharecodeInfo(conn,Lr_TXR.getSharecode());
            String _board = share.getBoard();
                String _xchgmkt = share.getXchgmkt();

            // ====================== CHANGE XTYPE ==========================

            TXX2Content txx = null;
            // Now select scan custody all ;
            ResultSet rs_htu = C_SelHTU1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),Lr_TXR.getClosedate());
                while(rs_htu.next()){
                    Lr_HTU.fetchResult(rs_htu);

                    // ==================== FIND SIDE ======================
                    _xcloseflag = sbxp110.get_flagfromjsh(conn,refconn,Lr_HTU.getReftype(),Lr_HTU.getRefdate(),Lr_HTU.getRefno(),Lr_HTU.getAccount(),_board,_xchgmkt,this.G_Xtype,Lr_HTU.getPurpose());
                    if(!fsutil.eq(_xcloseflag,"0")){ // เอาเฉพาะ X Rights เท่าแนั้น

                            // Only purposes accepted by is_Okpurpose for XR are applied; the
                            // others leave MXR unchanged.
                            if(xlib.is_Okpurpose(conn,"XR",Lr_HTU.getPurpose(),Lr_TXR.getXronxr())){

                        // ================= CHANGE PURPOSE / CUSTACCT =====================

                                        if(xlib.is_chgXacct(conn,"XR",Lr_HTU.getCustacct(),Lr_HTU.getSharecode(),Lr_HTU.getPurpose())){
                                                txx = xlib.get_Sonpurpose(conn,"XR",Lr_HTU.getCustacct(),Lr_HTU.getSharecode(),Lr_HTU.getPurpose());
                            Lr_HTU.setCustacct(txx.getSoncustacct());
                            Lr_HTU.setPurpose(txx.getSonpurpose());
                                        }

                if(butil.isInset(Lr_HTU.getPurpose(),"49,19")){  // CP
                    _temppurpose = "99";
                }else{
                    _temppurpose = "00";
                }

                // =============== OPERATING ===========================

                _foundflag = C_ReSelMXR1(conn,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());

                if(_foundflag){

                    // Inflag "1" is a deposit and any other value a withdrawal; the unit goes into
                    // the matching column of both the detail and the roll-up row.
                    if(fsutil.eq(_xcloseflag,"1")){

                        if(fsutil.eq(Lr_HTU.getInflag(),"1")){ // ฝาก
                            _tempunit1 = Lr_HTU.getUnit();
                            _tempunit2 = G_zero;
                        }else{ // ถอน
                            _tempunit1 = G_zero;
                            _tempunit2 = Lr_HTU.getUnit();
                        }

                        // ================= UPDATE  ========================

                        Ex_ReUpdMXR1(conn,_tempunit1,_tempunit2,_tempzero,_tempzero,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
                        Ex_ReUpdMXR1(conn,_tempunit1,_tempunit2,_tempzero,_tempzero,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),_temppurpose);

                    }else{

                        if(fsutil.eq(Lr_HTU.getInflag(),"1")){ // ฝาก
                            _tempunit1 = Lr_HTU.getUnit();
                            _tempunit2 = G_zero;
                        }else{ // ถอน
                            _tempunit1 = G_zero;
                            _tempunit2 = Lr_HTU.getUnit();
                        }

                        // ================= UPDATE  ========================

                        Ex_ReUpdMXR1(conn,_tempzero,_tempzero,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
                        Ex_ReUpdMXR1(conn,_tempzero,_tempzero,_tempunit1,_tempunit2,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),_temppurpose);

                    }

                }else{

                    // No detail row yet, so one is inserted holding just this movement, with zero
                    // before-event units and the batch userid.
                    Lr_MXR = new MXRContent(); Lr_MXR.init(getGlobal());
                    Lr_MXR.setSharecode(Lr_TXR.getSharecode());
                    Lr_MXR.setXdate(Lr_TXR.getXdate());
                    Lr_MXR.setClosedate(Lr_TXR.getClosedate());
                    Lr_MXR.setCusttype(Lr_HTU.getCusttype());
                    Lr_MXR.setCustacct(Lr_HTU.getCustacct());
                    Lr_MXR.setCustcode(Lr_HTU.getCustcode());
                    Lr_MXR.setAccount(Lr_HTU.getAccount());
                    Lr_MXR.setPurpose(Lr_HTU.getPurpose());

                    if(fsutil.eq(_xcloseflag,"1")){
                        if(fsutil.eq(Lr_HTU.getInflag(),"1")){ // ฝาก
                            Lr_MXR.setCustunitdep(Lr_HTU.getUnit());
                            Lr_MXR.setCustunitwd(G_zero);
                        }else{ // ถอน
                            Lr_MXR.setCustunitdep(G_zero);
                            Lr_MXR.setCustunitwd(Lr_HTU.getUnit());
                        }
                        Lr_MXR.setCompunitdep(G_zero);
                        Lr_MXR.setCompunitwd(G_zero);
                    }

                    if(fsutil.eq(_xcloseflag,"2")){
                        if(fsutil.eq(Lr_HTU.getInflag(),"1")){ // ฝาก
                            Lr_MXR.setCompunitdep(Lr_HTU.getUnit());
                            Lr_MXR.setCompunitwd(G_zero);
                        }else{ // ถอน
                            Lr_MXR.setCompunitdep(G_zero);
                            Lr_MXR.setCompunitwd(Lr_HTU.getUnit());
                        }

                                    Lr_MXR.setCustunitdep(G_zero);
                                    Lr_MXR.setCustunitwd(G_zero);
                    }

                    Lr_MXR.setCustunitbfxr(G_zero);
                    Lr_MXR.setCustduty(G_zero);
                    Lr_MXR.setCustfee(G_zero);
                    Lr_MXR.setCustamt(G_zero);
                    Lr_MXR.setCompunitbfxr(G_zero);
                    Lr_MXR.setCompduty(G_zero);
                    Lr_MXR.setCompfee(G_zero);
                    Lr_MXR.setCompamtconfirm(G_zero);
                    Lr_MXR.setCompamtnew(G_zero);
                    Lr_MXR.setCustconfirmflag(null);
                    Lr_MXR.setUserid("9999999999"); // branch + user
                    Lr_MXR.setUserbranch("00");
                    Lr_MXR.setEditdate(null);
                    Lr_MXR.setEdittime(null);

                    TRXContent trx = alib.getTrxInfo(conn,Lr_MXR.getAccount(),_xchgmkt,_tempdate);
                    Lr_MXR.setTrxbranch(trx.getTrxbranch());
                    Lr_MXR.setTrxmktid(trx.getTrxmktid());
                    Lr_MXR.setTrxsettleid(trx.getTrxsettleid());
                    Lr_MXR.setTrxteamid(trx.getTrxteamid());

                    Lr_MXR.insert(conn);

                    _foundflag = C_ReSelMXR1(conn,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());
                    if(_foundflag){
                        Ex_ReUpdMXR1(conn,Lr_MXR.getCustunitdep(),Lr_MXR.getCustunitwd(),Lr_MXR.getCompunitdep(),Lr_MXR.getCompunitwd(),Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),_temppurpose);
                    }else{
                      Lr_MXR.setPurpose(_temppurpose);
                      Lr_MXR.insert(conn);
                    }

                }

                            } // X Right

            }

                }
                rs_htu.close();

    }

	/*===================================================================*/
	/* SBXP210 : Procedure Method */
	/*===================================================================*/

	/**
	 * xroddlot_byscr : post cash odd lot
	 * @return the last customer trans type used, or null if nothing was posted
	 * @throws Exception
	 */
	public String xroddlot_byscr(Connection conn, Connection refconn, String _sharecode, Date _xdate, int _seqno, Date _pdate) throws Exception
	{
		/* local */
		TXRDContent Lr_TXRD = new TXRDContent(); Lr_TXRD.init(getGlobal());
		// Pays odd lots for one sequence when its odd pay date is pdate and no odd reference
		// exists yet. It returns the trans type used for the last payment, or null when none was
		// made.
		MXRDContent Lr_MXRD = new MXRDContent(); Lr_MXRD.init(getGlobal());
		String _oldaccount = null;
		String _transtype2 = null;
		String _subtype = null;
		String _gencndnflag = null;
		String _trxbranch = null;
		String _trxmktid = null;
		String _trxsettleid = null;
		String _trxteamid = null;
		String _custtype = null;
		String _custacct = null;
		String _custcode = null;
		String _account = null;
		String _sharetype = null; /* share type */
		String _tt2cust = null; /* trans type for customer */
		Date _taxdate = null;
		String _tempdate = null;
		// Tax date follows TaxPeriodFlag: "0" gives the first of the month, "1" the first of the
		// year, other values pdate itself.
		_tempdate = bformat.formatDate(_pdate, "yyyyMMdd"); 
		if (fsutil.eq(PS.TaxPeriodFlag, "0"))
		{
			_tempdate = _tempdate.substring(0,6) + "01"; //YYYYMM01
		}
		else if (fsutil.eq(PS.TaxPeriodFlag, "1"))
		{
			_tempdate = _tempdate.substring(0,4) + "0101"; //YYYY0101
		}
		_taxdate = fsutil.getSQLDate(_tempdate);

		/* read sharecode information*/
		share = slib.getSharecodeInfo(conn, _sharecode);
		
		/* get share type */
		_sharetype = share.getSharetype();
		
		/* check on corporate */
		if (butil.isInset(_sharetype, G_XI_SHARETYPE))
		{
			// Share types in G_XI_SHARETYPE use trans type "2" on the JCDD line; all others use
			// "1".
			_tt2cust = "2";
		}
		else
		{
			_tt2cust = "1";
		}

		/*********************************************
		 * Post Odd Lot Cash / Stop Odd Lot Dividend *
		 *********************************************/

		/* select txrd2 */
		ResultSet rs_txrd = C_SelTXRD21(conn, _sharecode, _xdate, _seqno);
		while (rs_txrd.next())
		{
			Lr_TXRD.fetchResult(rs_txrd);
			if (fsutil.eq(Lr_TXRD.getOddpaydate(), _pdate))
			{
				G_msg = "Program running Post Cash of Odd Lot Transaction";
				dumpLog(G_msg); Trace.info(G_msg);
				
				// A set odd reference means the sequence was already paid, so nothing is posted
				// twice.
				if (Lr_TXRD.getOddrefdate() == null)
				{
					_oldaccount = null;		// for get min XR ref mxr	
					_trxbranch = null;
					_trxmktid = null;
					_trxsettleid = null;
					_trxteamid = null;

					/* update TXRD */
					Lr_MXRD = new MXRDContent(); Lr_MXRD.init(getGlobal());
					Lr_TXRD.setOddreftype("XR");
					Lr_TXRD.setOddrefdate(Lr_TXRD.getXdate());
					Lr_TXRD.setOddrefno(grefer.generateRefNo("#####", "XR", Lr_TXRD.getXdate().toString()));
					Ex_UpdTXRD3(conn, Lr_TXRD);
					
					/* select mxrd */
					ResultSet rs_mxrd = C_SelMXRDodd1(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
					while (rs_mxrd.next())
					{
						Lr_MXRD.fetchResult(rs_mxrd);
						/* get min XR refno for odd lot */
						if ((_oldaccount == null) || (!fsutil.eq(_oldaccount, Lr_MXRD.getAccount())))
						{
							ResultSet rs_min = C_SelMinMXR(conn, Lr_MXRD.getSharecode(), Lr_MXRD.getXdate(), Lr_MXRD.getAccount());
							if ((rs_min!=null) && (rs_min.next()))
							{
								_trxbranch = rs_min.getString("s_trxbranch");
								_trxmktid = rs_min.getString("s_trxmktid");						
								_trxsettleid = rs_min.getString("s_trxsettleid");
								_trxteamid = rs_min.getString("s_trxteamid");
							}
							rs_min.close();
							_oldaccount = Lr_MXRD.getAccount();
						}

						/* Post Amount> 0 */
						if (fsutil.gt(Lr_MXRD.getOddcompamt(), G_zero))
						{
							G_msg = "Read MXRD Account ["+Lr_MXRD.getAccount()+"] OddCompAMT ["+Lr_MXRD.getOddcompamt()+"]";
							dumpLog(G_msg);
							
							/* set transtype2 by normal corporate bizz */
							_transtype2 = _tt2cust;
							_subtype = "0";
							
							custlib = new CustomerLibrary(getGlobal(), Lr_MXRD.getCustcode());
							_gencndnflag = custlib.getCustomerFlagString(conn
													, "EQUITYTRADE"
													, "AUTOGENCNDN"
													, null);
							if (_gencndnflag == null)
							{
								_gencndnflag = "1";
							}
							/* call sbxp210_mov_mxrd2jcdd */
							if (fsutil.eq(_gencndnflag, "1"))
							{
								dumpLog("Begin Gen JCDD&JCDM");
								JCDDContent Lr_JCDD = sbxp210_mov_mxrd2jcdd(conn
																		, refconn
																		, Lr_MXRD
																		, _subtype
																		, _transtype2
																		, Lr_TXRD.getOddpaydate()
																		, _pdate
																		, Lr_TXRD.getOddreftype()
																		, Lr_TXRD.getOddrefdate()
																		, Lr_TXRD.getOddrefno()
																		, _trxbranch
																		, _trxmktid
																		, _trxsettleid
																		, _trxteamid);
								/* create cndn */
								_custtype = Lr_JCDD.getCusttype();
								_custacct = Lr_JCDD.getCustacct();
								_custcode = Lr_JCDD.getCustcode();
								_account = Lr_JCDD.getAccount();
								/* sbtp011_6.maingencustcndn */
								JCDMContent Lr_JCDM = sbtp011_6.maingencustcndn(conn
																			, refconn
																			, _pdate
																			, _custtype
																			, _custacct
																			, _custcode
																			, "3"
																			, null
																			, null
																			, null);
								/* link cndn ref to MXRD */
								Lr_MXRD.setOddcdreftype(Lr_JCDM.getCdreftype());
								Lr_MXRD.setOddcdrefdate(Lr_JCDM.getCdrefdate());
								Lr_MXRD.setOddcdrefno(Lr_JCDM.getCdrefno());
								dumpLog("End Gen JCDD&JCDM");
							}
							/* org account */
							if (fsutil.eq(_gencndnflag, "1") && !fsutil.eq(_account, Lr_MXRD.getAccount()))
							{
								Lr_MXRD.setOrgaccount(_account);
							}
							
							/* tax refno */
							if (((!fsutil.eq(Lr_MXRD.getCusttype(), "5")) || 
								((fsutil.eq(Lr_MXRD.getCusttype(), "5")) && (fsutil.eq(G_XRPortTaxExempt, "0")) )) 
								&& 
								(fsutil.gt(Lr_MXRD.getOddcomptax(), G_zero)))
							{
								Lr_MXRD.setOddtaxreftype(G_TAX_reftype);
								Lr_MXRD.setOddtaxrefdate(_taxdate);
								Lr_MXRD.setOddtaxrefno(grefer.generateRefNo("####", G_TAX_reftype, _taxdate.toString()));	
							}
							/* update MXRD*/
							Ex_UpdMXRD9(conn, Lr_MXRD, _pdate);
						}// mxrd 
					}
					rs_mxrd.close();
					dumpLog("Post MCQ");
					post_mcq.genarateMCQ(conn, _pdate, "1");
					dumpLog("End Post MCQ");
				}
			}
		}
		rs_txrd.close();

		return _transtype2;
	}

	/**
	 * xrtrade_byscr : post trade
	 * @throws Exception
	 */
	public void xrtrade_byscr(Connection conn, Connection refconn, String _sharecode, Date _xdate, int _seqno, Date _pdate) throws Exception
	{
		/* local */
		TXRDContent Lr_TXRD = new TXRDContent(); Lr_TXRD.init(getGlobal());
		// Runs the trade-date move for one sequence when its trade date is pdate. It passes "1" so
		// that moved units are also recorded in table_dataUP.
		Date _closedate = null;

		/*******************
		 * Post Trade Date *
		 ******************/

		/* select txrd */
		ResultSet rs_txrd = C_SelTXRD21(conn, _sharecode, _xdate, _seqno);
		while (rs_txrd.next())
		{
			Lr_TXRD.fetchResult(rs_txrd);
			if (fsutil.eq(Lr_TXRD.getXtradedate(), _pdate))
			{
				G_msg = "Program running Post Trade Stock XR Transaction";
				dumpLog(G_msg);
				
				/* read close date by old sharecode */
				_closedate = C_SelTXR3(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate());
				
				/* update sharedate */
				if (fsutil.eq(PS.XShareDateFlag, "0"))
				{	// xtradedate
					Lr_TXRD.setRxrefdate(Lr_TXRD.getXtradedate());
				}
				else
				{	// xdate
					Lr_TXRD.setRxrefdate(Lr_TXRD.getXdate());
				}

				/* post avg cost */
				if (fsutil.eq(Lr_TXRD.getNewsharecode(), Lr_TXRD.getSharecode()))
				{
					// The averaging step only applies when the share code does not change and
					// XAvgPriceFlag is "2", and it must come before the 1X-to-0X move.
					if (fsutil.eq(PS.XAvgPriceFlag, "2"))
					{
						sbxp210_post_avgcost_unit(conn, refconn, Lr_TXRD, _pdate, _closedate);
					}
				}
				
				/* post trade stock xr */
				sbxp210_post_1Xto0X(conn, refconn, Lr_TXRD, _pdate, "1");
					
				/* update MCSM */
				Ex_UpdMCSM2(conn, Lr_TXRD.getNewsharecode());
			}
		}
		rs_txrd.close();
	}
}
