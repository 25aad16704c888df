/*
 * Posts one stock transaction (a SubJSHContent) into lot rows in mcsd or mcpd2 and balance rows in
 * mcsm or mcpm2, with PS.POSTCS choosing the table pair. initial must run first: it sets PS,
 * rebuilds the libraries and creates Gr_ShStatus, the running remainder that every posting step
 * reads and decrements. post_custstock seeds that state and matches units first through jsm rows,
 * then over a cursor from sbsp020_2_open_matchstock_selection. It then appends any leftover as an
 * open lot, and each step updates balances through sbsp020_2_post_mcsm. upd_matjdi and
 * update_outcost rework lots already matched for one out reference.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.AccountContent;
import com.fs.dev.smart.db.CTRSTATUS;
import com.fs.dev.smart.db.HTRDContent;
import com.fs.dev.smart.db.JDIContent;
import com.fs.dev.smart.db.JSMContent;
import com.fs.dev.smart.db.LHTRDContent;
import com.fs.dev.smart.db.MCPD2Content;
import com.fs.dev.smart.db.MCPM2Content;
import com.fs.dev.smart.db.MCSDContent;
import com.fs.dev.smart.db.MCSMContent;
import com.fs.dev.smart.db.SharecodeContent;
import com.fs.dev.smart.db.SubJSHContent;
import com.fs.dev.smart.db.VTACCContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class SBSP020S2 extends SBAPostUnit {
  
  /**
   * These default instances are replaced in initial by ones built with the global bean, and
   * custlib is replaced again for each customer in get_cust_status, so state held in them does not
   * carry across those calls.
   */
  private CustomerLibrary custlib     = new CustomerLibrary();
  private AccountLibrary alib         = new AccountLibrary();
  private StockLibrary   slib         = new StockLibrary();
  private HTULIB       htulib       = new HTULIB();

  /**
   * Running remainder of the transaction being posted: units, amounts, next seqno, cut order,
   * match set and status flags. It is created only in initial and reseeded by
   * sbsp020_2_init_trstatus at the start of each post_custstock, so any posting method called
   * before initial has no object to work on.
   */
  private CTRSTATUS  Gr_ShStatus;
  
    /**
     * Scratch buffer for the text handed to dumpLog before an abort or a trace. It is overwritten
     * freely by most methods and holds no state between them.
     */
    private String G_msg = "";
    /**
     * Shared zero used both as a starting value and as the value compared against with fsutil.eq,
     * fsutil.lt and fsutil.gt throughout the matching code.
     */
    private BigDecimal G_zero             = BigDecimal.ZERO;
    /**
     * G_duedate, G_intfromdate, G_accumint, G_mataccumint and G_unit are captured from each
     * accepted lot in sbsp020_2_outmatch_stock and read later by sbsp020_2_append_remain_intrans.
     * They stay on the instance between postings, and only G_duedate is cleared after use.
     */
    Date G_duedate=null; 
    Date G_intfromdate=null; 
    BigDecimal G_accumint=null;
    BigDecimal G_mataccumint=null;
    /**
     * Starts at one, but it is only used as a divisor when G_accumint is non-null, and both are
     * set together from the same lot in sbsp020_2_outmatch_stock.
     */
    BigDecimal G_unit=BigDecimal.ONE;
    /**
     * Holds "0" or "1" after prepareTCC2. In post_custstock a value of "1" keeps the incoming
     * avgprice for TC out postings instead of recomputing it from the matched amounts.
     */
    private String      G_AUTOAVGCOST     = "0";

  /**
   * Builds a unit with no global bean; callers using this form need a bean in place before
   * initial, since initial calls getGlobal for every library it creates.
   */
  public SBSP020S2() { 
    this(null); 
  }
  public SBSP020S2(GlobalBean global) { 
    // The program name passed to the parent identifies this unit; fetchVersion and logging code in
    // the parent may rely on it.
    super("SBSP020S2"); 
    setGlobalBean(global); 
  }

  /**
   * Finds candidate lots for direct matching against one counterpart reference taken from a jsm
   * row. With _flag "1" it returns open out-side lots, which have no in date, keyed by out
   * purpose, type, date and number; any other flag returns open in-side lots keyed by in fields.
   * No order is given, so candidates come back in whatever order the database returns.
   */
  private ResultSet C_DMatchStock(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose,
      String _type,
      Date _date,
      String _no,
      String _flag
      ) throws Exception {
    // SelectStr supplies the select, the table choice and the customer and share filters, so every
    // clause added here has to start with "and".
    KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);
    if(fsutil.eq(_flag,"1")){
        knsql.append( "   and s_indate is null ");
        knsql.append( "   and s_outpurpose = ?s_purpose ");
        knsql.append( "   and s_outtype    = ?s_type    ");
        knsql.append( "   and s_outdate    = ?s_date     ");
        knsql.append( "   and s_outno      = ?s_no     ");
    }else{
        knsql.append( "   and s_outdate is null ");
        knsql.append( "   and s_inpurpose  = ?s_purpose ");
        knsql.append( "   and s_intype     = ?s_type    ");
        knsql.append( "   and s_indate     = ?s_date     ");
        knsql.append( "   and s_inno       = ?s_no      ");
    }
    knsql.setParameter("s_purpose", _purpose);
    knsql.setParameter("s_type", _type);
    knsql.setParameter("s_date", _date);
    knsql.setParameter("s_no", _no);
    
  return knsql.executeQuery(conn);
  }

  /**
   * Open out-side lots of one out purpose, oldest out date first, and within a date the highest
   * cut first, then ascending out number. Used for an in transaction when acct_share_match is "1".
   */
  private ResultSet C_MATCHSTOCK1(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);
    knsql.append(  "   and s_indate is null " );
    knsql.append(  "   and s_outpurpose = ?s_outpurpose " );
    knsql.append(  " order by s_outdate, s_outcut desc, s_outno " );
    knsql.setParameter("s_outpurpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Open in-side lots of one purpose booked on a single in date, with cut and in number both
   * descending. Used for EC or EL out transactions that carry a redeem date when acct_share_match
   * is "2".
   */
  private ResultSet C_MATCHSTOCK10(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      Date _date,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_outdate is null " );
    knsql.append(  "   and s_indate    = ?s_indate " );
    knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
    knsql.append(  " order by s_incut desc, s_inno desc " );
    knsql.setParameter("s_indate", _date);
    knsql.setParameter("s_inpurpose", _purpose);
	return knsql.executeQuery(conn);
  }

  /**
   * Open in-side lots of one purpose, oldest in date first. Chosen for out transactions with
   * acct_share_match "1" when PS.DateMatchFlag is "0".
   */
  private ResultSet C_MATCHSTOCK2(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
	KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);
    knsql.append(  "   and s_outdate is null " );
    knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
    knsql.append(  " order by s_indate, s_incut desc, s_inno " );
    knsql.setParameter("s_inpurpose", _purpose);
		return knsql.executeQuery(conn);
  }

  /**
   * Same set as C_MATCHSTOCK2 but ordered by earliest due date first. Chosen when PS.DateMatchFlag
   * is "1".
   */
  private ResultSet C_MATCHSTOCK3(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
	KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_outdate is null " );
    knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
    knsql.append(  " order by s_duedate, s_incut desc, s_inno " );
    knsql.setParameter("s_inpurpose", _purpose);
	return knsql.executeQuery(conn);
  }

  /**
   * Open out-side lots of one purpose, newest out date and highest number first, the reverse of
   * C_MATCHSTOCK1. Used for an in transaction when acct_share_match is "2".
   */
  private ResultSet C_MATCHSTOCK4(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
	 KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);
     knsql.append(  "   and s_indate is null " );
     knsql.append(  "   and s_outpurpose = ?s_outpurpose " );
     knsql.append(  " order by s_outdate desc, s_outcut desc, s_outno desc " );
     knsql.setParameter("s_outpurpose", _purpose);
		return knsql.executeQuery(conn);
  }

  /**
   * Open in-side lots, newest in date and highest in number first. Chosen for out transactions
   * with acct_share_match "2" and PS.DateMatchFlag "0".
   */
  private ResultSet C_MATCHSTOCK5(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_outdate is null " );
    knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
    knsql.append(  " order by s_indate desc, s_incut desc, s_inno desc " );
    knsql.setParameter("s_inpurpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Open in-side lots, latest due date first. Chosen for out transactions with acct_share_match
   * "2" and PS.DateMatchFlag "1".
   */
  private ResultSet C_MATCHSTOCK6(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
      KnSQL knsql = SelectStr(_custacct, _custcode, _sharecode);
      knsql.append(  "   and s_outdate is null " );
      knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
      knsql.append(  " order by s_duedate desc, s_incut desc, s_inno desc " );
      knsql.setParameter("s_inpurpose", _purpose);
	return knsql.executeQuery(conn);
  }

  /**
   * Open out-side lots booked on one out date, ascending out number within cut. Used for EC or EL
   * in transactions carrying a redeem date when acct_share_match is "1"; the date passed is that
   * redeem date.
   */
  private ResultSet C_MATCHSTOCK7(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      Date _date,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_indate is null " );
    knsql.append(  "   and s_outdate    = ?s_outdate " );
    knsql.append(  "   and s_outpurpose = ?s_outpurpose " );
    knsql.append(  " order by s_outcut desc, s_outno " );
    knsql.setParameter("s_outdate", _date);
    knsql.setParameter("s_outpurpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Open in-side lots on one in date, ascending in number within cut, for EC or EL out
   * transactions with a redeem date and acct_share_match "1". Each parameter is set right after
   * its clause, which works the same as setting them all at the end because binding is by name.
   */
  private ResultSet C_MATCHSTOCK8(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      Date _date,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_outdate is null " );
    knsql.append(  "   and s_indate    = ?s_indate " );
	knsql.setParameter("s_indate", _date);
	knsql.append(  "   and s_inpurpose = ?s_inpurpose " );
	knsql.setParameter("s_inpurpose", _purpose);
	knsql.append(  " order by s_incut desc, s_inno " );
    return knsql.executeQuery(conn);
  }

  /**
   * Open out-side lots on one out date, numbers descending, for EC or EL in transactions with a
   * redeem date and acct_share_match "2".
   */
  private ResultSet C_MATCHSTOCK9(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      Date _date,
      String _purpose
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_indate is null " );
    knsql.append(  "   and s_outdate    = ?s_outdate " );
    knsql.append(  "   and s_outpurpose = ?s_outpurpose " );
    knsql.append(  " order by s_outcut desc, s_outno desc" );
    knsql.setParameter("s_outdate", _date);
    knsql.setParameter("s_outpurpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns every htrd row of one reference. sbsp020_2_post_matchhtrl reads only the first row.
   */
  private ResultSet C_SelHTRD1(Connection conn, 
      String _reftype,
      Date _refdate,
      String _refno
      ) throws Exception {
      KnSQL knsql = new KnSQL(this);
      knsql.append( "select * from htrd where s_refdate = ?s_refdate");
      knsql.append( "                     and s_refno   = ?s_refno");
      knsql.append( "                     and s_reftype = ?s_reftype");
      knsql.setParameter("s_refdate", _refdate);
      knsql.setParameter("s_refno", _refno);
      knsql.setParameter("s_reftype", _reftype);
      return knsql.executeQuery(conn);
  }
  
  /**
   * Selects the jdi rows that point at one matched lot through its mat reference and mat seqno,
   * restricted to the owning customer. sbsp020_2_update_matjdi re-points each of these rows.
   */
  private ResultSet C_SelJDI1(Connection conn,
      String _custacct,
      String _custcode,
      String _matreftype,
      Date _matrefdate,
      String _matrefno,
      int _matseqno
    ) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "select * from jdi  " );
    knsql.append(  " where s_custcode = ?s_custcode  " ); 
    knsql.append(  "   and s_custacct = ?s_custacct  " ); 
    knsql.append(  "   and s_matrefdate = ?s_matrefdate  " );
    knsql.append(  "   and s_matrefno = ?s_matrefno  " );
    knsql.append(  "   and s_matreftype = ?s_matreftype  " );
    knsql.append(  "   and s_matseqno = ?s_matseqno  " );
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_matrefdate", _matrefdate);
    knsql.setParameter("s_matrefno", _matrefno);
    knsql.setParameter("s_matreftype", _matreftype);
    knsql.setParameter("s_matseqno", _matseqno);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the jsm rows for the transaction reference and contra flag that still have matched
   * units above zero, in seqno order. Each row names a counterpart reference and caps how many
   * units the direct matching loops may take from it.
   */
  private ResultSet C_SelJSM2(Connection conn,
      String _reftype,
      Date _refdate,
      String _refno,
      String _contraflag
    ) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "select * from jsm     " );
    knsql.append(  " where s_refdate    = ?s_refdate     " );
    knsql.append(  "   and s_refno      = ?s_refno       " );
    knsql.append(  "   and s_reftype    = ?s_reftype     " );
    knsql.append(  "   and s_contraflag = ?s_contraflag  " );
    knsql.append(  "   and s_matunit    > 0              " );
    knsql.append(  " order by s_seqno                    " );
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_contraflag", _contraflag);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the full balance row for one customer, share and purpose. It reads mcsm when PS.POSTCS
   * is 1 and mcpm2 for any other value.
   */
  private ResultSet C_SelMCSM1(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "select * from " );
    if (PS.POSTCS==1)
    	knsql.append(" mcsm ");
    else
    	knsql.append(" mcpm2 ");
    knsql.append(" where s_custacct    = ?s_custacct  " );
    knsql.append(  "   and s_custcode  = ?s_custcode  " );
    knsql.append(  "   and s_sharecode = ?s_sharecode  " );
    knsql.append(  "   and s_purpose   = ?s_purpose  " );
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Reads only the four balance columns. post_custstock calls it before any matching so it can
   * pass the before-posting values on to htulib.
   */
  private ResultSet C_SelMCSM2(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _purpose
    ) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "select s_positiveunit,s_negativeunit,s_mavgamt,s_fifoamt" );
    knsql.append(  "  from  "  ); 
    if (PS.POSTCS==1)
    	knsql.append(" mcsm ");
    else
    	knsql.append(" mcpm2 ");
    knsql.append(  " where s_custcode  = ?s_custcode " );
    knsql.append(  "   and s_custacct  = ?s_custacct " );
    knsql.append(  "   and s_sharecode = ?s_sharecode " );
    knsql.append(  "   and s_purpose   = ?s_purpose " );
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_purpose", _purpose);
    return knsql.executeQuery(conn);
  }

  /**
   * Returns the lots already matched to one out reference (the in date is set), in out seqno
   * order. These are the rows that upd_matjdi and update_outcost rework.
   */
  private ResultSet C_SelStock1(Connection conn,
      String _custacct,
      String _custcode,
      String _sharecode,
      String _outtype,
      Date _outdate,
      String _outno
    ) throws Exception{
    KnSQL knsql = SelectStr(_custacct,_custcode,_sharecode);
    knsql.append(  "   and s_outdate = ?s_outdate " );
    knsql.append(  "   and s_outno   = ?s_outno " );
    knsql.append(  "   and s_outtype = ?s_outtype " );
    knsql.append(  "   and s_indate is not null " );
    knsql.append(  " order by s_outseqno " );
    knsql.setParameter("s_outdate", _outdate);
    knsql.setParameter("s_outno", _outno);
    knsql.setParameter("s_outtype", _outtype);
    return knsql.executeQuery(conn);
  }

  private BigDecimal C_SelTPSV(Connection conn,
      String _sharecode,
      String _custacct,
      String _custcode,
      Date _pdate
    ) throws Exception{
    // Stays null unless a row exists whose effective range covers _pdate. Both ends of that range
    // are inclusive, and find_pledgerisk uses a null result to move on to its next fallback key.
    BigDecimal result = null;
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "select s_valuefactor        " );
    knsql.append(  "  from tpsv                 " );
    knsql.append(  " where s_sharecode = ?s_sharecode   " );
    knsql.append(  "   and s_custcode  = ?s_custcode    " );
    knsql.append(  "   and s_custacct  = ?s_custacct    " );
    knsql.append(  "   and s_effdate  <= ?pdate    " );
    knsql.append(  "   and s_enddate  >= ?pdate   " );
    knsql.setParameter("s_sharecode", _sharecode);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("pdate", _pdate);
    ResultSet rs = knsql.executeQuery(conn);
    if(rs!=null){
      // Only the first row is read, and the query has no ordering. With no row, null is returned.
      while(rs.next()){
        result = rs.getBigDecimal("s_valuefactor");
        break;
      }
    }
    rs.close();
    return result;
  }
  
  /**
   * Removes a single jdi row by its own reference and seqno. sbsp020_2_update_matjdi calls it
   * before reinserting the row with new mat keys, so that no old copy remains.
   */
  private void Ex_DelJDI1(Connection conn,
      String _reftype,
      Date _refdate,
      String _refno,
      int _seqno
    ) throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append(  "delete from jdi  " );
    knsql.append(  " where s_refdate = ?s_refdate  " );
    knsql.append(  "   and s_refno   = ?s_refno  " );
    knsql.append(  "   and s_reftype = ?s_reftype  " );
    knsql.append(  "   and s_seqno   = ?s_seqno  " );
    knsql.setParameter("s_refdate", _refdate);
    knsql.setParameter("s_refno", _refno);
    knsql.setParameter("s_reftype", _reftype);
    knsql.setParameter("s_seqno", _seqno);
    knsql.executeUpdate(conn);
  }

  /**
   * With PS.POSTCS 1 the record is inserted into mcsd as is. With 2 its values are copied into an
   * MCPD2Content through retain and inserted there. With any other value nothing is written.
   */
  private void Ex_InsMCSD1(Connection conn, MCSDContent Lr_MCSD
    ) throws Exception{
        if (PS.POSTCS==1)
        	Lr_MCSD.insert(conn);
        else if (PS.POSTCS==2){
        	MCPD2Content mcpd2_rec = new MCPD2Content();
        	mcpd2_rec.init(getGlobal());
        	mcpd2_rec.retain(Lr_MCSD);
        	mcpd2_rec.insert(conn);
        }
  }

  private void Ex_InsMCSM1(Connection conn, MCSMContent Lr_MCSM
    ) throws Exception{
	  // Same split as Ex_InsMCSD1, for balance rows: mcsm for 1, mcpm2 for 2, no insert otherwise.
	  Trace.debug("Ex_InsMCSM1...PS.POSTCS="+PS.POSTCS);
        if (PS.POSTCS==1)
        	Lr_MCSM.insert(conn);
        else if (PS.POSTCS==2){
        	MCPM2Content mcpm2_rec = new MCPM2Content();
        	mcpm2_rec.init(getGlobal());
        	mcpm2_rec.retain(Lr_MCSM);
        	mcpm2_rec.insert(conn);
        }
  }

  /**
   * Replaces a row by deleting it and then inserting the given one. With "in", the target has no
   * in date and is matched on its out keys, including out seqno; with "match", the target is a lot
   * matched on both sides, found by the same out keys. With any other flag, the target
   * has no out date and is matched on its in keys. When POSTCS is neither 1 nor 2, nothing is
   * deleted or inserted.
   */
  private void Ex_UpdMCSD1(Connection conn,
      MCSDContent Lr_MCSD,
      String _flag
    ) throws Exception{
    // The delete and the insert run on the same connection, delete first, so that the old row and
    // its replacement never exist side by side under the same keys.
    if(PS.POSTCS==1 || PS.POSTCS==2){
	    KnSQL knsql = new KnSQL(this);
	    if (PS.POSTCS==1)
	    	knsql.append("delete from mcsd " );
	    else if (PS.POSTCS==2)
	    	knsql.append("delete from mcpd2 " );
	    knsql.append( "where s_custacct  = ?s_custacct " );
	    knsql.append( "  and s_custcode  = ?s_custcode " );
	    knsql.append( "  and s_sharecode = ?s_sharecode " );
	    // The delete keys on the side the caller left untouched: the "in" callers changed only the
	    // in fields, and the "out" callers changed only the out fields. If a caller changed those
	    // key fields before this call, no row would be deleted and the replacement would be added
	    // beside the old row.
	    if(fsutil.eq(_flag,"in") || fsutil.eq(_flag,"match")){
	      knsql.append( fsutil.eq(_flag,"in") ? "  and s_indate is null " : "  and s_indate is not null ");
	      knsql.append( "  and s_outpurpose = ?s_outpurpose ");
	      knsql.append( "  and s_outtype    = ?s_outtype ");
	      knsql.append( "  and s_outdate    = ?s_outdate ");
	      knsql.append( "  and s_outno      = ?s_outno ");
	      knsql.append( "  and s_outseqno   = ?s_outseqno ");
	      knsql.setParameter("s_outpurpose", Lr_MCSD.getOutpurpose() );
	      knsql.setParameter("s_outtype", Lr_MCSD.getOuttype() );
	      knsql.setParameter("s_outdate", Lr_MCSD.getOutdate() );
	      knsql.setParameter("s_outno", Lr_MCSD.getOutno() );
	      knsql.setParameter("s_outseqno", Lr_MCSD.getOutseqno() );
	    }else{
	      knsql.append( "  and s_outdate is null ");
	      knsql.append( "  and s_inpurpose  = ?s_inpurpose ");
	      knsql.append( "  and s_intype     = ?s_intype ");
	      knsql.append( "  and s_indate     = ?s_indate ");
	      knsql.append( "  and s_inno       = ?s_inno ");
	      knsql.append( "  and s_inseqno    = ?s_inseqno ");
	      knsql.setParameter("s_inpurpose", Lr_MCSD.getInpurpose() );
	      knsql.setParameter("s_intype", Lr_MCSD.getIntype() );
	      knsql.setParameter("s_indate", Lr_MCSD.getIndate() );
	      knsql.setParameter("s_inno", Lr_MCSD.getInno() );
	      knsql.setParameter("s_inseqno", Lr_MCSD.getInseqno() );
	    }
	    knsql.setParameter("s_custacct", Lr_MCSD.getCustacct());
	    knsql.setParameter("s_custcode", Lr_MCSD.getCustcode());
	    knsql.setParameter("s_sharecode", Lr_MCSD.getSharecode());
	    knsql.executeUpdate(conn);
	    
	    // The row is inserted with all of the record's current values, including the matched
	    // amounts the caller computed.
	    Ex_InsMCSD1(conn,Lr_MCSD);
    }
  }

  /**
   * Overwrites positive units, negative units and the two cost amounts of one balance row. The
   * statement runs only when PS.POSTCS is 1 or 2; for other values the built SQL is dropped.
   */
  private void Ex_UpdMCSM1(Connection conn,
      MCSMContent Lr_MCSM
      ) throws Exception{
	  KnSQL knsql = new KnSQL(this);
		if (PS.POSTCS==1||PS.POSTCS==2) {
			if (PS.POSTCS==1)
				knsql.append("update mcsm ");
			else if (PS.POSTCS==2)
		    	knsql.append( "update mcpm2 " );
			knsql.append( "set s_positiveunit = ?s_positiveunit, ");
			knsql.append( "    s_negativeunit = ?s_negativeunit, ");
			knsql.append( "    s_mavgamt      = ?s_mavgamt, ");
			knsql.append( "    s_fifoamt      = ?s_fifoamt ");
			knsql.append( " where s_custacct  = ?s_custacct ");
			knsql.append( "   and s_custcode  = ?s_custcode ");
			knsql.append( "   and s_sharecode = ?s_sharecode ");
			knsql.append( "   and s_purpose   = ?s_purpose ");
			knsql.setParameter("s_positiveunit", Lr_MCSM.getPositiveunit());
			knsql.setParameter("s_negativeunit", Lr_MCSM.getNegativeunit());
			knsql.setParameter("s_mavgamt", Lr_MCSM.getMavgamt());
			knsql.setParameter("s_fifoamt", Lr_MCSM.getFifoamt());
			knsql.setParameter("s_custacct", Lr_MCSM.getCustacct());
			knsql.setParameter("s_custcode", Lr_MCSM.getCustcode());
			knsql.setParameter("s_sharecode", Lr_MCSM.getSharecode());
			knsql.setParameter("s_purpose", Lr_MCSM.getPurpose());
		    knsql.executeUpdate(conn);
		}
  }
 
  /**
   * Reads the AUTOAVGCOST setting for STOCK as of PS.KNDATE. A null result, or any value other
   * than "0" or "1", falls back to "0".
   */
  private void prepareTCC2(Connection conn) throws Exception {
      G_AUTOAVGCOST     = dblib.getTCC2String(conn,"AUTOAVGCOST","STOCK",PS.KNDATE);
      if (G_AUTOAVGCOST==null || !butil.isInset(G_AUTOAVGCOST,"0,1"))
          G_AUTOAVGCOST = "0";
  }

  /**
   * Writes whatever units are left in Gr_ShStatus after matching as a new open in-side lot with no
   * out data. It takes the next in seqno, and the lot's opening units and amount are added to the
   * balance row.
   */
  private void sbsp020_2_append_remain_intrans(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
    ) throws Exception{
  Trace.info("****** Append Remain Intrans (sbsp020_2_append_remain_intrans) ******");
  
  MCSDContent Lr_MCSD = new MCSDContent();
  Lr_MCSD.init(getGlobal());
  Lr_MCSD.setCustacct(Sub_JSH.getCustacct());
  Lr_MCSD.setCustcode(Sub_JSH.getCustcode());
  Lr_MCSD.setAccount(Sub_JSH.getAccount());
  Lr_MCSD.setSharecode(Sub_JSH.getSharecode());
  Lr_MCSD.setIntype(Sub_JSH.getReftype());
  Lr_MCSD.setIndate(Sub_JSH.getRefdate());
  Lr_MCSD.setInno(Sub_JSH.getRefno());
  Lr_MCSD.setInseqno(Gr_ShStatus.trans_seqno);
  Lr_MCSD.setInpurpose(Sub_JSH.getPurpose());
  Lr_MCSD.setIncut(String.valueOf(Gr_ShStatus.trans_cutorder));
  Lr_MCSD.setInrealdate(_pdate);
  Lr_MCSD.setInunit(Gr_ShStatus.trans_unit);
  Lr_MCSD.setInamt(Gr_ShStatus.trans_amt);
  Lr_MCSD.setInamtmake(Gr_ShStatus.trans_amtmake);
  Lr_MCSD.setIncost(Gr_ShStatus.trans_cost);
  Lr_MCSD.setIncommbroker(Gr_ShStatus.trans_commbroker);
  Lr_MCSD.setIncommsub(Gr_ShStatus.trans_commsub);
  Lr_MCSD.setInvatbroker(Gr_ShStatus.trans_vatbroker);
  Lr_MCSD.setInvatsub(Gr_ShStatus.trans_vatsub);
  Lr_MCSD.setInduty(Gr_ShStatus.trans_duty);
  Lr_MCSD.setOutunit(G_zero);
  Lr_MCSD.setOutamt(G_zero);
  Lr_MCSD.setOutamtmake(G_zero);
  Lr_MCSD.setOutcost(G_zero);
  Lr_MCSD.setOutcommbroker(G_zero);
  Lr_MCSD.setOutcommsub(G_zero);
  Lr_MCSD.setOutvatbroker(G_zero);
  Lr_MCSD.setOutvatsub(G_zero);
  Lr_MCSD.setOutduty(G_zero);
  //find xchgmkt below
  SharecodeContent share = slib.getSharecodeInfo(conn,Lr_MCSD.getSharecode());
  String _xchgmkt = share.getXchgmkt();
  // For exchange markets "3" or "B", a due date captured by an earlier out-side match is carried
  // over; otherwise the transaction's own ref date is the due date. G_duedate is then cleared so
  // it is used at most once.
  if(G_duedate!=null && butil.isInset(_xchgmkt,"3,B"))
	  Lr_MCSD.setDuedate(G_duedate);
  else
	  Lr_MCSD.setDuedate(Sub_JSH.getRefdate());
  G_duedate = null;
  // G_intfromdate is copied even when null and is not cleared, so a value from an earlier posting
  // on this instance can reach this lot.
  Lr_MCSD.setIntfromdate(G_intfromdate);
  // Carried interest is scaled by the whole transaction's units over the source lot's units, not
  // by the remaining units. For example, G_accumint 30 from a 100-unit lot with a 40-unit
  // transaction gives 30 × 40 / 100 = 12, at scale 10 rounded half up.
  if(G_accumint!=null) {
      Lr_MCSD.setAccumint(G_accumint.multiply(Sub_JSH.getUnit()).divide(G_unit,10,RoundingMode.HALF_UP));
      Lr_MCSD.setMataccumint(G_mataccumint.multiply(Sub_JSH.getUnit()).divide(G_unit,10,RoundingMode.HALF_UP));
  } else {
      Lr_MCSD.setAccumint(G_zero);
      Lr_MCSD.setMataccumint(G_zero);
  }
  Lr_MCSD.setPaidamt(Gr_ShStatus.trans_paidamt);
  // For margin account types the margin rate may be replaced: CB margin account types first try
  // the share's CB rate, and a null rate then falls back to find_pledgerisk. The replacement stays
  // in Gr_ShStatus until the next sbsp020_2_init_trstatus.
  if (butil.isInset(Lr_MCSD.getCustacct(),PS.MARGIN_ACCTYPE)) {
      //check for shareCB marginable
      if (butil.isInset(Lr_MCSD.getCustacct(),PS.CBMARGIN_ACCTYPE)) {
    	  Gr_ShStatus.margin_rate = slib.getShareCBMarginRate(conn,Lr_MCSD.getSharecode(),PS.KNDATE,"1");
      }
      if (Gr_ShStatus.margin_rate==null)
    	  Gr_ShStatus.margin_rate = find_pledgerisk(conn, Lr_MCSD.getSharecode(), Lr_MCSD.getCustacct(), Lr_MCSD.getCustcode(), _pdate);
   }
   Lr_MCSD.setMargrate(Gr_ShStatus.margin_rate);
   Lr_MCSD.setInttodate(null);
   Lr_MCSD.setIntday(0);
   Lr_MCSD.setXrdate(Sub_JSH.getXdate());
   Lr_MCSD.setAvgdate(null);
   Lr_MCSD.setInamtold(G_zero);
   Lr_MCSD.setPaidamtold(G_zero);
   Lr_MCSD.setIntdayold(0);
   Lr_MCSD.setIntold(G_zero);
   Lr_MCSD.setMargrateold(G_zero);
   Lr_MCSD.setMatamtold(G_zero);
   Lr_MCSD.setMatpaidamtold(G_zero);
   Lr_MCSD.setMatdate(null);
   Lr_MCSD.setMatunit(G_zero);
   Lr_MCSD.setMatpaidamt(G_zero);
   // With flag "0" and inflag "1", sbsp020_2_post_mcsm adds the units and the amount (net of
   // broker VAT when vat_flag is "0") to the positive side of the balance. Because that path never
   // sets a matched cost, it returns zero.
   Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
         Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
         Lr_MCSD.getAccount(),
         Lr_MCSD.getSharecode(),
         Lr_MCSD.getInpurpose(),
         Lr_MCSD.getInunit(),
         Lr_MCSD.getInamtmake(),
         Lr_MCSD.getInvatbroker(),
         "0",Sub_JSH.getInflag()));
   Lr_MCSD.setMatinamt(G_zero);
   Lr_MCSD.setMatinamtmake(G_zero);
   Lr_MCSD.setMatincommbroker(G_zero);
   Lr_MCSD.setMatincommsub(G_zero);
   Lr_MCSD.setMatinvatbroker(G_zero);
   Lr_MCSD.setMatinvatsub(G_zero);
   Lr_MCSD.setMatinduty(G_zero);
   Lr_MCSD.setMatoutamt(G_zero);
   Lr_MCSD.setMatoutamtmake(G_zero);
   Lr_MCSD.setMatoutcommbroker(G_zero);
   Lr_MCSD.setMatoutcommsub(G_zero);
   Lr_MCSD.setMatoutvatbroker(G_zero);
   Lr_MCSD.setMatoutvatsub(G_zero);
   Lr_MCSD.setMatoutduty(G_zero);
   Lr_MCSD.setDirect("0");
   Ex_InsMCSD1(conn,Lr_MCSD);
   Trace.debug("\tEnd sbsp020_2_append_remain_intrans ......");
  }

  /***** Append Remain Outtrans(sbsp020_2_append_remain_outtrans) ******/
  private void sbsp020_2_append_remain_outtrans(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
    ) throws Exception{
	  // Mirror of sbsp020_2_append_remain_intrans for out transactions: the leftover units become
	  // an open out-side lot with zero in data, no due date and zero paid amount. Its units go
	  // onto the negative side of the balance row.
	  Trace.info("****** Append Remain Outtrans (sbsp020_2_append_remain_outtrans)******");
	    MCSDContent  Lr_MCSD = new MCSDContent ();
	    Lr_MCSD.init(getGlobal());
	    Lr_MCSD.setCustacct(Sub_JSH.getCustacct());
	    Lr_MCSD.setCustcode(Sub_JSH.getCustcode());
	    Lr_MCSD.setAccount(Sub_JSH.getAccount());
	    Lr_MCSD.setSharecode(Sub_JSH.getSharecode());
	    Lr_MCSD.setOuttype(Sub_JSH.getReftype());
	    Lr_MCSD.setOutdate(Sub_JSH.getRefdate());
	    Lr_MCSD.setOutno(Sub_JSH.getRefno());
	    Lr_MCSD.setOutseqno(Gr_ShStatus.trans_seqno);
	    Lr_MCSD.setOutpurpose(Sub_JSH.getPurpose());
	    Lr_MCSD.setOutcut(String.valueOf(Gr_ShStatus.trans_cutorder));
	    Lr_MCSD.setOutrealdate(_pdate);
	    Lr_MCSD.setInunit(G_zero);
	    Lr_MCSD.setInamt(G_zero);
	    Lr_MCSD.setInamtmake(G_zero);
	    Lr_MCSD.setIncost(G_zero);
	    Lr_MCSD.setIncommbroker(G_zero);
	    Lr_MCSD.setIncommsub(G_zero);
	    Lr_MCSD.setInvatbroker(G_zero);
	    Lr_MCSD.setInvatsub(G_zero);
	    Lr_MCSD.setInduty(G_zero);
	    Lr_MCSD.setOutunit(Gr_ShStatus.trans_unit);
	    Lr_MCSD.setOutamt(Gr_ShStatus.trans_amt);
	    Lr_MCSD.setOutamtmake(Gr_ShStatus.trans_amtmake);
	    Lr_MCSD.setOutcost(Gr_ShStatus.trans_cost);
	    Lr_MCSD.setOutcommbroker(Gr_ShStatus.trans_commbroker);
	    Lr_MCSD.setOutcommsub(Gr_ShStatus.trans_commsub);
	    Lr_MCSD.setOutvatbroker(Gr_ShStatus.trans_vatbroker);
	    Lr_MCSD.setOutvatsub(Gr_ShStatus.trans_vatsub);
	    Lr_MCSD.setOutduty(Gr_ShStatus.trans_duty);
	    Lr_MCSD.setDuedate(null);
	    Lr_MCSD.setPaidamt(G_zero);
	    Lr_MCSD.setMargrate(Gr_ShStatus.margin_rate);
	    Lr_MCSD.setIntfromdate(null);
	    Lr_MCSD.setInttodate(null);
	    Lr_MCSD.setIntday(0);
	    Lr_MCSD.setAccumint(G_zero);
	    Lr_MCSD.setAvgdate(null);
	    Lr_MCSD.setInamtold(G_zero);
	    Lr_MCSD.setPaidamtold(G_zero);
	    Lr_MCSD.setIntdayold(0);
	    Lr_MCSD.setIntold(G_zero);
	    Lr_MCSD.setMargrateold(G_zero);
	    Lr_MCSD.setMatamtold(G_zero);
	    Lr_MCSD.setMatpaidamtold(G_zero);
	    Lr_MCSD.setMatdate(null);
	    Lr_MCSD.setMatunit(G_zero);
	    Lr_MCSD.setMatpaidamt(G_zero);
	    Lr_MCSD.setMataccumint(G_zero);
	    Lr_MCSD.setMatinamt(G_zero);
	    Lr_MCSD.setMatinamtmake(G_zero);
	    Lr_MCSD.setMatincommbroker(G_zero);
	    Lr_MCSD.setMatincommsub(G_zero);
	    Lr_MCSD.setMatinvatbroker(G_zero);
	    Lr_MCSD.setMatinvatsub(G_zero);
	    Lr_MCSD.setMatinduty(G_zero);
	    Lr_MCSD.setMatoutamt(G_zero);
	    Lr_MCSD.setMatoutamtmake(G_zero);
	    Lr_MCSD.setMatoutcommbroker(G_zero);
	    Lr_MCSD.setMatoutcommsub(G_zero);
	    Lr_MCSD.setMatoutvatbroker(G_zero);
	    Lr_MCSD.setMatoutvatsub(G_zero);
	    Lr_MCSD.setMatoutduty(G_zero);
	    Lr_MCSD.setDirect("0");
	    //find _matcost below
	    
	    Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
	          Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
	          Lr_MCSD.getAccount(),
	          Lr_MCSD.getSharecode(),
	          Lr_MCSD.getOutpurpose(),
	          Lr_MCSD.getOutunit(),
	          Lr_MCSD.getOutamtmake(),
	          Lr_MCSD.getOutvatbroker(),
	          "0",Sub_JSH.getInflag()));
	    // The record is inserted only after sbsp020_2_post_mcsm has updated the balance, so the
	    // matcost stored with it is the zero returned by the "0" path.
	    Ex_InsMCSD1(conn,Lr_MCSD);
  }

  /**
   * Direct in matching: each jsm row of the transaction names an open out-side lot. The remaining
   * in units are matched against it, capped by the lot's out units and by the jsm row's matched
   * units. The lot is replaced by the matched record, and any unmatched out balance is re-inserted
   * as a new open lot.
   */
  private void sbsp020_2_in_directmatch_stock(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
    ) throws Exception{
  Trace.info("******In Direct Match Stock (sbsp020_2_in_directmatch_stock)******");

  MCSDContent Lr_MCSD= new MCSDContent();
  Lr_MCSD.init(getGlobal());
  MCSDContent Lr_MCSD_remain= new MCSDContent();
  Lr_MCSD_remain.init(getGlobal());
  JSMContent Lr_JSM= new JSMContent ();
  Lr_JSM.init(getGlobal());
  
  dumpLog("In Function Direct Match");

   ResultSet rs_mcsd=null; 
   // Opened once; each jsm row opens and closes its own candidate cursor inside the loop.
   ResultSet rs_jsm = C_SelJSM2(conn, 
      Sub_JSH.getReftype(),
      Sub_JSH.getRefdate(),
      Sub_JSH.getRefno(),
      Sub_JSH.getContraflag());
   while(rs_jsm.next()){
	 Lr_JSM.fetchResult(rs_jsm);
	  //SearchOut
     rs_mcsd = C_DMatchStock(conn,
               Sub_JSH.getCustacct(),
               Sub_JSH.getCustcode(),
               Sub_JSH.getSharecode(),
               Sub_JSH.getPurpose(),
               Lr_JSM.getMatreftype(),
               Lr_JSM.getMatrefdate(),
               Lr_JSM.getMatrefno(),
      		"1");
     while(rs_mcsd.next()){
       // Both records are filled from the same cursor row. Lr_MCSD becomes the matched record,
       // while Lr_MCSD_remain keeps the lot's original out values for the leftover lot written
       // further down.
       Lr_MCSD.fetchResult(rs_mcsd);
       Lr_MCSD_remain.fetchResult(rs_mcsd);
       Lr_MCSD.setIntype(Sub_JSH.getReftype());
       Lr_MCSD.setIndate(Sub_JSH.getRefdate());
       Lr_MCSD.setInno(Sub_JSH.getRefno());
       Lr_MCSD.setInseqno(Gr_ShStatus.trans_seqno);
       Lr_MCSD.setInpurpose(Sub_JSH.getPurpose());
       Lr_MCSD.setIncut(String.valueOf(Gr_ShStatus.trans_cutorder));
       Lr_MCSD.setInrealdate(_pdate);
       // The in side is seeded with everything still unmatched in Gr_ShStatus, so each later
       // proration divides by the current remainder and not by the original transaction size.
       Lr_MCSD.setInunit(Gr_ShStatus.trans_unit); //remain
       Lr_MCSD.setInamt(Gr_ShStatus.trans_amt); //remain
       Lr_MCSD.setInamtmake(Gr_ShStatus.trans_amtmake); //remain
       Lr_MCSD.setIncost(Gr_ShStatus.trans_cost); //remain
       Lr_MCSD.setIncommbroker(Gr_ShStatus.trans_commbroker); //remain
       Lr_MCSD.setIncommsub(Gr_ShStatus.trans_commsub); //remain
       Lr_MCSD.setInvatbroker(Gr_ShStatus.trans_vatbroker); //remain
       Lr_MCSD.setInvatsub(Gr_ShStatus.trans_vatsub); //remain
       Lr_MCSD.setInduty(Gr_ShStatus.trans_duty); //remain
       Lr_MCSD.setDuedate(Sub_JSH.getRefdate());
       Lr_MCSD.setPaidamt(Gr_ShStatus.trans_paidamt); //remain
       Lr_MCSD.setMargrate(Gr_ShStatus.margin_rate);
       Lr_MCSD.setIntfromdate(null);
       Lr_MCSD.setInttodate(null);
       Lr_MCSD.setIntday(0);
       Lr_MCSD.setAccumint(G_zero);
       Lr_MCSD.setXrdate(Sub_JSH.getXdate());
       Lr_MCSD.setInamtold(G_zero);
       Lr_MCSD.setPaidamtold(G_zero);
       Lr_MCSD.setIntdayold(0);
       Lr_MCSD.setIntold(G_zero);
       Lr_MCSD.setMargrateold(G_zero);
       Lr_MCSD.setMatamtold(G_zero);
       Lr_MCSD.setMatpaidamtold(G_zero);
       Lr_MCSD.setMatdate(_pdate);
       //matched unit is limited by the JSM matched unit
       Lr_MCSD.setMatunit( 
         Lr_MCSD.getInunit().min(Lr_MCSD.getOutunit().min(Lr_JSM.getMatunit())));
       // Each matched in-side value is the in total × matunit / inunit at scale 10, rounded half
       // up. For example, inamtmake 1000 with 100 in units and 50 matched gives 500.
       Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMataccumint(G_zero);
       Lr_MCSD.setMatinamt(Lr_MCSD.getInamt()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
       Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatinduty(Lr_MCSD.getInduty()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
       // The in-side sub commission is a residual: matched amount minus prorated in cost, minus
       // broker commission, broker VAT and sub VAT, plus duty, floored at zero below. For example,
       // 500 − 480 − 10 − 0.7 − 0 + 0 gives 9.3.
       Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt()
                .subtract(Lr_MCSD.getIncost()
                    .multiply(Lr_MCSD.getMatunit())
                    .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP))
                .subtract(Lr_MCSD.getMatincommbroker())
                .subtract(Lr_MCSD.getMatinvatbroker())
                .subtract(Lr_MCSD.getMatinvatsub())
                .add(Lr_MCSD.getMatinduty()));
       if(fsutil.lt(Lr_MCSD.getMatincommsub(), G_zero)){
           Lr_MCSD.setMatincommsub(G_zero);
       }
       // Out-side matched values prorate the lot's own out totals by matunit / outunit. Lr_MCSD
       // still holds the lot's original out units here because this method changes only in fields.
       Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       // The out-side residual runs the other way from the in side: prorated out cost minus
       // matched out amount, broker commission and both VATs, plus duty. It is also floored at
       // zero.
       Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost()
                .multiply(Lr_MCSD.getMatunit())
                .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
                .subtract(Lr_MCSD.getMatoutamt())
                .subtract(Lr_MCSD.getMatoutcommbroker())
                .subtract(Lr_MCSD.getMatoutvatbroker())
                .subtract(Lr_MCSD.getMatoutvatsub())
                .add(Lr_MCSD.getMatoutduty()));
       if(fsutil.lt(Lr_MCSD.getMatoutcommsub(), G_zero)){
           Lr_MCSD.setMatoutcommsub(G_zero);
       }
       //find _matcost below
       Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
           Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
           Lr_MCSD.getAccount(),
           Lr_MCSD.getSharecode(),
           Lr_MCSD.getInpurpose(),
           Lr_MCSD.getMatunit(),
           Lr_MCSD.getMatinamtmake(),
           Lr_MCSD.getMatinvatbroker(),
           "1",Sub_JSH.getInflag()));
       Lr_MCSD.setDirect("0");
       // The "in" flag deletes the lot by its out keys, which this method has not changed, then
       // inserts the record now carrying both sides.
       Ex_UpdMCSD1(conn,Lr_MCSD,"in");

       //readjust
       Gr_ShStatus.trans_seqno = Gr_ShStatus.trans_seqno + 1;
       Gr_ShStatus.trans_amt = Gr_ShStatus.trans_amt.subtract(Lr_MCSD.getMatinamt());
       Gr_ShStatus.trans_amtmake = Gr_ShStatus.trans_amtmake.subtract(Lr_MCSD.getMatinamtmake());
       Gr_ShStatus.trans_cost = Gr_ShStatus.trans_cost.subtract(Gr_ShStatus.trans_cost.multiply(Lr_MCSD.getMatunit()).divide(Gr_ShStatus.trans_unit,10,RoundingMode.HALF_UP));
       Gr_ShStatus.trans_commbroker = Gr_ShStatus.trans_commbroker.subtract(Lr_MCSD.getMatincommbroker());
       Gr_ShStatus.trans_vatbroker = Gr_ShStatus.trans_vatbroker.subtract(Lr_MCSD.getMatinvatbroker());
       Gr_ShStatus.trans_vatsub = Gr_ShStatus.trans_vatsub.subtract(Lr_MCSD.getMatinvatsub());
       Gr_ShStatus.trans_duty = Gr_ShStatus.trans_duty.subtract(Lr_MCSD.getMatinduty());
       Gr_ShStatus.trans_paidamt = Gr_ShStatus.trans_paidamt.subtract(Lr_MCSD.getMatpaidamt());
       Gr_ShStatus.trans_unit = Gr_ShStatus.trans_unit.subtract(Lr_MCSD.getMatunit());
       //append remaining unit to MCSD
       if(fsutil.gt(Lr_MCSD_remain.getOutunit(), Lr_MCSD.getMatunit())){
    	 Lr_MCSD_remain.setOutrealdate( _pdate);
    	 Lr_MCSD_remain.setOutseqno(Lr_MCSD_remain.getOutseqno()+1);
    	 Lr_MCSD_remain.setOutunit(Lr_MCSD_remain.getOutunit().subtract(Lr_MCSD.getMatunit()));
    	 Lr_MCSD_remain.setOutamt( Lr_MCSD_remain.getOutamt().subtract(Lr_MCSD.getMatoutamt()));
    	 Lr_MCSD_remain.setOutamtmake( Lr_MCSD_remain.getOutamtmake().subtract(Lr_MCSD.getMatoutamtmake()));
    	 // The out cost is cut by the same proportion as the units: 600 on 60 units with 50
    	 // matched removes 500 and leaves 100.
    	 Lr_MCSD_remain.setOutcost(Lr_MCSD_remain.getOutcost().subtract(Lr_MCSD_remain.getOutcost().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)));
    	 Lr_MCSD_remain.setOutcommbroker( Lr_MCSD_remain.getOutcommbroker().subtract(Lr_MCSD.getMatoutcommbroker()));
    	 Lr_MCSD_remain.setOutcommsub( Lr_MCSD_remain.getOutcommsub().subtract(Lr_MCSD.getMatoutcommsub()));
    	 Lr_MCSD_remain.setOutvatbroker( Lr_MCSD_remain.getOutvatbroker().subtract(Lr_MCSD.getMatoutvatbroker()));
    	 Lr_MCSD_remain.setOutvatsub( Lr_MCSD_remain.getOutvatsub().subtract(Lr_MCSD.getMatoutvatsub()));
    	 Lr_MCSD_remain.setOutduty( Lr_MCSD_remain.getOutduty().subtract(Lr_MCSD.getMatoutduty()));
    	 Ex_InsMCSD1(conn,Lr_MCSD_remain);
       }  
       // Stops reading candidates once the transaction has no units left; the JSM loop then stops
       // as well.
       if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero)){
         break;
       }
     }
     rs_mcsd.close();
     // Repeats the zero check at the outer level so that no further jsm rows are read once the
     // remainder is used up.
     if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero))
          break;
   }//while JSM
   rs_jsm.close();
  }

  /**
   * Loads the transaction into Gr_ShStatus before any matching. The seqno starts at 1, units come
   * from the transaction, amtmake from its amount, and cost is units × avgprice (100 × 12.5 gives
   * 1250). All other amounts start at zero.
   */
  private void sbsp020_2_init_trstatus(Connection conn, 
      SubJSHContent Sub_JSH,
      String cust_share_net,
      String acct_share_match,
      BigDecimal margin_rate,
      String vat_flag
    ) throws Exception{
	  Trace.info("****** Init TRStatus (sbsp020_2_init_trstatus)******");
	  Gr_ShStatus.cust_share_net = cust_share_net;
      Gr_ShStatus.acct_share_match = acct_share_match;
      Gr_ShStatus.margin_rate = margin_rate;
      Gr_ShStatus.vat_flag = vat_flag;
      // The match set lists the type-and-purpose keys an ordinary match will accept. It depends on
      // the transaction's type, purpose and in flag and on the customer's share net flag.
      Gr_ShStatus.match_set=slib.getMatchSet(conn, "C",Sub_JSH.getReftype(),Sub_JSH.getPurpose(), "9",
          cust_share_net, Sub_JSH.getInflag());
      Gr_ShStatus.trans_seqno=1;
      // The cut order is written into every in or out cut this posting creates, and the match
      // selection queries sort on those cuts.
      Gr_ShStatus.trans_cutorder=slib.getCutOrder(conn,
              "C",
              Sub_JSH.getReftype(),
              Sub_JSH.getPurpose());
      
      Gr_ShStatus.trans_unit=Sub_JSH.getUnit();
      Gr_ShStatus.trans_amt=G_zero;
      Gr_ShStatus.trans_amtmake=Sub_JSH.getAmt();
      Gr_ShStatus.trans_cost=Sub_JSH.getUnit().multiply(Sub_JSH.getAvgprice());
      Gr_ShStatus.trans_commbroker=G_zero;
      Gr_ShStatus.trans_commsub=G_zero;
      Gr_ShStatus.trans_vatbroker=G_zero;
      Gr_ShStatus.trans_vatsub=G_zero;
      Gr_ShStatus.trans_duty=G_zero;
      Gr_ShStatus.trans_paidamt=G_zero;
  }

  /**
   * Ordinary in matching: open out-side lots come from the selection cursor, and only those whose
   * trimmed out type plus out purpose is in the match set are used. Each is matched up to the
   * smaller of the remaining units and its out units, with no jsm cap. A null cursor means nothing
   * is matched here.
   */
  private void sbsp020_2_inmatch_stock(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
    ) throws Exception{
  Trace.info("****** In Match Stock (sbsp020_2_inmatch_stock)******");

  MCSDContent Lr_MCSD= new MCSDContent();
  Lr_MCSD.init(getGlobal());
  MCSDContent Lr_MCSD_remain= new MCSDContent();
  Lr_MCSD_remain.init(getGlobal());
  
   String  _matching_refer = null;
   BigDecimal outcost_temp=G_zero;
   //SearchOut
   ResultSet rs_mcsd = sbsp020_2_open_matchstock_selection(conn,
       Sub_JSH,
       "1",
       Gr_ShStatus.acct_share_match);
   if (rs_mcsd != null) {
      while(rs_mcsd.next()){
		 Lr_MCSD.fetchResult(rs_mcsd);
		//read transection 
         _matching_refer = Lr_MCSD.getOuttype().trim() + Lr_MCSD.getOutpurpose();
         Trace.debug("\t\t\t\t\t.....................######");
         if(butil.isInset(_matching_refer,Gr_ShStatus.match_set)){
        	 // The copy is taken only for accepted lots. Rejected rows leave Lr_MCSD_remain with
        	 // the previous lot's values, but those are never written.
        	 Lr_MCSD_remain.fetchResult(rs_mcsd);
      	 Lr_MCSD.setIntype(Sub_JSH.getReftype());
      	 Lr_MCSD.setIndate( Sub_JSH.getRefdate());
      	 Lr_MCSD.setInno( Sub_JSH.getRefno());
      	 Lr_MCSD.setInseqno(Gr_ShStatus.trans_seqno);
      	 Lr_MCSD.setInpurpose( Sub_JSH.getPurpose());
      	 Lr_MCSD.setIncut( String.valueOf(Gr_ShStatus.trans_cutorder));
      	 Lr_MCSD.setInrealdate( _pdate);
      	 Lr_MCSD.setInunit( Gr_ShStatus.trans_unit);
      	 Lr_MCSD.setInamt( Gr_ShStatus.trans_amt);
      	 Lr_MCSD.setInamtmake( Gr_ShStatus.trans_amtmake);
      	 Lr_MCSD.setIncost( Gr_ShStatus.trans_cost);
      	 Lr_MCSD.setIncommbroker( Gr_ShStatus.trans_commbroker);
      	 Lr_MCSD.setIncommsub( Gr_ShStatus.trans_commsub);
      	 Lr_MCSD.setInvatbroker( Gr_ShStatus.trans_vatbroker);
      	 Lr_MCSD.setInvatsub( Gr_ShStatus.trans_vatsub);
      	 Lr_MCSD.setInduty( Gr_ShStatus.trans_duty);
      	 Lr_MCSD.setDuedate( Sub_JSH.getRefdate());
      	 Lr_MCSD.setPaidamt( Gr_ShStatus.trans_paidamt);
      	 Lr_MCSD.setMargrate( Gr_ShStatus.margin_rate);
         Lr_MCSD.setIntfromdate(null);
      	 Lr_MCSD.setInttodate(null);
      	 Lr_MCSD.setIntday(0);
      	 Lr_MCSD.setAccumint(G_zero);
         Lr_MCSD.setXrdate( Sub_JSH.getXdate());
         Lr_MCSD.setAvgdate(null);
         Lr_MCSD.setInamtold(G_zero);
         Lr_MCSD.setPaidamtold(G_zero);
         Lr_MCSD.setIntdayold(0);
         Lr_MCSD.setIntold(G_zero);
         Lr_MCSD.setMargrateold(G_zero);
         Lr_MCSD.setMatamtold(G_zero);
         Lr_MCSD.setMatpaidamtold(G_zero);
         Lr_MCSD.setMatdate( _pdate);
         // Without a jsm cap, a lot with 30 out units against 100 remaining in units matches 30,
         // and the next lot is read with 70 units left.
         Lr_MCSD.setMatunit( 
           Lr_MCSD.getInunit().min(Lr_MCSD.getOutunit()));
         Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
         Lr_MCSD.setMataccumint(G_zero);
         Lr_MCSD.setMatinamt(Lr_MCSD.getInamt()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
         Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
         Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinduty(Lr_MCSD.getInduty()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
            Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt()
              .subtract(Lr_MCSD.getIncost()
                .multiply(Lr_MCSD.getMatunit())
                .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP))
              .subtract(Lr_MCSD.getMatincommbroker())
              .subtract(Lr_MCSD.getMatinvatbroker())
              .subtract(Lr_MCSD.getMatinvatsub())
              .add(Lr_MCSD.getMatinduty()));
       if(fsutil.lt(Lr_MCSD.getMatincommsub(), G_zero)){
           Lr_MCSD.setMatincommsub(G_zero);
       }
       Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost()
                .multiply(Lr_MCSD.getMatunit())
                .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
                .subtract(Lr_MCSD.getMatoutamt())
                .subtract(Lr_MCSD.getMatoutcommbroker())
                .subtract(Lr_MCSD.getMatoutvatbroker())
                .subtract(Lr_MCSD.getMatoutvatsub())
                .add(Lr_MCSD.getMatoutduty()));
       if(fsutil.lt(Lr_MCSD.getMatoutcommsub(), G_zero)){
           Lr_MCSD.setMatoutcommsub(G_zero);
       }
       //find _matcost below
       Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
                  Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
                  Lr_MCSD.getAccount(),
                  Lr_MCSD.getSharecode(),
                  Lr_MCSD.getInpurpose(),
                  Lr_MCSD.getMatunit(),
                  Lr_MCSD.getMatinamtmake(),
                  Lr_MCSD.getMatinvatbroker(),
                  "1",Sub_JSH.getInflag()));
         Lr_MCSD.setDirect("0");
         // As in direct matching, the replacement is keyed on the unchanged out fields, and the
         // balance update has already happened in sbsp020_2_post_mcsm.
         Ex_UpdMCSD1(conn,Lr_MCSD,"in");
           //readjust
   		 Gr_ShStatus.trans_seqno = Gr_ShStatus.trans_seqno+1;
   		 Gr_ShStatus.trans_amt = Gr_ShStatus.trans_amt.subtract(Lr_MCSD.getMatinamt());
   		 Gr_ShStatus.trans_amtmake = Gr_ShStatus.trans_amtmake.subtract(Lr_MCSD.getMatinamtmake());
   		 // The proportional cost cut again needs the remaining units from before this match, so
   		 // the unit reduction stays last.
   		 Gr_ShStatus.trans_cost =  Gr_ShStatus.trans_cost.subtract(Gr_ShStatus.trans_cost.multiply(Lr_MCSD.getMatunit()).divide(Gr_ShStatus.trans_unit,10,RoundingMode.HALF_UP));
   		 Gr_ShStatus.trans_commbroker = Gr_ShStatus.trans_commbroker.subtract(Lr_MCSD.getMatincommbroker());
   		 Gr_ShStatus.trans_vatbroker = Gr_ShStatus.trans_vatbroker.subtract(Lr_MCSD.getMatinvatbroker()); 
   		 Gr_ShStatus.trans_vatsub = Gr_ShStatus.trans_vatsub.subtract(Lr_MCSD.getMatinvatsub());
   		 Gr_ShStatus.trans_duty = Gr_ShStatus.trans_duty.subtract(Lr_MCSD.getMatinduty());
   		 Gr_ShStatus.trans_paidamt = Gr_ShStatus.trans_paidamt.subtract(Lr_MCSD.getMatpaidamt());
   		 Gr_ShStatus.trans_unit = Gr_ShStatus.trans_unit.subtract(Lr_MCSD.getMatunit());
   		 //append remaining unit to MCSD
   		 if(fsutil.gt(Lr_MCSD_remain.getOutunit(), Lr_MCSD.getMatunit())){
   			Lr_MCSD_remain.setOutrealdate(_pdate);
   			Lr_MCSD_remain.setOutseqno(Lr_MCSD_remain.getOutseqno()+1);
   			Lr_MCSD_remain.setOutunit(Lr_MCSD_remain.getOutunit().subtract(Lr_MCSD.getMatunit()));
   			Lr_MCSD_remain.setOutamt(Lr_MCSD_remain.getOutamt().subtract(Lr_MCSD.getMatoutamt()));
   			Lr_MCSD_remain.setOutamtmake(Lr_MCSD_remain.getOutamtmake().subtract(Lr_MCSD.getMatoutamtmake()));
   			// The divisor is the lot's original out units, which the matched record still carries
   			// because only in fields were changed.
   			outcost_temp = Lr_MCSD_remain.getOutcost().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP);
   			Lr_MCSD_remain.setOutcost(Lr_MCSD_remain.getOutcost().subtract(outcost_temp));
    		Lr_MCSD_remain.setOutcommbroker(Lr_MCSD_remain.getOutcommbroker().subtract(Lr_MCSD.getMatoutcommbroker()));
    		Lr_MCSD_remain.setOutcommsub(Lr_MCSD_remain.getOutcommsub().subtract(Lr_MCSD.getMatoutcommsub()));                            		           
    		Lr_MCSD_remain.setOutvatbroker(Lr_MCSD_remain.getOutvatbroker().subtract(Lr_MCSD.getMatoutvatbroker()));
    		Lr_MCSD_remain.setOutvatsub(Lr_MCSD_remain.getOutvatsub().subtract(Lr_MCSD.getMatoutvatsub()));
    		Lr_MCSD_remain.setOutduty(Lr_MCSD_remain.getOutduty().subtract(Lr_MCSD.getMatoutduty()));
    		Ex_InsMCSD1(conn,Lr_MCSD_remain);
   		 }
   		 // Leaving the loop early keeps the remainder from being offered to more lots once it
   		 // reaches zero. The cursor is closed either way.
   		 if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero)){
   	        break;
   	     }
         }
      }
      rs_mcsd.close();
   }
  }

  /**
   * Writes an lhtrd log row that copies the newly inserted htrd row, marked with action "A", old
   * flag "0" and the next log seqno. The remark names the source reference with its date formatted
   * as yyyyMMdd.
   */
  private void sbsp020_2_log_addhtrd(Connection conn,
      HTRDContent Lr_HTRD,
      String _oldreftype,
      Date _oldrefdate,
      String _oldrefno
     ) throws Exception{
	  Trace.debug("******* sbsp020_2_log_addhtrd ******");
	  int maxseqno = dblib.getMaxLogseqno(conn,"lhtrd");
	  LHTRDContent Lr_LHTRD = new LHTRDContent();
	  Lr_LHTRD.init(getGlobal());
	  Lr_LHTRD.retain(Lr_HTRD);
	  Lr_LHTRD.setLoguserid(getUserid());
	  Lr_LHTRD.setLoguserbranch(getUserbranch());
	  Lr_LHTRD.setLogsysdate(BeanUtility.getCurrentTimestamp());
	  Lr_LHTRD.setLogprogname(getProgname());
	  Lr_LHTRD.setLogeditdate(PS.KNDATE);
	  Lr_LHTRD.setLogaction("A");
      Lr_LHTRD.setLogoldflag("0");
      Lr_LHTRD.setLogseqno(maxseqno);
      Lr_LHTRD.setLogremark("Copied from -"+_oldreftype+bformat.formatDate(_oldrefdate, "yyyyMMdd")+"-"+_oldrefno);
      Lr_LHTRD.insert(conn);
  }
  
  /**
   * Picks the candidate query for ordinary matching. EC and EL transactions with a redeem date use
   * queries 7 to 10, limited to that date. Otherwise in transactions use 1 or 4 by
   * acct_share_match, and out transactions use 2, 3, 5 or 6 by acct_share_match and
   * PS.DateMatchFlag.
   */
  private ResultSet sbsp020_2_open_matchstock_selection(Connection conn,
      SubJSHContent Sub_JSH,
      String _inflag,
      String acct_share_match
    ) throws Exception{
    ResultSet rs_mcsd = null;
    Trace.debug("......sbsp020_2_open_matchstock_selection....");
    if(Sub_JSH.getRedeemdate()!=null
            && butil.isInset(Sub_JSH.getReftype(),"EC,EL")){
        if(fsutil.eq(_inflag,"1") 
        		&& fsutil.eq(acct_share_match,"1")){
            rs_mcsd = C_MATCHSTOCK7(conn,
            		Sub_JSH.getCustacct(),
                    Sub_JSH.getCustcode(),
                    Sub_JSH.getSharecode(),
                    Sub_JSH.getRedeemdate(),
                    Sub_JSH.getPurpose());
        }
        else if(fsutil.eq(_inflag,"0") 
           && fsutil.eq(acct_share_match,"1")){
          rs_mcsd = C_MATCHSTOCK8(conn,
         		  Sub_JSH.getCustacct(),
                  Sub_JSH.getCustcode(),
                  Sub_JSH.getSharecode(),
                  Sub_JSH.getRedeemdate(),
                  Sub_JSH.getPurpose());
        }
        else if(fsutil.eq(_inflag,"1") 
           && fsutil.eq(acct_share_match,"2")){
          rs_mcsd = C_MATCHSTOCK9(conn,
         		  Sub_JSH.getCustacct(),
                  Sub_JSH.getCustcode(),
                  Sub_JSH.getSharecode(),
                  Sub_JSH.getRedeemdate(),
                  Sub_JSH.getPurpose());
        }
        else if(fsutil.eq(_inflag,"0") 
           && fsutil.eq(acct_share_match,"2")){
          rs_mcsd = C_MATCHSTOCK10(conn,
         		  Sub_JSH.getCustacct(),
                 Sub_JSH.getCustcode(),
                 Sub_JSH.getSharecode(),
                 Sub_JSH.getRedeemdate(),
                 Sub_JSH.getPurpose());
        }
        else {
            // An unsupported flag pair on the redeem path is logged and aborts.
            G_msg="inflag["+_inflag+"] acctsharematch["+acct_share_match+
                    "] reftype["+Sub_JSH.getReftype()+"]";
            dumpLog(G_msg);
            abort();
        }
    }else if(fsutil.eq(_inflag,"1") 
       && fsutil.eq(acct_share_match,"1")){
        Trace.debug("//-- C_MATCHSTOCK1");
        rs_mcsd = C_MATCHSTOCK1(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
    }else if(fsutil.eq(PS.DateMatchFlag, "0") 
       && fsutil.eq(_inflag,"0") 
       && fsutil.eq(acct_share_match,"1")){
       Trace.debug(" //-- C_MATCHSTOCK2");
       rs_mcsd = C_MATCHSTOCK2(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
    }else if(fsutil.eq(PS.DateMatchFlag, "1") 
       && fsutil.eq(_inflag,"0") 
       && fsutil.eq(acct_share_match,"1")){
       Trace.debug("//-- C_MATCHSTOCK3");
       rs_mcsd = C_MATCHSTOCK3(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
    }else if(fsutil.eq(_inflag,"1") 
       && fsutil.eq(acct_share_match,"2")){
       Trace.debug("//-- C_MATCHSTOCK4");
       rs_mcsd = C_MATCHSTOCK4(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
    }else if(fsutil.eq(PS.DateMatchFlag, "0")
       && fsutil.eq(_inflag,"0")
       && fsutil.eq(acct_share_match,"2")){
       Trace.debug("//-- C_MATCHSTOCK5");
       rs_mcsd = C_MATCHSTOCK5(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
     }else if(fsutil.eq(PS.DateMatchFlag, "1") 
        && fsutil.eq(_inflag,"0") 
        && fsutil.eq(acct_share_match,"2")){
        Trace.debug(" //-- C_MATCHSTOCK6");
        rs_mcsd = C_MATCHSTOCK6(conn,
       		 Sub_JSH.getCustacct(),
             Sub_JSH.getCustcode(),
             Sub_JSH.getSharecode(),
             Sub_JSH.getPurpose());
    }else{
    	  // Here an unsupported combination is only logged, and null is returned. Both callers
    	  // treat null as having no candidates, so the whole remainder falls through to the append
    	  // step.
    	  G_msg="inflag["+_inflag+"] acctsharematch["+acct_share_match+
    		  	  "] DateMatchFlag["+PS.DateMatchFlag+"]";
    	  dumpLog(G_msg);
    }
    return rs_mcsd;
  }

  /**
   * Direct out matching: each jsm row names an open in-side lot, which is matched up to the
   * smallest of the remaining out units, the lot's in units and the jsm cap. Returns the summed
   * matched units and the summed matched in amtmake; two lots of 30 and 20 units at 300 and 210
   * give 50 and 510.
   */
  private HashMap sbsp020_2_out_directmatch_stock(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
    ) throws Exception{
  Trace.info("****** Out Direct Match Stock (sbsp020_2_out_directmatch_stock)******");
  JSMContent Lr_JSM = new JSMContent();
  Lr_JSM.init(getGlobal()); 
  //Matching
  MCSDContent Lr_MCSD= new MCSDContent();
  Lr_MCSD.init(getGlobal());
  MCSDContent Lr_MCSD_remain= new MCSDContent();
  Lr_MCSD_remain.init(getGlobal());
  BigDecimal _matunit=G_zero;
  BigDecimal _matamt=G_zero;
  
  dumpLog("In Function Out Direct Match");
   ResultSet rs_jsm = C_SelJSM2(conn, Sub_JSH.getReftype(),Sub_JSH.getRefdate(),Sub_JSH.getRefno(),Sub_JSH.getContraflag());
   while(rs_jsm.next()){
	 Lr_JSM.fetchResult(rs_jsm);
     G_msg = "Found Direct Match in JSM [" + Lr_JSM.getMatreftype() + "-" +bformat.formatDate(Lr_JSM.getMatrefdate(),"yyyyMMdd") +"-"+ Lr_JSM.getMatrefno() +"]";
     dumpLog(G_msg);
     //SearchOut
     ResultSet rs_mcsd = C_DMatchStock(conn,Sub_JSH.getCustacct(),Sub_JSH.getCustcode(),Sub_JSH.getSharecode(),Sub_JSH.getPurpose(),Lr_JSM.getMatreftype(),Lr_JSM.getMatrefdate(),Lr_JSM.getMatrefno(),"2");
     while(rs_mcsd.next()){
	  Lr_MCSD.fetchResult(rs_mcsd);
      G_msg = "Found Direct Match [" + Lr_MCSD.getIntype()+ "-" +bformat.formatDate(Lr_MCSD.getIndate(),"yyyyMMdd") +"-"+ Lr_MCSD.getInno()+"]";
      dumpLog(G_msg);
       Lr_MCSD_remain.fetchResult(rs_mcsd);
    	 Lr_MCSD.setOuttype(Sub_JSH.getReftype());
    	 Lr_MCSD.setOutdate(Sub_JSH.getRefdate());
    	 Lr_MCSD.setOutno(Sub_JSH.getRefno());
    	 Lr_MCSD.setOutseqno(Gr_ShStatus.trans_seqno);
    	 Lr_MCSD.setOutpurpose(Sub_JSH.getPurpose());
    	 Lr_MCSD.setOutcut(String.valueOf(Gr_ShStatus.trans_cutorder));
    	 Lr_MCSD.setOutrealdate(_pdate);
    	 Lr_MCSD.setOutunit(Gr_ShStatus.trans_unit);
    	 Lr_MCSD.setOutamt(Gr_ShStatus.trans_amt);
    	 Lr_MCSD.setOutamtmake(Gr_ShStatus.trans_amtmake);
    	 Lr_MCSD.setOutcost(Gr_ShStatus.trans_cost);
    	 Lr_MCSD.setOutcommbroker(Gr_ShStatus.trans_commbroker);
    	 Lr_MCSD.setOutcommsub(Gr_ShStatus.trans_commsub);
    	 Lr_MCSD.setOutvatbroker(Gr_ShStatus.trans_vatbroker);
    	 Lr_MCSD.setOutvatsub(Gr_ShStatus.trans_vatsub);
    	 Lr_MCSD.setOutduty(Gr_ShStatus.trans_duty);
         // The unit total is accumulated before any proration, so it counts exactly the units
         // written into each matched record.
         Lr_MCSD.setMatunit(Lr_MCSD.getInunit()
           .min(Lr_MCSD.getOutunit()
                   .min(Lr_JSM.getMatunit())));
         _matunit=_matunit.add(Lr_MCSD.getMatunit());
         // The earlier amounts carried on the in lot are prorated by matunit / inunit the same way
         // as the current ones.
         Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
         Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
         Lr_MCSD.setMatdate(_pdate);
         Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinamt(Lr_MCSD.getInamt()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         // The returned amount sums in-side amtmake, so post_custstock prices the out transaction
         // from the cost of the lots it consumed.
         _matamt=_matamt.add(Lr_MCSD.getMatinamtmake());
         Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
         Lr_MCSD.setMatinduty(Lr_MCSD.getInduty()
           .multiply(Lr_MCSD.getMatunit())
           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
            Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt()
              .subtract(Lr_MCSD.getIncost()
                .multiply(Lr_MCSD.getMatunit())
                .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP))
              .subtract(Lr_MCSD.getMatincommbroker())
              .subtract(Lr_MCSD.getMatinvatbroker())
              .subtract(Lr_MCSD.getMatinvatsub())
              .add(Lr_MCSD.getMatinduty()));
       if(fsutil.lt(Lr_MCSD.getMatincommsub(), G_zero)){
           Lr_MCSD.setMatincommsub(G_zero);
       }
       Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty()
         .multiply(Lr_MCSD.getMatunit())
         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
       Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost()
                .multiply(Lr_MCSD.getMatunit())
                .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
                .subtract(Lr_MCSD.getMatoutamt())
                .subtract(Lr_MCSD.getMatoutcommbroker())
                .subtract(Lr_MCSD.getMatoutvatbroker())
                .subtract(Lr_MCSD.getMatoutvatsub())
                .add(Lr_MCSD.getMatoutduty()));
       if(fsutil.lt(Lr_MCSD.getMatoutcommsub(), G_zero)){
           Lr_MCSD.setMatoutcommsub(G_zero);
       }
       //find _matcost below
       Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
           Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
           Lr_MCSD.getAccount(),
           Lr_MCSD.getSharecode(),
           Lr_MCSD.getOutpurpose(),
           Lr_MCSD.getMatunit(),
           Lr_MCSD.getMatinamtmake(),
           Lr_MCSD.getMatinvatbroker(),
           "1",Sub_JSH.getInflag()));
         Lr_MCSD.setDirect("0");
         // Any flag other than "in" or "match" keys the replacement on in fields, which this
         // method has not changed.
         Ex_UpdMCSD1(conn,Lr_MCSD,"out");
         //readjust
         Gr_ShStatus.trans_seqno = Gr_ShStatus.trans_seqno+1;
         Gr_ShStatus.trans_amt = Gr_ShStatus.trans_amt.subtract(Lr_MCSD.getMatoutamt());  
         Gr_ShStatus.trans_amtmake = Gr_ShStatus.trans_amtmake.subtract(Lr_MCSD.getMatoutamtmake());
         Gr_ShStatus.trans_cost = Gr_ShStatus.trans_cost.subtract(Gr_ShStatus.trans_cost.multiply(Lr_MCSD.getMatunit()).divide(Gr_ShStatus.trans_unit,10,RoundingMode.HALF_UP));
		 Gr_ShStatus.trans_commbroker = Gr_ShStatus.trans_commbroker.subtract(Lr_MCSD.getMatoutcommbroker());
		 Gr_ShStatus.trans_vatbroker = Gr_ShStatus.trans_vatbroker.subtract(Lr_MCSD.getMatoutvatbroker());
		 Gr_ShStatus.trans_vatsub = Gr_ShStatus.trans_vatsub.subtract(Lr_MCSD.getMatoutvatsub());
		 Gr_ShStatus.trans_duty = Gr_ShStatus.trans_duty.subtract(Lr_MCSD.getMatoutduty());
		 Gr_ShStatus.trans_paidamt = Gr_ShStatus.trans_paidamt.subtract(Lr_MCSD.getMatpaidamt());
         Gr_ShStatus.trans_unit = Gr_ShStatus.trans_unit.subtract(Lr_MCSD.getMatunit());
         //append remaining unit to MCSD
         if(fsutil.gt(Lr_MCSD_remain.getInunit(),Lr_MCSD.getMatunit())){
    	     Lr_MCSD_remain.setInrealdate(_pdate);
    	     Lr_MCSD_remain.setInseqno(Lr_MCSD_remain.getInseqno()+1);
    	     Lr_MCSD_remain.setInamt(Lr_MCSD_remain.getInamt().subtract(Lr_MCSD.getMatinamt()));
    	     Lr_MCSD_remain.setInamtmake(Lr_MCSD_remain.getInamtmake().subtract(Lr_MCSD.getMatinamtmake()));
    	     Lr_MCSD_remain.setIncost(Lr_MCSD_remain.getIncost().subtract(Lr_MCSD_remain.getIncost().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
    	     Lr_MCSD_remain.setAccumint(Lr_MCSD_remain.getAccumint().subtract(Lr_MCSD_remain.getAccumint().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
    	     Lr_MCSD_remain.setIntold(Lr_MCSD_remain.getIntold().subtract(Lr_MCSD_remain.getIntold().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
    	     Lr_MCSD_remain.setIncommbroker(Lr_MCSD_remain.getIncommbroker().subtract(Lr_MCSD.getMatincommbroker()));
    	     Lr_MCSD_remain.setIncommsub(Lr_MCSD_remain.getIncommsub().subtract(Lr_MCSD.getMatincommsub()));
    	     Lr_MCSD_remain.setInvatbroker(Lr_MCSD_remain.getInvatbroker().subtract(Lr_MCSD.getMatinvatbroker()));
    	     Lr_MCSD_remain.setInvatsub(Lr_MCSD_remain.getInvatsub().subtract(Lr_MCSD.getMatinvatsub()));
    	     Lr_MCSD_remain.setInduty(Lr_MCSD_remain.getInduty().subtract(Lr_MCSD.getMatinduty()));
    	     Lr_MCSD_remain.setInunit(Lr_MCSD_remain.getInunit().subtract(Lr_MCSD.getMatunit()));
    	     Ex_InsMCSD1(conn,Lr_MCSD_remain);
         }  
         // Stops reading candidates once the transaction has no units left; the JSM loop then
         // stops as well.
         if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero))
              break;
     }
     rs_mcsd.close();
     // Ends the jsm loop once nothing is left to match.
     if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero))
          break;
   }
   rs_jsm.close();
   HashMap _hash = new HashMap();
   _hash.put("matunit", _matunit);
   _hash.put("matamt", _matamt);
   return _hash;
  }
    
  /**
   * Ordinary out matching: open in-side lots come from the selection cursor, and rows whose
   * trimmed in type plus in purpose is not in the match set are skipped. Each accepted lot is
   * matched up to the smaller of the remaining units and its in units. Returns the same totals as
   * direct out matching.
   */
  private HashMap sbsp020_2_outmatch_stock(Connection conn,
      SubJSHContent Sub_JSH,
      Date _pdate
     ) throws Exception{
	  Trace.info("****** Out Match Stock (sbsp020_2_outmatch_stock)******");
	  //Matching
	  MCSDContent Lr_MCSD= new MCSDContent();
	  Lr_MCSD.init(getGlobal());
	  MCSDContent Lr_MCSD_remain= new MCSDContent();
	  Lr_MCSD_remain.init(getGlobal());
	  
	   String  _matching_refer=null;
	   BigDecimal _matunit=G_zero;
	   BigDecimal _matamt=G_zero;
	   //SearchOut
	   ResultSet rs_mcsd = sbsp020_2_open_matchstock_selection(conn,
	       Sub_JSH,
	       "0", //outflag
	       Gr_ShStatus.acct_share_match);
	   if (rs_mcsd!=null) {
	      while(rs_mcsd.next()){ //out
	    	 Lr_MCSD.fetchResult(rs_mcsd);
	         //read transection 
	         _matching_refer=Lr_MCSD.getIntype().trim()+Lr_MCSD.getInpurpose();
	         if(!butil.isInset(_matching_refer,Gr_ShStatus.match_set)){
	        	 continue;
	         }
	         Trace.debug("//--Check matching");
	         Lr_MCSD_remain.fetchResult(rs_mcsd);
	         // These fields are overwritten by every accepted lot, so the last lot matched decides
	         // what a later sbsp020_2_append_remain_intrans carries over.
	         G_duedate=Lr_MCSD.getDuedate();
	         G_intfromdate=Lr_MCSD.getIntfromdate();
	         G_accumint=Lr_MCSD.getAccumint();
	         G_mataccumint=Lr_MCSD.getMataccumint();
	         G_unit=Lr_MCSD.getInunit();
	      	 Lr_MCSD.setOuttype( Sub_JSH.getReftype());
	         Trace.debug("//Sub_JSH.getReftype() = "+Sub_JSH.getReftype());
	      	 Lr_MCSD.setOutdate( Sub_JSH.getRefdate());
	      	 Lr_MCSD.setOutno( Sub_JSH.getRefno());
	         Lr_MCSD.setOutseqno( Gr_ShStatus.trans_seqno);
	         Lr_MCSD.setOutpurpose( Sub_JSH.getPurpose());
	         Lr_MCSD.setOutcut( String.valueOf(Gr_ShStatus.trans_cutorder));
	         Lr_MCSD.setOutrealdate( _pdate);
	         Lr_MCSD.setOutunit( Gr_ShStatus.trans_unit);
	         Lr_MCSD.setOutamt( Gr_ShStatus.trans_amt);
	         Lr_MCSD.setOutamtmake( Gr_ShStatus.trans_amtmake);
	         Lr_MCSD.setOutcost( Gr_ShStatus.trans_cost);
	         Lr_MCSD.setOutcommbroker( Gr_ShStatus.trans_commbroker);
	         Lr_MCSD.setOutcommsub( Gr_ShStatus.trans_commsub);
	         Lr_MCSD.setOutvatbroker( Gr_ShStatus.trans_vatbroker);
	         Lr_MCSD.setOutvatsub( Gr_ShStatus.trans_vatsub);
	         Lr_MCSD.setOutduty( Gr_ShStatus.trans_duty);
	         // For example, 100 remaining out units against a lot of 30 in units match 30, and 70
	         // units go on to the next lot.
	         Lr_MCSD.setMatunit( 
	           Lr_MCSD.getInunit().min(Lr_MCSD.getOutunit()));
	         _matunit=_matunit.add(Lr_MCSD.getMatunit());
	         Lr_MCSD.setMatamtold(Lr_MCSD.getInamtold()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
	         Lr_MCSD.setMatpaidamtold(Lr_MCSD.getPaidamtold()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP)); 
	         Lr_MCSD.setMatdate( _pdate);
	         Lr_MCSD.setMatpaidamt(Lr_MCSD.getPaidamt()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         Lr_MCSD.setMatinamt(Lr_MCSD.getInamt()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         Lr_MCSD.setMatinamtmake(Lr_MCSD.getInamtmake()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         _matamt=_matamt.add(Lr_MCSD.getMatinamtmake());
	         Lr_MCSD.setMatincommbroker(Lr_MCSD.getIncommbroker()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         Lr_MCSD.setMatinvatbroker(Lr_MCSD.getInvatbroker()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         Lr_MCSD.setMatinvatsub(Lr_MCSD.getInvatsub()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	         Lr_MCSD.setMatinduty(Lr_MCSD.getInduty()
	           .multiply(Lr_MCSD.getMatunit())
	           .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP));
	            Lr_MCSD.setMatincommsub(Lr_MCSD.getMatinamt()
	              .subtract(Lr_MCSD.getIncost()
	                .multiply(Lr_MCSD.getMatunit())
	                .divide(Lr_MCSD.getInunit(),10,RoundingMode.HALF_UP))
	              .subtract(Lr_MCSD.getMatincommbroker())
	              .subtract(Lr_MCSD.getMatinvatbroker())
	              .subtract(Lr_MCSD.getMatinvatsub())
	              .add(Lr_MCSD.getMatinduty()));
	       if(fsutil.lt(Lr_MCSD.getMatincommsub(), G_zero)){
	           Lr_MCSD.setMatincommsub(G_zero);
	       }
	       Lr_MCSD.setMatoutamt(Lr_MCSD.getOutamt()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutamtmake(Lr_MCSD.getOutamtmake()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutcommbroker(Lr_MCSD.getOutcommbroker()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutvatbroker(Lr_MCSD.getOutvatbroker()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutvatsub(Lr_MCSD.getOutvatsub()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutduty(Lr_MCSD.getOutduty()
	         .multiply(Lr_MCSD.getMatunit())
	         .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP));
	       Lr_MCSD.setMatoutcommsub(Lr_MCSD.getOutcost()
	                .multiply(Lr_MCSD.getMatunit())
	                .divide(Lr_MCSD.getOutunit(),10,RoundingMode.HALF_UP)
	                .subtract(Lr_MCSD.getMatoutamt())
	                .subtract(Lr_MCSD.getMatoutcommbroker())
	                .subtract(Lr_MCSD.getMatoutvatbroker())
	                .subtract(Lr_MCSD.getMatoutvatsub())
	                .add(Lr_MCSD.getMatoutduty()));
	       if(fsutil.lt(Lr_MCSD.getMatoutcommsub(), G_zero)){
	           Lr_MCSD.setMatoutcommsub(G_zero);
	       }
	       //find _matcost below
	       Lr_MCSD.setMatcost(sbsp020_2_post_mcsm(conn,
	                  Lr_MCSD.getCustacct(),Lr_MCSD.getCustcode(),
	                  Lr_MCSD.getAccount(),
	                  Lr_MCSD.getSharecode(),
	                  Lr_MCSD.getOutpurpose(),
	                  Lr_MCSD.getMatunit(),
	                  Lr_MCSD.getMatinamtmake(),
	                  Lr_MCSD.getMatinvatbroker(),
	                  "1",Sub_JSH.getInflag()));
	         Lr_MCSD.setDirect("0");
	         // Keyed on the lot's unchanged in fields, so the open in lot is replaced by the
	         // matched record.
	         Ex_UpdMCSD1(conn,Lr_MCSD,"out");
	           //readjust
	         Gr_ShStatus.trans_seqno = Gr_ShStatus.trans_seqno+1;
	         Gr_ShStatus.trans_amt = Gr_ShStatus.trans_amt.subtract(Lr_MCSD.getMatoutamt());  
	         Gr_ShStatus.trans_amtmake = Gr_ShStatus.trans_amtmake.subtract(Lr_MCSD.getMatoutamtmake());
	         Gr_ShStatus.trans_cost = Gr_ShStatus.trans_cost.subtract(Gr_ShStatus.trans_cost.multiply(Lr_MCSD.getMatunit()).divide(Gr_ShStatus.trans_unit,10,RoundingMode.HALF_UP));
			 Gr_ShStatus.trans_commbroker = Gr_ShStatus.trans_commbroker.subtract(Lr_MCSD.getMatoutcommbroker());
			 Gr_ShStatus.trans_vatbroker = Gr_ShStatus.trans_vatbroker.subtract(Lr_MCSD.getMatoutvatbroker());
			 Gr_ShStatus.trans_vatsub = Gr_ShStatus.trans_vatsub.subtract(Lr_MCSD.getMatoutvatsub());
			 Gr_ShStatus.trans_duty = Gr_ShStatus.trans_duty.subtract(Lr_MCSD.getMatoutduty());
			 Gr_ShStatus.trans_paidamt = Gr_ShStatus.trans_paidamt.subtract(Lr_MCSD.getMatpaidamt());
	         Gr_ShStatus.trans_unit = Gr_ShStatus.trans_unit.subtract(Lr_MCSD.getMatunit());
	         //append remaining unit to MCSD
	         if(fsutil.gt(Lr_MCSD_remain.getInunit(),Lr_MCSD.getMatunit())){
	        	Trace.debug("//-- Check For Create New Record of Remain MCSD --");
	    		 Lr_MCSD_remain.setInrealdate(_pdate);
	    		 Lr_MCSD_remain.setInseqno(Lr_MCSD_remain.getInseqno()+1);
	    		 Lr_MCSD_remain.setInamt(Lr_MCSD_remain.getInamt().subtract(Lr_MCSD.getMatinamt()));
	    		 Lr_MCSD_remain.setInamtmake(Lr_MCSD_remain.getInamtmake().subtract(Lr_MCSD.getMatinamtmake()));
	    		 Lr_MCSD_remain.setIncost(Lr_MCSD_remain.getIncost().subtract(Lr_MCSD_remain.getIncost().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
	    		 Lr_MCSD_remain.setAccumint(Lr_MCSD_remain.getAccumint().subtract(Lr_MCSD_remain.getAccumint().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
	    		 Lr_MCSD_remain.setMataccumint(Lr_MCSD_remain.getMataccumint().subtract(Lr_MCSD_remain.getMataccumint().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
	    		 Lr_MCSD_remain.setIntold(Lr_MCSD_remain.getIntold().subtract(Lr_MCSD_remain.getIntold().multiply(Lr_MCSD.getMatunit()).divide(Lr_MCSD_remain.getInunit(),10,RoundingMode.HALF_UP)));
	    		 Lr_MCSD_remain.setIncommbroker(Lr_MCSD_remain.getIncommbroker().subtract(Lr_MCSD.getMatincommbroker()));
	    		 Lr_MCSD_remain.setIncommsub(Lr_MCSD_remain.getIncommsub().subtract(Lr_MCSD.getMatincommsub()));
	    		 Lr_MCSD_remain.setInvatbroker(Lr_MCSD_remain.getInvatbroker().subtract(Lr_MCSD.getMatinvatbroker()));
	    		 Lr_MCSD_remain.setInvatsub(Lr_MCSD_remain.getInvatsub().subtract(Lr_MCSD.getMatinvatsub()));
	    		 Lr_MCSD_remain.setInduty(Lr_MCSD_remain.getInduty().subtract(Lr_MCSD.getMatinduty()));
	    		 Lr_MCSD_remain.setInunit(Lr_MCSD_remain.getInunit().subtract(Lr_MCSD.getMatunit()));
	    		 Ex_InsMCSD1(conn,Lr_MCSD_remain);
	         }  
	         if(fsutil.eq(Gr_ShStatus.trans_unit,G_zero)){
	              break;
	         }
	     }
	     rs_mcsd.close();
	   }
	   HashMap _hash = new HashMap();
	   _hash.put("matunit", _matunit);
	   _hash.put("matamt", _matamt);
	   return _hash;
  }

  /**
   * Copies the first htrd row of the matched in reference under the out reference and the given
   * account, then logs the copy. When there is no such row, nothing is inserted or logged.
   */
  private void sbsp020_2_post_matchhtrl(Connection conn,
      String _matreftype,
      Date _matrefdate,
      String _matrefno,
      String _reftype,
      Date _refdate,
      String _refno,
      String _account
    ) throws Exception{
  Trace.debug("***** sbsp020_2_post_matchhtrl*****");
  
  HTRDContent Lr_HTRD= new HTRDContent();
  Lr_HTRD.init(getGlobal());
  ResultSet rs_htrd = C_SelHTRD1(conn,_matreftype,_matrefdate,_matrefno);
  if(rs_htrd!=null && rs_htrd.next()){
	Lr_HTRD.fetchResult(rs_htrd);
    Lr_HTRD.setReftype(_reftype);
    Lr_HTRD.setRefdate(_refdate);
    Lr_HTRD.setRefno(_refno);
    Lr_HTRD.setAccount(_account);
    Lr_HTRD.insert(conn);
    sbsp020_2_log_addhtrd(conn,Lr_HTRD,_matreftype,_matrefdate,_matrefno);
  }
  rs_htrd.close();
  }

  /**
   * Applies one posting to a balance row and returns the matched cost. With _inflag "1", the
   * amount is net of VAT when vat_flag is "0". fn_matflag "0" adds to positive units and both cost
   * amounts, while "1" takes units off the negative side and returns the amount. A missing row is
   * created for "0" and aborts for "1".
   */
  private BigDecimal sbsp020_2_post_mcsm(Connection conn,
      String _custacct,
      String _custcode,
      String _account,
      String _sharecode,
      String _purpose,
      BigDecimal _unit,
      BigDecimal _amt,
      BigDecimal _vat,
      String fn_matflag,
      String _inflag
    ) throws Exception{
  Trace.info("****** Post MCSM (sbsp020_2_post_mcsm)******=");

  
  MCSMContent Lr_MCSM= new MCSMContent();
  Lr_MCSM.init(getGlobal());
  BigDecimal _matcost=G_zero;
  // Both amounts start at zero so that a newly created row has defined values; a fetched row
  // overwrites them.
  Lr_MCSM.setMavgamt(G_zero);
  Lr_MCSM.setFifoamt(G_zero);
  ResultSet rs_mcsm = C_SelMCSM1(conn,_custacct,_custcode,_sharecode,_purpose);
   if(fsutil.eq(_inflag,"1")){
      //vat excluded
      if(fsutil.eq(Gr_ShStatus.vat_flag,"0")){
        _amt=_amt.subtract(_vat);
      }
      if(rs_mcsm!=null && rs_mcsm.next()){
    	Lr_MCSM.fetchResult(rs_mcsm);
    	Trace.debug("\tpositiveunit="+Lr_MCSM.getPositiveunit()+" ,_unit="+_unit+" ,fn_matflag="+fn_matflag);
        if(fsutil.eq(fn_matflag,"0")){
        	Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().add(_unit));
        	Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().add(_amt));
        	Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().add(_amt));
        }else{
           _matcost=_amt;
           Lr_MCSM.setNegativeunit(Lr_MCSM.getNegativeunit().subtract(_unit));
           if(fsutil.lt(Lr_MCSM.getNegativeunit(),G_zero)){
        	G_msg="Account No. ["+_account+"] Share Code ["+_sharecode+
                 "] Purpose ["+_purpose+"] "+"Have volume of match in MCSD But No volume of match in MCSM";
        	dumpLog(G_msg);
        	abort();
           }
        }
        // When the positive units reach zero, both cost amounts reset to zero, and negative
        // amounts are floored at zero before the row is written.
        if(fsutil.eq(Lr_MCSM.getPositiveunit(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        	Lr_MCSM.setFifoamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getMavgamt(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getFifoamt(),G_zero)){
        	Lr_MCSM.setFifoamt(G_zero);
        }
        Ex_UpdMCSM1(conn,Lr_MCSM);
      }else{
        if(fsutil.eq(fn_matflag,"0")){
        	Lr_MCSM.setCustacct(_custacct);
        	Lr_MCSM.setCustcode(_custcode);
        	Lr_MCSM.setAccount(_account);
        	Lr_MCSM.setSharecode(_sharecode);
        	Lr_MCSM.setPurpose(_purpose);
        	Lr_MCSM.setPositiveunit(_unit);
        	Lr_MCSM.setNegativeunit(G_zero);
        	Lr_MCSM.setMavgamt(_amt);
        	Lr_MCSM.setFifoamt(_amt);
        }else{
        	G_msg="Account No. ["+_account+"] Share Code ["+_sharecode+
            "] Purpose ["+_purpose+"] "+"Have volume of match in MCSD But No volume of match in MCSM";
	   		dumpLog(G_msg);
	   		abort();
        }
        if(fsutil.lt(Lr_MCSM.getMavgamt(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getFifoamt(),G_zero)){
        	Lr_MCSM.setFifoamt(G_zero);
        }
         Ex_InsMCSM1(conn,Lr_MCSM);
      }
      rs_mcsm.close();
   }else{
	  Trace.debug("//-- Out size transection ..."+
               "vatflag="+Gr_ShStatus.vat_flag);
      if(fsutil.eq(Gr_ShStatus.vat_flag,"0")){
        _amt=_amt.add(_vat);
      }
      if(rs_mcsm!=null && rs_mcsm.next()){
    	Lr_MCSM.fetchResult(rs_mcsm);
        if(fsutil.eq(fn_matflag,"0"))
        	Lr_MCSM.setNegativeunit(Lr_MCSM.getNegativeunit().add(_unit));
        else{
           // The cost is taken before positive units are reduced, because the old positive units
           // are the divisor; a row with zero positive units would fail this division.
           _matcost = Lr_MCSM.getMavgamt()
             .multiply(_unit)
             .divide(Lr_MCSM.getPositiveunit(),10,RoundingMode.HALF_UP);
           Lr_MCSM.setPositiveunit(Lr_MCSM.getPositiveunit().subtract(_unit));
           Lr_MCSM.setMavgamt(Lr_MCSM.getMavgamt().subtract(_matcost));
           Lr_MCSM.setFifoamt(Lr_MCSM.getFifoamt().subtract(_amt));
           if(fsutil.lt(Lr_MCSM.getPositiveunit(),G_zero)){
        	   G_msg="Account No. ["+_custacct+"-"+_custcode+"] Share Code ["+_sharecode+
               "] Purpose ["+_purpose+"] "+"Have volume of match in MCSD But No volume of match in MCSM";
	      		dumpLog(G_msg);
	      		abort();
           }
        }
        if(fsutil.eq(Lr_MCSM.getPositiveunit(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        	Lr_MCSM.setFifoamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getFifoamt(),G_zero)){
        	Lr_MCSM.setFifoamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getMavgamt(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        }
        Ex_UpdMCSM1(conn,Lr_MCSM);
      }else{
        // A new out-side row starts with only negative units and zero cost amounts.
        if(fsutil.eq(fn_matflag,"0")){
        	Lr_MCSM.setCustacct(_custacct);
        	Lr_MCSM.setCustcode(_custcode);
        	Lr_MCSM.setAccount(_account);
        	Lr_MCSM.setSharecode(_sharecode);
        	Lr_MCSM.setPurpose(_purpose);
        	Lr_MCSM.setPositiveunit(G_zero);
        	Lr_MCSM.setNegativeunit(_unit);
        	Lr_MCSM.setMavgamt(G_zero);
        	Lr_MCSM.setFifoamt(G_zero);
        }else{
        	G_msg="Account No. ["+_account+"] Share Code ["+_sharecode+
               "] Purpose ["+_purpose+"] "+"Have volume of match in MCSD But No volume of match in MCSM";
	      		dumpLog(G_msg);
	      		abort();
        }
        if(fsutil.lt(Lr_MCSM.getFifoamt(),G_zero)){
        	Lr_MCSM.setFifoamt(G_zero);
        }
        if(fsutil.lt(Lr_MCSM.getMavgamt(),G_zero)){
        	Lr_MCSM.setMavgamt(G_zero);
        }
        Ex_InsMCSM1(conn,Lr_MCSM);
      }
      rs_mcsm.close();
   }
   return _matcost;
  }

  /**
   * Points each jdi row of one matched lot at the out reference and the new customer. The original
   * row is deleted and reinserted with _unit units and with amt and intamt scaled by _unit over
   * its old units. When units are left over, they stay under the old keys with mat seqno + 1.
   */
  private void sbsp020_2_update_matjdi(Connection conn,
              String _custacct,
              String _custcode,
              String _matreftype,
              Date _matrefdate,
              String _matrefno,
              int _matseqno,
              String _newtype,
              Date _newdate,
              String _newno,
              int _newseqno,
              BigDecimal _unit,
              BigDecimal _amt,
              String _tocustacct,
              String _tocustcode
            ) throws Exception{
  Trace.debug("***** sbsp020_2_update_matjdi *****");
  
  JDIContent  Lr_JDI = new JDIContent();
  Lr_JDI.init(getGlobal());
  JDIContent Lr_JDI_remain = new JDIContent();
  Lr_JDI_remain.init(getGlobal()); 
  ResultSet rs_jdi = C_SelJDI1(conn,
                _custacct,
                _custcode,
                _matreftype,
                _matrefdate,
                _matrefno,
                _matseqno);
  while(rs_jdi.next()){
	 Lr_JDI.fetchResult(rs_jdi);
	 // The second copy keeps the original units, so it both scales the moved amounts and builds
	 // the remainder.
	 Lr_JDI_remain.fetchResult(rs_jdi);
     //DELETE JDI
     Ex_DelJDI1(conn,
		  	Lr_JDI.getReftype(),
		  	Lr_JDI.getRefdate(),
		  	Lr_JDI.getRefno(),
		  	Lr_JDI.getSeqno());
     Lr_JDI.setCustacct(_tocustacct);
     Lr_JDI.setCustcode(_tocustcode);
     Lr_JDI.setMatreftype(_newtype);
     Lr_JDI.setMatrefdate(_newdate);
     Lr_JDI.setMatrefno(_newno);
     Lr_JDI.setMatseqno(_newseqno);
     Lr_JDI.setUnit(_unit); 
     // For example, a 100-unit row with amt 1000 moved with _unit 40 gets 400, and the remainder
     // row keeps 60 units and 600.
     Lr_JDI.setAmt(Lr_JDI.getAmt().multiply(Lr_JDI.getUnit()).divide(Lr_JDI_remain.getUnit(),10,RoundingMode.HALF_UP));
     Lr_JDI.setIntamt(Lr_JDI.getIntamt().multiply(Lr_JDI.getUnit()).divide(Lr_JDI_remain.getUnit(),10,RoundingMode.HALF_UP));
     Lr_JDI.insert(conn);
     //append remaining jdi
     if(fsutil.gt(Lr_JDI_remain.getUnit(),Lr_JDI.getUnit())){
    	 Lr_JDI_remain.setMatseqno(Lr_JDI_remain.getMatseqno()+1);
    	 Lr_JDI_remain.setUnit(Lr_JDI_remain.getUnit().subtract(Lr_JDI.getUnit()));
    	 Lr_JDI_remain.setAmt(Lr_JDI_remain.getAmt().subtract(Lr_JDI.getAmt()));
    	 Lr_JDI_remain.setIntamt(Lr_JDI_remain.getIntamt().subtract(Lr_JDI.getIntamt()));
    	 Lr_JDI_remain.insert(conn);
	    }  
   }
   rs_jdi.close();
  }

  /**
   * Base lot query used by every candidate and lookup cursor. It reads mcsd when PS.POSTCS is 1
   * and mcpd2 otherwise, filtered by customer account, code and share.
   */
  private KnSQL SelectStr(String _custacct,
		  String _custcode,
		  String _sharecode)throws Exception{
    KnSQL knsql = new KnSQL(this);
    knsql.append( "select *  from " );
    if (PS.POSTCS==1)
    	knsql.append("mcsd ");
    else
    	knsql.append("mcpd2 ");
    knsql.append(  " where s_custacct   = ?s_custacct    " );
    knsql.append(  "   and s_custcode   = ?s_custcode    " );
    knsql.append(  "   and s_sharecode  = ?s_sharecode   " );
    knsql.setParameter("s_custacct", _custacct);
    knsql.setParameter("s_custcode", _custcode);
    knsql.setParameter("s_sharecode", _sharecode);
   return knsql;
  }
   
  @Override
  public String fetchVersion() {
    // Adds this class's revision tag to the text the parent reports.
    return super.fetchVersion() +
    	    (SBSP020S2.class + "=$Revision: FS-20131218-103040 $\n");
}

  //**** To find pledge_risk value
  public BigDecimal find_pledgerisk(Connection conn,
      String _sharecode,
      String _custacct,
      String _custcode,
      Date _pdate)throws Exception{
	// Searches for a value factor in up to six lookups, stopping at the first hit: share and
	// customer, market key and customer, then both with custcode "00000000", then both again with
	// custacct "0". If all six miss it calls abort. The market key depends on whether the share's
	// exchange market is "2".
	SharecodeContent share = slib.getSharecodeInfo(conn,_sharecode);
	String _xchgmkt = share.getXchgmkt();
    String _mktname=null;
    BigDecimal _valuefactor = BigDecimal.ZERO;
    String _custcode_tmp = "00000000";
    if(fsutil.eq(_xchgmkt,"2"))
      _mktname = "000BSDC";
    else
      _mktname = "000SET";
    _valuefactor=C_SelTPSV(conn, _sharecode,_custacct,_custcode,_pdate);
    if(_valuefactor==null){
      _valuefactor=C_SelTPSV(conn, _mktname,_custacct,_custcode,_pdate);
      if(_valuefactor==null){
        _valuefactor=C_SelTPSV(conn, _sharecode,_custacct,_custcode_tmp,_pdate);
        if(_valuefactor==null){
          _valuefactor=C_SelTPSV(conn, _mktname,_custacct,_custcode_tmp,_pdate);
          if(_valuefactor==null){
            _custacct = "0";
            _valuefactor=C_SelTPSV(conn, _sharecode,_custacct,_custcode_tmp,_pdate);
            if(_valuefactor==null){
              _valuefactor=C_SelTPSV(conn, _mktname,_custacct,_custcode_tmp,_pdate);
              if(_valuefactor==null){
           	   G_msg="Not found Share["+_sharecode+"] custacct [" + _custacct + 
           	   "] Account ["+_custcode+"] Eff.Date ["+_pdate+"] in TPSV";
  	      		dumpLog(G_msg);
  	      		abort();
              }
            }
          }
        }
      }
    }
    return _valuefactor;
  }

  //To find _cust_share_net,_acct_share_match,_margin_rate,_vat_flag
  public HashMap get_cust_status(Connection conn,
      SubJSHContent Sub_JSH,
      BigDecimal set_marginrate,
      Date _pdate
      )throws Exception{
	  // Collects the four status values post_custstock needs: the VAT flag, the share net and
	  // share match flags, and the margin rate. If any of them comes back null it logs and calls
	  // abort. The CB margin rate flag is read here because only the custacct "6" branch uses it.
	  String cb_marginrate_flag = dblib.getTCC2String(conn, "CBMARGRATEFLAG", "CB", _pdate);
	  Trace.debug( "***** get_cust_status *****");
  dumpLog("RCC");
  // Replaces the shared custlib with one bound to this customer, so that customer flag lookups
  // read this customer's data.
  custlib = new CustomerLibrary(getGlobal(),Sub_JSH.getCustcode());
  String vat_flag = custlib.getCustomerFlagString(conn,"EQUITYTRADE", "VATFLAG", null);
  if(vat_flag==null){
	   G_msg="Not Found Customer NO. ["+Sub_JSH.getCustcode()+"]";
       dumpLog(G_msg);
      abort();
  }
  SharecodeContent share = slib.getSharecodeInfo(conn,Sub_JSH.getSharecode());
  // The account library gets this connection before reading the account. The last argument to
  // getAccountData is passed as true.
  alib.setSbaConnection(conn);
  AccountContent adata = alib.getAccountData(conn,
		  Sub_JSH.getAccount(),
		  share.getXchgmkt(),
          _pdate,
          true);
  String cust_share_net = adata.getSharenetflag();
  if(cust_share_net==null){
	   G_msg = "Not Found Customer NO. ["+Sub_JSH.getAccount()+"]";
	   dumpLog(G_msg);
      abort();
  }
  String acct_share_match = adata.getSharematchflag();
  if(acct_share_match==null){
	   G_msg="["+Sub_JSH.getAccount()+"]";
	   dumpLog(G_msg);
      abort();
  }
  BigDecimal margin_rate = G_zero;
  // For custacct "6", a share that is CB marginable on _pdate gets its CB margin rate, and any
  // other share gets ONE_HUNDRED. Other account types use findMarginRate with the same date and
  // set rate.
  if (fsutil.eq(Sub_JSH.getCustacct(), "6")) {
	  if (slib.findShareCB_Marginable(conn,Sub_JSH.getSharecode(),_pdate,"1")) {
	      margin_rate = slib.findCBMarginRate(conn,Sub_JSH.getCustacct(),Sub_JSH.getCustcode(),Sub_JSH.getSharecode(),set_marginrate,_pdate,"1",cb_marginrate_flag);
	  }
	  else {
		  margin_rate = ONE_HUNDRED;
	  }
  }
  else {
	margin_rate = slib.findMarginRate(conn,Sub_JSH.getCustacct(),Sub_JSH.getCustcode(),Sub_JSH.getSharecode(),set_marginrate,_pdate,"1");
  }
  if(margin_rate==null){
	   G_msg="Account No. ["+Sub_JSH.getAccount()+
	         "] Share Code ["+Sub_JSH.getSharecode()+"] in TSM";
	   dumpLog(G_msg);
      abort();
  }
  HashMap _hash = new HashMap();
  _hash.put("cust_share_net", cust_share_net);
  _hash.put("acct_share_match", acct_share_match);
  _hash.put("margin_rate", margin_rate);
  _hash.put("vat_flag", vat_flag);
  return _hash;
  }

  /**
   * Must run before any posting: it stores the PostSystemValue, rebuilds the libraries with the
   * global bean, and prepares htulib with this unit's context and user. It also creates a fresh
   * Gr_ShStatus and loads AUTOAVGCOST.
   */
  public void initial(Connection conn,PostSystemValue _ps
    ) throws Exception{
      PS = _ps;
      custlib = new CustomerLibrary(getGlobal());
      alib = new AccountLibrary(getGlobal());
      slib= new StockLibrary(getGlobal());
  	  htulib = new HTULIB(getGlobal());
  	  // htulib gets this unit, the same PostSystemValue and the same user and branch, so its own
  	  // posting in post_custstock runs under the same settings.
  	  htulib.obtain(this);
  	  htulib.initial(conn,_ps);
  	  htulib.setUserid(getUserid());
  	  htulib.setUserbranch(getUserbranch());
      Gr_ShStatus = new CTRSTATUS ();
      prepareTCC2(conn);
  }

  //Step 4: posting the transacted record into mcsd & mcsm
  public HashMap post_custstock(Connection conn,
	  Connection refconn,
      SubJSHContent Sub_JSH,
      BigDecimal TODAY_MARGINRATE,
      Date _pdate
  ) throws Exception{
  // Loads the customer status, seeds Gr_ShStatus and records the balance before posting. In
  // transactions then match directly, then ordinarily, then append leftovers; out transactions do
  // the same on the out side. The results go to htulib.postscust_ht, and the return holds the
  // updated Sub_JSH, matched units, xdate and matched amount.
  Trace.info("****** Post Cust Stock ******");
  BigDecimal _bfpositiveunit = G_zero;
  BigDecimal _bfnegativeunit = G_zero;
  BigDecimal _bfmavgamt = G_zero;
  BigDecimal _bffifoamt = G_zero;
  //---Collect information for reply back
  Date _xdate = null;
  BigDecimal direct_matunit = G_zero;
  BigDecimal fifo_matunit = G_zero;
  BigDecimal _matamt = G_zero;
  BigDecimal fifo_matamt = G_zero;
  HashMap status_hash =  get_cust_status(conn,Sub_JSH,TODAY_MARGINRATE,_pdate);
  String cust_share_net = (String) status_hash.get("cust_share_net");
  String acct_share_match = (String) status_hash.get("acct_share_match");
  BigDecimal margin_rate = (BigDecimal) status_hash.get("margin_rate");
  String vat_flag = (String) status_hash.get("vat_flag");
  sbsp020_2_init_trstatus(conn,Sub_JSH,cust_share_net,acct_share_match,margin_rate,vat_flag);
  //--for update mcsm
  ResultSet rs_mcsm = C_SelMCSM2(conn, Sub_JSH.getCustacct(),Sub_JSH.getCustcode(), Sub_JSH.getSharecode(),Sub_JSH.getPurpose());
  if(rs_mcsm!=null && rs_mcsm.next()){
      _bfpositiveunit=rs_mcsm.getBigDecimal("s_positiveunit");
      _bfnegativeunit=rs_mcsm.getBigDecimal("s_negativeunit");
      _bfmavgamt=rs_mcsm.getBigDecimal("s_mavgamt");
      _bffifoamt=rs_mcsm.getBigDecimal("s_fifoamt");
	}else{
	  _bfpositiveunit = G_zero;
	  _bfnegativeunit = G_zero;
	  _bfmavgamt = G_zero;
	  _bffifoamt = G_zero;
	}
   if(rs_mcsm!=null) rs_mcsm.close();
   Trace.debug("Sub_JSH.getDmatchflag() ====================================== "+Sub_JSH.getDmatchflag());
   Trace.debug("Gr_ShStatus.trans_unit ====================================== "+Gr_ShStatus.trans_unit);
   HashMap out_hash = new HashMap();
   // Each later step runs only while units remain, so a transaction fully used up by direct
   // matching never reaches ordinary matching or the append.
   if(fsutil.eq(Sub_JSH.getInflag(),"1")){
      if(fsutil.eq(Sub_JSH.getDmatchflag(),"1")){
           sbsp020_2_in_directmatch_stock(conn,Sub_JSH,_pdate);
      }
      if(fsutil.gt(Gr_ShStatus.trans_unit,G_zero)){
          sbsp020_2_inmatch_stock(conn,Sub_JSH,_pdate);
          if(fsutil.gt(Gr_ShStatus.trans_unit,G_zero)){
              sbsp020_2_append_remain_intrans(conn,Sub_JSH,_pdate);
          }
       }
    }else{
        if(fsutil.eq(Sub_JSH.getDmatchflag(),"1")){
             out_hash = sbsp020_2_out_directmatch_stock(conn,Sub_JSH,_pdate);
             direct_matunit = (BigDecimal)out_hash.get("matunit");
             _matamt = (BigDecimal)out_hash.get("matamt");
        }
        if(fsutil.gt(Gr_ShStatus.trans_unit,G_zero)){
            out_hash=sbsp020_2_outmatch_stock(conn,Sub_JSH,_pdate);
            fifo_matunit=(BigDecimal)out_hash.get("matunit");
            fifo_matamt=(BigDecimal)out_hash.get("matamt");
            if(fsutil.gt(Gr_ShStatus.trans_unit,G_zero)){
               sbsp020_2_append_remain_outtrans(conn,Sub_JSH,_pdate);
          	}
   		}
   		Trace.debug("direct_matunit ==  "+direct_matunit);
   		Trace.debug("fifo_matunit ==  "+fifo_matunit);
   		// For BC, GC, TC and EC out postings, the amount becomes the total matched in amount, and
   		// avgprice becomes that total over the matched units. For example, 510 + 490 over 80 units
   		// gives 12.5. TC with AUTOAVGCOST "1" keeps its avgprice, and with no matched units the
   		// price is unchanged.
   		if(butil.isInset(Sub_JSH.getReftype(), "BC,GC,TC,EC")){
   			Sub_JSH.setAmt(_matamt.add(fifo_matamt));
   			if(fsutil.gt((direct_matunit.add(fifo_matunit)),G_zero) 
   				&& (!fsutil.eq(Sub_JSH.getReftype(), "TC")
    				|| fsutil.eq(Sub_JSH.getReftype(), "TC")&&!fsutil.eq(G_AUTOAVGCOST, "1"))){
   				Sub_JSH.setAvgprice(_matamt.add(fifo_matamt).divide((direct_matunit.add(fifo_matunit)),10,RoundingMode.HALF_UP));
   			}
   		}
    }
 //----For Update cust ----
 htulib.postscust_ht(conn,refconn,Sub_JSH.getReftype(),
		 Sub_JSH.getRefdate(),
		 Sub_JSH.getRefno(),
		 Sub_JSH.getPurpose(),
		 Sub_JSH.getCustacct(),
		 Sub_JSH.getCustcode(),
		 Sub_JSH.getAccount(),
		 Sub_JSH.getSharecode(),
		 Sub_JSH.getUnit(),
		 Sub_JSH.getUnit().multiply(Sub_JSH.getAvgprice()),
		 Sub_JSH.getAvgprice(),
		 Sub_JSH.getInflag(),
		 _bfpositiveunit,
		 _bfnegativeunit,
		 _bfmavgamt,
		 _bffifoamt,
		 _pdate);
 // xdate is always null here, since _xdate is never assigned. Sub_JSH is returned because its
 // amount and avgprice may have been changed above.
 HashMap _hash = new HashMap();
 _hash.put("Sub_JSH", Sub_JSH);
 _hash.put("matunit", direct_matunit.add(fifo_matunit));
 _hash.put("xdate", _xdate);
 _hash.put("sum_matamt", _matamt.add(fifo_matamt));
 Trace.debug("End post_custstock ......");
 return _hash;
  }

  /**
   * Applies only to BC, TC, GC and EC references on exchange markets "3" or "B". For each lot
   * matched to the reference, it moves the lot's jdi rows to the new customer, using matched in
   * amount minus matched paid amount as the amount. It also copies the in reference's htrd row
   * under the new account.
   */
  public void upd_matjdi(Connection conn,
          String _fromcustacct,
          String _fromcustcode,
          String _sharecode,
          String _reftype,
          Date _refdate,
          String _refno,
          String _tocustacct,
          String _tocustcode) throws Exception {
	  Trace.debug("***** upd_matjdi *****" );
	  MCSDContent Lr_MCSD= new MCSDContent();
	  Lr_MCSD.init(getGlobal());
	  SharecodeContent share = slib.getSharecodeInfo(conn,_sharecode);
	  String _xchgmkt = share.getXchgmkt();
	  String _toaccount=null;
	  VTACCContent vtacc = new VTACCContent();
	  if(butil.isInset(_reftype,"BC,TC,GC,EC") && butil.isInset(_xchgmkt, "3,B")){
		  // The target account is looked up once here because it is the same for every lot of this
		  // reference.
		  vtacc = alib.getVTAccountInfo(conn,_tocustacct,_tocustcode);
		  _toaccount=vtacc.getAccount();
		  ResultSet rs_mcsd = C_SelStock1(conn,_fromcustacct,_fromcustcode,_sharecode,_reftype,_refdate,_refno);
		  while(rs_mcsd.next()){
				Lr_MCSD.fetchResult(rs_mcsd);
				sbsp020_2_update_matjdi(conn,
				  Lr_MCSD.getCustacct(),
				  Lr_MCSD.getCustcode(),
				  Lr_MCSD.getIntype(),
				  Lr_MCSD.getIndate(),
				  Lr_MCSD.getInno(),
				  Lr_MCSD.getInseqno(),
				  Lr_MCSD.getOuttype(),
				  Lr_MCSD.getOutdate(),
				  Lr_MCSD.getOutno(),
				  Lr_MCSD.getOutseqno(),
				  Lr_MCSD.getMatunit(),
				  Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getMatpaidamt()),
				  _tocustacct,
				  _tocustcode);
				sbsp020_2_post_matchhtrl(conn,
				  Lr_MCSD.getIntype(),
				  Lr_MCSD.getIndate(),
				  Lr_MCSD.getInno(),
				  Lr_MCSD.getOuttype(),
				  Lr_MCSD.getOutdate(),
				  Lr_MCSD.getOutno(),
				  _toaccount);
			}
		  rs_mcsd.close();
	  }
  }

  /**
   * For each lot matched to the reference, it resets the out side to the matched in cost and
   * replaces the lot in place. On qualifying markets it also moves the lot's jdi and htrd rows.
   * Returns the summed accrued interest and the last lot's interest start date and due date.
   */
  public HashMap update_outcost(Connection conn,
        String _fromcustacct,
        String _fromcustcode,
        String _sharecode,
        String _reftype,
        Date _refdate,
        String _refno,
        BigDecimal _sumunit,
        BigDecimal _sumcost,
        String _tocustacct,
        String _tocustcode) throws Exception {
	  Trace.debug("***** update_outcost *****");
	  Date keep_mcsd_intfromdate = null;
	  Date keep_mcsd_duedate = null;
	  BigDecimal keep_mcsd_accumint = G_zero;
	  BigDecimal keep_mcsd_mataccumint = G_zero;
	  String _toaccount = null;
	  SharecodeContent share = slib.getSharecodeInfo(conn,_sharecode);
	  String _xchgmkt = share.getXchgmkt();
	  
	  G_msg="Update FIFO amt Cust["+_fromcustcode+"] "+_reftype+"-"+bformat.formatDate(_refdate,"yyyyMMdd")+"-"+_refno;
	      			dumpLog(G_msg);
	  VTACCContent vtacc = new VTACCContent();
	  MCSDContent Lr_MCSD= new MCSDContent();
	  Lr_MCSD.init(getGlobal());
	  ResultSet rs_mcsd = C_SelStock1(conn,_fromcustacct,_fromcustcode,_sharecode,_reftype,_refdate,_refno);
	  while(rs_mcsd.next()){
			Lr_MCSD.fetchResult(rs_mcsd);
			// The out amount is scaled from the matched in cost up to the lot's full out units:
			// matinamtmake 500 with 100 out units and 50 matched gives 1000. That figure also
			// becomes the out cost, and both plain out amounts go to zero.
			Lr_MCSD.setMatoutamtmake(Lr_MCSD.getMatinamtmake());
		    Lr_MCSD.setOutamtmake(Lr_MCSD.getMatoutamtmake().multiply(Lr_MCSD.getOutunit()).divide(Lr_MCSD.getMatunit(),10,RoundingMode.HALF_UP));
		    Lr_MCSD.setOutcost(Lr_MCSD.getOutamtmake());
		    Lr_MCSD.setOutamt(G_zero);
		    Lr_MCSD.setMatoutamt(G_zero);
		    // The "match" flag deletes the already matched row by its out keys, which are
		    // unchanged here, and reinserts it with the new out values.
		    Ex_UpdMCSD1(conn,Lr_MCSD,"match");
		    if(butil.isInset(_reftype, "BC,TC,GC,EC") && butil.isInset(_xchgmkt, "3,B") ){
		    	vtacc = alib.getVTAccountInfo(conn,_tocustacct,_tocustcode);
		    	_toaccount=vtacc.getAccount();
		    	sbsp020_2_update_matjdi(conn,
		    	  Lr_MCSD.getCustacct(),
		    	  Lr_MCSD.getCustcode(),
		    	  Lr_MCSD.getIntype(),
		    	  Lr_MCSD.getIndate(),
		    	  Lr_MCSD.getInno(),
		    	  Lr_MCSD.getInseqno(),
		    	  Lr_MCSD.getOuttype(),
		    	  Lr_MCSD.getOutdate(),
		    	  Lr_MCSD.getOutno(),
		    	  Lr_MCSD.getOutseqno(),
		    	  Lr_MCSD.getMatunit(),
		    	  Lr_MCSD.getMatinamt().subtract(Lr_MCSD.getMatpaidamt()),
		    	  _tocustacct,
		    	  _tocustcode);
		    	sbsp020_2_post_matchhtrl(conn,
		    	  Lr_MCSD.getIntype(),
		    	  Lr_MCSD.getIndate(),
		    	  Lr_MCSD.getInno(),
		    	  Lr_MCSD.getOuttype(),
		    	  Lr_MCSD.getOutdate(),
		    	  Lr_MCSD.getOutno(),
		    	  _toaccount);
		    }
		    // The dates come from the last lot read, while the interest figures add up across all
		    // lots of the reference.
		    keep_mcsd_intfromdate = Lr_MCSD.getIntfromdate();
		    keep_mcsd_duedate = Lr_MCSD.getDuedate();
		    keep_mcsd_accumint = keep_mcsd_accumint.add(Lr_MCSD.getAccumint());
		    keep_mcsd_mataccumint = keep_mcsd_mataccumint.add(Lr_MCSD.getMataccumint());
		}
	  rs_mcsd.close();
	  HashMap _hash = new HashMap();
	  _hash.put("intfromdate", keep_mcsd_intfromdate);
	  _hash.put("duedate", keep_mcsd_duedate);
	  _hash.put("accumint", keep_mcsd_accumint);
	  _hash.put("mataccumint", keep_mcsd_mataccumint);
	  return _hash;
  }
}
