/*
 * Builds the JRM rows for one posting date from the JCDD rows of custodian customers, and from
 * JETFR rows joined to JCDD/JCDM when a jetfr table exists, after first deleting that date's JRM
 * rows. Callers must run initial before post_jrm or post_jrm_etf, because it sets PS, rebuilds the
 * libraries and reads the TCC2 settings and table flags the posting relies on. A row is posted
 * only when its account's TRADE receive or pay type matches the settlement type. It then gets a
 * settlement reference, shared by consecutive rows with the same account, share and side, and a
 * unit adjusted through JXSP/MCSD for earlier trade dates. After each insert the JCDM paytype is
 * forced to "24" and, for CN references, the MCQ paytype is changed, with before and after images
 * written to the log tables.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.CustomerFullContent;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JRMContent;
import com.fs.dev.smart.db.JXSPContent;
import com.fs.dev.smart.db.LJCDMContent;
import com.fs.dev.smart.db.LMCQContent;
import com.fs.dev.smart.db.MCQContent;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.generate.GenerateRefer;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

public class SBRP621S1 extends SBAPostUnit {
   private AccountLibrary alib = new AccountLibrary();
   private CustomerLibrary custlib = new CustomerLibrary();
   private StockLibrary slib = new StockLibrary();
   /**
    * Source of settlement reference numbers; generateRefNo is called with the prefix in
    * G_SETTLE_REFER and the due date as text.
    */
   private GenerateRefer grefer;
   private String prg_msg1;
   /**
    * Zero used for the settled unit, settled amount and late amount of rows that get no settlement
    * reference.
    */
   private BigDecimal G_ZERO;
   /**
    * Set in prepareTCC2 from whether zmico_mapacct exists; when true, C_SelJCDD1 leaves out master
    * accounts listed there.
    */
   private boolean G_USEZSETTLE;
   /**
    * Set in prepareTCC2 from whether jetfr exists; when false, both JETFR queries return null and
    * post_jrm_etf does nothing.
    */
   private boolean G_USEJETFR;
   /**
    * Account, share and side of the row that last generated a settlement reference; a later row
    * matching all three reuses the keep_st* reference instead of generating a new one.
    * clear_buffer resets these.
    */
   private String G_keep_side;
   private String G_keep_account;
   private String G_keep_share;
   /**
    * Settlement reference type, date and number generated for the key held in G_keep_side,
    * G_keep_account and G_keep_share.
    */
   private String keep_streftype;
   private Date keep_strefdate;
   private String keep_strefno;
   /**
    * TCC2 category under which AUTOGENSTREFER, TSFCCUSTODIANID and STOUTPAYTYPE are read.
    */
   private String G_TCC_Category;
   /**
    * "1" turns on generated settlement references for every posted row; otherwise only FMCASH
    * accounts get them when PS.USEFMACCTYPE is "1". prepareTCC2 aborts if this is blank.
    */
   private String G_AUTOGEN_STREFER;
   private String G_SETTLE_REFER;
   private String G_CUSTODIANID;
   /**
    * Late flags given to CN and to other references when a settlement reference is set; they start
    * as "0" and nothing here changes them.
    */
   private String G_CN_LATEFLAG;
   private String G_DN_LATEFLAG;
   private String G_UserTeamid;
   /**
    * MCQ paytype used for CN rows whose late flag is "1"; read from TCC2 and defaults to "24" when
    * blank.
    */
   private String G_ST_OUTPAYTYPE;
   /**
    * Single-element sets checked with isInset against an account's TRADE pay and receive types in
    * sbrp621_is_settle_payment.
    */
   private String G_SETTLE_PAYTYPE;
   private String G_SETTLE_RECTYPE;
   /**
    * Cache key for sbrp621_getNewUnit_jxsp: the trade date and share of the last JXSP lookup, plus
    * the JXSP row that lookup found. The 1990 date and blank share make the first lookup always
    * miss.
    */
   private Date G_tradedate;
   private String G_sharecode;
   private JXSPContent Gr_JXSP;

   /**
    * Runs without a GlobalBean; initial still has to be called before posting.
    */
   public SBRP621S1() {
      this(null);
   }

   public SBRP621S1(GlobalBean global) {
      super("SBRP621S1");
      this.grefer = GenerateRefer.getInstance();
      this.prg_msg1 = null;
      this.G_ZERO = BigDecimal.ZERO;
      this.G_USEZSETTLE = false;
      this.G_USEJETFR = false;
      this.G_keep_side = null;
      this.G_keep_account = null;
      this.G_keep_share = null;
      this.keep_streftype = null;
      this.keep_strefdate = null;
      this.keep_strefno = null;
      this.G_TCC_Category = "CUSTODIAN";
      this.G_AUTOGEN_STREFER = null;
      this.G_SETTLE_REFER = "ST";
      this.G_CUSTODIANID = "";
      this.G_CN_LATEFLAG = "0";
      this.G_DN_LATEFLAG = "0";
      this.G_UserTeamid = null;
      this.G_ST_OUTPAYTYPE = "24";
      this.G_SETTLE_PAYTYPE = "24";
      this.G_SETTLE_RECTYPE = "24";
      // A fixed early date, so no real trade date equals it and the first unit lookup queries
      // JXSP.
      this.G_tradedate = this.butil.parseSQLDate("19900101");
      this.G_sharecode = " ";
      this.Gr_JXSP = new JXSPContent();
      this.setGlobalBean(global);
   }

   /**
    * Rows of JCDD that belong to the trades of one ETF reference, joined to JCDM for the account,
    * so the caller can read the note amount and subtype. Returns null when jetfr does not exist.
    */
   private ResultSet C_SelJCDD_Jetfr(Connection conn, String _etfreftype, Date _etfrefdate, String _etfrefno, String _account) throws Exception {
      if (this.G_USEJETFR) {
         KnSQL knsql = new KnSQL(this);
         knsql.append("select a.s_cdreftype, a.s_cdrefdate, a.s_cdrefno, a.s_duedate, ");
         knsql.append("       a.s_seqno, c.s_amt, c.s_subtype ");
         knsql.append("  from jcdd a, jetfr b, jcdm c ");
         knsql.append(" where b.s_etfrefdate = ?s_etfrefdate ");
         knsql.append("   and b.s_etfrefno   = ?s_etfrefno ");
         knsql.append("   and b.s_etfreftype = ?s_etfreftype ");
         knsql.append("   and c.s_account    = ?s_account ");
         knsql.append("   and a.s_refdate    = b.s_refdate ");
         knsql.append("   and a.s_refno      = b.s_refno ");
         knsql.append("   and a.s_reftype    = b.s_reftype ");
         knsql.append("   and a.s_cdrefdate  = c.s_cdrefdate ");
         knsql.append("   and a.s_cdrefno    = c.s_cdrefno ");
         knsql.append("   and a.s_cdreftype  = c.s_cdreftype ");
         // The order groups rows per credit/debit note and due date; post_jrm_etf reads only the
         // first row.
         knsql.append(" order by a.s_cdreftype,a.s_cdrefdate,a.s_cdrefno,a.s_duedate,a.s_seqno ");
         knsql.setParameter("s_etfrefdate", _etfrefdate);
         knsql.setParameter("s_etfrefno", _etfrefno);
         knsql.setParameter("s_etfreftype", _etfreftype);
         knsql.setParameter("s_account", _account);
         return knsql.executeQuery(conn);
      } else {
         return null;
      }
   }

   /**
    * Selects the posting date's JCDD trades on exchange market "1" for customers whose vtcustinfo
    * custodian flag is "1", adding their custodian id. Postflag "2" restricts the query to the
    * account in the "account" property.
    */
   private ResultSet C_SelJCDD1(Connection conn, Date _pdate) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select a.*, b.v_custodianid ");
      knsql.append("  from jcdd a, vtcustinfo b ");
      knsql.append(" where a.s_cdrefdate = ?s_cdrefdate ");
      knsql.append("   and s_reftype in ('SE','BU','BH','SH') ");
      knsql.append("   and b.v_custodianflag = '1' ");
      knsql.append("   and a.s_xchgmkt   = '1' ");
      knsql.append("   and a.s_custcode  = b.v_custcode ");
      if (this.getPostflag().equals("2")) {
         knsql.append(" and a.s_account = ?s_account ");
         knsql.setParameter("s_account", this.getAccount());
      }

      if (this.G_USEZSETTLE) {
         knsql.append(" and a.s_account not in ");
         knsql.append("(select s_masteraccount ");
         knsql.append("   from zmico_mapacct) ");
      }

      // With FM account types on, FMCASH accounts are removed from the first branch and added back
      // by the union with custodian id '000'. The union needs no vtcustinfo match, so FMCASH
      // accounts are posted even without a custodian flag.
      if (this.PS.USEFMACCTYPE.equals("1")) {
         knsql.append(" and " + this.getDBPrefix() + "fn_is_custacct('FMCASH', a.s_custacct) != 1 ");
         knsql.append(" union ");
         knsql.append("select *, '000' v_custodianid ");
         knsql.append("  from jcdd ");
         knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
         knsql.append("   and " + this.getDBPrefix() + "fn_is_custacct('FMCASH',s_custacct) = 1 ");
         knsql.append("   and s_reftype in ('SE','BU','BH','SH') ");
         knsql.append("   and s_xchgmkt   = '1' ");
         if (this.getPostflag().equals("2")) {
            knsql.append(" and s_account = ?s_account ");
            knsql.setParameter("s_account", this.getAccount());
         }
      }

      // This order applies to the whole union and keeps rows of the same account, share and side
      // together, so the settlement reference cache in jcdd2jrm can reuse one reference across
      // them.
      knsql.append(" order by s_account,s_sharecode,s_reftype ");
      knsql.setParameter("s_cdrefdate", _pdate);
      return knsql.executeQuery(conn);
   }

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
    * ETF rows of type FI or FO for the posting date, limited to custodian-flagged customers on
    * exchange market "1". The order keeps each account's rows together, which post_jrm_etf needs
    * to reset its amount when the account changes. Returns null without jetfr.
    */
   private ResultSet C_SelJETFR(Connection conn, Date _pdate) throws Exception {
      if (this.G_USEJETFR) {
         KnSQL knsql = new KnSQL(this);
         knsql.append("select a.s_etfreftype,a.s_etfrefdate,a.s_etfrefno,a.s_custacct, ");
         knsql.append("       a.s_custcode,a.s_account,a.s_reftype,a.s_refdate,a.s_refno, ");
         knsql.append("       a.s_sharecode,a.s_unit,a.s_price,a.s_amt, b.v_custodianid ");
         knsql.append("  from jetfr a, vtcustinfo b ");
         knsql.append(" where a.s_etfrefdate = ?s_etfrefdate ");
         knsql.append("   and a.s_reftype in ('FI','FO') ");
         knsql.append("   and b.v_custodianflag = '1' ");
         knsql.append("   and a.s_xchgmkt    = '1' ");
         knsql.append("   and a.s_custcode   = b.v_custcode ");
         knsql.append(" order by a.s_account,a.s_etfreftype,a.s_etfrefdate,a.s_etfrefno, ");
         knsql.append("          a.s_reftype,a.s_refdate,a.s_refno ");
         knsql.setParameter("s_etfrefdate", _pdate);
         return knsql.executeQuery(conn);
      } else {
         return null;
      }
   }

   /**
    * JXSP rows whose effective date falls between the trade date and the posting date, both ends
    * included; the caller only checks whether a first row exists.
    */
   private ResultSet C_SelJXSP(Connection conn, Date _refdate, Date _pdate, String _sharecode) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select * ");
      knsql.append("  from jxsp ");
      knsql.append(" where s_effdate  >= ?refdate ");
      knsql.append("   and s_effdate  <= ?pdate ");
      knsql.append("   and s_sharecode = ?s_sharecode ");
      knsql.setParameter("refdate", _refdate);
      knsql.setParameter("pdate", _pdate);
      knsql.setParameter("s_sharecode", _sharecode);
      return knsql.executeQuery(conn);
   }

   /**
    * Only the first sequence row of the note is read and updated, matching the cdseqno of 1 that
    * JRM rows are given.
    */
   private ResultSet C_SelMCQ1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select * ");
      knsql.append("  from mcq ");
      knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
      knsql.append("   and s_cdrefno   = ?s_cdrefno ");
      knsql.append("   and s_cdreftype = ?s_cdreftype ");
      knsql.append("   and s_cdseqno   = 1 ");
      knsql.setParameter("s_cdrefdate", _cdrefdate);
      knsql.setParameter("s_cdrefno", _cdrefno);
      knsql.setParameter("s_cdreftype", _cdreftype);
      return knsql.executeQuery(conn);
   }

   /**
    * Matches MCSD by its in-side keys (used for BU/EW trades); C_SelMCSD_OUT below matches the
    * out-side keys (used for SE).
    */
   private ResultSet C_SelMCSD_IN(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select * ");
      knsql.append("  from mcsd ");
      knsql.append(" where s_indate  = ?s_indate ");
      knsql.append("   and s_inno    = ?s_inno ");
      knsql.append("   and s_intype  = ?s_intype ");
      knsql.append("   and s_inseqno = ?s_inseqno ");
      knsql.setParameter("s_indate", _refdate);
      knsql.setParameter("s_inno", _refno);
      knsql.setParameter("s_intype", _reftype);
      knsql.setParameter("s_inseqno", _seqno);
      return knsql.executeQuery(conn);
   }

   private ResultSet C_SelMCSD_OUT(Connection conn, String _reftype, Date _refdate, String _refno, int _seqno) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select * ");
      knsql.append("  from mcsd ");
      knsql.append(" where s_outdate  = ?s_outdate ");
      knsql.append("   and s_outno    = ?s_outno ");
      knsql.append("   and s_outtype  = ?s_outtype ");
      knsql.append("   and s_outseqno = ?s_outseqno ");
      knsql.setParameter("s_outdate", _refdate);
      knsql.setParameter("s_outno", _refno);
      knsql.setParameter("s_outtype", _reftype);
      knsql.setParameter("s_outseqno", _seqno);
      return knsql.executeQuery(conn);
   }

   /**
    * Clears JRM for the date, or for one account when postflag is "2", before rows are posted
    * again, so a rerun does not add duplicates.
    */
   private void Ex_DelJRM1(Connection conn, Date _pdate) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append(" delete from jrm ");
      knsql.append("  where s_cdrefdate = ?s_cdrefdate ");
      if (this.getPostflag().equals("2")) {
         knsql.append(" and s_account = ?s_account ");
         knsql.setParameter("s_account", this.getAccount());
      }

      knsql.setParameter("s_cdrefdate", _pdate);
      knsql.executeUpdate(conn);
   }

   private void Ex_DelJCDM1(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append(" delete from jcdm ");
      knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
      knsql.append("   and s_cdrefno   = ?s_cdrefno ");
      knsql.append("   and s_cdreftype = ?s_cdreftype ");
      knsql.setParameter("s_cdrefdate", _cdrefdate);
      knsql.setParameter("s_cdrefno", _cdrefno);
      knsql.setParameter("s_cdreftype", _cdreftype);
      knsql.executeUpdate(conn);
   }

   /**
    * The extra condition on the current paytype (keep_paytype) means no row is changed if MCQ no
    * longer holds the paytype that was read. Both the new and the old paytype are passed
    * separately.
    */
   private void Ex_UpdMCQ1(Connection conn, String _paytype, String _oldpaytype, String _remark, String _cdreftype, Date _cdrefdate, String _cdrefno, String keep_paytype) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append("update mcq ");
      knsql.append("   set s_paytype    = ?s_paytype, ");
      knsql.append("       s_oldpaytype = ?s_oldpaytype, ");
      knsql.append("       s_remark     = ?s_remark ");
      knsql.append(" where s_cdrefdate = ?s_cdrefdate ");
      knsql.append("   and s_cdrefno   = ?s_cdrefno ");
      knsql.append("   and s_cdreftype = ?s_cdreftype ");
      knsql.append("   and s_cdseqno   = 1 ");
      knsql.append("   and s_paytype   = ?paytype ");
      knsql.setParameter("s_paytype", _paytype);
      knsql.setParameter("s_oldpaytype", _oldpaytype);
      knsql.setParameter("s_remark", _remark);
      knsql.setParameter("s_cdrefdate", _cdrefdate);
      knsql.setParameter("s_cdrefno", _cdrefno);
      knsql.setParameter("s_cdreftype", _cdreftype);
      knsql.setParameter("paytype", keep_paytype);
      knsql.executeUpdate(conn);
   }

   /**
    * Reads the table flags and TCC2 settings for the posting date PS.KNDATE, so initial must set
    * PS first. TSFCCUSTODIANID has no default and can stay null. The team id comes from tuser for
    * the current user and stays null if no row is found.
    */
   private void prepareTCC2(Connection conn, Connection refconn) throws Exception {
      this.G_USEZSETTLE = this.dblib.isTableExists(conn, "zmico_mapacct");
      this.G_USEJETFR = this.dblib.isTableExists(conn, "jetfr");
      this.G_AUTOGEN_STREFER = this.dblib.getTCC2String(conn, "AUTOGENSTREFER", this.G_TCC_Category, this.PS.KNDATE);
      if (this.G_AUTOGEN_STREFER == null || this.G_AUTOGEN_STREFER.trim().equals("")) {
         this.prg_msg1 = "Not Found Category[" + this.G_TCC_Category + "] colname[AutoGenStRefer] in TCC2";
         this.dumpLog("Error! " + this.prg_msg1);
         this.abort();
      }

      this.G_CUSTODIANID = this.dblib.getTCC2String(conn, "TSFCCUSTODIANID", this.G_TCC_Category, this.PS.KNDATE);
      this.G_ST_OUTPAYTYPE = this.dblib.getTCC2String(conn, "STOUTPAYTYPE", this.G_TCC_Category, this.PS.KNDATE);
      if (this.G_ST_OUTPAYTYPE == null || this.G_ST_OUTPAYTYPE.trim().equals("")) {
         this.G_ST_OUTPAYTYPE = "24";
      }

      KnSQL knsql = new KnSQL(this);
      knsql.append("select s_teamid ");
      knsql.append("  from tuser ");
      knsql.append(" where s_userid = ?userid ");
      knsql.setParameter("userid", this.getGlobal().getFsUser());
      ResultSet rs = knsql.executeQuery(conn);
      if (rs != null && rs.next()) {
         this.G_UserTeamid = rs.getString(1);
      }

      rs.close();
   }

   /**
    * If the note's JCDM paytype is not "24", the row is deleted and inserted again with paytype
    * "24" and the previous paytype in oldpaytype. Its before-image is logged as action "D" with
    * oldflag "1", and the new row as "A" with oldflag "0". A missing JCDM row aborts the run.
    */
   private void sbrp621_check_upd_jcdm(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno) throws Exception {
      JCDMContent Lr_JCDM = new JCDMContent();
      Lr_JCDM.init(this.getGlobal());
      // A separate copy keeps the before-image unchanged when Lr_JCDM's paytype is rewritten.
      JCDMContent Keep_JCDM = new JCDMContent();
      Keep_JCDM.init(this.getGlobal());
      int ljcdm_logseqno = 1;
      ResultSet rs_jcdm = this.C_SelJCDM1(conn, _cdreftype, _cdrefdate, _cdrefno);
      if (rs_jcdm != null && rs_jcdm.next()) {
         Lr_JCDM.fetchResult(rs_jcdm);
         Keep_JCDM.fetchResult(rs_jcdm);
         if (!Lr_JCDM.getPaytype().trim().equals("24")) {
            this.Ex_DelJCDM1(conn, _cdreftype, _cdrefdate, _cdrefno);
            ljcdm_logseqno = this.dblib.getMaxLogseqno(conn, "ljcdm");
            Keep_JCDM.setRemark("Update Delflag = '1'");
            this.sbrp621_insertLogJCDM(conn, Keep_JCDM, "D", ljcdm_logseqno, "1");
            Lr_JCDM.setOldpaytype(Lr_JCDM.getPaytype());
            Lr_JCDM.setPaytype("24");
            Lr_JCDM.insert(conn);
            // Read again after the first log insert, so the "A" log row gets its own sequence
            // number.
            ljcdm_logseqno = this.dblib.getMaxLogseqno(conn, "ljcdm");
            this.sbrp621_insertLogJCDM(conn, Lr_JCDM, "A", ljcdm_logseqno, "0");
         }
      } else {
         this.prg_msg1 = "Error! Not Found Cdrefer[" + _cdreftype + "-" + this.bformat.formatDate(_cdrefdate, "yyyyMMdd") + "-" + _cdrefno + "] in JCDM";
         this.dumpLog(this.prg_msg1);
         this.abort();
      }

      rs_jcdm.close();
   }

   /**
    * Picks the target paytype from the JRM late flag: "1" gives G_ST_OUTPAYTYPE, anything else
    * gives "24". When the stored paytype differs, the before- and after-images are logged as "U"
    * under the same log sequence, with oldflag "1" and "0". For example, stored "10" with late
    * flag "0" becomes "24" with remark "<progname> change paytype 10 to 24". A missing MCQ row is
    * only logged, not aborted.
    */
   private void sbrp621_check_upd_mcq(Connection conn, String _cdreftype, Date _cdrefdate, String _cdrefno, String _lateflag) throws Exception {
      MCQContent Lr_MCQ = new MCQContent();
      Lr_MCQ.init(this.getGlobal());
      MCQContent Keep_LMCQ = new MCQContent();
      Keep_LMCQ.init(this.getGlobal());
      String newpaytype = null;
      String oldpaytype = null;
      String _remark = null;
      int max_seq = 1;
      ResultSet rs_mcq = this.C_SelMCQ1(conn, _cdreftype, _cdrefdate, _cdrefno);
      if (rs_mcq != null && rs_mcq.next()) {
         Lr_MCQ.fetchResult(rs_mcq);
         Keep_LMCQ.fetchResult(rs_mcq);
         oldpaytype = Lr_MCQ.getPaytype();
         if (_lateflag.trim().equals("1")) {
            newpaytype = this.G_ST_OUTPAYTYPE;
         } else {
            newpaytype = "24";
         }

         _remark = this.getProgname() + " change paytype " + oldpaytype + " to " + newpaytype;
         if (!Lr_MCQ.getPaytype().trim().equals(newpaytype)) {
            max_seq = this.dblib.getMaxLogseqno(conn, "lmcq");
            Keep_LMCQ.setRemark(_remark);
            this.sbrp621_insertLogMCQ(conn, Keep_LMCQ, "U", max_seq, "1");
            this.Ex_UpdMCQ1(conn, newpaytype, oldpaytype, _remark, Lr_MCQ.getCdreftype(), Lr_MCQ.getCdrefdate(), Lr_MCQ.getCdrefno(), Lr_MCQ.getPaytype());
            Lr_MCQ.setPaytype(newpaytype);
            Lr_MCQ.setOldpaytype(oldpaytype);
            this.sbrp621_insertLogMCQ(conn, Lr_MCQ, "U", max_seq, "0");
         }
      } else {
         this.prg_msg1 = "Error! Not Found Cdrefer[" + _cdreftype + "-" + this.bformat.formatDate(_cdrefdate, "yyyyMMdd") + "-" + _cdrefno + "] and cdseqno[1] in MCQ";
         this.dumpLog(this.prg_msg1);
      }

      rs_mcq.close();
   }

   /**
    * Builds the custodian name as title plus first name, then a space and the surname; title
    * "MR.", name "AB" and surname "CD" give "MR.AB CD". An unknown customer aborts.
    */
   private String sbrp621_find_name(Connection conn, String _custcode) throws Exception {
      CustomerNameContent cname = this.custlib.getCustomerNameInfo(conn, _custcode);
      if (cname == null || cname.isEmpty()) {
         this.prg_msg1 = "Error. Not found customer[" + _custcode + "] in TCUST.";
         this.dumpLog(this.prg_msg1);
         this.abort();
      }

      return cname.getEtitle() + cname.getEname() + " " + cname.getEsurname();
   }

   /**
    * Starts from the JCDD unit and, for BU/EW, replaces it with the matching MCSD in-unit adjusted
    * by the matched unit. An out-type "PO" subtracts it and "PN" adds it, so in-unit 1000 with
    * matched unit 200 gives 800 or 1200. SE does the same from the out side with in-types
    * "PI"/"PU". Other reference types, or no MCSD row, keep the JCDD unit.
    */
   private BigDecimal sbrp621_find_newunit(Connection conn, JXSPContent Lr_JXSP, JCDDContent Lr_JCDD) throws Exception {
      MCSDContent Lr_MCSD = new MCSDContent();
      Lr_MCSD.init(this.getGlobal());
      BigDecimal newunit = this.G_ZERO;
      ResultSet rs_mcsd = null;
      newunit = Lr_JCDD.getUnit();
      if (this.butil.isInset(Lr_JCDD.getReftype(), "BU,EW")) {
         rs_mcsd = this.C_SelMCSD_IN(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno());
         if (rs_mcsd != null && rs_mcsd.next()) {
            Lr_MCSD.fetchResult(rs_mcsd);
            if (Lr_MCSD.getOuttype().trim().equals("PO")) {
               newunit = Lr_MCSD.getInunit().subtract(Lr_MCSD.getMatunit());
            } else if (Lr_MCSD.getOuttype().trim().equals("PN")) {
               newunit = Lr_MCSD.getInunit().add(Lr_MCSD.getMatunit());
            } else {
               newunit = Lr_MCSD.getInunit();
            }
         }

         rs_mcsd.close();
      } else if (Lr_JCDD.getReftype().trim().equals("SE")) {
         rs_mcsd = this.C_SelMCSD_OUT(conn, Lr_JCDD.getReftype(), Lr_JCDD.getRefdate(), Lr_JCDD.getRefno(), Lr_JCDD.getSeqno());
         if (rs_mcsd != null && rs_mcsd.next()) {
            Lr_MCSD.fetchResult(rs_mcsd);
            if (Lr_MCSD.getIntype().trim().equals("PI")) {
               newunit = Lr_MCSD.getOutunit().subtract(Lr_MCSD.getMatunit());
            } else if (Lr_MCSD.getIntype().trim().equals("PU")) {
               newunit = Lr_MCSD.getOutunit().add(Lr_MCSD.getMatunit());
            } else {
               newunit = Lr_MCSD.getOutunit();
            }
         }

         rs_mcsd.close();
      }

      return newunit;
   }

   /**
    * Returns the trade's unit, recomputed through MCSD only when a JXSP row exists for the share
    * between the trade date and PS.KNDATE. When consecutive calls share the trade date and share
    * code, the JXSP query is skipped and the cached Gr_JXSP decides: a non-null effective date
    * means a row was found last time.
    */
   private BigDecimal sbrp621_getNewUnit_jxsp(Connection conn, JCDDContent _jcdd) throws Exception {
      BigDecimal newunit = this.G_ZERO;
      JXSPContent Lr_JXSP = new JXSPContent();
      Lr_JXSP.init(this.getGlobal());
      newunit = _jcdd.getUnit();
      if (fsutil.eq(this.G_tradedate, _jcdd.getRefdate()) && fsutil.eq(this.G_sharecode, _jcdd.getSharecode())) {
         if (this.Gr_JXSP.getEffdate() != null) {
            newunit = this.sbrp621_find_newunit(conn, this.Gr_JXSP, _jcdd);
         }
      } else {
         // On a cache miss Gr_JXSP is cleared first, so a share with no JXSP row leaves a null
         // effective date for the next call with the same key.
         this.Gr_JXSP.init(this.getGlobal());
         ResultSet rs_jxsp = this.C_SelJXSP(conn, _jcdd.getRefdate(), this.PS.KNDATE, _jcdd.getSharecode());
         if (rs_jxsp != null && rs_jxsp.next()) {
            Lr_JXSP.fetchResult(rs_jxsp);
            this.Gr_JXSP.fetchResult(rs_jxsp);
            newunit = this.sbrp621_find_newunit(conn, Lr_JXSP, _jcdd);
         } else {
            this.Gr_JXSP.init(this.getGlobal());
         }

         this.G_tradedate = _jcdd.getRefdate();
         this.G_sharecode = _jcdd.getSharecode();
      }

      return newunit;
   }

   /**
    * Copies the JCDM record into an LJCDM row and stamps it with the current timestamp, user,
    * branch, program, posting date, action, old flag and given sequence. Returns the insert
    * result.
    */
   private int sbrp621_insertLogJCDM(Connection conn, JCDMContent jcdm_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception {
      LJCDMContent ljcdm_rec = new LJCDMContent();
      ljcdm_rec.init(this.getGlobal());
      ljcdm_rec.retain(jcdm_rec);
      ljcdm_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      ljcdm_rec.setLoguserid(this.getUserid());
      ljcdm_rec.setLoguserbranch(this.getUserbranch());
      ljcdm_rec.setLogprogname(this.getProgname());
      ljcdm_rec.setLogeditdate(this.PS.KNDATE);
      ljcdm_rec.setLogaction(_logaction);
      ljcdm_rec.setLogoldflag(_logoldflag);
      ljcdm_rec.setLogseqno(_logseqno);
      return ljcdm_rec.insert(conn);
   }

   private int sbrp621_insertLogMCQ(Connection conn, MCQContent mcq_rec, String _logaction, int _logseqno, String _logoldflag) throws Exception {
      LMCQContent lmcq_rec = new LMCQContent();
      lmcq_rec.init(this.getGlobal());
      lmcq_rec.retain(mcq_rec);
      lmcq_rec.setLogsysdate(BeanUtility.getCurrentTimestamp());
      // Unlike the JCDM log, the MCQ log takes its user and branch from the GlobalBean.
      lmcq_rec.setLoguserid(this.getGlobal().getFsUser());
      lmcq_rec.setLoguserbranch(this.getGlobal().getFsBranch());
      lmcq_rec.setLogprogname(this.getProgname());
      lmcq_rec.setLogeditdate(this.PS.KNDATE);
      lmcq_rec.setLogaction(_logaction);
      lmcq_rec.setLogoldflag(_logoldflag);
      lmcq_rec.setLogseqno(_logseqno);
      return lmcq_rec.insert(conn);
   }

   /**
    * True only when the account's TRADE pay and receive types are both non-blank and the one for
    * the trade side matches. Receive type is checked for BU, BH and FI, and pay type for SE, SH
    * and FO. For example, SE with pay type "24" gives true, while BU with receive type "10" gives
    * false. Other reference types always give false.
    */
   private boolean sbrp621_is_settle_payment(Connection conn, String _account, String _reftype) throws Exception {
      boolean _result = false;
      String _paytype = null;
      String _rectype = null;
      this.alib.loadRecPayInfo(conn, _account);
      _paytype = this.alib.getPaymentInfo("TRADE").getPaytype();
      _rectype = this.alib.getReceiveInfo("TRADE").getPaytype();
      if (_paytype == null || _rectype == null || _paytype.trim().equals("") || _rectype.trim().equals("")) {
         return _result;
      } else {
         if (this.butil.isInset(_reftype, "BU,BH,FI")) {
            if (this.butil.isInset(_rectype, this.G_SETTLE_RECTYPE)) {
               _result = true;
            }
         } else if (this.butil.isInset(_reftype, "SE,SH,FO") && this.butil.isInset(_paytype, this.G_SETTLE_PAYTYPE)) {
            _result = true;
         }

         return _result;
      }
   }

   /**
    * Fills and inserts one JRM row from the current JETFR row and its first matching JCDD/JCDM
    * row, following the same steps as jcdd2jrm. The amount comes from jetfr_amt, chosen by
    * post_jrm_etf, rather than from the row.
    */
   private void sbrp621_jetfr2jrm(Connection conn, ResultSet Lr_JETFR, ResultSet Lr_JCDD2, BigDecimal jetfr_amt, String _custodianid, Date _pdate) throws Exception {
      JRMContent Lr_JRM = new JRMContent();
      Lr_JRM.init(this.getGlobal());
      JCDDContent Lr_PJetfr = new JCDDContent();
      Lr_PJetfr.init(this.getGlobal());
      if (this.sbrp621_is_settle_payment(conn, Lr_JETFR.getString("s_account"), Lr_JETFR.getString("s_reftype"))) {
         // No settlement reference when generation is off, unless FM account types are on and the
         // customer account is an FMCASH type. For example, AUTOGEN "0", USEFMACCTYPE "1" and an
         // FMCASH account still get a generated reference.
         if (!this.G_AUTOGEN_STREFER.trim().equals("1") && (!this.PS.USEFMACCTYPE.trim().equals("1") || !this.butil.isInset(Lr_JETFR.getString("s_custacct"), this.PS.FMCASH_ACCTYPE))) {
            Lr_JRM.setStreftype(null);
            Lr_JRM.setStrefdate(null);
            Lr_JRM.setStrefno(null);
         } else if (this.G_keep_account != null && this.G_keep_share != null && this.G_keep_side != null && this.G_keep_account.equals(Lr_JETFR.getString("s_account")) && this.G_keep_share.equals(Lr_JETFR.getString("s_sharecode")) && this.G_keep_side.equals(Lr_JETFR.getString("s_reftype"))) {
            Lr_JRM.setStreftype(this.keep_streftype);
            Lr_JRM.setStrefdate(this.keep_strefdate);
            Lr_JRM.setStrefno(this.keep_strefno);
         } else {
            this.G_keep_account = Lr_JETFR.getString("s_account");
            this.G_keep_share = Lr_JETFR.getString("s_sharecode");
            this.G_keep_side = Lr_JETFR.getString("s_reftype");
            // The due date is passed as java.sql.Date text (yyyy-mm-dd), and the result is cached
            // with its key so the following rows of the same account, share and side share it.
            String strefno = this.grefer.generateRefNo("#####", this.G_SETTLE_REFER, String.valueOf(Lr_JCDD2.getDate("s_duedate")));
            Lr_JRM.setStreftype(this.G_SETTLE_REFER);
            Lr_JRM.setStrefdate(Lr_JCDD2.getDate("s_duedate"));
            Lr_JRM.setStrefno(strefno);
            this.keep_streftype = Lr_JRM.getStreftype();
            this.keep_strefdate = Lr_JRM.getStrefdate();
            this.keep_strefno = Lr_JRM.getStrefno();
         }

         Lr_JRM.setStseqno(0);
         Lr_JRM.setTradedate(Lr_JETFR.getDate("s_refdate"));
         Lr_JRM.setSharecode(Lr_JETFR.getString("s_sharecode"));
         Lr_JRM.setCustacct(Lr_JETFR.getString("s_custacct"));
         Lr_JRM.setCustcode(Lr_JETFR.getString("s_custcode"));
         Lr_JRM.setAccount(Lr_JETFR.getString("s_account"));
         // A blank custodian becomes "000"; FMCASH accounts under FM account types take the TCC2
         // custodian id instead.
         if (_custodianid == null || _custodianid.trim().equals("")) {
            _custodianid = "000";
         }

         if (this.PS.USEFMACCTYPE.trim().equals("1") && this.butil.isInset(Lr_JETFR.getString("s_custacct"), this.PS.FMCASH_ACCTYPE)) {
            Lr_JRM.setCustodianid(this.G_CUSTODIANID);
         } else {
            Lr_JRM.setCustodianid(_custodianid);
         }

         Lr_JRM.setCdreftype(Lr_JCDD2.getString("s_cdreftype"));
         Lr_JRM.setCdrefdate(Lr_JCDD2.getDate("s_cdrefdate"));
         Lr_JRM.setCdrefno(Lr_JCDD2.getString("s_cdrefno"));
         Lr_JRM.setReftype(Lr_JETFR.getString("s_reftype"));
         Lr_JRM.setRefdate(Lr_JETFR.getDate("s_refdate"));
         Lr_JRM.setRefno(Lr_JETFR.getString("s_refno"));
         Lr_JRM.setSeqno(Lr_JCDD2.getInt("s_seqno"));
         // Trades dated before the posting date may have had a share event since then, so their
         // unit is recomputed from a JCDD record carrying only the fields the unit lookup reads.
         if (fsutil.lt(Lr_JETFR.getDate("s_refdate"), this.PS.KNDATE)) {
            Lr_PJetfr.setUnit(Lr_JETFR.getBigDecimal("s_unit"));
            Lr_PJetfr.setSharecode(Lr_JETFR.getString("s_sharecode"));
            Lr_PJetfr.setReftype(Lr_JETFR.getString("s_reftype"));
            Lr_PJetfr.setRefdate(Lr_JETFR.getDate("s_refdate"));
            Lr_PJetfr.setRefno(Lr_JETFR.getString("s_refno"));
            Lr_PJetfr.setSeqno(Lr_JCDD2.getInt("s_seqno"));
            Lr_JRM.setUnit(this.sbrp621_getNewUnit_jxsp(conn, Lr_PJetfr));
         } else {
            Lr_JRM.setUnit(Lr_JETFR.getBigDecimal("s_unit"));
         }

         Lr_JRM.setPrice(Lr_JETFR.getBigDecimal("s_price"));
         Lr_JRM.setAmt(jetfr_amt);
         Lr_JRM.setDuedate(Lr_JCDD2.getDate("s_duedate"));
         // Rows without a settlement reference are stored as unsettled, with zero settled unit and
         // amount, no confirm date and late flag "0". Otherwise they are stored as settled on the
         // due date for the full unit and amount.
         if (!this.G_AUTOGEN_STREFER.trim().equals("1") && (!this.PS.USEFMACCTYPE.trim().equals("1") || !this.butil.isInset(Lr_JETFR.getString("s_custacct"), this.PS.FMCASH_ACCTYPE))) {
            Lr_JRM.setStunit(this.G_ZERO);
            Lr_JRM.setStamt(this.G_ZERO);
            Lr_JRM.setConfirmdate(null);
            Lr_JRM.setLateflag("0");
         } else {
            Lr_JRM.setStunit(Lr_JRM.getUnit());
            Lr_JRM.setStamt(jetfr_amt);
            Lr_JRM.setConfirmdate(Lr_JCDD2.getDate("s_duedate"));
            if (Lr_JRM.getCdreftype().trim().equals("CN")) {
               Lr_JRM.setLateflag(this.G_CN_LATEFLAG);
            } else {
               Lr_JRM.setLateflag(this.G_DN_LATEFLAG);
            }
         }

         Lr_JRM.setSenddate(null);
         Lr_JRM.setCanceldate(null);
         Lr_JRM.setLateday(0);
         Lr_JRM.setLateamt(this.G_ZERO);
         Lr_JRM.setSdcconfirmdate(null);
         Lr_JRM.setReasonlate(null);
         Lr_JRM.setPostdate(null);
         Lr_JRM.setEditdate(fsutil.getCurrentDate());
         Lr_JRM.setEdittime(fsutil.getCurrentTime());
         Lr_JRM.setUserid(this.getGlobal().getFsUser());
         Lr_JRM.setUserbranch(this.getGlobal().getFsBranch());
         Lr_JRM.setCdseqno(1);
         Lr_JRM.setCustodianname(this.sbrp621_find_name(conn, Lr_JRM.getCustcode()));
         Lr_JRM.setUserteamid(this.G_UserTeamid);
         SharecodeContent share = this.slib.getSharecodeInfo(conn, Lr_JETFR.getString("s_sharecode"));
         // Transaction branch, market, settle and team ids are looked up by account, the share's
         // exchange market and the posting date.
         TRXContent trx = this.alib.getTrxInfo(conn, Lr_JETFR.getString("s_account"), share.getXchgmkt(), _pdate);
         Lr_JRM.setTrxbranch(trx.getTrxbranch());
         Lr_JRM.setTrxmktid(trx.getTrxmktid());
         Lr_JRM.setTrxsettleid(trx.getTrxsettleid());
         Lr_JRM.setTrxteamid(trx.getTrxteamid());
         Lr_JRM.insert(conn);
         // JCDM is normalised only after the JRM insert; MCQ is changed only for CN references,
         // using the late flag just stored.
         this.sbrp621_check_upd_jcdm(conn, Lr_JCDD2.getString("s_cdreftype"), Lr_JCDD2.getDate("s_cdrefdate"), Lr_JCDD2.getString("s_cdrefno"));
         if (Lr_JCDD2.getString("s_cdreftype").trim().equals("CN")) {
            this.sbrp621_check_upd_mcq(conn, Lr_JCDD2.getString("s_cdreftype"), Lr_JCDD2.getDate("s_cdrefdate"), Lr_JCDD2.getString("s_cdrefno"), Lr_JRM.getLateflag());
         }
      }

   }

   /**
    * Forgets the last settlement reference key, so the next posted row generates a new reference;
    * the kept reference values are only reused once the key matches again.
    */
   public void clear_buffer() {
      this.G_keep_side = null;
      this.G_keep_account = null;
      this.G_keep_share = null;
   }

   @Override
   public String fetchVersion() {
      return super.fetchVersion() + SBRP621S1.class + "=$Revision: FS-20131218-103040 $\n";
   }

   /**
    * Account used to narrow the select and delete when postflag is "2".
    */
   public String getAccount() {
      return this.getProperty("account");
   }

   /**
    * Must run before any posting: it stores the system values and replaces the libraries created
    * without a GlobalBean with ones built from it, then loads the TCC2 settings.
    */
   public void initial(Connection conn, Connection refconn, PostSystemValue _ps) throws Exception {
      this.PS = _ps;
      this.alib = new AccountLibrary(this.getGlobal());
      this.custlib = new CustomerLibrary(this.getGlobal());
      this.slib = new StockLibrary(this.getGlobal());
      this.prepareTCC2(conn, refconn);
   }

   /**
    * Posts one JCDD trade into JRM if its account passes sbrp621_is_settle_payment, and does
    * nothing otherwise. Because it reads and updates the shared settlement reference and JXSP
    * caches, rows should arrive ordered by account, share and side, as C_SelJCDD1 provides.
    */
   public void jcdd2jrm(Connection conn, JCDDContent Lr_JCDD, String _custodianid, Date _pdate) throws Exception {
      JRMContent Lr_JRM = new JRMContent();
      Lr_JRM.init(this.getGlobal());
      JCDDContent Lr_PJCDD = new JCDDContent();
      Lr_PJCDD.init(this.getGlobal());
      if (this.sbrp621_is_settle_payment(conn, Lr_JCDD.getAccount(), Lr_JCDD.getReftype())) {
         if (!fsutil.eq(this.G_AUTOGEN_STREFER, "1") && (!this.PS.USEFMACCTYPE.equals("1") || !this.butil.isInset(Lr_JCDD.getCustacct(), this.PS.FMCASH_ACCTYPE))) {
            Lr_JRM.setStreftype(null);
            Lr_JRM.setStrefdate(null);
            Lr_JRM.setStrefno(null);
         } else if (this.G_keep_account != null && this.G_keep_share != null && this.G_keep_side != null && this.G_keep_account.equals(Lr_JCDD.getAccount()) && this.G_keep_share.equals(Lr_JCDD.getSharecode()) && this.G_keep_side.equals(Lr_JCDD.getReftype())) {
            Lr_JRM.setStreftype(this.keep_streftype);
            Lr_JRM.setStrefdate(this.keep_strefdate);
            Lr_JRM.setStrefno(this.keep_strefno);
         } else {
            this.G_keep_account = Lr_JCDD.getAccount();
            this.G_keep_share = Lr_JCDD.getSharecode();
            this.G_keep_side = Lr_JCDD.getReftype();
            String strefno = this.grefer.generateRefNo("#####", this.G_SETTLE_REFER, String.valueOf(Lr_JCDD.getDuedate()));
            Lr_JRM.setStreftype(this.G_SETTLE_REFER);
            Lr_JRM.setStrefdate(Lr_JCDD.getDuedate());
            Lr_JRM.setStrefno(strefno);
            this.keep_streftype = Lr_JRM.getStreftype();
            this.keep_strefdate = Lr_JRM.getStrefdate();
            this.keep_strefno = Lr_JRM.getStrefno();
         }

         Lr_JRM.setStseqno(0);
         Lr_JRM.setTradedate(Lr_JCDD.getRefdate());
         Lr_JRM.setSharecode(Lr_JCDD.getSharecode());
         Lr_JRM.setCustacct(Lr_JCDD.getCustacct());
         Lr_JRM.setCustcode(Lr_JCDD.getCustcode());
         Lr_JRM.setAccount(Lr_JCDD.getAccount());
         if (_custodianid == null || _custodianid.trim().equals("")) {
            _custodianid = "000";
         }

         if (this.PS.USEFMACCTYPE.equals("1") && this.butil.isInset(Lr_JCDD.getCustacct(), this.PS.FMCASH_ACCTYPE)) {
            Lr_JRM.setCustodianid(this.G_CUSTODIANID);
         } else {
            Lr_JRM.setCustodianid(_custodianid);
         }

         Lr_JRM.setCdreftype(Lr_JCDD.getCdreftype());
         Lr_JRM.setCdrefdate(Lr_JCDD.getCdrefdate());
         Lr_JRM.setCdrefno(Lr_JCDD.getCdrefno());
         Lr_JRM.setReftype(Lr_JCDD.getReftype());
         Lr_JRM.setRefdate(Lr_JCDD.getRefdate());
         Lr_JRM.setRefno(Lr_JCDD.getRefno());
         Lr_JRM.setSeqno(Lr_JCDD.getSeqno());
         // Only trades before PS.KNDATE go through the JXSP/MCSD lookup; trades on or after it
         // keep their own unit.
         if (fsutil.lt(Lr_JCDD.getRefdate(), this.PS.KNDATE)) {
            Lr_PJCDD.setUnit(Lr_JCDD.getUnit());
            Lr_PJCDD.setSharecode(Lr_JCDD.getSharecode());
            Lr_PJCDD.setReftype(Lr_JCDD.getReftype());
            Lr_PJCDD.setRefdate(Lr_JCDD.getRefdate());
            Lr_PJCDD.setRefno(Lr_JCDD.getRefno());
            Lr_PJCDD.setSeqno(Lr_JCDD.getSeqno());
            Lr_JRM.setUnit(this.sbrp621_getNewUnit_jxsp(conn, Lr_PJCDD));
         } else {
            Lr_JRM.setUnit(Lr_JCDD.getUnit());
         }

         Lr_JRM.setPrice(Lr_JCDD.getPrice());
         Lr_JRM.setAmt(Lr_JCDD.getAmt());
         Lr_JRM.setDuedate(Lr_JCDD.getDuedate());
         if (!this.G_AUTOGEN_STREFER.equals("1") && (!this.PS.USEFMACCTYPE.equals("1") || !this.butil.isInset(Lr_JCDD.getCustacct(), this.PS.FMCASH_ACCTYPE))) {
            Lr_JRM.setStunit(this.G_ZERO);
            Lr_JRM.setStamt(this.G_ZERO);
            Lr_JRM.setConfirmdate(null);
            Lr_JRM.setLateflag("0");
         } else {
            Lr_JRM.setStunit(Lr_JRM.getUnit());
            Lr_JRM.setStamt(Lr_JCDD.getAmt());
            Lr_JRM.setConfirmdate(Lr_JCDD.getDuedate());
            // The CN flag is chosen by comparing the note type without trimming.
            if (Lr_JRM.getCdreftype().equals("CN")) {
               Lr_JRM.setLateflag(this.G_CN_LATEFLAG);
            } else {
               Lr_JRM.setLateflag(this.G_DN_LATEFLAG);
            }
         }

         Lr_JRM.setSenddate(null);
         Lr_JRM.setCanceldate(null);
         Lr_JRM.setLateday(0);
         Lr_JRM.setLateamt(this.G_ZERO);
         Lr_JRM.setSdcconfirmdate(null);
         Lr_JRM.setReasonlate(null);
         Lr_JRM.setPostdate(null);
         Lr_JRM.setEditdate(fsutil.getCurrentDate());
         Lr_JRM.setEdittime(fsutil.getCurrentTime());
         Lr_JRM.setUserid(this.getGlobal().getFsUser());
         Lr_JRM.setUserbranch(this.getGlobal().getFsBranch());
         Lr_JRM.setCdseqno(1);
         Lr_JRM.setCustodianname(this.sbrp621_find_name(conn, Lr_JRM.getCustcode()));
         Lr_JRM.setUserteamid(this.G_UserTeamid);
         SharecodeContent share = this.slib.getSharecodeInfo(conn, Lr_JCDD.getSharecode());
         TRXContent trx = this.alib.getTrxInfo(conn, Lr_JCDD.getAccount(), share.getXchgmkt(), _pdate);
         Lr_JRM.setTrxbranch(trx.getTrxbranch());
         Lr_JRM.setTrxmktid(trx.getTrxmktid());
         Lr_JRM.setTrxsettleid(trx.getTrxsettleid());
         Lr_JRM.setTrxteamid(trx.getTrxteamid());
         Lr_JRM.insert(conn);
         this.sbrp621_check_upd_jcdm(conn, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno());
         if (Lr_JCDD.getCdreftype().trim().equals("CN")) {
            this.sbrp621_check_upd_mcq(conn, Lr_JCDD.getCdreftype(), Lr_JCDD.getCdrefdate(), Lr_JCDD.getCdrefno(), Lr_JRM.getLateflag());
         }
      }

   }

   /**
    * Clears the reference cache, deletes the date's JRM rows and then posts every selected JCDD
    * row in order. One JCDD record is reused, each fetchResult overwriting the previous row's
    * values.
    */
   public void post_jrm(Connection conn, Connection refconn, Date _pdate) throws Exception {
      JCDDContent Lr_JCDD = new JCDDContent();
      Lr_JCDD.init(this.getGlobal());
      String custodianid = null;
      this.clear_buffer();
      this.Ex_DelJRM1(conn, _pdate);
      // The account library is pointed at the SBA connection before the pay/receive and
      // transaction lookups made per row.
      this.alib.setSbaConnection(conn);
      ResultSet rs_jcdd = this.C_SelJCDD1(conn, _pdate);

      while(rs_jcdd.next()) {
         Lr_JCDD.fetchResult(rs_jcdd);
         custodianid = rs_jcdd.getString("v_custodianid");
         this.jcdd2jrm(conn, Lr_JCDD, custodianid, _pdate);
      }

      rs_jcdd.close();
   }

   /**
    * Posts ETF rows for the date when jetfr exists, skipping accounts whose share-net flag is not
    * "2" or whose account-net flag is not "0" or "2". Only the first matching JCDD/JCDM row of
    * each ETF row is used.
    */
   public void post_jrm_etf(Connection conn, Date _pdate) throws Exception {
      String _custodianid = null;
      int rowcount = 0;
      this.clear_buffer();
      AccountContent adata = null;
      CustomerFullContent cdata = null;
      BigDecimal jetfr_amt = BigDecimal.ZERO;
      String _etfreftype = null;
      Date _etfrefdate = null;
      String _etfrefno = null;
      String _etfaccno = null;
      if (this.G_USEJETFR) {
         ResultSet rs_jetfr = this.C_SelJETFR(conn, _pdate);

         while(rs_jetfr.next()) {
            _custodianid = rs_jetfr.getString("v_custodianid");
            adata = this.alib.getAccountData(conn, rs_jetfr.getString("s_account"), "1", _pdate, true);
            if (!fsutil.eq(adata.getSharenetflag(), "2") || !this.butil.isInset(adata.getAcctnetflag(), "0,2")) {
               continue;
            }

            if (cdata != null) {
               _custodianid = cdata.getCustodianid();
            }

            // Rows with no matching JCDD/JCDM row are not posted.
            ResultSet rs_jcdd2 = this.C_SelJCDD_Jetfr(conn, rs_jetfr.getString("s_etfreftype"), rs_jetfr.getDate("s_etfrefdate"), rs_jetfr.getString("s_etfrefno"), rs_jetfr.getString("s_account"));
            if (rs_jcdd2 != null && rs_jcdd2.next()) {
               // The first ETF row sets the tracked reference and account. A new account resets
               // rowcount, so its amount is chosen again.
               if (_etfreftype == null && _etfrefdate == null && _etfrefno == null) {
                  _etfreftype = rs_jetfr.getString("s_etfreftype");
                  _etfrefdate = rs_jetfr.getDate("s_etfrefdate");
                  _etfrefno = rs_jetfr.getString("s_etfrefno");
                  _etfaccno = rs_jetfr.getString("s_account");
               } else if (!fsutil.eq(_etfaccno, rs_jetfr.getString("s_account"))) {
                  rowcount = 0;
                  _etfreftype = rs_jetfr.getString("s_etfreftype");
                  _etfrefdate = rs_jetfr.getDate("s_etfrefdate");
                  _etfrefno = rs_jetfr.getString("s_etfrefno");
                  _etfaccno = rs_jetfr.getString("s_account");
               }

               // The amount is taken once per account, from the first row where an FI pairs with
               // subtype "1" or an FO with subtype "0"; later rows of that account reuse it. For
               // example, if an account's first FI row has a subtype "1" note of 5000, its next
               // rows also post 5000. If no row matches, jetfr_amt keeps its earlier value,
               // starting at zero.
               if (rowcount == 0) {
                  if (fsutil.eq(rs_jetfr.getString("s_reftype"), "FI") && fsutil.eq(rs_jcdd2.getString("s_subtype"), "1")) {
                     jetfr_amt = rs_jcdd2.getBigDecimal("s_amt");
                     rowcount = 1;
                  } else if (fsutil.eq(rs_jetfr.getString("s_reftype"), "FO") && fsutil.eq(rs_jcdd2.getString("s_subtype"), "0")) {
                     jetfr_amt = rs_jcdd2.getBigDecimal("s_amt");
                     rowcount = 1;
                  }
               }

               this.sbrp621_jetfr2jrm(conn, rs_jetfr, rs_jcdd2, jetfr_amt, _custodianid, _pdate);
            }

            rs_jcdd2.close();
         }

         rs_jetfr.close();
      }
   }

   /**
    * Sets the account used when postflag is "2"; call it before posting.
    */
   public void setAccount(String _account) {
      this.setProperty("account", _account);
   }
}
