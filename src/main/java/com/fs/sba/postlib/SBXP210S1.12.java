package com.fs.sba.postlib;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.MXRDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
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

  private StockLibrary slib = new StockLibrary();
  private CustomerLibrary custlib = new CustomerLibrary();
  private XLibrary xlib = new XLibrary();
  private SharecodeContent share = null;
  private GenerateRefer grefer = GenerateRefer.getInstance();

  private SBTP011S6 sbtp011_6 = null;
  private SBTP410S1 post_mcq = null;
  //--------------------------------------------------------------------
  private BigDecimal G_zero = BigDecimal.ZERO;
  //--------------------------------------------------------------------
  private String G_msg = "";

  private String G_XT_reftype = "XI";
  private String G_XR_reftype = "XR";
  private String G_TAX_reftype = "TX";
  private String G_Xtype = "XR";
  /**
   * "1" enables stock confirmation in the confirm step.
   */
  private String GenStock = "1";
  /**
   * "1" enables credit-note generation, including the temporary sequence list and the MCQ run.
   */
  private String GenCN = "1";
  private String G_XI_SHARETYPE = null;
  private String G_XRPortTaxExempt = "0";

  public void main_post_calmxrd(Connection conn, Connection refconn, Date _pdate) throws
      Exception {
    TXRContent Lr_TXR = new TXRContent();
    Lr_TXR.init(getGlobal());
    TXRDContent Lr_TXRD = new TXRDContent();
    Lr_TXRD.init(getGlobal());
    MXRContent Lr_MXR = new MXRContent();
    Lr_MXR.init(getGlobal());
    // Tomorrow is the next day taken from the time dimension on the reference connection, not
    // simply the calendar day.
    Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);
    BigDecimal _custtotunit = G_zero;
    BigDecimal _comptotunit = G_zero;

    ResultSet rs_txr = C_SelTXR2(conn, _tomorrowdate, _pdate);
    while (rs_txr.next()) {
      Lr_TXR.fetchResult(rs_txr);
      G_msg = "Recalculate Share ["+Lr_TXR.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXR.getXdate(),"dd/MM/yyyy")+"]";
      dumpLog(G_msg);
      G_Xtype = xlib.findX_defaultxtype(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(), "XR", _pdate);

      // The XT reference is generated only once per record. A record that already has one is being
      // recalculated, so entries posted under that reference are deleted first.
      if(Lr_TXR.getXtreftype()==null)      {
         Lr_TXR.setXtreftype(G_XT_reftype);
         Lr_TXR.setXtrefdate(Lr_TXR.getXdate());
         Lr_TXR.setXtrefno(grefer.generateRefNo("#####",G_XT_reftype,Lr_TXR.getXdate().toString()));
         Ex_UpdTXR1(conn, Lr_TXR.getXtreftype(), Lr_TXR.getXtrefdate(), Lr_TXR.getXtrefno(), Lr_TXR.getSharecode(), Lr_TXR.getXdate());
       }
       else {
         sbxp210_delete_cscmpur09(conn, Lr_TXR.getXtreftype(), Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(), "*",0);
       }


       // When the X date is tomorrow, MXR is created with mode "0" and existing detail rows for
       // the share and date are dropped. Earlier X dates are adjusted first and then rebuilt with
       // mode "1".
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
         if(fsutil.eq(Lr_TXR.getXdate(),_tomorrowdate))  rs_mxr = C_SelMXR1(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate());
         else
           rs_mxr = C_SelMXR5(conn, Lr_TXR.getSharecode(), Lr_TXR.getXdate(),_pdate);

         while (rs_mxr.next()) {
           Lr_MXR.fetchResult(rs_mxr);
           if(Lr_TXRD.getSeqno()==1){
            // Total units are units before XR plus deposits minus withdrawals, e.g. 1000 + 200 -
            // 50 = 1150. Duty and fee are recalculated only on sequence 1; later sequences keep
            // the values read from the row.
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

           // A detail row is created for stock type "U" only when the purpose is neither 49 nor
           // 19, and for stock type "C" only when it is 49 or 19. The second && binds before ||,
           // so the "C" test stands alone.
           if ( ( fsutil.eq(Lr_TXRD.getStocktype(),"U")&&
               (!fsutil.eq(Lr_MXR.getPurpose(),"49"))&&
               (!fsutil.eq(Lr_MXR.getPurpose(),"19") )) ||
              fsutil.eq(Lr_TXRD.getStocktype(),"C")&& butil.isInset(Lr_MXR.getPurpose(),"49,19"))
             create_mxrd(conn, Lr_TXRD, Lr_MXR);
         }
         rs_mxr.close();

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

    // The temporary sequence list is cleared first, so the MCQ run below sees only sequences
    // confirmed in this call.
    if (fsutil.eq(GenCN, "1")) Ex_DelTempSeqno(conn);

    G_msg = "Conf XR ["+_sharecode+"] Xdate ["+bformat.formatDate(_xdate,"dd/MM/yyyy")+"] confirmdate=["+_confirmdate+"]";
    ResultSet rs_txrd = C_SelTXRD11(conn, _sharecode, _xdate, _confirmdate);
    while (rs_txrd.next()) {
      Lr_TXRD.fetchResult(rs_txrd);
      G_msg = "Seq ["+Lr_TXRD.getSeqno()+"]  NewSharecode["+Lr_TXRD.getNewsharecode()+"]";
      dumpLog(G_msg);
      // The confirm flag is read by position: sequence n uses character n, so "101" confirms
      // sequences 1 and 3. A sequence of 0, or one past the flag's length, throws
      // StringIndexOutOfBoundsException.
      _tempindex = Lr_TXRD.getSeqno();
      Trace.debug("--***---- _tempindex = "+_tempindex+", _confirmflag = "+_confirmflag);

      //****** CheckFlag Confirm ********
        if (fsutil.eq(_confirmflag.substring(_tempindex - 1, _tempindex), "1")) {


          // An XR reference is assigned only when none exists, so confirming again reuses the same
          // reference number.
          if (Lr_TXRD.getRefdate()==null) {
            Lr_TXRD.setReftype(G_XR_reftype);
            Lr_TXRD.setRefdate(Lr_TXRD.getXdate());
            Lr_TXRD.setRefno( grefer.generateRefNo("#####",G_XR_reftype,Lr_TXRD.getXdate().toString()));

            Ex_UpdTXRD1(conn, Lr_TXRD.getReftype(), Lr_TXRD.getRefdate(),
                        Lr_TXRD.getRefno(),
                        Lr_TXRD.getSharecode(), Lr_TXRD.getXdate(), Lr_TXRD.getSeqno());
          }

          // A zero price takes the extra price-0 confirmation step before the customer is
          // auto-confirmed.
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
        // Runs once, after every confirmed sequence has been recorded in the temporary list.
        post_mcq.genarateMCQ(conn, _pdate,"2");
      }

  }

  public void main_post_xrdate(Connection conn, Connection refconn, Date _pdate) throws
      Exception {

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
    if (fsutil.eq(PS.TaxPeriodFlag, "0")) {
      // Flag "0" keeps year and month and sets the day to 01, so tax references are dated to the
      // first of the month. Flag "1" dates them to the first of the year. Any other value keeps
      // the processing date.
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
        // Flag "0" dates the reference from the X trade date; any other value uses the X date.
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

        // Runs for every matching row; the average cost step above runs only when the new share
        // code equals the old one and the average price flag is "2".
        sbxp210_post_1Xto0X(conn, refconn,Lr_TXRD,_tomorrowdate, "0") ;

        Ex_UpdMCSM2(conn,Lr_TXRD.getNewsharecode());

      }

      //Odd Lot Transation
      if (fsutil.eq(Lr_TXRD.getOddpaydate(),_tomorrowdate)) {
        G_msg = "Program running Post Confirm Odd Lot Transaction";
        dumpLog(G_msg);
        // Odd-lot posting happens only once per sequence; a set odd reference date marks it as
        // already done.
        if (Lr_TXRD.getOddrefdate()==null) {
          // Carried values are reset per sequence so one sequence's account data do not leak into
          // the next.
          _oldaccount=null;
          _trxbranch=null;
          _trxmktid=null;
          _trxsettleid=null;
          _trxteamid=null;
          _tt2cust=null;
          share = slib.getSharecodeInfo(conn,Lr_TXRD.getSharecode());
          _sharetype = share.getSharetype();
          // Transaction type 2 is "2" for share types in the XI set and "1" otherwise.
          if(butil.isInset(_sharetype,G_XI_SHARETYPE)) _tt2cust="2";
          else _tt2cust="1";
          Lr_TXRD.setOddreftype("XR");
          Lr_TXRD.setOddrefdate(Lr_TXRD.getXdate());
          Lr_TXRD.setOddrefno(grefer.generateRefNo("#####",  "XR", Lr_TXRD.getXdate().toString()));
          Ex_UpdTXRD3(conn,Lr_TXRD);

          rs_mxrd = C_SelMXRDodd1(conn,Lr_TXRD.getSharecode(),Lr_TXRD.getXdate(),Lr_TXRD.getSeqno());
          while (rs_mxrd.next()) {
           Lr_MXRD.fetchResult(rs_mxrd);
           // Branch, market, settlement and team are looked up only when the account changes, and
           // are reused for consecutive rows of the same account.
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
             custlib = new CustomerLibrary(getGlobal(), Lr_MXRD.getCustcode());
             _gencndnflag=custlib.getCustomerFlagString(conn,"EQUITYTRADE","AUTOGENCNDN",null);
             // A customer with no AUTOGENCNDN flag is treated as "1", so credit/debit notes are
             // generated by default.
             if(_gencndnflag==null) _gencndnflag="1";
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

             // When the JCDD account differs from the detail account, the detail row keeps the
             // JCDD account as its original account.
             if(!fsutil.eq(_account,Lr_MXRD.getAccount())) Lr_MXRD.setOrgaccount(_account);

            //Tax
            if(!fsutil.eq(Lr_MXRD.getCusttype(),"5")||
                fsutil.eq(Lr_MXRD.getCusttype(),"5")&& fsutil.eq(G_XRPortTaxExempt,"0"))
              { if(fsutil.gt(Lr_MXRD.getOddcomptax(),G_zero)){
               Lr_MXRD.setOddtaxreftype(G_TAX_reftype);
               Lr_MXRD.setOddtaxrefdate(_taxdate);
               Lr_MXRD.setOddtaxrefno(grefer.generateRefNo("#####",  G_TAX_reftype, _taxdate.toString()));
              }
            }
             // Written only for rows with a positive odd company amount; other rows are left
             // untouched.
             Ex_UpdMXRD9(conn,Lr_MXRD,_pdate);
           }
          }
          rs_mxrd.close();

          //Start MCQ
          dumpLog("Post MCQ");
          // MCQ generation runs once per odd-lot sequence, after all its detail rows are updated.
          post_mcq.genarateMCQ(conn, _pdate,"1");
          dumpLog("End Post MCQ");

        }
      }

    }
    rs_txrd.close();
  }

}
