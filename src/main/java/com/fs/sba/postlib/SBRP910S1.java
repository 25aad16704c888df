/*
 * Clears CD items due on a posting date and, depending on a switch, generates "GC" records from TM
 * references. main_autoreceive_payment zeroes every JCDD row due that date. It then walks each
 * JCDM header due that date and its JCDD references, calling gen_clearredeem for TM ones unless
 * G_ClearRedeemFlag is "2", and finally zeroes the header's remaining amount. initial must run
 * first, to set PS and load that flag from TCC2. gen_clearredeem copies a JSH row and its
 * non-contra JSM rows under a new GC reference and adds one contra JSM row.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.JSMContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;

public class SBRP910S1 extends SBAPostUnit {

	private GenerateRefer grefer;
	private String G_msg;
	private BigDecimal G_zero;
	/**
	 * "2" (also the default for a missing or empty setting) skips gen_clearredeem entirely. "1"
	 * generates GC records. Any other value only checks that the JSH row exists.
	 */
	private String G_ClearRedeemFlag;

	public SBRP910S1() {
		this(null);
	}

	public SBRP910S1(GlobalBean global) {
		super("SBRP910S1");
		grefer = GenerateRefer.getInstance();
		G_zero = BigDecimal.ZERO;
		G_ClearRedeemFlag = "2";
		G_msg = "";
		setGlobalBean(global);
	}

	/**
	 * Returns the open result set of one CD's detail references; the caller iterates and closes
	 * it.
	 */
	private java.sql.ResultSet C_SelJCDD1(Connection conn,
		String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype,s_refdate,s_refno ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.setParameter("s_cdreftype",_cdreftype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns every JCDM header due on the given date; the caller iterates and closes the result
	 * set.
	 */
	private java.sql.ResultSet C_SelJCDM1(Connection conn,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_cdreftype,s_cdrefdate,s_cdrefno,s_amt ");
		knsql.append("  from jcdm ");
		knsql.append(" where s_duedate = ?s_duedate ");
		knsql.setParameter("s_duedate",_pdate);
		return knsql.executeQuery(conn);
	}

	private java.sql.ResultSet C_SelJSH(Connection conn,String _reftype,Date _refdate,String _refno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jsh ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		knsql.setParameter("s_reftype",_reftype);
		return knsql.executeQuery(conn);
	}

	/**
	 * Returns the JSM rows of one reference with the given contra flag, open for the caller to
	 * iterate and close.
	 */
	private java.sql.ResultSet C_SelJSM(Connection conn,String _reftype,Date _refdate,String _refno,String _contraflag) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jsm ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.append("   and s_contraflag = ?s_contraflag ");
		knsql.setParameter("s_refdate",_refdate);
		knsql.setParameter("s_refno",_refno);
		knsql.setParameter("s_reftype",_reftype);
		knsql.setParameter("s_contraflag",_contraflag);
		return knsql.executeQuery(conn);
	}
	
	/**
	 * Zeroes both remaining amounts on every JCDD row due that date in one statement, whatever its
	 * reference type or the flag.
	 */
	private void Ex_UpdJCDD1(Connection conn,Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdd set s_remainamt = 0, s_dueremainamt = 0 ");
		knsql.append(" where s_duedate = ?s_duedate ");
		knsql.setParameter("s_duedate",_pdate);
		knsql.executeUpdate(conn);
	}

	/**
	 * Sets the header's remaining amount to the given value and its due remaining amount to zero.
	 */
	private void Ex_UpdJCDM1(Connection conn,BigDecimal _remainamt,String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdm set s_remainamt = ?s_remainamt, s_dueremainamt = 0 ");
		knsql.append(" where s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.setParameter("s_remainamt",_remainamt);
		knsql.setParameter("s_cdreftype",_cdreftype);
		knsql.setParameter("s_cdrefdate",_cdrefdate);
		knsql.setParameter("s_cdrefno",_cdrefno);
		knsql.executeUpdate(conn);
	}

	/**
	 * Needs the JSH row of the reference: if none exists it logs the reference and calls abort.
	 * With the flag "1", the new number is the JSH user branch followed by a generated GC number.
	 * Non-contra JSM rows are copied under GC with that number, one contra JSM row is added, and a
	 * JSH copy is inserted under the GC reference.
	 */
	private void gen_clearredeem(Connection conn,String _reftype,Date _refdate,String _refno,Date _pdate) throws Exception {
		JSHContent Lr_JSH = new JSHContent();
		Lr_JSH.init(getGlobal());
		JSMContent Lr_JSM = new JSMContent();
		Lr_JSM.init(getGlobal());

		java.sql.ResultSet rs_jsm = null;
		java.sql.ResultSet rs_jsh = C_SelJSH(conn,_reftype,_refdate,_refno);
		if (rs_jsh != null && rs_jsh.next()) {
			Lr_JSH.fetchResult(rs_jsh);
			rs_jsh.close();
			// Any flag other than "1" returns here, once the row is known to exist and its result
			// set is closed.
			if (!fsutil.eq(G_ClearRedeemFlag,"1")) {
				return;
			}
			// _refno is reused for the new GC number; the original number stays available through
			// Lr_JSH.
			_refno = (new StringBuilder()).append(Lr_JSH.getUserbranch()).
				append(grefer.generateRefNo("###", "GC", String.valueOf(PS.KNDATE))).toString();
			// The contra flag is set first because the JSM query reads it back as its filter
			// value.
			Lr_JSM.setContraflag("0");
			rs_jsm = C_SelJSM(conn,Lr_JSH.getReftype(),Lr_JSH.getRefdate(),Lr_JSH.getRefno(),Lr_JSM.getContraflag());
			// Each copy keeps the fetched row's refdate and seqno; only the type and number are
			// replaced.
			while (rs_jsm.next()){
				Lr_JSM.fetchResult(rs_jsm);
				Lr_JSM.setReftype("GC");
				Lr_JSM.setRefno(_refno);
				Lr_JSM.insert(conn);
			}
			rs_jsm.close();
			// Lr_JSM still holds the last fetched row's other fields, or its init values when no
			// row matched; the setters below fix the reference, match reference, units and contra
			// flag.
			Lr_JSM.setReftype("GC");
			Lr_JSM.setRefdate(_pdate);
			Lr_JSM.setRefno(_refno);
			Lr_JSM.setSeqno(1);
			Lr_JSM.setMatreftype(Lr_JSH.getReftype());
			Lr_JSM.setMatrefdate(Lr_JSH.getRefdate());
			Lr_JSM.setMatrefno(Lr_JSH.getRefno());
			Lr_JSM.setSreftype(null);
			Lr_JSM.setSrefdate(null);
			Lr_JSM.setSrefno(null);
			Lr_JSM.setSseqno(0);
			Lr_JSM.setMatprice(G_zero);
			Lr_JSM.setMatunit(Lr_JSH.getUnit());
			Lr_JSM.setNegativeunit(G_zero);
			Lr_JSM.setContraflag("1");
			Lr_JSM.insert(conn);

			// The original reference is saved as type, yyyyMMdd date and number. This must happen
			// before the reference fields below are overwritten.
			Lr_JSH.setInotherreferno((new StringBuilder()).append(Lr_JSH.getReftype()).
			      append(bformat.formatDate(Lr_JSH.getRefdate(), "yyyyMMdd")).
			      append(Lr_JSH.getRefno()).toString());
			Lr_JSH.setTxtype("T");
			Lr_JSH.setReftype("GC");
			Lr_JSH.setRefdate(_pdate);
			Lr_JSH.setRefno(_refno);
			Lr_JSH.setUserid("9999999999");
			Lr_JSH.setLpostflag("1");
			Lr_JSH.setLpostdate(null);
			Lr_JSH.setPpostdate(null);
			Lr_JSH.setOutdmatchflag("1");	
			Lr_JSH.setOutpurpose("07");
			Lr_JSH.setRedeemdate(null);
			Lr_JSH.setEditdate(_pdate);
			Lr_JSH.setEdittime(BeanUtility.getCurrentTime());
			// The out-side customer fields are copied from the in-side ones of the same row.
			Lr_JSH.setOutcusttype(Lr_JSH.getIncusttype());
			Lr_JSH.setOutcustacct(Lr_JSH.getIncustacct());
			Lr_JSH.setOutcustcode(Lr_JSH.getIncustcode());
			Lr_JSH .setOutaccount(Lr_JSH.getInaccount());
			Lr_JSH.insert(conn);
		} else {
			// The message names the reference as type-yyyyMMdd-number.
			G_msg = (new StringBuilder()).append(_reftype).append("-").
				append(bformat.formatDate(_refdate, "yyyyMMdd")).
				append("-").append(_refno).append(" In Table JSH").toString();
			if (rs_jsh != null) rs_jsh.close();
			dumpLog(G_msg);
			abort();
		}
		return ;
	}
	
	private void prepareTCC2(Connection conn) throws Exception {
		G_ClearRedeemFlag = dblib.getTCC2String(conn, "CLEARREDEEMFLAG", "CENTER", PS.KNDATE);
		if (G_ClearRedeemFlag == null || fsutil.eq(G_ClearRedeemFlag, "")) {
			G_ClearRedeemFlag = "2";
		}
	}

	public String fetchVersion() {
		return super.fetchVersion() + SBRP910S1.class + "=$Revision: FS-20131218-103040 $" + "\n";
	}

	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		prepareTCC2(conn);
	}

	/**
	 * The JCDD zeroing runs before the header loop. Each header's remaining amount is then set to
	 * zero, because _cndn_amt is replaced by G_zero before the update.
	 */
	public void main_autoreceive_payment(Connection conn,Date _pdate) throws Exception {
		String _cdtype = null;
		Date _cddate = null;
		String _cdno = null;
		BigDecimal _cndn_amt = null;
		String _reftype = null;
		Date _refdate = null;
		String _refno = null;
		Ex_UpdJCDD1(conn,_pdate);
		java.sql.ResultSet rs_jcdd = null; 
		java.sql.ResultSet rs_jcdm  = C_SelJCDM1(conn,_pdate);
		while (rs_jcdm.next()) {
			_cdtype = rs_jcdm.getString("s_cdreftype");
			_cddate = rs_jcdm.getDate("s_cdrefdate");
			_cdno   = rs_jcdm.getString("s_cdrefno");
			_cndn_amt = rs_jcdm.getBigDecimal("s_amt");
			rs_jcdd = C_SelJCDD1(conn,_cdtype,_cddate,_cdno);
			while (rs_jcdd.next()) {
				_reftype = rs_jcdd.getString("s_reftype");
				_refdate = rs_jcdd.getDate("s_refdate");
				_refno   = rs_jcdd.getString("s_refno");
				// Only TM references are passed on, and only when the flag is not "2".
				if (fsutil.eq(_reftype,"TM") && !fsutil.eq(G_ClearRedeemFlag,"2")) {
					gen_clearredeem(conn,_reftype,_refdate,_refno,_pdate);
				}
			}															
			// Each header's detail result set is closed before that header is updated.
			rs_jcdd.close();
			_cndn_amt = G_zero;
			Ex_UpdJCDM1(conn,_cndn_amt,_cdtype,_cddate,_cdno);
		}	
		rs_jcdm.close();
	}		
}
