/*
 * Runs the passed-cheque posting pass through one SBRP410S1 helper. post splits an RV/PV refer
 * into type, date and number when the post flag is 3, passes those with the post flag, account,
 * user and branch to the helper in setSubPost, and then calls post_passedcheque once with both
 * connections.
 */
package com.fs.sba.post;

import com.fs.bean.util.BeanUtility;
import com.fs.sba.postlib.SBRP410S1;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

public class SBRP400 extends SBAPost {

   private SBRP410S1 sbrp410 = new SBRP410S1();

   /**
    * Parts of the refer to post, left null unless the post flag is 3.
    */
   private String    G_rpreftype;

   private Date      G_rprefdate;

   private String    G_rprefno;

   public SBRP400() {
      super("SBRP400");
      setSection("SBAV");
      setCenterSection("REFERENCE");
      setGlobalSection(null);

      setProgram("SBRP400");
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
            SBRP400 poster = new SBRP400();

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
      usage(SBRP400.class);
      usageInfo();
   }

   public static void usageInfo() {
      JPoster.usageInfo();
      System.out
         .println("\t-postflag   [0=Post all, 3=Post by Referno, 4=Post by Account]");
      System.out.println("\t-rprefer    Rprefer <RV/PV-yyyymmdd-99999>");
      System.out.println("\t-account    account number");

   }

   private void prepareTCC2(Connection conn) throws Exception {

   }

   private void setSubPost(Connection conn) throws Exception {

      sbrp410 = new SBRP410S1(getGlobal());
      sbrp410.obtain(this);
      sbrp410.setProgname(getProgram());
      sbrp410.setPostflag(getPostflag());
      sbrp410.setRpreftype(G_rpreftype);
      sbrp410.setRprefdate(G_rprefdate);
      sbrp410.setRprefno(G_rprefno);
      sbrp410.setAccount(getAccount());
      sbrp410.setUserid(getUserid());
      sbrp410.setUserbranch(getUserbranch());
      sbrp410.initial(conn, PS);
   }

   /**
    * Appends this class and its revision tag after the parent's version text.
    */
   @Override
   public String fetchVersion() {
      StringBuffer revision = new StringBuffer();

      revision.append(super.fetchVersion());
      revision.append(SBRP400.class);
      revision.append("=$Revision: 1.1 $\n");

      return (revision.toString());
   }

   public String getAccount() {
      return (getProperty("account"));
   }

   public String getInformation() {
      return ("Post of SBRP400");
   }

   public String getRprefer() {
      return (getProperty("rprefer"));
   }

   /**
    * Returns 0 after the passed-cheque step; exceptions propagate to the caller.
    */
   public int post(Connection conn, Connection refconn, String userid,
      String userbranch) throws Exception {

      log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      if (fsutil.eq(getPostflag(), "3")) {
         String G_rprefer = getRprefer();

         // Same split as the RV/PV pattern: type from 0 to 1, date from 3 to 10, number from 12 to
         // 16; a refer shorter than 17 characters or a null refer throws here.
         G_rpreftype = G_rprefer.substring(0, 2);
         G_rprefdate = butil.parseSQLDate(G_rprefer.substring(3, 11));
         G_rprefno = G_rprefer.substring(12, 17);
      }

      // the sub post takes the parsed refer, so it is set up afterwards
      setSubPost(conn);

      prepareTCC2(conn);

      log("Program running in Step Post Passed Cheque.");
      log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

      // The helper receives both the main and the reference connection for this step.
      sbrp410.post_passedcheque(conn, refconn, PS.KNDATE);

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
