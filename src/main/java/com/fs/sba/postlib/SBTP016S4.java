/*
 * Advances credit-balance journal rows (table jcbl) to their next state. Each row that is due by
 * the posting date and not yet stamped is looked up with find_CBstate. When a next state exists
 * and the contract has no error-collection step, the fetched row is rebuilt as a new row. That
 * rebuild assigns a new ref type, date, ref no and transaction types, rules from tcbr, a sequence
 * number, a gendate and an MCBL update, and then inserts the row. The row that was read is then
 * stamped with s_genpostdate. Both entry points make up to four passes, so rows inserted in one
 * pass can be picked up by a later pass if they still match its cursor. initial must run first,
 * because it builds the four sibling post units and sets PS, and both entry points use them.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.TCBRContent;
import com.fs.dev.smart.db.TCBSContent;
import com.fs.dev.smart.lib.JCBLCreditBalanceLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBTP016S4 extends SBAPostUnit {
  /**
   * Replaced in initial by an instance built with the global bean, so the no-argument instance is
   * only used if the entry points run before initial.
   */
  private JCBLCreditBalanceLibrary jcblib   = new JCBLCreditBalanceLibrary();
  private GenerateRefer            grefer   = GenerateRefer.getInstance();
  /**
   * The four sibling units stay null until initial creates them, so both mainpost_gen_next_balance
   * methods depend on initial having run.
   */
  private SBTP016S1                sbtp016_1 = null;
  private SBTP016S2                sbtp016_2 = null;
  private SBTP019S1                sbtp019_1 = null;
  private SBTP019S2                sbtp019_2 = null;
  /**
   * Added to the sequence number of an existing contract row so that a generated error-collection
   * row sorts after it, for example 500 becomes 600.
   */
  private BigDecimal G_HUNDRED = ONE_HUNDRED;

  /**
   * Scratch text for the next dumpLog call, overwritten before each use.
   */
  private String G_msg = "";

  public SBTP016S4() {
    this(null);
  }

  public SBTP016S4(GlobalBean global) {
    super("SBTP016S4");
    setGlobalBean(global);
  }

  /**
   * Batch cursor for customer account type '6'. It selects rows due on or before _pdate with no
   * s_genpostdate, in ref-date then transtype1 order. The caller closes the result.
   */
  private ResultSet C_SelJCBL(Connection conn, Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_gendate <= ?s_gendate ");
    knsql.append("   and s_genpostdate is null ");
    knsql.append("   and s_custacct = '6' ");
    knsql.append(" order by s_cbrefdate,s_transtype1 ");
    knsql.setParameter("s_gendate", _pdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Batch cursor for customer account types 1, H, I, O and F. A null _account reads every account,
   * and a non-null one limits the rows to that account.
   */
  private ResultSet C_SelJCBL(Connection conn, Date _pdate, String _account)
      throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_gendate <= ?s_gendate ");
    knsql.append("   and s_genpostdate is null ");
    knsql.append("   and s_custacct in ('1','H','I','O','F') ");
    if (_account != null) {
      knsql.append(" and s_account = ?s_account ");
      knsql.setParameter("s_account", _account);
    }
    knsql.append(" order by s_cbrefdate,s_transtype1 ");
    knsql.setParameter("s_gendate", _pdate);
    return knsql.executeQuery(conn);
  }
  /**
   * Cursor for one contract (cd ref type, date and no) with no customer account type filter. Like
   * the batch cursors, it keeps only rows due by _pdate that have not been stamped.
   */
  private ResultSet C_SelJCBL1(Connection conn, Date _pdate, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_gendate  <= ?s_gendate ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_genpostdate is null ");
    knsql.append(" order by s_cbrefdate,s_transtype1 ");
    knsql.setParameter("s_gendate", _pdate);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    return knsql.executeQuery(conn);
  }

  /**
   * Counts the contract's rows that carry the given cb ref type. The result is -1 only if the
   * count query returned no row, and the caller treats -1 the same as 0.
   */
  private int C_SelJCBL2(Connection conn, String _cbreftype, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    int result = -1;

    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) cnt ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_cbreftype = ?s_cbreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.setParameter("s_cbreftype", _cbreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()){
      result = rs.getInt("cnt");
    }
    rs.close();
    return result;
  }
  /**
   * Counts the contract's rows whose cb ref type is 'QR' or any error ref type named by a tcbr
   * rule with reverse flag '0'. A count above zero means the contract already holds an
   * error-collection step.
   */
  private int C_SelJCBL3(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    int result = -1;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) cnt ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and (s_cbreftype = 'QR' ");
    knsql.append("    or s_cbreftype in (select s_errcbreftype from tcbr where s_reverseflag = '0')) ");
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getInt("cnt");
    }
    rs.close();
    return result;
  }
  /**
   * Returns s_seqno and s_postdate of the contract's rows with the given cb ref type. The caller
   * reads only the first row and closes the set.
   */
  private ResultSet C_SelJCBL4(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _cbreftype) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_seqno, s_postdate ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cbreftype = ?s_cbreftype ");
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cbreftype", _cbreftype);
    return knsql.executeQuery(conn);
  }

  /**
   * Lists the contract's rows newest first, by ref date and then sequence number descending, so
   * the walk in the entry points meets the latest step first.
   */
  private ResultSet C_SelJCBLMark(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_cbreftype,s_cbrefdate,s_cbrefno,s_account, ");
    knsql.append("       s_transtype1,s_transtype2,s_subtype,s_seqno ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.append("   and s_cdreftype = ?s_cdreftype ");
    knsql.append(" order by s_cbrefdate desc,s_seqno desc ");
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.setParameter("s_cdreftype", _cdreftype);
    return knsql.executeQuery(conn);
  }

  /**
   * Looks up the error ref type of the non-reversed rule for this ref type and transaction types.
   * A missing rule yields "99999", not null, so a caller's null test passes only when a matching
   * rule row holds a null s_errcbreftype.
   */
  private String C_SelTCBR(Connection conn, String _cbreftype, String _transtype1, String _transtype2, String _subtype) throws Exception {
    String result = "99999";
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_errcbreftype ");
    knsql.append("  from tcbr ");
    knsql.append(" where s_cbreftype   = ?s_cbreftype ");
    knsql.append("   and s_transtype1  = ?s_transtype1 ");
    knsql.append("   and s_transtype2  = ?s_transtype2 ");
    knsql.append("   and s_subtype     = ?s_subtype ");
    knsql.append("   and s_reverseflag = '0'");
    knsql.setParameter("s_cbreftype", _cbreftype);
    knsql.setParameter("s_transtype1", _transtype1);
    knsql.setParameter("s_transtype2", _transtype2);
    knsql.setParameter("s_subtype", _subtype);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getString("s_errcbreftype");
    }
    rs.close();
    return result;
  }

  /**
   * Reverse lookup that returns the cb ref type of the first non-reversed rule naming
   * _errcbreftype as its error type. It returns null when no rule does.
   */
  private String C_SelTCBR2(Connection conn, String _errcbreftype) throws Exception {
    String result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_cbreftype ");
    knsql.append("  from tcbr ");
    knsql.append(" where s_errcbreftype = ?s_errcbreftype ");
    knsql.append("   and s_reverseflag  = '0'");
    knsql.setParameter("s_errcbreftype", _errcbreftype);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getString("s_cbreftype");
    }
    rs.close();
    return result;
  }

  /**
   * Counts the non-reversed rules that name _errcbreftype as their error type; it returns -1 only
   * if no row came back.
   */
  private int C_SelTCBR3(Connection conn, String _errcbreftype) throws Exception {
    int result = -1;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) cnt ");
    knsql.append("  from tcbr ");
    knsql.append(" where s_errcbreftype = ?s_errcbreftype ");
    knsql.append("   and s_reverseflag  = '0'");
    knsql.setParameter("s_errcbreftype", _errcbreftype);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getInt("cnt");
    }
    rs.close();
    return result;
  }

  /**
   * Stamps s_genpostdate on every row with this cb ref and account. Every cursor here requires a
   * null s_genpostdate, so the stamp keeps the row from being read again.
   */
  private void Ex_UpdJCBL(Connection conn, Date _pdate, String _cbreftype, Date _cbrefdate, String _cbrefno, String _account) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jcbl set s_genpostdate = ?s_genpostdate ");
    knsql.append(" where s_cbrefdate = ?s_cbrefdate ");
    knsql.append("   and s_cbrefno   = ?s_cbrefno ");
    knsql.append("   and s_cbreftype = ?s_cbreftype ");
    knsql.append("   and s_account   = ?s_account ");

    knsql.setParameter("s_genpostdate", _pdate);
    knsql.setParameter("s_cbrefdate", _cbrefdate);
    knsql.setParameter("s_cbrefno", _cbrefno);
    knsql.setParameter("s_cbreftype", _cbreftype);
    knsql.setParameter("s_account", _account);
    knsql.executeUpdate(conn);
  }

  /**
   * Clears s_gendate on the matching rows. A null gendate fails the "s_gendate <= ?" test in the
   * cursors, so those rows are no longer selected for next-step generation.
   */
  private void Ex_UpdJCBLMark(Connection conn, String _cbreftype, Date _cbrefdate, String _cbrefno, String _account) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jcbl set s_gendate = null ");
    knsql.append(" where s_cbrefdate = ?s_cbrefdate ");
    knsql.append("   and s_cbrefno   = ?s_cbrefno ");
    knsql.append("   and s_cbreftype = ?s_cbreftype ");
    knsql.append("   and s_account   = ?s_account ");

    knsql.setParameter("s_cbrefdate", _cbrefdate);
    knsql.setParameter("s_cbrefno", _cbrefno);
    knsql.setParameter("s_cbreftype", _cbreftype);
    knsql.setParameter("s_account", _account);
    knsql.executeUpdate(conn);
  }

  private void prepareTCC2(Connection conn) throws Exception {
    return;
  }

  /**
   * Returns true when generation should stop at this step. That happens when the type has no next
   * state, when no non-reversed rule names that next state as its error type, or when the contract
   * has no row of the cb ref type found that way. For example, if the next state maps back to ref
   * type X but the contract has zero X rows, the result is true.
   */
  private boolean sbtp016_4_chkerr_genbreak(Connection conn, String _errcbreftype, String _errtranstype1,
      String _errtranstype2, String _errsubtype, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {

    TCBSContent Lr_TCBS = new TCBSContent();
    Lr_TCBS.init(getGlobal());

    String _cbreftype = null;
    int    i = 0;
    boolean _result = false;

    G_msg = "Begin Find next.";
    dumpLog(G_msg);
    G_msg = "=================";
    dumpLog(G_msg);
    G_msg = new StringBuilder("Error reftype [")
        .append(_errcbreftype).append("]").toString();
    dumpLog(G_msg);
    // Overwrites the freshly initialised TCBS with the library's answer; a null to-ref-type in it
    // means no next state.
    Lr_TCBS = jcblib.find_CBstate(conn, _errcbreftype, _errtranstype1,
        _errtranstype2, _errsubtype);
    G_msg = new StringBuilder("Bf Found next is [")
        .append(Lr_TCBS.getTocbreftype()).append("]").toString();
    dumpLog(G_msg);
    if (Lr_TCBS.getTocbreftype() == null) {
      G_msg = new StringBuilder("Not Found next of [")
          .append(_errcbreftype).append("]").toString();
      dumpLog(G_msg);
      _result = true;
    } else {
      // Maps the next state back to the ref type whose error type it is, so that the contract can
      // be checked for a row of that type.
      _cbreftype = C_SelTCBR2(conn, Lr_TCBS.getTocbreftype());
      G_msg = new StringBuilder("Cross Found next is [")
          .append(_cbreftype).append("]").toString();
      dumpLog(G_msg);
      if (_cbreftype != null) {
        G_msg = new StringBuilder("Found CD [").append(_cdreftype)
            .append("-").append(bformat.formatDate(_cdrefdate, "yyyyMMdd"))
            .append("-").append(_cdrefno).append("] with CB [")
            .append(_cbreftype).append("]").toString();
        dumpLog(G_msg);
        i = C_SelJCBL2(conn, _cbreftype, _cdreftype, _cdrefdate, _cdrefno);
        // A count of 0, or -1 when the query gave no row, both stop generation.
        if (i <= 0) {
          dumpLog("Stop beacuse not found");
          _result = true;
        } else {
          G_msg = new StringBuilder("NON Stop beacuse found [")
            .append(i).append("] record(s)").toString();
          dumpLog(G_msg);
        }
      } else {
        _result = true;
      }
    }// end of if
    return _result;
  }

  /**
   * True when at least one non-reversed tcbr rule names _cbreftype as its error type, meaning that
   * the type is itself an error-collection type.
   */
  private boolean sbtp016_4_is_errcoll(Connection conn, String _cbreftype)
      throws Exception {
    int _counterr = 0;
    boolean _result = false;

    _counterr = C_SelTCBR3(conn, _cbreftype);
    if (_counterr > 0) {
      _result = true;
    }
    return _result;
  }

  /**
   * True only when _cbreftype is not itself an error type and the contract already has a 'QR' or
   * error-type row. The entry points use it to skip contracts that already went into error
   * collection.
   */
  private boolean sbtp016_4_is_errcoll_contract(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _cbreftype)
      throws Exception {
    int _count = 0;
    int _counterr = 0;
    boolean _result = false;

    _counterr = C_SelTCBR3(conn, _cbreftype);
    if (_counterr <= 0) {
      _count = C_SelJCBL3(conn, _cdreftype, _cdrefdate, _cdrefno);
      if (_count > 0) {
        _result = true;
      }
    }
    return _result;
  }

  /**
   * Returns the first s_outdate of the 'SH' entry in mcsd, or null when there is none.
   */
  protected Date C_SelMCSD(Connection conn) throws Exception {
    Date result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_outdate ");
    knsql.append("  from mcsd ");
    knsql.append(" where s_outtype = 'SH' ");
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()){
      result = rs.getDate("s_outdate");
    }
    rs.close();
    return result;
  }

  /**
   * Appends this class and its revision tag to the version text of the parent chain.
   */
  @Override
  public String fetchVersion() {
    return new StringBuilder(String.valueOf(super.fetchVersion()))
    .append(SBTP016S4.class)
    .append("=$Revision: FS-20131218-103040 $\n").toString();
  }

  /**
   * Account filter read from the "account" property; the batch entry point uses it only when the
   * program name is SBTP019.
   */
  public String getAccount() {
    return getProperty("account");
  }
  /**
   * Must run before either entry point. It stores PS and rebuilds jcblib with the global bean. It
   * then creates the four sibling units, each taking this unit's settings through obtain and its
   * program name, user id and branch, and each initialised with the same connection and PS.
   */
  public void initial(Connection conn,PostSystemValue _ps) throws Exception {
    PS = _ps;
    jcblib = new JCBLCreditBalanceLibrary(getGlobal());
    sbtp016_1 = new SBTP016S1(getGlobal());
    sbtp016_1.obtain(this);
    sbtp016_1.setProgname(getProgname());
    sbtp016_1.setUserid(getUserid());
    sbtp016_1.setUserbranch(getUserbranch());
    sbtp016_1.initial(conn,_ps);
    sbtp016_2 = new SBTP016S2(getGlobal());
    sbtp016_2.obtain(this);
    sbtp016_2.setProgname(getProgname());
    sbtp016_2.setUserid(getUserid());
    sbtp016_2.setUserbranch(getUserbranch());
    sbtp016_2.initial(conn,_ps);
    sbtp019_1 = new SBTP019S1(getGlobal());
    sbtp019_1.obtain(this);
    sbtp019_1.setProgname(getProgname());
    sbtp019_1.setUserid(getUserid());
    sbtp019_1.setUserbranch(getUserbranch());
    sbtp019_1.initial(conn,_ps);
    sbtp019_2 = new SBTP019S2(getGlobal());
    sbtp019_2.obtain(this);
    sbtp019_2.setProgname(getProgname());
    sbtp019_2.setUserid(getUserid());
    sbtp019_2.setUserbranch(getUserbranch());
    sbtp019_2.initial(conn,_ps);
    prepareTCC2(conn);
  }

  /**
   * Batch entry point. The program name chooses the cursor, the sequence-number source, the
   * gendate unit and the MCBL update. refconn is passed only to find_CB_gendate.
   */
  public void mainpost_gen_next_balance(Connection conn,
      Connection refconn,Date _pdate) throws Exception {

    JCBLContent Lr_JCBL = new JCBLContent();
    Lr_JCBL.init(getGlobal());

    TCBRContent Lr_TCBR = new TCBRContent();
    Lr_TCBR.init(getGlobal());

    TCBSContent Lr_TCBS = new TCBSContent();
    Lr_TCBS.init(getGlobal());

    int               i = 0;
    boolean have_err    = false;
    String t_cbreftype  = null;
    String _errcbreftype= null;
    String _cbreftype   = null;
    Date   _cbrefdate   = null;
    String _cbrefno     = null;
    String _cbaccount   = null;
    String _cbtranstype1= null;
    String _cbtranstype2= null;
    String _cbsubtype   = null;
    BigDecimal _seqno   = null;
    ResultSet rs_mark   = null;
    ResultSet rs_jcbl4  = null;

    // Made afresh on each call, before the first pass.
    sbtp016_2.createMCSD_havestock(conn);

    // Fixed transaction number handed to the ref-no generator for every generated row.
    String trans_no = "#####";
    ResultSet rs_jcbl = null;

    // Four passes, each with a fresh cursor. Rows inserted or left unstamped in one pass can be
    // read again by a later one.
    for(i = 1; i <= 4; i++) {
      // SBTP019 reads customer types 1, H, I, O and F, optionally for one account. Any other
      // program reads customer type '6' only.
      if(fsutil.eq(getProgname(),"SBTP019")){
        rs_jcbl = C_SelJCBL(conn,_pdate,getAccount());
      }else{
        rs_jcbl = C_SelJCBL(conn,_pdate);
      }
      while (rs_jcbl.next()) {
        Lr_JCBL.fetchResult(rs_jcbl);
        // The source row's keys are saved because Lr_JCBL is rewritten into the new row below,
        // while Ex_UpdJCBL at the end must stamp the original row.
        String r_cbreftype = Lr_JCBL.getCbreftype();
        Date r_cbrefdate = Lr_JCBL.getCbrefdate();
        String r_cbrefno = Lr_JCBL.getCbrefno();
        G_msg = new StringBuilder("Read JCBL first loop.")
          .append(Lr_JCBL.getCbreftype())
          .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
          .append(Lr_JCBL.getCbrefno()).toString();
        dumpLog(G_msg);
        Lr_TCBS = jcblib.find_CBstate(conn, Lr_JCBL.getCbreftype(),
            Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
            Lr_JCBL.getSubtype());
        G_msg = new StringBuilder("#1JCBL Seq[")
          .append(Lr_JCBL.getSeqno())
          .append("] Ref [")
          .append(Lr_JCBL.getCbreftype())
          .append("-")
          .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
          .append("-")
          .append(Lr_JCBL.getCbrefno())
          .append("] transtype1 [")
          .append(Lr_JCBL.getTranstype1())
          .append("]").toString();
        dumpLog(G_msg);
        // Only rows with a next state produce a new row. Rows without one are still stamped at the
        // end.
        if (Lr_TCBS.getTocbreftype() != null) {
          // A contract that already holds a QR or error-type row gets no further step, though its
          // source row is still stamped.
          have_err = sbtp016_4_is_errcoll_contract(conn,Lr_JCBL.getCdreftype(),Lr_JCBL.getCdrefdate(),Lr_JCBL.getCdrefno(),Lr_JCBL.getCbreftype());
          if (have_err == false) {
            G_msg = "start JCBL loop.";
            dumpLog(G_msg);
            // The fetched row is reused as the new row. The ref type, date, ref no and transaction
            // types are replaced, and all other fields carry over from the source.
            Lr_JCBL.setCbreftype(Lr_TCBS.getTocbreftype());
            Lr_JCBL.setCbrefdate(_pdate);
            Lr_JCBL.setCbrefno(grefer.generateRefNo(trans_no, Lr_JCBL.getCbreftype(), String.valueOf(_pdate)));
            Lr_JCBL.setTranstype1(Lr_TCBS.getTotranstype1());
            Lr_JCBL.setTranstype2(Lr_TCBS.getTotranstype2());
            Lr_JCBL.setSubtype(Lr_TCBS.getTosubtype());
            // Loads the display, advance, cash, available and margin rules from the non-reversed
            // rule. When no rule exists, the key is logged and abort() is called.
            Lr_TCBR = jcblib.find_CBrule(conn, Lr_JCBL.getCbreftype(),
                Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                Lr_JCBL.getSubtype(), "0");
            if (Lr_TCBR.getCbreftype() == null) {
              G_msg = new StringBuilder("Not Found CBrule [")
              .append(Lr_JCBL.getCbreftype()).append("-").
              append(Lr_JCBL.getTranstype1()).append("-").
              append(Lr_JCBL.getTranstype2()).append("-").
              append(Lr_JCBL.getSubtype()).append("] in TCBR.").toString();
              dumpLog(G_msg);
              abort();
            }
            Lr_JCBL.setImgrule(Lr_TCBR.getImgrule());
            Lr_JCBL.setAdvrule(Lr_TCBR.getAdvrule());
            Lr_JCBL.setCashrule(Lr_TCBR.getCashrule());
            Lr_JCBL.setAvailrule(Lr_TCBR.getAvailrule());
            Lr_JCBL.setMargrule(Lr_TCBR.getMargrule());
            Lr_JCBL.setAvailmargrule(Lr_TCBR.getAvailmargrule());
            // When the new type is an error-collection type, it takes its post date and sequence
            // number from the contract's row of the matching original type rather than from
            // _pdate.
            have_err = sbtp016_4_is_errcoll(conn,Lr_JCBL.getCbreftype());
            if (have_err) {
              t_cbreftype = C_SelTCBR2(conn, Lr_JCBL.getCbreftype());
              // A continue here, or at the empty-lookup case below, also skips Ex_UpdJCBL. The
              // source row stays unstamped and is read again in the next pass.
              if(t_cbreftype == null){
                continue;
              }
              rs_jcbl4 = C_SelJCBL4(conn, Lr_JCBL.getCdreftype(),
                Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno(), t_cbreftype);
              if(rs_jcbl4 != null && rs_jcbl4.next()) {
                Lr_JCBL.setSeqno(rs_jcbl4.getBigDecimal("s_seqno"));
                Lr_JCBL.setPostdate(rs_jcbl4.getDate("s_postdate"));
                // Places the error row after the row it relates to, for example sequence 1200
                // becomes 1300.
                Lr_JCBL.setSeqno(Lr_JCBL.getSeqno().add(G_HUNDRED));
                rs_jcbl4.close();
              }else{
                if (rs_jcbl4 != null) {
                  rs_jcbl4.close();
                }
                continue;
              }
            } else {
              // The normal step is posted on _pdate. SBTP019 numbers it per account through the
              // library, and other programs use sbtp016_2's sequence.
              Lr_JCBL.setPostdate(_pdate);
              if (fsutil.eq(getProgname(),"SBTP019")) {
                Lr_JCBL.setSeqno(jcblib.genjcblseqno(conn, _pdate, Lr_JCBL.getAccount()));
              } else {
                Lr_JCBL.setSeqno(sbtp016_2.gen_jcbl_seqno(conn, _pdate));
              }
            }

            // The selected unit returns the row object that replaces Lr_JCBL, with its gendate
            // worked out from the new ref type, transaction types and the current gendate.
            if (fsutil.eq(getProgname(),"SBTP019")) {
              Lr_JCBL = sbtp019_1.find_CB_gendate(conn, refconn, Lr_JCBL.getCbreftype(),
                  Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                  Lr_JCBL.getSubtype(), Lr_JCBL.getGendate(), Lr_JCBL);
            } else {
              Lr_JCBL = sbtp016_1.find_CB_gendate(conn, refconn, Lr_JCBL.getCbreftype(),
                  Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                  Lr_JCBL.getSubtype(), Lr_JCBL.getGendate(), Lr_JCBL);
            }
            // The walk below runs only when this lookup gives null, which needs a matching rule
            // row with a null error type (see C_SelTCBR).
            _errcbreftype = C_SelTCBR(conn, Lr_JCBL.getCbreftype(),
                Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                Lr_JCBL.getSubtype());
            if(_errcbreftype == null){
              rs_mark = C_SelJCBLMark(conn, Lr_JCBL.getCdreftype(),
                  Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
              // Walks the contract's rows newest first and skips those whose rule lookup gives
              // null. On the first other row it clears that row's gendate, runs the stop check for
              // the new row and leaves the loop. A row without any rule gives "99999" and so also
              // ends the walk.
              while (rs_mark.next()) {
                _cbreftype   = rs_mark.getString("s_cbreftype");
                _cbrefdate   = rs_mark.getDate("s_cbrefdate");
                _cbrefno     = rs_mark.getString("s_cbrefno");
                _cbaccount   = rs_mark.getString("s_account");
                _cbtranstype1= rs_mark.getString("s_transtype1");
                _cbtranstype2= rs_mark.getString("s_transtype2");
                _cbsubtype   = rs_mark.getString("s_subtype");
                _seqno       = rs_mark.getBigDecimal("s_seqno");
                G_msg = new StringBuilder("#2 JCBL Seq[")
                  .append(_seqno)
                  .append("] Ref [")
                  .append(_cbreftype)
                  .append("-")
                  .append(bformat.formatDate(_cbrefdate, "yyyyMMdd"))
                  .append("-")
                  .append(_cbrefno)
                  .append("]").toString();
                dumpLog(G_msg);
                _errcbreftype = C_SelTCBR(conn, _cbreftype,
                  _cbtranstype1, _cbtranstype2, _cbsubtype);
                if(_errcbreftype == null){
                  continue;
                }
                dumpLog("update gendate of #2");
                Ex_UpdJCBLMark(conn, _cbreftype, _cbrefdate, _cbrefno, _cbaccount);
                have_err = sbtp016_4_chkerr_genbreak(conn, Lr_JCBL.getCbreftype(),
                    Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                    Lr_JCBL.getSubtype(), Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(),
                    Lr_JCBL.getCdrefno());
                  if (have_err) {
                    G_msg = new StringBuilder("Stop gendate of [")
                      .append(Lr_JCBL.getCbreftype())
                      .append("-")
                      .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
                      .append("-")
                      .append(Lr_JCBL.getCbrefno())
                      .append("]").toString();
                    dumpLog(G_msg);
                    // When the stop check says so, the new row is inserted with a null gendate, so
                    // the cursors never select it for a further step.
                    Lr_JCBL.setGendate(null);
                  }
                break;
              }
              rs_mark.close();
            }
            G_msg = new StringBuilder("Generate next step JCBL Seq[")
              .append(Lr_JCBL.getSeqno()).append("] Ref [")
              .append(Lr_JCBL.getCbreftype()).append("-")
              .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
              .append("-")
              .append(Lr_JCBL.getCbrefno()).append("]").toString();
            dumpLog(G_msg);
            G_msg = new StringBuilder("gendate [")
              .append(Lr_JCBL.getGendate())
              .append("]").toString();
            dumpLog(G_msg);
            if (Lr_JCBL.getGendate() == null) {
              G_msg = "*** gendate is null ***";
              dumpLog(G_msg);
            }
            // A due date earlier than the new ref date, which is _pdate, is moved up to it, except
            // when transtype1 is "7".
            if(fsutil.lt(Lr_JCBL.getDuedate(), Lr_JCBL.getCbrefdate())) {
              if(!fsutil.eq(Lr_JCBL.getTranstype1(), "7")){
                Lr_JCBL.setDuedate(Lr_JCBL.getCbrefdate());
              }
            }
            HashMap upd_hash = null;
            // Updates MCBL for the new row. The returned map's "have_stock" entry is copied onto
            // the row before insert.
            if(fsutil.eq(getProgname(),"SBTP019")){
              upd_hash = sbtp019_2.post_update_MCBL_cashbal(conn, Lr_JCBL, _pdate);
            }else{
              upd_hash = sbtp016_2.post_update_MCBL(conn, Lr_JCBL, _pdate);
            }
            Lr_JCBL.setHavestock((String)upd_hash.get("have_stock"));
            // Inserts the rebuilt row as a new jcbl row. The source row itself is changed only by
            // the stamp below.
            Lr_JCBL.insert(conn);
          }
        } // EOF Lr_TCBS.
        // This runs whether or not a next row was generated, but not after a continue above. It
        // stamps s_genpostdate on the row read. Stamped rows drop out of every cursor here, since
        // all of them require s_genpostdate is null.
        Ex_UpdJCBL(conn, _pdate, r_cbreftype, r_cbrefdate, r_cbrefno, Lr_JCBL.getAccount());
        dumpLog("------------EOR-----------------");
      } // loop JCBL
      // Closes this pass's cursor before the next pass opens a fresh one.
      rs_jcbl.close();
    } // loop
  } // EOF Next balance.

  /**
   * Contract-level entry point. It reads only rows of the given contract, with no customer account
   * type filter, and does not call createMCSD_havestock or find_CB_gendate, so a generated row
   * keeps the source row's gendate unless the stop check clears it. Sequence numbers and MCBL
   * updates depend on whether the row's customer account type is in PS.CBMARGIN_ACCTYPE.
   */
  public void mainpost_gen_next_balance(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, Date _pdate) throws Exception {
    JCBLContent Lr_JCBL = new JCBLContent();
    Lr_JCBL.init(getGlobal());

    TCBRContent Lr_TCBR = new TCBRContent();
    Lr_TCBR.init(getGlobal());

    TCBSContent Lr_TCBS = new TCBSContent();
    Lr_TCBS.init(getGlobal());

    int               i = 0;
    boolean have_err    = false;
    String t_cbreftype  = null;
    String _errcbreftype= null;
    String _cbreftype   = null;
    Date   _cbrefdate   = null;
    String _cbrefno     = null;
    String _cbaccount   = null;
    String _cbtranstype1= null;
    String _cbtranstype2= null;
    String _cbsubtype   = null;
    BigDecimal _seqno   = null;
    ResultSet rs_mark   = null;
    ResultSet rs_jcbl4  = null;

    String trans_no = "#####";
    ResultSet rs_jcbl = null;

    for(i = 1; i <= 4; i++) {
      // The contract cursor is reopened on each of the four passes, so steps inserted earlier can
      // be advanced again if they are already due.
      rs_jcbl = C_SelJCBL1(conn,_pdate,_cdreftype,_cdrefdate,_cdrefno);
      while (rs_jcbl.next()) {
        Lr_JCBL.fetchResult(rs_jcbl);
        String r_cbreftype = Lr_JCBL.getCbreftype();
        Date r_cbrefdate = Lr_JCBL.getCbrefdate();
        String r_cbrefno = Lr_JCBL.getCbrefno();
        G_msg = new StringBuilder("Read JCBL first loop.")
          .append(Lr_JCBL.getCbreftype())
          .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
          .append(Lr_JCBL.getCbrefno()).toString();
        dumpLog(G_msg);
        Lr_TCBS = jcblib.find_CBstate(conn, Lr_JCBL.getCbreftype(),
            Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
            Lr_JCBL.getSubtype());
        G_msg = new StringBuilder("#1JCBL Seq[")
          .append(Lr_JCBL.getSeqno())
          .append("] Ref [")
          .append(Lr_JCBL.getCbreftype())
          .append("-")
          .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
          .append("-")
          .append(Lr_JCBL.getCbrefno())
          .append("] transtype1 [")
          .append(Lr_JCBL.getTranstype1())
          .append("]").toString();
        dumpLog(G_msg);
        if (Lr_TCBS.getTocbreftype() != null) {
          have_err = sbtp016_4_is_errcoll_contract(conn,Lr_JCBL.getCdreftype(),Lr_JCBL.getCdrefdate(),Lr_JCBL.getCdrefno(),Lr_JCBL.getCbreftype());
          if (have_err == false) {
            G_msg = "start JCBL loop.";
            dumpLog(G_msg);
            Lr_JCBL.setCbreftype(Lr_TCBS.getTocbreftype());
            Lr_JCBL.setCbrefdate(_pdate);
            Lr_JCBL.setCbrefno(grefer.generateRefNo(trans_no, Lr_JCBL.getCbreftype(), String.valueOf(_pdate)));
            Lr_JCBL.setTranstype1(Lr_TCBS.getTotranstype1());
            Lr_JCBL.setTranstype2(Lr_TCBS.getTotranstype2());
            Lr_JCBL.setSubtype(Lr_TCBS.getTosubtype());
            Lr_TCBR = jcblib.find_CBrule(conn, Lr_JCBL.getCbreftype(),
                Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                Lr_JCBL.getSubtype(), "0");
            if (Lr_TCBR.getCbreftype() == null) {
              G_msg = new StringBuilder("Not Found CBrule [")
              .append(Lr_JCBL.getCbreftype()).append("-").
              append(Lr_JCBL.getTranstype1()).append("-").
              append(Lr_JCBL.getTranstype2()).append("-").
              append(Lr_JCBL.getSubtype()).append("] in TCBR.").toString();
              dumpLog(G_msg);
              abort();
            }
            Lr_JCBL.setImgrule(Lr_TCBR.getImgrule());
            Lr_JCBL.setAdvrule(Lr_TCBR.getAdvrule());
            Lr_JCBL.setCashrule(Lr_TCBR.getCashrule());
            Lr_JCBL.setAvailrule(Lr_TCBR.getAvailrule());
            Lr_JCBL.setMargrule(Lr_TCBR.getMargrule());
            Lr_JCBL.setAvailmargrule(Lr_TCBR.getAvailmargrule());
            have_err = sbtp016_4_is_errcoll(conn,Lr_JCBL.getCbreftype());
            if (have_err) {
              t_cbreftype = C_SelTCBR2(conn, Lr_JCBL.getCbreftype());
              if(t_cbreftype == null){
                // As in the batch method, continue skips the stamp at the end, so the source row
                // is retried on the next pass.
                continue;
              }
              rs_jcbl4 = C_SelJCBL4(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno(), t_cbreftype);
              if(rs_jcbl4 != null && rs_jcbl4.next()) {
                Lr_JCBL.setSeqno(rs_jcbl4.getBigDecimal("s_seqno"));
                Lr_JCBL.setPostdate(rs_jcbl4.getDate("s_postdate"));
                Lr_JCBL.setSeqno(Lr_JCBL.getSeqno().add(G_HUNDRED));
                rs_jcbl4.close();
              }else{
                if (rs_jcbl4 != null) {
                  rs_jcbl4.close();
                }
                continue;
              }
            } else {
              Lr_JCBL.setPostdate(_pdate);
              // Customer types in the margin set take sbtp016_2's sequence, and all others are
              // numbered per account through the library.
              if (butil.isInset(Lr_JCBL.getCustacct(),PS.CBMARGIN_ACCTYPE)) {
                Lr_JCBL.setSeqno(sbtp016_2.gen_jcbl_seqno(conn, _pdate));
              } else {
                Lr_JCBL.setSeqno(jcblib.genjcblseqno(conn, _pdate, Lr_JCBL.getAccount()));
              }
            }

            _errcbreftype = C_SelTCBR(conn, Lr_JCBL.getCbreftype(),
                Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                Lr_JCBL.getSubtype());
            if(_errcbreftype == null){
              // Same newest-first walk as the batch method: the first row with a non-null rule
              // lookup has its gendate cleared and ends the loop.
              rs_mark = C_SelJCBLMark(conn, Lr_JCBL.getCdreftype(),
                  Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
              while (rs_mark.next()) {
                _cbreftype   = rs_mark.getString("s_cbreftype");
                _cbrefdate   = rs_mark.getDate("s_cbrefdate");
                _cbrefno     = rs_mark.getString("s_cbrefno");
                _cbaccount   = rs_mark.getString("s_account");
                _cbtranstype1= rs_mark.getString("s_transtype1");
                _cbtranstype2= rs_mark.getString("s_transtype2");
                _cbsubtype   = rs_mark.getString("s_subtype");
                _seqno       = rs_mark.getBigDecimal("s_seqno");
                G_msg = new StringBuilder("#2 JCBL Seq[")
                  .append(_seqno)
                  .append("] Ref [")
                  .append(_cbreftype)
                  .append("-")
                  .append(bformat.formatDate(_cbrefdate, "yyyyMMdd"))
                  .append("-")
                  .append(_cbrefno)
                  .append("]").toString();
                dumpLog(G_msg);
                _errcbreftype = C_SelTCBR(conn, _cbreftype,
                  _cbtranstype1, _cbtranstype2, _cbsubtype);
                if(_errcbreftype == null){
                  continue;
                }
                dumpLog("update gendate of #2");
                Ex_UpdJCBLMark(conn, _cbreftype, _cbrefdate, _cbrefno, _cbaccount);
                have_err = sbtp016_4_chkerr_genbreak(conn, Lr_JCBL.getCbreftype(),
                    Lr_JCBL.getTranstype1(), Lr_JCBL.getTranstype2(),
                    Lr_JCBL.getSubtype(), Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(),
                    Lr_JCBL.getCdrefno());
                  if (have_err) {
                    G_msg = new StringBuilder("Stop gendate of [")
                      .append(Lr_JCBL.getCbreftype())
                      .append("-")
                      .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
                      .append("-")
                      .append(Lr_JCBL.getCbrefno())
                      .append("]").toString();
                    dumpLog(G_msg);
                    Lr_JCBL.setGendate(null);
                  }
                break;
              }
              rs_mark.close();
            }
            G_msg = new StringBuilder("Generate next step JCBL Seq[")
              .append(Lr_JCBL.getSeqno()).append("] Ref [")
              .append(Lr_JCBL.getCbreftype()).append("-")
              .append(bformat.formatDate(Lr_JCBL.getCbrefdate(), "yyyyMMdd"))
              .append("-")
              .append(Lr_JCBL.getCbrefno()).append("]").toString();
            dumpLog(G_msg);
            G_msg = new StringBuilder("gendate [")
              .append(Lr_JCBL.getGendate())
              .append("]").toString();
            dumpLog(G_msg);
            if (Lr_JCBL.getGendate() == null) {
              G_msg = "*** gendate is null ***";
              dumpLog(G_msg);
            }
            // A due date earlier than the new ref date is moved up to it, unless transtype1 is
            // "7".
            if(fsutil.lt(Lr_JCBL.getDuedate(), Lr_JCBL.getCbrefdate())) {
              if(!fsutil.eq(Lr_JCBL.getTranstype1(), "7")){
                Lr_JCBL.setDuedate(Lr_JCBL.getCbrefdate());
              }
            }
            HashMap upd_hash = null;
            // Margin customer types update MCBL through sbtp016_2, and other types update the cash
            // balance through sbtp019_2.
            if(butil.isInset(Lr_JCBL.getCustacct(),PS.CBMARGIN_ACCTYPE)){
              upd_hash = sbtp016_2.post_update_MCBL(conn, Lr_JCBL, _pdate);
            }else{
              upd_hash = sbtp019_2.post_update_MCBL_cashbal(conn, Lr_JCBL, _pdate);
            }
            // A null map leaves the row's have-stock value as fetched from the source row.
            if(upd_hash != null){
              Lr_JCBL.setHavestock((String)upd_hash.get("have_stock"));
            }
            Lr_JCBL.insert(conn);
          }
        } // EOF Lr_TCBS.
        // Stamps s_genpostdate on the source row whether or not a new row was generated, so the
        // contract cursor no longer returns it.
        Ex_UpdJCBL(conn, _pdate, r_cbreftype, r_cbrefdate, r_cbrefno, Lr_JCBL.getAccount());
        dumpLog("------------EOR-----------------");
      } // loop JCBL
      rs_jcbl.close();
    } // loop
  } // EOF Next balance.

  /**
   * Sets the account that getAccount returns, which limits the batch cursor when the program is
   * SBTP019.
   */
  public void setAccount(String account) {
    setProperty("account", account);
  }
} // EOF SBTP016S4
