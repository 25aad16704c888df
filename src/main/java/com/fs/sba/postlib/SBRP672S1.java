/*
 * Posts confirmed settlement rows from jrm for a posting date as receipts. For each run of rows
 * with the same DN document and lateflag, it books receipt lines (jrpd) against the document's
 * detail lines (jcdd), writes a receipt header (jrpm), a payment row (jcq) and its matches (jrcq),
 * and stamps s_postdate on each jrm row it handles. Before a document's first row is booked,
 * earlier receipts whose lines are touched by today's rows are reversed. Once the new receipt is
 * written, those receipts are rebuilt against the reduced balances, and jcdd and jcdm remaining
 * amounts are kept in step throughout, with receipt-line and match changes logged to ljrpd and
 * ljrcq. initial must run first, because the CUSTODIAN settings it loads into the G_ fields shape
 * the jrm queries, how settlement differences become extra jcq or msa rows, and whether overdue
 * interest and an FI/FO pass are run.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JOIContent;
import com.fs.dev.smart.db.JRCQContent;
import com.fs.dev.smart.db.JRMContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.db.LJRCQContent;
import com.fs.dev.smart.db.LJRPDContent;
import com.fs.dev.smart.db.MSAContent;
import com.fs.dev.smart.db.VTACCPAYMENTContent;
import com.fs.dev.smart.db.VTBANKBRANCHContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class SBRP672S1 extends SBAPostUnit {
  /**
   * Rebuilt in initial from the global bean. sbrp672_find_bankcode loads account payment info
   * through it, and sbrp672_create_jcq looks up the clearing bank branch with it, so both rely on
   * initial having run.
   */
  private AccountLibrary alib = new AccountLibrary();
  /**
   * Shared reference generator. Each call with the "#####" pattern gives a number for the given
   * reftype and posting date. It supplies receipt numbers, overdue DN document numbers and JOI
   * numbers.
   */
  private GenerateRefer grefer = GenerateRefer.getInstance();

  /**
   * Scratch text for dumpLog that each step overwrites, so it holds no state between calls.
   * prg_msg2 only carries the second half of update-error messages.
   */
  private String prg_msg1 = null;
  private String prg_msg2 = null;

  private BigDecimal G_ZERO = BigDecimal.ZERO;

  private String G_TCC_Category = "CUSTODIAN";
  /**
   * Paytype stamped on jcq rows that sbrp672_create_jcq makes for non-late runs. C_SelJCQ1 and
   * Ex_UpdJRCQ2 test the literal '24' rather than this field, so a change here must be repeated
   * there.
   */
  private String G_PAYTYPE = "24";
  /**
   * Reftype of every receipt this class creates. sbrp672_create_over_under compares the jcq's
   * receipt type with "RV" before writing an msa row, so the two values are tied.
   */
  private String G_receive_reftype = "RV";
  /**
   * The fields from here down are filled by prepareTCC2. G_IMPORTSDC and G_AUTOSETTLEOUT start as
   * "0", but G_OVERALLOW and G_UNDERALLOW start as null and are formatted into the C_SelJRM1 and
   * C_SelJRM3 filters, so initial must run before any posting.
   */
  private String G_DefClrBankCodeDN = null;
  private String G_IMPORTSDC = "0";
  private String G_AUTOSETTLEOUT = "0";
  private BigDecimal G_OVERALLOW = null;
  private BigDecimal G_UNDERALLOW = null;
  /**
   * Stored by prepareTCC2 exactly as read, with no default applied. C_SelJRM1 and C_SelJRM3 test
   * it for "0", and sbrp672_create_over_under tests it for "1" and "2".
   */
  private String G_SETTLEOVERALLOW = null;
  private String G_CALOVERDUE = null;

  /**
   * Only the value "1" makes post_receive finish with the FI/FO pass sbrp672_post_receive2.
   */
  private String G_CUSTODIANETF = null;

  /**
   * Passes a null global bean to the other constructor. Every content record built later is
   * initialised with getGlobal(), so a bean is expected to be set before posting.
   */
  public SBRP672S1() {
    this(null);
  }

  /**
   * Passes "SBRP672S1" to SBAPostUnit as the unit name and stores the given global bean.
   */
  public SBRP672S1(GlobalBean global) {
    super("SBRP672S1");
    setGlobalBean(global);
  }

  /**
   * The caller reads columns 14 to 20 of the returned rows, the procedure's out values after the 13
   * arguments, so both must change together.
   */
  private ResultSet C_ExpOverDue(Connection conn, String _custacct, String _custcode, String _cdreftype, Date _cdrefdate, String _cdrefno, Date _rprefdate, String _rprefno, String _transtype1, String _transtype2, Date _duedate, Date _effdate, BigDecimal _amt, BigDecimal _remainamt) throws Exception {
    // The statement is left open here. sbrp672_calOverdue reaches it through getStatement() and
    // closes it after reading, so any new caller must do the same. Parameters 1 to 13 are bound by
    // position in the procedure's order.
    CallableStatement cstmt = conn.prepareCall("{ call p_caloverdue(?,?,?,?,?,?,?,?,?,?,?,?,?) }");
    cstmt.setString(1, _custacct);
    cstmt.setString(2, _custcode);
    
    cstmt.setString(3, _cdreftype);
    cstmt.setDate(4, _cdrefdate);
    cstmt.setString(5, _cdrefno);
    
    cstmt.setDate(6, _rprefdate);
    cstmt.setString(7, _rprefno);
    
    cstmt.setString(8, _transtype1);
    cstmt.setString(9, _transtype2);
    
    cstmt.setDate(10, _duedate);
    cstmt.setDate(11, _effdate);
    cstmt.setBigDecimal(12, _amt);
    cstmt.setBigDecimal(13, _remainamt);
    
    return cstmt.executeQuery();
  }
  
  /**
   * Reads one jcdd line by its full key: the document's type, date and number plus the line's
   * reftype, refdate, refno and seqno. Callers read only the first row and treat no row as not
   * found. sbrp672_create_jrpd then aborts, while the reverse and reinsert helpers simply skip
   * their update.
   */
  private ResultSet C_SelJCDD1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jcdd ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_seqno", _seqno);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns every jcdd line of one document with no ORDER BY. sbrp672_re_receivechq therefore
   * fills lines in whatever order the database returns them.
   */
  private ResultSet C_SelJCDD2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jcdd ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns one aggregate row of the three remaining-amount totals across the document's lines.
   * With no matching lines the sums come back as SQL NULL, which sbrp672_update_jcdm turns into
   * zero.
   */
  private ResultSet C_SelJCDD3(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select sum(s_remainamt),sum(s_dueremainamt),sum(s_chqpassremainamt)  ");
    knsql.append("  from jcdd ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Same rows as C_SelJCDD2, ordered by s_reftype. The order fixes how sbrp672_create_jrpd2 hands
   * out receipt sequence numbers.
   */
  private ResultSet C_SelJCDD4(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jcdd ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append(" order by s_reftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads the jcdm header of a document. Callers take the first row only, and Ex_UpdJCDM1's count
   * check in sbrp672_create_jrpm reports anything other than exactly one header.
   */
  private ResultSet C_SelJCDM1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jcdm ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Lists each distinct receipt and account paid toward a document, leaving out paytype '24'. Rows
   * written by sbrp672_create_jcq for on-time runs carry that paytype and are not listed, while
   * '12', '09' and '10' rows are. This list is where sbrp672_clear_receivechq starts.
   */
  private ResultSet C_SelJCQ1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select distinct s_rpreftype,s_rprefdate,s_rprefno,s_account ");
    knsql.append("  from jcq ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_paytype  <> '24' ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns all jcq rows of one receipt against one document and account. It is used when
   * reversing, to restore cheque-pass amounts, and when re-creating jrcq matches.
   */
  private ResultSet C_SelJCQ2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _account, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jcq ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns the jrcq matches of one receipt and document for a single paytype, so
   * sbrp672_reverse_jrcq handles only the matches of the jcq row it was given.
   */
  private ResultSet C_SelJRCQ1(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno, String _cdreftype, Date _cdrefdate, String _cdrefno, String _paytype) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrcq ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_paytype   = ?s_paytype ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_paytype", _paytype);

    return knsql.executeQuery(conn);
  }

  /**
   * Selects the unposted, confirmed DN settlement rows for _pdate, other than FI and FO.
   * post_receive treats each run of consecutive rows with the same document key and lateflag as
   * one receipt, so the ORDER BY must keep those rows together. With AUTOSETTLEOUT "1", lateflag
   * comes right after the document key, so late and on-time rows of a document form separate runs.
   * In every other branch a lateflag filter keeps only '0' rows.
   */
  private ResultSet C_SelJRM1(Connection conn, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrm ");
    knsql.append(" where s_reftype not in ('FI','FO') ");
    knsql.append("   and s_postdate is null ");
    knsql.append("   and s_cdreftype   = 'DN' ");
    knsql.append("   and s_confirmdate = ?pdate ");

    if (fsutil.eq(G_IMPORTSDC, "1")) {
      if (fsutil.eq(G_AUTOSETTLEOUT, "0")) knsql.append(" and lateflag    = '0' ");
      // With SDC import, only rows whose settled units equal the expected units are posted.
      knsql.append("   and s_stunit      = s_unit ");
      if (fsutil.eq(G_AUTOSETTLEOUT, "0")) {
        // Under-allowance filter. With UNDERALLOW 5.00 and s_amt 1000.00, a row passes only when
        // s_stamt is at least 995.00. It is skipped when AUTOSETTLEOUT is "1", so short
        // settlements then pass.
        knsql.append(" and s_stamt    >= s_amt - ?s_stamt ");
        knsql.setParameter("s_stamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_UNDERALLOW, 2)));
      }

      // Over-allowance filter, applied only when SETTLEOVERALLOW is "0". With OVERALLOW 5.00 and
      // s_amt 1000.00, a row passes only up to s_stamt 1005.00. Other values let overpaid rows
      // through for sbrp672_create_over_under to book.
      if (fsutil.eq(G_SETTLEOVERALLOW, "0")) {
        knsql.append(" and s_stamt    <= s_amt + ?s_overamt ");
        knsql.setParameter("s_overamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_OVERALLOW, 2)));
      }
      if (fsutil.eq(G_AUTOSETTLEOUT, "1")) {
        knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_lateflag,s_refdate,s_refno,s_seqno ");
      } else {
        knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_refdate,s_refno,s_seqno,s_lateflag ");
      }
    } else {
      knsql.append("   and s_lateflag    = '0' ");
      knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_refdate,s_refno,s_seqno,s_lateflag ");
    }
    knsql.setParameter("pdate", _pdate);

    return knsql.executeQuery(conn);
  }

  /**
   * Tests whether a receipt line's jcdd key has a settlement row that is still unposted and
   * confirmed on _pdate. sbrp672_clear_receivechq uses the first row only, as a yes/no answer.
   */
  private ResultSet C_SelJRM2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _reftype, Date _refdate, String _refno, int _seqno, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrm ");
    knsql.append(" where s_cdrefdate   = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno     = ?s_cdrefno ");
    knsql.append("   and s_cdreftype   = ?s_cdreftype ");
    knsql.append("   and s_refdate     = ?s_refdate ");
    knsql.append("   and s_refno       = ?s_refno ");
    knsql.append("   and s_reftype     = ?s_reftype ");
    knsql.append("   and s_seqno       = ?s_seqno ");
    knsql.append("   and s_confirmdate = ?s_confirmdate ");
    knsql.append("   and s_postdate is null ");

    if (fsutil.eq(G_AUTOSETTLEOUT, "0")) knsql.append(" and lateflag    = '0' ");
    knsql.append(" order by s_refdate,s_refno,s_seqno ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_seqno", _seqno);
    knsql.setParameter("s_confirmdate", _pdate);

    return knsql.executeQuery(conn);
  }

  /**
   * FI/FO counterpart of C_SelJRM1, used by sbrp672_post_receive2, which groups rows by document
   * key and lateflag in the same way. The filters match C_SelJRM1, but here the ORDER BY puts
   * lateflag last in every branch.
   */
  private ResultSet C_SelJRM3(Connection conn, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrm ");
    knsql.append(" where s_reftype in ('FI','FO') ");
    knsql.append("   and s_postdate is null ");
    knsql.append("   and s_cdreftype   = 'DN' ");
    knsql.append("   and s_confirmdate = ?pdate ");

    if (fsutil.eq(G_IMPORTSDC, "1")) {
      if (fsutil.eq(G_AUTOSETTLEOUT, "0")) knsql.append(" and lateflag    = '0' ");
      knsql.append("   and s_stunit      = s_unit ");
      if (fsutil.eq(G_AUTOSETTLEOUT, "0")) {
        knsql.append(" and s_stamt    >= s_amt - ?s_stamt ");
        knsql.setParameter("s_stamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_UNDERALLOW, 2)));
      }

      if (fsutil.eq(G_SETTLEOVERALLOW, "0")) {
        knsql.append(" and s_stamt    <= s_amt + ?s_overamt ");
        knsql.setParameter("s_overamt", fsutil.toBigDecimal(FsUtility.numberFormat(G_OVERALLOW, 2)));
      }
    } else {
      knsql.append("   and s_lateflag    = '0' ");
    }

    knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno,s_refdate,s_refno,s_seqno,s_lateflag ");

    knsql.setParameter("pdate", _pdate);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns all lines of one receipt, in no set order.
   */
  private ResultSet C_SelJRPD1(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrpd ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Finds the line of a given receipt for one jcdd key. sbrp672_create_jrpd and
   * sbrp672_create_jrpd2 use it to choose between adding to an existing line and inserting a new
   * one.
   */
  private ResultSet C_SelJRPD2(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrpd ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_seqno", _seqno);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns the receipt lines that can absorb _amt, newest sequence first. sbrp672_createJRCQ09
   * uses only the first row, the highest s_rpseqno whose payamt is at least _amt; with no such
   * line no match is made.
   */
  private ResultSet C_SelJRPD4(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno, BigDecimal _amt) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrpd ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");
    knsql.append("   and s_payamt   >= ?s_payamt ");
    knsql.append(" order by s_rpseqno desc,s_refno desc,s_seqno desc ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);
    knsql.setParameter("s_payamt", _amt);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads a receipt header for a document, account and receipt key, filtered by printflag.
   * sbrp672_clear_receivechq passes "0", so receipts already marked 'T' are not collected again.
   */
  private ResultSet C_SelJRPM1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _flag, String _account, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrpm ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_printflag = ?flag ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("flag", _flag);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Returns the receipts that Ex_UpdJRPM1 marked 'T' during sbrp672_clear_receivechq.
   * sbrp672_re_receivechq rebuilds each one and resets the flag with Ex_UpdJRPM2, so the flag is
   * the hand-off between the two steps.
   */
  private ResultSet C_SelJRPM2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("select * ");
    knsql.append("  from jrpm ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_printflag = 'T' ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeQuery(conn);
  }
  
  /**
   * Removes the cheque matches of a reversed receipt; sbrp672_re_receivechq inserts them again.
   */
  private void Ex_DelJRCQ1(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("delete from jrcq ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    knsql.executeUpdate(conn);
  }

  /**
   * Removes the lines of a reversed receipt; sbrp672_re_receivechq inserts them again.
   */
  private void Ex_DelJRPD1(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("delete from jrpd ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    knsql.executeUpdate(conn);
  }

  /**
   * Writes only s_remainamt of one jcdd line and returns the row count. Callers log an error when
   * the count is not exactly one, but carry on.
   */
  private int Ex_UpdJCDD1(Connection conn, JCDDContent Lr_JCDD) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("update jcdd ");
    knsql.append("   set s_remainamt    = ?s_remainamt ");
    knsql.append(" where s_cdrefdate    = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno      = ?s_cdrefno ");
    knsql.append("   and s_cdreftype    = ?s_cdreftype ");
    knsql.append("   and s_refdate      = ?s_refdate ");
    knsql.append("   and s_refno        = ?s_refno ");
    knsql.append("   and s_reftype      = ?s_reftype ");
    knsql.append("   and s_seqno        = ?s_seqno ");

    knsql.setParameter("s_remainamt", Lr_JCDD.getRemainamt());
    knsql.setParameter("s_cdrefdate", Lr_JCDD.getCdrefdate());
    knsql.setParameter("s_cdrefno", Lr_JCDD.getCdrefno());
    knsql.setParameter("s_cdreftype", Lr_JCDD.getCdreftype());
    knsql.setParameter("s_refdate", Lr_JCDD.getRefdate());
    knsql.setParameter("s_refno", Lr_JCDD.getRefno());
    knsql.setParameter("s_reftype", Lr_JCDD.getReftype());
    knsql.setParameter("s_seqno", Lr_JCDD.getSeqno());

    return knsql.executeUpdate(conn);
  }

  /**
   * Writes remainamt and dueremainamt together. Used when a receipt line is reversed or rebuilt.
   */
  private void Ex_UpdJCDD2(Connection conn, JCDDContent Lr_JCDD) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("update jcdd ");
    knsql.append("   set s_remainamt    = ?s_remainamt, ");
    knsql.append("       s_dueremainamt = ?s_dueremainamt ");
    knsql.append(" where s_cdrefdate    = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno      = ?s_cdrefno ");
    knsql.append("   and s_cdreftype    = ?s_cdreftype ");
    knsql.append("   and s_refdate      = ?s_refdate ");
    knsql.append("   and s_refno        = ?s_refno ");
    knsql.append("   and s_reftype      = ?s_reftype ");
    knsql.append("   and s_seqno        = ?s_seqno ");

    knsql.setParameter("s_remainamt", Lr_JCDD.getRemainamt());
    knsql.setParameter("s_dueremainamt", Lr_JCDD.getDueremainamt());
    knsql.setParameter("s_cdrefdate", Lr_JCDD.getCdrefdate());
    knsql.setParameter("s_cdrefno", Lr_JCDD.getCdrefno());
    knsql.setParameter("s_cdreftype", Lr_JCDD.getCdreftype());
    knsql.setParameter("s_refdate", Lr_JCDD.getRefdate());
    knsql.setParameter("s_refno", Lr_JCDD.getRefno());
    knsql.setParameter("s_reftype", Lr_JCDD.getReftype());
    knsql.setParameter("s_seqno", Lr_JCDD.getSeqno());

    knsql.executeUpdate(conn);
  }

  /**
   * Writes only the cheque-pass remaining amount of one line.
   */
  private void Ex_UpdJCDD3(Connection conn, JCDDContent Lr_JCDD) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jcdd ");
    knsql.append("   set s_chqpassremainamt = ?s_chqpassremainamt ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");


    knsql.setParameter("s_chqpassremainamt", Lr_JCDD.getChqpassremainamt());
    knsql.setParameter("s_cdrefdate", Lr_JCDD.getCdrefdate());
    knsql.setParameter("s_cdrefno", Lr_JCDD.getCdrefno());
    knsql.setParameter("s_cdreftype", Lr_JCDD.getCdreftype());
    knsql.setParameter("s_refdate", Lr_JCDD.getRefdate());
    knsql.setParameter("s_refno", Lr_JCDD.getRefno());
    knsql.setParameter("s_reftype", Lr_JCDD.getReftype());
    knsql.setParameter("s_seqno", Lr_JCDD.getSeqno());

    knsql.executeUpdate(conn);
  }

  /**
   * Sets only remainamt on the header. sbrp672_create_jrpm checks that the count is one.
   */
  private int Ex_UpdJCDM1(Connection conn, BigDecimal _remainamt, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jcdm ");
    knsql.append("   set s_remainamt = ?s_remainamt ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.setParameter("s_remainamt", _remainamt);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    return knsql.executeUpdate(conn);
  }

  /**
   * Overwrites all three header remaining amounts at once. sbrp672_reverse_jcdm passes adjusted
   * values, and sbrp672_update_jcdm passes fresh sums of the lines.
   */
  private void Ex_UpdJCDM2(Connection conn, BigDecimal _remainamt, BigDecimal _dueremainamt, BigDecimal _chqpassremainamt, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jcdm ");
    knsql.append("   set s_remainamt        = ?s_remainamt, ");
    knsql.append("       s_dueremainamt     = ?s_dueremainamt, ");
    knsql.append("       s_chqpassremainamt = ?s_chqpassremainamt ");
    knsql.append(" where s_cdrefdate        = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno          = ?s_cdrefno ");
    knsql.append("   and s_cdreftype        = ?s_cdreftype ");

    knsql.setParameter("s_remainamt", _remainamt);
    knsql.setParameter("s_dueremainamt", _dueremainamt);
    knsql.setParameter("s_chqpassremainamt", _chqpassremainamt);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);

    knsql.executeUpdate(conn);
  }

  /**
   * Adds _amt to the matamt of the paytype '24' jrcq row for one receipt line, only where that
   * matamt is at least _amt. sbrp672_createJRCQ09 passes a negated amount, so a matamt of 500 with
   * an amount of -20 becomes 480. The caller does not check the count.
   */
  private int Ex_UpdJRCQ2(Connection conn, String _rpreftype, Date _rprefdate, String _rprefno, String _reftype, Date _refdate, String _refno, int _seqno, BigDecimal _amt) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("update jrcq ");
    knsql.append("   set s_matamt = s_matamt + ?s_matamt ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");
    knsql.append("   and s_matamt   >= ?s_matamt ");
    knsql.append("   and s_paytype   = '24' ");

    knsql.setParameter("s_matamt", _amt);
    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_seqno", _seqno);
    knsql.setParameter("s_matamt", _amt);

    return knsql.executeUpdate(conn);
  }

  /**
   * Stamps s_postdate = _pdate on one settlement row. The "s_postdate is null" guard makes a
   * repeat a no-op, and every jrm query here requires a null postdate, so a stamped row is not
   * picked up by a later run.
   */
  private void Ex_UpdJRM1(Connection conn, Date _pdate, JRMContent Lr_JRM) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jrm ");
    knsql.append("   set s_postdate  = ?s_postdate ");
    knsql.append(" where s_postdate is null ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");

    knsql.setParameter("s_postdate", _pdate);
    knsql.setParameter("s_cdseqno", Lr_JRM.getCdseqno());
    knsql.setParameter("s_cdrefdate", Lr_JRM.getCdrefdate());
    knsql.setParameter("s_cdrefno", Lr_JRM.getCdrefno());
    knsql.setParameter("s_cdreftype", Lr_JRM.getCdreftype());
    knsql.setParameter("s_refdate", Lr_JRM.getRefdate());
    knsql.setParameter("s_refno", Lr_JRM.getRefno());
    knsql.setParameter("s_reftype", Lr_JRM.getReftype());
    knsql.setParameter("s_seqno", Lr_JRM.getSeqno());

    knsql.executeUpdate(conn);
  }

  /**
   * Adds _amt to the payamt already stored rather than replacing it, so repeated settlements of
   * one jcdd line within a receipt accumulate.
   */
  private void Ex_UpdJRPD1(Connection conn, BigDecimal _amt, JRPDContent Lr_JRPD) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jrpd ");
    knsql.append("   set s_payamt = s_payamt + ?s_payamt ");
    knsql.append(" where s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_seqno     = ?s_seqno ");

    knsql.setParameter("s_payamt", _amt);
    knsql.setParameter("s_rprefdate", Lr_JRPD.getRprefdate());
    knsql.setParameter("s_rprefno", Lr_JRPD.getRprefno());
    knsql.setParameter("s_rpreftype", Lr_JRPD.getRpreftype());
    knsql.setParameter("s_refdate", Lr_JRPD.getRefdate());
    knsql.setParameter("s_refno", Lr_JRPD.getRefno());
    knsql.setParameter("s_reftype", Lr_JRPD.getReftype());
    knsql.setParameter("s_seqno", Lr_JRPD.getSeqno());

    knsql.executeUpdate(conn);
  }

  /**
   * Marks a collected receipt with printflag 'T' when its flag still equals _flag.
   * sbrp672_re_receivechq later finds it by that mark.
   */
  private ResultSet Ex_UpdJRPM1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _flag, String _account, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jrpm ");
    knsql.append("   set s_printflag = 'T' ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_printflag = ?s_printflag ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_printflag", _flag);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Sets the 'T' mark back to '0' once sbrp672_re_receivechq has rebuilt the receipt, so
   * C_SelJRPM2 no longer returns it.
   */
  private ResultSet Ex_UpdJRPM2(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _flag, String _account, String _rpreftype, Date _rprefdate, String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    
    knsql.append("update jrpm ");
    knsql.append("   set s_printflag = '0' ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_printflag = ?s_printflag ");
    knsql.append("   and s_account   = ?s_account ");
    knsql.append("   and s_rprefdate = ?s_rprefdate ");
    knsql.append("   and s_rprefno   = ?s_rprefno ");
    knsql.append("   and s_rpreftype = ?s_rpreftype ");

    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_printflag", _flag);
    knsql.setParameter("s_account", _account);
    knsql.setParameter("s_rprefdate", _rprefdate);
    knsql.setParameter("s_rprefno", _rprefno);
    knsql.setParameter("s_rpreftype", _rpreftype);

    return knsql.executeQuery(conn);
  }

  /**
   * Loads every CUSTODIAN setting for PS.KNDATE, so PS must already be assigned, which initial
   * does. Blank or unknown values fall back: IMPORTSDC and AUTOSETTLEOUT outside "0"/"1" become
   * "0", blank allowances become zero, and blank CALCOVERDUE becomes "0".
   */
  private void prepareTCC2(Connection conn) throws Exception {
    // Clear Bank Code For receive
    G_DefClrBankCodeDN = dblib.getTCC2String(conn, "CLEARBANKCODEDN", G_TCC_Category, PS.KNDATE);
    // A blank code is stored as null, so sbrp672_create_jcq keeps the clearing bank from the
    // account's payment info.
    if (G_DefClrBankCodeDN == null || G_DefClrBankCodeDN.trim().equals("")) {
        G_DefClrBankCodeDN = null;
    }

    // Matching with SDC
    G_IMPORTSDC = dblib.getTCC2String(conn, "IMPORTSDC", G_TCC_Category, PS.KNDATE);
    if (G_IMPORTSDC == null || !butil.isInset(G_IMPORTSDC, "0,1"))  G_IMPORTSDC = "0";

    // Process for Overallow
    String OVERALLOW = dblib.getTCC2String(conn, "OVERALLOW", G_TCC_Category, PS.KNDATE);
    if (OVERALLOW != null && !OVERALLOW.trim().equals("")) {
        G_OVERALLOW = fsutil.toBigDecimal(OVERALLOW);
    } else {
        G_OVERALLOW = G_ZERO;
    }

    // Process for Underallow
    String UNDERALLOW = dblib.getTCC2String(conn, "UNDERALLOW", G_TCC_Category, PS.KNDATE);
    if (UNDERALLOW != null && !UNDERALLOW.trim().equals("")) {
        G_UNDERALLOW = fsutil.toBigDecimal(UNDERALLOW);
    } else {
        G_UNDERALLOW = G_ZERO;
    }
    
    // Calculate Overdue when receive payment late due date.
    G_CALOVERDUE = dblib.getTCC2String(conn, "CALCOVERDUE", G_TCC_Category, PS.KNDATE);
    if (G_CALOVERDUE == null || G_CALOVERDUE.trim().equals("")) G_CALOVERDUE = "0";

    // Process for Settle Overallow case
    G_SETTLEOVERALLOW = dblib.getTCC2String(conn, "SETTLEOVERALLOW", G_TCC_Category, PS.KNDATE);

    // Process for Auto Settlement Out case
    G_AUTOSETTLEOUT = dblib.getTCC2String(conn, "AUTOSETTLEOUT", G_TCC_Category, PS.KNDATE);
    if (G_AUTOSETTLEOUT == null || !butil.isInset(G_AUTOSETTLEOUT, "0,1")) G_AUTOSETTLEOUT = "0";

    // Process for ETF
    G_CUSTODIANETF = dblib.getTCC2String(conn, "ETF", G_TCC_Category, PS.KNDATE);

    // The loaded values are logged, so a run can be checked against the settings it used.
    prg_msg1 = "TCC2: G_CALOVERDUE=[" + G_CALOVERDUE + "] IMPORTSDC=[" + G_IMPORTSDC + "]";
    dumpLog(prg_msg1);
    prg_msg1 = "      OVERALLOW=["+FsUtility.numberFormat(G_OVERALLOW, 2)+"] UNDERALLOW=["+FsUtility.numberFormat(G_UNDERALLOW, 2)+"]";
    dumpLog(prg_msg1);
    prg_msg1 = "      SETTLEOVERALLOW=["+G_SETTLEOVERALLOW+"] Def ClrBankDN=["+G_DefClrBankCodeDN+"]";
    dumpLog(prg_msg1);
    prg_msg1 = "      AUTOSETTLEOUT=["+G_AUTOSETTLEOUT+"]";
    dumpLog(prg_msg1);
  }
  
  /**
   * Writes overdue interest for a receipt paid after the document's due date. p_caloverdue returns
   * interest periods. Each period with positive interest becomes one JOI row and one line of a new
   * DN document dated _pdate, and a jcdm header summing them is added when the total is above
   * zero.
   */
  private void sbrp672_calOverdue(Connection conn, JCDMContent Lr_JCDM, JRPMContent Lr_JRPM, Date _pdate) throws Exception {
    // Slots are used from index 1, and icount is the next free slot, so up to 9,999 periods with
    // positive interest can be held.
    HashMap[] Lra_JOI = new HashMap[10000];
    
    prg_msg1 = "Start Calculate Overdue for "+Lr_JCDM.getAccount()+" "+FsUtility.numberFormat(Lr_JCDM.getRemainamt(), "##,###,##0.00")+" "+fsutil.getCurrentTimestamp();
    dumpLog(prg_msg1);
    
    String k_cdreftype = null;
    Date k_cdrefdate = null;
    String k_cdrefno = null;
    
    int icount = 1;
    
    int i = 0;
    BigDecimal sumamt = G_ZERO;
    
    JOIContent Lr_JOI = new JOIContent();
    Lr_JOI.init(getGlobal());
    
    JCDDContent Lr_JCDD_NEW = new JCDDContent();
    Lr_JCDD_NEW.init(getGlobal());
    
    JCDMContent Lr_JCDM_NEW = new JCDMContent();
    Lr_JCDM_NEW.init(getGlobal());
    
    prg_msg1 =  "*** OverDue ***";
    dumpLog(prg_msg1);
    prg_msg1 =  "CDrefer ["+Lr_JCDM.getCDRefer()+"] RPrefer ["+Lr_JRPM.getRPRefer()+"]";
    dumpLog(prg_msg1);
    
    // load p_caloverdue
    ResultSet rs_overdue = C_ExpOverDue(conn, Lr_JCDM.getCustacct(), 
    								                          Lr_JCDM.getCustcode(), 
    								                          Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(),
    		                                      Lr_JRPM.getRprefdate(), Lr_JRPM.getRprefno(),
                                              Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(),
                                              Lr_JCDM.getDuedate(), Lr_JRPM.getEffdate(),
                                              Lr_JCDM.getAmt(), Lr_JCDM.getRemainamt() );
    
    while (rs_overdue.next()) {
      if (Lra_JOI[icount] == null) Lra_JOI[icount] = new HashMap();
      Lra_JOI[icount].put("rectype",  rs_overdue.getString(14));
      Lra_JOI[icount].put("fdate",    rs_overdue.getDate(15));
      Lra_JOI[icount].put("tdate",    rs_overdue.getDate(16));
      Lra_JOI[icount].put("intrate",  rs_overdue.getBigDecimal(17));
      Lra_JOI[icount].put("intamt",   rs_overdue.getBigDecimal(18));
      Lra_JOI[icount].put("diffday",  rs_overdue.getInt(19));
      Lra_JOI[icount].put("errcode",  rs_overdue.getInt(20));
      
      // A period is kept only when its interest is above zero; otherwise icount stays put and the
      // next row overwrites the same slot. With interest 12.50, 0 and 3.00, slot 1 holds 12.50 and
      // slot 2 ends with 3.00. icount is then 3, and the loop below handles slots 1 and 2.
      if (fsutil.gt((BigDecimal)Lra_JOI[icount].get("intamt"), G_ZERO)) {
        icount++;
      }
    }
    Statement stmt_overdue = rs_overdue.getStatement();
    rs_overdue.close();
    stmt_overdue.close();
    
    for (i=1; i<=icount-1; i++) {
      //prepare
      Lr_JOI = new JOIContent();
      Lr_JOI.init(getGlobal());
      
      Lr_JOI.setReftype((String)Lra_JOI[i].get("rectype"));
      Lr_JOI.setRefdate(_pdate);
      // Each JOI row gets its own new reference number under its record type for _pdate, with
      // seqno 1.
      Lr_JOI.setRefno(grefer.generateRefNo("#####", Lr_JOI.getReftype(), String.valueOf(_pdate)));
      Lr_JOI.setSeqno(1);
      
      Lr_JOI.setCdreftype(Lr_JCDM.getCdreftype());
      Lr_JOI.setCdrefdate(Lr_JCDM.getCdrefdate());
      Lr_JOI.setCdrefno(Lr_JCDM.getCdrefno());
      Lr_JOI.setRpreftype(Lr_JRPM.getRpreftype());
      Lr_JOI.setRprefdate(Lr_JRPM.getRprefdate());
      Lr_JOI.setRprefno(Lr_JRPM.getRprefno());
      
      Lr_JOI.setCustacct(Lr_JRPM.getCustacct());
      Lr_JOI.setCustcode(Lr_JRPM.getCustcode());
      Lr_JOI.setAccount(Lr_JRPM.getAccount());
    
      // The principal is the source header's remainamt as read before sbrp672_create_jrpm reduces
      // it for this receipt.
      Lr_JOI.setPrincipleamt(Lr_JCDM.getRemainamt());

      Lr_JOI.setFromdate((Date)Lra_JOI[i].get("fdate"));
      Lr_JOI.setTodate((Date)Lra_JOI[i].get("tdate"));
      Lr_JOI.setIntdays((Integer)Lra_JOI[i].get("diffday"));
      Lr_JOI.setIntamt((BigDecimal)Lra_JOI[i].get("intamt"));
      Lr_JOI.setIntrate((BigDecimal)Lra_JOI[i].get("intrate"));
      
      Lr_JOI.setTrxbranch(Lr_JCDM.getTrxbranch());
      Lr_JOI.setTrxmktid(Lr_JCDM.getTrxmktid());
      Lr_JOI.setTrxteamid(Lr_JCDM.getTrxteamid());
      
      Lr_JOI.insert(conn);
      
      prg_msg1 = "--------------------------------------------------";
      dumpLog(prg_msg1);
      prg_msg1 = "create JOIrefer ["+Lr_JOI.getReftype()+"-"+bformat.formatDate(Lr_JOI.getRefdate(), "yyyyMMdd")+"-"+Lr_JOI.getRefno()+"]";
      dumpLog(prg_msg1);
      prg_msg1 = "Amt ["+Lr_JOI.getPrincipleamt()+"] date ["+Lr_JOI.getFromdate()+"-"+Lr_JOI.getTodate()+"]";
      dumpLog(prg_msg1);
      prg_msg1 = "Day ["+Lr_JOI.getIntdays()+"] intamt ["+Lr_JOI.getIntamt()+"]";
      dumpLog(prg_msg1);
      prg_msg1 = "intrate ["+Lr_JOI.getIntrate()+"]";
      dumpLog(prg_msg1);
      
      /********************************************
       * create overdue into JCDD/JCDM
       *******************************************/
      Lr_JCDD_NEW = new JCDDContent();
      Lr_JCDD_NEW.init(getGlobal());
      //prepare data for create overdue
      if (i == 1) {
        k_cdreftype = "DN";
        k_cdrefdate = _pdate;
        k_cdrefno = grefer.generateRefNo("#####", "DN", String.valueOf(_pdate));
      }
      
      Lr_JCDD_NEW.setCdreftype(k_cdreftype);
      Lr_JCDD_NEW.setCdrefdate(k_cdrefdate);
      Lr_JCDD_NEW.setCdrefno(k_cdrefno);
      Lr_JCDD_NEW.setCdseqno(i);
      Lr_JCDD_NEW.setSubtype("1");
      
      // transtype1 depends on whether the customer account type is in PS.FUTURES_ACCTYPE.
      // transtype2 is "9" either way.
      if (butil.isInset(Lr_JCDM.getCustacct(), PS.FUTURES_ACCTYPE)) {
        Lr_JCDD_NEW.setTranstype1("8");
      } else {
        Lr_JCDD_NEW.setTranstype1("1");
      }
      Lr_JCDD_NEW.setTranstype2("9");

      Lr_JCDD_NEW.setCusttype(Lr_JCDM.getCusttype());
      Lr_JCDD_NEW.setCustacct(Lr_JCDM.getCustacct());
      Lr_JCDD_NEW.setCustcode(Lr_JCDM.getCustcode());
      Lr_JCDD_NEW.setAccount(Lr_JCDM.getAccount());
      Lr_JCDD_NEW.setReftype(Lr_JOI.getReftype());
      Lr_JCDD_NEW.setRefdate(Lr_JOI.getRefdate());
      Lr_JCDD_NEW.setRefno(Lr_JOI.getRefno());
      Lr_JCDD_NEW.setSeqno(Lr_JOI.getSeqno());
      
      Lr_JCDD_NEW.setSharecode(null);
      
      Lr_JCDD_NEW.setDuedate(_pdate);

      Lr_JCDD_NEW.setUnit(G_ZERO);
      Lr_JCDD_NEW.setPrice(G_ZERO);
      // Each new line starts fully outstanding: amt, remainamt, dueremainamt and chqpassremainamt
      // all equal the period's interest.
      Lr_JCDD_NEW.setAmt(Lr_JOI.getIntamt());
      Lr_JCDD_NEW.setTaxamt(G_ZERO);
      Lr_JCDD_NEW.setRemainamt(Lr_JCDD_NEW.getAmt());
      Lr_JCDD_NEW.setDueremainamt(Lr_JCDD_NEW.getAmt());
      Lr_JCDD_NEW.setChqpassremainamt(Lr_JCDD_NEW.getAmt());
      
      Lr_JCDD_NEW.setEditdate(null);
      Lr_JCDD_NEW.setEdittime(null);

      Lr_JCDD_NEW.setXchgmkt("1");
      Lr_JCDD_NEW.setTrxbranch(Lr_JCDM.getTrxbranch());
      Lr_JCDD_NEW.setTrxmktid(Lr_JCDM.getTrxmktid());
      Lr_JCDD_NEW.setTrxteamid(Lr_JCDM.getTrxteamid());
      Lr_JCDD_NEW.setTrxsettleid(Lr_JCDM.getTrxsettleid());

      Lr_JCDD_NEW.setBuyamt(G_ZERO);
      Lr_JCDD_NEW.setSellamt(G_ZERO);
      Lr_JCDD_NEW.setCostamt(G_ZERO);
      Lr_JCDD_NEW.setIntamt(G_ZERO);
      Lr_JCDD_NEW.setInstflag(null);
      Lr_JCDD_NEW.setInstdate(null);

      Lr_JCDD_NEW.insert(conn);
      
      prg_msg1 = "create Overdue JCDD amt ["+Lr_JCDD_NEW.getAmt()+"]";
      dumpLog(prg_msg1);
      sumamt = sumamt.add(Lr_JCDD_NEW.getAmt());
    }
    
    // The header total is the sum of its lines, for example 12.50 + 3.00 = 15.50. Its transaction
    // types, customer and due date come from the last line built, while paytype, user and trx
    // fields come from the source header.
    if (fsutil.gt(sumamt, G_ZERO)) {
      Lr_JCDM_NEW = new JCDMContent();
      Lr_JCDM_NEW.init(getGlobal());
      
      Lr_JCDM_NEW.setCdreftype(k_cdreftype);
      Lr_JCDM_NEW.setCdrefdate(k_cdrefdate);
      Lr_JCDM_NEW.setCdrefno(k_cdrefno);
      
      Lr_JCDM_NEW.setTranstype1(Lr_JCDD_NEW.getTranstype1());
      Lr_JCDM_NEW.setTranstype2(Lr_JCDD_NEW.getTranstype2());
      Lr_JCDM_NEW.setSubtype("1");
      
      Lr_JCDM_NEW.setCusttype(Lr_JCDD_NEW.getCusttype());
      Lr_JCDM_NEW.setCustacct(Lr_JCDD_NEW.getCustacct());
      Lr_JCDM_NEW.setCustcode(Lr_JCDD_NEW.getCustcode());
      Lr_JCDM_NEW.setAccount(Lr_JCDD_NEW.getAccount());
      
      Lr_JCDM_NEW.setDuedate(Lr_JCDD_NEW.getDuedate());
      
      Lr_JCDM_NEW.setAmt(sumamt);
      Lr_JCDM_NEW.setTaxamt(G_ZERO);
      Lr_JCDM_NEW.setRemainamt(Lr_JCDM_NEW.getAmt());
      Lr_JCDM_NEW.setDueremainamt(Lr_JCDM_NEW.getAmt());
      Lr_JCDM_NEW.setChqpassremainamt(Lr_JCDM_NEW.getAmt());

      Lr_JCDM_NEW.setTaxreftype(null);
      Lr_JCDM_NEW.setTaxrefdate(null);
      Lr_JCDM_NEW.setTaxrefno(null);
      
      Lr_JCDM_NEW.setCaptaxreftype(null);
      Lr_JCDM_NEW.setCaptaxrefdate(null);
      Lr_JCDM_NEW.setCaptaxrefno(null);
      
      Lr_JCDM_NEW.setTaxtype(null);
      Lr_JCDM_NEW.setPostdate(null);
      Lr_JCDM_NEW.setCheqpostdate(null);
      
      Lr_JCDM_NEW.setPaytype(Lr_JCDM.getPaytype());
      Lr_JCDM_NEW.setOldpaytype(Lr_JCDM.getOldpaytype());
      Lr_JCDM_NEW.setUserid(Lr_JCDM.getUserid());
      Lr_JCDM_NEW.setUserbranch(Lr_JCDM.getUserbranch());
      Lr_JCDM_NEW.setEditdate(null);
      Lr_JCDM_NEW.setEdittime(null);
      Lr_JCDM_NEW.setRemark(null);
      
      Lr_JCDM_NEW.setReposttype(null);
      Lr_JCDM_NEW.setRepostdate(null);
      Lr_JCDM_NEW.setRepostno(null);
      
      Lr_JCDM_NEW.setXchgmkt("1");
      Lr_JCDM_NEW.setTrxbranch(Lr_JCDM.getTrxbranch());
      Lr_JCDM_NEW.setTrxmktid(Lr_JCDM.getTrxmktid());
      Lr_JCDM_NEW.setTrxteamid(Lr_JCDM.getTrxteamid());
      Lr_JCDM_NEW.setTrxsettleid(Lr_JCDM.getTrxsettleid());
      
      Lr_JCDM_NEW.setBuyamt(G_ZERO);
      Lr_JCDM_NEW.setSellamt(G_ZERO);
      Lr_JCDM_NEW.setCostamt(G_ZERO);
      Lr_JCDM_NEW.setIntamt(G_ZERO);
      Lr_JCDM_NEW.setInstflag(null);
      Lr_JCDM_NEW.setInstdate(null);

      Lr_JCDM_NEW.insert(conn);
      
      prg_msg1 = "create Overdue JCDM refer ["+Lr_JCDM.getCDRefer()+"]";
      dumpLog(prg_msg1);
      prg_msg1 = "Amt ["+Lr_JCDM_NEW.getAmt()+"]";
      dumpLog(prg_msg1);
      prg_msg1 = "--------------------------------------------------";
      dumpLog(prg_msg1);
    }
  }

  /**
   * Reverses receipts already tied to this document so they can be rebuilt after the new receipt.
   * The first pass collects each receipt, other than paytype 24, that has a jrpd line whose jrm
   * row is still unposted and confirmed on _pdate. The second pass, for each collected receipt,
   * puts jrpd amounts back into jcdd, writes "D" log rows and deletes its jrpd and jrcq rows,
   * restores cheque-pass amounts, restores jcdm and sets printflag to 'T'.
   */
  private void sbrp672_clear_receivechq(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, Date _pdate) throws Exception {
    /*---------
     * Reverse Receipt   
     * Restore on hand cheque 
     * ---------*/
    JRPMContent[] LA_JRPM = new JRPMContent[2000];
    
    // LA_JRPM is filled from index 1, and collision_cnt counts the receipts collected. A slot
    // taken when a settlement row is found is given back below if no header with printflag "0"
    // exists.
    int collision_cnt = 0;
    int i = 0;
    JRMContent Lr_JRM = new JRMContent();
    Lr_JRM.init(getGlobal());
    
    // Only receipts whose printflag is "0" are collected; ones already marked 'T' are waiting for
    // sbrp672_re_receivechq.
    String tmpdelflag = "0";
    BigDecimal duepassamt = G_ZERO;
    BigDecimal chqpassamt = G_ZERO;
  
    JCQContent Lr_JCQ = new JCQContent();
    Lr_JCQ.init(getGlobal());
    
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
    
    int jrpd_logseqno = 0;
    
    ResultSet rs_jrpd = null;
    ResultSet rs_jrm = null;
    ResultSet rs_jrpm = null;
    
    ResultSet rs_jcq = C_SelJCQ1(conn, _cdreftype, _cdrefdate, _cdrefno);
    while (rs_jcq.next()) {
      Lr_JCQ.setRpreftype(rs_jcq.getString(1));
      Lr_JCQ.setRprefdate(rs_jcq.getDate(2));
      Lr_JCQ.setRprefno(rs_jcq.getString(3));
      Lr_JCQ.setAccount(rs_jcq.getString(4));
      
      rs_jrpd = C_SelJRPD1(conn, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno());
      
      while( rs_jrpd.next() ) {
        Lr_JRPD.fetchResult(rs_jrpd);
        
        rs_jrm = C_SelJRM2(conn, _cdreftype, _cdrefdate, _cdrefno, Lr_JRPD.getReftype(), Lr_JRPD.getRefdate(), Lr_JRPD.getRefno(), Lr_JRPD.getSeqno(), _pdate);
        // A line of this receipt is being settled again today, so the whole receipt is reversed.
        // The break below stops scanning its other lines once the header is stored.
        if (rs_jrm != null && rs_jrm.next()) {
          Lr_JRM.fetchResult(rs_jrm);
          collision_cnt++;
            
          rs_jrpm = C_SelJRPM1(conn, _cdreftype, _cdrefdate, _cdrefno, tmpdelflag, Lr_JCQ.getAccount(), Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno());
          if (rs_jrpm != null && rs_jrpm.next()) {
            LA_JRPM[collision_cnt] = new JRPMContent();
            LA_JRPM[collision_cnt].init(getGlobal());
            LA_JRPM[collision_cnt].fetchResult(rs_jrpm);
            rs_jrpm.close();
            rs_jrm.close();
            break;
          } else {
            // No header with printflag "0" exists, so the slot is released and scanning continues
            // with the receipt's next line.
            collision_cnt--;
          }
          
          rs_jrpm.close();
        }
        rs_jrm.close();
      }
      rs_jrpd.close();
    }
    rs_jcq.close();
    
    BigDecimal sum_duepassamt = G_ZERO;
    BigDecimal sum_chqpassamt = G_ZERO;
    if (collision_cnt > 0) {
      for (i=1; i<=collision_cnt; i++) {
        sum_duepassamt = G_ZERO;
        sum_chqpassamt = G_ZERO;
        prg_msg1 = "Reverse [" + LA_JRPM[i].getRPRefer() + "] Amt =" + LA_JRPM[i].getPayamt();
        dumpLog(prg_msg1);
        rs_jrpd = C_SelJRPD1(conn, LA_JRPM[i].getRpreftype(), LA_JRPM[i].getRprefdate(), LA_JRPM[i].getRprefno());
        
        while( rs_jrpd.next() ) {
          Lr_JRPD.fetchResult(rs_jrpd);
          // For a due-posted receipt, the line amount also goes back into dueremainamt, and
          // sum_duepassamt carries the total to the header.
          if (LA_JRPM[i].getDuepostdate() != null) duepassamt = Lr_JRPD.getPayamt();
          else duepassamt = G_ZERO;
          
          sbrp672_reverse_jcdd(conn, LA_JRPM[i].getCdreftype(), LA_JRPM[i].getCdrefdate(), LA_JRPM[i].getCdrefno(), Lr_JRPD, duepassamt);
          // The log row, with action "D" and old flag "1", is written before Ex_DelJRPD1 removes
          // the line, so the audit keeps its values.
          jrpd_logseqno = dblib.getMaxLogseqno(conn, "ljrpd");
          sbrp672_insertLJRPD(conn, Lr_JRPD, "D", jrpd_logseqno, "1");
          
          sum_duepassamt = sum_duepassamt.add(duepassamt);
        }
        rs_jrpd.close();
        // Lines are deleted only after every line of the receipt has been reversed and its result
        // set closed.
        Ex_DelJRPD1(conn, LA_JRPM[i].getRpreftype(), LA_JRPM[i].getRprefdate(), LA_JRPM[i].getRprefno());
        
        rs_jcq = C_SelJCQ2(conn, LA_JRPM[i].getCdreftype(), LA_JRPM[i].getCdrefdate(), LA_JRPM[i].getCdrefno(), LA_JRPM[i].getAccount(), LA_JRPM[i].getRpreftype(), LA_JRPM[i].getRprefdate(), LA_JRPM[i].getRprefno());
        while( rs_jcq.next() ) {
          Lr_JCQ.fetchResult(rs_jcq);
          // Only cheques with a postdate give back cheque-pass amounts; an unposted cheque
          // contributes zero.
          if (Lr_JCQ.getPostdate() != null) chqpassamt = Lr_JCQ.getUseamt();
          else chqpassamt = G_ZERO;
            
          sbrp672_reverse_jrcq(conn, Lr_JCQ, chqpassamt);
          sum_chqpassamt = sum_chqpassamt.add(chqpassamt);
        }
        rs_jcq.close();
        Ex_DelJRCQ1(conn, LA_JRPM[i].getRpreftype(), LA_JRPM[i].getRprefdate(), LA_JRPM[i].getRprefno());
        
        // The header gets back the receipt's payamt plus the two summed amounts, each capped at
        // its amt. The receipt is then marked 'T' for re-creation.
        sbrp672_reverse_jcdm(conn, LA_JRPM[i], sum_duepassamt, sum_chqpassamt);
        Ex_UpdJRPM1(conn, LA_JRPM[i].getCdreftype(), LA_JRPM[i].getCdrefdate(), LA_JRPM[i].getCdrefno(), LA_JRPM[i].getPrintflag(), LA_JRPM[i].getAccount(), LA_JRPM[i].getRpreftype(), LA_JRPM[i].getRprefdate(), LA_JRPM[i].getRprefno());
      }
    }
  }

  /**
   * Builds and inserts the jcq row that pays one receipt. Bank fields come from the account's
   * payment info unless a default DN clearing bank is set, and late runs with AUTOSETTLEOUT "1"
   * use clearing bank "08". A missing bank is only logged. The amount is the receipt's in-memory
   * payamt, which callers set to tpayamt after sbrp672_create_jrpm inserted the header with
   * trade_amt.
   */
  private JCQContent sbrp672_create_jcq(Connection conn, JRPMContent Lr_JRPM, Date _pdate, String _lateflag) throws Exception {
    JCQContent Lr_JCQ = new JCQContent();
    Lr_JCQ.init(getGlobal());
    Lr_JCQ.setRpreftype(Lr_JRPM.getRpreftype());
    Lr_JCQ.setRprefdate(Lr_JRPM.getRprefdate());
    Lr_JCQ.setRprefno(Lr_JRPM.getRprefno());
    Lr_JCQ.setPaytype(G_PAYTYPE);

    // A late run (lateflag "1") is paid with paytype "12" instead of G_PAYTYPE.
    if (fsutil.eq(_lateflag, "1")) Lr_JCQ.setPaytype("12");
    
    // clearbankcode and customer bank from the account's payment info
    VTACCPAYMENTContent taccpayment = sbrp672_find_bankcode(conn, Lr_JRPM);
    Lr_JCQ.setClearbankcode(taccpayment.getClearbankcode());
    Lr_JCQ.setCbankcode(taccpayment.getBankcode());
    Lr_JCQ.setCbankbranchcode(taccpayment.getBankbranchcode());
    Lr_JCQ.setCbankaccno(taccpayment.getBankaccno());

    if (G_DefClrBankCodeDN != null) {
      Lr_JCQ.setClearbankcode(G_DefClrBankCodeDN);
    } else {
      if (Lr_JCQ.getClearbankcode() == null) {
        prg_msg1 = "Not Found Bankcheqcode of Custcode["+Lr_JRPM.getCustcode()+"]";
        dumpLog(prg_msg1);
      }
    }
    // This override comes after the default and the account bank, so it wins over both.
    if (fsutil.eq(G_AUTOSETTLEOUT, "1") && fsutil.eq(_lateflag, "1")) Lr_JCQ.setClearbankcode("08");

    // The company-side bank code, branch and account come from the branch record of the chosen
    // clearing bank. When that bank code is null, only a log line is written.
    VTBANKBRANCHContent tbankb = alib.getVTBankBranch(conn, Lr_JCQ.getClearbankcode());
    Lr_JCQ.setBbankcode(tbankb.getBankcode());
    Lr_JCQ.setBbankbranchcode(tbankb.getBankbranchcode());
    Lr_JCQ.setBbankaccno(tbankb.getCompaccno());
    
    if (Lr_JCQ.getBbankcode() == null) {
    	prg_msg1 = "Not Found Bankcheqcode["+Lr_JCQ.getClearbankcode()+"]";
      dumpLog(prg_msg1);
    }

    Lr_JCQ.setCusttype(Lr_JRPM.getCusttype());
    Lr_JCQ.setCustacct(Lr_JRPM.getCustacct());
    Lr_JCQ.setCustcode(Lr_JRPM.getCustcode());
    Lr_JCQ.setAccount(Lr_JRPM.getAccount());
    // The settle, effective and clearing dates all equal the posting date.
    Lr_JCQ.setSettledate(_pdate);
    Lr_JCQ.setEffdate(Lr_JCQ.getSettledate());
    Lr_JCQ.setClearingdate(Lr_JCQ.getSettledate());

    // Total and used amount start equal, and sbrp672_create_jrcq then spreads useamt over the
    // receipt's lines.
    Lr_JCQ.setTotalamt(Lr_JRPM.getPayamt());
    Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());

    Lr_JCQ.setPostflag("1");
    Lr_JCQ.setFailcond("0");
    Lr_JCQ.setCdreftype(Lr_JRPM.getCdreftype());
    Lr_JCQ.setCdrefdate(Lr_JRPM.getCdrefdate());
    Lr_JCQ.setCdrefno(Lr_JRPM.getCdrefno());
    Lr_JCQ.setUserid(getGlobal().getFsUser());
    Lr_JCQ.setUserbranch(getGlobal().getFsBranch());

    Lr_JCQ.setTrxbranch(Lr_JRPM.getTrxbranch());
    Lr_JCQ.setTrxmktid(Lr_JRPM.getTrxmktid());
    Lr_JCQ.setTrxsettleid(Lr_JRPM.getTrxsettleid());
    Lr_JCQ.setTrxteamid(Lr_JRPM.getTrxteamid());
    
    Lr_JCQ.insert(conn);

    prg_msg1 = "insert jcq paytype[" + Lr_JCQ.getPaytype() + "] Amt[" + Lr_JCQ.getUseamt() + "]";
    dumpLog(prg_msg1);
    
    return Lr_JCQ;
  }

  /**
   * Spreads the cheque's useamt over the receipt's lines in query order, each match taking at most
   * the line's payamt. With useamt 1500 and lines of 1000 and 800, it writes matches of 1000 and
   * 500. It returns 0 when the amount runs out before the lines do and 1 when every line was
   * visited. post_receive and sbrp672_post_receive2 ignore the result.
   */
  private int sbrp672_create_jrcq(Connection conn, JCQContent Lr_JCQ) throws Exception {
    JRCQContent Lr_JRCQ = new JRCQContent();
    Lr_JRCQ.init(getGlobal());
    
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
    
    BigDecimal totalamt = G_ZERO;
    
    // With SDC import, "09" and "10" rows are not spread here; sbrp672_create_over_under matches
    // positive ones through sbrp672_createJRCQ09.
    if (fsutil.eq(G_IMPORTSDC, "1") && butil.isInset(Lr_JCQ.getPaytype(), "10,09")) {
        return 0;
    }

    totalamt = Lr_JCQ.getUseamt();
    
    ResultSet rs_jrpd = C_SelJRPD1(conn, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno());
    while (rs_jrpd.next()) {
      Lr_JRPD.fetchResult(rs_jrpd);
      
      if (fsutil.gt(totalamt, G_ZERO)) {
        // normal case
        if (fsutil.gt(Lr_JRPD.getPayamt(), totalamt)) Lr_JRPD.setPayamt(totalamt);
        // Capping the in-memory payamt above makes sbrp672_insert_jrcq's rule of taking the
        // smaller of useamt and payamt give the leftover amount. Without the cap the second line
        // in the example would be matched for 800 instead of 500.
        Lr_JRCQ = sbrp672_insert_jrcq(conn, Lr_JCQ, Lr_JRPD);
        totalamt = totalamt.subtract(Lr_JRPD.getPayamt());
      } else {
        rs_jrpd.close();
        return 0;
      }
    }
    
    rs_jrpd.close();
    return 1;
  }

  /**
   * Books one settlement row against its jcdd line in the receipt being built and lowers that
   * line's remainamt. The jcdd line must exist, or the run aborts. The returned map holds
   * "payamt", which is the row's stamt rather than the possibly capped line amount, and "seqno",
   * the last receipt sequence used, which the caller passes back in for the next row.
   */
  private HashMap sbrp672_create_jrpd(Connection conn, JRMContent Lr_JRM, String _rpreftype, Date _rprefdate, String _rprefno, int _rpseqno, Date _pdate) throws Exception {
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
    
    ResultSet rs_jcdd = C_SelJCDD1(conn, Lr_JRM.getCdreftype(), Lr_JRM.getCdrefdate(), Lr_JRM.getCdrefno(), Lr_JRM.getReftype(), Lr_JRM.getRefdate(), Lr_JRM.getRefno(), Lr_JRM.getSeqno());
    if (rs_jcdd != null && rs_jcdd.next()) {
      Lr_JCDD.fetchResult(rs_jcdd);
      
      ResultSet rs_jrpd = C_SelJRPD2(conn, _rpreftype, _rprefdate, _rprefno, Lr_JRM.getReftype(), Lr_JRM.getRefdate(), Lr_JRM.getRefno(), Lr_JRM.getSeqno());
      if (rs_jrpd != null && rs_jrpd.next()) {
        // When the line is already in this receipt, stamt is added to it without SDC import. With
        // SDC import a further line is inserted for the same jcdd key with the next sequence
        // number.
        Lr_JRPD.fetchResult(rs_jrpd);
        
        // if importsdc = 0 update jrpd payamt from source
        if (fsutil.eq(G_IMPORTSDC, "0")) {
          Ex_UpdJRPD1(conn, Lr_JRM.getStamt(), Lr_JRPD);
          prg_msg1 = "update jrpd payamt " + bformat.formatDecimal(Lr_JRPD.getPayamt(), "###,###,##0.00") 
          		     + "+" + Lr_JRM.getStamt();
          dumpLog(prg_msg1);
        } else {
          // insert new jrpd record
          _rpseqno++;
          Lr_JRPD = sbrp672_insert_jrpd(conn, Lr_JCDD, _rpreftype, _rprefdate, _rprefno, _rpseqno, Lr_JRM.getStamt());
          prg_msg1 = "insert jrpd payamt=" + Lr_JRM.getStamt();
          dumpLog(prg_msg1);
        }
      } else {
        // insert new jrpd
        _rpseqno++;
        // A new line is capped in sbrp672_insert_jrpd at the jcdd line's remainamt.
        Lr_JRPD = sbrp672_insert_jrpd(conn, Lr_JCDD, _rpreftype, _rprefdate, _rprefno, _rpseqno, Lr_JRM.getStamt());
      }
      
      // Next, remainamt drops by stamt but not below zero: a remainamt of 1000 with stamt 400
      // leaves 600, and stamt 1200 leaves 0.
      rs_jrpd.close();
      // adjust jcdd remainamt
      if (fsutil.ge(Lr_JRM.getStamt(), Lr_JCDD.getRemainamt())) {
        Lr_JCDD.setRemainamt(G_ZERO);
      } else {
        Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(Lr_JRM.getStamt()));
      }
      
      if (Ex_UpdJCDD1(conn, Lr_JCDD) != 1) {
        prg_msg1 = "update JCDD error! ";
        prg_msg2 = "[" + Lr_JRM.getCDRefer() + "] not found or more than 1 rows updated";
        dumpLog("Error! "+prg_msg1+prg_msg2);
      }
    } else {
      prg_msg1 = "Not Found CD["+Lr_JRM.getCDRefer()+"] Ref["+Lr_JRM.getRefer()+"] seq["+Lr_JRM.getSeqno()+"] in JCDD";
      dumpLog("Error! "+prg_msg1);
      abort();
    }

    rs_jcdd.close();
    HashMap _hash = new HashMap();
    // post_receive adds this stamt to trade_amt, so trade_amt counts the settled amount even where
    // the line itself was capped.
    _hash.put("payamt", Lr_JRM.getStamt());
    _hash.put("seqno", _rpseqno);
    
    return _hash;
  }

  /**
   * FI/FO counterpart of sbrp672_create_jrpd. Every jcdd line of the document is visited in
   * s_reftype order, and its remainamt is set to zero. sbrp672_post_receive2 reads the map as
   * post_receive reads that of sbrp672_create_jrpd.
   */
  private HashMap sbrp672_create_jrpd2(Connection conn, JRMContent Lr_JRM, String _rpreftype, Date _rprefdate, String _rprefno, int _rpseqno, Date _pdate) throws Exception {
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
    
    int _row = 0;
    ResultSet rs_jrpd = null;
    ResultSet rs_jcdd = C_SelJCDD4(conn, Lr_JRM.getCdreftype(), Lr_JRM.getCdrefdate(), Lr_JRM.getCdrefno());
    while (rs_jcdd.next()) {
      Lr_JCDD.fetchResult(rs_jcdd);
      
      // Every jcdd line of the document is matched against the receipt, whatever this jrm row's
      // own line key is.
      rs_jrpd = C_SelJRPD2(conn, _rpreftype, _rprefdate, _rprefno, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno());
      if (rs_jrpd != null && rs_jrpd.next()) {
        Lr_JRPD.fetchResult(rs_jrpd);
        
        // if importsdc = 0 update jrpd payamt from source
        if (fsutil.eq(G_IMPORTSDC, "0")) {
          Ex_UpdJRPD1(conn, Lr_JRM.getStamt(), Lr_JRPD);
          prg_msg1 = "update jrpd payamt " + bformat.formatDecimal(Lr_JRPD.getPayamt(), "###,###,##0.00") 
          		     + "+" + Lr_JRM.getStamt();
          dumpLog(prg_msg1);
        } else {
          // insert new jrpd record
          _rpseqno++;
          Lr_JRPD = sbrp672_insert_jrpd(conn, Lr_JCDD, _rpreftype, _rprefdate, _rprefno, _rpseqno, Lr_JRM.getStamt());
          prg_msg1 = "insert jrpd payamt=" + Lr_JRM.getStamt();
          dumpLog(prg_msg1);
        }
      } else {
        // insert new jrpd
        _rpseqno++;
        // A new line takes the jcdd line's whole remainamt instead of the row's stamt, so the line
        // is paid off.
        Lr_JRPD = sbrp672_insert_jrpd(conn, Lr_JCDD, _rpreftype, _rprefdate, _rprefno, _rpseqno, Lr_JCDD.getRemainamt());
      }
      
      // jcdd remainamt = 0
      rs_jrpd.close();
      Lr_JCDD.setRemainamt(G_ZERO);
      
      // update jcdd
      _row = Ex_UpdJCDD1(conn, Lr_JCDD);
      if (_row != 1) {
        prg_msg1 = "update JCDD error! ";
        prg_msg2 = "["+Lr_JRM.getCDRefer()+"]"+" not found or more than 1 rows updated";
        dumpLog("Error! "+prg_msg1+prg_msg2);
      }
    }
    
    rs_jcdd.close();

    HashMap _hash = new HashMap();
    // The map returns this jrm row's stamt, not the total booked across the document's lines.
    _hash.put("payamt", Lr_JRM.getStamt());
    _hash.put("seqno", _rpseqno);
    
    return _hash;

  }

  /**
   * Inserts the receipt header for one document with payamt _payamt (trade_amt from both callers),
   * due-post flag "1", printflag "0" and effdate _pdate. It then reduces the jcdm remainamt by
   * that payamt, floored at zero. A missing jcdm row aborts. Overdue interest is written between
   * the two steps, so its principal is the remainamt before this receipt.
   */
  private JRPMContent sbrp672_create_jrpm(Connection conn, JRMContent Lr_JRM, String _rpreftype, Date _rprefdate, String _rprefno, BigDecimal _payamt, Date _pdate) throws Exception {
    JCDMContent Lr_JCDM = new JCDMContent();
    Lr_JCDM.init(getGlobal());
    
    JRPMContent Lr_JRPM = new JRPMContent();
    Lr_JRPM.init(getGlobal());
    
    ResultSet rs_jcdm = C_SelJCDM1(conn, Lr_JRM.getCdreftype(), Lr_JRM.getCdrefdate(), Lr_JRM.getCdrefno());
    if (rs_jcdm != null && rs_jcdm.next()) {
      Lr_JCDM.fetchResult(rs_jcdm);
      
      Lr_JRPM.setRpreftype(_rpreftype);
      Lr_JRPM.setRprefdate(_rprefdate);
      Lr_JRPM.setRprefno(_rprefno);
      Lr_JRPM.setCdreftype(Lr_JRM.getCdreftype());
      Lr_JRPM.setCdrefdate(Lr_JRM.getCdrefdate());
      Lr_JRPM.setCdrefno(Lr_JRM.getCdrefno());
      Lr_JRPM.setTranstype1(Lr_JCDM.getTranstype1());
      Lr_JRPM.setTranstype2(Lr_JCDM.getTranstype2());
      Lr_JRPM.setCusttype(Lr_JCDM.getCusttype());
      Lr_JRPM.setCustacct(Lr_JCDM.getCustacct());
      Lr_JRPM.setCustcode(Lr_JCDM.getCustcode());
      Lr_JRPM.setAccount(Lr_JCDM.getAccount());
      Lr_JRPM.setDuepostflag("1");
      Lr_JRPM.setDuepostdate(null);
      Lr_JRPM.setPayamt(_payamt);
      Lr_JRPM.setUserid(getGlobal().getFsUser());
      Lr_JRPM.setUserbranch(getGlobal().getFsBranch());
      Lr_JRPM.setEditdate(null);
      Lr_JRPM.setEdittime(null);
      Lr_JRPM.setPrintflag("0");
      Lr_JRPM.setXchgmkt(Lr_JCDM.getXchgmkt());
      Lr_JRPM.setEffdate(_pdate);
      Lr_JRPM.setTrxbranch(Lr_JCDM.getTrxbranch());
      Lr_JRPM.setTrxmktid(Lr_JCDM.getTrxmktid());
      Lr_JRPM.setTrxsettleid(Lr_JCDM.getTrxsettleid());
      Lr_JRPM.setTrxteamid(Lr_JCDM.getTrxteamid());

      Lr_JRPM.insert(conn);
      prg_msg1 = "Create Receipt refer [" + Lr_JRPM.getRPRefer() +  "] Amt[" + bformat.formatDecimal(Lr_JRPM.getPayamt(), "###,###,##0.00") + "]";
      dumpLog(prg_msg1);

      // Calculate Overdue when receive payment late due date.
      if (fsutil.eq(G_CALOVERDUE, "1") && fsutil.gt(Lr_JRPM.getEffdate(), Lr_JCDM.getDuedate())) {
        // Runs only with CALCOVERDUE "1" and when the receipt's effdate, the posting date, is
        // after the document's due date.
        sbrp672_calOverdue(conn, Lr_JCDM, Lr_JRPM, _pdate);
      }
      
      // adjust jcdm remainamt
      if (fsutil.ge(Lr_JRPM.getPayamt(), Lr_JCDM.getRemainamt()))
        Lr_JCDM.setRemainamt(G_ZERO);
      else
        Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().subtract(Lr_JRPM.getPayamt()));
      
      if (Ex_UpdJCDM1(conn, Lr_JCDM.getRemainamt(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno()) != 1) {
        prg_msg1 = "update JCDM error! ";
        prg_msg2 = "[" + Lr_JRM.getCDRefer() + "] not found or more than 1 rews updated";
        dumpLog(prg_msg1+" "+prg_msg2);
      }
    } else {
      prg_msg1 = "Not Found CD["+Lr_JRM.getCDRefer()+"] in JCDM";
      dumpLog(prg_msg1);
      abort();
    }
    
    return Lr_JRPM;
  }

  /**
   * Books the run's difference s_amt, sum_aaamt minus sum_asamt, as one more jcq row by re-using
   * the receipt's jcq record with a new paytype and amount. With SDC import, a positive difference
   * gives "09"; zero or negative gives "10" when SETTLEOVERALLOW is "2" and "09" otherwise,
   * keeping the sign. Without SDC import the paytype is "09" and the amount is negated, so 25
   * becomes -25.
   */
  private void sbrp672_create_over_under(Connection conn, JCQContent Lr_JCQ, BigDecimal _amt, Date _pdate) throws Exception {
    if (fsutil.eq(G_IMPORTSDC, "1")) {
      if (fsutil.gt(_amt, G_ZERO)) {
        Lr_JCQ.setPaytype("09");
        Lr_JCQ.setTotalamt(_amt);
      } else {
        if (fsutil.eq(G_SETTLEOVERALLOW, "1")) Lr_JCQ.setPaytype("09");
        else if (fsutil.eq(G_SETTLEOVERALLOW, "2")) Lr_JCQ.setPaytype("10");
        else Lr_JCQ.setPaytype("09");
        Lr_JCQ.setTotalamt(_amt);
      }
    } else {
      Lr_JCQ.setPaytype("09");
      _amt = _amt.multiply(BigDecimal.ONE.negate());
    }
 
    Lr_JCQ.setTotalamt(_amt);
    Lr_JCQ.setUseamt(Lr_JCQ.getTotalamt());
   
    prg_msg1 = "BRP672) insert jcq paytype=[" + Lr_JCQ.getPaytype() +"] Amt[" + FsUtility.numberFormat(Lr_JCQ.getUseamt(), 2) +"]";
    dumpLog(prg_msg1);
    Lr_JCQ.insert(conn);
    
    // Matches follow only a positive used amount: through sbrp672_createJRCQ09 with SDC import,
    // through sbrp672_create_jrcq otherwise. So without SDC import an s_amt of -25, negated to 25,
    // gets matches, while an s_amt of 25 does not.
    if (fsutil.eq(G_IMPORTSDC, "1")) {
      if (fsutil.gt(Lr_JCQ.getUseamt(), G_ZERO)) {
        prg_msg1 = "BRP672.1) insert jrcq paytype=[" + Lr_JCQ.getPaytype() +"] Amt[" + FsUtility.numberFormat(Lr_JCQ.getUseamt(), 2) +"]";
        dumpLog(prg_msg1);
        sbrp672_createJRCQ09(conn, Lr_JCQ);
      }
    } else {
      if (fsutil.gt(_amt, G_ZERO)) {
        prg_msg1 = "BRP672) insert jrcq paytype=[" + Lr_JCQ.getPaytype() +"] Amt[" + FsUtility.numberFormat(Lr_JCQ.getUseamt(), 2) +"]";
        dumpLog(prg_msg1);
        sbrp672_create_jrcq(conn, Lr_JCQ);
      }
    }
    
    // An msa row is written for "RV" receipts with paytype "10". In this method only the SDC
    // branch sets "10", for a difference not above zero, so the msa overamt is that used amount,
    // for example -25.
    if (fsutil.eq(Lr_JCQ.getRpreftype(),"RV") && fsutil.eq(Lr_JCQ.getPaytype(), "10"))
      create_msa(conn, Lr_JCQ, _pdate);
  }

  /**
   * Matches a positive over/under amount to the newest receipt line whose payamt can absorb it,
   * writing a match of exactly useamt. It then takes the same amount off that line's paytype '24'
   * match through Ex_UpdJRCQ2. For example, useamt 20 against a '24' match of 500 gives a new
   * match of 20 and leaves 480. When a line is found, the jcq record's useamt stays negated in
   * memory afterwards.
   */
  private void sbrp672_createJRCQ09(Connection conn, JCQContent Lr_JCQ) throws Exception {
    JRCQContent Lr_JRCQ = new JRCQContent();
    Lr_JRCQ.init(getGlobal());
    
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
    
    ResultSet rs_jrpd = C_SelJRPD4(conn, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), Lr_JCQ.getUseamt());
    if (rs_jrpd != null && rs_jrpd.next()) {
      Lr_JRPD.fetchResult(rs_jrpd);
      Lr_JRPD.setPayamt(Lr_JCQ.getUseamt());
      
      Lr_JRCQ = sbrp672_insert_jrcq(conn, Lr_JCQ, Lr_JRPD);
      Lr_JCQ.setUseamt(Lr_JCQ.getUseamt().multiply(BigDecimal.ONE.negate()));
      Ex_UpdJRCQ2(conn, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), Lr_JRPD.getReftype(), Lr_JRPD.getRefdate(), Lr_JRPD.getRefno(), Lr_JRPD.getSeqno(), Lr_JCQ.getUseamt());
    }
    rs_jrpd.close();
  } 

  /**
   * Uses payment info of type "X" for transtype1 "5" and "TRADE" otherwise. transtype1 must not be
   * null, because equals is called on it. loadRecPayInfo runs for the receipt's account before
   * each lookup.
   */
  private VTACCPAYMENTContent sbrp672_find_bankcode(Connection conn, JRPMContent jrpm_rec) throws Exception {
    String trxtype = null;
    if (jrpm_rec.getTranstype1().equals("5")) trxtype = "X";
    else trxtype = "TRADE";
    
    alib.loadRecPayInfo(conn, jrpm_rec.getAccount());
    return alib.getPaymentInfo(trxtype);
  } 
   
  /**
   * Builds a jrcq match from the jcq's bank and cheque fields and the line's keys, inserts it and
   * logs it with action "A" and old flag "0". A positive useamt is capped at the line's payamt,
   * while a zero or negative useamt is used as is.
   */
  private JRCQContent sbrp672_insert_jrcq(Connection conn, JCQContent Lr_JCQ, JRPDContent Lr_JRPD) throws Exception {
    JRCQContent Lr_JRCQ = new JRCQContent();
    Lr_JRCQ.init(getGlobal());
    Lr_JRCQ.setRpreftype(Lr_JRPD.getRpreftype());
    Lr_JRCQ.setRprefdate(Lr_JRPD.getRprefdate());
    Lr_JRCQ.setRprefno(Lr_JRPD.getRprefno());
    Lr_JRCQ.setPaytype(Lr_JCQ.getPaytype());
    Lr_JRCQ.setClearbankcode(Lr_JCQ.getClearbankcode());
    Lr_JRCQ.setBbankcode(Lr_JCQ.getBbankcode());
    Lr_JRCQ.setBbankbranchcode(Lr_JCQ.getBbankbranchcode());
    Lr_JRCQ.setBbankaccno(Lr_JCQ.getBbankaccno());
    Lr_JRCQ.setCbankcode(Lr_JCQ.getCbankcode());
    Lr_JRCQ.setCbankbranchcode(Lr_JCQ.getCbankbranchcode());
    Lr_JRCQ.setCbankaccno(Lr_JCQ.getCbankaccno());
    Lr_JRCQ.setTransactionno(Lr_JCQ.getTransactionno());
    Lr_JRCQ.setCdreftype(Lr_JCQ.getCdreftype());
    Lr_JRCQ.setCdrefdate(Lr_JCQ.getCdrefdate());
    Lr_JRCQ.setCdrefno(Lr_JCQ.getCdrefno());
    Lr_JRCQ.setReftype(Lr_JRPD.getReftype());
    Lr_JRCQ.setRefdate(Lr_JRPD.getRefdate());
    Lr_JRCQ.setRefno(Lr_JRPD.getRefno());
    Lr_JRCQ.setSeqno(Lr_JRPD.getSeqno());

    if (fsutil.gt(Lr_JCQ.getUseamt(), G_ZERO)) {
      if (fsutil.gt(Lr_JCQ.getUseamt(), Lr_JRPD.getPayamt()))
        Lr_JRCQ.setMatamt(Lr_JRPD.getPayamt());
      else 
        Lr_JRCQ.setMatamt(Lr_JCQ.getUseamt());
    } else {
      Lr_JRCQ.setMatamt(Lr_JCQ.getUseamt());
    } 

    Lr_JRCQ.insert(conn);
    prg_msg1 = "insert jrcq ChNo[" + Lr_JRCQ.getTransactionno() + "] matamt[" + Lr_JRCQ.getMatamt() + "] jrcq.cdrefno=" + Lr_JRCQ.getCdrefno() + " paytype=" + Lr_JRCQ.getPaytype();
    dumpLog(prg_msg1);

    sbrp672_insertLJRCQ(conn, Lr_JRCQ, "A", dblib.getMaxLogseqno(conn, "ljrcq"), "0");

    return Lr_JRCQ;
  }

  /**
   * Inserts one receipt line for a jcdd line, paying the smaller of _payamt and the jcdd remainamt
   * (1500 against a remainamt of 1000 gives 1000). Paid and return amounts start at zero, and the
   * line is logged with action "A".
   */
  private JRPDContent sbrp672_insert_jrpd(Connection conn, JCDDContent Lr_JCDD, String _rpreftype, Date _rprefdate, String _rprefno, int _rpseqno, BigDecimal _payamt) throws Exception {
    JRPDContent Lr_JRPD = new JRPDContent();
    Lr_JRPD.init(getGlobal());
  
    Lr_JRPD.setRpreftype(_rpreftype);
    Lr_JRPD.setRprefdate(_rprefdate);
    Lr_JRPD.setRprefno(_rprefno);
    Lr_JRPD.setRpseqno(_rpseqno);
    Lr_JRPD.setReftype(Lr_JCDD.getReftype());
    Lr_JRPD.setRefdate(Lr_JCDD.getRefdate());
    Lr_JRPD.setRefno(Lr_JCDD.getRefno());
    Lr_JRPD.setSeqno(Lr_JCDD.getSeqno());
    
    if (fsutil.gt(_payamt, Lr_JCDD.getRemainamt())) 
      Lr_JRPD.setPayamt(Lr_JCDD.getRemainamt());
    else
      Lr_JRPD.setPayamt(_payamt);

    Lr_JRPD.setPaidamt(G_ZERO);
    Lr_JRPD.setReturnamt(G_ZERO);
    Lr_JRPD.setXchgmkt(Lr_JCDD.getXchgmkt());
    Lr_JRPD.setTrxbranch(Lr_JCDD.getTrxbranch());
    Lr_JRPD.setTrxmktid(Lr_JCDD.getTrxmktid());
    Lr_JRPD.setTrxsettleid(Lr_JCDD.getTrxsettleid());
    Lr_JRPD.setTrxteamid(Lr_JCDD.getTrxteamid());
    Lr_JRPD.insert(conn);
  
    sbrp672_insertLJRPD(conn, Lr_JRPD, "A", dblib.getMaxLogseqno(conn, "ljrpd"), "0");

    prg_msg1 = "insert jrpd RP[" + Lr_JRPD.getRPRefer() + "] Ref[" + Lr_JRPD.getRefer() + "]" + Lr_JRPD.getSeqno() + " Amt[" + FsUtility.numberFormat(Lr_JRPD.getPayamt(),"###,###,##0.00") + "]";
    dumpLog(prg_msg1);
  
    return Lr_JRPD;
  }

  /**
   * Copies the match into an ljrcq row via retain. It stamps the current timestamp, user, branch,
   * program name, PS.KNDATE and the caller's action, old flag and sequence, which callers take
   * from dblib.getMaxLogseqno just before.
   */
  private void sbrp672_insertLJRCQ(Connection conn, JRCQContent jrcq_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception  {
    LJRCQContent ljrcq_rec = new LJRCQContent();
    ljrcq_rec.init(getGlobal());
    ljrcq_rec.retain(jrcq_rec);
    
    ljrcq_rec.setLogsysdate(fsutil.getCurrentTimestamp());
    ljrcq_rec.setLoguserid(getGlobal().getFsUser());
    ljrcq_rec.setLoguserbranch(getGlobal().getFsBranch());
    ljrcq_rec.setLogprogname(getProgname());
    ljrcq_rec.setLogeditdate(PS.KNDATE);
    ljrcq_rec.setLogaction(_logaction);
    ljrcq_rec.setLogoldflag(_logoldflag);
    ljrcq_rec.setLogseqno(_logseqno);

    ljrcq_rec.insert(conn);
  }

  /**
   * Follows the same pattern for receipt lines: action "A" with old flag "0" on insert, and "D"
   * with "1" on reversal.
   */
  private void sbrp672_insertLJRPD(Connection conn, JRPDContent jrpd_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception {
    LJRPDContent ljrpd_rec = new LJRPDContent();
    ljrpd_rec.init(getGlobal());
    ljrpd_rec.retain(jrpd_rec);

    ljrpd_rec.setLogsysdate(fsutil.getCurrentTimestamp());
    ljrpd_rec.setLoguserid(getGlobal().getFsUser());
    ljrpd_rec.setLoguserbranch(getGlobal().getFsBranch());
    ljrpd_rec.setLogprogname(getProgname());
    ljrpd_rec.setLogeditdate(PS.KNDATE);
    ljrpd_rec.setLogaction(_logaction);
    ljrpd_rec.setLogoldflag(_logoldflag);
    ljrpd_rec.setLogseqno(_logseqno);

    ljrpd_rec.insert(conn);
  }
  
  /**
   * FI/FO pass run at the end of post_receive when ETF is "1". It groups C_SelJRM3 rows by
   * document key and lateflag as post_receive does, but does not reverse or re-create earlier
   * receipts. It calls sbrp672_create_jrpd2 only for the first row of each run, which settles
   * every line of the document; later rows of the run only add to the AA/AS sums and get their
   * postdate.
   */
  private void sbrp672_post_receive2(Connection conn, Date _pdate) throws Exception {
    // Stays 0 until the first row of the current run has been booked, and is reset when the
    // previous run is closed.
    int isCreateJrpd = 0;
    
    JRMContent Lr_JRM = new JRMContent();
    Lr_JRM.init(getGlobal());
    /* -----
     * receipt source
     * ---------*/

    // keep last record of jrm
    JRMContent keep_jrm = new JRMContent();
    keep_jrm.init(getGlobal());
    
    // create jrpm
    JRPMContent Lr_JRPM = new JRPMContent();
    Lr_JRPM.init(getGlobal());
    
    JCQContent Lr_JCQ = new JCQContent();
    Lr_JCQ.init(getGlobal()); 
  
    String keep_rptype = null;
    Date keep_rpdate = null;
    String keep_rpno = null;
    
    int rp_seqno = 0;
    BigDecimal trade_amt = G_ZERO;
    
    BigDecimal sum_aaamt = G_ZERO;
    BigDecimal sum_asamt = G_ZERO;
    BigDecimal s_amt = G_ZERO;
    BigDecimal keepstamt = G_ZERO;
    
    BigDecimal payamt = G_ZERO;
    BigDecimal tpayamt = G_ZERO;

    prg_msg1 = "#-Step Post Create Receive Current Time : [" + fsutil.getCurrentTimestamp() + "]";
    dumpLog(prg_msg1);
    
    ResultSet rs_jrm = C_SelJRM3(conn, _pdate);
    while (rs_jrm.next()) {
      Lr_JRM.fetchResult(rs_jrm);
      
      if (keep_jrm.getCdrefdate() == null || !fsutil.eq(keep_jrm.getCdreftype(), Lr_JRM.getCdreftype()) 
              || !fsutil.eq(keep_jrm.getCdrefdate(), Lr_JRM.getCdrefdate()) 
              || !fsutil.eq(keep_jrm.getCdrefno(), Lr_JRM.getCdrefno())
              || !fsutil.eq(keep_jrm.getLateflag(), Lr_JRM.getLateflag())) {
        if (keep_jrm.getCdrefdate() != null) {
          // Closing the previous run: s_amt is the run's net shortfall, AA amounts minus AS
          // amounts.
          s_amt = sum_aaamt.subtract(sum_asamt);
      
          // Source = 1 สามารถ Settlement OverAmt ได้
          // Source = 0 ให้ settlement ตาม Record ไป
          if (fsutil.eq(G_IMPORTSDC, "0")) {
            tpayamt = trade_amt.add(s_amt);
          } else {
            // Over Allow เพิ่ม payamt ได้อีก
            if (fsutil.lt(s_amt, G_ZERO)) {
              tpayamt = trade_amt.subtract(s_amt);
            } else {
              tpayamt = trade_amt.subtract(s_amt);
            }
          }
              
          isCreateJrpd = 0;
      
          // The header is stored with trade_amt; tpayamt replaces payamt only in memory, so the
          // jcq row gets the adjusted amount.
          Lr_JRPM = sbrp672_create_jrpm(conn, keep_jrm, keep_rptype, keep_rpdate, keep_rpno, trade_amt, _pdate);
          Lr_JRPM.setPayamt(tpayamt);
      
          Lr_JCQ = sbrp672_create_jcq(conn, Lr_JRPM, _pdate, keep_jrm.getLateflag());
          sbrp672_create_jrcq(conn, Lr_JCQ);
          if (!fsutil.eq(s_amt, G_ZERO)) {
            sbrp672_create_over_under(conn, Lr_JCQ, s_amt, _pdate);
          }
        }
        
        // Each run gets a new receipt number, and its sequence starts again at 0.
        keep_rptype = G_receive_reftype;
        keep_rpdate = _pdate;
        keep_rpno = grefer.generateRefNo("#####", G_receive_reftype, String.valueOf(_pdate));
        rp_seqno = 0;
        
        trade_amt = G_ZERO;
      
        sum_aaamt = G_ZERO;
        sum_asamt = G_ZERO;
      }
      
      if (fsutil.eq(G_IMPORTSDC, "1")) {
        keepstamt = Lr_JRM.getStamt();
        // With SDC import, the gap between settled and expected amount moves into the sums and the
        // row is booked at its expected amount. A stamt of 1010 against an amt of 1000 adds 10 to
        // sum_asamt, and a stamt of 990 adds 10 to sum_aaamt.
        if (fsutil.gt(Lr_JRM.getStamt(), Lr_JRM.getAmt())) {
          // AS
          sum_asamt = sum_asamt.add(Lr_JRM.getStamt().subtract(Lr_JRM.getAmt()));
          Lr_JRM.setStamt(Lr_JRM.getAmt());
        } else if (fsutil.lt(Lr_JRM.getStamt(), Lr_JRM.getAmt())) {
          // AA
          sum_aaamt = sum_aaamt.add(Lr_JRM.getAmt().subtract(Lr_JRM.getStamt()));
          Lr_JRM.setStamt(Lr_JRM.getAmt());
        }
      }

      if (isCreateJrpd == 0) {
        HashMap jrpd_hash = sbrp672_create_jrpd2(conn, Lr_JRM, keep_rptype, keep_rpdate, keep_rpno, rp_seqno, _pdate);
        payamt = (BigDecimal)jrpd_hash.get("payamt");
        rp_seqno = (Integer)jrpd_hash.get("seqno");
          
        isCreateJrpd = 1;
        // trade_amt takes only the first row's adjusted stamt, because later rows of the run skip
        // this block.
        trade_amt = trade_amt.add(payamt);
      }
      
      // return keepstamt to jrm
      Lr_JRM.setStamt(keepstamt);
      // keep_jrm is refilled from the current database row, so it carries every column of the
      // run's last row, including lateflag, for the receipt built when the run closes.
      keep_jrm.fetchResult(rs_jrm);
      Ex_UpdJRM1(conn, _pdate, Lr_JRM);
    }
    rs_jrm.close();
    
    // Closes the last run after the loop, with the same steps as inside it.
    if (keep_jrm.getCdrefdate() != null) {
      s_amt = sum_aaamt.subtract(sum_asamt);

      // source = 1 can settlement overallow
      // source = 0 inport as is
      if (fsutil.eq(G_IMPORTSDC, "0")) {
        tpayamt = trade_amt.subtract(s_amt);
      } else {
        // over Allow add extra amount to payment
        if (fsutil.lt(s_amt, G_ZERO)) {
          tpayamt = trade_amt.subtract(s_amt);
        } else {
          tpayamt = trade_amt.subtract(s_amt);
        }
      }

      Lr_JRPM = sbrp672_create_jrpm(conn, keep_jrm, keep_rptype, keep_rpdate, keep_rpno, trade_amt, _pdate);
      Lr_JRPM.setPayamt(tpayamt);
      
      Lr_JCQ = sbrp672_create_jcq(conn, Lr_JRPM, _pdate, keep_jrm.getLateflag());
      sbrp672_create_jrcq(conn, Lr_JCQ);
      
      if (!fsutil.eq(s_amt, G_ZERO)) sbrp672_create_over_under(conn, Lr_JCQ, s_amt, _pdate);
    }
  }

  /**
   * Rebuilds each receipt of the document marked 'T' by sbrp672_clear_receivechq against the
   * current balances, which already include the new receipt. Lines are re-inserted over jcdd lines
   * with remainamt above zero until the receipt's payamt is used up. The receipt's cheques are
   * then matched to those lines and the mark is reset to '0'. Finally the jcdm totals are
   * recomputed from the lines.
   */
  private void sbrp672_re_receivechq(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    JRPMContent Lr_JRPM = new JRPMContent();
    Lr_JRPM.init(getGlobal());
    
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    
    JCQContent Lr_JCQ = new JCQContent();
    Lr_JCQ.init(getGlobal());
  
    JRPDContent[] La_JRPD = new JRPDContent[2000];

    int i = 0;
    int j = 0;
    BigDecimal chq_useamt = G_ZERO;
    BigDecimal jrcq_matamt = G_ZERO;
  
    ResultSet rs_jcdd = null;
    ResultSet rs_jcq = null;
    
    ResultSet rs_jrpm = C_SelJRPM2(conn, _cdreftype, _cdrefdate, _cdrefno);
    while (rs_jrpm.next()) {
      Lr_JRPM.fetchResult(rs_jrpm);
    
      // Sequence numbers restart at 1 for each receipt, since its old lines were deleted in
      // sbrp672_clear_receivechq.
      i = 0;
      prg_msg1 = "Re-create [" + Lr_JRPM.getRPRefer() + "] Amt =" + Lr_JRPM.getPayamt();
      dumpLog(prg_msg1);
      
      rs_jcdd = C_SelJCDD2(conn, Lr_JRPM.getCdreftype(), Lr_JRPM.getCdrefdate(), Lr_JRPM.getCdrefno());
      while (rs_jcdd.next()) {
        Lr_JCDD.fetchResult(rs_jcdd);
        
        if (fsutil.gt(Lr_JCDD.getRemainamt(), G_ZERO)) {
          i++;
          // Each line pays the smaller of the receipt's remaining payamt and the jcdd remainamt: a
          // receipt of 1500 over lines with remainamt 1000 and 800 gives lines of 1000 and 500.
          La_JRPD[i] = sbrp672_insert_jrpd(conn, Lr_JCDD, Lr_JRPM.getRpreftype(), Lr_JRPM.getRprefdate(), Lr_JRPM.getRprefno(), i, Lr_JRPM.getPayamt());
          Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().subtract(La_JRPD[i].getPayamt()));
          if (fsutil.lt(Lr_JCDD.getRemainamt(), G_ZERO)) {
            Lr_JCDD.setRemainamt(G_ZERO);
          }
          
          // reduce due remain amount when the receipt is due-posted
          if (Lr_JRPM.getDuepostdate() != null) {
            Lr_JCDD.setDueremainamt(Lr_JCDD.getDueremainamt().subtract(La_JRPD[i].getPayamt()));
            if (fsutil.lt(Lr_JCDD.getDueremainamt(), G_ZERO)) {
              Lr_JCDD.setDueremainamt(G_ZERO);
            }
          }
          Ex_UpdJCDD2(conn, Lr_JCDD);
          
          Lr_JRPM.setPayamt(Lr_JRPM.getPayamt().subtract(La_JRPD[i].getPayamt()));
          // Stops at the line that uses up the receipt, leaving later jcdd lines untouched. The
          // in-memory payamt here is only a running balance.
          if (fsutil.le(Lr_JRPM.getPayamt(), G_ZERO)) break;
        }
      }
      rs_jcdd.close();
      
      // find receipt chq tablie for insert in jrcq
      chq_useamt = G_ZERO;
      
      rs_jcq = C_SelJCQ2(conn, Lr_JRPM.getCdreftype(), Lr_JRPM.getCdrefdate(), Lr_JRPM.getCdrefno(),
                         Lr_JRPM.getAccount(), Lr_JRPM.getRpreftype(), Lr_JRPM.getRprefdate(), Lr_JRPM.getRprefno());
      while (rs_jcq.next()) {
        Lr_JCQ.fetchResult(rs_jcq);
        // chq_useamt carries over from one cheque to the next, so an amount one cheque could not
        // place is offered again with the next cheque.
        chq_useamt = chq_useamt.add(Lr_JCQ.getUseamt());
        
        j = 0;
        while (j < i && !fsutil.eq(chq_useamt, G_ZERO)) {
          j++;
          // Lines already fully matched, with payamt down to zero, are skipped. Each match lowers
          // both the line's open amount and the cheque amount by the matched amount.
          if (!fsutil.eq(La_JRPD[j].getPayamt(), G_ZERO)) {
            jrcq_matamt = sbrp672_reinsert_jrcq(conn, Lr_JCQ, La_JRPD[j]);
            
            La_JRPD[j].setPayamt(La_JRPD[j].getPayamt().subtract(jrcq_matamt));
            chq_useamt = chq_useamt.subtract(jrcq_matamt);
          }
        }
      }
      rs_jcq.close();
      
      // An amount left after all lines is only logged as a warning; no match is written for it.
      if (!fsutil.eq(chq_useamt, G_ZERO)) {
        prg_msg1 = "Left useamt = " + chq_useamt + " not inserted into jrcq.";
        dumpLog("Warning! "+prg_msg1);
      }
      
      Ex_UpdJRPM2(conn, Lr_JRPM.getCdreftype(), Lr_JRPM.getCdrefdate(), Lr_JRPM.getCdrefno(), Lr_JRPM.getPrintflag(), 
                        Lr_JRPM.getAccount(), Lr_JRPM.getRpreftype(), Lr_JRPM.getRprefdate(), Lr_JRPM.getRprefno());
    }
    rs_jrpm.close();
  
    // calcuate jcdm.dueamt and jcdm.chqpassamt
    sbrp672_update_jcdm(conn, _cdreftype, _cdrefdate, _cdrefno);
  }

  /**
   * Inserts the match and, for a posted cheque, lowers the jcdd line's cheque-pass remaining
   * amount by the matched amount, not below zero. It returns the matched amount so the caller can
   * reduce its balances.
   */
  private BigDecimal sbrp672_reinsert_jrcq(Connection conn, JCQContent Lr_JCQ, JRPDContent Lr_JRPD) throws Exception {
    JRCQContent Lr_JRCQ = new JRCQContent();
    Lr_JRCQ.init(getGlobal());
    
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    
    Lr_JRCQ = sbrp672_insert_jrcq(conn, Lr_JCQ, Lr_JRPD);
    
    if (Lr_JCQ.getPostdate() != null) {
      ResultSet rs_jcdd = C_SelJCDD1(conn, Lr_JCQ.getCdreftype(), Lr_JCQ.getCdrefdate(), Lr_JCQ.getCdrefno(), Lr_JRCQ.getReftype(), Lr_JRCQ.getRefdate(), Lr_JRCQ.getRefno(), Lr_JRCQ.getSeqno());
      if (rs_jcdd != null && rs_jcdd.next()) {
        Lr_JCDD.fetchResult(rs_jcdd);
        Lr_JCDD.setChqpassremainamt(Lr_JCDD.getChqpassremainamt().subtract(Lr_JRCQ.getMatamt()));
        if (fsutil.lt(Lr_JCDD.getChqpassremainamt(), G_ZERO)) {
          Lr_JCDD.setChqpassremainamt(G_ZERO);
        }
    
        Ex_UpdJCDD3(conn, Lr_JCDD);
      }
    }
  
    return Lr_JRCQ.getMatamt();
  }

  /**
   * Gives a reversed line's payamt back to its jcdd line, capped at the line's amt: a remainamt of
   * 300 plus 800 on an amt of 1000 gives 1000. dueremainamt is restored the same way only when
   * _duepassamt is above zero, which happens for a due-posted receipt.
   */
  private void sbrp672_reverse_jcdd(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, JRPDContent Lr_JRPD, BigDecimal _duepassamt) throws Exception {
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
    
    ResultSet rs_jcdd = C_SelJCDD1(conn, _cdreftype, _cdrefdate, _cdrefno, Lr_JRPD.getReftype(), Lr_JRPD.getRefdate(), Lr_JRPD.getRefno(), Lr_JRPD.getSeqno());
    if (rs_jcdd != null && rs_jcdd.next()) {
      Lr_JCDD.fetchResult(rs_jcdd);

      Lr_JCDD.setRemainamt(Lr_JCDD.getRemainamt().add(Lr_JRPD.getPayamt()));
      if (fsutil.gt(Lr_JCDD.getRemainamt(), Lr_JCDD.getAmt())) {
        Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
      }
    
      if (fsutil.gt(_duepassamt, G_ZERO)) {
        Lr_JCDD.setDueremainamt(Lr_JCDD.getDueremainamt().add(Lr_JRPD.getPayamt()));
        if (fsutil.gt(Lr_JCDD.getDueremainamt(), Lr_JCDD.getAmt())) {
          Lr_JCDD.setDueremainamt(Lr_JCDD.getAmt());
        }
      }
    
      Ex_UpdJCDD2(conn, Lr_JCDD);
    }
  
    rs_jcdd.close();
  }

  /**
   * Adds the receipt's payamt and the summed due and cheque-pass amounts back to the header, caps
   * each at amt and writes all three.
   */
  private void sbrp672_reverse_jcdm(Connection conn, JRPMContent Lr_JRPM, BigDecimal _duepassamt, BigDecimal _chqpassamt) throws Exception {
    JCDMContent Lr_JCDM = new JCDMContent();
    Lr_JCDM.init(getGlobal());
    ResultSet rs_jcdm = C_SelJCDM1(conn, Lr_JRPM.getCdreftype(), Lr_JRPM.getCdrefdate(), Lr_JRPM.getCdrefno());
    
    if (rs_jcdm != null && rs_jcdm.next()) {
      Lr_JCDM.fetchResult(rs_jcdm);
    
      Lr_JCDM.setRemainamt(Lr_JCDM.getRemainamt().add(Lr_JRPM.getPayamt()));
      Lr_JCDM.setDueremainamt(Lr_JCDM.getDueremainamt().add(_duepassamt));
      Lr_JCDM.setChqpassremainamt(Lr_JCDM.getChqpassremainamt().add(_chqpassamt));
      
      if (fsutil.gt(Lr_JCDM.getRemainamt(), Lr_JCDM.getAmt())) Lr_JCDM.setRemainamt(Lr_JCDM.getAmt());
      if (fsutil.gt(Lr_JCDM.getDueremainamt(), Lr_JCDM.getAmt())) Lr_JCDM.setDueremainamt(Lr_JCDM.getAmt());
      if (fsutil.gt(Lr_JCDM.getChqpassremainamt(), Lr_JCDM.getAmt())) Lr_JCDM.setChqpassremainamt(Lr_JCDM.getAmt());
      
      Ex_UpdJCDM2(conn, Lr_JCDM.getRemainamt(), Lr_JCDM.getDueremainamt(), Lr_JCDM.getChqpassremainamt(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno());
    }
    rs_jcdm.close();
  }

  /**
   * Logs every match of this cheque's paytype with action "D". For a posted cheque (_chqpassamt
   * above zero) whose bank, branch and transaction number match, a null on the jcq side matching
   * anything, the matched amount goes back to the jcdd line's cheque-pass remaining amount, capped
   * at amt. The matches themselves are deleted afterwards by Ex_DelJRCQ1.
   */
  private void sbrp672_reverse_jrcq(Connection conn, JCQContent Lr_JCQ, BigDecimal _chqpassamt) throws Exception {
    JRCQContent Lr_JRCQ = new JRCQContent();
    Lr_JRCQ.init(getGlobal());
    
    JCDDContent Lr_JCDD = new JCDDContent();
    Lr_JCDD.init(getGlobal());
  
    int jrcq_logseqno = 0;
    ResultSet rs_jcdd = null;
    ResultSet rs_jrcq = C_SelJRCQ1(conn, Lr_JCQ.getRpreftype(), Lr_JCQ.getRprefdate(), Lr_JCQ.getRprefno(), 
                                         Lr_JCQ.getCdreftype(), Lr_JCQ.getCdrefdate(), Lr_JCQ.getCdrefno(), Lr_JCQ.getPaytype());
    while (rs_jrcq.next()) {
      Lr_JRCQ.fetchResult(rs_jrcq);

      if (fsutil.gt(_chqpassamt, G_ZERO) && 
          (Lr_JCQ.getCbankcode() == null || fsutil.eq(Lr_JRCQ.getCbankcode(), Lr_JCQ.getCbankcode())) &&
          (Lr_JCQ.getCbankbranchcode() == null || fsutil.eq(Lr_JRCQ.getCbankbranchcode(), Lr_JCQ.getCbankbranchcode()))
          && (Lr_JCQ.getTransactionno() == null || fsutil.eq(Lr_JRCQ.getTransactionno(), Lr_JCQ.getTransactionno())))  {
        rs_jcdd = C_SelJCDD1(conn, Lr_JCQ.getCdreftype(), Lr_JCQ.getCdrefdate(), Lr_JCQ.getCdrefno(), Lr_JRCQ.getReftype(), Lr_JRCQ.getRefdate(), Lr_JRCQ.getRefno(), Lr_JRCQ.getSeqno());
        if (rs_jcdd != null && rs_jcdd.next()) {
          Lr_JCDD.fetchResult(rs_jcdd);
          Lr_JCDD.setChqpassremainamt(Lr_JCDD.getChqpassremainamt().add(Lr_JRCQ.getMatamt()));
          if (fsutil.gt(Lr_JCDD.getChqpassremainamt(), Lr_JCDD.getAmt())) {
            Lr_JCDD.setChqpassremainamt(Lr_JCDD.getAmt());
          }
          
          Ex_UpdJCDD3(conn, Lr_JCDD);
        }
      }
      jrcq_logseqno = dblib.getMaxLogseqno(conn, "ljrcq");
      sbrp672_insertLJRCQ(conn, Lr_JRCQ, "D", jrcq_logseqno, "1");
    }
    rs_jrcq.close();
  }

  /**
   * Recomputes the header's three remaining amounts as sums over its jcdd lines, taking null or
   * negative sums as zero. The header is updated only if it exists.
   */
  private void sbrp672_update_jcdm(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    JCDMContent Lr_JCDM = new JCDMContent();
    Lr_JCDM.init(getGlobal());
    
    BigDecimal amt1 = G_ZERO;
    BigDecimal amt2 = G_ZERO;
    BigDecimal amt3 = G_ZERO;
    
    ResultSet rs_jcdd = C_SelJCDD3(conn, _cdreftype, _cdrefdate, _cdrefno);
    if (rs_jcdd != null && rs_jcdd.next()) {
      amt1 = rs_jcdd.getBigDecimal(1);
      amt2 = rs_jcdd.getBigDecimal(2);
      amt3 = rs_jcdd.getBigDecimal(3);
      
      if (amt1 == null || fsutil.lt(amt1, G_ZERO)) amt1 = G_ZERO;
      if (amt2 == null || fsutil.lt(amt2, G_ZERO)) amt2 = G_ZERO;
      if (amt3 == null || fsutil.lt(amt3, G_ZERO)) amt3 = G_ZERO;
      
      ResultSet rs_jcdm = C_SelJCDM1(conn, _cdreftype, _cdrefdate, _cdrefno);
      if (rs_jcdm != null && rs_jcdm.next()) {
        Lr_JCDM.fetchResult(rs_jcdm);
        Ex_UpdJCDM2(conn, amt1, amt2, amt3, _cdreftype, _cdrefdate, _cdrefno);
      }
      rs_jcdm.close();
    }
    rs_jcdd.close();
  }

  /**
   * Records a receipt's over/under amount in msa, with remainamt equal to overamt and returnamt
   * zero. The remark carries the paytype and the posting date.
   */
  public void create_msa(Connection conn, JCQContent Lr_JCQ, Date _pdate) throws Exception {
    MSAContent Lr_MSA = new MSAContent();
    Lr_MSA.init(getGlobal());
    
    Lr_MSA.setRpreftype(Lr_JCQ.getRpreftype());
    Lr_MSA.setRprefdate(Lr_JCQ.getRprefdate());
    Lr_MSA.setRprefno(Lr_JCQ.getRprefno());
    Lr_MSA.setCustacct(Lr_JCQ.getCustacct());
    Lr_MSA.setCustcode(Lr_JCQ.getCustcode());
    Lr_MSA.setAccount(Lr_JCQ.getAccount());
    Lr_MSA.setOveramt(Lr_JCQ.getUseamt());
    Lr_MSA.setRemainamt(Lr_MSA.getOveramt());
    Lr_MSA.setReturnamt(G_ZERO);
    Lr_MSA.setRemark("Post Confirm Settle. paytype="+Lr_JCQ.getPaytype()+" "+bformat.formatDate(_pdate, "dd/MM/yyyy"));

    Lr_MSA.insert(conn);
  
    prg_msg1 = "insert msa RP[" + Lr_MSA.getRpreftype() + " " + bformat.formatDate(Lr_MSA.getRprefdate(), "yyyyMMdd") + Lr_MSA.getRprefno() + "] overamt[" + Lr_MSA.getOveramt() + "]";
    dumpLog(prg_msg1);
  }

  @Override
  public String fetchVersion() {
    // Appends this class's revision line to the base unit's version text.
    return super.fetchVersion()+ SBRP672S1.class +
           "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Must run before post_receive. It assigns PS, which prepareTCC2 and the log rows read, rebuilds
   * alib with the global bean and loads the settings.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    alib = new AccountLibrary(this.getGlobal());
    prepareTCC2(conn);
  }

  /**
   * Main posting pass for _pdate. Rows from C_SelJRM1 are taken in runs of the same document key
   * and lateflag. At the start of each run, receipts already tied to the document and touched by
   * today's rows are reversed. Each row is then booked by sbrp672_create_jrpd (AA and AS rows only
   * feed the difference sums) and marked posted. When a run ends, its header, jcq, jrcq and any
   * over/under row are written, and the reversed receipts are rebuilt on top.
   */
  public void post_receive(Connection conn, Date _pdate) throws Exception {
    JRMContent Lr_JRM = new JRMContent();
    Lr_JRM.init(getGlobal());
    /* -----
    * receipt source
    * ---------*/
    
    // keep last record of jrm
    JRMContent keep_jrm = new JRMContent();
    keep_jrm.init(getGlobal());
    
    JCQContent Lr_JCQ = new JCQContent();
    Lr_JCQ.init(getGlobal());
    
    JRPMContent Lr_JRPM = new JRPMContent();
    Lr_JRPM.init(getGlobal());
    
    String keep_rptype = null;
    Date keep_rpdate = null;
    String keep_rpno = null;
         
    int rp_seqno = 0;
    BigDecimal trade_amt = G_ZERO;
    
    BigDecimal sum_aaamt = G_ZERO;
    BigDecimal sum_asamt = G_ZERO;
    BigDecimal s_amt = G_ZERO;
    BigDecimal tpayamt = G_ZERO;
    
    BigDecimal keepstamt = G_ZERO;
    BigDecimal payamt = G_ZERO;
    
    prg_msg1 = "#-Step Post Create Receive Current Time : [" + fsutil.getCurrentTimestamp() + "]";
    dumpLog(prg_msg1);
    
    ResultSet rs_jrm = C_SelJRM1(conn, _pdate);
    while (rs_jrm.next()) {
      Lr_JRM.fetchResult(rs_jrm);
      
      if (keep_jrm.getCdrefdate() == null || !fsutil.eq(keep_jrm.getCdreftype(), Lr_JRM.getCdreftype()) 
          || !fsutil.eq(keep_jrm.getCdrefdate(), Lr_JRM.getCdrefdate()) 
          || !fsutil.eq(keep_jrm.getCdrefno(), Lr_JRM.getCdrefno())
          || !fsutil.eq(keep_jrm.getLateflag(), Lr_JRM.getLateflag())) {

        if (keep_jrm.getCdrefdate() != null) {
          // s_amt is the run's net shortfall, AA minus AS. With trade_amt 1000 and s_amt 10,
          // tpayamt is 1010 without SDC import and 990 with it.
          s_amt = sum_aaamt.subtract(sum_asamt);
      
          // source = 1 can settlement overallow
          // source = 0 inport as is
          if (fsutil.eq(G_IMPORTSDC, "0")) {
            tpayamt = trade_amt.add(s_amt);
          } else {
            tpayamt = trade_amt.subtract(s_amt);
          }
      
          // The header row is stored with trade_amt. Only the in-memory copy takes tpayamt, which
          // sbrp672_create_jcq uses as the cheque amount.
          Lr_JRPM = sbrp672_create_jrpm(conn, keep_jrm, keep_rptype, keep_rpdate, keep_rpno, trade_amt, _pdate);
          Lr_JRPM.setPayamt(tpayamt);
      
          Lr_JCQ = sbrp672_create_jcq(conn, Lr_JRPM, _pdate, keep_jrm.getLateflag());
          sbrp672_create_jrcq(conn, Lr_JCQ);
          
          if (!fsutil.eq(s_amt, G_ZERO)) {
            sbrp672_create_over_under(conn, Lr_JCQ, s_amt, _pdate);
          }
      
          // Rebuilds the receipts reversed when this run began, now that the new receipt has
          // reduced the balances.
          sbrp672_re_receivechq(conn, keep_jrm.getCdreftype(), keep_jrm.getCdrefdate(), keep_jrm.getCdrefno());
        }
        
        // make new value 
        keep_rptype = G_receive_reftype;
        keep_rpdate = _pdate;
        // New receipt number for the run; its sequence restarts at 0.
        keep_rpno = grefer.generateRefNo("#####", G_receive_reftype, String.valueOf(_pdate));
        rp_seqno = 0;
        
        trade_amt = G_ZERO;
      
        sum_aaamt = G_ZERO;
        sum_asamt = G_ZERO;
      
        // Older receipts of the document that starts this run are reversed before any of its rows
        // is booked, so their amounts are back in jcdd and jcdm first.
        sbrp672_clear_receivechq(conn, Lr_JRM.getCdreftype(), Lr_JRM.getCdrefdate(), Lr_JRM.getCdrefno(), _pdate);
      }
    
      // AA and AS rows carry only adjustment amounts: they add to the sums and create no receipt
      // line.
      if (fsutil.eq(Lr_JRM.getReftype(), "AA")) sum_aaamt = sum_aaamt.add(Lr_JRM.getStamt());
      else if (fsutil.eq(Lr_JRM.getReftype(), "AS")) sum_asamt = sum_asamt.add(Lr_JRM.getStamt());
      else {
        if (fsutil.eq(G_IMPORTSDC, "1")) {
          keepstamt = Lr_JRM.getStamt();
        
          // With SDC import, the row is booked at its expected amount and the gap goes to the
          // sums. A stamt of 990 on an amt of 1000 adds 10 to sum_aaamt, and a stamt of 1010 adds
          // 10 to sum_asamt.
          if (fsutil.gt(Lr_JRM.getStamt(), Lr_JRM.getAmt())) {
            sum_asamt = sum_asamt.add(Lr_JRM.getStamt().subtract(Lr_JRM.getAmt()));
            Lr_JRM.setStamt(Lr_JRM.getAmt());              
          } else if (fsutil.lt(Lr_JRM.getStamt(), Lr_JRM.getAmt())) {
            sum_aaamt = sum_aaamt.add(Lr_JRM.getAmt().subtract(Lr_JRM.getStamt()));
            Lr_JRM.setStamt(Lr_JRM.getAmt());
          }
        }
        
        HashMap jrpd_hash = sbrp672_create_jrpd(conn, Lr_JRM, keep_rptype, keep_rpdate, keep_rpno, rp_seqno, _pdate);
        payamt = (BigDecimal)jrpd_hash.get("payamt");
        rp_seqno = (Integer)jrpd_hash.get("seqno");
        // trade_amt sums the stamt of each booked row, as returned in the map.
        trade_amt = trade_amt.add(payamt);
        
        // Puts back the stamt saved above. Ex_UpdJRM1 writes only the postdate, so this changes
        // the in-memory record only.
        Lr_JRM.setStamt(keepstamt);
      }
      
      // Only the key fields and lateflag are copied, which is what the run test,
      // sbrp672_create_jrpm, sbrp672_create_jcq and sbrp672_re_receivechq read from keep_jrm.
      keep_jrm.setCdreftype(Lr_JRM.getCdreftype());
      keep_jrm.setCdrefdate(Lr_JRM.getCdrefdate());
      keep_jrm.setCdrefno(Lr_JRM.getCdrefno());
      keep_jrm.setReftype(Lr_JRM.getReftype());
      keep_jrm.setRefdate(Lr_JRM.getRefdate());
      keep_jrm.setRefno(Lr_JRM.getRefno());
      keep_jrm.setLateflag(Lr_JRM.getLateflag());
      
      // Each row is marked posted as soon as it is booked, within the same pass.
      Ex_UpdJRM1(conn, _pdate, Lr_JRM);
    }
    rs_jrm.close();
    
    // Closes the last run after the loop, with the same steps as inside it, including the rebuild
    // of reversed receipts.
    if (keep_jrm.getCdrefdate() != null) {
      s_amt = sum_aaamt.subtract(sum_asamt);
  
      // source = 1 can settlement overallow
      // source = 0 inport as is
      if (fsutil.eq(G_IMPORTSDC, "0")) {
        tpayamt = trade_amt.add(s_amt);
      } else {
        tpayamt = trade_amt.subtract(s_amt);
      }
  
      Lr_JRPM = sbrp672_create_jrpm(conn, keep_jrm, keep_rptype, keep_rpdate, keep_rpno, trade_amt, _pdate);
      Lr_JRPM.setPayamt(tpayamt);
  
      Lr_JCQ = sbrp672_create_jcq(conn, Lr_JRPM, _pdate, keep_jrm.getLateflag());
      sbrp672_create_jrcq(conn, Lr_JCQ);
      
      if (!fsutil.eq(s_amt, G_ZERO)) {
        sbrp672_create_over_under(conn, Lr_JCQ, s_amt, _pdate);
      }
  
      sbrp672_re_receivechq(conn, keep_jrm.getCdreftype(), keep_jrm.getCdrefdate(), keep_jrm.getCdrefno());
    }
  
    if (fsutil.eq(G_CUSTODIANETF, "1")) sbrp672_post_receive2(conn, _pdate);
  }
}
