/*
 * Looks up per-share and per-customer rates during posting: a commission rate from tsc, a factor
 * from tbis keyed by share type and customer type, and a factor from tpsv returned as a fraction.
 * optimize must run before the lookups: it fills a temporary share table from tst joined to tmst
 * and loads the tpsv rows in force on the post date into a shared map stored under "temptpsv".
 * Each public lookup keeps its last arguments and result in the G_ fields and returns that result
 * again when called with the same arguments. initial stores the post system values and rebuilds
 * the stock library.
 */
package com.fs.sba.sub;

import com.fs.bean.ctrl.TemporaryTable;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.struct.TPSV;
import com.fs.sba.template.SBAPostUnit;
import com.fs.sba.util.DataManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class SBTT300S1 extends SBAPostUnit {

  /**
   * initial replaces this with a library built from the global bean and the post system values.
   */
  private StockLibrary stlib = new StockLibrary();

  private String G_msg = "";
  /**
   * Set to placeholders by prepareTCC2 during initial.
   */
  BigDecimal G_closeprice = BigDecimal.ZERO;
  String G_sharecode = "";
  Date G_closedate = null;

  /**
   * One-entry cache for find_bis_rate: the last share, customer and date, with the rate they
   * produced.
   */
  BigDecimal G_bisrate = null;
  String G_bissharecode = null;
  String G_biscustcode = null;
  Date G_bisdate = null;

  /**
   * One-entry cache for find_pledgerisk, keyed on all five arguments; G_pledgerisk holds the value
   * after division by ONE_HUNDRED.
   */
  String G_pledgesharecode = null;
  String G_pledgecustacct = null;
  String G_pledgecustcode = null;
  Date   G_pledgedate = null;
  String G_pledgeflag = null;
  BigDecimal G_pledgerisk = null;

  /**
   * One-entry cache for get_commrate, keyed on share, customer type and date.
   */
  String G_commsharecode = null;
  String G_commcusttype = null;
  Date   G_commdate = null;
  BigDecimal G_commrate = null;

  public SBTT300S1() {
    this(null);
  }

  public SBTT300S1(GlobalBean global) {
    super("SBTP300S1");
    setGlobalBean(global);
  }

  /**
   * Builds one row per share with close price, close date, commission type, tbis share type and
   * market, then indexes it on s_sharecode for the per-share lookups. Later methods find the table
   * again through getTableName("temp_share_table") rather than through this return value.
   */
  private String createShareTable(Connection conn)throws Exception{
    //建立临时表
    TemporaryTable t = createTemporaryTable("temp_share_table");
    t.addSchema("s_sharecode", Types.VARCHAR,30);
    t.addSchema("s_closeprice",Types.DECIMAL,20,6);
    t.addSchema("s_closedate", Types.DATE);
    t.addSchema("s_commissiontype",Types.VARCHAR,3);
    t.addSchema("s_bissharetype",Types.SMALLINT);
    t.addSchema("s_xchgmkt",Types.VARCHAR,3);
    t.setCollate(getCollate());
    String tablename = t.create(conn);
    KnSQL knsql = new KnSQL(this);
    knsql.append("insert into " + tablename + " ");
    knsql.append("select a.s_sharecode,a.s_closeprice,a.s_closedate,b.s_commissiontype, ");
    knsql.append("b.s_bissharetype,b.s_xchgmkt ");
    knsql.append("from tst a,tmst b ");
    knsql.append("where a.s_shareid = b.s_shareid ");
    // The inner join drops any share without a tmst row, so find_bis_rate returns zero and
    // get_commrate finds no rate for such a share.
    knsql.executeUpdate(conn);
    knsql.clear();
    knsql.append("create index temp_share_table_idx1 on " + tablename + "(s_sharecode) ");
    knsql.executeUpdate(conn);
    return tablename;
  }

  /**
   * Loads the tpsv rows in force on _pdate (s_effdate <= _pdate <= s_enddate) into a map keyed
   * "custacct-custcode-sharecode". For example, account "0", customer "00000000" and share "ABC"
   * give the key "0-00000000-ABC". If two rows share a key, the row read last wins.
   */
  private void createTPSV(Connection conn,java.sql.Date _pdate)throws Exception{
    Map datamap = (Map)DataManager.get("temptpsv");
    if (datamap==null){
      datamap = new HashMap();
      DataManager.put("temptpsv",datamap);
    }
    // The map is kept in DataManager across calls, so it is emptied here to drop rows loaded for
    // an earlier date.
    datamap.clear();
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_custacct,s_custcode,s_sharecode,s_valuefactor,s_effdate ");
    knsql.append("from tpsv ");
    knsql.append("where s_effdate <= ?pdate ");
    knsql.append("and s_enddate >= ?pdate ");
    knsql.setParameter("pdate",_pdate);
    ResultSet rs = knsql.executeQuery(conn);
    while(rs.next()) {
      TPSV t = new TPSV();
      t.fetchResult(rs);
      datamap.put(t.s_custacct+"-"+t.s_custcode+"-"+t.s_sharecode,t);
    }
    close(rs);
  }

  private void prepareTCC2(Connection conn) throws Exception {
    // Placeholder values; nothing else in this class reads them.
    G_sharecode = "xx";
    G_closeprice = BigDecimal.ZERO;
  }

  /** 查询保证金比例
   * @param conn Connection
   * @param _sharecode String
   * @param _custacct String
   * @param _custcode String
   * @param _pdate Date
   * @return BigDecimal
   * @throws Exception
   */
  private BigDecimal selectTPSV(Connection conn, String _sharecode, String _custacct,
                        String _custcode, Date _pdate) throws Exception {
          // Reads only the map filled by createTPSV, so conn and _pdate are not used here; the
          // date filter was applied when the map was loaded. Returns null when the map was never
          // loaded or the key is absent, and find_pledgerisk takes null to mean "try the next
          // fallback".
          Map datamap = (Map)DataManager.get("temptpsv");
          if (datamap!=null){
                  TPSV t = (TPSV)datamap.get(_custacct+"-"+_custcode+"-"+_sharecode);
                  if (t!=null)return t.s_valuefactor;
          }
          return null;
  }

  //建立临时的佣金比例表
  void create_temp_share_rate(Connection conn,Date _pdate)throws Exception{
    // Writes every tsc rate in force by _pdate for each share's commission type to
    // temp_share_rate.dat, newest first. The temporary share table must already exist.
    String tabname = getTableName(conn,"temp_share_table");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select a.s_sharecode,c.s_sharecommtype,c.s_commrate,c.s_effdate,c.s_custcommtype ");
    knsql.append("from "+tabname+" a,tsc c ");
    knsql.append("where a.s_commissiontype = c.s_sharecommtype ");
    knsql.append("and c.s_effdate <= ?s_effdate ");
    knsql.append("order by c.s_effdate desc ");
    knsql.setParameter("s_effdate",_pdate);
    writeDataSet(knsql.executeQuery(conn),"temp_share_rate.dat");
  }

  //保存 CUSTINFO的临时表
  void prepareCUSTINFO(Connection conn,Connection refconn,Date _pdate)throws Exception{
    // Writes every customer's business type, read through refconn, and every tbis row in force by
    // _pdate, read through conn, to two data files.
    KnSQL sql = new KnSQL(this);
    sql.append("select s_custcode,s_businesstype from tcustinfo2 ");
    writeDataSet(sql.executeQuery(refconn), "table_tcustinfo2.dat");

    sql.clear();
    sql.append("select s_effdate,s_bissharetype,s_biscusttype,s_bisvaluefactor from tbis ");
    sql.append("where s_effdate <= ?pdate ");
    sql.setParameter("pdate",_pdate);
    writeDataSet(sql.executeQuery(conn), "table_tbis.dat");
  }

  public String fetchVersion() {
    // Appends this class's revision tag to the parent's version text.
    return super.fetchVersion() + SBTT300S1.class +
        "=$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Returns ZERO when the share is not in temp_share_table or no tbis row matches. A customer
   * missing from tcustinfo2 is matched with an empty customer type. When several tbis rows match,
   * the one with the newest effective date is used.
   */
  public BigDecimal find_bis_rate(Connection conn,Connection refconn,String _sharecode,String _custcode,Date _pdate)throws Exception{
	    // A cache hit returns the stored result, including a stored ZERO, so repeated misses do
	    // not query again.
	    if(fsutil.eq(G_bissharecode,_sharecode) && fsutil.eq(G_biscustcode,_custcode) && fsutil.eq(G_bisdate,_pdate)){
	    	return G_bisrate;
	    }
	    BigDecimal result = BigDecimal.ZERO;
	    
	    KnSQL sql = new KnSQL(this);
	    
	    //先找份额类别
	    String sharetable = getTableName(conn, "temp_share_table");
	    
	    sql.append("select s_bissharetype from " + sharetable + " ");
	    sql.append("where s_sharecode = ?sharecode ");
	    sql.setParameter("sharecode", _sharecode);
	    ResultSet rs = sql.executeQuery(conn);
	    // Only the first matching share row is used; its s_bissharetype is read later while rs is
	    // still open.
	    if(rs.next()){
	    	//找客户类别
	    	sql.clear();
	    	sql.append("select s_businesstype from tcustinfo2 ");
	    	sql.append("where s_custcode = ?custcode ");
	    	sql.setParameter("custcode", _custcode);
	    	ResultSet rs_cust = sql.executeQuery(refconn);
	    	String biscusttype = "";
	    	if(rs_cust.next()){
	    		biscusttype = rs_cust.getString("s_businesstype");
	    	}
	    	rs_cust.close();
	    	
	    	//找费率
	    	sql.clear();
	    	sql.append("select s_effdate,s_bisvaluefactor from tbis ");
	    	sql.append("where s_effdate <= ?pdate ");
	    	sql.append("and s_bissharetype = ?bissharetype ");
	    	sql.append("and s_biscusttype = ?biscusttype ");
	    	sql.append("order by s_effdate desc ");
	    	sql.setParameter("pdate", _pdate);
	    	// Reads from the outer result set, which stays open until the tbis query is done.
	    	sql.setParameter("bissharetype", rs.getString("s_bissharetype"));
	    	sql.setParameter("biscusttype", biscusttype);
	    	ResultSet rs_tbis = sql.executeQuery(conn);
	    	if(rs_tbis.next()){
	    		result = rs_tbis.getBigDecimal("s_bisvaluefactor");
	    	}
	    	rs_tbis.close();
	    }
	    rs.close();
	    // The cache is updated even when the result is ZERO.
	    G_bissharecode = _sharecode;
	    G_biscustcode = _custcode;
	    G_bisdate = _pdate;
	    G_bisrate = result;
	    return result;
  }

  /** 找保证金比例
   * @param conn Connection
   * @param _sharecode String
   * @param _custacct String
   * @param _custcode String
   * @param _pdate Date
   * @param _flag String
   * @return BigDecimal
   * @throws Exception
   */
  public BigDecimal find_pledgerisk(Connection conn, String _sharecode, String _custacct,
                                        String _custcode, Date _pdate, String _flag) throws
      Exception {
      // _flag is part of the cache key because it decides what happens when every lookup misses.
      if (fsutil.eq(G_pledgesharecode,_sharecode) && fsutil.eq(G_pledgecustacct,_custacct) && fsutil.eq(G_pledgecustcode,_custcode) && fsutil.eq(G_pledgedate,_pdate) && fsutil.eq(G_pledgeflag,_flag)) {
      return G_pledgerisk;
    }
    // A market code of "1" selects one market key and every other code selects the other. The
    // market key stands in for the share code in the fallback lookups.
    SharecodeContent share = stlib.getSharecodeInfo(conn, _sharecode);
    String _xchgmkt = share.getXchgmkt();
    String _mktname = null;
    BigDecimal _valuefactor = BigDecimal.ZERO;
    String _custcode_tmp = "00000000";
    if (fsutil.eq(_xchgmkt, "1")) {
      _mktname = "000SET";
    }
    else {
      _mktname = "000BSDC";
    }
    //查询  份额代码，客户账户，客户 1
    _valuefactor = selectTPSV(conn, _sharecode, _custacct, _custcode, _pdate);
    //未找到
    if (_valuefactor == null) {
      //查询 市场 股票代码，客户账户，客户 2
      _valuefactor = selectTPSV(conn, _mktname, _custacct, _custcode, _pdate);
      if (_valuefactor == null) {
        //。。。 股票代码，客户账户，默认 3
        _valuefactor = selectTPSV(conn, _sharecode, _custacct, _custcode_tmp, _pdate);
        if (_valuefactor == null) {
          //。。。市场代码，客户账户，默认 4
          _valuefactor = selectTPSV(conn, _mktname, _custacct, _custcode_tmp, _pdate);
          if (_valuefactor == null) {
            //。。。股票代码，0，客户默认 5
            String _custacct_tmp = "0";
            _valuefactor = selectTPSV(conn, _sharecode, _custacct_tmp, _custcode_tmp, _pdate);
            if (_valuefactor == null) {
              //。。。市场代码，0，客户默认 6
              _valuefactor = selectTPSV(conn, _mktname, _custacct_tmp, _custcode_tmp, _pdate);
              if (_valuefactor == null) {
                // When every lookup misses, flag "1" falls back to ONE_HUNDRED; any other flag
                // logs the missing key and aborts the run.
                if (fsutil.eq(_flag, "1")) {
                  _valuefactor = ONE_HUNDRED;
                }
                else {
                  G_msg = "Not found Share[" + _sharecode + "] custacct [" + _custacct + "] Account [" + _custcode + "] Eff.Date [" + _pdate + "] in TPSV";
                  dumpLog(G_msg);
                  abort();
                }
              }
            }
          }
        }
      }
    }
    G_pledgesharecode = _sharecode;
    G_pledgecustacct = _custacct;
    G_pledgecustcode = _custcode;
    G_pledgedate = _pdate;
    G_pledgeflag = _flag;
    // The tpsv factor is stored as a percentage, so it is divided by ONE_HUNDRED before caching
    // and returning.
    G_pledgerisk = _valuefactor.divide(ONE_HUNDRED);
    return G_pledgerisk;
  }

  public BigDecimal get_commrate(Connection conn, String _sharecode, String _custtype, Date _pdate) throws Exception {
    if (fsutil.eq(G_commsharecode,_sharecode) && fsutil.eq(G_commcusttype,_custtype) && fsutil.eq(G_commdate,_pdate)) {
      return G_commrate;
    }
    BigDecimal result = BigDecimal.ZERO;
    // Joins the share's commission type to the tsc rows for the given customer commission type
    // that are in force by _pdate. The rows are ordered newest first, so only the latest rate is
    // read, and ZERO is returned when none match.
    String tabname = getTableName(conn,"temp_share_table");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select c.s_commrate,c.s_effdate ");
    knsql.append("from " + tabname + " a,tsc c ");
    knsql.append("where a.s_sharecode = ?s_sharecode ");
    knsql.append("and a.s_commissiontype = c.s_sharecommtype ");
    knsql.append("and c.s_custcommtype = ?s_custcommtype ");
    knsql.append("and c.s_effdate <= ?s_effdate ");
    knsql.append("order by c.s_effdate desc ");
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_custcommtype",_custtype);
    knsql.setParameter("s_effdate",_pdate);
    ResultSet rs = knsql.executeQuery(conn);
    if (rs!=null && rs.next()){
	    result  = rs.getBigDecimal("s_commrate");
    }
    rs.close();
    G_commsharecode = _sharecode;
    G_commcusttype = _custtype;
    G_commdate = _pdate;
    G_commrate = result;
    return result;
  }

  public void initial(Connection conn, PostSystemValue _ps) throws Exception {
    PS = _ps;
    // PS is assigned first because the new library is built from it.
    stlib = new StockLibrary(getGlobal(), PS);
    stlib.obtain(this);
    prepareTCC2(conn);
  }

  public void optimize(Connection conn,Connection refconn,Map transientVar,String userid,String userbranch) throws Exception {
    // Must run before find_bis_rate, get_commrate and find_pledgerisk, which read the share table
    // and the tpsv map built here. refconn, transientVar and the user arguments are not used.
    createShareTable(conn);
    createTPSV(conn,getPostdate());
  }
}
