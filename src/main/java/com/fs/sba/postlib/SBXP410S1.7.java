package com.fs.sba.postlib;

import com.fs.dev.smart.db.MXEContent;
import com.fs.dev.smart.db.MXEDContent;
import com.fs.dev.smart.db.TXEContent;
import com.fs.dev.smart.db.TXEDContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.lib.XLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Posting unit that builds MXED rows from TXE/TXED/MXE data, confirms XE details and posts
 * trade-date values. Its helpers and libraries are only usable after initial() runs.
 */
public class SBXP410S1 extends SBAPostUnit {
    //libraries
    private AccountLibrary alib = new AccountLibrary();
    private StockLibrary slib = new StockLibrary();
    private CustomerLibrary custlib = new CustomerLibrary();
    private XLibrary xlib = new XLibrary();
    private GenerateRefer grefer = GenerateRefer.getInstance();
    
    /**
     * These three helpers are created and linked to this unit in initial(). They stay null until
     * then.
     */
    private SBTP410S1 post_mcq = null;
    private SBXP110S1 sbxp110 = null;
    private HTULIB htulib = null;
    
    private BigDecimal G_zero = BigDecimal.ZERO;
    private String G_msg = "";
    private String G_XT_reftype = "XT";
    private String G_XE_reftype = "XE";
    private String G_Xtype ="XE";
    
    /**
     * Holds seqno values for one group in main_post_xrtradedate. Slot 0 is never written; the
     * first seqno of a group goes into slot 1.
     */
    private int Ga_TXED_seqno[] = new int[5] ;
    

	/**
	 * Writes one MXED row per MXE row and TXED seqno. It updates the row if one exists for that
	 * key and inserts it otherwise.
	 */
	public void create_mxed(Connection conn, TXEDContent Lr_TXED, MXEContent Lr_MXE)throws Exception{
    	//set default mxed content
    	MXEDContent Lr_MXED = new MXEDContent();
    	Lr_MXED.init(getGlobal());	
    	BigDecimal _custtotunit = G_zero;
    	BigDecimal _comptotunit = G_zero;
    	
    	// Total units are bfxe + dep - wd. For example, 1000 + 200 - 50 gives 1150, which is then
    	// adjusted by the old/new ratio.
    	_custtotunit = Lr_MXE.getCustunitbfxe().add(Lr_MXE.getCustunitdep()).subtract(Lr_MXE.getCustunitwd());
    	_comptotunit = Lr_MXE.getCompunitbfxe().add(Lr_MXE.getCompunitdep()).subtract(Lr_MXE.getCompunitwd());
    	
    	//update when mxed exists, insert otherwise
    	ResultSet rs_mxed = C_SelMXED1(conn,Lr_MXE.getSharecode(), Lr_MXE.getXdate(), Lr_MXE.getAccount(), Lr_MXE.getPurpose(), Lr_TXED.getSeqno());
    	// A null result set is treated the same as no row, so a new MXED is inserted.
    	if(rs_mxed != null && rs_mxed.next()){
    		Lr_MXED.fetchResult(rs_mxed);
        	// On update, an old ratio of zero forces the new units to zero instead of going
        	// through the roundup check.
        	if(!fsutil.eq(Lr_TXED.getOld(),G_zero)){            		
        		Lr_MXED.setCustunitnew(sbxp410_check_roundup(_custtotunit, Lr_TXED.getOld(), Lr_TXED.getNew(), Lr_TXED.getRoundup(), Lr_TXED.getRoundupflag()));
        		Lr_MXED.setCompunitnew(sbxp410_check_roundup(_comptotunit, Lr_TXED.getOld(), Lr_TXED.getNew(), Lr_TXED.getRoundup(), Lr_TXED.getRoundupflag()));
        	}else{
        		Lr_MXED.setCustunitnew(G_zero);
        		Lr_MXED.setCompunitnew(G_zero);
        	}
        	//confirmed units
    		Lr_MXED.setCustunitconfirm(Lr_MXED.getCustunitnew());
    		Lr_MXED.setCompunitconfirm(Lr_MXED.getCompunitnew());
        	
        	Ex_UpdMXED3(conn,Lr_MXED);
    	}else{
    		//set key mxe to mxed 
    		Lr_MXED.retain(Lr_MXE);
    		Lr_MXED.setSeqno(Lr_TXED.getSeqno());
        	
    		Lr_MXED.setCustunitnew(sbxp410_check_roundup(_custtotunit, Lr_TXED.getOld(), Lr_TXED.getNew(), Lr_TXED.getRoundup(), Lr_TXED.getRoundupflag()));
    		Lr_MXED.setCompunitnew(sbxp410_check_roundup(_comptotunit, Lr_TXED.getOld(), Lr_TXED.getNew(), Lr_TXED.getRoundup(), Lr_TXED.getRoundupflag()));
    		//confirmed units
    		Lr_MXED.setCustunitconfirm(Lr_MXED.getCustunitnew());
    		Lr_MXED.setCompunitconfirm(Lr_MXED.getCompunitnew());    		
    		
    		Lr_MXED.insert(conn);
    	}
    	if(rs_mxed != null){
    		rs_mxed.close();
    	}
    }

    @Override
    public String fetchVersion() {
        // Each class level appends its own revision line to the one from its superclass.
        return super.fetchVersion() + SBXP410S1.class + "=$Revision: FS-20131218-103040 $" + "\n";
    }

    /**
     * PS must be set before the libraries and helpers are built, because the helpers receive it in
     * their own initial(). The helpers share this unit's state through obtain(this).
     */
    public void initial(Connection conn,Connection refconn,PostSystemValue _ps) throws Exception {
    	PS = _ps;
    	//set global to facility obj
    	alib = new AccountLibrary(getGlobal());
    	slib = new StockLibrary(getGlobal());
    	custlib = new CustomerLibrary(getGlobal());
    	xlib = new XLibrary(getGlobal());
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
        
        prepareTCC2(conn);
    }
    
    /**
     * Runs without a reference connection, so only the main connection reaches sbxp110.
     */
    public void initial(Connection conn,PostSystemValue _ps) throws Exception {
    	initial(conn,null,_ps);
    }
    
    public void main_post_calmxed(Connection conn,Connection refconn,Date _pdate)throws Exception{
    	TXEContent Lr_TXE = new TXEContent();
    	Lr_TXE.init(getGlobal());
    	TXEDContent Lr_TXED = new TXEDContent();
    	Lr_TXED.init(getGlobal());
    	MXEContent Lr_MXE = new MXEContent();
    	Lr_MXE.init(getGlobal());
    	ResultSet rs_txe = null;
    	ResultSet rs_txed = null;
    	ResultSet rs_mxe = null;
    	    	
    	// The date one step after _pdate, as returned by getDimTime on the reference connection.
    	Date _tomorrowdate = dblib.getDimTime(refconn, _pdate, 1);
    	BigDecimal _custtotunit = G_zero;
    	BigDecimal _comptotunit = G_zero;
    	
		//retrieve xdate
		rs_txe = C_SelTXE2(conn, _tomorrowdate, _pdate);
		while(rs_txe.next()){
			Lr_TXE.fetchResult(rs_txe);
    		
    		G_msg = "Recalculate Share ["+Lr_TXE.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXE.getXdate(),"dd/MM/yyyy")+"]";
    		dumpLog(G_msg);
    		// G_Xtype is reset for each TXE row, before any posting for that share and xdate.
    		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),"XE",_pdate);
    		// The XT reference is generated only once and written back, so later runs reuse it.
    		if(Lr_TXE.getXtreftype() == null){
    			Lr_TXE.setXtreftype(G_XT_reftype);
    			Lr_TXE.setXtrefdate(Lr_TXE.getXdate());
    			Lr_TXE.setXtrefno(grefer.generateRefNo("#####", G_XT_reftype, Lr_TXE.getXdate().toString()));
    			Ex_UpdTXE1(conn,Lr_TXE.getXtreftype(),Lr_TXE.getXtrefdate(),Lr_TXE.getXtrefno(),Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    		}
    		// For an xdate equal to tomorrow, MXE 00 is rebuilt and all MXED rows are deleted, so
    		// every detail is inserted fresh. Other xdates keep their MXED rows, which are updated
    		// in place.
    		if(fsutil.eq(Lr_TXE.getXdate(), _tomorrowdate)){
    			sbxp410_post_createmxe00(conn, Lr_TXE, _pdate, "0");
    			Ex_DelMXED1(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    			
    		}
    		
    		//find detail
    		rs_txed = C_SelTXED1(conn, Lr_TXE.getSharecode(), Lr_TXE.getXdate());
    		while(rs_txed.next()){
				Lr_TXED.fetchResult(rs_txed);
				
				G_msg = "### Sharecode ["+Lr_TXED.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXED.getXdate(),"dd/MM/yyyy")+"] Seq ["+Lr_TXED.getSeqno()+"] ###";
				dumpLog(G_msg);
    			
    			if(fsutil.eq(Lr_TXE.getXdate(),_tomorrowdate)){
    				rs_mxe = C_SelMXE1(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    			}else{
    				rs_mxe = C_SelMXE5(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_pdate);
    			}
    			while(rs_mxe.next()){
    				Lr_MXE.fetchResult(rs_mxe);
    				//create margin from select
    				if(Lr_TXED.getSeqno() == 1){
    					_custtotunit = Lr_MXE.getCustunitbfxe().add(Lr_MXE.getCustunitdep()).subtract(Lr_MXE.getCustunitwd());
    					_comptotunit = Lr_MXE.getCompunitbfxe().add(Lr_MXE.getCompunitdep()).subtract(Lr_MXE.getCompunitwd());
    					//duty
    					Lr_MXE.setCustduty(sbxp410_cal_xrduty(conn,refconn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_custtotunit));
    					Lr_MXE.setCompduty(sbxp410_cal_xrduty(conn,refconn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_comptotunit));
    					//fee
    					Lr_MXE.setCustfee(sbxp410_cal_xrfee(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_custtotunit));
    					Lr_MXE.setCompfee(sbxp410_cal_xrfee(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_comptotunit));	
    				}
    				
    				create_mxed(conn, Lr_TXED, Lr_MXE);	
    			}
    			rs_mxe.close();
    			//create mxed 00xt
    			if(fsutil.eq(Lr_TXE.getXdate(),_tomorrowdate)){
    				sbxp410_create_mxed00XT(conn, Lr_TXE, Lr_TXED, "0");	
    			}else{
        			sbxp410_create_mxed00XT(conn, Lr_TXE, Lr_TXED, "0");	
    			}
    			
    		}
    		rs_txed.close();			
    	}
    	rs_txe.close();
    }
    
    /**
     * _confirmflag is read by position. The character at seqno-1 must be "1" to confirm that
     * seqno; for example, "101" confirms seq 1 and seq 3. A seqno below 1 or beyond the flag
     * length makes substring throw.
     */
    public void main_post_xrconfirm(Connection conn,Connection refconn,String _sharecode,Date _xdate,Date _pdate,String _confirmflag)throws Exception{
    	TXEDContent Lr_TXED = new TXEDContent();
    	Lr_TXED.init(getGlobal());
    	int _tempindex = 0;
    	
    	//find detail
    	ResultSet rs_txed = C_SelTXED1(conn, _sharecode, _xdate);
		while(rs_txed.next()){
			Lr_TXED.fetchResult(rs_txed);
			
			G_msg = "Confirm XE share ["+_sharecode+"] Xdate ["+bformat.formatDate(_xdate,"dd/MM/yyyy")+"] Seq ["+Lr_TXED.getSeqno()+"]";
			dumpLog(G_msg);
			//get one record by position
			_tempindex = Lr_TXED.getSeqno(); 
			//check method
			if(fsutil.eq(_confirmflag.substring(_tempindex-1,_tempindex),"1")){
				// The XE reference is generated only when the detail has no refdate. This keeps an
				// existing reference.
				if(Lr_TXED.getRefdate() == null){
					//auto reftype
					Lr_TXED.setReftype(G_XE_reftype);	
					Lr_TXED.setRefdate(Lr_TXED.getXdate());
					Lr_TXED.setRefno(grefer.generateRefNo("#####", G_XE_reftype, Lr_TXED.getXdate().toString()));
					Ex_UpdTXED1(conn,Lr_TXED.getReftype(),Lr_TXED.getRefdate(),Lr_TXED.getRefno(),Lr_TXED.getSharecode(),Lr_TXED.getXdate(),Lr_TXED.getSeqno());
				}
				//if no price -> rate is 0 , no used
				if(fsutil.eq(Lr_TXED.getPrice(),G_zero)){	
					sbxp410_cust_confirmprice0(conn,Lr_TXED.getSharecode(),Lr_TXED.getXdate(),Lr_TXED.getSeqno());
				}
				
				G_msg = "Auto Confirm Customer.";
				dumpLog(G_msg);
				sbxp410_auto_xeconfirm_cust(conn, Lr_TXED, _pdate);
				G_msg = "Check Confirm Customer";
				dumpLog(G_msg);
				sbxp410_post_xrconfirm(conn, refconn, Lr_TXED, _pdate);
			}	
		}
		rs_txed.close();
		
		// MCQ is generated once, after all details have been processed.
		post_mcq.genarateMCQ(conn, _pdate, "2");
    }
    
    public void main_post_xrdate(Connection conn,Connection refconn,Date _pdate)throws Exception{
    	TXEContent Lr_TXE = new TXEContent();
    	Lr_TXE.init(getGlobal());
    	
    	BigDecimal _havecust = G_zero;
    	
    	Date _tomorrowdate = dblib.getDimTime(refconn,_pdate,1);
    	G_msg = "Tomorrow Date ["+bformat.formatDate(_tomorrowdate,"dd/MM/yyyy")+"]";
    	dumpLog(G_msg);
    	
    	//retrieve xdate
    	ResultSet rs_txe = C_SelTXE1(conn, _tomorrowdate);
    	while(rs_txe.next()){
    		Lr_TXE.fetchResult(rs_txe);
    		
    		G_msg = "XEdate of Sharecode ["+Lr_TXE.getSharecode()+"] Xdate ["+Lr_TXE.getXdate()+"]";
    		dumpLog(G_msg);
    		
    		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),"XE",_pdate);
    		
    		// Posts customer MXE for each share whose xdate is tomorrow.
    		_havecust = post_custmxe(conn, refconn, Lr_TXE,_pdate,"0");    			
    		if(fsutil.eq(_havecust,G_zero)){
    		}   		
    		
    	}
    	rs_txe.close();
    }
    
    /**
     * Groups TXED rows by sharecode, xdate and newsharecode. A group is posted when a row with a
     * different key arrives, so the rows of one group must come in consecutively.
     */
    public void main_post_xrtradedate(Connection conn,Connection refconn,Date _pdate)throws Exception{
    	
    	Date _tomorrowdate = dblib.getDimTime(refconn,_pdate,1);
    	TXEDContent Lr_TXED = new TXEDContent();
    	Lr_TXED.init(getGlobal());
    	
    	String Lr_KeepTXED_sharecode = null;
    	Date Lr_KeepTXED_xdate = null;
    	Date Lr_KeepTXED_closedate = null;
    	String Lr_KeepTXED_newsharecode = null;
    	Date Lr_KeepTXED_xtradedate = null;
    	Date Lr_KeepTXED_exrefdate = null;
    	int Lr_KeepTXED_Seqcount = 0;
    	int i = 0;
    	
    	ResultSet rs_txed = C_SelTXED2(conn,_tomorrowdate);
    	while(rs_txed.next()){
    		Lr_TXED.fetchResult(rs_txed);
    		
    		// The first row of the result opens the first group.
    		if (Lr_KeepTXED_sharecode == null){
    			Lr_KeepTXED_sharecode = Lr_TXED.getSharecode();
    			Lr_KeepTXED_xdate = Lr_TXED.getXdate();
    			Lr_KeepTXED_closedate = C_SelTXE3(conn, Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate);
    			
    			Lr_KeepTXED_newsharecode = Lr_TXED.getNewsharecode();
    			//if XShareDateFlag = 0 -> use xtradedate as split effective date
    			//otherwise -> use xdate as split effective date
    			Lr_KeepTXED_xtradedate = Lr_TXED.getXtradedate();
    			if(fsutil.eq(PS.XShareDateFlag,"0")){
    				Lr_KeepTXED_exrefdate = Lr_TXED.getXtradedate();
    			}else{
    				Lr_KeepTXED_exrefdate = Lr_TXED.getXdate();
    			}
    			Lr_KeepTXED_Seqcount = 1;
    			Ga_TXED_seqno[1] =  Lr_TXED.getSeqno();
    		}else if(fsutil.eq(Lr_KeepTXED_sharecode,Lr_TXED.getSharecode()) && fsutil.eq(Lr_KeepTXED_xdate, Lr_TXED.getXdate()) && fsutil.eq(Lr_KeepTXED_newsharecode, Lr_TXED.getNewsharecode())){
    			i = Lr_KeepTXED_Seqcount;
    			Ga_TXED_seqno[i] =  Lr_TXED.getSeqno();
    		}else {
    			//less all avgprice & post value split
    			//if newsharecode is the same share
    			if((fsutil.eq(Lr_KeepTXED_newsharecode,Lr_KeepTXED_sharecode))&&(fsutil.eq(PS.XAvgPriceFlag,"2"))){
    				sbxp410_post_avgcost_unit(conn,refconn,Lr_KeepTXED_sharecode,Lr_KeepTXED_xdate,Lr_KeepTXED_closedate,Lr_KeepTXED_newsharecode,Lr_KeepTXED_exrefdate,Lr_KeepTXED_Seqcount,_tomorrowdate);
    			}
    			//post value for 0x to 0x and 1x to 0x
    			sbxp410_post_1Xto0X(conn,refconn,Lr_KeepTXED_sharecode,Lr_KeepTXED_xdate,Lr_KeepTXED_newsharecode,Lr_KeepTXED_xtradedate,Lr_KeepTXED_exrefdate,Lr_KeepTXED_Seqcount,_tomorrowdate,"0");
    			
    			//update mcsm
    			Ex_UpdMCSM2(conn,Lr_TXED.getNewsharecode());
    			// Starts the next group from the row that ended the previous one.
    			Lr_KeepTXED_sharecode = Lr_TXED.getSharecode();
    			Lr_KeepTXED_xdate = Lr_TXED.getXdate();
    			Lr_KeepTXED_closedate = C_SelTXE3(conn, Lr_KeepTXED_sharecode, Lr_KeepTXED_xdate);
    			Lr_KeepTXED_newsharecode = Lr_TXED.getNewsharecode();
    			Lr_KeepTXED_xtradedate = Lr_TXED.getXtradedate();
    			if(fsutil.eq(PS.XShareDateFlag,"0")){
    				Lr_KeepTXED_exrefdate = Lr_TXED.getXtradedate();
    			}else{
    				Lr_KeepTXED_exrefdate = Lr_TXED.getXdate();
    			}
    			Lr_KeepTXED_Seqcount = 1;
    			Ga_TXED_seqno[1] =  Lr_TXED.getSeqno();
    		}
    	}
    	rs_txed.close();
    }
    
    /**
     * Rebuilds MXED for one share on every TXE row returned for _pdate. Old MXED rows and any
     * cscmpur09 rows are cleared before the rebuild.
     */
    public void main_recalmxed(Connection conn,Connection refconn,String _sharecode,Date _pdate)throws Exception{
    	TXEContent Lr_TXE = new TXEContent();
    	Lr_TXE.init(getGlobal());
    	TXEDContent Lr_TXED = new TXEDContent();
    	Lr_TXED.init(getGlobal());
    	MXEContent Lr_MXE = new MXEContent();
    	Lr_MXE.init(getGlobal());
    	ResultSet rs_txe = null;
    	ResultSet rs_txed = null;
    	ResultSet rs_mxe = null;
    	BigDecimal _custtotunit = G_zero;
    	BigDecimal _comptotunit = G_zero;
    	
    	//retrieve xdate
    	rs_txe = C_SelTXE5(conn,_sharecode,_pdate);
    	while(rs_txe.next()){
    		Lr_TXE.fetchResult(rs_txe);
    		
    		G_msg = "Recalculate Share ["+Lr_TXE.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXE.getXdate(),"dd/MM/yyyy")+"]";
    		dumpLog(G_msg);
    		G_Xtype = xlib.findX_defaultxtype(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),"XE",_pdate);
    		if(Lr_TXE.getXtreftype() == null){	
    			Lr_TXE.setXtreftype(G_XT_reftype);
    			Lr_TXE.setXtrefdate(Lr_TXE.getXdate());
    			Lr_TXE.setXtrefno(grefer.generateRefNo("#####", G_XT_reftype, Lr_TXE.getXdate().toString()));
    			Ex_UpdTXE1(conn,Lr_TXE.getXtreftype(),Lr_TXE.getXtrefdate(),Lr_TXE.getXtrefno(),Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    		}else{	
    			//del out cscmpur09
    			//delete cscmpur09 in old transactionno, stockcode
    			sbxp410_delete_cscmpur09(conn,Lr_TXE.getXtreftype(),Lr_TXE.getXtrefdate(),Lr_TXE.getXtrefno(),"*");    			
    		}
    		
    		//del mxed
    		Ex_DelMXED1(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    		    		 
    		//find detail
    		rs_txed = C_SelTXED1(conn,Lr_TXE.getSharecode(), Lr_TXE.getXdate());
    		while(rs_txed.next()){
				Lr_TXED.fetchResult(rs_txed);				
				
				G_msg = "### Sharecode ["+Lr_TXED.getSharecode()+"] Xdate ["+bformat.formatDate(Lr_TXED.getXdate(),"dd/MM/yyyy")+"] Seq ["+Lr_TXED.getSeqno()+"] ###";
				dumpLog(G_msg);
    			
    			//Prepare margin value -> create from select
    			rs_mxe = C_SelMXE1(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate());
    			while(rs_mxe.next()){
    				Lr_MXE.fetchResult(rs_mxe);
    				if(Lr_TXED.getSeqno() == 1){
    					_custtotunit = Lr_MXE.getCustunitbfxe().add(Lr_MXE.getCustunitdep()).subtract(Lr_MXE.getCustunitwd());
    					_comptotunit = Lr_MXE.getCompunitbfxe().add(Lr_MXE.getCompunitdep()).subtract(Lr_MXE.getCompunitwd());
    					//duty
    					Lr_MXE.setCustduty(sbxp410_cal_xrduty(conn,refconn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_custtotunit));
    					Lr_MXE.setCompduty(sbxp410_cal_xrduty(conn,refconn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_comptotunit));
    					//fee
    					Lr_MXE.setCustfee(sbxp410_cal_xrfee(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_custtotunit));
    					Lr_MXE.setCompfee(sbxp410_cal_xrfee(conn,Lr_TXE.getSharecode(),Lr_TXE.getXdate(),_comptotunit));	
    				}
    				
    				create_mxed(conn, Lr_TXED, Lr_MXE);	
    			}
    			rs_mxe.close();
    			sbxp410_create_mxed00XT(conn, Lr_TXE, Lr_TXED, "1");
    		}
    		rs_txed.close();
    		
    		// MXE 00 is rebuilt after all details, while main_post_calmxed rebuilds it before
    		// them.
    		sbxp410_post_createmxe00(conn, Lr_TXE, _pdate, "0");
    	}
    	rs_txe.close();
    }

}
