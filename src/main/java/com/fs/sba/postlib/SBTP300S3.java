/*
 * Stages holding rows in an empty working copy of dtmg and then aggregates them into dtmg.
 * optimize creates the copy, insertDTMG adds one row at a time to it, and groupDTMG sums the
 * staged rows into dtmg, so optimize must run before either of them. Ex_DelDTMG removes one
 * posting date's dtmg rows, narrowed by the optional account range held in properties and by the
 * custacct group. initial only stores the posting values.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.Map;

public class SBTP300S3 extends SBAPostUnit
{
  private String G_msg = "";

  public SBTP300S3()
  {
    this(null);
  }

  public SBTP300S3(GlobalBean _global)
  {
    super("SBTP300S3");
    setGlobalBean(_global);
  }

  /**
   * The condition 1 = 2 matches no row, so the copy gets dtmg's columns with no data. Informix
   * takes INTO TEMP at the end of the statement, and other databases take SELECT INTO before FROM.
   */
  private void createDTmgTemp(Connection conn) throws Exception {

    Trace.info(this,">>>> createDTmgTemp : "+conn);

    boolean informix = KN0001.isINFORMIX(conn);

    String dtmgtemp = getTableName(conn,"dtmgtemp");

    KnSQL knsql = new KnSQL(this);
    knsql.append("select * ");
    if (!informix) {
      knsql.append("into "+dtmgtemp);
    }
    knsql.append("  from dtmg ");
    knsql.append(" where 1 = 2 ");
    if (informix) {
      knsql.append("into temp "+dtmgtemp+" with no log");
    }

    knsql.executeUpdate(conn);
  }

  /**
   * Does nothing here, though initial still calls it.
   */
  private void prepareTCC2(Connection conn) throws Exception {
  }

  // Builds the working DTMG table
  public void optimize(Connection conn,Connection refconn,Map transientVar,String userid,String userbranch) throws Exception {
    createDTmgTemp(conn);
  }

  /**
   * A _custacct of "6" deletes only custacct '6' rows, and any other value deletes every row
   * except those. A null or blank bound leaves that end of the range open; for example,
   * fromaccount "100" with toaccount blank adds only s_account >= '100'.
   */
  public void Ex_DelDTMG(Connection conn,String _custacct,Date _pdate) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from dtmg ");
    knsql.append(" where s_postdate = ?s_postdate ");
    if(getFromaccount() != null && !getFromaccount().trim().equals("")) {
      knsql.append(" and s_account >= ?fromaccount ");
      knsql.setParameter("fromaccount",getFromaccount());
    }
    if(getToaccount() != null  && !getToaccount().trim().equals("")) {
      knsql.append(" and s_account <= ?toaccount ");
      knsql.setParameter("toaccount",getToaccount());
    }
    if (fsutil.eq(_custacct,"6")) {
      knsql.append(" and s_custacct  = '6' ");
    } else {
      knsql.append(" and s_custacct <> '6' ");
    }
    knsql.setParameter("s_postdate",_pdate);
    knsql.executeUpdate(conn);
  }

  /**
   * Appends this class's revision entry to the inherited version string.
   */
  public String fetchVersion() {
    return super.fetchVersion() + SBTP300S3.class + "=" + "$Revision: FS-20131218-103040 $\n";
  }
  
  /**
   * Reads the lower account bound that Ex_DelDTMG applies, stored as a property under
   * "fromaccount".
   */
  public String getFromaccount() {
    return getProperty("fromaccount");
  }

  public String getToaccount() {
    return getProperty("toaccount");
  }

  /**
   * Rows of every purpose except '09' are merged under purpose '00', while '09' rows keep their
   * own group. For example, staged rows for one account and share at one close price with purposes
   * '01' and '02' and units 100 and 50 become a single '00' row with unit 150. Rows that differ in
   * close price stay separate. The insert names no columns, so the select list must follow dtmg's
   * column order.
   */
  public void groupDTMG(Connection conn) throws Exception {
     
    G_msg = "Start Group DTMG " + BeanUtility.getCurrentTimestamp();
    log(G_msg);

    String tabname = getTableName(conn,"dtmgtemp");
    KnSQL knsql = new KnSQL(this);
  
    // insert into DTMG s_purpose in ('00','09'),
    knsql.append("insert into dtmg ");
    knsql.append("select s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,'00' s_purpose, ");
    knsql.append("       s_closeprice,sum(s_unit) s_unit,sum(s_mktval) s_mktval,sum(s_mkt_pledgem) s_mkt_pledgem, ");
    knsql.append("       sum(s_mkt_pledgef) s_mkt_pledgef,sum(s_mktright) s_mktright ");
    knsql.append("  from "+tabname+" ");
    knsql.append(" where s_purpose <> '09' ");
    knsql.append(" group by s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_closeprice ");
    knsql.append(" union all ");
    knsql.append("select s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("       s_closeprice,sum(s_unit) s_unit,sum(s_mktval) s_mktval,sum(s_mkt_pledgem) s_mkt_pledgem, ");
    knsql.append("       sum(s_mkt_pledgef) s_mkt_pledgef,sum(s_mktright) s_mktright ");
    knsql.append("  from "+tabname+" ");
    knsql.append(" where s_purpose = '09' ");
    knsql.append(" group by s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_closeprice ");

    knsql.executeUpdate(conn);

    G_msg = "End Group DTMG " + BeanUtility.getCurrentTimestamp();
    log(G_msg);
  }

  public void initial(Connection conn,PostSystemValue _ps) throws Exception {
    PS = _ps;
    prepareTCC2(conn);
  }

  /**
   * Values are given by position with no column list, so the thirteen parameters must follow the
   * column order that the working copy took from dtmg.
   */
  public void insertDTMG(Connection conn,Date _postdate,String _xchgmkt,String _custacct,String _custcode,String _account,
		                 String _sharecode,String _purpose,BigDecimal _closeprice,BigDecimal _unit,BigDecimal _mktval,
		                 BigDecimal _mkt_pledgem,BigDecimal _mkt_pledgef,BigDecimal _mktright) throws Exception {
    String tabname = getTableName(conn,"dtmgtemp");
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into "+tabname+" values (?s_postdate,?s_xchgmkt,?s_custacct,?s_custcode,?s_account, ");
    knsql.append("                             ?s_sharecode,?s_purpose,?s_closeprice,?s_unit,?s_mktval, ");
    knsql.append("                             ?s_mkt_pledgem,?s_mkt_pledgef,?s_mktright) ");

    knsql.setParameter("s_postdate",_postdate);
    knsql.setParameter("s_xchgmkt",_xchgmkt);
    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);
    knsql.setParameter("s_account",_account);
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_purpose",_purpose);
    knsql.setParameter("s_closeprice",_closeprice);
    knsql.setParameter("s_unit",_unit);
    knsql.setParameter("s_mktval",_mktval);
    knsql.setParameter("s_mkt_pledgem",_mkt_pledgem);
    knsql.setParameter("s_mkt_pledgef",_mkt_pledgef);
    knsql.setParameter("s_mktright",_mktright);            

    knsql.executeUpdate(conn);
  }

  /**
   * Stored as a property and read back by Ex_DelDTMG through getFromaccount.
   */
  public void setFromaccount(String _fromaccount) {
    setProperty("fromaccount",_fromaccount);
  }

  /**
   * Stored as a property and read back by Ex_DelDTMG as the upper account bound.
   */
  public void setToaccount(String _toaccount) {
    setProperty("toaccount",_toaccount);
  }
  
  
  
}
