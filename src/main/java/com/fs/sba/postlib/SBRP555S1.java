/*
 * Writes ledger postings from tglc rule rows: an MGL update followed by an MGLD detail insert,
 * both carrying the same amount. chk_command_rtr handles an RTR record and chk_command_ErrJCBL
 * handles a JCBL record. Each entry method loads the tglc rows for a master-table key and for the
 * customer branch or the 'X' wildcard branch, then routes each row by its command to a private
 * post_ method. A post_ method writes only when the rule's filter columns match the record:
 * chk_filter decides for RTR records and sbrp520 decides for JCBL records. initial must run before
 * either entry method, so that the three helpers are rebuilt with the global bean, PS and this
 * unit's user and post settings.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.RTRContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * SBRP555S1 毛利分析檔 （RTR 或是 JCBL 來)<br>
 */

public class SBRP555S1 extends SBAPostUnit {

	/**
	 * Helper that chk_filter uses to look up a customer's settle id; initial replaces this
	 * default-built instance with one tied to the global bean and PS.
	 */
	private KN0001 kn0001 = new KN0001();
	/**
	 * Helper that applies every MGL update and MGLD insert made here and also checks team ids.
	 * initial replaces it and copies this unit's program name, user, user branch and post date
	 * into it before calling its own initial.
	 */
	private SBRP599S1 sbrp599 = new SBRP599S1();
	/**
	 * Helper whose sbrp520_chk_filter decides whether a JCBL record matches a tglc rule row;
	 * initial also rebuilds it.
	 */
	private SBRP520S1 sbrp520 = new SBRP520S1();

	public SBRP555S1() {
		this(null);
	}

	public SBRP555S1(GlobalBean global) {
		super("SBRP555S1");
		setGlobalBean(global);
	}

	/**
	 * 從 TGLC i table 取出資料
	 */
	private ResultSet C_SelTGLC1(
		Connection conn,
		String mastertbl,
		String custbranch)
		throws Exception {

		// Returns an open ResultSet that the caller must close; both entry methods close it in a
		// finally block. Rows must match the master-table key exactly and have either the given
		// customer branch or the wildcard branch 'X'. A branch-specific rule and a wildcard rule
		// can therefore both come back, and each one is processed.
		KnSQL sql = new KnSQL(this);
		sql.append("select * from tglc");
		sql.append(
			" where s_mastertbl = ?mastertbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
		sql.setParameter("custbranch", custbranch);
		sql.setParameter("mastertbl", mastertbl);
		return sql.executeQuery(conn);
	}

	/**
	 * check 是否post（tglc的條件）
	 */
	private boolean chk_filter(
		Connection conn,
		TGLCContent Lr_TGLC,
		RTRContent Lr_RTR,
		String _subledger,
		String _custtype,
		String _custbranch,
		String _custmktid,
		String _custteamid)
		throws Exception {

		Trace.debug("chk_filter.....");
		boolean result = false;
		String _settleid = "";
		// The settle id is looked up from the customer code and repost date on every call, before
		// any filter column is tested. Each RTR rule row costs this lookup even when the branch
		// test would fail.
		_settleid = kn0001.kn_cust_settleid(conn, Lr_RTR.getCustcode(), Lr_RTR.getRepostdate());

		// Every condition has the same shape: it passes when butil.isInset accepts the value
		// against the rule's column, or when the column is exactly 'X'. Branch, customer type,
		// market id, team id and subledger come from the caller's arguments, while account,
		// customer code and exchange market come from the RTR record. The && chain stops at the
		// first failing test. Team id is the one test that uses sbrp599.chk_teamid, with the
		// rule's value passed first.
		if ((butil.isInset(_custbranch, Lr_TGLC.getCustbranch())
			|| "X".equals(Lr_TGLC.getCustbranch()))
			&& (butil.isInset(_custtype, Lr_TGLC.getCusttype()) || "X".equals(Lr_TGLC.getCusttype()))
			&& (butil.isInset(Lr_RTR.getCustacct(), Lr_TGLC.getCustacct())
				|| "X".equals(Lr_TGLC.getCustacct()))
			&& (butil.isInset(Lr_RTR.getCustcode(), Lr_TGLC.getCustcode())
				|| "X".equals(Lr_TGLC.getCustcode()))
			&& (butil.isInset(_custmktid, Lr_TGLC.getMktid()) || "X".equals(Lr_TGLC.getMktid()))
			&& (butil.isInset(_settleid, Lr_TGLC.getSettleid()) || "X".equals(Lr_TGLC.getSettleid()))
			&& (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), _custteamid)
				|| "X".equals(Lr_TGLC.getTeamid()))
			&& (butil.isInset(_subledger, Lr_TGLC.getSubledger()) || "X".equals(Lr_TGLC.getSubledger()))
			&& (butil.isInset(Lr_RTR.getXchgmkt(), Lr_TGLC.getXchgmkt())
				|| "X".equals(Lr_TGLC.getXchgmkt()))) {
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * BUDIFFAMT Post
	 */
	private void post_BUDIFFAMT(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _custbranch,
		String _custmktid,
		String _custteamid,
		TGLCContent Lr_TGLC,
		RTRContent Lr_RTR)
		throws Exception {

		Trace.debug("post_BUDIFFAMT.....");
		// The location code is '000' prefixed to the broker number, so broker number 25 gives
		// '00025'.
		String _loccode = "";
		BigDecimal _amt = BigDecimal.ZERO;
		// Only BU records post here; a record of any other reftype leaves without touching the
		// ledger, even if a BUDIFFAMT rule row was found for it.
		if ("BU".equals(Lr_RTR.getReftype())) {
			_loccode = "000" + Lr_RTR.getBrokerno();
			// The sign follows the repost status. '<' gives unit times price, and '>' gives the
			// negation under either remain method, so unit 1000 at price 12.5 posts 12500 or
			// -12500. Any other status leaves the amount at zero, and that zero entry is still
			// posted if the filter matches.
			if ("<".equals(Lr_RTR.getRepostst())) {
				_amt = fsutil.multiply(Lr_RTR.getUnit(), Lr_RTR.getPrice());
			} else if (">".equals(Lr_RTR.getRepostst()) && !"9".equals(Lr_RTR.getRemainmethod())) {
				_amt =
					fsutil.multiply(
						Lr_RTR.getUnit(),
						fsutil.multiply(
							Lr_RTR.getPrice(),
							BigDecimal.ONE.negate()));
			} else if (">".equals(Lr_RTR.getRepostst()) && "9".equals(Lr_RTR.getRemainmethod())) {
				_amt =
					fsutil.multiply(
						Lr_RTR.getUnit(),
						fsutil.multiply(
							Lr_RTR.getPrice(),
							BigDecimal.ONE.negate()));
			}

			// The record's refdate, not the post date, is the reference date for both ledger
			// calls, and they run only when the rule's filter columns match.
			if (chk_filter(conn, Lr_TGLC, Lr_RTR, _subledger, _custtype, _custbranch, _custmktid, _custteamid)) {
				// update_MGL runs before insert_MGLD, and both receive the same amount and the
				// same reference date.
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_RTR.getRefdate());
				// The detail row carries the RTR reference, the customer attributes tested by the
				// filter, the literal '1' and the location code, followed by the share code,
				// purpose and exchange market. The two empty strings sit where the JCBL posts pass
				// transaction types.
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", Lr_RTR.getRefdate(),
					Lr_RTR.getReftype(),
					Lr_RTR.getRefdate(),
					Lr_RTR.getRefno(),
					_custbranch,
					_custtype,
					Lr_RTR.getCustacct(),
					Lr_RTR.getCustcode(),
					_custmktid,
					_custteamid,
					_subledger,
					"1",
					_loccode,
					"",
					"",
					Lr_RTR.getSharecode(),
					Lr_RTR.getPurpose(),
					Lr_RTR.getXchgmkt());
			}
		}

	}

	/**
	 * MATCASH-EC Post
	 */
	private void post_MATCASH_EC(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_EC.....");
		// The amount comes straight from the caller, which is the cash amount in
		// chk_command_ErrJCBL, with no sign change. It is posted only if sbrp520 accepts the JCBL
		// record against this rule row.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			// Unlike the RTR posts, these use the post date as the reference date for both ledger
			// calls.
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			// The detail row carries the JCBL cb reference fields and its two transaction types,
			// and leaves the location-code and share-code positions empty.
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATCASH-ED Post
	 */
	private void post_MATCASH_ED(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_ED.....");
		// Same filter and ledger calls as post_MATCASH_EC. It is reached for an ED record under a
		// MATCASH-ED rule and posts the cash amount unchanged.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATCASH-EH Post
	 */
	private void post_MATCASH_EH(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_EH.....");
		// Same flow as the other MATCASH posts. It is reached for an EH record under a MATCASH-EH
		// rule, with the cash amount.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATCASH-FC Post
	 */
	private void post_MATCASH_FC(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_FC.....");
		// Same flow as the other MATCASH posts. It is reached for an FC record under a MATCASH-FC
		// rule, with the cash amount.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATCASH-FH Post
	 */
	private void post_MATCASH_FH(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_FH.....");
		// Same flow as the other MATCASH posts. It is reached for an FH record under a MATCASH-FH
		// rule, with the cash amount.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATCASH-QR Post
	 */
	private void post_MATCASH_QR(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATCASH_QR.....");
		// Same flow as the other MATCASH posts. It is reached for a QR record under a MATCASH-QR
		// rule, with the cash amount.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATMARG-EC Post
	 */
	private void post_MATMARG_EC(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_EC.....");
		// Same filter, dates and detail fields as the MATCASH posts, but the caller passes the
		// margin amount. It is reached for an EC record under a MATMARG-EC rule.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATMARG-ED Post
	 */
	private void post_MATMARG_ED(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_ED.....");
		// Margin-amount post for an ED record under a MATMARG-ED rule; the filter and ledger calls
		// match the other JCBL posts.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATMARG-EH Post
	 */
	private void post_MATMARG_EH(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_EH.....");
		// Margin-amount post for an EH record under a MATMARG-EH rule; the filter and ledger calls
		// match the other JCBL posts.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATMARG-FC Post
	 */
	private void post_MATMARG_FC(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_FC.....");
		// Margin-amount post for an FC record under a MATMARG-FC rule; the filter and ledger calls
		// match the other JCBL posts.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}
	}

	/**
	 * MATMARG-FH Post
	 */
	private void post_MATMARG_FH(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_FH.....");
		// Margin-amount post for an FH record under a MATMARG-FH rule; the filter and ledger calls
		// match the other JCBL posts.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {
			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * MATMARG-QR Post
	 */
	private void post_MATMARG_QR(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _branch,
		String _mktid,
		String _teamid,
		TGLCContent Lr_TGLC,
		JCBLContent Lr_JCBL,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("post_MATMARG_QR.....");
		// Margin-amount post for a QR record under a MATMARG-QR rule; the filter and ledger calls
		// match the other JCBL posts.
		if (sbrp520.sbrp520_chk_filter(
			conn,
			Lr_TGLC,
			Lr_JCBL,
			_subledger,
			_custtype,
			_branch,
			_mktid,
			_teamid)) {

			sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", _pdate);
			sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", _pdate,
				Lr_JCBL.getCbreftype(),
				Lr_JCBL.getCbrefdate(),
				Lr_JCBL.getCbrefno(),
				_branch,
				_custtype,
				Lr_JCBL.getCustacct(),
				Lr_JCBL.getCustcode(),
				_mktid,
				_teamid,
				_subledger,
				"",
				"",
				Lr_JCBL.getTranstype1(),
				Lr_JCBL.getTranstype2(),
				"",
				"",
				Lr_JCBL.getXchgmkt());
		}

	}

	/**
	 * SEDIFFAMT Post
	 */
	private void post_SEDIFFAMT(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _custbranch,
		String _custmktid,
		String _custteamid,
		TGLCContent Lr_TGLC,
		RTRContent Lr_RTR)
		throws Exception {

		Trace.debug("post_SEDIFFAMT.....");
		String _loccode = "";
		BigDecimal _amt = BigDecimal.ZERO;

		// Only SE records post here; a record of any other reftype leaves this method with no
		// effect.
		if ("SE".equals(Lr_RTR.getReftype())) {

			// Same '000' prefix rule for the location code as the BU post.
			_loccode = "000" + Lr_RTR.getBrokerno();
			// '<' gives unit times price, and '>' gives its negation for either remain method, so
			// unit 200 at price 50 posts 10000 or -10000. Any other status posts zero if the
			// filter matches.
			if ("<".equals(Lr_RTR.getRepostst())) {
				_amt = fsutil.multiply(Lr_RTR.getUnit(), Lr_RTR.getPrice());
			} else if (">".equals(Lr_RTR.getRepostst()) && !"9".equals(Lr_RTR.getRemainmethod())) {
				_amt =
					fsutil.multiply(
						Lr_RTR.getUnit(),
						fsutil.multiply(
							Lr_RTR.getPrice(),
							BigDecimal.ONE.negate()));
			} else if (">".equals(Lr_RTR.getRepostst()) && "9".equals(Lr_RTR.getRemainmethod())) {
				_amt =
					fsutil.multiply(
						Lr_RTR.getUnit(),
						fsutil.multiply(
							Lr_RTR.getPrice(),
							BigDecimal.ONE.negate()));
			}

			// Uses the same RTR filter and the same MGL-then-MGLD order as the BU post, with the
			// record's refdate as the reference date.
			if (chk_filter(conn, Lr_TGLC, Lr_RTR, _subledger, _custtype, _custbranch, _custmktid, _custteamid)) {
				sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _amt, "0", Lr_RTR.getRefdate());
				sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _amt, "0", Lr_RTR.getRefdate(),
					Lr_RTR.getReftype(),
					Lr_RTR.getRefdate(),
					Lr_RTR.getRefno(),
					_custbranch,
					_custtype,
					Lr_RTR.getCustacct(),
					Lr_RTR.getCustcode(),
					_custmktid,
					_custteamid,
					_subledger,
					"1",
					_loccode,
					"",
					"",
					Lr_RTR.getSharecode(),
					Lr_RTR.getPurpose(),
					Lr_RTR.getXchgmkt());
			}

		}

	}

	/**
	 * JCBLID 入帳錯誤資料
	 */
	public void chk_command_ErrJCBL(
		Connection conn,
		Date _pdate,
		String _subledger,
		String _custtype,
		String _custbranch,
		String _custmktid,
		String _custteamid,
		String _mastertbl,
		JCBLContent Lr_JCBL,
		BigDecimal _matcashamt,
		BigDecimal _matmargamt)
		throws Exception {

		Trace.debug("chk_command_ErrJCBL.....");

		// Unlike chk_command_rtr, this uses the master-table key as given, with no B or S suffix.
		ResultSet rs = C_SelTGLC1(conn, _mastertbl, _custbranch);
		String command = "";
		try {

		// A null result set is treated as having no rules. The finally block still closes a
		// non-null one if a post throws.
		if (rs != null) {
			while (rs.next()) {
				// A fresh content object is made for each row, so no rule values carry over from
				// the previous row.
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs);

				command = Lr_TGLC.getCommand();
				// Each command posts only when the JCBL cbreftype equals the command's suffix, so
				// one record can post under several rules, such as an EC record under both
				// MATCASH-EC and MATMARG-EC rows. MATCASH commands receive the cash amount and
				// MATMARG commands the margin amount. Commands other than these twelve are
				// skipped.
				if ("MATCASH-EC".equals(command)) { //開始進行 MATCASH / MATMARG 之處理
					if ("EC".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_EC(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-EC".equals(command)) {
					if ("EC".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_EC(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				} else if ("MATCASH-EH".equals(command)) {
					if ("EH".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_EH(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-EH".equals(command)) {
					if ("EH".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_EH(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				} else if ("MATCASH-ED".equals(command)) {
					if ("ED".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_ED(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-ED".equals(command)) {
					if ("ED".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_ED(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				} else if ("MATCASH-QR".equals(command)) {
					if ("QR".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_QR(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-QR".equals(command)) {
					if ("QR".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_QR(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				} else if ("MATCASH-FC".equals(command)) {
					if ("FC".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_FC(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-FC".equals(command)) {
					if ("FC".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_FC(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				} else if ("MATCASH-FH".equals(command)) {
					if ("FH".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATCASH_FH(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matcashamt);
				} else if ("MATMARG-FH".equals(command)) {
					if ("FH".equals(Lr_JCBL.getCbreftype())) //建立毛利檔
						post_MATMARG_FH(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid, Lr_TGLC, Lr_JCBL, _matmargamt);
				}
			} //while (rs.next())
		}
		} finally {
			// Closes the tglc cursor on both normal and exceptional exit.
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Input rtr record, and search mastertbl will post.
	 */
	public void chk_command_rtr(
		Connection conn,
		java.sql.Date _pdate,
		String _subledger,
		String _custtype,
		String _custbranch,
		String _custmktid,
		String _custteamid,
		String _mastertbl,
		RTRContent Lr_RTR,
		BigDecimal _amt)
		throws Exception {

		Trace.debug("chk_command_rtr.....");
		// The rule-table key gets the suffix 'B' for BU records and 'S' for every other reftype,
		// so a key 'XYZ' becomes 'XYZB' or 'XYZS'. The change stays local because only the String
		// parameter is reassigned.
		if ("BU".equals(Lr_RTR.getReftype()))
			_mastertbl += "B";
		else
			_mastertbl += "S";

		ResultSet rs = C_SelTGLC1(conn, _mastertbl, _custbranch);
		try {
		if (rs != null) {
			while (rs.next()) {
				TGLCContent Lr_TGLC = new TGLCContent();
				Lr_TGLC.fetchResult(rs);
				
				// Only BUDIFFAMT and SEDIFFAMT rows act. Each post method rechecks the record's
				// reftype, so an SEDIFFAMT row has no effect on a BU record.
				if ("BUDIFFAMT".equals(Lr_TGLC.getCommand())) {
					post_BUDIFFAMT(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid,
							Lr_TGLC, Lr_RTR);
				} else if ("SEDIFFAMT".equals(Lr_TGLC.getCommand())) {
					post_SEDIFFAMT(conn, _pdate, _subledger, _custtype, _custbranch, _custmktid, _custteamid,
							Lr_TGLC, Lr_RTR);
				}
			} // while (rs.next())
		}
		} finally {
			// Closes the cursor on both normal and exceptional exit.
			if (rs != null)
				rs.close();
		}
	}

	@Override
	public String fetchVersion() {
		// Concatenating the Class object uses its toString, which gives 'class ' plus the fully
		// qualified name. That text and the revision marker and newline are appended to the
		// superclass text.
		return super.fetchVersion()
			+ SBRP555S1.class
			+ "=$Revision: FS-20131218-103040 $\n";
	}

	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS is stored first because each helper's initial call receives it.
		PS = _ps;

		// kn0001 gets only the global bean, obtain(this) and PS. Unlike the other two helpers, it
		// receives no program, user or post-date settings.
		kn0001 = new KN0001(getGlobal());
		kn0001.obtain(this);
		kn0001.initial(conn, PS);
		
		sbrp599 = new SBRP599S1(getGlobal());
		sbrp599.obtain(this);
		// These settings are copied before the helper's own initial call, so they are already in
		// place when it runs.
		sbrp599.setProgname(getProgname());
		sbrp599.setUserid(getUserid());
		sbrp599.setUserbranch(getUserbranch());
		sbrp599.setPostdate(getPostdate());
		sbrp599.initial(conn, PS);

		// Set up the same way as sbrp599. Each call to initial replaces both helpers with new
		// instances.
		sbrp520 = new SBRP520S1(getGlobal());
		sbrp520.obtain(this);
		sbrp520.setProgname(getProgname());
		sbrp520.setUserid(getUserid());
		sbrp520.setUserbranch(getUserbranch());
		sbrp520.setPostdate(getPostdate());
		sbrp520.initial(conn, PS);
		
	}

}
