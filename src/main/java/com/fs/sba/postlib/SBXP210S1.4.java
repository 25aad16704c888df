package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP210S1 extends SBAPostUnit {

  /**
   * Shared zero used in every sign and equality test on unit amounts.
   */
  private BigDecimal G_zero = new BigDecimal(0);

  private String G_msg = "";

  private String G_CBCompNameGen09 = "0";
  private String G_CBCustNameGen09 = "0";
  private String G_XRPortTaxExempt = "0";
  private String G_XRROUNDTAX = "2";

  /**
   * Writes the unit and odd-amount results back to a single mxrd row, found by share code, xdate,
   * account, purpose and sequence number.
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
   * Setting the company confirmed units also always marks the row's customer confirm flag as '1'.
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
   * Stores the rx reference on one mxrd row, matched by the same five-column key.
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
   * Stores the odd reference, tax reference, original account and odd post date taken from
   * Lr_MXRD.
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
    knsql.setParameter("s_oddpostdate", Lr_MXRD.getOddpostdate());
    knsql.setParameter("s_sharecode", Lr_MXRD.getSharecode());
    knsql.setParameter("s_xdate", Lr_MXRD.getXdate());
    knsql.setParameter("s_account", Lr_MXRD.getAccount());
    knsql.setParameter("s_purpose", Lr_MXRD.getPurpose());
    knsql.setParameter("s_seqno", Lr_MXRD.getSeqno());
    knsql.executeUpdate(conn);
  }
  /**
   * Matches on share code and xdate only, so every txr row for that share and date gets the same
   * xt reference.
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
   * Sets the reference on the txrd row for this share, xdate and sequence number.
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
   * Sets the odd reference on the txrd row found by Lr_TXRD's share code, xdate and sequence
   * number.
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
  private String G_XI_SHARETYPE = null;
  /**
   * This fallback is repeated in prepareTCC2; if one changes, the other must change with it.
   */
  private String G_ConfirmXR_Seq = "0242474945460421";
  private String G_GenPP1X = "1";
  private String G_XRPP2IFIS;
  private String GenStock = "1";
  private String GenCN = "1";
  /**
   * Loads posting settings for the post date, replaces blank values with the same defaults the
   * fields start with, then creates the work tables that depend on those settings.
   */
  private void prepareTCC2(Connection conn, Connection refconn) throws Exception {
    G_XI_SHARETYPE = dblib.getTCC2String(conn, "SHARETYPEBOND", "REFERENCE", getPostdate());

    G_GenPP1X = dblib.getTCC2String(conn, "GENPP1X", "XSYSTEM", getPostdate());
    // A null or all-blank setting counts as unset and falls back to the default.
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
    G_msg = "PortTaxexempt = " + G_XRPortTaxExempt;
    dumpLog(G_msg);

    G_XRROUNDTAX = dblib.getTCC2String(conn, "XRROUNDTAX", "XSYSTEM", getPostdate());
     if (G_XRROUNDTAX == null || G_XRROUNDTAX.trim().equals(""))
      G_XRROUNDTAX = "2";
    
    // A null flag means "1", which also turns on the sequence table below.
    GenStock = getBfxdateflag();
    if (GenStock == null) GenStock = "1";
    GenCN = getCalxrflag();
    if (GenCN == null) GenCN = "1";
    if (fsutil.eq(GenCN, "1")) {
      createTableSeqno(conn);
    }
    createCustodianTab2(conn);
    createtChg_XR(conn);
    // The data-upload table and the XRPP2IFIS setting are prepared only for post flag "5";
    // otherwise G_XRPP2IFIS keeps whatever value it already had.
    if (fsutil.eq(this.getPostflag(), "5")) {
      createTable_dataUP(conn);
      G_XRPP2IFIS = dblib.getTCC2String(conn, "XRPP2IFIS", "XSYSTEM", getPostdate());
      // A blank setting is stored as null rather than as an empty string.
      if (G_XRPP2IFIS == null || G_XRPP2IFIS.trim().equals(""))
        G_XRPP2IFIS = null;
    }
  }
  /**
   * Spreads the four per-account unit differences over this account's mxrd rows in result-set
   * order, writing each visited row back. Each position of the four-character flag marks a
   * difference still to apply: customer, company, odd customer, odd company. The flag must be
   * exactly four characters, or the substring calls throw. The difference arguments are local
   * copies, so any amount still unapplied after the last row is dropped, not returned.
   */
  private void sbxp210_adjust_detailpp(Connection conn, TXRContent Lr_TXR, TXRDContent Lr_TXRD, String _account, String _diffflag_acc, BigDecimal _diffcust_acc, BigDecimal _diffcomp_acc, BigDecimal _diffoddcust_acc, BigDecimal _diffoddcomp_acc) throws Exception {
    MXRDContent Lr_MXRD1 = new MXRDContent();
    Lr_MXRD1.init(getGlobal());
    ResultSet rs_mxrd = C_SelMXRD_A(conn, Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), _account, Lr_TXRD.getSeqno());
    while (rs_mxrd.next()) {
      Lr_MXRD1.fetchResult(rs_mxrd);
      // "0000" means every difference has been absorbed, so later rows are left untouched.
      if (fsutil.eq(_diffflag_acc, "0000"))
        break;
      G_msg = "     Unit Diff account " + Lr_MXRD1.getAccount() + " PP " + Lr_MXRD1.getPurpose() + " FLAG " + _diffflag_acc;
      dumpLog(G_msg);
      G_msg = "         custunit|compunit       = " + _diffcust_acc + "|" + _diffcomp_acc;
      dumpLog(G_msg);
      G_msg = "         oddcustunit|oddcompunit = " + _diffoddcust_acc + "|" + _diffoddcomp_acc;
      dumpLog(G_msg);
      if (!fsutil.eq(_diffflag_acc, G_zero)) {
        // The difference is added to the row's new units. If the result stays at zero or above,
        // the difference is used up and its flag position is cleared. Otherwise the row is set to
        // zero and the shortfall moves on to the next row. For example, new units of 30 with a
        // difference of -50 give -20, so the row becomes 0 and -20 carries forward; a next row of
        // 100 then becomes 80.
        Lr_MXRD1.setCustunitnew(Lr_MXRD1.getCustunitnew().add(_diffcust_acc));
        if (fsutil.ge(Lr_MXRD1.getCustunitnew(), G_zero)) {
          _diffcust_acc = G_zero;
          // Clears only the customer position and keeps the other three, so the "0000" check can
          // end the loop once all four are done.
          _diffflag_acc = "0" + _diffflag_acc.substring(1, 4);
        }
        else{
          // The leftover is negative here. It becomes the difference for the next row, so no row
          // is stored below zero.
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
      // Confirmed units are set to the adjusted new units for every visited row, even when that
      // row's units did not change.
      Lr_MXRD1.setCustunitconfirm(Lr_MXRD1.getCustunitnew());
      Lr_MXRD1.setCompunitconfirm(Lr_MXRD1.getCompunitnew());
      Lr_MXRD1.setOddcustunitconfirm(Lr_MXRD1.getOddcustunitnew());
      Lr_MXRD1.setOddcompunitconfirm(Lr_MXRD1.getOddcompunitnew());
      // Odd amounts are zeroed on every row that is written, not only on rows whose odd units
      // changed.
      Lr_MXRD1.setOddcustamt(G_zero);
      Lr_MXRD1.setOddcompamt(G_zero);
      // Lr_MXRD1 is reused for each row, so every field written here must come from the current
      // fetch or from the steps above.
      Ex_UpdMXRD3(conn, Lr_MXRD1);
    }
    rs_mxrd.close();
  }
}
