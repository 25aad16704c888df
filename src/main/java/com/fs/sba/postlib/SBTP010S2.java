/*
 * Runs a series of per-order checks during posting. When an order fails a check, the code either
 * stops the run, only logs it, or rewrites the order's customer account type, customer code and
 * account, both on the passed JTRCContent and in table jbo. initial must run first: it stores the
 * system values in PS, builds and initialises the SBTP010S1 helper (the margin can-trade lookup)
 * and the SBTP010S3 helper (change logging and account substitution), and loads three detect flags
 * through prepareTCC2. Each public check_ method reads its fields from the record, tests whether
 * the order fails, picks its reaction from a mode flag where "0" means abort, and returns the same
 * record object. A move always runs two log calls, the account change, updateJBO and two more log
 * calls under one reference number and timestamp; only check_Credit_Balance_cantrade may skip the
 * log calls, using the remembered last account and order number.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JTRCContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Account and share checks applied to order records while posting.
 * Depending on the configured detect flags a failing order either aborts
 * the posting, is logged, or is moved to another account.
 */

public class SBTP010S2 extends SBAPostUnit {
  /**
   * This default instance is replaced in initial by one built from the global bean. Only the mode
   * "2" branches of check_option use it.
   */
  private AccountLibrary  alib                  = new AccountLibrary();
  /**
   * Shared generator instance. Its reference number links the two pairs of log entries written for
   * one moved order.
   */
  private GenerateRefer   grefer                = GenerateRefer.getInstance();
  /**
   * Stays null until initial runs. check_Credit_Balance_cantrade gets the canbuy and cansell flags
   * for a share through it.
   */
  private SBTP010S1       sbtp010_1             = null;
  /**
   * Stays null until initial runs. Every log and account-change call goes through it, so no order
   * can be moved before initial.
   */
  private SBTP010S3       sbtp010_3             = null;
  /**
   * Mode for check_Credit_Balance_cantrade, set by prepareTCC2. "0" aborts, "1" or "2" moves the
   * order, "9" only warns, and any other value (such as "X") takes no action.
   */
  private String          G_DetectMargShare     = "0";
  /**
   * Mode for a non-option account ordering share type "I": "0" aborts, "1" moves to PS.ERRAccount,
   * "2" looks up the same customer under account type "O". prepareTCC2 never leaves it null or
   * empty.
   */
  private String          KN_DetectSetTradeOpt  = "0";
  /**
   * Mode for an option account ordering any share type other than "I". The values mean the same as
   * in KN_DetectSetTradeOpt, except that mode "2" looks up account type "1".
   */
  private String          KN_DetectOptTradeSet  = "0";
  /**
   * Account from the previous sbtp010_2_chkDupInsLog call. With the starting pair "x" and -1, the
   * first call reports a duplicate only for account "x" with order -1.
   */
  private String          G_Accno               = "x";
  /**
   * Order number from the previous sbtp010_2_chkDupInsLog call; it is paired with G_Accno.
   */
  private int             G_orderno             = -1;


  /**
   * Delegates with a null global bean.
   */
  public SBTP010S2(){ this(null); }


  /**
   * Passes its unit name to SBAPostUnit and keeps the global bean, which initial later hands to
   * AccountLibrary and both helper units.
   */
  public SBTP010S2(GlobalBean global){
    super( "SBTP010S2" );
    setGlobalBean(global);
  }


  /**
   * Counts the tnt notices of type 'DS' for the share whose validity window covers the order's
   * date and time. kb_isdsshare reduces the count to a yes or no.
   */
  private int C_IsDSshare(Connection conn, String _sharecode, Date _orderdate, Time _ordertime) throws Exception {

    ResultSet rs = null;
    int _cnt=0;
    KnSQL knsql=new KnSQL(this);

    knsql.append("select count(*) cnt ");
    knsql.append("  from tnt ");
    knsql.append(" where s_noticetype = 'DS' ");
    knsql.append("   and s_sharecode  = ?s_sharecode ");
    // Across the four clauses the window is inclusive at its start and exclusive at its end. For
    // example, a notice effective on the order date at 09:00 and ending on a later date matches an
    // order at exactly 09:00 through the last clause. A notice ending on the order date at 09:00
    // does not match that order.
    knsql.append("   and ((s_effdate  < ?s_date and s_enddate  > ?s_date) or ");
    knsql.append("        (s_effdate  < ?s_date and s_enddate  = ?s_date and s_endtime > cast(?s_time as time(7))) or ");
    knsql.append("        (s_effdate  = ?s_date and s_efftime <= cast(?s_time as time(7)) and s_enddate = ?s_date and s_endtime > cast(?s_time as time(7))) or ");
    knsql.append("        (s_effdate  = ?s_date and s_efftime <= cast(?s_time as time(7)) and s_enddate > ?s_date)) ");

    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_date",_orderdate);
    knsql.setParameter("s_time",_ordertime);

    rs=knsql.executeQuery(conn);

    // If no row comes back, the count stays 0 and the share is treated as having no notice.
    if(rs != null){
      if(rs.next())
        _cnt=rs.getInt("cnt");
    }

    rs.close();

    return _cnt;

  }


  /**
   * Counts the tnb rows for the customer account type and code together. The caller only tests
   * whether the count is above zero.
   */
  private int countTNB(Connection conn, String _custacct, String _custcode) throws Exception {

    ResultSet rs = null;
    int _cnt=0;
    KnSQL knsql=new KnSQL(this);

    knsql.append("select count(s_account) cnt ");
    knsql.append("  from tnb ");
    knsql.append(" where s_custacct = ?s_custacct ");
    knsql.append("   and s_custcode = ?s_custcode ");

    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);

    rs=knsql.executeQuery(conn);

    if(rs != null){
      if(rs.next())
        _cnt=rs.getInt("cnt");
    }

    rs.close();

    return _cnt;

  }


  /**
   * Counts the tsnb rows for the share code. A result of zero means the share is not listed there.
   */
  private int countTSNB(Connection conn, String _sharecode) throws Exception {

    ResultSet rs = null;
    int _cnt=0;
    KnSQL knsql=new KnSQL(this);

    knsql.append("select count(s_sharecode) cnt ");
    knsql.append("  from tsnb ");
    knsql.append(" where s_sharecode = ?s_sharecode ");

    knsql.setParameter("s_sharecode",_sharecode);

    rs=knsql.executeQuery(conn);

    if(rs != null){
      if(rs.next())
        _cnt=rs.getInt("cnt");
    }

    rs.close();

    return _cnt;

  }


  /**
   * Returns true when at least one DS notice covers the given date and time.
   */
  private boolean kb_isdsshare(Connection conn, String _sharecode, Date _orderdate, Time _ordertime) throws Exception {

    boolean _result=false;
    int _numofrec=0;

    _numofrec=C_IsDSshare(conn, _sharecode, _orderdate, _ordertime);

    if(_numofrec>0)
      _result=true;
    else
      _result=false;

    return _result;
  }


  /**
   * Loads the three detect modes in effect on _pdate through dblib.getTCC2String, each read with
   * its own key and group.
   */
  private void prepareTCC2(Connection conn, Date _pdate, String _chkflag) {

    G_DetectMargShare     = dblib.getTCC2String(conn, "DETECTMARGSHARE",      "CB", _pdate);
    // _chkflag wins when nothing is configured or when it is "0" or "9". For example, with flag
    // "X" and a configured "2" the mode is "2"; with flag "X" and nothing configured the mode is
    // "X"; with flag "9" the mode is always "9".
    if(G_DetectMargShare == null || butil.isInset(_chkflag, "0,9"))
      G_DetectMargShare = _chkflag;

    KN_DetectSetTradeOpt  = dblib.getTCC2String(conn, "CHKSETTRADEOPTIONS",   "TRADEOPTIONS", _pdate);
    // A missing or empty setting becomes "0", which makes check_option abort on a mismatched
    // order.
    if(KN_DetectSetTradeOpt == null || fsutil.eq(KN_DetectSetTradeOpt,""))
      KN_DetectSetTradeOpt = "0";

    KN_DetectOptTradeSet  = dblib.getTCC2String(conn, "CHKOPTIONSTRADESET",   "TRADEOPTIONS", _pdate);
    if(KN_DetectOptTradeSet == null || fsutil.eq(KN_DetectOptTradeSet,""))
      KN_DetectOptTradeSet = "0";

  }


  // Returns true when the same account and order number were seen on the previous call.
  private boolean sbtp010_2_chkDupInsLog(String _account, int _suborderno) throws Exception {

    boolean _result = false;

    // The order number is compared only when the account matches the previous call's account.
    if(!fsutil.eq(G_Accno, _account)) {
      _result = false;
    } else {
      if(G_orderno == _suborderno)
        _result = true;
      else
        _result = false;
    }

    // The remembered pair is overwritten on every call, so only back-to-back calls count as
    // duplicates. For example, calls (A,5), (A,5), (B,7), (A,5) return false, true, false, false.
    G_Accno = _account;
    G_orderno = _suborderno;

    return _result;

  }


  /**
   * Writes the new account onto every jbo row matching the sub-order number, order sequence number
   * and exchange market, and sets s_updflag to 'P'. The update count is not read.
   */
  private void updateJBO(Connection conn, String _custacct, String _custcode, String _account, int _suborderno,
                         int _orderseqno, String _xchgmkt) throws Exception {

    KnSQL knsql=new KnSQL(this);

    knsql.append("update jbo set ");
    knsql.append("  s_custacct = ?s_custacct, ");
    knsql.append("  s_custcode = ?s_custcode, ");
    knsql.append("  s_account  = ?s_account, ");
    knsql.append("  s_updflag  = 'P' ");
    knsql.append(" where s_suborderno = ?s_suborderno ");
    knsql.append("   and s_orderseqno = ?s_orderseqno ");
    knsql.append("   and s_xchgmkt    = ?s_xchgmkt ");

    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_suborderno",_suborderno);
    knsql.setParameter("s_orderseqno",_orderseqno);
    knsql.setParameter("s_xchgmkt",_xchgmkt);

    knsql.executeUpdate(conn);

  }


  /**
   * To check the account status is effective or not.
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @param <b>_acctstatus</b> the account status
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_acctStatus(Connection conn, JTRCContent jtrc_rec, String _acctstatus) throws Exception {

    String _msg = "";
    String l_reftype = jtrc_rec.getReftype();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    String l_trxteamid = jtrc_rec.getTrxteamid();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    HashMap acchash = new HashMap();
    Timestamp logtime = null;
    String lseqno = "";


    // Statuses C, H and X fail for every reftype, while F and E fail only for reftypes BU and SH.
    // For example, status F with reftype SE passes, but status F with reftype BU fails.
    if(fsutil.eq(_acctstatus, "C") || fsutil.eq(_acctstatus, "H") ||
       (fsutil.eq(_acctstatus, "F") && fsutil.eq(l_reftype, "BU")) ||
       (fsutil.eq(_acctstatus, "F") && fsutil.eq(l_reftype, "SH")) ||
       (fsutil.eq(_acctstatus, "E") && fsutil.eq(l_reftype, "BU")) ||
       (fsutil.eq(_acctstatus, "E") && fsutil.eq(l_reftype, "SH")) ||
         fsutil.eq(_acctstatus, "X")) {

      // Mode "0": the status error is logged and abort() is called.
      if(fsutil.eq(PS.DetectAcctStatus, "0")) {
        _msg = "Error Of Account no. [" + l_account + "] AcctStatus is [" + _acctstatus + "]";
        dumpLog(_msg);
        abort();
      }
      else if(fsutil.eq(PS.DetectAcctStatus, "1")) {
        _msg = "Error Of Account no. [" + l_account + "] AcctStatus is [" + _acctstatus + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        // The reference number comes from grefer with the "OD" code and PS.KNDATE as a string. It
        // is used with one timestamp for both pairs of log calls, tying them to this single move.
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        // The first pair of log calls passes "1" and runs before the account changes. The second
        // pair passes "0" and runs after jbo is updated.
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        // changeAccountCode returns a map keyed custacct, custcode and account. Those values go
        // onto the record, and updateJBO then reads them back from the record, so the record and
        // jbo agree.
        acchash = sbtp010_3.changeAccountCode(conn, l_custacct, l_custcode, l_account, l_trxteamid, "1");
        jtrc_rec.setCustacct((String)acchash.get("custacct"));
        jtrc_rec.setCustcode((String)acchash.get("custcode"));
        jtrc_rec.setAccount((String)acchash.get("account"));
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
    }

    return jtrc_rec;
  }


  /**
   * To chk the sharecode can buy/sell or not of margin account
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @param <b>_pdate</b> current system date
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_Credit_Balance_cantrade(Connection conn, JTRCContent jtrc_rec, Date _pdate) throws Exception {

    String _msg = "";
    String l_reftype = jtrc_rec.getReftype();
    String l_sharecode = jtrc_rec.getSharecode();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    String l_trxteamid = jtrc_rec.getTrxteamid();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    HashMap acchash = new HashMap();
    Timestamp logtime = null;
    String lseqno = "";

    // Only orders whose account type equals PS.CBMARGIN_ACCTYPE are checked. Because this return
    // comes before sbtp010_2_chkDupInsLog, other orders leave the remembered account and order
    // number untouched.
    if(!fsutil.eq(l_custacct, PS.CBMARGIN_ACCTYPE))
      return jtrc_rec;

    HashMap _canhash = new HashMap();
    // Reftypes BH and SH pass 1 to chk_cantrade, and every other reftype passes 0.
    if(butil.isInset(l_reftype, "BH,SH"))
      _canhash = sbtp010_1.chk_cantrade(conn, l_sharecode, _pdate, 1);
    else
      _canhash = sbtp010_1.chk_cantrade(conn, l_sharecode, _pdate, 0);

    String _canbuy = (String)_canhash.get("canbuy");
    String _cansell = (String)_canhash.get("cansell");

    // The duplicate test runs before the failure test, so every margin order updates the
    // remembered pair, even one that passes.
    boolean  isAlreadyIns = sbtp010_2_chkDupInsLog(l_account, l_suborderno);

    // canbuy "0" blocks BU and BH, and cansell "0" blocks SE and SH. For example, canbuy "0" with
    // cansell "1" lets an SE order through.
    if((fsutil.eq(_canbuy, "0") && fsutil.eq(l_reftype, "BU")) ||
       (fsutil.eq(_canbuy, "0") && fsutil.eq(l_reftype, "BH")) ||
       (fsutil.eq(_cansell, "0") && fsutil.eq(l_reftype, "SE")) ||
       (fsutil.eq(_cansell, "0") && fsutil.eq(l_reftype, "SH"))) {

      // Mode "0" writes two log lines, first the account and share, then the reftype and flags,
      // and then calls abort().
      if(fsutil.eq(G_DetectMargShare, "0")) {
        _msg = "** Error ** Of Account [" + l_account + "] Sharecode [" + l_sharecode + "]";
        dumpLog(_msg);
        _msg = "Reftype [" + l_reftype + "] CanBuy [" + _canbuy + "] CanSell [" + _cansell + "]";
        dumpLog(_msg);
        abort();
      }

      else if(butil.isInset(G_DetectMargShare, "1,2")) {
        // The mode value itself, "1" or "2", is passed on to changeAccountCode.
        _msg = "** Error ** Of Account [" + l_account + "] Sharecode [" + l_sharecode + "]" +
               "Reftype [" + l_reftype + "] CanBuy [" + _canbuy + "] CanSell [" + _cansell + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        // For a back-to-back repeat of the same account and order, the log calls are skipped. The
        // account change and the jbo update still run, and a reference number is still generated.
        if(!isAlreadyIns) {
          sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
          sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        }
        acchash = sbtp010_3.changeAccountCode(conn, l_custacct, l_custcode, l_account, l_trxteamid, G_DetectMargShare);
        jtrc_rec.setCustacct((String)acchash.get("custacct"));
        jtrc_rec.setCustcode((String)acchash.get("custcode"));
        jtrc_rec.setAccount((String)acchash.get("account"));
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        if(!isAlreadyIns) {
          sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
          sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        }
      }

      else if(fsutil.eq(G_DetectMargShare, "9")) {
        // Mode "9" only writes a warning, and the record is returned with its account unchanged.
        _msg = "** Warning ** Account [" + l_account + "] Sharecode [" + l_sharecode + "]" +
               "Order No [" + l_suborderno + "] Trade Share Which Can't Trade";
        dumpLog(_msg);
      }

    }

    return jtrc_rec;
  }


  /**
   * To check this sharecode belong to DS or not .
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_DS_share(Connection conn, JTRCContent jtrc_rec) throws Exception {

    String _msg = "";
    String l_sharecode = jtrc_rec.getSharecode();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    String l_trxteamid = jtrc_rec.getTrxteamid();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    Date l_refdate = jtrc_rec.getRefdate();
    Time l_ordertime = jtrc_rec.getOrdertime();
    HashMap acchash = new HashMap();
    Timestamp logtime = null;
    String lseqno = "";

    // The DS test uses the record's reference date and order time, not the posting date.
    if(kb_isdsshare(conn, l_sharecode, l_refdate, l_ordertime)) {

      _msg = "Margin Trade DS Share Error Of Account no. [" + l_account + "]";

      // Mode "0" logs the message built above and calls abort().
      if(fsutil.eq(PS.DetectMarginDS, "0")) {
        dumpLog(_msg);
        abort();
      }
      else if(butil.isInset(PS.DetectMarginDS, "1,2")) {
        // Modes "1" and "2" move the order, passing PS.DetectMarginDS to changeAccountCode. Any
        // other value leaves the order unchanged.
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        acchash = sbtp010_3.changeAccountCode(conn, l_custacct, l_custcode, l_account, l_trxteamid, PS.DetectMarginDS);
        jtrc_rec.setCustacct((String)acchash.get("custacct"));
        jtrc_rec.setCustcode((String)acchash.get("custcode"));
        jtrc_rec.setAccount((String)acchash.get("account"));
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
    }

    return jtrc_rec;

  }

  /**
   * To chk the account can buy/sell or not of account
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @param <b>_canbuy</b> the can buy flag of the account
   * @param <b>_cansell</b> the can sell flag of the account
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_Enable_BuySell(Connection conn, JTRCContent jtrc_rec, String _canbuy, String _cansell) throws Exception {

    String _msg = "";
    String l_reftype = jtrc_rec.getReftype();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    String l_trxteamid = jtrc_rec.getTrxteamid();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    HashMap acchash = new HashMap();
    Timestamp logtime = null;
    String lseqno = "";

    // The flags come from the caller and are not looked up here. The blocking rule matches the
    // margin check: canbuy "0" stops BU and BH, and cansell "0" stops SE and SH. The reaction
    // follows PS.DetectAcctStatus, which check_acctStatus also uses.
    if((fsutil.eq(_canbuy, "0") && fsutil.eq(l_reftype, "BU")) ||
       (fsutil.eq(_canbuy, "0") && fsutil.eq(l_reftype, "BH")) ||
       (fsutil.eq(_cansell, "0") && fsutil.eq(l_reftype, "SE")) ||
       (fsutil.eq(_cansell, "0") && fsutil.eq(l_reftype, "SH"))) {

      if(fsutil.eq(PS.DetectAcctStatus, "0")) {
        _msg = "Error Account no. [" + l_account + "] is Disable Buy Or Sell";
        abort();
      }
      else if(fsutil.eq(PS.DetectAcctStatus, "1")) {
        _msg = "Error Of NB Account no. [" + l_account + "] is Disable Buy Or Sell";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        // Mode "1" always passes "1" to changeAccountCode, whatever the account type.
        acchash = sbtp010_3.changeAccountCode(conn, l_custacct, l_custcode, l_account, l_trxteamid, "1");
        jtrc_rec.setCustacct((String)acchash.get("custacct"));
        jtrc_rec.setCustcode((String)acchash.get("custcode"));
        jtrc_rec.setAccount((String)acchash.get("account"));
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
    }

    return jtrc_rec;

  }


  /**
   * To chk the NB account can trade this share or not
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_isNBaccount_nottrade(Connection conn, JTRCContent jtrc_rec) throws Exception {

    String _msg = "";
    String l_sharecode = jtrc_rec.getSharecode();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    String l_trxteamid = jtrc_rec.getTrxteamid();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    HashMap acchash = new HashMap();
    Timestamp logtime = null;
    String lseqno = "";

    // An order fails only when the customer appears in tnb and the share is absent from tsnb. For
    // example, a tnb count of 2 with a tsnb count of 0 fails, while a tnb count of 0 skips the
    // tsnb query entirely.
    int _tempcount=countTNB(conn, l_custacct, l_custcode);

    if(_tempcount>0) {
      _tempcount=countTSNB(conn, l_sharecode);
      if(_tempcount==0) {
        _msg = "Error Of NB Account no. [" + l_account + "] Can't Trade Sharecode [" + l_sharecode + "]";

        // The reaction follows PS.DetectAcctStatus: "0" aborts, "1" moves the order, and any other
        // value leaves it unchanged.
        if(fsutil.eq(PS.DetectAcctStatus, "0")) {
          abort();
        }
        else if(fsutil.eq(PS.DetectAcctStatus, "1")) {
          logtime = BeanUtility.getCurrentTimestamp();
          lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
          sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
          sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
          acchash = sbtp010_3.changeAccountCode(conn, l_custacct, l_custcode, l_account, l_trxteamid, "1");
          jtrc_rec.setCustacct((String)acchash.get("custacct"));
          jtrc_rec.setCustcode((String)acchash.get("custcode"));
          jtrc_rec.setAccount((String)acchash.get("account"));
          updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
          sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
          sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        }
      }
    }

    return jtrc_rec;

  }


  /**
   * Check option account or set account can trade options or set
   * @param <b>conn</b> the database connection
   * @param <b>jtrc_rec</b> the order record
   * @param <b>_sharetype</b> the share type of the order
   * @param <b>_pdate</b> current system date
   * @return the order record, possibly moved to another account
   * @throws Exception
   */
  public JTRCContent check_option(Connection conn, JTRCContent jtrc_rec, String _sharetype, Date _pdate) throws Exception {

    // Exactly one case can apply. Either the account type is outside PS.OPTION_ACCTYPE and the
    // share type is "I", or it is inside and the share type is anything else. An account inside
    // the set with type "I", or outside it with another type, passes untouched.
    String _msg = "";
    String l_sharecode = jtrc_rec.getSharecode();
    String l_custacct = jtrc_rec.getCustacct();
    String l_custcode = jtrc_rec.getCustcode();
    String l_account = jtrc_rec.getAccount();
    String l_xchgmkt = jtrc_rec.getXchgmkt();
    int l_suborderno = jtrc_rec.getOrderno();
    int l_orderseqno = jtrc_rec.getOrderseqno();
    Timestamp logtime = null;
    String lseqno = "";

    //if set account can't trade options
    if(!butil.isInset(l_custacct, PS.OPTION_ACCTYPE) && fsutil.eq(_sharetype, "I")) {
      if(fsutil.eq(KN_DetectSetTradeOpt, "0")) {
        _msg = "Error Of Set Account no. [" + l_account + "] can not trade Options [" + l_sharecode + "]";
        dumpLog(_msg);
        abort();
      }
      else if(fsutil.eq(KN_DetectSetTradeOpt, "1")) {
        _msg = "Error Of Set Account no. [" + l_account + "] can not trade Options [" + l_sharecode + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        // Mode "1" sets PS.ERRAccount directly instead of asking changeAccountCode.
        jtrc_rec.setCustacct(PS.ERRAccount.Custacct);
        jtrc_rec.setCustcode(PS.ERRAccount.Custcode);
        jtrc_rec.setAccount(PS.ERRAccount.Account);
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
      else if(fsutil.eq(KN_DetectSetTradeOpt, "2")) {

        VTACCContent vacct;

        _msg = "Error Of Set Account no. [" + l_account + "] can not trade Options [" + l_sharecode + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        // Mode "2" keeps the customer code and looks up that customer's account under type "O".
        // The message was built earlier, so it still names the original account.
        l_custacct="O";
        l_account = null;

        vacct = alib.getVTAccountInfo(conn, l_custacct, l_custcode);
        l_account = vacct.getAccount();

        // If the lookup finds no account, the order goes to PS.ERRAccount. Otherwise it takes type
        // "O", the same customer code and the found account.
        if(l_account==null) {
          jtrc_rec.setCustacct(PS.ERRAccount.Custacct);
          jtrc_rec.setCustcode(PS.ERRAccount.Custcode);
          jtrc_rec.setAccount(PS.ERRAccount.Account);
        }
        else {
          jtrc_rec.setCustacct(l_custacct);
          jtrc_rec.setCustcode(l_custcode);
          jtrc_rec.setAccount(l_account);
        }

        // JBO receives the account the record now carries, not the one the order came in
        // with.
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
    }
    //if options account can't trade set
    else if(butil.isInset(l_custacct, PS.OPTION_ACCTYPE) && !fsutil.eq(_sharetype, "I")) {
      // Mode "0" logs the error and calls abort(). Any value other than "0", "1" or "2" leaves the
      // order unchanged.
      if(fsutil.eq(KN_DetectOptTradeSet, "0")) {
        _msg = "Error Of Options Account no. [" + l_account + "] can not trade Set [" + l_sharecode + "]";
        dumpLog(_msg);
        abort();
      }
      else if(fsutil.eq(KN_DetectOptTradeSet, "1")) {
        _msg = "Error Of Options Account no. [" + l_account + "] can not trade Set [" + l_sharecode + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        jtrc_rec.setCustacct(PS.ERRAccount.Custacct);
        jtrc_rec.setCustcode(PS.ERRAccount.Custcode);
        jtrc_rec.setAccount(PS.ERRAccount.Account);
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
      else if(fsutil.eq(KN_DetectOptTradeSet, "2")) {

        VTACCContent vacct;

        _msg = "Error Of Options Account no. [" + l_account + "] can not trade Set [" + l_sharecode + "]";
        logtime = BeanUtility.getCurrentTimestamp();
        lseqno = grefer.generateRefNo("########", "OD", String.valueOf(PS.KNDATE));
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "1", _msg, logtime);
        // Mode "2" for an option account looks up the same customer under type "1", and falls back
        // to PS.ERRAccount when no account is found.
        l_custacct="1";
        l_account = null;

        vacct = alib.getVTAccountInfo(conn, l_custacct, l_custcode);
        l_account = vacct.getAccount();

        if(l_account==null) {
          jtrc_rec.setCustacct(PS.ERRAccount.Custacct);
          jtrc_rec.setCustcode(PS.ERRAccount.Custcode);
          jtrc_rec.setAccount(PS.ERRAccount.Account);
        }
        else {
          jtrc_rec.setCustacct(l_custacct);
          jtrc_rec.setCustcode(l_custcode);
          jtrc_rec.setAccount(l_account);
        }

        // As in the set-account branch, JBO receives the account the record now carries.
        updateJBO(conn, jtrc_rec.getCustacct(), jtrc_rec.getCustcode(), jtrc_rec.getAccount(), l_suborderno, l_orderseqno, l_xchgmkt);
        sbtp010_3.log_changejbo(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
        sbtp010_3.log_changejbd(conn, l_xchgmkt, l_suborderno, l_orderseqno, lseqno, "0", _msg, logtime);
      }
    }

    return jtrc_rec;
  }


  @Override
  public String fetchVersion(){
    // Appends this class's name and revision text to the version string built by SBAPostUnit.
    return super.fetchVersion() + SBTP010S2.class + "=$Revision: FS-20131218-103040 $\n";
  }


  /**
   * To get the system value
   * @param <b>conn</b> the database connection
   * @param <b>_ps</b> the system value
   * @throws Exception
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {

    // PS must be set first because prepareTCC2 below reads PS.KNDATE.
    PS = _ps;

    // Rebuilds the account library with the global bean in place of the default instance.
    alib = new AccountLibrary(getGlobal());

    // Each helper is tied to this unit through obtain, receives the same program name, post flag,
    // user id and branch, and is then initialised with the same system values.
    sbtp010_1=new SBTP010S1(getGlobal());
    sbtp010_1.obtain(this);
    sbtp010_1.setProgname(getProgname());
    sbtp010_1.setPostflag(getPostflag());
    sbtp010_1.setUserid(getUserid());
    sbtp010_1.setUserbranch(getUserbranch());
    sbtp010_1.initial(conn, _ps);

    sbtp010_3=new SBTP010S3(getGlobal());
    sbtp010_3.obtain(this);
    sbtp010_3.setProgname(getProgname());
    sbtp010_3.setPostflag(getPostflag());
    sbtp010_3.setUserid(getUserid());
    sbtp010_3.setUserbranch(getUserbranch());
    sbtp010_3.initial(conn, _ps);

    // Flag "X" is neither "0" nor "9", so the configured DETECTMARGSHARE value is kept. Only a
    // missing setting leaves "X", which matches no branch in check_Credit_Balance_cantrade.
    prepareTCC2(conn, PS.KNDATE, "X");
  }

}
