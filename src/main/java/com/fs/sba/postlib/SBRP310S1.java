/*
 * Posts due cheques and auto-confirms receipt and payment cheques by running KnSQL statements
 * against the jrpm, jrpd, jcq, jcdd and jcdm tables. The inherited post flag sets the scope: "3"
 * targets the single rp reference held in this unit's properties, "4" targets one account, and
 * other values use effective-date or type filters. initial must run before the posting methods,
 * because it sets PS and configures sbrp320, which post_duecheque uses for clear-redeem entries.
 * post_duecheque walks pending jrpm headers, then their jrpd details, then the matching jcdd rows,
 * reducing remaining amounts before it stamps the header and reduces jcdm.
 * post_autoconfirm_receive first builds a comma list of pay types that need no cheque print, then
 * flags matching jcq and jrpm rows as posted.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JRPDContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

public class SBRP310S1 extends SBAPostUnit {

  /**
   * Replaced in initial by an instance that shares this unit's global bean and user settings; it
   * is used only for gen_clearredeem in post_duecheque.
   */
  private SBRP320S1 sbrp320 = new SBRP320S1();

  /**
   * Scratch text for the next dumpLog call.
   */
  private String prg_msg1 = null;

  /**
   * Used as the starting total for summing pay amounts and as the threshold for negative
   * remainders.
   */
  private BigDecimal G_ZERO = BigDecimal.ZERO;

  /**
   * Comma-separated pay types built by sbrp310_set_unchkprint; it is never cleared, so a second
   * call on the same instance appends the same types again.
   */
  private String G_unchkprint_paytype = "";

  public SBRP310S1() {
    // Delegates with a null global bean.
    this(null);
  }

  public SBRP310S1(GlobalBean global) {
    super("SBRP310S1");
    setGlobalBean(global);
  }

  /**
   * Returns every jcdd row of the header's cd reference with a positive s_amt, in reference order;
   * post_duecheque generates one clear-redeem entry per row.
   */
  private ResultSet C_SelJCDD2(Connection conn, JRPMContent jrpm_rec) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcdd ");
    knsql.append(" where s_cdrefdate     = ?cdrefdate ");
    knsql.append("   and s_cdrefno       = ?cdrefno ");
    knsql.append("   and s_cdreftype     = ?cdreftype ");
    knsql.append("    and s_amt       > 0 ");
    knsql.append("  order by s_reftype,s_refdate,s_refno,s_seqno ");
    knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
    return knsql.executeQuery(conn);
  }

  /**
   * Counts jcdm rows whose remaining amount lies in the range (0, _payamt]; for example, a
   * remainder of 500 is counted for a payment of 500 but not for 400. It returns 0 when the query
   * yields no row.
   */
  private int C_SelJCDM1(Connection conn, JRPMContent jrpm_rec, BigDecimal _payamt) throws Exception {
    int result = 0;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) count_jcdm ");
    knsql.append("  from jcdm ");
    knsql.append(" where s_cdrefdate     = ?cdrefdate ");
    knsql.append("   and s_cdrefno       = ?cdrefno ");
    knsql.append("   and s_cdreftype     = ?cdreftype ");
    knsql.append("   and s_dueremainamt <= ?dueremainamt ");
    knsql.append("   and s_dueremainamt  > 0 ");
    knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
    knsql.setParameter("dueremainamt", _payamt);
    ResultSet rs = knsql.executeQuery(conn);
    if ((rs != null) && (rs.next())) {
      result = rs.getInt("count_jcdm");
    }
    rs.close();
    return result;
  }

  /**
   * Counts cheques of the header's rp reference that are posted (flag '1' or '9'); post_duecheque
   * skips non-PV headers when this count is zero.
   */
  private int C_SelJCQ1(Connection conn, JRPMContent jrpm_rec, java.sql.Date _pdate)
      throws Exception {
    int result = 0;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) count_jcq ");
    knsql.append("  from jcq ");
    knsql.append(" where s_rprefdate = ?rprefdate ");
    knsql.append("   and s_rprefno   = ?rprefno ");
    knsql.append("   and s_rpreftype = ?rpreftype ");
    knsql.append("   and s_postflag in ('1','9') ");
    // Post flag 4 ignores the effective date
    if (!fsutil.eq(getPostflag(), "4")) {
      knsql.append("   and s_effdate  <= ?pdate ");
      knsql.setParameter("pdate", _pdate);
    }
    knsql.setParameter("rprefdate", jrpm_rec.getRprefdate());
    knsql.setParameter("rprefno", jrpm_rec.getRprefno());
    knsql.setParameter("rpreftype", jrpm_rec.getRpreftype());

    ResultSet rs = knsql.executeQuery(conn);
    if ((rs != null) && (rs.next())) {
      result = rs.getInt("count_jcq");
    }
    rs.close();
    return result;
  }

  /**
   * Selects cheques not yet posted; flag "3" narrows to the property rp reference, other flags
   * take RV cheques, and flag "4" swaps the effective-date filter for an account filter.
   */
  private ResultSet C_SelJCQ2(Connection conn, java.sql.Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_rpreftype,s_rprefdate,s_rprefno,s_paytype ");
    knsql.append("  from jcq ");
    if (fsutil.eq(getPostflag(), "3")) {
      knsql.append(" where s_rprefdate = ?rprefdate ");
      knsql.append("   and s_rprefno   = ?rprefno ");
      knsql.append("   and s_rpreftype = ?rpreftype ");
      knsql.setParameter("rprefdate", getRprefdate());
      knsql.setParameter("rprefno", getRprefno());
      knsql.setParameter("rpreftype", getRpreftype());
    } else {
      knsql.append(" where s_rpreftype = 'RV' ");
    }
    if (!fsutil.eq(getPostflag(), "4")) {
      knsql.append("   and s_effdate  <= ?pdate ");
      knsql.setParameter("pdate", _pdate);
    } else {
      knsql.append("   and s_account   = ?account ");
      knsql.setParameter("account", getAccount());
    }
    // The explicit null test is required because in SQL a comparison with NULL is not true, so
    // rows with a null flag would otherwise be dropped.
    knsql.append("   and (s_postflag <> '1' or s_postflag is null) ");
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the header's detail lines ordered by reference.
   */
  private ResultSet C_SelJRPD1(Connection conn, java.sql.Date _pdate, JRPMContent jrpm_rec)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jrpd ");
    knsql.append("  where s_rpreftype = ?rpreftype ");
    knsql.append("    and s_rprefdate = ?rprefdate ");
    knsql.append("    and s_rprefno   = ?rprefno ");
    knsql.append("  order by s_reftype,s_refdate,s_refno ");
    knsql.setParameter("rpreftype", jrpm_rec.getRpreftype());
    knsql.setParameter("rprefdate", jrpm_rec.getRprefdate());
    knsql.setParameter("rprefno", jrpm_rec.getRprefno());
    return knsql.executeQuery(conn);
  }

  /**
   * Selects headers with no due post date yet and a due post flag of '1' or '9'; once Ex_UpdJRPM4
   * stamps a header, it is no longer returned.
   */
  private ResultSet C_SelJRPM1(Connection conn) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jrpm");
    knsql.append(" where s_duepostdate is null");
    knsql.append("   and s_duepostflag in ('1', '9') ");

    // Flag "0" takes all RV and PV headers, "3" takes one reference, and "4" takes RV headers of
    // one account.
    if (fsutil.eq(getPostflag(), "0")) {
      knsql.append("    and s_rpreftype in ('RV', 'PV') ");
    } else if (fsutil.eq(getPostflag(), "3")) {
      knsql.append("   and s_rprefdate = ?rprefdate ");
      knsql.append("   and s_rprefno   = ?rprefno ");
      knsql.append("   and s_rpreftype = ?rpreftype ");

      knsql.setParameter("rprefdate", getRprefdate());
      knsql.setParameter("rprefno", getRprefno());
      knsql.setParameter("rpreftype", getRpreftype());
    } else if (fsutil.eq(getPostflag(), "4")) {
      knsql.append("   and s_rpreftype = 'RV' ");
      knsql.append("   and s_account   = ?account ");

      knsql.setParameter("account", getAccount());
    } else {
      // Any other post flag calls abort before the query is built.
      abort();
    }
    knsql.append(" order by s_rpreftype,s_rprefdate,s_rprefno ");
    return knsql.executeQuery(conn);
  }

  /**
   * Runs on refconn, the connection used for the tpaytype reference table, and returns receipt pay
   * types whose cheque print flag is '0'.
   */
  private ResultSet C_SelTPY1(Connection conn, Connection refconn) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_paytype ");
    knsql.append("  from tpaytype ");
    knsql.append(" where s_rptype = 'R' ");
    knsql.append("   and s_chkprintflag = '0' ");
    return knsql.executeQuery(refconn);
  }

  /**
   * Subtracts the detail's pay amount from the one jcdd row identified by its cd keys and cd
   * sequence number.
   */
  private void Ex_UpdJCDD1(Connection conn, JCDDContent jcdd_rec, JRPDContent jrpd_rec)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jcdd set s_dueremainamt = s_dueremainamt - ?dueremainamt ");
    knsql.append(" where s_cdreftype = ?cdreftype ");
    knsql.append("   and s_cdrefdate = ?cdrefdate ");
    knsql.append("   and s_cdrefno   = ?cdrefno ");
    knsql.append("   and s_cdseqno   = ?cdseqno ");
    knsql.setParameter("dueremainamt", jrpd_rec.getPayamt());
    knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
    knsql.setParameter("cdseqno", jcdd_rec.getCdseqno());
    knsql.executeUpdate(conn);
  }

  /**
   * Marks cheques as posted ('1') when they are effective on or before _pdate; flag "3" limits
   * this to the property reference, and otherwise only PV cheques are marked. Flags '1' and '2'
   * are left unchanged.
   */
  private void Ex_UpdJCQ1(Connection conn, java.sql.Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jcq set s_postflag = '1' ");
    if (fsutil.eq(getPostflag(), "3")) {
      knsql.append(" where s_rprefdate = ?rprefdate ");
      knsql.append("   and s_rprefno   = ?rprefno ");
      knsql.append("   and s_rpreftype = ?rpreftype ");
      knsql.setParameter("rprefdate", getRprefdate());
      knsql.setParameter("rprefno", getRprefno());
      knsql.setParameter("rpreftype", getRpreftype());
    } else {
      knsql.append(" where s_rpreftype = 'PV' ");
    }
    knsql.append("   and s_effdate  <= ?pdate ");
    knsql.append("   and (s_postflag not in ('1','2') or s_postflag is null) ");
    knsql.setParameter("pdate", _pdate);
    knsql.executeUpdate(conn);
  }

  /**
   * Flag "4" variant that marks the account's PV cheques with no date filter.
   */
  private void Ex_UpdJCQ2(Connection conn) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jcq set s_postflag = '1' ");
    knsql.append(" where s_rpreftype = 'PV' ");
    knsql.append("   and s_account   = ?account ");
    knsql.append("   and (s_postflag not in ('1', '2') or s_postflag is null) ");
    knsql.setParameter("account", getAccount());
    knsql.executeUpdate(conn);
  }

  /**
   * Marks every cheque of one rp reference as posted, whatever its current flag.
   */
  private void Ex_UpdJCQ3(Connection conn, String _rpreftype, java.sql.Date _rprefdate,
      String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" update jcq set s_postflag = '1'");
    knsql.append(" where s_rprefdate = ?rprefdate ");
    knsql.append("   and s_rprefno   = ?rprefno ");
    knsql.append("   and s_rpreftype = ?rpreftype ");
    knsql.setParameter("rprefdate", _rprefdate);
    knsql.setParameter("rprefno", _rprefno);
    knsql.setParameter("rpreftype", _rpreftype);
    knsql.executeUpdate(conn);
  }

  /**
   * Same scope and date rule as Ex_UpdJCQ1, applied to the due post flag of jrpm headers.
   */
  private void Ex_UpdJRPM1(Connection conn, java.sql.Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jrpm set s_duepostflag = '1' ");
    if (fsutil.eq(getPostflag(), "3")) {
      knsql.append(" where s_rprefdate = ?rprefdate ");
      knsql.append("   and s_rprefno   = ?rprefno ");
      knsql.append("   and s_rpreftype = ?rpreftype ");
      knsql.setParameter("rprefdate", getRprefdate());
      knsql.setParameter("rprefno", getRprefno());
      knsql.setParameter("rpreftype", getRpreftype());
    } else {
      knsql.append(" where s_rpreftype = 'PV' ");
    }
    knsql.append("   and s_effdate  <= ?pdate  ");
    knsql.append("   and (s_duepostflag not in ('1', '2') or s_duepostflag is null) ");
    knsql.setParameter("pdate", _pdate);
    knsql.executeUpdate(conn);
  }

  /**
   * Account-scoped PV header confirmation for flag "4", with no date filter.
   */
  private void Ex_UpdJRPM2(Connection conn) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jrpm set s_duepostflag = '1' ");
    knsql.append(" where s_rpreftype = 'PV' ");
    knsql.append("   and s_account   = ?account ");
    knsql.append("   and (s_duepostflag not in ('1','2') or s_duepostflag is null) ");
    knsql.setParameter("account", getAccount());
    knsql.executeUpdate(conn);
  }

  /**
   * Stamps _pdate as the due post date on the header, matched by both its rp and cd keys; the
   * null-date condition ensures each header is stamped only once.
   */
  private void Ex_UpdJRPM4(Connection conn, java.sql.Date _pdate, JRPMContent jrpm_rec)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jrpm set s_duepostdate = ?duepostdate ");
    knsql.append(" where s_duepostdate is null ");
    knsql.append("   and s_duepostflag in ('1','9') ");
    knsql.append("   and s_rprefdate = ?rprefdate ");
    knsql.append("   and s_rprefno   = ?rprefno ");
    knsql.append("   and s_rpreftype = ?rpreftype ");
    knsql.append("   and s_cdrefdate = ?cdrefdate ");
    knsql.append("   and s_cdrefno   = ?cdrefno ");
    knsql.append("   and s_cdreftype = ?cdreftype ");
    knsql.setParameter("duepostdate", _pdate);
    knsql.setParameter("rprefdate", jrpm_rec.getRprefdate());
    knsql.setParameter("rprefno", jrpm_rec.getRprefno());
    knsql.setParameter("rpreftype", jrpm_rec.getRpreftype());

    knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
    knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
    knsql.executeUpdate(conn);
  }

  /**
   * Hook called at the end of initial; it currently does nothing.
   */
  private void prepareTCC2(Connection conn) throws Exception {
  }

  // True when the contract has a positive due remainder not exceeding the paid amount
  private boolean sbrp310_is_payfull(Connection conn, JRPMContent jrpm_rec, BigDecimal _payamt)
      throws Exception {
    // Any matching jcdm row counts as paid in full.
    int _reccount = C_SelJCDM1(conn, jrpm_rec, _payamt);
    if (_reccount == 0) {
      return (false);
    } else {
      return (true);
    }
  }

  /**
   * Finds the jcdd rows for one detail line by the header's cd keys, the detail's reference keys
   * and sequence number, and the header's account.
   */
  public ResultSet C_SelJCDD1(Connection conn, JRPMContent jrpm_rec, JRPDContent jrpd_rec)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select * ");
    knsql.append("   from jcdd ");
    knsql.append("  where s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    knsql.append("    and s_cdreftype = ?cdreftype ");

    knsql.append("    and s_refdate   = ?refdate ");
    knsql.append("    and s_refno     = ?refno ");
    knsql.append("    and s_reftype   = ?reftype ");
    knsql.append("    and s_seqno     = ?seqno ");
    knsql.append("    and s_account   = ?account ");
    knsql.append("  order by s_reftype,s_refdate,s_refno,s_seqno ");
    knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
    knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
    knsql.setParameter("refdate", jrpd_rec.getRefdate());
    knsql.setParameter("refno", jrpd_rec.getRefno());
    knsql.setParameter("reftype", jrpd_rec.getReftype());
    knsql.setParameter("seqno", jrpd_rec.getSeqno());
    knsql.setParameter("account", jrpm_rec.getAccount());
    return knsql.executeQuery(conn);
  }

  /**
   * Subtracts the header's pay amount from every jcdm row of the contract that still has a
   * positive remainder.
   */
  public void Ex_UpdJCDM1(Connection conn, JRPMContent jrpm_rec) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" update jcdm set s_dueremainamt = s_dueremainamt - ?dueremainamt ");
    knsql.append(" where s_cdrefdate    = ?cdrefdate ");
    knsql.append("   and s_cdrefno      = ?cdrefno ");
    knsql.append("   and s_cdreftype    = ?cdreftype ");
    knsql.append("   and s_dueremainamt > 0  ");
    knsql.setParameter("dueremainamt", jrpm_rec.getPayamt());
    knsql.setParameter("cdrefdate", jrpm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jrpm_rec.getCdrefno());
    knsql.setParameter("cdreftype", jrpm_rec.getCdreftype());
    knsql.executeUpdate(conn);
  }

  /**
   * Sets the due post flag of one rp reference to '1' unless it already holds that value.
   */
  public void Ex_UpdJRPM3(Connection conn, String _rpreftype, java.sql.Date _rprefdate,
      String _rprefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jrpm set s_duepostflag = '1' ");
    knsql.append(" where s_rprefdate = ?rprefdate ");
    knsql.append("   and s_rprefno   = ?rprefno ");
    knsql.append("   and s_rpreftype = ?rpreftype ");
    knsql.append("   and (s_duepostflag <> '1' or s_duepostflag is null) ");
    knsql.setParameter("rprefdate", _rprefdate);
    knsql.setParameter("rprefno", _rprefno);
    knsql.setParameter("rpreftype", _rpreftype);
    knsql.executeUpdate(conn);
  }

  @Override
  public String fetchVersion() {
    // Appends this class's revision tag to the parent's version text.
    return (super.fetchVersion() + SBRP310S1.class + "=$Revision: FS-20131218-103040 $\n");
  }

  /**
   * The getters and setters below keep the scope values in the inherited property map, where the
   * query builders read them.
   */
  public String getAccount() {
    return (getProperty("account"));
  }

  public java.sql.Date getRprefdate() {
    return (getDateProperty("rprefdate"));
  }

  public String getRprefno() {
    return (getProperty("rprefno"));
  }

  public String getRpreftype() {
    return (getProperty("rpreftype"));
  }

  /**
   * Must be called before any post method. The helper first copies state from this unit through
   * obtain, then receives the program and user values, and is then initialised on the same
   * connection and system values.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    sbrp320 = new SBRP320S1(getGlobal());
    sbrp320.obtain(this);
    sbrp320.setProgname(getProgname());
    sbrp320.setUserid(getUserid());
    sbrp320.setUserbranch(getUserbranch());
    sbrp320.initial(conn, PS);
    prepareTCC2(conn);
  }

  /**
   * Flag "4" confirms PV headers and cheques by account; other flags confirm them by effective
   * date. In each pair, jrpm is updated before jcq.
   */
  public void post_autoconfirm_payment(Connection conn, java.sql.Date _pdate) throws Exception {
    // ------------------JRPM----------------------------------
    if (!fsutil.eq(getPostflag(), "4")) {
      Ex_UpdJRPM1(conn, _pdate);
      Ex_UpdJCQ1(conn, _pdate);
    } else {
      Ex_UpdJRPM2(conn);
      Ex_UpdJCQ2(conn);
    }
  }

  public void post_autoconfirm_receive(Connection conn, Connection refconn, java.sql.Date _pdate)
      throws Exception {
    String _rpreftype = "";
    java.sql.Date _rprefdate = null;
    String _rprefno = "";
    String _paytype = "";

    // Confirm receipts whose pay type needs no cheque print
    sbrp310_set_unchkprint(conn, refconn);
    ResultSet rs_jcq = C_SelJCQ2(conn, _pdate);
    while (rs_jcq.next()) {
      _rpreftype = rs_jcq.getString("s_rpreftype");
      _rprefdate = rs_jcq.getDate("s_rprefdate");
      _rprefno = rs_jcq.getString("s_rprefno");
      _paytype = rs_jcq.getString("s_paytype");
      // Only cheques whose pay type appears in the list are confirmed, together with their header.
      if (butil.isInset(_paytype, G_unchkprint_paytype)) {
        Ex_UpdJCQ3(conn, _rpreftype, _rprefdate, _rprefno);
        Ex_UpdJRPM3(conn, _rpreftype, _rprefdate, _rprefno);
      }
    }
    rs_jcq.close();
  }

  /**
   * Each pending header is processed at most once, because Ex_UpdJRPM4 stamps its due post date.
   */
  public void post_duecheque(Connection conn, java.sql.Date _pdate) throws Exception {
    int count_jcq = 0;
    // DUECHEQ00: JRPM
    JRPMContent jrpm_rec = new JRPMContent();
    jrpm_rec.init(getGlobal());
    ResultSet rs_jrpm = C_SelJRPM1(conn);
    while (rs_jrpm.next()) {
      jrpm_rec.fetchResult(rs_jrpm);
      count_jcq = C_SelJCQ1(conn, jrpm_rec, _pdate);
      // PV headers are always processed; other headers need at least one posted cheque.
      if (!fsutil.eq(jrpm_rec.getRpreftype(), "PV") && (count_jcq <= 0)) {
        prg_msg1 = "*** Skip ****";
        dumpLog(prg_msg1);
      } else {
        prg_msg1 = "*** Work ****";
        dumpLog(prg_msg1);

        // cls_redeem records whether any TM row would go below zero; sum_payamt totals all detail
        // payments for the full-payment check.
        boolean cls_redeem = false;
        BigDecimal sum_payamt = G_ZERO;
        // DUECHEQ01: JRPD
        JRPDContent jrpd_rec = new JRPDContent();
        jrpd_rec.init(getGlobal());
        ResultSet rs_jrpd = C_SelJRPD1(conn, _pdate, jrpm_rec);
        while (rs_jrpd.next()) {
          jrpd_rec.fetchResult(rs_jrpd);
          sum_payamt = sum_payamt.add(jrpd_rec.getPayamt());
          // DUECHEQ02: JCDD

          JCDDContent jcdd_rec = new JCDDContent();
          jcdd_rec.init(getGlobal());
          ResultSet rs_jcdd = C_SelJCDD1(conn, jrpm_rec, jrpd_rec);
          while (rs_jcdd.next()) {
            jcdd_rec.fetchResult(rs_jcdd);

            prg_msg1 = "*** Found JCDD for update ****";
            dumpLog(prg_msg1);

            if (jcdd_rec.getReftype().equals("TM")) {
              // The redeem check is skipped when ClearRedeemFlag is in the set "0,4".
              if (!butil.isInset(PS.ClearRedeemFlag, "0,4")) {
                // The check uses the remainder read before the update; for example, a remainder of
                // 100 with a payment of 150 gives -50, which sets cls_redeem.
                if (fsutil.lt(jcdd_rec.getDueremainamt().subtract(jrpd_rec.getPayamt()), G_ZERO)) {
                  prg_msg1 = "Post Clear Due redeem.";
                  dumpLog(prg_msg1);
                  cls_redeem = true;
                }
              }
            }

            // Runs after the check so that the check sees the value from before this payment.
            Ex_UpdJCDD1(conn, jcdd_rec, jrpd_rec);

          }
          rs_jcdd.close();
        }
        rs_jrpd.close();
        if (cls_redeem) {
          // The full-payment test reads jcdm before Ex_UpdJCDM1 runs below, so it compares the
          // summed payments with the remainder from before this posting.
          if (sbrp310_is_payfull(conn, jrpm_rec, sum_payamt)) {
            // DUECHEQ03: JCDD
            JCDDContent jcdd_rec2 = new JCDDContent();
            jcdd_rec2.init(getGlobal());
            ResultSet rs_jcdd2 = C_SelJCDD2(conn, jrpm_rec);
            while (rs_jcdd2.next()) {
              jcdd_rec2.fetchResult(rs_jcdd2);
              sbrp320.gen_clearredeem(conn, jcdd_rec2, _pdate);
            }
            rs_jcdd2.close();
          }
        }
        prg_msg1 = "*** Update JCDM & JRPM ****";
        dumpLog(prg_msg1);
        // Stamping the header removes it from later C_SelJRPM1 runs; jcdm is then reduced by the
        // header's own pay amount, not by sum_payamt.
        Ex_UpdJRPM4(conn, _pdate, jrpm_rec);
        Ex_UpdJCDM1(conn, jrpm_rec);
      }
    }
    rs_jrpm.close();
  }

  /**
   * Joins the pay types with commas; for example, rows "A" then "B" produce "A,B". The list stays
   * empty when no row matches.
   */
  public void sbrp310_set_unchkprint(Connection conn, Connection refconn) throws Exception {
    ResultSet rs_tpy = C_SelTPY1(conn, refconn);
    while (rs_tpy.next()) {
      if (fsutil.eq(G_unchkprint_paytype, "")) {
        G_unchkprint_paytype = rs_tpy.getString("s_paytype");
      } else {
        G_unchkprint_paytype = G_unchkprint_paytype + "," + rs_tpy.getString("s_paytype");
      }
    }
    rs_tpy.close();
    prg_msg1 = "Set of unchkprint Paytype [" + G_unchkprint_paytype + "]";
    dumpLog(prg_msg1);
  }

  public void setAccount(String _account) {
    setProperty("account", _account);
  }

  public void setRprefdate(java.sql.Date _rprefdate) {
    // Stores the Date object directly in the property map so that getDateProperty can read it
    // back.
    getProperties().put("rprefdate", _rprefdate);
  }

  public void setRprefdate(String rprefdate) {
    // String form, converted with butil.parseSQLDate and then stored through the Date overload.
    setRprefdate(butil.parseSQLDate(rprefdate));
  }

  public void setRprefno(String _rprefno) {
    setProperty("rprefno", _rprefno);
  }

  public void setRpreftype(String _rpreftype) {
    setProperty("rpreftype", _rpreftype);
  }

}
