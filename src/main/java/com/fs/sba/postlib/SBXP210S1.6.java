package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.db.VTACCContent;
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

public class SBXP210S1 extends SBAPostUnit
{
  /* Other Class */
  private AccountLibrary     alib     = new AccountLibrary();
  private StockLibrary       slib     = new StockLibrary();
  private CustomerLibrary    custlib  = new CustomerLibrary();
  private XLibrary           xlib     = new XLibrary();
  /* Contents Class */
  private SharecodeContent   share    = null;
  private HTULIB             htulib   = null;
  private CustomerNameContent cust     = null;
  /* Global variables */
  private BigDecimal         G_zero   = BigDecimal.ZERO;
  private String             G_msg    = "";
  private boolean            G_I_ERROR = true;
  private String             G_Xtype  = "XR";


  /**
   * Works out how many new units a holding of _totunit gets for the ratio new/old, and how many
   * odd units are left over. The result map always has the keys "newunit" and "oddunit".
   */
  private HashMap sbxp210_check_roundup(Connection conn, BigDecimal _totunit,
                                        TXRDContent Lr_TXRD) throws Exception
  {
    BigDecimal      _newunit  = G_zero,
                    _oddunit  = G_zero,
                    _unit     = G_zero,
                    _intunit  = G_zero,
                    _newunit1 = G_zero;

    String odd_format="######0"; //零股比例單位數format
    BigDecimal odd_plus=G_zero; 	    //零股要加上的餘數

    if (fsutil.eq(Lr_TXRD.getRoundupflag(),"0"))
    {
      _newunit = fsutil.roundDecimal(_totunit.multiply(Lr_TXRD.getNew().divide(
          Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)), "D", 0);
      _oddunit = G_zero;
      _unit = _totunit.remainder(Lr_TXRD.getOld());
      // A roundup of zero turns off rounding up, even though every remainder is at least zero.
      if (fsutil.ge(_unit,Lr_TXRD.getRoundup())
          && !fsutil.eq(Lr_TXRD.getRoundup(),G_zero))
      {
        _newunit = _newunit.add(BigDecimal.ONE);
      }
    }
    else if (fsutil.eq(Lr_TXRD.getRoundupflag(),"1"))
    {
      dumpLog("------------totalunit "+_totunit+" ===new "+Lr_TXRD.getNew()+"===== old "+Lr_TXRD.getOld());
      // Unlike flags "0" and "2", this multiplies before dividing, so the ratio is not first cut
      // to 10 places. For example, 3000 × 1 / 3 gives 1000 here, while 3000 × 0.3333333333 gives
      // 999.9999999.
      _newunit = fsutil.roundDecimal(fsutil.multiply
        (_totunit,Lr_TXRD.getNew()).divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP), "D", 0);
        dumpLog("newunit =================="+_newunit);
      _oddunit = G_zero;
      // A roundup below 1 is a threshold on the fractional part of _totunit/old. For example,
      // 1500/1000 leaves 0.5, so a roundup of 0.5 adds one unit.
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
         // A roundup of 1 or more is a lot size, and newunit is cut down to a multiple of it. For
         // example, 1234 with roundup 1000 leaves 1000.
         _newunit1 = fsutil.roundDecimal(_newunit.remainder(Lr_TXRD.getRoundup()),"D",0);
         _newunit = _newunit.subtract(_newunit1);
      }
    }
    else if (fsutil.eq(Lr_TXRD.getRoundupflag(),"2"))
    {

      _newunit = fsutil.roundDecimal(_totunit.multiply(Lr_TXRD.getNew().divide(
          Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)), "D", 0);
      // This is the fractional share left after the whole new units are taken out. It is compared
      // with roundup, or added to the odd units below.
      _unit = _totunit.multiply(Lr_TXRD.getNew().divide(Lr_TXRD.getOld(),10,
          RoundingMode.HALF_UP)).subtract(_newunit);

      // A non-zero roundup takes priority over the odd-unit lot. When it is set, no odd units are
      // kept.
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
        // Trims newunit to a multiple of the odd-unit lot. The trimmed part moves into _oddunit
        // together with the fraction.
        _newunit1 = fsutil.roundDecimal( _newunit.remainder(Lr_TXRD.getOddunit()),"D",0);
        _newunit = _newunit.subtract(_newunit1);

        //依零股小數位數調整format及要加減的餘數
        odd_plus=new BigDecimal(0.4);
        // odd_plus is divided by ten once for each odd decimal, so an odddecimal of 2 gives 0.004.
        // The format gains ".0" only on the first pass, however many decimals there are.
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
      // Only whole multiples of old are converted. For example, with 2350 units, old 1000 and new
      // 100, the odd units are 350 and the new units are 200.
      _oddunit = _totunit.remainder(Lr_TXRD.getOld());
      _newunit = fsutil.roundDecimal(_totunit.subtract(_oddunit)
          .divide(Lr_TXRD.getOld(),10,RoundingMode.HALF_UP)
          .multiply(Lr_TXRD.getNew()), "D", 0);
    }
    else
    {
      // Any other flag is logged and aborts the post, so no map is built.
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
    MXRContent Lr_MXR = new MXRContent();
    Lr_MXR.init(getGlobal());

    share = slib.getSharecodeInfo(conn,Lr_MCSM.getSharecode());
    String _xchgmkt = share.getXchgmkt();
    String _board   = share.getBoard();
    // The trading lookup below uses the time dimension at an offset of -1 from the ex-right date,
    // not the ex-right date itself.
    Date   _tempdate = dblib.getDimTime(refconn,Lr_TXR.getXdate(),-1);
    String _xrname = xlib.find_Xname(conn,refconn,_ccustacct,Lr_MCSM.getCustcode(),_xchgmkt,_board,G_Xtype,Lr_MCSM.getPurpose(),_pdate);

    if (_xrname == null)
    {
      G_msg = "Not Found XRname flag of Account No. [" + Lr_MCSM.getAccount() + "] Share [" + Lr_MCSM.getSharecode() + "]";
      // G_I_ERROR starts as true and is never changed here, so a missing flag is logged and
      // treated as "1" (customer name) rather than aborting.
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
    // The balance before the ex-right event (positive minus negative units) goes entirely to the
    // company column or entirely to the customer column. The other column is set to zero.
    if (fsutil.eq(_xrname,"0")) //0:公司戶名 1:客戶戶名
    {
      Lr_MXR.setCustunitbfxr(G_zero);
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
    Lr_MXR.setUserid("9999999999");		//最後異動者
    Lr_MXR.setUserbranch("00");
    Lr_MXR.setEditdate(null);
    Lr_MXR.setEdittime(null);
    // The share info is reloaded for the TXR share code, because the trading lookup must use that
    // share's market rather than the one read from MCSM.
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
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());

    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());

    ResultSet rs_mcsd = C_SelMCSD3(conn,_custacct,_custcode,_sharecode,_xrreftype,_xrrefdate,_xrrefno,_purpose);
    // When a matching MCSD row exists, the unit and amount are added to it. Otherwise a new row is
    // written with inseqno 1.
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

    // The lookup uses the MCSD keys just written, so MCSM is matched on the same account, share
    // and purpose.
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
      // A new MCSM row takes its keys from the MCSD row, and its positive units equal _unit. This
      // keeps the "before" values passed to HTU correct in both branches.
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
    MCSDContent Lr_MCSD = new MCSDContent();
    Lr_MCSD.init(getGlobal());

    MCSMContent Lr_MCSM = new MCSMContent();
    Lr_MCSM.init(getGlobal());

    // Unlike the customer path, a new MCSD row is always inserted here with purpose "09", without
    // checking for an existing one.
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
    // The due date is the reference date, the same date used for the real date and the ex-right
    // date.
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
    // A log line is written only when some rows changed. An update of zero rows is silent.
    if(_updcnt>0)
    {
      G_msg="**When price = 0 autoconfirm "+_updcnt+" rows.";
      dumpLog(G_msg);
    }
  }

}
