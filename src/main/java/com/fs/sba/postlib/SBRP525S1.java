/*
 * Posts advance-withdrawal rows from jadvw to the ledger through an SBRP599S1 helper. initial()
 * must run first: it builds indexed temp tables and sets up the helper. initial() copies customer,
 * marketing and team data into one temp table. It copies posted jadvw rows whose reference date
 * equals the post date into a second, and those whose due date equals it into a third.
 * sbrp525_1_mainpost then walks each jadvw set joined to the customer table and loads the tglc
 * rules for master table JADV and the row's branch. Each rule's command selects which amount of
 * the row is posted. The row passes to update_MGL and insert_MGLD only when sbrp525_1_chk_filter
 * accepts it.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JADVWContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * <P>Title       : COM.FS.SBA.POSTLIB</P>
 * <P>Description : A bean component of SBRP525S1</P>
 */
@SuppressWarnings("serial")
public class SBRP525S1 extends SBAPostUnit {

  /**
   * Helper that does the ledger writes and the team-id check; the default-built instance here is
   * replaced in initial() by one bound to this unit's global bean and settings.
   */
  private SBRP599S1 sbrp599 = new SBRP599S1();

  /**
   * Builds the unit with no global bean; one must be supplied before use where the superclass
   * needs it.
   */
  public SBRP525S1() {
    this(null);
  }
  /**
   * Registers the unit under the program name SBRP525S1 and stores the given global bean, which
   * initial() later hands to the helper.
   */
  public SBRP525S1(GlobalBean g) {
    super("SBRP525S1");
    setGlobalBean(g);
  }
  
  /**
   * Returns the reference-date set from jadvwtmp1 in s_refno order. An inner join on customer code
   * drops any jadvw row whose customer has no row in tcttemp1. The temp tables must already exist,
   * so this only works after prepareMain.
   */
  private ResultSet C_SelAdvwd1(Connection conn) throws Exception {

    String jadvwtmp1 = getTableName(conn, "jadvwtmp1");
    String tcttemp1 = getTableName(conn, "tcttemp1");

    KnSQL sql = new KnSQL(this);
    sql.append("select a.*,");
    sql.append(" s_userbranch,s_custtype,s_mktid,s_teamid,s_subledger ");
    sql.append(" from " + jadvwtmp1 + " a, " + tcttemp1 + " b");
    sql.append("  where a.s_custcode = b.ccode");
    sql.append("  order by s_refno");

    return sql.executeQuery(conn);
  }

  /**
   * Same query as C_SelAdvwd1 but over jadvwtmp2, the rows whose due date equals the post date.
   */
  private ResultSet C_SelAdvwd2(Connection conn) throws Exception {

    String jadvwtmp2 = getTableName(conn, "jadvwtmp2");
    String tcttemp1 = getTableName(conn, "tcttemp1");

    KnSQL sql = new KnSQL(this);
    sql.append("select a.*,");
    sql.append(" s_userbranch,s_custtype,s_mktid,s_teamid,s_subledger ");
    sql.append(" from " + jadvwtmp2 + " a, " + tcttemp1 + " b");
    sql.append("  where a.s_custcode = b.ccode");
    sql.append("  order by s_refno");

    return sql.executeQuery(conn);
  }
  
  /**
   * Loads the tglc rules for one master table whose s_custbranch is the given branch or the
   * literal 'X'. 'X' acts as a wildcard meaning any branch. The rules are not filtered by command
   * here, so every command is returned to the caller.
   */
  private ResultSet C_SelTGLC1(Connection conn, String masterbl,
                               String custbranch) throws Exception {
    KnSQL sql = new KnSQL(this);
    sql.append("select * from tglc");
    sql.append(
        " where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
    sql.setParameter("masterbl", masterbl);
    sql.setParameter("custbranch", custbranch);

    return sql.executeQuery(conn);
  }
  
  /**
   * Builds the three work tables that the cursor queries read, each followed by an index on its
   * customer-code column. Each index statement must run after its table exists, so the order of
   * the steps matters.
   */
  private void prepareMain(Connection conn, Date _pdate) throws Exception {

    String tcttemp1 = getTableName(conn, "tcttemp1");
    String jadvwtmp1 = getTableName(conn, "jadvwtmp1");
    String jadvwtmp2 = getTableName(conn, "jadvwtmp2");

    // Informix writes a select-into-temp as a trailing "into temp t with no log" clause; other
    // databases take "into t" before "from". Each table statement below therefore adds its into
    // clause in one of two places.
    boolean informix = KN0001.isINFORMIX(conn);
    KnSQL sql = new KnSQL(this);

    // 1) Temp table for tcust
    sql.append(" select distinct a.v_custtype s_custtype,a.v_custcode ccode,b.v_mktid s_mktid,");
    sql.append(
        " b.v_branch s_branch,c.v_subledger s_subledger,d.s_teamid");
    if (informix == false) {
      sql.append(" into " + tcttemp1);
    }
    sql.append(" from vtacc a,vtaccstatus b,vtcustinfo c,tus d ");
    sql.append(" where a.v_custcode = b.v_custcode ");
    sql.append(" and b.v_custcode = c.v_custcode ");
    sql.append(" and c.v_custcode = a.v_custcode ");
    sql.append(" and b.v_mktid = d.s_userid ");

    if (informix == true) {
      sql.append(" into temp " + tcttemp1 + " with no log");
    }
    sql.executeUpdate(conn);
    sql.clear();

    // Index on ccode speeds the join on a.s_custcode = b.ccode in both cursor queries.
    sql.append("create index tcttmpidx1 on " + tcttemp1 + "(ccode)");
    sql.executeUpdate(conn);
    sql.clear();

    // 2) Temp table for jadvw 1
    sql.append("select * ");
    if (informix == false) {
      sql.append("into " + jadvwtmp1 + " ");
    }
    sql.append("from jadvw");
    // Keeps only posted rows (s_postdate not null) whose reference date is the post date; these
    // feed the plain command set.
    sql.append(" where s_refdate = ?pdate ");
    sql.append(" and  s_postdate is not null ");

    if (informix == true) {
      sql.append(" into temp " + jadvwtmp1 + " with no log");
    }
    sql.setParameter("pdate", _pdate);

    // The index that follows is created only after this select has made the table.
    sql.executeUpdate(conn);
    sql.clear();

    sql.append(
        "create index jadvwtmpidx1 on " + jadvwtmp1 + "(s_custcode)");
    sql.executeUpdate(conn);
    sql.clear();
    

    // 3) Temp table for jadvw 2
    sql.append("select * ");
    if (informix == false) {
      sql.append("into " + jadvwtmp2 + " ");
    }
    sql.append("from jadvw ");
    // Due-date rows feed the commands with the 3 suffix. A row whose reference date and due date
    // are both the post date lands in both tables and is posted once per matching rule in each
    // set.
    sql.append(" where s_duedate = ?pdate ");
    sql.append(" and  s_postdate is not null ");

    if (informix == true) {
      sql.append(" into temp " + jadvwtmp2 + " with no log");
    }
    sql.setParameter("pdate", _pdate);

    sql.executeUpdate(conn);
    sql.clear();

    sql.append(
        "create index jadvwtmpidx2 on " + jadvwtmp2 + "(s_custcode)");
    sql.executeUpdate(conn);
  }
  
  /**
   * Posts one reference-date jadvw row against every tglc rule for the branch. The rule's command
   * picks the amount: ADVAMT posts the withdrawal amount, ADVFEE the fee, ADVVAT the VAT and
   * ADVAMTXFEE the net amount. Commands outside these four are skipped without posting.
   */
  private void sbrp525_1_chk_command_Advwd1(Connection conn, Date _pdate,
                                            String _mastertbl, String _custbranch,
                                            JADVWContent Lr_Advwd,
                                            String _mktid, String _teamid,
                                            String _subledger, String _custtype,
                                            String _branch) throws Exception {
    Trace.debug("sbrp525_1_chk_command_Advwd1.....");
    String command = "";
    ResultSet rs = null;
    rs = C_SelTGLC1(conn, _mastertbl, _custbranch);
    try {
    if (rs != null) {
      // Every matching rule posts separately, so two rules with the same command post the same
      // amount twice.
      while (rs.next()) {
        TGLCContent Lr_TGLC = new TGLCContent();
        Lr_TGLC.fetchResult(rs);
        command = Lr_TGLC.getCommand();
        if ("ADVAMT".equals(command)) { //Advance Amount
          sbrp525_1_post_ADVAMT(conn, _pdate, Lr_TGLC, Lr_Advwd ,_mktid,
                                _teamid,
                                _subledger, _custtype, _branch);
        }
        else if ("ADVFEE".equals(command)) { // Fee
            sbrp525_1_post_ADVFEE(conn, _pdate, Lr_TGLC, Lr_Advwd, _mktid,
                                  _teamid,
                                  _subledger, _custtype, _branch);
          }

          else if ("ADVVAT".equals(command)) { // Vat
            sbrp525_1_post_ADVVAT(conn, _pdate, Lr_TGLC, Lr_Advwd, _mktid,
                                  _teamid,
                                  _subledger, _custtype, _branch);
          }
        else if ("ADVAMTXFEE".equals(command)) { // Net amt.
            sbrp525_1_post_ADVAMTXFEE(conn, _pdate, Lr_TGLC, Lr_Advwd,
                                      _mktid, _teamid,
                                      _subledger, _custtype, _branch);
        }
      }
    }
    } finally {
      rs.close();
    }
  }
 
   /**
    * Twin of sbrp525_1_chk_command_Advwd1 for due-date rows. It answers only to the command names
    * ending in 3, yet routes them to the same four posting methods.
    */
   private void sbrp525_1_chk_command_Advwd3(Connection conn, Date _pdate,
                                             String _mastertbl, String _custbranch,
                                             JADVWContent Lr_Advwd,
                                             String _mktid, String _teamid,
                                             String _subledger, String _custtype,
                                             String _branch) throws Exception {
    Trace.debug("sbrp525_1_chk_command_Advwd3.....");
    ResultSet rs = null;
    rs = C_SelTGLC1(conn, _mastertbl, _custbranch);
    String command = "";
    try {
    if (rs != null) {
      while (rs.next()) {
        TGLCContent Lr_TGLC = new TGLCContent();
        Lr_TGLC.fetchResult(rs);
        command = Lr_TGLC.getCommand();
        if ("ADVAMT3".equals(command)) { //Advance Amount
          sbrp525_1_post_ADVAMT(conn, _pdate, Lr_TGLC, Lr_Advwd,_mktid,
                                _teamid,
                                _subledger, _custtype, _branch);
        }
        else if ("ADVFEE3".equals(command)) { // Fee
            sbrp525_1_post_ADVFEE(conn, _pdate, Lr_TGLC, Lr_Advwd, _mktid,
                                  _teamid,
                                  _subledger, _custtype, _branch);
          }

          else if ("ADVVAT3".equals(command)) { // Vat
            sbrp525_1_post_ADVVAT(conn, _pdate, Lr_TGLC, Lr_Advwd, _mktid,
                                  _teamid,
                                  _subledger, _custtype, _branch);
          }
        else if ("ADVAMTXFEE3".equals(command)) { // Net amt.
            sbrp525_1_post_ADVAMTXFEE(conn, _pdate, Lr_TGLC, Lr_Advwd,
                                      _mktid, _teamid,
                                      _subledger, _custtype, _branch);
        }
      }
    }
    } finally {
      rs.close();
    }
  }
  
  
  /**
   * Decides whether one tglc rule applies to one jadvw row. The checks run in order: branch,
   * customer type, account, customer code, marketing id, team id, subledger and exchange market.
   * The first failed check returns false. A check fails only when butil.isInset rejects the row's
   * value against the rule's field and that field is not the wildcard "X". For example, a rule
   * whose custbranch and every other field is "X" except custtype rejects a row only on customer
   * type.
   */
  private boolean sbrp525_1_chk_filter(Connection conn, TGLCContent Lr_TGLC,
                                       JADVWContent Lr_Advwd, String _mktid,
                                       String _teamid, String _subledger,
                                       String _custtype, String _branch) throws
      Exception {
    Trace.debug("sbrp525_1_chk_filter.....");
    boolean result = false;
    if ((! (butil.isInset(_branch, Lr_TGLC.getCustbranch()))) &&
        (!"X".equals(Lr_TGLC.getCustbranch()))) {
      result = false;
    }
    else if ( (!(butil.isInset(_custtype, Lr_TGLC.getCusttype()))) &&
             (!"X".equals(Lr_TGLC.getCusttype()))) {
      result = false;
    }
    else if ( (!(butil.isInset(Lr_Advwd.getCustacct(),
                               Lr_TGLC.getCustacct()))) &&
             (!"X".equals(Lr_TGLC.getCustacct()))) {
      result = false;
    }
    else if ( (!(butil.isInset(Lr_Advwd.getCustcode(),
                               Lr_TGLC.getCustcode()))) &&
             (! ("X".equals(Lr_TGLC.getCustcode())))) {
      result = false;
    }
    else if ( (!(butil.isInset(_mktid, Lr_TGLC.getMktid()))) &&
             (!"X".equals(Lr_TGLC.getMktid()))) {
      result = false;
    }
    else if ( (!(sbrp599.chk_teamid(Lr_TGLC.getTeamid(),_teamid))) &&
             (!"X".equals(Lr_TGLC.getTeamid()))) {
      result = false;
    }
    else if ( (!(butil.isInset(_subledger, Lr_TGLC.getSubledger()))) &&
             (!"X".equals(Lr_TGLC.getSubledger()))) {
      result = false;
    }
    else if ( (!(butil.isInset(Lr_Advwd.getXchgmkt(),
                               Lr_TGLC.getXchgmkt()))) &&
             (!"X".equals(Lr_TGLC.getXchgmkt()))) {
      result = false;
    }
    else {
      result = true;
    }
    return result;

  }
  
   /**
    * Posts the withdrawal amount (getWdamt) when the rule passes the filter. It updates the ledger
    * total through update_MGL, with the post date for both dates. It then writes a detail row
    * through insert_MGLD carrying the row's order date, reference fields and customer attributes.
    */
   private void sbrp525_1_post_ADVAMT(Connection conn, Date _pdate,
                                      TGLCContent Lr_TGLC, JADVWContent Lr_Advwd,
                                      String _mktid, String _teamid,
                                      String _subledger, String _custtype,
                                      String _branch) throws Exception {
    Trace.debug("brp525_1_post_ADVAMT.....");
    if (sbrp525_1_chk_filter(conn, Lr_TGLC, Lr_Advwd, _mktid, _teamid,
                             _subledger, _custtype, _branch)) {
      // sbrp599_update_MGL
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_Advwd.getWdamt(), "0", _pdate);
      // sbrp599_insert_MGLD
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_Advwd.getWdamt(), "0",
                          Lr_Advwd.getOrderdate(),
                          Lr_Advwd.getReftype(),
                          Lr_Advwd.getRefdate(), Lr_Advwd.getRefno(), _branch,
                          _custtype, Lr_Advwd.getCustacct(), Lr_Advwd.getCustcode(),
                          _mktid, _teamid, _subledger, "", "", "", "", "", "",
                          Lr_Advwd.getXchgmkt());
    }
  }
  
  /**
   * Same posting as sbrp525_1_post_ADVAMT but with the net withdrawal amount from getNetwdamt.
   */
  private void sbrp525_1_post_ADVAMTXFEE(Connection conn, Date _pdate,
                                         TGLCContent Lr_TGLC,
                                         JADVWContent Lr_Advwd,
                                         String _mktid, String _teamid,
                                         String _subledger, String _custtype,
                                         String _branch) throws Exception {
    Trace.debug("sbrp525_1_post_ADVAMTXFEE.....");
    if (sbrp525_1_chk_filter(conn, Lr_TGLC, Lr_Advwd, _mktid, _teamid,
                             _subledger, _custtype, _branch)) {
      // sbrp599_update_MGL
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_Advwd.getNetwdamt(), "0", _pdate);
      // sbrp599_insert_MGLD
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_Advwd.getNetwdamt(), "0",
                          Lr_Advwd.getOrderdate(),
                          Lr_Advwd.getReftype(),
                          Lr_Advwd.getRefdate(), Lr_Advwd.getRefno(), _branch,
                          _custtype, Lr_Advwd.getCustacct(), Lr_Advwd.getCustcode(),
                          _mktid, _teamid, _subledger, "", "", "", "", "", "",
                          Lr_Advwd.getXchgmkt());
    }
  }
  
  /**
   * Same posting as sbrp525_1_post_ADVAMT but with the fee amount from getFeeamt.
   */
  private void sbrp525_1_post_ADVFEE(Connection conn, Date _pdate,
                                     TGLCContent Lr_TGLC, JADVWContent Lr_Advwd,
                                     String _mktid, String _teamid,
                                     String _subledger, String _custtype,
                                     String _branch) throws Exception {
    Trace.debug("sbrp525_1_post_ADVFEE.....");
    if (sbrp525_1_chk_filter(conn, Lr_TGLC, Lr_Advwd, _mktid, _teamid,
                             _subledger, _custtype, _branch)) {
      // sbrp599_update_MGL
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_Advwd.getFeeamt(), "0", _pdate);
      // sbrp599_insert_MGLD
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_Advwd.getFeeamt(), "0",
                          Lr_Advwd.getOrderdate(),
                          Lr_Advwd.getReftype(),
                          Lr_Advwd.getRefdate(), Lr_Advwd.getRefno(), _branch,
                          _custtype, Lr_Advwd.getCustacct(), Lr_Advwd.getCustcode(),
                          _mktid, _teamid, _subledger, "", "", "", "", "", "",
                          Lr_Advwd.getXchgmkt());
    }
  }
  
  /**
   * Same posting as sbrp525_1_post_ADVAMT but with the VAT amount from getVatamt.
   */
  private void sbrp525_1_post_ADVVAT(Connection conn, Date _pdate,
                                     TGLCContent Lr_TGLC, JADVWContent Lr_Advwd,
                                     String _mktid, String _teamid,
                                     String _subledger, String _custtype,
                                     String _branch) throws Exception {
    Trace.debug("sbrp525_1_post_ADVVAT.....");
    if (sbrp525_1_chk_filter(conn, Lr_TGLC, Lr_Advwd, _mktid, _teamid,
                             _subledger, _custtype, _branch)) {
      // sbrp599_update_MGL
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_Advwd.getVatamt(), "0", _pdate);
      // sbrp599_insert_MGLD
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_Advwd.getVatamt(), "0",
                          Lr_Advwd.getOrderdate(),
                          Lr_Advwd.getReftype(),
                          Lr_Advwd.getRefdate(), Lr_Advwd.getRefno(), _branch,
                          _custtype, Lr_Advwd.getCustacct(), Lr_Advwd.getCustcode(),
                          _mktid, _teamid, _subledger, "", "", "", "", "", "",
                          Lr_Advwd.getXchgmkt());
    }
  }

  /**
   * Adds this class and its revision tag to the version text that the superclass builds.
   */
  @Override
  public String fetchVersion() {
    return super.fetchVersion() + SBRP525S1.class +
        "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Must run before sbrp525_1_mainpost, on the connection that will be used for posting. The temp
   * tables are built with the unit's post date, not the date later passed to sbrp525_1_mainpost.
   */
  public void initial(Connection tr_conn, PostSystemValue _ps) throws Exception {
    this.PS = _ps;
    // Temp tables are built before the helper is set up, so a failure here leaves the helper field
    // as the default instance.
    this.prepareMain(tr_conn, getPostdate());
    // A fresh helper replaces the field-initialised one; obtain and the setters copy this unit's
    // program, user, branch and post date into it before its own initial runs.
    sbrp599 = new SBRP599S1(getGlobal());
    sbrp599.obtain(this);
    sbrp599.setProgname(getProgname());
    sbrp599.setUserid(getUserid());
    sbrp599.setUserbranch(getUserbranch());
    sbrp599.setPostdate(getPostdate());
    sbrp599.initial(tr_conn, PS);
  }

  /**
   * Runs both posting passes in order, first the reference-date rows and then the due-date rows,
   * each cursor closed in its own finally block. The _pdate passed here is what the ledger entries
   * are dated with.
   */
  public void sbrp525_1_mainpost(Connection conn, Date _pdate) throws Exception {
    ResultSet rs_advwd1 = null;
    ResultSet rs_advwd2 = null;
    String _mktid = "";
    String _teamid = "";
    String _subledger = "";
    String _custtype = "";
    String _branch = "";
    
    Trace.debug("sbrp525_1_mainpost.....");
    rs_advwd1 = C_SelAdvwd1(conn);
    try {
    if (rs_advwd1 != null) {
      while (rs_advwd1.next()) {
        JADVWContent Lr_Advwd = new JADVWContent();
        Lr_Advwd.fetchResult(rs_advwd1);
        // Customer attributes come from the joined columns, not from the JADVWContent object, and
        // are passed separately to each posting call.
        _mktid = rs_advwd1.getString("s_mktid");
        _subledger = rs_advwd1.getString("s_subledger");
        _custtype = rs_advwd1.getString("s_custtype");
        _branch = rs_advwd1.getString("s_userbranch");
        _teamid = rs_advwd1.getString("s_teamid");
        // The s_userbranch value serves both as the branch for the tglc lookup and as the branch
        // the filter checks.
        sbrp525_1_chk_command_Advwd1(conn, _pdate, "JADV", _branch, Lr_Advwd,
                                     _mktid, _teamid, _subledger, 
                                     _custtype, _branch);
      }
    }
    } finally {
      rs_advwd1.close();
    }
    
    // The second pass starts only after the first cursor is closed, so the two result sets are
    // never open together.
    rs_advwd2 = C_SelAdvwd2(conn);
    try {
    if (rs_advwd2 != null) {
        while (rs_advwd2.next()) {
          JADVWContent Lr_Advwd = new JADVWContent();
          Lr_Advwd.fetchResult(rs_advwd2);
          _mktid = rs_advwd2.getString("s_mktid");
          _subledger = rs_advwd2.getString("s_subledger");
          _custtype = rs_advwd2.getString("s_custtype");
          _branch = rs_advwd2.getString("s_userbranch");
          _teamid = rs_advwd2.getString("s_teamid");
          // Same flow as the first pass, but the commands ending in 3 decide which amounts of the
          // due-date rows are posted.
          sbrp525_1_chk_command_Advwd3(conn, _pdate, "JADV", _branch, Lr_Advwd,
                                       _mktid, _teamid, _subledger, 
                                       _custtype, _branch);
        }
      }
      } finally {
        rs_advwd2.close();
      }
  }
}
