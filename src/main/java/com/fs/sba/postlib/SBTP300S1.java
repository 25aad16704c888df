/*
 * Answers per-share and per-customer pricing questions during posting: the latest close price, a
 * business-type value factor, a pledge risk and a commission rate. Each is read from database
 * tables and held in a one-entry cache keyed by the last arguments. optimize builds the working
 * share table from tst joined with tmst, and several lookups read that table, so it must be built
 * first on the same connection. initial sets the posting values and resets the close-price cache,
 * and get_closeprice reads PS.KNDATE, so initial must also come first. The public lookups are
 * synchronized, which keeps each cache's key and value fields consistent between calls on one
 * instance.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Map;

public class SBTP300S1 extends SBAPostUnit
{
  /**
   * Replaced in initial by a library bound to the global bean; find_pledgerisk uses it to read the
   * share's exchange market.
   */
  private StockLibrary stlib = new StockLibrary();

  /**
   * Holds the last not-found message that find_pledgerisk built before it logged and aborted.
   */
  private String G_msg = "";

  /**
   * Close-price cache: the price read for G_sharecode, while G_closedate is the date of the last
   * call and not necessarily the date the price was read for.
   */
  BigDecimal G_closeprice = BigDecimal.ZERO;
  String G_sharecode = "";
  Date G_closedate = null;
  /**
   * Business-type factor cache, filled by find_bis_rate; a zero result is cached like any other.
   */
  BigDecimal G_bisrate = null;
  String G_bissharecode = null;
  String G_biscustcode = null;
  Date G_bisdate = null;
  //for find_pledgerisk
  String G_pledgesharecode = null;
  String G_pledgecustacct = null;
  String G_pledgecustcode = null;
  Date G_pledgedate = null;
  String G_pledgeflag = null;
  BigDecimal G_pledgerisk = null;
  
  /**
   * Commission-rate cache, filled by get_commrate.
   */
  String G_commsharecode = null;
  String G_commcusttype = null;
  Date G_commdate = null;
  BigDecimal G_commrate = null;
  
  public SBTP300S1()
  {
    this(null);
  }

  public SBTP300S1(GlobalBean _global)
  {
    super("SBTP300S1");
    setGlobalBean(_global);
  }

  /**
   * Takes the first row in descending date order, so the result is the latest close on or before
   * _pdate. It is zero when the share has no such row, and null when the stored price is null.
   */
  private BigDecimal C_ClosePrice(Connection conn,String _sharecode,Date _pdate) throws Exception {
    BigDecimal result = BigDecimal.ZERO;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_closeprice,s_closedate ");
    knsql.append("from tsp ");
    knsql.append(" where s_sharecode  = ?s_sharecode ");
    knsql.append("   and s_closedate <= ?s_closedate ");
    knsql.append(" order by s_closedate desc ");

    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_closedate",_pdate);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs != null && rs.next()) {
      result = rs.getBigDecimal("s_closeprice");
      
    }
    rs.close();
    return result;
  }
  
  /**
   * Reads the price held in the working share table, with no date condition; zero when the share
   * is absent.
   */
  private BigDecimal  C_ClosePrice_TST(Connection conn,String _sharecode) throws Exception 
  {
    BigDecimal result = BigDecimal.ZERO;
    String tabname = getTableName(conn,"share_table");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_closeprice,s_closedate ");
    knsql.append("from "+tabname+" ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
  
    knsql.setParameter("s_sharecode",_sharecode);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs != null && rs.next()) {
      result = rs.getBigDecimal("s_closeprice");
    }
    rs.close();
    return result;
  }

  /**
   * Returns null rather than zero when no row's effective window covers _pdate, and that null
   * drives the fallback chain in find_pledgerisk. If several rows match, the first one returned is
   * used.
   */
  private BigDecimal C_SelTPSV(Connection conn,String _sharecode,String _custacct,String _custcode,Date _pdate) throws Exception {
    BigDecimal result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append("select s_valuefactor ");
    knsql.append("  from tpsv ");
    knsql.append(" where s_sharecode = ?s_sharecode ");
    knsql.append("   and s_custacct  = ?s_custacct ");
    knsql.append("   and s_custcode  = ?s_custcode ");
    knsql.append("   and s_effdate  <= ?pdate ");
    knsql.append("   and s_enddate  >= ?pdate ");

    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_custacct",_custacct);
    knsql.setParameter("s_custcode",_custcode);
    knsql.setParameter("pdate",_pdate);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs != null && rs.next()) {
      result = rs.getBigDecimal("s_valuefactor");      
    }
    rs.close();
    return result;
  }

  private String createShareTable(Connection conn) throws Exception {
    // Informix takes the INTO TEMP clause at the end of the statement, while other databases take
    // SELECT INTO before FROM, so the clause is placed on one side of the FROM list or the other.
    boolean informix = KN0001.isINFORMIX(conn);
    String sharetable = getTableName(conn,"share_table");
    
    try {
      KnSQL knsql = new KnSQL(this);
      knsql.append("select a.s_sharecode,a.s_closeprice,a.s_closedate,b.s_commissiontype, ");
      knsql.append("       b.s_bissharetype,s_xchgmkt ");

      if (!informix) {
        knsql.append("into "+sharetable);
      }
      knsql.append("  from tst a,tmst b ");
      knsql.append(" where a.s_shareid = b.s_shareid ");
      if (informix) { 
        knsql.append("into temp "+sharetable+" with no log");
      }
      knsql.executeUpdate(conn);
      knsql.clear();

      // The index on share code serves the many single-share lookups made against this table.
      knsql.append("create index shidx_temp on "+sharetable+"(s_sharecode) ");
      knsql.executeUpdate(conn);
    
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return sharetable;
  }

  private void prepareTCC2(Connection conn) throws Exception {
    // "xx" makes the first get_closeprice call miss the cache for any other share code, so it
    // reads the price.
    G_sharecode = "xx";
    G_closeprice = BigDecimal.ZERO;
  }

  // Builds the working share table
  public void optimize(Connection conn,Connection refconn,Map transientVar,String userid,String userbranch) throws Exception {
    // The lookups ask getTableName for "share_table" on the same connection, so they read the
    // table created here.
    createShareTable(conn);
  }

  /**
   * Appends this class's revision entry to the inherited version string.
   */
  public String fetchVersion() {
    return super.fetchVersion() + SBTP300S1.class + "=" + "$Revision: FS-20131218-103040 $\n";
  }

  /**
   * Reads the share's bis share type from the working share table, then the customer's business
   * type from tcustinfo2 on refconn (an empty string when the customer is absent). It then takes
   * the latest tbis factor effective on or before _pdate for that pair. The result is zero when
   * the share is not in the working table or no tbis row matches.
   */
  public synchronized BigDecimal find_bis_rate(Connection conn,Connection refconn,String _sharecode,String _custcode,Date _pdate) throws Exception {
    if (fsutil.eq(G_bissharecode,_sharecode) && fsutil.eq(G_biscustcode,_custcode) && fsutil.eq(G_bisdate,_pdate)) {
      return G_bisrate;
    }
    BigDecimal result = BigDecimal.ZERO;
    String sharetable = getTableName(conn,"share_table");
    KnSQL sql = new KnSQL(this);

    sql.append("select s_bissharetype from "+ sharetable + " ");
    sql.append("where s_sharecode = ?sharecode ");
    sql.setParameter("sharecode",_sharecode);
    ResultSet rs = sql.executeQuery(conn);
    if(rs.next()) {
      sql.clear();
      sql.append("select s_businesstype from tcustinfo2 ");
      sql.append("where s_custcode = ?custcode ");
      sql.setParameter("custcode",_custcode);
      ResultSet rs_cust = sql.executeQuery(refconn);
      String biscusttype = "";
      if(rs_cust.next()) {
        biscusttype = rs_cust.getString("s_businesstype");
      }
      rs_cust.close();
      sql.clear();
      sql.append("select s_effdate,s_bisvaluefactor from tbis ");
      sql.append("where s_effdate <= ?pdate ");
      sql.append("and s_bissharetype = ?bissharetype ");
      sql.append("and s_biscusttype = ?biscusttype ");
      sql.append("order by s_effdate desc ");
      sql.setParameter("pdate",_pdate);
      sql.setParameter("bissharetype",rs.getString("s_bissharetype"));
      sql.setParameter("biscusttype",biscusttype);
    
      ResultSet rs_tbis = sql.executeQuery(conn);
      if(rs_tbis.next()) {
        result = rs_tbis.getBigDecimal("s_bisvaluefactor");
      }
      rs_tbis.close();
    }
    rs.close();
    
    // The cache is refreshed even for a zero result, so a repeat call with the same three keys
    // skips all three queries.
    G_bissharecode = _sharecode;
    G_biscustcode = _custcode;
    G_bisdate = _pdate;
    G_bisrate = result;
    return result;
  }

  public synchronized BigDecimal find_pledgerisk(Connection conn,String _sharecode,String _custacct,String _custcode,Date _pdate, String _flag ) throws Exception {
    if (fsutil.eq(G_pledgesharecode,_sharecode) && fsutil.eq(G_pledgecustacct,_custacct) && fsutil.eq(G_pledgecustcode,_custcode) && fsutil.eq(G_pledgedate,_pdate) && fsutil.eq(G_pledgeflag,_flag)) {
      return G_pledgerisk;
    }
      SharecodeContent share = stlib.getSharecodeInfo(conn,_sharecode);
      String _xchgmkt = share.getXchgmkt();
      String _mktname = null;
      BigDecimal _valuefactor = BigDecimal.ZERO;
  
      String _custcode_tmp = "00000000";
      String _custacct_key = _custacct;
  
      // Market "1" maps to the 000SET code and every other market maps to 000BSDC; the fallback
      // queries try this code in place of the share.
      if (fsutil.eq(_xchgmkt,"1") ) {
        _mktname = "000SET";
      } else {
        _mktname = "000BSDC";
      }
      
      // Fall back from share to market, then to the default customer, then to the default account
      _valuefactor = C_SelTPSV(conn,_sharecode,_custacct,_custcode,_pdate);
      
      if (_valuefactor == null) {
        _valuefactor = C_SelTPSV(conn,_mktname,_custacct,_custcode,_pdate);
        if (_valuefactor == null) {
          _valuefactor = C_SelTPSV(conn,_sharecode,_custacct,_custcode_tmp,_pdate);
          if (_valuefactor == null) {
            _valuefactor = C_SelTPSV(conn,_mktname,_custacct,_custcode_tmp,_pdate);
            // The last two tries also replace the account with "0"; the caller's account is
            // still cached as the key.
            if (_valuefactor == null) {
              _custacct = "0";
              _valuefactor = C_SelTPSV(conn,_sharecode,_custacct,_custcode_tmp,_pdate);
              if (_valuefactor == null) {
                _valuefactor = C_SelTPSV(conn,_mktname,_custacct,_custcode_tmp,_pdate);
                if (_valuefactor == null) {
                  // With flag "1" the factor becomes ONE_HUNDRED, so the cached risk is
                  // ONE_HUNDRED / ONE_HUNDRED, that is 1. In the other branch the message shows
                  // custacct "0", because the account was replaced above.
                  if (fsutil.eq(_flag,"1") ) {
                    _valuefactor = ONE_HUNDRED;
                  } else {
                    G_msg = "Not found Share["+ _sharecode +"] custacct ["+_custacct+"] Account [" + _custcode + "] Eff.Date [" + _pdate +"] in TPSV";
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
      G_pledgecustacct = _custacct_key;
      G_pledgecustcode = _custcode;
      G_pledgedate = _pdate;
      G_pledgeflag = _flag;
      // The cache holds the divided value, so a cache hit returns the risk directly and not the
      // raw TPSV factor.
      G_pledgerisk = _valuefactor.divide(ONE_HUNDRED); 
    return G_pledgerisk;
  }
  
  /**
   * Dates before PS.KNDATE read history from tsp, while PS.KNDATE and later read the working share
   * table's current price. A null price from either source becomes zero.
   */
  public synchronized BigDecimal get_closeprice(Connection conn,String _sharecode,Date _pdate) throws Exception {
    if (fsutil.eq(G_sharecode,_sharecode) && fsutil.eq(G_closedate,_pdate)) {
      return G_closeprice;
    }
    
    // The price is only re-read when the share changes
    if (!fsutil.eq(G_sharecode,_sharecode)) {
      if (fsutil.lt(_pdate,PS.KNDATE)) {
        G_closeprice = C_ClosePrice(conn,_sharecode,_pdate);
      } else {
        G_closeprice = C_ClosePrice_TST(conn,_sharecode);
      }
      if (G_closeprice == null) {
        G_closeprice = BigDecimal.ZERO;
      }
    }
    
    // Example: a call for share A on day 1 followed by one for A on day 2 reads the price only
    // once. The second call returns the day-1 price and just moves G_closedate to day 2, even when
    // day 2 falls on the other side of PS.KNDATE.
    G_sharecode = _sharecode;
    G_closedate = _pdate;
    return G_closeprice;
  }
  
  /**
   * Joins the working share table's commission type to the tsc rows for the given customer
   * commission type. It takes the latest rate effective on or before _pdate, and the result is
   * zero when none matches.
   */
  public synchronized BigDecimal get_commrate(Connection conn,String _sharecode,String _custtype,Date _pdate) throws Exception {
    if (fsutil.eq(G_commsharecode,_sharecode) && fsutil.eq(G_commcusttype,_custtype) && fsutil.eq(G_commdate,_pdate)) {
      return G_commrate;
    }
    BigDecimal result = BigDecimal.ZERO;
    String tabname = getTableName(conn,"share_table");
    KnSQL knsql = new KnSQL(this);
    knsql.append("select c.s_commrate,c.s_effdate ");
    knsql.append("from "+tabname+" a,tsc c ");
    knsql.append(" where a.s_sharecode      = ?s_sharecode ");
    knsql.append("   and a.s_commissiontype = c.s_sharecommtype ");
    knsql.append("   and c.s_custcommtype   = ?s_custcommtype ");
    knsql.append("   and c.s_effdate       <= ?s_effdate ");
    knsql.append(" order by c.s_effdate desc ");
  
    knsql.setParameter("s_sharecode",_sharecode);
    knsql.setParameter("s_custcommtype",_custtype);
    knsql.setParameter("s_effdate",_pdate);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs != null && rs.next()) {
      result = rs.getBigDecimal("s_commrate");
    }
    rs.close();
    
    G_commsharecode = _sharecode;
    G_commcusttype = _custtype;
    G_commdate = _pdate;
    G_commrate = result;
    return result;
  }

  /**
   * Must run before get_closeprice and find_pledgerisk: it sets PS, rebinds stlib to the global
   * bean and resets the close-price cache.
   */
  public void initial(Connection conn,PostSystemValue _ps) throws Exception {
    PS = _ps;
    stlib = new StockLibrary(getGlobal());
    prepareTCC2(conn);
  }
}
