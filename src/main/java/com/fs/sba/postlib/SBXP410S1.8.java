package com.fs.sba.postlib;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXEContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXEContent;
import com.fs.dev.smart.db.TXEDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP410S1 extends SBAPostUnit {
  private AccountLibrary     alib = new AccountLibrary();
  private StockLibrary       slib = new StockLibrary();
  private XLibrary           xlib = new XLibrary();
  private SharecodeContent   share  = null;
  private SBXP110S1          sbxp110 = null;
  private BigDecimal G_zero     = BigDecimal.ZERO;
  private String G_msg    = "";
  private String G_Xtype = "XE";
  /**
   * Slots are indexed from 1. Only slot 1 is written in this class.
   */
  private int Ga_TXED_seqno[] = new int[5];
  
  //////////////////////////////////////////////////////////////////////////////////////
  //////////////       FORM  POST PROCESS   FUNCTION
  //////////////////////////////////////////////////////////////////////////////////////

  /**
   * Calculate Customer MXE Record and Post Process (End)
   */
  public BigDecimal post_custmxe(Connection conn, Connection refconn, 
                                 TXEContent Lr_TXE, Date _pdate, String fn_flag) throws Exception{
    // initial variable and bean
    MCSMContent Lr_MCSM = new MCSMContent(); Lr_MCSM.init(getGlobal());
    MXEContent  Lr_MXE  = new MXEContent(); Lr_MXE.init(getGlobal());
    TXX2Content txx= null;
    ResultSet rs_mcsm, rs_mxe;
    String _ccustacct=null, _temppurpose=null, _xename=null;
    String _xchgmkt=null, _board=null;
    BigDecimal _result = G_zero;
    
    // find default Xtype
    G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate(),"XE",_pdate);
    
    // create temp mcsm table
    xlib.create_TempMCSM(conn, Lr_TXE.getSharecode(), 
                         _pdate, "XE", fn_flag, "0");
    
    String custodiantab4 = getTableName(conn,"custodiantab4");
    String tempmcsm   = getTableName(conn,"tempmcsm");
    
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from "+tempmcsm+" ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    // Only positions with a non-zero net (positive minus negative units) get an MXE row.
    knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
    // Customers listed in custodiantab4 never get an MXE row from this method.
    knsql.append("   and s_custcode not in (select s_custcode from "+custodiantab4+") ");
    knsql.append(" order by s_custacct,s_custcode,s_purpose ");    
    knsql.setParameter("s_sharecode", Lr_TXE.getSharecode());
    rs_mcsm = knsql.executeQuery(conn);
    while(rs_mcsm.next()){
        Lr_MCSM.fetchResult(rs_mcsm);
        // Set to one as soon as any position row is read, so a zero result means the temp MCSM
        // table had no qualifying rows.
        _result = BigDecimal.ONE;
        if (!butil.isInset(Lr_MCSM.getCustacct(), PS.CASH_ACCTYPE) &&
            xlib.is_chgXacct(conn, G_Xtype, Lr_MCSM.getCustacct(), 
                             Lr_MCSM.getSharecode(), Lr_MCSM.getPurpose())) {
          // change transaction xtype data
          txx = xlib.get_Sonpurpose(conn, G_Xtype,Lr_MCSM.getCustacct(),
                                    Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose());
          _ccustacct   = txx.getSoncustacct();
          _temppurpose = txx.getSonpurpose(); 
          // Keeps only the second character of the son purpose behind a leading "0", so "15"
          // becomes "05". The son purpose needs at least two characters.
          _temppurpose = "0"+_temppurpose.substring(1,2);
          rs_mxe = C_SelMXE2(conn, Lr_MCSM.getSharecode(), Lr_TXE.getXdate(), _ccustacct,
                             Lr_MCSM.getCustcode(), _temppurpose);
          if (rs_mxe != null && rs_mxe.next()) {
            Lr_MXE.fetchResult(rs_mxe);   
            share = slib.getSharecodeInfo(conn, Lr_MCSM.getSharecode());
            _xchgmkt = share.getXchgmkt();
            _board   = share.getBoard();
            _xename  = xlib.find_Xname(conn,refconn,_ccustacct,Lr_MCSM.getCustcode(),
                                    _xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);
            // A find_Xname result of "0" adds the net units to the company balance before XE. Any
            // other result adds them to the customer balance. Example: an existing 100 plus
            // positive 30 and negative 10 gives 120.
            if (fsutil.eq(_xename,"0")) {
              Lr_MXE.setCompunitbfxe(Lr_MXE.getCompunitbfxe().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
              Ex_UpdMXE2(conn, Lr_MXE.getCompunitbfxe(), Lr_MXE.getSharecode(), Lr_MXE.getXdate(),
                         Lr_MXE.getAccount(), Lr_MXE.getPurpose()); 
            }
            else {
              Lr_MXE.setCustunitbfxe(Lr_MXE.getCustunitbfxe().add(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit())));
              Ex_UpdMXE1(conn, Lr_MXE.getCustunitbfxe(), Lr_MXE.getSharecode(), Lr_MXE.getXdate(),
                         Lr_MXE.getAccount(), Lr_MXE.getPurpose());
            }
          }
          else {
            Lr_MXE = sbxp410_create_custmxerecord(conn, refconn, Lr_MCSM, Lr_TXE, "0", _temppurpose, _ccustacct, _pdate);
            Lr_MXE.insert(conn);
          }
          rs_mxe.close();
        }
        else {
          Lr_MXE = sbxp410_create_custmxerecord(conn, refconn, Lr_MCSM, Lr_TXE, "0", Lr_MCSM.getPurpose(), Lr_MCSM.getCustacct(), _pdate);
          Lr_MXE.insert(conn);
        }
    }
    rs_mcsm.close();
    // The temp MCSM table built at the start is dropped only after every row has been processed.
    TemporaryTable t = createTemporaryTable("tempmcsm");
    t.drop(conn);    
    return _result;
  }
  
  /**
   * Update Flow Customer XE with Movement Table (Begin)
   */
  public void updatexewith_movment(Connection conn, Connection refconn, 
                                   TXEContent Lr_TXE) throws Exception{
    // initial variable and bean
    MXEContent Lr_MXE = new MXEContent();Lr_MXE.init(getGlobal());
    HTUContent Lr_HTU = new HTUContent();Lr_HTU.init(getGlobal());
    TRXContent trx = null;
    String _xcloseflag = "0";
    BigDecimal _tempunit1 = G_zero, _tempunit2 = G_zero,_tempzero = G_zero;
    ResultSet rs_htu;
    String _temppurpose="00";
    boolean _foundflag = false;
    // Offset -1 from the X date, used only for the transaction-info lookup when a new MXE row is
    // created.
    Date _tempdate = dblib.getDimTime(refconn, Lr_TXE.getXdate(), -1);
    
    share = slib.getSharecodeInfo(conn, Lr_TXE.getSharecode());
    String _board   = share.getBoard();
    String _xchgmkt = share.getXchgmkt();
    rs_htu = C_SelHTU1(conn, Lr_TXE.getSharecode(),
                       Lr_TXE.getXdate(), Lr_TXE.getClosedate());
    while (rs_htu.next()) {
      Lr_HTU.fetchResult(rs_htu);
      _xcloseflag = sbxp110.get_flagfromjsh(conn,refconn,Lr_HTU.getReftype(),
                                            Lr_HTU.getRefdate(),Lr_HTU.getRefno(),
                                            Lr_HTU.getAccount(),_board,_xchgmkt,G_Xtype,Lr_HTU.getPurpose());
      // Movements whose close flag is "0" are skipped. In the update branch "1" moves the customer
      // deposit/withdraw amounts and any other value moves the company amounts.
      if (!fsutil.eq(_xcloseflag,"0")) {
        if (xlib.is_Okpurpose(conn, "XE",Lr_HTU.getPurpose(), "0") &&
            fsutil.eq(Lr_HTU.getPurpose().substring( 0, 1),"0") ) {
          if (!butil.isInset(Lr_HTU.getCustacct(), PS.CASH_ACCTYPE) && 
              xlib.is_chgXacct(conn, G_Xtype,Lr_HTU.getCustacct(),
                               Lr_HTU.getSharecode(), Lr_HTU.getPurpose())) {
            // change transaction xtype data
            TXX2Content txx = xlib.get_Sonpurpose(conn, G_Xtype,Lr_HTU.getCustacct(),
                                                  Lr_HTU.getSharecode(),Lr_HTU.getPurpose());
            Lr_HTU.setCustacct(txx.getSoncustacct());
            Lr_HTU.setPurpose(txx.getSonpurpose());
            // Unlike post_custmxe, this keeps everything after the first character, so "1A2"
            // becomes "0A2".
            Lr_HTU.setPurpose("0"+Lr_HTU.getPurpose().substring(1,Lr_HTU.getPurpose().length()));
          }
          _foundflag = C_ReSelMXE1(conn, Lr_HTU.getSharecode(), Lr_TXE.getXdate(),
                                   Lr_HTU.getAccount(), Lr_HTU.getPurpose());
          if (_foundflag) {
            if (fsutil.eq(_xcloseflag,"1")) {
              if (fsutil.eq(Lr_HTU.getInflag(),"1")) {
                _tempunit1 = Lr_HTU.getUnit(); _tempunit2 = G_zero; // incount 
              }
              else {
                _tempunit1 = G_zero; _tempunit2 = Lr_HTU.getUnit(); // out count
              }
              Ex_ReUpdMXE1(conn, _tempunit1, _tempunit2, _tempzero, _tempzero,
                           Lr_HTU.getSharecode(), Lr_TXE.getXdate(), Lr_HTU.getAccount(), Lr_HTU.getPurpose());
              // Each movement is applied twice: once to its own purpose row and once to the "00"
              // summary row for the same account.
              Ex_ReUpdMXE1(conn, _tempunit1, _tempunit2, _tempzero, _tempzero,
                           Lr_HTU.getSharecode(), Lr_TXE.getXdate(), Lr_HTU.getAccount(), _temppurpose);
            }
            else {
              if (fsutil.eq(Lr_HTU.getInflag(),"1")) {
                _tempunit1 = Lr_HTU.getUnit(); _tempunit2 = G_zero; // incount
              }
              else {
                _tempunit1 = G_zero; _tempunit2 = Lr_HTU.getUnit(); // out count
              }
              Ex_ReUpdMXE1(conn, _tempzero, _tempzero, _tempunit1, _tempunit2,
                           Lr_HTU.getSharecode(), Lr_TXE.getXdate(), Lr_HTU.getAccount(), Lr_HTU.getPurpose());
              Ex_ReUpdMXE1(conn, _tempzero, _tempzero, _tempunit1, _tempunit2,
                           Lr_HTU.getSharecode(), Lr_TXE.getXdate(), Lr_HTU.getAccount(), _temppurpose);
            }
          }
          else {
            // A fresh bean is used so that unit columns from an earlier movement are not carried
            // into this insert.
            Lr_MXE = new MXEContent(); Lr_MXE.init(getGlobal());
            Lr_MXE.setSharecode(Lr_TXE.getSharecode());
            Lr_MXE.setXdate(Lr_TXE.getXdate());
            Lr_MXE.setClosedate(Lr_TXE.getClosedate());
            Lr_MXE.setCusttype(Lr_HTU.getCusttype());
            Lr_MXE.setCustacct(Lr_HTU.getCustacct());
            Lr_MXE.setCustcode(Lr_HTU.getCustcode());
            Lr_MXE.setAccount(Lr_HTU.getAccount());
            Lr_MXE.setPurpose(Lr_HTU.getPurpose());
            if (fsutil.eq(_xcloseflag,"1")) {
              if (fsutil.eq(Lr_HTU.getInflag(),"1")) {
                Lr_MXE.setCustunitdep(Lr_HTU.getUnit());
              }
              else {
                Lr_MXE.setCustunitwd(Lr_HTU.getUnit());
              }
            }
            // When creating a row, only "1" and "2" set unit columns. Any other non-zero flag
            // inserts a row with no units set.
            if (fsutil.eq(_xcloseflag,"2")) {
              if (fsutil.eq(Lr_HTU.getInflag(),"1")) {
                Lr_MXE.setCompunitdep(Lr_HTU.getUnit());
              }
              else {
                Lr_MXE.setCompunitwd(Lr_HTU.getUnit());
              }
            }
            Lr_MXE.setCustconfirmflag(null);
            // Rows created by this posting carry a fixed user id and branch "00".
            Lr_MXE.setUserid("9999999999");
            Lr_MXE.setUserbranch("00");
            Lr_MXE.setEditdate(null);
            Lr_MXE.setEdittime(null);
            trx = alib.getTrxInfo(conn,Lr_MXE.getAccount(),_xchgmkt,_tempdate);
            Lr_MXE.setTrxbranch(trx.getTrxbranch());
            Lr_MXE.setTrxmktid(trx.getTrxmktid());
            Lr_MXE.setTrxsettleid(trx.getTrxsettleid());
            Lr_MXE.setTrxteamid(trx.getTrxteamid());
            Lr_MXE.insert(conn);
            _foundflag = C_ReSelMXE1(conn, Lr_HTU.getSharecode(), Lr_TXE.getXdate(),
                                     Lr_HTU.getAccount(), Lr_HTU.getPurpose());
          // The "00" summary row either receives this movement's amounts or is inserted as a copy
          // of the new row under purpose "00".
          if (_foundflag) {
            Ex_ReUpdMXE1(conn, Lr_MXE.getCustunitdep(), Lr_MXE.getCustunitwd(), 
                         Lr_MXE.getCompunitdep(), Lr_MXE.getCompunitwd(),
                         Lr_HTU.getSharecode(), Lr_TXE.getXdate(), Lr_HTU.getAccount(), _temppurpose);
          }
          else {
            Lr_MXE.setPurpose(_temppurpose);
            Lr_MXE.insert(conn);
          }
          }
        }
      }
    }
    rs_htu.close();
  }
  
  /**
   * Update Flow Update Trade by Scrip (Begin)
   */
  public void xrtrade_byscr(Connection conn, Connection refconn, String _sharecode, 
                            Date _xdate, int _seqno, Date _pdate) throws Exception{
    TXEDContent Lr_TXED = new TXEDContent(); Lr_TXED.init(getGlobal());
    ResultSet rs_txed; 
    String Lr_KeepTXED_sharecode=null, Lr_KeepTXED_newsharecode=null;
    Date Lr_KeepTXED_xdate=null, Lr_KeepTXED_xtradedate=null, 
         Lr_KeepTXED_exrefdate=null, Lr_KeepTXED_closedate=null;
    int Lr_KeepTXED_Seqcount=0;
    
    rs_txed = C_SelTXED21(conn, _sharecode, _xdate, _seqno);
    while (rs_txed.next()) {
      Lr_TXED.fetchResult(rs_txed);
      Lr_KeepTXED_sharecode    = Lr_TXED.getSharecode();
      Lr_KeepTXED_xdate        = Lr_TXED.getXdate();
      // The close date comes from the TXE header for each detail row's share code and X date, not
      // from the detail row.
      Lr_KeepTXED_closedate    = C_SelTXE3(conn, Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate);
      Lr_KeepTXED_newsharecode = Lr_TXED.getNewsharecode();
      // Only detail rows whose trade date equals the posting date are posted. Other rows are read
      // but left unchanged.
      if (fsutil.eq(Lr_TXED.getXtradedate(), _pdate)) {
        G_msg = "Program running Post Trade Stock XE Transaction";
        dumpLog(G_msg);
        // exrefdate follows the trade date or the X date, depending on XShareDateFlag
        if (fsutil.eq(PS.XShareDateFlag,"0")) {
          Lr_TXED.setExrefdate(Lr_TXED.getXtradedate());
        }
        else {
          Lr_TXED.setExrefdate(Lr_TXED.getXdate());
        }
        Lr_KeepTXED_xtradedate = Lr_TXED.getXtradedate();
        Lr_KeepTXED_exrefdate  = Lr_TXED.getExrefdate();
        Lr_KeepTXED_Seqcount = 1;
        // Slot 1 is used with a count of 1, so only one detail sequence number is passed on per
        // posting call.
        Ga_TXED_seqno[1] = Lr_TXED.getSeqno();
        // Average-cost posting runs only when the share code is unchanged and XAvgPriceFlag is
        // "2". It runs before the 1X-to-0X posting.
        if (fsutil.eq(Lr_TXED.getNewsharecode(), Lr_TXED.getSharecode()) &&
            fsutil.eq(PS.XAvgPriceFlag, "2")) {
          sbxp410_post_avgcost_unit(conn, refconn, Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate, Lr_KeepTXED_closedate, 
                                    Lr_KeepTXED_newsharecode, Lr_KeepTXED_exrefdate, Lr_KeepTXED_Seqcount, _pdate);
        }
        sbxp410_post_1Xto0X(conn,refconn,Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate, Lr_KeepTXED_newsharecode, Lr_KeepTXED_xtradedate, 
                            Lr_KeepTXED_exrefdate, Lr_KeepTXED_Seqcount, _pdate, "1");
        // MCSM for the new share code is updated only after the 1X-to-0X posting for this row.
        Ex_UpdMCSM2(conn,Lr_TXED.getNewsharecode());
      }
    }
    rs_txed.close();
  }
}
