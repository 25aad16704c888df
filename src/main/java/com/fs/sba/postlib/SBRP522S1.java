/*
 * Posts tax amounts for JCDD and JCDM records by matching each record against TGLC rule rows. The
 * public brp522_1_chk_command_jcdd and brp522_1_chk_command_jcdm methods read the TGLC rows for a
 * master table and the record's branch, then send each row to a post method chosen by the row's
 * command. A post method first checks the record's own fields and that its tax amount is positive,
 * then runs the field filter, and only then calls sbrp599's update_MGL and insert_MGLD. The
 * initial method must run before either public method, because it rebuilds kn0001 and sbrp599 with
 * the global bean and the caller's context.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

public class SBRP522S1 extends SBAPostUnit {
	/**
	 * Threshold for the tax amount, which must be strictly greater than zero for any posting to
	 * happen.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;

	/**
	 * These defaults only serve until initial replaces both helpers with instances built from the
	 * global bean.
	 */
	private KN0001 kn0001 = new KN0001();
	private SBRP599S1 sbrp599 = new SBRP599S1();

	/**
	 * Builds the unit with a null global bean.
	 */
	public SBRP522S1() {
		this(null);
	}

	public SBRP522S1(GlobalBean global) {
		super("SBRP522S1");

		setGlobalBean(global);
	}

	// A TGLC filter field of "X" matches any value.
	private boolean brp522_1_chk_filterJCDD(Connection conn, TGLCContent Lr_TGLC, JCDDContent Lr_JCDD, String _subledger,
			String _custtype) throws Exception {
		Trace.debug("brp522_1_chk_filterJCDD.....");

		String _sharetype = "";
		String _settleid = "";
		boolean result = false;

		// Both lookups query through conn on every call, and so once for each TGLC row that gets
		// this far; sharetype and settleid are not fields of the record itself.
		_sharetype = kn0001.kn_share_sharetype(conn, Lr_JCDD.getSharecode());

		_settleid = kn0001.kn_share_stc(conn, Lr_JCDD.getSharecode());

		// All ten conditions must hold. Each one passes if the TGLC field is "X" or matches the
		// record value through butil.isInset, except team id, which uses sbrp599.chk_teamid.
		// Customer type and subledger come from the caller, not from the record.
		if ((butil.isInset(Lr_JCDD.getTrxbranch(), Lr_TGLC.getCustbranch())
				|| "X".equals(Lr_TGLC.getCustbranch()))
				&& (butil.isInset(_custtype, Lr_TGLC.getCusttype())
						|| "X".equals(Lr_TGLC.getCusttype()))
				&& (butil.isInset(Lr_JCDD.getCustacct(), Lr_TGLC.getCustacct())
						|| "X".equals(Lr_TGLC.getCustacct()))
				&& (butil.isInset(Lr_JCDD.getCustcode(), Lr_TGLC.getCustcode())
						|| "X".equals(Lr_TGLC.getCustcode()))
				&& (butil.isInset(Lr_JCDD.getTrxmktid(), Lr_TGLC.getMktid())
						|| "X".equals(Lr_TGLC.getMktid()))
				&& (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC.getSettleid()))
				&& (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDD.getTrxteamid()) || "X".equals(Lr_TGLC.getTeamid()))
				&& (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))
				&& (butil.isInset(Lr_JCDD.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X".equals(Lr_TGLC.getXchgmkt()))
				&& (butil.isInset(_sharetype, Lr_TGLC.getSharetype()) || "X".equals(Lr_TGLC.getSharetype()))) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	private boolean brp522_1_chk_filterJCDM(Connection conn, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM,
			String _subledger, String _custtype) throws Exception {
		Trace.debug("brp522_1_chk_filterJCDM.....");

		boolean result = false;

		// Checks the same fields as the JCDD filter except settle id and share type, so it makes
		// no kn0001 lookups.
		if ((butil.isInset(Lr_JCDM.getTrxbranch(), Lr_TGLC.getCustbranch()) || "X".equals(Lr_TGLC.getCustbranch()))
				&& (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC.getCusttype()))
				&& (butil.isInset(Lr_JCDM.getCustacct(), Lr_TGLC.getCustacct()) || "X".equals(Lr_TGLC.getCustacct()))
				&& (butil.isInset(Lr_JCDM.getCustcode(), Lr_TGLC.getCustcode()) || "X".equals(Lr_TGLC.getCustcode()))
				&& (butil.isInset(Lr_JCDM.getTrxmktid(), Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC.getMktid()))
				&& (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDM.getTrxteamid()) || "X".equals(Lr_TGLC.getTeamid()))
				&& (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))
				&& (butil.isInset(Lr_JCDM.getXchgmkt(), Lr_TGLC.getXchgmkt()) || "X".equals(Lr_TGLC.getXchgmkt()))) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void brp522_1_post_CN_BUNETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("brp522_1_post_CN_BUNETTAX.....");

		// Because && short-circuits, the filter and its lookups run only when transtype1 is "1",
		// reftype is BU or EW, cdreftype is CN and taxamt is above zero. For example, a taxamt of
		// 0 returns here with nothing posted.
		if (("1".equals(Lr_JCDD.getTranstype1()) && ("BU".equals(Lr_JCDD.getReftype())
				|| "EW".equals(Lr_JCDD.getReftype())) && "CN".equals(Lr_JCDD.getCdreftype())
				&& (fsutil.gt(Lr_JCDD.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDD(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))) {

			// update_MGL runs before insert_MGLD, and both get the same tax amount, the "0" flag
			// and cdrefdate, so every posting gives one update and one detail row.
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate());

			// Copies the record's reference and customer fields into the detail row and fills the
			// two unused slots with empty strings and the last-but-one slot with the constant
			// "02".
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate(),
					Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(),
					_custtype, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
		}
	}

	private void brp522_1_post_CN_SENETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("brp522_1_post_CN_SENETTAX.....");

		// Matches the BU/EW case except that it requires reftype SE.
		if (("1".equals(Lr_JCDD.getTranstype1()) && "SE".equals(Lr_JCDD.getReftype())
				&& "CN".equals(Lr_JCDD.getCdreftype()) && (fsutil.gt(Lr_JCDD.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDD(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate());

			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate(),
					Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(),
					_custtype, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
		}
	}

	private void brp522_1_post_CNNETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
		Trace.debug("brp522_1_post_CNNETTAX.....");

		// Cdreftype is not tested here; brp522_1_chk_command_jcdm only calls this method for CN
		// records. transtype2 must pass fsutil.le against "6".
		if (("1".equals(Lr_JCDM.getTranstype1()) && (fsutil.le(Lr_JCDM.getTranstype2(), "6"))
				&& (fsutil.gt(Lr_JCDM.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDM(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype))) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate());

			// JCDM has no share code, so an empty string takes its slot in the detail row.
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate(),
					Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(),
					_custtype, Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(),
					Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "",
					"02", Lr_JCDM.getXchgmkt());
		}
	}

	private void brp522_1_post_DN_BUNETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("brp522_1_post_DN_SENETTAX.....");

		// Same as the CN BU/EW case but requires cdreftype DN.
		if (("1".equals(Lr_JCDD.getTranstype1()) && ("BU".equals(Lr_JCDD.getReftype())
				|| "EW".equals(Lr_JCDD.getReftype())) && "DN".equals(Lr_JCDD.getCdreftype())
				&& (fsutil.gt(Lr_JCDD.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDD(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate());

			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate(),
					Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(),
					_custtype, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
		}
	}

	private void brp522_1_post_DN_SENETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("brp522_1_post_DN_SENETTAX.....");

		// Same as the CN SE case but requires cdreftype DN.
		if (("1".equals(Lr_JCDD.getTranstype1()) && "SE".equals(Lr_JCDD.getReftype())
				&& "DN".equals(Lr_JCDD.getCdreftype()) && (fsutil.gt(Lr_JCDD.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDD(conn, Lr_TGLC, Lr_JCDD, _subledger, _custtype))) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate());

			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDD.getTaxamt(), "0", Lr_JCDD.getCdrefdate(),
					Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), Lr_JCDD.getTrxbranch(),
					_custtype, Lr_JCDD.getCustacct(), Lr_JCDD.getCustcode(), Lr_JCDD.getTrxmktid(),
					Lr_JCDD.getTrxteamid(), _subledger, "", "", Lr_JCDD.getTranstype1(), Lr_JCDD.getTranstype2(),
					Lr_JCDD.getSharecode(), "02", Lr_JCDD.getXchgmkt());
		}
	}

	private void brp522_1_post_DNNETTAX(Connection conn, Date _pdate, String _subledger, String _custtype,
			TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
		Trace.debug("brp522_1_post_DNNETTAX.....");

		// The gate is the same as in brp522_1_post_CNNETTAX. The DN choice is made only by the
		// caller's cdreftype check.
		if (("1".equals(Lr_JCDM.getTranstype1()) && (fsutil.le(Lr_JCDM.getTranstype2(), "6"))
				&& (fsutil.gt(Lr_JCDM.getTaxamt(), G_ZERO)))
				&& (brp522_1_chk_filterJCDM(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype))) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate());

			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getTaxamt(), "0", Lr_JCDM.getCdrefdate(),
					Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(),
					_custtype, Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(),
					Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "",
					"02", Lr_JCDM.getXchgmkt());
		}
	}

	/**
	 * Returns rows for the master table whose branch equals the record's branch or is the wildcard
	 * 'X'. The caller owns the result set and must release it through closeTGLC.
	 */
	private ResultSet C_SelTGLC1(Connection conn, String mastertbl, String custbranch) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("select * from tglc");
		sql.append(" where s_mastertbl = ?mastertbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
		sql.setParameter("custbranch", custbranch);
		sql.setParameter("mastertbl", mastertbl);
		return sql.executeQuery(conn);

	}

	/**
	 * Accepts null, and closes the statement even if closing the result set throws.
	 */
	private void closeTGLC(ResultSet rs) throws Exception {
		if (rs == null)
			return;
		// The statement is fetched before rs.close because JDBC may throw when a closed result set
		// is asked for it.
		Statement st = rs.getStatement();
		try {
			rs.close();
		} finally {
			if (st != null)
				st.close();
		}
	}

	/**
	 * Every TGLC row that matches the command and passes the filter posts on its own, so two
	 * matching rows post the same tax amount twice.
	 */
	public void brp522_1_chk_command_jcdd(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _mastertbl, JCDDContent Lr_JCDD) throws Exception {
		Trace.debug("brp522_1_chk_command_jcdd.....");

		ResultSet rs_TGLC1 = C_SelTGLC1(conn, _mastertbl, Lr_JCDD.getTrxbranch());
		try {
		if (rs_TGLC1 != null)
			while (rs_TGLC1.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();

				Lr_TGLC.fetchResult(rs_TGLC1);

				// Rows with any other command are skipped without error.
				if ("DN_SENETTAX".equals(Lr_TGLC.getCommand())) {
					brp522_1_post_DN_SENETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				} else if ("DN_BUNETTAX".equals(Lr_TGLC.getCommand())) {
					brp522_1_post_DN_BUNETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				} else if ("CN_SENETTAX".equals(Lr_TGLC.getCommand())) {
					brp522_1_post_CN_SENETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				} else if ("CN_BUNETTAX".equals(Lr_TGLC.getCommand())) {
					brp522_1_post_CN_BUNETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDD);
				}

			}
		} finally {
			// Runs even when a posting call throws, so the query's statement is released in every
			// case.
			closeTGLC(rs_TGLC1);
		}

	}

	public void brp522_1_chk_command_jcdm(Connection conn, Date _pdate, String _subledger, String _custtype,
			String _mastertbl, JCDMContent Lr_JCDM) throws Exception {
		Trace.debug("brp522_1_chk_command_jcdm.....");

		ResultSet rs_TGLC = C_SelTGLC1(conn, _mastertbl, Lr_JCDM.getTrxbranch());
		try {
		if (rs_TGLC != null)
			while (rs_TGLC.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();

				Lr_TGLC.fetchResult(rs_TGLC);

				// A row posts only when its command and the record's cdreftype agree. A CNNETTAX
				// row seen with a DN record falls through both branches and posts nothing.
				if ("CNNETTAX".equals(Lr_TGLC.getCommand()) && "CN".equals(Lr_JCDM.getCdreftype())) {
					brp522_1_post_CNNETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
				} else if ("DNNETTAX".equals(Lr_TGLC.getCommand()) && "DN".equals(Lr_JCDM.getCdreftype())) {
					brp522_1_post_DNNETTAX(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
				}
			}
		} finally {
			closeTGLC(rs_TGLC);
		}

	}

	@Override
	public String fetchVersion() {
		StringBuffer versions = new StringBuffer();

		// Appends this class's revision tag to the version text from the superclass.
		versions.append(super.fetchVersion()).append(SBRP522S1.class)
				.append("=$Revision: FS-20131218-103040 $\n");
		return versions.toString();
	}

	/**
	 * Stores the posting values in PS and hands them to both helpers. Call it once per connection
	 * before any public check method.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;

		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn, PS);

		// The setters copy program name, user, branch and post date into sbrp599 before
		// sbrp599.initial runs.
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());

		sbrp599.initial(conn, PS);
	}

}
