/*
 * Posts one JCDM record's amount and interest into the MGL/MGLD ledger through SBRP599S1,
 * following the TGLC rule rows for a master table. chk_command_jcdm2 reads the TGLC rows for the
 * record's transaction branch or the 'X' wildcard branch, then sends each row to one of five
 * posting methods according to its command. Each posting method first checks the record against
 * that row's filter columns in sbrp518_chk_filter, then updates MGL and inserts an MGLD row with
 * the same amount. initial rebuilds both helper objects from this unit's global bean and settings,
 * so it is meant to run before posting.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP518S1 extends SBAPostUnit {
  /**
   * Helper used only to look up the customer's settle id in sbrp518_chk_filter; initial replaces
   * this default instance with one built from the global bean.
   */
  private KN0001 kn0001 = new KN0001();
  /**
   * Helper that writes MGL/MGLD and checks team ids; initial replaces it with an instance that
   * carries this unit's program name, user, branch and post date.
   */
  private SBRP599S1 sbrp599 = new SBRP599S1();

  public SBRP518S1() {
    // Builds the unit with a null global bean, so anything that needs the bean must come later
    // through setGlobalBean or initial.
    this(null);
  }

  public SBRP518S1(GlobalBean global) {
    super("SBRP518S1");
    setGlobalBean(global);
  }


  /**
   * For DN, posts only when amount is below interest, and posts the shortfall: amount 80 and
   * interest 100 post 20. For CN it posts interest plus amount: 80 and 100 post 180. Any other ref
   * type posts nothing.
   */
  private void brp518_post_CD_SEGAINRP(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
    Trace.debug("brp518_post_CD_SEGAINRP.....");
    BigDecimal _interest = BigDecimal.ZERO;

    // The row's filters are checked before any amount is read, so a record that does not match
    // writes nothing.
    if (sbrp518_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype) == false) {
      return;
    }
    _interest = Lr_JCDM.getIntamt();

    //AMT < INTEREST ==> Update DN INTEREST part value to GAIN(MGL/MGLD)
    if ("DN".equals(Lr_JCDM.getCdreftype())) {
      if (fsutil.lt(Lr_JCDM.getAmt(), _interest)) {
        // The MGL update and the MGLD insert get the same derived amount, which keeps the summary
        // and the detail row equal.
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()), "0", Lr_JCDM.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.minus(_interest, Lr_JCDM.getAmt()), "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(),
            _custtype, Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
      }
    }
    //CN ==> Update INTEREST + AMT to GAIN(MGL/MGLD)
    if ("CN".equals(Lr_JCDM.getCdreftype())) {
      sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.add(_interest, Lr_JCDM.getAmt()), "0", Lr_JCDM.getCdrefdate());
      sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.add(_interest, Lr_JCDM.getAmt()), "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype,
          Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(),
          "", "", Lr_JCDM.getXchgmkt());
    }
  }


  /**
   * Posts the interest amount alone, whatever the ref type, once the filter passes; the caller
   * gates it only by transaction types or customer type.
   */
  private void brp518_post_CD_SEINTRP(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
    Trace.debug("brp518_post_CD_SEINTRP.....");
    BigDecimal _interest = BigDecimal.ZERO;

    if (sbrp518_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype) == false) {
      return;
    }

    //Update INTEREST to INTEREST INCOME(MGL/MGLD)
        _interest = Lr_JCDM.getIntamt();
    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, _interest, "0", Lr_JCDM.getCdrefdate());
    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, _interest, "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype,
        Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(),
        "", "", Lr_JCDM.getXchgmkt());
  }


  /* Post to SELOSS: DN & AMT > INTEREST ==> Update AMT - INTEREST to LOSS(MGL/MGLD) */
  private void brp518_post_CD_SELOSSRP(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
    Trace.debug("brp518_post_CD_SELOSSRP.....");
    BigDecimal _interest = BigDecimal.ZERO;

    if (sbrp518_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype) == false) {
      return;
    }
    _interest = Lr_JCDM.getIntamt();
    if ("DN".equals(Lr_JCDM.getCdreftype())) {
      // The test is strict, like the strict less-than in the gain method. When amount equals
      // interest, neither the gain nor the loss method posts. Amount 100 and interest 80 post a
      // loss of 20.
      if (fsutil.gt(Lr_JCDM.getAmt(), _interest)) {
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, fsutil.minus(Lr_JCDM.getAmt(), _interest), "0", Lr_JCDM.getCdrefdate());
        sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, fsutil.minus(Lr_JCDM.getAmt(), _interest), "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(), Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(),
            _custtype, Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(), "", "", Lr_JCDM.getXchgmkt());
      }
    }
  }

  /* LOSS,  Update AMT to LOSS(MGL/MGLD) */
  private void brp518_post_CD_SENETLOSSRP(Connection conn, Date _pdate, String _subledger, String _custtype, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
    Trace.debug("brp518_post_CD_SENETLOSSRP.....");
    if (sbrp518_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype) == false) {
      return;
    }
    // The full amount is posted and interest is ignored. The DN restriction is applied by the
    // caller, not here.
    sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(),
        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype,
        Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(),
        "", "", Lr_JCDM.getXchgmkt());
  }

  /**
   * Selects the TGLC rows of the master table for the customer branch or for all branches ('X').
   */
  private ResultSet C_SelTGLC1(Connection conn, String masterbl, String custbranch) throws Exception {
    // Named placeholders such as ?masterbl are bound by name through setParameter below.
    KnSQL sql = new KnSQL(this);
    sql.append("select * from tglc");
    sql.append(" where s_mastertbl = ?masterbl and (s_custbranch = ?custbranch or s_custbranch = 'X')");
    sql.setParameter("masterbl", masterbl);
    sql.setParameter("custbranch", custbranch);
    return sql.executeQuery(conn);
  }

  /**
   * Returns true only if every filter column on the TGLC row accepts the record. A column set to
   * 'X' accepts anything; otherwise the record's value is tested with butil.isInset, and the team
   * id alone goes through sbrp599.chk_teamid. The first column that fails returns false.
   */
  private boolean sbrp518_chk_filter(Connection conn, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM, String _subledger, String _custtype) throws Exception {
    boolean result = false;
    Trace.debug("sbrp518_chk_filter.....");
    // The settle id is looked up as of the record's ref date. The lookup runs before any check, so
    // it happens even for records the branch test rejects.
    String _settleid = kn0001.kn_cust_settleid(conn, Lr_JCDM.getCustcode(), Lr_JCDM.getCdrefdate());
    // The branch filter repeats here because the query matched only on branch, while this test
    // runs against the row's branch set.
    if (butil.isInset(Lr_JCDM.getTrxbranch(), Lr_TGLC.getCustbranch()) == false && ("X".equals(Lr_TGLC.getCustbranch()) == false)) {
      return false;
    }
    // Customer type is tested with the caller's _custtype argument, not the record's own custtype.
    if (butil.isInset(_custtype, Lr_TGLC.getCusttype()) == false && ("X".equals(Lr_TGLC.getCusttype()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getCustacct(), Lr_TGLC.getCustacct()) == false && ("X".equals(Lr_TGLC.getCustacct()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getCustcode(), Lr_TGLC.getCustcode()) == false && ("X".equals(Lr_TGLC.getCustcode()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getTrxmktid(), Lr_TGLC.getMktid()) == false && ("X".equals(Lr_TGLC.getMktid()) == false)) {
      return false;
    }
    if (butil.isInset(_settleid, Lr_TGLC.getSettleid()) == false && ("X".equals(Lr_TGLC.getSettleid()) == false)) {
      return false;
    }
    if (sbrp599.chk_teamid(Lr_TGLC.getTeamid(), Lr_JCDM.getTrxteamid()) == false && ("X".equals(Lr_TGLC.getTeamid()) == false)) {
      return false;
    }
    if (butil.isInset(_subledger, Lr_TGLC.getSubledger()) == false && ("X".equals(Lr_TGLC.getSubledger()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getTranstype1(), Lr_TGLC.getTranstype1()) == false && ("X".equals(Lr_TGLC.getTranstype1()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getTranstype2(), Lr_TGLC.getTranstype2()) == false && ("X".equals(Lr_TGLC.getTranstype2()) == false)) {
      return false;
    }
    if (butil.isInset(Lr_JCDM.getXchgmkt(), Lr_TGLC.getXchgmkt()) == false && ("X".equals(Lr_TGLC.getXchgmkt()) == false)) {
      return false;
    }

    result = true;
    return result;
  }

  /*
   * Post to GAIN & Update CN AMT to GAIN(MGL/MGLD)
   */
  private void sbrp518_post_CD_SENETGAINRP(Connection conn, Date _pdate, String _subledger,
      String _custtype, TGLCContent Lr_TGLC, JCDMContent Lr_JCDM) throws Exception {
    // Posts the full amount to MGL/MGLD. The caller passes only CN records here, and interest is
    // not included.
    Trace.debug("sbrp518_post_CD_SENETGAINRP.....");
    if (sbrp518_chk_filter(conn, Lr_TGLC, Lr_JCDM, _subledger, _custtype) == false) {
      return;
    }
        sbrp599.update_MGL(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate());
    sbrp599.insert_MGLD(conn, _pdate, Lr_TGLC, Lr_JCDM.getAmt(), "0", Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdreftype(),
        Lr_JCDM.getCdrefdate(), Lr_JCDM.getCdrefno(), Lr_JCDM.getTrxbranch(), _custtype,
        Lr_JCDM.getCustacct(), Lr_JCDM.getCustcode(), Lr_JCDM.getTrxmktid(), Lr_JCDM.getTrxteamid(), _subledger, "", "", Lr_JCDM.getTranstype1(), Lr_JCDM.getTranstype2(),
        "", "", Lr_JCDM.getXchgmkt());
  }

  /**
   * Each TGLC row is dispatched on its command. Rows whose command is not one of the five handled
   * here are skipped. A record qualifies when transtype1 is "2" or "3" and transtype2 is "2", or
   * when the record's own custtype is "5". The two branches call the same method, so together they
   * act as an OR. Several matching rows can each post the same record.
   */
  public void chk_command_jcdm2(
      Connection conn, Date _pdate, String _subledger, String _custtype, String _mastertbl, JCDMContent Lr_JCDM) throws Exception {
    Trace.debug("chk_command_jcdm2.....");
    // One content object is reused for every row, and fetchResult overwrites its fields from each
    // row in turn.
    TGLCContent Lr_TGLC = new TGLCContent();
    // The query matches on the record's transaction branch, so the rows come from that branch or
    // from 'X'.
    ResultSet rs_TGLC = C_SelTGLC1(conn, _mastertbl, Lr_JCDM.getTrxbranch());
    try {
    if (rs_TGLC != null) {
      while (rs_TGLC.next()) {
        Lr_TGLC.fetchResult(rs_TGLC);
        Trace.debug("command : " + Lr_TGLC.getCommand());
        if ("CD_SENETGAINRP".equals(Lr_TGLC.getCommand())) {
          String _transtype1 = Lr_JCDM.getTranstype1();
          String _transtype2 = Lr_JCDM.getTranstype2();
          //Post records with reftype = CN
          if ("CN".equals(Lr_JCDM.getCdreftype())) {
            // Net gain is posted only for CN records; a DN record skips this command entirely.
            if (("2".equals(_transtype1) || "3".equals(_transtype1)) && "2".equals(_transtype2)) {
              sbrp518_post_CD_SENETGAINRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
            } else if ("5".equals(Lr_JCDM.getCusttype())) {
              sbrp518_post_CD_SENETGAINRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
            }
          }
        } else if ("CD_SENETLOSSRP".equals(Lr_TGLC.getCommand())) {
          //Post records with reftype = DN
          String _transtype1 = Lr_JCDM.getTranstype1();
          String _transtype2 = Lr_JCDM.getTranstype2();

          // Net loss is posted only for DN records.
          if ("DN".equals(Lr_JCDM.getCdreftype())) {
            if (("2".equals(_transtype1) || "3".equals(_transtype1)) && "2".equals(_transtype2)) {
              brp518_post_CD_SENETLOSSRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
            } else if ("5".equals(Lr_JCDM.getCusttype())) {
              brp518_post_CD_SENETLOSSRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
            }
          }
        } else if ("CD_SEGAINRP".equals(Lr_TGLC.getCommand())) {
          String _transtype1 = Lr_JCDM.getTranstype1();
          String _transtype2 = Lr_JCDM.getTranstype2();
          // No ref-type gate is applied here; the gain method itself chooses between DN and CN and
          // ignores other types.
          if (("2".equals(_transtype1) || "3".equals(_transtype1)) && "2".equals(_transtype2)) {
            brp518_post_CD_SEGAINRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          } else if ("5".equals(Lr_JCDM.getCusttype())) {
            brp518_post_CD_SEGAINRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          }
        } else if ("CD_SELOSSRP".equals(Lr_TGLC.getCommand())) {
          String _transtype1 = Lr_JCDM.getTranstype1();
          String _transtype2 = Lr_JCDM.getTranstype2();
          if (("2".equals(_transtype1) || "3".equals(_transtype1)) && "2".equals(_transtype2)) {
            brp518_post_CD_SELOSSRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          } else if ("5".equals(Lr_JCDM.getCusttype())) {
            brp518_post_CD_SELOSSRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          }
        } else if ("CD_SEINTRP".equals(Lr_TGLC.getCommand())) {
          String _transtype1 = Lr_JCDM.getTranstype1();
          String _transtype2 = Lr_JCDM.getTranstype2();
          if (("2".equals(_transtype1) || "3".equals(_transtype1)) && "2".equals(_transtype2)) {
            brp518_post_CD_SEINTRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          } else if ("5".equals(Lr_JCDM.getCusttype())) {
            brp518_post_CD_SEINTRP(conn, _pdate, _subledger, _custtype, Lr_TGLC, Lr_JCDM);
          }
        }
      }
    }
    } finally {
      // The result set is closed even when a posting call throws.
      rs_TGLC.close();
    }
  }



  @Override
  public String fetchVersion() {
    // Adds this class and its revision marker to the parent's version text, so chained units build
    // one combined string.
    return new StringBuilder(String.valueOf(super.fetchVersion())).append(SBRP518S1.class).append("=$Revision: FS-20131218-103040 $\n").toString();
  }

  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    // Stores the posting values in the inherited PS, which both helpers receive through their own
    // initial calls below.
    PS = _ps;
    kn0001 = new KN0001(getGlobal());
    kn0001.obtain(this);
    kn0001.initial(conn, PS);
    sbrp599 = new SBRP599S1(getGlobal());
    sbrp599.obtain(this);
    // Program name, user, branch and post date are copied before sbrp599.initial runs, so its
    // setup can see them.
    sbrp599.setProgname(getProgname());
    sbrp599.setUserid(getUserid());
    sbrp599.setUserbranch(getUserbranch());
    sbrp599.setPostdate(getPostdate());
    sbrp599.initial(conn, PS);
  }
}
