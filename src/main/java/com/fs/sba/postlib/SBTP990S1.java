/*
 * Posts month-end interest into JCDD and then raises the follow-on documents for the same month.
 * post_netmonthly_interest first checks that the run date falls in the month-end window. It then
 * reads JMI margin-interest rows ('IN') through post_jmi2jcdd and JPI interest rows ('IP') through
 * post_jpi2jcdd, both keyed by the last day of the month. After that, SBTP011S6 generates customer
 * CN/DN and SBTP410S1 generates MCQ. JPI rows go through sbtp990_create_IP_jcdd, which adds to an
 * open JCDD row for the same reference or inserts one with the year-9999 placeholder settlement
 * date. initial must run first, because it sets PS, builds the three helper units and loads the
 * per-group CN periods; G_IntFirstDate is written by sbtp990_checkIntGenCN and read by the
 * single-account repost queries.
 */
package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CustomerNameContent;
import com.fs.dev.smart.db.JCDDContent;
import com.fs.dev.smart.db.JMIContent;
import com.fs.dev.smart.db.JPIContent;
import com.fs.dev.smart.db.TRXContent;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.CustomerLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Monthly Process Net Monthly Interest
 * <p>
 * post_netmonthly_interest calls post_jmi2jcdd and post_jpi2jcdd
 * <p>
 * then calls sbtp011.maingencustcndn to gen CN DN
 * <p>
 * then calls sbtp410.genarateMCQ to gen MCQ
 * <p>
 */

public class SBTP990S1 extends SBAPostUnit {
	// ############## class library ##############
	private AccountLibrary       		alib 		 = new AccountLibrary();
	private CustomerLibrary      		custlib 	 = new CustomerLibrary();
	/**
	 * Customer lookup result, overwritten by each getCustomerNameInfo call in
	 * sbtp990_create_IP_jcdd, post_jmi2jcdd and post_netmonthly_interest; only its customer type
	 * is read, right after each lookup.
	 */
	private CustomerNameContent  		cust 		 = null;
	/**
	 * Helper units built in initial, so they are null until initial has run. sbtp011_6 generates
	 * the customer CN/DN, post_mcq the MCQ, and sbtp980 receives summed JPI rows through
	 * net_fifo_monthly_interest for customers whose NETOFFPN flag is "2" or unset.
	 */
	private SBTP011S6			 	  	sbtp011_6    = null;
	private SBTP410S1 		  			post_mcq 	 = null;
	private SBTP980S1					sbtp980 	 = null;
	// ############## public field ##############
	private BigDecimal  G_zero = BigDecimal.ZERO;
	/**
	 * Read from setup GENMONTHINTNODN on each post_netmonthly_interest call, falling back to "1"
	 * when missing or blank.
	 */
	private String 		G_GenMonthIntNoDept		= "1";
	/**
	 * Read from setup CBGENMONTHINTNODN under category "CB" on each post_netmonthly_interest call,
	 * falling back to "1" when missing or blank.
	 */
	private String 		G_CBGenMonthIntNoDept 	= "1";
	/**
	 * Never reassigned in this class, so it stays "0" and C_SelJCDD1 always adds the
	 * exchange-market condition.
	 */
	private String 		G_SUM_BSDCwithSET 		= "0";
	/**
	 * Setup category for the three CN-period settings and GENMONTHINTNODN; G_Category2 serves
	 * CBGENMONTHINTNODN.
	 */
	private String 		G_Category1				= "INTEREST";
	private String      G_Category2   			= "CB";
	/**
	 * Months per interest CN period for cash, cash-balance and internet accounts, loaded by
	 * prepareTCC2 and limited to 1, 2, 3, 4, 6 or 12. "1" posts every month; a larger value keeps
	 * JPI rows waiting, marked by a non-null s_pntype, until sbtp990_checkIntGenCN reports the
	 * period's pay date.
	 */
	private String 		G_CASHMONTHINTGENCN		= "1";
	private String 		G_CBMONTHINTGENCN		= "1";
	private String 		G_INETMONTHINTGENCN		= "1";
	/**
	 * First day of the interest period last computed by sbtp990_checkIntGenCN; each call
	 * overwrites it, so readers see the period of the most recent call.
	 */
	private Date   		G_IntFirstDate			= null;
	/**
	 * Log text buffer reused by every method before each dumpLog.
	 */
	private String 		G_msg = null;
	
	/**
	 * Builds the unit without a global bean; setGlobalBean receives null.
	 */
	public SBTP990S1(){
		this(null);
	}

	/**
	 * Registers the unit under its program name and attaches the global bean that the libraries
	 * and content beans are later initialised with.
	 */
	public SBTP990S1(GlobalBean global){
		super("SBTP990S1");
		setGlobalBean(global);
	}

	// ############################### begin select ####################################
	private ResultSet C_SelJCDD1(Connection conn,String _custacct,
			       String _custcode,
			       String _reftype,
			       Date _refdate,
			       String _refno,
			       String _xchgmkt) throws Exception{
		// Finds the open JCDD interest row for a JMI reference. Besides the reference key it
		// requires transtype2 '4' and transtype1 AP, CM or CB ('2','3','6'), the codes
		// post_jmi2jcdd inserts, so rows of other transaction types never match.
		KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_refdate  = ?s_refdate ");
		knsql.append("   and s_refno    = ?s_refno ");
		knsql.append("   and s_reftype  = ?s_reftype ");
		// With G_SUM_BSDCwithSET at "0" the market must also match, so a reference is matched per
		// exchange market.
		if(fsutil.eq(G_SUM_BSDCwithSET, "0")){
			knsql.append(" and s_xchgmkt = ?s_xchgmkt ");
			knsql.setParameter("s_xchgmkt", _xchgmkt);
		}
		knsql.append("   and s_transtype2 = '4' ");
		knsql.append("   and s_transtype1 in ('2','3','6') "); 

		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_refdate" , _refdate);
		knsql.setParameter("s_refno"   , _refno);
		knsql.setParameter("s_reftype" , _reftype);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJCDD2(Connection conn,String _custacct,
		       String _custcode,
		       String _reftype,
		       Date _refdate,
		       String _refno) throws Exception{
		// Looks up the JCDD row for a JPI reference by customer, account and reference only, with
		// no transaction-type or market condition; sbtp990_create_IP_jcdd reads just the first row
		// returned.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jcdd ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_refdate  = ?s_refdate ");
		knsql.append("   and s_refno    = ?s_refno ");
		knsql.append("   and s_reftype  = ?s_reftype ");

		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_refdate" , _refdate);
		knsql.setParameter("s_refno"   , _refno);
		knsql.setParameter("s_reftype" , _reftype);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJMI1(Connection conn,Date _pdate) throws Exception{
		// Selects all JMI 'IN' rows of the given date. The order by puts rows with the same
		// reference and matched item next to each other, which post_jmi2jcdd relies on when it
		// compares each row with only the previous one.
		KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
		knsql.append("  from jmi ");
		knsql.append(" where s_refdate = ?s_refdate ");
		knsql.append("   and s_reftype = 'IN' ");
        knsql.append(" order by s_custacct,s_custcode,s_reftype,s_refdate,s_refno, ");
        knsql.append("          s_matreftype,s_matrefdate,s_matrefno,s_matseqno ");
		knsql.setParameter("s_refdate", _pdate);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJMI2(Connection conn,Date _pdate,
		       String _custacct,
		       String _custcode) throws Exception{
		// Same as C_SelJMI1 limited to one customer account and code, with the same ordering for
		// the same reason.
		KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
		knsql.append("  from jmi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_reftype  = 'IN' ");
        knsql.append(" order by s_custacct,s_custcode,s_reftype,s_refdate,s_refno, ");
        knsql.append("          s_matreftype,s_matrefdate,s_matrefno,s_matseqno ");
		knsql.setParameter("s_refdate", _pdate);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI_CASH(Connection conn) throws Exception{
		// Cash-account JPI rows still waiting to be posted, that is with s_pntype set. There is no
		// date condition, so rows held back over several months of a period are all picked up;
		// Ex_UpdJPI clears s_pntype after posting so they are not taken again. fn_is_custacct is
		// called with the schema prefix from getDBPrefix.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and " + getDBPrefix() + "fn_is_custacct('CASH', s_custacct) = 1 ");
		knsql.append("   and s_pntype is not null "); 
        knsql.append(" order by s_account,s_refdate,s_refno ");
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI_CB(Connection conn) throws Exception{
		// Cash-balance counterpart of C_SelJPI_CASH, with the same waiting-row and no-date rules.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and " + getDBPrefix() + "fn_is_custacct('CASHBALANCE', s_custacct) = 1 ");
		knsql.append("   and s_pntype is not null "); 
        knsql.append(" order by s_account,s_refdate,s_refno ");
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI_INET(Connection conn)throws Exception{
		// Internet counterpart of C_SelJPI_CASH, with the same waiting-row and no-date rules.
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and " + getDBPrefix() + "fn_is_custacct('INTERNET', s_custacct) = 1 ");
		knsql.append("   and s_pntype is not null ");
        knsql.append(" order by s_account,s_refdate,s_refno ");
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelJPI_Remain(Connection conn)throws Exception{
		// Waiting JPI rows whose account is in none of the cash, cash-balance or internet groups;
		// post_jpi2jcdd posts these on every multi-month run, whatever the period settings.
		String G_dbprefix = getDBPrefix();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and " + G_dbprefix + "fn_is_custacct('CASHBALANCE', s_custacct) = 0 ");
		knsql.append("   and " + G_dbprefix + "fn_is_custacct('CASH', s_custacct) = 0 ");
		knsql.append("   and " + G_dbprefix + "fn_is_custacct('INTERNET', s_custacct) = 0 ");
		knsql.append("   and s_pntype is not null "); 
        knsql.append(" order by s_account,s_refdate,s_refno ");
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI_Repost(Connection conn,String _custacct,
		       String _custcode,Date _firstdate, Date _pdate) throws Exception{
		// Returns only the three group flags for a customer's JPI rows dated from firstdate to
		// pdate; post_jpi2jcdd reads the first row to learn the account's group. There is no
		// s_pntype condition, so already posted rows count too.
		String G_dbprefix = getDBPrefix();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select " + G_dbprefix + "fn_is_custacct('CASH', s_custacct) s_cash, ");
		knsql.append("       " + G_dbprefix + "fn_is_custacct('INTERNET', s_custacct) s_inet, ");
		knsql.append("       " + G_dbprefix + "fn_is_custacct('CASHBALANCE', s_custacct) s_cb ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_refdate >= ?firstdate ");  
		knsql.append("   and s_refdate <= ?pdate ");  

		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("firstdate", _firstdate);
		knsql.setParameter("pdate"    , _pdate);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI_Repost2(Connection conn,String _custacct,
		       String _custcode,Date _firstdate, Date _pdate) throws Exception{
		// Waiting rows (s_pntype set) of one customer in the same date window, the rows reposted
		// when the period pay date arrives.
		KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_reftype  = 'IP' ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_refdate >= ?firstdate ");  
		knsql.append("   and s_refdate <= ?pdate ");  
		knsql.append("   and s_pntype is not null ");

		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("firstdate", _firstdate);
		knsql.setParameter("pdate"    , _pdate);
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelJPI1_1(Connection conn,Date _pdate) throws Exception{
		// Monthly mode, per row: JPI rows of the date outside both the CB margin and all-cash
		// groups, and only those still carrying s_pntype.
		String G_dbprefix = getDBPrefix();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = 'IP' ");
        knsql.append("   and " + G_dbprefix + "fn_is_custacct('CBMARGIN', s_custacct) = 0 ");
		knsql.append("   and " + G_dbprefix + "fn_is_custacct('ALLCASH', s_custacct) = 0 ");
        knsql.append("   and s_pntype is not null ");

		knsql.setParameter("s_refdate", _pdate);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI1_2(Connection conn,Date _pdate) throws Exception{
		// Complement of C_SelJPI1_1: rows of the date in the all-cash or CB margin group, with no
		// s_pntype condition, posted row by row without the NETOFFPN check.
		String G_dbprefix = getDBPrefix();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = 'IP' ");
        knsql.append("   and (" + G_dbprefix + "fn_is_custacct('ALLCASH', s_custacct) = 1 ");
		knsql.append("    or  " + G_dbprefix + "fn_is_custacct('CBMARGIN', s_custacct) = 1) ");

		knsql.setParameter("s_refdate", _pdate);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI1_3(Connection conn,Date _pdate) throws Exception{
		// Same account set as C_SelJPI1_1 but summed per reference, account and market, with no
		// s_pntype condition; used when NetoffPN is not "1". For example, two rows of one
		// reference with interest 60 and 40 come back as one row with s_intamt 100.
		String G_dbprefix = getDBPrefix();
		KnSQL knsql = new KnSQL(this);
		knsql.append("select s_reftype,s_refdate,s_refno,s_custacct,s_custcode,s_account, ");
		knsql.append("       sum(s_intamt) s_intamt,sum(s_inttax) s_inttax, sum(s_pnamt) s_pnamt,s_xchgmkt ");
		knsql.append("  from jpi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = 'IP' ");
        knsql.append("   and " + G_dbprefix + "fn_is_custacct('CBMARGIN', s_custacct) = 0 ");
		knsql.append("   and " + G_dbprefix + "fn_is_custacct('ALLCASH', s_custacct) = 0 ");
		knsql.append(" group by s_reftype,s_refdate,s_refno,s_custacct,s_custcode,s_account,s_xchgmkt ");

		knsql.setParameter("s_refdate", _pdate);
		return knsql.executeQuery(conn);
	}
	
	private ResultSet C_SelJPI2(Connection conn,Date _pdate,
		       String _custacct,
		       String _custcode) throws Exception{
		KnSQL knsql = new KnSQL(this);
        knsql.append("select * ");
		knsql.append("  from jpi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = 'IP' ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");

		knsql.setParameter("s_refdate", _pdate);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		return knsql.executeQuery(conn);
	}

	private ResultSet C_SelJPI4(Connection conn,Date _pdate,
		       String _custacct,
		       String _custcode) throws Exception{
		KnSQL knsql = new KnSQL(this);
        knsql.append("select s_custacct,s_custcode,s_account,sum(s_intamt) s_intamt, ");
		knsql.append("       sum(s_inttax) s_inttax, sum(s_pnamt) s_pnamt,s_xchgmkt ");
		knsql.append("  from jpi ");
		knsql.append(" where s_refdate  = ?s_refdate ");
		knsql.append("   and s_reftype  = 'IP' ");
		knsql.append("   and s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append(" group by s_custacct,s_custcode,s_account,s_xchgmkt ");

		knsql.setParameter("s_refdate", _pdate);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_custcode", _custcode);
		return knsql.executeQuery(conn);
	}
	
	// ############################### begin exec  ########################################
	private void Ex_UpdJCDD1(Connection conn,JCDDContent Lr_JCDD)throws Exception{
		// Writes back the nine amount columns of one JCDD row, matched on the full settlement key
		// (cdrefdate, cdrefno, cdreftype, cdseqno) plus the reference key and seqno, so only the
		// row read in post_jmi2jcdd changes and its other columns keep their stored values.
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jcdd ");
	    knsql.append("   set s_amt              = ?s_amt, ");
	    knsql.append("       s_taxamt           = ?s_taxamt, ");
	    knsql.append("       s_remainamt        = ?s_remainamt, ");
	    knsql.append("       s_dueremainamt     = ?s_dueremainamt, ");
	    knsql.append("       s_chqpassremainamt = ?s_chqpassremainamt, ");
	    knsql.append("       s_buyamt           = ?s_buyamt, ");
	    knsql.append("       s_sellamt          = ?s_sellamt, ");
	    knsql.append("       s_costamt          = ?s_costamt, ");
	    knsql.append("       s_intamt           = ?s_intamt ");
	    knsql.append(" where s_cdrefdate        = ?s_cdrefdate ");
	    knsql.append("   and s_cdrefno          = ?s_cdrefno ");
	    knsql.append("   and s_cdreftype        = ?s_cdreftype ");
	    knsql.append("   and s_cdseqno          = ?s_cdseqno ");
	    knsql.append("   and s_refdate          = ?s_refdate ");
	    knsql.append("   and s_reftype          = ?s_reftype ");
	    knsql.append("   and s_refno            = ?s_refno ");
	    knsql.append("   and s_seqno            = ?s_seqno ");


	    knsql.setParameter("s_amt"             ,Lr_JCDD.getAmt());
	    knsql.setParameter("s_taxamt"          ,Lr_JCDD.getTaxamt());
	    knsql.setParameter("s_remainamt"       ,Lr_JCDD.getRemainamt());
	    knsql.setParameter("s_dueremainamt"    ,Lr_JCDD.getDueremainamt());
	    knsql.setParameter("s_chqpassremainamt",Lr_JCDD.getChqpassremainamt());
	    knsql.setParameter("s_buyamt"          ,Lr_JCDD.getBuyamt());
	    knsql.setParameter("s_sellamt"         ,Lr_JCDD.getSellamt());
	    knsql.setParameter("s_costamt"         ,Lr_JCDD.getCostamt());
	    knsql.setParameter("s_intamt"          ,Lr_JCDD.getIntamt());
	    knsql.setParameter("s_cdrefdate"       ,Lr_JCDD.getCdrefdate());
	    knsql.setParameter("s_cdrefno"         ,Lr_JCDD.getCdrefno());
	    knsql.setParameter("s_cdreftype"       ,Lr_JCDD.getCdreftype());
	    knsql.setParameter("s_cdseqno"         ,Lr_JCDD.getCdseqno());
	    knsql.setParameter("s_refdate"         ,Lr_JCDD.getRefdate());	
	    knsql.setParameter("s_refno"           ,Lr_JCDD.getRefno());
	    knsql.setParameter("s_reftype"         ,Lr_JCDD.getReftype());
	    knsql.setParameter("s_seqno"           ,Lr_JCDD.getSeqno());
	    knsql.executeUpdate(conn);
	}

	private void Ex_UpdJPI(Connection conn, String _custacct,String _custcode,String _reftype, Date _refdate,String _refno)throws Exception{
		// Clears s_pntype on every JPI row of the reference, which removes them from the
		// waiting-row queries (those require s_pntype not null) so a later run does not post them
		// again.
		KnSQL knsql = new KnSQL(this);
		knsql.append("update jpi set s_pntype = null ");
		knsql.append(" where s_custcode = ?s_custcode ");
		knsql.append("   and s_custacct = ?s_custacct ");
		knsql.append("   and s_refdate  = ?s_refdate ");
		knsql.append("   and s_refno    = ?s_refno ");
		knsql.append("   and s_reftype  = ?s_reftype ");

		knsql.setParameter("s_custcode", _custcode);
		knsql.setParameter("s_custacct", _custacct);
		knsql.setParameter("s_refdate" , _refdate);
		knsql.setParameter("s_refno"   , _refno);
		knsql.setParameter("s_reftype" , _reftype);
	    knsql.executeUpdate(conn);
	}
	
	private void post_jpi_rows(Connection conn,Connection refconn,ResultSet rs_jpi,JPIContent Lr_JPI,Date _pdate)throws Exception{
		// The multi-month chain in post_jpi2jcdd passes null when no earlier group was selected,
		// so a null set is simply skipped; it is not closed here.
		if(rs_jpi == null){
			return;
		}
		while(rs_jpi.next()){
			Lr_JPI.fetchResult(rs_jpi);
			G_msg = "Refer=" + Lr_JPI.getReftype() + "-" + bformat.formatDate(Lr_JPI.getRefdate(), "yyyyMMdd") + "-" 
					+ Lr_JPI.getRefno() + " " + bformat.formatDecimal(Lr_JPI.getIntamt(),2) + " Acc=" + Lr_JPI.getAccount();
			dumpLog(G_msg);
			// The JCDD step runs before the clear, so if it throws, the JPI row keeps its s_pntype
			// and stays waiting.
			sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
					Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
					Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);
			Ex_UpdJPI(conn,Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno());
		}
		rs_jpi.close();
	}

	// ###### function ######
	private void prepareTCC2(Connection conn)throws Exception{
		// Loads each group's CN period with the KNDATE of PS, so PS must be set before this runs;
		// a missing or blank value falls back to "1", which posts every month.
		G_CASHMONTHINTGENCN	= dblib.getTCC2String(conn, "CASHMONTHINTGENCN", G_Category1, PS.KNDATE);
		if(G_CASHMONTHINTGENCN == null || fsutil.eq(G_CASHMONTHINTGENCN, "")){
			G_CASHMONTHINTGENCN = "1";
		}
		// The allowed periods are the divisors of 12, so counting whole periods from January
		// always ends one exactly at year end; any other value is logged and abort() is called.
		if(!butil.isInset(G_CASHMONTHINTGENCN, "1,2,3,4,6,12")){
			G_msg = "Error Invalid Setup CASHMONTHINTGENCN [" + G_CASHMONTHINTGENCN.trim() + "] ";
			dumpLog(G_msg);
			abort();
		}
		
		G_CBMONTHINTGENCN   = dblib.getTCC2String(conn, "CBMONTHINTGENCN", G_Category1, PS.KNDATE);
		if(G_CBMONTHINTGENCN == null || fsutil.eq(G_CBMONTHINTGENCN, "")){
			G_CBMONTHINTGENCN = "1";
		}
		if(!butil.isInset(G_CBMONTHINTGENCN, "1,2,3,4,6,12")){
			G_msg = "Error Invalid Setup CBMONTHINTGENCN [" + G_CBMONTHINTGENCN.trim() + "] ";
			dumpLog(G_msg);
			abort();
		}
		
		G_INETMONTHINTGENCN = dblib.getTCC2String(conn, "INETMONTHINTGENCN", G_Category1, PS.KNDATE);
		if(G_INETMONTHINTGENCN == null || fsutil.eq(G_INETMONTHINTGENCN, "")){
			G_INETMONTHINTGENCN = "1";
		}
		if(!butil.isInset(G_INETMONTHINTGENCN, "1,2,3,4,6,12")){
			G_msg = "Error Invalid Setup INETMONTHINTGENCN [" + G_INETMONTHINTGENCN.trim() + "] ";
			dumpLog(G_msg);
			abort();
		}
		
		G_msg = "CASHGENCN=" + G_CASHMONTHINTGENCN.trim() + " INETGENCN=" + G_INETMONTHINTGENCN.trim() +
				" CASHBALGENCN=" + G_CBMONTHINTGENCN.trim();
		dumpLog(G_msg);
	}
	
	/**
	 * Decides whether the run month ends a period of _nummonth months counted from January, and
	 * records that period's first day in G_IntFirstDate. Returns true when the date derived from
	 * the run month's last day equals the one derived from the period's last day.
	 */
	private boolean sbtp990_checkIntGenCN(Connection refconn,String _nummonth,Date _pdate)throws Exception{
		int     l_nummonth = Integer.parseInt(_nummonth);
		
		// Starts at the month after the first period and steps one whole period at a time until
		// that month's first day lies after _pdate; that day is then the first day after the
		// period holding _pdate.
		int     _chkmonth = l_nummonth + 1;
		Date    _chkdate = null;
		boolean _chkloop = true;
		Date    _intpaydate = null;
		boolean _intpay = false;

		Date _lastdate     = fsutil.getLastDateOfMonth(_pdate);
		// Both compared dates go through the same getDimTime shift by minus PS.DayCalInt, so like
		// is compared with like.
		Date _templastdate = dblib.getDimTime(refconn, _lastdate, PS.DayCalInt * -1);
		int  jyear = BeanUtility.getYearFromYMD(bformat.formatDate(_pdate,"yyyyMMdd"));
		// Example with _nummonth "3" and a run date in month 5: the 1st of month 4 is not after it
		// but the 1st of month 7 is, so G_IntFirstDate is the 1st of month 4 and the pay date
		// comes from the last day of month 6. The month-5 date differs, giving false; a month-6
		// run gives true.
		while(_chkloop){
			// A check month past 12 is taken as the first of next January; with the allowed
			// periods it is then exactly 13. For "12" the first pass lands here, so only a
			// December run returns true and G_IntFirstDate is the 1st of January of the run year.
			if(_chkmonth > 12){
				_chkdate = fsutil.makeDate(jyear+1, 1, 1);
			}else{
				_chkdate = fsutil.makeDate(jyear, _chkmonth, 1);
			}

			if(fsutil.lt(_pdate, _chkdate)){
				G_IntFirstDate = fsutil.makeDate(jyear, _chkmonth-l_nummonth, 1);	//first day of pay Interest
				_intpaydate = dblib.getDimTime(refconn, fsutil.plusDate(_chkdate, -1), PS.DayCalInt * -1); //pay date of the interest period
				_chkloop = false;
			}else{
				_chkmonth = _chkmonth + l_nummonth;
			}
		}

		if(fsutil.eq(_templastdate , _intpaydate)){
			_intpay = true; //true ==> Pay Interest
		}
		
		return _intpay;
	}
	
	/**
	 * Adds one JPI interest amount to the JCDD row of its reference, or inserts that row if none
	 * exists. It is called per JPI row, or per summed row in the netting paths, so several calls
	 * for one reference add up in a single JCDD row.
	 */
	private void sbtp990_create_IP_jcdd(Connection conn,Connection refconn,String _reftype,Date _refdate,String _refno
				,String _custacct,String _custcode,String _account,BigDecimal _intamt,BigDecimal _inttax
				,BigDecimal _pnamt,String _xchgmkt,Date _pdate)throws Exception{

		// A fresh bean per call, so nothing from an earlier reference carries into an insert.
		JCDDContent  Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		
		ResultSet  rs_jcdd = C_SelJCDD2(conn,_custacct,_custcode,_reftype,_refdate,_refno);
		if(rs_jcdd != null && rs_jcdd.next()){
			// update jcdd
			Lr_JCDD.fetchResult(rs_jcdd);
			
			// A row already settled into a CN/DN (a cdrefdate other than the 9999-12-31 placeholder
			// this method inserts) is left as it is. A row still at the placeholder, or with no
			// cdrefdate, gets the amounts added, so each JPI row of the reference counts.
			if(Lr_JCDD.getCdrefdate() != null && !fsutil.eq(Lr_JCDD.getCdrefdate(), fsutil.getSQLDate("99991231"))){
				rs_jcdd.close();
				return;
			}	

			// Worked amounts for interest 100 and tax 15: a CB margin or cash account adds 100 to
			// amt and 15 to taxamt, keeping tax apart; any other account adds the net 85 to amt
			// and resets taxamt to 0.
			if(butil.isInset(Lr_JCDD.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDD.getCustacct(), PS.CASH_ACCTYPE)){
				// if cashbalance Jcdd's amt[int] = intamt[int]
				Lr_JCDD.setAmt(Lr_JCDD.getAmt().add(_intamt));
				Lr_JCDD.setTaxamt(Lr_JCDD.getTaxamt().add(_inttax));
			}else{
				//jcdd's amt[int] = amt + intamt - inttax
				Lr_JCDD.setAmt(Lr_JCDD.getAmt().add(_intamt).subtract(_inttax));
				Lr_JCDD.setTaxamt(G_zero);
			}
			// The remaining amounts and intamt are set equal to the new total rather than
			// increased by the change.
			Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
			Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
			Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
			Lr_JCDD.setIntamt(Lr_JCDD.getAmt());
			// s_pnamt accumulates into costamt alongside the interest.
			Lr_JCDD.setCostamt(fsutil.add(Lr_JCDD.getCostamt(), _pnamt));
			Lr_JCDD.update(conn);
		}else{
			// insert jcdd
			Lr_JCDD.setCdreftype(" ");
			// A new row gets the year-9999 settlement date and a blank settlement reference, the
			// state both update paths treat as still open.
			Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
			Lr_JCDD.setCdrefno(" ");
			Lr_JCDD.setCdseqno(0);
			Lr_JCDD.setSubtype("0");
			Lr_JCDD.setTranstype2("4");
			// Cash accounts take transtype2 "7" instead of the default "4", and transtype1 "8"
			// when the account is also in the futures set, otherwise "1".
			if(butil.isInset(_custacct, PS.CASH_ACCTYPE)){

				if(butil.isInset(_custacct, PS.FUTURES_ACCTYPE)){
					Lr_JCDD.setTranstype1("8");  // futures
				}else{
					Lr_JCDD.setTranstype1("1"); // cash
				}
				Lr_JCDD.setTranstype2("7"); // cash
			}else if(butil.isInset(_custacct, PS.APMARGIN_ACCTYPE)){
				Lr_JCDD.setTranstype1("2"); // AP
			}else if(butil.isInset(_custacct, PS.CMARGIN_ACCTYPE)){
				Lr_JCDD.setTranstype1("3"); // CM
			}else if(butil.isInset(_custacct, PS.CBMARGIN_ACCTYPE)){
				Lr_JCDD.setTranstype1("6"); // CB
			}
			// This lookup reads through conn, whereas post_jmi2jcdd reads the customer through
			// refconn.
			cust = custlib.getCustomerNameInfo(conn, _custcode);
			Lr_JCDD.setCusttype(cust.getCusttype());
			Lr_JCDD.setCustacct(_custacct);
			Lr_JCDD.setCustcode(_custcode);
			Lr_JCDD.setAccount(_account);
			Lr_JCDD.setReftype(_reftype);
			Lr_JCDD.setRefdate(_refdate);
			Lr_JCDD.setRefno(_refno);
			Lr_JCDD.setSeqno(1);
			Lr_JCDD.setSharecode(null);
			
			// CB margin and cash rows are due on their reference date; the others follow
			// PS.IntDueStatus the same way post_jmi2jcdd does.
			if(butil.isInset(_custacct, PS.CBMARGIN_ACCTYPE) || butil.isInset(_custacct, PS.CASH_ACCTYPE)){
				Lr_JCDD.setDuedate(_refdate);
			}else{
			
				// Status "0", "5" and any unlisted value all give the date PS.INTEREST_DUEDAYS
				// steps after _pdate through getDimTime.
				if(fsutil.eq(PS.IntDueStatus, "0")){
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
				}else if(butil.isInset(PS.IntDueStatus, "1,3")){
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
					int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
					int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
					Lr_JCDD.setDuedate(fsutil.makeDate(jyear, jmonth, PS.INTEREST_DUEDAYS));
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), -1));
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), 1));
				}else if(butil.isInset(PS.IntDueStatus, "2,4")){
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
					int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
					int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
					Lr_JCDD.setDuedate(fsutil.makeDate(jyear, jmonth, PS.INTEREST_DUEDAYS));
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), 1));
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), -1));
				}else if(fsutil.eq(PS.IntDueStatus, "5")){
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
				}else{
					Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
				}
			}

			Lr_JCDD.setUnit(G_zero);
			Lr_JCDD.setPrice(G_zero);
			
			if(butil.isInset(Lr_JCDD.getCustacct(), PS.CBMARGIN_ACCTYPE) || butil.isInset(Lr_JCDD.getCustacct(), PS.CASH_ACCTYPE)){
				Lr_JCDD.setAmt(_intamt);
				Lr_JCDD.setTaxamt(_inttax);
			}else{
				Lr_JCDD.setAmt(_intamt.subtract(_inttax));
				Lr_JCDD.setTaxamt(G_zero);
			}
			Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
			Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
			Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
			Lr_JCDD.setEditdate(_pdate);
			Lr_JCDD.setEdittime(null);
			Lr_JCDD.setXchgmkt(_xchgmkt);
			// Branch, market, settlement and team fields come from the account's trading info for
			// the row's market on _pdate.
			TRXContent trx = alib.getTrxInfo(conn, Lr_JCDD.getAccount(), Lr_JCDD.getXchgmkt(), _pdate);
			Lr_JCDD.setTrxbranch(trx.getTrxbranch());
			Lr_JCDD.setTrxmktid(trx.getTrxmktid());
			Lr_JCDD.setTrxsettleid(trx.getTrxsettleid());
			Lr_JCDD.setTrxteamid(trx.getTrxteamid());
			Lr_JCDD.setBuyamt(G_zero);
			Lr_JCDD.setSellamt(G_zero);
			Lr_JCDD.setCostamt(_pnamt);
			Lr_JCDD.setIntamt(Lr_JCDD.getAmt());
			Lr_JCDD.insert(conn);
		}
		rs_jcdd.close();
	}

	/**
	 * fetch version, appended to super's version
	 */	
	@Override
	public String fetchVersion(){
		// Appends this class name and its revision tag to the parent's version text.
		return super.fetchVersion()+SBTP990S1.class+"=$Revision: FS-20131218-103040 $\n";
	}	

	/**
	 *  initial the libraries and the SBTP011S6, SBTP410S1 and SBTP980S1 units,
	 *  then read the interest CN generation setup.
	 *  <p>
	 *  @param  conn  operate db connection.
	 *  @param  _ps   post system value.
	 */
	public void initial(Connection conn,PostSystemValue _ps)throws Exception{
		// PS is assigned first because the helper units' initial calls and prepareTCC2 read it.
		PS = _ps;
		alib = new AccountLibrary(getGlobal());
		custlib = new CustomerLibrary(getGlobal());
		
		sbtp011_6 = new SBTP011S6(getGlobal());
		// Each helper is linked to this unit with obtain(this) and given the same program name,
		// user and branch; post flag "1" is set on the CN/DN and MCQ units but not on sbtp980.
		sbtp011_6.obtain(this);
		sbtp011_6.setProgname(getProgname());
		sbtp011_6.setPostflag("1");
		sbtp011_6.setUserid(getUserid());
		sbtp011_6.setUserbranch(getUserbranch());
		sbtp011_6.initial(conn, PS);
		
		post_mcq = new SBTP410S1(getGlobal());
		post_mcq.obtain(this);
		post_mcq.setProgname(getProgname());
		post_mcq.setPostflag("1");
		post_mcq.setUserid(getUserid());
		post_mcq.setUserbranch(getUserbranch());
		post_mcq.initial(conn, PS);

		sbtp980 = new SBTP980S1(getGlobal());
		sbtp980.obtain(this);
		sbtp980.setProgname(getProgname());
		sbtp980.setUserid(getUserid());
		sbtp980.setUserbranch(getUserbranch());
		sbtp980.initial(conn, PS);

		// Must follow the PS assignment, since it reads PS.KNDATE.
		prepareTCC2(conn);		
	}
	
	/**
	 * Asks the database procedure p_is_custacct whether the account is in the CASH group; the
	 * integer out parameter is compared with 1, so any other value, including 0, gives false.
	 */
	public boolean is_cash(Connection conn,String _custacct)throws Exception{
		boolean result = false;
		CallableStatement cstmt = conn.prepareCall("{ call p_is_custacct('CASH',?,?) }");
			
		cstmt.setString(1,_custacct);		  	
		cstmt.registerOutParameter(2, Types.INTEGER);

		cstmt.execute();
		
		if(cstmt.getInt(2) == 1){
			result = true;
		}
		cstmt.close();		
		return result;
	}

	/**
	 * Same p_is_custacct check for the CASHBALANCE group.
	 */
	public boolean is_cashbalance(Connection conn,String _custacct)throws Exception{
		boolean result = false;
		CallableStatement cstmt = conn.prepareCall("{ call p_is_custacct('CASHBALANCE',?,?) }");
			
		cstmt.setString(1,_custacct);		  	
		cstmt.registerOutParameter(2, Types.INTEGER);

		cstmt.execute();
		
		if(cstmt.getInt(2) == 1){
			result = true;
		}
		cstmt.close();		
		return result;
	}
	
	/**
	 * Same p_is_custacct check for the INTERNET group.
	 */
	public boolean is_internet(Connection conn,String _custacct)throws Exception{
		boolean result = false;
		CallableStatement cstmt = conn.prepareCall("{ call p_is_custacct('INTERNET',?,?) }");
			
		cstmt.setString(1,_custacct);		  	
		cstmt.registerOutParameter(2, Types.INTEGER);

		cstmt.execute();
		
		if(cstmt.getInt(2) == 1){
			result = true;
		}
		cstmt.close();		
		return result;
	}
	
	/**
	 * Merges the month's JMI margin interest ('IN') into JCDD, for every account when all three
	 * filters are null, or otherwise for the given customer account and code. An open JCDD row of
	 * the same reference is increased, a reference with no row gets one inserted, and a row whose
	 * settlement date is no longer the placeholder is left unchanged.
	 */
	public void post_jmi2jcdd(Connection conn,Connection refconn,Date _pdate,
			String _custacct,String _custcode,String _account)throws Exception{
		
		JMIContent Lr_JMI = new JMIContent();
		Lr_JMI.init(getGlobal());
		JCDDContent Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());
		
		// save old value
		String   _keepcustacct = "1";
		String   _keepcustcode = "1";
		String   _keepreftype  = "1";
		Date     _keeprefdate = null;
		String   _keeprefno    = "1";
		String   _keepmatreftype = "1";
		Date     _keepmatrefdate = null;
		String   _keepmatrefno    = "1";
		int      _keepmatseqno    = 1;
		
		ResultSet rs_jcdd = null;
		ResultSet rs_jmi = null;
		
		// Only custacct and custcode filter the rows; _account helps choose the query but is not
		// applied in it.
		if(_custacct == null && _custcode == null && _account == null){
			rs_jmi = C_SelJMI1(conn,_pdate);
		}else{
			rs_jmi = C_SelJMI2(conn,_pdate,_custacct,_custcode);	
		}	
		
		while(rs_jmi.next()){
			Lr_JMI.fetchResult(rs_jmi);

			// Lr_JCDD is one bean reused for all rows; fetchResult or the insert setters overwrite
			// it on each pass.
			rs_jcdd = C_SelJCDD1(conn,Lr_JMI.getCustacct(),Lr_JMI.getCustcode(),Lr_JMI.getReftype(),
						Lr_JMI.getRefdate(),Lr_JMI.getRefno(),Lr_JMI.getXchgmkt());
			
			G_msg = "Int Refer [" + Lr_JMI.getReftype() + "-" + Lr_JMI.getRefdate() + "-" + Lr_JMI.getRefno() + "]";
			dumpLog(G_msg);
			
			if(rs_jcdd != null && rs_jcdd.next()){
				// update JCDD
				Lr_JCDD.fetchResult(rs_jcdd);
			
				// Only an open row, still at the year-9999 settlement date, is changed; a settled
				// row gets no update and no log line.
				if(fsutil.eq(Lr_JCDD.getCdrefdate(), fsutil.getSQLDate("99991231"))){
					// Interest is added to amt, tax is forced to 0, and the remaining amounts
					// follow the new total.
					Lr_JCDD.setAmt(Lr_JCDD.getAmt().add(Lr_JMI.getIntamt()));
					Lr_JCDD.setTaxamt(G_zero);
					Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
					Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
					Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
					Lr_JCDD.setBuyamt(G_zero);
					Lr_JCDD.setSellamt(G_zero);
					
					// Several JMI rows may carry the same reference and matched item. Because
					// C_SelJMI1/2 return them next to each other, comparing with only the previous
					// key is enough to add that item's outstanding amount to costamt once; two
					// rows for one item with amt 1000 and paidamt 400 add 600, not 1200.
					if(fsutil.eq(Lr_JMI.getCustacct(), _keepcustacct) && 
					   fsutil.eq(Lr_JMI.getCustcode(), _keepcustcode) &&
					   fsutil.eq(Lr_JMI.getReftype() , _keepreftype)  &&
					   fsutil.eq(Lr_JMI.getRefdate() , _keeprefdate) &&
					   fsutil.eq(Lr_JMI.getRefno()   , _keeprefno)  &&
					   fsutil.eq(Lr_JMI.getMatreftype() , _keepmatreftype)  &&
					   fsutil.eq(Lr_JMI.getMatrefdate() , _keepmatrefdate) &&
					   fsutil.eq(Lr_JMI.getMatrefno()   , _keepmatrefno)  &&
					   Lr_JMI.getMatseqno()                        == _keepmatseqno ){
						;
					}else{
						Lr_JCDD.setCostamt(Lr_JCDD.getCostamt().add(Lr_JMI.getAmt().subtract(Lr_JMI.getPaidamt())));
						_keepcustacct = Lr_JMI.getCustacct();
						_keepcustcode = Lr_JMI.getCustcode();
						_keepreftype  = Lr_JMI.getReftype();
						_keeprefdate = Lr_JMI.getRefdate();
						_keeprefno   = Lr_JMI.getRefno();
						_keepmatreftype = Lr_JMI.getMatreftype();
						_keepmatrefdate = Lr_JMI.getMatrefdate();
						_keepmatrefno   = Lr_JMI.getMatrefno();
						_keepmatseqno   = Lr_JMI.getMatseqno();
					}
					
					Lr_JCDD.setIntamt(Lr_JCDD.getAmt());
					// Written with Ex_UpdJCDD1, which changes only the amount columns of this
					// exact row.
					Ex_UpdJCDD1(conn, Lr_JCDD);
					dumpLog("Update JCDD");
					G_msg = "Int amt = [" + Lr_JMI.getIntamt() + "] to [" + Lr_JCDD.getIntamt() + "]";
					dumpLog(G_msg);

				}
			}else{
				// insert JCDD
				Lr_JCDD.setCdreftype(" ");
				Lr_JCDD.setCdrefdate(fsutil.makeDate(9999, 12, 31));
				Lr_JCDD.setCdrefno(" ");
				Lr_JCDD.setCdseqno(0);
				// Inserted JMI rows get subtype "1" and transtype2 "4", whereas
				// sbtp990_create_IP_jcdd inserts subtype "0".
				Lr_JCDD.setSubtype("1");
				
				// AP, CM and CB margin accounts get transtype1 '2', '3' or '6', the same codes
				// C_SelJCDD1 looks for.
				if(butil.isInset(Lr_JMI.getCustacct(), PS.APMARGIN_ACCTYPE)){
					Lr_JCDD.setTranstype1("2"); // AP
				}else if(butil.isInset(Lr_JMI.getCustacct(), PS.CMARGIN_ACCTYPE )){
					Lr_JCDD.setTranstype1("3"); // CM
				}else if(butil.isInset(Lr_JMI.getCustacct(), PS.CBMARGIN_ACCTYPE )){
					Lr_JCDD.setTranstype1("6"); // CB
				}
				
				Lr_JCDD.setTranstype2("4");
				cust = custlib.getCustomerNameInfo(refconn, Lr_JMI.getCustcode());
				Lr_JCDD.setCusttype(cust.getCusttype());
				Lr_JCDD.setCustacct(Lr_JMI.getCustacct());
				Lr_JCDD.setCustcode(Lr_JMI.getCustcode());
				Lr_JCDD.setAccount(Lr_JMI.getAccount());
				Lr_JCDD.setReftype(Lr_JMI.getReftype());
				Lr_JCDD.setRefdate(Lr_JMI.getRefdate());
				Lr_JCDD.setRefno(Lr_JMI.getRefno());
				Lr_JCDD.setSeqno(1);
				Lr_JCDD.setSharecode(null);
				
				// CB margin rows are due on their reference date; the rest use the PS.IntDueStatus
				// rules described in sbtp990_create_IP_jcdd.
				if(butil.isInset(Lr_JMI.getCustacct(), PS.CBMARGIN_ACCTYPE)){
					Lr_JCDD.setDuedate(Lr_JMI.getRefdate());
				}else{
					if(fsutil.eq(PS.IntDueStatus, "0")){
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
					}else if(butil.isInset(PS.IntDueStatus, "1,3")){
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
						int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
						int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
						Lr_JCDD.setDuedate(fsutil.makeDate(jyear, jmonth, PS.INTEREST_DUEDAYS));
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), -1));
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), 1));
					}else if(butil.isInset(PS.IntDueStatus, "2,4")){
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, 1));
						int jmonth = BeanUtility.getMonthFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
						int jyear = BeanUtility.getYearFromYMD(bformat.formatDate(Lr_JCDD.getDuedate(),"yyyyMMdd"));
						Lr_JCDD.setDuedate(fsutil.makeDate(jyear, jmonth, PS.INTEREST_DUEDAYS));
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), 1));
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, Lr_JCDD.getDuedate(), -1));
					}else if(fsutil.eq(PS.IntDueStatus, "5")){
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
					}else{
						Lr_JCDD.setDuedate(dblib.getDimTime(refconn, _pdate, PS.INTEREST_DUEDAYS));
					}
				}
				Lr_JCDD.setUnit(G_zero);
				Lr_JCDD.setPrice(G_zero);
				// New row: amt and intamt equal the JMI interest and tax is 0; costamt below is
				// the JMI outstanding amount, for example 1000 minus 400 gives 600.
				Lr_JCDD.setAmt(Lr_JMI.getIntamt());
				Lr_JCDD.setIntamt(Lr_JCDD.getAmt());
				Lr_JCDD.setTaxamt(G_zero);
				Lr_JCDD.setRemainamt(Lr_JCDD.getAmt());
				Lr_JCDD.setDueremainamt(Lr_JCDD.getRemainamt());
				Lr_JCDD.setChqpassremainamt(Lr_JCDD.getRemainamt());
				Lr_JCDD.setXchgmkt(Lr_JMI.getXchgmkt());
				Lr_JCDD.setEditdate(_pdate);
				Lr_JCDD.setEdittime(null);
				TRXContent trx = alib.getTrxInfo(conn, Lr_JCDD.getAccount(), Lr_JCDD.getXchgmkt(), _pdate);			
				Lr_JCDD.setTrxbranch(trx.getTrxbranch());
				Lr_JCDD.setTrxmktid(trx.getTrxmktid());
				Lr_JCDD.setTrxsettleid(trx.getTrxsettleid());
				Lr_JCDD.setTrxteamid(trx.getTrxteamid());
				Lr_JCDD.setBuyamt(G_zero);
				Lr_JCDD.setSellamt(G_zero);
				Lr_JCDD.setCostamt(Lr_JMI.getAmt().subtract(Lr_JMI.getPaidamt()));
				// Records the key so following JMI rows of the same matched item add nothing more
				// to costamt.
				_keepcustacct = Lr_JMI.getCustacct();
				_keepcustcode = Lr_JMI.getCustcode();
				_keepreftype  = Lr_JMI.getReftype();
				_keeprefdate = Lr_JMI.getRefdate();
				_keeprefno   = Lr_JMI.getRefno();
				_keepmatreftype = Lr_JMI.getMatreftype();
				_keepmatrefdate = Lr_JMI.getMatrefdate();
				_keepmatrefno   = Lr_JMI.getMatrefno();
				_keepmatseqno   = Lr_JMI.getMatseqno();
				Lr_JCDD.setIntamt(Lr_JCDD.getAmt());
				Lr_JCDD.insert(conn);
				dumpLog("Insert JCDD");
				G_msg = "Int amt = [" + Lr_JMI.getIntamt() + "] to [" + Lr_JCDD.getIntamt() + "]";
				dumpLog(G_msg);
			}
			rs_jcdd.close();
		}
		rs_jmi.close();  
	}

	/**
	 * Posts the JPI interest ('IP') into JCDD through sbtp990_create_IP_jcdd. A whole run, with
	 * all three filters null, posts the date's rows every month when no group has a period above
	 * "1"; otherwise it posts each group's waiting rows when that group's period ends, plus the
	 * ungrouped rows. A single-account run reposts the current period when due, or else posts the
	 * date's rows. NETOFFPN setup chooses between per-row posting and summed posting through
	 * sbtp980.
	 */
	public void post_jpi2jcdd(Connection conn,Connection refconn,Date _pdate,
			String _custacct,String _custcode,String _account)throws Exception{
		JPIContent   Lr_JPI  = new JPIContent();
		Lr_JPI.init(getGlobal());
		JCDDContent  Lr_JCDD = new JCDDContent();
		Lr_JCDD.init(getGlobal());

		String cust_netoffpn = null;
		boolean genintCASH = false;
		boolean genintINET = false;
		boolean genintCB   = false;
		
		String _cashflag = null;
		String _inetflag = null;
		String _cbflag   = null;
		
		boolean iscash = false;
		boolean isinternet = false;
		boolean iscashbalance = false;
		
		ResultSet rs_jpi = null;
		ResultSet rs_jpi2 = null;

		// Whole-run branch; any non-null filter goes to the single-account branch below.
		if(_custacct == null && _custcode == null && _account == null){
			// Monthly mode: no setting is above "1", so rows are posted for the given date and
			// s_pntype is left unchanged.
			if((!fsutil.gt(G_CASHMONTHINTGENCN, "1")) &&
				(!fsutil.gt(G_INETMONTHINTGENCN, "1")) &&
					(!fsutil.gt(G_CBMONTHINTGENCN, "1"))){
				// With NetoffPN "1" rows go in one by one; a customer whose own NETOFFPN flag is
				// set to anything other than "1" is skipped, while a customer without the flag is
				// posted.
				if(fsutil.eq(PS.NetoffPN, "1")){
					rs_jpi = C_SelJPI1_1(conn,_pdate);
					while(rs_jpi.next()){
						Lr_JPI.fetchResult(rs_jpi);
						// custlib is replaced per row by a library bound to that row's customer;
						// later uses of custlib in this class see the last one.
						custlib = new CustomerLibrary(getGlobal(), Lr_JPI.getCustcode());
						cust_netoffpn = custlib.getCustomerFlagString(refconn, "EQUITYTRADE", "NETOFFPN", null);
						if(cust_netoffpn != null && !fsutil.eq(cust_netoffpn, "1")){
							continue;
						}
						
						sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
								Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
								Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);

					}
					rs_jpi.close();	             
				}else{
					// Otherwise summed rows go through sbtp980.net_fifo_monthly_interest, keeping
					// only customers with no NETOFFPN flag or flag "2".
					rs_jpi = C_SelJPI1_3(conn,_pdate);
					while(rs_jpi.next()){
						// The summed query returns no full JPI row, so fields are copied one by
						// one and Lr_JPI keeps any other field from the previous row.
						Lr_JPI.setReftype(rs_jpi.getString("s_reftype"));
						Lr_JPI.setRefdate(rs_jpi.getDate("s_refdate"));
						Lr_JPI.setRefno(rs_jpi.getString("s_refno"));
						Lr_JPI.setCustacct(rs_jpi.getString("s_custacct"));
						Lr_JPI.setCustcode(rs_jpi.getString("s_custcode"));
						Lr_JPI.setAccount(rs_jpi.getString("s_account"));
						Lr_JPI.setIntamt(rs_jpi.getBigDecimal("s_intamt"));
						Lr_JPI.setInttax(rs_jpi.getBigDecimal("s_inttax"));
						Lr_JPI.setPnamt(rs_jpi.getBigDecimal("s_pnamt"));
						Lr_JPI.setXchgmkt(rs_jpi.getString("s_xchgmkt"));

						custlib = new CustomerLibrary(getGlobal(), Lr_JPI.getCustcode());
						cust_netoffpn = custlib.getCustomerFlagString(refconn, "EQUITYTRADE", "NETOFFPN", null);
						if(cust_netoffpn != null && !fsutil.eq(cust_netoffpn, "2")){
							continue;
						}
						
						// The returned object replaces Lr_JPI, so the next iteration's setters
						// write into it.
						Lr_JPI = sbtp980.net_fifo_monthly_interest(conn,refconn,Lr_JPI,_pdate);
						
						sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
								Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
								Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);

					}
					rs_jpi.close();	             
				}

				// All-cash and CB margin rows are always posted row by row after the others,
				// whatever NetoffPN says.
				rs_jpi = C_SelJPI1_2(conn,_pdate);
				while(rs_jpi.next()){
					Lr_JPI.fetchResult(rs_jpi);
					sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
							Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
							Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);
				}
				rs_jpi.close();	             					
			}else{
				// Multi-month mode: each group with a period above "1" asks sbtp990_checkIntGenCN
				// whether this month ends its period; a group set to "1" is posted on every run.
				genintCASH = false;
				genintINET = false;
				genintCB   = false;
				if(fsutil.gt(G_CASHMONTHINTGENCN, "1")){
					genintCASH = sbtp990_checkIntGenCN(refconn,G_CASHMONTHINTGENCN,_pdate);
				}
				if(fsutil.gt(G_INETMONTHINTGENCN, "1")){
					genintINET = sbtp990_checkIntGenCN(refconn,G_INETMONTHINTGENCN,_pdate);
				}
				if(fsutil.gt(G_CBMONTHINTGENCN, "1")){
					genintCB = sbtp990_checkIntGenCN(refconn,G_CBMONTHINTGENCN,_pdate);
				}

				// Each opened set is posted by the next post_jpi_rows call, just before the
				// following group's query replaces rs_jpi. When cash is selected but internet is
				// not, the cash rows stay in rs_jpi and are posted by the cash-balance block or
				// the call after it.
				if(genintCASH || fsutil.eq(G_CASHMONTHINTGENCN, "1")){
					G_msg = "Gen Interest for CASH " + BeanUtility.getCurrentTimestamp();
					dumpLog(G_msg);
					rs_jpi = C_SelJPI_CASH(conn);
				}

				if(genintINET || fsutil.eq(G_INETMONTHINTGENCN, "1")){
					G_msg = "Gen Interest for INTERNET " + BeanUtility.getCurrentTimestamp();
					dumpLog(G_msg);
					post_jpi_rows(conn,refconn,rs_jpi,Lr_JPI,_pdate);
					rs_jpi = C_SelJPI_INET(conn);
				}

				if(genintCB || fsutil.eq(G_CBMONTHINTGENCN, "1")){
					G_msg = "Gen Interest for CashBalance " + BeanUtility.getCurrentTimestamp(); 
					dumpLog(G_msg);
					// Posts whatever set is pending from an earlier block, cash or internet,
					// before opening the cash-balance query.
					post_jpi_rows(conn,refconn,rs_jpi,Lr_JPI,_pdate);
					rs_jpi = C_SelJPI_CB(conn);
				}

				// Posts the last pending set; when no group was selected rs_jpi is still null and
				// nothing happens.
				post_jpi_rows(conn,refconn,rs_jpi,Lr_JPI,_pdate);
				
				// Rows outside all three groups are posted and cleared on every multi-month run.
				rs_jpi = C_SelJPI_Remain(conn);
				while(rs_jpi.next()){
					Lr_JPI.fetchResult(rs_jpi);
					G_msg = "Refer=" + Lr_JPI.getReftype() + "-" + Lr_JPI.getRefdate() + "-" 
							+ Lr_JPI.getRefno() + " " + bformat.formatDecimal(Lr_JPI.getIntamt(),2) + " Acc=" + Lr_JPI.getAccount(); 
					dumpLog(G_msg);
					sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
							Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
							Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);
	
					Ex_UpdJPI(conn,Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno());				   
				}
				rs_jpi.close();				
			}
		}else{
			// Single-account branch: the checks stop at the first group that matches, so at most
			// one of the three flags ends up true.
			iscash = false;
			isinternet = false;
			iscashbalance = false;
			iscash = is_cash(conn,_custacct);
			if(!iscash){
				isinternet = is_internet(conn,_custacct);
				if(!isinternet){
					iscashbalance = is_cashbalance(conn,_custacct);
				}
			}
			
			// The period logic applies only when the account's own group has a period above "1";
			// otherwise the date's rows are posted in the else branch.
			if((iscash && fsutil.gt(G_CASHMONTHINTGENCN, "1")) ||
					(isinternet && fsutil.gt(G_INETMONTHINTGENCN, "1")) ||
					 (iscashbalance && fsutil.gt(G_CBMONTHINTGENCN, "1"))){
				
				genintCASH = false;
				genintINET = false;
				genintCB   = false;
				
				// Each check overwrites G_IntFirstDate, so the repost window starts at the period
				// of the last group checked, in the order cash, internet, cash balance. With cash
				// at "3", cash balance at "6" and a month-6 run, the window starts at the 1st of
				// month 1.
				if(fsutil.gt(G_CASHMONTHINTGENCN, "1")){
					genintCASH = sbtp990_checkIntGenCN(refconn,G_CASHMONTHINTGENCN,_pdate);
				}
				
				if(fsutil.gt(G_INETMONTHINTGENCN, "1")){
					genintINET = sbtp990_checkIntGenCN(refconn,G_INETMONTHINTGENCN,_pdate);
				}
				
				if(fsutil.gt(G_CBMONTHINTGENCN, "1")){
					genintCB = sbtp990_checkIntGenCN(refconn,G_CBMONTHINTGENCN,_pdate);
				}
				
				rs_jpi = C_SelJPI_Repost(conn,_custacct,_custcode,G_IntFirstDate,_pdate);
				// Only the first row's flags are read; with no JPI row in the window nothing is
				// posted.
				if(rs_jpi != null && rs_jpi.next()){
					_cashflag = String.valueOf(rs_jpi.getInt("s_cash"));
					_inetflag = String.valueOf(rs_jpi.getInt("s_inet"));
					_cbflag   = String.valueOf(rs_jpi.getInt("s_cb"));
					
					// The period must end for the group that the account's rows belong to.
					if((genintCASH && fsutil.eq(_cashflag, "1")) ||
						(genintINET && fsutil.eq(_inetflag, "1")) ||
						 (genintCB && fsutil.eq(_cbflag, "1"))){
						// Reposts every waiting row of the window and clears s_pntype on each.
						rs_jpi2 = C_SelJPI_Repost2(conn,_custacct,_custcode,G_IntFirstDate,_pdate);
						while(rs_jpi2.next()){
							Lr_JPI.fetchResult(rs_jpi2);
							G_msg = "Refer=" + Lr_JPI.getReftype() + "-" + Lr_JPI.getRefdate() + "-" 
							+ Lr_JPI.getRefno() + " " + bformat.formatDecimal(Lr_JPI.getIntamt(),2) + " Acc=" + Lr_JPI.getAccount();
							dumpLog(G_msg);
							sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
									Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
									Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);
			
							Ex_UpdJPI(conn,Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno());					
						}
						rs_jpi2.close();
					}
				}
				rs_jpi.close();	             
			}else{
				// CB margin and cash accounts, or any account when NetoffPN is "1", are posted row
				// by row; the others are summed and passed to sbtp980 below.
				if(butil.isInset(_custacct, PS.CBMARGIN_ACCTYPE) || 
				     fsutil.eq(PS.NetoffPN, "1") ||  butil.isInset(_custacct, PS.CASH_ACCTYPE)){
					rs_jpi = C_SelJPI2(conn,_pdate,_custacct,_custcode);
					while(rs_jpi.next()){
						Lr_JPI.fetchResult(rs_jpi);
						// CB margin and cash accounts skip the NETOFFPN flag check.
						if(butil.isInset(_custacct, PS.CBMARGIN_ACCTYPE) || butil.isInset(_custacct, PS.CASH_ACCTYPE)){
							cust_netoffpn = null;
						}else{
							custlib = new CustomerLibrary(getGlobal(), Lr_JPI.getCustcode());
							cust_netoffpn = custlib.getCustomerFlagString(refconn, "EQUITYTRADE", "NETOFFPN", null);							
						}
						if(cust_netoffpn != null && !fsutil.eq(cust_netoffpn, "1")){
							continue;
						}

						sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
								Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
								Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);

						// s_pntype is cleared only when some group uses a period above "1"; in
						// monthly mode the rows are left as they are.
						if(fsutil.gt(G_CASHMONTHINTGENCN, "1") || fsutil.gt(G_INETMONTHINTGENCN, "1") || fsutil.gt(G_CBMONTHINTGENCN,"1")){
							Ex_UpdJPI(conn,Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno());
						}
					}
					rs_jpi.close();	             
				}else{
					// Summed per account and market and passed through sbtp980, only for customers
					// with no NETOFFPN flag or flag "2".
					rs_jpi = C_SelJPI4(conn,_pdate,_custacct,_custcode);
					while(rs_jpi.next()){
						Lr_JPI.setCustacct(rs_jpi.getString("s_custacct"));
						Lr_JPI.setCustcode(rs_jpi.getString("s_custcode"));
						Lr_JPI.setAccount(rs_jpi.getString("s_account"));
						Lr_JPI.setIntamt(rs_jpi.getBigDecimal("s_intamt"));
						Lr_JPI.setInttax(rs_jpi.getBigDecimal("s_inttax"));
						Lr_JPI.setPnamt(rs_jpi.getBigDecimal("s_pnamt"));
						Lr_JPI.setXchgmkt(rs_jpi.getString("s_xchgmkt"));
	
						custlib = new CustomerLibrary(getGlobal(), Lr_JPI.getCustcode());
						cust_netoffpn = custlib.getCustomerFlagString(refconn, "EQUITYTRADE", "NETOFFPN", null);
						if(cust_netoffpn != null && !fsutil.eq(cust_netoffpn, "2")){
							continue;
						}
						
						Lr_JPI = sbtp980.net_fifo_monthly_interest(conn,refconn,Lr_JPI,_pdate);
						
						sbtp990_create_IP_jcdd(conn,refconn,Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno(),
								Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getAccount(),Lr_JPI.getIntamt(),
								Lr_JPI.getInttax(),Lr_JPI.getPnamt(),Lr_JPI.getXchgmkt(),_pdate);
	
						if(fsutil.gt(G_CASHMONTHINTGENCN, "1") || fsutil.gt(G_INETMONTHINTGENCN, "1") || fsutil.gt(G_CBMONTHINTGENCN,"1")){
							Ex_UpdJPI(conn,Lr_JPI.getCustacct(),Lr_JPI.getCustcode(),Lr_JPI.getReftype(),Lr_JPI.getRefdate(),Lr_JPI.getRefno());
						}
					}
					rs_jpi.close();	             
				}
			}
		}	
	}
	
	/**
	 * Runs the month-end interest chain only on the run date inside the month-end window, then
	 * generates CN/DN with "2" and MCQ with "3" for the given filters; on any other date it only
	 * logs.
	 */
	public void post_netmonthly_interest(Connection conn,Connection refconn,Date _pdate,
			String _custacct,String _custcode,String _account)throws Exception{
		
		G_GenMonthIntNoDept  = dblib.getTCC2String(conn, "GENMONTHINTNODN", G_Category1, _pdate);
		if(G_GenMonthIntNoDept == null || fsutil.eq(G_GenMonthIntNoDept, "")){
			G_GenMonthIntNoDept = "1";
		}

		G_CBGenMonthIntNoDept   = dblib.getTCC2String(conn, "CBGENMONTHINTNODN", G_Category2, _pdate);
		if(G_CBGenMonthIntNoDept == null || fsutil.eq(G_CBGenMonthIntNoDept, "")){
			G_CBGenMonthIntNoDept = "1";
		}
		// _templastdate is the month's last day shifted by minus PS.DayCalInt through getDimTime,
		// the same value sbtp990_checkIntGenCN computes.
		Date _nextworkdate = dblib.getDimTime(refconn, _pdate, 1);
		Date _lastdate = fsutil.getLastDateOfMonth(_pdate);
		Date _templastdate = dblib.getDimTime(refconn, _lastdate, PS.DayCalInt * -1);
		
		String _custtype = null;
		
		dumpLog("Call Net Monthly Interest");
		// Runs when _pdate is not after _templastdate but the next date after _pdate is. If
		// _templastdate is day T and runs happen on T-1 and T, the T-1 run fails the second test
		// when its next date is T, while the T run passes both, so only one run date per month
		// passes.
		if((fsutil.le(_pdate, _templastdate)) &&
				   (fsutil.lt(_templastdate, _nextworkdate))){
			
			dumpLog("Run Net Monthly Interest");
			
			// Both posting steps read JMI and JPI by the month's last day, not by _pdate.
			post_jmi2jcdd(conn,refconn,_lastdate,_custacct,_custcode,_account);
			post_jpi2jcdd(conn,refconn,_lastdate,_custacct,_custcode,_account);

			cust = custlib.getCustomerNameInfo(conn, _custcode);
			_custtype = cust.getCusttype();
			// CN/DN generation comes after both posting steps so it sees the JCDD rows just
			// written; _custtype is the type of the customer of _custcode.
			sbtp011_6.maingencustcndn(conn, refconn, _lastdate, _custtype, _custacct,_custcode,"2",null,null,null);
			
			// MCQ generation uses _pdate rather than the month's last day.
			post_mcq.genarateMCQ(conn, _pdate, "3");
					
		}
	}
}
