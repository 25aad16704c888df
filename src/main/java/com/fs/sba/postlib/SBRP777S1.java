/*
 * Posts the JCDD lines of selected refers into JCBL for a post date, and keeps the account
 * balances in MCBL and their dated HMCBL snapshot in step. mainpost_DN_to_JCBL and
 * mainpost_CN_to_JCBL pick the refers from MAR and MCQ, and ProcessJCBL walks the JCDD lines of
 * each distinct refer. For each line, post_create_JCBL builds a JCBL entry from the matching TCBR
 * rule. post_update_mcbl_cashbal and post_cash_margin_balance then apply that rule to the
 * balances, and Gen_HMCBLByAccount copies the result into HMCBL. initial must be called first
 * because it sets PS and the rule set the balance code checks, and G_msg is shared scratch text
 * for the log.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Hashtable;

public class SBRP777S1 extends SBAPostUnit {
	/**
	 * Fills null margin and avail margin balances at the end of post_cash_margin_balance, so the
	 * balances handed back to the caller are not null there.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	private String Gr_Set_Rule;//layout for set cash rule check

	private String G_msg = "";// temp string at dumplog
	/**
	 * Finds the TCBR posting rule for each JCDD line in post_create_JCBL.
	 */
	private JCBLCreditBalanceLibrary jcblib = new JCBLCreditBalanceLibrary();

	public SBRP777S1() {
		this(null);
	}
	/**
	 * Registers the unit under its own name with the superclass and keeps the global bean, which
	 * every content object here is initialised from through getGlobal().
	 */
	public SBRP777S1(GlobalBean global) {
		super("SBRP777S1") ;
		setGlobalBean(global);
	}

	/**
	 * Returns all JCDD lines of one refer, ordered by subtype, ref type, ref date and ref number.
	 * ProcessJCBL posts them in this order, and each line moves the balances that cap the next
	 * one, so the order changes the matched amounts.
	 */
	private ResultSet C_SelJCDD(Connection conn, String cdreftype,
			Date cdrefdate, String cdrefno) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" select * from jcdd ");
		sql.append(" where s_cdreftype = ?cdreftype and ");
		sql.append(" s_cdrefdate = ?cdrefdate and ");
		sql.append(" s_cdrefno = ?cdrefno  ");
		sql.append(" order by s_subtype,s_reftype,s_refdate,s_refno ");
		sql.setParameter("cdreftype", cdreftype);
		sql.setParameter("cdrefdate", cdrefdate);
		sql.setParameter("cdrefno", cdrefno);
		return sql.executeQuery(conn);
	}

	/**
	 * Selects MAR rows with status 3 and pay type 02 on the post date whose refer type is DN,
	 * optionally narrowed by filterRefer. Ordering by refer keeps the rows of one refer adjacent,
	 * which the repeat check in mainpost_DN_to_JCBL relies on.
	 */
	private ResultSet C_SelMAR(Connection conn, Date postdate) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append("  select * from mar ");
		sql.append("  where s_status = '3'  ");
		sql.append("  and s_paytype = '02'  ");
		sql.append("  and s_postdate = ?postdate  ");
		sql.append("   and s_cdreftype = 'DN' ");
		filterRefer(sql);
		sql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno");
		sql.setParameter("postdate", postdate);
		return sql.executeQuery(conn);
	}

	private ResultSet C_SelMCBL(Connection conn, String custacct,
			String custcode, String account, String xchgmkt) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" select * from mcbl ");
		sql.append(" where s_custacct = ?custacct  ");
		sql.append(" and s_custcode = ?custcode  ");
		sql.append(" and s_account = ?account  ");
		sql.append(" and s_xchgmkt = ?xchgmkt ");
		sql.setParameter("custacct", custacct);
		sql.setParameter("custcode", custcode);
		sql.setParameter("account", account);
		sql.setParameter("xchgmkt", xchgmkt);
		return sql.executeQuery(conn);
	}

	/**
	 * The CN counterpart of C_SelMAR, read from MCQ with the same status, pay type, refer filter
	 * and ordering, and feeding mainpost_CN_to_JCBL.
	 */
	private ResultSet C_SelMCQ(Connection conn, Date postdate) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" select * from mcq ");
		sql.append("  where s_status = '3' and ");
		sql.append("  s_paytype = '02' and ");
		sql.append("  s_postdate =?postdate and ");
		sql.append("  s_cdreftype = 'CN' ");
		filterRefer(sql);
		sql.append("  order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno ");
		sql.setParameter("postdate", postdate);
		return sql.executeQuery(conn);
	}

	/** Post by refer (flag 3) narrows the select to the refer's date and number. */
	private void filterRefer(KnSQL sql) {
		if (fsutil.eq(getPostflag(), "3") && getCdrefno() != null) {
			sql.append(" and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno ");
			sql.setParameter("cdrefdate", getCdrefdate());
			sql.setParameter("cdrefno", getCdrefno());
		}
	}

	/**
	 * Fetches the TCBS rows for one cb ref type, both transaction types and a subtype, all bound
	 * as parameters.
	 */
	protected ResultSet C_SelTCBS(Connection conn, String cbreftype,
			String transtype1, String transtype2, String subtype)
			throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" select * from tcbs  ");
		sql.append(" where s_cbreftype = ?cbreftype  ");
		sql.append(" and s_transtype1 = ?transtype1  ");
		sql.append(" and s_transtype2 = ?transtype2  ");
		sql.append(" and s_subtype = ?subtype ");
		sql.setParameter("cbreftype", cbreftype);
		sql.setParameter("transtype1", transtype1);
		sql.setParameter("transtype2", transtype2);
		sql.setParameter("subtype", subtype);
		return sql.executeQuery(conn);
	}

	/**
	 * Returns one row holding the highest JCBL sequence number on the post date and the row count.
	 * With no rows the count is 0 and the maximum is SQL null.
	 */
	private ResultSet C_SelSeqno(Connection conn, Date postdate)
			throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" select max(s_seqno) s_seqno,count(*) counter from jcbl where s_postdate = ?postdate  ");
		sql.setParameter("postdate", postdate);
		return sql.executeQuery(conn);
	}

	/**
	 * Removes the HMCBL rows of one account and exchange market for a post date, so that
	 * Gen_HMCBLByAccount can write them again; a rerun for the same date replaces these rows
	 * instead of adding copies.
	 */
	private int Ex_DelHMCBL(Connection conn, String account, Date postdate,
			String xchgmkt) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" delete from hmcbl where s_account = ?account and s_postdate = ?postdate and s_xchgmkt = ?xchgmkt  ");
		sql.setParameter("account", account);
		sql.setParameter("postdate", postdate);
		sql.setParameter("xchgmkt", xchgmkt);
		return sql.executeUpdate(conn);
	}

	private int Ex_InsHMCBL(Connection conn, HMCBLContent hmcbl)
			throws Exception {
		return hmcbl.insert(conn);
	}

	private int Ex_InsJCBL(Connection conn, JCBLContent jcbl) throws Exception {
		return jcbl.insert(conn);
	}

	private int Ex_InsMCBL(Connection conn, MCBLContent mcbl) throws Exception {
		return mcbl.insert(conn);
	}

	/**
	 * Writes the five computed balances back to MCBL, matching on account and exchange market
	 * only, while C_SelMCBL also matches customer account and code. The margin balance column is
	 * not part of this update.
	 */
	private int Ex_UpdMCBL(Connection conn, BigDecimal imgbalance,
			BigDecimal advbalance, BigDecimal cashbalance,
			BigDecimal availbalance, BigDecimal availmargbalance,
			String account, String xchgmkt) throws Exception {
		KnSQL sql = new KnSQL(this);
		sql.append(" update mcbl set (s_imgbalance,s_advbalance,s_cashbalance,");
		sql.append(" s_availbalance,s_availmargbalance) = ");
		sql.append(" (?imgbalance,?advbalance,?cashbalance,?availbalance,?availmargbalance) ");
		sql.append(" where s_account = ?account and s_xchgmkt = ?xchgmkt ");
		sql.setParameter("imgbalance", imgbalance);
		sql.setParameter("advbalance", advbalance);
		sql.setParameter("cashbalance", cashbalance);
		sql.setParameter("availbalance", availbalance);
		sql.setParameter("availmargbalance", availmargbalance);
		sql.setParameter("account", account);
		sql.setParameter("xchgmkt", xchgmkt);
		return sql.executeUpdate(conn);
	}

	@Override
	public String fetchVersion() {
		// Appends this class and its revision tag to the superclass version text, one line per
		// class.
		return super.fetchVersion() +SBRP777S1.class+"=$Revision: FS-20131218-103040 $"+"\n";
	}

	/**
	 * Copies the account's current MCBL rows into HMCBL, stamped with the post date. The one HMCBL
	 * object is re-initialised from the global bean for each row before retain copies the MCBL
	 * fields into it.
	 */
	private void Gen_HMCBLByAccount(Connection conn, String _custacct,
			String _custcode, String _account, String _xchgmkt, Date _pdate)
			throws Exception {
		Trace.debug("#----Gen_HMCBLByAccount----#");
		ResultSet rs;
		MCBLContent Lr_MCBL = new MCBLContent();
		HMCBLContent Lr_HMCBL = new HMCBLContent();
		// Deleting first means the snapshot for this date holds only the balances read below.
		Ex_DelHMCBL(conn, _account, _pdate, _xchgmkt);
		rs = C_SelMCBL(conn, _custacct, _custcode, _account, _xchgmkt);
		if (rs != null) {
			while (rs.next()) {
				Lr_MCBL.fetchResult(rs);
				Lr_HMCBL.init(getGlobal());
				Lr_HMCBL.retain(Lr_MCBL);
				Lr_HMCBL.setPostdate(_pdate);
				Ex_InsHMCBL(conn, Lr_HMCBL);
			}
		}
		rs.close();
		return;
	}

	/**
	 * Picks the next JCBL sequence number for the post date. The first entry of the day gets the
	 * date written as yyyyMMdd followed by 1000, parsed as a number; each later entry adds
	 * ONE_THOUSAND to the day's current maximum.
	 */
	private BigDecimal gen_jcbl_seqno_cashbal(Connection conn, Date _pdate)
			throws Exception {
		Trace.debug("#---gen_jcbl_seqno_cashbal---#");
		ResultSet rs;
		BigDecimal seqno = BigDecimal.ZERO;
		int counter = 0;
		rs = C_SelSeqno(conn, _pdate);
		if (rs != null) {
			if (rs.next()) {
				seqno = rs.getBigDecimal("s_seqno");
				counter = rs.getInt("counter");
			}
		}
		// The counter decides rather than the maximum, because the maximum is null when the day
		// has no rows.
		if (counter == 0) {
			seqno = butil.parseBigDecimal((bformat.formatDate(_pdate, "yyyyMMdd")) + "1000");
		} else {
			seqno = fsutil.add(seqno, ONE_THOUSAND);
		}
		rs.close();
		return seqno;
	}

	/**
	 * Applies each balance rule of the JCBL entry to the MCBL balances in place. It returns, under
	 * keys 1 to 4, the entry, the balances, the matched cash amount and the matched margin amount.
	 * A rule is read as one letter followed by a signed factor, and the matched amount times that
	 * factor is added to the balance.
	 */
	private Hashtable post_cash_margin_balance(Connection conn,
			JCBLContent Lr_JCBL, MCBLContent Lr_MCBL, int have_stock)
			throws Exception {
		Trace.debug("#-------post_cash_margin_balance----#");

		BigDecimal _matcashamt = BigDecimal.ZERO;
		BigDecimal _matmargamt = BigDecimal.ZERO;
		BigDecimal _matavailamt = BigDecimal.ZERO;
		BigDecimal _matavailmargamt = BigDecimal.ZERO;

		Hashtable ht = new Hashtable();

		// QR entries of reference type DC carry no avail rules
		if(("QR".equals(Lr_JCBL.getCbreftype())) && ("DC".equals(Lr_JCBL.getReftype()))) {
			Lr_JCBL.setAvailrule(null);
			Lr_JCBL.setAvailmargrule(null);
		}

		// Image and advance rules take effect only when they equal one of the six values in
		// Gr_Set_Rule; any other non-empty value leaves the balance as it is.
		if (Lr_JCBL.getImgrule().length() != 0) {
			if (butil.isInset(Lr_JCBL.getImgrule(), Gr_Set_Rule)) {
				// The rule's characters from 1 on are parsed as a signed factor. For "F-1" the text
				// is "-1", so the factor is -1, and the amount comes off the balance.
				BigDecimal operadd = fsutil.multiply(Lr_JCBL.getAmt(), butil.parseBigDecimal(Lr_JCBL.getImgrule().substring(1)));
				Lr_MCBL.setImgbalance(fsutil.add(Lr_MCBL.getImgbalance(), operadd));
				Trace.debug("Imgbalance = " + Lr_MCBL.getImgbalance());
			}
		}
		if (Lr_JCBL.getAdvrule().length() != 0) {
			if (butil.isInset(Lr_JCBL.getAdvrule(), Gr_Set_Rule)) {
				BigDecimal operadd = fsutil.multiply(Lr_JCBL.getAmt(), butil.parseBigDecimal(Lr_JCBL.getAdvrule().substring(1)));
				Lr_MCBL.setAdvbalance(fsutil.add(Lr_MCBL.getAdvbalance(), operadd));
				// The advance effect is kept as the matched cash amount, but a non-empty cash rule
				// below overwrites it.
				_matcashamt = fsutil.multiply(Lr_JCBL.getAmt() ,
							butil.parseBigDecimal(Lr_JCBL.getAdvrule().substring(1)));
			}
		}
		// A rule whose second character is not "-" ("F+1", or "F1" with no sign) matches the whole
		// amount. A "-" rule matches at most the current cash balance: with amount 500 and cash
		// 300, 300 is matched. An empty rule, like a null one, leaves the cash balance unchanged.
		if (Lr_JCBL.getCashrule() != null && Lr_JCBL.getCashrule().length() != 0) {
			if (!"-".equals(Lr_JCBL.getCashrule().substring(1, 2))) {
				_matcashamt = Lr_JCBL.getAmt();
			} else {
				_matcashamt = Lr_JCBL.getAmt();
				if (fsutil.gt(_matcashamt , Lr_MCBL.getCashbalance())) {
					_matcashamt = Lr_MCBL.getCashbalance();
				}
			}
			BigDecimal add1 = fsutil.multiply(_matcashamt,
					butil.parseBigDecimal(Lr_JCBL.getCashrule().substring(1)));
			Lr_MCBL.setCashbalance(fsutil.add(Lr_MCBL.getCashbalance(), add1));
			// This equals the matched cash in both branches, since the matched cash never exceeds
			// the amount.
			_matmargamt = fsutil.min(Lr_JCBL.getAmt(), _matcashamt);
		}
		if (Lr_JCBL.getAvailrule() != null && Lr_JCBL.getAvailrule().length() != 0) {
			// A rule starting with F fills avail first and puts the rest on avail margin. With
			// rule F-1, amount 500 and avail 300, avail matches 300 and drops to 0, and the other
			// 200 is multiplied by the avail margin factor and added to avail margin.
			if ("F".equals(Lr_JCBL.getAvailrule().substring(0, 1))) {
				if (!"-".equals(Lr_JCBL.getAvailrule().substring(1, 2))) {
					_matavailamt = Lr_JCBL.getAmt();
				} else {
					_matavailamt = Lr_JCBL.getAmt();
					if (fsutil.gt(_matavailamt , Lr_MCBL.getAvailbalance())) {
						_matavailamt = Lr_MCBL.getAvailbalance();
					}
				}
				BigDecimal add2 = fsutil.multiply(_matavailamt,
						butil.parseBigDecimal(Lr_JCBL.getAvailrule().substring(1)));
				Lr_MCBL.setAvailbalance(fsutil.add(Lr_MCBL.getAvailbalance(), add2));
				_matavailmargamt = fsutil.minus(Lr_JCBL.getAmt() , _matavailamt);
				BigDecimal add3 = fsutil.multiply(_matavailmargamt,
						butil.parseBigDecimal(Lr_JCBL.getAvailmargrule().substring(1)));
				Lr_MCBL.setAvailmargbalance(fsutil.add(Lr_MCBL.getAvailmargbalance(), add3));
			} else {
				// For a "-" margin rule the matched margin is capped at the entry amount. The
				// rest goes to avail: with amount 500 and avail margin 200, margin takes 200 and
				// avail takes 300.
				if (!"-".equals(Lr_JCBL.getAvailmargrule().substring(1, 2))) {
					_matavailmargamt = Lr_JCBL.getAmt();
				} else {
					_matavailmargamt = Lr_MCBL.getAvailmargbalance();
					if (fsutil.gt(_matavailmargamt , Lr_JCBL.getAmt())) {
						_matavailmargamt = Lr_JCBL.getAmt();
					}
				}
				BigDecimal add4 = fsutil.multiply(_matavailmargamt,
						butil.parseBigDecimal(Lr_JCBL.getAvailmargrule().substring(1)));
				Lr_MCBL.setAvailmargbalance(fsutil.add(Lr_MCBL.getAvailmargbalance(), add4));
				// Whatever the margin side did not take goes through the avail rule's factor, so
				// the two matched parts add up to the amount.
				_matavailamt = fsutil.minus(Lr_JCBL.getAmt(),  _matavailmargamt);

				BigDecimal add5 = fsutil.multiply(_matavailamt,butil.parseBigDecimal(Lr_JCBL.getAvailrule().substring(1)));
				Lr_MCBL.setAvailbalance(fsutil.add(Lr_MCBL.getAvailbalance(), add5));
			}
		}
		// Fills null values with zero before the caller updates or inserts the balances.
		if (Lr_MCBL.getMargbalance() == null) {
			Lr_MCBL.setMargbalance(G_ZERO);
		}
		if (Lr_MCBL.getAvailmargbalance() == null) {
			Lr_MCBL.setAvailmargbalance(G_ZERO);
		}
		G_msg = "cal matcash[" + Lr_JCBL.getAccount() + "]["
				+ Lr_MCBL.getCashbalance() + "][" + Lr_MCBL.getAvailbalance()
				+ "] Availmarg[" + Lr_MCBL.getAvailmargbalance();
		Trace.debug(G_msg);

		// post_update_mcbl_cashbal reads the results back by these integer keys.
		ht.put(new Integer(1), Lr_JCBL);
		ht.put(new Integer(2), Lr_MCBL);
		ht.put(new Integer(3), _matcashamt);
		ht.put(new Integer(4), _matmargamt);
		return ht;
	}

	/**
	 * Builds a JCBL entry from one JCDD line and the TCBR rule for its ref type, transaction types
	 * and subtype, with the JCDD ref fields filling both the cb ref and the ref fields. With
	 * KN_REPOST at 0 it also moves the MCBL balances and inserts the entry; otherwise it only
	 * builds and returns it.
	 */
	private JCBLContent post_create_JCBL(Connection conn,
			JCDDContent JCDD, Date _pdate, String _seqno) throws Exception {
		Trace.debug("#----post_create_JCBL----#");
		JCBLContent Lr_JCBL = new JCBLContent();
		TCBRContent Lr_TCBR = new TCBRContent();
		JCDDContent Lr_JCDD = JCDD;
		Lr_TCBR = jcblib.find_CBrule(conn, Lr_JCDD.getReftype(), Lr_JCDD
				.getTranstype1(), Lr_JCDD.getTranstype2(),
				Lr_JCDD.getSubtype(), "0");
		// When no rule is found the error is logged and abort() is called; the copying below reads
		// the rule fields of Lr_TCBR.
		if (Lr_TCBR.getCbreftype() != null) {

		} else {
			G_msg = "Not Found CBrule [" + Lr_JCDD.getReftype() + "-"
					+ Lr_JCDD.getTranstype1() + "-"
					+ Lr_JCDD.getTranstype2() + "-"
					+ Lr_JCDD.getSubtype() + "] in TCBR.";
			dumpLog(G_msg);
			abort();
		}
		Lr_JCBL.setCustacct(Lr_JCDD.getCustacct());
		Lr_JCBL.setCustcode(Lr_JCDD.getCustcode());
		Lr_JCBL.setAccount(Lr_JCDD.getAccount());
		Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
		Lr_JCBL.setCbreftype(Lr_JCDD.getReftype());
		Lr_JCBL.setCbrefdate(Lr_JCDD.getRefdate());
		Lr_JCBL.setCbrefno(Lr_JCDD.getRefno());
		Lr_JCBL.setReftype(Lr_JCDD.getReftype());

		Lr_JCBL.setRefdate(Lr_JCDD.getRefdate());
		Lr_JCBL.setRefno(Lr_JCDD.getRefno());
		
		Lr_JCBL.setCdreftype(Lr_JCDD.getCdreftype());
		Lr_JCBL.setCdrefdate(Lr_JCDD.getCdrefdate());
		Lr_JCBL.setCdrefno(Lr_JCDD.getCdrefno());
		Lr_JCBL.setTranstype1(Lr_JCDD.getTranstype1());
		Lr_JCBL.setTranstype2(Lr_JCDD.getTranstype2());
		Lr_JCBL.setSubtype(Lr_JCDD.getSubtype());
		Lr_JCBL.setAmt(Lr_JCDD.getAmt());
		Lr_JCBL.setDuedate(Lr_JCDD.getDuedate());
		Lr_JCBL.setPostdate(_pdate);
		Lr_JCBL.setXchgmkt(Lr_JCDD.getXchgmkt());
		Lr_JCBL.setReposttype(null);
		Lr_JCBL.setRepostdate(null);
		Lr_JCBL.setRepostno(null);

		Lr_JCBL.setImgrule(Lr_TCBR.getImgrule());
		Lr_JCBL.setAdvrule(Lr_TCBR.getAdvrule());
		Lr_JCBL.setCashrule(Lr_TCBR.getCashrule());
		Lr_JCBL.setAvailrule(Lr_TCBR.getAvailrule());
		Lr_JCBL.setMargrule(Lr_TCBR.getMargrule());
		Lr_JCBL.setAvailmargrule(Lr_TCBR.getAvailmargrule());
		Lr_JCBL.setGendate(null);
		// In repost mode a given sequence number is reused; otherwise one is taken from
		// gen_jcbl_seqno_cashbal. That number comes from the day's JCBL rows, which is why each
		// entry is inserted here before the next line is numbered.
		if (PS.KN_REPOST != 0 && _seqno != null) {
			Lr_JCBL.setSeqno(butil.parseBigDecimal(_seqno));
		} else {
			Lr_JCBL.setSeqno(gen_jcbl_seqno_cashbal(conn, _pdate));
		}
		if (PS.KN_REPOST == 0) {
			// Balances are updated before the insert so that the entry carries the havestock value
			// returned with them.
			Hashtable ht = post_update_mcbl_cashbal(conn, Lr_JCBL, _pdate);
			Lr_JCBL.setHavestock((String) ht.get("havestock"));

			G_msg = "**Ins JCBL [" + Lr_JCBL.getReftype() + "-"
					+ Lr_JCBL.getRefdate() + "-" + Lr_JCBL.getRefno()
					+ "] Amt [" + Lr_JCBL.getAmt() + "]";
			dumpLog(G_msg);
			Ex_InsJCBL(conn, Lr_JCBL);
		}
		Trace.debug("....post_create_JCBL");
		return Lr_JCBL;
	}

	/**
	 * Re-reads every JCDD line of the refer named by the given line, so the argument only supplies
	 * the refer key. Each line is posted and the account's HMCBL snapshot is rewritten straight
	 * after, so the snapshot reflects the line just posted.
	 */
	private void ProcessJCBL(Connection conn,
			JCDDContent Lr_JCDD, Date _pdate)
			throws Exception {
		Trace.debug("#---ProcessJCBL----#");
		ResultSet rs;
		dumpLog("Begin Create JCBL");
		rs = C_SelJCDD(conn, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(),
				Lr_JCDD.getCdrefno());
		if (rs != null) {
			while (rs.next()) {
				Lr_JCDD = new JCDDContent();
				Lr_JCDD.fetchResult(rs);
				G_msg = "Account [" + Lr_JCDD.getAccount() + "]"
						+ "reftype[" + Lr_JCDD.getReftype() + "]"
						+ "refdate[" + Lr_JCDD.getRefdate() + "]";
				dumpLog(G_msg);
				dumpLog("Amt [" + Lr_JCDD.getAmt() + "]");
				post_create_JCBL(conn, Lr_JCDD, _pdate, "");
				Gen_HMCBLByAccount(conn, Lr_JCDD.getCustacct(), Lr_JCDD
						.getCustcode(), Lr_JCDD.getAccount(), Lr_JCDD
						.getXchgmkt(), _pdate);

			}
			rs.close();
		}
		return;
	}

	/**
	 * Loads the MCBL row for the entry's customer account, code, account and exchange market, or
	 * starts a zero-balance one when there is none. It applies the entry's rules through
	 * post_cash_margin_balance, then updates or inserts MCBL. The returned table holds havestock
	 * as the text of have_stock, which stays 0 here, plus the matched cash and margin amounts.
	 */
	public Hashtable post_update_mcbl_cashbal(Connection conn,
			JCBLContent Lr_JCBL, Date _pdate) throws Exception {
		BigDecimal ZERO = BigDecimal.ZERO;
		ResultSet rs;
		MCBLContent Lr_MCBL = new MCBLContent();
		BigDecimal _matcashamt = BigDecimal.ZERO;
		BigDecimal _matmargamt = BigDecimal.ZERO;
		int have_stock = 0;
		boolean found_mcbl = false;
		rs = C_SelMCBL(conn, Lr_JCBL.getCustacct(), Lr_JCBL.getCustcode(),
				Lr_JCBL.getAccount(), Lr_JCBL.getXchgmkt());
		// When several rows match, the last one read is kept; found_mcbl later chooses between
		// update and insert.
		while (rs.next()) {
			Lr_MCBL = new MCBLContent();
			Lr_MCBL.init(getGlobal());
			Lr_MCBL.fetchResult(rs);
			found_mcbl = true;
		}
		rs.close();
		if (found_mcbl == false) {
			Lr_MCBL = new MCBLContent();
			Lr_MCBL.init(getGlobal());
			Lr_MCBL.setCustacct(Lr_JCBL.getCustacct());
			Lr_MCBL.setCustcode(Lr_JCBL.getCustcode());
			Lr_MCBL.setAccount(Lr_JCBL.getAccount());
			Lr_MCBL.setXchgmkt(Lr_JCBL.getXchgmkt());
			Lr_MCBL.setImgbalance(ZERO);
			Lr_MCBL.setAdvbalance(ZERO);
			Lr_MCBL.setCashbalance(ZERO);
			Lr_MCBL.setAvailbalance(ZERO);
			Lr_MCBL.setMargbalance(ZERO);
			Lr_MCBL.setAvailmargbalance(ZERO);
		}
		Hashtable res = new Hashtable();
		res = post_cash_margin_balance(conn, Lr_JCBL, Lr_MCBL, have_stock);
		Lr_JCBL = (JCBLContent) res.get(new Integer(1));
		Lr_MCBL = (MCBLContent) res.get(new Integer(2));
		_matcashamt = (BigDecimal) res.get(new Integer(3));
		_matmargamt = (BigDecimal) res.get(new Integer(4));
		if (found_mcbl) {
			//update mcbl balance
			Ex_UpdMCBL(conn, Lr_MCBL.getImgbalance(), Lr_MCBL.getAdvbalance(),
					Lr_MCBL.getCashbalance(), Lr_MCBL.getAvailbalance(),
					Lr_MCBL.getAvailmargbalance(), Lr_MCBL.getAccount(),
					Lr_MCBL.getXchgmkt());
		} else {
			// new Lr_MCBL
			Ex_InsMCBL(conn, Lr_MCBL);
		}
		Hashtable ht = new Hashtable();
		ht.put("havestock", String.valueOf(have_stock));
		ht.put("matcashamt", _matcashamt);
		ht.put("matmargamt", _matmargamt);
		return ht;
	}

	public Date getCdrefdate() {
		return getDateProperty("cdrefdate");
	}

	public String getCdrefno() {
		return getProperty("cdrefno");
	}

	public String getCdreftype() {
		return getProperty("cdreftype");
	}

	/**
	 * Must run before any posting, because post_create_JCBL reads PS and the image and advance
	 * rules are tested against Gr_Set_Rule.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		Gr_Set_Rule = "F1,F+1,F-1,L1,L+1,L-1";
	}

	/**
	 * Posts each CN refer found in MCQ for the post date once. A refer with no JCDD lines, or an
	 * empty MCQ selection, is logged and abort() is called.
	 */
	public void mainpost_CN_to_JCBL(Connection conn, Date _pdate)
			throws Exception {
		ResultSet rs_SelMCQ = C_SelMCQ(conn, _pdate);
		int mcq_rec = 0;
		int jcdd_rec = 0;
		String prevref = null;
		while (rs_SelMCQ.next()) {
			mcq_rec = mcq_rec + 1;
			jcdd_rec = 0;
			MCQContent Lr_MCQ = new MCQContent();
			Lr_MCQ.init(getGlobal());
			Lr_MCQ.fetchResult(rs_SelMCQ);
			// The key joins type, date and number. Comparing it with prevref only catches repeats
			// because the query sorts by these fields.
			String ref = Lr_MCQ.getCdreftype() + "-" + Lr_MCQ.getCdrefdate() + "-" + Lr_MCQ.getCdrefno();
			if (ref.equals(prevref)) {
				continue;
			}
			prevref = ref;
			ResultSet rs_SelJCDD = C_SelJCDD(conn, Lr_MCQ.getCdreftype(),
					Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno());
			// ProcessJCBL posts every line of the refer, so it is handed the first one alone.
			if (rs_SelJCDD.next()) {
				jcdd_rec = jcdd_rec + 1;
				JCDDContent Lr_JCDD = new JCDDContent();
				Lr_JCDD.init(getGlobal());
				Lr_JCDD.fetchResult(rs_SelJCDD);
				ProcessJCBL(conn, Lr_JCDD, _pdate);
				Trace.debug("Refer=" + Lr_JCDD.getReftype() + "-"
						+ Lr_JCDD.getRefdate() + "-" + Lr_JCDD.getRefno()
						+ "-" + Lr_JCDD.getSeqno());
			}
			rs_SelJCDD.close();
			if (jcdd_rec == 0) {
				G_msg = "Error!! Not Found " + Lr_MCQ.getCdreftype() + "-"
						+ Lr_MCQ.getCdrefdate() + "-" + Lr_MCQ.getCdrefno()
						+ " In JCDD ";
				dumpLog(G_msg);
				abort();
			}
		} // enddo MCQ
		rs_SelMCQ.close();
		if (mcq_rec == 0) {
			dumpLog("Not Found Data in MCQ");
			abort();
		}
		return;
	}

	/**
	 * Same flow as mainpost_CN_to_JCBL, driven by the DN rows selected from MAR.
	 */
	public void mainpost_DN_to_JCBL(Connection conn, Date _pdate)
			throws Exception {
		ResultSet rs_SelMAR = C_SelMAR(conn, _pdate);
		int mar_rec = 0;
		int jcdd_rec = 0;
		String prevref = null;
		while (rs_SelMAR.next()) {
			mar_rec = mar_rec + 1;
			jcdd_rec = 0;
			MARContent Lr_MAR = new MARContent();
			Lr_MAR.init(getGlobal());
			Lr_MAR.fetchResult(rs_SelMAR);
			// Rows of a refer already posted are skipped by this key, as in the CN flow, and this
			// relies on the ordering in C_SelMAR.
			String ref = Lr_MAR.getCdreftype() + "-" + Lr_MAR.getCdrefdate() + "-" + Lr_MAR.getCdrefno();
			if (ref.equals(prevref)) {
				continue;
			}
			prevref = ref;
			ResultSet rs_SelJCDD = C_SelJCDD(conn, Lr_MAR.getCdreftype(),
					Lr_MAR.getCdrefdate(), Lr_MAR.getCdrefno());
			// ProcessJCBL posts every line of the refer, so it is handed the first one alone.
			if (rs_SelJCDD.next()) {
				jcdd_rec = jcdd_rec + 1;
				JCDDContent Lr_JCDD = new JCDDContent();
				Lr_JCDD.init(getGlobal());
				Lr_JCDD.fetchResult(rs_SelJCDD);
				ProcessJCBL(conn, Lr_JCDD, _pdate);
				Trace.debug("Refer=" + Lr_JCDD.getReftype() + "-"
						+ Lr_JCDD.getRefdate() + "-" + Lr_JCDD.getRefno()
						+ "-" + Lr_JCDD.getSeqno());
			}
			rs_SelJCDD.close();
			if (jcdd_rec == 0) {
				G_msg = "Error!! Not Found " + Lr_MAR.getCdreftype() + "-"
						+ Lr_MAR.getCdrefdate() + "-" + Lr_MAR.getCdrefno()
						+ " In JCDD ";
				dumpLog(G_msg);
				abort();
			}
		} // enddo MAR
		rs_SelMAR.close();
		if (mar_rec == 0) {
			Trace.debug("Not Found Data in MAR ");
			dumpLog("Not Found Data in MAR ");
			abort();
		}
		return;
	}


	/**
	 * Stores the Date object directly in the property map; getCdrefdate reads it back through
	 * getDateProperty.
	 */
	public void setCdrefdate(Date cdrefdate) {
		this.getProperties().put("cdrefdate",cdrefdate);
	}


	public void setCdrefno(String cdrefno) {
		setProperty("cdrefno",cdrefno);
	}

	public void setCdreftype(String cdreftype) {
		setProperty("cdreftype",cdreftype);
	}


}
