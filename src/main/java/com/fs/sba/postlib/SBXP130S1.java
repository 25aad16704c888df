/*
 * Builds a text export of cash and credit balance entries for one share code and processing date,
 * and records a follow-up TDCG row. main_genUCFile first derives the output file name. It then
 * copies the matching mxd and jcdm rows into two indexed temporary tables and walks their join for
 * pay types 60 and 02, appending one line per row to a shared buffer while posting each row
 * through SBTP016S1 or SBTP019S1. The buffer is written to disk with an EOF trailer, a TDCG row is
 * inserted when jcdm holds pay-type 02 matches, and the temporary tables are dropped. initial must
 * run first, since it creates both posting helpers.
 */
package com.fs.sba.postlib;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.TDCGContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBXP130S1 extends SBAPostUnit {

  /**
   * Replaced in initial by an instance built with the global bean.
   */
  private AccountLibrary alib = new AccountLibrary();
  private GenerateRefer grefer = GenerateRefer.getInstance();

  /**
   * Both helpers stay null until initial creates them, and sbxp130_GenUCFor60 calls one of them
   * for every exported row.
   */
  private SBTP016S1 sbtp016_1 = null;
  private SBTP019S1 sbtp019_1 = null;

  private BigDecimal G_zero = BigDecimal.ZERO;
  /**
   * Set by main_genUCFile: the bare file name also goes into the TDCG record, while G_FILE_OUT is
   * the full path that is written.
   */
  private String G_filename = null;
  private String G_FILE_OUT = null;
  /**
   * Recreated at the start of each export run and filled only through sbxp130_print_out.
   */
  private StringBuffer G_buffer = null;
  private String G_msg = "";

  public SBXP130S1() {
    this(null);
  }

  public SBXP130S1(GlobalBean global) {
    super("SBXP130S1");
    setGlobalBean(global);
  }

  /**
   * Joins the two temporary tables on the three cd reference columns, so both must already exist
   * on this connection. The ordering by custacct, account and cdrefno fixes the line order of the
   * export file.
   */
  private ResultSet C_SelJCDM1(Connection conn) throws Exception {

    String tmp_mxd1 = getTableName(conn, "tmp_mxd1");
    String tmp_jcdm1 = getTableName(conn, "tmp_jcdm1");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select b.s_custacct,b.s_custcode,b.s_account,b.s_amt,b.s_cdrefno ");
    knsql.append("  from " + tmp_mxd1 + " a," + tmp_jcdm1 + " b ");
    knsql.append(" where a.s_cdrefdate = b.s_cdrefdate ");
    knsql.append("   and a.s_cdrefno   = b.s_cdrefno ");
    knsql.append("   and a.s_cdreftype = b.s_cdreftype ");
    knsql.append("   and b.s_paytype in ('60','02') ");
    knsql.append(" order by b.s_custacct,b.s_account,b.s_cdrefno ");
    return knsql.executeQuery(conn);
  }

  /**
   * Counts pay-type 02 matches in the base mxd and jcdm tables, not the temporary copies, with no
   * share-code or date filter; it returns 0 when the query gives no row.
   */
  private int C_SelJCDM2(Connection conn) throws Exception {
    int result = 0;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select count(*) s_count ");
    knsql.append("  from mxd a,jcdm b ");
    knsql.append(" where a.s_cdrefdate = b.s_cdrefdate ");
    knsql.append("   and a.s_cdrefno   = b.s_cdrefno ");
    knsql.append("   and a.s_cdreftype = b.s_cdreftype ");
    knsql.append("   and b.s_paytype   = '02' ");
    ResultSet rs = knsql.executeQuery(conn);
    if (rs != null && rs.next()) {
      result = rs.getInt("s_count");
    }
    rs.close();
    return result;
  }

  /**
   * Callers read only the first returned row.
   */
  private ResultSet C_SelTXDRefer(Connection conn, String _sharecode, Date _xdate) throws Exception {

    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_reftype,s_refdate,s_refno ");
    knsql.append("  from txd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    return knsql.executeQuery(conn);
  }

  /**
   * Copies the CN entries of jcdm for the given transtype2 and date that still have a positive
   * remaining amount. Informix needs "into temp ... with no log" after the where clause, other
   * engines take "into" right after the column list, hence the two branches.
   */
  private void createTempJCDM(Connection conn, String _transtype2, Date _pdate) throws Exception {

    boolean informix = KN0001.isINFORMIX(conn);
    String tmp_jcdm1 = getTableName(conn, "tmp_jcdm1");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    if (!informix) {
      knsql.append("into " + tmp_jcdm1 + " ");
    }
    knsql.append("  from jcdm ");
    knsql.append(" where s_transtype2 = ?s_transtype2 ");
    knsql.append("   and s_cdrefdate  = ?s_cdrefdate ");
    knsql.append("   and s_cdreftype  = 'CN' ");
    knsql.append("   and s_remainamt  > 0 ");
    if (informix) {
      knsql.append(" into temp " + tmp_jcdm1 + " with no log");
    }
    knsql.setParameter("s_transtype2", _transtype2);
    knsql.setParameter("s_cdrefdate", _pdate);
    knsql.executeUpdate(conn);

    // The same KnSQL is cleared and reused; the index covers the join columns plus s_paytype,
    // which C_SelJCDM1 filters on.
    knsql.clear();
    knsql.append("create index idx_tjcdm1 on " + tmp_jcdm1
        + " (s_cdrefdate,s_cdrefno,s_cdreftype,s_paytype) ");
    knsql.executeUpdate(conn);
  }

  /**
   * Same pattern as createTempJCDM for mxd rows of the share code and xdate with purpose '00'.
   * Since the export joins on these rows, only jcdm entries whose reference also appears here are
   * exported.
   */
  private void createTempMXD(Connection conn, String _sharecode, Date _xdate) throws Exception {

    boolean informix = KN0001.isINFORMIX(conn);
    String tmp_mxd1 = getTableName(conn, "tmp_mxd1");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    if (!informix) {
      knsql.append("into " + tmp_mxd1 + " ");
    }
    knsql.append("  from mxd ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_xdate     = ?s_xdate ");
    knsql.append("   and s_purpose   = '00' ");
    if (informix) {
      knsql.append(" into temp " + tmp_mxd1 + " with no log");
    }
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_xdate", _xdate);
    knsql.executeUpdate(conn);

    knsql.clear();
    knsql.append("create index idx_tmxd1 on " + tmp_mxd1
        + " (s_cdrefdate,s_cdrefno,s_cdreftype) ");
    knsql.executeUpdate(conn);
  }

  /**
   * Drops both tables by the same logical names used when creating them; main_genUCFile calls this
   * last, so it is not reached if an earlier step throws.
   */
  private void dropTempTable(Connection conn) throws Exception {

    TemporaryTable t = createTemporaryTable("tmp_mxd1");
    t.drop(conn);

    t = createTemporaryTable("tmp_jcdm1");
    t.drop(conn);
  }

  /**
   * Does nothing; initial still calls it as its last step.
   */
  private void prepareTCC2(Connection conn) throws Exception {}

  private void sbxp130_GenUCFor60(Connection conn, Connection refconn, Date _pdate) throws Exception {

    int i = 0;
    String _custacct = null;
    String _account  = null;
    String _cdrefno  = null;
    String _custbranch = null;
    BigDecimal _amt = G_zero;
    BigDecimal _collat = G_zero;

    // When this setting is null, no per-row account lookup is made and no branch is skipped.
    String _skipbranch = dblib.getTCC2String(conn, "SKIPBRANCH", "INTEREST", _pdate);

    G_msg = "SKIP BRANCH CODE " + _skipbranch;
    dumpLog(G_msg);
    
    G_buffer = new StringBuffer();
    AccountContent acct = null;
    ResultSet rs_out = C_SelJCDM1(conn);
    while (rs_out.next()) {
      // i counts every row read, including branch-skipped ones, so the file is written, possibly
      // holding only the EOF marker, whenever the join returned any row.
      ++i;
      _custacct = rs_out.getString("s_custacct");
      _account  = rs_out.getString("s_account");
      _cdrefno  = rs_out.getString("s_cdrefno");
      _amt      = rs_out.getBigDecimal("s_amt");
      
      // skip accounts whose branch is in the configured skip list
      if(_skipbranch!=null){
    	  acct =  alib.getAccountData(conn, _account, null);
    	  _custbranch = acct.getBranch();
          if (butil.isInset(_custbranch, _skipbranch)) {
            G_msg = "SKIP " + _account + " Branch " + _custbranch;
            dumpLog(G_msg);
            continue;        	  
          }    	  
      }
            
      _collat = G_zero;
      // Rows with custacct "6" carry the negated amount as collateral, e.g. an amount of 1500
      // gives collateral -1500; other rows carry zero. The same test then routes "6" rows to the
      // credit balance posting and the rest to the cash balance posting with their cdrefno.
      if (fsutil.eq(_custacct, "6")) {
        _collat = rs_out.getBigDecimal("s_amt").multiply(BigDecimal.ONE.negate());
      }

      sbxp130_print_out(_cdrefno, _account, _amt, _collat);
      if (fsutil.eq(_custacct, "6")) {
        sbtp016_1.mainpost_CreditBalance(conn, refconn, _pdate, "0");
      }
      else {
        sbtp019_1.mainpost_CashBalance(conn, refconn, _pdate, _cdrefno, "0");
      }
    }
    rs_out.close();

    // The trailer call passes the last row's values, but sbxp130_print_out writes only "EOF" for
    // it.
    if (i > 0) {
      _account = "EOF";
      sbxp130_print_out(_cdrefno, _account, _amt, _collat);

      // Any existing file at the path is deleted, and the whole buffer is then written in one go.
      File oldFile = new File(G_FILE_OUT);
      if (oldFile.exists()) {
        oldFile.delete();
      }
      FileWriter fout = new FileWriter(G_FILE_OUT);
      fout.write(G_buffer.toString());
      fout.close();

      G_msg = "Generate File to iFIS in " + G_FILE_OUT;
      dumpLog(G_msg);
      Trace.info(G_msg);
      G_msg = "Export " + i + " OK.";
      dumpLog(G_msg);
      Trace.info(G_msg);
    }
    else {
      G_msg = "No Data Generate to iFIS ";
      dumpLog(G_msg);
      Trace.info(G_msg);
    }
  }

  /**
   * Inserts a single TDCG row with status "0" and transtype1 "5" when C_SelJCDM2 finds matches.
   * Its reference fields come from the first txd row for the share and xdate and stay unset when
   * there is none, and its remark is the trimmed share code plus the xdate.
   */
  private void sbxp130_insTDCGfor02(Connection conn, String _sharecode, Date _xdate, String _transtype2) throws Exception {

    TDCGContent Lr_TDCG = new TDCGContent();
    Lr_TDCG.init(getGlobal());

    int _cnt02 = C_SelJCDM2(conn);
    if (_cnt02 > 0) {
      Lr_TDCG.setCgstatusflag("0");
      Lr_TDCG.setProgramid(getProgname());
      Lr_TDCG.setFilename(G_filename);
      Lr_TDCG.setTranstype1("5");
      Lr_TDCG.setTranstype2(_transtype2);
      ResultSet rs_ref = C_SelTXDRefer(conn, _sharecode, _xdate);
      if (rs_ref != null && rs_ref.next()) {
        Lr_TDCG.setReftype(rs_ref.getString("s_reftype"));
        Lr_TDCG.setRefdate(rs_ref.getDate("s_refdate"));
        Lr_TDCG.setRefno(rs_ref.getString("s_refno"));
      }
      rs_ref.close();

      Lr_TDCG.setCdreftype("CN");
      Lr_TDCG.setUserid(getUserid());
      Lr_TDCG.setEditdate(BeanUtility.getCurrentDate());
      Lr_TDCG.setEdittime(BeanUtility.getCurrentTime());
      Lr_TDCG.setRemark(_sharecode.trim() + " " + _xdate);
      Lr_TDCG.insert(conn);
      G_msg = "Generate Record for CG";
    }
    else {
      G_msg = "No Data Generate to CG";
    }
    dumpLog(G_msg);
    Trace.info(G_msg);
  }

  /**
   * Both amounts are divided by ONE_THOUSAND and formatted to two decimals. The line layout is:
   * SBA, CN-<PS.KNDATE>-<cdrefno>, UC, trimmed account, 0.00, amount, 0.00, amount, collateral.
   * The division runs before the blank-path check, so a null amount fails even when nothing is
   * appended.
   */
  private void sbxp130_print_out(String _cdrefno, String _account, BigDecimal _amt, BigDecimal _collat) throws Exception {

    BigDecimal r_amt = _amt.divide(ONE_THOUSAND);
    BigDecimal r_collat = _collat.divide(ONE_THOUSAND);

    if (G_FILE_OUT == null || G_FILE_OUT.trim().equals("")) {
      return;
    }

    if (!fsutil.eq("EOF", _account)) {
      G_buffer.append("SBA,");
      G_buffer.append("CN-" + PS.KNDATE + "-" + _cdrefno + ",");
      G_buffer.append("UC," + _account.trim() + ",");
      G_buffer.append("0.00,");
      G_buffer.append(bformat.formatDecimal(r_amt, 2) + ",");
      G_buffer.append("0.00,");
      G_buffer.append(bformat.formatDecimal(r_amt, 2) + ",");
      G_buffer.append(bformat.formatDecimal(r_collat, 2));
      G_buffer.append("");
    }
    else {
      G_buffer.append("EOF");
    }
  }

  @Override
  public String fetchVersion() {
    return super.fetchVersion() + SBXP130S1.class + "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Stores the system values and rebuilds alib. Each posting helper is given this unit's program
   * name, user id and user branch and initialised on the same connection; all of this must happen
   * before main_genUCFile.
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {

    PS = _ps;
    alib = new AccountLibrary(getGlobal());

    sbtp016_1 = new SBTP016S1(getGlobal());
    sbtp016_1.obtain(this);
    sbtp016_1.setProgname(getProgname());
    sbtp016_1.setUserid(getUserid());
    sbtp016_1.setUserbranch(getUserbranch());
    sbtp016_1.initial(conn, PS);

    sbtp019_1 = new SBTP019S1(getGlobal());
    sbtp019_1.obtain(this);
    sbtp019_1.setProgname(getProgname());
    sbtp019_1.setUserid(getUserid());
    sbtp019_1.setUserbranch(getUserbranch());
    sbtp019_1.initial(conn, PS);

    prepareTCC2(conn);
  }

  public void main_genUCFile(Connection conn, Connection refconn, String _sharecode, Date _xdate, Date _pdate, String _transtype2) throws
      Exception {

    String _runtype = "UC";
    Date _rundate = _pdate;
    // substring(3, 5) takes the characters at index 3 and 4, e.g. "ABC12345" gives "12", so the
    // reference must be at least five characters long.
    String _runno = grefer.generateRefNo("#####", _runtype, _rundate.toString());
    String export_path = (String) GlobalVariable.getVariable("EXPORT_PATH");

    // For share "XYZ " the name is "XD_XYZ_<xdate yyyyMMdd>_UC_<pdate yyyyMMdd>.<two chars>.txt";
    // export_path is joined without a separator, so it must end with one.
    G_filename = "XD_" + _sharecode.trim() + "_" + bformat.formatDate(_xdate, "yyyyMMdd") + "_UC_" + bformat.formatDate(_pdate, "yyyyMMdd") + "."
        + _runno.substring(3, 5) + ".txt";
    G_FILE_OUT = export_path + G_filename;

    G_msg = "Export to File [" + G_filename + "]";
    dumpLog(G_msg);

    // Order matters: both temporary tables must exist before the export joins them, and they are
    // dropped only after the TDCG step.
    createTempMXD(conn, _sharecode, _xdate);
    createTempJCDM(conn, _transtype2, _pdate);
    sbxp130_GenUCFor60(conn, refconn, _pdate);
    sbxp130_insTDCGfor02(conn, _sharecode, _xdate, _transtype2);

    dropTempTable(conn);
  }

}
