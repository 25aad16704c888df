/*
 * Posts share-certificate movements for one reference (type, date, number) from the JPS journal
 * into the MPS certificate master. A deposit inserts MPS rows for each JPS certificate, one per
 * sheet when a certificate has several. A withdrawal marks the matching open MPS rows as withdrawn
 * and inserts a new open row for any units left over. Both paths then stamp the JPS row's post
 * date. Failed checks write a message with dumpLog and call abort(). initial must run first so PS
 * is set.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JPSContent;
import com.fs.dev.smart.db.MPSContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBSP020S5 extends SBAPostUnit {

  /**
   * Text of the latest error message, rebuilt before each dumpLog call; it is written here and
   * never read back for decisions.
   */
  private String  G_msg        = "";


  public SBSP020S5() {
    this(null);
  }

  public SBSP020S5(GlobalBean global) {
    super("SBSP020S5");
    setGlobalBean(global);
  }


  // -------------------------------------------------
  // query data
  private ResultSet C_Certno(Connection conn, String _reftype, Date _refdate, String _refno) throws Exception {
      // Selects all JPS rows of one reference, ordered by certificate number so sheets and
      // certificates are posted in ascending order; the caller closes the ResultSet.
      KnSQL knsql = new KnSQL(this);

      knsql.append("select * ");
      knsql.append("  from jps ");
      knsql.append(" where s_refdate = ?s_refdate ");
      knsql.append("   and s_refno   = ?s_refno ");
      knsql.append("   and s_reftype = ?s_reftype ");
      knsql.append(" order by s_certno ");

      knsql.setParameter("s_refdate", _refdate);
      knsql.setParameter("s_refno", _refno);
      knsql.setParameter("s_reftype", _reftype);

      return knsql.executeQuery(conn);
  }

  /**
   * Only rows with a null s_wddate count, i.e. units not yet withdrawn; one certificate can have
   * several such rows, told apart by s_seqno.
   */
  private ResultSet C_SelMPS(Connection conn, String _certno, String _sharecode) throws Exception {
      KnSQL knsql = new KnSQL(this);

      knsql.append("select * ");
      knsql.append("  from mps ");
      knsql.append(" where s_certno    = ?s_certno ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.append("   and s_wddate is null ");

      knsql.setParameter("s_certno", _certno);
      knsql.setParameter("s_sharecode", _sharecode);

      return knsql.executeQuery(conn);
  }


  // -------------------------------------------------
  // update data
  private void Ex_UpdateJPS(Connection conn, Date _pdate, JPSContent Lr_JPS) throws Exception {
	      // The certificate number is part of the key, so Lr_JPS must carry the certificate number
	      // as read from the JPS row, not one advanced for later sheets.
	      KnSQL knsql = new KnSQL(this);

	      knsql.append("update jps set s_postdate = ?s_postdate ");
	      knsql.append(" where s_refdate = ?s_refdate ");
	      knsql.append("   and s_refno   = ?s_refno ");
	      knsql.append("   and s_reftype = ?s_reftype ");
	      knsql.append("   and s_certno  = ?s_certno ");

	      knsql.setParameter("s_postdate", _pdate);
	      knsql.setParameter("s_refdate", Lr_JPS.getRefdate());
	      knsql.setParameter("s_refno", Lr_JPS.getRefno());
	      knsql.setParameter("s_reftype", Lr_JPS.getReftype());
	      knsql.setParameter("s_certno", Lr_JPS.getCertno());

	      knsql.executeUpdate(conn);
  }

  /**
   * The WHERE clause includes s_seqno, so exactly the one matched MPS row receives the withdrawal
   * fields; all other columns keep their stored values.
   */
  private void Ex_UpdateMPS(Connection conn, MPSContent Lr_MPS) throws Exception {
	    KnSQL knsql = new KnSQL(this);

	    knsql.append("update mps ");
	    knsql.append("   set s_wddate     = ?s_wddate, ");
	    knsql.append("       s_wdunit     = ?s_wdunit, ");
	    knsql.append("       s_wdreftype  = ?s_wdreftype, ");
	    knsql.append("       s_wdrefdate  = ?s_wdrefdate, ");
	    knsql.append("       s_wdrefno    = ?s_wdrefno, ");
	    knsql.append("       s_wdcusttype = ?s_wdcusttype, ");
	    knsql.append("       s_wdcustacct = ?s_wdcustacct, ");
	    knsql.append("       s_wdcustcode = ?s_wdcustcode, ");
	    knsql.append("       s_wdaccount  = ?s_wdaccount ");
	    knsql.append(" where s_sharecode  = ?s_sharecode ");
	    knsql.append("   and s_certno  = ?s_certno ");
	    knsql.append("   and s_reftype = ?s_reftype ");
	    knsql.append("   and s_refdate = ?s_refdate ");
	    knsql.append("   and s_refno   = ?s_refno ");
	    knsql.append("   and s_seqno   = ?s_seqno ");

	    knsql.setParameter("s_wddate", Lr_MPS.getWddate());
	    knsql.setParameter("s_wdunit", Lr_MPS.getWdunit());
	    knsql.setParameter("s_wdreftype", Lr_MPS.getWdreftype());
	    knsql.setParameter("s_wdrefdate", Lr_MPS.getWdrefdate());
	    knsql.setParameter("s_wdrefno", Lr_MPS.getWdrefno());
	    knsql.setParameter("s_wdcusttype", Lr_MPS.getWdcusttype());
	    knsql.setParameter("s_wdcustacct", Lr_MPS.getWdcustacct());
	    knsql.setParameter("s_wdcustcode", Lr_MPS.getWdcustcode());
	    knsql.setParameter("s_wdaccount", Lr_MPS.getWdaccount());
	    knsql.setParameter("s_sharecode", Lr_MPS.getSharecode());
	    knsql.setParameter("s_certno", Lr_MPS.getCertno());
	    knsql.setParameter("s_reftype", Lr_MPS.getReftype());
	    knsql.setParameter("s_refdate", Lr_MPS.getRefdate());
	    knsql.setParameter("s_refno", Lr_MPS.getRefno());
	    knsql.setParameter("s_seqno", Lr_MPS.getSeqno());

	    knsql.executeUpdate(conn);
  }


  // --------------------------------------
  // general subprogram
  private void prepareTCC2(Connection conn) throws Exception {
  }


  // -------------------------------------------------
  // utility
  private String sbsp020_5_get_certificate(String _oldstr) {
	// Returns the certificate number that follows _oldstr: the digit run is read as an int,
	// incremented, and written back at the same width with any text before and after it kept, e.g.
	// "A0099" gives "A0100".
	int i, j;
    String c;
    String _newstr = null;
    String _number = "";
    int _oldleng = 0;
    int p1, p2, number_cnt;

    if (_oldstr != null)
      _oldleng = _oldstr.length();
    i = 0;
    j = 1;
    c = null;
    p1 = 0;
    p2 = _oldleng + 1;
    number_cnt = 0;

    // p1 is the 1-based position of the first digit; later digits are appended to _number, and p2
    // is set at a non-digit after the run, otherwise it stays one past the end.
    for ( i = 1; i <= _oldleng; i++ ) {
    	c = _oldstr.substring(i-1, i);
    	if ( p1 == 0) {
    		if (fsutil.ge(c, "0") && fsutil.le(c, "9")) { // numeric
    			p1 = i;
    			_number = _number.trim() + c;
    		}
    	} else {
    		if (fsutil.ge(c, "0") && fsutil.le(c, "9")) { // numeric
    			_number = _number.trim() + c;
    			number_cnt ++;
    		} else {
    			p2 = i;
            }
    	}
    }

    // The incremented value is zero-padded to 15 characters so the tail can be cut to the old
    // width; a null or digit-free input leaves _number empty and Integer.parseInt throws
    // NumberFormatException, as it also does for runs beyond int range.
    _number = bformat.formatDecimal(Integer.parseInt(_number) + 1, "000000000000000"); // (max_number + 1)
    j = _number.length();

    // Trace "0099X": p1=1, p2=5, _number "000000000000100", j=15, substring(11,15) gives "0100".
    // For "A0099", p1=2, p2=6, giving "A" + "0100". A carry past the old width is cut off, so "99"
    // becomes "00".
    if ( p1 == 1 ) {
    	_newstr = _number.substring(j - p2 + 2 - 1, j);
    } else {
    	_newstr = _oldstr.substring(0, p1 - 1) + _number.substring(j - p2 + p1, j);
    }
    j = _oldleng;
    // Re-attaches the text from position p2 to the end, e.g. the "X" of "0099X".
    if (p2 <= j)
      _newstr = _newstr.trim() + _oldstr.substring(p2 - 1, j);

    return _newstr;
  }

  /**
   * Next sequence number for a certificate of a share: max(s_seqno) over all its MPS rows,
   * withdrawn ones included, plus one. With no rows the max is SQL null, getInt returns 0, and the
   * result is 1.
   */
  private int sbsp020_5_get_seqno(Connection conn,
  		String _sharecode, String _certno) throws Exception {
      int _seqno = 0;
      KnSQL knsql = new KnSQL(this);
      ResultSet rs_mps = null;
      
      knsql.append("select max(s_seqno) s_seqno ");
      knsql.append("  from mps ");
      knsql.append(" where s_certno    = ?s_certno ");
      knsql.append("   and s_sharecode = ?s_sharecode ");

      knsql.setParameter("s_certno", _certno);
      knsql.setParameter("s_sharecode", _sharecode);

      rs_mps = knsql.executeQuery(conn);
    
      if (rs_mps != null && rs_mps.next())
      	_seqno = rs_mps.getInt("s_seqno");
      
      rs_mps.close();
      
      _seqno ++;

      return _seqno;
  }

  /**
   * Withdraws Lr_JPS's useunit from the open MPS rows of its certificate. Lr_JPS.useunit is
   * reduced in place. Any shortfall, a unit mismatch or a missing certificate is logged and
   * aborted.
   */
  private void sbsp020_5_post_matchMPS(Connection conn, SubJSHContent Sub_JSH,
        JPSContent Lr_JPS, Date _pdate) throws Exception {
    MPSContent Lr_MPS = new MPSContent();
    Lr_MPS.init(getGlobal());
    MPSContent Lr_MPS_remain = new MPSContent();
    Lr_MPS_remain.init(getGlobal());
    ResultSet rs_mps = null;
    boolean _found = false;

    rs_mps = C_SelMPS(conn, Lr_JPS.getCertno(), Sub_JSH.getSharecode());
    while (rs_mps.next()) {
      _found = true;
      Lr_MPS.fetchResult(rs_mps);
      // A row whose unit differs from the JPS unit is logged and abort() is called, then the row
      // is skipped; it still sets _found.
      if (!fsutil.eq(Lr_MPS.getUnit(), Lr_JPS.getUnit())) {
        G_msg = "** Error** Refer [" +Lr_JPS.getReftype()+ "-" +
            bformat.formatDate(Lr_JPS.getRefdate(), "yyyyMMdd") +
            "-" +Lr_JPS.getRefno() + "]" + "  Certificate No [" +
            Lr_JPS.getCertno() + "] Withdraw Unit <> Unit In MPS";
        dumpLog(G_msg);
        abort();
        continue;
      }

      // A second copy of the same row, keeping its original useunit and null s_wddate, becomes the
      // open row for any units not withdrawn.
      Lr_MPS_remain.fetchResult(rs_mps);

      Lr_MPS.setWddate(_pdate);
      // Withdraws no more than either side holds, e.g. JPS 300 and MPS 1000 gives 300.
      Lr_MPS.setWdunit(Lr_JPS.getUseunit().min(Lr_MPS.getUseunit()));
      Lr_MPS.setWdreftype(Sub_JSH.getReftype());
      Lr_MPS.setWdrefdate(Sub_JSH.getRefdate());
      Lr_MPS.setWdrefno(Sub_JSH.getRefno());
      Lr_MPS.setWdcusttype(Sub_JSH.getCusttype());
      Lr_MPS.setWdcustacct(Sub_JSH.getCustacct());
      Lr_MPS.setWdcustcode(Sub_JSH.getCustcode());
      Lr_MPS.setWdaccount(Sub_JSH.getAccount());

      Ex_UpdateMPS(conn, Lr_MPS);

      // Continuing the example, JPS useunit drops to 0 and the remainder becomes 1000 - 300 = 700,
      // which is inserted as a new open row.
      Lr_JPS.setUseunit(Lr_JPS.getUseunit().subtract(Lr_MPS.getWdunit()));
      Lr_MPS_remain.setUseunit(Lr_MPS_remain.getUseunit().subtract(Lr_MPS.getWdunit()));
      if (fsutil.gt(Lr_MPS_remain.getUseunit(), BigDecimal.ZERO)) {
    	// A fresh seqno keeps the inserted row from reusing the key of the row just marked
    	// withdrawn.
    	Lr_MPS_remain.setSeqno(
          sbsp020_5_get_seqno(conn, Lr_MPS_remain.getSharecode(), Lr_MPS_remain.getCertno()) );
        Lr_MPS_remain.insert(conn);
      }
    }

    rs_mps.close();

    // No open MPS row exists for this certificate and share code.
    if (!_found) {
      G_msg = "Error!!! Certificate No Not Found in MPS";
      dumpLog(G_msg);
      G_msg = "Refer [" +Lr_JPS.getReftype()+ "-" +
          bformat.formatDate(Lr_JPS.getRefdate(), "yyyyMMdd") +
          "-" +Lr_JPS.getRefno() + "]" + "  Certificate No [" +
          Lr_JPS.getCertno() + "]";
      dumpLog(G_msg);
      abort();
    }

    // Units left in JPS after all rows are used mean the open MPS rows held fewer units than the
    // request.
    if (fsutil.gt(Lr_JPS.getUseunit(), BigDecimal.ZERO)) {
      G_msg = "Error!!! Useunit in JPS > Useunit in MPS ";
      dumpLog(G_msg);

      G_msg = "Refer [" +Lr_JPS.getReftype()+ "-" +
          bformat.formatDate(Lr_JPS.getRefdate(), "yyyyMMdd") +
          "-" +Lr_JPS.getRefno() + "]" + "  Certificate No [" +
          Lr_JPS.getCertno() + "]";
      dumpLog(G_msg);
      abort();
    }
 }

  // ==================================================================
  // override
  public String fetchVersion() {
	return super.fetchVersion() + SBSP020S5.class + "=$Revision: FS-20131218-103040 $\n";
  }

  // ==================================================================
  // core module
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // PS must be stored before any posting call, since the MPS and JPS beans are built against the
    // same global context.
    PS = _ps;
    prepareTCC2(conn);
  }

  /**
   * Creates MPS holdings for every JPS certificate of Sub_JSH's reference and then stamps each JPS
   * row with _pdate.
   */
  public void post_deposit_certi(Connection conn, SubJSHContent Sub_JSH,
      Date _pdate) throws Exception {
    JPSContent Lr_JPS = new JPSContent();
    Lr_JPS.init(getGlobal());
    MPSContent Lr_MPS = new MPSContent();
    Lr_MPS.init(getGlobal());
    ResultSet rs_jps = null;
    int i = 0;

    // Share, customer and reference fields are the same for every certificate, so they are set
    // once; per-certificate fields are overwritten on each row.
    Lr_MPS.setSharecode(Sub_JSH.getSharecode());
    Lr_MPS.setBranch(Sub_JSH.getBranchcode());
    Lr_MPS.setCusttype(Sub_JSH.getCusttype());
    Lr_MPS.setCustacct(Sub_JSH.getCustacct());
    Lr_MPS.setCustcode(Sub_JSH.getCustcode());
    Lr_MPS.setAccount(Sub_JSH.getAccount());
    Lr_MPS.setReftype(Sub_JSH.getReftype());
    Lr_MPS.setRefdate(Sub_JSH.getRefdate());
    Lr_MPS.setRefno(Sub_JSH.getRefno());

    rs_jps = C_Certno(conn, Sub_JSH.getReftype(), Sub_JSH.getRefdate(), Sub_JSH.getRefno());
    while (rs_jps.next()) {
      Lr_JPS.fetchResult(rs_jps);
      Lr_MPS.setCertno(Lr_JPS.getCertno());
      Lr_MPS.setHoldername(Lr_JPS.getHoldername());
      Lr_MPS.setPar(Lr_JPS.getPar());
      Lr_MPS.setEditdate(Lr_JPS.getEditdate());
      Lr_MPS.setEffdate(_pdate);
      // Taken before insert so each new MPS row gets the next free seqno for its certificate.
      Lr_MPS.setSeqno( sbsp020_5_get_seqno(conn, Lr_MPS.getSharecode(), Lr_MPS.getCertno()) );
      if (Lr_JPS.getSheetnum() > 1) { //----- split unit evenly over consecutive certificate numbers
      	// Unit is split evenly at 10 decimal places, rounded half up, e.g. 1000 units over 3
      	// sheets gives 333.3333333333 per sheet. Each sheet is inserted with its full split unit
      	// as useunit.
      	Lr_MPS.setUnit( Lr_JPS.getUnit().divide(new BigDecimal(Lr_JPS.getSheetnum()), 10, RoundingMode.HALF_UP) );
      	Lr_MPS.setUseunit( Lr_MPS.getUnit() );
      	for ( i = 1; i <= Lr_JPS.getSheetnum(); i++) {
      		Lr_MPS.insert(conn);
      		// After each insert the certificate number moves to the next one, e.g. "C001" to
      		// "C002", and its seqno is looked up for that new number.
      		Lr_MPS.setCertno(sbsp020_5_get_certificate(Lr_MPS.getCertno()));
      		Lr_MPS.setSeqno( sbsp020_5_get_seqno(conn, Lr_MPS.getSharecode(), Lr_MPS.getCertno()) );
      	}
      } else {
      	// A single-sheet certificate keeps the JPS unit and useunit unchanged.
      	Lr_MPS.setUnit(Lr_JPS.getUnit());
      	Lr_MPS.setUseunit(Lr_JPS.getUseunit());
      	Lr_MPS.insert(conn);
      }

      // update jps
      Ex_UpdateJPS(conn, _pdate, Lr_JPS);
    }

    rs_jps.close();

    return;
  }

  /**
   * Withdraws every JPS certificate of Sub_JSH's reference from MPS and then stamps each JPS row
   * with _pdate.
   */
  public void post_withdraw_certi(Connection conn, SubJSHContent Sub_JSH,
                                Date _pdate) throws Exception {
	int i = 0;  
    JPSContent Lr_JPS = new JPSContent();
    Lr_JPS.init(getGlobal());
    ResultSet rs_jps = null;
    String _certno = null;
   
    rs_jps = C_Certno(conn, Sub_JSH.getReftype(), Sub_JSH.getRefdate(), Sub_JSH.getRefno());
    while (rs_jps.next()) {
      Lr_JPS.fetchResult(rs_jps);
      _certno = Lr_JPS.getCertno();
      if (Lr_JPS.getSheetnum() > 1) { //----- split unit evenly over consecutive certificate numbers
      	// Unit and useunit are split per sheet with the same scale and rounding as the deposit
      	// path, so the unit check in the match step meets the per-sheet MPS rows.
      	Lr_JPS.setUnit( Lr_JPS.getUnit().divide(new BigDecimal(Lr_JPS.getSheetnum()), 10, RoundingMode.HALF_UP) );
      	Lr_JPS.setUseunit( Lr_JPS.getUseunit().divide(new BigDecimal(Lr_JPS.getSheetnum()), 10, RoundingMode.HALF_UP) );
      	BigDecimal _sheetuseunit = Lr_JPS.getUseunit();
      	String _firstcertno = _certno;
        
      	for ( i = 1; i <= Lr_JPS.getSheetnum(); i++) {
      		// Reset for each sheet because the match step subtracts the withdrawn units from
      		// Lr_JPS.useunit.
      		Lr_JPS.setUseunit(_sheetuseunit);
      		sbsp020_5_post_matchMPS( conn, Sub_JSH, Lr_JPS, _pdate );
      		_certno = sbsp020_5_get_certificate(_certno);
      		Lr_JPS.setCertno(_certno);
      	}
      	// Restores the first certificate number so the JPS update below finds the original JPS
      	// row.
      	Lr_JPS.setCertno(_firstcertno);
      } else {
      	sbsp020_5_post_matchMPS(conn, Sub_JSH, Lr_JPS, _pdate);
      }
      
      Ex_UpdateJPS(conn, _pdate, Lr_JPS);
    }

    rs_jps.close();
    
    return;
  }

}
