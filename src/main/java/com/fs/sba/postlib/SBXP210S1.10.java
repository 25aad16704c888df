package com.fs.sba.postlib;

import com.fs.bean.EntityData;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posting unit that moves MCSD in-rows out to an RX reference and builds MXR rows from HTR
 * holdings.
 */
public class SBXP210S1 extends SBAPostUnit {

  private AccountLibrary alib = new AccountLibrary() ;
  private StockLibrary slib = new StockLibrary() ;
  private CustomerLibrary custlib = new CustomerLibrary() ;
  private XLibrary xlib = new XLibrary() ;
  private SharecodeContent share = null ;
  private HTULIB htulib = null ;
  private CustomerNameContent cust = null ;
  private BigDecimal G_zero = BigDecimal.ZERO ;
  /**
   * Log lines are assembled in this shared field before each dumpLog call.
   */
  private String G_msg = "" ;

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
        // A null sum means no matching rows, so unit and amtmake fall back to zero.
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
    // This is the purpose with its first character replaced by "0", so "17" becomes "07". The
    // purpose must be non-empty.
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
      // This copy keeps the fetched row unchanged and serves as the template for the new in-row.
      // Only the first row's copy is used.
      Lr_MCSD_OLD.fetchResult(rs_mcsd) ;
      Lr_MCSD.setOuttype(_rxreftype) ;
      Lr_MCSD.setOutdate(_rxrefdate) ;
      Lr_MCSD.setOutno(_rxrefno) ;
      Lr_MCSD.setOutseqno(i) ;
      Lr_MCSD.setOutpurpose(Lr_MCSD.getInpurpose()) ;
      // PS.RXRealToday "0" stamps the transaction date. Any other value stamps the date from
      // getDimTime with offset -1.
      if (fsutil.eq(PS.RXRealToday,"0"))
        Lr_MCSD.setOutrealdate(_tdate) ;
      else
        Lr_MCSD.setOutrealdate(dblib.getDimTime(refconn,_tdate,-1)) ;
      // Each row's out unit is the total still unmatched before this row, not its own in-unit:
      // in-units 100, 50 and 30 (sum 180) give out units 180, 80 and 30. The same running rule
      // applies to amtmake below.
      Lr_MCSD.setOutunit(_sumunit.subtract(_sumunit2)) ;
      _sumunit2 = _sumunit2.add(Lr_MCSD.getInunit()) ;
      Lr_MCSD.setOutamt(Lr_MCSD.getInamt()) ;
      Lr_MCSD.setOutamtmake(_sumamtmake.subtract(_sumamtmake2)) ;
      _sumamtmake2 = _sumamtmake2.add(Lr_MCSD.getInamtmake()) ;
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
      // Only the first row posts to MCSM and the history, and its out unit and amtmake equal the
      // full sums, so one posting covers every row. The values are negated to take them off the
      // holding.
      if (i == 1) {
        edata = xlib.updateMcsm(conn,Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount()
            ,Lr_MCSD.getSharecode(),Lr_MCSD.getOutpurpose(), Lr_MCSD.getOutunit().multiply(BigDecimal.ONE.negate())
            ,G_zero,Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate()),Lr_MCSD.getOutamtmake().multiply(BigDecimal.ONE.negate())) ;
        // These assignments reach only the local parameters, because Java passes references by
        // value. The caller's values stay unchanged.
        _positiveunit = edata.getBigDecimal("posunit") ;
        _negativeunit = edata.getBigDecimal("negunit") ;
        _mavgamt = edata.getBigDecimal("mavgamt") ;
        _fifoamt = edata.getBigDecimal("fifoamt") ;
        htulib.postscust_ht(conn,refconn,Lr_MCSD.getOuttype(),Lr_MCSD.getOutdate(),Lr_MCSD.getOutno()
            ,Lr_MCSD.getOutpurpose(),Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),Lr_MCSD.getAccount()
            ,Lr_MCSD.getSharecode(),Lr_MCSD.getOutunit(),Lr_MCSD.getOutamtmake(),Lr_MCSD.getOutamtmake().divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
            ,"0",_positiveunit,_negativeunit,_mavgamt,_fifoamt,_tdate) ;
        // The new in-row is added only when no in-unit exists under the "0"-prefixed purpose
        // between xdate and closedate.
        if (fsutil.eq(_summom,G_zero)) {
          G_msg = "Add RX" ;
          this.dumpLog(G_msg);
          Lr_MCSD_OLD.setIntype(_rxreftype) ;
          Lr_MCSD_OLD.setIndate(_rxrefdate) ;
          Lr_MCSD_OLD.setInno(_rxrefno) ;
          Lr_MCSD_OLD.setInseqno(1) ;
          // Purposes 17 and 19 take the trade purpose passed in. Purpose 11 has its first
          // character replaced by "2", and all others by "0".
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
          // The row is updated if one already exists with the same key, else inserted, so a rerun
          // does not insert a duplicate.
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

  int sbxp210_countTX(Connection conn,String _sharecode ,Date _xdate ,String _tabname) throws Exception {
    int result = 0 ;
    KnSQL knsql = new KnSQL(this) ;
    knsql.append("select count(*) s_count ");
    // A table name cannot be bound, so it is spliced into the text. It must name a table with
    // s_sharecode and s_xdate columns.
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
    // The result stays zero when no row comes back.
    rs.close();
    return result ;
  }

  /** Inserts or updates MXR rows from the HTR holdings of one TXR; returns one if any holding was found, else zero. */
  public BigDecimal calmxr_adjPT(Connection conn,Connection refconn,TXRContent Lr_TXR ,Date _pdate) throws Exception {
    MXRContent Lr_MXR = new MXRContent() ;
    Lr_MXR.init(this.getGlobal());
    BigDecimal _tempzero = G_zero ;
    boolean _foundflag = false ;
    // The account's TRX attributes are looked up on the date from getDimTime with offset -1 from
    // xdate.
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
    String _board = share.getSharecode() ;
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
      // A fresh MXR for each holding keeps fields from the previous holding out of the insert.
      Lr_MXR = new MXRContent() ;
      Lr_MXR.init(this.getGlobal());
      // Units on SE references are negated before posting.
      if (fsutil.eq(Lr_HTR_reftype,"SE"))
        Lr_HTR_unit = Lr_HTR_unit.multiply(BigDecimal.ONE.negate()) ;
      // When the account is switched for XR, the holding posts under the son account and son
      // purpose instead.
      if (xlib.is_chgXacct(conn,"XR",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose)){
        txx = xlib.get_Sonpurpose(conn,"XR",Lr_HTR_custacct,Lr_HTR_sharecode,Lr_HTR_purpose) ;
        Lr_HTR_custacct = txx.getSoncustacct() ;
        Lr_HTR_purpose = txx.getSonpurpose() ;
      }
      _xrname = xlib.find_Xname(conn,refconn,Lr_HTR_custacct,Lr_HTR_custcode,_xchgmkt,_board,"XR",Lr_HTR_purpose,_pdate) ;
      cust  = custlib.getCustomerNameInfo(conn,Lr_HTR_custcode) ;
      _custtype = cust.getCusttype() ;
      // When the pay date shifted by the due days falls before PS.KNDATE, the purpose is replaced:
      // "47" for refgrpflag M or P, "02" otherwise.
      if (fsutil.lt(dblib.getDimTime(refconn,_pdate,Lr_HTR_dueday),PS.KNDATE)) {
        if (butil.isInset(Lr_HTR_refgrpflag,"M,P"))
          Lr_HTR_purpose = "47" ;
        else
          Lr_HTR_purpose = "02" ;
      }
      // the second pass posts the same unit under purpose "00"
      for (i = 1;i<=2;i++) {
        _foundflag = C_ReSelMXR1(conn,Lr_HTR_sharecode,Lr_TXR.getXdate(),Lr_HTR_account,Lr_HTR_purpose) ;
        if (_foundflag) { // <= found mxr
          // Xname "1" puts the unit in the customer column, any other value in the company column.
          // The insert branch below follows the same rule.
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
        // The purpose is set to "00" after both passes. Only the second pass reads it.
        Lr_HTR_purpose = "00" ;
      }
      // This is set to one once any holding row has been read, whatever was posted.
      _havecust1 = BigDecimal.ONE ;
    }
    rs_htr.close();
    return _havecust1;
  }
}
