/*
 * Posts general-ledger amounts into the mgl summary table and the mgld detail table. initial must
 * run first: it stores the posting values (whose KNDATE is the posting date) and, through
 * prepareTCC2, reads two GL settings and prepares the two mgl update statements. update_MGL sets
 * the sign and side of an amount, then either merges it into the matching mgl row (found with
 * C_SelMGL2, updated through MGL_ROW and setMGLRow) or inserts a new row. insert_MGLD writes one
 * mgld detail row per call. chk_teamid compares two team IDs under the team-hierarchy setting read
 * in prepareTCC2.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.MGLContent;
import com.fs.dev.smart.db.MGLDContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 本檔為 TABLE MGL , MGLD 共用 Procedure
 * <br>
 * <br>
 * update_MGL
 * <li>檢核 MGL 是否存在</li>
 * <li>若存在, 更新 MGL</li>
 * <li>若不存在, 寫入 MGL</li>
 * <br>
 * insert_MGLD
 * <li>寫入 MGLD</li>
 */
public class SBRP599S1 extends SBAPostUnit {

	/**
	 * "0", which is also the value when the setting is null or empty, makes update_MGL and
	 * insert_MGLD replace every trade date with BeanUtility.getHighDate(); any other value keeps
	 * the caller's date.
	 */
	private String G_HightTradeDate = null;

	/**
	 * "0", the default when the setting is unset, makes chk_teamid compare team IDs as whole
	 * strings; any other value switches it to level-by-level matching.
	 */
	private String G_TeamHierarchy = null;

	/**
	 * Adds a delta to s_amt of the row keyed by posting date, journal type and MGL_ROW; it takes
	 * 14 parameters and is prepared by prepareTCC2, then reused on every update_MGL call.
	 */
	private PreparedStatement Ex_UpdMGL1 = null;

	/**
	 * Overwrites the side and the amount of the same keyed row; it takes 15 parameters, and the
	 * MGL_ROW key binds from index 5.
	 */
	private PreparedStatement Ex_UpdMGL2 = null;

	/** The rest of the key of the mgl row that C_SelMGL2 found, which the updates take after journal type. */
	private static final String[] MGL_KEY = { "glbranch", "glaccount", "glsubacct1", "glsubacct2",
			"glsubacct3", "glsubacct4", "glsubacct5", "glsubtype", "datadate", "groupno", "tradedate" };

	/** The where clause of MGL_KEY, in its order; a null sub-account matches a null or blank one. */
	private static final String MGL_ROW = mglRow();

	/**
	 * Builds one " and ..." clause per MGL_KEY name, in the order setMGLRow binds them: " and
	 * s_glbranch=?" for plain keys and a coalesce comparison for the five sub-accounts. It then
	 * fixes s_difflag to '0', so the result has 11 placeholders.
	 */
	private static String mglRow() {
		StringBuilder row = new StringBuilder();
		for (String name : MGL_KEY)
			row.append(name.startsWith("glsubacct") ? " and coalesce(s_" + name + ",'')=coalesce(?,'')" : " and s_" + name + "=?");
		return row.append(" and s_difflag='0'").toString();
	}

	public SBRP599S1() {
		this(null);
	}

	public SBRP599S1(GlobalBean global) {
		super("SBRP599S1");
		this.setGlobalBean(global);
	}

	/**
	 * Finds the mgl row an amount merges into, by posting date, journal type and the rest of the
	 * key, with s_difflag '0'. Here a stored null sub-account matches any given value, which is
	 * looser than the coalesce match in MGL_ROW. The caller must close the result set and its
	 * statement.
	 */
	private ResultSet C_SelMGL2(Connection conn, java.sql.Date s_postdate,
			String s_journaltype, String s_glbranch, String s_glaccount,
			String s_glsubacct1, String s_glsubacct2, String s_glsubacct3,
			String s_glsubacct4, String s_glsubacct5, int s_glsubtype,
			java.sql.Date s_datadate, String s_groupno, java.sql.Date s_tradedate)
			throws Exception {
		KnSQL sql = new KnSQL(this);

		sql.append(" select *  from mgl ");
		sql
				.append(" where s_postdate = ?s_postdate and s_journaltype = ?s_journaltype and ");
		sql
				.append(" s_glbranch = ?s_glbranch and s_glaccount = ?s_glaccount and ");
		sql.append("  (s_glsubacct1 = ?s_glsubacct1  or s_glsubacct1 is null) and  ");
		sql.append("  (s_glsubacct2 = ?s_glsubacct2  or s_glsubacct2 is null) and  ");
		sql.append("  (s_glsubacct3 = ?s_glsubacct3  or s_glsubacct3 is null) and  ");
		sql.append("  (s_glsubacct4 = ?s_glsubacct4  or s_glsubacct4 is null) and  ");
		sql.append("  (s_glsubacct5 = ?s_glsubacct5  or s_glsubacct5 is null) and  ");
		sql
				.append(" s_glsubtype = ?s_glsubtype and s_datadate = ?s_datadate and s_groupno = ?s_groupno and ");
		sql.append("  s_tradedate = ?s_tradedate and s_difflag = '0'");
		sql.setParameter("s_postdate", s_postdate);
		sql.setParameter("s_journaltype", s_journaltype);
		sql.setParameter("s_glbranch", s_glbranch);
		sql.setParameter("s_glaccount", s_glaccount);
		sql.setParameter("s_glsubacct1", s_glsubacct1);
		sql.setParameter("s_glsubacct2", s_glsubacct2);
		sql.setParameter("s_glsubacct3", s_glsubacct3);
		sql.setParameter("s_glsubacct4", s_glsubacct4);
		sql.setParameter("s_glsubacct5", s_glsubacct5);
		sql.setParameter("s_glsubtype", s_glsubtype);
		sql.setParameter("s_datadate", s_datadate);
		sql.setParameter("s_groupno", s_groupno);
		sql.setParameter("s_tradedate", s_tradedate);
		return sql.executeQuery(conn);

	}

	private void prepareTCC2(Connection conn) throws Exception {
		Trace.debug("HIGHDATE : " + BeanUtility.getHighDate());

		// Both settings are read for the GL group as of the posting date in PS, so initial must
		// set PS before this runs.
		G_HightTradeDate = dblib.getTCC2String(conn, "HIGHTTRADEDATE", "GL",
				PS.KNDATE);
		G_TeamHierarchy = dblib.getTCC2String(conn, "TEAMHIRACY", "GL",
				PS.KNDATE);

		// Because of these defaults, a missing setting turns the high trade date on and the team
		// hierarchy off.
		if (G_HightTradeDate == null || "".equals(G_HightTradeDate))
			G_HightTradeDate = "0";
		if (G_TeamHierarchy == null || "".equals(G_TeamHierarchy))
			G_TeamHierarchy = "0";

		StringBuffer sql = null;

		// update_MGL
		sql = new StringBuffer();
		sql.append("update mgl set s_amt = (s_amt + ?)");
		sql.append(" where s_postdate =? and s_journaltype=?" + MGL_ROW);
		// The statement from an earlier initial call is closed before it is replaced, so calling
		// initial again does not leave the old statement open.
		if (Ex_UpdMGL1 != null)
			Ex_UpdMGL1.close();
		Ex_UpdMGL1 = conn.prepareStatement(sql.toString());

		sql = new StringBuffer();
		sql.append("update mgl set s_debit_credit=?,s_amt=? ");
		sql.append(" where s_postdate =? and s_journaltype=?" + MGL_ROW);
		if (Ex_UpdMGL2 != null)
			Ex_UpdMGL2.close();
		Ex_UpdMGL2 = conn.prepareStatement(sql.toString());

	}

	/**
	 * Unlike C_SelMGL2, every sub-account must equal its argument exactly, the side
	 * (s_debit_credit) is part of the match, and the sub type is bound as a string.
	 */
	protected ResultSet C_SelMGL1(Connection conn, java.sql.Date postdate,
			String journaltype, String glbranch, String glaccount,
			String glsubacct1, String glsubacct2, String glsubacct3,
			String glsubacct4, String glsubacct5, String glsubtype,
			String debit_credit, java.sql.Date datadate, String groupno,
			java.sql.Date tradedate) throws Exception {
		KnSQL sql = new KnSQL(this);

		sql.append(" select *  from mgl ");
		sql
				.append(" where s_postdate = ?postdate and s_journaltype = ?journaltype and ");
		sql
				.append(" s_glbranch = ?glbranch and s_glaccount = ?glaccount and ");
		sql
				.append(" s_glsubacct1 = ?glsubacct1 and s_glsubacct2 = ?glsubacct2 and ");
		sql
				.append(" s_glsubacct3 = ?glsubacct3 and s_glsubacct4 = ?glsubacct4 and ");
		sql
				.append(" s_glsubacct5 = ?glsubacct5 and s_glsubtype = ?glsubtype and ");
		sql
				.append(" s_debit_credit = ?debit_credit and s_datadate = ?datadate and s_groupno = ?groupno and ");
		sql.append(" s_tradedate = ?tradedate and s_difflag = '0'");
		sql.setParameter("postdate", postdate);
		sql.setParameter("journaltype", journaltype);
		sql.setParameter("glbranch", glbranch);
		sql.setParameter("glaccount", glaccount);
		sql.setParameter("glsubacct1", glsubacct1);
		sql.setParameter("glsubacct2", glsubacct2);
		sql.setParameter("glsubacct3", glsubacct3);
		sql.setParameter("glsubacct4", glsubacct4);
		sql.setParameter("glsubacct5", glsubacct5);
		sql.setParameter("glsubtype", glsubtype);
		sql.setParameter("debit_credit", debit_credit);
		sql.setParameter("datadate", datadate);
		sql.setParameter("groupno", groupno);
		sql.setParameter("tradedate", tradedate);
		return sql.executeQuery(conn);
	}

	/** TEAMID1, TEAMID2 如果可以 HIT, 請回傳 TRUE
	 * @param _teamid1
	 * @param _teamid2
	 * @return
	 */
	public boolean chk_teamid(String _teamid1, String _teamid2) {
		Trace.debug("chk_teamid..." + "[G_TeamHierarchy=" + G_TeamHierarchy
				+ ",_teamid1=" + _teamid1 + ",_teamid2=" + _teamid2 + "]");
		// With the hierarchy on, the IDs are read as two-character levels from the left. A level
		// of "00" in _teamid1 matches anything, an equal level moves on to the next one, and a
		// differing level gives false. Example: "0100..." against "0102030405" matches on "01",
		// then hits "00" at level two and gives true. "0102..." against "0103..." gives false at
		// level two.
		boolean result = false;

		// 若 HIERACHY 不啟動, 只要檢查TEAMID1/2 是否相同
		if ("0".equals(G_TeamHierarchy)) {
			if (_teamid1.equals(_teamid2)) {
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		// 若 HIERACHY 是要檢查的, 逐層(每兩碼)比對, 該層為 "00" 即視為相符
		if (_teamid1 != null && _teamid2 != null) {

			// A level is tested only when _teamid1 is longer than that level's end. So an ID that
			// stops exactly at a level boundary, such as "01" or "0102", never matches on its last
			// level and yields false. A null ID also yields false.
			if (_teamid1.length() > 2 && _teamid1.substring(0, 2).equals("00")) {
				result = true;
			} else if (_teamid1.length() > 2 && _teamid2.length() > 2
					&& _teamid1.substring(0, 2).equals(
							_teamid2.substring(0, 2))) {

				if (_teamid1.length() > 4
						&& _teamid1.substring(2, 4).equals("00")) {
					result = true;
				} else if (_teamid1.length() > 4 && _teamid2.length() > 4
						&& _teamid1.substring(2, 4).equals(
								_teamid2.substring(2, 4))) {

					if (_teamid1.length() > 6
							&& _teamid1.substring(4, 6).equals("00")) {
						result = true;
					} else if (_teamid1.length() > 6 && _teamid2.length() > 6
							&& _teamid1.substring(4, 6).equals(
									_teamid2.substring(4, 6))) {

						if (_teamid1.length() > 8
								&& _teamid1.substring(6, 8).equals("00")) {
							result = true;
						} else if (_teamid1.length() > 8 && _teamid2.length() > 8
								&& _teamid1.substring(6, 8).equals(	_teamid2.substring(6, 8))) {

							if (_teamid1.substring(8, 10).equals("00")) {
								result = true;
							} else if (_teamid1.substring(8, 10).equals(
									_teamid2.substring(8, 10))) {
								result = true;
							}

						}
					}
				}
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fs.sba.template.SBAPostUnit#fetchVersion()
	 */
	public String fetchVersion() {
		// Adds this class and its revision tag to the parent's version text.
		return super.fetchVersion()
				+ SBRP599S1.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	public String getGLDayBefore() {
		// The value is kept in the unit's property store under "gldaybefore", which setGLDayBefore
		// writes.
		return getProperty("gldaybefore");
	}

	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		// PS must be set before prepareTCC2, which reads PS.KNDATE; both posting methods depend on
		// PS and on the statements prepared here.
		PS = _ps;
		// 必要資料初始化

		// prepare TCC2 for this process
		prepareTCC2(conn);

	}

	public void insert_MGLD(Connection conn, java.sql.Date _pdate,
			TGLCContent Lr_TGLC, // single row
			BigDecimal _amt, // input parameter - amt
			String _groupno, // input parameter - group no
			java.sql.Date _tradedate, // input parameter - tradedate
			String _reftype, // ; 單據代號
			java.sql.Date _refdate, // ; 單據日期
			String _refno, // ; 單據編號
			String _branch, String _custtype, String _custacct, String _custcode,
			String _mktid, String _teamid, String _subledger,
			String _bankcode, String _paytype, String _transtype1,
			String _transtype2, String _sharecode, String _purpose,
			String _xchgmkt) throws Exception {
		// The use flag becomes "1" only when the data date equals the posting date; the difference
		// flag is always "0".
		String _useflag = "0";
		String _difflag = "0";

		if (G_HightTradeDate != null && "0".equals(G_HightTradeDate)) {
			_tradedate = BeanUtility.getHighDate();
		}

		// 如果等於 0 ,不寫入
		if (fsutil.eq(_amt, BigDecimal.ZERO))
			return;

		// Side and sign are adjusted only when the TGLC row has a sign; with a null sign, a
		// negative amount is written as it is. The flip changes the caller's Lr_TGLC itself.
		// Example: -50 on "D" with sign "-" becomes 50 on "C", then -50.
		if (Lr_TGLC.getSign() != null) {
			// 金額為負時, 借貸別反向並轉為正數
			if (fsutil.lt(_amt, BigDecimal.ZERO)) {
				if (Lr_TGLC.getDebitcredit() != null
						&& "D".equals(Lr_TGLC.getDebitcredit()))
					Lr_TGLC.setDebitcredit("C");
				else
					Lr_TGLC.setDebitcredit("D");

				_amt = fsutil.multiply(_amt, BigDecimal.ONE.negate());
			}
			if (Lr_TGLC.getSign() != null && "-".equals(Lr_TGLC.getSign())) {
				_amt = fsutil.multiply(_amt, BigDecimal.ONE.negate());
			}
		}

		// Data from other days still gets a detail row with use flag "0", whereas update_MGL skips
		// those days.
		if (fsutil.eq(_pdate, PS.KNDATE))
			_useflag = "1";
		// insert MGLD
		MGLDContent Ex_InsMGLD1 = new MGLDContent();

		// The row starts from the TGLC values and then takes the values set below; the branch
		// comes from _branch, not from the TGLC row.
		Ex_InsMGLD1.retain(Lr_TGLC);

		Ex_InsMGLD1.init(getGlobal());

		Ex_InsMGLD1.setPostdate(PS.KNDATE);
		Ex_InsMGLD1.setDatadate(_pdate);
		Ex_InsMGLD1.setUseflag(_useflag);
		Ex_InsMGLD1.setDifflag(_difflag);
		Ex_InsMGLD1.setGroupno(_groupno);

		Ex_InsMGLD1.setAmt(_amt);

		Ex_InsMGLD1.setReftype(_reftype);
		Ex_InsMGLD1.setRefdate(_refdate);
		Ex_InsMGLD1.setRefno(_refno);

		Ex_InsMGLD1.setGlbranch(_branch);
		Ex_InsMGLD1.setCusttype(_custtype);
		Ex_InsMGLD1.setCustacct(_custacct);
		Ex_InsMGLD1.setCustcode(_custcode);
		Ex_InsMGLD1.setMktid(_mktid);
		Ex_InsMGLD1.setTeamid(_teamid);
		Ex_InsMGLD1.setSubledger(_subledger);
		Ex_InsMGLD1.setClearbankcode(_bankcode);
		Ex_InsMGLD1.setPaytype(_paytype);
		Ex_InsMGLD1.setTranstype1(_transtype1);
		Ex_InsMGLD1.setTranstype2(_transtype2);
		Ex_InsMGLD1.setSharecode(_sharecode);
		Ex_InsMGLD1.setPurpose(_purpose);
		Ex_InsMGLD1.setXchgmkt(_xchgmkt);
		Ex_InsMGLD1.setTradedate(_tradedate);
		Ex_InsMGLD1.insert(conn);

	}

	/** Binds the key of the mgl row from index n on (MGL_ROW). */
	private void setMGLRow(PreparedStatement ps, int n, MGLContent mgl) throws Exception {
		// Values come from mgl.getValue in MGL_KEY order, so the placeholders from n on must be
		// the ones MGL_ROW lays out; 11 are bound.
		for (String name : MGL_KEY)
			ps.setObject(n++, mgl.getValue(name));
	}

	public void setGLDayBefore(String GLDayBefore) {
		setProperty("gldaybefore", GLDayBefore);

	}

	public void update_MGL(Connection conn, java.sql.Date _pdate,
			TGLCContent Lr_TGLC,
			// single row
			BigDecimal _amt, // input parameter - amt
			String _groupno, // input parameter - group no
			java.sql.Date _tradedate // input parameter - tradedate
	) throws Exception {

		Trace.debug("update_MGL.....");

		// ////////////////////////////////////////////////////////////////////////////////
		String _useflag = "";
		String _difflag = "0";
		BigDecimal tmpamt = BigDecimal.ZERO;
		MGLContent Lr_MGL = new MGLContent();

		if ("0".equals(G_HightTradeDate))
			_tradedate = BeanUtility.getHighDate();

		// 如果等於 0 ,不寫入
		if (fsutil.eq(_amt, BigDecimal.ZERO))
			return;

		// Only data dated on the posting date changes mgl; for any other date the method ends
		// without effect. A zero amount has already returned above.
		if (fsutil.eq(_pdate, PS.KNDATE)) {
			// 金額為負時, 借貸別反向並轉為正數
			if (fsutil.lt(_amt, BigDecimal.ZERO)) {
				// The side is flipped on a copy of the TGLC row: insert_MGLD flips the caller's row
				// for the same amount itself. Example: -50 on "D" becomes 50 on "C". A null side
				// becomes "D".
				TGLCContent flipped = new TGLCContent();
				flipped.retain(Lr_TGLC);
				Lr_TGLC = flipped;
				if (Lr_TGLC.getDebitcredit() != null
						&& Lr_TGLC.getDebitcredit().equals("D"))
					Lr_TGLC.setDebitcredit("C");
				else
					Lr_TGLC.setDebitcredit("D");

				_amt = fsutil.multiply(_amt, BigDecimal.ONE.negate());
			}
			// Unlike insert_MGLD, the flip above does not depend on a sign being set. The "-" sign
			// then negates the amount, so the amount can end up negative and reduce the row.
			if (Lr_TGLC.getSign() != null && "-".equals(Lr_TGLC.getSign())) {
				_amt = fsutil.multiply(_amt, BigDecimal.ONE.negate());
			}

			_useflag = "1";

			// The data date and the trade date (possibly the high date) are part of the lookup, so
			// each combination of them keeps its own mgl row.
			ResultSet rs = C_SelMGL2(conn, PS.KNDATE, Lr_TGLC.getJournaltype(),
					Lr_TGLC.getGlbranch(), Lr_TGLC.getGlaccount(), Lr_TGLC
							.getGlsubacct1(), Lr_TGLC.getGlsubacct2(),
					Lr_TGLC.getGlsubacct3(), Lr_TGLC.getGlsubacct4(), Lr_TGLC
							.getGlsubacct5(), Lr_TGLC.getGlsubtype(), _pdate,
					_groupno, _tradedate);

			try {
			// Only the first matching row is read and updated.
			if (rs != null && rs.next()) {
				Lr_MGL.fetchResult(rs);
				// 若 借貸別 相同
				if (Lr_MGL.getDebitcredit() == null ? Lr_TGLC.getDebitcredit() == null
						: Lr_MGL.getDebitcredit().equals(Lr_TGLC.getDebitcredit())) {
					// 若借貸別相同則 A=B+C
					Ex_UpdMGL1.clearParameters();
					// Parameter 1 is the delta and parameters 2–3 are the fetched row's posting
					// date and journal type. The 11 MGL_ROW keys also come from the fetched row,
					// so the update hits the row that was found rather than one built from the
					// TGLC values.
					Ex_UpdMGL1.setBigDecimal(1, _amt);
					Ex_UpdMGL1.setDate(2, Lr_MGL.getPostdate());
					Ex_UpdMGL1.setString(3, Lr_MGL.getJournaltype());
					setMGLRow(Ex_UpdMGL1, 4, Lr_MGL);
					Ex_UpdMGL1.executeUpdate();
				} else {
					// tmpamt is what remains on the existing side after the opposite amount is
					// netted off. Example: a row of 100 on "D" and a new 30 on "C" leave 70 > 0,
					// so 30 is subtracted and the row stays on "D" with 70.
					tmpamt = fsutil.minus(Lr_MGL.getAmt(), _amt);

					// 借貸別不同
					if (fsutil.gt(tmpamt, BigDecimal.ZERO)) {
						// B>C 的狀況則 借貸別不變，且金額是用負的
						tmpamt = fsutil.multiply(_amt, BigDecimal.ONE
								.negate());
						Ex_UpdMGL1.clearParameters();
						Ex_UpdMGL1.setBigDecimal(1, tmpamt);
						Ex_UpdMGL1.setDate(2, Lr_MGL.getPostdate());
						Ex_UpdMGL1.setString(3, Lr_MGL.getJournaltype());
						setMGLRow(Ex_UpdMGL1, 4, Lr_MGL);
						Ex_UpdMGL1.executeUpdate();

					} else {
						// B< = C 的狀況 則 借貸別為反向，金額為 A
						tmpamt = fsutil.multiply(tmpamt, BigDecimal.ONE
								.negate());
						// Example: a row of 30 on "D" and a new 100 on "C" give tmpamt -70, which
						// becomes 70, and the row turns to "C" with 70. Equal amounts, such as 50
						// against 50, leave 0 on the new side.
						Ex_UpdMGL2.clearParameters();
						Ex_UpdMGL2
								.setString(1, Lr_TGLC.getDebitcredit());
						Ex_UpdMGL2.setBigDecimal(2, tmpamt);
						Ex_UpdMGL2.setDate(3, Lr_MGL.getPostdate());
						Ex_UpdMGL2.setString(4, Lr_MGL.getJournaltype());
						setMGLRow(Ex_UpdMGL2, 5, Lr_MGL);
						Ex_UpdMGL2.executeUpdate();
					}
				}
			} // if rs

			else { // insert mgl
				// With no matching row, a new one is inserted with the adjusted amount and side,
				// use flag "1" and difference flag "0".
				MGLContent Ex_InsMGL1 = new MGLContent();
				Ex_InsMGL1.init(this.getGlobal());
				Ex_InsMGL1.retain(Lr_TGLC);

				Ex_InsMGL1.setPostdate(PS.KNDATE);
				Ex_InsMGL1.setGroupno(_groupno);
				Ex_InsMGL1.setAmt(_amt);
				Ex_InsMGL1.setDatadate(_pdate);
				Ex_InsMGL1.setUseflag(_useflag);
				Ex_InsMGL1.setDifflag(_difflag);
				Ex_InsMGL1.setTradedate(_tradedate);

				Ex_InsMGL1.insert(conn);
			}
			} finally {
				// The statement behind the result set is closed too, which releases what C_SelMGL2
				// opened, even when an update or insert throws.
				if (rs != null) {
					java.sql.Statement st = rs.getStatement();
					rs.close();
					if (st != null)
						st.close();
				}
			}
		} // if pdate

		// ////////////////////////////////////////////////////////////////////////////////
	}
}
