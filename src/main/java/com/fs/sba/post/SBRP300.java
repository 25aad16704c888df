/*
 * Runs a posting pass that delegates all work to one SBRP310S1 helper. post splits an RV/PV refer
 * into type, date and number when the post flag is 3, and setSubPost hands those, the post flag,
 * account, user and branch to the helper. post then calls auto-confirm payment, auto-confirm
 * receive and due cheque posting in that order.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP310S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBRP300 extends SBAPost {

   private SBRP310S1 sbrp310 = new SBRP310S1();

   /**
    * Parts of the refer to post, left null unless the post flag is 3.
    */
   private String    G_rpreftype;

   private Date      G_rprefdate;

   private String    G_rprefno;

   public SBRP300() {
      super("SBRP300");
      setSection("SBAV");
      setCenterSection("REFERENCE");
      setGlobalSection(null);

      setProgram("SBRP300");
      G_rpreftype = null;
      G_rprefdate = null;
      G_rprefno = null;
   }

   /**
    * No arguments prints usage; otherwise the run exits with code 1 after any exception and 0
    * after success.
    */
   public static void main(String args[]) {
      try {
         if (args.length > 0) {
            SBRP300 poster = new SBRP300();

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
      usage(SBRP300.class);
      usageInfo();
   }

   public static void usageInfo() {
      JPoster.usageInfo();
      System.out
         .println("\t-postflag   [0=Normal post., 3=Post by refer, 4=Post by account]");
      System.out.println("\t-rprefer    Rprefer <RV/PV-yyyymmdd-99999>");
      System.out.println("\t-account    account number");

   }

   private void prepareTCC2(Connection conn) throws Exception {

   }

   private void setSubPost(Connection conn) throws Exception {

      sbrp310 = new SBRP310S1(getGlobal());
      sbrp310.obtain(this);
      sbrp310.setProgname(getProgram());
      sbrp310.setPostflag(getPostflag());
      sbrp310.setRpreftype(G_rpreftype);
      sbrp310.setRprefdate(G_rprefdate);
      sbrp310.setRprefno(G_rprefno);
      sbrp310.setAccount(getAccount());
      sbrp310.setUserid(getUserid());
      sbrp310.setUserbranch(getUserbranch());
      sbrp310.initial(conn, PS);

   }

   /**
    * Appends this class and its revision tag after the parent's version text.
    */
   @Override
   public String fetchVersion() {
      StringBuffer revision = new StringBuffer();

      revision.append(super.fetchVersion());
      revision.append(SBRP300.class);
      revision.append("=$Revision: 1.1 $\n");

      return (revision.toString());
   }

   public String getAccount() {
      return (getProperty("account"));
   }

   public String getInformation() {
      return ("Post of SBRP300");
   }

   public String getRprefer() {
      return (getProperty("rprefer"));
   }

   /**
    * Returns 0 after the three steps; exceptions propagate to the caller.
    */
   public int post(Connection conn, Connection refconn, String userid,
      String userbranch) throws Exception {

      log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      if (getPostflag().equals("3")) {

         String G_rprefer = getRprefer();

         // Example: a refer "RV-yyyymmdd-nnnnn" yields type "RV", the eight date characters 3 to
         // 10 and the number from 12 to 16. The length is not checked, so a shorter refer makes
         // substring throw and ends the run.
         G_rpreftype = G_rprefer.substring(0, 2);
         G_rprefdate = butil.parseSQLDate(G_rprefer.substring(3, 11));
         G_rprefno = G_rprefer.substring(12, 17);
      }

      prepareTCC2(conn);

      // Set up after the refer is parsed because the helper copies the G_ fields at this point.
      setSubPost(conn);

      log("Program running in Step Post Auto Confirm Payment.");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
      sbrp310.post_autoconfirm_payment(conn, PS.KNDATE);

      // Only the receive step also gets the reference connection.
      sbrp310.post_autoconfirm_receive(conn, refconn, PS.KNDATE);

      log("Program running in Step Post Due Cheque.");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");
      sbrp310.post_duecheque(conn, PS.KNDATE);

      log("End for Process.");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      return 0;
   }

   public void setAccount(String account) {
      setProperty("account", account);
   }

   public void setRprefer(String rprefer) {
      setProperty("rprefer", rprefer);
   }

}
