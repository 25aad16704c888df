/*
 * Stages holding rows in a temporary copy of dtmg and writes them back to dtmg in grouped form.
 * optimize creates temp_dtmg with dtmg's layout, and insertDTMG adds staged rows to it. deleteDTMG
 * removes dtmg rows for a post date, an account range and a custacct class, and groupDTMG sums the
 * staged rows into dtmg. The two-argument deleteDTMG takes its account range from the fromaccount
 * and toaccount properties.
 */
package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.Map;

public class SBTT300S3 extends SBAPostUnit {

  private String G_msg = "";

  public SBTT300S3() {
    this(null);
  }

  public SBTT300S3(GlobalBean global) {
    super("SBTP300S3");
    setGlobalBean(global);
  }

  private void createDTMGTemp(Connection conn) throws Exception {
    // read copies dtmg's column definitions, so the staging table starts empty with the same
    // columns in the same order.
    TemporaryTable t = createTemporaryTable("temp_dtmg");
    t.read(conn, "dtmg");
    t.create(conn);
  }

  /**
   * Intentionally empty; initial still calls it.
   */
  private void prepareTCC2(Connection conn) throws Exception {
  }

  public void optimize(Connection conn, Connection refconn, Map transientVar,
		  String userid, String userbranch) throws Exception {
	  createDTMGTemp(conn);
  }

  /** 删除指定帐户范围的 DTMG数据
   * @param conn Connection
   * @param _custacct String
   * @param _pdate Date
   * @param _faccount String
   * @param _taccount String
   * @throws Exception
   */
  public void deleteDTMG(Connection conn, String _custacct, Date _pdate, String _faccount, String _taccount) throws Exception {
    KnSQL knsql = new KnSQL(this);
    knsql.append("delete from dtmg ");
    knsql.append("where s_postdate = ?s_postdate ");
    // Equal bounds use an equality test; otherwise BETWEEN matches both bounds inclusively.
    // s_taccount is bound only in the range branch because only that query names it.
    if(_faccount.equals(_taccount)){
    	knsql.append("and s_account = ?s_faccount ");
    }else{
    	knsql.append("and s_account between ?s_faccount and ?s_taccount ");
    	knsql.setParameter("s_taccount", _taccount);
    }
    knsql.setParameter("s_faccount", _faccount);
    // custacct "6" deletes only rows whose s_custacct is '6'; any other value deletes every row
    // except those.
    if(fsutil.eq(_custacct,"6")){
        knsql.append("and s_custacct  = '6' ");
    }else{
        knsql.append("and s_custacct <> '6' ");
    }
    knsql.setParameter("s_postdate", _pdate);
    knsql.executeUpdate(conn);
  }

  /** 按属性中的帐户范围删除 DTMG数据
   * @param conn Connection
   * @param _custacct String
   * @param _pdate Date
   * @throws Exception
   */
  public void deleteDTMG(Connection conn, String _custacct, Date _pdate) throws Exception {
    // Both bounds come from properties, so setFromaccount and setToaccount must be called first.
    deleteDTMG(conn,_custacct,_pdate, getFromaccount(), getToaccount());
  }

  public String fetchVersion() {
    return super.fetchVersion() + SBTT300S3.class + "=$Revision: FS-20131218-103040 $\n";
  }

  public String getFromaccount() {
    return getProperty("fromaccount");
  }

  public String getToaccount() {
    return getProperty("toaccount");
  }

  public void groupDTMG(Connection conn) throws Exception {
    // Rows whose purpose is not '09' collapse into one row per key with purpose '00', while '09'
    // rows are grouped separately and keep their purpose. Close price is part of the key, so one
    // holding at two prices gives two rows. For example, two rows for the same holding and price
    // with purposes '01' and '02' and units 100 and 50 become one '00' row with 150 units. A row
    // with a null s_purpose fails both conditions and is not copied.
    G_msg = "Start Group DTMG "+BeanUtility.getCurrentTimestamp();
    log(G_msg);
    String tabname = getTableName(conn, "temp_dtmg");
    KnSQL knsql = new KnSQL(this);
    // Inserts into the permanent dtmg, so rows already there for the same keys are not replaced;
    // deleteDTMG clears a range beforehand.
    knsql.append("insert into dtmg ");
    knsql.append("select s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,'00' s_purpose, ");
    knsql.append("       s_closeprice,sum(s_unit) s_unit,sum(s_mktval) s_mktval,sum(s_mkt_pledgem) s_mkt_pledgem, ");
    knsql.append("       sum(s_mkt_pledgef) s_mkt_pledgef,sum(s_mktright) s_mktright ");
    knsql.append("  from " + tabname + " ");
    knsql.append(" where s_purpose <> '09' ");
    knsql.append(" group by s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_closeprice ");
    knsql.append(" union all ");
    knsql.append("select s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose, ");
    knsql.append("       s_closeprice,sum(s_unit) s_unit,sum(s_mktval) s_mktval,sum(s_mkt_pledgem) s_mkt_pledgem, ");
    knsql.append("       sum(s_mkt_pledgef) s_mkt_pledgef,sum(s_mktright) s_mktright ");
    knsql.append("  from " + tabname + " ");
    knsql.append(" where s_purpose = '09' ");
    knsql.append(" group by s_postdate,s_xchgmkt,s_custacct,s_custcode,s_account,s_sharecode,s_purpose,s_closeprice ");
    knsql.executeUpdate(conn);
    G_msg = "End Group DTMG "+BeanUtility.getCurrentTimestamp();
    log(G_msg);
  }

  /** 初始化
   * @param conn Connection
   * @param _ps PostSystemValue
   * @throws Exception
   */
  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    // Only stores the post system values; there is nothing else to prepare.
    prepareTCC2(conn);
  }

  /**
   * 插入数据
   * @param conn Connection
   * @param _postdate Date
   * @param _xchgmkt String
   * @param _custacct String
   * @param _custcode String
   * @param _account String
   * @param _sharecode String
   * @param _purpose String
   * @param _closeprice BigDecimal
   * @param _unit BigDecimal
   * @param _mktval BigDecimal
   * @param _mkt_pledgem BigDecimal
   * @param _mkt_pledgef BigDecimal
   * @param _mktright BigDecimal
   * @throws Exception
   */
  public void insertDTMG(Connection conn,Date _postdate,String _xchgmkt,String _custacct,String _custcode,
                          String _account,String _sharecode,String _purpose,BigDecimal _closeprice,BigDecimal _unit,BigDecimal _mktval,
                          BigDecimal _mkt_pledgem,BigDecimal _mkt_pledgef,BigDecimal _mktright)throws Exception{
    String tabname = getTableName(conn, "temp_dtmg");
    KnSQL knsql = new KnSQL(this);
    // No column list is given, so the values must follow dtmg's column order, which the staging
    // table copied.
    knsql.append("insert into " + tabname + " values (?s_postdate,?s_xchgmkt,?s_custacct,?s_custcode,?s_account,");
    knsql.append("?s_sharecode,?s_purpose,?s_closeprice,?s_unit,?s_mktval,");
    knsql.append("?s_mkt_pledgem,?s_mkt_pledgef,?s_mktright) ");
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

  public void setFromaccount(String _fromaccount) {
    // Sets the lower account bound used by the two-argument deleteDTMG.
    setProperty("fromaccount",_fromaccount);
  }

  public void setToaccount(String _toaccount) {
    // Sets the upper account bound used by the two-argument deleteDTMG.
    setProperty("toaccount",_toaccount);
  }

}
