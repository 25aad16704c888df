/*
 * Posts one share movement record into the detail tables of each corporate-action event whose
 * window covers the record's reference date. post_StockX checks seven event kinds in a fixed
 * order, reading each event master t<kind>. For an open event a poster updates or inserts the
 * matching mx<kind> row, usually once for the record's own purpose and again for purpose "00".
 * Posters may redirect the record to a son account and purpose, split withdrawals between customer
 * and company unit buckets, and restore the caller's close flag and account on return. initial
 * must run first: it wires the helper posting units and builds the custodian table.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MXDContent;
import com.fs.dev.smart.db.MXEContent;
import com.fs.dev.smart.db.MXMContent;
import com.fs.dev.smart.db.MXOContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.MXSContent;
import com.fs.dev.smart.db.MXZContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.db.TXEDContent;
import com.fs.dev.smart.db.TXMContent;
import com.fs.dev.smart.db.TXOContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.db.TXSContent;
import com.fs.dev.smart.db.TXSDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.db.TXZContent;
import com.fs.dev.smart.db.TXZDContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * 過戶交易明細檔
 */

public class SBSP020S7 extends SBAPostUnit {
  /**
   * Library helpers: slib for share-code info, alib for VT account and trading-unit info, xlib for
   * event rules such as purpose checks, default event types, son-account mapping and name lookup.
   * initial replaces these default instances with ones built on the current global bean.
   */
  private StockLibrary slib        = new StockLibrary();
  private AccountLibrary alib      = new AccountLibrary();
  private XLibrary xlib            = new XLibrary();
  /**
   * Share master of the last share code looked up. Each poster overwrites it on entry and the
   * insert paths may reload it, so its content only has meaning inside a single poster call.
   */
  private SharecodeContent share   = new SharecodeContent();
  /**
   * Helper posting units for detail work: sbxp110 supplies cal_custmxd for mxd rows, sbxp210
   * builds mxrd rows, sbxp410 mxed rows, sbxp510 mxsd rows, and sbxp610 mxzd rows plus
   * main_post_calmxzd. initial rebuilds each of them and hands it this unit's context.
   */
  private SBXP110S1 sbxp110        = new SBXP110S1();
  private SBXP210S1 sbxp210        = new SBXP210S1();
  private SBXP410S1 sbxp410        = new SBXP410S1();
  private SBXP510S1 sbxp510        = new SBXP510S1();
  private SBXP610S1 sbxp610        = new SBXP610S1();
  /**
   * Shared zero used for every unit and amount default, as the starting value of the local
   * balances and in the zero-par test.
   */
  private BigDecimal G_zero        = BigDecimal.ZERO;
  /**
   * Default event type found by the most recent poster. It is overwritten near the start of each
   * poster and passed to is_chgXacct, get_Sonpurpose and find_Xname, so it carries no meaning
   * between calls.
   */
  private String G_XType           = null;
  /**
   * Cache for sbsp020_7_isCustodian: the customer code last looked up and its answer. The sentinel
   * code makes the first call for a real code run the query; after that, consecutive records of
   * the same customer reuse the stored flag without touching the custodian table.
   */
  private String G_Custcode        = "xxx";
  private boolean G_isCustodian    = false;

  /**
   * Delegates with a null global bean. initial later builds its libraries and helper units from
   * getGlobal(), so whichever bean is set by then is the one they all share.
   */
  public SBSP020S7() {
    this(null);
  }

  /**
   * Registers the unit under its program name with the parent and stores the global bean that the
   * init calls and helper constructors later read through getGlobal().
   */
  public SBSP020S7(GlobalBean global) {
    super("SBSP020S7");
    setGlobalBean(global);
  }

  /**
   * Fetches the detail row of one event table (mxd, mxe, mxm, mxo, mxr, mxs or mxz) keyed by
   * customer type, account, customer code, share, purpose and event date. The table name is
   * concatenated into the SQL, while all six key values are bound as named parameters. Callers
   * read at most the first row returned.
   */
  private ResultSet C_SelMX(Connection conn, String _custtype, String _custacct, String _custcode, String _sharecode, String _purpose, Date _xdate, String _table) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from " + _table.trim());
    knsql.append(" where s_custtype  = ?s_custtype ");
    knsql.append("   and s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_sharecode = ?s_sharecode ");
    knsql.append("   and s_purpose   = ?s_purpose ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_custtype", _custtype);
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_xdate", _xdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Looks up one customer in the custodian table built by createTctcustodian. The physical table
   * name comes from getTableName, the same call used when the table was created, so lookup and
   * creation resolve to the same table.
   */
  private ResultSet C_SelTCTCustodian(Connection conn, String _custcode) throws Exception {
    String tctcustodian = getTableName(conn, "tctcustodian");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from " + tctcustodian + " ");
    knsql.append(" where s_custcode = ?s_custcode ");
    knsql.setParameter("s_custcode", _custcode);
    return knsql.executeQuery(conn);
  }

  /**
   * Selects every row of an event table for one share and event date. The masters txd, txm, txo,
   * txr, txs and txz are read for their first row only, while the detail tables txed, txrd, txsd
   * and txzd are iterated in full.
   */
  private ResultSet C_SelTX(Connection conn, String _sharecode, Date _xdate, String _table) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from " + _table.trim());
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Materialises the custodian customer codes: customers whose info row has custodianflag '1' or
   * whose customer type is '3', joined on customer code. Informix takes INTO TEMP ... WITH NO LOG
   * after the WHERE clause, while other databases take SELECT ... INTO table before FROM, hence
   * the two placements of the target clause.
   */
  private void createTctcustodian(Connection conn) throws Exception {
    String tctcustodian = getTableName(conn, "tctcustodian");
    // The database kind is checked once and steers where the target clause is appended in the
    // statement below.
    boolean informix = KN0001.isINFORMIX(conn);
    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.v_custcode s_custcode ");
    if (!informix)
      knsql.append("into " + tctcustodian + " ");
    knsql.append("  from vtcust a, vtcustinfo b ");
    knsql.append(" where (b.v_custodianflag = '1' or a.v_custtype = '3') ");
    knsql.append("   and a.v_custcode = b.v_custcode ");
    if (informix)
      knsql.append(" into temp " + tctcustodian + " with no log");
    knsql.executeUpdate(conn);
    // The builder is cleared so the index statement is not appended to the select text already
    // executed.
    knsql.clear();
    // The index on s_custcode supports the single-column equality lookup done for each new
    // customer code in C_SelTCTCustodian.
    knsql.append("create index tctcustodian_idx1 on " + tctcustodian + "(s_custcode) ");
    knsql.executeUpdate(conn);
  }

  // source: tctcustodian
  private void prepareTCC2(Connection conn) throws Exception {
    // Builds the custodian table that sbsp020_7_isCustodian queries. Every poster depends on that
    // lookup, so initial has to reach this call before post_StockX is used.
    createTctcustodian(conn);
  }

  /**
   * check right (x)
   * 
   * @throws Exception
   */
  private ResultSet sbsp020_7_check_right_X(Connection conn, SubJSHContent Sub_JSH, String _xtype) throws Exception {
    // The master table name is 't' plus the kind, so "xd" reads txd. A row qualifies when its
    // event date is on or before the reference date and its close date on or after it. Example:
    // event day 3, close day 10, reference day 5 qualifies; reference day 11 does not.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_xdate,s_closedate ");
    knsql.append("  from t" + _xtype.trim() + " ");
    knsql.append(" where s_sharecode  = ?s_sharecode ");
    knsql.append("   and s_xdate     <= ?s_date ");
    knsql.append("   and s_closedate >= ?s_date ");
    knsql.setParameter("s_sharecode", Sub_JSH.getSharecode());
    // The same reference date is bound to both comparisons, so the window is inclusive at each
    // end.
    knsql.setParameter("s_date", Sub_JSH.getRefdate());
    return knsql.executeQuery(conn);
  }

  /**
   * Checks whether the customer is a custodian; the last answer is cached per customer code.
   * 
   * @param conn
   * @param _custcode
   * @return whether the customer is a custodian
   * @throws Exception
   */
  private boolean sbsp020_7_isCustodian(Connection conn, String _custcode) throws Exception {
    // Only a change of customer code triggers a query; a run of records for the same customer
    // reuses the stored flag.
    if (!fsutil.eq(G_Custcode, _custcode)) {
      ResultSet rs_tct = C_SelTCTCustodian(conn, _custcode);
      // Any row is enough to mark the customer as a custodian; none of the row's columns are read.
      if (rs_tct != null && rs_tct.next()) {
        G_isCustodian = true;
      }
      else {
        G_isCustodian = false;
      }
      // The result set is closed before the cached code is replaced. If the query throws, the old
      // code and flag stay paired as they were.
      if (rs_tct != null)
        rs_tct.close();
      // The code is stored only after the flag has been set, which keeps the cached code and flag
      // consistent with each other.
      G_Custcode = _custcode;
    }
    return G_isCustodian;
  }

  /**
   * post stock (xd)
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_stock_xd(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate) throws Exception {

    // Posts the dividend movement twice: first under the record's own purpose, then under purpose
    // "00". Each pass restores Sub_JSH's close flag and account before returning, so the second
    // pass starts from the caller's values rather than from any son-account redirection made by
    // the first.
    Sub_JSH = sbsp020_7_post_xd(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
    // The "00" pass reaches the same purpose check as the first pass, because the check reads the
    // record's purpose and not this argument.
    Sub_JSH = sbsp020_7_post_xd(conn, refconn, Sub_JSH, _xdate, _closedate, "00");

    return Sub_JSH;
  }

  /**
   * post stock (xm)
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_stock_xm(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate) throws Exception {

    // Same two-pass pattern as the dividend wrapper, applied to the buy-back tables.
    Sub_JSH = sbsp020_7_post_xm(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
    Sub_JSH = sbsp020_7_post_xm(conn, refconn, Sub_JSH, _xdate, _closedate, "00");

    return Sub_JSH;
  }

  /**
   * post stock (xo)
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_stock_xo(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate) throws Exception {

    // Same two-pass pattern again, applied to the general settlement tables.
    Sub_JSH = sbsp020_7_post_xo(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
    Sub_JSH = sbsp020_7_post_xo(conn, refconn, Sub_JSH, _xdate, _closedate, "00");

    return Sub_JSH;
  }

  /**
   * 現金股利明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xd(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the cash dividend table mxd for event date _xdate. It reads the txd
    // master, checks the purpose against the master's xdonxr value, skips custodians, maps to a
    // son account when required, then either adjusts the existing mxd row or inserts a new one. In
    // both cases cal_custmxd recomputes the row before it is written.
    ResultSet rs_mxd = null;
    ResultSet rs_txd = null;
    String _tpurpose = null;
    MXDContent Lr_MXD = new MXDContent();
    Lr_MXD.init(getGlobal());
    TXDContent Lr_TXD = new TXDContent();
    Lr_TXD.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    // The caller's close flag and account are saved here and written back at the end, because the
    // son-account mapping and the name lookup below overwrite them on Sub_JSH.
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    // The share master supplies the duty flag, par and share type for cal_custmxd, and the market
    // and board for find_Xname and the trading-unit lookup.
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    String _dutyflag = share.getDutyflag();
    BigDecimal _par = new BigDecimal(share.getPar()); // 作為計算公司強制檔(mxd~)手續費用
    // A zero par is replaced by ten before it reaches cal_custmxd.
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _sharetype = share.getSharetype();
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    rs_txd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txd");
    // Only the first txd row for the share and date is used. With no row, nothing is posted and
    // control falls through to the restore at the end.
    if (rs_txd != null && rs_txd.next()) {
      Lr_TXD.fetchResult(rs_txd);
      // is_Okpurpose decides from the event kind, the record's purpose and the master's xdonxr
      // value whether this movement takes part. Because it reads the record's purpose rather than
      // _purpose, both passes from the wrapper get the same answer.
      if (xlib.is_Okpurpose(conn, "XD", Sub_JSH.getPurpose(), Lr_TXD.getXdonxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txd.close();
          return Sub_JSH;
        } // if

        _tcusttype = Sub_JSH.getCusttype();
        // Finds the event's default type for this share and date; it then feeds the son-account
        // test, the mapping and the name lookup.
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XD", PS.KNDATE);
        // Accounts whose type is in the cash account set are not redirected; for other accounts
        // is_chgXacct decides whether the holding belongs under a son account.
        if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
          if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
            // Both branches leave _tpurpose equal to the incoming _purpose; it keeps that value
            // while _purpose is replaced by the son purpose below.
            if (fsutil.eq(_purpose, "00")) {
              _tpurpose = "00";
            }
            else {
              _tpurpose = _purpose;
            }
            // The son account and purpose are looked up from the record's original account and
            // purpose. The record then carries the son account, and its account number is
            // refreshed from that son account's VT info.
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(),
                    Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
            Sub_JSH.setCustacct(txx.getSoncustacct());
            _purpose = txx.getSonpurpose();
            VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(),
                    Sub_JSH.getCustcode());
            Sub_JSH.setAccount(vtacc.getAccount());
            // The son purpose is reduced to '0' plus its second character, so son purpose "12"
            // becomes "02"; this needs a son purpose of at least two characters. On the "00" pass
            // the reduced value is discarded and "00" is kept, so that pass always posts under
            // "00".
            _purpose = "0" + _purpose.substring(1, 2);
            if (fsutil.eq(_tpurpose, "00"))
              _purpose = _tpurpose;
          } // if

        // find_Xname uses the possibly redirected account together with the record's original
        // purpose. A result of "0" sets the close flag to "2", "1" sets it to "1", and any other
        // result keeps the caller's flag. Flag "1" later sends units to the customer side,
        // anything else to the company side.
        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
        /* BEGIN 處理現金股利明細檔 DXD --- */
        dumpLog("IN Update XD");
        // The existing row is looked up under the customer type captured before mapping, the
        // possibly redirected account and the resolved purpose, so redirected movements land on
        // the son account's row.
        rs_mxd = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxd");
        if (rs_mxd != null && rs_mxd.next()) {
          Lr_MXD.fetchResult(rs_mxd);
          // Available balances: opening units before the event, plus deposits, minus withdrawals
          // already posted, kept separately for the customer side and the company side.
          cust_unit = Lr_MXD.getCustunitbfxd().add(Lr_MXD.getCustunitdep()).subtract(Lr_MXD.getCustunitwd());
          comp_unit = Lr_MXD.getCompunitbfxd().add(Lr_MXD.getCompunitdep()).subtract(Lr_MXD.getCompunitwd());
          // Inflag "1" is an incoming movement and is added whole to the deposit bucket picked by
          // the close flag; any other inflag is treated as outgoing below.
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXD.setCustunitdep(Lr_MXD.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXD.setCompunitdep(Lr_MXD.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else {
            // Outgoing units are drawn first from the bucket picked by the close flag, then from
            // the other one, and anything still left goes back on the first bucket, which may go
            // negative. Example with flag "1", customer 100, company 50, withdrawal 180: customer
            // wd +100, 80 left; company covers only 50, so company wd +50, 30 left; customer wd
            // +30, leaving the customer balance at -30.
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXD.setCustunitwd(Lr_MXD.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXD.setCustunitwd(Lr_MXD.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXD.setCompunitwd(Lr_MXD.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXD.setCompunitwd(Lr_MXD.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXD.setCustunitwd(Lr_MXD.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              // Mirror of the branch above with the company side drawn first. Example: company 40,
              // customer 100, withdrawal 60 gives company wd +40 and customer wd +20.
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXD.setCompunitwd(Lr_MXD.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXD.setCompunitwd(Lr_MXD.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXD.setCustunitwd(Lr_MXD.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXD.setCustunitwd(Lr_MXD.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXD.setCompunitwd(Lr_MXD.getCompunitwd().add(temp_unit));
                }
              }
            }
          }
          // cal_custmxd recomputes the row from the txd master, duty flag, par and share type. Its
          // returned object replaces Lr_MXD, so that object is the one updated.
          Lr_MXD = sbxp110.cal_custmxd(conn, refconn, Lr_MXD, Lr_TXD, _dutyflag, _par, _sharetype, PS.KNDATE);
          Lr_MXD.update(conn);
        }
        else {
          // With no existing row, a new one is built. init clears any state left from the failed
          // fetch, opening units and amounts start at zero, reference fields at null, and the edit
          // user and branch are fixed values instead of getUserid().
          Lr_MXD.init(getGlobal());
          Lr_MXD.setSharecode(Sub_JSH.getSharecode());
          Lr_MXD.setXdate(_xdate);
          Lr_MXD.setClosedate(_closedate);
          Lr_MXD.setCusttype(_tcusttype);
          Lr_MXD.setCustacct(Sub_JSH.getCustacct());
          Lr_MXD.setCustcode(Sub_JSH.getCustcode());
          Lr_MXD.setAccount(Sub_JSH.getAccount());
          Lr_MXD.setSharecode(Sub_JSH.getSharecode());
          Lr_MXD.setPurpose(_purpose);
          Lr_MXD.setCustunitbfxd(G_zero);
          Lr_MXD.setCustunitconfirm(G_zero);
          Lr_MXD.setCusttax(G_zero);
          Lr_MXD.setCustduty(G_zero);
          Lr_MXD.setCustfee(G_zero);
          Lr_MXD.setCustamt(G_zero);
          Lr_MXD.setCompunitbfxd(G_zero);
          Lr_MXD.setCompunitconfirm(G_zero);
          Lr_MXD.setComptax(G_zero);
          Lr_MXD.setCompduty(G_zero);
          Lr_MXD.setCompfee(G_zero);
          Lr_MXD.setCompamt(G_zero);
          Lr_MXD.setCdreftype(null);
          Lr_MXD.setCdrefdate(null);
          Lr_MXD.setCdrefno(null);
          Lr_MXD.setTaxreftype(null);
          Lr_MXD.setTaxrefdate(null);
          Lr_MXD.setTaxrefno(null);
          Lr_MXD.setPgdtype(null);
          Lr_MXD.setPgdseqno(0);
          Lr_MXD.setPostdate(null);
          Lr_MXD.setUserid("9999999999");
          Lr_MXD.setUserbranch("00");
          Lr_MXD.setEditdate(PS.KNDATE);
          Lr_MXD.setEdittime(BeanUtility.getCurrentTime());

          // For a new row the whole movement lands in exactly one of four unit fields, chosen by
          // the close flag (customer or company side) and the inflag (deposit or withdrawal).
          // There is no prior balance, so nothing is split.
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXD.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXD.setCustunitwd(G_zero);
              Lr_MXD.setCompunitdep(G_zero);
              Lr_MXD.setCompunitwd(G_zero);
            }
            else {
              Lr_MXD.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXD.setCustunitdep(G_zero);
              Lr_MXD.setCompunitdep(G_zero);
              Lr_MXD.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXD.setCustunitdep(G_zero);
              Lr_MXD.setCustunitwd(G_zero);
              Lr_MXD.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXD.setCompunitwd(G_zero);
            }
            else {
              Lr_MXD.setCustunitwd(G_zero);
              Lr_MXD.setCustunitdep(G_zero);
              Lr_MXD.setCompunitdep(G_zero);
              Lr_MXD.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          // If the share master gave no exchange market, it is read again for the row's share code
          // before the trading-unit lookup.
          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXD.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          // Trading branch, market, settlement and team ids come from the row's account and market
          // for PS.KNDATE.
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXD.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXD.setTrxbranch(trx.getTrxbranch());
          Lr_MXD.setTrxmktid(trx.getTrxmktid());
          Lr_MXD.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXD.setTrxteamid(trx.getTrxteamid());
          Lr_MXD = sbxp110.cal_custmxd(conn, refconn, Lr_MXD, Lr_TXD, _dutyflag, _par, _sharetype, PS.KNDATE);
          Lr_MXD.insert(conn);
        }
        // rs_mxd is only opened inside this block, so it is closed here rather than with the
        // master result set.
        rs_mxd.close();
      }
    }
    // Restoring the saved close flag and account lets the wrapper's second pass, and each later
    // event kind in post_StockX, start from the caller's values.
    rs_txd.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 現金增資明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xe(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the cash capital increase table mxe. Unlike most posters it reads no
    // master row before the purpose check, and after both update and insert it builds mxed detail
    // rows through sbxp410. Its "00,99" test keeps either special purpose when a son account is
    // used.
    ResultSet rs_mxe = null;
    ResultSet rs_txed = null;
    String _tpurpose = null;
    MXEContent Lr_MXE = new MXEContent();
    Lr_MXE.init(getGlobal());
    TXEDContent Lr_TXED = new TXEDContent();
    Lr_TXED.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    // The par is derived and checked here as in the other posters, but this method never reads it
    // afterwards.
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // With no master row read, is_Okpurpose receives a fixed "0" where the other posters pass a
    // master column value.
    if (xlib.is_Okpurpose(conn, "XE", Sub_JSH.getPurpose(), "0")) {
      // isCustodian
      if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
        // Custodians return before anything on Sub_JSH changes, and no result set is open yet.
        return Sub_JSH;
      } // if

      _tcusttype = Sub_JSH.getCusttype();
      G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XE", PS.KNDATE);
      // Same cash-account guard and son-account test as the dividend poster, using the default
      // type found for "XE".
      if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
        if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
          if (fsutil.eq(_purpose, "00")) {
            _tpurpose = "00";
          }
          else {
            _tpurpose = _purpose;
          }
          TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
          Sub_JSH.setCustacct(txx.getSoncustacct());
          _purpose = txx.getSonpurpose();
          VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
          Sub_JSH.setAccount(vtacc.getAccount());
          _purpose = "0" + _purpose.substring(1, 2);
          // If the incoming purpose was "00" or "99", it replaces the reduced son purpose, so
          // neither special pass is turned into '0' plus a second character.
          if (butil.isInset(_tpurpose, "00,99"))
            _purpose = _tpurpose;
        } // if

      // Same name lookup and close-flag mapping as the dividend poster: "0" gives flag "2", "1"
      // gives flag "1".
      _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);

      if (fsutil.eq(_xname, "0"))
        Sub_JSH.setXcloseflag("2");
      if (fsutil.eq(_xname, "1"))
        Sub_JSH.setXcloseflag("1");
      // The existing mxe row is keyed on the pre-mapping customer type, the possibly redirected
      // account and the resolved purpose.
      rs_mxe = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxe");
      if (rs_mxe != null && rs_mxe.next()) {
        Lr_MXE.fetchResult(rs_mxe);
        // Balances use the increase-specific opening columns; otherwise the formula matches the
        // dividend poster.
        cust_unit = Lr_MXE.getCustunitbfxe().add(Lr_MXE.getCustunitdep()).subtract(Lr_MXE.getCustunitwd());
        comp_unit = Lr_MXE.getCompunitbfxe().add(Lr_MXE.getCompunitdep()).subtract(Lr_MXE.getCompunitwd());
        if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
            Lr_MXE.setCustunitdep(Lr_MXE.getCustunitdep().add(Sub_JSH.getUnit()));
          }
          else { // 對帳
            Lr_MXE.setCompunitdep(Lr_MXE.getCompunitdep().add(Sub_JSH.getUnit()));
          }
        }
        else { // 進 or 還
          // Withdrawal split as in the dividend poster. Example with flag "1", customer 5, company
          // 20, withdrawal 12: customer wd +5, company wd +7.
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
            if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
              Lr_MXE.setCustunitwd(Lr_MXE.getCustunitwd().add(Sub_JSH.getUnit()));
            }
            else {
              Lr_MXE.setCustunitwd(Lr_MXE.getCustunitwd().add(cust_unit));
              temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
              if (fsutil.ge(comp_unit, temp_unit)) {
                Lr_MXE.setCompunitwd(Lr_MXE.getCompunitwd().add(temp_unit));
              }
              else {
                Lr_MXE.setCompunitwd(Lr_MXE.getCompunitwd().add(comp_unit));
                temp_unit = temp_unit.subtract(comp_unit);
                Lr_MXE.setCustunitwd(Lr_MXE.getCustunitwd().add(temp_unit));
              }
            }
          }
          else { // 對帳
            // Company side first. Example: company 0, customer 0, withdrawal 8 adds 0 to company,
            // 0 to customer, then puts the remaining 8 back on company wd.
            if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
              Lr_MXE.setCompunitwd(Lr_MXE.getCompunitwd().add(Sub_JSH.getUnit()));
            }
            else {
              Lr_MXE.setCompunitwd(Lr_MXE.getCompunitwd().add(comp_unit));
              temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
              if (fsutil.ge(cust_unit, temp_unit)) {
                Lr_MXE.setCustunitwd(Lr_MXE.getCustunitwd().add(temp_unit));
              }
              else {
                Lr_MXE.setCustunitwd(Lr_MXE.getCustunitwd().add(cust_unit));
                temp_unit = temp_unit.subtract(cust_unit);
                Lr_MXE.setCompunitwd(Lr_MXE.getCompunitwd().add(temp_unit));
              }
            }
          }
        }
        // The update stamps PS.KNDATE and this unit's user id on the row.
        Lr_MXE.setEditdate(PS.KNDATE);
        Lr_MXE.setUserid(getUserid());
        Lr_MXE.update(conn);
        /* BEGIN 處理現金增資明細檔 mxed --- */
        rs_txed = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txed");
        // Each txed row for the share and date is passed, with the updated mxe row, to
        // create_mxed. The insert path repeats this loop against the new row.
        while (rs_txed.next()) {
          Lr_TXED.fetchResult(rs_txed);
          sbxp410.create_mxed(conn, Lr_TXED, Lr_MXE);
        }
        rs_txed.close();
      }
      else {
        // A new mxe row starts with zero opening units, duties, fees and amounts, records
        // getUserid() as editor and leaves the edit time null.
        Lr_MXE.init(getGlobal());
        Lr_MXE.setSharecode(Sub_JSH.getSharecode());
        Lr_MXE.setXdate(_xdate);
        Lr_MXE.setClosedate(_closedate);
        Lr_MXE.setCusttype(_tcusttype);
        Lr_MXE.setCustacct(Sub_JSH.getCustacct());
        Lr_MXE.setCustcode(Sub_JSH.getCustcode());
        Lr_MXE.setAccount(Sub_JSH.getAccount());
        Lr_MXE.setSharecode(Sub_JSH.getSharecode());
        Lr_MXE.setPurpose(_purpose);
        Lr_MXE.setCustunitbfxe(G_zero);
        Lr_MXE.setCustduty(G_zero);
        Lr_MXE.setCustfee(G_zero);
        Lr_MXE.setCustamt(G_zero);
        Lr_MXE.setCompunitbfxe(G_zero);
        Lr_MXE.setCompduty(G_zero);
        Lr_MXE.setCompfee(G_zero);
        Lr_MXE.setCompamtconfirm(G_zero);
        Lr_MXE.setCompamtnew(G_zero);
        Lr_MXE.setUserid(getUserid());
        Lr_MXE.setUserbranch("00");
        Lr_MXE.setEditdate(PS.KNDATE);
        Lr_MXE.setEdittime(null);
        // The new row's single non-zero unit field is again picked by close flag and inflag.
        if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            Lr_MXE.setCustunitdep(Sub_JSH.getUnit());
            Lr_MXE.setCustunitwd(G_zero);
            Lr_MXE.setCompunitdep(G_zero);
            Lr_MXE.setCompunitwd(G_zero);
          }
          else {
            Lr_MXE.setCustunitwd(Sub_JSH.getUnit());
            Lr_MXE.setCustunitdep(G_zero);
            Lr_MXE.setCompunitdep(G_zero);
            Lr_MXE.setCompunitwd(G_zero);
          }
        }
        else {
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            Lr_MXE.setCustunitdep(G_zero);
            Lr_MXE.setCustunitwd(G_zero);
            Lr_MXE.setCompunitdep(Sub_JSH.getUnit());
            Lr_MXE.setCompunitwd(G_zero);
          }
          else {
            Lr_MXE.setCustunitwd(G_zero);
            Lr_MXE.setCustunitdep(G_zero);
            Lr_MXE.setCompunitdep(G_zero);
            Lr_MXE.setCompunitwd(Sub_JSH.getUnit());
          }
        }

        if (_xchgmkt == null) {
          share = slib.getSharecodeInfo(conn, Lr_MXE.getSharecode());
          _xchgmkt = share.getXchgmkt();
        }
        TRXContent trx = alib.getTrxInfo(conn, Lr_MXE.getAccount(), _xchgmkt, PS.KNDATE);
        Lr_MXE.setTrxbranch(trx.getTrxbranch());
        Lr_MXE.setTrxmktid(trx.getTrxmktid());
        Lr_MXE.setTrxsettleid(trx.getTrxsettleid());
        Lr_MXE.setTrxteamid(trx.getTrxteamid());
        // mxed rows are built only after the mxe row has been inserted, from the same Lr_MXE
        // object.
        Lr_MXE.insert(conn);
        /* BEGIN 處理現金增資明細檔 mxed --- */
        rs_txed = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txed");
        // Every txed row for the event produces a create_mxed call, whether or not the mxe row
        // existed before.
        while (rs_txed.next()) {
          Lr_TXED.fetchResult(rs_txed);
          sbxp410.create_mxed(conn, Lr_TXED, Lr_MXE);
        }
        rs_txed.close();
      }
    }
    // Reached on every path except the custodian return, including when the purpose check fails.
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 買回明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xm(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the buy-back table mxm, following the dividend poster's steps
    // without any recomputation: the first txm row and its xmonxr value gate the posting,
    // custodians are skipped, and the mxm row is adjusted or inserted.
    ResultSet rs_mxm = null;
    ResultSet rs_txm = null;
    String _tpurpose = null;
    MXMContent Lr_MXM = new MXMContent();
    Lr_MXM.init(getGlobal());
    TXMContent Lr_TXM = new TXMContent();
    Lr_TXM.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // Only the first txm row for the share and date is used; with none, only the restore at the
    // end runs.
    rs_txm = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txm");
    if (rs_txm != null && rs_txm.next()) {
      Lr_TXM.fetchResult(rs_txm);
      // The purpose check reads the record's purpose and the master's xmonxr value, so both
      // wrapper passes get the same answer.
      if (xlib.is_Okpurpose(conn, "XM", Sub_JSH.getPurpose(), Lr_TXM.getXmonxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txm.close();
          return Sub_JSH;
        } // if
        
        // The customer type is captured before mapping and later used as part of the mxm key.
        _tcusttype = Sub_JSH.getCusttype();
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XM", PS.KNDATE);
        if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
          if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
            if (fsutil.eq(_purpose, "00")) {
              _tpurpose = "00";
            }
            else {
              _tpurpose = _purpose;
            }
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
            Sub_JSH.setCustacct(txx.getSoncustacct());
            _purpose = txx.getSonpurpose();
            VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
            Sub_JSH.setAccount(vtacc.getAccount());
            // Same reduction as for dividends: son purpose "31" becomes "01", and the "00" pass
            // keeps "00".
            _purpose = "0" + _purpose.substring(1, 2);
            if (fsutil.eq(_tpurpose, "00"))
              _purpose = _tpurpose;
          } // if

        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
        dumpLog("IN Update XM");
        // The row is looked up with the resolved purpose and the possibly redirected account.
        rs_mxm = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxm");
        if (rs_mxm != null && rs_mxm.next()) {
          Lr_MXM.fetchResult(rs_mxm);
          // Same balance formula and the same first-side, other-side, back-to-first-side
          // withdrawal split as mxd, with the buy-back opening columns.
          cust_unit = Lr_MXM.getCustunitbfxm().add(Lr_MXM.getCustunitdep()).subtract(Lr_MXM.getCustunitwd());
          comp_unit = Lr_MXM.getCompunitbfxm().add(Lr_MXM.getCompunitdep()).subtract(Lr_MXM.getCompunitwd());
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXM.setCustunitdep(Lr_MXM.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXM.setCompunitdep(Lr_MXM.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else { // 進 or 還
            // Example with flag "1", customer 30, company 10, withdrawal 25: the customer side
            // covers it, so only customer wd grows by 25.
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXM.setCustunitwd(Lr_MXM.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXM.setCustunitwd(Lr_MXM.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXM.setCompunitwd(Lr_MXM.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXM.setCompunitwd(Lr_MXM.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXM.setCustunitwd(Lr_MXM.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXM.setCompunitwd(Lr_MXM.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXM.setCompunitwd(Lr_MXM.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXM.setCustunitwd(Lr_MXM.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXM.setCustunitwd(Lr_MXM.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXM.setCompunitwd(Lr_MXM.getCompunitwd().add(temp_unit));
                }
              }
            }
          }

          // The update writes only the adjusted unit fields, with no user or date stamp and no
          // recomputation.
          Lr_MXM.update(conn);
        }
        else {
          // A new mxm row carries opening and confirmed units of zero, a null post date, and the
          // fixed edit user and branch with the current time.
          Lr_MXM.init(getGlobal());
          Lr_MXM.setSharecode(Sub_JSH.getSharecode());
          Lr_MXM.setXdate(_xdate);
          Lr_MXM.setClosedate(_closedate);
          Lr_MXM.setCusttype(_tcusttype);
          Lr_MXM.setCustacct(Sub_JSH.getCustacct());
          Lr_MXM.setCustcode(Sub_JSH.getCustcode());
          Lr_MXM.setAccount(Sub_JSH.getAccount());
          Lr_MXM.setSharecode(Sub_JSH.getSharecode());
          Lr_MXM.setPurpose(_purpose);
          Lr_MXM.setCustunitbfxm(G_zero);
          Lr_MXM.setCustunitconfirm(G_zero);
          Lr_MXM.setCompunitbfxm(G_zero);
          Lr_MXM.setCompunitconfirm(G_zero);
          Lr_MXM.setPostdate(null);

          Lr_MXM.setUserid("9999999999");
          Lr_MXM.setUserbranch("00");
          Lr_MXM.setEditdate(PS.KNDATE);
          Lr_MXM.setEdittime(BeanUtility.getCurrentTime());

          // One unit field takes the whole movement, picked by close flag and inflag; the other
          // three are zero.
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXM.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXM.setCustunitwd(G_zero);
              Lr_MXM.setCompunitdep(G_zero);
              Lr_MXM.setCompunitwd(G_zero);
            }
            else {
              Lr_MXM.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXM.setCustunitdep(G_zero);
              Lr_MXM.setCompunitdep(G_zero);
              Lr_MXM.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXM.setCustunitdep(G_zero);
              Lr_MXM.setCustunitwd(G_zero);
              Lr_MXM.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXM.setCompunitwd(G_zero);
            }
            else {
              Lr_MXM.setCustunitwd(G_zero);
              Lr_MXM.setCustunitdep(G_zero);
              Lr_MXM.setCompunitdep(G_zero);
              Lr_MXM.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          // A missing market is re-read from the share master before the trading-unit lookup.
          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXM.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXM.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXM.setTrxbranch(trx.getTrxbranch());
          Lr_MXM.setTrxmktid(trx.getTrxmktid());
          Lr_MXM.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXM.setTrxteamid(trx.getTrxteamid());
          dumpLog( " Insert XM");
          Lr_MXM.insert(conn);
        }
        rs_mxm.close();
      }
    }
    // Restores the caller's close flag and account so the wrapper's "00" pass starts clean.
    rs_txm.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 一般交割明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xo(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the general settlement table mxo. The steps match the buy-back
    // poster, gated by the txo master's xoonxr value.
    ResultSet rs_mxo = null;
    ResultSet rs_txo = null;
    String _tpurpose = null;
    MXOContent Lr_MXO = new MXOContent();
    Lr_MXO.init(getGlobal());
    TXOContent Lr_TXO = new TXOContent();
    Lr_TXO.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // Only the first txo row for the share and date is used.
    rs_txo = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txo");
    if (rs_txo != null && rs_txo.next()) {
      Lr_TXO.fetchResult(rs_txo);
      // The gate reads the record's purpose, so the outcome is the same for both wrapper passes.
      if (xlib.is_Okpurpose(conn, "XO", Sub_JSH.getPurpose(), Lr_TXO.getXoonxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txo.close();
          return Sub_JSH;
        } // if

        _tcusttype = Sub_JSH.getCusttype();
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XO", PS.KNDATE);
        if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
          if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
            if (fsutil.eq(_purpose, "00")) {
              _tpurpose = "00";
            }
            else {
              _tpurpose = _purpose;
            }
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
            Sub_JSH.setCustacct(txx.getSoncustacct());
            _purpose = txx.getSonpurpose();
            VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
            Sub_JSH.setAccount(vtacc.getAccount());
            // Son purpose reduced to '0' plus its second character unless this is the "00" pass.
            _purpose = "0" + _purpose.substring(1, 2);
            if (fsutil.eq(_tpurpose, "00"))
              _purpose = _tpurpose;
          } // if

        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
        dumpLog("IN Update XO");
        // The mxo row is keyed on pre-mapping customer type, possibly redirected account and
        // resolved purpose.
        rs_mxo = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxo");
        if (rs_mxo != null && rs_mxo.next()) {
          Lr_MXO.fetchResult(rs_mxo);
          // Balances and split follow the same rules as the other posters. Example with flag "2",
          // company 0, customer 20, withdrawal 20: company wd +0, then customer wd +20.
          cust_unit = Lr_MXO.getCustunitbfxo().add(Lr_MXO.getCustunitdep()).subtract(Lr_MXO.getCustunitwd());
          comp_unit = Lr_MXO.getCompunitbfxo().add(Lr_MXO.getCompunitdep()).subtract(Lr_MXO.getCompunitwd());
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXO.setCustunitdep(Lr_MXO.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXO.setCompunitdep(Lr_MXO.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else { // 進 or 還
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXO.setCustunitwd(Lr_MXO.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXO.setCustunitwd(Lr_MXO.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXO.setCompunitwd(Lr_MXO.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXO.setCompunitwd(Lr_MXO.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXO.setCustunitwd(Lr_MXO.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              // Company side first because the close flag is not "1".
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXO.setCompunitwd(Lr_MXO.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXO.setCompunitwd(Lr_MXO.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXO.setCustunitwd(Lr_MXO.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXO.setCustunitwd(Lr_MXO.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXO.setCompunitwd(Lr_MXO.getCompunitwd().add(temp_unit));
                }
              }
            }
          }
          // Only the unit fields change on update; no stamps and no detail rows follow.
          Lr_MXO.update(conn);
        }
        else {
          // New mxo rows use the same layout as mxm: zero opening and confirmed units, fixed user
          // and branch, current time.
          Lr_MXO.init(getGlobal());
          Lr_MXO.setSharecode(Sub_JSH.getSharecode());
          Lr_MXO.setXdate(_xdate);
          Lr_MXO.setClosedate(_closedate);
          Lr_MXO.setCusttype(_tcusttype);
          Lr_MXO.setCustacct(Sub_JSH.getCustacct());
          Lr_MXO.setCustcode(Sub_JSH.getCustcode());
          Lr_MXO.setAccount(Sub_JSH.getAccount());
          Lr_MXO.setSharecode(Sub_JSH.getSharecode());
          Lr_MXO.setPurpose(_purpose);
          Lr_MXO.setCustunitbfxo(G_zero);
          Lr_MXO.setCustunitconfirm(G_zero);
          Lr_MXO.setCompunitbfxo(G_zero);
          Lr_MXO.setCompunitconfirm(G_zero);
          Lr_MXO.setPostdate(null);

          Lr_MXO.setUserid("9999999999");
          Lr_MXO.setUserbranch("00");
          Lr_MXO.setEditdate(PS.KNDATE);
          Lr_MXO.setEdittime(BeanUtility.getCurrentTime());

          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXO.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXO.setCustunitwd(G_zero);
              Lr_MXO.setCompunitdep(G_zero);
              Lr_MXO.setCompunitwd(G_zero);
            }
            else {
              Lr_MXO.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXO.setCustunitdep(G_zero);
              Lr_MXO.setCompunitdep(G_zero);
              Lr_MXO.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXO.setCustunitdep(G_zero);
              Lr_MXO.setCustunitwd(G_zero);
              Lr_MXO.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXO.setCompunitwd(G_zero);
            }
            else {
              Lr_MXO.setCustunitwd(G_zero);
              Lr_MXO.setCustunitdep(G_zero);
              Lr_MXO.setCompunitdep(G_zero);
              Lr_MXO.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXO.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXO.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXO.setTrxbranch(trx.getTrxbranch());
          Lr_MXO.setTrxmktid(trx.getTrxmktid());
          Lr_MXO.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXO.setTrxteamid(trx.getTrxteamid());
          dumpLog(" Insert XO");
          // An inserted mxo row gets no follow-up detail work, unlike the xe, xr, xs and xz
          // posters.
          Lr_MXO.insert(conn);
        }
        rs_mxo.close();
      }
    }
    // Restores the caller's flag and account before returning.
    rs_txo.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 履約配股明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xr(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the stock allotment table mxr and its mxrd details. It differs from
    // the others: the son-account test applies to every account, cash types included, the son
    // purpose is used as returned without the '0' reduction, and an incoming "00" or "99" purpose
    // overrides it. mxrd handling depends on the resolved purpose.
    ResultSet rs_mxr = null;
    ResultSet rs_txr = null;
    ResultSet rs_txrd = null;
    String _tpurpose = null;
    MXRContent Lr_MXR = new MXRContent();
    Lr_MXR.init(getGlobal());
    TXRContent Lr_TXR = new TXRContent();
    Lr_TXR.init(getGlobal());
    TXRDContent Lr_TXRD = new TXRDContent();
    Lr_TXRD.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // Only the first txr row for the share and date is used; it is also passed to create_mxrd00XT
    // later.
    rs_txr = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txr");
    if (rs_txr != null && rs_txr.next()) {
      Lr_TXR.fetchResult(rs_txr);
      // The gate uses the master's xronxr value with the record's own purpose.
      if (xlib.is_Okpurpose(conn, "XR", Sub_JSH.getPurpose(), Lr_TXR.getXronxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txr.close();
          return Sub_JSH;
        } // if

        _tcusttype = Sub_JSH.getCusttype();
        // 找出預設的還券庫存歸屬科目
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XR", PS.KNDATE);
        // There is no cash-account guard here, so any account type can be redirected.
        if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
          // _tpurpose is simply the incoming purpose, so both the "00" and the "99" pass post
          // under their own purpose after mapping.
          _tpurpose = _purpose;
          TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
          Sub_JSH.setCustacct(txx.getSoncustacct());
          _purpose = txx.getSonpurpose();
          VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
          Sub_JSH.setAccount(vtacc.getAccount());
          // Example: incoming purpose "99" with son purpose "41" posts under "99"; incoming "19"
          // posts under "41".
          if (butil.isInset(_tpurpose, "00,99"))
            _purpose = _tpurpose;
        } // if

        // Same name lookup and close-flag mapping as the other posters.
        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
/* BEGIN 處理履約配股明細檔 DXR --- */
        rs_mxr = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxr");
        // An existing mxr row is adjusted; otherwise a new one is inserted, and both paths then
        // build mxrd rows.
        if (rs_mxr != null && rs_mxr.next()) {
          Lr_MXR.fetchResult(rs_mxr);
          // Balances use the allotment opening columns; the split rules match the other posters.
          cust_unit = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep()).subtract(Lr_MXR.getCustunitwd());
          comp_unit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep()).subtract(Lr_MXR.getCompunitwd());
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXR.setCustunitdep(Lr_MXR.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXR.setCompunitdep(Lr_MXR.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else { // 進 or 還
            // Example with flag "1", customer 50, company 50, withdrawal 70: customer wd +50,
            // company wd +20.
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXR.setCustunitwd(Lr_MXR.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXR.setCustunitwd(Lr_MXR.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXR.setCompunitwd(Lr_MXR.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXR.setCompunitwd(Lr_MXR.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXR.setCustunitwd(Lr_MXR.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXR.setCompunitwd(Lr_MXR.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXR.setCompunitwd(Lr_MXR.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXR.setCustunitwd(Lr_MXR.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXR.setCustunitwd(Lr_MXR.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXR.setCompunitwd(Lr_MXR.getCompunitwd().add(temp_unit));
                }
              }
            }
          }
          // The update stamps this unit's user and PS.KNDATE.
          Lr_MXR.setUserid(getUserid());
          Lr_MXR.setEditdate(PS.KNDATE);
          Lr_MXR.update(conn);
          /* BEGIN 處理履約配股明細檔 mxrd --- */
          rs_txrd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txrd");
          // Every txrd row for the share and date is examined, but only some produce detail rows.
          while (rs_txrd.next()) {
            Lr_TXRD.fetchResult(rs_txrd);

            // For purposes other than "00" and "99", a txrd row yields create_mxrd only when its
            // stock type is U or C and the purpose is "49" or "19". For "00" or "99",
            // create_mxrd00XT runs for every row with the master, flag "1" and the mxr account.
            if (!butil.isInset(_purpose, "00,99")) {
              if ( fsutil.eq ( Lr_TXRD.getStocktype(), "U") && butil.isInset(_purpose, "49,19") || 
              		  fsutil.eq ( Lr_TXRD.getStocktype(), "C") && butil.isInset(_purpose, "49,19") ) {
                	sbxp210.create_mxrd(conn, Lr_TXRD, Lr_MXR);
                } // if
            }
            else {
              sbxp210.create_mxrd00XT(conn, Lr_TXR, Lr_TXRD, "1", Lr_MXR.getAccount());
            } // if
          } //end of while
          rs_txrd.close();
        }
        else {
          // A new mxr row mirrors the mxe layout: zero opening units, duties, fees and amounts,
          // getUserid() as editor and a null edit time.
          Lr_MXR.init(getGlobal());
          Lr_MXR.setSharecode(Sub_JSH.getSharecode());
          Lr_MXR.setXdate(_xdate);
          Lr_MXR.setClosedate(_closedate);
          Lr_MXR.setCusttype(_tcusttype);
          Lr_MXR.setCustacct(Sub_JSH.getCustacct());
          Lr_MXR.setCustcode(Sub_JSH.getCustcode());
          Lr_MXR.setAccount(Sub_JSH.getAccount());
          Lr_MXR.setSharecode(Sub_JSH.getSharecode());
          
          Lr_MXR.setPurpose(_purpose);
          Lr_MXR.setCustunitbfxr(G_zero);
          Lr_MXR.setCustduty(G_zero);
          Lr_MXR.setCustfee(G_zero);
          Lr_MXR.setCustamt(G_zero);
          Lr_MXR.setCompunitbfxr(G_zero);
          Lr_MXR.setCompduty(G_zero);
          Lr_MXR.setCompfee(G_zero);
          Lr_MXR.setCompamtconfirm(G_zero);
          Lr_MXR.setCompamtnew(G_zero);
          Lr_MXR.setUserid(getUserid());
          Lr_MXR.setUserbranch("00");
          Lr_MXR.setEditdate(PS.KNDATE);
          Lr_MXR.setEdittime(null);
          // The whole movement goes into one unit field picked by close flag and inflag.
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXR.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXR.setCustunitwd(G_zero);
              Lr_MXR.setCompunitdep(G_zero);
              Lr_MXR.setCompunitwd(G_zero);
            }
            else {
              Lr_MXR.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXR.setCustunitdep(G_zero);
              Lr_MXR.setCompunitdep(G_zero);
              Lr_MXR.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXR.setCustunitdep(G_zero);
              Lr_MXR.setCustunitwd(G_zero);
              Lr_MXR.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXR.setCompunitwd(G_zero);
            }
            else {
              Lr_MXR.setCustunitwd(G_zero);
              Lr_MXR.setCustunitdep(G_zero);
              Lr_MXR.setCompunitdep(G_zero);
              Lr_MXR.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXR.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXR.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXR.setTrxbranch(trx.getTrxbranch());
          Lr_MXR.setTrxmktid(trx.getTrxmktid());
          Lr_MXR.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXR.setTrxteamid(trx.getTrxteamid());
          // The mxrd loop runs after the insert so it works from the row just written.
          Lr_MXR.insert(conn);
          /* BEGIN 處理履約配股明細檔 mxrd --- */
          rs_txrd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txrd");
          // Same mxrd rules as the update path, now against the inserted row.
          while (rs_txrd.next()) {
            Lr_TXRD.fetchResult(rs_txrd);
            if (!butil.isInset(_purpose, "00,99")) {
              if ( fsutil.eq ( Lr_TXRD.getStocktype(), "U") && butil.isInset(_purpose, "49,19") || 
              		  fsutil.eq ( Lr_TXRD.getStocktype(), "C") && butil.isInset(_purpose, "49,19") ) {
                	sbxp210.create_mxrd(conn, Lr_TXRD, Lr_MXR);
                } // if
            }
            else {
              sbxp210.create_mxrd00XT(conn, Lr_TXR, Lr_TXRD, "1", Lr_MXR.getAccount());
            }
          } //end of while
          rs_txrd.close();
        } //end of if else (mxr)
        // Closed only here, since rs_mxr is opened inside the purpose-check block.
        rs_mxr.close();
      } // end of if(is okpurpose)
    } // end of if (txr)
    // Restores the caller's flag and account; both passes from post_StockX depend on this.
    rs_txr.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 減資明細檔異動
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xs(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the capital reduction table mxs. It is gated by the txs master's
    // xsonxr value, reduces the son purpose with the "00,99" override as in post_xe, and after
    // update or insert turns each txsd row into an mxsd row through sbxp510.
    ResultSet rs_mxs = null;
    ResultSet rs_txs = null;
    ResultSet rs_txsd = null;
    String _tpurpose = null;
    MXSContent Lr_MXS = new MXSContent();
    Lr_MXS.init(getGlobal());
    TXSContent Lr_TXS = new TXSContent();
    Lr_TXS.init(getGlobal());
    TXSDContent Lr_TXSD = new TXSDContent();
    Lr_TXSD.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // Only the first txs row for the share and date is used.
    rs_txs = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txs");
    if (rs_txs != null && rs_txs.next()) {
      Lr_TXS.fetchResult(rs_txs);
      if (xlib.is_Okpurpose(conn, "XS", Sub_JSH.getPurpose(), Lr_TXS.getXsonxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txs.close();
          return Sub_JSH;
        } // if

        _tcusttype = Sub_JSH.getCusttype();
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XS", PS.KNDATE);
        // The cash-account guard applies here, as in the dividend poster.
        if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
          if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
            if (fsutil.eq(_purpose, "00")) {
              _tpurpose = "00";
            }
            else {
              _tpurpose = _purpose;
            }
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
            Sub_JSH.setCustacct(txx.getSoncustacct());
            _purpose = txx.getSonpurpose();
            VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
            Sub_JSH.setAccount(vtacc.getAccount());
            _purpose = "0" + _purpose.substring(1, 2);
            // Keeps "00" or "99" when that was the incoming purpose, as post_xe does.
            if (butil.isInset(_tpurpose, "00,99"))
              _purpose = _tpurpose;
          } // if

        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
        // The mxs row is keyed on pre-mapping customer type, possibly redirected account and
        // resolved purpose.
        rs_mxs = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxs");
        if (rs_mxs != null && rs_mxs.next()) {
          Lr_MXS.fetchResult(rs_mxs);
          // Balances use the reduction opening columns; the split rules are shared with the other
          // posters.
          cust_unit = Lr_MXS.getCustunitbfxs().add(Lr_MXS.getCustunitdep()).subtract(Lr_MXS.getCustunitwd());
          comp_unit = Lr_MXS.getCompunitbfxs().add(Lr_MXS.getCompunitdep()).subtract(Lr_MXS.getCompunitwd());
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXS.setCustunitdep(Lr_MXS.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXS.setCompunitdep(Lr_MXS.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else { // 進 or 還
            // Edge case with flag "1" and both balances at zero, withdrawal 10: customer wd +0,
            // company wd +0, then all 10 go back on customer wd, leaving customer at -10.
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXS.setCustunitwd(Lr_MXS.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXS.setCustunitwd(Lr_MXS.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXS.setCompunitwd(Lr_MXS.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXS.setCompunitwd(Lr_MXS.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXS.setCustunitwd(Lr_MXS.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXS.setCompunitwd(Lr_MXS.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXS.setCompunitwd(Lr_MXS.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXS.setCustunitwd(Lr_MXS.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXS.setCustunitwd(Lr_MXS.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXS.setCompunitwd(Lr_MXS.getCompunitwd().add(temp_unit));
                }
              }
            }
          }
          // The update stamps PS.KNDATE and this unit's user id.
          Lr_MXS.setEditdate(PS.KNDATE);
          Lr_MXS.setUserid(getUserid());
          Lr_MXS.update(conn);

          /* BEGIN 處理減資明細檔 mxsd --- */
          rs_txsd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txsd");
          // Each txsd row for the share and date is passed with the updated mxs row to
          // create_mxsd.
          while (rs_txsd.next()) {
            Lr_TXSD.fetchResult(rs_txsd);
            sbxp510.create_mxsd(conn, Lr_TXSD, Lr_MXS);
          } //end of while
          rs_txsd.close();
        }
        else {
          // A new mxs row starts with zero opening units, duties, fees and amounts, getUserid() as
          // editor and a null edit time.
          Lr_MXS.init(getGlobal());
          Lr_MXS.setSharecode(Sub_JSH.getSharecode());
          Lr_MXS.setXdate(_xdate);
          Lr_MXS.setClosedate(_closedate);
          Lr_MXS.setCusttype(_tcusttype);
          Lr_MXS.setCustacct(Sub_JSH.getCustacct());
          Lr_MXS.setCustcode(Sub_JSH.getCustcode());
          Lr_MXS.setAccount(Sub_JSH.getAccount());
          Lr_MXS.setSharecode(Sub_JSH.getSharecode());
          Lr_MXS.setPurpose(_purpose);
          Lr_MXS.setCustunitbfxs(G_zero);
          Lr_MXS.setCustduty(G_zero);
          Lr_MXS.setCustfee(G_zero);
          Lr_MXS.setCustamt(G_zero);
          Lr_MXS.setCompunitbfxs(G_zero);
          Lr_MXS.setCompduty(G_zero);
          Lr_MXS.setCompfee(G_zero);
          Lr_MXS.setCompamtconfirm(G_zero);
          Lr_MXS.setCompamtnew(G_zero);
          Lr_MXS.setUserid(getUserid());
          Lr_MXS.setUserbranch("00");
          Lr_MXS.setEditdate(PS.KNDATE);
          Lr_MXS.setEdittime(null);
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXS.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXS.setCustunitwd(G_zero);
              Lr_MXS.setCompunitdep(G_zero);
              Lr_MXS.setCompunitwd(G_zero);
            }
            else {
              Lr_MXS.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXS.setCustunitdep(G_zero);
              Lr_MXS.setCompunitdep(G_zero);
              Lr_MXS.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXS.setCustunitdep(G_zero);
              Lr_MXS.setCustunitwd(G_zero);
              Lr_MXS.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXS.setCompunitwd(G_zero);
            }
            else {
              Lr_MXS.setCustunitwd(G_zero);
              Lr_MXS.setCustunitdep(G_zero);
              Lr_MXS.setCompunitdep(G_zero);
              Lr_MXS.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXS.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXS.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXS.setTrxbranch(trx.getTrxbranch());
          Lr_MXS.setTrxmktid(trx.getTrxmktid());
          Lr_MXS.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXS.setTrxteamid(trx.getTrxteamid());
          // The insert comes first so the mxsd loop below works from the written row.
          Lr_MXS.insert(conn);
          // The insert path repeats the mxsd loop against the new row.
          rs_txsd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txsd");
          while (rs_txsd.next()) {
            Lr_TXSD.fetchResult(rs_txsd);
            sbxp510.create_mxsd(conn, Lr_TXSD, Lr_MXS);
          } //end of while
          rs_txsd.close();
        }
        rs_mxs.close();
      }
    }
    // Restores the caller's close flag and account.
    rs_txs.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * 現金減資發放
   * 
   * @return Sub_JSH
   * @throws Exception
   */
  private SubJSHContent sbsp020_7_post_xz(Connection conn, Connection refconn, SubJSHContent Sub_JSH, Date _xdate, Date _closedate, String _purpose) throws Exception {
    // Posts one movement into the cash capital reduction payout table mxz, following the capital
    // reduction poster. mxzd rows come from each txzd row through sbxp610, and only after an
    // insert does sbxp610.main_post_calmxzd run for PS.KNDATE.
    ResultSet rs_mxz = null;
    ResultSet rs_txz = null;
    ResultSet rs_txzd = null;
    String _tpurpose = null;
    MXZContent Lr_MXZ = new MXZContent();
    Lr_MXZ.init(getGlobal());
    TXZContent Lr_TXZ = new TXZContent();
    Lr_TXZ.init(getGlobal());
    TXZDContent Lr_TXZD = new TXZDContent();
    Lr_TXZD.init(getGlobal());
    BigDecimal cust_unit = G_zero;
    BigDecimal comp_unit = G_zero;
    BigDecimal temp_unit = G_zero;
    String _txcloseflag = Sub_JSH.getXcloseflag();
    String _tcustacct = Sub_JSH.getCustacct();
    share = slib.getSharecodeInfo(conn, Sub_JSH.getSharecode());
    BigDecimal _par = new BigDecimal(share.getPar());
    if (_par == null || fsutil.eq(_par, G_zero))
      _par = BigDecimal.TEN;
    String _xchgmkt = share.getXchgmkt();
    String _board = share.getBoard();

    String _xname = null;
    String _tcusttype = null;
    // Only the first txz row for the share and date is used.
    rs_txz = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txz");
    if (rs_txz != null && rs_txz.next()) {
      Lr_TXZ.fetchResult(rs_txz);
      // The gate reads the master's xzonxr value with the record's own purpose.
      if (xlib.is_Okpurpose(conn, "XZ", Sub_JSH.getPurpose(), Lr_TXZ.getXzonxr())) {
        // isCustodian
        if (sbsp020_7_isCustodian(conn, Sub_JSH.getCustcode())) {
          rs_txz.close();
          return Sub_JSH;
        } // if

        _tcusttype = Sub_JSH.getCusttype();
        G_XType = xlib.findX_defaultxtype(conn, Sub_JSH.getSharecode(), _xdate, "XZ", PS.KNDATE);
        if (!butil.isInset(Sub_JSH.getCustacct(), PS.CASH_ACCTYPE))
          if (xlib.is_chgXacct(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose())) {
            if (fsutil.eq(_purpose, "00")) {
              _tpurpose = "00";
            }
            else {
              _tpurpose = _purpose;
            }
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_XType, Sub_JSH.getCustacct(), Sub_JSH.getSharecode(), Sub_JSH.getPurpose());
            Sub_JSH.setCustacct(txx.getSoncustacct());
            _purpose = txx.getSonpurpose();
            VTACCContent vtacc = alib.getVTAccountInfo(conn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode());
            Sub_JSH.setAccount(vtacc.getAccount());
            // Reduction and "00,99" override as in post_xs.
            _purpose = "0" + _purpose.substring(1, 2);
            if (butil.isInset(_tpurpose, "00,99"))
              _purpose = _tpurpose;
          } // if

        _xname = xlib.find_Xname(conn, refconn, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), _xchgmkt, _board, G_XType, Sub_JSH.getPurpose(), PS.KNDATE);
        if (fsutil.eq(_xname, "0"))
          Sub_JSH.setXcloseflag("2");
        if (fsutil.eq(_xname, "1"))
          Sub_JSH.setXcloseflag("1");
        rs_mxz = C_SelMX(conn, _tcusttype, Sub_JSH.getCustacct(), Sub_JSH.getCustcode(), Sub_JSH.getSharecode(), _purpose, _xdate, "mxz");
        if (rs_mxz != null && rs_mxz.next()) {
          Lr_MXZ.fetchResult(rs_mxz);
          // Balances use the payout opening columns; the split rules are shared with the other
          // posters.
          cust_unit = Lr_MXZ.getCustunitbfxz().add(Lr_MXZ.getCustunitdep()).subtract(Lr_MXZ.getCustunitwd());
          comp_unit = Lr_MXZ.getCompunitbfxz().add(Lr_MXZ.getCompunitdep()).subtract(Lr_MXZ.getCompunitwd());
          if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              Lr_MXZ.setCustunitdep(Lr_MXZ.getCustunitdep().add(Sub_JSH.getUnit()));
            }
            else { // 對帳
              Lr_MXZ.setCompunitdep(Lr_MXZ.getCompunitdep().add(Sub_JSH.getUnit()));
            }
          }
          else { // 進 or 還
            if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) { // 不對帳
              if (fsutil.ge(cust_unit, Sub_JSH.getUnit())) {
                Lr_MXZ.setCustunitwd(Lr_MXZ.getCustunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXZ.setCustunitwd(Lr_MXZ.getCustunitwd().add(cust_unit));
                temp_unit = Sub_JSH.getUnit().subtract(cust_unit);
                if (fsutil.ge(comp_unit, temp_unit)) {
                  Lr_MXZ.setCompunitwd(Lr_MXZ.getCompunitwd().add(temp_unit));
                }
                else {
                  Lr_MXZ.setCompunitwd(Lr_MXZ.getCompunitwd().add(comp_unit));
                  temp_unit = temp_unit.subtract(comp_unit);
                  Lr_MXZ.setCustunitwd(Lr_MXZ.getCustunitwd().add(temp_unit));
                }
              }
            }
            else { // 對帳
              // Example with a flag other than "1", company 70, withdrawal 50: company wd +50,
              // customer side untouched.
              if (fsutil.ge(comp_unit, Sub_JSH.getUnit())) {
                Lr_MXZ.setCompunitwd(Lr_MXZ.getCompunitwd().add(Sub_JSH.getUnit()));
              }
              else {
                Lr_MXZ.setCompunitwd(Lr_MXZ.getCompunitwd().add(comp_unit));
                temp_unit = Sub_JSH.getUnit().subtract(comp_unit);
                if (fsutil.ge(cust_unit, temp_unit)) {
                  Lr_MXZ.setCustunitwd(Lr_MXZ.getCustunitwd().add(temp_unit));
                }
                else {
                  Lr_MXZ.setCustunitwd(Lr_MXZ.getCustunitwd().add(cust_unit));
                  temp_unit = temp_unit.subtract(cust_unit);
                  Lr_MXZ.setCompunitwd(Lr_MXZ.getCompunitwd().add(temp_unit));
                }
              }
            }
          }
          // The update stamps PS.KNDATE and this unit's user id.
          Lr_MXZ.setEditdate(PS.KNDATE);
          Lr_MXZ.setUserid(getUserid());
          Lr_MXZ.update(conn);

          /* BEGIN 處理現金減資發放檔 mxzd --- */
          rs_txzd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txzd");
          // Each txzd row is passed with the updated mxz row to create_mxzd.
          while (rs_txzd.next()) {
            Lr_TXZD.fetchResult(rs_txzd);
            sbxp610.create_mxzd(conn, Lr_TXZD, Lr_MXZ);
          } //end of while
          rs_txzd.close();
        }
        else {
          // A new mxz row uses the same zeroed layout as mxs, with getUserid() and a null edit
          // time.
          Lr_MXZ.init(getGlobal());
          Lr_MXZ.setSharecode(Sub_JSH.getSharecode());
          Lr_MXZ.setXdate(_xdate);
          Lr_MXZ.setClosedate(_closedate);
          Lr_MXZ.setCusttype(_tcusttype);
          Lr_MXZ.setCustacct(Sub_JSH.getCustacct());
          Lr_MXZ.setCustcode(Sub_JSH.getCustcode());
          Lr_MXZ.setAccount(Sub_JSH.getAccount());
          Lr_MXZ.setSharecode(Sub_JSH.getSharecode());
          Lr_MXZ.setPurpose(_purpose);
          Lr_MXZ.setCustunitbfxz(G_zero);
          Lr_MXZ.setCustduty(G_zero);
          Lr_MXZ.setCustfee(G_zero);
          Lr_MXZ.setCustamt(G_zero);
          Lr_MXZ.setCompunitbfxz(G_zero);
          Lr_MXZ.setCompduty(G_zero);
          Lr_MXZ.setCompfee(G_zero);
          Lr_MXZ.setCompamtconfirm(G_zero);
          Lr_MXZ.setCompamtnew(G_zero);
          Lr_MXZ.setUserid(getUserid());
          Lr_MXZ.setUserbranch("00");
          Lr_MXZ.setEditdate(PS.KNDATE);
          Lr_MXZ.setEdittime(null);
          if (fsutil.eq(Sub_JSH.getXcloseflag(), "1")) {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXZ.setCustunitdep(Sub_JSH.getUnit());
              Lr_MXZ.setCustunitwd(G_zero);
              Lr_MXZ.setCompunitdep(G_zero);
              Lr_MXZ.setCompunitwd(G_zero);
            }
            else {
              Lr_MXZ.setCustunitwd(Sub_JSH.getUnit());
              Lr_MXZ.setCustunitdep(G_zero);
              Lr_MXZ.setCompunitdep(G_zero);
              Lr_MXZ.setCompunitwd(G_zero);
            }
          }
          else {
            if (fsutil.eq(Sub_JSH.getInflag(), "1")) {
              Lr_MXZ.setCustunitdep(G_zero);
              Lr_MXZ.setCustunitwd(G_zero);
              Lr_MXZ.setCompunitdep(Sub_JSH.getUnit());
              Lr_MXZ.setCompunitwd(G_zero);
            }
            else {
              Lr_MXZ.setCustunitwd(G_zero);
              Lr_MXZ.setCustunitdep(G_zero);
              Lr_MXZ.setCompunitdep(G_zero);
              Lr_MXZ.setCompunitwd(Sub_JSH.getUnit());
            }
          }

          if (_xchgmkt == null) {
            share = slib.getSharecodeInfo(conn, Lr_MXZ.getSharecode());
            _xchgmkt = share.getXchgmkt();
          }
          TRXContent trx = alib.getTrxInfo(conn, Lr_MXZ.getAccount(), _xchgmkt, PS.KNDATE);
          Lr_MXZ.setTrxbranch(trx.getTrxbranch());
          Lr_MXZ.setTrxmktid(trx.getTrxmktid());
          Lr_MXZ.setTrxsettleid(trx.getTrxsettleid());
          Lr_MXZ.setTrxteamid(trx.getTrxteamid());
          // The mxz row is written before the mxzd loop and the recalculation that follow.
          Lr_MXZ.insert(conn);
          // Same mxzd loop as the update path, against the inserted row.
          rs_txzd = C_SelTX(conn, Sub_JSH.getSharecode(), _xdate, "txzd");
          while (rs_txzd.next()) {
            Lr_TXZD.fetchResult(rs_txzd);
            sbxp610.create_mxzd(conn, Lr_TXZD, Lr_MXZ);
          } //end of while
          rs_txzd.close();
          // Only a newly inserted mxz row triggers main_post_calmxzd; the update path builds mxzd
          // rows without it.
          sbxp610.main_post_calmxzd(conn, refconn, PS.KNDATE);
        }
        rs_mxz.close();
      }
    }
    // Restores the caller's flag and account on every path except the custodian return.
    rs_txz.close();
    Sub_JSH.setXcloseflag(_txcloseflag);
    Sub_JSH.setCustacct(_tcustacct);
    return Sub_JSH;
  }

  /**
   * Appends this class name and its revision marker to the parent's version text as one line.
   */
  @Override
  public String fetchVersion() {
    return new StringBuilder(super.fetchVersion()).append(SBSP020S7.class).append("=$Revision: FS-20131218-103040 $\n").toString();

  }

  /**
   * Has to run before post_StockX. It stores _ps in PS, whose KNDATE and CASH_ACCTYPE the posters
   * read, and rebuilds the libraries on the current global bean. Each helper unit is prepared the
   * same way, with obtain(this) plus this unit's program name, user id and user branch. It ends by
   * building the custodian table.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    slib = new StockLibrary(getGlobal());
    alib = new AccountLibrary(getGlobal());
    xlib = new XLibrary(getGlobal());
    sbxp110 = new SBXP110S1(getGlobal());
    sbxp110.obtain(this);
    sbxp110.setProgname(getProgname());
    sbxp110.setUserid(getUserid());
    sbxp110.setUserbranch(getUserbranch());
    sbxp210 = new SBXP210S1(getGlobal());
    sbxp210.obtain(this);
    sbxp210.setProgname(getProgname());
    sbxp210.setUserid(getUserid());
    sbxp210.setUserbranch(getUserbranch());
    sbxp410 = new SBXP410S1(getGlobal());
    sbxp410.obtain(this);
    sbxp410.setProgname(getProgname());
    sbxp410.setUserid(getUserid());
    sbxp410.setUserbranch(getUserbranch());
    sbxp510 = new SBXP510S1(getGlobal());
    sbxp510.obtain(this);
    sbxp510.setProgname(getProgname());
    sbxp510.setUserid(getUserid());
    sbxp510.setUserbranch(getUserbranch());
    sbxp610 = new SBXP610S1(getGlobal());
    sbxp610.obtain(this);
    sbxp610.setProgname(getProgname());
    sbxp610.setUserid(getUserid());
    sbxp610.setUserbranch(getUserbranch());
    // The custodian table is created last, after every helper is ready; any failure here
    // propagates out of initial.
    prepareTCC2(conn);
  }

  /**
   * Posts one movement record to every event kind open on its reference date. Kinds are checked in
   * the order xd, xr, xe, xs, xz, xm, xo, and each open kind uses the event and close dates of its
   * first matching master row. Every poster restores the record's close flag and account, so later
   * kinds see the original values.
   */
  public void post_StockX(Connection conn, Connection refconn, SubJSHContent Sub_JSH) throws Exception {
    Date _xdate = null;
    Date _closedate = null;
    ResultSet rs_x = null;
    // Records whose close flag is null or "0" are not posted at all.
    if (Sub_JSH.getXcloseflag() != null && !fsutil.eq(Sub_JSH.getXcloseflag(), "0")) {
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xd");
      if (rs_x != null && rs_x.next()) {
        // The event and close dates of the first matching master row are passed to the poster; a
        // null event date skips the kind.
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          sbsp020_7_post_stock_xd(conn, refconn, Sub_JSH, _xdate, _closedate);
        }
      }
      // Each result set is closed before the next kind's query reuses rs_x.
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xr");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          sbsp020_7_post_xr(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
          // XR's second pass uses "99" when the record's purpose is in the set "49, 19" and "00"
          // otherwise; every other kind uses "00" for its second pass.
          if (butil.isInset(Sub_JSH.getPurpose(), "49, 19"))
            sbsp020_7_post_xr(conn, refconn, Sub_JSH, _xdate, _closedate, "99");
          else
            sbsp020_7_post_xr(conn, refconn, Sub_JSH, _xdate, _closedate, "00");
        }
      }
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xe");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          // The capital increase, reduction and payout posters are called twice directly here,
          // while dividends, buy-backs and settlements go through their two-pass wrappers.
          sbsp020_7_post_xe(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
          sbsp020_7_post_xe(conn, refconn, Sub_JSH, _xdate, _closedate, "00");
        }
      }
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xs");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          sbsp020_7_post_xs(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
          sbsp020_7_post_xs(conn, refconn, Sub_JSH, _xdate, _closedate, "00");
        }
      }
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xz");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          sbsp020_7_post_xz(conn, refconn, Sub_JSH, _xdate, _closedate, Sub_JSH.getPurpose());
          sbsp020_7_post_xz(conn, refconn, Sub_JSH, _xdate, _closedate, "00");
        }
      }
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xm");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          dumpLog("Found in JXM");
          sbsp020_7_post_stock_xm(conn, refconn, Sub_JSH, _xdate, _closedate);
        }
      }
      rs_x.close();
      rs_x = sbsp020_7_check_right_X(conn, Sub_JSH, "xo");
      if (rs_x != null && rs_x.next()) {
        _xdate = rs_x.getDate("s_xdate");
        _closedate = rs_x.getDate("s_closedate");
        if (_xdate != null) {
          dumpLog("Found in JXO");
          sbsp020_7_post_stock_xo(conn, refconn, Sub_JSH, _xdate, _closedate);
        }
      }
      rs_x.close();
    }
  }
}
