/*
 * Batch post that purges unconfirmed data written by program SBFE027 for one post date.
 * getUnconfirmTransaction finds jcustcode entries with s_confirmflag '0' edited on that date that
 * have a matching jcust row, and deleteTransaction deletes, for each refer id found, the rows
 * still flagged '0' from fifteen tables. deleteTransaction consumes and closes the result set it
 * is given.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.sba.template.SBAPost;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class SBFP190 extends SBAPost
{
  public SBFP190()
  {
    super("SBFP190");
    setSection("SBAV");
    setCenterSection("REFERENCE");
    setGlobalSection(null);
    setProgram("SBFP190");
  }

  public static void main(String[] args)
  {
    try
    {
      if (args.length > 0)
      {
        SBFP190 poster = new SBFP190();
        poster.setConnectionPool(false);
        poster.mainpost(args);
      }
      else
      {
        usage();
      }
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace(System.err);
      System.err.println("ERROR CODE : "+sqle.getErrorCode());
      System.exit(1);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace(System.err);
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Prints usage information.
   */
  public static void usage()
  {
    usage(SBFP190.class);
    usageInfo();
  }
 
  /**
   * The table name is concatenated into the statement, so it must only come from the fixed list in
   * deleteTransaction. Rows whose s_confirmflag is not '0' are kept. Returns the number of rows
   * deleted.
   */
  private int deleteData(Connection conn,String referid,String _table) throws Exception
  {   
    KnSQL knsql = new KnSQL(this);
    knsql.append(" delete from "+_table+"  \n");
    knsql.append("  where s_referid = ?referid \n");
    knsql.append("    and s_confirmflag = '0' \n");
    knsql.setParameter("referid",referid);
    knsql.printSQL();
    knsql.printParameter();
    return knsql.executeUpdate(conn);
  }

  /**
   * A null set returns 0. For each row, the refer id is deleted from all 15 tables in list order
   * and the counts are summed; for example, a refer id with 2 jcustcode rows and 1 jcust row adds
   * at least 3. The set is closed here, so the caller must not read it afterwards.
   */
  private int deleteTransaction(Connection conn, ResultSet rs) throws Exception
  {
    int res=0;
    if(rs != null){
      while(rs.next()){
        String referid = rs.getString("s_referid");
        Trace.info("================================== Delete data refer ["+referid+"] ==================================");
        String tableList = "JCUSTCODE,JCUSTINFO,JCUSTINFO2,JCUST,JRELACUSTPSN,JCUSTPSN,JCUSTPSNADDR,JCUSTADDR,JCUSTASSET,JACC,JACCSTATUS,JACCPAYMENT,JPORTAL_TPA,JCUSTCREDIT,JTACR";
        StringTokenizer token = new StringTokenizer(tableList,",");
        while(token.hasMoreTokens()){
          String _table = token.nextToken();
          res += deleteData(conn,referid,_table);
        }
        Trace.info("=====================================================================================================");
      }
      rs.close();
      return res;
    }else
      return res;
  }

  /**
   * The join matches on both s_referid and s_custcode. A refer id that appears in several matching
   * pairs comes back more than once and is deleted again, and each later pass adds 0 because its
   * '0' rows are already gone.
   */
  private ResultSet getUnconfirmTransaction(Connection conn, java.sql.Date _pdate) throws Exception
  {
    KnSQL knsql = new KnSQL(this);
    knsql.append(" select distinct * from jcustcode a,jcust b where a.s_confirmflag='0' and a.s_referprog='SBFE027'  \n");
    knsql.append("    and a.s_editdate = ?postdate \n");
    knsql.append("    and a.s_referid = b.s_referid \n");
    knsql.append("    and a.s_custcode=b.s_custcode \n");
    knsql.setParameter("postdate",_pdate);
    knsql.printSQL();
    knsql.printParameter();
    return knsql.executeQuery(conn);    
  }
  
  public String fetchVersion()
  {
    return super.fetchVersion() + SBFP190.class + "=$Revision: 1.1 $\n";
  }

  public String getInformation()
  {
    return "Post of SBFP190";
  }

  /**
   * The deleted count is only traced, and post always returns 0.
   */
  public int post(Connection privateConnection, Connection centerConnection, String userid, String userbranch) throws Exception
  {
    if(getPostdate() == null)
      setPostdate(PS.KNDATE);
    Trace.info("PostDate :"+getPostdate());
    ResultSet rs = getUnconfirmTransaction(privateConnection,getPostdate());
    int res = deleteTransaction(privateConnection,rs);
    Trace.debug(this,res+" Transaction deleted...");
    log("After process : SBFP190");
    return 0;
  }
}
