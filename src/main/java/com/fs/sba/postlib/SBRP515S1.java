/*
 * Posts amounts for one JCQContent record against each matching TGLC rule row. chk_command_jcq
 * first prepares side amounts: tax figures read from mxd or mxrd when _transtype1 is "5", or an
 * interest and remainder split built from earlier jcq use for "DN" records. It then picks the "R"
 * or "P" rule table, reads its rows and dispatches on each row's command to one post_ method. Each
 * post_ method re-checks the rule through sbrp515_chk_filter, then, by dates and reference types,
 * hands a signed amount and a code "0" to "3" to sbrp599's update_MGL and insert_MGLD. initial
 * must run first.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Holds state between calls: initial sets PS and rebuilds the sbrp599 helper, and that same helper
 * then serves every later chk_command_jcq call on this instance.
 */
public class SBRP515S1 extends SBAPostUnit
{
	// Instance Variables
	private BigDecimal	G_ZERO	= BigDecimal.ZERO;
	/**
	 * Helper that receives every posting. The instance created here is replaced in initial by one
	 * built on this unit's global bean and settings, so postings made before initial would go
	 * through this default one.
	 */
	private SBRP599S1	sbrp599	= new SBRP599S1();

	/**
	 * Builds the unit with no global bean by delegating to the one-argument constructor.
	 */
	public SBRP515S1()
	{
		this(null);
	}

	/**
	 * Passes the fixed program name string to SBAPostUnit, then stores the given global bean,
	 * which is null when reached from the no-argument constructor.
	 */
	public SBRP515S1(GlobalBean global)
	{
		super("SBRP515S1");

		setGlobalBean(global);
	}

	/**
	 * Reads mxd rows whose s_cdreftype, s_cdrefdate and s_cdrefno equal the given values and whose
	 * s_purpose is '00', returning s_compamt+s_comptax aliased as s_compamttax plus both parts.
	 * The caller reads only the first row and closes the result set itself.
	 */
	private ResultSet C_SelMXD1(Connection conn, String cdreftype, Date cdrefdate, String cdrefno)
			throws Exception
	{
		KnSQL Ls_SQL = new KnSQL(this);

		Ls_SQL.append(
				"select s_compamt+s_comptax s_compamttax,s_compamt,s_comptax from mxd");
		Ls_SQL.append(
				" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno");
		Ls_SQL.append(" and  s_purpose = \'00\' ");
		Ls_SQL.setParameter("cdreftype", cdreftype);
		Ls_SQL.setParameter("cdrefdate", cdrefdate);
		Ls_SQL.setParameter("cdrefno", cdrefno);
		return Ls_SQL.executeQuery(conn);
	}

	/**
	 * Same lookup against mxrd, whose columns carry the s_odd prefix. The sum is aliased
	 * s_compamttax so the caller reads it under the same name as in C_SelMXD1, while the tax part
	 * keeps the name s_oddcomptax.
	 */
	private ResultSet C_SelMXRD1(Connection conn, String cdreftype, Date cdrefdate, String cdrefno)
			throws Exception
	{
		KnSQL Ls_SQL = new KnSQL(this);
		Ls_SQL.append(
				" select s_oddcompamt+s_oddcomptax s_compamttax,s_oddcompamt,s_oddcomptax from mxrd ");
		Ls_SQL.append(
				" where s_oddcdreftype = ?cdreftype and s_oddcdrefdate = ?cdrefdate and s_oddcdrefno = ?cdrefno");
		Ls_SQL.append(" and s_purpose = '00' ");
		Ls_SQL.setParameter("cdreftype", cdreftype);
		Ls_SQL.setParameter("cdrefdate", cdrefdate);
		Ls_SQL.setParameter("cdrefno", cdrefno);
		return Ls_SQL.executeQuery(conn);
	}

	/**
	 * Returns every tglc rule row of the given master table whose s_custbranch is the given branch
	 * or 'X', so both branch-specific and 'X' rules reach the dispatch loop; the rule's other
	 * fields are checked later in sbrp515_chk_filter.
	 */
	private ResultSet C_SelTGLC1(Connection conn, String masterbl, String custbranch)
			throws Exception
	{
		KnSQL Ls_SQL = new KnSQL(this);
		Ls_SQL.append("select * from tglc");
		Ls_SQL.append(
				" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = \'X\')");
		Ls_SQL.setParameter("masterbl", masterbl);
		Ls_SQL.setParameter("custbranch", custbranch);
		return Ls_SQL.executeQuery(conn);
	}

	/**
	 * Sums s_useamt over jcq rows with the same s_cdreftype, s_cdrefdate and s_cdrefno that sort
	 * strictly before this record, ordered by effdate, then rprefdate, then rprefno, then
	 * edittime. Example: for a record with effdate D, rprefdate D and rprefno 5, a row with
	 * effdate D, rprefdate D and rprefno 3 counts; one with rprefno 5 counts only if its edittime
	 * is earlier; the record itself never counts.
	 */
	private BigDecimal getSumOldAmt(Connection conn, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("getSumOldAmt.....");
		BigDecimal Ls_sumoldamt = BigDecimal.ZERO;
		KnSQL Ls_SQL = new KnSQL(this);

		Ls_SQL.append("select sum(s_useamt) sumoldamt from jcq ");
		Ls_SQL.append("  where s_cdreftype = ?cdreftype");
		Ls_SQL.append(" and s_cdrefdate = ?cdrefdate");
		Ls_SQL.append(" and s_cdrefno   = ?cdrefno  ");
		Ls_SQL.append(" and ((s_effdate < ?effdate) or");
		Ls_SQL.append(" (s_effdate = ?effdate and s_rprefdate < ?rprefdate) or");
		Ls_SQL.append(" (s_effdate = ?effdate and s_rprefdate = ?rprefdate ");
		Ls_SQL.append("  and s_rprefno < ?rprefno) or");
		Ls_SQL.append(
				" (s_effdate = ?effdate and s_rprefdate = ?rprefdate " + " and s_rprefno = ?rprefno and s_edittime < ?edittime))");
		Ls_SQL.setParameter("cdreftype", Lr_JCQ.getCdreftype());
		Ls_SQL.setParameter("cdrefdate", Lr_JCQ.getCdrefdate());
		Ls_SQL.setParameter("cdrefno", Lr_JCQ.getCdrefno());
		Ls_SQL.setParameter("effdate", Lr_JCQ.getEffdate());
		Ls_SQL.setParameter("rprefdate", Lr_JCQ.getRprefdate());
		Ls_SQL.setParameter("rprefno", Lr_JCQ.getRprefno());
		Ls_SQL.setParameter("edittime", Lr_JCQ.getEdittime());
		// The query yields one aggregate row; Ls_sumoldamt keeps its ZERO start only when no row
		// is read at all.
		ResultSet Ls_rs = Ls_SQL.executeQuery(conn);
		if (Ls_rs != null)
		{
			if (Ls_rs.next())
			{
				Ls_sumoldamt = Ls_rs.getBigDecimal("sumoldamt");
			}
		}
		Ls_rs.close();
		return Ls_sumoldamt;
	}

	/**
	 * Posts only for a 'PV' record whose useamt is zero or negative and whose effdate is the
	 * posting date. The amount is negated, so the helper receives a non-negative figure under code
	 * '0'; for example useamt -80 posts 80.
	 */
	private void post_OVPAYAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_OVPAYAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.le(Lr_JCQ.getUseamt(), G_ZERO) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				// update_MGL receives the posting date, the rule, the amount, the code and
				// cdrefdate; insert_MGLD then receives the same amount and code with the record's
				// reference, branch, customer, team, bank and pay fields, so both calls carry
				// matching amounts in every post_ method.
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(), 
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Handles only records whose useamt is zero or negative, posting each case with the sign
	 * opposite to post_RECAMT. Example: useamt -50 posts 50 under '0' and '3', and -50 under '1'
	 * and '2'.
	 */
	private void post_OVRECAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_OVRECAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			if (fsutil.le(Lr_JCQ.getUseamt(), G_ZERO))
			{
				// The day before the posting date is derived only after the useamt gate passes; it
				// drives codes '2' and '3' below.
				_ydate = fsutil.minus(_pdate, 1);
				Trace.debug("yesterday : " + _ydate);

				// A 'RV' record posts under '0' when it takes effect on the posting date, or when
				// its rprefdate is the posting date and it took effect earlier.
				if ("RV".equals(Lr_JCQ.getRpreftype()) && (fsutil.eq(Lr_JCQ.getEffdate(), _pdate) || ((fsutil.eq(Lr_JCQ.getRprefdate(), _pdate) && fsutil.lt(Lr_JCQ.getEffdate() , _pdate)))) )
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "0", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "0", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				// Tested independently of the branch above: a record with rrreftype 'RR' returned
				// on the posting date also posts under '1', so one record can produce several
				// entries in one run.
				if ("RR".equals(Lr_JCQ.getRrreftype()) && fsutil.eq(Lr_JCQ.getReturndate(), _pdate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "1", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "1", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				// Code '2' fires when the record took effect the day before the posting date and
				// clears later. Code '3' below fires when the clearingdate itself is that day
				// after an earlier effdate. Both cannot fire together, since effdate and
				// clearingdate would then both equal _ydate and the lt test fails.
				if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getEffdate(), _ydate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "2", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "2", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getClearingdate(), _ydate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "3", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "3", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}
			}
		}
	}

	/**
	 * For a 'PV' record effective on the posting date, posts useamt with its own sign under code
	 * '0'. post_OVPAYAMT and post_UDPAYAMT split this same case by the sign of useamt.
	 */
	private void post_PAYAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_PAYAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Uses the four date cases of post_OVRECAMT, but posts useamt unchanged for '0' and '3' and
	 * negated for '1' and '2'. Each case is tested separately, so any combination may post.
	 * Example: useamt 100, posting date D, effdate D-1, clearingdate D+2, rprefdate D-1, no 'RR'
	 * return: only code '2' fires, posting -100.
	 */
	private void post_RECAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_RECAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			Trace.debug("........................." + Lr_JCQ.getRpreftype() + "," + Lr_JCQ.getEffdate() + "," + _pdate);
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("RV".equals(Lr_JCQ.getRpreftype()) && (fsutil.eq(Lr_JCQ.getEffdate(), _pdate) || (fsutil.eq(Lr_JCQ.getRprefdate(), _pdate) && fsutil.lt(Lr_JCQ.getEffdate() , _pdate)) ))
			{
				Trace.debug("-Receive");

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			// A return on the posting date reverses the receipt amount, so with useamt 100 this
			// posts -100 under '1' even if code '0' also posted 100 in this same call.
			if ("RR".equals(Lr_JCQ.getRrreftype()) && fsutil.eq(Lr_JCQ.getReturndate(), _pdate))
			{
				Trace.debug("-Return");

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "1", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "1", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			// The day after effdate, the amount is taken back under '2'; once the clearingdate has
			// passed by one day it is posted again under '3' with its own sign.
			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getEffdate(), _ydate))
			{
				Trace.debug("--Reissue 1");

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "2", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "2", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getClearingdate(), _ydate))
			{
				Trace.debug("--Reissue 2");

				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "3", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "3", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Posts the caller's _amt, which is the _recgl share from chk_command_jcq, rather than useamt,
	 * with post_RECAMT's signs. Unlike post_RECAMT, code '0' requires effdate to equal the posting
	 * date and has no rprefdate alternative.
	 */
	private void post_RECMGGL(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, BigDecimal _amt, String _branch,
			String _mktid, String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_RECMGGL.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			// With _amt 30 this posts 30 under '0'; the 'RR' return, '2' and '3' cases below post
			// -30, -30 and 30.
			if ("RV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if ("RR".equals(Lr_JCQ.getRrreftype()) && fsutil.eq(Lr_JCQ.getReturndate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "1", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "1", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getEffdate(), _ydate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "2", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "2", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getClearingdate(), _ydate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "3", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "3", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Same cases and signs as post_RECMGGL, fed with the _recint share instead. Because _recint
	 * plus _recgl equals useamt, the two commands together post the whole useamt whenever both
	 * rules pass the filter.
	 */
	private void post_RECMGINT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, BigDecimal _amt, String _branch,
			String _mktid, String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_RECMGINT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("RV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if ("RR".equals(Lr_JCQ.getRrreftype()) && fsutil.eq(Lr_JCQ.getReturndate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "1", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "1", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getEffdate(), _ydate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "2", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(_amt, BigDecimal.ONE.negate()), "2", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}

			if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getClearingdate(), _ydate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "3", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "3", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * A 'PV' record effective on the posting date with useamt zero or above posts useamt under
	 * '0'. A zero useamt passes both this check and the one in post_OVPAYAMT.
	 */
	private void post_UDPAYAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_UDPAYAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.ge(Lr_JCQ.getUseamt(), G_ZERO) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Gate of useamt zero or above, then the same four cases and signs as post_RECAMT. With useamt
	 * exactly zero, both this method and post_OVRECAMT proceed past their gates.
	 */
	private void post_UDRECAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_UDRECAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			// A negative useamt skips every case below, leaving it to post_OVRECAMT.
			if (fsutil.ge(Lr_JCQ.getUseamt(), G_ZERO))
			{
				_ydate = fsutil.minus(_pdate, 1);
				Trace.debug("yesterday : " + _ydate);

				if ("RV".equals(Lr_JCQ.getRpreftype()) && (fsutil.eq(Lr_JCQ.getEffdate(), _pdate) || ((fsutil.eq(Lr_JCQ.getRprefdate(), _pdate) && fsutil.lt(Lr_JCQ.getEffdate(), _pdate))) ))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "0", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				if ("RR".equals(Lr_JCQ.getRrreftype()) && fsutil.eq(Lr_JCQ.getReturndate(), _pdate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "1", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "1", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getEffdate(), _ydate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "2", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.multiply(Lr_JCQ.getUseamt(), BigDecimal.ONE.negate()), "2", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}

				if (fsutil.lt(Lr_JCQ.getEffdate(), Lr_JCQ.getClearingdate()) && fsutil.eq(Lr_JCQ.getClearingdate(), _ydate))
				{
					sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "3", Lr_JCQ.getCdrefdate());
					sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCQ.getUseamt(), "3", 
							Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
							Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
							Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
							_transtype1, _transtype2, "", "", _xchgmkt);
				}
			}
		}
	}

	/**
	 * Posts _amt under '0' for a 'PV' record effective on the posting date. The caller invokes it
	 * only when _transtype1 is '5' and the record's cdreftype is 'CN', passing _comptax.
	 */
	private void post_XDAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, BigDecimal _amt, String _branch,
			String _mktid, String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_XDAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Same condition and single '0' posting as post_XDAMT, but the caller reaches it for any
	 * record with _transtype1 '5', whatever its cdreftype.
	 */
	private void post_XDAMTXTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, BigDecimal _amt, String _branch,
			String _mktid, String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_XDAMTXTAX.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Same body as post_XDAMTXTAX; it is reached under its own rule command, so the rule row
	 * handed to the helper is the XDTAXAMT one.
	 */
	private void post_XDTAXAMT(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, BigDecimal _amt, String _branch,
			String _mktid, String _teamid, TGLCContent Lr_TGLC, JCQContent Lr_JCQ) throws Exception
	{
		Trace.debug("post_XDTAXAMT.....");
		Date _ydate = null;

		if (sbrp515_chk_filter(conn, Lr_TGLC, Lr_JCQ, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid))
		{
			_ydate = fsutil.minus(_pdate, 1);
			Trace.debug("yesterday : " + _ydate);

			if ("PV".equals(Lr_JCQ.getRpreftype()) && fsutil.eq(Lr_JCQ.getEffdate(), _pdate))
			{
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_JCQ.getCdrefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", 
						Lr_JCQ.getCdrefdate(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
						Lr_JCQ.getTrxbranch(), _custtype, Lr_JCQ.getCustacct(), Lr_JCQ.getCustcode(), Lr_JCQ.getTrxmktid(), 
						Lr_JCQ.getTrxteamid(), _subledger, Lr_JCQ.getClearbankcode(), Lr_JCQ.getPaytype(),
						_transtype1, _transtype2, "", "", _xchgmkt);
			}
		}
	}

	/**
	 * Accepts the rule only if all thirteen dimensions match. For each, the value from the record
	 * or the caller must pass butil.isInset against the rule's field, or the rule's field must be
	 * exactly 'X'. The team check uses sbrp599.chk_teamid instead, with the rule's teamid first.
	 * && stops at the first failing dimension. Example: a rule with paytype 'X' accepts any
	 * paytype, while a rule whose xchgmkt fails isInset for _xchgmkt and is not 'X' is rejected.
	 */
	private boolean sbrp515_chk_filter(Connection conn, TGLCContent Lr_TGLC, JCQContent Lr_JCQ,
			String _subledger, String _custtype, String _transtype1, String _transtype2, String _xchgmkt,
			String _branch, String _mktid, String _teamid) throws Exception
	{
		Trace.debug("sbrp515_chk_filter.....");
		boolean b_result = false;

		if ((butil.isInset(_branch, Lr_TGLC.getCustbranch()) || ("X").equals(Lr_TGLC.getCustbranch()))
				&&
				(butil.isInset(_custtype, Lr_TGLC.getCusttype()) || ("X").equals(Lr_TGLC.getCusttype()))
				&&
				(butil.isInset(Lr_JCQ.getCustacct(), Lr_TGLC.getCustacct()) || ("X").equals(Lr_TGLC.getCustacct()))
				&&
				(butil.isInset(Lr_JCQ.getCustcode(), Lr_TGLC.getCustcode()) || ("X").equals(Lr_TGLC.getCustcode()))
				&&
				(butil.isInset(_mktid, Lr_TGLC.getMktid()) || ("X").equals(Lr_TGLC.getMktid()))
				&&
				(butil.isInset(Lr_JCQ.getTrxsettleid(), Lr_TGLC.getSettleid()) || ("X").equals(Lr_TGLC.getSettleid()))
				&&
				(sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _teamid) || ("X").equals(Lr_TGLC.getTeamid()))
				&&
				(butil.isInset(_subledger, Lr_TGLC.getSubledger()) || ("X").equals(Lr_TGLC.getSubledger()))
				&&
				(butil.isInset(_transtype1, Lr_TGLC.getTranstype1()) || ("X").equals(Lr_TGLC.getTranstype1()))
				&&
				(butil.isInset(_transtype2, Lr_TGLC.getTranstype2()) || ("X").equals(Lr_TGLC.getTranstype2()))
				&&
				(butil.isInset(Lr_JCQ.getPaytype(), Lr_TGLC.getPaytype()) || ("X").equals(Lr_TGLC.getPaytype()))
				&&
				(butil.isInset(Lr_JCQ.getClearbankcode(), Lr_TGLC.getBankcheqcode()) || ("X").equals(Lr_TGLC.getBankcheqcode()))
				&&
				(butil.isInset(_xchgmkt, Lr_TGLC.getXchgmkt()) || ("X").equals(Lr_TGLC.getXchgmkt()))
				)
		{
			b_result = true;
		}
		else
		{
			b_result = false;
		}

		return b_result;
	}

	/**
	 * Runs once per record. It computes the tax figures or the interest split once, before the
	 * loop, so every rule row sees the same values. It then reads the rule table for the record's
	 * trxbranch and lets each row's command choose one post_ method. Rows whose command matches
	 * none of the listed names are skipped.
	 */
	public void chk_command_jcq(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _transtype1, String _transtype2, String _xchgmkt, String _branch, String _mktid,
			String _teamid, BigDecimal _cost, BigDecimal _int, String _mastertbl, JCQContent Lr_JCQ)
					throws Exception
	{
		Trace.debug("chk_command_jcq.....");
		BigDecimal _compamttax = BigDecimal.ZERO;
		BigDecimal _comptax = BigDecimal.ZERO;
		BigDecimal _recint = BigDecimal.ZERO;
		BigDecimal _recgl = BigDecimal.ZERO;
		BigDecimal _remainint = BigDecimal.ZERO;

		// Only _transtype1 exactly '5' takes this branch. The first matching mxd row supplies both
		// s_compamttax and s_comptax.
		if (_transtype1 != null && !"".equals(_transtype1) && "5".equals(_transtype1))
		{
			ResultSet rs_MXD1 = C_SelMXD1(conn, Lr_JCQ.getCdreftype(), Lr_JCQ.getCdrefdate(), Lr_JCQ.getCdrefno());
			if (rs_MXD1 != null && rs_MXD1.next())
			{
				_compamttax = rs_MXD1.getBigDecimal("s_compamttax");
				_comptax = rs_MXD1.getBigDecimal("s_comptax");
			}
			rs_MXD1.close();

			// When mxd gives no row or a zero total, the mxrd row is tried. _compamttax only
			// steers this fallback; _comptax is the figure later passed to the XD commands.
			if (_compamttax == null || fsutil.eq(_compamttax, G_ZERO))
			{
				ResultSet rs_MXRD1 = C_SelMXRD1(conn, Lr_JCQ.getCdreftype(), Lr_JCQ.getCdrefdate(), Lr_JCQ.getCdrefno());
				if (rs_MXRD1 != null && rs_MXRD1.next())
				{
					_compamttax = rs_MXRD1.getBigDecimal("s_compamttax");
					_comptax = rs_MXRD1.getBigDecimal("s_oddcomptax");
				}
				rs_MXRD1.close();
			}
		}
		else if ((Lr_JCQ.getCdreftype() != null && "DN".equals(Lr_JCQ.getCdreftype()) && 
				("2".equals(_transtype1) || "3".equals(_transtype1) || "4".equals(_transtype1) )) &&
				(
				("2".equals(_transtype2) || "3".equals(_transtype2) ))
				)
		{
			// Splits useamt into an interest share capped by _int and a remainder, using
			// _sumoldamt as what earlier jcq rows of the same reference already used.
			BigDecimal _sumoldamt = getSumOldAmt(conn, Lr_JCQ);

			// Example: _int 100, earlier use 60, useamt 70: 40 of _int is left, so _recint is 40
			// and _recgl 30. With earlier use 120, _recint is 0 and all 70 go to _recgl. With
			// useamt 30 and 40 left, all 30 go to _recint. In every branch _recint plus _recgl
			// equals useamt.
			if (fsutil.ge(_sumoldamt, _int))
			{
				_recint = G_ZERO;
				_recgl = Lr_JCQ.getUseamt();
			}
			else
			{
				_remainint = fsutil.minus(_int, _sumoldamt);

				if (fsutil.ge(_remainint, Lr_JCQ.getUseamt()))
				{
					_recint = Lr_JCQ.getUseamt();
					_recgl = G_ZERO;
				}
				else
				{
					_recint = _remainint;
					_recgl = fsutil.minus(Lr_JCQ.getUseamt(), _remainint);
				}
			}
		}

		// One TGLCContent is refilled by fetchResult for each row, so the post_ methods see only
		// the current row and must not hold it across iterations.
		TGLCContent Lr_TGLC = new TGLCContent();

		// receipts use the "R" master table, everything else the "P" one
		if (Lr_JCQ.getRpreftype() != null && "RV".equals(Lr_JCQ.getRpreftype()) )
		{
			_mastertbl = _mastertbl + "R";
		}
		else
		{
			_mastertbl = _mastertbl + "P";
		}
		// The rule query filters on the record's trxbranch, while sbrp515_chk_filter later
		// compares the rule's custbranch with the caller's _branch; a rule row must pass both.
		ResultSet rs_TGLC1 = C_SelTGLC1(conn, _mastertbl, Lr_JCQ.getTrxbranch());
		try {

		if (rs_TGLC1 != null)
		{
			while (rs_TGLC1.next())
			{
				Lr_TGLC.fetchResult(rs_TGLC1);

				// DNAMTREC and RECAMT share one handler, as do CNAMTPAY and PAYAMT. The chain is
				// exclusive, so each rule row reaches at most one post_ method.
				if ("DNAMTREC".equals(Lr_TGLC.getCommand()) || "RECAMT".equals(Lr_TGLC.getCommand()))
				{
					post_RECAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if ("OVRECAMT".equals(Lr_TGLC.getCommand()))
				{
					post_OVRECAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if ("UDRECAMT".equals(Lr_TGLC.getCommand()))
				{
					post_UDRECAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if ("CNAMTPAY".equals(Lr_TGLC.getCommand()) || "PAYAMT".equals(Lr_TGLC.getCommand()))
				{
					post_PAYAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if ("OVPAYAMT".equals(Lr_TGLC.getCommand()))
				{
					post_OVPAYAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if ("UDPAYAMT".equals(Lr_TGLC.getCommand()))
				{
					post_UDPAYAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if("RECMGINT".equals(Lr_TGLC.getCommand()))
				{
					// Posts when _transtype2 is "2" or "3", the same rows the split above runs
					// for.
					if ("DN".equals(Lr_JCQ.getCdreftype()) && 
							("2".equals(_transtype1) || "3".equals(_transtype1) || "4".equals(_transtype1) ) &&
							(
							("2".equals(_transtype2) || "3".equals(_transtype2) ))
						)
						post_RECMGINT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _recint, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if("RECMGGL".equals(Lr_TGLC.getCommand()))
				{
					// The test repeats the split's condition, so _recgl here is always a value the
					// split computed and never its ZERO starting value.
					if ("DN".equals(Lr_JCQ.getCdreftype()) && 
							("2".equals(_transtype1) || "3".equals(_transtype1) || "4".equals(_transtype1) ) &&
							(
							("2".equals(_transtype2) || "3".equals(_transtype2) ))
						)
						post_RECMGGL(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _recgl, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}

				else if("XDTAXAMT".equals(Lr_TGLC.getCommand()))
				{
					// XDTAXAMT and XDAMTXTAX post _comptax for any record with _transtype1 '5'; if
					// neither mxd nor mxrd returned a row, _comptax is still ZERO.
					if ("5".equals(_transtype1))
						post_XDTAXAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _comptax, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if("XDAMTXTAX".equals(Lr_TGLC.getCommand()))
				{
					if ("5".equals(_transtype1))
						post_XDAMTXTAX(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _comptax, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
				else if("XDAMT".equals(Lr_TGLC.getCommand()))
				{
					// XDAMT also needs cdreftype 'CN', so a 'DN' record with _transtype1 '5' gets
					// the two tax commands but not this one.
					if ("5".equals(_transtype1) && "CN".equals(Lr_JCQ.getCdreftype()))
						post_XDAMT(conn, _pdate, _subledger, _custtype, _transtype1, _transtype2, _xchgmkt, _comptax, _branch, _mktid, _teamid, Lr_TGLC, Lr_JCQ);
				}
			}
		}

		} finally {
			// The rule result set is closed after every row has been dispatched, or when a
			// posting throws.
			rs_TGLC1.close();
		}
	}

	@Override
	public String fetchVersion()
	{
		// Appends this class and its revision marker to the parent's version text, ending with a
		// newline.
		return super.fetchVersion() + SBRP515S1.class + "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Must run before chk_command_jcq. Stores the posting system values in PS, replaces sbrp599
	 * with a helper built on this unit's global bean, and passes this unit to its obtain. It then
	 * copies program name, user, user branch and posting date into the helper and calls the
	 * helper's own initial last, with the same connection and values.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception
	{
		PS = _ps;
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);
	}
}
