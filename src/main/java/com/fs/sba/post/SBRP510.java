/*
 * Runs a posting pass over the JCBL and JCDD tables for a posting date (kndate). Each selected row
 * goes to an SBRP520S1 check routine, together with the customer's subledger and type from KN0001
 * and the transaction branch, marketing id and team from JCDM or from the row itself. post drives
 * the run: it builds the helper libraries and two stored-procedure calls, then uses the three
 * characters of the duetransflag property to choose which passes run (daily JCBL, monthly JCDD by
 * transaction date, monthly JCBL and JCDD by due date). Month-end dates are derived once in post
 * and kept in fields, and brp510_setGLDate reads them to choose the dates each monthly pass
 * selects.
 */
package com.fs.sba.post;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.dev.smart.db.JCBLContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.utils.FsUtility;
import com.fs.sba.postlib.KN0001;
import com.fs.sba.postlib.SBRP520S1;
import com.fs.sba.postlib.SBRP599S1;
import com.fs.sba.template.SBAPost;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

/**
 * Instance state lasts for one run. kndate must be set and setSubPost and mainPrepare called
 * before any posting method, because those methods use the helper libraries, the prepared calls
 * and the month-end fields without checking them.
 */
public class SBRP510 extends SBAPost {

/**
 * Prepared in mainPrepare and reused for every row. Each use clears the parameters, binds
 * custacct, custcode, account, xchgmkt and a date, and reads the four bf balances from outputs 6
 * to 9.
 */
private CallableStatement 		 p_cbfindbf;					
/**
 * Prepared in mainPrepare. It takes a row's four rules, its unmatched amount, havestock, the four
 * running bf balances and a date. It returns matched cash, margin, cash-avail and margin-avail
 * amounts in outputs 13 to 16.
 */
private CallableStatement 		 p_cbfindmatbal;					

/**
 * GL setting POSINTLDATEOFMONTH, loaded in post, with "0" when unset. In brp510_setGLDate, "0"
 * makes a transaction-date run on the last bank date also cover the calendar month end. Any other
 * value makes a run on the first bank date cover the previous month's end.
 */
private String G_intldateofmonth="";
/**
 * GL setting POSDUELDATEOFMONTH, loaded in post, with "0" when unset. It decides whether the
 * due-date passes get a date on the last bank date of the month ("0") or on the first (any other
 * value).
 */
private String G_intdueofmonth="";

private Date _gldate;						/* last bank date of month */
private Date _gldate2;						/* first bank date of month */

// selected dates, set by brp510_setGLDate
private Date G_selectdate;
/**
 * G_selectdate2 is read only by the transaction-date pass, as its second cdrefdate. A null
 * G_selectdate makes every monthly pass skip its query.
 */
private Date G_selectdate2;

private  Date _lastdateofmonth;				/* last date of month */

// posting libraries

private SBRP599S1 sbrp599;					
/**
 * Built in setSubPost; its chk_command_* methods receive each selected row.
 */
private SBRP520S1 sbrp520;    			
/**
 * Built in setSubPost; it returns the customer's subledger and customer type for a customer code.
 */
private KN0001 kn0001; 

public  SBRP510() { 
   super("SBRP510"); 
   setSection("SBAV"); 
   setCenterSection("REFERENCE"); 
   setGlobalSection(null); 
   setProgram("SBRP510");
}

/**
 * Command line entry point.
 */
public static void main(String[] args) {
   try {
	   // Any argument starts a run and all arguments go to mainpost. With no arguments, only the
	   // usage text is printed.
	   if (args.length > 0) {
		   SBRP510 poster = new SBRP510();
		   poster.setConnectionPool(false);
		   poster.mainpost(args);
	   } else {
		   usage();
	   }
   } catch (SQLException ex) {
       // Any failure exits with code 1 and a normal run exits with 0. SQL errors also print the
       // vendor error code.
       ex.printStackTrace(System.err);
       System.err.println("ERROR CODE : " + ex.getErrorCode());
       System.exit(1);
   } catch (Throwable ex) {
       ex.printStackTrace(System.err);
       System.exit(1);
   }
   System.exit(0);
}

/**
 * usage display
 */
public static void usage() {
	usage(SBRP510.class);
    usageInfo();
}

/**
 * usage display
 */
public static void usageInfo() {
	// Adds this program's two options after the base ones. -duetransflag is three flag characters
	// (due, trans, work) and -kndate is the posting date written as yyyymmdd.
	SBAPost.usageInfo();
	System.out.println("\t-duetransflag   NNN");
	System.out.println("\t-kndate         yyyymmdd");
}

/**
 * Select TABLE SBAV.JCBL
 */

private ResultSet C_SelJCBL1(Connection conn ,Date _pdate) throws Exception {		
	// Selects JCBL rows that carry a cash or margin rule and are either due on the date, or have
	// cbrefdate on the date and an earlier due date. Each row must have a JCDM row with the same
	// cdreftype, cdrefdate and cdrefno. The result is ordered by custacct, custcode and seqno, and
	// post_jcbl works through it in that order.
	KnSQL knsql = new KnSQL(this); 
	knsql.append("select a.* from jcbl a,jcdm b  ");
	knsql.append(" where (a.s_duedate = ?s_duedate  ");
	knsql.append(" or (a.s_cbrefdate = ?s_cbrefdate and a.s_duedate < ?s_duedate ))  ");
	knsql.append(" and (a.s_cashrule is not null or a.s_margrule is not null)  ");
	knsql.append(" and a.s_cdreftype = b.s_cdreftype  ");
	knsql.append(" and a.s_cdrefdate = b.s_cdrefdate  ");
	knsql.append(" and a.s_cdrefno   = b.s_cdrefno    ");
	knsql.append(" order by a.s_custacct,a.s_custcode,a.s_seqno  ");
	knsql.setParameter("s_duedate",_pdate);
	knsql.setParameter("s_cbrefdate",_pdate);
	return knsql.executeQuery(conn);
}	

/**
 * Select TABLE SBAV.JCBL
 */

private ResultSet C_SelJCBL11(Connection conn ,Date _pdate) throws Exception {	
	// Selects IP rows in the same date window as C_SelJCBL1 whose cd reference also has a WC row
	// in that window. The cd reference is compared as one key, built by the database fn_concat
	// function (with the configured prefix) over cdreftype, cdrefdate and cdrefno. The one _pdate
	// parameter fills every ?_pdate placeholder, outer query and subquery alike.
	String G_dbprefix = getDBPrefix();
	KnSQL knsql = new KnSQL(this);  
    knsql.append(" select * from jcbl    ");
  	knsql.append(" where (s_duedate = ?_pdate ");
  	knsql.append(" or (s_cbrefdate = ?_pdate and s_duedate < ?_pdate))   ");
  	knsql.append(" and s_cbreftype = 'IP'   ");
  	knsql.append(" and (s_cashrule is not null or s_margrule is not null)   ");
  	
  	knsql.append(" and " + G_dbprefix + "fn_concat(" + G_dbprefix + "fn_concat(s_cdreftype,s_cdrefdate),s_cdrefno) in   ");
  	knsql.append(" (select " + G_dbprefix + "fn_concat(" + G_dbprefix + "fn_concat(s_cdreftype,s_cdrefdate),s_cdrefno) from jcbl   ");
  	knsql.append(" where (s_duedate = ?_pdate   ");
  	knsql.append(" or (s_cbrefdate = ?_pdate and s_duedate < ?_pdate))   ");
  	knsql.append(" and s_cbreftype = 'WC'   ");
  	knsql.append(" and (s_cashrule is not null or s_margrule is not null))   ");
  	knsql.setParameter("_pdate",_pdate);
  	return knsql.executeQuery(conn);
}

/**
 * Select TABLE SBAV.JCDM
 */

private ResultSet C_SelJCDM_TRX(Connection conn,String _cdreftype,Date _cdrefdate,String _cdrefno) throws Exception {	
	KnSQL knsql = new KnSQL(this); 
	// Callers read only the first row. When no row matches, they keep empty strings for branch,
	// marketing id and team.
	knsql.append("select s_trxbranch,s_trxmktid,s_trxteamid from jcdm  ");
	knsql.append(" where s_cdreftype = ?s_cdreftype and s_cdrefdate = ?s_cdrefdate and s_cdrefno = ?s_cdrefno  ");
	knsql.setParameter("s_cdreftype",_cdreftype);
	knsql.setParameter("s_cdrefdate",_cdrefdate);
	knsql.setParameter("s_cdrefno",_cdrefno);
	return knsql.executeQuery(conn);
}


/**
 * Select TABLE SBAV.TCBR
 */

private ResultSet C_SelTCBR(Connection conn,String _reftype) throws Exception {	
	KnSQL knsql = new KnSQL(this); 
	// Any returned row marks the type as an error type; only its existence is checked.
	knsql.append(" select s_errcbreftype from tcbr ");
	knsql.append(" where s_errcbreftype = ?s_errcbreftype ");
	knsql.setParameter("s_errcbreftype",_reftype);
	return knsql.executeQuery(conn);
}

/**
 * Sets G_selectdate and G_selectdate2 for the month end runs.
 */

public void brp510_setGLDate(Connection conn,String _jcblflag) throws Exception{

	// Both are reset first, so a due-mode run that reaches no date assignment below leaves both
	// null.
	G_selectdate=null;	
	G_selectdate2=null;

	// On any date other than the month's first or last bank date, both dates are simply the
	// posting date, whatever the flag. Example: with the last bank date on the 29th, a run on the
	// 15th selects the 15th as both dates.
	if(!(fsutil.eq(getKndate(),_gldate)) && !(fsutil.eq(getKndate(),_gldate2)))
	{
		G_selectdate=getKndate();
		G_selectdate2=getKndate();
	}	
	else if("0".equals(_jcblflag))
	{
		// Transaction mode (flag "0"). With POSINTLDATEOFMONTH "0", a run on the last bank date
		// stretches the second date to the calendar month end. Example: kndate the 29th in a month
		// ending on the 31st gives the 29th and the 31st. C_SelTransJCDD matches exactly those two
		// cdrefdates, not the days between them.
		if("0".equals(G_intldateofmonth))  					 
		{   
			if(fsutil.eq(getKndate(),_gldate)) 
			{
				G_selectdate = getKndate();
				G_selectdate2 = _lastdateofmonth ;
			}
			else
			{
				G_selectdate = getKndate();    
				G_selectdate2 = getKndate();   
			}
		}
		else if(fsutil.eq(getKndate(),_gldate2)) 
		{	
			G_selectdate = getKndate();
			G_selectdate2 =  fsutil.getLastDateOfMonth(FsUtility.utilDateToSQLDate(butil.getBankDate(getKndate(),-1)));
		}
		else
		{
			G_selectdate = getKndate();    
			G_selectdate2 = getKndate();   
		}
	}
	else
	{
		// Due mode (any flag other than "0"). With POSDUELDATEOFMONTH "0", only a run on the last
		// bank date gets a date, from findduedate applied to the calendar month end. A run on the
		// first bank date leaves G_selectdate null, so the due passes skip.
		if("0".equals(G_intdueofmonth))  				
		{   
			if(fsutil.eq(getKndate(),_gldate)) 
			{
				G_selectdate = findduedate(conn,_lastdateofmonth);
			}
			// In due mode the second date always equals the first, and only G_selectdate is
			// queried.
			G_selectdate2 = G_selectdate;
		}
		else
		{
			// Otherwise only a run on the first bank date gets a date, from findduedate applied to
			// the bank date before kndate. A run on the last bank date then gets null.
			if(fsutil.eq(getKndate(),_gldate2)) 	
			{
				G_selectdate =  findduedate(conn,FsUtility.utilDateToSQLDate(butil.getBankDate(getKndate(),-1)));
			}
			G_selectdate2 = G_selectdate ;
		}
	}
}


/**
 * Select TABLE SBAV.JCBL by due date
 */

public ResultSet C_SelDueJCBL(Connection conn,Date _date1) throws Exception {	
	// Selects IN and IP rows due exactly on the date with a cash or margin rule. Ordering by
	// account lets post_jcblmonthly detect account changes between consecutive rows.
	KnSQL knsql = new KnSQL(this);  
    knsql.append(" select * from jcbl  ");
	knsql.append("  where s_duedate = ?s_duedate  ");
	knsql.append("    and (s_cashrule is not null or s_margrule is not null)  ");
	knsql.append("    and s_cbreftype in ('IN','IP')  ");
	knsql.append("  order by s_account,s_duedate,s_seqno  ");
	knsql.setParameter("s_duedate",_date1);
	return knsql.executeQuery(conn);
}  

/**
 * Select TABLE SBAV.JCDD by due date
 */

public ResultSet C_SelDueJCDD(Connection conn,Date _date1) throws Exception {	
	// Selects JCDD rows due on the date with a zero remaining amount and transaction type pair 1/7
	// or 6/4.
	KnSQL knsql = new KnSQL(this);  
    knsql.append(" select * from jcdd  ");
        knsql.append("  where s_duedate = ?s_duedate  ");
        knsql.append("   and ((s_transtype1 = '1' and  s_transtype2 = '7') or  ");
        knsql.append("       (s_transtype1 = '6' and  s_transtype2 = '4'))  ");
        knsql.append("   and  s_remainamt = 0  ");
        knsql.append(" order by  s_cdreftype, s_duedate, s_account  ");
        knsql.setParameter("s_duedate",_date1);
        return knsql.executeQuery(conn);
}

/**
 * Select TABLE SBAV.JCBL
 */

public ResultSet C_SelFindBF(Connection conn,String _custacct,String _custcode,String _xchgmkt,Date _duedate) throws Exception {	
	// Selects every JCBL row of one customer account, customer code and exchange market due on one
	// date, in seqno order; findbf replays them up to the row it is given. Account is not among
	// the filters here.
	KnSQL knsql = new KnSQL(this); 
	knsql.append(" select * from jcbl where  ");
	knsql.append(" s_custacct = ?s_custacct and s_custcode = ?s_custcode  ");
	knsql.append(" and s_xchgmkt = ?s_xchgmkt and s_duedate = ?s_duedate  ");
	knsql.append(" order by s_seqno  ");
	knsql.setParameter("s_custacct",_custacct);
	knsql.setParameter("s_custcode",_custcode);
	knsql.setParameter("s_xchgmkt",_xchgmkt);
	knsql.setParameter("s_duedate",_duedate);
	return knsql.executeQuery(conn);
}

/**
 * Select TABLE SBAV.JCDD (by Trx date)
 */

public ResultSet C_SelTransJCDD(Connection conn,Date _date1,Date _date2) throws Exception {	
	// Selects JCDD rows whose cdrefdate equals either date, with type pair 1/7 or 6/4. Passing the
	// same date twice selects a single day.
	KnSQL knsql = new KnSQL(this);  
            knsql.append(" select * from jcdd   ");
            knsql.append("  where (s_cdrefdate = ?_date1 or  s_cdrefdate = ?_date2)   ");
            knsql.append("    and ((s_transtype1 = '1' and s_transtype2 = '7') or   ");
            knsql.append("        (s_transtype1 = '6' and s_transtype2 = '4'))   ");
            knsql.append("  order by s_cdreftype,s_duedate,s_account   ");
            knsql.setParameter("_date1",_date1);
            knsql.setParameter("_date2",_date2);
    return knsql.executeQuery(conn);
}

/**
 * fetchVersion
 */
@Override
public String fetchVersion()
{
   // Appends this class's revision line to the base class's version text.
   return super.fetchVersion() + SBRP510.class + "=$Revision$\n";
}

/**
 * Returns the brought forward balances up to the given JCBL record.
 */

public HashMap findbf(Connection conn,JCBLContent Lr_JCBL) throws Exception {

	// The four bf values are replaced by the procedure outputs, which JDBC returns as null for SQL
	// NULL. They are passed on unchanged here, and post_jcblmonthly turns null results into zero.
	BigDecimal _bfcashbal = BigDecimal.ZERO ;		
	BigDecimal _bfmargbal = BigDecimal.ZERO ;		
	BigDecimal _bfcashavail	= BigDecimal.ZERO;		
	BigDecimal _bfmargavail	= BigDecimal.ZERO;		
	BigDecimal _matcashamt = BigDecimal.ZERO;		
	BigDecimal _matmargamt = BigDecimal.ZERO;		
	BigDecimal _matcashavail = BigDecimal.ZERO;		
	BigDecimal _matmargavail = BigDecimal.ZERO;	
	BigDecimal amount=  BigDecimal.ZERO;			
	// One content object is refilled for each replayed row.
	JCBLContent tmp_rec = new JCBLContent();

	/*
	p_cbfindbf (custacct, custcode, account, xchgmkt, duedate,
	  out bfcashbal, bfmargbal, bfcashavail, bfmargavail)
	 */

	p_cbfindbf.clearParameters(); 
	// Opening balances come from p_cbfindbf at the given row's due date, before any rows of that
	// date are replayed.
	p_cbfindbf.setString(1,Lr_JCBL.getCustacct()); 
	p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
	p_cbfindbf.setString(3,Lr_JCBL.getAccount()); 
	p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt()); 
	p_cbfindbf.setDate(5,Lr_JCBL.getDuedate()); 
	p_cbfindbf.registerOutParameter(6,Types.DECIMAL); 
	p_cbfindbf.registerOutParameter(7,Types.DECIMAL); 
	p_cbfindbf.registerOutParameter(8,Types.DECIMAL); 
	p_cbfindbf.registerOutParameter(9,Types.DECIMAL); 
	p_cbfindbf.execute();
	_bfcashbal 	= p_cbfindbf.getBigDecimal(6);
	_bfmargbal 	= p_cbfindbf.getBigDecimal(7);
	_bfcashavail = p_cbfindbf.getBigDecimal(8);
	_bfmargavail = p_cbfindbf.getBigDecimal(9);

	ResultSet rs_SelFindBF = C_SelFindBF(conn,Lr_JCBL.getCustacct(),Lr_JCBL.getCustcode(),Lr_JCBL.getXchgmkt(),Lr_JCBL.getDuedate());

	if (rs_SelFindBF != null)
	{
		while (rs_SelFindBF.next())  
		{
			tmp_rec.fetchResult(rs_SelFindBF);
			// Stops at the first row whose seqno is not below the given row's, so only earlier
			// rows on that date feed the balance and the given row itself is excluded. Example:
			// with rows 1, 2 and 3 and the given row 3, rows 1 and 2 are replayed.
			if (fsutil.ge(tmp_rec.getSeqno(),Lr_JCBL.getSeqno()))
				break;

			// Null matched amounts of the replayed row are set to zero.
			if( tmp_rec.getMatcashamt()== null ) tmp_rec.setMatcashamt(BigDecimal.ZERO);	
			if( tmp_rec.getMatmargamt()== null ) tmp_rec.setMatmargamt(BigDecimal.ZERO);	

			// The unmatched remainder is amt minus both matched amounts. Example: 1,000 with 300
			// cash and 200 margin matched leaves 500 for p_cbfindmatbal.
			amount = fsutil.minus(tmp_rec.getAmt(),tmp_rec.getMatcashamt());
			amount = fsutil.minus(amount, tmp_rec.getMatmargamt());

			/*
			p_cbfindmatbal (cbreftype, cashrule, margrule, availrule, availmargrule,
			  existbal, havestock, bfcashbal, bfmargbal, bfcashavail, bfmargavail, duedate,
			  out matcashamt, matmargamt, matcashavail, matmargavail)
			 */

			p_cbfindmatbal.clearParameters(); 
			// Each replayed row is matched against the balances built so far, so row order affects
			// the result.
			p_cbfindmatbal.setString(1,tmp_rec.getCbreftype()); 
			p_cbfindmatbal.setString(2,tmp_rec.getCashrule());
			p_cbfindmatbal.setString(3,tmp_rec.getMargrule()); 
			p_cbfindmatbal.setString(4,tmp_rec.getAvailrule()); 
			p_cbfindmatbal.setString(5,tmp_rec.getAvailmargrule()); 
			p_cbfindmatbal.setBigDecimal(6,amount); 
			p_cbfindmatbal.setString(7,tmp_rec.getHavestock()); 
			p_cbfindmatbal.setBigDecimal(8,_bfcashbal); 
			p_cbfindmatbal.setBigDecimal(9,_bfmargbal); 
			p_cbfindmatbal.setBigDecimal(10,_bfcashavail); 
			p_cbfindmatbal.setBigDecimal(11,_bfmargavail); 
			// Uses the replayed row's own due date, whereas post_jcbl and post_jcblmonthly pass
			// the posting date.
			p_cbfindmatbal.setDate(12,tmp_rec.getDuedate()); 
			p_cbfindmatbal.registerOutParameter(13,Types.DECIMAL); 
			p_cbfindmatbal.registerOutParameter(14,Types.DECIMAL); 
			p_cbfindmatbal.registerOutParameter(15,Types.DECIMAL); 
			p_cbfindmatbal.registerOutParameter(16,Types.DECIMAL); 
			p_cbfindmatbal.execute();

			Trace.debug("_matcashamt=========================" + p_cbfindmatbal.getBigDecimal(13));
			Trace.debug("_matmargamt==========================" + p_cbfindmatbal.getBigDecimal(14));
			Trace.debug("_matcashavail=========================" + p_cbfindmatbal.getBigDecimal(15));
			Trace.debug("_matmargavail=========================" + p_cbfindmatbal.getBigDecimal(16));

			// The four matched amounts are folded into the bf balances below. Each is multiplied
			// by the number formed by the characters of its rule after the first, so a rule with
			// "-1" there turns a matched 500 into -500 and "F1" keeps it 500. A null or empty rule
			// leaves its balance as it is.
			_matcashamt 	= p_cbfindmatbal.getBigDecimal(13);
			_matmargamt 	= p_cbfindmatbal.getBigDecimal(14);
			_matcashavail 	= p_cbfindmatbal.getBigDecimal(15);
			_matmargavail 	= p_cbfindmatbal.getBigDecimal(16);

			/* accumlate cash and margin balance for same transaction for bf balances */

			if (tmp_rec.getCashrule() != null && tmp_rec.getCashrule().length() != 0)
				_bfcashbal 	=	fsutil.add(_bfcashbal,
					fsutil.multiply(_matcashamt, fsutil.toBigDecimal(tmp_rec.getCashrule().substring(1))));

			if (tmp_rec.getMargrule() != null && tmp_rec.getMargrule().length() != 0)
				_bfmargbal 	=	fsutil.add(_bfmargbal,
					fsutil.multiply(_matmargamt, fsutil.toBigDecimal(tmp_rec.getMargrule().substring(1))));

			if (tmp_rec.getAvailrule() != null && tmp_rec.getAvailrule().length() != 0)
				_bfcashavail 	=	fsutil.add(_bfcashavail,
					fsutil.multiply(_matcashavail, fsutil.toBigDecimal(tmp_rec.getAvailrule().substring(1))));

			if (tmp_rec.getAvailmargrule() != null && tmp_rec.getAvailmargrule().length() != 0)
				_bfmargavail 	=   fsutil.add(_bfmargavail,
					fsutil.multiply(_matmargavail, fsutil.toBigDecimal(tmp_rec.getAvailmargrule().substring(1))));

		}
		rs_SelFindBF.close();
	}
	// The four balances are returned under the keys bfcashbal, bfmargbal, bfcashavail and
	// bfmargavail, which post_jcblmonthly reads back with casts to BigDecimal.
	HashMap res = new HashMap();

	res.put("bfcashbal",_bfcashbal); 
	res.put("bfmargbal",_bfmargbal); 
	res.put("bfcashavail",_bfcashavail); 
	res.put("bfmargavail",_bfmargavail); 
	return res;
}

/**
 * Computes the monthly due date from the CB settings.
 */

public Date findduedate(Connection conn,Date _pdate) throws Exception {

	// Reads three CB settings as of _pdate, each "1" when unset. CBMONTHINTCNDUE60 serves as a day
	// of month or as a bank-day offset, and CBMONTHDUESTATUS60 chooses how it is applied. A
	// non-numeric day setting makes Integer.parseInt throw in the branches that parse it.
	String CB_MonthIntDue60="";
	String CB_MonthIntCNDue60="";
	String CB_MonthDueStatus60="";
	Date _duedate;
	CB_MonthIntDue60   = dblib.getTCC2String(conn, "CBMONTHINTDUE60", "CB", _pdate);
	if (CB_MonthIntDue60 == null) {
		CB_MonthIntDue60 = "1";
	}
	CB_MonthIntCNDue60 = dblib.getTCC2String(conn, "CBMONTHINTCNDUE60", "CB", _pdate);
	if (CB_MonthIntCNDue60 == null) {
		CB_MonthIntCNDue60 = "1";
	}
	CB_MonthDueStatus60 = dblib.getTCC2String(conn, "CBMONTHDUESTATUS60", "CB", _pdate);
	if (CB_MonthDueStatus60 == null) {
		CB_MonthDueStatus60 = "1";
	}

	// Day setting not "0", status "0": takes the year and month of the bank date one step after
	// _pdate and puts the configured day in it. Example: _pdate the 31st, the next bank date the
	// 2nd of the following month, setting "15": the result is the 15th of that following month.
	if(!"0".equals(CB_MonthIntCNDue60)  &&  "0".equals(CB_MonthDueStatus60))
	{
		_duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));

		String _buffdate = bformat.formatDate(_duedate, "yyyyMMdd");
		int _day = BeanUtility.getDateFromYMD(_buffdate);
		int _month = BeanUtility.getMonthFromYMD(_buffdate);
		int _year = BeanUtility.getYearFromYMD(_buffdate);
		Trace.debug("_buffdate :" + _buffdate);
		Trace.debug("_day :" + _day);
		Trace.debug("_month :" + _month);
		Trace.debug("_year :" + _year);	

		_duedate = fsutil.makeDate(_year,_month,Integer.parseInt(CB_MonthIntCNDue60));

	}
	else if(!"0".equals(CB_MonthIntCNDue60)  && ("1".equals(CB_MonthDueStatus60)  ||  "3".equals(CB_MonthDueStatus60)))
	{
		// Statuses "1" and "3" build the same configured day in the month after _pdate, then
		// adjust it by bank dates.
		_duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));

		String _buffdate = bformat.formatDate(_duedate, "yyyyMMdd");
		int _day = BeanUtility.getDateFromYMD(_buffdate);
		int _month = BeanUtility.getMonthFromYMD(_buffdate);
		int _year = BeanUtility.getYearFromYMD(_buffdate);
		Trace.debug("_buffdate :" + _buffdate);
		Trace.debug("_day :" + _day);
		Trace.debug("_month :" + _month);
		Trace.debug("_year :" + _year);	

		_duedate = fsutil.makeDate(_year,_month,Integer.parseInt(CB_MonthIntCNDue60));

		// One bank date back, then one forward. If getBankDate counts bank days, this keeps a bank
		// date and moves any other date to the next bank date.
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,-1));	
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,1));	
	}
	else if(!"0".equals(CB_MonthIntCNDue60)  && ("2".equals(CB_MonthDueStatus60)  ||  "4".equals(CB_MonthDueStatus60)))
	{
		_duedate = FsUtility.utilDateToSQLDate(butil.getBankDate(_pdate,1));

		String _buffdate = bformat.formatDate(_duedate, "yyyyMMdd");
		int _day = BeanUtility.getDateFromYMD(_buffdate);
		int _month = BeanUtility.getMonthFromYMD(_buffdate);
		int _year = BeanUtility.getYearFromYMD(_buffdate);
		Trace.debug("_buffdate :" + _buffdate);
		Trace.debug("_day :" + _day);
		Trace.debug("_month :" + _month);
		Trace.debug("_year :" + _year);		

		_duedate = fsutil.makeDate(_year,_month,Integer.parseInt(CB_MonthIntCNDue60));

		// One forward, then one back: a bank date is kept and any other date moves to the previous
		// bank date.
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,1));	
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,-1));	
	}		
	else if(!"0".equals(CB_MonthIntCNDue60)  && "5".equals(CB_MonthDueStatus60)) 
	{

		// Status "5": the setting becomes a bank-day offset from the calendar month end of _pdate.
		// Example: "2" gives the second bank date after that month end.
		_duedate = fsutil.getLastDateOfMonth(_pdate);
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,Integer.parseInt(CB_MonthIntCNDue60)));	

	}
	else if("0".equals(CB_MonthIntCNDue60)  &&  "0".equals(CB_MonthDueStatus60)) 
	{
		// Day setting "0": the date comes from _pdate's own month instead of the following month.
		_duedate = fsutil.getLastDateOfMonth(_pdate);
	}
	else if("0".equals(CB_MonthIntCNDue60)  &&  ("1".equals(CB_MonthDueStatus60)  ||   "3".equals(CB_MonthDueStatus60)))
	{
		// The same back-then-forward adjustment, applied to _pdate itself.
		_duedate = _pdate;
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,-1));
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,1));			
	}
	else if("0".equals(CB_MonthIntCNDue60)  &&  ("2".equals(CB_MonthDueStatus60)  ||   "4".equals(CB_MonthDueStatus60)))
	{
		// The same forward-then-back adjustment, applied to _pdate itself.
		_duedate = _pdate;
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,1));
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,-1));			
	}
	else if("0".equals(CB_MonthIntCNDue60)  &&  "5".equals(CB_MonthDueStatus60)) 
	{
		// Here the setting is "0", so getBankDate is called on the month end with an offset of
		// zero.
		_duedate = fsutil.getLastDateOfMonth(_pdate);
		_duedate =  FsUtility.utilDateToSQLDate(butil.getBankDate(_duedate ,Integer.parseInt(CB_MonthIntCNDue60)));	
	}
	else
		_duedate = fsutil.getLastDateOfMonth(_pdate);


	// Any status outside "0" to "5" falls back to the calendar month end of _pdate.
	return _duedate;
}


 /**
	* get due flag
	*/
public String getDueflag()	{
	
	String duetransflag;
	duetransflag = getDueTransflag();
	// getDueTransflag returns "XX" for a missing or short property, which is also under three
	// characters, so every flag reads "0" and post runs no pass. Example: duetransflag "101" gives
	// dueflag "1", transflag "0" and workflag "1".
	if (duetransflag == null || duetransflag.length() < 3) {
		return "0";
	}else {
		return String.valueOf(duetransflag.charAt(0));
	}
}

/**
 * getDueTransflag <br>
 */
public String getDueTransflag() {
	String duetransflag;
	duetransflag = getProperty("duetransflag");
	// Values longer than three characters are returned whole, but the flag getters read only
	// characters 0 to 2.
	if (duetransflag == null || duetransflag.length() < 3) {
		return "XX";
	} 
	else 
	{	
		return duetransflag;
	}
}

/**
 * getInformation. <br>
 */
public String getInformation() { return "Post of SBRP510";}

/**
 * getKndate
 *
 */ 

public Date getKndate() {
	// Null until set; post then falls back to PS.KNDATE.
	return getDateProperty("kndate");
}

 /**
	* get trans flag
	*/

public String getTransflag()	{
	
	String duetransflag;
	duetransflag = getDueTransflag();
	if (duetransflag == null || duetransflag.length() < 3) {
		return "0";
	}else {		
		return String.valueOf(duetransflag.charAt(1));
	}
}

/**
 * get work flag
 *
 */
 
public String getWorkflag()	{
	
	String duetransflag;
	duetransflag = getDueTransflag();
	if (duetransflag == null || duetransflag.length() < 3) {
		return "0";
	}else {		
		return String.valueOf(duetransflag.charAt(2));
	}
}


/**
 * Returns whether the reference type is an error type.
 *
 */

public boolean is_error_cbreftype(Connection conn, String _cbreftype) throws Exception 
{
	boolean _result = false;

	// "QR" counts as an error type without a lookup. Any other type counts only if TCBR lists it.
	if( "QR".equals(_cbreftype) ) _result = true;
	else
	{
		ResultSet rs_SelTCBR = C_SelTCBR(conn,_cbreftype);
		if ( rs_SelTCBR != null && rs_SelTCBR.next()) 
		{
			_result = true;
		}
		else 
		{
			_result = false;
		}
		rs_SelTCBR.close();
	}
	return _result;
}

public void mainPrepare(Connection conn) throws Exception {
   // Both calls must be prepared before any posting method runs. The placeholder counts match the
   // 9 and 16 parameters bound in findbf and the post methods.
   p_cbfindbf = conn.prepareCall(
      "{ call p_cbfindbf(?,?,?,?,?,?,?,?,?)  }"
   );
   p_cbfindmatbal = conn.prepareCall(
      "{ call p_cbfindmatbal(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) }"
   );
}

/**
 * post routine.
 */
public int post(Connection conn, Connection refConn, String userid,String userbranch) throws Exception { 
	log("Post with user id ["+userid+"]  branch ["+userbranch+"]");
	log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
	// kndate gets its default before setSubPost, which hands it to the helper libraries as their
	// post date.
	if (getKndate() == null) {
	   setKndate(PS.KNDATE);
	}
	setSubPost(conn);
	mainPrepare(conn);
	
	Trace.debug( this , "post : SBRP510S");
	
	log("Program running in Step Post JCBL to G");
	
	// Workflag "1" (the third character of duetransflag) runs the daily JCBL pass, then the
	// close-account pass, both for the posting date.
	if("1".equals(getWorkflag()))
	{
		post_jcbl(conn,getKndate());
		post_jcblcloseaccount(conn,getKndate());
	}
	
	// The month-end fields are computed after the daily passes and before the monthly ones, which
	// read them through brp510_setGLDate.
	_lastdateofmonth = fsutil.getLastDateOfMonth(getKndate()); 
	
	G_intldateofmonth  = dblib.getTCC2String(conn, "POSINTLDATEOFMONTH", "GL", getKndate());
	if (G_intldateofmonth == null) {
		G_intldateofmonth = "0";
	}
	G_intdueofmonth  = dblib.getTCC2String(conn, "POSDUELDATEOFMONTH", "GL", getKndate());
	if (G_intdueofmonth == null) {
		G_intdueofmonth = "0";
	}
	
	Trace.debug("_lastdateofmonth :" + _lastdateofmonth);
	
	// Steps one bank date forward from the calendar month end, then one back. The result is
	// _gldate, the bank date its field comment calls the last of the month.
	_gldate   = FsUtility.utilDateToSQLDate(butil.getBankDate(_lastdateofmonth, 1));	
	_gldate   = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate, -1));	
	
	Trace.debug("_gldate :" + _gldate);
	
	// Only the year and month of _gldate are used, to build the 1st of its month.
	String _buffdate = bformat.formatDate(_gldate, "yyyyMMdd");
	int _day = BeanUtility.getDateFromYMD(_buffdate);
	int _month = BeanUtility.getMonthFromYMD(_buffdate);
	int _year = BeanUtility.getYearFromYMD(_buffdate);
	Trace.debug("_day :" + _day);
	Trace.debug("_month :" + _month);
	Trace.debug("_year :" + _year);	
	
	_gldate2 = fsutil.makeDate(_year,_month,1);	
	
	Trace.debug("_gldate2 bf :" + _gldate2);
	// Steps one bank date back from the 1st, then one forward. The result is _gldate2, the first
	// bank date of the month according to its field comment.
	_gldate2 = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate2,-1));
	_gldate2 = FsUtility.utilDateToSQLDate(butil.getBankDate(_gldate2,1));
	
	Trace.debug("_gldate2 :" + _gldate2);
	
	// Transflag "1" runs the JCDD pass by transaction date. Dueflag "1" runs the JCBL pass and
	// then the JCDD pass by due date. Both can run in one call, transaction date first.
	if("1".equals(getTransflag()))
	{
		post_jcddmonthly(conn,getKndate(),"0");	
	}
	
	if("1".equals(getDueflag()))
	{
		
		post_jcblmonthly(conn,getKndate());	
		post_jcddmonthly(conn,getKndate(),"1");	
	}
	
   log("End for Process.");
   log("Current Time : ["+BeanUtility.getCurrentTimestamp()+"]");
   // Returns 0 whenever no exception was raised.
   return 0;
}


/**
 * Post TABLE SBAV.JCBL
 */

public void post_jcbl(Connection conn ,Date _pdate) throws Exception {
	
	// One content object is refilled for each row of C_SelJCBL1.
	JCBLContent	Lr_JCBL = new JCBLContent();
	
	String _branch = "";						
	String _mktid = "";						
	String _teamid = "";						
	String _subledger = "";					
	String _custtype = "";					
	// Starts empty so the first row always triggers a balance lookup.
	String _account="";						
	
	BigDecimal _bfcashbal = BigDecimal.ZERO;
	BigDecimal _bfmargbal = BigDecimal.ZERO;
	BigDecimal _bfcashavail = BigDecimal.ZERO;
	BigDecimal _bfmargavail = BigDecimal.ZERO;
	
	BigDecimal _matcashamt = BigDecimal.ZERO;			/* matched cash amount */
	BigDecimal _matmargamt = BigDecimal.ZERO;			/* matched margin amount */
	BigDecimal _amount = BigDecimal.ZERO;				/* original amount - matched cash amount 
													 * - matched margin amount */

	Trace.debug("post_jcbl.......");
	
	ResultSet rs_SelJCBL1 = C_SelJCBL1(conn,_pdate);


	if (rs_SelJCBL1 != null){
		
		while (rs_SelJCBL1.next())  {
			
			Lr_JCBL.fetchResult(rs_SelJCBL1);
         
         	// Subledger and customer type are looked up through KN0001 by customer code for every
         	// row, with no caching here.
         	_subledger = kn0001.kn_cust_sublg(conn,Lr_JCBL.getCustcode());
         	_custtype = kn0001.kn_cust_custtype(conn,Lr_JCBL.getCustcode());
         	// Reset for each row, so a row without a JCDM match posts with empty branch, marketing
         	// id and team.
         	_branch = "";
         	_mktid = "";
         	_teamid = "";
         	
         	ResultSet rs_SelJCDM_TRX = C_SelJCDM_TRX(conn,Lr_JCBL.getCdreftype(),Lr_JCBL.getCdrefdate(),Lr_JCBL.getCdrefno());
         	if(rs_SelJCDM_TRX != null){
         		if( rs_SelJCDM_TRX.next())
			{
				_branch = rs_SelJCDM_TRX.getString("s_trxbranch");
				_mktid = rs_SelJCDM_TRX.getString("s_trxmktid");
				_teamid = rs_SelJCDM_TRX.getString("s_trxteamid");
		         }
         	}

			Trace.debug("rs_SelJCDM_TRX :" 
					+ "_branch[" + _branch 
					+ "] _mktid[" + _mktid
					+ "] _teamid[" + _teamid + "]" );

         	rs_SelJCDM_TRX.close();
         	
			
			Trace.debug("_account[" + _account 
					+ "] Lr_JCBL.getAccount[" + Lr_JCBL.getAccount() + "]" );
         	
         	// Balances are fetched again only when the account differs from the previous row's.
         	// Consecutive rows of the same account share running balances, which are updated at
         	// the end of the loop.
         	if(!(_account.equals(Lr_JCBL.getAccount())))
         	{
         	// bf balance of the account as at the posting date
         	p_cbfindbf.clearParameters(); 
         	p_cbfindbf.setString(1,Lr_JCBL.getCustacct()); 
         	p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
         	p_cbfindbf.setString(3,Lr_JCBL.getAccount()); 
         	p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
         	// Balance as at the posting date, whereas findbf starts from a row's due date.
         	p_cbfindbf.setDate(5, _pdate); 
         	p_cbfindbf.registerOutParameter(6,Types.DECIMAL); 
         	p_cbfindbf.registerOutParameter(7,Types.DECIMAL); 
         	p_cbfindbf.registerOutParameter(8,Types.DECIMAL); 
         	p_cbfindbf.registerOutParameter(9,Types.DECIMAL); 
         	p_cbfindbf.execute();
         	_bfcashbal = p_cbfindbf.getBigDecimal(6);
         	_bfmargbal = p_cbfindbf.getBigDecimal(7);
         	_bfcashavail = p_cbfindbf.getBigDecimal(8);
         	_bfmargavail = p_cbfindbf.getBigDecimal(9);
			
			Trace.debug("_bfcashbal : " + _bfcashbal );
			Trace.debug("_bfmargbal : " + _bfmargbal );
			Trace.debug("_bfcashavail : " + _bfcashavail );
			Trace.debug("_bfmargavail : " + _bfmargavail );
         	
         	// SQL NULL outputs become zero, so the p_cbfindmatbal inputs and the later additions
         	// have values.
         	if( _bfcashbal == null) 	_bfcashbal	 = BigDecimal.ZERO;	
         	if( _bfmargbal == null) 	_bfmargbal = BigDecimal.ZERO;		
         	if( _bfcashavail == null) 	_bfcashavail = BigDecimal.ZERO;	
         	if( _bfmargavail == null) 	_bfmargavail = BigDecimal.ZERO;
			
         	_account = Lr_JCBL.getAccount();
         	}
         	
         	// Null matched amounts on the row are set to zero in the content object before the
         	// remainder is computed.
         	if(Lr_JCBL.getMatcashamt()== null ) 			Lr_JCBL.setMatcashamt(BigDecimal.ZERO);
         	if(Lr_JCBL.getMatmargamt()== null ) 			Lr_JCBL.setMatmargamt(BigDecimal.ZERO);
         	_amount = fsutil.minus(Lr_JCBL.getAmt(),Lr_JCBL.getMatcashamt());
         	_amount = fsutil.minus(_amount , Lr_JCBL.getMatmargamt() );

         	
         	/*
         	 * p_cbfindmatbal (cbreftype, cashrule, margrule, availrule,
         	 * availmargrule, existbal, havestock, bfcashbal, bfmargbal, bfcashavail,
         	 * bfmargavail, duedate, out matcashamt, matmargamt, matcashavail,
         	 * matmargavail)
         	 */

	
         	p_cbfindmatbal.clearParameters(); 
         	p_cbfindmatbal.setString(1,Lr_JCBL.getCbreftype()); 
         	p_cbfindmatbal.setString(2,Lr_JCBL.getCashrule()); 
         	p_cbfindmatbal.setString(3,Lr_JCBL.getMargrule()); 
         	p_cbfindmatbal.setString(4,Lr_JCBL.getAvailrule()); 
         	p_cbfindmatbal.setString(5,Lr_JCBL.getAvailmargrule());
         	p_cbfindmatbal.setBigDecimal(6,_amount); 
         	p_cbfindmatbal.setString(7,Lr_JCBL.getHavestock());
         	p_cbfindmatbal.setBigDecimal(8,_bfcashbal); 
         	p_cbfindmatbal.setBigDecimal(9,_bfmargbal); 
         	p_cbfindmatbal.setBigDecimal(10,_bfcashavail); 
         	p_cbfindmatbal.setBigDecimal(11,_bfmargavail);
         	p_cbfindmatbal.setDate(12, _pdate); 
         	p_cbfindmatbal.registerOutParameter(13,Types.DECIMAL); 
         	p_cbfindmatbal.registerOutParameter(14,Types.DECIMAL); 
         	p_cbfindmatbal.registerOutParameter(15,Types.DECIMAL); 
         	p_cbfindmatbal.registerOutParameter(16,Types.DECIMAL);  
         	p_cbfindmatbal.execute();
         	
         	Trace.debug("_matcashamt=========================" + p_cbfindmatbal.getBigDecimal(13));
			Trace.debug("_matmargamt==========================" + p_cbfindmatbal.getBigDecimal(14));
			Trace.debug("_matcashavail=========================" + p_cbfindmatbal.getBigDecimal(15));
			Trace.debug("_matmargavail=========================" + p_cbfindmatbal.getBigDecimal(16));
						
         	_matcashamt  = p_cbfindmatbal.getBigDecimal(13);
         	_matmargamt  = p_cbfindmatbal.getBigDecimal(14);
         	
         	// Rows whose type is an error type, IN or IP are matched and move the running
         	// balances, but no check routine is called for them. Every other type goes to
         	// chk_command_jcbl with the matched cash and margin amounts.
         	if( !(is_error_cbreftype(conn,Lr_JCBL.getCbreftype() ))
         			&& ! ("IN".equals(Lr_JCBL.getCbreftype()))
         			&&	! ("IP".equals(Lr_JCBL.getCbreftype())))
         	{
         		sbrp520.chk_command_jcbl(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,
         									_matcashamt,_matmargamt,"JCBL",Lr_JCBL,BigDecimal.ZERO);
         	}
         	
         	/* bf balance calculation */
         	
         	if(fsutil.gt(_matcashamt,BigDecimal.ZERO) && fsutil.eq(Lr_JCBL.getDuedate(),_pdate) && Lr_JCBL.getCashrule().length() != 0)
         	{
         		Trace.debug("Cash Rule :" + String.valueOf(Lr_JCBL.getCashrule().charAt(1)));
			
         		if(!"-".equals(String.valueOf(Lr_JCBL.getCashrule().charAt(1))))
         			_bfcashbal  =  fsutil.add(_bfcashbal,_matcashamt);
         		else
         			_bfcashbal  =  fsutil.minus(_bfcashbal,_matcashamt);
         	}
         	
         	// The margin balance follows the same rule, using the margin rule's second character.
         	// The cash and margin available balances are not moved in this loop.
         	if(fsutil.gt(_matmargamt,BigDecimal.ZERO) && fsutil.eq(Lr_JCBL.getDuedate(),_pdate) && Lr_JCBL.getMargrule().length() != 0)
         	{
			Trace.debug("Margrule :" + String.valueOf(Lr_JCBL.getMargrule().charAt(1)));

			if(!"-".equals(String.valueOf(Lr_JCBL.getMargrule().charAt(1))))
				_bfmargbal  =  fsutil.add(_bfmargbal,_matmargamt);
			else
				_bfmargbal  =  fsutil.minus(_bfmargbal,_matmargamt);
         	}   
         	/*end of bf balance calculation*/
		}
		rs_SelJCBL1.close();
	}
}


/**
 * Post close account records of TABLE SBAV.JCBL
 */
public void post_jcblcloseaccount(Connection conn ,Date _pdate) throws Exception {
	JCBLContent	Lr_JCBL = new JCBLContent();
	String _branch = "";						
	String _mktid = "";						
	String _teamid = "";						
	String _subledger = "";					
	String _custtype = "";					
	
	// The rows are IP entries whose cd reference also has a WC entry in the same date window.
	ResultSet rs_SelJCBL11 = C_SelJCBL11(conn,_pdate);
	if (rs_SelJCBL11 != null)
	{
		while (rs_SelJCBL11.next()  ) 
		{  
         Lr_JCBL.fetchResult(rs_SelJCBL11);
         
         _subledger = kn0001.kn_cust_sublg(conn,Lr_JCBL.getCustcode());
         _custtype = kn0001.kn_cust_custtype(conn,Lr_JCBL.getCustcode());  
         
         ResultSet rs_SelJCDM_TRX = C_SelJCDM_TRX(conn,Lr_JCBL.getCdreftype(),Lr_JCBL.getCdrefdate(),Lr_JCBL.getCdrefno());
        
         _branch = "";
         _mktid = "";
         _teamid = "";
         if( rs_SelJCDM_TRX != null && rs_SelJCDM_TRX.next())
         {
		_branch = rs_SelJCDM_TRX.getString("s_trxbranch");
		_mktid = rs_SelJCDM_TRX.getString("s_trxmktid");
		_teamid = rs_SelJCDM_TRX.getString("s_trxteamid");
         }         
         rs_SelJCDM_TRX.close();
         	
         	// Only IP rows go to chk_command_jcblcloseaccount, and this pass computes no balances.
         	if( "IP".equals(Lr_JCBL.getCbreftype()))
         	{
         		sbrp520.chk_command_jcblcloseaccount(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,
         									"JCBL",Lr_JCBL,BigDecimal.ZERO);
         	}
		}    rs_SelJCBL11.close();
	}
}


/**
 * Monthly post of TABLE SBAV.JCBL by due date
 */

public void post_jcblmonthly(Connection conn ,Date _pdate) throws Exception {
	
	JCBLContent	Lr_JCBL = new JCBLContent();
	
	String _branch = "";
	String _mktid = "";
	String _teamid = "";
	String _subledger = "";
	String _custtype = "";
	String _account="";
	
	BigDecimal _bfcashbal = BigDecimal.ZERO;
	BigDecimal _bfmargbal = BigDecimal.ZERO;
	BigDecimal _bfcashavail = BigDecimal.ZERO;
	BigDecimal _bfmargavail = BigDecimal.ZERO;
	
	BigDecimal _matcashamt = BigDecimal.ZERO;
	BigDecimal _matmargamt = BigDecimal.ZERO;
	BigDecimal amount=  BigDecimal.ZERO;

	String prg_msg1="Begin Cal Monthly by Duedate";

	Trace.debug(prg_msg1);

	// Due mode: sets G_selectdate by the month-end rules, which can leave it null.
	brp510_setGLDate(conn,"1");

  	
	// The dueflag is tested again here, so calling this method directly does nothing unless
	// duetransflag starts with "1".
	if	("1".equals(getDueflag()) && G_selectdate!=null)
	{
		ResultSet rs_SelDueJCBL = C_SelDueJCBL(conn,G_selectdate);
	
		if (rs_SelDueJCBL != null)
		{
			while (rs_SelDueJCBL.next()  ) 
			{
				Lr_JCBL.fetchResult(rs_SelDueJCBL);
				_subledger = kn0001.kn_cust_sublg(conn,Lr_JCBL.getCustcode());
				_custtype = kn0001.kn_cust_custtype(conn,Lr_JCBL.getCustcode());
			
				_branch = "";
				_mktid = "";
				_teamid = "";
				ResultSet rs_SelJCDM_TRX = C_SelJCDM_TRX(conn,Lr_JCBL.getCdreftype(),Lr_JCBL.getCdrefdate(),Lr_JCBL.getCdrefno());
								
				if(rs_SelJCDM_TRX != null){ 
					if( rs_SelJCDM_TRX.next())
					{
						_branch = rs_SelJCDM_TRX.getString("s_trxbranch");
						_mktid = rs_SelJCDM_TRX.getString("s_trxmktid");
						_teamid = rs_SelJCDM_TRX.getString("s_trxteamid");
					}
				}
				rs_SelJCDM_TRX.close();
					
				// Balances are reset for each account. This relies on C_SelDueJCBL ordering rows
				// by account.
				if(!(_account.equals(Lr_JCBL.getAccount())))
				{
					String buff_duedate = bformat.formatDate(Lr_JCBL.getDuedate(), "yyyyMMdd");
					String buff_pdate = bformat.formatDate(_pdate, "yyyyMMdd");

					int month_duedate = BeanUtility.getMonthFromYMD(buff_duedate);
					int month_pdate = BeanUtility.getMonthFromYMD(buff_pdate);

					// When the row falls due in the posting date's month, findbf starts at the due
					// date and replays that date's earlier rows. Otherwise p_cbfindbf alone gives
					// the balance at the due date. Only the month numbers are compared.
					if(month_duedate == month_pdate)
					{
						HashMap res = new HashMap();
						res = findbf(conn,Lr_JCBL);

						_bfcashbal    = (BigDecimal)res.get("bfcashbal");
						_bfmargbal    = (BigDecimal)res.get("bfmargbal");
						_bfcashavail  = (BigDecimal)res.get("bfcashavail");
						_bfmargavail  = (BigDecimal)res.get("bfmargavail");
					}
					else
					{
						p_cbfindbf.clearParameters();
						p_cbfindbf.setString(1,Lr_JCBL.getCustacct());
						p_cbfindbf.setString(2,Lr_JCBL.getCustcode());
						p_cbfindbf.setString(3,Lr_JCBL.getAccount());
						p_cbfindbf.setString(4,Lr_JCBL.getXchgmkt());
						p_cbfindbf.setDate(5,Lr_JCBL.getDuedate());  
						p_cbfindbf.registerOutParameter(6,Types.DECIMAL);
						p_cbfindbf.registerOutParameter(7,Types.DECIMAL);
						p_cbfindbf.registerOutParameter(8,Types.DECIMAL);
						p_cbfindbf.registerOutParameter(9,Types.DECIMAL);
						p_cbfindbf.execute();
						_bfcashbal     = p_cbfindbf.getBigDecimal(6);
						_bfmargbal     = p_cbfindbf.getBigDecimal(7);
						_bfcashavail   = p_cbfindbf.getBigDecimal(8);
						_bfmargavail   = p_cbfindbf.getBigDecimal(9);
					}


					// findbf and p_cbfindbf can both yield null, so all four balances are zeroed
					// before use.
					if( _bfcashbal == null) 	_bfcashbal	 = BigDecimal.ZERO;	
					if( _bfmargbal == null) 	_bfmargbal = BigDecimal.ZERO;		
					if( _bfcashavail == null) 	_bfcashavail = BigDecimal.ZERO;	
					if( _bfmargavail == null) 	_bfmargavail = BigDecimal.ZERO;

					_account = Lr_JCBL.getAccount();
				}

				if(Lr_JCBL.getMatcashamt()== null ) 			Lr_JCBL.setMatcashamt(BigDecimal.ZERO);
				if(Lr_JCBL.getMatmargamt()== null ) 			Lr_JCBL.setMatmargamt(BigDecimal.ZERO);
				amount = fsutil.minus(Lr_JCBL.getAmt(),Lr_JCBL.getMatcashamt());
				amount = fsutil.minus(amount, Lr_JCBL.getMatmargamt() );

				
				p_cbfindmatbal.clearParameters();
				p_cbfindmatbal.setString(1,Lr_JCBL.getCbreftype());
				p_cbfindmatbal.setString(2,Lr_JCBL.getCashrule());
				p_cbfindmatbal.setString(3,Lr_JCBL.getMargrule());
				p_cbfindmatbal.setString(4,Lr_JCBL.getAvailrule());
				p_cbfindmatbal.setString(5,Lr_JCBL.getAvailmargrule());
				p_cbfindmatbal.setBigDecimal(6,amount);
				p_cbfindmatbal.setString(7,Lr_JCBL.getHavestock());
				p_cbfindmatbal.setBigDecimal(8,_bfcashbal);
				p_cbfindmatbal.setBigDecimal(9,_bfmargbal);
				p_cbfindmatbal.setBigDecimal(10,_bfcashavail);
				p_cbfindmatbal.setBigDecimal(11,_bfmargavail); 
				// Matching uses the posting date, not the row's due date.
				p_cbfindmatbal.setDate(12, _pdate); 
				p_cbfindmatbal.registerOutParameter(13,Types.DECIMAL);
				p_cbfindmatbal.registerOutParameter(14,Types.DECIMAL);
				p_cbfindmatbal.registerOutParameter(15,Types.DECIMAL);
				p_cbfindmatbal.registerOutParameter(16,Types.DECIMAL);
				p_cbfindmatbal.execute();
			
				Trace.debug("_matcashamt=========================" + p_cbfindmatbal.getBigDecimal(13));
				Trace.debug("_matmargamt==========================" + p_cbfindmatbal.getBigDecimal(14));
				Trace.debug("_matcashavail=========================" + p_cbfindmatbal.getBigDecimal(15));
				Trace.debug("_matmargavail=========================" + p_cbfindmatbal.getBigDecimal(16));
			
				_matcashamt  = p_cbfindmatbal.getBigDecimal(13);
				_matmargamt  = p_cbfindmatbal.getBigDecimal(14);
			
			
				// Every selected row goes to chk_command_jcblmthlydue; no error-type, IN or IP
				// filter applies in this pass.
				sbrp520.chk_command_jcblmthlydue(conn,_pdate,_subledger,_custtype,_branch,_mktid,_teamid,
					_matcashamt,_matmargamt,"JCBL",Lr_JCBL,BigDecimal.ZERO);
					
			
		
				// Unlike post_jcbl, the running balances move without comparing the due date to
				// the posting date, since every row here is due on G_selectdate.
				if(fsutil.gt(_matcashamt,BigDecimal.ZERO) && Lr_JCBL.getCashrule().length() != 0)
				{
					if(!"-".equals(String.valueOf(Lr_JCBL.getCashrule().charAt(1))))
						_bfcashbal  =  fsutil.add(_bfcashbal,_matcashamt);
					else
						_bfcashbal  =  fsutil.minus(_bfcashbal,_matcashamt);
				}
				if(fsutil.gt(_matmargamt,BigDecimal.ZERO) && Lr_JCBL.getMargrule().length() != 0)
				{
					if(!"-".equals(String.valueOf(Lr_JCBL.getMargrule().charAt(1))))
						_bfmargbal  =  fsutil.add(_bfmargbal,_matmargamt);
					else
						_bfmargbal  =  fsutil.minus(_bfmargbal,_matmargamt);
				}   
				/*end of bf balance calculation*/     	 
			}
			rs_SelDueJCBL.close();
		}             
	}

	prg_msg1="End Cal Monthly by Duedate";
	Trace.debug(prg_msg1);

}


/**
 * Monthly post of TABLE SBAV.JCDD
 */

public void post_jcddmonthly(Connection conn ,Date _pdate,String _dueflag) throws Exception {
	
	JCDDContent	Lr_JCDD = new JCDDContent();
	
	String _branch = "";
	String _mktid = "";
	String _teamid = "";
	String _subledger = "";
	String _custtype = "";

	String prg_msg1 = "";

	// The flag picks both the date mode and the query. "0" selects by cdrefdate over G_selectdate
	// and G_selectdate2, and "1" selects by due date over G_selectdate only.
	if("0".equals(_dueflag))
		brp510_setGLDate(conn,"0");
	else	  
		brp510_setGLDate(conn,"1");

	if	("0".equals(_dueflag) && G_selectdate!=null)
	{
		prg_msg1="Begin Cal Monthly by Transdate";
		Trace.debug(prg_msg1);

		ResultSet rs_SelTransJCDD = C_SelTransJCDD(conn,G_selectdate,G_selectdate2);	

		if (rs_SelTransJCDD != null)
		{
		
			while (rs_SelTransJCDD.next()  )  
			{
				Lr_JCDD.fetchResult(rs_SelTransJCDD);
				_subledger = kn0001.kn_cust_sublg(conn,Lr_JCDD.getCustcode());
				// Customer type and the transaction branch, marketing id and team come from the
				// JCDD row itself, not from KN0001 or JCDM.
				_custtype = Lr_JCDD.getCusttype();
			
				_branch = Lr_JCDD.getTrxbranch() ;
				_mktid = Lr_JCDD.getTrxmktid() ;
				_teamid = Lr_JCDD.getTrxteamid() ;
			
				// The check routine receives kndate, not _pdate. post passes kndate as _pdate, so
				// within a run they agree.
				sbrp520.chk_command_jcddmthlytran(conn,getKndate(),_subledger,_custtype,_branch,_mktid,_teamid,
										"JCDD",Lr_JCDD);
			}
			rs_SelTransJCDD.close();
		}
		prg_msg1="End Cal JCDD Monthly by Transdate";

	}
	else if ("1".equals(_dueflag)  && G_selectdate!=null)
	{
		prg_msg1="Begin Cal Monthly by JCDD Duedate ";

		Trace.debug(prg_msg1);

		ResultSet rs_SelDueJCDD = C_SelDueJCDD(conn,G_selectdate);

		if (rs_SelDueJCDD != null){
			while(rs_SelDueJCDD.next()){
				Lr_JCDD.fetchResult(rs_SelDueJCDD);
            	_subledger = kn0001.kn_cust_sublg(conn, Lr_JCDD.getCustcode());
               	_custtype = Lr_JCDD.getCusttype();

                _branch = Lr_JCDD.getTrxbranch();
                _mktid = Lr_JCDD.getTrxmktid();
                _teamid = Lr_JCDD.getTrxteamid();
			
            	sbrp520.chk_command_jcddmthlydue(conn,getKndate(),_subledger,_custtype,_branch,_mktid,_teamid,
                                        "JCDD",Lr_JCDD);
         	}
			rs_SelDueJCDD.close();
		}
		
		prg_msg1="End Cal JCDD Monthly by Duedate ";
	}
		
  	// With no date selected, or a flag other than "0" or "1", nothing is queried and the empty
  	// message is traced.
  	Trace.debug(prg_msg1);

}

 /**
		* set due flag
	*/
public void setDueflag(String dueflag)
{
	setProperty("dueflag",dueflag); 
}

 /**
	* setDueTransflag
	*/
public void setDueTransflag(String duetransflag)
{
	// getDueflag, getTransflag and getWorkflag read their characters from this property.
	setProperty("duetransflag",duetransflag); 
}

/**
 * set kndate
 *
 */
public void setKndate(Date postdate) 
{
	// Stores the Date object directly in the properties map, where getKndate reads it back.
	getProperties().put("kndate",postdate);
}

/**
 * set kndate
 *
 */ 

public void setKndate(String kndate)
{
	// Parses the text as a SQL date and stores it through the Date overload.
	setKndate(butil.parseSQLDate(kndate));
}

/**
 * initSubClass.
 *
 */
 
public void setSubPost(Connection privateConnection) throws Exception 
{

	// Each helper receives this program's context through obtain before initial. SBRP599S1 and
	// SBRP520S1 also take kndate, the program name and the user, so kndate must be set before this
	// call.
	kn0001 = new KN0001(getGlobal());
	kn0001.obtain(this);
   	kn0001.initial(privateConnection, PS);
   	
	sbrp599 = new SBRP599S1(getGlobal());
	sbrp599.obtain(this);
	sbrp599.setPostdate(getKndate());
	sbrp599.setProgname(getProgram());
	sbrp599.setUserid(getUserid());
	sbrp599.setUserbranch(getUserbranch());
	sbrp599.initial(privateConnection, PS);

	sbrp520 = new SBRP520S1(getGlobal());
	sbrp520.obtain(this);
	sbrp520.setPostdate(getKndate());
	sbrp520.setProgname(getProgram());
	sbrp520.setUserid(getUserid());
	sbrp520.setUserbranch(getUserbranch());
	sbrp520.initial(privateConnection, PS);
}
 /**
	* set trans flag
	*/
public void setTransflag(String transflag)
{
	setProperty("transflag",transflag); 
}


 /**
	* set work flag
	*/
public void setWorkflag(String workflag)
{
	setProperty("workflag",workflag); 
}


}
