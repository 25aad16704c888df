/*
 * Rolls back one customer's credit-balance ledger to a start date and then replays it. The entry
 * point is mainreverse_creditbalance2. For each jcdm row of a reference whose customer passes the
 * contract check, it calls three steps in order. sbup230_reverse_creditbalance copies jcbl rows
 * into the temporary tmp_jcbl table, stamps them with the repost key and rebuilds mcbl from the
 * latest earlier hmcbl snapshot. sbup230_updlist_creditbalance rebuilds the tmp_jcbl list from
 * jcdm/jcdd. sbup230_post_list2mcbl writes the list back to jcbl day by day, updating mcbl and
 * copying it into hmcbl on qualifying days, before the temp table is dropped. State is shared
 * through PS (repost key, KNDATE, KN_REPOST), G_MonthIntLastDate and five helper posting units,
 * all of which are set by initial.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.HMCBLContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Posting unit for the reverse-and-repost run; its helper units stay null until initial is called,
 * so every public entry point except the constructors and fetchVersion depends on initial having
 * run first.
 */
public class SBUP230S1 extends SBAPostUnit
{
  /**
   * Shared zero used as the default sequence number in C_SelJCBL2, as the value that clears
   * history balances and as the comparison point for Curr_CashBalance.
   */
  private BigDecimal G_zero = BigDecimal.ZERO;
  private SBUP240S1 sbup240;
  private SBUP260S1 sbup260;
  private SBTP016S1 sbtp016_1;
  private SBTP016S2 sbtp016_2;
  private SBTP019S2 sbtp019_2;
  /**
   * Parsed with new BigDecimal on each use in sbup230_post_list2mcbl. A zero value sends mcbl
   * updates to sbtp016_2, any other value to sbtp019_2. Nothing in this class assigns it after the
   * declaration.
   */
  private String Curr_CashBalance = "0";
  /**
   * Month-end setting loaded by prepareTCC2. When it equals "1", the last day of a month also
   * triggers an mcbl-to-hmcbl snapshot during the replay walks, besides days that match their bank
   * date.
   */
  private String G_MonthIntLastDate = "1";
  /**
   * Scratch text that is rebuilt before each dumpLog call; it carries no state between methods.
   */
  private String G_msg = null;

  public SBUP230S1()
  {
    // Delegates with a null global bean, so getGlobal() returns whatever the parent holds for null
    // until setGlobalBean is called again.
    this(null);
  }

  public SBUP230S1(GlobalBean global)
  {
    // Registers the program name with the parent before any helper exists; the helpers are created
    // later in initial because they need a connection and PS.
    super("SBUP230S1");
    this.sbup240 = null;
    this.sbup260 = null;
    this.sbtp016_1 = null;
    this.sbtp016_2 = null;
    this.sbtp019_2 = null;

    setGlobalBean(global);
  }

  /**
   * Reads the history snapshots strictly before _rdate, newest first. The caller reads only the
   * first row, so it gets the latest snapshot before the reversal date; for example, with
   * snapshots on the 3rd and 7th and _rdate on the 8th, it gets the 7th.
   */
  private ResultSet C_SelHMCBL1(Connection conn, Date _rdate, String _custacct, String _custcode)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append("  select * from hmcbl  ");
    knsql.append("   where s_postdate < ?postdate  ");
    knsql.append("     and s_custacct = ?custacct ");
    knsql.append("     and s_custcode = ?custcode ");
    knsql.append("   order by s_postdate desc ");

    knsql.setParameter("postdate", _rdate);
    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads every snapshot on or after _rdate, in no particular order. The caller rewrites each
   * row's balances one at a time, so order does not matter there.
   */
  private ResultSet C_SelHMCBL2(Connection conn, Date _rdate, String _custacct, String _custcode) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append("  select * from hmcbl  ");
    knsql.append("   where s_postdate >= ?postdate  ");
    knsql.append("     and s_custacct = ?custacct ");
    knsql.append("     and s_custcode = ?custcode ");

    knsql.setParameter("postdate", _rdate);
    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);

    return knsql.executeQuery(conn);
  }

  /**
   * Finds the s_seqno of a jcbl row that matches the jcdd row's customer and reference plus the
   * given repost key. Only the first match is used. When nothing matches, it returns G_zero, which
   * the caller turns into the string "0" for the new jcbl row.
   */
  private BigDecimal C_SelJCBL2(Connection conn, JCDDContent jcdd_rec, String _TYPE, Date _DATE, String _NO) throws Exception {
    BigDecimal result = this.G_zero;
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select s_seqno from jcbl ");
    knsql.append("  where s_custacct   = ?custacct ");
    knsql.append("    and s_custcode   = ?custcode ");
    knsql.append("    and s_reftype    = ?reftype ");
    knsql.append("    and s_refdate    = ?refdate ");
    knsql.append("    and s_refno      = ?refno ");
    knsql.append("    and s_reposttype = ?reposttype ");
    knsql.append("    and s_repostdate = ?repostdate ");
    knsql.append("    and s_repostno   = ?repostno ");

    knsql.setParameter("custacct", jcdd_rec.getCustacct());
    knsql.setParameter("custcode", jcdd_rec.getCustcode());
    knsql.setParameter("reftype", jcdd_rec.getReftype());
    knsql.setParameter("refdate", jcdd_rec.getRefdate());
    knsql.setParameter("refno", jcdd_rec.getRefno());
    knsql.setParameter("reposttype", _TYPE);
    knsql.setParameter("repostdate", _DATE);
    knsql.setParameter("repostno", _NO);

    ResultSet rs = knsql.executeQuery(conn);

    if ((rs != null) && (rs.next()))
    {
      result = rs.getBigDecimal("s_seqno");
    }

    rs.close();

    return result;
  }

  /**
   * Reads the jcbl rows of one customer whose cbrefdate equals the given date and whose transtype1
   * is '6' and transtype2 is '4'. The replay loops in sbup230_post_list2mcbl skip this same type
   * pair.
   */
  private ResultSet C_SelJCBL3(Connection conn, String _custacct, String _custcode, Date _lastdate) throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * ");
    knsql.append("   from jcbl ");
    knsql.append("  where s_custacct   = ?custacct ");
    knsql.append("    and s_custcode   = ?custcode ");
    knsql.append("    and s_cbrefdate  = ?cbrefdate ");
    knsql.append("    and s_transtype1 = '6' ");
    knsql.append("    and s_transtype2 = '4' ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("cbrefdate", _lastdate);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads the jcdd detail rows under one jcdm header for a customer, limited to rows with
   * s_locationflag '0'.
   */
  private ResultSet C_SelJCDD1(Connection conn, String _custacct, String _custcode, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * ");
    knsql.append("   from jcdd ");
    knsql.append("  where s_locationflag = '0' ");
    knsql.append("    and s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("cdreftype", _cdreftype);
    knsql.setParameter("cdrefdate", _cdrefdate);
    knsql.setParameter("cdrefno", _cdrefno);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads the customer's jcdm headers that carry the repost key currently held in PS, so it
   * depends on PS.REPOST_TYPE/DATE/NO at call time.
   */
  private ResultSet C_SelJCDM22(Connection conn, String _custacct, String _custcode) throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * from jcdm  ");
    knsql.append("  where s_custacct   = ?custacct ");
    knsql.append("    and s_custcode   = ?custcode ");
    knsql.append("    and s_reposttype = ?reposttype ");
    knsql.append("    and s_repostdate = ?repostdate ");
    knsql.append("    and s_repostno   = ?repostno ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("reposttype", this.PS.REPOST_TYPE);
    knsql.setParameter("repostdate", this.PS.REPOST_DATE);
    knsql.setParameter("repostno", this.PS.REPOST_NO);

    return knsql.executeQuery(conn);
  }

  /**
   * Same as C_SelJCDM22 but also requires the due date to be on or before _pdate. It is used for
   * the headers that must be put back into the list.
   */
  private ResultSet C_SelJCDM3(Connection conn, String _custacct, String _custcode, Date _pdate) throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * from jcdm  ");
    knsql.append("  where s_custacct   = ?custacct ");
    knsql.append("    and s_custcode   = ?custcode ");
    knsql.append("    and s_reposttype = ?reposttype ");
    knsql.append("    and s_repostdate = ?repostdate ");
    knsql.append("    and s_repostno   = ?repostno ");
    knsql.append("    and s_duedate   <= ?duedate ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("reposttype", this.PS.REPOST_TYPE);
    knsql.setParameter("repostdate", this.PS.REPOST_DATE);
    knsql.setParameter("repostno", this.PS.REPOST_NO);
    knsql.setParameter("duedate", _pdate);

    return knsql.executeQuery(conn);
  }

  /**
   * Reads every jcdm header for one cd reference across all customers. This is the outer loop of
   * mainreverse_creditbalance2.
   */
  private ResultSet C_SelJCDM5(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * ");
    knsql.append("   from jcdm ");
    knsql.append("  where s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno  ");

    knsql.setParameter("cdreftype", _cdreftype);
    knsql.setParameter("cdrefdate", _cdrefdate);
    knsql.setParameter("cdrefno", _cdrefno);

    return knsql.executeQuery(conn);
  }

  private ResultSet C_SelMCBL1(Connection conn, String _custacct, String _custcode)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * ");
    knsql.append("   from mcbl ");
    knsql.append("  where s_custacct = ?custacct ");
    knsql.append("    and s_custcode = ?custcode ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);

    return knsql.executeQuery(conn);
  }

  /**
   * Rows up to r_date from the temp list, with an effective date in the first column _duedate.
   * Rows with transtype2 'P', 'Q' or 'Y' whose cdrefdate is before the due date use cdrefdate
   * instead. Example: such a row due on the 10th with cdrefdate the 8th and r_date the 9th is
   * excluded from the first part (10 > 9) but enters through the second part with _duedate the
   * 8th. Results are ordered by the effective date first.
   */
  private ResultSet C_SelTEMPJCBL1_1(Connection conn, Date r_lastdate) throws Exception {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" select s_duedate _duedate,* ");
    knsql.append("   from " + tmp_jcbl + " ");
    knsql.append("  where s_duedate <= ?r_date ");
    knsql.append("    and (s_transtype2 not in ('P','Q','Y') or ");
    knsql.append("        (s_transtype2 in ('P','Q','Y') and s_duedate <= s_cdrefdate)) ");

    knsql.append("  union ");
    knsql.append(" select s_cdrefdate _duedate,* ");
    knsql.append("   from " + tmp_jcbl + " ");
    knsql.append("  where s_cdrefdate <= ?r_date and s_duedate > s_cdrefdate ");
    knsql.append("    and s_transtype2 in ('P','Q','Y') ");

    knsql.append("  order by 1,2 ");

    knsql.setParameter("r_date", r_lastdate);


    return knsql.executeQuery(conn);
  }

  /**
   * Counterpart of C_SelTEMPJCBL1_1 for rows whose effective date falls after r_date. It uses the
   * same 'P', 'Q', 'Y' substitution of cdrefdate for the due date and the same leading-column
   * ordering.
   */
  private ResultSet C_SelTEMPJCBL2(Connection conn, Date r_lastdate) throws Exception {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" select s_duedate _duedate,* ");
    knsql.append("   from " + tmp_jcbl + " ");
    knsql.append("  where s_duedate > ?r_date ");
    knsql.append("     and (s_transtype2 not in ('P','Q','Y') or ");
    knsql.append("         (s_transtype2 in ('P','Q','Y') and s_duedate <= s_cdrefdate))  ");

    knsql.append("  union ");
    knsql.append(" select s_cdrefdate s_duedate,* ");
    knsql.append("   from " + tmp_jcbl + " ");
    knsql.append("  where s_cdrefdate > ?r_date and s_duedate > s_cdrefdate ");
    knsql.append("    and s_transtype2 in ('P','Q','Y') ");

    knsql.append("  order by 1,2 ");

    knsql.setParameter("r_date", r_lastdate);


    return knsql.executeQuery(conn);
  }

  /**
   * Distinct customer/account triples in the temp list. The caller reads only the first row, which
   * matches the single customer loaded per run.
   */
  private ResultSet C_SelTEMPJCBL3(Connection conn) throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" select unique s_custacct,s_custcode,s_account from " + tmp_jcbl + " ");

    return knsql.executeQuery(conn);
  }

  /**
   * Earliest due date in the temp list. SQL min over no rows gives null, so an empty list returns
   * null.
   */
  private Date C_SelTEMPJCBL4(Connection conn) throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    Date result = null;

    KnSQL knsql = new KnSQL(this);

    knsql.append(" select min(s_duedate) minduedate from " + tmp_jcbl + "  ");

    ResultSet rs = knsql.executeQuery(conn);

    if ((rs != null) && (rs.next())) {
      result = rs.getDate("minduedate");
    }

    rs.close();

    return result;
  }

  /**
   * Looks for a temp row with the same cd reference and reference as the jcdd row.
   * sbup230_insert_to_list uses a hit to merge amounts instead of adding a second row.
   */
  private ResultSet C_SelTEMPJCBL5(Connection conn, JCDDContent jcdd_rec) throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" select * from " + tmp_jcbl + " ");
    knsql.append("  where s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    knsql.append("    and s_reftype   = ?reftype ");
    knsql.append("    and s_refdate   = ?refdate ");
    knsql.append("    and s_refno     = ?refno ");

    knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
    knsql.setParameter("reftype", jcdd_rec.getReftype());
    knsql.setParameter("refdate", jcdd_rec.getRefdate());
    knsql.setParameter("refno", jcdd_rec.getRefno());

    return knsql.executeQuery(conn);
  }

  /**
   * Removes every history snapshot of the customer on or after the given date, clearing the period
   * that the replay will write again.
   */
  private int Ex_DelHMCBL2(Connection conn, String _custacct, String _custcode, Date _pdate)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" delete hmcbl ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_postdate >= ?postdate ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("postdate", _pdate);

    return knsql.executeUpdate(conn);
  }

  /**
   * Clears the customer's current balance rows before they are rebuilt from history.
   */
  private int Ex_DelMCBL1(Connection conn, String _custacct, String _custcode)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" delete mcbl ");
    knsql.append("  where s_custacct = ?custacct ");
    knsql.append("    and s_custcode = ?custcode ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);

    return knsql.executeUpdate(conn);
  }

  /**
   * Deletes the temp row for one jcdd detail, matched on customer, reference and cd reference.
   * This must run before the detail is re-added, because a remaining row would have the new amount
   * added onto it.
   */
  private int Ex_DelTEMPJCBL1(Connection conn, JCDDContent jcdd_rec)
    throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" delete from " + tmp_jcbl + " ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_reftype   = ?reftype ");
    knsql.append("    and s_refdate   = ?refdate ");
    knsql.append("    and s_refno     = ?refno ");
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("custacct", jcdd_rec.getCustacct());
    knsql.setParameter("custcode", jcdd_rec.getCustcode());
    knsql.setParameter("reftype", jcdd_rec.getReftype());
    knsql.setParameter("refdate", jcdd_rec.getRefdate());
    knsql.setParameter("refno", jcdd_rec.getRefno());
    knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());

    return knsql.executeUpdate(conn);
  }

  /**
   * Drops the temporary list table after a customer's replay, so the next customer in the loop
   * starts from a fresh table.
   */
  private int Ex_DropJCBL(Connection conn) throws Exception {
    TemporaryTable t = createTemporaryTable("tmp_jcbl");

    return t.drop(conn);
  }

  /**
   * Copies every listed jcbl column into the temp table. The column s_genpostdat is filled from
   * getGenpostdate.
   */
  private int Ex_InsTEMPJCBL1(Connection conn, JCBLContent jcbl_rec) throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" insert into " + tmp_jcbl + " ");
    knsql.append(" (s_seqno,s_custacct,s_custcode,s_account,s_cbreftype, ");
    knsql.append(" s_cbrefdate,s_cbrefno,s_reftype,s_refdate,s_refno, ");
    knsql.append(" s_cdreftype,s_cdrefdate,s_cdrefno,s_transtype1, ");
    knsql.append(" s_transtype2,s_subtype,s_duedate,s_gendate,s_amt, ");
    knsql.append(" s_matcashamt,s_matmargamt,s_postdate,s_genpostdat, ");
    knsql.append(" s_xchgmkt,s_reposttype,s_repostdate, ");
    knsql.append(" s_repostno,s_imgrule,s_advrule,s_cashrule,s_availrule, ");
    knsql.append(" s_margrule,s_availmargrule,s_havestock) ");
    knsql.append(" values ");
    knsql.append(" (?s_seqno,?s_custacct,?s_custcode,?s_account,?s_cbreftype, ");
    knsql.append(" ?s_cbrefdate,?s_cbrefno,?s_reftype,?s_refdate,?s_refno, ");
    knsql.append(" ?s_cdreftype,?s_cdrefdate,?s_cdrefno,?s_transtype1, ");
    knsql.append(" ?s_transtype2,?s_subtype,?s_duedate,?s_gendate,?s_amt, ");
    knsql.append(" ?s_matcashamt,?s_matmargamt,?s_postdate,?s_genpostdat, ");
    knsql.append(" ?s_xchgmkt,?s_reposttype,?s_repostdate, ");
    knsql.append(" ?s_repostno,?s_imgrule,?s_advrule,?s_cashrule,?s_availrule, ");
    knsql.append(" ?s_margrule,?s_availmargrule,?s_havestock) ");

    knsql.setParameter("s_seqno", jcbl_rec.getSeqno());
    knsql.setParameter("s_custacct", jcbl_rec.getCustacct());
    knsql.setParameter("s_custcode", jcbl_rec.getCustcode());
    knsql.setParameter("s_account", jcbl_rec.getAccount());
    knsql.setParameter("s_cbreftype", jcbl_rec.getCbreftype());
    knsql.setParameter("s_cbrefdate", jcbl_rec.getCbrefdate());
    knsql.setParameter("s_cbrefno", jcbl_rec.getCbrefno());
    knsql.setParameter("s_reftype", jcbl_rec.getReftype());
    knsql.setParameter("s_refdate", jcbl_rec.getRefdate());
    knsql.setParameter("s_refno", jcbl_rec.getRefno());
    knsql.setParameter("s_cdreftype", jcbl_rec.getCdreftype());
    knsql.setParameter("s_cdrefdate", jcbl_rec.getCdrefdate());
    knsql.setParameter("s_cdrefno", jcbl_rec.getCdrefno());
    knsql.setParameter("s_transtype1", jcbl_rec.getTranstype1());
    knsql.setParameter("s_transtype2", jcbl_rec.getTranstype2());
    knsql.setParameter("s_subtype", jcbl_rec.getSubtype());
    knsql.setParameter("s_duedate", jcbl_rec.getDuedate());
    knsql.setParameter("s_gendate", jcbl_rec.getGendate());

    knsql.setParameter("s_amt", jcbl_rec.getAmt());
    knsql.setParameter("s_matcashamt", jcbl_rec.getMatcashamt());
    knsql.setParameter("s_matmargamt", jcbl_rec.getMatmargamt());
    knsql.setParameter("s_postdate", jcbl_rec.getPostdate());
    knsql.setParameter("s_genpostdat", jcbl_rec.getGenpostdate());
    knsql.setParameter("s_xchgmkt", jcbl_rec.getXchgmkt());

    knsql.setParameter("s_reposttype", jcbl_rec.getReposttype());
    knsql.setParameter("s_repostdate", jcbl_rec.getRepostdate());
    knsql.setParameter("s_repostno", jcbl_rec.getRepostno());
    knsql.setParameter("s_imgrule", jcbl_rec.getImgrule());
    knsql.setParameter("s_advrule", jcbl_rec.getAdvrule());
    knsql.setParameter("s_cashrule", jcbl_rec.getCashrule());
    knsql.setParameter("s_availrule", jcbl_rec.getAvailrule());
    knsql.setParameter("s_margrule", jcbl_rec.getMargrule());
    knsql.setParameter("s_availmargrule", jcbl_rec.getAvailmargrule());
    knsql.setParameter("s_havestock", jcbl_rec.getHavestock());
    return knsql.executeUpdate(conn);
  }

  private int ex_pgd2(Connection conn, String _account, Date _lastdate) throws Exception
  {
    // The two '*' arguments are fixed in the call text.
    CallableStatement cstmt = conn.prepareCall("{ call p_cbaccountpgd(?,?,'*','*',?) }");
    cstmt.setString(1, _account);
    cstmt.setDate(2, _lastdate);
    cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
    cstmt.execute();
    int result = cstmt.getInt(3);
    cstmt.close();
    return result;
  }

  /**
   * Fills the temp list from jcbl with the customer's rows due on or after _rdate. Rows with
   * transtype2 'P', 'Q' or 'Y' also need a cdrefdate on or after _rdate. The WHERE clause matches
   * Ex_UpdJCBL1, so the rows copied are the ones that later get stamped.
   */
  private int Ex_SelJCBL1(Connection conn, String _custacct, String _custcode, Date _rdate, Date _pdate)
    throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" insert into " + tmp_jcbl + " ");
    knsql.append(" select * from jcbl ");
    knsql.append("  where s_custacct = ?custacct ");
    knsql.append("    and s_custcode = ?custcode ");
    knsql.append("    and s_duedate >= ?duedate ");
    knsql.append("    and ((s_transtype2 not in ('P','Q','Y'))  ");
    knsql.append("     or (s_transtype2 in ('P','Q','Y') ");
    knsql.append("    and s_cdrefdate >= ?cdrefdate )) ");

    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("duedate", _rdate);
    knsql.setParameter("cdrefdate", _rdate);

    return knsql.executeUpdate(conn);
  }

  /**
   * Overwrites the six balance columns of one snapshot, keyed by post date, customer and exchange
   * market.
   */
  private int Ex_UpdHMCBL1(Connection conn, HMCBLContent hmcbl_rec)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" update hmcbl ");
    knsql.append("    set (s_imgbalance,s_advbalance,s_cashbalance, ");
    knsql.append("         s_availbalance,s_margbalance,s_availmargbalance) = ");
    knsql.append("        (?imgbalance,?advbalance,?cashbalance, ");
    knsql.append("         ?availbalance,?margbalance,?availmargbalance) ");
    knsql.append("  where s_postdate  = ?postdate ");
    knsql.append("    and s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_xchgmkt   = ?xchgmkt ");

    knsql.setParameter("imgbalance", hmcbl_rec.getImgbalance());
    knsql.setParameter("advbalance", hmcbl_rec.getAdvbalance());
    knsql.setParameter("cashbalance", hmcbl_rec.getCashbalance());
    knsql.setParameter("availbalance", hmcbl_rec.getAvailbalance());
    knsql.setParameter("margbalance", hmcbl_rec.getMargbalance());
    knsql.setParameter("availmargbalance", hmcbl_rec.getAvailmargbalance());
    knsql.setParameter("postdate", hmcbl_rec.getPostdate());
    knsql.setParameter("custacct", hmcbl_rec.getCustacct());
    knsql.setParameter("custcode", hmcbl_rec.getCustcode());
    knsql.setParameter("xchgmkt", hmcbl_rec.getXchgmkt());

    return knsql.executeUpdate(conn);
  }

  /**
   * Stamps the repost key on the same jcbl row set that Ex_SelJCBL1 copied into the temp list.
   */
  private int Ex_UpdJCBL1(Connection conn, String _type, Date _date, String _no, String _custacct, String _custcode, Date _rdate)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" update jcbl set ");
    knsql.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_duedate  >= ?duedate ");

    knsql.append("    and ((s_transtype2 not in ('P','Q','Y')) ");
    knsql.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");

    knsql.setParameter("reposttype", _type);
    knsql.setParameter("repostdate", _date);
    knsql.setParameter("repostno", _no);
    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("duedate", _rdate);
    knsql.setParameter("cdrefdate", _rdate);

    return knsql.executeUpdate(conn);
  }

  /**
   * Like Ex_UpdJCBL1, but rows with transtype2 '4' are left out. '4' is excluded from the first
   * condition and is not in the 'P', 'Q', 'Y' list of the second.
   */
  private int Ex_UpdJCBL2(Connection conn, String _type, Date _date, String _no, String _custacct, String _custcode, Date _rdate)
    throws Exception
  {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" update jcbl set ");
    knsql.append(" (s_reposttype,s_repostdate,s_repostno) = (?reposttype,?repostdate,?repostno) ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_duedate    >= ?duedate ");

    knsql.append("    and ((s_transtype2 not in ('P','Q','4','Y')) ");
    knsql.append("     or (s_transtype2 in ('P','Q','Y') and s_cdrefdate >= ?cdrefdate )) ");

    knsql.setParameter("reposttype", _type);
    knsql.setParameter("repostdate", _date);
    knsql.setParameter("repostno", _no);
    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("duedate", _rdate);
    knsql.setParameter("cdrefdate", _rdate);

    return knsql.executeUpdate(conn);
  }

  /**
   * Sets all three remaining amounts of one jcdd detail to zero once the detail has been put back
   * into the list.
   */
  private int Ex_UpdJCDD11(Connection conn, JCDDContent jcdd_rec) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" update jcdd set ");
    knsql.append("        (s_remainamt,s_dueremainamt,s_chqpassremainamt) = (0,0,0) ");
    knsql.append("  where s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    knsql.append("    and s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_reftype   = ?reftype ");
    knsql.append("    and s_refdate   = ?refdate ");
    knsql.append("    and s_refno     = ?refno ");

    knsql.setParameter("cdreftype", jcdd_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jcdd_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jcdd_rec.getCdrefno());
    knsql.setParameter("custacct", jcdd_rec.getCustacct());
    knsql.setParameter("custcode", jcdd_rec.getCustcode());
    knsql.setParameter("reftype", jcdd_rec.getReftype());
    knsql.setParameter("refdate", jcdd_rec.getRefdate());
    knsql.setParameter("refno", jcdd_rec.getRefno());
    return knsql.executeUpdate(conn);
  }

  /**
   * Marks one jcdm header as posted on PS.KNDATE, for both the post date and the cheque post date,
   * and zeroes its remaining amounts.
   */
  private int Ex_UpdJCDM11(Connection conn, JCDMContent jcdm_rec) throws Exception {
    KnSQL knsql = new KnSQL(this);

    knsql.append(" update jcdm ");
    knsql.append("    set (s_postdate,s_cheqpostdate,s_remainamt,s_dueremainamt, s_chqpassremainamt) ");
    knsql.append("      = (?postdate,?cheqpostdate,0,0,0) ");
    knsql.append("  where s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");
    knsql.append("    and s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");

    knsql.setParameter("postdate", this.PS.KNDATE);
    knsql.setParameter("cheqpostdate", this.PS.KNDATE);
    knsql.setParameter("cdreftype", jcdm_rec.getCdreftype());
    knsql.setParameter("cdrefdate", jcdm_rec.getCdrefdate());
    knsql.setParameter("cdrefno", jcdm_rec.getCdrefno());
    knsql.setParameter("custacct", jcdm_rec.getCustacct());
    knsql.setParameter("custcode", jcdm_rec.getCustcode());

    return knsql.executeUpdate(conn);
  }

  /**
   * Adds _amt to the s_amt of an existing temp row. For example, a row holding 100 receiving 40
   * ends at 140. Calling it twice for the same detail doubles the addition.
   */
  private int Ex_UpdTEMPJCBL1(Connection conn, BigDecimal _amt, JCBLContent tjcbl_rec)
    throws Exception
  {
    String tmp_jcbl = getTableName(conn, "tmp_jcbl");

    KnSQL knsql = new KnSQL(this);

    knsql.append(" update " + tmp_jcbl + " set (s_amt) = (s_amt+?amt) ");
    knsql.append("  where s_custacct  = ?custacct ");
    knsql.append("    and s_custcode  = ?custcode ");
    knsql.append("    and s_reftype   = ?reftype ");
    knsql.append("    and s_refdate   = ?refdate ");
    knsql.append("    and s_refno     = ?refno ");
    knsql.append("    and s_cdreftype = ?cdreftype ");
    knsql.append("    and s_cdrefdate = ?cdrefdate ");
    knsql.append("    and s_cdrefno   = ?cdrefno ");

    knsql.setParameter("amt", _amt);
    knsql.setParameter("custacct", tjcbl_rec.getCustacct());
    knsql.setParameter("custcode", tjcbl_rec.getCustcode());
    knsql.setParameter("reftype", tjcbl_rec.getReftype());
    knsql.setParameter("refdate", tjcbl_rec.getRefdate());
    knsql.setParameter("refno", tjcbl_rec.getRefno());
    knsql.setParameter("cdreftype", tjcbl_rec.getCdreftype());
    knsql.setParameter("cdrefdate", tjcbl_rec.getCdrefdate());
    knsql.setParameter("cdrefno", tjcbl_rec.getCdrefno());
    return knsql.executeUpdate(conn);
  }

  /**
   * Loads the MONTHINTLASTDATE setting for "CB" as of PS.KNDATE. A null or empty result falls back
   * to "1". Only the logged text is trimmed; the stored value is later compared with "1" as it is.
   */
  private void prepareTCC2(Connection conn) throws Exception {
    this.G_MonthIntLastDate = this.dblib.getTCC2String(conn, "MONTHINTLASTDATE", "CB", this.PS.KNDATE);
    if ((this.G_MonthIntLastDate == null) || (this.fsutil.eq(this.G_MonthIntLastDate, "")))
      this.G_MonthIntLastDate = "1";
    this.G_msg = new StringBuilder().append("MONTHINTLASTDATE=").append(this.G_MonthIntLastDate.trim()).toString();
    dumpLog(this.G_msg);
  }

  /**
   * Deletes the snapshot for exactly one post date. sbup230_movMCBLtoHMCBL calls it first so that
   * repeated copies for the same date replace rather than duplicate.
   */
  public int Ex_DelHMCBL1(Connection conn, String _custacct, String _custcode, java.util.Date _postdate) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" delete hmcbl ");
    knsql.append("  where s_custacct = ?custacct ");
    knsql.append("    and s_custcode = ?custcode ");
    knsql.append("    and s_postdate = ?postdate ");
    knsql.setParameter("custacct", _custacct);
    knsql.setParameter("custcode", _custcode);
    knsql.setParameter("postdate", _postdate);
    return knsql.executeUpdate(conn);
  }

  @Override
  public String fetchVersion() {
    // Appends this class and its revision tag to the parent's version text, so callers get one
    // line per layer.
    return new StringBuilder().append(super.fetchVersion()).append(SBUP230S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
  }

  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // PS must be stored before the helpers are built, because each helper's initial receives
    // this.PS.
    this.PS = _ps;

    this.sbup240 = new SBUP240S1(getGlobal());
    // obtain shares this unit's context with the helper, and the three setters copy the program,
    // user and branch. The same steps are repeated for each of the five helpers, all on the same
    // connection and PS.
    this.sbup240.obtain(this);
    this.sbup240.setProgname(getProgname());
    this.sbup240.setUserid(getUserid());
    this.sbup240.setUserbranch(getUserbranch());
    this.sbup240.initial(conn, this.PS);

    this.sbup260 = new SBUP260S1(getGlobal());
    this.sbup260.obtain(this);
    this.sbup260.setProgname(getProgname());
    this.sbup260.setUserid(getUserid());
    this.sbup260.setUserbranch(getUserbranch());
    this.sbup260.initial(conn, this.PS);

    this.sbtp016_1 = new SBTP016S1(getGlobal());
    this.sbtp016_1.obtain(this);
    this.sbtp016_1.setProgname(getProgname());
    this.sbtp016_1.setUserid(getUserid());
    this.sbtp016_1.setUserbranch(getUserbranch());
    this.sbtp016_1.initial(conn, this.PS);

    this.sbtp016_2 = new SBTP016S2(getGlobal());
    this.sbtp016_2.obtain(this);
    this.sbtp016_2.setProgname(getProgname());
    this.sbtp016_2.setUserid(getUserid());
    this.sbtp016_2.setUserbranch(getUserbranch());
    this.sbtp016_2.initial(conn, this.PS);

    this.sbtp019_2 = new SBTP019S2(getGlobal());
    this.sbtp019_2.obtain(this);
    this.sbtp019_2.setProgname(getProgname());
    this.sbtp019_2.setUserid(getUserid());
    this.sbtp019_2.setUserbranch(getUserbranch());
    this.sbtp019_2.initial(conn, this.PS);

    // Runs last; its result is used only by the replay walks in sbup230_post_list2mcbl.
    prepareTCC2(conn);
  }

  public void mainreverse_creditbalance2(Connection conn, Connection refconn, String _cdreftype, Date _cdrefdate, String _cdrefno, Date _pdate)
    throws Exception
  {
    this.G_msg = "### Main Reverse Credit Balance Customer2 Part ###";
    dumpLog(this.G_msg);

    // KN_REPOST stays at -1 for the whole loop and is set back to 0 only after a normal finish; an
    // exception leaves it at -1. The repost key is cleared before any customer is processed.
    this.PS.KN_REPOST = -1;
    this.PS.REPOST_TYPE = null;
    this.PS.REPOST_DATE = null;
    this.PS.REPOST_NO = null;

    JCDMContent jcdm_rec = new JCDMContent();
    jcdm_rec.init(getGlobal());

    ResultSet rs_jcdm = null;
    rs_jcdm = C_SelJCDM5(conn, _cdreftype, _cdrefdate, _cdrefno);

    while (rs_jcdm.next()) {
      jcdm_rec.fetchResult(rs_jcdm);

      // Customers that fail the contract check are skipped entirely, so none of their ledger
      // tables are touched.
      if (!this.sbup260.check_contractacct(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode()))
        continue;
      // Picks the reversal start date. If the header's due date is on or after _pdate or on or
      // after _cdrefdate, the run starts at _cdrefdate; otherwise it starts at the due date.
      // Example: with cdrefdate the 5th and _pdate the 10th, a due date of the 3rd starts at the
      // 3rd, while a due date of the 7th starts at the 5th.
      if (this.fsutil.ge(jcdm_rec.getDuedate(), _pdate) || this.fsutil.ge(jcdm_rec.getDuedate(), _cdrefdate)) {
        sbup230_reverse_creditbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), _cdrefdate, this.PS.KNDATE);
        sbup230_updlist_creditbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), _cdrefdate, this.PS.KNDATE);
      }
      else {
        sbup230_reverse_creditbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), jcdm_rec.getDuedate(), this.PS.KNDATE);
        sbup230_updlist_creditbalance(conn, refconn, jcdm_rec.getCustacct(), jcdm_rec.getCustcode(), jcdm_rec.getDuedate(), this.PS.KNDATE);
      }

      // The replay receives the caller's _pdate, while reversal and list rebuild above use
      // PS.KNDATE as their posting date.
      sbup230_post_list2mcbl(conn, refconn, _pdate);

      Ex_DropJCBL(conn);
    }
    rs_jcdm.close();

    this.PS.KN_REPOST = 0;
  }

  /**
   * Re-adds one jcdd detail to the temp list. sbtp016_1 builds a jcbl row from the detail, reusing
   * the seqno of a matching jcbl row ("0" if none). If the temp list already holds that reference,
   * only its amount grows; otherwise the new row is inserted into both jcbl and the temp list.
   */
  public void sbup230_insert_to_list(Connection conn, Connection refconn, JCDDContent jcdd_rec)
    throws Exception
  {
    JCBLContent jcbl_rec = new JCBLContent();
    jcbl_rec.init(getGlobal());

    JCBLContent tjcbl_rec = new JCBLContent();
    tjcbl_rec.init(getGlobal());

    BigDecimal seqno = C_SelJCBL2(conn, jcdd_rec, this.PS.REPOST_TYPE, this.PS.REPOST_DATE, this.PS.REPOST_NO);

    jcbl_rec = this.sbtp016_1.post_create_JCBL(conn, refconn, jcdd_rec, jcdd_rec.getCdrefdate(), seqno.toString());

    ResultSet rs_tjcbl = C_SelTEMPJCBL5(conn, jcdd_rec);

    if ((rs_tjcbl != null) && (rs_tjcbl.next()))
    {
      tjcbl_rec.fetchResult(rs_tjcbl);
      Ex_UpdTEMPJCBL1(conn, jcbl_rec.getAmt(), tjcbl_rec);
    }
    else {
      jcbl_rec.insert(conn);
      Ex_InsTEMPJCBL1(conn, jcbl_rec);
    }

    rs_tjcbl.close();
  }

  /**
   * Replaces the history snapshot for _pdate. The old one is deleted first, then each current mcbl
   * row of the customer is copied into hmcbl with its post date set to _pdate.
   */
  public void sbup230_movMCBLtoHMCBL(Connection conn, Connection refconn, String _custacct, String _custcode, Date _pdate)
    throws Exception
  {
    Ex_DelHMCBL1(conn, _custacct, _custcode, _pdate);
    HMCBLContent hmcbl_rec = new HMCBLContent();
    hmcbl_rec.init(getGlobal());

    MCBLContent mcbl_rec = new MCBLContent();
    mcbl_rec.init(getGlobal());

    ResultSet rs_mcbl = C_SelMCBL1(conn, _custacct, _custcode);

    while (rs_mcbl.next()) {
      mcbl_rec.fetchResult(rs_mcbl);
      hmcbl_rec.retain(mcbl_rec);
      hmcbl_rec.setPostdate(_pdate);
      hmcbl_rec.insert(conn);
    }

    rs_mcbl.close();
  }

  /**
   * Writes the temp list back into jcbl in effective-date order, in two passes split at
   * r_lastdate. Between rows it walks the calendar, snapshotting mcbl into hmcbl on qualifying
   * days. Between the passes it runs the interest step through sbup240 and the stored procedure.
   */
  public void sbup230_post_list2mcbl(Connection conn, Connection refconn, Date _pdate)
    throws Exception
  {
    Date r_lastdate = null;

    // The earliest due date in the list decides how far the first pass runs.
    Date tdate = C_SelTEMPJCBL4(conn);

    if (!tdate.equals(null))
    {
      // Month and year are compared. If the earliest due date is in month 3 and the posting date is
      // in month 5, processing stops at the last day of month 3. If both are in month 5 of the same
      // year, it runs to the posting date.
      int tmonth = BeanUtility.getMonthFromYMD(this.bformat.formatDate(tdate, "yyyyMMdd"));
      int pmonth = BeanUtility.getMonthFromYMD(this.bformat.formatDate(_pdate, "yyyyMMdd"));

      if (tmonth == pmonth && this.bformat.formatDate(tdate, "yyyy").equals(this.bformat.formatDate(_pdate, "yyyy"))) {
        r_lastdate = _pdate;
      }
      else {
        r_lastdate = this.fsutil.getLastDateOfMonth(tdate);
      }

    }

    // tdate is reused as the day cursor of the walks. Starting it at null lets the first row skip
    // the catch-up walk.
    tdate = null;

    JCBLContent jcbl_rec = new JCBLContent();
    jcbl_rec.init(getGlobal());

    Date _duedate = null;
    // First pass: list rows whose effective date is on or before r_lastdate.
    ResultSet rs_jcbl = C_SelTEMPJCBL1_1(conn, r_lastdate);

    while (rs_jcbl.next()) {
      _duedate = rs_jcbl.getDate("_duedate");

      jcbl_rec.fetchResult(rs_jcbl);

      // Rows with transtype1 '6' and transtype2 '4' are not replayed by this pass.
      if ((jcbl_rec.getTranstype1().equals("6")) && (jcbl_rec.getTranstype2().equals("4")))
        continue;
      // When the effective date moves ahead, the cursor steps through getDimTime with step 1 until
      // it reaches the new date. Each day that equals its bank date with offset 0, or that is
      // month end while the setting is "1", gets an mcbl-to-hmcbl snapshot.
      if ((tdate != null) && (tdate != _duedate))
      {
        while (this.fsutil.lt(tdate, _duedate))
        {
          if ((tdate.equals(this.butil.getBankDate(tdate, 0))) || ((tdate.equals(this.fsutil.getLastDateOfMonth(tdate))) && (this.G_MonthIntLastDate.equals("1"))))
          {
            sbup230_movMCBLtoHMCBL(conn, refconn, jcbl_rec.getCustacct(), jcbl_rec.getCustcode(), tdate);
          }
          tdate = this.dblib.getDimTime(refconn, tdate, 1);
        }
      }

      // The cursor moves to this row's effective date, so the next row's walk starts from here.
      tdate = _duedate;

      // Only rows whose effective date equals _pdate change mcbl now. Curr_CashBalance picks which
      // helper applies the update, and the helper's "have_stock" result is copied onto the row.
      if ((!jcbl_rec.getPostdate().equals(null)) && (_duedate.equals(_pdate)))
      {
        HashMap upd_hash = null;
        if (this.G_zero.compareTo(new BigDecimal(this.Curr_CashBalance)) == 0) {
          upd_hash = this.sbtp016_2.post_update_MCBL(conn, jcbl_rec, _pdate);
        }
        else {
          upd_hash = this.sbtp019_2.post_update_MCBL_cashbal(conn, jcbl_rec, _pdate);
        }
        jcbl_rec.setHavestock((String)upd_hash.get("have_stock"));

        if (jcbl_rec.getPostdate().equals(null)) {
          jcbl_rec.setPostdate(tdate);
        }
      }

      // Every replayed row is inserted into jcbl, whether or not it updated mcbl.
      jcbl_rec.insert(conn);
    }

    rs_jcbl.close();

    // After the last row, the cursor keeps walking up to that row's due date so that trailing
    // snapshot days are not missed.
    if (!tdate.equals(null))
    {
      while (this.fsutil.lt(tdate, jcbl_rec.getDuedate()))
      {
        if ((tdate == this.butil.getBankDate(tdate, 0)) || ((tdate == this.fsutil.getLastDateOfMonth(tdate)) && (this.G_MonthIntLastDate.equals("1"))))
        {
          sbup230_movMCBLtoHMCBL(conn, refconn, jcbl_rec.getCustacct(), jcbl_rec.getCustcode(), tdate);
        }
        tdate = this.dblib.getDimTime(refconn, tdate, 1);
      }
    }

    rs_jcbl = null;
    jcbl_rec = null;

    String r_custacct = null;
    String r_custcode = null;
    String r_account = null;

    // Takes the first customer/account triple of the list, runs the sbup240 interest calculation
    // up to r_lastdate under the current repost key, then calls the account procedure for the same
    // date.
    rs_jcbl = C_SelTEMPJCBL3(conn);

    if (rs_jcbl.next()) {
      r_custacct = rs_jcbl.getString("s_custacct");
      r_custcode = rs_jcbl.getString("s_custcode");
      r_account = rs_jcbl.getString("s_account");

      this.sbup240.maincb_calinterest(conn, refconn, r_custacct, r_custcode, r_lastdate, this.PS.REPOST_TYPE, this.PS.REPOST_DATE, this.PS.REPOST_NO, _pdate);
      ex_pgd2(conn, r_account, r_lastdate);
    }

    // When r_lastdate is a month end, that month is snapshotted: on r_lastdate itself if the
    // setting is "1", otherwise on the date getDimTime gives for the cursor with step 0.
    if (r_lastdate.equals(this.fsutil.getLastDateOfMonth(r_lastdate))) {
      if (this.G_MonthIntLastDate.equals("1")) {
        sbup230_movMCBLtoHMCBL(conn, refconn, r_custacct, r_custcode, r_lastdate);
      }
      else {
        sbup230_movMCBLtoHMCBL(conn, refconn, r_custacct, r_custcode, this.dblib.getDimTime(refconn, tdate, 0));
      }

    }

    r_custacct = rs_jcbl.getString("s_custacct");
    r_custcode = rs_jcbl.getString("s_custcode");
    r_account = rs_jcbl.getString("s_account");

    rs_jcbl.close();

    rs_jcbl = null;
    jcbl_rec = null;
    // Copies the customer's jcbl rows with cbrefdate r_lastdate and transtype1/transtype2 '6'/'4'
    // into the temp list before the second pass reads it.
    rs_jcbl = C_SelJCBL3(conn, r_custacct, r_custcode, r_lastdate);

    while (rs_jcbl.next()) {
      if (jcbl_rec == null) {
        jcbl_rec = new JCBLContent();
        jcbl_rec.init(getGlobal());
      }

      jcbl_rec.fetchResult(rs_jcbl);

      Ex_InsTEMPJCBL1(conn, jcbl_rec);
    }

    rs_jcbl.close();

    // Second pass: list rows whose effective date is after r_lastdate, with the same per-row walk,
    // mcbl update and jcbl insert as the first pass.
    rs_jcbl = C_SelTEMPJCBL2(conn, r_lastdate);

    while (rs_jcbl.next()) {
      _duedate = rs_jcbl.getDate("_duedate");

      if (jcbl_rec == null) {
        jcbl_rec = new JCBLContent();
        jcbl_rec.init(getGlobal());
      }
      // Clearing the record before each fetch stops values of the previous row from staying in
      // fields the new row does not fill.
      jcbl_rec.reset();
      jcbl_rec.fetchResult(rs_jcbl);

      if ((jcbl_rec.getTranstype1().equals("6")) && (jcbl_rec.getTranstype2().equals("4")))
        continue;
      if ((!tdate.equals(null)) && (tdate != _duedate))
      {
        while (this.fsutil.lt(tdate, _duedate))
        {
          if ((tdate == this.butil.getBankDate(tdate, 0)) || ((tdate == this.fsutil.getLastDateOfMonth(tdate)) && (this.G_MonthIntLastDate.equals("1"))))
          {
            sbup230_movMCBLtoHMCBL(conn, refconn, jcbl_rec.getCustacct(), jcbl_rec.getCustcode(), tdate);
          }
          tdate = this.dblib.getDimTime(refconn, tdate, 1);
        }
      }

      tdate = _duedate;

      HashMap upd_hash = null;

      if ((!jcbl_rec.getPostdate().equals(null)) && (_duedate.equals(_pdate)))
      {
        if (this.G_zero.compareTo(new BigDecimal(this.Curr_CashBalance)) == 0) {
          upd_hash = this.sbtp016_2.post_update_MCBL(conn, jcbl_rec, _pdate);
        }
        else {
          upd_hash = this.sbtp019_2.post_update_MCBL_cashbal(conn, jcbl_rec, _pdate);
        }

        jcbl_rec.setHavestock((String)upd_hash.get("have_stock"));

        if (jcbl_rec.getPostdate().equals(null)) {
          jcbl_rec.setPostdate(tdate);
        }
      }

      jcbl_rec.insert(conn);
    }

    rs_jcbl.close();

    // Final catch-up walk for the second pass, up to the due date of the last row fetched.
    if (!tdate.equals(null))
    {
      while (this.fsutil.lt(tdate, jcbl_rec.getDuedate()))
      {
        if ((tdate == this.butil.getBankDate(tdate, 0)) || ((tdate == this.fsutil.getLastDateOfMonth(tdate)) && (this.G_MonthIntLastDate.equals("1"))))
        {
          sbup230_movMCBLtoHMCBL(conn, refconn, jcbl_rec.getCustacct(), jcbl_rec.getCustcode(), tdate);
        }
        tdate = this.dblib.getDimTime(refconn, tdate, 1);
      }
    }
  }

  /**
   * Undoes the ledger from _rdate onward. It copies the affected jcbl rows into the temp list,
   * stamps them with the repost key, rebuilds mcbl from the latest snapshot before _rdate, resets
   * later snapshots, deletes snapshots from _pdate on, and then reverses interest through sbup240.
   */
  public void sbup230_reverse_creditbalance(Connection conn, Connection refconn, String _custacct, String _custcode, Date _rdate, Date _pdate)
    throws Exception
  {
    Ex_SelJCBL1(conn, _custacct, _custcode, _rdate, _pdate);

    // Only the month numbers are compared, not the years. Dates in the same month take
    // Ex_UpdJCBL2, which also leaves transtype2 '4' rows unstamped; other pairs take Ex_UpdJCBL1.
    int rmonth = BeanUtility.getMonthFromYMD(this.bformat.formatDate(_rdate, "yyyyMMdd"));
    int pmonth = BeanUtility.getMonthFromYMD(this.bformat.formatDate(_pdate, "yyyyMMdd"));

    if (rmonth == pmonth) {
      Ex_UpdJCBL2(conn, this.PS.REPOST_TYPE, this.PS.REPOST_DATE, this.PS.REPOST_NO, _custacct, _custcode, _rdate);
    }
    else {
      Ex_UpdJCBL1(conn, this.PS.REPOST_TYPE, this.PS.REPOST_DATE, this.PS.REPOST_NO, _custacct, _custcode, _rdate);
    }

    // Current balances are wiped first, so mcbl holds only what is copied from the earlier
    // snapshot below, or nothing if there is none.
    Ex_DelMCBL1(conn, _custacct, _custcode);

    MCBLContent mcbl_rec = new MCBLContent();
    mcbl_rec.init(getGlobal());

    HMCBLContent hmcbl_rec = new HMCBLContent();
    hmcbl_rec.init(getGlobal());

    ResultSet rs_hmcbl = null;
    rs_hmcbl = C_SelHMCBL1(conn, _rdate, _custacct, _custcode);

    if (rs_hmcbl.next()) {
      hmcbl_rec.fetchResult(rs_hmcbl);
      mcbl_rec.retain(hmcbl_rec);

      this.G_msg = "Mov HMCBL -> MCBL";
      dumpLog(this.G_msg);
      this.G_msg = new StringBuilder().append("cash [").append(hmcbl_rec.getCashbalance()).append("] margin [").append(hmcbl_rec.getMargbalance()).append("]").toString();
      dumpLog(this.G_msg);

      mcbl_rec.insert(conn);
    }

    rs_hmcbl.close();

    // The branch depends on whether mcbl_rec carries an account after the lookup above. In the
    // else branch, each snapshot from _rdate onward has all six balances set to zero.
    if (mcbl_rec.getAccount() != null) {
      rs_hmcbl = null;
      rs_hmcbl = C_SelHMCBL2(conn, _rdate, _custacct, _custcode);

      while (rs_hmcbl.next()) {
        hmcbl_rec.fetchResult(rs_hmcbl);

        Ex_UpdHMCBL1(conn, hmcbl_rec);
      }
      rs_hmcbl.close();
    }
    else {
      rs_hmcbl = null;
      rs_hmcbl = C_SelHMCBL2(conn, _rdate, _custacct, _custcode);

      while (rs_hmcbl.next()) {
        hmcbl_rec.fetchResult(rs_hmcbl);

        hmcbl_rec.setImgbalance(this.G_zero);
        hmcbl_rec.setAdvbalance(this.G_zero);
        hmcbl_rec.setCashbalance(this.G_zero);
        hmcbl_rec.setAvailbalance(this.G_zero);
        hmcbl_rec.setMargbalance(this.G_zero);
        hmcbl_rec.setAvailmargbalance(this.G_zero);
        Ex_UpdHMCBL1(conn, hmcbl_rec);
      }
      rs_hmcbl.close();
    }

    // Removes the snapshots from _pdate onward, which the replay will produce again.
    Ex_DelHMCBL2(conn, _custacct, _custcode, _pdate);

    ResultSet rs_mcbl = null;
    // Reloads the current balance row, so the account and exchange market passed to the interest
    // reversal come from mcbl. If mcbl has no row, mcbl_rec keeps the values it already held.
    rs_mcbl = C_SelMCBL1(conn, _custacct, _custcode);

    if ((rs_mcbl != null) && (rs_mcbl.next())) {
      mcbl_rec.init(getGlobal());
      mcbl_rec.fetchResult(rs_mcbl);
    }
    rs_mcbl.close();

    this.sbup240.maincb_revinterest(conn, refconn, _custacct, _custcode, mcbl_rec.getAccount(), mcbl_rec.getXchgmkt(), _pdate, _rdate, this.PS.REPOST_TYPE, this.PS.REPOST_DATE, this.PS.REPOST_NO);
  }

  /**
   * Rebuilds the temp list for one customer in two phases, and the order matters. First, every
   * jcdd detail under the headers carrying the repost key has its temp row deleted. Then the
   * headers due on or before _pdate have each detail re-added, their jcdd remainders zeroed, and
   * the header marked posted. Deleting first stops sbup230_insert_to_list from adding an amount
   * onto a leftover row of the same detail.
   */
  public void sbup230_updlist_creditbalance(Connection conn, Connection refconn, String _custacct, String _custcode, Date _rdate, Date _pdate)
    throws Exception
  {
    this.G_msg = new StringBuilder().append("Account [").append(_custacct).append("-").append(_custcode).append("] Repost [").append(this.PS.REPOST_TYPE).append("-").append(this.PS.REPOST_DATE).append("-").append(this.PS.REPOST_NO).append("]").toString();
    dumpLog(this.G_msg);

    JCDMContent jcdm_rec = new JCDMContent();
    jcdm_rec.init(getGlobal());

    JCDDContent jcdd_rec = new JCDDContent();
    jcdd_rec.init(getGlobal());

    ResultSet rs_jcdm = C_SelJCDM22(conn, _custacct, _custcode);

    while (rs_jcdm.next()) {
      jcdm_rec.fetchResult(rs_jcdm);

      ResultSet rs_jcdd = C_SelJCDD1(conn, _custacct, _custcode, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());

      while (rs_jcdd.next()) {
        jcdd_rec.fetchResult(rs_jcdd);
        this.G_msg = new StringBuilder().append("JCDD REFER [").append(jcdd_rec.getReftype()).append("-").append(jcdd_rec.getRefdate()).append("-").append(jcdd_rec.getRefno()).append("] JCDD CDREFER [").append(jcdd_rec.getCdreftype()).append("-").append(jcdd_rec.getCdrefdate()).append("-").append(jcdd_rec.getCdrefno()).append("]").toString();
        dumpLog(this.G_msg);

        Ex_DelTEMPJCBL1(conn, jcdd_rec);
      }

      rs_jcdd.close();
    }

    rs_jcdm.close();

    this.G_msg = new StringBuilder().append("Account [").append(_custacct).append("-").append(_custcode).append("] Repost [").append(this.PS.REPOST_TYPE).append("-").append(this.PS.REPOST_DATE).append("-").append(this.PS.REPOST_NO).append("]").toString();
    dumpLog(this.G_msg);

    rs_jcdm = null;
    // Second phase: only headers due on or before _pdate are put back into the list.
    rs_jcdm = C_SelJCDM3(conn, _custacct, _custcode, _pdate);

    while (rs_jcdm.next()) {
      jcdm_rec.fetchResult(rs_jcdm);

      ResultSet rs_jcdd = C_SelJCDD1(conn, _custacct, _custcode, jcdm_rec.getCdreftype(), jcdm_rec.getCdrefdate(), jcdm_rec.getCdrefno());

      while (rs_jcdd.next()) {
        jcdd_rec.fetchResult(rs_jcdd);
        this.G_msg = new StringBuilder().append("JCDD REFER [").append(jcdd_rec.getReftype()).append("-").append(jcdd_rec.getRefdate()).append("-").append(jcdd_rec.getRefno()).append("] JCDD CDREFER [").append(jcdd_rec.getCdreftype()).append("-").append(jcdd_rec.getCdrefdate()).append("-").append(jcdd_rec.getCdrefno()).append("]").toString();
        dumpLog(this.G_msg);

        // Each detail is re-added to the list before its remaining amounts are zeroed.
        sbup230_insert_to_list(conn, refconn, jcdd_rec);

        Ex_UpdJCDD11(conn, jcdd_rec);
      }

      rs_jcdd.close();

      // The header is marked posted only after all of its details have been re-added.
      Ex_UpdJCDM11(conn, jcdm_rec);
    }
    rs_jcdm.close();
  }
}
