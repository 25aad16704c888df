/*
 * Answers customer, account, share, team, rate and commission-type lookups for a posting run by
 * querying the database through KnSQL. initial must run first: it stores PS, whose KNDATE the
 * date-dependent lookups compare against, and sets the G_FindMktId switch. Each lookup keeps the
 * last row it loaded in a field and reuses it while the key is unchanged. All kn_cust_* methods
 * share the Gr_BuffTCT map, so asking for another customer replaces it, along with any per-date
 * results stored in it. For dates before PS.KNDATE, branch, market id, settle id and team id come
 * from the earliest posted jcvb change effective after that date.
 */
package com.fs.sba.postlib;

import com.fs.bean.ExecuteData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.bean.util.GlobalConfig;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.JCVBContent;
import com.fs.dev.smart.db.TUSContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class KN0001 extends SBAPostUnit {

    /**
     * These hold the last share and customer rows as column-name maps. Gr_BuffTCT also carries the
     * *_pdate keys and *_result values written by the date-dependent lookups.
     */
    private HashMap  Gr_BuffTST       = null;
    private HashMap  Gr_BuffTCT       = null;
    /**
     * Last account row loaded by kn_acct_mktid; it is reused while its custacct, custcode and
     * xchgmkt match the arguments.
     */
    private AccountContent  Gr_BuffACCOUNT = null;
    /**
     * Last tus row loaded by kn_cust_teamid, keyed by user id; it is null when that user id had no
     * row.
     */
    private TUSContent  Gr_BuffTUS     = null;

    /**
     * "1" or "0" once initial has run; "1" makes kn_acct_mktid resolve by account, any other value
     * makes it delegate to kn_cust_mktid.
     */
    private String   G_FindMktId      = null;

    public KN0001() {
    }

    public KN0001(GlobalBean global) {
        setGlobalBean(global);
    }
    /**
     * These six tests compare the data source name configured for the connection with one
     * GlobalConfig constant, ignoring case.
     */
    public static boolean isDB2(Connection conn)
    {
	return GlobalConfig.DB2.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    public static boolean isINFORMIX(Connection conn)
    {
	return GlobalConfig.INFORMIX.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    public static boolean isMYSQL(Connection conn)
    {
	return GlobalConfig.MYSQL.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    public static boolean isORACLE(Connection conn)
    {
	return GlobalConfig.ORACLE.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    public static boolean isPROSTGRES(Connection conn)
    {
	return GlobalConfig.POSTGRES.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    public static boolean isSQLSERVER(Connection conn)
    {
	return GlobalConfig.SQLSERVER.equalsIgnoreCase(GlobalConfig.getDataSource(conn));
    }
    /**
     * Joins customer, customer-info and account-status tables on v_custcode and narrows by each
     * argument that is neither null nor blank. A null or blank argument adds no filter at all. It
     * returns a new AccountContent in every case, so callers get a non-null object even when no
     * row matched.
     */
    private AccountContent AccountInfo(Connection conn, String account, String custacct, String custcode, String xchgmkt, java.sql.Date kndate) throws Exception {
        KnSQL knsql = new KnSQL(this);

        knsql.append(" select c.*,cc.*,a.*,s.*,i.*,f.*  ");
        knsql.append(" from vtcust c,vtcustcode cc,vtcustinfo i,vtcustinfo2 f,vtacc a,vtaccstatus s");
        knsql.append(" where c.v_custcode = cc.v_custcode");
        knsql.append(" and cc.v_custcode = f.v_custcode");
        knsql.append(" and cc.v_custcode = i.v_custcode");
        knsql.append(" and cc.v_custcode = a.v_custcode");
        knsql.append(" and a.v_account = s.v_account");

        // trim() means an all-space value is treated like a missing one and adds no condition.
        if (account != null && account.trim().length() > 0) {
            knsql.append(" and a.v_account = ?v_account");
            knsql.setParameter("v_account", account);
        }
        if (custacct != null && custacct.trim().length() > 0) {
            knsql.append(" and s.v_custacct = ?v_custacct");
            knsql.setParameter("v_custacct", custacct);
        }
        if (custcode != null && custcode.trim().length() > 0) {
            knsql.append(" and s.v_custcode = ?v_custcode");
            knsql.setParameter("v_custcode", custcode);
        }
        if (xchgmkt != null && xchgmkt.trim().length() > 0) {
            knsql.append(" and s.v_xchgmkt = ?v_xchgmkt");
            knsql.setParameter("v_xchgmkt", xchgmkt);
        }

        ExecuteData edata = new ExecuteData();
        edata.setRelatable(this);
        edata.init(getGlobal());
        edata.setKnSQL(knsql);
        int rows = edata.retrieve(conn);

        AccountContent accountdata = new AccountContent();

        // With zero rows the content is neither initialised nor filled.
        if (rows > 0) {
            accountdata.init(getGlobal());
            accountdata.retain(edata, false);

        }
        return accountdata;
    }


    /**
     * Posted jcvb changes for the customer that take effect strictly after _pdate, oldest first,
     * so the first row is the nearest later change. The caller reads the first row and closes the
     * result set.
     */
    private ResultSet C_SelJCVB1(Connection conn, String _custcode, java.sql.Date _pdate)throws Exception{
          KnSQL sql = new KnSQL(this);
          sql.append( " select * from jcvb " );
          sql.append( " where s_custcode = ?s_custcode and s_effdate > ?s_effdate and s_postdate is not null " );
          sql.append( " order by s_effdate " );
          sql.setParameter( "s_custcode", _custcode );
          sql.setParameter( "s_effdate", _pdate );
          return sql.executeQuery(conn);
    }

    /**
     * Same as C_SelJCVB1 but limited to one exchange market, for the per-account market id.
     */
    private ResultSet C_SelJCVB4(Connection conn, String _custcode, java.sql.Date _pdate, String _xchgmkt) throws Exception{
          KnSQL sql = new KnSQL(this);
          sql.append( "select * from jcvb");
          sql.append( " where s_custcode = ?custcode and s_effdate >?effdate  " );
          sql.append( " and s_xchgmkt = ?xchgmkt and s_postdate is not null");
          sql.append( " order by s_effdate");
          sql.setParameter( "custcode", _custcode );
          sql.setParameter( "effdate", _pdate );
          sql.setParameter( "xchgmkt", _xchgmkt );
          return sql.executeQuery(conn);
    }

    /**
     * Current customer settings joined on v_custcode; callers read only the first row returned.
     */
    private ResultSet C_SelTCT1(Connection conn, String _custcode) throws Exception{
          KnSQL knsql = new KnSQL(this);
          knsql.append("select distinct b.v_branch ,a.v_custtype,a.v_custcode,a.v_checkdgt,a.v_customer, c.v_bankcode,  ");
          knsql.append(" c.v_clearbankcode, c.v_bankcodeextra, c.v_crosstype, d.v_subtype,  d.v_nationcode, " );
          knsql.append(" d.v_personcode, b.v_mktid,d.v_settleid, d.v_subledger,e.s_teamid " );
          knsql.append(" from vtcust a,vtaccstatus b,vtaccpayment c,vtcustinfo d,tus e  " );
          knsql.append("   where a.v_custcode = b.v_custcode ");
          knsql.append("     and b.v_custcode = c.v_custcode ");
          knsql.append("     and c.v_custcode = d.v_custcode ");
          knsql.append("     and a.v_custcode = ?v_custcode ");
          knsql.setParameter( "v_custcode", _custcode );
          return knsql.executeQuery(conn);
    }

    /**
     * Share attributes spread over tst, tmst and tmst2, joined through s_shareid.
     */
    private ResultSet C_SelTST1(Connection conn, String _sharecode) throws Exception{
          KnSQL knsql = new KnSQL(this);
          knsql.append("select tst.s_sharecode,tst.s_sharetype,tmst.s_par, "  );
          knsql.append(" tmst.s_xchgmkt,tmst.s_sdcflag,tmst.s_dutyflag, " );
          knsql.append(" tmst.s_fundtaxexempt,tmst.s_commissiontype,tst.s_board, " );
          knsql.append(" tst.s_subsharetype,tmst2.s_stc,tmst2.s_boardlot,tmst2.s_selltax  " );
          knsql.append("   from tst,tmst,tmst2 " );
          knsql.append("  where tst.s_sharecode = ?s_sharecode and tst.s_shareid = tmst.s_shareid " ); 
          knsql.append("    and tmst.s_shareid = tmst2.s_shareid \n" ); 
          
          
          knsql.setParameter( "s_sharecode", _sharecode );
          return knsql.executeQuery(conn);
    }

    /**
     * All tus columns for one user id; kn_cust_teamid passes the customer's market id as that user
     * id.
     */
    private ResultSet C_SelTUS1(Connection conn, String userid)throws Exception{
          KnSQL sql = new KnSQL(this);
          sql.append( " select * from tus " );
          sql.append( " where s_userid = ?userid " );
          sql.setParameter("userid", userid);
          return sql.executeQuery(conn);
    }

    /**
     * Reads the FINDTCASMKTID/AOBYMKT setting as of PS.KNDATE. Null, empty and any value other
     * than "1" become "0"; for example a stored "Y" yields "0".
     */
    private void prepareTCC2(Connection conn) throws Exception {
        Trace.debug("HIGHDATE : " + BeanUtility.getHighDate());
        G_FindMktId = dblib.getTCC2String(conn, "FINDTCASMKTID", "AOBYMKT", PS.KNDATE);

        if (G_FindMktId == null) {
          G_FindMktId = "0";
        }
        else {
            if ("".equals(G_FindMktId) || !"1".equals(G_FindMktId)) {
              G_FindMktId = "0";
            }
        }
    }

    /**
     * Copies the customer columns of the current row into a map keyed by column name. With a null
     * result set every key maps to "", so a missing customer reads as blanks. Because v_custcode
     * is then "", the next call for the same code misses the buffer and queries again.
     */
    private HashMap setCustResultToHash(ResultSet rs) throws Exception{
        HashMap result = new HashMap();
        String v_branch= "" ;
        String v_custtype= "" ;
        String v_custcode= "" ;
        String v_checkdgt= "" ;
        String v_customer= "" ;
        String v_bankcode= "" ;
        String v_clearbankcode= "" ;
        String v_bankcodeextra= "" ;
        String v_crosstype= "" ;
        String v_subtype= "" ;
        String v_nationcode= "" ;
        String v_personcode= "" ;
        String v_mktid= "" ;
        String v_settleid= "" ;
        String v_subledger= "" ;
        // getString can still return null for an SQL NULL column; the callers turn that into "".
        if (rs != null) {
            v_branch= rs.getString("v_branch") ;
            v_custtype= rs.getString("v_custtype") ;
            v_custcode= rs.getString("v_custcode") ;
            v_checkdgt= rs.getString("v_checkdgt") ;
            v_customer= rs.getString("v_customer") ;
            v_bankcode= rs.getString("v_bankcode") ;
            v_clearbankcode= rs.getString("v_clearbankcode") ;
            v_bankcodeextra= rs.getString("v_bankcodeextra") ;
            v_crosstype= rs.getString("v_crosstype") ;
            v_subtype= rs.getString("v_subtype") ;
            v_nationcode= rs.getString("v_nationcode") ;
            v_personcode= rs.getString("v_personcode") ;
            v_mktid= rs.getString("v_mktid") ;
            v_settleid= rs.getString("v_settleid") ;
            v_subledger= rs.getString("v_subledger") ;
        }
        result.put("v_branch", v_branch);
        result.put("v_custtype", v_custtype);
        result.put("v_custcode", v_custcode);
        result.put("v_checkdgt", v_checkdgt);
        result.put("v_customer", v_customer);
        result.put("v_bankcode", v_bankcode);
        result.put("v_clearbankcode", v_clearbankcode);
        result.put("v_bankcodeextra", v_bankcodeextra);
        result.put("v_crosstype", v_crosstype);
        result.put("v_subtype", v_subtype);
        result.put("v_nationcode", v_nationcode);
        result.put("v_personcode", v_personcode);
        result.put("v_mktid", v_mktid);
        result.put("v_settleid", v_settleid);
        result.put("v_subledger", v_subledger);
        return result;
    }

    /**
     * Same pattern as setCustResultToHash for share columns; a null result set yields all-""
     * values, so repeat calls for a missing share query again.
     */
    private HashMap setResultToHash(ResultSet rs) throws Exception{
        HashMap result = new HashMap();
        String s_sharecode= "";
        String s_sharetype= "";
        String s_par= "";
        String s_xchgmkt= "";
        String s_sdcflag      = "";
        String s_dutyflag      = "";
        String s_fundtaxexempt      = "";
        String s_commissiontype      = "";
        String s_board      = "";
        String s_subsharetype      = "";
        String s_stc      = "";
        String s_boardlot      = "";
        String s_selltax      = "";
        if (rs != null) {
            s_sharecode= rs.getString("s_sharecode");
            s_sharetype= rs.getString("s_sharetype");
            s_par= rs.getString("s_par");
            s_xchgmkt= rs.getString("s_xchgmkt");
            s_sdcflag      = rs.getString("s_sdcflag");
            s_dutyflag      = rs.getString("s_dutyflag");
            s_fundtaxexempt      = rs.getString("s_fundtaxexempt");
            s_commissiontype      = rs.getString("s_commissiontype");
            s_board      = rs.getString("s_board");
            s_subsharetype      = rs.getString("s_subsharetype");
            s_stc      = rs.getString("s_stc");
            s_boardlot      = rs.getString("s_boardlot");
            s_selltax      = rs.getString("s_selltax");
       }
        result.put("s_sharecode", s_sharecode);
        result.put("s_sharetype", s_sharetype);
        result.put("s_par", s_par);
        result.put("s_xchgmkt", s_xchgmkt);
        result.put("s_sdcflag", s_sdcflag);
        result.put("s_dutyflag", s_dutyflag);
        result.put("s_fundtaxexempt", s_fundtaxexempt);
        result.put("s_commissiontype", s_commissiontype);
        result.put("s_board", s_board);
        result.put("s_subsharetype", s_subsharetype);
        result.put("s_stc", s_stc);
        result.put("s_boardlot", s_boardlot);
        result.put("s_selltax", s_selltax);
        return result;
    }


    /**
     * Must run before any date-dependent lookup, because those read PS.KNDATE and G_FindMktId.
     */
    public void initial(Connection conn, PostSystemValue _ps) throws Exception{
        PS = _ps;
        prepareTCC2(conn);
    }

    /**
     * With G_FindMktId "1", dates on or after PS.KNDATE use the account's current market id, and
     * earlier dates use the s_oldmktid of the first posted jcvb change after the date on that
     * market, falling back to the account when none exists. Otherwise it returns the
     * customer-level value from kn_cust_mktid, which ignores _custacct and _xchgmkt.
     */
    public String kn_acct_mktid(Connection conn, String _custacct ,String _custcode, String _xchgmkt, java.sql.Date _pdate) throws Exception{
        String result  = "" ;
        if ("1".equals(G_FindMktId)) {
            if (fsutil.ge(_pdate, PS.KNDATE)) {
                // The buffer matches when it holds a custcode and each of custacct, custcode and
                // xchgmkt is null in the buffer or equal to the argument. For example, a buffered
                // null custacct matches any _custacct.
                if (this.Gr_BuffACCOUNT != null
                    && this.Gr_BuffACCOUNT.getCustcode() != null
                    && (this.Gr_BuffACCOUNT.getCustacct() == null || this.Gr_BuffACCOUNT.getCustacct().equals(_custacct))
                    && (this.Gr_BuffACCOUNT.getCustcode() == null || this.Gr_BuffACCOUNT.getCustcode().equals(_custcode))
                    && (this.Gr_BuffACCOUNT.getXchgmkt() == null || this.Gr_BuffACCOUNT.getXchgmkt().equals(_xchgmkt)))
                 {
                    result = this.Gr_BuffACCOUNT.getMktid();
                 }
                 else {
                   // The buffer is replaced even when no row matched, and the result then comes
                   // from the empty content.
                   this.Gr_BuffACCOUNT= AccountInfo(conn, null, _custacct, _custcode, _xchgmkt, _pdate);
                   if (this.Gr_BuffACCOUNT != null) {
                     result = this.Gr_BuffACCOUNT.getMktid();
                   }
                 }
            }
            else {
              // This historical path reads jcvb directly and leaves Gr_BuffACCOUNT unchanged
              // unless no jcvb row exists.
              ResultSet rs_jcvb4 = C_SelJCVB4(conn, _custcode, _pdate, _xchgmkt);
              JCVBContent Lr_JCVB = new JCVBContent();
              if (rs_jcvb4 != null && rs_jcvb4.next()) {
                Lr_JCVB.fetchResult(rs_jcvb4);
                // A jcvb row with a null s_oldmktid leaves the result "" rather than falling back
                // to the account.
                if (Lr_JCVB.getOldmktid()!= null) {
                       result =Lr_JCVB.getOldmktid();
                }
              }
              else {
                this.Gr_BuffACCOUNT= AccountInfo(conn, null, _custacct, _custcode, _xchgmkt, _pdate);
                if (this.Gr_BuffACCOUNT != null) {
                  result = this.Gr_BuffACCOUNT.getMktid();
                }
              }
              rs_jcvb4.close();
            }
         }
         else
         {
            result = kn_cust_mktid(conn,_custcode,_pdate);
         }

        return result;
        }


    /**
     * Returns the customer's branch as of _pdate; before PS.KNDATE an older branch may come from
     * jcvb.
     */
    public String kn_cust_branch(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception{
        String result = "";
        Object _res = null;
        // _custcode must be non-null. A different customer replaces the whole map, dropping the
        // branch_, mktid_, settleid_ and teamid_ entries stored for the previous one.
        if (Gr_BuffTCT== null || !_custcode.equals(Gr_BuffTCT.get("v_custcode"))){
            ResultSet rs = C_SelTCT1(conn, _custcode);
            if (rs != null && rs.next()) {
                Gr_BuffTCT = setCustResultToHash(rs) ;
            }
            else {
                Gr_BuffTCT = setCustResultToHash(null) ;
            }
            rs.close();
        }
        _res = Gr_BuffTCT.get("v_branch");
        result = String.valueOf(_res);
        // A null v_branch only arises from an SQL NULL column; it returns "" without consulting
        // jcvb or touching the stored date and result.
        if (_res == null)
            return "";
        // Only dates before PS.KNDATE consult jcvb, and only when _pdate differs from the date
        // stored under "branch_pdate" for the buffered customer. The earliest posted change
        // effective after _pdate supplies the branch. For example, with changes effective on day
        // 10 and day 20 and _pdate on day 5, the day-10 row's s_oldbranch is used. A repeat call
        // for the date stored under "branch_pdate" gets the result stored under "branch_result".
        if (!fsutil.eq(_pdate,(java.sql.Date)Gr_BuffTCT.get("branch_pdate")) && fsutil.lt(_pdate, PS.KNDATE)) {
          ResultSet rs = C_SelJCVB1(conn, _custcode, _pdate);
          if (rs!= null && rs.next()) {
              if (rs.getString("s_oldbranch") != null) {
                result = rs.getString("s_oldbranch");
              }
          }
          rs.close();
        }
        else if (fsutil.lt(_pdate, PS.KNDATE) && Gr_BuffTCT.get("branch_result") != null) {
          result = (String) Gr_BuffTCT.get("branch_result");
        }
        // The date and result are stored on every path, including dates on or after PS.KNDATE, so
        // they always describe the last call for this customer.
        Gr_BuffTCT.put("branch_pdate", _pdate);
        Gr_BuffTCT.put("branch_result", result);
        return result;
        }


    /**
     * Current customer type only, with no date dependence and no jcvb lookup.
     */
    public String kn_cust_custtype(Connection conn, String _custcode) throws Exception{
        Object _res = null;
        if (Gr_BuffTCT== null || !_custcode.equals(Gr_BuffTCT.get("v_custcode"))){
            ResultSet rs = C_SelTCT1(conn, _custcode);
            if (rs != null && rs.next()) {
                Gr_BuffTCT = setCustResultToHash(rs) ;
            }
            else {
                Gr_BuffTCT = setCustResultToHash(null) ;
            }
           rs.close();
        }
        _res = Gr_BuffTCT.get("v_custtype");
        if (_res == null)
            return "";
        else
            return String.valueOf(_res);
        }


    /**
     * Same scheme as kn_cust_branch, using v_mktid, jcvb's s_oldmktid and the
     * mktid_pdate/mktid_result keys. For example, with PS.KNDATE on day 30, a call for day 12
     * reads jcvb, and a second call for day 12 returns the stored mktid_result.
     */
    public String kn_cust_mktid(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception{
        String result = "";
        Object _res = null;
        if (Gr_BuffTCT== null || !_custcode.equals(Gr_BuffTCT.get("v_custcode"))){
            ResultSet rs = C_SelTCT1(conn, _custcode);
            if (rs != null && rs.next()) {
                Gr_BuffTCT = setCustResultToHash(rs) ;
            }
            else {
                Gr_BuffTCT = setCustResultToHash(null) ;
            }
            rs.close();
        }
        _res = Gr_BuffTCT.get("v_mktid");
        result = String.valueOf(_res);
        if (_res == null)
            return "";
        // Dates on or after PS.KNDATE skip both branches and keep the current v_mktid.
        if (!fsutil.eq(_pdate,(java.sql.Date)Gr_BuffTCT.get("mktid_pdate")) && fsutil.lt(_pdate, PS.KNDATE))
        {
          ResultSet rs = C_SelJCVB1(conn, _custcode, _pdate);
          if (rs!= null && rs.next()) {
              if (rs.getString("s_oldmktid") != null) {
                result = rs.getString("s_oldmktid");
              }
          }
          rs.close();
        }
        else if (fsutil.lt(_pdate, PS.KNDATE) && Gr_BuffTCT.get("mktid_result") != null) {
          result = (String) Gr_BuffTCT.get("mktid_result");
        }
        Gr_BuffTCT.put("mktid_pdate", _pdate);
        Gr_BuffTCT.put("mktid_result", result);
        return result;
    }


    /**
     * Same scheme as kn_cust_branch with s_oldsettleid and the settleid_ keys.
     */
    public String kn_cust_settleid(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception{
        String result = "";
        Object _res = null;
        if (Gr_BuffTCT== null || !_custcode.equals(Gr_BuffTCT.get("v_custcode"))){
            ResultSet rs = C_SelTCT1(conn, _custcode);
            if (rs != null && rs.next()) {
                Gr_BuffTCT = setCustResultToHash(rs) ;
            }
            else {
                Gr_BuffTCT = setCustResultToHash(null) ;
            }
           rs.close();
        }
        _res = Gr_BuffTCT.get("v_settleid");
        // Unlike kn_cust_branch and kn_cust_mktid, a null current value does not return early, so
        // jcvb can still supply an older settle id.
        if (_res == null)
            result =  "";
        else
            result=  String.valueOf(_res);

        if (!fsutil.eq(_pdate,(java.sql.Date)Gr_BuffTCT.get("settleid_pdate")) && fsutil.lt(_pdate, PS.KNDATE)) {
          ResultSet rs_SelJCVB1 = C_SelJCVB1(conn, _custcode, _pdate);
          if (rs_SelJCVB1!= null && rs_SelJCVB1.next()) {
              if (rs_SelJCVB1.getString("s_oldsettleid") != null) {
                result = rs_SelJCVB1.getString("s_oldsettleid");
              }
          }
          rs_SelJCVB1.close();
        }
        else if (fsutil.lt(_pdate, PS.KNDATE) && Gr_BuffTCT.get("settleid_result") != null) {
          result = (String) Gr_BuffTCT.get("settleid_result");
        }
        Gr_BuffTCT.put("settleid_pdate", _pdate);
        Gr_BuffTCT.put("settleid_result", result);
        return result;
        }


    /**
     * Current subledger only, with no date dependence.
     */
    public String kn_cust_sublg(Connection conn, String _custcode) throws Exception{
        Object _res = null;
        if (Gr_BuffTCT== null || !_custcode.equals(Gr_BuffTCT.get("v_custcode"))) {
            ResultSet rs = C_SelTCT1(conn, _custcode);
            if (rs != null && rs.next()) {
                Gr_BuffTCT = setCustResultToHash(rs) ;
            }
            else {
                Gr_BuffTCT = setCustResultToHash(null) ;
            }
            rs.close();
        }
        _res = Gr_BuffTCT.get("v_subledger");
        if (_res == null)
            return "";
        else
            return String.valueOf(_res);
        }

    /**
     * Takes the market id as of _pdate as a user id, reads that user's team from tus, then before
     * PS.KNDATE lets jcvb's s_oldteamid override it. It returns null, not "", when the market id
     * is blank or no tus row exists.
     */
    public String kn_cust_teamid(Connection conn, String _custcode, java.sql.Date _pdate)throws Exception{
        String result = null;
        // Besides supplying the user id, this call loads Gr_BuffTCT for _custcode, which the
        // teamid_ keys read below rely on.
        String _userid = kn_cust_mktid(conn, _custcode, _pdate);
        if (_userid == null || _userid.trim().length() <= 0 ) return null;
        // The tus row is refetched when nothing is buffered, the buffered row has no user id, or
        // the user id differs.
        if (this.Gr_BuffTUS == null
        || this.Gr_BuffTUS.getUserid() == null
        || (this.Gr_BuffTUS.getUserid() != null && !this.Gr_BuffTUS.getUserid().equals(_userid))) {
          ResultSet rs_tus = C_SelTUS1(conn,_userid);
          if (rs_tus != null && rs_tus.next()) {
            Gr_BuffTUS = new TUSContent();
            Gr_BuffTUS.fetchResult(rs_tus);
          }
          else {
            // Clearing the buffer on a miss makes the next call for the same user id query again.
            Gr_BuffTUS = null;
          }
          rs_tus.close();
        }
          result = (Gr_BuffTUS == null) ? null : Gr_BuffTUS.getTeamid();
          // As in kn_cust_branch, jcvb is read only before PS.KNDATE and for a date other than the
          // one stored under "teamid_pdate" for the buffered customer; a repeat call for that date
          // gets the stored result back.
          if (!fsutil.eq((java.sql.Date)Gr_BuffTCT.get("teamid_pdate"),_pdate) && fsutil.lt(_pdate, PS.KNDATE)) {
            ResultSet rs_jcvb = C_SelJCVB1(conn, _custcode, _pdate);
            JCVBContent Lr_JCVB = new JCVBContent();
            if (rs_jcvb != null && rs_jcvb.next()) {
                Lr_JCVB.fetchResult(rs_jcvb);
                if (Lr_JCVB.getOldteamid()!= null) {
                    result =  Lr_JCVB.getOldteamid();
                }
            }
            rs_jcvb.close();
          }
          else if (fsutil.lt(_pdate, PS.KNDATE) && Gr_BuffTCT.get("teamid_result") != null) {
            result = (String) Gr_BuffTCT.get("teamid_result");
          }
          Gr_BuffTCT.put("teamid_pdate", _pdate);
          Gr_BuffTCT.put("teamid_result", result);
         return result;
	}


    /**
     * Share lookups share Gr_BuffTST and reload it only when the share code changes; _sharecode
     * must be non-null.
     */
    public String kn_share_sharetype(Connection conn, String _sharecode) throws Exception{
        Object _res = null;
        if (Gr_BuffTST== null || !_sharecode.equals(Gr_BuffTST.get("s_sharecode"))) {
          ResultSet rs = C_SelTST1(conn, _sharecode);
          if (rs != null && rs.next()) {
              Gr_BuffTST = new HashMap();
              Gr_BuffTST = setResultToHash(rs);
          }
          else {
              Gr_BuffTST = new HashMap();
              Gr_BuffTST = setResultToHash(null);
          }
          rs.close();
       }
       _res = Gr_BuffTST.get("s_sharetype");
       if (_res == null)
           return "";
       else
           return String.valueOf(_res);
       }


    /**
     * Returns the share's s_stc through the same Gr_BuffTST buffer.
     */
    public String kn_share_stc(Connection conn, String _sharecode) throws Exception{
        Object _res = null;
        if (Gr_BuffTST== null || !_sharecode.equals(Gr_BuffTST.get("s_sharecode"))){
            ResultSet rs = C_SelTST1(conn, _sharecode);
            if (rs != null && rs.next()) {
                Gr_BuffTST = new HashMap();
                Gr_BuffTST = setResultToHash(rs) ;
            }
            else {
                Gr_BuffTST = new HashMap();
                Gr_BuffTST = setResultToHash(null);
            }
            rs.close();
      }
      _res = Gr_BuffTST.get("s_stc");
      if (_res == null)
          return "";
      else
          return String.valueOf(_res);
       }


    /**
     * Returns the share's s_xchgmkt through the same Gr_BuffTST buffer.
     */
    public String kn_share_xchgmkt(Connection conn, String _sharecode) throws Exception{
        Object _res = null;
        if (Gr_BuffTST== null || !_sharecode.equals(Gr_BuffTST.get("s_sharecode"))) {
            ResultSet rs = C_SelTST1(conn, _sharecode);
            if (rs != null && rs.next()) {
                Gr_BuffTST = setResultToHash(rs) ;
            }
            else {
                Gr_BuffTST = setResultToHash(null);
            }
            rs.close();
      }
      _res = Gr_BuffTST.get("s_xchgmkt");
      if (_res == null)
          return "";
      else
          return String.valueOf(_res);
    }


	/**
	 * G_rate* and G_custrate hold the arguments and result of the last kd_cust_rate call, and
	 * G_comm* do the same for kn_cust_commissiontype, so an identical repeat call runs no query.
	 */
	String G_ratetype = null;
	String G_ratecode = null;
	java.sql.Date G_ratedate = null;
	int G_rateflag = -1;
	BigDecimal G_custrate = null;
	String G_commcustcode = null;
	java.sql.Date G_commdate = null;
	String G_commissiontype = null;

	/**
	 * tcct rows for the customer effective on or before _pdate, newest first, so the first row is
	 * the one in force. For example, with rows effective on day 1 and day 15 and _pdate on day 10,
	 * the day-1 row comes first.
	 */
	private ResultSet C_SelTCCT(Connection conn, String _custcode,
			java.sql.Date _pdate) throws Exception {
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * from tcct ");
		knsql.append("where s_custcode = ?custcode ");
		knsql.append("and s_effdate <= ?effdate ");
		knsql.append("order by s_effdate desc");
		knsql.setParameter("custcode", _custcode);
		knsql.setParameter("effdate", _pdate);
		return knsql.executeQuery(conn);
	}

	/**
	 * Adds the default package rate, held under customer code '00000000', to the customer's own
	 * package rate matched on s_custacct = _ptype and s_custcode = _pcode. Both must be valid on
	 * _pdate for interest type _flag. A missing row or NULL rate counts as zero. For example, 2.50
	 * plus 0.75 gives 3.25, and with no customer row the result is 2.50.
	 */
	public BigDecimal kd_cust_rate(Connection conn, String _ptype, String _pcode, java.sql.Date _pdate, int _flag) throws Exception {
	    // the last looked-up rate is cached
	    if (fsutil.eq(G_ratetype, _ptype) && fsutil.eq(G_ratecode, _pcode) && fsutil.eq(G_ratedate, _pdate) && G_rateflag == _flag) {
	        return G_custrate;
	    }

	    BigDecimal ret_rate = BigDecimal.ZERO;
	    BigDecimal adj_rate = BigDecimal.ZERO;
	    // default rate
	    KnSQL sql = new KnSQL(this);
	    sql.append(" select a.s_intrate1 from tirpackagetype a,tir b ");
	    sql.append("where a.s_inttype  = ?pintype ");
	    sql.append("and b.s_custcode = '00000000' ");
	    sql.append("and a.s_effdate <= ?pdate ");
	    sql.append("and a.s_enddate >= ?pdate ");
	    sql.append("and b.s_effdate <= ?pdate ");
	    sql.append("and b.s_enddate >= ?pdate ");
	    sql.append("and a.s_packagetype = b.s_packagetype ");
	    // _flag is bound as its decimal text, for example 3 becomes "3".
	    sql.setParameter("pintype", new StringBuilder().append(_flag).toString());
	    sql.setParameter("pdate", _pdate);
	    ResultSet rs = sql.executeQuery(conn);
	    if (rs.next()) {
	        ret_rate = rs.getBigDecimal("s_intrate1");
	    }
	    rs.close();
	    // The customer query is built on the same KnSQL after clear.
	    sql.clear();
	    if (ret_rate == null)
	        ret_rate = BigDecimal.ZERO;

	    // customer adjustment rate
	    sql.append("select a.s_intrate1 from tirpackagetype a,tir b ");
	    sql.append("where a.s_inttype  = ?pintype ");
	    sql.append("and b.s_custacct = ?ptype ");
	    sql.append("and b.s_custcode = ?pcode ");
	    sql.append("and a.s_effdate <= ?pdate ");
	    sql.append("and a.s_enddate >= ?pdate ");
	    sql.append("and b.s_effdate <= ?pdate ");
	    sql.append("and b.s_enddate >= ?pdate ");
	    sql.append("and a.s_packagetype = b.s_packagetype ");
	    sql.setParameter("pintype", new StringBuilder().append(_flag).toString());
	    sql.setParameter("ptype", _ptype);
	    sql.setParameter("pcode", _pcode);
	    sql.setParameter("pdate", _pdate);
	    rs = sql.executeQuery(conn);
	    if (rs.next()) {
	        adj_rate = rs.getBigDecimal("s_intrate1");
	    }
	    rs.close();

	    if (adj_rate == null)
	        adj_rate = BigDecimal.ZERO;

	    ret_rate = ret_rate.add(adj_rate);

	    // The cache is updated only after both queries finish, so an exception leaves the previous
	    // cached rate in place.
	    G_ratetype = _ptype;
	    G_ratecode = _pcode;
	    G_ratedate = _pdate;
	    G_rateflag = _flag;
	    G_custrate = ret_rate;

	    return ret_rate;

	}

	/**
	 * Returns s_commissiontype from the newest tcct row effective on or before _pdate, or null
	 * when there is none.
	 */
	public String kn_cust_commissiontype(Connection conn, String _custcode, java.sql.Date _pdate) throws Exception {
		if (fsutil.eq(G_commcustcode, _custcode) && fsutil.eq(G_commdate, _pdate)) {
			return G_commissiontype;
		}
		String commissiontype = null;
		{
		ResultSet rs = C_SelTCCT(conn, _custcode, _pdate);
		// Only the first, newest row is read.
		if (rs.next()) {
			commissiontype = rs.getString("s_commissiontype");
		}
		rs.close();
		}

		// A null result is cached too, so a repeat call for the same customer and date returns
		// null without querying.
		G_commcustcode = _custcode;
		G_commdate = _pdate;
		G_commissiontype = commissiontype;

		return commissiontype;
	}

}
