/*
 * Posts one day's settled amounts against cheque records. It totals unposted jrm rows that were
 * confirmed on the posting date for each cheque key, then marks the matching mcq row as printed,
 * splitting it into a new sequence when the amounts differ. After that, each printed and unposted
 * mcq row becomes payment records, jcq rows and a posted mcq row. initial must run first: it
 * builds the helper units and loads TCC2 settings into the G_ fields, which shape both the SQL
 * text and the branch choices of every later step. post_payment drives the whole flow, and any
 * inconsistency is logged and then ends in abort().
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRMContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Holds per-run state in its fields: settings loaded once by prepareTCC2, helper units built in
 * initial, and prg_msg1/prg_msg2, which carry the last message text between steps.
 */
public class SBRP671S1 extends SBAPostUnit {

	/**
	 * Replaced in initial by an instance built with the global bean; sbrp671_insert_jcm uses that
	 * instance to look up share codes.
	 */
	private StockLibrary slib = new StockLibrary();
	/**
	 * Also replaced in initial; sbrp671_post_createjcq uses it for create_msa.
	 */
	private SBRP672S1 sbrp672 = new SBRP672S1();

	//-- define global variable
	private String prg_msg1 = null;
	/**
	 * sbrp671_update_mcq sets prg_msg1 in a failing branch and logs it later, in the fallback or
	 * before abort, so the text must survive until then.
	 */
	private String prg_msg2 = null;

	//-- post useful class
	private SBRP210S1 sbrp210 = null; // Update MCQ Useful Class
	private SBRP230S1 sbrp230 = null; // Create payment

	//-- Global data define
	private BigDecimal G_ZERO     = BigDecimal.ZERO;
	/**
	 * Category key passed to every TCC2 lookup in prepareTCC2.
	 */
	private String     G_TCC_Category      = "CUSTODIAN";
	/**
	 * Pay type written onto cheques printed by this run; C_SelMCQ2 and C_SelMCQ4 also select by
	 * it.
	 */
	private String     G_PAYTYPE           = "24";
	/**
	 * Stays null when the setting is blank, and then sbrp671_post_createjcq keeps the clearing
	 * bank code from mcq.
	 */
	private String     G_DefClrBankCodeCN  = null;
	private String     G_CREATEMSA         = "1"; // Default is create MSA
	private Timestamp  G_logtime           = null; // File log time
	/**
	 * After prepareTCC2 this holds only "0" or "1"; "1" widens C_SelJRM1 and lets
	 * sbrp671_update_mcq settle mismatched amounts as an adjustment instead of splitting.
	 */
	private String     G_IMPORTSDC         = "0";
	/**
	 * After prepareTCC2 this holds only "0" or "1"; it changes the jrm grouping, the late-flag
	 * filters and the pay types selected.
	 */
	private String     G_AUTOSETTLEOUT     = "0";
	/**
	 * Null until prepareTCC2 runs; C_SelJRM1 and sbrp671_post_createjcq read it as a tolerance
	 * amount.
	 */
	private BigDecimal G_OVERALLOW         = null;
	private BigDecimal G_UNDERALLOW        = null;
	/**
	 * Not normalised: only the exact value "0" adds the upper-bound filter in C_SelJRM1, so null
	 * or any other value leaves that filter off.
	 */
	private String     G_SETTLEOVERALLOW   = null;

	/**
	 * Delegates with a null global bean; a bean must be set before initial, because initial and
	 * the content objects call getGlobal().
	 */
	public SBRP671S1() {
		this(null);
	}

	public SBRP671S1 (GlobalBean global) {
		super("SBRP671S1");
		setGlobalBean(global);
	}


	/**
	 * Returns every jcm row for one cheque sequence. No order by is given, so
	 * sbrp671_split_cheque_extra processes the rows in whatever order the database returns them.
	 */
	private ResultSet C_SelJCM1 (Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno,
			int _cdseqno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jcm ");
		knsql.append(" where s_cdrefdate    = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno      = ?s_cdrefno ");
		knsql.append("   and s_cdreftype    = ?s_cdreftype ");
		knsql.append("   and s_cdseqno      = ?s_cdseqno ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno",   _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.setParameter("s_cdseqno",   _cdseqno);

		return knsql.executeQuery(conn);
	}


	/**
	 * Builds the driving query for sbrp671_auto_prnchq, which reads columns 1 to 10 by position,
	 * so the select list must keep this order in both branches.
	 */
	private ResultSet C_SelJRM1(Connection conn, Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		if(fsutil.eq(G_IMPORTSDC,"1")) {
			knsql.append("select s_streftype,s_strefdate,s_strefno,s_cdreftype, ");
			knsql.append("       s_cdrefdate,s_cdrefno,s_cdseqno, ");
			if (fsutil.eq(G_AUTOSETTLEOUT, "1")) {
				// Rows are summed per settlement and cheque key, and the literal 1 replaces
				// s_reftype, so the AA/AS checks in sbrp671_auto_prnchq never match and every sum
				// counts as settlement.
				knsql.append("   1 s_reftype,sum(s_stamt) s_stamt,s_lateflag ");
			} else {
				knsql.append("   s_reftype, s_stamt, s_lateflag ");
			}
			knsql.append("  from jrm ");
			knsql.append(" where s_postdate is null ");
			knsql.append("   and s_cdreftype   = 'CN' ");
			knsql.append("   and s_confirmdate = ?pdate ");
			if (fsutil.eq(G_AUTOSETTLEOUT, "0")) {
				knsql.append(" and s_lateflag  = '0' ");
			}
			// Only rows whose settled units equal their units are taken.
			knsql.append("   and s_stunit      = s_unit ");
			if (fsutil.eq(G_AUTOSETTLEOUT, "0")) {
				// Under-settlement tolerance: with s_amt 1000.00 and UNDERALLOW 0.50, s_stamt must
				// be at least 999.50.
				knsql.append(" and s_stamt   >= s_amt - ?underamt ");
				// numberFormat and toBigDecimal round the tolerance to two decimals before it is
				// bound.
				knsql.setParameter("underamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_UNDERALLOW, 2)));
			}
			if (fsutil.eq(G_SETTLEOVERALLOW, "0")) {
				// Upper bound with the same form, for example at most 1000.50 when OVERALLOW is
				// 0.50.
				knsql.append(" and s_stamt   <= s_amt + ?overamt ");
				knsql.setParameter("overamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_OVERALLOW, 2)));
			}
			if (fsutil.eq(G_AUTOSETTLEOUT, "1")) {
				knsql.append(" group by s_streftype,s_strefdate,s_strefno,s_cdreftype, ");
				knsql.append("          s_cdrefdate,s_cdrefno,s_cdseqno,s_reftype,s_lateflag ");
			}
			// Ordering by cheque key first keeps each cheque's rows together, which the control
			// break in sbrp671_auto_prnchq needs to detect group ends.
			knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_streftype,s_strefdate,s_strefno ");
		} else {
			// Without SDC import there is no tolerance: only on-time rows with a positive settled
			// amount are taken, one row each.
			knsql.append("select s_streftype,s_strefdate,s_strefno,s_cdreftype, ");
			knsql.append("       s_cdrefdate,s_cdrefno,s_cdseqno,s_reftype,s_stamt,s_lateflag ");
			knsql.append("  from jrm ");
			knsql.append(" where s_postdate is null ");
			knsql.append("   and s_cdreftype   = 'CN' ");
			knsql.append("   and s_confirmdate = ?pdate ");
			knsql.append("   and s_lateflag    = '0' ");
			knsql.append("   and s_stamt       > 0 ");
			knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_streftype,s_strefdate,s_strefno ");
		}

		knsql.setParameter("pdate", _pdate);

		return knsql.executeQuery(conn);

	} //-- End of C_SelJRM1


	/**
	 * Returns the on-time, unposted rows with units confirmed exactly on the posting date;
	 * sbrp671_split_cheque moves these rows to the new sequence.
	 */
	private ResultSet C_SelJRM2 (Connection conn, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jrm ");
		knsql.append(" where s_cdrefdate   = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno     = ?s_cdrefno ");
		knsql.append("   and s_cdreftype   = ?s_cdreftype ");
		knsql.append("   and s_cdseqno     = ?s_cdseqno ");
		knsql.append("   and s_confirmdate = ?s_confirmdate ");
		knsql.append("   and s_postdate is null ");
		knsql.append("   and s_lateflag    = '0' ");
		knsql.append("   and s_stunit      > 0 ");
		knsql.append(" order by s_reftype,s_refdate,s_refno,s_seqno ");

		knsql.setParameter("s_cdrefdate",   _cdrefdate);
		knsql.setParameter("s_cdrefno",     _cdrefno);
		knsql.setParameter("s_cdreftype",   _cdreftype);
		knsql.setParameter("s_cdseqno",     _cdseqno);
		knsql.setParameter("s_confirmdate", _pdate);

		return knsql.executeQuery(conn);

	} //-- End of C_SelJRM2


	/**
	 * Same key as C_SelJRM2, but it returns rows confirmed after the posting date or not yet
	 * confirmed; sbrp671_split_cheque reserves their amounts on the old sequence.
	 */
	private ResultSet C_SelJRM3(Connection conn, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jrm ");
		knsql.append(" where s_cdrefdate    = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno      = ?s_cdrefno ");
		knsql.append("   and s_cdreftype    = ?s_cdreftype ");
		knsql.append("   and s_cdseqno      = ?s_cdseqno ");
		// The null check is needed because a comparison with null confirm dates would drop those
		// rows.
		knsql.append("   and (s_confirmdate > ?s_confirmdate or s_confirmdate is null) ");
		knsql.append("   and s_postdate is null ");
		knsql.append("   and s_lateflag     = '0' ");
		knsql.append("   and s_stunit       > 0 ");
		knsql.append(" order by s_reftype,s_refdate,s_refno,s_seqno ");

		knsql.setParameter("s_cdrefdate",   _cdrefdate);
		knsql.setParameter("s_cdrefno",     _cdrefno);
		knsql.setParameter("s_cdreftype",   _cdreftype);
		knsql.setParameter("s_cdseqno",     _cdseqno);
		knsql.setParameter("s_confirmdate", _pdate);

		return knsql.executeQuery(conn);

	} //-- end of C_SelJRM3


	/**
	 * Expected to match at most one row; sbrp671_update_mcq reads only the first row.
	 */
	private ResultSet C_SelMCQ1 (Connection conn, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from mcq ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno",   _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.setParameter("s_cdseqno",   _cdseqno);

		return knsql.executeQuery(conn);

	} //-- End of C_SelMCQ1


	/**
	 * Picks printed but unposted cheques whose settle date is on or before the posting date, so
	 * rows printed on earlier days are included as well as today's.
	 */
	private ResultSet C_SelMCQ2(Connection conn, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from mcq ");
		knsql.append(" where s_postdate is null ");
		knsql.append("   and s_printdate is not null ");
		// With auto settle-out, the "12" pay type that sbrp671_update_mcq gives late rows is also
		// taken.
		if(G_AUTOSETTLEOUT.trim().equals("1")) {
			knsql.append(" and s_paytype in ('"+G_PAYTYPE+"','12') ");
		}else {
			knsql.append(" and s_paytype = ?s_paytype ");
			knsql.setParameter("s_paytype", G_PAYTYPE);
		}
		knsql.append("   and s_settledate <= ?s_settledate ");

		knsql.setParameter("s_settledate", _pdate);

		return knsql.executeQuery(conn);

	} //-- End of C_SelMCQ2


	/**
	 * With no rows, max returns SQL NULL, and getInt reads NULL as 0.
	 */
	private ResultSet C_SelMCQ3(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select max(s_cdseqno) ");
		knsql.append("  from mcq ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno",   _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);

		return knsql.executeQuery(conn);

	} //-- End of C_SelMCQ3


	/**
	 * Finds other unprinted, unposted sequences of the same cheque that cover the amount, smallest
	 * first; with amounts 500, 800 and 1200 and a settle amount of 700, the first row is 800.
	 */
	private ResultSet C_SelMCQ4(Connection conn, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno, BigDecimal _amt) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from mcq ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno  <> ?s_cdseqno ");
		knsql.append("   and s_paytype   = ?s_paytype ");
		knsql.append("   and s_printdate is null ");
		knsql.append("   and s_postdate is null ");
		knsql.append("   and s_amt      >= ?s_amt ");
		knsql.append(" order by s_amt ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno",   _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.setParameter("s_cdseqno",   _cdseqno);
		knsql.setParameter("s_paytype",   G_PAYTYPE);
		knsql.setParameter("s_amt",  _amt);

		return knsql.executeQuery(conn);

	} //-- End of C_SelMCQ4


	/**
	 * Returns the deleted row count, which is used only for logging.
	 */
	private int Ex_DelJCM1 (Connection conn, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from jcm ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");

		knsql.setParameter("s_cdrefdate", _cdrefdate);
		knsql.setParameter("s_cdrefno",   _cdrefno);
		knsql.setParameter("s_cdreftype", _cdreftype);
		knsql.setParameter("s_cdseqno",   _cdseqno);

		return knsql.executeUpdate(conn);

	} //-- End of Ex_DelJCM1


	/**
	 * Deletes exactly one jcm row by its full key, so sbrp671_split_cheque_extra can reinsert that
	 * row's split parts.
	 */
	private void Ex_DelJCM2(Connection conn, JCMContent Lr_JCM) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("delete from jcm ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.append("   and s_seqno     = ?s_seqno ");

		knsql.setParameter("s_cdrefdate", Lr_JCM.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_JCM.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_JCM.getCdreftype());
		knsql.setParameter("s_cdseqno",   Lr_JCM.getCdseqno());
		knsql.setParameter("s_refdate",   Lr_JCM.getRefdate());
		knsql.setParameter("s_refno",     Lr_JCM.getRefno());
		knsql.setParameter("s_reftype",   Lr_JCM.getReftype());
		knsql.setParameter("s_seqno",     Lr_JCM.getSeqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_DelJCM2


	/**
	 * The where clause uses the old s_cdseqno from Lr_JCM, so that row must not be changed before
	 * this call.
	 */
	private void Ex_UpdJCM1(Connection conn, int _newseq, JCMContent Lr_JCM) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jcm ");
		knsql.append("   set s_cdseqno   = ?newseqno ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.append("   and s_seqno     = ?s_seqno ");

		knsql.setParameter("newseqno",    _newseq);
		knsql.setParameter("s_cdrefdate", Lr_JCM.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_JCM.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_JCM.getCdreftype());
		knsql.setParameter("s_cdseqno",   Lr_JCM.getCdseqno());
		knsql.setParameter("s_refdate",   Lr_JCM.getRefdate());
		knsql.setParameter("s_refno",     Lr_JCM.getRefno());
		knsql.setParameter("s_reftype",   Lr_JCM.getReftype());
		knsql.setParameter("s_seqno",     Lr_JCM.getSeqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_UpdJCM1


	/**
	 * Writes the post date together with whatever s_cdseqno Lr_JRM carries; sbrp671_split_cheque
	 * uses this to move a row to the new sequence, and the where clause therefore leaves out the
	 * sequence.
	 */
	private void Ex_UpdJRM1(Connection conn, Date _pdate, JRMContent Lr_JRM) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jrm ");
		knsql.append("   set s_postdate  = ?s_postdate, ");
		knsql.append("       s_cdseqno   = ?s_cdseqno ");
		// A row that is already posted is left untouched.
		knsql.append(" where s_postdate is null ");
		knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_refdate   = ?s_refdate ");
		knsql.append("   and s_refno     = ?s_refno ");
		knsql.append("   and s_reftype   = ?s_reftype ");
		knsql.append("   and s_seqno     = ?s_seqno ");

		knsql.setParameter("s_postdate",  _pdate);
		knsql.setParameter("s_cdseqno",   Lr_JRM.getCdseqno());
		knsql.setParameter("s_cdrefdate", Lr_JRM.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_JRM.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_JRM.getCdreftype());
		knsql.setParameter("s_refdate",   Lr_JRM.getRefdate());
		knsql.setParameter("s_refno",     Lr_JRM.getRefno());
		knsql.setParameter("s_reftype",   Lr_JRM.getReftype());
		knsql.setParameter("s_seqno",     Lr_JRM.getSeqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_UpdJRM1


	/**
	 * Marks as posted every row of one cheque sequence that was confirmed on the posting date, and
	 * returns the count; both dates bind to _pdate.
	 */
	private int Ex_UpdJRM4(Connection conn, Date _pdate, String _cdreftype, Date _cdrefdate,
			String _cdrefno, int _cdseqno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jrm ");
		knsql.append("   set s_postdate    = ?s_postdate ");
		knsql.append(" where s_confirmdate = ?s_confirmdate ");
		knsql.append("   and s_cdrefdate   = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno     = ?s_cdrefno ");
		knsql.append("   and s_cdreftype   = ?s_cdreftype ");
		knsql.append("   and s_cdseqno     = ?s_cdseqno ");
		// Late rows are posted as well when auto settle-out is on, which matches the wider
		// selection in C_SelJRM1.
		if(fsutil.eq(G_AUTOSETTLEOUT, "0")) {
			knsql.append(" and s_lateflag  = '0' ");
		}
		// Rows with no settled amount are still posted when their reftype is FI or FO.
		knsql.append("   and (s_stamt > 0 or s_reftype in ('FI','FO')) ");

		knsql.setParameter("s_postdate",    _pdate);
		knsql.setParameter("s_confirmdate", _pdate);
		knsql.setParameter("s_cdrefdate",   _cdrefdate);
		knsql.setParameter("s_cdrefno",     _cdrefno);
		knsql.setParameter("s_cdreftype",   _cdreftype);
		knsql.setParameter("s_cdseqno",     _cdseqno);

		return knsql.executeUpdate(conn);

	} //-- End of Ex_UpdJRM4


	/**
	 * Prints the cheque: status '3', print and settle dates set to _pdate, pay type and amount
	 * taken from Lr_MCQ, and the adjustment taken from the argument. Callers null the transaction
	 * number first.
	 */
	private void Ex_UpdMCQ1(Connection conn, MCQContent Lr_MCQ, Date _pdate, BigDecimal _adjamt) throws Exception {


		KnSQL knsql = new KnSQL(this);

		knsql.append("update mcq ");
		knsql.append("   set s_transactionno = ?s_transactionno, ");
		knsql.append("       s_status        = '3', ");
		knsql.append("       s_printdate     = ?s_printdate, ");
		knsql.append("       s_settledate    = ?s_settledate, ");
		knsql.append("       s_paytype       = ?s_paytype, ");
		knsql.append("       s_amt           = ?s_amt, ");
		knsql.append("       s_adjamt        = ?s_adjamt ");
		knsql.append(" where s_cdrefdate     = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno       = ?s_cdrefno ");
		knsql.append("   and s_cdreftype     = ?s_cdreftype ");
		knsql.append("   and s_cdseqno       = ?s_cdseqno ");

		knsql.setParameter("s_transactionno", Lr_MCQ.getTransactionno());
		knsql.setParameter("s_printdate",  _pdate);
		knsql.setParameter("s_settledate", _pdate);
		knsql.setParameter("s_paytype", Lr_MCQ.getPaytype());
		knsql.setParameter("s_amt",     Lr_MCQ.getAmt());
		knsql.setParameter("s_adjamt",  _adjamt);
		knsql.setParameter("s_cdrefdate", Lr_MCQ.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_MCQ.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_MCQ.getCdreftype());
		knsql.setParameter("s_cdseqno",   Lr_MCQ.getCdseqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_UpdMCQ1


	/**
	 * Rewrites only the amount; it is used for the remainder left on the old sequence after a
	 * split.
	 */
	private void Ex_UpdMCQ2(Connection conn, MCQContent Lr_MCQ) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update mcq ");
		knsql.append("   set s_amt = ?s_amt ");
		knsql.append(" where s_cdrefdate     = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno       = ?s_cdrefno ");
		knsql.append("   and s_cdreftype     = ?s_cdreftype ");
		knsql.append("   and s_cdseqno       = ?s_cdseqno ");

		knsql.setParameter("s_amt", Lr_MCQ.getAmt());
		knsql.setParameter("s_cdrefdate", Lr_MCQ.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_MCQ.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_MCQ.getCdreftype());
		knsql.setParameter("s_cdseqno",   Lr_MCQ.getCdseqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_UpdMCQ2


	/**
	 * Last step for each cheque in post_payment: it writes the payment reference that is set on
	 * Lr_MCQ and the post date, which keeps C_SelMCQ2 from selecting the row again.
	 */
	private void Ex_UpdMCQ3(Connection conn, MCQContent Lr_MCQ, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update mcq ");
		knsql.append("   set s_rpreftype = ?s_rpreftype, ");
		knsql.append("       s_rprefdate = ?s_rprefdate, ");
		knsql.append("       s_rprefno   = ?s_rprefno, ");
		knsql.append("       s_postdate  = ?s_postdate ");
		knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
		knsql.append("   and s_cdrefno   = ?s_cdrefno ");
		knsql.append("   and s_cdreftype = ?s_cdreftype ");
		knsql.append("   and s_cdseqno   = ?s_cdseqno ");

		knsql.setParameter("s_rpreftype", Lr_MCQ.getRpreftype());
		knsql.setParameter("s_rprefdate", Lr_MCQ.getRprefdate());
		knsql.setParameter("s_rprefno",   Lr_MCQ.getRprefno());
		knsql.setParameter("s_postdate",  _pdate);
		knsql.setParameter("s_cdrefdate", Lr_MCQ.getCdrefdate());
		knsql.setParameter("s_cdrefno",   Lr_MCQ.getCdrefno());
		knsql.setParameter("s_cdreftype", Lr_MCQ.getCdreftype());
		knsql.setParameter("s_cdseqno",   Lr_MCQ.getCdseqno());

		knsql.executeUpdate(conn);

	} //-- End of Ex_UpdMCQ3


	/**
	 * Loads each setting for G_TCC_Category at PS.KNDATE, so PS must already be set. Blank or
	 * invalid values fall back to defaults, and the result is logged.
	 */
	private void prepareTCC2(Connection conn)  throws Exception{

		// Get Default Clearing Bank Code for CN
		G_DefClrBankCodeCN = dblib.getTCC2String(conn, "CLEARBANKCODECN", G_TCC_Category, PS.KNDATE);
		// Blank is turned into null so that the single null check in sbrp671_post_createjcq
		// decides the override.
		if (G_DefClrBankCodeCN == null || G_DefClrBankCodeCN.trim().equals("")) {
			G_DefClrBankCodeCN = null;
		}

		//Create MSA to the credited investor only when MCQ cheque amount is higher than allowed amount (advance received).
		G_CREATEMSA = dblib.getTCC2String(conn,"CREATEMSA",G_TCC_Category,PS.KNDATE);
		if (G_CREATEMSA == null || G_CREATEMSA.trim().equals("") ) {
			G_CREATEMSA = "1";
		}

		G_IMPORTSDC = dblib.getTCC2String(conn,"IMPORTSDC",G_TCC_Category,PS.KNDATE);
		// Any value other than "0" or "1" becomes "0".
		if ((G_IMPORTSDC == null) || ! butil.isInset(G_IMPORTSDC,"0,1"))
			G_IMPORTSDC = "0" ;


		String OVERALLOW = dblib.getTCC2String(conn,"OVERALLOW",G_TCC_Category,PS.KNDATE);
		// A configured value wins; otherwise the default from PS is used.
		if (OVERALLOW != null && ! OVERALLOW.trim().equals("")) {
			G_OVERALLOW = fsutil.toBigDecimal(OVERALLOW);
		} else {
			G_OVERALLOW = fsutil.toBigDecimal(PS.OverAllow);
		}

		String UNDERALLOW = dblib.getTCC2String(conn,"UNDERALLOW",G_TCC_Category,PS.KNDATE);
		if (UNDERALLOW != null && ! UNDERALLOW.trim().equals("")) {
			G_UNDERALLOW = fsutil.toBigDecimal(UNDERALLOW);
		} else {
			G_UNDERALLOW = fsutil.toBigDecimal(PS.UnderAllow);
		}

		// This value has no fallback, so it may stay null.
		G_SETTLEOVERALLOW = dblib.getTCC2String(conn,"SETTLEOVERALLOW",G_TCC_Category,PS.KNDATE);

		G_AUTOSETTLEOUT = dblib.getTCC2String(conn, "AUTOSETTLEOUT", G_TCC_Category, PS.KNDATE);
		if (G_AUTOSETTLEOUT == null || !butil.isInset(G_AUTOSETTLEOUT, "0,1"))
			G_AUTOSETTLEOUT = "0";

		prg_msg1 = "TCC2: CREATEMSA=["+G_CREATEMSA+"] IMPORTSDC=["+G_IMPORTSDC+"]";
		dumpLog(prg_msg1);
		prg_msg1 = "      OVERALLOW=["+FsUtility.numberFormat(G_OVERALLOW, 2) + "]"
				+" UNDERALLOW=["+FsUtility.numberFormat(G_UNDERALLOW, 2) + "]";
		dumpLog(prg_msg1);
		prg_msg1 = "      SETTLEOVERALLOW=["+G_SETTLEOVERALLOW + "]"
				+" Def ClrBankCN=["+G_DefClrBankCodeCN+"]";
		dumpLog(prg_msg1);
		prg_msg1 = "      AUTOSETTLEOUT=[" + G_AUTOSETTLEOUT + "]";
		dumpLog(prg_msg1);

		// Stamped once, so every lmcq log row written in this run shares the same log time.
		G_logtime = fsutil.getCurrentTimestamp();

	} //-- End of prepareTCC2


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_auto_prnchq (Connection conn, Date _pdate) throws Exception {

		// Control break over C_SelJRM1 rows: it sums settled and adjusted amounts per cheque
		// reference and calls sbrp671_update_mcq once per group, passing the last row's sequence,
		// late flag and settlement key.
		ResultSet rs_jrm;

		String streftype = null;
		Date   strefdate = null;
		String strefno   = null;
		String cdreftype = null;
		Date   cdrefdate = null;
		String cdrefno   = null;
		int    cdseqno   = 0;
		String reftype   = null; // Reference type
		BigDecimal stamt = G_ZERO;
		String _lateflag = null;

		prg_msg1 = "#-Step Auto print cheque";
		dumpLog(prg_msg1);

		String keep_cdreftype = null;
		Date   keep_cdrefdate = null;
		String keep_cdrefno   = null;
		int    keep_cdseqno   = 0;
		String keep_lateflag  = null;
		String keep_streftype = null;
		Date   keep_strefdate = null;
		String keep_strefno   = null;
		BigDecimal settleamt  = G_ZERO;
		BigDecimal adjustamt  = G_ZERO;

		rs_jrm = C_SelJRM1(conn, _pdate);
		while (rs_jrm.next()) {

			streftype = rs_jrm.getString(1);
			strefdate = rs_jrm.getDate(2);
			strefno   = rs_jrm.getString(3);
			cdreftype = rs_jrm.getString(4);
			cdrefdate = rs_jrm.getDate(5);
			cdrefno   = rs_jrm.getString(6);
			cdseqno   = rs_jrm.getInt(7);
			reftype = rs_jrm.getString(8);
			stamt   = rs_jrm.getBigDecimal(9);
			_lateflag = rs_jrm.getString(10);

			// A group ends when reftype, refdate or refno changes; the sequence is not compared.
			// For example, rows A/300 and A/200 followed by a B row send A to sbrp671_update_mcq
			// with a settlement of 500.
			if (keep_cdrefdate != null && (! fsutil.eq(keep_cdreftype, cdreftype)
					|| ! fsutil.eq(keep_cdrefdate, cdrefdate)
					|| ! fsutil.eq(keep_cdrefno, cdrefno)) ) {

				sbrp671_update_mcq (conn, keep_cdreftype, keep_cdrefdate, keep_cdrefno, keep_cdseqno,
						settleamt, adjustamt, _pdate, keep_streftype, keep_strefdate, keep_strefno, keep_lateflag);
				settleamt = G_ZERO;
				adjustamt = G_ZERO;

			}

			// AA rows raise the adjustment and AS rows lower it; for example, AA 20 and AS 50 give
			// -30, and all other rows add to the settlement.
			if (fsutil.eq(reftype,"AA")) {
				adjustamt = adjustamt.add(stamt);
			}else if (fsutil.eq(reftype,"AS")) {
				adjustamt = adjustamt.subtract(stamt);
			}else{
				settleamt = settleamt.add(stamt);
			}

			keep_cdreftype = cdreftype;
			keep_cdrefdate = cdrefdate;
			keep_cdrefno   = cdrefno;
			keep_cdseqno   = cdseqno;
			keep_lateflag = _lateflag;
			keep_streftype = streftype;
			keep_strefdate = strefdate;
			keep_strefno   = strefno;
		}
		rs_jrm.close();

		// Flushes the last group; when no rows were read, nothing is called.
		if (keep_cdrefdate != null) {
			sbrp671_update_mcq (conn, keep_cdreftype, keep_cdrefdate, keep_cdrefno, keep_cdseqno,
					settleamt, adjustamt, _pdate, streftype, strefdate, strefno, keep_lateflag);
		}

	} //-- End of sbrp671_auto_prnchq


	//----------------------------------------------------------------------------------------------------
	private int sbrp671_get_maxcdseq (Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {

		// Returns the highest sequence for the cheque plus 1, or 1 when the cheque has no rows.
		ResultSet rs;
		int    maxseqno = 0;

		rs = C_SelMCQ3(conn, _cdreftype, _cdrefdate, _cdrefno);
		if (rs != null && rs.next()) {
			maxseqno   = rs.getInt(1);
		}
		rs.close();

		maxseqno ++;
		return maxseqno;

	} //-- end of sbrp671_get_maxcdseq


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_insert_jcm(Connection conn, JRMContent Lr_JRM, BigDecimal _amt)
			throws Exception
	{
		// Links one jrm row to its cheque sequence with the given pay amount, copying both keys
		// from the jrm row.
		JCMContent  Lr_JCM = new JCMContent();
		Lr_JCM.init(getGlobal());

		Lr_JCM.setCdreftype(Lr_JRM.getCdreftype());
		Lr_JCM.setCdrefdate(Lr_JRM.getCdrefdate());
		Lr_JCM.setCdrefno(Lr_JRM.getCdrefno());
		Lr_JCM.setCdseqno(Lr_JRM.getCdseqno());

		Lr_JCM.setReftype(Lr_JRM.getReftype());
		Lr_JCM.setRefdate(Lr_JRM.getRefdate());
		Lr_JCM.setRefno(Lr_JRM.getRefno());
		Lr_JCM.setSeqno(Lr_JRM.getSeqno());

		Lr_JCM.setPayamt(_amt);

		// The exchange market comes from the share code record of the jrm row.
		SharecodeContent share = slib.getSharecodeInfo(conn, Lr_JRM.getSharecode());
		Lr_JCM.setXchgmkt(share.getXchgmkt());

		Lr_JCM.insert(conn);

	} //-- end of sbrp671_insert_jcm


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_insertLMCQ(Connection conn, MCQContent mcq_rec, int _logseqno,
			String _logoldflag, String _remark) throws Exception {

		// Writes an audit copy of the current mcq values. Callers pass "1" for the record before a
		// split and "0" for the records after it, and they share one log sequence.
		LMCQContent lmcq_rec = new LMCQContent();
		lmcq_rec.init(getGlobal());
		lmcq_rec.retain(mcq_rec);
		lmcq_rec.setLogsysdate(G_logtime);
		lmcq_rec.setLoguserid("9999999999");
		lmcq_rec.setLoguserbranch(this.getGlobal().getFsBranch());
		lmcq_rec.setLogprogname(this.getProgname());
		lmcq_rec.setLogeditdate(PS.KNDATE);
		lmcq_rec.setLogaction("U");
		lmcq_rec.setLogoldflag(_logoldflag);
		lmcq_rec.setLogseqno(_logseqno);
		lmcq_rec.setRemark(_remark);

		lmcq_rec.insert(conn) ;

	} //-- End of sbrp671_insertLMCQ


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_post_createjcq(Connection conn, MCQContent Lr_MCQ, Date _pdate) throws Exception {

		// Creates the main jcq row for a printed cheque, then an extra row for any nonzero
		// adjustment.
		JCQContent  Lr_JCQ = new JCQContent();
		Lr_JCQ.init(getGlobal());

		Lr_JCQ.setRpreftype(Lr_MCQ.getRpreftype());
		Lr_JCQ.setRprefdate(Lr_MCQ.getRprefdate());
		Lr_JCQ.setRprefno(Lr_MCQ.getRprefno());
		Lr_JCQ.setPaytype(Lr_MCQ.getPaytype());
		Lr_JCQ.setBbankcode(Lr_MCQ.getBbankcode());
		Lr_JCQ.setBbankbranchcode(Lr_MCQ.getBbankbranchcode());
		Lr_JCQ.setBbankaccno(Lr_MCQ.getBbankaccno());
		Lr_JCQ.setCbankcode(Lr_MCQ.getCbankcode());
		Lr_JCQ.setCbankbranchcode(Lr_MCQ.getCbankbranchcode());
		Lr_JCQ.setCbankaccno(Lr_MCQ.getCbankaccno());
		Lr_JCQ.setTransactionno(Lr_MCQ.getTransactionno());
		Lr_JCQ.setCusttype(Lr_MCQ.getCusttype());
		Lr_JCQ.setCustacct(Lr_MCQ.getCustacct());
		Lr_JCQ.setCustcode(Lr_MCQ.getCustcode());
		Lr_JCQ.setAccount(Lr_MCQ.getAccount());
		Lr_JCQ.setSettledate(Lr_MCQ.getSettledate());

		// The effective date is the later of the posting date and the settle date, and the
		// clearing date follows it.
		if (fsutil.gt(_pdate, Lr_MCQ.getSettledate())) {
			Lr_JCQ.setEffdate(_pdate);
		} else {
			Lr_JCQ.setEffdate(Lr_MCQ.getSettledate());
		}

		Lr_JCQ.setClearingdate(Lr_JCQ.getEffdate());
		Lr_JCQ.setReturndate(null);
		Lr_JCQ.setRetrycur(0);

		// The total includes the adjustment; an amount of 1000 with an adjustment of -30 gives
		// 970.
		Lr_JCQ.setTotalamt(Lr_MCQ.getAmt().add(Lr_MCQ.getAdjamt()));
		Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());

		Lr_JCQ.setClearbankcode(Lr_MCQ.getClearbankcode());
		Lr_JCQ.setPostflag("0");
		Lr_JCQ.setFailcond("0");
		Lr_JCQ.setCdreftype(Lr_MCQ.getCdreftype());
		Lr_JCQ.setCdrefdate(Lr_MCQ.getCdrefdate());
		Lr_JCQ.setCdrefno(Lr_MCQ.getCdrefno());
		Lr_JCQ.setUserid(getGlobal().getFsUser());
		Lr_JCQ.setUserbranch(getGlobal().getFsBranch());
		Lr_JCQ.setTrxbranch(Lr_MCQ.getTrxbranch());
		Lr_JCQ.setTrxmktid(Lr_MCQ.getTrxmktid());
		Lr_JCQ.setTrxsettleid(Lr_MCQ.getTrxsettleid());
		Lr_JCQ.setTrxteamid(Lr_MCQ.getTrxteamid());

		// The configured default clearing bank replaces the code from mcq.
		if (G_DefClrBankCodeCN != null) {
			Lr_JCQ.setClearbankcode(G_DefClrBankCodeCN);
		}

		Lr_JCQ.insert(conn);

		// Transaction and bank fields are cleared so that the adjustment rows inserted below do
		// not carry them.
		Lr_JCQ.setTransactionno(null);
		Lr_JCQ.setBbankcode(null);
		Lr_JCQ.setBbankbranchcode(null);
		Lr_JCQ.setBbankaccno(null);
		Lr_JCQ.setCbankcode(null);
		Lr_JCQ.setCbankbranchcode(null);
		Lr_JCQ.setCbankaccno(null);

		// A negative adjustment is flipped to a positive amount, so -30 becomes 30, and Lr_MCQ
		// keeps the flipped value.
		if (fsutil.lt(Lr_MCQ.getAdjamt(), G_ZERO)){
			Lr_MCQ.setAdjamt(Lr_MCQ.getAdjamt().multiply(BigDecimal.ONE.negate()));

			// An MSA is created only when the amount exceeds OVERALLOW, CREATEMSA is "1" and auto
			// settle-out is off; in all other cases a "09" row is written.
			if(fsutil.gt(Lr_MCQ.getAdjamt(), G_OVERALLOW) && fsutil.eq(G_CREATEMSA,"1")
					&& !fsutil.eq(G_AUTOSETTLEOUT,"1")) {
				Lr_JCQ.setPaytype("10");
				Lr_JCQ.setTotalamt(Lr_MCQ.getAdjamt());
				Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());
				Lr_JCQ.insert(conn);
				sbrp672.create_msa(conn,Lr_JCQ,_pdate);
			} else {
				Lr_JCQ.setPaytype("09");
				Lr_JCQ.setTotalamt(Lr_MCQ.getAdjamt());
				Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());
				Lr_JCQ.insert(conn);
			}

		} else if (fsutil.gt(Lr_MCQ.getAdjamt(), G_ZERO)) {

			Lr_JCQ.setPaytype("09");
			Lr_JCQ.setTotalamt(Lr_MCQ.getAdjamt().multiply(BigDecimal.ONE.negate()));
			Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());
			Lr_JCQ.insert(conn);
		}

	} //-- end of sbrp671_post_createjcq


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_split_cheque(Connection conn, MCQContent Lr_MCQ, BigDecimal _settleamt,
			Date _pdate, String _streftype, Date _strefdate, String _strefno) throws Exception {

		// Splits a cheque that is larger than the settlement. Later-confirmed rows keep their
		// share on the old sequence, today's rows move to a new sequence, and Lr_MCQ is left
		// holding the old sequence and the remainder for the caller to write.
		ResultSet rs_jrm;

		JRMContent Lr_JRM = new JRMContent();
		Lr_JRM.init(getGlobal());

		BigDecimal payamt = G_ZERO;  // Pay Amount
		int    logseqno = 0;
		String remark = null;

		// The old sequence and amount are saved because Lr_MCQ is changed for the new row and then
		// restored.
		int oldseq = Lr_MCQ.getCdseqno();
		int newseq = sbrp671_get_maxcdseq(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno());
		BigDecimal fullamt    = Lr_MCQ.getAmt();
		BigDecimal oldamount = Lr_MCQ.getAmt();

		prg_msg1 = "Split Cheque [" + Lr_MCQ.getCdreftype()+"-"+ Lr_MCQ.getCdrefdate() +"-"+ Lr_MCQ.getCdrefno()
				+"] Seq["+ Lr_MCQ.getCdseqno() +"] Amt["+ Lr_MCQ.getAmt() +"]";
		dumpLog(prg_msg1);

		// The old sequence's jcm rows are cleared first, because both loops below rebuild them.
		int _row = Ex_DelJCM1(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno(), Lr_MCQ.getCdseqno());
		prg_msg1 = "Delete old splited cheque from jcm "+_row+" rows";
		dumpLog(prg_msg1);

		// Reserves the amounts of later rows first, each capped by what is left; with a cheque of
		// 1000 and later rows of 300 and 200, 500 remains for settlement.
		rs_jrm = C_SelJRM3(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno(), Lr_MCQ.getCdseqno(),_pdate);
		while (rs_jrm.next()) {
			Lr_JRM.fetchResult(rs_jrm);
			if(fsutil.lt(fullamt, Lr_JRM.getAmt())) { payamt = fullamt; }
			else { payamt = Lr_JRM.getAmt(); }
			sbrp671_insert_jcm(conn, Lr_JRM,payamt);
			fullamt = fullamt.subtract(payamt);
		}
		rs_jrm.close();

		prg_msg1 = "-->Seq["+oldseq+"] Amt["+(Lr_MCQ.getAmt().subtract(fullamt))+"] for non settle (jcm)";
		dumpLog(prg_msg1);
		prg_msg1 = "-->Seq["+newseq+"] Amt["+fullamt+"] for settle";
		dumpLog(prg_msg1);
		// A shortfall is only logged here; the check below decides whether to abort.
		if(fsutil.lt(fullamt, _settleamt)) {
			prg_msg1 = "There is amt["+fullamt+"] not enough for settle[" + _settleamt+"]";
			dumpLog("Error! "+prg_msg1);
		}

		Lr_JRM.init(getGlobal());
		// Today's confirmed rows move to the new sequence in jcm and jrm, each capped by the
		// amount still left.
		rs_jrm = C_SelJRM2(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno(), Lr_MCQ.getCdseqno(),_pdate);
		while (rs_jrm.next()) {
			Lr_JRM.fetchResult(rs_jrm);
			Lr_JRM.setCdseqno(newseq);

			if(fsutil.lt(fullamt, Lr_JRM.getStamt())) { payamt = fullamt; }
			else { payamt = Lr_JRM.getStamt(); }

			sbrp671_insert_jcm(conn, Lr_JRM,payamt);
			Ex_UpdJRM1(conn, _pdate, Lr_JRM);

			fullamt = fullamt.subtract(payamt);
		}
		rs_jrm.close();
		// Any amount left over means the jrm rows did not use up the cheque; for example, 500 left
		// with 400 settled leaves 100 and aborts.
		if (fsutil.gt(fullamt,G_ZERO)) {
			prg_msg1 = "There is unsettle amt["+fullamt+"] left"
					+" but not found in jrm";
			prg_msg2 = "Data in JRM may be wrong!";
			dumpLog("Warning! "+prg_msg1+" "+prg_msg2);
			abort();
		}

		remark = "Split for settle["+_streftype+"-"+bformat.formatDate(_strefdate,"yyyyMMdd")+"-"+_strefno+"]";

		// One log sequence number is shared by the before-image and the after-images.
		logseqno = dblib.getMaxLogseqno(conn, "lmcq");
		prg_msg1 = "ins Old [" + Lr_MCQ.getCdreftype()+"-"+Lr_MCQ.getCdrefdate()+"-"+Lr_MCQ.getCdrefno()
				+"-"+Lr_MCQ.getCdseqno()+" amt=" + Lr_MCQ.getAmt();
		dumpLog(prg_msg1);
		sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "1", remark);

		// The new row copies every other field of the old cheque, but it carries the settle amount
		// and is marked printed with G_PAYTYPE.
		Lr_MCQ.setCdseqno(newseq);
		Lr_MCQ.setAmt(_settleamt);
		Lr_MCQ.setStatus("3");
		Lr_MCQ.setPrintdate(_pdate);
		Lr_MCQ.setPaytype(G_PAYTYPE);
		Lr_MCQ.insert(conn);
		prg_msg1 = "Insert new MCQ Seq["+Lr_MCQ.getCdseqno()+"] Amt["+Lr_MCQ.getAmt()+"]";
		dumpLog(prg_msg1);

		sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "0", remark);
		prg_msg1 = "ins new [" + Lr_MCQ.getCdreftype()+"-"+Lr_MCQ.getCdrefdate()+"-"+Lr_MCQ.getCdrefno()+"-"+Lr_MCQ.getCdseqno()+" amt=" + Lr_MCQ.getAmt();
		dumpLog(prg_msg1);

		// The old sequence keeps the rest, for example 1000 - 400 = 600; the caller writes it with
		// Ex_UpdMCQ2.
		Lr_MCQ.setAmt(oldamount.subtract(_settleamt));
		Lr_MCQ.setCdseqno(oldseq);
		// A remainder of zero gets no after-image log.
		if (fsutil.gt(Lr_MCQ.getAmt(),G_ZERO)) {
			sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "0", remark);
			prg_msg1 = "ins new [" + Lr_MCQ.getCdreftype()+"-"+Lr_MCQ.getCdrefdate()+"-"+Lr_MCQ.getCdrefno()+"-"+Lr_MCQ.getCdseqno()+" amt=" + Lr_MCQ.getAmt();
			dumpLog(prg_msg1);
		}

	} //-- end of sbrp671_split_cheque


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_split_cheque_extra(Connection conn, MCQContent Lr_MCQ, BigDecimal _settleamt,
			Date _pdate, String _streftype, Date _strefdate, String _strefno) throws Exception {

		// Used when the fallback picks a larger unprinted sequence from C_SelMCQ4. It moves jcm
		// pay amounts up to the settle amount into a new sequence, reduces the old row, and
		// inserts the new printed row.
		ResultSet rs_jcm;
		JCMContent Lr_JCM = new JCMContent();
		Lr_JCM.init(getGlobal());

		BigDecimal stamt = G_ZERO;
		BigDecimal amt1  = G_ZERO;
		BigDecimal amt2  = G_ZERO;

		int newseq = sbrp671_get_maxcdseq(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno());

		prg_msg1 = "Split Cheque [" + Lr_MCQ.getCdreftype()+"-"+ Lr_MCQ.getCdrefdate() +"-"+ Lr_MCQ.getCdrefno()
				+"] Seq["+ Lr_MCQ.getCdseqno() +"] Amt["+ Lr_MCQ.getAmt() +"]";
		dumpLog(prg_msg1);

		String remark = "Splitex for settle [" + _streftype+"-"+ _strefdate +"-"+ _strefno + "]";
		int logseqno = dblib.getMaxLogseqno(conn, "lmcq");
		sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "1", remark);
		stamt = _settleamt;

		rs_jcm = C_SelJCM1(conn, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno(), Lr_MCQ.getCdseqno());
		while (rs_jcm.next()) {
			Lr_JCM.fetchResult(rs_jcm);

			// Rows smaller than the part still owed move whole. With a settlement of 700 and rows
			// of 300 and 500, the 300 row moves, and the 500 row is split into 400 on the new
			// sequence and 100 on the old one.
			if(fsutil.lt(Lr_JCM.getPayamt(), stamt)) {
				stamt = stamt.subtract(Lr_JCM.getPayamt());
				Ex_UpdJCM1(conn, newseq, Lr_JCM);
			} else {
				Ex_DelJCM2(conn, Lr_JCM);
				amt1 = stamt;
				amt2 = Lr_JCM.getPayamt().subtract(stamt);
				// Once the owed amount reaches zero, later rows are deleted and reinserted
				// unchanged on the old sequence.
				if (fsutil.gt(amt1,G_ZERO)) {
					Lr_JCM.setCdseqno(newseq);
					Lr_JCM.setPayamt(amt1);
					Lr_JCM.insert(conn);
				}
				Lr_JCM.setCdseqno(Lr_MCQ.getCdseqno());
				Lr_JCM.setPayamt(amt2);
				Lr_JCM.insert(conn);
				stamt = G_ZERO;
			}
		} //-- end of while rs_jcm.next()
		rs_jcm.close();

		// The old row keeps the difference, for example 1200 - 700 = 500.
		Lr_MCQ.setAmt(Lr_MCQ.getAmt().subtract(_settleamt));
		Ex_UpdMCQ2(conn, Lr_MCQ);
		sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "0", remark);
		prg_msg1 = "-->Seq["+Lr_MCQ.getCdseqno()+"] Amt["+Lr_MCQ.getAmt()+"]";
		dumpLog(prg_msg1);

		// The new row is inserted with the settle amount and marked printed.
		Lr_MCQ.setCdseqno(newseq);
		Lr_MCQ.setAmt(_settleamt);
		Lr_MCQ.setStatus("3");
		Lr_MCQ.setPrintdate(_pdate);
		Lr_MCQ.setPaytype(G_PAYTYPE);
		Lr_MCQ.setRemark("settle.");
		Lr_MCQ.insert(conn);
		prg_msg1 = "-->Seq["+newseq+"] Amt["+_settleamt+"] for settle";
		dumpLog(prg_msg1);

		sbrp671_insertLMCQ(conn, Lr_MCQ, logseqno, "0", remark);

	} //-- end of sbrp671_split_cheque_extra


	//----------------------------------------------------------------------------------------------------
	private void sbrp671_update_mcq(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno,
			int _cdseqno, BigDecimal _settleamt, BigDecimal _adjamt, Date _pdate,
			String _streftype, Date _strefdate, String _strefno,String _lateflag) throws Exception {

		// Matches one cheque group against mcq. The result codes are -10 for already printed, -20
		// for a cheque smaller than the settlement without SDC import, and -100 for not found. Any
		// negative result on sequence 1 first tries an alternate sequence, and a result that stays
		// negative aborts.
		ResultSet rs_mcq;
		MCQContent Lr_MCQ = new MCQContent();
		Lr_MCQ.init(getGlobal());

		int _result = 0;
		rs_mcq = C_SelMCQ1(conn, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);
		if (rs_mcq != null && rs_mcq.next()) {
			Lr_MCQ.fetchResult(rs_mcq);
			// Late groups get pay type "12" only under auto settle-out; all other groups get
			// G_PAYTYPE.
			if(fsutil.eq(_lateflag, "1") && fsutil.eq(G_AUTOSETTLEOUT, "1")){
				Lr_MCQ.setPaytype("12");
			}else{
				Lr_MCQ.setPaytype(G_PAYTYPE);
			}

			if (Lr_MCQ.getPrintdate() != null) {
				prg_msg1 = "MCQ["+_cdreftype+"-"+bformat.formatDate(_cdrefdate, "yyyyMMdd")+"-"+_cdrefno
						+"] Seq["+ _cdseqno +"] had been printed.";
				_result = -10;
			} else if (fsutil.eq(Lr_MCQ.getAmt(), _settleamt)) {
				Lr_MCQ.setTransactionno(null);
				Ex_UpdMCQ1(conn, Lr_MCQ, _pdate, _adjamt);
				prg_msg1 = "Print ["+Lr_MCQ.getCdreftype()+"-"+Lr_MCQ.getCdrefdate()+"-"+Lr_MCQ.getCdrefno()
						+"] Seq["+Lr_MCQ.getCdseqno()+"] Amt["+Lr_MCQ.getAmt()+"]";
				dumpLog(prg_msg1);

				int _row = Ex_UpdJRM4(conn, _pdate, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);
				prg_msg1 = "update JRM " +_row+" rows.";
				dumpLog(prg_msg1);
			} else if (fsutil.gt(Lr_MCQ.getAmt(), _settleamt)) {
				if(fsutil.eq(G_IMPORTSDC,"1")) {

					Lr_MCQ.setTransactionno(null);
					// Any amount difference is recorded as the adjustment in place of the
					// passed-in value; with a settlement of 980 and a cheque of 1000 the
					// adjustment is -20.
					_adjamt = _settleamt.subtract(Lr_MCQ.getAmt());
					Ex_UpdMCQ1(conn, Lr_MCQ, _pdate, _adjamt);
					Ex_UpdJRM4(conn, _pdate, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);

				} else {

					// the split leaves the remaining amount and the old sequence on Lr_MCQ
					sbrp671_split_cheque(conn, Lr_MCQ, _settleamt, _pdate, _streftype, _strefdate, _strefno);
					// Writes the remainder that the split left on the old sequence.
					Ex_UpdMCQ2(conn, Lr_MCQ);
					prg_msg1 = "update [" + Lr_MCQ.getCdreftype()+"-"+Lr_MCQ.getCdrefdate()+"-"+Lr_MCQ.getCdrefno()
							+"] Seq["+Lr_MCQ.getCdseqno()+"] Amt["+Lr_MCQ.getAmt()+"]";
					dumpLog(prg_msg1);
				}
			} else if (fsutil.lt(Lr_MCQ.getAmt(), _settleamt)) {
				if(fsutil.eq(G_IMPORTSDC,"1")) {

					Lr_MCQ.setTransactionno(null);
					// With a settlement of 1020 and a cheque of 1000 the adjustment is +20.
					_adjamt = _settleamt.subtract(Lr_MCQ.getAmt());
					Ex_UpdMCQ1(conn, Lr_MCQ, _pdate, _adjamt);
					Ex_UpdJRM4(conn, _pdate, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);

				} else {

					prg_msg1 = Lr_MCQ.getCdreftype() + "-" + Lr_MCQ.getCdrefdate() + "-" + Lr_MCQ.getCdrefno() + 
							" Seq[" + Lr_MCQ.getCdseqno() + "] Amt[" + Lr_MCQ.getAmt() + "] had been splited.";
					_result = -20;

				}
			} 
		}else {
			prg_msg1 = "Not Found ["+_cdreftype+"-"+bformat.formatDate(_cdrefdate, "yyyyMMdd")+_cdrefno
					+"] Seq["+_cdseqno+"] in MCQ.";
			dumpLog("Error! "+prg_msg1);
			_result = -100;
		}
		rs_mcq.close();

		// The fallback runs only for sequence 1. The warning it logs reuses the prg_msg1 text from
		// the failed branch above.
		if (_result < 0 && _cdseqno == 1) {

			rs_mcq = C_SelMCQ4(conn, _cdreftype, _cdrefdate, _cdrefno, _cdseqno, _settleamt);
			if (rs_mcq != null && rs_mcq.next()) {
				Lr_MCQ.fetchResult(rs_mcq);
				dumpLog("Warning! "+prg_msg1);

				// The alternate is printed in place, but the jrm rows are still posted under the
				// original sequence number.
				if (fsutil.eq(Lr_MCQ.getAmt(), _settleamt)) {
					Lr_MCQ.setTransactionno(null);
					Ex_UpdMCQ1(conn, Lr_MCQ, _pdate, _adjamt);

					prg_msg2 = "Print Seq["+Lr_MCQ.getCdseqno()+"] Amt["+Lr_MCQ.getAmt()+"] instead.";
					dumpLog("Warning! "+prg_msg2);

					Ex_UpdJRM4(conn, _pdate, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);
				} else {
					sbrp671_split_cheque_extra(conn, Lr_MCQ, _settleamt, _pdate, _streftype, _strefdate, _strefno);
					Ex_UpdJRM4(conn, _pdate, _cdreftype, _cdrefdate, _cdrefno, _cdseqno);
				}

				// An alternate was used, so the error is cleared and no abort follows.
				_result = 0;
			}
			rs_mcq.close();
		}

		// Any failure that is still unresolved stops the run after the message is logged.
		if (_result < 0) {
			dumpLog("Error! "+prg_msg1);
			abort();
		}
	} //-- End of sbrp671_update_mcq


	//----------------------------------------------------------------------------------------------------
	@Override
	public String fetchVersion() {

		// Appends this class's revision tag to the versions reported by the parent class.
		StringBuilder sb = new StringBuilder();
		sb.append(super.fetchVersion());
		sb.append(SBRP671S1.class).append("=$Revision: FS-20131218-103040 $\n");
		return sb.toString();

	} //-- End of fetchVersion


	//----------------------------------------------------------------------------------------------------
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {

		// PS must be set before the helpers and prepareTCC2, because both read it.
		PS = _ps;

		//Available Stock Library and initial
		slib = new StockLibrary(getGlobal());

		//Create sbrp210s1, initial and set global bean into it.
		sbrp210 = new SBRP210S1(getGlobal());
		// Each helper receives this unit's program name, user and branch before its own initial
		// runs.
		sbrp210.obtain(this);
		sbrp210.setProgname(getProgname());
		sbrp210.setUserid(getUserid());
		sbrp210.setUserbranch(getUserbranch());
		sbrp210.initial(conn, _ps);

		//Create sbrp230s1, initial and set global bean into it.
		sbrp230 = new SBRP230S1(getGlobal());
		sbrp230.obtain(this);
		sbrp230.setProgname(getProgname());
		sbrp230.setUserid(getUserid());
		sbrp230.setUserbranch(getUserbranch());
		sbrp230.initial(conn, _ps);

		//Avaliable post MSA module
		sbrp672 = new SBRP672S1(getGlobal());
		sbrp672.obtain(this);
		sbrp672.setProgname(getProgname());
		sbrp672.setUserid(getUserid());
		sbrp672.setUserbranch(getUserbranch());
		sbrp672.initial(conn, PS);

		//prepare global information for process
		this.prepareTCC2(conn);

	} //--- End of initial


	//----------------------------------------------------------------------------------------------------
	public void post_payment(Connection conn, Date _pdate) throws Exception {

		// Runs in a fixed order: auto printing first, so that cheques printed today are then
		// picked up by C_SelMCQ2 and posted in the same run.
		ResultSet rs_mcq;

		MCQContent Lr_MCQ= new MCQContent();
		Lr_MCQ.init(getGlobal());

		//auto print cheque for CN track
		sbrp671_auto_prnchq(conn, _pdate);

		prg_msg1 = "#-Step Post Create Payment";
		dumpLog("");
		prg_msg1 += (" Current Time : ["+fsutil.getCurrentTimestamp()+"]");
		dumpLog(prg_msg1);

		rs_mcq = C_SelMCQ2(conn,_pdate);
		while (rs_mcq.next()) {
			Lr_MCQ.fetchResult(rs_mcq);
			// The returned content replaces Lr_MCQ and is passed to every later step, which
			// expects the payment reference that Ex_UpdMCQ3 writes to be set on it.
			Lr_MCQ = sbrp230.post_createjrpm(conn,Lr_MCQ,_pdate);
			sbrp210.post_updcn(conn, Lr_MCQ, _pdate);
			sbrp671_post_createjcq(conn,Lr_MCQ,_pdate);
			// Posting last sets the post date, which keeps this cheque out of later selections.
			Ex_UpdMCQ3(conn,Lr_MCQ,_pdate);
		}
		rs_mcq.close();

	} //-- End of post_payment

} //-- End of class SBRP671S1
