/*
 * Batch post that copies active internet-trading entries from portal_tpa into tpa for accounts not
 * yet there, attaching each customer's password and generation date from tct. main hands its
 * arguments to the inherited mainpost on a non-pooled connection, and post does the work: one
 * portal query, then one tct lookup, one insert and one log entry per row. Because of the subquery
 * on tpa, a rerun for the same date skips accounts already inserted.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.TPAContent;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SBFP183 extends SBAPost {
  public SBFP183() {
    super("SBFP183");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBFP183");
  }
  
  /**
   * With no arguments only usage is printed. Any exception exits with status 1, and SQL errors
   * also print their vendor error code; otherwise the process exits with 0.
   */
  public static void main(String[] args) {
    try {
      if (args.length > 0) {
        SBFP183 poster = new SBFP183();
        poster.setConnectionPool(false);
        poster.mainpost(args);
      } else {
        usage();
      }
    } catch (SQLException sqle) {
      sqle.printStackTrace(System.err);
      System.err.println("ERROR CODE : " + sqle.getErrorCode());
      System.exit(1);
    } catch (Throwable ex) {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Prints usage information.
   */
  public static void usage() {
    usage(SBFP183.class);
    usageInfo();
  }

  /**
   * Keeps rows whose validity window covers the post date: s_effdate on or before it and s_enddate
   * strictly after it, so a row ending on the post date itself is left out. Rows come back ordered
   * by the third column, s_account.
   */
  private ResultSet retrieveITRADE(Connection conn,java.sql.Date _postdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct, s_custcode, s_account,'' s_pinpasswd ");
    knsql.append("   from portal_tpa ");
    knsql.append("  where s_effdate <= ?s_effdate ");
    knsql.append("    and s_enddate > ?s_enddate ");
    knsql.append("    and s_itradeflag in ('Y', '1') ");
    knsql.append("    and s_account not in (select s_account from tpa ) ");
    knsql.append("  order by 3 ");
    knsql.setParameter("s_effdate",_postdate);
    knsql.setParameter("s_enddate",_postdate);

    return knsql.executeQuery(conn);
  }

  private ResultSet retrieveTCT(Connection conn,String _custcode) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select s_custpassword,s_genpassworddate ");
    knsql.append("   from tct ");
    knsql.append("  where s_custcode = ?s_custcode ");
    knsql.setParameter("s_custcode",_custcode);

    return knsql.executeQuery(conn);
  }
  
  public String fetchVersion() {
    return super.fetchVersion() + SBFP183.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation() {
    return "Post of SBFP183";
  }

  public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
    log("Post with user id [" + userid + "]  branch [" + userbranch + "]");
    log("Current Time : [" + BeanUtility.getCurrentTimestamp() + "]");

    // Falls back to PS.KNDATE when no post date was given.
    if (getPostdate() == null)
      setPostdate(PS.KNDATE);
    
    int rowinsert = 0;
    
    ResultSet itrade = retrieveITRADE(conn,getPostdate());
    while (itrade.next()) {
      // fresh content per account so password data never carries over
      TPAContent tpacontent = new TPAContent();
      tpacontent.setAccount(itrade.getString("s_account"));
      tpacontent.setCustacct(itrade.getString("s_custacct"));
      tpacontent.setCustcode(itrade.getString("s_custcode"));
      ResultSet tct = retrieveTCT(conn,itrade.getString("s_custcode"));
      // Only the first tct row is read; when the customer has none, the content is inserted
      // without a password or expiry date.
      if(tct.next()) {
        tpacontent.setPinpassword(tct.getString("s_custpassword"));
        tpacontent.setExpiredate(tct.getDate("s_genpassworddate"));
      }
      close(tct);
      tpacontent.insert(conn);
      rowinsert++;
      tpacontent.logging(conn, "A");
   
    }
    
    close(itrade);
    
    // Counts every inserted row, one per portal row read.
    return rowinsert;
  }
}
