/*
 * Reverses the posting of purpose '00' mxd rows for one share code and date. main_reversemxd walks
 * the txd rows for that share and date. For each one it reloads the posted mxd rows, and for each
 * mxd row it logs and deletes the jcdd, jcdm, mcq and jcbl rows tied to the row's cd reference,
 * logs the mxd row, clears its posting fields and writes a jcf row for that reference. After a txd
 * row's mxd rows are done, the jxd rows that point at that txd reference lose their reference.
 * initial must run first, because it sets PS, whose KNDATE the jcf insert reads.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.LJCBLContent;
import com.fs.dev.smart.db.LJCDDContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.LMXDContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.MXDContent;
import com.fs.dev.smart.db.TXDContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.ResultSet;

public class SBXP120S1 extends SBAPostUnit {

  
  /**
   * Holds the last progress message built in main_reversemxd for dumpLog. It is overwritten on
   * each txd row.
   */
  private String G_msg = "";

  // ///////////////////////////////////////////////////////////////
  // C_SelMXD1
  // ///////////////////////////////////////////////////////////////
  private ResultSet C_SelMXD1(Connection conn, String _sharecode, java.sql.Date _date)
      throws Exception {
    // Returns only purpose '00' mxd rows that still have a posting date, so rows already reversed
    // by Ex_UpdMXD1 drop out of later calls. The placeholder name in the SQL text must match the
    // one given to setParameter, so change both together.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mxd ");
    knsql.append(" where s_sharecode = ?s_shareocde ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_purpose   = '00' ");
    knsql.append("   and s_postdate is not null ");
    knsql.setParameter("s_shareocde", _sharecode);
    knsql.setParameter("s_xdate", _date);
    return knsql.executeQuery(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // C_SelTXD1
  // ///////////////////////////////////////////////////////////////
  private ResultSet C_SelTXD1(Connection conn, String _sharecode, java.sql.Date _date)
      throws Exception {
    // Unlike C_SelMXD1, this query has no purpose or posting filter. Every txd row for the share
    // and date is returned, and each one drives a full pass in main_reversemxd.
    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from txd ");
    knsql.append(" where s_sharecode = ?s_shareocde ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_shareocde", _sharecode);
    knsql.setParameter("s_xdate", _date);
    return knsql.executeQuery(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // deleteTable
  // ///////////////////////////////////////////////////////////////
  private void deleteTable(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno, String _tabname) throws Exception {
    KnSQL knsql = new KnSQL(this);
    // The table name is joined into the SQL text rather than bound, because placeholders carry
    // only values. In this class the callers pass only jcbl, jcdd, jcdm or mcq. Every row sharing
    // the three cd reference keys is removed in one statement.
    knsql.append("delete from " + _tabname);
    knsql.append(" where s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.executeUpdate(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_InsJCF
  // ///////////////////////////////////////////////////////////////
  private void Ex_InsJCF(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into jcf ");
    // There is no column list, so these ten values must stay in the table's column order. Only the
    // processing date and the three cd reference keys vary; the rest are literals. PS must already
    // have been set by initial, since its KNDATE is read here.
    knsql
        .append("values ('BXP100',?pdate,'00001',?s_cdreftype,?s_cdrefdate,?s_cdrefno,'','','','1') ");
    knsql.setParameter("pdate", PS.KNDATE);
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    knsql.executeUpdate(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdJCBL1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdJCBL1(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno) throws Exception {
    ResultSet rs;
    int ljcbl_logseqno = 0;
    JCBLContent jcbl_rec = new JCBLContent();
    jcbl_rec.init(getGlobal());

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcbl ");
    knsql.append(" where s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    // Each matching jcbl row is copied into ljcbl before the delete below, so the log keeps the
    // removed values. If no row matches, nothing is logged and the delete changes nothing.
    rs = knsql.executeQuery(conn);
    while (rs.next()) {
      jcbl_rec.fetchResult(rs);

      // The sequence number is fetched inside the loop, after the previous row's log insert. Each
      // logged row therefore gets the value current at its own insert, not one shared value.
      ljcbl_logseqno = dblib.getMaxLogseqno(conn, "ljcbl");
      insertLogJCBL(conn, jcbl_rec, "D", ljcbl_logseqno, "1");
    }
    rs.close();

    // Runs only after the cursor is closed, so every row is logged before any is removed.
    deleteTable(conn, _cdreftype, _cdrefdate, _cdrefno, "jcbl");
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdJCDD1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdJCDD1(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno) throws Exception {
    ResultSet rs;
    int ljcdd_logseqno = 0;
    JCDDContent jcdd_rec = new JCDDContent();
    jcdd_rec.init(getGlobal());

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcdd ");
    knsql.append(" where s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    // Same log-then-delete pattern as Ex_UpdJCBL1, applied to jcdd and its log table ljcdd.
    rs = knsql.executeQuery(conn);
    while (rs.next()) {
      jcdd_rec.fetchResult(rs);

      ljcdd_logseqno = dblib.getMaxLogseqno(conn, "ljcdd");
      insertLogJCDD(conn, jcdd_rec, "D", ljcdd_logseqno, "1");
    }
    rs.close();

    deleteTable(conn, _cdreftype, _cdrefdate, _cdrefno, "jcdd");
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdJCDM1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdJCDM1(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno) throws Exception {
    ResultSet rs;
    int ljcdm_logseqno = 0;
    JCDMContent jcdm_rec = new JCDMContent();
    jcdm_rec.init(getGlobal());

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from jcdm ");
    knsql.append(" where s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    // Same log-then-delete pattern as Ex_UpdJCBL1, applied to jcdm and ljcdm.
    rs = knsql.executeQuery(conn);
    while (rs.next()) {
      jcdm_rec.fetchResult(rs);

      ljcdm_logseqno = dblib.getMaxLogseqno(conn, "ljcdm");
      insertLogJCDM(conn, jcdm_rec, "D", ljcdm_logseqno, "1");
    }
    rs.close();

    deleteTable(conn, _cdreftype, _cdrefdate, _cdrefno, "jcdm");
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdJXD1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdJXD1(Connection conn, TXDContent Lr_TXD) throws Exception {
    // Matches jxd rows on the txd row's share, date and full reference triple. It nulls only that
    // reference and leaves the rows in place.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update jxd ");
    knsql.append("   set s_reftype   = null, ");
    knsql.append("       s_refdate   = null, ");
    knsql.append("       s_refno     = null ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_reftype   = ?s_reftype ");
    knsql.append("   and s_refdate   = ?s_refdate ");
    knsql.append("   and s_refno     = ?s_refno ");
    knsql.setParameter("s_sharecode", Lr_TXD.getSharecode());
    knsql.setParameter("s_xdate", Lr_TXD.getXdate());
    knsql.setParameter("s_reftype", Lr_TXD.getReftype());
    knsql.setParameter("s_refdate", Lr_TXD.getRefdate());
    knsql.setParameter("s_refno", Lr_TXD.getRefno());
    knsql.executeUpdate(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdMCQ1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdMCQ1(Connection conn, String _cdreftype, java.sql.Date _cdrefdate,
      String _cdrefno) throws Exception {
    ResultSet rs;
    int lmcq_logseqno = 0;
    MCQContent mcq_rec = new MCQContent();
    mcq_rec.init(getGlobal());

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    knsql.append("  from mcq ");
    knsql.append(" where s_cdreftype = ?s_cdreftype ");
    knsql.append("   and s_cdrefdate = ?s_cdrefdate ");
    knsql.append("   and s_cdrefno   = ?s_cdrefno ");
    knsql.setParameter("s_cdreftype", _cdreftype);
    knsql.setParameter("s_cdrefdate", _cdrefdate);
    knsql.setParameter("s_cdrefno", _cdrefno);
    // Same log-then-delete pattern as Ex_UpdJCBL1, applied to mcq and lmcq.
    rs = knsql.executeQuery(conn);
    while (rs.next()) {
      mcq_rec.fetchResult(rs);

      lmcq_logseqno = dblib.getMaxLogseqno(conn, "lmcq");
      insertLogMCQ(conn, mcq_rec, "D", lmcq_logseqno, "1");
    }
    rs.close();

    deleteTable(conn, _cdreftype, _cdrefdate, _cdrefno, "mcq");
  }

  // ///////////////////////////////////////////////////////////////
  // Ex_UpdMXD1
  // ///////////////////////////////////////////////////////////////
  private void Ex_UpdMXD1(Connection conn, String _account, String _sharecode, java.sql.Date _xdate)
      throws Exception {
    // Matches the posted purpose '00' mxd rows for this account, share and date. It clears the
    // posting date and all reference fields, which returns the row to an unposted state.
    KnSQL knsql = new KnSQL(this);
    knsql.append("update mxd ");
    knsql.append("   set s_postdate   = null, ");
    knsql.append("       s_cdreftype  = null, ");
    knsql.append("       s_cdrefdate  = null, ");
    knsql.append("       s_cdrefno    = null, ");
    knsql.append("       s_taxreftype = null, ");
    knsql.append("       s_taxrefdate = null, ");
    knsql.append("       s_taxrefno   = null, ");
    knsql.append("       s_pgdtype    = null, ");
    knsql.append("       s_pgdseqno   = null ");
    knsql.append(" where s_sharecode  = ?s_sharecode ");
    knsql.append("   and s_xdate      = ?s_xdate ");
    knsql.append("   and s_account    = ?s_account ");
    knsql.append("   and s_purpose    = '00' ");
    knsql.append("   and s_postdate is not null ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.setParameter("s_account", _account);
    knsql.executeUpdate(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // insertLogJCBL
  // ///////////////////////////////////////////////////////////////
  private int insertLogJCBL(Connection conn, JCBLContent jcbl_rec, String _logaction,
      int _logseqno, String _logoldflag) throws Exception {
    // The ljcbl record is built from jcbl_rec through retain, then stamped with the action, old
    // flag and sequence number passed in. It returns whatever insert returns. Every caller in this
    // class passes "D" and "1".
    LJCBLContent ljcbl_rec = new LJCBLContent();
    ljcbl_rec.init(getGlobal());
    ljcbl_rec.retain(jcbl_rec);
    ljcbl_rec.setLogaction(_logaction);
    ljcbl_rec.setLogoldflag(_logoldflag);
    ljcbl_rec.setLogseqno(_logseqno);
    return ljcbl_rec.insert(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // insertLogJCDD
  // ///////////////////////////////////////////////////////////////
  private int insertLogJCDD(Connection conn, JCDDContent jcdd_rec, String _logaction,
      int _logseqno, String _logoldflag) throws Exception {
    // Same shape as insertLogJCBL, for jcdd into ljcdd.
    LJCDDContent ljcdd_rec = new LJCDDContent();
    ljcdd_rec.init(getGlobal());
    ljcdd_rec.retain(jcdd_rec);
    ljcdd_rec.setLogaction(_logaction);
    ljcdd_rec.setLogoldflag(_logoldflag);
    ljcdd_rec.setLogseqno(_logseqno);
    return ljcdd_rec.insert(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // insertLogJCDM
  // ///////////////////////////////////////////////////////////////
  private int insertLogJCDM(Connection conn, JCDMContent jcdm_rec, String _logaction,
      int _logseqno, String _logoldflag) throws Exception {
    // Same shape as insertLogJCBL, for jcdm into ljcdm.
    LJCDMContent ljcdm_rec = new LJCDMContent();
    ljcdm_rec.init(getGlobal());
    ljcdm_rec.retain(jcdm_rec);
    ljcdm_rec.setLogaction(_logaction);
    ljcdm_rec.setLogoldflag(_logoldflag);
    ljcdm_rec.setLogseqno(_logseqno);
    return ljcdm_rec.insert(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // insertLogMCQ
  // ///////////////////////////////////////////////////////////////
  private int insertLogMCQ(Connection conn, MCQContent mcq_rec, String _logaction, int _logseqno,
      String _logoldflag) throws Exception {
    // Same shape as insertLogJCBL, for mcq into lmcq.
    LMCQContent lmcq_rec = new LMCQContent();
    lmcq_rec.init(getGlobal());
    lmcq_rec.retain(mcq_rec);
    lmcq_rec.setLogaction(_logaction);
    lmcq_rec.setLogoldflag(_logoldflag);
    lmcq_rec.setLogseqno(_logseqno);
    return lmcq_rec.insert(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // insertLogMXD
  // ///////////////////////////////////////////////////////////////
  private int insertLogMXD(Connection conn, MXDContent mxd_rec, String _logaction, int _logseqno,
      String _logoldflag) throws Exception {
    // Same shape as insertLogJCBL, for mxd into lmxd. It is called directly from main_reversemxd
    // rather than from an Ex_ method.
    LMXDContent lmxd_rec = new LMXDContent();
    lmxd_rec.init(getGlobal());
    lmxd_rec.retain(mxd_rec);
    lmxd_rec.setLogaction(_logaction);
    lmxd_rec.setLogoldflag(_logoldflag);
    lmxd_rec.setLogseqno(_logseqno);
    return lmxd_rec.insert(conn);
  }

  // ///////////////////////////////////////////////////////////////
  // prepareTCC2
  // ///////////////////////////////////////////////////////////////
  private void prepareTCC2(Connection conn) throws Exception {
  }

  // *****************************************************************
  // constructor
  // *****************************************************************
  public SBXP120S1() {
    // Passes a null global bean to the other constructor.
    this(null);
  }

  public SBXP120S1(GlobalBean global) {
    // Registers the unit with the base class under its own class name, then stores the given
    // global bean, which is null when the no-argument constructor is used.
    super("SBXP120S1");
    setGlobalBean(global);
  }


  @Override
  public String fetchVersion() {
    // Adds this class and its revision tag as one more line after the base class's version text.
    return super.fetchVersion() + SBXP120S1.class
        + "=$Revision: FS-20131218-103040 $\n";
  }


  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // Stores the posting values that Ex_InsJCF reads, then calls prepareTCC2. Call this before
    // main_reversemxd.
    this.PS = _ps;
    prepareTCC2(conn);
  }

  /**
   * Example: with two txd rows and three posted mxd rows for the share and date, the first txd
   * pass reverses all three mxd rows and clears the jxd reference of the first txd row. The second
   * pass reruns C_SelMXD1, finds none of those rows still posted, and only clears the jxd
   * reference of the second txd row.
   */
  public void main_reversemxd(Connection conn, Connection refconn, String _sharecode,
      java.sql.Date _xdate) throws Exception {
    ResultSet rs_txd;
    ResultSet rs_mxd;
    TXDContent Lr_TXD = new TXDContent();
    Lr_TXD.init(getGlobal());
    MXDContent Lr_MXD = new MXDContent();
    Lr_MXD.init(getGlobal());
    int lmxd_logseqno = 0;
    rs_mxd = null;
    // Both selects use the method arguments, not fields of the txd row, so every pass queries the
    // same share and date.
    rs_txd = C_SelTXD1(conn, _sharecode, _xdate);
    while (rs_txd.next()) {
      Lr_TXD.fetchResult(rs_txd);
      // Formats the date as day/month/year for the log line.
      this.G_msg = "Share [" + Lr_TXD.getSharecode() + "] Xdate ["
          + bformat.formatDate(Lr_TXD.getXdate(), "dd/MM/yyyy") + "]";
      dumpLog(this.G_msg);
      // Reopened for each txd row. Rows un-posted in an earlier pass no longer carry a posting
      // date, so this query skips them.
      rs_mxd = C_SelMXD1(conn, _sharecode, _xdate);
      while (rs_mxd.next()) {
        // Lr_MXD is reused and refilled for each row. Its cd reference values stay in memory after
        // Ex_UpdMXD1 nulls them in the table, so the later jcbl and jcf calls still get the
        // original keys.
        Lr_MXD.fetchResult(rs_mxd);

        Ex_UpdJCDD1(conn, Lr_MXD.getCdreftype(), Lr_MXD.getCdrefdate(), Lr_MXD.getCdrefno());
        Ex_UpdJCDM1(conn, Lr_MXD.getCdreftype(), Lr_MXD.getCdrefdate(), Lr_MXD.getCdrefno());
        Ex_UpdMCQ1(conn, Lr_MXD.getCdreftype(), Lr_MXD.getCdrefdate(), Lr_MXD.getCdrefno());
        // The mxd row is logged from its fetched values, so the log holds the posted state even
        // though the table row is cleared next.
        lmxd_logseqno = dblib.getMaxLogseqno(conn, "lmxd");
        insertLogMXD(conn, Lr_MXD, "D", lmxd_logseqno, "1");
        // Matches by account, share and date, not by the single row. Every posted purpose '00' row
        // of this account for the share and date is un-posted at once.
        Ex_UpdMXD1(conn, Lr_MXD.getAccount(), Lr_MXD.getSharecode(), Lr_MXD.getXdate());
        // The jcbl rows are logged and deleted after the mxd update, using the reference keys kept
        // in Lr_MXD.
        Ex_UpdJCBL1(conn, Lr_MXD.getCdreftype(), Lr_MXD.getCdrefdate(), Lr_MXD.getCdrefno());
        // One jcf row is written for each mxd row processed, carrying that row's cd reference.
        Ex_InsJCF(conn, Lr_MXD.getCdreftype(), Lr_MXD.getCdrefdate(), Lr_MXD.getCdrefno());
      }
      rs_mxd.close();
      // Runs after the mxd cursor is closed, once per txd row, using that txd row's own reference.
      Ex_UpdJXD1(conn, Lr_TXD);
    }
    rs_txd.close();
  }
}
