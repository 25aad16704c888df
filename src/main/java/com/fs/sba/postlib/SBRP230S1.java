/*
 * Posts a settled cheque record as a payment voucher. After initial loads settings and a helper
 * unit, post_createjrpm writes one JRPM header of type PV. It then writes one JRPD detail and one
 * JRCQ cheque row for each matching JCM row, or for each open JCDD row when no JCM row exists. The
 * first detail row carries the cheque's adjustment amount: it is added to that row's matched
 * amount, or written as a separate JRCQ row when negative. post_createmsa can record the cheque
 * amount as an overpaid MSA entry, and both posting methods depend on settings loaded during
 * initial.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCMContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.MSAContent;
import com.fs.dev.smart.db.VTACCPAYMENTContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * dblib, fsutil and PS are used here but not declared here, and PS is only assigned in initial, so
 * initial must run before any posting method.
 */
public class SBRP230S1 extends SBAPostUnit {

	private GenerateRefer grefer = GenerateRefer.getInstance();
	/**
	 * Replaced in initial by an instance built with the global bean; this default only serves
	 * until then.
	 */
	private AccountLibrary alib = new AccountLibrary();

	/**
	 * Helper whose find_ats_bankcode supplies the customer-side bank details of each cheque row;
	 * it is rebuilt and initialized in initial.
	 */
	private SBRP220S1 sbrp220 = new SBRP220S1();
	private BigDecimal G_ZERO = BigDecimal.ZERO;
	/**
	 * Filled by prepareTCC2, where a missing or blank value becomes "0", so after initial it is
	 * never null.
	 */
	private String G_UseNewATS = null;
	/**
	 * Matched-amount threshold above which a custodian's adjustment row gets pay type 10; it stays
	 * zero until initial loads it.
	 */
	private BigDecimal G_OVERALLOW = G_ZERO;
	private String G_CREATEMSA = null;
	/**
	 * "1" enables post_createmsa; it starts as "0", so that method writes nothing if initial never
	 * ran.
	 */
	private String G_paymoverpaid = "0";

	public SBRP230S1() {
		this(null);
	}

	public SBRP230S1(GlobalBean global) {
		super(SBRP230S1.class.getSimpleName());
		setGlobalBean(global);
	}

	/**
	 * Returns the cheque's JCDD rows whose remaining amount is still above zero; the caller must
	 * close the result set.
	 */
	private ResultSet C_SelJCDD2(Connection conn, MCQContent mcq_rec)
			throws Exception
	{
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdreftype = ?cdreftype ");
		knsql.append("   and s_remainamt > 0 ");
		knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mcq_rec.getCdrefno());
		knsql.setParameter("cdreftype", mcq_rec.getCdreftype());
		return knsql.executeQuery(conn);
	}

	/**
	 * Reads the exchange market of the first jcdm row for the cheque's reference type, date and
	 * number; returns null when no row matches.
	 */
	private String C_SelJCDM1(Connection conn, MCQContent mcq_rec)
			throws Exception
	{
		String result = null;
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_xchgmkt from jcdm ");
		knsql.append(" where s_cdreftype = ?cdreftype  ");
		knsql.append("   and s_cdrefdate = ?cdrefdate  ");
		knsql.append("   and s_cdrefno   = ?cdrefno  ");
		knsql.setParameter("cdreftype", mcq_rec.getCdreftype());
		knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mcq_rec.getCdrefno());

		ResultSet rs = knsql.executeQuery(conn);
		if (rs != null) {
			if (rs.next()) {
				result = rs.getString("s_xchgmkt");
			}
		}

		rs.close();
		return result;
	}

	/**
	 * Unlike C_SelJCDD2, this query also matches the cheque's sequence number and has no
	 * remaining-amount filter; the caller closes the result set.
	 */
	private ResultSet C_SelJCM1(Connection conn, MCQContent mcq_rec)
			throws Exception
	{
		KnSQL knsql = new KnSQL(this);

		knsql.append("select s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_reftype,s_refdate,s_refno,s_seqno,s_payamt,s_xchgmkt ");
		knsql.append("  from jcm ");
		knsql.append(" where s_cdreftype = ?cdreftype ");
		knsql.append("   and s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdseqno   = ?cdseqno ");
		knsql.setParameter("cdreftype", mcq_rec.getCdreftype());
		knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mcq_rec.getCdrefno());
		knsql.setParameter("cdseqno", mcq_rec.getCdseqno());
		return knsql.executeQuery(conn);
	}

	/**
	 * Loads four settings for the date PS.KNDATE, so PS must be set first; each setting falls back
	 * to a default when blank.
	 */
	private void prepareTCC2(Connection conn)
			throws Exception
	{
		G_UseNewATS = dblib.getTCC2String(conn, "USENEWATS", "ATSBANK",PS.KNDATE);
		if( G_UseNewATS == null || fsutil.eq( G_UseNewATS,"") ){
			G_UseNewATS = "0";
		}

		G_CREATEMSA = dblib.getTCC2String(conn, "CREATEMSA", "CUSTODIAN",PS.KNDATE);
		if( G_CREATEMSA == null || fsutil.eq( G_CREATEMSA,""))
		{
			G_CREATEMSA  = "0";
		}
		// When OVERALLOW is not configured, the threshold falls back to PS.UnderAllow.
		BigDecimal r_OVERALLOW = fsutil.toBigDecimal(dblib.getTCC2String(conn, "OVERALLOW", "CUSTODIAN",PS.KNDATE));
		if( r_OVERALLOW == null || fsutil.eq( r_OVERALLOW,""))
			G_OVERALLOW= fsutil.toBigDecimal(PS.UnderAllow);
		else
			G_OVERALLOW = r_OVERALLOW;

		G_paymoverpaid = dblib.getTCC2String(conn, "PAYMOVERPAID", "POST",PS.KNDATE);
		if( G_paymoverpaid == null || fsutil.eq( G_paymoverpaid,""))
		{
			G_paymoverpaid = "0";
		}
	}

	/**
	 * Writes an extra JRCQ row for a negative cheque adjustment, copying the caller's record for
	 * its keys; the caller's record is left as it is.
	 */
	private void sbrp230_generateJRCQforAdjAmt(Connection conn, MCQContent mcq_rec, JRCQContent main_rec)
			throws Exception
	{
		/*
		 * IF :s_adjtotamt &lt; 0 THEN
		 */

		CustomerLibrary clib = new CustomerLibrary(getGlobal());
		// This lookup happens before the sign test, so it runs on every call, even when no row is
		// written.
		String r_custodianflag = clib.getCustomerFullInfo(conn, mcq_rec.getCustcode()).getCustodianflag();

		// Only a negative adjustment produces a row here; a positive one is added to the main row
		// by the caller, and zero does nothing.
		if (fsutil.lt(mcq_rec.getAdjamt(), G_ZERO)) {
			JRCQContent jrcq_rec = new JRCQContent();
			jrcq_rec.init(this.getGlobal());
			jrcq_rec.retain(main_rec);
			// The row carries the adjustment's size as a positive amount: an adjamt of -250 gives
			// a matamt of 250.
			jrcq_rec.setMatamt(mcq_rec.getAdjamt().multiply(BigDecimal.ONE.negate()));

			/*
			 * IF ( select s_custodianflag from tccustomer where s_custcode = :s_custcode ) = '1' THEN
			 */
			if ("1".equals(r_custodianflag)) {
				/*
				 * IF :jrcq.s_matamt &gt; BSP.G_OVERALLOW AND BSP.G_CREATEMSA = '1' THEN
				 */
				if (fsutil.gt(jrcq_rec.getMatamt(), G_OVERALLOW) && fsutil.eq(G_CREATEMSA, "1")) {
					// Example: custodian flag 1, CREATEMSA 1, OVERALLOW 100 and matamt 250 give
					// type 10; a matamt of 80, or CREATEMSA 0, gives 09.
					jrcq_rec.setPaytype("10");
				}
				else {
					jrcq_rec.setPaytype("09");
				}
			}
			else {
				jrcq_rec.setPaytype("09");
			}

			// The copy arrives filled from the current detail row, so bank and transaction fields
			// are cleared and the adjustment row carries none of them.
			jrcq_rec.setTransactionno(null);
			jrcq_rec.setClearbankcode(null);
			jrcq_rec.setBbankcode(null);
			jrcq_rec.setBbankbranchcode(null);
			jrcq_rec.setBbankaccno(null);
			jrcq_rec.setCbankcode(null);
			jrcq_rec.setCbankbranchcode(null);
			jrcq_rec.setCbankaccno(null);
			jrcq_rec.insert(conn);
		}
		return;
	}

	/**
	 * Appends this class's revision tag to the version text of the parent.
	 */
	public String fetchVersion() {
		return super.fetchVersion() +
				SBRP230S1.class + "=$Revision: FS-20131218-103040 $\n";
	}

	/**
	 * Stores the settings, rebuilds the libraries with the global bean, gives the SBRP220S1 helper
	 * this unit's program, user and branch, and initializes the helper before settings are read.
	 */
	public void initial(Connection conn, PostSystemValue _ps)
			throws Exception
	{
		this.PS = _ps;
		this.alib = new AccountLibrary(this.getGlobal());
		this.sbrp220 = new SBRP220S1(this.getGlobal());
		this.sbrp220 .obtain( this );
		this.sbrp220.setProgname(getProgname());
		this.sbrp220.setUserid(getUserid());
		this.sbrp220.setUserbranch(getUserbranch());
		this.sbrp220.initial(conn, this.PS);
		// Runs after PS is assigned, because every setting lookup is keyed by PS.KNDATE.
		this.prepareTCC2(conn);
		return;
	}

	/**
	 * Returns the same mcq_rec, now stamped with the new voucher's reference type, date and
	 * number.
	 */
	public MCQContent post_createjrpm(Connection conn, MCQContent mcq_rec, Date _pdate)
			throws Exception
	{
		int _count;
		// firsttime confines the adjustment to the first detail written from either source;
		// splitflag records that JCM rows existed.
		boolean firsttime = true;
		boolean splitflag = false;

		JRPMContent jrpm_rec = new JRPMContent();
		jrpm_rec.init(this.getGlobal());
		jrpm_rec.retain(mcq_rec);

		jrpm_rec.setRpreftype("PV");
		jrpm_rec.setRprefdate(_pdate);
		// The voucher number comes from the reference generator for type PV on the posting date.
		jrpm_rec.setRprefno(grefer.generateRefNo("#####", "PV",String.valueOf(_pdate)));
		jrpm_rec.setPayamt(mcq_rec.getAmt());
		jrpm_rec.setUserid("9999999999");
		jrpm_rec.setUserbranch(this.getUserbranch());
		jrpm_rec.setPrintflag("0");         /* should set print flag = '0' */
		jrpm_rec.setDuepostdate(null);
		jrpm_rec.setDuepostflag("0");

		// This is null when no jcdm row matches, which leaves the exchange market empty.
		String r_xchgmkt = this.C_SelJCDM1(conn, mcq_rec);
		jrpm_rec.setXchgmkt(r_xchgmkt);

		/*
		 * IF mcq.printdate > mcq.settledate THEN
		 * jrpm.effdate = mcq.printdate;
		 * ELSE
		 * jrpm.effdate = mcq.settledate;
		 */
		if (mcq_rec.getPrintdate() != null && fsutil.gt(mcq_rec.getPrintdate(), mcq_rec.getSettledate())) {
			// The effective date is the later of print and settle dates, and a null print date
			// falls back to the settle date. Example: print on the 5th and settle on the 3rd gives
			// the 5th; equal dates give the settle date.
			jrpm_rec.setEffdate(mcq_rec.getPrintdate());
		}
		else {
			jrpm_rec.setEffdate(mcq_rec.getSettledate());
		}

		// The header is inserted before the details, which never set voucher keys themselves and
		// are seeded from it through retain.
		jrpm_rec.insert(conn);
		_count = 0;

		// jrpd_rec and jrcq_rec are reused for every row and re-initialized before each fill, so
		// no field carries over from the previous row.
		JRPDContent jrpd_rec = new JRPDContent();
		JCMContent jcm_rec = new JCMContent();
		JRCQContent jrcq_rec = new JRCQContent();

		ResultSet rs_jcm = this.C_SelJCM1(conn, mcq_rec);
		try {
		while( rs_jcm.next() )
		{
			splitflag = true; /* mark detected split pv report! */

			jcm_rec.init(this.getGlobal());
			jrpd_rec.init(this.getGlobal());
			jcm_rec.fetchResult(rs_jcm);

			jrpd_rec.retain(jrpm_rec);

			_count++;
			// Detail sequence numbers run 1, 2, 3 in fetch order across the voucher.
			jrpd_rec.setRpseqno(_count);
			jrpd_rec.setReftype(jcm_rec.getReftype());
			jrpd_rec.setRefdate(jcm_rec.getRefdate());
			jrpd_rec.setRefno(jcm_rec.getRefno());
			jrpd_rec.setSeqno(jcm_rec.getSeqno());
			jrpd_rec.setPayamt(jcm_rec.getPayamt());
			jrpd_rec.insert(conn);

			jrcq_rec.init(this.getGlobal());
			jrcq_rec.retain(jrpm_rec);

			jrcq_rec.setPaytype(mcq_rec.getPaytype());

			// Bank details are looked up again for every row, always from the same cheque record.
			VTACCPAYMENTContent taccpayment = this.sbrp220 .find_ats_bankcode( conn, mcq_rec );
			jrcq_rec.setClearbankcode(taccpayment.getClearbankcode());
			jrcq_rec.setCbankcode(taccpayment.getBankcode());
			jrcq_rec.setCbankbranchcode(taccpayment.getBankbranchcode());
			jrcq_rec.setCbankaccno(taccpayment.getBankaccno());

			// The company bank comes from the clearing bank code set just above, so this lookup
			// must follow it.
			VTBANKBRANCHContent tbankb = alib.getVTBankBranch(conn, jrcq_rec.getClearbankcode());
			jrcq_rec.setBbankcode(tbankb.getBankcode());
			jrcq_rec.setBbankbranchcode(tbankb.getBankbranchcode());
			jrcq_rec.setBbankaccno(tbankb.getCompaccno());

			jrcq_rec.setTransactionno(mcq_rec.getTransactionno());
			jrcq_rec.setCdreftype(mcq_rec.getCdreftype());
			jrcq_rec.setCdrefdate(mcq_rec.getCdrefdate());
			jrcq_rec.setCdrefno(mcq_rec.getCdrefno());

			jrcq_rec.setReftype(jcm_rec.getReftype());
			jrcq_rec.setRefdate(jcm_rec.getRefdate());
			jrcq_rec.setRefno(jcm_rec.getRefno());
			jrcq_rec.setSeqno(jcm_rec.getSeqno());
			jrcq_rec.setMatamt(jcm_rec.getPayamt());

			/*
			 * IF :jrcq.s_seqno = 1 THEN // first row (optimize) adjtotamt will apply in first row only...when split
			 */
			if (firsttime) {
				// A negative adjustment gets its own row; a positive one is added below.
				this.sbrp230_generateJRCQforAdjAmt(conn, mcq_rec, jrcq_rec);
				/*
				 * IF :mcq.s_adjtotamt &gt; 0 THEN // always plus only
				 */
				if (fsutil.gt(mcq_rec.getAdjamt(), G_ZERO)) {
					/*
					 * REM -- adjust send from other company = add on
					 * REM       matamt = adjtotamt + payamt
					 */
					// jrcq.matamt = :jrcq.matamt + :mcq.s_adjtotamt;
					jrcq_rec.setMatamt(jcm_rec.getPayamt().add(mcq_rec.getAdjamt()));
				}
				// Cleared after the first row so later rows keep their own amounts. Example:
				// adjamt 30 with rows of 100 and 200 gives matched amounts 130 and 200; adjamt -30
				// leaves 100 and 200 and adds a separate row of 30.
				firsttime = false;
			}
			// The negative-adjustment row was already copied from this record before any positive
			// add, so it does not carry the adjusted amount.
			jrcq_rec.insert(conn);
		}
		} finally {
			// Closed even when an insert throws.
			rs_jcm.close();
		}

		// Falls back to the open JCDD rows only when no JCM row was found; in that case _count is
		// still zero, so numbering starts at 1.
		if (splitflag == false) {
			JCDDContent jcdd_rec = new JCDDContent();
			jcdd_rec.init(this.getGlobal());

			ResultSet rs_jcdd = this.C_SelJCDD2(conn, mcq_rec);
			try {
			while( rs_jcdd.next() )
			{
				jcdd_rec.fetchResult(rs_jcdd);
				_count++;
				// jrpd
				jrpd_rec.init(this.getGlobal());
				jrpd_rec.retain(jrpm_rec);
				jrpd_rec.setRpseqno(_count);
				jrpd_rec.setReftype(jcdd_rec.getReftype());
				jrpd_rec.setRefdate(jcdd_rec.getRefdate());
				jrpd_rec.setRefno(jcdd_rec.getRefno());
				jrpd_rec.setSeqno(jcdd_rec.getSeqno());
				// Unlike the JCM path, these details set paid and returned amounts explicitly to
				// zero.
				jrpd_rec.setPayamt(jcdd_rec.getAmt());
				jrpd_rec.setPaidamt(BigDecimal.ZERO);
				jrpd_rec.setReturnamt(BigDecimal.ZERO);
				jrpd_rec.insert(conn);

				// jrcq
				jrcq_rec.init(this.getGlobal());
				jrcq_rec.retain(jrpm_rec);
				jrcq_rec.setPaytype(mcq_rec.getPaytype());
				VTACCPAYMENTContent taccpayment = this.sbrp220 .find_ats_bankcode( conn, mcq_rec );

				jrcq_rec.setClearbankcode(taccpayment.getClearbankcode());
				jrcq_rec.setCbankcode(taccpayment.getBankcode());
				jrcq_rec.setCbankbranchcode(taccpayment.getBankbranchcode());
				jrcq_rec.setCbankaccno(taccpayment.getBankaccno());

				VTBANKBRANCHContent tbankb = alib.getVTBankBranch(conn, jrcq_rec.getClearbankcode());
				jrcq_rec.setBbankcode(tbankb.getBankcode());
				jrcq_rec.setBbankbranchcode(tbankb.getBankbranchcode());
				jrcq_rec.setBbankaccno(tbankb.getCompaccno());

				jrcq_rec.setTransactionno(mcq_rec.getTransactionno());
				jrcq_rec.setCdreftype(mcq_rec.getCdreftype());
				jrcq_rec.setCdrefdate(mcq_rec.getCdrefdate());
				jrcq_rec.setCdrefno(mcq_rec.getCdrefno());

				jrcq_rec.setReftype(jcdd_rec.getReftype());
				jrcq_rec.setRefdate(jcdd_rec.getRefdate());
				jrcq_rec.setRefno(jcdd_rec.getRefno());
				jrcq_rec.setSeqno(jcdd_rec.getSeqno());
				jrcq_rec.setMatamt(jcdd_rec.getAmt());

				/*
				 * IF :jrcq.s_seqno = 1 THEN // first row (optimize)
				 */
				if (firsttime) {
					// Applies the same first-row adjustment rule as the JCM path; firsttime is
					// still true here because the JCM loop never ran.
					this.sbrp230_generateJRCQforAdjAmt(conn, mcq_rec, jrcq_rec);
					/*
					 * IF :mcq.s_adjtotamt &gt; 0 THEN // always plus only
					 */
					if (fsutil.gt(mcq_rec.getAdjamt(), G_ZERO)) {
						/*
						 * REM -- adjust send from other company = add on
						 * REM       matamt = adjtotamt + payamt
						 */
						//jrcq.matamt = :jrcq.matamt + :mcq.s_adjtotamt;
						jrcq_rec.setMatamt(jcdd_rec.getAmt().add(mcq_rec.getAdjamt()));
					}
					firsttime = false;
				}
				jrcq_rec.insert( conn );
			}
			} finally {
				rs_jcdd.close();
			}

		}

		// Links the cheque record to the voucher it produced, so callers can find the voucher from
		// it.
		mcq_rec.setRpreftype(jrpm_rec.getRpreftype());
		mcq_rec.setRprefdate(jrpm_rec.getRprefdate());
		mcq_rec.setRprefno(jrpm_rec.getRprefno());

		return mcq_rec;
	}

	/**
	 * Writes nothing unless the PAYMOVERPAID setting is "1" and the cheque's pay type is "10".
	 */
	public void post_createmsa(Connection conn, MCQContent mcq_rec, Date _pdate)
			throws Exception
	{
		AccountLibrary alib = new AccountLibrary(this.getGlobal());
		MSAContent msa_rec = new MSAContent();
		msa_rec.init(this.getGlobal());

		if( G_paymoverpaid.equals("1") && mcq_rec.getPaytype().equals("10") )	{
			msa_rec.retain(mcq_rec);
			msa_rec.setCustacct("1");
			// Prefers the customer's account of type 1; when none is found, the cheque's own
			// account type and account are kept.
			String r_account = alib.getVTAccountInfo(conn, "1", mcq_rec.getCustcode()).getAccount();
			if( r_account == null )	{
				msa_rec.setCustacct(mcq_rec.getCustacct());
				msa_rec.setAccount(mcq_rec.getAccount());
			}
			else{
				msa_rec.setAccount(r_account);
			}
			// The whole cheque amount counts as overpaid: it starts fully remaining, with nothing
			// returned.
			msa_rec.setOveramt(mcq_rec.getAmt());
			msa_rec.setRemainamt(msa_rec.getOveramt());
			msa_rec.setReturnamt(G_ZERO);
			msa_rec.setRemark("[10]Overpaid because of Customer Not Receive Cheque");
			msa_rec.insert(conn);
		}
		return ;
	}

}
