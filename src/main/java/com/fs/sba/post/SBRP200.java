/*
 * Posts credit-note cheque rows from the mcq table for the run's post date. post builds the three
 * step helpers and reads the AUTOPAYONDUEDATE and ADJLOCPAYTYPE settings. Under post flag 3 it
 * splits one CN refer, and it then gathers the pay types whose cheques are not printed into a
 * comma list. It walks the unposted CN rows in refer and sequence order, and each row whose pay
 * type is in that list or whose status is 3 passes through JRPM/JRPD creation, CN update, JCQ
 * creation and MSA creation before being stamped as posted. The settings and the parsed refer sit
 * in instance fields that the query and update methods read, so post fills them before either
 * runs.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.MCQContent;
import com.fs.generate.GenerateRefer;
import com.fs.sba.postlib.SBRP210S1;
import com.fs.sba.postlib.SBRP220S1;
import com.fs.sba.postlib.SBRP230S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SBRP200 extends SBAPost {

   /**
    * Shared generator used only to build the PS transaction numbers given to non-printed cheques.
    */
   private GenerateRefer grefer = GenerateRefer.getInstance();

   private SBRP210S1    sbrp210 = new SBRP210S1();

   private SBRP220S1    sbrp220 = new SBRP220S1();

   private SBRP230S1    sbrp230 = new SBRP230S1();

   /**
    * Scratch text reused for each log message.
    */
   private String       prg_msg1;

   /**
    * Comma-separated pay types from tpaytype; it starts empty so the first appended type gets no
    * leading comma.
    */
   private String       G_unchkprint_paytype;

   /**
    * "1" makes due rows depend on the settle date and any other value on the CN refer date. It
    * stays null until prepareTCC2 runs, and the query and update call equals on it.
    */
   private String       G_autopayondue;

   private String       G_ADJ_PAYTYPE;

   /**
    * Date and number of the single CN refer to post; they are set only under post flag 3.
    */
   private Date         G_cdrefdate;

   private String       G_cdrefno;

   public SBRP200() {

      super("SBRP200");
      setSection("SBAV");
      setCenterSection("REFERENCE");
      setGlobalSection(null);
      setProgram("SBRP200");
      G_unchkprint_paytype = "";
      G_autopayondue = null;
      G_ADJ_PAYTYPE = null;
      G_cdrefdate = null;
      G_cdrefno = null;
   }

   /**
    * Any argument starts a posting run on a direct connection, and no arguments prints usage. The
    * process exits with code 0 after success and 1 after a caught exception.
    */
   public static void main(String args[]) {
      try {
         if (args.length > 0) {
            SBRP200 poster = new SBRP200();

            poster.setConnectionPool(false);
            poster.mainpost(args);
         } else {
            usage();
         }
      } catch (SQLException ex) {
         ex.printStackTrace(System.err);
         System.err.println("ERROR CODE : " + ex.getErrorCode());
         System.exit(1);
      } catch (Throwable ex) {
         ex.printStackTrace(System.err);
         System.exit(1);
      }
      System.exit(0);
   }

   public static void usage() {
      usage(SBRP200.class);
      usageInfo();

   }

   public static void usageInfo() {
      JPoster.usageInfo();
      System.out.println("\t-postflag   [0=Post all, 3=Post by Referno");
      System.out.println("\t-cdrefer    Refer <CN-yyyymmdd-99999>");
   }

   /**
    * Returns an open result set; the caller must close both it and its statement.
    */
   private ResultSet C_SelMCQ1(Connection conn) throws Exception {

      KnSQL knsql = new KnSQL(this);

      knsql.append("select * from mcq ");
      knsql.append("  where s_postdate is null  ");
      knsql.append("    and s_cdreftype = 'CN'  ");
      // Example: with the setting "1", a row whose settle date is on or before the post date is
      // due even when its refer date is later.
      if (G_autopayondue.equals("1")) {
         knsql.append(" and s_settledate  <= ?settledate  ");
         knsql.setParameter("settledate", PS.KNDATE);
      } else {
         knsql.append(" and s_cdrefdate <= ?cdrefdate  ");
         knsql.setParameter("cdrefdate", PS.KNDATE);
      }
      // The hold flag is compared as text, so values such as '0' or '1' pass and '2' holds the row
      // back.
      knsql.append(" and s_holdflag < '2'  ");
      // The single-refer filter uses G_cdrefdate and G_cdrefno, which post parses before this
      // query runs.
      if (fsutil.eq(getPostflag(), "3") && getCdrefer() != null) {
         knsql.append(" and s_cdrefdate = ?refcdrefdate  ");
         knsql.append(" and s_cdrefno   = ?cdrefno  ");
         knsql.setParameter("refcdrefdate", G_cdrefdate);
         knsql.setParameter("cdrefno", G_cdrefno);
      }
      // Sorting by the full CN key makes rows post refer by refer in sequence order.
      knsql.append(" order by s_cdreftype,s_cdrefdate,s_cdrefno,s_cdseqno  ");

      return knsql.executeQuery(conn);
   }

   /**
    * Both settings are looked up under section RECPAY as of the post date; a null or blank value
    * falls back to "1" and "09".
    */
   private void prepareTCC2(Connection conn) throws Exception {

      G_autopayondue = dblib.getTCC2String(conn, "AUTOPAYONDUEDATE", "RECPAY",
         PS.KNDATE);

      if (G_autopayondue == null || fsutil.eq(G_autopayondue, "")) {
         G_autopayondue = "1";
      }

      prg_msg1 = "AutoPayOnDuedate[" + G_autopayondue + "]";
      log(prg_msg1);

      G_ADJ_PAYTYPE = dblib
         .getTCC2String(conn, "ADJLOCPAYTYPE", "RECPAY", PS.KNDATE);

      if (G_ADJ_PAYTYPE == null || fsutil.eq(G_ADJ_PAYTYPE, "")) {
         G_ADJ_PAYTYPE = "09";
      }
   }

   /**
    * Lists the pay types of payment rows ('P') whose check-print flag is '0', queried on conn.
    */
   public ResultSet C_SelTPY1(Connection conn, Connection refcon)
      throws Exception {

      KnSQL knsql = new KnSQL(this);

      knsql.append("select s_paytype  ");
      knsql.append("  from tpaytype  ");
      knsql.append(" where s_rptype = 'P'  ");
      knsql.append("   and s_chkprintflag = '0'  ");

      return knsql.executeQuery(conn);
   }

   /**
    * The where clause repeats the selection filters, so a row that became posted or held since it
    * was read is left unchanged.
    */
   public void Ex_UpdMCQ1(Connection conn, MCQContent mcq_rec) throws Exception {

      KnSQL knsql = new KnSQL(this);

      knsql.append("update mcq  ");
      knsql.append("   set s_rpreftype     = ?rpreftype,  ");
      knsql.append("       s_rprefdate     = ?rprefdate,  ");
      knsql.append("       s_rprefno       = ?rprefno,  ");
      knsql.append("       s_postdate      = ?postdate,  ");
      knsql.append("       s_status        = ?status,  ");
      knsql.append("       s_printdate     = ?printdate,  ");
      knsql.append("       s_transactionno = ?transactionno  ");
      knsql.append(" where s_postdate is null  ");
      knsql.append("   and s_cdreftype     = 'CN'  ");
      knsql.append("   and s_cdrefdate     = ?cdrefdate  ");
      knsql.append("   and s_cdrefno       = ?cdrefno  ");
      knsql.append("   and s_cdseqno       = ?cdseqno");
      knsql.setParameter("rpreftype", mcq_rec.getRpreftype());
      // The same due rule as the selection query, chosen by the same setting.
      if (G_autopayondue.equals("1")) {
         knsql.append("   and s_settledate   <= ?settledate  ");
         knsql.setParameter("settledate", PS.KNDATE);
      } else {
         knsql.append("   and s_cdrefdate    <= ?cdrefdate  ");
         knsql.setParameter("cdrefdate", PS.KNDATE);
      }
      knsql.append("   and s_holdflag      < '2'  ");
      knsql.setParameter("rprefdate", mcq_rec.getRprefdate());
      knsql.setParameter("rprefno", mcq_rec.getRprefno());
      knsql.setParameter("postdate", PS.KNDATE);
      knsql.setParameter("status", mcq_rec.getStatus());
      knsql.setParameter("printdate", mcq_rec.getPrintdate());
      knsql.setParameter("transactionno", mcq_rec.getTransactionno());
      knsql.setParameter("cdreftype", mcq_rec.getCdreftype());
      knsql.setParameter("cdrefdate", mcq_rec.getCdrefdate());
      knsql.setParameter("cdrefno", mcq_rec.getCdrefno());
      knsql.setParameter("cdseqno", mcq_rec.getCdseqno());

      knsql.executeUpdate(conn);
   }

   /**
    * Appends this class and its revision tag after the parent's version text.
    */
   @Override
   public String fetchVersion() {
      StringBuffer revision = new StringBuffer();

      revision.append(super.fetchVersion());
      revision.append(SBRP200.class);
      revision.append("=$Revision: 1.1 $\n");

      return (revision.toString());
   }

   public String getCdrefer() {
      return (getProperty("cdrefer"));
   }

   public String getInformation() {
      return ("Post of SBRP200");
   }

   /**
    * Returns 0 once every due row is handled; any failure propagates to the caller.
    */
   public int post(Connection conn, Connection refconn, String userid,
      String userbranch) throws Exception {

      log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      // The helpers are rebuilt first so they carry the user, branch and post settings for this
      // run.
      setSubPost(conn);
      // Must precede C_SelMCQ1 and Ex_UpdMCQ1, which both read G_autopayondue.
      prepareTCC2(conn);

      // A refer of the form CN-yyyymmdd-nnnnn is 17 characters long. Characters 3 to 10 give the
      // date and 12 to 16 the number. Post flag 3 with no refer or one of another length stops.
      if (fsutil.eq(getPostflag(), "3") && getCdrefer() != null &&
          getCdrefer().length() == 17) {
         G_cdrefdate = butil.parseSQLDate(getCdrefer().substring(3, 11));
         G_cdrefno = getCdrefer().substring(12, 17);
      } else if (fsutil.eq(getPostflag(), "3")) {
         throw new Exception("Invalid refer [" + getCdrefer() + "], expected <CN-yyyymmdd-99999>");
      }

      // The pay type list is built before the loop because both row tests rely on it.
      sbrp200_set_unchkprint(conn, refconn);

      // One record object is filled again by fetchResult for each row.
      MCQContent mcq_rec = new MCQContent();

      mcq_rec.init(getGlobal());

      ResultSet rs_mcq = C_SelMCQ1(conn);
      try {
      while (rs_mcq.next()) {
         mcq_rec.fetchResult(rs_mcq);
         prg_msg1 = "#1CD refer [" + mcq_rec.getCdreftype() + "-" +
            bformat.formatDate(mcq_rec.getCdrefdate(), "yyyyMMdd") + "-" +
            mcq_rec.getCdrefno() + "] Pay [" + mcq_rec.getPaytype() + "]";
         log(prg_msg1);

         // A non-printed cheque with no transaction number gets "PS0" plus a number generated from
         // the "#####" pattern, the PS prefix and the post date as text; an existing number is
         // kept.
         if (butil.isInset(mcq_rec.getPaytype(), G_unchkprint_paytype) &&
             mcq_rec.getTransactionno() == null) { // Non print cheque
            mcq_rec
               .setTransactionno("PS0" +
                  grefer.generateRefNo("#####", "PS", String.valueOf(PS.KNDATE)));
         }

         // Rows matching neither test are skipped and keep a null post date, so a later run
         // selects them again.
         if (butil.isInset(mcq_rec.getPaytype(), G_unchkprint_paytype) ||
             fsutil.eq(mcq_rec.getStatus(), "3")) {

            prg_msg1 = "#2CD refer [" + mcq_rec.getCdreftype() + "-" +
               bformat.formatDate(mcq_rec.getCdrefdate(), "yyyyMMdd") + "-" +
               mcq_rec.getCdrefno() + "] Pay [" + mcq_rec.getPaytype() + "]";
            log(prg_msg1);

            prg_msg1 = "Program running in Step Create JRPM & JRPD.";
            log(prg_msg1);
            prg_msg1 =
               "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
            log(prg_msg1);
            // post_createjrpm returns the record used by every later step and by the final update.
            mcq_rec = sbrp230.post_createjrpm(conn, mcq_rec, PS.KNDATE);

            prg_msg1 = "Program running in Step Update CN.";
            log(prg_msg1);
            prg_msg1 =
               "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
            log(prg_msg1);
            sbrp210.post_updcn(conn, mcq_rec, PS.KNDATE);

            prg_msg1 = "Program running in Step Create JCQ.";
            log(prg_msg1);
            prg_msg1 =
               "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
            log(prg_msg1);
            sbrp220.post_createjcq(conn, mcq_rec, PS.KNDATE);

            prg_msg1 = "Program running in Step Create MSA.";
            log(prg_msg1);
            prg_msg1 =
               "Current Time : [" + BeanUtility.getCurrentTimestamp() + "]";
            log(prg_msg1);
            sbrp230.post_createmsa(conn, mcq_rec, PS.KNDATE);

            // A row already at status 3 keeps its print date; any other row becomes status 3
            // printed on the post date.
            if (mcq_rec.getStatus() == null || !mcq_rec.getStatus().equals("3")) {
               mcq_rec.setStatus("3");
               mcq_rec.setPrintdate(PS.KNDATE);
            }

            // The mcq row is stamped last, so its post date is set only after all four steps
            // returned without error.
            Ex_UpdMCQ1(conn, mcq_rec);

         }

      } // rs_mcq
      } finally {
         // Closes the result set and its statement even when a step throws.
         Statement st_mcq = rs_mcq.getStatement();
         rs_mcq.close();
         if (st_mcq != null) {
            st_mcq.close();
         }
      }

      log("End for Process.");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      return 0;
   }

   /**
    * Example: tpaytype rows "01" and "05" leave G_unchkprint_paytype as "01,05". Rows are appended
    * to the current value of the field.
    */
   public void sbrp200_set_unchkprint(Connection conn, Connection refconn)
      throws Exception {

      ResultSet rs_tpy = C_SelTPY1(conn, refconn);
      while (rs_tpy.next()) {

         if (fsutil.eq(G_unchkprint_paytype, "")) {
            G_unchkprint_paytype = rs_tpy.getString("s_paytype");
         } else {
            G_unchkprint_paytype +=
               "," + rs_tpy.getString("s_paytype");
         }
      }
      rs_tpy.close();
      prg_msg1 =
         "Set of unchkprint Paytype [" + G_unchkprint_paytype + "]";
      log(prg_msg1);

   }

   public void setCdrefer(String cdrefer) {
      setProperty("cdrefer", cdrefer);
   }

   /**
    * Each helper gets the same setup: shared globals, this poster's settings, program name, user,
    * branch and then initial on conn with the post settings.
    */
   public void setSubPost(Connection conn) throws Exception {

      sbrp210 = new SBRP210S1(getGlobal());
      sbrp210.obtain(this);
      sbrp210.setProgname(getProgram());
      sbrp210.setUserid(getUserid());
      sbrp210.setUserbranch(getUserbranch());
      sbrp210.initial(conn, PS);

      sbrp220 = new SBRP220S1(getGlobal());
      sbrp220.obtain(this);
      sbrp220.setProgname(getProgram());
      sbrp220.setUserid(getUserid());
      sbrp220.setUserbranch(getUserbranch());
      sbrp220.initial(conn, PS);

      sbrp230 = new SBRP230S1(getGlobal());
      sbrp230.obtain(this);
      sbrp230.setProgname(getProgram());
      sbrp230.setUserid(getUserid());
      sbrp230.setUserbranch(getUserbranch());
      sbrp230.initial(conn, PS);

   }

}
