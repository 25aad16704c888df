/*
 * Reposts general-ledger entries. For each affected back date it reverses the earlier GL detail,
 * posts that date again from the source tables and nets the two into difference rows. post() runs
 * setSubPost, initialFlag, mainPrepare and insert_tempdate, which collects each date to process
 * into gl_datetable with step flags. It then bounds the window to seven bank days, deletes earlier
 * back-dated output and builds temp copies of the sources limited to the customers in gl_rtr. It
 * walks gl_datetable in date order, ending each date with post_diff. The post_ methods share the
 * helper fields and two callable statements, so setSubPost and mainPrepare must run first.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.HEWTContent;
import com.fs.dev.smart.db.HTRContent;
import com.fs.dev.smart.db.HTRDContent;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JCDMContent;
import com.fs.dev.smart.db.JCQContent;
import com.fs.dev.smart.db.JTXINContent;
import com.fs.dev.smart.db.MCPD2Content;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MGLContent;
import com.fs.dev.smart.db.MGLDContent;
import com.fs.dev.smart.db.RTRContent;
import com.fs.dev.smart.db.TGLCContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP511S1;
import com.fs.sba.postlib.SBRP512S1;
import com.fs.sba.postlib.SBRP513S1;
import com.fs.sba.postlib.SBRP514S1;
import com.fs.sba.postlib.SBRP515S1;
import com.fs.sba.postlib.SBRP516S1;
import com.fs.sba.postlib.SBRP517S1;
import com.fs.sba.postlib.SBRP518S1;
import com.fs.sba.postlib.SBRP520S1;
import com.fs.sba.postlib.SBRP521S1;
import com.fs.sba.postlib.SBRP555S1;
import com.fs.sba.postlib.SBRP571S1;
import com.fs.sba.postlib.SBRP581S1;
import com.fs.sba.postlib.SBRP591S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Reposts GL transactions for every date collected from reposted trades,
 * error-correction balances and reversed receipts/payments.
 */
public class SBRP550 extends SBAPost {
    /**
     * Setting POSINTLDATEOFMONTH, loaded by initialFlag and "0" when unset. In the
     * transaction-date path of sbrp550_setGLDate, "0" makes the month-end date trigger on the last
     * bank day of the month. Any other value makes it trigger on the first bank day of the next
     * month.
     */
    private String G_intldateofmonth;
    /**
     * Setting POSDUELDATEOFMONTH, "0" when unset. It plays the same last-versus-first bank day
     * role as G_intldateofmonth, but for the due-date path of sbrp550_setGLDate, where the
     * selected date comes from findduedate.
     */
    private String G_intdueofmonth;
    /**
     * Setting POSTJCDDDUEDATE, "1" when unset. "1" builds gl_jcdd keyed by due date and posts
     * through sbrp514; any other value builds gl_jcdd1 keyed by reference date and posts through
     * sbrp591. post() and C_SelJCDD1 both branch on this value, so the query reads the table that
     * was built.
     */
    private String G_PostJCDD_DueDate;
    /**
     * Setting POSTMONINTDUEDATE, "1" when unset. "1" runs the monthly JCBL and JCDD posts by due
     * date; any other value runs only the monthly JCDD post by transaction date.
     */
    private String G_PostMonthInt_DueDate;
    /**
     * Setting CASHBASIS from section RECPAY, "0" when unset. Only "1" builds gl_jtxin and runs
     * post_jtxin for each date; otherwise that temp table is never created and C_SelJTXIN1 is
     * never reached.
     */
    private String G_CashBasis;
    
    /**
     * Lookup helper for customer and share attributes such as subledger, customer type, branch,
     * team and market; built in setSubPost. Its static isINFORMIX also picks which temp-table SQL
     * form each create method emits.
     */
    private KN0001             kn0001   ;
    /**
     * Posting helpers built and initialised in setSubPost. The post_ methods hand each fetched
     * source row to one of them together with the looked-up customer attributes.
     */
    private SBRP599S1           sbrp599  ;
    /**
     * Receives gl_htr trades from post_htr and, once per date, the four gain/loss command rows.
     */
    private SBRP511S1           sbrp511  ;
    /**
     * Receives MCSD rows from post_mcsd.
     */
    private SBRP512S1           sbrp512  ;
    /**
     * Receives MCPD2 rows from post_mcpd.
     */
    private SBRP513S1           sbrp513  ;
    /**
     * Receives JCDD rows from post_jcdd when G_PostJCDD_DueDate is "1".
     */
    private SBRP514S1           sbrp514  ;
    /**
     * Receives JCQ rows with their jcdm types, market, cost and interest from post_jcq.
     */
    private SBRP515S1           sbrp515  ;
    /**
     * Receives the cumulative gl_jcdm rows from post_jcdm.
     */
    private SBRP516S1           sbrp516  ;
    /**
     * Receives JCDD rows picked through gl_jrpm by post_jcdd2.
     */
    private SBRP517S1           sbrp517  ;
    /**
     * Receives JCDM rows picked through gl_jrpm by post_jcdm2.
     */
    private SBRP518S1           sbrp518  ;
    /**
     * Receives daily JCBL rows from post_jcbl, monthly JCBL rows by due date, and monthly JCDD
     * rows by either date.
     */
    private SBRP520S1           sbrp520  ;
    /**
     * Receives HTRD detail rows of customer type "5" from post_htrd, with their attributes packed
     * in a map.
     */
    private SBRP521S1           sbrp521_1 ;
    /**
     * Receives gl_hewt rows from brp550_post_hewt.
     */
    private SBRP571S1           sbrp571  ;
    /**
     * Receives joined JTXIN and JCQ rows from post_jtxin.
     */
    private SBRP581S1           sbrp581  ;
    /**
     * Receives JCDD rows from post_jcdd when G_PostJCDD_DueDate is not "1".
     */
    private SBRP591S1           sbrp591  ;
    /**
     * Receives averaged RTR rows from post_rtr and error-correction JCBL rows from
     * post_error_correction.
     */
    private SBRP555S1           sbrp555    ;

    /**
     * Zero passed as the last argument to several helpers and used as the threshold in the daily
     * and error-correction running-balance updates.
     */
    private BigDecimal          G_ZERO = BigDecimal.ZERO;
    /**
     * Calls to p_cbfindbf and p_cbfindmatbal. p_cbfindbf takes five inputs and returns cash
     * balance, margin balance, cash available and margin available. p_cbfindmatbal takes twelve
     * inputs and returns four matched amounts. Both are prepared once in mainPrepare on the run's
     * connection, stay null until then, and are reused for every row after clearParameters.
     */
    private CallableStatement p_cbfindmatbal, p_cbfindbf;
    /**
     * Date the monthly posts select by, written only by sbrp550_setGLDate. On a month-edge loop
     * date where kndate is not the required edge day, that method leaves the field unchanged, so
     * the earlier value carries over. Null means no monthly rows are read.
     */
    private java.sql.Date G_selectdate = null;
    /**
     * Names the program and the settings sections the base class reads; no database work happens
     * here.
     */
    public SBRP550() {
		super("SBRP550");
                this.setSection("SBAV");
                this.setCenterSection("REFERENCE");
		this.setGlobalSection(null);
		this.setProgram("SBRP550");
    }
    /**
     * Command-line entry. With any argument it runs mainpost on a poster that is told not to use a
     * connection pool; with none it prints usage. Any failure prints the stack trace and exits
     * with status 1, and SQL errors also print their error code. Success and the usage path both
     * exit with 0.
     */
    public static void main(String param[]) {
		try {
			if (param.length > 0)  {
			    SBRP550 poster =   new SBRP550();
			    poster.setConnectionPool(false);
                            poster.mainpost(param);
			} else 	{
		 			SBRP550.usage();
			}
		} catch (SQLException ex) {
            ex.printStackTrace(System.err);
            System.err.println("ERROR CODE : "+ex.getErrorCode());
            System.exit(1);
        } catch (Throwable ex) {
			ex.printStackTrace(System.err);
			System.exit(1);
        }
		System.exit(0);
	}
    /**
     * Prints the base usage for this class followed by the option lines from usageInfo.
     */
    public static void usage() {
                 usage(SBRP550.class);
                 usageInfo();

	}
    /**
     * Adds the -kndate option, the posting date in yyyymmdd form, after the base options.
     */
    public static void usageInfo() {
        SBAPost.usageInfo();
        System.out.println("\t-kndate         yyyymmdd");
 	}
   /**
    * Posts each gl_hewt row whose reference date is _pdate through sbrp571 under source "HEWT".
    * The customer's subledger and type are looked up for each row. post() calls it only for dates
    * whose repost flag is "1", right after post_htr.
    */
   private void brp550_post_hewt(Connection conn, java.sql.Date _pdate) throws Exception {
      Trace.debug("brp550_post_hewt.....");

      String _subledger="";
      String _custtype="";

      ResultSet   rs_SelHEWT1   ;

      // gl_hewt is the temp table built by createHewt_temp, so it holds only rows in the run
      // window for customers in gl_rtr.
      rs_SelHEWT1 = C_SelHEWT1(conn,_pdate);
      if(rs_SelHEWT1!=null){
          while(rs_SelHEWT1.next()){
             HEWTContent    Lr_HEWT       = new HEWTContent();

             Lr_HEWT.fetchResult(rs_SelHEWT1);
             _subledger = kn0001.kn_cust_sublg(conn,Lr_HEWT.getCustcode());
             _custtype  = kn0001.kn_cust_custtype(conn,Lr_HEWT.getCustcode());
             sbrp571.chk_command_hewt (conn,_pdate,_subledger,_custtype,"HEWT",Lr_HEWT,this.G_ZERO);
          }
      }
      rs_SelHEWT1.close();

   }
   /**
    * Counts gl_datetable rows for one date. insert_tempdate uses the count to update an existing
    * row instead of adding a second one, which keeps one row per date.
    */
   private ResultSet C_SelDateGL(Connection conn,java.sql.Date _pdate)  throws Exception {
      String    gl_datetable      = this.getTableName(conn,"gl_datetable");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select count(*) num  " );
      knsql.append(" from "+gl_datetable+"  " );
      knsql.append(" where s_gldate = ?s_gldate  ");
      knsql.setParameter("s_gldate",_pdate);

      return knsql.executeQuery(conn);
    }
   /**
    * JCBL rows due on the date for customers in gl_rtr that have a cash or margin rule and
    * reference type IN or IP, the two types post_jcbl does not post. Ordering by account, due date
    * and sequence keeps each account's rows together, so the running balance in the monthly post
    * applies row by row.
    */
   private ResultSet C_SelDueJCBL(Connection conn, java.sql.Date _duedate)  throws Exception {
      String    gl_rtr      = this.getTableName(conn,"gl_rtr");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select jcbl.* from jcbl,"+gl_rtr+" g  ");
      knsql.append("  where jcbl.s_custacct = g.s_custacct  ");
      knsql.append("    and jcbl.s_custcode = g.s_custcode  ");
      knsql.append("    and s_duedate = ?s_duedate  ");
      knsql.append("    and (s_cashrule is not null or s_margrule is not null)  ");
      knsql.append("    and s_cbreftype in ('IN','IP')  ");
      knsql.append("   order by s_account,s_duedate,s_seqno  ");
      knsql.setParameter("s_duedate",_duedate);

      return knsql.executeQuery(conn);
    }
   /**
    * JCDD rows due on the date for gl_rtr customers with transaction types 1/7 or 6/4 and nothing
    * remaining. They are read from jcdd itself rather than from a temp copy.
    */
   private ResultSet C_SelDueJCDD(Connection conn, java.sql.Date _duedate)  throws Exception {
     String    gl_rtr      = this.getTableName(conn,"gl_rtr");

     KnSQL knsql = new KnSQL(this);
     knsql.append(" select jcdd.* from jcdd,"+gl_rtr+" g  ");
     knsql.append("  where jcdd.s_custacct = g.s_custacct  ");
     knsql.append("    and jcdd.s_custcode = g.s_custcode  ");
     knsql.append("    and s_duedate = ?s_duedate  ");
     knsql.append("    and ((s_transtype1 = '1' and s_transtype2 = '7') or  ");
     knsql.append("        (s_transtype1 = '6' and s_transtype2 = '4'))  ");
     knsql.append("    and s_remainamt = 0  ");
     knsql.append("  order by s_cdreftype,s_duedate,s_account  ");
     knsql.setParameter("s_duedate",_duedate);

     return knsql.executeQuery(conn);
   }
    /**
     * Every jcbl row of one customer, market and due date, in sequence order. findbf replays those
     * before its target row to rebuild the balance in force at that row. It reads jcbl directly,
     * not a temp copy.
     */
    private ResultSet C_SelFindBF(Connection conn, String custacct, String custcode, String xchgmkt, java.sql.Date duedate)  throws Exception {

       KnSQL sql = new KnSQL(this);

       sql.append("select * from jcbl ");
       sql.append(" where s_custacct = ?custacct and s_custcode = ?custcode");
       sql.append(" and s_xchgmkt = ?xchgmkt and s_duedate = ?duedate");
       sql.append(" order by s_seqno");
       
       sql.setParameter("custacct",custacct);
       sql.setParameter("custcode",custcode);
       sql.setParameter("xchgmkt",xchgmkt);
       sql.setParameter("duedate",duedate);
       
       return sql.executeQuery(conn);
    }
   /**
    * Rows of the gl_hewt temp table with reference date _pdate.
    */
   private ResultSet C_SelHEWT1(Connection conn, java.sql.Date _pdate)  throws Exception {
      String   gl_hewt = this.getTableName(conn,"gl_hewt");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_hewt+"  " );
      knsql.append("  where s_refdate = ?s_refdate  ");
      knsql.setParameter("s_refdate",_pdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Rows of the gl_htr temp table with reference date _pdate; post_htr posts each one.
    */
   private ResultSet C_SelHTR1(Connection conn, java.sql.Date _pdate)  throws Exception {
      String  gl_htr = this.getTableName(conn,"gl_htr");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_htr+" where s_refdate = ?s_refdate  ");
      knsql.setParameter("s_refdate",_pdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Transaction branch, marketing id and team of the gl_htr row with the given reference key.
    * gl_htr holds only trades in the run window for gl_rtr customers, so a trade outside it yields
    * no row and the callers keep null.
    */
   private ResultSet C_SelHTR2(Connection conn, String _reftype, java.sql.Date _refdate, String _refno)   throws Exception {
      String    gl_htr      = this.getTableName(conn,"gl_htr");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select s_trxbranch,s_trxmktid,s_trxteamid from "+gl_htr+"  " );
      knsql.append(" where s_reftype = ?s_reftype and s_refdate = ?s_refdate and s_refno = ?s_refno  ");
      knsql.setParameter("s_reftype",_reftype);
      knsql.setParameter("s_refdate",_refdate);
      knsql.setParameter("s_refno",_refno);

      return knsql.executeQuery(conn);
    }
   /**
    * Joins each htrd detail row to its htr header on reference date, type and number, for details
    * dated _pdate, ordered by account. The combined row lets post_htrd fill both an HTRDContent
    * and an HTRContent from one result. It reads the base htrd and htr tables.
    */
   private ResultSet C_SelHTRD1(Connection conn, java.sql.Date _pdate)  throws Exception {
      String    gl_rtr      = this.getTableName(conn,"gl_rtr");

      KnSQL knsql = new KnSQL(this);
      knsql.append("select htrd.*,htr.*   " );
      knsql.append("  from htrd,"+gl_rtr+",htr  ");
      knsql.append(" where htrd.s_refdate = ?s_refdate  ");
      knsql.append("   and htrd.s_refdate = htr.s_refdate  ");
      knsql.append("   and htrd.s_reftype = htr.s_reftype   ");
      knsql.append("   and htrd.s_refno   = htr.s_refno  ");
      knsql.append("   and htr.s_custacct = ##gl_rtr.s_custacct  ");
      knsql.append("   and htr.s_custcode = ##gl_rtr.s_custcode  ");
      knsql.append(" order by htrd.s_account  ");
      knsql.setParameter("s_refdate",_pdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Daily JCBL source: rows due on the date for gl_rtr customers with a cash or margin rule. They
    * are ordered by customer account, customer code and sequence, so each customer's rows arrive
    * in order.
    */
   private ResultSet C_SelJCBL1(Connection conn, java.sql.Date _duedate)  throws Exception {
      String gl_rtr = this.getTableName(conn,"gl_rtr");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select jcbl.* from jcbl,"+gl_rtr+" g  ");
      knsql.append("  where jcbl.s_custacct = g.s_custacct  ");
      knsql.append("    and jcbl.s_custcode = g.s_custcode  ");
      knsql.append("    and s_duedate = ?s_duedate  ");
      knsql.append("    and (s_cashrule is not null or s_margrule is not null)  ");
      knsql.append("  order by s_custacct,s_custcode,s_seqno  ");
      knsql.setParameter("s_duedate",_duedate);

      return knsql.executeQuery(conn);
    }
   /**
    * Same selection as C_SelJCBL1 but over every customer, because error-correction rows are
    * picked by due date alone.
    */
   private ResultSet C_SelJCBLErr(Connection conn, java.sql.Date _pdate)  throws Exception {
      KnSQL knsql = new KnSQL(this);

      knsql.append(" select * from jcbl  ");
      knsql.append("  where s_duedate =?duedate  ");
      knsql.append("  and (s_cashrule is not null or s_margrule is not null)  ");
      knsql.append(" order by s_custacct,s_custcode,s_seqno");

      knsql.setParameter("duedate",_pdate);

      return knsql.executeQuery(conn);
    }
    /**
     * Chooses the temp table and date column by G_PostJCDD_DueDate. "1" reads gl_jcdd by due date;
     * anything else reads gl_jcdd1 by reference date. Either way it matches the table post() built
     * under the same setting.
     */
    private ResultSet C_SelJCDD1(Connection conn, java.sql.Date _pdate) throws Exception{
        String gl_jcdd = this.getTableName(conn,"gl_jcdd");
        String gl_jcdd1 = this.getTableName(conn,"gl_jcdd1");
        String _sql;
        if("1".equals(G_PostJCDD_DueDate)){
            _sql = "select * from "+gl_jcdd+" where s_duedate = ?_pdate";
        }
        else {
           _sql = "select * from "+gl_jcdd1+" where s_cdrefdate = ?_pdate";
        }
        KnSQL knsql = new KnSQL(this);
        knsql.append(_sql);
        knsql.setParameter("_pdate",_pdate);

        return knsql.executeQuery(conn);
    }
    /**
     * JCDD rows whose reference key is in gl_jrpm with mindate equal to the date. mindate is
     * either the earliest jrpm effective date or the due date of a zero-amount jcdm row, as
     * createGl_jrpm_temp builds it.
     */
    private ResultSet C_SelJCDD2(Connection conn, java.sql.Date _midate) throws Exception{
        String gl_jrpm = this.getTableName(conn,"gl_jrpm");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select jcdd.* from jcdd, "+gl_jrpm+" g  ");
        knsql.append("  where jcdd.s_cdreftype = g.s_cdreftype  ");
        knsql.append("    and jcdd.s_cdrefdate = g.s_cdrefdate  ");
        knsql.append("    and jcdd.s_cdrefno   = g.s_cdrefno  ");
        knsql.append("    and mindate = ?mindate  ");
        knsql.setParameter("mindate",_midate);

        return knsql.executeQuery(conn);
    }
    /**
     * Transaction types, exchange market, transaction branch, marketing id, team, cost and
     * interest of the jcdm row with the given reference key. post_jcq uses it.
     */
    private ResultSet C_SelJCDM_0(Connection conn, String _cdreftype, java.sql.Date _cdrefdate, String _cdrefno ) throws Exception{

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select s_transtype1,s_transtype2,s_xchgmkt,  ");
        knsql.append("        s_trxbranch,s_trxmktid,s_trxteamid,s_costamt,s_intamt from jcdm  ");
        knsql.append("  where s_cdreftype = ?s_cdreftype  ");
        knsql.append("    and s_cdrefdate = ?s_cdrefdate  ");
        knsql.append("    and s_cdrefno = ?s_cdrefno  ");
        knsql.setParameter("s_cdreftype",_cdreftype);
        knsql.setParameter("s_cdrefdate",_cdrefdate);
        knsql.setParameter("s_cdrefno",_cdrefno);

        return knsql.executeQuery(conn);
    }
    /**
     * Transaction branch, marketing id and team of one jcdm row. The JCBL posts use it to give
     * each balance row the location of its underlying trade.
     */
    private ResultSet C_SelJCDM_TRX(Connection conn, String _cdreftype, java.sql.Date _cdrefdate, String _cdrefno ) throws Exception{

        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_trxbranch,s_trxmktid,s_trxteamid from jcdm  ");
        knsql.append(" where s_cdreftype = ?s_cdreftype and s_cdrefdate = ?s_cdrefdate and s_cdrefno = ?s_cdrefno  ");
        knsql.setParameter("s_cdreftype",_cdreftype);
        knsql.setParameter("s_cdrefdate",_cdrefdate);
        knsql.setParameter("s_cdrefno",_cdrefno);

        return knsql.executeQuery(conn);
    }
    /**
     * Same columns and key as C_SelJCDM_0 with a trace line; post_jtxin uses it.
     */
    private ResultSet C_SelJCDM_TRX2(Connection conn, String cdreftype, java.sql.Date cdrefdate, String cdrefno) throws Exception {
        Trace.debug("C_SelJCDM_TRX2.....");
        KnSQL sql = new KnSQL(this);

        sql.append("select s_transtype1,s_transtype2,s_xchgmkt, ");
        sql.append("s_trxbranch,s_trxmktid,s_trxteamid,s_costamt,s_intamt from jcdm ");
        sql.append(" where s_cdreftype = ?cdreftype and s_cdrefdate = ?cdrefdate and s_cdrefno = ?cdrefno");

        sql.setParameter("cdreftype",cdreftype);
        sql.setParameter("cdrefdate",cdrefdate);
        sql.setParameter("cdrefno",cdrefno);
        
        return sql.executeQuery(conn);
    }
    /**
     * Reads gl_jcdm rows with reference date on or before the date. Each later loop date therefore
     * sees again every row an earlier date saw, plus newer ones. Example: a row dated the first
     * loop date is read on that date and on every date after it.
     */
    private ResultSet C_SelJCDM1(Connection conn, java.sql.Date _cdrefdate)  throws Exception {
      String gl_jcdm = this.getTableName(conn,"gl_jcdm");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_jcdm+" where s_cdrefdate <= ?s_cdrefdate  ");
      knsql.setParameter("s_cdrefdate",_cdrefdate);

      return knsql.executeQuery(conn);
    }
    /**
     * JCDM rows keyed in gl_jrpm with mindate equal to the date; the counterpart of C_SelJCDD2.
     */
    private ResultSet C_SelJCDM2(Connection conn, java.sql.Date _midate) throws Exception{
      String gl_jrpm = this.getTableName(conn,"gl_jrpm");

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select jcdm.* from jcdm, "+gl_jrpm+" g  ");
        knsql.append("  where jcdm.s_cdreftype = g.s_cdreftype  ");
        knsql.append("    and jcdm.s_cdrefdate = g.s_cdrefdate  ");
        knsql.append("    and jcdm.s_cdrefno   = g.s_cdrefno  ");
        knsql.append("    and mindate = ?mindate  ");
        knsql.setParameter("mindate",_midate);

        return knsql.executeQuery(conn);
    }
    /**
     * Selects gl_jcq rows matching any of three date tests. post_jcq passes (previous bank day,
     * date, date, previous bank day). That picks rows effective from the previous bank day through
     * the date, rows with return date on the date, and rows with clearing date on the previous
     * bank day.
     */
    private ResultSet C_SelJCQ1(Connection conn, java.sql.Date _pdate1,java.sql.Date _pdate2,java.sql.Date _pdate3,java.sql.Date _pdate4)   throws Exception {
      String    gl_jcq      = this.getTableName(conn,"gl_jcq");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_jcq+"  " );
      knsql.append("  where (s_effdate between ?_pdate1 and ?_pdate2)  ");
      knsql.append("     or (s_returndate = ?_pdate3)  ");
      knsql.append("     or (s_clearingdate = ?_pdate4)  ");
      knsql.setParameter("_pdate1",_pdate1);
      knsql.setParameter("_pdate2",_pdate2);
      knsql.setParameter("_pdate3",_pdate3);
      knsql.setParameter("_pdate4",_pdate4);

      return knsql.executeQuery(conn);
    }
    /**
     * Same three tests on gl_jtxin. Its jcq columns keep their own names, so s_effdate,
     * s_returndate and s_clearingdate refer to the jcq side of each joined row.
     */
    private ResultSet C_SelJTXIN1(Connection conn, java.sql.Date _pdate1,java.sql.Date _pdate2,java.sql.Date _pdate3,java.sql.Date _pdate4)   throws Exception {
      String gl_jtxin = this.getTableName(conn,"gl_jtxin");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_jtxin+"  ");
      knsql.append("  where (s_effdate between ?pdate1 and ?pdate2)  ");
      knsql.append("     or (s_returndate = ?pdate3)  ");
      knsql.append("     or (s_clearingdate = ?pdate4)  ");
      knsql.setParameter("pdate1",_pdate1);
      knsql.setParameter("pdate2",_pdate2);
      knsql.setParameter("pdate3",_pdate3);
      knsql.setParameter("pdate4",_pdate4);

      return knsql.executeQuery(conn);
    }
   /**
    * Drives the main loop in post(): every date in gl_datetable, earliest first, so each date's
    * reversal and repost are finished before the next date starts.
    */
   private ResultSet C_SelMainloopdate(Connection conn ) throws Exception {
      String gl_datetable = this.getTableName(conn,"gl_datetable");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_datetable+"  ");
      knsql.append("  order by s_gldate  ");

      return knsql.executeQuery(conn);
    }
    /**
     * gl_mcpd2 rows bought in ('BU') on the in-date or sold out ('SE') on the out-date. post_mcpd
     * passes the same date for both.
     */
    private ResultSet C_SelMCPD1(Connection conn, java.sql.Date _indate,java.sql.Date _outdate)   throws Exception {
      String    gl_mcpd2      = this.getTableName(conn,"gl_mcpd2");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_mcpd2+"  " );
      knsql.append("  where (s_intype = 'BU' and s_indate = ?s_indate)  ");
      knsql.append("     or (s_outtype = 'SE' and s_outdate = ?s_outdate)  ");
      knsql.setParameter("s_indate",_indate);
      knsql.setParameter("s_outdate",_outdate);

      return knsql.executeQuery(conn);
    }
   /**
    * The same bought-in or sold-out test on gl_mcsd, used by post_mcsd.
    */
   private ResultSet C_SelMCSD1(Connection conn, java.sql.Date _indate,java.sql.Date _outdate)   throws Exception {
      String    gl_mcsd      = this.getTableName(conn,"gl_mcsd");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_mcsd+"  " );
      knsql.append("  where (s_intype = 'BU' and s_indate = ?s_indate)  ");
      knsql.append("     or (s_outtype = 'SE' and s_outdate = ?s_outdate)  ");
      knsql.setParameter("s_indate",_indate);
      knsql.setParameter("s_outdate",_outdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Sums today's unflagged mgld amounts for one data date, grouped by GL key, branch,
    * sub-accounts and trade date but without customer or reference columns. post_diff reads it
    * into an MGLContent for the summary table. After post_diff's sign update every row here is
    * 'D', so the grouping merges former debits and credits into one signed total.
    */
   private ResultSet C_SelMGLD_Diff_1(Connection conn, java.sql.Date _postdate,java.sql.Date _datadate)   throws Exception {

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select s_postdate,s_journaltype,s_glbranch,s_glaccount,s_glsubtype,  ");
      knsql.append("s_groupno,s_debit_credit,s_datadate,s_useflag,s_difflag,s_tradedate,  ");
      knsql.append("s_glsubacct1,s_glsubacct2,s_glsubacct3,s_glsubacct4,s_glsubacct5  ");
      knsql.append(",sum(s_amt) s_amt  ");

      knsql.append("from mgld where s_postdate = ?s_postdate and s_datadate = ?s_datadate  ");
      knsql.append("and s_difflag = '0' and s_useflag = '0'  ");
      knsql.append("group by s_postdate,s_journaltype,s_glbranch,s_glaccount,s_glsubtype, ");
      knsql.append("s_groupno,s_debit_credit,s_datadate,s_useflag,s_difflag,s_tradedate, ");
      knsql.append("s_glsubacct1,s_glsubacct2,s_glsubacct3,s_glsubacct4,s_glsubacct5 ");

      knsql.setParameter("s_postdate",_postdate);
      knsql.setParameter("s_datadate",_datadate);

      return knsql.executeQuery(conn);
    }

   /**
    * Detail counterpart of C_SelMGLD_Diff_1, also grouped by every reference and customer column.
    * fetchMGLD reads each row and post_diff inserts it into mgld.
    */
   private ResultSet C_SelMGLD_Diff_2(Connection conn, java.sql.Date _postdate,java.sql.Date _datadate)   throws Exception {

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select s_postdate,s_datadate,s_useflag,s_difflag,  ");
      knsql.append(" s_journaltype,s_glbranch,s_glaccount,s_glsubtype,s_command,s_mastertbl,  ");
      knsql.append(" s_debit_credit,s_sign,s_groupno,  ");
      knsql.append(" s_reftype,s_refdate,s_refno,s_custbranch,s_custtype,s_custacct,s_custcode,  ");
      knsql.append(" s_mktid,s_teamid,s_subledger,s_paytype,  ");
      knsql.append(" s_transtype1,s_transtype2,s_sharecode,s_purpose,s_xchgmkt,s_tradedate,  ");
      knsql.append(" s_glsubacct1,s_glsubacct2,s_glsubacct3,s_glsubacct4,s_glsubacct5  ");
      knsql.append(",sum(s_amt) s_amt  ");

      knsql.append(" from mgld where s_postdate = ?s_postdate and s_datadate = ?s_datadate  ");
      knsql.append(" and s_difflag = '0' and s_useflag = '0'  ");
      knsql.append(" group by s_postdate,s_datadate,s_useflag,s_difflag,  ");
      knsql.append(" s_journaltype,s_glbranch,s_glaccount,s_glsubtype,s_command,s_mastertbl,  ");
      knsql.append(" s_debit_credit,s_sign,s_groupno,  ");
      knsql.append(" s_reftype,s_refdate,s_refno,s_custbranch,s_custtype,s_custacct,s_custcode,  ");
      knsql.append(" s_mktid,s_teamid,s_subledger,s_paytype,  ");
      knsql.append(" s_transtype1,s_transtype2,s_sharecode,s_purpose,s_xchgmkt,s_tradedate,  ");
      knsql.append(" s_glsubacct1,s_glsubacct2,s_glsubacct3,s_glsubacct4,s_glsubacct5  ");

      knsql.setParameter("s_postdate",_postdate);
      knsql.setParameter("s_datadate",_datadate);

      return knsql.executeQuery(conn);
    }
   /**
    * Earlier posted GL detail from gl_mgld, built by createGl_mgld, whose data date is the given
    * date; post_reverse writes a negated copy of each row.
    */
   private ResultSet C_SelMGLD1(Connection conn, java.sql.Date _datadate)   throws Exception {
      String gl_mgld = this.getTableName(conn,"gl_mgld");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_mgld+" where s_datadate = ?s_datadate  ");
      knsql.setParameter("s_datadate",_datadate);

      return knsql.executeQuery(conn);
    }
   /**
    * Earliest reference date among rtr rows reposted on the date with status other than 'X'. The
    * aggregate returns one row even when nothing matches, and its date is then null.
    */
   private ResultSet C_SelRTR1(Connection conn, java.sql.Date _pdate)  throws Exception  {

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select min(s_refdate) s_refdate from rtr  ");
      knsql.append("  where s_repostdate = ?s_repostdate   ");
      knsql.append("    and s_repostst <> 'X'  ");
      knsql.setParameter("s_repostdate",_pdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Averaged repost rows from gl_avg1 with reference date _refdate, read by post_rtr.
    */
   private ResultSet c_SelRTRAVG1 (Connection conn, java.sql.Date _refdate)  throws Exception    {
      String gl_avg1 = this.getTableName(conn, "gl_avg1");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from "+gl_avg1+" where s_refdate = ?s_refdate  ");
      knsql.setParameter("s_refdate",_refdate);

      return knsql.executeQuery(conn);
   }
    /**
     * Returns a row only when tcbr lists the type as an error-correction type.
     */
    private ResultSet C_SelTCBR(Connection conn, String errcbreftype) throws Exception {

        KnSQL sql = new KnSQL(this);

        sql.append("select s_errcbreftype from tcbr ");
        sql.append(" where s_errcbreftype = ?errcbreftype");
        sql.setParameter("errcbreftype", errcbreftype);
        
        return sql.executeQuery(conn);
    }
   /**
    * The four gain/loss command rows from tglc, which post_htr hands to sbrp511 once per date.
    */
   private ResultSet C_SelTGLC2(Connection conn)  throws Exception {

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select * from tglc  ");
      knsql.append("  where s_command in ('BUDIFF_GAIN','BUDIFF_LOSS',  ");
      knsql.append("'SEDIFF_GAIN','SEDIFF_LOSS')  ");

      return knsql.executeQuery(conn);
    }
   /**
    * JCDD rows of gl_rtr customers created on the date with transaction types 1/7 or 6/4. Unlike
    * C_SelDueJCDD, it has no remaining-amount test.
    */
   private ResultSet C_SelTransJCDD(Connection conn, java.sql.Date _cdrefdate)  throws Exception {
      String    gl_rtr      = this.getTableName(conn,"gl_rtr");

      KnSQL knsql = new KnSQL(this);
      knsql.append(" select jcdd.* from jcdd,"+gl_rtr+" g  ");
      knsql.append("  where jcdd.s_custacct = g.s_custacct  ");
      knsql.append("    and jcdd.s_custcode = g.s_custcode  ");
      knsql.append("    and s_cdrefdate = ?s_cdrefdate  ");
      knsql.append("    and ((s_transtype1 = '1' and s_transtype2 = '7') or  ");
      knsql.append("        (s_transtype1 = '6' and s_transtype2 = '4'))  ");
      knsql.append("  order by s_cdreftype,s_duedate,s_account  ");
      knsql.setParameter("s_cdrefdate",_cdrefdate);

      return knsql.executeQuery(conn);
    }
   /**
    * Copies into gl_avg1 the rtr rows reposted on kndate, status not 'X', average flag '1' and
    * reference date in the window. Like the other create methods, it puts SELECT ... INTO table
    * before FROM for most databases. On Informix it appends INTO TEMP ... WITH NO LOG after the
    * WHERE clause instead.
    */
   private void createGl_avg1_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {
      boolean informix  = KN0001.isINFORMIX(conn);

      String    gl_avg1      = this.getTableName(conn,"gl_avg1");

      KnSQL sql = new KnSQL(this);
      sql.append("  select * ");
      if(!informix)
        sql.append("into "+gl_avg1);
      sql.append("  from rtr  ");
      sql.append("   where s_repostdate = ?KN_DATE and s_repostst <> 'X'  ");
      sql.append("     and s_refdate between ?loopdate and ?KN_DATE   ");
      sql.append("     and s_averageflag = '1'  ");
      if(informix)
        sql.append(" into temp "+gl_avg1+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);
    }
   /**
    * Distinct reference date and repost note pairs taken from gl_avg1, so createGl_avg1_temp must
    * run first.
    */
   private void createGl_avg2_temp(Connection conn) throws Exception {
      boolean informix  = KN0001.isINFORMIX(conn);
      String    gl_avg1      = this.getTableName(conn,"gl_avg1");
      String    gl_avg2     = this.getTableName(conn,"gl_avg2");

      KnSQL sql = new KnSQL(this);
      sql.append(" select distinct s_refdate,s_repostnoteno  ");
      if(!informix)
        sql.append("into "+gl_avg2);

      sql.append("  from "+gl_avg1+"  ");
      if(informix)
        sql.append(" into temp "+gl_avg2+" with no log");

      sql.executeUpdate(conn);
    }
     /**
      * Copies the htr rows of gl_rtr customers with reference date in the window, then indexes
      * them twice. One index, by date and customer code, serves C_SelHTR1; the other, by full
      * reference key, serves C_SelHTR2.
      */
     private void createGl_htr_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate)throws Exception {
      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_htr = this.getTableName(conn,"gl_htr");

      KnSQL sql = new KnSQL(this);
      sql.append("  select htr.*   ");
      if(!informix)
        sql.append(" into "+gl_htr+"  ");
      sql.append(" from htr,"+gl_rtr+" g   ");
      sql.append(" where s_refdate between ?loopdate and ?KN_DATE  ");
      sql.append(" and htr.s_custacct = g.s_custacct  ");
      sql.append(" and htr.s_custcode = g.s_custcode  ");

      if(informix)
        sql.append(" into temp "+gl_htr+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();

      sql.append(" create index gl_htr_idx  on "+gl_htr+" (s_refdate,s_custcode) ");
      sql.executeUpdate(conn);

      sql.clear();

      sql.append(" create index gl_htr_idx2 on "+gl_htr+" (s_reftype,s_refdate,s_refno) ");
      sql.executeUpdate(conn);
    }
   /**
    * JCDD rows of gl_rtr customers due in the window, indexed by due date for C_SelJCDD1; built
    * only when G_PostJCDD_DueDate is "1".
    */
   private void createGl_jcdd_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_jcdd = this.getTableName(conn,"gl_jcdd");

      KnSQL sql = new KnSQL(this);
      sql.append("  select jcdd.* ");
      if(!informix)
        sql.append("into "+gl_jcdd);
      sql.append("  from jcdd,"+gl_rtr+" g  ");
      sql.append("   where s_duedate between ?loopdate and ?KN_DATE  ");
      sql.append("     and jcdd.s_custacct = g.s_custacct  ");
      sql.append("     and jcdd.s_custcode = g.s_custcode  ");
      if(informix)
        sql.append(" into temp "+gl_jcdd+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_jcdd_idx on "+gl_jcdd+" (s_duedate,s_custcode) ");
      sql.executeUpdate(conn);
    }
   /**
    * JCDD rows of gl_rtr customers created in the window, indexed by reference date; built instead
    * of gl_jcdd when G_PostJCDD_DueDate is not "1".
    */
   private void createGl_jcdd1_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_jcdd1 = this.getTableName(conn,"gl_jcdd1");

      KnSQL sql = new KnSQL(this);
      sql.append("  select jcdd.* ");
      if(!informix)
        sql.append("into "+gl_jcdd1);
      sql.append("  from jcdd,"+gl_rtr+" g  ");
      sql.append("where s_cdrefdate between ?loopdate and ?KN_DATE  ");
      sql.append("and jcdd.s_custacct = g.s_custacct  ");
      sql.append("and jcdd.s_custcode = g.s_custcode  ");
      if(informix)
        sql.append(" into temp "+gl_jcdd1+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();

      sql.append(" create index gl_jcdd_idx1 on "+gl_jcdd1+" (s_cdrefdate,s_custcode) ");
      sql.executeUpdate(conn);
    }
   /**
    * JCDM rows due on or after the window start and created no later than kndate. A row created
    * before the window but due inside or after it is kept. C_SelJCDM1 then narrows the rows by
    * reference date for each loop date.
    */
   private void createGl_jcdm_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String   gl_rtr = this.getTableName(conn,"gl_rtr");
      String   gl_jcdm = this.getTableName(conn,"gl_jcdm");

      KnSQL sql = new KnSQL(this);
      sql.append("  select jcdm.* ");
      if(!informix)
        sql.append("into "+gl_jcdm);
      sql.append("  from jcdm,"+gl_rtr+" g  ");
      sql.append("   where s_duedate >= ?loopdate and s_cdrefdate <= ?KN_DATE  ");
      sql.append("     and jcdm.s_custacct = g.s_custacct  ");
      sql.append("     and jcdm.s_custcode = g.s_custcode  ");
      if(informix)
        sql.append(" into temp "+gl_jcdm+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_jcdm_idx on "+gl_jcdm+" (s_cdrefdate,s_custcode) ");
      sql.executeUpdate(conn);
    }
/**
 * JCQ rows of gl_rtr customers effective in the window. post() passes loopdate7, seven bank days
 * before the window start, so the copy covers the previous-bank-day range that post_jcq asks for
 * on the first date.
 */
private void createGl_jcq_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String   gl_rtr = this.getTableName(conn,"gl_rtr");

      String   gl_jcq = this.getTableName(conn,"gl_jcq");

      KnSQL sql = new KnSQL(this);
      sql.append("  select jcq.* ");

      if(!informix)
        sql.append("into "+gl_jcq);

      sql.append("  from jcq,"+gl_rtr+" g  ");
      sql.append("where s_effdate between ?loopdate7 and ?KN_DATE  ");
      sql.append("and jcq.s_custacct = g.s_custacct  ");
      sql.append("and jcq.s_custcode = g.s_custcode  ");

      if(informix)
        sql.append(" into temp "+gl_jcq+" with no log");

      sql.setParameter("loopdate7",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_jcq_idx on "+gl_jcq+" (s_effdate,s_custcode) ");
      sql.executeUpdate(conn);
    }
  /**
   * Builds gl_jrpm, one row per reference key with the date it is posted on. The first branch
   * takes keys whose earliest jrpm effective date falls in the window; the second takes
   * zero-amount jcdm rows due in the window, using their due date. UNION drops rows equal in all
   * four columns but keeps a key that appears with two different dates.
   */
  private void createGl_jrpm_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String   gl_rtr = this.getTableName(conn,"gl_rtr");
      String   gl_jrpm = this.getTableName(conn,"gl_jrpm");

      KnSQL sql = new KnSQL(this);
      sql.append("  select s_cdreftype,s_cdrefdate,s_cdrefno,min(jrpm.s_effdate) mindate  ");

      if(!informix)
        sql.append(" into "+gl_jrpm+"  ");

      sql.append("from jrpm,"+gl_rtr+" g  ");
      sql.append("where jrpm.s_custacct = g.s_custacct  ");
      sql.append("and jrpm.s_custcode = g.s_custcode  ");
      sql.append("group by s_cdreftype,s_cdrefdate,s_cdrefno  ");
      sql.append("having min(jrpm.s_effdate) between ?loopdate and ?KN_DATE  ");
      sql.append("union  ");
      sql.append("select s_cdreftype,s_cdrefdate,s_cdrefno,jcdm.s_duedate mindate  ");
      sql.append("from jcdm,"+gl_rtr+" g  ");
      sql.append("where jcdm.s_duedate between ?loopdate and ?KN_DATE  ");
      sql.append("and jcdm.s_amt = 0  ");
      sql.append("and jcdm.s_custacct = g.s_custacct  ");
      sql.append("and jcdm.s_custcode = g.s_custcode  ");

      if(informix)
        sql.append(" into temp "+gl_jrpm+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_jrpm_idx on "+gl_jrpm+" (mindate,s_cdreftype,s_cdrefdate,s_cdrefno) ");
      sql.executeUpdate(conn);
    }
/**
 * Joins each jtxin row to its jcq receipt for gl_rtr customers where jcq is effective in the
 * widened window and its post flag is not '2'. The two UNION ALL branches split by payment type:
 * for the listed types the bank, branch and cheque fields must also match, and for the others they
 * are not compared. jtxin columns are aliased so the jcq columns keep their names, and the three
 * indexes follow the three date tests of C_SelJTXIN1.
 */
private void createGl_jtxin_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);

      String   gl_rtr = this.getTableName(conn,"gl_rtr");
      String   gl_jtxin = this.getTableName(conn,"gl_jtxin");

      KnSQL sql = new KnSQL(this);
      sql.append(" select a.s_cdreftype cdtype,a.s_cdrefdate cddate,a.s_cdrefno cdno,  ");
      sql.append("        a.s_payseqno,a.s_rpreftype rptype,a.s_rprefdate rpdate,  ");
      sql.append("        a.s_rprefno rpno,a.s_taxreftype taxtype,a.s_taxrefdate taxdate,  ");
      sql.append("        a.s_taxrefno taxno,a.s_amt tamt,a.s_payamt tpamt,a.s_comm tcomm,  ");
      sql.append("        a.s_vat tvat,  ");
      sql.append("        a.s_printflag tpf,a.s_rrreftype trrtype,  ");
      sql.append("        a.s_rrrefdate trrdate,a.s_rrrefno trno,a.s_paytype tpay,a.s_bankcode tb,  ");
      sql.append("        a.s_bankbranchcode tbch,a.s_cheqno tcheq,a.s_effdate teffdate,b.*  ");


      if(!informix)
        sql.append("  into "+gl_jtxin+"  ");

      sql.append("  from jtxin a, jcq b,"+gl_rtr+" g  ");
      sql.append(" where a.s_rpreftype = b.s_rpreftype and  ");
      sql.append("       a.s_rprefdate = b.s_rprefdate and  ");
      sql.append("       a.s_rprefno   = b.s_rprefno and  ");
      sql.append("       a.s_paytype   = b.s_paytype and  ");
      sql.append("       b.s_custacct = g.s_custacct and  ");
      sql.append("       b.s_custcode = g.s_custcode and  ");
      sql.append("       a.s_paytype in ('06','04','02','17') and  ");
      sql.append("       a.s_bankcode  = b.s_cbankcode and  ");
      sql.append("       a.s_bankbranchcode = b.s_cbankbranchcode  and   ");
      sql.append("       a.s_cheqno    = b.s_clearbankcode  ");
      sql.append("       and b.s_effdate between ?loopdate7 and ?KN_DATE   ");
      sql.append("       and b.s_postflag <> '2'  ");
      sql.append(" union all  ");
      sql.append("select a.s_cdreftype cdtype,a.s_cdrefdate cddate,a.s_cdrefno cdno,  ");
      sql.append("       a.s_payseqno,a.s_rpreftype rptype,a.s_rprefdate rpdate,  ");
      sql.append("       a.s_rprefno rpno,a.s_taxreftype taxtype,a.s_taxrefdate taxdate,  ");
      sql.append("       a.s_taxrefno taxno,a.s_amt tamt,a.s_payamt tpamt,a.s_comm tcomm,  ");
      sql.append("       a.s_vat tvat,  ");
      sql.append("       a.s_printflag tpf,a.s_rrreftype trrtype,  ");
      sql.append("       a.s_rrrefdate trrdate,a.s_rrrefno trno,a.s_paytype tpay,a.s_bankcode tb,  ");
      sql.append("       a.s_bankbranchcode tbch,a.s_cheqno tcheq,a.s_effdate teffdate,b.*  ");
      sql.append("  from jtxin a, jcq b,"+gl_rtr+" g  ");
      sql.append(" where a.s_rpreftype = b.s_rpreftype and  ");
      sql.append("       a.s_rprefdate = b.s_rprefdate and  ");
      sql.append("       a.s_rprefno   = b.s_rprefno and  ");
      sql.append("       a.s_paytype   = b.s_paytype and  ");
      sql.append("       b.s_custacct = g.s_custacct and  ");
      sql.append("       b.s_custcode = g.s_custcode and  ");
      sql.append("       a.s_paytype not in ('06','04','02','17')  ");
      sql.append("       and b.s_effdate between ?loopdate7 and ?KN_DATE  ");
      sql.append("       and b.s_postflag <> '2'  ");


      if(informix)
        sql.append(" into temp "+gl_jtxin+" with no log");

      sql.setParameter("loopdate7",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_jtxin_idx on "+gl_jtxin+" (s_effdate,s_custcode) ");
      sql.executeUpdate(conn);
      
      sql.clear();
      sql.append(" create index gl_jtxin_idx2 on "+gl_jtxin+" (s_returndate,s_custcode) ");
      sql.executeUpdate(conn);
      
      sql.clear();
      sql.append(" create index gl_jtxin_idx3 on "+gl_jtxin+" (s_clearingdate,s_custcode) ");
      sql.executeUpdate(conn);
    }
/**
 * gl_mcpd2 copy: mcpd2 rows of gl_rtr customers bought in or sold out within the window, indexed
 * by in-date and out-date.
 */
private void createGl_mcpd2_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_mcpd2 = this.getTableName(conn,"gl_mcpd2");

      KnSQL sql = new KnSQL(this);
      sql.append("   select mcpd2.* ");

      if(!informix)
        sql.append("into "+gl_mcpd2);

      sql.append("  from mcpd2,"+gl_rtr+" g  ");
      sql.append("    where ((s_intype = 'BU' and s_indate between ?loopdate and ?KN_DATE) or  ");
      sql.append("          (s_outtype= 'SE' and s_outdate between ?loopdate and ?KN_DATE))  ");
      sql.append("      and mcpd2.s_custacct = g.s_custacct  ");
      sql.append("      and mcpd2.s_custcode = g.s_custcode  ");

      if(informix)
        sql.append(" into temp "+gl_mcpd2+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_mcpd2_idx on "+gl_mcpd2+" (s_indate,s_outdate) ");
      sql.executeUpdate(conn);
    }
 /**
  * gl_mcsd copy: mcsd rows of gl_rtr customers bought in or sold out within the window, indexed by
  * in-date and out-date.
  */
 private void createGl_mcsd_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_mcsd = this.getTableName(conn,"gl_mcsd");

      KnSQL sql = new KnSQL(this);
      sql.append("  select mcsd.* ");

      if(!informix)
        sql.append("into "+gl_mcsd);

      sql.append("  from mcsd,"+gl_rtr+" g  ");
      sql.append("   where ((s_intype = 'BU' and s_indate between ?loopdate and ?KN_DATE) or  ");
      sql.append("         (s_outtype= 'SE' and s_outdate between ?loopdate and ?KN_DATE))   ");

      sql.append("     and mcsd.s_custacct = g.s_custacct  ");
      sql.append("     and mcsd.s_custcode = g.s_custcode  ");

      if(informix)
        sql.append(" into temp "+gl_mcsd+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_mcsd_idx on "+gl_mcsd+" (s_indate,s_outdate) ");
      sql.executeUpdate(conn);
    }
 /**
  * Copies the earlier GL detail that post_reverse will negate: rows with use flag '1' and data
  * date in the window. Ordinary commands are limited to gl_rtr customers; buy/sell difference rows
  * in the window are taken whatever their customer. The two branches exclude each other by
  * command, so UNION ALL adds no duplicates.
  */
 private void createGl_mgld(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {

      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_mgld = this.getTableName(conn,"gl_mgld");

      KnSQL sql = new KnSQL(this);
      sql.append(" select mgld.* ");

      if(!informix)
        sql.append("into "+gl_mgld);

      sql.append("  from mgld,"+gl_rtr+" g  ");
      sql.append("  where s_useflag = '1' and s_datadate between ?loopdate and ?KN_DATE  ");
      sql.append("    and mgld.s_custacct = g.s_custacct  ");
      sql.append("    and mgld.s_custcode = g.s_custcode  ");
      sql.append("    and s_command not in ('BUDIFFAMT','SEDIFFAMT')  ");
      sql.append("    and s_command not in ('BUDIFF_GAIN','BUDIFF_LOSS','SEDIFF_GAIN','SEDIFF_LOSS')  ");
      sql.append("  union all  ");
      sql.append(" select mgld.* from mgld  ");
      sql.append("  where s_useflag = '1' and s_datadate between ?loopdate and ?KN_DATE  ");
      sql.append("    and s_command in ('BUDIFF_GAIN','BUDIFF_LOSS','SEDIFF_GAIN','SEDIFF_LOSS','BUDIFFAMT','SEDIFFAMT')  ");

      if(informix)
        sql.append(" into temp "+gl_mgld+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();

      sql.append(" create index gl_mgld_idx on "+gl_mgld+" (s_datadate) ");
      sql.executeUpdate(conn);
    }
    /**
     * Builds gl_rtr, the set of customer account and code pairs this run reposts. It takes
     * customers in rtr reposted on the date with status not 'X', in the error-correction JCBL
     * snapshot, and in the reversed-receipt snapshot. Every later temp table joins it, so
     * mainPrepare must have built both snapshots and this must run before the other create
     * methods.
     */
    private void createGl_rtr_temp(Connection conn, java.sql.Date _pdate) throws Exception {
      boolean informix  = KN0001.isINFORMIX(conn);
      String jrrp_temptable = this.getTableName(conn,"jrrp_temptable");
      String jcbl_temptable = this.getTableName(conn,"jcbl_temptable");
      String   gl_rtr = this.getTableName(conn,"gl_rtr");

      KnSQL sql = new KnSQL(this);

      sql.append(" select distinct s_custacct,s_custcode ");
      if(!informix)
        sql.append(" into "+gl_rtr+"  ");
      sql.append("   from rtr ");
      sql.append("  where s_repostdate = ?KN_DATE  ");
      sql.append("    and s_repostst <> 'X' ");
      sql.append("  union ");
      sql.append(" select distinct s_custacct,s_custcode ");
      sql.append("   from "+jcbl_temptable+"  ");
      sql.append("  union ");
      sql.append(" select distinct s_custacct,s_custcode ");
      sql.append("   from "+jrrp_temptable+" ");

      if(informix)
        sql.append(" into temp "+gl_rtr+" with no log");

      sql.setParameter("KN_DATE",_pdate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_rtr_idx on "+gl_rtr+" (s_custacct,s_custcode) ");
      sql.executeUpdate(conn);
    }
    /**
     * HEWT rows of gl_rtr customers with reference date in the window, indexed the same two ways
     * as gl_htr.
     */
    private void createHewt_temp(Connection conn, java.sql.Date _loopdate, java.sql.Date _kndate) throws Exception {
      boolean informix  = KN0001.isINFORMIX(conn);
      String gl_rtr = this.getTableName(conn,"gl_rtr");
      String gl_hewt = this.getTableName(conn,"gl_hewt");

      KnSQL sql = new KnSQL(this);
      sql.append(" select hewt.*  ");
      if(!informix)
        sql.append(" into "+gl_hewt+"  ");
      sql.append(" from hewt,"+gl_rtr+" g  ");
      sql.append(" where s_refdate between ?loopdate and ?KN_DATE  ");
      sql.append(" and hewt.s_custacct = g.s_custacct  ");
      sql.append(" and hewt.s_custcode = g.s_custcode  ");
      if(informix)
        sql.append(" into temp "+gl_hewt+" with no log");

      sql.setParameter("loopdate",_loopdate);
      sql.setParameter("KN_DATE",_kndate);

      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_hewt_id1  on "+gl_hewt+" (s_refdate,s_custcode) ");
      sql.executeUpdate(conn);

      sql.clear();
      sql.append(" create index gl_hewt_id2 on "+gl_hewt+" (s_reftype,s_refdate,s_refno) ");
      sql.executeUpdate(conn);
    }
 /**
  * Deletes rows posted on the date whose data date is earlier, which is how post_reverse writes
  * back-dated rows; rows whose data date equals the post date stay. Returns the number of rows
  * deleted.
  */
 private int Ex_DelMG_1(Connection conn, String _table, java.sql.Date _pdate) throws Exception  {

      KnSQL knsql = new KnSQL(this);
      knsql.append(" delete from "+_table+"  ");
      knsql.append(" where s_postdate = ?s_postdate and s_datadate < s_postdate  ");
      knsql.setParameter("s_postdate",_pdate);

      return knsql.executeUpdate(conn);
    }
    /**
     * Fills an MGLDContent column by column from a grouped Diff_2 row, whose s_amt is a computed
     * sum. The amount is read as text and converted; a null s_glsubtype reads as 0.
     */
    private MGLDContent fetchMGLD(ResultSet rs) throws Exception {

	    MGLDContent mgld_content = new MGLDContent();

            mgld_content.setPostdate(rs.getDate("s_postdate"));
            mgld_content.setDatadate(rs.getDate("s_datadate"));
            mgld_content.setUseflag(rs.getString("s_useflag"));
            mgld_content.setDifflag(rs.getString("s_difflag"));
            mgld_content.setJournaltype(rs.getString("s_journaltype"));
            mgld_content.setGlbranch(rs.getString("s_glbranch"));
            mgld_content.setGlaccount(rs.getString("s_glaccount"));
            mgld_content.setGlsubtype(rs.getInt("s_glsubtype"));
            mgld_content.setCommand(rs.getString("s_command"));
            mgld_content.setMastertbl(rs.getString("s_mastertbl"));
            mgld_content.setDebitcredit(rs.getString("s_debit_credit"));
            mgld_content.setSign(rs.getString("s_sign"));
            mgld_content.setGroupno(rs.getString("s_groupno"));
            mgld_content.setAmt(fsutil.toBigDecimal(rs.getString("s_amt")));
            mgld_content.setReftype(rs.getString("s_reftype"));
            mgld_content.setRefdate(rs.getDate("s_refdate"));
            mgld_content.setRefno(rs.getString("s_refno"));
            mgld_content.setCustbranch(rs.getString("s_custbranch"));
            mgld_content.setCusttype(rs.getString("s_custtype"));
            mgld_content.setCustacct(rs.getString("s_custacct"));
            mgld_content.setCustcode(rs.getString("s_custcode"));
            mgld_content.setMktid(rs.getString("s_mktid"));
            mgld_content.setTeamid(rs.getString("s_teamid"));
            mgld_content.setSubledger(rs.getString("s_subledger"));
            mgld_content.setPaytype(rs.getString("s_paytype"));
            mgld_content.setTranstype1(rs.getString("s_transtype1"));
            mgld_content.setTranstype2(rs.getString("s_transtype2"));
            mgld_content.setSharecode(rs.getString("s_sharecode"));
            mgld_content.setPurpose(rs.getString("s_purpose"));
            mgld_content.setXchgmkt(rs.getString("s_xchgmkt"));
            mgld_content.setTradedate(rs.getDate("s_tradedate"));
            mgld_content.setGlsubacct1(rs.getString("s_glsubacct1"));
            mgld_content.setGlsubacct2(rs.getString("s_glsubacct2"));
            mgld_content.setGlsubacct3(rs.getString("s_glsubacct3"));
            mgld_content.setGlsubacct4(rs.getString("s_glsubacct4"));
            mgld_content.setGlsubacct5(rs.getString("s_glsubacct5"));

            return mgld_content;
    }
    /**
     * Derives a due date for month-end interest from the CB settings read for _pdate. The branches
     * split on whether CBMONTHINTCNDUE60 (the day N) is "0" and on the status CBMONTHDUESTATUS60;
     * any status not listed falls to the last calendar date of _pdate's month. sbrp550_setGLDate
     * calls it with a month's last date or with a previous bank day.
     */
    private java.sql.Date findduedate(Connection conn,  java.sql.Date _pdate) throws Exception{
        Trace.debug("findduedate.....");

        java.sql.Date   _duedate =null;
        String CB_MonthIntDue60 = "";
        String CB_MonthIntCNDue60 = "";
        String CB_MonthDueStatus60 = "";

        //DUE DATE
        CB_MonthIntDue60 = dblib.getTCC2String(conn, "CBMONTHINTDUE60", "CB", _pdate);
        // Each CB setting becomes "1" when the table has no value for the date.
        if (CB_MonthIntDue60 == null) {CB_MonthIntDue60 = "1"; }
        CB_MonthIntCNDue60 = dblib.getTCC2String(conn, "CBMONTHINTCNDUE60", "CB", _pdate);
        if (CB_MonthIntCNDue60 == null) {CB_MonthIntCNDue60 = "1"; }
        CB_MonthDueStatus60 = dblib.getTCC2String(conn, "CBMONTHDUESTATUS60", "CB", _pdate);
        if (CB_MonthDueStatus60 == null) {CB_MonthDueStatus60 = "1"; }

        // Status 0 gives day N of the month of the next bank day after _pdate, bank day or not.
        // Example: with _pdate the last day of a month and the setting "5", the result is the 5th
        // of the following month. A setting that is not a number makes parseInt throw.
        if(!("0".equals(CB_MonthIntCNDue60)) && ("0".equals(CB_MonthDueStatus60))){
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
            int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));

            _duedate = fsutil.makeDate(jyear, jmonth, Integer.parseInt(CB_MonthIntCNDue60));
        }
        else if(!("0".equals(CB_MonthIntCNDue60)) &&
               (("1".equals(CB_MonthDueStatus60))||("3".equals(CB_MonthDueStatus60)))){
            // Status 1 or 3: day N of the month of the next bank day, then back one bank day and
            // forward one. That keeps a bank day as it is and moves a holiday to the next bank
            // day. Example: with N 5 and the 5th a Sunday, the result is the following Monday if
            // that is a bank day.
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
            int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));

            _duedate = fsutil.makeDate(jyear, jmonth, Integer.parseInt(CB_MonthIntCNDue60));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,-1));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,1));
        }
        else if(!("0".equals(CB_MonthIntCNDue60)) &&
                (("2".equals(CB_MonthDueStatus60))||("4".equals(CB_MonthDueStatus60)))){
            // Status 2 or 4: the same day N, but forward one bank day and then back one, so a
            // holiday moves to the previous bank day instead. Example: with N 5 and the 5th a
            // Sunday, the result is the Friday before if that is a bank day.
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));
            int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));
            int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_duedate, "yyyyMMdd"));

            _duedate = fsutil.makeDate(jyear, jmonth, Integer.parseInt(CB_MonthIntCNDue60));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,1));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,-1));
        }
        else if(!("0".equals(CB_MonthIntCNDue60)) && ("5".equals(CB_MonthDueStatus60))){
            // Status 5: counts N bank days on from the last calendar date of _pdate's month.
            // Example: with N 3, the result is the third bank day after that date.
            _duedate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(_pdate));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,Integer.parseInt(CB_MonthIntCNDue60)));
        }
        else if(("0".equals(CB_MonthIntCNDue60)) && ("0".equals(CB_MonthDueStatus60))){
            // Day setting "0" with status 0: the last calendar date of _pdate's month.
            _duedate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(_pdate));
        }
        else if(("0".equals(CB_MonthIntCNDue60)) &&
               (("1".equals(CB_MonthDueStatus60))||("3".equals(CB_MonthDueStatus60)))){
            // Day setting "0" with status 1 or 3: _pdate itself, back one bank day and forward
            // one, so a non-bank _pdate moves to the next bank day.
            _duedate = _pdate;
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,-1));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,1));
        }
        else if(("0".equals(CB_MonthIntCNDue60)) &&
                (("2".equals(CB_MonthDueStatus60))||("4".equals(CB_MonthDueStatus60)))){
            // Day setting "0" with status 2 or 4: _pdate forward one bank day and back one, so a
            // non-bank _pdate moves to the previous bank day.
            _duedate = _pdate;
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,1));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,-1));
        }
        else if(("0".equals(CB_MonthIntCNDue60)) && ("5".equals(CB_MonthDueStatus60))){
            // Day setting "0" with status 5: the month's last date passed to getBankDate with a
            // count of 0.
            _duedate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(_pdate));
            _duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate,Integer.parseInt(CB_MonthIntCNDue60)));
        }
        else{
            // Any other combination: the last calendar date of _pdate's month.
            _duedate = FsUtility.utilDateToSQLDate(butil.getLastDateOfMonth(_pdate));
        }

        return _duedate;
    }
    /**
     * Earliest date in gl_datetable, or null when it has no rows, because MIN over no rows returns
     * one row holding null.
     */
    private java.sql.Date getMinGLDate(Connection conn) throws Exception {
        String    gl_datetable      = this.getTableName(conn,"gl_datetable");

        java.sql.Date result = null;

        KnSQL knsql = new KnSQL(this);
        knsql.append(" select min(s_gldate) min_gldate  ");
        knsql.append("   from "+gl_datetable+"  ");

        ResultSet rs = knsql.executeQuery(conn);

        if(rs!=null){
            if(rs.next()) result = rs.getDate("min_gldate");
        }
        rs.close();
        return result;
    }
    /**
     * Sets the due, transaction and work flags and loads the GL and receipt settings into the G_
     * fields for _pdate. post() calls it before mainPrepare and the temp-table builds, which
     * branch on these settings.
     */
    private void initialFlag(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("..initialFlag ..");

        // The combined flag is fixed as "111", so all three flags become "1". In particular
        // getDueflag() returns "1", which is what lets post_jcblmonthly read rows.
        setDueTransflag("111");

        String dueflag = String.valueOf(getDueTransflag().charAt(0));
        String transflag = String.valueOf(getDueTransflag().charAt(1));
        String workflag = String.valueOf(getDueTransflag().charAt(2));


        setDueflag(dueflag);
        setTransflag(transflag);
	setWorkflag(workflag);
        Trace.debug("..dueflag :"+getDueflag());
        Trace.debug("..transflag :"+getTransflag());
	Trace.debug("..workflag :"+getWorkflag());

        // Each setting is read for the date, and a missing value takes the default assigned on the
        // next line.
        G_intldateofmonth = dblib.getTCC2String(conn, "POSINTLDATEOFMONTH", "GL", _pdate);
        if (G_intldateofmonth == null) {G_intldateofmonth = "0"; }
        G_intdueofmonth = dblib.getTCC2String(conn, "POSDUELDATEOFMONTH", "GL", _pdate);
        if (G_intdueofmonth == null) {G_intdueofmonth = "0"; }
        G_PostJCDD_DueDate = dblib.getTCC2String(conn, "POSTJCDDDUEDATE", "GL", _pdate);
        if (G_PostJCDD_DueDate == null) {G_PostJCDD_DueDate = "1"; }
        G_PostMonthInt_DueDate = dblib.getTCC2String(conn, "POSTMONINTDUEDATE", "GL", _pdate);
        if (G_PostMonthInt_DueDate == null) {G_PostMonthInt_DueDate = "1"; }
        G_CashBasis = dblib.getTCC2String(conn, "CASHBASIS", "RECPAY", _pdate);
        if (G_CashBasis == null) {G_CashBasis = "0"; }

        Trace.debug("..G_intldateofmonth      :"+G_intldateofmonth);
        Trace.debug("..G_intdueofmonth        :"+G_intdueofmonth);
        Trace.debug("..G_PostJCDD_DueDate     :"+G_PostJCDD_DueDate);
        Trace.debug("..G_PostMonthInt_DueDate :"+G_PostMonthInt_DueDate);
        Trace.debug("..G_CashBasis            :"+G_CashBasis);
    }
    /**
     * Builds gl_datetable with one row per date and three flags. The first SELECT puts due dates
     * from the JCBL snapshot and effective dates from the reversed-receipt snapshot into
     * temptable1, each with its source flag. The second SELECT groups by date and sums, so a date
     * found in both sources gets both flags. Because UNION already dropped each source's repeated
     * dates, every flag ends as 0 or 1.
     */
    private void insert_tempdate(Connection conn) throws Exception{
        boolean informix  = KN0001.isINFORMIX(conn);

        String temptable1   = this.getTableName(conn,"temptable1");
        String gl_datetable = this.getTableName(conn,"gl_datetable");
        String jcbl_temptable   = this.getTableName(conn,"jcbl_temptable");
        String jrrp_temptable   = this.getTableName(conn,"jrrp_temptable");

        KnSQL sql = new KnSQL(this);
        sql.append("select distinct s_duedate s_gldate,0 s_repostflag,1 s_jcblflag,0 s_jrrpflag  ");
        if(!informix)
            sql.append(" into "+temptable1+"  ");
        sql.append("from "+jcbl_temptable+"   ");

        sql.append("union   ");
        sql.append("select distinct s_effdate s_gldate,0 s_repostflag,0 s_jcblflag,1 s_jrrpflag   ");
        sql.append("from "+jrrp_temptable+"  ");

        if(informix) sql.append(" into temp "+temptable1+" with no log");

        sql.executeUpdate(conn);
        sql.clear();

        sql.append("select s_gldate,sum(s_repostflag) s_repostflag,sum(s_jcblflag) s_jcblflag,  ");
        sql.append("sum(s_jrrpflag) s_jrrpflag  ");
        if(!informix)
            sql.append(" into "+gl_datetable+"  ");
        sql.append("from "+temptable1+"  ");
        sql.append("group by s_gldate  ");

        if(informix) sql.append(" into temp "+gl_datetable+" with no log");

        sql.executeUpdate(conn);

        ResultSet rs_SelRTR1 = null;
        java.sql.Date loopdate =  null;
        // The walk starts at the earliest reference date reposted on kndate. With no such rtr rows
        // the date is null and nothing is marked.
        rs_SelRTR1 = C_SelRTR1(conn,this.getKndate());
        if(rs_SelRTR1!=null){
            if(rs_SelRTR1.next()){
                loopdate = rs_SelRTR1.getDate("s_refdate");
            }
        }
        // Walks bank day by bank day up to but not including kndate, marking each date for repost.
        // Example: a start three bank days before kndate marks those three days; kndate itself
        // never gets the repost flag here.
        while(fsutil.lt(loopdate,this.getKndate()) && loopdate!=null){
            int _count = 0;
            ResultSet rs_SelDateGL = null;
            rs_SelDateGL = C_SelDateGL(conn,loopdate);
            if(rs_SelDateGL!=null){
                if(rs_SelDateGL.next()){
                    _count = rs_SelDateGL.getInt("num");
                }
                rs_SelDateGL.close();
            }
            if(_count == 0){
                sql.clear();
                // Positional values in the column order the grouped SELECT created: date, repost
                // flag 1, JCBL flag 0, reversal flag 0.
                sql.append(" insert into "+gl_datetable+" values(?loopdate,1,0,0) ");
                sql.setParameter("loopdate",loopdate);
                sql.executeUpdate(conn);
            }
            else{
               sql.clear();
               // The date already came from a snapshot, so its source flags are kept and only the
               // repost flag is set.
               sql.append(" update "+gl_datetable+" set s_repostflag = 1 ");
               sql.append(" where s_gldate = ?loopdate ");
               sql.setParameter("loopdate",loopdate);
               sql.executeUpdate(conn);
            }
            // Stepping by bank days means non-bank days are never added to the list.
            loopdate = FsUtility.utilDateToSQLDate(butil.getBankDate(loopdate,1));
        }
    }
    /**
     * True for 'QR' without a query, otherwise only when tcbr lists the type. mainPrepare applies
     * the same test when it snapshots error-correction rows.
     */
    private boolean is_error_cbreftype(Connection conn, String _cbreftype) throws Exception {
        boolean result = false;
        if("QR".equals(_cbreftype)){
            result = true;
        }
        
        else{
            ResultSet rs = C_SelTCBR(conn, _cbreftype);
            if(rs != null && rs.next()){
                result = true;
            }
            else{
                result = false;
            }
            rs.close();

        }
            
        return result;
    }
    /**
     * Nets today's reversal and repost rows for one data date into difference rows in mgl
     * (summary) and mgld (detail). Both are written with use flag and difference flag '1', the
     * same use flag that createGl_mgld later selects when a date is reversed.
     */
    private void post_diff(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_diff.....");
        MGLContent     Lr_MGL = new MGLContent();
        MGLDContent    Lr_MGLD = new MGLDContent();

        KnSQL knsql = new KnSQL(this);
        // First turns every unflagged credit posted today for the date into a debit with a negated
        // amount, so a plain SUM by key gives the net. Example: a debit of 100 and a credit of 100
        // on one key sum to 0; a debit of 100 and a credit of 150 sum to -50.
        knsql.append("  update mgld set s_amt = s_amt*-1 ,s_debit_credit ='D'  ");
        knsql.append(" where s_postdate = ?KN_DATE and s_datadate = ?_pdate   ");
        knsql.append(" and s_difflag = '0' and s_useflag = '0' and s_debit_credit = 'C'   ");
        // Uses PS.KNDATE, the post date post_reverse writes, so this update and both selects see
        // the reversal rows.
        knsql.setParameter("KN_DATE",PS.KNDATE);
        knsql.setParameter("_pdate",_pdate);
        knsql.executeUpdate(conn);

        ResultSet rs_SelMGLD_Diff_1 = null;
        rs_SelMGLD_Diff_1 = C_SelMGLD_Diff_1(conn,PS.KNDATE,_pdate);
        if(rs_SelMGLD_Diff_1!=null) {
            while(rs_SelMGLD_Diff_1.next()){
                 // The same bean is refilled for every row; fetchResult overwrites its fields
                 // before the flags are set.
                 Lr_MGL.fetchResult(rs_SelMGLD_Diff_1);
                 Lr_MGL.setUseflag("1");
                 Lr_MGL.setDifflag("1");

                // A zero net means the reversal and the repost agree, so no row is written.
                if(!fsutil.eq(Lr_MGL.getAmt(),BigDecimal.ZERO)){
                   // A negative net is written on the opposite side as a positive amount. Example:
                   // -50 on 'D' becomes 50 on 'C'.
                   if(fsutil.lt(Lr_MGL.getAmt(),BigDecimal.ZERO)){
                      if("D".equals(Lr_MGL.getDebitcredit()))
                         Lr_MGL.setDebitcredit("C");
                      else
                         Lr_MGL.setDebitcredit("D");

                      Lr_MGL.setAmt(fsutil.multiply(Lr_MGL.getAmt(),BigDecimal.ONE.negate()));
                   }
                   Lr_MGL.insert(conn);
                }
            }
        }
        rs_SelMGLD_Diff_1.close();

        ResultSet rs_SelMGLD_Diff_2 = null;
        rs_SelMGLD_Diff_2 = C_SelMGLD_Diff_2(conn,PS.KNDATE,_pdate);
        if(rs_SelMGLD_Diff_2!=null) {
            while(rs_SelMGLD_Diff_2.next()){
                 // fetchMGLD returns a new bean for each row.
                 Lr_MGLD = fetchMGLD(rs_SelMGLD_Diff_2);
                 Lr_MGLD.setUseflag("1");
                 Lr_MGLD.setDifflag("1");

                if(!fsutil.eq(Lr_MGLD.getAmt(),BigDecimal.ZERO)){
                   if(fsutil.lt(Lr_MGLD.getAmt(),BigDecimal.ZERO)){
                      if("D".equals(Lr_MGLD.getDebitcredit()))
                         Lr_MGLD.setDebitcredit("C");
                      else
                         Lr_MGLD.setDebitcredit("D");

                      Lr_MGLD.setAmt(fsutil.multiply(Lr_MGLD.getAmt(),BigDecimal.ONE.negate()));
                   }

                    Lr_MGLD.insert(conn);
                }
            }
        }
        rs_SelMGLD_Diff_2.close();

    }
    /**
     * Reposts error-correction JCBL balances due on _pdate for every customer. For each account it
     * finds the opening balances once. For each row it asks p_cbfindmatbal what the row matches,
     * posts the row through sbrp555, and rolls the cash and margin balances forward for the next
     * row of that account. post() calls it only for dates the JCBL snapshot supplied.
     */
    private void post_error_correction(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_error_correction.....");

        String _account="", _subledger="", _custtype="";
        String _custbranch="", _custmktid="", _custteamid="";
        BigDecimal _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO;
        BigDecimal _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
        BigDecimal _matcashamt=BigDecimal.ZERO, _matmargamt=BigDecimal.ZERO;


        ResultSet rs = C_SelJCBLErr(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                JCBLContent Lr_JCBL = new JCBLContent();

                Lr_JCBL.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn, Lr_JCBL.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn, Lr_JCBL.getCustcode());
                // Customer-master values are only the fallback; a matching jcdm row replaces all
                // three with its transaction branch, marketing id and team.
                _custbranch = kn0001.kn_cust_branch(conn, Lr_JCBL.getCustcode(),_pdate);
                _custmktid = kn0001.kn_acct_mktid(conn, Lr_JCBL.getCustacct(),Lr_JCBL.getCustcode(),Lr_JCBL.getXchgmkt(), _pdate);
                _custteamid = kn0001.kn_cust_teamid(conn, Lr_JCBL.getCustcode(), _pdate);

                ResultSet rs_trx = C_SelJCDM_TRX(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
                if(rs_trx!=null){
                    if(rs_trx.next()){
                        _custbranch = rs_trx.getString("s_trxbranch");
                        _custmktid = rs_trx.getString("s_trxmktid");
                        _custteamid = rs_trx.getString("s_trxteamid");
                    }
                }
                rs_trx.close();

                // _account starts empty, so the first row always fetches balances. After that only
                // a change of account fetches again, and rows of the same account continue from
                // the running balance.
                if(!_account.equals(Lr_JCBL.getAccount())){
                    // Only the month numbers are compared. In the same month, findbf replays the
                    // earlier rows of the due date; in a different month, p_cbfindbf alone gives
                    // the balance at the due date.
                    int month_duedate = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCBL.getDuedate(), "yyyyMMdd"));
                    int month_pdate = BeanUtility.getMonthFromYMD(bformat.formatDate(_pdate, "yyyyMMdd"));
                    
                    Trace.debug("month1="+month_duedate+",month2="+month_pdate);
                    
                    if(month_duedate==month_pdate)
                    {
                       HashMap hm = findbf(conn, Lr_JCBL);
                       
                       _bfcashbal = (BigDecimal) hm.get("bfcashbal");
                       _bfmargbal = (BigDecimal) hm.get("bfmargbal");
                       _bfcashavail = (BigDecimal) hm.get("bfcashavail");
                       _bfmargavail = (BigDecimal) hm.get("bfmargavail");
                    }
                    else
                    {
                       p_cbfindbf.clearParameters();
                       p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
                       p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
                       p_cbfindbf.setString(3,Lr_JCBL.getAccount());
                       p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
                       p_cbfindbf.setDate(5,Lr_JCBL.getDuedate());
                       p_cbfindbf.registerOutParameter(6,java.sql.Types.DECIMAL);
                       p_cbfindbf.registerOutParameter(7,java.sql.Types.DECIMAL);
                       p_cbfindbf.registerOutParameter(8,java.sql.Types.DECIMAL);
                       p_cbfindbf.registerOutParameter(9,java.sql.Types.DECIMAL);
                       p_cbfindbf.execute();

                       _bfcashbal = p_cbfindbf.getBigDecimal(6);
                       _bfmargbal = p_cbfindbf.getBigDecimal(7);
                       _bfcashavail = p_cbfindbf.getBigDecimal(8);
                       _bfmargavail = p_cbfindbf.getBigDecimal(9);
                    }
                    // The procedures can return nulls, which count as zero so the balance
                    // arithmetic below has values to work on.
                    if(_bfcashbal==null) _bfcashbal =BigDecimal.ZERO;
                    if(_bfmargbal==null) _bfmargbal =BigDecimal.ZERO;
                    if(_bfcashavail==null) _bfcashavail =BigDecimal.ZERO;
                    if(_bfmargavail==null) _bfmargavail =BigDecimal.ZERO;

                    _account = Lr_JCBL.getAccount();
                }
                // Inputs are the reference type, the four rules, the row amount, the stock flag,
                // the four running balances and the date. Outputs 13 to 16 are matched cash,
                // matched margin, matched cash available and matched margin available.
                p_cbfindmatbal.clearParameters();
                p_cbfindmatbal.setString (1,Lr_JCBL.getCbreftype());
                p_cbfindmatbal.setString (2,Lr_JCBL.getCashrule());
                p_cbfindmatbal.setString (3,Lr_JCBL.getMargrule());
                p_cbfindmatbal.setString (4,Lr_JCBL.getAvailrule());
                p_cbfindmatbal.setString (5,Lr_JCBL.getAvailmargrule());
                p_cbfindmatbal.setBigDecimal (6,Lr_JCBL.getAmt());
                p_cbfindmatbal.setString (7,Lr_JCBL.getHavestock());
                p_cbfindmatbal.setBigDecimal (8,_bfcashbal);
                p_cbfindmatbal.setBigDecimal (9,_bfmargbal);
                p_cbfindmatbal.setBigDecimal (10,_bfcashavail);
                p_cbfindmatbal.setBigDecimal (11,_bfmargavail);
                p_cbfindmatbal.setDate(12,_pdate);
                p_cbfindmatbal.registerOutParameter(13,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(14,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(15,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(16,java.sql.Types.DECIMAL);
                p_cbfindmatbal.execute();

                Trace.debug("_matcashamt=================="+p_cbfindmatbal.getBigDecimal(13));
                Trace.debug("_matmargamt=================="+p_cbfindmatbal.getBigDecimal(14));
                Trace.debug("_matcashavail================"+p_cbfindmatbal.getBigDecimal(15));
                Trace.debug("_matmargavail================"+p_cbfindmatbal.getBigDecimal(16));

                // Only matched cash and margin are used here; the available balances keep their
                // opening values for the whole account.
                _matcashamt = p_cbfindmatbal.getBigDecimal(13);
                _matmargamt= p_cbfindmatbal.getBigDecimal(14);

                // The helper receives the matched amounts before the running balances change.
                sbrp555.chk_command_ErrJCBL(conn,_pdate,_subledger,_custtype,_custbranch,_custmktid,_custteamid,"JCBL",Lr_JCBL,_matcashamt,_matmargamt);

                // A positive matched cash amount moves the running balance. It is added when the
                // rule's second character is not '-', and subtracted otherwise, including when the
                // rule is null. Example: balance 1000 and match 200 give 1200, or 800 for a '-'
                // rule.
                if(fsutil.gt(_matcashamt,G_ZERO)){
                   if(Lr_JCBL.getCashrule() != null && !Lr_JCBL.getCashrule().substring(1,2).equals("-"))
                      _bfcashbal = fsutil.add(_bfcashbal,_matcashamt);
                   else
                      _bfcashbal = fsutil.minus(_bfcashbal,_matcashamt);
                }
                // The same rule applies to the margin balance, driven by the margin rule.
                if(fsutil.gt(_matmargamt,G_ZERO)){
                   if(Lr_JCBL.getMargrule() != null && !Lr_JCBL.getMargrule().substring(1,2).equals("-"))
                      _bfmargbal = fsutil.add(_bfmargbal,_matmargamt);
                   else
                      _bfmargbal = fsutil.minus(_bfmargbal,_matmargamt);
                }
            }
        }
        rs.close();
    }
    /**
     * Posts each gl_htr trade dated _pdate through sbrp511 under "HTR". Then it hands the four
     * gain/loss command rows to sbrp511 once, after all trades of the date.
     */
    private void post_htr(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_htr.....");

        String _subledger="";
        String _custtype="";

        ResultSet rs = null;
        rs = C_SelHTR1(conn,_pdate);
        if(rs!=null) {
            while(rs.next()){
                HTRContent Lr_HTR = new HTRContent();

                Lr_HTR.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn,Lr_HTR.getCustcode());
                _custtype  = kn0001.kn_cust_custtype(conn,Lr_HTR.getCustcode());
                sbrp511.chk_command_htr(conn,_pdate,_subledger,_custtype,"HTR",Lr_HTR,this.G_ZERO);
            }
        }
        rs.close();

        ResultSet rs_TGLC = null;
        rs_TGLC = C_SelTGLC2(conn);
        if(rs_TGLC!=null){
            while(rs_TGLC.next()){
                TGLCContent Lr_TGLC = new TGLCContent();

                Lr_TGLC.fetchResult(rs_TGLC);
                sbrp511.process_command_htrgainloss(conn,_pdate,Lr_TGLC);
            }
        }
        rs_TGLC.close();
    }
    /**
     * Posts HTRD detail dated _pdate through sbrp521_1, only for customers of type "5". The map
     * carries the trade's own branch, marketing id and team rather than the customer master's,
     * plus subledger, share type and settlement id.
     */
    private void post_htrd(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_htrd.....");

        HTRContent     Lr_HTR;
        HTRDContent    Lr_HTRD;
        HashMap Lr_Accno;

        log("Select HTRD data today."+_pdate);

        ResultSet rs = C_SelHTRD1(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                Lr_HTRD = new HTRDContent();
                Lr_HTR = new HTRContent();

                Lr_HTRD.fetchResult(rs);
                Lr_HTR.fetchResult(rs);

                Lr_Accno = new HashMap();
                // The "custacct" key first holds the customer type. Only type "5" goes on; the type
                // is kept under "custtype" and the key is then overwritten with the real account.
                Lr_Accno.put("custacct",kn0001.kn_cust_custtype(conn,Lr_HTR.getCustcode()));
                if("5".equals(Lr_Accno.get("custacct"))){
                    Lr_Accno.put("custtype",Lr_Accno.get("custacct"));
                    Lr_Accno.put("custacct",Lr_HTR.getCustacct());
                    Lr_Accno.put("custcode",Lr_HTR.getCustcode());
                    Lr_Accno.put("sharecode",Lr_HTR.getSharecode());
                    Lr_Accno.put("branch",Lr_HTR.getTrxbranch());
                    Lr_Accno.put("subledger",kn0001.kn_cust_sublg(conn,Lr_HTR.getCustcode()));
                    Lr_Accno.put("sharetype",kn0001.kn_share_sharetype(conn,Lr_HTR.getSharecode()));
                    Lr_Accno.put("settleid",kn0001.kn_cust_settleid(conn,Lr_HTR.getCustcode(),_pdate));
                    Lr_Accno.put("mktid",Lr_HTR.getTrxmktid());
                    Lr_Accno.put("teamid",Lr_HTR.getTrxteamid());

                    // The helper reads the attributes from the map keys filled above, with the
                    // detail row passed alongside.
                    sbrp521_1.sbrp521_1_chk_command_htrd(conn,_pdate,Lr_Accno,"HTR",Lr_HTRD);
                }
            }
            // The result set is closed only when the query returned one.
            rs.close();
        }
    }
    /**
     * Reposts daily JCBL balances due on _pdate for gl_rtr customers. Opening balances come from
     * p_cbfindbf at _pdate once per account, and each row's matched amounts come from
     * p_cbfindmatbal. The running cash and margin balances roll forward between rows of the same
     * account.
     */
    private void post_jcbl(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcbl.....");
        String _account="", _subledger="", _custtype="";
        String _branch="", _mktid="", _teamid="";
        BigDecimal _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO;
        BigDecimal _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
        BigDecimal _matcashamt = BigDecimal.ZERO, _matmargamt = BigDecimal.ZERO;
        ResultSet rs = null;

        rs = C_SelJCBL1(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                JCBLContent Lr_JCBL = new JCBLContent();

                Lr_JCBL.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn, Lr_JCBL.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn, Lr_JCBL.getCustcode());

                // Cleared for each row, so a row without a jcdm match posts empty location values
                // instead of the previous row's.
                _branch = ""; _mktid = ""; _teamid = "";
                ResultSet rs_trx = C_SelJCDM_TRX(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
                if(rs_trx!=null){
                    if(rs_trx.next()){
                        _branch = rs_trx.getString("s_trxbranch");
                        _mktid = rs_trx.getString("s_trxmktid");
                        _teamid = rs_trx.getString("s_trxteamid");
                    }
                }
                rs_trx.close();

                if(!_account.equals(Lr_JCBL.getAccount())){

                   // Here the balance is asked for at _pdate itself, while the monthly and
                   // error-correction paths ask at the row's due date.
                   p_cbfindbf.clearParameters();
                   p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
                   p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
                   p_cbfindbf.setString(3,Lr_JCBL.getAccount());
                   p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
                   p_cbfindbf.setDate(5,_pdate);
                   p_cbfindbf.registerOutParameter(6,java.sql.Types.DECIMAL);
                   p_cbfindbf.registerOutParameter(7,java.sql.Types.DECIMAL);
                   p_cbfindbf.registerOutParameter(8,java.sql.Types.DECIMAL);
                   p_cbfindbf.registerOutParameter(9,java.sql.Types.DECIMAL);
                   p_cbfindbf.execute();

                   _bfcashbal = p_cbfindbf.getBigDecimal(6);
                   _bfmargbal = p_cbfindbf.getBigDecimal(7);
                   _bfcashavail = p_cbfindbf.getBigDecimal(8);
                   _bfmargavail = p_cbfindbf.getBigDecimal(9);

                   if(_bfcashbal==null) _bfcashbal =BigDecimal.ZERO;
                   if(_bfmargbal==null) _bfmargbal =BigDecimal.ZERO;
                   if(_bfcashavail==null) _bfcashavail =BigDecimal.ZERO;
                   if(_bfmargavail==null) _bfmargavail =BigDecimal.ZERO;

                   _account = Lr_JCBL.getAccount();
                }

                p_cbfindmatbal.clearParameters();
                p_cbfindmatbal.setString (1,Lr_JCBL.getCbreftype());
                p_cbfindmatbal.setString (2,Lr_JCBL.getCashrule());
                p_cbfindmatbal.setString (3,Lr_JCBL.getMargrule());
                p_cbfindmatbal.setString (4,Lr_JCBL.getAvailrule());
                p_cbfindmatbal.setString (5,Lr_JCBL.getAvailmargrule());
                p_cbfindmatbal.setBigDecimal (6,Lr_JCBL.getAmt());
                p_cbfindmatbal.setString (7,Lr_JCBL.getHavestock());
                p_cbfindmatbal.setBigDecimal (8,_bfcashbal);
                p_cbfindmatbal.setBigDecimal (9,_bfmargbal);
                p_cbfindmatbal.setBigDecimal (10,_bfcashavail);
                p_cbfindmatbal.setBigDecimal (11,_bfmargavail);
                p_cbfindmatbal.setDate(12,_pdate);
                p_cbfindmatbal.registerOutParameter(13,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(14,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(15,java.sql.Types.DECIMAL);
                p_cbfindmatbal.registerOutParameter(16,java.sql.Types.DECIMAL);
                p_cbfindmatbal.execute();

                Trace.debug("_matcashamt=================="+p_cbfindmatbal.getBigDecimal(13));
                Trace.debug("_matmargamt=================="+p_cbfindmatbal.getBigDecimal(14));
                Trace.debug("_matcashavail================"+p_cbfindmatbal.getBigDecimal(15));
                Trace.debug("_matmargavail================"+p_cbfindmatbal.getBigDecimal(16));

                _matcashamt = p_cbfindmatbal.getBigDecimal(13);
                _matmargamt= p_cbfindmatbal.getBigDecimal(14);

                // error-correction and IN/IP balances are posted elsewhere
                if(!is_error_cbreftype(conn,Lr_JCBL.getCbreftype()) && !"IN".equals(Lr_JCBL.getCbreftype()) && !"IP".equals(Lr_JCBL.getCbreftype())){
                    sbrp520.chk_command_jcbl(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,_matcashamt,_matmargamt,"JCBL",Lr_JCBL,this.G_ZERO);
                }

                // Runs for every row, posted or not, so a row of a skipped type still changes the
                // balance the following rows of the account start from.
                if(fsutil.gt(_matcashamt,G_ZERO)){
                   if(Lr_JCBL.getCashrule() != null && !Lr_JCBL.getCashrule().substring(1,2).equals("-"))
                      _bfcashbal = fsutil.add(_bfcashbal,_matcashamt);
                   else
                      _bfcashbal = fsutil.minus(_bfcashbal,_matcashamt);
                }
                if(fsutil.gt(_matmargamt,G_ZERO)){
                   if(Lr_JCBL.getMargrule() != null && !Lr_JCBL.getMargrule().substring(1,2).equals("-"))
                      _bfmargbal = fsutil.add(_bfmargbal,_matmargamt);
                   else
                      _bfmargbal = fsutil.minus(_bfmargbal,_matmargamt);
                }
            }
        }
        rs.close();
    }
    /**
     * Monthly JCBL post by due date over IN and IP rows due on G_selectdate. When the account
     * changes, it chooses between findbf and p_cbfindbf by comparing BeanUtility.getDateFromYMD of
     * the due date and of _pdate, where the public overload compares months. Each row is posted
     * through sbrp520 and then rolls the running balances forward.
     */
    void post_jcblmonthly(Connection conn, java.sql.Date _pdate, String _dueflag) throws Exception {
        Trace.debug("#post_jcblmonthly.....");
        String _subledger="", _custtype="";
        String _branch="", _mktid="", _teamid="";
        String _account = "";
        BigDecimal _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO;
        BigDecimal _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
        BigDecimal _matcashamt = BigDecimal.ZERO, _matmargamt = BigDecimal.ZERO;
        
        log("Begin Cal Monthly by Duedate");
        // Flag "1" makes G_selectdate either _pdate itself or, on a month edge, the due date from
        // findduedate.
        sbrp550_setGLDate(conn,_pdate,"1");

        // initialFlag sets this flag to "1".
        if("1".equals(this.getDueflag())){
            // Null means no selection date was ever chosen, so nothing is read.
            if(G_selectdate!=null){
                ResultSet rs = C_SelDueJCBL(conn,G_selectdate);
                if(rs!=null){
                    while(rs.next()){
                        JCBLContent Lr_JCBL = new JCBLContent();

                        Lr_JCBL.fetchResult(rs);
                        _subledger = kn0001.kn_cust_sublg(conn, Lr_JCBL.getCustcode());
                        _custtype = kn0001.kn_cust_custtype(conn, Lr_JCBL.getCustcode());

                        ResultSet rs_trx = C_SelJCDM_TRX(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
                        if(rs_trx!=null){
                            if(rs_trx.next()){
                                _branch = rs_trx.getString("s_trxbranch");
                                _mktid = rs_trx.getString("s_trxmktid");
                                _teamid = rs_trx.getString("s_trxteamid");
                            }
                        }
                        rs_trx.close();

                        if(!_account.equals(Lr_JCBL.getAccount())){
                            if(BeanUtility.getDateFromYMD(bformat.formatDate(Lr_JCBL.getDuedate(), "yyyyMMdd"))==
                                               BeanUtility.getDateFromYMD(bformat.formatDate(_pdate, "yyyyMMdd")))
                            {
                                HashMap res = findbf(conn, Lr_JCBL);
                                
                                _bfcashbal = (BigDecimal) res.get("bfcashbal");
                                _bfmargbal = (BigDecimal) res.get("bfmargbal");
                                _bfcashavail = (BigDecimal) res.get("bfcashavail");
                                _bfmargavail = (BigDecimal) res.get("bfmargavail");
                            }
                            else{
                               p_cbfindbf.clearParameters();
                               p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
                               p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
                               p_cbfindbf.setString(3,Lr_JCBL.getAccount());
                               p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
                               p_cbfindbf.setDate(5,Lr_JCBL.getDuedate());
                               p_cbfindbf.registerOutParameter(6,java.sql.Types.DECIMAL);
                               p_cbfindbf.registerOutParameter(7,java.sql.Types.DECIMAL);
                               p_cbfindbf.registerOutParameter(8,java.sql.Types.DECIMAL);
                               p_cbfindbf.registerOutParameter(9,java.sql.Types.DECIMAL);
                               p_cbfindbf.execute();

                               _bfcashbal = p_cbfindbf.getBigDecimal(6);
                               _bfmargbal = p_cbfindbf.getBigDecimal(7);
                               _bfcashavail = p_cbfindbf.getBigDecimal(8);
                               _bfmargavail = p_cbfindbf.getBigDecimal(9);
                            }
		            if(_bfcashbal==null) _bfcashbal =BigDecimal.ZERO;
		            if(_bfmargbal==null) _bfmargbal =BigDecimal.ZERO;
		            if(_bfcashavail==null) _bfcashavail =BigDecimal.ZERO;
		            if(_bfmargavail==null) _bfmargavail =BigDecimal.ZERO;

		            _account = Lr_JCBL.getAccount();
                         }

                         p_cbfindmatbal.clearParameters();
			 p_cbfindmatbal.setString (1,Lr_JCBL.getCbreftype());
			 p_cbfindmatbal.setString (2,Lr_JCBL.getCashrule());
			 p_cbfindmatbal.setString (3,Lr_JCBL.getMargrule());
	                 p_cbfindmatbal.setString (4,Lr_JCBL.getAvailrule());
			 p_cbfindmatbal.setString (5,Lr_JCBL.getAvailmargrule());
			 p_cbfindmatbal.setBigDecimal (6,Lr_JCBL.getAmt());
			 p_cbfindmatbal.setString (7,Lr_JCBL.getHavestock());
			 p_cbfindmatbal.setBigDecimal (8,_bfcashbal);
			 p_cbfindmatbal.setBigDecimal (9,_bfmargbal);
			 p_cbfindmatbal.setBigDecimal (10,_bfcashavail);
			 p_cbfindmatbal.setBigDecimal (11,_bfmargavail);
                         p_cbfindmatbal.setDate(12,_pdate);
                         p_cbfindmatbal.registerOutParameter(13,java.sql.Types.DECIMAL);
                         p_cbfindmatbal.registerOutParameter(14,java.sql.Types.DECIMAL);
			 p_cbfindmatbal.registerOutParameter(15,java.sql.Types.DECIMAL);
			 p_cbfindmatbal.registerOutParameter(16,java.sql.Types.DECIMAL);

			 p_cbfindmatbal.execute();

                         Trace.debug("_matcashamt========================="+p_cbfindmatbal.getBigDecimal(13));
                         Trace.debug("_matmargamt=========================="+p_cbfindmatbal.getBigDecimal(14));
                         Trace.debug("_matcashavail========================="+p_cbfindmatbal.getBigDecimal(15));
                         Trace.debug("_matmargavail========================="+p_cbfindmatbal.getBigDecimal(16));

                         _matcashamt = p_cbfindmatbal.getBigDecimal(13);
                         _matmargamt= p_cbfindmatbal.getBigDecimal(14);

                         // The helper receives the matched amounts before the running balances
                         // change.
                         sbrp520.chk_command_jcblmthlydue(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,_matcashamt,_matmargamt,"JCBL",Lr_JCBL,G_ZERO);
                         if(fsutil.gt(_matcashamt,G_ZERO)){
                            if(Lr_JCBL.getCashrule() != null && !Lr_JCBL.getCashrule().substring(1,2).equals("-"))
                               _bfcashbal = fsutil.add(_bfcashbal,_matcashamt);
                            else
                               _bfcashbal = fsutil.minus(_bfcashbal,_matcashamt);
                         }
                         if(fsutil.gt(_matmargamt,G_ZERO)){
                            if(Lr_JCBL.getMargrule() != null && !Lr_JCBL.getMargrule().substring(1,2).equals("-"))
                               _bfmargbal = fsutil.add(_bfmargbal,_matmargamt);
                            else
                               _bfmargbal = fsutil.minus(_bfmargbal,_matmargamt);
                         }
                    }
                }
                rs.close();
                log("End Cal Monthly by Duedate");
             }
        }
    }    
    /**
     * Posts the date's JCDD rows from gl_jcdd or gl_jcdd1. Only rows with cd reference type 'DN'
     * and reference type 'SE', or 'CN' with 'BU' or 'EW', are posted. The helper is chosen by the
     * same setting that chose the table.
     */
    private void post_jcdd(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcdd.....");

        String _subledger="";
        String _custtype="";

        ResultSet rs = null;
        rs = C_SelJCDD1(conn,_pdate);
        if(rs!=null){
           while(rs.next()){
              JCDDContent  Lr_JCDD = new JCDDContent();

              Lr_JCDD.fetchResult(rs);
              _subledger = kn0001.kn_cust_sublg(conn,Lr_JCDD.getCustcode());
              _custtype = kn0001.kn_cust_custtype(conn,Lr_JCDD.getCustcode());

             if(("DN".equals(Lr_JCDD.getCdreftype()) && "SE".equals(Lr_JCDD.getReftype())) ||
                 (("CN".equals(Lr_JCDD.getCdreftype())) &&
                   (("BU".equals(Lr_JCDD.getReftype())) || ("EW".equals(Lr_JCDD.getReftype()))) )){
                 if("1".equals(G_PostJCDD_DueDate))
                    sbrp514.chk_command_jcdd(conn,_pdate,_subledger,_custtype,"JCDD",Lr_JCDD);
                 else
                    sbrp591.sbrp591_chk_command_jcdd(conn,_pdate,_subledger,_custtype,"JCDD",Lr_JCDD);
              }
           }
        }
        rs.close();
    }
    /**
     * Posts JCDD rows picked through gl_jrpm for the date via sbrp517. Because && binds tighter
     * than ||, its filter is the same as post_jcdd's: 'DN' with 'SE', or 'CN' with 'BU' or 'EW'.
     */
    private void post_jcdd2(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcdd2.....");

        String _subledger="";
        String _custtype="";

        ResultSet rs = null;
        rs = C_SelJCDD2(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                JCDDContent Lr_JCDD = new JCDDContent();

                Lr_JCDD.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn,Lr_JCDD.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_JCDD.getCustcode());

               if(("DN".equals(Lr_JCDD.getCdreftype()) && "SE".equals(Lr_JCDD.getReftype())) ||
                  ("CN".equals(Lr_JCDD.getCdreftype())) &&
                  (("BU".equals(Lr_JCDD.getReftype())) || ("EW".equals(Lr_JCDD.getReftype()))) ){
                   sbrp517.chk_command_jcdd2(conn,_pdate,_subledger,_custtype,"JCDD",Lr_JCDD);
               }
            }
        }
        rs.close();
    }
    /**
     * Monthly JCDD post. With _dueflag "0" it selects rows created on G_selectdate and posts them
     * under kndate. With "1" it selects rows due on G_selectdate with nothing remaining and posts
     * them under _pdate. Branch, marketing id and team come from the JCDD row itself.
     */
    private void post_jcddmonthly(Connection conn, java.sql.Date _pdate, String _dueflag) throws Exception {
        Trace.debug("#post_jcddmonthly.....");

        String _subledger="", _custtype="";
        String _branch="", _mktid="", _teamid="";

        // The selection date is chosen by the same flag, so the transaction path uses the
        // transaction-date settings and the due path uses the due-date settings.
        if("0".equals(_dueflag))
           sbrp550_setGLDate(conn,_pdate,"0");
        else
           sbrp550_setGLDate(conn,_pdate,"1");

        if("0".equals(_dueflag)){
           if(G_selectdate != null){
              log("Begin Cal JCDD Monthly by Transdate");

              ResultSet rs = C_SelTransJCDD(conn,G_selectdate);
              if(rs!=null){
                 while(rs.next()){
                    JCDDContent Lr_JCDD = new JCDDContent();

                    Lr_JCDD.fetchResult(rs);
                    _subledger = kn0001.kn_cust_sublg(conn, Lr_JCDD.getCustcode());
                    _custtype = kn0001.kn_cust_custtype(conn, Lr_JCDD.getCustcode());
                    _branch = Lr_JCDD.getTrxbranch();
                    _mktid = Lr_JCDD.getTrxmktid();
                    _teamid = Lr_JCDD.getTrxteamid();

                    // The post date passed here is kndate, not the loop date.
                    sbrp520.chk_command_jcddmthlytran(conn,this.getKndate(),_subledger,_custtype,_branch,_mktid,_teamid,"JCDD",Lr_JCDD);
                 }
              }
              rs.close();

              log("End Cal Monthly by Transdate");
           }
        }
        else if("1".equals(_dueflag)) {
           if(G_selectdate != null){
              log("Begin Cal JCDD Monthly by Duedate");
              ResultSet rs = C_SelDueJCDD(conn,G_selectdate);
              if(rs!=null){
                 while(rs.next()){
                    JCDDContent Lr_JCDD = new JCDDContent();

                    Lr_JCDD.fetchResult(rs);
                    _subledger = kn0001.kn_cust_sublg(conn, Lr_JCDD.getCustcode());
                    _custtype = kn0001.kn_cust_custtype(conn, Lr_JCDD.getCustcode());
                    _branch = Lr_JCDD.getTrxbranch();
                    _mktid = Lr_JCDD.getTrxmktid();
                    _teamid = Lr_JCDD.getTrxteamid();

                    sbrp520.chk_command_jcddmthlydue(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,"JCDD",Lr_JCDD);
                 }
              }
              rs.close();

              log("End Cal Monthly by Duedate ");
           }
        }
    }
    /**
     * Posts each gl_jcdm row created on or before _pdate through sbrp516. C_SelJCDM1 explains why
     * a row comes back on later dates.
     */
    private void post_jcdm(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcdm.....");

        String _subledger="";
        String _custtype="";
        ResultSet rs = null;

        rs = C_SelJCDM1(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                JCDMContent Lr_JCDM = new JCDMContent();

                Lr_JCDM.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn,Lr_JCDM.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_JCDM.getCustcode());

                sbrp516.chk_command_jcdm(conn,_pdate,_subledger,_custtype,"JCDM",Lr_JCDM);
            }
        }
        rs.close();
    }
    /**
     * Posts JCDM rows whose gl_jrpm date is _pdate through sbrp518.
     */
    private void post_jcdm2(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcdm2.....");

        String _subledger="";
        String _custtype="";

        ResultSet rs = null;
        rs = C_SelJCDM2(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                JCDMContent Lr_JCDM = new JCDMContent();

                Lr_JCDM.fetchResult(rs);
                _subledger = kn0001.kn_cust_sublg(conn,Lr_JCDM.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_JCDM.getCustcode());

                sbrp518.chk_command_jcdm2(conn,_pdate,_subledger,_custtype,"JCDM",Lr_JCDM);
           }
        }
        rs.close();
    }
    /**
     * Posts JCQ receipt rows relevant to _pdate through sbrp515, adding transaction types, market,
     * cost and interest from the linked jcdm row. Example: if _pdate is a Monday and the previous
     * bank day a Friday, it reads rows effective Friday through Monday, returned on Monday, or
     * cleared on Friday.
     */
    private void post_jcq(Connection conn,  java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcq.....");

        ResultSet rs = null;
        String      _subledger="";
        String      _custtype = "", _transtype1 = "", _transtype2 = "";
        String      _xchgmkt = "", _branch = "", _mktid = "", _teamid = "";
        BigDecimal  _cost = BigDecimal.ZERO, _int = BigDecimal.ZERO;
        java.sql.Date _ydate=null;

        // The previous bank day bounds both the effective range and the clearing-date test.
        _ydate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,-1));

        rs = C_SelJCQ1(conn,_ydate,_pdate,_pdate,_ydate);
        if(rs!=null){
            while(rs.next()){              
                JCQContent Lr_JCQ = new JCQContent();
		Lr_JCQ.fetchResult(rs);

                _subledger = kn0001.kn_cust_sublg(conn,Lr_JCQ.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_JCQ.getCustcode());

                ResultSet rs_jcdm =  C_SelJCDM_0(conn,Lr_JCQ.getCdreftype(),Lr_JCQ.getCdrefdate(),Lr_JCQ.getCdrefno());
                if(rs_jcdm!=null){
                    if(rs_jcdm.next()){
                        _transtype1 = rs_jcdm.getString("s_transtype1");
                        _transtype2 = rs_jcdm.getString("s_transtype2");
                        _xchgmkt = rs_jcdm.getString("s_xchgmkt");
                        _branch = rs_jcdm.getString("s_trxbranch");
                        _mktid = rs_jcdm.getString("s_trxmktid");
                        _teamid = rs_jcdm.getString("s_trxteamid");
                        _cost = rs_jcdm.getBigDecimal("s_costamt");
                        _int = rs_jcdm.getBigDecimal("s_intamt");
                    }
                }
                rs_jcdm.close();

                // Location comes from the JCQ row itself and replaces whatever jcdm supplied; jcdm
                // contributes only the types, market, cost and interest.
                _branch = Lr_JCQ.getTrxbranch();
                _mktid = Lr_JCQ.getTrxmktid();
                _teamid = Lr_JCQ.getTrxteamid();

                sbrp515.chk_command_jcq(conn,_pdate,_subledger,_custtype,_transtype1,_transtype2,_xchgmkt,_branch,_mktid,_teamid,_cost,_int,"JCQ",Lr_JCQ);
             }
         }
        rs.close();
    }
    /**
     * Posts cash-basis JTXIN rows through sbrp581, with the same date window and jcdm lookup as
     * post_jcq. post() calls it only when G_CashBasis is "1", the only case in which gl_jtxin
     * exists.
     */
    private void post_jtxin(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jtxin.....");
        ResultSet rs = null;
        java.sql.Date _ydate=null;
        String      _subledger="";
        String      _custtype="", _branch="", _mktid="", _teamid="";
        String      _transtype1="", _transtype2="", _xchgmkt="";
        BigDecimal  _cost = BigDecimal.ZERO, _int = BigDecimal.ZERO;

        _ydate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,-1));

        rs = C_SelJTXIN1(conn,_ydate,_pdate,_pdate,_ydate);
        if(rs!=null){
            while(rs.next()){
		JTXINContent Lr_JTXIN = new JTXINContent();
                JCQContent Lr_JCQ = new JCQContent();

                Lr_JTXIN.fetchResult(rs);
                // One joined row fills both beans: jtxin fields arrive under their aliases and jcq
                // fields under their own names.
                Lr_JCQ.fetchResult(rs);

                _subledger = kn0001.kn_cust_sublg(conn,Lr_JCQ.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_JCQ.getCustcode());

                ResultSet rs_trx2 = C_SelJCDM_TRX2(conn,Lr_JTXIN.getCdreftype(), Lr_JTXIN.getCdrefdate(), Lr_JTXIN.getCdrefno());
                if(rs_trx2!=null){
                    if(rs_trx2.next()){
                        _transtype1 = rs_trx2.getString("s_transtype1");
                        _transtype2 = rs_trx2.getString("s_transtype2");
                        _xchgmkt = rs_trx2.getString("s_xchgmkt");
                        _branch = rs_trx2.getString("s_trxbranch");
                        _mktid = rs_trx2.getString("s_trxmktid");
                        _teamid = rs_trx2.getString("s_trxteamid");
                        _cost = rs_trx2.getBigDecimal("s_costamt");
                        _int = rs_trx2.getBigDecimal("s_intamt");
                    }
                }
                rs_trx2.close();

                // As in post_jcq, the JCQ row's own location replaces the one read from jcdm.
                _branch = Lr_JCQ.getTrxbranch();
                _mktid = Lr_JCQ.getTrxmktid();
                _teamid = Lr_JCQ.getTrxteamid();

                sbrp581.chk_command_jtxin(conn,_pdate,_subledger,_custtype,_transtype1,_transtype2,_xchgmkt,_branch,_mktid,_teamid,_cost,_int,"JTXIN",Lr_JTXIN,Lr_JCQ);
            }
        }
        rs.close();
    }
    /**
     * Posts gl_mcpd2 rows bought in or sold out on _pdate through sbrp513. Location starts null
     * for each row and is taken from the matching gl_htr trade. The in-side trade is used when the
     * in-date is _pdate; the out-side trade, when the out-date is also _pdate, then overrides it.
     */
    private void post_mcpd(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_mcpd.....");

        ResultSet rs = null, rs_htr = null, rs_htr2 = null;
        String _subledger=null, _custtype=null, _xchgmkt=null;
        String _branch=null, _mktid=null, _teamid=null;

        rs = C_SelMCPD1(conn,_pdate,_pdate);
        if(rs!=null){
            while(rs.next()){
                MCPD2Content Lr_MCPD = new MCPD2Content();

                Lr_MCPD.fetchResult(rs);
                // Reset for each row, so a row with no matching trade posts nulls rather than the
                // previous row's location.
                _branch = null;
                _mktid = null;
                _teamid = null;
                _subledger = kn0001.kn_cust_sublg(conn,Lr_MCPD.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_MCPD.getCustcode());
                _xchgmkt = kn0001.kn_share_xchgmkt(conn,Lr_MCPD.getSharecode());

                if(fsutil.eq(Lr_MCPD.getIndate(),_pdate)){
                    rs_htr = C_SelHTR2(conn,Lr_MCPD.getIntype(),Lr_MCPD.getIndate(),Lr_MCPD.getInno());
                    if(rs_htr!=null){
                        if(rs_htr.next()){
                            _branch = rs_htr.getString("s_trxbranch");
                            _mktid = rs_htr.getString("s_trxmktid");
                            _teamid = rs_htr.getString("s_trxteamid");
                        }
                    }
                    rs_htr.close();
                }
                if(fsutil.eq(Lr_MCPD.getOutdate(),_pdate)){
                    rs_htr2 = C_SelHTR2(conn,Lr_MCPD.getOuttype(),Lr_MCPD.getOutdate(),Lr_MCPD.getOutno());
                    if(rs_htr2!=null){
                        if(rs_htr2.next()){
                            _branch = rs_htr2.getString("s_trxbranch");
                            _mktid = rs_htr2.getString("s_trxmktid");
                            _teamid = rs_htr2.getString("s_trxteamid");
                        }
                    }
                    rs_htr2.close();
                }
                   sbrp513.chk_command_mcpd(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,_xchgmkt,"MCSD",Lr_MCPD,G_ZERO);
            }
        }
        rs.close();
    }
    /**
     * Posts gl_mcsd rows bought in or sold out on _pdate through sbrp512, taking location from the
     * in-side and then the out-side gl_htr trade exactly as post_mcpd does.
     */
    private void post_mcsd(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_mcsd.....");

        ResultSet rs = null, rs_htr = null, rs_htr2=null;
        String _subledger=null, _custtype=null, _xchgmkt=null;
        String _branch=null, _mktid=null, _teamid=null;

        rs = C_SelMCSD1(conn,_pdate,_pdate);
        if(rs!=null){
            while(rs.next()){
                MCSDContent Lr_MCSD = new MCSDContent();

                Lr_MCSD.fetchResult(rs);
                _branch = null;
                _mktid = null;
                _teamid = null;
                _subledger = kn0001.kn_cust_sublg(conn,Lr_MCSD.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn,Lr_MCSD.getCustcode());
                _xchgmkt = kn0001.kn_share_xchgmkt(conn,Lr_MCSD.getSharecode());

                if(fsutil.eq(Lr_MCSD.getIndate(),_pdate)){
                    rs_htr = C_SelHTR2(conn,Lr_MCSD.getIntype(),Lr_MCSD.getIndate(),Lr_MCSD.getInno());
                    if(rs_htr!=null){
                        if(rs_htr.next()){
                            _branch = rs_htr.getString("s_trxbranch");
                            _mktid = rs_htr.getString("s_trxmktid");
                            _teamid = rs_htr.getString("s_trxteamid");
                        }
                    }
                    rs_htr.close();
                }
                if(fsutil.eq(Lr_MCSD.getOutdate(),_pdate)){
                    rs_htr2 = C_SelHTR2(conn,Lr_MCSD.getOuttype(),Lr_MCSD.getOutdate(),Lr_MCSD.getOutno());
                    if(rs_htr2!=null){
                        if(rs_htr2.next()){
                            _branch = rs_htr2.getString("s_trxbranch");
                            _mktid = rs_htr2.getString("s_trxmktid");
                            _teamid = rs_htr2.getString("s_trxteamid");
                        }
                    }
                    rs_htr2.close();
                }
                sbrp512.chk_command_mcsd(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,_xchgmkt,"MCSD",Lr_MCSD,G_ZERO);
            }
        }
        rs.close();
    }
    /**
     * For each earlier posted gl_mgld row with data date _pdate, inserts a negated copy posted
     * today with use and difference flags '0'. post_diff later nets these copies against the
     * repost of the same date.
     */
    private void post_reverse(Connection conn, java.sql.Date _pdate, String _repostTradeFlag) throws Exception {
        Trace.debug("#post_reverse.....");

        MGLDContent    Lr_MGLD = new MGLDContent();
        BigDecimal    _amt = BigDecimal.ZERO;
        String        _useflag="";
        String        _difflag="";
        boolean       mastertbl13isHTR;
        boolean       mastertbl14isMCSD;
        boolean       mastertbl14isHEWT;
        // gl_mgld holds only rows in the window, limited as createGl_mgld describes.
        ResultSet rs_SelMGLD1 = C_SelMGLD1(conn,_pdate);
        if(rs_SelMGLD1!=null){
            while(rs_SelMGLD1.next()){
                Lr_MGLD.fetchResult(rs_SelMGLD1);
                mastertbl13isHTR = false;
                // The length checks keep substring from throwing on master-table names shorter
                // than the prefix.
                if(Lr_MGLD.getMastertbl().length()>=3 && 
                    "HTR".equals(Lr_MGLD.getMastertbl().substring(0,3))){
                      mastertbl13isHTR = true;
                }
                mastertbl14isMCSD = false;
                if(Lr_MGLD.getMastertbl().length()>=4 && "MCSD".equals(Lr_MGLD.getMastertbl().substring(0,4))){
                    mastertbl14isMCSD = true;
                }
                mastertbl14isHEWT = false;
                if(Lr_MGLD.getMastertbl().length()>=4 && 
                    "HEWT".equals(Lr_MGLD.getMastertbl().substring(0,4))){
                    mastertbl14isHEWT = true;
                }
                // trade entries are only reversed when the date is flagged for repost
                if("0".equals(_repostTradeFlag)){
                    if(mastertbl13isHTR || mastertbl14isMCSD || "RTR".equals(Lr_MGLD.getMastertbl()) || mastertbl14isHEWT){
                        continue;
                    }
                }
                // Example: an amount of 250 becomes -250, leaving the debit or credit side
                // unchanged.
                _amt = fsutil.multiply(Lr_MGLD.getAmt(),new BigDecimal(-1));
                _useflag = "0";
                _difflag = "0";

                // Post date PS.KNDATE with the loop date as data date. For back dates these are
                // the rows Ex_DelMG_1 removes when the same kndate is run again.
                Lr_MGLD.setPostdate(PS.KNDATE);
                Lr_MGLD.setDatadate(_pdate);

                Lr_MGLD.setAmt(_amt);
                Lr_MGLD.setUseflag(_useflag);
                Lr_MGLD.setDifflag(_difflag);

                Lr_MGLD.insert(conn);
            }
        }
        rs_SelMGLD1.close();

    }
    /**
     * Posts averaged repost rows from gl_avg1 dated _pdate through sbrp555. Branch, marketing id
     * and team come from the customer master as of _pdate. post() calls it only for dates flagged
     * for repost.
     */
    private void post_rtr(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_rtr.....");

        ResultSet rs = null;        
        String        _subledger  = "";
        String        _custtype   = "";
        String        _custbranch = "";
        String        _custmktid  = "";
        String        _custteamid = "";

        rs = c_SelRTRAVG1(conn,_pdate);
        if(rs!=null){
            while(rs.next()){
                RTRContent Lr_RTR = new RTRContent();
                Lr_RTR.fetchResult(rs);

                _subledger = kn0001.kn_cust_sublg(conn, Lr_RTR.getCustcode());
                _custtype = kn0001.kn_cust_custtype(conn, Lr_RTR.getCustcode());
                _custbranch = kn0001.kn_cust_branch(conn, Lr_RTR.getCustcode(),_pdate);
                _custmktid = kn0001.kn_acct_mktid(conn, Lr_RTR.getCustacct(),Lr_RTR.getCustcode(),Lr_RTR.getXchgmkt(), _pdate);
                _custteamid = kn0001.kn_cust_teamid(conn, Lr_RTR.getCustcode(), _pdate);

                sbrp555.chk_command_rtr(conn,_pdate,_subledger,_custtype,_custbranch,_custmktid,_custteamid,"RTR",Lr_RTR,G_ZERO);
            }
        }
        rs.close();
    }
    /**
     * Sets G_selectdate for the monthly posts. A loop date that is neither the first nor the last
     * bank day of its month selects itself. On a month edge nothing is chosen unless kndate is the
     * edge day the settings require. Flag "0" then selects the month's last date or the previous
     * month's last date; flag "1" selects the findduedate result for those dates.
     */
    private void sbrp550_setGLDate(Connection conn, java.sql.Date _loopdate, String _jcblflag) throws Exception {
        java.sql.Date     _gldate = null, _gldate2 = null;
        java.sql.Date    _lastdateofmonth = null;
        java.util.Date  udate;

        _lastdateofmonth = fsutil.getLastDateOfMonth(_loopdate);
        Trace.debug("_lastdateofmonth....."+_lastdateofmonth+" _loopdate="+_loopdate+" ," +bformat.formatDate(_loopdate,"yyyyMMdd"));
        // The last calendar date, moved to the next bank day and back one, gives the last bank day
        // of the month.
        _gldate = FsUtility.utilDateToSQLDate(butil.getBankDate(_lastdateofmonth,1));
        _gldate = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate,-1));

        int _month = BeanUtility.getMonthFromYMD(bformat.formatDate(_loopdate, "yyyyMMdd"));
        int _year = BeanUtility.getYearFromYMD(bformat.formatDate(_loopdate, "yyyyMMdd"));
        // The 1st, moved back one bank day and forward one, gives the first bank day of the month.
        _gldate2 = fsutil.makeDate(_year,_month,1);
        _gldate2 = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate2,-1));
        _gldate2 = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate2,1));

        if (fsutil.eq(_loopdate,_gldate) || fsutil.eq(_loopdate,_gldate2)) {   //last or first business date of month
            if("0".equals(_jcblflag)){
                if("0".equals(G_intldateofmonth)){
                    // Example: in a 30-day month whose last bank day is Friday the 28th, a loop
                    // date and kndate both on the 28th select the 30th.
                    if(fsutil.eq(this.getKndate(),_gldate))
                         G_selectdate = _lastdateofmonth;
                }
                else {
                    if(fsutil.eq(this.getKndate(),_gldate2)){
                        // The bank day before the month's first bank day falls in the previous
                        // month, so its month end is that month's last date. Example: a first bank
                        // day on the 2nd selects the last date of the prior month.
                        udate = butil.getLastDateOfMonth(FsUtility.utilDateToSQLDate(butil.getBankDate(_loopdate,-1)));
                        G_selectdate = FsUtility.utilDateToSQLDate(udate);
                    }

                }
            }
            else{
                if("0".equals(G_intdueofmonth)){
                    if(fsutil.eq(this.getKndate(),_gldate)){
                         // Due-date path: findduedate turns this month's last date into the
                         // configured due date.
                         G_selectdate = findduedate(conn,_lastdateofmonth);
                    }
                }
                else {
                    if(fsutil.eq(this.getKndate(),_gldate2)){
                        // The first-bank-day variant passes the previous bank day, so findduedate
                        // works from the previous month.
                        G_selectdate = findduedate(conn,FsUtility.utilDateToSQLDate(butil.getBankDate(_loopdate,-1)));
                    }
                }
            }
        }
        else {
            G_selectdate = _loopdate;
        }
    }
    /**
     * Builds each helper the same way: obtain ties it to this poster, and initial opens it on the
     * run's connection with the shared PS. Most helpers also receive the program name, user,
     * branch and kndate as post date, which they copy once here. post() therefore calls this only
     * after kndate is set.
     */
    private void setSubPost(Connection privateConnection) throws Exception{
       kn0001 = new KN0001(getGlobal());
       kn0001.obtain(this);
       kn0001.initial(privateConnection,this.PS);

       sbrp599 = new SBRP599S1(getGlobal());
       sbrp599.obtain(this);
       sbrp599.setProgname(getProgram());
       sbrp599.setUserid(getUserid());
       sbrp599.setUserbranch(getUserbranch());
       sbrp599.initial(privateConnection,this.PS);

       sbrp520 = new SBRP520S1(getGlobal());
       sbrp520.obtain(this);
       sbrp520.setProgname(getProgram());
       sbrp520.setUserid(getUserid());
       sbrp520.setUserbranch(getUserbranch());
       sbrp520.setPostdate( this.getKndate());
       sbrp520.initial(privateConnection,this.PS);

       sbrp521_1 = new SBRP521S1(getGlobal());
       sbrp521_1.obtain(this);
       sbrp521_1.setProgname(getProgram());
       sbrp521_1.setUserid(getUserid());
       sbrp521_1.setUserbranch(getUserbranch());
       sbrp521_1.setPostdate( this.getKndate());
       sbrp521_1.initial(privateConnection,this.PS);

       sbrp511 = new SBRP511S1(getGlobal());
       sbrp511.obtain(this);
       sbrp511.setProgname(getProgram());
       sbrp511.setUserid(getUserid());
       sbrp511.setUserbranch(getUserbranch());
       sbrp511.setPostdate( this.getKndate());
       sbrp511.initial(privateConnection,this.PS);

       sbrp571 = new SBRP571S1(getGlobal());
       sbrp571.obtain(this);
       sbrp571.setProgname(getProgram());
       sbrp571.setUserid(getUserid());
       sbrp571.setUserbranch(getUserbranch());
       sbrp571.setPostdate( this.getKndate());
       sbrp571.initial(privateConnection,this.PS);

       sbrp581 = new SBRP581S1(getGlobal());
       sbrp581.obtain(this);
       sbrp581.setProgname(getProgram());
       sbrp581.setUserid(getUserid());
       sbrp581.setUserbranch(getUserbranch());
       sbrp581.setPostdate( this.getKndate());
       sbrp581.initial(privateConnection,this.PS);

       sbrp591 = new SBRP591S1(getGlobal());
       sbrp591.obtain(this);
       sbrp591.setProgname(getProgram());
       sbrp591.setUserid(getUserid());
       sbrp591.setUserbranch(getUserbranch());
       sbrp591.setPostdate( this.getKndate());
       sbrp591.initial(privateConnection,this.PS);

       sbrp512 = new SBRP512S1(getGlobal());
       sbrp512.obtain(this);
       sbrp512.setProgname(getProgram());
       sbrp512.setUserid(getUserid());
       sbrp512.setUserbranch(getUserbranch());
       sbrp512.setPostdate( this.getKndate());
       sbrp512.initial(privateConnection,this.PS);

       sbrp513 = new SBRP513S1(getGlobal());
       sbrp513.obtain(this);
       sbrp513.setProgname(getProgram());
       sbrp513.setUserid(getUserid());
       sbrp513.setUserbranch(getUserbranch());
       sbrp513.setPostdate( this.getKndate());
       sbrp513.initial(privateConnection,this.PS);

       sbrp514 = new SBRP514S1(getGlobal());
       sbrp514.obtain(this);
       sbrp514.setProgname(getProgram());
       sbrp514.setUserid(getUserid());
       sbrp514.setUserbranch(getUserbranch());
       sbrp514.setPostdate( this.getKndate());
       sbrp514.initial(privateConnection,this.PS);

       sbrp515 = new SBRP515S1(getGlobal());
       sbrp515.obtain(this);
       sbrp515.setProgname(getProgram());
       sbrp515.setUserid(getUserid());
       sbrp515.setUserbranch(getUserbranch());
       sbrp515.setPostdate( this.getKndate());
       sbrp515.initial(privateConnection,this.PS);

       sbrp516 = new SBRP516S1(getGlobal());
       sbrp516.obtain(this);
       sbrp516.setProgname(getProgram());
       sbrp516.setUserid(getUserid());
       sbrp516.setUserbranch(getUserbranch());
       sbrp516.setPostdate( this.getKndate());
       sbrp516.initial(privateConnection,this.PS);

       sbrp517 = new SBRP517S1(getGlobal());
       sbrp517.obtain(this);
       sbrp517.setProgname(getProgram());
       sbrp517.setUserid(getUserid());
       sbrp517.setUserbranch(getUserbranch());
       sbrp517.setPostdate( this.getKndate());
       sbrp517.initial(privateConnection,this.PS);

       sbrp518 = new SBRP518S1(getGlobal());
       sbrp518.obtain(this);
       sbrp518.setProgname(getProgram());
       sbrp518.setUserid(getUserid());
       sbrp518.setUserbranch(getUserbranch());
       sbrp518.setPostdate( this.getKndate());
       sbrp518.initial(privateConnection,this.PS);

       sbrp555 = new SBRP555S1(getGlobal());
       sbrp555.obtain(this);
       sbrp555.setProgname(getProgram());
       sbrp555.setUserid(getUserid());
       sbrp555.setUserbranch(getUserbranch());
       sbrp555.setPostdate( this.getKndate());
       sbrp555.initial(privateConnection,this.PS);


    }
    /**
     * Appends this class and its revision keyword to the base version text.
     */
    @Override
    public String fetchVersion() {
        return super.fetchVersion()+SBRP550.class+"=$Revision$\n";
    }
    /**
     * Rebuilds the balances in force just before Lr_JCBL within its due date. It starts from
     * p_cbfindbf at the due date, then replays each earlier row of the same customer, market and
     * due date through p_cbfindmatbal, applying every matched amount by its rule. Returns the four
     * balances under the keys the callers read; the callers replace nulls with zero.
     */
    public HashMap findbf(Connection conn, JCBLContent Lr_JCBL) throws Exception {
       BigDecimal _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO;
       BigDecimal _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
       BigDecimal _matcashamt = BigDecimal.ZERO, _matmargamt=BigDecimal.ZERO;
       BigDecimal _matcashavail = BigDecimal.ZERO, _matmargavail=BigDecimal.ZERO;
       BigDecimal amount = BigDecimal.ZERO;
       ResultSet  rs_SelFindBF = null;
       JCBLContent tmp_rec = new JCBLContent();
       
      p_cbfindbf.clearParameters();
      p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
      p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
      p_cbfindbf.setString(3,Lr_JCBL.getAccount());
      p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
      p_cbfindbf.setDate(5,Lr_JCBL.getDuedate());
      p_cbfindbf.registerOutParameter(6,java.sql.Types.DECIMAL);
      p_cbfindbf.registerOutParameter(7,java.sql.Types.DECIMAL);
      p_cbfindbf.registerOutParameter(8,java.sql.Types.DECIMAL);
      p_cbfindbf.registerOutParameter(9,java.sql.Types.DECIMAL);
      p_cbfindbf.execute();

      _bfcashbal = p_cbfindbf.getBigDecimal(6);
      _bfmargbal = p_cbfindbf.getBigDecimal(7);
      _bfcashavail = p_cbfindbf.getBigDecimal(8);
      _bfmargavail = p_cbfindbf.getBigDecimal(9);

      rs_SelFindBF = C_SelFindBF(conn,Lr_JCBL.getCustacct(),Lr_JCBL.getCustcode(),Lr_JCBL.getXchgmkt(),Lr_JCBL.getDuedate());
      if(rs_SelFindBF!=null){
         while(rs_SelFindBF.next()){
            // One bean is refilled for each replayed row.
            tmp_rec.fetchResult(rs_SelFindBF);

            // Rows come in sequence order, so the first row at or past the target's sequence ends
            // the replay. Example: a target with sequence 3 replays rows 1 and 2 only.
            if(fsutil.ge(tmp_rec.getSeqno(),Lr_JCBL.getSeqno()))
                break;

            // Null matched amounts of the replayed row count as zero.
            if(tmp_rec.getMatcashamt()==null) tmp_rec.setMatcashamt(BigDecimal.ZERO);
            if(tmp_rec.getMatmargamt()==null) tmp_rec.setMatmargamt(BigDecimal.ZERO);

            // The amount handed to the procedure is the replayed row's amount less its matched
            // cash and matched margin. Example: amt 1000, matched cash 300 and matched margin 200
            // give 500.
            amount = fsutil.minus(tmp_rec.getAmt(),tmp_rec.getMatcashamt());
            amount = fsutil.minus(amount,tmp_rec.getMatmargamt());

            p_cbfindmatbal.clearParameters();
            p_cbfindmatbal.setString (1,tmp_rec.getCbreftype());
            p_cbfindmatbal.setString (2,tmp_rec.getCashrule());
            p_cbfindmatbal.setString (3,tmp_rec.getMargrule());
            p_cbfindmatbal.setString (4,tmp_rec.getAvailrule());
            p_cbfindmatbal.setString (5,tmp_rec.getAvailmargrule());
            p_cbfindmatbal.setBigDecimal (6,amount);
            p_cbfindmatbal.setString (7,tmp_rec.getHavestock());
            p_cbfindmatbal.setBigDecimal (8,_bfcashbal);
            p_cbfindmatbal.setBigDecimal (9,_bfmargbal);
            p_cbfindmatbal.setBigDecimal (10,_bfcashavail);
            p_cbfindmatbal.setBigDecimal (11,_bfmargavail);
            // Each replayed row is evaluated at its own due date.
            p_cbfindmatbal.setDate(12,tmp_rec.getDuedate());
            p_cbfindmatbal.registerOutParameter(13,java.sql.Types.DECIMAL);
            p_cbfindmatbal.registerOutParameter(14,java.sql.Types.DECIMAL);
            p_cbfindmatbal.registerOutParameter(15,java.sql.Types.DECIMAL);
            p_cbfindmatbal.registerOutParameter(16,java.sql.Types.DECIMAL);
            p_cbfindmatbal.execute();

            Trace.debug("_matcashamt=========================" + p_cbfindmatbal.getBigDecimal(13));
            Trace.debug("_matmargamt==========================" + p_cbfindmatbal.getBigDecimal(14));
            Trace.debug("_matcashavail=========================" + p_cbfindmatbal.getBigDecimal(15));
            Trace.debug("_matmargavail=========================" + p_cbfindmatbal.getBigDecimal(16));

            _matcashamt = p_cbfindmatbal.getBigDecimal(13);
            _matmargamt = p_cbfindmatbal.getBigDecimal(14);
            _matcashavail = p_cbfindmatbal.getBigDecimal(15);
            _matmargavail = p_cbfindmatbal.getBigDecimal(16);

            // The characters after the first of each rule are parsed as a signed multiplier. For
            // a rule ending in "-1", a matched amount of 500 lowers the balance by 500; with "+1"
            // or "1" it raises it by 500. A null or empty rule leaves its balance as it is.
            if (tmp_rec.getCashrule() != null && tmp_rec.getCashrule().length() != 0)
               _bfcashbal = fsutil.add(_bfcashbal,fsutil.multiply(_matcashamt,fsutil.toBigDecimal(tmp_rec.getCashrule().substring(1)))) ;
            if (tmp_rec.getMargrule() != null && tmp_rec.getMargrule().length() != 0)
               _bfmargbal = fsutil.add(_bfmargbal,fsutil.multiply(_matmargamt,fsutil.toBigDecimal(tmp_rec.getMargrule().substring(1)))) ;
            if (tmp_rec.getAvailrule() != null && tmp_rec.getAvailrule().length() != 0)
               _bfcashavail = fsutil.add(_bfcashavail, fsutil.multiply(_matcashavail,fsutil.toBigDecimal(tmp_rec.getAvailrule().substring(1)))) ;
            if (tmp_rec.getAvailmargrule() != null && tmp_rec.getAvailmargrule().length() != 0)
               _bfmargavail = fsutil.add(_bfmargavail,fsutil.multiply(_matmargavail,fsutil.toBigDecimal(tmp_rec.getAvailmargrule().substring(1)))) ;
         }
      }
      if(rs_SelFindBF!=null) rs_SelFindBF.close();
      // A new map on each call, keyed "bfcashbal", "bfmargbal", "bfcashavail" and "bfmargavail".
      HashMap res = new HashMap();
      res.put("bfcashbal", _bfcashbal);
      res.put("bfmargbal", _bfmargbal);
      res.put("bfcashavail", _bfcashavail);
      res.put("bfmargavail", _bfmargavail);
      
      return res;
    }
    /**
     * Dueflag property, set from the first character of the combined flag by initialFlag.
     */
    public String getDueflag(){
        return getProperty("dueflag");
    }
    /**
     * Combined three-character flag; initialFlag splits it into the due, transaction and work
     * flags.
     */
    public String getDueTransflag(){
        return getProperty("duetransflag");
    }

    public String getInformation() {
		return "Post of SBRP550";
	}
    /**
     * Posting date property, set by setKndate; post() fills it from PS.KNDATE when it is still
     * null.
     */
    public java.sql.Date getKndate(){    	
       return getDateProperty("kndate");
    }
    public String getTransflag(){
        return getProperty("transflag");
    }
    public String getWorkflag(){
        return getProperty("workflag");
    }
    /**
     * Snapshots two sets of rows tied to kndate into temp tables. jcbl_temptable gets JCBL rows
     * created on kndate that have an error-correction type from tcbr or 'QR' and a cash or margin
     * rule. jrrp_temptable gets jrrp rows reversed on kndate with the linked jcq effective date.
     * insert_tempdate and createGl_rtr_temp read both, and the procedure calls prepared at the end
     * are used by every balance post.
     */
    public void mainPrepare(Connection conn) throws Exception {
        boolean    informix  = KN0001.isINFORMIX(conn);

        String jcbl_temptable = this.getTableName(conn, "jcbl_temptable");
        String jrrp_temptable = this.getTableName(conn, "jrrp_temptable");

        KnSQL sql = new KnSQL(this);
        sql.append(" select * ");
        if(!informix)
            sql.append("into "+jcbl_temptable);
        sql.append(" from jcbl  ");
        sql.append("  where s_cbrefdate = ?KN_DATE  ");
        sql.append("    and ( s_cbreftype in  ");
        sql.append("        (select s_errcbreftype from tcbr  ");
        sql.append("          where s_errcbreftype is not null)  ");
        sql.append("             or s_cbreftype = 'QR' )  ");
        sql.append("    and (s_cashrule is not null or s_margrule is not null)  ");

        if(informix){
            sql.append(" into temp "+jcbl_temptable+" with no log");
        }
        sql.setParameter("KN_DATE",this.getKndate());

        sql.executeUpdate(conn);

        sql.clear();
        sql.append(" select a.*,b.s_effdate ");
        if(!informix)
            sql.append("into "+jrrp_temptable+"  ");
        sql.append("   from jrrp a,jcq b  ");
        sql.append("  where a.s_reversedate = ?KN_DATE  ");
        sql.append("    and a.s_rpreftype = b.s_rpreftype  ");
        sql.append("    and a.s_rprefdate = b.s_rprefdate  ");
        sql.append("    and a.s_rprefno   = b.s_rprefno  ");

        if(informix){
            sql.append(" into temp "+jrrp_temptable+" with no log");
        }
        sql.setParameter("KN_DATE",this.getKndate());

        sql.executeUpdate(conn);

        // The placeholder counts, 9 and 16, match the highest parameter indexes set and registered
        // later.
        p_cbfindbf    = conn.prepareCall("{ call p_cbfindbf(?,?,?,?,?,?,?,?,?)  }");
        p_cbfindmatbal   = conn.prepareCall("{ call p_cbfindmatbal(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) }");
    }
    /**
     * Runs the whole repost for kndate and returns 0; any exception propagates to the caller. The
     * order is helpers, settings, snapshots and prepared calls, date list, window, deletes and
     * temp tables, then the per-date loop.
     */
    public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception{
        log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
        log("Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
        
        // Without a kndate property the run uses PS.KNDATE.
        if(this.getKndate() == null) setKndate(PS.KNDATE);
        
        setSubPost(conn);

        initialFlag(conn,this.getKndate());

        this.mainPrepare(conn);

        insert_tempdate(conn);

        Trace.debug(this,"post : SBRP550S");
        log("Post Repost GL Transaction.");

        String prg_msg1;

        java.sql.Date loopdate = null;
        // The window starts at the earliest listed date; with no dates, or a first date after
        // kndate, it starts at kndate.
        loopdate = this.getMinGLDate(conn);
        if(loopdate==null || fsutil.gt(loopdate,this.getKndate())){
            loopdate = this.getKndate();
        }
        // The start is never more than seven bank days back. An earlier start only writes an error
        // line to the trace and is moved to that limit. Example: a first date ten bank days back
        // starts the window seven bank days back.
        java.sql.Date KNDATE_7 = FsUtility.utilDateToSQLDate(butil.getBankDate(this.getKndate(),-7));
        if(fsutil.lt(loopdate,KNDATE_7)){
            prg_msg1 = "***ERROR*** Repost or Reverse More Than 7 Days";
            Trace.debug(this,prg_msg1);
            loopdate = KNDATE_7;
        }
        // Seven further bank days back, used only for the JCQ and JTXIN copies so post_jcq's
        // previous-bank-day range on the first date is covered.
        java.sql.Date loopdate7 = FsUtility.utilDateToSQLDate(butil.getBankDate(loopdate,-7));
        if(fsutil.le(loopdate,this.getKndate())){
            prg_msg1 = "Program running in Step Delete Old Data.";
            Trace.debug(prg_msg1);
            prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
            Trace.debug(prg_msg1);

            // Removes output that earlier runs for kndate wrote for back dates, from both the
            // summary and the detail table.
            int rs_DelMGL1 = Ex_DelMG_1(conn,"mgl", this.getKndate());
            Trace.debug("**rs_DelMGL1 :"+rs_DelMGL1);
            int rs_DelMGLD1 = Ex_DelMG_1(conn,"mgld", this.getKndate());
            Trace.debug("**rs_DelMGLD1 :"+rs_DelMGLD1);

            // gl_rtr must exist first, because every create call after it joins it.
            createGl_rtr_temp(conn,this.getKndate());

            createHewt_temp(conn,loopdate,this.getKndate());
            createGl_htr_temp(conn,loopdate,this.getKndate());
            createGl_mcsd_temp(conn,loopdate,this.getKndate());
            createGl_mcpd2_temp(conn,loopdate,this.getKndate());

            // The same setting later makes C_SelJCDD1 read the table built here.
            if("1".equals(G_PostJCDD_DueDate)){
               createGl_jcdd_temp(conn,loopdate,this.getKndate());
            }
            else{
               createGl_jcdd1_temp(conn,loopdate,this.getKndate());
            }
            createGl_jcq_temp(conn,loopdate7,this.getKndate());

            if("1".equals(G_CashBasis)){
                createGl_jtxin_temp(conn,loopdate7,this.getKndate());
            }
            createGl_jcdm_temp(conn,loopdate,this.getKndate());
            createGl_jrpm_temp(conn,loopdate,this.getKndate());
            createGl_avg1_temp(conn,loopdate,this.getKndate());
            createGl_avg2_temp(conn) ;
            createGl_mgld(conn,loopdate,this.getKndate());
        }
        // Walks the listed dates earliest first; the temp tables built above serve every
        // iteration.
        ResultSet rs_SelMainloopdate = C_SelMainloopdate(conn);
        try {
        if(rs_SelMainloopdate!=null)
        {
           while(rs_SelMainloopdate.next()){
              java.sql.Date Lr_GLDate_gldate = rs_SelMainloopdate.getDate("s_gldate");
              // The flags are read as text; insert_tempdate leaves each as 0 or 1.
              String Lr_GLDate_repostflag = rs_SelMainloopdate.getString("s_repostflag");
              String Lr_GLDate_jcblflag = rs_SelMainloopdate.getString("s_jcblflag");

              loopdate = Lr_GLDate_gldate;

              Trace.debug("#### LoopDate => ["+loopdate+"]");

              prg_msg1 = "Program running in Step Post Reverse to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              // Reversal runs on every date, ahead of any repost, so post_diff finds both sides.
              // When the repost flag is "0", trade-origin rows are left unreversed.
              this.post_reverse(conn,loopdate,Lr_GLDate_repostflag);

              // Trades and averaged repost rows are posted only for dates marked from rtr.
              if("1".equals(Lr_GLDate_repostflag)){
                 prg_msg1 = "Program running in Step Post HTR to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_htr(conn,loopdate);

                 prg_msg1 = "Program running in Step Post HEWT to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 brp550_post_hewt(conn,loopdate);

                 prg_msg1 = "Program running in Step Post HTRD to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_htrd(conn,loopdate);

                 prg_msg1 = "Program running in Step Post MCSD to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_mcsd(conn,loopdate);

                 prg_msg1 = "Program running in Step Post MCPD to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_mcpd(conn,loopdate);
              }

              prg_msg1 = "Program running in Step Post JCDD to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcdd(conn,loopdate);

              prg_msg1 = "Program running in Step Post JCQ to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcq(conn,loopdate);

              if("1".equals(G_CashBasis)){
                 prg_msg1 = "Program running in Step Post JTXIN to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_jtxin(conn,loopdate);
              }
              prg_msg1 = "Program running in Step Post JCDM to GL";
              log(prg_msg1);
              prg_msg1= "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcdm(conn,loopdate);

              prg_msg1 = "Program running in Step Post JCDD2 to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcdd2(conn,loopdate);

              prg_msg1 = "Program running in Step Post JCDM2 to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcdm2(conn,loopdate);

              if("1".equals(Lr_GLDate_repostflag)){
                 prg_msg1 = "Program running in Step Post RTR to GL";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_rtr(conn,loopdate);
              }
              prg_msg1 = "Program running in Step Post JCBL to GL";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              this.post_jcbl(conn,loopdate);

              // The monthly interest setting picks due-date posting of both JCBL and JCDD, or
              // transaction-date posting of JCDD only.
              if("1".equals(G_PostMonthInt_DueDate)){
                 this.post_jcblmonthly(conn,loopdate);
                 this.post_jcddmonthly(conn,loopdate,"1");
              }
              else{
                 this.post_jcddmonthly(conn,loopdate,"0");
              }
              // Error corrections run only on dates the JCBL snapshot supplied.
              if("1".equals(Lr_GLDate_jcblflag)){
                 prg_msg1 = "Program running in Step Post err Correction";
                 log(prg_msg1);
                 prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
                 log(prg_msg1);

                 this.post_error_correction(conn,loopdate);
              }
              prg_msg1 = "Program running in Step Post Diff ";
              log(prg_msg1);
              prg_msg1 = "Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]";
              log(prg_msg1);

              // post_diff runs last because it nets everything the earlier steps wrote for this
              // date.
              this.post_diff(conn,loopdate);
	   }
        }
        } finally {
            // Closes the loop's result set even when a step throws.
            if(rs_SelMainloopdate!=null) rs_SelMainloopdate.close();
        }
        log("End for Process.");
        log("Current Time : ["+String.valueOf(BeanUtility.getCurrentTimestamp())+"]");
    	return 0;
    }
    /**
     * Monthly JCBL post used by post(), over IN and IP rows of gl_rtr customers due on
     * G_selectdate. When the account changes it takes findbf balances if the due date and _pdate
     * fall in the same month number, otherwise p_cbfindbf at the due date. Each row is posted
     * through sbrp520 and then rolls the running cash and margin balances forward.
     */
    public void post_jcblmonthly(Connection conn, java.sql.Date _pdate) throws Exception {
        Trace.debug("#post_jcblmonthly.....");

        // One bean is refilled for every row; fetchResult overwrites its fields.
        JCBLContent Lr_JCBL = new JCBLContent();
        String        _branch="", _mktid="", _teamid="", _subledger="", _custtype="", _account = "";
        BigDecimal _bfcashbal = BigDecimal.ZERO, _bfmargbal = BigDecimal.ZERO;
        BigDecimal _bfcashavail = BigDecimal.ZERO, _bfmargavail = BigDecimal.ZERO;
        BigDecimal _matcashamt = BigDecimal.ZERO, _matmargamt=BigDecimal.ZERO;
        ResultSet rs_SelDueJCBL = null, rs_SelJCDM_TRX = null;
        int month_duedate,month_pdate;
        String buff_duedate,buff_pdate;

        String prg_msg1 = "##---Begin Cal Monthly by Duedate---##";
        Trace.debug(prg_msg1);
        // Flag "1" makes G_selectdate either _pdate itself or, on a month edge, the due date from
        // findduedate.
        sbrp550_setGLDate(conn,_pdate,"1");

        if("1".equals(this.getDueflag())){
            if(G_selectdate !=null){
                rs_SelDueJCBL = C_SelDueJCBL(conn,G_selectdate);
                if(rs_SelDueJCBL!=null){
                   while(rs_SelDueJCBL.next()){
                      Lr_JCBL.fetchResult(rs_SelDueJCBL);

                      _subledger = kn0001.kn_cust_sublg(conn, Lr_JCBL.getCustcode());
                      _custtype = kn0001.kn_cust_custtype(conn, Lr_JCBL.getCustcode());

                      // Cleared for each row, so a row without a jcdm match posts empty location
                      // values.
                      _branch = ""; _mktid = ""; _teamid = "";
                      rs_SelJCDM_TRX = C_SelJCDM_TRX(conn, Lr_JCBL.getCdreftype(), Lr_JCBL.getCdrefdate(), Lr_JCBL.getCdrefno());
                      if(rs_SelJCDM_TRX!=null){
                          if(rs_SelJCDM_TRX.next()){
                              _branch = rs_SelJCDM_TRX.getString("s_trxbranch");
                              _mktid = rs_SelJCDM_TRX.getString("s_trxmktid");
                              _teamid = rs_SelJCDM_TRX.getString("s_trxteamid");
                          }
                      }
                      rs_SelJCDM_TRX.close();

                      if(!_account.equals(Lr_JCBL.getAccount())){
                          buff_duedate = bformat.formatDate(Lr_JCBL.getDuedate(), "yyyyMMdd");
                          buff_pdate = bformat.formatDate(_pdate, "yyyyMMdd");

                          month_duedate = BeanUtility.getMonthFromYMD(buff_duedate);
                          month_pdate = BeanUtility.getMonthFromYMD(buff_pdate);

                          // Only the month numbers of the due date and _pdate are compared.
                          if(month_duedate == month_pdate){
                              HashMap res = findbf(conn, Lr_JCBL);
                              
                              _bfcashbal = (BigDecimal) res.get("bfcashbal");
                              _bfmargbal = (BigDecimal) res.get("bfmargbal");
                              _bfcashavail = (BigDecimal) res.get("bfcashavail");
                              _bfmargavail = (BigDecimal) res.get("bfmargavail");
                          }
                          else{
                              p_cbfindbf.clearParameters();
                              p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
                              p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
                              p_cbfindbf.setString(3,Lr_JCBL.getAccount());
                              p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
                              p_cbfindbf.setDate(5,Lr_JCBL.getDuedate());
                              p_cbfindbf.registerOutParameter(6,java.sql.Types.DECIMAL);
                              p_cbfindbf.registerOutParameter(7,java.sql.Types.DECIMAL);
                              p_cbfindbf.registerOutParameter(8,java.sql.Types.DECIMAL);
                              p_cbfindbf.registerOutParameter(9,java.sql.Types.DECIMAL);
                              p_cbfindbf.execute();

                              _bfcashbal = p_cbfindbf.getBigDecimal(6);
                              _bfmargbal = p_cbfindbf.getBigDecimal(7);
                              _bfcashavail = p_cbfindbf.getBigDecimal(8);
                              _bfmargavail = p_cbfindbf.getBigDecimal(9);
                          }

                          if(_bfcashbal==null) _bfcashbal =BigDecimal.ZERO;
                          if(_bfmargbal==null) _bfmargbal =BigDecimal.ZERO;
                          if(_bfcashavail==null) _bfcashavail =BigDecimal.ZERO;
                          if(_bfmargavail==null) _bfmargavail =BigDecimal.ZERO;

                          _account = Lr_JCBL.getAccount();
                      }

                      p_cbfindmatbal.clearParameters();
                      p_cbfindmatbal.setString (1,Lr_JCBL.getCbreftype());
                      p_cbfindmatbal.setString (2,Lr_JCBL.getCashrule());
                      p_cbfindmatbal.setString (3,Lr_JCBL.getMargrule());
                      p_cbfindmatbal.setString (4,Lr_JCBL.getAvailrule());
                      p_cbfindmatbal.setString (5,Lr_JCBL.getAvailmargrule());
                      p_cbfindmatbal.setBigDecimal (6,Lr_JCBL.getAmt());
                      p_cbfindmatbal.setString (7,Lr_JCBL.getHavestock());
                      p_cbfindmatbal.setBigDecimal (8,_bfcashbal);
                      p_cbfindmatbal.setBigDecimal (9,_bfmargbal);
                      p_cbfindmatbal.setBigDecimal (10,_bfcashavail);
                      p_cbfindmatbal.setBigDecimal (11,_bfmargavail);
                      p_cbfindmatbal.setDate(12,_pdate);
                      p_cbfindmatbal.registerOutParameter(13,java.sql.Types.DECIMAL);
                      p_cbfindmatbal.registerOutParameter(14,java.sql.Types.DECIMAL);
                      p_cbfindmatbal.registerOutParameter(15,java.sql.Types.DECIMAL);
                      p_cbfindmatbal.registerOutParameter(16,java.sql.Types.DECIMAL);
                      p_cbfindmatbal.execute();

                      Trace.debug("_matcashamt========================="+p_cbfindmatbal.getBigDecimal(13));
                      Trace.debug("_matmargamt==========================" + p_cbfindmatbal.getBigDecimal(14));
                      Trace.debug("_matcashavail========================="+p_cbfindmatbal.getBigDecimal(15));
                      Trace.debug("_matmargavail========================="+p_cbfindmatbal.getBigDecimal(16));

                      _matcashamt = p_cbfindmatbal.getBigDecimal(13);
                      _matmargamt= p_cbfindmatbal.getBigDecimal(14);

                      sbrp520.chk_command_jcblmthlydue(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,_matcashamt,_matmargamt,"JCBL",Lr_JCBL,BigDecimal.ZERO);
                      if(fsutil.gt(_matcashamt,BigDecimal.ZERO)){
                         // The rule's second character decides the direction: '-' subtracts the
                         // matched amount, anything else adds it. Example: balance 500 and match
                         // 100 give 600, or 400 for a '-' rule.
                         if(!"-".equals(String.valueOf(Lr_JCBL.getCashrule().charAt(1))))
                            _bfcashbal = fsutil.add(_bfcashbal,_matcashamt);
                         else
                            _bfcashbal = fsutil.minus(_bfcashbal,_matcashamt);
                      }
                      if(fsutil.gt(_matmargamt,BigDecimal.ZERO)){
                         if(!"-".equals(String.valueOf(Lr_JCBL.getMargrule().charAt(1))))
                            _bfmargbal = fsutil.add(_bfmargbal,_matmargamt);
                         else
                            _bfmargbal = fsutil.minus(_bfmargbal,_matmargamt);
                      }
                  }
               }
            }
        }
        // Closes the result set only when the query actually ran.
        if(rs_SelDueJCBL!=null) rs_SelDueJCBL.close();
        prg_msg1 = "End Cal Monthly by Duedate";
        Trace.debug(prg_msg1);
    }
    /**
     * Stored under the "dueflag" property key read by getDueflag.
     */
    public void setDueflag(String dueflag){
        setProperty("dueflag",dueflag);
    }
    public void setDueTransflag(String duetransflag){
        setProperty("duetransflag",duetransflag);
    }
    /**
     * Stores the date object itself in the property map, where getKndate reads it as a date
     * property.
     */
    public void setKndate(java.sql.Date postdate){
       getProperties().put("kndate",postdate);
    }
    /**
     * Parses the text date with butil.parseSQLDate, then stores it like the Date overload.
     */
    public void setKndate(String postdate){
       setKndate(butil.parseSQLDate(postdate));
    }
    public void setTransflag(String transflag){
        setProperty("transflag",transflag);
    }
    public void setWorkflag(String workflag){
        setProperty("workflag",workflag);
    }


}
