/*
 * Assigns group numbers and then reference numbers to the jtrc rows of one exchange market, and
 * copies each new reference number onto the matching jtr rows. initial must run first: it stores
 * the posting values and reads the sort setting that the final pass's query depends on. Each of
 * the three genGroupNo passes walks an ordered query and writes s_groupno back row by row through
 * Ex_UpdJTR1, starting a new group whenever chosen key columns differ from the previous row.
 * Passes two and three sort on s_groupno, so they refine whatever numbers an earlier pass left.
 * MainGenRealRefer then gives one reference number to each run of rows sharing group, order number
 * and order sequence; when the post flag is "0", every query is limited to the user's branch.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JTRCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBTP010S5 extends SBAPostUnit {
	/**
	 * Sort choice loaded by prepareTCC2: "0" orders the final pass by group and order, while any
	 * other value sorts first by customer account, customer code, share code and purpose. It stays
	 * "0" when the setting is missing.
	 */
	private String G_TradeRefSortShare = "0";

	/**
	 * Last progress message built by MainGenRealRefer and written to the log.
	 */
	private String G_msg = "";

	/**
	 * Builds the unit without a GlobalBean by passing null to the main constructor.
	 */
	public SBTP010S5() {
		this(null);
	}

	public SBTP010S5(GlobalBean global) {
		super("SBTP010S5");
		setGlobalBean(global);
	}

	/**
	 * Selects rows not yet reference-grouped (s_refgrpflag '0'), ordered so that rows of one
	 * customer account, customer code, share and purpose sit together, which genGroupNo1 needs to
	 * number each such run once.
	 */
	private ResultSet C_SelGenRef1(Connection conn, String _xchgmkt)
			throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt    = ?s_xchgmkt ");
		knsql.append("   and s_refgrpflag = '0' ");
		if (fsutil.eq(this.getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", this.getUserbranch());
		}
		knsql
				.append(" order by s_custacct,s_custcode,s_sharecode,s_purpose,s_confirmtime,s_confirmno,s_orderno ");

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * Selects every row of the market, ordered by existing group, order number and price. Price is
	 * ascending when PS.PriceSortFlag is "0" and descending otherwise, so PS must already be set
	 * through initial.
	 */
	private ResultSet C_SelGenRef2(Connection conn, String _xchgmkt)
			throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
		if (fsutil.eq(this.getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", this.getUserbranch());
		}
		if (fsutil.eq(this.PS.PriceSortFlag, "0")) {
			knsql.append(" order by s_groupno,s_orderno,s_price ");
		} else {
			knsql.append(" order by s_groupno,s_orderno,s_price desc ");
		}

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * Ordered by group, then confirm time and confirm number, so the first row genGroupNo3 reaches
	 * for each group is its earliest confirmation.
	 */
	private ResultSet C_SelGenRef3(Connection conn, String _xchgmkt)
			throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
		if (fsutil.eq(this.getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", this.getUserbranch());
		}
		knsql.append(" order by s_groupno,s_confirmtime,s_confirmno ");

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * The order depends on G_TradeRefSortShare, so prepareTCC2 must have run. MainGenRealRefer
	 * draws a new reference whenever group, order number or order sequence changes from the row
	 * before, so this order decides which rows share a reference.
	 */
	private ResultSet C_SelJTR4(Connection conn, String _xchgmkt)
			throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("select * ");
		knsql.append("  from jtrc ");
		knsql.append(" where s_xchgmkt = ?s_xchgmkt ");
		if (fsutil.eq(this.getPostflag(), "0")) {
			knsql.append(" and s_trxbranch = ?s_trxbranch ");
			knsql.setParameter("s_trxbranch", this.getUserbranch());
		}
		if (fsutil.eq(this.G_TradeRefSortShare, "0")) {
			knsql.append(" order by s_groupno,s_orderno,s_orderseqno ");
		} else {
			knsql
					.append(" order by s_custacct,s_custcode,s_sharecode,s_purpose,s_groupno,s_orderno,s_orderseqno ");
		}

		knsql.setParameter("s_xchgmkt", _xchgmkt);

		return knsql.executeQuery(conn);
	}

	/**
	 * Returns the highest s_refno in jtrc plus one, zero-padded to five digits: a max of "00041"
	 * gives "00042". A null max, as from an empty table, gives "00001", and a max that is not a
	 * whole number makes Integer.parseInt throw.
	 */
	private String C_SelJTRRunno(Connection conn) throws Exception {
		String _refno = "";

		KnSQL knsql = new KnSQL(this);

		knsql.append("select max(s_refno) maxrefno ");
		knsql.append("  from jtrc ");

		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null) {
			if (rs.next())
				_refno = rs.getString("maxrefno");
			rs.close();
		}
		if (_refno == null)
			_refno = "00001";
		else {
			_refno = bformat.formatDecimal((Integer.parseInt(_refno) + 1),
					"00000");
		}
		return _refno;
	}

	/**
	 * Writes a group number to the jtrc row identified by reference type, date, number, order
	 * number and confirm number; all three genGroupNo passes use it.
	 */
	private void Ex_UpdJTR1(Connection conn, BigDecimal _groupno,
			String _reftype, java.sql.Date _refdate, String _refno,
			int _orderno, BigDecimal _confirmno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jtrc set s_groupno = ?s_groupno ");
		knsql.append(" where s_reftype = ?s_reftype ");
		knsql.append("   and s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.append("   and s_confirmno = ?s_confirmno ");

		knsql.setParameter("s_groupno", _groupno);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_orderno", _orderno);
		knsql.setParameter("s_confirmno", _confirmno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Renames the reference of jtr rows that match the old reference key, order number and group.
	 * MainGenRealRefer passes the same old key it just used on jtrc, so both tables end with the
	 * same new number.
	 */
	private void Ex_UpdJTR6(Connection conn, String _newrefno,
			String _reftype, java.sql.Date _refdate, String _refno,
			int _orderno, BigDecimal _groupno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jtr set s_refno = ?newrefno ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.append("   and s_groupno = ?s_groupno ");

		knsql.setParameter("newrefno", _newrefno);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_orderno", _orderno);
		knsql.setParameter("s_groupno", _groupno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Makes the same change on jtrc. Because the new number lands in jtrc at once, a later
	 * C_SelJTRRunno call in the same loop sees it as the maximum and counts past it.
	 */
	private void Ex_UpdJTRC6(Connection conn, String _newrefno,
			String _reftype, java.sql.Date _refdate, String _refno,
			int _orderno, BigDecimal _groupno) throws Exception {

		KnSQL knsql = new KnSQL(this);

		knsql.append("update jtrc set s_refno = ?newrefno ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_refno   = ?s_refno ");
		knsql.append("   and s_reftype = ?s_reftype ");
		knsql.append("   and s_orderno = ?s_orderno ");
		knsql.append("   and s_groupno = ?s_groupno ");

		knsql.setParameter("newrefno", _newrefno);
		knsql.setParameter("s_reftype", _reftype);
		knsql.setParameter("s_refdate", _refdate);
		knsql.setParameter("s_refno", _refno);
		knsql.setParameter("s_orderno", _orderno);
		knsql.setParameter("s_groupno", _groupno);

		knsql.executeUpdate(conn);
	}

	/**
	 * Reads the TRADEREFSORTSHARE setting of the TRADE group for the given date, falling back to
	 * "0" when it returns null.
	 */
	private void prepareTCC2(Connection conn, java.sql.Date _pdate) {
		this.G_TradeRefSortShare = dblib.getTCC2String(conn,
				"TRADEREFSORTSHARE", "TRADE", _pdate);

		if (this.G_TradeRefSortShare == null) {
			this.G_TradeRefSortShare = "0";
		}
	}

	@Override
	public String fetchVersion() {
		// Appends this class's revision line to the version text built by the parent classes.
		return super.fetchVersion()
				+ SBTP010S5.class
				+ "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Numbers runs of rows that share customer account, customer code, share, purpose and
	 * reference type. The counter starts at 1 and is raised before writing whenever the current
	 * row differs from Keep_JTR, the previous row. Keep_JTR starts as a freshly initialised
	 * record, so if the first row differs from it, rows A, A, B get 2, 2, 3.
	 */
	public void genGroupNo1(Connection conn, String _xchgmkt) throws Exception {
		BigDecimal tempgrp = BigDecimal.ONE;
		BigDecimal ctempgrp = BigDecimal.ZERO;
		JTRCContent Lr_JTR = new JTRCContent();
		Lr_JTR.init(getGlobal());
		JTRCContent Keep_JTR = new JTRCContent();
		Keep_JTR.init(getGlobal());

		this.dumpLog("Gen TEMP refer1");
		ResultSet rs_gen = C_SelGenRef1(conn, _xchgmkt);
		while (rs_gen.next()) {
			Lr_JTR.fetchResult(rs_gen);
			if ((!fsutil.eq(Keep_JTR.getCustacct(), Lr_JTR.getCustacct()))
					|| (!fsutil.eq(Keep_JTR.getCustcode(), Lr_JTR.getCustcode()))
					|| (!fsutil.eq(Keep_JTR.getSharecode(), Lr_JTR
							.getSharecode()))
					|| (!fsutil
							.eq(Keep_JTR.getPurpose(), Lr_JTR.getPurpose()))
					|| (!fsutil.eq(Keep_JTR.getReftype(), Lr_JTR.getReftype()))) {
				tempgrp = tempgrp.add(BigDecimal.ONE);
			}
			// Reads the same current row again, so Keep_JTR holds it for comparison with the next
			// row.
			Keep_JTR.fetchResult(rs_gen);
			ctempgrp = tempgrp;
			Ex_UpdJTR1(conn, ctempgrp, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getOrderno(), Lr_JTR.getConfirmno());
		}

		rs_gen.close();
	}

	/**
	 * Splits groups further: a new number starts whenever group, order number or price changes.
	 * Counting restarts from the same starting value as genGroupNo1, so the first pass's numbers
	 * are replaced.
	 */
	public void genGroupNo2(Connection conn, String _xchgmkt) throws Exception {
		BigDecimal tempgrp = BigDecimal.ONE;
		BigDecimal ctempgrp = BigDecimal.ZERO;
		JTRCContent Lr_JTR = new JTRCContent();
		Lr_JTR.init(getGlobal());
		JTRCContent Keep_JTR = new JTRCContent();
		Keep_JTR.init(getGlobal());

		this.dumpLog("Gen TEMP refer2");
		ResultSet rs_gen = C_SelGenRef2(conn, _xchgmkt);
		while (rs_gen.next()) {
			Lr_JTR.fetchResult(rs_gen);
			if ((!fsutil.eq(Keep_JTR.getGroupno(), Lr_JTR.getGroupno()))
					|| (Keep_JTR.getOrderno() != Lr_JTR.getOrderno())
					|| (!fsutil.eq(Keep_JTR.getPrice(), Lr_JTR.getPrice()))) {
				tempgrp = tempgrp.add(BigDecimal.ONE);
			}
			Keep_JTR.fetchResult(rs_gen);
			ctempgrp = tempgrp;
			Ex_UpdJTR1(conn, ctempgrp, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getOrderno(), Lr_JTR.getConfirmno());
		}

		rs_gen.close();
	}

	public void genGroupNo3(Connection conn, String _xchgmkt) throws Exception {
		BigDecimal tempgrp = BigDecimal.ONE;
		BigDecimal ctempgrp = BigDecimal.ZERO;
		String stempgrp = "";
		JTRCContent Lr_JTR = new JTRCContent();
		Lr_JTR.init(getGlobal());
		JTRCContent Keep_JTR = new JTRCContent();
		Keep_JTR.init(getGlobal());

		this.dumpLog("Gen TEMP refer3");
		// This sentinel makes the first row count as a new group unless its own group number is
		// also -999.
		Keep_JTR.setGroupno(new BigDecimal(-999));
		ResultSet rs_gen = C_SelGenRef3(conn, _xchgmkt);
		while (rs_gen.next()) {
			Lr_JTR.fetchResult(rs_gen);
			if ((!fsutil.eq(Keep_JTR.getGroupno(), Lr_JTR.getGroupno()))
					|| (Keep_JTR.getOrderno() != Lr_JTR.getOrderno())
					|| (Keep_JTR.getOrderseqno() != Lr_JTR.getOrderseqno())) {
				// The new group number keeps characters 0-1, 3-4 and 6-7 of the confirm time text
				// and appends the confirm number padded to seven digits. For example, "09:15:30"
				// with confirm number 42 gives 0915300000042; text shorter than eight characters
				// makes substring throw.
				stempgrp = String.valueOf(Lr_JTR.getConfirmtime());
				stempgrp = (stempgrp.substring(0, 2)
						+ stempgrp.substring(3, 5) + stempgrp.substring(6, 8));
				tempgrp = new BigDecimal(stempgrp.trim()
						+ bformat.formatDecimal(Lr_JTR.getConfirmno(),
								"0000000"));
			}
			Keep_JTR.fetchResult(rs_gen);
			ctempgrp = tempgrp;
			Ex_UpdJTR1(conn, ctempgrp, Lr_JTR.getReftype(), Lr_JTR.getRefdate(), Lr_JTR.getRefno(), Lr_JTR.getOrderno(), Lr_JTR.getConfirmno());
		}

		rs_gen.close();
	}

	/**
	 * Must run before genGroupNo2 and MainGenRealRefer, since it stores the price sort flag and
	 * posting date they read and loads the final-pass sort setting.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		this.PS = _ps;
		prepareTCC2(conn, this.PS.KNDATE);
	}

	public void MainGenRealRefer(Connection conn, String _xchgmkt,
			String _preconfirm) throws Exception {
		JTRCContent jtrc_rec = new JTRCContent();
		jtrc_rec.init(getGlobal());

		// These sentinels make the first row draw a new reference unless it carries these exact
		// values.
		BigDecimal keep_groupno = new BigDecimal(-99999);
		int keep_orderno = -99999;
		int keep_orderseqno = -99999;
		String rjtr_refno = "";

		this.dumpLog("Gen Real refer");
		GenerateRefer grefer = GenerateRefer.getInstance();
		ResultSet rs_jtr = C_SelJTR4(conn, _xchgmkt);

		while (rs_jtr.next()) {
			jtrc_rec.fetchResult(rs_jtr);
			this.G_msg = ("RCC Group [" + jtrc_rec.getGroupno() + "]["
					+ jtrc_rec.getOrderno() + "]");
			dumpLog(this.G_msg);
			if ((!fsutil.eq(keep_groupno, jtrc_rec.getGroupno()))
					|| (keep_orderno != jtrc_rec.getOrderno())
					|| (keep_orderseqno != jtrc_rec.getOrderseqno())) {
				// A preconfirm of "0" draws a number from the shared GenerateRefer, using a
				// five-place mask, the prefix TR and the posting date. Any other value uses the
				// jtrc running number.
				if (fsutil.eq(_preconfirm, "0"))
					rjtr_refno = grefer.generateRefNo("#####", "TR",
							String.valueOf(this.PS.KNDATE));
				else
					rjtr_refno = C_SelJTRRunno(conn);
			}
			// Later rows with the same group, order and sequence reuse the last reference drawn.
			keep_groupno = jtrc_rec.getGroupno();
			keep_orderno = jtrc_rec.getOrderno();
			keep_orderseqno = jtrc_rec.getOrderseqno();

			Ex_UpdJTRC6(conn, rjtr_refno, jtrc_rec.getReftype(), jtrc_rec
					.getRefdate(), jtrc_rec.getRefno(), jtrc_rec.getOrderno(),
					jtrc_rec.getGroupno());

			Ex_UpdJTR6(conn, rjtr_refno, jtrc_rec.getReftype(), jtrc_rec
					.getRefdate(), jtrc_rec.getRefno(), jtrc_rec.getOrderno(),
					jtrc_rec.getGroupno());
		}

		rs_jtr.close();
	}
}
