/*
 * Turns one trade row (a JTRContent) into one or more rows inserted into jcdd. Callers must run
 * initial first: it sets PS, rebuilds the helper libraries with the global bean, and runs
 * prepareTCC2. prepareTCC2 loads the dated settings into the G_ fields and builds the indexed
 * temp_jbo copy that C_SelJBO1 reads. mainpostcustcndn then dispatches on refer_inflag and the
 * account type sets to one of six movjtr2jcdd routines. Each routine fills a JCDDContent with
 * transaction types, due date and amounts and inserts it on conn, while every due date is derived
 * through dblib.getDimTime on refconn. Some routines read the mcsd rows of the trade and insert
 * one jcdd row per mcsd row.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JTRContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CompanyLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * The fields carry the settings read once by initial and a one-entry tstd cache across calls, so a
 * single instance keeps those values for every trade it posts afterwards; none are reloaded per
 * trade.
 */
public class SBTP011S4 extends SBAPostUnit {
  /**
   * These default instances are created without a global bean and are replaced in initial by
   * instances built with getGlobal(), so calls made before initial use the bare ones.
   */
  private CustomerLibrary custlib = new CustomerLibrary();
  private AccountLibrary alib = new AccountLibrary();
  private StockLibrary stlib = new StockLibrary();
  /**
   * G_sharecode, G_effdate and G_colval form the cache of sbtp011_4_is_nonnetsharecode; G_colval
   * is null when the last lookup found no tstd row, which makes the cached answer false.
   */
  private String G_sharecode = null;
  private Date G_effdate = null;
  private String G_colval = null;
  /**
   * Reference type codes compared against the trade's or the mcsd row's reftype; G_marginbuy,
   * G_marginsell and G_matchsell are also written into the jcdd reftype of the rows they produce.
   */
  private String G_buy_reftype = "BU";
  private String G_ew_reftype = "EW";
  private String G_sell_reftype = "SE";
  private String G_shortbuy_reftype = "BH";
  private String G_shortsell_reftype = "SH";
  private String G_marginbuy_reftype = "MB";
  private String G_marginsell_reftype = "MS";
  private String G_matchsell_reftype = "MH";
  /**
   * Only read by sbtp011_4_movjtr2jcdd_4 when the computed amount is exactly zero; it is never
   * reassigned, so a zero amount gets subtype "0" there.
   */
  private String G_fairselling_issubtype0 = "1";
  /**
   * Defaults used until prepareTCC2 overwrites them; each is a one-character code compared with
   * fsutil.eq, and an empty or missing setting falls back to the value shown here.
   */
  private String G_CBSplitMargBuy = "1";
  private String G_chkshort_nonnetCNDN = "1";
  /**
   * With "1", is_temptrans looks up htr and hbo; any other value makes is_temptrans return false
   * without touching the database.
   */
  private String G_CBTEMPLINE = "0";
  /**
   * Selects the due-day rule for CBMARGIN trades in sbtp011_4_movjtr2jcdd_1, together with
   * G_CBBUDUEDATESTYLE.
   */
  private String G_CBBUDUEDATE = "0";
  /**
   * When G_CASHBUDUEDATE stays "0", prepareTCC2 skips loading _N and _H, so they keep "0" and the
   * credit-type overrides in sbtp011_4_movjtr2jcdd_1 are not applied.
   */
  private String G_CASHBUDUEDATE = "0";
  private String G_CASHBUDUEDATE_N = "0";
  private String G_CASHBUDUEDATE_H = "0";
  private String G_CBBUDUEDATESTYLE = "0";
  /**
   * Shared scratch buffer for log text; each use overwrites it before calling dumpLog.
   */
  private String G_msg = "";
  private BigDecimal G_zero = BigDecimal.ZERO;

  /**
   * Filters on the in-side keys of a trade and only on s_inseqno '1'; sbtp011_4_movjtr2jcdd_2
   * reads just the first row. The caller owns the returned ResultSet and closes it.
   */
  private ResultSet C_CSelMCSD1(Connection conn, String _custacct, String _custcode, String _sharecode, String _intype,
      Date _indate, String _inno, String _inpurpose) throws Exception {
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
    knsql.append("   and s_inseqno   = '1' ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_intype", _intype);
    knsql.setParameter("s_indate", _indate);
    knsql.setParameter("s_inno", _inno);
    knsql.setParameter("s_inpurpose", _inpurpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Filters on the out-side keys, so every out sequence of the trade is returned;
   * sbtp011_4_movjtr2jcdd_3 and _4 insert one jcdd row per returned row.
   */
  private ResultSet C_CSelMCSD2(Connection conn, String _custacct, String _custcode, String _sharecode,
      String _outtype, Date _outdate, String _outno, String _outpurpose) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_custacct   = ?s_custacct ");
    knsql.append("   and s_custcode   = ?s_custcode ");
    knsql.append("   and s_sharecode  = ?s_sharecode ");
    knsql.append("   and s_outtype    = ?s_outtype ");
    knsql.append("   and s_outdate    = ?s_outdate ");
    knsql.append("   and s_outno      = ?s_outno ");
    knsql.append("   and s_outpurpose = ?s_outpurpose ");
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_outtype", _outtype);
    knsql.setParameter("s_outdate", _outdate);
    knsql.setParameter("s_outno", _outno);
    knsql.setParameter("s_outpurpose", _outpurpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Same in-side filter as C_CSelMCSD1 but without the s_inseqno restriction, so
   * sbtp011_4_movjtr2jcdd_5 sees every in sequence of the trade.
   */
  private ResultSet C_CSelMCSD3(Connection conn, String _custacct, String _custcode, String _sharecode,
      String _intype, Date _indate, String _inno, String _inpurpose) throws Exception {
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

  /**
   * is_temptrans binds the htr s_orderno into the s_suborderno placeholder; the query returns
   * every matching hbo row.
   */
  private ResultSet C_SelHBO1(Connection conn, int _suborderno, int _orderseqno, Date _orderdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_shortsale ");
    knsql.append("  from hbo ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_orderdate  = ?s_orderdate ");
    knsql.setParameter("s_suborderno", _suborderno);
    knsql.setParameter("s_orderseqno", _orderseqno);
    knsql.setParameter("s_orderdate", _orderdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Maps a trade reference (type, date, number) to the order number and order sequence stored in
   * htr; is_temptrans uses only the first row.
   */
  private ResultSet C_SelHTR1(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_orderno, s_orderseqno ");
    knsql.append("  from htr ");
    knsql.append(" where s_refdate = ?s_refdate ");
    knsql.append("   and s_reftype = ?s_reftype ");
    knsql.append("   and s_refno   = ?s_refno");
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_refno", _refno);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the s_putthrough of the first distinct value found for the order, or "0" when no row
   * matches; a null column value comes back as null. getTableName must resolve to the table
   * prepareTCC2 built.
   */
  private String C_SelJBO1(Connection conn, Date _orderdate, int _suborderno) throws Exception {
    String temp_jbo = getTableName(conn, "temp_jbo");
    String result = "0";
    KnSQL knsql = new KnSQL(this);
    knsql.append("select distinct s_putthrough ");
    // a repost reads the history table instead of the temporary jbo copy
    if (PS.KN_REPOST != 0) {
      knsql.append(" from hbo ");
    } else {
      knsql.append(" from " + temp_jbo + " ");
    }
    knsql.append(" where s_orderdate  = ?s_orderdate ");
    knsql.append("   and s_suborderno = ?s_suborderno ");
    knsql.setParameter("s_orderdate", _orderdate);
    knsql.setParameter("s_suborderno", _suborderno);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getString("s_putthrough");
    }
    rs.close();
    return result;
  }

  /**
   * Looks up the two transaction types grouped under a reftype in tons; getoption_transtype takes
   * the first row.
   */
  private ResultSet C_SelTONS1(Connection conn, String _reftype) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_transtype1,s_transtype2 ");
    knsql.append("  from tons ");
    knsql.append(" where s_reftype         = ?s_reftype ");
    knsql.setParameter("s_reftype", _reftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Matches s_effdate exactly, so a setting stored under a different date is not found for this
   * day.
   */
  private ResultSet C_SelTSTD1(Connection conn, Date _effdate, String _colname, String _sharecode) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_colval, s_effdate ");
    knsql.append("  from tstd ");
    knsql.append(" where s_effdate   = ?s_effdate ");
    knsql.append("   and s_colname   = ?s_colname ");
    knsql.append("   and s_sharecode = ?s_sharecode");
    knsql.setParameter("s_effdate", _effdate);
    knsql.setParameter("s_colname", _colname);
    knsql.setParameter("s_sharecode", _sharecode);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns a map with keys "transtype1" and "transtype2" taken from the first tons row. When tons
   * has no row for the reftype it logs the message and calls abort(); the map values then stay
   * empty strings.
   */
  private HashMap getoption_transtype(Connection conn, String _reftype) throws Exception {
    String trans1 = "";
    String trans2 = "";
    ResultSet rs_tons = C_SelTONS1(conn, _reftype);
    if (rs_tons != null && rs_tons.next()) {
      trans1 = rs_tons.getString("s_transtype1");
      trans2 = rs_tons.getString("s_transtype2");
    } else {
      G_msg = "*** Error *** Unknow grouping of Options Trade Type [" + _reftype + "] Please define in table TONS.";
      dumpLog(G_msg);
      abort();
    }
    rs_tons.close();
    HashMap _hash = new HashMap();
    _hash.put("transtype1", trans1);
    _hash.put("transtype2", trans2);
    return _hash;
  }

  /**
   * Reports true only when G_CBTEMPLINE is "1", an htr row exists for the trade, and at least one
   * hbo row for that order has s_shortsale "2". The loop does not stop early, so one "2" among
   * several rows is enough; with no htr row the result stays false.
   */
  private boolean is_temptrans(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
    boolean _result = false;
    int _orderno = 0;
    int _orderseqno = 0;
    String _shortsale = "";

    if (fsutil.eq(G_CBTEMPLINE, "1")) {
      ResultSet rs_htr = C_SelHTR1(conn, _reftype, _refdate, _refno);
      if (rs_htr != null && rs_htr.next()) {
        _orderno = rs_htr.getInt("s_orderno");
        _orderseqno = rs_htr.getInt("s_orderseqno");
        ResultSet rs_hbo = C_SelHBO1(conn, _orderno, _orderseqno, _refdate);
        while (rs_hbo.next()) {
          _shortsale = rs_hbo.getString("s_shortsale");
          if (fsutil.eq(_shortsale, "2"))
            _result = true;
        }
        rs_hbo.close();
      }
      rs_htr.close();
    }
    return _result;
  }

  /**
   * Reads each setting for PS.KNDATE and replaces a null or empty value with its default, logging
   * each result. It then builds the temp_jbo copy, which must exist before any C_SelJBO1 call.
   * Running it twice on one connection would try to create the table and the fixed index name
   * jbotempidx1 again.
   */
  private void prepareTCC2(Connection conn) throws Exception {
    G_CBSplitMargBuy = dblib.getTCC2String(conn, "CBSPLITMARGBUY", "CB", PS.KNDATE);
    if (G_CBSplitMargBuy == null || fsutil.eq(G_CBSplitMargBuy, "")) {
      G_CBSplitMargBuy = "1";
    }
    G_msg = "CBSPLITMARGBUY=[" + G_CBSplitMargBuy + "]";
    dumpLog(G_msg);
    G_chkshort_nonnetCNDN = dblib.getTCC2String(conn, "CHKSHORTNONNETCNDN", "CNDN", PS.KNDATE);
    if (G_chkshort_nonnetCNDN == null || fsutil.eq(G_chkshort_nonnetCNDN, "")) {
      G_chkshort_nonnetCNDN = "1";
    }
    G_msg = "CHKSHORTNONNETCNDN=[" + G_chkshort_nonnetCNDN + "]";
    dumpLog(G_msg);
    G_CBTEMPLINE = dblib.getTCC2String(conn, "CBTEMPLINE", "CB", PS.KNDATE);
    if (G_CBTEMPLINE == null || fsutil.eq(G_CBTEMPLINE, "")) {
      G_CBTEMPLINE = "0";
    }
    G_msg = "CBTEMPLINE=[" + G_CBTEMPLINE + "]";
    dumpLog(G_msg);
    G_CBBUDUEDATE = dblib.getTCC2String(conn, "CBBUDUEDATE", "CB", PS.KNDATE);
    if (G_CBBUDUEDATE == null || fsutil.eq(G_CBBUDUEDATE, "")) {
      G_CBBUDUEDATE = "0";
    }
    G_msg = "CBBUDUEDATE=[" + G_CBBUDUEDATE + "]";
    dumpLog(G_msg);
    G_CASHBUDUEDATE = dblib.getTCC2String(conn, "CASHBUDUEDATE", "CASH", PS.KNDATE);
    if (G_CASHBUDUEDATE == null || fsutil.eq(G_CASHBUDUEDATE, "")) {
      G_CASHBUDUEDATE = "0";
    }
    // The _N and _H settings only matter when CASHBUDUEDATE is not "0", so they are read and
    // logged only in that case.
    if (!fsutil.eq(G_CASHBUDUEDATE, "0")) {
      G_CASHBUDUEDATE_N = dblib.getTCC2String(conn, "CASHBUDUEDATE_N", "CASH", PS.KNDATE);
      if (G_CASHBUDUEDATE_N == null || fsutil.eq(G_CASHBUDUEDATE_N, "")) {
        G_CASHBUDUEDATE_N = "0";
      }
      G_CASHBUDUEDATE_H = dblib.getTCC2String(conn, "CASHBUDUEDATE_H", "CASH", PS.KNDATE);
      if (G_CASHBUDUEDATE_H == null || fsutil.eq(G_CASHBUDUEDATE_H, "")) {
        G_CASHBUDUEDATE_H = "0";
      }
      G_msg = "CASHBUDUEDATE=[" + G_CASHBUDUEDATE + "], CASHBUDUEDATE_N=[" + G_CASHBUDUEDATE_N
          + "], CASHBUDUEDATE_H=[" + G_CASHBUDUEDATE_H + "]";
      dumpLog(G_msg);
    }
    G_CBBUDUEDATESTYLE = dblib.getTCC2String(conn, "CBBUDUEDATESTYLE", "CB", PS.KNDATE);
    if (G_CBBUDUEDATESTYLE == null || fsutil.eq(G_CBBUDUEDATESTYLE, "")) {
      G_CBBUDUEDATESTYLE = "0";
    }
    G_msg = "CBBUDUEDATESTYLE=[" + G_CBBUDUEDATESTYLE + "]";
    dumpLog(G_msg);

    // copy jbo into an indexed temporary table for the put-through lookups
    boolean informix = KN0001.isINFORMIX(conn);
    String temp_jbo = getTableName(conn, "temp_jbo");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_suborderno, s_putthrough, s_orderdate ");
    if (!informix) {
      knsql.append("into " + temp_jbo + " ");
    }
    knsql.append("  from jbo ");
    if (informix) {
      knsql.append(" into temp " + temp_jbo + " with no log");
    }
    knsql.executeUpdate(conn);
    // The same KnSQL object is cleared and reused for the index statement, so the select text does
    // not leak into it.
    knsql.clear();
    knsql.append("create index jbotempidx1 on " + temp_jbo + "(s_suborderno) ");
    knsql.executeUpdate(conn);
  }

  /**
   * Answers whether the tstd setting NONNETSAMEDAY is "1" for a share code on the exact date
   * given. A hit on the cached code and date reuses G_colval. Otherwise it queries and stores the
   * code, the date and the value, with null when there is no row. The first call always queries
   * because G_sharecode starts null.
   */
  private boolean sbtp011_4_is_nonnetsharecode(Connection conn, String _sharecode, Date _pdate) throws Exception {
    boolean _result = false;

    String _key = "NONNETSAMEDAY";
    String _colval = "";
    // the last looked-up share code and date are cached
    if (G_sharecode != null && fsutil.eq(G_sharecode, _sharecode) && fsutil.eq(G_effdate, _pdate)) {
      if (fsutil.eq(G_colval, "1"))
        _result = true;
    } else {
      // Repeated calls for the same share code and date skip this query; sbtp011_4_movjtr2jcdd_3
      // calls it per mcsd row with the row's share code and s_matdate.
      ResultSet rs_tstd = C_SelTSTD1(conn, _pdate, _key, _sharecode);
      if (rs_tstd != null && rs_tstd.next()) {
        _colval = rs_tstd.getString("s_colval");
        if (fsutil.eq(_colval, "1"))
          _result = true;
        G_colval = _colval;
      } else {
        G_colval = null;
      }
      rs_tstd.close();
      G_sharecode = _sharecode;
      G_effdate = _pdate;
    }

    return _result;
  }

  /**
   * Binds every jcdd column under a placeholder of the same s_ name from Lr_JCDD, so any statement
   * using these names gets the row's current values; a null statement returns without reading
   * Lr_JCDD.
   */
  protected void assignParameters(KnSQL sql, JCDDContent Lr_JCDD) throws Exception {
    if (sql == null)
      return;
    sql.setParameter("s_cdreftype", Lr_JCDD.getCdreftype());
    sql.setParameter("s_cdrefdate", Lr_JCDD.getCdrefdate());
    sql.setParameter("s_cdrefno", Lr_JCDD.getCdrefno());
    sql.setParameter("s_cdseqno", Lr_JCDD.getCdseqno());
    sql.setParameter("s_subtype", Lr_JCDD.getSubtype());
    sql.setParameter("s_transtype1", Lr_JCDD.getTranstype1());
    sql.setParameter("s_transtype2", Lr_JCDD.getTranstype2());
    sql.setParameter("s_custtype", Lr_JCDD.getCusttype());
    sql.setParameter("s_custacct", Lr_JCDD.getCustacct());
    sql.setParameter("s_custcode", Lr_JCDD.getCustcode());
    sql.setParameter("s_account", Lr_JCDD.getAccount());
    sql.setParameter("s_reftype", Lr_JCDD.getReftype());
    sql.setParameter("s_refdate", Lr_JCDD.getRefdate());
    sql.setParameter("s_refno", Lr_JCDD.getRefno());
    sql.setParameter("s_seqno", Lr_JCDD.getSeqno());
    sql.setParameter("s_sharecode", Lr_JCDD.getSharecode());
    sql.setParameter("s_duedate", Lr_JCDD.getDuedate());
    sql.setParameter("s_unit", Lr_JCDD.getUnit());
    sql.setParameter("s_price", Lr_JCDD.getPrice());
    sql.setParameter("s_amt", Lr_JCDD.getAmt());
    sql.setParameter("s_taxamt", Lr_JCDD.getTaxamt());
    sql.setParameter("s_remainamt", Lr_JCDD.getRemainamt());
    sql.setParameter("s_dueremainamt", Lr_JCDD.getDueremainamt());
    sql.setParameter("s_chqpassremainamt", Lr_JCDD.getChqpassremainamt());
    sql.setParameter("s_editdate", Lr_JCDD.getEditdate());
    sql.setParameter("s_edittime", Lr_JCDD.getEdittime());
    sql.setParameter("s_xchgmkt", Lr_JCDD.getXchgmkt());
    sql.setParameter("s_trxbranch", Lr_JCDD.getTrxbranch());
    sql.setParameter("s_trxmktid", Lr_JCDD.getTrxmktid());
    sql.setParameter("s_trxsettleid", Lr_JCDD.getTrxsettleid());
    sql.setParameter("s_trxteamid", Lr_JCDD.getTrxteamid());
    sql.setParameter("s_buyamt", Lr_JCDD.getBuyamt());
    sql.setParameter("s_sellamt", Lr_JCDD.getSellamt());
    sql.setParameter("s_costamt", Lr_JCDD.getCostamt());
    sql.setParameter("s_intamt", Lr_JCDD.getIntamt());
    sql.setParameter("s_instflag", Lr_JCDD.getInstflag());
    sql.setParameter("s_instdate", Lr_JCDD.getInstdate());
  }

  /**
   * Appends this class's name and revision tag to the version text built by the parent class.
   */
  public String fetchVersion() {
    return super.fetchVersion() 
      + SBTP011S4.class 
      + "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Delegates with a null global bean; initial later rebuilds the libraries from whatever
   * getGlobal() then returns.
   */
  public SBTP011S4() {
    this(null);
  }

  public SBTP011S4(GlobalBean global) {
    super("SBTP011S4");
    setGlobalBean(global);
  }

  /**
   * Must run before mainpostcustcndn: PS is read by every routine, and prepareTCC2 creates the
   * temporary table that C_SelJBO1 queries.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    custlib = new CustomerLibrary(getGlobal());
    alib = new AccountLibrary(getGlobal());
    stlib = new StockLibrary(getGlobal());
    prepareTCC2(conn);
  }

  /**
   * Customer type and settle id are looked up once here and passed down. The branches are tested
   * in order, so an account listed in several sets takes the first matching branch. refer_inflag
   * "1" leads to routines _5, _1 or _2, and any other value to _6, _3 or _4. An account in none of
   * the sets is logged with its trade reference, then abort() is called.
   */
  public void mainpostcustcndn(Connection conn, Connection refconn, JTRContent Lr_JTR, String refer_inflag, String refer_netflag,
      String shortsell_flag, String sameday_flag, String sellbefore_flag, String sell2before_flag, String sell3before_flag)
      throws Exception {
    Trace.info("**** Main Post Cust CNDN **** ");
    CustomerNameContent cust = custlib.getCustomerNameInfo(conn, Lr_JTR.getCustcode());
    String _custtype = cust.getCusttype();

    TRXContent edata = alib.getTrxInfo(conn, Lr_JTR.getAccount(), Lr_JTR.getXchgmkt());
    String _settleid = edata.getTrxsettleid();

    if (fsutil.eq(refer_inflag, "1")) {
      if (butil.isInset(Lr_JTR.getCustacct(), PS.OPTION_ACCTYPE)) {
        sbtp011_4_movjtr2jcdd_5(conn, refconn, Lr_JTR, _custtype, _settleid);
      } else if (butil.isInset(Lr_JTR.getCustacct(), PS.CASH_ACCTYPE) || butil.isInset(Lr_JTR.getCustacct(),
          PS.CBMARGIN_ACCTYPE)) {
        // fn_flag "1" keeps the trade's own reftype and amount in sbtp011_4_movjtr2jcdd_1;
        // APMARGIN accounts below pass "2", which forces G_marginbuy_reftype and a zero amount.
        sbtp011_4_movjtr2jcdd_1(conn, refconn, Lr_JTR, _custtype, _settleid, refer_netflag, "1");
      } else if (butil.isInset(Lr_JTR.getCustacct(), PS.APMARGIN_ACCTYPE)) {
        sbtp011_4_movjtr2jcdd_1(conn, refconn, Lr_JTR, _custtype, _settleid, refer_netflag, "2");
      } else if (butil.isInset(Lr_JTR.getCustacct(), PS.CMARGIN_ACCTYPE) || butil.isInset(Lr_JTR.getCustacct(),
          PS.SMARGIN_ACCTYPE)) {
        sbtp011_4_movjtr2jcdd_2(conn, refconn, Lr_JTR, _custtype, _settleid);
      } else {
        G_msg = "Unknow Account Type [" + Lr_JTR.getCustacct() + "] Trade Refer :[" + Lr_JTR.getReftype() + "-"
            + Lr_JTR.getRefdate() + "-" + Lr_JTR.getRefno() + "]";
        dumpLog(G_msg);
        abort();
      }
    } else {
      if (butil.isInset(Lr_JTR.getCustacct(), PS.OPTION_ACCTYPE)) {
        sbtp011_4_movjtr2jcdd_6(conn, refconn, Lr_JTR, _custtype, _settleid);
      } else if (butil.isInset(Lr_JTR.getCustacct(), PS.CASH_ACCTYPE) || butil.isInset(Lr_JTR
          .getCustacct(), PS.CBMARGIN_ACCTYPE)) {
        sbtp011_4_movjtr2jcdd_3(conn, refconn, Lr_JTR, _custtype, _settleid, refer_netflag, shortsell_flag, sameday_flag,
            sellbefore_flag, sell2before_flag, sell3before_flag);
      } else if (butil.isInset(Lr_JTR.getCustacct(), PS.MARGIN_ACCTYPE)) {
        if (!butil.isInset(Lr_JTR.getCustacct(), PS.CBMARGIN_ACCTYPE)) {
          sbtp011_4_movjtr2jcdd_4(conn, refconn, Lr_JTR, _custtype, _settleid);
        } else {
          G_msg = "Unknow Account Type [" + Lr_JTR.getCustacct() + "] Trade Refer :[" + Lr_JTR.getReftype()
              + "-" + Lr_JTR.getRefdate() + "-" + Lr_JTR.getRefno() + "]";
          dumpLog(G_msg);
          abort();
        }
      } else {
        G_msg = "Unknow Account Type [" + Lr_JTR.getCustacct() + "] Trade Refer :[" + Lr_JTR.getReftype()
            + "-" + Lr_JTR.getRefdate() + "-" + Lr_JTR.getRefno() + "]";
        dumpLog(G_msg);
        abort();
      }
    }
  }

  /**
   * Inserts exactly one jcdd row with seqno 1 and subtype "1" for the trade. transtype1 and
   * transtype2 come from the account set and settings. The due date comes from the put-through,
   * share type and due-date settings. The amount depends on fn_flag. Fields that no branch sets
   * keep the values given by Lr_JCDD.init.
   */
  public void sbtp011_4_movjtr2jcdd_1(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid,
      String refer_netflag, String fn_flag) throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_1 **** ");
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    boolean isTEMPLINE = false;

    Lr_JCDD.setCdseqno(0);
    Lr_JCDD.setSubtype("1");
    dumpLog("RCC [" + Lr_JTR.getAccount() + "][" + Lr_JTR.getCustacct() + "][" + refer_netflag + "]");
    // CASH accounts: refer_netflag "0", "2" or "3" gives transtype2 "1" and "1" gives "0"; any
    // other netflag leaves transtype2 as init set it.
    if (butil.isInset(Lr_JTR.getCustacct(), PS.CASH_ACCTYPE)) {
      Lr_JCDD.setTranstype1("1");
      if (butil.isInset(refer_netflag, "0,2,3")) {
        Lr_JCDD.setTranstype2("1");
      } else if (fsutil.eq(refer_netflag, "1")) {
        Lr_JCDD.setTranstype2("0");
      }
    } else if (butil.isInset(Lr_JTR.getCustacct(), PS.APMARGIN_ACCTYPE)) {
      Lr_JCDD.setTranstype1("2");
      if (fsutil.eq(PS.SplitMargBuy, "1")) {
        Lr_JCDD.setTranstype2("1");
      } else if (PS.SplitMargBuy == null || fsutil.eq(PS.SplitMargBuy, "0")) {
        Lr_JCDD.setTranstype2("2");
      }
    } else if (butil.isInset(Lr_JTR.getCustacct(), PS.CBMARGIN_ACCTYPE)) {
      Lr_JCDD.setTranstype1("6");
      if (is_temptrans(conn, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR.getRefno())) {
        isTEMPLINE = true;
      } else {
        isTEMPLINE = false;
      }
      if (butil.isInset(G_CBSplitMargBuy, "0,1") && fsutil.eq(Lr_JTR.getReftype(), G_buy_reftype)) {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("C");
        } else {
          Lr_JCDD.setTranstype2("2");
        }
      } else if (butil.isInset(G_CBSplitMargBuy, "0,2") && fsutil.eq(Lr_JTR.getReftype(), G_shortbuy_reftype)) {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("D");
        } else {
          Lr_JCDD.setTranstype2("3");
        }
      } else if (butil.isInset(G_CBSplitMargBuy, "2,3") && fsutil.eq(Lr_JTR.getReftype(), G_buy_reftype)) {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("B");
        } else {
          Lr_JCDD.setTranstype2("1");
        }
      } else if (butil.isInset(G_CBSplitMargBuy, "1,3") && fsutil.eq(Lr_JTR.getReftype(), G_shortbuy_reftype)) {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("A");
        } else {
          Lr_JCDD.setTranstype2("0");
        }
      } else if (fsutil.eq(G_CBSplitMargBuy, "4")) {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("C");
        } else {
          Lr_JCDD.setTranstype2("2");
        }
      } else {
        if (isTEMPLINE) {
          Lr_JCDD.setTranstype2("C");
        } else {
          Lr_JCDD.setTranstype2("2");
        }
      }
    }
    // Any fn_flag other than "1" or "2" leaves reftype as init set it.
    if (fsutil.eq(fn_flag, "1")) {
      Lr_JCDD.setReftype(Lr_JTR.getReftype());
    } else if (fsutil.eq(fn_flag, "2")) {
      Lr_JCDD.setReftype(G_marginbuy_reftype);
    }
    Lr_JCDD.setCusttype(_custtype);
    Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
    Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
    Lr_JCDD.setAccount(Lr_JTR.getAccount());
    Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
    Lr_JCDD.setRefno(Lr_JTR.getRefno());
    Lr_JCDD.setSeqno(1);
    Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
    Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
    // The credit type and the TRADE pay type are loaded for every trade but only affect the
    // non-CBMARGIN due-date branch below.
    AccountContent adata = alib.getAccountData(conn, Lr_JTR.getAccount(), Lr_JTR.getXchgmkt());
    String _credittype = adata.getCredittype();
    alib.loadRecPayInfo(conn, Lr_JTR.getAccount());
    String _paytype = alib.getPaymentInfo("TRADE").getPaytype();
    SharecodeContent share = stlib.getSharecodeInfo(conn, Lr_JCDD.getSharecode());
    String _putthrough = "";
    String l_sharetype = share.getSharetype();
    int _dueday = 0;
    // For xchgmkt "3" none of the due-date rules below run, so the row keeps the due date init
    // gave it.
    if (!fsutil.eq(Lr_JCDD.getXchgmkt(), "3")) {
      if (butil.isInset(Lr_JTR.getCustacct(), PS.CBMARGIN_ACCTYPE)) {
        if (fsutil.eq(G_CBBUDUEDATESTYLE, "0")) {
          // C_SelJBO1 returns "0" when jbo has no row for the order; any value outside 0, 1 or 2
          // is also treated as "0" here.
          _putthrough = C_SelJBO1(conn, Lr_JTR.getRefdate(), Lr_JTR.getOrderno());
          if (!butil.isInset(_putthrough, "0,1,2")) {
            _putthrough = "0";
          }
          // The G_CBBUDUEDATE rule applies only to share types S, M or J with refgrpflag "0" and
          // put-through "0"; everything else uses the trade's own dueday.
          if (butil.isInset(l_sharetype, "S,M,J") && fsutil.eq(Lr_JTR.getRefgrpflag(), "0") && fsutil.eq(_putthrough, "0")) {
            // "0" uses the trade's dueday, while "1", "2" and "3" use fixed offsets of 0, 1 and 2.
            // Any other value except "4" falls back to the trade's dueday.
            if (fsutil.eq(G_CBBUDUEDATE, "0")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(G_CBBUDUEDATE, "1")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 0));
            } else if (fsutil.eq(G_CBBUDUEDATE, "2")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 1));
            } else if (fsutil.eq(G_CBBUDUEDATE, "3")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 2));
            } else if (fsutil.eq(G_CBBUDUEDATE, "4")) {
              // For "4", the account's GROUPMARGINDUEDATE setting supplies the offset from its
              // second character. A stored value with 3 at index 1 gives an offset of 3, and a
              // non-digit there makes Integer.parseInt throw NumberFormatException. A missing
              // setting falls back to the trade's dueday.
              String G_buduedate = alib.getAccConfigString(conn, Lr_JTR.getAccount(), Lr_JTR.getXchgmkt(), "EQUITYTRADE", "GROUPMARGINDUEDATE", null);
              if (G_buduedate != null) {
                Lr_JCDD
                    .setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Integer.parseInt(G_buduedate.substring(1, 2))));
              } else {
                Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
              }
            } else {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          } else {
            Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          }
        } else if (fsutil.eq(G_CBBUDUEDATESTYLE, "1")) {
          if (butil.isInset(l_sharetype, "S,M,J,D,1") && fsutil.eq(Lr_JTR.getRefgrpflag(), "0")) {
            if (fsutil.eq(G_CBBUDUEDATE, "0")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(G_CBBUDUEDATE, "1")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 0));
            } else if (fsutil.eq(G_CBBUDUEDATE, "2")) {
              _dueday = Lr_JTR.getDueday() - 2;
              if (_dueday < 0)
                _dueday = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _dueday));
            } else if (fsutil.eq(G_CBBUDUEDATE, "3")) {
              _dueday = Lr_JTR.getDueday() - 1;
              if (_dueday < 0)
                _dueday = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _dueday));
            } else {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          }
        } else if (fsutil.eq(G_CBBUDUEDATESTYLE, "2")) {
          _putthrough = C_SelJBO1(conn, Lr_JTR.getRefdate(), Lr_JTR.getOrderno());
          if (butil.isInset(l_sharetype, "S,M,J,D,1") && fsutil.eq(Lr_JTR.getRefgrpflag(), "0")) {
            // The reduced offset of dueday minus 1 applies when put-through is "0", or is "1" or
            // "2" with dueday 3. Put-through "1" with dueday 3 gives 2, put-through "1" with
            // dueday 2 keeps 2, and put-through "0" with dueday 2 gives 1.
            if (!fsutil.eq(_putthrough, "0") && (!fsutil.eq(_putthrough, "1") || Lr_JTR.getDueday() != 3) && (!fsutil.eq(
                _putthrough, "2") || Lr_JTR.getDueday() != 3)) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else {
              _dueday = Lr_JTR.getDueday() - 1;
              if (_dueday < 0)
                _dueday = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _dueday));
            }
          } else {
            Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          }
        } else {
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
        }
      } else {
        if (fsutil.eq(G_CASHBUDUEDATE, "1")) {
          _putthrough = C_SelJBO1(conn, Lr_JTR.getRefdate(), Lr_JTR.getOrderno());
          if (!butil.isInset(_putthrough, "0,1,2")) {
            _putthrough = "0";
          }
          int _day = 0;
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          if (fsutil.eq(_credittype, "N") && !fsutil.eq(G_CASHBUDUEDATE_N, "0") && !fsutil.eq(_paytype, "24")) {
            // "1" gives offset 0, "2" dueday minus 2 and "3" dueday minus 1, floored at 0; any
            // other nonzero value keeps the trade's dueday. Dueday 2 with "2" gives 0.
            if (fsutil.eq(G_CASHBUDUEDATE_N, "1")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 0));
            } else if (fsutil.eq(G_CASHBUDUEDATE_N, "2")) {
              _day = Lr_JTR.getDueday() - 2;
              if (_day < 0)
                _day = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _day));
            } else if (fsutil.eq(G_CASHBUDUEDATE_N, "3")) {
              _day = Lr_JTR.getDueday() - 1;
              if (_day < 0)
                _day = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _day));
            } else {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          }
          if (fsutil.eq(_credittype, "H") && !fsutil.eq(G_CASHBUDUEDATE_H, "0") && !fsutil.eq(_paytype, "24")) {
            if (fsutil.eq(G_CASHBUDUEDATE_H, "1")) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), 0));
            } else if (fsutil.eq(G_CASHBUDUEDATE_H, "2")) {
              _day = Lr_JTR.getDueday() - 2;
              if (_day < 0)
                _day = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _day));
            } else if (fsutil.eq(G_CASHBUDUEDATE_H, "3")) {
              _day = Lr_JTR.getDueday() - 1;
              if (_day < 0)
                _day = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _day));
            } else {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          }
        } else if (fsutil.eq(G_CASHBUDUEDATE, "2")) {
          _putthrough = C_SelJBO1(conn, Lr_JTR.getRefdate(), Lr_JTR.getOrderno());
          if (butil.isInset(l_sharetype, "S,M,J,D,1") && fsutil.eq(Lr_JTR.getRefgrpflag(), "0")) {
            if (!fsutil.eq(_putthrough, "0") && (!fsutil.eq(_putthrough, "1") || Lr_JTR.getDueday() != 3) && (!fsutil.eq(
                _putthrough, "2") || Lr_JTR.getDueday() != 3)) {
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else {
              _dueday = Lr_JTR.getDueday() - 1;
              if (_dueday < 0)
                _dueday = 0;
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), _dueday));
            }
          } else {
            Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          }
        } else {
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
        }
        // Pay type "24" ends with the trade's full dueday whatever branch ran before, which also
        // undoes any credit-type override.
        if (fsutil.eq(_paytype, "24")) {
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
        }
      }
    }
    Lr_JCDD.setUnit(Lr_JTR.getUnit());
    Lr_JCDD.setPrice(Lr_JTR.getPrice());
    Lr_JCDD.setTaxamt(Lr_JTR.getDutycust());
    // With fn_flag "1", custtype "3" and PS.BDC_DUEDAYS "1", the amount is commbroker + commsub +
    // vatbroker + vatsub - dutycust, so 100 + 20 + 7 + 1.40 - 5 gives 123.40; otherwise it is the
    // trade amount. fn_flag "2" always gives zero.
    if (fsutil.eq(fn_flag, "1")) {
      if (fsutil.eq(Lr_JCDD.getCusttype(), "3") && fsutil.eq(PS.BDC_DUEDAYS, "1")) {
        Lr_JCDD.setAmt(
          Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub()).add(Lr_JTR.getVatbroker()).add(Lr_JTR.getVatsub()).
            subtract(Lr_JTR.getDutycust()));
      } else {
        Lr_JCDD.setAmt(Lr_JTR.getAmt());
      }
    } else if (fsutil.eq(fn_flag, "2")) {
      Lr_JCDD.setAmt(G_zero);
    }
    // The three remaining balances start equal to the amount; they are copied one from the next,
    // so all three hold the same value at insert.
    Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
    Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
    Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
    Lr_JCDD.setTrxsettleid(_settleid);
    Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
    Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
    // buyamt is the trade amount even when amt was replaced by the commission sum or set to zero
    // for fn_flag "2".
    Lr_JCDD.setBuyamt(Lr_JTR.getAmt());
    Lr_JCDD.setSellamt(G_zero);
    Lr_JCDD.setCostamt(G_zero);
    Lr_JCDD.setIntamt(G_zero);
    // instflag is set only for refgrpflag M, P or L; other trades keep the value init gave it.
    if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
      Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
    }
    // Every routine here writes the same cd reference: a single space for type and number, and the
    // date 9999-12-31.
    Lr_JCDD.setCdreftype(" ");
    Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
    Lr_JCDD.setCdrefno(" ");
    dumpLog("RCC1 ");
    // The row is inserted on conn, while every due date above is derived through refconn.
    Lr_JCDD.insert(conn);
  }

  /**
   * Builds one jcdd row from the trade plus the first mcsd in-side row with s_inseqno '1'. The
   * amount is that row's paid amount, and the due date uses PS.CMARGIN_DUEDAYS instead of the
   * trade's dueday. With no mcsd row, Lr_MCSD keeps its init values.
   */
  public void sbtp011_4_movjtr2jcdd_2(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid)
      throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_2 **** ");
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    ResultSet rs_mcsd = C_CSelMCSD1(conn, Lr_JTR.getCustacct(), Lr_JTR.getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getReftype(),
        Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getPurpose());
    //fetch first one
    if (rs_mcsd != null && rs_mcsd.next()) {
      Lr_MCSD.fetchResult(rs_mcsd);
    }
    rs_mcsd.close();

    Lr_JCDD.setCdseqno(0);
    Lr_JCDD.setSubtype("1");
    // CMARGIN is tested before SMARGIN, so an account in both gets transtype1 "3".
    if (butil.isInset(Lr_JTR.getCustacct(), PS.CMARGIN_ACCTYPE)) {
      Lr_JCDD.setTranstype1("3");
    } else if (butil.isInset(Lr_JTR.getCustacct(), PS.SMARGIN_ACCTYPE)) {
      Lr_JCDD.setTranstype1("4");
    }
    Lr_JCDD.setTranstype2("1");
    Lr_JCDD.setCusttype(_custtype);
    Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
    Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
    Lr_JCDD.setAccount(Lr_JTR.getAccount());
    Lr_JCDD.setReftype(G_marginbuy_reftype);
    Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
    Lr_JCDD.setRefno(Lr_JTR.getRefno());
    Lr_JCDD.setSeqno(1);
    Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
    Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
    Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.CMARGIN_DUEDAYS));
    Lr_JCDD.setUnit(Lr_JTR.getUnit());
    Lr_JCDD.setPrice(Lr_JTR.getPrice());
    // amt and all three remaining balances come from the mcsd paid amount, while buyamt below
    // still takes the full trade amount.
    Lr_JCDD.setAmt(Lr_MCSD.getPaidamt());
    Lr_JCDD.setTaxamt(Lr_JTR.getDutycust());
    Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
    Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
    Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
    Lr_JCDD.setTrxsettleid(_settleid);
    Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
    Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
    Lr_JCDD.setBuyamt(Lr_JTR.getAmt());
    Lr_JCDD.setSellamt(G_zero);
    Lr_JCDD.setCostamt(G_zero);
    Lr_JCDD.setIntamt(G_zero);
    if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
      Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
    }
    Lr_JCDD.setCdreftype(" ");
    Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
    Lr_JCDD.setCdrefno(" ");
    dumpLog("RCC2 ");
    Lr_JCDD.insert(conn);
  }

  /**
   * Inserts one jcdd row per mcsd out-side row, with seqno from s_outseqno, reusing one
   * JCDDContent and one MCSDContent. Every field is written each pass except those set only inside
   * a branch. A transtype2 or due date not reassigned for an unmatched netflag keeps the previous
   * row's value. No mcsd row means no insert.
   */
  public void sbtp011_4_movjtr2jcdd_3(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid,
      String refer_netflag, String shortsell_flag, String sameday_flag, String sellbefore_flag, String sell2before_flag,
      String sell3before_flag) throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_3 **** ");
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());
    boolean isTEMPLINE = false;
    //declare cursor
    ResultSet rs_mcsd = C_CSelMCSD2(conn, Lr_JTR.getCustacct(), Lr_JTR.getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getReftype(),
        Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getPurpose());
    //fetch cursor
    while (rs_mcsd.next()) {
      Lr_MCSD.fetchResult(rs_mcsd);

      Lr_JCDD.setCdseqno(0);
      // Custtype "3" starts at subtype "1" and others at "0"; a negative amount below forces "1"
      // regardless.
      if (fsutil.eq(_custtype, "3")) {
        Lr_JCDD.setSubtype("1");
      } else {
        Lr_JCDD.setSubtype("0");
      }
      // For CBMARGIN sells, only G_shortsell_reftype with G_CBSplitMargBuy other than "4" yields
      // "3" or "D". G_sell_reftype with a value other than "4", and every remaining case, yields
      // "2" or "C". The letter code is used when is_temptrans is true.
      if (butil.isInset(Lr_JTR.getCustacct(), PS.CBMARGIN_ACCTYPE)) {
        Lr_JCDD.setTranstype1("6");
        if (is_temptrans(conn, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR.getRefno())) {
          isTEMPLINE = true;
        } else {
          isTEMPLINE = false;
        }
        Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
        if (fsutil.eq(Lr_JTR.getReftype(), G_sell_reftype) && !fsutil.eq(G_CBSplitMargBuy, "4") && G_CBSplitMargBuy != null) {
          if (isTEMPLINE) {
            Lr_JCDD.setTranstype2("C");
          } else {
            Lr_JCDD.setTranstype2("2");
          }
        } else if (fsutil.eq(Lr_JTR.getReftype(), G_shortsell_reftype) && !fsutil.eq(G_CBSplitMargBuy, "4") && G_CBSplitMargBuy != null) {
          if (isTEMPLINE) {
            Lr_JCDD.setTranstype2("D");
          } else {
            Lr_JCDD.setTranstype2("3");
          }
        } else if (fsutil.eq(Lr_JTR.getReftype(), G_shortsell_reftype) && fsutil.eq(G_CBSplitMargBuy, "4")) {
          if (isTEMPLINE) {
            Lr_JCDD.setTranstype2("C");
          } else {
            Lr_JCDD.setTranstype2("2");
          }
        } else {
          if (isTEMPLINE) {
            Lr_JCDD.setTranstype2("C");
          } else {
            Lr_JCDD.setTranstype2("2");
          }
        }
      } else {
        Lr_JCDD.setTranstype1("1");
        // Netflag "0" defaults to transtype2 "1" with the trade's dueday. The checks below run
        // only when the mcsd in date is null or the in type is G_buy_reftype, and the first match
        // replaces both transtype2 and the due date.
        if (fsutil.eq(refer_netflag, "0")) {
          Lr_JCDD.setTranstype2("1");
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          if (Lr_MCSD.getIndate() == null || fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
            // Short case, code "2" with PS.SHORT_DUEDAYS: the in date is after the out date, or
            // there is no in date but an out date exists, and shortsell_flag is "1". The next test
            // also gives "2" when both dates match and the in number is greater than the out
            // number.
            if ((fsutil.gt(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) || (Lr_MCSD.getIndate() == null && Lr_MCSD.getOutdate() != null))
                && fsutil.eq(shortsell_flag, "1")) {
              Lr_JCDD.setTranstype2("2");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SHORT_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.gt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && fsutil.eq(shortsell_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("2");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SHORT_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.lt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && fsutil.eq(sameday_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)
                || fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.lt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && sbtp011_4_is_nonnetsharecode(conn, Lr_MCSD.getSharecode(), Lr_MCSD.getMatdate())
                && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("3");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SAMEDAY_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -1))
                && fsutil.eq(sellbefore_flag, "1")
                && (fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype) || fsutil.eq(Lr_MCSD.getIntype(), G_ew_reftype))) {
              Lr_JCDD.setTranstype2("4");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -2))
                && fsutil.eq(sell2before_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("5");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -3))
                && fsutil.eq(sell3before_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("6");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          }
        } else if (fsutil.eq(refer_netflag, "1")) {
          Lr_JCDD.setTranstype2("0");
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
          if (Lr_MCSD.getIndate() == null || fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
            if ((fsutil.gt(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) || (Lr_MCSD.getIndate() == null && Lr_MCSD.getOutdate() != null))
                && fsutil.eq(shortsell_flag, "1")) {
              Lr_JCDD.setTranstype2("2");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SHORT_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.gt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && fsutil.eq(shortsell_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("2");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SHORT_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.lt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && fsutil.eq(sameday_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)
                || fsutil.eq(Lr_MCSD.getIndate(), Lr_MCSD.getOutdate()) && fsutil.lt(Lr_MCSD.getInno(), Lr_MCSD.getOutno())
                && sbtp011_4_is_nonnetsharecode(conn, Lr_MCSD.getSharecode(), Lr_MCSD.getMatdate())
                && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("3");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.SAMEDAY_DUEDAYS));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -1))
                && fsutil.eq(sellbefore_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("4");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -2))
                && fsutil.eq(sell2before_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("5");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            } else if (fsutil.eq(Lr_MCSD.getIndate(), dblib.getDimTime(refconn, Lr_MCSD.getOutdate(), -3))
                && fsutil.eq(sell3before_flag, "1") && fsutil.eq(Lr_MCSD.getIntype(), G_buy_reftype)) {
              Lr_JCDD.setTranstype2("6");
              Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
            }
          }
        } else if (fsutil.eq(refer_netflag, "2") || fsutil.eq(refer_netflag, "3")) {
          Lr_JCDD.setTranstype2("1");
          Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
        }
      }
      Lr_JCDD.setCusttype(_custtype);
      Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
      Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
      Lr_JCDD.setAccount(Lr_JTR.getAccount());
      Lr_JCDD.setReftype(Lr_JTR.getReftype());
      Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
      Lr_JCDD.setRefno(Lr_JTR.getRefno());
      Lr_JCDD.setSeqno(Lr_MCSD.getOutseqno());
      Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
      Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
      // A row without an in date takes unit, duty and amount from the out columns; otherwise it
      // takes them from the matched out columns. Custtype "3" replaces the amount with commission
      // plus VAT minus duty from the same side.
      if (Lr_MCSD.getIndate() == null) {
        Lr_JCDD.setUnit(Lr_MCSD.getOutunit());
        Lr_JCDD.setTaxamt(Lr_MCSD.getOutduty());
        if (!fsutil.eq(Lr_JCDD.getCusttype(), "3")) {
          Lr_JCDD.setAmt(Lr_MCSD.getOutamt());
        } else {
          Lr_JCDD.setAmt(
            Lr_MCSD.getOutcommbroker().add(Lr_MCSD.getOutcommsub()).add(Lr_MCSD.getOutvatbroker()).add(
              Lr_MCSD.getOutvatsub()).subtract(Lr_MCSD.getOutduty()));
        }
      } else {
        Lr_JCDD.setUnit(Lr_MCSD.getMatunit());
        Lr_JCDD.setTaxamt(Lr_MCSD.getMatoutduty());
        if (!fsutil.eq(Lr_JCDD.getCusttype(), "3")) {
          Lr_JCDD.setAmt(Lr_MCSD.getMatoutamt());
        } else {
          Lr_JCDD.setAmt(
            Lr_MCSD.getMatoutcommbroker().add(Lr_MCSD.getMatoutcommsub()).add(Lr_MCSD.getMatoutvatbroker()).add(
              Lr_MCSD.getMatoutvatsub()).subtract(Lr_MCSD.getMatoutduty()));
        }
      }
      // A negative amount is stored as its absolute value with subtype "1", so -50 becomes 50 with
      // subtype "1".
      if (fsutil.lt(Lr_JCDD.getAmt(), G_zero)) {
        Lr_JCDD.setSubtype("1");
        Lr_JCDD.setAmt(G_zero.subtract(Lr_JCDD.getAmt()));
      }
      Lr_JCDD.setPrice(Lr_JTR.getPrice());
      Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
      Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
      Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
      Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
      Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
      Lr_JCDD.setTrxsettleid(_settleid);
      Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
      Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
      Lr_JCDD.setBuyamt(G_zero);
      // sellamt takes the raw out or matched out amount, not the sign-corrected or
      // commission-based amt above.
      if (Lr_MCSD.getIndate() == null) {
        Lr_JCDD.setSellamt(Lr_MCSD.getOutamt());
      } else {
        Lr_JCDD.setSellamt(Lr_MCSD.getMatoutamt());
      }
      Lr_JCDD.setCostamt(G_zero);
      Lr_JCDD.setIntamt(G_zero);
      // xchgmkt "3" overrides any due date chosen above with PS.NORMAL_DUEDAYS - 1.
      if (fsutil.eq(Lr_JCDD.getXchgmkt(), "3")) {
        Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.NORMAL_DUEDAYS - 1));
      }
      if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
        Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
      }
      Lr_JCDD.setCdreftype(" ");
      Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
      Lr_JCDD.setCdrefno(" ");
      dumpLog("RCC3 ");
      Lr_JCDD.insert(conn);
    } //end of cursor
    rs_mcsd.close();
  }

  /**
   * Inserts one jcdd row per mcsd out-side row, with reftype G_marginsell_reftype and transtype2
   * "2". The amount is the logged sum_amt, and its sign decides the subtype.
   */
  public void sbtp011_4_movjtr2jcdd_4(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid)
      throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_4 **** ");
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());
    //declare cursor
    BigDecimal sum_amt = G_zero;
    ResultSet rs_mcsd = C_CSelMCSD2(conn, Lr_JTR.getCustacct(), Lr_JTR.getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getReftype(),
        Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getPurpose());
    //fetch cursor
    while (rs_mcsd.next()) {
      Lr_MCSD.fetchResult(rs_mcsd);
      // matched sell amount less (matched in amount + accrued interest - paid amount)
      sum_amt = Lr_MCSD.getMatoutamt().subtract(
        Lr_MCSD.getMatinamt().add(Lr_MCSD.getMataccumint()).subtract(Lr_MCSD.getMatpaidamt()));
      G_msg = "Sum_amt [" + sum_amt + "]";
      dumpLog(G_msg);

      Lr_JCDD.setCdseqno(0);
      // transtype1 follows the mcsd row's account type, not the trade's, tested in the order
      // APMARGIN, CMARGIN, SMARGIN. If none matches, the value from the previous row or from init
      // stays.
      if (butil.isInset(Lr_MCSD.getCustacct(), PS.APMARGIN_ACCTYPE)) {
        Lr_JCDD.setTranstype1("2");
      } else if (butil.isInset(Lr_MCSD.getCustacct(), PS.CMARGIN_ACCTYPE)) {
        Lr_JCDD.setTranstype1("3");
      } else if (butil.isInset(Lr_MCSD.getCustacct(), PS.SMARGIN_ACCTYPE)) {
        Lr_JCDD.setTranstype1("4");
      }
      Lr_JCDD.setTranstype2("2");
      Lr_JCDD.setCusttype(_custtype);
      Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
      Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
      Lr_JCDD.setAccount(Lr_JTR.getAccount());
      Lr_JCDD.setReftype(G_marginsell_reftype);
      Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
      Lr_JCDD.setRefno(Lr_JTR.getRefno());
      Lr_JCDD.setSeqno(Lr_MCSD.getOutseqno());
      Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
      Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
      Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), Lr_JTR.getDueday()));
      Lr_JCDD.setUnit(Lr_MCSD.getMatunit());
      Lr_JCDD.setPrice(Lr_JTR.getPrice());
      Lr_JCDD.setAmt(sum_amt);
      Lr_JCDD.setTaxamt(Lr_MCSD.getOutduty());
      // Example: matoutamt 1000, matinamt 800, mataccumint 10 and matpaidamt 300 give 1000 - 510 =
      // 490, with subtype "0". matoutamt 400 gives -110, stored as 110 with subtype "1". Exactly
      // zero takes subtype "0", because G_fairselling_issubtype0 is "1".
      if (fsutil.gt(Lr_JCDD.getAmt(), G_zero)) {
        Lr_JCDD.setSubtype("0");
      } else if (fsutil.lt(Lr_JCDD.getAmt(), G_zero)) {
        Lr_JCDD.setSubtype("1");
        Lr_JCDD.setAmt(Lr_JCDD.getAmt().multiply(BigDecimal.ONE.negate()));
      } else if (fsutil.eq(G_fairselling_issubtype0, "1")) {
        Lr_JCDD.setSubtype("0");
      } else {
        Lr_JCDD.setSubtype("1");
      }
      Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
      Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
      Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
      Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
      Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
      Lr_JCDD.setTrxsettleid(_settleid);
      Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
      Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
      Lr_JCDD.setBuyamt(G_zero);
      // sellamt, costamt (matinamt - matpaidamt) and intamt restate the parts of sum_amt, so
      // before the sign flip amt equals sellamt - costamt - intamt: 1000 - 500 - 10 = 490.
      Lr_JCDD.setSellamt(Lr_MCSD.getMatoutamt());
      Lr_JCDD.setCostamt(Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getMatpaidamt()));
      Lr_JCDD.setIntamt(Lr_MCSD.getMataccumint());
      G_msg = "Subtype [" + Lr_JCDD.getSubtype() + "]";
      dumpLog(G_msg);
      if (fsutil.eq(Lr_JCDD.getXchgmkt(), "3")) {
        Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.NORMAL_DUEDAYS - 1));
      }
      if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
        Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
      }
      Lr_JCDD.setCdreftype(" ");
      Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
      Lr_JCDD.setCdrefno(" ");
      dumpLog("RCC4 ");
      Lr_JCDD.insert(conn);
    } //end of cursor
    rs_mcsd.close();
  }

  /**
   * For G_shortbuy_reftype trades, each mcsd in-side row first yields a G_matchsell_reftype row
   * dated and numbered by that row's out side, with subtype "0". Then one subtype "1" row for the
   * trade itself is always inserted. Transaction types come from tons, and due dates use
   * PS.OPTION_DUEDAYS.
   */
  public void sbtp011_4_movjtr2jcdd_5(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid)
      throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_5 **** ");
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());
    //declare cursor
    HashMap type_hash = null;
    ResultSet rs_mcsd = null;
    if (fsutil.eq(Lr_JTR.getReftype(), G_shortbuy_reftype)) {
      rs_mcsd = C_CSelMCSD3(conn, Lr_JTR.getCustacct(), Lr_JTR.getCustcode(), Lr_JTR.getSharecode(), Lr_JTR.getReftype(),
          Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getPurpose());
      //fetch cursor
      while (rs_mcsd.next()) {
        Lr_MCSD.fetchResult(rs_mcsd);

        Lr_JCDD.setCdseqno(0);
        Lr_JCDD.setSubtype("0");
        Lr_JCDD.setReftype(G_matchsell_reftype); // 匹配賣出
        // tons is queried again for each mcsd row even though the reftype is the same each pass; a
        // missing tons entry aborts before the first insert.
        type_hash = getoption_transtype(conn, Lr_JCDD.getReftype());
        Lr_JCDD.setTranstype1((String) type_hash.get("transtype1"));
        Lr_JCDD.setTranstype2((String) type_hash.get("transtype2"));
        Lr_JCDD.setCusttype(_custtype);
        Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
        Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
        Lr_JCDD.setAccount(Lr_JTR.getAccount());
        Lr_JCDD.setRefdate(Lr_MCSD.getOutdate());
        Lr_JCDD.setRefno(Lr_MCSD.getOutno());
        Lr_JCDD.setSeqno(Lr_MCSD.getOutseqno());
        Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
        Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
        Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.OPTION_DUEDAYS));
        Lr_JCDD.setUnit(Lr_MCSD.getMatunit());
        // Price is the matched cost per matched unit at DECIMAL128 precision: matcost 1500 over
        // matunit 300 gives 5. A zero matunit makes BigDecimal.divide throw ArithmeticException.
        Lr_JCDD.setPrice(Lr_MCSD.getMatcost().divide(Lr_MCSD.getMatunit(), MathContext.DECIMAL128));
        Lr_JCDD.setAmt(Lr_MCSD.getMatoutamt());
        Lr_JCDD.setTaxamt(Lr_MCSD.getMatoutduty());
        Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
        Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
        Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
        Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
        Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
        Lr_JCDD.setTrxsettleid(_settleid);
        Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
        Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
        Lr_JCDD.setBuyamt(G_zero);
        Lr_JCDD.setSellamt(Lr_MCSD.getMatoutamt());
        Lr_JCDD.setCostamt(Lr_MCSD.getMatcost());
        Lr_JCDD.setIntamt(G_zero);
        if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
          Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
        }
        Lr_JCDD.setCdreftype(" ");
        Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
        Lr_JCDD.setCdrefno(" ");
        dumpLog("RCC5 ");
        Lr_JCDD.insert(conn);
      } //end of cursor
      rs_mcsd.close();

    }
    // The trade row reuses the JCDDContent filled by the loop; every field the loop set is written
    // again here except instflag, which is written only for M, P or L, the same test the loop used
    // for the same trade.
    Lr_JCDD.setCdseqno(0);
    Lr_JCDD.setSubtype("1");
    Lr_JCDD.setReftype(Lr_JTR.getReftype());
    type_hash = getoption_transtype(conn, Lr_JCDD.getReftype());
    Lr_JCDD.setTranstype1((String) type_hash.get("transtype1"));
    Lr_JCDD.setTranstype2((String) type_hash.get("transtype2"));
    Lr_JCDD.setCusttype(_custtype);
    Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
    Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
    Lr_JCDD.setAccount(Lr_JTR.getAccount());
    Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
    Lr_JCDD.setRefno(Lr_JTR.getRefno());
    Lr_JCDD.setSeqno(1);
    Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
    Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
    Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.OPTION_DUEDAYS));
    Lr_JCDD.setUnit(Lr_JTR.getUnit());
    Lr_JCDD.setPrice(Lr_JTR.getPrice());
    Lr_JCDD.setTaxamt(Lr_JTR.getDutycust());
    // The commission-based amount here depends on CompanyLibrary.getBrokerFlag being "1", not on
    // PS.BDC_DUEDAYS as in sbtp011_4_movjtr2jcdd_1.
    if (fsutil.eq(Lr_JCDD.getCusttype(), "3") && fsutil.eq(CompanyLibrary.getBrokerFlag(refconn), "1")) {
      Lr_JCDD.setAmt(
        Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub()).add(Lr_JTR.getVatbroker()).add(Lr_JTR.getVatsub()).
          subtract(Lr_JTR.getDutycust()));
    } else {
      Lr_JCDD.setAmt(Lr_JTR.getAmt());
    }
    Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
    Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
    Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
    Lr_JCDD.setTrxsettleid(_settleid);
    Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
    Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
    // The trade row records the trade amount as buyamt with zero sellamt, cost and interest,
    // unlike the matched rows, which record sellamt and cost.
    Lr_JCDD.setBuyamt(Lr_JTR.getAmt());
    Lr_JCDD.setSellamt(G_zero);
    Lr_JCDD.setCostamt(G_zero);
    Lr_JCDD.setIntamt(G_zero);
    if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
      Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
    }
    Lr_JCDD.setCdreftype(" ");
    Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
    Lr_JCDD.setCdrefno(" ");
    dumpLog("RCC6 ");
    Lr_JCDD.insert(conn);
  }

  /**
   * Inserts a single subtype "0" row for the trade, with transaction types from tons and the due
   * date from PS.OPTION_DUEDAYS. The amount follows the same custtype "3" and broker-flag rule as
   * sbtp011_4_movjtr2jcdd_5, but the trade amount goes to sellamt instead of buyamt.
   */
  public void sbtp011_4_movjtr2jcdd_6(Connection conn, Connection refconn, JTRContent Lr_JTR, String _custtype, String _settleid)
      throws Exception {
    Trace.info("**** sbtp011_4_movjtr2jcdd_6 **** ");
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());

    Lr_JCDD.setCdseqno(0);
    Lr_JCDD.setSubtype("0");
    Lr_JCDD.setReftype(Lr_JTR.getReftype());
    // A reftype missing from tons is logged and abort() is called before any field below is set.
    HashMap type_hash = getoption_transtype(conn, Lr_JCDD.getReftype());
    Lr_JCDD.setTranstype1((String) type_hash.get("transtype1"));
    Lr_JCDD.setTranstype2((String) type_hash.get("transtype2"));

    Lr_JCDD.setCusttype(_custtype);
    Lr_JCDD.setCustacct(Lr_JTR.getCustacct());
    Lr_JCDD.setCustcode(Lr_JTR.getCustcode());
    Lr_JCDD.setAccount(Lr_JTR.getAccount());
    Lr_JCDD.setRefdate(Lr_JTR.getRefdate());
    Lr_JCDD.setRefno(Lr_JTR.getRefno());
    Lr_JCDD.setSeqno(1);
    Lr_JCDD.setSharecode(Lr_JTR.getSharecode());
    Lr_JCDD.setXchgmkt(Lr_JTR.getXchgmkt());
    Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JTR.getRefdate(), PS.OPTION_DUEDAYS));
    Lr_JCDD.setUnit(Lr_JTR.getUnit());
    Lr_JCDD.setPrice(Lr_JTR.getPrice());
    Lr_JCDD.setTaxamt(Lr_JTR.getDutycust());
    if (fsutil.eq(Lr_JCDD.getCusttype(), "3") && fsutil.eq(CompanyLibrary.getBrokerFlag(refconn), "1")) {
      Lr_JCDD.setAmt(
        Lr_JTR.getCommbroker().add(Lr_JTR.getCommsub()).add(Lr_JTR.getVatbroker()).add(Lr_JTR.getVatsub()).
          subtract(Lr_JTR.getDutycust()));
    } else {
      Lr_JCDD.setAmt(Lr_JTR.getAmt());
    }
    Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
    Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
    Lr_JCDD.setTrxbranch(Lr_JTR.getTrxbranch());
    Lr_JCDD.setTrxmktid(Lr_JTR.getTrxmktid());
    Lr_JCDD.setTrxsettleid(_settleid);
    Lr_JCDD.setTrxteamid(Lr_JTR.getTrxteamid());
    Lr_JCDD.setEditdate(Lr_JTR.getRefdate());
    Lr_JCDD.setBuyamt(G_zero);
    Lr_JCDD.setSellamt(Lr_JTR.getAmt());
    Lr_JCDD.setCostamt(G_zero);
    Lr_JCDD.setIntamt(G_zero);
    if (butil.isInset(Lr_JTR.getRefgrpflag(), "M,P,L")) {
      Lr_JCDD.setInstflag(Lr_JTR.getRefgrpflag());
    }
    Lr_JCDD.setCdreftype(" ");
    Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
    Lr_JCDD.setCdrefno(" ");
    dumpLog("RCC7 ");
    Lr_JCDD.insert(conn);
  }
}
