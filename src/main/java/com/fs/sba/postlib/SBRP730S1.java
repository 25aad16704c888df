/*
 * Builds receipt records from a MAR row during posting. post_createjrpm writes one "RV" JRPM
 * header, and insertJRPD appends JRPD detail lines against JCDD items, numbering them from a
 * sequence the caller keeps. initial must run first: it stores the posting values in PS and loads
 * four TCC2 switches into the G_ fields that post_createjrpm reads, each falling back to "0" when
 * missing or empty. The exchange market comes from JCDM by the MAR's CD reference. When the MAR
 * print date is later than its settle date, matching JOI rows are also stamped with the new RP
 * reference.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.MARContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;

public class SBRP730S1 extends SBAPostUnit {

	/**
	 * Holds the last JOI-update log line built by post_createjrpm; it is overwritten on each
	 * logged update.
	 */
	private String prg_msg1;
	private GenerateRefer grefer;

	/**
	 * Zero written as the paid and return amounts of every new JRPD line.
	 */
	private BigDecimal G_ZERO;
	/**
	 * Switch read from TCC2 key USENEWATS in group ATSBANK; it stays "0" until initial runs.
	 */
	private String G_UseNewATS;
	private String G_UseCurrATS;
	/**
	 * Read from key GENJRPDALLREFER; "1" makes post_createjrpm mark each new header due-posted on
	 * PS.KNDATE.
	 */
	private String G_CLRDUEATSEX;
	/**
	 * "1" makes new headers carry a fixed user id instead of the session user's id.
	 */
	private String G_USEPOSTUSERID;

	public SBRP730S1() {
		this(null);
	}

	public SBRP730S1(GlobalBean global) {
		super("SBRP730S1");
		grefer = GenerateRefer.getInstance();
		prg_msg1 = "";
		G_ZERO = BigDecimal.ZERO;
		G_UseNewATS = "0";
		G_UseCurrATS = "0";
		G_CLRDUEATSEX = "0";
		G_USEPOSTUSERID = "0";
		setGlobalBean(global);
	}

	/**
	 * Returns s_xchgmkt of the JCDM row matching the MAR's CD reference, or null when no row
	 * matches; only the first row is read if several match.
	 */
	private String C_SelJCDM1(Connection conn, MARContent mar_rec)
			throws Exception {
		String result = null;
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_xchgmkt from jcdm ");
		knsql.append(" where s_cdrefdate = ?cdrefdate ");
		knsql.append("   and s_cdrefno   = ?cdrefno ");
		knsql.append("   and s_cdreftype = ?cdreftype ");
		knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mar_rec.getCdrefno());
		knsql.setParameter("cdreftype", mar_rec.getCdreftype());
		java.sql.ResultSet rs = knsql.executeQuery(conn);
		if (rs != null && rs.next())
			result = rs.getString("s_xchgmkt");
		rs.close();
		return result;
	}

	/**
	 * Links JOI rows of the MAR's CD reference to the new RP reference and returns the updated row
	 * count.
	 */
	private int Ex_UpdJOI1(Connection conn, MARContent mar_rec, JRPMContent jrpm_rec)
			throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("update joi ");
		knsql.append("   set s_rpreftype = ?rpreftype, ");
		knsql.append("       s_rprefdate = ?rprefdate, ");
		knsql.append("       s_rprefno   = ?rprefno ");
		knsql.append(" where s_cdrefdate = ?cdrefdate  ");
		knsql.append("   and s_cdrefno   = ?cdrefno  ");
		knsql.append("   and s_cdreftype = ?cdreftype  ");
		// Only rows not yet linked to an RP reference change, so a repeated run leaves earlier
		// links alone.
		knsql.append("   and s_rprefdate is null  ");
		knsql.setParameter("rpreftype", jrpm_rec.getRpreftype());
		knsql.setParameter("rprefdate", jrpm_rec.getRprefdate());
		knsql.setParameter("rprefno", jrpm_rec.getRprefno());
		knsql.setParameter("cdrefdate", mar_rec.getCdrefdate());
		knsql.setParameter("cdrefno", mar_rec.getCdrefno());
		knsql.setParameter("cdreftype", mar_rec.getCdreftype());
		return knsql.executeUpdate(conn);
	}

	/**
	 * Every lookup is keyed by PS.KNDATE, so PS must already be set, as initial does before
	 * calling this.
	 */
	private void prepareTCC2(Connection conn) throws Exception {
		G_UseNewATS = dblib.getTCC2String(conn, "USENEWATS", "ATSBANK",
				PS.KNDATE);
		if (G_UseNewATS == null || fsutil.eq(G_UseNewATS, ""))
			G_UseNewATS = "0";
		G_UseCurrATS = dblib.getTCC2String(conn, "USECURRATS", "ATSBANK",
				PS.KNDATE);
		if (G_UseCurrATS == null || fsutil.eq(G_UseCurrATS, ""))
			G_UseCurrATS = "0";
		G_CLRDUEATSEX = dblib.getTCC2String(conn, "GENJRPDALLREFER", "RECPAY",
				PS.KNDATE);
		if (G_CLRDUEATSEX == null || fsutil.eq(G_CLRDUEATSEX, ""))
			G_CLRDUEATSEX = "0";
		G_USEPOSTUSERID = dblib.getTCC2String(conn, "USEPOSTUSERID", "RECPAY",
				PS.KNDATE);
		if (G_USEPOSTUSERID == null || fsutil.eq(G_USEPOSTUSERID, ""))
			G_USEPOSTUSERID = "0";
	}

	public String fetchVersion() {
		return super.fetchVersion()
				+ SBRP730S1.class
				+ "=$Revision: FS-20131218-103040 $"
				+ "\n";
	}

	public void initial(Connection conn, PostSystemValue _ps)
			throws Exception {
		PS = _ps;
		prepareTCC2(conn);
	}

	public int insertJRPD(Connection conn, JRPMContent jrpm_rec, JCDDContent jcdd_rec, int _seqno, BigDecimal _amount)
			throws Exception {
		JRPDContent jrpd_rec = new JRPDContent();
		jrpd_rec.init(getGlobal());
		_seqno++;
		jrpd_rec.retain(jrpm_rec);
		jrpd_rec.setRpseqno(_seqno);
		jrpd_rec.setReftype(jcdd_rec.getReftype());
		jrpd_rec.setRefdate(jcdd_rec.getRefdate());
		jrpd_rec.setRefno(jcdd_rec.getRefno());
		jrpd_rec.setSeqno(jcdd_rec.getSeqno());
		// The pay amount is whatever the caller passes; paid and return amounts start at zero.
		jrpd_rec.setPayamt(_amount);
		jrpd_rec.setPaidamt(G_ZERO);
		jrpd_rec.setReturnamt(G_ZERO);
		jrpd_rec.insert(conn);
		return _seqno;
	}

	public JRPMContent post_createjrpm(Connection conn, MARContent mar_rec, Date _pdate)
			throws Exception {
		JRPMContent jrpm_rec = new JRPMContent();
		jrpm_rec.init(getGlobal());
		jrpm_rec.retain(mar_rec);
		jrpm_rec.setRpreftype("RV");
		jrpm_rec.setRprefdate(_pdate);
		// The reference number is generated for type RV from the pattern, keyed by the string form
		// of the posting date.
		jrpm_rec.setRprefno(grefer.generateRefNo("#####", "RV", String
				.valueOf(_pdate)));
		jrpm_rec.setPayamt(mar_rec.getAmt());
		if (G_USEPOSTUSERID.equals("1"))
			jrpm_rec.setUserid("9999999999");
		else
			jrpm_rec.setUserid(getUserid());
		jrpm_rec.setUserbranch(getUserbranch());
		jrpm_rec.setPrintflag("0");
		if (G_CLRDUEATSEX.equals("1")) {
			jrpm_rec.setDuepostflag("1");
			jrpm_rec.setDuepostdate(PS.KNDATE);
		} else {
			jrpm_rec.setDuepostflag("0");
		}
		jrpm_rec.setXchgmkt(C_SelJCDM1(conn, mar_rec));
		// The effective date is the later of print date and settle date. A null print date, or one
		// equal to or earlier than the settle date, gives the settle date.
		if (mar_rec.getPrintdate() != null
				&& fsutil.gt(mar_rec.getPrintdate(), mar_rec.getSettledate()))
			jrpm_rec.setEffdate(mar_rec.getPrintdate());
		else
			jrpm_rec.setEffdate(mar_rec.getSettledate());
		jrpm_rec.insert(conn);
		// The JOI relink uses the same print-after-settle test, and a log line is written only
		// when at least one row changed.
		if (fsutil.gt(mar_rec.getPrintdate(), mar_rec.getSettledate())) {
			int rows = Ex_UpdJOI1(conn, mar_rec, jrpm_rec);
			if (rows > 0) {
				prg_msg1 = (new StringBuilder())
						.append("Update JOI CD[")
						.append(mar_rec.getCdreftype())
						.append("-")
						.append(bformat.formatDate(mar_rec.getCdrefdate(), "yyyyMMdd")).
						append(mar_rec.getCdrefno()).
						append("] RP=").append(jrpm_rec.getRpreftype()).
						append("-").append(bformat.formatDate(jrpm_rec.getRprefdate(), "yyyyMMdd")).
						append(jrpm_rec.getRprefno()).append(" = ").append(rows).append(" rows updated.").toString();
				dumpLog(prg_msg1);
			}
		}
		return jrpm_rec;
	}
}
