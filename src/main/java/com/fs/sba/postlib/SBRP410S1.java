/*
 * Posts JCQ cheque rows whose cheques have passed. post_passedcheque reads unposted JCQ rows
 * chosen by the post flag, decides for each one whether it counts as cash, and sets the post date
 * on those that do. It groups adjacent rows by rp reference, paytype and transaction number. When
 * the group key changes, the summed use amount of the finished group is spread over its JRCQ match
 * rows and their JCDD rows, lowering the pass-remaining amount in JCDD and JCDM, and may lead to a
 * clear-redeem through the chained SBRP420S1. initial must run first, because it sets PS and
 * builds that chained unit; the account and rp reference properties set through the setters narrow
 * which JCQ rows are read.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.MSAContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * 結帳及押匯過帳-票據
 */

public class SBRP410S1 extends SBAPostUnit {
	/**
	 * public lib data
	 */
	private SBRP420S1 sbrp420 = new SBRP420S1();

	/*
	 * private lib data
	 */
	private String prg_msg1 = null;

	/**
	 * Zero used as the start value of every running amount and as the target of the zero tests
	 * below.
	 */
	private BigDecimal G_ZERO = BigDecimal.ZERO;

	/**
	 * In sbrp410_chk_othcheqpassed, another row of this paytype fails the date-based pass test, so
	 * unless postflag is 4 on an RV the reference does not pass.
	 */
	private String G_EX_PAYTYPE = "05"; // 05:exchange

	/**
	 * constructor lib data
	 */
	public SBRP410S1() {
		// Same as passing a null global bean to the other constructor.
		this(null);
	}

	public SBRP410S1(GlobalBean _global) {
		// Passes the program id string to the base unit, then stores the given global bean.
		super("SBRP410S1");
		setGlobalBean(_global);
	}
	
	/**
	 * private lib function sql
	 */
	private ResultSet C_SelJCDD1(Connection conn, JRCQContent jrcq_rec, String _account) throws Exception {

		// Reads the JCDD rows that belong to one JRCQ match row: every key column of the JRCQ row
		// plus the account kept for the group, ordered by reference and then sequence, so amounts
		// are applied in that order.
		KnSQL knsql = new KnSQL(this);
		knsql
				.append("select * ")
				.append("  from jcdd ")
				.append(" where s_cdrefdate = ?cdrefdate ")
				.append("   and s_cdrefno   = ?cdrefno ")
				.append("   and s_cdreftype = ?cdreftype ")
				.append("   and s_refdate   = ?refdate ")
				.append("   and s_refno     = ?refno ")
				.append("   and s_reftype   = ?reftype ")
				.append("   and s_seqno     = ?seqno ")
				.append("   and s_account   = ?account ")
				.append("  order by s_reftype,s_refdate,s_refno,s_seqno ");
		
		knsql.setParameter("cdrefdate", jrcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jrcq_rec.getCdrefno());
		knsql.setParameter("cdreftype", jrcq_rec.getCdreftype());
		knsql.setParameter("refdate", jrcq_rec.getRefdate());
		knsql.setParameter("refno", jrcq_rec.getRefno());
		knsql.setParameter("reftype", jrcq_rec.getReftype());
		knsql.setParameter("seqno", jrcq_rec.getSeqno());
		knsql.setParameter("account", _account);
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads each JCDD row of the cd reference of jcdd_rec with a positive s_amt; each row found is
	 * handed to gen_clearredeem once a redeem is cleared.
	 */
	private ResultSet C_SelJCDD2(Connection conn, JCDDContent jcdd_rec) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append("select * ")
				.append("  from jcdd ")
				.append(" where s_cdrefdate = ?cdrefdate ")
				.append("   and s_cdrefno   = ?cdrefno ")
				.append("   and s_cdreftype = ?cdreftype ")
				.append("   and s_amt       > 0 ")
				.append(" order by s_reftype,s_refdate,s_refno,s_seqno ");
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		return knsql.executeQuery(conn);
	}

	/**
	 * Finds the JCDM rows for the customer and cd reference of a JCDD row that still have a
	 * pass-remaining amount above zero; callers reduce these by the amount just taken from JCDD.
	 */
	private ResultSet C_SelJCDM2(Connection conn, JCDDContent jcdd_rec) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append("select * ")
				.append("  from jcdm")
				.append(" where s_custtype   = ?custtype ")
				.append("   and s_custcode   = ?custcode ")
				.append("   and s_cdrefdate  = ?cdrefdate ")
				.append("   and s_cdrefno    = ?cdrefno ")
				.append("   and s_cdreftype  = ?cdreftype ")
				.append("   and s_chqpassremainamt > 0 ");
		knsql.setParameter("custtype", jcdd_rec.getCusttype());
		knsql.setParameter("custcode", jcdd_rec.getCustcode());
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		return knsql.executeQuery(conn);
	}

	/**
	 * Selects unposted rows with postflag 1 or 9. Postflag 0 takes RV rows cleared and PV rows
	 * effective by the post date. Postflag 3 takes one RP reference cleared by the post date.
	 * Postflag 4 takes all RV rows of one account regardless of date. For each flag, the first half
	 * holds paytypes other than 09, 10 and 20 and the second half only those, marked by s_payorder
	 * 0 and 1.
	 */
	private ResultSet C_SelJCQ1(Connection conn, Date _pdate) throws Exception {

		KnSQL knsql = new KnSQL(this);
		
		// local-cheque : 09, 10
		// traveler ck  : 20
		knsql.append("select *, '0' as s_payorder ");
		knsql.append("  from jcq ");
		// The same flag-dependent filter is built once for each half of the union, so both halves
		// must be changed together or they select different references.
		if (getPostflag().equals("0")) {
			knsql.append(" where ((s_clearingdate <= ?pdate and s_rpreftype = 'RV') or ");
			knsql.append("        (s_effdate <= ?pdate and s_rpreftype = 'PV')) ");
			knsql.setParameter("pdate", _pdate);
		} else if (getPostflag().equals("3")) {
			knsql.append(" where s_clearingdate <= ?pdate ");
			knsql.append("   and s_rprefdate     = ?rprefdate ");
			knsql.append("   and s_rprefno       = ?rprefno ");
			knsql.append("   and s_rpreftype     = ?rpreftype ");
			knsql.setParameter("pdate", _pdate);
			knsql.setParameter("rprefdate", getRprefdate());
			knsql.setParameter("rprefno", getRprefno());
			knsql.setParameter("rpreftype", getRpreftype());
		} else if (getPostflag().equals("4")) {
			knsql.append(" where s_rpreftype = 'RV' ");
			knsql.append("   and s_account = ?account ");
			knsql.setParameter("account", getAccount());
		} else {
			// Any other post flag goes to abort() instead of adding a where clause.
			abort();
		}
		// Both halves keep only rows without a post date; Ex_UpdJCQ1 sets s_postdate, which drops
		// a row from later selections.
		knsql.append(" and s_postdate is null ");
		knsql.append(" and s_postflag in ('1','9') ");
		knsql.append(" and s_paytype not in ('09','10','20') ");  // 排除 local ck 等
		
		// The constant s_payorder column keeps the two halves apart, and sorting on it puts each
		// reference's other paytypes ahead of its 09, 10 and 20 rows.
		knsql.append(" union ");
		knsql.append(" select *, '1' as s_payorder ");
		knsql.append("  from jcq ");
		if (getPostflag().equals("0")) {
			knsql.append(" where ((s_clearingdate <= ?pdate and s_rpreftype = 'RV') or ");
			knsql.append("        (s_effdate <= ?pdate and s_rpreftype = 'PV')) ");
			knsql.setParameter("pdate", _pdate);
		} else if (getPostflag().equals("3")) {
			knsql.append(" where s_clearingdate <= ?pdate ");
			knsql.append("   and s_rprefdate     = ?rprefdate ");
			knsql.append("   and s_rprefno       = ?rprefno ");
			knsql.append("   and s_rpreftype     = ?rpreftype ");
			knsql.setParameter("pdate", _pdate);
			knsql.setParameter("rprefdate", getRprefdate());
			knsql.setParameter("rprefno", getRprefno());
			knsql.setParameter("rpreftype", getRpreftype());
		} else if (getPostflag().equals("4")) {
			knsql.append(" where s_rpreftype = 'RV' ");
			knsql.append("   and s_account   = ?account ");
			knsql.setParameter("account", getAccount());
		} else {
			abort();
		}
		knsql.append("   and s_postdate is null  ");
		knsql.append("   and s_postflag in ('1','9') ");
		// Postflags 0, 3 and 4 all add the same filter; any other flag has already reached abort()
		// above.
		if(butil.isInset(getPostflag(),"0,3")) {
			knsql.append("   and s_paytype in ('09','10','20') "); // 包含 local ck 等
		} else if(getPostflag().equals("4")) {
			knsql.append("   and s_paytype in ('09','10','20') "); // 包含 local ck 等
		}
		
		// post_passedcheque groups adjacent rows, so this order decides which rows share a group
		// and in what order their amounts are posted.
		knsql.append(" order by s_rpreftype, s_rprefdate, s_rprefno, s_payorder, s_paytype ");
		
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads the JCQ rows of the same rp reference that have any paytype except the given row's;
	 * the caller closes the result set.
	 */
	private ResultSet C_SelJCQ2(Connection conn, JCQContent jcq_rec) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" select * ")
				.append("   from jcq ")
				.append("  where s_rprefdate = ?rprefdate ")
				.append("   and s_rprefno    = ?rprefno ")
				.append("   and s_rpreftype  = ?rpreftype ")
				.append("    and s_paytype  <> ?paytype ");
		knsql.setParameter("rpreftype", jcq_rec.getRpreftype());
		knsql.setParameter("rprefdate", jcq_rec.getRprefdate());
		knsql.setParameter("rprefno", jcq_rec.getRprefno());
		knsql.setParameter("paytype", jcq_rec.getPaytype());
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads the JRCQ match rows whose rp key equals either the group's rp reference or its rr
	 * reference, narrowed by paytype, cheque bank, branch and transaction number; used when all
	 * three bank fields are known.
	 */
	private ResultSet C_SelJRCQ1(Connection conn, String _keeprpreftype, Date _keeprprefdate,
			String _keeprprefno, String _keeprrreftype, Date _keeprrrefdate, String _keeprrrefno,
			String _keeppaytype, String _keepbankcode, String _keepbankbranchcode,
			String _keeptransactionno) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" select * ")
				.append("   from jrcq ")
				.append("  where ((s_rprefdate     = ?rprefdate ")
				.append("    and s_rprefno         = ?rprefno ")
				.append("    and s_rpreftype       = ?rpreftype) ")
				.append("     or (s_rprefdate      = ?rrrefdate ")
				.append("    and s_rprefno         = ?rrrefno ")
				.append("    and s_rpreftype       = ?rrreftype)) ")
				.append("    and s_paytype         = ?paytype ")
				.append("    and s_cbankcode       = ?cbankcode ")
				.append("    and s_cbankbranchcode = ?cbankbranchcode ")
				.append("    and s_transactionno   = ?transactionno ")
				.append("  order by s_reftype,s_refdate,s_refno,s_seqno ");

		knsql.setParameter("rpreftype", _keeprpreftype);
		knsql.setParameter("rprefdate", _keeprprefdate);
		knsql.setParameter("rprefno", _keeprprefno);
		knsql.setParameter("rrreftype", _keeprrreftype);
		knsql.setParameter("rrrefdate", _keeprrrefdate);
		knsql.setParameter("rrrefno", _keeprrrefno);
		knsql.setParameter("paytype", _keeppaytype);
		knsql.setParameter("cbankcode", _keepbankcode);
		knsql.setParameter("cbankbranchcode", _keepbankbranchcode);
		knsql.setParameter("transactionno", _keeptransactionno);
		return knsql.executeQuery(conn);

	}

	/**
	 * Looks up existing MSA rows for the RV reference of a JCQ row; post_passedcheque only checks
	 * whether any row comes back.
	 */
	private ResultSet C_SelMSA(Connection conn, JCQContent jcq_rec) throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" select * ")
				.append("   from msa ")
				.append("  where s_rprefdate = ?rprefdate ")
				.append("    and s_rprefno   = ?rprefno ")
				.append("    and s_rpreftype = 'RV' ");
		knsql.setParameter("rprefdate", jcq_rec.getRprefdate());
		knsql.setParameter("rprefno", jcq_rec.getRprefno());
		return knsql.executeQuery(conn);
	}

	/**
	 * Runs on refconn and looks the paytype up with rptype R; callers use only whether a row
	 * exists, not the s_cashflag value.
	 */
	private ResultSet C_SelTPY1(Connection conn, Connection refconn, String _paytype) throws Exception {

		KnSQL knsql = new KnSQL(this);
		
		knsql
				.append("select s_cashflag ")
				.append("  from tpaytype ")
				.append(" where s_paytype = ?s_paytype ")
				.append("   and s_rptype  = 'R' ");
		knsql.setParameter("s_paytype", _paytype);
		return knsql.executeQuery(refconn);
	}

	/**
	 * private lib function sql-update
	 */

	private void Ex_UpdJCDD1(Connection conn, JCDDContent jcdd_rec, BigDecimal _min_useamt)
			throws Exception {

		// Subtracts the allocated amount from s_chqpassremainamt of one JCDD row, matched on every
		// key column of the fetched row, including cdseqno and account.
		KnSQL knsql = new KnSQL(this);
		knsql
				.append("update jcdd ")
				.append("   set s_chqpassremainamt = s_chqpassremainamt - ?chqpassremainamt ")
				.append(" where s_cdrefdate = ?cdrefdate ")
				.append("   and s_cdrefno   = ?cdrefno ")
				.append("   and s_cdreftype = ?cdreftype ")
				.append("   and s_cdseqno   = ?cdseqno ")
				.append("   and s_refdate   = ?refdate ")
				.append("   and s_refno     = ?refno ")
				.append("   and s_reftype   = ?reftype ")
				.append("   and s_seqno     = ?seqno ")
				.append("   and s_account   = ?account " );

		knsql.setParameter("chqpassremainamt", _min_useamt);
		knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
		knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
		knsql.setParameter("cdrefno",jcdd_rec.getCdrefno());
		knsql.setParameter("cdseqno",jcdd_rec.getCdseqno());
		knsql.setParameter("reftype", jcdd_rec.getReftype());
		knsql.setParameter("refdate", jcdd_rec.getRefdate());
		knsql.setParameter("refno", jcdd_rec.getRefno());
		knsql.setParameter("seqno", jcdd_rec.getSeqno());
		knsql.setParameter("account", jcdd_rec.getAccount());		

		knsql.executeUpdate(conn);
	}

	private void Ex_UpdJCDM1(Connection conn, JCDMContent jcdm_rec, BigDecimal _min_useamt)
			throws Exception {

		// Subtracts the same amount from the JCDM row; the where clause also requires
		// s_chqpassremainamt to still equal the value read, so a row changed since C_SelJCDM2 read
		// it is left as it is.
		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" update jcdm ")
				.append("   set s_chqpassremainamt = s_chqpassremainamt - ?min_useamt ")
				.append(" where s_custtype  = ?custtype ")
				.append("   and s_custcode  = ?custcode ")
				.append("   and s_cdrefdate = ?cdrefdate ")
				.append("   and s_cdrefno   = ?cdrefno ")
				.append("   and s_cdreftype = ?cdreftype ")
				.append("   and s_chqpassremainamt = ?chqpassremainamt ");

		knsql.setParameter("min_useamt", _min_useamt);
		knsql.setParameter("custtype", jcdm_rec.getCusttype());
		knsql.setParameter("custcode", jcdm_rec.getCustcode());
		knsql.setParameter("cdrefdate", jcdm_rec.getCdrefdate());
		knsql.setParameter("cdrefno", jcdm_rec.getCdrefno());
		knsql.setParameter("cdreftype", jcdm_rec.getCdreftype());
		knsql.setParameter("chqpassremainamt", jcdm_rec.getChqpassremainamt());

		knsql.executeUpdate(conn);
	}

	private void Ex_UpdJCQ1(Connection conn, JCQContent jcq_rec, Date _pdate) throws Exception {

		// Sets the post date on the JCQ row matching the fetched clearing date, references,
		// account, postflag and paytype; once it is set, C_SelJCQ1 no longer returns the row.
		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" update jcq ")
				.append("    set s_postdate     = ?postdate ")
				.append("  where s_clearingdate = ?clearingdate ")
				.append("    and s_rprefdate    = ?rprefdate ")
				.append("    and s_rprefno      = ?rprefno ")
				.append("    and s_rpreftype    = ?rpreftype ")
				.append("    and s_account      = ?account ")
				.append("    and s_postflag     = ?postflag ")
				.append("    and s_paytype      = ?paytype ");

		knsql.setParameter("postdate", _pdate);
		knsql.setParameter("clearingdate", jcq_rec.getClearingdate());
		knsql.setParameter("rprefdate", jcq_rec.getRprefdate());
		knsql.setParameter("rprefno", jcq_rec.getRprefno());
		knsql.setParameter("rpreftype", jcq_rec.getRpreftype());
		knsql.setParameter("account", jcq_rec.getAccount());
		knsql.setParameter("postflag", jcq_rec.getPostflag());
		knsql.setParameter("paytype", jcq_rec.getPaytype());
		
		knsql.executeUpdate(conn);
	}
	
	/**
	 * private lib function prepare-TC (nothing to prepare)
	 */
	private void prepareTCC2(Connection conn)	throws Exception {
	}
	

	/*
	 * private lib function check
	 *   true when the paytype is found as a receipt paytype in tpaytype
	 */
	private boolean sbrp410_chk_cashpaytype(Connection conn, Connection refconn, String _paytype) throws Exception {

		ResultSet rs_tpy;
		boolean _result = false;
		
		// The result set may be null per the check below; any row found means the paytype counts
		// as cash.
		rs_tpy = C_SelTPY1(conn, refconn, _paytype);
		if (rs_tpy != null && rs_tpy.next()) {
			_result = true;
		}
		// Closed only after the answer is taken, and only when a result set came back.
		if (rs_tpy != null) {
			rs_tpy.close();
		}

		return _result;
	}

	/**
	 * Decides whether the other paytypes of the same reference have all passed, so that a 09, 10
	 * or 20 row may be posted. With no other rows the result stays true. The first row that fails
	 * returns false.
	 */
	private boolean sbrp410_chk_othcheqpassed(Connection conn, Connection refconn, JCQContent jcq_rec, Date _pdate) throws Exception {
		//
		// check all other paytypes of the same RV RPNO 
		//
		boolean _result = true;
		ResultSet rs_jcq;
		boolean cashflag = false;

		// One record object is reused for every fetched row; fetchResult overwrites it.
		JCQContent jcq_rec2 = new JCQContent();
		jcq_rec2.init(getGlobal());
		
		rs_jcq = C_SelJCQ2(conn, jcq_rec);
		while (rs_jcq.next()) {
			jcq_rec2.fetchResult(rs_jcq);

			// A row passes this step under postflag 4 on an RV, or when the reference is RV and
			// the row cleared before the post date, is unposted, has postflag 1 or 9 and a paytype
			// other than 05. For example, an unposted RV row with flag 1 and paytype 01 that
			// cleared the day before the post date passes; the same row with paytype 05 ends the
			// loop with false.
			if ( (fsutil.eq(getPostflag(), "4") && fsutil.eq(jcq_rec.getRpreftype(), "RV"))
					|| (fsutil.lt(jcq_rec2.getClearingdate(), _pdate) && fsutil.eq(jcq_rec.getRpreftype(), "RV")
							&& jcq_rec2.getPostdate() == null && butil.isInset(jcq_rec2.getPostflag(), "1,9") && !fsutil.eq(jcq_rec2
							.getPaytype(), G_EX_PAYTYPE))) {
				cashflag = true;
			} else {
				_result = false;
				break;
			}

			// 當天結清 by RV 或 輸入日已兌現
			if ((fsutil.eq(jcq_rec2.getClearingdate(), _pdate) && fsutil.eq(jcq_rec2
					.getRpreftype(), "RV"))
					|| (fsutil.eq(getPostflag(), "4") && fsutil.gt(jcq_rec2.getClearingdate(),
							_pdate) && fsutil.eq(jcq_rec2.getRpreftype(), "RV"))) {
				// A row clearing on the post date, or after it under postflag 4, passes only when
				// its paytype is found as a receipt paytype in tpaytype.
				cashflag = sbrp410_chk_cashpaytype(conn, refconn, jcq_rec2.getPaytype());
			}

			if (!cashflag) {
				_result = false;
				break;
			}
		}

		rs_jcq.close();

		return _result;
	}

	private void sbrp410_postmsa(Connection conn, JCQContent jcq_rec) throws Exception {

		// Builds one MSA row for an RV reference from the JCQ row: retain(jcq_rec) is called
		// first, and the fields set below then overwrite parts of it.
		MSAContent msa_rec = new MSAContent();
		msa_rec.init(getGlobal());
		msa_rec.retain(jcq_rec);

		//	find main account no
		AccountLibrary alib = new AccountLibrary(getGlobal());
		// Asks AccountLibrary for the account of customer account type 1 of this customer; a null
		// account leads to the fallback below.
		msa_rec.setCustacct("1");
		msa_rec.setCustcode(jcq_rec.getCustcode());
		msa_rec.setAccount(alib.getVTAccountInfo(conn, msa_rec.getCustacct(),
						msa_rec.getCustcode()).getAccount());

		//	no main account: use the RV's account
		if (msa_rec.getAccount() == null) {
			msa_rec.setCustacct(jcq_rec.getCustacct());
			msa_rec.setCustcode(jcq_rec.getCustcode());
			msa_rec.setAccount(jcq_rec.getAccount());
		}

		// amt by useamt
		msa_rec.setOveramt(jcq_rec.getUseamt());
		// Stores the absolute use amount: a use amount of -150 becomes 150, and 150 stays 150.
		if (fsutil.lt(msa_rec.getOveramt(), G_ZERO)) {
			msa_rec.setOveramt(msa_rec.getOveramt().multiply(BigDecimal.ONE.negate()));
		}
		// A new MSA row starts fully open: the remaining amount equals the over amount and nothing
		// has been returned.
		msa_rec.setRemainamt(msa_rec.getOveramt());
		msa_rec.setReturnamt(G_ZERO);
		msa_rec.setReturndate(null);
		msa_rec.setRemark(null);

		msa_rec.insert(conn);
	}
	
	/**
	 * Counts the JCDM rows of the cd reference whose due-remaining amount is above zero and at
	 * most _payamt. Example: with _payamt 1000 and rows due 800, 1200 and 0, the count is 1.
	 */
	public int C_SelJCDM1(Connection conn, JCDDContent jcdd_rec, BigDecimal _payamt)
	throws Exception {
	int result = 0;

	KnSQL knsql = new KnSQL(this);
	knsql
		.append("select count(*) count_jcdm ")
		.append("  from jcdm ")
		.append(" where s_cdrefdate = ?cdrefdate ")
		.append("   and s_cdrefno   = ?cdrefno ")
		.append("   and s_cdreftype = ?cdreftype ")
		.append("   and s_dueremainamt <= ?dueremainamt ")
		.append("   and s_dueremainamt > 0 ");
	
	knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
	knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
	knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
	knsql.setParameter("dueremainamt", _payamt);

	ResultSet rs = knsql.executeQuery(conn);
	// If no row comes back, the count stays 0.
	if (rs != null && rs.next()) {
		result = rs.getInt("count_jcdm");
	}
	rs.close();

	return result;
}
	
	/**
	 * Same as C_SelJRCQ1 but without bank, branch and transaction number; post_passedcheque uses
	 * it when any of those is null, so it can return matches of several transactions with the same
	 * paytype.
	 */
	public ResultSet C_SelJRCQ2(Connection conn, String _keeprpreftype, Date _keeprprefdate,
			String _keeprprefno, String _keeprrreftype, Date _keeprrrefdate, String _keeprrrefno,
			String _keeppaytype)
			throws Exception {

		KnSQL knsql = new KnSQL(this);
		knsql
				.append(" select * ")
				.append("   from jrcq ")
				.append("  where ((s_rprefdate = ?rprefdate ")
				.append("    and s_rprefno     = ?rprefno ")
				.append("    and s_rpreftype   = ?rpreftype) ")
				.append("     or (s_rprefdate  = ?rrrefdate ")
				.append("    and s_rprefno     = ?rrrefno ")
				.append("    and s_rpreftype   = ?rrreftype)) ")
				.append("    and s_paytype     = ?paytype ")
		.append("  order by s_reftype,s_refdate,s_refno,s_seqno ");

		knsql.setParameter("rprefdate", _keeprprefdate);
		knsql.setParameter("rprefno", _keeprprefno);
		knsql.setParameter("rpreftype", _keeprpreftype);
		knsql.setParameter("rrrefdate", _keeprrrefdate);
		knsql.setParameter("rrrefno", _keeprrrefno);
		knsql.setParameter("rrreftype", _keeprrreftype);
		knsql.setParameter("paytype", _keeppaytype);
		return knsql.executeQuery(conn);

	}



	/***********************************************************************************************
	 * public library functions
	 ***********************************************************************************************/
	@Override
	public String fetchVersion() {
		// Appends this class and its revision tag to the base unit's version text.
		return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBRP410S1.class).append(
				"=$Revision: FS-20131218-103040 $\n").toString();
	}

	/**
	 * Read by C_SelJCQ1 only when the post flag is 4.
	 */
	public String getAccount() {
		return getProperty("account");
	}

	/**
	 * The rp reference properties below are read by C_SelJCQ1 only when the post flag is 3.
	 */
	public Date getRprefdate() {
		return getDateProperty("rprefdate");
	}

	public String getRprefno() {
		return getProperty("rprefno");
	}

	public String getRpreftype() {
		return getProperty("rpreftype");
	}

	/**
	 * Must run before post_passedcheque: it sets PS, whose ClearRedeemFlag the posting reads, and
	 * replaces the default sbrp420 with one built on this global bean, passed this unit through
	 * obtain(this) and initialised on the same connection and PS.
	 */
	public void initial(Connection conn, PostSystemValue _ps) throws Exception {
		PS = _ps;
		
		sbrp420 = new SBRP420S1(getGlobal()); // Chain
		sbrp420.obtain(this);
		// The chained unit receives program name, user id and branch before its own initial runs.
		sbrp420.setProgname(getProgname());
		sbrp420.setUserid(getUserid());
		sbrp420.setUserbranch(getUserbranch());
		sbrp420.initial(conn, PS);

		// Called last; its body is empty.
		prepareTCC2(conn);
	}

	/**
	 * Main posting loop. Each JCQ row from C_SelJCQ1 is checked for cash status, gets the post
	 * date when it passes, and adds its use amount to the total of its group. When the next row
	 * starts a new group, the total of the finished group is applied to JCDD and JCDM. The same
	 * application code runs once more after the loop for the last group. conn serves the data
	 * tables, and refconn serves tpaytype.
	 */
	public void post_passedcheque(Connection conn, Connection refconn, Date _pdate) throws Exception {
		//
		// cheque paid
		//

		String keeprpreftype = null;
		// The keep variables hold the key, bank and account fields of the previous row, that is,
		// of the group that is still open.
		Date keeprprefdate = null;
		String keeprprefno = null;

		String keeppaytype = null;
		String keepbankcode = null;
		String keepbankbranchcode = null;
		String keeptransactionno = null;
		String keeprpaccount = null;

		String keeprrreftype = null;
		Date keeprrrefdate = null;
		String keeprrrefno = null;

		// Use amount collected for the open group; it is reset when a new group starts and used up
		// during allocation.
		BigDecimal keepjcq_useamt = G_ZERO;

		// Use amount of the current row if it passed; it moves into keepjcq_useamt at the end of
		// each iteration, after any posting of the previous group, so the current row counts
		// toward its own group.
		BigDecimal jcq_useamt = G_ZERO;
		BigDecimal sum_payamt = G_ZERO;
		BigDecimal min_useamt = G_ZERO;

		// Set when a TM JCDD row is emptied while ClearRedeemFlag is 3 or 4; it leads to the
		// pay-full check after allocation.
		boolean cls_redeem = false;
		boolean cashflag = false;

		JCQContent jcq_rec = new JCQContent();
		jcq_rec.init(getGlobal());

		ResultSet rs_jcq = C_SelJCQ1(conn, _pdate);
		// The finally block closes the JCQ cursor even if posting throws; the last-group posting
		// after it runs only when the loop ends normally.
		try {

		while (rs_jcq.next()) {
			jcq_rec.fetchResult(rs_jcq);

			dumpLog("------------------------------------------------------------------------");
			prg_msg1 = new StringBuilder("RPrefer [").append(jcq_rec.getRpreftype()).append("-")
					.append(bformat.formatDate(jcq_rec.getRprefdate(), "yyyyMMdd")).append("-")
					.append(jcq_rec.getRprefno()).append("] Paytype [").append(
							jcq_rec.getPaytype()).append("]").toString();
			dumpLog(prg_msg1);

			prg_msg1 = new StringBuilder("Use Amt [").append(jcq_rec.getUseamt()).append("]").toString();
			dumpLog(prg_msg1);

			// Rows count as cash by default; only an RV row clearing on the post date, or after it
			// under postflag 4, must have its paytype found in tpaytype.
			cashflag = true;
			if ((fsutil.eq(jcq_rec.getClearingdate(), _pdate) && fsutil.eq(jcq_rec.getRpreftype(),
					"RV") == true)
					|| (fsutil.eq(getPostflag(), "4") && fsutil.gt(jcq_rec.getClearingdate(),
							_pdate) && fsutil.eq(jcq_rec.getRpreftype(), "RV"))) {
				// 當天清算 or 輸入日已清算
				cashflag = sbrp410_chk_cashpaytype(conn, refconn, jcq_rec.getPaytype());
			}
			// step1.1.1
			if ((butil.isInset("09,10,20",jcq_rec.getPaytype()))
					&& cashflag) {
				// step1.1.2
				cashflag = sbrp410_chk_othcheqpassed(conn, refconn, jcq_rec, _pdate);

				if ((butil.isInset("20",jcq_rec.getPaytype())) && cashflag) {
					// step1.1.3
					// create MSA for this RV

					if (jcq_rec.getPaytype().equals("20")) {
						ResultSet rs_msa = C_SelMSA(conn, jcq_rec);
						if (!rs_msa.next()) {
							dumpLog("Post Create MSA");

							sbrp410_postmsa(conn, jcq_rec);
						}
						rs_msa.close();
					} else {
						dumpLog("Post Create MSA");
						sbrp410_postmsa(conn, jcq_rec);
					}

				}
			}
			
			// Rows that fail are neither stamped nor counted, so C_SelJCQ1 selects them again on
			// the next call.
			if (cashflag) {
				jcq_useamt = jcq_useamt.add(jcq_rec.getUseamt());

				Ex_UpdJCQ1(conn, jcq_rec, _pdate);

				prg_msg1 = new StringBuilder("paytype=[").append(jcq_rec.getPaytype()).append(
						"] update JCQ.postdate of ").append(jcq_rec.getRpreftype()).append(
						"-").append(
						bformat.formatDate(jcq_rec.getRprefdate(), "yyyyMMdd")).append("-")
						.append(jcq_rec.getRprefno()).append(" [").append(jcq_rec.getCdreftype())
						.append("-").append(
								bformat.formatDate(jcq_rec.getCdrefdate(), "yyyyMMdd"))
						.append(jcq_rec.getCdrefno()).append("]").toString();
				dumpLog(prg_msg1);
			}

			//
			// on key change: post the previous rv,rr key
			//
			BigDecimal jrpd_payamt = G_ZERO;
			// A new group starts when any key part differs, or on the first row, where
			// keeprpreftype is null. The explicit null tests on the transaction number treat a
			// change between null and a value as a key change whatever fsutil.eq returns. Bank and
			// branch codes are not part of the key.
			if (!fsutil.eq(keeprpreftype, jcq_rec.getRpreftype())
					|| fsutil.eq(keeprprefdate, jcq_rec.getRprefdate()) == false
					|| fsutil.eq(keeprprefno, jcq_rec.getRprefno()) == false
					|| fsutil.eq(keeppaytype, jcq_rec.getPaytype()) == false
					|| fsutil.eq(keeptransactionno, jcq_rec.getTransactionno()) == false
					|| (keeptransactionno == null && jcq_rec.getTransactionno() != null)
					|| (keeptransactionno != null && jcq_rec.getTransactionno() == null)
					|| keeprpreftype == null) {
				// On the first row there is no previous group, so only the reset of keepjcq_useamt
				// below happens.
				if (keeprpreftype != null) {
					// read 以前的 rv,rr=key post
					// 深推金額 > pass amt  cr_duepay往前 FIFO

					prg_msg1 = new StringBuilder("1) Begin Post rprefer [").append(keeprpreftype)
							.append("-").append(
									bformat.formatDate(keeprprefdate, "yyyyMMdd")).append("-")
							.append(keeprprefno).append("] & rrrefer [").append(
									keeprrreftype).append("-").append(
									bformat.formatDate(keeprrrefdate, "yyyyMMdd")).append(
									"-").append(keeprrrefno).append("]").toString();
					dumpLog(prg_msg1);

					// Per-group state is reset so nothing carries over from the previous posting.
					sum_payamt = G_ZERO;
					cls_redeem = false;
					min_useamt = G_ZERO;

					JCDDContent jcdd_rec = new JCDDContent();
					jcdd_rec.init(getGlobal());

					// When bank, branch and transaction number are all known, JRCQ rows are
					// narrowed to that transaction; otherwise the broader C_SelJRCQ2 path runs.
					if ((keepbankcode != null && keepbankbranchcode != null && keeptransactionno != null)) {
						JRCQContent jrcq_rec = new JRCQContent();
						jrcq_rec.init(getGlobal());
						ResultSet rs_jrcq = C_SelJRCQ1(conn, keeprpreftype, keeprprefdate,
								keeprprefno, keeprrreftype, keeprrrefdate, keeprrrefno,
								keeppaytype, keepbankcode, keepbankbranchcode, keeptransactionno);
						while (rs_jrcq.next()) {
							jrcq_rec.fetchResult(rs_jrcq);
							jrpd_payamt = jrcq_rec.getMatamt();
							sum_payamt = sum_payamt.add(jrpd_payamt);

							ResultSet rs_jcdd = C_SelJCDD1(conn, jrcq_rec, keeprpaccount);
							while (rs_jcdd.next()) {
								jcdd_rec.fetchResult(rs_jcdd);
								// Takes the smallest of the group's remaining use amount, the open
								// match amount and the JCDD pass-remaining amount. Example: use
								// 500, match 300, JCDD rows 200 then 400: first take 200 (use 300,
								// match 100), then take 100 (use 200, match 0), which ends this
								// JCDD loop.
								min_useamt = keepjcq_useamt.min(jrpd_payamt).min(
										jcdd_rec.getChqpassremainamt());
								keepjcq_useamt = keepjcq_useamt.subtract(min_useamt);
								jrpd_payamt = jrpd_payamt.subtract(min_useamt);

								// Redeem clearing is flagged only for TM rows that this step
								// empties, and only when ClearRedeemFlag is 3 or 4; for example, a
								// remainder of 200 minus a take of 200 gives zero.
								if (fsutil.eq(jcdd_rec.getReftype(), "TM")
										&& butil.isInset(PS.ClearRedeemFlag, "3,4")
										&& fsutil.eq((jcdd_rec.getChqpassremainamt()
												.subtract(min_useamt)), G_ZERO)) {
									cls_redeem = true;
								}
								Ex_UpdJCDD1(conn, jcdd_rec, min_useamt);

								JCDMContent jcdm_rec = new JCDMContent();
								jcdm_rec.init(getGlobal());
								ResultSet rs_jcdm = C_SelJCDM2(conn, jcdd_rec);
								// In this path only the first JCDM row returned is reduced; the
								// path without bank details reduces each of them.
								if (rs_jcdm.next()) {
									jcdm_rec.fetchResult(rs_jcdm);
									Ex_UpdJCDM1(conn, jcdm_rec, min_useamt);
								}
								rs_jcdm.close();
								// Stops reading JCDD once either the group amount or this match
								// amount is used up.
								if (keepjcq_useamt.equals(G_ZERO) || fsutil.eq(jrpd_payamt, G_ZERO)) {
									break;
								}
							}
							rs_jcdd.close();

							// Once the group amount is used up, the remaining JRCQ rows are left
							// as they are.
							if (fsutil.eq(keepjcq_useamt, G_ZERO)) {
								break;
							}
						}
						rs_jrcq.close();
					} else {
						JRCQContent jrcq_rec = new JRCQContent();
						ResultSet rs_jrcq = C_SelJRCQ2(conn, keeprpreftype, keeprprefdate,
								keeprprefno, keeprrreftype, keeprrrefdate, keeprrrefno,
								keeppaytype);
						while (rs_jrcq.next()) {
							jrcq_rec.fetchResult(rs_jrcq);
							jrpd_payamt = jrcq_rec.getMatamt();
							sum_payamt = sum_payamt.add(jrpd_payamt);

							ResultSet rs_jcdd = C_SelJCDD1(conn, jrcq_rec, keeprpaccount);
							while (rs_jcdd.next()) {
								jcdd_rec.fetchResult(rs_jcdd);
								
								// local cheque: use the whole remaining amount
								if (butil.isInset("09,10,20",keeppaytype)){
									min_useamt = jcdd_rec.getChqpassremainamt();
								}else {
									min_useamt = keepjcq_useamt.min(jrpd_payamt).min(
									jcdd_rec.getChqpassremainamt());								
								}

								keepjcq_useamt = keepjcq_useamt.subtract(min_useamt);
								jrpd_payamt = jrpd_payamt.subtract(min_useamt);
								if (fsutil.eq(jcdd_rec.getReftype(), "TM")
										&& butil.isInset(PS.ClearRedeemFlag, "3,4")
										&& fsutil.eq((jcdd_rec.getChqpassremainamt()
												.subtract(min_useamt)), G_ZERO)) {
									cls_redeem = true;
								}
								Ex_UpdJCDD1(conn, jcdd_rec, min_useamt);

								JCDMContent jcdm_rec = new JCDMContent();
								jcdm_rec.init(getGlobal());
								ResultSet rs_jcdm = C_SelJCDM2(conn, jcdd_rec);
								// Here each JCDM row returned is reduced by the same amount.
								while (rs_jcdm.next()) {   
									jcdm_rec.fetchResult(rs_jcdm);
									Ex_UpdJCDM1(conn, jcdm_rec, min_useamt);
								}
								rs_jcdm.close();
								if (keepjcq_useamt.equals(G_ZERO) || fsutil.eq(jrpd_payamt, G_ZERO)) {
									break;
								}
							}
							rs_jcdd.close();

							if (fsutil.eq(keepjcq_useamt, G_ZERO)) {
								break;
							}
						}
						rs_jrcq.close();
					}

					// cls_redeem is set only inside the JCDD loop, so jcdd_rec then holds the last
					// row read; its cd reference is used for the pay-full count against the summed
					// match amounts.
					if (cls_redeem) {
						if (sbrp410_is_payfull(conn, jcdd_rec, sum_payamt)) {
							JCDDContent jcdd_rec2 = new JCDDContent();
							jcdd_rec2.clone();
							// Each positive-amount JCDD row of that cd reference goes to the
							// chained SBRP420S1 to generate the clear-redeem.
							ResultSet rs_jcdd2 = C_SelJCDD2(conn, jcdd_rec);
							while (rs_jcdd2.next()) {
								jcdd_rec2.fetchResult(rs_jcdd2);
								sbrp420.gen_clearredeem(conn, jcdd_rec2, _pdate);
							}
							rs_jcdd2.close();
						}
					}
				}

				// Reset after the previous group is posted; the current row's amount is added at
				// the end of this iteration.
				keepjcq_useamt = G_ZERO;
			}

			// The current row becomes the open group; bank, branch and account are kept for the
			// JRCQ and JCDD lookups when that group is posted.
			keeprpreftype = jcq_rec.getRpreftype();
			keeprprefdate = jcq_rec.getRprefdate();
			keeprprefno = jcq_rec.getRprefno();
			keeppaytype = jcq_rec.getPaytype();
			keepbankcode = jcq_rec.getCbankcode();
			keepbankbranchcode = jcq_rec.getCbankbranchcode();
			keeptransactionno = jcq_rec.getTransactionno();
			keeprpaccount = jcq_rec.getAccount();
			keeprrreftype = jcq_rec.getRrreftype();
			keeprrrefdate = jcq_rec.getRrrefdate();
			keeprrrefno = jcq_rec.getRrrefno();

			// For a row that continues the group, amounts add up: passed rows of 100 and 250 on
			// one key give 350.
			keepjcq_useamt = keepjcq_useamt.add(jcq_useamt);
			jcq_useamt = G_ZERO;

		} // while rs_jcq
		} finally {
			rs_jcq.close();
		}

		// post the last rv,rr key
		BigDecimal jrpd_payamt = G_ZERO;
		// Posts the group still open when the loop ends, with the same steps as the in-loop
		// posting; skipped when C_SelJCQ1 returned no rows.
		if (keeprpreftype != null) {
			// read 以前的 rv,rr=key post
			// 深推金額 > pass amt  cr_duepay往前 FIFO

			prg_msg1 = new StringBuilder("1) Begin Post rprefer [").append(keeprpreftype).append(
					"-").append(
					bformat.formatDate(keeprprefdate, "yyyyMMdd")).append("-").append(
					keeprprefno).append("] & rrrefer [").append(keeprrreftype).append("-").append(
					bformat.formatDate(keeprrrefdate, "yyyyMMdd")).append("-").append(
					keeprrrefno).append("]").toString();
			dumpLog(prg_msg1);

			sum_payamt = G_ZERO;
			cls_redeem = false;
			min_useamt = G_ZERO;

			JCDDContent jcdd_rec = new JCDDContent();
			jcdd_rec.init(getGlobal());

			if ((keepbankcode != null && keepbankbranchcode != null && keeptransactionno != null)) {
				JRCQContent jrcq_rec = new JRCQContent();
				jrcq_rec.init(getGlobal());
				ResultSet rs_jrcq = C_SelJRCQ1(conn, keeprpreftype, keeprprefdate, keeprprefno,
						keeprrreftype, keeprrrefdate, keeprrrefno, keeppaytype, keepbankcode,
						keepbankbranchcode, keeptransactionno);
				while (rs_jrcq.next()) {
					jrcq_rec.fetchResult(rs_jrcq);
					jrpd_payamt = jrcq_rec.getMatamt();
					sum_payamt = sum_payamt.add(jrpd_payamt);

					ResultSet rs_jcdd = C_SelJCDD1(conn, jrcq_rec, keeprpaccount);
					while (rs_jcdd.next()) {
						jcdd_rec.fetchResult(rs_jcdd);
						min_useamt = keepjcq_useamt.min(jrpd_payamt).min(
								jcdd_rec.getChqpassremainamt());
						keepjcq_useamt = keepjcq_useamt.subtract(min_useamt);
						jrpd_payamt = jrpd_payamt.subtract(min_useamt);

						if (fsutil.eq(jcdd_rec.getReftype(), "TM")
								&& butil.isInset(PS.ClearRedeemFlag, "3,4")
								&& fsutil.eq((jcdd_rec.getChqpassremainamt()
										.subtract(min_useamt)), G_ZERO)) {
							cls_redeem = true;
						}
						Ex_UpdJCDD1(conn, jcdd_rec, min_useamt);

						JCDMContent jcdm_rec = new JCDMContent();
						jcdm_rec.init(getGlobal());
						ResultSet rs_jcdm = C_SelJCDM2(conn, jcdd_rec);
						// Only the first JCDM row is reduced, as in the in-loop path with bank
						// details.
						if (rs_jcdm.next()) {
							jcdm_rec.fetchResult(rs_jcdm);
							Ex_UpdJCDM1(conn, jcdm_rec, min_useamt);
						}
						rs_jcdm.close();
						if (keepjcq_useamt.equals(G_ZERO) || fsutil.eq(jrpd_payamt, G_ZERO)) {
							break;
						}
					}
					rs_jcdd.close();
					if (fsutil.eq(keepjcq_useamt, G_ZERO)) {
						break;
					}
				}
				rs_jrcq.close();
			} else {
				JRCQContent jrcq_rec = new JRCQContent();
				ResultSet rs_jrcq = C_SelJRCQ2(conn, keeprpreftype, keeprprefdate, keeprprefno,
						keeprrreftype, keeprrrefdate, keeprrrefno, keeppaytype);
				while (rs_jrcq.next()) {
					jrcq_rec.fetchResult(rs_jrcq);
					jrpd_payamt = jrcq_rec.getMatamt();
					sum_payamt = sum_payamt.add(jrpd_payamt);

					ResultSet rs_jcdd = C_SelJCDD1(conn, jrcq_rec, keeprpaccount);
					while (rs_jcdd.next()) {
						jcdd_rec.fetchResult(rs_jcdd);
						
						// local cheque: use the whole remaining amount
						if (butil.isInset("09,10,20",jcq_rec.getPaytype())){
							min_useamt = jcdd_rec.getChqpassremainamt();
						}else {
							min_useamt = keepjcq_useamt.min(jrpd_payamt).min(
							jcdd_rec.getChqpassremainamt());
						}
						
						keepjcq_useamt = keepjcq_useamt.subtract(min_useamt);
						jrpd_payamt = jrpd_payamt.subtract(min_useamt);
						if (fsutil.eq(jcdd_rec.getReftype(), "TM")
								&& butil.isInset(PS.ClearRedeemFlag, "3,4")
								&& fsutil.eq((jcdd_rec.getChqpassremainamt()
										.subtract(min_useamt)), G_ZERO)) {
							cls_redeem = true;
						}
						Ex_UpdJCDD1(conn, jcdd_rec, min_useamt);

						JCDMContent jcdm_rec = new JCDMContent();
						jcdm_rec.init(getGlobal());
						ResultSet rs_jcdm = C_SelJCDM2(conn, jcdd_rec);
						// Each JCDM row returned is reduced, as in the in-loop path without bank
						// details.
						while (rs_jcdm.next()) {
							jcdm_rec.fetchResult(rs_jcdm);
							Ex_UpdJCDM1(conn, jcdm_rec, min_useamt);
						}
						rs_jcdm.close();
						if (keepjcq_useamt.equals(G_ZERO) || fsutil.eq(jrpd_payamt, G_ZERO)) {
							break;
						}
					}
					rs_jcdd.close();
					if (fsutil.eq(keepjcq_useamt, G_ZERO)) {
						break;
					}
				}
				rs_jrcq.close();
			}

			// Same pay-full check and clear-redeem as inside the loop.
			if (cls_redeem) {
				if (sbrp410_is_payfull(conn, jcdd_rec, sum_payamt)) {
					JCDDContent jcdd_rec2 = new JCDDContent();
					jcdd_rec2.clone();
					ResultSet rs_jcdd2 = C_SelJCDD2(conn, jcdd_rec);
					while (rs_jcdd2.next()) {
						jcdd_rec2.fetchResult(rs_jcdd2);
						sbrp420.gen_clearredeem(conn, jcdd_rec2, _pdate);
					}
					rs_jcdd2.close();
				}
			}
		}

	}

	/**
	 * True when C_SelJCDM1 finds at least one JCDM row of the cd reference with a due-remaining
	 * amount above zero and no more than the summed match amount.
	 */
	public Boolean sbrp410_is_payfull(Connection conn, JCDDContent jcdd_rec, BigDecimal _payamt)
			throws Exception {
		int _reccount = C_SelJCDM1(conn, jcdd_rec, _payamt);

		if (_reccount == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stored under the same property name that getAccount reads.
	 */
	public void setAccount(String _account) {
		setProperty("account", _account);
	}

	public void setRprefdate(Date _rprefdate) {
		setDateProperty("rprefdate", _rprefdate);
	}
	/**
	 * Parses the text with butil.parseSQLDate and stores it through the Date setter.
	 */
	public void setRprefdate(String rprefdate) {
		setRprefdate(butil.parseSQLDate(rprefdate));
	}

	public void setRprefno(String _rprefno) {
		setProperty("rprefno", _rprefno);
	}

	public void setRpreftype(String _rpreftype) {
		setProperty("rpreftype", _rpreftype);
	}


}
