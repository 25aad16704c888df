/*
 * Posts one journal entry (JCBL content) to a customer balance row in MCBL, keyed by custacct,
 * custcode, account and exchange market. post_update_MCBL reads or builds the row and asks
 * sbtp016_2_check_stock whether the customer holds unmatured buy stock. It then lets
 * sbtp016_2_post_cash_margin_balance apply the entry's rule strings to the balances before
 * updating or inserting the row. initial sets PS and loads the minimum margin balance, which stays
 * "0" until it runs. createMCSD_havestock must run before any stock check, because C_SelMCSD reads
 * the temporary table it builds.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.HashMap;

public class SBTP016S2 extends SBAPostUnit {
	/**
	 * G_custacct, G_custcode and G_account hold the key of the last stock check; null means no
	 * check has run yet on this instance.
	 */
	private String G_custacct = null;
	private String G_custcode = null;
	private String G_account = null;
	/**
	 * Cached result of the last stock check, "1" when stock was found and "0" otherwise.
	 */
	private String G_havestock = "0";
	/**
	 * Kept as a string and parsed with new BigDecimal at each use, so it must never be empty.
	 */
	private String Gr_MinMarginBalance = "0";
	/**
	 * Only image and advance rules found in this list by butil.isInset are applied.
	 */
	private String Gr_Set_Rule = "F1,F+1,F-1,L1,L+1,L-1";
	private BigDecimal G_zero = BigDecimal.ZERO;

	public SBTP016S2() {
		this(null);
	}

	public SBTP016S2(GlobalBean global) {
		super("SBTP016S2");
		setGlobalBean(global);
	}

	/**
	 * Returns the open result set for one balance row; the caller reads at most one row and closes
	 * it.
	 */
	private ResultSet C_SelMCBL(Connection conn, String _custacct, String _custcode, String _account, String _xchgmkt)
			throws Exception {
		// cursor C_SelMCBL
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from mcbl ");
		knsql.append(" where s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_account  = ?s_account ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_xchgmkt", _xchgmkt);
		return knsql.executeQuery(conn);
	}

	/**
	 * The table name is resolved through getTableName, so this query only works after
	 * createMCSD_havestock has made the table on the same connection.
	 */
	private ResultSet C_SelMCSD(Connection conn, String _custacct, String _custcode) throws Exception {
		// cursor C_SelMCSD
		String tabname = getTableName(conn, "mcsd_havestock");
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode ");
		knsql.append("  from " + tabname + " ");
		knsql.append(" where s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		return knsql.executeQuery(conn);
	}

	/**
	 * Overwrites all six balance columns of an existing row; post_update_MCBL calls it only when
	 * the row was found.
	 */
	private void Ex_UpdMCBL(Connection conn, BigDecimal _imgbalance, BigDecimal _advbalance, BigDecimal _cashbalance,
			BigDecimal _availbalance, BigDecimal _margbalance, BigDecimal _availmargbalance, String _custacct,
			String _custcode, String _account, String _xchgmkt) throws Exception {
		// external Update to MCBL
		KnSQL knsql = new KnSQL(this);
		knsql.append("update mcbl ");
		knsql.append("   set s_imgbalance       = ?s_imgbalance, ");
		knsql.append("       s_advbalance       = ?s_advbalance, ");
		knsql.append("       s_cashbalance      = ?s_cashbalance, ");
		knsql.append("       s_availbalance     = ?s_availbalance, ");
		knsql.append("       s_margbalance      = ?s_margbalance, ");
		knsql.append("       s_availmargbalance = ?s_availmargbalance ");
		knsql.append(" where s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_account  = ?s_account ");
		knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
		knsql.setParameter("s_imgbalance", _imgbalance);
		knsql.setParameter("s_advbalance", _advbalance);
		knsql.setParameter("s_cashbalance", _cashbalance);
		knsql.setParameter("s_availbalance", _availbalance);
		knsql.setParameter("s_margbalance", _margbalance);
		knsql.setParameter("s_availmargbalance", _availmargbalance);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_account", _account);
		knsql.setParameter("s_xchgmkt", _xchgmkt);
		knsql.executeUpdate(conn);
	}

	/**
	 * An absent or empty TCC2 value falls back to "0", so later new BigDecimal calls do not fail
	 * on an empty string.
	 */
	private void prepareTCC2(Connection conn) throws Exception {
		Gr_MinMarginBalance = dblib.getTCC2String(conn, "MINMARGBALANCE", "CB", PS.KNDATE);
		if (Gr_MinMarginBalance == null || fsutil.eq(Gr_MinMarginBalance, "")) {
			Gr_MinMarginBalance = "0";
		}
	}

	public void createMCSD_havestock(Connection conn) throws Exception {
		boolean informix = KN0001.isINFORMIX(conn);
		// a table left by an earlier call on this session is removed, so each call starts afresh
		String tabname = createTemporaryTable("mcsd_havestock").create(conn, false);
		// copy unmatured MCSD buy holdings into MCSD_HAVESTOCK
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_custacct,s_custcode ");
		// Outside Informix the INTO clause goes before FROM; Informix instead needs INTO TEMP at
		// the end of the statement.
		if (!informix) {
			knsql.append("into " + tabname + " ");
		}
		knsql.append("  from mcsd ");
		knsql.append(" where s_matdate is null ");
		knsql.append("   and s_intype    = 'BU' ");
		knsql.append("   and s_inpurpose in ('02','42') ");
		if (informix) {
			knsql.append(" into temp " + tabname + " with no log");
		}
		knsql.executeUpdate(conn);
		knsql.clear();
		// Indexes the two columns that C_SelMCSD filters on.
		knsql.append("create index mcsd_idxhstk on " + tabname + "(s_custacct, s_custcode) ");
		knsql.executeUpdate(conn);
	}

	@Override
	public String fetchVersion() {
		// Appends this class and its revision tag to the version text of the superclass.
		return super.fetchVersion() + SBTP016S2.class + "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Builds a 24-digit number from 8 date digits, 6 time digits and 1000 padded to ten digits.
	 * For example, a time of "09:15:30" gives "091530", followed by "0000001000".
	 */
	public BigDecimal gen_jcbl_seqno(Connection conn, Date _pdate) throws Exception {
		// common routine: sequence number from current date, time and a fixed suffix
		BigDecimal _seqno = G_zero;
		Time _time = null;
		String _txttime = "";
		String _txttime1 = "";
		String _sseqno = "";

		// The sequence always uses the current date, whatever date the caller passes.
		_pdate = BeanUtility.getCurrentDate();
		_time = BeanUtility.getCurrentTime();
		_txttime = _time.toString();
		// Time.toString gives "hh:mm:ss", so these substrings drop the two colons.
		_txttime1 = _txttime.substring(0, 2) + _txttime.substring(3, 5) + _txttime.substring(6, 8);
		_sseqno = bformat.formatDate(_pdate, "yyyyMMdd") + _txttime1 + bformat.formatDecimal(1000, "0000000000");
		_seqno = new BigDecimal(_sseqno);
		return _seqno;
	}

	/**
	 * Must be called before posting, because prepareTCC2 reads PS.KNDATE.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// Initial routine.
		PS = _ps;

		// Prepare TCC2
		prepareTCC2(conn);
	}

	public HashMap post_update_MCBL(Connection conn, JCBLContent Lr_JCBL, Date _pdate) throws Exception {
		// Post Update to CB Account
		MCBLContent Lr_MCBL = new MCBLContent();
		Lr_MCBL.init(getGlobal());
		JCBLContent Lr_Chk_JCBL = new JCBLContent();
		Lr_Chk_JCBL.init(getGlobal());
		String have_stock = "0";
		BigDecimal _matcashamt = G_zero;
		BigDecimal _matmargamt = G_zero;
		boolean found_mcbl = true;

		ResultSet rs_mcbl = C_SelMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), Lr_JCBL.getAccount(),
				Lr_JCBL.getXchgmkt());
		// When no row exists, a zeroed row with the entry's key is built; it is inserted at the
		// end instead of updated.
		if (rs_mcbl != null && rs_mcbl.next()) {
			Lr_MCBL.fetchResult(rs_mcbl);
		} else {
			found_mcbl = false;
			Lr_MCBL.setCustacct(Lr_JCBL.getCustacct());
			Lr_MCBL.setCustcode(Lr_JCBL.getCustcode());
			Lr_MCBL.setAccount(Lr_JCBL.getAccount());
			Lr_MCBL.setXchgmkt(Lr_JCBL.getXchgmkt());
			Lr_MCBL.setImgbalance(G_zero);
			Lr_MCBL.setAdvbalance(G_zero);
			Lr_MCBL.setCashbalance(G_zero);
			Lr_MCBL.setAvailbalance(G_zero);
			Lr_MCBL.setMargbalance(G_zero);
			Lr_MCBL.setAvailmargbalance(G_zero);
		}
		// The cursor is closed before the stock check and the posting run further queries on the
		// same connection.
		if (rs_mcbl != null) {
			rs_mcbl.close();
		}

		// Prepare have_stock
		have_stock = sbtp016_2_check_stock(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(), Lr_JCBL.getAccount());
		dumpLog(have_stock + "");

		// Post cash and margin balances
		HashMap hash_cb = sbtp016_2_post_cash_margin_balance(conn, Lr_JCBL, Lr_MCBL, have_stock);

		// Reads back the contents returned in the map, so any later change made there is what gets
		// stored.
		Lr_JCBL = (JCBLContent) hash_cb.get("Lr_JCBL");
		Lr_MCBL = (MCBLContent) hash_cb.get("Lr_MCBL");
		_matcashamt = (BigDecimal) hash_cb.get("matcashamt");
		_matmargamt = (BigDecimal) hash_cb.get("matmargamt");

		// UPDATE MCBL
		if (found_mcbl) {
			Ex_UpdMCBL(conn, Lr_MCBL.getImgbalance(), Lr_MCBL.getAdvbalance(), Lr_MCBL.getCashbalance(),
					Lr_MCBL.getAvailbalance(), Lr_MCBL.getMargbalance(), Lr_MCBL.getAvailmargbalance(),
					Lr_MCBL.getCustacct(), Lr_MCBL.getCustcode(), Lr_MCBL.getAccount(), Lr_MCBL.getXchgmkt());
		} else {
			Lr_MCBL.insert(conn);
		}
		HashMap _hash = new HashMap();
		_hash.put("have_stock", have_stock);
		_hash.put("matcashamt", _matcashamt);
		_hash.put("matmargamt", _matmargamt);
		return _hash;
	}

	/**
	 * The query runs only when the key differs from the cached one, so repeated entries for one
	 * customer reuse the result. The account is part of the cache key but not of the query.
	 */
	public String sbtp016_2_check_stock(Connection conn, String _custacct, String _custcode, String _account)
			throws Exception {
		if (G_custacct == null || !fsutil.eq(G_custacct, _custacct) || !fsutil.eq(G_custcode, _custcode)
				|| !fsutil.eq(G_account, _account)) {
			ResultSet rs_mcsd = C_SelMCSD(conn, _custacct, _custcode);
			if (rs_mcsd != null && rs_mcsd.next()) {
				G_havestock = "1";
			} else {
				G_havestock = "0";
			}
			if (rs_mcsd != null) {
				rs_mcsd.close();
			}
			G_custacct = _custacct;
			G_custcode = _custcode;
			G_account = _account;
		}
		return G_havestock;
	}

	/**
	 * Splits the entry amount between cash and margin, and separately between available and
	 * available-margin balances. Each rule's numeric part after its first character, such as -1 in
	 * "F-1", is the multiplier. It returns the updated contents plus the cash and margin portions.
	 */
	public HashMap sbtp016_2_post_cash_margin_balance(Connection conn, JCBLContent Lr_JCBL, MCBLContent Lr_MCBL,
			String have_stock) throws Exception {
		BigDecimal _matcashamt = G_zero;
		BigDecimal _matmargamt = G_zero;
		BigDecimal _matavailamt = G_zero;
		BigDecimal _matavailmargamt = G_zero;

		if (Lr_JCBL.getImgrule() != null && Lr_JCBL.getImgrule().length() != 0) {
			if (butil.isInset(Lr_JCBL.getImgrule(), Gr_Set_Rule)) {
				// The sign and unit come from the characters from 1 on, e.g. "F+1" gives "+1",
				// so an amount of 500 adds 500 and "L-1" subtracts it.
				Lr_MCBL.setImgbalance(Lr_MCBL.getImgbalance().add(
						Lr_JCBL.getAmt().multiply(new BigDecimal(Lr_JCBL.getImgrule().substring(1)))));
			}
		}
		if (Lr_JCBL.getAdvrule() != null && Lr_JCBL.getAdvrule().length() != 0) {
			if (butil.isInset(Lr_JCBL.getAdvrule(), Gr_Set_Rule)) {
				Lr_MCBL.setAdvbalance(Lr_MCBL.getAdvbalance().add(
						Lr_JCBL.getAmt().multiply(new BigDecimal(Lr_JCBL.getAdvrule().substring(1)))));
				// This advance amount is what gets returned as matcashamt only when the cash or
				// margin rule is empty; otherwise the split below replaces it.
				_matcashamt = Lr_JCBL.getAmt().multiply(new BigDecimal(Lr_JCBL.getAdvrule().substring(1)));
			}
		}
		// The cash/margin split needs both rules; if either is empty, cash and margin balances
		// stay unchanged.
		if (Lr_JCBL.getCashrule() != null && Lr_JCBL.getCashrule().length() != 0 && Lr_JCBL.getMargrule() != null
				&& Lr_JCBL.getMargrule().length() != 0) {
			if (fsutil.eq(Lr_JCBL.getCashrule().substring(0, 1), "F")) { // Fix Cash Rule
				// A credit ("+" or no sign, as "F1") books the whole amount to cash and nothing to
				// margin.
				if (!fsutil.eq(Lr_JCBL.getCashrule().substring(1, 2), "-")) {
					_matcashamt = Lr_JCBL.getAmt();
				} else {
					// For a BU debit, an amount at or above the minimum margin balance leaves that
					// minimum out of the cash part. With an amount of 1000 and a minimum of 300,
					// the cash part is 700.
					if (fsutil.eq(Lr_JCBL.getCbreftype(), "BU")) {
						if (fsutil.lt(Lr_JCBL.getAmt(), new BigDecimal(Gr_MinMarginBalance))) {
							_matcashamt = Lr_JCBL.getAmt();
						} else {
							_matcashamt = fsutil.minus(Lr_JCBL.getAmt(), new BigDecimal(Gr_MinMarginBalance));
						}
					} else {
						_matcashamt = Lr_JCBL.getAmt();
					}
					// limit to the current cash balance
					if (fsutil.gt(_matcashamt, Lr_MCBL.getCashbalance())) {
						_matcashamt = Lr_MCBL.getCashbalance();
					}
				}
				Lr_MCBL.setCashbalance(fsutil.add(Lr_MCBL.getCashbalance(),
						fsutil.multiply(new BigDecimal(Lr_JCBL.getCashrule().substring(1)), _matcashamt)));
				_matmargamt = fsutil.minus(Lr_JCBL.getAmt(), _matcashamt);
				Lr_MCBL.setMargbalance(fsutil.add(Lr_MCBL.getMargbalance(),
						fsutil.multiply(new BigDecimal(Lr_JCBL.getMargrule().substring(1)), _matmargamt)));
			} else { // Margin *******
				// This branch runs when the cash rule does not start with "F", so margin is taken
				// first and cash gets the remainder.
				if (!fsutil.eq(Lr_JCBL.getMargrule().substring(1, 2), "-")) {
					_matmargamt = Lr_JCBL.getAmt();
				} else {

					// Check Minimum Margin balance from TCC2
					if (fsutil.eq(have_stock, "1")) {
						if (fsutil.gt(Lr_MCBL.getMargbalance(), new BigDecimal(Gr_MinMarginBalance))) {
							_matmargamt = fsutil.minus(Lr_MCBL.getMargbalance(), new BigDecimal(Gr_MinMarginBalance));
						} else {
							_matmargamt = G_zero;
						}
					} else {
						// Without stock, the whole margin balance is usable.
						_matmargamt = Lr_MCBL.getMargbalance();
					}
					// limit to the journal amount
					if (fsutil.gt(_matmargamt, Lr_JCBL.getAmt())) {
						_matmargamt = Lr_JCBL.getAmt();
					}
				}

				Lr_MCBL.setMargbalance(fsutil.add(Lr_MCBL.getMargbalance(),
						fsutil.multiply(new BigDecimal(Lr_JCBL.getMargrule().substring(1)), _matmargamt)));
				// Whatever margin could not cover goes to cash under the cash rule.
				_matcashamt = fsutil.minus(Lr_JCBL.getAmt(), _matmargamt);

				Lr_MCBL.setCashbalance(fsutil.add(Lr_MCBL.getCashbalance(),
						fsutil.multiply(new BigDecimal(Lr_JCBL.getCashrule().substring(1)), _matcashamt)));
			}
		}

		// Available ******************************************************
		if (Lr_MCBL.getAvailmargbalance() == null) Lr_MCBL.setAvailmargbalance(G_zero);
		// Repeats the same split for the available balances; it changes neither matcashamt nor
		// matmargamt.
		if (Lr_JCBL.getAvailrule() != null && Lr_JCBL.getAvailrule().length() != 0 && Lr_JCBL.getAvailmargrule() != null
				&& Lr_JCBL.getAvailmargrule().length() != 0) {
			if (fsutil.eq(Lr_JCBL.getAvailrule().substring(0, 1), "F")) { // Fix Aval(Cash) Rule
				if (!fsutil.eq(Lr_JCBL.getAvailrule().substring(1, 2), "-")) {
					_matavailamt = Lr_JCBL.getAmt();
				} else {
					// The BU minimum-margin reserve applies to available cash exactly as it does
					// to cash above.
					if (fsutil.eq(Lr_JCBL.getCbreftype(), "BU")) {
						if (fsutil.lt(Lr_JCBL.getAmt(), new BigDecimal(Gr_MinMarginBalance))) {
							_matavailamt = Lr_JCBL.getAmt();
						} else {
							_matavailamt = Lr_JCBL.getAmt().subtract(new BigDecimal(Gr_MinMarginBalance));
						}
					} else {
						_matavailamt = Lr_JCBL.getAmt();
					}
					// limit to the current available balance
					if (fsutil.gt(_matavailamt, Lr_MCBL.getAvailbalance())) {
						// The debit is limited to the current available balance.
						_matavailamt = Lr_MCBL.getAvailbalance();
					}
				}
				Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(
						(new BigDecimal(Lr_JCBL.getAvailrule().substring(1))).multiply(_matavailamt)));
				_matavailmargamt = Lr_JCBL.getAmt().subtract(_matavailamt);
				Lr_MCBL.setAvailmargbalance(
						Lr_MCBL.getAvailmargbalance()
								.add((new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1)))
										.multiply(_matavailmargamt)));
			} else { // Available For Margin *******
				// Margin-first branch for available balances, chosen when the available rule does
				// not start with "F".
				if (!fsutil.eq(Lr_JCBL.getAvailmargrule().substring(1, 2), "-")) {
					_matavailmargamt = Lr_JCBL.getAmt();
				} else {

					// Check Minimum Margin balance from TCC2
					if (fsutil.eq(have_stock, "1")) {
						if (fsutil.gt(Lr_MCBL.getAvailmargbalance(), new BigDecimal(Gr_MinMarginBalance))) {
							_matavailmargamt = Lr_MCBL.getAvailmargbalance().subtract(
									new BigDecimal(Gr_MinMarginBalance));
						} else {
							_matavailmargamt = G_zero;
						}
					} else {
						_matavailmargamt = Lr_MCBL.getAvailmargbalance();
					}
					// limit to the journal amount
					if (fsutil.gt(_matavailmargamt, Lr_JCBL.getAmt())) {
						_matavailmargamt = Lr_JCBL.getAmt();
					}
				}
				// available for Margin
				Lr_MCBL.setAvailmargbalance(
						Lr_MCBL.getAvailmargbalance()
								.add((new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1)))
										.multiply(_matavailmargamt)));
				// The rest of the amount falls to the available balance under the available rule.
				_matavailamt = Lr_JCBL.getAmt().subtract(_matavailmargamt);
				Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(
						(new BigDecimal(Lr_JCBL.getAvailrule().substring(1))).multiply(_matavailamt)));
			}
		}
		// post_update_MCBL reads these four keys by name.
		HashMap _hash = new HashMap();
		_hash.put("Lr_JCBL", Lr_JCBL);
		_hash.put("Lr_MCBL", Lr_MCBL);
		_hash.put("matcashamt", _matcashamt);
		_hash.put("matmargamt", _matmargamt);
		return _hash;
	}
}
