package com.fs.sba.postlib;
import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.HTUContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXRContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXRContent;
import com.fs.dev.smart.db.TXRDContent;
import com.fs.dev.smart.db.TXX2Content;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP210S1 extends SBAPostUnit {
    private AccountLibrary alib = new AccountLibrary();
    private StockLibrary slib = new StockLibrary();
    private XLibrary xlib = new XLibrary();
    private SharecodeContent share = null;
    private GenerateRefer grefer = GenerateRefer.getInstance();
    private SBXP110S1 sbxp110 = null;
    private BigDecimal G_zero = BigDecimal.ZERO;
    private String G_msg = "";
        private String G_XT_reftype = "XI";
        private String G_Xtype = "XR";

    /**
     * Recalculates rights records for each TXR row of the share and posting date. It sets up or
     * clears the XT reference, recreates the MXR records, then rebuilds MXRD from every TXRD and
     * MXR pair.
     */
    public void main_recalmxrd(Connection conn,Connection refconn,String _sharecode,Date _pdate)
      throws Exception{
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

                // G_Xtype is a field, and updatexrwith_movment reads it without setting it. The X
                // type in force there is the one set by the most recent call here or in
                // post_custmxr.
                G_Xtype  = xlib.findX_defaultxtype(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),"XR",_pdate);

                // With no XT reference yet, an XI reference dated on the xdate is generated and
                // written back to TXR. A later run then finds it and takes the delete branch
                // instead.
                if(Lr_TXR.getXtreftype() == null){

                        Lr_TXR.setXtreftype(G_XT_reftype);
                        Lr_TXR.setXtrefdate(Lr_TXR.getXdate());
                        Lr_TXR.setXtrefno(grefer.generateRefNo("#####",G_XT_reftype,
                                                                                        Lr_TXR.getXdate().toString()));
                        // Update Back
                        Ex_UpdTXR1(conn,Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),Lr_TXR.getSharecode(),Lr_TXR.getXdate());

                }else{

                        // An existing reference has its earlier postings deleted before the MXR
                        // records are created again. This keeps a rerun from adding them a second
                        // time.
                        sbxp210_delete_cscmpur09(conn,Lr_TXR.getXtreftype(),Lr_TXR.getXtrefdate(),Lr_TXR.getXtrefno(),"*",0);
                }

                sbxp210_post_createmxr00(conn,Lr_TXR,_pdate,"0");
        // All MXRD rows for this share and xdate are deleted before the loops below rebuild them
        // from TXRD and MXR.
        Ex_DelMXRD1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());

        ResultSet rs_txrd = C_SelTXRD1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());
        while(rs_txrd.next()){
          Lr_TXRD.fetchResult(rs_txrd);

          G_msg = "### Sharecode ["+ Lr_TXRD.getSharecode() + "] Xdate ["+ bformat.formatDate(Lr_TXRD.getXdate(),"dd/MM/yyyy") + "] Seq ["+ Lr_TXRD.getSeqno() + "] ###";
          this.dumpLog(G_msg); // Show TXRD Log

          // MXR is queried again for each TXRD row, so every TXRD row sees all MXR rows for the
          // share and xdate.
          ResultSet rs_mxr = C_SelMXR1(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate());
          while(rs_mxr.next()){
            Lr_MXR.fetchResult(rs_mxr);
            // Duty and fee are set only while handling the TXRD row with seqno 1. For later seqno
            // rows, create_mxrd gets the MXR values as fetched from the table.
            if(Lr_TXRD.getSeqno() == 1){ // สิทธิลำดับแรก

                                // Net units are brought-forward plus deposits minus withdrawals.
                                // For example, 1000 + 200 - 50 = 1150 units, and duty and fee are
                                // worked out on 1150.
                                _custtotunit  = Lr_MXR.getCustunitbfxr().add(Lr_MXR.getCustunitdep()).subtract(Lr_MXR.getCustunitwd());// = mxr_custunitbfxr + mxr_custunitdep - mxr_custunitwd;
                                _comptotunit = Lr_MXR.getCompunitbfxr().add(Lr_MXR.getCompunitdep()).subtract(Lr_MXR.getCompunitwd());// = mxr_compunitbfxr + mxr_compunitdep - mxr_compunitwd;

                                Lr_MXR.setCustduty(sbxp210_cal_xrduty(conn,refconn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_custtotunit)); // = custtotunit, comptotunit (Cal by flag)
                                Lr_MXR.setCompduty(sbxp210_cal_xrduty(conn,refconn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_comptotunit));
                                Lr_MXR.setCustfee(sbxp210_cal_xrfee(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_custtotunit));
                                Lr_MXR.setCompfee(sbxp210_cal_xrfee(conn,Lr_TXR.getSharecode(),Lr_TXR.getXdate(),_comptotunit));

                        }

            // Stock type U takes MXR rows whose purpose is neither 49 nor 19, and stock type C
            // takes only rows with purpose 49 or 19. So one MXR row matches at most one TXRD stock
            // type.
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

    /**
     * Builds MXR records from the temporary MCSM table and drops that table at the end. Returns
     * ONE if at least one MCSM row was read, otherwise ZERO.
     */
    public BigDecimal post_custmxr(Connection conn,Connection refconn,TXRContent Lr_TXR,Date _pdate ,String fn_flag)
        throws Exception{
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
            xlib.create_TempMCSM(conn,Lr_TXR.getSharecode(),_pdate,"XR",fn_flag,Lr_TXR.getXronxr());

            String custodiantab2 = getTableName(conn,"custodiantab2");
            String tempmcsm = getTableName(conn,"tempmcsm");

            TXX2Content txx= null;

            KnSQL knsql = new KnSQL(this);
            knsql.append("select * ");
                knsql.append("  from " + tempmcsm + " ");
            knsql.append(" where s_sharecode = ?s_sharecode ");
                // Positions whose positive and negative units cancel out are skipped.
                knsql.append("   and s_positiveunit - s_negativeunit <> 0 ");
                knsql.append("   and s_custcode not in (select s_custcode from "+custodiantab2+") ");
                knsql.append(" order by s_custacct,s_custcode,s_purpose ");// เพื่ออ่านข้อมูลที่ ค่ายกมา = 0 ก่อน
            knsql.setParameter("s_sharecode",Lr_TXR.getSharecode());

                ResultSet rs_mcsm = knsql.executeQuery(conn);
            while(rs_mcsm.next()){
                Lr_MCSM.fetchResult(rs_mcsm);

                _result = BigDecimal.ONE;

                // If the account is not redirected for this X type, each MCSM row becomes its own
                // MXR record under its own account and purpose.
                if(!xlib.is_chgXacct(conn,this.G_Xtype,Lr_MCSM.getCustacct(),Lr_MCSM.getSharecode(),Lr_MCSM.getPurpose())){

                        Lr_MXR = sbxp210_create_custmxrrecord(conn,refconn,Lr_MCSM,Lr_TXR,"0",Lr_MCSM.getPurpose(),Lr_MCSM.getCustacct(),_pdate);
                        Lr_MXR.insert(conn);

                }else{

                                // If the account is redirected, the units go to the son account
                                // and son purpose. They are added to that MXR record if it exists,
                                // otherwise a new one is inserted.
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
                                // A name result of "0" adds the net units to the company
                                // brought-forward side, and anything else adds them to the
                                // customer side. For example, 500 + (300 - 100) = 700.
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

        // The temporary MCSM table built for this call is dropped once all its rows have been
        // read.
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

    /**
     * Applies custody movements dated from the xdate to the close date to the MXR rows of this
     * rights issue. A row is created when none exists for the account and purpose.
     */
    public void updatexrwith_movment(Connection conn,Connection refconn,TXRContent Lr_TXR)
        throws Exception{
            MXRContent Lr_MXR = new MXRContent(); Lr_MXR.init(getGlobal());
            HTUContent Lr_HTU = new HTUContent(); Lr_HTU.init(getGlobal());
            String _xcloseflag = null;
            BigDecimal _tempunit1 = G_zero;
            BigDecimal _tempunit2 = G_zero;
            BigDecimal _tempzero = G_zero;
            String _temppurpose = null;
            boolean _foundflag = false;
            // The trading details for new rows below are looked up as of the day before the xdate.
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
                    // Flag "0" movements are skipped. Flag "1" goes to the customer deposit and
                    // withdrawal columns, and any other flag goes to the company columns.
                    if(!fsutil.eq(_xcloseflag,"0")){ // เอาเฉพาะ X Rights เท่าแนั้น

                            if(xlib.is_Okpurpose(conn,"XR",Lr_HTU.getPurpose(),Lr_TXR.getXronxr())){

                        // ================= CHANGE PURPOSE / CUSTACCT =====================

                                        if(xlib.is_chgXacct(conn,"XR",Lr_HTU.getCustacct(),Lr_HTU.getSharecode(),Lr_HTU.getPurpose())){
                                                txx = xlib.get_Sonpurpose(conn,"XR",Lr_HTU.getCustacct(),Lr_HTU.getSharecode(),Lr_HTU.getPurpose());
                            Lr_HTU.setCustacct(txx.getSoncustacct());
                            Lr_HTU.setPurpose(txx.getSonpurpose());
                                        }

                // Every movement is posted twice: once under its own purpose and once under a
                // summary purpose, 99 for purposes 49 and 19 and 00 for the rest. For example, a
                // deposit of 300 units under purpose 49 adds 300 to the deposit column of both the
                // 49 row and the 99 row.
                if(butil.isInset(Lr_HTU.getPurpose(),"49,19")){  // CP
                    _temppurpose = "99";
                }else{
                    _temppurpose = "00";
                }

                // =============== OPERATING ===========================

                _foundflag = C_ReSelMXR1(conn,Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),Lr_HTU.getPurpose());

                if(_foundflag){

                    if(fsutil.eq(_xcloseflag,"1")){

                        // Inflag "1" fills the deposit column, and any other value fills the
                        // withdrawal column with the same unit count.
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

                    // New row: only the deposit and withdrawal columns for the flag's side carry
                    // units. Brought-forward units, duty, fee and amounts all start at zero.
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
                    // Rows created here carry a fixed user id and branch 00, with no edit date or
                    // time.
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
                        // The summary-purpose row gets the same deposit and withdrawal amounts as
                        // the row just inserted.
                        Ex_ReUpdMXR1(conn,Lr_MXR.getCustunitdep(),Lr_MXR.getCustunitwd(),Lr_MXR.getCompunitdep(),Lr_MXR.getCompunitwd(),Lr_HTU.getSharecode(),Lr_TXR.getXdate(),Lr_HTU.getAccount(),_temppurpose);
                    }else{
                      // The inserted record is reused and inserted a second time under the summary
                      // purpose.
                      Lr_MXR.setPurpose(_temppurpose);
                      Lr_MXR.insert(conn);
                    }

                }

                            } // X Right

            }

                }
                rs_htu.close();

    }

}
