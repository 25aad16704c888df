/*
 * Collects the stock movements that settle or post on the post date into one temporary table, then
 * posts their par value to the general ledger. prepareTCC2 builds helper temp tables and fills
 * stocktemp from three sources: trades in htr whose computed bank date equals the post date,
 * journal movements in jsh of six reference types, and confirmed RX units from mxrd.
 * sbrp524_1_mainpost reads stocktemp row by row, turns each row into a map, and runs the matching
 * STOCKIN/STOCKOUT commands from tglc through the SBRP599S1 helper. initial must run first on the
 * same connection, because it creates the temp tables and configures sbrp599, which the filter and
 * posting steps use.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBRP524S1 extends SBAPostUnit {

  /**
   * Threshold for the unit sign tests: positive units can post as STOCKIN, negative units always
   * qualify for STOCKOUT.
   */
  private BigDecimal G_ZERO = BigDecimal.ZERO;
  /**
   * Replaced in initial by an instance bound to this unit's global bean and context; the filter
   * uses its chk_teamid and both posting methods write through its update_MGL and insert_MGLD.
   */
  private SBRP599S1 sbrp599 = new SBRP599S1();
  /**
   * Holds only the most recent progress message passed to dumpLog.
   */
  private String prg_msg = "";

  /**
   * Construction
   */
  public SBRP524S1() {
    // Delegates with a null global bean.
    this(null);
  }

  public SBRP524S1(GlobalBean _global) {
    // Passes the program name to the superclass before the global bean is set.
    super("SBRP524S1");
    setGlobalBean(_global);
  }

  /**
   * Reads every row of stocktemp, so it only works after prepareTCC2 has filled that table on this
   * connection; the ordering by reference type, date, number and share makes the posting order
   * repeatable. The caller closes the result set.
   */
  private ResultSet C_SelStock(Connection conn) throws Exception {
    String stocktemp = getTableName(conn, "stocktemp");
    KnSQL sql = new KnSQL(this);
    sql.append("select * from " + stocktemp + " ");
    sql.append("order by s_reftype,s_refdate,s_refno,s_sharecode ");
    return sql.executeQuery(conn);
  }

  /**
   * C_SelTGLC1: selects the GL commands of a master table for a customer branch
   */
  private ResultSet C_SelTGLC1(Connection conn, String masterbl, String custbranch) throws Exception {
    // Rows whose s_custbranch is 'X' are returned for every branch, so branch-neutral commands are
    // always considered alongside branch-specific ones.
    KnSQL sql = new KnSQL(this);
    sql.append("select * from tglc");
    sql.append(" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
    sql.setParameter("masterbl", masterbl);
    sql.setParameter("custbranch", custbranch);
    return sql.executeQuery(conn);
  }

  /**
   * prepareTCC2: Generate data from trading and transfer stock
   */
  private void prepareTCC2(Connection conn, Date _pdate) throws Exception {
    // Lower bound for the htr copy: three bank days before the post date.
    Date tdate = butil.getBankDate(_pdate, -3);
    Trace.debug("tdate :: " + tdate);
    // Each logical name is resolved once through getTableName and the same physical name is reused
    // by every later statement, including the stocktemp read in C_SelStock.
    String sharetable = getTableName(conn, "sharetable");
    String htr1 = getTableName(conn, "htr1");
    String htr2 = getTableName(conn, "htr2");
    String tcttemp1 = getTableName(conn, "tcttemp1");
    String tcttemp2 = getTableName(conn, "tcttemp2");
    String stocktemp = getTableName(conn, "stocktemp");
    String jshtemp = getTableName(conn, "jshtemp");
    String jshtemp1 = getTableName(conn, "jshtemp1");
    String tcttemp3 = getTableName(conn, "tcttemp3");
    String tempjsh_custcode = getTableName(conn, "tempjsh_custcode");
    String jshtemp2 = getTableName(conn, "jshtemp2");
    String mxrdtemp = getTableName(conn, "mxrdtemp");
    String mxrdtemp1 = getTableName(conn, "mxrdtemp1");
    String tcttemp5 = getTableName(conn, "tcttemp5");
    prg_msg = "Start Create Temp sharetable[" + BeanUtility.getCurrentTimestamp() + "]";
    dumpLog(prg_msg);
    // Every select below is built in two shapes: Informix gets "into temp ... with no log" after
    // the where clause, other engines get "into table" right after the select list.
    boolean informix = KN0001.isINFORMIX(conn);

    KnSQL sql = new KnSQL(this);
    // share
    sql.append("  select b.s_sharecode share,a.s_par,a.s_xchgmkt,b.s_sharetype,c.s_stc");
    if (!informix)
      sql.append(" into " + sharetable);
    sql.append(" from tmst a,tst b,tmst2 c");
    sql.append(" where a.s_xchgmkt = '1'");
    sql.append(" and a.s_shareid = b.s_shareid");
    sql.append(" and a.s_shareid = c.s_shareid");
    if (informix)
      sql.append(" into temp " + sharetable + " with no log");
    sql.executeUpdate(conn);

    sql.clear();
    // Indexed on share because each of the stock inserts joins on it.
    sql.append("create index shidx1_1 on " + sharetable + "(share)");
    sql.executeUpdate(conn);
    dumpLog("End Create Temp sharetable [" + BeanUtility.getCurrentTimestamp() + "]");
    sql.clear();

    // vtacc
    sql.append(" select distinct a.v_custtype s_custtype,a.v_custcode ccode,b.v_mktid s_mktid,c.v_subledger s_subledger,d.s_teamid");
    if (!informix)
      sql.append(" into " + tcttemp1);
    sql.append(" from vtacc a,vtaccstatus b,vtcustinfo c,tus d");
    sql.append(" where a.v_custcode = b.v_custcode");
    sql.append(" and b.v_custcode = c.v_custcode");
    sql.append(" and c.v_custcode = a.v_custcode ");
    sql.append(" and b.v_mktid = d.s_userid");
    if (informix)
      sql.append(" into temp " + tcttemp1 + " with no log");
    sql.executeUpdate(conn);
    sql.clear();
    sql.append("create index tcttmpidx1 on " + tcttemp1 + "(ccode)");
    sql.executeUpdate(conn);

    dumpLog("End Create Temp Customer [" + BeanUtility.getCurrentTimestamp() + "]");
    dumpLog("Start Create Temp Trading [" + BeanUtility.getCurrentTimestamp() + "]");

    sql.clear();

    // htr
    sql.append("select * ");
    if (!informix)
      sql.append("into " + htr1 + " ");
    sql.append("from htr");
    sql.append(" where s_refdate >= ?tdate");
    sql.append(" and s_refdate <= ?pdate");

    if (informix)
      sql.append(" into temp " + htr1 + " with no log");
    sql.setParameter("tdate", tdate);
    sql.setParameter("pdate", _pdate);
    sql.executeUpdate(conn);
    sql.clear();

    // htr
    sql.append("select distinct s_custcode into " + htr2 + " from " + htr1 + " ");
    sql.executeUpdate(conn);
    sql.clear();
    // vtacc
    sql.append("select * ");
    if (!informix)
      sql.append("into " + tcttemp2);
    sql.append(" from  " + tcttemp1 + " ");
    sql.append(" where ccode in (select s_custcode from " + htr2 + ")");
    if (informix)
      sql.append(" into temp " + tcttemp2 + " with no log");
    sql.executeUpdate(conn);
    sql.clear();
    sql.append("create index indx_tct2 on " + tcttemp2 + " (ccode)");
    sql.executeUpdate(conn);
    sql.clear();

    // stocktemp
    // trading
    sql.append(" select a.s_reftype,a.s_refdate,a.s_refno,c.s_custtype,a.s_custacct,a.s_custcode,a.s_account,a.s_trxmktid ,");
    sql.append(" b.s_stc ,a.s_trxteamid ,a.s_trxbranch ,b.s_sharetype,");
    sql.append(" a.s_sharecode,c.s_subledger,b.s_par,a.s_xchgmkt,a.s_purpose,a.s_purpose purpose2,sum(a.s_unit) unit");
    if (!informix)
      sql.append(" into " + stocktemp);
    sql.append(" from " + htr1 + " a," + sharetable + " b," + tcttemp2 + " c");
    // Keeps only trades whose bank date computed from s_refdate and s_dueday equals the post date;
    // getDBPrefix supplies the prefix for the database function name.
    sql.append(" where " + getDBPrefix() + "fn_kd_bankdate(a.s_refdate,a.s_dueday) = ?pdate  ");

    sql.append(" and a.s_custcode = c.ccode");
    sql.append(" and a.s_sharecode = b.share");
    sql.append(" group by a.s_reftype,a.s_refdate,a.s_refno,c.s_custtype,a.s_custacct,a.s_custcode,");
    sql.append(" a.s_account,a.s_trxmktid ,b.s_stc ,a.s_trxteamid,a.s_trxbranch,b.s_sharetype,a.s_sharecode,c.s_subledger,");
    sql.append(" b.s_par,a.s_xchgmkt,a.s_purpose ");
    if (informix)
      sql.append(" into temp " + stocktemp + " with no log");
    sql.setParameter("pdate", _pdate);
    sql.executeUpdate(conn);
    Trace.debug("---------------");
    dumpLog("Start Create Temp Stock movement  [" + BeanUtility.getCurrentTimestamp() + "]");
    sql.clear();
    // jsh
    sql.append("select * ");
    if (!informix)
      sql.append("into " + jshtemp + " ");
    sql.append("from jsh where s_ppostdate =?pdate ");
    if (informix)
      sql.append(" into temp " + jshtemp + " with no log");
    sql.setParameter("pdate", _pdate);
    sql.executeUpdate(conn);
    sql.clear();
    sql.append("create index jshtmpidx1 on " + jshtemp + "(s_reftype,s_refdate,s_refno)");
    sql.executeUpdate(conn);
    sql.clear();
    sql.append(" delete from " + jshtemp + " where s_reftype not in ('TI','DE','TO','WD','TC','GC')");
    sql.executeUpdate(conn);
    sql.clear();
    // Distinct incoming and outgoing customer codes of the remaining journal rows, with null codes
    // left out.
    sql.append("select distinct s_incustcode s_custcode ");
    if (!informix)
      sql.append("into " + tempjsh_custcode + " ");
    sql.append("from " + jshtemp + " ");
    sql.append(" where s_incustcode  is not null");
    sql.append(" union");
    sql.append(" select distinct s_outcustcode s_custcode from " + jshtemp + " ");
    sql.append(" where s_outcustcode  is not null ");
    if (informix)
      sql.append(" into temp " + tempjsh_custcode + " with no log");
    sql.executeUpdate(conn);
    sql.clear();
    sql.append("select distinct s_custcode ");
    if (!informix)
      sql.append("into " + jshtemp1 + " ");
    sql.append("from " + tempjsh_custcode + " ");
    if (informix)
      sql.append(" into temp " + jshtemp1 + " with no log");
    sql.executeUpdate(conn);

    sql.clear();
    // Customer rows for the journal customers, indexed on ccode for the insert below.
    sql.append("select * ");
    if (!informix)
      sql.append("into " + tcttemp3 + " ");
    sql.append("from " + tcttemp1 + " ");
    sql.append("  where ccode in (select s_custcode from " + jshtemp1 + ") ");
    if (informix)
      sql.append(" into temp " + tcttemp3 + " with no log");
    sql.executeUpdate(conn);
    sql.clear();
    sql.append("create index indx_tct3 on " + tcttemp3 + " (ccode)");
    sql.executeUpdate(conn);
    sql.clear();

    // stock jsh
    sql.append(" insert into " + stocktemp + " ");
    sql.append(" select s_reftype,s_refdate,s_refno,b.s_custtype,a.s_incustacct s_custacct,a.s_incustcode s_custcode,a.s_inaccount s_account,s_mktid,");
    sql.append("    s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_insharecode s_sharecode,s_subledger,s_par,s_xchgmkt,s_outpurpose ,s_inpurpose ,sum(s_unit) unit");
    sql.append(" ");
    sql.append(" from " + sharetable + " c," + jshtemp + " a," + tcttemp3 + " b");
    sql.append(" where a.s_incustcode   = ccode");
    sql.append(" and a.s_insharecode  = c.share");
    sql.append(" ");
    sql.append("    group by s_reftype,s_refdate,s_refno,b.s_custtype,a.s_incustacct,a.s_incustcode,s_inaccount,s_mktid,");
    sql.append("    s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_insharecode,s_subledger,s_par,s_xchgmkt,s_outpurpose,s_inpurpose");
    sql.append(" union");
    sql.append(" ");
    sql.append(" select s_reftype,s_refdate,s_refno,b.s_custtype,s_outcustacct s_custacct,s_outcustcode s_custcode,s_outaccount s_account,s_mktid,");
    sql.append("   s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_outsharecode s_sharecode,s_subledger,s_par,s_xchgmkt,s_outpurpose ,s_inpurpose ,sum(s_unit) unit");
    sql.append(" ");
    sql.append(" from " + sharetable + "," + jshtemp + " a," + tcttemp3 + " b");
    sql.append(" where s_outcustcode   = ccode");
    sql.append(" and s_outsharecode  = " + sharetable + ".share");
    sql.append(" and s_reftype in ('TC','GC')");
    sql.append(" 	  group by s_reftype,s_refdate,s_refno,b.s_custtype,a.s_outcustacct,a.s_outcustcode,s_outaccount,s_mktid,");
    sql.append("    s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_outsharecode,s_subledger,s_par,s_xchgmkt,s_outpurpose,s_inpurpose");
    sql.executeUpdate(conn);
    sql.clear();

    sql.append("select distinct s_outcustcode ");
    if (!informix)
      sql.append("into " + jshtemp2 + " ");
    sql.append("from " + jshtemp + " ");
    if (informix)
      sql.append(" into temp " + jshtemp2 + " with no log");
    sql.executeUpdate(conn);

    dumpLog("End Create Temp Stock movement [" + BeanUtility.getCurrentTimestamp() + "]");
    sql.clear();

    // mxrdtemp
    dumpLog("Start Create Temp XR [" + BeanUtility.getCurrentTimestamp() + "]");
    // Confirmed RX units dated the post date at location flag '0', excluding purposes 00 and 99;
    // the join to mxr on share, x-date, purpose and account supplies s_trxbranch.
    sql.append(" select a.s_rxreftype,a.s_rxrefdate,a.s_rxrefno,a.s_custacct,a.s_custcode,a.s_account,");
    sql.append("    b.s_trxbranch,a.s_sharecode,a.s_purpose,");
    sql.append("    (a.s_compunitconfirm) unit");
    if (!informix)
      sql.append(" into " + mxrdtemp);
    sql.append(" from mxrd a,mxr b ");
    sql.append(" where a.s_rxreftype = 'RX' ");
    sql.append(" and a.s_rxrefdate    = ?pdate ");
    sql.append(" and a.s_locationflag = '0' ");
    sql.append(" and a.s_purpose not in ('00','99') ");
    sql.append(" and a.s_sharecode = b.s_sharecode ");
    sql.append(" and a.s_xdate = b.s_xdate ");
    sql.append(" and a.s_purpose = b.s_purpose ");
    sql.append(" and a.s_account = b.s_account ");

    if (informix)
      sql.append(" into temp " + mxrdtemp + " with no log");
    sql.setParameter("pdate", _pdate);
    sql.executeUpdate(conn);
    sql.clear();
    // Distinct RX customers, used to pick their rows from the customer table into tcttemp5.
    sql.append("select distinct s_custcode   ");
    if (!informix)
      sql.append("into " + mxrdtemp1 + "  ");
    sql.append("from " + mxrdtemp + " ");
    if (informix)
      sql.append(" into temp " + mxrdtemp1 + " with no log");
    sql.executeUpdate(conn);
    sql.clear();

    sql.append("select * ");
    if (!informix)
      sql.append("into " + tcttemp5 + " ");
    sql.append("from " + tcttemp1 + " where ccode in (select s_custcode from " + mxrdtemp1 + ") ");

    if (informix)
      sql.append(" into temp " + tcttemp5 + " with no log");
    sql.executeUpdate(conn);
    sql.clear();

    // Appends RX movements with reference type RX and the same purpose in both purpose columns,
    // summing units per reference, customer and share.
    sql.append(" insert into " + stocktemp + " ");
    sql.append(" select s_rxreftype,s_rxrefdate,s_rxrefno," + tcttemp5 + ".s_custtype,s_custacct,s_custcode,s_account,s_mktid,");
    sql.append("    s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_sharecode,s_subledger,s_par,s_xchgmkt,s_purpose,s_purpose s_purpose2,sum(unit) unit");
    sql.append(" from " + mxrdtemp + "," + tcttemp5 + "," + sharetable + " ");
    sql.append(" where s_custcode  = ccode");
    sql.append(" and s_sharecode = share");

    sql.append(" group by s_rxreftype,s_rxrefdate,s_rxrefno," + tcttemp5 + ".s_custtype,s_custacct,s_custcode,s_account,s_mktid,");
    sql.append("    s_stc ,s_teamid,s_trxbranch ,s_sharetype,");
    sql.append("    s_sharecode,s_subledger,s_par,s_xchgmkt,s_purpose");
    sql.executeUpdate(conn);
    dumpLog("End Create Temp XR [" + BeanUtility.getCurrentTimestamp() + "]");
    return;
  }

  @Override
  public String fetchVersion() {
    // Appends this class name and its revision tag to the parent's version string, ending with a
    // newline.
    return super.fetchVersion() + SBRP524S1.class.toString() + "=" + "$Revision: FS-20131218-103040 $" + "\n";
  }

  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // PS is stored before prepareTCC2 runs; sbrp599 is then rebuilt with the global bean and this
    // unit's program, user, branch and post date before its own initial, so it must be ready
    // before sbrp524_1_mainpost is called.
    PS = _ps;
    prepareTCC2(conn, getPostdate());

    sbrp599 = new SBRP599S1(getGlobal());
    sbrp599.obtain(this);
    sbrp599.setProgname(getProgname());
    sbrp599.setUserid(getUserid());
    sbrp599.setUserbranch(getUserbranch());
    sbrp599.setPostdate(getPostdate());
    sbrp599.initial(conn, PS);
  }

  /**
   *  Main Post Stock IN/OUT : STOCKIN,STOCKOUT
   */
  public void sbrp524_1_mainpost(Connection conn, Date _pdate) throws Exception {
    // Posting uses the _pdate argument, not getPostdate, for both the GL update and the detail
    // rows.
    Trace.debug("sbrp524_1_mainpost.....");
    dumpLog("Start Post Stock IN/OUT value to GL [" + BeanUtility.getCurrentTimestamp() + "]");
    ResultSet rs = C_SelStock(conn);

    String mastertbl = "HTJS";
    if (rs != null) {
      // The initial map is only a placeholder; each row replaces it with a fresh map from
      // setResultToHash.
      HashMap Lr_Stock = new HashMap();

      while (rs.next()) {
        Lr_Stock = setResultToHash(rs);
        sbrp524_1_chk_command_stock(conn, _pdate, mastertbl, Lr_Stock);
      }
      rs.close();
    }

  }

  /**
   * sbrp524_1_chk_command_stock: runs the STOCKIN/STOCKOUT commands of the master table for one stock row
   */
  private void sbrp524_1_chk_command_stock(Connection conn, Date _pdate, String _mastertbl, HashMap Lr_Stock) throws Exception {
    Trace.debug("sbrp524_1_chk_command_stock.....");
    TGLCContent Lr_TGLC;
    // One tglc query runs per stock row, keyed by the row's transaction branch held under
    // "branch"; commands other than STOCKIN and STOCKOUT are skipped.
    ResultSet rs = C_SelTGLC1(conn, _mastertbl, (String) Lr_Stock.get("branch"));
    if (rs != null) {
      while (rs.next()) {
        Lr_TGLC = new TGLCContent();
        Lr_TGLC.fetchResult(rs);

        // A row can post under at most one of the two commands: STOCKIN needs positive units and
        // type BU, TI, DE, TC or GC, while STOCKOUT needs type SE, TO or WD or negative units, and
        // those sets never overlap.
        if ("STOCKIN".equals(Lr_TGLC.getCommand()))
          sbrp524_1_post_STOCKIN(conn, _pdate, Lr_TGLC, Lr_Stock);
        else if ("STOCKOUT".equals(Lr_TGLC.getCommand()))
          sbrp524_1_post_STOCKOUT(conn, _pdate, Lr_TGLC, Lr_Stock);
      }
    }

    rs.close();
  }

  /**
   *  sbrp524_1_chk_filter: true when the stock row matches every filter of the command ('X' matches all)
   */
  private boolean sbrp524_1_chk_filter(Connection conn, TGLCContent Lr_TGLC, HashMap Lr_Stock) {
    Trace.debug("sbrp524_1_chk_filter.....");
    // Each of the 13 row fields must be in the command's matching set unless that command field is
    // 'X'; since && binds tighter than ||, each field and wildcard pair is tested together and any
    // single failing pair returns false. Team matching goes through sbrp599.chk_teamid instead of
    // isInset.
    boolean result = false;

    if (!butil.isInset((String) Lr_Stock.get("branch"), Lr_TGLC.getCustbranch()) && !"X".equals(Lr_TGLC.getCustbranch()) || !butil.isInset(
        (String) Lr_Stock.get("custtype"), Lr_TGLC.getCusttype()) && !"X".equals(Lr_TGLC.getCusttype()) || !butil.isInset(
            (String) Lr_Stock.get("custacct"), Lr_TGLC.getCustacct()) && !"X".equals(Lr_TGLC.getCustacct())
        || !butil.isInset((String) Lr_Stock.get("custcode"), Lr_TGLC.getCustcode()) && !"X".equals(Lr_TGLC.getCustcode())
        || !butil.isInset((String) Lr_Stock.get("mktid"), Lr_TGLC.getMktid()) && !"X".equals(Lr_TGLC.getMktid())
        || !butil.isInset((String) Lr_Stock.get("settleid"), Lr_TGLC.getSettleid()) && !"X".equals(Lr_TGLC.getSettleid())
        || !sbrp599.chk_teamid(Lr_TGLC.getTeamid(), (String) Lr_Stock.get("teamid")) && !"X".equals(Lr_TGLC.getTeamid())
        || !butil.isInset((String) Lr_Stock.get("subledger"), Lr_TGLC.getSubledger()) && !"X".equals(Lr_TGLC.getSubledger())
        || !butil.isInset((String) Lr_Stock.get("sharetype"), Lr_TGLC.getSharetype()) && !"X".equals(Lr_TGLC.getSharetype())
        || !butil.isInset((String) Lr_Stock.get("reftype"), Lr_TGLC.getPaytype()) && !"X".equals(Lr_TGLC.getPaytype())
        || !butil.isInset((String) Lr_Stock.get("purpose"), Lr_TGLC.getTranstype1()) && !"X".equals(Lr_TGLC.getTranstype1())
        || !butil.isInset((String) Lr_Stock.get("purpose2"), Lr_TGLC.getTranstype2()) && !"X".equals(Lr_TGLC.getTranstype2())
        || !butil.isInset((String) Lr_Stock.get("xchgmkt"), Lr_TGLC.getXchgmkt()) && !"X".equals(Lr_TGLC.getXchgmkt()))
      result = false;
    else
      result = true;

    return result;
  }

  /**
   * sbrp524_1_post_STOCKIN: posts the par value of incoming stock to GL
   */
  private void sbrp524_1_post_STOCKIN(Connection conn, Date _pdate, TGLCContent Lr_TGLC, HashMap Lr_Stock) throws Exception {
    Trace.debug("sbrp524_1_post_STOCKIN.....");
    // All values come from the map built by setResultToHash, so a key missing there yields null
    // here.
    String reftype = (String) Lr_Stock.get("reftype");
    BigDecimal unit = (BigDecimal) Lr_Stock.get("unit");
    BigDecimal par = (BigDecimal) Lr_Stock.get("par");
    BigDecimal amount = BigDecimal.ZERO;
    Date refdate = (Date) Lr_Stock.get("refdate");
    String refno = (String) Lr_Stock.get("refno");
    String branch = (String) Lr_Stock.get("branch");
    String custtype = (String) Lr_Stock.get("custtype");
    String custacct = (String) Lr_Stock.get("custacct");
    String custcode = (String) Lr_Stock.get("custcode");
    String mktid = (String) Lr_Stock.get("mktid");
    String teamid = (String) Lr_Stock.get("teamid");
    String subledger = (String) Lr_Stock.get("subledger");
    String xchgmkt = (String) Lr_Stock.get("xchgmkt");
    String purpose = (String) Lr_Stock.get("purpose");
    String purpose2 = (String) Lr_Stock.get("purpose2");
    String sharecode = (String) Lr_Stock.get("sharecode");

    // The reference type and positive-unit tests run first, so the filter only runs for
    // candidates. Amount is units times par, e.g. 1,000 units at par 5 gives 5,000; the GL total
    // is updated first, then a detail row with the same amount is inserted. Types outside BU, TI,
    // DE, TC and GC, such as RX or SE, never post here.
    if (butil.isInset(reftype, "BU,TI,DE,TC,GC") && fsutil.gt(unit, G_ZERO) && sbrp524_1_chk_filter(conn, Lr_TGLC, Lr_Stock)) {
      amount = fsutil.multiply(unit, par);
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, amount, "0", _pdate);
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, amount, "0", _pdate, reftype, refdate, refno, branch, custtype, custacct, custcode, mktid,
          teamid, subledger, "", reftype, purpose, purpose2, sharecode, purpose, xchgmkt);
    }
  }

  /**
   * sbrp524_1_post_STOCKOUT: posts the par value of outgoing stock to GL
   */
  private void sbrp524_1_post_STOCKOUT(Connection conn, Date _pdate, TGLCContent Lr_TGLC, HashMap Lr_Stock) throws Exception {
    Trace.debug("sbrp524_1_post_STOCKOUT.....");
    String reftype = (String) Lr_Stock.get("reftype");
    BigDecimal unit = (BigDecimal) Lr_Stock.get("unit");
    BigDecimal par = (BigDecimal) Lr_Stock.get("par");
    BigDecimal amount = BigDecimal.ZERO;
    Date refdate = (Date) Lr_Stock.get("refdate");
    String refno = (String) Lr_Stock.get("refno");
    String branch = (String) Lr_Stock.get("branch");
    String custtype = (String) Lr_Stock.get("custtype");
    String custacct = (String) Lr_Stock.get("custacct");
    String custcode = (String) Lr_Stock.get("custcode");
    String mktid = (String) Lr_Stock.get("mktid");
    String teamid = (String) Lr_Stock.get("teamid");
    String subledger = (String) Lr_Stock.get("subledger");
    String xchgmkt = (String) Lr_Stock.get("xchgmkt");
    String purpose = (String) Lr_Stock.get("purpose");
    String purpose2 = (String) Lr_Stock.get("purpose2");
    String sharecode = (String) Lr_Stock.get("sharecode");

    // Negative units qualify whatever the reference type; they are multiplied by -1 so the posted
    // amount is positive, e.g. -200 units at par 10 posts 2,000. Zero units still post a zero
    // amount for SE, TO or WD.
    if ((butil.isInset(reftype, "SE,TO,WD") || fsutil.lt(unit, G_ZERO)) && sbrp524_1_chk_filter(conn, Lr_TGLC, Lr_Stock)) {
      if (fsutil.lt(unit, G_ZERO))
        unit = fsutil.multiply(unit, BigDecimal.ONE.negate());
      amount = fsutil.multiply(unit, par);
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, amount, "0", _pdate);
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, amount, "0", _pdate, reftype, refdate, refno, branch, custtype, custacct, custcode, mktid,
          teamid, subledger, "", reftype, purpose, purpose2, sharecode, purpose, xchgmkt);
    }
  }

  /**
   * Copies the current row of the stock cursor into a map.
   */
  private HashMap setResultToHash(ResultSet rs) throws Exception {
    // Defaults apply only when rs is null; otherwise each getter's result, including a null
    // column, goes into the map unchanged.
    HashMap result = new HashMap();
    Date refdate = null;
    String reftype = "";
    String refno = "";
    String custtype = "";
    String custacct = "";
    String custcode = "";
    String account = "";
    String mktid = "";
    String settleid = "";
    String teamid = "";
    String branch = "";
    String sharetype = "";
    String sharecode = "";
    String subledger = "";
    String xchgmkt = "";
    String purpose = "";
    String purpose2 = "";
    BigDecimal par = BigDecimal.ZERO;
    BigDecimal unit = BigDecimal.ZERO;

    if (rs != null) {
      reftype = rs.getString("s_reftype");
      refdate = rs.getDate("s_refdate");
      refno = rs.getString("s_refno");
      custtype = rs.getString("s_custtype");
      custacct = rs.getString("s_custacct");
      custcode = rs.getString("s_custcode");
      account = rs.getString("s_account");
      // Journal and RX rows were inserted positionally, so their marketing id, team and branch are
      // read from the trading column names here.
      mktid = rs.getString("s_trxmktid");
      settleid = rs.getString("s_stc");
      teamid = rs.getString("s_trxteamid");
      branch = rs.getString("s_trxbranch");
      sharetype = rs.getString("s_sharetype");
      sharecode = rs.getString("s_sharecode");
      subledger = rs.getString("s_subledger");
      par = rs.getBigDecimal("s_par");
      xchgmkt = rs.getString("s_xchgmkt");
      purpose = rs.getString("s_purpose");
      // Read without the s_ prefix because stocktemp took this column name from the alias in the
      // trading select.
      purpose2 = rs.getString("purpose2");
      unit = rs.getBigDecimal("unit");
    }

    // These keys are the names read by the filter and both posting methods; renaming one here
    // silently turns that field into null there.
    result.put("reftype", reftype);
    result.put("refdate", refdate);
    result.put("refno", refno);
    result.put("custtype", custtype);
    result.put("custacct", custacct);
    result.put("custcode", custcode);
    result.put("account", account);
    result.put("mktid", mktid);
    result.put("settleid", settleid);
    result.put("teamid", teamid);
    result.put("branch", branch);
    result.put("sharetype", sharetype);
    result.put("sharecode", sharecode);
    result.put("subledger", subledger);
    result.put("par", par);
    result.put("xchgmkt", xchgmkt);
    result.put("purpose", purpose);
    result.put("purpose2", purpose2);
    result.put("unit", unit);

    return result;
  }

}
