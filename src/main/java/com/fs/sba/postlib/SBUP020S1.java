/*
 * Reverses the amounts posted against customer references for one customer account and code,
 * starting from a due date. reverse_cndn_amt walks the matching jcbl rows once per distinct cdref
 * key. For each key it deletes the joi rows and looks up the paytype '60' jcq rows. For each jcq
 * row it either adds the jrcq matched amounts back to jcdd and jcdm or deletes joi rows again,
 * then clears the linked mcq reference. initial stores the PostSystemValue before posting, and
 * every query is built with KnSQL named ?parameters bound through setParameter.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Post unit that registers under its own class name with SBAPostUnit and keeps its work on the
 * caller's Connection.
 */
public class SBUP020S1
		extends SBAPostUnit
{

	/**
	 * Builds the unit with no GlobalBean, by delegating to the one-argument constructor with null.
	 */
	public SBUP020S1()
	{
		this(null);
	}

	public SBUP020S1(GlobalBean gb)
	{
		// The literal passed up is the unit's name and matches the class name.
		super("SBUP020S1");
		setGlobalBean(gb);
	}

	
	/*---------------------------------------------------------------------------
	 * SQL
	 *--------------------------------------------------------------------------*/
	private ResultSet C_SelJCBL(Connection con,
								String _custacct,
								String _custcode,
								Date _duedate)
			throws Exception
	{
		// Selects the customer's jcbl rows due on or after _duedate, skipping transtype2 '7' and
		// any transtype2 that sorts at or after 'I'. The order by cdref key puts rows with the
		// same key next to each other, which the duplicate check in reverse_cndn_amt depends on.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from jcbl ");
		knsql.append(" where s_custacct = ?custacct ");
		knsql.append("   and s_custcode = ?custcode ");
		knsql.append("   and s_duedate >= ?duedate ");
		// This is a string comparison, so '9' passes this filter ('9' sorts before 'I') and
		// reaches the overdue branch in reverse_cndn_amt.
		knsql.append("   and s_transtype2 < 'I' ");
		knsql.append("   and s_transtype2 <> '7' ");
		knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("duedate", _duedate);
		return knsql.executeQuery(con);
	}

	private ResultSet C_SelJCQ(Connection con,
								String _custacct,
								String _custcode,
								String _cdreftype,
								Date _cdrefdate,
								String _cdrefno,
								Date _effdate)
			throws Exception
	{	
		// Narrows jcq to one customer and cdref key, to paytype '60' only, and to effdate on or
		// after the date given; reverse_cndn_amt passes its own _duedate here.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from jcq ");
		knsql.append(" where s_custacct = ?custacct  ");
		knsql.append("   and s_custcode = ?custcode ");
		knsql.append("   and s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno = ?cdrefno and s_paytype = '60' ");
		knsql.append("   and s_effdate >= ?effdate ");
		knsql.setParameter("custacct", _custacct);
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		knsql.setParameter("effdate", _effdate);
		return knsql.executeQuery(con);
	}

	private ResultSet C_SelJRCQ(Connection con,
								String _rpreftype,
								Date _rprefdate,
								String _rprefno)
			throws Exception
	{
		// Reads every jrcq row for one rp reference key; each row supplies matamt and the full
		// jcdd key to be restored.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from jrcq  ");
		knsql.append(" where s_rpreftype = ?rpreftype  ");
		knsql.append("   and s_rprefdate = ?rprefdate  ");
		knsql.append("   and s_rprefno = ?rprefno   ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		return knsql.executeQuery(con);
	}

	private ResultSet C_SelJRPM(Connection con,
								String _rpreftype,
								Date _rprefdate,
								String _rprefno)
			throws Exception
	{
		// Only s_duepostdate is read, and reverse_cndn_amt looks at the first row alone.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_duepostdate from jrpm  ");
		knsql.append(" where s_rpreftype = ?rpreftype  ");
		knsql.append(" and s_rprefdate = ?rprefdate  ");
		knsql.append(" and s_rprefno = ?rprefno   ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		return knsql.executeQuery(con);
	}

	private void Ex_DelJOI(Connection con,
							String _cdreftype,
							Date _cdrefdate,
							String _cdrefno)
			throws Exception
	{
		// Removes every joi row for the cdref key; the affected row count is dropped.
		KnSQL knsql = new KnSQL(this);
		knsql.append(" delete from joi ");
		knsql.append("  where S_cdreftype = ?cdreftype and S_cdrefdate = ?cdrefdate and S_cdrefno = ?cdrefno ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		knsql.executeUpdate(con);
	}

	private int Ex_UpdJCDD(Connection con,
							BigDecimal _remainamt,
							BigDecimal _dueremainamt,
							BigDecimal _chqpassremainamt,
							String _cdreftype,
							Date _cdrefdate,
							String _cdrefno,
							String _reftype,
							Date _refdate,
							String _refno,
							int _seqno)
			throws Exception
	{
		// The amounts are added to the stored columns, not written over them. For example,
		// s_remainamt 100 with _remainamt 40 becomes 140. The returned update count is not checked
		// by reverse_cndn_amt.
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdd set s_remainamt = s_remainamt + ?remainamt, ");
		knsql.append("s_dueremainamt = s_dueremainamt + ?dueremainamt, ");
		knsql.append("s_chqpassremainamt = s_chqpassremainamt + ?chqpassremainamt ");
		knsql
				.append("where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno and ");
		knsql.append("s_reftype = ?reftype and s_refdate = ?refdate and s_refno = ?refno and s_seqno = ?seqno ");
		knsql.setParameter("remainamt", _remainamt);
		knsql.setParameter("dueremainamt", _dueremainamt);
		knsql.setParameter("chqpassremainamt", _chqpassremainamt);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		knsql.setParameter("reftype", _reftype);
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);
		knsql.setParameter("seqno", _seqno);
		return knsql.executeUpdate(con);
	}

	private int Ex_UpdJCDM(Connection con,
							BigDecimal _remainamt,
							BigDecimal _dueremainamt,
							BigDecimal _chqpassremainamt,
							String _cdreftype,
							Date _cdrefdate,
							String _cdrefno)
			throws Exception
	{
		// Applies the same additions to the jcdm header, matched by cdref key only. When several
		// jrcq rows share one cdref key, each of them adds its amount in turn.
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update jcdm set s_remainamt = s_remainamt + ?remainamt, ");
		knsql.append(" s_dueremainamt = s_dueremainamt + ?dueremainamt, ");
		knsql.append(" s_chqpassremainamt = s_chqpassremainamt + ?chqpassremainamt ");
		knsql.append(" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno = ?cdrefno ");
		knsql.setParameter("remainamt", _remainamt);
		knsql.setParameter("dueremainamt", _dueremainamt);
		knsql.setParameter("chqpassremainamt", _chqpassremainamt);
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		return knsql.executeUpdate(con);
	}

	private int Ex_UpdMCQ(Connection con,
							String _rpreftype,
							Date _rprefdate,
							String _rprefno)
			throws Exception
	{
		// Blanks the rp reference, postdate and printdate on the matching mcq rows and sets
		// s_cheqflag to '0', all in one row-value assignment.
		KnSQL knsql = new KnSQL(this);
		knsql.append(" update mcq set (s_rpreftype,s_rprefdate,s_rprefno, ");
		knsql.append("s_postdate,s_printdate,s_cheqflag) =  ");
		knsql.append("(null,null,null,null,null,'0')  ");
		knsql.append(" where s_rpreftype = ?rpreftype  ");
		knsql.append("   and s_rprefdate = ?rprefdate   ");
		knsql.append("   and s_rprefno = ?rprefno  ");
		knsql.setParameter("rpreftype", _rpreftype);
		knsql.setParameter("rprefdate", _rprefdate);
		knsql.setParameter("rprefno", _rprefno);
		return knsql.executeUpdate(con);
	}

	private void prepareTCC2(Connection con)
			throws Exception
	{
	}

	ResultSet C_SelJOI(Connection con,
						String _cdreftype,
						Date _cdrefdate,
						String _cdrefno)
			throws Exception
	{
		// Reads all joi rows for one cdref key.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from joi  ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate  ");
		knsql.append("   and s_cdrefno = ?cdrefno   ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		return knsql.executeQuery(con);
	}

	protected ResultSet C_SelJCDD_JOI(Connection con,
										String _reftype,
										Date _refdate,
										String _refno)
			throws Exception
	{
		// Reads the jcdd rows by their own ref key (reftype, refdate, refno), not by the cdref
		// key.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from jcdd  ");
		knsql.append("  where s_reftype = ?reftype ");
		knsql.append("    and s_refdate = ?refdate ");
		knsql.append("    and s_refno = ?refno  ");
		knsql.setParameter("reftype", _reftype);
		knsql.setParameter("refdate", _refdate);
		knsql.setParameter("refno", _refno);
		return knsql.executeQuery(con);
	}

	protected ResultSet C_SelJCQ2(Connection con,
									String _cdreftype,
									Date _cdrefdate,
									String _cdrefno)
			throws Exception
	{
		// Unlike C_SelJCQ, this query has no customer, paytype or effdate filter.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from jcq ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno = ?cdrefno ");
		knsql.setParameter("cdreftype", _cdreftype);
		knsql.setParameter("cdrefdate", _cdrefdate);
		knsql.setParameter("cdrefno", _cdrefno);
		return knsql.executeQuery(con);
	}

	public void bup020_1_reverseSonOverdue(Connection con,
											String _cdreftype,
											Date _cdrefdate,
											String _cdrefno)
			throws Exception
	{
		// Delegates to Ex_DelJOI for the jcbl row's cdref key.
		Ex_DelJOI(con, _cdreftype, _cdrefdate, _cdrefno);
	}
	
	@Override
	public String fetchVersion()
	{
		// Adds this class and its revision tag to the version text from the superclass.
		return super.fetchVersion()
				+ SBUP020S1.class + "=$Revision: FS-20131218-103040 $\n";
	}

	public void initial(Connection con, PostSystemValue _PS)
			throws Exception
	{
		// Stores the system value in the inherited PS field before the preparation step runs.
		PS = _PS;
		prepareTCC2(con);
	}

	/**
	 * Entry point for the reversal. It runs in nested loops (jcbl key, then jcq row, then jrcq
	 * row) and issues updates and deletes on con as it reads. It neither commits nor rolls back,
	 * so that stays with the caller.
	 */
	public void reverse_cndn_amt(Connection con,
									String _custacct,
									String _custcode,
									Date _duedate)
			throws Exception
	{
		JRCQContent lr_JRCQ = new JRCQContent();
		ResultSet rs_SelJRCQ = null;
		ResultSet rs_SelJCQ = null;
		ResultSet rs_SelJCBL = null;
		ResultSet rs_SelJRPM = null;
		// The keep_ variables hold the cdref key of the last jcbl row processed.
		String keep_cdreftype = "";
		Date keep_cdrefdate = null;
		String keep_cdrefno = "";
		boolean isoverdue = false;
		BigDecimal _dueamt = BigDecimal.ZERO;
		BigDecimal _cheqpassamt = BigDecimal.ZERO;
		Date _duepostdate = null;
		Trace.debug("#- Reverse CN/DN Amount -#");
		rs_SelJCBL = C_SelJCBL(con, _custacct, _custcode, _duedate);
		while (rs_SelJCBL.next())
		{
			JCBLContent Lr_JCBL = new JCBLContent();
			Lr_JCBL.init(getGlobal());
			Lr_JCBL.fetchResult(rs_SelJCBL);
			Trace.debug("#-- Reverse For Each CN/DN ,not every JCBL ----#");
			// Skips a jcbl row whose cdref key equals the previous one, so each key is reversed
			// once. For example, rows with keys A, A, B process A, skip the second A, then process
			// B.
			if (keep_cdreftype != null
				&& keep_cdreftype.equals(Lr_JCBL.getCdreftype())
				&& butil.compareDate(keep_cdrefdate, Lr_JCBL.getCdrefdate()) == 0
				&& keep_cdrefno.equals(Lr_JCBL.getCdrefno()))
			{
				continue; // Next Loop for JCBL
			}
			else
			{
				keep_cdreftype = Lr_JCBL.getCdreftype();
				keep_cdrefdate = Lr_JCBL.getCdrefdate();
				keep_cdrefno = Lr_JCBL.getCdrefno();
			}

			// Clears joi for the key before its jcq rows are examined.
			bup020_1_reverseSonOverdue(con, Lr_JCBL.getCdreftype(), Lr_JCBL
					.getCdrefdate(), Lr_JCBL.getCdrefno());
			Trace
					.debug("#-- Search JCQ for RV/PV Refer of All DN/CN which paytype = '60' --#");
			rs_SelJCQ = C_SelJCQ(con, Lr_JCBL.getCustacct(), Lr_JCBL
					.getCustcode(), Lr_JCBL.getCdreftype(), Lr_JCBL
					.getCdrefdate(), Lr_JCBL.getCdrefno(), _duedate);

			while (rs_SelJCQ.next())
			{
				JCQContent Lr_JCQ = new JCQContent();
				Lr_JCQ.init(getGlobal());
				Lr_JCQ.fetchResult(rs_SelJCQ);
				Trace.debug("Reverse " + Lr_JCQ.getRpreftype() + "-"
						+ Lr_JCQ.getRprefdate() + "-" + Lr_JCQ.getRprefno());

				// The flag is reset for each jcq row and set only when the jcbl transtype2 is '9'.
				// It chooses between restoring balances and deleting joi.
				isoverdue = false;
				if ("9".equals(Lr_JCBL.getTranstype2()))
				{
					isoverdue = true;
				}
				Trace
						.debug("#-- Find Duepostdate for update dueremainamt or not. --#");
				rs_SelJRPM = C_SelJRPM(con, Lr_JCQ.getRpreftype(), Lr_JCQ
						.getRprefdate(), Lr_JCQ.getRprefno());
				// If jrpm returns no row, _duepostdate is not assigned here.
				if (rs_SelJRPM != null && rs_SelJRPM.next())
				{
					_duepostdate = rs_SelJRPM.getDate("s_duepostdate");
				}
				if (rs_SelJRPM != null)
					rs_SelJRPM.close();
				if (!isoverdue)
				{
					Trace
							.debug("#-- Find Amount for Reverse JCDD,JCDM From JRCQ --#");
					rs_SelJRCQ = C_SelJRCQ(con, Lr_JCQ.getRpreftype(), Lr_JCQ
							.getRprefdate(), Lr_JCQ.getRprefno());
					while (rs_SelJRCQ.next())
					{
						lr_JRCQ = new JRCQContent();
						lr_JRCQ.init(getGlobal());
						lr_JRCQ.fetchResult(rs_SelJRCQ);
						// The due amount is restored only when a due post date exists, and the
						// cheque-pass amount only when the jcq row has a postdate. For example,
						// with matamt 500, a due post date set and no postdate, jcdd and jcdm get
						// remain +500, due +500 and chqpass +0.
						if (_duepostdate == null)
							_dueamt = BigDecimal.ZERO;
						else
							_dueamt = lr_JRCQ.getMatamt();
						if (Lr_JCQ.getPostdate() == null)
							_cheqpassamt = BigDecimal.ZERO;
						else
							_cheqpassamt = lr_JRCQ.getMatamt();
						Trace.debug("Reverse " + lr_JRCQ.getReftype() + "-"
								+ lr_JRCQ.getRefdate() + "-"
								+ lr_JRCQ.getRefno() + "Remain ["
								+ lr_JRCQ.getMatamt() + "] Due [" + _dueamt
								+ "] CheqPass [" + _cheqpassamt + "]");
						// The line (jcdd) and its header (jcdm) receive the same three amounts, so
						// their totals move together.
						Ex_UpdJCDD(con, lr_JRCQ.getMatamt(), _dueamt,
								_cheqpassamt, lr_JRCQ.getCdreftype(), lr_JRCQ
										.getCdrefdate(), lr_JRCQ.getCdrefno(),
								lr_JRCQ.getReftype(), lr_JRCQ.getRefdate(),
								lr_JRCQ.getRefno(), lr_JRCQ.getSeqno());

						Ex_UpdJCDM(con, lr_JRCQ.getMatamt(), _dueamt,
								_cheqpassamt, lr_JRCQ.getCdreftype(), lr_JRCQ
										.getCdrefdate(), lr_JRCQ.getCdrefno());
					}
					rs_SelJRCQ.close();
				}
				else
				{
					Trace.debug(" #-- Find OverDue JOI and delete --#");
					// For overdue rows the joi rows of the jcbl key are deleted instead of the
					// balances being restored.
					Ex_DelJOI(con, Lr_JCBL.getCdreftype(), Lr_JCBL
							.getCdrefdate(), Lr_JCBL.getCdrefno());

				}
				// Runs for every jcq row in both branches, after the amounts are handled, and
				// detaches the mcq rows from that rp reference.
				Ex_UpdMCQ(con, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(),
						Lr_JCQ.getRprefno());
			}
			// Each jcbl key's jcq cursor is closed before the next key opens a new one.
			rs_SelJCQ.close();
		}
		rs_SelJCBL.close();
	} 
}
