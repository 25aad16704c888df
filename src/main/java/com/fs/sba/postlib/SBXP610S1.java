/*
 * Recalculates share conversion postings for each TXZ header whose xdate is the day after the
 * posting date, or whose xdate-to-closedate window covers the posting date. For each header it
 * reverses earlier purpose-09 stock lots posted under the header's XT reference, or first stamps a
 * new reference on the header. For every TXZ detail row it then computes new unit figures into
 * MXZD from the MXZ holdings by an old-to-new ratio. It next rolls those details up into
 * purpose-00 rows, which can post the company's new units back into MCSD and MCSM as purpose-09
 * lots. post_custmxz builds the MXZ holding rows from MCSM beforehand. initial must run first,
 * since it sets PS, rebinds the libraries to the global bean and creates the custodiantab6 table
 * that the holding queries exclude.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXZContent;
import com.fs.dev.smart.db.MXZDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.TXZContent;
import com.fs.dev.smart.db.TXZDContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Posting unit registered with the superclass under the program id "SBXP610S1". Its helper fields
 * are reused across calls, so one instance processes one posting at a time with shared scratch
 * state.
 */
public class SBXP610S1 extends SBAPostUnit {

  /**
   * These libraries are built without a global bean here; initial replaces all four with instances
   * bound to getGlobal().
   */
  private AccountLibrary   alib     = new AccountLibrary();
  private StockLibrary     slib     = new StockLibrary();
  private CustomerLibrary  custlib  = new CustomerLibrary();
  private XLibrary         xlib     = new XLibrary();

  /**
   * Scratch caches: share is reassigned by every share lookup in sbxp610_cal_xzduty and
   * sbxp610_create_custmxzrecord, and cust by every customer lookup, so their values only reflect
   * the most recent call.
   */
  private SharecodeContent share    = null;
  /**
   * Shared reference generator used to create the XT reference number when a TXZ header has none
   * yet.
   */
  private GenerateRefer    grefer   = GenerateRefer.getInstance();
  private CustomerNameContent cust = null;
  
  private BigDecimal G_zero = BigDecimal.ZERO;
  /**
   * Scratch buffer for log text; it is overwritten before every dumpLog and carries no state
   * between steps.
   */
  private String G_msg = "";
  /**
   * Reference type written into a TXZ header and used as the MCSD in-type for the purpose-09 lots
   * posted under that reference.
   */
  private String G_XT_reftype = "XT";
  /**
   * Holds "XZ" only until the first TXZ row or post_custmxz call, where findX_defaultxtype
   * replaces it for the share being processed; later Xname and change-account lookups read the
   * replaced value.
   */
  private String  G_Xtype = "XZ";
  /**
   * With this true, a missing Xname in sbxp610_create_custmxzrecord is logged and defaulted to "1"
   * instead of aborting the posting.
   */
  private boolean G_I_ERROR = true;
  
  /**
   * Default Constructor
   */
  public SBXP610S1() {
    // Delegates to the bean constructor with a null global bean; initial later calls getGlobal()
    // when it rebuilds the libraries.
    this(null);
  }

  /**
   * Constructor with global bean
   */
  public SBXP610S1(GlobalBean global) {
    // The program id passed up is the name the template uses for this posting unit.
    super("SBXP610S1");
    setGlobalBean(global);
  }
  
  /**
   * Finds open purpose-09 lots (no maturity date) of one customer and share under one XT
   * reference; sbxp610_post_updXT reads only the first row returned.
   */
  private ResultSet C_SelMCSD1(Connection conn, String _custacct, String _custcode, String _sharecode, String _intype,
      Date _indate, String _inno) throws Exception {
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
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    return knsql.executeQuery(conn);
  }

  /**
   * Sums units and amounts of open purpose-09 lots under one XT reference for a single share;
   * grouping yields one row per customer account, code, share and purpose, matching one MCSM key
   * each.
   */
  private ResultSet C_SelMCSD11(Connection conn, String _intype, Date _indate, String _inno, String _sharecode)
      throws Exception {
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
    knsql.append(" group by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.append(" order by s_custacct,s_custcode,s_sharecode,s_inpurpose ");
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_sharecode", _sharecode);
    return knsql.executeQuery(conn);
  }

  /**
   * Same grouped sums as C_SelMCSD11 but across every share under the reference; used when
   * sbxp610_delete_cscmpur09 is called with "*".
   */
  private ResultSet C_SelMCSD2(Connection conn, String _xtreftype, Date _xtrefdate, String _xtrefno) throws Exception {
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

  /**
   * Holdings of a share with a nonzero net position (positive minus negative units), leaving out
   * customer codes listed in custodiantab6; that table must already exist on this connection,
   * which initial arranges.
   */
  private ResultSet C_SelMCSM1(Connection conn, String _sharecode) throws Exception {
    String custodiantab6 = getTableName(conn,"custodiantab6");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsm ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
    knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab6 + ") ");
    knsql.setParameter("s_sharecode", _sharecode);
    return knsql.executeQuery(conn);
  }
  
  /**
   * Looks up the MCSM master row for one customer account, code, share and purpose; every caller
   * reads only its first row.
   */
  private ResultSet C_SelMCSM2(Connection conn, String _custacct, String _custcode, String _sharecode, String _purpose)
      throws Exception {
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
  
  /**
   * All non-summary MXZ rows for a share and xdate, ordered so rows of the same customer are
   * adjacent; sbxp610_post_createmxz00 relies on that adjacency to group rows.
   */
  private ResultSet C_SelMXZ1(Connection conn, String _sharecode, Date _xdate) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxz ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_purpose     <> '00' ");
    knsql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    return knsql.executeQuery(conn);
  }
  
  /**
   * Looks for an MXZ row already created for a receiving account and purpose, so post_custmxz can
   * add units to it instead of inserting a duplicate.
   */
  private ResultSet C_SelMXZ2(Connection conn, String _sharecode, Date _xdate, String _custacct, String _custcode,
      String _purpose) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxz ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_custacct     = ?s_custacct ");
    knsql.append("   and s_custcode     = ?s_custcode ");
    knsql.append("   and s_purpose      = ?s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_purpose", _purpose);
    return knsql.executeQuery(conn);
  }
  /**
   * Non-summary MXZ rows edited on the posting date by a user; rows stamped with the system user
   * id '9999999999', which sbxp610_create_custmxzrecord writes, are left out.
   */
  private ResultSet C_SelMXZ5(Connection conn, String _sharecode, Date _xdate, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxz ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_editdate     = ?s_editdate ");
    knsql.append("   and s_userid      <> '9999999999' ");
    knsql.append("   and s_purpose     <> '00' ");
    knsql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_editdate", _pdate);
    return knsql.executeQuery(conn);
  }
  /**
   * Same filter as C_SelMXZ5 but returns only purpose-00 summary rows, which
   * sbxp610_post_createmxz00 deletes before rebuilding.
   */
  private ResultSet C_SelMXZ6(Connection conn, String _sharecode, Date _xdate, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxz ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_editdate     = ?s_editdate ");
    knsql.append("   and s_userid      <> '9999999999' ");
    knsql.append("   and s_purpose      = '00' ");
    knsql.append(" order by s_custtype,s_custacct,s_custcode,s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_editdate", _pdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Exact-key lookup of one MXZD detail; callers use its presence to choose between an update and
   * an insert.
   */
  private ResultSet C_SelMXZD1(Connection conn, String _sharecode, Date _xdate, String _account, String _purpose,
      int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxzd ");
    knsql.append(" where s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_xdate        = ?s_xdate ");
    knsql.append("   and s_account      = ?s_account ");
    knsql.append("   and s_purpose      = ?s_purpose ");
    knsql.append("   and s_seqno        = ?s_seqno ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_seqno", _seqno);
    return knsql.executeQuery(conn);
  }
  
  /**
   * Non-summary details of one sequence number ordered by customer type, code and account, so
   * every customer's details arrive together for sbxp610_create_mxzd00XT to group.
   */
  private ResultSet C_SelMXZD2(Connection conn, String _sharecode, Date _xdate, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxzd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_purpose  <> '00' ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.append(" order by s_custtype,s_custcode,s_custacct,s_purpose desc ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_seqno", _seqno);
    return knsql.executeQuery(conn);
  }
  
  /**
   * SQL AND binds tighter than OR, so this returns headers whose xdate is tomorrow plus headers
   * with xdate on or before the posting date and closedate on or after it.
   */
  private ResultSet C_SelTXZ2(Connection conn, Date _tomorrow, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txz ");
    knsql.append(" where (s_xdate = ?tomorrow or s_xdate <= ?pdate and s_closedate >= ?pdate) ");
    knsql.append(" order by s_sharecode ");
    knsql.setParameter("tomorrow", _tomorrow);
    knsql.setParameter("pdate", _pdate);
    return knsql.executeQuery(conn);
  }
  
  /**
   * Detail rows of one TXZ header; main_post_calmxzd processes them in the order returned and
   * computes duty only for sequence number 1.
   */
  private ResultSet C_SelTXZD1(Connection conn, String _sharecode, Date _xdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txzd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    return knsql.executeQuery(conn);
  }

  
  /**
   * Fills custodiantab6 with customer codes flagged as custodians or of customer type '3';
   * Informix needs the "into temp ... with no log" clause after the where clause, other databases
   * take "into" before "from", and an index on s_custcode is built afterwards for the "not in"
   * subqueries.
   */
  private void createCustodianTab6(Connection conn) throws Exception {
    boolean informix = KN0001.isINFORMIX(conn);
    String custodiantab6 = getTableName(conn,"custodiantab6");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.v_custcode s_custcode ");
    if (!informix) { knsql.append("into "+custodiantab6+" "); }
    knsql.append("  from vtcust a, vtcustinfo b ");
    knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
    knsql.append("   and a.v_custcode = b.v_custcode ");
    if (informix)
      knsql.append(" into temp "+custodiantab6+" with no log");
    knsql.executeUpdate(conn);
    knsql.clear();
    knsql.append("create index custidx16 on "+custodiantab6+"(s_custcode) ");
    knsql.executeUpdate(conn);
  }
  
  
  /**
   * Deletes every open lot under an XT reference, whatever its share or purpose;
   * sbxp610_delete_cscmpur09 calls it only after reducing the masters from the same lots.
   */
  private void Ex_DelMCSD1(Connection conn, String _intype, Date _indate, String _inno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsd ");
    knsql.append(" where s_intype = ?s_intype ");
    knsql.append("   and s_indate = ?s_indate ");
    knsql.append("   and s_inno   = ?s_inno ");
    knsql.append("   and s_matdate is null ");
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Same as Ex_DelMCSD1 but limited to one share, for the single-share branch of
   * sbxp610_delete_cscmpur09.
   */
  private void Ex_DelMCSD2(Connection conn, String _intype, Date _indate, String _inno, String _sharecode)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsd ");
    knsql.append(" where s_intype    = ?s_intype ");
    knsql.append("   and s_indate    = ?s_indate ");
    knsql.append("   and s_inno      = ?s_inno ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_matdate is null ");
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Removes the whole master row, including any negative units, when a reversal takes away all of
   * its positive units.
   */
  private void Ex_DelMCSM1(Connection conn, String _custacct, String _custcode, String _sharecode, String _purpose)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mcsm ");
    knsql.append(" where s_custacct     = ?s_custacct ");
    knsql.append("   and s_custcode     = ?s_custcode ");
    knsql.append("   and s_sharecode    = ?s_sharecode ");
    knsql.append("   and s_purpose      = ?s_purpose ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    knsql.executeUpdate(conn);
  }

  /**
   * Removes the purpose-00 summary rows of a share and xdate so sbxp610_post_createmxz00 can
   * rebuild them from the non-summary rows.
   */
  private void Ex_DelMXZ1(Connection conn, String _sharecode, Date _xdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxz ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_purpose   = '00' ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.executeUpdate(conn);
  }

  /**
   * Deletes the MXZ row of one account and purpose for a share and xdate.
   */
  private void Ex_DelMXZ2(Connection conn, String _sharecode, Date _xdate, String _account, String _purpose)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxz ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Deletes every MXZD detail of a share and xdate across all purposes and sequence numbers;
   * main_post_calmxzd calls it for tomorrow's xdate so details are rebuilt from scratch.
   */
  private void Ex_DelMXZD1(Connection conn, String _sharecode, Date _xdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxzd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Deletes the purpose-00 mxz row of one account for a share and xdate.
   */
  private void Ex_DelMXZD2(Connection conn, String _sharecode, Date _xdate, String _account) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from mxz ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = '00' ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Rewrites units, amount and cost of one lot identified by its full key, including sequence
   * number and purpose.
   */
  private void Ex_UpdMCSD1(Connection conn, MCSDContent Lr_MCSD) throws Exception {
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
    knsql.setParameter("s_inunit", Lr_MCSD.getInunit());
    knsql.setParameter("s_inamtmake", Lr_MCSD.getInamtmake());
    knsql.setParameter("s_incost", Lr_MCSD.getIncost());
    knsql.setParameter("s_custacct", Lr_MCSD.getCustacct());
    knsql.setParameter("s_custcode", Lr_MCSD.getCustcode());
    knsql.setParameter("s_sharecode", Lr_MCSD.getSharecode());
    knsql.setParameter("s_intype", Lr_MCSD.getIntype());
    knsql.setParameter("s_indate", Lr_MCSD.getIndate());
    knsql.setParameter("s_inno", Lr_MCSD.getInno());
    knsql.setParameter("s_inseqno", Lr_MCSD.getInseqno());
    knsql.setParameter("s_inpurpose", Lr_MCSD.getInpurpose());
    knsql.executeUpdate(conn);

  }
  
  /**
   * Writes positive units and both amount columns of one master row; negative units are left as
   * stored.
   */
  private void Ex_UpdMCSM1(Connection conn, BigDecimal _positiveunit, BigDecimal _mavgamt, BigDecimal _fifoamt,
      String _custacct, String _custcode, String _sharecode, String _purpose) throws Exception {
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
    knsql.setParameter("s_mavgamt", _mavgamt);
    knsql.setParameter("s_fifoamt", _fifoamt);
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Sets the customer-side units before conversion on one MXZ row after post_custmxz has added a
   * holding to it.
   */
  private void Ex_UpdMXZ1(Connection conn, BigDecimal _custunitbfxz, String _sharecode, Date _xdate, String _account,
      String _purpose) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxz set s_custunitbfxz = ?s_custunitbfxz ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_custunitbfxz", _custunitbfxz);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Company-side counterpart of Ex_UpdMXZ1.
   */
  private void Ex_UpdMXZ2(Connection conn, BigDecimal _compunitbfxz, String _sharecode, Date _xdate, String _account,
      String _purpose) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxz set s_compunitbfxz = ?s_compunitbfxz ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.setParameter("s_compunitbfxz", _compunitbfxz);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_purpose", _purpose);
    knsql.executeUpdate(conn);
  }
  
  /**
   * Writes only the four unit columns of one detail; the confirm flag and all other columns keep
   * their stored values.
   */
  private void Ex_UpdMXZD3(Connection conn, MXZDContent Lr_MXZD) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxzd ");
    knsql.append("   set s_custunitconfirm    = ?s_custunitconfirm, ");
    knsql.append("       s_custunitnew        = ?s_custunitnew, ");
    knsql.append("       s_compunitconfirm    = ?s_compunitconfirm, ");
    knsql.append("       s_compunitnew        = ?s_compunitnew ");
    knsql.append(" where s_sharecode          = ?s_sharecode ");
    knsql.append("   and s_xdate              = ?s_xdate ");
    knsql.append("   and s_account            = ?s_account ");
    knsql.append("   and s_purpose            = ?s_purpose ");
    knsql.append("   and s_seqno              = ?s_seqno ");
    knsql.setParameter("s_custunitconfirm", Lr_MXZD.getCustunitconfirm());
    knsql.setParameter("s_custunitnew", Lr_MXZD.getCustunitnew());
    knsql.setParameter("s_compunitconfirm", Lr_MXZD.getCompunitconfirm());
    knsql.setParameter("s_compunitnew", Lr_MXZD.getCompunitnew());
    knsql.setParameter("s_sharecode", Lr_MXZD.getSharecode());
    knsql.setParameter("s_xdate", Lr_MXZD.getXdate());
    knsql.setParameter("s_account", Lr_MXZD.getAccount());
    knsql.setParameter("s_purpose", Lr_MXZD.getPurpose());
    knsql.setParameter("s_seqno", Lr_MXZD.getSeqno());
    knsql.executeUpdate(conn);

  }
  
  /**
   * Stores the XT reference on the TXZ header so later runs find it and reverse the lots posted
   * under it before reposting.
   */
  private void Ex_UpdTXZ1(Connection conn, String _xtreftype, Date _xtrefdate, String _xtrefno, String _sharecode, Date _xdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update txz ");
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
   * Wraps the custodian table creation that the holding queries need.
   */
  private void prepareTCC2(Connection conn) throws Exception {
    createCustodianTab6(conn);
  }
  
  /**
   * Duty is zero when txd has any row for the share and xdate, or when the share's duty flag is
   * not "1". Otherwise the base price is the larger of the previous day's close and par, and duty
   * is units times that price divided by ONE_THOUSAND.
   */
  private BigDecimal sbxp610_cal_xzduty(Connection conn, Connection refconn, String _sharecode, Date _xdate, BigDecimal _unit)
      throws Exception {
    BigDecimal _result = G_zero;
    BigDecimal _par = G_zero;
    BigDecimal _closeprice = G_zero;
    Date _bfxdate = null;
    BigDecimal _tempduty = G_zero;
    
    share = slib.getSharecodeInfo(conn,_sharecode);
    String _dutyflag = share.getDutyflag();

    if (!sbxp610_is_XA_sharecode(conn, _sharecode, _xdate)) {
      if(fsutil.eq(_dutyflag,"1")) {
        _bfxdate = dblib.getDimTime(refconn, _xdate, -1);
        _closeprice = slib.getClosePrice(conn,_sharecode, _bfxdate);
        _par = new BigDecimal(share.getPar());
        if(fsutil.gt(_closeprice,_par))
          _result = (_unit.multiply(_closeprice)).divide(ONE_THOUSAND);
        else
          _result = (_unit.multiply(_par)).divide(ONE_THOUSAND); 
      }
    }
    // Rounds to zero places with mode "D" and adds one when that falls below the exact duty, so an
    // exact 12.3 that rounds to 12 becomes 13, while an exact 12 stays 12.
    _tempduty = fsutil.roundDecimal(_result, "D", 0);
    if(fsutil.lt(_tempduty,_result))
      _result = _tempduty.add(BigDecimal.ONE);
    return _result;
  }
  
  /**
   * Fees are returned as zero for every share, date and unit count, so the fee columns set from it
   * hold zero.
   */
  private BigDecimal sbxp610_cal_xzfee(Connection conn, String _sharecode, Date _xdate, BigDecimal _unit) throws Exception{
    return G_zero;
  }
  
  /**
   * Computes converted units from total units by the new/old ratio, adding one unit when the
   * leftover reaches the round-up threshold. For example, total 104, old 10, new 3, round-up 4:
   * flag 0 leaves remainder 4, adds 1, and rounds 31.2 + 1 = 32.2 to 32. Flag 2 takes 10 whole
   * lots, adds 1, and gives 11 × 3 = 33. Flag 1 sees the fraction 0.4, below 4, and gives 31.
   */
  private BigDecimal sbxp610_check_roundup(BigDecimal _totunit, BigDecimal _old, BigDecimal _new,
      BigDecimal _roundup, String _roundupflag) throws Exception {
    BigDecimal _unit = G_zero;
    BigDecimal _newunit = G_zero;
    BigDecimal _intunit = G_zero;
    BigDecimal _result =G_zero;
    
    // Flag 1 measures the leftover as the fractional part of total/old (10 places, half up), while
    // flags 0 and 2 use the remainder in units, so the threshold is compared in different units
    // per flag.
    if (fsutil.eq(_roundupflag, "1")) {
      _intunit  = fsutil.roundDecimal((_totunit.divide(_old,10,RoundingMode.HALF_UP)), "D", 0);
      _unit     = (_totunit.divide(_old,10,RoundingMode.HALF_UP)).subtract(_intunit);
    } else if (butil.isInset(_roundupflag, "0,2"))
      _unit = _totunit.remainder(_old);
    else {
      // Any flag other than 0, 1 or 2 is logged and the posting is aborted.
      G_msg = "Unknown roundupflag[" + _roundupflag + "]";
      dumpLog(G_msg);
      abort();
    }
    // A zero threshold never adds a unit, even though any leftover is at least zero.
    if ((fsutil.ge(_unit, _roundup)) && !fsutil.eq(_roundup, G_zero)) {
      _result = BigDecimal.ONE;
    }
    if (butil.isInset(_roundupflag, "0,1")) _newunit = fsutil.roundDecimal(((_totunit.multiply((_new.divide(_old,10,RoundingMode.HALF_UP)))).add(_result)), "D", 0);
    else if (fsutil.eq(_roundupflag, "2")) {
      _intunit = fsutil.roundDecimal(_totunit.divide(_old,10,RoundingMode.HALF_UP), "D", 0);
      _newunit = fsutil.roundDecimal((_intunit.add(_result)).multiply(_new), "D", 0);
    }
    return _newunit;
  }
  
  /**
   * Builds, without inserting, an MXZ row for one holding credited to the given account and
   * purpose. Net units go to the company column when the Xname is "0" and to the customer column
   * otherwise. All movement, duty, fee and amount columns start at zero, and the row is stamped
   * with user id '9999999999', which C_SelMXZ5 and C_SelMXZ6 exclude.
   */
  private MXZContent sbxp610_create_custmxzrecord(Connection conn, Connection refconn, MCSMContent Lr_MCSM, TXZContent Lr_TXZ, String fn_flag,
      String _sonpurpose, String _ccustacct, Date _pdate) throws Exception {
    MXZContent Lr_MXZ = new MXZContent();
    Lr_MXZ.init(getGlobal());
    share = slib.getSharecodeInfo(conn, Lr_MCSM.getSharecode());
    String _xchgmkt = share.getXchgmkt();
    String _board   = share.getBoard();
    
    // The day before xdate is the date the trading details further down are read for.
    Date _tempdate = dblib.getDimTime(refconn, Lr_TXZ.getXdate(), -1);
    
    String _xzname = null;
    // Only flag "0" looks the Xname up; any other flag goes straight to "1", the customer column.
    if(fsutil.eq(fn_flag,"0")) {
      _xzname = xlib.find_Xname(conn, refconn, _ccustacct, Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype,
          Lr_MCSM.getPurpose(), _pdate);
      if(_xzname == null) {
        G_msg = "Not Found XZname flag of Account No. [" + Lr_MCSM.getAccount() + "] Share [" + Lr_MCSM.getSharecode() + "]";
        if(G_I_ERROR) {
          dumpLog(G_msg);
          G_msg = "Xchgmkt [" + _xchgmkt +"] in TCAX.";
          dumpLog(G_msg);
          _xzname = "1";
        } else {
          dumpLog("Xchgmkt [" + _xchgmkt +"] in TCAX. " + G_msg);
          abort();
        }
      }
    } else _xzname = "1";
    Lr_MXZ.setSharecode(Lr_TXZ.getSharecode());
    Lr_MXZ.setXdate(Lr_TXZ.getXdate());
    Lr_MXZ.setClosedate(Lr_TXZ.getClosedate());
    cust = custlib.getCustomerNameInfo(conn,Lr_MCSM.getCustcode());
    Lr_MXZ.setCusttype(cust.getCusttype());
    Lr_MXZ.setCustacct(_ccustacct);
    Lr_MXZ.setCustcode(Lr_MCSM.getCustcode());
    // The account comes from the VT account of the crediting account and customer, which may be a
    // son account rather than the holding's own.
    VTACCContent vtacc = alib.getVTAccountInfo(conn,Lr_MXZ.getCustacct(),Lr_MXZ.getCustcode());
    Lr_MXZ.setAccount(vtacc.getAccount());
    Lr_MXZ.setPurpose(_sonpurpose);
    if(fsutil.eq(_xzname,"0")) {
      Lr_MXZ.setCustunitbfxz(G_zero);
      Lr_MXZ.setCompunitbfxz((Lr_MCSM.getPositiveunit()).subtract(Lr_MCSM.getNegativeunit()));
    } else {
      Lr_MXZ.setCustunitbfxz((Lr_MCSM.getPositiveunit()).subtract(Lr_MCSM.getNegativeunit()));
      Lr_MXZ.setCompunitbfxz(G_zero);
    }
    Lr_MXZ.setCustunitdep(G_zero);
    Lr_MXZ.setCustunitwd(G_zero);
    Lr_MXZ.setCustduty(G_zero);
    Lr_MXZ.setCustfee(G_zero);
    Lr_MXZ.setCustamt(G_zero);
    Lr_MXZ.setCompunitdep(G_zero);
    Lr_MXZ.setCompunitwd(G_zero);
    Lr_MXZ.setCompduty(G_zero);
    Lr_MXZ.setCompfee(G_zero);
    Lr_MXZ.setCompamtconfirm(G_zero);
    Lr_MXZ.setCompamtnew(G_zero);
    Lr_MXZ.setUserid("9999999999");
    Lr_MXZ.setUserbranch("00");
    Lr_MXZ.setEditdate(null);
    Lr_MXZ.setEdittime(null);
    share = slib.getSharecodeInfo(conn,Lr_MXZ.getSharecode());
    TRXContent trx = alib.getTrxInfo(conn, Lr_MXZ.getAccount(), share.getXchgmkt(), _tempdate);
    Lr_MXZ.setTrxbranch(trx.getTrxbranch());
    Lr_MXZ.setTrxmktid(trx.getTrxmktid());
    Lr_MXZ.setTrxsettleid(trx.getTrxsettleid());
    Lr_MXZ.setTrxteamid(trx.getTrxteamid());
    return Lr_MXZ;
  }
  
  /**
   * Posts a new purpose-09 lot with sequence 1 under the XT reference, with due and xr dates equal
   * to the reference date and direct "0". It then raises the matching master or creates one with
   * zero negative units. For example, a master of 100 units and 5000 amount plus a lot of 20 units
   * and 1000 becomes 120 units and 6000 in both amount columns.
   */
  private void sbxp610_create_newXT(Connection conn, String _custacct, String _custcode, String _account, String _sharecode,
      String _xtreftype, Date _xtrefdate, String _xtrefno, BigDecimal _unit, BigDecimal _amt) throws Exception {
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
    Lr_MCSD.setIncut(String.valueOf(slib.getCutOrder(conn, "C", Lr_MCSD.getIntype(),Lr_MCSD.getInpurpose())));
    Lr_MCSD.setInrealdate(_xtrefdate);
    Lr_MCSD.setInunit(_unit);
    Lr_MCSD.setInamtmake(_amt);
    Lr_MCSD.setDuedate(Lr_MCSD.getIndate());
    Lr_MCSD.setXrdate(_xtrefdate);
    Lr_MCSD.setDirect("0");
    
    Lr_MCSD.insert(conn);
    
    ResultSet rs_mcsm = C_SelMCSM2(conn, Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(),Lr_MCSD.getInpurpose());
    if(rs_mcsm!=null&&rs_mcsm.next()) {
      Lr_MCSM.fetchResult(rs_mcsm);
      Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(Lr_MCSD.getInunit()));
      Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(Lr_MCSD.getInamtmake()));
      Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(Lr_MCSD.getInamtmake()));
      Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(), Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(), Lr_MCSM.getCustacct(), 
          Lr_MCSM.getCustcode(), Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose() );
    } else {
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
  
  /**
   * Undoes earlier postings of an XT reference, for every share when the share is "*" and for one
   * share otherwise. For each grouped sum, a master whose positive units do not exceed the sum is
   * deleted, else reduced: 150 units less 50 gives 100. The lots are deleted only after all sums
   * have been read, since the sums come from them.
   */
  private void sbxp610_delete_cscmpur09(Connection conn, String _xtreftype, Date _xtrefdate, String _xtrefno,
      String _delsharecode, int _seqno)
      throws Exception {
    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());
    
    String _custacct = null;
    String _custcode = null;
    String _sharecode = null;
    String _purpose = null;
    BigDecimal _sumunit09 = G_zero;
    BigDecimal _sumamt09 = G_zero;
    
    ResultSet rs_mcsd=null;
    ResultSet rs_mcsm =null;
    if(fsutil.eq(_delsharecode, "*")) {
      rs_mcsd = C_SelMCSD2(conn,_xtreftype,_xtrefdate,_xtrefno);
      while(rs_mcsd.next()) {
        _custacct   = rs_mcsd.getString("s_custacct");
        _custcode   = rs_mcsd.getString("s_custcode");
        _sharecode  = rs_mcsd.getString("s_sharecode");
        _purpose    = rs_mcsd.getString("s_inpurpose");
        _sumunit09  = rs_mcsd.getBigDecimal("s_inunit");
        _sumamt09   = rs_mcsd.getBigDecimal("s_inamtmake");
        rs_mcsm = C_SelMCSM2(conn,_custacct, _custcode, _sharecode, _purpose);
        if(rs_mcsm!=null && rs_mcsm.next()) {
          Lr_MCSM.fetchResult(rs_mcsm);
          if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
            Ex_DelMCSM1(conn,_custacct, _custcode, _sharecode, _purpose);
          } else if (fsutil.lt(_sumunit09, Lr_MCSM.getPositiveunit())) {
            Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().subtract(_sumunit09));
            Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(_sumamt09));
            Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(_sumamt09));
            Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(), Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(), _custacct, _custcode,
                _sharecode, _purpose);
          }
        }
        rs_mcsm.close();
      }
      rs_mcsd.close();
      Ex_DelMCSD1(conn, _xtreftype, _xtrefdate, _xtrefno);
    } else {
      rs_mcsd = C_SelMCSD11(conn, _xtreftype, _xtrefdate, _xtrefno, _delsharecode);
      while(rs_mcsd.next()) {
        _custacct   = rs_mcsd.getString("s_custacct");
        _custcode   = rs_mcsd.getString("s_custcode");
        _sharecode  = rs_mcsd.getString("s_sharecode");
        _purpose    = rs_mcsd.getString("s_inpurpose");
        _sumunit09  = rs_mcsd.getBigDecimal("s_inunit");
        _sumamt09   = rs_mcsd.getBigDecimal("s_inamtmake");
        rs_mcsm = C_SelMCSM2(conn,_custacct, _custcode, _sharecode, _purpose);
        if(rs_mcsm!=null&&rs_mcsm.next()) {
          Lr_MCSM.fetchResult(rs_mcsm);
          if (fsutil.ge(_sumunit09, Lr_MCSM.getPositiveunit())) {
            Ex_DelMCSM1(conn, _custacct, _custcode, _sharecode, _purpose);
          } else if (fsutil.lt(_sumunit09, Lr_MCSM.getPositiveunit())) {
            Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().subtract(_sumunit09));
            Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(_sumamt09));
            Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(_sumamt09));
            Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(), Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(), _custacct, _custcode, 
                _sharecode, _purpose);
          }
        }
        rs_mcsm.close();
      }
      rs_mcsd.close();
      Ex_DelMCSD2(conn,_xtreftype,_xtrefdate,_xtrefno,_delsharecode);
    }
  }
  
  /**
   * Reports whether txd has at least one row for the share and xdate; sbxp610_cal_xzduty charges
   * no duty in that case.
   */
  private boolean sbxp610_is_XA_sharecode(Connection conn, String _sharecode, Date _xdate) throws Exception {
    int _countrow = 0;
    boolean _result = false;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) s_count ");
    knsql.append("  from txd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      _countrow = rs.getInt("s_count");
    }
    rs.close();
    if (_countrow == 0)
      _result = false;
    else
      _result = true;
    return _result;
  }
  
  /**
   * Rebuilds purpose-00 MXZ summary rows, one per customer, by summing the share's non-summary
   * rows. Flag "0" drops all summaries and sums every row. Other flags drop only user-edited
   * summaries for the posting date and sum only rows edited that day.
   */
  private void sbxp610_post_createmxz00(Connection conn, TXZContent Lr_TXZ, Date _pdate, String fn_flag) throws Exception {
    
    MXZContent Lr_MXZ = new MXZContent();
    Lr_MXZ.init(getGlobal());
    MXZContent Lr_MXZ0 = new MXZContent();
    Lr_MXZ0.init(getGlobal());
    
    ResultSet rs_mxz = null;
    if(!fsutil.eq(fn_flag,"0")) {
      ResultSet rs_mxz6 = C_SelMXZ6(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _pdate);
      while(rs_mxz6.next()) {
        Lr_MXZ.fetchResult(rs_mxz6);
        Ex_DelMXZ2(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), Lr_MXZ.getAccount(), Lr_MXZ.getPurpose());
        Ex_DelMXZD2(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), Lr_MXZ.getAccount());
      }
      rs_mxz6.close();
      rs_mxz = C_SelMXZ5(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _pdate);
    } else {
      Ex_DelMXZ1(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate());
      rs_mxz = C_SelMXZ1(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate());
    }
    // Rows arrive sorted by customer type, account and code, so a key change closes a group. The
    // first row of a group is copied with purpose forced to "00" and the thirteen amount columns
    // of later rows are added. Purposes 01 with 100 units and 02 with 50 give one 00 row of 150.
    while(rs_mxz.next()) {
      Lr_MXZ.fetchResult(rs_mxz);
      // A null customer code on the accumulator means no group has been started yet.
      if(Lr_MXZ0.getCustcode() == null) {
        Lr_MXZ0.fetchResult(rs_mxz);
        Lr_MXZ0.setPurpose("00");
      } else {
        if(fsutil.eq(Lr_MXZ0.getCusttype(),Lr_MXZ.getCusttype()) &&
            fsutil.eq(Lr_MXZ0.getCustacct(),Lr_MXZ.getCustacct()) &&
            fsutil.eq(Lr_MXZ0.getCustcode(),Lr_MXZ.getCustcode())) {
          Lr_MXZ0.setCustunitbfxz(Lr_MXZ0.getCustunitbfxz().add(Lr_MXZ.getCustunitbfxz()));
          Lr_MXZ0.setCustunitdep(Lr_MXZ0.getCustunitdep().add(Lr_MXZ.getCustunitdep()));
          Lr_MXZ0.setCustunitwd(Lr_MXZ0.getCustunitwd().add(Lr_MXZ.getCustunitwd()));
          Lr_MXZ0.setCustduty(Lr_MXZ0.getCustduty().add(Lr_MXZ.getCustduty()));
          Lr_MXZ0.setCustfee(Lr_MXZ0.getCustfee().add(Lr_MXZ.getCustfee()));
          Lr_MXZ0.setCustamt(Lr_MXZ0.getCustamt().add(Lr_MXZ.getCustamt()));
          Lr_MXZ0.setCompunitbfxz(Lr_MXZ0.getCompunitbfxz().add(Lr_MXZ.getCompunitbfxz()));
          Lr_MXZ0.setCompunitdep(Lr_MXZ0.getCompunitdep().add(Lr_MXZ.getCompunitdep()));
          Lr_MXZ0.setCompunitwd(Lr_MXZ0.getCompunitwd().add(Lr_MXZ.getCompunitwd()));
          Lr_MXZ0.setCompduty(Lr_MXZ0.getCompduty().add(Lr_MXZ.getCompduty()));
          Lr_MXZ0.setCompfee(Lr_MXZ0.getCompfee().add(Lr_MXZ.getCompfee()));
          Lr_MXZ0.setCompamtconfirm(Lr_MXZ0.getCompamtconfirm().add(Lr_MXZ.getCompamtconfirm()));
          Lr_MXZ0.setCompamtnew(Lr_MXZ0.getCompamtnew().add(Lr_MXZ.getCompamtnew()));
        } else {
          Lr_MXZ0.insert(conn);
          Lr_MXZ0.fetchResult(rs_mxz);
          Lr_MXZ0.setPurpose("00");
        }
      }
    }
    rs_mxz.close();
    // The last group is still pending after the loop and is inserted here; an empty result inserts
    // nothing.
    if(Lr_MXZ0.getCustcode()!=null)
      Lr_MXZ0.insert(conn);
  }
  
  /**
   * Adds a summary detail's new company units, valued at the detail price, to the open purpose-09
   * lot of the new share and to its master. With 30 units at price 2.5, lot and master each gain
   * 30 units and 75 in amount. Only the first matching lot is changed, and customer-side units are
   * never posted here.
   */
  private void sbxp610_post_updXT(Connection conn, TXZContent Lr_TXZ, TXZDContent Lr_TXZD, MXZDContent Lr_MXZD) throws Exception {
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());
    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());

    BigDecimal _unit = G_zero;
    
    ResultSet rs_mcsm = null;
    ResultSet rs_mcsd = C_SelMCSD1(conn, Lr_MXZD.getCustacct(), Lr_MXZD.getCustcode(), Lr_TXZD.getNewsharecode(),
        Lr_TXZ.getXtreftype(), Lr_TXZ.getXtrefdate(), Lr_TXZ.getXtrefno());
    if(rs_mcsd!=null&&rs_mcsd.next()) {
      Lr_MCSD.fetchResult(rs_mcsd);
      _unit = Lr_MXZD.getCompunitnew();
      Lr_MCSD.setInunit(Lr_MCSD.getInunit().add(_unit));
      Lr_MCSD.setInamtmake(Lr_MCSD.getInamtmake().add(_unit.multiply(Lr_TXZD.getPrice())));
      Ex_UpdMCSD1(conn, Lr_MCSD);
      rs_mcsm = C_SelMCSM2(conn, Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), Lr_MCSD.getSharecode(), Lr_MCSD.getInpurpose());
      if(rs_mcsm!=null&&rs_mcsm.next()) {
        Lr_MCSM.fetchResult(rs_mcsm);
        Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));
        Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_unit.multiply(Lr_TXZD.getPrice())));
        Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_unit.multiply(Lr_TXZD.getPrice())));
        Ex_UpdMCSM1(conn, Lr_MCSM.getPositiveunit(), Lr_MCSM.getMavgamt(), Lr_MCSM.getFifoamt(), Lr_MCSM.getCustacct(), Lr_MCSM.getCustcode(),
            Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose());
      }
      rs_mcsm.close();
    } else {
      // Without an existing lot, a new one is created only for positive company units, so zero or
      // negative results post nothing.
      if(fsutil.gt(Lr_MXZD.getCompunitnew(), G_zero)) {
        sbxp610_create_newXT(conn, Lr_MXZD.getCustacct(), Lr_MXZD.getCustcode(), Lr_MXZD.getAccount(), Lr_TXZD.getNewsharecode(), 
            Lr_TXZ.getXtreftype(), Lr_TXZ.getXtrefdate(), Lr_TXZ.getXtrefno(), Lr_MXZD.getCompunitnew(),
            ((Lr_MXZD.getCompunitnew())).multiply(Lr_TXZD.getPrice()));
      }
    }
    rs_mcsd.close();
  }
  
  /**
   * Return version string.
   */
  @Override
  public String fetchVersion() {
    // Appends this class's name and its revision tag to the superclass version text.
    return super.fetchVersion() + SBXP610S1.class + "=$Revision: FS-20131218-103040 $\n";
  }
  
  /**
   * Initialize Global Variable from calling program then initialize internal
   * module's environment
   * 
   * @param conn SQL connection from calling program
   * @param _ps PostSystemValue Context
   * @throws Exception on SQL cannot be created
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception{
    // PS must be set before the posting methods read PS.CASH_ACCTYPE; the libraries are rebuilt
    // with the global bean and custodiantab6 is created for the holding queries.
    PS = _ps;
    alib      = new AccountLibrary(getGlobal());
    slib      = new StockLibrary(getGlobal()); 
    custlib   = new CustomerLibrary(getGlobal());
    xlib      = new XLibrary(getGlobal());
    prepareTCC2(conn);
  }
  
  /**
   * Main Entry For MXZ Database Posting Create MXZDs From TXZ Table
   * 
   * @param conn Connection
   * @param refconn KNConnection
   * @param _pdate Posting Date
   * @throws Exception on SQL cannot be created
   */
  public void main_post_calmxzd(Connection conn, Connection refconn, Date _pdate) throws Exception {
    
    TXZContent Lr_TXZ = new TXZContent();
    Lr_TXZ.init(getGlobal());
    TXZDContent Lr_TXZD = new TXZDContent();
    Lr_TXZD.init(getGlobal());
    MXZContent Lr_MXZ = new MXZContent();
    Lr_MXZ.init(getGlobal());
    
    // Tomorrow is the next day of the dimension time table after the posting date; headers with
    // that xdate get a full rebuild, others only recalculate rows edited today.
    Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);
    BigDecimal _custtotunit = G_zero;
    BigDecimal _comptotunit = G_zero;
    
    ResultSet rs_txz = C_SelTXZ2(conn, _tomorrowdate, _pdate);
    while(rs_txz.next()) {
      Lr_TXZ.fetchResult(rs_txz);
      
      G_msg = "Recalculate Share ["+Lr_TXZ.getSharecode() + "] Xdate ["+bformat.formatDate(Lr_TXZ.getXdate(),"dd/MM/yyyy")
        +"]";
      dumpLog(G_msg);
    
      // Later Xname and change-account lookups in this run read this per-share value through
      // G_Xtype.
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), "XZ", _pdate);
      
      // A header without a reference gets a new XT reference generated from the pattern "#####"
      // and the xdate in yyyy-mm-dd form. One with a reference first has every purpose-09 lot
      // under it reversed, so reposting does not double the units.
      if(Lr_TXZ.getXtreftype() == null) {
        Lr_TXZ.setXtreftype(G_XT_reftype);
        Lr_TXZ.setXtrefdate(Lr_TXZ.getXdate());
        Lr_TXZ.setXtrefno(grefer.generateRefNo("#####", G_XT_reftype, Lr_TXZ.getXdate().toString()));
        Ex_UpdTXZ1(conn, Lr_TXZ.getXtreftype(), Lr_TXZ.getXtrefdate(), Lr_TXZ.getXtrefno(), Lr_TXZ.getSharecode(), Lr_TXZ.getXdate());
      } else {
        sbxp610_delete_cscmpur09(conn, Lr_TXZ.getXtreftype(), Lr_TXZ.getXtrefdate(), Lr_TXZ.getXtrefno(), "*",0);
      }
      
      // For tomorrow's xdate all details are deleted so each sequence is rebuilt from scratch.
      if(fsutil.eq(Lr_TXZ.getXdate(),_tomorrowdate))
        Ex_DelMXZD1(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate());
      
      ResultSet rs_txzd = C_SelTXZD1(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate());
      while(rs_txzd.next()) {
        Lr_TXZD.fetchResult(rs_txzd);
        
        G_msg = "### Sharecode ["+Lr_TXZD.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXZD.getXdate(),"dd/MM/yyyy")+"] Seq ["
          +Lr_TXZD.getSeqno() + "] ###";
        dumpLog(G_msg);
      
        ResultSet rs_mxz = null;
        if(fsutil.eq(Lr_TXZ.getXdate(),_tomorrowdate))
          rs_mxz = C_SelMXZ1(conn,Lr_TXZ.getSharecode(),Lr_TXZ.getXdate());
        else
          rs_mxz = C_SelMXZ5(conn,Lr_TXZ.getSharecode(),Lr_TXZ.getXdate(),_pdate);
        while(rs_mxz.next()) {
          Lr_MXZ.fetchResult(rs_mxz);

          
          // Totals are units before conversion plus deposits minus withdrawals: 1000 + 200 − 50
          // gives 1150. Duty and fee go onto the in-memory row that create_mxzd copies when
          // inserting; this method writes no mxz row itself.
          if(Lr_TXZD.getSeqno() == 1) {
            _custtotunit = ((Lr_MXZ.getCustunitbfxz()).add(Lr_MXZ.getCustunitdep())).subtract(Lr_MXZ.getCustunitwd());
            _comptotunit = ((Lr_MXZ.getCompunitbfxz()).add(Lr_MXZ.getCompunitdep())).subtract(Lr_MXZ.getCompunitwd());
            Lr_MXZ.setCustduty(sbxp610_cal_xzduty(conn, refconn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _custtotunit));
            Lr_MXZ.setCompduty(sbxp610_cal_xzduty(conn, refconn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _comptotunit));
            Lr_MXZ.setCustfee(sbxp610_cal_xzfee(conn,Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _custtotunit));
            Lr_MXZ.setCompfee(sbxp610_cal_xzfee(conn,Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), _comptotunit));
          }
          create_mxzd(conn, Lr_TXZD, Lr_MXZ);
        }
        rs_mxz.close();
        // Tomorrow's run builds the summary details without posting lots ("0"); runs inside the
        // window pass "1", which posts company units as purpose-09 lots.
        if(fsutil.eq(Lr_TXZ.getXdate(),_tomorrowdate))
          sbxp610_create_mxzd00XT(conn,Lr_TXZ,Lr_TXZD,"0");
        else
          sbxp610_create_mxzd00XT(conn,Lr_TXZ,Lr_TXZD,"1");
      }
      rs_txzd.close();
      
      // Summary MXZ rows are rebuilt after every detail sequence of the header has been processed.
      if(fsutil.eq(Lr_TXZ.getXdate(),_tomorrowdate))
        sbxp610_post_createmxz00(conn,Lr_TXZ,_pdate,"0");
      else
        sbxp610_post_createmxz00(conn,Lr_TXZ,_pdate,"1");
    }
    rs_txz.close();
  }
  
  /**
   * Create MXZ records for customers holding the share in MCSM; no MXZD is
   * generated here.
   * 
   * @param conn SQL connection from calling program
   * @param refconn KNConnection from calling program
   * @param fn_flag Calculate Method Flag
   * @param _pdate Posting Date
   * @return always zero
   * @throws Exception on SQL cannot be created
   */
  public BigDecimal post_custmxz(Connection conn, Connection refconn, TXZContent Lr_TXZ, Date _pdate, String fn_flag)
      throws Exception {
    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());
    MXZContent Lr_MXZ = new MXZContent();
    Lr_MXZ.init(getGlobal());
    String _ccustacct = null;
    String _temppurpose = null;
    String _xzname = null;
    String _xchgmkt = null;
    String _board = null;
    BigDecimal _result = G_zero;
    
    // Resets the shared G_Xtype for this share before the Xname and change-account lookups below.
    G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), "XZ", _pdate);
    String custodiantab6  = getTableName(conn,"custodiantab6");
    String tempmcsm = getTableName(conn,"tempmcsm");
    
    ResultSet rs_mcsm = null;
    KnSQL knsql = new KnSQL(this);
    // Flag "0" reads the live MCSM table. Other flags have xlib build tempmcsm for the posting
    // date and apply the same filters to it, and that table is dropped after the loop.
    if(fsutil.eq(fn_flag,"0")) {
      rs_mcsm = C_SelMCSM1(conn,Lr_TXZ.getSharecode());
    } else {
      xlib.create_TempMCSM(conn, Lr_TXZ.getSharecode(), _pdate, "XZ", fn_flag, "0");
      knsql.append("select * ");
      knsql.append("  from " + tempmcsm + " ");
      knsql.append(" where s_sharecode = ?s_sharecode ");
      knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
      knsql.append("   and s_custcode not in (select s_custcode from " + custodiantab6 + ") ");
      knsql.append(" order by s_custacct,s_custcode,s_purpose ");
      knsql.setParameter("s_sharecode", Lr_TXZ.getSharecode());
      rs_mcsm = knsql.executeQuery(conn);
    }
    while(rs_mcsm.next()) {
      Lr_MCSM.fetchResult(rs_mcsm);
      // && binds tighter than ||, so an allowed purpose starting with "0" always qualifies, while
      // one starting with "1" qualifies only when the header's xzonxr is "1". The first-character
      // test needs a non-empty purpose.
      if(((xlib.is_Okpurpose(conn,"XZ", Lr_MCSM.getPurpose(),Lr_TXZ.getXzonxr()) && fsutil.eq(Lr_MCSM.getPurpose().substring(0,1),"0")) ||
         (xlib.is_Okpurpose(conn,"XZ", Lr_MCSM.getPurpose(),Lr_TXZ.getXzonxr()) && fsutil.eq(Lr_MCSM.getPurpose().substring(0,1),"1")) &&
         fsutil.eq(Lr_TXZ.getXzonxr(),"1"))) {
        // Cash account types and accounts that are not change accounts are credited to the
        // holding's own account and purpose; both insert calls here pass flag "0" so the Xname is
        // looked up.
        if(butil.isInset(Lr_MCSM.getCustacct(),PS.CASH_ACCTYPE)||!xlib.is_chgXacct(conn,G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose())) {
          Lr_MXZ = sbxp610_create_custmxzrecord(conn, refconn, Lr_MCSM, Lr_TXZ, "0",Lr_MCSM.getPurpose(),Lr_MCSM.getCustacct(),_pdate);
          Lr_MXZ.insert(conn);
        } else {
          TXX2Content txx = xlib.get_Sonpurpose(conn, "XZ", Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose());
          _ccustacct = txx.getSoncustacct();
          _temppurpose = txx.getSonpurpose();
          // The son purpose keeps its second character but is forced to start with "0", so "12"
          // becomes "02"; it must have at least two characters.
          _temppurpose = "0" + _temppurpose.substring(1,2);
          ResultSet rs_mxz = C_SelMXZ2(conn,Lr_MCSM.getSharecode(),Lr_TXZ.getXdate(),_ccustacct,Lr_MCSM.getCustcode(),_temppurpose);
          if(rs_mxz!=null && rs_mxz.next()) {
            Lr_MXZ.fetchResult(rs_mxz);
            share = slib.getSharecodeInfo(conn, Lr_MCSM.getSharecode());
            _xchgmkt = share.getXchgmkt();
            _board   = share.getBoard();
            _xzname = xlib.find_Xname(conn, refconn, _ccustacct, Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype, Lr_MCSM.getPurpose(), _pdate);
            // An existing row for the son account gets the net units added to the company column
            // when the Xname is "0" and to the customer column otherwise, so several holdings can
            // fold into one row.
            if(fsutil.eq(_xzname, "0")) {
              Lr_MXZ.setCompunitbfxz(Lr_MXZ.getCompunitbfxz().add((Lr_MCSM.getPositiveunit()).subtract(Lr_MCSM.getNegativeunit())));
              Ex_UpdMXZ2(conn, Lr_MXZ.getCompunitbfxz(), Lr_MXZ.getSharecode(), Lr_MXZ.getXdate(), Lr_MXZ.getAccount(), Lr_MXZ.getPurpose());
            } else {
              Lr_MXZ.setCustunitbfxz(Lr_MXZ.getCustunitbfxz().add((Lr_MCSM.getPositiveunit()).subtract(Lr_MCSM.getNegativeunit())));
              Ex_UpdMXZ1(conn, Lr_MXZ.getCustunitbfxz(), Lr_MXZ.getSharecode(), Lr_MXZ.getXdate(), Lr_MXZ.getAccount(), Lr_MXZ.getPurpose());
            }
          } else {
            Lr_MXZ = sbxp610_create_custmxzrecord(conn,refconn,Lr_MCSM,Lr_TXZ,"0",_temppurpose,_ccustacct,_pdate);
            Lr_MXZ.insert(conn);
          }
          rs_mxz.close();
        }
      }
    }
    rs_mcsm.close();
    if(!fsutil.eq(fn_flag,"0")) {
      TemporaryTable t = createTemporaryTable("tempmcsm");
      t.drop(conn);
    }
    return _result;
  }
  
  /**
   * Create mxzd00XT
   * 
   * @param conn
   * @param Lr_TXZ from TXZ
   * @param Lr_TXZD form TXZD
   * @param _runXTflag 0 or 1
   * @throws Exception
   */
  public void sbxp610_create_mxzd00XT(Connection conn, TXZContent Lr_TXZ, TXZDContent Lr_TXZD, String _runXTflag) throws Exception {
    // Builds purpose-00 MXZD summaries for one detail sequence by summing the four unit columns of
    // each customer's details. An existing summary is updated, otherwise one is inserted. With
    // flag "1" and a non-cash account, the summary's company units are then posted as purpose-09
    // lots.
    MXZDContent Lr_MXZD = new MXZDContent();
    Lr_MXZD.init(getGlobal());
    MXZDContent Lr_MXZD0 = new MXZDContent();
    Lr_MXZD0.init(getGlobal());
    MXZDContent Lr_MXZD_TEMP = new MXZDContent();
    Lr_MXZD_TEMP.init(getGlobal());
    MXZContent Lr_MXZ0 = new MXZContent();
    Lr_MXZ0.init(getGlobal());
    
    dumpLog("Create MXZD 00.");
    G_msg = "Sharecode [" + Lr_TXZ.getSharecode() + "] Xdate [" + bformat.formatDate(Lr_TXZ.getXdate(),"dd/MM/yyyy")
      + "] Seq ["+Lr_TXZD.getSeqno() + "]";
    dumpLog(G_msg);

    ResultSet rs_mxzd1 = null;
    ResultSet rs_mxzd2 = C_SelMXZD2(conn, Lr_TXZ.getSharecode(), Lr_TXZ.getXdate(), Lr_TXZD.getSeqno());
    while(rs_mxzd2.next()) {
      Lr_MXZD.fetchResult(rs_mxzd2);
      if(Lr_MXZD0.getCustcode() == null) {
        dumpLog("#1");
        Lr_MXZD0.fetchResult(rs_mxzd2);
        Lr_MXZD0.setPurpose("00");
      } else {
        dumpLog("#2");
        // The group key matches the sort keys of C_SelMXZD2, so each customer's details are
        // consecutive; purposes 02 with 20 and 01 with 10 new company units give one 00 summary of
        // 30.
        if (fsutil.eq(Lr_MXZD0.getCusttype(), Lr_MXZD.getCusttype())
            && fsutil.eq(Lr_MXZD0.getCustacct(), Lr_MXZD.getCustacct())
            && fsutil.eq(Lr_MXZD0.getCustcode(), Lr_MXZD.getCustcode())) {
          Lr_MXZD0.setCustunitconfirm(Lr_MXZD0.getCustunitconfirm().add(Lr_MXZD.getCustunitconfirm()));
          Lr_MXZD0.setCompunitconfirm(Lr_MXZD0.getCompunitconfirm().add(Lr_MXZD.getCompunitconfirm()));          
          Lr_MXZD0.setCustunitnew(Lr_MXZD0.getCustunitnew().add(Lr_MXZD.getCustunitnew()));
          Lr_MXZD0.setCompunitnew(Lr_MXZD0.getCompunitnew().add(Lr_MXZD.getCompunitnew()));
        } else {
          // The closing group keeps the first row's key with purpose "00", so this lookup finds
          // the summary of an earlier run of the same sequence, and only its four unit columns are
          // overwritten.
          rs_mxzd1 = C_SelMXZD1(conn, Lr_MXZD0.getSharecode(), Lr_MXZD0.getXdate(), 
              Lr_MXZD0.getAccount(),Lr_MXZD0.getPurpose(), Lr_MXZD0.getSeqno());
          if(rs_mxzd1 !=null && rs_mxzd1.next()) {
            Lr_MXZD_TEMP.fetchResult(rs_mxzd1);
            dumpLog("Upd MXZD 00.");
            Ex_UpdMXZD3(conn, Lr_MXZD0);
          } else {
            dumpLog("Insert MXZD 00.");
            Lr_MXZD0.insert(conn);
          }
          rs_mxzd1.close();
          
          if(fsutil.eq(_runXTflag, "1")&&
              !butil.isInset(Lr_MXZD0.getCustacct(), PS.CASH_ACCTYPE)) {
            sbxp610_post_updXT(conn, Lr_TXZ, Lr_TXZD, Lr_MXZD0);
          }
          
          // The current row starts the next group only after the previous summary has been saved
          // and posted.
          Lr_MXZD0.fetchResult(rs_mxzd2);
          Lr_MXZD0.setPurpose("00");
        }
      }
    }
    rs_mxzd2.close();
    
    // The last group is saved and posted here, since the loop only closes a group when the key
    // changes.
    if(Lr_MXZD0.getCustcode() != null) {
      rs_mxzd1 = C_SelMXZD1(conn, Lr_MXZD0.getSharecode(), Lr_MXZD0.getXdate(), Lr_MXZD0.getAccount(),
          Lr_MXZD0.getPurpose(), Lr_MXZD0.getSeqno());
      if(rs_mxzd1!=null && rs_mxzd1.next()) {
        Lr_MXZD_TEMP.fetchResult(rs_mxzd1);
        Ex_UpdMXZD3(conn, Lr_MXZD0);
      } else {
        Lr_MXZD0.insert(conn);
      }
      rs_mxzd1.close();
      
      if(fsutil.eq(_runXTflag, "1")&&
          !butil.isInset(Lr_MXZD0.getCustacct(), PS.CASH_ACCTYPE)) {
        sbxp610_post_updXT(conn, Lr_TXZ, Lr_TXZD, Lr_MXZD0);
      }
    }
  }
  
  /**
   * Create or update the MXZD record of an MXZ record for one recalculation
   * detail.
   * 
   * @param conn SQL connection from calling program
   * @param Lr_TXZD recalculation record header
   * @param Lr_MXZ MXZ
   * @throws Exception on SQL cannot be created
   */
  public void create_mxzd(Connection conn, TXZDContent Lr_TXZD, MXZContent Lr_MXZ) throws Exception {
    MXZDContent Lr_MXZD = new MXZDContent();
    Lr_MXZD.init(getGlobal());
    
    BigDecimal _custtotunit = G_zero;
    BigDecimal _comptotunit = G_zero;
    
    // Totals combine units before conversion with deposits and withdrawals, as in
    // main_post_calmxzd.
    _custtotunit = ((Lr_MXZ.getCustunitbfxz()).add(Lr_MXZ.getCustunitdep())).subtract(Lr_MXZ.getCustunitwd());
    _comptotunit = ((Lr_MXZ.getCompunitbfxz()).add(Lr_MXZ.getCompunitdep())).subtract(Lr_MXZ.getCompunitwd());
    
    ResultSet rs_mxzd = C_SelMXZD1(conn, Lr_MXZ.getSharecode(), Lr_MXZ.getXdate(), Lr_MXZ.getAccount(), Lr_MXZ.getPurpose(), Lr_TXZD.getSeqno());
    if(rs_mxzd != null && rs_mxzd.next()) {
      Lr_MXZD.fetchResult(rs_mxzd);
      // An old ratio of zero gives zero new units, which also keeps sbxp610_check_roundup from
      // dividing by zero.
      if(!fsutil.eq(Lr_TXZD.getOld(),G_zero)) {
        Lr_MXZD.setCustunitnew(sbxp610_check_roundup(_custtotunit,Lr_TXZD.getOld(),Lr_TXZD.getNew(),Lr_TXZD.getRoundup(),Lr_TXZD.getRoundupflag()));
        Lr_MXZD.setCompunitnew(sbxp610_check_roundup(_comptotunit,Lr_TXZD.getOld(),Lr_TXZD.getNew(),Lr_TXZD.getRoundup(),Lr_TXZD.getRoundupflag()));
      } else {
        Lr_MXZD.setCustunitnew(G_zero);
        Lr_MXZD.setCompunitnew(G_zero);
      }
      // Confirmed units are reset to the newly computed units on every recalculation, replacing
      // any earlier confirmed figure.
      Lr_MXZD.setCustunitconfirm(Lr_MXZD.getCustunitnew());
      Lr_MXZD.setCompunitconfirm(Lr_MXZD.getCompunitnew());
      Ex_UpdMXZD3(conn, Lr_MXZD);
    } else {
      // A new detail copies its key and customer fields from the MXZ row, takes the detail
      // sequence number and starts with confirm flag "0"; the update path leaves the stored flag
      // untouched.
      Lr_MXZD.retain(Lr_MXZ);
      Lr_MXZD.setSeqno(Lr_TXZD.getSeqno());
      if(!fsutil.eq(Lr_TXZD.getOld(),G_zero)) {
        Lr_MXZD.setCustunitnew(sbxp610_check_roundup(_custtotunit,Lr_TXZD.getOld(),Lr_TXZD.getNew(),Lr_TXZD.getRoundup(),Lr_TXZD.getRoundupflag()));
        Lr_MXZD.setCompunitnew(sbxp610_check_roundup(_comptotunit,Lr_TXZD.getOld(),Lr_TXZD.getNew(),Lr_TXZD.getRoundup(),Lr_TXZD.getRoundupflag()));
      } else {
        Lr_MXZD.setCustunitnew(G_zero);
        Lr_MXZD.setCompunitnew(G_zero);
      }
      Lr_MXZD.setCustunitconfirm(Lr_MXZD.getCustunitnew());
      Lr_MXZD.setCompunitconfirm(Lr_MXZD.getCompunitnew());
      Lr_MXZD.setConfirmflag("0");
      Lr_MXZD.insert(conn);
    }
    rs_mxzd.close();
  }

}
