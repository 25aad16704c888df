/*
 * Posts pending stock-movement rows from the jsh table up to the posting date held in PS.KNDATE.
 * post() first rebuilds the five helper objects and loads the per-market cost settings. It then
 * picks one selection query by the postflag property and walks the rows in a fixed order. For each
 * transaction type it runs a set sequence of helper calls: build the sub record with move_first or
 * move_second, post_custstock, post_StockX, certificate deposit or withdraw, and a cost update. It
 * finishes each row by writing the post dates and confirm flags back through Ex_UpdJSH. Sub_JSH,
 * _matunit, _xdate and sum_matamt are shared between these steps and keep their values from row to
 * row.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JSHContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.postlib.SBSP020S1;
import com.fs.sba.postlib.SBSP020S2;
import com.fs.sba.postlib.SBSP020S4;
import com.fs.sba.postlib.SBSP020S5;
import com.fs.sba.postlib.SBSP020S7;
import com.fs.sba.template.JPoster;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Poster registered under program name SBSP020. The helper instances created by the field
 * initialisers below are replaced by setSubPost at the start of each post run, so only the rebuilt
 * ones do the posting.
 */
public class SBSP020 extends SBAPost
{
	/**
	 * In post() it builds Sub_JSH from the current jsh row through move_first and move_second; the
	 * two calls are used as the two sides of a movement.
	 */
	private SBSP020S1 sbsp020_1 = new SBSP020S1();
	/**
	 * Its post_custstock returns a HashMap that post() reads back under the keys Sub_JSH, matunit,
	 * xdate and sum_matamt. It also supplies the two cost paths, upd_matjdi and update_outcost.
	 */
	private SBSP020S2 sbsp020_2 = new SBSP020S2();
	/**
	 * Used only by transaction type B, for delete_holdstock on its second leg.
	 */
	private SBSP020S4 sbsp020_4 = new SBSP020S4();
	/**
	 * Supplies post_deposit_certi and post_withdraw_certi, called by types A, B, G and F.
	 */
	private SBSP020S5 sbsp020_5 = new SBSP020S5();
	/**
	 * post_StockX is called after each sub-record build in every transaction branch.
	 */
	private SBSP020S7 sbsp020_7 = new SBSP020S7();
  /**
   * Scratch text reused for each log line.
   */
  private String G_msg = "";
  /**
   * Cost setting for market 1, where "0" means moving average and "1" means FIFO. prepareTCC2
   * overwrites it and the other three market fields, and any value other than 0 or 1 falls back to
   * "0".
   */
  private String G_Port1FIFO = "0";
  private String G_Port2FIFO = "0";
  private String G_Port3FIFO = "0";
  private String G_Port9FIFO = "0";
  /**
   * When "1", types C, J and T take the upd_matjdi cost path whatever the market setting is; types
   * H and V do not test it.
   */
  private String G_AUTOAVGCOST = "0";

	public SBSP020()
	{
		// The sections and program name set here are what the inherited poster uses to find its
		// settings and identify the run.
		super("SBSP020");
		setSection("SBAV");
    setCenterSection("REFERENCE");
		setGlobalSection(null);
		setProgram("SBSP020");
	}

	/**
	 * With at least one argument, runs mainpost on a new poster; with none, prints usage. An
	 * SQLException also prints its vendor error code, any throwable exits with status 1, and a
	 * normal return exits with 0.
	 */
	public static void main(String[] args)
	{
		try
		{
			if (args.length > 0)
			{
				SBSP020 poster = new SBSP020();
				// Turns off the connection pool for this command-line run.
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else
				SBSP020.usage();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0); // to terminate a non-interactive
	}
	/**
	 * Prints the generic usage for this class, then the extra options this poster accepts.
	 */
	public static void usage()
	{
		usage(SBSP020.class);
		SBSP020.usageInfo();
	}
	public static void usageInfo()
	{
		JPoster.usageInfo();
		// These values match the branches in post(); 3 needs -refer and 4 needs -txtype, while 5
		// needs -txtype and takes the user from the global context.
		System.out.println("\t-postflag   [0=Post All,");
    System.out.println("\t             1=Post By Branch,");
    System.out.println("\t             2=Post By User,");
    System.out.println("\t             3=Post By Refer,");
    System.out.println("\t             4=Post By TxType,");
    System.out.println("\t             5=Post By User, TxType");
    System.out.println("\t             6=Post All exclude NT");
    System.out.println("\t             9=Post SubBroker]");
    System.out.println("\t-refer      refer");    
    System.out.println("\t-txtype     txtype");    
	}

  /**
   * Counts jsh rows dated exactly on the posting date whose s_lconfirmflag is '0'. Earlier dates
   * and s_pconfirmflag are not checked. post() calls it only for postflags 0, 1 and 6 when
   * ConfirmPostShare is "2".
   */
  private ResultSet C_CheckConfirmAll(Connection conn,java.sql.Date _postdate)throws Exception
  {
    KnSQL sql = new KnSQL(this);
    sql.append("select count(*) s_count ");
    sql.append("  from jsh ");
    sql.append(" where s_refdate      = ?s_refdate ");
    sql.append("   and s_lconfirmflag = '0' ");
    sql.setParameter("s_refdate",_postdate);    	
    return sql.executeQuery(conn);
  }
	/**
	 * Every selector appends this same ordering. Rows with a higher s_indmatchflag come first,
	 * then rows by edit date, edit time and refno. The order matters because balances and the
	 * carried-over values in post() build up row by row.
	 */
	private ResultSet C_SelJSH_all(Connection conn,java.sql.Date _postdate)throws Exception
	{
    KnSQL sql = SelectSQL(_postdate);
		sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    return sql.executeQuery(conn);
	}
  /**
   * Same as the full selection but drops txtype 'Z' (postflag 6). Elsewhere 'Z' rows are handled
   * by the P,U,S,Z,I,W branch.
   */
  private ResultSet C_SelJSH_allnonNT(Connection conn,java.sql.Date _postdate)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_txtype  <> 'Z' ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    return sql.executeQuery(conn);
  }
  /**
   * Adds a filter on s_userbranch; post() passes the branch of the global context.
   */
  private ResultSet C_SelJSH_branch(Connection conn,java.sql.Date _postdate,String _branch)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_userbranch = ?s_userbranch ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    sql.setParameter("s_userbranch",_branch);
    return sql.executeQuery(conn);
  }
  /**
   * Matches one reference exactly on refdate, refno and reftype. The base conditions still apply,
   * so a reference dated after the posting date, or with nothing left to post, returns no rows.
   */
  private ResultSet C_SelJSH_refer(Connection conn,java.sql.Date _postdate,String _reftype
                                  ,java.sql.Date _refdate,String _refno)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_refdate = ?s_refdate ");
    sql.append(" and s_refno   = ?s_refno ");
    sql.append(" and s_reftype = ?s_reftype ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    sql.setParameter("s_refdate",_refdate);
    sql.setParameter("s_refno",_refno);
    sql.setParameter("s_reftype",_reftype);
    return sql.executeQuery(conn);
  }
  /**
   * Selects only type 'C' rows carrying the fixed user id literal given in the query (postflag 9).
   */
  private ResultSet C_SelJSH_subbrok(Connection conn,java.sql.Date _postdate)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_userid = '9999999999' ");
    sql.append(" and s_txtype = 'C' ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    return sql.executeQuery(conn);
  }
  /**
   * Adds a filter on s_txtype; a txtype that SelectSQL already excludes (Q, O, Y) returns nothing.
   */
  private ResultSet C_SelJSH_txtype(Connection conn,java.sql.Date _postdate,String _txtype)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_txtype = ?s_txtype ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    sql.setParameter("s_txtype",_txtype);
    return sql.executeQuery(conn);
  }    
  /**
   * Adds a filter on s_userid; post() passes either the poster's userid or the global user.
   */
  private ResultSet C_SelJSH_user(Connection conn,java.sql.Date _postdate,String _userid)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_userid = ?s_userid ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    sql.setParameter("s_userid",_userid);
    return sql.executeQuery(conn);
  }
  /**
   * Adds filters on both user and txtype (postflag 5).
   */
  private ResultSet C_SelJSH_UsrTxtype(Connection conn,java.sql.Date _postdate,String _userid,String _txtype)throws Exception
  {
    KnSQL sql = SelectSQL(_postdate);
    sql.append(" and s_userid = ?s_userid ");
    sql.append(" and s_txtype = ?s_txtype ");
    sql.append("order by s_indmatchflag desc,s_editdate,s_edittime,s_refno");
    sql.setParameter("s_userid",_userid);
    sql.setParameter("s_txtype",_txtype);
    return sql.executeQuery(conn);
  }
  /**
   * Sets both post dates and both confirm flags on every jsh row matching the four key values.
   * Every call in post() passes "1" for both flags. Rows written here have their null post dates
   * filled, so later selections skip them unless ConfirmPostShare rules select them again.
   */
  private void Ex_UpdJSH(Connection conn,java.sql.Date _lpostdate,java.sql.Date _ppostdate
                        ,String _lconfirmflag,String _pconfirmflag
                        ,String _txtype
                        ,String _reftype,java.sql.Date _refdate,String _refno)throws Exception
  {
    KnSQL sql = new KnSQL(this);
    sql.append("update jsh ");
    sql.append("   set s_lpostdate    = ?s_lpostdate, ");
    sql.append("       s_ppostdate    = ?s_ppostdate, ");
    sql.append("       s_lconfirmflag = ?s_lconfirmflag, ");
    sql.append("       s_pconfirmflag = ?s_pconfirmflag ");
    sql.append(" where s_txtype       = ?s_txtype ");
    sql.append("   and s_refdate      = ?s_refdate ");
    sql.append("   and s_refno        = ?s_refno ");
    sql.append("   and s_reftype      = ?s_reftype ");
    sql.setParameter("s_lpostdate",_lpostdate);
    sql.setParameter("s_ppostdate",_ppostdate);
    sql.setParameter("s_lconfirmflag",_lconfirmflag);
    sql.setParameter("s_pconfirmflag",_pconfirmflag);
    sql.setParameter("s_txtype",_txtype);
    sql.setParameter("s_refdate",_refdate);
    sql.setParameter("s_refno",_refno);
    sql.setParameter("s_reftype",_reftype);
    sql.executeUpdate(conn);
  }
  // true when the portfolio setting of the market says moving average
  private boolean port_mavgcost(String _custtype,String _xchgmkt)
  {
    // Returns true only for custtype "5" when the market's setting is "0". Markets 3 and B share
    // G_Port3FIFO, and any market other than 1, 2, 3, B or 9 gives false. For example, custtype
    // "5" with market "B" and G_Port3FIFO "0" gives true; custtype "4" gives false whatever the
    // settings are. Each call is logged.
    boolean _mavgflag = false;
    // custtype=5 ; portfolio
    if (fsutil.eq(_custtype,"5"))
    {
      if (fsutil.eq(_xchgmkt,"1"))
      {
        if (fsutil.eq(G_Port1FIFO,"0")) // 0=Mavg,1=FIFO
          _mavgflag = true;
      }
      else if (fsutil.eq(_xchgmkt,"2"))
      {
        if (fsutil.eq(G_Port2FIFO,"0")) // 0=Mavg,1=FIFO
          _mavgflag = true;
      }
      else if (butil.isInset(_xchgmkt,"3,B"))
      {
        if (fsutil.eq(G_Port3FIFO,"0")) // 0=Mavg,1=FIFO
          _mavgflag = true;
      }
      else if (fsutil.eq(_xchgmkt,"9"))
      {
        if (fsutil.eq(G_Port9FIFO,"0")) // 0=Mavg,1=FIFO
          _mavgflag = true;
      }
    }
    // The log line shows the custtype and the result, but not the market.
    G_msg = "Port_mavg? custtype["+_custtype+"] mavgflag["+_mavgflag+"]";
    log(G_msg);
    return _mavgflag;
  }
  /**
   * Reads five settings for the posting date through dblib.getTCC2String. A null value, or one
   * outside 0 and 1 (for example "2"), is replaced with "0". It must run before the row loop,
   * because port_mavgcost and the cost branches read these fields.
   */
  private void prepareTCC2(Connection conn)throws Exception
  {
    G_Port1FIFO = dblib.getTCC2String(conn,"PORT1FIFOMAVG","PORT",PS.KNDATE);
    if (G_Port1FIFO == null || !butil.isInset(G_Port1FIFO,"0,1"))
      G_Port1FIFO = "0";
    G_Port2FIFO = dblib.getTCC2String(conn,"PORT2FIFOMAVG","PORT",PS.KNDATE);
    if (G_Port2FIFO == null || !butil.isInset(G_Port2FIFO,"0,1"))
      G_Port2FIFO = "0";
    G_Port3FIFO = dblib.getTCC2String(conn,"PORT3FIFOMAVG","PORT",PS.KNDATE);
    if (G_Port3FIFO == null || !butil.isInset(G_Port3FIFO,"0,1"))
      G_Port3FIFO = "0";
    G_Port9FIFO = dblib.getTCC2String(conn,"PORT9FIFOMAVG","PORT",PS.KNDATE);
    if (G_Port9FIFO == null || !butil.isInset(G_Port9FIFO,"0,1"))
      G_Port9FIFO = "0";
    G_AUTOAVGCOST = dblib.getTCC2String(conn,"AUTOAVGCOST","STOCK",PS.KNDATE);
    if (G_AUTOAVGCOST == null || !butil.isInset(G_AUTOAVGCOST,"0,1"))
      G_AUTOAVGCOST = "0";
    G_msg = "PORT?FIFOMAVG 1["+G_Port1FIFO+"]"+
                            " 2["+G_Port2FIFO+"]"+
                            " 3["+G_Port3FIFO+"]"+
                            " 9["+G_Port9FIFO+"]"+
            "; 0=Mavg,1=FIFO";
    log(G_msg);
  }
  /**
   * Builds the shared base query for all selectors. It takes rows with a refdate on or before the
   * posting date and leaves the statement open so callers can append more conditions and the
   * ordering. Each appended fragment therefore has to start with a space and "and".
   */
  private KnSQL SelectSQL(Date _postdate)throws Exception
  {
    KnSQL sql = new KnSQL(this);
    sql.append("select * ");
    sql.append("  from jsh ");
    sql.append(" where s_refdate <= ?s_refdate ");
    // With ConfirmPostShare "0", confirm flags are ignored and any row missing either post date is
    // taken. Otherwise a row is taken only when a side is confirmed ('1') and that side's post
    // date is still null.
    if (fsutil.eq(PS.ConfirmPostShare,"0"))
      sql.append(" and (s_lpostdate is null or s_ppostdate is null) ");
    else
    {
      sql.append(" and ((s_lconfirmflag = '1' and s_lpostdate is null) ");
      sql.append("  or  (s_pconfirmflag = '1' and s_ppostdate is null)) ");
    }
    // Types Q, O and Y are never selected by any postflag.
    sql.append(" and s_txtype <> 'Q' and s_txtype <> 'O' and s_txtype <> 'Y' ");
    sql.setParameter("s_refdate",_postdate);
    return sql;
  }
  @Override
  public String fetchVersion()
  {
    // Appends this class and its revision tag to the version text of the parent.
    return super.fetchVersion()+(SBSP020.class)+"=$Revision: 1.1 $\n";
  }

	public String getInformation()
	{
		return "Post of SBSP020";
	}

  /**
   * Returns the refer property stored by setRefer; postflag 3 splits it by fixed character
   * positions.
   */
  public String getRefer()
  {
    return getProperty("refer");
  }
  /**
   * Returns the txtype property stored by setTxtype; postflags 4 and 5 use it as a filter.
   */
  public String getTxtype()
  {
    return getProperty("txtype");
  }
  /**
   * Returns the number of jsh rows read, not the number actually posted. A row whose type matches
   * no branch, or whose needed post date is already set, is still counted. The conn connection is
   * used for all reads and writes here, and refconn is only passed on to the helpers.
   */
  public int post(Connection conn, Connection refconn, String userid, String userbranch) throws Exception {
	    int     rowinsert = 0;
      
      // Rebuilds the helpers bound to this connection and PS before anything is posted.
      setSubPost(conn);
      prepareTCC2(conn);
      SubJSHContent Sub_JSH = new SubJSHContent();
      Sub_JSH.init(getGlobal());
      G_msg = "Begin Post Stock Movement ["+BeanUtility.getCurrentTimestamp()+"]";
      log(G_msg);
      PS.POSTCS = 1;
      // These four hold what post_custstock last returned. They are declared outside the loop, so
      // they keep the previous row's values until a branch reassigns them.
      BigDecimal _matunit     = BigDecimal.ZERO;
      BigDecimal sum_matamt   = BigDecimal.ZERO;
      Date   _xdate      = null;
	    ResultSet rs_chk;
      int       _noconfirm= 0;
      // Confirmation gate for the full and branch runs. When ConfirmPostShare is "2" and any row
      // on the posting date still has s_lconfirmflag '0', the count is logged and abort() is
      // called.
      if (butil.isInset(getPostflag(),"0,1,6"))
      {
        if (fsutil.eq(PS.ConfirmPostShare,"2"))
        {
          rs_chk = C_CheckConfirmAll(conn,PS.KNDATE);
          if (rs_chk != null && rs_chk.next())
          {
            _noconfirm = rs_chk.getInt("s_count");
            if (_noconfirm > 0)
            {
              log("Some transaction has not confirmed");
              this.abort();
            }
          }
          rs_chk.close();
        }
      }
      StockLibrary slib = new StockLibrary(getGlobal());      
      SharecodeContent share = new SharecodeContent();
      // A single margin rate, read once for the fixed share code given here at the posting date,
      // is passed to every post_custstock call in the run.
      BigDecimal TODAY_MARGINRATE = slib.getSharemarginRate(conn,"000SET",PS.KNDATE);

      HashMap st_hash = new HashMap();
      // One reusable row buffer; fetchResult refills it for each row.
      JSHContent     Lr_JSH       = new JSHContent();
      Lr_JSH.init(getGlobal());
     	///// Fetch JSH
     	ResultSet rs_jsh = null;
      // Chooses the selector by postflag. Each query uses the same base filter and row ordering.
      if (fsutil.eq(getPostflag(),"0"))
      	rs_jsh = C_SelJSH_all(conn,PS.KNDATE);
      else if (fsutil.eq(getPostflag(),"1"))
      {
        G_msg = "Post by Branch["+getGlobal().getFsBranch()+"]";
        log(G_msg);
       	rs_jsh = C_SelJSH_branch(conn,PS.KNDATE,getGlobal().getFsBranch());
      }
      else if (fsutil.eq(getPostflag(),"2"))
      {
        // Postflag 2 uses the poster's own userid when it is set, and falls back to the global
        // user otherwise.
        if (getUserid() != null)
        {
          G_msg = "Post by User["+getUserid()+"] Branch["+getGlobal().getFsBranch()+"]";
          log(G_msg);
          rs_jsh = C_SelJSH_user(conn,PS.KNDATE,getUserid());
        }
        else
        {
          G_msg = "Post by User["+getGlobal().getFsUser()+"] Branch["+getGlobal().getFsBranch()+"]";
          log(G_msg);
          rs_jsh = C_SelJSH_user(conn,PS.KNDATE,getGlobal().getFsUser());
        }
      }
      else if (fsutil.eq(getPostflag(),"3"))
      {
        // Refer is split by position: characters 0–1 give the reftype, 3–10 the date passed to
        // butil.parseSQLDate, and 12–16 the refno. Characters 2 and 11 are skipped as separators.
        // A refer shorter than 17 characters throws StringIndexOutOfBoundsException here.
        String _refertype = getRefer().substring(0,2);
        java.sql.Date _referdate = butil.parseSQLDate(getRefer().substring(3,11));
        String _referno = getRefer().substring(12,17);
        G_msg = "Post by Refer ["+getRefer()+"]";
        log(G_msg);
       	rs_jsh = C_SelJSH_refer(conn,PS.KNDATE,_refertype,_referdate,_referno);
      }
      else if (fsutil.eq(getPostflag(),"4"))
      {
        G_msg = "Post by Txtype ["+getTxtype()+"]";
        log(G_msg);
       	rs_jsh = C_SelJSH_txtype(conn,PS.KNDATE,getTxtype());
      }
      else if (fsutil.eq(getPostflag(),"5"))
      {
        // Unlike postflag 2, this always uses the global user and never the poster's userid.
        G_msg = "Post by User,Txtype ["+getGlobal().getFsUser()+"] ["+getTxtype()+"]";
        log(G_msg);
       	rs_jsh = C_SelJSH_UsrTxtype(conn,PS.KNDATE,getGlobal().getFsUser(),getTxtype());
      }
      else if (fsutil.eq(getPostflag(),"6"))
      {
        G_msg = "Post All exclude NT";
        log(G_msg);
       	rs_jsh = C_SelJSH_allnonNT(conn,PS.KNDATE);
      }
      else if (fsutil.eq(getPostflag(),"9"))
      {
       	// The sub-broker run logs no selection message.
       	rs_jsh = C_SelJSH_subbrok(conn,PS.KNDATE);
      }
      
     	log("===============================");
     	log("Posting Stock Movement");
      try
      {
      // For each row the code fills the buffer, counts it, logs its reference, looks up the
      // share's market, and then runs the branch for its txtype.
      while (rs_jsh.next())
      {
        Lr_JSH.fetchResult(rs_jsh);
        rowinsert++;
      	G_msg = "Posting Refer "+Lr_JSH.getReftype()+"-"+bformat.formatDate(Lr_JSH.getRefdate(),"yyyyMMdd")+"-"+Lr_JSH.getRefno();
      	log(G_msg);
       	///// Ambil XchgMkt
       	if (butil.isInset(Lr_JSH.getReftype(),"TC,GC,BC,EC,EL,DE,DL,TI"))
          share = slib.getSharecodeInfo(conn,Lr_JSH.getInsharecode());
        else
          share = slib.getSharecodeInfo(conn,Lr_JSH.getOutsharecode());
        String s_xchgmkt = share.getXchgmkt();
       	///// Begin Post
        if (fsutil.eq(Lr_JSH.getTxtype(),"A"))
        {
          // Type A runs only when the second-side date is null and then stamps both dates. The
          // order is: first-side record, post_custstock, post_StockX, certificate deposit, then
          // the second-side record and post_StockX again.
          if (Lr_JSH.getPpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);   
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            sbsp020_5.post_deposit_certi(conn,Sub_JSH,PS.KNDATE);
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
          }
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"B"))
        {
          // Type B posts its two sides independently, so a row whose first side was posted earlier
          // runs only the second block. The first block calls post_custstock twice: once on the
          // first-side record, then again with the matched unit, purpose "0P" and inflag "1".
          if (Lr_JSH.getLpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);   
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            // The second post_custstock call uses the unit matched by the first call rather than
            // the row's own unit.
            Sub_JSH.setUnit(_matunit);
            Sub_JSH.setPurpose("0P");
            Sub_JSH.setInflag("1");
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            Lr_JSH.setLpostdate(PS.KNDATE);
          }
          if (Lr_JSH.getPpostdate() == null)
          {
            // The second side rebuilds the first-side record with purpose "0P" so delete_holdstock
            // can work on it, then switches to the second-side record for post_StockX and the
            // certificate withdrawal.
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);   
            Sub_JSH.setPurpose("0P");
            sbsp020_4.delete_holdstock(conn,Sub_JSH);               
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
            sbsp020_5.post_withdraw_certi(conn,Sub_JSH,PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
          }
          // Runs whichever B blocks ran, so both dates are filled when the row is written back.
          Ex_UpdJSH(conn
                   ,Lr_JSH.getLpostdate()
                   ,Lr_JSH.getPpostdate()
                   ,"1","1",Lr_JSH.getTxtype()
                   ,Lr_JSH.getReftype()
                   ,Lr_JSH.getRefdate()
                   ,Lr_JSH.getRefno()
                   );
        }
        else if (butil.isInset(Lr_JSH.getTxtype(),"C,J"))
        {
         	if (Lr_JSH.getLpostdate() == null)
          {
            // The numbered debug markers show which step and which cost path a C or J row reached.
            Trace.debug("\t\t\t\t\t+++++++++++++++++++++++++++1");
            // For C and J the second-side record is posted first. Its matched unit, amount and
            // xdate then shape the first-side record posted after it.
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            Trace.debug("\t\t\t\t\t+++++++++++++++++++++++++++2");
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);
            Trace.debug("\t\t\t\t\t+++++++++++++++++++++++++++3");
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            // The xdate is carried over to the first side only when the earlier post_custstock
            // returned one.
            if (_xdate != null)
              Sub_JSH.setXdate(_xdate);
            ///////////////////////////////////////////////
            // Check Method Avg Cost
            ///////////////////////////////////////////////
            if (port_mavgcost(Lr_JSH.getOutcusttype(),s_xchgmkt)
            ||  fsutil.eq(sum_matamt,BigDecimal.ZERO)
            ||  fsutil.eq(G_AUTOAVGCOST,"1"))
            {
              // The upd_matjdi path is chosen when the outgoing portfolio market uses moving
              // average, when the matched amount is zero, or when AUTOAVGCOST is "1".
              Trace.debug("\t\t\t\t\t+++++++++++++++++++++++++++5");
              sbsp020_2.upd_matjdi(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );
            }
            else
            {
              // Otherwise update_outcost gets the matched unit and amount. The first-side record
              // also takes that amount and its average price, so it carries the source cost.
              Trace.debug("\t\t\t\t\t+++++++++++++++++++++++++++4");
              sbsp020_2.update_outcost(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,_matunit
                                       ,sum_matamt
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );     
              Sub_JSH.setAmt(sum_matamt);
              // Scale 10, HALF_UP: an amount of 1500 over 100 units gives 15.0000000000, and 1000
              // over 3 gives 333.3333333333. A zero amount never reaches this line because it
              // takes the upd_matjdi path.
              Sub_JSH.setAvgprice(sum_matamt.divide(_matunit,10,RoundingMode.HALF_UP));
            }
            ///////////////////////////////////////////////
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
         	}
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"T"))
        {
         	// Type T follows exactly the C and J sequence, including the AUTOAVGCOST test.
         	if (Lr_JSH.getLpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            if (_xdate != null)
              Sub_JSH.setXdate(_xdate);
            ///////////////////////////////////////////////
            // Check Method Avg Cost
            ///////////////////////////////////////////////
            if (port_mavgcost(Lr_JSH.getOutcusttype(),s_xchgmkt)
            ||  fsutil.eq(sum_matamt,BigDecimal.ZERO)
            ||  fsutil.eq(G_AUTOAVGCOST,"1"))
            {
              sbsp020_2.upd_matjdi(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );
            }
            else
            {
              sbsp020_2.update_outcost(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,_matunit
                                       ,sum_matamt
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );              
              Sub_JSH.setAmt(sum_matamt);
              Sub_JSH.setAvgprice(sum_matamt.divide(_matunit,10,RoundingMode.HALF_UP));
            }
            ///////////////////////////////////////////////
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
         	}
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"H"))
        {
          // Type H follows the same sequence, but its cost choice ignores AUTOAVGCOST and depends
          // only on the market setting and a zero amount.
          if (Lr_JSH.getLpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            if (_xdate != null)
              Sub_JSH.setXdate(_xdate);
            ///////////////////////////////////////////////
            // Check Method Avg Cost
            ///////////////////////////////////////////////
            if (port_mavgcost(Lr_JSH.getOutcusttype(),s_xchgmkt)
            ||  fsutil.eq(sum_matamt,BigDecimal.ZERO))
            {
              sbsp020_2.upd_matjdi(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );
            }
            else
            {
              sbsp020_2.update_outcost(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,_matunit
                                       ,sum_matamt
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );              
              Sub_JSH.setAmt(sum_matamt);
              Sub_JSH.setAvgprice(sum_matamt.divide(_matunit,10,RoundingMode.HALF_UP));
            }
            ///////////////////////////////////////////////
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
         	}
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"V"))
        {
         	// Type V also ignores AUTOAVGCOST.
         	if (Lr_JSH.getLpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            // Unlike C, J, T and H, the xdate is copied only when the incoming purpose starts with
            // "1", and it is copied even if it is null.
            if (fsutil.eq(Lr_JSH.getInpurpose().substring(0,1),"1"))
              Sub_JSH.setXdate(_xdate);
            ///////////////////////////////////////////////
            // Check Method Avg Cost
            ///////////////////////////////////////////////
            if (port_mavgcost(Lr_JSH.getOutcusttype(),s_xchgmkt)
            ||  fsutil.eq(sum_matamt,BigDecimal.ZERO))
            {
              sbsp020_2.upd_matjdi(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );
            }
            else
            {
              sbsp020_2.update_outcost(conn,Lr_JSH.getOutcustacct()
                                       ,Lr_JSH.getOutcustcode()
                                       ,Sub_JSH.getSharecode()
                                       ,Sub_JSH.getReftype()
                                       ,Sub_JSH.getRefdate()
                                       ,Sub_JSH.getRefno()
                                       ,_matunit
                                       ,sum_matamt
                                       ,Sub_JSH.getCustacct()
                                       ,Sub_JSH.getCustcode()
                                       );              
              Sub_JSH.setAmt(sum_matamt);
              Sub_JSH.setAvgprice(sum_matamt.divide(_matunit,10,RoundingMode.HALF_UP));
            }
            ///////////////////////////////////////////////
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);   
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
         	}
        }
        else if (butil.isInset(Lr_JSH.getTxtype(),"D,E"))
        {
         	// Types D and E post the first-side record through post_custstock and post_StockX,
         	// then only post_StockX for the second side. They have no certificate or cost step.
         	if (Lr_JSH.getLpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            st_hash  = sbsp020_2.post_custstock(conn,refconn,Sub_JSH,TODAY_MARGINRATE,PS.KNDATE);
            Sub_JSH     = (SubJSHContent)st_hash.get("Sub_JSH");
            _matunit = (BigDecimal)st_hash.get("matunit");   
            _xdate   = (Date)st_hash.get("xdate");
            sum_matamt = (BigDecimal)st_hash.get("sum_matamt");   
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);         
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);            
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );
         	}
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"G"))
        {
          // Type G never calls post_custstock. The certificate withdrawal runs only when both
          // sides have custtype "4", while the deposit on the second side always runs.
          if (Lr_JSH.getLpostdate() == null)
          {                                
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);

            if (fsutil.eq(Lr_JSH.getIncusttype(),"4") && 
                fsutil.eq(Lr_JSH.getOutcusttype(),"4"))
              sbsp020_5.post_withdraw_certi(conn,Sub_JSH,PS.KNDATE);
            
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
            sbsp020_5.post_deposit_certi(conn,Sub_JSH,PS.KNDATE);
            Lr_JSH.setLpostdate(PS.KNDATE);
            Lr_JSH.setPpostdate(PS.KNDATE);
            
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );

          }
        }
        else if (fsutil.eq(Lr_JSH.getTxtype(),"F"))
        {
          // Type F posts its sides independently. The first side only calls post_StockX.
          if (Lr_JSH.getLpostdate() == null)
          {                                
            Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
            
            Lr_JSH.setLpostdate(PS.KNDATE);
          }
          // The second side calls post_StockX and withdraws the certificate. When both custtypes
          // are "4", it also deposits under a branch code taken from the incoming customer code.
          if (Lr_JSH.getPpostdate() == null)
          {
            Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
            sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
            sbsp020_5.post_withdraw_certi(conn,Sub_JSH,PS.KNDATE);
            if (fsutil.eq(Lr_JSH.getIncusttype(),"4") && 
                fsutil.eq(Lr_JSH.getOutcusttype(),"4"))
            {
              // The branch code is the two characters at positions 4 and 5 of the incoming
              // customer code; a shorter code throws StringIndexOutOfBoundsException.
              Sub_JSH.setBranchcode(Lr_JSH.getIncustcode().substring(4,6));
              sbsp020_5.post_deposit_certi(conn,Sub_JSH,PS.KNDATE);
            }
            
            Lr_JSH.setPpostdate(PS.KNDATE);
            
            Ex_UpdJSH(conn
                     ,Lr_JSH.getLpostdate()
                     ,Lr_JSH.getPpostdate()
                     ,"1","1",Lr_JSH.getTxtype()
                     ,Lr_JSH.getReftype()
                     ,Lr_JSH.getRefdate()
                     ,Lr_JSH.getRefno()
                     );

          }
        }

        else if (  butil.isInset(Lr_JSH.getTxtype(),"P,U,S,Z,I,W")
                && Lr_JSH.getLpostdate() == null)
        {
          Sub_JSH = sbsp020_1.move_second(Sub_JSH,Lr_JSH);
          sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
          Sub_JSH = sbsp020_1.move_first(Sub_JSH,Lr_JSH);
          if (fsutil.eq(Lr_JSH.getInpurpose().substring(0,1),"1"))
            Sub_JSH.setXdate(_xdate);
          sbsp020_7.post_StockX(conn,refconn,Sub_JSH);
         	Lr_JSH.setLpostdate(PS.KNDATE);
          Lr_JSH.setPpostdate(PS.KNDATE);
          Ex_UpdJSH(conn
                   ,Lr_JSH.getLpostdate()
                   ,Lr_JSH.getPpostdate()
                   ,"1","1",Lr_JSH.getTxtype()
                   ,Lr_JSH.getReftype()
                   ,Lr_JSH.getRefdate()
                   ,Lr_JSH.getRefno()
                   );
        }
      }
      }
      finally
      {
        // Runs even when posting throws. The statement is fetched before the result set is closed,
        // because JDBC getStatement throws on a closed result set.
        if (rs_jsh != null)
        {
          Statement st_jsh = rs_jsh.getStatement();
          rs_jsh.close();
          if (st_jsh != null)
            st_jsh.close();
        }
      }
      
    	log("End Post Stock Movement ["+BeanUtility.getCurrentTimestamp()+"]");
	    // Count of rows read, as described at the top of post().
	    return rowinsert;
	  }

  public void setRefer(String _refer)
  {
    // Expected layout is read by position in post() for postflag 3; see the parsing there.
    setProperty("refer",_refer);
  }
  public void setSubPost(Connection conn)throws Exception
  {
    // Each helper is rebuilt with the same steps: the global context, the poster's settings
    // through obtain, then program, user and branch. initial(conn, PS) is called last so the
    // helper starts with those values. post() calls this first, so helpers never outlive one run's
    // connection.
    sbsp020_1 = new SBSP020S1(getGlobal());
    sbsp020_1.obtain(this);
    sbsp020_1.setProgname(getProgram());
    sbsp020_1.setUserid(getUserid());
    sbsp020_1.setUserbranch(getUserbranch());
    sbsp020_1.initial(conn,PS);
    sbsp020_2 = new SBSP020S2(getGlobal());
    sbsp020_2.obtain(this);
    sbsp020_2.setProgname(getProgram());
    sbsp020_2.setUserid(getUserid());
    sbsp020_2.setUserbranch(getUserbranch());
    sbsp020_2.initial(conn,PS);
    sbsp020_4 = new SBSP020S4(getGlobal());
    sbsp020_4.obtain(this);
    sbsp020_4.setProgname(getProgram());
    sbsp020_4.setUserid(getUserid());
    sbsp020_4.setUserbranch(getUserbranch());
    sbsp020_4.initial(conn,PS);
    sbsp020_5 = new SBSP020S5(getGlobal());
    sbsp020_5.obtain(this);
    sbsp020_5.setProgname(getProgram());
    sbsp020_5.setUserid(getUserid());
    sbsp020_5.setUserbranch(getUserbranch());
    sbsp020_5.initial(conn,PS);
    sbsp020_7 = new SBSP020S7(getGlobal());
    sbsp020_7.obtain(this);
    sbsp020_7.setProgname(getProgram());
    sbsp020_7.setUserid(getUserid());
    sbsp020_7.setUserbranch(getUserbranch());
    sbsp020_7.initial(conn,PS);
    
  }
  
  public void setTxtype(String _txtype)
  {
    // Stored as a property and read back through getTxtype for postflags 4 and 5.
    setProperty("txtype",_txtype);
  }
}
