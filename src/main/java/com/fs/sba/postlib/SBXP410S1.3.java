package com.fs.sba.postlib;
import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.MXEContent;
import com.fs.dev.smart.db.MXEDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.db.TXEContent;
import com.fs.dev.smart.db.TXEDContent;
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

/**
 * Post unit for XE processing: it confirms company units across MXED purposes in a set order,
 * computes duty, applies the round-up rule to new units and builds customer MXE rows.
 */
public class SBXP410S1 extends SBAPostUnit {
	
	private AccountLibrary		alib    = new AccountLibrary();
	private StockLibrary       slib    = new StockLibrary();
	private CustomerLibrary	   custlib = new CustomerLibrary();
	private XLibrary			xlib	= new XLibrary();

	/**
	 * share and cust are overwritten by each lookup, so read them only right after the call that
	 * fills them.
	 */
	private SharecodeContent 		share 	= null;
	private CustomerNameContent	cust	= null;

    private BigDecimal	G_zero = BigDecimal.ZERO;
    private String		G_msg = "";
    private boolean		G_I_ERROR = true;
    private String		G_ConfirmXE_Seq = "0204050607424749";
    private String		G_Xtype = "XE";
	
	private void Ex_UpdMXED3(Connection conn, MXEDContent Lr_MXED) throws Exception {
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxed ");
		knsql.append("   set s_custunitconfirm    = ?s_custunitconfirm, ");
		knsql.append("       s_custunitnew        = ?s_custunitnew, ");
		knsql.append("       s_compunitconfirm    = ?s_compunitconfirm, ");
		knsql.append("       s_compunitnew        = ?s_compunitnew ");
		knsql.append(" where s_sharecode          = ?s_sharecode ");
		knsql.append("   and s_xdate              = ?s_xdate ");
		knsql.append("   and s_account            = ?s_account ");
		knsql.append("   and s_purpose            = ?s_purpose ");
		knsql.append("   and s_seqno              = ?s_seqno ");

		knsql.setParameter("s_custunitconfirm", Lr_MXED.getCustunitconfirm());
		knsql.setParameter("s_custunitnew",     Lr_MXED.getCustunitnew());
		knsql.setParameter("s_compunitconfirm", Lr_MXED.getCompunitconfirm());
		knsql.setParameter("s_compunitnew",     Lr_MXED.getCompunitnew());
		knsql.setParameter("s_sharecode",       Lr_MXED.getSharecode());
		knsql.setParameter("s_xdate",           Lr_MXED.getXdate());
		knsql.setParameter("s_account",         Lr_MXED.getAccount());
		knsql.setParameter("s_purpose",         Lr_MXED.getPurpose());
		knsql.setParameter("s_seqno",           Lr_MXED.getSeqno());

		knsql.executeUpdate(conn);
	}
	
	/**
	 * Writes the confirmed company units and sets s_custconfirmflag to '1'. The row is keyed by
	 * sharecode, xdate, account, purpose and seqno.
	 */
	private void Ex_UpdMXED4(Connection conn, BigDecimal _compunitconfirm, String _sharecode, Date _xdate, String _account, String _purpose, int _seqno) throws Exception {
		
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mxed ");
		knsql.append("   set s_compunitconfirm = ?s_compunitconfirm, ");
		knsql.append("       s_custconfirmflag = '1' ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.append("   and s_seqno     = ?s_seqno ");
		
		knsql.setParameter("s_compunitconfirm", _compunitconfirm);
		knsql.setParameter("s_sharecode",       _sharecode);
		knsql.setParameter("s_xdate",           _xdate);
		knsql.setParameter("s_account",         _account);
		knsql.setParameter("s_purpose",         _purpose);
		knsql.setParameter("s_seqno",           _seqno);
		
		knsql.executeUpdate(conn);
	}

	private void Ex_UpdMXED7(Connection conn, String _exreftype, Date _exrefdate, String _exrefno, String _sharecode, Date _xdate, String _account, String _purpose, int _seqno) throws Exception {
		
		KnSQL knsql = new KnSQL(this);

		knsql.append("update mxed ");
		knsql.append("   set s_exreftype = ?s_exreftype, ");
		knsql.append("       s_exrefdate = ?s_exrefdate, ");
		knsql.append("       s_exrefno   = ?s_exrefno ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_account   = ?s_account ");
		knsql.append("   and s_purpose   = ?s_purpose ");
		knsql.append("   and s_seqno     = ?s_seqno ");

		knsql.setParameter("s_exreftype", _exreftype);
		knsql.setParameter("s_exrefdate", _exrefdate);
		knsql.setParameter("s_exrefno",   _exrefno);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate",     _xdate);
		knsql.setParameter("s_account",   _account);
		knsql.setParameter("s_purpose",   _purpose);
		knsql.setParameter("s_seqno",     _seqno);
		
		knsql.executeUpdate(conn);
	}

	/**
	 * Has no account or seqno in its key, so every txe row for the sharecode and xdate gets the
	 * same reference.
	 */
	private void Ex_UpdTXE1(Connection conn, String _xtreftype, Date _xtrefdate, String _xtrefno, String _sharecode, Date _xdate) throws Exception {
		
		KnSQL knsql = new KnSQL(this);

		knsql.append("update txe ");
		knsql.append("   set s_xtreftype = ?s_xtreftype, ");
		knsql.append("       s_xtrefdate = ?s_xtrefdate, ");
		knsql.append("       s_xtrefno   = ?s_xtrefno ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");

		knsql.setParameter("s_xtreftype", _xtreftype);
		knsql.setParameter("s_xtrefdate", _xtrefdate);
		knsql.setParameter("s_xtrefno",   _xtrefno);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate",     _xdate);

		knsql.executeUpdate(conn);
	}

	private void Ex_UpdTXED1(Connection conn, String _reftype, Date _refdate, String _refno, String _sharecode, Date _xdate, int _seqno) throws Exception {
		KnSQL knsql = new KnSQL(this);

		knsql.append("update txed ");
		knsql.append("   set s_reftype   = ?s_reftype, ");
		knsql.append("       s_refdate   = ?s_refdate, ");
		knsql.append("       s_refno     = ?s_refno ");
		knsql.append(" where s_sharecode = ?s_sharecode ");
		knsql.append("   and s_xdate     = ?s_xdate ");
		knsql.append("   and s_seqno     = ?s_seqno ");

		knsql.setParameter("s_reftype",   _reftype);
		knsql.setParameter("s_refdate",   _refdate);
		knsql.setParameter("s_refno",     _refno);
		knsql.setParameter("s_sharecode", _sharecode);
		knsql.setParameter("s_xdate",     _xdate);
		knsql.setParameter("s_seqno",     _seqno);

		knsql.executeUpdate(conn);
	}
	
	private String G_LASTXENAME 	= "0";
	private String G_XRPP2IFIS 	= null;
    
    private void prepareTCC2(Connection conn) throws Exception {
    	G_LASTXENAME = dblib.getTCC2String(conn, "LASTXENAME", "XSYSTEM", PS.KNDATE);
    	// A blank or missing LASTXENAME counts as "0". For a last exercise, that puts the net
    	// units on the company side in sbxp410_create_custmxerecord.
    	if(G_LASTXENAME == null || G_LASTXENAME.trim().equals(""))
    		G_LASTXENAME = "0";
    	
    	// A blank XECNFSEQ falls back to the same default as the field initializer, so the confirm
    	// walk always has a sequence.
    	G_ConfirmXE_Seq = dblib.getTCC2String(conn, "XECNFSEQ", "REFERENCE", PS.KNDATE);
    	if(G_ConfirmXE_Seq == null || G_ConfirmXE_Seq.trim().equals(""))
    		G_ConfirmXE_Seq = "0204050607424749";
    	
    	// Create Dataup table
    	if(fsutil.eq(getPostflag(), "5")) { 
			createTable_dataUP(conn);
			
			// G_XRPP2IFIS is set only for post flag "5", and a blank value maps to null, so
			// callers only need to test for null.
			G_XRPP2IFIS = dblib.getTCC2String(conn, "XEPP2IFIS", "XSYSTEM", PS.KNDATE);
			if(G_XRPP2IFIS == null || G_XRPP2IFIS.trim().equals("")) 
				G_XRPP2IFIS = null;
		}
		
    	// Create custodian table
    	createCustodianTab4(conn);
    }
    
    /** XE Confirm Section. */
	private void sbxp410_auto_xeconfirm_cust(Connection conn, TXEDContent Lr_TXED, Date _pdate) throws Exception {

        // Local variables
		MXEDContent Lr_MXED10 = new MXEDContent();
		// One content object per cursor is reused for every fetched row, so copy values out before
		// the next fetch.
		Lr_MXED10.init(getGlobal());
		MXEDContent Lr_MXED11= new MXEDContent();
		Lr_MXED11.init(getGlobal());
        String  _account      = null;
        String  _workpurpose    = null;
        BigDecimal _confirmunit = G_zero;

        ResultSet	rs_mxed10	= C_SelMXED10(conn, Lr_TXED.getSharecode(), Lr_TXED.getXdate()); // MXED10c
		while(rs_mxed10.next()) {
			Lr_MXED10.fetchResult(rs_mxed10);
			
            // The pool of units to hand out is reset for each MXED10 row. Units left over after
            // the last purpose are dropped.
            _confirmunit = Lr_MXED10.getCompunitconfirm();
			dumpLog(" ");
			G_msg = "Before ConfirmXE Cust " + Lr_MXED10.getCustacct() + "-" + Lr_MXED10.getCustcode() + " Pur [" + Lr_MXED10.getPurpose() + "]";
			dumpLog(G_msg);
            // Walk the confirm sequence two characters (one purpose) at a time
            for (int i = 1; i <= G_ConfirmXE_Seq.length() - 1; i+=2) {
                // The check runs once per purpose, not per row. Rows later in the same purpose
                // still get updated with 0 confirmed once the pool is empty.
                if (fsutil.le(_confirmunit, G_zero)) {
					G_msg = "*** Sum Confirmunit <= 0 ***";	
					dumpLog(G_msg);
					break;
                }
                _workpurpose = G_ConfirmXE_Seq.substring(i - 1, i + 1);
                _account = Lr_MXED10.getAccount();
				G_msg = "Auto confirm to Pur [" + _workpurpose + "]";	
				dumpLog(G_msg);
                ResultSet	rs_mxed11 	= C_SelMXED11(conn, Lr_TXED.getSharecode(), Lr_TXED.getXdate(), _account, _workpurpose, Lr_MXED10.getSeqno()); // MXED11c
				while(rs_mxed11.next()) {
					Lr_MXED11.fetchResult(rs_mxed11);
                    // Both branches give the smaller of the remaining pool and the row's new
                    // units. With pool 300 and rows of 200 and 150, the rows get 200 and 100.
                    if (fsutil.lt(_confirmunit, Lr_MXED11.getCompunitnew())) {
                    	Lr_MXED11.setCompunitconfirm(_confirmunit);
                    } else {
                    	Lr_MXED11.setCompunitconfirm(_confirmunit.min(Lr_MXED11.getCompunitnew()));
                    }
                    _confirmunit = _confirmunit.subtract(Lr_MXED11.getCompunitconfirm());
					G_msg = "Compunitconfirm [" + Lr_MXED11.getCompunitconfirm() + "]";	
					dumpLog(G_msg);
					Ex_UpdMXED4(conn, Lr_MXED11.getCompunitconfirm(), Lr_MXED11.getSharecode(), Lr_MXED11.getXdate(),
							Lr_MXED11.getAccount(), Lr_MXED11.getPurpose(), Lr_MXED11.getSeqno());                                      
                } // end while(rs_mxed11)
                rs_mxed11.close();
            }             // end for G_ConfirmXE_Seq
        }                   // end while(rs_mxed10)
		rs_mxed10.close();
    }
    
    private BigDecimal	sbxp410_cal_xrduty(Connection conn, Connection refconn, String _sharecode, Date _xdate, BigDecimal _unit) throws Exception {
        BigDecimal		_result    = G_zero;
        String 			_dutyflag  = null;
        BigDecimal		_par       = G_zero;
        BigDecimal		_closeprice= G_zero;
        Date 			_bfxdate   = null;
        BigDecimal 		_tempduty  = G_zero;

		share       = slib.getSharecodeInfo(conn, _sharecode);
        _dutyflag   = share.getDutyflag();

        // Duty is charged only when the share is not XA and its dutyflag is "1"; otherwise it
        // stays zero.
        if ((!sbxp410_is_xa_sharecode(conn, _sharecode, _xdate)) && fsutil.eq(_dutyflag, "1")) {
			_bfxdate = dblib.getDimTime(refconn, _xdate, -1);
            _closeprice = slib.getClosePrice(conn, _sharecode, _bfxdate);
            _par        = new BigDecimal(share.getPar());
            // The base is the higher of the close price from the getDimTime day -1 and par, per
            // thousand. 5000 units at close 12 and par 10 give 60. Dividing by 1000 always
            // terminates, so divide needs no scale.
            if (fsutil.gt(_closeprice, _par)) {
                _result = _unit.multiply( _closeprice.divide(ONE_THOUSAND)); //(_unit * (_closeprice / 1000));
            }
            else {
                _result = _unit.multiply(_par.divide(ONE_THOUSAND)); //(_unit * (_par / 1000));
            }
		}
        _tempduty = _result;
        if (fsutil.lt(_tempduty, _result)) {
            _result = _tempduty.add(BigDecimal.ONE) ; //(_tempduty + 1);
        }
        if (_result == null)
            _result = G_zero;
        return _result;
    }

    private BigDecimal	sbxp410_cal_xrfee(Connection conn, String _sharecode, Date _xdate, BigDecimal _unit) {
    	BigDecimal _result = G_zero;
        return _result;
    }

    private BigDecimal	sbxp410_check_roundup(BigDecimal _totunit, BigDecimal _old, BigDecimal _new, BigDecimal _roundup, String _roundupflag) throws Exception {
        BigDecimal		_unit    = G_zero;
        BigDecimal		_newunit = G_zero;
        BigDecimal		_intunit = G_zero;
        BigDecimal	_result  = G_zero;

        if (fsutil.eq(_roundupflag, "1")) {
			// Flag "1" measures the leftover as the fractional part of totunit/old, to 10 places.
			// Flags "0" and "2" use the integer remainder, so _roundup is on a different scale for
			// each flag.
			_intunit = fsutil.roundDecimal( _totunit.divide(_old, 10, RoundingMode.HALF_UP), "D", 0);
            _unit = _totunit.divide(_old, 10, RoundingMode.HALF_UP).subtract(_intunit);
        } else
        if (butil.isInset(_roundupflag, "0,2")) {
            _unit = _totunit.remainder(_old);
        } else {
			G_msg = "Unknown roundupflag[" + _roundupflag + "]";	
			dumpLog(G_msg);
            // Any other flag aborts the post. An _old of zero throws ArithmeticException in the
            // divide or remainder.
            abort();
        }
        // A _roundup of zero turns rounding off entirely, even when there is a leftover.
        if (fsutil.ge(_unit, _roundup) && !fsutil.eq(_roundup, G_zero)) {
            _result = BigDecimal.ONE; /* (0+1) */
        }
        if (butil.isInset(_roundupflag, "0,1")) {
            // new/old is fixed at 10 places HALF_UP before multiplying, so new 1 and old 3 gives
            // 0.3333333333. With totunit 1000, old 10, new 3 and no round-up, the result is 300.
            _newunit = fsutil.roundDecimal( _totunit.multiply( _new.divide(_old, 10, RoundingMode.HALF_UP) ).add( _result ) , "D", 0);
        }
        else {
            if (fsutil.eq(_roundupflag, "2")) {
                // Flag "2" applies the ratio only to whole blocks of old plus the round-up block:
                // (100 + 0) * 3 = 300.
                _intunit = fsutil.roundDecimal(_totunit.divide(_old, 10, RoundingMode.HALF_UP),"D", 0);
                _newunit = fsutil.roundDecimal( _intunit.add( _result ).multiply(_new), "D", 0); 
            }
        }
        return _newunit;
    }

	private MXEContent sbxp410_create_custmxerecord(Connection conn, Connection refconn, MCSMContent Lr_MCSM, TXEContent Lr_TXE,
                                     String fn_flag, String _sonpurpose, String _ccustacct, Date _pdate) throws Exception {
        String 	_xename     = null;
		MXEContent	Lr_MXE = new MXEContent();
		Lr_MXE.init(getGlobal());

        share = slib.getSharecodeInfo(conn, Lr_MCSM.getSharecode());
		String _xchgmkt = share.getXchgmkt();
		String _board  = share.getBoard();
		// Trading info below is looked up on this getDimTime day -1 from xdate, not on the posting
		// date.
		Date _tempdate = dblib.getDimTime(refconn, Lr_TXE.getXdate(), -1);
        _xename = xlib.find_Xname(conn, refconn, _ccustacct, Lr_MCSM.getCustcode(), _xchgmkt, _board, G_Xtype, Lr_MCSM.getPurpose(), _pdate);
        // While G_I_ERROR is true, a missing XE name is logged and treated as "1", which takes the
        // customer exercise branch. Otherwise the post aborts.
        if (_xename == null) {
			G_msg= "Not Found XEname flag of Account No. [" + Lr_MCSM.getAccount() + "] Share [" + Lr_MCSM.getSharecode() + "]";
			if(G_I_ERROR) {
				dumpLog(G_msg);
				G_msg= "Xchgmkt [" + _xchgmkt + "] in TCAX."; 
				dumpLog(G_msg);
				_xename = "1";
			}
			else {
				dumpLog("Xchgmkt [" + _xchgmkt + "] in TCAX. " + G_msg); 
				abort();
			}
        } // end if _xename == null

        // Create MXE
        Lr_MXE.setSharecode(Lr_TXE.getSharecode());
        Lr_MXE.setXdate(Lr_TXE.getXdate());
        Lr_MXE.setClosedate(Lr_TXE.getClosedate());
		cust = custlib.getCustomerNameInfo(conn, Lr_MCSM.getCustcode());
        Lr_MXE.setCusttype(cust.getCusttype());
        Lr_MXE.setCustacct(_ccustacct);
        Lr_MXE.setCustcode(Lr_MCSM.getCustcode());
		VTACCContent vtacc = alib.getVTAccountInfo(conn, Lr_MXE.getCustacct(), Lr_MXE.getCustcode());
        Lr_MXE.setAccount(vtacc.getAccount());
        Lr_MXE.setPurpose(_sonpurpose);
		// This test comes first, so a last exercise with LASTXENAME "0" puts the net units
		// (positive - negative) on the company side whatever _xename says.
		if(fsutil.eq(Lr_TXE.getLastexerciseflag(), "1") && fsutil.eq(G_LASTXENAME, "0")) {
			Lr_MXE.setCompunitbfxe(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
			Lr_MXE.setCustunitbfxe(G_zero);
		} else if(fsutil.eq(_xename, "0")) { // Company EXER
			Lr_MXE.setCustunitbfxe(G_zero);
			Lr_MXE.setCompunitbfxe(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
		} else { // Customer EXER
			Lr_MXE.setCustunitbfxe(Lr_MCSM.getPositiveunit().subtract(Lr_MCSM.getNegativeunit()));
			Lr_MXE.setCompunitbfxe(G_zero);
		}

        Lr_MXE.setCustunitdep(G_zero);
        Lr_MXE.setCustunitwd(G_zero);
        Lr_MXE.setCustduty(G_zero);
        Lr_MXE.setCustfee(G_zero);
        Lr_MXE.setCustamt(G_zero);
        Lr_MXE.setCompunitdep(G_zero);
        Lr_MXE.setCompunitwd(G_zero);
        Lr_MXE.setCompduty(G_zero);
        Lr_MXE.setCompfee(G_zero);
        Lr_MXE.setCompamtconfirm(G_zero);
        Lr_MXE.setCompamtnew(G_zero);
        // System-created rows carry a fixed user id and branch and no edit stamp.
        Lr_MXE.setUserid("9999999999");
        Lr_MXE.setUserbranch("00");
        Lr_MXE.setEditdate(null);
        Lr_MXE.setEdittime(null);

			share = slib.getSharecodeInfo(conn, Lr_MXE.getSharecode());
			TRXContent trx = alib.getTrxInfo(conn, Lr_MXE.getAccount(), share.getXchgmkt(), _tempdate);
            Lr_MXE.setTrxbranch(trx.getTrxbranch());
            Lr_MXE.setTrxmktid(trx.getTrxmktid());
            Lr_MXE.setTrxsettleid(trx.getTrxsettleid());
            Lr_MXE.setTrxteamid(trx.getTrxteamid());

        return Lr_MXE;
    } // end sbxp410_create_custmxerecord
}
