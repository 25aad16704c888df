/*
 * Posts one journal entry (JCBLContent) into the customer's mcbl balance row, changing the IMG,
 * advance, cash, margin, available and available-margin balances by the signed factors in the
 * entry's rule strings. initial must run first to set PS and load the minimum margin balance.
 * optimize must run before any posting so the mcsd_havestock work table exists for the stock
 * check. post_update_MCBL loads or zero-builds the mcbl row, asks check_stock whether the customer
 * holds stock, and passes both to post_cash_margin_balance to split the amount between cash and
 * margin; it then writes the row back by update or insert. The cached stock flag, its lookup key
 * and the minimum margin balance are instance state shared across calls.
 */
package com.fs.sba.sub;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.MCBLContent;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.HashMap;
import java.util.Map;

public class SBTT016S2 extends SBAPostUnit {
	
	  /**
	   * Key of the last check_stock lookup, with the two fields below; it is null until the first
	   * call, so the first call always runs the query.
	   */
	  private String  G_custacct           = null;
	  private String  G_custcode           = null;
	  private String  G_account            = null;
	  /**
	   * Cached check_stock result for that key, "1" when stock was found and "0" otherwise.
	   */
	  private String  G_havestock          = "0"  ;
	  /**
	   * Minimum margin balance as a decimal string; it stays "0" until initial loads it, and each
	   * use parses it with new BigDecimal, so it must stay numeric.
	   */
	  private String Gr_MinMarginBalance = "0";
	  /**
	   * Rules accepted for the IMG and ADV postings only; the cash, margin and available rules are
	   * not checked against this list.
	   */
	  private String	Gr_Set_Rule = "F1,F+1,F-1,L1,L+1,L-1";
	  private BigDecimal G_zero            = BigDecimal.ZERO;
 
	public SBTT016S2() {
		this(null);
	}
	
	  /**
	   * Post unit SBTP016S2.
	   */
	  public SBTT016S2(GlobalBean global) {
	    super("SBTP016S2");
	    setGlobalBean(global);
	  }
	  
	/**
	   * Create table mcsd_havestock with its index.
	   */
	  private void create_mcsd_havestock(Connection conn)
		      throws Exception {

		    // Informix and other engines put the target table in different places, so this flag
		    // shapes two parts of the same statement.
		    boolean informix = KN0001.isINFORMIX(conn);
		    
		    String tabname = getTableName(conn, "mcsd_havestock");
		    
		    KnSQL knsql = new KnSQL(this);

		    // select s_custacct,s_custcode
		    // into
		    knsql.append("select s_custacct,s_custcode ");
		    if (!informix) {
		      // On engines other than Informix the target follows the column list, as in select
		      // ... into table from.
		      knsql.append("into " + tabname + " ");
		    }
		    // from
		    knsql.append("  from mcsd ");
		    // conditions
		    knsql.append(" where s_matdate is null ");
		    // Keeps rows with no maturity date, in-type BU and purpose 02 or 42; one such row is
		    // enough to put a customer in the table.
		    knsql.append("   and s_intype    = 'BU' ");
		    knsql.append("   and s_inpurpose in ('02','42') ");
		    if (informix) {
		      // Informix takes the target at the end, as a temporary table written without
		      // logging.
		      knsql.append(" into temp " + tabname + " with no log");
		    }
		    // execute
		    knsql.executeUpdate(conn);

		    // create index
		    knsql.clear();
		    // The index on the two key columns serves selectMCSD, which runs once for each new
		    // customer key during posting.
		    knsql.append("create index mcsd_idxhstk on " + tabname);
		    knsql.append("(s_custacct, s_custcode) ");
		    knsql.executeUpdate(conn);
	}
	  
	  /**
	   * Update table mcbl.
	   */
	  private void executeUpdateMCBL( Connection conn
	                                 ,BigDecimal _imgbalance
	                                 ,BigDecimal _advbalance
	                                 ,BigDecimal _cashbalance
	                                 ,BigDecimal _availbalance
	                                 ,BigDecimal _margbalance
	                                 ,BigDecimal _availmargbalance
	                                 ,String _custacct  
	                                 ,String _custcode  
	                                 ,String _account   
	                                 ,String _xchgmkt   )
	      throws Exception {
	    KnSQL knsql = new KnSQL(this);
	    // update
	    knsql.append("update mcbl ");
	    // set
	    knsql.append("   set s_imgbalance       = ?s_imgbalance, ");
	    knsql.append("       s_advbalance       = ?s_advbalance, ");
	    knsql.append("       s_cashbalance      = ?s_cashbalance, ");
	    knsql.append("       s_availbalance     = ?s_availbalance, ");
	    knsql.append("       s_margbalance      = ?s_margbalance, ");
	    // All six balances are written as absolute values computed in memory from the row
	    // selectMCBL read, not added to in SQL.
	    knsql.append("       s_availmargbalance = ?s_availmargbalance ");
	    // conditions
	    knsql.append(" where s_custacct = ?s_custacct ");
	    knsql.append("   and s_custcode = ?s_custcode ");
	    knsql.append("   and s_account  = ?s_account ");
	    // The four columns form the key; an update that matches no row changes nothing, which is
	    // why post_update_MCBL inserts when no row was found.
	    knsql.append("   and s_xchgmkt  = ?s_xchgmkt ");
	    // parameter
	    knsql.setParameter("s_imgbalance",       _imgbalance);
	    knsql.setParameter("s_advbalance",       _advbalance);
	    knsql.setParameter("s_cashbalance",      _cashbalance);
	    knsql.setParameter("s_availbalance",     _availbalance);
	    knsql.setParameter("s_margbalance",      _margbalance);
	    knsql.setParameter("s_availmargbalance", _availmargbalance);
	    knsql.setParameter("s_custacct",         _custacct);
	    knsql.setParameter("s_custcode",         _custcode);
	    knsql.setParameter("s_account",          _account);
	    knsql.setParameter("s_xchgmkt",          _xchgmkt);
	    // execute
	    knsql.executeUpdate(conn);
	  }
	  
	  /*
	   * Get Minimum Margin Balance
	   */
	  private void prepareTCC2(Connection conn)
		      throws Exception {
		    
		    // Minimum Margin Balance
		    Gr_MinMarginBalance = dblib.getTCC2String(conn, "MINMARGBALANCE", "CB", PS.KNDATE);
		    
		    // A missing or empty value becomes "0", because new BigDecimal("") throws
		    // NumberFormatException and the posting code parses this field.
		    if(Gr_MinMarginBalance == null || fsutil.eq(Gr_MinMarginBalance, ""))
		    {
		    	Gr_MinMarginBalance = "0";
		    }
		    
		  }
	  
	  /**
	   * Fetch mcbl.
	   */
	 private ResultSet selectMCBL( Connection conn
	                             ,String _custacct
	                             ,String _custcode
	                             ,String _account
	                             ,String _xchgmkt )
	      throws Exception {
	    // KnSQL
	    KnSQL knsql = new KnSQL(this);
	    // select
	    knsql.append("select * ");
	    // from 
	    knsql.append("from mcbl ");
	    // conditions
	    knsql.append("where s_custacct = ?s_custacct ");
	    knsql.append("and s_custcode = ?s_custcode ");
	    knsql.append("and s_account  = ?s_account ");
	    // Callers read only the first row of the result.
	    knsql.append("and s_xchgmkt  = ?s_xchgmkt ");
	    // parameters
	    knsql.setParameter("s_custacct",  _custacct);
	    knsql.setParameter("s_custcode",  _custcode);
	    knsql.setParameter("s_account",   _account);
	    knsql.setParameter("s_xchgmkt",   _xchgmkt);
	    // execute query
	    return knsql.executeQuery(conn);
	  }
	  
	  /**
	   * Fetch stock holdings of the customer from the havestock table.
	   */
	  private ResultSet selectMCSD(Connection conn
	         ,String _custacct
	         ,String _custcode)
	        throws Exception {
		  // Resolves the name the same way create_mcsd_havestock does, so this reads the table
		  // built in optimize.
		  String tabname = getTableName(conn, "mcsd_havestock");
	      // KnSQL
	      KnSQL knsql = new KnSQL(this);
	      // select
	      knsql.append("select s_custacct,s_custcode ");
	      // from
	      knsql.append("  from " + tabname + " ");
	      // Only account and code are matched; the account argument of check_stock affects the
	      // cache key but not the query.
	      knsql.append(" where s_custacct = ?s_custacct ");
	      knsql.append("   and s_custcode = ?s_custcode ");
	      // set parameters
	      knsql.setParameter("s_custacct",  _custacct);
	      knsql.setParameter("s_custcode", _custcode); 
	      // execute query
	      return knsql.executeQuery(conn);
	  }
	  
	  /*
	   * Return "1" if the customer has stock, else "0"; the last result is cached.
	   */
	  public  String check_stock( Connection conn,
	      	      	      	String _custacct,
	      	      	      	  String _custcode,
	      	      	      	String _account
	              ) throws Exception {

		    /* check have stock condition */
		    if (G_custacct  == null ||
		        fsutil.eq(G_custacct,  _custacct) == false ||
		        fsutil.eq(G_custcode , _custcode) == false ||
		        fsutil.eq(G_account  , _account)  == false)  {


		      /* check have stock condition */
		      ResultSet rs_mcsd = selectMCSD(conn, _custacct, _custcode);
		      
		      // A single row is enough to mark the customer as holding stock.
		      if (rs_mcsd != null && rs_mcsd.next())
		           { G_havestock = "1"; }
		      else { G_havestock = "0"; }
		      close(rs_mcsd);

		      // The key is saved after the query, so calls repeating the same three values reuse
		      // G_havestock; two entries in a row for one customer cause one query.
		      G_custacct  = _custacct;
		      G_custcode  = _custcode;
		      G_account   = _account;
		    }

		    return G_havestock;
	  }
	  
	  /**
	   * Return current version.
	   */
	  public String fetchVersion() {
	    // Adds this class and its revision tag to the parent's version text.
	    return super.fetchVersion() +
	        SBTT016S2.class + "=$Revision: FS-20131218-103040 $\n";
	  }


	  /*
	   * Generate sequence number.
	   */
	  public BigDecimal gen_jcbl_seqno(Connection conn,
	                                   Date _pdate)
	      throws Exception {

	    BigDecimal _seqno = G_zero;
	    Time _time = null;
	    String _txttime = "";
	    String _txttime1 = "";
	    String _sseqno = "";
	    _pdate = BeanUtility.getCurrentDate();
	    _time = BeanUtility.getCurrentTime();
	    _txttime = _time.toString();
	    // Time.toString gives hh:mm:ss, so removing the colons leaves six digits: 09:05:07 becomes
	    // 090507.
	    _txttime1 = _txttime.substring(0, 2) + _txttime.substring(3, 5) + _txttime.substring(6, 8);
	    // Eight date digits, six time digits and the fixed ten digits 0000001000 give a 24-digit
	    // number; two calls in the same second return the same value.
	    _sseqno = bformat.formatDate(_pdate,"yyyyMMdd") + _txttime1 + bformat.formatDecimal(1000,"0000000000");
	    _seqno = new BigDecimal(_sseqno);
	    return _seqno;
	  }

	  /**
	   * Initial.
	   */
	  public void initial( Connection conn
	                      ,PostSystemValue _ps )
	      throws Exception {
	    // copy from parameter
	    PS = _ps;
	    // Get Minimum Margin Balance
	    prepareTCC2(conn);
	  }
	  
	  public void optimize(Connection conn
              ,Connection refconn
              ,Map transientVar
              ,String userid
              ,String userbranch)
		throws Exception {
	    // Builds the work table that selectMCSD reads, so it must run before any call to
	    // check_stock.
	    create_mcsd_havestock(conn);
	  }
	  
	  /**
	   * Post cash and margin balance.
	   */
	  public HashMap post_cash_margin_balance( Connection conn,
	                                                    JCBLContent Lr_JCBL
	                                                    ,MCBLContent Lr_MCBL
	                                                    ,String have_stock )
	      throws Exception {

	    /* Declare variable */
	    BigDecimal _matcashamt      = G_zero;
	    // These amounts stay zero when their rule blocks are skipped; only the cash and margin
	    // amounts reach the returned map.
	    BigDecimal _matmargamt      = G_zero;
	    BigDecimal _matavailamt     = G_zero;
	    BigDecimal _matavailmargamt = G_zero;

	    /* process IMG */
	    if (Lr_JCBL.getImgrule() != null && Lr_JCBL.getImgrule().length() != 0) {
	    	  // The first character of the rule is skipped, and the rest ("1", "+1" or "-1") is
	    	  // parsed as the factor.
	    	  if(butil.isInset(Lr_JCBL.getImgrule(), Gr_Set_Rule))
	    		{
	    	  		// The amount times the signed factor in rule characters from 1 on. With rule "L-1"
	    	  		// and amount 500, the IMG balance falls by 500.
	    	  		Lr_MCBL.setImgbalance( Lr_MCBL.getImgbalance()
                                         .add( Lr_JCBL.getAmt() 
                                               .multiply(new BigDecimal(Lr_JCBL.getImgrule().substring(1)))));
	    		}
	    }

	    /* process ADV */
	    if (Lr_JCBL.getAdvrule() != null && 
	    	Lr_JCBL.getAdvrule().length() != 0) {
	    	if(butil.isInset(Lr_JCBL.getAdvrule(), Gr_Set_Rule))
	    	{	    	
	        Lr_MCBL.setAdvbalance( Lr_MCBL.getAdvbalance()
                                         .add( Lr_JCBL.getAmt() 
                                               .multiply(new BigDecimal(Lr_JCBL.getAdvrule().substring(1)))));
	        // This value is returned only when the cash or margin rule is null or empty, since that
	        // block sets it again.
	        _matcashamt = Lr_JCBL.getAmt()
						 	.multiply(new BigDecimal(Lr_JCBL.getAdvrule().substring(1)));
	      }
	    }

	    /* process CASH or MARGIN */
	    if (Lr_JCBL.getCashrule() != null && Lr_JCBL.getCashrule().length() != 0 &&
	    	Lr_JCBL.getMargrule() != null && Lr_JCBL.getMargrule().length() != 0) {
	      // A first character of F posts cash first and gives margin the rest; any other first
	      // character posts margin first and gives cash the rest. Both rules need at least two
	      // characters, because substring(1, 2) is read.
	      if (fsutil.eq(Lr_JCBL.getCashrule().substring(0, 1),"F")) {
	        // CASH
	        if (!fsutil.eq(Lr_JCBL.getCashrule().substring(1, 2),"-")) {
	          // For a rule that does not subtract, the whole amount goes to cash and nothing is
	          // left for margin.
	          _matcashamt = Lr_JCBL.getAmt();
	        } else {
	          if (fsutil.eq(Lr_JCBL.getCbreftype(), "BU")) {
	            // For a BU entry that subtracts, the minimum margin balance is held back: amount
	            // 1000 with minimum 200 gives 800, while amount 150, below the minimum, takes all
	            // 150.
	            if (fsutil.lt(Lr_JCBL.getAmt(), new BigDecimal(Gr_MinMarginBalance))) {
	              _matcashamt = Lr_JCBL.getAmt();
	            } else {
	              _matcashamt = fsutil.minus(Lr_JCBL.getAmt(),
	                                         new BigDecimal(Gr_MinMarginBalance));
	            }
	          } else {
	            _matcashamt = Lr_JCBL.getAmt();
	          }
	          // Cash taken never exceeds the cash balance; with a balance of 500, the 800 above
	          // becomes 500.
	          if (fsutil.gt(_matcashamt, Lr_MCBL.getCashbalance())) {
	            _matcashamt = Lr_MCBL.getCashbalance();
	          }
	        }
	        // With factor -1 this subtracts, so 500 - 500 leaves a cash balance of 0.
	        Lr_MCBL.setCashbalance( fsutil.add(Lr_MCBL.getCashbalance(),
	                                           fsutil.multiply(new BigDecimal(Lr_JCBL.getCashrule().substring(1)),
	                                                           _matcashamt)));
	        // MARGIN
	        _matmargamt = fsutil.minus(Lr_JCBL.getAmt(),_matcashamt);
	        // Margin gets the remainder, 1000 - 500 = 500, times the margin rule factor.
	        Lr_MCBL.setMargbalance(fsutil.add(Lr_MCBL.getMargbalance(),
	                                          fsutil.multiply(new BigDecimal(Lr_JCBL.getMargrule().substring(1)),
	                                                          _matmargamt)));        
	      } else {
	        // MARGIN
	        if (!fsutil.eq(Lr_JCBL.getMargrule().substring(1, 2),"-")) {
	          // For a margin rule that does not subtract, the whole amount goes to margin and cash
	          // gets zero below.
	          _matmargamt = Lr_JCBL.getAmt();
	        } else {
	          // A customer holding stock keeps the minimum margin balance: a margin balance of 700
	          // with minimum 200 gives 500, and a balance at or below the minimum gives zero.
	          if (fsutil.eq(have_stock, "1")) {
	            if(fsutil.gt(Lr_MCBL.getMargbalance(),
	                         new BigDecimal(Gr_MinMarginBalance))){
	              _matmargamt = fsutil.minus(Lr_MCBL.getMargbalance(),
	                                         new BigDecimal(Gr_MinMarginBalance));
	            } else {
	              _matmargamt = G_zero;
	            }
	          } else {
	            // Without stock, the whole margin balance can be used.
	            _matmargamt = Lr_MCBL.getMargbalance();
	          }
	          // The margin taken is capped at the amount: amount 300 against 500 available takes
	          // 300, which leaves 0 for cash.
	          if (fsutil.gt(_matmargamt, Lr_JCBL.getAmt())) {
	            _matmargamt = Lr_JCBL.getAmt();
	          }
	        }
	        Lr_MCBL.setMargbalance(fsutil.add(Lr_MCBL.getMargbalance(),
	                                          fsutil.multiply(new BigDecimal(Lr_JCBL.getMargrule().substring(1)),
	                                                          _matmargamt)));        
	        // CASH
	        _matcashamt = fsutil.minus(Lr_JCBL.getAmt(),_matmargamt);
	        // Cash gets whatever margin did not take, times the cash rule factor.
	        Lr_MCBL.setCashbalance(fsutil.add( Lr_MCBL.getCashbalance(),
	                                           fsutil.multiply(new BigDecimal(Lr_JCBL.getCashrule().substring(1)),
	                                                           _matcashamt)));        
	      }
	    }

	    // A null available-margin balance becomes zero before the branches below call add on it.
	    if (Lr_MCBL.getAvailmargbalance() == null) Lr_MCBL.setAvailmargbalance(G_zero);

	    /* process AVAILABLE or AVAILABLE MARGIN */
	    if (Lr_JCBL.getAvailrule() != null && Lr_JCBL.getAvailrule().length() != 0 &&
	    	Lr_JCBL.getAvailmargrule() != null && Lr_JCBL.getAvailmargrule().length() != 0) {
	      // The same split as for cash and margin, applied to the available and available-margin
	      // balances with the same BU, minimum and stock rules.
	      if (fsutil.eq(Lr_JCBL.getAvailrule().substring(0, 1),"F")) {
	        // AVAILABLE
	        if (!fsutil.eq(Lr_JCBL.getAvailrule().substring(1, 2),"-")) {
	          _matavailamt = Lr_JCBL.getAmt();
	        } else {
	          if (fsutil.eq(Lr_JCBL.getCbreftype(), "BU")) {
	            if (fsutil.lt(Lr_JCBL.getAmt(), new BigDecimal(Gr_MinMarginBalance))) {
	              _matavailamt = Lr_JCBL.getAmt();
	            } else {
	              _matavailamt = Lr_JCBL.getAmt()
	                            .subtract(new BigDecimal(Gr_MinMarginBalance));
	            }
	          } else {
	            _matavailamt = Lr_JCBL.getAmt();
	          }
	          // The available amount taken never exceeds the available balance.
	          if (fsutil.gt(_matavailamt, Lr_MCBL.getAvailbalance())) {
	            _matavailamt = Lr_MCBL.getAvailbalance();
	          }
	        }
	        Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(
	                                    new BigDecimal(Lr_JCBL.getAvailrule().substring(1))
	                                                  .multiply(_matavailamt)));
	        // AVAILABLE MARGIN
	        _matavailmargamt = Lr_JCBL.getAmt().subtract(_matavailamt);
	        Lr_MCBL.setAvailmargbalance(Lr_MCBL.getAvailmargbalance().add(
	                                      new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1))
	                                                    .multiply(_matavailmargamt)));        
	      } else {
	        // AVAILABLE MARGIN
	        if (!fsutil.eq(Lr_JCBL.getAvailmargrule().substring(1, 2),"-")) {
	          _matavailmargamt = Lr_JCBL.getAmt();
	        } else {
	          if (fsutil.eq(have_stock, "1")) {
	            if (fsutil.gt(Lr_MCBL.getAvailmargbalance(),
	                          new BigDecimal(Gr_MinMarginBalance))) {
	              _matavailmargamt = Lr_MCBL.getAvailmargbalance()
	                                .subtract(new BigDecimal(Gr_MinMarginBalance));
	            } else {
	              _matavailmargamt = G_zero;
	            }
	          } else {
	            _matavailmargamt = Lr_MCBL.getAvailmargbalance();
	          }
	          // The available-margin amount taken is capped at the entry amount.
	          if (fsutil.gt(_matavailmargamt, Lr_JCBL.getAmt())) {
	            _matavailmargamt = Lr_JCBL.getAmt();
	          }
	        }
	        Lr_MCBL.setAvailmargbalance(Lr_MCBL.getAvailmargbalance().add(
	                                      new BigDecimal(Lr_JCBL.getAvailmargrule().substring(1))
	                                                    .multiply(_matavailmargamt)));        
	        // AVAILABLE
	        _matavailamt = Lr_JCBL.getAmt().subtract(_matavailmargamt);
	        Lr_MCBL.setAvailbalance(Lr_MCBL.getAvailbalance().add(
	                                  new BigDecimal(Lr_JCBL.getAvailrule().substring(1))
	                                                .multiply(_matavailamt)));        
	      }
	    }

	    /* put return to hashmap */
	    HashMap _hash = new HashMap();
	    // Returns the same objects that were passed in, updated in place; the available amounts
	    // are not returned.
	    _hash.put("Lr_JCBL", Lr_JCBL);
	    _hash.put("Lr_MCBL", Lr_MCBL);
	    _hash.put("matcashamt", _matcashamt);
	    _hash.put("matmargamt", _matmargamt);

	    return _hash;
	  }


	  /**
	   * Post update table MCBL.
	   */
	  public HashMap post_update_MCBL( Connection conn,
	                                            JCBLContent Lr_JCBL,
	                                            Date _pdate)
	      throws Exception {
	    // A fresh row, initialized with the global bean, that is either filled from the database
	    // or zero-filled below.
	    MCBLContent Lr_MCBL = new MCBLContent();
	    Lr_MCBL.init(getGlobal());
	    JCBLContent Lr_Chk_JCBL = new JCBLContent();
	    Lr_Chk_JCBL.init(getGlobal());

	    String have_stock  = "0";

	    /* initial variable */
	    BigDecimal _matcashamt = G_zero;
	    BigDecimal _matmargamt = G_zero;

	    /* check mcbl for balance, a new record is inserted if not found */
	    boolean found_mcbl = true;
	    ResultSet rs_mcbl = selectMCBL(conn,
	                                   Lr_JCBL.getCustacct(),
	                                   Lr_JCBL.getCustcode(),
	                                   Lr_JCBL.getAccount(),
	                                   Lr_JCBL.getXchgmkt() );
	    // An existing row is fetched; otherwise the row takes the entry's key and zero balances,
	    // so the rules add onto zero.
	    if (rs_mcbl != null && rs_mcbl.next()) {
	      // fetch result
	      Lr_MCBL.fetchResult(rs_mcbl);
	    } else {
	      found_mcbl = false;
	      // initial
	      Lr_MCBL.setCustacct(Lr_JCBL.getCustacct());
	      Lr_MCBL.setCustcode(Lr_JCBL.getCustcode());
	      Lr_MCBL.setAccount(Lr_JCBL.getAccount());
	      Lr_MCBL.setXchgmkt(Lr_JCBL.getXchgmkt());
	      Lr_MCBL.setImgbalance(G_zero);
	      Lr_MCBL.setAdvbalance(G_zero);
	      Lr_MCBL.setCashbalance(G_zero);
	      Lr_MCBL.setAvailbalance(G_zero);
	      Lr_MCBL.setMargbalance(G_zero);
	      Lr_MCBL.setAvailmargbalance(G_zero);
	    }
	    // The cursor is closed before posting, so it is not open during the write.
	    close(rs_mcbl);

	    /* check have stock condition */
	    have_stock = check_stock ( conn,
	    	                   Lr_JCBL.getCustacct(),
	    	      	           Lr_JCBL.getCustcode(),
	    	      	           Lr_JCBL.getAccount());
	    dumpLog(have_stock + "");
	    /* process cash and margin balance */
	    HashMap hash_cb = post_cash_margin_balance(conn, Lr_JCBL, Lr_MCBL, have_stock);
	    // The map holds the same objects passed in, so these assignments only read back the
	    // updated state.
	    Lr_JCBL    = (JCBLContent)hash_cb.get("Lr_JCBL");
	    Lr_MCBL    = (MCBLContent)hash_cb.get("Lr_MCBL");
	    _matcashamt = (BigDecimal)hash_cb.get("matcashamt");
	    _matmargamt = (BigDecimal)hash_cb.get("matmargamt");

	    /* update or insert table mcbl */
	    if (found_mcbl) {
	      // update mcbl
	      executeUpdateMCBL( conn ,
	                         Lr_MCBL.getImgbalance() ,
	                         Lr_MCBL.getAdvbalance() ,
	                         Lr_MCBL.getCashbalance() ,
	                         Lr_MCBL.getAvailbalance() ,
	                         Lr_MCBL.getMargbalance() ,
	                         Lr_MCBL.getAvailmargbalance() ,
	                         Lr_MCBL.getCustacct() ,
	                         Lr_MCBL.getCustcode() ,
	                         Lr_MCBL.getAccount() ,
	                         Lr_MCBL.getXchgmkt() );
	    } else {
	      // insert mcbl
	      Lr_MCBL.insert(conn);
	    }

	    /* return values to hashmap */
	    HashMap _hash = new HashMap();
	    // The caller receives the stock flag and the cash and margin split of the entry's amount.
	    _hash.put("have_stock", have_stock);
	    _hash.put("matcashamt", _matcashamt);
	    _hash.put("matmargamt", _matmargamt);

	    return _hash;
	      }

}
